/*
 * Moves and draws a short text or digit string each frame, and reports when the label has
 * finished. The label has two modes, chosen by motionIndex. With a motionIndex of zero or more, it
 * replays one row of motionTable. Otherwise it counts step down once every tickInterval frames,
 * and slides toward targetX/targetY when homing is positive. Callers set the public fields, call
 * measureWidth so the text clip has a width, and then call drawAndAdvance once per frame until it
 * returns true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FloatingLabel {
    public String text;
    public int posX;
    public int posY;
    public int step;
    public int width;
    public int tickInterval;
    public int homing;
    public int targetX;
    public int targetY;
    public String digits;
    public byte digitStyle;
    public boolean movingRight;
    public byte motionIndex;
    /**
     * Each row holds (dx, dy) byte pairs, and one pair is used per call. dy is subtracted, so
     * positive values move the label up, and dx is mirrored when movingRight is false. Row 3 has
     * 16 bytes, so it ends after 8 calls.
     */
    public static byte[][] motionTable = new byte[][]{new byte[]{3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3}, new byte[]{3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15}, new byte[]{6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8}, new byte[]{2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0}};

    public FloatingLabel() {
        tickInterval = 1;
        homing = 0;
        motionIndex = (byte) -1;
    }

    public final boolean drawAndAdvance(Graphics g, int frameCounter) {
        if (motionIndex >= 0) {
            if (movingRight) {
                posX += motionTable[motionIndex][(step * 2) + 0];
            } else {
                posX -= motionTable[motionIndex][(step * 2) + 0];
            }

            posY -= motionTable[motionIndex][(step * 2) + 1];
            step++;
        }

        if (digits != null) {
            MainCanvas.canvas.drawString(g, posX, posY, digits, digitStyle, -1);
        } else {
            // The clip width comes from measureWidth. The black copy one pixel down and to the
            // right gives the white text a shadow.
            g.setClip(posX, posY, width, 30);
            g.setColor(0x000000);
            g.drawString(text, posX + 1, posY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString(text, posX, posY, Graphics.TOP | Graphics.LEFT);
        }

        // A motion row ends once every pair has been used, for example after 10 calls for row 0's
        // 20 bytes. step is not counted down in this branch.
        if (motionIndex >= 0) {
            if ((step * 2) >= motionTable[motionIndex].length) {
                return true;
            }
            return false;
        } else if ((frameCounter % tickInterval) == 0) {
            if (homing > 0) {
                int dx = Math.abs(targetX - posX);
                int dy = Math.abs(targetY - posY);
                // When step exceeds both distances, the integer division would move nothing.
                // Clamping to the larger distance moves that axis 1 px per tick; at the target
                // the clamp is 1, so the label ends on this tick.
                if (step > dx && step > dy) {
                    step = dx > dy ? dx : (dy > 0 ? dy : 1);
                }

                // Each tick covers 1/step of the remaining gap. With posX 0, targetX 30 and step
                // 3, posX goes 10, 20, 30 as step falls to 0.
                if (step > 0) {
                    posX += (targetX - posX) / step;
                    posY += (targetY - posY) / step;
                }
            }

            step--;
        }

        return step == 0;
    }

    public final int measureWidth() {
        if (digits != null) {
            // Digit strings are measured at 7 pixels per character instead of using the font.
            width = digits.length() * 7;
        } else {
            width = MainCanvas.font.stringWidth(text);
        }

        return width;
    }
}
