/*
 * Keeps a tabbed chat log with a combined tab 0 and one tab per channel, draws it on the canvas,
 * and turns the highlighted line into a popup menu string. setChannels must run first: it parses
 * the tab list and sizes the per-tab arrays that addMessage, keyPressed and paint index by tab.
 * addMessage wraps each message into TextLine2 rows and trims the log to 200 rows. paint records
 * which row is highlighted and how many rows fit, and keyPressed moves the selection and pages
 * using those values from the last paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Tab 0 shows every line and selects by allMessageId; other tabs show their own lines and select by
 * channelMessageId. Both ids come from messageCounts, so the two index spaces stay separate.
 */
public final class ChannelPage implements CanvasScreen {
    public int scrollStart;
    public String itemName;
    public String[] tabNames;
    /**
     * Index of the last row drawn by the most recent paint; navigation treats it as the end of the
     * visible window.
     */
    public int currentMessage;
    public Vector allMessages = new Vector();
    /**
     * Static, so it is shared by every instance; the constructor resets it to 0.
     */
    public static int currentTab;
    /**
     * Per tab, the id of the highlighted row (allMessageId on tab 0, channelMessageId elsewhere),
     * not a vector position.
     */
    public int[] selectedIndex;
    public int footerY;
    public String[] tabCodes;
    /**
     * Per tab, one past the highest id of a row trimmed from that tab; LEFT on the first page
     * jumps the selection here.
     */
    public int[] baseIndices;
    /**
     * Per tab, the next id to hand out; entry 0 counts actionable lines across all channels.
     */
    public int[] messageCounts;
    /**
     * Per tab, the vector index of the first row drawn.
     */
    public int[] scrollOffsets;
    public Vector[] tabMessages;
    public TextLine2 infoBox = new TextLine2();
    /**
     * Top edge of the message panel, and also the height reserved for the footer at the bottom.
     */
    public int bottomY = MainCanvas.lineHeight + 15;
    public int drawOffset;
    public boolean hasActionTarget;
    public String playerName;
    /**
     * Rows counted by the last paint minus 2, used as the page step for LEFT and RIGHT.
     */
    public int visibleCount;

    public ChannelPage() {
        // Clears the shared TextLine2 style flags so the hint is wrapped from a cleared state.
        TextLine2.outlineSet = false;
        TextLine2.flashSet = false;
        currentTab = 0;
        infoBox.clipWidth = MainCanvas.screenWidth;
        infoBox.wrapLine("{info}<\u6309\u5de6\u53f3\u7ffb\u9875,\u63090\u6362\u9891\u9053>{info}", 0, 1000, '1', '1');
    }

