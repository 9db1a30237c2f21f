/*
 * Drives the game through GameHarness from a fresh new game and checks the job of each city card.
 * Each test plays a card slot, waits until the engine reaches that card's menu mode with no dialog
 * open, presses keys, and asserts on the engine's mode and dialog state and on the player's gold,
 * crew, cargo, reserve, hull and merit. Every test first calls newGame, which sets the engine and
 * player fields, so nothing reads them before that call. Expected gold values are worked out in
 * each assertion's message from the city's prices.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/** The city's cards, each played from a new game in city 0 (the inn in city 1). */
public class CityJobsTest {
    /**
     * Key codes are copied from GameHarness so that presses read as key names; they are the
     * negative codes that the harness hands to the canvas.
     */
    private static final int RIGHT = GameHarness.RIGHT, LEFT = GameHarness.LEFT, FIRE = GameHarness.FIRE,
            DOWN = GameHarness.DOWN, SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT;
    // City card slots of city 0
    private static final int OFFICE = 0, TAVERN = 1, MARKET = 2, BANK = 3, HARBOUR = 4, SHIPYARD = 6, INFO = 7;

    /**
     * Before each test the harness boots a new game on an empty in-memory record store, and after
     * the test it stops that game, so no save data carries over between tests.
     */
    @Rule
    public GameHarness game = new GameHarness();

    /**
     * Null until newGame runs; from then on it is the Main.engine of the game the harness booted
     * for this test.
     */
    private GameScreen engine;
    private SeaBattleScene player;

    /**
     * SOFT_LEFT answers the sound prompt. The last assertion makes sure that every test begins on
     * a city screen and not at sea.
     */
    private void newGame() {
        game.toMainMenu(SOFT_LEFT);
        game.newGame();
        engine = Main.engine;
        player = engine.player;
        assertEquals("in a city, not at sea", false, engine.atSea);
    }

    /** Plays the card in the given slot of the city screen and waits for its menu mode. */
    private void playCard(int slot, int menuMode) {
        game.playCard(slot);
        waitMode(menuMode);
    }

    private void waitMode(int mode) {
        // The mode alone is not enough: the wait also needs every dialog closed, so a card that
        // opens with a message is waited out. It fails after 300 frames, and the three extra
        // frames let the new screen pass its first frames before keys arrive.
        game.until("mode " + mode, () -> engine.mode == mode && !engine.dialogOpen, 300);
        game.frames(3);
    }

    /**
     * A refusal is recognised by an open dialog whose length equals that of the given line of the
     * engine's label texts, so the line index chooses which refusal message is expected.
     */
    private void assertRefused(String why, int line) {
        assertTrue(why + ": a message", engine.dialogOpen);
        assertEquals(why + ": label " + line, engine.labelTexts.getLine(line).length(), engine.dialogLength);
    }

    /**
     * Each character is pressed as its own char value as a key code, and SOFT_LEFT then confirms
     * the number input. '*' is pressed like a digit; the tavern test shows that it deletes the
     * digit before it.
     */
    private void digits(String number) {
        for (char c : number.toCharArray()) {
            game.press(c);
        }
        game.press(SOFT_LEFT);
    }

    @Test
    public void tavernSellsInformationAndHiresCrew() {
        newGame();
        // The tavern menu is mode 32. FIRE on its first row offers information, and a second FIRE
        // confirms the purchase.
        playCard(TAVERN, 32);
        game.press(FIRE);
        assertEquals("information is offered in a confirm dialog", 3, engine.dialogType);
        game.press(FIRE);
        // Starting gold is 1000, as refusesHarmlessMistakes confirms. 2 * 2560 / 128 = 40, which
        // leaves 960.
        assertEquals("information costs 2 * 2560 / 128", 960, player.gold);
        // The rumour arrives as a message screen (mode 48) within 10 frames of confirming;
        // waitMode(32) then waits until that message closes.
        game.until("the rumour's message", () -> engine.mode == 48, 10);
        assertEquals("the city script gave the rumour of park 0", 1, SeaBattleScene.parkProgress[0]);
        waitMode(32);

        // RIGHT moves to the second row, hiring, which opens the number input.
        game.press(RIGHT);
        game.press(FIRE);
        assertEquals("number input", 41, engine.mode);
        // The keys are 1, 2, 5 and then *, which deletes the 5. So 12 hands are hired and the crew
        // grows from its starting 20 to 32.
        digits("125*");
        assertEquals("back in the tavern", 32, engine.mode);
        assertEquals("crew hired, the digit deleted by * left out", 32, player.crew[0]);
        assertEquals("12 hired at the paid-for price of 5", 960 - 12 * 5, player.gold);
    }

