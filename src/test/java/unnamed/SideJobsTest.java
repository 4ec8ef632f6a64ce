package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import stubs.FrameServer;

/** The phone's devices, payments and side jobs, from the quick menu of key 7 (stubs.SideContent). */
public class SideJobsTest {
    private final Game g = new Game();

    @After
    public void close() throws Exception {
        g.close();
        Connection.sent.clear();
        Connection.refused = false;
    }

    /** Enters the world and waits until the map is shown with the hero, nothing over it. */
    private void enter() throws Exception {
        g.start().enterWorld();
        MapScreen m = (MapScreen) MainCanvas.currentScreen;
        g.phone.waitFor(() -> m.hero != null && m.scrollImageA != null && Game.top() == null);
    }

    /** The stand-in's HTTP requests of this path, as "[how METHOD URI, …]". */
    private String requests(String path) {
        StringBuilder s = new StringBuilder();
        synchronized (g.server.requests) {
            for (String r : g.server.requests) {
                if (r.contains(" " + path)) {
                    s.append(s.length() == 0 ? "" : ", ").append(r);
                }
            }
        }
        return "[" + s + "]";
    }

    /** On the map: key 7 opens the quick menu, the digit picks its item. */
    private void pick(char item) throws Exception {
        g.phone.waitFor(() -> g.phone.current() == MainCanvas.canvas && Game.top() == null && !MainCanvas.movementLocked);
        g.key('7');
        g.phone.waitFor(() -> Game.menuShows("拍照上传"));
        g.key(item);
    }

    /** Camera, snapshot, a name (too short first), 网络A through the gateway: the photo arrives; the same photo again is refused and the choice comes back. */
    @Test
    public void photoUpload() throws Exception {
        enter();
        pick('1');
        g.phone.waitForText("拍照");
        g.phone.command("返回"); // back from the viewfinder: the game
        g.phone.waitFor(() -> g.phone.current() == MainCanvas.canvas);
        pick('1');
        g.phone.waitForText("拍照");
        g.phone.command("拍照");
        g.phone.waitForText("请为照片命名(4~16字)");
        g.phone.type("请为照片命名", "abc");
        g.phone.command("确定");
        g.phone.waitForText("您输入的名字太短了(4~16字)！！！");
        g.phone.type("您输入的名字太短了", "abcd");
        g.phone.command("确定");
        g.phone.waitForText("请选择网络连接网络A 网络B");
        g.phone.command("发送"); // 网络A
        g.phone.waitFor(() -> Game.menuShows("照片发送成功") && g.phone.current() == MainCanvas.canvas);
        assertEquals("[gateway POST /photo]", requests("/photo"));
        byte[] photo = g.server.photos.get(0);
        String head = MainCanvas.getConfig("usr") + "\u001d" + MainCanvas.getConfig("pwd") + "\u001aabcd\u0000";
        int at = head.getBytes("UTF-8").length;
        assertEquals(head, new String(photo, 0, at, "UTF-8"));
        assertEquals(photo.length - at - 2, (photo[at] & 0xFF) + (photo[at + 1] & 0xFF) * 256);
        assertEquals("\u0089PNG", new String(photo, at + 2, 4, "ISO-8859-1"));

        g.key('5'); // closes the prompt
        pick('1'); // the same photo again: the stand-in refuses it
        g.phone.waitForText("拍照");
        g.phone.command("拍照");
        g.phone.waitForText("请为照片命名(4~16字)");
        g.phone.type("请为照片命名", "abcd");
        g.phone.command("确定");
        g.phone.waitForText("请选择网络连接");
        g.phone.command("发送");
        g.phone.waitForText("发送失败，请重新选择网络网络A 网络B");
        Displayable failed = g.phone.current();
        g.phone.choose("网络B", true);
        g.phone.command("发送"); // 网络B, straight to the photo address: refused again
        g.phone.waitFor(() -> g.phone.current() != failed && g.phone.text().contains("发送失败，请重新选择网络"));
        assertTrue(requests("/photo").endsWith(", http POST /photo]"));
        g.phone.command("放弃");
        g.phone.waitFor(() -> g.phone.current() == MainCanvas.canvas);
        assertEquals(1, g.server.photos.size());
    }

