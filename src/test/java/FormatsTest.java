/*
 * Checks the data layouts and helpers that the game's screens rely on: TextBank parsing and
 * wrapping, packed values and the record store, save data kept per slot, BinResource entries and
 * its image cache, TileMap view clamping, and the digit strip used by drawNumber. Some tests build
 * their input by hand, and others load resources through BinResource. The rendering tests draw
 * into the harness's off-screen 240x320 image and read its pixels back. The harness rule gives
 * each test a booted game and a new in-memory record store for saveRecord and loadRecord.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;

/** The layouts and helpers under the jobs: TextBank, the save record, BinResource, TileMap, digits. */
public class FormatsTest {
    @Rule
    public GameHarness game = new GameHarness();

    @Test
    public void textBankLayoutAndWrap() throws Exception {
        // There are 200 copies of one character, so the length byte 200 only fits when it is read
        // as unsigned.
        String longLine = new String(new char[200]).replace('\0', '长');
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The bank's layout is a short line count, one byte per line giving its length in chars,
        // then an int byte count followed by the UTF-8 text of all the lines as one block.
        out.writeShort(3);
        out.write(new byte[] {2, 0, (byte) 200});
        byte[] utf = ("海图" + longLine).getBytes("UTF-8");
        out.writeInt(utf.length);
        out.write(utf);
        // A trailing marker byte: reading it back shows that the bank stopped at the end of its
        // text block.
        out.writeByte(99);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        TextBank bank = new TextBank(in);
        assertEquals("line count", 3, bank.lineCount);
        assertEquals("UTF-8 line, length in chars", "海图", bank.getLine(0));
        assertEquals("empty line", "", bank.getLine(1));
        assertEquals("length byte 200 is unsigned", longLine, bank.getLine(2));
        assertEquals("the bank reads exactly its bytes", 99, in.readByte());
        assertEquals("below range", "", bank.getLine(-1));
        assertEquals("above range", "", bank.getLine(3));
        byte[] all = bytes.toByteArray();
        // The stream is split at byte 100, inside the text block, so one read returns only part of
        // the block and the bank has to keep reading until all of it is in.
        TextBank twoReads = new TextBank(new DataInputStream(new SequenceInputStream(
                new ByteArrayInputStream(all, 0, 100), new ByteArrayInputStream(all, 100, all.length - 100))));
        assertEquals("a text block that comes in two reads", longLine, twoReads.getLine(2));

        // The width of five characters is used as the wrap width.
        int five = GameCanvas.font.stringWidth("海海海海海");
        byte[] wrap = TextBank.wrapText("海海海海海，海海海海海海", five, 1);
        // The first byte is the line count and the next three are line lengths in chars: 6 (five
        // characters plus the comma), then 5, then 1, which add up to the 12 input chars.
        assertEquals("breaks at the width; the comma is pulled onto the line", "[3, 6, 5, 1]",
                Arrays.toString(Arrays.copyOf(wrap, 4)));
    }

    @Test
    public void packedValuesAndTheSaveRecord() {
        // The field value is only passed through; the test checks that indices 0 and 1 of it keep
        // separate 24-bit values.
        int field = 100 << 4 | 3;
        GameCanvas.writePacked(0x123456, field, 0);
        GameCanvas.writePacked(0xABCDEF, field, 1);
        assertEquals("index 0", 0x123456, GameCanvas.readPacked(field, 0));
        assertEquals("index 1 does not overlap index 0", 0xABCDEF, GameCanvas.readPacked(field, 1));
        GameCanvas.saveRecord();
        // Index 0 is cleared after saving, so the value that follows loadRecord can only have come
        // from the record store.
        GameCanvas.writePacked(0, field, 0);
        GameCanvas.loadRecord();
        assertEquals("read back from the record store", 0x123456, GameCanvas.readPacked(field, 0));
    }

    /** Every slot is saved before any is loaded, so a stride that differs between the two shows. */
    @Test
    public void saveSlotsKeepTheirOwnData() {
        game.toMainMenu(GameHarness.SOFT_LEFT);
        game.newGame();
        SeaBattleScene player = Main.engine.player;
        // Each slot gets values derived from its number, so data read from another slot's place in
        // the record fails the check.
        for (int slot = 0; slot < 3; slot++) {
            player.gold = 1000 + slot;
            for (int i = 0; i < 9; i++) {
                player.stockLevel[i] = (byte) (10 * slot + i + 1);
            }
            for (int i = 0; i < player.boatMode.length; i++) {
                player.boatMode[i] = 2 * slot + i + 1;
            }
            player.saveState(slot);
        }
        // loadRecord runs once, after all three saves, so each loadState reads from the same
        // reloaded record.
        GameCanvas.loadRecord();
        for (int slot = 0; slot < 3; slot++) {
            player.loadState(slot);
            assertEquals("gold of slot " + slot, 1000 + slot, player.gold);
            for (int i = 0; i < 9; i++) {
                assertEquals("stockLevel[" + i + "] of slot " + slot, 10 * slot + i + 1, player.stockLevel[i]);
            }
            for (int i = 0; i < player.boatMode.length; i++) {
                assertEquals("boatMode[" + i + "] of slot " + slot, 2 * slot + i + 1, player.boatMode[i]);
            }
        }
    }

