import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Career: intro, map, arrival, games of a place, stake, a won deal and its payout. */
public class CareerTest {
    static int readInt(byte[] b, int at) {
        return b[at] & 255 | (b[at + 1] & 255) << 8 | (b[at + 2] & 255) << 16 | b[at + 3] << 24;
    }

    /** From the start to the career map, through the intro of a first career. */
    static Phone toMap() throws Exception {
        Phone phone = StartTest.toMainMenu();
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

    /** Picks the place's first game, moves the stake slider three steps up and waits for the deal in play. */
    static void dealAtThirdStake(Phone phone) throws Exception {
        phone.pick(0);
        assertTrue("stake slider", phone.waitForMode(27, 20000));
        for (int step = 1; step <= 3; step++) {
            phone.press(Phone.RIGHT);
            assertTrue(phone.waitFor("hoveredSlot", Integer.valueOf(step), 2000));
        }
        phone.press(Phone.FIRE);
        assertTrue("deal", phone.waitForMode(32, 10000));
        assertTrue(phone.waitFor("currentScreen", Integer.valueOf(64), 10000));
    }

    @Test
    public void wonDealPaysTheStakeByTheRuleAndSaves() throws Exception {
        Phone phone = toFirstPlace();
        dealAtThirdStake(phone);
        assertEquals("stake of step 3 at the first place", 300, phone.getInt("arrowStep"));
        assertEquals("cards needed at step 3, as the status bar shows them", 20, phone.getInt("targetScore"));
        // What the cheat menu's "win now" does: the best score, then the win phase.
        phone.set("soundState", phone.get("selectY"));
        phone.set("focusCol", Integer.valueOf(62));
        assertTrue(phone.waitFor("introStep", Integer.valueOf(2), 10000));
        phone.press(Phone.FIRE);
        assertTrue("end of deal message", phone.waitForMode(41, 5000));
        phone.press(Phone.FIRE);
        assertTrue("result screen", phone.waitForMode(36, 5000));
        assertTrue("counters", phone.waitFor("animIndex", Integer.valueOf(8), 10000));
        // The eight counted rows (texts 5 to 12) show the values they counted up to.
        String[] rows = (String[]) phone.get("scriptNames");
        int[] values = (int[]) phone.get("animTo");
        for (int row = 0; row < 8; row++) {
            Object money = phone.callIn("SolitaireGame2", "formatMoney", Integer.valueOf(values[row]), Boolean.TRUE);
            assertTrue("result row " + row + ": " + rows[5 + row], rows[5 + row].endsWith((String) money));
        }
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

    /** Pause menu, "back to the map" confirmed (dialog 9): the deal ends lost, and its result screen leads to the map. */
    @Test
    public void quittingADealToTheMapLandsOnTheMap() throws Exception {
        Phone phone = toFirstPlace();
        dealAtThirdStake(phone);
        phone.press(Phone.BACK);
        PauseTest.menu(phone, 24, 4);
        PauseTest.answer(phone, 9, 0);
        assertTrue("deal lost", phone.waitFor("introStep", Integer.valueOf(2), 10000));
        assertEquals(63, phone.getInt("currentScreen"));
        phone.press(Phone.FIRE);
        for (int i = 0; i < 4 && !phone.waitForMode(36, 2000); i++) {
            phone.press(Phone.FIRE);
        }
        assertTrue("counters", phone.waitFor("animIndex", Integer.valueOf(8), 10000));
        phone.press(Phone.OK);
        assertTrue("map", phone.waitForMode(15, 10000));
        assertTrue(phone.waitFor("redealCount", Integer.valueOf(0), 5000));
        phone.nextFrame();
        phone.press(Phone.BACK);
        assertTrue("the map takes keys: main menu", phone.waitForMode(13, 20000));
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

    /** "No" to the tutorial offer, fire held over some frames as a finger holds it: the stake waits for a press of its own. */
    @Test
    public void decliningTheTutorialLeavesTheStakeSliderWaiting() throws Exception {
        Phone phone = toFirstPlace();
        ((byte[]) phone.get("flagBytes"))[449] = 0; // the tutorial of game 0 not seen, as in a first career
        phone.pick(0);
        assertTrue("tutorial offer", phone.waitFor("lastState", Integer.valueOf(12), 20000));
        assertTrue(phone.waitForMode(33, 10000));
        assertTrue(phone.waitFor("fireKeyDown", Boolean.TRUE, 10000));
        assertTrue("on No", pressUntil(phone, Phone.DOWN, "cursorRow", 1));
        phone.callIn("GameState", "keyPressed", Integer.valueOf(Phone.FIRE)); // held until released below
        assertTrue("stake slider", phone.waitForMode(27, 10000));
        for (int i = 0; i < 5; i++) {
            phone.nextFrame();
        }
        phone.callIn("GameState", "keyReleased", Integer.valueOf(Phone.FIRE));
        assertFalse("no stake placed by the held key", phone.waitForMode(41, 1500));
        assertEquals(27, phone.getInt("gameMode"));
        assertTrue("a new press places the stake", pressUntil(phone, Phone.FIRE, "gameMode", 41));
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

    /** Presses a key until the field shows its effect: a press lasts one frame and is now and then not seen. */
    static boolean pressUntil(Phone phone, int key, String field, int value) throws Exception {
        for (int i = 0; i < 3; i++) {
            phone.press(key);
            if (phone.waitFor(field, Integer.valueOf(value), 1500)) {
                return true;
            }
        }
        return false;
    }

    /** Stakes step 3 of the slider and wins the deal (the cheat menu's "win now"), through the result screen. */
    static void stakeAndWin(Phone phone) throws Exception {
        phone.pick(0);
        assertTrue("stake slider", phone.waitForMode(27, 20000));
        assertTrue("slider set up", phone.waitFor("canDraw", Boolean.FALSE, 5000));
        for (int step = 1; step <= 3; step++) {
            assertTrue(pressUntil(phone, Phone.RIGHT, "hoveredSlot", step));
        }
        assertTrue("deal", pressUntil(phone, Phone.FIRE, "gameMode", 32));
        assertTrue(phone.waitFor("currentScreen", Integer.valueOf(64), 10000));
    }

    /** Wins the deal now (the cheat menu's "win now") and leaves the result screen by OK. */
    static void winNow(Phone phone) throws Exception {
        phone.set("soundState", phone.get("selectY"));
        phone.set("focusCol", Integer.valueOf(62));
        assertTrue(phone.waitFor("introStep", Integer.valueOf(2), 10000));
        phone.press(Phone.FIRE);
        // The end of deal pages (a bet's result, the day's message) up to the result screen.
        for (int i = 0; i < 4 && !phone.waitForMode(36, 2000); i++) {
            phone.press(Phone.FIRE);
        }
        assertTrue("counters", phone.waitFor("animIndex", Integer.valueOf(8), 10000));
        for (int i = 0; i < 3 && phone.getInt("gameMode") == 36; i++) {
            phone.press(Phone.OK);
            Thread.sleep(1500);
        }
    }

    /** The last game of a place done: its fourth star, the next place opens, back to the map. */
    @Test
    public void completingAPlaceGivesItsStarsAndOpensTheNext() throws Exception {
        Phone phone = toFirstPlace();
        byte[] pso = (byte[]) phone.get("flagBytes");
        pso[30] = (byte) 0xFE; // games 1 to 7 of the first place done, 3 stars
        pso[421] = 3;
        pso[37] = (byte) (2999 & 255); // game 0 one credit short of its 1000 x 300 %
        pso[38] = (byte) (2999 >> 8);
        stakeAndWin(phone);
        winNow(phone);
        assertTrue("place progress", phone.waitForMode(28, 10000));
        assertTrue("place message", phone.waitForMode(41, 10000));
        assertEquals("four stars", 4, pso[421]);
        phone.press(Phone.FIRE);
        assertTrue("back to the map", phone.waitForMode(15, 10000));
        byte[] saved = (byte[]) phone.call("loadRecord", "pso");
        assertEquals("second place open", 1, saved[29]);
        assertEquals("map marker on it", 1, saved[36]);
    }

    /** The cheat menu's "finish the side bet" (pause menu, Options, Cheats) wins the side bet running. */
    @Test
    public void cheatMenuFinishesTheSideBetAsWon() throws Exception {
        Phone phone = toFirstPlace();
        stakeAndWin(phone);
        phone.set("startMillis", Integer.valueOf(1000));
        assertTrue("bet offered", phone.waitFor("roundState", Integer.valueOf(1), 10000));
        assertTrue("offer page", pressUntil(phone, '0', "gameMode", 41));
        assertTrue("bet taken", pressUntil(phone, Phone.OK, "roundState", 2));
        phone.set("gameModeIndex", Integer.valueOf(0)); // type 0: on its own, judged only at the deal's end
        assertTrue(phone.waitFor("currentScreen", Integer.valueOf(64), 10000));
        phone.set("musicOn", Boolean.TRUE); // the options' Cheats line, as keys 1-3-3-3-1 in the main menu's options open it
        phone.press(Phone.BACK);
        PauseTest.menu(phone, 24, 2);
        PauseTest.menu(phone, 25, 6);
        PauseTest.menu(phone, 14, 4);
        assertTrue("its message", phone.waitForMode(35, 10000));
        // Back through the cheat menu, the options and the pause menu to the deal, which judges the bet.
        for (int mode : new int[] {14, 25, 24}) {
            assertTrue("back to " + mode, pressUntil(phone, Phone.BACK, "gameMode", mode));
        }
        assertTrue("side bet judged", pressUntil(phone, Phone.BACK, "roundState", 3));
        assertEquals("won", Boolean.TRUE, phone.get("successFlag"));
    }

    /** Today's bet: task row (0-5 of the day table) on game 0, count games to reach. */
    static void dayBet(Phone phone, int row, int count) throws Exception {
        phone.set("previousScreen", Integer.valueOf(row));
        phone.set("boardRows", Integer.valueOf(0));
        phone.set("levelTotal", Integer.valueOf(count));
    }

    /** A context bet taken and won, and a day bet on game 0, both pay with the won deal. */
    @Test
    public void wonDealPaysTheContextBetAndCountsTheDayBet() throws Exception {
        Phone phone = toFirstPlace();
        // The day's bet: any finished deal of game 0 counts (type 3), 5 of them.
        dayBet(phone, 3, 5);
        stakeAndWin(phone);
        phone.set("startMillis", Integer.valueOf(1000));
        assertTrue("bet offered", phone.waitFor("roundState", Integer.valueOf(1), 10000));
        assertTrue("offer page", pressUntil(phone, '0', "gameMode", 41));
        assertTrue("bet taken", pressUntil(phone, Phone.OK, "roundState", 2));
        // Bet type 0, judged when the deal ends (a timed or counted bet met on the winning move
        // itself is closed by the deal's end before it is paid).
        phone.set("gameModeIndex", Integer.valueOf(0));
        int reward = ((Integer) phone.callIn("GameHelper", "getNextScore")).intValue();
        winNow(phone);
        assertTrue(phone.waitForMode(17, 10000));
        assertEquals("deal 1850 and the bet's reward", 10000 + 1850 + reward, phone.getInt("coinsSpent"));
        byte[] pso = (byte[]) phone.call("loadRecord", "pso");
        assertEquals("day bet 1 of 5", 1, pso[466]);
    }

    /** A day bet on wins of a game (row 5: "win %sc games of %sn") counts a won deal of that game. */
    @Test
    public void wonDealCountsTheDayBetOnWins() throws Exception {
        Phone phone = toFirstPlace();
        dayBet(phone, 5, 4);
        stakeAndWin(phone);
        winNow(phone);
        assertTrue(phone.waitForMode(17, 10000));
        assertEquals("day bet 1 of 4", 1, ((byte[]) phone.call("loadRecord", "pso"))[466]);
    }

    /**
     * A "play 2" day bet counts both deals of one run and pays its reward once, at 2/2; each result's Penalty is what
     * its deal spent on undos and hints, and its Total what the balance gained.
     */
    @Test
    public void dayBetCountedToItsEndPaysItsReward() throws Exception {
        Phone phone = toFirstPlace();
        // Play 2 games of game 0; a reward of 400.
        dayBet(phone, 3, 2);
        phone.set("dayStep", Integer.valueOf(400));
        ((byte[]) phone.get("flagBytes"))[3] = 1; // automatic moves off: the card turned and the ace stay where they are
        int bought = 0;
        for (int deal = 1; deal <= 2; deal++) {
            int credits = phone.getInt("coinsSpent");
            stakeAndWin(phone);
            if (deal == 1) {
                byte[] prices = (byte[]) phone.get("rawBytes");
                bought = prices[0] + prices[1];
                // An undo of a card turned from the stock, and a hint (an ace on pile 0 to its foundation), both paid.
                phone.set("currentItem", Integer.valueOf(11));
                phone.press(Phone.FIRE);
                SingleDeckGamesTest.settle(phone);
                assertTrue("a move to undo", phone.getInt("rowSlot") > 0);
                phone.press('#');
                SingleDeckGamesTest.until("undone", () -> phone.getInt("rowSlot") == 0 && phone.getInt("colSlot") == 0);
                SingleDeckGamesTest.settle(phone);
                KlondikeFreeCellTest.aceAt(phone, ((short[][]) phone.get("board"))[0], 0);
                assertTrue("hint", SingleDeckGamesTest.hint(phone));
                assertEquals("undo and hint paid", credits - bought, phone.getInt("coinsSpent"));
            }
            winNow(phone);
            assertTrue(phone.waitForMode(17, 10000));
            int[] rows = (int[]) phone.get("animTo");
            assertEquals("penalty of deal " + deal, deal == 1 ? -bought : 0, rows[2]);
            assertEquals("total of deal " + deal + ", what the balance gained", phone.getInt("coinsSpent") - credits, rows[6]);
            assertEquals("day bet " + deal + " of 2", deal, ((byte[]) phone.call("loadRecord", "pso"))[466]);
        }
        assertEquals("two deals of 1850, the bought undo and hint, the day bet's 400 once", 10000 + 2 * 1850 - bought + 400, phone.getInt("coinsSpent"));
    }
}
