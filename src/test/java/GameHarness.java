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

    /** The running game; a new one where the last was destroyed. */
    static synchronized GameCanvas game() throws Exception {
        if (canvas == null || canvas.quitRequested) {
            canvas = null;
            Thread emulator = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "640", "360", "GameMidlet", "--propertiesjad", "GameMidlet.jad"});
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

    /** A newly started game, showing its first logo. */
    static synchronized GameCanvas fresh() throws Exception {
        if (canvas != null && !canvas.quitRequested) {
            canvas.midlet.destroy();
        }
        return game();
    }

    /** The game on its main menu (333), booted through the music prompt and the opening first. */
    static synchronized GameCanvas menu() throws Exception {
        game();
        if (canvas.state == 111 || canvas.state == 222) {
            waitFor(222, 15000);
            press(RIGHT_SOFT);
        }
        if (canvas.state == 112 || canvas.state == 1121) {
            waitFor(1121, 15000);
            press('0');
            press('0');
        }
        if (canvas.state != 333 && (Boolean) field(canvas, "transitionForward")) {
            // in a level: quit the way the pause menu does (999, then the reset 1123)
            canvas.queuedState = 1123;
            canvas.changeState(999, true);
            waitFor(333, 20000);
        }
        if (!waitFor(333, 1000)) {
            canvas.state = 333;
        }
        return canvas;
    }

    /** Runs one main menu option by moving the cursor to it and confirming. */
    static GameCanvas select(int option) throws Exception {
        GameCanvas game = menu();
        while (((short[]) field(game, "activeOptions"))[(Short) field(game, "menuCursor")] != option) {
            press(DOWN);
        }
        press(FIRE);
        return game;
    }

    /** Presses and releases one key, a few frames apart. */
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Reads or writes a private field of the game's own classes. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /**
     * Loads a level with menuCursor 0, as the hidden level select (1129) does: from a menu through
     * the loader 444, from play through the fade-out 999 as the pause menu does. Step 34 is past
     * every stage's story, so no opening dialog holds the level up, and saving is allowed.
     * Returns once loading and the fade-in are over.
     */
    static GameCanvas play(int level) throws Exception {
        GameCanvas game = canvas == null || canvas.quitRequested || canvas.state < 333 || canvas.state == 1121 ? menu() : canvas;
        while (game.state == 444 || game.state == 999 || game.state == 1123) {
            Thread.sleep(20);
        }
        // the state reached runs a frame or two first
        Thread.sleep(200);
        game.stageTrigger.stepIndex = 34;
        set(game, "menuCursor", (short) 0);
        if ((Boolean) field(game, "transitionForward")) {
            game.queuedState = 0;
            game.pendingLevel = (short) level;
            game.changeState(999, true);
        } else {
            game.levelIndex = (short) level;
            game.changeState(444, true);
        }
        long end = System.currentTimeMillis() + 20000;
        while ((game.state == 444 || game.state == 999) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        return game;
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
