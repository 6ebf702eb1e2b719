import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The notice (40) of an achievement earned in a career deal, and OK back to the deal; a message page
 * (41) over a deal, and back to the deal's own layer.
 */
public class NoticeTest {
    @Test
    public void achievementNoticeClosesBackToTheDeal() throws Exception {
        Phone phone = CareerTest.toFirstPlace();
        phone.pick(0);
        assertTrue("stake slider", phone.waitForMode(27, 20000));
        for (int step = 1; step <= 3; step++) {
            phone.press(Phone.RIGHT);
            assertTrue(phone.waitFor("hoveredSlot", Integer.valueOf(step), 2000));
        }
        phone.press(Phone.FIRE);
        assertTrue("deal", phone.waitForMode(32, 10000) && phone.waitFor("currentScreen", Integer.valueOf(64), 10000));
        // Every card placed; the check a placed card runs earns achievement 0 of game 0.
        phone.set("soundState", phone.get("selectY"));
        phone.callIn("GameHelper", "drawOverlays");
        assertEquals("achievement saved", 1, phone.record("Achievements")[1] & 1);
        assertTrue("notice", phone.waitForMode(40, 5000));
        phone.nextFrame();
        phone.press(Phone.OK);
        assertTrue("back to the deal", phone.waitForMode(32, 5000));
        assertEquals(64, phone.getInt("currentScreen"));
        assertEquals("notices read", phone.getInt("cursorLeft"), phone.getInt("cursorTop"));
    }

    /** The tip page of a deal (text 328, "Stuck?") leaves the deal over its own layer, not over the page's picture of it. */
    @Test
    public void tipPageClosesBackToTheDealsLayer() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.startGame(0);
        assertTrue("play", phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
        // The tip's timer (180-240 s from the deal) is set to its end instead of waiting for it.
        phone.callIn("GameHelper", "setCooldown", Integer.valueOf(14), Long.valueOf(0));
        assertTrue("tip page", phone.waitForMode(41, 5000));
        assertEquals(phone.call("getString2", Integer.valueOf(328)), ((String[]) phone.get("queueText"))[phone.getInt("queueSize")]);
        phone.nextFrame();
        phone.press(Phone.OK);
        assertTrue("back to the deal", phone.waitForMode(32, 5000));
        // Background 2, as the deal's set-up draws it: the board and the clock go on over it.
        int[] layer = MemoryTest.pixels(phone);
        phone.callIn("SolitaireHelper", "drawScreen", Integer.valueOf(2));
        assertArrayEquals("layer after the page", MemoryTest.pixels(phone), layer);
    }
}
