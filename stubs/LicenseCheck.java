/*
 * A stand-in for the maker's links component (the "more games" and updates links and the licence
 * check shown in game mode 30), whose code cannot be had. It offers nothing: the licence is not
 * valid, the menu items it would add stay off, a selection is done at once, and it draws nothing
 * of its own, so the program takes the path it takes when there is nothing to show.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LicenseCheck {

    public static void check(Object midlet, Object display, int width, int height) {
    }

    public static boolean isValid() {
        return false;
    }

    public static boolean isThirdItemEnabled() {
        return false;
    }

    public static boolean isFourthItemEnabled() {
        return false;
    }

    public static boolean isAvailable() {
        return false;
    }

    public static void open() {
    }

    public static void showText(String url, int mode) {
    }

    /** Reports the selection done. */
    public static boolean select(int target) {
        return true;
    }

    public static void draw(Graphics g) {
    }

    /** Draws the given image, if any. */
    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    public static void onPointerPressed(int x, int y) {
    }

    public static void onPointerReleased(int x, int y) {
    }

    public static void onPointerDragged(int x, int y) {
    }

    public static void setPaused(boolean paused) {
    }
}
