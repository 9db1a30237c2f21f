/*
 * Holds the port-city data read from binary streams and runs the city screens built on it: a card
 * bar of city actions, a three-way market menu, a trade list with a quantity panel, and panels for
 * ship upgrades, investment, and deposits or withdrawals. The loader methods fill flat arrays of
 * fixed-size records (31 bytes per city, 8 per card entry, six shorts per route). Small getters
 * index these records by selectedCityId or currentCityId. Each quantity panel is called once per
 * frame: it bumps game.frameCount, reads the GameCanvas keys, adjusts the shared amount field,
 * applies the change to game.player on confirm and leaves through game.changeMode; otherwise it
 * redraws the panel. Prices and shipyard costs combine a per-city heat percentage with the city's
 * stat 0; purchases raise that heat and sales lower it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One instance works against one GameScreen, while the goods arrays and count are static and so
 * shared by every instance.
 */
public final class TradeScreen {

    /**
     * Back-reference through which every method here reaches the player, sprites, sounds, mode
     * switching and the frame counter; the constructor sets it.
     */
    public GameScreen game;

    /**
     * Zeroes the selections, cursors, amount and flash counters and keeps the screen reference;
     * the data arrays stay null until the read methods fill them.
     */
    public TradeScreen(GameScreen gameScreen) {
        currentCityId = 0;
        selectedCityId = 0;
        animFrame = 0;
        selectedRow = 0;
        amount = 0;
        flashLeft = 0;
        flashRight = 0;
        upgradeStat = 0;
        cursorRow = 0;
        lastCursorRow = 0;
        game = gameScreen;
    }

    /**
     * Stream order: animation count byte, total frame count short, then for each animation its
     * length byte followed by its start byte, then all frame bytes and all delay bytes. aniStart
     * is an offset into aniFrames, so start + length must stay within numAniFrames or animate
     * reads past the array.
     */
    public final void readAnimations(DataInputStream in) throws Exception {
        numAni = in.readByte();
        numAniFrames = in.readShort();
        aniStart = new byte[numAni];
        aniLength = new byte[numAni];
        aniFrames = new byte[numAniFrames];
        aniDelays = new byte[numAniFrames];
        for (int i = 0; i < numAni; i++) {
            aniLength[i] = in.readByte();
            aniStart[i] = in.readByte();
        }

        in.readFully(aniFrames);
        in.readFully(aniDelays);
    }

    public final void readCities(DataInputStream in) throws Exception {
        cityCount = in.readShort();
        // Record layout as the getters read it: byte 0 is the price column, 1 is read by
        // getCityBackground, 2 by cityX and 3 by cityY. Bytes 4 and 5 seed stats 0 and
        // 1. Bytes 7..14 hold eight card slots, 15..22 their getCardBackground values and 23..30
        // their getCardIcon values, so 23 + 8 fills all 31 bytes.
        cityData = null;
        // 31 bytes per city record
        cityData = new byte[cityCount * 31];
        cityStats = new int[cityCount * 3];
        cityHeat = new short[cityCount];
        in.readFully(cityData);
        // Runs on every city load, so any heat or investment from before the load is replaced by
        // the starting values.
        initCityStats();
    }

    public final void initCityStats() {
        for (int i = 0; i < cityCount; i++) {
            // Stats 0 and 1 start at the signed record byte times 128: byte 100 gives 12800 and
            // byte -10 gives -1280. Stat 2 collects investments and starts at zero. Heat starts at
            // 100, the neutral percentage in calcPrice and calcShipyardCost.
            cityStats[i * 3] = cityData[i * 31 + 4] * 128;
            cityStats[i * 3 + 1] = cityData[i * 31 + 5] * 128;
            cityStats[i * 3 + 2] = 0;
            cityHeat[i] = 100;
        }

    }

    /**
     * An out-of-range city or stat yields 0 rather than throwing; in calcPrice and
     * calcShipyardCost a 0 stat adds nothing to the heat percentage.
     */
    public final int getCityStat(int city, int stat) {
        if (city < 0 || city >= cityCount) {
            return 0;
        }
        if (stat < 0 || stat > 2) {
            return 0;
        } else {
            return cityStats[city * 3 + stat];
        }
    }

    /**
     * Eight slot bytes per card entry. getSubCardSlot picks the entry by currentCityId, which
     * playCard may have set to a card value, so entries can be reached by card value as well as by
     * city.
     */
    public final void readCards(DataInputStream in) throws Exception {
        cardCount = in.readShort();
        cardData = null;
        cardData = new byte[cardCount * 8];
        in.readFully(cardData);
    }

    /**
     * Per record the stream gives type, kind, a value short, x and y, in that order, and every
     * entry starts active. findHoveredGoods and drawGoods only consider entries whose kind is 4
     * and whose type equals the current sea map id.
     */
    public static void readGoods(DataInputStream in) throws Exception {
        goodsCount = in.readShort();
        goodsActive = new byte[goodsCount];
        goodsType = new byte[goodsCount];
        goodsX = new byte[goodsCount];
        goodsY = new byte[goodsCount];
        goodsKind = new byte[goodsCount];
        goodsValue = new short[goodsCount];
        for (int i = 0; i < goodsCount; i++) {
            goodsActive[i] = 1;
            goodsType[i] = in.readByte();
            goodsKind[i] = in.readByte();
            goodsValue[i] = in.readShort();
            goodsX[i] = in.readByte();
            goodsY[i] = in.readByte();
        }

    }

    /**
     * Per route the stream gives one icon byte, widened into routeIcon, then six price shorts;
     * calcPrice picks one of the six using the city's price column. After the routes come
     * routeCardSets groups of four route indices, and getRouteCard uses one group per city.
     */
    public final void readRoutes(DataInputStream in) throws Exception {
        nRoutes = in.readShort();
        routeCardSets = in.readShort();
        routeStats = new short[nRoutes * 6];
        routeIcon = new short[nRoutes];
        for (int i = 0; i < nRoutes; i++) {
            routeIcon[i] = in.readByte();
            for (int j = 0; j < 6; j++) {
                routeStats[i * 6 + j] = in.readShort();
            }

        }

        routeCards = new byte[routeCardSets * 4];
        in.readFully(routeCards);
    }

