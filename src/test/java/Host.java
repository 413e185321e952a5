import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the packaged MIDlet suite in MicroEmulator the way the host does, and reaches the game's
 * classes through the MIDlet's class loader, where its resources are found.
 */
class Host {

    static final String JAD = "target/cube.jad";

    MIDlet midlet;
    Common emulator;

    /** Starts the suite of target/cube.jad, with extra JAD lines if any, and the record stores in dir. */
    static Host start(String rmsDir, String... jadLines) throws Exception {
        String jad = JAD;
        if (jadLines.length > 0) {
            File f = new File("target/test-" + System.nanoTime() + ".jad");
            FileWriter w = new FileWriter(f);
            w.write(new String(java.nio.file.Files.readAllBytes(new File(JAD).toPath()), "UTF-8"));
            for (String l : jadLines)
                w.write(l + "\n");
            w.close();
            jad = f.getPath();
        }
        Host h = new Host();
        MIDletBridge.setCurrentMIDlet(null);
        Headless headless = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        h.emulator = (Common) f.get(headless);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add(rmsDir == null ? "memory" : "file");
        args.add(new File(jad).toURI().toString());
        h.emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        h.emulator.initMIDlet(true);
        h.midlet = MIDletBridge.getCurrentMIDlet();
        return h;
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

    /** Waits until CGame.state is s, failing after the timeout. */
    void waitState(int s, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != s) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + state() + ", expected " + s);
            Thread.sleep(20);
        }
    }

    /** A key press and release, as the phone's keypad sends them, then two frames' time. */
    void press(int keyCode) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        d.keyPressed(keyCode);
        Thread.sleep(60);
        d.keyReleased(keyCode);
        Thread.sleep(100);
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
}
