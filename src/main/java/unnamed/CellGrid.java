/*
 * Builds a scrollable table screen from a text spec and turns key presses and taps into script
 * commands. parse must run first: it reads the options, sizes the cells array and column widths,
 * wraps the header and each cell into TextLine2 objects and raises rowHeight to the tallest cell.
 * keyPressed and handlePointer move the row-major selected index over the rows*cols grid. On
 * confirm or cancel they send commandPrefix plus a cell label or "?", then remove this screen from
 * the script processor's sub-screens. paint nudges scrollX/scrollY toward the selection, then
 * draws the focus bar, grid lines, cells, arrows and soft keys; handlePointer reuses the
 * headerHeight that paint stores.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CellGrid
    implements CanvasScreen
{
  private int rows;
  private int cols;
  private TextLine2[][] cells;
  private int[] colWidths;
  private char align;
  private int rowHeight;
  private boolean rowSelect;
  private boolean drawLines;
  private TextLine2 header;
  /**
   * Horizontal pixel offset added to every column's x; parse sets it to centre a grid narrower
   * than the screen, and scrollToShow later moves it in 16-pixel steps.
   */
  private int scrollX;
  /**
   * Vertical pixel offset; it starts at 0 and scrollToShow never lets it go above 0, so it stays
   * zero or negative.
   */
  private int scrollY;
  public String[] buttons;
  private String commandPrefix = "";
  /**
   * Row-major index of the focused cell: row = selected / cols, column = selected % cols; e.g.
   * with 3 columns, 7 is row 2, column 1.
   */
  private int selected;
  /**
   * While -1, paint draws the full-screen background image first.
   */
  private int background = -1;
  /**
   * Sum of colWidths, set at the end of option parsing; used for centring, the row focus bar and
   * the horizontal grid lines.
   */
  private int totalWidth;
  private boolean noFocus;
  private boolean skipFirstRow;
  public int headerHeight;
  
  public CellGrid()
  {
    // A floor only; parse raises it to the tallest wrapped cell.
    rowHeight = MainCanvas.lineHeight;
    align = 'l';
    noFocus = false;
    skipFirstRow = false;
    drawLines = true;
  }
  
  // Reads the "(option:value)" list in front of '>', then the optional header and the
  // rows ("/"-separated) of cells ("|"-separated, "[tag]" prefix for a command).
  public final boolean parse(String spec)
  {
    int end = spec.indexOf('>');
    // Option scanning skips the first six characters. If no '>' exists the loop never runs; when
    // no ')' remains, indexOf returns -1, pos becomes 0 and the loop ends.
    int pos = 6;
    while ((pos > 0) && (pos < end))
    {
      if (spec.startsWith("(c:", pos))
      {
        String arg = spec.substring(pos + 3, spec.indexOf(')', pos));
        int sep = arg.indexOf('|');
        // (c:left|right): text before the first '|' and text after it become the two soft-key
        // specs.
        buttons = ScriptProcessor.buildButtons(arg.substring(0, sep), arg.substring(sep + 1));
      }
      else if (spec.startsWith("(cells:", pos))
      {
        String arg = spec.substring(pos + 7, spec.indexOf(")", pos));
        int sep = arg.indexOf('*');
        // (cells:R*C) allocates the grid and each column starts two characters wide; it must come
        // before (spl:...), which writes into colWidths, and before (sel:...) and (noFirst), which
        // use rows and cols.
        rows = Integer.parseInt(arg.substring(0, sep));
        cols = Integer.parseInt(arg.substring(sep + 1));
        cells = new TextLine2[rows][cols];
        colWidths = new int[cols];
        for (int i = 0; i < colWidths.length; i++) {
          colWidths[i] = (MainCanvas.charWidth * 2);
        }
      }
      else if (spec.startsWith("(x:", pos))
      {
        commandPrefix = spec.substring(pos + 3, spec.indexOf(')', pos));
      }
      else if (spec.startsWith("(sel:", pos))
      {
        selected = Integer.parseInt(spec.substring(pos + 5, spec.indexOf(")", pos)));
        if (selected > rows * cols - 1) {
          // Clamp to the last cell; e.g. (sel:20) on a 3*4 grid gives 11.
          selected = (rows * cols - 1);
        }
      }
      else if (spec.startsWith("(align:", pos))
      {
        align = spec.charAt(pos + 7);
      }
      else if (spec.startsWith("(spl:", pos))
      {
        String arg = spec.substring(pos + 5, spec.indexOf(")", pos));
        int sep = arg.indexOf('*');
        int column = Integer.parseInt(arg.substring(0, sep));
        int units = Integer.parseInt(arg.substring(sep + 1));
        // (spl:col*units) sets a width in half-character units; e.g. (spl:1*6) makes column 1
        // three characters wide.
        colWidths[column] = (MainCanvas.charWidth * units / 2);
      }
      else if (spec.startsWith("(row)", pos))
      {
        rowSelect = true;
      }
      else if (spec.startsWith("(noFocus)", pos))
      {
        noFocus = true;
      }
      else if (spec.startsWith("(noFirst)", pos))
      {
        skipFirstRow = true;
        // Only a selection still at 0 moves, to the same column of row 1; any other row-0
        // selection is left as is.
        if (selected == 0) {
          selected += cols;
        }
      }
      else if (spec.startsWith("(noline)", pos))
      {
        drawLines = false;
      }
      else if (spec.startsWith("(bg)", pos))
      {
        background = -1;
      }
      // Every option, recognised or not, is passed over by jumping past its ')'.
      pos = spec.indexOf(")", pos) + 1;
    }
    // A spec without a usable (cells:...) option has no grid, so it is rejected.
    if ((cols == 0) || (rows == 0)) {
      return false;
    }
    totalWidth = 0;
    for (int i = 0; i < colWidths.length; i++) {
      totalWidth += colWidths[i];
    }
    if (totalWidth < MainCanvas.screenWidth) {
      // Centre the grid; e.g. screen 240 and total 180 give scrollX 120 - 90 = 30.
      scrollX = (MainCanvas.screenWidth / 2 - totalWidth / 2);
    }
    pos = end + 1;
    // Text between '>' and the first '|' is a header unless the body starts with "|["; without a
    // header, pos stays just after '>'.
    if (!spec.startsWith("|[", end + 1))
    {
      pos = spec.indexOf("|", pos);
      header = new TextLine2();
      // Clears the static TextLine2 flags before wrapping the header; the cells get the same reset
      // below.
      TextLine2.outlineSet = false;
      TextLine2.flashSet = false;
      String headerText = spec.substring(end + 1, pos);
      header.wrapLine(headerText, 0, 1000, '9', '9');
    }
    // The canvas tokenizer keeps its position in shared state, so all row strings are collected
    // into a Vector before each row is re-tokenized on '|'.
    MainCanvas.canvas.tokenize(spec, pos, "/");
    Vector rowTexts = new Vector();
    String token;
    while ((token = MainCanvas.canvas.nextToken()) != null) {
      rowTexts.addElement(token);
    }
    TextLine2.outlineSet = false;
    TextLine2.flashSet = false;
    // Row strings beyond rows are ignored; missing rows leave their cells null.
    for (int row = 0; (row < rows) && (row < rowTexts.size()); row++)
    {
      String rowText = (String)rowTexts.elementAt(row);
      if (rowText.length() > 0)
      {
        int col = 0;
        // Tokenizing starts at index 1, so each row's first character is skipped.
        MainCanvas.canvas.tokenize(rowText, 1, "|");
        do
        {
          String cellText = MainCanvas.canvas.nextToken();
          if (cellText == null) {
            break;
          }
          // An empty cell text leaves a null cell but still uses up a column.
          if (cellText.length() > 0)
          {
            TextLine2 cell = new TextLine2();
            // A leading [tag] becomes the cell's label, the command sent when the cell is
            // confirmed; untagged cells cannot be confirmed.
            if (cellText.charAt(0) == '[')
            {
              int close = cellText.indexOf(']');
              cell.label = cellText.substring(1, close);
              cellText = cellText.substring(close + 1);
            }
            cell.wrapLine(cellText, 0, 1000, '9', '9');
            cells[row][col] = cell;
            if (rowHeight < cell.height) {
              rowHeight = cell.height;
            }
          }
          // Counting stops at cols, so extra cells in a row are dropped.
          col++;
        } while (col < cols);
      }
    }
    if (buttons == null) {
      // Default soft keys when no (c:...) option was given.
      buttons = ScriptProcessor.buildButtons("[]{ok}确定", "[]{del}返回");
    }
    return true;
  }
  
  /**
   * Moves the selection with wraparound: UP/DOWN step by cols, LEFT/RIGHT by one across row ends;
   * e.g. on a 3*4 grid UP from 1 gives 1 + 4*2 = 9. With skipFirstRow, a move that lands in row 0
   * is pushed out of it. Returns -1000 on every path.
   */
  public final int keyPressed(int keyCode)
  {
    int action = MainCanvas.toAction(keyCode);
    if (action == Canvas.UP)
    {
      if (selected >= cols) {
        selected -= cols;
      } else {
        selected += cols * (rows - 1);
      }
      if ((skipFirstRow) && (selected < cols)) {
        selected += cols * (rows - 1);
      }
    }
    else if (action == Canvas.DOWN)
    {
      if (selected < cols * (rows - 1)) {
        selected += cols;
      } else {
        // Bottom row wraps to the same column of the top row; e.g. 10 % 4 = 2.
        selected %= cols;
      }
      if ((skipFirstRow) && (selected < cols)) {
        selected += cols;
      }
    }
    else if (action == Canvas.LEFT)
    {
      selected -= 1;
      if (selected < 0) {
        selected = (cols * rows - 1);
      }
      if ((skipFirstRow) && (selected < cols)) {
        // LEFT into row 0 jumps to the same column of the last row; e.g. on a 3*4 grid 4 goes to
        // 3, then 11.
        selected += cols * (rows - 1);
      }
    }
    else if (action == Canvas.RIGHT)
    {
      selected += 1;
      if (selected > cols * rows - 1) {
        selected = 0;
      }
      if ((skipFirstRow) && (selected < cols)) {
        // RIGHT wrapping to 0 lands on the first cell of row 1.
        selected += cols;
      }
    }
    else if (keyCode == -7)
    {
      // Key code -7 is the right soft key (handlePointer maps it here): cancel sends the prefix
      // plus "?" and closes.
      MainCanvas.sendCommand(commandPrefix + "?");
      MainCanvas.scriptProcessor.subScreens.removeElement(this);
    }
    else if ((action == Canvas.FIRE) || (keyCode == -6))
    {
      if (rowSelect)
      {
        // the first tagged cell of the row is the row's command
        int row = selected / cols;
        // If no cell in the row has a label, nothing is sent and the screen stays open.
        for (int j = 0; j < cells[row].length; j++) {
          if ((cells[row][j] != null) && (cells[row][j].label != null))
          {
            MainCanvas.sendCommand(commandPrefix + cells[row][j].label);
            MainCanvas.scriptProcessor.subScreens.removeElement(this);
            return -1000;
          }
        }
      }
      else if ((cells[(selected / cols)][(selected % cols)] != null) && (cells[(selected / cols)][(selected % cols)].label != null))
      {
        MainCanvas.sendCommand(commandPrefix + cells[(selected / cols)][(selected % cols)].label);
        MainCanvas.scriptProcessor.subScreens.removeElement(this);
      }
    }
    return -1000;
  }
  
  /**
   * Maps a tap to a soft key, one of the 20-pixel scroll arrows at the right edge, or a cell;
   * returns null in every case.
   */
  public final int[] handlePointer(int[] coords)
  {
    if (coords != null) {
      if (MainCanvas.isLeftSoftKey(coords))
      {
        MainCanvas.heldPoint = null;
        keyPressed(-6);
        return null;
      }
      if (MainCanvas.isRightSoftKey(coords))
      {
        MainCanvas.heldPoint = null;
        keyPressed(-7);
        return null;
      }
      if (MainCanvas.hitTest(coords, MainCanvas.screenWidth - 20, 0, 20, 20))
      {
        keyPressed(MainCanvas.canvas.getKeyCode(Canvas.UP));
        MainCanvas.heldPoint = null;
        return null;
      }
      if (MainCanvas.hitTest(coords, MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 30, 20, 20))
      {
        keyPressed(MainCanvas.canvas.getKeyCode(Canvas.DOWN));
        MainCanvas.heldPoint = null;
        return null;
      }
      // Uses the headerHeight stored by the last paint so hit boxes match what was drawn.
      int y = headerHeight;
      for (int m = 0; m < cells.length; m++)
      {
        for (int n = 0; n < cells[m].length; n++) {
          if (cells[m][n] != null)
          {
            int x = scrollX + columnOffset(n);
            if (align == 'r') {
              x += colWidths[n] - cells[m][n].textWidth;
            } else if (align == 'c') {
              x += colWidths[n] / 2 - cells[m][n].textWidth / 2;
            }
            // The hit box covers only the cell's text width, not the whole column, with the same
            // alignment offsets as paint.
            if (MainCanvas.hitTest(coords, x, scrollY + y, cells[m][n].textWidth, rowHeight))
            {
              // first tap selects, second tap on the same cell confirms
              if (selected != m * cols + n) {
                selected = (m * cols + n);
              } else {
                keyPressed(-6);
              }
              return null;
            }
          }
        }
        y += rowHeight;
      }
    }
    return null;
  }
  
  public final byte processMessages(Vector messages)
  {
    return 0;
  }
  
  // Scrolls by 16 pixels towards the focused cell at (x, y).
  private void scrollToShow(int x, int y)
  {
    // x is the focused column's screen x; a column left of the screen scrolls the grid right,
    // never past 0. Only one 16-pixel step is taken per call, so the view catches up over several
    // frames.
    if (x < 0)
    {
      scrollX += 16;
      if (scrollX > 0) {
        scrollX = 0;
      }
    }
    else if (x + colWidths[(selected % cols)] > MainCanvas.screenWidth)
    {
      scrollX -= 16;
    }
    // A focused row at or above the header (and the skipped first row) raises scrollY, capped at
    // 0.
    if (y <= (header == null ? 0 : header.height) + (skipFirstRow ? rowHeight : 0))
    {
      scrollY = (scrollY + 16);
      if (scrollY > 0) {
        scrollY = 0;
      }
    }
    // The bottom 22 pixels are left out of the visible area, here and in paint.
    if (y + rowHeight > MainCanvas.screenHeight - 22) {
      scrollY -= 16;
    }
  }
  
  /**
   * Left edge of a column relative to the grid start, as the sum of the earlier widths;
   * columnOffset(cols) equals totalWidth.
   */
  private int columnOffset(int column)
  {
    int i = 0;
    for (int j = 0; j < column; j++) {
      i += colWidths[j];
    }
    return i;
  }
  
  public final void paint(Graphics g)
  {
    if (background == -1) {
      MainCanvas.canvas.drawBackground(g, "tou7", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
    // Recomputed every frame and kept public for handlePointer.
    headerHeight = (header == null ? 0 : header.height);
    scrollToShow(scrollX + columnOffset(selected % cols), scrollY + rowHeight * (selected / cols) + headerHeight);
    if ((header != null) && (scrollY >= -headerHeight)) {
      header.draw(g, 57, scrollX, scrollY, false);
    }
    int visibleRows;
    // Counts rows whose bottom fits above screenHeight - 22; e.g. scrollY 0, header 20, rowHeight
    // 20, screenHeight 160: 6 gives 140 > 138, so the result is 5.
    for (visibleRows = 0; visibleRows <= rows; visibleRows++) {
      if (scrollY + headerHeight + rowHeight * visibleRows > MainCanvas.screenHeight - 22)
      {
        visibleRows--;
        break;
      }
    }
    if (visibleRows > rows) {
      visibleRows = rows;
    }
    if (!noFocus)
    {
      int focusX = scrollX + columnOffset(selected % cols);
      int focusY = scrollY + rowHeight * (selected / cols) + headerHeight;
      // Focus is drawn only when the selected row index is below visibleRows.
      if (focusY < scrollY + headerHeight + rowHeight * visibleRows)
      {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(2196636);
        if (rowSelect) {
          g.fillRect(scrollX, focusY, totalWidth, rowHeight);
        } else {
          g.fillRect(focusX, focusY, colWidths[(selected % cols)], rowHeight);
        }
      }
    }
    if (drawLines)
    {
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      g.setColor(16777215);
      int top = scrollY + headerHeight;
      // visibleRows + 1 horizontal and cols + 1 vertical lines close the grid.
      for (int line = 0; line <= visibleRows; line++) {
        g.drawLine(scrollX, top + rowHeight * line, scrollX + totalWidth, top + rowHeight * line);
      }
      for (int col = 0; col <= cols; col++) {
        g.drawLine(scrollX + columnOffset(col), top, scrollX + columnOffset(col), top + rowHeight * visibleRows);
      }
    }
    int y = headerHeight;
    int row;
    // row outlives the loop so the down arrow can tell whether rows were cut off.
    for (row = 0; row < cells.length; row++)
    {
      for (int col = 0; col < cells[row].length; col++) {
        if (cells[row][col] != null)
        {
          int x = scrollX + columnOffset(col);
          if (align == 'r') {
            x += colWidths[col] - cells[row][col].textWidth;
          } else if (align == 'c') {
            x += colWidths[col] / 2 - cells[row][col].textWidth / 2;
          }
          cells[row][col].draw(g, 57, x, scrollY + y, false);
        }
      }
      y += rowHeight;
      // y counts from headerHeight, so the header's height is added to the limit when there is a
      // header.
      if (header == null ? y >= rowHeight * visibleRows : y >= rowHeight * visibleRows + header.height) {
        break;
      }
    }
    if (scrollY < 0) {
      // Up arrow while scrolled; frameCount % 4 makes it bob by up to 3 pixels.
      MainCanvas.canvas.drawArrow(g, MainCanvas.screenWidth - 10, MainCanvas.frameCount % 4, 2);
    }
    // Down arrow when the draw loop stopped before the last row.
    if (row < cells.length - 1) {
      MainCanvas.canvas.drawArrow(g, MainCanvas.screenWidth - 10, MainCanvas.screenHeight - 30 - MainCanvas.frameCount % 4, 3);
    }
    if (buttons != null) {
      // Soft-key labels are entries 1 and 3 of buttons.
      MainCanvas.canvas.drawSoftKeys(g, buttons[1], buttons[3], false);
    }
  }
}
