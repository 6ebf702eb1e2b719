/*
 * Drives several menu screens of a Canvas game through shared static state: a calendar date packed
 * into dateCode, a byte log in levelBytes, a scrollable nine-row list on layer 15, an upgrade shop
 * on layer 13, a selection panel on layer 5 and a stats chart on layer 14. Screen elements are
 * addressed as (layer, element) pairs, and most updates follow one pattern: call loadFrame, set
 * shared fields such as colorIndex, headerId or barHeight, then call playFrame. The shop keeps
 * each card's state in cardData; refreshUpgrades seeds it from flagBytes, selectOption and
 * purchaseOption update it, and checkBudget turns it into the budgetWarning flag that gates
 * buying. Persistent totals are read through SaveData and Records at fixed offsets, and a purchase
 * writes the new balance before saving.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {

    public static Icon[] sprites;
    public static Sprite[] widgets;

    /**
     * The fields below are shared by every static method here, so a value set by one call, such as
     * colorIndex before playFrame, is read by the next one.
     */
    public static int cameraY;

    public static boolean changed;
    /**
     * Index of the page shown by the list and stats screens; values below 17 pick per-page data
     * and text 41 + cursor, and 17 or more switches to the alternate data.
     */
    public static int cursor;
    public static int frameCount2;
    public static int currentScreen;
    public static int focusCol;
    public static int dragX;
    public static int textY;
    public static int stockLeft;
    public static int animIndex;
    public static int scrollTop;
    public static int[] itemOrder;
    public static int lineCount;
    public static int frame;
    public static Image backBuffer;
    public static short[] cardFaces;
    public static short[] curY;
    public static short[] cardOrder;
    public static short[] pageRefs;
    public static int levelCount;
    public static int dragSource;
    static int[] animFrom;
    /**
     * Holds the list's top visible row as an element number on layer 15; 13 is the first row, and
     * with three rows showing, the last row's element 21 shows when scrollPos is 19.
     */
    public static final byte[][] textTable;
    public static int cursorRow;
    public static byte[] altPageData;
    public static String playerName;
    public static byte[] iconIds;
    public static byte[] secondaryIconIds;
    public static byte[] levelBytes;
    public static byte[] sourceBuffer;
    public static int checksumOffset;
    public static int playerSpeed;
    private static int gravity;
    public static int bulletSpeed;
    public static int bulletDamage;
    public static byte keyCode2;
    public static int recordSize;
    public static int checksumKey;
    public static int ammo;
    public static Calendar calendar;
    static int focusRow;
    static int focusCol2;
    static int badgeIndex;
    /**
     * Packed date: day in bits 16 and up, month (0 to 11) in bits 12 to 15, year in the low 12
     * bits, as built by advanceDate.
     */
    static int dateCode;
    /**
     * Upper day bound that advanceDays checks before rolling into the next month.
     */
    static int dayLimit;
    private static int fireRate;
    static final byte[] daysInMonth;
    public static int scrollPos;
    public static int rowHeight;
    public static Sprite topScrollbar;
    public static Sprite bottomScrollbar;
    public static byte[][] pageData;
    public static int[] costs;
    /**
     * Shop card state per option: -1 locked and not drawn as selectable, 0 buyable, 2 owned or at
     * the cap; element 16 + index on layer 13 shows card index.
     */
    public static byte[] cardData;
    public static int extraY;
    /**
     * Set while the selected card is not in state 2 and its cost fits in bestScore3, that is,
     * while it can be bought; purchaseOption does nothing unless it is set.
     */
    public static boolean budgetWarning;
    private static int selectedIndex;
    private static byte[] percentages;
    private static byte[] order;
    private static int displayMode;
    static byte[] flagBytes;
    public static int bestScore3;
    private static String[] messages2;
    /**
     * Rectangle and colour fields that the code reads right after loadFrame, so it relies on that
     * call to fill them for the loaded element.
     */
    static int drawX;
    static int drawY;
    static int drawW;
    static int drawH;
    static int headerId;
    static int barHeight;
    private static int labelIndex;
    static int colorIndex;
    private static int colorARGB;
    /**
     * Drawing target for the chart helpers; drawStats points it at the back buffer and then
     * restores clipGraphics.
     */
    public static Graphics graphics = null;
    private static Graphics clipGraphics = null;

    /**
     * Applies a day offset and then rebuilds dateCode from the updated day, month and year, so
     * callers see the new date only after this step.
     */
    private static void advanceDate(int i) {
        advanceDays(i);
        // Pack day, month and year into one value
        dateCode = badgeIndex << 16 | focusCol2 << 12 | focusRow;
    }

    /**
     * Writes one log entry into levelBytes and returns the position after its payload. The payload
     * is sourceBuffer[playerSpeed] * recordSize bytes copied from sourceBuffer at ammo. It lands
     * bulletSpeed + 1 bytes past pos, after a header made of a marker byte, a time byte and a
     * 4-byte checksumKey.
     */
    public static int appendMessage(int pos) {
        int entrySize = sourceBuffer[playerSpeed] * recordSize;
        // 990 keeps a margin below the 1000-byte area that the shift loop below works within.
        if (pos + bulletSpeed + 1 + entrySize > 990) {
            // Log nearly full: drop everything up to the tenth entry marker
            int count = 0;
            // Scanning starts at bulletDamage and counts bytes equal to the keyCode2 marker; the
            // tenth one ends the block that is dropped.
            int scan = bulletDamage;
            while (true) {
                if (levelBytes[scan] == keyCode2) {
                    count++;
                }
                if (count >= 10) {
                    scan++;
                    // Moves the bytes after the dropped block down to bulletDamage, so the oldest
                    // entries go and the newer ones keep their order.
                    for (int shift = bulletDamage; shift < 1000 - scan; shift++) {
                        levelBytes[shift] = levelBytes[shift + scan];
                    }
                    for (int clearIdx = pos - 1; clearIdx > pos - scan; clearIdx--) {
                        levelBytes[clearIdx] = 0;
                    }
                    // Moves the write position back by the dropped length plus one, so the new
                    // entry follows the moved data.
                    pos -= scan + 1;
                    break;
                }
                scan++;
            }
        }
        System.arraycopy(sourceBuffer, ammo, levelBytes, pos + bulletSpeed + 1, entrySize);
        int next = pos + 1;
        // Header layout: marker at pos + 1, time byte at pos + 2, then checksumKey stored
        // little-endian at pos + 3 to pos + 6.
        levelBytes[next++] = keyCode2;
        // Reads a big-endian 16-bit value from sourceBuffer at gravity and gravity + 1; after
        // subtracting checksumOffset, only the low 8 bits are kept.
        int rawTime = sourceBuffer[gravity + 1] & 0xff | (sourceBuffer[gravity] & 0xff) << 8;
        levelBytes[next++] = (byte) (rawTime - checksumOffset);
        writeIntLE(levelBytes, next, checksumKey);
        return entrySize + pos;
    }

    /**
     * Moves the day by a signed number of days and rolls the month and, when needed, the year. It
     * does not rewrite dateCode, which advanceDate does afterwards. The year is read back from
     * dateCode's low 12 bits first, so it starts from the last packed value.
     */
    public static void advanceDays(int days) {
        int prevBadge = badgeIndex;
        int dateValue;
        focusRow = (dateValue = dateCode) & 4095;
        // Roll the day over into the previous or next month
        if ((badgeIndex += days) < 1) {
            if (--focusCol2 < 0) {
                focusCol2 = 11;
                focusRow--;
                // Calendar field 1 is YEAR, so the shared calendar follows a year change in either
                // direction.
                calendar.set(1, focusRow);
            }
            // Computes the new day from the previous month's length as daysInMonth[month] - (days
            // - (prevBadge - 1)).
            badgeIndex = daysInMonth[focusCol2] - (days - (prevBadge - 1));
        } else if (badgeIndex > dayLimit) {
            if (++focusCol2 > 11) {
                focusCol2 = 0;
                focusRow++;
                calendar.set(1, focusRow);
            }
            // Forward rollover: with daysInMonth[11] as d, the new day is days - d + prevBadge;
            // for example prevBadge 30, days 3 and d 31 give day 2.
            badgeIndex = days - (daysInMonth[11] - prevBadge);
        }
        // Receives the final month even when no rollover happened.
        Engine.setMonth(focusCol2);
    }

    /**
     * Shows exactly the three rows whose label element (13 to 21) falls in [scrollPos, scrollPos +
     * 3), together with their matching icon elements 4 to 12, and hides the rest. For example,
     * scrollPos 15 shows rows 2, 3 and 4.
     */
    public static void refreshSlots() {
        for (int i = 0; i < 9; i++) {
            if (i + 13 >= scrollPos && i + 13 < scrollPos + 3) {
                setVisible(15, i + 13, true);
                setVisible(15, i + 4, true);
            } else {
                setVisible(15, i + 13, false);
                setVisible(15, i + 4, false);
            }
        }
    }

    /**
     * Animates the top arrow only when rows exist above the view (scrollPos past 13), and the
     * bottom arrow only while the view ends before element 22, the element after the last row.
     */
    public static void scrollPanels() {
        if (scrollPos > 13) {
            topScrollbar.animate();
        }
        if (scrollPos + 3 < 22) {
            bottomScrollbar.animate();
        }
    }

    /**
     * Rebuilds all nine rows for the current page, then scrolls the list back to the top and
     * redraws screen 25.
     */
    public static void redrawPageList() {
        // The header uses text 41 + cursor for per-page lists and 144 for the alternate list.
        setText(15, 3, null, cursor < 17 ? 41 + cursor : 144);
        for (int i = 0; i < 9; i++) {
            // Each row fills two elements: the label at i + 13, whose text comes from messages2
            // through labelIndex, and the icon at i + 4. Achieved rows get a different colorIndex.
            boolean achieved = Records.isAchieved(cursor, i);
            loadFrame(15, i + 13);
            colorIndex = achieved ? 2 : 0;
            labelIndex = i;
            messages2[labelIndex] = buildPageLabel(i, pageData[cursor]);
            playFrame(15, i + 13);
            loadFrame(15, i + 4);
            // Per-page icons use header 26 and an achieved colour of i / fireRate, with 3 when the
            // row is not achieved. Alternate icons use header 27, colour 0 or 1, and barHeight = i
            // to pick a per-row frame.
            if (cursor < 17) {
                headerId = 26;
                colorIndex = achieved ? i / fireRate : 3;
                barHeight = 0;
            } else {
                headerId = 27;
                colorIndex = achieved ? 0 : 1;
                barHeight = i;
            }
            playFrame(15, i + 4);
        }
        // Undoes the current scroll by shifting both nine-element groups back by the scrolled rows
        // times rowHeight; for example, scrollPos 16 with rowHeight 20 moves them by 60.
        int offset = (scrollPos - 13) * rowHeight;
        moveLayer(15, 13, 9, 0, offset);
        moveLayer(15, 4, 9, 0, offset);
        scrollPos = 13;
        refreshSlots();
        Engine.drawScreen(25);
    }

    /**
     * Turns row index into display text. Each row has a 4-byte record: a short kind at index * 4
     * and a short amount at index * 4 + 2. For cursor 17 and above, the record comes from
     * altPageData instead of data.
     */
    private static String buildPageLabel(int index, byte[] data) {
        short kind;
        short amount;
        if (cursor < 17) {
            kind = readShort(data, index << 2);
            amount = readShort(data, (index << 2) + 2);
        } else {
            kind = readShort(altPageData, index << 2);
            amount = readShort(altPageData, (index << 2) + 2);
        }
        String text;
        // Each kind maps to a fixed text id. Kinds that show a number pass the template,
        // playerName and the amount as text to Records.replaceFirst. Kinds with no case, such as
        // 4, 10, 13, 16, 34 or anything above 83, give a single space, so the row stays non-empty.
        switch (kind) {
            case 0:
                text = getString2(583);
                break;
            case 1:
                text = Records.replaceFirst(getString2(632), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 2:
                text = getString2(641);
                break;
            case 3:
                text = getString2(635);
                break;
            case 5:
                text = getString2(590);
                break;
            case 6:
                text = Records.replaceFirst(getString2(598), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 7:
                text = getString2(599);
                break;
            case 8:
                text = getString2(638);
                break;
            case 9:
                text = getString2(634);
                break;
            case 11:
                text = getString2(592);
                break;
            case 12:
                text = getString2(585);
                break;
            case 14:
                text = getString2(604);
                break;
            case 15:
                text = Records.replaceFirst(getString2(603), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 17:
                text = getString2(611);
                break;
            case 18:
                text = Records.replaceFirst(getString2(612), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 19:
                text = getString2(591);
                break;
            case 20:
                text = getString2(600);
                break;
            case 21:
                text = getString2(602);
                break;
            case 22:
                text = Records.replaceFirst(getString2(595), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 23:
                text = Records.replaceFirst(getString2(601), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 24:
                text = getString2(596);
                break;
            case 25:
                text = Records.replaceFirst(getString2(636), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 26:
                text = getString2(605);
                break;
            case 27:
                text = getString2(597);
                break;
            case 28:
                text = Records.replaceFirst(getString2(639), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 29:
                text = getString2(606);
                break;
            case 30:
                text = getString2(607);
                break;
            case 31:
                text = getString2(608);
                break;
            case 32:
                text = getString2(640);
                break;
            case 33:
                text = Records.replaceFirst(getString2(637), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 35:
                text = Records.replaceFirst(getString2(613), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 36:
                text = Records.replaceFirst(getString2(631), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 37:
                text = getString2(614);
                break;
            case 38:
                text = Records.replaceFirst(getString2(633), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 39:
                text = getString2(609);
                break;
            case 40:
                text = getString2(610);
                break;
            case 41:
                text = getString2(618);
                break;
            case 42:
                text = Records.replaceFirst(getString2(642), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 43:
                text = getString2(617);
                break;
            case 44:
                text = getString2(616);
                break;
            case 45:
                text = Records.replaceFirst(getString2(615), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 46:
                text = getString2(593);
                break;
            case 47:
                text = getString2(634);
                break;
            case 48:
                text = Records.replaceFirst(getString2(643), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 49:
                text = Records.replaceFirst(getString2(644), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 50:
                text = Records.replaceFirst(getString2(619), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 51:
                text = Records.replaceFirst(getString2(645), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 52:
                text = Records.replaceFirst(getString2(646), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 53:
                text = getString2(621);
                break;
            case 54:
                text = getString2(620);
                break;
            case 55:
                text = Records.replaceFirst(getString2(647), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 56:
                text = Records.replaceFirst(getString2(648), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 57:
                text = getString2(623);
                break;
            case 58:
                text = getString2(622);
                break;
            case 59:
                text = Records.replaceFirst(getString2(586), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 60:
                text = Records.replaceFirst(getString2(649), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 61:
                text = getString2(625);
                break;
            case 62:
                text = Records.replaceFirst(getString2(624), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 63:
                text = getString2(626);
                break;
            case 64:
                text = Records.replaceFirst(getString2(587), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 65:
                text = getString2(629);
                break;
            case 66:
                text = getString2(650);
                break;
            case 67:
                text = getString2(628);
                break;
            case 68:
                text = getString2(627);
                break;
            case 69:
                text = Records.replaceFirst(getString2(584), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 70:
                text = Records.replaceFirst(getString2(588), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 71:
                text = getString2(589);
                break;
            case 72:
                text = Records.replaceFirst(getString2(651), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 73:
                text = getString2(594);
                break;
            case 74:
                text = getString2(630);
                break;
            case 75:
                // Kinds 75 and 76 scale the amount before formatting; for example, an amount of 3
                // becomes 3000 for kind 75 and 300 for kind 76.
                text = Records.replaceFirst(getString2(652), playerName, new StringBuffer().append("").append(Hud.formatNumber(amount * 1000, true)).toString());
                break;
            case 76:
                text = Records.replaceFirst(getString2(653), playerName, new StringBuffer().append("").append(Hud.formatNumber(amount * 100, false)).toString());
                break;
            case 77:
                text = Records.replaceFirst(getString2(654), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 78:
                text = Records.replaceFirst(getString2(655), playerName, new StringBuffer().append("").append(amount).toString());
                break;
            case 79:
                text = getString2(656);
                break;
            case 80:
                text = getString2(657);
                break;
            case 81:
                text = getString2(658);
                break;
            case 82:
                text = getString2(659);
                break;
            case 83:
                text = getString2(660);
                break;
            default:
                text = " ";
                break;
        }
        return text;
    }

    /**
     * Seeds the shop from saved flags. It hides the info text and puts elements 16 and 17 on
     * frames 0 and 2. Cards 2 and 3 are locked (-1) or buyable (0) by flagBytes[24] and
     * flagBytes[23]. Cards 4 up to extraY - 1 follow flagBytes[22 + index], where 0 means locked,
     * 1 buyable and 2 owned. cardData[0] and cardData[1] are left to chargeFirstPair and
     * chargeSecondPair.
     */
    public static void refreshUpgrades() {
        setVisible(13, 14, false);
        setFrame(13, 16, 0);
        setFrame(13, 17, 2);
        if (flagBytes[24] == 0) {
            cardData[2] = -1;
            setImage(13, 18, 21);
            setFrame(13, 18, 28);
        } else {
            cardData[2] = 0;
            setImage(13, 18, 23);
            setFrame(13, 18, 4);
        }
        if (flagBytes[23] == 0) {
            cardData[3] = -1;
            setImage(13, 19, 21);
            setFrame(13, 19, 28);
        } else {
            cardData[3] = 0;
            setImage(13, 19, 23);
            setFrame(13, 19, 6);
        }
        int slot = 4;
        int index = 0;
        // Frames come in even and odd pairs, and the even one is the unselected look. A buyable
        // card uses frame 8 + 2 * index and an owned card uses 24 + 2 * index, so card 4 owned
        // shows frame 24.
        while (slot < extraY) {
            byte state;
            if ((state = flagBytes[index + 22]) == 0) {
                cardData[index + 4] = -1;
                setImage(13, slot + 16, 21);
                setFrame(13, slot + 16, 28);
            } else if (state == 1) {
                cardData[index + 4] = 0;
                setImage(13, slot + 16, 23);
                setFrame(13, slot + 16, 8 + (index << 1));
            } else if (state == 2) {
                cardData[index + 4] = 2;
                setImage(13, slot + 16, 23);
                setFrame(13, slot + 16, 24 + (index << 1));
            }
            slot++;
            index++;
        }
    }

    /**
     * Recomputes whether option index can be bought: it must not be in state 2 and must cost no
     * more than bestScore3. Cell 0 is deselected or selected only when the flag changes, so
     * repeated calls with the same result do nothing.
     */
    public static void checkBudget(int index) {
        if (cardData[index] != 2 && costs[index] <= bestScore3) {
            if (!budgetWarning) {
                budgetWarning = true;
                deselectCell(0);
            }
        } else if (budgetWarning) {
            budgetWarning = false;
            selectCell(0);
            return;
        }
    }

    /**
     * Highlights option and refreshes the shop around it. The cost goes into element 11 and the
     * description, text option + 302, into element 7. Every card not at -1 is reloaded so that
     * only the selected one has an odd frame. For options 0 to 3, the card pair's capped state is
     * then recomputed before checkBudget decides which info to show.
     */
    public static void selectOption(int option) {
        selectedIndex = option;
        setText(13, 11, Hud.formatNumber(costs[option], true), 3);
        setText(13, 7, null, option + 302);
        for (int i = 0; i < extraY; i++) {
            int enabled;
            if ((enabled = cardData[i] != -1 ? 1 : 0) != 0) {
                loadFrame(13, i + 16);
                // barHeight is read between loadFrame and playFrame. An even value is raised by
                // one for the selected card, and an odd value is lowered for the others; for
                // example, frames 8 and 9 act as the normal and highlighted looks of card 4.
                if (barHeight % 2 == 0) {
                    if (i == selectedIndex) {
                        barHeight++;
                    }
                } else if (i != selectedIndex) {
                    barHeight--;
                }
                playFrame(13, i + 16);
            }
        }
        switch (option) {
            // Options 0 and 2 share one stored counter and options 1 and 3 share another, with 100
            // or 500 as the amount the option adds.
            case 0 -> chargeFirstPair(100);
            case 1 -> chargeSecondPair(100);
            case 2 -> chargeFirstPair(500);
            case 3 -> chargeSecondPair(500);
        }
        checkBudget(option);
        if (!budgetWarning) {
            showOptionInfo(option);
            return;
        }
        // When the option cannot be bought, the regular info is replaced by the not-available text
        // through option -1.
        setVisible(13, 14, false);
        showOptionInfo(-1);
    }

    /**
     * Sets and shows the info text for option; -1 gives text 792. Options 0 to 3 in state 2 get a
     * template filled with 1000 formatted, and option 4 in state 2 gets text 321. Any buyable
     * option gets 320. Other values leave the text null.
     */
    private static void showOptionInfo(int option) {
        String text = null;
        switch (option) {
            case -1:
                text = getString2(792);
                break;
            case 0:
            case 2:
                text = cardData[option] == 2 ? Records.replaceFirst(getString2(323), playerName, Hud.formatNumber(1000, false)) : getString2(320);
                break;
            case 1:
            case 3:
                text = cardData[option] == 2 ? Records.replaceFirst(getString2(322), playerName, Hud.formatNumber(1000, false)) : getString2(320);
                break;
            case 4:
                text = cardData[option] == 2 ? getString2(321) : getString2(320);
                break;
        }
        setText(13, 14, text, 10);
        setVisible(13, 14, true);
    }

    /**
     * Buys option only while budgetWarning says it is affordable and not in state 2. Options 0 to
     * 3 go through buyPrimary or buySecondary with the amount and cost, and on success the pair's
     * capped state is recomputed. Option 4 is handled inline.
     */
    public static void purchaseOption(int option) {
        if (budgetWarning) {
            switch (option) {
                case 0:
                    if (buyPrimary(100, costs[option])) {
                        chargeFirstPair(100);
                    }
                    break;
                case 1:
                    if (buySecondary(100, costs[option])) {
                        chargeSecondPair(100);
                    }
                    break;
                case 2:
                    if (buyPrimary(500, costs[option])) {
                        chargeFirstPair(500);
                    }
                    break;
                case 3:
                    if (buySecondary(500, costs[option])) {
                        chargeSecondPair(500);
                    }
                    break;
                case 4:
                    {
                        int cost = costs[option];
                        int idx = option;
                        int bought;
                        // Option 4 marks flagBytes[22] as owned, takes the cost from bestScore3
                        // and stores the new balance at offset 1210. The balance is written before
                        // Records.saveGame, so the saved state includes the new value.
                        if (bestScore3 >= cost) {
                            flagBytes[idx - 4 + 22] = 2;
                            bestScore3 -= cost;
                            Engine.writeInt(1210, bestScore3);
                            Records.saveGame();
                            bought = 1;
                        } else {
                            bought = 0;
                        }
                        if (bought != 0) {
                            cardData[option] = 2;
                        }
                        break;
                    }
            }
            if (option != -1) {
                refreshBudgetLabels();
                // Re-frames every owned card from slot 4 up as 16 + 2 * slot, plus 1 when
                // selected, which matches refreshUpgrades; for example, slot 5 selected shows
                // frame 27.
                for (int slot = 4; slot < extraY; slot++) {
                    if (cardData[slot] == 2) {
                        setFrame(13, slot + 16, 16 + (slot << 1) + (slot == selectedIndex ? 1 : 0));
                    }
                }
                // The flag is checked again because the purchase changed the balance and the card
                // state. The info text is refreshed only if the option can still be bought.
                checkBudget(option);
                if (!budgetWarning) {
                    showOptionInfo(option);
                }
            }
        }
    }

    /**
     * Marks cards 0 and 2 as capped (2) when the counter at offset 14 plus amount would go past
     * 1000, and as buyable (0) otherwise. Locked cards stay at -1. For example, 950 + 100 = 1050
     * gives state 2, while 900 + 100 = 1000 stays buyable.
     */
    private static void chargeFirstPair(int amount) {
        int coins;
        if ((coins = SaveData.readInt(14)) + amount > 1000) {
            cardData[0] = (byte) (cardData[0] == -1 ? -1 : 2);
            cardData[2] = (byte) (cardData[2] == -1 ? -1 : 2);
            return;
        }
        cardData[0] = (byte) (cardData[0] == -1 ? -1 : 0);
        cardData[2] = (byte) (cardData[2] == -1 ? -1 : 0);
    }

    /**
     * Same rule as chargeFirstPair, for cards 1 and 3 and the counter at offset 18.
     */
    private static void chargeSecondPair(int amount) {
        int coins;
        if ((coins = SaveData.readInt(18)) + amount > 1000) {
            cardData[1] = (byte) (cardData[1] == -1 ? -1 : 2);
            cardData[3] = (byte) (cardData[3] == -1 ? -1 : 2);
            return;
        }
        cardData[1] = (byte) (cardData[1] == -1 ? -1 : 0);
        cardData[3] = (byte) (cardData[3] == -1 ? -1 : 0);
    }

    /**
     * Shows the balance in element 6 and the two stored counters in elements 12 and 13; the
     * balance is formatted with the true flag and the counters without it.
     */
    public static void refreshBudgetLabels() {
        setText(13, 6, Hud.formatNumber(bestScore3, true), 0);
        setText(13, 12, Hud.formatNumber(SaveData.readInt(18), false), 1);
        setText(13, 13, Hud.formatNumber(SaveData.readInt(14), false), 2);
    }

    /**
     * Updates the layer 5 selection panel. A cursorRow of -1 means nothing is selected and still
     * counts as early, since it is below 17. Early rows show elements 25 to 30 with the page name
     * and two icon-derived texts, and other rows show element 21 instead. When a row is selected,
     * widgets[2] is placed at the drawX and drawY left by loadFrame for element 3 + cursorRow and
     * starts animation 0.
     */
    private static void refreshSelection() {
        int selected = cursorRow != -1 ? 1 : 0;
        Hud.setOptions(true, selected != 0 ? 6 : -1, -2);
        boolean early = cursorRow < 17;
        setVisible(5, 25, early);
        setVisible(5, 27, early);
        setVisible(5, 29, early);
        setVisible(5, 28, early);
        setVisible(5, 30, early);
        setVisible(5, 26, early);
        setVisible(5, 28, early);
        setVisible(5, 30, early);
        if (early) {
            // Text ids are offset by the row's values: 41 + cursorRow for the name, 206 + iconIds
            // and 209 + secondaryIconIds for the icons, with 27 and -1 used when nothing is
            // selected.
            setText(5, 26, null, selected != 0 ? 41 + cursorRow : 27);
            setText(5, 28, null, selected != 0 ? 206 + iconIds[cursorRow] : -1);
            setText(5, 30, null, selected != 0 ? 209 + secondaryIconIds[cursorRow] : -1);
        }
        setVisible(5, 21, !early);
        if (selected != 0) {
            loadFrame(5, 3 + cursorRow);
            widgets[2].setPosition(drawX, drawY);
            widgets[2].setAnimation(0, 1, true);
        }
    }

    public static void refreshAll() {
        flushFreeCount();
    }

    private static void refreshBars() {
        handleKeyInput(50, 53);
    }

    public static void paintMain(Graphics graphics) {
        drawFrame(graphics, 5, 0, 0);
    }

    /**
     * Fills the stats text for one page, or the total over all 17 pages when early, then draws a
     * percentage chart into the back buffer. The chart covers the rectangle that loadFrame gives
     * for element 36.
     */
    private static void drawStats(boolean early) {
        setText(14, 3, getString2(early ? 292 : 41 + cursor), 0);
        int totalRounds = 0;
        int totalScore = 0;
        int average = 0;
        int bestA = 0;
        int bestB = 0;
        loadFrame(14, 36);
        int baseX = drawX;
        int baseW = drawW;
        int baseY = drawY;
        int baseH = drawH;
        int fullH = drawH;
        int levelTotal;
        // Totals add per-page counters at fixed offsets: 2-byte entries from 1034 and 4-byte
        // entries from 932, 1136 and 1068. In this mode displayMode serves as the level total and
        // the average divides by 17.
        if (early) {
            for (int k = 0; k < 17; k++) {
                totalRounds += Records.readShort(1034 + (k << 1));
                totalScore += SaveData.readInt(932 + (k << 2));
                bestA += SaveData.readInt(1136 + (k << 2));
                bestB += SaveData.readInt(1068 + (k << 2));
            }
            levelTotal = displayMode;
            average = totalScore / 17;
        } else {
            levelTotal = Records.readShort(1000 + (cursor << 1));
            totalRounds = Records.readShort(1034 + (cursor << 1));
            totalScore = SaveData.readInt(932 + (cursor << 2));
            bestA = SaveData.readInt(1136 + (cursor << 2));
            bestB = SaveData.readInt(1068 + (cursor << 2));
            // The average is computed only when the level total is positive, which avoids dividing
            // by zero.
            if (levelTotal > 0) {
                average = totalScore / levelTotal;
            }
        }
        // Gives the share of rounds over levels in whole percent, or 0 when there are no levels;
        // for example, 3 rounds of 12 gives 25.
        int percent = levelTotal > 0 ? totalRounds * 100 / levelTotal : 0;
        setText(14, 5, new StringBuffer().append("").append(levelTotal).toString(), 1);
        setText(14, 7, new StringBuffer().append("").append(totalRounds).toString(), 2);
        setText(14, 9, new StringBuffer().append(percent).append("%").toString(), 3);
        setText(14, 11, SaveData.formatTime(average, false), 4);
        setText(14, 13, SaveData.formatTime(totalScore, false), 5);
        setText(14, 15, Hud.formatNumber(bestA, true), 6);
        setText(14, 17, Hud.formatNumber(bestB, true), 7);
        Engine.drawScreen(22);
        // Chart drawing goes to the back buffer after screen 22 has been drawn; graphics is
        // restored to clipGraphics at the end.
        graphics = backBuffer.getGraphics();
        int sliceY = baseY;
        sprites[0].setStyle(1);
        // With displayMode 0, the whole rectangle is filled with element 18's colour and wrapped
        // text 301 is centred in it.
        if (displayMode == 0) {
            loadFrame(14, 18);
            int hudColor = colorARGB;
            graphics.setColor(hudColor);
            fillRect(drawX, baseY, baseW, baseH);
            short[] glyphs = sprites[0].wrapText(getString2(301), baseW, false);
            sprites[0].drawWrapped(graphics, getString2(301), glyphs, baseX + (baseW >> 1), baseY + (baseH >> 1), 0, -1, 3);
        } else if (early) {
            int sumPercent = 0;
            for (int idx = 0; idx < 17; idx++) {
                int srcIdx;
                if (displayMode == 0) {
                    srcIdx = idx;
                } else {
                    srcIdx = order[idx];
                }
                byte pct = percentages[srcIdx];
                int rowH;
                if ((rowH = displayMode == 0 ? baseH / 17 : pct * fullH / 100) < 25) {
                    rowH = 25;
                }
                // Too little room left: lump the remaining share into one bar
                if (idx > 0 && displayMode > 0 && baseY + baseH - sliceY - rowH < 25) {
                    int restH = baseY + baseH - sliceY;
                    loadFrame(14, 18);
                    int hudColor = colorARGB;
                    graphics.setColor(hudColor);
                    fillRect(drawX, sliceY, baseW, restH);
                    sprites[0].drawString(graphics,
                            new StringBuffer().append(getString2(300)).append(" ").append(100 - sumPercent).append("%").toString(),
                            baseX + (baseW >> 1), sliceY + (restH >> 1), 3);
                    break;
                }
                loadFrame(14, idx + 19);
                int hudColor = colorARGB;
                graphics.setColor(hudColor);
                fillRect(drawX, sliceY, baseW, rowH);
                sprites[0].drawString(graphics, new StringBuffer().append(getString2(srcIdx + 41)).append(" ").append(pct).append("%").toString(),
                        baseX + (baseW >> 1), sliceY + (rowH >> 1), 3);
                if ((sumPercent += pct) == 100) {
                    break;
                }
                sliceY += rowH;
            }
        } else {
            // A single page draws its own bar using the same 25-pixel minimum, then fills the rest
            // with text 300 and the remaining share. For example, 40% of 200 gives an 80-pixel bar
            // and a 120-pixel bar labelled 60%.
            byte pct;
            int height;
            if ((height = (pct = percentages[cursor]) * fullH / 100) < 25) {
                height = 25;
            }
            loadFrame(14, 19);
            int hudColor = colorARGB;
            graphics.setColor(hudColor);
            fillRect(drawX, baseY, baseW, height);
            sprites[0].drawString(graphics, new StringBuffer().append(getString2(41 + cursor)).append(" ").append(pct).append("%").toString(),
                    baseX + (baseW >> 1), baseY + (height >> 1), 3);
            if (pct < 100) {
                int restY = baseY + height;
                int restH = baseY + baseH - restY;
                loadFrame(14, 18);
                int hudColor2 = colorARGB;
                graphics.setColor(hudColor2);
                fillRect(drawX, restY, baseW, restH);
                sprites[0].drawString(graphics, new StringBuffer().append(getString2(300)).append(" ").append(100 - pct).append("%").toString(),
                        baseX + (baseW >> 1), restY + (restH >> 1), 3);
            }
        }
        graphics = clipGraphics;
    }
}
