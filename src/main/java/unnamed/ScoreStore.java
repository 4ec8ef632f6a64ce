package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/** Stores saved data for the game. */
public final class ScoreStore {

	/** The number of entries at which the oldest one is dropped on loading. */
	public int maxEntries = 22;

	/** The record ID for this ScoreStore. */
	public int storeId;

	/** Whether data has been loaded. */
	public boolean loaded;

	/** The title. */
	public String title;

	/** The author. */
	public String author;

	/** Additional notes. */
	public String note = "";

	/** The number of unread entries. */
	public int unreadCount;

	/** The entries; each is an array of three strings, the first of which is a timestamp. */
	public Vector entries;

	/** The highest and lowest timestamps seen. */
	public long maxStamp, minStamp = Long.MAX_VALUE;

	/** Deserializes the specified data. */
	public final boolean load(byte[] data, int record) throws Exception {
		this.storeId = record;
		this.entries = new Vector();

		String[] entry = null;

		// separate data by null chars
		String curString = "";
		int start_i = 0;
		int field = 0;
		byte[] substring;

		for (int i = 0; i < data.length; i++) {
			// Every field ends with a zero byte. Bytes after the last zero are never read.
			if (data[i] == 0) {
				substring = new byte[i - start_i];
				System.arraycopy(data, start_i, substring, 0, substring.length);
				curString = new String(substring, "UTF-8");

				// entry fields
				if (field >= 4) {
					if (field % 3 == 0) {
						if (entry != null) {
							this.entries.addElement(entry);
						}

						entry = new String[3];
					} // if
					entry[field % 3] = curString;

					if (field % 3 == 0) {
						// entry[0] of the entry just started must parse as a long, or load throws.
						long timestamp = Long.parseLong(entry[0]);

						// track highest and lowest timestamp
						if (timestamp > maxStamp)
							this.maxStamp = timestamp;
						if (timestamp < minStamp)
							this.minStamp = timestamp;
					} // if
				} // if
				else if (field == 0) {
					this.title = curString;
				} // else if
				else if (field == 1) {
					this.author = curString;
				} // else if
				else if (field == 2) {
					this.unreadCount = Integer.parseInt(curString);
				} // else if
				else if (field == 3) {
					this.note = curString;
					// After field++ this becomes 6, so entry fields start at 6. Fields 6, 7 and 8
					// fill one entry, and field 9 starts the next.
					field = 5;
				} // else if

				start_i = i + 1;
				field++;
			} // if
		} // for

		// add the last entry
		if (entry != null)
			this.entries.addElement(entry);
		// Only one entry is dropped, and only when the count has reached maxEntries.
		if (this.entries.size() >= maxEntries)
			this.entries.removeElementAt(0);

		this.loaded = true;
		return true;
	} // load(byte[], int)


	/** Serializes the score. */
	public final byte[] save() {
		ByteArrayOutputStream baos = null;
		String[] element;
		byte[] output;

		try {
			baos = new ByteArrayOutputStream();

			baos.write(this.title.getBytes("UTF-8"));
			baos.write(0);
			baos.write(this.author.getBytes("UTF-8"));
			baos.write(0);
			baos.write(String.valueOf(this.unreadCount).getBytes("UTF-8"));
			baos.write(0);
			baos.write(this.note.getBytes("UTF-8"));
			// Every field, including the last, is followed by a zero byte, which is the layout
			// load splits on.
			baos.write(0);

			for (int i = 0; i < this.entries.size(); i++) {
				element = (String[]) this.entries.elementAt(i);
				for (int j = 0; j < element.length; j++) {
					baos.write(element[j].getBytes("UTF-8"));
					baos.write(0);
				}
			} // for

			output = baos.toByteArray();
		}
		catch (Exception e) {
			e.printStackTrace();
			// Callers get null, not an exception, when serializing fails.
			return null;
		}
		finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {}
			}
		}
		return output;
	} // save()

} // class ScoreStore
