package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's central canvas: holds the game's static state, runs the frame loop (about one frame
 * every 100 ms) and provides the painter, the tokenizer, the settings store and resource loading.
 */
public class MainCanvas extends Canvas implements Runnable {
    // ---- geometry, font, counters ----
    public static int screenWidth;
    public static int screenHeight;
    public static int lineHeight;
    public static int charWidth;
    public static int bottomBarHeight;
    public static int frameCount;
    public static int currentHour;
    public static Font font;
    public static Random random;
    public static Graphics screenGraphics;
    public static Image screenImage;

    // ---- platform objects, caches, tables ----
    public static MIDlet midlet;
    public static Display display;
    public static MainCanvas canvas;
    public static ScriptProcessor scriptProcessor;
    public static CanvasScreen currentScreen;
    public static Displayable activeForm;
    public static Image cachedImage;
    public static Hashtable imageCache;
    public static Vector mapCache;
    public static Stack menuHistory;
    public static String[] channelCodes;
    public static String[] channelNames;
    public static boolean[] channelEnabled;
    public static boolean[] fModeEnabled;
    public static String[] iconNames;
    public static String[] faceNames;
    public static String[] emojiNames;
    public static String[] markerNames;
    public static String[] defaultActionLabels;

    // ---- command queues ----
    public static Vector pendingMessages;
    public static Vector outgoingQueue;

    // ---- flags, timers, touch, login ----
    public static boolean quitRequested;
    public static boolean destroyed;
    public static int pendingWait = -1;
    public static boolean movementLocked;
    public static boolean inputLocked;
    public static int inputDelay;
    public static int starCount;
    public static boolean autoBattle;
    public static boolean minusPressed;
    public static boolean plusPressed;
    public static int[] heldPoint;
    public static int holdTicks;
    public static int[] touchPoint;
    public static int pointerX;
    public static int pointerY;
    public static int focusIndex;
    public static int selectedIndex;
    public static int buttonIndexA = -1;
    public static int buttonIndexB = -1;
    public static int serverChoice;
    public static String lineUrl;
    public static String alertText;
    public static int alertTicks;
    public static String inputText;
    public static int inputCursor;
    public static String currentId;
    public static String cityId;
    public static String loginToken;
    public static int loginTimeout;
    public static boolean loginPending;
    public static String cidValue;
    public static int cidChecksum;
    public static boolean continuousMode;
    public static boolean turnBeforeStep;
    public static boolean teleportEnabled;
    public static boolean mapPending;
    public static String pendingMapName;
    public static byte[] pendingMapData;
    /** Maps received from the server, by name ("<x>sj"), for loadMapData. */
    public static Hashtable mapFiles = new Hashtable();
    public static int quakeTick = -1;
    public static int quakeLength = -1;
    public static int shakeX;
    public static int shakeY;
    public static int battleState = -1;
    public static Object roomCache;
    public static Object roomState;
    public static byte[] payload;

    // ---- settings store: persistent table (RMS) and memory table ----
    public static Hashtable records = new Hashtable();
    public static Hashtable cache = new Hashtable();
    public static final String STORE_NAME = "settings";

    // ---- input from the Canvas callbacks, taken by the frame loop ----
    public static Vector keyQueue = new Vector();
    public static int[] pendingPress;

    // ---- tokenizer (instance) ----
    public String source;
    public String delimiter;
    public int cursor;
    public Vector tokens;

