/*
 * Builds a text-input screen from a template string and turns what the user types into a command
 * string passed to MainCanvas.sendCommand. parseTemplate strips escape pairs and {…} runs after
 * the '>', then reads the field count and the parenthesised options in the header. It fills either
 * a Form of TextFields or a single TextBox, which becomes currentScreen with this object as its
 * command listener. The inner FaceCanvas is a full-screen grid of face icons picked with two digit
 * keys, arrow keys or touch; the pick is appended as {name} to the first field before returning to
 * currentScreen. commandAction joins and cleans the field text, and it can rebuild the screen from
 * fullText or originalText. Call parseTemplate before any command or face insertion, because
 * fields and currentScreen are only set there.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Input form built from a template string.
 *
 * Options such as "(x:...)", "(t:...)", "(@)", "(num)", "(phone)" and "(box)"
 * come before the ">"; the field labels follow it.
 *
 * Field labels are separated by 0x1E; text after 0x1F is shown below the
 * fields. The "(@)" option adds an emoticon picker.
 */
public final class EmojiInputForm extends Form implements CommandListener {
    /**
     * Subtracted from the y of both the shadow and the white label text in FaceCanvas.paint, so a
     * positive value lifts the 确定 and 返回 labels inside their panels.
     */
    public int buttonShift = 0;// 底部按钮文字的纵向偏移量
    
    /**
     * The title is null and nothing is appended to this Form; parseTemplate builds and shows a
     * separate Form or TextBox instead.
     */
    public EmojiInputForm() {
        super(null);
        faceCommand = new Command("表情",
                Command.BACK, 2);
        backCommand = new Command("返回输入",
                Command.BACK, 2);
        insertCommand = new Command("插入",
                Command.OK, 1);
        // commandAction recognises the submit command by its label text "确定" rather than by
        // identity, so changing this label stops submission from working.
        okCommand = new Command("确定",
                Command.OK, 1);
        prefix = "";
        MainCanvas.activeForm = null;
    }
    //是否显示图标快捷键提示
    public boolean showHint = true;
    //为true时显示简短的快捷键提示
    public boolean shortHintMode = false;
    /**
     * -1 means no face is selected, and the hint text in paint is then hidden. parseTemplate sets
     * it to 0 when the picker exists, and the back command resets it to -1. After a key press it
     * equals selectedRow * 9 + selectedCol.
     */
    public int selectedIndex = -1;
    public boolean hasFacePicker;// 包含图标选择列表
    public boolean useTextBox;// 使用全屏幕文本框
    /**
     * Static, so it is shared by every instance and also bounds the "faceN" names accepted by
     * sanitizeMarkup. Indices 0–17 are drawn with drawIcon and indices from 18 up are drawn from
     * the "face" image strip. At 9 faces per cell, 54 faces fill exactly the 6 cells of
     * pageFaceCount.
     */
    public static int faceCount = 54;
    public Command faceCommand;
    public Command backCommand;
    public Command insertCommand;
    public Command okCommand;
    /**
     * Every exit from FaceCanvas returns here, and commandAction ignores events from any other
     * Displayable.
     */
    public Displayable currentScreen;// 当前界面
    public TextField[] fields;// 文本输入框
    /**
     * The template after stripping; commandAction rebuilds from it when a numeric entry holds a
     * non-digit.
     */
    public String fullText;
    /**
     * The raw template as passed in; the back command rebuilds from it.
     */
    public String originalText;
    /**
     * Kept across parseTemplate calls unless a new "(x:...)" option replaces it. Together with
     * empty input, a prefix starting with "chatfb" suppresses sending.
     */
    public String prefix;// 发送命令时的内容前缀
    /**
     * Created only when the template has "(@)" and no "(box)"; faceCommand shows it.
     */
    public FaceCanvas faceCanvas;
    /**
     * true : 字母键映射为数字键、*和#。
     */
    public boolean letterKeyMap = false;
    /**
     * 表情图标选择列表的界面。
     */
    class FaceCanvas extends FullCanvas {

        /**
         * Pixel step between icons inside a cell; icons are 18 px, so there is a 1 px gap.
         */
        public int cellSpacing = 19;
        /**
         * 3 * 19 + 2 = 59 px per 3x3 cell.
         */
        public int cellSize = cellSpacing * 3 + 2;
        public int canvasWidth = MainCanvas.screenWidth;
        /**
         * Six cells of nine icons each.
         */
        public int pageFaceCount = 6;
        /**
         * Width / 59, capped at 3. For example, 176 px gives 2 columns and 240 px gives 4, which
         * is capped to 3.
         */
        public int columns// 每行最多三个cell
                = (canvasWidth / cellSize > 3) ? 3 : (canvasWidth / cellSize);
        /**
         * Used as a cell index (0 to pageFaceCount - 1), not as a screen row.
         */
        public int selectedRow;// 选中的cell序号
        /**
         * Position inside the cell, 0–8, read row by row in threes.
         */
        public int selectedCol;// cell内选中图标的序号

