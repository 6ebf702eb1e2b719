import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Free play: main menu, the grid of games, the tutorial offer declined, the deal. */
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
}