    /** Back from the viewfinder closes the camera. */
    @Test
    public void cameraClosedOnBack() throws Exception {
        enter();
        pick('1');
        g.phone.waitForText("拍照");
        java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        PhotoUploader camera = (PhotoUploader) listener.invoke(g.phone.current());
        g.phone.command("返回");
        g.phone.waitFor(() -> g.phone.current() == MainCanvas.canvas);
        assertEquals(javax.microedition.media.Player.CLOSED, camera.player.getState());
    }

    /** <sms(x:smsdone )(2)>: the message goes twice through the SMS stand-in, then "smsdone 2/2"; refused, the code's prompt and "smsdone 0/2". */
    @Test
    public void sms() throws Exception {
        enter();
        pick('2');
        assertEquals("smsdone 2/2", g.sent("smsdone"));
        assertEquals(2, Connection.sent.size());
        for (String[] m : Connection.sent) {
            assertArrayEquals(new String[] {"sms://10661234", "TD 1001"}, m);
        }
        Connection.refused = true;
        pick('2');
        assertEquals("smsdone 0/2", g.sent("smsdone 0"));
        g.phone.waitFor(() -> Game.menuShows("请注意，您选择了不发送短信"));
        assertEquals(2, Connection.sent.size());
    }

    /** <wapcz>: the first address with &tdusrname= goes to the stand-in through the gateway while the wait indicator turns; its answer shows. */
    @Test
    public void wapTopUp() throws Exception {
        enter();
        synchronized (g.server.pages) { // the stand-in answers the page once this block is left: meanwhile the request is out
            pick('3');
            g.phone.waitFor(() -> requests("/cz").length() > 2);
            assertEquals("[gateway GET /cz?n=10&tdusrname=" + MainCanvas.getConfig("usr") + "]", requests("/cz"));
            assertTrue(MainCanvas.pendingWait > 0);
        }
        g.phone.waitFor(() -> Game.menuShows("充值请求已经提交"));
        assertEquals(-1, MainCanvas.pendingWait);
    }

    /** The commands the frame sent to the billing stand-in, after the sign-in. */
    private String frameCommands() {
        StringBuilder s = new StringBuilder();
        synchronized (g.frame.received) {
            for (byte[] p : g.frame.received) {
                s.append(p[9]).append(' ');
            }
        }
        return s.toString().trim();
    }

    /** <QBBG>: a count of 0 is refused by the frame; then 购买道具, 提交, unpaid: the frame's warning, 返回游戏 back to the map. */
    @Test
    public void qbPurchase() throws Exception {
        enter();
        g.server.push("<QBBG>金币,1,0");
        g.phone.waitForText("购买数量错误，购买数量必须大于零！");
        g.phone.command("返回游戏");
        g.phone.waitFor(() -> g.phone.current() == MainCanvas.canvas);
        pick('4');
        g.phone.waitForText("购买道具\n购买道具需支付1Q币，确定购买吗？");
        g.phone.command("提交");
        g.phone.waitForText("警告\n未付费：支付失败");
        g.phone.command("返回游戏");
        g.phone.waitFor(() -> g.phone.current() == MainCanvas.canvas);
        assertTrue(MainCanvas.currentScreen instanceof MapScreen);
        assertEquals("1 3 4", frameCommands());
    }

    /** <SMSBG>: the SMS page, 发送短信: the purchase SMS goes through the SMS stand-in to the number the billing stand-in gave; 返回游戏. */
    @Test
    public void smsPurchase() throws Exception {
        enter();
        pick('5');
        g.phone.waitForText("验证检查\n发送一条短信购买道具，信息费1元。");
        g.phone.command("发送短信");
        g.phone.waitForText("发送短信成功");
        assertEquals(1, Connection.sent.size());
        assertEquals("sms://" + FrameServer.SMS_NUMBER, Connection.sent.get(0)[0]);
        assertTrue(Connection.sent.get(0)[1], Connection.sent.get(0)[1].startsWith("GM 1 1 " + Heart.getUid() + " 金币 1 "));
        g.phone.command("返回游戏");
        g.phone.waitFor(() -> g.phone.current() == MainCanvas.canvas);
        assertEquals("1 7", frameCommands());
    }

