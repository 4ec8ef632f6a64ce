package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.tencent.wapgame.netgame.kjavaframe.common.ByteCodec;
import com.tencent.wapgame.netgame.kjavaframe.crypt.BlockCipher;

/**
 * Stand-in for the sign-in and billing server of the payment frame (the JAD property proxy, which
 * SocketConnection dials). It speaks the frame's socket protocol as MessageSender and the
 * protocol/ response classes read it: a 13-byte hello (01, int serviceId, int 0, int 0), then
 * packets of int length (itself included) and the BlockCipher text of
 * int plainLength | 01 | int 0 | cmd | body, under the all-zero key, both ways.
 * <ul>
 * <li>1 login: status 0 with a sid and a token; the number {@link #CAPTCHA_QQ} answers status 2
 * with a captcha image until a captcha is sent, and its refresh (refresh flag) a new image.</li>
 * <li>12 captcha refresh: a new image.</li>
 * <li>3, 7, 8 goods queries: the goods, so that the frame's purchase forms open (7: the SMS goes
 * to {@link #SMS_NUMBER}; 8: with a captcha image unless {@link #cardCaptcha} is cleared).</li>
 * <li>4, 9 payments: never paid, a failure status ({@link #payStatus}) and text.</li>
 * </ul>
 * Bound to 127.0.0.1. Every request's plain packet is kept in {@link #received}.
 */
public class FrameServer implements Runnable {
    public static final int PORT = 14000;
    public static final int CAPTCHA_QQ = 88888;
    /** Where the frame sends the SMS of an SMS purchase. */
    public static final String SMS_NUMBER = "10661700";
    private static final byte[] KEY = new byte[16];

    /** Plain request packets (cmd at index 9, body from index 10), in arrival order. */
    public final List<byte[]> received = new Vector<byte[]>();
    /** Whether the card form (8) carries a captcha image. */
    public volatile boolean cardCaptcha = true;
    /** The status of the payment answers: 4 leads back to the game, 1 back to the form. */
    public volatile int payStatus = 4;
    private final ServerSocket server;
    private final List<Socket> clients = new Vector<Socket>();
    private final Random random = new Random();

    public FrameServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Listens on the port (0 = any free one) on its own thread. */
    public static FrameServer start(int port) throws IOException {
        FrameServer s = new FrameServer(port);
        Thread t = new Thread(s, "FrameServer");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The proxy JAD line that points the frame here. */
    public String proxyJadLine() {
        return "proxy: socket://127.0.0.1:" + getPort();
    }

    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket c : clients) {
                c.close();
            }
        }
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket c = server.accept();
                clients.add(c);
                new Thread(() -> serve(c), "FrameServer client").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket c) {
        try {
            DataInputStream in = new DataInputStream(c.getInputStream());
            DataOutputStream out = new DataOutputStream(c.getOutputStream());
            in.readFully(new byte[13]);
            while (true) {
                byte[] cipher = new byte[in.readInt() - 4];
                in.readFully(cipher);
                byte[] plain = new BlockCipher().decrypt(cipher, KEY);
                if (plain == null || plain.length < 10) {
                    continue;
                }
                received.add(plain);
                byte[] body = answer(plain[9], new DataInputStream(new ByteArrayInputStream(plain, 10, plain.length - 10)));
                if (body != null) {
                    send(out, plain[9], body);
                }
            }
        } catch (IOException e) {
            // the frame closed the connection
        } finally {
            clients.remove(c);
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    private byte[] answer(byte cmd, DataInputStream req) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(buf);
        switch (cmd) {
        case 1: // LoginResponse: status, session, extra, token, userId, userName, ip, expire
            int qq = req.readInt();
            req.skipBytes(16 + 4 + 1);
            boolean refresh = req.readByte() == 1;
            int captchaLength = req.readByte();
            if (qq == CAPTCHA_QQ && (captchaLength == 0 || refresh)) {
                b.writeByte(2);
                b.writeUTF("");
                extra(b, captcha());
            } else {
                b.writeByte(0);
                b.writeUTF("sid" + qq);
                extra(b, null);
            }
            text(b, "token" + qq);
            b.writeInt(qq);
            text(b, "user" + qq);
            b.writeInt(0); // ip 0.0.0.0: the frame keeps its address
            b.writeInt(3600);
            break;
        case 12: // RefreshPicResponse: status, session, extra, text
            b.writeByte(0);
            b.writeUTF("");
            extra(b, captcha());
            text(b, "");
            break;
        case 3: // QBBuyResponse: status, session (the text of the purchase form), resultCode
            b.writeByte(0);
            b.writeUTF("购买道具需支付1Q币，确定购买吗？");
            b.writeInt(1);
            break;
        case 4: // QBPayResponse and ShenZhouFuPayResponse: status, session, extra, reason
        case 9:
            b.writeByte(payStatus);
            b.writeUTF("未付费：支付失败");
            extra(b, null);
            text(b, "unpaid");
            break;
        case 7: // SmsBuyResponse: status, session (the text of the SMS page), resultCode, extra, orderId, smsPort, smsAddress
            b.writeByte(0);
            b.writeUTF("发送一条短信购买道具，信息费1元。");
            b.writeInt(1);
            extra(b, null);
            text(b, "1");
            text(b, "GM");
            text(b, SMS_NUMBER);
            break;
        case 8: // ShenZhouFuBuyResponse: status, session (the sid), resultCode, extra, message
            b.writeByte(0);
            b.writeUTF("card" + random.nextInt(1000));
            b.writeInt(1);
            extra(b, cardCaptcha ? captcha() : null);
            text(b, "");
            break;
        default:
            return null;
        }
        return buf.toByteArray();
    }

    private static void extra(DataOutputStream b, byte[] extra) throws IOException {
        b.writeInt(extra == null ? 0 : extra.length);
        if (extra != null) {
            b.write(extra);
        }
    }

    /** A string with a one-byte length. */
    private static void text(DataOutputStream b, String s) throws IOException {
        byte[] bytes = s.getBytes("UTF-8");
        b.writeByte(bytes.length);
        b.write(bytes);
    }

    /** A new 60x20 PNG of random grey dots each time. */
    private byte[] captcha() throws IOException {
        BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 20; y++) {
                image.setRGB(x, y, random.nextInt(256) * 0x010101);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(DataOutputStream out, byte cmd, byte[] body) throws IOException {
        byte[] plain = new byte[10 + body.length];
        ByteCodec.writeInt(plain, 0, plain.length);
        plain[4] = 1;
        plain[9] = cmd;
        System.arraycopy(body, 0, plain, 10, body.length);
        byte[] cipher = new BlockCipher().encrypt(plain, KEY);
        synchronized (out) {
            out.writeInt(4 + cipher.length);
            out.write(cipher);
            out.flush();
        }
    }

    /** java stubs.FrameServer [port]: runs until killed. */
    public static void main(String[] args) throws Exception {
        FrameServer s = new FrameServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("FrameServer on 127.0.0.1:" + s.getPort());
        s.run();
    }
}