    @Test
    public void marketBuysAndSellsGoods() {
        newGame();
        // Kept as a local because amount and cityHeat live on the TradeScreen the engine holds for
        // the current city.
        TradeScreen city = engine.cityState;
        playCard(MARKET, 34);
        game.press(FIRE);
        assertEquals("buy list", 39, engine.mode);
        game.press(FIRE);
        assertEquals("trade dialog", 80, engine.mode);
        game.press(RIGHT);
        game.press(RIGHT);
        // The amount is read back instead of assumed: a key that is still held on the next frame
        // steps twice, so two presses may give more than 2.
        int bought = city.amount;
        assertTrue("RIGHT raises the amount", bought > 0);
        game.press(FIRE);
        assertEquals("back to the buy list", 39, engine.mode);
        assertEquals("goods 0 in slot 0", 0, player.itemIds[0]);
        assertEquals("count in slot 0", bought, player.itemCounts[0]);
        assertEquals("price 40 * (heat 100 + 2560 / 256) / 100", 1000 - bought * 44, player.gold);
        // Heat moves by one per trade, not per unit: it goes from 100 to 101 whatever the amount
        // bought.
        assertEquals("buying heats the city", 101, city.cityHeat[0]);

        // SOFT_RIGHT leaves the buy list for the market menu, and RIGHT then FIRE opens its second
        // row, selling.
        game.press(SOFT_RIGHT);
        game.press(RIGHT);
        game.press(FIRE);
        assertEquals("sell list", 40, engine.mode);
        game.press(FIRE);
        assertEquals("trade dialog", 80, engine.mode);
        game.press(RIGHT);
        int sold = city.amount;
        game.press(FIRE);
        assertEquals("back to the sell list", 40, engine.mode);
        assertEquals("left in slot 0", bought - sold, player.itemCounts[0]);
        // At heat 101 the half price is 20 * (101 + 10) / 100 = 22.2, which integer division cuts
        // to 22 per unit.
        assertEquals("the city's own goods sell at half: 20 * (101 + 10) / 100", 1000 - bought * 44 + sold * 22,
                player.gold);
        assertEquals("selling cools the city", 100, city.cityHeat[0]);
    }

    @Test
    public void bankDepositsWithdrawsAndInvests() {
        newGame();
        // The bank dialogs step in units of 10000 gold, so the test needs enough gold for several
        // steps.
        player.gold = 50000;
        playCard(BANK, 36);
        game.press(FIRE);
        assertEquals("deposit dialog", 87, engine.mode);
        game.press(RIGHT);
        game.press(RIGHT);
        // amount counts 10000-gold steps, so it is scaled here to gold.
        int in = engine.cityState.amount * 10000;
        game.press(FIRE);
        assertEquals("back in the bank", 36, engine.mode);
        assertEquals("deposited", in, player.deposit);
        assertEquals("gold after the deposit", 50000 - in, player.gold);

        game.press(RIGHT);
        game.press(FIRE);
        assertEquals("withdraw dialog", 88, engine.mode);
        game.press(RIGHT);
        int out = engine.cityState.amount * 10000;
        game.press(FIRE);
        assertEquals("deposit after the withdrawal", in - out, player.deposit);
        assertEquals("gold after the withdrawal", 50000 - in + out, player.gold);

        game.press(RIGHT);
        game.press(FIRE);
        assertEquals("invest dialog", 86, engine.mode);
        game.press(RIGHT);
        int invested = engine.cityState.amount * 10000;
        game.press(FIRE);
        assertEquals("back in the bank", 36, engine.mode);
        assertEquals("gold after investing", 50000 - in + out - invested, player.gold);
        // The invested gold is expected to go into stat 2 of city 0 and not into the player's
        // deposit.
        assertEquals("investment goes to city stat 2", invested, engine.cityState.getCityStat(0, 2));
    }

    @Test
    public void harbourSellsSuppliesAndSetsSail() {
        newGame();
        playCard(HARBOUR, 37);
        // Row 0 of the harbour sets sail, so RIGHT first selects row 1, the supplies menu (mode
        // 57).
        game.press(RIGHT);
        game.press(FIRE);
        assertEquals("supplies menu", 57, engine.mode);
        game.press(FIRE);
        assertEquals("five supplies offered", 4, engine.dialogType);
        game.press(FIRE);
        // The reserve starts at 10, and five supplies at 5 each take 1000 down to 975.
        assertEquals("reserve after five", 15, player.reserve);
        assertEquals("five at 5 each", 975, player.gold);
        waitMode(57);
        // Three RIGHT presses reach the fourth row, which asks for a number of supplies through
        // the number input.
        for (int i = 0; i < 3; i++) {
            game.press(RIGHT);
        }
        game.press(FIRE);
        assertEquals("number input", 41, engine.mode);
        digits("7");
        assertEquals("back in the supplies menu", 57, engine.mode);
        assertEquals("reserve after seven more", 22, player.reserve);
        // Seven more at 5 each: 975 - 35 = 940, and the reserve goes from 15 to 22.
        assertEquals("seven at 5 each", 940, player.gold);

        game.press(SOFT_RIGHT);
        assertEquals("harbour menu", 37, engine.mode);
        // LEFT moves back from the supplies row to row 0, setting sail.
        game.press(LEFT);
        game.press(FIRE);
        assertTrue("at sea", engine.atSea);
        assertEquals("sea mode", 16, engine.mode);
        game.frames(10);
        // Positions are in pixels of 16-pixel tiles: 8 * 16 = 128 and 15 * 16 = 240.
        assertEquals("boat waits at city 0's tile x 8", 128, player.boatX[0]);
        assertEquals("boat waits at city 0's tile y 15", 240, player.boatY[0]);
    }

