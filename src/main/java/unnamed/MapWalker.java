/*
 * Moves one map actor cell by cell and builds its dialog text, with two shared name-keyed caches
 * for sprite data. processPending takes one character from commandQueue each time the previous
 * step has finished and passes direction keys to stepDirection. stepDirection reads the map's
 * per-cell flag bytes, moves offsetX/offsetY by two units, sends step codes to the server, and may
 * start a map transition or a random battle request. lookupSprite tries the sprite cache, the
 * loader and the byte cache, then queues one '#ch' request recorded in pendingLookup; cacheBytes
 * stores data that arrives later. getTalkText, parseOptions, parseSegments and loadMessages turn
 * server strings into menu markup, option names and wrapped lines.
 */
package unnamed;

// 地图行走控制类
// 功能: 处理人物移动、对话框显示、地图事件检测
public final class MapWalker {

    // Sprite cache: alternating name / SpriteSheet entries
    public static java.util.Vector recentSprites = new java.util.Vector();
    // Byte cache: alternating name / raw sprite data entries
    public static java.util.Vector recentBytes;
    // Idle messages shown when the actor has no menu text
    public static java.util.Vector pmgMessages;
    // Sprite name currently being requested from the server
    public static String pendingLookup;

    // Name shown in the dialog header
    public String playerName;
    public String rawText;
    // Actor id, compared against the map's focused actor
    public short npcId;
    public int viewWidth;
    public int viewHeight;
    // Facing frame (0, 2, 4, 6; odd while stepping)
    public byte facingCode;
    // Wrapped text segments, null when none were sent
    public TextLine2[] segments = null;
    public int segmentCount;
    public int pinnedBubbleX = -1000;
    public int pinnedBubbleY = -1000;
    // Option names (up to 2)
    public String[] nameParts;
    // Pixel widths of the option names
    public int[] nameWidths;
    // RGB colours of the option names
    public int[] nameColors;
    // Current cell coordinates
    public int cellX;
    public int cellY;
    // Position before the current step
    public int gridX;
    public int gridY;
    // Current position (two units per cell)
    public int offsetX;
    /**
     * processPending treats offsetX/offsetY equal to gridX/gridY as "no step in progress" and
     * waits for that before taking the next command.
     */
    public int offsetY;
    public boolean spawned;
    // Pending movement command queue
    public String commandQueue;
    // Current menu text body (bracketed hyperlinks or plain phrase)
    public String menuText;
    public boolean turnsIdly;
    // Current movement direction (1/2/5/6)
    public int currentDirection;
    // Previous direction (used to detect turns)
    public int previousDirection;
    public byte pendingDirection;
    public byte lastKeyCode;
    public byte prevFacing;
    public byte stateFlag;
    public int hp;
    public int shownHp;
    public int barStep;
    public boolean barRising;
    public boolean wanderFlag;
    public int mapIndex;
    public int mp;
    public boolean ready;
    public boolean hasCheckpoint;
    public int nextSpawnId;
    public int moveStepX;
    public int restingFacing;
    public int damageSum;
    public int damageTimer = -1;
    public int damageX;
    public int spawnChance;
    public String defaultText = null;
    // Walking game action, held for hold-to-walk
    public int walkAction;
    public boolean visible = true;
    // HP bar slide, and the frames it holds before sliding
    public boolean animating;
    public int holdFrames;
    // Vertical step of a battle move (moveStepX is the horizontal one)
    public int moveStepY;
    // Y of the damage number
    public int damageY;

    /**
     * recentSprites is created where it is declared, but recentBytes is created lazily, so it
     * exists once any walker is constructed.
     */
    public MapWalker() {
        if (recentBytes == null) {
            recentBytes = new java.util.Vector();
        }
    }

