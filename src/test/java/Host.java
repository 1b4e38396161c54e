import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the MIDlet in headless MicroEmulator, the way the phone starts it, and drives it as a
 * player does. The jar's manifest is handed to the host as the MIDlet's descriptor.
 */
public class Host {
    static final int LEFT_SOFT = -6;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    /** Milliseconds that Display.vibrate was asked for, added up. */
    static int vibrated;

    MainMidlet midlet;
    GameScreen screen;
    Image buffer = Image.createImage(176, 176);

    /** A new emulator with empty memory record stores. */
    static Host start() throws Exception {
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        if (previous instanceof MainMidlet) {
            // Ends the last test's MIDlet while its emulator is still the host, so that it saves
            // into its own record stores.
            ((Common) MIDletBridge.getMicroEmulator()).notifyDestroyed(MIDletBridge.getMIDletContext(previous));
        }
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--propertiesjad", descriptor(), "MainMidlet"});
        countVibrations();
        return current();
    }

    /** Starts the MIDlet again in the same emulator, keeping its record stores. */
    static Host restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return current();
    }

    /** Starts the MIDlet again on record stores that refuse every write, as on a full phone. */
    static Host restartOnFullStorage() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(org.microemu.util.RecordStoreImpl store) {
                return 0;
            }
        });
        return restart();
    }

    static Host current() {
        Host host = new Host();
        host.midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        host.screen = host.midlet.gameCanvas;
        return host;
    }

    static String descriptor() throws Exception {
        File file = File.createTempFile("midlet", ".jad");
        file.deleteOnExit();
        JarFile jar = new JarFile(System.getProperty("midlet.jar"));
        InputStream in = jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF"));
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        out.close();
        jar.close();
        return file.getPath();
    }

    static void countVibrations() {
        final Device device = DeviceFactory.getDevice();
        if (Proxy.isProxyClass(device.getClass())) {
            return;
        }
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("vibrate")) {
                    vibrated += ((Integer) args[0]).intValue();
                }
                return method.invoke(device, args);
            }
        }));
    }

    Displayable shown() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the host shows the given screen; Display.setCurrent takes effect later. */
    void sees(final Displayable screen) throws Exception {
        waitFor(new Check() {
            public boolean done() {
                return shown() == screen;
            }
        });
    }

    Form form() throws Exception {
        waitFor(new Check() {
            public boolean done() {
                return shown() instanceof Form;
            }
        });
        return (Form) shown();
    }

    boolean running() {
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        return current == midlet;
    }

    /** Waits until the splash and loading are over, then presses a key for the main menu. */
    void toMenu() throws Exception {
        waitFor(new Check() {
            public boolean done() {
                return midlet.gameStarted || midlet.gameDataLoaded && screen.loadStep == 0;
            }
        });
        tap(FIRE);
        waitFor(new Check() {
            public boolean done() {
                return midlet.mainMenu != null && shown() == midlet.mainMenu;
            }
        });
    }

    /** Picks a main menu entry by its label, as the host does for an IMPLICIT list. */
    void menu(String label) {
        for (int i = 0; i < midlet.mainMenu.size(); ++i) {
            if (midlet.mainMenu.getString(i).equals(label)) {
                midlet.mainMenu.setSelectedIndex(i, true);
                midlet.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, midlet.mainMenu);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** New game from the menu; the test drives the frames from then on. */
    void play(String label) throws Exception {
        menu(label);
        stopLoop();
    }

    void stopLoop() throws Exception {
        Thread loop = screen.gameThread;
        screen.pauseGame();
        if (loop != null) {
            loop.join();
        }
    }

    void tap(int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    /** Holds a key over one frame, then lets it go and runs another. */
    void key(int key) {
        screen.keyPressed(key);
        frames(1);
        screen.keyReleased(key);
        frames(1);
    }

    /** Runs frames as the game loop does: the logic, then a paint into the screen buffer. */
    void frames(int count) {
        for (int i = 0; i < count; ++i) {
            screen.updateFrame(50);
            screen.paint(buffer.getGraphics());
        }
    }

    /** The colour that the last paint left at x, y. */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The colour at x, y of the canvas in the host's own display, which the host paints into. */
    static int shownPixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        int[] rgb = new int[1];
        display.getDisplayImage().getRGB(rgb, 0, 1, display.getDisplayPaintable().x + x, display.getDisplayPaintable().y + y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Runs frames until the game reaches the mode. */
    void until(int mode) {
        for (int i = 0; screen.mode != mode; ++i) {
            check(i < 20, "mode " + mode);
            frames(1);
        }
    }

    /** Runs frames until the column bar waits for the player (mode 3), skipping dialogues. */
    void settle() {
        for (int i = 0; i < 50 && (screen.mode != 3 || screen.inputBuffer.length() > 0 || screen.scriptRunning); ++i) {
            if (screen.mode == 10 || screen.mode == 28) {
                key(Canvas.KEY_NUM3);
            } else {
                frames(1);
            }
        }
    }

    /** Moves to the column of the given slot and picks the entry with the given text. */
    void pick(int slot, String entry) {
        for (int i = 0; screen.selectedSlot != slot; ++i) {
            check(i < 6, "column " + slot);
            key(RIGHT);
        }
        key(FIRE);
        frames(1);
        for (int i = 0; !screen.optionTexts[screen.selectedIndex].toString().equals(entry); ++i) {
            check(i < screen.optionTotal, "entry " + entry);
            key(DOWN);
        }
        key(FIRE);
        frames(2);
    }

    void check(boolean condition, String what) {
        if (!condition) {
            throw new AssertionError("cannot reach " + what + " in mode " + screen.mode + ", column " + screen.selectedSlot);
        }
    }

    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    interface Check {
        boolean done();
    }
}
