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
}
