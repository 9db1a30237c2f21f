import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.rules.ExternalResource;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Boots the game as the MIDlet does (new Gamelet, startApp) on MicroEmulator's J2SE device, then
 * drives it frame by frame: GameCanvas.paint into an off-screen 240x320 Image. As a JUnit rule it
 * boots before each test with an empty in-memory record store and stops the game after it.
 */
public class GameHarness extends ExternalResource {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;
    static final int LOADING_FRAMES = 100;

    private static Common emulator;
    private static volatile int destroyedCount;

    public Gamelet midlet;
    public GameCanvas canvas;
    public final Image screen;
    private int destroyedAtBoot;

    public GameHarness() {
        setUpDevice();
        screen = Image.createImage(240, 320);
    }

    /**
     * The device as org.microemu.app.Headless sets it up, except that its display component never
     * paints: the canvas thread's repaint() then draws nothing, and only the test paints frames.
     */
    private static synchronized void setUpDevice() {
        if (emulator != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new DisplayComponent() {
                public void addDisplayRepaintListener(DisplayRepaintListener l) {}
                public void removeDisplayRepaintListener(DisplayRepaintListener l) {}
                public MutableImage getDisplayImage() { return null; }
                public void repaintRequest(int x, int y, int w, int h) {}
            };
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return GameHarness.class.getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(context) {
            // The canvas thread ends with notifyDestroyed; the emulator would start its launcher.
            public void notifyDestroyed(MIDletContext midletContext) {
                destroyedCount++;
            }

            public void destroyMIDletContext(MIDletContext midletContext) {
            }
        };
        emulator.initParams(
                new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    protected void before() {
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        boot();
    }

    protected void after() {
        stop();
    }

    /** Stops the game and boots a new one on the same record store, as a phone restarting it. */
    public void reboot() {
        stop();
        boot();
    }

    /** Runs startApp and the loading screen; returns on the sound prompt (Main.state 7). */
    public void boot() {
        // Statics that a new GameCanvas and Main leave as the last game had them get the values
        // of a fresh start (a stale animCounter would keep the loading screen from ending).
        GameCanvas.musicVolume = 80;
        Main.nextState = Main.previousState = -1;
        Main.blinkPhase = Main.animCounter = Main.frameIndex = 0;
        MIDletBridge.setThreadMIDletContext(null);
        midlet = new Gamelet();
        MIDletBridge.setCurrentMIDlet(midlet);
        destroyedAtBoot = destroyedCount;
        midlet.startApp();
        canvas = midlet.canvas;
        // setCurrent's showNotify runs on the event thread; wait until it has run.
        final Object done = new Object();
        synchronized (done) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notifyAll();
                    }
                }
            });
            try {
                done.wait(5000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = 0; i < LOADING_FRAMES && Main.state != 7; i++) {
            frame();
        }
        if (Main.state != 7) {
            loadingFailed();
        }
    }

    /** Loading errors are swallowed by the loading screen; run its steps once more to show them. */
    private void loadingFailed() {
        String message = "loading did not reach the sound prompt in " + LOADING_FRAMES
                + " frames (Main.state " + Main.state + ")";
        try {
            Main main = new Main(canvas);
            main.initGame();
            main.loadResources();
        } catch (Throwable t) {
            throw new AssertionError(message + ": " + t, t);
        }
        throw new AssertionError(message);
    }

    /** Ends the canvas thread as the game's exit does, and waits for its notifyDestroyed. */
    public void stop() {
        GameCanvas.requestStop();
        long end = System.currentTimeMillis() + 5000;
        while (!destroyed() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        GameCanvas.stopMusic();
        if (!destroyed()) {
            throw new IllegalStateException("the canvas thread did not end");
        }
    }

    /** True once the canvas thread has ended and called notifyDestroyed. */
    public boolean destroyed() {
        return destroyedCount > destroyedAtBoot;
    }

    public void frame() {
        canvas.paint(screen.getGraphics());
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** One frame sees the key; then idle frames let a new screen pass its first frames. */
    public void press(int key, int idle) {
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
        frames(idle);
    }

    public void press(int key) {
        press(key, 4);
    }

    /** Answers the sound prompt with the given key and passes the title to the main menu. */
    public void toMainMenu(int soundAnswer) {
        press(soundAnswer);
        until("title", () -> Main.state == 0, 100);
        press('5');
        until("main menu", () -> Main.state == 2, 0);
    }

    /** From the main menu, whose cursor starts on new game without a save, to city 0. */
    public void newGame() {
        press(FIRE);
        until("city 0", () -> Main.state == 16 && Main.engine.mode == 16, 100);
    }

    /** Moves the city screen's cursor to the card slot and plays it. */
    public void playCard(int slot) {
        for (int i = 0; i < 8 && Main.engine.cityState.cursorRow != slot; i++) {
            press(Main.engine.cityState.cursorRow < slot ? RIGHT : LEFT);
        }
        press(FIRE);
    }

    /** Paints frames until the condition holds; fails after maxFrames. */
    public void until(String what, BooleanSupplier condition, int maxFrames) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == maxFrames) {
                throw new AssertionError(what + " not reached in " + maxFrames
                        + " frames (Main.state " + Main.state + ")");
            }
            frame();
        }
    }
}
