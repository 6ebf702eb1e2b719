/*
 * Drives the main menu's screens through the Phone harness and checks their effects on game state
 * and on the saved records "sys" and "pso". Most tests start from FreePlayTest.toMainMenu, pick a
 * menu line, wait for the screen mode it should open, press keys, then read fields or records.
 * intAt decodes the four-byte counts the pso record keeps, such as undos at offset 14, hints at 18
 * and credits at 1210. The options, exit and shop tests also check that changes reach storage; the
 * options test does so by restarting the phone and reading the flags back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's own screens: options, help, the cheat menu, the shop and the exit. */
public class MenusTest {
    /**
     * Reads four bytes low byte first: bytes 0x10, 0x27, 0, 0 give 0x2710 = 10000. The low three
     * are masked to 0-255; the top byte is shifted unmasked, so its sign becomes the sign of the
     * result.
     */
    static int intAt(byte[] record, int offset) {
        return record[offset] & 255 | (record[offset + 1] & 255) << 8 | (record[offset + 2] & 255) << 16
                | record[offset + 3] << 24;
    }

    @Test
    public void optionTogglesAreKeptAcrossARestart() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.pick(8);
        assertTrue("options", phone.waitForMode(20, 20000));
        // Cloned because flagBytes is read again after the restart, and the comparison needs the
        // values from before either toggle.
        byte[] before = ((byte[]) phone.get("flagBytes")).clone();
        assertTrue(phone.waitFor("fireKeyDown", Boolean.TRUE, 10000));
        assertEquals("option 3 is named for what it switches", "Auto moves",
                ((StringBuffer[]) phone.get("lineBuffers"))[2].toString());
        // The two picks flip the flags at 2 and 3 of flagBytes, checked below as 1 minus the old
        // value, so each must hold 0 or 1.
        phone.pick(1);
        phone.pick(2);
        // restart returns a new Phone and the old reference is replaced, so the reads that follow
        // see what was loaded from storage.
        phone = phone.restart();
        assertTrue("sound question", phone.waitForMode(33, 30000));
        byte[] after = (byte[]) phone.get("flagBytes");
        assertEquals("music", 1 - before[2], after[2]);
        assertEquals("option 3", 1 - before[3], after[3]);
        assertEquals("volume and exit-text flag", 2, phone.record("sys").length);
    }

    @Test
    public void exitAsksThenSavesAndStops() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        // No "sys" record exists before the exit, so the non-null check after it shows the exit
        // wrote one.
        assertNull(phone.record("sys"));
        phone.pick(9);
        assertTrue("exit question", phone.waitForMode(33, 10000));
        phone.pick(0);
        // A frameIndex of -1 is what the test takes as the loop having stopped.
        assertTrue("stopped", phone.waitFor("frameIndex", Integer.valueOf(-1), 10000));
        assertNotNull("sys saved", phone.record("sys"));
        assertArrayEquals("pso saved", (byte[]) phone.get("flagBytes"), phone.record("pso"));
        phone.ended();
    }

    @Test
    public void helpOpensPagedText() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.pick(7);
        assertTrue("help menu", phone.waitForMode(22, 20000));
        phone.pick(0);
        assertTrue("paged text", phone.waitForMode(47, 10000));
        phone.nextFrame();
        phone.nextFrame();
        // Two frames pass first so helpScroll is set; more than one page is needed for RIGHT to
        // have a page to turn to, after which helpPageCount reads 1.
        assertTrue("pages", phone.getInt("helpScroll") > 1);
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.getInt("helpPageCount"));
        phone.press(Phone.BACK);
        assertTrue("back to help", phone.waitForMode(22, 10000));
    }

    /**
     * Options' credits (31): the version line carries the MIDlet-Version of the suite's JAD, and a
     * touch held on the back soft key for some frames leads back to the options when let go.
     */
    @Test
    public void creditsShowTheVersionAndGoBackByTouch() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.pick(8);
        // Runs twice, holding the touch for 3 and then 4 frames, so the back key must work for
        // both hold lengths.
        for (int held = 3; held <= 4; held++) {
            PauseTest.menu(phone, 20, 4);
            assertTrue("credits", phone.waitForMode(31, 10000));
            // The texts are made a frame or more after the mode is set.
            for (int i = 0; i < 250 && phone.get("menuLabels") == null; i++) {
                phone.nextFrame();
            }
            phone.nextFrame();
            assertEquals("Version 1.0", ((String[]) phone.get("menuLabels"))[2]);
            short[] back = (short[]) phone.get("leftKeyRect");
            // Center of the back key: the rect is x, y, width, height, and halves round down, so
            // {0, 190, 40, 15} gives 20, 197.
            int x = back[0] + back[2] / 2, y = back[1] + back[3] / 2;
            phone.call("pointerPressed", x, y);
            for (int i = 0; i < held; i++) {
                phone.nextFrame();
            }
            phone.call("pointerReleased", x, y);
            assertTrue("options after " + held + " frames held", phone.waitForMode(20, 5000));
        }
    }

    @Test
    public void hiddenCheatMenuGivesCredits() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.pick(8);
        assertTrue("options", phone.waitForMode(20, 20000));
        assertTrue(phone.waitFor("fireKeyDown", Boolean.TRUE, 10000));
        for (int key : new int[] {'1', '3', '3', '3', '1'}) {
            phone.press(key);
        }
        assertTrue("cheat menu", phone.waitForMode(14, 10000));
        // Credits are read from the saved pso record, so the +10000 check also shows that the
        // cheat writes the record at once.
        int credits = intAt(phone.record("pso"), 1210);
        phone.pick(0);
        assertEquals(credits + 10000, intAt(phone.record("pso"), 1210));
    }

    /** From the main menu, "Upgrades" (line 6) opens the shop (screen 56), set up. */
    static void openShop(Phone phone) throws Exception {
        phone.pick(6);
        assertTrue("shop", phone.waitForMode(56, 20000));
        // Two frames let the shop set up before any key is sent.
        phone.nextFrame();
        phone.nextFrame();
    }

    @Test
    public void shopSellsUndosHintsAndTheDeck() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        openShop(phone);
        int[] costs = (int[]) phone.get("costs");
        // FIRE buys the first item (undos), RIGHT then OK the second (hints), and three more
        // RIGHTs reach the fifth, the deck; costs 0, 1 and 4 are charged, which is why the paid
        // check subtracts those.
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT);
        phone.press(Phone.OK);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
        byte[] pso = phone.record("pso");
        assertEquals("undos", 100, intAt(pso, 14));
        assertEquals("hints", 100, intAt(pso, 18));
        assertEquals("deck", 2, pso[22]);
        // The expected balance assumes 10000 credits at the start of a fresh run.
        assertEquals("paid", 10000 - costs[0] - costs[1] - costs[4], intAt(pso, 1210));
        phone.press(Phone.BACK);
        assertTrue("main menu", phone.waitForMode(13, 10000));
        openShop(phone);
        // Reopened with the deck owned, RIGHT must still move the selection from 0 to 1.
        phone.press(Phone.RIGHT);
        assertEquals("the shop with the deck owned takes keys", 1, phone.getInt("selectedIndex"));
    }

    @Test
    public void shopRefusesWithoutEnoughCredits() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        // One credit short of the first item's price, so FIRE on it must neither buy undos nor
        // take credits.
        int credits = ((int[]) phone.get("costs"))[0] - 1;
        phone.set("coinsSpent", Integer.valueOf(credits));
        openShop(phone);
        phone.press(Phone.FIRE);
        assertEquals("not bought", 0, intAt((byte[]) phone.get("flagBytes"), 14));
        assertEquals("not paid", credits, phone.getInt("coinsSpent"));
    }

    @Test
    public void quickGameDealsAndQuitsToTheList() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.pick(0);
        assertTrue("play", phone.waitFor("currentScreen", Integer.valueOf(64), 30000));
        assertEquals("deal", 32, phone.getInt("gameMode"));
        // bonusState 2 marks a quick game, where free play gives 1.
        assertEquals("quick game", 2, phone.getInt("bonusState"));
        assertEquals("first quick game kept", 1, phone.record("pso")[0]);
        phone.press(Phone.BACK);
        PauseTest.menu(phone, 24, 4);
        PauseTest.answer(phone, 8, 0);
        assertTrue("games list", phone.waitForMode(19, 20000));
    }

    @Test
    public void pauseMenuShowsRulesAndHelpThenRestarts() throws Exception {
        Phone phone = PauseTest.pauseAndPick(3);
        PauseTest.menu(phone, 26, 0);
        assertTrue("rules", phone.waitForMode(47, 10000));
        // The rules text id is 544 plus the current game's cursor, while general help below is
        // text 109.
        assertEquals("rules of this game", 544 + phone.getInt("cursor"), phone.getInt("leftEdge"));
        phone.press(Phone.BACK);
        PauseTest.menu(phone, 26, 1);
        assertTrue("help", phone.waitForMode(47, 10000));
        assertEquals("general help", 109, phone.getInt("leftEdge"));
        phone.press(Phone.BACK);
        assertTrue(phone.waitForMode(26, 10000));
        phone.press(Phone.BACK);
        int played = ((Number) phone.callIn("GameHelper", "readShortFrom", Integer.valueOf(1000))).intValue();
        PauseTest.menu(phone, 24, 1);
        PauseTest.answer(phone, 1, 0);
        assertTrue("dealt again", phone.waitFor("gameMode", Integer.valueOf(32), 20000));
        assertTrue(phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
        assertEquals("the left deal counts as played", played + 1,
                ((Number) phone.callIn("GameHelper", "readShortFrom", Integer.valueOf(1000))).intValue());
    }

    @Test
    public void tutorialFromTheHelpListEndsInTheList() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.pick(7);
        PauseTest.menu(phone, 22, 2);
        assertTrue("tutorials list", phone.waitForMode(34, 10000));
        assertTrue(phone.waitFor("fireKeyDown", Boolean.TRUE, 10000));
        // FIRE on the list's first entry opens game 0's tutorial.
        phone.press(Phone.FIRE);
        // Game 0's tutorial: two texts, the play step on its fixed deal, the closing text.
        TutorialTest.page(phone, false);
        TutorialTest.page(phone, false);
        TutorialTest.playStepOfGameZero(phone);
        TutorialTest.page(phone, false);
        assertTrue("back in the list after the tutorial", phone.waitForMode(34, 20000));
        // A later yes/no dialog of the session opens: the tutorial offer of a free-play game.
        phone.press(Phone.BACK);
        assertTrue("help menu", phone.waitForMode(22, 10000) && phone.waitFor("fireKeyDown", Boolean.TRUE, 10000));
        phone.press(Phone.BACK);
        PauseTest.menu(phone, 13, 1);
        assertTrue(phone.waitForMode(19, 20000) && phone.waitFor("fireKeyDown", Boolean.TRUE, 10000));
        // Cursor set on game 1; answering dialog 12 with 1 leads on to the deal (mode 32).
        phone.set("cursorRow", Integer.valueOf(1));
        phone.press(Phone.FIRE);
        PauseTest.answer(phone, 12, 1);
        assertTrue("deal", phone.waitForMode(32, 20000));
    }
}
