/*
 * Runs the tile map view: it turns a binary map record into cell, tile, sprite and event tables,
 * keeps a Vector of MapWalker actors, and paints them each frame over a scrolling buffer image.
 * Queued messages reach processMessages, which passes Strings to handleCommand and byte arrays to
 * handleScript; together they load maps, add, move and remove actors, patch cells and events, and
 * queue story lines that advanceScript plays one step per key press. Key and touch input become
 * hero steps through keyPressed and handlePointer, or commands through MainCanvas.sendCommand. A
 * map must go through resetWithMap and the buffer through buildScrollBuffer, usually via
 * centerCameraOn, before drawMap shows anything. camX and camY are the one camera that input,
 * scripts and painting all move, and the static tile sheets and version tables are shared by every
 * instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements CanvasScreen: keyPressed returns -1000 for a consumed key, handlePointer returns null
 * once a touch is handled, and processMessages returns 0 or the first negative handler result.
 * Many fields are public static, so tile sheets, wait countdowns and hidden tags carry over from
 * one instance to the next.
 */
public final class MapScreen
  implements CanvasScreen {
  /**
   * Experience shown by paint as a bar 20 pixels tall; the filled height is expValue * 20 /
   * expMax, so 30 of 60 fills 10 pixels. Both are set by "<r>exp".
   */
  public static int          expValue;
  /**
   * Starts at 1 so the bar can be drawn before any "<r>exp" message sets a real maximum.
   */
  public static int          expMax = 1;
  /**
   * Set to 200 by the first constructor and to n * 1000 / 150 by "<r>killcycle n", so n = 30 also
   * gives 200.
   */
  public static int          killCycle;
  /**
   * Zero only until the first MapScreen is built; the constructor uses it to apply the killCycle
   * default once.
   */
  public static int          killCycleMarker;
  /**
   * 0 lets keyPressed step the hero; "<r>follow" sets -3 and "<r>stop" sets -4, and either blocks
   * key steps. resetWithMap puts it back to 0 unless it is -4.
   */
  public byte                moveState;
  /**
   * Visible map area in pixels: 16 times the map size, capped at the screen size by parseMap.
   */
  public int                 viewWidth;
  public int                 viewHeight;
  /**
   * Screen position of the map area's top-left corner; nonzero only when the map is smaller than
   * the screen, which centres it.
   */
  public int                 offsetX;
  public int                 offsetY;
  /**
   * Map size in cells, read from header bytes 18 and 19; each cell is 16 pixels square.
   */
  public byte                mapWidth;
  public byte                mapHeight;
  /**
   * Top-left of the view in map pixels, kept inside the map by setCamera.
   */
  public int                 camX;
  public int                 camY;
  /**
   * Camera position that scrollImageA was last drawn for; drawMap shifts the buffer by the
   * difference and then catches these up.
   */
  public int                 lastCamX;
  public int                 lastCamY;
  /**
   * npcId of the actor the player controls, set by "<r>walk" and "<r>follow".
   */
  public short               focusActorId;
  /**
   * Cached actor for focusActorId, looked up lazily by input and script code; null until that
   * actor exists.
   */
  public MapWalker           hero;
  /**
   * Four bytes per cell, row by row: byte 0 holds a sprite index in its low nibble (0x0F for none)
   * and a ground height in its high nibble, byte 1 a sprite frame or lower tile definition, byte 2
   * an overlay tile definition (255 for none), and byte 3 flags, where 0x80 draws the overlay
   * above actors.
   */
  public byte[]              cellData;
  public TileSprite[]        tileSprites;
  /**
   * Three sheets shared by all instances. A tile code n below 0xC0 is drawn from sheet n >> 6 at
   * column n & 7 and row (n & 63) >> 3, so each sheet holds 64 tiles of 16 pixels in an 8 by 8
   * grid.
   */
  public static Image[]      tileSheets;
  /**
   * Parallel to tileCodes and indexed by the tile definition number found in cell bytes 1 and 2; a
   * count f above 0 animates through f + 1 consecutive codes.
   */
  public byte[]              tileFrameCounts;
  public short[]             tileCodes;
  /**
   * Images for tile codes from 0xC0 up, each a row of 16 tiles: code c uses image (c - 0xC0) / 16
   * at column (c - 0xC0) % 16.
   */
  public Image[]             largeTileImages;
  /**
   * Four bytes per event: cell x, cell y and a little-endian 16-bit event number.
   */
  public byte[]              eventData;
  /**
   * Twelve bytes per animated sprite: byte 0 indexes spriteImages, bytes 4..5 and 6..7 are the
   * little-endian x and y in map pixels, bytes 8 and 9 the width and height, byte 10 a visible
   * flag and byte 11 the tag that commands use to find the entry.
   */
  public byte[]              spriteData;
  /**
   * Alternating entries: an Integer offset into the map data, then the Image built from it, so
   * images sit at odd indexes and a repeated offset shares one image.
   */
  public Vector              spriteImages;
  /**
   * All MapWalker actors on the map; paint reorders it by depth every frame.
   */
  public Vector              actors;
  public static int[][]      chapterVariants;
  public static final int[][] palette;
  /**
   * Per-sheet version numbers; loadTileSheets reloads sheet i whenever requestedVersion[i] differs
   * from loadedVersion[i].
   */
  public static int[]        loadedVersion;
  public static int[]        requestedVersion;
  public static int[][]      textureTable;
  /**
   * Per sheet, 1 while patchLines holds replacement pairs not yet applied; loadTileSheets applies
   * them and sets it back to 0.
   */
  public static byte[]       patchState;
  /**
   * Per sheet, alternating old and new hex strings taken from "<r>cdcp".
   */
  public static Vector[]     patchLines;
  /**
   * Double buffer for the map layer: A holds the map as drawn for lastCamX and lastCamY, B
   * receives the shifted copy, and drawMap swaps them after each camera move.
   */
  public Image               scrollImageA;
  public Image               scrollImageB;
  public Graphics            scrollGraphicsA;
  public Graphics            scrollGraphicsB;
  /**
   * Cells whose drawing changes from frame to frame, each a two-byte {x, y}; built by parseMap and
   * redrawn over the buffer on every paint.
   */
  public Vector              animatedCells;
  public volatile int        pendingTicks;                        // -1: ペンディングなし
  /**
   * From "<r>anim": sprite tag, jump flag, target x and target y; paint passes it to moveSprite on
   * every frame.
   */
  public int[]               animParams;
  /**
   * Story lines beginning "<a>"; non-null while a story runs, which makes every key press advance
   * the script instead of moving the hero.
   */
  public Vector              storyQueue;
  /**
   * Set from "<r>ctc n" to n - 1; -1 before any such message.
   */
  public static int          chapterIndex;
  /**
   * Cleared by story command 'h' and set again when a story ends; gates the blinking speech image.
   */
  public boolean             speechVisible;
  public Image               speechImage;
  /**
   * When true, paint skips other players (npcId under 1000) and draws only the hero and non-player
   * actors.
   */
  public static boolean      showOnlyActive;
  /**
   * Text after "<r>notl"; a teleport whose id text occurs in it skips the transition screen.
   * Cleared on each new map.
   */
  public static String       hiddenTags;
  /**
   * How many other players paint draws in full; the rest get only a name. Read from config "pisa",
   * default 12.
   */
  public static int          visibleActorLimit;
  public static String       currentTab;
  /**
   * Source x offsets of five regions of image frame3 that drawBackground scatters around the map
   * frame; the last region is 0x21 wide, the others 0x28.
   */
  public int[]               cloudOffsets = {
                                     0, 40, 80, 120, 157            };
  /**
   * Frames left in the current sparkle; drawSparkle picks a new position when it reaches zero.
   */
  public int                 sparkleTimer;
  /**
   * Offset currently applied to the screen Graphics by a shake step, kept so the next step can
   * undo it.
   */
  public int                 shakeX;
  public int                 shakeY;
  public int                 sparkleX;
  public int                 sparkleY;
  /**
   * The running story step: [0] is its kind (1 shake, 2 camera pan, 3 message, 4 wait, 5 map jump)
   * and [1] its remaining steps; a pan also keeps its target in [2] and [3]. Null means the next
   * queued line may run.
   */
  public int[]               scriptState;
  /**
   * Alternating Integer key and String name from "<r>tns"; lookupEventName matches event number /
   * 100 against the keys.
   */
  public Vector              nameTable;
  /**
   * Image name of a full-screen panel drawn over the map, set by story command 't'.
   */
  public String              panelName;
  /**
   * Name drawn in a box a third of the way down the screen, refreshed from lookupEventName
   * whenever the hero stands cell-aligned.
   */
  public String              overlayText;
  /**
   * Set by "<r>monster" and reset to 0 on each new map.
   */
  public int                 monsterId;
  /**
   * Position of the next byte for readPackedInt and readPrefixedString; each read moves it past
   * what it consumed.
   */
  public int                 readCursor;
  /**
   * Paints left in a "<r>wait" countdown, ten per requested second; -1 or 0 when idle. While above
   * 0, handleCommand defers every string message.
   */
  public static int          waitCountdown = -1;
  /**
   * Starting value of waitCountdown, used to size the progress bar.
   */
  public static int          waitTotal;
  /**
   * Sent once the countdown runs out, which also unlocks movement.
   */
  public String              waitCommand;
  /**
   * Wait caption; its first '*' is replaced by the seconds left.
   */
  public String              waitText;
  /**
   * Extra word sent after "storyend" when the story finishes, set by story command 'n'.
   */
  public String              storyEndTag;

  static {
    chapterVariants = new int[][] {{1, 1, 1, 1, 1, 1, 1, 1}, {2, 2, 0, 2, 0, 0, 0, 0}};
    palette = new int[][] {{14551265, 16561647, 8785534, 5833546, 16418521, 15028458},
                           {15245060, 16578566, 13592582, 10767108, 16766589, 16440400},
                           {558561, 11981308, 936839, 206426, 8890618, 5352682},
                           {14551265, 16561903, 8851071, 5899083, 16418777, 15028714},
                           {15289600, 16767923, 9387526, 6107136, 16765570, 16022855},
                           {974346, 11992002, 821523, 284946, 8911272, 5631055}};
    // Size 3 matches the three tile sheets handled by loadTileSheets.
    loadedVersion = new int[3];
    requestedVersion = new int[3];
    patchState = new byte[3];
    patchLines = new Vector[3];
    chapterIndex = -1;
    showOnlyActive = false;
    hiddenTags = null;
  }

  public MapScreen() {
    this.speechVisible = true;
    this.sparkleTimer = 0;
    this.nameTable = new Vector();
    // A "pisa" value that is not a number throws NumberFormatException here.
    if (MainCanvas.getConfig("pisa") != null) {
      visibleActorLimit = Integer.parseInt(MainCanvas.getConfig("pisa"));
    } else {
      visibleActorLimit = 12;
    }
    this.actors = new Vector();
    this.animatedCells = new Vector();
    // The killCycle default is applied only while the marker is still 0, so a later screen keeps a
    // value set by "<r>killcycle".
    if ((killCycleMarker == 0)) {
      killCycle = 200;
      killCycleMarker = -200;
    }
  }

  /**
   * Builds textureTable from /t/ch.dat, text lines of comma-separated six-digit hex values. Each
   * value is the six characters just before a comma, or before a newline that does not follow a
   * comma, so "A1B2C3,00FF00\n" gives the row {0xA1B2C3, 0x00FF00}. Only text ending in a newline
   * becomes a row.
   */
  static public void loadChunkTable() {
    // A built table is kept for the rest of the run, so later calls return at once.
    if (textureTable != null) {
      return;
    }
    byte[] bytes = MainCanvas.readResourceBytes("/t/ch.dat");
    MainCanvas.handleBytes(bytes, (byte) (bytes.length & 0xff));
    try {
      String s2 = new String(bytes, "UTF-8");
      Vector vectorA = new Vector();
      Vector vectorB = new Vector();
      for (int i = 0; i < bytes.length; i++) {
        if (s2.charAt(i) == ',') {
          vectorB.addElement(new Integer(Integer.parseInt(s2.substring(i - 6,
                                                                       i),
                                                          16)));
        }
        if (s2.charAt(i) == '\n') {
          if (s2.charAt(i - 1) != ',') {
            vectorB.addElement(new Integer(Integer.parseInt(s2.substring(i - 6,
                                                                         i),
                                                            16)));
          }
          // Each newline closes the row built so far and starts a new one.
          vectorA.addElement(vectorB);
          vectorB = new Vector();
        }
      }
      // Converts the Vector of row Vectors into the int[][] table, one array per line.
      textureTable = new int[vectorA.size()][];
      for (int i = 0; i < textureTable.length; i++) {
        Vector vectorC = (Vector) vectorA.elementAt(i);
        textureTable[i] = new int[vectorC.size()];
        for (int j = 0; j < vectorC.size(); j++) {
          Integer integerA = (Integer) vectorC.elementAt(j);
          textureTable[i][j] = integerA.intValue();
        }
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }

  /**
   * Brings each of the three tile sheets up to date. A sheet is rebuilt from /d/0i.dat when it is
   * missing, its requested version differs from the loaded one, or a patch is pending. A pending
   * patch rewrites 3-byte values in a block of the file and recomputes its CRC; otherwise a
   * nonzero version copies bytes of a separate versioned resource into the file before the image
   * is made.
   */
  private static void loadTileSheets() {
    if (tileSheets == null) {
      tileSheets = new Image[3];
    }
    for (int i = 0; i < 3; i++) {
      // Sheets already current are not read again.
      if (requestedVersion[i] != loadedVersion[i] ||
          tileSheets[i] == null ||
          patchState[i] != 0) {
        // For i = 1 this reads "/d/01.dat".
        String s3 = "/d/0" + i + ".dat";
        byte[] bytes = MainCanvas.readResourceBytes(s3);
        MainCanvas.handleBytes(bytes, (byte) (bytes.length & 0xff));
        // Copies out the block at offset 37 whose length is the big-endian word just before it,
        // plus four bytes; patching starts at index 4 of this copy and walks it in steps of three.
        MapScreen.decodedBuffer = extractChunk(bytes, 37);
        int chunkLength = decodedBuffer.length;
        if (patchState[i] == 1) {
          // Each pair replaces the first 3-byte group equal to the old value with the new one and
          // stops, so "FF0000" then "00FF00" turns the first group 0xFF0000 into 0x00FF00 and
          // leaves any later match as it was.
          for (int k = 0; k < patchLines[i].size(); k += 2) {
            int c1 = Integer.parseInt((String) patchLines[i].elementAt(k), 16);
            for (int byteIdx = 4; byteIdx < chunkLength; byteIdx += 3) {
              int c2 = (decodedBuffer[byteIdx] & 0xFF) << 16
                  | (decodedBuffer[byteIdx + 1] & 0xFF) << 8
                  | (decodedBuffer[byteIdx + 2] & 0xFF);
              if (c1 == c2) {
                c2 = Integer.parseInt((String) patchLines[i].elementAt(k + 1),
                                      16);
                decodedBuffer[byteIdx] = (byte) ( (c2 & 0xff0000) >> 16);
                decodedBuffer[byteIdx + 1] = (byte) ( (c2 & 0xff00) >> 8);
                decodedBuffer[byteIdx + 2] = (byte) (c2 & 0xff);
                break;
              }
            }
          }
          // Writes the patched block back at offset 37 with a fresh CRC-32 right after it, so the
          // bytes handed to createImage agree with their checksum.
          appendCrc(decodedBuffer, bytes, chunkLength, 37);
          // A patched sheet counts as the requested version, and the pairs are dropped so the next
          // call does not apply them again.
          loadedVersion[i] = requestedVersion[i];
          patchLines[i] = null;
          patchState[i] = 0;
        } else if (requestedVersion[i] != loadedVersion[i]) {
          // Version 0 means the plain file. Any other version loads "/d/0i.dat" plus the number,
          // e.g. "/d/01.dat2", and copies its bytes over the file from offset 41; if that resource
          // cannot be read, the plain bytes are used.
          if (requestedVersion[i] != 0) {
            decodedBuffer = loadResource(s3 + requestedVersion[i]);
            if (decodedBuffer != null) {
              System.arraycopy(decodedBuffer, 0, bytes, 41,
                               decodedBuffer.length);
            }
          }
          loadedVersion[i] = requestedVersion[i];
        }
        // The image is built from the file bytes whether or not they were changed.
        tileSheets[i] = Image.createImage(bytes, 0, bytes.length);
        // Drops the shared scratch buffer once the sheet is built.
        MapScreen.decodedBuffer = null;
      }
    }
  }

  /**
   * Copies length bytes from data into dest at destOffset and writes the big-endian CRC-32 of
   * those bytes into the four bytes that follow, so dest needs length + 4 bytes of room from
   * destOffset. The CRC always covers data from index 0.
   */
  public static void appendCrc(byte[] data, byte[] dest, int length,
                               int destOffset) {
    System.arraycopy(data, 0, dest, destOffset, length);
    int crc = crc32Final(data, 0, length);
    dest[destOffset + length] = (byte) ( (crc & 0xff000000) >> 24);
    dest[ (destOffset + length + 1)] = (byte) ( (crc & 0xff0000) >> 16);
    dest[ (destOffset + length + 2)] = (byte) ( (crc & 0xff00) >> 8);
    dest[ (destOffset + length + 3)] = (byte) (crc & 0xff);
  }

  /**
   * Rebuilds every map table from one map record. Header: byte 2's low nibble is the tile sprite
   * count and bytes 4..5 its table offset; byte 6 the tile definition count and bytes 8..9 its
   * offset; byte 10 the animated sprite count and bytes 12..13 its offset; byte 14 the event count
   * and bytes 16..17 its offset; bytes 18 and 19 the width and height, with cells from byte 20.
   * Offsets are little-endian. Actors are cleared, so any actors come from messages after the
   * load.
   */
  private void parseMap(byte[] data) {
    // Tile sheets are brought up to date first because drawCell reads them for every lower tile.
    loadTileSheets();
    this.actors.removeAllElements();
    this.animatedCells.removeAllElements();
    // An empty array rather than null lets drawSprites, setSpriteVisible and moveSprite loop zero
    // times on a map without sprites.
    this.spriteData = new byte[0];
    this.spriteImages = null;
    // スプライト
    int spriteCount = data[2] & 0x0F;
    int spriteTableOffset = (data[4] & 0xFF) + ( (data[5] & 0xFF) << 8);
    this.tileSprites = new TileSprite[spriteCount];
    // Each sprite entry is 4 bytes: a little-endian offset into data and a little-endian length.
    for (int i = 0; i < spriteCount; ++i) {
      int imgOffset = (data[spriteTableOffset + 4 * i] & 0xFF) +
          ( (data[spriteTableOffset + 4 * i + 1] & 0xFF) << 8);
      int imgLength = (data[spriteTableOffset + 4 * i + 2] & 0xFF) +
          ( (data[spriteTableOffset + 4 * i + 3] & 0xFF) << 8);
      // Offset 0 means the sprite has its own file, and the length field is then that file's
      // number, e.g. /d/17.tij for 17.
      if (imgOffset == 0) {
        byte[] s = MainCanvas.readResourceBytes("/d/" + imgLength + ".tij");
        // ".tij" ファイルの 2 バイト目からロードする
        tileSprites[i] = new TileSprite(s, 2, s.length - 2, imgLength);
      } else {
        tileSprites[i] = new TileSprite(data, imgOffset, imgLength, -1);
      }
    }

    // マップのフラグのテーブル
    int defCount = data[6] & 0xFF;
    int defTableOffset = (data[8] & 0xFF) + ( (data[9] & 0xFF) << 8);
    this.tileFrameCounts = new byte[defCount];
    this.tileCodes = new short[defCount];
    short maxTileIndex = 0;
    // Each definition is 3 bytes: the extra frame count, then a little-endian tile code.
    // maxTileIndex keeps the largest code to size largeTileImages.
    for (int i = 0; i < defCount; ++i) {
      tileFrameCounts[i] = data[defTableOffset + i * 3];
      tileCodes[i] = (short) (data[ (defTableOffset + i * 3 + 1)] & 0xFF);
      tileCodes[i] += ( (data[ (defTableOffset + i * 3 + 2)] & 0xFF) << 8);
      if (tileCodes[i] > maxTileIndex) {
        maxTileIndex = tileCodes[i];
      }
    }

    // マップのイラストのテーブル
    if (maxTileIndex >= 0xC0) {
      // Rounds up to whole strips of 16: a largest code of 0xD3 covers 20 codes from 0xC0 and
      // needs 2 images. Their 4-byte offset and length entries follow the definitions directly.
      int k = (maxTileIndex - 0xC0 + 1) / 16;
      if ( (maxTileIndex - 0xC0 + 1) % 16 != 0) {
        k += 1;
      }
      this.largeTileImages = new Image[k];
      int tableOffset = defTableOffset + defCount * 3;
      for (int i = 0; i < k; ++i) {
        int imgOffset = (data[tableOffset + 4 * i] & 0xFF) +
            ( (data[tableOffset + 4 * i + 1] & 0xFF) << 8);
        int imgLength = (data[tableOffset + 4 * i + 2] & 0xFF) +
            ( (data[tableOffset + 4 * i + 3] & 0xFF) << 8);
        this.largeTileImages[i] = Image.createImage(data, imgOffset, imgLength);
      }
    } else {
      // Without codes of 0xC0 or more, no strips are loaded.
      this.largeTileImages = null;
    }

    // スプライトテーブル
    int spriteTableCount = data[10] & 0xFF;
    // Sprite entries are copied whole into spriteData, then byte 0 of each copy is replaced by an
    // index into spriteImages.
    if (spriteTableCount > 0) {
      this.spriteImages = new Vector();
      int spriteTablePtr = (data[12] & 0xFF) + ( (data[13] & 0xFF) << 8);
      // アニメーションスプライトのデータ
      this.spriteData = new byte[spriteTableCount * 12];
      System.arraycopy(data, spriteTablePtr, this.spriteData, 0,
                       this.spriteData.length);
      for (int i = 0; i < spriteTableCount; ++i) {
        int imgOffset = (data[spriteTablePtr + 12 * i] & 0xFF) +
            ( (data[spriteTablePtr + 12 * i + 1] & 0xFF) << 8);
        int imgLength = (data[spriteTablePtr + 12 * i + 2] & 0xFF) +
            ( (data[spriteTablePtr + 12 * i + 3] & 0xFF) << 8);
        int idx = 0;
        // すでに含まれるか
        for (int j = 0; j < this.spriteImages.size(); j += 2) {
          if (imgOffset == ((Integer) this.spriteImages.elementAt(j)).
              intValue()) {
            this.spriteData[i * 12] = (byte) (j + 1);
            idx = 1;
            break;
          }
        }
        if (idx == 0) {
          // 新規
          this.spriteImages.addElement(new Integer(imgOffset));
          this.spriteImages.addElement(Image.createImage(data, imgOffset,
              imgLength));
          // A new image lands at the last index; for the first sprite the offset is at 0, the
          // image at 1, and byte 0 becomes 1.
          this.spriteData[i * 12] = (byte) (this.spriteImages.size() - 1);
        }
      }
    }

    // イベントテーブル
    int eventCount = data[14] & 0xFF;
    // Events are copied raw; handleScript opcode 29 may later grow this array.
    int eventTableOffset = (data[16] & 0xFF) + ( (data[17] & 0xFF) << 8);
    this.eventData = new byte[eventCount * 4];
    System.arraycopy(data, eventTableOffset, this.eventData, 0,
                     this.eventData.length);

    // マップ本体
    this.mapWidth = data[18];
    this.mapHeight = data[19];
    // cellData takes width * height * 4 bytes from byte 20 onward.
    this.cellData = new byte[this.mapWidth * this.mapHeight * 4];
    System.arraycopy(data, 20, this.cellData, 0, this.cellData.length);
    // 毎フレーム描き直すアニメーションセルを集める
    for (int y = 0; y < this.mapHeight; ++y) {
      // Cells with more than one frame go into animatedCells, so drawAnimatedCells can redraw them
      // every frame. Each continue keeps a cell from being listed twice.
      for (int x = 0; x < this.mapWidth; ++x) {
        // Byte index of cell (x, y): on a map 20 wide, cell (3, 2) starts at (2 * 20 + 3) * 4 =
        // 172.
        int i1 = (y * this.mapWidth + x) * 4;
        int k;
        // スプライトのセル
        if ( (k = this.cellData[i1] & 0x0F) < 0x0F) {
          // フレームが複数ある
          if (this.tileSprites[k].frameCount > 1) {
            byte[] ab1 = new byte[2];
            ab1[0] = (byte) x;
            ab1[1] = (byte) y;
            this.animatedCells.addElement(ab1);
            continue;
          }
        }
        else {
          // 下層画像が存在し,かつフラグが上にない&フレームが複数ある
          if ( (k = this.cellData[ (y * this.mapWidth + x) * 4 + 1] & 0xFF) < 255 &&
              ( (this.cellData[i1 + 3] & 0x80) == 0) &&
              this.tileFrameCounts[k] > 0) {
            byte[] ab3 = new byte[2];
            ab3[0] = (byte) x;
            ab3[1] = (byte) y;
            this.animatedCells.addElement(ab3);
            continue;
          }
        }
        // タイルが存在し,かつフラグが上にない&フレームが複数ある
        if ( (k = this.cellData[ (y * this.mapWidth + x) * 4 + 2] & 0xFF) < 255 &&
            ( (this.cellData[i1 + 3] & 0x80) == 0) &&
            this.tileFrameCounts[k] > 0) {
          byte[] ab4 = new byte[2];
          ab4[0] = (byte) x;
          ab4[1] = (byte) y;
          this.animatedCells.addElement(ab4);
        }
      }
    }
    // View size is the smaller of the map's pixel size and the screen size.
    this.viewWidth = 16 * this.mapWidth > MainCanvas.screenWidth ? MainCanvas.screenWidth :
        16 * this.mapWidth;
    this.viewHeight = 16 * this.mapHeight > MainCanvas.screenHeight ? MainCanvas.screenHeight :
        16 * this.mapHeight;
    // Maps smaller than the screen are centred: a map 10 cells wide (160 pixels) on a 240-pixel
    // screen gets offsetX = 40.
    if (16 * this.mapHeight < MainCanvas.screenHeight) {
      this.offsetY = (MainCanvas.screenHeight - 16 * this.mapHeight) / 2;
    } else {
      this.offsetY = 0;
    }
    if (16 * this.mapWidth < MainCanvas.screenWidth) {
      this.offsetX = (MainCanvas.screenWidth - 16 * this.mapWidth) / 2;
    } else {
      this.offsetX = 0;
    }
    // Resets the shared screen Graphics' font and clip and clears the whole screen to white before
    // the new map is drawn.
    MainCanvas.screenGraphics.setFont(MainCanvas.font);
    MainCanvas.screenGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    MainCanvas.screenGraphics.setColor(0xffffff);
    MainCanvas.screenGraphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
  }

  /**
   * Handles one key press and also advances actors on each call. While a story runs the key only
   * advances the script. Otherwise digit keys 0, 1, 3, 7 and 9 and the soft keys become tab
   * commands, 5 sends "~5", and direction keys start a hero step when the hero is at rest. Returns
   * -1000 once the key is consumed, else the key code unchanged.
   */
  public final int keyPressed(int keyCode) {
    if (this.storyQueue != null) {
      // A negative result means the story queue ran out; dropping storyQueue and the speech image
      // returns input to normal.
      if (advanceScript() < 0) {
        this.storyQueue = null;
        this.speechImage = null;
      }
      // During a story every key is consumed, whatever it was.
      keyCode = -1000;
    }
    // Players (npcId under 1000) advance one grid unit toward their target whenever processPending
    // reports 2.
    for (int k = 0; k < this.actors.size(); ++k) {
      MapWalker mapChar;
      if ( (mapChar = (MapWalker) this.actors.elementAt(k)).npcId < 1000) {
        if (mapChar.processPending(this) == 2) {
          moveActorStep(mapChar);
        }
        // The camera follows the focused actor, except during a story, when scripts own the
        // camera.
        if (mapChar.npcId == focusActorId && storyQueue == null) {
          setCamera(mapChar.gridX * 8 - viewWidth / 2,
                    mapChar.gridY * 8 - viewHeight / 2);
        }
      } else if ( (mapChar.turnsIdly) && (MainCanvas.frameCount % 40 == 0)) {
        // Actors marked by "<r>turn" face a random direction 0, 2, 4 or 6 on every 40th frame.
        mapChar.facingCode = (byte) (Math.abs(MainCanvas.random.nextInt() % 4) * 2);
      }
    }
    if (keyCode != -1000) {
      // マップ移動のキー
      int action = MainCanvas.canvas.getGameAction(keyCode);
      // 移動できない間は処理しない
      if (!MainCanvas.movementLocked) {
        // Keys outside the numpad give digits outside 0..9 and fall through to the soft key and
        // direction tests.
        int digit = keyCode - Canvas.KEY_NUM0;
        if (digit != 0 && digit != 1 && digit != 3 && digit != 7 &&
            digit != 9) {
          if (digit == 5) {
            MainCanvas.sendCommand(new StringBuffer().append("~").append(digit).
                                   toString());
          } else if (keyCode == -6) {
            // -6 and -7 are the codes handlePointer also passes for touches on the left and right
            // soft keys.
            currentTab = "1";
            MainCanvas.sendCommand("\u001c".concat(String.valueOf("1")));
          } else if (keyCode == -7) {
            currentTab = "r";
            MainCanvas.sendCommand("\u001c".concat(String.valueOf("r")));
          } else if ( (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT)) {
            if (this.hero == null) {
              this.hero = findActorById(this.focusActorId);
            }
            // A step starts only for a spawned hero while moveState is 0 and the hero stands on
            // its target (gridX == offsetX, gridY == offsetY). pendingTicks stores the frame so
            // later calls can finish or repeat the step.
            if ( (this.hero != null) && (this.hero.spawned) && (this.moveState == 0) &&
                (this.hero.gridX == this.hero.offsetX) &&
                (this.hero.gridY == this.hero.offsetY)) {
              this.hero.stepDirection(action, this, true, MainCanvas.continuousMode, false);
              this.pendingTicks = MainCanvas.frameCount;
            }
          }
        } else {
          MainCanvas.sendCommand(new StringBuffer().append("\u001c").append(String.
              valueOf(digit)).toString());
          currentTab = String.valueOf(digit);
        }
        // While movement is allowed every key ends up consumed, including keys no branch used.
        keyCode = -1000;
      } else if (MainCanvas.scriptProcessor.subScreens.size() == 0) { // イベントが表示されていないとき
        // When movement is locked and no sub-screen is open, a fixed message is queued instead of
        // moving.
        MainCanvas.pendingMessages.addElement("<pmg>\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u8d70\u52a8");
      }
    }
    // Outside continuous mode a step is finished on a later frame: pendingTicks is cleared and the
    // hero's pending move processed once.
    if (!MainCanvas.continuousMode && this.pendingTicks > 0 &&
        MainCanvas.frameCount > this.pendingTicks) {
      this.pendingTicks = -1;
      if (this.hero != null) {
        this.hero.processPending(this);
      }
      keyCode = -1000;
    }
    // ペンディング処理,行動が続いている
    if (this.pendingTicks > 0 && this.moveState == 0) {
      // In continuous mode the hero keeps walking in walkAction from two frames after the step
      // began, but only at even grid coordinates, exactly on a cell; a movement lock cancels the
      // repeat.
      if (MainCanvas.movementLocked) {
        this.pendingTicks = -1;
      }
      // ペンディングになっている方向へ移動
      else if (MainCanvas.frameCount > this.pendingTicks + 1) {
        if (this.hero == null &&
            (this.hero = findActorById(this.focusActorId)) == null) {}
        else if (this.hero != null && this.hero.gridX % 2 == 0 &&
                 this.hero.gridY % 2 == 0) {
          this.hero.stepDirection(this.hero.walkAction, this, true,
                                  false, false);
        }
      }
    }
    return keyCode;
  }

  /**
   * Turns a touch into a key press. Soft keys are checked first, then the hero, event cells and
   * NPCs. Touching the hero steps in its current facing. Any other touch picks a direction by the
   * larger axis distance from the hero's centre, with vertical winning ties. A touch exactly on
   * the centre is returned unhandled. Until the focused actor is on the map, a touch is ignored.
   */
  public final int[] handlePointer(int[] touchPoint) {
    if (touchPoint != null &&
        (this.hero != null || (this.hero = findActorById(this.focusActorId)) != null)) {
      // キャラの中心
      int heroCenterX = this.hero.gridX * 8 + this.offsetX - camX;
      int heroCenterY = this.hero.gridY * 8 + this.offsetY - camY;
      int keyCode = -1000;
      int action;
      // A blocked touch is swallowed before soft keys are checked.
      if (MainCanvas.isTouchBlocked(this)) {
        return null;
      }
      // Soft key areas only count while no sub-screen is shown.
      if (MainCanvas.scriptProcessor.subScreens.size() == 0) {
        if(MainCanvas.isLeftSoftKey(touchPoint)){
          keyPressed(-6);
          return null;
        }else
        if(MainCanvas.isRightSoftKey(touchPoint)){
          keyPressed(-7);
          return null;
        }
      }
      if (MainCanvas.hitTest(touchPoint, heroCenterX,
                             heroCenterY - 8 * 2,
                             16,
                             32)) {
        action = setMoveFromFacing(this.hero);
      } else if (checkEventAt(touchPoint)) {
        return null;
      } else if (checkActorTouch(touchPoint)) {
        return null;
      } else if ( (touchPoint[1] < heroCenterY) &&
                 (Math.abs(heroCenterX - touchPoint[0]) <=
                  Math.abs(heroCenterY - touchPoint[1]))) {
        // For a centre at (100, 100), a touch at (110, 60) has dx 10 and dy 40, so it is UP; a
        // touch at (60, 95) has dx 40 and dy 5, so it is LEFT.
        action = Canvas.UP;
      } else if ( (touchPoint[1] > heroCenterY) &&
                 (Math.abs(heroCenterX - touchPoint[0]) <=
                  Math.abs(heroCenterY - touchPoint[1]))) {
        action = Canvas.DOWN;
      } else if ( (touchPoint[0] < heroCenterX) &&
                 (Math.abs(heroCenterX - touchPoint[0]) >
                  Math.abs(heroCenterY - touchPoint[1]))) {
        action = Canvas.LEFT;
      } else if ( (touchPoint[0] > heroCenterX) &&
                 (Math.abs(heroCenterX - touchPoint[0]) >
                  Math.abs(heroCenterY - touchPoint[1]))) {
        action = Canvas.RIGHT;
      } else {
        return touchPoint;
      }
      // Every branch that reaches here has set action, so the touch is replayed as the key code
      // the canvas maps to that game action.
      if (action != -1000) {
        keyCode = MainCanvas.canvas.getKeyCode(action);
      }
      if (keyCode != -1000) {
        keyPressed(keyCode);
      }
      //連発可能
      if (MainCanvas.heldPoint != null) {
        // While a touch is held, pendingTicks is renewed so keyPressed keeps repeating the step.
        this.pendingTicks = MainCanvas.frameCount;
      }
    }
    return null;
  }

  /** イベントポイントをタッチしているか */
  private boolean checkEventAt(int[] touchPoint) {
    // イベントテーブル
    for (int i = 0; i < this.eventData.length / 4; ++i) {
      // Each event covers one 16-pixel cell. Only the first event under the touch is considered:
      // the loop stops after it whether or not it fires, and an event that does not fire lets the
      // touch fall through to actors and directions.
      if (MainCanvas.hitTest(touchPoint,
                             this.eventData[ (i * 4)] * 8 * 2 +
                             this.offsetX - camX,
                             this.eventData[ (i * 4 + 1)] * 8 * 2 +
                             this.offsetY - camY,
                             8 * 2,
                             8 * 2)) {
        // 隣接判定
        if (Math.abs(this.hero.gridX / 2 - this.eventData[ (i * 4)]) < 3 &&
            Math.abs(this.hero.gridY / 2 - this.eventData[ (i * 4 + 1)]) < 3) {
          // Reached only when the hero is within 2 cells on both axes (grid units / 2 give cells);
          // a teleport also needs teleportEnabled.
          if (MainCanvas.teleportEnabled) {
            // 次のマップ
            short nextMapId = (short) ( (this.eventData[ (i * 4 + 2)] & 0xFF) +
                                       ( (this.eventData[ (i * 4 + 3)] & 0xFF) <<
                                        8));
            // Event numbers that are multiples of 10 do not teleport.
            if (nextMapId % 10 != 0) {
              // Movement stays locked until a later message such as "<r>noenter", "<r>cnt" or a
              // map load unlocks it.
              MainCanvas.movementLocked = true;
              MainCanvas.sendCommand(new StringBuffer().append("t l ").append(nextMapId).
                                     toString());
              // The transition screen is skipped when the id's decimal text appears anywhere in
              // hiddenTags.
              if ( (hiddenTags == null ||
                    hiddenTags.indexOf("" + nextMapId) == -1)) {
                MainCanvas.scriptProcessor.subScreens.addElement(new MapTransition(1));
              }
              return true;
            }
          }
        }
        break;
      }
    }
    return false;
  }

  /** キャラに触れているか */
  private boolean checkActorTouch(int[] p) {
    // Scans from the end so the most recently added actor under the touch wins. Only non-player
    // actors (npcId 1000 or more) within 3 cells of the hero on both axes respond.
    for (int k = actors.size() - 1; k >= 0; --k) {
      MapWalker mapChar = (MapWalker) actors.elementAt(k);
      if (MainCanvas.hitTest(p, mapChar.cellX * 16 + this.offsetX - camX,
                             mapChar.cellY * 16 + this.offsetY - camY -
                             16, 16, 32) &&
          mapChar.npcId >= 1000 &&
          Math.abs(this.hero.gridX / 2 - mapChar.cellX) < 4 &&
          Math.abs(this.hero.gridY / 2 - mapChar.cellY) < 4) {
        // When getTalkText returns text it is queued at once if no sub-screen is open; otherwise
        // "o 1 <id>" is sent, movement locked and pendingWait set to 60.
        String s2 = mapChar.getTalkText();
        // Clearing the held point and pendingTicks stops the hero from walking on once the talk
        // starts.
        MainCanvas.heldPoint = null;
        this.pendingTicks = -1;
        if (s2 != null) {
          if (MainCanvas.scriptProcessor.subScreens.size() == 0) {
            MainCanvas.pendingMessages.addElement(s2);
          }
        } else {
          MainCanvas.movementLocked = true;
          MainCanvas.sendCommand(new StringBuffer().append("o 1 ").append(mapChar.npcId).
                                 toString());
          MainCanvas.pendingWait = 60;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Draws one frame in layers: the buffered map, animated cells, sprites, actors sorted by depth,
   * cells flagged to draw over actors, names, then the speech image, panel, experience bar, place
   * name, wait bar and speech bubbles. It also advances the sprite move, the wait countdown and
   * the sparkle timer, so each call changes state.
   */
  public final void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    // Cell range of the view plus one cell on each side; drawMap and drawUpperCells skip cells
    // outside the map.
    int i = camX / 16 - 1;
    int j = (camX + viewWidth) / 16 + 1;
    int k = camY / 16 - 1;
    int l = (camY + viewHeight) / 16 + 1;
    // マップ画像の描写
    drawMap(g, i, j, k, l);
    // アニメーションするセルの描写
    drawAnimatedCells(g);
    // スプライトの描写
    if (this.spriteData != null) {
      drawSprites(g);
    }
    // キャラ描写
    sortByDepth(this.actors);
    // Counts other players drawn so far; past visibleActorLimit they get only a name, so with the
    // default 12 the 13th is not drawn in full.
    int m = 0;
    for (int n = 0; n < this.actors.size(); ++n) {
      MapWalker ac = (MapWalker) this.actors.elementAt(n);
      int i1 = ac.gridX * 8 - camX;
      int i2 = ac.gridY * 8 - camY;
      // An actor is on screen when its x lies between minus its width and viewWidth and its y
      // between 0 and viewHeight; showOnlyActive hides other players but never the hero or
      // non-player actors.
      if ( ( (i1 >= -ac.viewWidth) && (i1 <= viewWidth) && (i2 >= 0) &&
            (i2 <= viewHeight) && (!showOnlyActive || (ac.npcId >= 1000) ||
                                   ac.equals(hero)))) {
        if (! (ac.equals(hero)) && (ac.npcId < 1000)) {
          if (m < visibleActorLimit) {
            drawActor(g, ac, i1 + this.offsetX, i2 + this.offsetY);
          } else {
            drawActorName(g, ac, i1 + this.offsetX, i2 + this.offsetY);
          }
          m++;
        } else {
          drawActor(g, ac, i1 + this.offsetX, i2 + this.offsetY);
        }
      }
    }
    // 前景画像の描写
    drawUpperCells(g, i, j, k, l);
    // 名前の描写
    if (MainCanvas.starCount < 2) {
      // With starCount below 2 every spawned actor with name parts gets a name; otherwise only the
      // hero's is drawn.
      for (int n = 0; n < this.actors.size(); ++n) {
        MapWalker ac = (MapWalker) this.actors.elementAt(n);
        int i1 = ac.gridX * 8 - camX;
        int i2 = ac.gridY * 8 - camY;
        if ( ( (i1 >= -ac.viewWidth) &&
              (i1 <= viewWidth) &&
              (i2 >= 0) &&
              (i2 <= viewHeight) &&
              (ac.spawned) &&
              (ac.nameParts != null))) {
          drawActorName(g, ac, i1 + this.offsetX, i2 + this.offsetY);
        }
      }
    } else if (hero != null) {
      drawActorName(g, hero,
                      hero.gridX * 8 - camX + this.offsetX,
                      hero.gridY * 8 - camY + this.offsetY);
    }
    // スプライトのアニメーション
    if (this.animParams != null) {
      // Runs on every paint, so a "<r>anim" sprite moves 8 pixels per frame until it is within 8
      // of its target.
      moveSprite(this.animParams, false);
    }
    if ( (this.speechVisible)) {
      if ( (this.storyQueue != null)) {
        // Blinks the speech image: shown for three frames, hidden for three.
        if ( (MainCanvas.frameCount / 3 % 2 == 0)) {
          g.setClip(MainCanvas.screenWidth / 2 - 20, 5, 41, 20);
          g.drawImage(this.speechImage, MainCanvas.screenWidth / 2 - 20, 5, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    if (this.panelName != null) {
      MainCanvas.canvas.drawBackground(g, this.panelName, 0, 0, MainCanvas.screenWidth,
                                  MainCanvas.screenHeight);
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    g.setColor(0);
    String s = "EXP";
    // The bar sits 15 pixels in from the right edge, 20 pixels tall from y = 4.
    int n = MainCanvas.screenWidth - 15;
    g.setColor(0xffffff);
    g.drawRect(n - 2, 2, 6 + 1, 22 + 1);
    g.setColor(0);
    g.drawRect(n - 1, 3, 4 + 1, 20 + 1);
    g.setColor(0x507a);
    g.fillRect(n, 4, 4, 20);
    g.setColor(0x2d35);
    g.fillRect(n + 2, 4, 2, 20);
    g.setColor(0xffff);
    // Fills from the bottom (y = 24) upward; with 30 of 60 it draws 10 pixels starting at y = 14.
    g.fillRect(n, 24 - expValue * 20 / expMax, 4,
               expValue * 20 / expMax);
    g.setColor(0x85d7);
    g.fillRect(n + 2, 24 - expValue * 20 / expMax, 2,
               expValue * 20 / expMax);
    g.setColor(0xffffff);
    // Anchor 17 is TOP | HCENTER; the caption is drawn four times in white at diagonal offsets and
    // once in black on top, giving it an outline.
    g.drawString(s, n + 3 + 1, 28, 17);
    g.drawString(s, n + 3 - 1, 28, 17);
    g.drawString(s, n + 3 + 1, 26, 17);
    g.drawString(s, n + 3 - 1, 26, 17);
    g.setColor(0);
    g.drawString(s, n + 3, 27, 17);
    // The place name is refreshed only when the hero is cell-aligned, so it keeps its last value
    // while the hero is between cells.
    if (this.hero != null && this.hero.gridX % 2 == 0 &&
        this.hero.gridY % 2 == 0) {
      this.overlayText = lookupEventName(this.hero.gridX, this.hero.gridY);
    }
    if (this.overlayText != null) {
      int ml = MainCanvas.font.stringWidth(this.overlayText);
      // The panel is the text width plus 3 pixels of margin on each side.
      MainCanvas.canvas.drawPanel(g, MainCanvas.screenWidth / 2 - ml / 2 - 3,
                                MainCanvas.screenHeight / 3 - MainCanvas.lineHeight - 3,
                                ml + 6,
                                MainCanvas.lineHeight + 6);
      g.setColor(16777215);
      g.drawString(this.overlayText, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight / 3,
                   Graphics.BOTTOM | Graphics.HCENTER);
    }
    // The countdown drops by one per paint, and '*' becomes waitCountdown / 10 + 1: for
    // "<r>wait,3,..." it starts at 30 and shows 4 on the first paint, then 3 from 29 to 20, 2 from
    // 19 to 10 and 1 from 9 to 1.
    if ( (waitCountdown > 0)) {
      StringBuffer sb = new StringBuffer(this.waitText);
      int n2;
      if ( ( (n2 = this.waitText.indexOf("*")) != -1)) {
        sb.deleteCharAt(n2);
        sb.insert(n2, waitCountdown / 10 + 1);
      }
      // 秒数描写
      MainCanvas.canvas.drawBackground(g, "tou7", 0, MainCanvas.screenHeight * 3 / 4 - 20,
                                  MainCanvas.screenWidth, 25);
      g.setFont(MainCanvas.font);
      g.setColor(0);
      g.drawString(sb.toString(), MainCanvas.screenWidth / 2 + 1,
                   MainCanvas.screenHeight * 3 / 4 - 2, Graphics.BOTTOM | Graphics.HCENTER);
      g.setColor(16777215);
      g.drawString(sb.toString(), MainCanvas.screenWidth / 2, MainCanvas.screenHeight * 3 / 4 - 3,
                   Graphics.BOTTOM | Graphics.HCENTER);
      g.drawImage(MainCanvas.getImage("jd0"), MainCanvas.screenWidth / 2,
                  MainCanvas.screenHeight * 3 / 4,
                  Graphics.BOTTOM | Graphics.HCENTER);
      // The second image is revealed in proportion to elapsed counts: with waitTotal 30 and 15
      // left, the clip is 15 * 87 / 30 = 43 pixels wide.
      g.setClip(MainCanvas.screenWidth / 2 - 43, 0,
                (waitTotal - waitCountdown) * 87 / waitTotal, MainCanvas.screenHeight);
      g.drawImage(MainCanvas.getImage("jd1"), MainCanvas.screenWidth / 2,
                  MainCanvas.screenHeight * 3 / 4,
                  Graphics.BOTTOM | Graphics.HCENTER);
      --waitCountdown;
    } else if ( (this.waitCommand != null)) {
      waitCountdown = -1;
      MainCanvas.sendCommand(this.waitCommand);
      MainCanvas.movementLocked = false;
      this.waitText = null;
      this.waitCommand = null;
    }
    // 会話等のテキストの描写
    for (n = 0; n < this.actors.size(); ++n) {
      // Speech bubbles: an actor with text segments gets a rounded box above its head, clamped
      // between x = 5 and 9 pixels short of the right edge, and raised further by the height of
      // its rawText sprite plus 2 when it has one.
      MapWalker ac = (MapWalker) this.actors.elementAt(n);
      int i3 = ac.gridY * 8 - camY + this.offsetY - ac.viewHeight;
      int i2 = ac.gridX * 8 - camX + this.offsetX;
      if ( ( (i2 >= -ac.viewWidth) && (i2 <= viewWidth) && (i3 >= 0) &&
            (i3 <= viewHeight))) {
        if ( (ac.segments != null)) {
          int n3;
          if ( ( (n3 = i2 - ac.segments[0].textWidth / 2 + 8) < 5)) {
            n3 = 5;
          }
          if ( (n3 > MainCanvas.screenWidth - ac.segments[0].textWidth - 9)) {
            n3 = MainCanvas.screenWidth - ac.segments[0].textWidth - 9;
          }
          int n4 = 0;
          if ( (ac.rawText != null)) {
            n4 += MapWalker.lookupSprite(ac.rawText).height + 2;
          }
          g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
          int n5;
          // Two segments always get a 40-pixel box; one segment uses its own height.
          if ( (ac.segments[1] == null)) {
            n5 = ac.segments[0].height;
          } else {
            n5 = 40;
          }
          g.setColor(0xffffff);
          g.fillRoundRect(n3 - 4, i3 - n4 - n5 - 4,
                          ac.segments[0].textWidth + 8, n5 + 4, 8, 8);
          g.setColor(0);
          g.drawRoundRect(n3 - 4, i3 - n4 - n5 - 4,
                          ac.segments[0].textWidth + 8, n5 + 4, 8, 8);
          int n6 = 0;
          for (int n7 = 0;
               n7 < 2 && ac.segments[n7] != null; ++n7) {
            // At most two segments are drawn, stacked by their heights.
            ac.segments[n7].draw(g, 16777215, n3, i3 - n4 - n5 + n6,
                                 false);
            n6 += ac.segments[n7].height;
          }
          g.drawImage(MainCanvas.getImage("sa"),
                      ac.gridX * 8 - camX + 8 +
                      this.offsetX,
                      i3 - n4, Graphics.TOP | Graphics.HCENTER);
        } else {
          ac.segments = null;
        }
      }
    }
  }

  /**
   * Runs queued messages in order. While a requested map has not arrived it returns -1 and leaves
   * the queue alone; once it has, the map is applied first. A handler result of 0 keeps the
   * message for a later call, a positive one removes it, and a negative one removes it too, stops
   * the loop and is returned.
   */
  public final byte processMessages(Vector vectorA) {
    if ( (MainCanvas.mapPending)) {
      if ( (MainCanvas.pendingMapName == null || MainCanvas.pendingMapData == null)) {
        return -1;
      }
      resetWithMap(MainCanvas.pendingMapData);
      MainCanvas.clearPendingMap();
      MainCanvas.mapPending = false;
    }
    byte state = 0;
    for (int i = 0; i < vectorA.size();) {
      Object o = vectorA.elementAt(i);
      byte b1;
      // Binary messages arrive as byte arrays, text ones as Strings.
      if ( (o.getClass().isArray())) {
        b1 = handleScript((byte[]) o);
      } else {
        b1 = handleCommand( (String) o);
      }
      if ( (b1 == 0)) {
        ++i;
      } else {
        if ( (vectorA.size() > i)) {
          vectorA.removeElementAt(i);
        }
        if ( (b1 < 0)) {
          state = b1;
          break;
        }
      }
    }
    return state;
  }

  /** 文字列コマンドの処理 */
  private byte handleCommand(String s) {
    // While a battle transition runs or a wait counts down, every string is left in the queue (0)
    // to be tried again later.
    if ( (MapTransition.transitioning)) {
      return 0;
    } else if ( (waitCountdown > 0)) {
      return 0;
    } else if ( (s.startsWith("<a>"))) {
      // The first "<a>" line starts a story: input is locked and the speech image loaded; later
      // lines only join the queue.
      if ( (this.storyQueue == null)) {
        MainCanvas.inputLocked = true;
        this.storyQueue = new Vector();
        this.speechImage = MainCanvas.loadImage("dh");
        MainCanvas.pendingWait = -1;
      }
      this.storyQueue.addElement(s);
      return 1;
    } else if ( (s.startsWith("<r>cdcp")))
    {
      // Tested before "<r>cdc", which is its prefix. Form "<r>cdcp,<sheet>,<old>|<new>,...":
      // tokens start after the comma at index 8, and a sheet number outside 0..2 is ignored.
      MainCanvas.canvas.tokenize(s, 8, ",");
      int p = Integer.parseInt(MainCanvas.canvas.nextToken());
      if (p < 0 || p >= patchLines.length) {
        return 1;
      }
      // The patch waits in patchLines until loadTileSheets runs at the next map load.
      patchLines[p] = new Vector();
      patchState[p] = 1;
      String str;
      while ( (str = MainCanvas.canvas.nextToken()) != null) {
        int indexOf = str.indexOf("|");
        patchLines[p].addElement(str.substring(0, indexOf));
        patchLines[p].addElement(str.substring(indexOf + 1));
      }
      return 1;
    } else if ( (s.startsWith("<r>cdc"))) {
      // Form "<r>cdc,a,b,c": one requested version per sheet, applied at the next map load.
      MainCanvas.canvas.tokenize(s, 7, ",");
      for (int i = 0; i < 3; i++) {
        requestedVersion[i] = Integer.parseInt(MainCanvas.canvas.nextToken());
      }
      return 1;
    } else if ( (s.startsWith("<r>ctc"))) {
      // Takes the text from index 7, past one separator, so "<r>ctc 3" sets chapterIndex to 2.
      chapterIndex = Integer.parseInt(s.substring(7)) - 1;
      return 1;
    } else if ( (s.startsWith("<cid"))) {
      // Keeps the text after "<cid" and one separator, and sums its char codes: "ab" gives 97 + 98
      // = 195.
      MainCanvas.cidValue = s.substring(5);
      MainCanvas.cidChecksum = 0;
      for (int k = 0; k < MainCanvas.cidValue.length(); k++) {
        MainCanvas.cidChecksum += MainCanvas.cidValue.charAt(k);
      }
      return 1;
    } else if ( (s.startsWith("<r>bird"))) {
      return 1;
    } else if ( (s.startsWith("<r>tns"))) {
      // Replaces the name table with "key|name" pairs, e.g. "<r>tns,61|Gate" maps key 61 to
      // "Gate".
      this.nameTable = new Vector();
      MainCanvas.canvas.tokenize(s, 7, ",");
      while ( (s = MainCanvas.canvas.nextToken()) != null) {
        int s4 = s.indexOf("|");
        this.nameTable.addElement(new Integer(Integer.parseInt(s.substring(0, s4))));
        this.nameTable.addElement(s.substring(s4 + 1));
      }
      return 1;
    } else if ( (s.startsWith("<r>wait"))) {
      MainCanvas.canvas.tokenize(s, 8, ",");
      // Form "<r>wait,<seconds>,<command>,<text>": the count is ten per second, stepped once per
      // paint, and movement stays locked until it ends.
      waitCountdown = MainCanvas.canvas.nextInt() * 10;
      waitTotal = waitCountdown;
      this.waitCommand = MainCanvas.canvas.nextToken();
      this.waitText = MainCanvas.canvas.nextToken();
      MainCanvas.pendingWait = -1;
      MainCanvas.movementLocked = true;
      return 1;
    } else if ( (s.equals("<r>stop"))) {
      this.moveState = -4;
      return 1;
    } else if ( (s.equals("<r>noenter"))) {
      // Unlocks movement and replaces any running transition with MapTransition(0).
      MainCanvas.movementLocked = false;
      MainCanvas.pendingWait = -1;
      MainCanvas.scriptProcessor.subScreens.removeElement(MapTransition.instance);
      MainCanvas.scriptProcessor.subScreens.addElement(new MapTransition(0));
      return 1;
    } else if ( (s.startsWith("<r>notl"))) {
      hiddenTags = s.substring(7);
      return 1;
    } else if ( (s.equals("<r>cnt"))) {
      MainCanvas.movementLocked = false;
      MainCanvas.pendingWait = -1;
      return 1;
    } else if ( (s.startsWith("<r>intros"))) {
      MapWalker.loadMessages(s);
      return 1;
    } else if ( (s.startsWith("<r>npc"))) {
      // Form "<r>npc <id>:<text>": empty text after the colon clears the actor's menu text; an
      // unknown id is ignored.
      int n = s.indexOf(":");
      MapWalker c;
      if ( ( (c = findActorById(Integer.parseInt(s.substring(7, n)))) != null)) {
        if ( (n == s.length() - 1)) {
          c.menuText = null;
        } else {
          c.menuText = s.substring(n + 1);
        }
      }
      return 1;
    } else if ( (s.startsWith("<r>auto"))) {
      // Char 8 must be '1' (49) to turn auto battle on; anything else turns it off.
      if ( (s.charAt(8) == 49)) {
        MainCanvas.autoBattle = true;
      } else {
        MainCanvas.autoBattle = false;
      }
      return 1;
    } else if ( (s.startsWith("<r>turn"))) {
      // Marks each listed actor to turn idly; keyPressed then re-faces it every 40 frames.
      MainCanvas.canvas.tokenize(s, 8, ",");
      while ( (s = MainCanvas.canvas.nextToken()) != null) {
        MapWalker c;
        if ( ( (c = findActorById(Integer.parseInt(s))) != null)) {
          c.turnsIdly = true;
        }
      }
      return 1;
    } else if ( (s.startsWith("<r>walk"))) {
      // "<r>walk <id>" and "<r>follow <id>" both centre the camera on that actor and rebuild the
      // buffer; walk sets moveState 0 so keys move it, follow sets -3 so they do not.
      this.focusActorId = (short) Integer.parseInt(s.substring(8));
      this.hero = findActorById(this.focusActorId);
      if ( (this.hero != null)) {
        centerCameraOn(this.hero);
      }
      this.moveState = 0;
      return 1;
    } else if ( (s.startsWith("<r>follow"))) {
      this.focusActorId = (short) Integer.parseInt(s.substring(10));
      this.hero = findActorById(this.focusActorId);
      if ( (this.hero != null)) {
        centerCameraOn(this.hero);
      }
      this.moveState = -3;
      return 1;
    } else if ( (s.startsWith("<r>monster"))) {
      this.monsterId = Integer.parseInt(s.substring(11));
      return 1;
    } else if ( (s.startsWith("<r>killcycle "))) {
      // The argument is scaled by 1000 / 150: 30 gives 200, 45 gives 300.
      killCycle = Integer.parseInt(s.substring(13)) * 1000 / 150;
      return 1;
    } else if ( (s.startsWith("<r>combat"))) {
      // Adds a transition of random mode 3, 5 or 7 and sets transitioning, which makes this method
      // defer all string messages until it is cleared. The number after "<r>combat " is kept for
      // the battle screen.
      MainCanvas.scriptProcessor.subScreens.addElement(new MapTransition(
          Math.abs(MainCanvas.random.nextInt() % 3) * 2 + 3));
      MapTransition.transitioning = true;
      MapTransition.pendingState = (short) Integer.parseInt(s.substring(10));
      return 1;
    } else if ( (s.startsWith("<r>rombat"))) {
      // Switches to a BattleScreen. Its background is the map buffer itself, centred on the map
      // with the upper cells added, or a blank screen-sized image when no map is shown; a banner
      // and the "tou5" background are drawn over it. Sub-screens are replaced by one transition
      // whose mode is one less than the current one.
      BattleScreen mapFightScreen = new BattleScreen();
      mapFightScreen.savedX = offsetX;
      mapFightScreen.savedY = offsetY;
      MainCanvas.scriptProcessor.mapView = null;
      mapFightScreen.playerId = MapTransition.pendingState;
      Graphics g = null;
      // With a map shown, the camera is moved to the map's centre and the buffer rebuilt there
      // before it becomes the background.
      if (viewWidth > 0 && viewHeight > 0) {
        // マップの中心にする
        setCamera(mapWidth / 2 * 16 - viewWidth / 2,
                  mapHeight / 2 * 16 - viewHeight / 2);
        buildScrollBuffer(camX, camY);
        mapFightScreen.background = scrollImageA;
        g = mapFightScreen.background.getGraphics();
        drawUpperCells(g, camX / 16 - 1, (camX + viewWidth) / 16 + 1,
                       camY / 16 - 1, (camY + viewHeight) / 16 + 1);
      } else {
        viewWidth = MainCanvas.screenWidth;
        viewHeight = MainCanvas.screenHeight;
        mapFightScreen.background = Image.createImage(viewWidth, viewHeight);
        g = mapFightScreen.background.getGraphics();
      }
      MainCanvas.canvas.drawBanner(g, MainCanvas.screenWidth / 2 - 72,
                                   MainCanvas.screenHeight / 2 - 49);
      MainCanvas.canvas.drawBackground(g, "tou5", offsetX, offsetY, viewWidth, viewHeight);
      MainCanvas.currentScreen = mapFightScreen;
      MainCanvas.scriptProcessor.subScreens.removeAllElements();
      int n = MapTransition.instance.mode - 1;
      MainCanvas.scriptProcessor.subScreens.addElement(new MapTransition(n));
      // -2 stops processMessages, so no later message runs on this screen.
      return -2;
    } else if ( (s.startsWith("<r>hide"))) {
      setSpriteVisible(s, (byte) 0);
      return 1;
    } else if ( (s.startsWith("<r>show"))) {
      setSpriteVisible(s, (byte) 1);
      return 1;
    } else if ( (s.startsWith("<r>anim"))) {
      parseAnimParams(s);
      return 1;
    } else if ( (s.startsWith("<r>exp"))) {
      MainCanvas.canvas.tokenize(s, 7, ",");
      try {
        expValue = Integer.parseInt(MainCanvas.canvas.nextToken());
        // If the second number fails to parse, expValue keeps its new value and expMax its old
        // one.
        expMax = Integer.parseInt(MainCanvas.canvas.nextToken());
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
      return 1;
    }
    else if ( (s.startsWith("<r>"))) {
      // Any other "<r>" command is dropped; other strings return 0 and stay queued.
      return 1;
    }
    return 0;
  }

  /** バイナリコマンドの処理 */
  private byte handleScript(byte[] ab) {
    // A message is dropped if it is shorter than its header, or shorter than the big-endian length
    // in bytes 0..1 plus 2. Byte 2 selects the operation, and its fields start at byte 3. Every
    // path returns 1 except the map request, which returns -1 so that processMessages stops and runs this
    // message again later.
    if (ab.length < 3) {
      return 1;
    }
    if (ab.length < (ab[0] * 256 + (ab[1] & 255) + 2)) {
      return 1;
    }
    // Fields of every operation start right after the three header bytes.
    readCursor = 3;
    if (ab[2] == 1) // マップの読み込み
    {
      // A zero length byte or a message under 7 bytes carries no usable name and is dropped.
      if ( ( (ab[readCursor] == 0) || (ab.length < 7))) {
        return 1;
      }
      // Byte 3 is the name length plus 0x80: 0x85 reads 5 bytes from offset 4, then trims them.
      String s = new String(ab, 4, ( (ab[3] & 0xFF) - 0x80)).trim();
      if ( ("".equals(s))) {
        return 1;
      }
      nameTable = new Vector();
      // The last two characters become "sj", so a name "abc.tj" looks for "abc.sj".
      String s2 = s.substring(0, s.length() - 2) + "sj";
      byte[] map = null;
      // Local map data is used when no map is pending; pending map data is used only when its name
      // matches, and is then cleared.
      if (MainCanvas.pendingMapName == null || MainCanvas.pendingMapData == null) {
        map = MainCanvas.loadMapData(s2);
      } else if ( (s2.equals(MainCanvas.pendingMapName))) {
        map = MainCanvas.pendingMapData;
        MainCanvas.clearPendingMap();
      }
      if (map == null) {
        // With no data, the server is asked for the map, and mapPending makes processMessages wait until
        // the map arrives.
        MainCanvas.sendCommand(new StringBuffer().append("#map 60 ").append(s2).toString());
        MainCanvas.mapPending = true;
        MainCanvas.pendingWait = 60;
        // 次のフレームでロード
        return -1;
      } else {
        resetWithMap(map);
      }
    } else if (ab[2] == 4) {
      // Opcode 4 adds actors. Each record is a length-prefixed options string, then packed name
      // number, facing, id, and cell x and y; records whose name number is below 10 are read but
      // not added. The loop stops within 6 bytes of the end.
      while (readCursor < ab.length - 6) {
        String s2 = readPrefixedString(ab, readCursor);
        int n5 = readPackedInt(ab, readCursor);
        byte b2 = (byte) readPackedInt(ab, readCursor);
        short s3 = (short) readPackedInt(ab, readCursor);
        int x = readPackedInt(ab, readCursor);
        int y = readPackedInt(ab, readCursor);
        if (n5 >= 10) {
          addActor(s2, n5, b2, s3, x, y);
        }
      }
    } else if (ab[2] == 5) {
      // Opcode 5: one leading value is skipped, then (id, step) pairs append the step as decimal
      // text to that actor's command queue, so step 3 appends "3".
      readPackedInt(ab, readCursor);
      while (readCursor < ab.length) {
        short actorId = (short) readPackedInt(ab, readCursor);
        byte point = (byte) readPackedInt(ab, readCursor);
        MapWalker act;
        if ( ( (act = findActorById(actorId)) != null)) {
          if (act.commandQueue == null) {
            act.commandQueue = "";
          }
          act.commandQueue = act.commandQueue + point;
        }
      }
    }
    else if (ab[2] == 6) {
      // Opcode 6 removes each listed id, first match only.
      while (readCursor < ab.length) {
        int n5 = readPackedInt(ab, readCursor);
        removeActorById(n5);
      }
    } else if (ab[2] == 7) {
      // Opcode 7 places an actor on cell (cx, cy) with a new facing; two values in between are
      // skipped. The camera is re-centred when the actor is the hero.
      int n5 = readPackedInt(ab, readCursor);
      byte cx = (byte) readPackedInt(ab, readCursor);
      byte cy = (byte) readPackedInt(ab, readCursor);
      readPackedInt(ab, readCursor);
      readPackedInt(ab, readCursor);
      byte dir = (byte) readPackedInt(ab, readCursor);
      MapWalker mc;
      if ( ( (mc = findActorById(n5)) != null)) {
        setActorCell(mc, cx, cy);
        mc.facingCode = dir;
        setMoveFromFacing(mc);
        if (mc == this.hero) {
          centerCameraOn(mc);
        }
      }
    }
    else if (ab[2] == 13) {
      MapWalker mc;
      // Opcode 13 gives an actor a new options string.
      if ( ( (mc = findActorById(readPackedInt(ab, readCursor))) != null)) {
        mc.parseOptions(readPrefixedString(ab, readCursor), mc.npcId);
      }
    } else if (ab[2] == 15) {
      // Opcode 15 puts the first actor on the second's cell with a new facing; two values in
      // between are skipped.
      MapWalker mc2 = findActorById(readPackedInt(ab, readCursor));
      MapWalker mc = findActorById(readPackedInt(ab, readCursor));
      readPackedInt(ab, readCursor);
      readPackedInt(ab, readCursor);
      byte n10 = (byte) readPackedInt(ab, readCursor);
      if ( (mc2 != null) && (mc != null)) {
        setActorCell(mc2, mc.cellX, mc.cellY);
        mc2.facingCode = n10;
        setMoveFromFacing(mc2);
      }
    }
    // 名前の設定
    else if (ab[2] == 19) {
      MapWalker mc = findActorById(readPackedInt(ab, readCursor));
      int b5 = readPackedInt(ab, readCursor);
      if ( (mc != null)) {
        // Name numbers pack a digit string and an optional letter: value / 10 then the letter for
        // value % 10 (1 is 'a'), so 123 becomes "12c" and 120 becomes "12".
        mc.playerName = (b5 % 10 == 0 ? new StringBuffer().append("").append(b5 / 10).
                         toString() :
                         new StringBuffer().append("").append(b5 / 10).append(
            (char) (b5 % 10 - 1 + 97)).toString());
      }
    } else if ( (ab[2] == 23)) {
      // Opcodes 23, 25 and 27 overwrite cell bytes 0..1, 2..3, or 3 alone for each (x, y, ...)
      // record; cells outside the map are skipped.
      while (readCursor < ab.length) {
        byte b5 = (byte) readPackedInt(ab, readCursor);
        byte b6 = (byte) readPackedInt(ab, readCursor);
        byte c0 = (byte) readPackedInt(ab, readCursor);
        byte c1 = (byte) readPackedInt(ab, readCursor);
        if (isInsideMap(b5, b6)) {
          this.cellData[ (b6 * this.mapWidth + b5) * 4] = c0;
          this.cellData[ (b6 * this.mapWidth + b5) * 4 + 1] = c1;
        }
      }
    } else if ( (ab[2] == 25)) {
      while (readCursor < ab.length) {
        byte b5 = (byte) readPackedInt(ab, readCursor);
        byte b6 = (byte) readPackedInt(ab, readCursor);
        byte c2 = (byte) readPackedInt(ab, readCursor);
        byte c3 = (byte) readPackedInt(ab, readCursor);
        if (isInsideMap(b5, b6)) {
          this.cellData[ (b6 * this.mapWidth + b5) * 4 + 2] = c2;
          this.cellData[ (b6 * this.mapWidth + b5) * 4 + 3] = c3;
        }
      }
    } else if (ab[2] == 27) {
      while (readCursor < ab.length) {
        byte b5 = (byte) readPackedInt(ab, readCursor);
        byte b6 = (byte) readPackedInt(ab, readCursor);
        byte b7 = (byte) readPackedInt(ab, readCursor);
        if (isInsideMap(b5, b6)) {
          this.cellData[ (b6 * this.mapWidth + b5) * 4 + 3] = b7;
        }
      }
    } else if (ab[2] == 29) {
      // Opcode 29 sets the event number at a cell, updating the first matching entry or appending
      // a new 4-byte entry; (4, 7, 5001) stores 4, 7, 0x89, 0x13.
      while (readCursor < ab.length) {
        byte b5 = (byte) readPackedInt(ab, readCursor);
        byte b6 = (byte) readPackedInt(ab, readCursor);
        short b7 = (short) readPackedInt(ab, readCursor);
        int n6 = 0;
        for (int k = 0; k < this.eventData.length / 4; ++k) {
          if (this.eventData[k * 4] == b5 && this.eventData[k * 4 + 1] == b6) {
            this.eventData[k * 4 + 2] = (byte) (b7 & 0xFF);
            this.eventData[k * 4 + 3] = (byte) ( (b7 >> 8) & 0xFF);
            n6 = 1;
            break;
          }
        }
        if ( (n6 == 0)) {
          byte[] eventData = new byte[this.eventData.length + 4];
          System.arraycopy(this.eventData, 0, eventData, 0, this.eventData.length);
          eventData[this.eventData.length] = b5;
          eventData[this.eventData.length + 1] = b6;
          eventData[this.eventData.length + 2] = (byte) (b7 & 0xFF);
          eventData[this.eventData.length + 3] = (byte) ( (b7 >> 8) & 0xFF);
          this.eventData = eventData;
        }
      }
    } else if (ab[2] == 31) {
      // Opcode 31 sets an actor's overlay sprite from a number, with its frame direction and x
      // shift; a message holding only the id removes it.
      int n5 = readPackedInt(ab, readCursor);
      MapWalker mc;
      if ( (mc = findActorById(n5)) == null) {
        return 1;
      }
      if ( (readCursor < ab.length)) {
        mc.rawText = new StringBuffer().append("").append(this.readPackedInt(ab,
            readCursor)).toString();
        mc.lastKeyCode = (byte) readPackedInt(ab, readCursor);
        mc.pendingDirection = (byte) readPackedInt(ab, readCursor);
      } else {
        mc.rawText = null;
      }
    }
    return 1;
  }

  /** スクリプトを1ステップ進める */
  private byte advanceScript() {
    // Advances the story one step and returns 0, or -1 when the queue is empty and the story has
    // ended. A running step in scriptState is advanced first; only when none is left is the next
    // line parsed.
    if ( (this.scriptState != null)) {
      // 振動
      if ( (this.scriptState[0] == 1)) {
        // Shake: each step undoes the last offset on the shared screen Graphics and applies a new
        // one from -3 to 3 on each axis, until the count reaches 0 and the offset is dropped.
        --this.scriptState[1];
        MainCanvas.screenGraphics.translate(-this.shakeX, -this.shakeY);
        this.shakeX = MainCanvas.random.nextInt() % 4;
        this.shakeY = MainCanvas.random.nextInt() % 4;
        if ( (this.scriptState[1] != 0)) {
          MainCanvas.screenGraphics.translate(this.shakeX, this.shakeY);
        } else {
          this.scriptState = null;
          this.shakeY = 0;
          this.shakeX = this.shakeY;
        }
      }
      // カメラが動く
      else if ( (this.scriptState[0] == 2)) {
        // Camera pan: each step covers 1 / remaining of the distance, so a move from 0 to 100 in 4
        // steps goes 25, 50, 75, 100, and the next step ends the pan.
        if ( (this.scriptState[1] <= 0)) {
          setCamera(this.scriptState[2], this.scriptState[3]);
          this.scriptState = null;
        } else {
          setCamera(camX + (this.scriptState[2] - camX) / this.scriptState[1],
                    camY + (this.scriptState[3] - camY) / this.scriptState[1]);
          --this.scriptState[1];
        }
      }
      // メッセージ表示
      else if ( (this.scriptState[0] == 3)) {
        // Message: ends when its count runs out, which also closes all sub-screens, or as soon as
        // the sub-screens are gone. A count stored as -1 ends on the next step.
        this.scriptState[1]--;
        if ( (this.scriptState[1] <= 0)) {
          MainCanvas.scriptProcessor.subScreens.removeAllElements();
          MainCanvas.scriptProcessor.menuLocked = false;
          this.scriptState = null;
        }
        if (MainCanvas.scriptProcessor.subScreens.size() == 0) {
          this.scriptState = null;
        }
      }
      // ウェイト
      else if ( (this.scriptState[0] == 4)) {
        // Wait: only counts steps down.
        this.scriptState[1]--;
        if ( (this.scriptState[1] <= 0)) {
          this.scriptState = null;
        }
      }
    }
    // While a step is still running, no new line is read.
    if (this.scriptState != null) {
      return 0;
    }
    if (this.storyQueue.size() > 0) {
      String script;
      // Lines are taken until one starts a lasting step, so instant commands run together within a
      // single key press.
      do {
        script = (String) this.storyQueue.firstElement();
        this.scriptState = parseScriptCommand(script);
        this.storyQueue.removeElement(script);
      } while (this.scriptState == null && this.storyQueue.size() > 0);
    } else {
      // Queue empty: "storyend" is sent with the optional tag, input is unlocked and the camera
      // returns to the hero.
      this.speechVisible = true;
      if (this.storyEndTag == null) {
        MainCanvas.sendCommand("storyend");
      } else {
        MainCanvas.sendCommand(new StringBuffer().append("storyend ").append(this.storyEndTag).toString());
        this.storyEndTag = null;
      }
      MainCanvas.inputLocked = false;
      setCamera(hero.gridX * 8 - viewWidth / 2,
                hero.gridY * 8 - viewHeight / 2);
      return -1;
    }
    return 0;
  }

  /**
   * スクリプトの1行を解釈し,継続する処理があればstateを返す
   */
  private int[] parseScriptCommand(String s) {
    char char1;
    // Lines look like "<a>X args": char 3 is the command letter and arguments start at index 5.
    // Lasting commands return a state array; instant ones return scriptState, still null. 's'
    // (0x73), "<a>s N text", shows text for N steps; N of 0 or less ends it on the next step.
    if ( ( (char1 = s.charAt(3)) == 0x73)) {
      int space = s.indexOf(" ", 5);
      int n = Integer.parseInt(s.substring(5, space));
      this.scriptState = new int[2];
      this.scriptState[0] = 3;
      this.scriptState[1] = n > 0 ? n : -1;
      String message = s.substring(space + 1);
      if ( (message.startsWith("<pmg"))) {
        MainCanvas.scriptProcessor.addPrompt(message);
      } else {
        MainCanvas.scriptProcessor.dispatchCommand(message);
      }
      MainCanvas.movementLocked = false;
      return this.scriptState;
    } else if ( (char1 == 0x6b)) {
      // 'k' (0x6b), "<a>k N": shakes for N steps, 4 when N is below 1.
      this.scriptState = new int[4];
      this.scriptState[0] = 1;
      this.scriptState[1] = Integer.parseInt(s.substring(5));
      if ( (this.scriptState[1] < 1)) {
        this.scriptState[1] = 4;
      }
      this.shakeX = 0;
      this.shakeY = 0;
      this.scriptState[2] = this.shakeX;
      MainCanvas.movementLocked = true;
      return this.scriptState;
    } else if ( (char1 != 0x66) && (char1 != 0x7a)) {
      // Every letter except 'f' (0x66) and 'z' (0x7a) lands in this branch. 'c' (0x63), "<a>c
      // options name dir id x y", adds an actor as opcode 4 does.
      if ( (char1 == 0x63)) {
        int space1 = s.indexOf(" ", 5);
        String options = s.substring(5, space1);
        int space2 = s.indexOf(" ", space1 + 1);
        int nameId = Integer.parseInt(s.substring(space1 + 1, space2));
        int space3 = s.indexOf(" ", space2 + 1);
        int direction = Integer.parseInt(s.substring(space2 + 1, space3));
        int space4 = s.indexOf(" ", space3 + 1);
        int id = Integer.parseInt(s.substring(space3 + 1, space4));
        int space5 = s.indexOf(" ", space4 + 1);
        addActor(options, nameId, direction, id,
                 Integer.parseInt(s.substring(space4 + 1, space5)),
                 Integer.parseInt(s.substring(space5 + 1)));
      } else if ( (char1 == 0x6e)) {
        // 'n' sets the tag sent with "storyend".
        this.storyEndTag = s.substring(5);
      } else if ( (char1 == 0x64)) {
        // 'd' removes the actor with that id.
        removeActorById(Integer.parseInt(s.substring(5)));
      } else if ( (char1 == 0x6d)) {
        // 'm' (0x6d), "<a>m id steps": appends the text after the last space to that actor's
        // command queue and locks movement.
        int space = s.lastIndexOf(32);
        MapWalker c;
        if ( ( (c = findActorById(Integer.parseInt(s.substring(5, space)))) != null)) {
          if ( (c.commandQueue == null)) {
            c.commandQueue = "";
          }
          c.commandQueue = c.commandQueue + s.substring(space + 1);
        }
        MainCanvas.movementLocked = true;
      } else if ( (char1 == 0x61)) {
        // 'a' sends "~t l <rest>" and holds the story with kind 5; advanceScript has no branch for
        // kind 5, so the story waits until buildScrollBuffer clears scriptState.
        MainCanvas.sendCommand(new StringBuffer().append("~t l ").append(s.substring(5)).toString());
        MainCanvas.scriptProcessor.subScreens.addElement(new MapTransition(1));
        MainCanvas.movementLocked = true;
        this.scriptState = new int[2];
        this.scriptState[0] = 5;
        return this.scriptState;
      } else if ( (char1 == 0x77)) {
        // 'w' (0x77), "<a>w N": waits N steps with movement locked.
        this.scriptState = new int[2];
        this.scriptState[0] = 4;
        this.scriptState[1] = Integer.parseInt(s.substring(5));
        MainCanvas.movementLocked = true;
        return this.scriptState;
      } else if ( (char1 == 0x70)) {
        // 'p' (0x70) appends its text to the hero's command queue; if the hero is not on the map
        // nothing is queued, but movement is still locked.
        if ( (this.hero == null) &&
            (this.hero = findActorById(this.focusActorId)) == null) {}
        else if ( (this.hero != null)) {
          if ( (this.hero.commandQueue == null)) {
            this.hero.commandQueue = "";
          }
          this.hero.commandQueue = new StringBuffer().append(this.hero.commandQueue).append(
              s.substring(5)).toString();
        }
        MainCanvas.movementLocked = true;
      } else if ( (char1 == 0x6c)) {
        // 'l' unlocks movement.
        MainCanvas.movementLocked = false;
      } else if ( (char1 == 0x74)) {
        // 't' (0x74): "<a>t 0" removes the panel and drops three cached images; any other char c
        // shows the panel "tou" + c.
        if ( ( (char1 = s.charAt(5)) == 0x30)) {
          this.panelName = null;
          MainCanvas.imageCache.remove("tou3");
          MainCanvas.imageCache.remove("tou7");
          MainCanvas.imageCache.remove("toua");
        } else {
          this.panelName = new StringBuffer().append("tou").append(char1).toString();
        }
      } else if ( (char1 == 0x72)) {
        // 'r' sends the rest of the line as is.
        MainCanvas.sendCommand(s.substring(5));
      } else if ( (char1 == 0x68)) {
        // 'h' hides the speech image until the story ends.
        this.speechVisible = false;
      }
    } else {
      // "<a>f N x y" pans in N steps (4 when N is below 1) to centre cell (x, y): on a 240 by 160
      // view, (10, 5) gives 160 - 120 = 40 and 80 - 80 = 0. 'z' instead moves by x and y cells
      // from the current camera.
      int space1 = s.indexOf(" ", 5);
      this.scriptState = new int[4];
      this.scriptState[0] = 2;
      this.scriptState[1] = Integer.parseInt(s.substring(5, space1));
      if ( (this.scriptState[1] < 1)) {
        this.scriptState[1] = 4;
      }
      int space2 = s.indexOf(" ", space1 + 1);
      this.scriptState[2] = Integer.parseInt(s.substring(space1 + 1, space2));
      this.scriptState[3] = Integer.parseInt(s.substring(space2 + 1));
      if ( (char1 == 0x7a)) {
        this.scriptState[2] = this.scriptState[2] * 16 + camX;
        this.scriptState[3] = this.scriptState[3] * 16 + camY;
      } else {
        this.scriptState[2] = this.scriptState[2] * 16 - viewWidth / 2;
        this.scriptState[3] = this.scriptState[3] * 16 - viewHeight / 2;
      }
      if ( (this.scriptState[2] != camX)) {
        this.scriptState[3] = camY;
      }
      MainCanvas.movementLocked = true;
      return this.scriptState;
    }
    // Instant commands reach here with scriptState still null, so advanceScript goes on to the
    // next line.
    return this.scriptState;
  }

  /**
   * Creates a spawned actor standing still on cell (x, y): its grid position is twice the cell,
   * and the target (offsetX, offsetY) equals it so no walk starts. A name number of 0 or less
   * leaves playerName null, and drawActor skips such actors.
   */
  private void addActor(String options, int nameId, int direction, int id, int x, int y) {
    MapWalker mc;
    (mc = new MapWalker()).spawned = true;
    mc.parseOptions(options, id);
    if (nameId > 0) {
      if (nameId % 10 == 0) {
        mc.playerName = new StringBuffer().append("").append(nameId / 10).toString();
      } else {
        mc.playerName = new StringBuffer().append("").append(nameId / 10).append( (char)
            (nameId % 10 - 1 + 97)).toString();
      }
    }
    mc.facingCode = (byte) direction;
    mc.npcId = (short) id;
    mc.cellX = x;
    mc.cellY = y;
    mc.gridX = mc.cellX * 8 / 4;
    mc.gridY = mc.cellY * 8 / 4;
    mc.offsetX = mc.gridX;
    mc.offsetY = mc.gridY;
    // Ids outside 0..4096 carry a name colour in the bits above 12: 0x3005 gives colour index 3
    // and id 5.
    if ( ( (mc.npcId >= 0) && (mc.npcId <= 4096))) { }
    else {
      mc.nameColors[0] = colorForIndex(mc.npcId >> 12);
      mc.npcId &= 4095;
    }
    // Players below 999 get a walkAction from their facing.
    if ( (mc.npcId < 999)) {
      setMoveFromFacing(mc);
    }
    this.actors.addElement(mc);
  }

  /**
   * Maps facing codes to game actions: 0..1 down, 2..3 up, 4..5 left, 6 and above right, which
   * matches the odd codes moveActorStep sets.
   */
  private static int setMoveFromFacing(MapWalker c) {
    if ( (c.facingCode < 2)) {
      c.walkAction = Canvas.DOWN;
    } else if ( (c.facingCode < 4)) {
      c.walkAction = Canvas.UP;
    } else if ( (c.facingCode < 6)) {
      c.walkAction = Canvas.LEFT;
    } else {
      c.walkAction = Canvas.RIGHT;
    }
    return c.walkAction;
  }

  /** スプライトの表示フラグを設定する */
  private void setSpriteVisible(String s, byte b) {
    int n = 0;
    String str;
    // Form "<r>hide,t1,t2,..." or "<r>show,...": tokens start after the comma at index 8. For each
    // tag only the first entry with that tag in byte 11 changes its visible byte.
    MainCanvas.canvas.tokenize(s, 8, ",");
    while ( (str = MainCanvas.canvas.nextToken()) != null) {
      n = Integer.parseInt(str);
      for (int k = 0; k < this.spriteData.length / 12; ++k) {
        if ( (this.spriteData[ (k * 12 + 11)] & 0xFF) == n) {
          this.spriteData[ (k * 12 + 10)] = b;
          break;
        }
      }
    }
  }

  /** スプライト移動のパラメータを読む */
  private void parseAnimParams(String s) {
    // Reads exactly four tokens after index 8, e.g. "<r>anim,3,0,120,40"; with fewer, parseInt
    // gets null and throws NumberFormatException.
    int n = 0;
    this.animParams = new int[4];
    MainCanvas.canvas.tokenize(s, 8, ",");
    while (n < this.animParams.length) {
      this.animParams[n] = Integer.parseInt(MainCanvas.canvas.nextToken());
      ++n;
    }
  }

  /**
   * Moves the tagged sprite's stored position 8 pixels per call toward its targets: bytes 4..5
   * toward array[2] and bytes 6..7 toward array[3]. It jumps straight there when array[1] is
   * nonzero or jump is set. A remaining difference under 8 stays as it is.
   */
  private void moveSprite(int[] array, boolean jump) {
    int n = -1;
    for (int k = 0; k < this.spriteData.length / 12; k++) {
      // Takes the first entry whose tag byte 11 equals array[0]; with no match nothing changes.
      if ( (this.spriteData[ (k * 12 + 11)] & 0xFF) == array[0]) {
        n = k;
        break;
      }
    }
    if (n == -1) {
      return;
    }
    // エントリの先頭
    n *= 12;
    int x = ( (this.spriteData[ (n + 4)] & 0xFF) +
                 ( (this.spriteData[ (n + 5)] & 0xFF) << 8));
    int y = ( (this.spriteData[ (n + 6)] & 0xFF) +
                 ( (this.spriteData[ (n + 7)] & 0xFF) << 8));
    // Stepping example: x 100 toward 120 becomes 108, then 116, then stays at 116.
    if ( (array[1] == 0) && !jump) {
      if ( (Math.abs(x - array[2]) >= 8)) {
        x += x > array[2] ? -8 : 8;
      }
      if ( (Math.abs(y - array[3]) >= 8)) {
        y += y > array[3] ? -8 : 8;
      }
    } else {
      x = array[2];
      y = array[3];
    }
    // Writes both coordinates back little-endian, keeping only their low 16 bits.
    this.spriteData[ (n + 4)] = (byte) (x & 0xFF);
    this.spriteData[ (n + 5)] = (byte) ( (x >> 8) & 0xFF);
    this.spriteData[ (n + 6)] = (byte) (y & 0xFF);
    this.spriteData[ (n + 7)] = (byte) ( (y >> 8) & 0xFF);
    if ( (Math.abs(x - array[2]) <= 8)) {
      Math.abs(y - array[3]);
    }
  }

  /**
   * Redraws the whole visible map into a new A buffer, over the frame and background. It also
   * clears any running story step and a pending wait.
   */
  private void buildScrollBuffer(int left, int top) {
    // A new image each call, so the old buffer is dropped.
    this.scrollImageA = null;
    this.scrollImageA = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
    this.scrollGraphicsA = this.scrollImageA.getGraphics();
    this.scrollGraphicsA.setFont(MainCanvas.font);
    drawBackground(this.scrollGraphicsA);
    // Covers the view plus one cell each way; only cells inside the map that overlap the view are
    // drawn, each with its overlay unless flagged to sit above actors.
    int startX = left / 16 - 1;
    int right = (left + viewWidth) / 16 + 1;
    int startY = top / 16 - 1;
    int bottom = (top + viewHeight) / 16 + 1;
    for (int y = startY; y < bottom; ++y) {
      if ((y < 0) || (y >= this.mapHeight))
        continue;
      int py = y * 16 - top;
      for (int x = startX; x < right; ++x) {
        if ((x < 0) || (x >= this.mapWidth))
          continue;
        int px = x * 16 - left;
        if (px < -16 || px > viewWidth || py < -16 || py > viewHeight)
          continue;
        drawCell(this.scrollGraphicsA, x, y, px + this.offsetX,
                 py + this.offsetY);
      }
    }
    // Clearing pendingWait and scriptState here also ends any story step waiting on the map, such
    // as kind 5 after a jump.
    if (MainCanvas.pendingWait > 0) {
      MainCanvas.pendingWait = -1;
    }
    this.scriptState = null;
  }

  /**
   * Paints everything around the map area into the buffer: a dark fill, image frame1 repeated
   * along the top, ten random pieces of frame3 in the margins, and a border built from parts of
   * frame2. Anchors 0x14 and 20 are TOP | LEFT.
   */
  private void drawBackground(Graphics g) {
    g.setColor(0x39);
    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    Image[] iList = new Image[4];
    Random rand = MainCanvas.random;
    for (int i = 0; i < iList.length; i++) {
      iList[i] = MainCanvas.getImage("frame" + (i + 1));
    }
    for (int i = 0; i < MainCanvas.screenWidth / 16 + 1; i++) {
      g.drawImage(iList[0], i * 16, 0, 0x14);
    }
    int spriteX, spriteY;
    // Each of the five regions is drawn twice: once at a random height in the left or right
    // margin, the side picked by the sign of spriteX, and once at a random x in the top or bottom
    // margin.
    for (int i = 0; i < 5; ++i) {
      spriteX = rand.nextInt();
      if ( (i == 4)) {
        g.drawRegion(iList[2], cloudOffsets[i], 0, 0x21, 0x26, 0,
                     spriteX / Math.abs(spriteX) * viewWidth / 2 - 20 + MainCanvas.screenWidth / 2 +
                     spriteX %
                     ( (MainCanvas.screenWidth / 2 - viewWidth / 2 + 1)),
                     Math.abs(spriteX) % MainCanvas.screenHeight, 0x14);
      } else {
        g.drawRegion(iList[2], cloudOffsets[i], 0, 0x28, 0x26, 0,
                     spriteX / Math.abs(spriteX) * viewWidth / 2 - 20 + MainCanvas.screenWidth / 2 +
                     spriteX %
                     ( (MainCanvas.screenWidth / 2 - viewWidth / 2 + 1)),
                     Math.abs(spriteX) % MainCanvas.screenHeight, 0x14);
      }
      spriteY = rand.nextInt();
      if ( (i == 4)) {
        g.drawRegion(iList[2], cloudOffsets[i], 0, 0x21, 0x26, 0,
                     Math.abs(spriteY) % MainCanvas.screenWidth,
                     spriteY / Math.abs(spriteY) * viewHeight / 2 - 20 +
                     MainCanvas.screenHeight / 2 +
                     spriteY % ( (MainCanvas.screenHeight / 2 - viewHeight / 2 + 1)),
                     0x14);
      } else {
        g.drawRegion(iList[2], cloudOffsets[i], 0, 0x28, 0x26, 0,
                     Math.abs(spriteY) % MainCanvas.screenWidth,
                     spriteY / Math.abs(spriteY) * viewHeight / 2 - 20 +
                     MainCanvas.screenHeight / 2 +
                     spriteY % ( (MainCanvas.screenHeight / 2 - viewHeight / 2 + 1)),
                     0x14);
      }
    }
    // 枠の描写
    g.setClip(this.offsetX - 4, this.offsetY - 4, viewWidth + 8,
              viewHeight + 8);
    // The border is clipped to 4 pixels around the view; edges repeat every 30 pixels across and
    // 37 down, then the four 14-pixel corners go on top.
    for (int i = 0; i < viewWidth / 30 + 1; ++i) {
      g.drawRegion(iList[1], 0xE, 0, 0x1E, 4, 0,
                   this.offsetX + 0x1E * i - 4, this.offsetY - 4, 0x14);
      g.drawRegion(iList[1], 0xE, 0x3D, 0x1E, 4, 0,
                   this.offsetX + 0x1E * i - 4, this.offsetY + viewHeight, 0x14);
    }
    for (spriteX = 0; spriteX < viewHeight / 37 + 1; ++spriteX) {
      g.drawRegion(iList[1], 0, 0xE, 0x4, 0x25, 0, this.offsetX - 4,
                   this.offsetY + 0x25 * spriteX - 4, 0x14);
      g.drawRegion(iList[1], 0x36, 0xE, 0x4, 0x25, 0,
                   this.offsetX + viewWidth, this.offsetY + 0x25 * spriteX - 4, 0x14);
    }
    g.drawRegion(iList[1], 0, 0, 0xE, 0xE, 0, this.offsetX - 4,
                 this.offsetY - 4, 20);
    g.drawRegion(iList[1], 0x2C, 0, 0xE, 0xE, 0,
                 this.offsetX + viewWidth - 0xA, this.offsetY - 4, 20);
    g.drawRegion(iList[1], 0, 0x33, 0xE, 0xE, 0, this.offsetX - 4,
                 this.offsetY + viewHeight - 0xA, 20);
    g.drawRegion(iList[1], 0x2C, 0x33, 0xE, 0xE, 0,
                 this.offsetX + viewWidth - 0xA, this.offsetY + viewHeight - 0xA,
                 20);
  }

  /** マップ外の余白にきらめきを描く */
  private void drawSparkle(Graphics g) {
    // Only when the map is smaller than the screen both ways is there a margin to sparkle in.
    if ( (MainCanvas.screenHeight == this.viewHeight) ||
        (MainCanvas.screenWidth == this.viewWidth)) {
      return;
    }
    if ( (this.sparkleTimer > 0)) {
      // The sparkle shows on its last three frames: the region at x 24 at counts 3 and 1, the
      // region at x 0 at count 2.
      --this.sparkleTimer;
      if ( (this.sparkleTimer == 3) || (this.sparkleTimer == 1)) {
        g.drawRegion(MainCanvas.getImage("frame4"), 24, 0, 24, 24, 0, this.sparkleX - 12,
                     this.sparkleY - 12, 20);
      } else if ( (this.sparkleTimer == 2)) {
        g.drawRegion(MainCanvas.getImage("frame4"), 0, 0, 24, 24, 0, this.sparkleX - 12,
                     this.sparkleY - 12, 20);
      }
    } else {
      // 次の位置と待ち時間を決める
      this.sparkleTimer = MainCanvas.random.nextInt() % 20 + 20;
      // The new timer is nextInt() % 20 + 20, from 1 to 39 frames. The new position falls in a
      // side margin or in the top or bottom margin, chosen at random, with the sign of n picking
      // which side.
      int n;
      if ( (MainCanvas.random.nextInt() % 2 == 0)) {
        n = MainCanvas.random.nextInt();
        this.sparkleX = n / Math.abs(n) * (viewWidth / 2 + 12) +
            MainCanvas.screenWidth / 2 +
            n % ( (MainCanvas.screenWidth / 2 - viewWidth / 2 - 6));
        this.sparkleY = Math.abs(MainCanvas.random.nextInt()) % MainCanvas.screenHeight;
      } else {
        this.sparkleX = Math.abs(MainCanvas.random.nextInt()) % MainCanvas.screenWidth;
        n = MainCanvas.random.nextInt();
        this.sparkleY = n / Math.abs(n) * (viewHeight / 2 + 12) +
            MainCanvas.screenHeight / 2 +
            n % ( (MainCanvas.screenHeight / 2 - viewHeight / 2 - 6));
      }
    }
  }

  /** 地上画像の描写 */
  private void drawMap(Graphics g, int left, int right, int top, int bottom) {
    // Nothing is drawn until buildScrollBuffer has made scrollImageA.
    if ( (this.scrollImageA == null)) {
      return;
    }
    // カメラが動いた場合のみバッファを更新
    if ( (camX != lastCamX) || (camY != lastCamY))
    {
      // 表示用スクロールバッファ画像(B)を用意
      if ( ( (this.scrollImageB == null)))
      {
        this.scrollImageB = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.scrollGraphicsB = this.scrollImageB.getGraphics();
        this.scrollGraphicsB.setFont(MainCanvas.font);
      }
      // バッファ画像Aを描写
      this.scrollGraphicsB.drawImage(this.scrollImageA, 0, 0, Graphics.TOP | Graphics.LEFT);
      // カメラがずれている分バッファ画像(B)に書き込む
      this.scrollGraphicsB.setClip(this.offsetX, this.offsetY, viewWidth,
                                   viewHeight);
      // The old view is copied shifted by lastCam - cam inside the view clip, so only cells that
      // newly scrolled in need drawing.
      this.scrollGraphicsB.drawImage(this.scrollImageA,
                                     lastCamX - camX,
                                     lastCamY - camY, 0x14);
      // The redraw range shrinks to the newly exposed strip: after a move 16 pixels right from
      // lastCamX 0, only columns from viewWidth / 16 up to the right edge are redrawn.
      if (camX != lastCamX) {
        if (lastCamX - camX > 0) {
          right = lastCamX / 16;
        } else {
          left = (lastCamX + viewWidth) / 16;
        }
        lastCamX = camX;
      }
      if (camY != lastCamY) {
        if (lastCamY - camY > 0) {
          bottom = lastCamY / 16;
        } else {
          top = (lastCamY + viewHeight) / 16;
        }
        lastCamY = camY;
      }
      // 新しく見える部分を書き換える(B)
      for (int y = top; y <= bottom; ++y) {
        if ( (y < 0) || (y >= this.mapHeight)) {
          continue;
        }
        int py = y * 16 - camY;
        for (int x = left; x <= right; ++x)
        {
          if ( (x < 0) || (x >= this.mapWidth)) {
            continue;
          }
          int px = x * 16 - camX;
          if ( (px > -16) && (px < viewWidth) && (py > -16) && (py < viewHeight)) {
            drawCell(this.scrollGraphicsB, x, y, px + this.offsetX,
                     py + this.offsetY);
          }
        }
      }
      // 表示背景画像更新
      Image temp = this.scrollImageA;
      // Swapping makes A the newly drawn view and leaves B free for the next move.
      this.scrollImageA = this.scrollImageB;
      this.scrollImageB = temp;
      Graphics g2 = this.scrollGraphicsA;
      this.scrollGraphicsA = this.scrollGraphicsB;
      this.scrollGraphicsB = g2;
    }
    // 背景画像の描写
    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    // Each frame then copies the finished buffer to the screen.
    g.drawImage(this.scrollImageA, 0, 0, Graphics.TOP | Graphics.LEFT);
    // きらめきを描く
    drawSparkle(g);
  }

  /** マップチップを描く */
  private void drawCell(Graphics g, int mx, int my, int rx,
                        int ry) {
    // Draws one cell's lower layer at screen (rx, ry), then its overlay unless flag 0x80 puts the
    // overlay above actors.
    int imgId, index = (my * this.mapWidth + mx) * 4;
    // 基本画像の描写
    if ( (imgId = this.cellData[index] & 0x0F) < 0x0F) {
      this.tileSprites[imgId].drawTile(g, rx, ry, this.cellData[index + 1],
                                       MainCanvas.frameCount);
    } else {
      g.setClip(rx, ry, 16, 16);
      if ( (imgId = this.cellData[index + 1] & 0xFF) < 255) {
        int n;
        // Code 0xD3 picks largeTileImages[1] shifted 3 tiles left; code 75 picks sheet 1, column
        // 3, row 1, drawn at (rx - 48, ry - 16) inside the 16-pixel clip.
        if ( (n = this.tileCodes[imgId]) >= 0xC0) {
          n -= 0xC0;
          g.drawImage(this.largeTileImages[n / 16], rx - 16 * (n % 16), ry,
                      0x14);
        } else {
          g.drawImage(tileSheets[n >> 6], rx - 16 * (n & 63 & 7),
                      ry - 16 * ( (n & 63) >> 3), 0x14);
        }
      }
    }
    // タイルの描写
    if ( ( (this.cellData[index + 3] & 0x80) == 0)) {
      drawCellOverlay(g, mx, my, rx, ry, MainCanvas.frameCount);
    }
  }

  /** アニメーションするセルを描き直す */
  private void drawAnimatedCells(Graphics g) {
    byte[] ab;
    // Redraws each listed cell over the buffer copy, skipping cells outside the view.
    for (int k = 0, size = this.animatedCells.size(); k < size; ++k) {
      int py = 16 * (ab = (byte[]) this.animatedCells.elementAt(k))[1] - camY;
      int px;
      if ( (px = 16 * ab[0] - camX) > -16 && px < viewWidth && py > -16 &&
          py < viewHeight) {
        drawCell(g, ab[0], ab[1], px + this.offsetX, py + this.offsetY);
      }
    }
  }

  /** スプライトの描写 */
  private void drawSprites(Graphics g) {
    for (int i = 0; i < this.spriteData.length / 12; i++) {
      int n = i * 12;
      // Only entries with a nonzero visible byte are drawn, clipped to their own width and height.
      if ( (this.spriteData[ (n + 10)] != 0)) {
        int x = ( (this.spriteData[ (n + 4)] & 0xFF) +
                 ( (this.spriteData[ (n + 5)] & 0xFF) << 8)) - camX;
        int y = ( (this.spriteData[ (n + 6)] & 0xFF) +
                 ( (this.spriteData[ (n + 7)] & 0xFF) << 8)) - camY;
        if ( (x > -1* (this.spriteData[ (n + 8)] & 0xFF) && x < viewWidth) &&
            (y > -1* (this.spriteData[ (n + 9)] & 0xFF) && y < viewHeight)) {
          g.setClip(x + this.offsetX, y + this.offsetY, this.spriteData[ (n + 8)] & 0xFF,
                    this.spriteData[ (n + 9)] & 0xFF);
          // Byte 0 indexes spriteImages directly; parseMap set it to the Image's index, not its
          // offset's.
          Image img = (Image) this.spriteImages.elementAt(this.spriteData[n]);
          g.drawImage(img, x + this.offsetX, y + this.offsetY, Graphics.TOP | Graphics.LEFT);
          g.drawImage(img, x + this.offsetX, y + this.offsetY, Graphics.TOP | Graphics.LEFT);
          g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
      }
    }
  }

  /** 上に描くフラグのあるセルだけ描写 */
  private void drawUpperCells(Graphics g, int left, int right, int top,
                              int bottom) {
    // paint calls this after the actors so flagged overlays cover them; the range includes its end
    // cells.
    for (int y = top; y < bottom + 1; ++y) {
      if ( (y < 0) || (y >= this.mapHeight)) {
        continue;
      }
      int py = y * 16 - camY;
      for (int x = left; x < right + 1; ++x) {
        if ( (x < 0) || (x >= this.mapWidth)) {
          continue;
        }
        int px = x * 16 - camX;
        if ( (px > -16) && (px < viewWidth) && (py > -16) && (py < viewHeight) &&
            ( (this.cellData[ (y * this.mapWidth + x) * 4 + 3] & 0x80) > 0)) {
          drawCellOverlay(g, x, y, px + this.offsetX, py + this.offsetY,
                          MainCanvas.frameCount);
        }
      }
    }
  }

  /** タイルを描写 */
  private void drawCellOverlay(Graphics g, int mx, int my, int rx,
                               int ry, int i) {
    // Overlay 255 means the cell has none.
    int index = (my * this.mapWidth + mx) * 4, frame;
    if ( (frame = this.cellData[index + 2] & 0xFF) == 0xFF) {
      return;
    }
    g.setClip(rx, ry, 16, 16);
    int n;
    // イラスト
    if ( (this.tileCodes[frame] >= 0xC0)) {
      // An animated tile with count f cycles f + 1 codes, moving on every 2 frames: f = 3 at frame
      // 10 gives 10 / 2 % 4 = 1, the code after the base.
      if ( (this.tileFrameCounts[frame] > 0)) {
        n = this.tileCodes[frame] - 0xC0 +
            i / 2 % (this.tileFrameCounts[frame] + 1);
        g.drawImage(this.largeTileImages[n / 16], rx - 16 * (n % 16), ry,
                    0x14);
      } else {
        n = this.tileCodes[frame] - 0xC0;
        g.drawImage(this.largeTileImages[n / 16], rx - 16 * (n % 16), ry,
                    0x14);
      }
    } else {
      if ( (this.tileFrameCounts[frame] > 0)) {
        n = this.tileCodes[frame] + i / 2 %
            (this.tileFrameCounts[frame] + 1);
        g.drawImage(tileSheets[n >> 6], rx - 16 * (n & 63 & 7),
                    ry - 16 * ( (n & 63) >> 3), 0x14);
      } else {
        n = this.tileCodes[frame];
        g.drawImage(tileSheets[n >> 6], rx - 16 * (n & 63 & 7),
                    ry - 16 * ( (n & 63) >> 3), 0x14);
      }
    }
  }

  /**
   * Draws an actor's body sprite at its cell's ground height, then its optional rawText sprite
   * above it; any exception while drawing is swallowed so one actor does not stop the frame.
   */
  private void drawActor(Graphics g, MapWalker c, int rx, int ry) {
    try {
      // Nothing is drawn for an unspawned actor or one without a name number.
      if ((!c.spawned)
          || (c.playerName == null))
        return;
      // 地面の高さ
      int pgap;
      // Ground height is the high nibble of the actor's cell byte 0; values 12..15 become -3..0,
      // so 13 draws the actor 2 pixels lower than 0 does.
      if ( (pgap = this.cellData [(c.cellX + c.cellY * this.mapWidth) * 4] >>
                   4 & 0xF) > 11) {
        pgap -= 15;
      }
      int baseY = ry + (16 - pgap);
      SpriteSheet monsterSprite;
      // The body sprite is looked up by playerName, the upper sprite by rawText.
      if ((monsterSprite = MapWalker.lookupSprite(c.playerName))
          != null)
        monsterSprite.drawWithState(g, c, rx, baseY, MainCanvas.frameCount);
      SpriteSheet sprite = null;
      if ( (c.rawText == null) ||
           ( (sprite = MapWalker.lookupSprite(c.rawText)) == null)) {
        return;
      }
      // 127 means no own direction, so the actor's facing is used.
      byte b2 = (c.lastKeyCode == 127) ?
               c.facingCode :
               c.lastKeyCode;
      rx += c.pendingDirection;
      // With starCount below 2 the upper sprite is raised above the name line too.
      if ( (MainCanvas.starCount >= 2)) {
        sprite.drawFrame(g, rx, baseY - c.viewHeight, b2, MainCanvas.frameCount);
        return;
      }
      sprite.drawFrame(g, rx, baseY - c.viewHeight - MainCanvas.lineHeight - 2,
                       b2,
                       MainCanvas.frameCount);
    } catch (Exception exception) {
    }
  }

  /**
   * Draws an actor's name above its head at the same ground height as drawActor, with a one-pixel
   * black shadow drawn first.
   */
  private void drawActorName(Graphics g, MapWalker c, int rx, int ry) {
    // 地面の高さ
    int pgap;
    if ((pgap = this.cellData [(c.cellX + c.cellY * this.mapWidth) * 4] >>
         4 & 0xF) > 11) {
      pgap -= 15;
    }
    // Players use name part starCount when it is 0 or 1, else 0; other actors always use part 0. A
    // missing part draws nothing.
    byte textLevel = (byte) (c.npcId < 1000 ? MainCanvas.starCount : 0);
    if ( (textLevel < 0 || textLevel >= 2)) {
      textLevel = 0;
    }
    rx += 8;
    ry = ry + (12 - pgap) - c.viewHeight - MainCanvas.lineHeight;
    if ( (c.nameParts.length <= textLevel)) {
      return;
    }
    if ( (c.nameParts[textLevel] != null)) {
      MainCanvas.drawText(g, rx + 1, ry + 1, c.nameParts[textLevel], 0,
                          Graphics.TOP | Graphics.HCENTER);
      MainCanvas.drawText(g, rx, ry, c.nameParts[textLevel], c.nameColors[textLevel],
                          Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Loads a new map and resets per-map state: the scroll buffers are dropped, so nothing shows
   * until buildScrollBuffer runs again; pending steps, the monster id and hidden tags are cleared,
   * movement is unlocked and a new MapTransition(0) replaces the old one.
   */
  private void resetWithMap(byte[] data) {
    parseMap(data);
    this.scrollImageA = null;
    this.scrollImageB = null;
    // A stop from "<r>stop" (-4) survives a map load; any other state goes back to 0.
    if ( (moveState != -4)) {
      moveState = 0;
    }
    // ペンディング状態なし
    this.pendingTicks = -1;
    MainCanvas.scriptProcessor.title = null;
    monsterId = 0;
    MainCanvas.movementLocked = false;
    hiddenTags = null;
    MainCanvas.scriptProcessor.subScreens.removeElement(MapTransition.instance);
    MainCanvas.scriptProcessor.subScreens.addElement(new MapTransition(0));
  }

  /**
   * Moves an actor one grid unit toward its target (offsetX, offsetY), x before y, never past the
   * map edge at (size - 1) * 2, and updates its cell and facing. Always returns 2.
   */
  private byte moveActorStep(MapWalker mc) {
    if (mc.offsetX < mc.gridX) {
      if (mc.gridX > 0) {
        mc.gridX--;
        mc.cellX = mc.gridX / 2;
        mc.facingCode = 5; // left
      }
    } else if (mc.offsetX > mc.gridX) {
      if (mc.gridX < (this.mapWidth - 1) * 2) {
        mc.gridX++;
        mc.cellX = mc.gridX / 2;
        mc.facingCode = 7; // right
      }
    } else if (mc.offsetY < mc.gridY) {
      if (mc.gridY > 0) {
        mc.gridY--;
        mc.cellY = mc.gridY / 2;
        mc.facingCode = 3; // up
      }
    } else if (mc.offsetY > mc.gridY &&
               mc.gridY < (this.mapHeight - 1) * 2) {
      mc.gridY++;
      mc.cellY = mc.gridY / 2;
      mc.facingCode = 1; // down
    }
    return 2;
  }

  /**
   * Places an actor on a cell at rest: target and position both become cell * 2. An existing
   * command queue is emptied so no queued walk goes on.
   */
  private static byte setActorCell(MapWalker c, int x, int y) {
    c.cellX = x;
    c.cellY = y;
    c.offsetX = c.cellX * 8 / 4;
    c.offsetY = c.cellY * 8 / 4;
    c.gridX = c.offsetX;
    c.gridY = c.offsetY;
    if ( (c.commandQueue != null)) {
      c.commandQueue = "";
    }
    return 1;
  }

  /**
   * Only the first actor with that id is removed.
   */
  private void removeActorById(int n) {
    for (int k = 0; k < this.actors.size(); ++k) {
      MapWalker ac;
      if ( ( (ac = (MapWalker) this.actors.elementAt(k)).npcId == n)) {
        this.actors.removeElementAt(k);
        return;
      }
    }
  }

  /**
   * Clamps so the view stays inside the map: a map 30 cells wide (480 pixels) on a 240-pixel view
   * allows camX from 0 to 240. When the map is narrower than the screen, viewWidth equals its
   * width and camX is pinned to 0.
   */
  private void setCamera(int x, int y) {
    this.camX = x;
    this.camY = y;
    if (this.camX < 0) {
      this.camX = 0;
    } else if (this.camX > this.mapWidth * 16 - viewWidth) {
      this.camX = this.mapWidth * 16 - viewWidth;
    }
    if (this.camY < 0) {
      this.camY = 0;
    } else if (this.camY > this.mapHeight * 16 - viewHeight) {
      this.camY = this.mapHeight * 16 - viewHeight;
    }
  }

  /** キャラを中心にカメラを合わせ,バッファを作り直す */
  private void centerCameraOn(MapWalker c) {
    // Aims at the cell's top-left minus half the view, then rebuilds the buffer and marks it
    // current so drawMap does not shift it again.
    setCamera(c.cellX * 16 - viewWidth / 2, c.cellY * 16 - viewHeight / 2);
    buildScrollBuffer(camX, camY);
    lastCamX = camX;
    lastCamY = camY;
  }

  /**
   * Searches from the end, so the newest actor with that id wins.
   */
  private MapWalker findActorById(int n) {
    MapWalker c;
    int k = this.actors.size();
    for (k -= 1; k >= 0; --k) {
      if ( ( (c = (MapWalker) this.actors.elementAt(k)).npcId == n)) {
        return c;
      }
    }
    return null;
  }

  /**
   * Takes a position in grid units, two per cell; odd coordinates are rejected only when both are
   * above 2. A non-player actor on that cell starts its talk as in checkActorTouch, and the result
   * is true when one was found.
   */
  public final boolean triggerActorAt(int x, int y) {
    if ( ( (x % 2 == 1) || (y % 2 == 1)) && x > 2 && y > 2) {
      return false;
    }
    int k;
    MapWalker c;
    for (k = 0; k < this.actors.size(); ++k) {
      if ( ! ( ( (c = (MapWalker) this.actors.elementAt(k)).cellX == x / 2) &&
               (c.cellY == y / 2) && (c.npcId >= 1000))) {
        continue;
      }
      String s2 = c.getTalkText();
      MainCanvas.heldPoint = null;
      this.pendingTicks = -1;
      if (s2 != null) {
        if (MainCanvas.scriptProcessor.subScreens.size() == 0) {
          MainCanvas.pendingMessages.addElement(s2);
        }
      } else {
        MainCanvas.movementLocked = true;
        MainCanvas.sendCommand(new StringBuffer().append("o 1 ").append(c.npcId).toString());
        MainCanvas.pendingWait = 60;
      }
      return true;
    }
    return false;
  }

  /**
   * Returns the event number at grid (x, y) that fits the direction, or 0. Numbers 1001..3999 fit
   * any direction; 4000..19999 fit only their band: 5000s up, 6000s and 7000s down, 8000..11999
   * left, 12000..19999 right. Numbers 4000..4999 never match.
   */
  public final int findEventItem(int x, int y, int action) {
    if (( (x % 2 == 1) || (y % 2 == 1)) && x > 2 && y > 2) {
      return 0;
    }
    x /= 2;
    y /= 2;
    for (int n2 = 0; n2 < this.eventData.length / 4; n2++) {
      if (this.eventData[ (n2 * 4)] == x &&
          this.eventData[ (n2 * 4 + 1)] == y) {
        short n = (short) ( (this.eventData[ (n2 * 4 + 2)] & 0xFF) +
                            ( (this.eventData[ (n2 * 4 + 3)] & 0xFF) << 8));
        if (n > 1000 && n < 4000) {
          return n;
        }
        if (n >= 4000 && n < 20000) {
          if (action == Canvas.RIGHT && n >= 12000) {
            return n;
          }
          if (action == Canvas.LEFT && n >= 8000 && n < 12000) {
            return n;
          }
          if (action == Canvas.DOWN && n >= 6000 && n < 8000) {
            return n;
          }
          if (action == Canvas.UP && n >= 5000 && n < 6000) {
            return n;
          }
        }
      }
    }
    return 0;
  }

  /**
   * Returns the place name for the event under grid (i, j), looking only at the first event on
   * that cell. An event in the band of the hero's facing (down with 5000s, up with 6000s, left
   * with 12000s, right with 8000s) gives null; otherwise the name is found by number / 100, so
   * 6123 with the hero facing down looks up key 61.
   */
  private String lookupEventName(int i, int j) {
    if ( (i % 2 == 1) || (j % 2 == 1)) {
      if ( i > 2 && j > 2) {
        return null;
      }
    }
    i /= 2;
    j /= 2;
    int n;
    int n2;
    if (this.nameTable == null) {
      return null;
    }
    for (n2 = 0; n2 < this.eventData.length / 4; n2++) {
      if (this.eventData[ (n2 * 4)] == i &&
          this.eventData[ (n2 * 4 + 1)] == j) {
        Integer key = new Integer( (this.eventData[ (n2 * 4 + 2)] & 0xFF) +
            ( (this.eventData[ (n2 * 4 + 3)] & 0xFF) << 8));
        if (
          (this.hero.facingCode / 2 == 0 && (key.intValue() / 1000) == 5) ||
          (this.hero.facingCode / 2 == 1 && (key.intValue() / 1000) == 6) ||
          (this.hero.facingCode / 2 == 2 && (key.intValue() / 1000) == 12) ||
          (this.hero.facingCode / 2 == 3 && (key.intValue() / 1000) == 8)) {
          return null;
        }
        for (n = 0; n < this.nameTable.size(); n += 2) {
          if (this.nameTable.elementAt(n).equals(new Integer(key.intValue() / 100))) {
            return (String) this.nameTable.elementAt(n + 1);
          }
        }
        break;
      }
    }
    return null;
  }

  /**
   * Also checks the byte index against cellData's length, so a write through it stays inside the
   * array.
   */
  private boolean isInsideMap(int x, int y) {
    return this.cellData != null && x >= 0 && y >= 0 &&
        x < this.mapWidth && y < this.mapHeight &&
        (y * this.mapWidth + x) * 4 + 3 < this.cellData.length;
  }

  /**
   * Reads a value at pointer and moves readCursor past it: a byte of 127 is followed by a
   * little-endian 16-bit value, and any other byte is the value itself, sign included. {5} gives 5
   * and {127, 0x34, 0x12} gives 4660.
   */
  private int readPackedInt(byte[] arr, int pointer) {
    if ( (arr[pointer] == 127)) {
      this.readCursor = pointer + 3;
      return ( (arr[ (pointer + 1)] & 0xFF) + ( (arr[ (pointer + 2)] & 0xFF) << 8));
    } else if ( (arr[pointer] < 127)) {
      this.readCursor = pointer + 1;
      return arr[pointer];
    }
    return -1;
  }

  /**
   * The first byte minus 0x80 gives L; L - 1 bytes are decoded as UTF-8 and the cursor moves L + 1
   * past pointer, stepping over one more byte. For 0x85, 4 bytes are read and the cursor moves 6.
   * Any failure returns "" and leaves the cursor unchanged.
   */
  private String readPrefixedString(byte[] arr, int pointer) {
    try {
      int length;
      byte[] data = new byte[ (length = arr[pointer] & 0xFF) - 0x80 - 1];
      System.arraycopy(arr, pointer + 1, data, 0, length - 0x80 - 1);
      this.readCursor = pointer + (length - 0x80 + 1);
      return new String(data, "UTF-8");
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Cycles through eight RGB colours, so index 9 gives the second one.
   */
  static private int colorForIndex(int n) {
    int[] colors = {
        0xffffff, 0xffff00, 65535, 65280, 0xff00ff, 12632256, 0xff0000, 255
    };
    return colors[n % colors.length];
  }

  /**
   * Selection sort by gridY ascending, so actors lower on the map are drawn later and cover those
   * above.
   */
  private static void sortByDepth(Vector v) {
    int count = v.size();
    int idx1, idx2, minIdx;
    MapWalker actor;
    // 選択ソート
    for (idx1 = 0; idx1 < count - 1; ++idx1) {
      minIdx = idx1;
      MapWalker minActor = (MapWalker) v.elementAt(minIdx);
      for (idx2 = idx1 + 1; idx2 < count; ++idx2) {
        if ( (minActor.gridY > ( (actor = (MapWalker) v.elementAt(idx2)).gridY))) {
          minIdx = idx2;
          minActor = actor;
        }
      }
      if ( (idx1 != minIdx)) {
        actor = (MapWalker) v.elementAt(idx1);
        v.setElementAt(minActor, idx1);
        v.setElementAt(actor, minIdx);
      }
    }
  }

  /**
   * Scratch block set by extractChunk and cleared by loadTileSheets after each sheet.
   */
  public static byte[] decodedBuffer;

  /**
   * Reads the big-endian length in the four bytes before pointer and returns a copy of length + 4
   * bytes from pointer, also stored in decodedBuffer; a length of 12 gives 16 bytes.
   */
  public static byte[] extractChunk(byte[] in, int pointer) {
    int s;
    decodedBuffer = new byte[ (s = (0xFF & in[
                                pointer - 4]) <<
                                24 | (0xFF & in[
                                pointer - 3]) <<
                                16 | (0xFF & in[
                                pointer - 2]) <<
                                8 | (0xFF & in[
                                pointer - 1])) +
                                 4];
    System.arraycopy(in, pointer, decodedBuffer, 0, decodedBuffer.length);
    return decodedBuffer;
  }

  /**
   * Reads a resource whose first four bytes give its total size big-endian, header included, and
   * returns the remaining size - 4 bytes. Any failure, a missing resource included, returns null.
   */
  public static byte[] loadResource(String name) {
    byte tmp[] = null;
    try {
      DataInputStream dataIn = new DataInputStream(new Object().getClass().
          getResourceAsStream(name));
      byte[] buffer = new byte[4];

      for (int i = 0; i < 4; i++) {
        buffer[i] = dataIn.readByte();
      }
      int s = (buffer[0] & 0xFF) << 24 | (buffer[1] & 0xFF) << 16 |
          (buffer[2] & 0xFF) << 8 | (buffer[3] & 0xFF);
      tmp = new byte[s - 4];
      dataIn.readFully(tmp);
      dataIn.close();
      return tmp;
    } catch (Exception e) {

    }
    return tmp;
  }

  /**
   * Lookup table for the standard reflected CRC-32 with polynomial 0xEDB88320, built on first use.
   */
  private static int[] crcTable;

  /**
   * Entry i is i shifted right eight times, XORing in the polynomial whenever the bit shifted out
   * is 1.
   */
  private static void initCrcTable() {
    crcTable = new int[256];
    for (int i = 0; i < 256; i++) {
      int j = i;
      for (int k = 0; k < 8; k++) {
        if ( (j & 1) == 1) {
          j = 0xedb88320 ^ (j >>> 1);
        } else {
          j = j >>> 1;
        }
      }
      crcTable[i] = j;
    }
  }

  private static int crc32(byte[] data, int off, int len) {
    // Starts from all ones; crc32Final inverts the result to give the usual CRC-32 value.
    int crc = 0xffffffff;
    if ( (crcTable == null)) {
      initCrcTable();
    }
    for (int i = off; i < len + off; i++) {
      // One table step per byte: the low byte of crc XOR the data byte picks the entry.
      crc = crcTable[ (crc ^ data[i]) & 0xff] ^ (crc >>> 8);
    }
    return crc;
  }

  private static int crc32Final(byte[] data, int off, int len) {
    return ~crc32(data, off, len);
  }

}