    /**
     * Looks up a sprite by name: sprite cache, then the loader, then the
     * byte cache. If none has it, the sprite is requested with #ch.
     */
    public static SpriteSheet lookupSprite(String name) {
        // A null or empty name, or the exact name already awaiting a reply, returns null without
        // sending a request.
        if (name == null || name.length() <= 0) return null;
        String pending = name;
        if (pendingLookup != null) {
            if (name.equals(pendingLookup)) return null;
        }
        // Names in this list fall back to sprite 60
        for (int i = 0; i < GameConfig.hiddenSprites.size(); i++) {
            if (name.equals(GameConfig.hiddenSprites.elementAt(i))) {
                return lookupSprite("60");
            }
        }
        SpriteSheet cached;
        // A hit is moved to the newest end of the sprite cache, so the most recently used names
        // survive eviction.
        if ((cached = findCachedSprite(name)) != null) return cached;
        SpriteSheet sheet;
        if ((sheet = MainCanvas.loadSpriteSheet(name)) != null) {
            // Sprites from the loader are cached under the full name, suffix included.
            cacheSprite(name, sheet);
            return sheet;
        }
        // Strip a trailing suffix letter
        if (name.charAt(name.length() - 1) >= 'A') {
            pending = name.substring(0, name.length() - 1);
        }
        byte[] data;
        if ((data = findCachedBytes(pending)) != null) {
            SpriteSheet s = new SpriteSheet(data, name);
            cacheSprite(name, s);
            return s;
        }
        // Already requested
        if (pending.equals(pendingLookup)) return null;
        // Only one request at a time
        if (pendingLookup == null) {
            // While a battle screen holds sprite requests, nothing is queued and pendingLookup
            // stays null, so a later call can still request the sprite.
            if ((MainCanvas.currentScreen instanceof BattleScreen) && BattleScreen.holdSpriteRequests) return null;
            pendingLookup = pending;
            // Request the sprite from the server
            MainCanvas.outgoingQueue.addElement("#ch " + 60 + " " + pending);
        }
        return null;
    }

    /**
     * Stores raw sprite data and reports the cached names to the server.
     */
    public static void cacheBytes(String name, byte[] data) {
        // Created lazily so this works even before any MapWalker exists.
        if (recentBytes == null) {
            recentBytes = new java.util.Vector();
        }
        // The cache holds at most 30 name/data pairs (60 elements). Index 1 is removed before
        // index 0 so both removals hit the oldest pair. Eviction happens before the duplicate
        // check, so replacing an existing name on a full cache still drops the oldest pair.
        if (recentBytes.size() >= 60) {
            recentBytes.removeElementAt(1);
            recentBytes.removeElementAt(0);
        }
        // Every existing key is followed by a comma and a new name is appended without one, e.g.
        // keys a,b plus new c sends "#chs a,b,c", while replacing a sends "#chs a,b,".
        StringBuffer sb = new StringBuffer();
        boolean found = false;
        for (int i = 0; i < recentBytes.size(); i += 2) {
            String key;
            if ((key = (String) recentBytes.elementAt(i)).equals(name)) {
                found = true;
                recentBytes.setElementAt(data, i + 1);
            }
            sb.append(key);
            sb.append(",");
        }
        if (!found) {
            recentBytes.addElement(name);
            recentBytes.addElement(data);
            sb.append(name);
        }
        MainCanvas.sendCommand("#chs " + sb.toString());
    }

    private static byte[] findCachedBytes(String name) {
        if (recentBytes == null) return null;
        // Scans newest first and moves a hit to the end, keeping the byte cache in
        // least-recently-used order.
        for (int i = recentBytes.size() - 2; i >= 0; i -= 2) {
            if (name.equals((String) recentBytes.elementAt(i))) {
                byte[] data = (byte[]) recentBytes.elementAt(i + 1);
                String k = (String) recentBytes.elementAt(i);
                recentBytes.removeElementAt(i + 1);
                recentBytes.removeElementAt(i);
                recentBytes.addElement(k);
                recentBytes.addElement(data);
                // Returns a copy, so a caller that changes the array does not alter the cached
                // data.
                byte[] copy = new byte[data.length];
                System.arraycopy(data, 0, copy, 0, data.length);
                return copy;
            }
        }
        return null;
    }

