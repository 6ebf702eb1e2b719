import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.IntUnaryOperator;

import org.junit.Test;

/**
 * Games 0 (Klondike) and 1 (FreeCell) from free play, by keys: the deal, a pick refused by a place
 * that does not take it, the hint naming a move that is then played, undo ('#'), and an automatic
 * move to a foundation that ends the game in the win dialog. An ace is put where the test needs it.
 */
public class KlondikeFreeCellTest {
    /**
     * As SingleDeckGamesTest.fireOn, but the cursor is checked again a frame later: a slow frame can let a one-frame
     * arrow key move it twice.
     */
    static void fireAt(Phone phone, int item, IntUnaryOperator step) throws Exception {
        for (int i = 0; i < 40; i++) {
            if (phone.getInt("currentItem") != item) {
                phone.press(step.applyAsInt(phone.getInt("currentItem")));
                continue;
            }
            phone.nextFrame();
            phone.nextFrame();
            if (phone.getInt("currentItem") == item) {
                break;
            }
        }
        assertEquals("cursor", item, phone.getInt("currentItem"));
        phone.press(Phone.FIRE);
        SingleDeckGamesTest.settle(phone);
    }

    /** Puts the first ace found (tableau, then stock) at to[at], and the card there where the ace was. */
    static void aceAt(Phone phone, short[] to, int at) throws Exception {
        short[][] piles = (short[][]) phone.get("board");
        short[][] all = new short[piles.length + 1][];
        System.arraycopy(piles, 0, all, 0, piles.length);
        all[piles.length] = (short[]) phone.get("boardState");
        for (short[] pile : all) {
            for (int i = 0; i < pile.length; i++) {
                if (pile[i] != -1 && (pile[i] & 15) == 0) {
                    short card = to[at];
                    to[at] = (short) (card & ~0x3f | pile[i] & 0x3f);
                    pile[i] = (short) (pile[i] & ~0x3f | card & 0x3f);
                    return;
                }
            }
        }
    }

    static boolean stacks(int under, int card) {
        return (under & 15) == (card & 15) + 1 && (under >> 5 & 1) != (card >> 5 & 1);
    }

