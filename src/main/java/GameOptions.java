import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The handset options, set for MicroEmulator's 176x220 phone, the soft keys and the music.
 */
final class GameOptions {

    /** True: hiding the canvas does not pause the game. */
    static boolean noAutoPause = false;
    /** True: every frame sleeps delayMillis instead of the adaptive wait. */
    static boolean fixedDelay = false;
    static int delayMillis = 45;
    /** True: run does one frame a call and posts itself again through callSerially. */
    static boolean yieldLoop = false;

    static boolean fixedScreen = false;
    static int fixedWidth = 176;
    static int fixedHeight = 220;
    static boolean useClip = false;
    static int clipMode = 0;
    static boolean useBackBuffer = false;

    static boolean showInfoLine = false;
    static boolean showSecondInfoLine = false;
    static boolean altSoftKeyLabel = false;
    static boolean useMenuTracks = false;
    static boolean vibrationToggleLocked = false;
    /** True: the Vibration item is left out of the options and the pause menu. */
    static boolean vibrationItemHidden = false;

    /** Set when the host pauses the MIDlet; the next painted frame pauses the game. */
    static boolean autoPause = false;

    static Player[] players;
    static int playing = -1;

    static boolean isAutoPause() {
        boolean pause = autoPause;
        autoPause = false;
        return pause;
    }

    /** The left soft key comes out as 1000, the right one as 1001, other codes unchanged. */
    static int translateKey(Canvas c, int keyCode) {
        if (keyCode == -6)
            return 1000;
        if (keyCode == -7)
            return 1001;
        return keyCode;
    }

    static void loadSounds(String[] files, boolean[] prefetch) {
        players = new Player[files.length];
        for (int i = 0; i < files.length; i++) {
            try {
                InputStream in = GameOptions.class.getResourceAsStream("/" + files[i]);
                players[i] = Manager.createPlayer(in, "audio/midi");
                players[i].realize();
                if (prefetch[i])
                    players[i].prefetch();
            } catch (Exception e) {
                players[i] = null;
            }
        }
    }

    /** Stops what plays and starts track index from its beginning, loopCount times (-1 for ever). */
    static void playSound(int index, int loopCount) {
        stopSound();
        if (players == null || index >= players.length || players[index] == null)
            return;
        try {
            players[index].setLoopCount(loopCount);
            players[index].setMediaTime(0);
            players[index].start();
            playing = index;
        } catch (Exception e) {
        }
    }

    static void stopSound() {
        if (playing < 0)
            return;
        try {
            players[playing].stop();
        } catch (Exception e) {
        }
        playing = -1;
    }
}
