/*
 * Each test starts a new game with sound off and sets sail from city 0's harbour. It then drives
 * sailing, docking, villages, map edges, the sea menu, obstacles, battles or hunger by key
 * presses. Helpers wait on the engine's mode or an open dialog's type before acting, and tests
 * assert on the player's SeaBattleScene. setSail sets the fields e and p, so every test calls it
 * before any other helper.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/** The jobs at sea, each from a new game that sets sail from city 0's harbour. */
public class SeaJobsTest {
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, SOFT_LEFT = GameHarness.SOFT_LEFT,
            SOFT_RIGHT = GameHarness.SOFT_RIGHT;

    @Rule
    public GameHarness game = new GameHarness();
    GameScreen e;
    SeaBattleScene p;

    /**
     * Sound off (real MIDI playback can deadlock Java Sound); new game; harbour (city 0's card
     * slot 4); set sail; calm weather for 300 frames.
     */
    void setSail() {
        game.toMainMenu(SOFT_RIGHT);
        game.newGame();
        e = Main.engine;
        p = e.player;
        sailFromHarbour(4, 16);
        // Both coordinates are checked in one number as x * 1000 + y, so (128, 240) becomes
        // 128240; this holds while y stays below 1000.
        assertEquals("boat at city 0's tile", 128 * 1000 + 240, p.boatX[0] * 1000 + p.boatY[0]);
        e.weatherType = 0;
    }

    /** Sets sail from the harbour at the card slot; mode is the sea view, 16, or 24, a talk. */
    void sailFromHarbour(int slot, int mode) {
        game.playCard(slot);
        awaitMode("harbour", 37);
        game.press(FIRE);
        assertTrue("at sea", e.atSea);
        assertEquals("sea view or its talk", mode, e.mode);
    }

    void awaitMode(String what, int mode) {
        game.until(what, () -> e.mode == mode, 400);
        game.frames(4);
    }

    void awaitDialog(String what, int type) {
        game.until(what, () -> e.dialogOpen && e.dialogType == type, 400);
        game.frames(2);
    }

    /**
     * Always returns false so it can sit in an until condition: in pageTalk, e.mode != 24 ||
     * press(FIRE) presses FIRE on each poll while the talk is open and succeeds only once the mode
     * leaves 24.
     */
    boolean press(int key) {
        game.press(key);
        return false;
    }

