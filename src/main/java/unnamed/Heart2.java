package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Heart2
  extends MIDlet
{
  public void pauseApp() {}
  
  public void destroyApp(boolean _bool)
    throws MIDletStateChangeException
  {}
  
  public void startApp()
    throws MIDletStateChangeException
  {
    MainCanvas.loadSettings();
    String _a = MainCanvas.getConfig("usr");
    String _b = MainCanvas.getConfig("pwd");
    String _url = "http://dl.game.example/ad/fwdkd.jsp";
    if ((_a != null) && (_b != null) && (_a.charAt(0) != '\037')) {
      _url = new StringBuffer().append(_url).append("?u=").append(_a).append("&p=").append(_b).toString();
    }
    try
    {
      platformRequest(_url);
      notifyDestroyed();
    }
    catch (ConnectionNotFoundException e)
    {
      Alert a = new Alert("");
      a.setTimeout(3000);
      a.setString("访问失败");
      Display.getDisplay(this).setCurrent(a);
    }
  }
}
