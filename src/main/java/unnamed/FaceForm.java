/*
 * Builds an input screen from a template string and sends the typed text back through Main.submit.
 * parseTemplate keeps the header up to '>' and strips control codes and brace content from the
 * rest. It then reads the header options and builds either a Form of TextFields or one TextBox,
 * and shows it with the OK command. commandAction handles OK by sanitizing each field, checking
 * numeric input, prepending the prefix and submitting. With the (@) option, the emoji command
 * opens FaceCanvas, a grid of 9-cell boxes; picking a cell calls insertFaceCode, which appends a
 * {code} to the first field, and then shows currentScreen again.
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
 * 带表情符号的表单
 */
public final class FaceForm extends Form implements CommandListener {
	/*
	 * 模板格式：第7个字符可为字段个数，之后是括号参数，以>结束
	 * (x:前缀) 提交时加在内容前
	 * (t:标题) 表单标题
	 * (@) 表情选择框
	 * (num-n) 第n个字段为数字输入
	 * (phone-n) 第n个字段为电话号码输入
	 * (box) 使用单个文本框
	 * (长度-n) 第n个字段的最大长度
	 * >之后为各字段，以0x1e分隔；标签与默认值以0x1d分隔；0x1f之后为表单末尾的说明文字
	 * 0x1b及其后一个字符、{}中的内容在解析前删除
	 */

	// 原始模板
	public String rawText;
	
	/**
	 * 去掉控制码和{}内容后的模板
	 */
	public String formattedText;
	
	/**
	 * 前缀
	 */
	public String prefix;
	
	/**
	 * 编辑框
	 */
	public TextField[] fields;
	
	/**
	 * 是否使用单个文本框
	 */
	public boolean useTextBox;
	
	/**
	 * 是否使用表情符号
	 */
	public boolean useFaceGrid;
	
	/**
	 * 是否绘制快捷键提示文字
	 */
	public boolean hasCommandBar = true;
	
	/**
	 * 是否纯数字输入
	 */
	public boolean numericOnly = false;

	// 下面是表情框的
	/**
	 * 插入命令
	 */
	public Command insertCommand = new Command("插入", Command.OK, 1);
	
	/**
	 * 插入是否可用
	 */
	public boolean insertEnabled = false;
	
	/**
	 * 返回命令
	 */
	public Command backCommand = new Command("返回输入", Command.BACK, 2);
	
	/**
	 * 确定命令
	 */
	public Command okCommand = new Command("确定", Command.OK, 1);
	
	/**
	 * 表情命令
	 */
	public Command emojiCommand = new Command("表情", Command.BACK, 2);
	
	/**
	 * 当前显示界面
	 */
	public Displayable currentScreen;
	
	/**
	 * 当前选中的表情编号
	 */
	public int selectedIndex = -1;

	/**
	 * 底部按钮文字的纵向偏移
	 */
	public int scrollOffset = 0;
	
	/**
	 * 表情符号画布
	 */
	public FaceCanvas faceCanvas;

	/**
	 * 表情选择画布
	 */
	private final class FaceCanvas extends FullCanvas {
		/**
		 * paint clamps this to zero or below while the content is taller than the screen; when the
		 * content fits, paint overwrites it with a positive centring offset.
		 */
		public int scroll = 0; // 屏幕向下滚动的像素数

		public int canvasWidth = Main.screenWidth; // 屏幕宽度
		public int cellSize = 19; // 每个方格的尺寸（假定是方的）
		public int boxSize = 59; // 每个方框的尺寸
		public int pageCount = 6; // 方框个数
		/**
		 * Number of boxes per row. For example, a 176-pixel-wide screen gives 176/59 = 2 columns,
		 * and a 240-pixel screen gives 4, which is capped to 3.
		 */
		public int columns = canvasWidth / boxSize > 3 ? 3 : canvasWidth / boxSize; // 每行的方框数，最多3
		/**
		 * With 176 pixels and 2 columns this is (176 - 118) / 2 = 29 pixels on each side.
		 */
		public int originX = (canvasWidth - columns * boxSize) / 2; // 左右空余的像素

