import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 9, Sultan: piles 0 to 7 start with seven kings and the ace of hearts and build up by suit
 * (king to ace); columns 8 to 15 hold one card each and are refilled from the waste or stock
 * (item 16, waste 17).
 */
public class SultanTest {
    static int count(short[] pile) {
        int n = 0;
        while (n < pile.length && pile[n] != -1) {
            n++;
        }
        return n;
    }

    static boolean fits(int card, short[] pile) {
        int top = pile[count(pile) - 1];
        return card != -1 && (card & 0x30) == (top & 0x30)
                && ((card & 0xf) - (top & 0xf) == 1 || (card & 0xf) == 0 && (top & 0xf) == 12);
    }

    /** Two fires less than 7 frames apart are a double fire, which plays a column straight up. */
    static void fireAlone(Phone phone) throws Exception {
        for (int i = 0; i < 8; i++) {
            phone.nextFrame();
        }
        phone.press(Phone.FIRE);
    }

    static void settle(Phone phone) throws Exception {
        Thread.sleep(100);
        assertTrue(phone.waitFor("currentScreen", Integer.valueOf(64), 5000));
        assertTrue(phone.waitFor("colSlot", Integer.valueOf(0), 5000));
    }

    @Test
    public void playsToThePilesUndoesHintsAndEndsWhenAllArePlaced() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.startGame(9);
        assertTrue("play", phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
        short[][] piles = (short[][]) phone.get("dealtRows");
        short[][] columns = (short[][]) phone.get("board");
        assertEquals(87, count((short[]) phone.get("boardState")));
        assertEquals(8, phone.getInt("currentItem"));

        // Right twice: the cursor goes over the right-hand columns to the stock; fire deals a card.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals(16, phone.getInt("currentItem"));
        phone.press(Phone.FIRE);
        settle(phone);
        assertEquals(86, count((short[]) phone.get("boardState")));
        assertEquals(1, count((short[]) phone.get("shuffleKeys")));

        // The first column gets a card that fits pile 0, the card it had one that fits none.
        int ace = 0x80 | (piles[0][0] & 0x30);
        columns[0][0] = (short) ace;
        int wrong = 0;
        while (fits(ace, piles[wrong])) {
            wrong++;
        }

        // Column 8 to pile 'wrong' (its card does not follow the pile's top): refused.
        phone.set("currentItem", Integer.valueOf(8));
        fireAlone(phone);
        phone.set("currentItem", Integer.valueOf(wrong));
        phone.press(Phone.FIRE);
        settle(phone);
        assertEquals(ace, columns[0][0]);
        assertEquals(0, phone.getInt("soundState"));

        // Column 8, then right to pile 0: the ace goes up and the column is refilled from the waste.
        phone.set("currentItem", Integer.valueOf(8));
        fireAlone(phone);
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.getInt("currentItem"));
        phone.press(Phone.FIRE);
        settle(phone);
        assertEquals(2, count(piles[0]));
        assertEquals(ace, piles[0][1]);
        assertEquals(1, phone.getInt("soundState"));
        assertEquals(0, count((short[]) phone.get("shuffleKeys")));

        // Undo takes back the refill and the move.
        phone.press('#');
        settle(phone);
        assertEquals(1, count(piles[0]));
        assertEquals(ace, columns[0][0]);
        assertEquals(1, count((short[]) phone.get("shuffleKeys")));

        phone.press('*');
        assertTrue("hint", phone.waitFor("hintShown", Boolean.TRUE, 2000));
        assertEquals("hint from column 0", 0, phone.getInt("saveSlot"));

        // The last card to place wins.
        phone.set("soundState", Integer.valueOf(phone.getInt("selectY") - 1));
        phone.set("currentItem", Integer.valueOf(8));
        fireAlone(phone);
        phone.set("currentItem", Integer.valueOf(0));
        phone.press(Phone.FIRE);
        // Dialog 4, and "yes" deals this game again.
        SingleDeckGamesTest.wins(phone);
    }

    static int[] centre(Phone phone, int item) throws Exception {
        short[] r = (short[]) phone.get("hitAreas");
        return new int[] {r[item * 4] + r[item * 4 + 2] / 2, r[item * 4 + 1] + r[item * 4 + 3] / 2};
    }

    /** Touches the item's area for one frame (the canvas's pointer events, between frames). */
    static void tap(Phone phone, int item) throws Exception {
        int[] at = centre(phone, item);
        phone.call("pointerPressed", at[0], at[1]);
        phone.nextFrame();
        phone.call("pointerReleased", at[0], at[1]);
        phone.nextFrame();
    }

    /** Presses on one item's area, moves the pointer over four frames to another's and lets go there. */
    static void drag(Phone phone, int fromItem, int toItem) throws Exception {
        int[] from = centre(phone, fromItem), to = centre(phone, toItem);
        phone.call("pointerPressed", from[0], from[1]);
        phone.nextFrame();
        for (int i = 1; i <= 4; i++) {
            phone.call("pointerDragged", from[0] + (to[0] - from[0]) * i / 4, from[1] + (to[1] - from[1]) * i / 4);
            phone.nextFrame();
        }
        phone.call("pointerReleased", to[0], to[1]);
    }

    @Test
    public void movesByTouch() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.startGame(9);
        assertTrue("play", phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
        short[][] piles = (short[][]) phone.get("dealtRows");
        short[][] columns = (short[][]) phone.get("board");
        int ace = 0x80 | (piles[0][0] & 0x30);
        columns[0][0] = (short) ace;

        // Column 8 dragged onto pile 0: the ace goes up and the column is refilled from the stock.
        drag(phone, 8, 0);
        assertTrue(phone.waitFor("soundState", Integer.valueOf(1), 5000));
        settle(phone);
        assertEquals("dragged up", ace, piles[0][1]);
        assertEquals(86, count((short[]) phone.get("boardState")));

        // Undo takes back the refill and the drag at once.
        phone.press('#');
        settle(phone);
        assertEquals("undone", 1, count(piles[0]));
        assertEquals(ace, columns[0][0]);
        assertEquals(87, count((short[]) phone.get("boardState")));

        // A tap on column 8, then one on pile 0: the ace goes up.
        tap(phone, 8);
        tap(phone, 0);
        settle(phone);
        assertEquals("tapped up", ace, piles[0][1]);
        assertEquals(1, phone.getInt("soundState"));
    }
}
