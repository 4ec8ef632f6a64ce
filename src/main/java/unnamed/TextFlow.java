package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextFlow
{
  public Vector items = new Vector();
  public TextSegment current;
  public int top;
  
  public final void paint(Graphics _g)
  {
    int _off = 0;
    int i = 0;
    GameScreen.skin.drawPanel(_g, "tou5", 0, this.top, GameScreen.screenWidth, GameScreen.screenHeight - this.top);
    _g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    while ((_off < GameScreen.screenHeight - this.top) && (i < this.items.size()))
    {
      this.current = ((TextSegment)this.items.elementAt(i));
      this.current.draw(_g, 0, 0, this.top + _off, false);
      _off += this.current.height;
      i++;
    }
  }
  
  public final int layout(String _res, char _name, int _width)
  {
    TextSegment.outlined = false;
    TextSegment.flashing = false;
    int _pos = 0;
    int _h = 0;
    char _pc = _name;
    TextSegment.outlineSet = false;
    TextSegment.flashSet = false;
    while (_pos < _res.length())
    {
      TextSegment _t = new TextSegment();
      _pos = _t.wrapLine(_res, _pos, _width, _name, _pc);
      _name = TextSegment.currentMode;
      _h += _t.height;
      this.items.addElement(_t);
    }
    return _h;
  }
}
