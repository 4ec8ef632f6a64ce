/*
 * Wraps a string into TextLine2 lines and paints them as a vertical stack under a background.
 * layout appends lines to items and carries the text mode from line to line through the static
 * TextLine2.currentMode. paint then draws items from the top offset down.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextFlow
{
  public Vector items = new Vector();
  public TextLine2 current;
  public int top;
  
  public final void paint(Graphics _g)
  {
    int _off = 0;
    int i = 0;
    MainCanvas.canvas.drawBackground(_g, "tou5", 0, this.top, MainCanvas.screenWidth, MainCanvas.screenHeight - this.top);
    _g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    // A line is drawn if it starts above the bottom, even if it runs past it. With screenHeight
    // 320, top 40 and 16-pixel lines, offsets 0 to 272 are drawn, which is 18 lines.
    while ((_off < MainCanvas.screenHeight - this.top) && (i < this.items.size()))
    {
      this.current = ((TextLine2)this.items.elementAt(i));
      this.current.draw(_g, 0, 0, this.top + _off, false);
      _off += this.current.height;
      i++;
    }
  }
  
  public final int layout(String text, char mode, int width)
  {
    // Resets the static TextLine2 style flags so a style from earlier text does not carry over.
    TextLine2.outlined = false;
    TextLine2.flashing = false;
    int pos = 0;
    int height = 0;
    char startMode = mode;
    TextLine2.outlineSet = false;
    TextLine2.flashSet = false;
    while (pos < text.length())
    {
      TextLine2 line = new TextLine2();
      // Each call starts at pos, returns where the next line begins, and receives both the running
      // mode and the mode the text started with.
      pos = line.wrapLine(text, pos, width, mode, startMode);
      mode = TextLine2.currentMode;
      height += line.height;
      this.items.addElement(line);
    }
    // The height summed over all new lines; empty text adds nothing and returns 0. Lines are
    // appended and never cleared.
    return height;
  }
}
