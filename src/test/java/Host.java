import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the packaged MIDlet suite in MicroEmulator the way the host does, and reaches the game's
 * classes through the MIDlet's class loader, where its resources are found.
 */
class Host {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The phone, recording what the game asks it to vibrate. */
    public static class Phone extends J2SEDevice {
        static final List<Integer> vibrations = new ArrayList<Integer>();

        public boolean vibrate(int duration) {
            vibrations.add(duration);
            return true;
        }
    }

    MIDlet midlet;
    Common emulator;
    String jad;

    /** Starts target/cube.jad, with the given lines added to the JAD, record stores in memory. */
    static Host start(String... jadLines) throws Exception {
        String jad = "target/cube.jad";
        if (jadLines.length > 0) {
            File f = new File("target/test-" + System.nanoTime() + ".jad");
            FileWriter w = new FileWriter(f);
            w.write(new String(java.nio.file.Files.readAllBytes(new File(jad).toPath()), "UTF-8").trim() + "\n");
            for (String l : jadLines)
                w.write(l + "\n");
            w.close();
            jad = f.getPath();
        }
        return start(jad, null);
    }

    static Host start(String jad, RecordStoreManager records) throws Exception {
        Host h = new Host();
        h.jad = jad;
        Headless headless = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        h.emulator = (Common) f.get(headless);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add(new File(jad).toURI().toString());
        h.emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), Phone.class);
        if (records != null)
            h.emulator.setRecordStoreManager(records);
        h.emulator.initMIDlet(true);
        h.midlet = MIDletBridge.getCurrentMIDlet();
        return h;
    }

    /** Ends this run of the MIDlet and starts the suite again with the same record stores. */
    Host restart() throws Exception {
        RecordStoreManager records = emulator.getRecordStoreManager();
        stop();
        return start(jad, records);
    }

    /** Ends the game loop as the Exit item does. */
    void stop() throws Exception {
        set("CGame", "state", 69);
        Thread.sleep(300);
    }

    Class<?> game(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Object get(String cls, String field) throws Exception {
        Field f = game(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    void set(String cls, String field, Object value) throws Exception {
        Field f = game(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    int state() throws Exception {
        return getInt("CGame", "state");
    }

    /** Waits until CGame.state is s, then for the frame that prepares it, failing after the timeout. */
    void waitState(int s, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != s) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + state() + ", expected " + s);
            Thread.sleep(10);
        }
        frames(2);
    }

    /** Waits until the game loop has run n more frames. */
    void frames(int n) throws Exception {
        int end = getInt("GameScreen", "frameNumber") + n;
        long limit = System.currentTimeMillis() + 20000;
        while (getInt("GameScreen", "frameNumber") < end) {
            if (System.currentTimeMillis() > limit)
                throw new AssertionError("the game loop stopped in state " + state());
            Thread.sleep(5);
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** A key press and release, as the phone's keypad sends them. */
    void press(int keyCode) throws Exception {
        hold(keyCode, 1);
    }

    /** Holds a key down for n frames, then lets it go. */
    void hold(int keyCode, int n) throws Exception {
        display().keyPressed(keyCode);
        frames(n);
        display().keyReleased(keyCode);
        frames(2);
    }

    /** From the sound prompt: music off, main menu, Play, New game, and play starts on level 1. */
    void newGame() throws Exception {
        waitState(13, 20000);
        press(LEFT_SOFT);
        waitState(2, 5000);
        press(FIRE);
        waitState(4, 5000);
        press(FIRE);
        waitState(3, 20000);
    }

    /** Presses a key that ends the game, and waits until the MIDlet has called notifyDestroyed. */
    void pressToEnd(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        long end = System.currentTimeMillis() + 5000;
        while (!f.getBoolean(midlet)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not end, state " + state());
            Thread.sleep(10);
        }
    }
}
