/*
 * Collects one horizontal row of mixed pieces: WrappedText items and TextLine2 text segments, kept
 * in insertion order. Each add grows the array by one and updates the row's tallest height and
 * running width. Painting centres every piece vertically within maxHeight. toString joins only the
 * items' text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemRow
{
  /**
   * Holds WrappedText or TextLine2 objects; paint and toString tell them apart with instanceof.
   */
  public Object[] segments;
  /**
   * Counts only WrappedText items, so a row built only from addText keeps 0 here.
   */
  public int itemCount;
  public int maxHeight;
  public int totalWidth;
  
  public final void addItem(WrappedText _p)
  {
    if (this.segments == null)
    {
      this.segments = new Object[1];
      this.segments[0] = _p;
      this.maxHeight = _p.height;
      this.totalWidth = _p.width;
      this.itemCount = 1;
      return;
    }
    Object[] _temp = new Object[this.segments.length + 1];
    System.arraycopy(this.segments, 0, _temp, 0, this.segments.length);
    _temp[this.segments.length] = _p;
    if (this.maxHeight < _p.height) {
      this.maxHeight = _p.height;
    }
    // Each item after the first adds a 2-pixel gap, matching the 1 pixel paint skips before and
    // after it.
    this.totalWidth += _p.width + 2;
    this.segments = _temp;
    this.itemCount += 1;
  }
  
  public final void addText(TextLine2 _seg)
  {
    // Unlike addItem, this leaves itemCount unchanged.
    if (this.segments == null)
    {
      this.segments = new Object[1];
      this.segments[0] = _seg;
      this.maxHeight = _seg.height;
      this.totalWidth = _seg.textWidth;
      return;
    }
    Object[] _temp = new Object[this.segments.length + 1];
    System.arraycopy(this.segments, 0, _temp, 0, this.segments.length);
    _temp[this.segments.length] = _seg;
    if (this.maxHeight < _seg.height) {
      this.maxHeight = _seg.height;
    }
    this.totalWidth += _seg.textWidth;
    this.segments = _temp;
  }
  
  public final void paint(Graphics _g, int _x, int _y, int _focusIndex, boolean _underline)
  {
    // When the row holds just one item, it is drawn alone, and with align 'c' it is centred
    // horizontally on the screen.
    if ((this.segments.length == 1) && (this.itemCount == 1))
    {
      WrappedText _o = (WrappedText)this.segments[0];
      if (_o.align == 'c') {
        _x = MainCanvas.screenWidth / 2 - _o.width / 2;
      }
      // Vertical centring: with maxHeight 20 and an item height of 12, the item is drawn at y + 10
      // - 6 = y + 4.
      _o.paint(_g, _x, _y + this.maxHeight / 2 - _o.height / 2, _focusIndex, _underline);
      return;
    }
    for (int i = 0; i < this.segments.length; i++) {
      if ((this.segments[i] instanceof TextLine2))
      {
        TextLine2 _t = (TextLine2)this.segments[i];
        _t.draw(_g, 57, _x, _y + this.maxHeight / 2 - _t.height / 2, false);
        _x += _t.textWidth;
      }
      else
      {
        WrappedText _o = (WrappedText)this.segments[i];
        _x++;
        _o.paint(_g, _x, _y + this.maxHeight / 2 - _o.height / 2, _focusIndex, _underline);
        _x += _o.width + 1;
      }
    }
  }
  
  public final String toString()
  {
    if (this.itemCount > 0)
    {
      StringBuffer _sb = new StringBuffer();
      for (int i = 0; i < this.segments.length; i++) {
        if ((this.segments[i] instanceof WrappedText)) {
          _sb.append(((WrappedText)this.segments[i]).toString());
        }
      }
      return _sb.toString();
    }
    // Rows holding only text segments give an empty string.
    return "";
  }
}
