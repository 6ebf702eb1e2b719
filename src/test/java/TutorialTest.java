import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial that free play offers before the first deal of a game: its pages, turned by keys, and its end. */
public class TutorialTest {
    /** From the main menu, opens game 0 of free play and accepts the tutorial offered. */
    static Phone acceptTutorialOfGameZero() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.pick(1);
        assertTrue("free play", phone.waitForMode(19, 20000) && phone.waitFor("fireKeyDown", Boolean.TRUE, 10000));
        phone.set("cursorRow", Integer.valueOf(0));
        phone.press(Phone.FIRE);
        assertTrue("tutorial offered", phone.waitFor("lastState", Integer.valueOf(12), 20000));
        PauseTest.menu(phone, 33, 0);
        return phone;
    }

    @Test
    public void tutorialOfGameZeroStepsByKeysToItsEnd() throws Exception {
        Phone phone = acceptTutorialOfGameZero();
        // The general tutorial (/1 17) comes first, then the one of game 0 over its fixed deal:
        // two text steps each, every one a message page (41) that waits for a key.
        for (int step = 0; step < 4; step++) {
            assertTrue("step " + step, phone.waitForMode(41, 20000));
            int offset = phone.getInt("entryOffset");
            for (int i = 0; i < 10; i++) {
                phone.nextFrame();
            }
            assertEquals("a step waits for its key", 41, phone.getInt("gameMode"));
            assertEquals(offset, phone.getInt("entryOffset"));
            assertEquals("general tutorial first", step < 2, phone.get("entryVisible"));
            phone.press(Phone.FIRE);
            assertTrue(phone.waitFor("queueSize", Integer.valueOf((step + 1) % 4), 5000));
        }
        assertTrue("the deal", phone.waitFor("entryChanged", Boolean.FALSE, 20000) && phone.waitForMode(32, 20000));
        assertTrue("play", phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
        byte[] flags = (byte[]) phone.get("flagBytes");
        assertEquals("general tutorial seen", 1, flags[448]);
        assertEquals("tutorial of game 0 seen", 1, flags[449]);
        assertEquals("saved", 1, phone.record("pso")[449]);
        assertFalse("no page left", phone.waitForMode(41, 1000));
    }
}
