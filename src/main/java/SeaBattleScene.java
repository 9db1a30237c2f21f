/*
 * Runs the player's ship and the other boats on the sea map and in ship battles, and holds the
 * player's cargo, gold, stats and save data. Loader methods fill the world grid, shop, park, stat
 * table, path and boat arrays from data streams. All boat state lives in parallel arrays indexed
 * by slot, with slot 0 the player. On the sea map, updateGame moves the player on key-set
 * headings, advances path-following boats, raises city and park prompts and switches regions at
 * map edges. initFleet starts a battle in mode 64, which updateFrame then drives and render draws.
 * saveState and loadState write and read the same fields by slot.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SeaBattleScene {

    /**
     * Grid cell of the current sea region in the 16 by 14 world grid held in mapTiles.
     * stepAlongRoute moves it by one when the player crosses a region edge, and getPlayerX and
     * getPlayerY scale it by 32 tiles.
     */
    public int mapX;
    public int mapY;
    /**
     * Per-boat speed: the velocity size a boat reaches or is given, with diagonals using half of
     * it on each axis.
     */
    public int[] boatSize;
    /**
     * Velocity change per frame while the player accelerates in moveBoat, and also the rate at
     * which the off-axis component decays toward 0.
     */
    public int moveStep;
    /**
     * Player heading set by the keys, 0 to 7 clockwise from up, with the same numbering as
     * dirFromVector. recoilPlayer sets -1, which no acceleration case in moveBoat matches.
     */
    public int dir;
    /**
     * Four cargo slots held as parallel id and count arrays. A slot with count 0 is free for
     * addItem to reuse, whatever id it still holds.
     */
    public short[] itemIds;
    public short[] itemCounts;
    /**
     * Cargo limit. freeCapacity subtracts both the loaded counts and reserve from it.
     */
    public short capacity;
    public int capBonus;
    public int shotBonus;
    public int hpBonus;
    public int crewBonus;
    public GameScreen game;
    public int gold;
    public int deposit;
    public int rank;
    public int merit;
    public int[] rankThresholds;
    /**
     * Amount held back from capacity in freeCapacity. With capacity 40, empty cargo and a reserve
     * of 10, freeCapacity gives 30.
     */
    public int reserve;
    public int shopCount;
    public byte[] shopData;
    /**
     * Region values for the 16 by 14 world grid, stored row by row and read by tileAt. A value is
     * used as the row index into mapEntryTiles and is passed to loadMap as the region to load.
     */
    public byte[] mapTiles;
    public int waypointCount;
    public short[] waypointX;
    public short[] waypointY;
    public byte[][] mapEntryTiles;
    public int cellCount;
    /**
     * Number of live entries in the obstacle arrays, which have room for cellCount entries.
     * hitsObstacle tests only entries below this count, and loadWaypoints and loadState set it to
     * 0.
     */
    public int obstacleCount;
    public byte[] obstacleX;
    public byte[] obstacleY;
    public byte[] obstacleW;
    public byte[] obstacleH;
    public byte[] obstacleMap;
    public byte[] obstacleKind;
    /**
     * A 1 marks an obstacle as done, so hitsObstacle skips it. The first 41 entries are saved and
     * restored per slot.
     */
    public byte[] obstacleCleared;
    /**
     * Bytes per shop record in shopData.
     */
    public static int recordSize = 4;
    /**
     * One entry per shop record, allocated by loadShop. saveState and loadState handle the first
     * 9.
     */
    public static byte[] stockLevel;
    public static byte[] parkVisited;
    public static byte[] parkKind;
    public static byte[] parkIcon;
    public static byte[] parkMerit;
    public static byte[] parkCellX;
    public static byte[] parkCellY;
    public static byte[] parkZone;
    public int parkCount;
    public static int[] parkProgress;
    public static int[] parkValue;
    public BinResource sprites;
    public int tableRows;
    public byte[] tableData;
    public short[] tableValues;
    /**
     * Indexed by sea tile id, where an entry of 1 blocks movement. Any id outside the array's
     * length, negative ones included, also counts as blocked in isWaterFree, canMoveDir and
     * canMoveInLane.
     */
    public byte[] tileBlocked;
    /**
     * Cycles 0, 1, 2 and picks one of three wake frames in drawBoat.
     */
    public int animFrame;
    /**
     * Frames left before another city, park or edge prompt can open. It is set to 50 when a prompt
     * opens and after loading.
     */
    public int cooldown;
    /**
     * Runs from 0 to 63. Its low bit makes diagonal movement in moveBoat alternate between single
     * and double steps.
     */
    public int tick;
    public int portCity;
    public int parkIdx;
    public int stepCount;
    public int pathCount;
    public int[] pathStart;
    public byte[] pathLength;
    /**
     * Three bytes per path point. Bytes 1 and 2 are the point's x and y in tiles, read by
     * pathStepX and pathStepY.
     */
    public byte[] pathSteps;
    public int boatCount;
    public int[] boatX;
    public int[] boatY;
    public int[] boatVelX;
    public int[] boatVelY;
    public int[] boatDir;
    public int[] boatMap;
    public int[] boatType;
    public int[] boatStartMode;
    /**
     * For the player, 1 accelerates toward dir, 0 holds the current velocity and 2 is stopped. For
     * other boats, updateBoats treats 0 as waiting out boatCooldown before a respawn and 1 as
     * following the path. drawBoats shows other boats only in modes 1 and 3.
     */
    public int[] boatMode;
    public int[] boatOffsetA;
    public int[] boatOffsetB;
    public short[] hp;
    public short[] maxHp;
    public short[] crew;
    public short[] maxCrew;
    public short[] shotPower;
    public byte[] boatPath;
    public byte[] boatPathStep;
    /**
     * Frames a waiting boat (mode 0, so not drawn) stays out before updateBoats respawns it.
     */
    public long[] boatCooldown;
    /**
     * The battle fleet is slots fleetStart to fleetStart + fleetCount - 1, set by initFleet.
     */
    public int fleetStart;
    public int fleetCount;
    public int targetedBoat;
    /**
     * Battle phase: 1 is the opening transition, 0 is combat, 2 is the victory banner and 3 is the
     * closing transition before mode 16.
     */
    public int phase;
    public int[] shellX;
    public int[] shellY;
    /**
     * Per fleet index, the number of shells in the current salvo, or -1 when none is in flight.
     * The arrays from shellX to sinkAnim have fleetCount + 1 entries and are indexed by position
     * in fleetIds, not by boat slot.
     */
    public int[] bombCount;
    /**
     * Counts down each combat frame to -1. fireShot only fires once it is negative, which is 30
     * frames after the previous shot.
     */
    public int[] reloadTimer;
    public int[] flightProgress;
    public int[] flightTime;
    public int[] arcHeight;
    public int[] launchX;
    public int[] launchY;
    public int[] targetX;
    public int[] targetY;
    public int[] hitAnim;
    public byte[] hitFlag;
    public byte[] sunkFlag;
    public int[] sinkAnim;
    public int phaseTimer;
    /**
     * Boat slots in battle, stored as chars. Index 0 is always slot 0, the player, and
     * fleetIndexOf maps a slot back to its index here.
     */
    public StringBuffer fleetIds;
    /**
     * Countdown for the collision effect between flashA and flashB, run down once per drawShots
     * call. It is -1 when idle.
     */
    public int flashTimer;
    public int flashA;
    public int flashB;
    /**
     * Gold won by the last victory, shown during phase 2.
     */
    public int reward;


    /**
     * Sets only defaults and the small fixed arrays. Boat, table, map, shop and park arrays stay
     * null until the loaders run, so those must come before initBoat, resetGame or any update.
     */
    public SeaBattleScene(GameScreen game) {
        moveStep = 1;
        dir = 0;
        rankThresholds = new int[] { 5, 12, 20, 30, 40, 55, 70, 100 };
        tileBlocked = new byte[] { 0, 1, 0, 1, 0, 1, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 0 };
        phaseTimer = 0;
        this.game = game;
        itemIds = new short[4];
        itemCounts = new short[4];
        fleetIds = new StringBuffer();
    }

    /**
     * Reads a short count, then two shorts and eight entry bytes for each entry, then the 224-byte
     * world grid. The obstacle arrays are sized to the same count and start empty.
     */
    public final void loadWaypoints(DataInputStream is) throws Exception {
        waypointCount = is.readShort();
        waypointX = new short[waypointCount];
        waypointY = new short[waypointCount];
        mapEntryTiles = new byte[waypointCount][8];
        for (int i = 0; i < waypointCount; i++) {
            waypointX[i] = is.readShort();
            waypointY[i] = is.readShort();
            is.readFully(mapEntryTiles[i]);
        }
        mapTiles = new byte[224];
        is.readFully(mapTiles);
        cellCount = waypointCount;
        obstacleCount = 0;
        obstacleX = new byte[cellCount];
        obstacleY = new byte[cellCount];
        obstacleW = new byte[cellCount];
        obstacleH = new byte[cellCount];
        obstacleMap = new byte[cellCount];
        obstacleKind = new byte[cellCount];
        obstacleCleared = new byte[cellCount];
    }

    /**
     * Returns -1 for any cell outside 16 columns by 14 rows, which stepAlongRoute treats as a
     * closed edge. Inside the grid, cell (tx, ty) is at ty * 16 + tx, so (3, 2) reads index 35.
     */
    private int tileAt(int tx, int ty) {
        if (tx < 0 || tx >= 16)
            return -1;
        if (ty < 0 || ty >= 14)
            return -1;
        else
            return mapTiles[ty * 16 + tx];
    }

    /**
     * Looks up the region next to (mapX, mapY): 0 is above, 1 right, 2 below and 3 left. Any other
     * d gives 0.
     */
    private int neighborTile(int d) {
        switch (d) {
        case 0:
            return tileAt(mapX, mapY - 1);

        case 2:
            return tileAt(mapX, mapY + 1);

        case 3:
            return tileAt(mapX - 1, mapY);

        case 1:
            return tileAt(mapX + 1, mapY);
        }
        return 0;
    }

    /**
     * Sets up a new game. Capacity is set to 40 first, but initBoat(0, 0) then writes class 0's
     * table value over it. The bonuses are cleared after initBoat, so the player starts on the
     * plain class 0 stats. This relies on the loaders having allocated the shop, park, obstacle
     * and boat arrays.
     */
    public final void resetGame() {
        capacity = 40;
        gold = 1000;
        deposit = 0;
        rank = 0;
        merit = 0;
        reserve = 10;
        stockLevel[0] = 1;
        initBoat(0, 0);
        capBonus = 0;
        hpBonus = 0;
        shotBonus = 0;
        crewBonus = 0;
        // Park values are set to 0 here, while loadParks starts them at 1.
        for (int i = 0; i < parkCount; i++) {
            parkVisited[i] = 0;
            parkValue[i] = 0;
            parkProgress[i] = 0;
        }

        for (int i = 0; i < cellCount; i++)
            obstacleCleared[i] = 0;

        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = 0;
            itemCounts[i] = 0;
        }

        for (int i = 0; i < game.gameStats.length; i++)
            game.gameStats[i] = 0;

        // Other boats return to full stats at the first point of their paths. Slot 0 is left as
        // initBoat set it.
        resetBoats();
    }

    /**
     * Returns the count in the first slot whose id matches, or 0 if none does. A zero-count slot
     * keeps its old id, so a good that has run out still matches and returns 0.
     */
    public final int getItemCount(int id) {
        for (int i = 0; i < itemIds.length; i++)
            if (itemIds[i] == id)
                return itemCounts[i];

        return 0;
    }

    /**
     * Copies class cls's stat table row into the slot: column 0 is max hp, 1 max crew and 2 shot
     * power, and slot 0 also takes column 3 as capacity. hp always starts full.
     */
    public final void initBoat(int slot, int cls) {
        boatType[slot] = cls;
        maxHp[slot] = tableValue(cls, 0);
        hp[slot] = maxHp[slot];
        maxCrew[slot] = tableValue(cls, 1);
        shotPower[slot] = tableValue(cls, 2);
        if (slot == 0) {
            capacity = tableValue(cls, 3);
            // The player starts with half its crew, so max 100 gives 50. Other boats start full.
            crew[slot] = (short) (maxCrew[slot] / 2);
        } else {
            crew[slot] = maxCrew[slot];
        }
    }

    /**
     * Stats are rebuilt from the table base plus the bonuses. hp refills to the new maximum, but
     * crew is only clamped down.
     */
    public final void applyBoatBonuses() {
        maxHp[0] = (short) (tableValue(boatType[0], 0) + hpBonus);
        hp[0] = maxHp[0];
        maxCrew[0] = (short) (tableValue(boatType[0], 1) + crewBonus);
        if (crew[0] > maxCrew[0])
            crew[0] = maxCrew[0];
        shotPower[0] = (short) (tableValue(boatType[0], 2) + shotBonus);
        capacity = (short) (tableValue(boatType[0], 3) + capBonus);
    }

    /**
     * Reads a signed byte count, so at most 127 records, then count * recordSize bytes. stockLevel
     * gets one zeroed entry per record.
     */
    public final void loadShop(DataInputStream is) throws Exception {
        shopCount = is.readByte();
        shopData = null;
        shopData = new byte[shopCount * recordSize];
        stockLevel = new byte[shopCount];
        is.readFully(shopData);
    }

    public final void loadParks(DataInputStream is) throws Exception {
        parkCount = is.readByte();
        parkVisited = new byte[parkCount];
        parkProgress = new int[parkCount];
        parkValue = new int[parkCount];
        // Park values start at 1. Only kind, icon and merit come from the stream, and the
        // position and zone arrays start at zero here.
        for (int i = 0; i < parkValue.length; i++)
            parkValue[i] = 1;

        parkKind = new byte[parkCount];
        parkIcon = new byte[parkCount];
        parkMerit = new byte[parkCount];
        parkCellX = new byte[parkCount];
        parkCellY = new byte[parkCount];
        parkZone = new byte[parkCount];
        // The three byte arrays follow the count in the order kind, icon, merit, one byte per park
        // each.
        is.readFully(parkKind);
        is.readFully(parkIcon);
        is.readFully(parkMerit);
    }

    /**
     * True when any cargo slot has a positive count, whatever its id.
     */
    public final boolean hasAnyItem() {
        for (int i = 0; i < itemIds.length; i++) {
            if (itemCounts[i] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first pass stacks onto a slot with the same id, and the second reuses the first slot
     * with count 0. Both fail if count exceeds freeCapacity, and the whole call fails when all
     * four slots hold other goods with a nonzero count.
     */
    public final boolean addItem(int itemType, int count) {
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] == itemType && count <= freeCapacity()) {
                itemCounts[i] += count;
                return true;
            }
        }
        for (int i = 0; i < itemIds.length; i++) {
            if (itemCounts[i] == 0 && count <= freeCapacity()) {
                itemIds[i] = (short) itemType;
                itemCounts[i] = (short) count;
                return true;
            }
        }
        return false;
    }

    /**
     * Subtracts from the first slot with a matching id and does nothing if there is none. The slot
     * keeps its id, and once its count is 0 addItem may refill it with another good.
     */
    public final void removeItem(int itemType, int count) {
        for (int i = 0; i < itemIds.length; i++)
            if (itemIds[i] == itemType) {
                itemCounts[i] -= count;
                return;
            }
    }

    /**
     * Space left is capacity minus all four counts minus reserve. With capacity 40, 25 units
     * loaded and a reserve of 10, it returns 5. The result is negative when the load and reserve
     * exceed capacity.
     */
    public final int freeCapacity() {
        int used = 0;
        for (int i = 0; i < itemIds.length; i++)
            used += itemCounts[i];
        return capacity - used - reserve;
    }

    /**
     * Puts a boat at (x, y) in sea units (16 per tile) and clears its velocity. It also sets mode
     * 2, which moveBoat treats as stopped for the player.
     */
    public final void placeBoat(int x, int y, int slot) {
        boatX[slot] = x;
        boatY[slot] = y;
        boatVelX[slot] = 0;
        boatVelY[slot] = 0;
        boatMode[slot] = 2;
    }

    public final void loadTable(DataInputStream is) throws Exception {
        tableRows = is.readByte();
        tableData = null;
        // All rows' offset bytes come first, 48 per row (8 headings times 6), then 5 stat shorts
        // per row.
        tableData = new byte[tableRows * 48];
        is.readFully(tableData);
        // Row r's stats sit at indexes r * 5 to r * 5 + 4. tableValue reads only the first four of
        // them.
        tableValues = new short[tableRows * 5];
        for (int i = 0; i < tableRows * 5; i++)
            tableValues[i] = is.readShort();
    }

    /**
     * Returns tableValues[row * 5 + col], so row 2, column 1 reads index 11.
     */
    public final short tableValue(int row, int col) {
        if (row < 0 && row >= tableRows)
            return 0;
        from: {
            // Only stat columns 0..3 are returned (hp, crew, shot power, capacity). Any other
            // column yields 0.
            if (col >= 0 && col <= 3)
                break from;
            return 0;
        }
        return tableValues[row * 5 + col];
    }

    /**
     * Reads one drawing offset. row is the boat class, col a heading from 0 to 7, and idx 0 to 5
     * picks body x, body y, layer x, layer y, hull x and hull y as drawBoat uses them. Class 1,
     * heading 2, idx 4 reads 48 + 12 + 4 = 64. A heading or idx out of range gives 0.
     */
    private int tableByte(int row, int col, int idx) {
        if (row < 0 && row >= tableRows)
            return 0;
        if (col < 0 || col >= 8)
            return 0;
        from: {
            if (idx >= 0 && idx <= 5)
                break from;
            return 0;
        }
        return tableData[row * 48 + col * 6 + idx];
    }

    /**
     * Draws the player always. Any other boat is drawn only when it is on the current map and in
     * mode 1 or 3.
     */
    public final void drawBoats(Graphics g) {
        for (int i = 0; i < boatCount; i++)
            if (i == 0 || boatMap[i] == game.seaMap.mapId
                    && (boatMode[i] == 1 || boatMode[i] == 3))
                drawBoat(g, i, 0, 0);

    }

    /**
     * Draws one boat in two layers at its screen position plus (xOff, yOff): first a wake sprite
     * chosen by heading, tilt and animFrame, then the body sprite. It also stores the velocity's
     * heading in boatDir, which getBoatScreenPos reads later.
     */
    private void drawBoat(Graphics g, int slot, int xOff, int yOff) {
        int mode = -1;
        int dirFrame = 0;
        // A boat with zero velocity gets heading 6 from dirFromVector, so a stopped boat is drawn
        // heading left.
        boatDir[slot] = getMoveDir(slot);
        int drawX = game.seaMap.toScreenX(game.player.boatX[slot]) + xOff;
        int drawY = game.seaMap.toScreenY(game.player.boatY[slot]) + yOff;
        int cls = boatType[slot];
        // Maps the heading to one of three wake sprite rows (dirFrame) and a drawing variant
        // (mode): -1 plain, 0 mirrored, 1 flipped, 2 centred on the sprite's own size.
        switch (boatDir[slot]) {
        case 1:
            dirFrame = 2;
            break;

        case 3:
            dirFrame = 2;
            mode = 1;
            break;

        case 6:
            mode = 0;
            dirFrame = 1;
            break;

        case 7:
            dirFrame = 2;
            mode = 0;
            break;

        case 5:
            dirFrame = 2;
            mode = 2;
            break;

        case 4:
            mode = 1;
            dirFrame = 0;
            break;

        case 0:
            dirFrame = 0;
            break;

        case 2:
            dirFrame = 1;
            break;
        }

        int facing = flipCode(boatDir[slot]);
        int bodyOffX = tableByte(cls, boatDir[slot], 0);
        int bodyOffY = tableByte(cls, boatDir[slot], 1);
        int layerOffX = tableByte(cls, boatDir[slot], 2);
        int layerOffY = tableByte(cls, boatDir[slot], 3);
        int hullOffX = tableByte(cls, boatDir[slot], 4);
        int hullOffY = tableByte(cls, boatDir[slot], 5);

        int frameBase = spriteFrameOfDir(boatDir[slot]);
        int frameIdx = frameBase + cls * 5;
        // Tilt grows with speed. Velocity (4, 0) gives (4 + 0) / 2 = 2, which is halved to 1 for
        // class 0. Each tilt step moves three sprites further along the wake row.
        int tilt = (Math.abs(boatVelX[slot]) + Math.abs(boatVelY[slot])) / 2;
        if (cls == 0)
            tilt >>= 1;
        if (tilt >= 4 && dirFrame == 1)
            dirFrame = 0;
        switch (mode) {
        case 0:
            // The wake sprite index is 51 + 18 per row + tilt * 3 + frame. Row 2, tilt 1 and frame
            // 2 give 51 + 36 + 3 + 2 = 92.
            GameCanvas.drawSpriteMirrored(sprites.getImage(51 + dirFrame * 18 + animFrame % 3
                    + tilt * 3), drawX - hullOffX, drawY + hullOffY, 3);
            break;

        case 1:
            GameCanvas.drawSpriteFlipped(sprites.getImage(51 + dirFrame * 18 + animFrame % 3
                    + tilt * 3), drawX + hullOffX, drawY - hullOffY, 3);
            break;

        case 2:
            GameCanvas.drawSprite(sprites.getImage(51 + dirFrame * 18 + animFrame % 3
                    + tilt * 3), drawX - hullOffX
                    - sprites.cachedImage.getWidth() / 2, drawY - hullOffY
                    - sprites.cachedImage.getHeight() / 2, 7);
            break;

        case -1:
            g.drawImage(sprites.getImage(51 + dirFrame * 18 + animFrame % 3
                    + tilt * 3), drawX + hullOffX, drawY + hullOffY, 3);
            break;
        }
        // Rightward headings (flipCode 0) place the body so its right edge sits at the anchor
        // minus bodyOffX, the same placement getBoatScreenPos computes. Other headings hang the
        // body to the right of the anchor using anchor 20 (top, left). Class 0 also draws a layer
        // sprite 25 frames further on.
        if (facing == 0) {
            int bx = drawX;
            int by = drawY + bodyOffY;
            GameCanvas.drawSprite(sprites.getImage(frameIdx),
                    bx - sprites.getImage(frameIdx).getWidth() - bodyOffX, by, 2);
            if (cls == 0)
                GameCanvas.drawSprite(sprites.getImage(25 + frameIdx), bx - layerOffX
                        - sprites.cachedImage.getWidth() - bodyOffX, by + layerOffY,
                        2);
        } else {
            int bx = drawX + bodyOffX;
            int by = drawY + bodyOffY;
            g.drawImage(sprites.getImage(frameIdx), bx, by, 20);
            if (cls == 0)
                g.drawImage(sprites.getImage(25 + frameIdx), bx + layerOffX,
                        by + layerOffY, 20);
        }
    }

    /**
     * Sea-map keys. The four axis keys set mode 1 and a heading, then call steerPlayer to nudge a
     * stopped boat. The diagonal keys 1, 3, 7 and 9 set headings 7, 1, 5 and 3 without a nudge.
     */
    public final void handleKey(int key) {
        switch (key) {
        // Number keys are ASCII digits, 2/4/6/8 steering and 5 stopping. The negative and large
        // codes are alternate keys for the same directions, except -6, which opens mode 20.
        case -6:
            game.changeMode(20);
            return;

        case -4:
        case 54:
        case 34835:
            boatMode[0] = 1;
            dir = 2;
            steerPlayer();
            return;

        case -3:
        case 52:
        case 34834:
            boatMode[0] = 1;
            dir = 6;
            steerPlayer();
            return;

        case -2:
        case 56:
        case 34833:
            boatMode[0] = 1;
            dir = 4;
            steerPlayer();
            return;

        case -1:
        case 50:
        case 34832:
            boatMode[0] = 1;
            dir = 0;
            steerPlayer();
            return;

        case 49:
            boatMode[0] = 1;
            dir = 7;
            return;

        case 51:
            boatMode[0] = 1;
            dir = 1;
            return;

        // Key 5 stops the boat at once: velocity 0 and mode 2, which moveBoat keeps at 0 until a
        // heading key sets mode 1.
        case 53:
            boatVelX[0] = 0;
            boatVelY[0] = 0;
            boatMode[0] = 2;
            break;

        case 55:
            boatMode[0] = 1;
            dir = 5;
            return;

        case 57:
            boatMode[0] = 1;
            dir = 3;
            return;

        default:
            break;
        }
    }

    /**
     * Tests the tile under a boat, found by dividing its sea position by 16. Tile ids outside
     * tileBlocked's range and blocked ids fail. Otherwise an uncleared obstacle covering the tile
     * fails, and hitsObstacle also starts that obstacle's script.
     */
    private boolean isWaterFree(int boat) {
        int ty = boatY[boat] >> 4;
        int tx = boatX[boat] >> 4;
        int t = game.seaMap.getTile(tx, ty);
        if (t >= 0 && t < tileBlocked.length) {
            if (tileBlocked[t] == 1)
                return false;
            return !hitsObstacle(tx, ty);
        } else {
            return false;
        }
    }

    /**
     * Acts only on a boat with zero velocity. It moves the boat one sea unit toward dir when
     * canMoveDir allows, so a start from rest is checked against the tile ahead.
     */
    private void steerPlayer() {
        if (boatVelX[0] != 0 || boatVelY[0] != 0)
            return;
        if (!canMoveDir(dir))
            return;

        switch (dir) {
        case 6:
            boatX[0]--;
            return;

        case 2:
            boatX[0]++;
            return;

        case 0:
            boatY[0]--;
            return;

        case 4:
            boatY[0]++;
            return;
        }
    }

    /**
     * Checks the tile two tiles (32 sea units) ahead for an axis heading; for any other value it
     * checks the boat's own tile. The same blocking and obstacle rules as isWaterFree apply.
     */
    private boolean canMoveDir(int d) {
        int ty = boatY[0] >> 4;
        int tx = boatX[0] >> 4;
        switch (d) {
        case 6:
            tx -= 2;
            break;

        case 2:
            tx += 2;
            break;

        case 0:
            ty -= 2;
            break;

        case 4:
            ty += 2;
            break;
        }
        int t = game.seaMap.getTile(tx, ty);
        if (t >= 0 && t < tileBlocked.length) {
            if (tileBlocked[t] == 1)
                return false;
            return !hitsObstacle(tx, ty);
        } else {
            return false;
        }
    }

    /**
     * A movement check can start a script. The first uncleared obstacle on this map that covers
     * the tile loads script 5 plus its kind.
     */
    private boolean hitsObstacle(int tx, int ty) {
        for (int i = 0; i < obstacleCount; i++) {
            if (obstacleMap[i] != game.seaMap.mapId
                    || obstacleCleared[i] == 1
                    || !TradeScreen.rectsOverlap(tx, ty, 0, 0, obstacleX[i],
                    obstacleY[i], obstacleW[i], obstacleH[i]))
                continue;
            game.engine.start(5 + obstacleKind[i]);
            return true;
        }

        return false;
    }

    /**
     * Battle movement check. The tile at (x, y) must be passable, and the boat's sprite box must
     * lie within 10 to 240 across and 10 to 300 down. The box comes from the current boatX and
     * boatY, so callers move the boat first and undo the move when this fails. A left edge of 235
     * with width 10 reaches 245 and fails.
     */
    private boolean canMoveInLane(int boat, int x, int y) {
        int tx = x >> 4;
        int ty = y >> 4;
        int t = game.seaMap.getTile(tx, ty);
        if (t < 0 || t >= tileBlocked.length)
            return false;
        if (tileBlocked[t] == 1)
            return false;
        int col = getBoatScreenPos(boat, 4);
        int row = getBoatScreenPos(boat, 5);
        int width = getBoatScreenPos(boat, 2);
        int height = getBoatScreenPos(boat, 3);
        if (row < 10)
            return false;
        if (row + height >= 300)
            return false;
        if (col < 10)
            return false;
        if (col + width >= 240) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * One sea-map frame. It advances the counters and moves the player and path boats, then tests
     * for a city, then a park, then a region edge. Opening a prompt returns early, so the later
     * checks wait for a later frame.
     */
    public final void updateGame() {
        animFrame++;
        tick++;
        if (tick >= 64)
            tick = 0;
        if (animFrame == 3)
            animFrame = 0;
        // This countdown pauses while a dialog is open.
        if (cooldown > 0 && !game.dialogOpen)
            cooldown--;
        moveBoat();
        updateBoats();
        // Standing on a city opens the prompt with its name once cooldown has run out. Setting
        // cooldown to 50 keeps the same spot from prompting every frame. While the boat is still
        // on the city and no dialog is open, cooldown drops by a second step each frame.
        if (game.cityState.findHoveredGoods() >= 0) {
            portCity = game.cityState.findHoveredGoods();
            if (cooldown <= 0) {
                boatVelX[0] = 0;
                boatVelY[0] = 0;
                game.dialogType = 0;
                cooldown = 50;
                game.showPrompt((new StringBuffer()).append("\u5230\u8fbe")
                        .append(game.cityNames.getLine(portCity)).toString(),
                        "\u8981\u9760\u6e2f\u4e48\uff1f");
                game.portraitIndex = 2;
                return;
            }
            if (!game.dialogOpen)
                cooldown--;
        }
        // The park check works the same way with dialogType 9, but its extra decrement does not
        // wait for a dialog to close.
        if (findParkAt() >= 0) {
            parkIdx = findParkAt();
            if (cooldown <= 0) {
                boatVelX[0] = 0;
                boatVelY[0] = 0;
                game.dialogType = 9;
                game.showPrompt("\u53d1\u73b0\u6751\u843d",
                        "\u8981\u63a2\u7d22\u4e48\uff1f");
                game.portraitIndex = 2;
                cooldown = 50;
                return;
            }
            cooldown--;
        }
        stepAlongRoute();
    }

    /**
     * Player movement per frame. In mode 1 the velocity along dir grows by moveStep up to boatSize
     * while the other component decays to 0. Reaching full speed switches to mode 0, which keeps
     * the velocity. With boatSize 4 and moveStep 1, pressing right from rest gives x velocities 1,
     * 2, 3, 4 and then mode 0.
     */
    private void moveBoat() {
        switch (boatMode[0]) {
        case 1:
            switch (dir) {
            case 0:
                boatVelY[0] -= moveStep;
                if (boatVelY[0] <= -boatSize[0]) {
                    boatMode[0] = 0;
                    boatVelY[0] = -boatSize[0];
                }
                if (boatVelX[0] > 0) {
                    boatVelX[0] -= moveStep;
                    if (boatVelX[0] < 0)
                        boatVelX[0] = 0;
                } else {
                    boatVelX[0] += moveStep;
                    if (boatVelX[0] > 0)
                        boatVelX[0] = 0;
                }
                break;

            case 2:
                boatVelX[0] += moveStep;
                if (boatVelX[0] >= boatSize[0]) {
                    boatMode[0] = 0;
                    boatVelX[0] = boatSize[0];
                }
                if (boatVelY[0] > 0) {
                    boatVelY[0] -= moveStep;
                    if (boatVelY[0] < 0)
                        boatVelY[0] = 0;
                } else {
                    boatVelY[0] += moveStep;
                    if (boatVelY[0] > 0)
                        boatVelY[0] = 0;
                }
                break;

            case 4:
                boatVelY[0] += moveStep;
                if (boatVelY[0] >= boatSize[0]) {
                    boatMode[0] = 0;
                    boatVelY[0] = boatSize[0];
                }
                if (boatVelX[0] > 0) {
                    boatVelX[0] -= moveStep;
                    if (boatVelX[0] < 0)
                        boatVelX[0] = 0;
                } else {
                    boatVelX[0] += moveStep;
                    if (boatVelX[0] > 0)
                        boatVelX[0] = 0;
                }
                break;

            case 6:
                boatVelX[0] -= moveStep;
                if (boatVelX[0] <= -boatSize[0]) {
                    boatMode[0] = 0;
                    boatVelX[0] = -boatSize[0];
                }
                if (boatVelY[0] > 0) {
                    boatVelY[0] -= moveStep;
                    if (boatVelY[0] < 0)
                        boatVelY[0] = 0;
                } else {
                    boatVelY[0] += moveStep;
                    if (boatVelY[0] > 0)
                        boatVelY[0] = 0;
                }
                break;

            case 1:
                boatVelX[0] += moveStep;
                boatVelY[0] -= moveStep;
                if (boatVelX[0] >= boatSize[0] / 2)
                    boatVelX[0] = boatSize[0] / 2;
                if (boatVelY[0] <= -boatSize[0] / 2)
                    boatVelY[0] = -boatSize[0] / 2;
                // Diagonal acceleration ends only when both axes reach half the size, ±2 for
                // boatSize 4.
                if (boatVelX[0] == boatSize[0] / 2
                        && boatVelY[0] == -boatSize[0] / 2)
                    boatMode[0] = 0;
                break;

            case 3:
                boatVelX[0] += moveStep;
                boatVelY[0] += moveStep;
                if (boatVelX[0] >= boatSize[0] / 2)
                    boatVelX[0] = boatSize[0] / 2;
                if (boatVelY[0] >= boatSize[0] / 2)
                    boatVelY[0] = boatSize[0] / 2;
                if (boatVelX[0] == boatSize[0] / 2
                        && boatVelY[0] == boatSize[0] / 2)
                    boatMode[0] = 0;
                break;

            case 5:
                boatVelX[0] -= moveStep;
                boatVelY[0] += moveStep;
                if (boatVelX[0] <= -boatSize[0] / 2)
                    boatVelX[0] = -boatSize[0] / 2;
                if (boatVelY[0] >= boatSize[0] / 2)
                    boatVelY[0] = boatSize[0] / 2;
                if (boatVelX[0] == -boatSize[0] / 2
                        && boatVelY[0] == boatSize[0] / 2)
                    boatMode[0] = 0;
                break;

            case 7:
                boatVelX[0] -= moveStep;
                boatVelY[0] -= moveStep;
                if (boatVelX[0] <= -boatSize[0] / 2)
                    boatVelX[0] = -boatSize[0] / 2;
                if (boatVelY[0] <= -boatSize[0] / 2)
                    boatVelY[0] = -boatSize[0] / 2;
                if (boatVelX[0] == -boatSize[0] / 2
                        && boatVelY[0] == -boatSize[0] / 2)
                    boatMode[0] = 0;
                break;
            }
            break;

        case 2:
            boatVelX[0] = 0;
            boatVelY[0] = 0;
            break;
        }
        // Speed is clamped before the position changes, so a low crew also limits this frame's
        // move.
        clampSpeed();
        // Mode 64 is the battle screen. There the boat moves at half velocity and uses the lane
        // check instead of tile passability.
        if (game.mode != 64) {
            // On odd ticks a diagonal heading moves twice the velocity, so with components of 2
            // the boat moves 2, 4, 2, 4 per axis, an average of 3. The undo below uses the same
            // test, and tick and dir have not changed, so it removes exactly what was added.
            if ((dir & 1) == 1 && (tick & 1) == 1) {
                boatX[0] += 2 * boatVelX[0];
                boatY[0] += 2 * boatVelY[0];
            } else {
                boatX[0] += boatVelX[0];
                boatY[0] += boatVelY[0];
            }
            // A blocked move is undone but the velocity is kept, so the boat keeps pressing
            // against the tile until its heading changes.
            if (!isWaterFree(0))
                if ((dir & 1) == 1 && (tick & 1) == 1) {
                    boatX[0] -= 2 * boatVelX[0];
                    boatY[0] -= 2 * boatVelY[0];
                } else {
                    boatX[0] -= boatVelX[0];
                    boatY[0] -= boatVelY[0];
                }
        } else {
            // Integer division halves toward zero, so a velocity of 1 or -1 does not move the boat
            // in battle.
            boatX[0] += boatVelX[0] / 2;
            boatY[0] += boatVelY[0] / 2;
            if (!canMoveInLane(0, boatX[0], boatY[0])) {
                boatX[0] -= boatVelX[0] / 2;
                boatY[0] -= boatVelY[0] / 2;
            }
        }
    }

    private void clampSpeed() {
        // With crew under 10, each axis is held to ±2, whatever the size cap.
        if (crew[0] < 10) {
            if (boatVelX[0] > 2)
                boatVelX[0] = 2;
            if (boatVelY[0] > 2)
                boatVelY[0] = 2;
            if (boatVelX[0] < -2)
                boatVelX[0] = -2;
            if (boatVelY[0] < -2)
                boatVelY[0] = -2;
        }
    }

    /**
     * Handles the player leaving a region: y under 14, y over 498, x under 14 or x over 498. If
     * the neighbouring region is off the grid or has the value 43 and cooldown has run out, a
     * warning prompt opens and recoilPlayer pushes the boat back. Otherwise the boat moves to that
     * region's entry point for this side, mapX or mapY changes by one and the region loads. While
     * cooldown is running, a closed edge does nothing.
     */
    private void stepAlongRoute() {
        if (boatY[0] < 14) {
            int d = neighborTile(0);
            int from = 0;
            if ((d == 43 || d < 0) && cooldown <= 0) {
                game.dialogType = 1;
                game.showPrompt("\u524d\u9762\u7684\u6d77\u57df\u592a\u5371\u9669",
                        "\u8fd8\u662f\u8fd4\u56de\u5427");
                game.portraitIndex = 1;
                recoilPlayer();
                return;
            }
            if (d >= 0 && d != 43) {
                // Row d of mapEntryTiles holds four entry points as (x, y) tile pairs. Pair 0
                // is used when moving up, pair 1 (bytes 2,3) when moving right, pair 2 (bytes 4,5)
                // when moving down, and pair 3 (bytes 6,7) when moving left.
                boatX[0] = mapEntryTiles[d][from++] << 4;
                boatY[0] = mapEntryTiles[d][from++] << 4;
                mapY--;
                game.seaMap.loadMap(d, game.player.boatX[0],
                        game.player.boatY[0]);
                return;
            }
        }
        if (boatY[0] > 498) {
            int d = neighborTile(2);
            int from = 4;
            if ((d == 43 || d < 0) && cooldown <= 0) {
                if (cooldown <= 0) {
                    game.dialogType = 1;
                    game.showPrompt("\u524d\u9762\u7684\u6d77\u57df\u592a\u5371\u9669",
                            "\u8fd8\u662f\u8fd4\u56de\u5427");
                    game.portraitIndex = 1;
                    recoilPlayer();
                    return;
                }
            }
            if (d >= 0 && d != 43) {
                boatX[0] = mapEntryTiles[d][from++] << 4;
                boatY[0] = mapEntryTiles[d][from++] << 4;
                mapY++;
                game.seaMap.loadMap(d, game.player.boatX[0],
                        game.player.boatY[0]);
                return;
            }
        }
        if (boatX[0] < 14) {
            int d = neighborTile(3);
            int from = 6;
            if ((d == 43 || d < 0) && cooldown <= 0) {
                game.dialogType = 1;
                game.showPrompt("\u524d\u9762\u7684\u6d77\u57df\u592a\u5371\u9669",
                        "\u8fd8\u662f\u8fd4\u56de\u5427");
                game.portraitIndex = 1;
                recoilPlayer();
                return;
            }
            if (d >= 0 && d != 43) {
                boatX[0] = mapEntryTiles[d][from++] << 4;
                boatY[0] = mapEntryTiles[d][from++] << 4;
                mapX--;
                game.seaMap.loadMap(d, game.player.boatX[0],
                        game.player.boatY[0]);
                return;
            }
        }
        if (boatX[0] > 498) {
            int d = neighborTile(1);
            int from = 2;
            if ((d == 43 || d < 0) && cooldown <= 0) {
                game.dialogType = 1;
                game.showPrompt("\u524d\u9762\u7684\u6d77\u57df\u592a\u5371\u9669",
                        "\u8fd8\u662f\u8fd4\u56de\u5427");
                game.portraitIndex = 1;
                recoilPlayer();
                return;
            }
            if (d >= 0 && d != 43) {
                boatX[0] = mapEntryTiles[d][from++] << 4;
                boatY[0] = mapEntryTiles[d][from++] << 4;
                mapX++;
                game.seaMap.loadMap(d, game.player.boatX[0],
                        game.player.boatY[0]);
                return;
            }
        }
    }

    /**
     * Moves the player back by two frames of velocity and stops it. It also sets dir to -1, so
     * mode 1 in moveBoat adds no speed until a new key is pressed.
     */
    public final void recoilPlayer() {
        boatX[0] -= 2 * boatVelX[0];
        boatY[0] -= 2 * boatVelY[0];
        boatVelX[0] = 0;
        boatVelY[0] = 0;
        dir = -1;
    }

    /**
     * World position in tiles, at 32 tiles per region. mapX 3 and boatX 160 give 96 + 10 = 106.
     */
    public final int getPlayerX() {
        return (mapX << 5) + (boatX[0] >> 4);
    }

    public final int getPlayerY() {
        return (mapY << 5) + (boatY[0] >> 4);
    }

    private int getMoveDir(int boat) {
        return dirFromVector(boatVelX[boat], boatVelY[boat]);
    }

    /**
     * Maps the signs of a vector to a heading, 0 up and then clockwise to 7 up-left, with screen y
     * growing downward. A zero vector gives 6 (left), as does any leftward vector with dy 0.
     */
    private static int dirFromVector(int dx, int dy) {
        if (dx > 0) {
            if (dy > 0)
                return 3;
            if (dy == 0)
                return 2;
            return 1;
        }
        if (dx == 0) {
            if (dy > 0)
                return 4;
            if (dy == 0)
                return 6;
            return 0;
        }
        if (dy > 0)
            return 5;
        if (dy == 0)
            return 6;
        return 7;
    }

    /**
     * Body frame within a class's five: 0 up, 1 either upward diagonal, 2 either downward
     * diagonal, 3 horizontal and 4 down. Left and right share a frame, and flipCode decides how it
     * is placed.
     */
    private static int spriteFrameOfDir(int d) {
        int result = 0;
        switch (d) {
        case 0:
            result = 0;
            break;

        case 1:
        case 7:
            result = 1;
            break;

        case 2:
        case 6:
            result = 3;
            break;

        case 3:
        case 5:
            result = 2;
            break;

        case 4:
            result = 4;
            break;
        }
        return result;
    }

    /**
     * Returns 0 for the three rightward headings 1, 2 and 3, and -1 for the rest. drawBoat and
     * getBoatScreenPos use it to choose the body placement.
     */
    private static int flipCode(int d) {
        int result = -1;
        switch (d) {
        case 1:
        case 2:
        case 3:
            result = 0;
            break;

        default:
            break;
        }
        return result;
    }

    /**
     * Reads two shorts, the path count and the total point count. Then come one short start index
     * per path, one length byte per path and three bytes per point.
     */
    public final void loadPaths(DataInputStream is) throws Exception {
        pathCount = is.readShort();
        stepCount = is.readShort();
        pathStart = new int[pathCount];
        pathLength = new byte[pathCount];
        pathSteps = new byte[3 * stepCount];
        for (int i = 0; i < pathCount; i++)
            pathStart[i] = is.readShort();

        is.readFully(pathLength);
        is.readFully(pathSteps);
    }

    /**
     * Returns -1 when pos is at or past the path's length. Callers shift the result left by 4 into
     * sea units, which turns -1 into -16.
     */
    public final int pathStepX(int p, int pos) {
        int idx = pathIndex(p, pos);
        int result = -1;
        if (idx >= 0)
            result = pathSteps[idx * 3 + 1];
        return result;
    }

    public final int pathStepY(int p, int pos) {
        int idx = pathIndex(p, pos);
        int result = -1;
        if (idx >= 0)
            result = pathSteps[idx * 3 + 2];
        return result;
    }

    /**
     * The global point index is the path's start plus pos. Start 40 and pos 3 give point 43, whose
     * bytes are 129 to 131.
     */
    private int pathIndex(int p, int pos) {
        int result = -1;
        if (pos < pathLength[p])
            result = pathStart[p] + pos;
        return result;
    }

    private int pathLength(int p) {
        return pathLength[p];
    }

    /**
     * Allocates every per-boat array to the stream's count and reads one record per boat. initBoat
     * runs for each boat as its type is read, so the stat table must already be loaded, and slot
     * 0's call also sets capacity.
     */
    public final void loadBoats(DataInputStream is) throws Exception {
        boatCount = is.readShort();
        boatX = new int[boatCount];
        boatY = new int[boatCount];
        boatMap = new int[boatCount];
        boatVelX = new int[boatCount];
        boatVelY = new int[boatCount];
        boatPath = new byte[boatCount];
        boatPathStep = new byte[boatCount];
        boatDir = new int[boatCount];
        boatSize = new int[boatCount];
        boatType = new int[boatCount];
        boatMode = new int[boatCount];
        boatStartMode = new int[boatCount];
        boatOffsetA = new int[boatCount];
        boatOffsetB = new int[boatCount];
        hp = new short[boatCount];
        maxHp = new short[boatCount];
        crew = new short[boatCount];
        maxCrew = new short[boatCount];
        boatCooldown = new long[boatCount];
        shotPower = new short[boatCount];
        for (int i = 0; i < boatCount; i++) {
            boatMap[i] = is.readByte();
            boatPath[i] = is.readByte();
            boatStartMode[i] = is.readByte();
            boatMode[i] = boatStartMode[i];
            boatSize[i] = is.readByte();
            // Slot 0's size is set to 4 after every record, replacing the value read for it.
            boatSize[0] = 4;
            boatType[i] = is.readByte();
            // Each boat record is 11 bytes: map, path, start mode, size, type, 4 bytes skipped
            // here, then the two offset bytes.
            is.skipBytes(4);
            initBoat(i, boatType[i]);
            boatOffsetA[i] = is.readByte();
            boatOffsetB[i] = is.readByte();
            boatCooldown[i] = 0;
        }

    }

    /**
     * Respawns every boat except the player with full hp and crew, its start mode, path step 0 and
     * the first point of its path as position.
     */
    public void resetBoats() {
        for (int i = 1; i < boatCount; i++) {
            hp[i] = maxHp[i];
            crew[i] = maxCrew[i];
            boatMode[i] = boatStartMode[i];
            boatPathStep[i] = 0;
            game.player.boatX[i] = game.player.pathStepX(
                    game.player.boatPath[i], 0) << 4;
            game.player.boatY[i] = game.player.pathStepY(
                    game.player.boatPath[i], 0) << 4;
        }

    }

    /**
     * Advances only the boats on the current map; the others keep their state until the player
     * reaches their map. Mode 0 counts boatCooldown down, then respawns the boat at its path start
     * in mode 1. Mode 1 follows the path, and other modes are left alone.
     */
    private void updateBoats() {
        for (int i = 1; i < boatCount; i++) {
            if (boatMap[i] != game.seaMap.mapId)
                continue;
            switch (boatMode[i]) {
            case 0:
                if (boatCooldown[i] > 0)
                    boatCooldown[i]--;
                else {
                    boatMode[i] = 1;
                    boatPathStep[i] = 0;
                    game.player.boatX[i] = game.player
                            .pathStepX(game.player.boatPath[i], 0) << 4;
                    game.player.boatY[i] = game.player
                            .pathStepY(game.player.boatPath[i], 0) << 4;
                    game.player.hp[i] = game.player.maxHp[i];
                    game.player.crew[i] = game.player.maxCrew[i];
                }
                break;

            case 1:
                // Step 0 means the boat has just spawned. It is aimed from point 0 toward point 1,
                // and step 1 becomes the target.
                if (boatPathStep[i] == 0) {
                    boatPathStep[i] = 1;
                    setBoatRouteStep(i, 0, 1);
                } else {
                    moveBoatAlongPath(i);
                }
                break;
            }
        }

    }

    private void setBoatRouteStep(int boat, int stepA, int stepB) {
        setBoatHeading(boat, pathStepX(boatPath[boat], stepA) << 4, pathStepY(
                boatPath[boat], stepA) << 4,
                pathStepX(boatPath[boat], stepB) << 4, pathStepY(boatPath[boat],
                        stepB) << 4);
    }

    /**
     * Aims a boat from (sx, sy) toward (ex, ey) by setting boatDir and a velocity. The velocity is
     * boatSize along one axis, or half of it on each axis for diagonals. With size 4, a target up
     * and to the right gives heading 1 and velocity (2, -2). Equal points give heading 6, a
     * leftward velocity.
     */
    private void setBoatHeading(int boat, int sx, int sy, int ex, int ey) {
        boatDir[boat] = dirFromVector(ex - sx, ey - sy);
        switch (boatDir[boat]) {
        case 0:
            boatVelX[boat] = 0;
            boatVelY[boat] = -boatSize[boat];
            break;

        case 2:
            boatVelX[boat] = boatSize[boat];
            boatVelY[boat] = 0;
            break;

        case 4:
            boatVelX[boat] = 0;
            boatVelY[boat] = boatSize[boat];
            break;

        case 6:
            boatVelX[boat] = -boatSize[boat];
            boatVelY[boat] = 0;
            break;

        case 1:
            boatVelX[boat] = boatSize[boat] / 2;
            boatVelY[boat] = -boatSize[boat] / 2;
            break;

        case 3:
            boatVelX[boat] = boatSize[boat] / 2;
            boatVelY[boat] = boatSize[boat] / 2;
            break;

        case 5:
            boatVelX[boat] = -boatSize[boat] / 2;
            boatVelY[boat] = boatSize[boat] / 2;
            break;

        case 7:
            boatVelX[boat] = -boatSize[boat] / 2;
            boatVelY[boat] = -boatSize[boat] / 2;
            break;
        }
    }

    /**
     * Moves a boat one frame toward its current path point. The span from the old position to the
     * old position plus velocity is tested on each axis. If it covers the point on both axes, the
     * boat snaps there and advances. If it covers only one axis, that axis snaps and the boat is
     * re-aimed. At (100, 50) with velocity (2, -2) and target (101, 40), x snaps to 101 and y
     * becomes 48; the new heading is up with velocity (0, -4).
     */
    private void moveBoatAlongPath(int boat) {
        int tx = pathStepX(boatPath[boat], boatPathStep[boat]) << 4;
        int ty = pathStepY(boatPath[boat], boatPathStep[boat]) << 4;
        int sx = boatX[boat];
        int sy = boatY[boat];
        int ex = sx + boatVelX[boat];
        int ey = sy + boatVelY[boat];
        if (inRange(tx, boatX[boat], ex) && inRange(ty, boatY[boat], ey)) {
            boatX[boat] = tx;
            boatY[boat] = ty;
            advanceBoatPath(boat);
            return;
        }
        if (inRange(tx, boatX[boat], ex)) {
            boatX[boat] = tx;
            boatY[boat] = ey;
            setBoatHeading(boat, boatX[boat], boatY[boat], tx, ty);
        } else if (inRange(ty, boatY[boat], ey)) {
            boatX[boat] = ex;
            boatY[boat] = ty;
            setBoatHeading(boat, boatX[boat], boatY[boat], tx, ty);
        } else {
            boatX[boat] = ex;
            boatY[boat] = ey;
        }
    }

    /**
     * If another point follows, aims from the reached point to the next one and makes that the
     * target.
     */
    private void advanceBoatPath(int boat) {
        int len = pathLength(boatPath[boat]);
        if (boatPathStep[boat] < len - 1) {
            setBoatRouteStep(boat, boatPathStep[boat], boatPathStep[boat] + 1);
            boatPathStep[boat]++;
        } else {
            // After the last point the boat waits 100 frames in mode 0, and then updateBoats
            // respawns it at the path start with full hp and crew.
            boatCooldown[boat] = 100;
            boatMode[boat] = 0;
        }
    }

    /**
     * An inclusive test that orders the bounds first, so inRange(v, 4900, 2500) is the same as
     * inRange(v, 2500, 4900).
     */
    private static boolean inRange(int v, int a, int b) {
        int lo = a <= b ? a : b;
        int hi = b <= a ? a : b;
        if (v < lo)
            return false;
        if (v > hi)
            return false;
        return true;
    }

    /**
     * Starts a battle of boats fleetBoat to fleetBoat + fleetSize - 1 against the player. fleetIds
     * gets the player's slot 0 first, then each boat as a char, and every per-fleet array is
     * rebuilt with fleetSize + 1 entries. Shells start idle at -1, and reload starts at 0, so it
     * reaches -1 after one combat frame. The new arrays start with every sunk flag at 0. Then the
     * mode changes to 64, phase 1 starts and the battle music plays.
     */
    public final void initFleet(int fleetBoat, int fleetSize) {
        fleetStart = fleetBoat;
        fleetCount = fleetSize;
        targetedBoat = -1;
        fleetIds.delete(0, fleetIds.length());
        fleetIds.append('\0');
        for (int i = fleetBoat; i < fleetBoat + fleetSize; i++)
            fleetIds.append((char) i);

        int n = fleetCount + 1;
        shellX = null;
        shellX = new int[n];
        shellY = null;
        shellY = new int[n];
        bombCount = null;
        bombCount = new int[n];
        flightProgress = null;
        flightProgress = new int[n];
        reloadTimer = null;
        reloadTimer = new int[n];
        flightTime = null;
        flightTime = new int[n];
        arcHeight = null;
        arcHeight = new int[n];
        launchX = null;
        launchX = new int[n];
        launchY = null;
        launchY = new int[n];
        targetX = null;
        targetX = new int[n];
        targetY = null;
        targetY = new int[n];
        hitAnim = null;
        hitAnim = new int[n];
        hitFlag = null;
        hitFlag = new byte[n];
        sunkFlag = null;
        sunkFlag = new byte[n];
        sinkAnim = null;
        sinkAnim = new int[n];
        for (int i = 0; i < n; i++) {
            flightProgress[i] = 0;
            reloadTimer[i] = 0;
            hitAnim[i] = 0;
            bombCount[i] = -1;
            hitFlag[i] = 0;
        }

        clearFlash();
        game.changeMode(64);
        setPhase(1);
        GameCanvas.setMusic(game.controller.battleSound);
    }

    /**
     * Every phase change restarts phaseTimer, which the phase checks in updateFrame and render
     * count from.
     */
    private void setPhase(int p) {
        phase = p;
        phaseTimer = 0;
    }

    /**
     * A framed gauge: a black box, a white outline, then a coloured fill of (w - 5) * part / total
     * pixels inset by 2. Nothing at all is drawn when total is 0 or less or part is negative.
     */
    public void drawBar(Graphics g, int x, int y, int w, int h, int total,
            int part, int color) {
        int barW = scaleBar(w - 5, total, part);
        if (barW < 0)
            return;
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 2, h - 1);
        g.setColor(color);
        g.fillRect(x + 2, y + 2, barW, h - 4);
    }

    /**
     * An unframed fill of w * part / total pixels from x, skipped for the same values as drawBar.
     */
    public final void fillBar(Graphics g, int x, int y, int w, int h, int total,
            int part, int color) {
        int barW = scaleBar(w, total, part);
        if (barW < 0)
            return;
        else {
            g.setColor(color);
            g.fillRect(x, y, barW, h);
            return;
        }
    }

    /**
     * The proportional width w * part / total, truncated; -1 means the bar is not drawn. w 46,
     * total 100 and part 30 give 13.
     */
    private static int scaleBar(int w, int total, int part) {
        if (total <= 0)
            return -1;
        if (part < 0)
            return -1;
        else
            return w * part / total;
    }

    /**
     * Draws the battle screen in order: map, status panel, every fleet boat with sinking and
     * gauges, the lock marker, shells and effects, then the phase overlays. Phase 2 ends here
     * after 32 frames by moving to phase 3 and changing the music, so this drawing call also
     * changes state.
     */
    public final void render(Graphics g) {
        int frame = 0;
        game.seaMap.render(g);
        g.drawImage(sprites.getImage(45), 120, 320, 33);
        game.drawNumber((new StringBuffer()).append(crew[0])
                .toString(), 36, 312, 4, 6, 0);
        game.drawNumber((new StringBuffer()).append(hp[0])
                .toString(), 190, 312, 4, 6, 0);
        // Gauges are drawn by covering the missing share in black. The crew cover starts at x 54
        // and grows rightward; the hp cover ends at x 186 and grows leftward. With max hp 100 and
        // hp 70, 46 * 30 / 100 = 13, so black covers x 173 to 186.
        fillBar(g, 54, 312, 46, 4, maxCrew[0], maxCrew[0] - crew[0], 0);
        fillBar(g, 186 - scaleBar(46, maxHp[0], maxHp[0] - hp[0]), 312,
                46, 4, maxHp[0], maxHp[0] - hp[0], 0);
        // While the player accelerates, the panel sprite alternates between 37 and 36 every two
        // phase frames.
        if (boatMode[0] == 1) {
            if ((phaseTimer & 3) < 2)
                g.drawImage(sprites.getImage(37), 120, 320, 33);
            else
                g.drawImage(sprites.getImage(36), 120, 320, 33);
        } else {
            g.drawImage(sprites.getImage(36), 120, 320, 33);
        }
        for (int i = 0; i < fleetIds.length(); i++) {
            char slot = fleetIds.charAt(i);
            int ex = getBoatScreenPos(slot, 4);
            int ey = getBoatScreenPos(slot, 5);
            int dh = 0;
            if (sunkFlag[fleetIndexOf(slot)] != 1) {
                drawBoat(g, slot, 0, 0);
            } else if (sinkAnim[fleetIndexOf(slot)] < 10) {
                int h = getBoatScreenPos(slot, 3);
                int w = getBoatScreenPos(slot, 2);
                // a sinking boat is clipped from the top as it goes down
                dh = (h >> 1) + (sinkAnim[fleetIndexOf(slot)] >> 1)
                        * h / 10;
                g.setClip(ex, ey + dh, w, h - dh);
                drawBoat(g, slot, 0, dh);
                // The clip returns to the full 240 by 320 screen for everything drawn after.
                g.setClip(0, 0, 240, 320);
            }
            int mid = getBoatScreenPos(slot, 0);
            if (sunkFlag[fleetIndexOf(slot)] != 1 && slot != 0) {
                // Enemy gauges sit above the sprite, crew above hp, and are hidden once the boat
                // sinks.
                drawBar(g, mid - 9, (ey + dh) - 12, 18, 6, maxCrew[slot],
                        crew[slot], 0x7eff00);
                drawBar(g, mid - 9, (ey + dh) - 6, 18, 6, maxHp[slot],
                        hp[slot], 0xfff000);
            }
        }

        // The lock marker is centred (anchor 3) on the boat that updateFrame picked.
        if (targetedBoat >= 0) {
            int mx = getBoatScreenPos(targetedBoat, 0);
            int my = getBoatScreenPos(targetedBoat, 1);
            g.drawImage(sprites.getImage(30), mx, my, 3);
        }
        drawShots(g);
        if (phase == 2) {
            if (phaseTimer >= 32) {
                setPhase(3);
                GameCanvas.setMusic(game.controller.clearMusic);
                return;
            }
            game.drawFrame(g, 0, 140, 240, 56);
            g.setColor(0);
            g.drawString(
                    (new StringBuffer())
                            .append("\u7f34\u83b7\u91d1\u5e01")
                            .append(reward).toString(), 120, 159, 17);
        }
        // Phases 1 and 3 cover the screen. The first four timer counts are black. After that an 8
        // by 11 grid of 32-pixel tiles (256 by 352, larger than the screen) uses sprite 38 plus a
        // frame that rises by one every four counts and stops at 3.
        if (phase == 1 || phase == 3) {
            if (phaseTimer < 4) {
                GameCanvas.fillScreen(0);
            } else {
                frame = (phaseTimer >> 2) - 1;
                if (frame > 3)
                    frame = 3;
                for (int r = 0; r < 11; r++) {
                    for (int c = 0; c < 8; c++)
                        g.drawImage(sprites.getImage(38 + frame), c << 5,
                                r << 5, 20);

                }
            }
        }
    }

    /**
     * Draws each shooter's salvo, launch sprite and hit splash, then runs the collision effect. A
     * salvo of n shells is spread diagonally 3 pixels apart around the shell point, so 3 shells
     * sit at offsets -3, 0 and 3. The launch sprite shows only for the first three flight frames.
     */
    private void drawShots(Graphics g) {
        for (int i = 0; i < fleetCount + 1; i++) {
            if (bombCount[i] > 0) {
                for (int d = 0; d < bombCount[i]; d++)
                    g.drawImage(sprites
                            .getImage(32),
                            shellX[i]
                                    + (d - (bombCount[i] >> 1)) * 3,
                            shellY[i]
                                    + (d - (bombCount[i] >> 1)) * 3, 3);

                if (flightProgress[i] < 3)
                    g.drawImage(sprites.getImage(42
                            + flightProgress[i]), launchX[i], launchY[i], 3);
            }
            // Splash frames step every two counts over three sprites and show for 12 counts. The
            // splash is drawn at the hit boat's centre with anchor 36 (left, bottom).
            if (hitFlag[i] != 0 && hitAnim[i] < 12) {
                int bx = getBoatScreenPos(fleetIds.charAt(i), 0);
                int by = getBoatScreenPos(fleetIds.charAt(i), 1);
                g
                        .drawImage(sprites
                                .getImage(48 + (hitAnim[i] >> 1)
                                        % 3), bx, by, 36);
            }
        }

        // flashTimer drops by one per call, so drawing sets the effect's timing. Starting from 32,
        // it shows for counts 31 to 20 at the two boats' midpoint, with sprite steps 0, 0, 1, 1,
        // 2, 2 repeated twice. At 19 the crew duel is resolved. It then idles down to -1, and the
        // next call clears both boats; requestFlash refuses a new collision until then.
        if (flashTimer >= 0) {
            flashTimer--;
            if (flashTimer - 20 >= 0) {
                int t = flashTimer - 20 >> 1;
                if (t >= 3)
                    t -= 3;
                int illuminate = 2 - t;
                if (illuminate < 0)
                    illuminate = 0;
                int mx = (getBoatScreenPos(flashA, 0) + getBoatScreenPos(flashB, 0)) / 2;
                int my = (getBoatScreenPos(flashA, 1) + getBoatScreenPos(flashB, 1)) / 2;
                game.cityState.drawEffect(2 + illuminate, mx - 15, my - 15);
            } else if (flashTimer - 20 + 1 == 0)
                resolveDuel();
        } else {
            clearFlash();
        }
    }

    /**
     * One battle frame, by phase. Phase 0 moves the player unless a collision freezes it, advances
     * shells, splashes and reloads for every fleet index, and runs each enemy's AI against the
     * player. It then locks onto an unsunk enemy in range. Phases 1 and 3 add a second timer step,
     * so the timer rises by 2 per frame and passes 20 after 11 frames. Phase 1 then enters combat
     * and phase 3 returns to mode 16.
     */
    public final void updateFrame() {
        phaseTimer++;
        switch (phase) {
        case 0:
            animFrame++;
            if (animFrame == 3)
                animFrame = 0;
            if (!isFlashing(0))
                moveBoat();
            for (int i = 0; i < fleetCount + 1; i++) {
                if (bombCount[i] >= 0)
                    updateShell(i);
                if (hitFlag[i] != 0) {
                    hitAnim[i]++;
                    if (hitAnim[i] >= 12)
                        clearHit(i);
                }
                if (reloadTimer[i] >= 0)
                    reloadTimer[i]--;
            }

            for (int i = fleetStart; i < fleetStart + fleetCount; i++)
                if (!isFlashing(i))
                    updateBoatAi(i, 0);

            // The lock goes to the lowest qualifying slot. Returning early keeps that choice and
            // skips the reset below.
            for (int i = fleetStart; i < fleetStart + fleetCount; i++) {
                if (sunkFlag[fleetIndexOf(i)] == 1 || !inLockRange(0, i))
                    continue;
                targetedBoat = i;
                return;
            }

            targetedBoat = -1;
            break;

        case 1:
            if (phaseTimer > 20)
                setPhase(0);
            else
                phaseTimer++;
            break;

        case 3:
            if (phaseTimer > 20)
                game.changeMode(16);
            else
                phaseTimer++;
            break;

        case 2:
        default:
            break;
        }
    }

    /**
     * Battle keys read GameCanvas.lastKey. The fire keys shoot only when a boat is locked, and 2,
     * 4, 6 and 8 (and their other codes) set mode 1 and an axis heading. No key here stops the
     * boat or picks a diagonal.
     */
    public final void handleBattleKey() {
        switch (GameCanvas.lastKey) {
        case -6:
        case -5:
        case 53:
            if (targetedBoat >= 0)
                fireShot(0, targetedBoat);
            break;

        case -1:
        case 50:
            boatMode[0] = 1;
            dir = 0;
            break;

        case -2:
        case 56:
            boatMode[0] = 1;
            dir = 4;
            break;

        case -3:
        case 52:
            boatMode[0] = 1;
            dir = 6;
            break;

        case -4:
        case 54:
            boatMode[0] = 1;
            dir = 2;
            break;
        }
    }

    /**
     * Compares the top-left corners of the two sprite boxes. The squared distance must be from
     * 2500 to 4900, which is 50 to 70 pixels. At 60 pixels the value 3600 is in range.
     */
    private boolean inLockRange(int shooter, int target) {
        int x1 = getBoatScreenPos(shooter, 4);
        int y1 = getBoatScreenPos(shooter, 5);
        int d = dist2(getBoatScreenPos(target, 4),
                getBoatScreenPos(target, 5), x1, y1);
        return d <= 4900 && d >= 2500;
    }

    /**
     * Position of a boat slot in fleetIds. A slot not in the fleet returns 0, the player's index.
     */
    private int fleetIndexOf(int id) {
        for (int i = 0; i < fleetIds.length(); i++)
            if (fleetIds.charAt(i) == id)
                return i;
        return 0;
    }

    /**
     * Fires only when the shooter has no shell in flight and its reload has run out. The salvo has
     * boatType + 1 shells and flies from the shooter's centre to the target's current centre, so a
     * target that moves can escape it. Flight frames are a quarter of fixedSqrt's result shifted
     * right by 10, and the arc height is half of that value.
     */
    private void fireShot(int shooter, int target) {
        if (bombCount[fleetIndexOf(shooter)] >= 0)
            return;
        if (reloadTimer[fleetIndexOf(shooter)] >= 0)
            return;
        flightProgress[fleetIndexOf(shooter)] = 0;
        reloadTimer[fleetIndexOf(shooter)] = 30;
        bombCount[fleetIndexOf(shooter)] = boatType[shooter] + 1;
        launchX[fleetIndexOf(shooter)] = getBoatScreenPos(shooter, 0);
        launchY[fleetIndexOf(shooter)] = getBoatScreenPos(shooter, 1);
        targetX[fleetIndexOf(shooter)] = getBoatScreenPos(target, 0);
        targetY[fleetIndexOf(shooter)] = getBoatScreenPos(target, 1);
        int d = dist2(launchX[fleetIndexOf(shooter)],
                launchY[fleetIndexOf(shooter)],
                targetX[fleetIndexOf(shooter)],
                targetY[fleetIndexOf(shooter)]);
        // When time is under 4, flightTime is 0. updateShell then skips the straight-line step,
        // and the shell lands on its first update.
        int time = (int) (GameCanvas.fixedSqrt(d) >> 10);
        flightTime[fleetIndexOf(shooter)] = time / 4;
        shellX[fleetIndexOf(shooter)] = launchX[fleetIndexOf(shooter)];
        shellY[fleetIndexOf(shooter)] = launchY[fleetIndexOf(shooter)];
        arcHeight[fleetIndexOf(shooter)] = time / 2;
    }

    /**
     * Starts a 32-count collision effect between a and b, unless one is already showing or idling
     * down.
     */
    private void requestFlash(int a, int b) {
        if (flashTimer >= 0)
            return;
        else {
            flashTimer = 32;
            flashA = a;
            flashB = b;
            return;
        }
    }

    /**
     * Runs when the collision effect finishes. Each boat loses a tenth of the other's crew, A
     * first, and a boat that reaches 0 sinks.
     */
    private void resolveDuel() {
        if (flashA < 0 || flashB < 0)
            return;
        // The old crew of A is kept, so B's loss uses A's value from before the hit. With A at 50
        // and B at 80, A drops to 42 and B to 75. If A sinks, B loses nothing.
        short crew0 = crew[flashA];
        crew[flashA] -= crew[flashB] / 10;
        if (crew[flashA] <= 0) {
            sinkBoat(flashA);
            return;
        }
        crew[flashB] -= crew0 / 10;
        if (crew[flashB] <= 0)
            sinkBoat(flashB);
    }

    /**
     * Marks a boat sunk after a lost duel. If the player sinks, the game switches to mode 19 with
     * its music. An enemy's loss ends the battle only when every enemy is sunk. In that case the
     * reward is rolled and added to gold, and the boat sunk last waits 100 frames in mode 0 on the
     * sea map.
     */
    private void sinkBoat(int boat) {
        crew[boat] = 0;
        int slot = fleetIndexOf(boat);
        sunkFlag[slot] = 1;
        sinkAnim[slot] = 0;
        if (boat == 0) {
            game.changeMode(19);
            GameCanvas.setMusic(game.controller.sunkMusic);
            return;
        }
        if (allSunk()) {
            setPhase(2);
            GameCanvas.setMusic(game.controller.victoryMusic);
            reward = computeReward();
            gold += reward;
            boatCooldown[boat] = 100;
            boatMode[boat] = 0;
        }
    }

    private boolean isFlashing(int j) {
        // Both boats of a collision freeze (no AI and, for the player, no movement) only while the
        // effect is showing. They move again in the frame whose drawing resolves the duel.
        return (j == flashA || j == flashB) && flashTimer - 20 >= 0;
    }

    /**
     * A value of -1 in all three means no collision. resolveDuel returns at once on -1 ids, and
     * isFlashing can then match no boat slot.
     */
    private void clearFlash() {
        flashA = -1;
        flashB = -1;
        flashTimer = -1;
    }

    /**
     * Moves a shell one frame. x advances by a fixed share of the horizontal distance. y is
     * recomputed on the straight line from the launch point, then lifted by an arc that peaks when
     * 4 * progress equals arcHeight, about halfway through the flight. With arcHeight 20 the lift
     * is (20 - 400 / 30) * 7 / 10 = 4 at progress 0, and 14 at progress 5.
     */
    private void updateShell(int i) {
        if (flightTime[i] != 0) {
            shellX[i] += (targetX[i] - launchX[i]) / flightTime[i];
            shellY[i] = launchY[i] + flightProgress[i]
                    * (targetY[i] - launchY[i]) / flightTime[i];
        }
        shellY[i] -= (arcHeight[i] - (4 * flightProgress[i] - arcHeight[i])
                * (4 * flightProgress[i] - arcHeight[i]) / 30) * 7 / 10;
        flightProgress[i]++;
        if (flightProgress[i] >= flightTime[i])
            impactShell(fleetIds.charAt(i));
    }

    /**
     * Applies a landed salvo. The first other unsunk fleet boat whose box holds the shell point
     * takes shells * shotPower damage, so 3 shells at power 5 cost 15 hp, and enemies can hit one
     * another. At 0 hp the boat sinks with the same outcomes as sinkBoat. The salvo is then set
     * back to -1; the early returns skip that step.
     */
    private void impactShell(int boat) {
        int hitBoat = findTargetFor(boat);
        if (hitBoat >= 0) {
            int tidx = fleetIndexOf(hitBoat);
            hitFlag[tidx] = 1;
            hitAnim[tidx] = 0;
            hp[hitBoat] -= bombCount[fleetIndexOf(boat)] * shotPower[boat];
            if (hp[hitBoat] <= 0) {
                hp[hitBoat] = 0;
                sunkFlag[tidx] = 1;
                sinkAnim[tidx] = 0;
                if (hitBoat == 0) {
                    game.changeMode(19);
                    GameCanvas.setMusic(game.controller.sunkMusic);
                    return;
                }
                if (allSunk()) {
                    setPhase(2);
                    GameCanvas.setMusic(game.controller.victoryMusic);
                    reward = computeReward();
                    gold += reward;
                    boatCooldown[hitBoat] = 100;
                    boatMode[hitBoat] = 0;
                    return;
                }
            }
        }
        bombCount[fleetIndexOf(boat)] = -1;
    }

    /**
     * Starts at index 1 and so skips the player. It is true once every enemy in fleetIds is sunk.
     */
    private boolean allSunk() {
        for (int j = 1; j < fleetIds.length(); j++)
            if (sunkFlag[j] != 1)
                return false;

        return true;
    }

    /**
     * Sums boatType * 900 * (1 + r) / 100 over the fleet, with r from GameCanvas.randomRange(13,
     * 44). A class 2 boat with r 20 gives 2 * 900 * 21 / 100 = 378. Class 0 boats add nothing.
     */
    private int computeReward() {
        int sum = 0;
        for (int j = fleetStart; j < fleetStart + fleetCount; j++)
            sum += (boatType[j] * 900 * (1 + GameCanvas.randomRange(13, 44))) / 100;

        return sum;
    }

    private void clearHit(int i) {
        hitFlag[i] = 0;
    }

    /**
     * Scans fleetIds in order, the player included, for an unsunk boat other than the shooter
     * whose sprite box (edges included) contains the shooter's shell point. Returns -1 when none
     * does.
     */
    private int findTargetFor(int boat) {
        for (int i = 0; i < fleetIds.length(); i++) {
            int eid = fleetIds.charAt(i);
            int x = getBoatScreenPos(eid, 4);
            int y = getBoatScreenPos(eid, 5);
            int w = getBoatScreenPos(eid, 2);
            int h = getBoatScreenPos(eid, 3);
            if (inRange(shellX[fleetIndexOf(boat)], x, x + w)
                    && inRange(shellY[fleetIndexOf(boat)], y, y + h)
                    && boat != eid && sunkFlag[fleetIndexOf(eid)] != 1)
                return eid;
        }

        return -1;
    }

    /**
     * Squared distance. Callers compare it against squared thresholds, so no square root is
     * needed.
     */
    private static int dist2(int ax, int ay, int bx, int by) {
        return (ax - bx) * (ax - bx) + (ay - by) * (ay - by);
    }

    /**
     * A boat's sprite box on screen: mode 0 centre x, 1 centre y, 2 width, 3 height, 4 left, 5
     * top, and any other mode centre x. It uses the stored boatDir and the class's body offsets,
     * and places rightward sprites left of the anchor as drawBoat does. Hit tests, gauges and
     * distances therefore match what is drawn.
     */
    public final int getBoatScreenPos(int boat, int mode) {
        int sx = game.seaMap.toScreenX(game.player.boatX[boat]);
        int sy = game.seaMap.toScreenY(game.player.boatY[boat]);
        int frame = spriteFrameOfDir(boatDir[boat]);
        int tframe = frame + boatType[boat] * 5;
        int imgWidth = sprites.imageWidth(tframe);
        int imgHeight = sprites.imageHeight(tframe);
        int facing = flipCode(boatDir[boat]);
        int oY = sy + tableByte(boatType[boat], boatDir[boat], 1);
        int oX;
        if (facing == -1)
            oX = sx + tableByte(boatType[boat], boatDir[boat], 0);
        else
            oX = sx
                    - (imgWidth + tableByte(boatType[boat], boatDir[boat], 0));
        switch (mode) {
        case 0:
            return oX + imgWidth / 2;

        case 2:
            return imgWidth;

        case 3:
            return imgHeight;

        case 1:
            return oY + imgHeight / 2;

        case 5:
            return oY;

        case 4:
            return oX;
        }
        return oX + imgWidth / 2;
    }

    /**
     * One enemy frame in battle; a sunk boat only advances its sinking count to 10. Otherwise the
     * boat moves at half velocity with the lane check, fires at 50 to 70 pixels from the target
     * and starts a collision under 20 pixels. Every 16 frames it re-aims: away when closer than
     * 50, toward when farther than 70, otherwise keeping its heading.
     */
    private void updateBoatAi(int i, int target) {
        if (sunkFlag[fleetIndexOf(i)] == 1) {
            if (sinkAnim[fleetIndexOf(i)] < 10)
                sinkAnim[fleetIndexOf(i)]++;
            return;
        }
        boatX[i] += boatVelX[i] / 2;
        boatY[i] += boatVelY[i] / 2;
        if (!canMoveInLane(i, boatX[i], boatY[i])) {
            boatX[i] -= boatVelX[i] / 2;
            boatY[i] -= boatVelY[i] / 2;
        }
        if (inFireRange(i, target))
            fireShot(i, target);
        if (inCloseRange(i, target))
            requestFlash(i, target);
        // (phaseTimer & 15) == 15 holds once in every 16 values, at 15, 31, 47 and so on.
        if ((phaseTimer & 0xf) == 15) {
            int d = distanceSq(i, target);
            if (d < 2500)
                steerAway(i, target);
            else if (d > 4900)
                steerToward(i, target);
        }
    }

    private void steerToward(int i, int target) {
        int x1 = getBoatScreenPos(i, 4);
        int y1 = getBoatScreenPos(i, 5);
        int x2 = getBoatScreenPos(target, 4);
        int y2 = getBoatScreenPos(target, 5);
        setBoatHeading(i, x1, y1, x2, y2);
    }

    /**
     * Swapping the points makes setBoatHeading aim from the target toward this boat, straight away
     * from the target.
     */
    private void steerAway(int i, int target) {
        int x1 = getBoatScreenPos(i, 4);
        int y1 = getBoatScreenPos(i, 5);
        int x2 = getBoatScreenPos(target, 4);
        int y2 = getBoatScreenPos(target, 5);
        setBoatHeading(i, x2, y2, x1, y1);
    }

    private int distanceSq(int i, int target) {
        int x1 = getBoatScreenPos(i, 4);
        int y1 = getBoatScreenPos(i, 5);
        int x2 = getBoatScreenPos(target, 4);
        int y2 = getBoatScreenPos(target, 5);
        return dist2(x1, y1, x2, y2);
    }

    private boolean inFireRange(int i, int target) {
        int d = distanceSq(i, target);
        return inRange(d, 4900, 2500);
    }

    private boolean inCloseRange(int i, int target) {
        int d = distanceSq(i, target);
        // Under 20 pixels apart (400 squared) the two boats collide and trigger the crew duel, not
        // a shot.
        if (d < 400)
            return true;
        else
            return false;
    }

    /**
     * Returns the first unvisited park on the current map whose 40 by 40 box around its cell
     * overlaps a 40 by 40 box around the player, or -1 if none does. Cell coordinates are shifted
     * left by 4 into the sea units boatX uses.
     */
    private int findParkAt() {
        for (int i = 0; i < parkCount; i++) {
            if (parkVisited[i] == 0
                    && parkZone[i] == game.seaMap.mapId
                    && TradeScreen.rectsOverlap((parkCellX[i] << 4) - 20,
                            (parkCellY[i] << 4) - 20, 40, 40, boatX[0] - 20,
                            boatY[0] - 20, 40, 40))
                return i;
        }

        return -1;
    }

    /**
     * Writes the game into save slot slot through GameCanvas.writePacked. Each value goes under a
     * fixed base with an index that keeps the save slots apart; cargo slot i of save slot s goes
     * at i + s * 4. saveRecord runs once after every write. The strides are fixed per field (41
     * obstacle flags, 9 stock levels, 27 for parks and cityHeat, 100 for boat modes), and
     * loadState must read back with the same bases and strides.
     */
    public final void saveState(int slot) {
        GameCanvas.writePacked(1, 1, slot);
        for (int i = 0; i < 4; i++)
            GameCanvas.writePacked(itemIds[i], 50, i + slot * 4);

        for (int i = 0; i < 4; i++)
            GameCanvas.writePacked(itemCounts[i], 434, i + slot * 4);

        GameCanvas.writePacked(gold, 820, slot);
        GameCanvas.writePacked(reserve, 1012, slot);
        for (int i = 0; i < 41; i++)
            GameCanvas.writePacked(obstacleCleared[i], 1201, i + slot * 41);

        for (int i = 0; i < 9; i++)
            GameCanvas.writePacked(stockLevel[i], 3169, i + 9 * slot);

        for (int i = 0; i < parkVisited.length; i++)
            GameCanvas.writePacked(parkVisited[i], 3601, i + 27 * slot);

        for (int i = 0; i < parkProgress.length; i++)
            GameCanvas.writePacked(parkProgress[i], 4897, i + 27 * slot);

        GameCanvas.writePacked(boatX[0], 6196, slot);
        GameCanvas.writePacked(boatY[0], 6388, slot);
        GameCanvas.writePacked(boatVelX[0], 6580, slot);
        GameCanvas.writePacked(boatVelY[0], 6772, slot);
        GameCanvas.writePacked(boatDir[0], 6964, slot);
        GameCanvas.writePacked(boatMap[0], 7156, slot);
        GameCanvas.writePacked(hp[0], 7346, slot);
        GameCanvas.writePacked(maxHp[0], 7442, slot);
        GameCanvas.writePacked(crew[0], 7538, slot);
        GameCanvas.writePacked(maxCrew[0], 7634, slot);
        GameCanvas.writePacked(mapX, 7732, slot);
        GameCanvas.writePacked(mapY, 7924, slot);
        GameCanvas.writePacked(game.weatherType, 8116, slot);
        for (int i = 0; i < 27; i++)
            GameCanvas.writePacked(game.cityState.cityHeat[i],
                    8306, i + 27 * slot);

        for (int i = 0; i < 81; i++)
            GameCanvas.writePacked(game.cityState.cityStats[i],
                    10900, i + 81 * slot);

        for (int i = 0; i < 5; i++)
            GameCanvas.writePacked(
                    ScriptInterpreter.globalRegs[i], 26452, i + slot * 5);

        for (int i = 0; i < 4; i++)
            GameCanvas.writePacked(game.gameStats[i], 27412, i + slot * 4);

        // atSea is stored as 1 or 0.
        if (game.atSea)
            GameCanvas.writePacked(1, 28177, slot);
        else
            GameCanvas.writePacked(0, 28177, slot);
        GameCanvas.writePacked(game.seaMap.mapId, 28225, slot);
        GameCanvas.writePacked(game.cityState.selectedCityId, 28273, slot);
        GameCanvas.writePacked(capacity, 28322, slot);
        GameCanvas.writePacked(boatType[0], 28418, slot);
        GameCanvas.writePacked(GameCanvas.musicVolume, 28514, slot);
        GameCanvas.writePacked(game.controller.musicChoice, 28609, slot);
        GameCanvas.writePacked(capBonus, 28660, slot);
        GameCanvas.writePacked(shotBonus, 28852, slot);
        GameCanvas.writePacked(hpBonus, 29044, slot);
        GameCanvas.writePacked(crewBonus, 29236, slot);
        GameCanvas.writePacked(deposit, 29428, slot);
        GameCanvas.writePacked(rank, 29620, slot);
        GameCanvas.writePacked(merit, 29812, slot);
        for (int i = 0; i < parkValue.length; i++)
            GameCanvas.writePacked(parkValue[i], 30001, i + slot * 27);

        for (int i = 0; i < boatMode.length; i++)
            GameCanvas.writePacked(boatMode[i], 31297, i + slot * 100);

        GameCanvas.saveRecord();
    }

    /**
     * Reads back what saveState wrote for the slot, then rebuilds the scene. The other boats
     * respawn and the player's stats are rebuilt. The map and weather then restart, and scripts 3
     * and 4 are each started and stepped once.
     */
    public final void loadState(int slot) {
        for (int i = 0; i < 4; i++)
            itemIds[i] = (short) GameCanvas.readPacked(50, i + 4 * slot);

        for (int i = 0; i < 4; i++)
            itemCounts[i] = (short) GameCanvas.readPacked(434, i + 4 * slot);

        gold = GameCanvas.readPacked(820, slot);
        reserve = GameCanvas.readPacked(1012, slot);
        for (int i = 0; i < 9; i++)
            stockLevel[i] = (byte) GameCanvas.readPacked(3169, i + slot * 9);

        for (int i = 0; i < parkVisited.length; i++)
            parkVisited[i] = (byte) GameCanvas.readPacked(3601, i + slot * 27);

        for (int i = 0; i < parkProgress.length; i++)
            parkProgress[i] = (byte) GameCanvas.readPacked(4897, i + slot * 27);

        boatX[0] = GameCanvas.readPacked(6196, slot);
        boatY[0] = GameCanvas.readPacked(6388, slot);
        boatVelX[0] = GameCanvas.readPacked(6580, slot);
        boatVelY[0] = GameCanvas.readPacked(6772, slot);
        boatDir[0] = GameCanvas.readPacked(6964, slot);
        boatMap[0] = GameCanvas.readPacked(7156, slot);
        maxHp[0] = (short) GameCanvas.readPacked(7442, slot);
        maxCrew[0] = (short) GameCanvas.readPacked(7634, slot);
        mapX = GameCanvas.readPacked(7732, slot);
        mapY = GameCanvas.readPacked(7924, slot);
        game.weatherType = GameCanvas.readPacked(8116, slot);
        for (int i = 0; i < 27; i++)
            game.cityState.cityHeat[i] = (short) GameCanvas
                    .readPacked(8306, i + slot * 27);

        for (int i = 0; i < 81; i++)
            game.cityState.cityStats[i] = GameCanvas.readPacked(10900,
                    i + slot * 81);

        for (int i = 0; i < 5; i++)
            ScriptInterpreter.globalRegs[i] = GameCanvas.readPacked(26452,
                    i + slot * 5);

        for (int i = 0; i < 4; i++)
            game.gameStats[i] = GameCanvas.readPacked(27412, i + slot * 4);

        if (GameCanvas.readPacked(28177, slot) == 1)
            game.atSea = true;
        else
            game.atSea = false;
        game.cityState.selectedCityId = GameCanvas.readPacked(28273, slot);
        capacity = (short) GameCanvas.readPacked(28322, slot);
        boatType[0] = GameCanvas.readPacked(28418, slot);
        capBonus = GameCanvas.readPacked(28660, slot);
        shotBonus = GameCanvas.readPacked(28852, slot);
        hpBonus = GameCanvas.readPacked(29044, slot);
        crewBonus = GameCanvas.readPacked(29236, slot);
        deposit = GameCanvas.readPacked(29428, slot);
        rank = GameCanvas.readPacked(29620, slot);
        merit = GameCanvas.readPacked(29812, slot);
        for (int i = 0; i < parkValue.length; i++)
            parkValue[i] = GameCanvas.readPacked(30001, i + slot * 27);

        // Order matters. resetBoats puts the other boats at their path starts, and
        // applyBoatBonuses rebuilds max hp and max crew from the table plus the bonuses just read,
        // and refills hp. The saved hp and crew are therefore restored only after it.
        game.player.resetBoats();
        applyBoatBonuses();
        hp[0] = (short) GameCanvas.readPacked(7346, slot);
        crew[0] = (short) GameCanvas.readPacked(7538, slot);
        game.seaMap.mapId = GameCanvas.readPacked(28225, slot);
        game.controller.musicChoice = GameCanvas.readPacked(28609, slot);
        // The app state and the game mode both move to 16 before the map loads at the saved
        // position.
        Main.requestState(16);
        game.changeMode(16);
        game.seaMap.loadMap(game.seaMap.mapId, game.player.boatX[0],
                game.player.boatY[0]);
        // A cooldown of 50 stops a city or park at the loaded position from prompting at once.
        cooldown = 50;
        if (game.weatherType != 0)
            game.startWeather(game.weatherType);
        game.engine.start(3);
        game.engine.step();
        // The obstacle list is emptied right before script 4 runs. The cleared flags are restored
        // after both scripts, so the saved values are what remain.
        obstacleCount = 0;
        game.engine.start(4);
        game.engine.step();
        for (int i = 0; i < 41; i++)
            obstacleCleared[i] = (byte) GameCanvas.readPacked(1201, i + slot * 41);

        // Boat modes are restored last, after resetBoats and both scripts, so the saved modes
        // replace any those set.
        for (int i = 0; i < boatMode.length; i++)
            boatMode[i] = GameCanvas.readPacked(31297, i + slot * 100);

    }
}
