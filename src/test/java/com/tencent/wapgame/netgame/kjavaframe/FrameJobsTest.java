/*
 * Drives the sign-in frame end to end through the Heart midlet on a Phone, against a FrameServer
 * started fresh for each test. Each test types into the form, presses commands, waits for screen
 * text, and then checks the packets the server received or the screen that follows. startHeart
 * clears the static FrameState.qqMode before every start, so a test can restart the midlet several
 * times and reach the sign-in form each time. Tear-down closes the phone before the server.
 */
package com.tencent.wapgame.netgame.kjavaframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.tencent.wapgame.netgame.kjavaframe.communication.SocketConnection;

import stubs.FrameServer;
import unnamed.Heart;
import unnamed.MainCanvas;
import unnamed.Phone;

/** The sign-in frame's jobs, through Heart on the phone against the sign-in stand-in. */
public class FrameJobsTest {
    private FrameServer server;
    private final Phone phone = new Phone();

    @Before
    public void startServer() throws Exception {
        server = FrameServer.start(0);
    }

    @After
    public void stop() throws Exception {
        phone.close();
        server.close();
    }

    /** A start of the suite, in a fresh VM on a phone: the frame's signed-in flag is clear. */
    private void startHeart() throws Exception {
        // This flag is static and outlives a restart in the same VM; without the reset, a second
        // startHeart in one test would not return to the sign-in form.
        FrameState.qqMode = false;
        phone.start("unnamed.Heart", server.proxyJadLine());
        phone.waitForText("QQ验证");
    }

    private void login(String qq, String password) throws Exception {
        phone.waitForText("QQ验证");
        phone.type("QQ号码", qq);
        phone.type("QQ密码", password);
        phone.command("登录");
    }

    private void waitForGame() throws Exception {
        phone.waitFor(() -> phone.current() instanceof MainCanvas);
        // The shown screen must be the shared MainCanvas.canvas instance, and Heart must have
        // built its game by then.
        assertTrue(phone.current() == MainCanvas.canvas);
        assertNotNull(((Heart) phone.midlet()).game);
    }

    @Test
    public void signInFormThenLoginShowsTheGame() throws Exception {
        startHeart();
        String form = phone.text();
        assertTrue(form, form.startsWith("QQ验证") && form.contains("QQ号码") && form.contains("QQ密码") && form.contains("保存密码"));
        login("20001", "secret");
        waitForGame();
        byte[] request = server.received.get(0);
        // Byte 9 of the first packet must be 1, and bytes 10 to 13 carry the number as a
        // big-endian int (ByteBuffer's default order), so 20001 is 0x00004E21.
        assertEquals(1, request[9]);
        assertEquals(20001, java.nio.ByteBuffer.wrap(request, 10, 4).getInt());
    }

    @Test
    public void savedAccountAndHistoryNumbers() throws Exception {
        startHeart();
        // With 保存密码 ticked, each later sign-in is remembered; after the third start the form is
        // filled with the last account, 20002.
        phone.choose("保存密码", true);
        login("20001", "secret1");
        waitForGame();
        startHeart();
        login("20002", "secret2");
        waitForGame();
        startHeart();
        phone.waitForText("QQ号码：20002\nQQ密码：secret2");

        phone.command("历史号码");
        // History lists the newest number first.
        phone.waitForText("历史号码\n20002\n20001");
        phone.choose("20001", true);
        phone.command("选择");
        phone.waitForText("QQ号码：20001\nQQ密码：secret1");
        phone.command("历史号码");
        phone.waitForText("历史号码\n20002\n20001");
        phone.choose("20002", true);
        phone.command("删除");
        // An exact equals is used here because waitForText would also match while 20002 was still
        // listed.
        phone.waitFor(() -> phone.text().equals("历史号码\n20001"));
        phone.command("返回");
        phone.waitForText("QQ号码：20001\nQQ密码：secret1");
    }

    /** A packet to a server that went away: the reconnect fails, the frame says so and the connection ends. */
    @Test
    public void sendAfterTheServerWentAwayEndsTheConnection() throws Exception {
        startHeart();
        // Port 0 lets the system pick a free loopback port; the backlog of 1 is enough for the
        // single client.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        SocketConnection connection = new SocketConnection(FrameState.messageSender);
        // serverUrl is static and must be set before start(), which connects to it.
        SocketConnection.serverUrl = "socket://127.0.0.1:" + gone.getLocalPort();
        connection.start();
        Socket peer = gone.accept();
        phone.waitFor(connection::isConnected);
        // With the sign-in server closed as well, the reconnect attempt has nowhere to go.
        server.close();
        gone.close();
        // A linger of 0 makes close() send a reset instead of a normal close, so the client's
        // later writes fail; the sleep gives the reset time to arrive first.
        peer.setSoLinger(true, 0);
        peer.close();
        Thread.sleep(300);
        connection.send(new byte[8]);
        connection.send(new byte[8]);
        phone.waitForText("您的网络设置不正确");
        phone.waitFor(() -> !connection.isConnected());
    }

    @Test
    public void captchaPageAndItsRefresh() throws Exception {
        startHeart();
        login("" + FrameServer.CAPTCHA_QQ, "secret");
        phone.waitForText("验证检查");
        Form page = (Form) phone.current();
        ImageItem picture = (ImageItem) page.get(2);
        Image first = picture.getImage();
        assertNotNull(first);

        StringItem refresh = (StringItem) page.get(3);
        assertEquals("刷新", refresh.getText());
        activate(refresh);
        phone.waitFor(() -> picture.getImage() != first);
        // The second packet is the refresh request: byte 35 (10 + 4 + 16 + 4 + 1) must be 1.
        byte[] request = server.received.get(1);
        assertEquals(1, request[9]);
        assertEquals("refresh flag", 1, request[10 + 4 + 16 + 4 + 1]);

        phone.type("验证码", "1234");
        phone.command("提交");
        waitForGame();
    }

    /** What the phone does on the select key over the item: its default command to its listener. */
    private static void activate(Item item) throws Exception {
        // Reads Item's private fields by name, so this works only with an lcdui implementation
        // that has fields with exactly these names.
        Field command = Item.class.getDeclaredField("defaultCommand");
        Field listener = Item.class.getDeclaredField("commandListener");
        command.setAccessible(true);
        listener.setAccessible(true);
        ((ItemCommandListener) listener.get(item)).commandAction((Command) command.get(item), item);
    }

    @Test
    public void wrongNumberAndEmptyPasswordAreRefused() throws Exception {
        startHeart();
        login("123", "secret");
        phone.waitForText("请输入正确的QQ号码！");
        phone.command("重新输入");
        login("", "secret");
        phone.waitForText("请输入正确的QQ号码！");
        phone.command("重新输入");
        login("20001", "");
        phone.waitForText("密码不能为空！");
        // All three inputs are refused on the phone itself, so no packet reaches the server.
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void registerAndGameCentreOpenPagesAndExitEnds() throws Exception {
        startHeart();
        phone.command("注册QQ号");
        phone.command("游戏中心");
        // Each of the two commands makes exactly one platform request, checked here by its URL
        // prefix.
        assertEquals(2, phone.requests.size());
        assertTrue(phone.requests.get(0), phone.requests.get(0).startsWith("http://register.example/"));
        assertTrue(phone.requests.get(1), phone.requests.get(1).startsWith("http://gamecenter.example/"));
        phone.command("退出");
        // 退出 ends the midlet.
        assertTrue(phone.ended());
    }
}
