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
        assertEquals("sound on", 80, GameCanvas.musicVolume);
        game.until("title", () -> Main.state == 0, 200);
        game.press('5');
        game.until("main menu", () -> Main.state == 2, 5);
    }
}
