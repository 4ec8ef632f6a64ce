/*
 * Holds the frame's global state in static fields: the MIDlet and its Display, ids read from the
 * application descriptor, login data, and the shared connection, sender, recharge flow and
 * recent-account objects. init fills these in and must run before anything reads them.
 * returnToGame later hands the screen back to the game and stops the connection.
 */
package com.tencent.wapgame.netgame.kjavaframe;

import com.tencent.wapgame.netgame.kjavaframe.common.ByteCodec;
import com.tencent.wapgame.netgame.kjavaframe.common.RecentItems;
import com.tencent.wapgame.netgame.kjavaframe.communication.MessageSender;
import com.tencent.wapgame.netgame.kjavaframe.communication.SocketConnection;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class FrameState {
    public static MIDlet midlet;
    public static Display display;
    /**
     * Screen that returnToGame restores; null means there is nothing to return to, and
     * returnToGame clears it after use.
     */
    public static Displayable returnScreen = null;
    public static boolean qqMode = false;
    public static String productName = null;
    public static int qqNumber = 0;
    public static String password = null;
    public static int userId = 0;
    public static SocketConnection proxy;
    public static MessageSender messageSender;
    public static short productIndex = -1;
    public static short gameId = 0;
    public static int cpId = 0;
    public static String sid = "";
    public static String uid = "";
    public static RechargeFlow rechargeFlow;
    public static RecentItems recentItems;

    public static void init(MIDlet gameMidlet) {
        midlet = gameMidlet;
        display = Display.getDisplay(midlet);
        // getAppProperty gives null for a missing key and parseInt then throws, so a missing or
        // non-numeric CP_ID leaves cpId unchanged (0 on the first call).
        String cpIdStr = midlet.getAppProperty("CP_ID");

        try {
            cpId = Integer.parseInt(cpIdStr);
        } catch (Exception e) {
            ;
        }

        String gameIdStr = midlet.getAppProperty("GAME_ID");

        try {
            // The cast keeps only the low 16 bits, so a GAME_ID of 70000 becomes 4464.
            gameId = (short)Integer.parseInt(gameIdStr);
        } catch (Exception e) {
            ;
        }

        String version = midlet.getAppProperty("VERSION");

        try {
            Integer.parseInt(version);
        } catch (Exception e) {
            ;
        }

        // Order matters. midlet must already be set because RecentItems loads through
        // RecordStorage, which reads it to name its store. messageSender must exist before proxy,
        // which takes it.
        recentItems = new RecentItems();
        messageSender = new MessageSender();
        proxy = new SocketConnection(messageSender);
        rechargeFlow = new RechargeFlow();
    }

    public static void returnToGame() {
        if (returnScreen != null) {
            // Needs init to have run, because display and proxy are set only there. Clearing
            // returnScreen afterwards makes a repeated call log a message instead of switching
            // screens again.
            display.setCurrent(returnScreen);
            proxy.stop();
            returnScreen = null;
        } else {
            ByteCodec.logDebug("返回游戏时异常，游戏界面不存在！");
        }

    }
}