    /**
     * Handles one key and always returns -1000. KEY_NUM0 cycles tabs, wrapping from the last back
     * to 0; soft key -7 or # removes this screen from the script processor's sub-screens and sets
     * its state to 0.
     */
    public final int keyPressed(int key) {
        int action = MainCanvas.toAction(key);
        if (key == Canvas.KEY_NUM0) {
            if (currentTab < tabNames.length - 1) {
                ++currentTab;
            } else {
                currentTab = 0;
            }
        } else if (key == -7 || key == Canvas.KEY_POUND) {
            MainCanvas.scriptProcessor.subScreens.removeElement(this);
            MainCanvas.scriptProcessor.state = 0;
        }
        // Moves the selection id back by one; if no visible row carries that id, the id is
        // restored and the window scrolls up one row instead.
        if (action == Canvas.UP) {
            int[] nArray = selectedIndex;
            int n = currentTab;
            nArray[n] = nArray[n] - 1;
            if (!this.isSelectionValid()) {
                int[] nArray2 = selectedIndex;
                int n2 = currentTab;
                nArray2[n2] = nArray2[n2] + 1;
                int[] nArray3 = scrollOffsets;
                int n3 = currentTab;
                nArray3[n3] = nArray3[n3] - 1;
            }
        } else if (action == Canvas.DOWN) {
            int[] nArray = selectedIndex;
            int n = currentTab;
            nArray[n] = nArray[n] + 1;
            if (!this.isSelectionValid()) {
                int[] nArray4 = selectedIndex;
                int n4 = currentTab;
                nArray4[n4] = nArray4[n4] - 1;
                if (currentMessage < tabMessages[currentTab].size() - 1) {
                    int[] nArray5 = scrollOffsets;
                    int n5 = currentTab;
                    nArray5[n5] = nArray5[n5] + 1;
                }
            }
        } else if ((action == Canvas.FIRE || key == -6) && hasActionTarget) {
            String s = this.buildMenuText();
            if (s != null) MainCanvas.pendingMessages.addElement(s);
        } else if (action == Canvas.LEFT) {
            // On the first page LEFT jumps to the oldest id still kept; otherwise it pages back by
            // visibleCount rows or to the top. For offset 3 and visibleCount 8 the step is 3,
            // giving offset 0.
            if (scrollOffsets[currentTab] == 0) {
                selectedIndex[currentTab] = baseIndices[currentTab];
            } else {
                int step = visibleCount < scrollOffsets[currentTab] ? visibleCount : scrollOffsets[currentTab];
                scrollOffsets[currentTab] -= step;
                currentMessage -= step;
                this.selectFirstAction();
            }
        } else if (action == Canvas.RIGHT) {
            // With the last row already shown, RIGHT selects the tab's newest id; otherwise it
            // pages forward by visibleCount, capped by rows left. For size 20, currentMessage 12,
            // visibleCount 8: step is min(8, 7) = 7.
            if (currentMessage == tabMessages[currentTab].size() - 1) {
                selectedIndex[currentTab] = messageCounts[currentTab] - 1;
            } else {
                int step = visibleCount < tabMessages[currentTab].size() - 1 - currentMessage ? visibleCount : tabMessages[currentTab].size() - 1 - currentMessage;
                scrollOffsets[currentTab] += step;
                currentMessage += step;
                this.selectFirstAction();
            }
        }
        // UP at the top can drive the offset to -1, so it is clamped here.
        if (scrollOffsets[currentTab] < 0) {
            scrollOffsets[currentTab] = 0;
        }
        return -1000;
    }