        /**
         * Centres the grid. For example, at 240 px with 3 columns the margin is (240 - 177) / 2 =
         * 31.
         */
        public int leftMargin = (canvasWidth - columns * cellSize) / 2;
        public int scrollY = 0;
        /**
         * True when the next digit key chooses a cell, false when it chooses an icon inside the
         * chosen cell.
         */
        public boolean awaitingSecondDigit = true;
        /**
         * 界面的底部要容纳一排按钮：一个“确定”，一个“返回”
         * 当pageFaceCount cell总数不能被columns整除时，
         * 要多留一个cell的空间。
         */
        public int contentHeight = ((pageFaceCount - 1) / columns + 1) * cellSize
                + MainCanvas.lineHeight + 4;
        /**
         * -1000 is the idle value restored after each key is handled; during keyPressed it holds
         * the key code after letter mapping.
         */
        public int lastKey = -1000;

        {
            // The instance initializer runs before the constructor body, so the canvas is full
            // screen from creation.
            this.setFullScreenMode(true);
        }

        FaceCanvas() {
        }
        
        /**
         * Repaints the whole screen: the cell grid, the icons, the selection frame, the optional
         * shortcut hint and the two bottom buttons, all offset by scrollY.
         */
        public final void paint(Graphics g) {
            g.setFont(MainCanvas.font);

            // Clamps scrollY so the top never moves below 0 and, when content is taller than the
            // screen, the bottom never rises above the screen's bottom edge.
            if (scrollY > 0) {
                scrollY = 0;
            }
            if (scrollY < MainCanvas.screenHeight - contentHeight
                    && MainCanvas.screenHeight < contentHeight) {
                scrollY = MainCanvas.screenHeight - contentHeight;
            }
            // Content shorter than the screen is centred, overriding the clamps above. For
            // example, with screenHeight 208 and contentHeight 197, scrollY becomes 5.
            if (contentHeight < MainCanvas.screenHeight) {
                scrollY = (MainCanvas.screenHeight - contentHeight) / 2;
            }
            // Clears to white with a full-screen clip, since a previous frame may have left a
            // small icon clip set.
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(0xffffff);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            for (int cellIndex = 0; cellIndex < pageFaceCount; ++cellIndex) {
                // Cells fill row by row. For example, with 2 columns, cell 4 sits at x =
                // leftMargin and y = 2 * 59 + 2 + scrollY.
                int cellStartX = leftMargin + cellIndex % columns * cellSize;
                int cellStartY = cellIndex / columns * cellSize + 2 + scrollY;
                /* 绘制cell边框 */
                g.setClip(0, 0, MainCanvas.screenWidth,
                        MainCanvas.screenHeight);
                g.setColor(0x5c615d);
                // The border starts 2 px before the cell origin so the icons sit inside it.
                g.drawRect(cellStartX - 2, cellStartY - 2, cellSize, cellSize);
                for (int rowIndex = 0; rowIndex < 3; ++rowIndex) {
                    for (int colIndex = 0; colIndex < 3; ++colIndex) {
                        // Face index = cell * 9 + inner row * 3 + inner column; for example, cell
                        // 2, row 1, column 1 gives 22.
                        int index = cellIndex * 9 + rowIndex * 3 + colIndex;
                        // The break only leaves the column loop, but indices only grow, so every
                        // later row of that cell breaks too.
                        if (index >= faceCount) {
                            // 脸谱数量不足以填满最后一页时，余下区域空白

                            break;
                        }
                        // The first 18 faces come from drawIcon, using the face index as the icon
                        // number.
                        if (index < 18) {
                            // 精灵中的脸谱
                            MainCanvas.canvas.drawIcon(
                                    g,
                                    cellStartX + colIndex * cellSpacing,
                                    cellStartY + rowIndex * cellSpacing,
                                    cellIndex * 9 + rowIndex * 3 + colIndex,
                                    true);
                        } else {// 单独帧脸谱
                            // Clips to one 18x18 slot, then draws the strip shifted left by (index
                            // - 18) * 18 so only that frame shows; index 20 shifts it by 36 px.
                            g.setClip(cellStartX + colIndex * cellSpacing,
                                    cellStartY + rowIndex * cellSpacing,
                                    18,
                                    18);
                            g.drawImage(
                                    MainCanvas.getImage("face"),
                                    cellStartX + colIndex * cellSpacing
                                    - (index - 18)
                                    * 18,
                                    cellStartY + rowIndex * cellSpacing,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        // After the first digit (awaitingSecondDigit false), every other icon in
                        // the chosen cell shows its second-digit number, 1–9.
                        if (selectedIndex >= 0 && selectedRow == cellIndex
                                && index != selectedIndex && !awaitingSecondDigit) {
                            MainCanvas.canvas.drawDigit(g,
                                    cellStartX + colIndex * cellSpacing,
                                    cellStartY + rowIndex * cellSpacing,
                                    rowIndex * 3 + colIndex + 1);
                        }
                        // The selection gets a magenta 18x18 frame with black frames one pixel
                        // outside and inside it; the clip is widened first because the strip clip
                        // may still be set.
                        if (selectedIndex == index) {
                            g.setClip(0, 0, MainCanvas.screenWidth,
                                    MainCanvas.screenHeight);
                            g.setColor(0xec0be5);
                            g.drawRect(cellStartX + colIndex * cellSpacing,
                                    cellStartY + rowIndex * cellSpacing,
                                    17,
                                    17);
                            g.setColor(0x000000);
                            g.drawRect(cellStartX + colIndex * cellSpacing
                                    - 1, cellStartY + rowIndex * cellSpacing - 1,
                                    19,
                                    19);
                            g.drawRect(cellStartX + colIndex * cellSpacing
                                    + 1, cellStartY + rowIndex * cellSpacing + 1,
                                    15,
                                    15);
                        }
                    }
                }
            }
            g.setClip(0, 0, canvasWidth, MainCanvas.screenHeight);
            g.setColor(0x0);
            // The hint shows the two shortcut digits, cell + 1 then position + 1; selectedIndex 22
            // is cell 2, position 4, shown as "35".
            if (showHint && selectedIndex >= 0) {
                if (shortHintMode) {
                    g.drawString("快捷键是", canvasWidth/2,
                            contentHeight - MainCanvas.lineHeight - 2 + scrollY, 
                           Graphics.TOP|Graphics.HCENTER);
                    g.drawString("" + (selectedRow + 1) + (selectedCol + 1), 
                            canvasWidth/2,
                            contentHeight - 5 + scrollY, 
                           Graphics.TOP|Graphics.HCENTER);
                } else {
                    g.drawString("当前图标快捷键是"
                            + (selectedRow + 1) + (selectedCol + 1), 0,
                            contentHeight - MainCanvas.lineHeight - 2 + scrollY, Graphics.TOP | Graphics.LEFT);
                }
            }
            
            // Each panel is the label width plus 28 px, room for an 18 px icon and margins, and
            // reaches the bottom edge of the screen. The left panel holds icon 34 and 确定.
            int promptWidth = MainCanvas.font.stringWidth("确定");
            MainCanvas.canvas.drawPanel(g, 3, MainCanvas.screenHeight - MainCanvas.lineHeight - 4, promptWidth + 10 + 18, MainCanvas.lineHeight + 4);
            MainCanvas.canvas.drawIcon(g, 8, MainCanvas.screenHeight - 19, 34, false);
            g.setColor(0x0);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // Each label is drawn in black one pixel right and down, then in white, giving a
            // shadow.
            g.drawString("确定", 27, MainCanvas.screenHeight - MainCanvas.lineHeight - 1 + 1 - buttonShift, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString("确定", 26
                    , MainCanvas.screenHeight - MainCanvas.lineHeight - 1 - buttonShift, Graphics.TOP | Graphics.LEFT);

            // Mirror of the left panel at the right edge, with icon 35 and 返回.
            MainCanvas.canvas.drawPanel(g, canvasWidth - promptWidth
                    - 13 - 18, MainCanvas.screenHeight - MainCanvas.lineHeight - 4,
                    promptWidth + 10 + 18, MainCanvas.lineHeight + 4);
            MainCanvas.canvas.drawIcon(g, canvasWidth - 8 + 1 - promptWidth - 18,
                    MainCanvas.screenHeight - 19, 35, false);
            g.setColor(0x0);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // Same shadow technique as 确定: black one pixel offset, then white on top.
            g.drawString("返回", canvasWidth - promptWidth
                    - 8 + 1, MainCanvas.screenHeight - MainCanvas.lineHeight - 1 + 1 - buttonShift,
                    Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString("返回", canvasWidth - promptWidth
                    - 8, MainCanvas.screenHeight - MainCanvas.lineHeight - 1 - buttonShift, Graphics.TOP | Graphics.LEFT);
            }

        /*
         * 处理按键：两位数字快捷键和方向键。
         */
        public final void keyPressed(int keyCode) {
            // Stored first so the letter mapping below can rewrite it before toAction and the
            // digit test read it.
            lastKey = keyCode;
            // With letterKeyMap on, a QWERTY block acts as a keypad: r t y give 1–3, f g h give
            // 4–6, v b n give 7–9, m gives 0, u gives '*' and j gives '#'.
            if (letterKeyMap) {
                // 字母键映射为数字键、*和#
                if (lastKey == 117) {
                    lastKey = 42;
                } else if (lastKey == 106) {
                    lastKey = 35;
                } else if (lastKey == 109) {
                    lastKey = 48;
                } else if (lastKey == 114) {
                    lastKey = 49;
                } else if (lastKey == 116) {
                    lastKey = 50;
                } else if (lastKey == 121) {
                    lastKey = 51;
                } else if (lastKey == 102) {
                    lastKey = 52;
                } else if (lastKey == 103) {
                    lastKey = 53;
                } else if (lastKey == 104) {
                    lastKey = 54;
                } else if (lastKey == 118) {
                    lastKey = 55;
                } else if (lastKey == 98) {
                    lastKey = 56;
                } else if (lastKey == 110) {
                    lastKey = 57;
                }
            }
            // Computed from the mapped code, so mapped letters also produce game actions.
            int keyAction = MainCanvas.toAction(lastKey);
            // 第一位数字选择cell，第二位数字选择cell内的图标
            if (lastKey >= '1' && lastKey <= '9') {
                // First digit: picks the cell, clamped to the last one, so '7'–'9' all select cell
                // 5. selectedIndex keeps the old inner position, so the highlight moves to the
                // same spot in the new cell.
                if (awaitingSecondDigit) {
                    selectedRow = lastKey - '1';
                    if (selectedRow >= pageFaceCount) {
                        selectedRow = pageFaceCount - 1;
                    }
                    awaitingSecondDigit = false;
                    selectedIndex = selectedRow * 9 + selectedCol;
                } else {
                    // Second digit: picks the position, inserts the face and closes the picker.
                    // For example, '3' then '5' gives index 22 and appends "{face4}".
                    selectedCol = lastKey - '1';
                    awaitingSecondDigit = true;
                    selectedIndex = selectedRow * 9 + selectedCol;
                    if (selectedIndex >= faceCount) {
                        selectedIndex = faceCount - 1;
                        selectedRow = pageFaceCount - 1;
                        // Moves the position to the last existing face in the last cell, keeping
                        // row, column and index consistent.
                        selectedCol = faceCount - selectedRow * 9 - 1;
                    }
                    
                    insertSelectedFace();
                    MainCanvas.setCurrent(currentScreen);
                }
                // Digit keys return here, so they never reach the arrow, FIRE or soft-key handling
                // below.
                repaint();
                lastKey = -1000;
                return;
            }
            // 执行动作
            {
                // 上
                if (keyAction == Canvas.UP) {
                    // Scrolling happens even when the selection cannot move; paint clamps scrollY
                    // back to at most 0.
                    scrollY += 5;
                    if (selectedRow < columns && selectedCol < 3) {
                        // 已经是第一行，不再处理
                        repaint();
                        lastKey = -1000;
                        return;
                    } else {
                        // Moves up one inner row. Going past the top of a cell moves to the cell
                        // above, 9 positions later: with 3 columns, cell 4 position 1 becomes cell
                        // 1 position 7.
                        selectedCol -= 3;
                        if (selectedCol < 0) {
                            selectedRow -= columns;
                            selectedCol += 9;
                        }
                    }
                }
                // 下
                if (keyAction == Canvas.DOWN) {
                    // Scrolls only when the content overflows, because paint centres shorter
                    // content anyway.
                    if (contentHeight > MainCanvas.screenHeight) {
                        scrollY -= 5;
                    }
                    // Moves down one inner row, undone if it would pass the last face.
                    selectedCol += 3;
                    // 超过图标总数时撤销
                    if (selectedRow * 9 + selectedCol >= faceCount) {
                        selectedCol -= 3;
                    } else if (selectedCol > 8) {
                        // 已是最后一排cell
                        if (selectedRow / columns == (pageFaceCount - 1)
                                / columns) {
                            selectedCol -= 3;
                        }
                        // 倒数第二排cell
                        else if (selectedRow / columns == pageFaceCount
                                / columns - 1) {
                            if (selectedRow + columns >= pageFaceCount) {
                                selectedRow = (pageFaceCount
                                        / columns)
                                        * columns;
                                selectedCol = 0;
                            } else {
                                selectedRow += columns;
                                selectedCol -= 9;
                            }
                        } else {
                            selectedRow += columns;
                            selectedCol -= 9;
                        }
                    }
                }
                // At the start of an inner row, the selection moves to the end of the same inner
                // row in the cell to the left. In the leftmost cell column, position 0 goes to the
                // previous cell's position 8, and cell 0 stays put. Positions 3 or 6 wrap to the
                // end of the previous inner row in the rightmost cell of this cell-row, so with 3
                // columns, cell 0 position 3 becomes cell 2 position 2.
                if (keyAction == Canvas.LEFT) {
                    if (selectedCol % 3 == 0) {// cell内一行的第一个
                        if (selectedRow % columns == 0) {// 第一列cell
                            if (selectedCol == 0) {
                                selectedRow -= 1;
                                if (selectedRow < 0) {
                                    selectedRow = 0;
                                } else {
                                    selectedCol = 8;
                                }
                            } else {
                                selectedRow += columns;
                                selectedRow = selectedRow - 1 >= pageFaceCount ? pageFaceCount
                                        - 1 : selectedRow - 1;
                                selectedCol -= 1;
                            }
                        } else {// 不是第一列cell
                            selectedRow -= 1;
                            selectedCol += 2;
                        }
                    } else {
                        selectedCol--;
                    }
                }
                // Mirror of LEFT, except that the last face stops the move. From position 8 of a
                // rightmost cell it goes to the next cell's position 0. From positions 2 or 5 it
                // goes back to the leftmost cell of the row at the start of the next inner row;
                // otherwise it goes to the cell on the right, 2 positions back.
                if (keyAction == Canvas.RIGHT) {
                    if (selectedRow * 9 + selectedCol == faceCount - 1) {
                        // 焦点在最后一个图标时
                        repaint();
                        lastKey = -1000;
                        return;
                    } else if (selectedCol % 3 == 2) {// cell内一行的最后一个
                        if (selectedRow % columns == columns - 1) {// 最后一列cell
                            if (selectedCol == 8) {
                                selectedRow += 1;
                                if (selectedRow >= pageFaceCount) {
                                    selectedRow = pageFaceCount - 1;
                                } else {
                                    selectedCol = 0;
                                }
                            } else
                            {
                                selectedRow = selectedRow - columns + 1 < 0 ? 0
                                        : selectedRow - columns + 1;
                                selectedCol++;
                            }
                        } else {
                            // 跳到右边的cell
                            selectedRow++;
                            selectedCol -= 2;
                        }
                    } else {
                        selectedCol++;
                    }
                }
            }
            // Recomputes the flat index from the cell and position, then clamps it to the valid
            // range.
            selectedIndex = selectedRow * 9 + selectedCol;
            // 超过最后一个图标时停在最后一个
            if (selectedIndex >= faceCount)
            {
                selectedIndex = faceCount - 1;
                selectedRow = pageFaceCount - 1;
                selectedCol = 8;
            }
            if (selectedIndex < 0) {
                selectedIndex = 0;
                repaint();
            }
            // 和命令有关的处理
            {
                // -7 leaves without inserting, and -6 or FIRE inserts then leaves, matching the 返回
                // (right) and 确定 (left) panels.
                if (lastKey == -7) {
                    MainCanvas.setCurrent(currentScreen);
                } else {
                    if (lastKey == -6 || keyAction == Canvas.FIRE) {
                        insertSelectedFace();
                        MainCanvas.setCurrent(currentScreen);
                    }
                }
            }
            // Resets lastKey to the idle value once the key has been handled.
            repaint();
            lastKey = -1000;
        }

        public final void pointerPressed(int pointerX, int pointerY) {
            // hitTest takes the point as a two-element array.
            int[] pointerPosition;
            (pointerPosition = new int[2])[0] = pointerX;
            pointerPosition[1] = pointerY;
            /* 检测图标选择。 */
            {
                // Walks the same geometry as paint, giving each icon an 18x18 hit box. The first
                // tap on an icon selects it, and a second tap on the selected icon inserts it and
                // closes the picker.
                for (int cellIndex = 0; cellIndex < pageFaceCount; ++cellIndex) {
                    int cellStartX = leftMargin + cellIndex % columns * cellSize;
                    int cellStartY = cellIndex / columns * cellSize + 2 + scrollY;
                    for (int rowIndex = 0; rowIndex < 3; ++rowIndex) {
                        for (int colIndex = 0; colIndex < 3; ++colIndex) {
                            int index = cellIndex * 9 + rowIndex * 3
                                    + colIndex;
                            // 脸谱数量不足以填满最后一页时，余下区域空白
                            if (index < faceCount) {
                                if (MainCanvas.hitTest(pointerPosition,
                                        cellStartX + colIndex * cellSpacing,
                                        cellStartY + rowIndex * cellSpacing,
                                        18,
                                        18)) {
                                    if (selectedIndex != index) {
                                        selectedIndex = index;
                                        selectedRow = cellIndex;
                                        selectedCol = rowIndex * 3
                                                + colIndex;
                                        repaint();
                                    } else {
                                        insertSelectedFace();
                                        MainCanvas.setCurrent(currentScreen);
                                    }
                                    // Only leaves the column loop, so the scan and the button
                                    // checks below still run after a hit.
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
            }

            /*
             * 检测按钮点击。
             */
            {
                // The button hit areas are fixed 60x30 boxes in the bottom corners, independent of
                // the drawn panel widths.
                if (MainCanvas.hitTest(pointerPosition, 0,
                        MainCanvas.screenHeight - MainCanvas.lineHeight - 4, 60, 30)) {
                    /* 点击OK */
                    insertSelectedFace();
                    MainCanvas.setCurrent(currentScreen);
                    return;
                } else if (MainCanvas.hitTest(pointerPosition, MainCanvas.screenWidth - 60,
                                MainCanvas.screenHeight - MainCanvas.lineHeight - 4, 60, 30)) {
                    /* 点击Back */
                    MainCanvas.setCurrent(currentScreen);
                }
            }
        }

        /**
         * Does nothing; every touch action happens on press.
         */
        public final void pointerReleased(int pointerX, int pointerY) {
            
        }
    }

    /**
     * Sets the content of this form to a set of single-line text fields and
     * possibly a face picker.
     */
    public final void parseTemplate(String str) {
        // Saved before stripping so the back command can rebuild with the original markup.
        originalText = str;

        // Strips escape sequences and {tags} after the ">".
        int start = str.indexOf(">");
        // With no '>', indexOf gives -1, the header is empty and the whole string is scanned as
        // body.
        String header = str.substring(0, start + 1);// ">"已被带入header
        StringBuffer stringBuffer = new StringBuffer(str.substring(start + 1));
        boolean inBraces = false;
        for (int i = 0; i < stringBuffer.length(); i++) {
            char c;
            if ((c = stringBuffer.charAt(i)) == '\u001b') {
                stringBuffer.deleteCharAt(i);
                stringBuffer.deleteCharAt(i);
                i--;
            } else if (c == '{') {
                inBraces = true;
            } else if (c == '}') {
                inBraces = false;
                stringBuffer.deleteCharAt(i);
                i--;
            }
            if (inBraces) {
                stringBuffer.deleteCharAt(i);
                i--;
            }
        }
        str = new StringBuffer().append(header).append(stringBuffer.toString())
                .toString();
        fullText = str;

        // Parses any title and option commands.
        int pos = 7;
        // Found again in the stripped string; it equals start because stripping only touched text
        // after the '>'.
        int headerEnd = str.indexOf('>');
        int size;
        // Character 6 of the template is the field count when it is '1' to '9', and options then
        // start at index 7. Otherwise there is one field and options start at 6. The template must
        // be at least 7 characters long.
        if ((size = str.charAt(6)) > '0' && size <= '9') {
            // Converts the digit character to its value, so '3' gives three fields.
            size -= '0';
        } else {
            size = 1;
            pos--;
        }
        // Every field starts unconstrained with a 500-character limit, and options may then narrow
        // individual fields.
        fields = new TextField[size];
        for (int j = 0; j < fields.length; j++) {
            fields[j] = new TextField("", "", 500,
                    TextField.ANY);
        }
        String title = "";
        String bottom = null;
        numericOnly = false;
        boolean constrainPhone = false;
        // Reused as a maximum length: the last "(N)" option sets it, and it otherwise stays 32 for
        // the TextBox.
        size = 32;
        int endPos;
        // Each pass reads one option at pos and jumps to just after its next ')', so text between
        // options is skipped.
        while (pos >= 0 && pos < headerEnd) {
            if (str.startsWith("(x:", pos)) {
                prefix = str.substring(pos + 3, str.indexOf(')', pos));
            } else if (str.startsWith("(t:", pos)) {
                title = str.substring(pos + 3, str.indexOf(')', pos));
            } else if (str.startsWith("(@)", pos)) {
                hasFacePicker = true;
            } else if (str.startsWith("(num", pos)) {
                fields[parseFieldIndex(str, pos)]
                        .setConstraints(TextField.NUMERIC);
                numericOnly = true;
            } else if (str.startsWith("(phone", pos)) {
                fields[parseFieldIndex(str, pos)]
                        .setConstraints(TextField.PHONENUMBER);
                constrainPhone = true;
            } else if (str.startsWith("(box)", pos)) {
                useTextBox = true;
            } else if (str.startsWith("(", pos)) {
                // A generic "(N)" or "(N-k)" sets a length of N on field k; "(20-1)" gives field 1
                // a 20-character limit. The '-' only ends the number when it comes before the ')'.
                if ((endPos = str.indexOf('-', pos)) < 0 || endPos > str.indexOf(')', pos)) {
                    endPos = str.indexOf(')', pos);
                }
                size = Integer.parseInt(str.substring(pos + 1, endPos));
                fields[parseFieldIndex(str, pos)]
                        .setMaxSize(size);
            }
            pos = str.indexOf(')', pos) + 1;
        }

        if (!useTextBox) {
            // Parses field entries and any bottom text.
            if ((endPos = str.indexOf('\u001f', headerEnd)) > 0) {
                // Text after 0x1F is shown below the fields.
                bottom = str.substring(endPos + 1);
                str = str.substring(0, endPos);
            }
            // Labels are read one token at a time from just after the '>' until nextToken returns
            // null.
            MainCanvas.canvas.tokenize(str, headerEnd + 1, "\u001e");
            int j = 0;
            String s;
            while ((s = MainCanvas.canvas.nextToken()) != null) {
                // 0x1D splits a token into a label and an initial value. setString throws
                // IllegalArgumentException for text that breaks the field's constraints, so the
                // value is set under ANY and the constraint restored afterwards.
                if ((endPos = s.indexOf('\u001d')) > 0) {
                    fields[j].setLabel(s.substring(0, endPos));
                    int mode = fields[j].getConstraints();
                    fields[j].setConstraints(TextField.ANY);
                    fields[j].setString(s.substring(endPos + 1));
                    fields[j].setConstraints(mode);
                } else {
                    fields[j].setLabel(s);
                }
                j++;
                // Extra tokens are ignored, and fields without a token keep an empty label.
                if (j == fields.length) {
                    break;
                }
            }

            // The "(t:...)" title goes on this new Form, not on the EmojiInputForm itself.
            Form form = new Form(title);
            for (int k = 0; k < fields.length; k++) {
                form.append(fields[k]);
            }
            if (bottom != null) {
                form.append(bottom);
            }
            if (hasFacePicker) {
                faceCanvas = new FaceCanvas();
                new StringItem("", "");
                form.addCommand(faceCommand);
                // Starts the picker on face 0 so a hint and a highlight show at once.
                selectedIndex = 0;// 默认选中第一个图标
            }
            currentScreen = form;
        } else {
            // A phone option takes precedence over a numeric one.
            TextBox textBox = new TextBox(title, "", size, TextField.ANY);
            if (constrainPhone) {
                textBox.setConstraints(TextField.PHONENUMBER);
            } else if (numericOnly) {
                textBox.setConstraints(TextField.NUMERIC);
            }
            String s;
            // The text after '>' becomes the TextBox title, replacing any "(t:...)" title, and any
            // text after 0x1D becomes its initial content.
            if ((endPos = (s = str.substring(headerEnd + 1)).indexOf('\u001d')) > 0) {
                textBox.setTitle(s.substring(0, endPos));
                textBox.setString(s.substring(endPos + 1));
            } else {
                textBox.setTitle(s);
            }
            currentScreen = textBox;
        }
        // Whichever screen was built gets the OK command and this listener, and is then shown.
        currentScreen.addCommand(okCommand);
        currentScreen.setCommandListener(this);
        MainCanvas.setCurrent(currentScreen);
    }

    private static int parseFieldIndex(String str, int startIndex) {
        // Looks at the single character just before the option's ')'. A digit there preceded by
        // '-' is the field index, so "(num-2)" gives 2, while "(num)" or "(12-10)" gives 0. Only
        // indices 0–9 can be expressed.
        int index = str.indexOf(')', startIndex) - 1;
        char c;
        if ((c = str.charAt(index)) >= '0' && c <= '9'
                && str.charAt(index - 1) == '-') {
            return str.charAt(index) - '0';
        }
        return 0;
    }

    /**
     * 处理确定、插入、返回输入和表情命令。
     */
    public final void commandAction(Command c, Displayable d) {
        // Events from a screen replaced by a rebuild no longer match currentScreen and are
        // ignored.
        if (d == currentScreen) {
            if ("确定".equals(c.getLabel())) {
                // The main canvas is shown before the input is checked, so the chatfb early return
                // leaves it showing. A rebuild puts the form back because parseTemplate shows
                // currentScreen again.
                MainCanvas.setCurrent(MainCanvas.canvas);
                String str = null;
                if (useTextBox) {
                    TextBox textBox = (TextBox) currentScreen;
                    str = sanitizeMarkup(textBox.getString());
                } else {
                    str = sanitizeMarkup(fields[0].getString());
                    for (int i = 1; i < fields.length; i++) {
                        str = new StringBuffer().append(str)
                                .append("\u001e")
                                .append(sanitizeMarkup(fields[i].getString()))
                                .toString();
                    }
                }
                if ("".equals(str) && prefix.startsWith("chatfb")) {
                    return;
                }
                // Any non-digit in a numeric field, or in a TextBox, rebuilds the form from
                // fullText, which discards what was typed.
                String digits = useTextBox ? str : "";
                // Only fields constrained exactly to NUMERIC contribute digits, so "(phone" fields
                // are not checked.
                for (int i = 0; !useTextBox && i < fields.length; i++) {
                    if (fields[i].getConstraints() == TextField.NUMERIC) {
                        digits += sanitizeMarkup(fields[i].getString());
                    }
                }
                if (numericOnly && digits.length() > 0) {
                    for (int i = 0; i < digits.length(); i++) {
                        if (digits.charAt(i) < '0' || digits.charAt(i) > '9') {
                            parseTemplate(fullText);
                            return;
                        }
                    }
                }
                // The prefix is prepended, and a completely empty result is sent as "?".
                str = new StringBuffer().append(prefix).append(str)
                        .toString();
                if ("".equals(str)) {
                    MainCanvas.sendCommand("?");
                } else {
                    MainCanvas.sendCommand(str);
                }
            }

            // Inserts only while canInsert is true, and stays on the current screen.
            if (insertCommand.equals(c) && canInsert) {
                insertSelectedFace();
                return;
            }

            // Rebuilding resets every field, so only the first field's text is carried over; the
            // other fields return to their template values.
            if (backCommand.equals(c)) {
                // 回到文本框进行输入
                String oldText = fields[0].getString();
                parseTemplate(originalText);
                fields[0].setString(oldText);
                selectedIndex = -1;
                return;
            }
            // Resets the two-digit entry so the next digit picks a cell. faceCanvas exists here
            // because faceCommand is only added when the picker is built.
            if (faceCommand.equals(c)) {
                MainCanvas.setCurrent(faceCanvas);
                faceCanvas.repaint();
                faceCanvas.awaitingSecondDigit = true;
            }
        }
    }
    /**
     * Reset by each parseTemplate call and set when any "(num" option appears; it enables the
     * digit check in commandAction.
     */
    public boolean numericOnly = false;
    /**
     * Must be true for insertCommand to insert a face.
     */
    public boolean canInsert = false;

    /**
     * 把选中的图标以{名称}的形式追加到第一个输入框，长度超出时不插入。
     */
    public final void insertSelectedFace() {
        // Indices below 18 use faceNames; later ones become "face" plus index - 18, so 22 gives
        // "{face4}".
        String text = fields[0].getString() + "{";
        if (selectedIndex < 18) {
            text += MainCanvas.faceNames[selectedIndex];
        } else {
            text += "face" + (selectedIndex - 18);
        }
        text += "}";

        // The whole result must fit the field's maximum size; otherwise the field is left
        // unchanged rather than truncated.
        if (text.length() <= fields[0].getMaxSize()) {
            fields[0].setString(text);
        }

    }

    /**
     * Removes control characters and unmatched braces, and replaces unknown
     * {tags} with {:-D}.
     */
    private static String sanitizeMarkup(String str) {
        // The stack holds the positions of '{' characters still waiting for a '}'.
        StringBuffer b = new StringBuffer(str);
        Vector stack = new Vector();
        int i;
        for (i = 0; i < b.length(); i++) {
            // Every character below space is dropped, newline and carriage return included, and
            // i-- rechecks the character that shifted into place.
            if (b.charAt(i) == '\n' || b.charAt(i) == '\r'
                    || b.charAt(i) < ' ') {
                b.deleteCharAt(i);
                i--;
                continue;
            }
            if (b.charAt(i) == '{') {
                stack.addElement(new Integer(i));
                // A "." right after "{" becomes an ideographic full stop.
                if (i != b.length() - 1 && b.charAt(i + 1) == '.') {
                    b.deleteCharAt(i + 1);
                    b.insert(i + 1, '\u3002'); // Chinese period
                }
            } else if (b.charAt(i) == '}') {
                if (stack.size() == 0) {
                    b.deleteCharAt(i);
                    i--;
                    continue;
                }
                // Pops the innermost '{', so for nested braces the inner tag is checked first.
                int index = ((Integer) stack.lastElement()).intValue();
                stack.removeElementAt(stack.size() - 1);
                String s = b.toString().substring(index + 1, i);
                boolean normalized = false;
                for (int j = 0; j < MainCanvas.faceNames.length; j++) {
                    if (s.equals(MainCanvas.faceNames[j])) {
                        normalized = true;
                        break;
                    }
                }
                // "faceN" is accepted only for 0 ≤ N < faceCount; "{face3}" stays, while
                // "{face60}" or "{faceX}" are replaced.
                try {
                    int faceNumber;
                    if (s.startsWith("face")
                            && (faceNumber = Integer.parseInt(s.substring(4))) >= 0
                            && faceNumber < faceCount) {
                        normalized = true;
                    }
                } catch (NumberFormatException nfe) {
                    normalized = false;
                }
                if (!normalized) {
                    // Edits happen only at or after index, so the earlier '{' positions on the
                    // stack stay valid. Setting i to index + 4 points at the new '}', and scanning
                    // resumes after it.
                    b.delete(index, i + 1);
                    b.insert(index, "{:-D}");
                    i = index + 4;
                }
            }
        }
        // Deletes leftover '{' characters from the last one back, so removals never shift earlier
        // stored positions; "a{b" becomes "ab".
        while (stack.size() > 0) {
            b.deleteCharAt(((Integer) stack.lastElement()).intValue());
            stack.removeElementAt(stack.size() - 1);
        }
        return b.toString();
    }
}