    /**
     * Reads slot 0..3 of the selected city's group of four. The value is a route index used for
     * routeStats, for the icon sprite 181 + routeIcon and for the itemNames line. Example:
     * selectedCityId 2 and slot 1 read routeCards[9].
     */
    private int getRouteCard(int slot) {
        return routeCards[slot + selectedCityId * 4];
    }

    /**
     * Reads three tables in sequence: itemCount from/to byte pairs, then spriteFrameCount frames
     * with their bounds, part count and first-part index, then partCount parts. The counts are
     * read unsigned, which allows up to 255 frames and 65535 parts. drawEffect walks the frame and
     * part tables.
     */
    public final void readItems(DataInputStream in) throws Exception {
        itemCount = in.readUnsignedByte();
        itemFrom = new byte[itemCount];
        itemTo = new byte[itemCount];
        in.readFully(itemFrom);
        in.readFully(itemTo);
        spriteFrameCount = in.readUnsignedByte();
        eventType = new byte[spriteFrameCount];
        frameBoundX = new byte[spriteFrameCount];
        frameBoundY = new byte[spriteFrameCount];
        frameBoundW = new byte[spriteFrameCount];
        framePartCount = new byte[spriteFrameCount];
        in.readFully(eventType);
        in.readFully(frameBoundX);
        in.readFully(frameBoundY);
        in.readFully(frameBoundW);
        in.readFully(framePartCount);
        framePartStart = new short[spriteFrameCount];
        for (int i = 0; i < spriteFrameCount; i++) {
            framePartStart[i] = in.readShort();
        }

        partCount = in.readUnsignedShort();
        effectType = new byte[partCount];
        effectX = new byte[partCount];
        effectY = new byte[partCount];
        effectTransform = new byte[partCount];
        in.readFully(effectType);
        in.readFully(effectX);
        in.readFully(effectY);
        in.readFully(effectTransform);
    }

    /**
     * Draws the framePartCount[frame] consecutive parts that start at framePartStart[frame], each
     * offset from (x, y) and drawn with its own effectTransform. effectType is masked to read as
     * unsigned: 0 leaves the part empty and n draws sprite image n - 1, so type 1 is image 0 and
     * type 200 is image 199.
     */
    public final void drawEffect(int frame, int x, int y) {
        int i = framePartStart[frame];
        int j = 0;
        while (j < framePartCount[frame]) {
            int k;
            if ((k = 0xff & effectType[i]) != 0) {
                GameCanvas.drawSprite(game.sprites.getImage(k - 1), x + effectX[i], y + effectY[i], effectTransform[i]);
            }
            j++;
            i++;
        }
    }

    /**
     * Advances animFrame by one per call, wraps it at the animation's length, then draws frame
     * aniFrames[aniStart + animFrame] at x 45. Example: length 3 cycles 1, 2, 0, 1 and so on.
     * animFrame is shared across animations, so after a switch an index at or past the new length
     * resets to 0 on the next call.
     */
    public final void animate(int anim, int y) {
        animFrame++;
        if (animFrame >= aniLength[anim]) {
            animFrame = 0;
        }
        drawEffect(aniFrames[aniStart[anim] + animFrame], 45, y);
    }

    /**
     * Draws the market list. Buying lists the city's route cards at buy prices, and selling lists
     * the player's cargo slots from game.listIndices at sell prices. The row equal to selectedRow
     * gets a highlight bar. In MIDP Graphics, anchor 20 is TOP|LEFT.
     */
    public final void drawTradeList(Graphics g, boolean buying) {
        int i = 0;
        g.setColor(0x6D3C2B);
        g.drawString("\u7269\u54c1", 55, 78, 20);
        g.drawString("\u4ef7\u683c", 137, 78, 20);
        int j = 117;
        if (buying) {
            // Buying lists getCommerceTier rows of the city's route cards, 30 pixels apart starting
            // at y 117.
            for (i = 0; i < game.getCommerceTier(selectedCityId); i++) {
                int k = getRouteCard(i);
                int l = calcPrice(k, true);
                if (i == selectedRow) {
                    g.setColor(0xC59E73);
                    g.fillRect(9, j, 222, 30);
                }
                g.setColor(0x8D6B38);
                // The icon sprite is 181 plus the route's icon byte, and the same route index
                // selects the name line in itemNames.
                g.drawImage(game.sprites.getImage(181 + routeIcon[k]), 15, j, 20);
                GameScreen.drawBorderedText(g, itemNames.getLine(k), 55, j, 0xffffff, 0x31546A, 20);
                GameScreen.drawBorderedText(g, (new StringBuffer()).append(l).toString(), 137, j, 0xffffff, 0x31546A, 20);
                j += 30;
            }

        } else {
            for (i = 0; i < game.listIndices.length(); i++) {
                if (i == selectedRow) {
                    g.setColor(0xC59E73);
                    g.fillRect(9, j, 222, 30);
                }
                g.setColor(0x8D6B38);
                // listIndices holds cargo slot numbers as chars, and itemIds maps each slot to a
                // route index.
                short itemId = game.player.itemIds[game.listIndices.charAt(i)];
                // Slots with count 0 are skipped without advancing y, so the list closes gaps.
                // selectedRow still counts every slot in listIndices.
                if (game.player.itemCounts[game.listIndices.charAt(i)] == 0) {
                    continue;
                }
                int price = calcPrice(itemId, false);
                g.drawImage(game.sprites.getImage(181 + routeIcon[itemId]), 15, j, 20);
                GameScreen.drawBorderedText(g, itemNames.getLine(itemId), 55, j, 0xffffff, 0x31546A, 20);
                GameScreen.drawBorderedText(g, (new StringBuffer()).append(price).toString(), 137, j, 0xffffff, 0x31546A, 20);
                j += 30;
            }

        }
        Main.drawLeftSoftKey("\u4ea4\u6613", 0xFBD32B, 0x3B5265);
        Main.drawRightSoftKey("\u8fd4\u56de", 0xFBD32B, 0x3B5265);
    }

