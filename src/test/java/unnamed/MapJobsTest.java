package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The map, one test per job, on the stand-in's map t1 (stubs.MapContent): the hero on
 * cell 8,10, a fence at 10,8..12, teleport events 8011 (7,10), 5031 (8,9) and 5041 (9,9), NPCs
 * 1002, 1001 and 1003 on 7..9,12, players 2 (12,14) and 3 (14,15); key 0 holds the demo menu.
 */
public class MapJobsTest {
    private Game g;
    private MapScreen m;

    @After
    public void close() throws Exception {
        if (g != null) {
            g.close();
        }
    }

    /** Enters the world and waits until map t1 is shown with the hero, the fade-in over. */
    private void enter() throws Exception {
        g = new Game().start().enterWorld();
        m = (MapScreen) MainCanvas.currentScreen;
        g.phone.waitFor(() -> m.hero != null && m.scrollImageA != null && Game.top() == null);
    }

    /** Waits until the keys and taps are taken, a frame is painted and the hero stands on a cell. */
    private void settle() throws Exception {
        g.phone.waitFor(() -> MainCanvas.keyQueue.isEmpty() && MainCanvas.pendingPress == null);
        int f = MainCanvas.frameCount;
        g.phone.waitFor(() -> MainCanvas.frameCount > f + 1 && m.hero.gridX == m.hero.offsetX && m.hero.gridY == m.hero.offsetY);
    }

    /** Presses each key once the one before has been taken. */
    private void press(int... keys) throws Exception {
        for (int k : keys) {
            settle();
            g.key(k);
        }
        settle();
    }

    private String cell() throws Exception {
        settle();
        return m.hero.cellX + "," + m.hero.cellY;
    }

    /** Taps the middle of map cell x,y. */
    private void tapCell(int x, int y) throws Exception {
        settle();
        g.phone.tap(x * 16 + m.offsetX - m.camX + 8, y * 16 + m.offsetY - m.camY + 8);
        settle();
    }

    /** The text of the menu or prompt on top: its header, then each item. */
    private static String shown() {
        Object top = Game.top();
        if (!(top instanceof MenuView)) {
            return String.valueOf(top);
        }
        MenuView v = (MenuView) top;
        StringBuilder s = new StringBuilder(v.headerEntry == null ? "" : v.headerEntry.text);
        for (Object line : v.items) {
            s.append('\n').append(((TextLine2) line).text);
        }
        return s.toString();
    }

    private void waitShown(String text) throws Exception {
        g.phone.waitFor(() -> shown().contains(text));
    }

    /** Closes the prompt on top with 5 and waits until the map is uncovered. */
    private void closePrompt() throws Exception {
        closePrompt(null);
    }

    /** Closes the prompt on top with 5 and waits until under is on top again. */
    private void closePrompt(Object under) throws Exception {
        g.key('5');
        g.phone.waitFor(() -> Game.top() == under);
    }

    /** Key 0, then item n of the map's demo menu. */
    private void demo(char n) throws Exception {
        press('0');
        waitShown("地图");
        g.key(n);
        g.phone.waitFor(() -> !shown().contains("地图"));
    }

    /** The commands the server received that start with prefix, in order. */
    private List<String> received(String prefix) {
        List<String> r = new ArrayList<String>();
        synchronized (g.server.received) {
            for (String s : g.server.received) {
                if (s.startsWith(prefix)) {
                    r.add(s);
                }
            }
        }
        return r;
    }