    @Test
    public void innSleepShowsItsMessage() {
        toCity1();
        // City 1's slot 2 is the inn (menu mode 33), and its first row is sleeping.
        playCard(2, 33);
        game.press(FIRE);
        assertEquals("sleep message", 48, engine.mode);
        assertEquals("sleep message portrait", 9, engine.messagePortrait);
        waitMode(33);
    }

    private void toCity1() {
        newGame();
        // loadCity is called directly instead of sailing there, and mode 16 shows that city 1's
        // screen has come up.
        engine.loadCity(1);
        game.frames(10);
        assertEquals("city 1's screen", 16, engine.mode);
    }

    /** City 1's shipyard script (opcode 60) gives the next ship class, once. */
    @Test
    public void city1ShipyardGivesTheNextShipOnce() {
        toCity1();
        // The card first shows the script's message (mode 48), and the ship class is already set
        // while that message is up; the shipyard menu (mode 81) follows.
        playCard(7, 48);
        assertEquals("class 1", 1, player.boatType[0]);
        assertEquals("class 1's hull", 150, player.maxHp[0]);
        waitMode(81);
        game.press(SOFT_RIGHT);
        waitMode(16);
        // A second play goes straight to the shipyard menu with no message, and the class stays at
        // 1.
        playCard(7, 81);
        assertEquals("given once", 1, player.boatType[0]);
    }

    @Test
    public void officeRewardsAReportedDiscovery() {
        newGame();
        playCard(HARBOUR, 37);
        // FIRE on the harbour's first row sets sail from city 0.
        game.press(FIRE);
        assertTrue("at sea", engine.atSea);
        game.press(LEFT);
        // After one LEFT press the test waits up to 200 frames for the village prompt (dialog type
        // 9), and FIRE accepts it.
        game.until("the village prompt", () -> engine.dialogOpen && engine.dialogType == 9, 200);
        game.press(FIRE);
        game.until("the discovery", () -> engine.mode == 73, 10);
        game.until("back at sea", () -> engine.mode == 16, 60);
        assertEquals("park 0 visited", 1, SeaBattleScene.parkVisited[0]);
        game.frames(3);
        // RIGHT heads back until the port prompt (dialog type 0) opens, and FIRE docks.
        game.press(RIGHT);
        game.until("the port prompt", () -> engine.dialogOpen && engine.dialogType == 0, 300);
        game.press(FIRE);
        game.until("docked", () -> !engine.atSea && engine.mode == 16, 10);
        assertEquals("city 0", 0, engine.cityState.selectedCityId);
        game.frames(3);

        SeaBattleScene.parkValue[1] = 1; // a second discovery, park 1's
        // The office menu is mode 38, and FIRE on its first row opens the discovery list (mode
        // 84).
        playCard(OFFICE, 38);
        game.press(FIRE);
        assertEquals("discovery list", 84, engine.mode);
        // A single DOWN reaches the last entry, so the list holds two entries: park 0's and then
        // park 1's.
        game.press(DOWN);
        game.press(FIRE);
        assertEquals("the last entry, park 1, reported", 0, SeaBattleScene.parkValue[1]);
        assertEquals("park 1's merit", 3, player.merit);
        // FIRE closes park 1's merit message, and waitMode returns the test to the list.
        game.press(FIRE);
        waitMode(84);
        // Zero idle frames, so the mode is read on the frame right after the report, while script
        // 55's message is still up.
        game.press(FIRE, 0);
        // Park 0 is worth 5 merit, so the total is 3 + 5 = 8; crossing 5 raises the rank to 1.
        assertEquals("park 1's and park 0's merit", 8, player.merit);
        assertEquals("rank up at merit 5", 1, player.rank);
        assertEquals("script 55 tells the rank", 48, engine.mode);
        assertEquals("script 55's portrait", 6, engine.messagePortrait);
        assertEquals("reported", 0, SeaBattleScene.parkValue[0]);
        waitMode(84);
    }