    /**
     * Quantity panel opened from the trade list; game.previousMode tells buying from selling and
     * is also the mode returned to. The left and right keys are taken from GameCanvas.pressedKey
     * when it holds one of them; otherwise lastKey decides, so confirm and cancel are only seen
     * through lastKey.
     */
    public final void drawTradeDialog(Graphics g) {
        int i = 0;
        game.frameCount++;
        i = GameCanvas.lastKey;
        switch (GameCanvas.pressedKey) {
            case 52: // '4'
            case 54: // '6'
            case -3:
            case -4:
                i = GameCanvas.pressedKey;
                break;

            default:
                break;
        }
        switch (i) {
            case 53: // '5'
            case -5:
            case -6:
                int j;
                int k;
                // previousMode 39 marks the buy side. Buying takes the city's route card at
                // selectedRow; selling takes the player's slot listed at selectedRow in
                // listIndices.
                if (game.previousMode == 39) {
                    j = getRouteCard(selectedRow);
                    k = calcPrice(j, true);
                } else {
                    j = game.player.itemIds[game.listIndices.charAt(selectedRow)];
                    k = calcPrice(j, false);
                }
                // Until frameCount passes 2, a confirm key falls through to the redraw and has no
                // effect.
                if (game.frameCount <= 2) {
                    break;
                }
                // A zero amount returns before anything is drawn this frame.
                if (amount == 0) {
                    return;
                }
                if (game.previousMode == 39) {
                    // If addItem returns false, gold and heat are left untouched and a message is
                    // shown; gold is charged only after the item was added. Example: amount 3 at
                    // price 120 costs 360.
                    if (game.player.addItem(j, amount)) {
                        game.player.gold -= amount * k;
                        cityHeat[selectedCityId]++;
                        GameCanvas.setMusic(game.controller.clickSound);
                        if (amount != 0) {
                            // Each confirmed buy raises the city's heat by one, capped at 130.
                            // That raises later prices and shipyard costs in this city.
                            if (cityHeat[selectedCityId] > 130) {
                                cityHeat[selectedCityId] = 130;
                            }
                            game.changeMode(game.previousMode);
                            return;
                        }
                    } else {
                        game.showDialog("\u53ea\u80fd\u88c5\u56db\u79cd\u8d27\u7269", "");
                    }
                } else {
                    // Pays amount times the sell price, which already includes the halving for the
                    // city's own goods. Selling route index 0 also sets actionParams[0] to 1 and
                    // starts the scheduler with 1 + selectedCityId.
                    game.player.removeItem(j, amount);
                    game.player.gold += amount * k;
                    if (amount != 0) {
                        GameCanvas.setMusic(game.controller.clickSound);
                        if (j == 0) {
                            game.actionParams[0] = 1;
                            game.scheduler.start(1 + selectedCityId);
                        }
                        // Each sale lowers heat by one down to a floor of 70, so buys and sells
                        // keep heat within 70..130.
                        cityHeat[selectedCityId]--;
                        if (cityHeat[selectedCityId] < 70) {
                            cityHeat[selectedCityId] = 70;
                        }
                    }
                    game.changeMode(game.previousMode);
                    return;
                }
                break;

            case 52: // '4'
            case -3:
                // Left lowers amount but never below 0; only a real decrease starts the left-arrow
                // flash.
                amount--;
                if (amount < 0) {
                    amount = 0;
                } else {
                    flashLeft = 4;
                }
                break;

            case 54: // '6'
            case -4:
                // Right raises amount, then undoes the step if the new total would exceed the
                // player's gold or free cargo space when buying, or the count held of that item
                // when selling. Example: 1000 gold at price 300 stops at 3, since 4 * 300 = 1200.
                amount++;
                if (game.previousMode == 39) {
                    int itemId = getRouteCard(selectedRow);
                    int price = calcPrice(itemId, true);
                    if (amount * price > game.player.gold) {
                        amount--;
                    } else if (amount > game.player.freeCapacity()) {
                        amount--;
                    } else {
                        flashRight = 4;
                    }
                } else {
                    short itemId = game.player.itemIds[game.listIndices.charAt(selectedRow)];
                    if (amount > game.player.getItemCount(itemId)) {
                        amount--;
                    } else {
                        flashRight = 4;
                    }
                }
                break;

            case -7:
                game.changeMode(game.previousMode);
                return;

            case 55: // '7'
            case 56: // '8'
            case 57: // '9'
            default:
                break;
        }
        // The item and price for drawing are looked up again with the same buy/sell rule as the
        // confirm branch, whose values are local to that case.
        int shownItem;
        int shownPrice;
        if (game.previousMode == 39) {
             shownItem = getRouteCard(selectedRow);
             shownPrice = calcPrice(shownItem, true);
        } else {
             shownItem = game.player.itemIds[game.listIndices.charAt(selectedRow)];
             shownPrice = calcPrice(shownItem, false);
        }
        game.drawFrame(g, 0, 192, 240, 128);
        g.setColor(0);
        g.drawString(itemNames.getLine(shownItem), 15, 206, 20);
        // Besides the unit price, this line shows the city's current heat followed by a percent
        // sign.
        g.drawString("\u4ef7\u683c" + shownPrice + "  " + cityHeat[selectedCityId] + "%", 15 + GameScreen.charWidth * 3 + 5,
                206, 20);
        int leftShift = 0;
        // A flash counter set to 4 shifts the arrow 2 pixels only on odd values, so over four
        // frames the arrow moves at counts 3 and 1 and then rests.
        if (flashLeft > 0) {
            if ((flashLeft & 1) == 1) {
                leftShift = 2;
            }
            flashLeft--;
        }
        g.drawImage(game.sprites.getImage(121), 16 - leftShift, 226, 20);
        int rightShift = 0;
        if (flashRight > 0) {
            if ((flashRight & 1) == 1) {
                rightShift = 2;
            }
            flashRight--;
        }
        // Anchor 24 is TOP|RIGHT, so the mirrored arrow's right edge sits at x 224, and the flash
        // pushes it outward; anchor 17 (TOP|HCENTER) centers the amount at x 120.
        GameCanvas.drawSpriteMirrored(game.sprites.getImage(121), 224 + rightShift, 226, 24);
        g.drawString((new StringBuffer()).append(amount).toString(), 120, 226, 17);
        if (game.previousMode == 39) {
            g.drawString("\u82b1\u8d39" + GameScreen.formatMoney(amount * shownPrice), 15, 246, 20);
        } else {
            g.drawString("\u6536\u5165" + GameScreen.formatMoney(amount * shownPrice), 15, 246, 20);
        }
        g.drawString("\u8d44\u4ea7" + GameScreen.formatMoney(game.player.gold), 125, 246, 20);
        if (game.previousMode == 39) {
            // The load line previews the result: used space (capacity minus freeCapacity) plus
            // amount when buying, minus amount when selling.
            g.drawString("\u8f7d\u91cd " + (game.player.capacity - game.player.freeCapacity() + amount) + "/" + game.player.capacity, 15, 264, 20);
        } else {
            g.drawString("\u8f7d\u91cd " + (game.player.capacity - game.player.freeCapacity() - amount) + "/" + game.player.capacity, 15, 264, 20);
        }
        Main.drawLeftSoftKey("\u786e\u5b9a", 0xFBD32B, 0x3B5265);
        Main.drawRightSoftKey("\u8fd4\u56de", 0xFBD32B, 0x3B5265);
    }

