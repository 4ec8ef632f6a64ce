/*
 * Works as a full-screen overlay that plays map-change effects and a loading screen, chosen by the
 * mode passed to the constructor. Each paint call draws one frame for the current mode and then
 * increments frame, so frame counts paints. When an effect finishes, the overlay removes itself
 * from MainCanvas.scriptProcessor.subScreens and may queue a follow-up. Mode 1 ends by adding a
 * mode 100 loading screen and, in some cases, a shared dialog. After 200 paints, mode 100 adds
 * mode 0, which fades back in. Modes 3, 5 and 7 set the static transitioning flag while they run.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapTransition implements CanvasScreen {
    public static boolean transitioning;
    public int mode;
    public int stepSize;
    public int speed;
    public int frameLimit;
    public int timeoutCounter;
    /**
     * Shared between instances: mode 1 creates it, mode 100 draws it and mode 0 clears it.
     */
    public static MenuView dialog;
    public int frame;
    public String mapName;
    public int[] mapIds;
    public int[] mapCodes;
    public int[] mapCodeList;
    public static int pendingState;
    /**
     * Set by each mode 100 paint, so that the next mode 0 paint can draw the loading bar full
     * before the fade-in starts.
     */
    public static boolean progressShown;
    public static MapTransition instance;

    /**
     * The field defaults (60-pixel bands, 12 pixels per frame, a limit of 5 frames) apply to every
     * mode. Only mode 100 does more work here: it picks the name of a map sprite to show while
     * loading.
     */
    public MapTransition(int modeValue) {
        this.mode = 5;
        this.stepSize = 60;
        this.speed = 12;
        this.frameLimit = 5;
        this.timeoutCounter = 0;
        // Sorted in ascending order of code / 10, which the merge walk below depends on. code / 10
        // is compared with a map id, and a nonzero last digit selects a letter suffix.
        this.mapCodes = new int[]{1011, 1021, 1033, 1053, 1051, 1061, 1071, 1080, 1100, 1112,
            1123, 1142, 1152, 1162, 1171, 1172, 1192, 1212, 1222, 1232,
            1243, 1251, 1290, 1300, 1400, 1410, 1562, 1580, 1590, 1600,
            1610, 1620, 1630, 1652, 1672, 1680, 1700, 1720, 1732, 1772,
            1780, 1790, 1810, 2370, 2380, 2391, 2400, 2410, 2420, 2430,
            2440, 2450, 2460, 2470, 2480, 2490, 2500, 2510, 2520, 2530,
            2540, 2550, 2560, 3010, 3020, 3030, 3050, 3070, 3100, 20530};
        MapTransition.instance = this;
        this.mode = modeValue;
        this.frame = 0;
        this.timeoutCounter = 0;
        if (this.mode == 100) {
            int codeIdx = 0;
            // Only the even positions of MapWalker.recentBytes are read, and each one is parsed as
            // a decimal id.
            if (MapWalker.recentBytes.size() > 0) {
                this.mapIds = new int[MapWalker.recentBytes.size() / 2];
                for (int i = 0; i < MapWalker.recentBytes.size(); i += 2) {
                    this.mapIds[i / 2] = Integer.parseInt((String) MapWalker.recentBytes.elementAt(i));
                }
                int minIdx;
                int len = this.mapIds.length;
                // Selection sort puts the ids in ascending order, so that both lists can be walked
                // once, side by side.
                for (int i2 = 0; i2 < len - 1; i2++) {
                    minIdx = i2;
                    for (int j = i2 + 1; j < len; j++) {
                        if (this.mapIds[minIdx] > this.mapIds[j]) {
                            minIdx = j;
                        }
                    }
                    if (i2 != minIdx) {
                        int temp = this.mapIds[i2];
                        this.mapIds[i2] = this.mapIds[minIdx];
                        this.mapIds[minIdx] = temp;
                    }
                }
                this.mapCodeList = new int[this.mapIds.length + 4];
                int matchIdx = 0;
                // Codes whose id is at most the current map id are kept when they are equal, and
                // the walk moves on. A larger code id moves the walk to the next map id. With ids
                // [105, 117], codes 1053 and 1051 are kept, 1061 moves the walk on to 117, and
                // 1171 and 1172 are kept. A duplicate id adds nothing twice, because those codes
                // have already been passed.
                for (int mapIdx = 0; mapIdx < this.mapCodes.length; mapIdx++) {
                    if (this.mapCodes[mapIdx] / 10 <= this.mapIds[matchIdx]) {
                        if (this.mapCodes[mapIdx] / 10 == this.mapIds[matchIdx]) {
                            this.mapCodeList[codeIdx++] = this.mapCodes[mapIdx];
                        }
                    } else {
                        // retry the same code against the next (larger) map id
                        mapIdx--;
                        matchIdx++;
                    }
                    if (matchIdx >= this.mapIds.length) {
                        break;
                    }
                }
            }
            int codeCount = codeIdx;
            if (codeCount > 0) {
                int pick = MainCanvas.randomInt(0, codeCount);
                int code;
                // A nonzero last digit becomes a letter (1 as 'a', 2 as 'b'), so 1172 gives "117b"
                // while 1080 gives "108".
                if ((code = this.mapCodeList[pick]) % 10 != 0) {
                    this.mapName = code / 10 + "" + ((char) (((code % 10) + 'a') - 1));
                    return;
                }
                this.mapName = code / 10 + "";
            } else if (MainCanvas.frameCount % 2 == 0) {
                this.mapName = "54";
            } else {
                this.mapName = "53";
            }
        }
    }

    /**
     * This overlay does nothing with the other CanvasScreen calls: pointer input yields null,
     * messages report 0, and keys pass through unchanged.
     */
    public final int[] handlePointer(int[] keys) {
        return null;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0);
        switch (this.mode) {
            case 0:
                // Fade-in: a black screen first, then three overlay images in order. On the fifth
                // paint the overlay removes itself and drops the shared dialog.
                if (this.frame == 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    if (progressShown) {
                        g.setColor(0xffffff);
                        g.drawRoundRect(30, MainCanvas.screenHeight - 20, MainCanvas.screenWidth - 60, 5, 5, 5);
                        g.setColor(0xff0000);
                        // A width of screenWidth - 59 fills the bar completely, finishing the
                        // partial bar that mode 100 left.
                        g.fillRoundRect(31, MainCanvas.screenHeight - 19, MainCanvas.screenWidth - 59, 4, 5, 5);
                    }
                    progressShown = false;
                } else if (this.frame == 1) {
                    MainCanvas.canvas.drawBackground(g, "tou7", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                } else if (this.frame == 2) {
                    MainCanvas.canvas.drawBackground(g, "tou5", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                } else if (this.frame == 3) {
                    MainCanvas.canvas.drawBackground(g, "tou3", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                } else {
                    MainCanvas.scriptProcessor.subScreens.removeElement(this);
                    dialog = null;
                }
                break;
            case 1:
                // The same three images in reverse order. On frame 3 it blacks the screen and
                // replaces itself with a mode 100 loading screen.
                if (this.frame == 0) {
                    MainCanvas.canvas.drawBackground(g, "tou3", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                } else if (this.frame == 1) {
                    MainCanvas.canvas.drawBackground(g, "tou5", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                } else if (this.frame == 2) {
                    MainCanvas.canvas.drawBackground(g, "tou7", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    MainCanvas.scriptProcessor.subScreens.removeElement(this);
                    Vector actions = MainCanvas.canvas.tokens;
                    int actionCount = actions.size();
                    MainCanvas.scriptProcessor.subScreens.addElement(new MapTransition(100));
                    // A dialog is made only when there are tokens and no pending bubbles. The
                    // token shown is frameCount modulo the token count, so with 4 tokens and
                    // frameCount 10 it is token 2.
                    if (actionCount > 0 && MainCanvas.scriptProcessor.pendingBubbles.size() == 0) {
                        dialog = new MenuView(4);
                        dialog.addItems((String) actions.elementAt(MainCanvas.frameCount % actionCount), '0', 100);
                    }
                }
                break;
            case 2:
                // Opening wipe in columns stepSize wide. Column i starts shrinking at frame i: its
                // left edge moves right by speed each frame and its width falls toward zero. With
                // 60 and 12, column 0 is 60 wide at frame 0, 48 wide at x 12 at frame 1, and gone
                // at frame 5. Before frame i a column's width exceeds stepSize, so it still covers
                // its area.
                for (int i = 0; i < MainCanvas.screenWidth / this.stepSize + 1; i++) {
                    g.fillRect((this.frame - i) * this.speed + i * this.stepSize, 0, (this.stepSize - (this.frame - i) * this.speed) < 0 ? 0 : (this.stepSize - (this.frame - i) * this.speed), MainCanvas.screenHeight);
                }
                if (this.frame >= this.frameLimit) {
                    MainCanvas.scriptProcessor.subScreens.removeElement(this);
                }
                break;
            case 3:
                transitioning = true;
                // Closing wipe: once frame passes i, column i grows from its left edge by speed
                // per frame, up to stepSize. At frameLimit the flag is cleared, a message goes to
                // the front of MainCanvas.pendingMessages, and the overlay leaves.
                for (int i = 0; i < MainCanvas.screenWidth / this.stepSize + 1; i++) {
                    if (this.frame - i > 0) {
                        g.fillRect(i * this.stepSize, 0, ((this.frame - i) * this.speed < this.stepSize ? (this.frame - i) * this.speed : this.stepSize), MainCanvas.screenHeight);
                    }
                }
                if (this.frame >= this.frameLimit) {
                    transitioning = false;
                    MainCanvas.pendingMessages.insertElementAt("<r>rombat", 0);
                    MainCanvas.scriptProcessor.subScreens.removeElement(this);
                }
                break;
            case 4:
                // Mode 2 turned sideways: rows slide down and shrink.
                for (int i = 0; i < MainCanvas.screenHeight / this.stepSize + 1; i++) {
                    g.fillRect(0, (this.frame - i) * this.speed + i * this.stepSize, MainCanvas.screenWidth, (this.stepSize - (this.frame - i) * this.speed) < 0 ? 0 : (this.stepSize - (this.frame - i) * this.speed));
                }
                if (this.frame >= this.frameLimit) {
                    MainCanvas.scriptProcessor.subScreens.removeElement(this);
                }
                break;
            case 5:
                transitioning = true;
                // Mode 3 turned sideways: rows grow downward.
                for (int i = 0; i < MainCanvas.screenHeight / this.stepSize + 1; i++) {
                    if (this.frame - i > 0) {
                        g.fillRect(0, i * this.stepSize, MainCanvas.screenWidth, ((this.frame - i) * this.speed < this.stepSize ? (this.frame - i) * this.speed : this.stepSize));
                    }
                }
                if (this.frame >= this.frameLimit) {
                    transitioning = false;
                    MainCanvas.pendingMessages.insertElementAt("<r>rombat", 0);
                    MainCanvas.scriptProcessor.subScreens.removeElement(this);
                }
                break;
            case 6:
                // Opens from the middle: for band i, one rectangle above screenHeight / 2 and one
                // below it move away from the centre by speed per frame while they shrink, as in
                // mode 2.
                for (int i = 0; i < MainCanvas.screenHeight / this.stepSize / 2 + 1; i++) {
                    g.fillRect(0, (MainCanvas.screenHeight / 2 - i * this.stepSize - (this.frame - i) * this.speed) - ((this.stepSize - (this.frame - i) * this.speed) < 0 ? 0 : (this.stepSize - (this.frame - i) * this.speed)), MainCanvas.screenWidth, ((this.stepSize - (this.frame - i) * this.speed) < 0 ? 0 : (this.stepSize - (this.frame - i) * this.speed)));
                    g.fillRect(0, MainCanvas.screenHeight / 2 + i * this.stepSize + (this.frame - i) * this.speed, MainCanvas.screenWidth, ((this.stepSize - (this.frame - i) * this.speed) < 0 ? 0 : (this.stepSize - (this.frame - i) * this.speed)));
                }
                if (this.frame >= this.frameLimit) {
                    MainCanvas.scriptProcessor.subScreens.removeElement(this);
                }
                break;
            case 7:
                transitioning = true;
                for (int i = 0; i < MainCanvas.screenHeight / this.stepSize / 2 + 1; i++) {
                    if ((this.frame - i) * this.speed > 0) {
                        // The upper rectangle keeps its bottom at screenHeight / 2 - i * stepSize
                        // and grows upward, while the lower one keeps its top at screenHeight / 2
                        // + i * stepSize and grows downward, each up to stepSize.
                        g.fillRect(0, (MainCanvas.screenHeight / 2 - i * this.stepSize - (this.stepSize - ((this.stepSize - (this.frame - i) * this.speed) < 0 ? 0 : (this.stepSize - (this.frame - i) * this.speed)))), MainCanvas.screenWidth, ((this.frame - i) * this.speed < this.stepSize ? (this.frame - i) * this.speed : this.stepSize));
                        g.fillRect(0, MainCanvas.screenHeight / 2 + i * this.stepSize, MainCanvas.screenWidth, ((this.frame - i) * this.speed < this.stepSize ? (this.frame - i) * this.speed : this.stepSize));
                    }
                }
                if (this.frame >= this.frameLimit) {
                    transitioning = false;
                    MainCanvas.pendingMessages.insertElementAt("<r>rombat", 0);
                    MainCanvas.scriptProcessor.subScreens.removeElement(this);
                }
                break;
            case 100:
                this.timeoutCounter++;
                // timeoutCounter counts paints of the loading screen. After 200 it gives up: it
                // queues a message, unlocks movement and replaces itself with a mode 0 fade-in,
                // though the rest of this frame is still drawn.
                if (this.timeoutCounter > 200) {
                    MainCanvas.pendingMessages.addElement("<smg>切换地图未成功，请再次尝试。");
                    MainCanvas.movementLocked = false;
                    MainCanvas.scriptProcessor.subScreens.removeElement(this);
                    MainCanvas.scriptProcessor.subScreens.addElement(new MapTransition(0));
                    MainCanvas.pendingWait = -1;
                }
                g.setColor(0);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setColor(0xffffff);
                g.drawRect(0, 0, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - 2);
                if (dialog != null) {
                    int yOffset = 0;
                    // The dialog box is centred vertically on its totalHeight with a 10-pixel
                    // margin, and its lines are stacked by each line's height.
                    int startY = (MainCanvas.screenHeight - dialog.totalHeight) / 2;
                    g.setColor(0xffffff);
                    g.drawRoundRect((MainCanvas.screenWidth / 2) - 60, startY - 10, 120, dialog.totalHeight + 20, 10, 10);
                    for (int i = 0; i < dialog.items.size(); i++) {
                        TextLine2 line = (TextLine2) dialog.items.elementAt(i);
                        if (line != null) {
                            line.draw(g, 0, (MainCanvas.screenWidth / 2) - 50, startY + yOffset, false);
                            yOffset += line.height;
                        }
                    }
                }
                // frame is held at 14 before the increment, so the bar never passes 14 fifteenths.
                // With screenWidth 240 each step is 180 / 15 = 12 pixels, so the fill tops out at
                // 168 of 180.
                if (this.frame >= 15) {
                    this.frame = 14;
                }
                g.setColor(0xffffff);
                g.drawRoundRect(30, MainCanvas.screenHeight - 20, MainCanvas.screenWidth - 60, 5, 5, 5);
                g.setColor(0xff0000);
                g.fillRoundRect(31, MainCanvas.screenHeight - 19, ((MainCanvas.screenWidth - 60) / 15) * this.frame, 4, 5, 5);
                progressShown = true;
                // The sprite is looked up by the mapName chosen in the constructor, and a null
                // result skips drawing.
                SpriteSheet sprite = MapWalker.lookupSprite(this.mapName);
                if (sprite != null) {
                    sprite.drawFrame(g, (MainCanvas.screenWidth / 2) - 50, MainCanvas.screenHeight - 20, 5, MainCanvas.frameCount);
                }
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setColor(0xffffff);
                // The text has five characters followed by six dots, so the substring shows zero
                // to five dots as frameCount cycles. Anchor 20 is TOP | LEFT.
                g.drawString("装载地图中......".substring(0, 5 + (MainCanvas.frameCount % 6)), (MainCanvas.screenWidth / 2) - 20, (MainCanvas.screenHeight - 20) - 20, 20);
                break;
        }

        this.frame++;
    }

    public final byte processMessages(Vector vector) {
        return (byte) 0;
    }

    public final int keyPressed(int keyCode) {
        return keyCode;
    }

    static {
        MapTransition.transitioning = false;
        MapTransition.progressShown = false;
        MapTransition.instance = null;
    }
}
