import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers for painting screens, reading and writing record buffers
 * and running the board logic.
 */
public final class ScreenRenderer {

    /** Returns {@code value} minus the number of entries in {@code others} that are smaller than it. */
    public static int countBelow(int value, int[] others) {
        // Example: value 5 with {1, 7, 3} has two smaller entries and returns 3.
        if (others.length == 0) {
            return value;
        }
        int smaller = 0;
        for (int i = 0; i < others.length; i ++) {
            if (others[i] < value) {
                ++ smaller;
            }
        }
        return value - smaller;
    }

    /**
     * Sets the next frame delay, counting zero-length delays.
     *
     * @param frames the delay to apply
     */
    public static final void setDelay(int frames)
    {
        // Only zero delays are counted; the delay itself is stored either way.
        if (frames == 0)
            ++GameState.zeroDelayCount;
        GameState.frameDelay = frames;
    }

    /**
     * Shows a sprite with draw mode 0.
     *
     * @param frame the frame to draw
     * @param x the horizontal coordinate
     * @param y the vertical coordinate
     * @param anchorSize the anchor size
     * @param anchor the anchor
     * @param visible whether visible
     */
    public static final void drawSprite(int frame, int x, int y, int anchorSize, int anchor, boolean visible)
    {
        GameState.showSprite(frame, x, y, anchorSize, 0, anchor, visible);
    }

    /**
     * Switches to another screen while optionally keeping the current popup or scroll state.
     *
     * @param screen the screen to apply
     * @param keepPopup whether to keep the active popup
     * @param keepScroll whether to keep the scroll state
     */
    public static final void switchScreen(int screen, boolean keepPopup, boolean keepScroll)
    {
        // previousScreen is taken when the change is requested, and the change itself waits for
        // changeScreenIfNeeded. Passing false leaves an earlier true flag in place.
        GameState.previousScreen = GameState.currentScreen;
        GameState.nextScreen = screen;
        if (keepPopup)
        {
            GameState.keepPopup = true;
        }
        if (keepScroll)
        {
            GameState.keepScroll = true;
        }
    }

    /**
     * Reads a little-endian 32-bit integer from the save data at {@code pos}.
     */
    public static final int readIntAt(int pos)
    {
        // Masking with 0xFF keeps a byte such as 0x80 from sign-extending into the upper bits.
        // Example: bytes 01 02 03 04 give 0x04030201. pos++ only changes the local copy.
        return GameState.saveData[pos++] & 0xFF
                | (GameState.saveData[pos++] & 0xFF) << 8
                | (GameState.saveData[pos++] & 0xFF) << 16
                | (GameState.saveData[pos] & 0xFF) << 24;
    }

    /**
     * Reads a boolean array from the read buffer: a 16-bit length followed by
     * one byte per element (non-zero = true). A length of -1 returns null.
     */
    public static boolean[] readBoolArray()
    {
        short count = readShort();
        // -1 marks a null array. Any other negative length makes the allocation throw.
        if (count == -1)
            return null;

        boolean[] values = new boolean[count];
        for (int i = 0; i < count; i ++)
        {
            values[i] = readByte() != 0;
        }
        return values;
    }

    /**
     * Draws the card stack of {@code slot} downwards from (x0, y0). Stacks with
     * more open cards than {@code maxVisible} are shortened with gap markers;
     * {@code verticalLayout} chooses which end is shortened.
     */
    public static void drawSlotRow(Graphics g, int slot, int x0, int y0, int stackSpacing,
                                   int maxVisible, int verticalLayout, int topCount,
                                   int highlightFrom)
    {
        // An empty stack shows only a placeholder frame; frame 78 when highlightFrom is 0 or more,
        // frame 77 otherwise.
        if (!isValid(GameState.stacks[slot][0])) {
            GameState.sprites[5].drawFrame(g, (highlightFrom >= 0) ? 78 : 77, x0, y0, 0);
            return;
        }

        int count = GameState.stackCount(slot);
        int total = GameState.openCardCount(slot);
        int halfSpacing = stackSpacing >> 1;

        // A highlighted run starting in the lower half of the open cards switches to layout 1,
        // otherwise to layout 0, so the shortened end is the one away from the highlight.
        if (highlightFrom != -1) {
            if (highlightFrom < total >> 1) {
                if (verticalLayout == 0) {
                    verticalLayout = 1;
                }
            } else if (verticalLayout == 1) {
                verticalLayout = 0;
            }
        }

        if (total <= maxVisible) {
            for (int i = 0; i < count; i++) {
                boolean bl = i == count - 1;
                if (ScreenDraw.isFaceUp(GameState.stacks[slot][i])) {
                    // The topmost topCount cards get the fourth flag; only the last card is drawn
                    // at full height and the others are clipped by the next card.
                    ScreenDraw.drawCard(g, GameState.stacks[slot][i], x0, y0, i > (count - 1) - topCount,
                                        highlightFrom != -1 && i >= highlightFrom,
                                        bl);
                    y0 += stackSpacing;
                } else {
                    drawFrameIcon(g, x0, y0, bl);
                    // Face-down cards take half a step, face-up cards a full stackSpacing.
                    y0 += halfSpacing;
                }
            }
        } else {
            boolean drawn = false;
            int visible = 0;

            for (int i = 0; i < count; i++) {
                // With verticalLayout 0 the first open card is kept, then a gap marker, then the
                // tail. Setting i to count - maxVisible makes the loop's i++ continue at count -
                // maxVisible + 1. Example with 10 open cards and maxVisible 5: cards 0, 6, 7, 8
                // and 9 are drawn.
                if (verticalLayout == 0 && !drawn && visible == 1 && i < count - 1) {
                    GameState.sprites[5].drawFrame(g, 62, x0, y0, 0);
                    // A second marker is drawn when more than one card is left out; each marker
                    // advances y0 by a quarter of stackSpacing.
                    if (total > maxVisible + 1) {
                        GameState.sprites[5].drawFrame(g, 62, x0, y0 + (stackSpacing >> 2), 0);
                        y0 += stackSpacing >> 2;
                    }
                    drawn = true;
                    y0 += stackSpacing >> 2;
                    i = (count - maxVisible);
                } else if (verticalLayout == 1 && !drawn && visible == maxVisible - 1 && i != count - 1) {
                    GameState.sprites[5].drawFrame(g, 62, x0, y0, 0);
                    if (total > maxVisible + 1) {
                        GameState.sprites[5].drawFrame(g, 62, x0, y0 + (stackSpacing >> 2), 0);
                        y0 += stackSpacing >> 2;
                    }
                    drawn = true;
                    y0 += stackSpacing >> 2;
                    i = count - 2;
                } else {
                    if (ScreenDraw.isFaceUp(GameState.stacks[slot][i])) {
                        visible++;
                        ScreenDraw.drawCard(g, GameState.stacks[slot][i], x0, y0, i > (count - 1) - topCount,
                                            highlightFrom != -1 && i >= highlightFrom,
                                            true);
                        y0 += stackSpacing;
                    } else {
                        drawFrameIcon(g, x0, y0, true);
                        y0 += halfSpacing;
                    }
                }
            }
        }
    }

