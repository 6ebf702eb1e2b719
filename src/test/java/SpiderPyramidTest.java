import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.IntUnaryOperator;

import org.junit.Test;

/**
 * Games 2 (Spider, two suits) and 5 (Pyramid) from free play, by keys, with the helpers of
 * SingleDeckGamesTest: the deal, the cursor, the hint naming a legal move, an illegal move refused,
 * undo, the win dialog and the loss dialog. Cards: rank in bits 0-3, suit in bits 4-5, 0x80 face up.
 */
public class SpiderPyramidTest {
    static final int UP = 0x80;

    static int rank(int card) {
        return card & 15;
    }

    /** The loss (63): after its intro a key opens dialog 5, whose "no" goes back to the games. */
    static void loses(Phone phone) throws Exception {
        assertTrue("lost", phone.waitFor("currentScreen", 63, 10000));
        assertTrue("intro over", phone.waitFor("introStep", 2, 10000));
        phone.press('0');
        assertTrue("dialog", phone.waitForMode(33, 10000));
        assertEquals("lose dialog", 5, phone.getInt("lastState"));
        phone.pick(1);
        assertTrue("back to the games", phone.waitForMode(19, 20000));
    }

    static void fill(short[] pile, int... cards) {
        java.util.Arrays.fill(pile, (short) -1);
        for (int i = 0; i < cards.length; i++) {
            pile[i] = (short) cards[i];
        }
    }

    /** Spider: columns 0-9, right wraps; up reaches the stock (18), down goes back. */
    static IntUnaryOperator column = item -> item == 18 ? Phone.DOWN : Phone.RIGHT;

    @Test
    public void spider() throws Exception {
        Phone phone = SingleDeckGamesTest.deal(2);
        short[][] deal = SingleDeckGamesTest.board(phone);
        assertEquals(50, SingleDeckGamesTest.count((short[]) phone.get("boardState")));
        for (int c = 0; c < 10; c++) {
            int n = SingleDeckGamesTest.count(deal[c]);
            assertEquals("column " + c, c < 4 ? 6 : 5, n);
            assertEquals("open top only", UP, deal[c][n - 1] & UP);
            assertEquals(0, deal[c][n - 2] & UP);
        }
        phone.press(Phone.LEFT);
        assertEquals("wraps", 9, phone.getInt("currentItem"));
        phone.press(Phone.UP);
        assertEquals("stock", 18, phone.getInt("currentItem"));
        phone.press(Phone.DOWN);
        assertEquals(9, phone.getInt("currentItem"));
        while (!SingleDeckGamesTest.hint(phone)) {
            SingleDeckGamesTest.fireOn(phone, 18, item -> Phone.UP);
        }
        // The hint names the receiving column (saveSlot) and the column whose run moves (hintIndex).
        int to = phone.getInt("saveSlot"), from = phone.getInt("hintIndex"), slot = phone.getInt("rowSlot");
        short[][] before = SingleDeckGamesTest.board(phone);
        int run = SingleDeckGamesTest.count(before[from]) - phone.getInt("dialogY");
        int top = SingleDeckGamesTest.top(before[from]);
        for (int c = 0; c < 10; c++) {
            int d = rank(SingleDeckGamesTest.top(before[c])) - rank(top);
            if (c != from && d != 1 && d != -1) {
                // Illegal: a column whose top is not one rank higher takes the selection instead.
                SingleDeckGamesTest.fireOn(phone, from, column);
                SingleDeckGamesTest.fireOn(phone, c, column);
                assertEquals("pick moved", c, phone.getInt("currentLevel"));
                assertArrayEquals("refused", before, SingleDeckGamesTest.board(phone));
                break;
            }
        }
        // Each fire on the selected column takes one more card of the run.
        for (int i = 0; i < run; i++) {
            SingleDeckGamesTest.fireOn(phone, from, column);
        }
        assertEquals("run picked", run, phone.getInt("lastMove"));
        SingleDeckGamesTest.fireOn(phone, to, column);
        assertEquals("run moved", SingleDeckGamesTest.count(before[to]) + run, SingleDeckGamesTest.count(SingleDeckGamesTest.board(phone)[to]));
        assertEquals(top, SingleDeckGamesTest.top(SingleDeckGamesTest.board(phone)[to]));
        SingleDeckGamesTest.undo(phone, slot, before);
        // Win: a heart ace finishes the king-to-two run of column 0, which goes off as the last run.
        short[][] board = (short[][]) phone.get("board");
        fill(board[0], UP | 0x2c, UP | 0x2b, UP | 0x2a, UP | 0x29, UP | 0x28, UP | 0x27, UP | 0x26, UP | 0x25, UP | 0x24,
                UP | 0x23, UP | 0x22, UP | 0x21);
        fill(board[1], UP | 0x20);
        SingleDeckGamesTest.lastCardWins(phone, 13);
        SingleDeckGamesTest.fireOn(phone, 1, column);
        SingleDeckGamesTest.fireOn(phone, 0, column);
        SingleDeckGamesTest.wins(phone);
        // The stock deals no row while a column is empty.
        fill(((short[][]) phone.get("board"))[0]);
        SingleDeckGamesTest.fireOn(phone, 18, item -> Phone.UP);
        assertEquals("no row dealt", 50, SingleDeckGamesTest.count((short[]) phone.get("boardState")));
        // Loss: the stock is empty and, after the four of clubs goes onto the five of hearts, no
        // move is left.
        board = (short[][]) phone.get("board");
        int[] tops = {0x24, 0, 0x20, 0x26, 0x28, 0x2a, 0x2c, 0x20, 0x26, 0x28};
        for (int c = 0; c < 10; c++) {
            fill(board[c], UP | tops[c]);
        }
        fill(board[1], UP | 0x1c, UP | 0x13);
        fill((short[]) phone.get("boardState"));
        SingleDeckGamesTest.fireOn(phone, 1, column);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        loses(phone);
    }