    /**
     * Scans oldest first; a hit is re-appended so it becomes the newest entry.
     */
    private static SpriteSheet findCachedSprite(String name) {
        if (recentSprites == null) return null;
        for (int i = 0; i < recentSprites.size(); i += 2) {
            if (name.equals((String) recentSprites.elementAt(i))) {
                SpriteSheet sprite = (SpriteSheet) recentSprites.elementAt(i + 1);
                recentSprites.removeElementAt(i + 1);
                recentSprites.removeElementAt(i);
                recentSprites.addElement(name);
                recentSprites.addElement(sprite);
                return sprite;
            }
        }
        return null;
    }

    private static void cacheSprite(String name, SpriteSheet sprite) {
        if (recentSprites == null) {
            recentSprites = new java.util.Vector();
        }
        // The limit is 20 name/sprite pairs (40 elements). Removing index 0 twice drops the oldest
        // name and then its sprite, which has shifted down to index 0.
        if (recentSprites.size() >= 40) {
            recentSprites.removeElementAt(0);
            recentSprites.removeElementAt(0);
        }
        boolean found = false;
        for (int i = 0; i < recentSprites.size(); i += 2) {
            if (name.equals((String) recentSprites.elementAt(i))) {
                found = true;
                recentSprites.setElementAt(sprite, i + 1);
            }
        }
        if (!found) {
            recentSprites.addElement(name);
            recentSprites.addElement(sprite);
        }
        // A garbage collection is requested after every store.
        System.gc();
    }

    /**
     * Processes the next queued movement command.
     * Returns 0 when idle, 2 while moving or while commands remain.
     */
    public final int processPending(MapScreen map) {
        // Phase 1: take the next command once the previous step has finished
        if (commandQueue != null && commandQueue.length() > 0) {
            // At most one command is consumed per call, and only once the previous step has
            // finished; until then the call returns 2 without consuming anything.
            if (gridX == offsetX && gridY == offsetY) {
                    char cmd = commandQueue.charAt(0);
                String soundMsg = null;
                switch (cmd) {
                    case 'a':
                        soundMsg = "7";
                        break;
                    case 'b':
                        soundMsg = "10";
                        break;
                    case 'c':
                        soundMsg = "13";
                        break;
                    case 'd':
                        soundMsg = "16";
                        break;
                }
                // Letters a to d only turn the actor. The server is told only for the focused
                // actor, using the same codes stepDirection sends for a turn to direction 1, 6, 2
                // or 5.
                if (soundMsg != null && npcId == map.focusActorId) {
                    MainCanvas.sendCommand("#" + soundMsg);
                }
                if (cmd >= 'a' && cmd <= 'd') {
                    setFacingFromChar(cmd);
                } else if (cmd >= '5' && cmd <= '8') {
                    if (npcId == map.focusActorId) {
                        if (MainCanvas.turnBeforeStep) {
                            stepDirection(directionFromKey(cmd - '0'), map, true, true, false);
                        } else {
                            stepDirection(directionFromKey(cmd - '0'), map, true, true, true);
                        }
                    } else {
                        stepDirection(directionFromKey(cmd - '0'), map, false, true, true);
                    }
                } else if (cmd >= '1' && cmd <= '4') {
                    // Keys 1 to 4 always turn first; only the focused actor also checks events and
                    // blocking actors.
                    if (npcId == map.focusActorId) {
                        stepDirection(directionFromKey(cmd - '0'), map, true, true, false);
                    } else {
                        stepDirection(directionFromKey(cmd - '0'), map, false, true, false);
                    }
                }
                // Any character is removed, including unknown ones, which are dropped without
                // effect.
                commandQueue = commandQueue.substring(1);
            }
            return 2;
        }
        // Phase 2: queue empty, settle on a standing frame once idle
        if (gridX == offsetX && gridY == offsetY) {
            // An odd stepping frame falls back to the standing frame below it, e.g. 3 becomes 2.
            if (facingCode % 2 == 1) facingCode--;
            return 0;
        }
        return 2;
    }

