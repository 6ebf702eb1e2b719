/*
 * Drives a free-play deal of game 0 through Phone: BACK during play opens the pause menu (mode
 * 24), its lines open yes/no dialogs (mode 33, their type read from lastState), and the tests then
 * check records, modes and the board. Saved games are checked across a restart that keeps the
 * RecordStores, reset is checked against every record it must clear, and exit is checked against
 * the run loop ending. Further tests drive hideNotify/showNotify, a held touch on the HUD pause
 * button, and pauseApp/startApp.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The pause menu of a deal (24) and its dialogs (33), the saved game across runs, reset, exit, hide/show. */
public class PauseTest {
    /** Waits for the menu of the mode given to be set up, then picks the line given. */
    static void menu(Phone phone, int mode, int line) throws Exception {
        // The failure message carries gameMode, lastState, fireKeyDown and queueSelected, so a
        // wrong mode shows where the game stopped.
        assertTrue("mode " + mode + ", not " + phone.getInt("gameMode") + " " + phone.getInt("lastState") + " " + phone.get("fireKeyDown") + " " + phone.getInt("queueSelected"), phone.waitForMode(mode, 20000));
        // Two drawn frames are let pass after the mode changes, before pick waits for fireKeyDown
        // and moves the cursor.
        phone.nextFrame();
        phone.nextFrame();
        phone.pick(line);
    }

    /** Answers the yes/no dialog of the type given: line 0 yes, 1 no. */
    static void answer(Phone phone, int dialog, int line) throws Exception {
        // Dialogs share mode 33, so the dialog type is told apart by lastState before the line is
        // picked.
        assertTrue("dialog " + dialog, phone.waitFor("lastState", Integer.valueOf(dialog), 20000));
        menu(phone, 33, line);
    }

    /** A free-play deal of game 0 in play, its pause menu open and the line given picked. */
    static Phone pauseAndPick(int line) throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.startGame(0);
        assertTrue("play", phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
        phone.press(Phone.BACK);
        menu(phone, 24, line);
        return phone;
    }

    /**
     * Returns the field's own array, not a copy; in the resume test the dealt array belongs to the
     * ended run's class loader, so the new run cannot change it.
     */
    static short[][] board(Phone phone) throws Exception {
        return (short[][]) phone.get("board");
    }

