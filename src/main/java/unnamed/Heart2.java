/*
 * Opens a web page from stored settings instead of running a game. It loads the settings, and when
 * both user and password are set it appends them, percent-encoded, as u and p query parameters. It
 * then hands the address to the platform and exits, or shows an alert if no handler exists.
 */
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
  
  public void destroyApp(boolean unconditional)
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
      // Falls back to the platform default encoding if UTF-8 is unsupported.
      b = s.getBytes();
    }
    for (int i = 0; i < b.length; i++) {
      // Masking with 0xFF keeps c in 0..255, so c >> 4 and c & 0xF each index the 16-char hex
      // table; for example, a space (0x20) becomes "%20".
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
    // Settings must be loaded before getConfig can return the stored values.
    MainCanvas.loadSettings();
    String user = MainCanvas.getConfig("usr");
    String password = MainCanvas.getConfig("pwd");
    String url = "http://dl.game.example/ad/fwdkd.jsp";
    // The query is added only when both values exist and the user name does not start with '\037';
    // otherwise the bare address is opened.
    if ((user != null) && (password != null) && (user.charAt(0) != '\037')) {
      url = new StringBuffer().append(url).append("?u=").append(encode(user)).append("&p=").append(encode(password)).toString();
    }
    try
    {
      platformRequest(url);
      // The MIDlet ends right after a successful request; on failure it stays alive to show a
      // three-second alert.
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
