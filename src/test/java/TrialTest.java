import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TrialTest {

    /**
     * Once a demo player has played for timeLimitMillis (made short here), the buy screen comes
     * for good: other keys do nothing and Back leaves the game instead of returning to the menu.
     */
    @Test
    public void trialTimeEndsInBuyScreen() throws Exception {
        Host h = Host.start("C2M-URL-en-GB: http://localhost/buy", "C2M-BuySetup: menu");
        h.waitState(13, 20000);
        h.set("GameScreen", "timeLimitMillis", 1000L);
        h.newGame();
        h.waitState(28, 5000);
        assertEquals(true, h.get("GameScreen", "hasStarted"));
        h.press(Host.UP);
        assertEquals(28, h.state());
        h.pressToEnd(Host.LEFT_SOFT);
        assertNull(h.get("CGame", "exitUrl"));
    }
}