    /**
     * Quantity panel for buying points of the ship stat chosen by upgradeStat, where 0..3 select
     * hpBonus, crewBonus, shotBonus and capBonus. j is the per-point cost and i the bonus already
     * bought. Unlike drawTradeDialog, every key is ignored until frameCount passes 2. Both confirm
     * and cancel go to mode 82 and reset frameCount.
     */
    public final void drawUpgradeDialog(Graphics g) 
    {
        int j = calcShipyardCost(upgradeStat);
        int i=0;
        switch (upgradeStat) {
            case 0:
                i = game.player.hpBonus;
                break;

            case 1:
                i = game.player.crewBonus;
                break;

            case 2:
                i = game.player.shotBonus;
                break;

            case 3:
                i = game.player.capBonus;
                break;

            default:
                break;
        }
        game.frameCount++;
        if (game.frameCount > 2) 
        {
            int idx = GameCanvas.lastKey;
            switch (GameCanvas.pressedKey) 
            {
                case 52: // '4'
                case 54: // '6'
                case -3:
                case -4:
                    idx = GameCanvas.pressedKey;
                    break;

                default:
                    break;
            }
            switch (idx) 
            {
                case 53: // '5'
                case -5:
                case -6:
                    if (amount == 0) 
                    {
                        return;
                    }
                    // The right key only caps amount by the stat limit, so gold is checked against
                    // the full total here.
                    if (game.player.gold >= amount * j) 
                    {
                        game.player.gold -= amount * j;
                        switch (upgradeStat) 
                        {
                            case 0:
                                game.player.hpBonus += amount;
                                break;

                            case 1:
                                game.player.crewBonus += amount;
                                break;

                            case 2:
                                game.player.shotBonus += amount;
                                break;

                            case 3:
                                game.player.capBonus += amount;
                                break;
                        }
                        // applyBoatBonuses runs after the bonus is added so the new points take
                        // effect; heat then rises by one, capped at 130, as it does for a market
                        // buy.
                        game.player.applyBoatBonuses();
                        cityHeat[selectedCityId]++;
                        GameCanvas.setMusic(game.controller.clickSound);
                        if (amount != 0) 
                        {
                            if (cityHeat[selectedCityId] > 130) 
                            {
                                cityHeat[selectedCityId] = 130;
                            }
                            game.changeMode(82);
                            game.frameCount = 0;
                            return;
                        }
                    } else 
                    {
                        // Without enough gold, dialogType is set to 12 before the message is
                        // shown, and amount and gold stay as they were.
                        game.dialogType = 12;
                        game.showDialog("\u60a8\u7684\u94b1\u4e0d\u591f", "");
                    }
                    break;

                case 52: // '4'
                case -3:
                    amount--;
                    if (amount < 0) 
                    {
                        amount = 0;
                    } else 
                    {
                        flashLeft = 4;
                    }
                    break;

                case 54: // '6'
                case -4:
                    amount++;
                    // The limit is half the boat's table value for this stat minus the bonus
                    // already held. Example: table value 80 and bonus 25 allow 80 / 2 - 25 = 15
                    // points, and a step past that is clamped back to 15.
                    int k = (game.player.tableValue(game.player.boatType[0], upgradeStat) / 2) - i;
                    if (amount > k) 
                    {
                        amount = k;
                    } else 
                    {
                        flashRight = 4;
                    }
                    break;

                case -7:
                    game.changeMode(82);
                    game.frameCount = 0;
                    return;

                case 55: // '7'
                case 56: // '8'
                case 57: // '9'
                default:
                    break;
            }
        }
        // The shown range runs from the current total (table value plus bonus) up to 1.5 times the
        // table value. Example: a table value of 80 gives 120, which agrees with the cap above,
        // since 80 + 40 = 120.
        int l = game.player.tableValue(game.player.boatType[0], upgradeStat) + i;
        int maxValue = (game.player.tableValue(game.player.boatType[0], upgradeStat) * 3) / 2;
        game.drawFrame(g, 0, 192, 240, 128);
        g.setColor(0);
        g.drawString("\u6700\u5927\u5347\u7ea7: " + l + "-" + maxValue, 15, 206, 20);
        int leftShift = 0;
        if (flashLeft > 0) 
        {
            if ((flashLeft & 1) == 1) 
            {
                leftShift = 2;
            }
            flashLeft--;
        }
        g.drawImage(game.sprites.getImage(121), 16 - leftShift, 226, 20);
        int rightShift = 0;
        if (flashRight > 0) 
        {
            if ((flashRight & 1) == 1) 
            {
                rightShift = 2;
            }
            flashRight--;
        }
        GameCanvas.drawSpriteMirrored(game.sprites.getImage(121), 224 + rightShift, 226, 24);
        g.drawString((new StringBuffer()).append(amount).toString(), 120, 226, 17);
        g.drawString(game.labelTexts.getLine(41 + upgradeStat) + "\u53d8\u5316 " + l + "-" + (l + amount), 15, 246, 20);
        g.drawString("\u82b1\u8d39 " + GameScreen.formatMoney(amount * j), 15, 266, 20);
        g.drawString("\u8d44\u4ea7 " + GameScreen.formatMoney(game.player.gold), 125, 266, 20);
        Main.drawLeftSoftKey("\u786e\u5b9a", 0xFBD32B, 0x3B5265);
        Main.drawRightSoftKey("\u8fd4\u56de", 0xFBD32B, 0x3B5265);
    }