		/**
		 * True means the next digit key picks a box (row); false means it picks a cell inside that
		 * box (col).
		 */
		public boolean expectRow = true;

		public int row; // 当前方框编号
		public int col; // 方框内的方格编号
		/**
		 * With 6 boxes in 2 columns: ((6 - 1) / 2 + 1) = 3 box rows, times 59, plus one text line
		 * for the shortcut hint.
		 */
		public int contentHeight = ((pageCount - 1) / columns + 1) * boxSize
				+ Main.fontHeight + 4; // 所有内容的高度

		/**
		 * Reset to -1000 after each handled key, so an old value never matches the -6/-7 checks on
		 * a later call.
		 */
		public int lastKey = -1000; // 屏幕按键最后一次值

		private FaceCanvas() {
			setFullScreenMode(true);
		}

		public final void paint(Graphics g) {
			g.setFont(Main.font);

			// 校正滚动幅值
			if (scroll > 0) {
				scroll = 0;
			}
			// When the content is taller than the screen, this keeps the last row from scrolling
			// above the screen bottom. The centring step below overrides it when everything fits.
			if (scroll < Main.screenHeight - contentHeight
					&& Main.screenHeight < contentHeight) {
				scroll = Main.screenHeight - contentHeight;
			}
			// 如果完全能显示，居中
			if (contentHeight < Main.screenHeight) {
				scroll = (Main.screenHeight - contentHeight) / 2;
			}

			// 全背景
			g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
			g.setColor(0xffffff);
			g.fillRect(0, 0, Main.screenWidth, Main.screenHeight);

			// xy的是画表情的起点坐标
			for (int k = 0; k < pageCount; k++) {
				// Top-left of box k. For example, with 2 columns, k = 3 lands at x = originX + 59
				// and y = 59 + 2 + scroll.
				int x = originX + (k % columns) * boxSize;
				int y = (k / columns) * boxSize + 2 + scroll;

				g.setClip(0, 0, Main.screenWidth, Main.screenHeight);

				// 灰色的外框
				g.setColor(0x5C615D);
				g.drawRect(x - 2, y - 2, boxSize, boxSize);

				// 表情
				for (int j = 0; j < 3; j++)
					for (int i = 0; i < 3; i++) {
						// Face index of cell (i, j) in box k. For example, k = 2, j = 1, i = 2
						// gives 18 + 3 + 2 = 23. The break only leaves the i loop, but every later
						// index is larger, so nothing past faceCount is drawn.
						int fi = (k * 9) + j * 3 + i;
						if (fi >= faceCount) {
							break;
						}
						if (fi < 18) { // 前18个由主画布绘制
							Main.mainCanvas.drawFace(g, x + i * cellSize, y + j
									* cellSize, k * 9 + j * 3 + i, true);
						} else { // 画图表情
							g.setClip(x + i * cellSize, y + j * cellSize,
									cellSize - 1, cellSize - 1);
							// The image is read as a horizontal strip of cells, each cellSize - 1
							// pixels wide. Shifting it left by (fi - 18) slices puts the wanted
							// slice inside the clip; fi = 20, for instance, shifts it by 36
							// pixels.
							g.drawImage(Main.loadImage("face"), x + i * cellSize
									- (fi - 18) * (cellSize - 1), y + j
									* cellSize, Graphics.TOP | Graphics.LEFT);
						}
						// 快捷键显示
						if (selectedIndex >= 0 && row == k
								&& fi != selectedIndex
								&& !expectRow) {
							Main.mainCanvas.drawShortcutDigit(g, x + i * cellSize, y + j
									* cellSize, j * 3 + i + 1);
						}
						// 当前表情方块框
						if (selectedIndex == fi) {
							g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
							g.setColor(0xEC0BE5);
							g.drawRect(x + i * cellSize, y + j * cellSize,
									cellSize - 2, cellSize - 2);
							g.setColor(0x000000);
							g.drawRect(x + i * cellSize - 1, y + j * cellSize
									- 1, cellSize, cellSize);
							g.drawRect(x + i * cellSize + 1, y + j * cellSize
									+ 1, cellSize - 4, cellSize - 4);
						}
					}
			}

			g.setClip(0, 0, canvasWidth, Main.screenHeight);
			g.setColor(0x000000);
			// 显示当前选择的快捷键
			if (hasCommandBar && selectedIndex >= 0) {
				if (showShortcutHint) {
					g.drawString("快捷键是", canvasWidth / 2, contentHeight
							- Main.fontHeight - 2 + scroll,
							Graphics.HCENTER | Graphics.TOP);
					// Two-digit shortcut for the selected cell: box row + 1, then cell col + 1.
					// For example, row 2, col 4 shows "35".
					g.drawString("" + (row + 1) + (col + 1), canvasWidth / 2,
							contentHeight - 5 + scroll, Graphics.HCENTER
									| Graphics.TOP);
				} else {
					g.drawString("当前图标快捷键是" + (row + 1) + (col + 1), 0,
							contentHeight - Main.fontHeight - 2 + scroll,
							Graphics.TOP | Graphics.LEFT);
				}
			}
			// 主界面底部的圆角填充，确定和返回
			int stringWidth = Main.font.stringWidth("确定");
			Main.mainCanvas.fillRoundBox(g, 3, Main.screenHeight - Main.fontHeight - 4,
					stringWidth + 10 + 18, Main.fontHeight + 4);
			Main.mainCanvas.drawFace(g, 8, Main.screenHeight - 19,
					34, false);
			g.setColor(0x000000);
			g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
			g.drawString("确定", 27, Main.screenHeight - Main.fontHeight - 1 + 1
					- scrollOffset, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffffff);
			g.drawString("确定", 26, Main.screenHeight - Main.fontHeight - 1
					- scrollOffset, Graphics.TOP | Graphics.LEFT);
			Main.mainCanvas.fillRoundBox(g, canvasWidth - stringWidth - 13 - 18, Main.screenHeight - Main.fontHeight - 4, stringWidth + 10 + 18, Main.fontHeight + 4);
			Main.mainCanvas.drawFace(g, canvasWidth - 8 + 1 - stringWidth - 18, Main.screenHeight - 19, 35, false);
			
			g.setColor(0x000000);
			g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
			g.drawString("返回", canvasWidth - stringWidth - 8 + 1, Main.screenHeight
					- Main.fontHeight - 1 + 1 - scrollOffset, Graphics.TOP
					| Graphics.LEFT);
			g.setColor(0xffffff);
			g.drawString("返回", canvasWidth - stringWidth - 8, Main.screenHeight
					- Main.fontHeight - 1 - scrollOffset, Graphics.TOP
					| Graphics.LEFT);
		}

