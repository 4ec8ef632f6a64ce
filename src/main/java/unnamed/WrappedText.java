package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WrappedText {

	public int width;
	public int height;

	public char align;

	public boolean shadowed;
	public int textStyle;
	private TextLine2[] lines;
	public String text;

	public int charLimit = 32;
	public int selectedIndex;

	// constructor function
	public WrappedText() {
		this.width = MainCanvas.screenWidth;
		this.height = MainCanvas.lineHeight - 2;
		this.text = "";
		this.textStyle = 0;
	}

	/** Parses the given attributes and the text that follows them. */
	public final void parseMarkup(String markup, int startPos, int range, int selectedIndex_) {
		this.selectedIndex = selectedIndex_;

		// parse markup

		char curChar;//character beeing decoded
		// startPos is the index of the opening "(", so attribute matching begins one character
		// later.
		int i = startPos + 1;//searching from the character after "("

		// Each attribute ends at its ')'. When no ')' follows, indexOf gives -1 and i becomes 0,
		// which stops this loop.
		while (i > 0 && i < range) {//reading (x:...) attributes until the text
			if (markup.startsWith("(t:", i)) {
				switch (curChar = markup.charAt(i + 3)) {
				case 's':
					textStyle = 0;
					shadowed = true;
					break;
				case 'p':
					textStyle = 3;
					break;
				case 'n':
					textStyle = 2;
					break;
				default:
					textStyle = 0;
					break;
				}
			} // if

			// character limit
			else if (markup.startsWith("(n:", i))  {
				if ((markup.indexOf(')', i)) > 0 && markup.indexOf(')', i) < range)
					this.charLimit = Integer.parseInt(
						markup.substring(i + 3, markup.indexOf(')', i)));

				// The width is capped at half of wrapWidth per allowed character, plus 2. For
				// example, wrapWidth 10 and charLimit 32 give 162.
				if (this.width > (MainCanvas.charWidth * this.charLimit / 2))
				this.width = (MainCanvas.charWidth * this.charLimit / 2) + 2;
			} // else if

			// alignment
			else if (markup.startsWith("(a:", i))  {
				this.align = markup.charAt(i + 3);
			} // else if

			// text width

			else if (markup.startsWith("(w:", i)) {
				int w = 0;
				if ((markup.indexOf(')', i)) > 0 && markup.indexOf(')', i) < range)
					w = Integer.parseInt(
						markup.substring(i + 3, markup.indexOf(')', i)));

				// The width is 0 when no ')' lies before range, and it is never wider than the
				// screen.
				this.width = w > MainCanvas.screenWidth?MainCanvas.screenWidth:w;
			} // else if
			else {//the text
				// The first token that is not an attribute starts the text, which runs up to
				// range.
				this.text = markup.substring(i, range);
				break;
			}
			i = markup.indexOf(')', i) + 1;
		}

		if (this.text != null) {
			if (this.text.length() > this.charLimit)
				this.text = this.text.substring(0, this.charLimit);
			this.splitLines(this.text);
		} // if
	}

	/** Tokenizes the given string into lines, and builds the markup of each line. */
	public final void splitLines(String s) {
		this.text = s;
		// Text of 200 or more characters becomes 196 characters plus "...", which is 199 in all.
		if (s.length() >= 200)
			s = s.substring(0, 196) + "...";
		TextLine2 line;

		// reset variables
		int next = 0;
		this.height = 0;
		Vector vector = new Vector();
		// The outline and flash colors are static in TextLine2, so they are cleared here to be
		// read again from this text.
		TextLine2.outlineSet = false;
		TextLine2.flashSet = false;

		// tokenize string
		while (next < s.length()) {
			line = new TextLine2();//creating TextLine2 and initializing the variables
			// The 2 pixels subtracted match the x1 + 2 offset used in paint.
			next = line.wrapLine(s, next, this.width - 2, '9', '9');//tokenizing and filling

			this.height += line.height;
			vector.addElement(line);
		}

		// An empty text still takes one font height.
		if (this.height == 0) this.height = MainCanvas.lineHeight;
		// This matches the fontHeight - 2 set by the constructor.
		this.height -= 2;

		this.lines = new TextLine2[vector.size()];
		vector.copyInto(this.lines);
	}

	/** Draws the string at the specified coordinates. */
	public final void paint(Graphics g, int x1, int y1, int curPos, boolean textPaper) {
		// highlight when selected
		if (this.selectedIndex == curPos) {
			g.setClip(x1, y1, this.width, this.height);
			g.setColor(0x30d0ff);
			g.fillRect(x1, y1, this.width, this.height);
		}

		// draw lines
		if (this.lines != null) {
			int line_y = y1;
			for (int i = 0; i < this.lines.length; i++) {
				this.lines[i].draw(g, 0xffffff, x1 + 2, line_y, false);// color: white
				line_y += this.lines[i].height;
			}
		}

		// draw outline and return

		g.setClip(x1, y1, this.width, this.height);
		g.setColor(0xffffff);

		if (textPaper) {
			g.drawLine(x1, y1 + this.height - 1, x1 + this.width, y1 + this.height - 1);
		}//drawing the line
		else {
			g.drawRect(x1, y1, this.width - 1, this.height - 1);
		}
	} // paint(Graphics, x, y)

	/** Returns the text with all control characters removed. */
	public final String toString() {
		// The leading 0x1d is a control character, so the loop below removes it too.
		StringBuffer buffer = new StringBuffer("\u001d");
		if (this.text != null) {
			buffer.append(this.text);
		}

		// deleting control characters
		for (int i = 0; i < buffer.length(); i++) {
			if (buffer.charAt(i) < 0x20) {
				buffer.deleteCharAt(i);
				// Step back so the character that shifted into i is also checked.
				i--;
			}
		}
		return buffer.toString();
	} // toString()

} // class WrappedText