    public MainCanvas(MIDlet midlet, Display display) {
        canvas = this;
        MainCanvas.midlet = midlet;
        MainCanvas.display = display;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        screenImage = Image.createImage(screenWidth, screenHeight);
        screenGraphics = screenImage.getGraphics();

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        lineHeight = font.getHeight();
        charWidth = font.charWidth('\u4e2d');
        bottomBarHeight = lineHeight;
        screenGraphics.setFont(font);

        random = new Random();
        pendingMessages = new Vector();
        outgoingQueue = new Vector();
        imageCache = new Hashtable();
        mapCache = new Vector();
        menuHistory = new Stack();
        tokens = new Vector();

        // Icons 0-17 are the faces; 34 and 35 sit beside the soft-key labels. The real names are
        // lost, so unknown slots are named by their number.
        iconNames = new String[] {":-D", ":-)", ":-(", ";-)", ":-P", ":-O", ":-*", ":'(", ":-@",
            ":-S", "8-)", ":-|", ":-X", "^_^", "T_T", "-_-", "o_O", "=_=",
            "del", "info", "warn", "p", "b", "mail", "nb", "i25", "i26", "i27", "i28", "i29",
            "i30", "i31", "ready", "i33", "ok", "bk", "t0", "t1", "t2", "t3", "ar", "al", "mail2",
            "minus", "plus"};
        faceNames = new String[18];
        System.arraycopy(iconNames, 0, faceNames, 0, 18);
        emojiNames = new String[] {"s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9"};
        markerNames = new String[] {"m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9"};
        defaultActionLabels = new String[18];
        for (int i = 0; i < 18; i++) {
            defaultActionLabels[i] = "选项" + (char) ('a' + i);
        }
        // Tab bar of (u) menus: a tap runs the stored script of the code
        channelCodes = new String[] {"1", "3", "7", "9", "0", "r"};
        channelNames = new String[] {"键1-1", "键3-3", "键7-7", "键9-9", "键0-0", "右键"};
        fModeEnabled = new boolean[3];

        // a MIDlet started again in the same VM starts afresh
        quitRequested = destroyed = false;
        channelEnabled = null; // the new ChannelPage's <channel> allocates it with its own arrays
        records.clear();
        cache.clear();
        loadSettings();
        String choice = getRecord("setting");
        serverChoice = choice != null ? Integer.parseInt(choice) : 0; // 网络A unless one was chosen
        pendingWait = -1;
        quakeTick = quakeLength = -1;
        battleState = -1;
        currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        putCache("fModeSet", buildModeString());

        scriptProcessor = new ScriptProcessor();
        currentScreen = new CharacterSelectScreen();
        new Thread(this).start();
    }