		// 数字键先选方框，再选方框内的方格
		public final void keyPressed(int key) {
			// In letterKeyMode, letters on a physical keyboard are mapped to the keypad keys
			// before any other handling.
			this.lastKey = key;
			if (letterKeyMode) {
				// 实体键盘字母转数字
				if (lastKey == 'u')
					lastKey = Canvas.KEY_STAR;
				else if (lastKey == 'j')
					lastKey = Canvas.KEY_POUND;
				else if (lastKey == 'm')
					lastKey = '0';
				else if (lastKey == 'r')
					lastKey = '1';
				else if (lastKey == 't')
					lastKey = '2';
				else if (lastKey == 'y')
					lastKey = '3';
				else if (lastKey == 'f')
					lastKey = '4';
				else if (lastKey == 'g')
					lastKey = '5';
				else if (lastKey == 'h')
					lastKey = '6';
				else if (lastKey == 'v')
					lastKey = '7';
				else if (lastKey == 'b')
					lastKey = '8';
				else if (lastKey == 'n')
					lastKey = '9';
			}

			int gameAction = Main.toGameAction(lastKey);

			// Two digits choose a face. For example, '3' then '5' gives row 2, col 4 and
			// selectedIndex 22, inserts its code and returns to the input screen. The first digit
			// recomputes selectedIndex using the previous col.
			if (lastKey >= '1' && lastKey <= '9') {
				{
					if (expectRow) {
						row = lastKey - '1';
						// Digits above the box count (7 to 9 with 6 boxes) select the last box.
						if (row >= pageCount) { // 防止超出方框数
							row = pageCount - 1;
						}
						expectRow = false;
						selectedIndex = row * 9 + col;
					} else {
						col = lastKey - '1';
						expectRow = true;
						selectedIndex = row * 9 + col;
						if (selectedIndex >= faceCount) {
							selectedIndex = faceCount - 1;
							row = pageCount - 1;
							// Picks col so that row * 9 + col equals faceCount - 1, which selects
							// the last face.
							col = faceCount - row * 9 - 1;
						}
						insertFaceCode();
						Main.show(currentScreen);
					}
					repaint();
					lastKey = -1000;
					return;
				}
			}

			// 上方向键
			if (gameAction == Canvas.UP) {
				// Moves up one cell row and crosses into the box above when leaving a box's top
				// row. For example, with 2 columns, row 3, col 1 becomes row 1, col 7. In the top
				// row of the top boxes only the scroll changes.
				scroll += 5;
				if (row > columns - 1 || col > 2) {
					col -= 3;
					if (col < 0) {
						row -= columns;
						col += 9;
					}
				} else {
					repaint();
					lastKey = -1000;
					return;
				}
			}

			// 下方向键
			if (gameAction == Canvas.DOWN) {
				if (contentHeight > Main.screenHeight)
					scroll -= 5;
				// Moves down one cell row. The move is undone if it passes the last face or if it
				// is already in the bottom box row. From the second-last box row with no box
				// directly below, it jumps to the first box of the last row at col 0.
				col += 3;
				if (row * 9 + col >= faceCount) {
					col -= 3;
				} else {
					if (col > 8) {
						if (row / columns == (pageCount - 1) / columns) {
							col -= 3;
						} else if (row / columns == pageCount / columns - 1) {
							if (row + columns >= pageCount) {
								row = (pageCount / columns) * columns;
								col = 0;
							} else {
								row += columns;
								col -= 9;
							}
						} else {
							row += columns;
							col -= 9;
						}
					}
				}
			}

			// 左方向键
			if (gameAction == Canvas.LEFT) {
				// From a box's left cell column, LEFT moves to the right column of the box to the
				// left. In the leftmost box, col 0 wraps to col 8 of the previous box (row 0 stays
				// put). Cols 3 and 6 go to the rightmost box of the same box row, one cell up; for
				// example, with 3 columns, row 3, col 3 becomes row 5, col 2.
				if (col % 3 == 0) {
					if (row % columns != 0) {
						col += 2;
						row -= 1;
					} else {
						if (col == 0) {
							row -= 1;
							if (row < 0) {
								row = 0;
							} else {
								col = 8;
							}
						} else {
							if (row + columns - 1 >= pageCount) {
								row = pageCount - 1;
							} else {
								row += columns - 1;
							}
							col -= 1;
						}
					}
				} else {
					col -= 1;
				}
			}

			// 右方向键
			if (gameAction == Canvas.RIGHT) {
				// RIGHT does nothing on the last face. Otherwise it mirrors LEFT: it crosses into
				// the next box, or from col 8 of the last box in a row to col 0 of the next box.
				if (row * 9 + col == faceCount - 1) {
					repaint();
					lastKey = -1000;
					return;
				}
				if (col % 3 == 2) {
					if (row % columns != columns - 1) {
						col -= 2;
						row += 1;
					} else {
						if (col == 8) {
							row += 1;
							if (row >= pageCount) {
								row = pageCount - 1;
							} else {
								col = 0;
							}
						} else {
							if (row - columns + 1 < 0) {
								row = 0;
							} else {
								row -= columns - 1;
							}
							col += 1;
						}
					}
				} else {
					col += 1;
				}
			}

			// Only selectedIndex is clamped here; row and col are corrected only in the over-range
			// case.
			selectedIndex = row * 9 + col;
			if (selectedIndex >= faceCount) {
				selectedIndex = faceCount - 1;
				row = pageCount - 1;
				col = 8;
			}
			if (selectedIndex < 0) {
				selectedIndex = 0;
				repaint();
			}

			// Key -7 only returns to the input screen, like the 返回 button drawn at the right. Key
			// -6 or FIRE inserts the face and then returns, like 确定 at the left.
			if (lastKey == -7) {
				Main.show(currentScreen);
			} else if (lastKey == -6 || gameAction == Canvas.FIRE) {
				insertFaceCode();
				Main.show(currentScreen);
			}

			repaint();
			lastKey = -1000;
		}

