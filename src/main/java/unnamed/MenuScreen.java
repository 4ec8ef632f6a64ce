/*
 * MenuScreen draws a panel of ListItem rows and turns key presses and taps into command strings
 * passed to AppMidlet.sendCommand. parseItems fills items and totalHeight. paint lays rows out
 * from scrollIndex and records lastVisibleIndex, visibleCount, cursorY and the arrow positions,
 * and handleKey, navigate and filterInts then read those values, so input is judged against the
 * most recent paint. menuType picks the mode: 8 is a points list with per-row counters, 3 and 31
 * are selectable lists, and the rest scroll or page. An optional subMenu is painted on top and
 * takes confirm, back and navigation keys until it closes, and every exit path removes this screen
 * from screenManager.screens.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements Screen {

    // --- Layout ---
    public int panelWidth;
    /**
     * Left x of the content area; panel frames are drawn 5 px outside it on each side.
     */
    public int panelX;
    /**
     * Chooses how the selectedItem title box sits: 'r', 'c' or 'l'. The constructor sets 'm',
     * which matches no case, so the box keeps the full panel width and the text starts at panelX.
     */
    public char alignment;
    /**
     * Upper y of the content area: rows are drawn downward from panelBottom + contentHeight, and
     * panelTop - panelBottom is the visible height.
     */
    public int panelBottom;
    /**
     * Lower y of the content area; the footer is drawn just below it.
     */
    public int panelTop;

    // --- Scroll state ---
    public int scrollIndex;
    /**
     * Set by paint to the index of the last row it drew; scrolling and the down arrow compare it
     * with items.size() - 1.
     */
    public int lastVisibleIndex;
    /**
     * Page size used by navigate; it only ever grows to the largest visible row count seen.
     */
    public int scrollStep;
    /**
     * Counts only rows after the headers, so the selected item is items.elementAt(selectedIndex +
     * headerCount).
     */
    public int selectedIndex;
    /**
     * Title item drawn above the panel; when present, paint pushes panelBottom down by animStep
     * once.
     */
    public ListItem selectedItem;

    // --- Footer / buttons ---
    public String footer;
    /**
     * Read as four entries: [0] and [2] are the command suffixes for confirm and back, [1] and [3]
     * are the button labels, and a null label disables that key.
     */
    public String[] commands;
    /**
     * Image name tiled over the whole screen; addSubMenuEntry passes it on from index 3 as a
     * "(tou:" option.
     */
    public String background;
    /**
     * Sum of all parsed item heights, adding up across every parseItems call; it is compared with
     * the visible height to decide whether scrolling and arrows apply.
     */
    public int totalHeight;
    /**
     * Number of leading items drawn at the top of every page; they are never selectable.
     */
    public int headerCount;
    public Vector items;

    // --- State flags ---
    public boolean needsRedraw = false;
    public boolean showPortrait;
    /**
     * Group character passed to openNextMenu; addSubMenuEntry writes tag + 1 into a "(g:" option
     * when tag is 'a' or later.
     */
    public char tag;
    /**
     * When set, back only closes the screen, and confirm resets LoginScreen.state and idleTimeout
     * first.
     */
    public boolean cancelable;
    /**
     * Switches selectItem to its line-choice handling and stops openNextMenu from sending the "?"
     * query for this menu.
     */
    public boolean multiSelect;
    /**
     * Reveal mode: paint shows one more item per frame until all are shown, and any key ends it at
     * once.
     */
    public boolean scrolling = false;
    /**
     * Reset to 0 after each reveal and incremented before the check, so unless set negative every
     * paint reveals one more item.
     */
    public int scrollTick = 2;
    public int revealCount;
    /**
     * Shared by all menus; it is created on the first footer paint and drawn only from the
     * following paint on.
     */
    public static Sprite buttonSprite;
    public String buttonLabel;
    /**
     * Selects the frame: 100 draws a flat filled and outlined box, -3 tiles "tou5", -1 draws no
     * frame, and any other value draws the standard panel.
     */
    public int animState;
    /**
     * Height drawn during the current paint; it is reset at each paint and read by handleKey when
     * paging right.
     */
    public int contentHeight;
    public MenuScreen subMenu;
    /**
     * Rows attempted by the last paint, used by filterInts to bound its hit test.
     */
    public int visibleCount;
    /**
     * Y of the up arrow, or -1000 when it was not drawn; filterInts only hit-tests arrows with a y
     * of 0 or more.
     */
    public int upArrowY;
    public int downArrowY;
    /**
     * Y of the first non-header row; filterInts maps taps to rows from here and ignores rows while
     * it is negative.
     */
    public int cursorY;

    // --- Points tracking ---
    public int pointCount;
    /**
     * Set lazily in paint to a default prefix when null.
     */
    public String pointsLabel = null;
    /**
     * Option strings that submenu markers pick from by index.
     */
    public String[] menuOptions;
    /**
     * Prepended to every command this menu sends; addSubMenuEntry still guards against null.
     */
    public String prefix = "";
    /**
     * When 11, the '0' key selects row index 9 instead of being ignored.
     */
    public int layoutType;
    /**
     * A value of 2 makes drawButton get true.
     */
    public byte style;
    /**
     * Guards the one-time shift of panelBottom by animStep in paint.
     */
    public boolean animated;
    public int menuType;
    public String leftAction;  // sent when scrolling left at the top
    public String rightAction; // sent when scrolling right at the end

    /**
     * Height of the title box drawn above the content area.
     */
    public int animStep;
    /**
     * Replaces the title with a row of key cells built from AppMidlet.keyNames and keyLabels.
     */
    public boolean gridLayout;

    /**
     * Only width, alignment, and an empty item list are set; panelX, the vertical bounds and
     * headerCount have to be set by the caller before paint.
     */
    public MenuScreen(int menuType) {
        this.menuType = menuType;
        selectedItem = null;
        alignment = 'm';
        animated = false;
        panelWidth = AppMidlet.screenWidth - 20;
        background = null;
        items = new Vector();
    }

    /**
     * Draws in a fixed order, each layer covering the one before: background, portrait, title or
     * key cells, frame, rows for the current mode, footer, scroll arrows, buttons, and the submenu
     * last. Row layout results are stored in fields for the input methods.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
        int headerHeight = 0;
        if (background != null) {
            AppMidlet.ui.drawTiled(g, background, 0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
        }
        // The shift happens only once. For example, with animStep 20 and panelBottom 40, the
        // content moves to 60 and the title frame is drawn from y 36 with height 20.
        if (selectedItem != null && !animated) {
            panelBottom += animStep;
            animated = true;
        }
        int portraitY;
        // With more than 100 px of content height the portrait sits 74 px above the content top,
        // otherwise 176 px above panelTop. For example, bounds 60 and 200 give 140 > 100, so y =
        // -14, which is then clamped to 0.
        if (panelTop - panelBottom > 100) {
            portraitY = panelBottom - 74;
        } else {
            portraitY = panelTop - 176;
        }
        if (portraitY < 0) {
            portraitY = 0;
        }
        if (showPortrait) {
            // dayPhase 6 to 17 picks the first image pair. The overlay shows for 3 of every 50
            // frames because frameTick % 50 < 3.
            if (AppMidlet.dayPhase >= 6 && AppMidlet.dayPhase < 18) {
                g.drawImage(AppMidlet.loadImage("mm1"), panelX + panelWidth - 136, portraitY, 20);
                if (AppMidlet.frameTick % 50 < 3) {
                    g.drawImage(AppMidlet.loadImage("mmy1"), panelX + panelWidth - 136 + 58, portraitY + 42, 20);
                }
            } else {
                g.drawImage(AppMidlet.loadImage("mm2"), panelX + panelWidth - 136, portraitY, 20);
                if (AppMidlet.frameTick % 50 < 3) {
                    g.drawImage(AppMidlet.loadImage("mmy2"), panelX + panelWidth - 136 + 52, portraitY + 39, 20);
                }
            }
        }
        if (selectedItem != null) {
            selectedItem.selectedFlag = 0;
            g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
            int panelLeft = panelX;
            int panelBoxX = panelX;
            int panelBoxW = panelWidth;
            // With panelWidth 220 and textWidth 100, 'r' puts the box at panelX + 120 with width
            // 100, while 'c' keeps the full-width box and starts the text at panelX + 60.
            switch (alignment) {
                case 'r':
                    panelBoxX = panelX + (panelWidth - selectedItem.textWidth);
                    panelBoxW = selectedItem.textWidth;
                    panelLeft = panelX + (panelWidth - selectedItem.textWidth);
                    break;
                case 'c':
                    panelLeft = panelX + (panelWidth - selectedItem.textWidth) / 2;
                    panelBoxW = panelWidth;
                    panelBoxX = panelX;
                    break;
                case 'l':
                    panelBoxX = panelX;
                    panelBoxW = selectedItem.textWidth;
                    panelLeft = panelX;
                    break;
            }
            if (!gridLayout) {
                // No title frame is drawn for animState -1 or -3, matching the frame modes below.
                if (animState != -1 && animState != -3) {
                    AppMidlet.ui.drawPanel(g, panelBoxX - 5, panelBottom - animStep - 4, panelBoxW + 10, animStep);
                }
                // Text wider than the panel is capped at panelWidth and drawn with the flag true,
                // otherwise it is capped at the box width.
                if (selectedItem.textWidth > panelWidth) {
                    selectedItem.maxWidth = panelWidth;
                    selectedItem.draw(g, 0xffffff, panelX, panelBottom - animStep, true);
                } else {
                    selectedItem.maxWidth = panelBoxW;
                    selectedItem.draw(g, 0xffffff, panelLeft, panelBottom - animStep, false);
                }
            } else {
                // First pass only finds the label of the key equal to PixelCodec.pendingText; the
                // first five labels are shortened to the text after their first "-".
                int cellRight = panelX - 5;
                int idx = 0;
                String cellText = null;
                while (idx < AppMidlet.keyNames.length) {
                    if (AppMidlet.keyNames[idx].equals(PixelCodec.pendingText)) {
                        if (idx < 5) {
                            cellText = AppMidlet.keyLabels[idx].substring(AppMidlet.keyLabels[idx].indexOf("-") + 1);
                        } else {
                            cellText = AppMidlet.keyLabels[idx];
                        }
                    }
                    idx++;
                }
                int textW = AppMidlet.font.stringWidth(cellText);
                int cellW;
                int prevCellW;
                // The current key's cell is wider. With panelWidth 220 the total is 230: a 30 px
                // label (≤ 38) gives cellW 32 and prevCellW 37, so the current cell is 69 wide,
                // and a 50 px label gives cellW 30 and prevCellW 49.
                if (textW > (panelWidth + 10) / 6) {
                    cellW = (panelWidth + 10 - textW) / 6;
                    prevCellW = panelWidth + 9 - cellW * 6;
                } else {
                    cellW = (panelWidth + 10) / 7;
                    prevCellW = panelWidth + 9 - cellW * 6;
                }
                int cellH = AppMidlet.fontHeight + 4;
                idx = 0;
                // Second pass draws every key: the current one 5 px taller with its full label,
                // the rest with their short labels, each centred in its own clip.
                do {
                    if (idx >= AppMidlet.keyNames.length) {
                        break;
                    }
                    cellText = idx < 5 ? AppMidlet.keyLabels[idx].substring(AppMidlet.keyLabels[idx].indexOf("-") + 1) : AppMidlet.keyLabels[idx];
                    int textPixelW;
                    if (AppMidlet.keyNames[idx].equals(PixelCodec.pendingText)) {
                        // the current key gets the wide cell
                        textPixelW = AppMidlet.font.stringWidth(AppMidlet.keyLabels[idx]);
                        AppMidlet.ui.drawPanel(g, cellRight, panelBottom - cellH - 5, cellW + prevCellW + 1, cellH + 5);
                        g.setColor(0xffffff);
                        g.setClip(cellRight, panelBottom - cellH - 5, cellW + prevCellW, cellH + 5);
                        g.drawString(AppMidlet.keyLabels[idx], cellRight + (cellW + prevCellW - textPixelW) / 2 + 2, panelBottom - cellH, 20);
                        cellRight += cellW + prevCellW;
                    } else {
                        textPixelW = AppMidlet.font.stringWidth(cellText);
                        AppMidlet.ui.drawPanel(g, cellRight, panelBottom - cellH, cellW + 1, cellH);
                        g.setClip(cellRight, panelBottom - cellH, cellW, cellH);
                        g.drawString(cellText, cellRight + (cellW - textPixelW) / 2, panelBottom - cellH + 2, 20);
                        cellRight += cellW;
                    }
                    idx++;
                } while (true);
            }
        }
        // Frame for the row area; the same animState values chosen for the title frame apply here.
        if (animState == 100) {
            g.setClip(0, 0, AppMidlet.screenWidth, AppMidlet.screenHeight);
            g.setColor(5786911);
            g.fillRect(panelX - 5, panelBottom - 2, panelWidth + 10, panelTop - panelBottom + 2);
            g.setColor(16710297);
            g.drawRect(panelX - 5, panelBottom - 2, panelWidth + 10, panelTop - panelBottom + 2);
        } else if (animState == -3) {
            AppMidlet.ui.drawTiled(g, "tou5", panelX, panelBottom - 2, panelWidth, panelTop - panelBottom + 2);
        } else if (animState != -1) {
            AppMidlet.ui.drawPanel(g, panelX - 5, panelBottom - 2, panelWidth + 10, panelTop - panelBottom + 4);
        }
        contentHeight = 0;
        // Points list: headers first, then rows with their count label in the right quarter and a
        // pair of icons. Only the selected row gets a highlight and has its own panel drawn.
        if (menuType == 8) {
            g.setClip(panelX, panelBottom, panelWidth, panelTop - panelBottom);
            visibleCount = 0;
            int newSel = 0;
            while (newSel < headerCount) {
                ListItem hdr = (ListItem) items.elementAt(newSel);
                hdr.maxWidth = panelWidth;
                hdr.draw(g, 0, panelX, panelBottom + contentHeight, newSel == selectedIndex + headerCount && (menuType == 3 || menuType == 8) && hdr.textWidth > panelWidth / 2);
                contentHeight += hdr.height;
                newSel++;
            }
            headerHeight = contentHeight;
            // Rows start at the larger of scrollIndex and headerCount, so the headers are never
            // drawn twice.
            int visIdx = newSel < scrollIndex ? scrollIndex : newSel;
            cursorY = panelBottom + contentHeight;
            while (contentHeight < panelTop - panelBottom) {
                // Incremented before the bounds checks, so the row that stops the loop is counted
                // too.
                visibleCount++;
                if (visIdx >= items.size()) {
                    break;
                }
                ListItem row = (ListItem) items.elementAt(visIdx);
                row.maxWidth = panelWidth;
                if (panelBottom + contentHeight + row.height > panelTop) {
                    break;
                }
                g.setClip(panelX, panelBottom, panelWidth, panelTop - panelBottom);
                ListItem rowItem = (ListItem) items.elementAt(visIdx);
                if (visIdx == selectedIndex + headerCount) {
                    g.setColor(11112142);
                    g.fillRect(panelX, panelBottom + contentHeight, panelWidth, rowItem.height);
                    // A selected row's own panel is placed so its bottom is 28 px above the screen
                    // bottom, stacked upward by its totalHeight, and painted inside this loop.
                    MenuScreen panel = rowItem.panel;
                    if (panel != null) {
                        panel.panelBottom = AppMidlet.screenHeight - 28 - panel.totalHeight;
                        panel.panelTop = AppMidlet.screenHeight - 28;
                        panel.paint(g);
                    }
                }
                // Row text is limited to three quarters of the width minus 12 so the count label
                // column stays clear.
                rowItem.maxWidth = panelWidth * 3 / 4 - 12;
                int rowY = panelBottom + contentHeight;
                rowItem.draw(g, 0, panelX, panelBottom + contentHeight, visIdx == selectedIndex + headerCount);
                contentHeight += rowItem.height;
                // The label is drawn black 1 px down and right, then white on top, giving a
                // shadow.
                g.setColor(0);
                g.drawString(rowItem.label, panelWidth * 3 / 4 + 1, rowY + rowItem.height / 2 - AppMidlet.fontHeight / 2 + 1, 20);
                g.setColor(0xffffff);
                g.drawString(rowItem.label, panelWidth * 3 / 4, rowY + rowItem.height / 2 - AppMidlet.fontHeight / 2, 20);
                g.setClip(0, 0, panelWidth, AppMidlet.screenHeight);
                // Icon 43 shows when the row has points to take back and 44 when the pool has
                // points left. filterInts hit-tests the same x offsets (+15 and +30, 15 px square)
                // and sends key codes 52 and 54.
                if (row.counted) {
                    if (row.count > 0) {
                        AppMidlet.ui.drawIcon(g, panelWidth * 3 / 4 + 15, rowY + row.height / 2 - 9, 43, false);
                    }
                    if (pointCount > 0) {
                        AppMidlet.ui.drawIcon(g, panelWidth * 3 / 4 + 30, rowY + row.height / 2 - 9, 44, false);
                    }
                }
                visIdx++;
                lastVisibleIndex = visIdx - 1;
            }
            if (pointsLabel == null) {
                pointsLabel = "\u70b9\u6570: ";
            }
            g.setColor(0);
            // Anchor 33 is BOTTOM|HCENTER; the same shadow trick as the row labels is used here.
            g.drawString(pointsLabel + pointCount, AppMidlet.screenWidth / 2 + 1, AppMidlet.screenHeight - 1, 33);
            g.setColor(0xffffff);
            g.drawString(pointsLabel + pointCount, AppMidlet.screenWidth / 2, AppMidlet.screenHeight - 2, 33);
        } else if (scrolling) {
            int drawLimit;
            // Reveal step: one more item per tick until revealCount reaches items.size(), and then
            // reveal mode ends.
            scrollTick++;
            if (scrollTick >= 0) {
                if (revealCount < items.size()) {
                    if (contentHeight <= panelTop - panelBottom) {
                        revealCount++;
                    }
                } else {
                    scrolling = false;
                }
                scrollTick = 0;
            }
            drawLimit = 0;
            while (drawLimit < revealCount) {
                ListItem scrollItem = (ListItem) items.elementAt(drawLimit);
                // Revealed items are drawn from index 0, headers included, with selectedFlag 1 and
                // limit 1000, stopping at the first item that would overflow.
                scrollItem.selectedFlag = 1;
                scrollItem.limit = 1000;
                scrollItem.maxWidth = panelWidth;
                if (contentHeight + scrollItem.height > panelTop - panelBottom) {
                    break;
                }
                scrollItem.draw(g, 0, panelX, panelBottom + contentHeight, drawLimit == selectedIndex + headerCount && (menuType == 3 || menuType == 8) && scrollItem.textWidth > panelWidth);
                contentHeight += scrollItem.height;
                drawLimit++;
            }
            // Marks the whole list as shown; arrows stay hidden while scrolling, and the next
            // normal paint recomputes this value.
            lastVisibleIndex = items.size() - 1;
        } else {
            int emptyCount;
            // Cleared first so the value is fresh for this paint; it is set again once the headers
            // are drawn.
            cursorY = -1000;
            emptyCount = 0;
            while (emptyCount < headerCount) {
                ListItem hdr = (ListItem) items.elementAt(emptyCount);
                g.setClip(panelX, panelBottom, panelWidth, panelTop - panelBottom);
                hdr.draw(g, 0xffffff, panelX, panelBottom + contentHeight, hdr.textWidth > hdr.maxWidth);
                contentHeight += hdr.height;

                emptyCount++;
            }
            cursorY = panelBottom + contentHeight;
            int dispIndex = emptyCount < scrollIndex ? scrollIndex : emptyCount;
            boolean hasMore = false;
            visibleCount = 0;
            boolean reachedEnd = false;
            do {
                if (contentHeight > panelTop - panelBottom) {
                    break;
                }
                if (dispIndex == items.size()) {
                    reachedEnd = true;
                    break;
                }
                visibleCount++;
                ListItem listItem = (ListItem) items.elementAt(dispIndex);
                // Without needsRedraw all flags are cleared. With it, the first visible item still
                // at 2 is promoted to 1 only when no visible item is already at 1, so items are
                // promoted one at a time.
                if (!needsRedraw) {
                    listItem.selectedFlag = 0;
                }
                if (listItem.selectedFlag == 1) {
                    hasMore = true;
                }
                if (listItem.selectedFlag == 2 && !hasMore) {
                    listItem.selectedFlag = 1;
                    hasMore = true;
                }
                // A row that would cross panelTop is not drawn; the loop stops here after counting
                // it.
                if (panelBottom + contentHeight + listItem.height > panelTop) {
                    break;
                }
                g.setClip(panelX, panelBottom, panelWidth, panelTop - panelBottom);
                boolean isSelected = (dispIndex == selectedIndex + headerCount && (menuType == 3 || menuType == 31 || menuType == 8));
                if (isSelected) {
                    g.setColor(11112142);
                    g.fillRect(panelX, panelBottom + contentHeight, panelWidth, listItem.height);
                }
                listItem.maxWidth = panelWidth;
                listItem.draw(g, 0, panelX, panelBottom + contentHeight, dispIndex == selectedIndex + headerCount && (menuType == 3 || menuType == 8) && listItem.textWidth > panelWidth);
                contentHeight += listItem.height;
                lastVisibleIndex = dispIndex;
                dispIndex++;
            } while (true);
            // Removes the row counted but not drawn. For example, if three rows fit and the fourth
            // overflows, visibleCount goes from 4 to 3, and it stays 3 if the list simply ran out
            // after three.
            if (!reachedEnd) {
                visibleCount--;
            }
            // needsRedraw ends once no visible item is at flag 1, so later keys are handled
            // normally.
            if (!hasMore) {
                needsRedraw = false;
            }
        }
        // Footer bar below panelTop, drawn with anchor 17 (TOP|HCENTER); the "button" setting
        // falls back to "15" when null or empty.
        if (footer != null) {
            AppMidlet.ui.drawPanel(g, panelX - 5, panelTop - 1, panelWidth + 10, AppMidlet.fontHeight + 6);
            g.setColor(14180222);
            g.fillRect(panelX, panelTop + 2, panelWidth, AppMidlet.fontHeight);
            g.setColor(0xffffff);
            g.drawString(footer, AppMidlet.screenWidth / 2, panelTop + 2, 17);
            buttonLabel = AppMidlet.getSetting("button");
            if (buttonLabel == null || "".equals(buttonLabel)) {
                buttonLabel = "15";
            }
            if (buttonSprite == null) {
                buttonSprite = ButtonFactory.create(buttonLabel);
            } else {
                buttonSprite.drawFrame(g, AppMidlet.screenWidth - 33, panelTop + 2 + 12, 0, AppMidlet.frameTick);
            }
        }
        // Both arrows are reset every paint. They are drawn only when content is taller than the
        // view, menuType is not 6 and nothing is being revealed, and they bob 0 to 3 px with
        // frameTick % 4.
        upArrowY = -1000;
        downArrowY = -1000;
        if (totalHeight > panelTop - panelBottom && menuType != 6) {
            int j = AppMidlet.frameTick % 4;
            if (!scrolling) {
                // The up arrow shows only when rows beyond the headers are scrolled off the top.
                if (scrollIndex > headerCount) {
                    upArrowY = panelBottom + headerHeight - j + 3;
                    AppMidlet.ui.drawArrow(g, panelWidth, upArrowY, 2);
                }
                if (lastVisibleIndex < items.size() - 1) {
                    downArrowY = panelTop - 12 + j;
                    AppMidlet.ui.drawArrow(g, panelWidth, downArrowY, 3);
                }
            }
        }
        if (commands != null) {
            AppMidlet.ui.drawButton(g, commands[1], commands[3], style == 2);
        }
        // Painted last so the submenu overlays everything, including this menu's buttons.
        if (subMenu != null) {
            subMenu.paint(g);
        }
        // The shared ListItem flags are cleared after each paint.
        ListItem.flagA = false;
        ListItem.flagB = false;
    }

    /**
     * Always returns -1000; all effects are on fields, the screen stack and sent commands. Game
     * actions 1, 6, 2, 5 and 8 follow the Canvas UP, DOWN, LEFT, RIGHT and FIRE values.
     */
    public final int handleKey(int keyCode) {
        // Held flags survive only for menuType 8, where moveSelection reads them to keep moving
        // points.
        if (menuType != 8) {
            AppMidlet.selectHeld = false;
            AppMidlet.fireHeld = false;
        }

        int gameAction = AppMidlet.translateKey(keyCode);
        // A key pressed during reveal or flag promotion only finishes that state and does nothing
        // else.
        if (needsRedraw) {
            needsRedraw = false;
            return -1000;
        }
        if (scrolling) {
            scrolling = false;
            return -1000;
        }
        if (subMenu != null) {
            // Back closes only the submenu. Confirm sends prefix, then the parent's selected label
            // for menuType 3, then the submenu label, and closes this screen.
            if (keyCode == -7) {
                subMenu = null;
            } else if (keyCode == -6 || gameAction == 8) {
                String cmd = prefix;
                ListItem selItem = null;
                if (menuType == 3) {
                    selItem = (ListItem) items.elementAt(selectedIndex + headerCount);
                    cmd += selItem.label;
                }
                selItem = (ListItem) subMenu.items.elementAt(subMenu.selectedIndex + subMenu.headerCount);
                // The chosen submenu label is rewritten in place with its "mps" part expanded
                // before being appended.
                selItem.label = expandMps(selItem.label);
                cmd += selItem.label;
                AppMidlet.sendCommand(cmd);
                subMenu = null;
                AppMidlet.screenManager.repaintNeeded = false;
                AppMidlet.screenManager.screens.removeElement(this);
            } else {
                navigate(subMenu, gameAction);
            }
        } else if (menuType == 8) {
            // Back in the points list returns to an earlier menu when tag is set, sends "cl" and
            // closes.
            if (keyCode == -7) {
                if (tag > '\0') {
                    openNextMenu(this, tag);
                }
                AppMidlet.sendCommand("cl");
                AppMidlet.screenManager.screens.removeElement(this);
                AppMidlet.screenManager.repaintNeeded = false;
            } else if (keyCode == -6) {
                // Confirm sends each non-header row count followed by a comma. For example, prefix
                // "p" with counts 2, 0 and 5 sends "p 2,0,5,".
                String cmd = prefix + " ";
                for (int i = headerCount; i < items.size(); i++) {
                    ListItem item = (ListItem) items.elementAt(i);
                    cmd += item.count + ",";
                }
                AppMidlet.sendCommand(cmd);
                AppMidlet.screenManager.screens.removeElement(this);
                AppMidlet.screenManager.repaintNeeded = false;
            } else {
                moveSelection(gameAction, (ListItem) items.elementAt(selectedIndex + headerCount));
            }
        } else if (menuType == 3 || menuType == 31) {
            if (keyCode == -7) {
                // Equivalent to cancelable, or multiSelect with tag at most 'a'; other menus go
                // back through openNextMenu before closing.
                if (cancelable || (multiSelect && !(multiSelect && tag > 'a'))) {
                    AppMidlet.screenManager.screens.removeElement(this);
                } else {
                    openNextMenu(this, tag);
                    AppMidlet.screenManager.screens.removeElement(this);
                }
            } else if (keyCode >= '0' && keyCode <= '9') {
                // Key '1' selects row 0 and '9' selects row 8. '0' gives -1, which selectItem
                // ignores, unless layoutType is 11, where it selects row 9.
                int itemKey = (layoutType == 11 && keyCode == '0') ? 9 : keyCode - 49;
                selectItem(itemKey);
            } else if (keyCode == -6 || gameAction == 8) {
                if (cancelable) {
                    LoginScreen.state = 0;
                    AppMidlet.idleTimeout = 60;
                }
                selectItem(selectedIndex);
            } else {
                navigate(this, gameAction);
            }
        } else if (gameAction == 1) {
            // Plain lists scroll a single row up or down, and only when the content is taller than
            // the view.
            if (totalHeight > panelTop - panelBottom && scrollIndex > 0) {
                scrollIndex--;
            }
        } else if (gameAction == 6) {
            if (totalHeight > panelTop - panelBottom && lastVisibleIndex < items.size() - 1) {
                scrollIndex++;
            }
        } else if (gameAction == 2) {
            if (scrollIndex > 0) {
                // page back: find the first row that still fits above the current one
                int accum = 0;
                lastVisibleIndex = scrollIndex - 1;
                while (lastVisibleIndex >= 0) {
                    ListItem item = (ListItem) items.elementAt(lastVisibleIndex);
                    if ((accum += item.height) > panelTop - panelBottom) {
                        scrollIndex = lastVisibleIndex + 1;
                        return -1000;
                    }
                    lastVisibleIndex--;
                }
                scrollIndex = 0;
            } else if (leftAction != null) {
                PixelCodec.pendingText = leftAction;
                AppMidlet.sendCommand(leftAction);
                leftAction = null;
                AppMidlet.screenManager.screens.removeElement(this);
                AppMidlet.screenManager.repaintNeeded = false;
            }
        } else if (gameAction == 5) {
            if (lastVisibleIndex < items.size() - 1) {
                // The next page starts after the last visible row and is clamped by a rough row
                // estimate. With 30 items and 120 / 12 = 10 rows, a start of 25 exceeds 20, so it
                // becomes 21.
                scrollIndex = lastVisibleIndex + 1;
                if (scrollIndex > items.size() - contentHeight / AppMidlet.fontHeight) {
                    scrollIndex = items.size() - contentHeight / AppMidlet.fontHeight + 1;
                }
            } else if (rightAction != null) {
                PixelCodec.pendingText = rightAction;
                AppMidlet.sendCommand(rightAction);
                leftAction = null;
                AppMidlet.screenManager.screens.removeElement(this);
                AppMidlet.screenManager.repaintNeeded = false;
            }
        } else if (commands == null && menuType == 2) {
            // Without command buttons, a menuType 2 screen closes on any other key, going back
            // first when tag is set.
            if (tag > '\0') {
                openNextMenu(this, tag);
            }
            AppMidlet.screenManager.screens.removeElement(this);
            AppMidlet.screenManager.repaintNeeded = false;
        } else if (commands != null) {
            // Confirm either opens the options submenu or runs commands[0], and back runs
            // commands[2], both with prefix.
            if (commands[1] != null && keyCode == -6) {
                if (menuOptions != null) {
                    subMenu = AppMidlet.screenManager.openMenu(buildOptionsString(), false);
                } else {
                    runCommand(prefix + commands[0]);
                }
            } else if (commands[3] != null && keyCode == -7) {
                runCommand(prefix + commands[2]);
            }
        }
        return -1000;
    }

    /**
     * Returns null when the event was consumed and keyEvent when it should pass on. A null
     * keyEvent is served from AppMidlet.touchBuffer instead.
     */
    public final int[] filterInts(int[] keyEvent) {
        if (keyEvent != null) {
            if (gridLayout) {
                int cellRight = panelX - 5;
                int cellW = (panelWidth + 10 - 26 + 5) / 6;
                int cellH = AppMidlet.fontHeight + 4;
                int idx = 0;
                while (idx < AppMidlet.keyNames.length) {
                    if (AppMidlet.keyNames[idx].equals(PixelCodec.pendingText)) {
                        cellRight += cellW + 26 - 1;
                    } else {
                        if (AppMidlet.hitTest(keyEvent, cellRight, panelBottom - cellH, cellW, cellH)) {
                            AppMidlet.screenManager.screens.removeElement(this);
                            AppMidlet.sendCommand("\u001c" + AppMidlet.keyNames[idx]);
                            PixelCodec.pendingText = String.valueOf(AppMidlet.keyNames[idx]);
                            return null;
                        }
                        cellRight = cellRight + cellW - 1;
                    }
                    idx++;
                }
            }
            // Ok and cancel taps act as confirm (-6) and back (-7), except in menuType 5.
            if (AppMidlet.isOkTap(keyEvent) && menuType != 5) {
                AppMidlet.touchBuffer = null;
                handleKey(-6);
                return null;
            }
            if (AppMidlet.isCancelTap(keyEvent) && menuType != 5) {
                AppMidlet.touchBuffer = null;
                handleKey(-7);
                return null;
            }
            // Arrow hit boxes are the rightmost 40 px, starting 10 px above the arrow y, 28 px
            // tall for up and 38 px for down.
            if (upArrowY >= 0 && AppMidlet.hitTest(keyEvent, AppMidlet.screenWidth - 40, upArrowY - 10, 40, 28)) {
                handleKey(AppMidlet.ui.getKeyCode(2));
                AppMidlet.touchBuffer = null;
                return null;
            }
            if (downArrowY >= 0 && AppMidlet.hitTest(keyEvent, AppMidlet.screenWidth - 40, downArrowY - 10, 40, 38)) {
                handleKey(AppMidlet.ui.getKeyCode(5));
                AppMidlet.touchBuffer = null;
                return null;
            }
            if (menuType == 2 && subMenu == null) {
                // In menuType 2 any other tap acts as key 53, which handleKey treats as a closing
                // key when there are no commands.
                handleKey(53);
                return null;
            }
            if ((menuType == 3 || menuType == 31 || menuType == 8) && cursorY >= 0 && subMenu == null) {
                int yOffset = 0;
                // selectedIndex counts rows after the headers, while i indexes items from the
                // first visible row, which is scrollIndex but never one of the headers.
                int first = scrollIndex > headerCount ? scrollIndex : headerCount;
                for (int i = first; i < first + visibleCount; i++) {
                    ListItem item = (ListItem) items.elementAt(i);
                    if (AppMidlet.hitTest(keyEvent, 0, cursorY + yOffset, AppMidlet.screenWidth, item.height)) {
                        // The first tap on a row selects it and a second confirms it. In menuType
                        // 8 the second tap instead checks the two icon boxes against lastTouch and
                        // sends 52 or 54.
                        if (selectedIndex != i - headerCount) {
                            selectedIndex = i - headerCount;
                            return null;
                        } else {
                            if (menuType != 8) {
                                handleKey(-6);
                                return null;
                            }
                            if (AppMidlet.hitTest(AppMidlet.lastTouch, panelWidth * 3 / 4 + 15, cursorY + yOffset, 15, 15)) {
                                handleKey(52);
                            } else if (AppMidlet.hitTest(AppMidlet.lastTouch, panelWidth * 3 / 4 + 30, cursorY + yOffset, 15, 15)) {
                                handleKey(54);
                            }
                        }
                        // The event is returned unconsumed after a tap on the already-selected
                        // points row.
                        return keyEvent;
                    }
                    yOffset += item.height;
                }
            } else if (subMenu != null) {
                // Submenu rows are tested from index 0 against the submenu's own cursorY and
                // width, and its headerCount is not applied.
                int yOffset = 0;
                for (int i = 0; i < subMenu.items.size(); i++) {
                    ListItem item = (ListItem) subMenu.items.elementAt(i);
                    if (AppMidlet.hitTest(keyEvent, 0, subMenu.cursorY + yOffset, subMenu.panelWidth, item.height)) {
                        if (subMenu.selectedIndex != i) {
                            subMenu.selectedIndex = i;
                        } else {
                            handleKey(-6);
                        }
                        return null;
                    }
                    yOffset += item.height;
                }
            }
            // Returns null whether or not closeMenu handles the tap.
            if (AppMidlet.closeMenu(this)) {
                return null;
            }
            return null;
        }
        if (AppMidlet.touchBuffer != null) {
            // Buffered touches confirm a row only when tapZone is above 7. In menuType 8 they only
            // hit the icon boxes of the selected row.
            if ((menuType == 3 || menuType == 31) && cursorY >= 0 && subMenu == null) {
                int yOffset = 0;
                for (int i = headerCount; i < items.size(); i++) {
                    ListItem item = (ListItem) items.elementAt(i);
                    if (AppMidlet.hitTest(AppMidlet.touchBuffer, 0, cursorY + yOffset, AppMidlet.screenWidth, item.height)) {
                        if (AppMidlet.tapZone > 7) {
                            handleKey(-6);
                            AppMidlet.touchBuffer = null;
                            return null;
                        }
                    }
                    yOffset += item.height;
                }
            } else if (subMenu != null) {
                int yOffset = 0;
                for (int i = 0; i < subMenu.items.size(); i++) {
                    ListItem item = (ListItem) subMenu.items.elementAt(i);
                    if (AppMidlet.hitTest(AppMidlet.touchBuffer, 0, subMenu.cursorY + yOffset, subMenu.panelWidth, item.height)) {
                        if (AppMidlet.tapZone > 7) {
                            handleKey(-6);
                            AppMidlet.touchBuffer = null;
                            return null;
                        }
                    }
                    yOffset += item.height;
                }
            } else if (menuType == 8) {
                int yOffset = 0;
                for (int i = headerCount; i < items.size(); i++) {
                    ListItem item = (ListItem) items.elementAt(i);
                    if (selectedIndex == i - headerCount) {
                        if (AppMidlet.hitTest(AppMidlet.touchBuffer, panelWidth * 3 / 4 + 15, cursorY + yOffset, 15, 15)) {
                            handleKey(52);
                        }
                        if (AppMidlet.hitTest(AppMidlet.touchBuffer, panelWidth * 3 / 4 + 30, cursorY + yOffset, 15, 15)) {
                            handleKey(54);
                        }
                    }
                    yOffset += item.height;
                }
            }
            return null;
        }
        // keyEvent is null here, so null is returned.
        return keyEvent;
    }

    /**
     * Up and down wrap around the non-header rows. Left or a held select moves a point from the
     * row to the pool, and right or a held fire moves one back. The row label mirrors its count,
     * so it must parse as an integer.
     */
    private void moveSelection(int key, ListItem item) {
        if (key == 1) {
            if (selectedIndex > 0) {
                selectedIndex--;
            } else {
                selectedIndex = items.size() - headerCount - 1;
            }
        } else if (key == 6) {
            if (selectedIndex < items.size() - headerCount - 1) {
                selectedIndex++;
            } else {
                selectedIndex = 0;
            }
        } else if (key == 2 || AppMidlet.selectHeld) {
            // For example, count 3 with label "3" and pointCount 2 becomes count 2, label "2" and
            // pointCount 3.
            if (item.counted && item.count > 0) {
                item.count--;
                pointCount++;
                item.label = "" + (Integer.parseInt(item.label) - 1);
            }
        } else if (key == 5 || AppMidlet.fireHeld) {
            if (item.counted && pointCount > 0) {
                item.count++;
                pointCount--;
                item.label = "" + (Integer.parseInt(item.label) + 1);
            }
        }
        // Keeps the selected row on screen, using lastVisibleIndex from the last paint. If it was
        // 7 and the selected item is 9, scrollIndex grows by 2.
        while (scrollIndex > selectedIndex + headerCount) {
            scrollIndex--;
        }
        for (int j = 0; lastVisibleIndex + j < selectedIndex + headerCount; j++) {
            scrollIndex++;
        }
    }

    /**
     * Works on the given menu, which is this one or the submenu, but left and right actions and
     * closing always apply to this screen.
     */
    private void navigate(MenuScreen menu, int key) {
        // Rows shown at the last paint. For example, scrollIndex 2 and lastVisibleIndex 6 give 5,
        // which becomes the page step if larger than before.
        int visibleCount = menu.lastVisibleIndex - menu.scrollIndex + 1;
        if (menu.scrollStep < visibleCount) {
            menu.scrollStep = visibleCount;
        }
        if (key == 1) {
            if (menu.selectedIndex > 0) {
                menu.selectedIndex--;
            } else {
                menu.selectedIndex = menu.items.size() - menu.headerCount - 1;
            }
        } else if (key == 6) {
            if (menu.selectedIndex < menu.items.size() - menu.headerCount - 1) {
                menu.selectedIndex++;
            } else {
                menu.selectedIndex = 0;
            }
        } else if (key == 2) {
            if (menu.scrollIndex <= menu.headerCount) {
                // At the top, the left action is sent and pendingText gets it without its first
                // character.
                if (leftAction != null) {
                    PixelCodec.pendingText = leftAction.substring(1);
                    AppMidlet.sendCommand(leftAction);
                    leftAction = null;
                    AppMidlet.screenManager.screens.removeElement(this);
                }
            } else {
                // Paging back moves scrollIndex, lastVisibleIndex and the selection together by
                // one step, then clamps to the first non-header row and to row 0.
                menu.scrollIndex -= menu.scrollStep;
                menu.lastVisibleIndex -= menu.scrollStep;
                menu.selectedIndex -= menu.scrollStep;
                if (menu.scrollIndex < menu.headerCount) {
                    menu.scrollIndex = menu.headerCount;
                }
                if (menu.selectedIndex < 0) {
                    menu.selectedIndex = 0;
                }
            }
        } else if (key == 5) {
            if (menu.lastVisibleIndex < menu.items.size() - 1) {
                // Example with 12 items, headerCount 2 and step 5: scrollIndex 9 becomes 14, and
                // overflow -3 brings it back to 11, while selectedIndex 7 becomes 12 and is
                // clamped to 9.
                menu.scrollIndex += menu.scrollStep;
                menu.lastVisibleIndex += menu.scrollStep;
                menu.selectedIndex += menu.scrollStep;
                int overflow;
                if ((overflow = menu.items.size() - 1 - menu.scrollIndex) < 0) {
                    menu.scrollIndex += overflow;
                }
                if ((overflow = menu.items.size() - 1 - menu.headerCount - menu.selectedIndex) < 0) {
                    menu.selectedIndex += overflow;
                }
            } else if (rightAction != null) {
                PixelCodec.pendingText = rightAction.substring(1);
                AppMidlet.sendCommand(rightAction);
                leftAction = null;
                AppMidlet.screenManager.screens.removeElement(this);
            }
        }
        // The same visibility adjustment as in moveSelection, applied to the target menu.
        while (menu.scrollIndex > menu.selectedIndex + menu.headerCount) {
            menu.scrollIndex--;
        }
        for (int j = 0; menu.lastVisibleIndex + j < menu.selectedIndex + menu.headerCount; j++) {
            menu.scrollIndex++;
        }
    }

    private void selectItem(int idx) {
        // Out-of-range indexes, such as -1 from the '0' key, are ignored.
        if (idx < 0 || idx + headerCount >= items.size()) {
            return;
        }
        selectedIndex = idx;
        ListItem item = (ListItem) items.elementAt(selectedIndex + headerCount);
        item.label = expandMps(item.label);
        // a 0x18 char in the source starts a submenu definition
        int subMenuMarker = item.source.indexOf('\u0018');
        // A marker at position 0 is not treated as a submenu.
        if (subMenuMarker > 0) {
            // Without options, the submenu definition is queued on AppMidlet.messageLog and this
            // screen closes. With options, a submenu is opened over this screen.
            if (menuOptions == null) {
                addSubMenuEntry(item, subMenuMarker);
                AppMidlet.screenManager.screens.removeElement(this);
            } else {
                StringBuffer subMenuDef = new StringBuffer("<menu(s)(nonum)>");
                char suffix;
                // A 'z' right after the marker lists every option.
                if ((suffix = item.source.charAt(subMenuMarker + 1)) == 'z') {
                    int j = 0;
                    while (j < menuOptions.length) {
                        subMenuDef.append('|');
                        subMenuDef.append(menuOptions[j]);
                        j++;
                    }
                } else {
                    // each following char picks an option: '0'-'9' then 'a'... as 10 and up
                    for (int k = subMenuMarker + 1; k < item.source.length(); k++) {
                        char c;
                        if ((c = item.source.charAt(k)) >= 'a') {
                            // Letters map to 10 and up and digits to 0 to 9, and indexes of 36 or
                            // more are skipped. For example, "03b" after the marker picks options
                            // 0, 3 and 11.
                            if ((c = (char) (c - 'a')) + 10 >= '\0' && c + 10 < '$') {
                                subMenuDef.append('|');
                                subMenuDef.append(menuOptions[c + 10]);
                            }
                        } else if ((c -= '0') >= 0 && c < '$') {
                            subMenuDef.append('|');
                            subMenuDef.append(menuOptions[c]);
                        }
                    }
                }
                // The submenu stays on top, and handleKey sends its choice when it is confirmed.
                subMenu = AppMidlet.screenManager.openMenu(subMenuDef.toString(), false);
            }
        } else if (multiSelect) {
            // A label starting with '1' is a line choice: its comma-separated entry in
            // LoginScreen.lineData at the item index is either "0", which shows prefix as an alert
            // for 200 ticks, or a set of codes for the line menu.
            if (item.label.charAt(0) == '1') {
                AppMidlet.lineText = item.label.substring(1);
                LoginScreen.lineCodes = AppMidlet.splitLine(LoginScreen.lineData, ",")[selectedIndex + headerCount];
                if (LoginScreen.lineCodes.length() == 1 && LoginScreen.lineCodes.charAt(0) == '0') {
                    AppMidlet.alertText = prefix;
                    AppMidlet.alertTicks = 200;
                    AppMidlet.showAlert();
                    AppMidlet.screenManager.screens.removeElement(this);
                } else {
                    // The zone name is the source text after its first '.', trimmed.
                    LoginScreen.zoneName = item.source.substring(item.source.indexOf(".") + 1).trim();
                    LoginScreen.showLineMenu(LoginScreen.lineCodes);
                    AppMidlet.screenManager.screens.removeElement(this);
                }
            } else if (item.label.charAt(0) == '\u001c' || item.label.charAt(0) == '\u001b') {
                AppMidlet.sendCommand(item.label);
                AppMidlet.screenManager.screens.removeElement(this);
            }
        } else {
            // An empty prefix plus label sends nothing, but the screen still closes.
            String cmd = prefix + item.label;
            if (cmd.length() > 0) {
                AppMidlet.sendCommand(cmd);
            }
            AppMidlet.screenManager.screens.removeElement(this);
        }
    }

    /**
     * For example, options {"A","B"} give "<menu(s)(nonum)>|A|B".
     */
    private String buildOptionsString() {
        StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
        for (int i = 0; i < menuOptions.length; i++) {
            sb.append('|');
            sb.append(menuOptions[i]);
        }
        return sb.toString();
    }

    private void runCommand(String cmd) {
        if (cmd.equals("\u001b")) {
            openNextMenu(this, tag);
        } else {
            cmd = expandMps(cmd);
            if (cmd.length() > 0) {
                AppMidlet.sendCommand(cmd);
            }
        }
        // Every path closes this screen; menuTypes 2 and 4 also clear repaintNeeded.
        if (menuType == 2 || menuType == 4) {
            AppMidlet.screenManager.repaintNeeded = false;
        }
        AppMidlet.screenManager.screens.removeElement(this);
    }

    /**
     * Replaces everything from the first "mps" to the end with each even-index entry of
     * AppMidlet.mpsEntries followed by a comma. For example, "buy mps x" with entries a, 1, b, 2
     * gives "buy a,b,".
     */
    private static String expandMps(String cmd) {
        int pos;
        if ((pos = cmd.indexOf("mps")) > -1) {
            StringBuffer sb = new StringBuffer(cmd.substring(0, pos));
            for (int i = 0; i < AppMidlet.mpsEntries.size(); i += 2) {
                sb.append((String) AppMidlet.mpsEntries.elementAt(i)).append(",");
            }
            cmd = sb.toString();
        }
        return cmd;
    }

    public static void openNextMenu(MenuScreen sourceMenu, char targetGroup) {
        String nextMenu = null;
        int gPos;
        char gGroup;
        // drop history entries until one without a group or of a lower group is found
        while (!AppMidlet.historyStack.empty() && (gPos = (nextMenu = (String) AppMidlet.historyStack.pop()).indexOf("(g:")) >= 0 && (gGroup = nextMenu.charAt(gPos + 3)) >= targetGroup) {
            nextMenu = null;
        }
        // The kept entry is pushed back and logged again.
        if (nextMenu != null) {
            AppMidlet.messageLog.addElement(nextMenu);
            AppMidlet.historyStack.push(nextMenu);
            // Groups 'c', 'e', 'g' and so on up to 'w' also send a "?" query, prefixed unless the
            // menu is multiSelect.
            if (targetGroup > 'a' && targetGroup < 'y' && (targetGroup - 'a') % 2 == 0) {
                if (sourceMenu == null) {
                    AppMidlet.sendCommand("?");
                } else if (!sourceMenu.multiSelect) {
                    AppMidlet.sendCommand(sourceMenu.prefix + "?");
                }
            }
        } else {
            // With no entry left, a "?" query is sent and AppMidlet.busy is cleared.
            if (sourceMenu != null) {
                AppMidlet.sendCommand(sourceMenu.prefix + "?");
            } else {
                AppMidlet.sendCommand("?");
            }
            AppMidlet.busy = false;
        }
    }

    private void addSubMenuEntry(ListItem item, int offset) {
        String entry;
        // An 's' after the marker queues a select command instead of a menu: "<r>select" plus the
        // next character, a space, prefix and label.
        if (item.source.charAt(offset + 1) == 's') {
            entry = "<r>select" + item.source.charAt(offset + 2) + " ";
            if (prefix != null) {
                entry = entry + prefix;
            }
            entry = entry + item.label;
            AppMidlet.messageLog.addElement(entry);
            return;
        }
        // The definition gets a "(g:" group one above tag, the background name, and a title taken
        // from between the first '.' and the marker.
        StringBuffer menuDef = new StringBuffer("<menu");
        if (tag >= 'a') {
            menuDef.append("(g:");
            menuDef.append((char) (tag + 1));
            menuDef.append(")");
        }
        if (background != null) {
            menuDef.append("(tou:");
            menuDef.append(background.substring(3));
            menuDef.append(")");
        }
        menuDef.append(">");
        menuDef.append(item.source.substring(item.source.indexOf(".") + 1, offset));
        int start;
        if ((start = item.source.indexOf(";", offset + 1)) < 0) {
            start = item.source.length();
        }
        for (int j = offset + 1; j < start; j++) {
            char key;
            // Letters 'a' to 'r' up to the first ';' each add an option "[prefix label key]text",
            // with the text from lookupIcon or letterLabels. If no text is found at all, nothing
            // is queued.
            if ((key = item.source.charAt(j)) >= 'a' && key <= 'r') {
                entry = AppMidlet.lookupIcon("" + key);
                if (entry == null || entry.equals("")) {
                    entry = AppMidlet.letterLabels[key - 'a'];
                }
                if (entry == null) {
                    return;
                }
                menuDef.append("|[");
                if (prefix != null) {
                    menuDef.append(prefix);
                }
                menuDef.append(item.label);
                menuDef.append(" ");
                menuDef.append(key);
                menuDef.append("]");
                menuDef.append(entry);
            }
        }
        // Tokens after the ';' give their text up to ']', minus their first character, as the
        // command and the rest as the option text. For example, a token "[go]Go" with label "x"
        // adds "|[x go]Go".
        AppMidlet.ui.seekTo(item.source, start + 1, ";[");
        String cmd;
        while ((cmd = AppMidlet.ui.nextToken()) != null) {
            int prefEnd = cmd.indexOf("]");
            menuDef.append("|[");
            if (prefix != null) {
                menuDef.append(prefix);
            }
            menuDef.append(item.label);
            menuDef.append(" ");
            menuDef.append(cmd.substring(1, prefEnd));
            menuDef.append("]");
            menuDef.append(cmd.substring(prefEnd + 1));
        }
        AppMidlet.messageLog.addElement(menuDef.toString());
    }

    public final byte computeByte(Vector vector) {
        return 0;
    }

    /**
     * Parses items from the data string and appends them to the items vector.
     *
     * @return the summed height of the parsed items
     */
    public final int parseItems(String data, char delimiter, int yPos) {
        // The shared ListItem flags are reset so scanning starts from a clean state.
        ListItem.flagA = false;
        ListItem.flagB = false;
        int accum = 0;
        int pos = 0;
        char prevChar = delimiter;
        ListItem.flagC = false;
        ListItem.flagD = false;
        while (pos < data.length()) {
            ListItem item;
            // scanItem returns the position to resume from, and ListItem.lastChar becomes the
            // delimiter for the next item, while prevChar stays the original delimiter.
            pos = (item = new ListItem()).scanItem(data, pos, yPos, delimiter, prevChar);
            delimiter = ListItem.lastChar;
            accum += item.height;
            // totalHeight keeps growing across calls, while the returned sum covers only this
            // call.
            totalHeight += item.height;
            // Items parsed while needsRedraw is set start at flag 2, which paint later promotes
            // one at a time.
            if (needsRedraw) {
                item.selectedFlag = 2;
            }
            items.addElement(item);
        }
        return accum;
    }
}
