/*
 * Animates a spinning draw: each paint shows three consecutive entries, the middle one over a
 * highlight band, and advances position until it reaches entries.size() - 2. The last four steps
 * slow down, each waiting one frame longer than the one before. Once stopped, it shows a prompt
 * and a button sprite, and either a key or 100 more frames removes the screen and sends "lucky
 * over". title and entries are public and must be set before painting, with entries holding at
 * least three TextLine2 objects.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LuckyDrawPanel
    implements CanvasScreen
{
  public TextLine2 title;
  public Vector entries = new Vector();
  public String backgroundImage;
  /**
   * waitTicks counts frames since the last slow step; waitLimit is how many frames the next slow
   * step waits, growing by one per step.
   */
  public int waitTicks = 0;
  public int waitLimit = 1;
  /**
   * Index of the middle entry shown; starting at 1 puts entry 0 in the top slot.
   */
  public int position = 1;
  public String buttonName;
  public SpriteSheet buttonSprite;
  public int finishTicks = 0;
  
  public final int keyPressed(int keyCode)
  {
    // Any key except -1000 closes, but only after the spin stops; paint passes 100 when the
    // timeout fires.
    if ((position >= entries.size() - 2) && (keyCode != -1000))
    {
      MainCanvas.scriptProcessor.subScreens.removeElement(this);
      MainCanvas.sendCommand("lucky over");
    }
    return -1000;
  }
  
  public final int[] handlePointer(int[] coords)
  {
    return null;
  }
  
  public final byte processMessages(Vector messages)
  {
    return 0;
  }
  
  public final void paint(Graphics g)
  {
    // once the wheel has stopped, close by itself after 100 frames
    if (position >= entries.size() - 2)
    {
      finishTicks += 1;
      if (finishTicks >= 100) {
        keyPressed(100);
      }
    }
    if (backgroundImage != null) {
      MainCanvas.canvas.drawBackground(g, backgroundImage, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
    int top = (MainCanvas.screenHeight - 150) / 2;
    MainCanvas.canvas.drawPanel(g, 5, top, MainCanvas.screenWidth - 10, 29);
    title.clipWidth = (MainCanvas.screenWidth - 10);
    title.draw(g, 16777215, MainCanvas.screenWidth / 2 - title.textWidth / 2, top + (29 - title.height) / 2, true);
    MainCanvas.canvas.drawPanel(g, 5, top + 30, MainCanvas.screenWidth - 10, 100);
    g.setColor(11112142);
    g.fillRect(10, top + 60, MainCanvas.screenWidth - 21, 30);
    for (int i = 0; i < 3; i++)
    {
      // Draws entries position-1, position and position+1 in 30-pixel slots; the middle slot sits
      // on the band filled at top+60.
      TextLine2 line;
      (line = (TextLine2)entries.elementAt(position - 1 + i)).draw(g, 0, MainCanvas.screenWidth / 2 - line.textWidth / 2, top + 30 + i * 30, false);
    }
    // the wheel advances every frame, slowing down over the last entries
    if (position < entries.size() - 2)
    {
      // Fast phase: one entry per frame until six from the end. Example with 20 entries: position
      // runs 1 to 14 one per frame, then the steps 14 to 18 wait 1, 2, 3 and 4 frames.
      if (position < entries.size() - 6)
      {
        position += 1;
        return;
      }
      if (waitTicks < waitLimit)
      {
        waitTicks += 1;
        return;
      }
      waitLimit += 1;
      waitTicks = 0;
      position += 1;
      return;
    }
    // Reached only after the spin stops, since every spin step returns early.
    MainCanvas.canvas.drawPanel(g, 5, top + 130, MainCanvas.screenWidth - 10, MainCanvas.lineHeight + 6);
    g.setColor(14180222);
    g.fillRect(10, top + 133, MainCanvas.screenWidth - 20, MainCanvas.lineHeight);
    g.setColor(16777215);
    g.drawString("按5键继续", MainCanvas.screenWidth / 2, top + 133, Graphics.TOP | Graphics.HCENTER);
    // Sprite name read from config on each frame, defaulting to "15".
    buttonName = MainCanvas.getConfig("button");
    if ((buttonName == null) || ("".equals(buttonName))) {
      buttonName = "15";
    }
    if (buttonSprite == null)
    {
      // Looked up once; that frame returns without drawing the sprite.
      buttonSprite = MapWalker.lookupSprite(buttonName);
      return;
    }
    buttonSprite.drawFrame(g, MainCanvas.screenWidth - 33, top + 153, 0, MainCanvas.frameCount);
  }
}