    // ---- frame loop ----
    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            if (destroyed) {
                flushStore(); // some records are written with no flush after them
                return;
            }
            if (quitRequested) {
                flushStore();
                destroyed = true; // the connection's threads end too
                midlet.notifyDestroyed();
                return;
            }
            frame();
            long rest = 100 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    private void frame() {
        // 1. keys: scriptProcessor only when a key is pending; the screen every frame
        try {
            int k = -1000;
            if (inputDelay > 0) {
                keyQueue.removeAllElements();
            } else if (keyQueue.size() > 0) {
                int key = ((Integer) keyQueue.elementAt(0)).intValue();
                keyQueue.removeElementAt(0);
                k = scriptProcessor.keyPressed(key);
            }
            currentScreen.keyPressed(k);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // 2. touch: the null calls carry long press and hold
        try {
            int[] press = pendingPress;
            pendingPress = null;
            int[] t = scriptProcessor.handlePointer(press);
            currentScreen.handlePointer(t);
            if (heldPoint != null) {
                holdTicks++;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // 3. queue: screens first, since ScriptProcessor consumes every unknown string
        try {
            CanvasScreen before = currentScreen;
            // a failed server list with no borough stored queues null (CharacterSelectScreen); nothing can read it
            if (!pendingMessages.isEmpty() && pendingMessages.elementAt(0) == null) {
                pendingMessages.removeElementAt(0);
            }
            int r = currentScreen.processMessages(pendingMessages);
            if (r >= 0) {
                scriptProcessor.processMessages(pendingMessages);
            }
            // BattleScreen keeps its line on -2; a battle replaced by a battle would rebuild forever
            if (r == -2 && before instanceof BattleScreen && currentScreen instanceof BattleScreen) {
                for (int i = 0; i < pendingMessages.size(); i++) {
                    Object o = pendingMessages.elementAt(i);
                    if (o instanceof String && ((String) o).startsWith("<r>combat")) {
                        pendingMessages.removeElementAt(i);
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // 4. paint into the back buffer; its translation is MapScreen's and stays
        Graphics g = screenGraphics;
        try {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setFont(font);
            currentScreen.paint(g);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setFont(font);
            scriptProcessor.paint(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (pendingWait > 0) {
                drawBusy(g);
            }
            if (alertTicks > 0 && alertText != null) {
                int w = font.stringWidth(alertText) + 10;
                int y = screenHeight / 2 - lineHeight / 2 - 4;
                g.setColor(0);
                g.fillRect((screenWidth - w) / 2, y, w, lineHeight + 8);
                drawPanel(g, (screenWidth - w) / 2, y, w, lineHeight + 8);
                drawText(g, screenWidth / 2, y + 4, alertText, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        repaint();
        serviceRepaints();
        // 5. counters and one quake step
        frameCount++;
        if (frameCount % 100 == 0) {
            currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        }
        if (pendingWait > 0) {
            pendingWait--;
        }
        if (inputDelay > 0) {
            inputDelay--;
        }
        if (alertTicks > 0) {
            alertTicks--;
        }
        if (loginTimeout > 0 && --loginTimeout == 0) {
            connectionLost(netSession); // <login>'s new login got no answer
        }
        if (quakeTick >= 0 && quakeTick < quakeLength) {
            quakeTick++;
            shakeX = randomInt(-3, 4);
            shakeY = randomInt(-3, 4);
        } else if (quakeTick >= 0) {
            quakeTick = -1;
            shakeX = 0;
            shakeY = 0;
        }
    }

    /** Busy indicator: a quarter circle turning at the bottom centre. */
    private void drawBusy(Graphics g) {
        int x = screenWidth / 2 - 8;
        int y = screenHeight - lineHeight - 26;
        g.setColor(0);
        g.fillArc(x - 1, y - 1, 18, 18, 0, 360);
        g.setColor(0xFFFFFF);
        g.fillArc(x, y, 16, 16, 360 - frameCount % 8 * 45, 90);
        g.drawArc(x, y, 16, 16, 0, 360);
    }

    protected void paint(Graphics g) {
        if (screenImage != null) {
            g.drawImage(screenImage, shakeX, shakeY, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int keyCode) {
        keyQueue.addElement(new Integer(keyCode));
    }

    protected void keyReleased(int keyCode) {
        stopWalking();
    }

    protected void pointerPressed(int x, int y) {
        touchPoint = new int[] {x, y};
        heldPoint = new int[] {x, y};
        holdTicks = 0;
        pendingPress = new int[] {x, y};
    }

    protected void pointerDragged(int x, int y) {
        touchPoint = new int[] {x, y};
        if (heldPoint != null) {
            heldPoint = new int[] {x, y};
        }
    }

    protected void pointerReleased(int x, int y) {
        heldPoint = null;
        stopWalking();
    }

    // nothing else ends hold-to-walk in continuousMode
    private static void stopWalking() {
        if (currentScreen instanceof MapScreen) {
            ((MapScreen) currentScreen).pendingTicks = -1;
        }
    }

    // ---- settings store ----
    public static String getConfig(String k) {
        Object v = cache.get(k);
        if (v == null) {
            v = records.get(k);
        }
        if (v == null && midlet != null) {
            v = midlet.getAppProperty(k);
        }
        return (String) v;
    }

    public static String getRecord(String k) {
        Object v = cache.get(k);
        if (v == null) {
            v = records.get(k);
        }
        return (String) v;
    }

    public static void putRecord(String k, String v) {
        cache.remove(k);
        if (v == null) {
            records.remove(k);
        } else {
            records.put(k, v);
        }
    }

    public static void putCache(String k, String v) {
        if (v == null) {
            cache.remove(k);
        } else {
            cache.put(k, v);
        }
    }

    public static synchronized void flushStore() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Hashtable copy = (Hashtable) records.clone();
            out.writeInt(copy.size());
            for (Enumeration e = copy.keys(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                out.writeUTF(k);
                out.writeUTF((String) copy.get(k));
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    String k = in.readUTF();
                    records.put(k, in.readUTF());
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Persists the chat channels' flags (ScriptProcessor's chl toggle) at once, so they last across a restart. */
    public static void saveSettings() {
        putRecord("channelSet", buildChannelState());
        flushStore();
    }

    /** Reads the flags back from the stored channelSet menu; a channel it does not name is on. */
    public static void refreshChannels() {
        if (channelEnabled == null) {
            return;
        }
        String stored = records.containsKey("channelSet") ? (String) records.get("channelSet") : "";
        for (int i = 0; i < channelEnabled.length; i++) {
            channelEnabled[i] = stored.indexOf("chl" + i + "1") < 0;
        }
    }

    /** The channelSet menu: each item toggles one channel, {ok} on and {del} off. */
    public static String buildChannelState() {
        StringBuffer sb = new StringBuffer("<menu(g:X)>聊天频道");
        String[] names = scriptProcessor == null ? null : scriptProcessor.chatPanel.tabNames;
        for (int i = 0; channelEnabled != null && i < channelEnabled.length; i++) {
            sb.append("|[\u001bchl").append(i).append(channelEnabled[i] ? "2]{ok}" : "1]{del}");
            sb.append(names != null && i < names.length ? names[i] : String.valueOf(i));
        }
        return sb.toString();
    }

    /** BattleScreen reads fModeEnabled at every paint, so there is nothing more to apply. */
    public static void refreshMenu() {
    }

    /** The server's label for an action letter, stored as a setting by that letter (<cache>a:打听). */
    public static String getActionLabel(String letter) {
        return getConfig(letter);
    }

    // ---- resources ----
    /** s is null at every call; the version is the stored <setv>, else the descriptor's MIDlet-Version or VERSION. */
    public static String getVersion(String s) {
        String v = getRecord("ver");
        if (v == null && midlet != null) {
            v = midlet.getAppProperty("MIDlet-Version");
            if (v == null) {
                v = midlet.getAppProperty("VERSION");
            }
        }
        return v != null && v.indexOf('.') >= 0 ? v : "1.0.0";
    }

    public static byte[] readResourceBytes(String path) {
        try {
            InputStream in = MainCanvas.class.getResourceAsStream(path);
            return in == null ? null : RequestTask.readAll(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The data files are scrambled by the game and this project writes no decoder: the bytes are
     * left as they are, so the shipped placeholders are plain data.
     */
    public static void handleBytes(byte[] d, byte key) {
    }

    public static Image getImage(String name) {
        Image img = (Image) imageCache.get(name);
        if (img == null && (img = loadImage(name)) != null) {
            imageCache.put(name, img);
        }
        return img;
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /** Sprites shipped in the jar as /s/<code> (54, 53 and 22 are blank placeholders). */
    public static SpriteSheet loadSpriteSheet(String code) {
        byte[] data = readResourceBytes("/s/" + code);
        if (data == null) {
            return null;
        }
        try {
            return new SpriteSheet(data, code);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] loadMapData(String name) {
        return (byte[]) mapFiles.get(name);
    }

    public static void clearPendingMap() {
        pendingMapName = null;
        pendingMapData = null;
    }

    /** Splits on the whole delimiter: "t|[a|[b" with "|[" gives t, a, b. */
    public static String[] split(String s, String d) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(d, start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + d.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** lo <= r < hi. */
    public static int randomInt(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + Math.abs(random.nextInt() % (hi - lo));
    }

    // ---- send ----
    /**
     * "\u001b"+X is a local loopback, "\u001c"+KEY runs the stored script KEY (or asks the server
     * when none is stored), anything else goes to the server in order.
     */
    public static synchronized void sendCommand(String s) {
        if (s.startsWith("\u001b")) {
            pendingMessages.addElement(s.substring(1));
        } else if (s.startsWith("\u001c")) {
            String v = getConfig(s.substring(1));
            if (v != null) {
                pendingMessages.addElement(v);
            } else {
                outgoingQueue.addElement(s);
            }
        } else {
            outgoingQueue.addElement(s);
        }
    }

    public static void setCurrent(Displayable d) {
        display.setCurrent(d);
    }

    public static void setPayload(byte[] b) {
        payload = b;
    }

    /** Pops the history entries of level level or above, then pushes cmd. */
    public static void applyTag(String cmd, char level) {
        while (!menuHistory.empty()) {
            String top = (String) menuHistory.peek();
            int j = top.indexOf("(g:");
            if (j < 0 || top.charAt(j + 3) < level) {
                break;
            }
            menuHistory.pop();
        }
        menuHistory.push(cmd);
    }

    public static void showAlert() {
        if (alertTicks <= 0) {
            alertTicks = 200;
        }
    }

    // ---- input ----
    public static boolean hitTest(int[] p, int x, int y, int w, int h) {
        return p != null && p[0] >= x && p[0] < x + w && p[1] >= y && p[1] < y + h;
    }

    public static boolean isLeftSoftKey(int[] p) {
        return hitTest(p, 0, screenHeight - lineHeight - 4, screenWidth / 4, lineHeight + 4);
    }

    public static boolean isRightSoftKey(int[] p) {
        return hitTest(p, screenWidth - screenWidth / 4, screenHeight - lineHeight - 4, screenWidth / 4, lineHeight + 4);
    }

    public static boolean isTouchBlocked(CanvasScreen s) {
        return inputDelay > 0;
    }

    /** UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, otherwise 0; '2','4','6','8','5' too (getGameAction). */
    public static int toAction(int keyCode) {
        if (keyCode == -1000 || keyCode == -6 || keyCode == -7) {
            return 0;
        }
        try {
            int a = canvas.getGameAction(keyCode);
            if (a == UP || a == LEFT || a == RIGHT || a == DOWN || a == FIRE) {
                return a;
            }
        } catch (Throwable e) {
        }
        return 0;
    }

    /** As a phone without arrow keys has it: 2, 4, 6, 8 and 5 are UP, LEFT, RIGHT, DOWN and FIRE (MapScreen walks by it). */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
        case '2':
            return UP;
        case '4':
            return LEFT;
        case '6':
            return RIGHT;
        case '8':
            return DOWN;
        case '5':
            return FIRE;
        }
        try {
            return super.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    // ---- painter ----
    public static void drawText(Graphics g, int x, int y, String s, int rgb, int anchor) {
        g.setFont(font);
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
    }

    /** The title's "V…" label; the title's particles leave a small clip behind. */
    public static void drawSmallText(Graphics g, int x, int y, String s, int anchor) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, anchor);
        g.setFont(font);
    }

    /** Sprite in a 24-px band from y, clipped to clipX..clipX+clipW; returns the width used. */
    public static int drawMarkup(Graphics g, int x, int y, String sprite, int clipX, int clipW, boolean visible, int w) {
        SpriteSheet s = MapWalker.lookupSprite(sprite);
        if (s == null) {
            return w > 0 ? w : 32;
        }
        int width = w > 0 ? w : s.width;
        if (visible) {
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
            s.drawInRange(g, x + (width - s.width) / 2, y + 24, 0, frameCount, clipX, clipW);
            g.setClip(cx, cy, cw, ch);
        }
        return width;
    }

    /** Tiles the skin over the area; a dark fill where the skin is missing. */
    public void drawBackground(Graphics g, String skin, int x, int y, int w, int h) {
        Image img = getImage(skin);
        g.setClip(x, y, w, h);
        if (img == null) {
            g.setColor(0x202020);
            g.fillRect(x, y, w, h);
        } else {
            for (int ty = y; ty < y + h; ty += img.getHeight()) {
                for (int tx = x; tx < x + w; tx += img.getWidth()) {
                    g.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void drawBackground(Graphics g, int x, int y, int w, int h) {
        drawBackground(g, "tou7", x, y, w, h);
    }

    /** A double frame; the inside is left to the caller. */
    public void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x604010);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(0xE0C070); // last: labels drawn after a frame keep its colour (MenuView's tabs)
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** 8x6 arrow: 0 left, 1 right, 2 up, 3 down. */
    public void drawArrow(Graphics g, int x, int y, int dir) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        if (dir == 2) {
            g.fillTriangle(x + 4, y, x, y + 6, x + 8, y + 6);
        } else if (dir == 3) {
            g.fillTriangle(x, y, x + 8, y, x + 4, y + 6);
        } else if (dir == 0) {
            g.fillTriangle(x, y + 4, x + 6, y, x + 6, y + 8);
        } else {
            g.fillTriangle(x, y, x + 6, y + 4, x, y + 8);
        }
    }

    /** Title ornament, 16 px wide, beside a centred caption. */
    public void drawArrow(Graphics g, int x, int y, int dir, boolean b) {
        int my = y + lineHeight / 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xE0C070);
        g.fillTriangle(x, my, x + 8, my - 4, x + 8, my + 4);
        g.fillTriangle(x + 16, my, x + 8, my - 4, x + 8, my + 4);
    }

    /** Soft-key bar: a framed button per label with icon buttonIndexA/B; alt fills a strip under it. */
    public void drawSoftKeys(Graphics g, String left, String right, boolean alt) {
        int h = lineHeight + 4;
        int y = screenHeight - h;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (alt) {
            g.setColor(0x202020);
            g.fillRect(0, y, screenWidth, h);
        }
        if (left != null) {
            int w = font.stringWidth(left) + 10 + (buttonIndexA >= 0 ? 18 : 0);
            drawPanel(g, 3, y, w, h);
            int tx = 8;
            if (buttonIndexA >= 0) {
                drawIcon(g, 8, screenHeight - 19, buttonIndexA, false);
                tx += 18;
            }
            drawText(g, tx + 1, y + 3, left, 0, Graphics.TOP | Graphics.LEFT);
            drawText(g, tx, y + 2, left, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null) {
            int w = font.stringWidth(right) + 10 + (buttonIndexB >= 0 ? 18 : 0);
            drawPanel(g, screenWidth - 3 - w, y, w, h);
            int tx = screenWidth - 3 - w + 5;
            if (buttonIndexB >= 0) {
                drawIcon(g, tx, screenHeight - 19, buttonIndexB, false);
                tx += 18;
            }
            drawText(g, tx + 1, y + 3, right, 0, Graphics.TOP | Graphics.LEFT);
            drawText(g, tx, y + 2, right, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** One frame of a horizontal strip; keep keeps the caller's clip around it. */
    private static void drawCell(Graphics g, String strip, int x, int y, int size, int h, int i, boolean keep) {
        Image img = getImage(strip);
        if (img == null || i < 0) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        if (keep) {
            g.clipRect(x, y, size, h);
        } else {
            g.setClip(x, y, size, h);
        }
        g.drawImage(img, x - i * size, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    public void drawIcon(Graphics g, int x, int y, int icon, boolean keep) {
        drawCell(g, "icons", x, y, 18, 18, icon, keep);
    }

    public void drawDigit(Graphics g, int x, int y, int d) {
        drawCell(g, "digits", x, y, 7, 9, d, false);
    }

    public void drawSmallIcon(Graphics g, int x, int y, int i) {
        drawCell(g, "smallicons", x, y, 10, 10, i, false);
    }

    public void drawCellOverlay(Graphics g, int x, int y, int i, int clipX, int clipW) {
        int left = x > clipX ? x : clipX;
        int right = x + 20 < clipX + clipW ? x + 20 : clipX + clipW;
        Image img = getImage("cells");
        if (img == null || i < 0 || right <= left) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setClip(left, y, right - left, 20);
        g.drawImage(img, x - i * 20, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Bitmap number from x, 7 px per glyph ('+' and '-' follow the digits); style picks the
     * strip's row, minDigits pads with zeros to that many digits (-1: none).
     */
    public void drawString(Graphics g, int x, int y, String digits, int style, int minDigits) {
        Image img = getImage("digits");
        if (img == null) {
            return;
        }
        while (digits.length() < minDigits) {
            digits = "0" + digits;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            int n = c == '+' ? 10 : c == '-' ? 11 : c - '0';
            if (n >= 0 && n < 12) {
                g.setClip(x + i * 7, y, 7, 9);
                g.drawImage(img, x + i * 7 - n * 7, y - style * 9, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Battle banner, 144x98. */
    public void drawBanner(Graphics g, int x, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x401010);
        g.fillRect(x, y, 144, 98);
        drawPanel(g, x, y, 144, 98);
    }

    /** Icon i (a small icon) centred on x, y above a battle slot. */
    public void drawPetIcon(Graphics g, int x, int y, int i) {
        drawSmallIcon(g, x - 5, y - 5, i);
    }

    /** The fModeSet menu: each item toggles one battle display option, {ok} on and {del} off. */
    public String buildModeString() {
        String[] names = {"名字", "头像", "血条"};
        StringBuffer sb = new StringBuffer("<menu(g:X)>战斗显示");
        for (int i = 0; i < fModeEnabled.length; i++) {
            sb.append("|[\u001bfmode").append(i).append(fModeEnabled[i] ? "2]{ok}" : "1]{del}").append(names[i]);
        }
        return sb.toString();
    }

    // ---- tokenizer: shared, not re-entrant; only the first delimiter character is skipped ----
    public void tokenize(String src, int start, String delim) {
        this.source = src;
        this.cursor = start;
        this.delimiter = delim;
    }

    public String nextToken() {
        if (cursor > source.length()) {
            return null;
        }
        int end = source.indexOf(delimiter, cursor);
        String token;
        if (end < 0) {
            token = source.substring(cursor);
            cursor = source.length() + 1;
        } else {
            token = source.substring(cursor, end);
            cursor = end + 1;
        }
        return token;
    }

    public int nextInt() {
        return Integer.parseInt(nextToken());
    }

    // ---- game connection (reconnect, startLogin, closeNetwork, transport) ----
    /** Number of the current connection; closeNetwork raises it, which ends the older threads. */
    public static volatile int netSession;
    public static javax.microedition.io.StreamConnection netSocket;
    /** The login line, sent first on every connection until the next login. */
    static String loginLine;
    /** How many of ScriptProcessor.autoConnectHosts (<autoConn>) this login has tried; 0 the line's or <newproxy>'s host. */
    static int autoHost;

    /**
     * Connects to the chosen line and sends the login first. lineUrl is "AAAL:host:socketPort:httpPort"
     * (AAA names the area, L is the line code); 高速1/高速2 use the socket, 网络A/网络B poll over HTTP.
     */
    public static void reconnect() {
        closeNetwork(null);
        Object[] fields = {getRecord("usr"), getRecord("pwd"), "" + CharacterSelectScreen.gender, "" + lineUrl.charAt(3),
                CharacterSelectScreen.areaName, cityId, loginToken, getVersion(null), cidValue, cidValue == null ? null : "" + cidChecksum};
        final StringBuffer login = new StringBuffer("login ");
        for (int i = 0; i < fields.length; i++) {
            login.append(i > 0 ? "\u001e" : "").append(fields[i] == null ? "" : fields[i]);
        }
        loginLine = login.toString();
        autoHost = 0;
        pendingWait = 60;
        startConnection();
    }

    /** Runs the current connection, with the login line first, on a thread of its own. */
    static void startConnection() {
        final int session = netSession;
        new Thread() {
            public final void run() {
                connect(session, loginLine);
            }
        }.start();
    }

    public static void startLogin() {
        reconnect();
    }

    public static void closeNetwork(Displayable canvas) {
        synchronized (outgoingQueue) { // nextOutgoing takes a line only for the current connection
            netSession++;
        }
        try {
            if (netSocket != null) {
                netSocket.close();
            }
        } catch (java.io.IOException e) {
        }
        netSocket = null;
        if (canvas != null) {
            setCurrent(canvas);
        }
    }

    /** Runs one connection until it fails, closeNetwork ends it or the MIDlet is destroyed. */
    static void connect(final int session, String login) {
        String[] address = split(lineUrl, ":");
        String redirect = getRecord("newproxy"); // <newproxy>host:socketPort:httpPort
        if (autoHost > 0) {
            address[1] = scriptProcessor.autoConnectHosts[autoHost - 1];
        } else if (redirect != null && redirect.length() > 10) {
            address = split(":" + redirect.substring(10), ":");
        }
        try {
            if (serverChoice >= 2) {
                javax.microedition.io.StreamConnection c = (javax.microedition.io.StreamConnection) javax.microedition.io.Connector.open("socket://" + address[1] + ":" + address[2]);
                netSocket = c;
                final java.io.DataInputStream in = c.openDataInputStream();
                new Thread() {
                    public final void run() {
                        try {
                            while (true) {
                                readFrame(in);
                            }
                        } catch (Exception e) {
                            connectionLost(session);
                        }
                    }
                }.start();
                java.io.OutputStream out = c.openOutputStream();
                for (String line = login; session == netSession && !destroyed; line = nextOutgoing(session, 100)) {
                    if (line != null) {
                        out.write((line + "\n").getBytes("UTF-8"));
                        out.flush();
                    }
                }
                c.close();
            } else {
                // Each poll posts the lines queued so far and gets back the frames waiting for it.
                String url = "http://" + address[1] + ":" + address[3] + "/game?s=" + System.currentTimeMillis();
                String line = login;
                while (session == netSession && !destroyed) {
                    StringBuffer body = new StringBuffer();
                    for (; line != null; line = nextOutgoing(session, 0)) {
                        body.append(line).append('\n');
                    }
                    javax.microedition.io.HttpConnection c = RequestTask.open(url);
                    c.setRequestMethod(javax.microedition.io.HttpConnection.POST);
                    java.io.OutputStream out = c.openOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    if (c.getResponseCode() != javax.microedition.io.HttpConnection.HTTP_OK) {
                        throw new java.io.IOException("HTTP " + c.getResponseCode());
                    }
                    java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(RequestTask.readAll(c.openInputStream())));
                    c.close();
                    while (in.available() > 0) {
                        readFrame(in);
                    }
                    line = nextOutgoing(session, 500);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            connectionLost(session);
        }
    }

    /** A failed or lost connection tries the next <autoConn> host with the same login; after the last one, the message. */
    static synchronized void connectionLost(int session) {
        if (session == netSession) {
            closeNetwork(null);
            String[] hosts = scriptProcessor.autoConnectHosts;
            if (hosts != null && autoHost < hosts.length && hosts[autoHost] != null) {
                autoHost++;
                startConnection();
                return;
            }
            pendingWait = -1;
            pendingMessages.addElement("<pmg>网络连接失败，请重试");
        }
    }

    /** The next server-bound line for connection session, waiting up to ms milliseconds for one; null if none came or it ended. */
    static String nextOutgoing(int session, int ms) throws InterruptedException {
        for (int t = 0; ; t += 20) {
            synchronized (outgoingQueue) {
                if (session != netSession) {
                    return null;
                }
                if (!outgoingQueue.isEmpty()) {
                    String s = (String) outgoingQueue.elementAt(0);
                    outgoingQueue.removeElementAt(0);
                    return s;
                }
            }
            if (t >= ms) {
                return null;
            }
            Thread.sleep(20);
        }
    }

    /**
     * Reads one frame, type(1) length(4) payload: 'T' a text command and 'R' a queue record go to
     * pendingMessages; 'M' a map file and 'S' a sprite file carry nameLength(1) name data.
     */
    static void readFrame(java.io.DataInputStream in) throws java.io.IOException {
        int type = in.readUnsignedByte();
        loginTimeout = 0; // the server answered
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        if (type == 'T') {
            pendingMessages.addElement(new String(data, "UTF-8"));
        } else if (type == 'R') {
            pendingMessages.addElement(data);
        } else {
            int n = data[0] & 0xFF;
            String name = new String(data, 1, n, "UTF-8");
            byte[] file = new byte[data.length - 1 - n];
            System.arraycopy(data, 1 + n, file, 0, file.length);
            if (type == 'M') {
                // kept for loadMapData; the data is set before the name, which MapScreen waits for
                mapFiles.put(name, file);
                pendingMapData = file;
                pendingMapName = name;
            } else if (type == 'S') {
                MapWalker.cacheBytes(name, file);
                MapWalker.pendingLookup = null;
            }
        }
    }
    // ---- end game connection ----
}
