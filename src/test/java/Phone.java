import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;

/**
 * Test harness: starts the real MIDlet in MicroEmulator, in this JVM, without a window and with
 * RecordStores in memory; presses keys through the canvas and reads GameState's static fields. The
 * MIDlet's classes live in MicroEmulator's class loader, so they are reached by reflection.
 */
final class Phone {
    static final int OK = -6, BACK = -7, FIRE = '5', UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6';

    final MIDlet midlet;
    final Class<?> game;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.game = midlet.getClass().getClassLoader().loadClass("GameState");
    }

    private static Phone running;

    /**
     * Starts a fresh MIDlet (fresh class loader, so fresh static state) with empty RecordStores,
     * after ending the one a previous test started.
     */
    static Phone start() throws Exception {
        if (running != null) {
            running.stop();
        }
        Headless.main(new String[] {"--rms", "memory", "SolitaireMidlet"});
        running = new Phone(MIDletBridge.getCurrentMIDlet());
        return running;
    }

    /** Ends the MIDlet as the phone does when the application is closed (destroyApp). */
    void stop() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        // The game's thread ends and calls notifyDestroyed, which must be over before the next start.
        Thread.sleep(500);
        running = null;
    }

    /**
     * Ends the MIDlet and starts it again with the RecordStores it left, as when the phone runs
     * the application a second time. The stores are handed over before the game reads them.
     */
    Phone restart() throws Exception {
        RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
        stop();
        Phone next = start();
        Field kept = stores.getClass().getDeclaredField("recordStores");
        kept.setAccessible(true);
        kept.set(MIDletBridge.getRecordStoreManager(), kept.get(stores));
        return next;
    }

    Object canvas() {
        return Display.getDisplay(midlet).getCurrent();
    }

    int getInt(String field) throws Exception {
        return ((Number) field(field).get(null)).intValue();
    }

    Object get(String field) throws Exception {
        return field(field).get(null);
    }

    void set(String field, Object value) throws Exception {
        field(field).set(null, value);
    }

    private Field field(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object call(String method, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas(), args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Presses and releases a key (a MIDP key code, e.g. Canvas.KEY_NUM5 or -6 for the left soft key), one frame apart. */
    void press(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        Thread.sleep(120);
        call("keyReleased", keyCode);
        Thread.sleep(120);
    }

    /** Waits until the game mode is the one given; false after the timeout. */
    boolean waitForMode(int mode, long millis) throws Exception {
        return waitFor("gameMode", Integer.valueOf(mode), millis);
    }

    /** Waits until a static field of GameState holds the value given; false after the timeout. */
    boolean waitFor(String field, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (value.equals(get(field))) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Waits until the menu on screen takes input, then picks the line given (0 is the first). */
    void pick(int line) throws Exception {
        if (!waitFor("fireKeyDown", Boolean.TRUE, 10000)) {
            throw new AssertionError("menu does not take input in mode " + getInt("gameMode"));
        }
        while (getInt("cursorRow") != line) {
            press(getInt("cursorRow") < line ? DOWN : UP);
        }
        press(FIRE);
    }
}
