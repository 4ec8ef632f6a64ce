package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Form screen built from markup: plain text is word-wrapped into rows, and each [...] becomes an
 * editable item numbered from 1 in document order. On exit it sends the header followed by every
 * row's text.
 */
public final class ItemListScreen implements CanvasScreen, CommandListener {
    private Display display;
    private ItemRow[] items;           // Content items
    private TextBox textBox;            // Text box for editing
    private String header;              // prefix of the command sent on exit
    private String[] softKeyLabels;     // Soft key labels
    private int scrollOffset;           // vertical scroll position
    private int contentHeight;          // total content height
    private boolean lineMode;           // set by the (line) prefix
    private char wrapMode;              // wrap mode carried over between text segments

    private Vector pieces;              // rows collected while loading
    private ItemRow currentRow;        // row being filled
    private int selectedIndex;          // selected item index / cursor
    private int itemCount;              // number of items
    private boolean pickingFace;        // emoticon picker is shown
    private int selectedGroup;
    private int page;                   // emoticon page, 0 or 1
    private WrappedText editingItem;           // item being edited
    private boolean needsRedraw;
    private static String selectHint = "\u6309\u6570\u5b57\u952e\u9009\u62e9";
    private static String navHint = "\u5de6\u53f3\u952e\u7ffb\u9875";

    /**
     * selectedIndex starts at 1 because items are numbered from 1.
     */
    public ItemListScreen(Display disp) {
        this.display = disp;
        wrapMode = '9';
        pieces = new Vector();
        selectedIndex = 1;
    }

    public final void load(String data) {
        // Read prefixes before the markup text
        int markupStart = data.indexOf('>');
        // Prefixes are looked for from index 5 up to the first '>'. Each step jumps just past the
        // next ')'. If there is no '>', the loop is skipped and the markup starts at index 0.
        int off = 5;
        for (; off >= 0 && off < markupStart; off = data.indexOf(')', off) + 1) {
            if (data.startsWith("(x:", off)) {
                header = data.substring(off + 3, data.indexOf(')', off));
            } else if (data.startsWith("(c:", off)) {
                softKeyLabels = ScriptProcessor.buildButtonsSplit(data.substring(off + 3, data.indexOf(')', off)));
            } else if (data.startsWith("(line", off)) {
                lineMode = true;
            }
        }
        if (softKeyLabels == null) {
            softKeyLabels = ScriptProcessor.buildButtonsSplit("[]{ok}确定|[]{del}返回");
        }
        int textStart = markupStart + 1;
        int bracketStart;
        int bracketEnd;
        // Each [...] pair becomes one numbered item, and the text between pairs is wrapped into
        // the current row.
        while ((bracketStart = data.indexOf('[', textStart)) >= 0
                && (bracketEnd = data.indexOf(']', bracketStart + 1)) > bracketStart) {
            // add text before [...]
            if (bracketStart > 0) {
                appendText(data.substring(textStart, bracketStart));
                // The marker is checked only when bracketStart > 0, so charAt never sees index -1.
                if (data.charAt(bracketStart - 1) == 26 && currentRow != null) {
                    // insert \n
                    pieces.addElement(currentRow);
                    currentRow = null;
                }
            }
            // Add structured item [...]
            WrappedText wrapped = new WrappedText();
            itemCount++;
            wrapped.parseMarkup(data, bracketStart, bracketEnd, itemCount);
            addPiece(wrapped);
            if (bracketEnd < data.length() - 3 && data.charAt(bracketEnd + 1) == 26 && currentRow != null) {
                // insert \n
                pieces.addElement(currentRow);
                currentRow = null;
                // Skip the marker character so it is not appended as text.
                bracketEnd++;
            }
            textStart = bracketEnd + 1;
        }
        // add rest of text
        appendText(data.substring(textStart));

        if (currentRow != null) {
            pieces.addElement(currentRow);
            currentRow = null;
        }

        // load can run only once per instance, because pieces is dropped here and later rows would
        // have no Vector to go into.
        items = new ItemRow[pieces.size()];
        pieces.copyInto(items);
        pieces = null;
        currentRow = null; // memory save
    }

