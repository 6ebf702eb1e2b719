/*
 * Keeps a game's shared state in static fields and provides the touch, drawing, selection and
 * calendar logic that works on it. Pointer callbacks record the touch position and flags; the
 * hit-test and selection methods read them against rectangles of four shorts (x, y, width, height)
 * that buildHitRects creates. Many methods call seekEventRead(group, entry) and then treat
 * cursorMoveX and cursorMoveY as that entry's position. The calendar methods move a day/month/year
 * cursor through advanceDay. rebuildEvents and appendEvent append dated records to the monthData
 * byte log and drop its oldest bytes to keep it under 990.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas whose instance only receives pointer events; all other state is static and shared by
 * every caller, so the methods depend on the order in which the game updates these fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static Sprite[] sprites;
	public static Entity[] menus;
	/**
	 * Holds x, y, width and height of the direction frame that selectCell chose, in that order.
	 */
	private static int[] indexTable;
	public static int multiplier2;
	public static boolean clickRequested;
	public static int scrollStep;
	public static int pageIndex;
	public static int cursorX3;
	public static short[] rectBuffer;
	public static boolean pressedFlag;
	public static int lastHoverX;
	public static int offsetY;
	public static int posY;
	public static boolean initialized;
	public static int bestTime;
	public static short[][] costTable;
	public static int[] columnOffsets;
	public static int[] rowOffsets;
	public static long[] timers;
	public static int resetCount;
	public static int levelWidth;
	public static int frameState;
	public static int lives2;
	public static int ammo;
	public static int endY;
	public static int columnCount;
	public static Image backBuffer;
	public static short[] cellFlags;
	public static int lastSelected;
	public static int lastValue;
	public static short[][] boardGrid;
	public static int selectedRow;
	public static byte[] achievementData;
	public static int currentSlot;
	public static int chainCount;
	private static int focusIndex3;
	private static boolean focusFlag;
	/**
	 * Ring of 2000 shorts; enqueueRect writes seven per call at queueCount modulo 2000, so new
	 * values overwrite the oldest.
	 */
	public static short[] eventQueue;
	public static int queueCount;
	/**
	 * oldState and oldMode keep the press position so pointerDragged can measure movement from it.
	 */
	private static int oldState;
	private static int oldMode;
	static int dragStartX;
	static int dragStartY;
	static boolean dragActive;
	static boolean dragActive2;
	static boolean dragEnded;
	static boolean exitRequested2;
	public static int lastTouchedRect;
	public static int candidateRect;
	static short[] activeKeys;
	static int hitIndex;
	public static boolean pointerPressedFlag;
	public static boolean pointerReleasedFlag;
	public static boolean dragCancelled;
	public static int hoverCol;
	private static int lastClickTime;
	public static int anchorIndex;
	public static boolean doubleClickDone;
	public static boolean targetHighlighted;
	private static int doubleClickDelay;
	public static int gridLeft;
	public static int gridTop;
	public static int gridOffset;
	public static String[] dayNames;
	public static boolean monthDirty;
	public static byte[] monthData;
	public static byte[] eventData;
	public static int barWidth;
	public static int eventCount;
	private static int minSpeed;
	private static int eventBase;
	public static int dropRate;
	public static int scanStart;
	public static byte offset;
	public static int attempts;
	public static int dialogIndex;
	public static int separatorPos;
	public static int eventLength;
	private static int yearDelta;
	public static int eventSrcPos;
	public static Calendar clock;
	static int savedLevelA;
	static int month;
	static int day;
	static int dateKey;
	static int savedScoreA;
	static int savedScoreB;
	static int savedScoreC;
	static int dayLimit;
	static int firstWeekday;
	static int weekColumn;
	private static int columnsPerRow;
	/**
	 * Indexed by month 0 to 11, as advanceDay and clearMonthDirty use it.
	 */
	static final byte[] daysInMonth;
	public static byte[][] labelData;
	public static int scrollOffset;
	static byte[] saveData;
	private static String[] customTexts;
	static int commandCode;
	static int cursorMoveX;
	static int cursorMoveY;
	static int spriteWidth;
	static int height;
	static int hintStep;
	static int cellState;
	private static int labelIndex;
	static int cellFlag;
	public static Graphics screenGraphics = null;
	static int frameTick;
	/**
	 * Square-root table used in selectCell; its indices always stay below 256 there.
	 */
	private static int[] loadedInts;

	/**
	 * Makes index the current slot. When both the old and new slots are valid, it computes the
	 * distance and one of eight directions between their positions, then places menus[4] and
	 * records that frame's bounds in indexTable.
	 */
	private static void selectCell(int index) {
		focusIndex3 = index;
		focusFlag = true;
		int newSlot = index;
		int previousSlot = currentSlot;
		currentSlot = newSlot;
		seekEventRead(6, 5 + currentSlot);
		chainCount = 1;
		resetCount = 0;
		int nextSlot = currentSlot;
		int previousSlot2 = previousSlot;
		if (previousSlot != -1 && nextSlot != -1) {
			// The old slot's position goes into frameState/lives2 and the new slot's into
			// ammo/endY, so each read must come before the next seekEventRead overwrites
			// cursorMoveX/Y.
			seekEventRead(6, previousSlot2 + 5);
			frameState = cursorMoveX;
			lives2 = cursorMoveY;
			seekEventRead(6, nextSlot + 5);
			ammo = cursorMoveX;
			endY = cursorMoveY;
			columnCount = 0;
			// distance between the two slots via a square-root lookup table, scaled down by 20
			int distSq;
			// Each branch shifts distSq right by an even amount 2k so the index stays below 256,
			// then shifts the table value by k-4, which fits a table of 16·√n. Example: dx 60, dy
			// 80 gives 10000, which reads loadedInts[156] >> 1, about 100, so levelWidth is about
			// 5. A negative distSq gives 0.
			levelWidth = ((distSq = (frameState - ammo) * (frameState - ammo) + (lives2 - endY) * (lives2 - endY)) >= 65536
					? distSq >= 16777216
					? distSq >= 268435456 ? distSq >= 1073741824 ? loadedInts[distSq >> 24] << 8 : loadedInts[distSq >> 22] << 7
					: distSq >= 67108864 ? loadedInts[distSq >> 20] << 6 : loadedInts[distSq >> 18] << 5
					: distSq >= 1048576 ? distSq >= 4194304 ? loadedInts[distSq >> 16] << 4 : loadedInts[distSq >> 14] << 3
					: distSq >= 262144 ? loadedInts[distSq >> 12] << 2 : loadedInts[distSq >> 10] << 1
					: distSq >= 256
					? distSq >= 4096 ? distSq >= 16384 ? loadedInts[distSq >> 8] : loadedInts[distSq >> 6] >> 1
					: distSq >= 1024 ? loadedInts[distSq >> 4] >> 2 : loadedInts[distSq >> 2] >> 3 : distSq >= 0 ? loadedInts[distSq] >> 4 : 0) / 20;
			Util.clearRects();
			int dy;
			int absDy = Math.abs(dy = lives2 - endY);
			int dx;
			int absDx;
			// nearX is 1 when |dy| < 2·|dx| and nearY is 1 when |dx| < 2·|dy|; both are 1 for a
			// near-diagonal move, e.g. |dx| 30 and |dy| 40 give 133 and 75, both below 200.
			int nearX = (absDx = Math.abs(dx = frameState - ammo)) != 0 ? absDy * 100 / absDx < 200 ? 1 : 0 : 0;
			int nearY = absDy != 0 ? absDx * 100 / absDy < 200 ? 1 : 0 : 0;
			// one of eight directions from the previous slot towards the new one
			int direction;
			// Directions run clockwise in screen coordinates: 0 up, 1 up-right, 2 right, 3
			// down-right, 4 down, 5 down-left, 6 left, 7 up-left. Example: the new slot 30 right
			// of and 40 above the old one gives absDx < absDy and nearX 1, so direction 1.
			if (ammo > frameState) {
				if (endY < lives2) {
					if (absDx < absDy) {
						direction = nearX != 0 ? 1 : 0;
					} else {
						direction = nearY != 0 ? 1 : 2;
					}
				} else if (absDx < absDy) {
					direction = nearX != 0 ? 3 : 4;
				} else {
					direction = nearY != 0 ? 3 : 2;
				}
			} else if (endY > lives2) {
				if (absDx < absDy) {
					direction = nearX != 0 ? 5 : 4;
				} else {
					direction = nearY != 0 ? 5 : 6;
				}
			} else if (absDx < absDy) {
				direction = nearX != 0 ? 7 : 0;
			} else {
				direction = nearY != 0 ? 7 : 6;
			}
			Entity cell = menus[4];
			int dirValue = direction;
			Entity cell1 = cell;
			cell.setValue(Entity.baseValue, 1);
			cell1.setValue(dirValue, -1);
			// The chosen frame's offset is added to menus[4]'s position so indexTable holds screen
			// coordinates.
			int frameIdx = sprites[2].frameIndexFor(direction, 0);
			indexTable[0] = menus[4].x + sprites[2].frameOffsetX(frameIdx);
			indexTable[1] = menus[4].y + sprites[2].frameOffsetY(frameIdx);
			indexTable[2] = sprites[2].frameWidth(frameIdx);
			indexTable[3] = sprites[2].frameHeight(frameIdx);
		}
		Util.resetCounters();
		GameLogic.reloadData();
		UiManager.showPanel(true, 2, 0);
	}

	/**
	 * Draws the marker of the current slot and marks every slot above the one stored in saveData[32].
	 */
	public static final void paintGrid(Graphics graphics) {
		// currentSlot -1 means no slot is selected, so no cursor is drawn; slot positions come
		// from entries 5 to 10 of group 6.
		if (currentSlot != -1) {
			seekEventRead(6, 5 + currentSlot);
			sprites[2].setFrame(0);
			Sprite cursorSprite = sprites[2];
			int cursorX = cursorMoveX;
			int cursorY = cursorMoveY;
			int drawX = cursorX;
			Graphics graphics1 = graphics;
			Sprite cursorSprite1 = cursorSprite;
			cursorSprite.drawAt(graphics1, 30, drawX, cursorY, 0, 0, 0);
		}
		paintFrame(graphics, 6, 0, 0);
		for (int slot = 0; slot < 6; slot++) {
			if (slot > saveData[32]) {
				seekEventRead(6, slot + 5);
				Sprite slotSprite = sprites[2];
				int drawX = cursorMoveX + 6;
				int drawY = cursorMoveY;
				int drawX2 = drawX;
				Graphics graphics1 = graphics;
				Sprite slotSprite1 = slotSprite;
				slotSprite.drawAt(graphics1, 65, drawX2, drawY, 0, 0, 0);
			}
		}
	}

	/**
	 * Stores the arguments in the fixed order flag, i5, i4, i3, i6, i2, i1, so a reader must take
	 * them in that same order.
	 */
	public static final void enqueueRect(int i1, int i2, int i3, int i4, int i5, int i6, boolean z1) {
		int flag = z1 ? 1 : 0;
		eventQueue[queueCount++ % 2000] = (short) flag;
		eventQueue[queueCount++ % 2000] = (short) i5;
		eventQueue[queueCount++ % 2000] = (short) i4;
		eventQueue[queueCount++ % 2000] = (short) i3;
		eventQueue[queueCount++ % 2000] = (short) i6;
		eventQueue[queueCount++ % 2000] = (short) i2;
		eventQueue[queueCount++ % 2000] = (short) i1;
		UiManager.markDirty(1, true);
		checkThresholds();
	}

	/**
	 * Returns four shorts per row for entries startRow to startRow+rows-1 of group count. Type 1
	 * takes its size from height/spriteWidth, type 0 from the sprite frame (height fixed at 30),
	 * and any other type gives 0 by 0. z1 centres the rectangle on the entry's position: at (100,
	 * 50) with size 40 by 30 it gives (80, 35, 40, 30).
	 */
	public static final short[] buildHitRects(int count, int startRow, int rows, boolean z1, boolean z2) {
		short[] rects = new short[rows << 2];
		// With z2 the array also becomes activeKeys, which popCellValue reads.
		if (z2) {
			activeKeys = rects;
		}
		for (int row = 0; row < rows; row++) {
			seekEventRead(count, startRow + row);
			int h1 = 0;
			int w1 = 0;
			if (commandCode == 1) {
				h1 = height;
				w1 = spriteWidth;
			} else if (commandCode == 0) {
				System.out.println("CONTROL_TYPE_SPRITE .....   ");
				if (sprites[hintStep].getFrameCount(cellState) > 0) {
					System.out.println(" 1111111111111 ");
					int[] box = new int[4];
					sprites[hintStep].getFrameBox(cellState, 0, box, 0);
					w1 = box[2];
					h1 = 30;
					System.out.println(new StringBuffer().append(" height  ").append(30).toString());
					if (!z1) {
						// Without centring, the frame box offset moves the stored top-left corner.
						cursorMoveX += box[0];
						cursorMoveY += box[1];
					}
				} else {
					System.out.println(" 2222222222222222 ");
					h1 = sprites[hintStep].frameHeight(cellState);
					w1 = sprites[hintStep].frameWidth(cellState);
				}
			}
			Util.buildRect(rects, row << 2, z1 ? cursorMoveX - (w1 >> 1) : cursorMoveX, z1 ? cursorMoveY - (h1 >> 1) : cursorMoveY, w1, h1);
		}
		return rects;
	}

	/**
	 * Clears hoverCol and records the press as both the current and the original position.
	 */
	protected final void pointerPressed(int mouseX, int mouseY) {
		System.out.println("here it is pointer pressed");
		System.out.println("hellooooooooooooooooooo 1111111");
		hoverCol = -1;
		if (bestTime == 30) {
			System.out.println("hello from new thing here");
			// In mode 30 the coordinates go to TouchHandler with x and y swapped and the new y
			// mirrored against 240.
			TouchHandler.press(mouseY, 240 - mouseX);
		}
		pointerPressedFlag = true;
		dragStartX = mouseX;
		oldState = mouseX;
		dragStartY = mouseY;
		oldMode = mouseY;
	}

	/**
	 * Marks the release; hoverCol 3 is set only here, and -1 on press and drag.
	 */
	protected final void pointerReleased(int mouseX, int mouseY) {
		System.out.println("pointer released");
		hoverCol = 3;
		if (bestTime == 30) {
			TouchHandler.release(mouseY, 240 - mouseX);
		}
		pointerReleasedFlag = true;
		dragStartX = mouseX;
		dragStartY = mouseY;
	}

	protected final void pointerDragged(int mouseX, int mouseY) {
		hoverCol = -1;
		if (bestTime == 30) {
			TouchHandler.drag(mouseY, 240 - mouseX);
		}
		dragStartX = mouseX;
		dragStartY = mouseY;
		int dx;
		int dy;
		// dragCancelled is cleared only when the drag has moved more than 2 pixels horizontally
		// and more than 4 vertically from the press point. A move from (100,100) to (105,103)
		// leaves it unchanged.
		if (Math.abs(dx = dragStartX - oldState) > 2 && Math.abs(dy = dragStartY - oldMode) > 4) {
			dragCancelled = false;
		}
	}

	public static boolean getTargetActive() {
		return dragActive;
	}

	public static boolean getDragActive() {
		return dragActive2;
	}

	public static boolean getMoveActive() {
		return dragEnded;
	}

	public static boolean getHitEnabled() {
		return exitRequested2;
	}

	/**
	 * The first tap on a rectangle highlights it and remembers it as candidateRect. A second tap
	 * on the same rectangle removes the highlight, sets doubleClickDone and returns true. Taps
	 * count only while dragActive is set and before a double click has completed.
	 */
	public static final boolean handleDoubleClick(int rect, boolean z1) {
		System.out.println("yes rect double clicked 1111");
		if (dragActive && !doubleClickDone) {
			if (candidateRect != -1 && rect == candidateRect) {
				if (targetHighlighted) {
					GameLogic.setHighlight(candidateRect, 0);
					targetHighlighted = false;
				}
				doubleClickDone = true;
				return true;
			}
			if (candidateRect != -1 && candidateRect != rect && targetHighlighted) {
				GameLogic.setHighlight(candidateRect, 0);
			}
			targetHighlighted = true;
			GameLogic.setHighlight(rect, 0);
			candidateRect = rect;
			anchorIndex = frameTick;
		}
		return false;
	}

	/**
	 * Returns true when the hit rectangle is newly touched, or touched again with z1 after
	 * doubleClickDelay ticks. The first repeat waits 1000 ticks and later repeats 350. It requires
	 * rectIndex to equal hitIndex.
	 */
	public static final boolean updateSelection(short[] rects, int rectIndex, boolean z1) {
		boolean changed = false;
		if (rectIndex == hitIndex && UiManager.hitTest(rects, rectIndex)) {
			if (z1 && lastTouchedRect != rectIndex) {
				doubleClickDelay = 1000;
			}
			if (lastTouchedRect != rectIndex || z1 && frameTick - lastClickTime >= doubleClickDelay) {
				if (lastTouchedRect == rectIndex) {
					doubleClickDelay = 350;
				}
				lastClickTime = frameTick;
				changed = true;
			}
			lastTouchedRect = rectIndex;
		}
		return changed;
	}

	public static final boolean hitTestRect(short[] rects, int i1) {
		if (rects == null) {
			return false;
		}
		int startX = dragStartX;
		int startY = dragStartY;
		int x2 = dragStartX;
		int y2 = dragStartY;
		int base = i1 << 2;
		short left = rects[base];
		short top = rects[base + 1];
		int right = rects[base] + rects[base + 2];
		int bottom = rects[base + 1] + rects[base + 3];
		int miss;
		if ((miss = x2 < left ? 0 : startX > right ? 0 : y2 < top ? 0 : startY > bottom ? 0 : 1) != 0 && !exitRequested2) {
			return true;
		}
		return false;
	}

	/**
	 * Tests the pointer against rectangle i1, at shorts i1·4 to i1·4+3, e.g. i1 2 starts at 8.
	 * Edges count as hits, and the result is always false unless exitRequested2 is set.
	 */
	public static final boolean hitTestRectEnabled(short[] rects, int i1) {
		if (exitRequested2 && rects != null) {
			int base = i1 << 2;
			int startX = dragStartX;
			int startY = dragStartY;
			int x2 = dragStartX;
			int y2 = dragStartY;
			short left = rects[base];
			short top = rects[base + 1];
			int right = rects[base] + rects[base + 2];
			int bottom = rects[base + 1] + rects[base + 3];
			boolean hit;
			return hit = x2 < left ? false : startX > right ? false : y2 < top ? false : startY <= bottom;
		}
		return false;
	}

	/**
	 * Scans from the last rectangle backwards, so when rectangles overlap the later one wins.
	 * Returns the rectangle number, not its short offset.
	 */
	public static int findHitIndex(short[] rects) {
		if (rects == null) {
			return -1;
		}
		for (int i1 = rects.length - 4; i1 >= 0; i1 -= 4) {
			if (UiManager.hitTest(rects, i1 >> 2)) {
				return i1 >> 2;
			}
		}
		return -1;
	}

	public static void clearRange(int i1, int i2, int i3) {
		for (int i4 = 0; i4 < i2 + 0; i4++) {
			UiManager.clearCell(i4, i3);
		}
	}

	/**
	 * Takes the last value off the selected row of boardGrid; the row must not be empty, which the
	 * first check ensures.
	 */
	public static boolean popCellValue(int i1) {
		if (boardGrid[selectedRow][0] != -1) {
			short[] cells;
			int last = GameLogic.lastIndex(cells = boardGrid[selectedRow]) - 1;
			short value = cells[last];
			cells[last] = -1;
			lastValue = value;
			// A value with bit 7 set is not moved. It is written back at lastIndex of the row,
			// which is read after the slot was cleared. The method then returns false.
			if (((value >> 7 & 1) == 1 && value != -1 ? 1 : 0) == 0) {
				int row = selectedRow;
				short[] keys;
				short keyA = (keys = activeKeys)[(row << 2) + 1];
				int row2 = selectedRow;
				int keyIndex = Util.findIndex(activeKeys, row2);
				// Starts the move from the row's entry in activeKeys, so buildHitRects must have
				// been called with z2 first.
				startTimedMove(keyA, keyIndex, keyA, keyIndex, lastValue, true, 6, 0);
				lastSelected = selectedRow;
				return true;
			}
			int row3 = selectedRow;
			int value2 = lastValue;
			short[] cells2;
			(cells2 = boardGrid[row3])[GameLogic.lastIndex(cells2)] = (short) value2;
		}
		return false;
	}

	private static void fillRow(Graphics graphics, int i1, int i2, int i3, int i4, int color) {
		graphics.setColor(color);
		// Covers a 320-pixel-wide band starting at y i2 with height i4.
		fillRectMirrored(graphics, 0, i2, 320, i4);
	}

	public static void clearMonthDirty() {
		// Takes one step back from dialogIndex once, and only when the current month has fewer
		// than 31 days.
		if (monthDirty && daysInMonth[month] < 31) {
			dialogIndex--;
			monthDirty = false;
		}
	}

	/**
	 * Draws seven weekday names 25 pixels apart, then the days from column firstWeekday in rows 22
	 * pixels apart, wrapping after column 6. Example: with firstWeekday 3, day 5 lands in column 0
	 * of the second row, at gridLeft, gridTop+22.
	 */
	public static final void paintCalendarGrid(Graphics graphics) {
		int rowIndex = 0;
		weekColumn = firstWeekday;
		int rowY = gridTop - gridOffset;
		for (int i = 0; i < 7; i++) {
			int colX = i * 25 + gridLeft;
			sprites[1].setFrame(1);
			sprites[1].drawText(graphics, dayNames[i], colX, rowY, 3);
		}
		for (int day1 = 1; day1 <= dayLimit; day1++) {
			int colX = weekColumn * 25 + gridLeft;
			int rowY2 = rowIndex * 22 + gridTop;
			if (day1 == day) {
				Sprite marker = sprites[19];
				int mx = weekColumn * 25 + gridLeft;
				int my = rowIndex * 22 + gridTop;
				int mx2 = mx;
				Graphics graphics1 = graphics;
				Sprite marker1 = marker;
				marker.drawAt(graphics1, 7, mx2, my, 3, 0, 0);
			}
			// Frame 2 marks the saved date (savedScoreA year, savedScoreB month, savedScoreC day),
			// frame 3 column 0, and frame 0 any other day.
			sprites[0].setFrame(savedScoreB == month && day1 == savedScoreC && savedLevelA == savedScoreA ? 2 : weekColumn == 0 ? 3 : 0);
			sprites[0].drawText(graphics, new StringBuffer().append("").append(day1).toString(), colX, rowY2, 3);
			if (++weekColumn == 7) {
				rowIndex++;
				weekColumn = 0;
			}
		}
	}

	/**
	 * Moves the day by delta through advanceDay and refreshes, resetting scrollOffset.
	 */
	public static void shiftMonth(int delta) {
		int amount = delta;
		scrollOffset = 0;
		dialogIndex += amount;
		new StringBuffer().append("m_nDayOffset = ").append(dialogIndex);
		advanceDay(amount);
		GameLogic.refresh();
	}

	public static void rebuildEvents() {
		Util.loadBuffer(monthData, 0);
		int baseLength;
		// Finds the last separator byte (equal to offset) at or below the log's base length; the
		// key read after it is the date of the last record.
		for (int i1 = baseLength = Util.getBaseOffset(); i1 > 0; i1--) {
			if (monthData[i1] == offset) {
				separatorPos = i1;
				break;
			}
		}
		byte[] data = monthData;
		int i1 = separatorPos + minSpeed;
		byte[] bs1 = data;
		int i2 = data[i1++] & 0xff | (bs1[i1++] & 0xff) << 8 | (bs1[i1++] & 0xff) << 16 | (bs1[i1] & 0xff) << 24;
		yearDelta = -1;
		// Steps back one day at a time until dateKey matches, so yearDelta ends as minus the
		// number of days since the last record. Example: two days gives -2, and one filler record
		// is written below.
		stepDate(-1);
		while (dateKey != i2) {
			yearDelta--;
			stepDate(-1);
		}
		int absYear;
		if (Math.abs(absYear = yearDelta) > 1) {
			int absYear2;
			// If the filler would push the log past 990 bytes, it either clears the store when the
			// filler alone would exceed it, or discards the oldest bytes by shifting later ones
			// down to scanStart.
			if (Math.abs(absYear2 = yearDelta) * dropRate + baseLength > 990) {
				int absYear3;
				if (Math.abs(absYear3 = yearDelta) * dropRate > 990) {
					Util.showText("dr");
					GameLogic.clearStore();
					monthData[10] = -1;
					monthData[9] = -1;
					return;
				}
				int count = 0;
				int scan = scanStart;
				while (true) {
					if (monthData[scan] == offset) {
						count++;
					}
					int absYear4;
					if (count > Math.abs(absYear4 = yearDelta)) {
						scan++;
						for (int k = scanStart; k < 1000 - scan; k++) {
							monthData[k] = monthData[k + scan];
						}
						for (int k = baseLength - 1; k > baseLength - scan; k--) {
							monthData[k] = 0;
						}
						baseLength -= scan + 1;
						break;
					}
					scan++;
				}
			}
			int pos = baseLength + 1;
			int absYear3;
			// Each filler record is dropRate bytes: separator, a byte of 235 - barWidth plus a
			// random 0..5, then the date key, for each missing day after the last record.
			for (int k = 0; k < Math.abs(absYear3 = yearDelta) - 1; k++) {
				stepDate(1);
				monthData[pos++] = offset;
				monthData[pos++] = (byte) (235 - barWidth + randomRange(0, 5));
				writeIntLE(monthData, pos, dateKey);
				pos += dropRate - 2;
				baseLength += dropRate;
			}
			Util.writeBuffer(monthData, 0);
			Util.setLength(baseLength);
		}
	}

	private static void stepDate(int delta) {
		advanceDay(delta);
		// Packs the date as day << 16 | month << 12 | year, the year in 12 bits; day 5, month 2,
		// year 100 gives 335972.
		dateKey = day << 16 | month << 12 | savedLevelA;
	}

	/**
	 * Appends a record after pos: separator, a byte from the big-endian 16-bit value at eventBase
	 * minus barWidth, eventLength, and then eventData[eventCount]·attempts payload bytes. It
	 * returns pos plus the payload size.
	 */
	public static int appendEvent(int pos) {
		int payload = eventData[eventCount] * attempts;
		// Example: pos 900, dropRate 6 and payload 100 reach 1007, over 990, so the bytes up to
		// the tenth separator after scanStart are discarded first.
		if (pos + dropRate + 1 + payload > 990) {
			int count = 0;
			int scan = scanStart;
			while (true) {
				if (monthData[scan] == offset) {
					count++;
				}
				if (count >= 10) {
					scan++;
					for (int k = scanStart; k < 1000 - scan; k++) {
						monthData[k] = monthData[k + scan];
					}
					for (int k = pos - 1; k > pos - scan; k--) {
						monthData[k] = 0;
					}
					pos -= scan + 1;
					break;
				}
				scan++;
			}
		}
		System.arraycopy(eventData, eventSrcPos, monthData, pos + dropRate + 1, payload);
		int idx = pos + 1;
		monthData[idx++] = offset;
		int value = eventData[eventBase + 1] & 0xff | (eventData[eventBase] & 0xff) << 8;
		monthData[idx++] = (byte) (value - barWidth);
		writeIntLE(monthData, idx, eventLength);
		return payload + pos;
	}

	public static void advanceDay(int delta) {
		int startDay = day;
		int newDate;
		// The year is taken from the low 12 bits of dateKey, so dateKey must be current before the
		// call.
		savedLevelA = (newDate = dateKey) & 0xfff;
		if ((day += delta) < 1) {
			if (--month < 0) {
				month = 11;
				savedLevelA--;
				// Calendar field 1 is the year, so the clock follows a month change that crosses
				// into another year.
				clock.set(1, savedLevelA);
			}
			day = daysInMonth[month] - (delta - (startDay - 1));
		} else if (day > dayLimit) {
			if (++month > 11) {
				month = 0;
				savedLevelA++;
				clock.set(1, savedLevelA);
			}
			day = delta - (daysInMonth[11] - startDay);
		}
		Hud.setMonth(month);
	}

	/**
	 * Fills the nine label controls of the current page; a label counts as set when its bit
	 * is set in the page's entry of achievementData.
	 */
	public static void loadLabels() {
		seekEventSetText(15, 4, null, pageIndex < 17 ? 41 + pageIndex : 144);
		for (int i1 = 0; i1 < 9; i1++) {
			int p1 = pageIndex;
			short stored;
			// Tests bit i1 of the 16-bit value at byte pageIndex·2; page 3, label 4 reads bytes 6
			// and 7 with mask 16.
			int flagSet = ((stored = readShort(achievementData, p1 << 1)) & 1 << i1) != 0 ? 1 : 0;
			// Entries i1+14 and i1+5 are each read, changed through cellFlag and related fields,
			// and then passed to seekEvent.
			seekEventRead(15, i1 + 14);
			cellFlag = flagSet != 0 ? 2 : 0;
			labelIndex = i1;
			customTexts[labelIndex] = buildMessage(i1, labelData[pageIndex]);
			seekEvent(15, i1 + 14);
			seekEventRead(15, i1 + 5);
			if (pageIndex < 17) {
				hintStep = 26;
				// On pages below 17 a set label gets its row number i1 / columnsPerRow and an
				// unset one gets 3. Later pages use frame i1 with flag 0 or 1.
				cellFlag = flagSet != 0 ? i1 / columnsPerRow : 3;
				cellState = 0;
			} else {
				hintStep = 26;
				cellFlag = flagSet != 0 ? 0 : 1;
				cellState = i1;
			}
			seekEvent(15, i1 + 5);
		}
		Hud.setWidth(25);
	}
}
