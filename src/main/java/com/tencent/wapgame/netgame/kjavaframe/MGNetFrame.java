package com.tencent.wapgame.netgame.kjavaframe;

import com.tencent.wapgame.netgame.kjavaframe.communication.SocketConnection;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Heart;

public class MGNetFrame {
    public static MIDlet appStance = null;

    public MGNetFrame() {
    }

    /**
     * Call this first. It stores the MIDlet and builds the FrameState objects. The buy methods and
     * getters below read those objects and fail until this has run.
     */
    public static void initData(MIDlet gameMobject) {
        appStance = gameMobject;
        FrameState.init(gameMobject);
        if (FrameState.qqMode) {
            startQQGame();
        }

    }

    /**
     * Casts appStance to Heart, so initData must have been given a MIDlet that is a Heart, or this
     * throws ClassCastException.
     */
    public static void startQQGame() {
        ((Heart)appStance).startAppLegacy();
    }

    public static void startQQGame$0ld() {
    }

    public static void qbBuyGoods(Displayable returnShow, String productName, short productIndex, int count) {
        FrameState.storage.startBuyByCount(returnShow, productName, productIndex, count);
    }

    public static void smsBuyGoods(Displayable returnShow, String productName, short productIndex) {
        FrameState.storage.startBuyByType(returnShow, productName, productIndex, (byte)0);
    }

    public static void shenZhouFuBuyGoods(Displayable returnShow, String productName, short productIndex) {
        FrameState.storage.startGoodsOrder(returnShow, productIndex, productName);
    }

    /**
     * Holds "" until something assigns FrameState.sid; the same goes for getUid.
     */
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