		/**
		 * The first tap on a cell focuses it, and a second tap on the same cell inserts it. Fixed
		 * 60x30 areas in the bottom corners act as the 确定 and 返回 buttons.
		 */
		public final void pointerPressed(int x, int y) {
			int px[] = new int[2];
			px[0] = x;
			px[1] = y;

			for (int k = 0; k < pageCount; k++) {
				int ox = originX + (k % columns) * boxSize;
				int oy = (k / columns) * boxSize + 2 + scroll;
				for (int j = 0; j < 3; j++)
					for (int i = 0; i < 3; i++) {
						int fi = (k * 9) + j * 3 + i;
						if (fi >= faceCount) {
							break;
						}

						// 区别触碰了哪个表情
						if (Main.hitTest(px, ox + i * cellSize, oy + j * cellSize,
								cellSize - 1, cellSize - 1)) {
							if (selectedIndex != fi) {
								// 聚焦
								selectedIndex = fi;
								row = k;
								col = j * 3 + i;
								repaint();
							} else {
								insertFaceCode();
								Main.show(currentScreen);
							}
							break;
						}
					}
			}

			if (Main.hitTest(px, 0, Main.screenHeight - Main.fontHeight - 4, 60, 30)) {
				// 主界面的确定按钮
				insertFaceCode();
				Main.show(currentScreen);
			} else if (Main.hitTest(px, Main.screenWidth - 60, Main.screenHeight - Main.fontHeight - 4, 60, 30)) {
				// 主界面的返回按钮
				Main.show(currentScreen);
			}
		}

