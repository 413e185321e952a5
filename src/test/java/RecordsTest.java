/*
 * Checks that typed digit codes raise unlockedLevels and that the level-select list loads the
 * chosen level. Also checks that the bestTimes, bestRanks and unlockedLevels written by a finished
 * run come back after Host.restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordsTest {

    /**
     * Waits out the start state 13, opens the main menu (state 2) with the left soft key, then the
     * play menu (state 4) with FIRE.
     */
    static Host playMenu(Host h) throws Exception {
        h.waitState(13, 20000);
        h.press(Host.LEFT_SOFT);
        h.waitState(2, 5000);
        h.press(Host.FIRE);
        h.waitState(4, 5000);
        return h;
    }

    static void type(Host h, String digits) throws Exception {
        for (char c : digits.toCharArray())
            h.press(c);
    }

    @Test
    public void cheatCodesOpenLevelsAndLevelSelectLoadsOne() throws Exception {
        Host h = Host.start();
        h.waitState(13, 20000);
        h.press(Host.LEFT_SOFT);
        h.waitState(2, 5000);
        type(h, "3343");
        // Typing the code in the main menu records a vibration of 20.
        assertTrue(Host.Phone.vibrations.contains(20));
        h.press(Host.FIRE);
        h.waitState(4, 5000);
        type(h, "3343");
        // The same code typed in the play menu sets unlockedLevels to 1.
        assertEquals(1, h.getInt("GameScreen", "unlockedLevels"));
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        h.waitState(5, 2000);
        type(h, "32843");
        // The longer code typed in level select (state 5) sets it to 13.
        assertEquals(13, h.getInt("GameScreen", "unlockedLevels"));
        // Digit keys that are also game keys moved the cursor; up past level 1 wraps to level 14.
        for (int i = h.getInt("GameScreen", "menuSelection"); i >= 0; i--)
            h.press(Host.UP);
        assertEquals(13, h.getInt("GameScreen", "menuSelection"));
        // From menuSelection 13, DOWN wraps to 0 and RIGHT moves to 1, so FIRE loads level 2.
        h.press(Host.DOWN);
        h.press(Host.RIGHT);
        h.press(Host.FIRE);
        h.waitState(3, 20000);
        assertEquals(2, h.getInt("GameScreen", "levelNumber"));
        h.stop();
    }

    @Test
    public void recordsSurviveARestart() throws Exception {
        Host h = Host.start();
        h.waitState(13, 20000);
        // times is read again after the run without a new get, so the check relies on the run
        // writing its record into this same array.
        int[] times = (int[]) h.get("GameScreen", "bestTimes");
        assertEquals(0, times[0]);
        assertEquals(0, h.getInt("GameScreen", "unlockedLevels"));
        playMenu(h);
        type(h, "3343");
        // Continue before any level was played starts level 1.
        h.press(Host.FIRE);
        h.waitState(3, 20000);
        assertEquals(1, h.getInt("GameScreen", "levelNumber"));
        h.hold('6', 12);
        h.waitState(9, 10000);
        int time = times[0];
        int rank = ((int[]) h.get("GameScreen", "bestRanks"))[0];
        assertTrue(time > 0);
        h.frames(10);
        h.press(Host.RIGHT_SOFT);
        h.waitState(3, 20000);

        // A new Host loads the saved records; with unlockedLevels at 1, Continue now starts level
        // 2.
        h = h.restart();
        h.waitState(13, 20000);
        assertEquals(time, ((int[]) h.get("GameScreen", "bestTimes"))[0]);
        assertEquals(rank, ((int[]) h.get("GameScreen", "bestRanks"))[0]);
        assertEquals(1, h.getInt("GameScreen", "unlockedLevels"));
        playMenu(h);
        h.press(Host.FIRE);
        h.waitState(3, 20000);
        assertEquals(2, h.getInt("GameScreen", "levelNumber"));
        h.stop();
    }
}
