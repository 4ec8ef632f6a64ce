package unnamed;

import com.tencent.wapgame.netgame.kjavaframe.FrameState;

import stubs.FrameServer;
import stubs.GameServer;

/**
 * The game as a user reaches it in the tests: both stand-ins on this machine (ports apart from
 * ./run's), Heart signed in through the frame, then the title or, with enterWorld, the map.
 */
public class Game {
    public final Phone phone = new Phone();
    public FrameServer frame;
    public GameServer server;
    private String[] jad;

    /** Starts the stand-ins and Heart, signs in through the frame and waits for the title. */
    public Game start(String... jadLines) throws Exception {
        frame = FrameServer.start(0);
        server = GameServer.start(0, 0); // free ports: other test runs may share this machine
        String[] lines = new String[jadLines.length + 4];
        lines[0] = frame.proxyJadLine();
        lines[1] = "uaurl: http://127.0.0.1:" + server.httpPort + "/ua";
        lines[2] = "gateway: http://127.0.0.1:" + server.httpPort;
        lines[3] = "photo: http://127.0.0.1:" + server.httpPort + "/photo";
        System.arraycopy(jadLines, 0, lines, 4, jadLines.length);
        jad = lines;
        return restart();
    }

    /** The next start of Heart on this phone (its record stores remain): signs in again and waits for the title. */
    public Game restart() throws Exception {
        FrameState.qqMode = false; // a fresh VM on a phone: not signed in yet
        phone.start("unnamed.Heart", jad);
        phone.waitForText("QQ验证");
        phone.type("QQ号码", "20001");
        phone.type("QQ密码", "secret");
        phone.command("登录");
        phone.waitFor(() -> phone.current() == MainCanvas.canvas && MainCanvas.currentScreen instanceof CharacterSelectScreen);
        int shown = MainCanvas.frameCount;
        phone.waitFor(() -> MainCanvas.frameCount > shown + 5); // the title is on the screen
        return this;
    }

    /** The sub-screen on top of the game (menu, prompt, form), or null. */
    public static Object top() {
        return MainCanvas.scriptProcessor.subScreens.isEmpty() ? null : MainCanvas.scriptProcessor.subScreens.lastElement();
    }

    /** Whether the menu or prompt on top shows an item with this text. */
    public static boolean menuShows(String text) {
        if (!(top() instanceof MenuView)) {
            return false;
        }
        for (Object o : ((MenuView) top()).items) {
            if (((TextLine2) o).command.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the server has received a command that starts with prefix, and returns it. */
    public String sent(String prefix) throws Exception {
        String[] found = new String[1];
        phone.waitFor(() -> {
            synchronized (server.received) {
                for (String s : server.received) {
                    if (s.startsWith(prefix)) {
                        found[0] = s;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** Presses a key once the game takes keys again (a pick in a (b) menu holds them for a while). */
    public void key(int keyCode) throws Exception {
        phone.waitFor(() -> MainCanvas.inputDelay == 0);
        phone.key(keyCode);
    }

    /**
     * From the title: start as a guest, the first area and its first line, a new character named
     * 小红 (after a restart: the one made before), 进入游戏; waits for the map screen.
     */
    public Game enterWorld() throws Exception {
        key(Phone.FIRE); // title row 1: start
        phone.waitFor(() -> MainCanvas.scriptProcessor.subScreens.size() >= 2); // the server list over 联网测试成功
        key(Phone.FIRE); // the first area
        phone.waitFor(() -> top() instanceof MenuView && !((MenuView) top()).isServerList); // its line menu
        key(Phone.FIRE); // its first line
        phone.waitFor(() -> CharacterSelectScreen.state == 80);
        key('5'); // closes 联网测试成功, still open under the character list
        if ("【新建角色】".equals(((CharacterSelectScreen) MainCanvas.currentScreen).names[0])) { // not after a restart
            key(Phone.FIRE); // 【新建角色】
            phone.waitFor(() -> CharacterSelectScreen.state == 60);
            key(Phone.FIRE); // 女
            phone.waitFor(() -> phone.current() != MainCanvas.canvas);
            phone.type("", "小红");
            phone.command("确定");
            sent("<create>");
            phone.waitFor(() -> CharacterSelectScreen.state == 80 && phone.current() == MainCanvas.canvas);
        }
        key(Phone.FIRE); // the new character (小红)
        phone.waitFor(() -> top() instanceof MenuView);
        key(Phone.FIRE); // 进入游戏
        phone.waitFor(() -> MainCanvas.currentScreen instanceof MapScreen);
        return this;
    }

    public void close() throws Exception {
        phone.close();
        server.close();
        frame.close();
    }
}
