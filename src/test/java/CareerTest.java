import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Career: intro, map, arrival, games of a place, stake, a won deal and its payout. */
public class CareerTest {
    static int readInt(byte[] b, int at) {
        return b[at] & 255 | (b[at + 1] & 255) << 8 | (b[at + 2] & 255) << 16 | b[at + 3] << 24;
    }

    /** From the start to the career map, through the intro of a first career. */
    static Phone toMap() throws Exception {
        Phone phone = Phone.start();
        assertTrue(phone.waitForMode(33, 30000));
        phone.pick(0);
        assertTrue(phone.waitForMode(12, 30000));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitForMode(13, 30000));
        phone.pick(2);
        assertTrue("first career: intro", phone.waitForMode(46, 20000));
        phone.press(Phone.FIRE);
        assertTrue("map", phone.waitForMode(15, 10000));
        assertTrue("travel marker still", phone.waitFor("redealCount", Integer.valueOf(0), 5000));
        return phone;
    }

    /** On to the games of the first place: the arrival's two pages. */
    static Phone toFirstPlace() throws Exception {
        Phone phone = toMap();
        phone.press(Phone.FIRE);
        assertTrue("arrival pages", phone.waitForMode(41, 10000));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor("queueSize", Integer.valueOf(1), 5000));
        phone.press(Phone.FIRE);
        assertTrue("games of the place", phone.waitForMode(17, 10000));
        // The tutorial of game 0 counts as seen, so no dialog stands between the pick and the stake.
        ((byte[]) phone.get("flagBytes"))[449] = 1;
        return phone;
    }

    @Test
    public void wonDealPaysTheStakeByTheRuleAndSaves() throws Exception {
        Phone phone = toFirstPlace();
        phone.pick(0);
        assertTrue("stake slider", phone.waitForMode(27, 20000));
        for (int step = 1; step <= 3; step++) {
            phone.press(Phone.RIGHT);
            assertTrue(phone.waitFor("hoveredSlot", Integer.valueOf(step), 2000));
        }
        phone.press(Phone.FIRE);
        assertTrue("deal", phone.waitForMode(32, 10000));
        assertTrue(phone.waitFor("currentScreen", Integer.valueOf(64), 10000));
        assertEquals("stake of step 3 at the first place", 300, phone.getInt("arrowStep"));
        // What the cheat menu's "win now" does: the best score, then the win phase.
        phone.set("soundState", phone.get("selectY"));
        phone.set("focusCol", Integer.valueOf(62));
        assertTrue(phone.waitFor("introStep", Integer.valueOf(2), 10000));
        phone.press(Phone.FIRE);
        assertTrue("end of deal message", phone.waitForMode(41, 5000));
        phone.press(Phone.FIRE);
        assertTrue("result screen", phone.waitForMode(36, 5000));
        assertTrue("counters", phone.waitFor("animIndex", Integer.valueOf(8), 10000));
        phone.press(Phone.OK);
        assertTrue("back to the games", phone.waitForMode(17, 10000));

        // Score 52 meets all 8 thresholds (rank 7) over the target rank 3: 300 x 300 % = 900, twice
        // for the featured game 0, plus the perfect bonus 50 of the first place.
        int won = 1850;
        assertEquals(10000 + won, phone.getInt("coinsSpent"));
        byte[] pso = (byte[]) phone.call("loadRecord", "pso");
        assertEquals(10000 + won, readInt(pso, 1210));
        assertEquals("won total of game 0", won, readInt(pso, 1068));
        assertEquals("progress of place 0, game 0", won, readInt(pso, 37));
        assertEquals("percent of 1000 x 300 %", won * 100 / 3000, readInt(pso, 229));
    }

    /** Career undo ('#') spends a free undo (pso int 14) first, then the place's price (/1 #75) in credits. */
    @Test
    public void undoSpendsAFreeUndoThenCredits() throws Exception {
        Phone phone = toFirstPlace();
        phone.pick(0);
        assertTrue("stake slider", phone.waitForMode(27, 20000));
        phone.press(Phone.FIRE);
        assertTrue("a word on the lowest stake", phone.waitForMode(41, 10000));
        phone.press(Phone.FIRE);
        assertTrue("deal", phone.waitForMode(32, 10000));
        byte[] pso = (byte[]) phone.get("flagBytes");
        pso[14] = 1;
        int credits = phone.getInt("coinsSpent");
        for (int free = 0; free >= -1; free--) {
            // Fire on the stock (item 11) turns a card, then undo takes it back.
            assertTrue(phone.waitFor("currentScreen", Integer.valueOf(64), 10000));
            phone.set("currentItem", Integer.valueOf(11));
            phone.press(Phone.FIRE);
            assertTrue("a move to undo", phone.getInt("rowSlot") > 0);
            assertTrue(phone.waitFor("currentScreen", Integer.valueOf(64), 10000));
            assertTrue(phone.waitFor("colSlot", Integer.valueOf(0), 10000));
            phone.press('#');
            assertTrue("undone", phone.waitFor("rowSlot", Integer.valueOf(0), 5000));
            assertEquals(0, readInt(pso, 14));
            assertEquals(free == 0 ? credits : credits - 10, phone.getInt("coinsSpent"));
        }
    }

    @Test
    public void lockedPlacesOfTheMapCannotBeTravelledTo() throws Exception {
        Phone phone = toMap();
        assertEquals("only the first place is open", 0, ((byte[]) phone.get("flagBytes"))[29]);
        phone.press(Phone.RIGHT);
        assertTrue("marker on place 5", phone.waitFor("selectedLevel", Integer.valueOf(5), 3000));
        assertTrue(phone.waitFor("redealCount", Integer.valueOf(0), 5000));
        phone.press(Phone.FIRE);
        Thread.sleep(1500);
        assertEquals("a locked place stays on the map", 15, phone.getInt("gameMode"));
        phone.press(Phone.LEFT);
        assertTrue(phone.waitFor("selectedLevel", Integer.valueOf(0), 3000));
        assertTrue(phone.waitFor("redealCount", Integer.valueOf(0), 5000));
        phone.press(Phone.FIRE);
        assertTrue("the open place is reached", phone.waitForMode(41, 10000));
    }

    @Test
    public void stakeSliderStopsAtTheCredits() throws Exception {
        Phone phone = toFirstPlace();
        // Fewer credits than the place asks for: it gives its 50 (text 349), so 80 in all.
        phone.set("coinsSpent", Integer.valueOf(30));
        phone.pick(0);
        assertTrue("low credits message", phone.waitForMode(41, 10000));
        assertEquals(80, phone.getInt("coinsSpent"));
        phone.press(Phone.FIRE);
        assertTrue("stake slider", phone.waitForMode(27, 20000));
        // The slider's set-up runs on the frame after the mode changes.
        assertTrue("only the 50 stake is affordable", phone.waitFor("affordableSteps", Integer.valueOf(1), 5000));
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.getInt("hoveredSlot"));
        phone.press(Phone.FIRE);
        // A stake below 30 % of the range gets a remark page before the deal.
        assertTrue("remark on a low stake", phone.waitForMode(41, 10000));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitForMode(32, 10000));
        assertEquals(50, phone.getInt("arrowStep"));
    }
}
