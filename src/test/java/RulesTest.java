import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

public class RulesTest {

    Host h;

    @After
    public void stop() throws Exception {
        h.stop();
    }

    static Method method(Host h, String name) throws Exception {
        Method m = h.game("GameScreen").getDeclaredMethod(name, new Class[] {int.class});
        m.setAccessible(true);
        return m;
    }

    /** Loads level n as Next does, in the game started by the first call. */
    void level(int n) throws Exception {
        if (h == null) {
            h = Host.start();
            h.newGame();
        }
        h.set("GameScreen", "levelToLoad", n);
        method(h, "switchState").invoke(null, 17);
        h.waitState(3, 5000);
    }

    static int at(Host h, String field) throws Exception {
        return ((int[]) h.get("GameScreen", field))[0];
    }

    /** A short hold of the key, then the frames the cube needs to come to rest; returns (x, y, layer). */
    static String roll(Host h, int... keys) throws Exception {
        for (int k : keys)
            h.display().keyPressed(k);
        h.frames(5);
        for (int k : keys)
            h.display().keyReleased(k);
        h.frames(20);
        assertEquals(0, at(h, "actorState"));
        return at(h, "actorCol") + "," + at(h, "actorRow") + "," + at(h, "actorLayer");
    }

    @Test
    public void eachKeyRollsOneCellAndComesToRest() throws Exception {
        level(1);
        assertEquals("1,1,1", roll(h, Host.RIGHT));
        // the arrow pressed before must not turn this one into a diagonal of both
        assertEquals("1,2,1", roll(h, Host.DOWN));
        assertEquals("0,2,1", roll(h, Host.LEFT, Host.UP));
        assertEquals("0,1,1", roll(h, '3'));
        assertEquals(0, at(h, "rollProgress"));
    }

    @Test
    public void starIsPickedUpAndRollingOffFallsBackToTheStart() throws Exception {
        level(5);
        roll(h, '4');
        roll(h, '6');
        assertEquals(0, h.getInt("GameScreen", "starsCollected"));
        assertEquals("2,1,1", roll(h, '6'));
        assertEquals(1, h.getInt("GameScreen", "starsCollected"));
        roll(h, '3');
        h.hold('3', 5);
        h.frames(40);
        assertEquals(1, h.getInt("GameScreen", "fallCount"));
        assertEquals(3, h.state());
        assertEquals("0,0,1", roll(h));
        assertEquals(0, h.getInt("GameScreen", "starsCollected"));
    }

    @Test
    public void teleportStartsTheGhostThatRollsItsPathThenShrinksOut() throws Exception {
        level(11);
        roll(h, '6');
        assertEquals(true, h.get("GameScreen", "followingPath"));
        int[] col = (int[]) h.get("GameScreen", "actorCol"), row = (int[]) h.get("GameScreen", "actorRow");
        for (int f = 0; f < 200 && (Boolean) h.get("GameScreen", "followingPath"); f++)
            h.frames(1);
        // level 11's path holds down-left (Y+) from its start cell 4,0 and lets go on the third cell
        assertEquals("4,2", col[1] + "," + row[1]);
        h.frames(5);
        assertEquals(0, h.getInt("GameScreen", "ghostShrinkTicks"));
    }

    @Test
    public void blocksSwitchesCheckpointsItemsAndGrowTilesPlayTheirPart() throws Exception {
        level(13);
        roll(h, '6');
        roll(h, '6');
        // the switch on the block started it, and the block carried the cube over the gap
        h.frames(20);
        assertEquals("3,1,1", roll(h));
        assertEquals(90, ((short[]) h.get("GameScreen", "platformX"))[0]);
        // a fall after the checkpoint comes back there, not at the start
        level(4);
        for (char key : "66644".toCharArray())
            roll(h, key);
        h.hold('1', 5);
        h.frames(40);
        assertEquals(1, h.getInt("GameScreen", "fallCount"));
        assertEquals("3,2,1", roll(h));
        // a grow tile makes the cube a third of a cell, a shrink tile makes it whole again
        level(8);
        roll(h, '6');
        assertEquals(10, at(h, "actorSize"));
        roll(h, '6');
        roll(h, '6');
        assertEquals("3,1,1", roll(h, '6'));
        assertEquals(30, at(h, "actorSize"));
        // the cube drops onto an item beside the board, rests on its top, and falls when it crumbles
        level(7);
        assertEquals("-1,0,1", roll(h, '1'));
        assertEquals(30, at(h, "posZ"));
        h.frames(60);
        assertEquals(1, h.getInt("GameScreen", "fallCount"));
    }

    @Test
    public void runIsRatedAgainstTheFiveTimeLimitsAndTheStars() throws Exception {
        h = Host.start();
        h.waitState(13, 20000);
        Method evaluate = h.game("GameScreen").getDeclaredMethod("evaluateRound");
        evaluate.setAccessible(true);
        short[] limits = (short[]) h.get("GameScreen", "levelTimeLimits");
        // level 3: limits S+, S, A, B, C at 10..14, one star; a missing star caps the rank at A (3)
        int[][] runs = {{limits[10], 1, 5}, {limits[10] + 1, 1, 4}, {limits[11] + 1, 1, 3}, {limits[12] + 1, 1, 2},
                {limits[13] + 1, 1, 1}, {limits[14] + 1, 1, 0}, {limits[10], 0, 3}};
        for (int[] run : runs) {
            h.set("GameScreen", "levelNumber", 3);
            h.set("GameScreen", "levelTime", run[0]);
            h.set("GameScreen", "starsCollected", run[1]);
            h.set("GameScreen", "exitTimer", 51);
            evaluate.invoke(null);
            assertEquals(run[2], h.getInt("GameScreen", "levelRank"));
        }
    }
}
