package stubs;

/**
 * Part of the game-server stand-in: photo upload, SMS, WAP top-up, purchases, update, quit. Its quick menu is on key 7.
 *
 * The photo goes to /photo (GameServer refuses one it has already); the SMS of &lt;sms&gt; is
 * answered with a banner of the count sent; the top-up page /cz answers a prompt; the purchases
 * open the frame's forms against stubs.FrameServer; the update stores version 1.0.1 and opens
 * /heart.jad.
 */
final class SideContent {
    /** The quick menu of key 7: each item asks the stand-in for one of these jobs. */
    static final String QUICK_MENU = "<menu(g:a)(u)(x:sidedemo )>杂项演示|[photo]拍照上传|[sms]短信|[wapcz]充值|[qb]Q币购买|[smsbg]短信购买|[szf]充值卡购买|[update]更新版本|[quit]退出游戏";

    static void install(GameServer s) {
        String http = "http://127.0.0.1:" + s.httpPort;
        s.world.add("<cache>7:" + QUICK_MENU);
        s.on("sidedemo photo", "<photo>");
        s.on("sidedemo sms", "<sms(x:smsdone )(2)>10661234:TD 1001");
        // smsdone SENT/COUNT
        s.on("smsdone", (GameServer.Answer) c -> new Object[] {"<smg>短信" + c.substring(8) + "条已收到"});
        s.on("sidedemo wapcz", "<wapcz>" + http + "/cz?n=10|" + http + "/cz?n=10&again=1");
        s.pages.put("/cz", "<pmg>充值请求已经提交，请留意短信通知。\n");
        s.on("sidedemo qb", "<QBBG>金币,1,10");
        s.on("sidedemo smsbg", "<SMSBG>金币,2");
        s.on("sidedemo szf", "<SZFBG>金币,3");
        s.on("sidedemo update", "<setv>1.0.1", "<down>" + http + "/heart.jad");
        s.on("sidedemo quit", "<quitgame>");
    }
}
