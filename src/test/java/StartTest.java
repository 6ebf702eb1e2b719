import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up: from startApp through the logo, loading and the sound question to the main menu. */
public class StartTest {
    @Test
    public void startsAndReachesTheMainMenu() throws Exception {
        toMainMenu();
    }

    static Phone toMainMenu() throws Exception {
        return toMainMenu(Phone.start());
    }

    /** From a start just made (a first or a later one) through its questions to the main menu. */
    static Phone toMainMenu(Phone phone) throws Exception {
        assertTrue("sound question (mode 33)", phone.waitForMode(33, 30000));
        phone.pick(0);
        assertTrue("splash (mode 12)", phone.waitForMode(12, 30000));
        phone.press(Phone.FIRE);
        assertTrue("main menu (mode 13)", phone.waitForMode(13, 30000));
        return phone;
    }
}
