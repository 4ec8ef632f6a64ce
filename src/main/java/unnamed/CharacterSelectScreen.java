/*
 * Runs the game's opening screen through three states kept in the static field state: 0 shows an
 * animated cover menu, 60 offers two gender sprites for a new character, and 80 lists up to three
 * character slots, one of them a new-character placeholder when fewer than three exist. Key and
 * touch input go through keyPressed, which switches state, queues text messages or sends commands.
 * Server replies come back through processMessages into handleMessage, which parses character
 * lists and picks a server line. Line choice chains applyLine, resolveRedirect, findLineData and
 * showLineMenu over config texts: their "(sr:" digits weight the entries and their "(line:" groups
 * hold one status digit per line. paint reads the same state, slot and name fields to draw each
 * state.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharacterSelectScreen implements CanvasScreen {
    /**
     * state is 0 for the cover menu, 60 for the gender choice and 80 for the character list, and
     * 110 is drawn and tapped like 60. selectedIndex is the cover-menu row and wraps within 0 to
     * 4. gender is 1 after selectW and 2 after selectM. lineNumber is the 1-based line that was
     * chosen.
     */
    public static int state, selectedIndex, gender = 1, lineNumber;
    /**
     * lineCode holds one status digit per line of the chosen area, each from '0' to '4'. lineData
     * is the comma-separated list of such groups for every entry, taken from a "(line:" tag.
     */
    public static String lineCode, lineData;
    public static String areaName;
    public static boolean isGuest;
    /**
     * statusLabels and lineColorCodes are parallel tables indexed by a status digit minus '0', so
     * every status digit must be 0 to 4.
     */
    public static final String[] statusLabels = {"列表服务器", "繁忙", "爆满", "良好", "维护中"};
    public static final char[] lineColorCodes = {'a', '7', '1', '3', ':'};
    /**
     * firstDraw makes drawParticles scatter the first particles over the whole screen; after that,
     * particles respawn near the top.
     */
    public boolean firstDraw = true;
    /**
     * characters and names are parallel three-slot arrays. characterCount is the number of slots
     * state 80 shows, and selectedSlot is the highlighted slot, which stays 0 or 1 in state 60.
     */
    public SpriteSheet[] characters;
    public String[] names;
    public int characterCount, selectedSlot;
    /**
     * selectedId is the sprite code of the gender slot confirmed in state 60 and is sent together
     * with the chosen name. serverData keeps the last character list so the back key in state 60
     * can rebuild it.
     */
    public String selectedId, newName, serverData;
    /**
     * createFailed is set when a create reply contains "no". After that, confirming in state 60
     * sends selectedId and returns to the cover menu instead of asking for a name.
     */
    public boolean createFailed;
    public Image[] coverImages;
    /**
     * Each particle row holds a countdown, a frame column, x, y and a horizontal drift. Each spark
     * row holds a frame number and x and y offsets around the effect's anchor.
     */
    public int[][] particles, sparks = new int[4][3];
    /**
     * previousIndex remembers the last tapped row or slot, so a second tap on it confirms.
     * introTimer counts down the eight frames of the menu slide-in. animTick cycles from 0 to 15
     * while painting.
     */
    public int previousIndex = 0, animTick, introTimer = 8;
    public Random random = new Random();
    // the entry that resolveRedirect picked in the list it returned
    private int pickedIndex;
    public String version;

    /**
     * Resets the shared static state to the cover menu on every construction and loads the eight
     * cover images. Each spark gets a frame from randomInt(-4, 4), so the sparks start out of
     * step.
     */
    public CharacterSelectScreen() {
        if (version == null) {
            String data = MainCanvas.getVersion(null);
            // The version shown is the text before the first dot, so "2.05" is drawn as "V2"; the
            // text must contain a dot.
            int cut = data.indexOf(".");
            version = data.substring(0, cut);
        }
        MainCanvas.currentId = MainCanvas.getConfig("lastID");
        MapScreen.loadChunkTable();
        if (coverImages == null) {
            coverImages = new Image[8];
            for (int i = 0; i < 8; i++) {
                coverImages[i] = MainCanvas.loadImage("cover" + i);
            }
        }
        particles = new int[30][5];
        for (int i = 0; i < sparks.length; i++) {
            sparks[i][0] = MainCanvas.randomInt(-4, 4);
            sparks[i][1] = MainCanvas.randomInt(-25, 25);
            sparks[i][2] = MainCanvas.randomInt(-25, 25);
        }
        characters = new SpriteSheet[3];
        state = 0;
        selectedIndex = 0;
    }

    /**
     * Handles keys for the current state and always returns -1000; a code of -1000 is handed
     * straight back. The left soft key (-6) acts like FIRE and -7 is back, matching the codes
     * handlePointer sends for soft-key taps.
     */
    public final int keyPressed(int keyCode) {
        if (keyCode == -1000) return keyCode;
        int action = MainCanvas.toAction(keyCode);
        if (state == 0) {
            // The cover menu has five rows and wraps both ways, so UP at row 0 goes to row 4.
            if (action == Canvas.UP || action == Canvas.LEFT) {
                selectedIndex--;
                if (selectedIndex < 0) selectedIndex = 4;
            } else if (action == Canvas.DOWN || action == Canvas.RIGHT) {
                selectedIndex++;
                if (selectedIndex > 4) selectedIndex = 0;
            } else if (action == Canvas.FIRE || keyCode == -6) {
                // Row 0 starts as a guest. Clearing lineUrl steers the later finish_getua reply
                // into the guest branch, which queues the borough config text as a message.
                // pendingWait is set to 60 here and reset to -1 by the charset, create and cnt
                // replies.
                if (selectedIndex == 0) {
                    MainCanvas.lineUrl = null;
                    isGuest = true;
                    MainCanvas.putCache("usr", Heart.getUid());
                    MainCanvas.putCache("pwd", Heart.getSid());
                    MainCanvas.pendingMessages.addElement("<getua>0");
                    MainCanvas.pendingWait = 60;
                } else if (selectedIndex == 1) {
                    try {
                        MainCanvas.midlet.platformRequest("http://g.qq.com/g/s?aid=g_index&cid=kjavagame");
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (selectedIndex == 2) {
                    // Row 2 shows the help file as a dialog: its UTF-8 text is trimmed and
                    // appended after the dialog header, and any failure is only printed.
                    byte[] helpText = MainCanvas.readResourceBytes("/t/help.dat");
                    MainCanvas.handleBytes(helpText, (byte) (helpText.length & 255));
                    try {
                        MainCanvas.scriptProcessor.dispatchCommand("<pmg(i)(t:c)(c:[\u001b ]{ok}确定|)>{bk}帮助信息{bk}\u001d" + new String(helpText, "UTF-8").trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (selectedIndex == 3) {
                    // Row 3 builds a settings menu that preselects serverChoice and has one "[i]"
                    // item per network option, indices 0 to 4.
                    String menu = "<menu(sel:" + MainCanvas.serverChoice + ")(x:\u001b<setting)>\u001b9请设置网络。尝试以下各种连接方式，无任何额外费用";
                    String[] options = {"网络A", "网络B", "高速1", "高速2", "设置说明"};
                    for (int i = 0; i < options.length; i++) {
                        menu = menu + "|[" + i + "]\u001b9" + options[i];
                    }
                    MainCanvas.scriptProcessor.dispatchCommand(menu);
                } else if (selectedIndex == 4) {
                    MainCanvas.quitRequested = true;
                }
            }
        } else if (state == 60) {
            // State 60 has only two slots, so LEFT or RIGHT toggles between 0 and 1.
            if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                selectedSlot = 1 - selectedSlot;
            } else if (keyCode == -7) {
                // Back works only after a character list has arrived; it rebuilds state 80 from
                // that list.
                if (serverData != null) {
                    parseCharacterList(serverData);
                }
            } else if (keyCode == -6 || action == Canvas.FIRE) {
                // Confirming records the slot's sprite code. Normally a name prompt follows, and
                // its answer returns as a "<name" message. After a failed create, the code is sent
                // directly and the screen goes back to the cover menu.
                selectedId = characters[selectedSlot].code;
                if (createFailed) {
                    MainCanvas.sendCommand(selectedId);
                    state = 0;
                    MainCanvas.pendingWait = 60;
                } else {
                    MainCanvas.sendCommand("\u001b<input(x:\u001b<name)(8)>角色名字（2-4个汉字）");
                }
            }
        } else if (state == 80) {
            // State 80 wraps over characterCount slots; with two slots, LEFT at slot 0 goes to
            // slot 1.
            if (action == Canvas.LEFT) {
                selectedSlot--;
                if (selectedSlot < 0) selectedSlot = characterCount - 1;
            } else if (action == Canvas.RIGHT) {
                selectedSlot++;
                if (selectedSlot >= characterCount) selectedSlot = 0;
            } else if (keyCode == -7) {
                // Back discards the list and any typed input and returns to the cover menu.
                serverData = null;
                MainCanvas.inputText = "";
                MainCanvas.inputCursor = 0;
                state = 0;
            } else if (keyCode == -6 || action == Canvas.FIRE) {
                // The new-character placeholder, or an empty slot, leads to the gender choice of
                // state 60.
                if (names[selectedSlot] == null || names[selectedSlot].equals("【新建角色】")) {
                    resetCharacterList();
                } else {
                    MainCanvas.currentId = names[selectedSlot]; // <log_suc> compares it with the stored lastID, then stores it
                    state = 80;
                    // Slot numbers in the menu are 1-based, so the first character gets the items
                    // "sel  1" and "del 1".
                    MainCanvas.pendingMessages.addElement("<menu(s)(nonum)(g:a)>|[sel  " + (selectedSlot + 1) + "]进入游戏|[del " + (selectedSlot + 1) + "]删除人物");
                }
            }
        }
        return -1000;
    }

    /**
     * Turns taps into selections: the first tap on a row or slot selects it, and a second tap on
     * the same one confirms through keyPressed(-6). Soft-key taps map to -6 and -7. With no taps,
     * holding the cover menu's left area for more than 7 ticks confirms, provided no sub-screen is
     * open.
     */
    public final int[] handlePointer(int[] touches) {
        int dialogTouched = 0;
        if (touches != null) {
            if (state == 0) {
                // Menu rows are 20 pixels tall from y 210, so a tap at y 255 gives (255 - 210) /
                // 20 = 2, and rows past the fifth clamp to 4. The cover state returns before the
                // soft-key checks.
                if (MainCanvas.hitTest(touches, 180, 210, 180, 310)) {
                    selectedIndex = (touches[1] - 210) / 20;
                    if (selectedIndex > 4) selectedIndex = 4;
                    if (previousIndex != selectedIndex) {
                        previousIndex = selectedIndex;
                    } else {
                        keyPressed(-6);
                    }
                }
                return null;
            } else if (state == 60 || state == 110) {
                for (int i = 0; i < 2; i++) {
                    // Each hit box is 40 pixels wide around a slot centre at one third or two
                    // thirds of the width, starting at the panel top that paint computes the same
                    // way.
                    if (MainCanvas.hitTest(touches, MainCanvas.screenWidth / 3 * (i + 1) - 20, MainCanvas.screenHeight / 2 - MainCanvas.screenHeight * 3 / 10, 40, 100)) {
                        selectedSlot = i;
                        if (previousIndex == i) {
                            keyPressed(-6);
                        } else {
                            previousIndex = selectedSlot;
                        }
                    }
                }
            } else if (state == 80) {
                for (int i = 0; i < characterCount; i++) {
                    // Slot centres sit at width / (characterCount + 1) * (i + 1), so three slots
                    // on a 240-wide screen are at 60, 120 and 180.
                    if (MainCanvas.hitTest(touches, MainCanvas.screenWidth / (characterCount + 1) * (i + 1) - 20, MainCanvas.screenHeight / 2 - MainCanvas.screenHeight * 3 / 10, 40, 100)) {
                        selectedSlot = i;
                        if (previousIndex == i) {
                            keyPressed(-6);
                        } else {
                            previousIndex = selectedSlot;
                        }
                    }
                }
            }
            if (MainCanvas.isLeftSoftKey(touches)) {
                keyPressed(-6);
            } else if (MainCanvas.isRightSoftKey(touches)) {
                keyPressed(-7);
            }
        } else if (MainCanvas.heldPoint != null) {
            // Clearing heldPoint and holdTicks stops the same hold from confirming again on the
            // next call.
            if (state == 0 && MainCanvas.hitTest(MainCanvas.heldPoint, 3, 180, 82, 315) && MainCanvas.holdTicks > 7 && MainCanvas.scriptProcessor.subScreens.size() == 0) {
                keyPressed(-6);
                MainCanvas.heldPoint = null;
                MainCanvas.holdTicks = 0;
            }
        } else {
            dialogTouched = 1;
        }
        return dialogTouched != 0 ? touches : null;
    }

    /**
     * Scans the queue and hands each String element to handleMessage, leaving array elements in
     * place. A handled message is removed and the scan stays at the same index, which now holds
     * the next element; an unhandled message is stepped over. A negative result stops the scan and
     * is returned; otherwise 0 is returned.
     */
    public final byte processMessages(Vector pendingMessages) {
        String msg = null;
        int i = 0;
        while (i < pendingMessages.size()) {
            byte result = 0;
            Object element = pendingMessages.elementAt(i);
            if (!element.getClass().isArray()) {
                msg = (String) element;
                result = handleMessage(msg);
            }
            if (result != 0) {
                // The size check guards the removal in case handling shrank the vector.
                if (pendingMessages.size() > i) {
                    pendingMessages.removeElementAt(i);
                }
                if (result < 0) {
                    return result;
                }
            } else {
                i++;
            }
        }
        return 0;
    }

    /**
     * Matches msg by prefix. Returns 1 when the message was consumed and 0 when it is not for this
     * screen.
     */
    private byte handleMessage(String msg) {
        if (msg.startsWith("back")) {
            selectedIndex = 0;
            state = 0;
            return 1;
        } else if (msg.startsWith("setted")) {
            return 1;
        } else if (msg.startsWith("<logon")) {
            // A logon reply without a character-30 separator drops back to the cover menu.
            int cut = msg.indexOf(30);
            if (cut == -1) {
                state = 0;
            } else {
                msg.substring(6, cut);
                msg.substring(cut + 1);
            }
            return 1;
        } else if (msg.startsWith("<r>charset")) {
            parseCharacterList(msg);
            MainCanvas.pendingWait = -1;
            return 1;
        } else if (msg.startsWith("<r>finish_getua")) {
            if (MainCanvas.lineUrl != null) {
                applyLine(MainCanvas.getConfig("borough"), MainCanvas.lineUrl);
            } else if (isGuest) {
                String area = MainCanvas.getConfig("borough");
                MainCanvas.pendingMessages.addElement(area);
            } else {
                applyLine(MainCanvas.getConfig("borough"), null);
                MainCanvas.sendCommand("\u001bselectLine" + lineNumber);
            }
            return 1;
        } else if (msg.startsWith("<r>create")) {
            // A create reply returns to the gender choice, and a "no" anywhere after its first
            // character marks the attempt as failed.
            resetCharacterList();
            MainCanvas.pendingWait = -1;
            if (msg.indexOf("no") > 0) {
                createFailed = true;
            }
            return 1;
        } else if (msg.startsWith("<name")) {
            // Anything after "<name" is the typed name and is sent as "<create>code:name". An
            // empty name returns to the gender choice.
            if (msg.length() > 5) {
                newName = msg.substring(5);
                MainCanvas.sendCommand("<create>" + selectedId + ":" + newName);
                state = 60;
                MainCanvas.pendingWait = 60;
            } else {
                resetCharacterList();
            }
            return 1;
        } else if (msg.startsWith("<r>cnt")) {
            MainCanvas.pendingWait = -1;
            return 1;
        } else if (msg.startsWith("selectM")) {
            gender = 2;
            MainCanvas.reconnect();
            return 1;
        } else if (msg.startsWith("selectW")) {
            gender = 1;
            MainCanvas.reconnect();
            return 1;
        } else if (msg.startsWith("sendData1")) {
            MainCanvas.reconnect();
            return 1;
        } else if (msg.startsWith("sendData2")) {
            MainCanvas.reconnect();
            return 1;
        } else {
            if (msg.startsWith("selectLine")) {
                lineNumber = Integer.parseInt(msg.substring(10));
                char lineChar;
                // Lines from 10 map to letters, so 11 becomes 'b'. Lower lines map to digits, so
                // 3 becomes '3'. lineUrl must be non-null and at least four characters long.
                if (lineNumber >= 10) {
                    lineChar = (char) (97 + (lineNumber - 10));
                } else {
                    lineChar = (char) (48 + lineNumber);
                }
                // the fourth character of the line url selects the line
                char[] urlChars = MainCanvas.lineUrl.toCharArray();
                urlChars[3] = lineChar;
                MainCanvas.lineUrl = new String(urlChars);
                // A guest, or a player with both the usr and pwd records, reconnects at once.
                // Otherwise a menu asks for a gender and offers another server through the borough
                // tag.
                String uid = MainCanvas.getRecord("usr");
                String sid = MainCanvas.getRecord("pwd");
                if (isGuest || uid != null && sid != null) {
                    MainCanvas.reconnect();
                } else {
                    MainCanvas.pendingMessages.addElement("<menu(b)>你当前在" + areaName + lineNumber + "线，请选性别|[\u001bselectW]{.54}美女|[\u001bselectM]{.53}帅哥|[\u001cborough]{info}选择其他服务器");
                }
                return 1;
            } else if (msg.startsWith("updateLine")) {
                // Refreshing the line status reopens the client ua request and sets pendingWait to
                // 1. Because 0 is returned, processMessages steps over this message instead of
                // removing it.
                ScriptProcessor.openClientUa(0, null);
                MainCanvas.pendingWait = 1;
            }
            return 0;
        }
    }

    /**
     * Loads the sheet for code into the first empty one of the three slots; when all slots are
     * full, the sheet is dropped.
     */
    private void addCharacter(String code) {
        SpriteSheet newSheet = MainCanvas.loadSpriteSheet(code);
        for (int i = 0; i < characters.length; i++) {
            if (characters[i] == null) {
                characters[i] = newSheet;
                break;
            }
        }
    }

    /**
     * Sets up state 60 with the two gender sheets and their labels in slots 0 and 1, clearing any
     * listed characters.
     */
    private void resetCharacterList() {
        characters = new SpriteSheet[3];
        names = new String[3];
        addCharacter("54");
        addCharacter("53");
        names[0] = "【女性】";
        names[1] = "【男性】";
        selectedSlot = 0;
        state = 60;
    }

    /**
     * Stores data for the back key, then fills slots from its tokens split on "|[", taking each
     * sprite code from character 3 up to the first ':'. At most three tokens fit. With fewer than
     * three, one more slot holds the new-character placeholder with sheet "22", so a single
     * character gives characterCount 2.
     */
    private void parseCharacterList(String data) {
        serverData = data;
        names = new String[3];
        characters = new SpriteSheet[3];
        int index = 0;
        MainCanvas.canvas.tokenize(data, 11, "|[");
        String token;
        while ((token = MainCanvas.canvas.nextToken()) != null) {
            names[index] = token;
            addCharacter(token.substring(3, token.indexOf(":")));
            index++;
        }
        if (index >= 3) {
            characterCount = 3;
        } else {
            characterCount = index + 1;
            names[index] = "【新建角色】";
            addCharacter("22");
        }
        selectedSlot = 0;
        state = 80;
    }

    /**
     * Animates particles cut from coverImages[1]. A particle with countdown 0 is respawned;
     * otherwise it moves sideways by its drift each frame until the countdown reaches 1, when both
     * the countdown and the drift are re-rolled. Each frame it also falls by randomInt(1, 6), and
     * once below the screen its countdown is zeroed so it respawns on the next frame.
     */
    private void drawParticles(Graphics g) {
        for (int i = 0; i < particles.length; i++) {
            if (particles[i][0] == 0) {
                particles[i][0] = MainCanvas.randomInt(6, 16);
                particles[i][1] = MainCanvas.randomInt(0, 4);
                particles[i][4] = MainCanvas.randomInt(-3, 7);
                if (firstDraw) {
                    particles[i][2] = 0 + MainCanvas.randomInt(0, MainCanvas.screenWidth);
                    particles[i][3] = 0 + MainCanvas.randomInt(0, MainCanvas.screenHeight);
                } else {
                    particles[i][2] = 0 + MainCanvas.randomInt(30, 90);
                    particles[i][3] = 0 + MainCanvas.randomInt(0, 20);
                }
            }
            if (particles[i][0] > 1) {
                particles[i][2] += particles[i][4];
                particles[i][0]--;
            } else {
                particles[i][0] = MainCanvas.randomInt(6, 16);
                particles[i][4] = MainCanvas.randomInt(-3, 7);
            }
            particles[i][3] += MainCanvas.randomInt(1, 6);
            // The 11 by 10 clip shows one cell of the strip; frame 2 draws the image 22 pixels
            // further left, so its third cell lands in the clip.
            g.setClip(particles[i][2], particles[i][3], 11, 10);
            g.drawImage(coverImages[1], particles[i][2] - particles[i][1] * 11, particles[i][3], 20);
            if (particles[i][3] > MainCanvas.screenHeight) {
                particles[i][0] = 0;
            }
        }
        if (firstDraw) {
            firstDraw = false;
        }
    }

    /**
     * While a sub-screen is open, only the background is drawn unless the state is 80. Otherwise
     * state 0 draws the intro and the version. States 60, 80 and 110 draw a title bar and a black
     * panel of slots, with the selected slot on the charback image, showing frame 1 and its name.
     */
    public final void paint(Graphics g) {
        if (MainCanvas.scriptProcessor.subScreens.size() > 0 && state != 80) {
            drawBackground(g);
        } else {
            if (animTick < 15) {
                animTick++;
            } else {
                animTick = 0;
            }
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (state == 0) {
                drawIntro(g);
                String ver = "V" + version;
                // Anchor 24 is TOP | RIGHT, so the version is drawn against the right edge, 3
                // pixels in.
                MainCanvas.drawSmallText(g, MainCanvas.screenWidth - 3, 2, ver, 24);
            } else {
                drawBackground(g);
                int panelX, panelY, panelW, panelH;
                String texts, msg;
                if (state == 60 || state == 110) {
                    msg = "选择角色性别";
                    int startX = MainCanvas.screenWidth / 3;
                    // The panel covers the middle three fifths of the height: a height of 320
                    // gives panelY 64 and panelH 192. The title bar sits 30 pixels above the
                    // panel.
                    panelH = MainCanvas.screenHeight * 3 / 5;
                    panelY = MainCanvas.screenHeight / 2 - MainCanvas.screenHeight * 3 / 10;
                    panelX = 3;
                    panelW = MainCanvas.screenWidth - 6;
                    MainCanvas.canvas.drawPanel(g, panelX, panelY - 30, panelW, 28);
                    MainCanvas.drawText(g, MainCanvas.screenWidth / 2, panelY - 22, msg, 16777215, 17);
                    MainCanvas.canvas.drawArrow(g, MainCanvas.screenWidth / 2 - MainCanvas.charWidth / 2 * 3 - 16, panelY - 22, 0, false);
                    MainCanvas.canvas.drawArrow(g, MainCanvas.screenWidth / 2 + MainCanvas.charWidth / 2 * 3, panelY - 22, 0, false);
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    g.setColor(0);
                    g.fillRect(panelX, panelY, panelW, panelH);
                    MainCanvas.canvas.drawPanel(g, panelX, panelY, panelW, panelH);
                    for (int idx = 0; idx < 2; idx++) {
                        if (idx == selectedSlot) {
                            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                            g.drawImage(MainCanvas.getImage("charback"), startX * (idx + 1), panelY + 1, 17);
                            characters[idx].drawFrame(g, startX * (idx + 1) - 8, panelY + 85, 1, MainCanvas.frameCount / 2);
                            MainCanvas.drawText(g, startX * (idx + 1), panelY + 95, names[idx], 16777215, 17);
                        } else {
                            // unselected characters use the sprite whose code is offset by 7
                            MapWalker.lookupSprite(Integer.parseInt(characters[idx].code) + 7 + "").drawFrame(g, startX * (idx + 1) - 8, panelY + 85, 0, MainCanvas.frameCount / 2);
                        }
                    }
                    MainCanvas.buttonIndexA = 34;
                    MainCanvas.buttonIndexB = 35;
                    // The back label appears only once a list exists, matching the -7 handling in
                    // keyPressed.
                    if (serverData == null) {
                        MainCanvas.canvas.drawSoftKeys(g, "确定", null, false);
                    } else {
                        MainCanvas.canvas.drawSoftKeys(g, "确定", "返回", false);
                    }
                } else if (state == 80) {
                    msg = "请选择人物 ";
                    panelH = MainCanvas.screenHeight * 3 / 5;
                    panelY = MainCanvas.screenHeight / 2 - MainCanvas.screenHeight * 3 / 10;
                    panelX = 3;
                    panelW = MainCanvas.screenWidth - 6;
                    MainCanvas.canvas.drawPanel(g, panelX, panelY - 30, panelW, 28);
                    MainCanvas.drawText(g, MainCanvas.screenWidth / 2, panelY - 22, msg, 16777215, 17);
                    MainCanvas.canvas.drawArrow(g, MainCanvas.screenWidth / 2 - MainCanvas.charWidth / 2 * 3 - 16, panelY - 22, 0, false);
                    MainCanvas.canvas.drawArrow(g, MainCanvas.screenWidth / 2 + MainCanvas.charWidth / 2 * 3, panelY - 22, 0, false);
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    g.setColor(0);
                    g.fillRect(panelX, panelY, panelW, panelH);
                    MainCanvas.canvas.drawPanel(g, panelX, panelY, panelW, panelH);
                    for (int idx = 0; idx < characterCount; idx++) {
                        // Each name is shown from after its first ':', so the leading part that
                        // holds the sprite code is not drawn.
                        msg = names[idx];
                        if (msg != null) {
                            texts = msg.substring(msg.indexOf(":") + 1);
                            if (idx == selectedSlot) {
                                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                                g.drawImage(MainCanvas.getImage("charback"), MainCanvas.screenWidth / (characterCount + 1) * (idx + 1), panelY + 1, 17);
                                // The placeholder uses its own sheet whether selected or not,
                                // while other unselected characters use the sprite 7 codes higher.
                                // Unselected entries are drawn 5 pixels higher than the selected
                                // one.
                                if (texts.equals("【新建角色】")) {
                                    characters[idx].drawFrame(g, MainCanvas.screenWidth / (characterCount + 1) * (idx + 1) - 8, panelY + 85, 0, MainCanvas.frameCount / 2);
                                } else {
                                    characters[idx].drawFrame(g, MainCanvas.screenWidth / (characterCount + 1) * (idx + 1) - 8, panelY + 85, 1, MainCanvas.frameCount / 2);
                                }
                                MainCanvas.drawText(g, MainCanvas.screenWidth / (characterCount + 1) * (idx + 1), panelY + 95, texts, 16777215, 17);
                            } else {
                                if (texts.equals("【新建角色】")) {
                                    characters[idx].drawFrame(g, MainCanvas.screenWidth / (characterCount + 1) * (idx + 1) - 8, panelY + 80, 0, MainCanvas.frameCount / 2);
                                } else {
                                    MapWalker.lookupSprite(Integer.parseInt(characters[idx].code) + 7 + "").drawFrame(g, MainCanvas.screenWidth / (characterCount + 1) * (idx + 1) - 8, panelY + 80, 0, MainCanvas.frameCount / 2);
                                }
                            }
                        }
                    }
                    MainCanvas.buttonIndexA = 34;
                    MainCanvas.buttonIndexB = 35;
                    MainCanvas.canvas.drawSoftKeys(g, "确定", "返回", false);
                }
            }
        }
    }

    /**
     * Slides the menu in from the left: slideX = 160 - 35 * introTimer runs from -120 at timer 8
     * to 160 at 0, and only then is the row cursor drawn. coverImages[5] is drawn over the full
     * menu image coverImages[4], clipped to the selected row's 20-pixel band, which highlights
     * that row.
     */
    private void drawIntro(Graphics g) {
        if (introTimer > 0) {
            introTimer--;
        }
        int slideX = 160 - 35 * introTimer;
        g.drawImage(coverImages[0], 0, 0, 20);
        if (introTimer == 0) {
            g.drawImage(coverImages[2], 130, 208 + selectedIndex * 20, 20);
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.drawImage(coverImages[4], slideX, 210, 20);
        g.setClip(0, 209 + selectedIndex * 20, MainCanvas.screenWidth, 20);
        g.drawImage(coverImages[5], slideX, 210, 20);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawEffect(g, 80, 95, 0);
        drawParticles(g);
    }

    /**
     * Each spark draws one frame of a horizontal strip, shifted right by offsetX and
     * clipped to width pixels, and sparks[i][0] picks the frame.
     */
    private void drawEffect(Graphics g, int x, int y, int type) {
        // Each call advances every spark by one frame; after frame 7 the spark restarts at
        // randomInt(-3, 0) with new offsets within 25 pixels. A negative frame moves the strip
        // right of its clip: for type 0 at frame -1 the image starts 55 + 2 = 57 pixels into a
        // 55-wide clip, so nothing shows and the spark is delayed.
        int startX = 0; int startY = 0; int width = 0; int offsetX = 0;
        if (type == 0) {
            startX = x - 22;
            startY = y - 37;
            width = 55;
            offsetX = 2;
        } else if (type == 1) {
            startX = x - 17;
            startY = y - 22;
            width = 34;
            offsetX = -24;
        } else if (type == 2) {
            startX = x - 11;
            startY = y - 15;
            width = 22;
            offsetX = 6;
        }
        for (int i = 0; i < sparks.length; i++) {
            g.setClip(startX + sparks[i][1], startY + sparks[i][2], width, 100);
            if (type == 2) {
                g.drawImage(coverImages[2], startX + sparks[i][1] - width * sparks[i][0] + offsetX, startY + sparks[i][2], 20);
            } else {
                g.drawImage(coverImages[3], startX + sparks[i][1] - width * sparks[i][0] + offsetX, startY + sparks[i][2], 20);
            }
            sparks[i][0]++;
            if (sparks[i][0] >= 8) {
                sparks[i][0] = MainCanvas.randomInt(-3, 0);
                sparks[i][1] = MainCanvas.randomInt(-25, 25);
                sparks[i][2] = MainCanvas.randomInt(-25, 25);
            }
        }
    }

    /**
     * Draws cover image 0 and the version, then has the canvas draw tou7 over the whole screen.
     */
    private void drawBackground(Graphics g) {
        g.drawImage(coverImages[0], 0, 0, 20);
        MainCanvas.drawSmallText(g, MainCanvas.screenWidth - 3, 2, "V" + version, 24);
        MainCanvas.canvas.drawBackground(g, "tou7", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    // picks an index at random, each digit of weightStr being the weight of its position
    private int pickWeighted(String weightStr) {
        // Each weight is a character minus '0'. For weights "352" the total is 10, so rand =
        // |nextInt % 10| lies in 0 to 9. The running sums 3, 8 and 10 then map rand 0-2 to index
        // 0, 3-7 to index 1 and 8-9 to index 2. A null string, or weights that sum to 0, yield 0.
        if (weightStr != null) {
            int totalWeight = 0;
            int i = 0;
            while (i < weightStr.length()) {
                totalWeight += weightStr.charAt(i) - 48;
                i++;
            }
            if (totalWeight == 0) totalWeight = 1;
            int rand = Math.abs(random.nextInt() % totalWeight);
            int accumulated = 0;
            int j = 0;
            while (j < weightStr.length()) {
                accumulated += weightStr.charAt(j) - 48;
                if (accumulated > rand) return j;
                j++;
            }
        }
        return 0;
    }

    /**
     * Returns entry index of the text after the first '>' split on "|[". It returns null when the
     * entry count differs from expectedLen, so the "(sr:" digits must match the number of entries
     * exactly.
     */
    private static String extractField(String tagStr, int index, int expectedLen) {
        String content = tagStr.substring(tagStr.indexOf(">") + 1);
        String[] parts = MainCanvas.split(content, "|[");
        // a leading part without ']' is a title, not an entry
        if (parts[0].indexOf(']') > 0) {
            if (expectedLen != parts.length) return null;
            return parts[index];
        } else {
            if (expectedLen != parts.length - 1) return null;
            return parts[index + 1];
        }
    }

    // returns the text between needle and the following ')', or null
    private static String findTagValue(String haystack, String needle) {
        // For "<x(sr:352)>" with needle "(sr:" this returns "352"; a missing needle, or an empty
        // value such as "(sr:)", gives null.
        int start = haystack.indexOf(needle);
        int end = haystack.indexOf(")", start);
        if (start < 0 || end <= start + needle.length()) return null;
        return haystack.substring(start + needle.length(), end);
    }

    private String resolveRedirect(String server) {
        String weightStr = findTagValue(server, "(sr:");
        int chosenIdx = pickWeighted(weightStr);
        String selected = extractField(server, chosenIdx, weightStr.length());
        String key = null;
        if (selected.startsWith("\u001c")) {
            key = selected.substring(1, selected.indexOf(']'));
            return resolveRedirect(MainCanvas.getConfig(key));
        }
        pickedIndex = chosenIdx;
        return server;
    }

    private static String[] extractTags(String text) {
        int idx = 0;
        Vector results = new Vector();
        int openBracket;
        int closeBracket;
        while ((openBracket = text.indexOf("\u001c", idx)) >= 0 && (closeBracket = text.indexOf("]", openBracket)) >= 0) {
            results.addElement(text.substring(openBracket + 1, closeBracket));
            idx = closeBracket + 1;
        }
        String[] arr = new String[results.size()];
        results.copyInto(arr);
        return arr;
    }

    /**
     * Looks for the first three characters of url in data, then in each text named by its tags. A
     * match at position 0 does not count. With no match anywhere, data itself is returned.
     */
    private String findLineData(String data, String url) {
        // The search goes depth-first through the referenced texts, and a match found in a nested
        // text returns that nested text, not data.
        int pos = data.indexOf(url.substring(0, 3));
        if (pos > 0) return data;
        String[] tags = extractTags(data);
        for (int i = 0; i < tags.length; i++) {
            String found = findLineData(MainCanvas.getConfig(tags[i]), url);
            if (found.indexOf(url.substring(0, 3)) > 0) return found;
        }
        return data;
    }

    /**
     * Without url, this resolves weighted redirects and reads the chosen entry: areaName is the
     * text after ']' and lineUrl the text between its first character and ']'. It then picks
     * lineNumber at random among that entry's lines. With url, it finds the text that holds the
     * url's first three characters and shows a menu of that entry's lines.
     */
    private void applyLine(String serverText, String url) {
        if (url == null) {
            String resolved = resolveRedirect(serverText);
            String probability = findTagValue(resolved, "(sr:");
            int chosen = pickedIndex;
            String entry = extractField(resolved, chosen, probability.length());
            int closeBracket = entry.indexOf(']');
            areaName = entry.substring(closeBracket + 1);
            MainCanvas.lineUrl = entry.substring(1, closeBracket);
            String numStr = findTagValue(resolved, "(line:");
            String[] parts = MainCanvas.split(numStr, ",");
            // Each group of the "(line:" tag has one status digit per line, so for
            // "(line:3120,41)" with entry 1, the group "41" gives two lines and lineNumber becomes
            // 1 or 2.
            int total = parts[chosen].length();
            lineNumber = Math.abs(random.nextInt() % total) + 1;
        } else {
            String lineResolved = findLineData(serverText, url);
            int lineStart = lineResolved.indexOf("(line:");
            int lineEnd = lineResolved.indexOf(")", lineStart);
            lineData = lineResolved.substring(lineStart + "(line:".length(), lineEnd);
            String[] items = MainCanvas.split(lineResolved, "|[");
            String linePrefix = url.substring(0, 3);
            // idx counts the parts of the split text. When items[0] does not start with "|[", idx
            // is reduced by one so that it indexes lineData's groups; with no matching entry, idx
            // stays 1 and then becomes 0.
            int idx = 1;
            for (int i = 0; i < items.length; i++) {
                String item = items[i].substring(1);
                if (item.startsWith(linePrefix)) {
                    idx = i;
                    break;
                }
            }
            if (!items[0].startsWith("|[")) {
                idx -= 1;
            }
            lineCode = MainCanvas.split(lineData, ",")[idx];
            showLineMenu(lineCode);
        }
    }

    /**
     * With no codes this reconnects directly. Otherwise it lists every line sorted by status
     * digit, with an item that selects the line's original 1-based number, colored by
     * lineColorCodes and labeled by statusLabels, and then adds a refresh item. The items are read
     * from the static lineCode after sorting; codes only sets the count and the empty case.
     */
    public static void showLineMenu(String codes) {
        if (codes == null || codes.length() == 0) {
            MainCanvas.reconnect();
        } else {
            StringBuffer sb = new StringBuffer("<menu(g:a)(b)>选线列表:");
            int[] original = sortLineCodes();
            for (int i = 0; i < codes.length(); i++) {
                int statusIdx = lineCode.charAt(i) - 48;
                sb.append("|[\u001bselectLine" + original[i] + "]\u001b" + lineColorCodes[statusIdx] + original[i] + "线(" + statusLabels[statusIdx] + ")");
            }
            sb.append("|[\u001bupdateLine]刷新各线状态");
            MainCanvas.pendingMessages.addElement(sb.toString());
        }
    }

    // sorts the line status digits ascending and returns the 1-based line numbers in the new order
    private static int[] sortLineCodes() {
        char[] chars = lineCode.toCharArray();
        int[] indices = new int[lineCode.length()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i + 1;
        }
        int minLine = 1;
        for (int i = 0; i < chars.length; i++) {
            int minIdx = i;
            char minChar = chars[i];
            for (int j = i + 1; j < chars.length; j++) {
                if (chars[j] < minChar) {
                    minIdx = j;
                    minChar = chars[j];
                    minLine = indices[j];
                }
            }
            if (minIdx != i) {
                char tmpCh = chars[i];
                chars[i] = chars[minIdx];
                chars[minIdx] = tmpCh;
                int tmpIdx = indices[i];
                indices[i] = minLine;
                indices[minIdx] = tmpIdx;
            }
        }
        // lineCode is replaced by the sorted digits, so showLineMenu reads each status at the same
        // position as its returned line number.
        lineCode = new String(chars);
        return indices;
    }
}