		public final void pointerReleased(int x, int y) {
		}
	}

	/**
	 * Returns the text without characters below 32, including \n and \r. Braces are matched with a
	 * stack of '{' positions. Content that is neither a faceCodes entry nor "faceN" with 0 <= N <
	 * faceCount is replaced with the default face, so "a{xyz}b" becomes "a{:-D}b".
	 */
	private static String sanitizeText(String text) {
		StringBuffer tempText = new StringBuffer(text);
		Vector pendingChars = new Vector();
		for (int i = 0; i < tempText.length(); i++)
			// 去掉换行和控制字符；{}内须为表情名，{. 转为全角句号
			if (tempText.charAt(i) == '\n' || tempText.charAt(i) == '\r'
					|| tempText.charAt(i) < 32) {
				tempText.deleteCharAt(i);
				i--;
			} else if (tempText.charAt(i) == '{') {
				pendingChars.addElement(new Integer(i));
				if (i != tempText.length() - 1 && tempText.charAt(i + 1) == '.') {
					tempText.deleteCharAt(i + 1);
					tempText.insert(i + 1, (char) 12290);
				}
			} else if (tempText.charAt(i) == '}') {
				if (pendingChars.size() == 0) {
					// A stray '}' is deleted, and i steps back so the character that moves into
					// this slot is still checked.
					tempText.deleteCharAt(i); // 没有对应的{，删除
					i--;
				} else {
					int begin = ((Integer) pendingChars.lastElement())
							.intValue();
					pendingChars.removeElementAt(pendingChars.size() - 1);
					String pendingContent = tempText.toString().substring(
							begin + 1, i);
					boolean legal = false;
					for (int j = 0; j < Main.faceCodes.length; j++) {
						if (pendingContent.equals(Main.faceCodes[j])) {
							legal = true;
							break;
						}
					}

					try {
						// "face" followed by no digits or by non-digits makes parseInt throw, and
						// the content is then treated as unknown.
						if (pendingContent.startsWith("face")) {
							int number = Integer.parseInt(pendingContent
									.substring(4));
							if (number >= 0 && number < faceCount) {
								legal = true;
							}
						}
					} catch (NumberFormatException ee) {
						legal = false;
					}

					if (!legal) { // 不认识的表情替换为默认表情
						tempText.delete(begin, i + 1);
						tempText.insert(begin, "{:-D}");
						// "{:-D}" is five characters, so begin + 4 is its '}', and the loop
						// carries on after it.
						i = begin + 4; // i 执行到}
					}
				}
			}

		// 删除未配对的{
		while (pendingChars.size() > 0) {
			// Deleting from the last pending position backwards leaves the stored indices of
			// earlier '{' still valid.
			tempText.deleteCharAt(((Integer) pendingChars.lastElement())
					.intValue());
			pendingChars.removeElementAt(pendingChars.size() - 1);
		}

		return tempText.toString();
	}

