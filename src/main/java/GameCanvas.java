/*
 * Runs the game's fixed-rate loop and holds the drawing, input, music, random-number and save
 * helpers that the rest of the game calls statically. run asks for a repaint about every 70 ms.
 * Each paint either steps through a loading sequence that calls Main.initGame and
 * Main.loadResources, or hands the frame to the Main scene, then clears the key fields it has
 * used. The static draw helpers use the Graphics kept in graphics, which is set only while paint
 * runs, so they work only from code called inside paint. Save data lives in one 2256-byte buffer:
 * loadRecord fills it, readPacked and writePacked edit it, and saveRecord writes it back.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Small plain system font (face 0, style 0, size 8 in MIDP terms), set again on every frame in
     * paint.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    /**
     * Key seen in the current game frame. paint copies heldKey here once per frame, so a press
     * shows here for one frame only.
     */
    public static int lastKey;
    /**
     * Last pressed key. It stays set across frames until a release is seen in a game frame, and
     * then it is cleared together with releasedKey.
     */
    public static int pressedKey;
    public static int releasedKey;
    /**
     * Game frames since the last key press. keyPressed sets it to zero and each game frame adds
     * one.
     */
    public static int idleFrames;
    /**
     * Key pressed since the previous frame. Every paint clears it, whether paused, loading or
     * playing.
     */
    private static int heldKey;
    private Main scene;
    private static boolean stopped;
    private static boolean paused;
    /**
     * Loading step. Any negative value means loading is over and frames go to the scene.
     */
    private int state = 0;
    public static Graphics graphics;
    /**
     * One sprite shared by all draw helpers. It is created on the first paint with a 10×10
     * placeholder image, which each helper puts back after drawing.
     */
    private static Sprite sprite;
    private static Image spriteImage;
    private int frame;
    private Image loadingBg;
    private Image loadingIcon;
    private static MusicTrack music;
    /**
     * True only while the current track was started by playMusic, so resumeMusic knows to restart
     * it.
     */
    private static boolean musicLooping;
    /**
     * At zero, playMusic, setMusic and resumeMusic return at once without touching the current
     * track.
     */
    public static int musicVolume = 80;
    private static Random random;
    /**
     * Null until loadRecord succeeds. readPacked, writePacked and saveRecord need it loaded.
     */
    private static byte[] saveData;


    public GameCanvas() {
        this.scene = new Main(this);

        // 268435455 is the value every key field is reset to after it has been used, so starting
        // with it means no key is waiting.
        lastKey = 268435455;
        pressedKey = 268435455;
        releasedKey = 268435455;
        heldKey = 268435455;
        idleFrames = 0;
        stopped = false;
        // Seeded from the clock, so each run gives a different sequence.
        random = new Random(System.currentTimeMillis());
    }

    /**
     * The run loop sees this after its current frame, ends, and the MIDlet is destroyed.
     */
    public static void requestStop() {
        stopped = true;
    }

    public final synchronized void run() {
        try {
            while (!stopped) {
                // Each frame gets a 70 ms budget counted from the repaint request. If painting
                // runs longer, the next frame starts at once.
                long deadline = System.currentTimeMillis() + 70L;
                repaint();

                while (deadline > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception ex) {
        }

        // Reached both on a stop request and on any exception from the loop, so either one ends
        // the application.
        Gamelet.instance.notifyDestroyed();
    }

    public final void showNotify() {
        paused = false;
    }

    public final void hideNotify() {
        // While this is set, paint shows only the pause screen.
        paused = true;
        // A game that is hidden comes back to the pause menu.
        if (Main.state == 16) {
            Main.requestState(6);
        }
    }

    public final void keyPressed(int key) {
        // heldKey and pressedKey both take the key. paint clears heldKey every frame, but
        // pressedKey only after a release.
        heldKey = key;
        pressedKey = key;
        idleFrames = 0;
    }

    public final void keyReleased(int key) {
        releasedKey = key;
    }

    public final void paint(Graphics gfx) {
        graphics = gfx;
        // The sprite is created lazily here, so the draw helpers must not run before the first
        // paint.
        if (sprite == null) {
            spriteImage = Image.createImage(10, 10);
            sprite = new Sprite(spriteImage);
        }

        // The clip is set to the full 240×320 screen, which fillScreen and drawImageClipped also
        // assume.
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(font);
        // While paused nothing else runs. Key code -6 resumes music and play, and all key fields
        // are cleared so that presses made on the pause screen do not reach the game.
        if (paused) {
            Main.showPauseScreen();
            if (heldKey == -6) {
                GameCanvas.resumeMusic();
                paused = false;
            }

            heldKey = 268435455;
            releasedKey = 268435455;
            pressedKey = 268435455;
            return;
        }
        if (state < 0) {
            // switchState runs before lastKey is updated, so during it lastKey still holds the
            // previous frame's key.
            scene.switchState();
            lastKey = heldKey;
            heldKey = 268435455;
            scene.paint(graphics);
            idleFrames++;
            // A press stays in pressedKey until a release arrives. Both are then cleared after the
            // scene has drawn that frame.
            if (releasedKey != 268435455) {
                pressedKey = 268435455;
                releasedKey = 268435455;
            }

            frame++;
            // At about 70 ms per frame, the forced collection runs roughly every 48 seconds (680 ×
            // 70 ms).
            frame %= 680;
            if (frame == 0) {
                System.gc();
            }
        } else {
            try {
                // Errors during loading are swallowed, and each step moves state on only after its
                // calls return, so a failed step is tried again next frame.
                drawLoadingScreen();
            } catch (Exception ex) {
            }
            // Key presses during loading are dropped every frame.
            heldKey = 268435455;

        }
        graphics = null;
    }

    /**
     * Draws one loading frame and advances the step. Step 0 goes to 10. Step 10 sets
     * Main.blinkPhase to 6 and calls initGame. Step 1 blinks the icon until blinkPhase falls below
     * 0. Step 20 draws the icon and calls loadResources. Step 2 waits for Main.animCounter to
     * reach 10, then frees both images, requests Main state 7 and ends loading with -100.
     */
    private void drawLoadingScreen() throws Exception {

        if (loadingBg == null) {
            // Both images come from one resource and must be read in this order, background first.
            BinResource resource = new BinResource('l', 0, 0);
            loadingBg = resource.readImage();
            loadingIcon = resource.readImage();
            resource.closeStream();
        }
        fillScreen(0xffffff);

        // The background image holds two pictures in one row. The source offsets 0 and 116 cut
        // them apart and place each one separately.
        drawImageClipped(loadingBg, 62, 59, 0, 0, 116, 77);
        drawImageClipped(loadingBg, 27, 195, 116, 0, 61, 77);
        switch (state) {
            case 0:
                state = 10;
                return;
            case 1:
                // The icon is drawn on even phases only. Counting from 6 down to 0 gives 7 frames,
                // with the icon shown on 4 of them.
                if ((Main.blinkPhase & 1) == 0) graphics.drawImage(this.loadingIcon, 117, 209, 20);
                if (--Main.blinkPhase < 0) {
                    state = 20;

                    return;
                }
                break;
            case 2:
                graphics.drawImage(this.loadingIcon, 117, 209, 20);
                // Loading ends on the frame where Main.animCounter, raised once per frame here,
                // equals 10.
                if (++Main.animCounter == 10) {
                    loadingBg = null;
                    loadingIcon = null;

                    System.gc();
                    Main.requestState(7);
                    state = -100;
                }
                break;
            case 10:
                Main.blinkPhase = 6;
                scene.initGame();
                state = 1;
                return;

            case 20:
                graphics.drawImage(this.loadingIcon, 117, 209, 20);
                scene.loadResources();
                state = 2;
                return;
        }

    }

    public static void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Draws the clipW×clipH part of image that starts at (offsetX, offsetY) so that it lands at
     * (x, y). It does this by shifting the whole image and clipping, with anchor 20 meaning
     * TOP|LEFT, then resets the clip to the full screen.
     */
    private static void drawImageClipped(Image image, int x, int y, int offsetX, int offsetY, int clipW, int clipH) {
        graphics.setClip(x, y, clipW, clipH);
        graphics.drawImage(image, x - offsetX, y - offsetY, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * transform is a Sprite transform constant. Afterwards the sprite gets back its placeholder
     * image and no transform, so the next helper starts from the default state.
     */
    public static void drawSprite(Image image, int x, int y, int transform) {
        sprite.setImage(image, image.getWidth(), image.getHeight());
        sprite.setTransform(transform);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
        sprite.setImage(spriteImage, 10, 10);
        sprite.setTransform(0);
    }

    /**
     * anchor uses Graphics anchor bits. HCENTER or RIGHT moves the image left by half or all of
     * its width, VCENTER or BOTTOM moves it up by half or all of its height, and otherwise (x, y)
     * is the top-left corner. For a 40×20 image with HCENTER|BOTTOM at (100,50), drawing starts at
     * (80,30). Transform 2 is Sprite.TRANS_MIRROR.
     */
    public static void drawSpriteMirrored(Image image, int x, int y, int anchor) {
        int width = image.getWidth();
        int height = image.getHeight();
        int drawX = x;
        int drawY = y;
        sprite.setImage(image, width, height);
        switch (anchor & 0xd) {
            case 1:
                drawX -= width >> 1;
                break;
            case 8:
                drawX -= width;
                break;

        }
        switch (anchor & 0x32) {
            case 2:
                drawY -= height >> 1;
                break;
            case 32:
                drawY -= height;
                break;

        }
        sprite.setTransform(2);
        sprite.setPosition(drawX, drawY);
        sprite.paint(graphics);
        sprite.setImage(spriteImage, 10, 10);
        sprite.setTransform(0);
    }

    /**
     * Same anchor handling as drawSpriteMirrored, but transform 1 is Sprite.TRANS_MIRROR_ROT180,
     * which flips the image vertically.
     */
    public static void drawSpriteFlipped(Image image, int x, int y, int anchor) {
        int width = image.getWidth();
        int height = image.getHeight();
        int drawX = x;
        int drawY = y;
        sprite.setImage(image, width, height);

        switch (anchor & 0xd) {
            case 1:
                drawX -= width >> 1;
                break;
            case 8:
                drawX -= width;
                break;
        }
        switch (anchor & 0x32) {
            case 2:
                drawY -= height >> 1;
                break;
            case 32:
                drawY -= height;
                break;
        }
        sprite.setTransform(1);
        sprite.setPosition(drawX, drawY);
        sprite.paint(graphics);
        sprite.setImage(spriteImage, 10, 10);
        sprite.setTransform(0);
    }

    public static void playMusic(MusicTrack track) {
        if (musicVolume == 0) {
            return;
        }
        // Any current track is stopped first. The new track is remembered only if both prepare and
        // playLooped report success, so after a failure or an exception no track is current.
        stopMusic();
        try {
            if (track == null) {
                return;
            }
            if (track.prepare() && track.playLooped()) {
                music = track;
                musicLooping = true;
            }
            return;
        } catch (Exception ex) {
            return;
        }

    }

    /**
     * Only looped tracks are resumed, from the start. setMusic clears musicLooping, so one-shot
     * tracks are never resumed.
     */
    private static void resumeMusic() {
        if (musicVolume == 0) {
            return;
        }
        if (music == null) {
            return;
        }

        if (musicLooping) {
            // The track is passed in before playMusic's stopMusic clears the field, so the same
            // track restarts.
            playMusic(music);
        }

    }

    public static void setMusic(MusicTrack track) {
        if (musicVolume == 0) {
            return;
        }
        stopMusic();
        try {
            if (track == null) {
                return;
            }
            // musicLooping is still false from stopMusic, so a pause does not resume this track.
            if (track.prepare() && track.playOnce()) {
                music = track;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public static void stopMusic() {
        if (music != null) {
            try {
                music.stop();
            } catch (Exception ex) {
            }
            // Cleared even if stop throws.
            music = null;
        }
        musicLooping = false;
    }

    public static int randomRange(int min, int max) {
        // Both bounds are included. With min 3 and max 5 the modulus is 3, giving 3, 4 or 5.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Square root that keeps 20 fraction bits. Shifting by 20 before the integer root gives
     * sqrt(v·2^20) = sqrt(v)·2^10, so an input with 20 fraction bits gives a result with 20
     * fraction bits: 4<<20 returns 2<<20. Inputs must be below 2^44 so the shift loses no bits.
     */
    public final static long fixedSqrt(final long value) {
        return integerSqrt(value << 20);
    }

    /**
     * Digit-by-digit binary root over all 64 bits, read as unsigned. Each of the 32 rounds moves
     * the next two top bits into the remainder t and sets the next result bit when 2r+1 fits in t.
     * It returns the floor: 10 gives 3, leaving 1 in t.
     */
    private static long integerSqrt(long x) {
        long r = 0;
        long b;
        long t = 0;

        for (int i = 0; i < 32; i++) {
            r = (r << 1);
            t = (t << 2) + (x >>> 62);
            x = (x << 2);
            b = (r << 1) + 1;
            if (b <= t) {
                t -= b;
                r++;
            }
        }
        return r;
    }

    /**
     * Example with size 4: index 3 becomes 0 when wrap is set, and stays 3 otherwise.
     */
    public static int nextIndexWrap(int index, int size, boolean wrap) {
        if (++index >= size) {
            index = wrap ? 0 : size - 1;
        }
        return index;
    }

    /**
     * Example with size 4: index 0 becomes 3 when wrap is set, and stays 0 otherwise.
     */
    public static int prevIndexWrap(int index, int size, boolean wrap) {
        if (--index < 0) {
            index = wrap ? size - 1 : 0;
        }
        return index;
    }

    /**
     * Overwrites record 1 with the whole buffer, so loadRecord must already have run to create
     * that record and fill saveData.
     */
    public static void saveRecord() {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("ffsea_v4", true)) == null) {
                return;
            }
            store.setRecord(1, saveData, 0, saveData.length);
            if (store != null) {
                store.closeRecordStore();
            }
            return;
        } catch (Exception ex) {
            // A failed write or read still closes the store.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
            return;
        }
    }

    public static void loadRecord() {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("ffsea_v4", true)) == null) {
                return;
            }
            // A new store gets a zeroed 2256-byte record. As the first record added it takes ID 1,
            // which saveRecord and the else branch depend on.
            if (store.getNumRecords() == 0) {
                saveData = null;
                saveData = new byte[2256];
                store.addRecord(saveData, 0, saveData.length);
            } else {
                saveData = null;
                saveData = store.getRecord(1);
            }
            if (store != null) {
                store.closeRecordStore();
            }
            return;
        } catch (Exception ex) {
            // A failed write or read still closes the store.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
            return;
        }
    }

    /**
     * packed>>4 is a base offset and the low 4 bits are a byte count. The field starts at base +
     * index*count and is read low byte first. For example, packed 1602 (base 100, count 2) with
     * index 3 reads bytes 106 and 107. A start past the buffer gives 0.
     */
    public static int readPacked(int packed, int index) {
        int value = 0;
        int count = packed & 0xf;
        int start;
        if ((start = (packed >> 4) + index * count) >= 2256) {
            return 0;
        }
        int pos = start;
        int k = 0;
        while (pos < 2256) {
            if (k >= count) break;
            value |= (0xff & saveData[pos]) << (k << 3);
            pos++;
            k++;
        }
        return value;
    }

    /**
     * Does the reverse of readPacked. It stores the low count bytes of value, low byte first, and
     * drops the rest. With packed 1602 and index 3, value 0x1234 puts 0x34 in byte 106 and 0x12 in
     * byte 107. A start past the buffer writes nothing, and bytes that would run past its end are
     * cut off.
     */
    public static void writePacked(int value, int packed, int index) {
        int count = packed & 0xf;
        int start;
        if ((start = (packed >> 4) + index * count) >= 2256) {
            return;
        }
        int pos = start;
        int k = 0;
        while (pos < 2256) {
            if (k >= count) break;
            saveData[pos] = (byte) (0xff & value);
            value >>= 8;
            pos++;
            k++;
        }
    }
}