    void place(int x, int y) {
        p.boatX[0] = x;
        p.boatY[0] = y;
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        game.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so colours compare as plain 24-bit RGB.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void sailingDrawsTheBoatAndDaysPass() {
        setSail();
        // One frame draws the boat, so the pixel at its screen position shows the sprite's colour
        // 0x805020.
        game.frame();
        assertEquals("the boat's sprite at its place on screen", 0x805020,
                pixel(p.getBoatScreenPos(0, 0), p.getBoatScreenPos(0, 1)));
        int day = ScriptInterpreter.globalRegs[2];
        int reserve = p.reserve;
        game.press(LEFT, 0);
        game.press('5', 0);
        assertTrue("sailed west", p.boatX[0] < 128);
        game.until("a day", () -> ScriptInterpreter.globalRegs[2] == day + 1, 50);
        assertEquals("20 crew eat 1 a day", reserve - 1, p.reserve);
    }

    /** The dock prompt opens the port's city, not the battle target's, and no talk. */
    void dockAtCity1() {
        // (352, 240) lies at city 1's port, whose dock prompt is dialog type 0.
        place(352, 240);
        awaitDialog("city 1's dock prompt", 0);
        game.press(FIRE);
        assertFalse("docked", e.atSea);
        assertEquals("city 1 opens", 1, e.cityState.selectedCityId);
        game.frames(10);
        assertEquals("city 1's screen", 16, e.mode);
    }

    @Test
    public void dockingAtAPortOpensItsCityAndSailingFromCity1AsksTheMerchant() {
        setSail();
        // Each pass docks at city 1 and sails from its card slot 5 into the merchant's talk. It
        // pages through the talk and gives answer 0, 1 or 2 with that many DOWN presses; the
        // scheduler's bank 6 index 0 holds the answer.
        for (int answer = 0; answer < 3; answer++) {
            dockAtCity1();
            sailFromHarbour(5, 24);
            game.frames(4);
            pageTalk();
            assertEquals("the merchant's offer", 72, e.mode);
            assertTrue("over the sea", e.atSea);
            game.frames(3);
            for (int i = 0; i < answer; i++) {
                game.press(DOWN);
            }
            game.press(FIRE);
            assertEquals("answer read", answer, e.scheduler.getRegister(6, 0));
            assertEquals("a message, or a banner for answer 1", answer == 1 ? 65 : 48, e.mode);
            awaitMode("closed", 16);
        }
    }

    @Test
    public void exploringAVillageMakesADiscovery() {
        setSail();
        game.press(LEFT);
        awaitDialog("village prompt near park 0", 9);
        game.press(FIRE);
        awaitMode("discovery", 73);
        game.until("back at sea", () -> e.mode == 16, 40);
        assertEquals("park 0 visited", 1, SeaBattleScene.parkVisited[0]);
        assertEquals("park 0 to report", 1, SeaBattleScene.parkValue[0]);
    }

    @Test
    public void theEastEdgeLeadsToMap1AndTheNorthEdgeTurnsBack() {
        setSail();
        // (300, 60) is near map 0's north edge, which turns the boat back instead of changing
        // maps.
        place(300, 60);
        game.press(UP);
        awaitDialog("danger prompt", 1);
        assertTrue("pushed back inside", p.boatY[0] >= 14);
        assertEquals("stopped", 0, p.boatVelY[0]);
        assertEquals("still map 0", 0, e.seaMap.mapId);
        assertEquals("still grid row 2", 2, p.mapY);
        game.press(FIRE);
        assertFalse("prompt closed", e.dialogOpen);
        place(480, 240);
        game.press(RIGHT, 0);
        game.until("map 1", () -> e.seaMap.mapId == 1, 20);
        assertEquals("grid column 3", 3, p.mapX);
        // The entry tile (2, 16) at 16 pixels a tile gives (32, 256), encoded as 32256.
        assertEquals("map 1's entry tile (2,16)", 32 * 1000 + 256, p.boatX[0] * 1000 + p.boatY[0]);
    }

    void openSeaMenu() {
        game.press(SOFT_LEFT, 10);
        assertEquals("sea menu", 20, e.mode);
    }

    /**
     * Presses DOWN row times from the menu's current row, then FIRE, and checks the mode that row
     * opens.
     */
    void pick(int row, int mode) {
        for (int i = 0; i < row; i++) {
            game.press(DOWN, 0);
        }
        game.press(FIRE, 2);
        assertEquals("sea menu row " + row, mode, e.mode);
    }

    @Test
    public void theSeaMenuOpensEachScreenAndFindsTheEnemy() {
        setSail();
        openSeaMenu();
        for (int row = 0; row < 4; row++) {
            // Rows 0 to 3 open modes 66 to 69; on map 0, row 1's target list holds boat 1 alone,
            // which listIndices shows as the single character of value 1.
            pick(row, 66 + row);
            if (row == 1) {
                assertEquals("enemy boat 1 listed", "\1", e.listIndices.toString());
            }
            game.press(SOFT_RIGHT, 10);
            assertEquals("back in the sea menu", 20, e.mode);
        }
        game.press(SOFT_RIGHT);
        awaitMode("menu closed", 16);
        place(480, 240);
        game.press(RIGHT, 0);
        game.until("map 1", () -> e.seaMap.mapId == 1, 20);
        game.press('5');
        openSeaMenu();
        // On map 1 no boat is near, so row 1 keeps the sea menu (mode 20) and opens a dialog of
        // type 8 instead of a target list.
        pick(1, 20);
        assertTrue("no boat near", e.dialogOpen && e.dialogType == 8);
        game.press(SOFT_RIGHT);
        assertFalse("closed", e.dialogOpen);
    }

    void pageTalk() {
        game.until("talk paged", () -> e.mode != 24 || press(FIRE), 40);
    }

    /** Opcode 54's message leaves play going on in mode 16. */
    @Test
    public void obstaclesRunTheirScripts() {
        setSail();
        game.press(UP);
        awaitMode("reef talk", 24);
        assertEquals("reef disarmed", 1, p.obstacleCleared[0]);
        pageTalk();
        assertEquals("sailing again", 16, e.mode);
        game.press(DOWN);
        awaitDialog("opcode 54's message", 12);
        assertEquals("obstacle 1 disarmed", 1, p.obstacleCleared[1]);
        assertEquals("play goes on", 16, e.mode);
        game.press(SOFT_RIGHT);
        assertFalse("message closed", e.dialogOpen);
        // 21 * 16 is 336, the first pixel of tile row 21, so the wait ends once the boat's y
        // passes it.
        game.until("sailed past it", () -> p.boatY[0] > 21 * 16, 30);
    }

    /**
     * Battle (mode 64) with boat 1 from the sea menu's target list, with the player's boat standing
     * still at city 0's sail-off tile: boat 1 closes in.
     */
    void engage() {
        // The player's boat stands still at (128, 240); the wait lets boat 1 get back to mode 1
        // before row 1's target list opens and FIRE picks it.
        place(128, 240);
        p.boatVelX[0] = p.boatVelY[0] = 0;
        game.until("boat 1 back on its path", () -> p.boatMode[1] == 1, 200);
        openSeaMenu();
        pick(1, 67);
        game.press(FIRE, 0);
        assertEquals("battle", 64, e.mode);
    }

    @Test
    public void aBattleIsWonAndABattleLost() {
        setSail();
        int gold = p.gold;
        // Boat 1 has 1 hit point, so one hit sinks it; the until condition presses FIRE whenever
        // boat 1 is targeted and ends when phase reaches 2.
        p.hp[1] = 1;
        engage();
        game.until("boat 1 sunk", () -> p.phase == 2 || p.targetedBoat == 1 && press(FIRE), 300);
        assertTrue("a reward", p.reward > 0);
        assertEquals("reward paid", gold + p.reward, p.gold);
        game.until("back at sea", () -> e.mode == 16, 80);
        engage();
        // Boat 1's position and the player's hull are taken before the second battle, to show that
        // boat 1 moved toward a player that never moved and that its fire lowered the hull.
        int x = p.boatX[1], y = p.boatY[1], hull = p.hp[0];
        game.until("boat 1 fires", () -> p.hp[0] < hull, 300);
        assertTrue("boat 1 closed in", p.boatX[1] != x || p.boatY[1] != y);
        assertEquals("the player's boat stood still", 128 * 1000 + 240, p.boatX[0] * 1000 + p.boatY[0]);
        // With 1 hit point left, the next hit sinks the player and the game ends in mode 19 with
        // the hull at 0.
        p.hp[0] = 1;
        game.until("sunk by boat 1", () -> e.mode == 19, 200);
        assertEquals("hull gone", 0, p.hp[0]);
    }

    @Test
    public void hungerEndsTheGame() {
        setSail();
        p.reserve = 0;
        p.crew[0] = 2;
        game.until("crew died", () -> e.mode == 19, 120);
        assertEquals("no crew", 0, p.crew[0]);
        assertTrue("ending text", e.endingText.endsWith(e.labelTexts.getLine(40)));
        game.press(SOFT_RIGHT);
        game.until("main menu", () -> Main.state == 2, 40);
    }
}
