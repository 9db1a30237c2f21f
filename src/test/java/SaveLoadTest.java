/*
 * Saves a running game into three slots from three places: city 0, at sea through the sea system
 * menu, and city 1. Before each save, vary sets values that tell the slots apart. Each slot is
 * then loaded after a reboot and compared with a text snapshot taken just before its save. A last
 * test checks that loading an empty slot changes nothing.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

public class SaveLoadTest {
    @Rule
    public GameHarness game = new GameHarness();

    /**
     * Joins every field a save must restore into one string, so a single assertEquals compares
     * them all and shows any difference in its failure message.
     */
    private static String snapshot() {
        GameScreen engine = Main.engine;
        SeaBattleScene p = engine.player;
        int[] date = ScriptInterpreter.globalRegs;
        return "atSea=" + engine.atSea + " map=" + engine.seaMap.mapId + " city="
                + engine.cityState.selectedCityId + " gold=" + p.gold + " ship=" + p.boatType[0]
                + " boat=" + p.boatX[0] + "," + p.boatY[0] + " date=" + date[0] + "/" + date[1] + "/"
                + date[2] + " boatModes=" + Arrays.toString(p.boatMode) + " stock="
                + Arrays.toString(SeaBattleScene.stockLevel);
    }

    /** Sets what differs between the slots; the save itself runs through the game. */
    private static void vary(int gold, int ship, int month, int enemyMode, int stock) {
        SeaBattleScene p = Main.engine.player;
        p.gold = gold;
        p.boatType[0] = ship;
        ScriptInterpreter.globalRegs[1] = month;
        p.boatMode[1] = enemyMode;
        // Stock levels 0 to 8 become stock + i, so stock 10 gives 10 through 18.
        for (int i = 0; i < 9; i++) {
            SeaBattleScene.stockLevel[i] = (byte) (stock + i);
        }
    }

    /** In the slot screen: picks the slot and saves; returns the state that was saved. */
    private String saveInto(int slot) {
        assertEquals("slot screen", 8, Main.state);
        for (int i = 0; i < slot; i++) {
            game.press(GameHarness.DOWN);
        }
        // The snapshot is taken before FIRE saves, so it records exactly the state written to the
        // slot.
        String saved = snapshot();
        game.press(GameHarness.FIRE);
        assertEquals("back in the game after saving", 16, Main.state);
        return saved;
    }

    private void loadFromMainMenu(int slot) {
        game.reboot();
        game.toMainMenu(GameHarness.SOFT_LEFT);
        // With saves present, FIRE on the main menu's starting cursor opens the slot screen at
        // once, unlike the cursor 4 that choose assumes without a save.
        game.press(GameHarness.FIRE);
        assertEquals("slot screen", 8, Main.state);
        for (int i = 0; i < slot; i++) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE, 0);
    }

    /** Slot 0 in city 0, slot 1 at sea (sea menu), slot 2 in city 1; each loads back after a reboot. */
    @Test
    public void threeSlotsSaveAndLoadBack() {
        game.toMainMenu(GameHarness.SOFT_LEFT);
        game.newGame();
        GameScreen engine = Main.engine;
        String[] saved = new String[3];
        vary(1500, 1, 2, 3, 10);
        // Card 5 opens the city's system menu, and one RIGHT and FIRE there reach the slot screen
        // that saveInto expects.
        game.playCard(5);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE);
        saved[0] = saveInto(0);
        game.until("saved message closes", () -> !engine.dialogOpen, 50);

        game.playCard(4);
        game.until("harbour menu", () -> engine.mode == 37, 50);
        game.frames(4);
        game.press(GameHarness.FIRE);
        game.until("at sea", () -> engine.atSea, 50);
        vary(2500, 2, 6, 1, 20);
        // The boat is moved to (400, 100) so that slot 1 holds a position unlike any other slot's.
        engine.player.boatX[0] = 400;
        engine.player.boatY[0] = 100;
        game.frames(5);
        game.press(GameHarness.SOFT_LEFT, 10);
        for (int i = 0; i < 3; i++) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
        assertEquals("sea system menu", 69, engine.mode);
        game.press(GameHarness.FIRE);
        saved[1] = saveInto(1);
        game.press(GameHarness.SOFT_RIGHT);

        engine.player.boatX[0] = 300;
        engine.player.boatY[0] = 240;
        // Each pass presses FIRE to answer whatever prompt appears on the way to (300, 240), up to
        // 40 times, until the game is docked in city mode 16 with no dialog open.
        for (int i = 0; i < 40 && (engine.atSea || engine.mode != 16 || engine.dialogOpen); i++) {
            game.press(GameHarness.FIRE, 3);
        }
        assertEquals("docked at city 1", 1, engine.cityState.selectedCityId);
        vary(3700, 3, 9, 5, 30);
        game.playCard(6);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE);
        saved[2] = saveInto(2);

        // Slots load in the order 2, 1, 0, each after its own reboot; slot 1, saved at sea from
        // the sea menu, must also come back in game state and mode 16.
        for (int slot = 2; slot >= 0; slot--) {
            loadFromMainMenu(slot);
            assertEquals("slot " + slot + " loads as saved", saved[slot], snapshot());
            game.frames(3);
            assertEquals("slot " + slot + " game state", 16, Main.state);
            assertEquals("slot " + slot + " mode", 16, Main.engine.mode);
        }
    }

    @Test
    public void loadingAnEmptySlotDoesNothing() {
        game.toMainMenu(GameHarness.SOFT_LEFT);
        MenuJobsTest.choose(game, 3);
        assertEquals("slot screen", 8, Main.state);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertEquals("still the slot screen", 8, Main.state);
        assertEquals("slot still empty", 0, GameCanvas.readPacked(1, 1));
    }
}