	// 取括号内 -n 形式的字段序号，默认为 0
	private static int parseFieldIndex(String expr, int ptr) {
		// Reads only the two characters before the first ')' at or after ptr. "(num-2)" gives 2
		// and "(num)" gives 0, so only single-digit indexes work.
		int ret = 0;
		int index = expr.indexOf(')', ptr) - 1;
		if (expr.charAt(index) >= '0' && expr.charAt(index) <= '9'
				&& expr.charAt(index - 1) == '-') {
			ret = expr.charAt(index) - '0';
		}
		return ret;
	}

	public final void insertFaceCode() {
		// Faces below 18 are written by their faceCodes name; later ones as "faceN" with N = index
		// - 18, so index 25 becomes "{face7}". If the result is longer than the field's max size,
		// the field is left unchanged.
		String tempText = fields[0].getString() + "{";
		if (selectedIndex < 18) {
			tempText = tempText + Main.faceCodes[selectedIndex];
		} else {
			tempText = tempText + "face" + (selectedIndex - 18);
		}
		tempText = tempText + "}";
		if (tempText.length() <= fields[0].getMaxSize()) {
			fields[0].setString(tempText);
		}
	}

	public final void parseTemplate(String text) {
		rawText = text;
		int start = 0;
		int end = 0;
		int maxSize = 32;
		String title = "";
		String caption = null;
		boolean inBraces = false;

		// 模板头以>结束
		end = text.indexOf(">");
		// 界面标签（文本）
		String caption_text = text.substring(0, end + 1);

		// 去掉0x1b控制码及{}中的内容
		StringBuffer contentText = new StringBuffer(text.substring(end + 1));
		// ESC removes itself and the character after it. From '{' up to the matching '}', every
		// character is deleted, braces included, so "a{x}b" becomes "ab". Only the part after '>'
		// is filtered.
		for (int i = 0; i < contentText.length(); i++) {
			if (contentText.charAt(i) == 27) {
				contentText.deleteCharAt(i);
				contentText.deleteCharAt(i);
				i--;
			} else if (contentText.charAt(i) == '{') {
				inBraces = true;
			} else if (contentText.charAt(i) == '}') {
				inBraces = false;
				contentText.deleteCharAt(i);
				i--;
			}
			// {}中的内容删除
			if (inBraces) {
				contentText.deleteCharAt(i);
				i--;
			}
		}

		text = caption_text + contentText.toString();
		// formattedText is the stripped copy used to rebuild after bad numeric input. The back
		// command rebuilds from rawText instead.
		formattedText = text;
		end = text.indexOf('>');

		// 第7个字符为字段个数
		if (text.charAt(6) > '0' && text.charAt(6) <= '9') {
			start = 7;
			fields = new TextField[text.charAt(6) - '0'];
		} else {
			start = 6;
			fields = new TextField[1];
		}

		for (int i = 0; i < fields.length; i++) {
			// Every field starts unconstrained with room for 500 characters; the options below may
			// narrow this.
			fields[i] = new TextField("", "", 500, 0);
		}

		numericOnly = false;
		boolean usePhone = false;

		// Each pass handles the option at start and then jumps just past the next ')'.
		while (start >= 0 && start < end) {
			if (text.startsWith("(x:", start)) {
				prefix = text
						.substring(start + 3, text.indexOf(')', start));
			} else if (text.startsWith("(t:", start)) {
				title = text.substring(start + 3, text.indexOf(')', start));
			} else if (text.startsWith("(@)", start)) {
				useFaceGrid = true;
			} else if (text.startsWith("(num", start)) {
				fields[parseFieldIndex(text, start)]
						.setConstraints(TextField.NUMERIC);
				numericOnly = true;
			} else if (text.startsWith("(phone", start)) {
				fields[parseFieldIndex(text, start)]
						.setConstraints(TextField.PHONENUMBER);
				usePhone = true;
			}
			else if (text.startsWith("(box)", start)) {
				useTextBox = true;
			} else if (text.startsWith("(", start)) {
				// Any other bracket is a length, "(n)" or "(n-k)". For example, "(20-1)" gives
				// field 1 a max of 20. The last length seen also sizes the TextBox.
				int dashIndex = text.indexOf('-', start); // 英文减号
				if (dashIndex < 0 || dashIndex > text.indexOf(')', start)) {
					dashIndex = text.indexOf(')', start);
				}
				int maxleng = Integer.parseInt(text.substring(start + 1,
						dashIndex));
				fields[parseFieldIndex(text, start)].setMaxSize(maxleng);
				maxSize = maxleng;
			}

			// 跳到下一个括号之后
			start = text.indexOf(')', start);
			start++;
		}

		if (!useTextBox) {
			// 0x1f之后的文字作为表单末尾的说明
			int capend = text.indexOf(31, end);
			if (capend > 0) {
				caption = text.substring(capend + 1);
				text = text.substring(0, capend);
			}

			// Splits the body on 0x1e; each token is a label, optionally followed by 0x1d and a
			// default value. A token starting with 0x1d has m = 0 and is used whole as the label.
			// Tokens beyond the field count are ignored.
			Main.mainCanvas.startTokens(text, end + 1, "\u001e");
			int k = 0;
			String token;
			while ((token = Main.mainCanvas.nextToken()) != null) {
				int m = token.indexOf(29);
				if (m > 0) {
					fields[k].setLabel(token.substring(0, m));
					// 临时取消约束以写入默认值
					int _cons = fields[k].getConstraints();
					// MIDP setString throws when the text breaks the field's constraints, so the
					// constraints are lifted while the default is written.
					fields[k].setConstraints(TextField.ANY);
					fields[k].setString(token.substring(m + 1));
					fields[k].setConstraints(_cons);
				} else {
					fields[k].setLabel(token);
				}
				if (++k == fields.length) {
					break;
				}
			}

			// The screen shown is this new Form, not this object; this object only listens for its
			// commands.
			Form form = new Form(title);
			for (int i = 0; i < fields.length; i++) {
				form.append(fields[i]);
			}

			if (caption != null) {
				form.append(caption);
			}

			if (useFaceGrid) {
				faceCanvas = new FaceCanvas();
				new StringItem("", "");
				form.addCommand(emojiCommand);
				// Selection starts on face 0, so the canvas opens with a highlighted cell.
				selectedIndex = 0;
			}
			currentScreen = form;
		} else {
			// The size defaults to 32 unless a length option was given. A phone option takes
			// precedence over a numeric one. The body is the title, with an optional default after
			// 0x1d.
			TextBox textBox = new TextBox(title, "", maxSize, 0);
			if (usePhone) {
				textBox.setConstraints(TextField.PHONENUMBER);
			} else if (numericOnly) {
				textBox.setConstraints(TextField.NUMERIC);
			}

			text = text.substring(end + 1);
			int index = text.indexOf(0x1d);
			if (index > 0) {
				textBox.setTitle(text.substring(0, index));
				textBox.setString(text.substring(index + 1));
			} else {
				textBox.setTitle(text);
			}
			currentScreen = textBox;
		}

		// 统一UI框架的底部
		currentScreen.addCommand(okCommand);
		currentScreen.setCommandListener(this);
		Main.show(currentScreen);
	}