    /** Two columns (of the first count) whose tops do not stack; the first of them holds the ace on top. */
    static int misfit(short[][] board, int count, int from) {
        for (int i = 0; i < count; i++) {
            if (i != from && SingleDeckGamesTest.count(board[i]) > 0 && !stacks(SingleDeckGamesTest.top(board[i]), SingleDeckGamesTest.top(board[from]))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Klondike: 0-6 tableau, 7-10 foundations, 11 stock, 12 waste. Up from a pile reaches the stock, or the held card's
     * foundation; right from the stock the waste, left from the waste the stock.
     */
    static IntUnaryOperator klondike(int target) {
        return item -> target < 7 ? (item >= 7 ? Phone.DOWN : Phone.RIGHT) : item < 7 ? Phone.UP : target == 11 ? Phone.LEFT : Phone.RIGHT;
    }

    @Test
    public void klondike() throws Exception {
        Phone phone = SingleDeckGamesTest.deal(0);
        short[][] board = (short[][]) phone.get("board");
        assertEquals("24 in the stock", 24, SingleDeckGamesTest.count((short[]) phone.get("boardState")));
        aceAt(phone, board[3], 3);
        assertTrue("hint", SingleDeckGamesTest.hint(phone));
        assertEquals("the ace to its foundation", 1, phone.getInt("frameStart"));
        int from = phone.getInt("saveSlot"), to = 7 + phone.getInt("hintIndex");
        short[][] before = SingleDeckGamesTest.board(phone);
        int bad = misfit(before, 7, from);
        fireAt(phone, from, klondike(from));
        assertEquals("picked", from, phone.getInt("currentLevel"));
        // Illegal: a pile whose top does not take the card becomes the pick; nothing moves.
        fireAt(phone, bad, klondike(bad));
        assertEquals("pick moved", bad, phone.getInt("currentLevel"));
        assertArrayEquals("refused", before, SingleDeckGamesTest.board(phone));
        fireAt(phone, from, klondike(from));
        assertEquals("picked again", from, phone.getInt("currentLevel"));
        fireAt(phone, to, klondike(to));
        SingleDeckGamesTest.autoMoves(phone);
        // (Cards the move uncovered may follow it up on their own.)
        assertTrue("on the foundation", SingleDeckGamesTest.count(((short[][]) phone.get("dealtRows"))[to - 7]) > 0);
        assertTrue("off the pile", SingleDeckGamesTest.count(SingleDeckGamesTest.board(phone)[from]) < SingleDeckGamesTest.count(before[from]));
        if (SingleDeckGamesTest.count(before[from]) > 1) {
            assertTrue("the card under it turned", (SingleDeckGamesTest.board(phone)[from][SingleDeckGamesTest.count(before[from]) - 2] & 0x80) != 0);
        }
        SingleDeckGamesTest.undo(phone, 0, before);
        // The stock's highest card, which no foundation takes yet (the pile's ace goes up on its own, and the cards under it
        // may follow), turns onto the waste and is picked there, though a Spider deal left its flag set.
        phone.set("useSmallCards", Boolean.TRUE);
        short[] stock = (short[]) phone.get("boardState");
        int last = SingleDeckGamesTest.count(stock) - 1, other = last;
        for (int i = 0; i < last; i++) {
            if ((stock[i] & 15) > (stock[other] & 15)) {
                other = i;
            }
        }
        short card = stock[other];
        stock[other] = stock[last];
        stock[last] = card;
        fireAt(phone, 11, klondike(11));
        SingleDeckGamesTest.autoMoves(phone);
        fireAt(phone, 12, klondike(12));
        assertEquals("waste picked", 12, phone.getInt("currentLevel"));
        // The stock's next card, an ace, goes to the waste and on by itself to its foundation: the last card.
        aceAt(phone, stock, SingleDeckGamesTest.count(stock) - 1);
        SingleDeckGamesTest.lastCardWins(phone, 1);
        fireAt(phone, 11, klondike(11));
        assertTrue("won", phone.waitFor("currentScreen", Integer.valueOf(62), 30000));
        SingleDeckGamesTest.wins(phone);
    }

    @Test
    public void cursorOverSevenEmptyColumnsStops() throws Exception {
        Phone phone = SingleDeckGamesTest.deal(0);
        // Every column emptied (its cards dropped), stock and waste kept: no column has a card to stop on.
        for (short[] pile : (short[][]) phone.get("board")) {
            java.util.Arrays.fill(pile, (short) -1);
        }
        phone.set("currentItem", Integer.valueOf(11));
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        int frame = phone.getInt("frameCount");
        phone.nextFrame();
        assertTrue("frames go on", phone.getInt("frameCount") > frame);
        assertTrue("on a column", phone.getInt("currentItem") < 7);
    }

    /** FreeCell: 0-7 columns, 8-11 free cells, 12-15 foundations; up and down move between a column and the place above it. */
    static IntUnaryOperator freeCell(int target) {
        return item -> (item < 8) != (target < 8) ? (target < 8 ? Phone.DOWN : Phone.UP) : Phone.RIGHT;
    }

    @Test
    public void freeCell() throws Exception {
        Phone phone = SingleDeckGamesTest.deal(1);
        short[][] board = (short[][]) phone.get("board");
        assertEquals("52 cards in 8 columns", 7, SingleDeckGamesTest.count(board[3]));
        assertEquals(6, SingleDeckGamesTest.count(board[4]));
        aceAt(phone, board[2], 6);
        assertTrue("hint", SingleDeckGamesTest.hint(phone));
        assertEquals("the ace to its foundation", 1, phone.getInt("frameStart"));
        int from = phone.getInt("saveSlot"), to = 12 + phone.getInt("hintIndex");
        short[][] before = SingleDeckGamesTest.board(phone);
        int bad = misfit(before, 8, from);
        fireAt(phone, from, freeCell(from));
        // Illegal: a column whose top does not take the card becomes the pick; a foundation of another suit refuses it.
        fireAt(phone, bad, freeCell(bad));
        assertEquals("pick moved", bad, phone.getInt("currentLevel"));
        fireAt(phone, from, freeCell(from));
        fireAt(phone, to == 15 ? 14 : 15, freeCell(to == 15 ? 14 : 15));
        assertArrayEquals("refused", before, SingleDeckGamesTest.board(phone));
        assertEquals("still picked", from, phone.getInt("currentLevel"));
        fireAt(phone, to, freeCell(to));
        SingleDeckGamesTest.autoMoves(phone);
        assertTrue("on the foundation", SingleDeckGamesTest.count(((short[][]) phone.get("dealtRows"))[to - 12]) > 0);
        assertTrue("off the column", SingleDeckGamesTest.count(SingleDeckGamesTest.board(phone)[from]) < SingleDeckGamesTest.count(before[from]));
        SingleDeckGamesTest.undo(phone, 0, before);
        // The ace under the top card: that card goes to the free cell above, and the ace goes up by itself, the last card.
        short[] column = ((short[][]) phone.get("board"))[from];
        int n = SingleDeckGamesTest.count(column);
        short card = column[n - 1];
        column[n - 1] = column[n - 2];
        column[n - 2] = card;
        SingleDeckGamesTest.lastCardWins(phone, 1);
        fireAt(phone, from, freeCell(from));
        fireAt(phone, 8 + from % 4, freeCell(8 + from % 4));
        assertTrue("won", phone.waitFor("currentScreen", Integer.valueOf(62), 30000));
        SingleDeckGamesTest.wins(phone);
    }

    /** FreeCell: the move that fills the last free cell when no top card can go anywhere ends the game in the lose dialog (5). */
    @Test
    public void freeCellStuck() throws Exception {
        Phone phone = SingleDeckGamesTest.deal(1);
        short[][] board = (short[][]) phone.get("board"), cells = (short[][]) phone.get("boardCopy");
        // Black cards only, no aces: no top takes another, none fits a foundation.
        short[] black = new short[20];
        for (int i = 0; i < 20; i++) {
            black[i] = (short) (1 + i % 12 | i / 12 << 4 | 0x80);
        }
        for (int c = 0, k = 0; c < 8; c++) {
            java.util.Arrays.fill(board[c], (short) -1);
            for (int i = 0; i < (c == 0 ? 3 : 2); i++) {
                board[c][i] = black[k++];
            }
            if (c < 3) {
                cells[c][0] = black[17 + c];
            }
        }
        fireAt(phone, 0, freeCell(0));
        for (int i = 0; i < 8 && phone.getInt("currentItem") != 11; i++) {
            phone.press(freeCell(11).applyAsInt(phone.getInt("currentItem")));
        }
        phone.press(Phone.FIRE);
        assertTrue("lost", phone.waitFor("currentScreen", Integer.valueOf(63), 10000));
        assertTrue("intro over", phone.waitFor("introStep", Integer.valueOf(2), 10000));
        phone.press('0');
        assertTrue("dialog", phone.waitForMode(33, 10000));
        assertEquals("lose dialog", 5, phone.getInt("lastState"));
    }
}
