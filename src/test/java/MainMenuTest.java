/*
 * Boots the game and walks from the sound prompt through the fade and the title to the main menu,
 * checking Main.state after each step: 7, 1, 0, then 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

public class MainMenuTest {
    @Rule
    public GameHarness game = new GameHarness();

    @Test
    public void startReachesTheMainMenu() {
        assertEquals("sound prompt", 7, Main.state);
        game.press(GameHarness.SOFT_LEFT);
        assertEquals("fade after the prompt", 1, Main.state);
        game.until("title", () -> Main.state == 0, 100);
        game.press('5');
        assertEquals("main menu", 2, Main.state);
    }
}