    /**
     * Steps in the given direction (1=up, 6=down, 2=left, 5=right).
     *
     * @param dir          direction
     * @param map          current map
     * @param allowCollide true for the focused actor: sends messages, checks map events and blocking actors
     * @param stepAfterTurn keep stepping after a turn
     * @param isRemote     skip turning, step messages and random encounters
     */
    public final void stepDirection(int dir, MapScreen map, boolean allowCollide, boolean stepAfterTurn, boolean isRemote) {
        try {
            int target;
            // previousDirection keeps the last requested direction even if that step did not move,
            // so turns are detected against it.
            previousDirection = currentDirection;
            currentDirection = dir;
            // The current position becomes the step's start point; the step counts as in progress
            // until gridX/gridY again equal offsetX/offsetY.
            gridX = offsetX;
            gridY = offsetY;
            cellX = (byte)(gridX / 2);
            cellY = (byte)(gridY / 2);
            // Clamp to boundaries
            if (cellX < 0) {
                cellX = 0;
            } else if (cellX > map.mapWidth - 1) {
                cellX = map.mapWidth - 1;
            }
            if (cellY < 0) {
                cellY = 0;
            } else if (cellY > map.mapHeight - 1) {
                cellY = map.mapHeight - 1;
            }
            // On a new direction the facing frame changes (1→2, 6→0, 2→4, 5→6). Only the focused
            // actor (allowCollide) with stepAfterTurn continues to move on the same call; every
            // other actor only turns.
            if (!isRemote && currentDirection != previousDirection) {
                if (currentDirection == 1) {
                    facingCode = 2;
                } else if (currentDirection == 6) {
                    facingCode = 0;
                } else if (currentDirection == 2) {
                    facingCode = 4;
                } else if (currentDirection == 5) {
                    facingCode = 6;
                }
                if (allowCollide) {
                    if (currentDirection == 2) {
                        MainCanvas.sendCommand("#13");
                    } else if (currentDirection == 5) {
                        MainCanvas.sendCommand("#16");
                    } else if (currentDirection == 1) {
                        MainCanvas.sendCommand("#7");
                    } else if (currentDirection == 6) {
                        MainCanvas.sendCommand("#10");
                    }
                }
                if (!stepAfterTurn || !allowCollide) return;
            }
            // Each cell takes four bytes and the fourth holds movement flags. With mapWidth 10 at
            // cell (2,1): (1*10+2)*4+3 = 51, left neighbour 47, right 55, up 11, down 91.
            int cell = (cellY * map.mapWidth + cellX) * 4 + 3;
            if (allowCollide) {
                // A target above 2000 that is not a multiple of 10 ends the step with no move. For
                // example 4013 sends "t l 4013" and clears the room cache, while 2010 is ignored
                // and the step proceeds.
                if ((target = map.findEventItem(gridX, gridY, currentDirection)) > 2000 && target % 10 != 0) {
                    // Map transition
                    if (!MainCanvas.movementLocked) {
                        // movementLocked blocks repeat transition commands until other code clears
                        // it. The step still returns here while locked, so the actor stays put.
                        MainCanvas.movementLocked = true;
                        MainCanvas.sendCommand("t l " + target);
                        // hiddenTags is matched by substring, so any tag text containing the
                        // target's digits suppresses the MapTransition screen.
                        if (MapScreen.hiddenTags == null || MapScreen.hiddenTags.indexOf("" + target) == -1) {
                            MainCanvas.scriptProcessor.subScreens.addElement(new MapTransition(1));
                        }
                    }
                    // Targets 4000-19999 clear the cached room state
                    if (target >= 4000) {
                        if (target < 20000) {
                            MainCanvas.roomCache = null;
                            MainCanvas.roomState = null;
                        }
                    }
                    return;
                }
            }
            // Move if the neighbouring cell allows it, otherwise try sliding sideways (bits 16/32)
            String blockSound = null;
            // A straight move needs a flag on the neighbouring cell: bit 4 going left, bit 2
            // right, bit 8 up, bit 1 down. If that fails, bit 16 on the current cell tries a
            // sideways step one way and bit 32 the other, each checked against the sideways
            // neighbour's flag. blockSound doubles as a "moved" marker, so at most one move
            // happens per call.
            if (currentDirection == 2) {
                // At the map edge nothing moves and no code is sent. triggerActorAt, checked only
                // for the focused actor, also stops the step when it returns true.
                if (cellX == 0) return;
                if (allowCollide && map.triggerActorAt(gridX - 2, gridY)) return;
                if ((map.cellData[cell - 4] & 4) > 0) {
                    offsetX -= 2;
                    blockSound = "#3";
                }
                if (blockSound == null && (map.cellData[cell] & 16) > 0 && cellY > 0 && (map.cellData[cell - map.mapWidth * 4] & 8) > 0) {
                    offsetY -= 2;
                    blockSound = "#11";
                }
                if (blockSound == null && (map.cellData[cell] & 32) > 0 && cellY < map.mapHeight - 1 && (map.cellData[cell + map.mapWidth * 4] & 1) > 0) {
                    offsetY += 2;
                    blockSound = "#12";
                }
            } else if (currentDirection == 5) {
                if (cellX == map.mapWidth - 1) return;
                if (allowCollide && map.triggerActorAt(gridX + 2, gridY)) return;
                if ((map.cellData[cell + 4] & 2) > 0) {
                    offsetX += 2;
                    blockSound = "#4";
                }
                if (blockSound == null && (map.cellData[cell] & 16) > 0 && cellY > 0 && (map.cellData[cell - map.mapWidth * 4] & 8) > 0) {
                    offsetY -= 2;
                    blockSound = "#14";
                }
                if (blockSound == null && (map.cellData[cell] & 32) > 0 && cellY < map.mapHeight - 1 && (map.cellData[cell + map.mapWidth * 4] & 1) > 0) {
                    offsetY += 2;
                    blockSound = "#15";
                }
            } else if (currentDirection == 1) {
                if (cellY == 0) return;
                if (allowCollide && map.triggerActorAt(gridX, gridY - 2)) return;
                if ((map.cellData[cell - map.mapWidth * 4] & 8) > 0) {
                    offsetY -= 2;
                    blockSound = "#1";
                }
                if (blockSound == null && (map.cellData[cell] & 16) > 0 && cellX > 0 && (map.cellData[cell - 4] & 4) > 0) {
                    offsetX -= 2;
                    blockSound = "#5";
                }
                if (blockSound == null && (map.cellData[cell] & 32) > 0 && cellX < map.mapWidth - 1 && (map.cellData[cell + 4] & 2) > 0) {
                    offsetX += 2;
                    blockSound = "#6";
                }
            } else if (currentDirection == 6) {
                if (cellY == map.mapHeight - 1) return;
                if (allowCollide && map.triggerActorAt(gridX, gridY + 2)) return;
                if ((map.cellData[cell + map.mapWidth * 4] & 1) > 0) {
                    offsetY += 2;
                    blockSound = "#2";
                }
                if (blockSound == null && (map.cellData[cell] & 16) > 0 && cellX > 0 && (map.cellData[cell - 4] & 4) > 0) {
                    offsetX -= 2;
                    blockSound = "#8";
                }
                if (blockSound == null && (map.cellData[cell] & 32) > 0 && cellX < map.mapWidth - 1 && (map.cellData[cell + 4] & 2) > 0) {
                    offsetX += 2;
                    blockSound = "#9";
                }
            }
            if (allowCollide) {
                // Step codes are sent only for a focused actor that is not marked remote.
                if (blockSound != null && !isRemote) MainCanvas.sendCommand(blockSound);
                // The encounter check runs after every focused step attempt, even one that did not
                // move, once the cooldown of killCycle frames has passed. A zero remainder of
                // nextInt (sign aside) happens about once in monsterId tries, e.g. about 1 in 20
                // for 20.
                if (map.monsterId > 0 && MainCanvas.frameCount - MapScreen.killCycleMarker > MapScreen.killCycle) {
                    if (MainCanvas.random.nextInt() % map.monsterId == 0 && !isRemote) {
                        // The cooldown restarts on a hit even when "kill" is not sent because
                        // battleState is not negative.
                        MapScreen.killCycleMarker = MainCanvas.frameCount;
                        if (MainCanvas.battleState < 0) MainCanvas.sendCommand("kill");
                    }
                }
            }
            return;
        } catch (Exception e) {
            // Exceptions are printed and swallowed; fields already changed before the failure keep
            // their new values.
            e.printStackTrace();
        }
    }