    private int pixel(int x, int y) throws Exception {
        settle();
        return g.phone.screen().getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    public void walk() throws Exception {
        enter();
        assertEquals("8,10", cell());
        int camX = m.camX;
        press(Phone.RIGHT, Phone.RIGHT); // turns east, then one cell
        assertEquals("9,10", cell());
        assertTrue(m.camX > camX);
        press(Phone.RIGHT); // the fence
        assertEquals("9,10", cell());
        press('8', '8');
        assertEquals("9,11", cell());
        tapCell(6, 11); // a tap west of the hero: turns, then walks
        tapCell(6, 11);
        assertEquals("8,11", cell());
        List<String> steps = received("#");
        steps.removeIf(c -> !c.matches("#\\d+"));
        assertEquals("[#16, #4, #10, #2, #13, #3]", steps.toString()); // turn east, step east, turn south...

        g.server.on("o 1 1003"); // the guard asks the server, which keeps the hero waiting
        tapCell(9, 12);
        g.sent("o 1 1003");
        press(Phone.UP);
        waitShown("你现在还不能走动");
        assertEquals("8,11", cell());
    }

    @Test
    public void changeMap() throws Exception {
        enter();
        press(Phone.UP, Phone.UP, Phone.UP); // onto 5031, then off it: refused
        g.sent("t l 5031");
        g.phone.waitFor(() -> Game.top() == null && !MainCanvas.movementLocked);
        assertEquals(20, m.mapWidth);
        assertEquals("8,9", cell());

        press(Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.LEFT); // via 8011 to t2
        g.sent("t l 8011");
        g.phone.waitFor(() -> m.mapWidth == 12 && m.hero != null && Game.top() == null);
        assertEquals("6,6", cell());
        int fetched = received("#map").size();
        press(Phone.UP, Phone.UP, Phone.UP); // via 5021 back to t1, which the client holds
        g.sent("t l 5021");
        g.phone.waitFor(() -> m.mapWidth == 20 && m.hero != null && Game.top() == null);
        assertEquals(fetched, received("#map").size());

        press(Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP, Phone.UP); // 5041: no answer
        g.sent("t l 5041");
        g.phone.waitFor(() -> Game.top() instanceof MapTransition && ((MapTransition) Game.top()).mode == 100
                && MapTransition.dialog.items.size() > 0); // the screen is added before its tip
        String tip = ((TextLine2) MapTransition.dialog.items.elementAt(0)).text;
        assertTrue(tip, tip.contains("多找村长聊天") || tip.contains("按0键看地图"));
        MapTransition loading = (MapTransition) Game.top();
        g.phone.waitFor(() -> loading.timeoutCounter > 100); // 200 frames outlast one waitFor
        g.phone.waitFor(() -> MainCanvas.scriptProcessor.currentBubble != null
                && MainCanvas.scriptProcessor.currentBubble.text.contains("切换地图未成功，请再次尝试。"));
        assertFalse(MainCanvas.movementLocked);
        assertEquals(20, m.mapWidth);
    }

    @Test
    public void talkToNpcs() throws Exception {
        enter();
        press(Phone.DOWN, Phone.DOWN, Phone.DOWN); // bumps into the elder (1001)
        waitShown("村长");
        assertTrue(shown(), shown().contains("打听") && shown().contains("选项b") && shown().contains("商店"));
        g.key('1');
        g.sent("npc 1001 a");
        waitShown("欢迎来到新手村");
        closePrompt();
        tapCell(7, 12); // the villager has no menu: an idle line
        waitShown("村民");
        assertTrue(shown(), shown().contains("今天天气真好") || shown().contains("听说村外有宝藏"));
        closePrompt();
        tapCell(9, 12); // the guard's menu is the server's
        g.sent("o 1 1003");
        waitShown("守卫：这里是新手村的大门");
    }

    @Test
    public void actionKeyAndQuickMenus() throws Exception {
        enter();
        press('5');
        g.sent("~5");
        waitShown("四周很安静");
        closePrompt();
        press('0');
        waitShown("剧情");
        press(Phone.RIGHT); // the next tab: the right soft key's menu
        waitShown("快捷");
        MenuView v = (MenuView) Game.top();
        int w = (v.width + 10 - 26 + 5) / 6;
        g.phone.tap(v.left - 5 + 4 * (w - 1) + w / 2, v.top - 4); // the tab of key 0
        waitShown("剧情");
        press(Phone.SOFT_RIGHT);
        g.phone.waitFor(() -> Game.top() == null);
        press(Phone.SOFT_RIGHT); // on the map: the right soft key's menu
        waitShown("快捷");
        assertEquals("r", MapScreen.currentTab);
    }

    @Test
    public void storyScene() throws Exception {
        enter();
        demo('1');
        waitShown("旅人：听说村子外面有宝藏");
        assertTrue(MainCanvas.inputLocked);
        assertEquals(72, m.camX); // panned to 12,14
        MapWalker traveller = null;
        for (Object a : m.actors) {
            if (((MapWalker) a).npcId == 50) {
                traveller = (MapWalker) a;
            }
        }
        MapWalker t = traveller;
        g.phone.waitFor(() -> t.cellX == 12 && t.cellY == 13); // came in on 12,16 and walked three cells up
        g.key('5'); // the story goes on
        g.sent("storyend 1");
        assertEquals(1, received("storyseen").size());
        assertEquals(1, received("~t l 8011").size());
        g.phone.waitFor(() -> m.mapWidth == 12 && !MainCanvas.inputLocked);
        assertFalse(m.actors.contains(traveller));
    }

    @Test
    public void timedAction() throws Exception {
        enter();
        int bar = pixel(80, 236);
        demo('2');
        g.phone.waitFor(() -> MapScreen.waitCountdown > 0 && MainCanvas.movementLocked); // the count is set before the lock
        g.phone.waitFor(() -> MapScreen.waitCountdown > 0 && (g.phone.screen().getRGB(80, 236) & 0xFFFFFF) != bar); // the bar fills
        assertTrue(received("waitdone").isEmpty());
        g.sent("waitdone");
        waitShown("采集完成");
        assertFalse(MainCanvas.movementLocked);
    }

    @Test
    public void worldMap() throws Exception {
        enter();
        demo('3');
        g.sent("mps e w1");
        g.phone.waitFor(() -> Game.top() instanceof GameMap);
        GameMap map = (GameMap) Game.top();
        assertEquals(1, map.selectedIndex); // the target, 城
        assertEquals(0xFFFFFF, pixel(map.offsetX + 2, map.offsetY + 2)); // the square of 村
        press('*');
        assertFalse(map.infoVisible);
        press(Phone.RIGHT, Phone.FIRE); // 洞, not explored
        waitShown("前往");
        press(Phone.FIRE);
        waitShown("那个地方您尚未探索");
        closePrompt(map);
        press(Phone.SOFT_RIGHT);
        g.phone.waitFor(() -> Game.top() == null && MainCanvas.scriptProcessor.mapView == null);

        demo('3'); // again, from the cache
        g.phone.waitFor(() -> Game.top() instanceof GameMap);
        press(Phone.FIRE);
        waitShown("前往");
        press(Phone.FIRE);
        g.sent("~map move world 47");
        waitShown("你来到了王城");
        assertNull(MainCanvas.scriptProcessor.mapView);
        assertEquals(1, received("mps").size());
    }

    /** The pixels of the band where player 2's name is drawn. */
    private int[] nameBand() throws Exception {
        settle();
        int x = 12 * 16 + m.offsetX - m.camX + 8, y = 14 * 16 + m.offsetY - m.camY + 12 - 32 - MainCanvas.lineHeight;
        return g.phone.screen().getRGB(x - 30, y, 60, MainCanvas.lineHeight, null, 0, 60);
    }

    @Test
    public void namesAndCrowd() throws Exception {
        enter();
        int p3x = 14 * 16 + m.offsetX - m.camX + 8, p3y = 15 * 16 + m.offsetY - m.camY + 8;
        g.phone.waitFor(() -> (g.phone.screen().getRGB(p3x, p3y) & 0xFFFFFF) == 0x808080); // player 3's figure
        demo('4');
        waitShown("按*键切换名字显示");
        closePrompt();
        assertNotEquals(0x808080, pixel(p3x, p3y)); // one other player in full: only player 2
        int[] part0 = nameBand();
        press('*');
        assertEquals(1, MainCanvas.starCount);
        int[] part1 = nameBand();
        press('*');
        int[] hidden = nameBand();
        assertFalse(Arrays.equals(part0, part1)); // 路人, 游客, nothing
        assertFalse(Arrays.equals(part0, hidden));
        assertFalse(Arrays.equals(part1, hidden));
        press('*');
        assertEquals(0, MainCanvas.starCount);
    }

    @Test
    public void statusDisplays() throws Exception {
        enter();
        int exp = pixel(MainCanvas.screenWidth - 15, 21);
        demo('5');
        java.lang.reflect.Field wg = ScriptProcessor.class.getDeclaredField("waitCountdown");
        wg.setAccessible(true);
        g.phone.waitFor(() -> {
            try {
                return wg.getInt(MainCanvas.scriptProcessor) > 0; // the wait image counts down (its art is blank)
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        g.phone.waitFor(() -> "限时任务".equals(MainCanvas.scriptProcessor.title) && MainCanvas.scriptProcessor.countdown > 0);
        int countdown = MainCanvas.scriptProcessor.countdown;
        g.phone.waitFor(() -> MainCanvas.scriptProcessor.currentBubble != null
                && MainCanvas.scriptProcessor.currentBubble.text.contains("系统公告"));
        g.phone.waitFor(() -> {
            BufferedImage s = g.phone.screen();
            for (int y = 0; y < 3 * MainCanvas.lineHeight; y++) {
                for (int x = 0; x < 120; x++) {
                    if ((s.getRGB(x, y) & 0xFFFFFF) == 0xFFFF00) {
                        return true; // the title's yellow
                    }
                }
            }
            return false;
        });
        g.phone.waitFor(() -> MainCanvas.scriptProcessor.countdown < countdown);
        assertNotEquals(exp, pixel(MainCanvas.screenWidth - 15, 21));
        assertEquals(0x00FFFF, pixel(MainCanvas.screenWidth - 15, 21)); // 30 of 120: the bar's bottom quarter

        g.server.on("kill"); // no battle follows here
        demo('6'); // a random encounter on every step
        waitShown("附近出现了怪物");
        closePrompt();
        press(Phone.RIGHT, Phone.RIGHT);
        g.sent("kill");
    }

    @Test
    public void worldMapWithoutMatchList() throws Exception {
        enter();
        g.server.push("<mp>w2\u0017世界|03,1100001F村$新手村,3100002F城$王城,5105003F洞$未知的山洞|11313151\u001631|47|world|");
        g.phone.waitFor(() -> Game.top() instanceof GameMap);
        GameMap map = (GameMap) Game.top();
        assertEquals(0xFFFFFF, pixel(map.offsetX + 2, map.offsetY + 2)); // the square of 村
    }

    @Test
    public void npcWithTwoNamesKeepsTheFirst() throws Exception {
        enter();
        MapWalker npc = null;
        for (int i = 0; i < m.actors.size(); i++) {
            if (((MapWalker) m.actors.elementAt(i)).npcId == 1002) {
                npc = (MapWalker) m.actors.elementAt(i);
            }
        }
        assertEquals("[村民]", Arrays.toString(npc.nameParts));
    }

    @Test
    public void mapSpriteShowsOneFrameAtItsPlace() throws Exception {
        enter();
        press(Phone.LEFT, Phone.LEFT, Phone.LEFT); // via 8011 to t2, smaller than the screen
        g.sent("t l 8011");
        g.phone.waitFor(() -> m.mapWidth == 12 && m.hero != null && Game.top() == null);
        int x = 16 + m.offsetX - m.camX, y = 16 + m.offsetY - m.camY; // the sprite at pixel 16,16 of the map
        assertEquals(0x00FF00, pixel(x + 8, y + 8));
        assertNotEquals(0xFF0000, pixel(x + 24, y + 8)); // not the strip's second frame
    }

    @Test
    public void aTouchFindsAHeroThatCameAfterTheWalk() throws Exception {
        enter();
        g.server.push("<r>walk 50"); // a traveller not on the map yet
        g.phone.waitFor(() -> m.hero == null);
        // then he comes: an op-4 record of 旅人 (sprite 570, facing 0, id 50) on cell 12,16
        byte[] name = "旅人".getBytes(StandardCharsets.UTF_8);
        byte[] r = new byte[name.length + 12];
        r[1] = (byte) (r.length - 2);
        r[2] = 4;
        r[3] = (byte) (0x81 + name.length);
        System.arraycopy(name, 0, r, 4, name.length);
        byte[] rest = {0, 127, (byte) 570, (byte) (570 >> 8), 0, 50, 12, 16};
        System.arraycopy(rest, 0, r, 4 + name.length, rest.length);
        g.server.push(r);
        g.phone.waitFor(() -> m.actors.size() == 7);
        g.phone.tap(MainCanvas.screenWidth - 10, MainCanvas.screenHeight - 5); // the right soft key
        waitShown("快捷");
        assertEquals(50, m.hero.npcId);
    }
}
