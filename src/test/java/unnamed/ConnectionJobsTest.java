package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

import stubs.GameServer;

/** Start, server list and line, login, characters, entering the world, each transport. */
public class ConnectionJobsTest {
    private Game g;

    @After
    public void close() throws Exception {
        if (g != null) {
            g.close();
        }
    }

    /** A menu's header and items as the user reads them: colour codes and {icons} dropped. */
    static List<String> lines(MenuView m) {
        List<String> l = new ArrayList<String>();
        if (m.headerEntry != null) {
            l.add(m.headerEntry.command.replaceAll("\u001b.|\\{[^}]*}", ""));
        }
        for (Object o : m.items) {
            l.add(((TextLine2) o).command.replaceAll("\u001b.|\\{[^}]*}", ""));
        }
        return l;
    }

    /** Every line of the game's sub-screens (menus and prompts), bottom one first. */
    static String shown() {
        StringBuilder s = new StringBuilder();
        for (Object o : new ArrayList<Object>(MainCanvas.scriptProcessor.subScreens)) {
            if (o instanceof MenuView) {
                s.append(lines((MenuView) o)).append('\n');
            }
        }
        return s.toString();
    }

    static boolean shows(BufferedImage screen, int rgb) {
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The fields of the last login line the stand-in received, and how it came. */
    String[] lastLogin() {
        return lastLogin(g.server);
    }

    /** The fields of the last login line this server received, and how it came; null before one came. */
    static String[] lastLogin(GameServer server) {
        synchronized (server.received) {
            for (int i = server.received.size() - 1; i >= 0; i--) {
                if (server.received.get(i).startsWith("login ")) {
                    String[] f = server.received.get(i).substring(6).split("\u001e", -1);
                    String[] r = Arrays.copyOf(f, f.length + 1);
                    r[f.length] = server.via.get(i);
                    return r;
                }
            }
        }
        return null;
    }

    int count(String command) {
        synchronized (g.server.received) {
            int n = 0;
            for (String s : g.server.received) {
                n += s.equals(command) ? 1 : 0;
            }
            return n;
        }
    }

    boolean lineMenuShown() {
        return Game.top() instanceof MenuView && lines((MenuView) Game.top()).get(0).equals("选线列表:");
    }

    /** Title row 1 (start) to the server list over 联网测试成功. */
    void start() throws Exception {
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> Game.top() instanceof MenuView && ((MenuView) Game.top()).isServerList);
    }

