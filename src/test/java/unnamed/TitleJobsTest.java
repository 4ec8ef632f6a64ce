package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The title menu that Heart shows after the frame's sign-in, one test per job. */
public class TitleJobsTest {
    private Game g;

    @After
    public void close() throws Exception {
        if (g != null) {
            g.close();
        }
    }

    /** Waits until the game has taken the keys pressed so far and painted the result. */
    private void settle() throws Exception {
        g.phone.waitFor(() -> MainCanvas.keyQueue.isEmpty() && MainCanvas.pendingPress == null);
        int f = MainCanvas.frameCount;
        g.phone.waitFor(() -> MainCanvas.frameCount > f + 1);
    }

    /** The title row whose highlight the screen shows (-1: none, -2: more than one). */
    private int highlightedRow() throws Exception {
        settle();
        g.phone.waitFor(() -> ((CharacterSelectScreen) MainCanvas.currentScreen).introTimer == 0); // the rows have slid in
        BufferedImage screen = g.phone.screen();
        int row = -1;
        for (int r = 0; r < 5; r++) {
            if ((screen.getRGB(200, 220 + r * 20) & 0xFFFFFF) != (screen.getRGB(200, 200) & 0xFFFFFF)) {
                row = row == -1 ? r : -2;
            }
        }
        return row;
    }

    /** The text of the sub-screen on top: its header, then each item. */
    private static String topText() {
        MenuView m = (MenuView) Game.top();
        StringBuilder s = new StringBuilder(m.headerEntry == null ? "" : m.headerEntry.text);
        for (Object line : m.items) {
            s.append('\n').append(((TextLine2) line).text);
        }
        return s.toString();
    }

    /** Job 1: the keys move the highlight over the five rows, wrapping round; a tap selects a row, a second tap confirms it. */
    @Test
    public void rowsMoveWrapAndTapSelectsThenConfirms() throws Exception {
        g = new Game().start();
        List<Integer> rows = new ArrayList<Integer>();
        rows.add(highlightedRow());
        for (int k : new int[] {Phone.UP, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.LEFT}) {
            g.key(k);
            rows.add(highlightedRow());
        }
        assertEquals("[0, 4, 0, 1, 2, 1]", rows.toString());
        g.phone.tap(200, 255); // the third row (help): selected
        assertEquals(2, highlightedRow());
        assertNull(Game.top());
        g.phone.tap(200, 255); // the same row again: confirmed
        g.phone.waitFor(() -> Game.top() != null);
        assertTrue(topText(), topText().contains("帮助信息"));
    }

    /** Job 2: the third row shows the full-page prompt 帮助信息; its soft key closes it. */
    @Test
    public void helpPromptClosesBySoftKey() throws Exception {
        g = new Game().start();
        g.key(Phone.DOWN);
        g.key(Phone.DOWN);
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> Game.top() != null);
        assertTrue(topText(), topText().contains("帮助信息"));
        assertEquals(1, MainCanvas.scriptProcessor.subScreens.size());
        g.key(Phone.SOFT_LEFT);
        g.phone.waitFor(() -> Game.top() == null);
    }

    /** Job 3: the network menu preselects the stored choice; a choice is confirmed and kept for the next start; 设置说明 explains. */
    @Test
    public void networkChoiceIsKeptAcrossRestart() throws Exception {
        g = new Game().start();
        for (int k : new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE}) {
            g.key(k);
        }
        g.phone.waitFor(() -> Game.top() != null);
        assertTrue(topText(), topText().matches("(?s).*网络A.*网络B.*高速1.*高速2.*设置说明.*"));
        assertEquals(0, ((MenuView) Game.top()).cursor); // nothing stored: 网络A
        g.key(Phone.DOWN);
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> Game.top() != null && topText().contains("你选择了网络B"));
        MainCanvas.serverChoice = 0; // the next start is a fresh VM on a phone: only the record store remains
        g.restart();
        for (int k : new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE}) {
            g.key(k);
        }
        g.phone.waitFor(() -> Game.top() != null);
        assertEquals(1, ((MenuView) Game.top()).cursor); // the stored choice: 网络B
        g.key('5'); // 设置说明
        g.phone.waitFor(() -> Game.top() != null && topText().contains("最常用"));
    }

    /** Job 4: the second row asks the phone to open the page of more games. */
    @Test
    public void moreGamesAsksThePhone() throws Exception {
        g = new Game().start();
        g.key(Phone.DOWN);
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> !g.phone.requests.isEmpty());
        settle();
        assertEquals(1, g.phone.requests.size());
        assertTrue(g.phone.requests.get(0).startsWith("http://"));
        assertFalse(g.phone.ended());
    }

    /** Job 5: the fifth row (up from the first) ends the MIDlet. */
    @Test
    public void exitEndsTheMidlet() throws Exception {
        g = new Game().start();
        g.key(Phone.UP);
        g.key(Phone.FIRE);
        g.phone.waitFor(() -> g.phone.ended());
    }

    /** Job 6: '*' cycles the name display (0, 2, 0 with no setStarKey); '#' opens nothing on the title. */
    @Test
    public void starCyclesNameDisplayAndHashIsIgnored() throws Exception {
        g = new Game().start();
        List<Integer> counts = new ArrayList<Integer>();
        for (int i = 0; i < 2; i++) {
            g.key('*');
            settle();
            counts.add(MainCanvas.starCount);
        }
        assertEquals("[2, 0]", counts.toString());
        g.key('#');
        settle();
        assertEquals(0, MainCanvas.scriptProcessor.state);
        assertNull(Game.top());
    }
}
