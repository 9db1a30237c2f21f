import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/** The rules of money, cargo, time at sea and battle that the game's jobs rest on. */
public class EconomyRulesTest {
    @Rule
    public GameHarness game = new GameHarness();

    private GameScreen g;
    private SeaBattleScene p;

    private void newGame() {
        game.toMainMenu(GameHarness.SOFT_LEFT);
        game.newGame();
        g = Main.engine;
        p = g.player;
    }

    /** Plays city 0's card in the given slot and waits for its menu (past any greeting). */
    private void card(int slot, int mode) {
        game.playCard(slot);
        game.until("mode " + mode, () -> g.mode == mode, 300);
        game.frames(4);
    }

    /** Moves a card menu's cursor to the row and picks it. */
    private void pick(int row) {
        for (int i = 0; i < row; i++) {
            game.press(GameHarness.RIGHT);
        }
        game.press(GameHarness.FIRE);
    }

    private void setSail() {
        card(4, 37);
        pick(0);
        assertTrue("at sea", g.atSea && g.mode == 16);
    }

    /**
     * Opens the trade dialog on the list row, steps the amount up with taps shorter than a frame
     * (a key still held on the next frame steps twice) and confirms.
     */
    private void trade(int row, int amount) {
        for (int i = 0; i < row; i++) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
        assertEquals("trade dialog", 80, g.mode);
        for (int i = 0; i < amount; i++) {
            game.canvas.keyPressed(GameHarness.RIGHT);
            game.canvas.keyReleased(GameHarness.RIGHT);
            game.frames(2);
        }
        assertEquals("amount", amount, g.cityState.amount);
        game.press(GameHarness.FIRE);
    }

    /**
     * City 0 with price column 3, heat 120 and stat 0 5120 (+20%): good 0 (base 70 there) costs
     * 70 * 140 / 100 = 98; each buy raises heat (to 130 at most), each sale lowers it (to 70 at
     * least); a good the city sells fetches half its base price, another one the full price.
     */
    @Test
    public void tradePricesHeatAndUpkeep() {
        newGame();
        TradeScreen t = g.cityState;
        t.cityData[0] = 3;
        t.cityStats[0] = 5120;
        t.cityHeat[0] = 120;
        p.gold = 10000;
        card(2, 34);
        pick(0);
        trade(0, 2);
        assertEquals("bought good 0", 2, p.getItemCount(0));
        assertEquals("2 at 70 * (120 + 20) / 100", 10000 - 196, p.gold);
        assertEquals("heat after a buy", 121, t.cityHeat[0]);

        t.cityHeat[0] = 130;
        trade(0, 1);
        assertEquals("1 at 70 * 150 / 100", 9804 - 105, p.gold);
        assertEquals("heat capped", 130, t.cityHeat[0]);

        p.addItem(4, 3);
        game.press(GameHarness.SOFT_RIGHT);
        pick(1);
        assertEquals("sell list", 40, g.mode);
        trade(1, 1);
        assertEquals("good 4, not sold here: 130 * 150 / 100", 9699 + 195, p.gold);
        assertEquals("heat after a sale", 129, t.cityHeat[0]);

        t.cityHeat[0] = 70;
        trade(0, 1);
        assertEquals("good 0, sold here: half of 70 at 90%", 9894 + 31, p.gold);
        assertEquals("heat floored", 70, t.cityHeat[0]);

        assertEquals("cost of hull: 200 * (70 + 5120 / 64) / 100", 300, t.calcShipyardCost(0));
        assertEquals("cost of guns: 4000 * 150 / 100", 6000, t.calcShipyardCost(2));
    }

    /**
     * Goods of one kind stack in one of four slots; a fifth kind finds no slot until one is
     * emptied; free room is capacity - goods - supplies. Hiring may fill the crew exactly, and
     * "fill up" buys supplies to exactly the free room.
     */
    @Test
    public void cargoSlotsCrewAndSupplyLimits() {
        newGame();
        p.gold = 10000;
        assertTrue("good 1", p.addItem(1, 20));
        assertTrue("good 1 again", p.addItem(1, 5));
        assertEquals("stacked", 25, p.itemCounts[0]);
        assertTrue("goods 2, 3, 4", p.addItem(2, 5) && p.addItem(3, 5) && p.addItem(4, 5));
        assertFalse("a fifth kind", p.addItem(5, 1));
        assertEquals("fifth kind not loaded", 0, p.getItemCount(5));
        p.removeItem(2, 5);
        assertEquals("removed", 0, p.getItemCount(2));
        assertTrue("the emptied slot takes a fifth kind", p.addItem(5, 5));
        assertEquals("free room: 100 - 40 goods - 10 supplies", 50, p.freeCapacity());
        assertFalse("more than the free room", p.addItem(1, 51));
        assertEquals("refused goods not loaded", 25, p.getItemCount(1));

        card(1, 32);
        pick(1);
        int room = p.maxCrew[0] - p.crew[0];
        for (char c : Integer.toString(room).toCharArray()) {
            game.press(c);
        }
        game.press(GameHarness.SOFT_LEFT);
        assertEquals("hired up to the maximum", p.maxCrew[0], p.crew[0]);
        assertEquals("paid 10 a hand", 10000 - 10 * room, p.gold);
        game.press(GameHarness.SOFT_RIGHT);

        card(4, 37);
        pick(1);
        assertEquals("supplies menu", 57, g.mode);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        assertEquals("filled to the free room", 60, p.reserve);
        assertEquals("no room left", 0, p.freeCapacity());
    }