    @Test
    public void shipyardRepairsAndUpgrades() {
        newGame();
        // The hull is 10 below its 100 maximum, so a repair has exactly 10 hp to buy.
        player.hp[0] = 90;
        playCard(SHIPYARD, 81);
        // RIGHT selects the repair row, the second row of the shipyard menu.
        game.press(RIGHT);
        game.press(FIRE);
        assertEquals("hull repaired", 100, player.hp[0]);
        // The price per hp is 10 * (100 + 40) / 100 = 14, so the repair costs 140.
        assertEquals("10 hp at cost 10 * (100 + 2560 / 64) / 100", 1000 - 10 * 14, player.gold);
        waitMode(81);

        // LEFT returns to the first row, the upgrade menu (mode 82); DOWN then selects its second
        // row, crew.
        game.press(LEFT);
        game.press(FIRE);
        assertEquals("upgrade menu", 82, engine.mode);
        game.press(DOWN);
        game.press(FIRE);
        assertEquals("upgrade dialog", 85, engine.mode);
        assertEquals("crew chosen", 1, engine.cityState.upgradeStat);
        game.press(RIGHT);
        int more = engine.cityState.amount;
        assertTrue("RIGHT raises the amount", more > 0);
        game.press(FIRE);
        assertEquals("back to the upgrade menu", 82, engine.mode);
        assertEquals("crew bonus bought", more, player.crewBonus);
        // Crew room starts at 40, the same limit that refuses 20 + 21 hands in the refusal test.
        assertEquals("room for more crew", 40 + more, player.maxCrew[0]);
        // 860 is the gold left after the 140 repair; each crew upgrade costs 150 * 1.4 = 210.
        assertEquals("crew cost 150 * 1.4 each", 860 - more * 210, player.gold);
    }

    @Test
    public void informationScreensOpenAndClose() {
        newGame();
        // The information card's menu is mode 55.
        playCard(INFO, 55);
        int[] screens = {51, 50, 53, 54, 52};
        // On pass i the test presses RIGHT i + 1 times from wherever SOFT_RIGHT leaves the cursor,
        // and expects screens[i]; the first row is never opened.
        for (int i = 0; i < screens.length; i++) {
            for (int k = 0; k <= i; k++) {
                game.press(RIGHT);
            }
            game.press(FIRE);
            assertEquals("screen " + (i + 1), screens[i], engine.mode);
            game.press(SOFT_RIGHT);
            assertEquals("back from screen " + screens[i], 55, engine.mode);
        }
    }

    /** Zero amount, not enough money, crew full and no room: refused, nothing changes. */
    @Test
    public void refusesHarmlessMistakes() {
        newGame();
        playCard(TAVERN, 32);
        game.press(RIGHT);
        game.press(FIRE);
        digits("21");
        assertRefused("crew full: 20 + 21 > 40", 13);
        assertEquals("crew kept", 20, player.crew[0]);
        assertEquals("gold kept", 1000, player.gold);
        // The refusal returns to the number input (mode 41). SOFT_RIGHT leaves the input, and FIRE
        // on the still-selected hiring row opens it again.
        waitMode(41);
        game.press(SOFT_RIGHT);
        player.gold = 30;
        game.press(FIRE);
        digits("5");
        assertRefused("not enough money: 5 * 10 > 30", 8);
        assertEquals("crew kept", 20, player.crew[0]);
        assertEquals("gold kept", 30, player.gold);
        waitMode(41);
        // The two SOFT_RIGHT presses leave the number input and then the tavern.
        game.press(SOFT_RIGHT);
        game.press(SOFT_RIGHT);

        player.gold = 1000;
        playCard(MARKET, 34);
        // FIRE opens the buy list, FIRE opens the trade dialog, and FIRE confirms with the amount
        // still at 0, which keeps the dialog open.
        game.press(FIRE);
        game.press(FIRE);
        game.press(FIRE);
        assertEquals("zero amount: the trade dialog stays", 80, engine.mode);
        assertTrue("zero amount: nothing bought", !player.hasAnyItem());
        assertEquals("zero amount: gold kept", 1000, player.gold);
        assertEquals("zero amount: heat kept", 100, engine.cityState.cityHeat[0]);
        // Three SOFT_RIGHT presses back out of the trade dialog, the buy list and the market.
        for (int i = 0; i < 3; i++) {
            game.press(SOFT_RIGHT);
        }

        // With no goods, free room is 100 - 95 = 5, which is too little for the ten supplies on
        // the second row.
        player.reserve = 95;
        playCard(HARBOUR, 37);
        game.press(RIGHT);
        game.press(FIRE);
        game.press(RIGHT);
        game.press(FIRE);
        game.press(FIRE);
        assertRefused("no room: 10 supplies, 5 free", 9);
        assertEquals("no room: refusal dialog", 6, engine.dialogType);
        assertEquals("reserve kept", 95, player.reserve);
        assertEquals("gold kept", 1000, player.gold);
    }
}
