/*
 * Runs the login scene: it paints an animated cover menu, and then pages for picking a gender or a
 * saved character. Key presses and touches are handled according to the static state: 0 is the
 * menu, 60 and 110 are the gender pick, and 80 is the character list. computeByte and
 * handleCommand consume text commands from a shared vector, and these commands move the scene
 * between states. Server line choice reads the "borough" setting and may follow references to
 * other settings. It draws an entry by weighted chance, then sets AppMidlet.currentLine, zoneName
 * and lineNumber before a later "selectLine" command rewrites one character of currentLine. The
 * statics state, menuIndex, lineCodes and loginSent are shared with the rest of the program.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoginScreen implements Scene {
    /**
     * Remembers the last tapped item, so a second tap on the same item confirms it. It starts at
     * 0, so the first tap on menu item 0 confirms at once.
     */
    public int lastSelection = 0;
    /**
     * Counts down once per cover frame from 8 to 0. It slides the menu art in from the left and
     * holds back the cursor image until it reaches 0.
     */
    public int     slideIn = 8;
    /**
     * Set to 1 by "selectW" and to 2 by "selectM".
     */
    public static int sexMode = 1;
    /**
     * Set once menu item 0 is confirmed. On "<r>finish_getua" it makes the borough text be queued
     * as a message instead of being turned into line data.
     */
    public static boolean loginSent = false;
    public Random  random = new Random();
    // the entry that resolveRedirect picked in the text it returned
    private int pickedIndex;
    public static String zoneName;
    public static int   lineNumber;
    public static String lineCodes, lineData;
    /**
     * Parallel to statusCodes. Both are indexed by a digit of lineCodes minus '0', so only the
     * digits 0 to 4 are in range.
     */
    public static final String[] statusLabels = {"列表服务器", "繁忙", "爆满", "良好", "维护中"};
    public static final char[] statusCodes = {'a', '7', '1', '3', ':'};
    /**
     * Each row holds a frame index, then an x offset and a y offset from the wind anchor.
     */
    public int[][] windParticles = new int[4][3];
    /**
     * Each row holds a life counter, a frame column, x, y and a horizontal drift. A life of 0
     * means the particle must be respawned.
     */
    public int[][] particles;
    public Image[] coverImages;
    public boolean firstFrame = true;
    /**
     * Up to three sprites, filled in order by addCharacter. Each sits at the same index as its
     * entry in characterNames.
     */
    public Sprite[] characters;
    public String[] characterNames;
    public int characterCount;
    public int selectedCharacter;
    public String selectedId;
    public String newCharacterName;
    /**
     * Keeps the last "<r>charset" reply, so the back key in the gender pick can rebuild the
     * character list.
     */
    public String pendingReply;
    public boolean isNewCharacter;
    public static int menuIndex;
    public static int state;
    /**
     * Cycles through 0..15, advancing once per painted frame.
     */
    public int animTick;
    public String version;

    /**
     * The version keeps only the text before the first dot, so the version info must contain a
     * dot. For example, "3.2" gives "3".
     */
    public LoginScreen() {
        if (version == null) {
            String v = AppMidlet.getVersionInfo(null);
            int dot = v.indexOf(".");
            version = v.substring(0, dot);
        }
        AppMidlet.lastId = AppMidlet.readSetting("lastID");
        PixelCodec.init();
        if (coverImages == null) {
            coverImages = new Image[8];
            for (int i = 0; i < 8; i++) {
                coverImages[i] = AppMidlet.loadImage("cover" + i);
            }
        }
        // Thirty particles start with a life of 0, so drawParticles spawns them all on the first
        // frame.
        particles = new int[30][5];
        for (int i = 0; i < windParticles.length; i++) {
            windParticles[i][0] = AppMidlet.randomInt(-4, 4);
            windParticles[i][1] = AppMidlet.randomInt(-25, 25);
            windParticles[i][2] = AppMidlet.randomInt(-25, 25);
        }
        // The state is reset here and menuIndex is static, so a new scene always opens on the main
        // menu with item 0 selected.
        characters = new Sprite[3];
        state = 0;
        menuIndex = 0;
    }

    /**
     * Always returns -1000. The key is only acted on, never passed on. Actions 1 and 2 move up and
     * wrap from 0 to 4, and actions 5 and 6 move down and wrap from 4 to 0. Action 8 or key -6
     * confirms.
     */
    public final int handleKey(int k) {
        if (k == -1000) {
            return -1000;
        }
        int action = AppMidlet.getKeyAction(k);
        if (state == 0) {
            if (action == 2 || action == 1) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 4;
                }
            } else if (action == 5 || action == 6) {
                menuIndex++;
                if (menuIndex > 4) {
                    menuIndex = 0;
                }
            } else if (action == 8 || k == -6) {
                String uid;
                if (menuIndex == 0) {
                    // Clearing currentLine here makes the later "<r>finish_getua" take the
                    // loginSent branch.
                    AppMidlet.currentLine = null;
                    loginSent = true;
                    AppMidlet.putParam("usr", Heart.getUid());
                    AppMidlet.putParam("pwd", Heart.getSid());
                    AppMidlet.messages.addElement("<getua>0");
                    AppMidlet.nextState = 60;
                } else if (menuIndex == 1) {
                    try {
                        AppMidlet.midlet.platformRequest("http://games.example/g/s?aid=g_index&cid=kjavagame");
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (menuIndex == 2) {
                    byte[] helpData = AppMidlet.readResource("/t/help.dat");
                    // Passes the help bytes on with only the low eight bits of their length.
                    AppMidlet.storeData(helpData, (byte)(helpData.length & 0xff));
                    try {
                        AppMidlet.dialog.show("<pmg(i)(t:c)(c:[\u001b ]{ok}\u786e\u5b9a|)>{bk}帮助信息{bk}\u001d" + new String(helpData, "UTF-8").trim());
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                } else if (menuIndex == 3) {
                    // Builds a menu string whose five entries are numbered 0 to 4 through "|[i]"
                    // prefixes.
                    uid  = "<menu(sel:" + AppMidlet.menuSelection + ")(x:\u001b<setting)>" +
                            "\u001b9请设置网络。尝试以下各种连接方式，无任何额外费用";
                    String[] conLabels = new String[]{"网络A",
                            "网络B",
                            "高速1",
                            "高速2",
                            "设置说明"};
                    for (int i = 0; i < conLabels.length; ++i) {
                        uid = uid + "|[" + i + "]\u001b9" + conLabels[i];
                    }
                    AppMidlet.dialog.show(uid);
                } else if (menuIndex == 4) {
                    AppMidlet.needsRedraw = true;
                }
            }
        } else if (state == 60) {
            if (action == 2 || action == 5) {
                // Only two gender slots exist, so 1 - x flips between 0 and 1 whichever way is
                // pressed.
                selectedCharacter = 1 - selectedCharacter;
            } else if (k == -7) {
                if (pendingReply != null) {
                    // Back returns to the character list only when a list reply was stored.
                    // Otherwise the key does nothing here.
                    loadCharacterList(pendingReply);
                }
            } else if (k == -6 || action == 8) {
                selectedId = characters[selectedCharacter].code;
                // For a known new character, the chosen sprite code is run directly and the scene
                // returns to the menu. Otherwise a name prompt opens, and its answer comes back as
                // a "<name" command.
                if (isNewCharacter) {
                    AppMidlet.runCommand(selectedId);
                    state = 0;
                    AppMidlet.nextState = 60;
                } else {
                    AppMidlet.runCommand("\u001b<input(x:\u001b<name)(8)>角色名字（2-4个汉字）");
                }
            }
        } else if (state == 80) {
            if (action == 2) {
                selectedCharacter--;
                if (selectedCharacter < 0) {
                    selectedCharacter = characterCount - 1;
                }
            } else if (action == 5) {
                selectedCharacter++;
                if (selectedCharacter >= characterCount) {
                    selectedCharacter = 0;
                }
            } else if (k == -7) {
                // Dropping the stored reply means a later back press in the gender pick has no
                // list to return to.
                pendingReply = null;
                AppMidlet.inputText = "";
                AppMidlet.inputCursor = 0;
                state = 0;
            } else if (k == -6 || action == 8) {
                // An empty slot or the placeholder entry starts character creation through the
                // gender pick.
                if (characterNames[selectedCharacter] == null || characterNames[selectedCharacter].equals("【新建角色】")) {
                    resetCharacters();
                } else {
                    AppMidlet.writeSetting("lastID", characterNames[selectedCharacter]);
                    state = 80;
                    // Menu item numbers are 1-based, so slot 0 sends "sel 1" and "del 1".
                    AppMidlet.messages.addElement("<menu(s)(nonum)(g:a)(c)>|[sel  " + (selectedCharacter + 1) + "]进入游戏|[del " + (selectedCharacter + 1) + "]删除人物");
                }
            }
        }
        return -1000;
    }

    /**
     * Every path returns null. Taps are consumed here by turning them into calls to handleKey.
     */
    public final int[] filterInts(int[] touchpos) {
        if (touchpos != null) {
            if (state == 0) {
                for (int i = 0; i < 1; i++) {
                    if (AppMidlet.hitRect(touchpos, 180, 210, 180, 310)) {
                        // Rows are 20 pixels tall from y 210. For example, a tap at y 255 gives
                        // (255 - 210) / 20 = 2. Results past the last row clamp to 4.
                        menuIndex = (touchpos[1] - 210) / 20;
                        if (menuIndex > 4) {
                            menuIndex = 4;
                        }
                        if (lastSelection != menuIndex) {
                            lastSelection = menuIndex;
                        } else {
                            handleKey(-6);
                        }
                    }
                }
                // The main menu returns before the soft-key checks below, so its taps never reach
                // them.
                return null;
            } else if (state == 60 || state == 110) {
                for (int i = 0; i < 2; i++) {
                    // Gender columns are centred at a third and two thirds of the screen width,
                    // each 40 pixels wide, starting at the panel top.
                    if (AppMidlet.hitRect(touchpos, (AppMidlet.screenWidth / 3) * (i + 1) - 20, AppMidlet.screenHeight / 2 - (AppMidlet.screenHeight * 3) / 10, 40, 100)) {
                        selectedCharacter = i;
                        if (lastSelection == i) {
                            handleKey(-6);
                        } else {
                            lastSelection = selectedCharacter;
                        }
                    }
                }
            } else if (state == 80) {
                for (int i = 0; i < characterCount; i++) {
                    // List columns are spread evenly. For example, on a 240-pixel screen with 3
                    // characters, the centres are 60, 120 and 180.
                    if (AppMidlet.hitRect(touchpos, (AppMidlet.screenWidth / (characterCount + 1)) * (i + 1) - 20, AppMidlet.screenHeight / 2 - (AppMidlet.screenHeight * 3) / 10, 40, 100)) {
                        selectedCharacter = i;
                        if (lastSelection == i) {
                            handleKey(-6);
                        } else {
                            lastSelection = selectedCharacter;
                        }
                    }
                }
            }
            if (AppMidlet.touchedSelect(touchpos)) {
                handleKey(-6);
            } else if (AppMidlet.touchedBack(touchpos)) {
                handleKey(-7);
            }
            return null;
        }
        if (AppMidlet.pendingTouch != null) {
            if (state == 0) {
                int i = 0;
                while (i < 1) {
                    // Without a new tap, a press held more than 7 frames inside the menu area
                    // confirms the item. This only happens when no dialog is queued, and the touch
                    // and frame count are then cleared so it fires once.
                    if (AppMidlet.hitRect(AppMidlet.pendingTouch, 3, 180, 82, 315) && AppMidlet.dragFrames > 7 && AppMidlet.dialog.dialogQueue.size() == 0) {
                        handleKey(-6);
                        AppMidlet.pendingTouch = null;
                        AppMidlet.dragFrames = 0;
                        return null;
                    }
                    i++;
                }
            }
            return null;
        }
        return touchpos;
    }

    /**
     * Walks the vector and hands each String to handleCommand, skipping arrays. A non-zero result
     * removes the element and steps the index back, so the element that shifts into its place is
     * not skipped. A negative result stops the walk and is returned.
     */
    public final byte computeByte(Vector v) {
        for (int i = 0; i < v.size(); i++) {
            Object obj = v.elementAt(i); //取出每一个Object
            byte j = 0;
            if (!(obj.getClass().isArray())) {
                String s = (String) obj;
                j = handleCommand(s);
            }
            if (j != 0) {
                if (v.size() > i) {
                    v.removeElementAt(i);
                }
                if (j < 0) {
                    return j;
                }
                i--;
            }
        }
        return 0;
    }

    /**
     * Returns 1 for a command it consumed. It returns 0 for unknown text, which then stays in the
     * vector. "updateLine" acts but still returns 0.
     */
    private byte handleCommand(String message) {
        if (message.startsWith("back")) {
            menuIndex = 0;
            state = 0;
            return 1;
        }
        if (message.startsWith("setted")) {
            return 1;
        }
        if (message.startsWith("<logon")) {
            int segPos;
            // Char 30 separates the two parts of a logon reply. Without it, the scene goes back to
            // the main menu.
            if ((segPos = message.indexOf(30)) == -1) {
                state = 0;
            } else {
                String shownum = message.substring(6, segPos);
                String nums = message.substring(segPos + 1);
            }

            return 1;
        }
        if (message.startsWith("<r>charset")) {
            loadCharacterList(message);
            AppMidlet.nextState = -1;
            return 1;
        }
        if (message.startsWith("<r>finish_getua")) {
            // There are three cases. With a current line, the line menu for it is built. After a
            // menu login, the raw borough text is queued. Otherwise a zone and random line are
            // chosen and "selectLine" is run for that line.
            if (AppMidlet.currentLine != null) {
                loadLineData(AppMidlet.readSetting("borough"), AppMidlet.currentLine);
            } else if (loginSent) {
                String params = AppMidlet.readSetting("borough");
                AppMidlet.messages.addElement(params);
            } else {
                loadLineData(AppMidlet.readSetting("borough"), null);
                AppMidlet.runCommand("\u001bselectLine" + lineNumber);
            }
            return 1;
        }
        if (message.startsWith("<r>create")) {
            resetCharacters();
            AppMidlet.nextState = -1;
            // isNewCharacter is set only when "no" appears after the first character of the reply.
            if (message.indexOf("no") > 0) {
                isNewCharacter = true;
            }
            return 1;
        }
        if (message.startsWith("<name")) {
            // The name is everything after the five-character "<name" prefix. An empty name goes
            // back to the gender pick.
            if (message.length() > 5) {
                newCharacterName = message.substring(5);
                AppMidlet.runCommand("<create>" + selectedId + ":" + newCharacterName);
                state = 60;
                AppMidlet.nextState = 60;
            } else {
                resetCharacters();
            }
            return 1;
        }
        if (message.startsWith("<r>cnt")) {
            AppMidlet.nextState = -1;
            return 1;
        }
        if (message.startsWith("selectM")) {
            sexMode = 2;
            AppMidlet.refreshScreen();
            return 1;
        }
        if (message.startsWith("selectW")) {
            sexMode = 1;
            AppMidlet.refreshScreen();
            return 1;
        }
        if (message.startsWith("sendData1")) {
            AppMidlet.refreshScreen();
            return 1;
        }
        if (message.startsWith("sendData2")) {
            AppMidlet.refreshScreen();
            return 1;
        }
        if (message.startsWith("selectLine")) {
            // Line numbers from 10 map to letters, so 12 becomes 'c'. Numbers below 10 become
            // '0'+n, so 3 becomes '3'. Character 3 of currentLine carries the line, so currentLine
            // must be set and at least four characters long.
            lineNumber = Integer.parseInt(message.substring(10));
            int linePos = 0;
            char lineChar;
            if (lineNumber >= 10) {
                lineChar = (char)('a' + (lineNumber - 10));
            } else {
                lineChar = (char)('0' + lineNumber);
            }
            char[] lineArray = AppMidlet.currentLine.toCharArray();
            lineArray[3] = lineChar;
            AppMidlet.currentLine = new String(lineArray);
            String usr = AppMidlet.getParam("usr");
            String pwd = AppMidlet.getParam("pwd");
            // The gender menu shows only when neither a login was sent nor both credentials are
            // stored. In that case it names the zone and line, for example zone text followed by
            // "3".
            if (!loginSent && (usr == null || pwd == null)) {
                AppMidlet.messages.addElement("<menu(b)>你当前在" + zoneName + lineNumber + "线，请选性别|[\u001bselectW]{.54}美女|[\u001bselectM]{.53}帅哥|[\u001cborough]{info}选择其他服务器");
            } else {
                AppMidlet.refreshScreen();
            }
            return 1;
        }
        if (message.startsWith("updateLine")) {
            ChatMessages.send(0, null);
            AppMidlet.nextState = 1;
        }
        return 0;
    }

    /**
     * Puts the sprite into the first empty slot. When all three slots are taken, the sprite is
     * dropped.
     */
    private void addCharacter(String id) {
        Sprite spr = AppMidlet.loadCharacter(id);
        for (int i = 0; i < characters.length; i++) {
            if (characters[i] == null) {
                characters[i] = spr;
                return;
            }
        }
    }

    /**
     * Only slots 0 and 1 are filled, with the sprites "54" and "53". Slot 2 stays empty, matching
     * the two-column gender page.
     */
    private void resetCharacters() {
        characters = new Sprite[3];
        characterNames = new String[3];
        addCharacter("54");
        addCharacter("53");
        characterNames[0] = "【女性】";
        characterNames[1] = "【男性】";
        selectedCharacter = 0;
        state = 60;
    }

    /**
     * The reply is tokenised on "|[" separators through widgets, with the offset 11. Each token is
     * kept whole as a name. The sprite id is taken from character 3 up to the first ':', so a
     * token "abc101:Bob" loads sprite "101".
     */
    private void loadCharacterList(String data) {
        pendingReply = data;

        characterNames = new String[3];
        characters = new Sprite[3];
        String line = data;
        int index = 0;
        AppMidlet.widgets.setText(line, 11, "|[");

        String entry;
        while ((entry = AppMidlet.widgets.nextToken()) != null) {
            characterNames[index] = entry;
            addCharacter(entry.substring(3, entry.indexOf(":")));
            index++;
        }
        // With fewer than three entries, a placeholder entry using sprite "22" is added after
        // them. So one stored character gives characterCount 2.
        if (index >= 3) {
            characterCount = 3;
        } else {
            characterCount = index + 1;
            characterNames[index] = "【新建角色】";
            addCharacter("22");
        }
        selectedCharacter = 0;
        state = 80;
    }

    private void drawParticles(Graphics g) {
        for (int i = 0; i < particles.length; i++) {
            // A life of 0 respawns the particle. On the first frame particles are scattered over
            // the whole screen. After that they start in a small area near the top left.
            if (particles[i][0] == 0) {
                particles[i][0] = AppMidlet.randomInt(6, 16);
                particles[i][1] = AppMidlet.randomInt(0, 4);
                particles[i][4] = AppMidlet.randomInt(-3, 7);
                if (firstFrame) {
                    particles[i][2] = 0 + AppMidlet.randomInt(0, AppMidlet.screenWidth);
                    particles[i][3] = 0 + AppMidlet.randomInt(0, AppMidlet.screenHeight);
                } else {
                    particles[i][2] = 0 + AppMidlet.randomInt(30, 90);
                    particles[i][3] = 0 + AppMidlet.randomInt(0, 20);
                }
            }
            // While life is above 1, the particle drifts sideways and counts down. At 1 it gets a
            // new life and drift instead, so it keeps falling with a fresh sideways motion.
            if (particles[i][0] > 1) {
                particles[i][2] = particles[i][2] + particles[i][4];
                int[] tmp = particles[i];
                tmp[0] = tmp[0] - 1;
            } else {
                particles[i][0] = AppMidlet.randomInt(6, 16);
                particles[i][4] = AppMidlet.randomInt(-3, 7);
            }
            particles[i][3] = particles[i][3] + AppMidlet.randomInt(1, 6);
            // The clip is one 11-by-10 cell, and the strip is shifted left by frame * 11. So a
            // frame column of 2 shows the third cell of coverImages[1].
            g.setClip(particles[i][2], particles[i][3], 11, 10);
            g.drawImage(coverImages[1], particles[i][2] - (particles[i][1] * 11), particles[i][3], 20);
            // Once below the screen, a life of 0 makes the next call respawn the particle.
            if (particles[i][3] > AppMidlet.screenHeight) {
                particles[i][0] = 0;
            }
        }
        if (firstFrame) {
            firstFrame = false;
        }
    }

    public final void paint(Graphics g) {
        // While a dialog is queued, only the cover and title are drawn, except on the character
        // list page.
        if (AppMidlet.dialog.dialogQueue.size() > 0 && state != 80) {
            drawTitleBar(g);
            return;
        }
        if (animTick < 15) {
            animTick++;
        } else {
            animTick = 0;
        }
        // Anchor 24 is TOP|RIGHT, 20 is TOP|LEFT and 17 is TOP|HCENTER. The colour 16777215 is
        // 0xFFFFFF, which is white.
        g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
        if (state == 0) {
            drawBackground(g);
            AppMidlet.drawText(g, AppMidlet.screenWidth - 3, 2, "V" + version, 24);
            return;
        }
        drawTitleBar(g);
        int panelTop;
        int columnWidth;
        if (state == 60 || state == 110) {
            // panelTop is screenHeight / 2 - 3 * screenHeight / 10. On a 320-pixel screen that is
            // 160 - 96 = 64, and the panel below it is 192 pixels tall.
            panelTop = AppMidlet.screenHeight / 2 - (AppMidlet.screenHeight * 3) / 10;
            columnWidth = 0;
            AppMidlet.widgets.drawPanel(g, 3, panelTop - 30, AppMidlet.screenWidth - 6, 28);
            AppMidlet.drawLabel(g, AppMidlet.screenWidth / 2, panelTop - 22, "选择角色性别", 16777215, 17);
            AppMidlet.widgets.drawArrow(g, (AppMidlet.screenWidth / 2) - ((AppMidlet.sideWidth / 2) * 3) - 16, panelTop - 22, 0, false);
            AppMidlet.widgets.drawArrow(g, (AppMidlet.screenWidth / 2) + ((AppMidlet.sideWidth / 2) * 3), panelTop - 22, 0, false);
            g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
            g.setColor(0x000000);
            g.fillRect(3, panelTop, AppMidlet.screenWidth - 6, (AppMidlet.screenHeight * 3) / 5);
            AppMidlet.widgets.drawPanel(g, 3, panelTop, AppMidlet.screenWidth - 6, (AppMidlet.screenHeight * 3) / 5);
            for (int i = 0; i < 2; i++) {
                if (i == selectedCharacter) {
                    g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
                    g.drawImage(AppMidlet.imageFor("charback"), (AppMidlet.screenWidth / 3) * (i + 1), panelTop + 1, 17);
                    characters[i].drawFrame(g, (AppMidlet.screenWidth / 3) * (i + 1) - 8, panelTop + 85, 1, AppMidlet.slotHeight / 2);
                    AppMidlet.drawLabel(g, (AppMidlet.screenWidth / 3) * (i + 1), panelTop + 95, characterNames[i], 16777215, 17);
                } else {
                    // Unselected slots draw a sprite whose code is the slot's code plus 7. For
                    // example, "54" becomes "61".
                    ButtonFactory.create((Integer.parseInt(characters[i].code) + 7) + "").drawFrame(g, (AppMidlet.screenWidth / 3) * (i + 1) - 8, panelTop + 85, 0, AppMidlet.slotHeight / 2);
                }
            }
            AppMidlet.leftSoftKey = 34;
            AppMidlet.rightSoftKey = 35;
            // The back button is offered only when a stored list reply exists to return to.
            if (pendingReply == null) {
                AppMidlet.widgets.drawButton(g, "确定", null, false);
            } else {
                AppMidlet.widgets.drawButton(g, "确定", "返回", false);
            }
        } else if (state == 80) {
            panelTop = AppMidlet.screenHeight / 2 - (AppMidlet.screenHeight * 3) / 10;
            columnWidth = 0;
            AppMidlet.widgets.drawPanel(g, 3, panelTop - 30, AppMidlet.screenWidth - 6, 28);
            AppMidlet.drawLabel(g, AppMidlet.screenWidth / 2, panelTop - 22, "请选择人物 ", 16777215, 17);
            AppMidlet.widgets.drawArrow(g, (AppMidlet.screenWidth / 2) - ((AppMidlet.sideWidth / 2) * 3) - 16, panelTop - 22, 0, false);
            AppMidlet.widgets.drawArrow(g, (AppMidlet.screenWidth / 2) + ((AppMidlet.sideWidth / 2) * 3), panelTop - 22, 0, false);
            g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
            g.setColor(0x000000);
            g.fillRect(3, panelTop, AppMidlet.screenWidth - 6, (AppMidlet.screenHeight * 3) / 5);
            AppMidlet.widgets.drawPanel(g, 3, panelTop, AppMidlet.screenWidth - 6, (AppMidlet.screenHeight * 3) / 5);
            for (int i = 0; i < characterCount; i++) {
                String data;
                if ((data = characterNames[i]) != null) {
                    // The shown name is the text after the first ':'. The placeholder has no ':',
                    // so indexOf gives -1 and the whole string is kept.
                    String name = data.substring(data.indexOf(":") + 1);
                    if (i == selectedCharacter) {
                        g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
                        g.drawImage(AppMidlet.imageFor("charback"), (AppMidlet.screenWidth / (characterCount + 1)) * (i + 1), panelTop + 1, 17);
                        if (name.equals("【新建角色】")) {
                            // The placeholder is drawn with frame 0 and other characters with
                            // frame 1. Unselected entries sit 5 pixels higher.
                            characters[i].drawFrame(g, (AppMidlet.screenWidth / (characterCount + 1)) * (i + 1) - 8, panelTop + 85, 0, AppMidlet.slotHeight / 2);
                        } else {
                            characters[i].drawFrame(g, (AppMidlet.screenWidth / (characterCount + 1)) * (i + 1) - 8, panelTop + 85, 1, AppMidlet.slotHeight / 2);
                        }
                        AppMidlet.drawLabel(g, (AppMidlet.screenWidth / (characterCount + 1)) * (i + 1), panelTop + 95, name, 16777215, 17);
                    } else if (name.equals("【新建角色】")) {
                        characters[i].drawFrame(g, (AppMidlet.screenWidth / (characterCount + 1)) * (i + 1) - 8, panelTop + 80, 0, AppMidlet.slotHeight / 2);
                    } else {
                        ButtonFactory.create((Integer.parseInt(characters[i].code) + 7) + "").drawFrame(g, (AppMidlet.screenWidth / (characterCount + 1)) * (i + 1) - 8, panelTop + 80, 0, AppMidlet.slotHeight / 2);
                    }
                }
            }
            AppMidlet.leftSoftKey = 34;
            AppMidlet.rightSoftKey = 35;
            AppMidlet.widgets.drawButton(g, "确定", "返回", false);
        }
    }

    private void drawBackground(Graphics g) {
        if (slideIn > 0) {
            slideIn--;
        }
        // logoX reaches 110 when slideIn is 0. On the first frame slideIn is already 7, so logoX
        // is 110 - 210 = -100.
        int logoX = 110 - (slideIn * 30);
        g.drawImage(coverImages[0], 0, 0, 20);
        if (slideIn == 0) {
            g.drawImage(coverImages[2], 84, 122 + (menuIndex * 17), 20);
        }
        g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
        g.drawImage(coverImages[4], logoX, 122 + 2, 20);
        // The clip narrows to the selected 17-pixel row, so coverImages[5] shows only in that row
        // over coverImages[4].
        g.setClip(0, 123 + (menuIndex * 17), AppMidlet.screenWidth, 17);
        g.drawImage(coverImages[5], logoX, 122 + 2, 20);
        g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
        drawWind(g, 63, 82, 1);
        drawParticles(g);
    }

    /**
     * The type sets an anchor shift, a frame width and a strip offset. A clip one frame wide then
     * shows one column of the strip for each wind particle.
     */
    private void drawWind(Graphics g, int x, int y, int type) {
        int width = 0;
        int offsetX = 0;
        if (type == 0) {
            x -= 22;
            y -= 37;
            width = 55;
            offsetX = 2;
        } else if (type == 1) {
            x -= 17;
            y -= 22;
            width = 34;
            offsetX = -24;
        } else if (type == 2) {
            x -= 11;
            y -= 15;
            width = 22;
            offsetX = 6;
        }
        for (int i = 0; i < windParticles.length; i++) {
            g.setClip(x + windParticles[i][1], y + windParticles[i][2], width, 100);
            if (type == 2) {
                g.drawImage(coverImages[2], (x + windParticles[i][1]) - (width * windParticles[i][0]) + offsetX, y + windParticles[i][2], 20);
            } else {
                g.drawImage(coverImages[3], (x + windParticles[i][1]) - (width * windParticles[i][0]) + offsetX, y + windParticles[i][2], 20);
            }
            // Frames advance once per call. At 8 the particle restarts with a frame from
            // randomInt(-3, 0) at a new offset. Frames at or below zero shift the strip to the
            // right of the window.
            windParticles[i][0] = windParticles[i][0] + 1;
            if (windParticles[i][0] >= 8) {
                windParticles[i][0] = AppMidlet.randomInt(-3, 0);
                windParticles[i][1] = AppMidlet.randomInt(-25, 25);
                windParticles[i][2] = AppMidlet.randomInt(-25, 25);
            }
        }
    }

    private void drawTitleBar(Graphics g) {
        g.drawImage(coverImages[0], 0, 0, 20);
        AppMidlet.drawText(g, AppMidlet.screenWidth - 3, 2, "V" + version, 24);
        AppMidlet.widgets.drawTitle(g, "tou7", 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
    }

    /**
     * Each character is a digit weight. A draw n in [0, sum) picks the first index whose running
     * total exceeds n. For "213", the sum is 6: n of 0 or 1 gives 0, n of 2 gives 1, and n of 3 to
     * 5 gives 2. Null gives 0, and so does an all-zero string, whose sum is forced to 1.
     */
    private int pickWeighted(String info) {
        if (info != null) {
            int sum = 0;
            for (int i = 0; i < info.length(); i++) {
                sum += info.charAt(i) - 48;
            }
            if (sum == 0) {
                sum = 1;
            }
            int n = Math.abs(random.nextInt() % sum);
            int count = 0;
            for (int i = 0; i < info.length(); i++) {
                count += info.charAt(i) - 48;
                if (count > n) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * The text after the first '>' is split on "|[". If the first piece contains ']', the pieces
     * are the entries themselves. Otherwise the first piece is a header, and the index is shifted
     * by one. When the entry count does not equal count, the result is null.
     */
    private static String getField(String src, int index, int count) {
        String data = src.substring(src.indexOf(">") + 1);
        String[] result = AppMidlet.splitString(data, "|[");
        if (result[0].indexOf(93) > 0) {
            if (count != result.length) {
                return null;
            }
            return result[index];
        }
        if (count != result.length - 1) {
            return null;
        }
        return result[index + 1];
    }

    private static String extractTag(String data, String tag) {
        int pos = data.indexOf(tag);
        int close = data.indexOf(")", pos);
        // Returns null when the tag is missing or nothing stands between it and the next ')'.
        if (pos < 0 || close <= pos + tag.length()) {
            return null;
        }
        return data.substring(pos + tag.length(), close);
    }

    private String resolveRedirect(String text) {
        String s = extractTag(text, "(sr:");
        int i = pickWeighted(s);
        String s1 = getField(text, i, s.length());
        String param = null;
        if (s1.startsWith("\u001c")) {
            s1 = s1.substring(1, s1.indexOf(93));
            param = s1;
            return resolveRedirect(AppMidlet.readSetting(param));
        }
        pickedIndex = i;
        return text;
    }

    private static String[] splitTagged(String text) {
        int start = 0;
        int end = 0;
        Vector v = new Vector();
        while (true) {
            if ((start = text.indexOf("\u001c", end)) >= 0) {
                end = text.indexOf("]", start);
            }
            if (start < 0 || end < 0) {
                String[] r = new String[v.size()];
                v.copyInto(r);
                return r;
            }
            v.addElement(text.substring(start + 1, end));
        }
    }

    private String findLine(String borough, String lineText) {
        int pos;
        if ((pos = borough.indexOf(lineText.substring(0, 3))) > 0) {
            return borough;
        }
        String[] paras = splitTagged(borough);
        for (int i = 0; i < paras.length; i++) {
            String result;
            if ((result = findLine(AppMidlet.readSetting(paras[i]), lineText)).indexOf(lineText.substring(0, 3)) > 0) {
                return result;
            }
        }
        return borough;
    }

    private void loadLineData(String borough, String lineText) {
        if (lineText == null) {
            // An entry such as "[abc1]Zone" sets currentLine to "abc1" and zoneName to "Zone". The
            // character before ']' is what "selectLine" later replaces, at index 3.
            String bor = resolveRedirect(borough);
            String s = extractTag(bor, "(sr:");
            int listpos = pickedIndex;
            String list = getField(bor, listpos, s.length());
            int i = list.indexOf(93);
            zoneName = list.substring(i + 1);
            AppMidlet.currentLine = list.substring(1, i);
            String lines = extractTag(bor, "(line:");
            String[] result = AppMidlet.splitString(lines, ",");
            // The comma-separated "(line:" list is indexed by the picked entry, and its length is
            // the number of lines. For example, "3412" gives a random line from 1 to 4.
            int linept = result[listpos].length();
            int num = Math.abs(random.nextInt() % linept) + 1;
            lineNumber = num;
        } else {
            String borset = findLine(borough, lineText);
            int pos = borset.indexOf("(line:");
            String lineList = borset.substring(pos + 6, borset.indexOf(")", pos));
            lineData = lineList;
            String[] linepara = AppMidlet.splitString(borset, "|[");
            String code = lineText.substring(0, 3);
            // If no entry matches the code, listpos stays 1 and becomes 0 after the shift below.
            int listpos = 1;
            int i = 0;
            while (i < linepara.length) {
                String p = linepara[i].substring(1);
                if (p.startsWith(code)) {
                    listpos = i;
                    break;
                }
                i++;
            }
            // When the first piece is not an entry, the index is moved down by one. It then counts
            // entries only, matching the positions in the "(line:" list.
            if (!linepara[0].startsWith("|[")) {
                listpos--;
            }
            lineList = AppMidlet.splitString(lineList, ",")[listpos];
            lineCodes = lineList;
            showLineMenu(lineList);
        }
    }

    public static void showLineMenu(String info) {
        if (info == null || info.length() == 0) {
            AppMidlet.refreshScreen();
            return;
        }
        StringBuffer sb = new StringBuffer().append("<menu(g:a)(b)>选线列表:");
        int[] idx = sortLineCodes();
        for (int i = 0; i < info.length(); i++) {
            sb.append("|[\u001bselectLine").append(idx[i]).append("]\u001b").append(statusCodes[lineCodes.charAt(i) - 48]).append(idx[i]).append("线(").append(statusLabels[lineCodes.charAt(i) - 48]).append(")");
        }
        sb.append("|[\u001bupdateLine]刷新各线状态");
        AppMidlet.messages.addElement(sb.toString());
    }

    // Sorts lineCodes ascending and returns the 1-based line numbers in the new order.
    private static int[] sortLineCodes() {
        // Uses a selection sort. Each pass finds the smallest code from position i onward, and t
        // records the line number stored there. For example, "312" becomes "123" with the numbers
        // {2, 3, 1}.
        char[] lines = lineCodes.toCharArray();
        int[] result = new int[lineCodes.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = i + 1;
        }
        int t = 1;
        int i = 0;
        while (i < lines.length) {
            int k = i;
            char b = lines[k];
            for (int j = k + 1; j < lines.length; j++) {
                if (lines[j] < b) {
                    t = result[j];
                    k = j;
                    b = lines[j];
                }
            }
            if (k != i) {
                b = lines[i];
                lines[i] = lines[k];
                lines[k] = b;
                int x = result[i];
                result[i] = t;
                // The line numbers move with their codes, so after the sort each position still
                // names the line that had that code.
                result[k] = x;
            }
            i++;
        }
        // The sorted codes replace the static lineCodes, so later readers see the sorted order.
        lineCodes = new String(lines);
        return result;
    }
}