    /**
     * Investment panel that counts amount in units of 10000 gold. Confirm moves the sum from gold
     * into the selected city's stat 2 and returns to previousMode with frameCount reset; cancel
     * returns without any change.
     */
    public final void drawInvestDialog(Graphics g) 
    {
        game.frameCount++;
        if (game.frameCount > 2) 
        {
            int idx = GameCanvas.lastKey;
            switch (GameCanvas.pressedKey) 
            {
                case 52: // '4'
                case 54: // '6'
                case -3:
                case -4:
                    idx = GameCanvas.pressedKey;
                    break;

                default:
                    break;
            }
            switch (idx) 
            {
                case 52: // '4'
                case -3:
                    amount--;
                    if (amount < 0) 
                    {
                        amount = 0;
                    } else 
                    {
                        flashLeft = 4;
                    }
                    break;

                case 54: // '6'
                case -4:
                    amount++;
                    // The right key stops where amount * 10000 would exceed the player's gold; for
                    // example, 35000 gold allows 3.
                    if (amount * 10000 > game.player.gold) 
                    {
                        amount--;
                    } else 
                    {
                        flashRight = 4;
                    }
                    break;

                case -7:
                    game.changeMode(game.previousMode);
                    game.frameCount = 0;
                    return;

                case 53: // '5'
                case -5:
                case -6:
                    if (amount == 0) 
                    {
                        return;
                    }
                    // The full sum is checked against gold again on confirm; if it falls short,
                    // dialogType 12 and a message are shown and nothing is spent.
                    if (game.player.gold >= amount * 10000) 
                    {
                        game.player.gold -= amount * 10000;
                        // Invested money accumulates in the city's stat 2. calcPrice and
                        // calcShipyardCost read stat 0, not this one.
                        cityStats[selectedCityId * 3 + 2] += amount * 10000;
                        GameCanvas.setMusic(game.controller.clickSound);
                        if (amount != 0) 
                        {
                            game.changeMode(game.previousMode);
                            game.frameCount = 0;
                            return;
                        }
                    } else 
                    {
                        game.dialogType = 12;
                        game.showDialog("\u60a8\u7684\u94b1\u4e0d\u591f", "");
                    }
                    break;

                case 55: // '7'
                case 56: // '8'
                case 57: // '9'
                default:
                    break;
            }
        }
        game.drawFrame(g, 0, 192, 240, 128);
        g.setColor(0);
        g.drawString("\u8f93\u5165\u6295\u8d44\u989d(\u4e07)", 120, 206, 17);
        int j = 0;
        if (flashLeft > 0) 
        {
            if ((flashLeft & 1) == 1) 
            {
                j = 2;
            }
            flashLeft--;
        }
        g.drawImage(game.sprites.getImage(121), 16 - j, 226, 20);
        int k = 0;
        if (flashRight > 0) 
        {
            if ((flashRight & 1) == 1) 
            {
                k = 2;
            }
            flashRight--;
        }
        GameCanvas.drawSpriteMirrored(game.sprites.getImage(121), 224 + k, 226, 24);
        // The amount line shows the whole sum, so amount 3 reads 30000.
        g.drawString((new StringBuffer()).append(amount * 10000).toString(), 120, 226, 17);
        g.drawString("\u82b1\u8d39 " + GameScreen.formatMoney(amount * 10000), 15, 246, 20);
        g.drawString("\u8d44\u4ea7 " + GameScreen.formatMoney(game.player.gold), 125, 246, 20);
        Main.drawLeftSoftKey("\u786e\u5b9a", 0xFBD32B, 0x3B5265);
        Main.drawRightSoftKey("\u8fd4\u56de", 0xFBD32B, 0x3B5265);
    }

