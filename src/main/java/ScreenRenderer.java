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
        GameState.colSlot = frames;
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
        GameState.sendCommand(frame, x, y, anchorSize, 0, anchor, visible);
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
        // keyCode is taken when the change is requested, and the change itself waits for
        // changeScreenIfNeeded. Passing false leaves an earlier true flag in place.
        GameState.keyCode = GameState.gameMode;
        GameState.actionParam = screen;
        if (keepPopup)
        {
            GameState.notifyFlag = true;
        }
        if (keepScroll)
        {
            GameState.canDraw = true;
        }
    }

    /**
     * Reads a little-endian 32-bit integer from the save data at {@code pos}.
     */
    public static final int readIntAt(int pos)
    {
        // Masking with 0xFF keeps a byte such as 0x80 from sign-extending into the upper bits.
        // Example: bytes 01 02 03 04 give 0x04030201. pos++ only changes the local copy.
        return GameState.flagBytes[pos++] & 0xFF
                | (GameState.flagBytes[pos++] & 0xFF) << 8
                | (GameState.flagBytes[pos++] & 0xFF) << 16
                | (GameState.flagBytes[pos] & 0xFF) << 24;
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
        if (!isValid(GameState.board[slot][0])) {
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
                if (GameHelper.isFaceUp(GameState.board[slot][i])) {
                    // The topmost topCount cards get the fourth flag; only the last card is drawn
                    // at full height and the others are clipped by the next card.
                    GameHelper.drawCard(g, GameState.board[slot][i], x0, y0, i > (count - 1) - topCount,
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
                    if (GameHelper.isFaceUp(GameState.board[slot][i])) {
                        visible++;
                        GameHelper.drawCard(g, GameState.board[slot][i], x0, y0, i > (count - 1) - topCount,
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
        if ((GameState.cursorY & 1) != 0)
        {
            GameState.setDrawColor(0);
            GameState.fillRect(0, 0, 240, 320);
        }

        // Flag 16 shows the back buffer, into which SolitaireHelper.drawScreen draws the screen's
        // backdrop (the other build's canvas has no other image to draw here).
        if ((GameState.cursorY & 16) != 0)
        {
            GameState.drawImage(g, GameState.backBuffer, 0, 0, 20, false);
        }

        switch (GameState.gameMode)
        {
            case 10:
                GameState.setDrawColor(0);
                GameState.fillRect(0, 0, 240, 320);
                if (GameState.widgets[0].isFinished())
                {
                    GameState.sprites[28].drawFrame(g, 0, 120, 160, 0);
                    break;
                }
                GameState.widgets[0].draw(g);
                break;

            case 11:
                if (GameState.layoutCount != 3)
                {
                    // Frames 0 to 25 show the progress. Example: 40 of 80 gives frame 12.
                    // layoutSize must not be 0 here.
                    int progress = 25 * GameState.layoutExtra / GameState.layoutSize;
                    GameState.sprites[22].drawFrame(g, progress, 120, 256, 0);
                }
                break;

            case 13:
                GameState.drawFrame(g, 4, 0, 0);
                break;

            case 14:
                GameState.drawFrame(g, 0, 0, 0);
                break;

            case 15:
                GameState.paintSelection(g);
                break;

            case 17:
            {
                // Index 17 and above means no bet is under the cursor. The highlight animation
                // draws behind the layout for animation 1 and in front of it for animation 0.
                if (GameState.cursorRow != -1 && GameState.cursorRow < 17
                        && GameState.paletteData[GameState.cursorRow] != -1)
                {
                    GameState.loadFrame(23, 21);

                    if (GameState.timerEnabled && !GameState.widgets[2].isFinished()
                            && GameState.widgets[2].phase == 1)
                    {
                        GameState.widgets[2].draw(g);
                    }
                }

                GameState.drawFrame(g, 23, 0, 0);

                if (GameState.timerEnabled && !GameState.widgets[2].isFinished()
                        && GameState.widgets[2].phase == 0)
                {
                    GameState.widgets[2].draw(g);
                }

                for (int i = 0; i < 8; i++)
                {
                    // Locked bets (-1) get an overlay and draw their highlight with palette 1.
                    if (GameState.paletteData[i] == -1)
                    {
                        GameState.loadFrame(23, i + 0);
                        GameState.sprites[47].drawFrame(g, 0, GameState.drawX, GameState.drawY, 0);
                    }

                    if (i == GameState.selectionStart || i == GameState.selectionEnd)
                    {
                        GameState.loadFrame(23, i + 0);
                        GameState.sprites[9].setPalette(GameState.paletteData[i] == -1 ? 1 : 0);
                        GameState.sprites[9].drawFrame(g, (i == GameState.cursorRow ? 69 : 68), GameState.drawX, GameState.drawY, 0);
                    }
                }

                break;
            }

            case 19:
                GameHelper.drawTable(g);
                break;

            case 20:
            case 25:
                GameState.paintBoard(g);
                break;

            case 22:
                GameState.drawFrame(g, 8, 0, 0);
                break;

            case 24:
                GameState.drawFrame(g, 35, 0, 0);
                break;

            case 26:
                GameState.drawModeScreen(g);
                break;

            case 27:
            {
                GameState.drawFrame(g, 26, 0, 0);
                GameState.saveClip();
                // The slider bar is drawn twice with two clips: frame 1 left of the knob centre
                // and frame 0 right of it. The knob, frame 2, is drawn over both.
                GameState.setClipRect(0, 0, GameState.slotBaseX + GameState.slotSpacing, 320);
                GameState.sprites[13].drawFrame(g, 1, 0, GameState.slotBaseY, 0);
                GameState.setClipRect(GameState.slotBaseX + GameState.slotSpacing, 0, 240, 320);
                GameState.sprites[13].drawFrame(g, 0, 0, GameState.slotBaseY, 0);
                GameState.restoreClip();

                GameState.sprites[13].drawFrame(g, 2, GameState.slotBaseX, GameState.slotBaseY, 0);

                for (int i = 0; i <= GameState.gridHeight; i++)
                {
                    if (GameState.optionEnabled[i])
                    {
                        GameState.sprites[GameState.particleSprite[i]].drawFrame(g, GameState.particleFrame[i],
                                GameState.particleX[i], GameState.particleY[i] - 1, 0);
                    }
                }

                break;
            }

            case 28:
                GameState.drawFrame(g, 6, 0, 0);
                break;

            case 30:
                GameState.drawPopup(g);
                break;

            case 31:
            {
                GameState.saveClip();
                GameState.setClipRect(GameState.textAreaX, GameState.textAreaY, GameState.textAreaWidth, GameState.lineOffset + 2);
                GameState.sprites[0].setPalette(0);
                int y = GameState.scrollCount;
                int i = 679;
                int line = 0;

                // lines 679..786 of the text table are shown as one scrolling list
                while (i < 787 && y <= GameState.textAreaY + GameState.textAreaHeight)
                {
                    short[] arr = GameState.sprites[0].wrapText(GameState.menuLabels[line], GameState.textAreaWidth, false);
                    int height = arr[0] * (GameState.sprites[0].lineHeight() + GameState.sprites[0].lineSpacing());

                    // Entries whose bottom lies above the text area are measured but not drawn.
                    // The loop stops at the first entry starting below the area, or after entry
                    // 786.
                    if (y + height + GameState.sprites[0].lineHeight() >= GameState.textAreaY)
                    {
                        GameState.sprites[0].drawWrapped(g, GameState.menuLabels[line], arr, 88, y, 0, -1, 1);
                    }

                    y += height;
                    i++;
                    line++;
                }

                GameState.restoreClip();

                // The copy's 240x320 places, moved to this build's screen: the centre and the
                // edges of the text area.
                if (GameState.canScrollDown)
                {
                    GameState.sprites[19].drawFrame(g, 7, 88, GameState.lineOffset + 2, 0);
                }

                if (GameState.canScrollUp)
                {
                    GameState.sprites[19].drawFrame(g, 5, 88, GameState.textAreaY - 8, 0);
                }

                break;
            }

            case 32:
                GameHelper.drawOverlays2();
                if ((GameState.currentScreen != 63 && GameState.currentScreen != 62 || GameState.transitionSpeed < 2)
                        && GameState.currentScreen != 112)
                {
                    GameHelper.drawGameScreen(g, true);
                }

                SolitaireGame2.drawScreen(g);
                GameState.drawResultBanner(g);
                if (GameState.currentScreen != 112 && GameState.currentScreen != 61 &&
                    GameState.currentScreen != 63 && GameState.currentScreen != 62 && GameState.currentScreen != 82)
                {
                    GameState.drawSelection();
                }
                break;

            case 33:
                GameState.saveClip();
                GameState.setClipRect(0, 0, 240, 320);
                GameState.drawFrame(g, 32, 0, 0);
                GameState.restoreClip();
                break;

            case 34:
                GameState.drawMainScreen(g);
                break;

            case 35:
                GameState.saveClip();
                GameState.drawFrame(g, 33, 0, 0);
                GameState.restoreClip();
                break;

            case 36:
                GameState.drawFrame(g, GameState.foundationCount, 0, 0);
                if (!GameState.widgets[15].isFinished())
                {
                    GameState.widgets[15].draw(g);
                }
                GameHelper.drawOverlays2();
                break;

            case 38:
                drawHint(g);
                GameHelper.drawGameScreen(g, true);
                break;

            case 40:
                if (GameState.tutorialStep == -1)
                {
                    GameState.drawFrame(g, 43, 0, 0);
                }
                GameHelper.drawOverlays2();
                break;

            case 41:
                GameState.drawFrame(g, 24, 0, 0);
                GameState.widgets[25].draw(g);
                GameHelper.drawOverlays2();
                if (GameState.keyCode == 32)
                {
                    GameHelper.drawGameScreen(g, false);
                }
                break;

            case 47:
                GameState.drawPagedText(g);
                break;

            case 49:
                GameState.paintPage(g);
                break;

            case 50:
                GameState.drawFrame(g, 10, 0, 0);
                break;

            case 51:
                GameState.drawFrame(g, 12, 0, 0);
                GameState.paintText(g);
                if (GameState.isBlinkOn())
                {
                    GameState.sprites[0].setPalette(0);
                    GameState.sprites[0].drawString(g, GameState.getString2(791), 88, 190, 17);
                }
                break;

            case 52:
                GameState.paintMain(g);
                break;

            case 53:
                GameState.updatePanels();
                break;

            case 54:
                GameState.drawFrame(g, 5, 0, 0);
                break;

            case 55:
                GameState.updatePanels();
                GameState.scrollPanels();
                break;

            // The upgrades shop, which the build this switch comes from does not have: its layout 13.
            case 56:
                GameState.drawFrame(g, 13, 0, 0);
                break;

            case 57:
                GameState.paintNumbers(g);
                break;

            default:
                break;
        }

        if ((GameState.cursorY & 8) != 0)
        {
            drawItems(g);
        }

        drawCornerIcons(g);

        // The prompt is shown in 3 of every 5 periods of 256 blink ticks: visible when (tickCount
        // >> 8) % 5 is 2, 3 or 4.
        if ((GameState.cursorY & 4) != 0 && (GameState.tickCount >> 8) % 5 > 1)
        {
            GameState.sprites[0].setPalette(GameState.gameMode == 12 ? 2 : 0);
            // The copy's 120, 267 on 240x320 is 88, 170 on this build's 176x205 screen.
            GameState.sprites[0].drawString(g, GameState.getString2(199), 88, 170, 17);
        }

        // Effects are painted last so they lie over the screen, the menu and the icons. The
        // palette is set right before each draw so one effect does not inherit the palette of the
        // one before.
        if (!GameState.trickBlocked && GameState.enemies != null)
        {
            for (int i = 0; i < GameState.enemies.length; i++)
            {
                if (GameState.enemies[i] != null && !GameState.enemies[i].isFinished())
                {
                    GameState.enemies[i].sprite.setPalette(GameState.scoreBuffer[i]);
                    GameState.enemies[i].draw(g);
                }
            }
        }
    }

    /** Stores the statistics buffer in the "drtd" record. */
    public static void saveStatsRecord()
    {
        GameState.saveRecord("drtd", GameState.sourceBuffer);
    }

    /** Requests a redraw; consumed by the renderer. */
    public static final void requestRedraw()
    {
        GameState.cardsFaceUp = true;
    }

    /**
     * Deals a new hand of 52 cards onto 13 stacks of 4 (unless the deal state is 2)
     * and sets up the hand layout.
     */
    public static final void resetBoard()
    {
        // Deal state 2 keeps the current stacks and deck. The deck must still hold at least one
        // card for the suit lookup below.
        if (GameState.dealMode != 2)
        {
            GameState.selectY = 52;
            // Thirteen rows of five: the 52 cards fill columns 0 to 3 (13 x 4) and column 4 stays
            // empty.
            GameState.board = newShortGrid(13, 5);
            GameState.boardState = GameState.createDeck(52, 0, 13, 4);
            GameHelper.shuffle(GameState.boardState);

            // four cards per stack
            for (int i = 0, x = 0, y = 0; i < GameState.boardState.length; i++)
            {
                GameState.board[y][x] = GameState.boardState[i];
                x++;
                if (x == 4)
                {
                    x = 0;
                    y++;
                }
            }

            // Only the last card of stack 12 is dealt face up, and its rank-12 check is stored in
            // sameStackAllowed.
            GameState.board[12][3] = GameState.setFaceUp(GameState.board[12][3], true);
            GameState.sameStackAllowed = SolitaireHelper.getRank(GameState.board[12][3]) == 12;
        }

        GameState.lastX = -1;
        GameHelper.onCardPlaced(8, -1);
        GameState.boardLeft = 46;

        GameState.hitIds = loadShorts(46, 0, 13, false);

        for (int i = 0; i < 13; i++)
        {
            drawRow(i);
        }

        GameState.setFrame(46, 47, SolitaireGame2.getSuit(GameState.boardState[GameState.boardState.length - 1]));
        GameState.currentItem = 12;
    }

    /** Empties the labels of the current layout. */
    public static void clearLabels()
    {
        for (int i = 0; i < GameState.helpState; i++)
        {
            GameState.setText(GameState.foundationCount, GameState.textY + i, "", GameState.stockLeft + i);
        }
    }

    /** Reads the next byte of the read buffer. */
    public static byte readByte()
    {
        byte value = GameState.readByte(GameState.loadData, GameState.readPosition);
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
        if (GameState.levelSeeds[i] != 0L)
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
        GameState.loadData = buf;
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
        if ((GameState.boxX != -1 || GameState.boxWidth != -1) && GameState.showMoves)
        {
            if (GameState.boxX != -1)
            {
                GameState.sprites[11].setPalette(1);
                // Left icon 10 is placed at the right edge and right icon 0 at the left edge; both
                // keep a 2-pixel margin.
                GameState.sprites[11].drawFrame(g, GameState.boxX, (GameState.boxX == 10 ? 240 - GameState.sprites[11].getFrameWidth(GameState.boxX) - 2 : 2), 320 - GameState.sprites[11].getFrameHeight(GameState.boxX) - 2, 0);
            }
            if (GameState.boxWidth != -1)
            {
                GameState.sprites[11].drawFrame(g, GameState.boxWidth, (GameState.boxWidth == 0 ? 2 : 240 - GameState.sprites[11].getFrameWidth(GameState.boxWidth) - 2), 320 - GameState.sprites[11].getFrameHeight(GameState.boxWidth) - 2, 0);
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
        if (GameState.gameMode == 32 && GameState.hasEntry(GameState.cursor)
                && GameState.sprites[30] != null && GameState.widgets[12].phase != -1
                && !GameState.entryChanged)
        {
            // The ticker counts as scrolled out once scoreBottom passes the screen height plus
            // the extent of the animation's first frame.
            int h = GameState.sprites[30].getFrameHeight(GameState.sprites[30].getFrameOf(GameState.widgets[12].phase, 0));

            if (GameState.scoreBottom > h + 320)
            {
                if (GameState.hasFocus)
                {
                    GameState.hasFocus = false;
                }
            }
            else
            {
                if (GameState.hasEntry(GameState.cursor) && !GameState.hasFocus)
                {
                    SolitaireGame2.showBanner(true);
                }
            }
        }

        GameState.widgets[12].update(GameState.animTick);
        if (GameState.widgets[12].isFinished())
        {
            GameState.widgets[12].setAnimation(0, -1);
        }

        if (GameState.isDirty)
        {
            // The second ticker advances at a quarter of the frame time.
            GameState.widgets[14].update(GameState.animTick >> 2);
            if (GameState.widgets[14].isFinished())
            {
                GameState.widgets[14].setAnimation(0, -1);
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
        int w = GameState.sprites[5].getFrameWidth(63);
        int h = GameState.sprites[5].getFrameHeight(63);
        // When not full, only a strip one card step high shows, the part left visible under the
        // next card.
        if (!full)
        {
            h = GameState.statMoves;
        }
        GameState.setClipRect(x, y, w, h);

        GameState.sprites[5].drawFrame(g, 63, x, y, 0);
        GameState.restoreClip();
    }

    /** Selects an entry of a layout. */
    public static final void layoutEntry(int x, int y, boolean useGrid, boolean defaultText)
    {
        GameState.buildSprites(x, y, false, defaultText, false);
    }

    /** Fills the bet detail panel for the selected bet. */
    public static void refreshPanel()
    {
        // A selected bet is one of 0 to 16. A locked bet (-1) shows text 214 in every field and
        // gets no softkey 8.
        boolean hasCursor = ((GameState.cursorRow != -1) && (GameState.cursorRow < 17));
        boolean zero = (hasCursor && (GameState.paletteData[GameState.cursorRow] == -1));

        GameState.setVisible(23, 14, hasCursor);
        GameState.setVisible(23, 16, hasCursor);
        GameState.setVisible(23, 15, hasCursor);

        GameState.setText(23, 17, null, (hasCursor && !zero ? 41 + GameState.textChunks[GameState.selectedLevel][GameState.cursorRow] : 214));
        GameState.setText(23, 18, null, (hasCursor && !zero ? 206 + GameState.stringBytes[GameState.textChunks[GameState.selectedLevel][GameState.cursorRow]] : 214));
        GameState.setText(23, 19, null, (hasCursor && !zero ? 209 + GameState.redoData[GameState.textChunks[GameState.selectedLevel][GameState.cursorRow]] : 214));
        // Example: a bet at 75 shows "75%".
        GameState.setText(23, 20, hasCursor ? (zero ? GameState.getString2(214) : GameState.paletteData[GameState.cursorRow] + "%") : "", 1);

        GameState.setText(23, 11, null, 60 + GameState.selectedLevel);
        SolitaireGame2.setScrollTargets(true, (hasCursor && !zero ? 8 : -1), 10);

        if (hasCursor)
        {
            GameState.loadFrame(23, 0 + GameState.cursorRow);
            GameState.widgets[2].setAnimation(0, 1, true);
        }
    }

    /** Changes the screen; screens 12 and 29 are entered with {@code false}. */
    public static final void changeScreen(int screen)
    {
        // Screens 12 and 29 are entered with false; every other screen with true.
        if (screen != 12 && screen != 29)
        {
            GameState.setStage(screen, true);
            return;
        }
        GameState.setStage(screen, false);
    }

    /** Counts the sets 0..2 of {@code deckIdx} that are complete. */
    public static final int countCompletedThree(int deckIdx)
    {
        int count = 0;
        for (int i = 0; i < 3; i++)
        {
            if (GameHelper.checkFlag(deckIdx, i))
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
            GameState.openResource("/" + 10);

            // Both -1 and -2 entries are skipped. Any failure ends the loop and is only printed,
            // so the remaining entries stay unloaded.
            for (int i = 0; i < slots.length; i++)
            {
                short slot;
                if ((slot = slots[i]) > -1)
                {
                    byte[] data = GameState.getChunk(slot);
                    new StringBuffer().append("s_pack_lastDataReadMimeType: ").append(GameState.lastByte);
                    GameState.loadPackEntry(data, GameState.lastByte, slot);
                }
            }
            GameState.resetStream();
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
            // Each row is replaced by newEmptyPile, so rows start in that empty state rather than
            // all zeros.
            arr[i] = GameState.newEmptyPile(length);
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
        byte[] buf = base ? GameState.sourceBuffer : GameState.levelBytes;
        int pos = base ? 0 : GameState.recordIndex;
        int percentage = 0;
        int totalWins = 0;
        int totalGames = 0;

        setReadBuffer(buf, pos);
        // Record layout after the 5-part header: a short with the points, a byte with the mode
        // count, then three bytes per mode (type, won, played).
        GameHelper.skipBytes(5);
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
                percentage = 0;
                if (played != 0)
                {
                    percentage = won * 100 / played;
                }

                detailedStats.append("\n");
                detailedStats.append(GameState.getString2(type + 41));
                detailedStats.append(":\n");
                detailedStats.append(GameState.getString2(230) + " " + played + "" + "\n");
                detailedStats.append(GameState.getString2(231) + " " + percentage + "%" + "\n");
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
            GameState.footerText = detailedStats.toString();
        }
        else
        {
            // Only the header and the points short are rewritten, always in sourceBuffer at offset
            // 0, whichever buffer was read.
            points = SolitaireHelper.randomIconIndex(2, total);
            setWriteBuffer(GameState.sourceBuffer, 0);
            SolitaireGame2.skipWrite(5);
            writeShort(points);
            saveStatsRecord();
        }
        // diaryTitle (the text id of the day's title) gets the stored id when local is set, and the new one otherwise.
        GameState.diaryTitle = points;
        new StringBuffer().append("").append(total);
    }

    /** Shows the message for the current difficulty, depending on whether its level is won. */
    public static void showDayMessage()
    {
        new StringBuffer().append("CountOfGamesPassed = ").append(GameState.statStreak)
            .append("  DelayOfMsgAboutBetOdfDay = ")
            .append(GameState.betMessageDelay);

        if (GameHelper.hasUnlockBit(GameState.selectedLevel))
        {
            if (GameState.trickActive)
            {
                // A won level during a challenge shows the bet-of-day dialog and later resumes
                // screen 17.
                GameState.resumeScreen = 17;
                GameState.pickChallenge();
                GameState.resetSession();
                showDialog(SolitaireHelper.getDayMessage(), false, 36, true, true, 6, true, true);
                return;
            }
            showDialog(GameState.getString2(343 + GameState.selectedLevel), false,
                    (!GameState.trickShown && GameState.statStreak >= GameState.betMessageDelay) ? 45 : 17,
                    true, true, 6, true, true);
            return;
        }
        // An unwon level shows two messages in this order, the second without buttons.
        showDialog(GameState.getString2(331 + GameState.selectedLevel), false, 18, true, true, 6, true, true);
        showDialog(GameState.getString2(337 + GameState.selectedLevel), false, 17, true, true, 6, false, true);
    }

    /**
     * Advances the loading state machine: stage 4 picks the first list,
     * stage 1 preloads the preload list, stage 2 loads the resource list
     * (-2 marks a pack change) and stage 3 waits before returning.
     */
    public static final void tickState()
    {
        // While sound 0 plays and flagBytes[1] is 0, loading pauses as long as sound 0 reports
        // state 22 or 7.
        if (GameState.flagBytes != null && GameState.flagBytes[1] == 0 && GameState.isAvailable(0))
        {
            int backupState;
            if ((backupState = Sprite.getCurrentSound(0)) == 22 || backupState == 7)
            {
                return;
            }
            SolitaireHelper.clearPendingInput();
        }

        // A stage set through layoutMode takes effect at the start of the next tick, so each
        // tick runs exactly one stage.
        if (GameState.layoutCount != GameState.layoutMode)
        {
            GameState.layoutCount = GameState.layoutMode;
            if (GameState.layoutCount == 3)
            {
                SolitaireGame2.addFlag(4);
            }
        }

        switch (GameState.layoutCount)
        {
            case 1:
            {
                if (GameState.layoutIndex < GameState.rightLayout.length)
                {
                    // A -2 entry and the pack id after it are skipped together. The entry after
                    // the pair is then read without a bounds check, so a list must not end with -2
                    // and its pack id.
                    if (GameState.rightLayout[GameState.layoutIndex] == -2)
                    {
                        GameState.layoutIndex += 2;
                        GameState.layoutExtra += 2;
                    }
                    if (GameState.rightLayout[GameState.layoutIndex] != -1)
                    {
                        GameHelper.unloadScreen(GameState.rightLayout[GameState.layoutIndex]);
                    }
                    // One entry is handled per tick and progress counts every slot, including -1
                    // placeholders, so the bar on screen 11 advances evenly.
                    GameState.layoutIndex += 1;
                    GameState.layoutExtra += 1;
                    return;
                }

                GameState.layoutIndex = 0;
                GameState.collectGarbage();

                if (GameState.leftLayout != null)
                {
                    GameState.layoutMode = 2;
                    return;
                }
                switchScreen(GameState.currentStage, true, true);
                return;
            }

            case 2:
            {
                // Stage 2 reads leftLayout without a null check. Stage 4 reaches it when
                // rightLayout is null, so leftLayout must be set then.
                if (GameState.layoutIndex < GameState.leftLayout.length)
                {
                    // In stage 2, -2 means "switch pack": the previous pack is closed unless this
                    // is the first entry, and the id after it is opened. The ++ here plus the
                    // common += 1 below step over both entries. Example list {-2, 3, 5, -2, 4, 9}:
                    // pack 3 loads 5, then pack 4 loads 9.
                    if (GameState.leftLayout[GameState.layoutIndex] == -2)
                    {
                        if (GameState.layoutIndex > 0)
                        {
                            GameState.resetStream();
                        }

                        // Pack 10 is not opened here; loadPackResources opens it itself.
                        if (GameState.leftLayout[GameState.layoutIndex + 1] != 10)
                        {
                            GameState.openResource("/" + GameState.leftLayout[GameState.layoutIndex + 1]);
                            new StringBuffer().append("Pack_Open ").append(GameState.leftLayout[GameState.layoutIndex + 1]);
                        }
                        GameState.layoutIndex++;
                        GameState.layoutExtra++;
                    }
                    else if (GameState.leftLayout[GameState.layoutIndex] != -1)
                    {
                        GameHelper.loadScreenAssets(GameState.leftLayout[GameState.layoutIndex]);
                    }

                    GameState.layoutIndex += 1;
                    GameState.layoutExtra += 1;
                    return;
                }

                GameState.resetStream();
                switchScreen(GameState.currentStage, true, true);
                return;
            }

            case 3:
            {
                // Stage 3 holds until loading reports done or key 5 is pressed.
                if (!GameState.isLoaded() && !GameState.isKeyJustPressed(5))
                {
                    break;
                }
                GameState.send(22, 0);
                switchScreen(GameState.currentStage, true, true);
                break;
            }

            case 4:
            {
                if (GameState.rightLayout != null)
                {
                    GameState.layoutMode = 1;
                    return;
                }

                GameState.layoutMode = 2;
                return;
            }

            default:
                break;
        }
    }

    /** Resets the move state. */
    public static void resetAimVars()
    {
        GameState.lastMove = 0;
        GameState.movingCard = -1;
        GameState.currentLevel = -1;
        GameState.lastX = -1;
    }

    /** Shows a message box with default extra options. */
    public static final void showDialog(String message, boolean titled, int screen, boolean containerBars, boolean scrollStamps, int column, boolean buttons, boolean matchAll)
    {
        GameState.enqueueMessage(message, titled, screen, containerBars, scrollStamps, column, buttons, false, matchAll, -1, true);
    }

    /** Writes a 16-bit value to the write buffer. */
    public static void writeShort(int value)
    {
        // saveLength counts only the bytes since the last setWriteBuffer.
        GameState.writeShort(GameState.byteBuffer, GameState.byteCount, value);
        GameState.byteCount += 2;
        GameState.saveLength += 2;
    }

    /** Tests bit {@code offset} of save data byte {@code n + 30}. */
    public static boolean checkBit(int n, int offset)
    {
        // Flags start at save byte 30. Example: n 0 and offset 3 test mask 8 of byte 30; offset
        // must be 0 to 7.
        if ((GameState.flagBytes[n + 30] & (1 << offset)) != 0)
        {
            return true;
        }
        return false;
    }

    /** Places item {@code item} into area {@code slot} of {@code layout} at its own size. */
    public static void drawCell(int item, int layout, int slot)
    {
        GameState.loadFrame(layout, slot);
        GameState.drawSprite(item, GameState.drawX, GameState.drawY, GameState.getSpriteWidth(item), GameState.getSpriteHeight(item));
    }

    /** Enables the menu items that have text and updates their selection state. */
    public static final void refreshItems()
    {
        // Nothing is refreshed while the list has more items than can be shown.
        if (GameState.visibleLines < GameState.musicState)
        {
            return;
        }
        for (int i = 0; i < GameState.musicState; i++)
        {
            boolean b = hasText(i);
            GameState.setVisible(GameState.boardIndex, GameState.menuY + i, b);
            if (b)
            {
                GameState.loadFrame(GameState.boardIndex, GameState.menuY + i);
                if (GameState.showTimer)
                {
                    GameState.barHeight = ((i == GameState.cursorRow) ? 1 : 0);
                }
                else
                {
                    // The parity of colorIndex turns odd at the selected item and back to even at
                    // any other enabled item that follows it.
                    if (GameState.colorIndex % 2 == 0)
                    {
                        if (i == GameState.cursorRow)
                        {
                            GameState.colorIndex += 1;
                        }
                    }
                    else
                    {
                        if (i != GameState.cursorRow)
                        {
                            GameState.colorIndex -= 1;
                        }
                    }
                }
                GameState.playFrame(GameState.boardIndex, GameState.menuY + i);
            }
        }
    }

    /** Turns every card in {@code w} face up. */
    public static final void decodeShorts(short[] w, boolean highFirst)
    {
        for (int i = 0; i < w.length; i++)
        {
            w[i] = GameState.setFaceUp(w[i], true);
        }
    }

    /** Moves a card with the default mode 6. */
    public static final void drawAt(int frameId, int centerX, int centerY, int anchor)
    {
        GameState.startTween(frameId, centerX, centerY, anchor, 6, 0);
    }

    /** Moves a card with the default mode 6 and an extra value and flag. */
    public static final void drawAtWithFlag(int frameId, int centerX, int centerY, int anchor, int flag, boolean flag2)
    {
        GameState.startCardTween(frameId, centerX, centerY, anchor, flag, flag2, 6, 0);
    }

    /** Pops the last entry of the 2000-entry ring stack and clears its slot. */
    public static final short popShort()
    {
        // The depth is decremented before indexing, so rowSlot must be above 0. Example: depth
        // 2001 reads slot 2000 % 2000 = 0. The slot is zeroed after reading.
        int k = --GameState.rowSlot;
        short s = GameState.rowStartX[k % 2000];
        GameState.rowStartX[k % 2000] = 0;
        return s;
    }

    /** Places item {@code y} into its area of layout 46, one card step lower. */
    public static void drawRow(int y)
    {
        GameState.loadFrame(46, 0 + y);
        GameState.drawSprite(y, GameState.drawX, GameState.drawY + GameState.statMoves, GameHelper.getHudWidth(),
                GameHelper.getHudValue());
    }

    /** Stores today's day, month and year and a combined date key. */
    public static void initDate()
    {
        // Calendar.MONTH is 0-based, so month ranges 0 to 11 and fits the 4 bits from bit 12. The
        // year occupies the low 12 bits and the day starts at bit 16.
        GameState.activeIndex = (GameState.calendar = Calendar.getInstance())
                .get(Calendar.DAY_OF_MONTH);
        GameState.activeRow = GameState.calendar.get(Calendar.MONTH);
        GameState.prevPhase = GameState.calendar.get(Calendar.YEAR);

        GameState.checksumKey = (GameState.activeIndex << 16) | (GameState.activeRow << 12) | GameState.prevPhase;

        SolitaireHelper.setMonth(GameState.activeRow);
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
        GameHelper.drawOverlays2();
        GameState.saveClip();
        GameState.loadFrame(61, 25);
        GameState.setClipRect(GameState.drawX, GameState.drawY, GameState.drawW, GameState.drawH);

        if (GameState.hintState == GameState.scriptOp)
        {
            switch (GameState.hintState)
            {
                case -6:
                    GameState.drawFrame(g, GameState.entries[GameState.entryOffset + 1] + 61, 0, 0);
                    break;

                case -5:
                    GameState.loadFrame(61, 24);
                    GameState.drawFrame(g, GameState.entries[GameState.entryOffset + 1] + 61, GameState.drawX, GameState.drawY);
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
        if (!GameState.trickBlocked && GameState.enemies != null)
        {
            // showScore ends true only if no effect is still running. While paused or with no
            // effects it keeps its previous value, and checkExit and updateProgress wait on it.
            GameState.showScore = true;
            for (int i = 0; i < GameState.enemies.length; i++)
            {
                if (GameState.enemies[i] != null)
                {
                    if (!GameState.enemies[i].isFinished())
                    {
                        GameState.showScore = false;
                        GameState.enemies[i].update(GameState.animTick);
                    }
                    else
                    {
                        // Finished effects are dropped here; paintScreen already skips finished
                        // ones, so they are never drawn again.
                        GameState.enemies[i] = null;
                    }
                }
            }
        }
    }

    /** Places {@code item} into an area, stretched down to the item's bottom. */
    public static void drawItemAt(int item, int layout, int slot)
    {
        GameState.loadFrame(layout, slot);
        // The height runs from the area top to the item's bottom. Example: area at y 100 and item
        // at y 130 with height 20 give height 50.
        int offset = GameState.getSpriteY(item) - GameState.drawY;
        GameState.drawSprite(item, GameState.drawX, GameState.drawY, GameState.drawW, offset + GameState.getSpriteHeight(item));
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
        if (GameState.lineBuffers[idx] != null && GameState.lineBuffers[idx].charAt(0) != '!')
        {
            return true;
        }
        return false;
    }

    /** Sets up the game and stamps all 21 timestamps with the current time. */
    public static final void startSession()
    {
        GameState.menuItems = GameState.hitAreas;

        // The text and the background that GameState.showMessage keeps for the box.
        GameState.setText(33, 1, GameState.hintText, 0);

        SolitaireHelper.drawScreen(GameState.messageX);

        GameState.startTransition(1, 1, 0, 0, 3, 1, false, 0, 1);

        layoutEntry(33, 2, false, true);

        for (int i = 0; i < 21; i++)
        {
            // Each stamp reads the clock on its own, so the 21 values can differ by a millisecond;
            // afterwards hasTimestamp is true for all of them.
            GameState.levelSeeds[i] = System.currentTimeMillis();
        }
    }

    /** Fills the labels of the slider screen for the current step. */
    public static void setupLabels()
    {
        GameState.statPlayed = GameState.stepTable[GameState.iconX][GameState.hoveredSlot];
        // The bonus row lies eight rows after the value row in stepTable.
        GameState.bestTime = GameState.stepTable[GameState.iconX + 8][GameState.hoveredSlot];
        String labelText = "";

        // Modes below 12 show a prize, 12 and 13 a time, and any other mode an empty label.
        if (GameState.cursor < 12)
        {
            GameState.targetScore = GameState.costTable[GameState.cursor][GameState.hoveredSlot];
            labelText += GameState.targetScore;
        }
        else if (GameState.cursor <= 13)
        {
            labelText += formatTime(GameState.effectPath[GameState.hoveredSlot], true);
        }

        GameState.setText(26, 2, SolitaireGame2.formatMoney(GameState.coinsSpent - GameState.statPlayed, true), 0);
        GameState.setText(26, 3, SolitaireGame2.formatMoney(GameState.statPlayed, true), 1);
        GameState.setText(26, 4, labelText, 2);

        // The slider value is 0 to 8 while hoveredSlot is below tileSize. Example: step 5 of 10
        // gives 4; tileSize must not be 0.
        GameState.setFrame(26, 1, GameState.hoveredSlot * 9 / GameState.tileSize);
    }

    /** Draws the visible menu items with their values and the scroll arrows. */
    public static final void drawItems(Graphics g)
    {
        // A panelHeight of -1 means the screen has no menu text.
        if (GameState.panelHeight == -1)
        {
            return;
        }

        int yPos = 0;
        int i;
        for (i = 0; i < GameState.musicState && yPos < GameState.visibleLines; i++)
        {
            // Items before lineWidth and hidden items take no row; yPos counts only the
            // rows actually drawn.
            if (GameState.countFilledBefore(i) >= GameState.lineWidth && hasText(i))
            {
                boolean hasValue = GameState.lineFlags[i] != null && GameState.lineFlags[i].length() > 0;
                String text = hasValue ? GameState.lineBuffers[i].toString() + ": " + GameState.lineFlags[i].toString() : GameState.lineBuffers[i].toString();

                GameState.loadFrame(GameState.boardIndex, GameState.menuY + yPos);

                if ((GameState.gameMode == 13 || GameState.gameMode == 20 || GameState.gameMode == 24
                        || GameState.gameMode == 25 || GameState.gameMode == 22 || GameState.gameMode == 49
                        || GameState.gameMode == 26)
                        && i == GameState.cursorRow)
                {
                    if (GameState.gameMode == 13 && i == 3 && GameState.configBytes[0] == 0)
                    {
                        GameState.icons[8].drawFrame(g, 1, 0, GameState.drawY, 0);
                    }
                    else
                    {
                        GameState.icons[8].drawFrame(g, 0, 0, GameState.drawY, 0);
                    }
                }

                if (GameState.slotBlinking)
                {
                    // With blinking on, the palette follows the parity of colorIndex that
                    // refreshItems maintains.
                    GameState.sprites[GameState.panelHeight].setPalette((GameState.colorIndex % 2 == 0) ? 1 : 0);
                }
                else
                {
                    if (GameState.gameMode == 13 && (i == 3 || i == 4))
                    {
                        GameState.sprites[GameState.panelHeight].setPalette(2);
                    }
                    else
                    {
                        GameState.sprites[GameState.panelHeight].setPalette(i == GameState.cursorRow ? GameState.boxTop : GameState.keyIndex);
                    }
                }
                GameState.sprites[GameState.panelHeight].drawString(g, text, GameState.drawX + GameState.panelTop, GameState.drawY + GameState.panelWidth, GameState.panelLeft);

                if (GameState.gameMode == 13 && i == 3 && GameState.configBytes[0] == 0)
                {
                    GameState.fadeSpeed = GameState.drawY;
                    LicenseCheck.drawImage(g, GameState.sprites[8].frameImage(0, 0), 174, GameState.drawY, 24);
                }

                if (i == GameState.cursorRow
                        && (GameState.gameMode == 17 || GameState.gameMode == 50 || GameState.showSelectionArrow))
                {
                    GameState.sprites[11].drawFrame(g, 22, GameState.drawX, GameState.drawY + 3, 0);
                }

                yPos++;
            }
        }

        if (GameState.visibleLines < SolitaireGame2.countOccupied())
        {
            // For layouts 4 and 35 the down arrow shows only when the last drawn item is not the
            // final one, and the up arrow only when the list is scrolled. Other layouts show both
            // whenever the list overflows.
            if (GameState.countFilledBefore(i - 1) < SolitaireGame2.countOccupied() - 1
                    && (GameState.boardIndex == 4 || GameState.boardIndex == 35)
                    || GameState.boardIndex != 4 && GameState.boardIndex != 35)
            {
                // The down arrow uses the area of the last drawn row, so it must be drawn before
                // the up arrow selects the first menu area.
                // x 88 is the centre of this build's 176-pixel screen (the copy had 120 of 240).
                GameState.widgets[29].setPosition(88, GameState.drawY + GameState.drawH + 2);
                GameState.widgets[29].draw(g);
            }

            if (GameState.lineWidth > 0 && (GameState.boardIndex == 4 || GameState.boardIndex == 35)
                    || GameState.boardIndex != 4 && GameState.boardIndex != 35)
            {
                GameState.loadFrame(GameState.boardIndex, GameState.menuY);
                GameState.widgets[28].setPosition(88, GameState.drawY - 12);
                GameState.widgets[28].draw(g);
            }
        }
    }

    /** Counts the labels up to their targets and handles the pending result. */
    public static void updateProgress()
    {
        // Every 50 ms the current label grows by its step. Once the counter reports finished, it
        // is set exactly to its target and the next label starts.
        if (GameState.animIndex <= GameState.helpState - 1 && GameHelper.isCooldownOver(6))
        {
            if (GameState.animActive)
            {
                GameState.animateSummaryValue();
                GameState.animActive = false;
            }
            GameHelper.setCooldown(6, 50L);
            // Here and below the copy writes the row being counted (showScoreText); GameHelper.onTick
            // is not it: that closes a message page and moves the notice ring on.
            GameHelper.showScoreText();
            GameState.animFrom[GameState.animIndex] += GameState.animStep[GameState.animIndex];
            if (GameState.isSummaryValueReached())
            {
                GameState.animFrom[GameState.animIndex] = GameState.animTo[GameState.animIndex];
                GameHelper.showScoreText();
                if (++GameState.animIndex < GameState.helpState)
                {
                    GameState.animActive = true;
                }
            }
        }
        updateHud();

        // On state 62 nothing past the counters runs until all effects are done.
        if (!GameState.showScore && GameState.currentScreen == 62)
        {
            return;
        }

        GameState.fadeTimer = 0;
        SolitaireGame2.setScrollTargets(true, 8, -1);
        if (!GameState.widgets[15].isFinished())
        {
            GameState.widgets[15].update(GameState.animTick);
        }

        if (GameState.sessionState == 18)
        {
            // The level number is half of countCompletedItems; example: progress 7 gives level 3.
            int level = GameState.countCompletedItems(GameState.selectedLevel) >> 1;

            if (GameState.trickActive)
            {
                switchScreen(GameState.resumeScreen, true, true);
                return;
            }
            GameState.setStage(!GameState.groupStateDiffers(level) && !GameState.shouldShowCompletion() ? GameState.resumeScreen : 28, true);
        }
    }

    /** Loads the data and hint list of {@code level} from pack 1. */
    public static final void loadLevel(int level)
    {
        GameState.entryVisible = level >= 17;

        GameState.openResource("/" + 1);
        // Pack 1 holds the level data at entry level + 18 and the hint list at entry level + 0.
        GameState.entryData = GameState.getChunk(level + 18);
        byte[] data = GameState.getChunk(level + 0);
        GameState.entries = new short[data.length / 2];
        GameState.tutorialPage = 0;
        GameState.hintProgress = 0;

        SolitaireGame2.setScrollTargets(true, -1, 10);

        // A trailing odd byte of the hint data is ignored, since only data.length / 2 shorts are
        // read.
        for (int i = 0; i < data.length / 2; i++)
        {
            GameState.entries[i] = GameState.readShort(data, i << 1);

            // -2 separates the hints
            if (GameState.entries[i] == -2)
            {
                GameState.tutorialPage++;
            }
        }

        // Below level 17 one fewer hint is counted than there are -2 separators. Example: three
        // separators give 3 hints from level 17 on and 2 below it.
        if (!GameState.entryVisible)
        {
            GameState.tutorialPage--;
        }

        GameState.resetStream();

        GameState.entryIndex = 0;
        GameState.entryOffset = 0;
        GameState.hintState = -1;
        GameState.scriptOp = -1;

        GameState.entryChanged = true;
        GameState.hintShown = false;

        GameState.trickIndex = -1;
        GameState.trickTimer = -1;
    }

    /**
     * Formats whole seconds as {@code H:MM} or {@code M:SS}. With {@code small}
     * set, hours hide the seconds and the hour separator blinks on odd seconds.
     */
    public static final String formatTime(int seconds, boolean small)
    {
        // One shared buffer is reused for every call. The returned String is built by toString, so
        // it keeps its value after the next call.
        if (GameState.textBuffer == null)
        {
            GameState.textBuffer = new StringBuffer();
        }
        GameState.textBuffer.setLength(0);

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
            GameState.textBuffer.append(hrs);
            GameState.textBuffer.append((small && seconds % 2 != 0 ? " " : ":"));
        }

        // Minutes get a leading zero only after an hour part, so values under an hour stay "M:SS".
        if (mins < 10 && hrs > 0)
        {
            GameState.textBuffer.append("0");
        }
        GameState.textBuffer.append(mins);

        if (hrs == 0 || !small)
        {
            GameState.textBuffer.append(":");
            if (seconds < 10)
            {
                GameState.textBuffer.append("0");
            }
            GameState.textBuffer.append(seconds);
        }
        return GameState.textBuffer.toString();
    }

    /** Sets up the slider screen. */
    public static void setupBoard()
    {
        // State is rebuilt unless the screen returns from 33 in a mode other than 12 or 13.
        if (GameState.keyCode != 33 || GameState.lastState == 12 || GameState.lastState == 13)
        {
            GameState.statsTop = GameState.coinsSpent;
            GameState.slotBaseX = 0;

            GameState.slotSpacing = (GameState.gridWidth = GameState.sprites[13].getFrameWidth(2)) >> 1;
            GameState.cursorHeight = GameState.sprites[13].getFrameWidth(6);

            GameState.loadFrame(26, 0);
            GameState.slotBaseY = GameState.drawY + (GameState.drawH >> 1);

            GameState.tileSize = GameState.stepTable[GameState.iconX].length;
            GameState.affordableSteps = 0;

            // Counting stops at the first step above coinsSpent, so only a run from the front
            // counts as affordable.
            for (int i = 0; (i < GameState.tileSize) && (GameState.stepTable[GameState.iconX][i] <= GameState.coinsSpent); i++)
            {
                GameState.affordableSteps = GameState.affordableSteps + 1;
            }

            GameState.hoveredSlot = 0;
            GameState.setVisible(25, 4, (GameState.cursor < 12));

            GameState.updateSlider();
        }

        setupLabels();

        GameState.setFrame(25, 1, (GameState.cursor != 12 && GameState.cursor != 13 ? 9 : 10));

        SolitaireHelper.drawScreen(12);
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
                GameState.paletteData[i] = (byte) GameHelper.getSavedInt(GameState.selectedLevel, i);
                break;
            }

            case 4:
            case 5:
            {
                // Order matters: bets 4 and 5 read the values of bets 0 to 3 that were set earlier
                // in this loop, and 6 and 7 read 4 and 5. -1 marks a locked bet.
                if (GameState.paletteData[0] == 100 && GameState.paletteData[1] == 100 && GameState.paletteData[2] == 100 && GameState.paletteData[3] == 100)
                {
                    GameState.paletteData[i] = (byte) GameHelper.getSavedInt(GameState.selectedLevel, i);
                }
                else
                {
                    GameState.paletteData[i] = -1;
                }
                break;
            }

            case 6:
            case 7:
            {
                if (GameState.paletteData[4] == 100 && GameState.paletteData[5] == 100)
                {
                    GameState.paletteData[i] = (byte) GameHelper.getSavedInt(GameState.selectedLevel, i);
                }
                else
                {
                    GameState.paletteData[i] = -1;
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
        if (GameState.packetType < GameState.tweenSteps)
        {
            GameState.packetType = GameState.packetType + 1;

            // Multiplying before dividing keeps integer precision, and the last step lands exactly
            // on the end point. Example: 0 to 100 in 4 steps gives 25, 50, 75, 100.
            GameState.slotTimer = GameState.tweenStartX + (GameState.packetType * (GameState.tweenEndX - GameState.tweenStartX)) / GameState.tweenSteps;
            GameState.textColor = GameState.tweenStartY + (GameState.packetType * (GameState.tweenEndY - GameState.tweenStartY)) / GameState.tweenSteps;
            GameState.widgets[4].setPosition(GameState.slotTimer, GameState.textColor);
            GameState.widgets[4].update(GameState.animTick);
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
        GameState.byteBuffer = buf;
        // saveLength restarts at 0 even when the position is kept.
        if (offset != -1)
        {
            GameState.byteCount = offset;
        }
        GameState.saveLength = 0;
    }

    /** Update of the notice (40): leaves it once the effects are done and key 18 is held. */
    public static final void checkExit()
    {
        updateHud();

        // The notice (40) leaves only after all effects are done: with the ring of notices read
        // up to where queueMessage writes, to the screen queueMessage was given; otherwise the
        // next notice is shown.
        if (GameState.showScore && GameState.isKeyDown(18))
        {
            if (GameState.cursorTop == GameState.cursorLeft)
            {
                switchScreen(GameState.popupDuration, true, GameState.popupSticky);
                return;
            }
            GameHelper.showNextPopup();
        }
    }

    /** Stores the achievements buffer in the "Achievements" record. */
    public static final void saveAchievements()
    {
        GameState.saveRecord("Achievements", GameState.replayBuffer);
    }

    /**
     * Removes the moved cards from the top of the source stack.
     *
     * @return the last moved card, or -1 if there is nothing to remove
     */
    public static int clearLastMove()
    {
        int count = GameState.stackCount(GameState.currentLevel);

        // The source stack must still hold at least lastMove cards. lastMove itself is left
        // unchanged, so a second call clears further cards.
        if (GameState.lastMove != 0 && count - GameState.lastMove >= 0)
        {
            for (int i = 0; i < GameState.lastMove; i++)
            {
                GameState.board[GameState.currentLevel][count - 1 - i] = -1;
            }

            GameState.movingCard = -1;
            return GameState.frameY[GameState.lastMove - 1];
        }
        return -1;
    }

    /** Fills the labels of the statistics layout for the current difficulty. */
    public static void buildStats()
    {
        String winsNLose = " (" + GameState.getString2(214) + ")";

        // Text 214 in brackets is added when the difficulty is above save byte 29.
        GameState.setText(6, 11, GameState.getString2(60 + GameState.selectedLevel) + (GameState.selectedLevel <= GameState.flagBytes[29] ? "" : winsNLose), 0);
        GameState.setText(6, 12, GameState.getString2(219), 8);

        GameState.setText(6, 16, " \\2" + GameState.messageQueue[GameState.selectedLevel], 10);
        GameState.setText(6, 13, GameState.getString2(220), 9);
        GameState.setVisible(6, 12, true);
        GameState.setVisible(6, 13, true);

        String timer = " \\3" + SolitaireGame2.formatMoney(GameState.trickKeys[GameState.selectedLevel], true);

        GameState.setVisible(6, 17, true);
        GameState.setText(6, 17, timer, 11);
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
        for (int i = 0; i < GameState.board[12].length; i++)
        {
            if (GameState.board[12][i] != -1 && GameHelper.isFaceUp(GameState.board[12][i])
                    && SolitaireHelper.getRank(GameState.board[12][i]) != 12)
            {
                return false;
            }
        }

        for (int i = 0; i < GameState.board.length; i++)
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
        if (testColor == GameState.sourceLength)
        {
            opponentColor = GameState.playerLives;
        }
        else
        {
            opponentColor = GameState.sourceLength;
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
            if (GameState.board[checkX][checkY] == -1)
            {
                break;
            }

            if (GameState.board[checkX][checkY] == opponentColor)
            {
                if (GameState.recordCaptures)
                {
                    GameState.undoData[GameState.captureCount++] = (byte) checkX;
                    GameState.undoData[GameState.captureCount++] = (byte) checkY;
                    GameState.captureValue += GameState.textTable[checkX][checkY];
                }
                countCaptured++;
                couldCapture = true;
            }

            // Our own piece closes the line. Directly next to the start, couldCapture is still
            // false, so nothing is captured. Example from (2,2) with direction 2: opponent at
            // (3,2) and ours at (4,2) capture one cell.
            if (GameState.board[checkX][checkY] == testColor)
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
        if (GameState.actionParam != GameState.gameMode)
        {
            GameState.gameMode = GameState.actionParam;
            // Flags are cleared here so that the new screen sets its own paint flags.
            GameState.cursorY = 0;

            int delay = 0;

            switch (GameState.gameMode)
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
                case 56:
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

            SolitaireGame2.addFlag(delay);
        }

        if (GameState.gameMode == 32)
        {
            // State 59 steps back through a five-entry ring of earlier states. transitionTimer is
            // decremented before the modulo, so at least one earlier change must have been
            // recorded; at 0 the index would be -1.
            if (GameState.focusCol == 59)
            {
                GameState.transitionTimer--;
                GameState.focusCol = GameState.currentScreen = GameState.shortTable[GameState.transitionTimer % 5];
                GameState.setFlag2(9);
            }
            else if (GameState.currentScreen != GameState.focusCol)
            {
                // Each real change stores the old state at transitionTimer % 5. After more than five
                // changes the oldest entries are overwritten.
                GameState.shortTable[GameState.transitionTimer % 5] = (short) GameState.currentScreen;
                GameState.transitionTimer++;
                GameState.currentScreen = GameState.focusCol;
                GameState.setFlag2(9);
            }
        }
    }

    /** Stores the settings buffer in the "dr" record. */
    public static void saveSettingsRecord()
    {
        GameState.saveRecord("dr", GameState.levelBytes);
    }

    /** Counts the sets 3..5 of {@code c} that are complete. */
    public static final int countCompleted(int c)
    {
        int count = 0;
        for (int i = 3; i < 6; i++)
        {
            if (GameHelper.checkFlag(c, i))
            {
                count++;
            }
        }
        return count;
    }

    /** Spreads {@code columns} x {@code rows} items evenly over an area of a layout. */
    public static final void drawGrid(int layout, int area, int columns, int rows)
    {
        GameState.loadFrame(layout, area);

        int cellWidth = GameHelper.getHudWidth();
        int cellHeight = GameHelper.getHudValue();

        // Columns and rows must each be at least 2, since the spare space is divided by columns -
        // 1 and rows - 1. Example: width 200, cell 40, 4 columns: gap (200 - 160) / 3 = 13, step
        // 53, x offsets 0, 53, 106, 159.
        int stepX = cellWidth + (GameState.drawW - GameHelper.getHudWidth() * columns) / (columns - 1);
        int stepY = cellHeight + (GameState.drawH - GameHelper.getHudValue() * rows) / (rows - 1);

        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < columns; j++)
            {
                // Items are numbered row by row, starting at 0.
                GameState.drawSprite(i * columns + j, GameState.drawX + j * stepX, GameState.drawY + i * stepY, cellWidth, cellHeight);
            }
        }
    }

    /** Returns the tapped stack. */
    public static int getTappedStack()
    {
        return GameState.lastHitId;
    }

    /** Tells whether the input touches stack {@code stack}. */
    public static final boolean isStackTapped(int stack, boolean z)
    {
        return GameState.hitTestSprite(GameState.hitAreas, stack, z);
    }

    /** Builds the item list of a layout. */
    public static final short[] loadShorts(int layout, int first, int count, boolean z)
    {
        return GameState.buildSprites(layout, first, count, false, true);
    }

    /** Writes one byte to the write buffer. */
    static void writeByte(int value)
    {
        GameState.writeByte(GameState.byteBuffer, GameState.byteCount, value);
        GameState.byteCount++;
        GameState.saveLength++;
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
        GameState.writeInt(GameState.byteBuffer, GameState.byteCount, value);
        GameState.byteCount += 4;
        GameState.saveLength += 4;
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
            Sprite.play(channel, sound, loops, 100, priority);
        }
    }

    /** Reads a 32-bit value from the read buffer. */
    public static int readInt()
    {
        int value = GameState.readInt(GameState.loadData, GameState.readPosition);
        GameState.readPosition += 4;
        return value;
    }

    /** Marks all stacks with {@code value}. */
    public static void markAllStacks(int value)
    {
        GameState.clearCells(0, GameState.board.length, value);
    }

    /** Tells whether animation 0 has finished. */
    public static final boolean isMoveFinished()
    {
        return GameState.stepCardTween(0);
    }

    /** Draws a panel sized from frame 0 of sprite 5. */
    public static void drawPanelAt(Graphics g, int x, int y)
    {
        GameState.drawClippedFrame(g, x, y, GameState.sprites[5].getFrameWidth(0), GameState.sprites[5].getFrameHeight(0) >> 4, 0);
    }

    /** Reads a 16-bit value from the read buffer. */
    public static short readShort()
    {
        short value = GameState.readShort(GameState.loadData, GameState.readPosition);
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
            return GameState.board[stack][count - 1];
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
        if (GameState.board[x][y] != -1)
        {
            return false;
        }
        boolean placed = false;
        GameState.cellX = x;
        GameState.cellY = y;
        for (int dir = 0; dir < 8; dir++)
        {
            if (tryDirection(dir, GameState.playerLives))
            {
                // statsWidth is never reset here, so it sums over calls until the caller
                // clears it. Without recording, captureValue stays 0.
                GameState.statsWidth += GameState.captureValue;
                placed = true;
            }
        }
        return placed;
    }

    /** Tells whether the second color can place at (x, y). */
    public static boolean canPlace(int x, int y)
    {
        if (GameState.board[x][y] != -1)
        {
            return false;
        }
        boolean placed = false;
        GameState.cellX = x;
        GameState.cellY = y;
        for (int dir = 0; dir < 8; dir++)
        {
            if (tryDirection(dir, GameState.sourceLength))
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
            LayoutConstants.slotOrder[i] = i;
        }
        // Unlocked bets are packed at the front. Slots from count onward keep the values written
        // by the first loop. Example: with only bet 2 locked the order is 0, 1, 3 ... 16, 16.
        for (int i = 0; i < 17; i++)
        {
            if (!GameHelper.containsValue(i, LayoutConstants.hiddenSlots))
            {
                LayoutConstants.slotOrder[count++] = i;
            }
        }
    }

    /** Stops sound {@code sound} if it is playing; stopping sound 0 also clears the current sound. */
    public static void stopSound(int sound)
    {
        new StringBuffer().append("SSSSS- stopSound: ").append(sound);
        if (GameState.isAvailable(sound))
        {
            Sprite.stop(sound);
        }
        // Stopping sound 0 clears soundVolume even when it was not playing.
        if (sound == 0)
        {
            GameState.soundVolume = -1;
        }
    }

    /**
     * Runs the card game states: 64 waits for input, 65 lifts the top card of
     * the target stack, 66 drops it on the pile and 78 draws from the deck.
     */
    public static void updateGame()
    {
        switch (GameState.currentScreen)
        {
            case 62:
            case 63:
                GameHelper.updateState();
                break;

            case 64:
            {
                // Columns 0 to 6 are stacks and 7 is the deck. Left and right wrap between 0 and 6
                // and skip empty stacks, so at least one of stacks 0 to 6 must hold a card or the
                // loop never ends.
                if (SolitaireGame2.tryAutoMove(3, 3))
                {
                    if (GameState.currentItem == 0)
                    {
                        GameState.currentItem = 6;
                    }
                    else if (GameState.currentItem < 7)
                    {
                        GameState.currentItem--;
                    }
                    // skip empty stacks
                    while (GameState.board[GameState.currentItem][0] == -1)
                    {
                        if (GameState.currentItem == 0)
                        {
                            GameState.currentItem = 6;
                            continue;
                        }
                        GameState.currentItem--;
                    }
                }
                else if (SolitaireGame2.tryAutoMove(4, 3))
                {
                    if (GameState.currentItem == 6)
                    {
                        GameState.currentItem = 0;
                    }
                    else if (GameState.currentItem < 7)
                    {
                        GameState.currentItem++;
                    }
                    while (GameState.board[GameState.currentItem][0] == -1)
                    {
                        if (GameState.currentItem == 6)
                        {
                            GameState.currentItem = 0;
                            continue;
                        }
                        GameState.currentItem++;
                    }
                }
                else if (SolitaireGame2.tryAutoMove(1, 3))
                {
                    // Moving up to the deck remembers the stack column so that moving down returns
                    // to it.
                    if (GameState.currentItem < 7)
                    {
                        GameState.savedCursorColumn = GameState.currentItem;
                        GameState.currentItem = 7;
                    }
                }
                else if (SolitaireGame2.tryAutoMove(2, 3))
                {
                    if (GameState.currentItem == 7)
                    {
                        GameState.currentItem = GameState.savedCursorColumn;
                    }
                }
                else if (SolitaireGame2.tryAutoMove(5, 3))
                {
                    GameState.skipMenuDraw = true;
                    GameState.lastHitId = GameState.currentItem;
                }

                if (SolitaireHelper.processMoveCommand())
                {
                    if (GameState.gridReady && GameState.rowGap < 7)
                    {
                        GameHelper.setDrawRect(48, 0, GameState.rowGap, 6);
                    }
                }
                else if (!GameState.entryChanged && GameHelper.isTutorialStep(1))
                {
                    SolitaireGame2.tryConsumeTurn(false);
                }
                else if (GameHelper.isTutorialStep(2) && SolitaireHelper.isDelayPassed())
                {
                    if (findHint() && GameHelper.tryConsumeCredit())
                    {
                        GameHelper.beginPause();
                    }
                    else
                    {
                        GameState.showFailure();
                    }
                }
                else if (GameState.lastHitId != -1
                        && (isStackTapped(GameState.lastHitId, false) || SolitaireGame2.tryAutoMove(5, 3)))
                {
                    GameState.hintShown = false;
                    if (GameState.lastHitId < 7 && GameState.stackCount(GameState.lastHitId) > 0)
                    {
                        short top = topOfStack(GameState.lastHitId);
                        int distance;
                        // a card fits when its rank is one above or below the pile's top card
                        if ((distance = GameState.abs(SolitaireHelper.getRank(GameState.peek(GameState.shuffleKeys)) - SolitaireHelper.getRank(top))) != 1 && distance != 12)
                        {
                            GameState.showFailure();
                        }
                        else
                        {
                            GameState.lastY = GameState.lastHitId;
                            GameState.focusCol = 65;
                        }
                    }
                }

                // Drawing needs a touch on item 7, or key 5 held with the deck selected, and a
                // non-empty deck; this guard is what lets state 78 take deck[count - 1].
                if (!GameState.hitTestFrame(GameState.hitAreas, 7) && (!GameState.isKeyDown(5) || GameState.lastHitId != 7)
                        || GameHelper.countCards(GameState.boardState) <= 0)
                {
                    break;
                }

                GameState.golfCombo = 0;
                GameState.statTime = 0;
                for (int i = 0; i < 13; i++)
                {
                    GameState.rankCounts[i] = 0;
                }
                GameState.focusCol = 78;
                return;
            }

            case 65:
            {
                GameState.lastX = topOfStack(GameState.lastY);
                GameState.board[GameState.lastY][GameState.stackCount(GameState.lastY) - 1] = -1;
                drawAtWithFlag(GameState.getSpriteX(GameState.lastY), GameState.getSpriteY(GameState.lastY),
                        GameState.cardX, GameState.cardY, GameState.lastX, false);
                GameState.focusCol = 66;
                return;
            }

            case 66:
                if (GameState.stepCardTween(0))
                {
                    GameState.push(GameState.shuffleKeys, GameState.setFaceUp(GameState.lastX, true));
                    // Score, count and stack animation apply only to cards taken from a stack
                    // (state 65); a card drawn from the deck (state 78) just lands on the pile.
                    if (GameHelper.getRecentValue() == 65)
                    {
                        GameHelper.setScreenNumber(2, false, false);
                        GameState.soundState++;
                        GameHelper.onCardPlaced(3, GameState.lastX);
                        GameHelper.setDrawRect(48, 0, GameState.lastY, 6);
                        drawSprite(-122, 0, 8, GameState.lastY, -1, false);
                    }
                    else
                    {
                        drawSprite(-121, 0, 8, 7, 1, true);
                    }
                    GameState.lastX = -1;
                    // The win check comes before the loss check, so playing the last card wins
                    // even with an empty deck.
                    if (GameState.soundState >= GameState.selectY)
                    {
                        GameState.vibraEnabled = true;
                        GameHelper.onCardPlaced(7, -1);
                        GameState.focusCol = 62;
                        return;
                    }
                    // findHint also moves dialogWidth, so this check changes where the next
                    // hint search begins.
                    if (GameHelper.countCards(GameState.boardState) == 0 && !findHint())
                    {
                        GameState.vibraEnabled = true;
                        GameHelper.onCardPlaced(7, -1);
                        GameState.focusCol = 63;
                        return;
                    }
                    GameState.focusCol = 64;
                    return;
                }
                break;

            case 78:
            {
                int count = GameHelper.countCards(GameState.boardState);
                GameState.lastX = GameState.boardState[count - 1];
                GameState.boardState[count - 1] = -1;
                drawAtWithFlag(GameState.score, GameState.menuIndex,
                        GameState.shuffleKeys[0] != -1 ? GameState.cardX : GameState.getSpriteX(8),
                        GameState.shuffleKeys[0] != -1 ? GameState.cardY : GameState.getSpriteY(8),
                        GameState.lastX, true);
                GameState.send(4, 0);
                GameState.focusCol = 66;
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
            GameState.dragSource = -1;
            GameState.frameStart = -1;
            int position = 0;
            int pileRank = SolitaireHelper.getRank(GameState.peek(GameState.shuffleKeys));
            for (int i = 0; i < GameState.board.length; i++)
            {
                // Positions are counted from 1, so a dialogWidth of 0 searches every stack and
                // a stored position resumes after the last stack that was found.
                position++;
                if (GameState.board[i][0] != -1 && position > GameState.dialogWidth)
                {
                    int count = GameState.stackCount(i);
                    int distance;
                    // Same rule as a tap in state 64: a rank distance of 1 or 12 to the pile's top
                    // card fits.
                    if ((distance = GameState.abs(pileRank - SolitaireHelper.getRank(GameState.board[i][count - 1]))) == 1 || distance == 12)
                    {
                        GameState.saveSlot = i;
                        GameState.dialogX = count - 1;
                        GameState.dialogWidth = position;
                        return true;
                    }
                }
            }
            // After one pass with no match the search starts again from the beginning; a second
            // miss, now starting at 0, returns false. The loop therefore runs at most twice.
            if (GameState.dialogWidth <= 0)
            {
                return false;
            }
            GameState.dialogWidth = 0;
        }
    }

    /** Starts a move with candidate {@code candidate} if it has a card. */
    public static boolean selectCandidate(int candidate)
    {
        if (GameState.peek(GameState.dealtRows[candidate]) != -1)
        {
            GameState.lastMove = 0;
            // After this lastMove is 1, with the candidate's top card as the only moved card.
            GameState.frameY[GameState.lastMove++] = (short) GameState.peek(GameState.dealtRows[candidate]);
            GameState.currentLevel = GameState.lastHitId;
            GameState.comboCount = candidate;
            GameState.wasteSelected = false;
            return true;
        }
        return false;
    }

    /** Tells whether {@code card} is one rank above {@code below} and of the other color. */
    public static boolean canStack(int card, int below)
    {
        // The card must be exactly one rank above the lower card and of the opposite color; two
        // red or two non-red cards never stack.
        int diff = SolitaireHelper.getRank(card) - SolitaireHelper.getRank(below);
        if (GameHelper.isSingleCard(below))
        {
            if (!GameHelper.isSingleCard(card) && diff == 1)
            {
                return true;
            }
        }
        else if (GameHelper.isSingleCard(card) && diff == 1)
        {
            return true;
        }
        return false;
    }
    /**
     * Tells whether a new deal of game 7 has a first move: the top card of some stack is one
     * rank from the pile's card, with the same rank distance of 1 or 12 as findHint.
     */
    public static final boolean isDealPlayable()
    {
        int pileRank = SolitaireHelper.getRank(GameState.peek(GameState.shuffleKeys));
        for (int i = 0; i < GameState.board.length; i++)
        {
            int count = GameState.stackCount(i);
            if (count > 0)
            {
                int distance = GameState.abs(pileRank - SolitaireHelper.getRank(GameState.board[i][count - 1]));
                if (distance == 1 || distance == 12)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deals game 10: 52 open cards onto 13 piles of 4 (unless the deal state is 2), with four
     * empty foundations, and sets up layout 47 (items 0 to 12 are the piles, 13 to 16 the
     * foundations).
     */
    public static final void dealVariant10()
    {
        // Deal state 2 keeps the piles of the restored game.
        if (GameState.dealMode != 2)
        {
            GameState.selectY = 52;
            GameState.board = newShortGrid(13, 20);
            GameState.dealtRows = newShortGrid(4, 13);
            GameState.boardState = GameState.createDeck(52, 0, 13, 4);
            decodeShorts(GameState.boardState, true);
            GameHelper.shuffle(GameState.boardState);

            // four cards per pile
            for (int i = 0; i < GameState.boardState.length; i++)
            {
                GameState.board[i / 4][i % 4] = GameState.boardState[i];
            }
        }

        GameHelper.onCardPlaced(8, -1);
        GameState.boardLeft = 47;
        GameState.hitIds = loadShorts(47, 0, 17, false);
        markAllStacks(5);
        GameState.currentItem = 0;
    }

    /** Leaves the splash screen for the main menu on a tap or any key. */
    public static final void updateSplash()
    {
        boolean anyKey = false;
        // The canvas keeps 24 key states. The splash goes on when the key is let go (the other build
        // waits for the release too), so the press does not reach the main menu's first frames.
        for (int key = 0; key < 24 && !anyKey; key++)
        {
            anyKey = GameState.isKeyReleased(key);
        }
        if (GameState.isAreaActive() || anyKey)
        {
            switchScreen(13, true, true);
        }
    }

    /**
     * Runs the demo of screen 43 chosen by menuChoice: the phase asked for in focusCol becomes
     * currentScreen, then the demo's script runs. Only demo 2 (the tiles of layout 52) has one.
     */
    public static final void updateDemo()
    {
        GameState.currentScreen = GameState.focusCol;
        if (GameState.menuChoice == 2)
        {
            GameState.updateState();
        }
    }

    /**
     * Demo 0 of screen 43. No build holds a script for it, so it shows the demos' opening text
     * (158, as the tile demo does in its first phase, 132) and the message box leads to the main
     * menu.
     */
    public static final void startFirstDemo()
    {
        GameState.enqueueMessage(GameState.getString2(158), false, 13, false, false, 18, false, false, false, 2, true);
    }

    /** Demo 1 of screen 43: as demo 0, no script is held for it (see startFirstDemo). */
    public static final void startSecondDemo()
    {
        startFirstDemo();
    }

    /**
     * Called by GameState.finishRound after the location progress changed, while textBytes holds
     * a table: drops it, so that it is built again from the new progress. Nothing in the built
     * set fills textBytes.
     */
    public static final void loadCardLevels()
    {
        GameState.textBytes = null;
    }

    /** Tells whether the card {@code upper} is exactly one rank above the card {@code lower}; colours are not checked. */
    public static final boolean isOneRankAbove(int lower, int upper)
    {
        return SolitaireHelper.getRank(upper) - SolitaireHelper.getRank(lower) == 1;
    }

    /**
     * Returns the item of layout 47 (piles 0 to 12, foundations 13 to 16) the card dragged from
     * currentLevel is dropped on, or -1. Each candidate's rect is stretched over its area for
     * the test and set back afterwards.
     */
    public static final int findEmptySlot()
    {
        for (int j = 0; j < 17; j++)
        {
            if (j == GameState.currentLevel)
            {
                continue;
            }
            drawItemAt(j, 47, j);

            if (GameHelper.isCardHit(GameState.currentLevel, j))
            {
                GameHelper.setScrollPosition2(j, 47, j);
                return j;
            }

            GameHelper.setScrollPosition2(j, 47, j);
        }
        return -1;
    }

    /** Puts the rect of foundation {@code foundation} of game 10 (item 13 + foundation) back on its area of layout 47. */
    public static final void drawPile(int foundation)
    {
        GameState.loadFrame(47, 13 + foundation);
        GameState.drawSprite(13 + foundation, GameState.drawX, GameState.drawY, GameState.drawW, GameState.drawH);
    }

    /**
     * Finds the next automatic move of game 10: a pile top that fits its foundation. The move
     * itself is state 71, which takes the card from currentLevel to foundation foundSlot.
     *
     * @return true if a card was found
     */
    public static final boolean tryAutoMove()
    {
        // Option 3 switches the automatic moves off, as in the Klondike search.
        if (GameState.flagBytes[3] == 1)
        {
            return false;
        }
        for (int i = 0; i < GameState.board.length; i++)
        {
            short top = GameState.peek(GameState.board[i]);
            if (top != -1 && GameHelper.isValidMove(SolitaireGame2.getSuit(top), top))
            {
                GameState.currentLevel = i;
                GameState.foundSlot = SolitaireGame2.getSuit(top);
                GameState.afterTransition = 71;
                return true;
            }
        }
        return false;
    }

    /** Tells whether game 10 has no move left: no pile top fits its foundation or another pile top one rank higher. */
    public static final boolean isStuck()
    {
        for (int i = 0; i < GameState.board.length; i++)
        {
            short top = GameState.peek(GameState.board[i]);
            if (top == -1)
            {
                continue;
            }
            if (GameHelper.isValidMove(SolitaireGame2.getSuit(top), top))
            {
                return false;
            }
            for (int j = 0; j < GameState.board.length; j++)
            {
                if (j != i && GameState.board[j][0] != -1 && isOneRankAbove(top, GameState.peek(GameState.board[j])))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Gives the next hint of game 10 in turn: a pile top onto its foundation, then a pile top
     * onto another pile top one rank higher. The hint is stored in the fields of
     * SolitaireHelper's Klondike hints, with the same dialogWidth numbering, so each call gives
     * the next candidate and the list starts over when it runs out.
     *
     * @return true if a hint was found
     */
    public static final boolean findPileHint()
    {
        while (true)
        {
            GameState.dragSource = -1;
            GameState.frameStart = -1;
            int scannedCount = 0;

            // pile to foundation
            for (int i = 0; i < GameState.board.length; i++)
            {
                short top = GameState.peek(GameState.board[i]);
                if (top == -1)
                {
                    continue;
                }
                ++scannedCount;
                if (scannedCount > GameState.dialogWidth && GameHelper.isValidMove(SolitaireGame2.getSuit(top), top))
                {
                    GameState.dragSource = 2;
                    GameState.saveSlot = i;
                    GameState.dialogX = GameState.stackCount(i) - 1;
                    GameState.frameStart = 1;
                    GameState.hintIndex = SolitaireGame2.getSuit(top);
                    GameState.dialogWidth = scannedCount;
                    return true;
                }
            }

            // pile to pile; as in findMove the receiving pile is stored first
            for (int target = 0; target < GameState.board.length; target++)
            {
                short targetTop = GameState.peek(GameState.board[target]);
                if (targetTop == -1)
                {
                    continue;
                }
                for (int i = 0; i < GameState.board.length; i++)
                {
                    if (i == target || GameState.board[i][0] == -1)
                    {
                        continue;
                    }
                    ++scannedCount;
                    if (scannedCount > GameState.dialogWidth && isOneRankAbove(GameState.peek(GameState.board[i]), targetTop))
                    {
                        GameState.dragSource = 2;
                        GameState.frameStart = 2;
                        GameState.saveSlot = target;
                        GameState.dialogX = GameState.stackCount(target) - 1;
                        GameState.hintIndex = i;
                        GameState.dialogY = GameState.stackCount(i) - 1;
                        GameState.dialogWidth = scannedCount;
                        return true;
                    }
                }
            }

            // After one pass with no new hint the list starts again; a pass from 0 without a hit
            // returns false.
            if (GameState.dialogWidth <= 0)
            {
                return false;
            }
            GameState.dialogWidth = 0;
        }
    }

    /**
     * Sets the rects of the sixteen single-card places of game 8 (items 6 to 21 of layout 57): a
     * place with its card gets its area, an emptied one a rect of no size at the same spot, so a
     * tap there reaches the column below and the cursor still shows where the place is.
     */
    public static final void prepareColumns()
    {
        for (int i = 6; i < 22; i++)
        {
            boolean hasCard = GameState.board[i][0] != -1;
            GameState.loadFrame(57, i);
            GameState.drawSprite(i, GameState.drawX, GameState.drawY, hasCard ? GameState.drawW : 0, hasCard ? GameState.drawH : 0);
        }
    }

    /**
     * FreeCell update for game 1. Slots as in layout 45: 0-7 columns (board), 8-11 free cells
     * (boardCopy, one card each), 12-15 foundations (dealtRows, one per suit). As in Klondike a
     * selection is the source slot in currentLevel with its cards in frameY, top card first, and
     * lastMove of them; soundState counts the cards on the foundations.
     */
    public static void processInput()
    {
        switch (GameState.currentScreen)
        {
            case 62:
            case 63:
                GameHelper.updateState();
                break;

            case 64:
            {
                // Left and right wrap within the columns or within the top row (cells, then
                // foundations). Up goes from column c to slot 8 + c above it, and down back.
                if (SolitaireGame2.tryAutoMove(3, 3))
                {
                    if (GameState.currentItem == 0) GameState.currentItem = 7;
                    else if (GameState.currentItem == 8) GameState.currentItem = 15;
                    else --GameState.currentItem;
                }
                else if (SolitaireGame2.tryAutoMove(4, 3))
                {
                    if (GameState.currentItem == 7) GameState.currentItem = 0;
                    else if (GameState.currentItem == 15) GameState.currentItem = 8;
                    else ++GameState.currentItem;
                }
                else if (SolitaireGame2.tryAutoMove(1, 3))
                {
                    if (GameState.currentItem < 8) GameState.currentItem += 8;
                }
                else if (SolitaireGame2.tryAutoMove(2, 3))
                {
                    if (GameState.currentItem >= 8) GameState.currentItem -= 8;
                }
                else if (SolitaireGame2.tryAutoMove(5, 3))
                {
                    GameState.lastHitId = GameState.currentItem;
                    GameState.skipMenuDraw = true;
                }
                else
                {
                    // A queued move command (undo) takes priority over all other input.
                    if (SolitaireHelper.processMoveCommand())
                    {
                        if (GameState.gridReady)
                        {
                            if (GameState.rowGap < 8) GameHelper.setDrawRect(45, 0, GameState.rowGap, 5);
                            if (GameState.colSpan < 8) GameHelper.setDrawRect(45, 0, GameState.colSpan, 5);
                        }
                        return;
                    }

                    if (!GameState.entryChanged && GameHelper.isTutorialStep(1))
                    {
                        SolitaireGame2.clearSelection();
                        SolitaireGame2.tryConsumeTurn(false);
                        return;
                    }

                    if (GameHelper.isTutorialStep(2) && SolitaireHelper.isDelayPassed())
                    {
                        if (findCellHint() && GameHelper.tryConsumeCredit())
                        {
                            GameHelper.beginPause();
                            return;
                        }

                        GameState.showFailure();
                        return;
                    }
                }

                // After a move, cards that no lower card of the other colour still needs go to
                // their foundations one at a time (option 3 turns this off). The first of a chain
                // waits one second in state 94; the -128 entry lets undo take it back together
                // with the move before it.
                if (GameState.cardsFaceUp)
                {
                    if (findCellAutoMove())
                    {
                        SolitaireHelper.sendEnterKey();

                        if (GameState.cursorX == 0)
                        {
                            GameHelper.setCooldown(15, 1000L);
                            GameState.sendForced(0, 1, true);
                            GameState.focusCol = 94;
                        }
                        else GameState.focusCol = GameState.afterTransition;

                        ++GameState.cursorX;
                        return;
                    }

                    GameState.cardsFaceUp = false;
                    GameState.cursorX = 0;
                }

                GameState.noRepeat = true;

                if (GameState.isPointerDrag() && GameState.lastHitId != -1 && GameState.lastY == -1)
                {
                    // A drag lifts the selected cards of a column (its top card when the column
                    // is not the selection) or the card of a free cell; the slot's rect then
                    // follows the pointer. Other slots are put back in place.
                    GameState.hintShown = false;
                    int slot = GameState.lastHitId;

                    if (slot < 8 && GameState.board[slot][0] != -1)
                    {
                        if (GameState.currentLevel != slot || GameState.lastMove == 0) selectCellSlot(slot);
                        GameState.lastX = clearLastMove();
                        GameState.lastY = slot;
                        GameState.send(3, 1);
                    }
                    else if (slot >= 8 && slot < 12 && GameState.boardCopy[slot - 8][0] != -1)
                    {
                        selectCellSlot(slot);
                        GameState.lastX = GameState.boardCopy[slot - 8][0];
                        GameState.boardCopy[slot - 8][0] = -1;
                        GameState.lastY = slot;
                        GameState.send(3, 1);
                    }
                    else if (slot < 8) GameHelper.setDrawRect(45, 0, slot, 5);
                    else drawCell(slot, 45, slot);
                }
                else if (GameState.isAreaActive() && GameState.lastY != -1)
                {
                    // The lifted cards are dropped on the first slot under them that takes them,
                    // without an animation; otherwise state 75 sends them back.
                    GameState.noRepeat = false;
                    int target = findCellDrop();
                    int source = GameState.currentLevel;

                    if (target == -1)
                    {
                        GameState.focusCol = 75;
                    }
                    else if (target < 8)
                    {
                        if (!canTakeRun(target))
                        {
                            GameState.focusCol = 75;
                            return;
                        }

                        GameState.rowIndex = target;
                        if (source < 8) drawSprite(-126, target, 0, source, GameState.lastMove, false);
                        else GameState.sendCommand(-111, target, 0, source - 8, 8, 1, false);
                        SolitaireGame2.moveStackToColumn();
                        GameHelper.onCardPlaced(-1, -1);
                        GameState.send(2, 1);
                        GameHelper.setDrawRect(45, 0, target, 5);
                    }
                    else if (target < 12)
                    {
                        if (source >= 8 || GameState.lastMove != 1 || GameState.boardCopy[target - 8][0] != -1)
                        {
                            GameState.focusCol = 75;
                            return;
                        }

                        GameState.boardCopy[target - 8][0] = (short) GameState.lastX;
                        GameState.sendCommand(-110, target - 8, 8, source, 0, 1, false);
                        GameHelper.onCardPlaced(-1, -1);
                        GameState.send(2, 1);
                    }
                    else
                    {
                        if (GameState.lastMove != 1 || !GameHelper.isValidMove(target - 12, GameState.lastX))
                        {
                            GameState.focusCol = 75;
                            return;
                        }

                        GameState.push(GameState.dealtRows[target - 12], GameState.lastX);
                        if (source < 8) drawSprite(-124, target - 12, 12, source, -1, false);
                        else GameState.sendCommand(-108, target - 12, 12, source - 8, 8, -1, false);
                        GameHelper.setScreenNumber(2, false, false);
                        ++GameState.soundState;
                        GameState.send(5, 1);
                        GameHelper.onCardPlaced(3, GameState.lastX);
                    }

                    if (target != -1)
                    {
                        if (source < 8) GameHelper.setDrawRect(45, 0, source, 5);
                        else drawCell(source, 45, source);
                        SolitaireGame2.clearSelection();
                        GameState.cardsFaceUp = true;
                        selectCellScreen();
                    }
                }
                else if (GameState.lastHitId != -1 && !GameState.isPointerDrag() && GameState.lastY == -1
                        && (GameState.isPointerDown() || GameState.isKeyJustPressed(5)))
                {
                    GameState.hintShown = false;
                    int slot = GameState.lastHitId;
                    short top = slot < 8 ? GameState.peek(GameState.board[slot]) : slot < 12 ? GameState.boardCopy[slot - 8][0] : -1;

                    // A double tap sends a top card that fits its foundation straight there.
                    if (top != -1 && GameHelper.isValidMove(SolitaireGame2.getSuit(top), top)
                            && (GameState.selectItem(slot, true) || GameHelper.isDoubleTap(5)))
                    {
                        selectCellSlot(slot);
                        GameState.foundSlot = SolitaireGame2.getSuit(top);
                        GameState.levelCount = GameState.foundSlot + 12;
                        GameState.focusCol = 71;
                        return;
                    }

                    if (GameState.currentLevel == -1)
                    {
                        selectCellSlot(slot);
                    }
                    else if (slot == GameState.currentLevel)
                    {
                        // Touching the selected column again takes one more card, while the cards
                        // stay a run and the free places can carry them; otherwise the selection
                        // is dropped.
                        int nextIndex = GameState.stackCount(slot) - 1 - GameState.lastMove;

                        if (slot < 8 && nextIndex >= 0 && canStack(GameState.board[slot][nextIndex], SolitaireGame2.peekCardStack())
                                && GameState.lastMove < maxCellRun(slot, false))
                        {
                            GameHelper.countRemaining();
                        }
                        else SolitaireGame2.clearSelection();
                    }
                    else if (slot < 8)
                    {
                        if (canTakeRun(slot))
                        {
                            GameState.rowIndex = slot;
                            GameState.focusCol = 83;
                        }
                        else if (top != -1) selectCellSlot(slot);
                        else GameState.showFailure();
                    }
                    else if (slot < 12)
                    {
                        if (top != -1) selectCellSlot(slot);
                        else if (GameState.currentLevel < 8 && GameState.lastMove == 1)
                        {
                            GameState.levelCount = slot;
                            GameState.focusCol = 73;
                        }
                        else GameState.showFailure();
                    }
                    else if (GameState.lastMove == 1 && GameHelper.isValidMove(slot - 12, SolitaireGame2.peekCardStack()))
                    {
                        GameState.foundSlot = slot - 12;
                        GameState.levelCount = slot;
                        GameState.focusCol = 71;
                    }
                    else GameState.showFailure();
                }
                break;
            }

            // Waits for the cards to land on column rowIndex, then checks the end.
            case 67:
                GameState.noRepeat = false;

                if (GameState.stepCardTween(0))
                {
                    SolitaireGame2.moveStackToColumn();
                    GameState.send(2, 1);
                    GameHelper.setDrawRect(45, 0, GameState.rowIndex, 5);
                    SolitaireGame2.clearSelection();
                    GameState.cardsFaceUp = true;
                    selectCellScreen();
                }
                break;

            // The top card of column or free cell currentLevel goes to foundation foundSlot.
            case 71:
            {
                GameState.noRepeat = false;
                int fromX = GameState.getSpriteX(GameState.currentLevel);
                int fromY = GameState.getSpriteY(GameState.currentLevel);

                if (GameState.currentLevel < 8)
                {
                    GameState.lastX = GameHelper.popCard(GameState.board[GameState.currentLevel]);
                    drawSprite(-124, GameState.foundSlot, 12, GameState.currentLevel, -1, false);
                    GameHelper.setDrawRect(45, 0, GameState.currentLevel, 5);
                }
                else
                {
                    GameState.lastX = GameState.boardCopy[GameState.currentLevel - 8][0];
                    GameState.boardCopy[GameState.currentLevel - 8][0] = -1;
                    GameState.sendCommand(-108, GameState.foundSlot, 12, GameState.currentLevel - 8, 8, -1, false);
                }

                drawAtWithFlag(fromX, fromY, GameState.getSpriteX(GameState.levelCount), GameState.getSpriteY(GameState.levelCount), GameState.lastX, false);
                GameState.focusCol = 72;
                return;
            }

            case 72:
                GameState.noRepeat = false;

                if (GameState.stepCardTween(0))
                {
                    GameState.push(GameState.dealtRows[GameState.foundSlot], GameState.lastX);
                    GameHelper.setScreenNumber(2, false, false);
                    ++GameState.soundState;
                    GameState.send(5, 1);
                    GameHelper.onCardPlaced(3, GameState.lastX);
                    SolitaireGame2.clearSelection();
                    GameState.cardsFaceUp = true;
                    selectCellScreen();
                }
                break;

            // The top card of column currentLevel goes to the empty free cell of slot levelCount.
            case 73:
            {
                GameState.noRepeat = false;
                int fromX = GameState.getSpriteX(GameState.currentLevel);
                int fromY = GameState.getSpriteY(GameState.currentLevel);
                GameState.lastX = GameHelper.popCard(GameState.board[GameState.currentLevel]);
                GameState.sendCommand(-110, GameState.levelCount - 8, 8, GameState.currentLevel, 0, 1, false);
                GameHelper.setDrawRect(45, 0, GameState.currentLevel, 5);
                drawAtWithFlag(fromX, fromY, GameState.getSpriteX(GameState.levelCount), GameState.getSpriteY(GameState.levelCount), GameState.lastX, false);
                GameHelper.onCardPlaced(-1, -1);
                GameState.focusCol = 74;
                return;
            }

            case 74:
                GameState.noRepeat = false;

                if (GameState.stepCardTween(0))
                {
                    GameState.boardCopy[GameState.levelCount - 8][0] = (short) GameState.lastX;
                    GameState.send(2, 1);
                    SolitaireGame2.clearSelection();
                    GameState.cardsFaceUp = true;
                    selectCellScreen();
                }
                break;

            // Dropped cards that nothing took fly back to their column (67) or free cell (74).
            case 75:
            {
                GameState.noRepeat = false;
                int fromX = GameState.getSpriteX(GameState.currentLevel);
                int fromY = GameState.getSpriteY(GameState.currentLevel);

                if (GameState.currentLevel < 8)
                {
                    GameHelper.setDrawRect(45, 0, GameState.currentLevel, 5);
                    GameState.rowIndex = GameState.currentLevel;
                    drawAtWithFlag(fromX, fromY, GameState.getSpriteX(GameState.rowIndex),
                            GameState.getSpriteY(GameState.rowIndex) + (GameState.board[GameState.rowIndex][0] == -1 ? 0 : GameState.cardWidth), GameState.lastX, false);
                    GameState.focusCol = 67;
                    return;
                }

                drawCell(GameState.currentLevel, 45, GameState.currentLevel);
                GameState.levelCount = GameState.currentLevel;
                drawAtWithFlag(fromX, fromY, GameState.getSpriteX(GameState.levelCount), GameState.getSpriteY(GameState.levelCount), GameState.lastX, false);
                GameState.focusCol = 74;
                return;
            }

            // The selected cards of column or free cell currentLevel go onto column rowIndex.
            case 83:
            {
                GameState.noRepeat = false;
                int fromX = GameState.getSpriteX(GameState.currentLevel);
                int fromY = GameState.getSpriteY(GameState.currentLevel);

                if (GameState.currentLevel < 8)
                {
                    GameState.lastX = clearLastMove();
                    drawSprite(-126, GameState.rowIndex, 0, GameState.currentLevel, GameState.lastMove, false);
                    GameHelper.setDrawRect(45, 0, GameState.currentLevel, 5);
                }
                else
                {
                    GameState.lastX = GameState.boardCopy[GameState.currentLevel - 8][0];
                    GameState.boardCopy[GameState.currentLevel - 8][0] = -1;
                    GameState.sendCommand(-111, GameState.rowIndex, 0, GameState.currentLevel - 8, 8, 1, false);
                }

                drawAtWithFlag(fromX, fromY, GameState.getSpriteX(GameState.rowIndex),
                        GameState.getSpriteY(GameState.rowIndex) + (GameState.board[GameState.rowIndex][0] == -1 ? 0 : GameState.cardWidth), GameState.lastX, false);
                GameHelper.onCardPlaced(-1, -1);
                GameState.focusCol = 67;
                return;
            }

            // The one-second pause before the first automatic move of a chain.
            case 94:
                if (GameHelper.isCooldownOver(15)) GameState.focusCol = GameState.afterTransition;
                break;

            default:
                break;
        }
    }

    /**
     * Makes slot the new selection of game 1: the top card of a column or the card of a free
     * cell. Empty slots and foundations leave nothing selected.
     */
    private static void selectCellSlot(int slot)
    {
        SolitaireGame2.clearSelection();

        if (slot < 8 && GameState.board[slot][0] != -1)
        {
            GameState.currentLevel = slot;
            GameHelper.countRemaining();
        }
        else if (slot >= 8 && slot < 12 && GameState.boardCopy[slot - 8][0] != -1)
        {
            GameState.currentLevel = slot;
            GameState.frameY[GameState.lastMove++] = GameState.boardCopy[slot - 8][0];
        }
    }

    /**
     * Cards game 1 can move at once from column source: one more than the empty free cells,
     * doubled for each other empty column, and half that when the target is an empty column.
     */
    private static int maxCellRun(int source, boolean toEmptyColumn)
    {
        int count = 1;

        for (int i = 0; i < 4; i++)
        {
            if (GameState.boardCopy[i][0] == -1) ++count;
        }

        for (int i = 0; i < 8; i++)
        {
            if (i != source && GameState.board[i][0] == -1) count <<= 1;
        }

        return toEmptyColumn ? count >> 1 : count;
    }

    /**
     * Tells whether column takes the selected cards of game 1: an empty column, or a top card one
     * rank above the lowest selected card and of the other colour, within maxCellRun.
     */
    private static boolean canTakeRun(int column)
    {
        short top = GameState.peek(GameState.board[column]);
        return (top == -1 || canStack(top, SolitaireGame2.peekCardStack())) && GameState.lastMove <= maxCellRun(GameState.currentLevel, top == -1);
    }

    /**
     * The first slot of game 1, other than the source, that the lifted cards are dropped on, or
     * -1. Columns are stretched up to their area while tested, as in the Klondike drop.
     */
    private static int findCellDrop()
    {
        for (int j = 0; j < 16; j++)
        {
            if (j == GameState.currentLevel) continue;
            drawItemAt(j, 45, j);

            if (GameHelper.isCardHit(GameState.currentLevel, j))
            {
                GameHelper.setScrollPosition2(j, 45, j);
                return j;
            }

            GameHelper.setScrollPosition2(j, 45, j);
        }

        return -1;
    }

    /**
     * Finds the next automatic move of game 1: a column or free cell top that fits its
     * foundation and that isNeededOnTableau lets go. The move itself is state 71.
     */
    private static boolean findCellAutoMove()
    {
        if (GameState.flagBytes[3] == 1) return false;

        for (int slot = 0; slot < 12; slot++)
        {
            short top = slot < 8 ? GameState.peek(GameState.board[slot]) : GameState.boardCopy[slot - 8][0];

            if (top != -1 && GameHelper.isValidMove(SolitaireGame2.getSuit(top), top) && !SolitaireHelper.isNeededOnTableau(top))
            {
                SolitaireGame2.clearSelection();
                GameState.currentLevel = slot;
                GameState.foundSlot = SolitaireGame2.getSuit(top);
                GameState.levelCount = GameState.foundSlot + 12;
                GameState.afterTransition = 71;
                return true;
            }
        }

        return false;
    }

    /**
     * Next state of game 1 after a move: 62 when all cards are on the foundations, 63 when
     * nothing can move (no empty free cell or column, and no top card fits a foundation or
     * another column), otherwise 64.
     */
    private static void selectCellScreen()
    {
        if (GameState.soundState == GameState.selectY)
        {
            GameState.focusCol = 62;
            return;
        }

        GameState.focusCol = 64;

        for (int i = 0; i < 4; i++)
        {
            if (GameState.boardCopy[i][0] == -1) return;
        }

        for (int slot = 0; slot < 12; slot++)
        {
            short top = slot < 8 ? GameState.peek(GameState.board[slot]) : GameState.boardCopy[slot - 8][0];
            if (top == -1 || GameHelper.isValidMove(SolitaireGame2.getSuit(top), top)) return;

            for (int column = 0; column < 8; column++)
            {
                if (column != slot && canStack(GameState.peek(GameState.board[column]), top)) return;
            }
        }

        GameState.focusCol = 63;
    }

    /**
     * Gives the next hint of game 1 in turn, numbered as findMove numbers Klondike's: a column or
     * free cell top onto its foundation, a free cell card onto a column, a whole run onto another
     * column, and a run that does not start at the bottom onto the first empty column. The source
     * is stored in dragSource (2 a column, 1 a free cell), saveSlot and dialogX, the target in
     * frameStart (1 a foundation, 2 a column), hintIndex and dialogY.
     */
    private static boolean findCellHint()
    {
        while (true)
        {
            GameState.dragSource = -1;
            GameState.frameStart = -1;
            int scannedCount = 0;

            for (int slot = 0; slot < 12; slot++)
            {
                short top = slot < 8 ? GameState.peek(GameState.board[slot]) : GameState.boardCopy[slot - 8][0];
                if (top == -1) continue;
                ++scannedCount;

                if (scannedCount > GameState.dialogWidth && GameHelper.isValidMove(SolitaireGame2.getSuit(top), top))
                {
                    GameState.dragSource = slot < 8 ? 2 : 1;
                    GameState.saveSlot = slot;
                    GameState.dialogX = slot < 8 ? GameState.stackCount(slot) - 1 : 0;
                    GameState.frameStart = 1;
                    GameState.hintIndex = SolitaireGame2.getSuit(top);
                    GameState.dialogWidth = scannedCount;
                    return true;
                }
            }

            int firstEmpty = -1;

            for (int target = 0; target < 8; target++)
            {
                short targetTop = GameState.peek(GameState.board[target]);

                if (targetTop == -1)
                {
                    if (firstEmpty != -1) continue;
                    firstEmpty = target;
                }

                for (int slot = 0; slot < 12; slot++)
                {
                    if (slot == target) continue;
                    int count = slot < 8 ? GameState.stackCount(slot) : GameState.boardCopy[slot - 8][0] == -1 ? 0 : 1;
                    if (count == 0) continue;
                    ++scannedCount;
                    if (scannedCount <= GameState.dialogWidth) continue;

                    int start = count - 1;

                    if (slot < 8)
                    {
                        // Lowest card of the run on top of the column, within what can move.
                        int limit = maxCellRun(slot, targetTop == -1);

                        while (start > 0 && count - start < limit && canStack(GameState.board[slot][start - 1], GameState.board[slot][start])) --start;

                        if (targetTop == -1 ? start == 0 : start > 0 && canStack(GameState.board[slot][start - 1], GameState.board[slot][start])) continue;
                    }

                    short moved = slot < 8 ? GameState.board[slot][start] : GameState.boardCopy[slot - 8][0];

                    if (targetTop == -1 || canStack(targetTop, moved))
                    {
                        GameState.dragSource = slot < 8 ? 2 : 1;
                        GameState.saveSlot = slot;
                        GameState.dialogX = start;
                        GameState.frameStart = 2;
                        GameState.hintIndex = target;
                        GameState.dialogY = targetTop == -1 ? 0 : GameState.stackCount(target) - 1;
                        GameState.dialogWidth = scannedCount;
                        return true;
                    }
                }
            }

            if (GameState.dialogWidth <= 0) return false;
            GameState.dialogWidth = 0;
        }
    }
}
