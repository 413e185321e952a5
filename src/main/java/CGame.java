/*
 * Starts the game canvas and holds the static helpers it calls. On the first startApp it shows a
 * new GameScreen and runs it either through callSerially or on a thread of its own. The helpers
 * cover integer trigonometry from cosTable, big-endian readers that throw at end of data, bank
 * loaders that fill GameScreen's sprite and animation arrays, PNG lookup with a fallback, a
 * single-record store for progress, and vibration that depends on the option. openImageBank must
 * run for a bank before loadImage or closeImageBank use it. loadRecords and saveRecords must keep
 * the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the host starts. Its static side holds the game state, the resource readers, the
 * image banks, the records and the vibration feedback that GameScreen calls.
 */
public class CGame extends MIDlet {

    /**
     * Set once, on the first startApp; later startApp calls see it non-null and treat the call as
     * a resume, and vibrate reaches the Display through it.
     */
    static CGame midlet;

    static int state;
    static int prevState;
    /** The address opened when the MIDlet ends, set by the buy screen. */
    static String exitUrl;
    /**
     * cos indexes this table with 0..180 only, so it needs at least 181 entries.
     */
    static short[] cosTable;

    /**
     * Shared by every random call.
     */
    static Random rnd = new Random();

    protected void startApp() {
        // The host calls startApp again after pauseApp, so only the first call may build a screen
        // and start a loop.
        if (midlet == null) {
            midlet = this;
            GameScreen screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            // With yieldLoop the screen's run is queued on the event thread through callSerially;
            // otherwise it gets a thread of its own.
            if (GameOptions.yieldLoop)
                Display.getDisplay(this).callSerially(screen);
            else
                new Thread(screen).start();
        } else {
            // The game paused itself in pauseApp; the next key resumes it.
            Display.getDisplay(this).setCurrent(GameScreen.instance);
        }
    }

    protected void pauseApp() {
        // Only a flag is set here; GameOptions.isAutoPause reads it once and clears it, so one
        // host pause pauses the game once.
        GameOptions.autoPause = true;
    }

    protected void destroyApp(boolean unconditional) {
        // 69 is the same value Host.stop writes into state to end the game loop; the music is then
        // stopped.
        state = 69;
        GameOptions.stopSound();
    }

    /** Ends the MIDlet from the game thread, opening exitUrl first when it is set. */
    void destroy() {
        // A failing platformRequest is swallowed, so destroyApp and notifyDestroyed still run.
        try {
            if (exitUrl != null)
                platformRequest(exitUrl);
        } catch (Exception e) {
        }
        destroyApp(true);
        notifyDestroyed();
    }

    // A short breather between loading steps.
    static void idle(int ms) {
        // The time is divided by ten, so idle(100) runs a gc and then sleeps 10 ms.
        freeMemory(ms / 10);
    }

    static void freeMemory(int ms) {
        System.gc();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static void recover() {
        System.gc();
    }

    // Called when a level starts loading: the menu's memory is given back, the program goes on.
    static void collectGarbage() {
        System.gc();
    }

    static boolean isMuted() {
        return false;
    }

    static int random(int n) {
        // The unsigned shift clears the sign bit, so the remainder falls in 0..n-1. For example,
        // nextInt -7 shifts to 2147483644, and with n = 10 the result is 4. An n of 0 throws
        // ArithmeticException.
        return (rnd.nextInt() >>> 1) % n;
    }

    // Degrees in, 256 for 1 out.
    static int cos(int a) {
        // The angle is reduced to 0..359, and cos(a) = cos(360 - a) then folds it into 0..180. For
        // example, -90 becomes 270 and then 90, and 200 becomes 160.
        a %= 360;
        if (a < 0)
            a += 360;
        if (a > 180)
            a = 360 - a;
        return cosTable[a];
    }

    static int sin(int a) {
        // Shifting by 90 degrees reuses the cosine table: sin(90) reads cosTable[0].
        return cos(a - 90);
    }

    static InputStream openResource(String name) {
        // The leading slash makes the name absolute from the root of the class path instead of
        // relative to the class's package.
        return CGame.class.getResourceAsStream("/" + name);
    }

    static void closeStream(InputStream in) {
        try {
            if (in != null)
                in.close();
        } catch (Exception e) {
        }
    }

    // Nothing is kept open between two level loads.
    static void resetLoader() {
    }

    static int read(InputStream in) {
        try {
            // End of stream and I/O errors both become the same RuntimeException, so callers need
            // no checks, but a short file aborts the whole load.
            int b = in.read();
            if (b >= 0)
                return b;
        } catch (Exception e) {
        }
        throw new RuntimeException("end of data");
    }

    static short readByte(InputStream in) {
        // The byte is unsigned, 0..255, widened to short.
        return (short) read(in);
    }

    static short readShort(InputStream in) {
        // The high byte comes first, and Java evaluates the left read before the right one. For
        // example, bytes 0xFF 0xFE give 0xFFFE, which casts to -2.
        return (short) (read(in) << 8 | read(in));
    }

    static int readInt(InputStream in) {
        // The mask stops the low half's sign extension from overwriting the high half. For
        // example, 0x0001 then 0xFFFF gives 131071; without the mask it would give -1.
        return readShort(in) << 16 | readShort(in) & 0xFFFF;
    }

    static void readFully(byte[] b, InputStream in) {
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) read(in);
    }