    /**
     * Paints the current screen, followed by the menu items, the corner icons,
     * the blinking prompt and the running effects.
     */
    public static final void paintScreen(Graphics g)
    {
        if ((GameState.screenFlags & 1) != 0)
        {
            GameState.setColor(0);
            GameState.fillRect(0, 0, 240, 320);
        }

        if ((GameState.screenFlags & 16) != 0)
        {
            GameState.drawImage(g, GameState.background, 0, 0, 20, false);
        }

        switch (GameState.currentScreen)
        {
            case 10:
                GameState.setColor(0);
                GameState.fillRect(0, 0, 240, 320);
                if (GameState.animations[0].isFinished())
                {
                    GameState.sprites[28].drawFrame(g, 0, 120, 160, 0);
                    break;
                }
                GameState.animations[0].draw();
                break;

            case 11:
                if (GameState.loadStage != 3)
                {
                    // Frames 0 to 25 show the progress. Example: 40 of 80 gives frame 12.
                    // loadTotal must not be 0 here.
                    int progress = 25 * GameState.loadProgress / GameState.loadTotal;
                    GameState.sprites[22].drawFrame(g, progress, 120, 256, 0);
                }
                break;

            case 13:
                GameState.drawLayout(g, 4, 0, 0);
                break;

            case 14:
                GameState.drawLayout(g, 0, 0, 0);
                break;

            case 15:
                GameState.paintTitle(g);
                break;

            case 17:
            {
                // Index 17 and above means no bet is under the cursor. The highlight animation
                // draws behind the layout for animation 1 and in front of it for animation 0.
                if (GameState.selectedIndex != -1 && GameState.selectedIndex < 17
                        && GameState.betPercents[GameState.selectedIndex] != -1)
                {
                    GameState.selectArea(23, 21);

                    if (GameState.animateSelection && !GameState.animations[2].isFinished()
                            && GameState.animations[2].currentAnimation() == 1)
                    {
                        GameState.animations[2].draw();
                    }
                }

                GameState.drawLayout(g, 23, 0, 0);

                if (GameState.animateSelection && !GameState.animations[2].isFinished()
                        && GameState.animations[2].currentAnimation() == 0)
                {
                    GameState.animations[2].draw();
                }

                for (int i = 0; i < 8; i++)
                {
                    // Locked bets (-1) get an overlay and draw their highlight with palette 1.
                    if (GameState.betPercents[i] == -1)
                    {
                        GameState.selectArea(23, i + 0);
                        GameState.sprites[47].drawFrame(g, 0, GameState.areaX, GameState.areaY, 0);
                    }

                    if (i == GameState.highlightedIndexA || i == GameState.highlightedIndexB)
                    {
                        GameState.selectArea(23, i + 0);
                        GameState.sprites[9].setPalette(GameState.betPercents[i] == -1 ? 1 : 0);
                        GameState.sprites[9].drawFrame(g, (i == GameState.selectedIndex ? 69 : 68), GameState.areaX, GameState.areaY, 0);
                    }
                }

                break;
            }

            case 19:
                ScreenDraw.paintRules(g);
                break;

            case 20:
            case 25:
                GameState.paintScoreTable(g);
                break;

            case 22:
                GameState.drawLayout(g, 8, 0, 0);
                break;

            case 24:
                GameState.drawLayout(g, 35, 0, 0);
                break;

            case 26:
                GameState.paintLevelSelect(g);
                break;

            case 27:
            {
                GameState.drawLayout(g, 26, 0, 0);
                GameState.saveClip();
                // The slider bar is drawn twice with two clips: frame 1 left of the knob centre
                // and frame 0 right of it. The knob, frame 2, is drawn over both.
                GameState.setClip(0, 0, GameState.sliderX + GameState.sliderHalfWidth, 320);
                GameState.sprites[13].drawFrame(g, 1, 0, GameState.sliderY, 0);
                GameState.setClip(GameState.sliderX + GameState.sliderHalfWidth, 0, 240, 320);
                GameState.sprites[13].drawFrame(g, 0, 0, GameState.sliderY, 0);
                GameState.restoreClip();

                GameState.sprites[13].drawFrame(g, 2, GameState.sliderX, GameState.sliderY, 0);

                for (int i = 0; i <= GameState.lastParticle; i++)
                {
                    if (GameState.particleActive[i])
                    {
                        GameState.sprites[GameState.particleSprite[i]].drawFrame(g, GameState.particleFrame[i],
                                GameState.particleX[i], GameState.particleY[i] - 1, 0);
                    }
                }

                break;
            }

            case 28:
                GameState.drawLayout(g, 6, 0, 0);
                break;

            case 30:
                GameState.paintShop(g);
                break;

            case 31:
            {
                GameState.saveClip();
                GameState.setClip(GameState.textAreaX, GameState.textAreaY, GameState.textAreaWidth, GameState.textClipHeight + 2);
                GameState.sprites[0].setPalette(0);
                int y = GameState.textScrollY;
                int i = 679;
                int line = 0;

                // lines 679..786 of the text table are shown as one scrolling list
                while (i < 787 && y <= GameState.textAreaY + GameState.textAreaHeight)
                {
                    short[] arr = GameState.sprites[0].wrapText(GameState.creditLines[line], GameState.textAreaWidth, false);
                    int height = arr[0] * (GameState.sprites[0].lineHeight() + GameState.sprites[0].lineGap());

                    // Entries whose bottom lies above the text area are measured but not drawn.
                    // The loop stops at the first entry starting below the area, or after entry
                    // 786.
                    if (y + height + GameState.sprites[0].lineHeight() >= GameState.textAreaY)
                    {
                        GameState.sprites[0].drawWrapped(g, GameState.creditLines[line], arr, 120, y, 0, -1, 1);
                    }

                    y += height;
                    i++;
                    line++;
                }

                GameState.restoreClip();

                if (GameState.canScrollDown)
                {
                    GameState.sprites[19].drawFrame(g, 7, 120, 286, 0);
                }

                if (GameState.canScrollUp)
                {
                    GameState.sprites[19].drawFrame(g, 5, 120, 33, 0);
                }

                break;
            }

            case 32:
                ScreenDraw.drawEffects();
                if ((GameState.gameState != 63 && GameState.gameState != 62 || GameState.stateTicks < 2)
                        && GameState.gameState != 112)
                {
                    ScreenDraw.drawMovingCards(g, true);
                }

                ScreenControl.paintGame(g);
                GameState.drawGameOverlay();
                if (GameState.gameState != 112 && GameState.gameState != 61 &&
                    GameState.gameState != 63 && GameState.gameState != 62 && GameState.gameState != 82)
                {
                    GameState.drawStatusBar();
                }
                break;

            case 33:
                GameState.saveClip();
                GameState.setClip(0, 0, 240, 320);
                GameState.drawLayout(g, 32, 0, 0);
                GameState.restoreClip();
                break;

            case 34:
                GameState.paintModes(g);
                break;

            case 35:
                GameState.saveClip();
                GameState.drawLayout(g, 33, 0, 0);
                GameState.restoreClip();
                break;

            case 36:
                GameState.drawLayout(g, GameState.layoutId, 0, 0);
                if (!GameState.animations[15].isFinished())
                {
                    GameState.animations[15].draw();
                }
                ScreenDraw.drawEffects();
                break;

            case 38:
                drawHint(g);
                ScreenDraw.drawMovingCards(g, true);
                break;

            case 40:
                if (GameState.tutorialCard == -1)
                {
                    GameState.drawLayout(g, 43, 0, 0);
                }
                ScreenDraw.drawEffects();
                break;

            case 41:
                GameState.drawLayout(g, 24, 0, 0);
                GameState.animations[25].draw();
                ScreenDraw.drawEffects();
                if (GameState.previousScreen == 32)
                {
                    ScreenDraw.drawMovingCards(g, false);
                }
                break;

            case 47:
                GameState.paintAchievements(g);
                break;

            case 49:
                GameState.paintPauseMenu(g);
                break;

            case 50:
                GameState.drawLayout(g, 10, 0, 0);
                break;

            case 51:
                GameState.drawLayout(g, 12, 0, 0);
                GameState.paintOverlay(g);
                if (GameState.isPromptVisible())
                {
                    GameState.sprites[0].setPalette(0);
                    GameState.sprites[0].drawString(g, GameState.getText(791), 120, 290, 17);
                }
                break;

            case 52:
                GameState.paintRecords(g);
                break;

            case 53:
                GameState.paintGameStats();
                break;

            case 54:
                GameState.drawLayout(g, 5, 0, 0);
                break;

            case 55:
                GameState.paintCollection();
                break;

            case 57:
                GameState.paintOnlineStart(g);
                break;

            default:
                break;
        }

        if ((GameState.screenFlags & 8) != 0)
        {
            drawItems(g);
        }

        drawCornerIcons(g);

        // The prompt is shown in 3 of every 5 periods of 256 blink ticks: visible when (blinkTimer
        // >> 8) % 5 is 2, 3 or 4.
        if ((GameState.screenFlags & 4) != 0 && (GameState.blinkTimer >> 8) % 5 > 1)
        {
            GameState.sprites[0].setPalette(GameState.currentScreen == 12 ? 2 : 0);
            GameState.sprites[0].drawString(g, GameState.getText(199), 120, 267, 17);
        }

        // Effects are painted last so they lie over the screen, the menu and the icons. The
        // palette is set right before each draw so one effect does not inherit the palette of the
        // one before.
        if (!GameState.effectsPaused && GameState.effects != null)
        {
            for (int i = 0; i < GameState.effects.length; i++)
            {
                if (GameState.effects[i] != null && !GameState.effects[i].isFinished())
                {
                    GameState.effects[i].sprite.setPalette(GameState.effectPalettes[i]);
                    GameState.effects[i].draw();
                }
            }
        }
    }

    /** Stores the statistics buffer in the "drtd" record. */
    public static void saveStatsRecord()
    {
        GameState.saveRecord("drtd", GameState.statsRecord);
    }

    /** Requests a redraw; consumed by the renderer. */
    public static final void requestRedraw()
    {
        GameState.redrawRequested = true;
    }

    /**
     * Deals a new hand of 52 cards onto 13 stacks of 4 (unless the deal state is 2)
     * and sets up the hand layout.
     */
    public static final void resetBoard()
    {
        // Deal state 2 keeps the current stacks and deck. The deck must still hold at least one
        // card for the suit lookup below.
        if (GameState.dealState != 2)
        {
            GameState.cardTotal = 52;
            // Thirteen rows of five: the 52 cards fill columns 0 to 3 (13 x 4) and column 4 stays
            // empty.
            GameState.stacks = newShortGrid(13, 5);
            GameState.deck = GameState.createDeck(52, 0, 13, 4);
            ScreenDraw.shuffle(GameState.deck);

            // four cards per stack
            for (int i = 0, x = 0, y = 0; i < GameState.deck.length; i++)
            {
                GameState.stacks[y][x] = GameState.deck[i];
                x++;
                if (x == 4)
                {
                    x = 0;
                    y++;
                }
            }

            // Only the last card of stack 12 is dealt face up, and its rank-12 check is stored in
            // lastCardIsKing.
            GameState.stacks[12][3] = GameState.turnCard(GameState.stacks[12][3], true);
            GameState.lastCardIsKing = GameRules.rank(GameState.stacks[12][3]) == 12;
        }

        GameState.selectedCard = -1;
        ScreenDraw.postEvent(8, -1);
        GameState.handLayout = 46;

        GameState.handItems = loadShorts(46, 0, 13, false);

        for (int i = 0; i < 13; i++)
        {
            drawRow(i);
        }

        GameState.setItemValue(46, 47, GameRules.suit(GameState.deck[GameState.deck.length - 1]));
        GameState.cursorColumn = 12;
    }

    /** Empties the labels of the current layout. */
    public static void clearLabels()
    {
        for (int i = 0; i < GameState.labelCount; i++)
        {
            GameState.setLabel(GameState.layoutId, GameState.firstLabelItem + i, "", GameState.firstLabelText + i);
        }
    }

    /** Reads the next byte of the read buffer. */
    public static byte readByte()
    {
        byte value = GameState.getByte(GameState.readBuffer, GameState.readPosition);
        GameState.readPosition += 1;
        return (byte) value;
    }

    /**
     * Tells whether timestamp {@code i} has been set.
     *
     * @param i the index
     * @return whether the timestamp is non-zero
     */
    public static boolean hasTimestamp(int i)
    {
        if (GameState.timestamps[i] != 0L)
        {
            return true;
        }
        return false;
    }

    /**
     * Sets the read buffer and, unless {@code offset} is -1, the read position.
     *
     * @param buf the buffer
     * @param offset the offset
     */
    public static void setReadBuffer(byte[] buf, int offset)
    {
        GameState.readBuffer = buf;
        // -1 keeps the current position, so the buffer can be swapped and reading continues at the
        // same offset.
        if (offset != -1)
        {
            GameState.readPosition = offset;
        }
    }

    /** Draws the bottom corner icons when they are visible. */
    public static final void drawCornerIcons(Graphics g)
    {
        if ((GameState.leftIcon != -1 || GameState.rightIcon != -1) && GameState.iconsVisible)
        {
            if (GameState.leftIcon != -1)
            {
                GameState.sprites[11].setPalette(1);
                // Left icon 10 is placed at the right edge and right icon 0 at the left edge; both
                // keep a 2-pixel margin.
                GameState.sprites[11].drawFrame(g, GameState.leftIcon, (GameState.leftIcon == 10 ? 240 - GameState.sprites[11].frameWidth(GameState.leftIcon) - 2 : 2), 320 - GameState.sprites[11].frameHeight(GameState.leftIcon) - 2, 0);
            }
            if (GameState.rightIcon != -1)
            {
                GameState.sprites[11].drawFrame(g, GameState.rightIcon, (GameState.rightIcon == 0 ? 2 : 240 - GameState.sprites[11].frameWidth(GameState.rightIcon) - 2), 320 - GameState.sprites[11].frameHeight(GameState.rightIcon) - 2, 0);
            }
        }
    }