    /**
     * Gives the same frames stepDirection uses for directions 1, 6, 2 and 5; any character other
     * than a, b or c counts as d.
     */
    private void setFacingFromChar(char c) {
        if (c == 'a') facingCode = 2;
        else if (c == 'b') facingCode = 0;
        else if (c == 'c') facingCode = 4;
        else facingCode = 6;
    }

    /**
     * Keys n and n+4 give the same direction: 1/5 → 1, 2/6 → 6, 3/7 → 2, 4/8 → 5.
     */
    private static int directionFromKey(int idx) {
        if (idx % 4 == 1) return 1;
        if (idx % 4 == 2) return 6;
        if (idx % 4 == 3) return 2;
        return 5;
    }

    /**
     * Gets the current menu text as a formatted string.
     * Returns "<pmg..." text as is, or a formatted hyperlink
     * string for menu mode.
     */
    public final String getTalkText() {
        // Plain-text message
        if (menuText == null) return defaultMessage();
        // A "<pmg" text is returned unchanged and any text starting with "x" collapses to "x".
        // Other texts need nameParts to be set by parseOptions first.
        if (menuText.startsWith("<pmg")) return menuText;
        if (menuText.startsWith("x")) return "x";
        StringBuffer sb = new StringBuffer("<menu(g:a)>{.");
        sb.append(playerName);
        sb.append("|32}");
        sb.append(nameParts[0]);
        // Each letter before the first ';' becomes one link. Only a to r are accepted; any other
        // character makes the whole result null. A missing or empty label falls back to
        // defaultActionLabels at index c-'a', 0 to 17.
        int end = menuText.indexOf(";");
        if (end < 0) end = menuText.length();
        for (int i = 0; i < end; i++) {
            char c;
            if ((c = menuText.charAt(i)) < 'a' || c >= 's') return null;
            sb.append("|[npc ");
            sb.append(npcId);
            sb.append(" ");
            sb.append(c);
            sb.append("]");
            String label;
            if ((label = MainCanvas.getActionLabel(String.valueOf(c))) == null || label.equals("")) {
                label = MainCanvas.defaultActionLabels[c - 'a'];
            }
            sb.append(label);
        }
        // The rest has the form ";[cmd]text;[cmd]text". A separator counts only when followed by
        // '[', so plain ';' inside text is kept. For "a;[buy]Buy;[~sell]Sell" with npcId 5, the
        // result after the 'a' link is "|[npc 5 buy]Buy|[~npc 5 sell]Sell". The loop ends when no
        // further ";[" is found, because end becomes -1.
        if (end < menuText.length()) {
            int start = 0;
            int close = 0;
            int separator = 0;
            while (end >= 0) {
                start = menuText.indexOf("[", end);
                close = menuText.indexOf("]", end);
                separator = menuText.indexOf(";", end + 1);
                while (!menuText.startsWith(";[", separator) && separator > 0) separator = menuText.indexOf(";", separator + 1);
                String cmd = menuText.substring(start + 1, close);
                // A leading '~' (char 126) moves into the link prefix as "[~npc" and is removed
                // from the command.
                if (cmd.charAt(0) == 126) {
                    sb.append("|[~npc ");
                    cmd = cmd.substring(1);
                } else {
                    sb.append("|[npc ");
                }
                sb.append(npcId);
                sb.append(" ");
                sb.append(cmd);
                sb.append("]");
                if (separator > 0) {
                    sb.append(menuText.substring(close + 1, separator));
                } else {
                    sb.append(menuText.substring(close + 1));
                }
                end = separator;
            }
        }
        return sb.toString();
    }