    /**
     * Checks the rows from the scroll offset through currentMessage for one whose id matches the
     * tab's selection. An empty tab counts as valid, so no correction is made.
     */
    private boolean isSelectionValid() {
        if (tabMessages[currentTab].size() == 0) {
            return true;
        }
        for (int i = scrollOffsets[currentTab]; i < currentMessage + 1; ++i) {
            TextLine2 infoLine = (TextLine2) tabMessages[currentTab].elementAt(i);
            if (infoLine.channelMessageId == selectedIndex[currentTab] && currentTab > 0 || infoLine.allMessageId == selectedIndex[0] && currentTab == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * After a page jump, keeps the selection if it is still visible, otherwise moves it into the
     * new window.
     */
    private void selectFirstAction() {
        if (tabMessages[currentTab].size() == 0) {
            return;
        }
        if (!this.isSelectionValid()) {
            // Scans at most visibleCount rows from the offset, bounded by the size, and takes the
            // first row with a non-negative id.
            for (int i = scrollOffsets[currentTab]; i < (scrollOffsets[currentTab] + visibleCount < tabMessages[currentTab].size() ? scrollOffsets[currentTab] + visibleCount : tabMessages[currentTab].size()); ++i) {
                TextLine2 infoLine = (TextLine2) tabMessages[currentTab].elementAt(i);
                // Tab 0 matches on allMessageId, every other tab on channelMessageId.
                if (currentTab == 0) {
                    if (infoLine.allMessageId < 0) continue;
                    selectedIndex[currentTab] = infoLine.allMessageId;
                    return;
                }
                if (infoLine.channelMessageId < 0) continue;
                selectedIndex[currentTab] = infoLine.channelMessageId;
                return;
            }
        }
    }

    public final void paint(Graphics g) {
        // Reset each frame so only a row highlighted in this paint can feed the menu.
        this.hasActionTarget = false;
        this.itemName = null;
        this.playerName = null;
        this.scrollStart = scrollOffsets[currentTab];
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.canvas.drawBackground(g, "tou5", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int x = 5;
        int nameWidth = MainCanvas.font.stringWidth(tabNames[currentTab]);
        int tabWidth;
        int extraWidth;
        // The selected tab gets the leftover width. For width 240 and 3 tabs with a short name:
        // tabWidth = 230 / 4 = 57 and extraWidth = 229 - 171 = 58, so the selected tab is 115 wide
        // and the other two are 57 each. A name wider than 76 takes its width out first.
        if (nameWidth > (MainCanvas.screenWidth - 10) / tabNames.length) {
            // For width 240, 3 tabs and a selected name 90 wide: tabWidth = (230 - 90) / 3 = 46
            // and extraWidth = 229 - 138 = 91, so the selected tab is 137 wide.
            tabWidth = (MainCanvas.screenWidth - 10 - nameWidth) / tabNames.length;
            extraWidth = MainCanvas.screenWidth - 10 - 1 - tabWidth * tabNames.length;
        } else {
            tabWidth = (MainCanvas.screenWidth - 10) / (tabNames.length + 1);
            extraWidth = MainCanvas.screenWidth - 10 - 1 - tabWidth * tabNames.length;
        }
        int h = MainCanvas.lineHeight + 4;
        for (int i = 0; i < tabNames.length; ++i) {
            String s = tabNames[i];
            // The selected tab is drawn 5 pixels taller and raised, with white text centred in its
            // wider box.
            if (currentTab == i) {
                nameWidth = MainCanvas.font.stringWidth(s);
                MainCanvas.canvas.drawPanel(g, x, bottomY - h - 6, tabWidth + extraWidth + 1, h + 5);
                g.setColor(16777215);
                g.setClip(x, bottomY - h - 6, tabWidth + extraWidth, h + 5);
                g.drawString(s, x + (tabWidth + extraWidth - nameWidth) / 2 + 2, bottomY - h, Graphics.TOP | Graphics.LEFT);
                x += tabWidth + extraWidth;
                continue;
            }
            nameWidth = MainCanvas.font.stringWidth(s);
            MainCanvas.canvas.drawPanel(g, x, bottomY - h - 1, tabWidth + 1, h);
            g.setClip(x, bottomY - h - 1, tabWidth, h);
            g.drawString(s, x + (tabWidth - nameWidth) / 2, bottomY - h + 2, Graphics.TOP | Graphics.LEFT);
            x += tabWidth;
        }
        MainCanvas.canvas.drawPanel(g, 5, bottomY - 2, MainCanvas.screenWidth - 10, MainCanvas.screenHeight - bottomY * 2 + 4);
        // Tab 0's vector is set to allMessages itself before drawing, so it shows the combined
        // log.
        tabMessages[0] = allMessages;
        Vector currentTabMessages = tabMessages[currentTab];
        drawOffset = 0;
        footerY = MainCanvas.screenHeight - bottomY;
        visibleCount = 0;
        // Draws rows from the offset until the panel height is used; visibleCount also counts the
        // pass that breaks, and currentMessage ends at the last row drawn.
        for (int i = scrollStart; i < currentTabMessages.size(); ++i) {
            ++visibleCount;
            if (drawOffset > footerY - bottomY - MainCanvas.lineHeight) break;
            TextLine2 message = (TextLine2) currentTabMessages.elementAt(i);
            currentMessage = i;
            // The highlighted row gets a filled background and its payload names become the menu
            // target.
            if (message.channelMessageId == selectedIndex[currentTab] && currentTab > 0 || message.allMessageId == selectedIndex[0] && currentTab == 0) {
                g.setColor(11112142);
                g.fillRect(10, bottomY + drawOffset, MainCanvas.screenWidth - 20, message.height);
                // payload holds the item name and the player name separated by ESC
                int separator = message.payload.indexOf("\u001b");
                itemName = message.payload.substring(0, separator);
                playerName = message.payload.substring(separator + 1);
                hasActionTarget = true;
            }
            // Each row advances the vertical offset by its own wrapped height.
            message.draw(g, 48, 15, bottomY + drawOffset, false);
            drawOffset += message.height;
        }
        MainCanvas.canvas.drawPanel(g, 5, footerY + 2, MainCanvas.screenWidth - 10, bottomY - 5);
        // Centres the hint in the footer and passes whether it is wider than the screen.
        infoBox.draw(g, 49, (MainCanvas.screenWidth - infoBox.textWidth) / 2, footerY + 5, infoBox.textWidth > MainCanvas.screenWidth);
        if (tabMessages[currentTab].size() == 0) {
            return;
        }
        // Arrows bob by 0 to 3 pixels with the frame count; up when rows lie above the window,
        // down when rows remain after the last drawn.
        int v = MainCanvas.frameCount % 4;
        if (scrollStart > 0) {
            MainCanvas.canvas.drawArrow(g, MainCanvas.screenWidth - 15, bottomY + 2 - v, 2);
        }
        if (currentMessage < tabMessages[currentTab].size() - 1) {
            MainCanvas.canvas.drawArrow(g, MainCanvas.screenWidth - 15, MainCanvas.screenHeight - 20 + v, 3);
        }
        // Stores two fewer than counted as the page step.
        visibleCount -= 2;
    }

    /**
     * Taps on the up or down arrow area are fed to keyPressed as keys 2 and 8 and consumed by
     * returning null; null is also returned when touch is blocked for this screen. Other
     * positions, and null input, are returned unchanged.
     */
    public final int[] handlePointer(int[] kpos) {
        if (kpos != null) {
            if (MainCanvas.isTouchBlocked(this)) {
                return null;
            }
            int v = MainCanvas.frameCount % 4;
            if (MainCanvas.hitTest(kpos, MainCanvas.screenWidth - 20, 20 - v, 20, 20)) {
                this.keyPressed(Canvas.KEY_NUM2);
                return null;
            }
            if (MainCanvas.hitTest(kpos, MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20 + v, 20, 20)) {
                this.keyPressed(Canvas.KEY_NUM8);
                return null;
            }
        }
        return kpos;
    }

    public final byte processMessages(Vector data) {
        // Always reports 0 without reading data.
        return 0;
    }

    /**
     * Wraps msgText into rows at most screenWidth - 30 wide, carrying the text mode from one row
     * into the next through TextLine2.currentMode. Each row goes into allMessages and, when
     * channelIdx is above 0, into that channel's vector.
     */
    public final void addMessage(String msgText, char mode, int channelIdx, String itemNameParam, String playerNameParam) {
        char startMode = mode;
        int maxWidth = MainCanvas.screenWidth - 30;
        int pos = 0;
        TextLine2.outlineSet = false;
        TextLine2.flashSet = false;
        while (pos < msgText.length()) {
            TextLine2 lineObj = new TextLine2();
            pos = lineObj.wrapLine(msgText, pos, maxWidth, mode, startMode);
            mode = TextLine2.currentMode;
            // Only channel messages naming an item or player get ids; all rows of one message
            // share the same pair, so the message highlights as a unit.
            if (messageCounts != null && channelIdx > 0 && (itemNameParam != null || playerNameParam != null)) {
                lineObj.channelMessageId = messageCounts[channelIdx];
                lineObj.allMessageId = messageCounts[0];
            }
            // Built even when a name is null, which yields the text null; buildMenuText skips that
            // value.
            lineObj.payload = itemNameParam + "\u001b" + playerNameParam;
            allMessages.addElement(lineObj);
            if (channelIdx <= 0) continue;
            tabMessages[channelIdx].addElement(lineObj);
        }
        // Counters advance once per message, after all its rows, so every row keeps the same ids.
        if (messageCounts != null && channelIdx > 0 && (itemNameParam != null || playerNameParam != null)) {
            messageCounts[channelIdx] = messageCounts[channelIdx] + 1;
            messageCounts[0] = messageCounts[0] + 1;
        }
        // keep at most 200 lines, dropping the oldest ones
        while (allMessages.size() > 200) {
            // The oldest row, at index 0.
            TextLine2 lastMsg = (TextLine2) allMessages.elementAt(0);
            if (tabMessages != null) {
                for (int i = 0; i < tabMessages.length; ++i) {
                    // Each tab holding the row loses it, and its base moves past the row's id so
                    // LEFT on the first page selects only ids still kept.
                    if (!tabMessages[i].contains(lastMsg)) continue;
                    tabMessages[i].removeElement(lastMsg);
                    if (i == 0) {
                        if (lastMsg.allMessageId < baseIndices[0]) continue;
                        baseIndices[0] = lastMsg.allMessageId + 1;
                        continue;
                    }
                    if (lastMsg.channelMessageId < baseIndices[i]) continue;
                    baseIndices[i] = lastMsg.channelMessageId + 1;
                }
            }
            // Once paint has run, tabMessages[0] is allMessages itself, so the row is already gone
            // and this removal has no effect.
            allMessages.removeElement(lastMsg);
        }
    }

    /**
     * Splits rawText on '|' into "name,code" entries; "All,0|World,1" gives names All and World
     * with codes 0 and 1.
     */
    public final void setChannels(String rawText) {
        Vector tempNames = new Vector();
        int start = 0;
        for (int i = 0; i < rawText.length(); ++i) {
            if (rawText.charAt(i) != '|') continue;
            tempNames.addElement(rawText.substring(start, i));
            start = i + 1;
        }
        // The text after the last '|' is the final entry, so a string with no '|' gives one tab.
        tempNames.addElement(rawText.substring(start));
        tabNames = new String[tempNames.size()];
        tabCodes = new String[tempNames.size()];
        tempNames.copyInto(tabNames);
        // each entry is "name,code"
        for (int i = 0; i < tabNames.length; ++i) {
            tabCodes[i] = tabNames[i].substring(tabNames[i].indexOf(44) + 1);
            tabNames[i] = tabNames[i].substring(0, tabNames[i].indexOf(44));
        }
        // Per-tab arrays are created only while MainCanvas.channelEnabled is null, so later calls
        // keep existing logs and counters.
        if (MainCanvas.channelEnabled == null) {
            MainCanvas.channelEnabled = new boolean[tabNames.length];
            messageCounts = new int[tabNames.length];
            baseIndices = new int[tabNames.length];
            scrollOffsets = new int[tabNames.length];
            tabMessages = new Vector[tabNames.length];
            for (int i = 0; i < tabMessages.length; ++i) {
                tabMessages[i] = new Vector();
            }
            selectedIndex = new int[tabNames.length];
        }
        // Refreshes the shared channel state and stores it under "channelSet".
        MainCanvas.refreshChannels();
        MainCanvas.putRecord("channelSet", MainCanvas.buildChannelState());
    }

    /**
     * Builds menu markup from the names captured by paint. A player offers a whisper input box and
     * an add-friend command; an item offers a view command. The literal "null" from a missing
     * payload name is skipped.
     */
    private String buildMenuText() {
        if (playerName == null && itemName == null) return null;
        String s = "<menu(tou:5)>\u8bf7\u9009\u62e9\u64cd\u4f5c";
        if (playerName != null && !"null".equals(playerName)) {
            s = s + "|[" + "\u001b<input(box)(t:\u4f60\u8981\u5bf9" + playerName + "\u6084\u6084\u8bf4\u4ec0\u4e48\uff1f)(x:chatfb 1 " + playerName + " )>\u8bf7\u8f93\u5165\u5bf9\u8bdd\u5185\u5bb9\uff1a" + "]\u53d1\u6084\u6084\u8bdd\u7ed9" + playerName + "|[chatfb 2 " + playerName + "]\u52a0" + playerName + "\u4e3a\u597d\u53cb";
        }
        if (itemName != null && !"null".equals(itemName)) {
            s = s + "|[chatfb 3 " + itemName + "]\u67e5\u770b\u7269\u54c1";
        }
        return s;
    }

    /**
     * Returns the tab whose code follows "chnl:" up to the next ')', or 0 when there is no
     * "(chnl:" tag, no channel list yet, or no matching code. With tabCodes {"0","3"}, "(chnl:3)"
     * returns 1.
     */
    public final int findChannelIndex(String s) {
        int n = 0;
        if (s.indexOf("(chnl:") == -1) return n;
        if (tabCodes == null) return 0;
        int codeStart = s.indexOf("chnl:");
        codeStart += 5;
        String code = s.substring(codeStart, s.indexOf(")", codeStart));
        for (int i = 0; i < tabCodes.length; ++i) {
            if (code.equals(tabCodes[i])) {
                return i;
            }
        }
        return n;
    }
}