    @Test
    public void saveAndQuitThenResumeAfterARestart() throws Exception {
        Phone phone = pauseAndPick(5);
        short[][] dealt = board(phone);
        // Dialogs 6 and 7 both answered yes lead to the main menu (13) with the deal stored in
        // pso3fpsg.
        answer(phone, 6, 0);
        answer(phone, 7, 0);
        assertTrue("main menu", phone.waitForMode(13, 20000));
        assertNotNull("saved game", phone.record("pso3fpsg"));

        phone = phone.restart();
        assertTrue(phone.waitForMode(33, 30000));
        phone.pick(0);
        assertTrue(phone.waitForMode(12, 30000));
        phone.press(Phone.FIRE);
        menu(phone, 13, 1);
        assertTrue("free play", phone.waitForMode(19, 20000));
        // defaultRow 0 puts the grid on the saved game; cursorRow is then set to 0 directly before
        // FIRE.
        assertEquals("the grid marks the saved game", 0, phone.getInt("defaultRow"));
        assertTrue(phone.waitFor("fireKeyDown", Boolean.TRUE, 10000));
        phone.set("cursorRow", Integer.valueOf(0));
        phone.press(Phone.FIRE);
        answer(phone, 21, 0);
        assertTrue("resumed", phone.waitForMode(32, 20000) && phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
        // Two frames let the resumed deal be drawn before its board is read.
        phone.nextFrame();
        phone.nextFrame();
        short[][] resumed = board(phone);
        assertEquals(dealt.length, resumed.length);
        for (int i = 0; i < dealt.length; i++) {
            assertArrayEquals("column " + i, dealt[i], resumed[i]);
        }
        // Resuming removes the record, so a second run starts no saved game.
        assertNull("a save is resumed once", phone.record("pso3fpsg"));
    }

    @Test
    public void resetAllDataClearsTheRecords() throws Exception {
        Phone phone = pauseAndPick(5);
        answer(phone, 6, 0);
        answer(phone, 7, 0);
        menu(phone, 13, 8);
        // flagBytes[449] is 1 before the reset, so the zero checked afterwards in pso[449] shows
        // the reset cleared it.
        assertEquals("tutorial of game 0 seen", 1, ((byte[]) phone.get("flagBytes"))[449]);
        menu(phone, 20, 5);
        answer(phone, 20, 0);
        assertTrue("message", phone.waitForMode(35, 20000));
        for (String name : new String[] {"pso3fpsg", "pso3wtsg", "pso3fqply", "drtd", "dr"}) {
            assertNull(name, phone.record(name));
        }
        assertEquals("progress cleared", 0, phone.record("pso")[449]);
        // Achievements must come back as 36 zero bytes, not as a missing record.
        assertArrayEquals(new byte[36], phone.record("Achievements"));
    }

    @Test
    public void exitFromThePauseMenuSavesAndStops() throws Exception {
        Phone phone = pauseAndPick(6);
        answer(phone, 0, 0);
        // Polls up to 500 times 20 ms, 10 s, for the run loop to drop soundData on its way out, as
        // Phone.stop does.
        for (int i = 0; i < 500 && phone.get("soundData") != null; i++) {
            Thread.sleep(20);
        }
        assertNull("the run loop has ended", phone.get("soundData"));
        // The MIDlet ended itself, so it is forgotten and the next start has nothing to destroy.
        phone.ended();
        assertTrue("saved game", phone.record("pso3fpsg").length > 0);
    }

    @Test
    public void hideAndShowStopAndRestartTheClocks() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.startGame(0);
        assertTrue("play", phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
        phone.call("hideNotify");
        int frame = phone.getInt("frameCount");
        long played = ((Long) phone.get("elapsedMillis")).longValue();
        Thread.sleep(1500);
        assertEquals("no frames while hidden", frame, phone.getInt("frameCount"));
        phone.call("showNotify");
        for (int i = 0; i < 5; i++) {
            phone.nextFrame();
        }
        long gained = ((Long) phone.get("elapsedMillis")).longValue() - played;
        // 1500 ms passed while hidden, yet five frames after showNotify must add between 0 and
        // 1000 ms, so the hidden time is not counted.
        assertTrue("the clock runs again, without the hidden time: " + gained, gained > 0 && gained < 1000);
    }

    /** A touch held on the pause button (HUD button 0) for some frames opens the pause menu when let go. */
    @Test
    public void heldTouchOnThePauseButtonOpensThePauseMenu() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.startGame(0);
        for (int held = 3; held <= 5; held++) {
            assertTrue("play", phone.waitForMode(32, 20000) && phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
            short[] button = (short[]) phone.get("hudKeyRects");
            // hudKeyRects holds x, y, width, height; a rect 10, 20, 40, 30 gives the centre 30,
            // 35.
            int x = button[0] + button[2] / 2, y = button[1] + button[3] / 2;
            phone.call("pointerPressed", x, y);
            for (int i = 0; i < held; i++) {
                phone.nextFrame();
            }
            phone.call("pointerReleased", x, y);
            menu(phone, 24, 0);
        }
    }

    /** The phone pauses the MIDlet (pauseApp) and starts it again (startApp): it goes on taking keys. */
    @Test
    public void pauseAppThenStartAppLeavesTheKeysWorking() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        assertTrue(phone.waitFor("fireKeyDown", Boolean.TRUE, 10000));
        // MIDletAccess calls the lifecycle methods directly, as the phone would.
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
        access.pauseApp();
        access.startApp();
        phone.press(Phone.DOWN);
        assertEquals("cursor moved", 1, phone.getInt("cursorRow"));
    }
}
