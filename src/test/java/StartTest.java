import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesSoundPromptThenMainMenu() throws Exception {
        Host h = Host.start();
        h.waitState(13, 20000);
        h.press(Host.RIGHT_SOFT);
        h.waitState(2, 2000);
        String[] messages = (String[]) h.get("GameScreen", "messages");
        String[] items = (String[]) h.get("GameScreen", "chapterTitles");
        assertEquals(messages[3], items[0]);
        assertEquals(messages[4], items[items.length - 1]);
    }
}
