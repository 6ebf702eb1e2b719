import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ConcurrentModificationException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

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
     * after ending the one a previous test started. Its application properties come from the suite's
     * JAD beside pom.xml (a path MicroEmulator resolves against the working directory, the project
     * root under Maven).
     */
    static Phone start() throws Exception {
        if (running != null) {
            running.stop();
        }
        Headless.main(new String[] {"--rms", "memory", "SolitaireMidlet", "--propertiesjad", "solitaire-midlet.jad"});
        running = new Phone(MIDletBridge.getCurrentMIDlet());
        return running;
    }

    /** Ends the MIDlet as the phone does when the application is closed (destroyApp). */
    void stop() throws Exception {
        // The game's thread, as it ends, removes the MIDlet's context too (notifyDestroyed), and
        // MicroEmulator's map of contexts is not thread-safe: a removal that met it is tried again.
        for (boolean done = false; !done; ) {
            try {
                if (MIDletBridge.getMIDletContext(midlet) != null) {
                    MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
                    MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
                }
                done = true;
            } catch (ConcurrentModificationException beside) {
                Thread.sleep(20);
            }
        }
        // The game's thread ends (its run loop drops the key buffers on the way out) and calls
        // notifyDestroyed, which must be over before the next start.
        for (int i = 0; i < 500 && get("soundData") != null; i++) {
            Thread.sleep(20);
        }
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
        return callIn("GameState", method, args);
    }

    /**
     * Calls a static method (or the canvas's own) of one of the program's classes, between two
     * frames (on the thread that paints), and returns its result.
     */
    Object callIn(final String className, final String method, final Object... args) throws Exception {
        final Object[] result = new Object[2];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    result[0] = invoke(className, method, args);
                    result[1] = Boolean.TRUE;
                } catch (Exception e) {
                    result[1] = e;
                }
            }
        });
        for (int i = 0; i < 500 && result[1] == null; i++) {
            Thread.sleep(10);
        }
        if (result[1] instanceof Exception) {
            throw (Exception) result[1];
        }
        return result[0];
    }

    /** Calls the method now, on the calling thread. */
    private Object invoke(String className, String method, Object... args) throws Exception {
        Class<?> c = game.getClassLoader().loadClass(className);
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas(), args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Presses a key (a MIDP key code, e.g. Phone.FIRE, or -6 for the left soft key) for one frame:
     * the release waits on the painting thread, queued again behind each event, until one frame has
     * been drawn with the key down, so that no second frame sees it held however slow this thread is.
     */
    void press(final int keyCode) throws Exception {
        final Display display = Display.getDisplay(midlet);
        final Object[] released = new Object[1];
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    final int frame = getInt("frameCount");
                    final long end = System.currentTimeMillis() + 2000;
                    invoke("GameState", "keyPressed", Integer.valueOf(keyCode));
                    display.callSerially(new Runnable() {
                        public void run() {
                            try {
                                if (getInt("frameCount") == frame && System.currentTimeMillis() < end) {
                                    display.callSerially(this);
                                    return;
                                }
                                invoke("GameState", "keyReleased", Integer.valueOf(keyCode));
                                released[0] = Boolean.TRUE;
                            } catch (Exception e) {
                                released[0] = e;
                            }
                        }
                    });
                } catch (Exception e) {
                    released[0] = e;
                }
            }
        });
        for (int i = 0; i < 500 && released[0] == null; i++) {
            Thread.sleep(5);
        }
        if (released[0] instanceof Exception) {
            throw (Exception) released[0];
        }
        nextFrame();
    }

    /** Waits until the game has drawn one more frame. */
    void nextFrame() throws Exception {
        int frame = getInt("frameCount");
        for (int i = 0; i < 100 && getInt("frameCount") == frame; i++) {
            Thread.sleep(5);
        }
    }

    /**
     * From the main menu, opens free play, puts the grid's cursor on the game given (0 to 16) and
     * confirms it, declines the tutorial if it is offered, and waits for the deal.
     */
    void startGame(int gameNumber) throws Exception {
        pick(1);
        if (!waitForMode(19, 20000) || !waitFor("fireKeyDown", Boolean.TRUE, 10000)) {
            throw new AssertionError("no free-play grid, mode " + getInt("gameMode"));
        }
        set("cursorRow", Integer.valueOf(gameNumber));
        press(FIRE);
        long end = System.currentTimeMillis() + 30000;
        while (getInt("gameMode") != 32 && System.currentTimeMillis() < end) {
            if (getInt("gameMode") == 33) {
                pick(1);
            }
            Thread.sleep(50);
        }
    }

    /** The first record of a RecordStore the MIDlet keeps, or null when there is none. */
    byte[] record(String name) throws Exception {
        try {
            RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore(name, false);
            try {
                if (store.getNumRecords() == 0) {
                    return null;
                }
                return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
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

    /**
     * Waits until a MIDlet that ends by itself (notifyDestroyed) is gone, and forgets it: the next
     * start has nothing to end.
     */
    void ended() throws Exception {
        for (int i = 0; i < 250 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(500);
        running = null;
    }
}
