/*
 * Builds a sprite sheet from a byte buffer holding a small header followed by encoded image bytes,
 * and draws single cells from it. The header gives the cell width and height, an offset table
 * splitting a frame index list into per-frame animation sequences, and that index list. A trailing
 * letter in the sheet name recolors part of the image bytes before the Image is created. The draw
 * methods pick a cell by sequence position or by index, set a clip to one cell, then shift the
 * whole strip so only that cell shows, resetting the clip to the full screen afterwards in most
 * paths.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {

    public Image image = null;
    public String code;
    public int width;
    public int height;
    public byte frameCount;
    public byte[] frameOffsets;
    public byte[] frameIndices;
    public int columns;
    public int currentFrame;

    /**
     * Layout: width at byte 2, height at byte 3, frame count at byte 6, frameCount+1 offsets from
     * byte 7, then the index length byte, the index bytes, and the image bytes from
     * 8+frameCount+indexLength to the end.
     */
    public SpriteSheet(byte[] data, String name) {
        this.code = name;
        width = data[2] & 0xFF;
        height = data[3] & 0xFF;
        this.frameCount = data[6];
        this.frameOffsets = new byte[frameCount + 1];
        System.arraycopy(data, 7, this.frameOffsets, 0, frameCount + 1);
        byte indexLength = data[7 + frameCount];
        this.frameIndices = new byte[frameOffsets[frameCount]];
        System.arraycopy(data, 8 + frameCount, this.frameIndices, 0, indexLength);
        // A trailing letter in the name selects a color variant of the image palette
        char suffix;
        // An upper-case suffix recolors through MapScreen.palette and a lower-case one through
        // MapScreen.textureTable, with 'A' or 'a' choosing row 1; for example suffix 'C' chooses
        // row 3.
        if (((suffix = name.charAt(name.length() - 1)) >= 'A')) {
            if ((suffix >= 'A') && (suffix <= 'Z')) {
                int layer = suffix - 'A' + 1;
                byte[] raw = MapScreen.extractChunk(data, 8 + frameCount + indexLength + 37);
                remapColors(layer, raw, MapScreen.palette);
                // The recolored chunk is written back into data here, before createImage below
                // reads those bytes.
                MapScreen.appendCrc(raw, data, raw.length, 8 + frameCount + indexLength + 37);
            } else if ((suffix >= 'a') && (suffix <= 'z')) {
                int layer = suffix - 'a' + 1;
                byte[] raw = MapScreen.extractChunk(data, 8 + frameCount + indexLength + 37);
                remapColors(layer, raw, MapScreen.textureTable);
                MapScreen.appendCrc(raw, data, raw.length, 8 + frameCount + indexLength + 37);
            }
        }
        image = Image.createImage(data, 8 + this.frameCount + indexLength, data.length - (8 + this.frameCount + indexLength));
        // columns counts how many cells of this width fit across the image strip.
        this.columns = this.image.getWidth() / this.width;
    }

    private static void remapColors(int layer, byte[] raw, int[][] palettes) {
        // Colors are read as RGB triples starting at byte 4; a triple matching an entry in row 0
        // is replaced by the same column of row layer, and is left unchanged when that row does
        // not exist.
        for (int i = 4; i < raw.length; i += 3) {
            int color = ((0xFF & raw[i]) << 16) | ((0xFF & raw[i + 1]) << 8) | (0xFF & raw[i + 2]);
            for (int j = 0; j < palettes[0].length; j++) {
                if (color != palettes[0][j]) {
                    continue;
                }
                if (palettes.length > layer) {
                    raw[i] = (byte) ((palettes[layer][j] & 0xff0000) >> 16);
                    raw[i + 1] = (byte) ((palettes[layer][j] & 0xff00) >> 8);
                    raw[i + 2] = (byte) (palettes[layer][j] & 0xff);
                }
                break;
            }
        }
    }

    /**
     * The clip is one cell wide with x+8 as its horizontal centre and y as its bottom edge.
     */
    public final void drawFrame(Graphics g, int x, int y, int frame, int counter) {
        try {
            g.setClip(x + 8 - (this.width / 2), y - this.height, this.width, this.height);
            int frameIdx = 0;
            if (frame < frameCount) {
                if (frameOffsets[frame + 1] - frameOffsets[frame] == 0) {
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    return;
                }
                // The sequence for frame runs from frameOffsets[frame] to frameOffsets[frame+1];
                // counter modulo its length picks the step. With offsets 0 and 3 and counter 7,
                // step 7%3=1 reads frameIndices[1].
                frameIdx = frameIndices[(frameOffsets[frame] + (counter % (frameOffsets[frame + 1] - frameOffsets[frame])))] & 0xFF;
            } else {
                // Frame 10 is drawn as frame 4 and frame 11 as frame 6; other out-of-range frames
                // draw nothing.
                if (frame == 10) {
                    drawFrame(g, x, y, 4, counter);
                    return;
                }
                if (frame == 11) {
                    drawFrame(g, x, y, 6, counter);
                }
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                return;
            }
            // Index 255 marks an empty step, which draws nothing but is still recorded in
            // currentFrame.
            if ((currentFrame = frameIdx) < 255) {
                // Indices from 128 up draw the mirrored frame
                if (frameIdx >= 128) {
                    frameIdx -= 128;
                    x += 8 - (this.width / 2);
                    g.drawRegion(this.image, this.width * frameIdx, 0, this.width, this.height, Sprite.TRANS_MIRROR, x, y - this.height, Graphics.TOP | Graphics.LEFT);
                } else {
                    // The full strip is shifted left by frameIdx cell widths so the clip shows
                    // only that cell.
                    x += 8 - (this.width / 2) - (this.width * frameIdx);
                    g.drawImage(this.image, x, y - this.height, Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    public final void drawInRange(Graphics g, int x, int y, int frame, int animTime, int rangeX, int rangeW) {
        int clipX = x;
        int clipW = this.width;
        int offsetX = clipX;
        // The clip is trimmed to the range; with width 16, x 10 and rangeX 20, clipW becomes 6 and
        // the clip starts at 20.
        if (x <= rangeX) {
            if ((clipW = clipX + this.width - rangeX) < 0) {
                clipW = 0;
            }
            offsetX = rangeX;
        }
        if (x > rangeX + rangeW - this.width) {
            clipW = rangeX + rangeW - clipX;
        }
        g.setClip(offsetX, y - this.height, clipW, 24);
        // Without a valid animation step the first index in the list is used.
        byte frameIdx = this.frameIndices[0];
        if (frame < this.frameCount) {
            if (this.frameOffsets[frame + 1] - this.frameOffsets[frame] == 0) {
                return;
            }
            frameIdx = this.frameIndices[(this.frameOffsets[frame] + (animTime % (this.frameOffsets[frame + 1] - this.frameOffsets[frame])))];
        }
        if ((frameIdx & 0xFF) >= 128 && (frameIdx & 0xFF) < 255) {
            // Indices from 128 up draw the mirrored frame, as in drawFrame
            g.drawRegion(this.image, this.width * ((frameIdx & 0xFF) - 128), 0, this.width, this.height, Sprite.TRANS_MIRROR, x, y, Graphics.BOTTOM | Graphics.LEFT);
        } else if ((frameIdx & 0xFF) < 255) {
            x += (-this.width) * frameIdx;
            g.drawImage(this.image, x, y, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public final void drawWithState(Graphics g, MapWalker walker, int x, int y, int animTime) {
        // The walker's view size is filled from this sheet only on first use, while viewWidth is
        // still 0.
        if (walker.viewWidth == 0) {
            walker.viewWidth = this.width;
            walker.viewHeight = this.height;
        }
        drawFrame(g, x, y, walker.facingCode, animTime);
    }

    public final void drawItem(Graphics g, int x, int y, int index, boolean ignoreRange) {
        g.setClip(x, y - (this.height / 2), this.width, this.height);
        // Item indices pack column*2 plus a mirror bit: index 5 draws column 2 mirrored, index 4
        // column 2 unmirrored, so a sheet holds columns*2 indices.
        if ((index >= this.columns * 2) || (((("53".equals(this.code)) || ("54".equals(this.code))) && (index >= 24)) && (!ignoreRange))) {
            // Sheets "53" and "54" continue in a companion sheet prefixed with "a"
            if (("53".equals(this.code)) || ("54".equals(this.code)) || (code.indexOf("53") == 0) || (code.indexOf("54") == 0)) {
                SpriteSheet part;
                if ((((part = MapWalker.lookupSprite(new StringBuffer().append("a").append(this.code).toString())) != null) && (part.columns * 2 > index - 24))) {
                    part.drawItem(g, x, y, index - 24, false);
                }
            } else {
                // Any other sheet draws item 0 of sheet "14" in its place and queues a message
                // naming the sheet and index.
                MapWalker.lookupSprite("14").drawItem(g, x, y, 0, false);
                MainCanvas.pendingMessages.addElement(new StringBuffer().append("<msg>ch name ").append(this.code).append(" index ").append(index).toString());
            }
        } else if (index % 2 == 1) {
            g.drawRegion(this.image, this.width * ((index - 1) / 2), 0, this.width, this.height, Sprite.TRANS_MIRROR, x, y, Graphics.VCENTER | Graphics.LEFT);
        } else {
            x -= this.width * (index / 2);
            g.drawImage(this.image, x, y, Graphics.VCENTER | Graphics.LEFT);
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
}
