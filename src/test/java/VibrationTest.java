/*
 * Checks that a landing vibrates with 20, that switching the pause menu's Vibration item on plays
 * the pattern 10, 10, 10, 0, 30, and that once it is off again a move records nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.Test;

public class VibrationTest {

    @Test
    public void vibrationFollowsTheVibrationSetting() throws Exception {
        Host h = Host.start();
        h.newGame();
        h.hold('6', 4);
        h.frames(10);
        // a landing
        assertEquals(Arrays.asList(20), Host.Phone.vibrations);
        // the pause menu's Vibration item: off, on (with its pattern), off again
        h.press(Host.LEFT_SOFT);
        h.waitState(6, 2000);
        // Three DOWN presses reach item 3; clearing the list between the FIRE presses keeps only
        // what the second press records.
        for (int i = 0; i < 3; i++)
            h.press(Host.DOWN);
        h.press(Host.FIRE);
        Host.Phone.vibrations.clear();
        h.press(Host.FIRE);
        assertEquals(Arrays.asList(10, 10, 10, 0, 30), Host.Phone.vibrations);
        h.press(Host.FIRE);
        Host.Phone.vibrations.clear();
        // The left soft key resumes play; '1' must still move the cube, so the empty list comes
        // from the setting and not from a missing move.
        h.press(Host.LEFT_SOFT);
        int col = ((int[]) h.get("GameScreen", "actorCol"))[0];
        h.hold('1', 4);
        h.frames(10);
        assertNotEquals(col, ((int[]) h.get("GameScreen", "actorCol"))[0]);
        assertEquals(Arrays.asList(), Host.Phone.vibrations);
    }
}