    /**
     * Shared panel for deposits and withdrawals, which game.mode 87 tells apart; each unit of
     * amount moves 10000 between player.gold and player.deposit. Keys wait until frameCount passes
     * 2, and both confirm and cancel return to previousMode with frameCount reset.
     */
    public final void drawDepositDialog(Graphics g) 
    {
        game.frameCount++;
        if (game.frameCount > 2) 
        {
            int idx = GameCanvas.lastKey;
            switch (GameCanvas.pressedKey) 
            {
                case 52: // '4'
                case 54: // '6'
                case -3:
                case -4:
                    idx = GameCanvas.pressedKey;
                    break;

                default:
                    break;
            }
            switch (idx) 
            {
                case -7:
                    game.changeMode(game.previousMode);
                    game.frameCount = 0;
                    return;

                case 53: // '5'
                case -5:
                case -6:
                    if (amount == 0) 
                    {
                        return;
                    }
                    GameCanvas.setMusic(game.controller.clickSound);
                    // Mode 87 deposits, moving gold into deposit; any other mode withdraws. No
                    // balance check is made at confirm, so the right-key limits are what keep both
                    // values from going below zero.
                    if (game.mode == 87) 
                    {
                        game.player.gold -= amount * 10000;
                        game.player.deposit += amount * 10000;
                    } else 
                    {
                        game.player.gold += amount * 10000;
                        game.player.deposit -= amount * 10000;
                    }
                    if (amount != 0) 
                    {
                        game.changeMode(game.previousMode);
                        game.frameCount = 0;
                        return;
                    }
                    break;

                case 52: // '4'
                case -3:
                    amount--;
                    if (amount < 0) 
                    {
                        amount = 0;
                    } else 
                    {
                        flashLeft = 4;
                    }
                    break;

                case 54: // '6'
                case -4:
                    amount++;
                    // The limit depends on direction: a deposit is bounded by gold and a
                    // withdrawal by the deposit balance. Example: a deposit of 25000 allows
                    // withdrawing at most 2 units.
                    if (game.mode == 87) 
                    {
                        if (amount * 10000 > game.player.gold) 
                        {
                            amount--;
                        } else 
                        {
                            flashRight = 4;
                        }
                    } else if (amount * 10000 > game.player.deposit) 
                    {
                        amount--;
                    } else 
                    {
                        flashRight = 4;
                    }
                    break;

                case 55: // '7'
                case 56: // '8'
                case 57: // '9'
                default:
                    break;
            }
        }
        game.drawFrame(g, 0, 192, 240, 128);
        g.setColor(0);
        if (game.mode == 87) 
        {
            g.drawString("\u8f93\u5165\u5b58\u6b3e\u989d(\u4e07)", 120, 206, 17);
        } else 
        {
            g.drawString("\u8f93\u5165\u53d6\u6b3e\u989d(\u4e07)", 120, 206, 17);
        }
        int j = 0;
        if (flashLeft > 0) 
        {
            if ((flashLeft & 1) == 1) 
            {
                j = 2;
            }
            flashLeft--;
        }
        g.drawImage(game.sprites.getImage(121), 16 - j, 226, 20);
        int k = 0;
        if (flashRight > 0) 
        {
            if ((flashRight & 1) == 1) 
            {
                k = 2;
            }
            flashRight--;
        }
        GameCanvas.drawSpriteMirrored(game.sprites.getImage(121), 224 + k, 226, 24);
        g.drawString((new StringBuffer()).append(amount * 10000).toString(), 120, 226, 17);
        // The preview shows both balances as they would be after the move.
        if (game.mode == 87) 
        {
            g.drawString("\u5b58\u6b3e " + GameScreen.formatMoney(game.player.deposit + amount * 10000), 15, 246, 20);
            g.drawString("\u73b0\u91d1 " + GameScreen.formatMoney(game.player.gold - amount * 10000), 125, 246, 20);
        } else 
        {
            g.drawString("\u73b0\u91d1 " + GameScreen.formatMoney(game.player.gold + amount * 10000), 15, 246, 20);
            g.drawString("\u5b58\u6b3e " + GameScreen.formatMoney(game.player.deposit - amount * 10000), 125, 246, 20);
        }
        Main.drawLeftSoftKey("\u786e\u5b9a", 0xFBD32B, 0x3B5265);
        Main.drawRightSoftKey("\u8fd4\u56de", 0xFBD32B, 0x3B5265);
    }

    /**
     * Takes the route's base price from the column named by the city's record byte 0, scales it by
     * heat plus stat 0 / 256 as a percentage, and caps the result at 9999. Example: base 50, heat
     * 100 and stat 12800 give 50 * (100 + 50) / 100 = 75; at heat 130 with the same stat, 50 * 180
     * / 100 = 90. Integer division truncates each step.
     */
    private int calcPrice(int item, boolean buying) {
        int i = getPriceColumn(selectedCityId);
        int j = routeStats[item * 6 + i];
        if (!buying) {
            // goods this city sells itself fetch only half price
            for (int k = 0; k < 4; k++) {
                if (getRouteCard(k) == item) {
                    // The halving is integer division, so a base of 51 becomes 25.
                    j /= 2;
                    break;
                }
            }

        }
        int price;
        if ((price = j * (cityHeat[selectedCityId] + getCityStat(selectedCityId, 0) / 256) / 100) > 9999) {
            price = 9999;
        }
        return price;
    }

    /**
     * Per-unit cost used by drawUpgradeDialog, which multiplies it by amount for both the preview
     * and the charge.
     */
    public final int calcShipyardCost(int kind) {
        int i = 0;
        switch (kind) {
            case 0:
                i = 200;
                break;

            case 1:
                i = 150;
                break;

            case 2:
                i = 4000;
                break;

            case 3:
                i = 300;
                break;

            case 4:
                i = 10;
                break;

            default:
                break;
        }
        // The cost uses the same heat percentage but divides stat 0 by 64, so the city stat weighs
        // four times more than in calcPrice. Example: kind 0 (base 200), heat 100, stat 6400 gives
        // 200 * (100 + 100) / 100 = 400. Kinds outside 0..4 cost 0.
        return i * (cityHeat[selectedCityId] + getCityStat(selectedCityId, 0) / 64) / 100;
    }

    /**
     * Runs the row of city action cards. The first calls only count frameCount up to 2, so keys
     * act from the third call on. Left moves the cursor down to 0, and right moves it only onto a
     * slot below 8 that holds a nonzero card. In mode 16 the slots come from the selected city's
     * record, otherwise from the card entry at currentCityId.
     */
    public final void updateAndDrawCards(Graphics g)
    {
        if (game.frameCount < 2) 
        {
            game.frameCount++;
        } else 
        {
            switch (GameCanvas.lastKey) 
            {
                case 52: // '4'
                case -3:
                    GameCanvas.setMusic(game.controller.cursorSound);
                    cursorRow--;
                    if (cursorRow < 0) 
                    {
                        cursorRow = 0;
                    }
                    break;

                case 54: // '6'
                case -4:
                    GameCanvas.setMusic(game.controller.cursorSound);
                    cursorRow++;
                    if (game.mode == 16) 
                    {
                        if (cursorRow < 8 && getCardSlot(cursorRow) != 0) 
                        {
                            break;
                        }
                        cursorRow--;
                    } else 
                    {
                        if (cursorRow < 8 && getSubCardSlot(cursorRow) != 0) 
                        {
                            break;
                        }
                        cursorRow--;
                    }
                    break;

                case 53: // '5'
                case -5:
                case -6:
                    // Confirm plays the card under the cursor, keeps its index in lastCursorRow,
                    // resets the cursor and returns without drawing this frame.
                    playCard(cursorRow);
                    lastCursorRow = cursorRow;
                    cursorRow = 0;
                    return;
            }
        }
        drawCardIcons(g);
    }

