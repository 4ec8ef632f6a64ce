/*
 * Decodes a map sent as text into per-node byte records, line segments, names and info strings,
 * and fits them onto a screen grid. It then draws the map and lets the user pick a node with keys
 * or the pointer. Commands for the picked node are sent through MainCanvas. load must succeed
 * before paint, keyPressed, handleCommand or handlePointer run, because they all index nodeData by
 * selectedIndex. MainCanvas.mapCache is shared across instances and holds alternating key and data
 * strings. scriptProcessor.subScreens and mapView are shared too, and an instance adds itself to
 * both when it loads and removes itself from both when it closes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap implements CanvasScreen {
    /**
     * Set by load to bottomBarHeight*8/3. It becomes cellSize when the fitted cell would be
     * smaller than 5 pixels.
     */
    public int fallbackHeight;
    /**
     * Pixel side of one grid unit, from 5 to 24 when the map fits, else fallbackHeight.
     */
    public int cellSize;
    /**
     * Pixel position of grid cell (minX, minY), chosen so the used grid is centred on screen.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Height left for the grid: the screen minus the bottom bar minus 12 pixels.
     */
    public int visibleHeight;

    /**
     * Static, so the marker strip is loaded once and shared by every map.
     */
    public static Image markerImage;
    /**
     * Six bytes per node: x, y, palette index, flag bits, then the high and low bytes of the node
     * id.
     */
    public byte[] nodeData;
    /**
     * One hex digit per byte, read in groups of four as x1, y1, x2, y2 in grid units.
     */
    public byte[] lineData;
    public String[] nodeNames;
    public String[] nodeInfos;

    /**
     * Sent after every map command. The value "world" suppresses the MapTransition after a move.
     */
    public String currentArea;
    public int nodeCount;
    /**
     * Node indexes of the start and target ids from the body, or -1 when absent.
     */
    public int startIndex;
    public int targetIndex;
    public String title;
    /**
     * Grid bounds of all nodes, filled by computeLayout and used to turn grid units into pixels.
     */
    public int minX, minY, maxX, maxY;
    public MenuView popupMenu;
    /**
     * Index of the highlighted node. Every key, pointer and command path reads the node record at
     * this index.
     */
    public int selectedIndex;

    /**
     * Two characters per node: digits are drawn, '?' leaves a blank slot and 'n' ends that node's
     * label.
     */
    public String nodeLabels;
    /**
     * Per node, the index of its name in MainCanvas.markerNames, or -1. It is null when no match
     * list was given.
     */
    public int[] nodeMatches;

    /**
     * Toggled by the star key (code 42). It only hides the info popup, which is still rebuilt.
     */
    public boolean infoVisible;
    /**
     * Set when the body flag is "s". Node squares and the top-right marker are then not drawn.
     */
    public boolean isSafe;

    /**
     * Popup for the selected node's info text. It is rebuilt only when infoIndex falls behind
     * selectedIndex.
     */
    public MenuView infoPopup;
    public int infoIndex;
    public int[] palette;

    /**
     * infoIndex starts at -1 so the first paint always builds the info popup.
     */
    public GameMap() {
        this.infoIndex = -1;
        this.infoVisible = true;
        this.startIndex = -1;
        this.targetIndex = -1;
        this.palette = new int[]{0xffffff, 0x06D3A8, 0xA9E714, 0xEF3D2A, 0xF3F30D, 0xC0C0C0, 0xF78102};
    }

    /**
     * Returns true once the map is decoded and registered as a sub-screen. It returns false when
     * cached data must first be requested, or when any parse step throws.
     */
    public final boolean load(String encoded) {
        // The layout sizes are computed from the current screen before parsing, so computeLayout
        // sees fresh values.
        this.visibleHeight = MainCanvas.screenHeight - MainCanvas.bottomBarHeight - 12;
        this.fallbackHeight = MainCanvas.bottomBarHeight * 8 / 3;
        boolean skipCache = false;
        try {
            if (encoded.charAt(0) == '\u0015') {
                encoded = encoded.substring(1);
                skipCache = true;
            }
            int split = encoded.indexOf("\u0016");
            String header = encoded.substring(0, split);
            String body = encoded.substring(split + 1);
            int keyEnd = header.indexOf("\u0017");
            if (!skipCache) {
                // The header either carries "key\u0017data" to be cached, or only a key of cached data
                if (keyEnd >= 0) {
                    // The cache holds at most ten key and data pairs. At twenty entries the oldest
                    // pair is dropped, index 1 first so that index 0 still names its key.
                    if (MainCanvas.mapCache.size() >= 20) {
                        MainCanvas.mapCache.removeElementAt(1);
                        MainCanvas.mapCache.removeElementAt(0);
                    }
                    boolean found = false;
                    // Keys sit at even indexes. An existing key has its data replaced, and header
                    // is narrowed to the data part either way.
                    for (int i = 0; i < MainCanvas.mapCache.size(); i += 2) {
                        if (MainCanvas.mapCache.elementAt(i).equals(header.substring(0, keyEnd))) {
                            MainCanvas.mapCache.setElementAt(header = header.substring(keyEnd + 1), i + 1);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        MainCanvas.mapCache.addElement(header.substring(0, keyEnd));
                        MainCanvas.mapCache.addElement(header = header.substring(keyEnd + 1));
                    }
                } else {
                    // A key-only header is searched from the newest pair back. On a miss, i ends
                    // below zero.
                    int i = MainCanvas.mapCache.size() - 2;
                    while (i >= 0) {
                        if (!header.equals((String) MainCanvas.mapCache.elementAt(i))) {
                            i -= 2;
                            continue;
                        }
                        // Move the hit to the end so that it is evicted last
                        String key = (String) MainCanvas.mapCache.elementAt(i);
                        header = (String) MainCanvas.mapCache.elementAt(i + 1);
                        MainCanvas.mapCache.removeElementAt(i);
                        MainCanvas.mapCache.removeElementAt(i);
                        MainCanvas.mapCache.addElement(key);
                        MainCanvas.mapCache.addElement(header);
                        break;
                    }
                    if (i < 0) {
                        // The data is requested with "mps e" plus the key, and false is returned
                        // before any node state changes.
                        MainCanvas.sendCommand("mps e " + header);
                        return false;
                    }
                }
            }
            // Header fields: title, node list, line list, match list. Body fields: start id,
            // target id, area, safe flag, labels and an optional match list that overrides the
            // header's.
            MainCanvas.canvas.tokenize(header, 0, "|");
            String mapTitle = MainCanvas.canvas.nextToken();
            String nodeList = MainCanvas.canvas.nextToken();
            String lineList = MainCanvas.canvas.nextToken();
            String matchList = MainCanvas.canvas.nextToken();
            MainCanvas.canvas.tokenize(body, 0, "|");
            // A missing id token makes parseInt throw, so load returns false.
            int startId = Integer.parseInt(MainCanvas.canvas.nextToken());
            int targetId = Integer.parseInt(MainCanvas.canvas.nextToken());
            this.currentArea = MainCanvas.canvas.nextToken();
            String flag;
            if ((flag = MainCanvas.canvas.nextToken()) != null && flag.equals("s")) {
                this.isSafe = true;
            } else {
                this.isSafe = false;
            }
            this.nodeLabels = MainCanvas.canvas.nextToken();
            String matchOverride;
            if ((matchOverride = MainCanvas.canvas.nextToken()) != null && !"".equals(matchOverride)) {
                matchList = matchOverride;
            }
            this.title = mapTitle;
            MainCanvas.canvas.tokenize(nodeList, 0, ",");
            // The first token of the node list is the node count, in hex.
            this.nodeCount = Integer.parseInt(MainCanvas.canvas.nextToken(), 16);
            this.nodeData = new byte[this.nodeCount * 6];
            this.nodeNames = new String[this.nodeCount];
            this.lineData = new byte[lineList.length()];
            this.nodeInfos = new String[this.nodeCount];
            int offset = 0;
            String node;
            // Each node: 4 hex digits, a 4-digit hex id, the name and an optional "$info"
            while ((node = MainCanvas.canvas.nextToken()) != null) {
                // Example token "12340A1FName$Info": bytes x=1, y=2, palette 3, flags 4, then 0x0A
                // and 0x1F, giving id 2591, name "Name" and info "Info".
                for (int i = 0; i < 4; i++) {
                    this.nodeData[offset + i] = (byte) Integer.parseInt(String.valueOf(node.charAt(i)), 16);
                }
                this.nodeData[offset + 4] = (byte) Integer.parseInt(node.substring(4, 6), 16);
                this.nodeData[offset + 5] = (byte) Integer.parseInt(node.substring(6, 8), 16);
                int id;
                // An id of 65535 in the body never matches, so it stands for no start or no
                // target.
                if ((id = (this.nodeData[offset + 5] & 0xff) + ((this.nodeData[offset + 4] & 0xff) << 8)) == startId && startId != 65535) {
                    this.startIndex = offset / 6;
                }
                if (id == targetId && targetId != 65535) {
                    this.targetIndex = offset / 6;
                }
                int infoStart;
                String info;
                if ((infoStart = node.indexOf("$")) != -1) {
                    this.nodeNames[offset / 6] = node.substring(8, infoStart);
                    info = node.substring(infoStart + 1);
                } else {
                    this.nodeNames[offset / 6] = node.substring(8);
                    // A node without "$" gets this fixed default info text.
                    info = "\u6ca1\u6709\u76f8\u5173\u4fe1\u606f";
                }
                this.nodeInfos[offset / 6] = info;
                offset += 6;
            }
            // The line list is not split. Each character becomes one byte, so paint draws length/4
            // segments.
            for (int i = 0; i < lineList.length(); i++) {
                this.lineData[i] = (byte) Integer.parseInt(String.valueOf(lineList.charAt(i)), 16);
            }
            // The target is preferred over the start. With neither, selectedIndex keeps its
            // current value, which is 0 on a new instance.
            if (this.targetIndex != -1) {
                this.selectedIndex = this.targetIndex;
            } else if (this.startIndex != -1) {
                this.selectedIndex = this.startIndex;
            }
            // Bounds and cell size must be set before the map is painted. The false result of a
            // too-small fit is ignored here.
            this.computeLayout();
            if (markerImage == null) {
                markerImage = MainCanvas.loadImage("mp");
            }
            // Any earlier map view is taken out of subScreens before this one is registered.
            if (MainCanvas.scriptProcessor.mapView != null) {
                MainCanvas.scriptProcessor.subScreens.removeElement(MainCanvas.scriptProcessor.mapView);
            }
            if (matchList != null && !"".equals(matchList)) {
                // Each "&"-separated name is matched in order to the nodes and mapped to its index
                // in MainCanvas.markerNames, or -1.
                MainCanvas.canvas.tokenize(matchList, 0, "&");
                this.nodeMatches = new int[this.nodeCount];
                int n = 0;
                String name;
                while ((name = MainCanvas.canvas.nextToken()) != null) {
                    this.nodeMatches[n] = -1;
                    for (int k = 0; k < MainCanvas.markerNames.length; k++) {
                        if (name.equals(MainCanvas.markerNames[k])) {
                            this.nodeMatches[n] = k;
                            break;
                        }
                    }
                    n++;
                }
            }
            MainCanvas.scriptProcessor.mapView = this;
            MainCanvas.scriptProcessor.subScreens.addElement(this);
            MainCanvas.focusIndex = -1;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Input is ignored while popupMenu is set. The method always returns -1000.
     */
    public final int keyPressed(int keys) {
        if (keys != -1000 && this.popupMenu == null) {
            int action = (keys == -1000) ? -1000 : MainCanvas.canvas.getGameAction(keys);
            // Game actions follow MIDP Canvas: LEFT (2) and RIGHT (5) step through nodes in list
            // order and wrap. For example, with 5 nodes, LEFT from 0 goes to 4.
            if (action == 2) {
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.nodeCount - 1;
                }
            } else if (action == 5) {
                ++this.selectedIndex;
                if (this.selectedIndex > this.nodeCount - 1) {
                    this.selectedIndex = 0;
                }
            } else if (action == 1) {
                // UP (1) and DOWN (6) jump to the nearest node on another row.
                this.moveSelection(true);
            } else if (action == 6) {
                this.moveSelection(false);
            } else if (keys == 42) {
                this.infoVisible = !this.infoVisible;
            } else if (keys == -7) {
                if (this.popupMenu != null) {
                	MainCanvas.scriptProcessor.subScreens.removeElement(this.popupMenu);
                }
                MainCanvas.scriptProcessor.subScreens.removeElement(this);
                MainCanvas.scriptProcessor.mapView = null;
            } else if (action == 8 || keys == -6) {
                if (this.popupMenu != null) {
                	MainCanvas.scriptProcessor.subScreens.removeElement(this.popupMenu);
                }
                this.popupMenu = MainCanvas.scriptProcessor.addMenu(MainCanvas.scriptProcessor.pilotMenu, true);
                return -1000;
            }
            return -1000;
        }
        return -1000;
    }

    /**
     * Each string in the queue is passed to handleCommand and removed when that returns non-zero.
     * Array items are skipped. A negative result would stop the scan and be returned, otherwise 0
     * is returned.
     */
    public final byte processMessages(Vector commands) {
        int n = 0;

        Object menuInfo = null;
        int it = 0;
        while (it < commands.size()) {
            final Object item = commands.elementAt(it);
            int i = 0;
            if (!item.getClass().isArray()) {
                i = this.handleCommand((String) item);
            }
            // The index only advances when an item stays, because removal shifts the next item
            // into the same slot.
            if (i == 0) {
                ++it;
            } else {
                if (commands.size() > it) {
                    commands.removeElementAt(it);
                }
                if (i < 0) {
                    return (byte) i;
                }
                continue;
            }
        }
        return (byte) n;
    }

    /**
     * Always returns 1, so processMessages removes every string it passes here. It also clears
     * popupMenu, which re-enables key input.
     */
    public final byte handleCommand(String command) {
        if (command.startsWith("map move")) {
            // Flags equal to 5 block the move, and a fixed notice is queued instead of sending
            // anything.
            if (this.nodeData[this.selectedIndex * 6 + 3] == 5) {
                MainCanvas.pendingMessages.addElement("<pmg>\u90A3\u4E2A\u5730\u65B9\u60A8\u5C1A\u672A\u63A2\u7D22\uFF0C\u8BF7\u63A2\u7D22\u8FC7\u518D\u8BD5\u3002");
            } else {
                // Id from the two id bytes. For example, 0x0A and 0x1F give 2591, so "map move" in
                // area "town" sends "~map move town 2591".
                final int n = ((this.nodeData[this.selectedIndex * 6 + 4] & 0xFF) << 8) + (this.nodeData[this.selectedIndex * 6 + 5] & 0xFF);
                MainCanvas.sendCommand("~" + command + " " + this.currentArea + " " + n);
                if (!this.currentArea.equals("world")) {
                	// A move within any area other than "world" also pushes a MapTransition
                	// screen.
                	MainCanvas.scriptProcessor.subScreens.addElement(new MapTransition(1));
                }
            }
        } else if (command.startsWith("map ") && !command.endsWith(" ?")) {
            final int n = ((this.nodeData[this.selectedIndex * 6 + 4] & 0xFF) << 8) + (this.nodeData[this.selectedIndex * 6 + 5] & 0xFF);
            MainCanvas.sendCommand("~" + command + " " + this.currentArea + " " + n);
        }
        this.popupMenu = null;
        return 1;
    }

    /**
     * Returns false when the fit is too small. The start bounds of 100 and 0 are replaced by the
     * first node, since coordinates are single hex digits.
     */
    private boolean computeLayout() {
        this.minX = 100;
        this.maxX = 0;
        this.minY = 100;
        this.maxY = 0;
        for (int n = 0; n < this.nodeCount; ++n) {
            if (this.minX > this.nodeData[n * 6]) {
                this.minX = this.nodeData[n * 6];
            }
            if (this.maxX < this.nodeData[n * 6]) {
                this.maxX = this.nodeData[n * 6];
            }
            if (this.minY > this.nodeData[n * 6 + 1]) {
                this.minY = this.nodeData[n * 6 + 1];
            }
            if (this.maxY < this.nodeData[n * 6 + 1]) {
                this.maxY = this.nodeData[n * 6 + 1];
            }
        }
        int spanX = this.maxX - this.minX + 1;
        int spanY = this.maxY - this.minY + 1;
        // The cell is the smaller of the width and height fits, capped at 24. Example: x 2..9
        // gives spanX 8, so 240/8 = 30; y 1..7 in 280 pixels gives 40; the cap makes it 24 and
        // offsetX = 120 - 96 = 24.
        this.cellSize = MainCanvas.screenWidth / spanX;
        if (this.cellSize > this.visibleHeight / spanY) {
            this.cellSize = this.visibleHeight / spanY;
        }
        this.cellSize = ((this.cellSize > 24) ? 24 : this.cellSize);
        if (this.cellSize < 5) {
            // offsetX and offsetY are left at their earlier values in this case.
            this.cellSize = this.fallbackHeight;
            return false;
        }
        this.offsetX = MainCanvas.screenWidth / 2 - spanX * this.cellSize / 2;
        this.offsetY = (MainCanvas.screenHeight - MainCanvas.bottomBarHeight) / 2 - spanY * this.cellSize / 2;
        return true;
    }

    /**
     * true means up. The search runs by list index, earlier indexes for up and later for down, not
     * by y value.
     */
    private void moveSelection(boolean b) {
        // On the top row, up wraps to the last node. On the bottom row, down wraps to node 0.
        if (this.nodeData[this.selectedIndex * 6 + 1] == this.minY && b) {
            this.selectedIndex = this.nodeCount - 1;
            return;
        }
        if (this.nodeData[this.selectedIndex * 6 + 1] == this.maxY && !b) {
            this.selectedIndex = 0;
            return;
        }
        int[] array = new int[this.nodeCount];
        for (int i = 0; i < this.nodeCount; ++i) {
            // Squared grid distance from the selected node to every node.
            array[i] = (this.nodeData[i * 6] - this.nodeData[this.selectedIndex * 6]) * (this.nodeData[i * 6] - this.nodeData[this.selectedIndex * 6]) + (this.nodeData[i * 6 + 1] - this.nodeData[this.selectedIndex * 6 + 1]) * (this.nodeData[i * 6 + 1] - this.nodeData[this.selectedIndex * 6 + 1]);
        }
        // Any squared distance between hex-digit points is at most 450, so 10000 is beaten by the
        // first candidate. With no candidate at all, n stays 0 and node 0 is selected.
        int j = 10000;
        int n = 0;
        int n2 = this.selectedIndex;
        // Nearest node on another row, searching up or down from the selection
        while ((n2 += b ? -1 : 1) >= 0 && n2 < this.nodeCount) {
            // Ties keep the node met first, which is the one nearest in list order.
            if (j > array[n2] && this.nodeData[n2 * 6 + 1] != this.nodeData[this.selectedIndex * 6 + 1]) {
                n = n2;
                j = array[n2];
            }
        }
        this.selectedIndex = n;
    }

    /**
     * markerImage is a strip of 16x16 frames. The clip shows the frame by shifting the image left
     * by frame*16. The clip is left set, so callers restore it.
     */
    private static void drawMarker(Graphics graphics, int x, int y, int frame) {
        graphics.setClip(x, y, 16, 16);
        graphics.drawImage(GameMap.markerImage, x - frame * 16, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws in layers: background, lines, nodes, blinking selection, start and target markers,
     * texts, soft keys, safe marker, then the info popup on top.
     */
    public final void paint(Graphics graphics) {
        MainCanvas.canvas.drawBackground(graphics, "tou5", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < this.lineData.length / 4; ++i) {
            // Endpoints are shifted by cellSize/3 from a node's corner. With cellSize 24 that is 8
            // pixels, inside its 18-pixel square.
            final int n = this.cellSize * (this.lineData[i * 4] - this.minX) + this.cellSize / 3;
            final int n2 = this.cellSize * (this.lineData[i * 4 + 1] - this.minY) + this.cellSize / 3;
            final int n3 = this.cellSize * (this.lineData[i * 4 + 2] - this.minX) + this.cellSize / 3;
            final int n4 = this.cellSize * (this.lineData[i * 4 + 3] - this.minY) + this.cellSize / 3;
            graphics.drawLine(this.offsetX + n, this.offsetY + n2, this.offsetX + n3, this.offsetY + n4);
        }
        for (int j = 0; j < this.nodeCount; ++j) {
            final int n5 = this.cellSize * (this.nodeData[j * 6] - this.minX) + this.offsetX;
            final int n6 = this.cellSize * (this.nodeData[j * 6 + 1] - this.minY) + this.offsetY;
            // A filled square is drawn only on unsafe maps for nodes with no matched marker name.
            // Nodes with a match are drawn by drawCellOverlay instead.
            if (!this.isSafe && (this.nodeMatches == null || this.nodeMatches[j] == -1)) {
                // Flag bit 4 gives a fixed grey fill in place of the palette colour.
                if ((this.nodeData[j * 6 + 3] & 0x4) > 0) {
                    graphics.setColor(12632256);
                } else {
                    graphics.setColor(this.palette[this.nodeData[j * 6 + 2] & 0xF]);
                }
                graphics.fillRect(n5, n6, this.cellSize * 3 / 4, this.cellSize * 3 / 4);
                graphics.setColor(0);
                graphics.drawRect(n5, n6, this.cellSize * 3 / 4, this.cellSize * 3 / 4);
            }
            // Flag bit 1 draws marker frame 1 at the cell centre. The clip is reset because
            // drawMarker leaves it narrowed.
            if ((this.nodeData[j * 6 + 3] & 0x1) > 0) {
                drawMarker(graphics, n5 + this.cellSize / 2, n6 + this.cellSize / 2, 1);
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }
            if (this.nodeMatches != null) {
                MainCanvas.canvas.drawCellOverlay(graphics, n5, n6, this.nodeMatches[j], n5 + 1, MainCanvas.screenWidth);
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }
            if (this.nodeLabels != null && !"".equals(this.nodeLabels)) {
                // nodeLabels must hold two characters for each node, or substring throws here.
                // Digit x is n5+4 and n5+11 for the two slots.
                final String substring = this.nodeLabels.substring(j * 2, j * 2 + 2);
                for (int n7 = 0; n7 < substring.length() && substring.charAt(n7) != 'n'; ++n7) {
                    if (substring.charAt(n7) != '?') {
                    	MainCanvas.canvas.drawDigit(graphics, n5 + 18 - substring.length() * 7 + n7 * 7, n6 + 8, Integer.parseInt("" + substring.charAt(n7)));
                    }
                }
            }
        }
        final int n8 = this.cellSize * (this.nodeData[this.selectedIndex * 6] - this.minX) + this.offsetX;
        final int n9 = this.cellSize * (this.nodeData[this.selectedIndex * 6 + 1] - this.minY) + this.offsetY;
        // The selection frame shows on 3 of every 5 frames, drawn as two rectangles one pixel
        // apart around the 3/4-cell square.
        if (MainCanvas.frameCount % 5 < 3) {
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            graphics.setColor(0xA0FFA0);
            final int n10 = this.cellSize * 3 / 4 + 4;
            graphics.drawRect(n8 - 2, n9 - 2, n10, n10);
            graphics.drawRect(n8 - 3, n9 - 3, n10 + 2, n10 + 2);
        }
        if (this.startIndex >= 0) {
            final int n11 = this.cellSize * (this.nodeData[this.startIndex * 6] - this.minX) + this.offsetX;
            final int n12 = this.cellSize * (this.nodeData[this.startIndex * 6 + 1] - this.minY) + this.offsetY;
            // Frame 0 is placed left of the start node and frame 2 above the target node.
            drawMarker(graphics, n11 + this.cellSize / 4 - 12, n12 + this.cellSize / 2, 0);
        }
        if (this.targetIndex >= 0) {
            final int n13 = this.cellSize * (this.nodeData[this.targetIndex * 6] - this.minX) + this.offsetX;
            final int n14 = this.cellSize * (this.nodeData[this.targetIndex * 6 + 1] - this.minY) + this.offsetY;
            drawMarker(graphics, n13 + this.cellSize / 2 - 12, n14 + this.cellSize / 2 - 8, 2);
        }
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // Each text is drawn black one pixel down and right, then white on top, as a shadow.
        // Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER.
        graphics.setColor(0);
        graphics.drawString(this.title, 1, 1, 20);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(this.title, 0, 0, 20);
        final int n15 = MainCanvas.screenHeight - MainCanvas.bottomBarHeight - 2;
        graphics.setColor(0);
        graphics.drawString(this.nodeNames[this.selectedIndex], MainCanvas.screenWidth / 2 + 1, n15 + 1, 17);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(this.nodeNames[this.selectedIndex], MainCanvas.screenWidth / 2, n15, 17);
        // The soft keys and pointer reset apply only while no popup menu is open.
        if (this.popupMenu == null) {
            MainCanvas.pointerX = -100;
            MainCanvas.pointerY = -100;
            MainCanvas.canvas.drawSoftKeys(graphics, "\u9009\u62E9", "\u9000\u51FA", false);
        }
        if (!this.isSafe) {
            // Frame 4 in the top-right corner appears only on unsafe maps.
            drawMarker(graphics, MainCanvas.screenWidth - 24, 8, 4);
        }
        // The popup is built at most once per selection change, 7 pixels in from each side and
        // sized by the info text.
        if (this.infoIndex != this.selectedIndex) {
            (this.infoPopup = new MenuView(40)).width = MainCanvas.screenWidth - 14;
            final MenuView infoPopup = this.infoPopup;
            infoPopup.totalHeight += this.infoPopup.addItems(this.nodeInfos[this.selectedIndex], '0', this.infoPopup.width);
            this.infoPopup.panelStyle = 0;
            this.infoPopup.left = 7;
            this.infoIndex = this.selectedIndex;
        }
        if (this.infoPopup != null && this.infoVisible) {
            // A node in the upper half of the rows puts the popup at the bottom, else at the top.
            // Example: minY 1 and maxY 7 give 4, so y 3 goes to the bottom.
            if (this.nodeData[this.selectedIndex * 6 + 1] <= (this.minY + this.maxY) / 2) {
                this.infoPopup.top = MainCanvas.screenHeight - 28 - this.infoPopup.totalHeight;
                this.infoPopup.bottom = MainCanvas.screenHeight - 28;
            } else {
                this.infoPopup.top = 20;
                this.infoPopup.bottom = this.infoPopup.top + this.infoPopup.totalHeight;
            }
            this.infoPopup.paint(graphics);
        }
    }

    /**
     * A non-null array is a press, and null polls a held point. It returns null when the input was
     * used here, or when MainCanvas blocks touch for this screen.
     */
    public final int[] handlePointer(int[] array) {
        // Soft-key presses are routed through keyPressed. While a popup is open they do nothing
        // there.
        if (array != null && MainCanvas.isLeftSoftKey(array)) {
            this.keyPressed(-6);
            return null;
        }
        if (array != null && MainCanvas.isRightSoftKey(array)) {
            this.keyPressed(-7);
            return null;
        }
        for (int i = 0; i < this.nodeCount; ++i) {
            final int n = this.cellSize * (this.nodeData[i * 6] - this.minX) + this.offsetX;
            final int n2 = this.cellSize * (this.nodeData[i * 6 + 1] - this.minY) + this.offsetY;
            if (array != null) {
                // The hit box is always 18 by 18 from the node's corner, whatever cellSize is. A
                // first tap selects the node and a second tap opens the menu and sends it the left
                // soft key code.
                if (MainCanvas.hitTest(array, n, n2, 18, 18)) {
                    if (this.selectedIndex != i) {
                        this.selectedIndex = i;
                    } else {
                        if (this.popupMenu != null) {
                        	MainCanvas.scriptProcessor.subScreens.removeElement(this.popupMenu);
                        }
                        (this.popupMenu = MainCanvas.scriptProcessor.addMenu(MainCanvas.scriptProcessor.pilotMenu, true)).keyPressed(-6);
                    }
                    return null;
                }
            } else if (MainCanvas.heldPoint != null && MainCanvas.hitTest(MainCanvas.heldPoint, n, n2, 18, 18) && MainCanvas.holdTicks > 7) {
                if (this.popupMenu != null) {
                	MainCanvas.scriptProcessor.subScreens.removeElement(this.popupMenu);
                }
                (this.popupMenu = MainCanvas.scriptProcessor.addMenu(MainCanvas.scriptProcessor.pilotMenu, true)).keyPressed(-6);
                MainCanvas.heldPoint = null;
                return null;
            }
        }
        return (array == null || !MainCanvas.isTouchBlocked(this)) ? array : null;
    }
}
