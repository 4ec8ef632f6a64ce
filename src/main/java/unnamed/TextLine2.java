package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLine2 {

	/** The palette of colors available for text. */
	public static int[] palette = { 0xffffff, 0xff2020, 0xff8000, 0x2aff2a,
							 0xc80000, 0xf3fd54, 0xff5acf, 0x00ffff,
							 0x2aff2a, 0xffffff, 0xfefa99, 0x000000,
							 0x000000, 0x000000, 0x000000, 0x000000 };
	/** The markup for this line of text. */
	public String text;
	public String command;
	public String label;
	public String payload;

	/** Whether this line is scrolling in (1), hidden (2) or neither (0). */
	public byte scrollState = 0;
	public int scrollX;
	public int scrollSpeed = 20;

	public int textWidth;
	public int height;

	/** The horizontal scroll offset of the text. */
	public int scrollOffset;
	/** Frame counter for the pauses before and after scrolling. */
	public int blinkFrame;
	public int clipWidth;
	public boolean plain = false;
	public int channelMessageId = -1000;
	public int allMessageId = -1000;

	public boolean hidden;
	public int linkId = -1;
	public MenuView owner;

	/** Whether the outline color has been read. */
	public static boolean outlineSet = false;
	public static char outlineColor;
	/** Whether the flashing colors have been read. */
	public static boolean flashSet = false;
	public static boolean outlined, flashing;
	public static char flashColorA, flashColorB;
	public static char currentMode;

	private static int toColor(int code) {
		if (code >= 0x30 && code <= 0x3c)
			return palette[code - 0x30];
		else if (code >= 0x62 && code <= 0x7a) {
			try {
				return Integer.parseInt(MainCanvas.getConfig(String.valueOf(code)));
			}
			catch (NumberFormatException e) {
				return 0;
			}
		}
		else return 0;
	} // toColor(int)


	/**
	 * Builds the markup of this line from the given string, starting at pos, as far as it fits into width.
	 * @param defaultMode the color code the line starts with.
	 * @param altMode the color code used in place of the code 'a'.
	 * @return the position to continue from for the next line.
	 */
	public final int wrapLine(String s, int pos, int width, char defaultMode, char altMode) {
		try {
			StringBuffer buffer = new StringBuffer((s.length() - pos) + 1);
			char c;
			int w;

			buffer.append((char) 0x1b);
			buffer.append(defaultMode);
			buffer.append('\t');

			int i = pos;
			String graphicKey = null;
			this.blinkFrame = 0;
			this.scrollOffset = 0;
			this.textWidth = 0;

			this.text = "";
			this.command = s;
			this.height = MainCanvas.lineHeight + 2;
			currentMode = defaultMode;

			while (i < s.length()) {
				c = s.charAt(i);

				// 0x1b followed by a color code; 'a' stands for altMode
				if (c == 0x1b) {
					i++;
					if(i < s.length()) {
						buffer.append('\t');
						buffer.append((char) 0x1b);//write mode
						c = s.charAt(i);
						buffer.append(c == 'a' ? altMode : c);
						buffer.append('\t');
						currentMode = c == 'a' ? altMode : c;
					} // if
				} // if

				// {key} stands for a graphic, not rendered by the font
				else if (c == '{') {
					int endBracket;
					if ((endBracket = s.indexOf('}', i)) > i) {
						if (endBracket > i + 1) {
							String chrKey = s.substring(i + 1, endBracket);

							graphicKey = null;
							int graphicW = 18;
							int graphicH = 18;

							if (chrKey.startsWith("@")) {
								// nothing to draw
							} else if (chrKey.startsWith("`")) {
								// cached image
								String imageName = chrKey.substring(1);//extracting the name
								Image chrImage = (Image) MainCanvas.imageCache.get(imageName);
								if (chrImage != null) {
									graphicW = chrImage.getWidth();
									graphicH = chrImage.getHeight();
									graphicKey = (char) 0x03 + imageName;
								}
							} else if (chrKey.startsWith(".")) {
								// sprite, with an optional width after '|'
								String spriteKey;

								int pipeIndex = chrKey.indexOf('|');
								if (pipeIndex == -1) {
									spriteKey = chrKey.substring(1);
								} else {
									spriteKey = chrKey.substring(1, pipeIndex);
								}

								graphicW = 0;
								graphicH = 24;

								SpriteSheet sprite = MapWalker.lookupSprite(spriteKey);
								if (pipeIndex == -1) {
									if (sprite != null) {
										// known sprite
										graphicW = sprite.width;
									} else {
										// unknown sprite
										graphicW = 32;
									}
								} else {
									// manual width
									try {
										graphicW = Integer.parseInt(chrKey.substring(pipeIndex + 1));
									}
									catch (NumberFormatException e) {
										e.printStackTrace();
									}
								}
								graphicKey = (char) 0x10 + "" + graphicW + (char) 0x11 + spriteKey;
							}

							else {
								// icon, small icon or '&'-separated combination, each with an optional suffix after '$'
								boolean emojiSet = false;
								String baseKey = null;
								int dollarSign = chrKey.indexOf('$');

								if (dollarSign == -1) {
									baseKey = chrKey;
								} else {
									baseKey = chrKey.substring(0, dollarSign);
								}

								for (int j = 0; j < MainCanvas.iconNames.length; j++) {
									if (baseKey.equals(MainCanvas.iconNames[j])) {
										graphicKey = (char) 0x01 + "" + j;
										emojiSet = true;
										if (dollarSign != -1 && !"".equals(chrKey.substring(dollarSign + 1))) {
											graphicKey += (char) 0x07 + chrKey.substring(dollarSign + 1);
										}
										break;
									}
								}

								if (!emojiSet) {
									for (int j = 0; j < MainCanvas.emojiNames.length; j++) {
										if (baseKey.equals(MainCanvas.emojiNames[j])) {
											graphicW = 10;
											graphicH = 10;
											graphicKey = (char) 0x02 + "" + j;
											emojiSet = true;
											break;
										}
									}
								}
								if (!emojiSet) {
									graphicW = 20;
									graphicH = 20;

									graphicKey = String.valueOf((char) 0x05);

									int sLoc = 0;
									int eLoc = baseKey.indexOf("&", sLoc);

									boolean endOfToken = false;

									// keys are separated by '&'
									while (true) {
										if (eLoc == -1)
											endOfToken = true;
										String singleIcon =
												(!endOfToken? 
													(baseKey.substring(sLoc, eLoc)): 
													(baseKey.substring(sLoc)));

										for (int j = 0; j < MainCanvas.markerNames.length; j++) {
											if (singleIcon.equals(MainCanvas.markerNames[j])) {
												graphicKey += j + "" + (char) 0x06;
												break;
											}
										}
										sLoc = eLoc + 1;
										eLoc = baseKey.indexOf("&", sLoc);
										if (endOfToken)
											break;
									}

									graphicKey += (char)0x07;

									// the suffix after '$', or "n" if there is none
									if (dollarSign != -1 && !"".equals(chrKey.substring(dollarSign + 1))) {
										graphicKey += chrKey.substring(dollarSign + 1);
									}
									else {
										graphicKey += "n";
									}
								} // end if !emojiSet
							} // end if @ ` .

							if (graphicKey != null) {
								if (this.height < graphicH)
									this.height = graphicH;

								// a graphic that does not fit ends the line, unless the line is empty
								if (this.textWidth + graphicW < width || this.textWidth == 0) {
									buffer.append('\t');
									buffer.append(graphicKey);
									buffer.append('\t');
									this.textWidth += graphicW;
								}
								else {
									break;
								}
							}
						}

						i = endBracket;
					} else {
						// syntax error - no ending bracket found
						i = s.length();
					}
				}

				// 0x18: the rest of the string is appended as is
				else if (c == 0x18) {
					buffer.append('\t');
					buffer.append(s.substring(i));
					i++;
					break;
				}

				// 0x1a: ends the line
				else if (c == 0x1a) {
					i++;
					break;					
				}

				// 0x14: outline, followed by its color code
				else if (c == 0x14) {
					buffer.append('\t');
					buffer.append((char) 0x14);
					buffer.append('\t');

					try {
						if (!outlineSet) {
							try {
								outlineColor = s.charAt(++i);
							}
							catch (Exception e) {
								outlineColor = '0';
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}

					outlineSet = true;
				}

				// 0x16: flashing text, followed by its two color codes
				else if (c == 0x16) {
					buffer.append('\t');
					buffer.append((char) 0x16);
					buffer.append('\t');
					try {
						if (!flashSet) {
							try {
								flashColorA = s.charAt(++i);
								flashColorB = s.charAt(++i);
							}
							catch (Exception e) {
								flashColorA = '0';
								flashColorB = '1';
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}

					flashSet = true;
				}

				// 0x17: ends outline and flashing
				else if (c == 0x17) {
					buffer.append('\t');
					buffer.append((char) 0x17);
					buffer.append('\t');
					flashSet = false;
					outlineSet = false;
				}

				// all other characters; control characters take no width
				else {
					w = c >= 0x20 ? MainCanvas.font.charWidth(c) : 0;

					// if adding this character will bring the line too far
					if (this.textWidth + w > width) {
						break;
					}
					// still fits
					else {
						this.textWidth += w;
						buffer.append(c);
					}
				}
				i++;
			} // while

			buffer.append('\t');
			this.text = buffer.toString();
			return i;
		}
		catch (Exception e) {
			return 1000000000;
		}
	} // wrapLine(String, int, int, char, char)


	/** Paints the line at the specified position. */
	public final void draw(Graphics g, int color, int x1, int y1, boolean animate) {
		int tabIndex = 0;

		if (this.scrollState == 1) {
			g.setClip(x1, y1, this.scrollX, this.height);
		}
		else if (this.scrollState == 2) {
			// nothing visible
			g.setClip(0, 0, 0, 0);
		}
		else {
			if (this.clipWidth == 0)
				this.clipWidth = this.textWidth;
			g.setClip(x1, 0, this.clipWidth, MainCanvas.screenHeight);
		}
		int suffixIndex;
		int spriteW;
		int x_str;
		int y_str;

		int i = 0;
		x_str = x1 + this.scrollOffset;

		if (this.scrollState == 0) {
			this.scrollX = 1000;
		}
		else if (this.scrollState == 1) {
			if (this.scrollX < this.textWidth)
				this.scrollX += this.scrollSpeed;
			else
				this.scrollState = 0;
		}

		while ((tabIndex = this.text.indexOf('\t', i)) >= i) {
			y_str = y1;
			if (tabIndex > i) {//if the token is not empty
				String token = this.text.substring(i, tabIndex);//tokens are separated by tabulators
				char first = token.charAt(0);
				// color change
				if (first == 0x1b) {
					color = toColor(token.charAt(1));//sets color
				}
				// image
				else if (first == 0x03) {
					Image image;
					if (MainCanvas.imageCache != null
						&& (image = (Image) MainCanvas.imageCache.get(token.substring(1))) != null) {
						if (this.scrollState == 0)
							g.setClip(x1, y1, this.clipWidth, this.height);
						y_str += this.height / 2 - image.getHeight() / 2;
						if (this.scrollX >= x_str)
							g.drawImage(image, x_str, y_str, Graphics.TOP | Graphics.LEFT);
						x_str += image.getWidth();
					}
				}
				// icon with optional digits
				else if (first == 0x01) {
					if (this.scrollState == 0)
						g.setClip(x1, y1, this.clipWidth, this.height);
					y_str += this.height / 2 - 9;
					suffixIndex = token.indexOf(0x07);
					if (this.scrollX >= x_str) {
						try {
							MainCanvas.canvas.drawIcon(g, x_str, y_str,
									Integer.parseInt(token.substring(1, (suffixIndex == -1? token.length(): suffixIndex))), true);
							
						}
						catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					if (suffixIndex != -1) {
						String sNumber = token.substring(suffixIndex + 1);
						int n = 0;

						while (n < sNumber.length()
							   && sNumber.charAt(n) != 0x6e) {
							if (sNumber.charAt(n) != 0x3f) {
								if (this.scrollX >= x_str) {
									g.setClip(x1, 0, MainCanvas.screenWidth,
											MainCanvas.screenHeight);
									MainCanvas.canvas.drawDigit(g, x_str + 18 - (sNumber.length() * 7) + (n * 7), y_str + 8, sNumber.charAt(n) - 0x30);
								}
							}
							n++;
						}
					}
					x_str += 18;
				}

				// combined cells with digits
				else if (first == 0x05) {
					int j;
					int k = 0;

					y_str += (this.height / 2 - 10);
					j = token.indexOf(0x06, k + 1);

					while (j != -1) {
							if (this.scrollX >= x_str) {
								try {
									MainCanvas.canvas.drawCellOverlay(g, x_str,
											y_str, Integer.parseInt(token.substring(k + 1, j)), x1 + 1, this.clipWidth);
								}
								catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}

						k = j;
						j = token.indexOf(0x06, k + 1);

					} // while
					suffixIndex = token.indexOf("\u0007")+1;

					// format number
					String sNumber = token.substring(suffixIndex);
					int n = 0;

					while (n < sNumber.length()
						   && sNumber.charAt(n) != 0x6e) {
						if (sNumber.charAt(n) != 0x3f) {
							if (this.scrollX >= x_str) {
								// change the clip so we can draw no matter what
								g.setClip(x1, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
								MainCanvas.canvas.drawDigit(g, x_str + 18 - (sNumber.length() * 7) + (n * 7), y_str + 8, sNumber.charAt(n) - 0x30);
							}
						}
						n++;

					}
					x_str += 18;
				}

				// small icon
				else if (first == 0x02) {
					y_str += this.height / 2 - 5;
					if (this.scrollX >= x_str) {
						try {
							MainCanvas.canvas.drawSmallIcon(g, x_str, y_str, Integer.parseInt(token.substring(1)));
						}
						catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					x_str += 10;
				}

				// sprites
				else if (first == 0x04 || first == 0x10) {
					y_str += this.height / 2 - 12;

					if( first == 0x10)
					{
						spriteW = Integer.parseInt( token.substring( 1, token.indexOf('\u0011') ) );
						MainCanvas.drawMarkup( g, x_str, y_str, token.substring(token.indexOf('\u0011') + 1 ), x1, this.clipWidth, this.scrollX >= x_str, spriteW );
					}
					else
					{
						spriteW = MainCanvas.drawMarkup( g, x_str, y_str, token.substring(1), x1, this.clipWidth, this.scrollX >= x_str, 0 );
					}
					x_str += spriteW;
				}

				// the rest of the markup is not drawn
				else if (first == 0x18) {
					break;
				}

				else if (first == 0x14)
					outlined = true;
				else if (first == 0x16)
					flashing = true;
				else if (first == 0x17)
					outlined = flashing = false;
				else {
					// normal word
					if (this.scrollState == 0)
						g.setClip(x1, y1, this.clipWidth, 128);
					if (this.scrollState == 1) {
						g.setClip(x1, y1, this.scrollX, this.height);
					}
					y_str += (this.height / 2 - (MainCanvas.lineHeight / 2));

					// outline in the outline color
					if (outlined) {
						g.setColor(toColor(outlineColor));
						g.drawString(token, x_str + 1, y_str, Graphics.TOP | Graphics.LEFT);
						g.drawString(token, x_str - 1, y_str, Graphics.TOP | Graphics.LEFT);
						g.drawString(token, x_str, y_str + 1, Graphics.TOP | Graphics.LEFT);
						g.drawString(token, x_str, y_str - 1, Graphics.TOP | Graphics.LEFT);
					}
					// black drop shadow
					else if (!plain) {
						g.setColor(0x000000);
						g.drawString(token, x_str + 1, y_str + 1, Graphics.TOP | Graphics.LEFT);
					}

					// flashing between two colors
					if (flashing) {
						if (MainCanvas.frameCount % 4 < 2) {
							g.setColor(toColor(flashColorA));
						}
						else {
							g.setColor(toColor(flashColorB));
						}
					}
					else
						g.setColor(color);

					g.drawString(token, x_str, y_str, Graphics.TOP | Graphics.LEFT);
					x_str += MainCanvas.font.stringWidth(token);
				} // else
			} // if
			i = tabIndex + 1;
		} // while

		if (animate) {
			// scroll a long line, pausing before and after

			if (this.blinkFrame < 13) {
				this.blinkFrame++;
			}
			else {
				// keep scrolling until we can see the end of the line
				if (this.scrollOffset > clipWidth - this.textWidth) {
					this.scrollOffset -= 8;
				}
				else if (this.blinkFrame < 26) {
					this.blinkFrame++;
				}
				// all done with scrolling - restart
				else {
					this.blinkFrame = 0;
					this.scrollOffset = 0;
				}
			} // else
		}
		// back to the start of the line
		else {
			this.scrollOffset = 0;
			this.blinkFrame = 0;
		}
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	} // draw(Graphics, int, int, int, boolean)

} // class TextLine2