    /** <SZFBG>: 注意事项, then the card form and its checks (number, password, face value, captcha); unpaid: the warning, 返回游戏. */
    @Test
    public void cardPurchase() throws Exception {
        enter();
        pick('6');
        g.phone.waitForText("注意事项");
        g.phone.command("确定");
        g.phone.waitForText("手机充值卡支付\n充值卡卡号：\n充值卡密码：\n充值卡面额：--请选择-- 30元 50元 100元\n验证码：");
        g.phone.command("提交");
        retry("请输入神州付卡号");
        g.phone.type("充值卡卡号", "1234567890");
        g.phone.command("提交");
        retry("请输入神州付卡密码");
        g.phone.type("充值卡密码", "0987654321");
        g.phone.command("提交");
        retry("请选择神州付卡金额");
        g.phone.choose("50元", true);
        g.phone.command("提交");
        retry("请输入验证码！");
        g.phone.type("验证码", "1234");
        g.phone.command("提交");
        g.phone.waitForText("警告\n未付费：支付失败");
        g.phone.command("返回游戏");
        g.phone.waitFor(() -> g.phone.current() == MainCanvas.canvas);
        assertEquals("1 8 9", frameCommands());
        byte[] pay = g.frame.received.get(2);
        assertTrue(new String(pay, "ISO-8859-1").contains("1234567890"));
    }

    /** A card form without a captcha, a payment answer that leads back: 返回 on it shows the card form again. */
    @Test
    public void cardPurchaseWithoutCaptchaBackToTheForm() throws Exception {
        enter();
        g.frame.cardCaptcha = false;
        g.frame.payStatus = 1;
        pick('6');
        g.phone.waitForText("注意事项");
        g.phone.command("确定");
        g.phone.waitForText("手机充值卡支付\n充值卡卡号：\n充值卡密码：\n充值卡面额：--请选择-- 30元 50元 100元");
        g.phone.type("充值卡卡号", "1234567890");
        g.phone.type("充值卡密码", "0987654321");
        g.phone.choose("50元", true);
        g.phone.command("提交");
        g.phone.waitForText("警告\n未付费：支付失败");
        g.phone.command("返回");
        g.phone.waitForText("手机充值卡支付");
    }

    /** The frame's check shows this message; 重新输入 goes back to the card form. */
    private void retry(String message) throws Exception {
        g.phone.waitForText("错误提示\n" + message);
        g.phone.command("重新输入");
        g.phone.waitForText("手机充值卡支付");
    }

    /** <setv> then <down>: the version is stored, the page opens and the game ends; the next start reports that version. */
    @Test
    public void update() throws Exception {
        enter();
        pick('7');
        g.phone.waitFor(g.phone::ended);
        assertEquals("[http://127.0.0.1:" + g.server.httpPort + "/heart.jad]", g.phone.requests.toString());
        assertEquals("1.0.1", MainCanvas.getRecord("ver"));
        g.restart();
        g.key(Phone.FIRE); // start: the server list asked for with the new version
        g.phone.waitFor(() -> g.server.requests.contains("gateway GET /ua?ver=1.0.1"));
    }

    /** <quitgame> ends the MIDlet and its frame loop. */
    @Test
    public void quit() throws Exception {
        enter();
        pick('8');
        g.phone.waitFor(g.phone::ended);
        assertLoopStopped();
    }

    /** The phone ends the suite (Heart.destroyApp, as on the phone's end key): the game stops too. */
    @Test
    public void phoneEndsTheGame() throws Exception {
        enter();
        g.phone.close();
        assertTrue(g.phone.ended());
        assertTrue(MainCanvas.destroyed);
        assertLoopStopped();
    }

    private static void assertLoopStopped() throws Exception {
        Thread.sleep(300); // a frame begun still ends
        int f = MainCanvas.frameCount;
        Thread.sleep(500);
        assertEquals(f, MainCanvas.frameCount);
    }
}
