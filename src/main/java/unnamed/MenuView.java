package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuView implements CanvasScreen {
	public int top;
	public int bottom;
	public int left;
	public int width;
	public Vector items;
	public int gridY;
	public boolean autoScroll = false;
	public int totalHeight;
	public int scrollIndex;
	public int lastIndex;
	public int fixedCount;
	public int panelStyle;
	public int scrollStep;
	public int visibleCount;
	public MenuView subMenu;
	public int cursor;
	public int points;
	public String backCommand;
	public String nextCommand;
	public String prefix = "";
	public String tou;
	public boolean animating = false;
	public String buttonLabel;
	public int animCounter = 2;
	public int animVisible;
	public boolean isServerList;
	public TextLine2 headerEntry;
	public char alignment;
	public String[] subItems;
	public int headerHeight;
	public boolean headerShifted;
	public int menuType;
	public byte softKeyType;
	public String[] softKeyLabels;
	public String bottomText;
	public boolean allowBack;
	public char menuLevel;
	public String pointsLabel = null;
	public int nextNumber;
	public int downArrowY;
	public boolean showChannelTabs;
	public boolean showPortrait;
	public int offsetY;
	public int upArrowY;
	public static SpriteSheet arrowSprite;

	public MenuView(int type) {
		super();
		this.menuType = type;
		this.headerEntry = null;
		this.alignment = 'm';
		this.headerShifted = false;
		this.width = MainCanvas.screenWidth - 20;
		this.tou = null;
		this.items = new Vector();
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		int fixedHeight = 0;
		if (this.tou != null) {
			MainCanvas.canvas.drawBackground(g, this.tou, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		}
		if (this.headerEntry != null && !this.headerShifted) {
			this.top += this.headerHeight;
			this.headerShifted = true;
		}
		int y;
		if (this.bottom - this.top > 100) {
			y = this.top - 74;
		} else {
			y = this.bottom - 176;
		}
		if (y < 0) {
			y = 0;
		}
		if (this.showPortrait) {
			// day and night variants of the decoration
			if (MainCanvas.currentHour >= 6 && MainCanvas.currentHour < 18) {
				g.drawImage(MainCanvas.getImage("mm1"), this.left + this.width - 136, y, 20);
				if (MainCanvas.frameCount % 50 < 3) {
					g.drawImage(MainCanvas.getImage("mmy1"), this.left + this.width - 136 + 58, y + 42, 20);
				}
			} else {
				g.drawImage(MainCanvas.getImage("mm2"), this.left + this.width - 136, y, 20);
				if (MainCanvas.frameCount % 50 < 3) {
					g.drawImage(MainCanvas.getImage("mmy2"), this.left + this.width - 136 + 52, y + 39, 20);
				}
			}
		}
		if (this.headerEntry != null) {
			this.headerEntry.scrollState = 0;
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			int clipW = this.width;
			int clipX = this.left;
			int textX = this.left;
			switch (this.alignment) {
			case 'c':
				textX = this.left + (this.width - this.headerEntry.textWidth) / 2;
				break;
			case 'l':
				clipW = this.headerEntry.textWidth;
				break;
			case 'r':
				clipX = this.left + (this.width - this.headerEntry.textWidth);
				clipW = this.headerEntry.textWidth;
				textX = clipX;
				break;
			default:
				break;
			}
			if (!this.showChannelTabs) {
				if (this.panelStyle != -1 && this.panelStyle != -3) {
					MainCanvas.canvas.drawPanel(g, clipX - 5, this.top - this.headerHeight - 4, clipW + 10, this.headerHeight);
				}
				if (this.headerEntry.textWidth > this.width) {
					this.headerEntry.clipWidth = this.width;
					this.headerEntry.draw(g, 16777215, this.left, this.top - this.headerHeight, true);
				} else {
					this.headerEntry.clipWidth = clipW;
					this.headerEntry.draw(g, 16777215, textX, this.top - this.headerHeight, false);
				}
			} else {
				// channel tabs above the menu
				clipX = this.left - 5;
				String s = null;
				for (int i = 0; i < MainCanvas.channelCodes.length; ++i) {
					if (MainCanvas.channelCodes[i].equals(MapScreen.currentTab)) {
						if (i < 5) {
							s = MainCanvas.channelNames[i].substring(MainCanvas.channelNames[i].indexOf("-") + 1);
						} else {
							s = MainCanvas.channelNames[i];
						}
					}
				}
				int textW = MainCanvas.font.stringWidth(s);
				int w;
				int remainder;
				if (textW > (this.width + 10) / 6) {
					w = (this.width + 10 - textW) / 6;
					remainder = this.width + 9 - w * 6;
				} else {
					w = (this.width + 10) / 7;
					remainder = this.width + 9 - w * 6;
				}
				int h = MainCanvas.lineHeight + 4;
				for (int i = 0; i < MainCanvas.channelCodes.length; ++i) {
					String label;
					if (i < 5) {
						label = MainCanvas.channelNames[i].substring(MainCanvas.channelNames[i].indexOf("-") + 1);
					} else {
						label = MainCanvas.channelNames[i];
					}
					if (MainCanvas.channelCodes[i].equals(MapScreen.currentTab)) {
						int labelW = MainCanvas.font.stringWidth(MainCanvas.channelNames[i]);
						MainCanvas.canvas.drawPanel(g, clipX, this.top - h - 5, w + remainder + 1, h + 5);
						g.setColor(16777215);
						g.setClip(clipX, this.top - h - 5, w + remainder, h + 5);
						g.drawString(MainCanvas.channelNames[i], clipX + (w + remainder - labelW) / 2 + 2, this.top - h, 20);
						clipX += w + remainder;
					} else {
						int labelW = MainCanvas.font.stringWidth(label);
						MainCanvas.canvas.drawPanel(g, clipX, this.top - h, w + 1, h);
						g.setClip(clipX, this.top - h, w, h);
						g.drawString(label, clipX + (w - labelW) / 2, this.top - h + 2, 20);
						clipX += w;
					}
				}
			}
		}
		if (this.panelStyle == 100) {
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setColor(5786911);
			g.fillRect(this.left - 5, this.top - 2, this.width + 10, this.bottom - this.top + 2);
			g.setColor(16710297);
			g.drawRect(this.left - 5, this.top - 2, this.width + 10, this.bottom - this.top + 2);
		} else if (this.panelStyle == -3) {
			MainCanvas.canvas.drawBackground(g, "tou5", this.left, this.top - 2, this.width, this.bottom - this.top + 2);
		} else if (this.panelStyle != -1) {
			MainCanvas.canvas.drawPanel(g, this.left - 5, this.top - 2, this.width + 10, this.bottom - this.top + 4);
		}
		this.offsetY = 0;
		int i;
		TextLine2 ms;
		if (this.menuType == 8) {
			g.setClip(this.left, this.top, this.width, this.bottom - this.top);
			this.visibleCount = 0;
			for (i = 0; i < this.fixedCount; ++i) {
				ms = (TextLine2) this.items.elementAt(i);
				ms.clipWidth = this.width;
				ms.draw(g, 0, this.left, this.top + this.offsetY, i == this.cursor + this.fixedCount && (this.menuType == 3 || this.menuType == 8) && ms.textWidth > this.width / 2);
				this.offsetY += ms.height;
			}
			fixedHeight = this.offsetY;
			if (i < this.scrollIndex) {
				i = this.scrollIndex;
			}
			this.gridY = this.top + this.offsetY;
			while (this.offsetY < this.bottom - this.top) {
				++this.visibleCount;
				if (i >= this.items.size()) {
					break;
				}
				ms = (TextLine2) this.items.elementAt(i);
				ms.clipWidth = this.width;
				if (this.top + this.offsetY + ms.height > this.bottom) {
					break;
				}
				g.setClip(this.left, this.top, this.width, this.bottom - this.top);
				ms = (TextLine2) this.items.elementAt(i);
				if (i == this.cursor + this.fixedCount) {
					g.setColor(11112142);
					g.fillRect(this.left, this.top + this.offsetY, this.width, ms.height);
					if (ms.owner != null) {
						MenuView m1 = ms.owner;
						m1.top = MainCanvas.screenHeight - 28 - m1.totalHeight;
						m1.bottom = MainCanvas.screenHeight - 28;
						m1.paint(g);
					}
				}
				ms.clipWidth = this.width * 3 / 4 - 12;
				y = this.top + this.offsetY;
				ms.draw(g, 0, this.left, this.top + this.offsetY, i == this.cursor + this.fixedCount);
				this.offsetY += ms.height;
				g.setColor(0);
				g.drawString(ms.label, this.width * 3 / 4 + 1, y + ms.height / 2 - MainCanvas.lineHeight / 2 + 1, 20);
				g.setColor(16777215);
				g.drawString(ms.label, this.width * 3 / 4, y + ms.height / 2 - MainCanvas.lineHeight / 2, 20);
				g.setClip(0, 0, this.width, MainCanvas.screenHeight);
				if (ms.hidden) {
					if (ms.linkId > 0) {
						MainCanvas.canvas.drawIcon(g, this.width * 3 / 4 + 15, y + ms.height / 2 - 9, 43, false);
					}
					if (this.points > 0) {
						MainCanvas.canvas.drawIcon(g, this.width * 3 / 4 + 30, y + ms.height / 2 - 9, 44, false);
					}
				}
				this.lastIndex = i;
				++i;
			}
			if (this.pointsLabel == null) {
				this.pointsLabel = "\u70b9\u6570: ";
			}
			g.setColor(0);
			g.drawString(this.pointsLabel + this.points, MainCanvas.screenWidth / 2 + 1, MainCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
			g.setColor(16777215);
			g.drawString(this.pointsLabel + this.points, MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
		} else if (this.animating) {
			// reveal the items one by one
			++this.animCounter;
			if (this.animCounter >= 0) {
				if (this.animVisible < this.items.size()) {
					if (this.offsetY <= this.bottom - this.top) {
						++this.animVisible;
					}
				} else {
					this.animating = false;
				}
				this.animCounter = 0;
			}
			for (i = 0; i < this.animVisible; ++i) {
				ms = (TextLine2) this.items.elementAt(i);
				ms.scrollState = 1;
				ms.scrollX = 1000;
				ms.clipWidth = this.width;
				if (this.offsetY + ms.height > this.bottom - this.top) {
					break;
				}
				ms.draw(g, 0, this.left, this.top + this.offsetY, i == this.cursor + this.fixedCount && (this.menuType == 3 || this.menuType == 8) && ms.textWidth > this.width);
				this.offsetY += ms.height;
			}
			this.lastIndex = this.items.size() - 1;
		} else {
			this.gridY = -1000;
			for (i = 0; i < this.fixedCount; ++i) {
				ms = (TextLine2) this.items.elementAt(i);
				g.setClip(this.left, this.top, this.width, this.bottom - this.top);
				ms.draw(g, 16777215, this.left, this.top + this.offsetY, ms.textWidth > ms.clipWidth);
				this.offsetY += ms.height;
			}
			this.gridY = this.top + this.offsetY;
			if (i < this.scrollIndex) {
				i = this.scrollIndex;
			}
			boolean scrollingFound = false;
			this.visibleCount = 0;
			boolean reachedEnd = false;
			while (this.offsetY <= this.bottom - this.top) {
				if (i == this.items.size()) {
					reachedEnd = true;
					break;
				}
				++this.visibleCount;
				ms = (TextLine2) this.items.elementAt(i);
				if (!this.autoScroll) {
					ms.scrollState = 0;
				}
				if (ms.scrollState == 1) {
					scrollingFound = true;
				}
				// only the first waiting line starts scrolling
				if (ms.scrollState == 2 && !scrollingFound) {
					ms.scrollState = 1;
					scrollingFound = true;
				}
				if (this.top + this.offsetY + ms.height > this.bottom) {
					break;
				}
				g.setClip(this.left, this.top, this.width, this.bottom - this.top);
				if (i == this.cursor + this.fixedCount && (this.menuType == 3 || this.menuType == 31 || this.menuType == 8)) {
					g.setColor(11112142);
					g.fillRect(this.left, this.top + this.offsetY, this.width, ms.height);
				}
				ms.clipWidth = this.width;
				ms.draw(g, 0, this.left, this.top + this.offsetY, i == this.cursor + this.fixedCount && (this.menuType == 3 || this.menuType == 8) && ms.textWidth > ms.clipWidth);
				this.offsetY += ms.height;
				this.lastIndex = i;
				++i;
			}
			if (!reachedEnd) {
				--this.visibleCount;
			}
			if (!scrollingFound) {
				this.autoScroll = false;
			}
		}
		if (this.bottomText != null) {
			MainCanvas.canvas.drawPanel(g, this.left - 5, this.bottom - 1, this.width + 10, MainCanvas.lineHeight + 6);
			g.setColor(14180222);
			g.fillRect(this.left, this.bottom + 2, this.width, MainCanvas.lineHeight);
			g.setColor(16777215);
			g.drawString(this.bottomText, MainCanvas.screenWidth / 2, this.bottom + 2, Graphics.TOP | Graphics.HCENTER);
			this.buttonLabel = MainCanvas.getConfig("button");
			if (this.buttonLabel == null || "".equals(this.buttonLabel)) {
				this.buttonLabel = "15";
			}
			if (arrowSprite == null) {
				arrowSprite = MapWalker.lookupSprite(this.buttonLabel);
			} else {
				arrowSprite.drawFrame(g, MainCanvas.screenWidth - 33, this.bottom + 2 + 12, 0, MainCanvas.frameCount);
			}
		}
		this.upArrowY = -1000;
		this.downArrowY = -1000;
		if (this.totalHeight > this.bottom - this.top && this.menuType != 6) {
			i = MainCanvas.frameCount % 4;
			if (!this.animating) {
				if (this.scrollIndex > this.fixedCount) {
					this.upArrowY = this.top + fixedHeight - i + 3;
					MainCanvas.canvas.drawArrow(g, this.width, this.upArrowY, 2);
				}
				if (this.lastIndex < this.items.size() - 1) {
					this.downArrowY = this.bottom - 12 + i;
					MainCanvas.canvas.drawArrow(g, this.width, this.downArrowY, 3);
				}
			}
		}
		if (this.softKeyLabels != null) {
			MainCanvas.canvas.drawSoftKeys(g, this.softKeyLabels[1], this.softKeyLabels[3], this.softKeyType == 2);
		}
		if (this.subMenu != null) {
			this.subMenu.paint(g);
		}
		TextLine2.outlined = false;
		TextLine2.flashing = false;
	}

	public final int keyPressed(int keyCode) {
		if (this.menuType != 8) {
			MainCanvas.minusPressed = false;
			MainCanvas.plusPressed = false;
		}
		int key = MainCanvas.toAction(keyCode);
		if (this.autoScroll) {
			this.autoScroll = false;
		} else if (this.animating) {
			this.animating = false;
		} else if (this.subMenu != null) {
			if (keyCode == -7) {
				this.subMenu = null;
			} else if (keyCode == -6 || key == Canvas.FIRE) {
				String s = this.prefix;
				if (this.menuType == 3) {
					TextLine2 ms = (TextLine2) this.items.elementAt(this.cursor + this.fixedCount);
					s += ms.label;
				}
				TextLine2 ms;
				ms = (TextLine2) this.subMenu.items.elementAt(this.subMenu.cursor + this.subMenu.fixedCount);
				ms.label = expandMps(ms.label);
				s = s + ms.label;
				MainCanvas.sendCommand(s);
				this.subMenu = null;
				MainCanvas.scriptProcessor.menuLocked = false;
				MainCanvas.scriptProcessor.subScreens.removeElement(this);
			} else {
				navigateMenu(this.subMenu, key);
			}
		} else if (this.menuType == 8) {
			if (keyCode == -7) {
				if (this.menuLevel > '\u0000') {
					goBack(this, this.menuLevel);
				}
				MainCanvas.sendCommand("cl");
				MainCanvas.scriptProcessor.subScreens.removeElement(this);
				MainCanvas.scriptProcessor.menuLocked = false;
			} else if (keyCode == -6) {
				String s = this.prefix + " ";
				for (int i = this.fixedCount; i < this.items.size(); ++i) {
					TextLine2 ms = (TextLine2) this.items.elementAt(i);
					s = s + ms.linkId + ",";
				}
				MainCanvas.sendCommand(s);
				MainCanvas.scriptProcessor.subScreens.removeElement(this);
				MainCanvas.scriptProcessor.menuLocked = false;
			} else {
				this.handlePointsKey(key, (TextLine2) this.items.elementAt(this.cursor + this.fixedCount));
			}
		} else if (this.menuType != 3 && this.menuType != 31) {
			if (key == 1) {
				if (this.totalHeight > this.bottom - this.top && this.scrollIndex > 0) {
					--this.scrollIndex;
				}
			} else if (key == 6) {
				if (this.totalHeight > this.bottom - this.top && this.lastIndex < this.items.size() - 1) {
					++this.scrollIndex;
				}
			} else if (key == 2) {
				if (this.scrollIndex > 0) {
					// page up: walk back until a screen's height is filled
					this.lastIndex = this.scrollIndex - 1;
					int n = 0;
					do {
						if (this.lastIndex < 0) {
							return -1000;
						}
						TextLine2 ms = (TextLine2) this.items.elementAt(this.lastIndex);
						n += ms.height;
						if (n > this.bottom - this.top) {
							this.scrollIndex = this.lastIndex + 1;
							return -1000;
						}
						--this.lastIndex;
					} while (this.lastIndex >= 0);
					this.scrollIndex = 0;
				} else if (this.backCommand != null) {
					MapScreen.currentTab = this.backCommand;
					MainCanvas.sendCommand(this.backCommand);
					this.backCommand = null;
					MainCanvas.scriptProcessor.subScreens.removeElement(this);
					MainCanvas.scriptProcessor.menuLocked = false;
				}
			} else if (key == 5) {
				if (this.lastIndex < this.items.size() - 1) {
					this.scrollIndex = this.lastIndex + 1;
					if (this.scrollIndex > this.items.size() - this.offsetY / MainCanvas.lineHeight) {
						this.scrollIndex = this.items.size() - this.offsetY / MainCanvas.lineHeight + 1;
					}
				} else if (this.nextCommand != null) {
					MapScreen.currentTab = this.nextCommand;
					MainCanvas.sendCommand(this.nextCommand);
					this.backCommand = null;
					MainCanvas.scriptProcessor.subScreens.removeElement(this);
					MainCanvas.scriptProcessor.menuLocked = false;
				}
			} else if (this.softKeyLabels == null && this.menuType == 2) {
				if (this.menuLevel > '\u0000') {
					goBack(this, this.menuLevel);
				}
				MainCanvas.scriptProcessor.subScreens.removeElement(this);
				MainCanvas.scriptProcessor.menuLocked = false;
			} else if (this.softKeyLabels != null) {
				if (this.softKeyLabels[1] != null && keyCode == -6) {
					if (this.subItems != null) {
						this.subMenu = MainCanvas.scriptProcessor.addMenu(this.buildOptionsString(), false);
					} else {
						this.execute(this.prefix + this.softKeyLabels[0]);
					}
				} else if (this.softKeyLabels[3] != null && keyCode == -7) {
					this.execute(this.prefix + this.softKeyLabels[2]);
				}
			}
		} else if (keyCode == -7) {
			if (!this.allowBack && (!this.isServerList || (this.isServerList && this.menuLevel > 'a'))) {
				goBack(this, this.menuLevel);
				MainCanvas.scriptProcessor.subScreens.removeElement(this);
			} else {
				MainCanvas.scriptProcessor.subScreens.removeElement(this);
			}
		} else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			// number keys select items directly
			int i;
			if (this.nextNumber == 11 && keyCode == Canvas.KEY_NUM0) {
				i = 9;
			} else {
				i = keyCode - Canvas.KEY_NUM1;
			}
			this.selectItem(i);
		} else if (keyCode == -6 || key == Canvas.FIRE) {
			if (this.allowBack) {
				CharacterSelectScreen.state = 0;
				MainCanvas.inputDelay = 60;
			}
			this.selectItem(this.cursor);
		} else {
			navigateMenu(this, key);
		}
		return -1000;
	}

	public final int[] handlePointer(int[] keys) {
		if (keys != null) {
			int i;
			if (this.showChannelTabs) {
				int x = this.left - 5;
				int w = (this.width + 10 - 26 + 5) / 6;
				int h = MainCanvas.lineHeight + 4;
				for (i = 0; i < MainCanvas.channelCodes.length; ++i) {
					if (MainCanvas.channelCodes[i].equals(MapScreen.currentTab)) {
						x += w + 26 - 1;
					} else {
						if (MainCanvas.hitTest(keys, x, this.top - h, w, h)) {
							MainCanvas.scriptProcessor.subScreens.removeElement(this);
							MainCanvas.sendCommand("\u001c" + MainCanvas.channelCodes[i]);
							MapScreen.currentTab = String.valueOf(MainCanvas.channelCodes[i]);
							return null;
						}
						x += w - 1;
					}
				}
			}
			if (MainCanvas.isLeftSoftKey(keys) && this.menuType != 5) {
				MainCanvas.heldPoint = null;
				this.keyPressed(-6);
				return null;
			}
			if (MainCanvas.isRightSoftKey(keys) && this.menuType != 5) {
				MainCanvas.heldPoint = null;
				this.keyPressed(-7);
				return null;
			}
			if (this.upArrowY >= 0 && MainCanvas.hitTest(keys, MainCanvas.screenWidth - 40, this.upArrowY - 10, 40, 28)) {
				this.keyPressed(MainCanvas.canvas.getKeyCode(Canvas.LEFT));
				MainCanvas.heldPoint = null;
				return null;
			}
			if (this.downArrowY >= 0 && MainCanvas.hitTest(keys, MainCanvas.screenWidth - 40, this.downArrowY - 10, 40, 38)) {
				this.keyPressed(MainCanvas.canvas.getKeyCode(Canvas.RIGHT));
				MainCanvas.heldPoint = null;
				return null;
			}
			if (this.menuType == 2 && this.subMenu == null) {
				this.keyPressed(Canvas.KEY_NUM5);
				return null;
			}
			if ((this.menuType == 3 || this.menuType == 31 || this.menuType == 8) && this.gridY >= 0 && this.subMenu == null) {
				int y = 0;
				int first = (this.scrollIndex > this.fixedCount) ? this.scrollIndex : this.fixedCount;
				for (i = first; i < first + this.visibleCount; ++i) {
					TextLine2 ms = (TextLine2) this.items.elementAt(i);
					if (MainCanvas.hitTest(keys, 0, this.gridY + y, MainCanvas.screenWidth, ms.height)) {
						if (this.cursor != i - this.fixedCount) {
							this.cursor = i - this.fixedCount;
							return null;
						}
						if (this.menuType != 8) {
							this.keyPressed(-6);
							return null;
						}
						if (MainCanvas.hitTest(MainCanvas.touchPoint, this.width * 3 / 4 + 15, this.gridY + y, 15, 15)) {
							this.keyPressed(52);
						} else if (MainCanvas.hitTest(MainCanvas.touchPoint, this.width * 3 / 4 + 30, this.gridY + y, 15, 15)) {
							this.keyPressed(54);
						}
						return keys;
					}
					y += ms.height;
				}
			} else if (this.subMenu != null) {
				int y = 0;
				for (i = 0; i < this.subMenu.items.size(); ++i) {
					TextLine2 ms = (TextLine2) this.subMenu.items.elementAt(i);
					if (MainCanvas.hitTest(keys, 0, this.subMenu.gridY + y, this.subMenu.width, ms.height)) {
						if (this.subMenu.cursor != i) {
							this.subMenu.cursor = i;
						} else {
							this.keyPressed(-6);
						}
						return null;
					}
					y += ms.height;
				}
			}
			if (MainCanvas.isTouchBlocked(this)) {
				return null;
			}
			return null;
		}
		if (MainCanvas.heldPoint != null) {
			if ((this.menuType == 3 || this.menuType == 31) && this.gridY >= 0 && this.subMenu == null) {
				int y = 0;
				for (int i = this.fixedCount; i < this.items.size(); ++i) {
					TextLine2 ms = (TextLine2) this.items.elementAt(i);
					if (MainCanvas.hitTest(MainCanvas.heldPoint, 0, this.gridY + y, MainCanvas.screenWidth, ms.height) && MainCanvas.holdTicks > 7) {
						this.keyPressed(-6);
						MainCanvas.heldPoint = null;
						return null;
					}
					y += ms.height;
				}
			} else if (this.subMenu != null) {
				int y = 0;
				for (int i = 0; i < this.subMenu.items.size(); ++i) {
					TextLine2 ms = (TextLine2) this.subMenu.items.elementAt(i);
					if (MainCanvas.hitTest(MainCanvas.heldPoint, 0, this.subMenu.gridY + y, this.subMenu.width, ms.height) && MainCanvas.holdTicks > 7) {
						this.keyPressed(-6);
						MainCanvas.heldPoint = null;
						return null;
					}
					y += ms.height;
				}
			} else if (this.menuType == 8) {
				int y = 0;
				for (int i = this.fixedCount; i < this.items.size(); ++i) {
					TextLine2 ms2 = (TextLine2) this.items.elementAt(i);
					if (this.cursor == i - this.fixedCount) {
						if (MainCanvas.hitTest(MainCanvas.heldPoint, this.width * 3 / 4 + 15, this.gridY + y, 15, 15)) {
							this.keyPressed(52);
						}
						if (MainCanvas.hitTest(MainCanvas.heldPoint, this.width * 3 / 4 + 30, this.gridY + y, 15, 15)) {
							this.keyPressed(54);
						}
					}
					y += ms2.height;
				}
			}
			return null;
		}
		return keys;
	}

	private void handlePointsKey(int key, TextLine2 ms) {
		if (key == 1) {
			if (this.cursor > 0) {
				--this.cursor;
			} else {
				this.cursor = this.items.size() - this.fixedCount - 1;
			}
		} else if (key == 6) {
			if (this.cursor < this.items.size() - this.fixedCount - 1) {
				++this.cursor;
			} else {
				this.cursor = 0;
			}
		} else if (key == 2 || MainCanvas.minusPressed) {
			if (ms.hidden && ms.linkId > 0) {
				--ms.linkId;
				++this.points;
				ms.label = "" + (Integer.parseInt(ms.label) - 1);
			}
		} else if ((key == 5 || MainCanvas.plusPressed) && ms.hidden && this.points > 0) {
			++ms.linkId;
			--this.points;
			ms.label = "" + (Integer.parseInt(ms.label) + 1);
		}
		while (this.scrollIndex > this.cursor + this.fixedCount) {
			--this.scrollIndex;
		}
		for (int i = 0; this.lastIndex + i < this.cursor + this.fixedCount; ++i) {
			++this.scrollIndex;
		}
	}

	private void navigateMenu(MenuView m, int key) {
		int visibleLines = m.lastIndex - m.scrollIndex;
		if (m.scrollStep < ++visibleLines) {
			m.scrollStep = visibleLines;
		}
		if (key == 1) {
			if (m.cursor > 0) {
				--m.cursor;
			} else {
				m.cursor = m.items.size() - m.fixedCount - 1;
			}
		} else if (key == 6) {
			if (m.cursor < m.items.size() - m.fixedCount - 1) {
				++m.cursor;
			} else {
				m.cursor = 0;
			}
		} else if (key == 2) {
			if (m.scrollIndex > m.fixedCount) {
				MenuView menuView = m;
				menuView.scrollIndex -= m.scrollStep;
				menuView = m;
				menuView.lastIndex -= m.scrollStep;
				menuView = m;
				menuView.cursor -= m.scrollStep;
				if (m.scrollIndex < m.fixedCount) {
					m.scrollIndex = m.fixedCount;
				}
				if (m.cursor < 0) {
					m.cursor = 0;
				}
			} else if (this.backCommand != null) {
				MapScreen.currentTab = this.backCommand.substring(1);
				MainCanvas.sendCommand(this.backCommand);
				this.backCommand = null;
				MainCanvas.scriptProcessor.subScreens.removeElement(this);
			}
		} else if (key == 5) {
			if (m.lastIndex < m.items.size() - 1) {
				MenuView menuView = m;
				menuView.scrollIndex += m.scrollStep;
				menuView = m;
				menuView.lastIndex += m.scrollStep;
				menuView = m;
				menuView.cursor += m.scrollStep;
				int n = m.items.size() - 1 - m.scrollIndex;
				if (n < 0) {
					menuView = m;
					menuView.scrollIndex += n;
				}
				n = m.items.size() - 1 - m.fixedCount - m.cursor;
				if (n < 0) {
					menuView = m;
					menuView.cursor += n;
				}
			} else if (this.nextCommand != null) {
				MapScreen.currentTab = this.nextCommand.substring(1);
				MainCanvas.sendCommand(this.nextCommand);
				this.backCommand = null;
				MainCanvas.scriptProcessor.subScreens.removeElement(this);
			}
		}
		while (m.scrollIndex > m.cursor + m.fixedCount) {
			--m.scrollIndex;
		}
		for (int i = 0; m.lastIndex + i < m.cursor + m.fixedCount; ++i) {
			++m.scrollIndex;
		}
	}

	private void selectItem(int index) {
		if (index >= 0) {
			if (index + this.fixedCount >= this.items.size()) {
				return;
			}
			this.cursor = index;
			TextLine2 ms = (TextLine2) this.items.elementAt(this.cursor + this.fixedCount);
			ms.label = expandMps(ms.label);
			int j = ms.command.indexOf('\u0018');
			if (j > 0) {
				if (this.subItems == null) {
					this.buildMenu(ms, j);
					MainCanvas.scriptProcessor.subScreens.removeElement(this);
					return;
				}
				StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
				char type = ms.command.charAt(j + 1);
				if (type == 'z') {
					for (int i = 0; i < this.subItems.length; ++i) {
						sb.append('|');
						sb.append(this.subItems[i]);
					}
				} else {
					// digits and letters after the marker index into subItems
					for (int i = j + 1; i < ms.command.length(); ++i) {
						char c = ms.command.charAt(i);
						if (c >= 'a') {
							c -= 'a';
							c += '\n';
						} else {
							c -= '0';
						}
						if (c >= 0 && c < '$') {
							sb.append('|');
							sb.append(this.subItems[c]);
						}
					}
				}
				this.subMenu = MainCanvas.scriptProcessor.addMenu(sb.toString(), false);
			} else {
				if (this.isServerList) {
					if (ms.label.charAt(0) == '1') {
						MainCanvas.lineUrl = ms.label.substring(1);
						CharacterSelectScreen.lineCode = MainCanvas.split(CharacterSelectScreen.lineData, ",")[this.cursor + this.fixedCount];
						if (CharacterSelectScreen.lineCode.length() == 1 && CharacterSelectScreen.lineCode.charAt(0) == '0') {
							MainCanvas.alertText = this.prefix;
							MainCanvas.alertTicks = 200;
							MainCanvas.showAlert();
							MainCanvas.scriptProcessor.subScreens.removeElement(this);
							return;
						}
						CharacterSelectScreen.areaName = ms.command.substring(ms.command.indexOf(".") + 1).trim();
						CharacterSelectScreen.showLineMenu(CharacterSelectScreen.lineCode);
						MainCanvas.scriptProcessor.subScreens.removeElement(this);
						return;
					} else if (ms.label.charAt(0) == '\u001c' || ms.label.charAt(0) == '\u001b') {
						MainCanvas.sendCommand(ms.label);
						MainCanvas.scriptProcessor.subScreens.removeElement(this);
						return;
					}
				} else {
					String o = this.prefix + ms.label;
					if (o.length() > 0) {
						MainCanvas.sendCommand(o);
					}
					MainCanvas.scriptProcessor.subScreens.removeElement(this);
					return;
				}
				return;
			}
		}
	}

	private String buildOptionsString() {
		StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
		for (int i = 0; i < this.subItems.length; ++i) {
			sb.append('|');
			sb.append(this.subItems[i]);
		}
		return sb.toString();
	}

	private void execute(String cmd) {
		if (cmd.equals("\u001b")) {
			goBack(this, this.menuLevel);
		} else {
			String expanded = expandMps(cmd);
			if (expanded.length() > 0) {
				MainCanvas.sendCommand(expanded);
			}
		}
		if (this.menuType == 2 || this.menuType == 4) {
			MainCanvas.scriptProcessor.menuLocked = false;
		}
		MainCanvas.scriptProcessor.subScreens.removeElement(this);
	}

	private static String expandMps(String s) {
		int i = s.indexOf("mps");
		if (i > -1) {
			final StringBuffer sb = new StringBuffer(s.substring(0, i));
			for (int j = 0; j < MainCanvas.mapCache.size(); j += 2) {
				sb.append((String) MainCanvas.mapCache.elementAt(j) + ",");
			}
			s = sb.toString();
		}
		return s;
	}

	public static void goBack(final MenuView m, final char menuLevel) {
		// drop history entries at or above the given level
		String toBack = null;
		while (!MainCanvas.menuHistory.empty()) {
			toBack = (String) MainCanvas.menuHistory.pop();
			int j = toBack.indexOf("(g:");
			if (j < 0 || toBack.charAt(j + 3) < menuLevel) {
				break;
			}
			toBack = null;
		}
		if (toBack != null) {
			MainCanvas.pendingMessages.addElement(toBack);
			MainCanvas.menuHistory.push(toBack);
			if (menuLevel > 'a' && menuLevel < 'y' && (menuLevel - 'a') % 2 == 0) {
				if (m == null) {
					MainCanvas.sendCommand("?");
					return;
				}
				if (!m.isServerList) {
					MainCanvas.sendCommand(m.prefix + "?");
					return;
				}
			}
		} else {
			if (m != null) {
				MainCanvas.sendCommand(m.prefix + "?");
			} else {
				MainCanvas.sendCommand("?");
			}
			MainCanvas.movementLocked = false;
		}
	}

	private void buildMenu(final TextLine2 ms, final int i) {
		if (ms.command.charAt(i + 1) == 's') {
			String s = "<r>select" + ms.command.charAt(i + 2) + " ";
			if (this.prefix != null) {
				s += this.prefix;
			}
			s += ms.label;
			MainCanvas.pendingMessages.addElement(s);
			return;
		}
		StringBuffer sb = new StringBuffer("<menu");
		if (this.menuLevel >= 'a') {
			sb.append("(g:");
			sb.append((char) (this.menuLevel + 1));
			sb.append(")");
		}
		if (this.tou != null) {
			sb.append("(tou:");
			sb.append(this.tou.substring(3));
			sb.append(")");
		}
		sb.append(">");
		sb.append(ms.command.substring(ms.command.indexOf(".") + 1, i));
		int split = ms.command.indexOf(";", i + 1);
		if (split < 0) {
			split = ms.command.length();
		}
		for (int j = i + 1; j < split; ++j) {
			final char key = ms.command.charAt(j);
			if (key >= 'a' && key <= 'r') {
				String cmdStr = MainCanvas.getActionLabel("" + key);
				if (cmdStr == null || cmdStr.equals("")) {
					cmdStr = MainCanvas.defaultActionLabels[key - 'a'];
				}
				if (cmdStr != null) {
					sb.append("|[");
					if (this.prefix != null) {
						sb.append(this.prefix);
					}
					sb.append(ms.label);
					sb.append(" ");
					sb.append(key);
					sb.append("]");
					sb.append(cmdStr);
				} else {
					return;
				}
			}
		}
		MainCanvas.canvas.tokenize(ms.command, split + 1, ";[");
		String s;
		while ((s = MainCanvas.canvas.nextToken()) != null) {
			final int k = s.indexOf("]");
			sb.append("|[");
			if (this.prefix != null) {
				sb.append(this.prefix);
			}
			sb.append(ms.label);
			sb.append(" ");
			sb.append(s.substring(1, k));
			sb.append("]");
			sb.append(s.substring(k + 1));
		}
		MainCanvas.pendingMessages.addElement(sb.toString());
	}

	public final byte processMessages(final Vector items) {
		return 0;
	}

	public final int addItems(final String s, final char fromOutlineMode, final int limit) {
		TextLine2.outlined = false;
		TextLine2.flashing = false;
		char toOutlineMode = fromOutlineMode;
		int pos = 0;
		int itemHeight = 0;
		TextLine2.outlineSet = false;
		TextLine2.flashSet = false;
		while (pos < s.length()) {
			final TextLine2 ms = new TextLine2();
			pos = ms.wrapLine(s, pos, limit, toOutlineMode, fromOutlineMode);
			toOutlineMode = TextLine2.currentMode;
			itemHeight += ms.height;
			this.totalHeight += ms.height;
			if (this.autoScroll) {
				ms.scrollState = 2;
			}
			this.items.addElement(ms);
		}
		return itemHeight;
	}
}
