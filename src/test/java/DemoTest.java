import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DemoTest {

    /**
     * Without C2M-Demo a finished level unlocks nothing, so level 14 is followed by the ending and
     * after a restart the play menu offers New game and Help (not Level select); a cheat code still
     * opens a level.
     */
    @Test
    public void demoKeepsNoProgress() throws Exception {
        Host h = Host.start();
        h.newGame();
        h.set("GameScreen", "levelNumber", 14);
        h.hold(54, 30);
        h.waitState(9, 10000);
        h.frames(12);
        h.press(Host.RIGHT_SOFT);
        h.waitState(12, 5000);
        h = h.restart();
        h.waitState(13, 20000);
        h.press(Host.LEFT_SOFT);
        h.waitState(2, 5000);
        h.press(Host.FIRE);
        h.waitState(4, 5000);
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        h.waitState(10, 5000);
        h.press(Host.LEFT_SOFT);
        h.waitState(4, 5000);
        assertEquals(0, h.getInt("GameScreen", "unlockedLevels"));
        for (char c : "3343".toCharArray())
            h.press(c);
        assertEquals(1, h.getInt("GameScreen", "unlockedLevels"));
    }
}
