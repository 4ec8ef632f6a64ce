/*
 * Parses one comma-separated record line into the public fields, with the character at position 6
 * choosing which fields the tokens after the id fill. Tokens come from the shared tokenizer on
 * MainCanvas.canvas, started at position 8, so each nextToken call consumes the next field in
 * order. After the type-specific fields are read, empty labels are turned into null and any path
 * is passed through the key/value store in BattleScreen.battleLog. Fields the chosen type does not
 * assign keep whatever value they held before, so a reused instance can carry values over from an
 * earlier line.
 */
package unnamed;

public final class EntityData {

    public char typeCode;
    public int entryId;
    public int value;
    public int extra;
    public String path;
    public String text;
    public String labelPrimary;
    public String labelSecondary;
    public int lowBound;
    public int highBound;
    public int count;
    public int level;
    public String extraText;

    /**
     * The parsed id is offset by baseId, so the same line text loaded with different bases yields
     * distinct entry ids.
     */
    public final void parseLine(String line, int baseId) {
        typeCode = line.charAt(6);
        MainCanvas.canvas.tokenize(line, 8, ",");
        entryId = baseId + Integer.parseInt(MainCanvas.canvas.nextToken());
        // The type code selects which comma separated fields follow the id
        if (typeCode == '0') {
            value = Integer.parseInt(MainCanvas.canvas.nextToken());
            labelPrimary = MainCanvas.canvas.nextToken();
            labelSecondary = MainCanvas.canvas.nextToken();
            text = MainCanvas.canvas.nextToken();
            path = MainCanvas.canvas.nextToken();
            extra = Integer.parseInt(MainCanvas.canvas.nextToken());
        } else if (typeCode == '1') {
            value = Integer.parseInt(MainCanvas.canvas.nextToken());
            extra = Integer.parseInt(MainCanvas.canvas.nextToken());
            text = MainCanvas.canvas.nextToken();
        } else if (typeCode == '2') {
            value = Integer.parseInt(MainCanvas.canvas.nextToken());
            path = MainCanvas.canvas.nextToken();
            labelPrimary = MainCanvas.canvas.nextToken();
            labelSecondary = MainCanvas.canvas.nextToken();
            text = MainCanvas.canvas.nextToken();
            extra = Integer.parseInt(MainCanvas.canvas.nextToken());
        } else if (typeCode == '3') {
            value = Integer.parseInt(MainCanvas.canvas.nextToken());
            extra = Integer.parseInt(MainCanvas.canvas.nextToken());
            path = MainCanvas.canvas.nextToken();
            text = MainCanvas.canvas.nextToken();
        } else if (typeCode == '4') {
            value = Integer.parseInt(MainCanvas.canvas.nextToken());
        } else if (typeCode == '5') {
            value = Integer.parseInt(MainCanvas.canvas.nextToken());
        } else if (typeCode == 54) {
            value = Integer.parseInt(MainCanvas.canvas.nextToken());
        } else if (typeCode == '7') {
            text = MainCanvas.canvas.nextToken();
            level = Integer.parseInt(MainCanvas.canvas.nextToken());
        } else if (typeCode == '8') {
            // Everything after the first comma becomes the text, so commas inside this text
            // survive instead of being split into tokens.
            text = line.substring(line.indexOf(",") + 1);
        } else if (typeCode == 'e') {
            text = line.substring(line.indexOf(",") + 1);
        } else if (typeCode == 'a') {
            path = MainCanvas.canvas.nextToken();
            count = Integer.parseInt(MainCanvas.canvas.nextToken());
            value = Integer.parseInt(MainCanvas.canvas.nextToken());
        } else if (typeCode == 'b') {
            path = MainCanvas.canvas.nextToken();
            lowBound = parseLowBound(MainCanvas.canvas.nextToken());
            highBound = parseHighBound(MainCanvas.canvas.nextToken());
            value = Integer.parseInt(MainCanvas.canvas.nextToken());
        } else if (typeCode == 'c') {
        } else if (typeCode == 's') {
            text = MainCanvas.canvas.nextToken();
            lowBound = parseLowBound(MainCanvas.canvas.nextToken());
            highBound = parseHighBound(MainCanvas.canvas.nextToken());
        } else if (typeCode == 'z') {
            value = Integer.parseInt(MainCanvas.canvas.nextToken());
            text = MainCanvas.canvas.nextToken();
            // A missing or empty status token falls back to a fixed default text so text is never
            // left empty for this type.
            if ((text == null) || ("".equals(text))) {
                text = "\u6b63\u5e38";
            }
        } else if (typeCode == 'x') {
            value = Integer.parseInt(MainCanvas.canvas.nextToken());
            lowBound = parseLowBound(MainCanvas.canvas.nextToken());
            highBound = parseHighBound(MainCanvas.canvas.nextToken());
            level = Integer.parseInt(MainCanvas.canvas.nextToken());
            extraText = MainCanvas.canvas.nextToken();
        } else if (typeCode == 114) {
            String tmp;
            // An empty first field maps to -1, letting this type mark the value as absent rather
            // than failing in parseInt.
            if (((tmp = MainCanvas.canvas.nextToken()) == null) || ("".equals(tmp))) {
                value = -1;
            } else {
                value = Integer.parseInt(tmp);
            }
            level = Integer.parseInt(MainCanvas.canvas.nextToken());
        } else if (typeCode == 'y') {
            value = Integer.parseInt(MainCanvas.canvas.nextToken());
            String tmp = MainCanvas.canvas.nextToken();
            // The third token decides the slot: "m" stores the label in labelSecondary, any other
            // marker in labelPrimary.
            if ((MainCanvas.canvas.nextToken()).equals("m")) {
                labelSecondary = tmp;
            } else {
                labelPrimary = tmp;
            }
            extra = Integer.parseInt(MainCanvas.canvas.nextToken());
        } else if (typeCode == 'q') {
            lowBound = Integer.parseInt(MainCanvas.canvas.nextToken());
        } else if (typeCode == 'h') {
            value = Integer.parseInt(MainCanvas.canvas.nextToken());
            text = MainCanvas.canvas.nextToken();
        }
        // Empty labels are normalised to null so later code only has to test for null.
        if (("").equals(labelPrimary)) {
            labelPrimary = null;
        }
        if (("").equals(labelSecondary)) {
            labelSecondary = null;
        }
        if (path != null) {
            // battleLog holds key/value pairs; a path of the form key\u0015value stores a pair,
            // a bare key is resolved to its stored value and moved to the end
            int idx;
            if ((idx = path.indexOf((char) 21)) > -1) {
                // Once the store reaches 40 entries the oldest pair at index 0 and 1 is dropped,
                // capping it at 20 pairs; removing index 1 before 0 keeps both removals on the
                // right elements.
                if (BattleScreen.battleLog.size() >= 40) {
                    BattleScreen.battleLog.removeElementAt(1);
                    BattleScreen.battleLog.removeElementAt(0);
                }
                boolean found = false;
                // Keys sit at even indices and values at odd ones, so the search steps by 2 and an
                // existing key only has its value replaced.
                for (int i = 0; i < BattleScreen.battleLog.size(); i += 2) {
                    if ((BattleScreen.battleLog.elementAt(i)).equals(path.substring(0, idx))) {
                        path = path.substring(idx + 1);
                        BattleScreen.battleLog.setElementAt(path, i + 1);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    BattleScreen.battleLog.addElement(path.substring(0, idx));
                    path = path.substring(idx + 1);
                    BattleScreen.battleLog.addElement(path);
                }
            } else {
                // The backward search starts at the newest key; a hit moves that pair to the end,
                // so frequently used keys are the last evicted. For example with entries
                // [k1,v1,k2,v2] and path "k1", the store becomes [k2,v2,k1,v1] and path becomes
                // "v1".
                int i = BattleScreen.battleLog.size() - 2;
                while (i >= 0) {
                    if (path.equals((String) BattleScreen.battleLog.elementAt(i))) {
                        String tmp2 = (String) BattleScreen.battleLog.elementAt(i);
                        path = (String) BattleScreen.battleLog.elementAt(i + 1);
                        BattleScreen.battleLog.removeElementAt(i);
                        BattleScreen.battleLog.removeElementAt(i);
                        BattleScreen.battleLog.addElement(tmp2);
                        BattleScreen.battleLog.addElement(path);
                        break;
                    }
                    i -= 2;
                }
                // The loop only ends with i below 0 when no key matched, so an unknown bare key
                // clears the path.
                if (i < 0) {
                    path = null;
                }
            }
        }
    }

    /**
     * A missing or empty token yields the default 33 instead of a parse failure; parseHighBound
     * does the same with 39.
     */
    private static int parseLowBound(String line) {
        if ((line == null) || ("".equals(line))) {
            return 33;
        } else {
            return Integer.parseInt(line);
        }
    }

    private static int parseHighBound(String line) {
        if ((line == null) || ("".equals(line))) {
            return 39;
        } else {
            return Integer.parseInt(line);
        }
    }
}