    /**
     * Parses option names (up to 2, or 1 for menu ids of 1000 and more),
     * their colours and widths; text after a unit separator becomes segments.
     */
    public final void parseOptions(String linkData, int menuId) {
        // Menu ids of 1000 and above allow only one option name.
        int maxParts = 2;
        if (menuId >= 1000) {
            maxParts = 1;
        }
        int sep;
        // Text after the first unit separator is wrapped into segments; without one, any earlier
        // segments are cleared.
        if ((sep = linkData.indexOf("\u001f")) != -1) {
            parseSegments(linkData.substring(sep + 1));
            linkData = linkData.substring(0, sep);
        } else {
            segments = null;
        }
        nameParts = new String[maxParts];
        this.nameColors = new int[maxParts];
        this.nameWidths = new int[maxParts];
        int idx = 0;
        // Uses the canvas's shared tokenizer state, so no other tokenize call may run before this
        // loop ends.
        MainCanvas.canvas.tokenize(linkData, 0, "\u001D");
        String part;
        while ((part = MainCanvas.canvas.nextToken()) != null) {
            this.nameParts[idx] = part;
            int colorIdx;
            // Optional hex colour after a record separator
            if ((colorIdx = part.indexOf("\u001e")) > 0) {
                this.nameParts[idx] = part.substring(0, colorIdx);
                this.nameColors[idx] = Integer.parseInt(part.substring(colorIdx + 1), 16);
            } else {
                // Without a colour the name is white (0xFFFFFF). Slots with no token keep a null
                // name, colour 0 and width 0.
                this.nameColors[idx] = 16777215;
            }
            this.nameWidths[idx] = MainCanvas.font.stringWidth(this.nameParts[idx]);
            // Stops after maxParts names however many tokens remain.
            if (++idx >= maxParts) break;
        }
    }