    /** Title row 4 (network settings): the item with this number. */
    void network(char item) throws Exception {
        for (int i = 0; i < 3; i++) {
            g.key(Phone.DOWN);
        }
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> Game.top() instanceof MenuView);
        g.key(item);
        g.phone.waitFor(() -> shown().contains("你选择了"));
        g.key('5'); // closes it
        g.key(Phone.DOWN);
        g.key(Phone.DOWN); // row 1 again
        g.phone.waitFor(() -> CharacterSelectScreen.selectedIndex == 0 && MainCanvas.scriptProcessor.subScreens.isEmpty());
    }

    /** From the title: start, the first area, its line 1 (the third item), up to the character list. */
    void toCharacterList() throws Exception {
        start();
        g.key('1');
        g.phone.waitFor(this::lineMenuShown);
        g.key('3'); // 1线(良好)
        g.phone.waitFor(() -> CharacterSelectScreen.state == 80);
    }

    /** Job 1: a wait indicator, CLIENTUA with ?ver=, 联网测试成功 and the server list. */
    @Test
    public void startFetchesTheServerList() throws Exception {
        g = new Game().start();
        // another client keeps the stand-in's HTTP side busy, so the answer waits and the wait shows
        try (Socket other = new Socket("127.0.0.1", g.server.httpPort)) {
            other.getOutputStream().write("POST /other HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 1\r\n\r\n".getBytes("UTF-8"));
            g.key(Phone.FIRE);
            g.phone.waitFor(() -> MainCanvas.pendingWait > 0);
            int x = MainCanvas.screenWidth / 2, y = MainCanvas.screenHeight - MainCanvas.lineHeight - 26;
            g.phone.waitFor(() -> (g.phone.screen().getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF); // the indicator's rim
            assertTrue(MainCanvas.scriptProcessor.subScreens.isEmpty());
            other.getOutputStream().write('x');
        }
        g.phone.waitFor(() -> Game.top() instanceof MenuView && ((MenuView) Game.top()).isServerList);
        assertTrue(g.server.requests.contains("gateway GET /ua?ver=1.0.0"));
        assertEquals("[选择服务器, 1.本地一区, 2.本地二区]", lines((MenuView) Game.top()).toString());
        assertTrue(shown(), shown().startsWith("[联网测试成功]"));
    }

    /** Job 2: the line menu with statuses in their colours, 刷新各线状态, a closed area's notice. */
    @Test
    public void areaShowsItsLines() throws Exception {
        g = new Game().start();
        start();
        g.key('1'); // 本地一区, lines 1-4: 良好 维护中 繁忙 爆满
        g.phone.waitFor(this::lineMenuShown);
        assertEquals("[选线列表:, 1.3线(繁忙), 2.4线(爆满), 3.1线(良好), 4.2线(维护中), 5.刷新各线状态]", lines((MenuView) Game.top()).toString());
        BufferedImage screen = g.phone.screen();
        for (int rgb : new int[] {0x00FFFF, 0xFF2020, 0x2AFF2A, 0xFEFA99}) {
            assertTrue(Integer.toHexString(rgb), shows(screen, rgb));
        }

        g.server.lineStatus = new String[] {"4321", "0"};
        g.key('5'); // 刷新各线状态
        g.phone.waitFor(() -> lineMenuShown() && lines((MenuView) Game.top()).get(1).equals("1.4线(繁忙)"));
        assertEquals(2, g.server.requests.stream().filter(r -> r.contains("/ua?ver=")).count());
        assertEquals("[选线列表:, 1.4线(繁忙), 2.3线(爆满), 3.2线(良好), 4.1线(维护中), 5.刷新各线状态]", lines((MenuView) Game.top()).toString());

        g.key(Phone.SOFT_RIGHT); // closes the line menu
        g.key('5'); // closes 联网测试成功
        g.phone.waitFor(() -> MainCanvas.scriptProcessor.subScreens.isEmpty());
        start();
        g.key('2'); // 本地二区, closed
        g.phone.waitFor(() -> MainCanvas.alertTicks > 0);
        assertEquals("本区维护中，请选择其他服务器", MainCanvas.alertText);
        assertFalse(lineMenuShown());
    }

    /** Job 3: without stored usr/pwd (not the guest row) the line asks 美女/帅哥, then logs in; <newacc> is stored. */
    @Test
    public void newUserChoosesGenderAndGetsAnAccount() throws Exception {
        g = new Game().start();
        // not the title's guest row: the server list fetched for a user with no account yet, as on a fresh start
        CharacterSelectScreen.isGuest = false;
        MainCanvas.lineUrl = null;
        MainCanvas.pendingMessages.addElement("<getua>0");
        g.phone.waitFor(() -> shown().contains("请选性别"));
        int line = CharacterSelectScreen.lineNumber;
        assertEquals("[你当前在本地一区" + line + "线，请选性别, 1.美女, 2.帅哥, 3.选择其他服务器]", lines((MenuView) Game.top()).toString());
        g.key('2'); // 帅哥
        g.phone.waitFor(() -> CharacterSelectScreen.state == 80 && MainCanvas.records.get("pwd") != null); // the list is read before <newacc>
        assertEquals("[, , 2, " + line + ", 本地一区]", Arrays.asList(lastLogin()).subList(0, 5).toString()); // no usr/pwd, 帅哥
        assertEquals("u10001", MainCanvas.records.get("usr"));
        assertEquals("p1", MainCanvas.records.get("pwd"));
    }

    /** Job 4: the character list: figures and names, left/right, a tap, 删除人物, back, 进入游戏. */
    @Test
    public void characterList() throws Exception {
        g = new Game().start();
        g.server.characters.put(Heart.getUid(), new ArrayList<String>(Arrays.asList("54:小红", "53:小明")));
        toCharacterList();
        String[] login = lastLogin(); // usr pwd gender line area city token version cid cidChecksum, and how it came
        assertEquals("[" + Heart.getUid() + ", " + Heart.getSid() + ", " + CharacterSelectScreen.gender + ", 1, 本地一区]", Arrays.asList(login).subList(0, 5).toString());
        assertEquals("gateway", login[10]);
        CharacterSelectScreen list = (CharacterSelectScreen) MainCanvas.currentScreen;
        assertEquals("[[1]54:小红, [2]53:小明, 【新建角色】]", Arrays.toString(list.names));
        g.key('5'); // closes 联网测试成功
        g.key(Phone.SOFT_RIGHT);
        g.phone.waitFor(() -> CharacterSelectScreen.state == 0); // back at the title
        toCharacterList();
        g.key('5');
        CharacterSelectScreen again = (CharacterSelectScreen) MainCanvas.currentScreen;
        g.key(Phone.RIGHT);
        g.phone.waitFor(() -> again.selectedSlot == 1);
        g.key(Phone.LEFT);
        g.key(Phone.LEFT);
        g.phone.waitFor(() -> again.selectedSlot == 2); // from the first round to 【新建角色】
        int x = MainCanvas.screenWidth / 4 * 2, y = MainCanvas.screenHeight / 2 - 20;
        g.phone.tap(x, y); // 小明
        g.phone.waitFor(() -> again.selectedSlot == 1);
        g.phone.tap(x, y);
        g.phone.waitFor(() -> shown().contains("删除人物"));
        assertEquals("[进入游戏, 删除人物]", lines((MenuView) Game.top()).toString());
        g.key('2'); // 删除人物
        assertEquals("del 2", g.sent("del "));
        g.phone.waitFor(() -> "【新建角色】".equals(again.names[1]));
        assertEquals("[[1]54:小红, 【新建角色】, null]", Arrays.toString(again.names));
        g.key(Phone.FIRE); // 小红
        g.phone.waitFor(() -> shown().contains("进入游戏"));
        g.key('1'); // 进入游戏
        assertEquals("sel  1", g.sent("sel"));
        g.phone.waitFor(() -> MainCanvas.currentScreen instanceof MapScreen);
    }

    /** Job 5: 女 by key, 男 by taps, the name form, <create>CODE:name, an empty name, a name in use. */
    @Test
    public void createCharacters() throws Exception {
        g = new Game().start();
        toCharacterList();
        g.key('5'); // closes 联网测试成功
        g.key(Phone.FIRE); // 【新建角色】
        g.phone.waitFor(() -> CharacterSelectScreen.state == 60);
        g.key(Phone.FIRE); // 【女性】
        g.phone.waitFor(() -> g.phone.current() != MainCanvas.canvas);
        assertTrue(g.phone.text(), g.phone.text().contains("角色名字（2-4个汉字）"));
        g.phone.command("确定"); // no name: the gender choice again
        g.phone.waitFor(() -> g.phone.current() == MainCanvas.canvas && !MainCanvas.pendingMessages.contains("<name"));
        assertEquals(60, CharacterSelectScreen.state);
        CharacterSelectScreen list = (CharacterSelectScreen) MainCanvas.currentScreen;
        g.phone.tap(160, 114); // a first tap on 【男性】 selects it, a second one confirms
        g.phone.waitFor(() -> list.selectedSlot == 1);
        g.phone.tap(160, 114);
        g.phone.waitFor(() -> g.phone.current() != MainCanvas.canvas);
        g.phone.type("", "小明");
        g.phone.command("确定");
        assertEquals("<create>53:小明", g.sent("<create>"));
        g.phone.waitFor(() -> CharacterSelectScreen.state == 80 && g.phone.current() == MainCanvas.canvas);
        assertEquals("[[1]53:小明, 【新建角色】, null]", Arrays.toString(list.names));

        g.key(Phone.RIGHT);
        g.key(Phone.FIRE); // 【新建角色】
        g.phone.waitFor(() -> CharacterSelectScreen.state == 60);
        g.key(Phone.FIRE); // 【女性】
        g.phone.waitFor(() -> g.phone.current() != MainCanvas.canvas);
        g.phone.type("", "小明");
        g.phone.command("确定");
        g.phone.waitFor(() -> count("<create>54:小明") == 1);
        g.phone.waitFor(() -> g.phone.current() == MainCanvas.canvas && CharacterSelectScreen.state == 60 && list.createFailed);
        g.key(Phone.FIRE); // the name is in use: the bare code, the server names it
        assertEquals("54", g.sent("54"));
        g.phone.waitFor(() -> CharacterSelectScreen.state == 80);
        assertEquals("[[1]53:小明, [2]54:角色2, 【新建角色】]", Arrays.toString(list.names));
    }

    /** Job 6: <log_suc> stores the login, sends update menu for another character than the last one, shows the map. */
    @Test
    public void enteringTheWorldStoresTheLogin() throws Exception {
        g = new Game().start().enterWorld(); // 小红, line 3 of 本地一区
        assertEquals("sel  1", g.sent("sel"));
        g.sent("update menu"); // the first character here
        g.restart(); // what <log_suc> stored lasts
        assertEquals(Heart.getUid(), MainCanvas.records.get("usr"));
        assertEquals(Heart.getSid(), MainCanvas.records.get("pwd"));
        assertEquals("3", MainCanvas.records.get("line"));
        assertEquals("本地一区", MainCanvas.records.get("server"));
        assertEquals("[1]54:小红", MainCanvas.records.get("lastID"));
        g.enterWorld(); // 小红 again
        g.server.push("<echo>ping"); // what the client sends after it comes after any update menu
        g.sent("ping");
        assertEquals(1, count("update menu"));
        assertTrue(MainCanvas.currentScreen instanceof MapScreen);
    }

    /** Job 7: <login>city|token logs in again, a refused login (<logon) returns to the title, <netstop> closes. */
    @Test
    public void serverLogsInAgainRefusesAndStops() throws Exception {
        g = new Game().start();
        network('3'); // 高速1: a socket the stand-in can see closed
        toCharacterList();
        g.server.refused.add(Heart.getUid());
        g.server.push("<login>c7|tk9");
        g.phone.waitFor(() -> CharacterSelectScreen.state == 0);
        assertEquals("[" + Heart.getUid() + ", " + Heart.getSid() + ", " + CharacterSelectScreen.gender + ", 1, 本地一区, c7, tk9, 1.0.0, , , socket]", Arrays.toString(lastLogin()));
        assertEquals(1, g.server.socketClients());
        g.server.push("<netstop>");
        g.phone.waitFor(() -> g.server.socketClients() == 0);
    }

    /** Job 8: the same login over 网络A (the gateway), 网络B (HTTP) and 高速1 (socket). */
    @Test
    public void eachTransportLogsIn() throws Exception {
        g = new Game().start();
        String[] via = {"gateway", "http", "socket"};
        char[] item = {'1', '2', '3'};
        for (int i = 0; i < 3; i++) {
            network(item[i]);
            toCharacterList();
            String[] login = lastLogin();
            assertEquals(Heart.getUid(), login[0]);
            assertEquals(via[i], login[login.length - 1]);
            g.key('5'); // closes 联网测试成功
            g.key(Phone.SOFT_RIGHT); // the title again
            g.phone.waitFor(() -> CharacterSelectScreen.state == 0);
        }
        assertEquals(1, g.server.socketClients());
    }

    /** From a new start, the map over 高速1 (a socket the stand-in can see closed). */
    void enterWorldOverSocket() throws Exception {
        g = new Game().start();
        network('3');
        g.enterWorld();
    }

    /** <newproxy> then <login>: the re-login (with the <cid>) goes to a second server, and after a restart Start does too. */
    @Test
    public void serverRedirectsTheConnection() throws Exception {
        enterWorldOverSocket();
        GameServer second = GameServer.start(0, 0);
        try {
            g.server.push("<cid>ab");
            g.server.push("<newproxy>127.0.0.1:" + second.socketPort + ":" + second.httpPort);
            g.server.push("<login>c2|tk2");
            g.phone.waitFor(() -> lastLogin(second) != null);
            assertEquals("[c2, tk2, 1.0.0, ab, 195, socket]", Arrays.asList(lastLogin(second)).subList(5, 11).toString()); // 'a' + 'b'
            second.push("<echo>ping"); // the game goes on there
            g.phone.waitFor(() -> second.received.contains("ping"));
            g.phone.waitFor(() -> g.server.socketClients() == 0);

            g.restart();
            toCharacterList();
            assertEquals(2, second.received.stream().filter(l -> l.startsWith("login ")).count());
            assertEquals(0, g.server.socketClients());
        } finally {
            second.close();
        }
    }

    /** After <autoConn>, a lost connection goes on on its host; with that one gone too, the failure shows. */
    @Test
    public void lostConnectionTriesTheAutoConnectHosts() throws Exception {
        enterWorldOverSocket();
        GameServer other = new GameServer("127.0.0.2", g.server.socketPort, g.server.httpPort); // the line's ports
        try {
            g.server.push("<autoConn>127.0.0.2");
            g.phone.waitFor(() -> MainCanvas.scriptProcessor.autoConnectHosts[0] != null); // the array is set before its hosts
            g.server.close(); // the line's server goes away
            g.phone.waitFor(() -> lastLogin(other) != null);
            other.push("<echo>ping");
            g.phone.waitFor(() -> other.received.contains("ping"));
            assertFalse(shown(), shown().contains("网络连接失败"));
            other.close();
            g.phone.waitFor(() -> shown().contains("网络连接失败，请重试"));
        } finally {
            other.close();
        }
    }

    /** A re-login to a server that accepts and never answers fails after 200 frames. */
    @Test
    public void reloginWithoutAnswerFails() throws Exception {
        enterWorldOverSocket();
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            g.server.push("<newproxy>127.0.0.1:" + silent.getLocalPort() + ":" + silent.getLocalPort());
            g.server.push("<login>c2|tk2");
            g.phone.waitFor(() -> MainCanvas.loginTimeout > 0);
            int from = MainCanvas.frameCount + MainCanvas.loginTimeout - 200; // the frame the count began, however late this runs
            g.phone.waitFor(() -> MainCanvas.loginTimeout < 100);
            assertFalse(shown(), shown().contains("网络连接失败"));
            g.phone.waitFor(() -> shown().contains("网络连接失败，请重试"));
            assertTrue(MainCanvas.frameCount - from >= 199);
        }
    }

    /** Start with the server list unreachable and nothing stored, then reachable: the list shows. */
    @Test
    public void startAgainAfterAFailedServerList() throws Exception {
        g = new Game().start();
        int socketPort = g.server.socketPort, httpPort = g.server.httpPort;
        g.server.close();
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> MainCanvas.pendingWait > 0);
        g.phone.waitFor(() -> MainCanvas.pendingWait <= 0 && MainCanvas.pendingMessages.isEmpty());
        g.server = GameServer.start(socketPort, httpPort);
        start();
        assertEquals("[选择服务器, 1.本地一区, 2.本地二区]", lines((MenuView) Game.top()).toString());
    }

    @Test
    public void lineTenGoesOutAsALetter() throws Exception {
        g = new Game().start();
        g.server.lineStatus = new String[] {"33333333333", "0"}; // 本地一区 has eleven lines
        start();
        g.key('1');
        g.phone.waitFor(this::lineMenuShown);
        List<String> items = lines((MenuView) Game.top());
        int row = 0;
        while (!items.get(row + 1).endsWith(".10线(良好)")) {
            row++;
        }
        for (int i = 0; i < row; i++) {
            g.key(Phone.DOWN);
        }
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> lastLogin() != null);
        assertEquals("a", lastLogin()[3]);
    }

    @Test
    public void lineRefreshFindsTheAreaUnderTheSecondReference() throws Exception {
        g = new Game().start();
        String lists = "<cache>b1:<menu(c)(sr:1)(line:%1)>甲|[1sh01:%s]甲区\n<cache>b2:<menu(c)(sr:1)(line:%2)>乙|[1gz01:%s]乙区\n"
                + "<cache>borough:<menu(c)(sr:11)(line:1,1)>选择服务器|[\u001cb1]甲|[\u001cb2]乙\n";
        g.server.serverListAnswer = lists.replace("%1", "3412").replace("%2", "3412");
        start();
        g.key('2'); // 乙: the list it names
        g.phone.waitFor(() -> shown().contains("乙区"));
        g.key('1');
        g.phone.waitFor(this::lineMenuShown);
        g.server.serverListAnswer = lists.replace("%1", "1111").replace("%2", "4321");
        g.key('5'); // 刷新各线状态
        g.phone.waitFor(() -> lineMenuShown() && lines((MenuView) Game.top()).get(1).startsWith("1.4线"));
        assertEquals("[选线列表:, 1.4线(繁忙), 2.3线(爆满), 3.2线(良好), 4.1线(维护中), 5.刷新各线状态]", lines((MenuView) Game.top()).toString());
    }

    @Test
    public void aFirstLineIsTakenFromTheEntryPicked() throws Exception {
        g = new Game().start();
        g.server.serverListAnswer = "<cache>b2:<menu(c)(sr:1)(line:3412)>其他|[1sh01:%s]本地二区\n"
                + "<cache>borough:<menu(c)(sr:11)(line:3412,3412)>选择服务器|[\u001cb2]其他|[1gz01:%s]本地一区\n";
        // a random whose first pick (of two) is the second entry and whose next pick is the first
        long seed = 0;
        while (!picks(seed)) {
            seed++;
        }
        ((CharacterSelectScreen) MainCanvas.currentScreen).random = new Random(seed);
        CharacterSelectScreen.isGuest = false;
        MainCanvas.lineUrl = null;
        MainCanvas.pendingMessages.addElement("<getua>0");
        g.phone.waitFor(() -> shown().contains("请选性别"));
        assertTrue(shown(), shown().contains("你当前在本地一区"));
        assertTrue(MainCanvas.lineUrl, MainCanvas.lineUrl.startsWith("gz0"));
    }

    private static boolean picks(long seed) {
        Random r = new Random(seed);
        return Math.abs(r.nextInt() % 2) == 1 && Math.abs(r.nextInt() % 2) == 0;
    }
}