	/**
	 * On OK, the main canvas is shown first and the field texts are sanitized and joined with
	 * 0x1e. An empty result with a prefix starting with "chatfb" submits nothing. On a non-digit
	 * in numeric input, the template is rebuilt from formattedText and shown again with fresh
	 * fields. An empty text after the prefix is submitted as "?".
	 */
	public final void commandAction(Command c, Displayable d) {
		if (d == currentScreen) {
			if ("确定".equals(c.getLabel())) {
				Main.show(Main.mainCanvas);
				// 修剪、规范格式
				String result = null;
				if (useTextBox) {
					TextBox tb = (TextBox) currentScreen;
					result = sanitizeText(tb.getString());
				} else {
					result = sanitizeText(fields[0].getString());
					for (int i = 1; i < fields.length; i++) {
						result += "\u001e"
								+ sanitizeText(fields[i].getString());
					}
				}
				if ("".equals(result) && prefix.startsWith("chatfb")) {
					return;
				}

				// 数字字段含非数字时重新显示模板
				// Only the numeric fields are checked, or the whole text of a TextBox.
				String digits = useTextBox ? result : "";
				for (int i = 0; !useTextBox && i < fields.length; i++) {
					if (fields[i].getConstraints() == TextField.NUMERIC) {
						digits += sanitizeText(fields[i].getString());
					}
				}
				if (numericOnly && digits.length() > 0) {
					boolean exixtErrChar = false;
					for (int i = 0; i < digits.length(); i++) {
						if (digits.charAt(i) < '0' || digits.charAt(i) > '9') {
							exixtErrChar = true;
							parseTemplate(formattedText);
							break;
						}
					}
					if (exixtErrChar) {
						return;
					}
				}

				result = prefix + result; // prefix可能为空
				if ("".equals(result)) {
					// 内容为空时提交?
					result = "?";
					Main.submit(result);
					return;
				}
				Main.submit(result);
			}

			// Inserts a face code only while insertEnabled is set.
			if (insertCommand.equals(c) && insertEnabled) {
				insertFaceCode();
				return;
			}
			if (backCommand.equals(c)) {
				// Rebuilding replaces every field, so the first field's text is saved before the
				// call and written back after it.
				String text = fields[0].getString();
				parseTemplate(rawText); // 拷贝一份模板
				fields[0].setString(text); // 把原来的内容装回模板
				selectedIndex = -1; // 当前项的指针
				return;
			}
			if (emojiCommand.equals(c)) {
				Main.show(faceCanvas);
				faceCanvas.repaint();
				// Resetting expectRow means the next digit on the canvas picks a box again.
				faceCanvas.expectRow = true;
				return;
			}
		}
	}

	/**
	 * 54 faces fill 6 boxes of 9 cells. Indexes 0 to 17 use faceCodes and the rest come from the
	 * image strip as face0 to face35.
	 */
	public static int faceCount = 54;

	public FaceForm() {
		super(null);
		// prefix starts empty so commandAction can test and prepend it even when the template has
		// no (x:) option.
		prefix = "";
		Main.pendingForm = null;
	}

	/**
	 * True draws the shortcut as two centred lines; false draws one left-aligned line.
	 */
	public boolean showShortcutHint = false;
	public boolean letterKeyMode = false;
}