    /**
     * Splits the message block (from index 10) into idle messages.
     */
    public static void loadMessages(String s) {
        if (pmgMessages == null) {
            pmgMessages = new java.util.Vector();
        }
        pmgMessages.removeAllElements();
        // The string must be longer than 10 characters or charAt throws. The old list is cleared
        // first, so text whose character 10 is not '<' leaves no messages.
        if (s.charAt(10) != '<') return;
        MainCanvas.canvas.tokenize(s, 10, "\u001F");
        String tok;
        while ((tok = MainCanvas.canvas.nextToken()) != null) {
            pmgMessages.addElement(tok);
        }
    }

    /**
     * Builds an idle dialog from one of the idle messages,
     * with this actor's name as header.
     */
    private String defaultMessage() {
        String inspecMsg;
        if (pmgMessages == null) {
            inspecMsg = "<pmg>我正在思考问题，你去找别人吧。";
        } else if (pmgMessages.size() == 0) {
            inspecMsg = "<pmg>我正在思考问题，你去找别人吧。";
        } else {
            // The message is picked by frame count, e.g. frame 7 with 3 messages picks index 1.
            // With none loaded, a fixed "<pmg>" text is used.
            inspecMsg = (String) pmgMessages.elementAt(MainCanvas.frameCount % pmgMessages.size());
        }
        int arrowIdx = inspecMsg.indexOf(">");
        StringBuffer msgBuf = new StringBuffer();
        msgBuf.append(inspecMsg.substring(0, arrowIdx));
        msgBuf.append("(t:l)(w)>{." + playerName + "|32}" + nameParts[0] + "\u001D");
        msgBuf.append(inspecMsg.substring(arrowIdx + 1));
        inspecMsg = msgBuf.toString();
        return inspecMsg;
    }

    /**
     * Always replaces segments with a new two-slot array and wraps at most two lines, each up to
     * four character widths wide; input beyond them is dropped. Slots left unused stay null, and
     * empty input leaves both null. The shared outlineSet and flashSet flags are reset before
     * wrapping, and each wrapLine call returns the position where the next line starts.
     */
    public final void parseSegments(String input) {

        TextLine2[] segments;
        this.segments = segments = new TextLine2[2];
        int pos = 0;
        int recCount = 0;
        TextLine2.outlineSet = false;
        TextLine2.flashSet = false;
        while (pos < input.length() && recCount < 2) {
            segments[recCount] = new TextLine2();
            segments[recCount].plain = true;
            // Word-wrap the input into display lines
            pos = segments[recCount].wrapLine(input, pos, MainCanvas.charWidth * 4, ';', 'u');
            recCount++;
        }
    }
}
