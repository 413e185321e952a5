import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class BuyLinkTest {

    /**
     * With a buy link in the JAD the main menu has its item; No returns to the menu, Yes ends the
     * MIDlet, which hands the link to the phone (MicroEmulator reports platformRequest).
     */
    @Test
    public void buyItemOpensLinkAndEnds() throws Exception {
        final List<String> shown = new ArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                shown.add(text);
            }
        });
        Host h = Host.start("C2M-URL-en-GB: http://localhost/buy", "C2M-BuySetup: menu");
        h.waitState(13, 20000);
        h.press(Host.LEFT_SOFT);
        h.waitState(2, 5000);
        String[] messages = (String[]) h.get("GameScreen", "messages");
        assertEquals(messages[33], ((String[]) h.get("GameScreen", "menuLabels"))[2]);
        h.press(Host.DOWN);
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        h.waitState(28, 2000);
        h.press(Host.LEFT_SOFT);
        h.waitState(2, 2000);
        h.press(Host.DOWN);
        h.press(Host.DOWN);
        h.press(Host.RIGHT_SOFT);
        h.waitState(28, 2000);
        h.pressToEnd(Host.RIGHT_SOFT);
        for (int i = 0; shown.isEmpty() && i < 100; i++)
            Thread.sleep(10);
        assertEquals("http://localhost/buy", h.get("CGame", "exitUrl"));
        assertTrue(shown.toString(), shown.toString().contains("http://localhost/buy"));
    }
}
