/*
 * Static game logic and drawing helpers for a MIDP card game; every method works on shared fields
 * in GameState rather than on its own state. Painting goes through paintScreen, which dispatches
 * on currentScreen. Screen changes take two steps: requestScreen records the request, then
 * handleScreenChange applies it and picks a layer. On screen 32 it also moves a sub-state kept in
 * cursorKey, which handleInput drives as a small state machine. Serialized data goes through a
 * read cursor and a write cursor that setReadStream and setWriteStream must set before the byte,
 * short and int helpers run. The card grid uses -1 for empty cells and is used both for rank-gap
 * play on rows and for line-capture probes on a 6x6 area.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameLogic
{

	/**
	 * Returns value minus the number of entries strictly smaller than it. Duplicates each count
	 * and equal entries do not, so value 5 with {1, 7, 3, 1} gives 5 - 3 = 2. An empty array
	 * returns value unchanged.
	 */
	public static int reduceBySmaller(int value, int[] values) {
		if (values.length == 0) {
			return value;
		}
		int smallerCount = 0;
		for (int index = 0; index < values.length; index++) {
			if (values[index] < value) {
				smallerCount++;
			}
		}
		return value - smallerCount;
	}

	/**
	 * Every call with mode 0 bumps screenChanges, even if mode 0 is already current. Other modes
	 * are only stored.
	 */
	public static final void setDisplayMode( int mode ) {
		if (mode == 0) {
			GameState.screenChanges++;
		}
		GameState.displayMode = mode;
	}

	/**
	 * Passes 0 as the extra fifth argument that GameState.drawSprite takes between tx and ty.
	 */
	public static final void drawSprite( int x, int y, int spriteId, int tx, int ty, boolean mirror ) {
		GameState.drawSprite( x, y, spriteId, tx, 0, ty, mirror );
	}

	/**
	 * Only records the request; currentScreen does not change until handleScreenChange sees
	 * requestedScreen differ from it. previousScreen takes the current screen, so two requests
	 * before that call both leave it at the same value. Passing false for fade or delayed leaves
	 * any earlier true in historyCleared or redrawPending as it was.
	 */
	public static final void requestScreen( int screen, boolean fade, boolean delayed ) {
		GameState.previousScreen = GameState.currentScreen;
		GameState.requestedScreen = screen;
		if( fade ) {
			GameState.historyCleared = true;
		}
		if( delayed ) {
			GameState.redrawPending = true;
		}
	}

	// Little-endian 32-bit value from the data buffer
	public static final int readIntLe(int offset) {
		// Each byte is masked with 0xFF so sign extension cannot spill into the higher bytes.
		// Bytes 0x01 0x02 0x00 0x00 give 0x0201 = 513. This reads dataBuffer directly and does not
		// move the stream's readPosition; offset through offset + 3 must lie inside the buffer.
		return GameState.dataBuffer[offset++]
				& 0xFF | (GameState.dataBuffer[offset++] & 0xFF) << 8
				| (GameState.dataBuffer[offset++] & 0xFF) << 16
				| (GameState.dataBuffer[offset] & 0xFF) << 24;
	}

	/**
	 * Format is a short length followed by one byte per element, where any nonzero byte is true. A
	 * length of -1 means null and consumes only the two length bytes. A length of 0 gives an empty
	 * array.
	 */
	public static boolean[] readBoolArray() {
		short length;
		if ((length = readShortValue()) == -1) {
			return null;
		}
		boolean[] values = new boolean[length];
		for (int index = 0; index < length; index++) {
			values[index] = readByte() != 0;
		}
		return values;
	}

	/**
	 * Draws one row of cards top to bottom starting at startY. Face-up cards advance by step,
	 * face-down ones by half a step, and an empty row gets a single placeholder frame. When
	 * rowWidth exceeds maxVisible the middle is compressed into one or two marker frames a quarter
	 * step apart. collapseMode 0 keeps the first face-up card plus the tail; mode 1 keeps the head
	 * plus the last card. In both branches a card is highlighted when it is among the last
	 * highlightCount, and marked selected from selectedRow onward.
	 */
	public static void drawItemRow(Graphics graphics, int row, int x, int startY,
									int step, int maxVisible, int collapseMode, int highlightCount, int selectedRow) {
		// An empty row has -1 in its first cell. It shows frame 80 when selectedRow is set (0 or
		// more) and frame 79 otherwise.
		if (!hasValue(GameState.cardGrid[row][0])) {
			GameState.images[5].drawFrame(graphics,
					selectedRow >= 0 ? 80 : 79, x, startY, 0);
			return;
		}
		int cardCount = GameState.countCardsInRow(row);
		int rowWidth = GameState.rowWidth(row);
		int halfStep = step >> 1;
		// A selection in the first half of the row switches mode 0 to mode 1, and a selection in
		// the second half switches mode 1 to mode 0, so the selected cards stay out of the hidden
		// part.
		if (selectedRow != -1) {
			if (selectedRow < rowWidth >> 1) {
				if (collapseMode == 0) {
					collapseMode = 1;
				}
			} else if (collapseMode == 1) {
				collapseMode = 0;
			}
		}

		if (rowWidth > maxVisible) {
			int drawn = 0;
			boolean collapsed = false;

			for (int card = 0; card < cardCount; card++) {
				// drawn counts only face-up cards. The collapse therefore starts after the first
				// face-up card, and a leading face-down card does not trigger it.
				if (collapseMode == 0 && collapsed == false && drawn == 1
						&& card < cardCount - 1) {
					GameState.images[5].drawFrame(graphics,
							62, x, startY, 0);
					if (rowWidth > maxVisible + 1) {
						GameState.images[5].drawFrame(
								graphics, 62, x,
								startY + (step >> 2), 0);
						startY += step >> 2;
					}

					collapsed = true;
					startY += step >> 2;
					// The loop's increment moves on to cardCount - maxVisible + 1. With cardCount
					// 10 and maxVisible 5, card 0 is drawn, the markers replace card 1, and cards
					// 6 to 9 follow, so 5 cards show.
					card = cardCount - maxVisible;
				} else if (collapseMode == 1 && collapsed == false
						&& drawn == maxVisible - 1 && card != cardCount - 1) {
					GameState.images[5].drawFrame(graphics,
							62, x, startY, 0);
					if (rowWidth > maxVisible + 1) {
						GameState.images[5].drawFrame(
								graphics, 62, x,
								startY + (step >> 2), 0);
						startY += step >> 2;
					}

					collapsed = true;
					startY += step >> 2;
					// After the increment only the last card is drawn. With cardCount 10 and
					// maxVisible 5, cards 0 to 3 are drawn, the markers follow, then card 9.
					card = cardCount - 2;
				} else if (GameHelper.isFaceUp(GameState.cardGrid[row][card])) {
					++drawn;
					GameHelper.drawCard(graphics,
							GameState.cardGrid[row][card],
							x,
							startY,
							card > cardCount - 1
									- highlightCount, selectedRow != -1
									&& card >= selectedRow, true);
					startY += step;
				} else {
					paintOverlayFrame(graphics, x, startY, true);
					startY += halfStep;
				}
			}
		} else {
			// Without compression only the last card is drawn at full height; face-down cards
			// above it are clipped to the overlap strip by paintOverlayFrame.
			for (int card = 0; card < cardCount; card++) {
				boolean lastCard = card == cardCount - 1;
				if (GameHelper.isFaceUp(GameState.cardGrid[row][card])) {
					GameHelper.drawCard(graphics,
							GameState.cardGrid[row][card],
							x,
							startY,
							card > cardCount - 1
									- highlightCount, selectedRow != -1
									&& card >= selectedRow, lastCard);
					startY += step;
				} else {
					paintOverlayFrame(graphics, x, startY, lastCard);
					startY += halfStep;
				}
			}
		}
	}

	/**
	 * Draws the background, then the content for currentScreen, then the shared overlays: score
	 * list, hint arrows, blinking prompt and ad banners. A screen without a case gets only the
	 * background and the overlays. Several cases advance animations here, so the frame rate sets
	 * how fast they play.
	 */
	public static final void paintScreen(Graphics g)
	{
		CardUtil.paintBackground( g );
		switch ( GameState.currentScreen )
		{
			case 10:
				GameState.setClipNone( 0 );
				GameState.setViewport( 0, 0, 128, 160 );
				// Animation 0 runs until done, and only then does the still frame appear in the
				// centre of the 128x160 screen.
				if ( GameState.animations[ 0 ].isDone() )
				{
					GameState.images[ 28 ].drawFrame( g, 0, 64, 80, 0 );
				}
				else
				{
					GameState.animations[ 0 ].advance();
				}
				break;

			case 11:
				if ( GameState.loadingState != 3 )
				{
					// Scales progress to frames 0 to 25; 3 of 12 loaded gives 25 * 3 / 12 = 6. The
					// multiplication comes before the division so small ratios do not truncate to
					// 0.
					int progress = 25 * GameState.loadedCount / GameState.totalCount;
					GameState.images[ 22 ].drawFrame( g, progress, 64, 128, 0 );
				}
				break;

			case 13:
				GameState.drawLayer( g, 4, 0, 0 );
				break;

			case 14:
				GameState.drawLayer( g, 0, 0, 0 );
				break;

			case 15:
				GameState.drawMenuBackground( g );
				break;

			case 17:
				// The selected-slot checks run left to right, so slotStates is only indexed when
				// selectedSlot is between 0 and 16.
				if ( GameState.selectedSlot != -1
					&& GameState.selectedSlot < 17
					&& GameState.slotStates[ GameState.selectedSlot ] != -1 )
				{
					GameState.setCursor( 23, 21 );
					// Animation 2, started by updateSelection, is advanced from frame 1 before the
					// layer is drawn and from frame 0 after it, so both of its frames are stepped
					// on each paint while it runs.
					if ( GameState.hasTimer2
						&& !GameState.animations[ 2 ].isDone()
						&& GameState.animations[ 2 ].getFrame() == 1 )
					{
						GameState.animations[ 2 ].advance();
					}
				}

				GameState.drawLayer( g, 23, 0, 0 );
				if ( GameState.hasTimer2
					&& !GameState.animations[ 2 ].isDone()
					&& GameState.animations[ 2 ].getFrame() == 0 )
				{
					GameState.animations[ 2 ].advance();
				}

				for ( int slot = 0; slot < 8; slot++ )
				{
					// Locked slots (-1) get the lock sprite at their panel position. Slots equal
					// to slotA or slotB also get a marker, whose frame depends on whether the slot
					// is the selected one.
					if ( GameState.slotStates[ slot ] == -1 )
					{
						GameState.setCursor( 23, slot + 0 );
						GameState.images[ 47 ].drawFrame( g, 0, GameState.cursorX, GameState.cursorY, 0 );
					}

					if ( slot == GameState.slotA
						|| slot == GameState.slotB )
					{
						GameState.setCursor( 23, slot + 0 );
						GameState.images[ 9 ].setFrame( GameState.slotStates[ slot ] == -1 ? 1 : 0 );
						GameState.images[ 9 ].drawFrame( g, slot == GameState.selectedSlot ? 69 : 68, GameState.cursorX, GameState.cursorY, 0 );
					}
				}

				GameHelper.drawOverlays();
				break;

			case 19:
				GameHelper.drawTable( g );
				break;

			case 20:
			case 25:
				GameState.drawBottomBar( g );
				break;

			case 22:
				GameState.drawLayer( g, 8, 0, 0 );
				break;

			case 24:
				GameState.drawLayer( g, 35, 0, 0 );
				break;

			case 26:
				GameState.drawInfoScreen( g );
				break;

			case 27:
				GameState.drawLayer( g, 26, 0, 0 );
				GameState.beginClip();
				// The map bar is drawn twice under different clips: frame 1 left of mapX +
				// mapWidth and frame 0 right of it. The split point therefore shows how far the
				// bar is filled, and frame 2 marks mapX on top.
				GameState.setClip( 0, 0, GameState.mapX + GameState.mapWidth, 160 );
				GameState.images[ 13 ].drawFrame( g, 1, 0, GameState.mapY, 0 );
				GameState.setClip( GameState.mapX + GameState.mapWidth, 0, 128, 160 );
				GameState.images[ 13 ].drawFrame( g, 0, 0, GameState.mapY, 0 );
				GameState.endClip();
				GameState.images[ 13 ].drawFrame( g, 2, GameState.mapX, GameState.mapY, 0 );
				// The bound is inclusive, so lastMapItem is the index of the last item, not a
				// count.
				for ( int item = 0; item <= GameState.lastMapItem; item++ )
				{
					if ( GameState.mapItemVisible[ item ] )
					{
						GameState.images[ GameState.mapItemImage[ item ] ].drawFrame( g, GameState.mapItemFrame[ item ], GameState.mapItemX[ item ], GameState.mapItemY[ item ] - 1, 0 );
					}
				}
				break;

			case 28:
				GameState.drawLayer( g, 6, 0, 0 );
				break;

			case 30:
				GameState.drawSettings( g );
				break;

			case 31:
				GameState.beginClip();
				GameState.setClip( GameState.listX, GameState.listY, GameState.listW, GameState.listH - 1 );
				GameState.images[ 0 ].setFrame( 0 );
				int y = GameState.listOffset;
				int textId = 679;
				int item = 0;
				// textId only bounds the loop to 108 items (679 to 786); the text comes from
				// listItems by the parallel index item. The loop also stops once y moves past
				// listY + listScroll.
				while ( textId < 787
					&& y <= GameState.listY + GameState.listScroll )
				{
					short[] lines;
					// measure returns the line count in element 0, so an item's height is its
					// lines times line height plus spacing.
					int height = ( lines = GameState.images[ 0 ].measure( GameState.listItems[ item ], GameState.listW, false ) )[ 0 ]
						* ( GameState.images[ 0 ].getLineHeight() + GameState.images[ 0 ].getSpacing() );
					// Items whose bottom, plus one line of slack, lies above listY are skipped,
					// but their height still moves y on.
					if ( y + height + GameState.images[ 0 ].getLineHeight() >= GameState.listY )
					{
						GameState.images[ 0 ].drawItem( g, GameState.listItems[ item ], lines, 64, y, 0, -1, 1 );
					}

					y += height;
					textId++;
					item++;
				}

				GameState.endClip();
				if ( GameState.showUpArrow )
				{
					GameState.images[ 19 ].drawFrame( g, 7, 64, 138, 0 );
				}

				if ( GameState.showDownArrow )
				{
					GameState.images[ 19 ].drawFrame( g, 5, 64, 22, 0 );
				}
				break;

			case 32:
				GameHelper.drawOverlays();
				// The game screen is not redrawn in sub-state 112, nor in sub-states 62 and 63
				// once cursorCount reaches 2.
				if ( ( GameState.cursorKey != 63
					&& GameState.cursorKey != 62
					|| GameState.cursorCount < 2 )
					&& GameState.cursorKey != 112 )
				{
					GameHelper.drawGameScreen( g, true );
				}

				GameController.paintCursor( g );
				GameState.updateCursorBlink();
				// These sub-states paint without the hint cursor.
				if ( GameState.cursorKey == 112
					|| GameState.cursorKey == 61
					|| GameState.cursorKey == 63
					|| GameState.cursorKey == 62
					|| GameState.cursorKey == 82 )
				{
					break;
				}

				GameState.drawHintCursor();
				break;

			case 33:
				GameState.beginClip();
				GameState.setClip( 0, 0, 128, 160 );
				GameState.drawLayer( g, 32, 0, 0 );
				GameState.endClip();
				break;

			case 34:
				GameState.drawHelpScreen( g );
				break;

			case 35:
				GameState.beginClip();
				GameState.drawLayer( g, 33, 0, 0 );
				GameState.endClip();
				break;

			case 36:
				GameState.drawLayer( g, GameState.currentLayer, 0, 0 );
				if ( !GameState.animations[ 15 ].isDone() )
				{
					GameState.animations[ 15 ].advance();
				}

				GameHelper.drawOverlays();
				break;

			case 38:
				paintCursor( g );
				GameHelper.drawGameScreen( g, true );
				break;

			case 40:
				if ( GameState.pendingAction == -1 )
				{
					GameState.drawLayer( g, 43, 0, 0 );
				}

				GameHelper.drawOverlays();
				break;

			case 41:
				GameState.drawLayer( g, 24, 0, 0 );
				GameState.animations[ 25 ].advance();
				GameHelper.drawOverlays();
				// The game screen is drawn under this screen only when it was opened from the game
				// screen 32.
				if ( GameState.previousScreen == 32 )
				{
					GameHelper.drawGameScreen( g, false );
				}
				break;

			case 47:
				GameState.drawTitle( g );
				break;

			case 49:
				GameState.drawCredits( g );
				break;

			case 50:
				GameState.drawLayer( g, 10, 0, 0 );
				break;

			case 51:
				GameState.drawLayer( g, 12, 0, 0 );
				GameState.drawStatusBar( g );
				if ( GameState.isDiaryReady() )
				{
					short[] lines;
					lines = GameState.images[ 0 ].measureLines( GameState.textAt( 791 ), 100, 10 );
					GameState.images[ 0 ].drawItem( g, GameState.textAt( 791 ), lines, 64, 142, 0, -1, 3 );
				}
				break;

			case 52:
				GameState.drawDiary( g );
				break;

			case 53:
				GameState.updateDiaryPage();
				break;

			case 54:
				GameState.drawLayer( g, 5, 0, 0 );
				break;

			case 55:
				GameState.updateAchievements();
				break;

			case 57:
				GameState.drawCardsPage( g );
				break;

			default:
				break;
		}

		// Bit 8 of flags turns on the score list. In that case the hint arrows are skipped on
		// screen 19; without the bit they are always attempted.
		if ( ( GameState.flags & 8 ) != 0 )
		{
			drawScores( g );
			if ( GameState.currentScreen != 19 )
			{
				drawHintArrows( g );
			}
		}
		else
		{
			drawHintArrows( g );
		}

		// blinkTime >> 8 counts phases; phases 2, 3 and 4 of every 5 show the prompt and phases 0
		// and 1 hide it.
		if ( ( GameState.flags & 4 ) != 0
			&& ( GameState.blinkTime >> 8 ) % 5 > 1 )
		{
			GameState.images[ 0 ].setFrame( GameState.currentScreen == 12 ? 2 : 0 );
			if ( GameState.currentScreen != 46 )
			{
				short[] lines;
				lines = GameState.images[ 0 ].measure( GameState.textAt( 199 ), 120, false );
				GameState.images[ 0 ].drawItem( g, GameState.textAt( 199 ), lines, 64, 119, 0, -1, 17 );
			}
			else
			{
				GameState.images[ 0 ].drawText( g, GameState.textAt( 199 ), 64, 147, 17 );
			}
		}

		// paintScreen only sets each running banner's frame and advances it; timing and removal of
		// finished banners happen in updateAdBanners.
		if ( !GameState.noAds
			&& GameState.adBanners != null )
		{
			for ( int banner = 0; banner < GameState.adBanners.length; banner++ )
			{
				if ( GameState.adBanners[ banner ] != null
					&& !GameState.adBanners[ banner ].isDone() )
				{
					GameState.adBanners[ banner ].anim.setFrame( GameState.adFrames[ banner ] );
					GameState.adBanners[ banner ].advance();
				}
			}
		}
	}

	/**
	 * Stores tempData under record name "drtd". loadGameData calls this after writing its encoded
	 * stat into tempData.
	 */
	public static void loadDrRecord() {
		GameState.saveRecord("drtd", GameState.tempData);
	}

	/**
	 * With difficulty other than 2, a new deck is built, shuffled and dealt row-major, four cards
	 * per row, into a 13x5 grid. A 52-card deck fills rows 0 to 12 exactly and leaves column 4 as
	 * newShortRow made it. Then, for every difficulty, the pile, slot layout and cursor are reset.
	 * With difficulty 2 the existing grid and deck are kept.
	 */
	public static final void initBoard() {
		if (GameState.difficulty != 2) {
                GameState.deckSize = 13 * 4;
                GameState.cardGrid = newShortGrid(13, 5);
                int suits = 4;
                int ranks = 13;
                int cardCount = 13 * 4;
                GameState.deck = GameState.buildDeck(13 * 4, 0, ranks, 4);
                GameHelper.shuffle(GameState.deck);
                int row = 0;
                int column = 0;

                for (int card = 0; card < GameState.deck.length; card++) {
                    GameState.cardGrid[row][column] = GameState.deck[card];
                    if (++column == 4) {
                        column = 0;
                        row++;
                    }
                }

                // Only the last dealt card, row 12 column 3, is turned face up. hasKing records
                // whether its rank index is 12, the highest of the 13 ranks.
                GameState.cardGrid[12][3] =
					GameState.turnUp(GameState.cardGrid[12][3], true);
                GameState.hasKing = CardUtil.getRank(GameState.cardGrid[12][3]) == 12;
            }

		GameState.selectedCard = -1;
		GameHelper.onCardPlaced(8, -1);
		GameState.pileSize = 46;
		GameState.pile = readShortsAt(46, 0, 13, false);

		for (int slot = 0; slot < 13; slot++) {
			layoutPileSlot(slot);
		}

		// Uses the suit of the deck's last card, so the deck must be non-empty.
		GameState.setItemValue(46, 47,
				CardUtil.getSuit(GameState.deck[GameState.deck.length - 1]));
		GameState.cursorRow = 12;
	}

	/**
	 * Blanks lineCount consecutive text entries of currentLayer, starting at textBase and paired
	 * with slots from textOffset.
	 */
	public static void resetTexts() {
		for (int line = 0; line < GameState.lineCount; line++) {
			GameState.setText(GameState.currentLayer, GameState.textBase + line, "",
					GameState.textOffset + line);
		}
	}

	/**
	 * Reads from readBuffer at readPosition and then advances by one. readShortValue, readIntValue
	 * and readBoolArray share the same cursor, so reads must follow the order in which the data
	 * was written.
	 */
	public static byte readByte() {
		byte value = GameState.readByteAt(GameState.readBuffer, GameState.readPosition);
		GameState.readPosition++;
		return value;
	}

	/**
	 * A timer counts as set when its stored timestamp is nonzero; initTextScreen sets all 21 to
	 * the current time.
	 */
	public static boolean isTimerSet(final int n) {
		if (GameState.timers[n] != 0L) {
			return true;
		}
		return false;
	}

	/**
	 * A pos of -1 switches buffers but keeps readPosition, so reading carries on at the same
	 * offset in the new buffer.
	 */
	public static void setReadStream(byte[] buff, int pos) {
		GameState.readBuffer = buff;
		if (pos != -1) {
			GameState.readPosition = pos;
		}
	}

	/**
	 * Nothing is drawn when both hints are -1 or hints are disabled. Arrows sit 2 pixels from the
	 * bottom corners of the 128x160 screen. The left hint is right-aligned when its frame is 8,
	 * and the right hint is left-aligned when its frame is 0.
	 */
	public static final void drawHintArrows( Graphics g ) {
		if ( GameState.hintLeft == -1 && GameState.hintRight == -1 ) {
			return;
		}

		if ( !GameState.hintsEnabled ) {
			return;
		}

		if ( GameState.hintLeft != -1 ) {
			// The frame of image 11 is set once here, so the right hint drawn after it uses the
			// same setting.
			GameState.images[ 11 ].setFrame( 1 );
			GameState.images[ 11 ].drawFrame( g, GameState.hintLeft,
					GameState.hintLeft == 8 ? 128 - GameState.images[ 11 ].getWidth( GameState.hintLeft ) - 2 : 2,
					160 - GameState.images[ 11 ].getHeight( GameState.hintLeft ) - 2, 0 );
		}

		if ( GameState.hintRight != -1 ) {
			GameState.images[ 11 ].drawFrame( g, GameState.hintRight,
					GameState.hintRight == 0 ? 2 : 128 - GameState.images[ 11 ].getWidth( GameState.hintRight ) - 2,
					160 - GameState.images[ 11 ].getHeight( GameState.hintRight ) - 2, 0 );
		}
	}

	/**
	 * Any Throwable is caught and dropped, so a name with no store, or a store still open, just
	 * leaves things as they were.
	 */
	public static void deleteRecordStore(String storeName) {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (final Throwable t) {
		}
	}

	/**
	 * On the game screen, with hints allowed, image 30 loaded, a valid frame in animation 12 and
	 * no level loaded, it compares sliderY with a thumb offset taken from that frame's line offset
	 * plus 160. Below that offset the slider unlocks; otherwise, if not locked, the slider hint is
	 * shown. Animation 12 is then updated every call and has its target reset once done.
	 */
	public static final void updateSliders() {
		if (GameState.currentScreen == 32
				&& GameState.isHintAllowed(GameState.gameMode)
				&& GameState.images[30] != null
				&& GameState.animations[12].getFrame() != -1
				&& !GameState.levelLoaded) {
			final int v = GameState.animations[12].getFrame();
			final int thumb = GameState.images[30].getLineOffset(GameState.images[30].getIndex(v, 0)) + 160;
			if (GameState.sliderY > thumb) {
				if (GameState.sliderLocked) {
					GameState.sliderLocked = false;
				}
			} else if (GameState.isHintAllowed(GameState.gameMode)
					&& !GameState.sliderLocked) {
				GameController.setSliderHint(true);
			}
		}
		GameState.animations[12].update(GameState.animTime);
		if (GameState.animations[12].isDone()) {
			GameState.animations[12].setTarget(0, -1);
		}
		if (GameState.hasSlider2) {
			// The second slider gets a quarter of animTime, so it moves at a quarter of the speed
			// of the first.
			GameState.animations[14].update(GameState.animTime >> 2);
			if (GameState.animations[14].isDone()) {
				GameState.animations[14].setTarget(0, -1);
			}
		}
	}

	/**
	 * With forceHeight false, the face-down card frame is clipped to cardOverlap pixels, so a
	 * stacked face-down card shows only its top strip. beginClip and endClip bracket the change so
	 * the caller's clip is restored.
	 */
	public static void paintOverlayFrame(Graphics graphics,
										  int x,
										  int y,
										  boolean forceHeight) {
		GameState.beginClip();
		int w = GameState.images[5].getWidth(63);
		int h = GameState.images[5].getHeight(63);
		if (!forceHeight) {
			h = GameState.cardOverlap;
		}
		GameState.setClip(x, y, w, h);
		GameState.images[5].drawFrame(graphics, 63, x, y, 0);
		GameState.endClip();
	}

	/**
	 * Forwards to drawSlotSprite with the panel, item and active values.
	 */
	public static final void drawSlot( int panel, int item, boolean highlight, boolean active ) {
		GameState.drawSlotSprite( panel, item, false, active, false );
	}

	/**
	 * selected means selectedSlot lies in 0 to 16, and selectedState is 1 when that slot is locked
	 * (-1). Entries 17 to 19 of panel 23 show level name and attribute text ids for an unlocked
	 * selection, text 214 otherwise. Entry 20 shows the slot's percentage (a state of 75 gives
	 * "75%"), text 214 when locked, or an empty string with no selection. Button 6 is enabled only
	 * for an unlocked selection.
	 */
	public static void updateSelection() {
		boolean selected;
		int selectedState = (selected = GameState.selectedSlot != -1
				&& GameState.selectedSlot < 17)
				&& GameState.slotStates[GameState.selectedSlot] == -1 ? 1 : 0;
		GameState.setSlotFlags(23, 14, selected);
		GameState.setSlotFlags(23, 16, selected);
		GameState.setSlotFlags(23, 15, selected);
		GameState.setText(
				23,
				17,
				null,
				selected
						&& selectedState == 0 ? 41 + GameState.levelIndex[GameState.difficulty][GameState.selectedSlot]
						: 214);
		GameState.setText(
				23,
				18,
				null,
				selected
						&& selectedState == 0 ? 206 + GameState.levelAttr[GameState.levelIndex[GameState.difficulty][GameState.selectedSlot]]
						: 214);
		GameState.setText(
				23,
				19,
				null,
				selected
						&& selectedState == 0 ? 209 + GameState.levelAttr2[GameState.levelIndex[GameState.difficulty][GameState.selectedSlot]]
						: 214);
		GameState.setText(
				23,
				20,
				selected ? selectedState != 0 ? GameState.textAt(214)
						: GameState.slotStates[GameState.selectedSlot]
								+ "%" : "", 1);
		GameState.setText(23,
				11,
				null,
				60 + GameState.difficulty);
		GameController.setButtonState(true, selected
						&& selectedState == 0 ? 6 : -1, 8);
		if (selected) {
			GameState.setCursor(23, 0 + GameState.selectedSlot);
			// Starts the two-frame animation 2 that paintScreen's case 17 steps around the layer
			// draw.
			GameState.animations[2].start(0, 1, true);
		}
	}

	/**
	 * Screens 12 and 29 switch with false and every other screen with true.
	 */
	public static final void setFlagOrSwitch( int screen ) {
		if ( screen == 12 || screen == 29 ) {
			GameState.switchDisplay( screen, false );
		} else {
			GameState.switchDisplay( screen, true );
		}

	}

	/**
	 * Counts how many of flags 0 to 2 GameHelper.isCardFlagged reports for value, so the result is
	 * 0 to 3.
	 */
	public static final int countMatchingLevels(int value) {
		int count = 0;

		for (int flag = 0; flag < 3; flag++) {
			if (GameHelper.isCardFlagged(value, flag)) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Same count as countMatchingLevels but over flags 3 to 5, again 0 to 3.
	 */
	public static final int countMatchesHigh(int value) {
		int count = 0;

		for (int flag = 3; flag < 6; flag++) {
			if (GameHelper.isCardFlagged(value, flag)) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Copies each listed block from store "/10" through writeSlotData. On success the store is
	 * closed after the loop; on failure the close is tried again and its own error ignored.
	 */
	public static final void saveSlots( short[] slots )
	{
		try
		{
			// Failures are only printed; the store is closed either way.
			GameState.openStore( "/10" );
			for ( int i = 0; i < slots.length; i++ )
			{
				// Entries of -1 or below are skipped, so a short array can carry gaps.
				if ( slots[ i ] > -1 )
				{
					byte[] data = GameState.readBlock( slots[ i ] );
					new StringBuffer().append( "s_pack_lastDataReadMimeType: " ).append( GameState.lastMimeType );
					GameState.writeSlotData( data, GameState.lastMimeType, slots[ i ] );
				}
			}

			GameState.closeStore();
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			try
			{
				GameState.closeStore();
			}
			catch ( Throwable ignored )
			{
			}
		}
	}

	/**
	 * The grid's first rows are replaced by newShortRow(columns), so the initial cell values come
	 * from that helper rather than Java's zero fill.
	 */
	public static final short[][] newShortGrid(int rows, int columns) {
		short[][] grid = new short[rows][columns];

		for (int row = 0; row < rows; row++) {
			grid[row] = GameState.newShortRow(columns);
		}

		return grid;
	}

	/**
	 * Reads a record laid out as a short stat, a byte level count, then three bytes per level: id,
	 * passed and played. Bytes come from tempData at 0 or from saveData at savePosition. With
	 * showInfo, per-level text is built into statsText; otherwise the overall pass rate is
	 * encoded, written as a short at the start of tempData and saved through loadDrRecord. In both
	 * cases gameCount ends up as the read or encoded stat.
	 */
	public static void loadGameData( boolean fromTempData, boolean showInfo )
	{
		byte[] buff = fromTempData ? GameState.tempData : GameState.saveData;
		int pos = fromTempData ? 0 : GameState.savePosition;
		int percent = 0;
		int passedTotal = 0;
		int playedTotal = 0;
		setReadStream( buff, pos );
		GameHelper.startRound( 5 );
		int statValue = readShortValue();
		byte levelCount = readByte();
		StringBuffer buffer;
		(buffer = new StringBuffer()).append("\n");

		for (int level = 0; level < levelCount; level++) {
			byte levelId = readByte();
			byte passed = readByte();
			byte played = readByte();
			passedTotal += passed;
			playedTotal += played;
			if (showInfo) {
				if (played != 0) {
					// The percent is guarded against played being 0; passed 3 of played 4 gives
					// 75.
					percent = passed * 100 / played;
				}

				buffer.append("\n");
				buffer.append(GameState.textAt(levelId + 41));
				buffer.append(":\n");
				buffer.append(GameState.textAt(230)
						+ " " + played + "" + "\n");
				buffer.append(GameState.textAt(231)
						+ " " + percent + "%" + "\n");
			}
		}

		int percentAll = 0;
		if (playedTotal != 0) {
			// Totals are summed before dividing, so levels with 3 of 4 and 1 of 4 give 400 / 8 =
			// 50, not an average of per-level rates.
			percentAll = passedTotal * 100 / playedTotal;
		}

		if (showInfo) {
			GameState.statsText = buffer.toString();
		} else {
			statValue = CardUtil.encodeCount(2, percentAll);
			// Writing starts at offset 0 of tempData, so the two-byte stat overwrites what the
			// read came from when fromTempData was true.
			setWriteStream(GameState.tempData, 0);
			GameController.setFlag(5);
			writeShortIntoStream(statValue);
			loadDrRecord();
		}

		GameState.gameCount = statValue;
		new StringBuffer().append("").append(percentAll);
	}

	/**
	 * Chooses dialogs by unlock state of the current difficulty. If unlocked with a pending bet,
	 * it clears the bet and session and shows the bet text leading to screen 36. If unlocked
	 * without one, it shows the difficulty's text and goes to 45 once passedCount reaches betDelay
	 * and no bet is taken, else to 17. If locked, it issues two dialogs in order, leading to 18
	 * and then 17.
	 */
	public static void showStatusMessageFor() {
		new StringBuffer().append(
				"CountOfGamesPassed = " + GameState.passedCount
		).append(
				"  DelayOfMsgAboutBetOdfDay = " + GameState.betDelay
		);
		if ( GameHelper.isUnlocked( GameState.difficulty ) ) {
			if ( GameState.hasPendingBet ) {
				GameState.previousAction = 17;
				GameState.clearBetState();
				GameState.resetSession();
				String betText = CardUtil.getBetText();
				showDialog(betText, false, 36, true,
						true, 6, true, true);
				return;
			} else {
				String text =
						GameState.textAt(343
								+ GameState.difficulty);
				int action;
				if (!GameState.betTaken && GameState.passedCount >= GameState.betDelay) {
					action = 45;
				} else {
					action = 17;
				}
				showDialog(text, false, action, true, true, 6, true, true);
			}
		} else {
			String lockedText = GameState.textAt(331
					+ GameState.difficulty);
			showDialog( lockedText, false, 18, true, true, 6, true, true );
			String unlockText = GameState.textAt(337
					+ GameState.difficulty);
			showDialog( unlockText, false, 17, true, true, 6, false, true );
		}
	}

	/**
	 * Clears the undo count and sets the row, last-card and picked-card markers to -1, the value
	 * the rest of the code treats as none.
	 */
	public static void resetSelectionState() {
		GameState.undoCount = 0;
		GameState.lastCard = -1;
		GameState.selectedRow = -1;
		GameState.pickedCard = -1;
	}

	/**
	 * Forwards to showDialogEx, filling the extra parameters with false, -1 and true.
	 */
	public static final void showDialog( String text, boolean large, int nextScreen, boolean hasAction, boolean waitForInput, int screen, boolean hasImage, boolean canClose ) {
		GameState.showDialogEx( text, large, nextScreen, hasAction, waitForInput, screen, hasImage, false, canClose, -1, true );
	}

	/**
	 * writeCount counts bytes written since the last setWriteStream, so each short adds 2 to both
	 * it and writePosition.
	 */
	public static void writeShortIntoStream(int value) {
		GameState.writeShort(GameState.writeBuffer, GameState.writePosition, value);
		GameState.writePosition += 2;
		GameState.writeCount += 2;
	}

	/**
	 * Tests one bit of the flag bytes stored from offset 33 of dataBuffer; index 0 with bit 3
	 * tests dataBuffer[33] & 8.
	 */
	public static boolean hasFlag(int index, int bit) {
		if ((GameState.dataBuffer[index + 33] & 1 << bit) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the item's rect to the panel entry's top-left corner, keeping the item's own width and
	 * height.
	 */
	public static void drawCenteredAt(int item, int panel, int entry) {
		GameState.setCursor(panel, entry);
		GameState.setItemRect(item, GameState.cursorX, GameState.cursorY,
				GameState.getItemWidth(item), GameState.getItemHeight(item));
	}

	/**
	 * Does nothing while fewer rows are visible than there are slots. Each slot's enabled flag
	 * follows isValidText, and valid slots are refreshed at their panel entries. In single mode
	 * focusIndex is 1 only for the selected slot. Otherwise focusTicks changes parity so that,
	 * after each valid slot, it is odd exactly when that slot is the selected one; drawScores
	 * reads this parity.
	 */
	public static final void updateHighlights() {
		if (GameState.visibleCount < GameState.slotCount) {
			return;
		}
		for (int i = 0; i < GameState.slotCount; ++i) {
			final boolean flag = isValidText(i);
			GameState.setSlotFlags(GameState.listPanel, GameState.listBase + i, flag);
			if (flag) {
				GameState.setCursor(GameState.listPanel,
						GameState.listBase + i);
				if (GameState.isSingleMode) {
					GameState.focusIndex = ((i == GameState.selectedSlot) ? 1 : 0);
				} else if (GameState.focusTicks % 2 == 0) {
					if (i == GameState.selectedSlot) {
						++GameState.focusTicks;
					}
				} else if (i != GameState.selectedSlot) {
					--GameState.focusTicks;
				}
				GameState.updateItem(GameState.listPanel,
						GameState.listBase + i);
			}
		}
	}

	/**
	 * Turns every card in the array face up in place.
	 */
	public static final void normalizeAll(short[] cards, boolean faceUp) {
		for (int card = 0; card < cards.length; card++) {
			cards[card] = GameState.turnUp(cards[card], true);
		}
	}

	public static final void drawCellAt(int x, int y, int w, int h) {
		GameState.drawCell( x, y, w, h, 2, 0 );
	}

	/**
	 * Starts move slot animation used by handleInput; state 66 waits for isMoveDone(0) before
	 * placing the card.
	 */
	public static final void moveCard(int fromX, int fromY, int toX, int toY, int card, boolean fromPile) {
		GameState.startMove( fromX, fromY, toX, toY, card, fromPile, 2, 0 );
	}

	/**
	 * Treats queue as a stack of up to 2000 entries addressed modulo 2000. The count is
	 * decremented before indexing, and the vacated entry is reset to 0. queueCount must be above 0
	 * when called.
	 */
	public static final short popCardFromQueue() {
		short value = GameState.queue[ --GameState.queueCount % 2000 ];
		GameState.queue[ GameState.queueCount % 2000 ] = 0;
		return value;
	}

	/**
	 * Places pile slot index at its panel-46 entry, shifted down by cardOverlap and sized to the
	 * HUD cell.
	 */
	public static void layoutPileSlot(int index) {
		GameState.setCursor(46, index + 0);
		GameState.setItemRect(index, GameState.cursorX, GameState.cursorY + GameState.cardOverlap, GameHelper.getHudWidth(), GameHelper.getHudValue());
	}

	/**
	 * dateCode packs day << 16, month << 12 and year in the low 12 bits. Calendar.MONTH is
	 * 0-based, so 0 to 11 fits the 4 bits between day and year.
	 */
	public static void updateDate() {
		GameState.dayOfMonth = (GameState.calendar = Calendar.getInstance()).get(Calendar.DAY_OF_MONTH);
		GameState.month = GameState.calendar.get(Calendar.MONTH);
		GameState.year = GameState.calendar.get(Calendar.YEAR);
		GameState.dateCode = GameState.dayOfMonth << 16 | GameState.month << 12
				| GameState.year;
		CardUtil.setMonth(GameState.month);
	}

	/**
	 * Every value except -1 counts as present, including other negative codes.
	 */
	public static final boolean hasValue( int index ) {
		if ( index != -1 ) {
			return true;
		}

		return false;
	}

	/**
	 * Draws overlays, then clips to entry 25 of panel 61. Only when eventType equals eventTarget
	 * is the event's layer drawn: type -6 at the origin, type -5 at entry 24. The layer index is
	 * the level slot after eventIndex plus 61.
	 */
	public static final void paintCursor( Graphics g ) {
		GameHelper.drawOverlays();
		GameState.beginClip();
		GameState.setCursor( 61, 25 );
		GameState.setClip( GameState.cursorX, GameState.cursorY, GameState.cursorW, GameState.cursorH );
		if ( GameState.eventType == GameState.eventTarget )
		{
			switch ( GameState.eventType )
			{
				case -6:
					GameState.drawLayer( g, GameState.levelSlots[ GameState.eventIndex + 1 ] + 61, 0, 0 );
					break;

				case -5:
					GameState.setCursor( 61, 24 );
					GameState.drawLayer( g, GameState.levelSlots[ GameState.eventIndex + 1 ] + 61, GameState.cursorX, GameState.cursorY );
					break;

				default:
					break;
			}
		}

		GameState.endClip();
	}

	/**
	 * adPending is set true and then cleared by any banner still running, so it ends true only
	 * when no banner is active. Finished banners are set to null and dropped from later passes.
	 * handleHintPress and clearUnusedAndScroll check this flag.
	 */
	public static final void updateAdBanners() {
		if ( GameState.noAds || GameState.adBanners == null ) {
			return;
		}
		GameState.adPending = true;
		for ( int i = 0; i < GameState.adBanners.length; ++i ) {
			if ( GameState.adBanners[ i ] != null ) {
				if ( !GameState.adBanners[ i ].isDone() ) {
					GameState.adPending = false;
					GameState.adBanners[ i ].update( GameState.animTime );
				} else {
					GameState.adBanners[ i ] = null;
				}
			}
		}
	}

	/**
	 * Moves the item to the entry's x and y at the entry's width, and stretches the height by the
	 * distance moved so the item's bottom edge stays put. An item at y 50 with height 20 under an
	 * entry at y 40 becomes y 40 with height 30, still ending at 70.
	 */
	public static void placeAt( int item, int panel, int entry ) {
		GameState.setCursor( panel, entry );
		int extraHeight;
		extraHeight = GameState.getItemY( item ) - GameState.cursorY;
		GameState.setItemRect( item, GameState.cursorX, GameState.cursorY, GameState.cursorW, extraHeight + GameState.getItemHeight( item ) );
	}

	/**
	 * A text counts only when it is non-null and does not begin with '!'.
	 */
	public static final boolean isValidText( int index ) {
		if ( GameState.texts[ index ] != null && GameState.texts[ index ].charAt( 0 ) != '!' )
		{
			return true;
		}

		return false;
	}

	/**
	 * Keeps the current pileCards as savedPile, sets the title text and overlay, then stamps all
	 * 21 timers with the current time so each reads as set.
	 */
	public static final void initTextScreen() {
		GameState.savedPile = GameState.pileCards;
		GameState.setText( 33, 1, GameState.titleText, 0 );
		CardUtil.setTitle( GameState.titleId );
		GameState.drawScreenOverlay( 1, 1, 0, -3, 3, 1, false, 0, 1 );
		drawSlot( 33, 2, false, true );
		for ( int timer = 0; timer < 21; timer++ ) {
			GameState.timers[ timer ] = System.currentTimeMillis();
		}
	}

	/**
	 * Takes two values from infoTable rows monthIndex and monthIndex + 8 at infoIndex. The third
	 * text is a rank for game modes below 12, a formatted time for modes 12 and 13, and empty
	 * otherwise. The item value scales infoIndex to a 0 to 9 range: index 4 of 12 gives 4 * 9 / 12
	 * = 3.
	 */
	public static void updateInfoStats() {
		GameState.infoFirst = GameState.infoTable[GameState.monthIndex][GameState.infoIndex];
		GameState.infoSecond = GameState.infoTable[GameState.monthIndex + 8][GameState.infoIndex];
		String text = "";
		if (GameState.gameMode < 12) {
			GameState.infoRank = GameState.rankTable[GameState.gameMode][GameState.infoIndex];
			text = text + GameState.infoRank;
		} else if (GameState.gameMode <= 13) {
			text = text + formatTime(GameState.timeLimits[GameState.infoIndex], true);
		}

		GameState.setText( 26, 2, GameController.formatNumber( GameState.infoTotal - GameState.infoFirst, true ), 0 );
		GameState.setText( 26, 3, GameController.formatNumber( GameState.infoFirst, true ), 1 );
		GameState.setText( 26, 4, text, 2 );
		GameState.setItemValue( 26, 1, GameState.infoIndex * 9 / GameState.infoCount );
	}

	/**
	 * Walks slots in order and draws those at or after scrollOffset that pass isValidText, until
	 * visibleCount rows are drawn. j counts drawn rows and picks each row's panel entry, so
	 * skipped slots leave no gaps. Does nothing while listFont is -1.
	 */
	public static final void drawScores(Graphics g) {
		if (GameState.listFont == -1) {
			return;
		}
		int j = 0;
		int i = 0;
		for (; i < GameState.slotCount
				&& j < GameState.visibleCount; i++) {
			if (GameState.getItemValue(i) >= GameState.scrollOffset
					&& GameLogic.isValidText(i)) {
				boolean hasLabel = false;
				if (GameState.scoreLabels[i] != null &&
						GameState.scoreLabels[i].length() > 0) {
					hasLabel = true;
				}
				String text = hasLabel
						? (GameState.texts[i].toString() + ": " + GameState.scoreLabels[i].toString())
						: GameState.texts[i].toString();
        GameState.setCursor(GameState.listPanel, GameState.listBase + j);
				if (GameState.currentScreen == 13
						|| GameState.currentScreen == 20
						|| GameState.currentScreen == 24
						|| GameState.currentScreen == 25
						|| GameState.currentScreen == 22
						|| GameState.currentScreen == 49
						|| GameState.currentScreen == 26) {
					if (i == GameState.selectedSlot) {
						// On screen 13, slot 3 gets the alternate selection bar while the first
						// zeroFlags entry is 0.
						if ((GameState.currentScreen == 13)
								&& (i == 3)
								&& (GameState.zeroFlags[0] == 0)) {
							GameState.overlayImages[8].drawFrame(g, 1, 0, GameState.cursorY, 0);
						} else {
							GameState.overlayImages[8].drawFrame(g, 0, 0, GameState.cursorY, 0);
						}
					}
				}
				// useAltIcon takes its icon frame from the focusTicks parity kept by
				// updateHighlights, ahead of every other frame rule.
				if (GameState.useAltIcon) {
					GameState.images[GameState.listFont].setFrame(GameState.focusTicks % 2 == 0 ? 1 : 0);
				} else if (GameState.currentScreen == 13
						&& (i == 3 || i == 4)) {
					GameState.images[GameState.listFont].setFrame(2);
				} else {
					GameState.images[GameState.listFont].setFrame(i == GameState.selectedSlot ? GameState.iconActive : GameState.iconInactive);
				}
				if ((i == 3) && (GameState.currentScreen == 13)) {
					GameState.drawTextWithIcon(
							g,
							GameState.images[GameState.listFont],
							text,
							35,
							GameState.cursorY + GameState.scoreOffset,
							35,
							60);
				} else {
					GameState.images[GameState.listFont].drawText(
							g,
							text,
							GameState.cursorX + GameState.scoreX,
							GameState.cursorY + GameState.scoreOffset,
							GameState.scoreAlign);
				}
				if ((GameState.currentScreen == 13) && (i == 3)) {
					// savedY stores where slot 3 of screen 13 was drawn.
					GameState.savedY = GameState.cursorY;
					LicenseCheck.drawIcon(
							g,
							GameState.images[16].getFrameAt(0, 0),
							126,
							GameState.cursorY,
							24);
				}
				if (i == GameState.selectedSlot) {
					if ((GameState.iconFrame != 16)
							&& (GameState.hasFocusMark)) {
						GameState.images[9].drawFrame(
								g,
								77,
								GameState.cursorX,
								GameState.cursorY,
								0);
					}
					if ((GameState.currentScreen == 17) || (GameState.currentScreen == 50) || (GameState.hasFocusMark)) {
						GameState.images[11].drawFrame(
								g,
								20,
								GameState.cursorX,
								GameState.cursorY,
								0);
					}
				}
				j++;
			}
		}
		// No scroll arrows when everything occupied already fits.
		if (GameState.visibleCount >= GameController.countOccupied()) return;

		// For panels 4 and 35 the down arrow needs more items after the last examined slot, i - 1;
		// on other panels it is always drawn, below the last drawn row.
		if (((GameState.getItemValue(i - 1) < GameController.countOccupied() - 1) && (
				(GameState.listPanel == 4) || (GameState.listPanel == 35)))
				|| ((GameState.listPanel != 4) && (GameState.listPanel != 35))) {
			GameState.animations[29].setPosition(
					64,
					GameState.cursorY + GameState.cursorH + 2);
			GameState.animations[29].advance();
		}
		// For panels 4 and 35 the up arrow needs a positive scrollOffset; on other panels it is
		// always drawn, above the first row.
		if (((GameState.scrollOffset > 0) && ((GameState.listPanel == 4) || (GameState.listPanel == 35)))
				|| ((GameState.listPanel != 4) && (GameState.listPanel != 35))) {
			GameState.setCursor(
					GameState.listPanel,
					GameState.listBase);
			GameState.animations[28].setPosition(
					64,
					GameState.cursorY - 7);
			GameState.animations[28].advance();
		}
	}

	/**
	 * While lines remain and flag 6 is set, moves the current line one scrollStep per call,
	 * restarting timer 6 at 50 ms. On reaching the target it snaps exactly to scrollTarget and
	 * moves to the next line, and pendingScroll makes the next call clear pending state before
	 * stepping that line. It then updates sliders and handles leaving the screen or moving the
	 * column.
	 */
	public static void clearUnusedAndScroll() {
		if ((GameState.currentLine <= GameState.lineCount - 1) && (GameHelper.isFlagSet(6))) {
			if (GameState.pendingScroll) {
				GameState.clearPending();
				GameState.pendingScroll = false;
			}
			GameHelper.setTimer(6, 50L);
			GameHelper.onTick();
			GameState.scrollPos[GameState.currentLine] += GameState.scrollStep[GameState.currentLine];
			if (GameState.reachedScrollTarget()) {
				GameState.scrollPos[GameState.currentLine] = GameState.scrollTarget[GameState.currentLine];
				GameHelper.onTick();
				if (++GameState.currentLine < GameState.lineCount) {
					GameState.pendingScroll = true;
				}
			}
		}
		updateSliders();
		// The rest runs when a banner is no longer pending or the sub-state is not 62.
		if ((!GameState.adPending) && (GameState.cursorKey == 62)) {
			return;
		}
		GameState.scrollTimer = 0;
		GameController.setButtonState(true, 6, -1);
		if (!GameState.animations[15].isDone()) {
			GameState.animations[15].update(GameState.animTime);
		}
		if (GameState.bottomScreen == 18) {
			// The tab index is halved before the lock check.
			int tabIdx = GameState.getTabIndex(GameState.difficulty) >> 1;
			if (GameState.hasPendingBet) {
				requestScreen(GameState.previousAction, true, true);
			} else {
				// Falls back to screen 28 when the tab is locked or everything is solved;
				// otherwise returns to previousAction.
				GameState.switchDisplay((!GameState.isLevelLocked(tabIdx)) && (!GameState.isAllSolved())
						? GameState.previousAction
						: 28, true);
			}
			GameState.scrollRow = 0;
			GameState.scrollCol = 1;
		} else if (GameState.isKeyDown(1)) {
			// scrollCol stays within 1 to 3, and each key press resets scrollRow and redraws layer
			// 27 into the back buffer.
			if (GameState.scrollCol > 1) {
				GameState.scrollCol -= 1;
			}
			GameState.scrollRow = 0;
			GameState.drawLayer(
					GameState.backBuffer.getGraphics(), 27, 0, 0);
		} else if (GameState.isKeyDown(2)) {
			if (GameState.scrollCol < 3) {
				GameState.scrollCol += 1;
			}
			GameState.scrollRow = 0;
			GameState.drawLayer(
					GameState.backBuffer.getGraphics(), 27, 0, 0);
		}
	}

	/**
	 * Level ids 17 and up count as hard. The level's block from store "/1" is read as two-byte
	 * values into levelSlots; a trailing odd byte is dropped, so 10 bytes give 5 slots. Each -2
	 * entry counts toward levelCount, and non-hard levels take one off that count. The event
	 * cursor is then reset so paintCursor starts at the first event.
	 */
	public static final void loadLevel( int levelId )
	{
		GameState.isHardLevel = levelId >= 17;
		GameState.openStore( "/1" );
		GameState.iconData = GameState.readBlock( levelId + 18 );
		byte[] t;
		GameState.levelSlots = new short[ ( t = GameState.readBlock( levelId + 0 ) ).length / 2 ];
		GameState.levelCount = 0;
		GameState.levelOffset = 0;
		GameController.setButtonState( true, -1, 8 );
		for ( int j = 0; j < t.length / 2; j++ )
		{
			GameState.levelSlots[ j ] = GameState.readShortAt( t, j << 1 );
			if ( GameState.levelSlots[ j ] == -2 )
			{
				GameState.levelCount++;
			}
		}

		if ( !GameState.isHardLevel )
		{
			GameState.levelCount--;
		}

		GameState.closeStore();
		GameState.eventIndex = 0;
		GameState.levelY = 0;
		GameState.eventType = -1;
		GameState.eventTarget = -1;
		GameState.levelLoaded = true;
		GameState.levelFlag = false;
		GameState.eventA = -1;
		GameState.eventB = -1;
	}

	/**
	 * Formats seconds as m:ss, or h:mm:ss once an hour is reached, reusing one shared
	 * StringBuffer. 75 gives "1:15". 3725 gives "1:02:05" in long format. In short format seconds
	 * are dropped after the hours and the hour separator blinks: 3725 (odd seconds) gives "1 02",
	 * 3724 gives "1:02".
	 */
	public static final String formatTime( int seconds, boolean useShortFormat ) {
		if ( GameState.timeBuffer == null ) {
			GameState.timeBuffer = new StringBuffer();
		}

		GameState.timeBuffer.setLength( 0 );
		int minutes = 0;
		int hours = 0;
		if ( seconds >= 60 ) {
			minutes = seconds / 60;
			seconds %= 60;
		}

		if ( minutes >= 60 ) {
			hours = minutes / 60;
			minutes %= 60;
			GameState.timeBuffer.append( hours );
			GameState.timeBuffer.append( useShortFormat && seconds % 2 != 0 ? " " : ":" );
		}

		// Minutes are zero-padded only after an hour field, so 125 seconds gives "2:05", not
		// "02:05".
		if ( minutes < 10 && hours > 0 ) {
			GameState.timeBuffer.append( "0" );
		}

		GameState.timeBuffer.append( minutes );
		if ( hours == 0 || !useShortFormat ) {
			GameState.timeBuffer.append( ":" );
			if ( seconds < 10 ) {
				GameState.timeBuffer.append( "0" );
			}

			GameState.timeBuffer.append( seconds );
		}

		return GameState.timeBuffer.toString();
	}

	public static void setupInfoScreen() {
		// The map and index are reset unless returning from screen 33 with cursorKey2 other than
		// 12 or 13; the stats and title are refreshed either way.
		if ( GameState.previousScreen != 33 || GameState.cursorKey2 == 12 || GameState.cursorKey2 == 13 ) {
			GameState.infoPrevious = GameState.infoTotal;
			GameState.mapX = 0;
			// mapWidth starts at half of image 13's bar width, so the fill split begins at the
			// middle.
			GameState.mapWidth = ( GameState.mapFullWidth = GameState.images[ 13 ].getWidth( 2 ) ) >> 1;
			GameState.markerWidth = GameState.images[ 13 ].getWidth( 5 );
			GameState.setCursor( 26, 0 );
			GameState.mapY = GameState.cursorY + ( GameState.cursorH >> 1 );
			GameState.infoCount = GameState.infoTable[ GameState.monthIndex ].length;
			GameState.mapItemStart = 0;
			// Counts leading table entries not above infoTotal and stops at the first larger one,
			// so entries further on are not counted.
			for ( int item = 0; item < GameState.infoCount && GameState.infoTable[ GameState.monthIndex ][ item ] <= GameState.infoTotal; item++ ) {
				GameState.mapItemStart++;
			}

			GameState.infoIndex = 0;
			GameState.setSlotFlags( 25, 4, GameState.gameMode < 12 );
			GameState.updateInfoLayout();
		}

		updateInfoStats();
		GameState.setItemValue( 25, 1, GameState.gameMode != 12 && GameState.gameMode != 13 ? 9 : 10 );
		CardUtil.setTitle( 12 );
		readShortsAt( 26, 0, 1, false );
		GameState.infoNeedsRefresh = false;
	}

	/**
	 * Loads eight saved percentages in tiers. Slots 4 and 5 load only when slots 0 to 3 are all
	 * 100, and slots 6 and 7 only when 4 and 5 are 100; otherwise they stay locked at -1. The loop
	 * must run upward so each tier is loaded before it is checked.
	 */
	public static void loadDifficultyStats() {
		for (int slot = 0; slot < 8; slot++) {
			switch (slot) {
				case 0:
				case 1:
				case 2:
				case 3:
					GameState.slotStates[slot] = (byte) GameHelper.getSavedInt(GameState.difficulty, slot);
					break;
				case 4:
				case 5:
					if ((GameState.slotStates[0] == 100) && (GameState.slotStates[1] == 100) && (GameState.slotStates[2] == 100) && (GameState.slotStates[3] == 100)) {
						GameState.slotStates[slot] = (byte) GameHelper.getSavedInt(GameState.difficulty, slot);
					} else {
						GameState.slotStates[slot] = -1;
					}
					break;
				case 6:
				case 7:
					if ((GameState.slotStates[4] == 100) && (GameState.slotStates[5] == 100)) {
						GameState.slotStates[slot] = (byte) GameHelper.getSavedInt(GameState.difficulty, slot);
					} else {
						GameState.slotStates[slot] = -1;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Moves animation 4 by linear interpolation, one step per call, returning false while moving
	 * and true once animStep reaches animSteps. Multiplying before dividing lands the last step
	 * exactly on the end point: from 0 to 100 over 4 steps gives 25, 50, 75, 100. With animSteps 0
	 * or less it returns true at once without dividing.
	 */
	public static boolean stepAnimation() {
		if (GameState.animStep < GameState.animSteps) {
			GameState.animStep += 1;
			GameState.animX = GameState.animStartX
					+ GameState.animStep * (GameState.animEndX - GameState.animStartX)
					/ GameState.animSteps;
			GameState.animY = GameState.animStartY
					+ GameState.animStep * (GameState.animEndY - GameState.animStartY)
					/ GameState.animSteps;
			GameState.animations[4].setPosition(
					GameState.animX,
					GameState.animY);
			GameState.animations[4].update(GameState.animTime);
			return false;
		}
		return true;
	}

	/**
	 * writeCount always restarts at 0, while a pos of -1 keeps writePosition so writing continues
	 * at the same offset.
	 */
	public static void setWriteStream(byte[] buff, int pos) {
		GameState.writeBuffer = buff;
		if (pos != -1) {
			GameState.writePosition = pos;
		}

		GameState.writeCount = 0;
	}

	public static final void handleHintPress() {
		updateSliders();
		// Acts only when no banner is pending and key 18 is down. Once hintCount reaches hintTotal
		// it requests hintScreen instead of showing another hint.
		if (GameState.adPending && GameState.isKeyDown(18)) {
			if (GameState.hintCount == GameState.hintTotal) {
				requestScreen(GameState.hintScreen,
						true, GameState.hintFlag);
				return;
			}
			GameHelper.showHint();
		}
	}

	/**
	 * Stores the achievements data under record name "Achievements".
	 */
	public static final void loadAchievements() {
		GameState.saveRecord("Achievements", GameState.achievements);
	}

	/**
	 * Sets the last undoCount cards of selectedRow back to -1 and returns the undo stack's last
	 * entry: with 5 cards and undoCount 2, columns 4 and 3 are cleared. Returns -1 without changes
	 * when there is nothing to undo or the row holds fewer cards. undoCount itself is left as it
	 * was.
	 */
	public static int undoMove() {
		int count = GameState.countCardsInRow(GameState.selectedRow);
		if ((GameState.undoCount == 0) || (count - GameState.undoCount < 0)) return -1;
		for (int i = 0; i < GameState.undoCount; i++) {
			GameState.cardGrid[GameState.selectedRow][(count - 1 - i)] = -1;
		}
		GameState.lastCard = -1;
		return GameState.undoStack[(GameState.undoCount - 1)];
	}

	public static void updateResultText() {
		String payout = " (" + GameState.textAt(214) + ")";
		// The difficulty name gets the text 214 suffix when difficulty is above the value in
		// dataBuffer[32].
		GameState.setText(
				6,
				11,
				(GameState.textAt(60 + GameState.difficulty)) + (GameState.difficulty <= GameState.dataBuffer[32] ? "" : payout),
				0);
		GameState.setText(6, 12, GameState.textAt(219), 8);
		GameState.setText(
				6,
				16,
				" \\2" + GameState.bestScores[GameState.difficulty],
				10);
		GameState.setText(6, 13, GameState.textAt(220), 9);
		GameState.setSlotFlags(6, 12, true);
		GameState.setSlotFlags(6, 13, true);
		String time = " \\3" + (GameController.formatNumber(GameState.bestTimes[GameState.difficulty], true));
		GameState.setSlotFlags(6, 17, true);
		GameState.setText(6, 17, time, 11);
	}

	/**
	 * True only when row 12 has width 4, none of its face-up cards has a rank other than 12, and
	 * every row of the grid holds exactly four cards.
	 */
	public static final boolean isFinished()
	{
		if ( GameState.rowWidth( 12 ) != 4 )
		{
			return false;
		}

		for ( int i = 0; i < GameState.cardGrid[ 12 ].length; i++ )
		{
			if ( GameState.cardGrid[ 12 ][ i ] != -1 && GameHelper.isFaceUp( GameState.cardGrid[ 12 ][ i ] ) && CardUtil.getRank( GameState.cardGrid[ 12 ][ i ] ) != 12 )
			{
				return false;
			}
		}

		for ( int i = 0; i < GameState.cardGrid.length; i++ )
		{
			if ( GameState.countCardsInRow( i ) != 4 )
			{
				return false;
			}
		}

		return true;
	}

	// Walks from the probe cell in one of eight directions, collecting opposing cells until an own cell closes the line
	private static boolean checkDirection(int direction, int candidate) {
		// Direction 0 steps up (dy -1) and the numbering runs clockwise to 7, up-left; any other
		// number finds nothing.
		int dx;
		int dy;
		switch (direction) {
			case 0:
				dx = 0;dy = -1;
				break;
			case 1:
				dx = 1;dy = -1;
				break;
			case 2:
				dx = 1;dy = 0;
				break;
			case 3:
				dx = 1;dy = 1;
				break;
			case 4:
				dx = 0;dy = 1;
				break;
			case 5:
				dx = -1;dy = 1;
				break;
			case 6:
				dx = -1;dy = 0;
				break;
			case 7:
				dx = -1;dy = -1;
				break;
			default:
				return false;
		}
		boolean found = false;
		int x = GameState.probeX;
		int y = GameState.probeY;
		int opponent;
		if (candidate == GameState.probeRed) {
			opponent = GameState.probeBlue;
		} else {
			opponent = GameState.probeRed;
		}
		int flipped = 0;
		GameState.pathLength = 0;
		while (true) {
			x += dx;
			y += dy;
			// The 6x6 board reuses cardGrid indexed [x][y]. Leaving the board or reaching an empty
			// cell ends the line without a capture.
			if (!((x >= 0) && (x < 6) && (y >= 0) && (y < 6)) || GameState.cardGrid[x][y] == -1) {
				break;
			}
			if (GameState.cardGrid[x][y] == opponent) {
				if (GameState.recordPath) {
					GameState.pathCells[(GameState.pathCount++)] = ((byte) x);
					GameState.pathCells[(GameState.pathCount++)] = ((byte) y);
					GameState.pathLength += GameState.pathWeights[x][y];
				}
				flipped++;
				found = true;
			}
			// Reaching the candidate's own colour succeeds only if at least one opponent cell lay
			// in between; cells of any other value are stepped over.
			if (GameState.cardGrid[x][y] == candidate) {
				return found;
			}
		}
		// A failed line removes the x, y byte pairs it recorded, two per opponent cell, and zeroes
		// pathLength, so pathCells keeps only lines that succeeded.
		if (GameState.recordPath) {
			GameState.pathCount -= (flipped << 1);
			GameState.pathLength = 0;
		}
		return false;
	}

	/**
	 * Applies a pending screen request: sets currentScreen, clears flags, runs the screen's action
	 * and picks the layer for its group (16, 20, 24, or 0 for the rest). On screen 32 it then
	 * applies nextScreen as the new sub-state in cursorKey and reruns the action whenever the
	 * sub-state changes.
	 */
	public static final void handleScreenChange() {
		if (GameState.requestedScreen != GameState.currentScreen) {
			GameState.currentScreen = GameState.requestedScreen;
			GameState.flags = 0;
			GameHelper.runAction(GameState.currentScreen);
			int layer = 0;
			switch (GameState.currentScreen) {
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
					layer = 16;
					break;
				case 12:
					layer = 20;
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
					layer = 24;
					break;
				case 17:
				case 19:
				case 24:
				case 25:
				case 35:
					layer = 24;
					break;
				case 33:
					layer = 24;
					break;
				default:
					break;
			}
			GameController.setLayer(layer);
		}
		if (GameState.currentScreen == 32) {
			boolean newKey;
			// Sub-state 59 goes back: it pops the previous key from the five-entry ring
			// keyHistory. Each pop must match an earlier push, and only the last five keys are
			// kept; historyIndex 7 lands in slot 2.
			if (GameState.nextScreen == 59) {
				GameState.historyIndex--;
				GameState.nextScreen = GameState.cursorKey = GameState.keyHistory[GameState.historyIndex % 5];
				GameHelper.setFlag2(9);
				newKey = true;
			} else if (GameState.cursorKey != GameState.nextScreen) {
				GameState.keyHistory[GameState.historyIndex % 5] = (short) GameState.cursorKey;
				GameState.historyIndex++;
				GameState.cursorKey = GameState.nextScreen;
				GameHelper.setFlag2(9);
				newKey = true;
			} else {
				newKey = false;
			}
			if (newKey) {
				GameHelper.runAction(GameState.currentScreen);
			}
		}
	}

	/**
	 * Stores saveData under record name "dr".
	 */
	public static void readTextData() {
		GameState.saveRecord( "dr", GameState.saveData );
	}

	/**
	 * Lays out columns by rows HUD-sized cells evenly across the panel entry, numbered row-major
	 * from 0. The leftover width is split over columns - 1 gaps: width 100 with 4 cells of 20
	 * gives (100 - 80) / 3 = 6, a step of 26 and x offsets 0, 26, 52, 78. columns and rows must
	 * both be at least 2.
	 */
	public static final void drawGridLayout( int panel, int item, int columns, int rows ) {
		GameState.setCursor( panel, item );
		int width = GameHelper.getHudWidth();
		int height = GameHelper.getHudValue();
		int stepX = width + ( GameState.cursorW - GameHelper.getHudWidth() * columns ) / ( columns - 1 );
		int stepY = height + ( GameState.cursorH - GameHelper.getHudValue() * rows ) / ( rows - 1 );

		for ( int row = 0; row < rows; row++ ) {
			for ( int column = 0; column < columns; column++ ) {
				GameState.setItemRect( row * columns + column, GameState.cursorX + column * stepX, GameState.cursorY + row * stepY, width, height );
			}
		}
	}

	/**
	 * Returns hintRowValue, the row chosen with the select key in state 64.
	 */
	public static int getDeckCount() {
		return GameState.hintRowValue;
	}

	/**
	 * Checks availability against the current pileCards.
	 */
	public static final boolean isAvailable( int levelIndex, boolean flag ) {
		return GameState.checkAvailable( GameState.pileCards, levelIndex, flag );
	}

	/**
	 * Forwards first, second and count to readShortRange with fixed false and true.
	 */
	public static final short[] readShortsAt(int first, int second,
			int count, boolean flag) {
		return GameState.readShortRange( first, second, count, false, true );
	}

	/**
	 * Writes one byte at writePosition and adds 1 to both writePosition and writeCount.
	 */
	static void writeByte(int val) {
		GameState.writeByteAt(GameState.writeBuffer, GameState.writePosition, val);
		GameState.writePosition++;
		GameState.writeCount++;
	}

	/**
	 * Stores four values truncated to short at index to index + 3; target must have room for all
	 * four.
	 */
	public static final void putFourShorts(short[] target, int index, int first, int second, int third, int fourth) {
		target[index] = ((short) first);
		target[(index + 1)] = ((short) second);
		target[(index + 2)] = ((short) third);
		target[(index + 3)] = ((short) fourth);
	}

	/**
	 * Writes four bytes at writePosition and adds 4 to both writePosition and writeCount.
	 */
	public static void writeInt( int val ) {
		GameState.writeIntAt( GameState.writeBuffer, GameState.writePosition, val );
		GameState.writePosition += 4;
		GameState.writeCount += 4;
	}

	/**
	 * Plays only with sound on. Ids 11, 12, 23 and 30 all play as 22, and nothing starts while
	 * that id is still playing. The calling thread sleeps 100 ms before playback, and an
	 * interrupted sleep is only printed.
	 */
	public static void drawPlayer(int channel, int soundId, int loop, int priority) {
		if (!GameState.soundOn) {
			return;
		}
		if ((soundId == 11) || (soundId == 12)) {
			soundId = 22;
		}
		if (soundId == 23) {
			soundId = 22;
		}
		if (soundId == 30) {
			soundId = 22;
		}
		if (GameState.isSoundPlaying(soundId)) {
			return;
		}
		try {
			Thread.sleep(100L);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		SoundPlayer.play(channel, soundId, loop, 100, priority);
	}

	/**
	 * Reads four bytes at readPosition through readIntAt and moves the shared read cursor past
	 * them.
	 */
	public static int readIntValue() {
		int v = GameState.readIntAt(GameState.readBuffer, GameState.readPosition);
		GameState.readPosition += 4;
		return v;
	}

	/**
	 * Passes the grid's row count as the range's upper bound.
	 */
	public static void setHintIndex(int val) {
		GameState.setRange(0, GameState.cardGrid.length, val);
	}

	/**
	 * True once move slot 0, started by moveCard, has finished.
	 */
	public static final boolean isKeyPressed()
	{
		return GameState.isMoveDone( 0 );
	}

	/**
	 * Uses image 5 frame 0's width and a sixteenth of its height.
	 */
	public static void drawCenteredIcon( Graphics g, int x, int y ) {
		GameState.drawLayer2( g, x, y, GameState.images[ 5 ].getWidth( 0 ), GameState.images[ 5 ].getHeight( 0 ) >> 4, 0 );
	}

	/**
	 * Reads two bytes at readPosition through readShortAt and moves the shared read cursor past
	 * them.
	 */
	public static short readShortValue() {
		short value = GameState.readShortAt(GameState.readBuffer, GameState.readPosition);
		GameState.readPosition += 2;
		return value;
	}

	/**
	 * Returns the top card of a row, or -1 when the row is empty.
	 */
	public static short getLastCell(int rowIndex) {
		int count;
		if ((count = GameState.countCardsInRow(rowIndex)) > 0) {
			return GameState.cardGrid[rowIndex][count - 1];
		}
		return -1;
	}

	/**
	 * With recordPath off the probes leave pathCells and pathLength alone. Returns true at the
	 * first empty cell where red captures in some direction.
	 */
	public static boolean hasLegalMove() {
		GameState.recordPath = false;
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 6; j++) {
				if (checkCell(i, j)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Scores a blue probe without placing a piece: each capturing direction adds its pathLength to
	 * blueScore. pathLength only grows while recordPath is on, so with it off the score is
	 * unchanged even when the move is legal.
	 */
	public static boolean tryPlaceBlue(int x, int y) {
		if (GameState.cardGrid[x][y] != -1) {
			return false;
		}
		boolean found_path_total = false;
		GameState.probeX = x;
		GameState.probeY = y;
		for (int i = 0; i < 8; i++) {
			if (checkDirection(i, GameState.probeBlue)) {
				GameState.blueScore += GameState.pathLength;
				found_path_total = true;
			}
		}
		return found_path_total;
	}

	/**
	 * Same probe for red with no scoring; occupied cells return false at once.
	 */
	public static boolean checkCell(int x, int y) {
		if (GameState.cardGrid[x][y] != -1) {
			return false;
		}
		boolean found_path_total = false;
		GameState.probeX = x;
		GameState.probeY = y;
		for (int i = 0; i < 8; i++) {
			if (checkDirection(i, GameState.probeRed)) {
				found_path_total = true;
			}
		}
		return found_path_total;
	}

	/**
	 * Tests bit 9: 0x1FF gives true and 0x200 gives false.
	 */
	public static final boolean isFlagClear(int bytePair)
	{
		if ((bytePair >> 9 & 1) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * First fills indices 0 to 16 with themselves, then packs the numbers absent from
	 * CardDeck.values to the front in ascending order. Positions from count on keep their identity
	 * values: with values {2, 5} the front becomes 0, 1, 3, 4, 6 to 16, and indices[15] and [16]
	 * stay 15 and 16.
	 */
	public static final void initDeckIndices() {
		int count = 0;
		for (int i = 0; i < 17; i++) {
			CardDeck.indices[i] = i;
		}
		for (int i = 0; i < 17; i++) {
			if(! GameHelper.containsValue(i, CardDeck.values)) {
				CardDeck.indices[count++] = i;
			}
		}
	}

	/**
	 * The calling thread sleeps 100 ms, and the sound is stopped only if it is still active.
	 */
	public static void stopSoundWithDelay(int id) {
		try {
			Thread.sleep(100L);
		} catch (Exception e) {
			e.printStackTrace();
		}
		new StringBuffer().append("SSSSS- stopSound: ").append(id);
		if (GameState.isSoundActive(id)) {
			SoundPlayer.stop(id);
		}
	}

	/**
	 * Runs one step of the play state machine kept in cursorKey; nextScreen picks the following
	 * state, which handleScreenChange applies. State 64 handles navigation and choices. Sub-state
	 * 65 lifts a row's top card and starts its move, 78 does the same from the deck, and 66 waits
	 * for the move and places the card on the deck pile before returning to 64 or ending the game
	 * in 62 or 63.
	 */
	public static void handleInput() {
		int cardCount;
		switch (GameState.cursorKey) {
			case 62:
			case 63:
				GameHelper.handleTutorialInput();
				break;
			case 64:
				if (GameController.checkKey(3, 3)) {
					// Up and down move cursorRow through rows 0 to 6 with wrap-around and skip
					// empty rows. Rows 0 to 6 must hold at least one card, or the skip loop never
					// ends. Row 7 stands for the pile and is entered or left with keys 1 and 2,
					// with savedRow remembering where to return.
					if (GameState.cursorRow == 0) {
						GameState.cursorRow = 6;
					} else if (GameState.cursorRow < 7) {
						GameState.cursorRow -= 1;
					}
					for (;;) {
						if (GameState.cardGrid[GameState.cursorRow][0] != -1) break;
						if (GameState.cursorRow == 0) {
							GameState.cursorRow = 6;
						} else {
							GameState.cursorRow -= 1;
						}
					}
				} else if (GameController.checkKey(4, 3)) {
					if (GameState.cursorRow == 6) {
						GameState.cursorRow = 0;
					} else if (GameState.cursorRow < 7) {
						GameState.cursorRow += 1;
					}
					for (;;) {
						if (GameState.cardGrid[GameState.cursorRow][0] != -1) break;
						if (GameState.cursorRow == 6) {
							GameState.cursorRow = 0;
						} else {
							GameState.cursorRow += 1;
						}
					}
				} else if (GameController.checkKey(1, 3)) {
					if (GameState.cursorRow < 7) {
						GameState.savedRow = GameState.cursorRow;
						GameState.cursorRow = 7;
					}
				} else if (GameController.checkKey(2, 3)) {
					if (GameState.cursorRow == 7) {
						GameState.cursorRow = GameState.savedRow;
					}
				} else if (GameController.checkKey(5, 3)) {
					GameState.selectPressed = true;
					GameState.hintRowValue = GameState.cursorRow;
				}
				if (CardUtil.tryConsumeCredit()) {
					if ((GameState.lastTrigger)
							&& (GameState.progress < 7))
					{
						GameHelper.setCurrentCard(48, 0,
								GameState.progress, 3);
					}
				}
				else if (!GameState.levelLoaded
						&& GameHelper.isKeyPressed(1))
				{
					GameController.openMenu(false);
				}
				else if (GameHelper.isKeyPressed(2)
							&& CardUtil.canPlayHint())
				{
					// When no playable row is found or no legal move exists, the last move is
					// undone; otherwise a pause begins.
					if ((!isInputReady())
							|| (!GameHelper.hasLegalMove()))
					{
						GameState.undoLastMove();
					}
					else
					{
						GameHelper.beginPause();
					}
				}
				else if ((GameState.hintRowValue != -1)
						&& ((isAvailable(GameState.hintRowValue, false))
						|| (GameController.checkKey(5, 3))))
				{
					GameState.lastTrigger2 = false;
					if ((GameState.hintRowValue < 7)
							&& (GameState.countCardsInRow(GameState.hintRowValue) > 0))
					{
						short topCard = getLastCell(GameState.hintRowValue);
						int rankGap;
						// A gap of 1 or 12 from the deck pile's top rank makes the card playable;
						// with 13 ranks a gap of 12 joins the highest and lowest. Any other gap
						// undoes the last move.
						if ((rankGap = GameState.compareRanks(CardUtil.getRank(GameState.getTopCard(GameState.deckPile)) - CardUtil.getRank(topCard))) != 1
							&& rankGap != 12)
						{
							GameState.undoLastMove();
						}
						else
						{
							GameState.pickedRow = GameState.hintRowValue;
							GameState.nextScreen = 65;
						}
					}
				}
				// Turning a deck card happens when the pile row matches or select is pressed on
				// row 7, and the deck still has cards; the row flags of all 13 rows are cleared
				// first.
				if ( ( GameState.isRowMatch( GameState.pileCards, 7 ) || ( GameState.isKeyDown( 5 ) && GameState.hintRowValue == 7 ) )
					&& GameHelper.countCards( GameState.deck ) > 0 )
				{
					GameState.stateTimer = 0;
					GameState.stateCounter = 0;
					for ( int row = 0; row < 13; row++ )
					{
						GameState.rowFlags[ row ] = 0;
					}

					GameState.nextScreen = 78;
				}
				return;
			case 65:
				GameState.pickedCard = getLastCell(GameState.pickedRow);
				// The row's top cell is cleared before the move starts, so the lifted card exists
				// only in pickedCard until it is placed.
				GameState.cardGrid[GameState.pickedRow][(GameState.countCardsInRow(GameState.pickedRow) - 1)] = -1;
				moveCard(
						GameState.getItemX(GameState.pickedRow),
						GameState.getItemY(GameState.pickedRow),
						GameState.moveX, GameState.moveY,
						GameState.pickedCard, false);
				GameState.nextScreen = 66;
				return;
			case 66:
				if (GameState.isMoveDone(0)) {
					GameState.placeInSlot(GameState.deckPile,
							GameState.turnUp(GameState.pickedCard, true));
					// getNextCard equal to 65 marks a card lifted from a row, which counts as a
					// move; otherwise the card came from the deck.
					if (GameHelper.getNextCard() == 65) {
						GameHelper.updateStatus(2, false, false);
						GameState.moveCount++;
						GameHelper.onCardPlaced(3,
								GameState.pickedCard);
						GameHelper.setCurrentCard(48, 0,
								GameState.pickedRow, 3);
						drawSprite(-122, 0, 8,
								GameState.pickedRow, -1, false);
					} else {
						drawSprite(-121, 0, 8, 7, 1, true);
					}
					GameState.pickedCard = -1;
					// The game ends won (62) once moveCount reaches deckSize, or lost (63) when
					// the deck is empty and isInputReady finds no playable row.
					if (GameState.moveCount >= GameState.deckSize) {
						GameState.finishedFlag = true;
						GameHelper.onCardPlaced(7, -1);
						GameState.nextScreen = 62;
						return;
					}
					if ((GameHelper.countCards(GameState.deck) == 0)
							&& (!isInputReady())) {
						GameState.finishedFlag = true;
						GameHelper.onCardPlaced(7, -1);
						GameState.nextScreen = 63;
						return;
					}
					GameState.nextScreen = 64;
					return;
				}
				break;
			case 78:
				cardCount = GameHelper.countCards(GameState.deck);
				// Assumes the deck's cards fill its front, so the top card sits at index count -
				// 1.
				GameState.pickedCard = GameState.deck[(cardCount - 1)];
				GameState.deck[(cardCount - 1)] = -1;
				// The card flies from the deck to the pile's move target, or to slot 8's position
				// while the pile is still empty.
				moveCard(
						GameState.pileX,
						GameState.pileY,
						GameState.deckPile[0] !=
								-1 ? GameState.moveX : GameState.getItemX(8),
						GameState.deckPile[0] !=
								-1 ? GameState.moveY : GameState.getItemY(8),
						GameState.pickedCard, true);
				GameState.setDealStep(4);
				GameState.nextScreen = 66;
				return;
			default:
				break;
		}
	}

	// Finds the next row whose top card is one rank away from the deck pile's top card, resuming after the last hit
	public static final boolean isInputReady() {
		for (;;) {
			// position is the 1-based row number, and only rows past searchFrom are tried, so
			// repeated calls cycle through matches. If nothing is found after a nonzero
			// searchFrom, the scan restarts once from 0. With matches at rows 1 and 4 and
			// searchFrom 3, row 4 is returned (searchFrom becomes 5); the next call wraps and
			// returns row 1 (searchFrom 2). False means no row matches at all.
			GameState.sourceRow = -1;
			GameState.targetRow = -1;
			int position = 0;

			int deckRank = CardUtil.getRank(GameState.getTopCard(GameState.deckPile));
			int rankGap;
			for (int i = 0; i < GameState.cardGrid.length; i++) {
				position++;
				if (GameState.cardGrid[i][0] != -1) {
					if (position > GameState.searchFrom) {
						int count = GameState.countCardsInRow(i);
						if (((rankGap = GameState.compareRanks(deckRank - CardUtil.getRank(GameState.cardGrid[i][(count - 1)]))) == 1) || (rankGap == 12)) {
							GameState.foundRow = i;
							GameState.foundColumn = (count - 1);
							GameState.searchFrom = position;
							return true;
						}
					}
				}
			}
			if (GameState.searchFrom <= 0) break;
			GameState.searchFrom = 0;
		}
		return false;
	}

	/**
	 * On a non-empty row, resets the undo stack to that top card alone and records rowIndex as
	 * activeRow, while selectedRow comes from hintRowValue. An empty row returns false and changes
	 * nothing.
	 */
	public static boolean tryActivateRow(int rowIndex) {
		short cardIndex = GameState.getTopCard(GameState.rowCards[rowIndex]);
		if (cardIndex != -1) {
			GameState.undoCount = 0;
			GameState.undoStack[GameState.undoCount++] =
					((short) GameState.getTopCard(GameState.rowCards[rowIndex]));
			GameState.selectedRow = GameState.hintRowValue;
			GameState.activeRow = rowIndex;
			GameState.pendingFlag = false;
			return true;
		}
		return false;
	}

	/**
	 * A move is valid when the moving card is exactly one rank above the target and of the other
	 * colour. A black 6 onto a red 5 passes; a red 6 onto a red 5, or a black 7 onto a red 5,
	 * fails.
	 */
	public static boolean isValidMove(int movingCard, int targetCard) {
		int difference = CardUtil.getRank(movingCard)
				- CardUtil.getRank(targetCard);
		if (GameHelper.isRed(targetCard)) {
			if (!GameHelper.isRed(movingCard)
					&& difference == 1) {
				return true;
			}
		} else if (GameHelper.isRed(movingCard)
				&& difference == 1) {
			return true;
		}
		return false;
	}
}
