import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class InterruptTest {

    @Test
    public void hostPauseLocksPlayUntilAKeyThenShowsThePauseMenu() throws Exception {
        Host h = Host.start();
        h.newGame();
        MIDletBridge.getMIDletAccess(h.midlet).pauseApp();
        h.frames(3);
        assertEquals(6, h.state());
        assertTrue((Boolean) h.get("GameScreen", "waitingForResume"));
        // frames go on, the level does not, and a direction key only unlocks
        int time = h.getInt("GameScreen", "levelTime");
        h.frames(10);
        assertEquals(time, h.getInt("GameScreen", "levelTime"));
        // showing the window again (startApp) hides and shows the canvas: still locked
        MIDletBridge.getMIDletAccess(h.midlet).startApp();
        h.frames(3);
        assertTrue((Boolean) h.get("GameScreen", "waitingForResume"));
        h.hold('6', 8);
        assertFalse((Boolean) h.get("GameScreen", "waitingForResume"));
        assertEquals(6, h.state());
        h.press(Host.LEFT_SOFT);
        h.waitState(3, 2000);
        assertEquals(0, ((int[]) h.get("GameScreen", "actorCol"))[0]);
    }
}