    /** Deletes a record store, ignoring any failure. */
    public static void deleteRecord(String pack)
    {
        try
        {
            // A missing store or any other failure is ignored, so deleting twice is harmless.
            RecordStore.deleteRecordStore(pack);
        }
        catch (Throwable e)
        {
        }
    }

    /** Updates the ticker animations and shows the ticker when it has scrolled in. */
    public static final void updateHud()
    {
        if (GameState.currentScreen == 32 && GameState.hasTicker(GameState.mode)
                && GameState.sprites[30] != null && GameState.animations[12].currentAnimation() != -1
                && !GameState.inputBlocked)
        {
            // The ticker counts as scrolled out once tickerOffset passes the screen height plus
            // the extent of the animation's first frame.
            int h = GameState.sprites[30].frameExtent(GameState.sprites[30].animationFrame(GameState.animations[12].currentAnimation(), 0));

            if (GameState.tickerOffset > h + 320)
            {
                if (GameState.tickerShown)
                {
                    GameState.tickerShown = false;
                }
            }
            else
            {
                if (GameState.hasTicker(GameState.mode) && !GameState.tickerShown)
                {
                    ScreenControl.showTicker(true);
                }
            }
        }

        GameState.animations[12].update(GameState.frameTime);
        if (GameState.animations[12].isFinished())
        {
            GameState.animations[12].setAnimation(0, -1);
        }

        if (GameState.secondTickerActive)
        {
            // The second ticker advances at a quarter of the frame time.
            GameState.animations[14].update(GameState.frameTime >> 2);
            if (GameState.animations[14].isFinished())
            {
                GameState.animations[12].setAnimation(0, -1);
            }
        }
    }

    /**
     * Draws the card-back frame (sprite 63) clipped to its size; when
     * {@code full} is false the clip height is one card step.
     */
    public static void drawFrameIcon(Graphics g, int x, int y, boolean full)
    {
        GameState.saveClip();
        int w = GameState.sprites[5].frameWidth(63);
        int h = GameState.sprites[5].frameHeight(63);
        // When not full, only a strip one card step high shows, the part left visible under the
        // next card.
        if (!full)
        {
            h = GameState.cardStep;
        }
        GameState.setClip(x, y, w, h);

        GameState.sprites[5].drawFrame(g, 63, x, y, 0);
        GameState.restoreClip();
    }

    /** Selects an entry of a layout. */
    public static final void layoutEntry(int x, int y, boolean useGrid, boolean defaultText)
    {
        GameState.selectItem(x, y, false, defaultText, false);
    }

    /** Fills the bet detail panel for the selected bet. */
    public static void refreshPanel()
    {
        // A selected bet is one of 0 to 16. A locked bet (-1) shows text 214 in every field and
        // gets no softkey 8.
        boolean hasCursor = ((GameState.selectedIndex != -1) && (GameState.selectedIndex < 17));
        boolean zero = (hasCursor && (GameState.betPercents[GameState.selectedIndex] == -1));

        GameState.setItemEnabled(23, 14, hasCursor);
        GameState.setItemEnabled(23, 16, hasCursor);
        GameState.setItemEnabled(23, 15, hasCursor);

        GameState.setLabel(23, 17, null, (hasCursor && !zero ? 41 + GameState.betTypes[GameState.difficulty][GameState.selectedIndex] : 214));
        GameState.setLabel(23, 18, null, (hasCursor && !zero ? 206 + GameState.betRewards[GameState.betTypes[GameState.difficulty][GameState.selectedIndex]] : 214));
        GameState.setLabel(23, 19, null, (hasCursor && !zero ? 209 + GameState.betRisks[GameState.betTypes[GameState.difficulty][GameState.selectedIndex]] : 214));
        // Example: a bet at 75 shows "75%".
        GameState.setLabel(23, 20, hasCursor ? (zero ? GameState.getText(214) : GameState.betPercents[GameState.selectedIndex] + "%") : "", 1);

        GameState.setLabel(23, 11, null, 60 + GameState.difficulty);
        ScreenControl.setSoftkeys(true, (hasCursor && !zero ? 8 : -1), 10);

        if (hasCursor)
        {
            GameState.selectArea(23, 0 + GameState.selectedIndex);
            GameState.animations[2].play(0, 1, true);
        }
    }

    /** Changes the screen; screens 12 and 29 are entered with {@code false}. */
    public static final void changeScreen(int screen)
    {
        // Screens 12 and 29 are entered with false; every other screen with true.
        if (screen != 12 && screen != 29)
        {
            GameState.setScreen(screen, true);
            return;
        }
        GameState.setScreen(screen, false);
    }

    /** Counts the sets 0..2 of {@code deckIdx} that are complete. */
    public static final int countCompletedThree(int deckIdx)
    {
        int count = 0;
        for (int i = 0; i < 3; i++)
        {
            if (ScreenDraw.isSetComplete(deckIdx, i))
            {
                count++;
            }
        }
        return count;
    }