    /**
     * On the last day of a month at sea, the next day pays 5 a hand in wages, adds 1% interest
     * to the deposit and moves every city's price level 3 toward 100; wages that can't be paid
     * leave gold at 0, and December turns the year.
     */
    @Test
    public void monthEndPaysWagesAndInterestAndDriftsPrices() {
        newGame();
        setSail();
        int[] regs = ScriptInterpreter.globalRegs;
        short[] heat = g.cityState.cityHeat;
        heat[0] = 104;
        heat[1] = 98;
        heat[2] = 130;
        heat[3] = 70;
        p.crew[0] = 30;
        p.gold = 1000;
        p.deposit = 12345;
        regs[1] = 1;
        regs[2] = 30;
        game.until("February", () -> regs[1] == 2, 60);
        assertEquals("first day", 0, regs[2]);
        assertEquals("wages 30 * 5", 850, p.gold);
        assertEquals("interest 1%", 12345 + 123, p.deposit);
        assertEquals("104 -> 101", 101, heat[0]);
        assertEquals("98 -> 100", 100, heat[1]);
        assertEquals("130 -> 127", 127, heat[2]);
        assertEquals("70 -> 73", 73, heat[3]);
        assertEquals("100 stays", 100, heat[4]);

        game.press(GameHarness.SOFT_RIGHT);
        int year = regs[0];
        p.gold = 100;
        regs[1] = 12;
        regs[2] = 30;
        game.until("January", () -> regs[1] == 1, 200);
        assertEquals("unpaid wages leave no debt", 0, p.gold);
        assertEquals("next year", year + 1, regs[0]);
    }

    /** With no supplies at sea, a hand dies every 51 frames. */
    @Test
    public void hungerCostsACrewMemberEvery51Frames() {
        newGame();
        setSail();
        p.reserve = 0;
        p.crew[0] = 10;
        for (int lost = 1; lost <= 2; lost++) {
            int frames = 0;
            while (p.crew[0] == 11 - lost && frames < 200) {
                game.frame();
                frames++;
            }
            assertEquals("frames until hand " + lost + " dies", 51, frames);
            assertEquals("one hand lost", 10 - lost, p.crew[0]);
        }
    }

    /**
     * Against the class-1 enemy: its volley of 2 shells at shot power 15 takes 30 hull; boats
     * that touch fight a duel in which each loses a tenth of the other's crew as it was before;
     * a duel that sinks the enemy costs no crew and wins the reward 9 * (1 + 13..44), added to
     * gold.
     */
    @Test
    public void battleDamageDuelAndReward() {
        newGame();
        setSail();
        p.initFleet(1, 1);
        p.boatX[1] = p.boatX[0] - 60;
        p.boatY[1] = p.boatY[0];
        game.until("battle", () -> p.phase == 0, 100);
        game.until("enemy volley lands", () -> p.hp[0] < p.maxHp[0], 100);
        assertEquals("2 shells * 15", p.maxHp[0] - 30, p.hp[0]);

        p.boatX[1] = p.boatX[0];
        p.boatY[1] = p.boatY[0];
        p.crew[0] = 50;
        p.crew[1] = 80;
        game.until("duel", () -> p.crew[1] != 80, 100);
        assertEquals("enemy loses 50 / 10", 75, p.crew[1]);
        assertEquals("player loses 80 / 10", 42, p.crew[0]);

        game.until("flash over", () -> p.flashTimer < 0, 100);
        p.crew[0] = 100;
        p.crew[1] = 10;
        p.boatX[1] = p.boatX[0];
        p.boatY[1] = p.boatY[0];
        int gold = p.gold;
        game.until("victory", () -> p.phase == 2, 100);
        int reward = p.gold - gold;
        assertEquals("the sinking enemy takes no crew", 100, p.crew[0]);
        assertEquals("reward shown", p.reward, reward);
        assertTrue("reward " + reward + " = 9 * (1 + 13..44)",
                reward % 9 == 0 && reward >= 126 && reward <= 405);
    }
}
