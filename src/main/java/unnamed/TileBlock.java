/*
 * Builds an animated tile from a byte block and draws it as four 8x8 quadrants. The constructor
 * splits the block into a header, a 20-byte table per frame and an encoded image, optionally
 * patching the image bytes from a skin file first. drawCorners picks a frame from the tick and a
 * table entry per quadrant from flag bits. It then shifts the image so that each clipped quadrant
 * shows the column that entry names.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileBlock
{

    public TileBlock(byte data[], int i, int j, int index)
    {
        cornerIndex = new byte[4];
        // Low four bits give 1 to 16 frames, and bit 0x10 selects fast animation. For example, a
        // header of 0x13 gives four fast frames.
        frameCount = (byte)((data[i] & 0xf) + 1);
        fastAnimation = (data[i] & 0x10) >= 16;
        tileData = new byte[20 * frameCount];
        // The byte at i+1 is skipped, and the tables start at i+2.
        System.arraycopy(data, i + 2, tileData, 0, 20 * frameCount);
        if(Resources.skinIndex > -1 && index != -1 && Resources.skinVersions[Resources.skinIndex][index] > 0)
        {
            byte patch[] = Resources.load((new StringBuffer()).append("/d/").append(index).append(".tij").append(Resources.skinVersions[Resources.skinIndex][index]).toString());
            // The patch overwrites data in place, 41 bytes past the image start, before the image
            // is decoded.
            System.arraycopy(patch, 0, data, 20 * frameCount + i + 2 + 41, patch.length);
        }
        // Here j is the block length from i, so with four frames the image spans i+82 for j-82
        // bytes.
        image = Image.createImage(data, i + 20 * frameCount + 2, j - (20 * frameCount + 2));
    }

    public final void drawCorners(Graphics g, int mapLeftGrid, int mapTopPixel, byte cornerFlags, int i)
    {
        int j;
        // The tick advances the frame every 4 ticks, or every 2 when fast; tick 10 slow gives step
        // 2.
        if(!fastAnimation)
            j = i >> 2;
        else
            j = i >> 1;
        leftFlag = (cornerFlags & 1) > 0;
        topFlag = (cornerFlags & 2) > 0;
        rightFlag = (cornerFlags & 4) > 0;
        bottomFlag = (cornerFlags & 8) > 0;
        fullFlag = (cornerFlags & 0x10) > 0;
        halfFlag = (cornerFlags & 0x20) > 0;
        fadeFlag = (cornerFlags & 0x40) > 0;
        maskFlag = (cornerFlags & 0x80) > 0;
        // Table entries 0-3 are defaults, 4-15 come from combinations of the edge bits 1, 2, 4 and
        // 8, and 16-19 come from the extra bits 0x10 to 0x80. With flags 0x03 the four quadrants
        // use entries 12, 9, 6 and 3.
        if(topFlag && leftFlag)
            cornerIndex[0] = 12;
        else
        if(topFlag && !leftFlag)
            cornerIndex[0] = 4;
        else
        if(!topFlag && leftFlag)
            cornerIndex[0] = 8;
        else
        if(!topFlag && !leftFlag && fullFlag)
            cornerIndex[0] = 16;
        else
            cornerIndex[0] = 0;
        if(rightFlag && leftFlag)
            cornerIndex[1] = 13;
        else
        if(rightFlag && !leftFlag)
            cornerIndex[1] = 5;
        else
        if(!rightFlag && leftFlag)
            cornerIndex[1] = 9;
        else
        if(!rightFlag && !leftFlag && halfFlag)
            cornerIndex[1] = 17;
        else
            cornerIndex[1] = 1;
        if(topFlag && bottomFlag)
            cornerIndex[2] = 14;
        else
        if(topFlag && !bottomFlag)
            cornerIndex[2] = 6;
        else
        if(!topFlag && bottomFlag)
            cornerIndex[2] = 10;
        else
        if(!topFlag && !bottomFlag && fadeFlag)
            cornerIndex[2] = 18;
        else
            cornerIndex[2] = 2;
        if(rightFlag && bottomFlag)
            cornerIndex[3] = 15;
        else
        if(rightFlag && !bottomFlag)
            cornerIndex[3] = 7;
        else
        if(!rightFlag && bottomFlag)
            cornerIndex[3] = 11;
        else
        if(!rightFlag && !bottomFlag && maskFlag)
            cornerIndex[3] = 19;
        else
            cornerIndex[3] = 3;
        // The step wraps around frameCount, so step 2 with four frames uses table bytes 40-59.
        frameIndex = frameCount <= 0 ? 0 : j % frameCount;
        // Each table byte is a column count: shifting the image left by value*8 under an 8x8 clip
        // shows that column. Anchor 20 is TOP|LEFT.
        g.setClip(mapLeftGrid, mapTopPixel, 8, 8);
        g.drawImage(image, mapLeftGrid - (tileData[20 * frameIndex + cornerIndex[0]] << 3), mapTopPixel, 20);
        g.setClip(mapLeftGrid + 8, mapTopPixel, 8, 8);
        g.drawImage(image, (mapLeftGrid + 8) - (tileData[20 * frameIndex + cornerIndex[1]] << 3), mapTopPixel, 20);
        g.setClip(mapLeftGrid, mapTopPixel + 8, 8, 8);
        g.drawImage(image, mapLeftGrid - (tileData[20 * frameIndex + cornerIndex[2]] << 3), mapTopPixel + 8, 20);
        g.setClip(mapLeftGrid + 8, mapTopPixel + 8, 8, 8);
        g.drawImage(image, (mapLeftGrid + 8) - (tileData[20 * frameIndex + cornerIndex[3]] << 3), mapTopPixel + 8, 20);
    }

    public byte frameCount;
    public byte tileData[];
    public boolean fastAnimation;
    public int frameIndex;
    public byte cornerIndex[];
    public Image image;
    public boolean leftFlag;
    public boolean topFlag;
    public boolean rightFlag;
    public boolean bottomFlag;
    public boolean fullFlag;
    public boolean halfFlag;
    public boolean fadeFlag;
    public boolean maskFlag;
}
