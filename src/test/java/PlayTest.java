/*
 * Plays level 1 twice to the results state 9 and checks each time that finalTime equals levelTime.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest {

    @Test
    public void levelFromPlayMenuToResultsThenRetryAndNext() throws Exception {
        Host h = Host.start();
        h.newGame();
        assertEquals(1, h.getInt("GameScreen", "levelNumber"));
        for (int round = 0; round < 2; round++) {
            h.hold('6', 5);
            h.frames(15);
            h.hold('6', 5);
            h.waitState(9, 5000);
            assertEquals(h.getInt("GameScreen", "levelTime"), h.getInt("GameScreen", "finalTime"));
            h.frames(10);
            // Round 0 retries with the left soft key, so level 1 loads again; round 1 takes the
            // right soft key to level 2. Both reset posX[0] to 0.
            h.press(round == 0 ? Host.LEFT_SOFT : Host.RIGHT_SOFT);
            h.waitState(3, 5000);
            assertEquals(1 + round, h.getInt("GameScreen", "levelNumber"));
            assertEquals(0, ((int[]) h.get("GameScreen", "posX"))[0]);
        }
    }
}