    /** Pyramid: the free cards (itemOrder, left to right) wrap under right; down is the stock (28), right from it the waste (29). */
    static IntUnaryOperator free(int target) {
        return item -> target >= 28 && item < 28 ? Phone.DOWN : target < 28 && item >= 28 ? Phone.UP : Phone.RIGHT;
    }

    /** Fires on the pyramid slot or the waste (29). */
    static void pick(Phone phone, int slot) throws Exception {
        int item = slot;
        if (slot < 28) {
            int[] order = (int[]) phone.get("itemOrder");
            for (item = 0; order[item] != slot; item++) {
            }
        }
        SingleDeckGamesTest.fireOn(phone, item, free(item));
    }

    static short[] pyramid(Phone phone) throws Exception {
        return ((short[]) phone.get("columnHeights")).clone();
    }

    @Test
    public void pyramid() throws Exception {
        Phone phone = SingleDeckGamesTest.deal(5);
        assertEquals(28, SingleDeckGamesTest.count(pyramid(phone)));
        assertEquals(24, SingleDeckGamesTest.count((short[]) phone.get("boardState")));
        assertEquals("bottom row free", 7, phone.getInt("hiddenCounter"));
        phone.press(Phone.LEFT);
        assertEquals("wraps", 6, phone.getInt("currentItem"));
        phone.press(Phone.DOWN);
        assertEquals("stock", 28, phone.getInt("currentItem"));
        phone.press(Phone.RIGHT);
        assertEquals("waste", 29, phone.getInt("currentItem"));
        phone.press(Phone.UP);
        assertEquals(6, phone.getInt("currentItem"));
        while (!SingleDeckGamesTest.hint(phone)) {
            int waste = SingleDeckGamesTest.count((short[]) phone.get("shuffleKeys"));
            SingleDeckGamesTest.fireOn(phone, 28, free(28));
            assertEquals("drawn", waste + 1, SingleDeckGamesTest.count((short[]) phone.get("shuffleKeys")));
        }
        // A king alone (hintIndex -1) or two cards whose ranks add up to 13.
        int a = phone.getInt("saveSlot"), b = phone.getInt("hintIndex"), slot = phone.getInt("rowSlot");
        short[] before = pyramid(phone);
        // Two free cards, no kings, that are no pair: at most four of the seven are kings, and of
        // any three others two do not add up to 13.
        int[] order = (int[]) phone.get("itemOrder");
        int x = -1, y = -1;
        for (int i = 0; i < 7; i++) {
            for (int j = i + 1; j < 7; j++) {
                int r = rank(before[order[i]]), s = rank(before[order[j]]);
                if (x == -1 && r + s != 11 && r < 12 && s < 12) {
                    x = order[i];
                    y = order[j];
                }
            }
        }
        // Illegal: no pair; the second card becomes the pick, and a second fire drops it.
        pick(phone, x);
        pick(phone, y);
        assertEquals("pick moved", y, phone.getInt("lastY"));
        assertArrayEquals("refused", before, pyramid(phone));
        pick(phone, y);
        int score = phone.getInt("soundState");
        pick(phone, a);
        if (b != -1) {
            pick(phone, b);
        }
        assertEquals("removed", score + (b == -1 ? 1 : 2), phone.getInt("soundState"));
        phone.press(SingleDeckGamesTest.UNDO);
        SingleDeckGamesTest.until("undone", () -> phone.getInt("rowSlot") == slot && phone.getInt("colSlot") == 0);
        SingleDeckGamesTest.settle(phone);
        assertArrayEquals("undone", before, pyramid(phone));
        // Win: a king is the last card of the pyramid.
        short[] cards = (short[]) phone.get("columnHeights");
        fill(cards);
        cards[21] = UP | 0x1c;
        SingleDeckGamesTest.lastCardWins(phone, 1);
        pick(phone, 21);
        SingleDeckGamesTest.wins(phone);
        // Loss: one card in the stock and one refill left; drawn, put back by the last refill
        // (undone once) and drawn again, it makes no pair.
        cards = (short[]) phone.get("columnHeights");
        fill(cards);
        cards[21] = UP | 0x24;
        cards[22] = UP | 0x04;
        fill((short[]) phone.get("boardState"), UP | 0x14);
        phone.set("drawCount", 1);
        SingleDeckGamesTest.fireOn(phone, 28, free(28));
        assertEquals("drawn", 0x14, SingleDeckGamesTest.top(phone, "shuffleKeys"));
        SingleDeckGamesTest.fireOn(phone, 28, free(28));
        assertEquals("refilled", 2, phone.getInt("drawCount"));
        assertEquals(1, SingleDeckGamesTest.count((short[]) phone.get("boardState")));
        phone.press(SingleDeckGamesTest.UNDO);
        SingleDeckGamesTest.until("refill undone", () -> phone.getInt("drawCount") == 1 && phone.getInt("colSlot") == 0);
        SingleDeckGamesTest.settle(phone);
        assertEquals(-1, SingleDeckGamesTest.top(phone, "boardState"));
        SingleDeckGamesTest.fireOn(phone, 28, free(28));
        phone.press(Phone.FIRE);
        loses(phone);
    }
}
