package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class Heart2Test {

    /** Heart2 with no saved account asks for the bare page; the phone refuses it: "访问失败". */
    @Test
    public void refusedPageShowsAlert() throws Exception {
        Phone phone = new Phone();
        phone.refuseRequests = true;
        phone.start("unnamed.Heart2");
        phone.waitForText("访问失败");
        assertEquals("[http://dl.game.example/ad/fwdkd.jsp]", phone.requests.toString());
        assertFalse(phone.ended());
    }

    /** After a guest entered the world (the game stores its usr/pwd), Heart2 opens its page with them. */
    @Test
    public void savedAccountGoesWithThePage() throws Exception {
        Game g = new Game().start().enterWorld();
        try {
            String[] login = g.sent("login ").substring(6).split("\u001e");
            g.phone.close();
            // Heart2 starts in a fresh VM on a phone: only the record store remains
            MainCanvas.records.clear();
            MainCanvas.cache.clear();
            g.phone.start("unnamed.Heart2");
            g.phone.waitFor(() -> !g.phone.requests.isEmpty());
            assertEquals("[http://dl.game.example/ad/fwdkd.jsp?u=" + login[0] + "&p=" + login[1] + "]", g.phone.requests.toString());
        } finally {
            g.close();
        }
    }

    /** A stored password with reserved characters reaches the page percent-encoded, not cut at its '&'. */
    @Test
    public void savedPasswordIsEncoded() throws Exception {
        Phone phone = new Phone();
        MainCanvas.records.put("usr", "u10001");
        MainCanvas.records.put("pwd", "a&b=c d");
        try {
            phone.start("unnamed.Heart2");
            phone.waitFor(() -> !phone.requests.isEmpty());
            assertEquals("[http://dl.game.example/ad/fwdkd.jsp?u=u10001&p=a%26b%3Dc%20d]", phone.requests.toString());
        } finally {
            MainCanvas.records.clear();
            phone.close();
        }
    }
}
