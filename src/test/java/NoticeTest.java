import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The notice (40) of an achievement earned in a career deal, and OK back to the deal. */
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
}
