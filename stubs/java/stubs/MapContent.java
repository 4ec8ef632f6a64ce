package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Part of the game-server stand-in: the map: a small map, its sprites, a teleport, an NPC, story scenes, the world map. Its quick menu is on key 0.
 *
 * Map t1 (file "t1sj", 20x24 cells, larger than the screen): the hero (id 1, sprite 54) starts on
 * cell (8,10); a fence (10,8..12) blocks the way east; events (doors that fire when the hero walks
 * on from them west, 8xxx, or north, 5xxx): (7,10) 8011 leads to map t2, (8,9) 5031 is refused
 * with &lt;r&gt;noenter, (9,9) 5041 gets no answer; players 2 and 3 on (12,14)
 * and (14,15); NPCs on row 12: 1001 (8,12) with a menu, 1002 (7,12) with only idle lines (and a
 * second name, which an NPC does not show), 1003
 * (9,12) whose menu asks the server (o 1 1003).
 * Map t2 (file "t2sj", 12x12, smaller than the screen): the hero on (6,6), event (6,5) 5021 leads
 * back to t1; a map sprite at pixel (16,16): the first 16x16 frame (green) of a strip whose second is red.
 * Every two-digit sprite code is served as a plain grey figure of 24x32 (54, 53 and 22 are the
 * client's own). Key 0 holds the quick menu of the map's demos, the right soft key (r) a short one.
 */
final class MapContent {
    /** Key 0: each item asks the stand-in for one demo ("mapdemo X"); tabs of the quick menus, left/right to keys 9 and r. */
    static final String QUICK_MENU = "<menu(g:a)(u)(l:\u001c9)(r:\u001cr)(x:mapdemo )>地图|[story]剧情|[wait]读条|[world]世界地图|[crowd]名字与人群|[status]状态显示|[monster]遇敌";
    /** The right soft key. */
    static final String RIGHT_MENU = "<menu(g:a)(u)(l:\u001c0)(x:mapdemo )>快捷|[world]世界地图|[story]剧情";

    /**
     * A story: the camera pans to (12,14) and shakes, a traveller (id 50) comes in, walks three
     * cells up and speaks, leaves; a command goes out, the story moves the hero to map t2
     * (~t l 8011) and ends with "storyend 1".
     */
    static final String[] STORY = {
        "<a>f 4 12 14", "<a>k 6", "<a>c 旅人 570 0 50 12 16", "<a>m 50 555", "<a>w 8",
        "<a>s 100 <pmg>旅人：听说村子外面有宝藏。", "<a>d 50", "<a>r storyseen", "<a>a 8011", "<a>n 1"};

    static final String WORLD_KEY = "w1";
    /** Nodes 村 (0x1F) and 城 (0x2F), explored, and 洞 (0x3F) not yet (flags 5); two lines; no marker cells. */
    static final String WORLD_DATA = "世界|03,1100001F村$新手村,3100002F城$王城,5105003F洞$未知的山洞|11313151|x&x&x";
    /** Start 村 (31), target 城 (47), area world, not safe (nodes are drawn as squares). */
    static final String WORLD_BODY = "31|47|world|";

    static void install(GameServer s) {
        s.maps.put("t1sj", map(20, 24, new int[][] {{10, 8}, {10, 9}, {10, 10}, {10, 11}, {10, 12}},
                new int[][] {{7, 10, 8011}, {8, 9, 5031}, {9, 9, 5041}}));
        s.maps.put("t2sj", withStrip(map(12, 12, new int[0][], new int[][] {{6, 5, 5021}}), 16, 16));
        byte[] figure = sprite(24, 32);
        for (int code = 10; code < 100; code++) {
            s.sprites.put("" + code, figure);
        }
        s.world.add("<note>多找村长聊天\u001d按0键看地图");
        s.world.add("<cache>0:" + QUICK_MENU);
        s.world.add("<cache>r:" + RIGHT_MENU);
        s.world.addAll(Arrays.asList(enterT1()));
        // map changes by teleport events (and the story's ~t l)
        s.on("t l 8011", enterT2());
        s.on("t l 5021", enterT1());
        s.on("t l 5031", "<r>noenter");
        // NPCs
        s.on("o 1 1003", "<pmg>守卫：这里是新手村的大门，外面很危险。");
        s.on("npc 1001 a", "<pmg>村长：欢迎来到新手村！");
        s.on("npc 1001 b", "<pmg>村长：去找守卫问问路吧。");
        s.on("npc 1001 shop", "<menu(x:buy )>杂货|[1]药水|[2]面包");
        s.on("buy", "<pmg>你买下了它。");
        // the action key 5 (~5)
        s.on("5", "<pmg>四周很安静，什么也没有发现。");
        s.on("storyend", "<cnt>");
        s.on("storyseen", "<cnt>");
        // the demos of the quick menu ("mapdemo ?" when it is closed)
        s.on("mapdemo", "<cnt>");
        s.on("mapdemo story", (Object[]) STORY);
        s.on("mapdemo wait", "<r>wait 3,waitdone,采集中*秒");
        s.on("waitdone", "<pmg>采集完成，获得草药一株。");
        s.on("mapdemo world", "<pilot>menu:<menu(x:\u001bmap )>地点|[move]前往|[info]查看", "<mp>" + WORLD_KEY + "\u0016" + WORLD_BODY);
        s.on("mps", "<mp>" + WORLD_KEY + "\u0017" + WORLD_DATA + "\u0016" + WORLD_BODY);
        s.on("map move world 47", "<pilot>delete", "<pmg>你来到了王城。");
        s.on("map move world 31", "<pilot>delete", "<pmg>你回到了新手村。");
        s.on("map", "<pmg>那里没有更多的消息。");
        s.on("mapdemo crowd", "<setStarKey>3", "<pisa>1", "<pmg>按*键切换名字显示；只完整显示1个其他玩家。");
        s.on("mapdemo status", "<title>限时任务0xFFFF00", "<countdown>30", "<smg>系统公告：新手村活动开始了", "<r>exp 30,120", "<wg>5");
        s.on("mapdemo monster", "<r>killcycle 1", "<r>monster 1", "<pmg>附近出现了怪物，走动时小心。");
    }

    /** Map t1: op 1, the hero, two players and three NPCs, walk, event names and NPC menus. */
    static Object[] enterT1() {
        return new Object[] {
            record(1, mapName("t1xx")),
            record(4, actor("勇者\u001d见习", 540, 0, 1, 8, 10), actor("路人\u001d游客", 550, 0, 2, 12, 14),
                    actor("过客\u001d游侠", 560, 0, 3, 14, 15), actor("村长", 300, 0, 1001, 8, 12),
                    actor("村民\u001d农夫", 310, 0, 1002, 7, 12), actor("守卫", 320, 0, 1003, 9, 12)),
            "<r>walk 1",
            "<r>tns 50|北门,80|西门",
            "<cache>a:打听", // the server's label for action a; b keeps its default
            "<r>npc 1001:ab;[shop]商店",
            "<r>npc 1003:1",
            "<r>intros <pmg>今天天气真好。\u001f<pmg>听说村外有宝藏。",
        };
    }

    /** Map t2: op 1, the hero, walk. */
    static Object[] enterT2() {
        return new Object[] {record(1, mapName("t2xx")), record(4, actor("勇者\u001d见习", 540, 0, 1, 6, 6)), "<r>walk 1"};
    }

    // ---- queue records: [len hi][len lo][op] fields, len = size - 2 ----

    static byte[] record(int op, byte[]... fields) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(0);
        b.write(op);
        for (byte[] f : fields) {
            b.write(f, 0, f.length);
        }
        byte[] r = b.toByteArray();
        r[0] = (byte) ((r.length - 2) >> 8);
        r[1] = (byte) (r.length - 2);
        return r;
    }

    /** The op-1 name field: 0x80 + n, then n bytes. */
    static byte[] mapName(String name) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] r = new byte[n.length + 1];
        r[0] = (byte) (0x80 + n.length);
        System.arraycopy(n, 0, r, 1, n.length);
        return r;
    }

    /** One op-4 entry: options as a prefixed string (0x81 + L, L bytes, a pad byte), then nameId, dir, id, x, y packed. */
    static byte[] actor(String options, int nameId, int dir, int id, int x, int y) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] o = options.getBytes(StandardCharsets.UTF_8);
        b.write(0x81 + o.length);
        b.write(o, 0, o.length);
        b.write(0);
        for (int v : new int[] {nameId, dir, id, x, y}) {
            packed(b, v);
        }
        return b.toByteArray();
    }

    /** 0..126 as one byte, otherwise 7F lo hi. */
    static void packed(ByteArrayOutputStream b, int v) {
        if (v >= 0 && v < 127) {
            b.write(v);
        } else {
            b.write(127);
            b.write(v & 0xFF);
            b.write(v >> 8 & 0xFF);
        }
    }

    // ---- files ----

    /**
     * A map file: 20-byte header, W x H cells (ground: definition 0, no overlay, open from every
     * side; fence: definition 1, closed), two tile definitions (tiles 0 and 1 of the client's
     * sheet /d/00.dat), then the events {x, y, id16}.
     */
    static byte[] map(int w, int h, int[][] fence, int[][] events) {
        int cells = 20, defs = cells + w * h * 4, evs = defs + 6;
        byte[] d = new byte[evs + events.length * 4];
        d[6] = 2;
        d[8] = (byte) defs;
        d[9] = (byte) (defs >> 8);
        d[14] = (byte) events.length;
        d[16] = (byte) evs;
        d[17] = (byte) (evs >> 8);
        d[18] = (byte) w;
        d[19] = (byte) h;
        for (int i = 0; i < w * h; i++) {
            d[cells + i * 4] = 0x0F;
            d[cells + i * 4 + 1] = 0;
            d[cells + i * 4 + 2] = (byte) 0xFF;
            d[cells + i * 4 + 3] = 0x0F;
        }
        for (int[] f : fence) {
            int c = cells + (f[1] * w + f[0]) * 4;
            d[c + 1] = 1;
            d[c + 3] = 0;
        }
        d[defs + 4] = 1; // definition 1: tile 1
        for (int i = 0; i < events.length; i++) {
            d[evs + i * 4] = (byte) events[i][0];
            d[evs + i * 4 + 1] = (byte) events[i][1];
            d[evs + i * 4 + 2] = (byte) events[i][2];
            d[evs + i * 4 + 3] = (byte) (events[i][2] >> 8);
        }
        return d;
    }

    /** The map with one sprite entry at pixel x,y: 16x16 of a 32x16 strip, green then red, after the events. */
    static byte[] withStrip(byte[] map, int x, int y) {
        BufferedImage img = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.GREEN);
        g.fillRect(0, 0, 16, 16);
        g.setColor(Color.RED);
        g.fillRect(16, 0, 16, 16);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] png = b.toByteArray();
        int t = map.length, at = t + 12;
        byte[] d = Arrays.copyOf(map, at + png.length);
        d[10] = 1;
        d[12] = (byte) t;
        d[13] = (byte) (t >> 8);
        d[t] = (byte) at;
        d[t + 1] = (byte) (at >> 8);
        d[t + 2] = (byte) png.length;
        d[t + 3] = (byte) (png.length >> 8);
        d[t + 4] = (byte) x;
        d[t + 6] = (byte) y;
        d[t + 8] = 16;
        d[t + 9] = 16;
        d[t + 10] = 1;
        System.arraycopy(png, 0, d, at, png.length);
        return d;
    }

    /**
     * A sprite file: width, height, 10 facing frames that all show column 0 of the PNG: a plain
     * grey figure on a transparent ground.
     */
    static byte[] sprite(int w, int h) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(0);
        b.write(w);
        b.write(h);
        b.write(0);
        b.write(0);
        b.write(10);
        for (int i = 0; i <= 10; i++) {
            b.write(i);
        }
        for (int i = 0; i < 10; i++) {
            b.write(0);
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x808080));
        g.fillRect(w / 4, h / 8, w / 2, h - h / 8);
        g.dispose();
        try {
            ImageIO.write(img, "png", b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }
}
