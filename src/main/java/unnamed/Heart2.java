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
  
  // percent-encodes each UTF-8 byte of s that is not a letter, digit or one of -_.~
  private static String encode(String s)
  {
    StringBuffer sb = new StringBuffer();
    byte[] b;
    try
    {
      b = s.getBytes("UTF-8");
    }
    catch (java.io.UnsupportedEncodingException e)
    {
      b = s.getBytes();
    }
    for (int i = 0; i < b.length; i++) {
      char c = (char) (b[i] & 0xFF);
      if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9')) || ("-_.~".indexOf(c) >= 0)) {
        sb.append(c);
      } else {
        sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 0xF));
      }
    }
    return sb.toString();
  }
  
  public void startApp()
    throws MIDletStateChangeException
  {
    MainCanvas.loadSettings();
    String _a = MainCanvas.getConfig("usr");
    String _b = MainCanvas.getConfig("pwd");
    String _url = "http://dl.game.example/ad/fwdkd.jsp";
    if ((_a != null) && (_b != null) && (_a.charAt(0) != '\037')) {
      _url = new StringBuffer().append(_url).append("?u=").append(encode(_a)).append("&p=").append(encode(_b)).toString();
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
