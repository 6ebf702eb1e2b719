import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The diary (50) from the main menu: the day page and its calendar, the statistics and the achievements of a game. */
public class DiaryTest {
    /** From the main menu into the diary, then its item given (0 day page, 1 statistics, 2 achievements). */
    static void open(Phone phone, int item, int mode) throws Exception {
        phone.pick(5);
        assertTrue("diary", phone.waitForMode(50, 20000));
        // The set-up runs on the frame after the mode changes.
        phone.nextFrame();
        phone.nextFrame();
        assertTrue(phone.waitFor("fireKeyDown", Boolean.TRUE, 10000));
        // A press on the frame the menu is set up on may be dropped; the cursor is pressed on to the item.
        for (int i = 0; i < 10 && phone.getInt("cursorRow") != item; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals("diary cursor", item, phone.getInt("cursorRow"));
        // Fire held over some frames, as a finger holds it: the item's screen waits for a press of its own.
        phone.callIn("GameState", "keyPressed", Integer.valueOf(Phone.FIRE));
        assertTrue("diary item " + item, phone.waitForMode(mode, 20000));
        for (int i = 0; i < 5; i++) {
            phone.nextFrame();
        }
        phone.callIn("GameState", "keyReleased", Integer.valueOf(Phone.FIRE));
        phone.nextFrame();
        assertEquals("the held fire stays on item " + item, mode, phone.getInt("gameMode"));
    }

    /** Opens the calendar from the day page and moves to the next month (down to the month row, then right). */
    static void nextMonth(Phone phone, int month) throws Exception {
        phone.press(Phone.FIRE);
        assertTrue("calendar", phone.waitForMode(57, 10000));
        while (!((Boolean) phone.get("showBadge")).booleanValue()) {
            phone.press(Phone.DOWN);
        }
        int days = phone.getInt("exitCode"), length = phone.getInt("dayLimit");
        phone.press(Phone.RIGHT);
        assertEquals("next month", (month + 1) % 12, phone.getInt("calendarCol"));
        assertEquals("the days of the month left", days + length, phone.getInt("exitCode"));
    }

    @Test
    public void calendarMonthRowCountsTheLeapDay() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        open(phone, 0, 51);
        nextMonth(phone, phone.getInt("calendarCol"));
        // Right on the month row, month by month, until a February of 29 days has been left (at most four years on).
        boolean leap = false;
        for (int i = 0; i < 50 && !leap; i++) {
            int days = phone.getInt("exitCode"), length = phone.getInt("dayLimit");
            leap = length == 29;
            phone.press(Phone.RIGHT);
            assertEquals("the days of the month left", days + length, phone.getInt("exitCode"));
        }
        assertTrue("a leap February", leap);
    }

