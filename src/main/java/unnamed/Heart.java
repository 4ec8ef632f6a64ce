/*
 * Acts as the MIDlet entry point, and its startApp passes the MIDlet to MGNetFrame.initData, which
 * does nothing else here. The static uid, sid, purchase and proxy methods each forward to
 * MGNetFrame. Each has a Legacy twin that works without the framework and returns a fixed value,
 * null, or does nothing. startAppLegacy builds the MainCanvas once and shows it.
 */
package unnamed;

import com.tencent.wapgame.netgame.kjavaframe.MGNetFrame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Heart
  extends MIDlet
{
  public static Display display;
  public MainCanvas game;
  
  public Heart()
  {
    display = Display.getDisplay(this);
  }
  
  public void pauseApp() {}
  
  /**
   * Sets MainCanvas.destroyed before notifyDestroyed, so game code that reads the flag sees the
   * shutdown.
   */
  public void destroyApp(boolean unconditional)
  {
    MainCanvas.destroyed = true;
    notifyDestroyed();
  }
  
  public void startApp()
    throws MIDletStateChangeException
  {
    MGNetFrame.initData(this);
  }
  
  public void startAppLegacy()
  {
    // The null check keeps a repeated start from building a second canvas; the screen shown is the
    // static MainCanvas.canvas, not the game field.
    if (this.game == null) {
      this.game = new MainCanvas(this, display);
    }
    display.setCurrent(MainCanvas.canvas);
  }
  
  public static String getUid()
  {
    return MGNetFrame.getUid();
  }
  
  public static String getUidLegacy()
  {
    return "testuser1";
  }
  
  public static String getSid()
  {
    return MGNetFrame.getSid();
  }
  
  public static String getSidLegacy()
  {
    return "111111";
  }
  
  public static void qbBuyGoods(Displayable _t, String _i, short _pay, int _count)
  {
    MGNetFrame.qbBuyGoods(_t, _i, _pay, _count);
  }
  
  public static void qbBuyGoodsLegacy(Displayable _t, String _i, short _pay, int _count) {}
  
  public static void smsBuyGoods(Displayable _t, String _i, short _pay)
  {
    MGNetFrame.smsBuyGoods(_t, _i, _pay);
  }
  
  public static void smsBuyGoodsLegacy(Displayable _t, String _i, short _pay) {}
  
  public static void shenZhouFuBuyGoods(Displayable _t, String _i, short _pay)
  {
    MGNetFrame.shenZhouFuBuyGoods(_t, _i, _pay);
  }
  
  public static void shenZhouFuBuyGoodsLegacy(Displayable _t, String _i, short _pay) {}
  
  public static String getProxyServer()
  {
    return MGNetFrame.getProxyServer();
  }
  
  public static String getProxyServerLegacy()
  {
    return null;
  }
}
