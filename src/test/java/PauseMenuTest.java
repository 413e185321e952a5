/*
 * Walks one game through its pause menu (state 6) by key presses on Host, and reads GameScreen
 * fields by name to see each effect. levelTime stops while paused and runs again on resume, Music
 * and Vibration switch, Restart puts the cube back with a smaller levelTime, Main menu leads to a
 * new game, and Exit stops the frames. Each section starts from the state and menu cursor that the
 * one before it left, so the counts of UP and DOWN presses depend on that order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {

    /**
     * Slot 0 of the actorRow array is the player's cube.
     */
    int row(Host h) throws Exception {
        return ((int[]) h.get("GameScreen", "actorRow"))[0];
    }

    @Test
    public void pauseMenuResumesRestartsTogglesAndLeaves() throws Exception {
        Host h = Host.start();
        h.newGame();
        h.hold('3', 6);
        h.frames(20);
        // Restart shows the start row is 1, so row 0 proves that the hold moved the cube.
        assertEquals(0, row(h));
        h.press(Host.LEFT_SOFT);
        h.waitState(6, 2000);
        int time = h.getInt("GameScreen", "levelTime");
        h.frames(10);
        assertEquals(time, h.getInt("GameScreen", "levelTime"));
        // the left soft key resumes as it was
        h.press(Host.LEFT_SOFT);
        h.waitState(3, 2000);
        assertEquals(0, row(h));
        assertTrue(h.getInt("GameScreen", "levelTime") > time);

        // Music (item 2) by Right and FIRE, Vibration (item 3) by Left
        h.press(Host.LEFT_SOFT);
        h.waitState(6, 2000);
        h.press(Host.DOWN);
        h.press(Host.DOWN);
        h.press(Host.RIGHT);
        assertEquals(1, h.getInt("GameScreen", "musicOn"));
        h.press(Host.FIRE);
        assertEquals(0, h.getInt("GameScreen", "musicOn"));
        h.press(Host.DOWN);
        h.press(Host.LEFT);
        assertEquals(0, h.getInt("GameScreen", "vibrationOn"));
        assertEquals(6, h.state());

        // Restart plays the level from its start
        h.press(Host.UP);
        h.press(Host.UP);
        h.press(Host.FIRE);
        h.waitState(3, 5000);
        assertEquals(1, row(h));
        assertTrue(h.getInt("GameScreen", "levelTime") < time);

        // Main menu (item 4, up from Resume past Exit), then Exit from a new game's pause menu
        h.press(Host.LEFT_SOFT);
        h.waitState(6, 2000);
        h.press(Host.UP);
        h.press(Host.UP);
        h.press(Host.FIRE);
        h.waitState(2, 2000);
        h.press(Host.FIRE);
        h.waitState(4, 2000);
        h.press(Host.FIRE);
        h.waitState(3, 20000);
        h.press(Host.LEFT_SOFT);
        h.waitState(6, 2000);
        h.press(Host.UP);
        // Exit goes straight to the display and is followed by a sleep, because no frames run
        // after it; frameNumber staying the same over 300 ms proves the loop stopped.
        h.display().keyPressed(Host.FIRE);
        Thread.sleep(500);
        assertEquals(69, h.state());
        int frame = h.getInt("GameScreen", "frameNumber");
        Thread.sleep(300);
        assertEquals(frame, h.getInt("GameScreen", "frameNumber"));
    }
}