    @Test
    public void calendarMovesAMonthBackKeepsTodayFireKeepsTheDay() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        open(phone, 0, 51);
        int month = phone.getInt("calendarCol");
        assertEquals("today", 0, phone.getInt("exitCode"));
        nextMonth(phone, month);
        phone.press(Phone.BACK);
        assertTrue("day page", phone.waitForMode(51, 10000));
        // The day page's set-up runs on the frame after the mode changes.
        assertTrue("back: today again", phone.waitFor("calendarCol", Integer.valueOf(month), 2000));
        assertEquals(0, phone.getInt("exitCode"));
        nextMonth(phone, month);
        int days = phone.getInt("exitCode");
        phone.press(Phone.FIRE);
        assertTrue("day page", phone.waitForMode(51, 10000));
        phone.nextFrame();
        phone.nextFrame();
        assertEquals("fire: the day picked", (month + 1) % 12, phone.getInt("calendarCol"));
        assertEquals(days, phone.getInt("exitCode"));
        phone.press(Phone.BACK);
        assertTrue("diary", phone.waitForMode(50, 10000));
    }

    /** A second start on the same day, over the records the first left: the day page still leads on. */
    @Test
    public void dayPageOfASecondStartTheSameDayGoesBackAndToTheCalendar() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        open(phone, 0, 51);
        phone.press(Phone.BACK);
        assertTrue("diary", phone.waitForMode(50, 10000));
        phone = StartTest.toMainMenu(phone.restart());
        open(phone, 0, 51);
        phone.press(Phone.BACK);
        assertTrue("back to the diary", phone.waitForMode(50, 10000));
        phone.press(Phone.BACK);
        assertTrue("main menu", phone.waitForMode(13, 10000));
        open(phone, 0, 51);
        phone.press(Phone.FIRE);
        assertTrue("calendar", phone.waitForMode(57, 10000));
    }

    @Test
    public void wonFreePlayDealShowsInTheStatisticsOfItsGame() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.startGame(1);
        assertTrue(phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
        // A minute on the deal's clock, then what the cheat menu's "win now" does: the best score, then the win phase.
        phone.set("elapsedMillis", Long.valueOf(60000));
        phone.set("soundState", phone.get("selectY"));
        phone.set("focusCol", Integer.valueOf(62));
        assertTrue(phone.waitFor("introStep", Integer.valueOf(2), 10000));
        phone.press(Phone.FIRE);
        assertTrue("win dialog", phone.waitFor("lastState", Integer.valueOf(4), 10000) && phone.waitForMode(33, 10000));
        phone.pick(1);
        assertTrue("games", phone.waitForMode(19, 20000));
        byte[] pso = (byte[]) phone.call("loadRecord", "pso");
        assertEquals("played, game 1", 1, pso[1002]);
        assertEquals("won, game 1", 1, pso[1036]);
        assertTrue(phone.waitFor("fireKeyDown", Boolean.TRUE, 10000));
        phone.press(Phone.BACK);
        assertTrue("main menu", phone.waitForMode(13, 20000));

        open(phone, 1, 52);
        assertTrue(phone.waitFor("fireKeyDown", Boolean.TRUE, 10000));
        phone.press(Phone.RIGHT);
        assertTrue(phone.waitFor("cursorRow", Integer.valueOf(1), 2000));
        phone.press(Phone.FIRE);
        assertTrue("statistics of a game", phone.waitForMode(53, 10000));
        phone.nextFrame();
        phone.nextFrame();
        assertEquals("the game picked", 1, phone.getInt("cursor"));
        String[] texts = (String[]) phone.get("scriptNames");
        assertEquals("played", "1", texts[1]);
        assertEquals("won", "1", texts[2]);
        assertEquals("win rate", "100%", texts[3]);
        // Left past game 0: all games. One game played, so the average time is its whole time.
        for (int i = 0; i < 20 && phone.getInt("cursor") != 17; i++) {
            phone.press(Phone.LEFT);
        }
        texts = (String[]) phone.get("scriptNames");
        assertEquals("played, all games", "1", texts[1]);
        assertEquals("average time of one game", texts[5], texts[4]);
        phone.press(Phone.BACK);
        assertTrue("list", phone.waitForMode(52, 10000));
    }

    @Test
    public void careerWinEarnsItsAchievementAndTheListShowsIt() throws Exception {
        Phone phone = CareerTest.toFirstPlace();
        // Today's bet (drawn at random by the main menu) made "play games of Klondike" (row 3 of the table).
        phone.set("previousScreen", Integer.valueOf(3));
        phone.set("boardRows", Integer.valueOf(0));
        // A stake of the upper part of the range, which the deal follows without a remark page.
        CareerTest.dealAtThirdStake(phone);
        // The stock's next card is an ace, and the last card: turned, it goes up by itself and wins.
        short[] stock = (short[]) phone.get("boardState");
        KlondikeFreeCellTest.aceAt(phone, stock, SingleDeckGamesTest.count(stock) - 1);
        SingleDeckGamesTest.lastCardWins(phone, 1);
        SingleDeckGamesTest.fireOn(phone, 11, item -> item < 7 ? Phone.UP : Phone.LEFT);
        assertTrue("win", phone.waitFor("currentScreen", Integer.valueOf(62), 10000));
        byte[] achieved = phone.record("Achievements");
        assertEquals("game 0: rule 0, win the game", 1, achieved[1]);
        assertEquals(0, achieved[0]);

        // The notice of the achievement comes first; OK closes it once it is set up (the frame after the mode changes).
        assertTrue("notice", phone.waitForMode(40, 10000));
        phone.nextFrame();
        phone.nextFrame();
        phone.press(Phone.OK);
        assertTrue("back to the deal", phone.waitForMode(32, 10000));
        assertTrue(phone.waitFor("introStep", Integer.valueOf(2), 10000));
        phone.press(Phone.FIRE);
        assertTrue("end of deal message", phone.waitForMode(41, 5000));
        phone.press(Phone.FIRE);
        assertTrue("result screen", phone.waitForMode(36, 5000));
        assertTrue(phone.waitFor("animIndex", Integer.valueOf(8), 10000));
        phone.press(Phone.OK);
        assertTrue("games of the place", phone.waitForMode(17, 10000));
        phone.press(Phone.BACK);
        assertTrue("map", phone.waitForMode(15, 10000));
        assertTrue("travel marker still", phone.waitFor("redealCount", Integer.valueOf(0), 5000));
        phone.nextFrame();
        phone.nextFrame();
        phone.press(Phone.BACK);
        assertTrue("main menu", phone.waitForMode(13, 20000));
        assertEquals("the bet of the day counts the game", 1, ((byte[]) phone.call("loadRecord", "pso"))[466]);
        byte[] today = phone.record("drtd");
        assertEquals("today's diary: one game", 1, today[7]);
        assertEquals("game 0 won once, played once", "0 1 1", today[8] + " " + today[9] + " " + today[10]);
        open(phone, 2, 54);
        phone.nextFrame();
        phone.nextFrame();
        assertEquals("Klondike's first three rules: one done", "1/3", ((String[]) phone.get("scriptNames"))[0]);
        phone.press(Phone.FIRE);
        assertTrue("achievements of Klondike", phone.waitForMode(55, 10000));
        assertEquals(0, phone.getInt("cursor"));
        assertEquals("its first row is drawn done", Boolean.TRUE, phone.callIn("GameHelper", "checkFlag", 0, 0));
        // Left of the first game: the general achievements, with their own icons.
        phone.press(Phone.LEFT);
        assertEquals("general page", 17, phone.getInt("cursor"));
        assertTrue("its icons", ((Object[]) phone.get("sprites"))[27] != null);
    }

    /** The diary's counters: places with all 8 games done ("Aces") and career deals won ("Bets won"). */
    @Test
    public void diaryCountsDonePlacesAndWonBets() throws Exception {
        Phone phone = StartTest.toMainMenu();
        byte[] pso = (byte[]) phone.get("flagBytes");
        pso[30] = (byte) 0xFF; // the 8 games of the first place done
        pso[1225] = 7;
        phone.pick(5);
        assertTrue("diary", phone.waitForMode(50, 20000));
        phone.nextFrame();
        phone.nextFrame();
        assertTrue(phone.waitFor("fireKeyDown", Boolean.TRUE, 10000));
        String[] texts = (String[]) phone.get("scriptNames");
        assertEquals("aces", "1", texts[2]);
        assertEquals("bets won", "7", texts[1]);
    }
}
