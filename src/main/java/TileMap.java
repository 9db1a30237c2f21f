/*
 * Loads one map's tiles, events and NPCs from an entry of the game's map resource and draws them
 * in a scrolling view. The visible window is 17 by 22 tiles of 16 pixels, kept in a static 272x352
 * off-screen image used as a ring: map tile (col, row) is drawn at cell (col % 17, row % 22), so
 * scrolling by one tile repaints only the incoming column or row. The pan methods move a sub-tile
 * pixel offset and shift the window by a tile when it crosses 0 or -32, and render draws the
 * buffer four times so wrapped cells appear contiguous. loadMap also paints a 32x32 minimap with
 * one pixel per tile.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap
{
    /**
     * Leftmost map column and top map row inside the buffered window.
     */
    public int viewCol;
    public int viewRow;
    /**
     * Screen shift of the window; at -32 the 17 buffered columns (272 pixels) end exactly at the
     * 240-pixel screen edge, and likewise 352 - 32 rows meet the 320-pixel height.
     */
    public int offsetX;
    public int offsetY;
    public int cols;
    public int rows;
    public int pixelWidth;
    public int pixelHeight;
    public int tileCount;
    /**
     * Row-major, index col + row * cols, read as unsigned; tileTransforms uses the same indexing.
     */
    public byte[] tileIds;
    public byte[] tileTransforms;
    public int mapId = 0;
    /**
     * Static, so all TileMap instances share one buffer and minimap, recreated by each
     * constructor.
     */
    private static Image mapImage;
    private static Graphics mapGraphics;
    private static Graphics minimapGraphics;
    private static Sprite tileSprite;
    public int eventCount;
    public byte[] eventX;
    public byte[] eventY;
    public byte[] eventSprite;
    /**
     * Parallel to the other event arrays; a value of 1 draws the event at world x 0.
     */
    public byte[] eventFlag;
    public short[] eventParam1;
    public short[] eventParam2;
    private static Image minimapImage;
    public boolean minimapVisible = true;
    public int npcCount;
    /**
     * Advanced once per drawNpcs call and wrapped at 104.
     */
    public int animFrame;
    public byte[] npcX;
    public byte[] npcY;
    public byte[] npcType;
    public byte[] npcTransform;
    public GameScreen game;

    public TileMap(GameScreen game)
    {
        this.game = game;
        initImages();
        tileSprite = new Sprite(Image.createImage(8, 8));
        minimapImage = Image.createImage(32, 32);
        minimapGraphics = minimapImage.getGraphics();
    }

    private static void initImages()
    {
        mapImage = Image.createImage(272, 352);
        mapGraphics = mapImage.getGraphics();
    }

    public final void loadMap(int mapId, int centerX, int centerY)
    {
        try
        {
            // Caches are dropped and memory collected before the new map's arrays are allocated.
            this.game.sprites.clearCache();
            this.game.tileSet.clearCache();
            this.game.player.sprites.clearCache();
            System.gc();
            this.mapId = mapId;
            // Entry 0 holds the tables read below, so map n is entry n + 1. Layout: cols and rows
            // as bytes, cols * rows tile ids, as many transforms, a short event count with 8 bytes
            // per event, then a short NPC count with 4 bytes per NPC.
            DataInputStream stream = this.game.mapPanel.openEntry(1 + mapId);
            this.cols = stream.readUnsignedByte();
            this.rows = stream.readUnsignedByte();
            this.pixelWidth = cols * 16;
            this.pixelHeight = rows * 16;
            this.tileCount = this.cols * this.rows;
            this.tileIds = null;
            // The old array is released first so it can be collected before the new one is
            // allocated.
            this.tileIds = new byte[this.tileCount];
            this.tileTransforms = null;
            this.tileTransforms = new byte[this.tileCount];
            stream.readFully(this.tileIds);
            stream.readFully(this.tileTransforms);
            int i;
            this.eventCount = stream.readShort();
            this.eventSprite = new byte[this.eventCount];
            this.eventFlag = new byte[this.eventCount];
            this.eventX = new byte[this.eventCount];
            this.eventY = new byte[this.eventCount];
            this.eventParam1 = new short[this.eventCount];
            this.eventParam2 = new short[this.eventCount];
            for (i = 0; i < this.eventCount; i++)
            {
                this.eventSprite[i] = stream.readByte();
                this.eventFlag[i] = stream.readByte();
                this.eventX[i] = stream.readByte();
                this.eventY[i] = stream.readByte();
                this.eventParam1[i] = stream.readShort();
                this.eventParam2[i] = stream.readShort();
            }
            this.npcCount = stream.readShort();
            this.npcType = new byte[this.npcCount];
            this.npcTransform = new byte[this.npcCount];
            this.npcX = new byte[this.npcCount];
            this.npcY = new byte[this.npcCount];
            for (i = 0; i < this.npcCount; i++)
            {
                this.npcType[i] = stream.readByte();
                this.npcTransform[i] = stream.readByte();
                this.npcX[i] = stream.readByte();
                this.npcY[i] = stream.readByte();
            }
            // Tables and engine are set up only on the first map load.
            if (this.game.engine == null)
            {
                this.game.readTables(this.game.mapPanel.openEntry(0));
                this.game.initEngine();
            }
        }
        catch (Exception ignored)
        {
        }
        // Reached even when reading failed, because exceptions above are swallowed.
        this.game.mapPanel.closeStream();
        System.gc();
        this.centerOn(centerX, centerY);
        // Pixels beyond a smaller map take the colour of tiles outside the map.
        minimapGraphics.setColor(1453450);
        minimapGraphics.fillRect(0, 0, 32, 32);
        int row = 0;
        while (row < rows)
        {
            int col = 0;
            while (col < cols)
            {
                int tile;
                // Tile ids come from game.seaMap; ids outside 0..23 or blocked for the player get
                // the first colour, the rest the second, and tiles past 32 fall outside the 32x32
                // image.
                if (!((tile = this.game.seaMap.getTile(col, row)) < 0 || tile > 23))
                {
                    if (this.game.player.tileBlocked[tile] == 1)
                    {
                        minimapGraphics.setColor(1453450);
                    }
                    else
                    {
                        minimapGraphics.setColor(5738443);
                    }
                }
                else
                {
                    minimapGraphics.setColor(1453450);
                }
                minimapGraphics.drawLine(col, row, col, row);
                col++;
            }
            row++;
        }
        // Drawn after the terrain so the goods stay on top.
        this.game.cityState.drawGoods(minimapGraphics);
    }

    public final void render(Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 320);
        int col = this.viewCol;
        int row = this.viewRow;
        int colPhase;
        // Adding 17 until non-negative makes % a floor modulo for negative columns too.
        for (; col < 0; col += 17)
        {
        }
        colPhase = col % 17;
        for (; row < 0; row += 22)
        {
        }
        row %= 22;
        // Example: viewCol 20 gives phase 3, so the copy at drawX - 272 = -48 + offsetX puts
        // buffer column 3, which holds map column 20, at screen x offsetX, and the copy at drawX
        // shows the cells that wrapped to the buffer's start. Anchor 20 is TOP|LEFT.
        int drawX = 272 - colPhase * 16 + this.offsetX;
        int drawY = 352 - row * 16 + this.offsetY;
        graphics.drawImage(mapImage, drawX, drawY, 20);
        graphics.drawImage(mapImage, drawX - 272, drawY, 20);
        graphics.drawImage(mapImage, drawX, drawY - 352, 20);
        graphics.drawImage(mapImage, drawX - 272, drawY - 352, 20);
        graphics.setClip(0, 0, 240, 320);
        // NPCs are drawn over the terrain, and events over both.
        this.drawNpcs(graphics);
        this.drawEvents(graphics);
    }

    public final void panRight(int dx)
    {
        this.offsetX -= dx;
        // Crossing -32 shifts one column right and gives 16 pixels back; at the map's right edge
        // the offset stays at -32, so the last column lines up with the screen edge.
        if (this.offsetX <= -32)
        {
            if (viewCol + 17 < cols)
            {
                this.shiftColumn(1);
                this.offsetX += 16;
            }
            else
            {
                this.offsetX = -32;
            }
        }
    }

    public final void panLeft(int dx)
    {
        this.offsetX += dx;
        // A positive offset would leave a gap on the left, so the window shifts one column left,
        // or clamps to 0 at column 0.
        if (this.offsetX > 0)
        {
            if (this.viewCol > 0)
            {
                this.shiftColumn(-1);
                this.offsetX -= 16;
            }
            else
            {
                this.offsetX = 0;
            }
        }
    }

    public final void panDown(int dy)
    {
        // Same rules as panRight, applied to rows with a 22-row window.
        this.offsetY -= dy;
        if (this.offsetY <= -32)
        {
            if (viewRow + 22 < rows)
            {
                this.shiftRow(1);
                this.offsetY += 16;
            }
            else
            {
                this.offsetY = -32;
            }
        }
    }

    public final void panUp(int dy)
    {
        // Same rules as panLeft, applied to rows.
        this.offsetY += dy;
        if (this.offsetY > 0)
        {
            if (this.viewRow > 0)
            {
                this.shiftRow(-1);
                this.offsetY -= 16;
            }
            else
            {
                this.offsetY = 0;
            }
        }
    }

    private void shiftColumn(int dir)
    {
        this.viewCol += dir;
        int end;
        if ((end = this.viewRow + 22) > rows)
        {
            end = this.rows;
        }
        int start;
        if ((start = this.viewRow) < 0)
        {
            start = 0;
        }
        int from;
        if (dir == 1)
        {
            // Moving right, the incoming column is the window's last (viewCol + 16); moving left,
            // it is the first.
            from = this.viewCol + 17 - 1;
        }
        else
        {
            from = this.viewCol;
        }
        int wrapped;
        for (wrapped = from; wrapped < 0; wrapped += 17)
        {
        }
        // E.g. viewCol becoming 5 while moving right gives from 21, buffer slot 4, x 64. The slot
        // is cleared black first, so a column outside the map stays empty.
        int px = wrapped % 17 * 16;
        mapGraphics.setColor(0);
        mapGraphics.fillRect(px, 0, 16, 352);
        if (from < 0)
        {
            return;
        }
        if (from >= cols)
        {
            return;
        }
        // Only rows that exist in the map and fall inside the window are drawn.
        for (int row = start; row < end; row++)
        {
            drawTile(mapGraphics, from, row);
        }
    }

    /**
     * Mirrors shiftColumn with rows and columns swapped, clearing a full 272-pixel-wide strip in
     * buffer row wrapped % 22.
     */
    private void shiftRow(int dir)
    {
        this.viewRow += dir;
        int end;
        if ((end = this.viewCol + 17) > cols)
        {
            end = this.cols;
        }
        int start;
        if ((start = this.viewCol) < 0)
        {
            start = 0;
        }
        int from;
        if (dir == 1)
        {
            from = this.viewRow + 22 - 1;
        }
        else
        {
            from = this.viewRow;
        }
        int wrapped;
        for (wrapped = from; wrapped < 0; wrapped += 22)
        {
        }
        int py = wrapped % 22 * 16;
        mapGraphics.setColor(0);
        mapGraphics.fillRect(0, py, 272, 16);
        if (from < 0)
        {
            return;
        }
        if (from >= rows)
        {
            return;
        }
        for (int col = start; col < end; col++)
        {
            drawTile(mapGraphics, col, from);
        }
    }

    private void redrawView(int col, int row)
    {
        this.viewCol = col;
        this.viewRow = row;
        this.offsetX = 0;
        this.offsetY = 0;
        mapGraphics.setColor(0);
        // Full repaint: clears the whole buffer, then draws every map tile inside the window,
        // clamped to the map, so cells past its edges stay black.
        mapGraphics.fillRect(0, 0, 272, 352);
        int end;
        if ((end = this.viewCol + 17) > cols)
        {
            end = this.cols;
        }
        int endRow;
        if ((endRow = this.viewRow + 22) > rows)
        {
            endRow = this.rows;
        }
        int startCol;
        if ((startCol = this.viewCol) < 0)
        {
            startCol = 0;
        }
        int r = this.viewRow < 0 ? 0 : this.viewRow;
        while (r < endRow)
        {
            int c = startCol;
            while (c < end)
            {
                drawTile(mapGraphics, c, r);
                c++;
            }
            r++;
        }
    }

    public final void centerOn(int pixelX, int pixelY)
    {
        // >> 4 turns pixels into tiles, and subtracting 8 and 11 puts the point near the middle of
        // the 17 by 22 window, e.g. x 400 gives column 25, then 17.
        int col = pixelX >> 4;
        int row = pixelY >> 4;
        col -= 8;
        row -= 11;
        // Keep the view inside the map bounds
        if (col < 0)
        {
            col = 0;
        }
        if (row < 0)
        {
            row = 0;
        }
        // These clamps run after the zero clamps, so a map narrower than 18 columns or shorter
        // than 23 rows gives a negative start, which redrawView clips to 0.
        if (col + 17 >= this.cols)
        {
            col = this.cols - 1 - 17;
        }
        if (row + 22 >= this.rows)
        {
            row = this.rows - 1 - 22;
        }
        this.redrawView(col, row);
    }

    public final int getTile(int x, int y)
    {
        if (!isInBounds(x, y))
        {
            return -1;
        }
        int index = x + y * cols;
        // Unsigned tile id, or -1 from the bounds check above for any position outside the map.
        return 0xff & this.tileIds[index];
    }

    private boolean isInBounds(int x, int y)
    {
        if (x >= 0 && x < this.cols && y >= 0 && y < this.rows)
        {
            return true;
        }
        return false;
    }

    private void drawTile(Graphics graphics, int col, int row)
    {
        // The cell follows the ring rule; the clip confines the 16x16 frame to its cell and is
        // reset to the whole buffer afterwards. Tile images start at tileSet entry 124.
        int px = col % 17 * 16;
        int py = row % 22 * 16;
        int index = col + row * cols;
        int tileId = 0xff & this.tileIds[index];
        graphics.setClip(px, py, 16, 16);
        tileSprite.setImage(this.game.tileSet.getImage(124 + tileId), 16, 16);
        tileSprite.setTransform(tileTransforms[index]);
        tileSprite.setPosition(px, py);
        tileSprite.paint(mapGraphics);
        graphics.setClip(0, 0, 272, 352);
    }

    private void drawEvents(Graphics graphics)
    {
        for (int i = 0; i < this.eventCount; i++)
        {
            byte spriteIndex;
            if ((spriteIndex = this.eventSprite[i]) < 0)
            {
                continue;
            }
            int worldY = eventY[i] << 4;
            int worldX;
            if (this.eventFlag[i] == 1)
            {
                worldX = 0;
            }
            else
            {
                worldX = eventX[i] << 4;
            }
            int screenX = this.toScreenX(worldX);
            int screenY = this.toScreenY(worldY);
            // Skipped when fully left of, right of or below the screen, or when its tileSet entry
            // is 16 bytes or fewer.
            if (screenX <= -64 || screenX >= 240 || screenY >= 320 || this.game.tileSet.entrySize(spriteIndex) <= 16)
            {
                continue;
            }
            if (this.eventFlag[i] == 0)
            {
                graphics.drawImage(this.game.tileSet.getImage(spriteIndex), screenX, screenY, 20);
            }
            else
            {
                graphics.drawImage(this.game.tileSet.getImage(spriteIndex), screenX, screenY, 20);
            }
        }
    }

    private void drawNpcs(Graphics graphics)
    {
        this.animFrame++;
        if (this.animFrame >= 104)
        {
            this.animFrame = 0;
        }
        for (int i = 0; i < this.npcCount; i++)
        {
            byte type;
            if ((type = this.npcType[i]) < 0)
            {
                continue;
            }
            int worldX = npcX[i] << 4;
            int worldY = npcY[i] << 4;
            int screenX = this.toScreenX(worldX);
            int screenY = this.toScreenY(worldY);
            if (screenX <= -64 || screenX >= 240 || screenY <= -64 || screenY >= 320)
            {
                continue;
            }
            // Group 0 for frames 0-7, 16-23 and 40-63, group 1 otherwise.
            int animGroup;
            if (this.animFrame >= 8)
            {
                if (this.animFrame < 24 && this.animFrame >= 16)
                {
                    animGroup = 0;
                }
                else if (this.animFrame < 64 && this.animFrame >= 40)
                {
                    animGroup = 0;
                }
                else
                {
                    animGroup = 1;
                }
            }
            else
            {
                animGroup = 0;
            }
            if (type == 0 || type == 1)
            {
                // Types 0 and 1 cycle through images 56..58 with a per-NPC phase; e.g. i 5 at
                // frame 20 gives (1 + 2) % 3 = 0, image 56.
                int imageOffset = ((i & 3) + (animFrame >> 3 & 3)) % 3;
                graphics.drawImage(this.game.tileSet.getImage(56 + imageOffset), screenX, screenY, 20);
            }
            else if (this.npcTransform[i] == 0)
            {
                graphics.drawImage(this.game.tileSet.getImage(56 + type * 2 + animGroup), screenX, screenY, 20);
            }
            else
            {
                GameCanvas.drawSprite(this.game.tileSet.getImage(56 + type * 2 + animGroup), screenX, screenY, this.npcTransform[i]);
            }
        }
    }

    public final int toScreenX(int worldX)
    {
        // World pixels minus the window's left edge in pixels, plus the sub-tile offset.
        return worldX - this.viewCol * 16 + this.offsetX;
    }

    public final int toScreenY(int worldY)
    {
        return worldY - this.viewRow * 16 + this.offsetY;
    }

    public final void drawMinimap(Graphics graphics)
    {
        if (!this.minimapVisible)
        {
            return;
        }

        int panelX = 178;
        int panelY = 2;
        int panelW = 35;
        int panelH = 35;
        int mapX = 180;
        int mapY = 4;

        // Border
        graphics.setColor(0x4977AB);
        graphics.drawRect(panelX, panelY, panelW, panelH);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(panelX + 1, panelY + 1, panelW - 2, panelH - 2);

        // Minimap image
        graphics.drawImage(minimapImage, mapX, mapY, 20);

        // White cross marking the player
        int dotX = (this.game.player.boatX[0] >> 4) + mapX;
        // Like dotX, the boat's pixel position >> 4 gives its tile, and each tile is one minimap
        // pixel placed from the image's screen corner.
        int dotY = (this.game.player.boatY[0] >> 4) + mapY;

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(dotX, dotY, 1, 1);       // center
        graphics.fillRect(dotX - 1, dotY, 1, 1);   // left
        graphics.fillRect(dotX + 1, dotY, 1, 1);   // right
        graphics.fillRect(dotX, dotY - 1, 1, 1);   // up
        graphics.fillRect(dotX, dotY + 1, 1, 1);   // down

        // Coordinate text below the minimap
        String coordText = "" + this.game.player.getPlayerX()
                + "," + this.game.player.getPlayerY();
        GameScreen.drawBorderedText(graphics, coordText,
                197, 42,
                0xFFFFFF, 0, 17);
    }
}