    /**
     * Draws each nonzero slot as frame sprite 54 with icon 55 + card - 1, packed left to right 22
     * pixels apart so empty slots leave no gap; the slot at cursorRow is drawn 10 pixels higher.
     * Each draw reads sprites.cachedImage right after the matching getImage call, so the two calls
     * must stay paired. Anchor 3 centers the icon on its point.
     */
    public final void drawCardIcons(Graphics g) 
    {
        int i = 0;
        game.tickCounter++;
        for (int j = 0; j < 8; j++) {
            int l;
            if (game.mode == 16) {
                l = getCardSlot(j);
            } else {
                l = getSubCardSlot(j);
            }
            if (l != 0) {
                int raise;
                if (j == cursorRow) {
                    raise = 10;
                } else {
                    raise = 0;
                }
                game.sprites.getImage(54);
                g.drawImage(game.sprites.cachedImage, 35 + i, 235 - raise, 20);
                game.sprites.getImage(55 + l - 1);
                g.drawImage(game.sprites.cachedImage, 48 + i, 266 - raise, 3);
                i += 22;
            }
        }

    }

    /**
     * Acts on the selected city's card at slot, in most cases switching mode after taking the
     * background and icon from record bytes 15 + slot and 23 + slot. Most cases store the card
     * value itself in currentCityId, which then selects the record read by getCityBackground and
     * the entry read by getSubCardSlot; cards 9 and 22 keep the selected city instead. Card values
     * without a case, such as 0 or 7, do nothing.
     */
    private void playCard(int slot) {
        int i = getCardSlot(slot);
        switch (i) {
            default:
                break;

            // Card 1 hands action 5 for this city to the scheduler and steps it once; it takes the
            // card's background and icon only if the game is in mode 38 after that step.
            case 1: // '\001'
                game.actionParams[0] = 5;
                game.scheduler.start(1 + selectedCityId);
                game.scheduler.step();
                if (game.mode == 38) {
                    currentCityId = i;
                    game.cityBackground = getCardBackground(slot);
                    game.cityIconIndex = getCardIcon(slot);
                }
                return;

            case 2: // '\002'
                currentCityId = i;
                game.cityBackground = getCardBackground(slot);
                game.cityIconIndex = getCardIcon(slot);
                game.changeMode(32);
                game.discounted = false;
                game.showMessage("\u559d\u70b9\u4ec0\u4e48\u4e48\uff1f", 4);
                break;

            case 3: // '\003'
                currentCityId = i;
                game.cityBackground = getCardBackground(slot);
                game.cityIconIndex = getCardIcon(slot);
                game.changeMode(35);
                break;

            case 4: // '\004'
                currentCityId = i;
                game.cityBackground = getCardBackground(slot);
                game.cityIconIndex = getCardIcon(slot);
                game.changeMode(33);
                break;

            case 5: // '\005'
                currentCityId = i;
                game.cityBackground = getCardBackground(slot);
                game.cityIconIndex = getCardIcon(slot);
                game.changeMode(34);
                game.showMessage("\u6211\u4eec\u4ef7\u683c\u5f88\u516c\u9053\u3002", 9);
                break;

            case 6: // '\006'
                currentCityId = i;
                game.cityBackground = getCardBackground(slot);
                game.cityIconIndex = getCardIcon(slot);
                game.changeMode(36);
                break;

            case 8: // '\b'
                currentCityId = i;
                game.cityBackground = getCardBackground(slot);
                game.cityIconIndex = getCardIcon(slot);
                game.changeMode(37);
                game.showMessage("\u8981\u51fa\u6d77\u4e48\uff1f\u53ef\u5f97\u4ed4\u7ec6\u51c6\u5907\u597d\u54e6\u3002", 8);
                break;

            case 9: // '\t'
                currentCityId = selectedCityId;
                game.cityBackground = getCardBackground(slot);
                game.cityIconIndex = getCardIcon(slot);
                game.changeMode(20);
                break;

            // Card 10 switches to mode 81 first, then starts the scheduler with action 7 and the
            // city's stat 0 as its second parameter.
            case 10: // '\n'
                currentCityId = i;
                game.cityBackground = getCardBackground(slot);
                game.cityIconIndex = getCardIcon(slot);
                game.changeMode(81);
                game.actionParams[0] = 7;
                game.actionParams[1] = getCityStat(selectedCityId, 0);
                game.scheduler.start(1 + selectedCityId);
                game.scheduler.step();
                break;

            case 22: // '\026'
                currentCityId = selectedCityId;
                game.cityBackground = getCardBackground(slot);
                game.cityIconIndex = getCardIcon(slot);
                game.changeMode(55);
                break;
        }
    }

    /**
     * Three-option menu on cursorRow 0..2. Row 0 enters mode 39, the value that drawTradeDialog
     * treats as the buy side when it is previousMode. Row 1 enters mode 40. Row 2 and the -7 key
     * return to mode 16. Left and right keep the cursor within 0..2.
     */
    public final void handleMarketPick() 
    {
        switch (GameCanvas.lastKey) 
        {
            case -7:
                // currentCityId is restored to the selected city because playCard may have set it
                // to a card value, and getCityBackground reads through it.
                currentCityId = selectedCityId;
                game.cityBackground = getCityBackground();
                game.changeMode(16);
                break;

            case -5:
            case 53: // '5'
            case -6:
                GameCanvas.setMusic(game.controller.confirmSound);
                switch (cursorRow) 
                {
                    case 1: // '\001'
                        game.changeMode(40);
                        break;

                    case 0: // '\0'
                        game.changeMode(39);
                        break;

                    case 2: // '\002'
                        currentCityId = selectedCityId;
                        game.cityBackground = getCityBackground();
                        game.changeMode(16);
                        break;
                }
                break;

            case 52: // '4'
            case -3:
                GameCanvas.setMusic(game.controller.cursorSound);
                cursorRow--;
                if (cursorRow < 0) 
                {
                    cursorRow = 0;
                }
                break;

            case 54: // '6'
            case -4:
                GameCanvas.setMusic(game.controller.cursorSound);
                cursorRow++;
                if (cursorRow >= 3) 
                {
                    cursorRow--;
                }
                break;
        }
    }


