/*
 * Tracks which MIDI player GameOptions reports as playing through the sound prompt, the menus, two
 * levels, the pause menu's music toggle and the quit to the main menu. playing() also checks that
 * the emulator's player for that index is in the STARTED state.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {

    /** The track GameOptions says plays, checked against the player MicroEmulator started. */
    static int playing(Host h) throws Exception {
        int i = h.getInt("GameOptions", "playing");
        if (i >= 0)
            assertEquals(Player.STARTED, ((Player[]) h.get("GameOptions", "players"))[i].getState());
        return i;
    }

    @Test
    public void musicFollowsTheMusicSetting() throws Exception {
        Host h = Host.start();
        h.waitState(13, 20000);
        // Here the right soft key answers the sound prompt with sound on, so the menu track, index
        // 0, plays.
        h.press(Host.RIGHT_SOFT);
        h.waitState(2, 5000);
        assertEquals(0, playing(h));
        h.press(Host.FIRE);
        h.waitState(4, 5000);
        // Opening the play menu stops the music.
        assertEquals(-1, playing(h));
        h.press(Host.FIRE);
        h.waitState(3, 20000);
        // level 1's music byte is 0, the same as the menu's index, and state 17 stopped the menu
        assertEquals(1, playing(h));
        h.hold('6', 10);
        h.waitState(9, 10000);
        h.frames(12);
        h.press(Host.RIGHT_SOFT);
        h.waitState(3, 20000);
        // The second level plays track 2.
        assertEquals(2, playing(h));
        h.press(Host.LEFT_SOFT);
        h.waitState(6, 2000);
        h.press(Host.DOWN);
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        // Toggling music off and on in the pause menu restarts the same track.
        assertEquals(-1, playing(h));
        h.press(Host.FIRE);
        assertEquals(2, playing(h));
        h.press(Host.FIRE);
        h.press(Host.DOWN);
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        h.waitState(2, 5000);
        // Quitting to the main menu leaves nothing playing.
        assertEquals(-1, playing(h));
    }
}
