/*
 * Checks the main menu and its screens through the emulator host. mainMenu answers the sound
 * prompt with fire (sound on) or the left soft key (sound off) and checks that both the music and
 * sound flags follow. Each test then walks the menus by key code and asserts on GameScreen fields
 * read by reflection, such as menuSelection, menuLabels and the state number. Most tests end with
 * stop so the game loop exits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    /** From the sound prompt to the main menu, then an item by its keys. */
    static Host mainMenu(boolean sound) throws Exception {
        Host h = Host.start();
        h.waitState(13, 20000);
        h.press(sound ? Host.FIRE : Host.LEFT_SOFT);
        h.waitState(2, 5000);
        assertEquals(sound ? 1 : 0, h.getInt("GameScreen", "musicOn"));
        assertEquals(sound ? 1 : 0, h.getInt("GameScreen", "soundOn"));
        return h;
    }

    @Test
    public void mainMenuWrapsAndOpensItsItems() throws Exception {
        Host h = mainMenu(true);
        // UP from the first item wraps to 3, so the main menu has four items.
        h.press(Host.UP);
        assertEquals(3, h.getInt("GameScreen", "menuSelection"));
        h.press(Host.DOWN);
        h.press(Host.DOWN);
        h.press(Host.DOWN);
        // Three DOWN presses from item 3 wrap to 0, 1 and then 2, and the right soft key opens
        // item 2 just as fire does in aboutShowsTheJadVersion.
        h.press(Host.RIGHT_SOFT);
        h.waitState(7, 2000);
        h.press(Host.LEFT_SOFT);
        h.waitState(2, 2000);
        h.press(Host.FIRE);
        h.waitState(4, 2000);
        h.press(Host.LEFT_SOFT);
        h.waitState(2, 2000);
        // The menus' colour clock follows the frame counter, one step a frame.
        int tick = h.getInt("GameScreen", "frameTick");
        h.frames(10);
        int steps = h.getInt("GameScreen", "frameTick") - tick;
        // One step either way is allowed because frameNumber and frameTick are read at different
        // moments.
        assertTrue(steps + " steps", steps >= 9 && steps <= 11);
        h.stop();
    }

    @Test
    public void optionsToggleAndKeepTheCursor() throws Exception {
        Host h = mainMenu(false);
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        h.waitState(8, 2000);
        String[] messages = (String[]) h.get("GameScreen", "messages");
        // The first fire toggles music from off to on, and the cursor stays on item 0.
        h.press(Host.FIRE);
        assertEquals(1, h.getInt("GameScreen", "musicOn"));
        assertEquals(0, h.getInt("GameScreen", "menuSelection"));
        h.press(Host.DOWN);
        h.press(Host.RIGHT_SOFT);
        assertEquals(0, h.getInt("GameScreen", "vibrationOn"));
        // The test expects vibration off and the cursor still on item 1 after the right soft key.
        assertEquals(1, h.getInt("GameScreen", "menuSelection"));
        String[] items = (String[]) h.get("GameScreen", "menuLabels");
        // Each label is a name and a value from messages, joined by " : ".
        assertEquals(messages[7] + " : " + messages[12], items[0]);
        assertEquals(messages[8] + " : " + messages[13], items[1]);
        h.press(Host.LEFT_SOFT);
        h.waitState(2, 2000);
        // Back in the main menu the cursor is on item 1, the item that opened the options.
        assertEquals(1, h.getInt("GameScreen", "menuSelection"));
        h.stop();
    }

    @Test
    public void helpScrollsAndGoesBack() throws Exception {
        Host h = mainMenu(false);
        h.press(Host.FIRE);
        h.waitState(4, 2000);
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        h.waitState(10, 2000);
        String[] messages = (String[]) h.get("GameScreen", "messages");
        String[] lines = (String[]) h.get("GameScreen", "textLines");
        assertEquals(messages[28], lines[0]);
        for (String l : lines)
            assertTrue(l, l.indexOf("%{") < 0);
        // In help, menuSelection is moved by the right soft key and UP, from 0 to 1 and back.
        h.press(Host.RIGHT_SOFT);
        assertEquals(1, h.getInt("GameScreen", "menuSelection"));
        h.press(Host.UP);
        assertEquals(0, h.getInt("GameScreen", "menuSelection"));
        h.press(Host.LEFT_SOFT);
        h.waitState(4, 2000);
        h.stop();
    }

    @Test
    public void aboutShowsTheJadVersion() throws Exception {
        Host h = mainMenu(false);
        h.press(Host.UP);
        h.press(Host.UP);
        h.press(Host.FIRE);
        h.waitState(7, 2000);
        assertEquals(h.midlet.getAppProperty("MIDlet-Version"), h.get("GameScreen", "version"));
        h.press(Host.LEFT_SOFT);
        h.waitState(2, 2000);
        h.stop();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Host h = mainMenu(false);
        h.press(Host.UP);
        // Only a press is sent, since the MIDlet ends before a release would arrive; the loop then
        // waits up to two seconds for its context to go.
        h.display().keyPressed(Host.FIRE);
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(h.midlet) != null; i++)
            Thread.sleep(20);
        assertEquals(69, h.state());
        assertNull(MIDletBridge.getMIDletContext(h.midlet));
    }
}
