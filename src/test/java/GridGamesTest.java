import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The 6x6 grid games played by keys: 13 the path, 14 card Reversi and 15 four in a row against the
 * computer. Cells are numbered row * 6 + column; board is [column][row].
 */
public class GridGamesTest {
    /** Moves the cursor to the cell with the arrow keys. */
    static void goTo(Phone phone, int cell) throws Exception {
        while (phone.getInt("currentItem") % 6 != cell % 6) {
            phone.press(phone.getInt("currentItem") % 6 < cell % 6 ? Phone.RIGHT : Phone.LEFT);
        }
        while (phone.getInt("currentItem") / 6 != cell / 6) {
            phone.press(phone.getInt("currentItem") / 6 < cell / 6 ? Phone.DOWN : Phone.UP);
        }
    }

    static boolean phase(Phone phone, int phase) throws Exception {
        return phone.waitFor("currentScreen", Integer.valueOf(phase), 10000);
    }

    /** After a won or lost deal: the intro waits for a key, then the play-again dialog opens. */
    static void endDialog(Phone phone) throws Exception {
        assertTrue("end intro", phone.waitFor("introStep", Integer.valueOf(2), 10000));
        phone.press(Phone.FIRE);
        assertTrue("play-again dialog", phone.waitForMode(33, 10000));
    }

    static short cell(Phone phone, int cell) throws Exception {
        return ((short[][]) phone.get("board"))[cell % 6][cell / 6];
    }

    @Test
    public void pathGameSteps() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.startGame(13);
        assertTrue(phase(phone, 64));
        byte[] path = (byte[]) phone.get("pathCells");
        int steps = phone.getInt("selectY");
        // Only a face-down cell next to the last one turned can be stepped on.
        goTo(phone, 14);
        phone.press(Phone.FIRE);
        assertEquals(64, phone.getInt("currentScreen"));
        assertEquals(0, cell(phone, 14) & 0x80);
        // A card off the path ends the run: the grid turns face down and the walk starts again.
        int off = path[1] == 1 ? 6 : 1;
        goTo(phone, off);
        phone.press(Phone.FIRE);
        assertTrue(phase(phone, 88));
        assertTrue(phase(phone, 64));
        assertEquals(0, cell(phone, off) & 0x80);
        // Stepping along the path turns its cards; the last step wins.
        for (int k = 1; k <= steps; k++) {
            goTo(phone, path[k]);
            phone.press(Phone.FIRE);
            assertTrue(phone.waitFor("soundState", Integer.valueOf(k), 5000));
            assertEquals(0x80, cell(phone, path[k]) & 0x80);
        }
        assertTrue("won", phase(phone, 62));
        endDialog(phone);
    }

    @Test
    public void reversiAgainstTheComputer() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.startGame(14);
        assertTrue(phase(phone, 64));
        int me = phone.getInt("sourceLength");
        int cpu = phone.getInt("playerLives");
        assertEquals(me, cell(phone, 14));
        assertEquals(cpu, cell(phone, 15));
        // The cursor starts on cell 21, taken: nothing happens.
        phone.press(Phone.FIRE);
        assertEquals(64, phone.getInt("currentScreen"));
        assertEquals(2, phone.getInt("statBestStreak"));
        // Cell 16 closes the computer's card 15 between two of the player's: it turns.
        goTo(phone, 16);
        phone.press(Phone.FIRE);
        assertTrue(phase(phone, 76));
        assertEquals(me, cell(phone, 16));
        assertEquals(me, cell(phone, 15));
        // The computer answers with a card that turns at least one of the player's.
        assertTrue(phase(phone, 64));
        assertEquals(6, phone.getInt("statBestStreak") + phone.getInt("statsLeft"));
        assertTrue(phone.getInt("statsLeft") >= 3);

        // Last move: no card can be placed after it, and the player holds more: won.
        short[][] board = (short[][]) phone.get("board");
        for (short[] column : board) {
            java.util.Arrays.fill(column, (short) -1);
        }
        board[0][0] = (short) me;
        board[1][0] = (short) cpu;
        phone.set("statBestStreak", Integer.valueOf(1));
        phone.set("statsLeft", Integer.valueOf(1));
        goTo(phone, 2);
        phone.press(Phone.FIRE);
        assertTrue("won", phase(phone, 62));
        assertEquals(3, phone.getInt("statBestStreak"));
        endDialog(phone);
    }

    @Test
    public void fourInARowAgainstTheComputer() throws Exception {
        Phone phone = FreePlayTest.toMainMenu();
        phone.startGame(15);
        // A coin decides who starts; the computer's first card goes to the middle.
        assertTrue(phone.waitFor("hasLost", Boolean.TRUE, 10000));
        long end = System.currentTimeMillis() + 10000;
        while (!(phone.getInt("currentScreen") == 64 && phone.getInt("focusCol") == 64) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        int placed = phone.getInt("soundState");
        // The player's cards are of suits 0 and 1, the computer's of 2 and 3.
        goTo(phone, 0);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor("soundState", Integer.valueOf(placed + 2), 10000));
        assertTrue(phase(phone, 64));
        assertTrue(cell(phone, 0) != -1 && (cell(phone, 0) >> 4 & 3) < 2);
        // A taken cell is refused.
        phone.press(Phone.FIRE);
        assertEquals(64, phone.getInt("currentScreen"));
        assertEquals(placed + 2, phone.getInt("soundState"));

        // Three of the player's in an empty row; the fourth wins.
        short[][] board = (short[][]) phone.get("board");
        int row = 5;
        while (board[0][row] != -1 || board[1][row] != -1 || board[2][row] != -1 || board[3][row] != -1) {
            row--;
        }
        for (int x = 0; x < 3; x++) {
            board[x][row] = (short) (0x80 | x);
        }
        goTo(phone, row * 6 + 3);
        phone.press(Phone.FIRE);
        assertTrue("won", phase(phone, 62));
        endDialog(phone);
    }
}
