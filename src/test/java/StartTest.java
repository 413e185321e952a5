/*
 * Starts the game to check two things. The sound prompt's right soft key leads to the main menu,
 * whose first and last labels are messages 3 and 4. BitmapFont's drawing methods return the text
 * width and leave the Graphics clip as the caller set it.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesSoundPromptThenMainMenu() throws Exception {
        Host h = Host.start();
        h.waitState(13, 20000);
        h.press(Host.RIGHT_SOFT);
        h.waitState(2, 2000);
        String[] messages = (String[]) h.get("GameScreen", "messages");
        String[] items = (String[]) h.get("GameScreen", "menuLabels");
        assertEquals(messages[3], items[0]);
        assertEquals(messages[4], items[items.length - 1]);
        h.stop();
    }

    @Test
    public void fontReportsTheTextWidthAndKeepsTheCallersClip() throws Exception {
        Host h = Host.start();
        h.waitState(13, 20000);
        Object font = h.get("GameScreen", "font");
        Class<?> c = h.game("BitmapFont");
        Method advance = c.getDeclaredMethod("charAdvance", char.class);
        advance.setAccessible(true);
        String text = "Level 12";
        int width = 0;
        // The expected width is the sum of charAdvance over each character of the text.
        for (char ch : text.toCharArray())
            width += (Integer) advance.invoke(font, ch);
        Graphics g = Image.createImage(120, 40).getGraphics();
        Method drawString = c.getMethod("drawString", Graphics.class, String.class, int.class, int.class, int.class);
        // 20 is the MIDP anchor TOP|LEFT (16 plus 4).
        assertEquals(width, drawString.invoke(font, g, text, 0, 0, 20));
        byte[] codes = (byte[]) c.getMethod("toGlyphCodes", String.class).invoke(font, text);
        c.getMethod("drawEncoded", Graphics.class, byte[].class, int.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(font, g, codes, 10, 10, 30, 12, 0, 20);
        // drawEncoded draws into the 30 by 12 box at 10,10, yet afterwards the clip is still the
        // whole 120 by 40 image.
        assertEquals(120, g.getClipWidth());
        assertEquals(40, g.getClipHeight());
        h.stop();
    }
}
