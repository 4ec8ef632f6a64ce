/*
 * Builds an animated tile from a packed byte block and draws a 16x16 cell as four 8x8 quarters.
 * The block begins with a header byte whose low 4 bits hold the frame count minus one and whose
 * 0x10 bit marks fast animation. One skipped byte follows, then 20 table bytes per frame, then the
 * data handed to Image.createImage. drawTile turns an 8-bit mask into one table entry per quarter.
 * Each entry picks which 8-pixel column of the image appears in that quarter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSprite
{
  public int frameIndex;
  public Image image;
  public boolean flagBit7;
  public boolean flagBit6;
  public boolean flagBit5;
  public boolean flagBit4;
  public boolean flagBit3;
  public boolean flagBit2;
  public boolean flagBit1;
  public boolean flagBit0;
  public byte frameCount;
  public byte[] tileData;
  /**
   * Holds the table offset, 0 to 19, chosen for each quarter in the order top-left, top-right,
   * bottom-left, bottom-right.
   */
  public byte[] cornerIndex = new byte['\004'];
  
  public boolean fastAnimation;
  
  public TileSprite(byte[] _data, int _pos, int _len, int _index)
  {
    // Gives 1 to 16 frames.
    this.frameCount = ((byte)((_data[_pos] & 0xF) + 1));
    this.fastAnimation = ((_data[_pos] & 0x10) >= 16);
    this.tileData = new byte[this.frameCount * 20];
    System.arraycopy(_data, _pos + 2, this.tileData, 0, this.frameCount * 20);
    // Patch the embedded image data with the chapter-specific variant
    if ((MapScreen.chapterIndex > -1) && (_index != -1) && (MapScreen.chapterVariants[MapScreen.chapterIndex][_index] > 0))
    {
      byte[] _patch = MapScreen.loadResource("/d/" + _index + ".tij" + MapScreen.chapterVariants[MapScreen.chapterIndex][_index]);
      // Overwrites the caller's array in place, 41 bytes into the image data, before the image is
      // decoded from it.
      System.arraycopy(_patch, 0, _data, this.frameCount * 20 + _pos + 2 + 41, _patch.length);
    }
    // _len counts from _pos, so the image gets everything after the header and table.
    this.image = Image.createImage(_data, this.frameCount * 20 + _pos + 2, _len - (this.frameCount * 20 + 2));
  }
  
  public final void drawTile(Graphics _g, int _x, int _y, byte _mask, int _frameIndex)
  {
    // The animation counter advances a frame every 4 ticks, or every 2 when fastAnimation is set.
    _frameIndex = !this.fastAnimation ? _frameIndex >> 2 : _frameIndex >> 1;
    this.flagBit0 = ((_mask & 0x1) > 0);
    this.flagBit1 = ((_mask & 0x2) > 0);
    this.flagBit2 = ((_mask & 0x4) > 0);
    this.flagBit3 = ((_mask & 0x8) > 0);
    this.flagBit4 = ((_mask & 0x10) > 0);
    this.flagBit5 = ((_mask & 0x20) > 0);
    this.flagBit6 = ((_mask & 0x40) > 0);
    this.flagBit7 = ((_mask & 0x80) > 0);
    // Pick the tile for each 8x8 quarter from the neighbour bits
    if ((this.flagBit1) && (this.flagBit0)) {
      this.cornerIndex[0] = 12;
    } else if ((this.flagBit1) && (!this.flagBit0)) {
      this.cornerIndex[0] = 4;
    } else if ((!this.flagBit1) && (this.flagBit0)) {
      this.cornerIndex[0] = 8;
    } else if ((!this.flagBit1) && (!this.flagBit0) && (this.flagBit4)) {
      this.cornerIndex[0] = 16;
    } else {
      this.cornerIndex[0] = 0;
    }
    // Top-right uses bits 2 and 0 with diagonal bit 5.
    if ((this.flagBit2) && (this.flagBit0)) {
      this.cornerIndex[1] = 13;
    } else if ((this.flagBit2) && (!this.flagBit0)) {
      this.cornerIndex[1] = 5;
    } else if ((!this.flagBit2) && (this.flagBit0)) {
      this.cornerIndex[1] = 9;
    } else if ((!this.flagBit2) && (!this.flagBit0) && (this.flagBit5)) {
      this.cornerIndex[1] = 17;
    } else {
      this.cornerIndex[1] = 1;
    }
    // Bottom-left uses bits 1 and 3 with diagonal bit 6.
    if ((this.flagBit1) && (this.flagBit3)) {
      this.cornerIndex[2] = 14;
    } else if ((this.flagBit1) && (!this.flagBit3)) {
      this.cornerIndex[2] = 6;
    } else if ((!this.flagBit1) && (this.flagBit3)) {
      this.cornerIndex[2] = 10;
    } else if ((!this.flagBit1) && (!this.flagBit3) && (this.flagBit6)) {
      this.cornerIndex[2] = 18;
    } else {
      this.cornerIndex[2] = 2;
    }
    // Bottom-right uses bits 2 and 3 with diagonal bit 7.
    if ((this.flagBit2) && (this.flagBit3)) {
      this.cornerIndex[3] = 15;
    } else if ((this.flagBit2) && (!this.flagBit3)) {
      this.cornerIndex[3] = 7;
    } else if ((!this.flagBit2) && (this.flagBit3)) {
      this.cornerIndex[3] = 11;
    } else if ((!this.flagBit2) && (!this.flagBit3) && (this.flagBit7)) {
      this.cornerIndex[3] = 19;
    } else {
      this.cornerIndex[3] = 3;
    }
    this.frameIndex = (this.frameCount > 0 ? _frameIndex % this.frameCount : 0);
    // The table value times 8 shifts the image left so that the chosen column lands in the clipped
    // quarter. For example, mask 0x03 gives top-left offset 12; in frame 1 that reads
    // tileData[32], and a value of 3 draws the image at x - 24. Anchor 20 is TOP | LEFT, and both
    // rows of quarters show the image's top 8 rows.
    _g.setClip(_x, _y, 8, 8);
    _g.drawImage(this.image, _x - (this.tileData[(this.frameIndex * 20 + this.cornerIndex[0])] << 3), _y, 20);
    _g.setClip(_x + 8, _y, 8, 8);
    _g.drawImage(this.image, _x + 8 - (this.tileData[(this.frameIndex * 20 + this.cornerIndex[1])] << 3), _y, 20);
    _g.setClip(_x, _y + 8, 8, 8);
    _g.drawImage(this.image, _x - (this.tileData[(this.frameIndex * 20 + this.cornerIndex[2])] << 3), _y + 8, 20);
    _g.setClip(_x + 8, _y + 8, 8, 8);
    _g.drawImage(this.image, _x + 8 - (this.tileData[(this.frameIndex * 20 + this.cornerIndex[3])] << 3), _y + 8, 20);
  }
}
