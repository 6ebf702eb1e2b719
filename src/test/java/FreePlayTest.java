import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Free play: main menu, the grid of games and its panel, the tutorial offer declined, the deal. */
public class FreePlayTest {
    static Phone toMainMenu() throws Exception {
        return StartTest.toMainMenu();
    }

    @Test
    public void mainMenuToADealtGame() throws Exception {
        Phone phone = toMainMenu();
        phone.startGame(0);
        assertEquals("deal (mode 32)", 32, phone.getInt("gameMode"));
        assertEquals("free play", 1, phone.getInt("bonusState"));
        // Declining the tutorial marks it seen for this game.
        assertEquals(1, ((byte[]) phone.get("flagBytes"))[449]);
    }

    /**
     * The text a layout element shows: its record is loaded between two frames and read while no
     * frame has loaded another record since.
     */
    static String text(Phone phone, int layout, int element) throws Exception {
        Object records = ((byte[][]) phone.get("frameData"))[layout];
        for (int i = 0; i < 100; i++) {
            phone.call("loadFrame", Integer.valueOf(layout), Integer.valueOf(element));
            Object id = phone.get("barWidth");
            if (phone.get("currentScript") == records && phone.getInt("stateKey") == element) {
                return (String) phone.call("getString2", id);
            }
        }
        throw new AssertionError("layout " + layout + " element " + element + " not read");
    }

    /** The grid's title, and under the cursor each game's own difficulty and luck (layout 5, 28 and 30). */
    @Test
    public void gridShowsItsTitleAndEachGamesDifficultyAndLuck() throws Exception {
        Phone phone = toMainMenu();
        phone.pick(1);
        assertTrue(phone.waitForMode(19, 20000) && phone.waitFor("fireKeyDown", Boolean.TRUE, 10000));
        assertEquals("title", "Play", text(phone, 5, 23));
        // Klondike; FreeCell, all its cards open; Memory, mostly luck.
        String[][] games = {{"0", "Medium", "Medium"}, {"1", "Hard", "Low"}, {"12", "Easy", "High"}};
        for (String[] game : games) {
            int cursor = Integer.parseInt(game[0]);
            for (int i = 0; i < 20 && phone.getInt("cursorRow") != cursor; i++) {
                int row = phone.getInt("cursorRow");
                phone.press(row / 6 != cursor / 6 ? (row < cursor ? Phone.DOWN : Phone.UP) : row < cursor ? Phone.RIGHT : Phone.LEFT);
            }
            phone.nextFrame();
            assertEquals("difficulty of " + cursor, game[1], text(phone, 5, 28));
            assertEquals("luck of " + cursor, game[2], text(phone, 5, 30));
        }
    }
}