    static void skipBytes(int n, InputStream in) {
        // Each byte goes through read, so skipping past the end throws.
        while (n-- > 0)
            read(in);
    }

    static String readString(int n, InputStream in) {
        byte[] b = new byte[n];
        readFully(b, in);
        // The bytes are decoded with the platform's default encoding.
        return new String(b);
    }

    /**
     * Reads bank /r<id>.bin: u8 kind (1 = images drawn as runs, 0 = PNG images), u8 image count,
     * for kind 1 per image u8 width, u8 height, u8 groups and per group u8 palette index, u8 runs
     * and per run u8 x0, u8 x1, u8 y; then u8 animations and per animation u8 frames and per frame
     * u8 image, s16 dx, s16 dy, s16 duration.
     */
    static void openImageBank(int id) {
        // The arrays are indexed bank, image, group, run. For kind 0 only the width and height
        // arrays are sized here, and loadImage fills them later. spriteImages[id] gets n empty
        // slots in either case.
        InputStream in = openResource("r" + id + ".bin");
        int kind = readByte(in);
        int n = readByte(in);
        GameScreen.spriteImages[id] = new Image[n];
        GameScreen.spriteWidths[id] = new short[n];
        GameScreen.spriteHeights[id] = new short[n];
        // Any kind other than 1 carries no per-image data, so the next byte is the animation
        // count.
        if (kind == 1) {
            GameScreen.runGroupCounts[id] = new byte[n];
            GameScreen.runGroupColorIndices[id] = new byte[n][];
            GameScreen.runCounts[id] = new short[n][];
            GameScreen.runStartX[id] = new byte[n][][];
            GameScreen.runEndX[id] = new byte[n][][];
            GameScreen.runY[id] = new byte[n][][];
            for (int j = 0; j < n; j++) {
                GameScreen.spriteWidths[id][j] = readByte(in);
                GameScreen.spriteHeights[id][j] = readByte(in);
                int groups = readByte(in);
                GameScreen.runGroupCounts[id][j] = (byte) groups;
                GameScreen.runGroupColorIndices[id][j] = new byte[groups];
                GameScreen.runCounts[id][j] = new short[groups];
                GameScreen.runStartX[id][j] = new byte[groups][];
                GameScreen.runEndX[id][j] = new byte[groups][];
                GameScreen.runY[id][j] = new byte[groups][];
                for (int g = 0; g < groups; g++) {
                    GameScreen.runGroupColorIndices[id][j][g] = (byte) readByte(in);
                    int runs = readByte(in);
                    GameScreen.runCounts[id][j][g] = (short) runs;
                    GameScreen.runStartX[id][j][g] = new byte[runs];
                    GameScreen.runEndX[id][j][g] = new byte[runs];
                    GameScreen.runY[id][j][g] = new byte[runs];
                    for (int r = 0; r < runs; r++) {
                        GameScreen.runStartX[id][j][g][r] = (byte) readByte(in);
                        GameScreen.runEndX[id][j][g][r] = (byte) readByte(in);
                        GameScreen.runY[id][j][g][r] = (byte) readByte(in);
                    }
                }
            }
        }
        int anims = readByte(in);
        GameScreen.animationCounts[id] = (short) anims;
        GameScreen.animationFrameCounts[id] = new short[anims];
        GameScreen.animationFrameImages[id] = new short[anims][];
        GameScreen.animationFrameOffsetX[id] = new short[anims][];
        GameScreen.animationFrameOffsetY[id] = new short[anims][];
        GameScreen.animationFrameDurations[id] = new short[anims][];
        for (int a = 0; a < anims; a++) {
            int frames = readByte(in);
            GameScreen.animationFrameCounts[id][a] = (short) frames;
            GameScreen.animationFrameImages[id][a] = new short[frames];
            GameScreen.animationFrameOffsetX[id][a] = new short[frames];
            GameScreen.animationFrameOffsetY[id][a] = new short[frames];
            GameScreen.animationFrameDurations[id][a] = new short[frames];
            for (int f = 0; f < frames; f++) {
                GameScreen.animationFrameImages[id][a][f] = readByte(in);
                // Offsets and durations are signed 16-bit values, so negative offsets are allowed.
                GameScreen.animationFrameOffsetX[id][a][f] = readShort(in);
                GameScreen.animationFrameOffsetY[id][a][f] = readShort(in);
                GameScreen.animationFrameDurations[id][a][f] = readShort(in);
            }
        }
        closeStream(in);
    }

