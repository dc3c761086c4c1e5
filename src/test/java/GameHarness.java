import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator's headless mode, and drives its canvas by
 * phone key codes.
 */
final class GameHarness {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    private static GameCanvas canvas;

    static synchronized GameCanvas game() throws Exception {
        if (canvas == null) {
            Thread emulator = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "640", "360", "GameMidlet"});
                }
            });
            emulator.setDaemon(true);
            emulator.start();
            long end = System.currentTimeMillis() + 20000;
            while (canvas == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas) {
                    canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
                }
            }
            if (canvas == null) {
                throw new IllegalStateException("GameMidlet did not show its canvas");
            }
        }
        return canvas;
    }

    /** Presses and releases one key, a few frames apart. */
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Waits until the game is in the given state; false after the time-out. */
    static boolean waitFor(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (canvas.state != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return canvas.state == state;
    }
}
