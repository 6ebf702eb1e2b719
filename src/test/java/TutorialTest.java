import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tutorial that free play offers before the first deal of a game: its pages, turned by keys,
 * its play step on the fixed deal, and its end.
 */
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

    /** A text of the tutorial: a message page (41) that waits for a key; fire turns it. */
    static void page(Phone phone, boolean general) throws Exception {
        assertTrue("text page", phone.waitForMode(41, 20000));
        int offset = phone.getInt("entryOffset"), queue = phone.getInt("queueSize");
        for (int i = 0; i < 10; i++) {
            phone.nextFrame();
        }
        assertEquals("a text waits for its key", 41, phone.getInt("gameMode"));
        assertEquals(offset, phone.getInt("entryOffset"));
        assertEquals("general tutorial first", general, phone.get("entryVisible"));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor("queueSize", Integer.valueOf((queue + 1) % 4), 5000));
    }

    /**
     * The play step of game 0 (-4 1): the fixed deal waits in play until a card is placed; the ace
     * dealt on top of the first column goes to its foundation by keys (fire, up, fire).
     */
    static void playStepOfGameZero(Phone phone) throws Exception {
        assertTrue("play step", phone.waitFor("scriptOp", Integer.valueOf(-4), 20000) && phone.waitForMode(32, 20000)
                && phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
        int offset = phone.getInt("entryOffset");
        Thread.sleep(1500);
        assertEquals("the step waits for play", offset, phone.getInt("entryOffset"));
        assertEquals(32, phone.getInt("gameMode"));
        assertEquals("nothing placed", 0, phone.getInt("soundState"));
        assertEquals("an ace on the first column", 0, SingleDeckGamesTest.top(((short[][]) phone.get("board"))[0]));
        KlondikeFreeCellTest.fireAt(phone, 0, KlondikeFreeCellTest.klondike(0));
        assertEquals("picked", 0, phone.getInt("currentLevel"));
        phone.press(Phone.UP);
        assertEquals("its foundation", 7, phone.getInt("currentItem"));
        phone.press(Phone.FIRE);
        assertTrue("placed", phone.waitFor("soundState", Integer.valueOf(1), 10000));
        assertTrue("the step goes on", phone.waitFor("scriptOp", Integer.valueOf(-3), 10000));
    }

    /**
     * Spider's tutorial from the help list, twice in one session: each time its step (-7 1) waits
     * on the fixed deal until a card is turned, counted from that deal, not from the first play.
     */
    @Test
    public void spiderTutorialWaitsForItsStepEachTime() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.pick(7);
        PauseTest.menu(phone, 22, 2);
        for (int play = 0; play < 2; play++) {
            assertTrue("tutorials list", phone.waitForMode(34, 20000) && phone.waitFor("fireKeyDown", Boolean.TRUE, 10000));
            for (int i = 0; i < 20 && phone.getInt("cursorRow") != 2; i++) {
                phone.press(Phone.RIGHT);
            }
            assertEquals("Spider", 2, phone.getInt("cursorRow"));
            phone.press(Phone.FIRE);
            page(phone, false);
            page(phone, false);
            assertTrue("play step " + play, phone.waitFor("scriptOp", Integer.valueOf(-7), 20000) && phone.waitForMode(32, 20000)
                    && phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
            int offset = phone.getInt("entryOffset");
            Thread.sleep(1500);
            assertEquals("play " + play + ": the step waits for a card turned", offset, phone.getInt("entryOffset"));
            short[][] board = (short[][]) phone.get("board");
            assertEquals("a 5 on the first column", 4, SingleDeckGamesTest.top(board[0]) & 15);
            assertEquals("a 6 next to it", 5, SingleDeckGamesTest.top(board[1]) & 15);
            KlondikeFreeCellTest.fireAt(phone, 0, SpiderPyramidTest.column);
            phone.press(Phone.RIGHT);
            assertEquals("the 6", 1, phone.getInt("currentItem"));
            phone.press(Phone.FIRE);
            assertTrue("the step goes on", phone.waitFor("scriptOp", Integer.valueOf(-3), 10000));
            page(phone, false);
        }
        assertTrue("back in the list", phone.waitForMode(34, 20000));
    }

    /** The skip key (the right soft key) on the play step ends the tutorial, seen, and deals the game. */
    @Test
    public void skipOnThePlayStepEndsTheTutorialAndDeals() throws Exception {
        Phone phone = acceptTutorialOfGameZero();
        for (int step = 0; step < 4; step++) {
            page(phone, step < 2);
        }
        assertTrue("play step", phone.waitFor("scriptOp", Integer.valueOf(-4), 20000) && phone.waitForMode(32, 20000)
                && phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
        phone.press(Phone.BACK);
        assertTrue("tutorial ended", phone.waitFor("entryChanged", Boolean.FALSE, 10000));
        assertEquals("tutorial of game 0 seen", 1, phone.record("pso")[449]);
        // The tutorial's deal is dropped as the frame ends; the game's deal is set up on the next.
        phone.nextFrame();
        phone.nextFrame();
        assertTrue("the deal", phone.waitForMode(32, 20000) && phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
        int item = phone.getInt("currentItem");
        phone.press(Phone.RIGHT);
        assertFalse("the cursor moves", item == phone.getInt("currentItem"));
    }

    @Test
    public void tutorialOfGameZeroStepsByKeysToItsEnd() throws Exception {
        Phone phone = acceptTutorialOfGameZero();
        // The general tutorial (/1 17) comes first with two texts, then the one of game 0 over
        // its fixed deal: two texts, the play step and a closing text.
        for (int step = 0; step < 4; step++) {
            page(phone, step < 2);
        }
        playStepOfGameZero(phone);
        page(phone, false);
        assertTrue("the deal", phone.waitFor("entryChanged", Boolean.FALSE, 20000) && phone.waitForMode(32, 20000));
        assertTrue("play", phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
        byte[] flags = (byte[]) phone.get("flagBytes");
        assertEquals("general tutorial seen", 1, flags[448]);
        assertEquals("tutorial of game 0 seen", 1, flags[449]);
        assertEquals("saved", 1, phone.record("pso")[449]);
        assertFalse("no page left", phone.waitForMode(41, 1000));
    }
}
