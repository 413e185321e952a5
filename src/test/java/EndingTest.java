/*
 * Plays to the end of the last level through the emulator host and checks the ending text. It then
 * checks the credits scroll at a normal and at a held-key speed, that ok is ignored until they
 * finish, and the return to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {

    int credits(Host h) throws Exception {
        return h.getInt("GameScreen", "creditsScroll");
    }

    @Test
    public void lastLevelShowsTheEndingThenCreditsThenTheMainMenu() throws Exception {
        Host h = Host.start();
        h.newGame();
        // Setting levelNumber to 15 before the '6' key finishes the level makes the finished level
        // the last one, so state 12 follows instead of the next level.
        h.set("GameScreen", "levelNumber", 15);
        h.hold('6', 20);
        h.waitState(9, 5000);
        h.frames(12);
        h.press(Host.RIGHT_SOFT);
        h.waitState(12, 2000);
        String[] lines = (String[]) h.get("GameScreen", "textLines");
        assertTrue(lines.length > 0);
        h.frames(5);
        assertEquals(0, credits(h));

        // ok starts the credits: they fade in, then scroll, faster while a key is held
        h.press(Host.RIGHT_SOFT);
        assertTrue((Boolean) h.get("GameScreen", "creditsShowing"));
        int c = credits(h);
        h.frames(10);
        int normal = credits(h) - c;
        assertTrue(normal > 0);
        h.display().keyPressed(Host.DOWN);
        h.frames(2);
        c = credits(h);
        h.frames(10);
        // The held key must scroll more than three times as far over the same ten frames; with 5
        // steps normally, that means over 15.
        assertTrue(credits(h) - c > 3 * normal);
        // ok does nothing until the credits have passed
        h.press(Host.RIGHT_SOFT);
        assertEquals(12, h.state());
        h.display().keyPressed(Host.DOWN);
        long end = System.currentTimeMillis() + 30000;
        // Polling stops after 30 seconds of wall time; if the credits are still running then, the
        // assertion below fails.
        while (!(Boolean) h.get("GameScreen", "creditsDone") && System.currentTimeMillis() < end)
            h.frames(10);
        h.display().keyReleased(Host.DOWN);
        h.frames(2);
        // With DOWN released the test expects a scroll speed of 2000 again.
        assertEquals(2000, h.getInt("GameScreen", "creditsScrollSpeed"));
        assertTrue((Boolean) h.get("GameScreen", "creditsDone"));
        h.press(Host.RIGHT_SOFT);
        h.waitState(2, 2000);
    }
}