    @Test
    public void binResourceEntriesAndImageCache() throws Exception {
        BinResource panel = new BinResource('1', 0, 0);
        DataInputStream in = panel.openEntry(1);
        // Reading 40 bytes past entry 1's size shows that the stream continues straight into entry
        // 2.
        byte[] run = new byte[panel.entrySize(1) + 40];
        in.readFully(run);
        assertEquals("map 0 is 32 columns", 32, run[0]);
        byte[] next = new byte[40];
        panel.openEntry(2).readFully(next);
        panel.closeStream();
        assertArrayEquals("entry 2 starts where entry 1's size ends",
                next, Arrays.copyOfRange(run, run.length - 40, run.length));

        BinResource loading = new BinResource('l', 0, 0);
        // Two readImage calls on one open stream read consecutive images.
        Image bg = loading.readImage();
        Image icon = loading.readImage();
        loading.closeStream();
        assertEquals("first image", "177x77", bg.getWidth() + "x" + bg.getHeight());
        assertEquals("second image", "8x8", icon.getWidth() + "x" + icon.getHeight());

        BinResource sprites = new BinResource('i', 217, 3);
        Image first = sprites.getImage(0);
        assertSame("a repeated index is the cached image", first, sprites.getImage(0));
        sprites.clearCache();
        Image zero = sprites.getImage(0);
        assertNotSame("clearCache drops the images", first, zero);
        Image one = sprites.getImage(1);
        Image two = sprites.getImage(2);
        // Using 0 again leaves 1 as the least recently used of the three cached images, so loading
        // 3 evicts 1.
        sprites.getImage(0);
        sprites.getImage(3);
        assertSame("recently used 0 stays", zero, sprites.getImage(0));
        assertSame("2 stays", two, sprites.getImage(2));
        assertNotSame("least recently used 1 was replaced by 3", one, sprites.getImage(1));
    }

    /**
     * Pans with the camera's steps (8 px across, 4 down) far past every edge of map 0, then
     * centres a map smaller than the window.
     */
    @Test
    public void tileMapPanningStopsAtTheEdges() {
        TileMap map = Main.engine.seaMap;
        map.loadMap(0, 0, 0);
        assertView(map, "centerOn the top-left corner", 0, 0);
        // 80 steps of 8 and 4 pixels go 640 and 320 pixels past the edge, far beyond any clamp.
        for (int i = 0; i < 80; i++) {
            map.panLeft(8);
            map.panUp(4);
            assertView(map, "panning left and up at the corner", 0, 0);
        }
        for (int i = 0; i < 80; i++) {
            map.panRight(8);
            map.panDown(4);
            // -1 checks only that the view stays inside the map, since the end position is not yet
            // known.
            assertView(map, "panning right and down", -1, -1);
        }
        // The bottom-right view starts one window width and height, 240 and 320, before the map's
        // pixel size.
        assertView(map, "at the bottom-right corner", map.pixelWidth - 240, map.pixelHeight - 320);
        map.centerOn(map.pixelWidth - 1, map.pixelHeight - 1);
        assertView(map, "centerOn the bottom-right corner", -1, -1);
        for (int i = 0; i < 80; i++) {
            map.panLeft(8);
            map.panUp(4);
        }
        assertView(map, "back at the top-left corner", 0, 0);

        // A 2x2 map after map 0: its one tile in the window is drawn, none of map 0's stay.
        map.cols = map.rows = 2;
        // One zero array is shared by the ids and the transforms, and with no events or NPCs only
        // tiles are drawn.
        map.tileIds = map.tileTransforms = new byte[4];
        map.eventCount = map.npcCount = 0;
        map.centerOn(0, 0);
        Graphics g = game.screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        map.render(g);
        int[] pixels = new int[240 * 320];
        game.screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        int drawn = 0;
        for (int pixel : pixels) {
            drawn += (pixel & 0xffffff) != 0 ? 1 : 0;
        }
        // 16 * 16 is the area of one tile; any map 0 tiles left in the window would push the count
        // higher.
        assertTrue("pixels drawn: " + drawn, drawn <= 16 * 16);
    }

    /** Checks the view lies inside the map and, for left or top >= 0, is at that pixel. */
    private static void assertView(TileMap map, String what, int left, int top) {
        // The view's left pixel is viewCol * 16 - offsetX with offsetX between -32 and 0; for
        // example, viewCol 3 and offsetX -8 give x = 56.
        int x = map.viewCol * 16 - map.offsetX, y = map.viewRow * 16 - map.offsetY;
        String at = what + ": view (" + x + "," + y + "), viewCol " + map.viewCol + " offsetX " + map.offsetX
                + ", viewRow " + map.viewRow + " offsetY " + map.offsetY;
        assertTrue(at, map.offsetX <= 0 && map.offsetX >= -32 && map.offsetY <= 0 && map.offsetY >= -32);
        assertTrue(at, x >= 0 && y >= 0 && x + 240 <= map.pixelWidth && y + 320 <= map.pixelHeight);
        assertTrue(at, (left < 0 || x == left) && (top < 0 || y == top));
    }

    /** /u 47 is a flat white 70x11 strip: digit n is the 7-pixel cell at x = 7n. */
    @Test
    public void drawNumberCutsDigitsAlongTheStrip() {
        Graphics g = game.screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // drawNumber draws through GameCanvas.graphics, so the static is pointed at the test image
        // and cleared again afterwards.
        GameCanvas.graphics = g;
        Main.engine.drawNumber("98", 10, 20, 7, 11, 1);
        GameCanvas.graphics = null;
        int[] row = new int[20];
        // Twenty pixels from x 8 on row 25, inside the 11-pixel-high digits drawn from y 20.
        game.screen.getRGB(row, 0, 20, 8, 25, 20, 1);
        String cells = "";
        for (int x = 0; x < 20; x++) {
            cells += (row[x] & 0xffffff) == 0xffffff ? '#' : '.';
        }
        // Digit 9 fills x 10 to 16 and digit 8 fills x 18 to 24, with one blank pixel between
        // them.
        assertEquals("row y 25 from x 8: digits 9 and 8, 1 px apart", "..#######.#######...", cells);
    }
}
