/*
 * Drives several menu screens through shared static state: message text for rule entries, a level
 * menu with a moving cursor cell, a statistics page with level ranking, a scrollable text panel,
 * byte-array persistence, tutorial rewind and sequence switching. Most methods talk to screen
 * elements through seekEventRead and seekEvent, passing position and size through cursorMoveX,
 * cursorMoveY, spriteWidth and height. Screen changes are requested by setting pendingState,
 * nextState, transitionPending and stateChanged together. resetLevel must run before a summary
 * page is shown, because showResults reads totalWeight, and layoutScrollingText must run before
 * updateScroll or paintScrollText.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static Sprite[] sprites;
    /**
     * menus[2] is the cursor cell that initMenu and updateMenuInput move to the focused item.
     */
    public static Cell[] menus;
    private static int[] indexTable;
    public static boolean loadingDone;

    public static int cursor2;
    public static int cursorX2;
    public static int cursorY2;
    public static boolean hasFlagE;

    /**
     * Runs 0 to 17 in handleMenuKeys, where 17 is the summary page over all levels; buildMessage
     * also uses it to choose its data source.
     */
    public static int pageIndex;
    public static int baseY2;
    public static int baseX;

    public static int bestScore;
    public static int coinCount;
    public static int depthLevel;
    public static int bestTime;

    /**
     * These four fields are always set together in this class to request a move to the state in
     * nextState.
     */
    public static int nextState;
    public static int pendingState;
    public static boolean stateChanged;
    public static boolean transitionPending;

    public static int[] gridBuffer;
    public static boolean[] activeFlags;
    public static long[] timers;

    public static int ammo;
    public static int endY;
    public static int columnCount;
    public static int scrollStartY;
    public static Image backBuffer;
    public static short[] shortTable;
    public static final byte[][] textTable;

    /**
     * -1 means nothing is focused; values below 17 are level items, and 17 or more select the
     * other layout in initMenu.
     */
    public static int focusedItem;
    /**
     * -2 leads updateMenuInput to state 50; any other value becomes pageIndex before a move to
     * state 53.
     */
    public static int menuInput;
    public static boolean flagP;
    public static boolean flagQ;
    public static boolean exitRequested;
    public static byte[] achievementRules;
    public static String playerName;
    public static byte[] tutorialHints;
    public static byte[] tutorialIcons;
    static int dragStartX;
    static boolean dragActive;
    static boolean dragActive2;
    public static byte[] rankPercent;
    public static byte[] rankOrder;
    /**
     * Sum of the 17 shorts read from 1006 in steps of 2, set in resetLevel and used by showResults
     * as the summary entry count.
     */
    private static int totalWeight;
    /**
     * Pixels the text is scrolled up, kept between 0 and scrollRange by updateScroll.
     */
    public static int scrollOffset;
    public static int textHeight;
    private static int scrollLeft;
    private static int scrollTop;
    private static int scrollWidth;
    public static int scrollHeight;
    /**
     * thumbTop and thumbBottom bound the scroll thumb's travel; thumbY is its current centre.
     */
    public static int thumbTop;
    private static int textX;
    public static int thumbBottom;
    public static int thumbY;
    private static int textWidthOrig;
    private static String scrollText;
    /**
     * Four-short rectangle of the whole scroll area, created on first layout and dropped by
     * clearScrollText.
     */
    private static short[] scrollClip;
    private static int scrollRange;
    /**
     * Each row starts with an id, matched by findIndexById.
     */
    static int[][] levelTable;
    public static int currentEntry;
    public static int tutorialCode;
    public static boolean soundEnabled;
    public static int tutorialIndex;
    public static int tutorialSubIndex;
    /**
     * Entries equal to -2 mark step boundaries that rewindTutorial searches for.
     */
    public static short[] tutorialScript;
    static boolean isCustom;
    /**
     * Callers read these four fields right after seekEventRead and write them before seekEvent, so
     * they carry an element's position and size in and out of those calls.
     */
    static int cursorMoveX;
    static int cursorMoveY;
    static int spriteWidth;
    static int height;
    static int cellState;
    public static int animTicks;
    public static Graphics screenGraphics = null;
    public static Graphics bufferGraphics = null;
    static int cursorMoveSpeed;

    // Each rule entry is two shorts: the message type and its value
    private static String buildMessage(int index, byte[] data){
        short type;
        short value;

        // Entries are 4 bytes apart, so index 3 reads the type from bytes 12 and 13 and the value
        // from bytes 14 and 15; pages 0 to 16 read the passed data, other pages read
        // achievementRules.
        if (pageIndex < 17){
            type = readShort(data, index * 4);
            value = readShort(data, index * 4 + 2);
        }
        else{
            type = readShort(achievementRules, index * 4);
            value = readShort(achievementRules, index * 4 + 2);
        }

        String normal;
        // Each type picks one string id; types that carry a number fill that string's template
        // with playerName and the value as text.
        switch (type){
            case 0:
                normal = getString2(583);
                break;
            case 5:
                normal = getString2(590);
                break;
            case 19:
                normal = getString2(591);
                break;
            case 11:
                normal = getString2(592);
                break;
            case 46:
                normal = getString2(593);
                break;
            case 73:
                normal = getString2(594);
                break;
            case 24:
                normal = getString2(596);
                break;
            case 27:
                normal = getString2(597);
                break;
            case 6:
                normal = DataReader.fillTemplate(getString2(598), playerName, value + "");
                break;
            case 7:
                normal = getString2(599);
                break;
            case 20:
                normal = getString2(600);
                break;
            case 23:
                normal = DataReader.fillTemplate(getString2(601), playerName, value + "");
                break;
            case 21:
                normal = getString2(602);
                break;
            case 15:
                normal = DataReader.fillTemplate(getString2(603), playerName, value + "");
                break;
            case 14:
                normal = getString2(604);
                break;
            case 26:
                normal = getString2(605);
                break;
            case 29:
                normal = getString2(606);
                break;
            case 30:
                normal = getString2(607);
                break;
            case 31:
                normal = getString2(608);
                break;
            case 39:
                normal = getString2(609);
                break;
            case 40:
                normal = getString2(610);
                break;
            case 17:
                normal = getString2(611);
                break;
            case 18:
                normal = DataReader.fillTemplate(getString2(612), playerName, value + "");
                break;
            case 35:
                normal = DataReader.fillTemplate(getString2(613), playerName, value + "");
                break;
            case 37:
                normal = getString2(614);
                break;
            case 45:
                normal = DataReader.fillTemplate(getString2(615), playerName, value + "");
                break;
            case 44:
                normal = getString2(616);
                break;
            case 43:
                normal = getString2(617);
                break;
            case 41:
                normal = getString2(618);
                break;
            case 50:
                normal = DataReader.fillTemplate(getString2(619), playerName, value + "");
                break;
            case 54:
                normal = getString2(620);
                break;
            case 53:
                normal = getString2(621);
                break;
            case 58:
                normal = getString2(622);
                break;
            case 57:
                normal = getString2(623);
                break;
            case 62:
                normal = DataReader.fillTemplate(getString2(624), playerName, value + "");
                break;
            case 61:
                normal = getString2(625);
                break;
            case 63:
                normal = getString2(626);
                break;
            case 68:
                normal = getString2(627);
                break;
            case 67:
                normal = getString2(628);
                break;
            case 65:
                normal = getString2(629);
                break;
            case 74:
                normal = getString2(630);
                break;
            case 36:
                normal = DataReader.fillTemplate(getString2(631), playerName, value + "");
                break;
            case 2:
                normal = getString2(641);
                break;
            case 28:
                normal = DataReader.fillTemplate(getString2(639), playerName, value + "");
                break;
            case 1:
                normal = DataReader.fillTemplate(getString2(632), playerName, value + "");
                break;
            case 3:
                normal = getString2(635);
                break;
            case 70:
                normal = DataReader.fillTemplate(getString2(588), playerName, value + "");
                break;
            case 25:
                normal = DataReader.fillTemplate(getString2(636), playerName, value + "");
                break;
            case 75:
                // The value is scaled by 1000 before formatting, so 90 is passed as 90000.
                normal = DataReader.fillTemplate(getString2(652), playerName, "" + Formatter.formatDuration(value * 1000, true));
                break;
            case 55:
                normal = DataReader.fillTemplate(getString2(647), playerName, value + "");
                break;
            case 59:
                normal = DataReader.fillTemplate(getString2(586), playerName, value + "");
                break;
            case 33:
                normal = DataReader.fillTemplate(getString2(637), playerName, value + "");
                break;
            case 52:
                normal = DataReader.fillTemplate(getString2(646), playerName, value + "");
                break;
            case 76:
                // Scaled by 100 here instead, so 25 is passed as 2500, and formatDuration gets
                // false as its second argument.
                normal = DataReader.fillTemplate(getString2(653), playerName, "" + Formatter.formatDuration(value * 100, false));
                break;
            case 51:
                normal = DataReader.fillTemplate(getString2(645), playerName, value + "");
                break;
            // Types 47 and 9 share string 634.
            case 47:
                normal = getString2(634);
                break;
            case 48:
                normal = DataReader.fillTemplate(getString2(643), playerName, value + "");
                break;
            case 9:
                normal = getString2(634);
                break;
            case 66:
                normal = getString2(650);
                break;
            case 32:
                normal = getString2(640);
                break;
            case 72:
                normal = DataReader.fillTemplate(getString2(651), playerName, value + "");
                break;
            case 56:
                normal = DataReader.fillTemplate(getString2(648), playerName, value + "");
                break;
            case 38:
                normal = DataReader.fillTemplate(getString2(633), playerName, value + "");
                break;
            case 69:
                normal = DataReader.fillTemplate(getString2(584), playerName, value + "");
                break;
            case 64:
                normal = DataReader.fillTemplate(getString2(587), playerName, value + "");
                break;
            case 8:
                normal = getString2(638);
                break;
            case 60:
                normal = DataReader.fillTemplate(getString2(649), playerName, value + "");
                break;
            case 22:
                normal = DataReader.fillTemplate(getString2(595), playerName, value + "");
                break;
            case 71:
                normal = getString2(589);
                break;
            case 49:
                normal = DataReader.fillTemplate(getString2(644), playerName, value + "");
                break;
            case 77:
                normal = DataReader.fillTemplate(getString2(654), playerName, value + "");
                break;
            case 42:
                normal = DataReader.fillTemplate(getString2(642), playerName, value + "");
                break;
            case 12:
                normal = getString2(585);
                break;
            case 78:
                normal = DataReader.fillTemplate(getString2(655), playerName, value + "");
                break;
            case 79:
                normal = getString2(656);
                break;
            case 82:
                normal = getString2(659);
                break;
            case 83:
                normal = getString2(660);
                break;
            case 81:
                normal = getString2(658);
                break;
            case 80:
                normal = getString2(657);
                break;
            default:
                // Unknown types give a single space rather than null, so callers always receive a
                // string.
                normal = " ";
                break;
        }
        return normal;
    }

    /**
     * Sets soft keys, shows or hides the level detail elements of group 5 and, when an item is
     * focused, places the cursor cell on it and starts its frames.
     */
    private static void initMenu(){
        boolean hasFocus = focusedItem != -1;

        // The third soft-key argument is 0 with a focused item and -1 without one.
        Formatter.setSoftKeys(true, -2, hasFocus ? 0 : -1);

        // Also true when focusedItem is -1, so the level texts stay visible with title id 27 and
        // no hint or icon.
        boolean tmp = focusedItem < 17;
        seekEventSetFlag(5, 24, tmp);
        seekEventSetFlag(5, 26, tmp);
        seekEventSetFlag(5, 28, tmp);
        seekEventSetFlag(5, 27, tmp);
        seekEventSetFlag(5, 29, tmp);
        seekEventSetFlag(5, 25, tmp);
        seekEventSetFlag(5, 27, tmp);
        seekEventSetFlag(5, 29, tmp);

        if (tmp){
            // Text ids are offsets from a base: focused item 4 gives title 45, and a hint byte of
            // 2 gives 208.
            seekEventSetText(5, 25, null, hasFocus ? 41 + focusedItem : 27);
            seekEventSetText(5, 27, null, hasFocus ? 206 + tutorialHints[focusedItem] : -1);
            seekEventSetText(5, 29, null, hasFocus ? 209 + tutorialIcons[focusedItem] : -1);
        }

        // Element 21 appears only when the focus is 17 or above, the opposite of the level texts.
        seekEventSetFlag(5, 21, !tmp);

        if (hasFocus){
            notifyKey(22);
            // Element 3 plus the item index holds the cursor position for that item, copied
            // straight into the cursor cell.
            seekEventRead(5, 3 + focusedItem);
            menus[2].x = cursorMoveX;
            menus[2].y = cursorMoveY;

            menus[2].setFrame(Cell.MODE_PLAY, 1);
            menus[2].setFrame(0, 1);
        }
    }

    /**
     * With flagQ set, handles the cursor cell and menu actions each frame; otherwise, with flagP
     * set, starts a screen change chosen by menuInput.
     */
    private static void updateMenuInput(){
        if (flagQ){
            // While the cursor cell is still moving toward a focused item, its target is re-read
            // every call and its speed reapplied, so it follows the element's current place.
            if (!menus[2].isIdle() && focusedItem != -1){
                seekEventRead(5, 3 + focusedItem);
                menus[2].x = cursorMoveX;
                menus[2].y = cursorMoveY;
                menus[2].setSpeed(cursorMoveSpeed);
            }
            else{
                // Once the cell is idle at frame 0, it is switched to frame 1 with a count of -1.
                if (menus[2].frame == 0){
                    menus[2].setFrame(Cell.MODE_PLAY, 1);
                    menus[2].setFrame(1, -1);
                }
            }

            int key = DataReader.pollMenuAction();
            // Any action other than -1 leaves the view; only with no action does exitRequested
            // rebuild the menu.
            if (key != -1){
                Formatter.leaveView();
            }
            else if (exitRequested){
                initMenu();
            }
        }
        else if (flagP){
            // A page number is stored in pageIndex before the move to state 53, so the next screen
            // opens on that level.
            if (menuInput == -2){
                pendingState = bestTime;
                nextState = 50;
                transitionPending = true;
                stateChanged = true;
            }
            else{
                pageIndex = menuInput;
                pendingState = bestTime;
                nextState = 53;
                transitionPending = true;
                stateChanged = true;
            }
        }
    }

    /**
     * Paints group 5 and, for a focused level while flagQ is set, the cursor cell only while it is
     * moving.
     */
    public static void paintHud(Graphics graphics){
        paintFrame(graphics, 5, 0, 0);

        if (focusedItem != -1 && focusedItem < 17){
            seekEventRead(5, 32);

            if (!menus[2].isIdle() && flagQ){
                menus[2].render();
            }
        }
    }

    // Shows the statistics of one level, or the sums over all 17 levels
    private static void showResults(boolean basic){
        // Title id is 292 for the summary, or 41 plus pageIndex, the same ids initMenu uses for
        // level titles.
        seekEventSetText(14, 5, getString2(basic ? 292 : 41 + pageIndex), 0);

        int weight = 0;
        int totalTime = 0;
        int average = 0;
        int step = 0;
        int duration = 0;
        seekEventRead(14, 38);

        int applyRules;
        // The summary sums four fields over all 17 levels: shorts at 1040 in steps of 2 and ints
        // at 938, 1142 and 1074 in steps of 4.
        if (basic){
            for (int i = 0; i < 17; i++){
                weight += DataReader.readShortAt(1040 + (i << 1));
                totalTime += Renderer.readInt(938 + (i << 2));
                step += Renderer.readInt(1142 + (i << 2));
                duration += Renderer.readInt(1074 + (i << 2));
            }
            // The summary count is totalWeight, so resetLevel must have computed it first; the
            // summary average divides by that count, e.g. a total of 340 over 17 entries gives 20.
            applyRules = totalWeight;
            if (applyRules > 0){
                average = totalTime / applyRules;
            }
        }
        else{
            applyRules = DataReader.readShortAt(1006 + (pageIndex << 1));
            weight = DataReader.readShortAt(1040 + (pageIndex << 1));
            totalTime = Renderer.readInt(938 + (pageIndex << 2));
            step = Renderer.readInt(1142 + (pageIndex << 2));
            duration = Renderer.readInt(1074 + (pageIndex << 2));

            // A level with no entries keeps an average of 0 instead of dividing by zero.
            if (applyRules > 0){
                average = totalTime / applyRules;
            }
        }

        // Integer percentage, truncated: 30 of 120 gives 25, and 0 entries give 0%.
        int countPages = applyRules > 0 ? weight * 100 / applyRules : 0;

        // Text slots 1 to 7 receive count, second value, percentage, average, total and the two
        // formatted durations, in that order.
        seekEventSetText(14, 7, "" + applyRules, 1);
        seekEventSetText(14, 9, "" + weight, 2);
        seekEventSetText(14, 11, countPages + "%", 3);
        seekEventSetText(14, 13, Renderer.formatNumber(average, false), 4);
        seekEventSetText(14, 15, Renderer.formatNumber(totalTime, false), 5);
        seekEventSetText(14, 17, Formatter.formatDuration(step, true), 6);
        seekEventSetText(14, 19, Formatter.formatDuration(duration, true), 7);

        CalendarHeader.setHeader(22);

        screenGraphics = backBuffer.getGraphics();
        screenGraphics = bufferGraphics;
    }

    /**
     * Lays out the board and hit rectangles, rebuilds the per-level share and ranking tables from
     * the stored weights, then shows the page for pageIndex.
     */
    public static final void resetLevel(){
        setupBoardLines(-1, -1, 0, 0, 3, 2, false, 1, 0);

        buildHitRects(11, 0, false, true, false);
        rankPercent = new byte[17];
        rankOrder = new byte[17];
        short[] weights = new short[17];

        // totalWeight is reset before summing, so repeated calls never add up.
        totalWeight = 0;
        for (int i = 0; i < 17; i++){
            totalWeight += DataReader.readShortAt(1006 + (i << 1));
        }

        // With all weights at 0 the share and order tables stay all zeros and no division occurs.
        if (totalWeight > 0){
            for (int i = 0; i < 17; i++){
                weights[i] = DataReader.readShortAt(1006 + (i << 1));
                // Shares are truncated percentages: 50 out of 200 gives 25, so the 17 shares can
                // add up to less than 100.
                rankPercent[i] = (byte) ((weights[i] * 100) / totalWeight);
            }

            // Selection sort: level indices ordered by descending weight
            for (int i = 0; i < 17; i++){
                // Starting from 0 with >= lets zero weights still be picked, and ties go to the
                // higher index: weights 5, 9, 5 give order 1, 2, 0.
                short best = 0;
                int found = -1;

                for (int j = 0; j < 17; j++){
                    if (weights[j] != -1 && weights[j] >= best){
                        best = weights[j];
                        found = j;
                    }
                }

                rankOrder[i] = (byte) found;
                // Marks the chosen level as used so later passes skip it.
                weights[found] = -1;
            }
        }

        showResults(pageIndex == 17);
    }

    /**
     * Action 0 pages back, action 1 pages forward, action -2 leaves; with flagP set instead, a
     * move to state 52 is requested.
     */
    private static void handleMenuKeys(){
        if (flagQ){
            switch (DataReader.pollMenuAction()){
                case -2:
                    Formatter.leaveView();
                    break;
                case -1:
                    break;
                case 0:
                    // Skips every page for which canStep returns true, then moves one more; from
                    // page 0 with nothing to skip this reaches -1 and wraps to the summary page
                    // 17.
                    while (DataReader.canStep(pageIndex - 1, KeyCodes.stepKey)){
                        pageIndex--;
                    }

                    pageIndex--;

                    if (pageIndex < 0){
                        pageIndex = 17;
                    }

                    showResults(pageIndex == 17);
                    notifyKey(9);
                    break;
                case 1:
                    while (DataReader.canStep(pageIndex + 1, KeyCodes.stepKey)){
                        pageIndex++;
                    }

                    // Wraps forward the same way: page 17 becomes 18 and then 0.
                    if (++pageIndex > 17){
                        pageIndex = 0;
                    }

                    showResults(pageIndex == 17);
                    notifyKey(9);
                    break;
            }
        }
        else if (flagP){
            pendingState = bestTime;
            nextState = 52;
            transitionPending = true;
            stateChanged = true;
        }
    }

    /**
     * Sets up a scroll panel for text in element extra of group mode, split into a text column and
     * a narrower column whose width comes from element 1 of group 3.
     */
    public static void layoutScrollingText(String text, int mode, int extra){
        scrollText = text;
        scrollOffset = 0;
        sprites[0].reset();
        seekEventRead(3, 1);
        textWidthOrig = spriteWidth;
        seekEventRead(mode, extra);
        scrollLeft = cursorMoveX;
        scrollTop = cursorMoveY;
        // The text column is the area width minus that column, e.g. an area of 200 with a 16-pixel
        // column leaves 184.
        scrollWidth = spriteWidth - textWidthOrig;
        scrollHeight = height;

        if (scrollClip == null){
            scrollClip = new short[4];
        }

        // The clip covers the whole area, both columns, and is what updateScroll tests the pointer
        // against.
        Renderer.setRect(scrollClip, 0, cursorMoveX, cursorMoveY, spriteWidth, height);

        short[] lines = sprites[0].layoutText(scrollText, scrollWidth, false);
        // n lines take n line heights plus n-1 gaps: 5 lines of 12 with spacing 2 give 68.
        textHeight = lines[0] * sprites[0].getLineHeight() + (lines[0] - 1) * sprites[0].getSpacing();
        seekEventRead(3, 1);
        // Element 1 of group 3 is read again so textX is the middle of the narrow column, where
        // the thumb is drawn.
        textX = scrollLeft + scrollWidth + (spriteWidth >> 1);
        // Travel is inset by half the thumb's frame height at each end, so the thumb stays inside
        // the area.
        thumbTop = scrollTop + (sprites[19].getFrameHeight(8) >> 1);
        thumbBottom = scrollTop + scrollHeight - (sprites[19].getFrameHeight(8) >> 1);
        thumbY = thumbTop;
        seekEventRead(3, 0);
        // isCustom records overflow and is set before element 0 of group 3 is written back at the
        // top of the narrow column.
        isCustom = textHeight > scrollHeight;

        cursorMoveX = textX;
        cursorMoveY = scrollTop;
        // Group 16 uses state 5 for that element; all other groups use 4.
        cellState = mode == 16 ? 5 : 4;
        seekEvent(3, 0);

        if (mode == 9){
            seekEventSetFlag(9, 5, textHeight > scrollHeight);
        }

        // Zero or negative when the text fits; updateScroll only uses it when the text overflows.
        scrollRange = textHeight - scrollHeight;
    }

    /**
     * The next layoutScrollingText allocates a fresh clip rectangle.
     */
    public static void clearScrollText(){
        scrollClip = null;
        scrollText = null;
    }

    public static void updateScroll(){
        // viewY is 240 minus dragStartX, the coordinate compared between calls.
        int viewY = 240 - dragStartX;

        // Nothing scrolls unless the text overflows and the pointer is inside the scroll area.
        if (textHeight > scrollHeight && Formatter.isInsideRect(scrollClip, 0)){
            // At the start of a drag only the position is recorded; movement is applied on later
            // calls.
            if (dragActive){
                scrollStartY = viewY;
                return;
            }

            if (dragActive2 && scrollStartY != -1 && scrollStartY != viewY){
                // The offset grows by how far viewY dropped: from 100 to 90 it scrolls 10 pixels
                // further down the text.
                scrollOffset += scrollStartY - viewY;
                scrollStartY = viewY;

                // notifyKey runs only when the offset stays within range, so pushing past either
                // end is silent.
                if (scrollOffset < 0){
                    scrollOffset = 0;
                }
                else if (scrollOffset > scrollRange){
                    scrollOffset = scrollRange;
                }
                else{
                    notifyKey(9);
                }

                // Move the scroll thumb in proportion to the text offset
                int range = textHeight - scrollHeight;
                // range is positive here because of the overflow check above; offset 34 of 68
                // gives 50, and a 100-pixel span puts the thumb 50 below thumbTop.
                int ratio = (scrollOffset * 100) / range;
                int span = thumbBottom - thumbTop;
                thumbY = thumbTop + (ratio * span) / 100;
            }
        }
    }

    public static void paintScrollText(Graphics graphics){
        int fits;

        // Overflowing text is clipped to the area, including the thumb column, and the clip is
        // restored at the end.
        if ((fits = textHeight <= scrollHeight ? 1 : 0) == 0){
            saveClip();
            drawIfReady(scrollLeft, scrollTop, scrollWidth + textWidthOrig, scrollHeight);
        }

        short[] lines = sprites[0].layoutText(scrollText, scrollWidth, false);
        sprites[0].setFrame(0);

        // Text that fits is drawn once from the area's vertical middle with no thumb; the early
        // return is matched by no clip having been saved.
        if (fits != 0){
            sprites[0].drawText(graphics, scrollText, lines, scrollLeft + (textWidthOrig >> 1), scrollTop + (scrollHeight >> 1), 0, -1, 6, -1);
            return;
        }

        // Drawn from the area top shifted up by scrollOffset, then the thumb at textX and thumbY.
        sprites[0].drawText(graphics, scrollText, lines, scrollLeft, scrollTop - scrollOffset, 0, -1, 20, -1);
        sprites[19].drawFrame(graphics, 8, textX, thumbY, 1, 0, 0);
        restoreClip();
    }

    /**
     * Linear search returning the first row whose id matches, or -1 when none does.
     */
    public static int findIndexById(int id){
        for (int i = 0; i < levelTable.length; i++){
            if (levelTable[i][0] == id){
                return i;
            }
        }

        return -1;
    }

    public static void saveByteArrays(byte[][] arrays){
        // null and an empty array are both written as count -1, so an empty array reads back as
        // null.
        if (arrays == null || arrays.length == 0){
            Renderer.writeCount(-1);
            return;
        }

        Renderer.writeCount(arrays.length);

        for (int i = 0; i < arrays.length; i++){
            DataReader.writeBytes(arrays[i]);
        }
    }

    /**
     * Reads arrays in the same order saveByteArrays wrote them; a count of -1 gives null.
     */
    public static byte[][] readByteArrays(){
        short count;
        if ((count = Renderer.readCount()) == -1){
            return null;
        }

        byte[][] arrays = new byte[count][];

        for (int i = 0; i < count; i++){
            arrays[i] = DataReader.readBytes();
        }

        return arrays;
    }

    // Steps the tutorial back to the marker before the previous one
    public static final void rewindTutorial(){
        int target = -1;
        int found = 0;

        // Scanning backward, the first -2 found is the current step's marker and the second is the
        // target: markers at 0, 5 and 9 with index 10 give 5.
        for (int i = tutorialIndex - 1; i >= 0; i--){
            if (tutorialScript[i] == -2){
                if (found != 0){
                    target = i;
                    break;
                }

                found = 1;
            }
        }

        // Without two earlier markers nothing changes.
        if (target != -1){
            tutorialIndex = target;
            tutorialSubIndex = 0;
            Formatter.resetView();

            if (tutorialCode != -6){
                new StringBuffer()
                        .append("m_arrTutorCmd[m_nTutorPointer + 1] + DATA.SCENES_TUTORIAL_FIRST_LEVEL=========")
                        .append(tutorialScript[tutorialIndex + 1]).append(61);
                // The group is the script entry after the marker plus 61; each of its first
                // animTicks elements is re-applied with isCustom cleared.
                int i = tutorialScript[tutorialIndex + 1] + 61;

                for (int j = 0; j < animTicks; j++){
                    seekEventRead(i, j);
                    isCustom = false;
                    seekEvent(i, j);
                }
            }

            // Rewinding to the very first marker also clears soundEnabled and sets mode 2.
            if (target == 0){
                soundEnabled = false;
                Formatter.setMode(2, false);
            }
        }
    }

    /**
     * Switching tears down the previous entry, unless none is set (-1), then loads the new one
     * with id entry plus 92 and plays it; asking for the current entry only stops its track.
     */
    public static final void setCurrentEntry(int entry){
        if (currentEntry != entry){
            if (currentEntry != -1){
                stopTrack(currentEntry);
                clearSequence(currentEntry);
                stopSequence(currentEntry);
            }

            loadSequence(entry, entry + 92);
            playSequence(entry);
            currentEntry = entry;
        }
        else{
            stopTrack(entry);
        }
    }

    /**
     * Copies the position and size of element i of group 61 onto element 2 of the same group.
     */
    public static final void drawWithSavedViewport(int i){
        seekEventRead(61, i);
        int tmpX = cursorMoveX;
        int tmpY = cursorMoveY;
        int width = spriteWidth;
        int height2 = height;

        // Element 2 is read first so its other settings are kept, then its geometry is overwritten
        // and written back.
        seekEventRead(61, 2);
        cursorMoveX = tmpX;
        cursorMoveY = tmpY;
        spriteWidth = width;
        height = height2;
        seekEvent(61, 2);
    }

    public static void playStateSound() {
        // Header 2 is set only when menuInput is 0 or -2.
        if (menuInput == 0 || menuInput == -2) {
            CalendarHeader.setHeader(2);
        }
    }

}
