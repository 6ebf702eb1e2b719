import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 11, clock: 13 piles of 4, pile n for rank n. The open card goes under the pile of its rank,
 * whose top card is turned up and played next; the game is won when all 52 are placed.
 */
public class ClockTest {
    static short top(short[] pile) {
        int n = 0;
        while (n < pile.length && pile[n] != -1) {
            n++;
        }
        return n == 0 ? -1 : pile[n - 1];
    }

    /** Fire on the open pile's top card, then fire on the pile of its rank; waits for the turn-up. */
    static int playOpenCard(Phone phone, int from) throws Exception {
        short[][] board = (short[][]) phone.get("board");
        int rank = top(board[from]) & 0xf;
        int placed = phone.getInt("soundState");
        phone.set("currentItem", Integer.valueOf(from));
        phone.press(Phone.FIRE);
        assertEquals("picked", from, phone.getInt("lastY"));
        phone.set("currentItem", Integer.valueOf(rank));
        phone.press(Phone.FIRE);
        // The placed count rises as the card goes under its pile (73); then the turn-up runs (87), until
        // play (64) or the end (62, 63).
        assertTrue("placed", phone.waitFor("soundState", Integer.valueOf(placed + 1), 10000));
        long end = System.currentTimeMillis() + 10000;
        for (int s; (s = phone.getInt("currentScreen")) != 64 && s != 62 && s != 63; ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return rank;
    }

    /**
     * Swaps face-down cards so that pile 12's open card is no king and the card that its move turns
     * up is of the rank of its own pile: the program must then let that card go on its own pile.
     */
    static void ownPileNext(short[][] board) {
        for (int q = 0; q < 12 && (board[12][3] & 0xf) == 12; q++) {
            if ((board[q][0] & 0xf) != 12) {
                short c = board[q][0];
                board[q][0] = (short) (board[12][3] & 0x7f);
                board[12][3] = (short) (c | 0x80);
            }
        }
        int r = board[12][3] & 0xf;
        for (int q = 0; q < 13 && (board[r][3] & 0xf) != r; q++) {
            for (int j = 0; j < 4 && q != r && (board[r][3] & 0xf) != r; j++) {
                if ((board[q][j] & 0x8f) == r) {
                    short c = board[q][j];
                    board[q][j] = board[r][3];
                    board[r][3] = c;
                }
            }
        }
    }

    @Test
    public void placesCardsByRankAndEndsWhenAllArePlaced() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.startGame(11);
        assertTrue("play", phone.waitFor("currentScreen", Integer.valueOf(64), 20000));
        short[][] board = (short[][]) phone.get("board");
        assertEquals(13, board.length);
        assertTrue("pile 12 shows its top card", (board[12][3] & 0x80) != 0);
        assertEquals(12, phone.getInt("currentItem"));

        // The card that the open card's move turns up lies on its own pile, and goes under it.
        ownPileNext(board);
        short card = top(board[12]);
        int rank = playOpenCard(phone, 12);
        board = (short[][]) phone.get("board");
        assertEquals("placed", 1, phone.getInt("soundState"));
        assertEquals("under its pile", card, board[rank][0]);
        short own = top(board[rank]);
        assertEquals("turned up on its own pile", 0x80 | rank, own & 0x8f);
        playOpenCard(phone, rank);
        board = (short[][]) phone.get("board");
        assertEquals("placed on its own pile", 2, phone.getInt("soundState"));
        assertEquals("under its own pile", own, board[rank][0]);
        short next = top(board[rank]);
        assertTrue("turned up", (next & 0x80) != 0);

        // The open card may not go to a pile of another rank.
        int wrong = ((next & 0xf) + 1) % 13;
        if (wrong == rank) {
            wrong = (wrong + 1) % 13;
        }
        phone.set("currentItem", Integer.valueOf(rank));
        phone.press(Phone.FIRE);
        phone.set("currentItem", Integer.valueOf(wrong));
        phone.press(Phone.FIRE);
        Thread.sleep(300);
        assertEquals(64, phone.getInt("currentScreen"));
        assertEquals(2, phone.getInt("soundState"));
        assertEquals(next, top(((short[][]) phone.get("board"))[rank]));

        // The 52nd card placed wins.
        phone.set("soundState", Integer.valueOf(51));
        playOpenCard(phone, rank);
        // Dialog 4, and "yes" deals this game again.
        SingleDeckGamesTest.wins(phone);
    }
}