    /** Image j of a bank, in the colours of the given group where the bank has them. */
    static Image loadImage(int group, int id, int j) {
        Image img;
        try {
            // The group-specific file is tried first, then group 0, so r3_2_5.png falls back to
            // r3_0_5.png. When both are missing, the exception names the group-0 file.
            img = Image.createImage("/r" + id + "_" + group + "_" + j + ".png");
        } catch (Exception e) {
            try {
                img = Image.createImage("/r" + id + "_0_" + j + ".png");
            } catch (Exception e2) {
                throw new RuntimeException("r" + id + "_0_" + j + ".png");
            }
        }
        // The stored size is overwritten with the real image size, so openImageBank must already
        // have sized these arrays for the bank.
        GameScreen.spriteWidths[id][j] = (short) img.getWidth();
        GameScreen.spriteHeights[id][j] = (short) img.getHeight();
        return img;
    }

    static void closeImageBank(int id) {
        // Only the loaded flag changes; the arrays were filled by openImageBank.
        GameScreen.bankLoaded[id] = true;
    }

    static void unloadResource(int id, boolean images) {
        // With images false the pictures are kept and only the flag is cleared.
        if (images)
            GameScreen.spriteImages[id] = null;
        GameScreen.bankLoaded[id] = false;
    }

    /** Loads the resident resource: the player cube of bank 0, and the records. */
    static void initialize(int id) {
        // The bank is read and marked loaded before the records are read.
        openImageBank(id);
        closeImageBank(id);
        loadRecords();
    }

    // One record per level file.
    static final int LEVELS = GameScreen.levelFileNames.length;

    static void loadRecords() {
        // The arrays are replaced on every call. With no record, or a read that fails part-way,
        // they keep zeros from the failure point on, and unlockedLevels and currentLevel keep
        // their earlier values.
        GameScreen.bestTimes = new int[LEVELS];
        GameScreen.bestStarCounts = new int[LEVELS];
        GameScreen.bestRanks = new int[LEVELS];
        try {
            RecordStore rs = RecordStore.openRecordStore("records", true);
            try {
                // Record ID 1 is the first ID a new store hands out, and saveRecords adds a record
                // only while the store is empty.
                if (rs.getNumRecords() > 0) {
                    // The layout is two ints, three ints per level, then one byte, for 9 +
                    // 12·LEVELS bytes in all; with 10 levels that is 129 bytes.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    GameScreen.unlockedLevels = in.readInt();
                    GameScreen.currentLevel = in.readInt();
                    for (int i = 0; i < LEVELS; i++) {
                        GameScreen.bestTimes[i] = in.readInt();
                        GameScreen.bestStarCounts[i] = in.readInt();
                        GameScreen.bestRanks[i] = in.readInt();
                    }
                    GameScreen.vibrationOn = in.readByte();
                }
            } finally {
                // The store is closed even when a read throws, and the outer catch then drops the
                // error.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    static void saveRecords() {
        try {
            // The write order mirrors loadRecords field by field; changing one without the other
            // shifts every later value.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(GameScreen.unlockedLevels);
            out.writeInt(GameScreen.currentLevel);
            for (int i = 0; i < LEVELS; i++) {
                out.writeInt(GameScreen.bestTimes[i]);
                out.writeInt(GameScreen.bestStarCounts[i]);
                out.writeInt(GameScreen.bestRanks[i]);
            }
            out.writeByte(GameScreen.vibrationOn);
            byte[] b = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("records", true);
            try {
                // An existing record is overwritten in place, so the store never holds more than
                // one record.
                if (rs.getNumRecords() > 0)
                    rs.setRecord(1, b, 0, b.length);
                else
                    rs.addRecord(b, 0, b.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Vibration feedback, given only while the Vibration option is on.
    static void vibrate(int ms) {
        // Only the exact value 1 enables vibration.
        if (GameScreen.vibrationOn == 1)
            Display.getDisplay(midlet).vibrate(ms);
    }

    static void playImpact(int ms) {
        vibrate(ms);
    }

    static void playVibration(int ms) {
        vibrate(ms);
    }

    static void flushEffects() {
        // A duration of 0 stops any running vibration; the Vibration option is not consulted here.
        Display.getDisplay(midlet).vibrate(0);
    }

    static void stopVibration() {
        flushEffects();
    }
}