    private int getCardBackground(int slot) {
        return cityData[selectedCityId * 31 + 15 + slot];
    }

    /**
     * Reads byte 1 of the record at currentCityId, not at selectedCityId.
     */
    public final int getCityBackground() {
        return cityData[currentCityId * 31 + 1];
    }

    private int getPriceColumn(int city) {
        return cityData[city * 31];
    }

    private int getCardIcon(int slot) {
        return cityData[selectedCityId * 31 + 23 + slot];
    }

    private int getSubCardSlot(int idx) 
    {
        // There are eight card slots per entry, indexed by currentCityId.
        return cardData[currentCityId * 8 + idx];
    }

    /**
     * The coordinate is a signed byte, so cityX and cityY range from -128 to 127.
     */
    public final int cityX(int city) {
        return cityData[city * 31 + 2];
    }

    public final int cityY(int city) {
        return cityData[city * 31 + 3];
    }


    private int getCardSlot(int idx) 
    {
        return cityData[selectedCityId * 31 + 7 + idx];
    }

    /**
     * Returns goodsValue of the first active kind-4 entry on the current sea map whose 40x40 box
     * around (x * 16, y * 16) touches the 40x40 box around the first boat, or -1 if none does.
     * Example: goods at (5, 3) cover 60..100 by 28..68, so a boat at (110, 48), whose box starts
     * at x 90, touches it.
     */
    public final int findHoveredGoods() {
        for (int i = 0; i < goodsCount; i++) {
            if (goodsActive[i] == 1 && goodsType[i] == game.seaMap.mapId && goodsKind[i] == 4 && rectsOverlap((goodsX[i] << 4) - 20, (goodsY[i] << 4) - 20, 40, 40, game.player.boatX[0] - 20, game.player.boatY[0] - 20, 40, 40)) {
                return goodsValue[i];
            }
        }

        return -1;
    }

    /**
     * Draws sprite 166 centered (anchor 3) at the raw goodsX and goodsY bytes for the same entries
     * that findHoveredGoods tests.
     */
    public final void drawGoods(Graphics g) {
        for (int i = 0; i < goodsCount; i++) {
            if (goodsActive[i] == 1 && goodsType[i] == game.seaMap.mapId && goodsKind[i] == 4) {
                g.drawImage(game.sprites.getImage(166), goodsX[i], goodsY[i], 3);
            }
        }

    }

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping: (0, 0, 10, 10) and (10,
     * 0, 5, 5) return true because 10 <= 0 + 10.
     */
    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1) {
            return true;
        } else {
            return false;
        }
    }

    // Fields
    public int currentCityId;
    /**
     * selectedCityId picks the record for prices, heat, route cards and card slots; currentCityId
     * picks the record for getCityBackground and the entry for getSubCardSlot, and playCard can
     * set it to a card value.
     */
    public int selectedCityId;
    public int numAni;
    public byte aniStart[];
    public byte aniLength[];
    public int numAniFrames;
    public byte aniFrames[];
    public byte aniDelays[];
    /**
     * Holds one 31-byte record per city, laid out as the comment in readCities describes.
     */
    public byte cityData[];
    public int cityStats[];
    /**
     * Percentage per city that starts at 100; market buys and shipyard upgrades raise it to at
     * most 130, and sales lower it to at least 70.
     */
    public short cityHeat[];
    public int cityCount;
    public byte cardData[];
    public int cardCount;
    public static int goodsCount;
    /**
     * A value of 1 means the entry is drawn and can be found; readGoods sets every entry to 1.
     */
    public static byte goodsActive[];
    private static byte goodsType[];
    private static byte goodsX[];
    private static byte goodsY[];
    private static byte goodsKind[];
    private static short goodsValue[];
    public short[] routeIcon;
    public int nRoutes;
    public int routeCardSets;
    /**
     * Four route indices per city, read through getRouteCard.
     */
    public byte[] routeCards;

    /**
     * Six price columns per route; calcPrice picks a column using the city's record byte 0.
     */
    public short[] routeStats;
    public int itemCount;
    public byte[] itemFrom;
    public byte[] itemTo;
    public int spriteFrameCount;
    public byte[] eventType;
    public byte[] frameBoundX;
    public byte[] frameBoundY;
    public byte[] frameBoundW;
    public byte[] framePartCount;
    public short[] framePartStart;
    public int partCount;
    public byte[] effectType;
    public byte[] effectX;
    public byte[] effectY;
    public byte[] effectTransform;



    /**
     * Shared by all animations passed to animate.
     */
    public int animFrame;
    /**
     * Row in the trade list; when selling it indexes listIndices directly, including slots the
     * list hides because their count is 0.
     */
    public int selectedRow;
    /**
     * Shared by the card bar and the market menu; it is reset to 0 after a card is played.
     */
    public int cursorRow;
    public int lastCursorRow;
    /**
     * Holds one name line per route index, used by the trade list and the quantity panel.
     */
    public TextBank itemNames;
    /**
     * Quantity in the open panel: items when trading, stat points when upgrading, and units of
     * 10000 gold when investing or moving deposits. The left key keeps it at 0 or above.
     */
    public int amount;
    /**
     * Countdown that makes the arrow flash; each panel sets it to 4 on a real change and lowers it
     * once per drawn frame.
     */
    public int flashLeft;
    public int flashRight;

    public int upgradeStat; // stat chosen in the upgrade menu
}
