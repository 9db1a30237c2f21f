/*
 * Drives the jobs reached from the main menu: sound settings, help pages, a new game, pausing and
 * resuming the MIDlet, and quitting through the city's system menu to the exit. Each test gets a
 * freshly booted game from the GameHarness rule. It reads results from the static Main.state, from
 * Main.engine and its controller, and from GameCanvas statics. SaveLoadTest also uses the static
 * choose helper.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

public class MenuJobsTest {
    @Rule
    public GameHarness game = new GameHarness();

    /** From the main menu (cursor 4 without a save) to cursor n by RIGHT, which wraps. */
    static void choose(GameHarness game, int n) {
        // The loop counts presses modulo 5, so the cursor wraps past 4 to 0. For n = 2 it presses
        // RIGHT three times (4 to 0, 1, 2); for n = 4 it presses none.
        for (int i = 4; i % 5 != n; i++) {
            game.press(GameHarness.RIGHT);
        }
        game.press(GameHarness.FIRE);
    }

    @Test
    public void soundSettingsChangeVolumeAndMusic() {
        game.toMainMenu(GameHarness.SOFT_LEFT);
        choose(game, 2);
        assertEquals("sound settings", 3, Main.state);
        Main main = Main.engine.controller;
        // Each LEFT lowers the volume by 20 and stops at 0, so the fifth press leaves it at 0 and
        // one RIGHT then raises it back to 20.
        int[] volumeAfterLeft = {60, 40, 20, 0, 0};
        for (int expected : volumeAfterLeft) {
            game.press(GameHarness.LEFT);
            assertEquals("volume after LEFT", expected, GameCanvas.musicVolume);
        }
        game.press(GameHarness.RIGHT);
        assertEquals("volume after RIGHT", 20, GameCanvas.musicVolume);
        assertEquals("music choice untouched on row 0", 2, main.musicChoice);
        // DOWN moves to row 1, where LEFT and RIGHT change the music choice instead: 2 goes to 1,
        // then 0, stays at 0, and RIGHT gives 1.
        game.press(GameHarness.DOWN);
        int[] choiceAfterLeft = {1, 0, 0};
        for (int expected : choiceAfterLeft) {
            game.press(GameHarness.LEFT);
            assertEquals("music choice after LEFT", expected, main.musicChoice);
        }
        game.press(GameHarness.RIGHT);
        assertEquals("music choice after RIGHT", 1, main.musicChoice);
        assertEquals("volume untouched on row 1", 20, GameCanvas.musicVolume);
        game.press(GameHarness.SOFT_LEFT);
        assertEquals("back to the main menu", 2, Main.state);
    }

    @Test
    public void helpPagesTurnAndReturn() {
        game.toMainMenu(GameHarness.SOFT_LEFT);
        choose(game, 1);
        Main main = Main.engine.controller;
        assertEquals("help screen", 4, Main.state);
        assertEquals("22 help lines make 2 pages", 2, main.pageCount);
        game.press(GameHarness.RIGHT);
        assertEquals("second page", 1, main.pageIndex);
        game.press(GameHarness.RIGHT);
        assertEquals("the last page does not wrap", 1, main.pageIndex);
        game.press(GameHarness.LEFT);
        assertEquals("first page", 0, main.pageIndex);
        game.press(GameHarness.SOFT_RIGHT);
        assertEquals("back to the main menu", 2, Main.state);
    }

    @Test
    public void newGameOpensTheFirstCity() {
        game.toMainMenu(GameHarness.SOFT_LEFT);
        game.newGame();
        GameScreen engine = Main.engine;
        assertEquals("game state", 16, Main.state);
        assertEquals("city screen mode", 16, engine.mode);
        assertFalse("in the city, not at sea", engine.atSea);
        assertEquals("city 0", 0, engine.cityState.selectedCityId);
        assertEquals("starting gold", 1000, engine.player.gold);
        // Script 2 sets the date registers a few frames after the city opens, so the test waits
        // for register 0 to read 700 before it checks the month in register 1.
        game.until("calendar set by script 2", () -> ScriptInterpreter.globalRegs[0] == 700, 20);
        assertEquals("month", 1, ScriptInterpreter.globalRegs[1]);
    }

    /**
     * pauseApp hides the canvas: the pause screen is drawn and the game neither runs nor sees keys.
     * startApp shows it again with the pause menu, whose left soft key goes on and right soft key
     * quits to the main menu. A pause on the menus returns to them.
     */
    @Test
    public void aHiddenGameComesBackToThePauseMenu() {
        game.toMainMenu(GameHarness.SOFT_LEFT);
        game.newGame();
        GameScreen engine = Main.engine;
        game.midlet.pauseApp();
        // The tick count taken right after pauseApp must not change through ten frames and two key
        // presses, which shows that the hidden game neither runs nor reads keys.
        int ticks = engine.tickCounter;
        game.frames(10);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE);
        assertEquals("no frame of the city ran", ticks, engine.tickCounter);
        assertEquals("card cursor ignores keys", 0, engine.cityState.cursorRow);
        int[] pixel = new int[1];
        // One pixel at (120, 100) is read with its alpha dropped by the 0xffffff mask; black there
        // shows the pause screen is drawn over the city.
        game.screen.getRGB(pixel, 0, 1, 120, 100, 1, 1);
        assertEquals("black pause screen", 0, pixel[0] & 0xffffff);
        game.midlet.startApp();
        game.frames(10);
        assertEquals("pause menu", 6, Main.state);
        assertEquals("the city waits", ticks, engine.tickCounter);
        game.press(GameHarness.SOFT_LEFT, 2);
        assertEquals("game again", 16, Main.state);
        assertTrue("city runs again", engine.tickCounter > ticks);
        game.press(GameHarness.RIGHT);
        assertEquals("card cursor moves again", 1, engine.cityState.cursorRow);
        game.midlet.pauseApp();
        game.midlet.startApp();
        game.frames(2);
        // A second pause, this time left with the right soft key, quits the game to the main menu.
        game.press(GameHarness.SOFT_RIGHT, 2);
        assertEquals("main menu", 2, Main.state);
        game.midlet.pauseApp();
        game.midlet.startApp();
        game.frames(10);
        assertEquals("still the main menu", 2, Main.state);
    }

    @Test
    public void quitToTitleThenExit() {
        game.toMainMenu(GameHarness.SOFT_LEFT);
        game.newGame();
        GameScreen engine = Main.engine;
        // Five RIGHT presses move the city's card cursor to the card that opens the system menu
        // (mode 20); three more pick its quit row, whose prompt is dialog type 7.
        for (int i = 0; i < 5; i++) {
            game.press(GameHarness.RIGHT);
        }
        game.press(GameHarness.FIRE);
        assertEquals("system menu", 20, engine.mode);
        for (int i = 0; i < 3; i++) {
            game.press(GameHarness.RIGHT);
        }
        game.press(GameHarness.FIRE);
        assertTrue("quit prompt open", engine.dialogOpen);
        assertEquals("quit prompt", 7, engine.dialogType);
        game.press(GameHarness.FIRE);
        assertEquals("main menu", 2, Main.state);
        // From cursor 4, one RIGHT wraps to 0, the entry that ends the MIDlet.
        choose(game, 0);
        // Polls destroyed() with Thread.yield for up to 5000 ms of wall-clock time rather than
        // stepping frames, then asserts that the end was reached.
        long end = System.currentTimeMillis() + 5000;
        while (!game.destroyed() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertTrue("the MIDlet ended", game.destroyed());
    }
}