    /** Loads the listed entries of pack 10; negative entries are skipped. */
    public static final void loadPackResources(short[] slots)
    {
        try
        {
            GameState.openPack("/" + 10);

            // Both -1 and -2 entries are skipped. Any failure ends the loop and is only printed,
            // so the remaining entries stay unloaded.
            for (int i = 0; i < slots.length; i++)
            {
                short slot;
                if ((slot = slots[i]) > -1)
                {
                    byte[] data = GameState.readPackData(slot);
                    new StringBuffer().append("s_pack_lastDataReadMimeType: ").append(GameState.lastMimeType);
                    GameState.loadPackEntry(data, GameState.lastMimeType, slot);
                }
            }
            GameState.closePack();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /** Allocates a {@code count} x {@code length} grid of empty rows. */
    public static final short[][] newShortGrid(int count, int length)
    {
        short[][] arr = new short[count][length];

        for (int i = 0; i < count; i++)
        {
            // Each row is replaced by newEmptyRow, so rows start in that empty state rather than
            // all zeros.
            arr[i] = GameState.newEmptyRow(length);
        }

        return arr;
    }

    /**
     * Reads the per-mode win statistics. With {@code local} a detailed text
     * is built; otherwise the adjusted percentage is written back to the
     * statistics record.
     */
    public static void loadStats(boolean base, boolean local)
    {
        byte[] buf = base ? GameState.statsRecord : GameState.settingsRecord;
        int pos = base ? 0 : GameState.statsOffset;
        int percentage = 0;
        int totalWins = 0;
        int totalGames = 0;

        setReadBuffer(buf, pos);
        // Record layout after the 5-part header: a short with the points, a byte with the mode
        // count, then three bytes per mode (type, won, played).
        ScreenDraw.skipHeader(5);
        int points = readShort();
        byte countsOfModes = readByte();
        StringBuffer detailedStats = new StringBuffer();
        detailedStats.append("\n");

        for (int i = 0; i < countsOfModes; i++)
        {
            byte type = readByte();
            byte won = readByte();
            byte played = readByte();

            totalWins += won;
            totalGames += played;

            if (local)
            {
                if (played != 0)
                {
                    percentage = won * 100 / played;
                }

                detailedStats.append("\n");
                detailedStats.append(GameState.getText(type + 41));
                detailedStats.append(":\n");
                detailedStats.append(GameState.getText(230) + " " + played + "" + "\n");
                detailedStats.append(GameState.getText(231) + " " + percentage + "%" + "\n");
            }
        }

        int total = 0;
        // Example: 30 wins in 40 games give 75. With no games the total stays 0 instead of
        // dividing by zero.
        if (totalGames != 0)
        {
            total = totalWins * 100 / totalGames;
        }

        if (local)
        {
            GameState.statsText = detailedStats.toString();
        }
        else
        {
            // Only the header and the points short are rewritten, always in statsRecord at offset
            // 0, whichever buffer was read.
            points = GameRules.adjustPercent(2, total);
            setWriteBuffer(GameState.statsRecord, 0);
            ScreenControl.writeHeader(5);
            writeShort(points);
            saveStatsRecord();
        }
        // winPercent gets the stored points when local is set, and the adjusted value otherwise.
        GameState.winPercent = points;
        new StringBuffer().append("").append(total);
    }

    /** Shows the message for the current difficulty, depending on whether its level is won. */
    public static void showDayMessage()
    {
        new StringBuffer().append("CountOfGamesPassed = ").append(GameState.gamesPassed)
            .append("  DelayOfMsgAboutBetOdfDay = ")
            .append(GameState.betMessageDelay);

        if (ScreenDraw.isLevelWon(GameState.difficulty))
        {
            if (GameState.challengeActive)
            {
                // A won level during a challenge shows the bet-of-day dialog and later resumes
                // screen 17.
                GameState.resumeScreen = 17;
                GameState.startChallenge();
                GameState.clearMessages();
                showDialog(GameRules.betOfDayText(), false, 36, true, true, 6, true, true);
                return;
            }
            showDialog(GameState.getText(343 + GameState.difficulty), false,
                    (!GameState.messagesDisabled && GameState.gamesPassed >= GameState.betMessageDelay) ? 45 : 17,
                    true, true, 6, true, true);
            return;
        }
        // An unwon level shows two messages in this order, the second without buttons.
        showDialog(GameState.getText(331 + GameState.difficulty), false, 18, true, true, 6, true, true);
        showDialog(GameState.getText(337 + GameState.difficulty), false, 17, true, true, 6, false, true);
    }

    /**
     * Advances the loading state machine: stage 4 picks the first list,
     * stage 1 preloads the preload list, stage 2 loads the resource list
     * (-2 marks a pack change) and stage 3 waits before returning.
     */
    public static final void tickState()
    {
        // While sound 0 plays and saveData[1] is 0, loading pauses as long as sound 0 reports
        // state 22 or 7.
        if (GameState.saveData != null && GameState.saveData[1] == 0 && GameState.isPlaying(0))
        {
            int backupState;
            if ((backupState = SpriteSet.soundState(0)) == 22 || backupState == 7)
            {
                return;
            }
            GameRules.restoreBackup();
        }

        // A stage set through nextLoadStage takes effect at the start of the next tick, so each
        // tick runs exactly one stage.
        if (GameState.loadStage != GameState.nextLoadStage)
        {
            GameState.loadStage = GameState.nextLoadStage;
            if (GameState.loadStage == 3)
            {
                ScreenControl.setTransitionDelay(4);
            }
        }

        switch (GameState.loadStage)
        {
            case 1:
            {
                if (GameState.loadIndex < GameState.preloadList.length)
                {
                    // A -2 entry and the pack id after it are skipped together. The entry after
                    // the pair is then read without a bounds check, so a list must not end with -2
                    // and its pack id.
                    if (GameState.preloadList[GameState.loadIndex] == -2)
                    {
                        GameState.loadIndex += 2;
                        GameState.loadProgress += 2;
                    }
                    if (GameState.preloadList[GameState.loadIndex] != -1)
                    {
                        ScreenDraw.preloadSprite(GameState.preloadList[GameState.loadIndex]);
                    }
                    // One entry is handled per tick and progress counts every slot, including -1
                    // placeholders, so the bar on screen 11 advances evenly.
                    GameState.loadIndex += 1;
                    GameState.loadProgress += 1;
                    return;
                }

                GameState.loadIndex = 0;
                GameState.finishPreload();

                if (GameState.resourceList != null)
                {
                    GameState.nextLoadStage = 2;
                    return;
                }
                switchScreen(GameState.returnScreen, true, true);
                return;
            }

            case 2:
            {
                // Stage 2 reads resourceList without a null check. Stage 4 reaches it when
                // preloadList is null, so resourceList must be set then.
                if (GameState.loadIndex < GameState.resourceList.length)
                {
                    // In stage 2, -2 means "switch pack": the previous pack is closed unless this
                    // is the first entry, and the id after it is opened. The ++ here plus the
                    // common += 1 below step over both entries. Example list {-2, 3, 5, -2, 4, 9}:
                    // pack 3 loads 5, then pack 4 loads 9.
                    if (GameState.resourceList[GameState.loadIndex] == -2)
                    {
                        if (GameState.loadIndex > 0)
                        {
                            GameState.closePack();
                        }

                        // Pack 10 is not opened here; loadPackResources opens it itself.
                        if (GameState.resourceList[GameState.loadIndex + 1] != 10)
                        {
                            GameState.openPack("/" + GameState.resourceList[GameState.loadIndex + 1]);
                            new StringBuffer().append("Pack_Open ").append(GameState.resourceList[GameState.loadIndex + 1]);
                        }
                        GameState.loadIndex++;
                        GameState.loadProgress++;
                    }
                    else if (GameState.resourceList[GameState.loadIndex] != -1)
                    {
                        ScreenDraw.loadResource(GameState.resourceList[GameState.loadIndex]);
                    }

                    GameState.loadIndex += 1;
                    GameState.loadProgress += 1;
                    return;
                }

                GameState.closePack();
                switchScreen(GameState.returnScreen, true, true);
                return;
            }

            case 3:
            {
                // Stage 3 holds until loading reports done or key 5 is pressed.
                if (!GameState.isLoaded() && !GameState.wasKeyPressed(5))
                {
                    break;
                }
                GameState.notifyEvent(22);
                switchScreen(GameState.returnScreen, true, true);
                break;
            }

            case 4:
            {
                if (GameState.preloadList != null)
                {
                    GameState.nextLoadStage = 1;
                    return;
                }

                GameState.nextLoadStage = 2;
                return;
            }

            default:
                break;
        }
    }

    /** Resets the move state. */
    public static void resetAimVars()
    {
        GameState.moveCount = 0;
        GameState.movingCard = -1;
        GameState.sourceStack = -1;
        GameState.heldCard = -1;
    }

    /** Shows a message box with default extra options. */
    public static final void showDialog(String message, boolean titled, int screen, boolean containerBars, boolean scrollStamps, int column, boolean buttons, boolean matchAll)
    {
        GameState.showMessage(message, titled, screen, containerBars, scrollStamps, column, buttons, false, matchAll, -1, true);
    }

    /** Writes a 16-bit value to the write buffer. */
    public static void writeShort(int value)
    {
        // bytesWritten counts only the bytes since the last setWriteBuffer.
        GameState.putShort(GameState.writeBuffer, GameState.writePosition, value);
        GameState.writePosition += 2;
        GameState.bytesWritten += 2;
    }

    /** Tests bit {@code offset} of save data byte {@code n + 33}. */
    public static boolean checkBit(int n, int offset)
    {
        // Flags start at save byte 33. Example: n 0 and offset 3 test mask 8 of byte 33; offset
        // must be 0 to 7.
        if ((GameState.saveData[n + 33] & (1 << offset)) != 0)
        {
            return true;
        }
        return false;
    }

    /** Places item {@code item} into area {@code slot} of {@code layout} at its own size. */
    public static void drawCell(int item, int layout, int slot)
    {
        GameState.selectArea(layout, slot);
        GameState.placeItem(item, GameState.areaX, GameState.areaY, GameState.itemWidth(item), GameState.itemHeight(item));
    }

    /** Enables the menu items that have text and updates their selection state. */
    public static final void refreshItems()
    {
        // Nothing is refreshed while the list has more items than can be shown.
        if (GameState.visibleItemCount < GameState.itemCount)
        {
            return;
        }
        for (int i = 0; i < GameState.itemCount; i++)
        {
            boolean b = hasText(i);
            GameState.setItemEnabled(GameState.menuLayout, GameState.menuFirstItem + i, b);
            if (b)
            {
                GameState.selectArea(GameState.menuLayout, GameState.menuFirstItem + i);
                if (GameState.frameHighlight)
                {
                    GameState.highlightFrame = ((i == GameState.selectedIndex) ? 1 : 0);
                }
                else
                {
                    // The parity of blinkPhase turns odd at the selected item and back to even at
                    // any other enabled item that follows it.
                    if (GameState.blinkPhase % 2 == 0)
                    {
                        if (i == GameState.selectedIndex)
                        {
                            GameState.blinkPhase += 1;
                        }
                    }
                    else
                    {
                        if (i != GameState.selectedIndex)
                        {
                            GameState.blinkPhase -= 1;
                        }
                    }
                }
                GameState.refreshItem(GameState.menuLayout, GameState.menuFirstItem + i);
            }
        }
    }

    /** Turns every card in {@code w} face up. */
    public static final void decodeShorts(short[] w, boolean highFirst)
    {
        for (int i = 0; i < w.length; i++)
        {
            w[i] = GameState.turnCard(w[i], true);
        }
    }

    /** Moves a card with the default mode 6. */
    public static final void drawAt(int frameId, int centerX, int centerY, int anchor)
    {
        GameState.moveCard(frameId, centerX, centerY, anchor, 6, 0);
    }

    /** Moves a card with the default mode 6 and an extra value and flag. */
    public static final void drawAtWithFlag(int frameId, int centerX, int centerY, int anchor, int flag, boolean flag2)
    {
        GameState.moveCardWithFlag(frameId, centerX, centerY, anchor, flag, flag2, 6, 0);
    }

    /** Pops the last entry of the 2000-entry ring stack and clears its slot. */
    public static final short popShort()
    {
        // The depth is decremented before indexing, so undoDepth must be above 0. Example: depth
        // 2001 reads slot 2000 % 2000 = 0. The slot is zeroed after reading.
        int k = --GameState.undoDepth;
        short s = GameState.undoStack[k % 2000];
        GameState.undoStack[k % 2000] = 0;
        return s;
    }

    /** Places item {@code y} into its area of layout 46, one card step lower. */
    public static void drawRow(int y)
    {
        GameState.selectArea(46, 0 + y);
        GameState.placeItem(y, GameState.areaX, GameState.areaY + GameState.cardStep, ScreenDraw.cellWidth(),
                ScreenDraw.cellHeight());
    }

    /** Stores today's day, month and year and a combined date key. */
    public static void initDate()
    {
        // Calendar.MONTH is 0-based, so month ranges 0 to 11 and fits the 4 bits from bit 12. The
        // year occupies the low 12 bits and the day starts at bit 16.
        GameState.day = (GameState.calendar = Calendar.getInstance())
                .get(Calendar.DAY_OF_MONTH);
        GameState.month = GameState.calendar.get(Calendar.MONTH);
        GameState.year = GameState.calendar.get(Calendar.YEAR);

        GameState.dateKey = (GameState.day << 16) | (GameState.month << 12) | GameState.year;

        GameRules.applyMonth(GameState.month);
    }

    /**
     * Tells whether {@code n} is not -1.
     *
     * @param n the value
     * @return whether the value is set
     */
    public static final boolean isValid(int n)
    {
        if (n != -1)
        {
            return true;
        }
        return false;
    }

    /** Draws the current hint inside area 25 of layout 61. */
    public static final void drawHint(Graphics g)
    {
        ScreenDraw.drawEffects();
        GameState.saveClip();
        GameState.selectArea(61, 25);
        GameState.setClip(GameState.areaX, GameState.areaY, GameState.areaWidth, GameState.areaHeight);

        if (GameState.hintState == GameState.targetHintState)
        {
            switch (GameState.hintState)
            {
                case -6:
                    GameState.drawLayout(g, GameState.hintData[GameState.hintIndex + 1] + 61, 0, 0);
                    break;

                case -5:
                    GameState.selectArea(61, 24);
                    GameState.drawLayout(g, GameState.hintData[GameState.hintIndex + 1] + 61, GameState.areaX, GameState.areaY);
                    break;

                default:
                    break;
            }
        }

        GameState.restoreClip();
    }

    /** Updates the running effects and drops finished ones. */
    public static final void updateAnimations()
    {
        if (!GameState.effectsPaused && GameState.effects != null)
        {
            // effectsDone ends true only if no effect is still running. While paused or with no
            // effects it keeps its previous value, and checkExit and updateProgress wait on it.
            GameState.effectsDone = true;
            for (int i = 0; i < GameState.effects.length; i++)
            {
                if (GameState.effects[i] != null)
                {
                    if (!GameState.effects[i].isFinished())
                    {
                        GameState.effectsDone = false;
                        GameState.effects[i].update(GameState.frameTime);
                    }
                    else
                    {
                        // Finished effects are dropped here; paintScreen already skips finished
                        // ones, so they are never drawn again.
                        GameState.effects[i] = null;
                    }
                }
            }
        }
    }

    /** Places {@code item} into an area, stretched down to the item's bottom. */
    public static void drawItemAt(int item, int layout, int slot)
    {
        GameState.selectArea(layout, slot);
        // The height runs from the area top to the item's bottom. Example: area at y 100 and item
        // at y 130 with height 20 give height 50.
        int offset = GameState.itemY(item) - GameState.areaY;
        GameState.placeItem(item, GameState.areaX, GameState.areaY, GameState.areaWidth, offset + GameState.itemHeight(item));
    }

    /**
     * Tells whether menu item {@code idx} has a label not starting with '!'.
     *
     * @param idx the item index
     * @return whether the item has visible text
     */
    public static final boolean hasText(int idx)
    {
        // A leading '!' hides an item. A non-null label must not be empty, or charAt(0) throws.
        if (GameState.itemLabels[idx] != null && GameState.itemLabels[idx].charAt(0) != '!')
        {
            return true;
        }
        return false;
    }

    /** Sets up the game and stamps all 21 timestamps with the current time. */
    public static final void startSession()
    {
        GameState.previousInput = GameState.input;

        GameState.setLabel(33, 1, GameState.customLabel, 0);

        GameRules.setMenuMode(GameState.customizeMenu);

        GameState.configureGame(1, 1, 0, 0, 3, 1, false, 0, 1);

        layoutEntry(33, 2, false, true);

        for (int i = 0; i < 21; i++)
        {
            // Each stamp reads the clock on its own, so the 21 values can differ by a millisecond;
            // afterwards hasTimestamp is true for all of them.
            GameState.timestamps[i] = System.currentTimeMillis();
        }
    }

    /** Fills the labels of the slider screen for the current step. */
    public static void setupLabels()
    {
        GameState.stepValue = GameState.stepTable[GameState.tableIndex][GameState.stepIndex];
        // The bonus row lies eight rows after the value row in stepTable.
        GameState.stepBonus = GameState.stepTable[GameState.tableIndex + 8][GameState.stepIndex];
        String labelText = "";

        // Modes below 12 show a prize, 12 and 13 a time, and any other mode an empty label.
        if (GameState.mode < 12)
        {
            GameState.stepPrize = GameState.prizeTable[GameState.mode][GameState.stepIndex];
            labelText += GameState.stepPrize;
        }
        else if (GameState.mode <= 13)
        {
            labelText += formatTime(GameState.modeTimes[GameState.stepIndex], true);
        }

        GameState.setLabel(26, 2, ScreenControl.formatNumber(GameState.totalValue - GameState.stepValue, true), 0);
        GameState.setLabel(26, 3, ScreenControl.formatNumber(GameState.stepValue, true), 1);
        GameState.setLabel(26, 4, labelText, 2);

        // The slider value is 0 to 8 while stepIndex is below stepCount. Example: step 5 of 10
        // gives 4; stepCount must not be 0.
        GameState.setItemValue(26, 1, GameState.stepIndex * 9 / GameState.stepCount);
    }

    /** Draws the visible menu items with their values and the scroll arrows. */
    public static final void drawItems(Graphics g)
    {
        // A menuFont of -1 means the screen has no menu text.
        if (GameState.menuFont == -1)
        {
            return;
        }

        int yPos = 0;
        int i;
        for (i = 0; i < GameState.itemCount && yPos < GameState.visibleItemCount; i++)
        {
            // Items before firstVisibleItem and hidden items take no row; yPos counts only the
            // rows actually drawn.
            if (GameState.itemPosition(i) >= GameState.firstVisibleItem && hasText(i))
            {
                boolean hasValue = GameState.itemValues[i] != null && GameState.itemValues[i].length() > 0;
                String text = hasValue ? GameState.itemLabels[i].toString() + ": " + GameState.itemValues[i].toString() : GameState.itemLabels[i].toString();

                GameState.selectArea(GameState.menuLayout, GameState.menuFirstItem + yPos);

                if ((GameState.currentScreen == 13 || GameState.currentScreen == 20 || GameState.currentScreen == 24
                        || GameState.currentScreen == 25 || GameState.currentScreen == 22 || GameState.currentScreen == 49
                        || GameState.currentScreen == 26)
                        && i == GameState.selectedIndex)
                {
                    if (GameState.currentScreen == 13 && i == 3 && GameState.settings[0] == 0)
                    {
                        GameState.menuSprites[8].drawFrame(g, 1, 0, GameState.areaY, 0);
                    }
                    else
                    {
                        GameState.menuSprites[8].drawFrame(g, 0, 0, GameState.areaY, 0);
                    }
                }

                if (GameState.blinkSelection)
                {
                    // With blinking on, the palette follows the parity of blinkPhase that
                    // refreshItems maintains.
                    GameState.sprites[GameState.menuFont].setPalette((GameState.blinkPhase % 2 == 0) ? 1 : 0);
                }
                else
                {
                    if (GameState.currentScreen == 13 && (i == 3 || i == 4))
                    {
                        GameState.sprites[GameState.menuFont].setPalette(2);
                    }
                    else
                    {
                        GameState.sprites[GameState.menuFont].setPalette(i == GameState.selectedIndex ? GameState.selectedPalette : GameState.normalPalette);
                    }
                }
                GameState.sprites[GameState.menuFont].drawString(g, text, GameState.areaX + GameState.textOffsetX, GameState.areaY + GameState.textOffsetY, GameState.textAnchor);

                if (GameState.currentScreen == 13 && i == 3 && GameState.settings[0] == 0)
                {
                    GameState.toggleIconY = GameState.areaY;
                    Painter.drawImage(g, GameState.sprites[8].frameImage(0, 0), 238, GameState.areaY, 24);
                }

                if (i == GameState.selectedIndex
                        && (GameState.currentScreen == 17 || GameState.currentScreen == 50 || GameState.showSelectionArrow))
                {
                    GameState.sprites[11].drawFrame(g, 22, GameState.areaX, GameState.areaY + 3, 0);
                }

                yPos++;
            }
        }

        if (GameState.visibleItemCount < ScreenControl.totalItemCount())
        {
            // For layouts 4 and 35 the down arrow shows only when the last drawn item is not the
            // final one, and the up arrow only when the list is scrolled. Other layouts show both
            // whenever the list overflows.
            if (GameState.itemPosition(i - 1) < ScreenControl.totalItemCount() - 1
                    && (GameState.menuLayout == 4 || GameState.menuLayout == 35)
                    || GameState.menuLayout != 4 && GameState.menuLayout != 35)
            {
                // The down arrow uses the area of the last drawn row, so it must be drawn before
                // the up arrow selects the first menu area.
                GameState.animations[29].setPosition(120, GameState.areaY + GameState.areaHeight + 2);
                GameState.animations[29].draw();
            }

            if (GameState.firstVisibleItem > 0 && (GameState.menuLayout == 4 || GameState.menuLayout == 35)
                    || GameState.menuLayout != 4 && GameState.menuLayout != 35)
            {
                GameState.selectArea(GameState.menuLayout, GameState.menuFirstItem);
                GameState.animations[28].setPosition(120, GameState.areaY - 12);
                GameState.animations[28].draw();
            }
        }
    }

    /** Counts the labels up to their targets and handles the pending result. */
    public static void updateProgress()
    {
        // Every 50 ms the current label grows by its step. Once the counter reports finished, it
        // is set exactly to its target and the next label starts.
        if (GameState.labelIndex <= GameState.labelCount - 1 && ScreenDraw.timerExpired(6))
        {
            if (GameState.labelStarting)
            {
                GameState.startCounter();
                GameState.labelStarting = false;
            }
            ScreenDraw.startTimer(6, 50L);
            ScreenDraw.playTick();
            GameState.labelValues[GameState.labelIndex] += GameState.labelSteps[GameState.labelIndex];
            if (GameState.counterFinished())
            {
                GameState.labelValues[GameState.labelIndex] = GameState.labelTargets[GameState.labelIndex];
                ScreenDraw.playTick();
                if (++GameState.labelIndex < GameState.labelCount)
                {
                    GameState.labelStarting = true;
                }
            }
        }
        updateHud();

        // On state 62 nothing past the counters runs until all effects are done.
        if (!GameState.effectsDone && GameState.gameState == 62)
        {
            return;
        }

        GameState.actionTimer = 0;
        ScreenControl.setSoftkeys(true, 8, -1);
        if (!GameState.animations[15].isFinished())
        {
            GameState.animations[15].update(GameState.frameTime);
        }

        if (GameState.pendingResult == 18)
        {
            // The level number is half of levelProgress; example: progress 7 gives level 3.
            int level = GameState.levelProgress(GameState.difficulty) >> 1;

            if (GameState.challengeActive)
            {
                switchScreen(GameState.resumeScreen, true, true);
                return;
            }
            GameState.setScreen(!GameState.isLevelUnlocked(level) && !GameState.allLevelsDone() ? GameState.resumeScreen : 28, true);
        }
    }

    /** Loads the data and hint list of {@code level} from pack 1. */
    public static final void loadLevel(int level)
    {
        GameState.extendedLevel = level >= 17;

        GameState.openPack("/" + 1);
        // Pack 1 holds the level data at entry level + 18 and the hint list at entry level + 0.
        GameState.levelData = GameState.readPackData(level + 18);
        byte[] data = GameState.readPackData(level + 0);
        GameState.hintData = new short[data.length / 2];
        GameState.hintCount = 0;
        GameState.hintProgress = 0;

        ScreenControl.setSoftkeys(true, -1, 10);

        // A trailing odd byte of the hint data is ignored, since only data.length / 2 shorts are
        // read.
        for (int i = 0; i < data.length / 2; i++)
        {
            GameState.hintData[i] = GameState.getShort(data, i << 1);

            // -2 separates the hints
            if (GameState.hintData[i] == -2)
            {
                GameState.hintCount++;
            }
        }

        // Below level 17 one fewer hint is counted than there are -2 separators. Example: three
        // separators give 3 hints from level 17 on and 2 below it.
        if (!GameState.extendedLevel)
        {
            GameState.hintCount--;
        }

        GameState.closePack();

        GameState.hintIndex = 0;
        GameState.hintStep = 0;
        GameState.hintState = -1;
        GameState.targetHintState = -1;

        GameState.inputBlocked = true;
        GameState.hintShown = false;

        GameState.hintSource = -1;
        GameState.hintTarget = -1;
    }

    /**
     * Formats whole seconds as {@code H:MM} or {@code M:SS}. With {@code small}
     * set, hours hide the seconds and the hour separator blinks on odd seconds.
     */
    public static final String formatTime(int seconds, boolean small)
    {
        // One shared buffer is reused for every call. The returned String is built by toString, so
        // it keeps its value after the next call.
        if (GameState.timeBuffer == null)
        {
            GameState.timeBuffer = new StringBuffer();
        }
        GameState.timeBuffer.setLength(0);

        int hrs = 0;
        int mins = 0;

        // Example: 75 gives "1:15", 9 gives "0:09", and 3725 gives "1:02:05". With small set, 3725
        // gives "1 02" and 3724 gives "1:02".
        if (seconds >= 60)
        {
            mins = seconds / 60;
            seconds = seconds % 60;
        }

        if (mins >= 60)
        {
            hrs = mins / 60;
            mins = mins % 60;
            GameState.timeBuffer.append(hrs);
            GameState.timeBuffer.append((small && seconds % 2 != 0 ? " " : ":"));
        }

        // Minutes get a leading zero only after an hour part, so values under an hour stay "M:SS".
        if (mins < 10 && hrs > 0)
        {
            GameState.timeBuffer.append("0");
        }
        GameState.timeBuffer.append(mins);

        if (hrs == 0 || !small)
        {
            GameState.timeBuffer.append(":");
            if (seconds < 10)
            {
                GameState.timeBuffer.append("0");
            }
            GameState.timeBuffer.append(seconds);
        }
        return GameState.timeBuffer.toString();
    }

    /** Sets up the slider screen. */
    public static void setupBoard()
    {
        // State is rebuilt unless the screen returns from 33 in a mode other than 12 or 13.
        if (GameState.previousScreen != 33 || GameState.lastMode == 12 || GameState.lastMode == 13)
        {
            GameState.savedTotal = GameState.totalValue;
            GameState.sliderX = 0;

            GameState.sliderHalfWidth = (GameState.sliderWidth = GameState.sprites[13].frameWidth(2)) >> 1;
            GameState.sliderArrowWidth = GameState.sprites[13].frameWidth(6);

            GameState.selectArea(26, 0);
            GameState.sliderY = GameState.areaY + (GameState.areaHeight >> 1);

            GameState.stepCount = GameState.stepTable[GameState.tableIndex].length;
            GameState.affordableSteps = 0;

            // Counting stops at the first step above totalValue, so only a run from the front
            // counts as affordable.
            for (int i = 0; (i < GameState.stepCount) && (GameState.stepTable[GameState.tableIndex][i] <= GameState.totalValue); i++)
            {
                GameState.affordableSteps = GameState.affordableSteps + 1;
            }

            GameState.stepIndex = 0;
            GameState.setItemEnabled(25, 4, (GameState.mode < 12));

            GameState.updateSlider();
        }

        setupLabels();

        GameState.setItemValue(25, 1, (GameState.mode != 12 && GameState.mode != 13 ? 9 : 10));

        GameRules.setMenuMode(12);
        loadShorts(26, 0, 1, false);

        GameState.sliderDragging = false;
    }

    /** Fills the progress of the 8 bets; bets 4-5 and 6-7 stay locked until the previous ones reach 100. */
    public static void loadBets()
    {
        for (int i = 0; i < 8; i++)
        {
            switch (i)
            {
            case 0:
            case 1:
            case 2:
            case 3:
            {
                GameState.betPercents[i] = (byte) ScreenDraw.betProgress(GameState.difficulty, i);
                break;
            }

            case 4:
            case 5:
            {
                // Order matters: bets 4 and 5 read the values of bets 0 to 3 that were set earlier
                // in this loop, and 6 and 7 read 4 and 5. -1 marks a locked bet.
                if (GameState.betPercents[0] == 100 && GameState.betPercents[1] == 100 && GameState.betPercents[2] == 100 && GameState.betPercents[3] == 100)
                {
                    GameState.betPercents[i] = (byte) ScreenDraw.betProgress(GameState.difficulty, i);
                }
                else
                {
                    GameState.betPercents[i] = -1;
                }
                break;
            }

            case 6:
            case 7:
            {
                if (GameState.betPercents[4] == 100 && GameState.betPercents[5] == 100)
                {
                    GameState.betPercents[i] = (byte) ScreenDraw.betProgress(GameState.difficulty, i);
                }
                else
                {
                    GameState.betPercents[i] = -1;
                }
                break;
            }

            default:
                break;
            }
        }
    }

    /**
     * Moves animation 4 one step along the line from the start to the end point.
     *
     * @return true once all steps are done
     */
    public static boolean stepAnimation()
    {
        // With tweenSteps at 0 this returns true at once and never divides.
        if (GameState.tweenStep < GameState.tweenSteps)
        {
            GameState.tweenStep = GameState.tweenStep + 1;

            // Multiplying before dividing keeps integer precision, and the last step lands exactly
            // on the end point. Example: 0 to 100 in 4 steps gives 25, 50, 75, 100.
            GameState.tweenX = GameState.tweenStartX + (GameState.tweenStep * (GameState.tweenEndX - GameState.tweenStartX)) / GameState.tweenSteps;
            GameState.tweenY = GameState.tweenStartY + (GameState.tweenStep * (GameState.tweenEndY - GameState.tweenStartY)) / GameState.tweenSteps;
            GameState.animations[4].setPosition(GameState.tweenX, GameState.tweenY);
            GameState.animations[4].update(GameState.frameTime);
            return false;
        }
        return true;
    }

    /**
     * Sets the write buffer, unless {@code offset} is -1 the write position,
     * and resets the written byte count.
     *
     * @param buf the buffer
     * @param offset the offset
     */
    public static void setWriteBuffer(byte[] buf, int offset)
    {
        GameState.writeBuffer = buf;
        // bytesWritten restarts at 0 even when the position is kept.
        if (offset != -1)
        {
            GameState.writePosition = offset;
        }
        GameState.bytesWritten = 0;
    }

    /** Leaves the dialog once the effects are done and key 18 is held. */
    public static final void checkExit()
    {
        updateHud();

        // The dialog leaves only after all effects are done; the confirm option switches to
        // confirmScreen and any other option closes the dialog.
        if (GameState.effectsDone && GameState.isKeyHeld(18))
        {
            if (GameState.chosenOption == GameState.confirmOption)
            {
                switchScreen(GameState.confirmScreen, true, GameState.keepScrollOnConfirm);
                return;
            }
            ScreenDraw.closeDialog();
        }
    }

    /** Stores the achievements buffer in the "Achievements" record. */
    public static final void saveAchievements()
    {
        GameState.saveRecord("Achievements", GameState.achievementsRecord);
    }

    /**
     * Removes the moved cards from the top of the source stack.
     *
     * @return the last moved card, or -1 if there is nothing to remove
     */
    public static int clearLastMove()
    {
        int count = GameState.stackCount(GameState.sourceStack);

        // The source stack must still hold at least moveCount cards. moveCount itself is left
        // unchanged, so a second call clears further cards.
        if (GameState.moveCount != 0 && count - GameState.moveCount >= 0)
        {
            for (int i = 0; i < GameState.moveCount; i++)
            {
                GameState.stacks[GameState.sourceStack][count - 1 - i] = -1;
            }

            GameState.movingCard = -1;
            return GameState.movedCards[GameState.moveCount - 1];
        }
        return -1;
    }

    /** Fills the labels of the statistics layout for the current difficulty. */
    public static void buildStats()
    {
        String winsNLose = " (" + GameState.getText(214) + ")";

        // Text 214 in brackets is added when the difficulty is above save byte 32.
        GameState.setLabel(6, 11, GameState.getText(60 + GameState.difficulty) + (GameState.difficulty <= GameState.saveData[32] ? "" : winsNLose), 0);
        GameState.setLabel(6, 12, GameState.getText(219), 8);

        GameState.setLabel(6, 16, " \\2" + GameState.bestScores[GameState.difficulty], 10);
        GameState.setLabel(6, 13, GameState.getText(220), 9);
        GameState.setItemEnabled(6, 12, true);
        GameState.setItemEnabled(6, 13, true);

        String timer = " \\3" + ScreenControl.formatNumber(GameState.bestTimes[GameState.difficulty], true);

        GameState.setItemEnabled(6, 17, true);
        GameState.setLabel(6, 17, timer, 11);
    }

    /** Tells whether stack 12 holds four open rank-12 cards and every stack holds four cards. */
    public static final boolean isRowFull()
    {
        // Stack 12 must hold exactly four open cards. Any open card in it of rank other than 12
        // fails, and every stack must hold four cards.
        if (GameState.openCardCount(12) != 4)
        {
            return false;
        }
        for (int i = 0; i < GameState.stacks[12].length; i++)
        {
            if (GameState.stacks[12][i] != -1 && ScreenDraw.isFaceUp(GameState.stacks[12][i])
                    && GameRules.rank(GameState.stacks[12][i]) != 12)
            {
                return false;
            }
        }

        for (int i = 0; i < GameState.stacks.length; i++)
        {
            if (GameState.stackCount(i) != 4)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Walks from the current cell in direction {@code offset} (0..7) over
     * opponent pieces and tells whether the line ends on a piece of
     * {@code ourColor}. When captures are recorded, the passed cells are
     * stored and dropped again if the line does not close.
     */
    private static boolean tryDirection(int offset, int ourColor)
    {
        int dX;
        int dY;

        // Directions run clockwise from dY = -1 through the eight neighbours; any other value
        // never captures.
        switch (offset) {
            case 0 : dX = 0; dY = -1; break;
            case 1 : dX = 1; dY = -1; break;
            case 2 : dX = 1; dY = 0; break;
            case 3 : dX = 1; dY = 1; break;
            case 4 : dX = 0; dY = 1; break;
            case 5 : dX = -1; dY = 1; break;
            case 6 : dX = -1; dY = 0; break;
            case 7 : dX = -1; dY = -1; break;

            default : return false;
        }

        int testColor = ourColor;
        int deltaX = dX;
        int deltaY = dY;
        boolean couldCapture = false;
        int checkX = GameState.cellX;
        int checkY = GameState.cellY;
        int opponentColor;
        if (testColor == GameState.secondColor)
        {
            opponentColor = GameState.firstColor;
        }
        else
        {
            opponentColor = GameState.secondColor;
        }
        int countCaptured = 0;
        // captureValue is reset per direction, so a caller that sums it after each successful
        // direction gets the total over all directions.
        GameState.captureValue = 0;
        do {
            checkX += deltaX;
            checkY += deltaY;
            // Leaving the 6x6 board or reaching an empty cell ends the line without a capture.
            if (checkX < 0 || checkX >= 6 || checkY < 0 || checkY >= 6)
            {
                break;
            }
            if (GameState.stacks[checkX][checkY] == -1)
            {
                break;
            }

            if (GameState.stacks[checkX][checkY] == opponentColor)
            {
                if (GameState.recordCaptures)
                {
                    GameState.capturedCells[GameState.captureCount++] = (byte) checkX;
                    GameState.capturedCells[GameState.captureCount++] = (byte) checkY;
                    GameState.captureValue += GameState.cellWeights[checkX][checkY];
                }
                countCaptured++;
                couldCapture = true;
            }

            // Our own piece closes the line. Directly next to the start, couldCapture is still
            // false, so nothing is captured. Example from (2,2) with direction 2: opponent at
            // (3,2) and ours at (4,2) capture one cell.
            if (GameState.stacks[checkX][checkY] == testColor)
            {
                return couldCapture;
            }
        }
        while (true);

        if (GameState.recordCaptures)
        {
            // Each recorded cell took two bytes, so a line that does not close removes 2 *
            // countCaptured entries and leaves the list as it was before this direction.
            GameState.captureCount -= countCaptured << 1;
            GameState.captureValue = 0;
        }
        return false;
    }

    /**
     * Applies a pending screen change with its transition delay, and on the
     * game screen applies a pending game state change (59 steps back in the
     * state history).
     */
    public static final void changeScreenIfNeeded()
    {
        if (GameState.nextScreen != GameState.currentScreen)
        {
            GameState.currentScreen = GameState.nextScreen;
            // Flags are cleared before initScreen so that the new screen sets its own paint flags.
            GameState.screenFlags = 0;
            ScreenDraw.initScreen(GameState.currentScreen);

            int delay = 0;

            switch (GameState.currentScreen)
            {
                case 11:
                case 15:
                case 27:
                case 28:
                case 31:
                case 32:
                case 36:
                case 38:
                case 46:
                case 58:
                    delay = 16;
                    break;
                case 12:
                    delay = 20;
                    break;
                case 13:
                case 14:
                case 20:
                case 22:
                case 26:
                case 34:
                case 44:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 57:
                    delay = 24;
                    break;
                case 17:
                case 19:
                case 24:
                case 25:
                case 35:
                    delay = 24;
                    break;
                case 33:
                    delay = 24;
                    break;
                default:
                    break;
            }

            ScreenControl.setTransitionDelay(delay);
        }

        if (GameState.currentScreen == 32)
        {
            boolean changed;
            // State 59 steps back through a five-entry ring of earlier states. historyIndex is
            // decremented before the modulo, so at least one earlier change must have been
            // recorded; at 0 the index would be -1.
            if (GameState.nextGameState == 59)
            {
                GameState.historyIndex--;
                GameState.nextGameState = GameState.gameState = GameState.stateHistory[GameState.historyIndex % 5];
                ScreenDraw.scheduleRedraw(9);
                changed = true;
            }
            else if (GameState.gameState != GameState.nextGameState)
            {
                // Each real change stores the old state at historyIndex % 5. After more than five
                // changes the oldest entries are overwritten.
                GameState.stateHistory[GameState.historyIndex % 5] = (short) GameState.gameState;
                GameState.historyIndex++;
                GameState.gameState = GameState.nextGameState;
                ScreenDraw.scheduleRedraw(9);
                changed = true;
            }
            else
            {
                changed = false;
            }

            if (changed)
            {
                // initScreen runs again for every game state change on screen 32, not only for
                // screen changes.
                ScreenDraw.initScreen(GameState.currentScreen);
            }
        }
    }

    /** Stores the settings buffer in the "dr" record. */
    public static void saveSettingsRecord()
    {
        GameState.saveRecord("dr", GameState.settingsRecord);
    }

    /** Counts the sets 3..5 of {@code c} that are complete. */
    public static final int countCompleted(int c)
    {
        int count = 0;
        for (int i = 3; i < 6; i++)
        {
            if (ScreenDraw.isSetComplete(c, i))
            {
                count++;
            }
        }
        return count;
    }

    /** Spreads {@code columns} x {@code rows} items evenly over an area of a layout. */
    public static final void drawGrid(int layout, int area, int columns, int rows)
    {
        GameState.selectArea(layout, area);

        int cellWidth = ScreenDraw.cellWidth();
        int cellHeight = ScreenDraw.cellHeight();

        // Columns and rows must each be at least 2, since the spare space is divided by columns -
        // 1 and rows - 1. Example: width 200, cell 40, 4 columns: gap (200 - 160) / 3 = 13, step
        // 53, x offsets 0, 53, 106, 159.
        int stepX = cellWidth + (GameState.areaWidth - ScreenDraw.cellWidth() * columns) / (columns - 1);
        int stepY = cellHeight + (GameState.areaHeight - ScreenDraw.cellHeight() * rows) / (rows - 1);

        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < columns; j++)
            {
                // Items are numbered row by row, starting at 0.
                GameState.placeItem(i * columns + j, GameState.areaX + j * stepX, GameState.areaY + i * stepY, cellWidth, cellHeight);
            }
        }
    }

    /** Returns the tapped stack. */
    public static int getTappedStack()
    {
        return GameState.tappedStack;
    }

    /** Tells whether the input touches stack {@code stack}. */
    public static final boolean isStackTapped(int stack, boolean z)
    {
        return GameState.isStackTouched(GameState.input, stack, z);
    }

    /** Builds the item list of a layout. */
    public static final short[] loadShorts(int layout, int first, int count, boolean z)
    {
        return GameState.buildItemList(layout, first, count, false, true);
    }

    /** Writes one byte to the write buffer. */
    static void writeByte(int value)
    {
        GameState.putByte(GameState.writeBuffer, GameState.writePosition, value);
        GameState.writePosition++;
        GameState.bytesWritten++;
    }

    /** Stores four values at {@code offset} of {@code target}. */
    public static final void putQuad(short[] target, int offset, int first, int second, int third, int fourth)
    {
        // Each value is cast to short, so values outside the short range wrap.
        target[offset] = (short) first;
        target[offset + 1] = (short) second;
        target[offset + 2] = (short) third;
        target[offset + 3] = (short) fourth;
    }

    /** Writes a 32-bit value to the write buffer. */
    public static void writeInt(int value)
    {
        GameState.putInt(GameState.writeBuffer, GameState.writePosition, value);
        GameState.writePosition += 4;
        GameState.bytesWritten += 4;
    }

    /** Plays sound {@code sound} if sound is on; sounds 11, 12, 23 and 30 play as 22. */
    public static void playSound(int channel, int sound, int loops, int priority)
    {
        if (GameState.soundEnabled)
        {
            // Sounds are remapped before the block check, so blocking 22 also silences 11, 12, 23
            // and 30.
            if (sound == 11 || sound == 12)
            {
                sound = 22;
            }
            if (sound == 23)
            {
                sound = 22;
            }
            if (sound == 30)
            {
                sound = 22;
            }
            if (GameState.isSoundBlocked(sound))
            {
                return;
            }
            SpriteSet.startSound(channel, sound, loops, 100, priority);
        }
    }

    /** Reads a 32-bit value from the read buffer. */
    public static int readInt()
    {
        int value = GameState.getInt(GameState.readBuffer, GameState.readPosition);
        GameState.readPosition += 4;
        return value;
    }

    /** Marks all stacks with {@code value}. */
    public static void markAllStacks(int value)
    {
        GameState.markStacks(0, GameState.stacks.length, value);
    }

    /** Tells whether animation 0 has finished. */
    public static final boolean isMoveFinished()
    {
        return GameState.isAnimationDone(0);
    }

    /** Draws a panel sized from frame 0 of sprite 5. */
    public static void drawPanelAt(Graphics g, int x, int y)
    {
        GameState.drawPanel(g, x, y, GameState.sprites[5].frameWidth(0), GameState.sprites[5].frameHeight(0) >> 4, 0);
    }

    /** Reads a 16-bit value from the read buffer. */
    public static short readShort()
    {
        short value = GameState.getShort(GameState.readBuffer, GameState.readPosition);
        GameState.readPosition += 2;
        return value;
    }

    /** Returns the top card of stack {@code stack}, or -1 if it is empty. */
    public static short topOfStack(int stack)
    {
        int count;
        if ((count = GameState.stackCount(stack)) > 0)
        {
            // The top card is at index count - 1; an empty stack gives -1.
            return GameState.stacks[stack][count - 1];
        }
        return -1;
    }

    /** Tells whether the second color can place anywhere on the 6x6 board. */
    public static boolean hasAnyMove()
    {
        // Capture recording is switched off so that probing every cell leaves the capture list
        // unchanged.
        GameState.recordCaptures = false;
        for (int x = 0; x < 6; x++)
        {
            for (int y = 0; y < 6; y++)
            {
                // canPlace leaves cellX and cellY at the last probed cell.
                if (canPlace(x, y))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /** Tries to place the first color at (x, y), summing the captured value. */
    public static boolean tryPlace(int x, int y)
    {
        if (GameState.stacks[x][y] != -1)
        {
            return false;
        }
        boolean placed = false;
        GameState.cellX = x;
        GameState.cellY = y;
        for (int dir = 0; dir < 8; dir++)
        {
            if (tryDirection(dir, GameState.firstColor))
            {
                // totalCaptureValue is never reset here, so it sums over calls until the caller
                // clears it. Without recording, captureValue stays 0.
                GameState.totalCaptureValue += GameState.captureValue;
                placed = true;
            }
        }
        return placed;
    }

    /** Tells whether the second color can place at (x, y). */
    public static boolean canPlace(int x, int y)
    {
        if (GameState.stacks[x][y] != -1)
        {
            return false;
        }
        boolean placed = false;
        GameState.cellX = x;
        GameState.cellY = y;
        for (int dir = 0; dir < 8; dir++)
        {
            if (tryDirection(dir, GameState.secondColor))
            {
                placed = true;
            }
        }
        return placed;
    }

    /** Tells whether bit 9 of {@code value} is clear. */
    public static final boolean isBit9Clear(int value)
    {
        // Example: 512 has bit 9 set and gives false; 511 gives true.
        if ((value >> 9 & 1) == 0)
        {
            return true;
        }
        return false;
    }

    /** Lists the bets 0..16 that are not locked at the front of the bet order. */
    public static final void buildBetOrder()
    {
        int count = 0;
        for (int i = 0; i < 17; i++)
        {
            BetOrder.order[i] = i;
        }
        // Unlocked bets are packed at the front. Slots from count onward keep the values written
        // by the first loop. Example: with only bet 2 locked the order is 0, 1, 3 ... 16, 16.
        for (int i = 0; i < 17; i++)
        {
            if (!ScreenDraw.contains(i, BetOrder.locked))
            {
                BetOrder.order[count++] = i;
            }
        }
    }

    /** Stops sound {@code sound} if it is playing; stopping sound 0 also clears the current sound. */
    public static void stopSound(int sound)
    {
        new StringBuffer().append("SSSSS- stopSound: ").append(sound);
        if (GameState.isPlaying(sound))
        {
            SpriteSet.stopSound(sound);
        }
        // Stopping sound 0 clears currentSound even when it was not playing.
        if (sound == 0)
        {
            GameState.currentSound = -1;
        }
    }

    /**
     * Runs the card game states: 64 waits for input, 65 lifts the top card of
     * the target stack, 66 drops it on the pile and 78 draws from the deck.
     */
    public static void updateGame()
    {
        switch (GameState.gameState)
        {
            case 62:
            case 63:
                ScreenDraw.updateEnding();
                break;

            case 64:
            {
                // Columns 0 to 6 are stacks and 7 is the deck. Left and right wrap between 0 and 6
                // and skip empty stacks, so at least one of stacks 0 to 6 must hold a card or the
                // loop never ends.
                if (ScreenControl.isKeyEvent(3, 3))
                {
                    if (GameState.cursorColumn == 0)
                    {
                        GameState.cursorColumn = 6;
                    }
                    else if (GameState.cursorColumn < 7)
                    {
                        GameState.cursorColumn--;
                    }
                    // skip empty stacks
                    while (GameState.stacks[GameState.cursorColumn][0] == -1)
                    {
                        if (GameState.cursorColumn == 0)
                        {
                            GameState.cursorColumn = 6;
                            continue;
                        }
                        GameState.cursorColumn--;
                    }
                }
                else if (ScreenControl.isKeyEvent(4, 3))
                {
                    if (GameState.cursorColumn == 6)
                    {
                        GameState.cursorColumn = 0;
                    }
                    else if (GameState.cursorColumn < 7)
                    {
                        GameState.cursorColumn++;
                    }
                    while (GameState.stacks[GameState.cursorColumn][0] == -1)
                    {
                        if (GameState.cursorColumn == 6)
                        {
                            GameState.cursorColumn = 0;
                            continue;
                        }
                        GameState.cursorColumn++;
                    }
                }
                else if (ScreenControl.isKeyEvent(1, 3))
                {
                    // Moving up to the deck remembers the stack column so that moving down returns
                    // to it.
                    if (GameState.cursorColumn < 7)
                    {
                        GameState.savedCursorColumn = GameState.cursorColumn;
                        GameState.cursorColumn = 7;
                    }
                }
                else if (ScreenControl.isKeyEvent(2, 3))
                {
                    if (GameState.cursorColumn == 7)
                    {
                        GameState.cursorColumn = GameState.savedCursorColumn;
                    }
                }
                else if (ScreenControl.isKeyEvent(5, 3))
                {
                    GameState.stackTapped = true;
                    GameState.tappedStack = GameState.cursorColumn;
                }

                if (GameRules.isBusy())
                {
                    if (GameState.stackAnimationEnabled && GameState.lastStack < 7)
                    {
                        ScreenDraw.animateStack(48, 0, GameState.lastStack, 6);
                    }
                }
                else if (!GameState.inputBlocked && ScreenDraw.softkeyPressed(1))
                {
                    ScreenControl.openGameMenu(false);
                }
                else if (ScreenDraw.softkeyPressed(2) && GameRules.hintsAvailable())
                {
                    if (findHint() && ScreenDraw.canAutoMove())
                    {
                        ScreenDraw.autoMove();
                    }
                    else
                    {
                        GameState.rejectMove();
                    }
                }
                else if (GameState.tappedStack != -1
                        && (isStackTapped(GameState.tappedStack, false) || ScreenControl.isKeyEvent(5, 3)))
                {
                    GameState.hintVisible = false;
                    if (GameState.tappedStack < 7 && GameState.stackCount(GameState.tappedStack) > 0)
                    {
                        short top = topOfStack(GameState.tappedStack);
                        int distance;
                        // a card fits when its rank is one above or below the pile's top card
                        if ((distance = GameState.rankDistance(GameRules.rank(GameState.topCard(GameState.pile)) - GameRules.rank(top))) != 1 && distance != 12)
                        {
                            GameState.rejectMove();
                        }
                        else
                        {
                            GameState.targetStack = GameState.tappedStack;
                            GameState.nextGameState = 65;
                        }
                    }
                }

                // Drawing needs a touch on item 7, or key 5 held with the deck selected, and a
                // non-empty deck; this guard is what lets state 78 take deck[count - 1].
                if (!GameState.isTouched(GameState.input, 7) && (!GameState.isKeyHeld(5) || GameState.tappedStack != 7)
                        || ScreenDraw.countCards(GameState.deck) <= 0)
                {
                    break;
                }

                GameState.comboCount = 0;
                GameState.comboScore = 0;
                for (int i = 0; i < 13; i++)
                {
                    GameState.rowCombos[i] = 0;
                }
                GameState.nextGameState = 78;
                return;
            }

            case 65:
            {
                GameState.heldCard = topOfStack(GameState.targetStack);
                GameState.stacks[GameState.targetStack][GameState.stackCount(GameState.targetStack) - 1] = -1;
                drawAtWithFlag(GameState.itemX(GameState.targetStack), GameState.itemY(GameState.targetStack),
                        GameState.pileX, GameState.pileY, GameState.heldCard, false);
                GameState.nextGameState = 66;
                return;
            }

            case 66:
                if (GameState.isAnimationDone(0))
                {
                    GameState.pushCard(GameState.pile, GameState.turnCard(GameState.heldCard, true));
                    // Score, count and stack animation apply only to cards taken from a stack
                    // (state 65); a card drawn from the deck (state 78) just lands on the pile.
                    if (ScreenDraw.previousGameState() == 65)
                    {
                        ScreenDraw.addScore(2, false, false);
                        GameState.cardsPlayed++;
                        ScreenDraw.postEvent(3, GameState.heldCard);
                        ScreenDraw.animateStack(48, 0, GameState.targetStack, 6);
                        drawSprite(-122, 0, 8, GameState.targetStack, -1, false);
                    }
                    else
                    {
                        drawSprite(-121, 0, 8, 7, 1, true);
                    }
                    GameState.heldCard = -1;
                    // The win check comes before the loss check, so playing the last card wins
                    // even with an empty deck.
                    if (GameState.cardsPlayed >= GameState.cardTotal)
                    {
                        GameState.gameOver = true;
                        ScreenDraw.postEvent(7, -1);
                        GameState.nextGameState = 62;
                        return;
                    }
                    // findHint also moves hintSearchStart, so this check changes where the next
                    // hint search begins.
                    if (ScreenDraw.countCards(GameState.deck) == 0 && !findHint())
                    {
                        GameState.gameOver = true;
                        ScreenDraw.postEvent(7, -1);
                        GameState.nextGameState = 63;
                        return;
                    }
                    GameState.nextGameState = 64;
                    return;
                }
                break;

            case 78:
            {
                int count = ScreenDraw.countCards(GameState.deck);
                GameState.heldCard = GameState.deck[count - 1];
                GameState.deck[count - 1] = -1;
                drawAtWithFlag(GameState.deckX, GameState.deckY,
                        GameState.pile[0] != -1 ? GameState.pileX : GameState.itemX(8),
                        GameState.pile[0] != -1 ? GameState.pileY : GameState.itemY(8),
                        GameState.heldCard, true);
                GameState.notifyEvent(4);
                GameState.nextGameState = 66;
                return;
            }

            default:
                break;
        }
    }

    /**
     * Searches, after the last found stack and wrapping once, for a stack whose
     * top card can be put on the pile.
     *
     * @return true if a stack was found
     */
    public static final boolean findHint()
    {
        while (true)
        {
            GameState.hintStack = -1;
            GameState.hintCard = -1;
            int position = 0;
            int pileRank = GameRules.rank(GameState.topCard(GameState.pile));
            for (int i = 0; i < GameState.stacks.length; i++)
            {
                // Positions are counted from 1, so a hintSearchStart of 0 searches every stack and
                // a stored position resumes after the last stack that was found.
                position++;
                if (GameState.stacks[i][0] != -1 && position > GameState.hintSearchStart)
                {
                    int count = GameState.stackCount(i);
                    int distance;
                    // Same rule as a tap in state 64: a rank distance of 1 or 12 to the pile's top
                    // card fits.
                    if ((distance = GameState.rankDistance(pileRank - GameRules.rank(GameState.stacks[i][count - 1]))) == 1 || distance == 12)
                    {
                        GameState.hintStackIndex = i;
                        GameState.hintCardIndex = count - 1;
                        GameState.hintSearchStart = position;
                        return true;
                    }
                }
            }
            // After one pass with no match the search starts again from the beginning; a second
            // miss, now starting at 0, returns false. The loop therefore runs at most twice.
            if (GameState.hintSearchStart <= 0)
            {
                return false;
            }
            GameState.hintSearchStart = 0;
        }
    }

    /** Starts a move with candidate {@code candidate} if it has a card. */
    public static boolean selectCandidate(int candidate)
    {
        if (GameState.topCard(GameState.candidateMoves[candidate]) != -1)
        {
            GameState.moveCount = 0;
            // After this moveCount is 1, with the candidate's top card as the only moved card.
            GameState.movedCards[GameState.moveCount++] = (short) GameState.topCard(GameState.candidateMoves[candidate]);
            GameState.sourceStack = GameState.tappedStack;
            GameState.candidateIndex = candidate;
            GameState.moveConfirmed = false;
            return true;
        }
        return false;
    }

    /** Tells whether {@code card} is one rank above {@code below} and of the other color. */
    public static boolean canStack(int card, int below)
    {
        // The card must be exactly one rank above the lower card and of the opposite color; two
        // red or two non-red cards never stack.
        int diff = GameRules.rank(card) - GameRules.rank(below);
        if (ScreenDraw.isRedSuit(below))
        {
            if (!ScreenDraw.isRedSuit(card) && diff == 1)
            {
                return true;
            }
        }
        else if (ScreenDraw.isRedSuit(card) && diff == 1)
        {
            return true;
        }
        return false;
    }
}
