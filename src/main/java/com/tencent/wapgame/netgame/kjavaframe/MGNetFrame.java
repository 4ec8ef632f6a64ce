/*
 * Static entry points the game calls. initData records the MIDlet and runs FrameState.init, and
 * the buy methods and getters then forward to the state that init set up. Calling a buy method
 * before initData throws NullPointerException, because FrameState.rechargeFlow is created only by
 * init.
 */
package com.tencent.wapgame.netgame.kjavaframe;

import com.tencent.wapgame.netgame.kjavaframe.communication.SocketConnection;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Heart;

public class MGNetFrame {
    public static MIDlet appInstance = null;

    public MGNetFrame() {
    }

    public static void initData(MIDlet gameMidlet) {
        appInstance = gameMidlet;
        FrameState.init(gameMidlet);
        // FrameState.init does not change qqMode, so this branch runs only if qqMode was set to
        // true before initData.
        if (FrameState.qqMode) {
            startQQGame();
        }

    }

    /**
     * Casts appInstance to Heart, so initData must have been given a MIDlet that is a Heart, or this
     * throws ClassCastException.
     */
    public static void startQQGame() {
        ((Heart)appInstance).startAppLegacy();
    }

    public static void startQQGameLegacy() {
    }

    public static void qbBuyGoods(Displayable returnShow, String productName, short productIndex, int count) {
        FrameState.rechargeFlow.startBuyByCount(returnShow, productName, productIndex, count);
    }

    public static void smsBuyGoods(Displayable returnShow, String productName, short productIndex) {
        // Passes type 0 to startBuyByType, while qbBuyGoods passes a count instead.
        FrameState.rechargeFlow.startBuyByType(returnShow, productName, productIndex, (byte)0);
    }

    public static void shenZhouFuBuyGoods(Displayable returnShow, String productName, short productIndex) {
        FrameState.rechargeFlow.startGoodsOrder(returnShow, productIndex, productName);
    }

    public static String getSid() {
        return FrameState.sid;
    }

    public static String getUid() {
        return FrameState.uid;
    }

    public static String getProxyServer() {
        return SocketConnection.serverUrl;
    }
}
