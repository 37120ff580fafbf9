import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: starts the MIDlet as MicroEmulator's headless runner does and plays it by keys. */
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /** The record store lives here, so a second start reads what the first one wrote. */
    static final File HOME = new File("target/phone");

    static MIDlet midlet;
    static GameCanvas canvas;

    /** Starts the MIDlet anew; fresh drops the record store first. The last canvas's thread ends. */
    static GameCanvas start(boolean fresh) throws Exception {
        return start(fresh, "AppMain.jad");
    }

    /** Starts the MIDlet anew with the properties of the descriptor jad. */
    static GameCanvas start(boolean fresh, String jad) throws Exception {
        if (canvas != null) {
            // the last game ends: its thread, and the sounds it left looping
            ((Thread) get("gameThread")).interrupt();
            SoundPlayer sound = (SoundPlayer) get(null, "sound");
            if (sound != null) {
                sound.suspend();
            }
        }
        System.setProperty("user.home", HOME.getAbsolutePath());
        if (fresh) {
            delete(new File(HOME, ".microemulator"));
        }
        Field instance = GameCanvas.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad", jad,
                "AppMain"});
        for (int i = 0; i < 100 && (instance.get(null) == null || !(Boolean) get(instance.get(null), "running")); i++) {
            Thread.sleep(100);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) instance.get(null);
        return canvas;
    }

    /** From a fresh start through language (the first), sound prompt and splash to the main menu. */
    static void toMenu(boolean soundOn) throws Exception {
        start(true);
        fromLanguageToMenu(soundOn);
    }

    static void fromLanguageToMenu(boolean soundOn) throws Exception {
        waitScreen(2);
        press(LEFT_SOFT);
        waitScreen(16);
        press(soundOn ? LEFT_SOFT : RIGHT_SOFT);
        waitScreen(4);
        waitScreen(10);
        // the first paint starts the background wipe, which any key ends
        waitFor("the wipe", () -> get("wipeImage") != null);
        while (!(Boolean) get("wipeDone")) {
            press(Canvas.KEY_NUM0);
        }
    }

    /** From the menu into a game (item 0 Arrange, 1 Classic) until play starts. */
    static void play(int item) throws Exception {
        toMenu(false);
        if (item == 1) {
            press(action(Canvas.DOWN));
        }
        press(action(Canvas.FIRE));
        waitScreen(14);
        waitFor("play", () -> round() == 2);
    }

    /** Runs change on the test thread while the game thread sleeps between two frames. */
    static void betweenFrames(Condition change) throws Exception {
        Thread game = (Thread) get("gameThread");
        waitFor("the game thread to sleep", () -> {
            for (StackTraceElement frame : game.getStackTrace()) {
                if (!frame.getClassName().equals("java.lang.Thread")) {
                    return frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run");
                }
            }
            return false;
        });
        change.met();
    }

    /** Puts an actor (player or enemy) on the center of cell column, row. */
    static void place(int[] actor, int column, int row) {
        actor[1] = (column * 18 + 11) << 12;
        actor[2] = (row * 18 + 11) << 12;
    }

    /** Takes every door and every item but one through the game's own pickup rules. */
    static void takeAllButItem(int last) throws Exception {
        Class<?>[] types = {int.class, int.class, int.class};
        betweenFrames(() -> {
            int[][] items = (int[][]) get("ghosts");
            for (int n = 1; n < items.length; n++) {
                if (n != last && items[n][0] != 0) {
                    call("updateGame", types, 3, 0, n);
                }
            }
            int[][] doors = (int[][]) get("doors");
            for (int n = 1; n < doors.length; n++) {
                if (doors[n][0] != 0) {
                    call("updateGame", types, 6, 0, n);
                }
            }
            return true;
        });
    }

    /** Takes all but the item on 4,5, then walks onto it from the start. */
    static void clearBoard() throws Exception {
        takeAllButItem(11);
        hold(action(Canvas.LEFT), 1200);
    }

    static int action(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** Presses and releases a key, held for two frames. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 200);
    }

    static void hold(int keyCode, int ms) throws Exception {
        canvas.keyPressed(keyCode);
        Thread.sleep(ms);
        canvas.keyReleased(keyCode);
        Thread.sleep(200);
    }

    static int screen() {
        return ints("screenState")[0];
    }

    static int round() {
        return i("roundState");
    }

    /** Waits for the screen and the end of the frame that entered it. */
    static void waitScreen(int screen) throws Exception {
        waitFor("screen " + screen + " (now " + screen() + ")", () -> screen() == screen);
        betweenFrames(() -> true);
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (condition.met()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static Object get(String name) {
        return get(canvas, name);
    }

    static Object get(Object target, String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int i(String name) {
        return (Integer) get(name);
    }

    static int[] ints(String name) {
        return (int[]) get(name);
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas, value);
    }

    /** Calls one of the canvas's own methods. */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = GameCanvas.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(canvas, args);
    }

    static boolean current() {
        return Display.getDisplay(midlet).getCurrent() == canvas;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