    public final void paint(Graphics g) {
        MainCanvas.canvas.drawBackground(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (pickingFace) {
            // Show emot icons in 9 cells with popup box border
            // Three icon rows share what is left of the 100 px popup after the header and footer
            // bars. For example, fontHeight 14 gives (100 - 28) / 3 = 24 px per row.
            int cellHeight = (100 - 2 * MainCanvas.lineHeight) / 3;
            int x = (MainCanvas.screenWidth - 100) / 2;
            int y = (MainCanvas.screenHeight - 100) / 2; // top frame
            // Background
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(0xffffff);
            g.fillRect(x, y, 100, 100);
            g.setColor(0x000000);
            g.drawRect(x, y, 99, 99);
            // Select hint text (header)
            g.fillRect(x + 2, y + 2, 96, MainCanvas.lineHeight);
            g.setColor(0xffffff);
            g.drawString(selectHint, MainCanvas.screenWidth / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
            // Page hint text (footer)
            g.setColor(0x000000);
            g.fillRect(x + 2, y + (100 - MainCanvas.lineHeight), 96, MainCanvas.lineHeight);
            g.setColor(0xffffff);
            g.drawString(navHint, MainCanvas.screenWidth / 2 - 6, y + (100 - MainCanvas.lineHeight), Graphics.TOP | Graphics.HCENTER);
            int ly = y + 4 + MainCanvas.lineHeight;
            // Emot numbers and icons
            g.setColor(0x000000);
            for (int line = 0; line < 3; line++) {
                int cx = x + 2;
                for (int col = 0; col < 3; col++) {
                    // Each cell is 33 px wide: 10 px for the digit, then 23 px for the icon.
                    g.setClip(cx, ly, 33, cellHeight);
                    g.drawString(String.valueOf(line * 3 + col + 1), cx, ly, Graphics.TOP | Graphics.LEFT);
                    cx += 10;
                    // Page 0 shows icons 18..26 and page 1 shows icons 27..35. Key '1'..'9' picks
                    // the same slot from Engine.entries.
                    MainCanvas.canvas.drawIcon(g, cx, ly, (2 + page) * 9 + line * 3 + col, true);
                    cx += 23;
                }
                ly += cellHeight;
            }
            // Arrows 
            MainCanvas.canvas.drawArrow(g, x + 2, y + 100 - 11, 0);
            MainCanvas.canvas.drawArrow(g, x + 87, y + 100 - 11, 1);
            return;
        }
        int y;
        if (items != null) {
            // Show list of items linearly, from scrollPos
            y = scrollOffset;
            for (int idx = 0; idx < items.length; idx++) {
                // The bottom 22 px are left for the soft key bar. Rows entirely above the top or
                // starting below that line are not painted.
                if (y + items[idx].maxHeight > 0 && y < MainCanvas.screenHeight - 22) {
                    items[idx].paint(g, 0, y, selectedIndex, lineMode);
                }
                y += items[idx].maxHeight;
            }
            // This is the content's bottom edge relative to the screen, because y started at
            // scrollOffset. The down arrow uses it to tell whether more content lies below.
            contentHeight = y;
        }
        if (needsRedraw) {
            // Scrolling toward the selection happens during paint, 16 px per frame, until
            // adjustScroll clears needsRedraw.
            adjustScroll();
        }

        // Indicate scroll state
        if (scrollOffset < 0) {
            MainCanvas.canvas.drawArrow(g, MainCanvas.screenWidth - 20, MainCanvas.frameCount % 6, 2);
        }
        if (contentHeight > MainCanvas.screenHeight - 22) {
            MainCanvas.canvas.drawArrow(g, MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 22 - 20 + MainCanvas.frameCount % 6, 3);
        }

        // Soft keys
        if (softKeyLabels != null) {
            MainCanvas.canvas.drawSoftKeys(g, softKeyLabels[1], softKeyLabels[3], false);
        }
    }

    public final int keyPressed(int keyCode) {
        // -1000 is also the value every path returns, so it is passed straight back.
        if (keyCode == -1000) {
            return keyCode;
        }
        int action = MainCanvas.canvas.getGameAction(keyCode);
        if (pickingFace) {
            if (keyCode >= '1' && keyCode <= '9') {
                String s = textBox.getString() + "{" + MainCanvas.faceNames[(keyCode - '1') + page * 9] + "}";
                // An icon code that would exceed the text box limit is dropped silently. The text
                // box is shown again either way.
                if (s.length() <= textBox.getMaxSize()) {
                    textBox.setString(s);
                }
                display.setCurrent(textBox);
            } else if (keyCode == -6 || keyCode == -7) {
                display.setCurrent(textBox);
            } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                // Toggles the page between 0 and 1.
                page = 1 - page;
            }
        } // edit mode
        else if (action == Canvas.UP) {
            // Scroll up
            if (scrollOffset < 0) {
                // Up and Down both scroll by 16 px and move the selection. The selection stays
                // within 1..itemCount.
                scrollOffset += 16;
            }
            if (selectedIndex > 1) {
                selectedIndex--;
                needsRedraw = true;
            }
        } else if (action == Canvas.DOWN) {
            // Scroll down
            if (contentHeight > MainCanvas.screenHeight - 22) {
                scrollOffset -= 16;
            }
            if (selectedIndex < itemCount) {
                selectedIndex++;
                needsRedraw = true;
            }
        } else if (keyCode == -6) {
            StringBuffer sb = new StringBuffer();
            if (header != null) {
                sb.append(header);
            }
            for (int i = 0; i < items.length; i++) {
                sb.append(items[i].toString());
            }
            MainCanvas.sendCommand(sb.toString());
            MainCanvas.scriptProcessor.subScreens.removeElement(this);
        } // Send the filled-in values
        else if (keyCode == -7) {
            MainCanvas.sendCommand(header + "cancel");
            MainCanvas.scriptProcessor.subScreens.removeElement(this);
        } // Send user cancel signal
        else {
            // edit the selected item
            editingItem = findItem(selectedIndex);
            if (editingItem != null) {
                // Open text box
                String name = "输入最多" + editingItem.charLimit + "字";
                textBox = new TextBox(name, editingItem.text, editingItem.charLimit, editingItem.textStyle);

                // commandAction tells commands apart by label, so these labels must match the ones
                // compared there.
                Command ok = new Command("\u786e\u5b9a",
                        Command.SCREEN,
                        1);
                Command back = new Command("\u8fd4\u56de",
                        Command.BACK,
                        1);
                textBox.addCommand(ok);
                textBox.addCommand(back);
                // The third command is offered only for shadowed items. It opens the icon picker
                // and keeps textBox alive so a picked icon can be appended to it.
                if (editingItem.shadowed) {
                    Command emot = new Command("\u8868\u60c5", Command.SCREEN, 1);
                    textBox.addCommand(emot);
                }
                textBox.setCommandListener(this);
                display.setCurrent(textBox);
            }
        }
        return -1000;
    }

    // Scroll to selected item
    private void adjustScroll() {
        // find selected item from selectedindex
        int actualTop = 0, actualBottom = 0, lineCount = 0, itemCount = 0;
        // Finds the row holding selectedIndex by summing item counts. For example, rows with
        // counts 2 and 1 put item 3 in the second row. If no row matches, top and bottom stay 0
        // and the row counts as in view.
        for (int grp = 0; grp < items.length; grp++) {
            if (itemCount + items[grp].itemCount >= selectedIndex) {
                // found. check if selected group will be in full view
                actualTop = scrollOffset + lineCount;
                actualBottom = scrollOffset + lineCount + items[grp].maxHeight;
                break;
            }
            lineCount += items[grp].maxHeight;
            itemCount += items[grp].itemCount;
        }
        if (actualTop >= 0 && actualBottom < MainCanvas.screenHeight - 22) {
            needsRedraw = false;
        } else {
            // Partial or out of view, scroll slowly
            if (actualTop < 0) {
                scrollOffset += 16;
            } else if (actualBottom > MainCanvas.screenHeight - 22) {
                scrollOffset -= 16;
            }

            if (actualTop >= 0 && actualBottom <= MainCanvas.screenHeight - 22) {
                needsRedraw = false;
            }
        }
    }

    /**
     * Returns null when no item carries idx, for example when the markup had no [...] pairs.
     */
    private WrappedText findItem(int idx) {
        for (int grp = 0; grp < items.length; grp++) {
            for (int seg = 0; seg < items[grp].segments.length; seg++) {
                WrappedText it;
                if (items[grp].segments[seg] instanceof WrappedText
                        && (it = (WrappedText) items[grp].segments[seg]).selectedIndex == idx) {
                    selectedGroup = grp; // remembered to update this row's height
                    return it;
                }
            }
        }
        return null;
    }

    private void appendText(String str) {
        // Resets the static TextLine2 style flags before wrapping a new text run.
        TextLine2.outlineSet = false;
        TextLine2.flashSet = false;
        // Add text segment, wordwrap if necessary
        int wrapPos = 0;
        while (wrapPos < str.length()) {
            TextLine2 seg = new TextLine2();
            int usedWidth = (currentRow == null) ? 0 : currentRow.totalWidth;
            // When less than half of minLineWidth is left, the row is closed. The loop then
            // retries the same position on an empty row without advancing wrapPos.
            if (MainCanvas.screenWidth - usedWidth < MainCanvas.charWidth / 2 && currentRow != null) {
                // too little room left, start a new row
                pieces.addElement(currentRow);
                currentRow = null;
                continue;
            }
            wrapPos = seg.wrapLine(str, wrapPos, MainCanvas.screenWidth - usedWidth, wrapMode, wrapMode);
            // The wrap mode carries over to the next segment and to the next appendText call.
            wrapMode = TextLine2.currentMode; // set for next line

            addPiece(seg);
            // end the row after a line-break marker
            if (wrapPos < str.length() - 1 && wrapPos > 0 && str.charAt(wrapPos - 1) == 26) {
                pieces.addElement(currentRow);
                currentRow = null;
            }
        }
    }

    private void addPiece(Object seg) {
        // add an item or a text segment to the current row
        if (currentRow == null) { // Start new line, don't add to pieces till done wrapping it
            currentRow = new ItemRow();
            if (seg instanceof WrappedText) {
                currentRow.addItem((WrappedText) seg);
            } else {
                currentRow.addText((TextLine2) seg);
            }
            return;
        }
        if (seg instanceof WrappedText) {
            WrappedText item = (WrappedText) seg;
            // If current line can't fit item...
            if (currentRow.totalWidth + item.width > MainCanvas.screenWidth) {
                pieces.addElement(currentRow);
                currentRow = null;
                addPiece(seg);
                return;
            }
            currentRow.addItem(item);
        } else { // text segment
            int segWidth = ((TextLine2) seg).textWidth;
            // If current line can't fit seg
            if (currentRow.totalWidth + segWidth > MainCanvas.screenWidth) {
                pieces.addElement(currentRow);
                currentRow = null;
                addPiece(seg); // retry on a new row
                return;
            }
            currentRow.addText((TextLine2) seg);
        }
    }

    public final byte processMessages(Vector input) {
        return 0;
    }

    public final void commandAction(Command c, Displayable s) {
        if (s == textBox) {
            if (c.getLabel().equals("\u786e\u5b9a")) {
                editingItem.splitLines(textBox.getString());
                // grow the row if the edited item got taller
                if (items[selectedGroup].maxHeight < editingItem.height) {
                    items[selectedGroup].maxHeight = editingItem.height;
                }
                textBox = null;
                pickingFace = false;
                display.setCurrent(MainCanvas.canvas);
            } else if (c.getLabel().equals("\u8fd4\u56de")) {
                textBox = null;
                pickingFace = false;
                display.setCurrent(MainCanvas.canvas);
            } else if (c.getLabel().equals("\u8868\u60c5")) {
                pickingFace = true;
                display.setCurrent(MainCanvas.canvas);
            }
        }
    }

    public final int[] handlePointer(int[] input) {
        return null;
    }
}
