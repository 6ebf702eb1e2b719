/*
 * Static helpers for a set of card games and their menus, all working on the static fields of
 * GameState instead of objects of their own. One group keeps the saved data: the progress bytes
 * flagBytes (stored as record "pso"), the 16-bit achievement words in replayBuffer, and the diary
 * records "dr" and "drtd". Another loads and unloads sprite groups and data tables by asset
 * number, polls menu input and moves the list cursor. The per-game state machines (the memory and
 * pairs games, the intro, the level-complete sequence) step through state codes written to
 * focusCol. onCardPlaced updates move statistics that drawOverlays then tests against the label
 * table, so that each achievement unlocks once and queues a popup message.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameHelper {

	/**
	 * Save byte 25 is set to 1 only by markUnlocked. Any other value reads as locked, including
	 * the 0 that resetProgress writes.
	 */
	public static boolean isUnlocked() {
		if (GameState.flagBytes[25] == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Linear search that stops at the first match. An empty array gives false.
	 */
	public static boolean containsValue(int i, int[] is) {
		for (int i1 = 0; i1 < is.length; i1++) {
			if (is[i1] == i) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks game i1 of location i as complete by storing 100 in its int slot. getSavedInt reads
	 * the slot back and countLowCards turns the sum into a percentage. i1 must be 0 to 7: the
	 * block holds eight ints and the flag byte has eight bits.
	 */
	public static void setFlag(int i, int i1) {
		int i2;
		// Each i owns a 32-byte block of eight little-endian ints starting at offset 229; e.g. i =
		// 1, i1 = 2 writes at 229 + 32 + 8 = 269. The bit i1 in flagBytes[i + 30] mirrors that the
		// entry is set.
		SolitaireHelper.setOptionsTimer(i2 = 229 + (i << 3 << 2) + (i1 << 2), 100);
		GameState.flagBytes[i + 30] |= 1 << i1;
	}

	/**
	 * True when getSuit is below 2. updateMemoryGame uses it to pick animation 2 or 4 instead of 1
	 * or 3 for the picked cell.
	 */
	public static final boolean isSingleCard(int i) {
		if (SolitaireGame2.getSuit(i) < 2) {
			return true;
		}
		return false;
	}

	/**
	 * Reads what writeBytes wrote: a short length, then that many bytes. A length of -1 gives
	 * null, so an empty array written by writeBytes comes back as null, not as a zero-length
	 * array.
	 */
	public static byte[] readBytes() {
		short count;
		if ((count = ScreenRenderer.readShort()) == -1) {
			return null;
		}
		byte[] bs = new byte[count];
		for (int i = 0; i < count; i++) {
			bs[i] = ScreenRenderer.readByte();
		}
		return bs;
	}

	/**
	 * Bit i of save byte 28. runAction case 18 sets the bit for the selected location, and
	 * handleCheatInput row 2 sets all eight bits.
	 */
	public static boolean hasUnlockBit(int i) {
		if ((GameState.flagBytes[28] & 1 << i) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true when no payment is needed (non-zero gameMode), when a free roll at save offset
	 * 18 is left, or when enough unreserved credits remain. Credits are charged only if
	 * hasChanged, but the method still reports success without charging.
	 */
	public static boolean tryConsumeCredit() {
		if (GameState.bonusState != 0) {
			return true;
		}
		if (GameState.entryChanged) {
			return false;
		}
		int rolls = ScreenRenderer.readIntAt(18);
		// Each level owns two bytes in rawBytes and the bet is the odd one; e.g. selectedLevel 2
		// reads rawBytes[5].
		byte bet = GameState.rawBytes[(GameState.selectedLevel << 1) + 1];
		if (rolls > 0) {
			rolls--;
			SolitaireHelper.setOptionsTimer(18, rolls);
			return true;
		} else if (GameState.coinsSpent - GameState.arrowRight >= bet) {
			if (GameState.hasChanged()) {
				GameState.totalBet += bet;
				GameState.coinsSpent -= bet;
				// Runs only after the balance has really changed, so the limits are checked
				// against the charged value.
				GameState.checkCoinLimits();
			}
			return true;
		}
		return false;
	}

	/**
	 * seeds[i] holds the deadline set by setCooldown; e.g. setCooldown(8, 250L) at clock 1000
	 * gives 1250, and the result turns true from 1250 on. When hasTimestamp(i) is true, the stored
	 * time in levelSeeds replaces the clock.
	 */
	public static boolean isCooldownOver(int i) {
		long l;
		if (ScreenRenderer.hasTimestamp(i)) {
			l = GameState.levelSeeds[i];
		} else {
			l = System.currentTimeMillis();
		}
		if (l >= GameState.seeds[i]) {
			return true;
		}
		return false;
	}

	/**
	 * Only the first occurrence is replaced; e.g. ("a%sb%s", "%s", "X") gives "aX b%s" without the
	 * space. When s1 is empty, indexOf gives 0 and s2 is put in front. drawOverlays uses this to
	 * put the achievement argument in place of the playerName text.
	 */
	public static final String replaceFirst(String s, String s1, String s2) {
		int indexOf;
		if ((indexOf = s.indexOf(s1)) < 0) {
			return s;
		}
		StringBuffer buffer;
		(buffer = new StringBuffer(s)).delete(indexOf, indexOf
				+ s1.length());
		buffer.insert(indexOf, s2);
		return buffer.toString();
	}

	/**
	 * Reads the slot that setFlag writes, so a completed game reads 100. After resetProgress an
	 * untouched slot reads 0.
	 */
	public static int getSavedInt(int i, int i1) {
		int i2;
		// Same layout as setFlag: offset 229 + 32 * i + 4 * i1.
		return ScreenRenderer.readIntAt(i2 = 229 + (i << 3 << 2) + (i1 << 2));
	}

	/**
	 * Null and empty both write the length -1, which is the marker that readBytes, readCardGrid
	 * and writeCards share.
	 */
	public static void writeBytes(byte[] bs) {
		if (bs == null || bs.length == 0) {
			ScreenRenderer.writeShort(-1);
			return;
		}
		new StringBuffer().append("Write stack. Size = ").append(bs.length);
		ScreenRenderer.writeShort(bs.length);
		for (int i = 0; i < bs.length; i++) {
			ScreenRenderer.writeByte(bs[i]);
		}
	}

	public static void chooseRandomChallenge() {
		// Counts how many of the first canStartRound challenge slots (save bytes from 1230) are
		// already marked used.
		int i = 0;
		for (int i1 = 0; i1 < GameState.canStartRound; i1++) {
			if (GameState.flagBytes[i1 + 1230] == 1) {
				i++;
			}
		}
		// When every slot has been used once, all marks are cleared so the draw below can find a
		// free slot again.
		if (i == GameState.canStartRound) {
			for (int i1 = 0; i1 < GameState.canStartRound; i1++) {
				GameState.flagBytes[i1 + 1230] = 0;
			}
		}
		// Rerolls until it finds a slot not yet marked as used; the reset above guarantees at
		// least one free slot whenever endOfArea has canStartRound rows.
		do {
			GameState.previousScreen = GameState.randomRange(0,
					GameState.endOfArea.length);
		} while (GameState.flagBytes[1230 + GameState.previousScreen] == 1);
		GameState.flagBytes[1230 + GameState.previousScreen] = 1;
		// Rerolls the type until hasEntry accepts it; the range depends on the slot's kind:
		// below lives, from lives up to 17, or the full 0 to 17.
		do {
			switch (GameState.endOfArea[GameState.previousScreen][0]) {
			case 0:
				GameState.boardRows = GameState.randomRange(0,
						GameState.lives);
				break;
			case 1:
				GameState.boardRows = GameState.randomRange(
						GameState.lives, 17);
				break;
			case 2:
				GameState.boardRows = GameState.randomRange(0, 17);
				break;
			default:
				break;
			}
		} while (!GameState.hasEntry(GameState.boardRows));
		// The bet total is the minimum column (difficulty) plus a random number of steps of size
		// levelTwo, clamped to the range minimum to levelOne. E.g. minimum 100, maximum 500, step
		// 100: the draw bound is 400 / 100 + 1 = 5, so the result is 100 + 100 * r, and a value
		// above 500 would be cut back to 500. The step column must not be 0, since it divides
		// here.
		if ((GameState.levelTotal = GameState.endOfArea[GameState.previousScreen][GameState.difficulty]
				+ GameState.endOfArea[GameState.previousScreen][GameState.levelTwo]
				* GameState.randomRange(0,
						(GameState.endOfArea[GameState.previousScreen][GameState.levelOne] - GameState.endOfArea[GameState.previousScreen][GameState.difficulty])
								/ GameState.endOfArea[GameState.previousScreen][GameState.levelTwo] + 1))
				< GameState.endOfArea[GameState.previousScreen][GameState.difficulty]) {
			GameState.levelTotal = GameState.endOfArea[GameState.previousScreen][GameState.difficulty];
		} else if (GameState.levelTotal > GameState.endOfArea[GameState.previousScreen][GameState.levelOne]) {
			GameState.levelTotal = GameState.endOfArea[GameState.previousScreen][GameState.levelOne];
		}
		new StringBuffer().append("_m_nDayBetCounter: ").append(
				GameState.levelTotal);
		// The saved challenge records checksumKey at offset 1219 so that isSaveCurrent can later tell
		// whether this challenge belongs to the current save.
		SolitaireHelper.computeReward();
		SolitaireHelper.setOptionsTimer(1219, GameState.checksumKey);
		// The whole challenge is written before the single saveProgress call: the slot goes to
		// byte 1214, the game type to 1215, the bet as a short to 1216–1217, and bytes 466 and
		// 1218 are zeroed.
		GameState.flagBytes[466] = 0;
		GameState.flagBytes[1214] = (byte) GameState.previousScreen;
		GameState.flagBytes[1215] = (byte) GameState.boardRows;
		SolitaireGame2.writeShort(1216, GameState.levelTotal);
		GameState.flagBytes[1218] = 0;
		saveProgress();
	}

	/**
	 * Only the first 1210 bytes are checked, which leaves out the coin balance at 1210 and the
	 * challenge data after it. Bytes 1, 2 and 3 (the option toggles flipped by processInput) and
	 * byte 13 never count as progress.
	 */
	public static final boolean hasAnyProgress() {
		for (int i = 0; i < 1210; i++) {
			if (i != 13 && i != 3 && i != 1 && i != 2 && GameState.flagBytes[i] != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Written as one byte 1 or 0. readBoolean treats any non-zero byte as true.
	 */
	static void writeBoolean(boolean z) {
		ScreenRenderer.writeByte(z ? 1 : 0);
	}

	/**
	 * transitionTimer is the next write position in a ring of five; with transitionTimer 0 the index would be
	 * -1, so callers must only read after at least one write.
	 */
	public static final int getRecentValue() {
		return GameState.shortTable[(GameState.transitionTimer - 1) % 5];
	}

	public static final void onTick() {
		// queueSize cycles through 0 to 3; updatePopupBadge compares it with queueTail to detect a
		// queued popup.
		GameState.queueSize = ++GameState.queueSize % 4;
		// Drops focus when the current game has no entry or the tutorial (entryChanged) is
		// running, as runAction case 40 also does.
		if (!GameState.hasEntry(GameState.cursor) || GameState.entryChanged) {
			GameState.hasFocus = false;
		}
		GameState.releaseOwner(24);
		// The background enqueueMessageFull was given for the screen after the pages.
		SolitaireHelper.drawScreen(GameState.queueY);
		// Keeps the sound setting for showNextPopup, which restores soundOn from this copy.
		// clearPendingFlag clears it.
		GameState.soundWasOn = GameState.soundOn;
	}

	/**
	 * Moves the cursor by i (wrapping at both ends) and keeps lineWidth, the first visible row,
	 * so the cursor stays inside a window of visibleLines rows. The loop repeats until the cursor
	 * lands on a visible item, so at least one item must be visible or it never ends.
	 */
	private static void scrollCards(int i) {
		GameState.send(9, 0);
		do {
			// Stepping past the last row wraps to row 0 and puts the window back at the top.
			if ((GameState.cursorRow += i) >= GameState.musicState) {
				GameState.cursorRow = 0;
				GameState.lineWidth = 0;
			} else if (GameState.cursorRow < 0) {
				GameState.cursorRow = GameState.musicState - 1;
				if (SolitaireGame2.countOccupied() > GameState.visibleLines) {
					GameState.lineWidth = GameState
							.findRowStart(GameState.visibleLines);
				} else {
					GameState.lineWidth = 0;
				}
			} else if (i > 0) {
				if (GameState.countFilledBefore(GameState.cursorRow)
						- GameState.lineWidth >= GameState.visibleLines
						&& ScreenRenderer.hasText(GameState.cursorRow)) {
					GameState.lineWidth += i;
				}
			} else if (i < 0
					&& GameState.countFilledBefore(GameState.cursorRow) < GameState.lineWidth
					&& ScreenRenderer.hasText(GameState.cursorRow)) {
				GameState.lineWidth = GameState
						.countFilledBefore(GameState.cursorRow);
			}
		} while (!ScreenRenderer.hasText(GameState.cursorRow));
		// needsLayout makes the list redraw in refreshItems; pollInputAction clears it at the
		// start of each frame.
		GameState.needsLayout = true;
		ScreenRenderer.refreshItems();
	}

	public static void initLevel() {
		SolitaireGame2.drawEntry(-1, -1, 0, 0, 3, 2, false);
		ScreenRenderer.layoutEntry(11, 0, false, true);
		GameState.registerFrame(15);
		// 18 page tables come from chunks 49 to 66 of resource "/1". runAction case 55 releases
		// them together with owner 15, which is registered here.
		GameState.pageData = new byte[18][];
		GameState.openResource("/1");
		for (int i = 0; i < GameState.pageData.length; i++) {
			GameState.pageData[i] = GameState.getChunk(i + 49);
		}
		GameState.buildSprites();
		// startRound runs only for games numbered below 18.
		if (GameState.cursor < 18) {
			GameState.startRound();
		}
		// Positions on this build's 176x205 screen (the 128x160 build's were 8/120, 80 and 64, 37/142);
		// the page arrows as screen 53 has them.
		GameState.hudTop.setPosition(12, 102);
		GameState.bottomPanel.setPosition(164, 102);
		(GameState.topScrollbar = new Sprite(GameState.sprites[19], 0, 0))
				.setAnimation(0, -1);
		GameState.topScrollbar.setPosition(88, 20);
		(GameState.bottomScrollbar = new Sprite(GameState.sprites[19], 0, 0))
				.setAnimation(1, -1);
		GameState.bottomScrollbar.setPosition(88, 178);
		// Row height is measured as the vertical distance between frames 13 and 14 of layout 15,
		// so the list spacing follows the layout data.
		GameState.scrollPos = 13;
		GameState.loadFrame(15, 13);
		int startY = GameState.drawY;
		GameState.loadFrame(15, 14);
		GameState.rowHeight = GameState.drawY - startY;
		GameState.redrawPageList();
		SolitaireHelper.drawScreen(25);
	}

	/**
	 * Peeks the top of shuffleKeys and accepts it when isValidMove allows it on the foundation of
	 * its own suit. levelCount then becomes the suit plus 7 (e.g. suit 2 gives 9), and
	 * currentLevel becomes 12, which onCardPlaced accepts when it counts golfCombo for game 0. An
	 * empty deck peeks -1 and gives false.
	 */
	public static boolean tryAutoMove() {
		short[] deck;
		short card;
		if ((card = GameState.peek(deck = GameState.shuffleKeys)) != -1
				&& isValidMove(SolitaireGame2.getSuit(card), card)) {
			GameState.levelCount = (GameState.foundSlot = SolitaireGame2
					.getSuit(card)) + 7;
			GameState.currentLevel = 12;
			return true;
		}
		return false;
	}

	/**
	 * Compares with the int that chooseRandomChallenge saved at offset 1219.
	 */
	public static final boolean isSaveCurrent() {
		if (GameState.checksumKey == ScreenRenderer.readIntAt(1219)) {
			return true;
		}
		return false;
	}

	/**
	 * Drops the sound setting kept by onTick, so the next showNextPopup turns soundOn off.
	 */
	static final void clearPendingFlag() {
		GameState.soundWasOn = false;
	}

	/**
	 * Looks for two of the first four columns whose top cards share the same getSuit value,
	 * checking column pairs in a fixed order. hintTimer remembers which pair was found last, so
	 * repeated calls cycle through the matches. When no pair lies past hintTimer, the search
	 * restarts once from the beginning; it returns false only if a full pass from zero finds
	 * nothing.
	 */
	private static boolean findPairMove() {
		while (true) {
			// i numbers the pairs of non-empty columns in the order (0,1), (0,2), (0,3), (1,2),
			// (1,3), (2,3). Pairs up to hintTimer are skipped; e.g. with all columns filled and
			// hintTimer 2, checking starts at (0,3).
			int i = 0;
			for (int i1 = 0; i1 < 3; i1++) {
				if (GameState.board[i1][0] != -1) {
					for (int i2 = i1 + 1; i2 < 4; i2++) {
						if (GameState.board[i2][0] != -1) {
							i++;
							if (i <= GameState.hintTimer) {
								continue;
							}
							if (SolitaireGame2
									.getSuit(GameState.board[i1][GameState
											.stackCount(i1) - 1]) == SolitaireGame2
									.getSuit(GameState.board[i2][GameState
											.stackCount(i2) - 1])) {
								GameState.saveSlot = i1;
								GameState.dialogX = GameState.stackCount(i1) - 1;
								GameState.hintIndex = i2;
								GameState.dialogY = GameState.stackCount(i2) - 1;
								GameState.hintTimer = i;
								return true;
							}
						}
					}
				}
			}
			// When hintTimer is already 0, the pass just made covered every pair, so there is no
			// match.
			if (GameState.hintTimer <= 0) {
				return false;
			}
			GameState.hintTimer = 0;
		}
	}

	/**
	 * The face-up bit is bit 7; e.g. 0x85 is face up and 0x05 is not. -1 has every bit set, so it
	 * is excluded by name.
	 */
	public static final boolean isFaceUp(int i) {
		if ((i >> 7 & 1) == 1 && i != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a new four-byte array with every entry -1; the argument does not change the result.
	 */
	public static final byte[] newEmptyMask(int i) {
		byte[] bs = new byte[4];
		for (int i1 = 0; i1 < 4; i1++) {
			bs[i1] = -1;
		}
		return bs;
	}

	public static void updateButtons() {
		// i is 1 while a row is selected. It chooses the right soft-key target 6 and the filled-in
		// texts below.
		int i = GameState.cursorRow != -1 ? 1 : 0;
		SolitaireGame2.setScrollTargets(true, i != 0 ? 6 : -1, -2);
		// Rows 0 to 16 are games and show the detail elements. Row 17 and above, or no selection
		// at all, hide them and show element 21 instead.
		boolean z = GameState.cursorRow < 17;
		GameState.setVisible(5, 25, z);
		GameState.setVisible(5, 26, z);
		GameState.setVisible(5, 27, z);
		GameState.setVisible(5, 29, z);
		GameState.setVisible(5, 31, z);
		GameState.setVisible(5, 28, z);
		GameState.setVisible(5, 30, z);
		GameState.setVisible(5, 32, z);
		if (z) {
			GameState.setText(5, 26, null, i != 0 ? 41 + GameState.cursorRow
					: 27);
			// Each counter shows progress out of 3, e.g. "2/3". With nothing selected an empty
			// string is shown.
			GameState.setText(5, 28, i != 0 ? new StringBuffer().append(
					ScreenRenderer.countCompletedThree(GameState.cursorRow))
					.append("/").append(3).toString() : "", 0);
			GameState.setText(5, 30, i != 0 ? new StringBuffer().append(
					ScreenRenderer.countCompleted(GameState.cursorRow))
					.append("/").append(3).toString() : "", 1);
			GameState.setText(5, 32, i != 0 ? new StringBuffer().append(
					SolitaireGame2.countMatches(GameState.cursorRow))
					.append("/").append(3).toString() : "", 2);
		}
		GameState.setVisible(5, 21, !z);
		if (i != 0) {
			// The highlight widget is moved to the selected row's frame of layout 5 and plays
			// animation 0 once.
			GameState.loadFrame(5, 3 + GameState.cursorRow);
			GameState.widgets[2].setPosition(GameState.drawX, GameState.drawY);
			GameState.widgets[2].setAnimation(0, 1, true);
		}
	}

	public static void showOverlay(int i, boolean z, boolean z1) {
		GameState.widgets[14].setAnimation(i, -1, true);
	}

	public static void drawOverlays() {
		// Checks the nine achievement slots of the current game from 8 down to 0. In labelTable,
		// slot n holds a short kind at byte 4n and a short argument at byte 4n + 2; e.g. slot 3
		// reads bytes 12 and 14. In every case unlockAchievement comes last in the condition, so
		// the bit is set only when the test holds. It returns true only once, which is how each
		// message is queued once.
		for (int i = 8; i >= 0; i--) {
			int i1 = i;
			short kind = GameState.readShort(GameState.labelTable, i1 << 2);
			short arg = GameState.readShort(GameState.labelTable,
					(i1 << 2) + 2);
			String s = null;
			switch (kind) {
			case 0:
				// Games other than 14, 15 and 16 count as won when the removed-card count
				// soundState reaches the total selectY.
				if (GameState.cursor != 15 && GameState.cursor != 14
						&& GameState.cursor != 16
						&& GameState.soundState == GameState.selectY
						&& unlockAchievement(i1)) {
					s = GameState.getString2(583);
					break;
				}
				// Games 14, 15 and 16 use their own win tests: a best streak above statsLeft with
				// flagA for 14, findBestRun of 4 for 15, and flagA for 16.
				if ((GameState.cursor == 14
						&& GameState.statBestStreak > GameState.statsLeft && GameState.flagA
						|| GameState.cursor == 15
						&& SolitaireGame2.findBestRun(GameState.boxLeft, false) == 4
						|| GameState.cursor == 16 && GameState.flagA)
						&& unlockAchievement(i1)) {
					s = GameState.getString2(583);
				}
				break;
			case 1:
				if (GameState.golfCombo >= arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(632),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 5:
				// Labelled loop: each column is scanned up to stackCount. The first face-down card
				// ends with i3 = 0, and getting past the last column gives i3 = 1, so a board
				// whose columns are all empty also qualifies.
				if (GameState.board != null) {
					int i2 = 0;
					l2: while (true) {
						int i3;
						if (i2 < GameState.board.length) {
							int len = GameState.stackCount(i2);
							int i4 = 0;
							while (true) {
								if (i4 >= len) {
									i2++;
									continue l2;
								}
								if (!isFaceUp(GameState.board[i2][i4])) {
									i3 = 0;
									break;
								}
								i4++;
							}
						} else {
							i3 = 1;
						}
						if (i3 != 0 && unlockAchievement(i1)) {
							s = GameState.getString2(590);
						}
						break;
					}
				}
				break;
			case 6: {
				int i2 = 0;
				// Games other than 7 and 9 qualify when all four dealtRows start with a rank-0
				// card.
				if (GameState.cursor != 7 && GameState.cursor != 9) {
					for (int i3 = 0; i3 < 4; i3++) {
						if (SolitaireHelper.getRank(GameState.dealtRows[i3][0]) == 0) {
							i2++;
						}
					}
					if (i2 == 4 && unlockAchievement(i1)) {
						s = replaceFirst(GameState.getString2(598),
								GameState.playerName, new StringBuffer()
										.append("").append(arg).toString());
					}
					break;
				}
				// Game 9 counts rank-0 cards in slot 1 of eight rows and needs exactly arg of
				// them.
				if (GameState.cursor == 9) {
					for (int i3 = 0; i3 < 8; i3++) {
						if (SolitaireHelper.getRank(GameState.dealtRows[i3][1]) == 0) {
							i2++;
						}
					}
					if (i2 == arg && unlockAchievement(i1)) {
						s = replaceFirst(GameState.getString2(598),
								GameState.playerName, new StringBuffer()
										.append("").append(arg).toString());
					}
					break;
				}
				// Game 7 scans all 52 entries of shuffleKeys for rank 0 and needs exactly arg.
				for (int i3 = 0; i3 < 52; i3++) {
					if (SolitaireHelper.getRank(GameState.shuffleKeys[i3]) == 0) {
						i2++;
					}
				}
				if (i2 == arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(598),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			}
			case 8:
				if (GameState.cursor == 3 && GameState.lastY != -1
						&& GameState.foundationRank != -1
						&& SolitaireHelper.getRank(GameState.board[GameState.lastY][0]) == GameState.foundationRank
						&& unlockAchievement(i1)) {
					s = GameState.getString2(638);
					break;
				}
				// Game 6 qualifies when at least one rank reached four in rankCounts, which
				// onCardPlaced fills.
				if (GameState.cursor == 6) {
					int i2 = 0;
					for (int i3 = 0; i3 < 13; i3++) {
						if (GameState.rankCounts[i3] == 4) {
							i2++;
						}
					}
					if (i2 >= 1 && unlockAchievement(i1)) {
						s = GameState.getString2(638);
					}
				}
				break;
			case 11:
				if (GameState.specialMoveCount == 1 && unlockAchievement(i1)) {
					s = GameState.getString2(592);
				}
				break;
			case 12:
				if (GameState.roundTick <= 24
						&& GameState.soundState == GameState.selectY
						&& unlockAchievement(i1)) {
					s = GameState.getString2(585);
				}
				break;
			case 19:
				// Checking the bit first skips the 10 by 7 scan once this achievement is held.
				// Qualifies with 22 or fewer face-down cards.
				if (!checkFlag(GameState.cursor, i1)) {
					int i2 = 0;
					for (int i3 = 0; i3 < 10; i3++) {
						for (int i4 = 0; i4 < 7; i4++) {
							if (GameState.board[i3][i4] != -1
									&& !isFaceUp(GameState.board[i3][i4])) {
								i2++;
							}
						}
					}
					if (GameState.board != null && i2 <= 22
							&& unlockAchievement(i1)) {
						s = GameState.getString2(591);
					}
				}
				break;
			case 20:
				// One card short of the total with flagA set.
				if (GameState.selectY - GameState.soundState == 1
						&& GameState.flagA && unlockAchievement(i1)) {
					s = GameState.getString2(600);
				}
				break;
			case 21:
				if (GameState.boardState[0] == -1 && unlockAchievement(i1)) {
					s = GameState.getString2(602);
				}
				break;
			case 22:
				if (GameState.roundTick == 0 && GameState.soundState == arg
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(595),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 23:
				// targetValue is set to arg even when nothing unlocks.
				GameState.targetValue = arg;
				if (GameState.flagA && unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(601),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 24: {
				int i2 = 0;
				for (int i3 = 0; i3 < 4; i3++) {
					if (GameState.board[i3][0] == -1) {
						i2++;
					}
				}
				if (i2 == 4 && GameState.roundTick > 0
						&& unlockAchievement(i1)) {
					s = GameState.getString2(596);
				}
				break;
			}
			case 25:
				if (GameState.sameSuitStreak + 1 == arg
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(636),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 26:
				if (GameState.soundState == 2 && unlockAchievement(i1)) {
					s = GameState.getString2(605);
				}
				break;
			case 27: {
				int i2 = 0;
				for (int i3 = 0; i3 < 4; i3++) {
					if (GameState.board[i3][0] == -1) {
						i2++;
					}
				}
				if (i2 > 0 && GameState.roundTick > 0
						&& unlockAchievement(i1)) {
					s = GameState.getString2(597);
				}
				break;
			}
			case 28:
				// sameSuitStreak doubled must equal arg, e.g. a streak of 3 for arg 6.
				if (GameState.sameSuitStreak << 1 == arg
						&& unlockAchievement(i1)) {
					String s1;
					s = replaceFirst(s1 = replaceFirst(GameState.getString2(639),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString()),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 33:
				if (GameState.golfCombo >= arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(637),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 35: {
				int i2 = 0;
				for (int i3 = 0; i3 < 17; i3++) {
					if (GameState.board[i3][0] == -1) {
						i2++;
					}
				}
				if (i2 == arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(613),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			}
			case 36:
				if (GameState.sequenceLength >= arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(631),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 37:
				if (GameState.moveCount == 1
						&& (SolitaireGame2.getSuit(GameState.lastX) == 3 || SolitaireGame2
								.getSuit(GameState.lastX) == 2)
						&& unlockAchievement(i1)) {
					s = GameState.getString2(614);
				}
				break;
			case 38:
				if (GameState.statTime >= arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(633),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 41:
				if (GameState.roundTick < 96 - GameState.bonusPoints
						&& SolitaireHelper.getRank(GameState.lastX) == 11
						&& GameState.specialFlag && unlockAchievement(i1)) {
					s = GameState.getString2(618);
				}
				break;
			case 42:
				if (GameState.golfCombo == arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(642),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 43:
				if (GameState.roundTick == 0 && GameState.soundState == 1
						&& unlockAchievement(i1)) {
					s = GameState.getString2(617);
				}
				break;
			case 44:
				if (GameState.boardState[0] == -1 && unlockAchievement(i1)) {
					s = GameState.getString2(616);
				}
				break;
			case 45:
				// Each suit with more than one counted ace calls unlockAchievement. Only the first
				// such call returns true, so later suits leave s as it was.
				for (int i2 = 0; i2 < 4; i2++) {
					if (GameState.rankCounts2[i2] > 1
							&& unlockAchievement(i1)) {
						s = replaceFirst(GameState.getString2(615),
								GameState.playerName, new StringBuffer()
										.append("").append(arg).toString());
					}
				}
				break;
			case 48:
				if (GameState.sameRankStreak == arg - 1
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(643),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 49:
				// The first step of a run sets stepStreak to 1, so a run of arg cards means
				// stepStreak arg - 1; e.g. ranks 4, 5, 6 give 2 for arg 3. Both step counters are
				// cleared on unlock.
				if ((arg == 2 && GameState.stepStreak == 1 || GameState.stepStreak == arg - 1)
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(644),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
					GameState.stepStreak = 0;
					GameState.stepDirection = 0;
				}
				break;
			case 50:
				if (GameState.kingCount == arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(619),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 51:
				if (GameState.golfCombo == arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(645),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 52:
				if (GameState.sameRankPairs + 1 == arg
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(646),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 53:
				if (GameState.soundState == GameState.selectY >> 1
						&& unlockAchievement(i1)) {
					s = GameState.getString2(621);
				}
				break;
			case 54:
				if (GameState.golfCombo == 1 && unlockAchievement(i1)) {
					s = GameState.getString2(620);
				}
				break;
			case 55:
				if (GameState.golfCombo - GameState.comboBase == arg
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(647),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 56:
				if (GameState.moveCount == arg && GameState.soundState == arg
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(648),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 57:
				if (GameState.soundState == GameState.selectY >> 1
						&& unlockAchievement(i1)) {
					s = GameState.getString2(623);
				}
				break;
			case 58:
				if (GameState.moveCount == 1 && GameState.soundState == 1
						&& unlockAchievement(i1)) {
					s = GameState.getString2(622);
				}
				break;
			case 59: {
				int i2 = 0;
				// Counts cells of the 6 by 6 area whose getSuit is 2 or more. At most arg of them,
				// together with flagA, qualifies.
				for (int i3 = 0; i3 < 6; i3++) {
					for (int i4 = 0; i4 < 6; i4++) {
						if (SolitaireGame2.getSuit(GameState.board[i3][i4]) >= 2) {
							i2++;
						}
					}
				}
				if (i2 <= arg && GameState.flagA && unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(586),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			}
			case 60:
				if (GameState.bonusCount >= arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(649),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 61:
				if (GameState.board[0][0] == GameState.sourceLength
						&& GameState.board[0][5] == GameState.sourceLength
						&& GameState.board[5][0] == GameState.sourceLength
						&& GameState.board[5][5] == GameState.sourceLength
						&& unlockAchievement(i1)) {
					s = GameState.getString2(625);
				}
				break;
			case 62:
				// Breaks when no corner holds sourceLength (unlockAchievement is then not called)
				// or when the bit is already set. So the message needs at least one matching
				// corner on a first unlock.
				if (GameState.board[0][0] != GameState.sourceLength
						&& GameState.board[0][5] != GameState.sourceLength
						&& GameState.board[5][0] != GameState.sourceLength
						&& GameState.board[5][5] != GameState.sourceLength
						|| !unlockAchievement(i1)) {
					break;
				}
				s = replaceFirst(GameState.getString2(624), GameState.playerName,
						new StringBuffer().append("").append(arg).toString());
				break;
			case 63:
				if (GameState.cornerFlag && unlockAchievement(i1)) {
					s = GameState.getString2(626);
				}
				break;
			case 64:
				if (SolitaireGame2.findBestRun(GameState.boxLeft, false) == 4
						&& GameState.moveCount <= arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(587),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 65:
				if (GameState.soundState >= GameState.selectY - 1
						&& unlockAchievement(i1)) {
					s = GameState.getString2(629);
				}
				break;
			case 66:
				if (GameState.oddMatches == arg && unlockAchievement(i1)) {
					s = GameState.getString2(650);
				}
				break;
			case 67:
				if (GameState.lineFormed && unlockAchievement(i1)) {
					s = GameState.getString2(628);
				}
				break;
			case 68:
				if (GameState.moveCount == 1 && GameState.soundState == 1
						&& unlockAchievement(i1)) {
					s = GameState.getString2(627);
				}
				break;
			case 69:
				// Same win tests as kind 0, plus a time limit of arg minutes; e.g. arg 3 allows up
				// to 180 whole seconds of elapsedMillis.
				if (GameState.cursor != 15 && GameState.cursor != 14
						&& GameState.cursor != 16
						&& GameState.soundState == GameState.selectY
						&& (int) (GameState.elapsedMillis / 1000L) <= arg * 60
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(584),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
					break;
				}
				if ((GameState.cursor == 14
						&& GameState.statBestStreak > GameState.statsLeft && GameState.flagA
						|| GameState.cursor == 15
						&& SolitaireGame2.findBestRun(GameState.boxLeft, false) == 4
						|| GameState.cursor == 16 && GameState.flagA)
						&& (int) (GameState.elapsedMillis / 1000L) <= arg * 60
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(584),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 70:
				// Needs a count of at least arg above selectY together with flagA.
				if (GameState.flagA
						&& GameState.soundState >= GameState.selectY + arg
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(588),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 71:
				if (GameState.flagA && GameState.roundTick == 0
						&& unlockAchievement(i1)) {
					s = GameState.getString2(589);
				}
				break;
			case 72:
				if (GameState.mode16Moves >= arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.getString2(651),
							GameState.playerName, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 73:
				if ((GameState.moveCount == 1 && GameState.soundState == 1 || GameState.moveCount == 2
						&& GameState.soundState == 2)
						&& unlockAchievement(i1)) {
					s = GameState.getString2(594);
				}
				break;
			case 74:
				if (GameState.finalFlag && unlockAchievement(i1)) {
					s = GameState.getString2(630);
					GameState.finalFlag = false;
				}
				break;
			default:
				break;
			}
			// Queues the message with the current game as its id and i1 / 3 as its colour group;
			// e.g. slot 7 gives group 2. showNextPopup uses this group as the colour for game ids
			// below 17.
			if (s != null) {
				queueMessage(s, GameState.cursor, i1 / 3, 32, false, false,
						9, !GameState.hasFocus, false, 2);
			}
		}
	}

	/**
	 * The deadline is measured from now; the stored time in levelSeeds is cleared.
	 */
	public static final void setCooldown(int i, long l) {
		GameState.seeds[i] = System.currentTimeMillis() + l;
		GameState.levelSeeds[i] = 0L;
	}

	/**
	 * Does anything only while the tutorial (entryChanged) runs. hintState follows scriptOp, and
	 * each state decides what ends the current tutorial step.
	 */
	public static final void handleTutorialInput() {
		if (GameState.entryChanged) {
			// A skip request (key 3 after wasPressed, in the state the script set) trims the
			// remaining entries and scrolls the text back to the top.
			if (GameState.wasPressed && GameState.isKeyDown(3)
					&& GameState.hintState == GameState.scriptOp) {
				GameState.send(16, 0);
				GameState.trimEntries();
				GameState.tutorialCount = 0;
			} else if (GameState.isKeyDown(19)) {
				if (GameState.hintState != -6) {
					GameState.showTutorialText(
							GameState.entries[GameState.entryOffset + 1] + 61,
							false);
				}
				GameState.advanceTutorial();
			}
			// In state -5 keys 1 and 2 scroll the text one line at a time, never past tutorialMax
			// minus the visible rows.
			if (GameState.hintState == -5) {
				if (GameState.isKeyDown(1)) {
					if (GameState.tutorialCount > 0) {
						GameState.tutorialCount--;
						GameState.tutorialDirty = true;
					}
				} else if (GameState.isKeyDown(2)
						&& GameState.tutorialCount + GameState.tutorialRows < GameState.tutorialMax) {
					GameState.tutorialCount++;
					GameState.tutorialDirty = true;
				}
			}
			ScreenRenderer.updateHud();
			if (GameState.tutorialDirty) {
				SolitaireHelper.drawScreen(GameState.entryVisible ? 2 : 9);
				SolitaireHelper.drawScreen(29);
				GameState.tutorialDirty = false;
			}
			// The change to the script's state is applied only after the redraw above, so a page
			// in state -5 gets its background redrawn once when it is left.
			if (GameState.hintState != GameState.scriptOp) {
				if (!GameState.tutorialDirty && GameState.hintState == -5) {
					SolitaireHelper.drawScreen(GameState.entryVisible ? 2 : 9);
				}
				GameState.hintState = GameState.scriptOp;
			}
			// -7 and -4 leave for screen 32. -6 and -5 wait for key 4 (or isTutorialStep(1) on the
			// last page) before going on. -3 waits for keyCode 41. Every other state runs the next
			// script step at once.
			switch (GameState.hintState) {
			case -7:
			case -4:
				ScreenRenderer.switchScreen(32, true, false);
				return;
			case -6:
			case -5: {
				int i = GameState.entries[GameState.entryOffset + 1] + 61;
				short s = GameState.entries[GameState.entryOffset + 2];
				// Before the last page key 4 goes on. On the last page only HUD key 1 does.
				if (GameState.isKeyDown(4)
						&& GameState.hintProgress < GameState.tutorialPage
						|| isTutorialStep(1)
						&& GameState.hintProgress == GameState.tutorialPage) {
					if (GameState.hintState != -6) {
						new StringBuffer()
								.append("m_arrTutorCmd[m_nTutorPointer + 1] + DATA.SCENES_TUTORIAL_FIRST_LEVEL=========")
								.append(GameState.entries[GameState.entryOffset + 1])
								.append(61);
						GameState.showTutorialText(
								GameState.entries[GameState.entryOffset + 1] + 61,
								false);
					}
					GameState.wasPressed = true;
					SolitaireGame2.setChannelMuted(2, true);
					if (s != -1) {
						GameState.clearScript(i);
					}
					GameState.send(16, 0);
					GameState.tutorialCount = 0;
					break;
				}
				GameState.notifyOwner(i, GameState.animTick);
				if (s != -1) {
					GameState.runScript(i);
				}
				return;
			}
			case -3:
				// Any other keyCode keeps waiting, so SolitaireGame2.runScript is not reached.
				if (GameState.keyCode != 41) {
					return;
				}
				break;
			default:
				break;
			}
			// Reached from the -6/-5 advance, from -3 with keyCode 41, and from every other state.
			SolitaireGame2.runScript();
			if (GameState.hintProgress == GameState.tutorialPage) {
				SolitaireGame2.setScrollTargets(true, 0, 8);
			}
		}
	}

	/**
	 * Aligns frame i2 of layout i1 to the bottom edge of sprite i: y = sprite top + sprite height
	 * - frame height. E.g. a sprite at 100 that is 40 high with a 10-high frame gives y 130.
	 */
	public static void setScrollPosition2(int i, int i1, int i2) {
		GameState.loadFrame(i1, i2);
		int i3 = GameState.getSpriteY(i) + GameState.getSpriteHeight(i)
				- GameState.drawH;
		GameState.drawSprite(i, GameState.drawX, i3, GameState.drawW,
				GameState.drawH);
	}

	/**
	 * Starts showing a hint: counts it, stamps the time, blocks cooldown 12 for two seconds and
	 * plays animation 1 on widget 27.
	 */
	public static final void beginPause() {
		GameState.hintCount++;
		GameState.hintShown = true;
		GameState.dialogTime = System.currentTimeMillis();
		GameState.send(8, 0);
		setCooldown(12, 2000L);
		GameState.widgets[27].setAnimation(1, -1);
	}

	/**
	 * Draws the four card tween slots set up by resetBoard. Only slots with cellFlags set are
	 * drawn: flagged ones as widget 9, face-up cards with the highlight, anything else as a card
	 * back.
	 */
	public static final void drawSlots(Graphics graphics) {
		for (int i = 0; i < 4; i++) {
			if (GameState.cellFlags[i]) {
				if (GameState.flags[i]) {
					GameState.widgets[9].setPosition(GameState.curX[i],
							GameState.curY[i]);
					GameState.widgets[9].draw(graphics);
				} else if (isFaceUp(GameState.pageShorts[i])) {
					drawCard(graphics, GameState.pageShorts[i],
							GameState.curX[i], GameState.curY[i], true,
							false, true);
				} else {
					ScreenRenderer.drawFrameIcon(graphics, GameState.curX[i],
							GameState.curY[i], true);
				}
			}
		}
	}

	/**
	 * Keys 3 and 4 step the diary day back or forward, key 5 opens screen 57, and soft key 19
	 * leaves for screen 50.
	 */
	public static void handleMenuInput() {
		GameState.notifyOwner(12, GameState.animTick);
		if (GameState.sessionState == 19) {
			ScreenRenderer.switchScreen(50, true, true);
		}
		if (GameState.isKeyDown(3)) {
			GameState.stepDiaryDay(-1);
		} else if (GameState.isKeyDown(4)) {
			GameState.stepDiaryDay(1);
		} else if (GameState.isKeyJustPressed(5)) {
			ScreenRenderer.switchScreen(57, true, true);
		}
		GameState.scrollText();
	}

	/**
	 * Ranks are next to each other when they differ by 1 or wrap between ace (0) and king (12);
	 * e.g. 0 and 12 give 12 and match, 3 and 5 give 2 and do not.
	 */
	public static boolean isAdjacentRank(int i, int i1) {
		int diff;
		if ((diff = GameState.abs(SolitaireHelper.getRank(i) - SolitaireHelper.getRank(i1))) != 1
				&& diff != 12) {
			return false;
		}
		return true;
	}

	/**
	 * Drawn only while focused. widgets[14] (the popup badge) shows only while updatePopupBadge
	 * has isDirty set, and never in mode 40.
	 */
	public static final void drawOverlays2() {
		if (GameState.hasFocus) {
			GameState.widgets[12].draw(GameState.graphics);
			if (GameState.isDirty && GameState.gameMode != 40) {
				GameState.widgets[14].draw(GameState.graphics);
			}
		}
	}

	/**
	 * The menu result of this frame: a line picked (fire), -2 for back, -1 for nothing. A key acts
	 * once per press (isKeyJustPressed, this build's key test for GameHelper's code, as
	 * isDoubleTap shows), so a key still held from the pick that opened a menu does not pick in
	 * it too.
	 */
	public static final int pollInputAction() {
		// The scroll arrows (widgets 28 and 29 from asset 19) are animated only while the list is
		// longer than its window.
		if (GameState.visibleLines < GameState.musicState) {
			GameState.widgets[28].update(GameState.animTick >> 1);
			GameState.widgets[29].update(GameState.animTick >> 1);
		}
		GameState.queueSelected = -1;
		GameState.needsLayout = false;
		int i = 0;
		// Board 23 is a grid of four columns. Horizontal steps wrap inside a row, and vertical
		// steps move by 4.
		if (GameState.boardIndex == 23) {
			if (SolitaireGame2.tryAutoMove(3, 3)) {
				// Left from column 0 jumps to column 3 (+3); e.g. item 4 goes to 7, or to the last
				// item when the row is shorter.
				if (GameState.cursorRow % 4 == 0) {
					i = 3;
				} else {
					i = -1;
				}
				if (GameState.cursorRow + i >= GameState.musicState) {
					i = GameState.musicState - GameState.cursorRow - 1;
				}
			} else if (SolitaireGame2.tryAutoMove(4, 3)) {
				// Right from column 3 jumps back 3 to the row start. When the row is cut short,
				// cursorRow / 4 * 4 - cursorRow lands on its first item; e.g. item 9 of 10 goes to
				// 8.
				if (GameState.cursorRow % 4 == 3) {
					i = -3;
				} else {
					i = 1;
				}
				if (GameState.cursorRow + i >= GameState.musicState) {
					i = GameState.cursorRow / 4 * 4 - GameState.cursorRow;
				}
			} else if (GameState.isKeyJustPressed(1) || GameState.isKeyJustPressed(2)) {
				if (GameState.cursorRow + 4 < GameState.musicState) {
					i = 4;
				} else {
					i = -4;
				}
			}
		} else if (GameState.boardIndex != 23 && GameState.boardIndex != 10) {
			if (GameState.isKeyJustPressed(1)) {
				i = -1;
			} else if (GameState.isKeyJustPressed(2)) {
				i = 1;
			}
		} else if (SolitaireGame2.tryAutoMove(3, 3)) {
			if (GameState.boardIndex == 10) {
				if (GameState.cursorRow <= 0) {
					i = 0;
				} else {
					i = -1;
				}
			} else {
				i = -1;
			}
		} else if (SolitaireGame2.tryAutoMove(4, 3)) {
			if (GameState.boardIndex == 10) {
				if (GameState.cursorRow >= 2) {
					i = 0;
				} else {
					i = 1;
				}
			} else {
				i = 1;
			}
		}
		// Fire (key 5), or soft key 18 on board 23, picks the current row. Otherwise soft key 19
		// reports -2 (back), except in mode 13.
		if (!GameState.isKeyJustPressed(5)
				&& (GameState.sessionState != 18 || GameState.boardIndex != 23)) {
			if (GameState.sessionState == 19 && GameState.gameMode != 13) {
				GameState.queueSelected = -2;
			}
		} else {
			GameState.queueSelected = GameState.cursorRow;
			// send(22, 0) is skipped in modes 20 and 25 for row 1, and for row 0 unless save byte
			// 1 is 1.
			if (GameState.gameMode != 20 && GameState.gameMode != 25) {
				GameState.send(22, 0);
			} else if (GameState.cursorRow == 0) {
				if (GameState.flagBytes[1] == 1) {
					GameState.send(22, 0);
				}
			} else if (GameState.cursorRow != 1) {
				GameState.send(22, 0);
			}
		}
		// A one-item list never moves. A two-item list always toggles between its two rows.
		if (i != 0 && GameState.musicState != 1) {
			if (GameState.musicState == 2) {
				i = GameState.cursorRow == 0 ? 1 : -1;
			}
			// At either end of the list, boards 4 and 35 stop instead of wrapping, and return
			// before scrollCards runs.
			if (GameState.countFilledBefore(GameState.cursorRow) == SolitaireGame2
					.countOccupied() - 1
					&& i > 0 || GameState.cursorRow == 0 && i < 0) {
				if (GameState.boardIndex == 4 || GameState.boardIndex == 35) {
					return GameState.queueSelected;
				}
				scrollCards(i);
			} else {
				scrollCards(i);
			}
		}
		return GameState.queueSelected;
	}

	/**
	 * Records one game event of kind i for card i1. Kind 3 (a card played) drives the streak
	 * counters, 8 starts a new deal and resets the per-game counters, and 4 and 6 count redeals
	 * and special moves. Every kind except 8 then tests the achievements.
	 */
	public static final void onCardPlaced(int i, int i1) {
		// Events 7 and 8 do not count as moves.
		if (i != 7 && i != 8) {
			GameState.moveCount++;
		}
		// Any event other than a played card ends golfCombo, the king streak and the same-suit
		// streak. Game 6 also clears its rank counts.
		if (i != 3) {
			GameState.golfCombo = 0;
			GameState.kingStreak = 0;
			GameState.sameSuitStreak = 0;
			if (GameState.cursor == 6 && GameState.rankCounts != null) {
				for (int i2 = 0; i2 < 13; i2++) {
					GameState.rankCounts[i2] = 0;
				}
			}
		}
		switch (i) {
		case 3: {
			// Game 0 counts golfCombo only while currentLevel is below 7 or is 12, the value
			// tryAutoMove sets.
			if (GameState.cursor == 0
					&& (GameState.currentLevel < 7 || GameState.currentLevel == 12)
					|| GameState.cursor != 0) {
				GameState.golfCombo++;
			}
			GameState.statTime++;
			int rank = SolitaireHelper.getRank(i1);
			int suit = SolitaireGame2.getSuit(i1);
			if (GameState.cursor == 16) {
				GameState.mode16Moves++;
			}
			if (GameState.cursor == 6) {
				GameState.rankCounts[SolitaireHelper.getRank(GameState.lastX)]++;
			}
			// Game 15 counts a run of 3 made on an odd count as an odd match.
			if (GameState.cursor == 15 && GameState.soundState % 2 != 0
					&& SolitaireGame2.findBestRun(GameState.boxLeft, false) == 3) {
				GameState.oddMatches++;
			}
			if (GameState.cursor == 15 && !GameState.lineFormed) {
				int col = GameState.lastCol;
				int row;
				// For each of the eight directions, a line counts only if the cell four steps away
				// is off the board or does not continue the line (getSuit below 2 and not -1)
				// and canExtendLine confirms the run. The bound checks must come first so that
				// out-of-range cells are never read.
				if (((row = GameState.lastRow) - 4 < 0
						|| SolitaireGame2.getSuit(GameState.board[row - 4][col]) != -1
						&& SolitaireGame2.getSuit(GameState.board[row - 4][col]) < 2)
						&& GameState.canExtendLine(-1, 0)
						|| (col - 4 < 0
						|| SolitaireGame2.getSuit(GameState.board[row][col - 4]) != -1
						&& SolitaireGame2.getSuit(GameState.board[row][col - 4]) < 2)
						&& GameState.canExtendLine(0, -1)
						|| (row + 4 > 5
						|| SolitaireGame2.getSuit(GameState.board[row + 4][col]) != -1
						&& SolitaireGame2.getSuit(GameState.board[row + 4][col]) < 2)
						&& GameState.canExtendLine(1, 0)
						|| (col + 4 > 5
						|| SolitaireGame2.getSuit(GameState.board[row][col + 4]) != -1
						&& SolitaireGame2.getSuit(GameState.board[row][col + 4]) < 2)
						&& GameState.canExtendLine(0, 1)
						|| (row - 4 < 0 || col - 4 < 0
						|| SolitaireGame2.getSuit(GameState.board[row - 4][col - 4]) != -1
						&& SolitaireGame2.getSuit(GameState.board[row - 4][col - 4]) < 2)
						&& GameState.canExtendLine(-1, -1)
						|| (row - 4 < 0 || col + 4 > 5
						|| SolitaireGame2.getSuit(GameState.board[row - 4][col + 4]) != -1
						&& SolitaireGame2.getSuit(GameState.board[row - 4][col + 4]) < 2)
						&& GameState.canExtendLine(-1, 1)
						|| (row + 4 > 5 || col - 4 < 0
						|| SolitaireGame2.getSuit(GameState.board[row + 4][col - 4]) != -1
						&& SolitaireGame2.getSuit(GameState.board[row + 4][col - 4]) < 2)
						&& GameState.canExtendLine(1, -1)
						|| (row + 4 > 5 || col + 4 > 5
						|| SolitaireGame2.getSuit(GameState.board[row + 4][col + 4]) != -1
						&& SolitaireGame2.getSuit(GameState.board[row + 4][col + 4]) < 2)
						&& GameState.canExtendLine(1, 1)) {
					GameState.lineFormed = true;
				}
			}
			// Game 11 counts consecutive cards of the same rank. Game 12 does the same with the
			// card at columnHeights[boxLeft] and adds a pair whenever the streak is non-zero.
			if (GameState.cursor == 11) {
				GameState.sameRankStreak = SolitaireHelper.getRank(GameState.lastX) == GameState.lastRank ? GameState.sameRankStreak + 1
						: 0;
			} else if (GameState.cursor == 12
					&& (GameState.sameRankStreak = SolitaireHelper
							.getRank(GameState.columnHeights[GameState.boxLeft]) == GameState.lastRank ? GameState.sameRankStreak + 1
							: 0) != 0) {
				GameState.sameRankPairs++;
			}
			// stepStreak counts cards one rank apart in a single direction: 2 is up and 1 is down.
			// A change of direction after the first step resets it; e.g. 4, 5, 6 give 2 upward,
			// and a following 5 raises it to 3, then finds the direction changed and sets 0.
			if (GameState.lastRank != -1
					&& (SolitaireHelper.getRank(GameState.lastX) == GameState.lastRank + 1 || SolitaireHelper
							.getRank(GameState.lastX) == GameState.lastRank - 1)) {
				GameState.stepStreak++;
				int previousDirection = GameState.stepDirection;
				GameState.stepDirection = GameState.lastRank == -1 ? 0
						: SolitaireHelper.getRank(GameState.lastX) > GameState.lastRank ? 2
								: 1;
				if (GameState.stepStreak != 1
						&& GameState.stepDirection != previousDirection) {
					GameState.stepStreak = 0;
				}
			} else {
				GameState.stepStreak = 0;
				GameState.stepDirection = 0;
			}
			// Reaching targetScore in a normal game sends 14. Otherwise 5 is sent, except for
			// games 11 and 13.
			if (GameState.soundState == GameState.targetScore
					&& GameState.bonusState == 0 && !GameState.entryChanged) {
				GameState.send(14, 0);
			} else if (GameState.cursor != 13 && GameState.cursor != 11) {
				GameState.send(5, 0);
			}
			if (rank == 0) {
				GameState.aceCount++;
				if (GameState.cursor == 9) {
					GameState.rankCounts2[suit]++;
				}
			}
			if (rank == 12) {
				GameState.kingCount++;
			}
			// A king keeps the streak going after a king, or starts a new one when the streak is
			// 0.
			if (rank == 12
					&& (GameState.lastRank == 12 || GameState.kingStreak == 0)) {
				GameState.kingStreak++;
			} else {
				GameState.kingStreak = 0;
			}
			// The direction of a new sequence comes from its first card against lastRank, with
			// king-to-ace counting as up and ace-to-king as down.
			if (GameState.sequenceLength == 0) {
				if (rank > GameState.lastRank || rank == 0
						&& GameState.lastRank == 12) {
					GameState.ascending = true;
				}
				if (rank < GameState.lastRank || rank == 12
						&& GameState.lastRank == 0) {
					GameState.ascending = false;
				}
			}
			// The sequence breaks unless the card continues the chosen direction. Going up, it
			// must be higher or wrap 12 to 0; going down, it must be lower or wrap 0 to 12. A
			// break resets length, direction and lastRank.
			if ((rank <= GameState.lastRank
					&& (rank != 0 || GameState.lastRank != 12) || !GameState.ascending)
					&& (rank >= GameState.lastRank
							&& (rank != 12 || GameState.lastRank != 0) || GameState.ascending)) {
				GameState.sequenceLength = 0;
				GameState.ascending = false;
				GameState.lastRank = -1;
			} else {
				GameState.sequenceLength++;
			}
			if (suit == GameState.lastSuit) {
				GameState.sameSuitStreak++;
			} else {
				GameState.sameSuitStreak = 0;
			}
			// Game 12 passes a board index instead of a card, so its rank comes from
			// columnHeights[boxLeft].
			GameState.lastRank = GameState.cursor == 12 ? SolitaireHelper
					.getRank(GameState.columnHeights[GameState.boxLeft]) : rank;
			GameState.lastSuit = suit;
			break;
		}
		case 4:
			GameState.redealCount++;
			break;
		case 6:
			GameState.specialMoveCount++;
			break;
		case 8:
			// A new deal clears the per-deal counters. roundTick survives only a resumed deal
			// (dealMode 2).
			GameState.turnCounter = 0;
			GameState.hintCount = 0;
			GameState.golfCombo = 0;
			GameState.flagA = false;
			if (GameState.dealMode != 2) {
				GameState.roundTick = 0;
			}
			// Each game then clears its own counters. Every case returns, so a new deal never
			// tests achievements.
			switch (GameState.cursor) {
			case 0:
				GameState.specialFlag = false;
				return;
			case 3:
				GameState.statTime = 0;
				GameState.foundationRank = -1;
				return;
			case 4:
			case 7:
				GameState.statTime = 0;
				GameState.sameSuitStreak = 0;
				GameState.lastSuit = -1;
				return;
			case 6:
				GameState.rankCounts = new byte[13];
				GameState.sequenceLength = 0;
				return;
			case 9:
				GameState.rankCounts2 = new byte[4];
				GameState.lastSuit = -1;
				return;
			case 11:
				GameState.sameRankStreak = 0;
				GameState.stepDirection = 0;
				GameState.kingCount = 0;
				GameState.stepStreak = 0;
				return;
			case 12:
				GameState.sameRankPairs = 0;
				GameState.sameRankStreak = 0;
				return;
			case 13:
				GameState.comboBase = 0;
				return;
			case 14:
				GameState.cornerFlag = false;
				GameState.bonusCount = 0;
				return;
			case 15:
				GameState.lineFormed = false;
				GameState.oddMatches = 0;
				return;
			case 16:
				GameState.finalFlag = false;
				GameState.mode16Moves = 0;
				break;
			default:
				break;
			}
			return;
		default:
			break;
		}
		// Achievements are not tested in bonus runs or in the tutorial.
		if (GameState.bonusState == 0 && !GameState.entryChanged) {
			drawOverlays();
		}
	}

	/**
	 * Adds up the saved ints of every location up to the first locked one and divides by 48. Each
	 * completed game stores 100, so e.g. 24 completed games give 2400 / 48 = 50, and all 48 give
	 * 100: the result is a percentage.
	 */
	public static int countLowCards() {
		int i = 0;
		for (int i1 = 0; i1 < 6 && !isLocked(i1); i1++) {
			for (int i2 = 0; i2 < 8; i2++) {
				i += getSavedInt(i1, i2);
			}
		}
		return i / 48;
	}

	/**
	 * Options menu. Rows 0 to 2 flip save bytes 1 to 3, row 5 opens dialog 20, and any other
	 * result, -2 included, leaves for the menu.
	 */
	public static final void processInput() {
		if (GameState.fireKeyDown) {
			if (GameState.gameMode == 20) {
				GameState.checkSequence();
			}
			switch (pollInputAction()) {
			case -1:
				break;
			case 0:
				GameState.saveSystem();
				// 1 - x flips a toggle byte between 0 and 1; the byte is saved before the labels
				// are redrawn.
				GameState.flagBytes[1] = (byte) (1 - GameState.flagBytes[1]);
				saveProgress();
				refreshLabels();
				GameState.send(22, 0);
				break;
			case 1:
				GameState.saveSystem();
				GameState.flagBytes[2] = (byte) (1 - GameState.flagBytes[2]);
				saveProgress();
				// When byte 2 becomes 0 the menu music is started again (30 in mode 20, 23
				// elsewhere). When it becomes 1 the sound is stopped.
				if (GameState.gameMode == 20) {
					if (GameState.flagBytes[2] == 0) {
						GameState.sendOnce(30, 0);
					} else {
						ScreenRenderer.stopSound(0);
					}
				} else if (GameState.flagBytes[2] == 0) {
					GameState.sendOnce(23, 1);
				} else {
					ScreenRenderer.stopSound(0);
				}
				refreshLabels();
				break;
			case 2:
				GameState.flagBytes[3] = (byte) (1 - GameState.flagBytes[3]);
				saveProgress();
				refreshLabels();
				GameState.send(22, 0);
				break;
			case 5:
				showScreen(20, -1);
				GameState.send(22, 0);
				break;
			default:
				SolitaireGame2.exitToMenu();
				break;
			}
		}
		// Reads queueSelected as the last pollInputAction left it.
		if (GameState.musicPlaying) {
			switch (GameState.queueSelected) {
			case -2:
				ScreenRenderer.switchScreen(GameState.getIconIndex(), true, true);
				break;
			case 4:
				ScreenRenderer.switchScreen(31, true, true);
				return;
			case 6:
				GameState.savedScore = GameState.gameMode;
				ScreenRenderer.switchScreen(14, true, true);
				return;
			default:
				break;
			}
		}
	}

	/**
	 * Overwrites the first record of store s with the first i1 bytes of bs. When setRecord throws
	 * (e.g. on an empty store, where nextRecordId has no record to return), the bytes are added as
	 * a new record. The store is closed on both paths, and every failure, including opening, is
	 * swallowed.
	 */
	public static final void saveRecord(String s, byte[] bs, int i, int i1) {
		try {
			RecordStore store = RecordStore.openRecordStore(s, true);
			try {
				store.setRecord(store.enumerateRecords(null, null, false)
						.nextRecordId(), bs, 0, i1);
			} catch (Throwable e1) {
				// If adding also fails, the store is closed before the error reaches the outer
				// catch, which drops it.
				try {
					store.addRecord(bs, 0, i1);
				} catch (Throwable e2) {
					store.closeRecordStore();
					throw e2;
				}
			}
			store.closeRecordStore();
		} catch (Throwable throwable) {
		}
	}

	/**
	 * Per-frame state of the HUD soft keys set up by initHud. pressedKey is -1 unless a key was
	 * let go over its own rect this frame.
	 */
	public static final void updateHud() {
		GameState.notifyOwner(GameState.lastLevel, GameState.animTick);
		GameState.pressedKey = -1;
		for (int i = 0; i < GameState.scoreLeft; i++) {
			if (!GameState.hudKeyDisabled[i]) {
				boolean bool = false;
				// A held key fires when let go over it, and is dropped when let go elsewhere
				// (isAreaActive: this frame's release) or when the pointer leaves it.
				if (GameState.hudKeyDown[i]) {
					if (GameState.hitTestFrame(GameState.hudKeyRects, i)) {
						bool = true;
						GameState.pressedKey = i;
						GameState.hudKeyDown[i] = false;
					} else if (GameState.isAreaActive()
							|| !SolitaireGame2.isRectVisible(GameState.hudKeyRects, i)) {
						GameState.hudKeyDown[i] = false;
						bool = true;
					}
				} else if (SolitaireGame2.isRectVisible(GameState.hudKeyRects, i)) {
					GameState.hudKeyDown[i] = true;
					bool = true;
				}
				// A key's frame number is odd while held and even while released; e.g. frame 4
				// becomes 5 on press and 4 again on release. The frame is played again after each
				// change.
				if (bool) {
					GameState.loadFrame(GameState.lastLevel,
							GameState.scoreRight + i);
					if (GameState.barHeight != -1) {
						// The element stores its frame either in barHeight or, when barHeight is
						// -1, in clipX; the same parity rule applies to both.
						if (GameState.hudKeyDown[i] && GameState.barHeight % 2 == 0) {
							GameState.barHeight++;
						} else if (GameState.barHeight % 2 != 0) {
							GameState.barHeight--;
						}
					} else if (GameState.hudKeyDown[i]
							&& GameState.clipX % 2 == 0) {
						GameState.clipX++;
					} else if (GameState.clipX % 2 != 0) {
						GameState.clipX--;
					}
					GameState.playFrame(GameState.lastLevel,
							GameState.scoreRight + i);
				}
			}
		}
	}

	public static final void loadScreenAssets(int i) {
		// Each case builds a sprite group from a pack into sprites[i] and often a widget on it.
		// Some slots only alias another group: 0 and 29 use 1, 37 to 42 use 43, and 6 and 7 use 5.
		// That is why unloadScreen(5) also releases 6 and 7.
		switch (i) {
		case 0:
			GameState.sprites[i] = GameState.sprites[1];
			return;
		case 1:
			GameState.sprites[i] = GameState.buildGroup(7, i, true, true);
			GameState.sprites[i].setTiles((short[]) GameState.readObject(3));
			GameState.sprites[i].setPart(0, 0, 9, -1);
			GameState.sprites[i].setPart(0, 39, 40, -1);
			return;
		case 2:
			GameState.sprites[i] = GameState.buildGroup(2, i, true, true);
			GameState.widgets[4] = new Sprite(GameState.sprites[i], 0, 0);
			return;
		case 3:
			GameState.sprites[i] = GameState.buildGroup(15, i, true, true);
			GameState.widgets[25] = new Sprite(GameState.sprites[i], 0, 0);
			return;
		case 4:
			GameState.sprites[i] = GameState.buildGroup(17, i, true, true);
			return;
		case 5:
			GameState.sprites[7] = GameState.sprites[6] = GameState.sprites[i] = GameState
					.buildGroup(0, i, true, true);
			GameState.sprites[i].setFrames(0, GameState.getChunk(6));
			GameState.sprites[i].setFrames(1, GameState.getChunk(7));
			GameState.widgets[9] = new Sprite(GameState.sprites[i], 0, 0);
			GameState.widgets[10] = new Sprite(GameState.sprites[i], 0, 0);
			GameState.widgets[11] = new Sprite(GameState.sprites[i], 0, 0);
			GameState.widgets[11].setAnimation(5, -1);
			return;
		case 6:
			// With the default deck (byte 448 is 0 and no custom deck), slot 6 reuses the group of
			// slot 7. Otherwise nothing is loaded.
			if (GameState.flagBytes[448] == 0 && !GameState.customDeck) {
				GameState.sprites[6] = GameState.sprites[7];
				GameState.sprites[i].setFrames(0, GameState.getChunk(6));
				GameState.sprites[i].setFrames(1, GameState.getChunk(7));
				return;
			}
			break;
		case 8:
			GameState.sprites[i] = GameState.buildGroup(23, i, true, true);
			return;
		case 23:
			// The splash art (drawn by background 31) is not in the packs: a blank stand-in.
			GameState.titleImage = flatImage(0x123C20);
			// Slot 23 is also the shop's sheet of buyable and owned cards (GameState.refreshUpgrades),
			// which the packs do not hold either: a blank sheet of "/8" (that of asset 2) stands in.
			GameState.sprites[i] = GameState.buildGroup(2, i, true, true);
			return;
		case 34:
			// The menus' wallpaper (drawn by the menu backgrounds) is not in the packs: a blank
			// stand-in of the table colour.
			GameState.background = flatImage(0x1E5A32);
			return;
		case 9:
			GameState.sprites[i] = GameState.buildGroup(9, i, true, true);
			GameState.sprites[i].setPart(0, 0, 1, -1);
			GameState.sprites[i].setPart(1, 0, 1, -1);
			GameState.widgets[2] = new Sprite(GameState.sprites[i], 0, 0);
			return;
		case 10: {
			GameState.sprites[i] = GameState.buildGroup(2, i, true, true);
			// The palette comes from save byte 11: 1 and 3 select 0, 2 and 4 select 1, and any
			// other value keeps selectedLevel. Game 15 colours layout 38; other games colour two
			// elements of layout 37.
			int slot = GameState.selectedLevel;
			switch (GameState.flagBytes[11]) {
			case 1:
			case 3:
				slot = 0;
				break;
			case 2:
			case 4:
				slot = 1;
				break;
			default:
				break;
			}
			GameState.sprites[i].setPalette(slot);
			if (GameState.cursor == 15) {
				GameState.setColor(38, 0, slot);
				return;
			}
			GameState.setColor(37, 1, slot);
			GameState.setColor(37, 0, slot);
			return;
		}
		case 11:
			GameState.sprites[i] = GameState.buildGroup(14, i, true, true);
			GameState.sprites[i].setPart(0, 0, 1, -1);
			GameState.widgets[27] = new Sprite(GameState.sprites[i], 0, 0);
			return;
		case 12:
			GameState.sprites[i] = GameState.buildGroup(4, i, true, true);
			return;
		case 13:
			GameState.sprites[i] = GameState.buildGroup(16, i, true, true);
			GameState.widgets[15] = new Sprite(GameState.sprites[i], 0, 0);
			return;
		case 14:
			GameState.sprites[i] = GameState.buildGroup(6, i, true, true);
			return;
		case 15:
			if (GameState.bonusState == 0) {
				GameState.sprites[i] = GameState.buildGroup(5, i, true, true);
				return;
			}
			break;
		case 16:
			GameState.sprites[i] = GameState.buildGroup(10, i, true, true);
			GameState.sprites[i].setPart(0, 0, 4, -1);
			GameState.widgets[7] = new Sprite(GameState.sprites[i], 0, 0);
			return;
		case 17:
			GameState.sprites[i] = GameState.buildGroup(18, i, true, true);
			return;
		case 18:
			GameState.sprites[i] = GameState.buildGroup(19, i, true, true);
			return;
		case 19:
			GameState.sprites[i] = GameState.buildGroup(20, i, true, true);
			GameState.widgets[28] = new Sprite(GameState.sprites[i], 0, 0);
			GameState.widgets[28].setAnimation(0, -1);
			GameState.widgets[29] = new Sprite(GameState.sprites[i], 0, 0);
			GameState.widgets[29].setAnimation(1, -1);
			return;
		case 21:
			GameState.sprites[i] = GameState.buildGroup(22, i, true, true);
			return;
		case 22:
			GameState.sprites[i] = GameState.buildGroup(9, i, true, true);
			return;
		case 25:
			GameState.sprites[i] = GameState.buildGroup(10, i, true, true);
			return;
		case 26:
			GameState.sprites[i] = GameState.buildGroup(16, i, true, true);
			return;
		case 27:
			// The icons of the general achievements (page 17 of screen 55, one frame a row); the
			// load list of the menus has it after 26, which the 128x160 build this loader comes
			// from did not have.
			GameState.sprites[i] = GameState.buildGroup(11, i, true, true);
			return;
		case 28:
			GameState.sprites[i] = GameState.buildGroup(13, i, true, true);
			GameState.widgets[0] = new Sprite(GameState.sprites[i], 64, 80);
			GameState.widgets[0].setAnimation(0, 1);
			return;
		case 29:
			GameState.sprites[i] = GameState.sprites[1];
			return;
		case 30:
			GameState.sprites[i] = GameState.buildGroup(0, i, true, true);
			GameState.widgets[12] = new Sprite(GameState.sprites[i], 0, 0);
			return;
		case 32:
			GameState.sprites[i] = GameState.buildGroup(
					GameState.getRowOffset(), i, true, true);
			return;
		case 36:
			// With a saved game at slot 0, the selected location's icon slot is pointed at group
			// 43.
			if (SolitaireHelper.loadSave(0, true)) {
				GameState.sprites[37 + GameState.selectedLevel] = GameState.sprites[43];
				return;
			}
			break;
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
			GameState.sprites[i] = GameState.sprites[43];
			return;
		case 43:
			GameState.sprites[i] = GameState.buildGroup(21, i, false, false);
			return;
		case 44:
			GameState.sprites[i] = GameState.buildGroup(12, i, true, true);
			return;
		case 46:
			GameState.sprites[i] = GameState.buildGroup(
					0 + GameState.selectedLevel, i, true, true);
			return;
		case 47:
			GameState.sprites[i] = GameState.buildGroup(13, i, true, true);
			return;
		case 48:
			GameState.sprites[i] = GameState.buildGroup(7, i, true, true);
			GameState.widgets[14] = new Sprite(GameState.sprites[i], 0, 0);
			return;
		case 49:
			GameState.sprites[i] = GameState.buildGroup(0, i, true, true);
			return;
		case 52:
			GameState.sprites[i] = GameState.buildGroup(0, i, true, true);
			return;
		case 56:
			GameState.sprites[i] = null;
			return;
		case 59:
			GameState.sprites[i] = GameState.buildGroup(1, i, true, true);
			return;
		case 60:
			GameState.sprites[i] = GameState.buildGroup(
					6 + GameState.selectedLevel, i, true, true);
			return;
		case 62:
			GameState.initTables();
			return;
		case 63:
			GameState.redoData = (byte[]) GameState.readObject(18);
			GameState.stringBytes = (byte[]) GameState.readObject(17);
			return;
		case 64:
			GameState.stepTable = (short[][]) GameState
					.readObject(68 + GameState.selectedLevel);
			return;
		case 65:
			GameState.costTable = (byte[][]) GameState.readObject(79);
			return;
		case 67:
			GameState.textChunks = (byte[][]) GameState.readObject(19);
			return;
		case 68: {
			// This build's load lists follow 68 with no 200+n group: the sounds are then all the
			// chunks of "/10" (which the list leaves to the sound loader), read with "sys".
			if (GameState.leftLayout[GameState.layoutIndex + 1] < 200) {
				GameState.openResource("/" + 10);
				GameState.loadResources();
				GameState.resetStream();
				break;
			}
			GameState.layoutIndex++;
			GameState.layoutExtra++;
			short s;
			// The count entry is itself offset by 200; e.g. 203, 210, 231, 205 read as three packs
			// 10, 31 + selectedLevel and 5. A count of -1 ends the list and releases all sounds
			// instead.
			if ((s = GameState.leftLayout[GameState.layoutIndex]) != -1) {
				int i1;
				short[] ss = new short[i1 = s - 200];
				for (int i2 = 0; i2 < i1; i2++) {
					GameState.layoutIndex++;
					GameState.layoutExtra++;
					ss[i2] = (short) (GameState.leftLayout[GameState.layoutIndex] - 200);
					if (ss[i2] == 31) {
						ss[i2] += GameState.selectedLevel;
					}
				}
				ScreenRenderer.loadPackResources(ss);
				return;
			}
			Sprite.releaseAll();
			break;
		}
		case 69:
			GameState.endOfArea = (short[][]) GameState.readObject(74);
			GameState.altPageData = GameState.getChunk(66);
			GameState.levelTable = (short[][]) GameState.readObject(80);
			GameState.dayStats = (short[]) GameState.readObject(67);
			return;
		case 72: {
			byte[] bs;
			if ((bs = GameState.loadRecord("pso")) != null
					&& bs.length == GameState.maxLevel) {
				// A stored save is used only when its length matches maxLevel exactly; any other
				// length leads to a full reset.
				GameState.flagBytes = bs;
			} else {
				GameState.flagBytes = new byte[GameState.maxLevel];
				resetProgress();
			}
			// Byte 1 is forced to 1 on every load, whatever was saved; it is written back only by
			// the next saveProgress.
			GameState.flagBytes[1] = 1;
			// The coin balance is kept as an int at offset 1210 of the progress bytes.
			GameState.coinsSpent = ScreenRenderer.readIntAt(1210);
			byte[] bs1;
			// As with the progress bytes, achievement data of the wrong length is replaced by
			// zeroed data and fresh keys.
			if ((bs1 = GameState.loadRecord("Achievements")) != null
					&& bs1.length == GameState.achievementSize) {
				GameState.replayBuffer = bs1;
			} else {
				GameState.replayBuffer = new byte[GameState.achievementSize];
				SolitaireHelper.resetKeys();
			}
			try {
				GameState.loadTable("/2", 1, 2);
			} catch (Throwable throwable1) {
			}
			// Today's date: the day bet of the main menu and the diary records below compare with it.
			ScreenRenderer.initDate();
			// The date fields are copied from the values initDate set, so initStage can pack
			// today's date code the same way.
			GameState.calendarCol = GameState.activeRow;
			GameState.badgeIndex = GameState.activeIndex;
			GameState.focusRow = GameState.prevPhase;
			GameState.playerName = GameState.getString2(10);
			GameState.queueText = new String[4];
			GameState.enabled = new boolean[4];
			GameState.pressed = new boolean[4];
			GameState.queueBlocking = new boolean[4];
			GameState.isSlotFree = new boolean[4];
			GameState.keyMap = new short[4];
			GameState.queueTail = 0;
			GameState.queueSize = 0;
			GameState.popupSelected = -1;
			GameState.popupState = 0;
			GameState.popupLocked = false;
			GameState.isDirty = false;
			ScreenRenderer.saveAchievements();
			initStage();
			GameState.pointerStartX = new short[2];
			GameState.pointerStartY = new short[2];
			GameState.pointerLastX = new short[2];
			GameState.pointerLastY = new short[2];
			GameState.pointerDownX = new short[2];
			GameState.pointerDownY = new short[2];
			GameState.pointerUpX = new short[2];
			GameState.pointerUpY = new short[2];
			GameState.pointerMoveX = new short[2];
			GameState.pointerMoveY = new short[2];
			GameState.pointerDown = new boolean[2];
			GameState.pendingDialog = -1;
			return;
		}
		case 74:
			// Normal games load their label, bet and record tables by game number; e.g. game 3
			// reads label chunk 52 and record chunk 39. Games 12 and 13 take a path table from
			// object 77, and bonus runs use object 76.
			if (GameState.bonusState == 0) {
				GameState.labelTable = GameState.getChunk(49 + GameState.cursor);
				GameState.rawBytes = (byte[]) GameState.readObject(75);
				if (GameState.cursor < 12) {
					GameState.recordData = GameState.getChunk(36 + GameState.cursor);
					GameState.levelRanges = (int[][]) GameState.readObject(48);
					return;
				}
				if (GameState.cursor <= 13) {
					GameState.effectPath = ((short[][]) GameState.readObject(77))[GameState.cursor - 12];
					return;
				}
				break;
			}
			GameState.effectPath = (short[]) GameState.readObject(76);
			return;
		default:
			break;
		}
	}

	/** A blank screen-sized image of one colour, standing in for art the packs do not hold. */
	private static Image flatImage(int rgb) {
		Image image = Image.createImage(176, 205);
		Graphics graphics = image.getGraphics();
		graphics.setColor(rgb);
		graphics.fillRect(0, 0, 176, 205);
		return image;
	}

	/**
	 * An empty slot accepts only an ace (rank 0) whose getSuit equals the slot index.
	 * Otherwise the card must match the top card's getSuit and be exactly one rank higher.
	 */
	public static final boolean isValidMove(int i, int i1) {
		if (i1 == -1) {
			return false;
		}
		int count;
		if ((count = countCards(GameState.dealtRows[i])) == 0) {
			if (SolitaireHelper.getRank(i1) == 0
					&& SolitaireGame2.getSuit(i1) == i) {
				return true;
			}
			return false;
		}
		if (SolitaireGame2.getSuit(i1) == SolitaireGame2
				.getSuit(GameState.dealtRows[i][count - 1])
				&& SolitaireHelper.getRank(i1)
						- SolitaireHelper.getRank(GameState.dealtRows[i][count - 1]) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Maps this frame's keys to a HUD key number: 19 gives 0 (unless key i is disabled), 16 gives
	 * 2, and 17 gives 1, or 18 gives 1 in the tutorial. It then reports whether that number is i.
	 * With no matching key, pressedKey keeps its earlier value, which updateHud resets to -1 each
	 * frame.
	 */
	public static final boolean isTutorialStep(int i) {
		if (GameState.isKeyDown(19) && !GameState.hudKeyDisabled[i]
				&& !GameState.entryChanged) {
			GameState.pressedKey = 0;
		} else if (GameState.isKeyDown(16) && !GameState.entryChanged) {
			GameState.pressedKey = 2;
		} else if (GameState.entryChanged) {
			if (GameState.isKeyDown(18)) {
				GameState.pressedKey = 1;
			}
		} else if (GameState.isKeyDown(17)) {
			GameState.pressedKey = 1;
		}
		if (GameState.pressedKey == i) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first index whose card is next in rank to a pile top and records that pile in
	 * savedCard; pile 0 (loadStart) is checked before pile 1 (loadEnd).
	 */
	public static int findPlayableCard(short[] ss) {
		for (int i = 0; i < ss.length; i++) {
			if (ss[i] != -1) {
				if (isAdjacentRank(GameState.loadStart, ss[i])) {
					GameState.savedCard = 0;
					return i;
				}
				if (isAdjacentRank(GameState.loadEnd, ss[i])) {
					GameState.savedCard = 1;
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Asset 74 drops the per-game tables. 68 releases all sounds. Sprite slots below 62 release
	 * their group and clear every widget built on it.
	 */
	public static final void unloadScreen(int i) {
		if (i == 74) {
			GameState.labelTable = null;
			GameState.rawBytes = null;
			GameState.effectPath = null;
			GameState.recordData = null;
			GameState.clearIntRows(GameState.levelRanges);
			GameState.levelRanges = null;
		}
		if (i == 68) {
			Sprite.releaseAll();
		} else if (i < 62 && GameState.sprites[i] != null) {
			for (int i1 = 0; i1 < GameState.widgets.length; i1++) {
				if (GameState.widgets[i1] != null
						&& GameState.widgets[i1].sprite == GameState.sprites[i]) {
					GameState.widgets[i1] = null;
				}
			}
			if (i == 5) {
				GameState.sprites[6].release();
				GameState.sprites[7].release();
				GameState.sprites[6] = null;
				GameState.sprites[7] = null;
			}
			GameState.sprites[i].release();
			GameState.sprites[i] = null;
		}
		GameState.collectGarbage();
	}

	/**
	 * Stops every sprite and drops the cached image and its graphics.
	 */
	public static final void releaseResources() {
		Sprite.stopAll();
		GameState.cachedImage = null;
		GameState.cachedGraphics = null;
	}

	/**
	 * Intro of a round in steps 0 to 3. Each step that completes falls through to the introStep
	 * increment at the end, and a step that must wait returns early.
	 */
	public static final void updateState() {
		switch (GameState.introStep) {
		case 0:
			GameState.introTicks++;
			GameState.isBusy = true;
			// Setup runs only on the first tick of step 0; the step then waits until 44 ticks have
			// passed.
			if (GameState.introTicks <= 1) {
				GameState.resetFlags();
				SolitaireGame2.clearSelection();
				SolitaireGame2.setChannelMuted(2, false);
				SolitaireGame2.setChannelMuted(1, false);
				SolitaireGame2.setChannelMuted(0, false);
				if (GameState.currentScreen == 82) {
					GameState.currentScreen = 63;
					GameState.focusCol = 63;
				}
				if (GameState.bonusState == 0 && !GameState.entryChanged) {
					GameState.finishChallenge();
					GameState.resetScores();
					GameState.showUnlockMessage();
				}
				// wantMenu is true when currentScreen is 62. A timed run whose time is already out jumps
				// straight to step 3.
				if (!(GameState.wantMenu = GameState.currentScreen == 62)) {
					if (GameState.bonusState != 0) {
						if (GameState.autoPlay && GameState.layoutWidth <= 0) {
							showMessage(GameState.getString2(154), 32, false, false, 20);
							GameState.introStep = 3;
							return;
						}
					} else if (!GameState.autoPlay) {
						// A normal run that can deal goes straight to state 62.
						GameState.focusCol = GameState.currentScreen = GameState.canDeal ? 62
								: GameState.currentScreen;
					}
				}
				// wantMenu is also set for a normal run that can deal without autoPlay, which
				// picks animation 2 and sound 25 in step 1.
				GameState.wantMenu = GameState.wantMenu
						|| GameState.bonusState == 0 && GameState.canDeal
						&& !GameState.autoPlay;
			}
			if (GameState.introTicks < 44) {
				return;
			}
			GameState.isBusy = false;
			break;
		// Waits for loading, redraws background 9 unless cardHeight is already 9, then starts the
		// intro animation and its sound.
		case 1:
			if (GameState.isLoading()) {
				return;
			}
			if (GameState.cardHeight != 9) {
				SolitaireHelper.drawScreen(9);
			}
			setScreenNumber(GameState.wantMenu ? 2 : 4, false, true);
			GameState.sendOnce(GameState.wantMenu ? 25 : 26, 1);
			break;
		// A key press after cooldown 20 ends the wait.
		case 2:
			if (GameState.wantMenu && isCooldownOver(18)) {
				GameState.introDelay = 0;
			}
			if (GameState.anyKeyPressed && isCooldownOver(20)) {
				GameState.introDelay = 0;
				break;
			}
			return;
		// Bonus runs get a dialog (5 for state 63, else 4). Normal runs show the player's name
		// dialog when set, then the day message, and finish the round.
		case 3:
			GameState.fadeLevel = 32;
			if (GameState.bonusState != 0) {
				showScreen(GameState.currentScreen == 63 ? 5 : 4, 3);
			} else {
				if (GameState.nameText != null) {
					ScreenRenderer.showDialog(GameState.nameText, false,
							GameState.gameMode, false, false, 0, false, true);
				}
				ScreenRenderer.showDialog(SolitaireHelper.getDayMessage(), false, 36,
						false, true, 0, false, false);
				GameState.finishRound();
			}
			if (GameState.introTicks >= 44) {
				GameState.introTicks = 0;
			}
			GameState.isBusy = false;
			break;
		default:
			break;
		}
		// Reached only when the step completed; the early returns keep the step.
		GameState.introStep++;
	}

	/**
	 * Tests whether the centre of sprite i lies inside frame i2 of layout 44. Opcode 1 takes the
	 * frame's own size and opcode 0 the size of the sprite frame the element shows. Any other
	 * opcode leaves the size 0, and the strict test in isInside is then always false.
	 */
	public static final boolean checkLineAt(int i, int i1, int i2) {
		int i3 = GameState.getSpriteX(i) + (GameState.getSpriteWidth(i) >> 1);
		int i4 = GameState.getSpriteY(i) + (GameState.getSpriteHeight(i) >> 1);
		GameState.loadFrame(44, i2);
		int i5 = 0;
		int i6 = 0;
		if (GameState.opcode == 1) {
			i6 = GameState.drawH;
			i5 = GameState.drawW;
		} else if (GameState.opcode == 0) {
			i6 = GameState.sprites[GameState.headerId]
					.getFrameHeight(GameState.barHeight);
			i5 = GameState.sprites[GameState.headerId]
					.getFrameWidth(GameState.barHeight);
		}
		return isInside(i3, i4, GameState.drawX, GameState.drawY, i5, i6);
	}

	/**
	 * Draws the pile at frame i1 of layout 44 as a fan, then its top card at the position
	 * drawFannedPile leaves in tutorialX and tutorialY. A face-down top shows back frame 63, and
	 * an empty pile shows frame 61.
	 */
	public static void drawStack(Graphics graphics, short[] ss, int i, int i1,
			boolean z, boolean z1, boolean z2, int i2) {
		GameState.loadFrame(44, i1);
		int x = GameState.drawX;
		int y = GameState.drawY;
		if (ss[0] != -1) {
			int count = countCards(ss);
			GameState.sprites[5].setMode(-1);
			boolean faceUp = isFaceUp(ss[count - 1]);
			SolitaireHelper.drawFannedPile(x, y, count, faceUp ? 62 : 63, false);
			if (!faceUp) {
				GameState.sprites[5].drawFrame(graphics, 63, GameState.tutorialX,
						GameState.tutorialY, 0);
				return;
			}
			drawCard(graphics, ss[count - 1], GameState.tutorialX,
					GameState.tutorialY, false, false, true);
		} else {
			GameState.sprites[5].setMode(-1);
			GameState.sprites[5].drawFrame(graphics, 61, x, y, 0);
		}
	}

	/**
	 * Builds the location menu for selectedLevel: balance text, eight game entries, the start
	 * cursor, the background, the music and the remembered location.
	 */
	public static void buildMenu() {
		GameState.sprites[1].setPart(0, 10, 35, -1);
		GameState.cursorRow = -1;
		GameState.setText(23, 12, SolitaireGame2.formatMoney(
				GameState.coinsSpent, true), 0);
		GameState.paletteData = new byte[8];
		ScreenRenderer.loadBets();
		int i = 0;
		// Bets are counted up to the first -1 entry, at most 8.
		for (int i1 = 0; i1 < 8 && GameState.paletteData[i1] != -1; i1++) {
			i++;
		}
		SolitaireGame2.drawEntry(-1, 29, 0,
				GameState.sprites[9].getFrameHeight(0) >> 1, 17, i, true);
		int i1 = 0;
		for (int i2 = 0; i2 < 8; i2++) {
			// Each game shows frame twice its game number, plus 34 when its bet entry is 100.
			// Entries of -1 get colour 1.
			GameState.setFrame(23, i1,
					(GameState.textChunks[GameState.selectedLevel][i2] << 1)
							+ (GameState.paletteData[i2] == 100 ? 34 : 0));
			int i3;
			if (GameState.paletteData[i2] == -1) {
				i3 = 1;
			} else {
				i3 = 0;
			}
			GameState.setColor(23, i1, i3);
			i1++;
		}
		GameState.levelRangeStart = GameState.textChunks[GameState.selectedLevel][8];
		GameState.levelRangeEnd = GameState.textChunks[GameState.selectedLevel][9];
		ScreenRenderer.layoutEntry(23, 0, false, true);
		// The cursor starts on the remembered game (byte 5 + location) when checkBit reports it
		// clear. Otherwise it starts on the first of the eight games with a clear bit, or on 0
		// when all are set.
		byte savedLevel = GameState.flagBytes[5 + GameState.selectedLevel];
		int i2;
		if (!ScreenRenderer.checkBit(GameState.selectedLevel, savedLevel)) {
			i2 = savedLevel;
		} else {
			int i3 = 0;
			for (int i4 = 0; i4 < 8
					&& ScreenRenderer.checkBit(GameState.selectedLevel, i4); i4++) {
				i3++;
			}
			i2 = i3 < 8 ? i3 : 0;
		}
		setCurrentCard(i2);
		GameState.hasFocus = false;
		ScreenRenderer.refreshPanel();
		SolitaireHelper.drawScreen(5);
		setScreenNumber(0, false, true);
		GameState.sendOnce(31 + GameState.selectedLevel, 1);
		GameState.flagBytes[36] = (byte) GameState.selectedLevel;
	}

	public static int countRemaining() {
		// Takes the next card from the top of column currentLevel, skipping cards already dragged. It
		// returns -1 when the column runs out or the card is face down.
		int i = GameState.stackCount(GameState.currentLevel) - 1
				- GameState.lastMove;
		new StringBuffer().append("current card num in stack: ").append(
				countCards(GameState.board[GameState.currentLevel]));
		if (i < 0) {
			return -1;
		}
		short s;
		if (!isFaceUp(s = GameState.board[GameState.currentLevel][i])) {
			return -1;
		}
		// lastMove grows by one per call, so repeated calls reach deeper into the stack; e.g. in a
		// stack of 5, the first call takes index 4 and the next index 3.
		GameState.frameY[GameState.lastMove++] = (short) s;
		new StringBuffer().append("current card num in stack: ").append(
				countCards(GameState.board[GameState.currentLevel])).append(
				", m_nLastDraggedCardIndex: ").append(GameState.lastMove);
		GameState.lastDraggedIndex = GameState.lastMove;
		return s;
	}

	/**
	 * Adds one game of type i to today's stats record (sourceBuffer) and marks it won when z is
	 * true. Its layout, as initStage writes it: a byte with the last used index, a 4-byte stamp, a
	 * 2-byte icon, a byte with the game count, then 3-byte records of type, wins and plays.
	 */
	public static void saveDiaryEntry(int i, boolean z) {
		ensureDiaryRecord();
		new StringBuffer().append("setDiaryGameInfo(").append(i).append(", ")
				.append(z).append(") ").append(GameState.getString2(i + 41));
		ScreenRenderer.setReadBuffer(GameState.sourceBuffer, 0);
		byte recordSize = ScreenRenderer.readByte();
		skipBytes(6);
		int gameCount = ScreenRenderer.readByte();
		for (int i1 = 0; i1 < gameCount; i1++) {
			// An existing record for type i gets its plays raised by one, and its wins too when z
			// is set. The write position starts at the record's wins byte, because readPosition
			// has just passed the type byte.
			if (ScreenRenderer.readByte() == i) {
				ScreenRenderer.setWriteBuffer(GameState.sourceBuffer,
						GameState.readPosition);
				int wins = ScreenRenderer.readByte();
				int played = ScreenRenderer.readByte();
				if (z) {
					wins++;
					ScreenRenderer.writeByte(wins);
				} else {
					SolitaireGame2.skipWrite(1);
				}
				played++;
				ScreenRenderer.writeByte(played);
				ScreenRenderer.saveStatsRecord();
				ScreenRenderer.loadStats(true, false);
				return;
			}
			skipBytes(2);
		}
		// A new record goes right after the last used byte; e.g. a fresh record (last index 7)
		// gets bytes 8 to 10, and the header then reads 10 and one game more.
		ScreenRenderer.setWriteBuffer(GameState.sourceBuffer, recordSize + 1);
		ScreenRenderer.writeByte(i);
		ScreenRenderer.writeByte(z ? 1 : 0);
		ScreenRenderer.writeByte(1);
		gameCount++;
		int i1 = GameState.byteCount - 1;
		ScreenRenderer.setWriteBuffer(GameState.sourceBuffer, 0);
		ScreenRenderer.writeByte(i1);
		SolitaireGame2.skipWrite(6);
		ScreenRenderer.writeByte(gameCount);
		ScreenRenderer.saveStatsRecord();
		ScreenRenderer.loadStats(true, false);
	}

	/**
	 * Each game owns a 16-bit achievement word at offset 2 * game in replayBuffer.
	 */
	public static final boolean checkFlag(int i, int i1) {
		short bits;
		if (((bits = GameState.readShort(GameState.replayBuffer, i << 1)) & 1 << i1) != 0) {
			return true;
		}
		return false;
	}

	public static final int getHudWidth() {
		return GameState.sprites[5].getFrameWidth(0);
	}

	/**
	 * Same format as writeBytes, with each flag as one byte 1 or 0.
	 */
	public static void writeBooleanArray(boolean[] zs) {
		if (zs == null || zs.length == 0) {
			ScreenRenderer.writeShort(-1);
			return;
		}
		new StringBuffer().append("Write stack. Size = ").append(zs.length);
		ScreenRenderer.writeShort(zs.length);
		for (int i = 0; i < zs.length; i++) {
			ScreenRenderer.writeByte(zs[i] ? 1 : 0);
		}
	}

	/**
	 * Moves the map to location slot, starts the travel animation from the old slot and refreshes
	 * stats and icons.
	 */
	public static void setScreen(int slot) {
		GameState.send(9, 0);
		int previousSlot = GameState.selectedLevel;
		GameState.selectedLevel = slot;
		GameState.loadFrame(6, 3 + GameState.selectedLevel);
		GameState.redealCount = 1;
		GameState.travelStep = 0;
		computeSwipeDirection(previousSlot, GameState.selectedLevel);
		ScreenRenderer.buildStats();
		updateTimer();
		// The select target 6 is offered only for unlocked slots (up to save byte 29, as isLocked
		// tests).
		SolitaireGame2.setScrollTargets(true,
				slot > GameState.flagBytes[29] ? -1 : 6, 8);
	}

	/**
	 * Starts the map travel animation from location i to location newSlot: the tween between
	 * their icons (20 pixels a step) and one of eight walking directions for widgets[4].
	 */
	public static void computeSwipeDirection(int i, int newSlot) {
		if (i != -1 && newSlot != -1) {
			GameState.loadFrame(6, i + 3);
			GameState.tweenStartX = GameState.drawX;
			GameState.tweenStartY = GameState.drawY;
			GameState.loadFrame(6, newSlot + 3);
			GameState.tweenEndX = GameState.drawX;
			GameState.tweenEndY = GameState.drawY;
			GameState.packetType = 0;
			// tweenSteps is the straight-line distance divided by 20; e.g. a move of 60 by 80
			// pixels gives 100 / 20 = 5 steps.
			GameState.tweenSteps = GameState.scaledLookup((GameState.tweenStartX - GameState.tweenEndX)
					* (GameState.tweenStartX - GameState.tweenEndX)
					+ (GameState.tweenStartY - GameState.tweenEndY)
					* (GameState.tweenStartY - GameState.tweenEndY)) / 20;
			ScreenRenderer.stepAnimation();
			int dy = GameState.abs(GameState.tweenStartY - GameState.tweenEndY);
			int dx;
			// i1 is 1 when dy is less than twice dx, and i2 is 1 when dx is less than twice dy.
			// They separate near-straight moves from diagonal ones.
			int i1 = (dx = GameState.abs(GameState.tweenStartX - GameState.tweenEndX)) != 0 ? dy
					* 100 / dx < 200 ? 1 : 0 : 0;
			int i2 = dy != 0 ? dx * 100 / dy < 200 ? 1 : 0 : 0;
			// Pick one of eight travel directions from the slope between the two slots.
			int i3;
			// The eight directions form a ring. E.g. moving right and up by dx 30 and dy 50: dx <
			// dy, and 5000 / 30 = 166 is below 200, so i1 is 1 and the result is 1. With dx 10 it
			// is 500, so i1 is 0 and the result is 0.
			if (GameState.tweenEndX > GameState.tweenStartX) {
				if (GameState.tweenEndY < GameState.tweenStartY) {
					if (dx < dy) {
						i3 = i1 != 0 ? 1 : 0;
					} else {
						i3 = i2 != 0 ? 1 : 2;
					}
				} else if (dx < dy) {
					i3 = i1 != 0 ? 3 : 4;
				} else {
					i3 = i2 != 0 ? 3 : 2;
				}
			} else if (GameState.tweenEndY > GameState.tweenStartY) {
				if (dx < dy) {
					i3 = i1 != 0 ? 5 : 4;
				} else {
					i3 = i2 != 0 ? 5 : 6;
				}
			} else if (dx < dy) {
				i3 = i1 != 0 ? 7 : 0;
			} else {
				i3 = i2 != 0 ? 7 : 6;
			}
			GameState.widgets[4].setAnimation(i3, -1, true);
			GameState.loadFrameBounds(GameState.sprites[2].getFrameOf(i3, 0));
		}
	}

	/**
	 * The first call builds the challenge notice: %sn in the slot's text (661 + slot) becomes the
	 * game name (41 + type), %sc becomes the bet total, and the result goes into %s of string 150.
	 * Later calls show string 151 instead.
	 */
	public static void showHint() {
		if (!GameState.dayNoticeShown) {
			String s = GameState.getString2(150);
			String s1;
			String s2;
			String s3 = replaceFirst(
					s2 = replaceFirst(s1 = GameState
							.getString2(661 + GameState.previousScreen), "%sn",
							new StringBuffer().append("").append(
									GameState.getString2(41 + GameState.boardRows))
									.toString()), "%sc",
					new StringBuffer().append("").append(GameState.levelTotal)
							.toString());
			String s4;
			GameState.enqueueMessage(s4 = replaceFirst(s, "%s", new StringBuffer()
					.append("").append(s3).toString()), false, 45, false, true,
					6, false, false, false, 6, true);
			GameState.dayNoticeShown = true;
			return;
		}
		ScreenRenderer.showDialog(GameState.getString2(151), false, 17, true, true, 6,
				false, false);
	}

	/**
	 * Reads what writeCardGrid wrote: a short count, then one card array per row. -1 gives null.
	 */
	public static short[][] readCardGrid() {
		short count;
		if ((count = ScreenRenderer.readShort()) == -1) {
			return null;
		}
		short[][] ss = new short[count][];
		for (int i = 0; i < count; i++) {
			ss[i] = SolitaireGame2.readShortArray();
		}
		return ss;
	}

	/**
	 * Writes all the progress bytes as record "pso", which loadScreenAssets(72) reads back.
	 */
	public static final void saveProgress() {
		GameState.saveRecord("pso", GameState.flagBytes);
	}

	/**
	 * Clears every progress byte except 1, 2 and 13, then stores a balance of 10000 at offset 1210
	 * and saves.
	 */
	public static final void resetProgress() {
		for (int i = 0; i < GameState.flagBytes.length; i++) {
			if (i != 13 && i != 1 && i != 2) {
				GameState.flagBytes[i] = 0;
			}
		}
		GameState.coinsSpent = 10000;
		SolitaireHelper.setOptionsTimer(1210, GameState.coinsSpent);
		saveProgress();
	}

	/**
	 * z true passes -1 as the second setAnimation argument instead of 1.
	 */
	public static final void setScreenNumber(int i, boolean z, boolean z1) {
		GameState.widgets[12].setAnimation(i, z ? -1 : 1, z1);
	}

	/**
	 * Soft key release or key 5 goes back to screen 15.
	 */
	public static void checkBackInput() {
		if (GameState.isAreaActive() || GameState.isKeyDown(5)) {
			GameState.send(22, 0);
			ScreenRenderer.switchScreen(15, true, true);
		}
	}

	/**
	 * Base data for the first frames: sprite assets 22 and 43, 20 empty line buffers with their
	 * flags, the "/EN" resource, then LicenseCheck with a 128 by 160 size.
	 */
	public static final void initGame() {
		loadScreenAssets(22);
		loadScreenAssets(43);
		GameState.lineBuffers = new StringBuffer[20];
		GameState.lineFlags = new StringBuffer[20];
		GameState.keyData = new byte[20];
		for (int i = 0; i < 20; i++) {
			GameState.lineBuffers[i] = new StringBuffer();
			GameState.lineBuffers[i].setLength(0);
			GameState.lineFlags[i] = new StringBuffer();
			GameState.lineFlags[i].setLength(0);
		}
		GameState.loadResource("/EN", 0);
		LicenseCheck.check(SolitaireMidlet.instance, SolitaireMidlet.display, 128,
				160);
	}

	/**
	 * Sets byte 25, which isUnlocked reads, and saves at once.
	 */
	public static void markUnlocked() {
		GameState.flagBytes[25] = 1;
		saveProgress();
	}

	/**
	 * focusCol holds the next state code; the game state machines write it to move on (e.g. 64,
	 * 76, 87).
	 */
	public static final void setDisplayDirect(int i) {
		GameState.focusCol = i;
	}

	public static final int getHudValue() {
		return GameState.sprites[5].getFrameHeight(0);
	}

	/**
	 * Sets the slider arrows: both off for an inverted range, only decrease at the top end, only
	 * increase at 0, and both on otherwise, which includes a range with max equal to min.
	 */
	public static void updateBlinkFlags() {
		if (GameState.sliderMax < GameState.sliderMin) {
			GameState.canIncrease = false;
			GameState.canDecrease = false;
			return;
		}
		if (GameState.sliderMax > GameState.sliderMin
				&& GameState.sliderPos == GameState.sliderMax - GameState.sliderMin) {
			GameState.canIncrease = false;
			GameState.canDecrease = true;
			return;
		}
		if (GameState.sliderMax > GameState.sliderMin && GameState.sliderPos == 0) {
			GameState.canIncrease = true;
			GameState.canDecrease = false;
			return;
		}
		GameState.canIncrease = true;
		GameState.canDecrease = true;
	}

	public static void ensureDiaryRecord() {
		if ((GameState.levelBytes = GameState.loadRecord("dr")) == null) {
			// Header: the index of the last used byte, then the number of day entries. The day
			// entries follow from bulletDamage in the format of GameState.decodeMap and
			// appendMessage: marker, title byte (text id - checksumOffset), date packed as
			// day << 16 | month << 12 | year (little-endian), then 3-byte game records. The log
			// starts with yesterday, a day without games, so decodeMap finds a last date.
			Calendar yesterday = Calendar.getInstance();
			yesterday.setTime(new Date(System.currentTimeMillis() - 86400000L));
			ScreenRenderer.setWriteBuffer(GameState.levelBytes = new byte[1000], 0);
			SolitaireGame2.skipWrite(2);
			// The first two bytes hold the last used index, written at the end. The entry count is
			// 1 for the single day entry below.
			ScreenRenderer.writeShort(1);
			int i = GameState.bulletDamage;
			GameState.levelBytes[i++] = GameState.lastKeyByte;
			GameState.levelBytes[i++] = (byte) (SolitaireHelper.randomIconIndex(1, 0) - GameState.checksumOffset);
			GameState.writeIntLE(GameState.levelBytes, i, yesterday.get(Calendar.DAY_OF_MONTH) << 16
					| yesterday.get(Calendar.MONTH) << 12 | yesterday.get(Calendar.YEAR));
			ScreenRenderer.setWriteBuffer(GameState.levelBytes, 0);
			ScreenRenderer.writeShort(i + 3);
		}
	}

	/**
	 * Picks the soft-key targets for mode i after clearing the flags. Mode 38 depends on the
	 * tutorial's progress: the last page gets 0 and 8, a finished script gets none.
	 */
	public static final void handleMenuAction(int i) {
		GameState.clearFlags();
		switch (i) {
		case 14:
		case 19:
		case 20:
		case 22:
		case 24:
		case 25:
		case 26:
		case 34:
		case 44:
		case 50:
		case 51:
		case 53:
		case 55:
			SolitaireGame2.setScrollTargets(true, -1, 8);
			return;
		case 27:
		case 52:
		case 54:
		case 57:
			SolitaireGame2.setScrollTargets(true, 6, 8);
			return;
		case 36:
		case 40:
			SolitaireGame2.setScrollTargets(true, -1, -1);
			return;
		case 38:
			if (GameState.hintProgress > 0
					&& GameState.hintProgress == GameState.tutorialPage) {
				SolitaireGame2.setScrollTargets(true, 0, 8);
				return;
			}
			if (GameState.entries != null
					&& GameState.entryOffset + GameState.entryIndex >= GameState.entries.length - 1) {
				SolitaireGame2.setScrollTargets(true, -1, -1);
				return;
			}
			SolitaireGame2.setScrollTargets(true, -1, 8);
			return;
		case 46:
			SolitaireGame2.setScrollTargets(true, -1, -1);
			return;
		case 58:
			SolitaireGame2.setScrollTargets(true, 0, -1);
			return;
		default:
			SolitaireGame2.setScrollTargets(false, -1, -1);
			return;
		}
	}

	/**
	 * Places sprite i2 at frame i2 of layout i, then moves it by the stack offset of pile i2 with
	 * limit i3.
	 */
	public static void setDrawRect(int i, int i1, int i2, int i3) {
		GameState.loadFrame(i, i2 + 0);
		GameState.drawSprite(i2, GameState.drawX, GameState.drawY,
				GameState.drawW, GameState.drawH);
		SolitaireGame2.applyStackOffset(i2, i3);
	}

	/**
	 * Copies ss followed by ss1 into a new array; neither input changes.
	 */
	public static final short[] concat(short[] ss, short[] ss1) {
		short[] ss2 = new short[ss.length + ss1.length];
		System.arraycopy(ss, 0, ss2, 0, ss.length);
		System.arraycopy(ss1, 0, ss2, ss.length, ss1.length);
		return ss2;
	}

	/**
	 * Adds completed games over unlocked locations up to the first locked one. updateLevelComplete
	 * compares the sum with 48.
	 */
	public static int sumScores() {
		int i = 0;
		for (int i1 = 0; i1 < 6 && !isLocked(i1); i1++) {
			i += GameState.countCompletedItems(i1);
		}
		return i;
	}

	/**
	 * recordEvent gets the six values in reverse order of the arguments, then the marker -119.
	 */
	public static final void writeSixInts(int i, int i1, int i2, int i3, int i4,
			int i5) {
		SolitaireGame2.recordEvent(i5);
		SolitaireGame2.recordEvent(i4);
		SolitaireGame2.recordEvent(i3);
		SolitaireGame2.recordEvent(i2);
		SolitaireGame2.recordEvent(i1);
		SolitaireGame2.recordEvent(i);
		SolitaireGame2.recordEvent(-119);
		GameState.checkCoinLimits();
	}

	/**
	 * Debug menu rows: 0 adds 10000 coins, 1 completes one game, 2 unlocks all locations, 3 wins
	 * the round, 4 ends the day bet, 5 unlocks slots 0 to 8.
	 */
	public static final void handleCheatInput() {
		if (GameState.fireKeyDown) {
			switch (pollInputAction()) {
			case -1:
				break;
			case 0:
				GameState.coinsSpent += 10000;
				SolitaireHelper.setOptionsTimer(1210, GameState.coinsSpent);
				resetSelection();
				showMessage(new StringBuffer().append("Now you have: ")
						.append(SolitaireGame2.formatMoney(GameState.coinsSpent,
								true)).toString(), 14, true, true, -1);
				break;
			case 1: {
				// Finds the highest location whose unlock bit is set, or location 0 when none is.
				int i = 0;
				for (int i1 = 0; i1 < 6; i1++) {
					if (hasUnlockBit(i1)) {
						i = i1 + 1;
					}
				}
				int i1;
				if ((i1 = i - 1) < 0) {
					i1 = 0;
				}
				int i2 = 0;
				int completed;
				// Marks the next game complete while fewer than 8 are. Four or more completed
				// games record the level's progress, and the message shows the new count (0 when
				// nothing changed).
				if ((completed = GameState.countCompletedItems(i1)) < 8) {
					setFlag(i1, completed);
					if ((i2 = GameState.countCompletedItems(i1)) >= 4) {
						SolitaireGame2.recordLevelProgress(i1);
					}
				}
				int i3 = i2;
				resetSelection();
				showMessage(new StringBuffer().append("Now you have ")
						.append(i3).append(" completed games").toString(), 14,
						true, true, -1);
				break;
			}
			case 2:
				// Bytes 27 and 29 are set to 6 and every bit of byte 28, so isLocked is false for
				// all six locations.
				GameState.flagBytes[27] = 6;
				GameState.flagBytes[29] = 6;
				GameState.flagBytes[28] |= 0xff;
				GameState.unlockAll();
				saveProgress();
				resetSelection();
				showMessage("All Unlocked", 14, true, true, -1);
				break;
			case 3: {
				// Setting the count to its total makes the round won; onCardPlaced(-1, -1) then
				// tests the achievements.
				GameState.soundState = GameState.selectY;
				onCardPlaced(-1, -1);
				showMessage("You win!", 14, true, true, -1);
				int i = 62;
				GameState.focusCol = 62;
				break;
			}
			case 4:
				GameState.roundState = 4;
				GameState.scoreSaved = true;
				showMessage("Context bet complete!", 14, true, true, -1);
				break;
			case 5:
				for (int i = 0; i < 9; i++) {
					unlockAchievement(i);
				}
				GameState.allAchieved = true;
				showMessage("Now you have received all achieves for this game",
						14, true, true, -1);
				break;
			default:
				SolitaireGame2.exitToMenu();
				break;
			}
		}
		if (GameState.musicPlaying) {
			switch (GameState.queueSelected) {
			case -2:
				ScreenRenderer.switchScreen(GameState.savedScore, true, true);
				break;
			default:
				break;
			}
		}
	}

	public static final int readShortCard(short[] ss) {
		return GameState.peek(ss);
	}

	/**
	 * Cleanup for mode i as a screen closes. actionFlag is set first, whatever the mode.
	 */
	public static final void runAction(int i) {
		GameState.actionFlag = 1;
		switch (i) {
		case 10:
			unloadScreen(28);
			return;
		case 11:
			GameState.leftLayout = null;
			return;
		case 12:
			GameState.sprites[52] = null;
			return;
		case 13:
			return;
		case 14:
			return;
		case 15:
			GameState.resetMenu();
			return;
		case 17:
			GameState.closePopup();
			GameState.hasFocus = false;
			return;
		case 18:
			// Sets the unlock bit of the selected location once and saves it.
			if (!hasUnlockBit(GameState.selectedLevel)) {
				int slot = GameState.selectedLevel;
				GameState.flagBytes[28] |= 1 << slot;
				saveProgress();
			}
			return;
		case 19:
			GameState.closePopup();
			GameState.flushFreeCount();
			GameState.menuOpen = false;
			// The grid of this build hides the games outside its three columns (items 3 to 19,
			// GameState.refreshMenuItems); they are shown again. The list the 128x160 build kept
			// for this (menuItems) is not made here.
			for (int i1 = 0; i1 < 17; i1++) {
				GameState.setVisible(5, i1 + 3, true);
			}
			GameState.setVisible(5, 20, false);
			return;
		case 20:
			GameState.clearSequence();
			return;
		case 22:
			return;
		case 24:
			if (GameState.queueSelected == 0 || GameState.queueSelected == -2) {
				GameState.resetPromptFlag();
				SolitaireHelper.drawScreen(GameState.menuDepth);
			}
			return;
		case 25:
			return;
		case 26:
			GameState.selectFirstMode();
			return;
		case 27:
			if (GameState.sprites[12] != null) {
				unloadScreen(12);
			}
			return;
		case 28:
			return;
		case 30:
			GameState.clearQuickExit();
			return;
		case 31:
			ScreenRenderer.stopSound(0);
			SolitaireHelper.drawScreen(14);
			GameState.hitIds = null;
			GameState.menuLabels = null;
			return;
		case 32:
			SolitaireGame2.resetGame();
			return;
		case 33:
			GameState.messageKeys = null;
			GameState.pendingText = null;
			if (GameState.restartPending) {
				GameState.restartPending = false;
				SolitaireGame2.clearSelection();
				GameState.isDirty = false;
				SolitaireHelper.drawScreen(9);
				int i1 = 63;
				GameState.focusCol = 63;
			}
			return;
		case 34:
			GameState.flushFreeCount();
			return;
		case 35:
			// The background GameState.showMessage was given for the screen after the box (aY).
			SolitaireHelper.drawScreen(GameState.messageY);
			// The item areas the box's set-up (ScreenRenderer.startSession) kept.
			GameState.hitAreas = GameState.menuItems;
			GameState.menuItems = null;
			return;
		case 36:
			if (!GameState.skipReset) {
				SolitaireGame2.resetGame();
				break;
			}
			GameState.skipReset = false;
			return;
		// Outside the tutorial, the special slot is marked. In dual mode that is all; otherwise
		// the game resets and the HUD is set up again from the saved values.
		case 38:
			if (!GameState.entryChanged) {
				GameState.markSpecialSlot();
				if (GameState.dualMode) {
					break;
				}
				SolitaireGame2.resetGame();
				initHud(GameState.savedLeft, GameState.savedBottom,
						GameState.savedX, GameState.savedY);
			}
			SolitaireHelper.drawScreen(2);
			return;
		// Same cleanup as onTick, with background closeSound from queueMessage.
		case 40:
			if (!GameState.hasEntry(GameState.cursor) || GameState.entryChanged) {
				GameState.hasFocus = false;
			}
			SolitaireHelper.drawScreen(GameState.closeSound);
			GameState.soundWasOn = GameState.soundOn;
			return;
		case 41:
			onTick();
			return;
		case 46:
			return;
		case 47:
			GameState.resetHelpScreen();
			return;
		case 49:
			GameState.handleSoftKey();
			break;
		case 50:
			return;
		case 51:
			ScreenRenderer.saveSettingsRecord();
			ScreenRenderer.saveStatsRecord();
			GameState.clearTextLayout();
			GameState.releaseOwner(12);
			return;
		case 52:
			GameState.refreshAll();
			return;
		case 53:
			GameState.clearWeights();
			return;
		case 54:
			GameState.flushFreeCount();
			return;
		case 55:
			GameState.releaseOwner(15);
			GameState.clearByteRows(GameState.pageData);
			GameState.pageData = null;
			return;
		case 57:
			GameState.gridRects = null;
			GameState.gridActive = false;
			SolitaireGame2.exitToMenu();
			return;
		default:
			break;
		}
	}

	/**
	 * Lays out dayLimit cells of 18 pixels, seven to a row, starting at column drawColumn. E.g.
	 * drawColumn 3 puts the first four cells on columns 3 to 6 of row 0 and the fifth on column 0
	 * of row 1. Each cell fills four shorts of gridRects at 4 times its index.
	 */
	public static void drawCards() {
		if (GameState.gridRects == null) {
			return;
		}
		int i = 0;
		GameState.drawRow = GameState.drawColumn;
		for (int i1 = 0; i1 < GameState.dayLimit; i1++) {
			int i2 = GameState.drawRow * 18 + GameState.gridX;
			int i3 = i * 18 + GameState.gridY;
			ScreenRenderer.putQuad(GameState.gridRects, i1 << 2, i2
					- GameState.padX, i3 - GameState.padY,
					GameState.gridCellW, GameState.gridCellH);
			if (++GameState.drawRow == 7) {
				i++;
				GameState.drawRow = 0;
			}
		}
	}

	/**
	 * Moves the read position without reading, e.g. past fields a reader does not need.
	 */
	public static void skipBytes(int i) {
		GameState.readPosition += i;
	}

	/**
	 * Mode 19 does not rebuild its items on a cursor change.
	 */
	public static void setCurrentCard(int cursorPos) {
		GameState.cursorRow = cursorPos;
		GameState.needsLayout = true;
		if (GameState.gameMode != 19) {
			ScreenRenderer.refreshItems();
		}
	}

	public static final int getNextScore() {
		// levelRanges has six rows per gameModeIndex, one for each slot; each bet level takes two
		// columns, and the second of them holds this value.
		return GameState.levelRanges[GameState.gameModeIndex * 6 + GameState.selectedLevel][(GameState.iconX << 1) + 1];
	}

	/**
	 * Swaps each position with a random one. In the tutorial (entryChanged) the order is kept, so
	 * its deals are fixed.
	 */
	public static final void shuffle(short[] ss) {
		if (!GameState.entryChanged) {
			int length = ss.length;
			for (int i = 0; i < length; i++) {
				int randomIndex = GameState.randomRange(0, length);
				short s = ss[i];
				ss[i] = ss[randomIndex];
				ss[randomIndex] = s;
			}
		}
	}

	/**
	 * The "+" sign is shown only for a finished animation with a positive value.
	 */
	public static void showScoreText() {
		int i = GameState.animFrom[GameState.animIndex];
		String s = GameState.animDone[GameState.animIndex] ? i > 0 ? "+"
				: "" : "";
		GameState.setText(GameState.foundationCount, GameState.textY
				+ GameState.animIndex, new StringBuffer().append(s).append(
				SolitaireGame2.formatMoney(i, true)).toString(),
				GameState.stockLeft + GameState.animIndex);
	}

	public static final void clearTimer(int i) {
		GameState.seeds[9] = 0L;
		GameState.levelSeeds[9] = 0L;
	}

	/**
	 * Passes -1 as the last argument of GameState.showMessage.
	 */
	public static final void showMessage(String s, int i, boolean z,
			boolean z1, int i1) {
		GameState.showMessage(s, i, z, z1, i1, -1);
	}

	/**
	 * Memory game (6 by 6) states: 62 and 63 run the intro, 64 picks cells, 87 plays the flip
	 * animation, and 76 compares the two picked cards.
	 */
	public static final void updateMemoryGame() {
		switch (GameState.currentScreen) {
		case 62:
		case 63:
			updateState();
			break;
		case 64:
			if (SolitaireGame2.tryAutoMove(3, 3)) {
				// Left from column 0 wraps to column 5; e.g. item 6 goes to 11.
				if (GameState.currentItem % 6 == 0) {
					GameState.currentItem += 5;
				} else {
					GameState.currentItem--;
				}
			} else if (SolitaireGame2.tryAutoMove(4, 3)) {
				if (GameState.currentItem % 6 == 5) {
					GameState.currentItem -= 5;
				} else {
					GameState.currentItem++;
				}
			} else if (SolitaireGame2.tryAutoMove(1, 3)) {
				if (GameState.currentItem / 6 == 0) {
					GameState.currentItem = 30 + GameState.currentItem;
				} else {
					GameState.currentItem -= 6;
				}
			} else if (SolitaireGame2.tryAutoMove(2, 3)) {
				if (GameState.currentItem / 6 == 5) {
					GameState.currentItem %= 6;
				} else {
					GameState.currentItem += 6;
				}
			} else if (GameState.isKeyDown(5)) {
				GameState.skipMenuDraw = true;
				GameState.lastHitId = GameState.currentItem;
			}
			if (GameState.lastHitId != -1
					&& (GameState.isPointerDown() || GameState.isKeyDown(5))) {
				// The first pick needs a cell that still holds a card. It goes to boxLeft and
				// flips in state 87.
				if (GameState.boxLeft == -1) {
					if (GameState.columnHeights[GameState.lastHitId] != -1) {
						GameState.boxLeft = GameState.lastHitId;
						GameState.widgets[9].setAnimation(0 + (isSingleCard(GameState.columnHeights[GameState.boxLeft]) ? 2
								: 1), 1, true);
						GameState.send(4, 0);
						int i = 87;
						GameState.focusCol = 87;
						return;
					}
					break;
				}
				// The second pick must be a different cell that holds a card. It goes to lastX.
				if (GameState.boxLeft != GameState.lastHitId
						&& GameState.columnHeights[GameState.lastHitId] != -1) {
					GameState.lastX = GameState.lastHitId;
					GameState.widgets[10].setAnimation(0 + (isSingleCard(GameState.columnHeights[GameState.lastX]) ? 2
							: 1), 1, true);
					GameState.send(4, 0);
					int i = 87;
					GameState.focusCol = 87;
					return;
				}
			}
			break;
		case 76:
			if (isCooldownOver(13)) {
				// After the one-second look, equal values remove both cards and add 2. The game is
				// won when the count reaches selectY (36).
				if (SolitaireHelper.makeCardValue(GameState.columnHeights[GameState.boxLeft]) == SolitaireHelper
						.makeCardValue(GameState.columnHeights[GameState.lastX])) {
					GameState.soundState += 2;
					// Here the board index boxLeft is passed as the card, which is why
					// onCardPlaced uses columnHeights for cursor 12.
					onCardPlaced(3, GameState.boxLeft);
					GameState.columnHeights[GameState.boxLeft] = -1;
					GameState.columnHeights[GameState.lastX] = -1;
					GameState.lastX = -1;
					GameState.boxLeft = -1;
					int i;
					GameState.focusCol = i = GameState.soundState == GameState.selectY ? 62
							: 64;
					return;
				}
				// A miss ends the streaks (event -1) and plays the flip-back animation on both
				// cells.
				GameState.send(13, 0);
				onCardPlaced(-1, -1);
				GameState.widgets[9].setAnimation(0 + (isSingleCard(GameState.columnHeights[GameState.boxLeft]) ? 4
						: 3), 1, true);
				GameState.widgets[10].setAnimation(0 + (isSingleCard(GameState.columnHeights[GameState.lastX]) ? 4
						: 3), 1, true);
				int i = 87;
				GameState.focusCol = 87;
				return;
			}
			break;
		case 87:
			if (!GameState.widgets[9].isFinished()) {
				GameState.widgets[9].update(GameState.animTick);
			}
			if (!GameState.widgets[10].isFinished()) {
				GameState.widgets[10].update(GameState.animTick);
			}
			if (GameState.widgets[9].isFinished()
					&& GameState.widgets[10].isFinished()) {
				// After a flip back (the state before was 76), both cards turn face down and
				// picking starts again.
				if (getRecentValue() == 76) {
					GameState.columnHeights[GameState.boxLeft] = GameState.setFaceUp(
							GameState.columnHeights[GameState.boxLeft], false);
					GameState.columnHeights[GameState.lastX] = GameState.setFaceUp(
							GameState.columnHeights[GameState.lastX], false);
					GameState.lastX = -1;
					GameState.boxLeft = -1;
					int i = 64;
					GameState.focusCol = 64;
					return;
				}
				// With a second card up, the comparison waits one second in state 76. A match
				// plays animation 2 at once, and a miss shows the failure.
				if (GameState.lastX != -1) {
					GameState.columnHeights[GameState.lastX] = GameState.setFaceUp(
							GameState.columnHeights[GameState.lastX], true);
					setCooldown(13, 1000L);
					if (SolitaireHelper.makeCardValue(GameState.columnHeights[GameState.boxLeft]) == SolitaireHelper
							.makeCardValue(GameState.columnHeights[GameState.lastX])) {
						setScreenNumber(2, false, false);
					} else {
						GameState.showFailure();
					}
					int i = 76;
					GameState.focusCol = 76;
					return;
				}
				GameState.columnHeights[GameState.boxLeft] = GameState.setFaceUp(
						GameState.columnHeights[GameState.boxLeft], true);
				int i = 64;
				GameState.focusCol = 64;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Maps sliderPos from 0 to (max - min) onto sliderFrom to sliderTo through a whole percentage.
	 * E.g. range 10 and pos 5 give 50%, which with 100 to 300 gives 200. max must be greater than
	 * min, since the range divides.
	 */
	public static void updateSlider() {
		int i = GameState.sliderMax - GameState.sliderMin;
		int i1 = GameState.sliderPos * 100 / i;
		int i2 = GameState.sliderTo - GameState.sliderFrom;
		GameState.sliderValue = GameState.sliderFrom + i1 * i2 / 100;
		updateBlinkFlags();
	}

	/**
	 * Sets up the confirm dialog of type dialogType: its text, soft-key labels 114 and 115, a
	 * 108-pixel wrap, and the return screen.
	 */
	public static final void showScreen(int dialogType, int dialogReturn) {
		GameState.lastState = dialogType;
		GameState.dialogReturn = dialogReturn;
		(GameState.messageKeys = new short[2])[0] = 114;
		GameState.messageKeys[1] = 115;
		GameState.pendingText = "";
		switch (dialogType) {
		case 0:
		case 17:
			GameState.pendingText = GameState.getString2(117);
			break;
		case 1:
			GameState.pendingText = GameState.getString2(122);
			break;
		case 4:
			GameState.pendingText = GameState.getString2(120);
			break;
		case 5:
			GameState.pendingText = GameState.getString2(129);
			break;
		case 6:
			GameState.pendingText = GameState.getString2(118);
			break;
		case 7:
			GameState.pendingText = GameState.getString2(130);
			break;
		case 8:
			if (GameState.gameMode == 38) {
				GameState.pendingText = GameState.getString2(127);
				break;
			}
			GameState.pendingText = GameState.getString2(121);
			break;
		case 9:
			GameState.pendingText = GameState.getString2(GameState.entryChanged ? 125 : 124);
			break;
		case 10:
			GameState.pendingText = GameState.getString2(126);
			break;
		case 11:
			GameState.pendingText = GameState.getString2(128);
			break;
		case 12:
			GameState.pendingText = GameState.getString2(131);
			break;
		case 13:
			GameState.pendingText = GameState.getString2(133);
			break;
		case 14:
			GameState.pendingText = GameState.getString2(127);
			break;
		case 16:
			GameState.pendingText = GameState.getString2(116);
			break;
		case 20:
			GameState.pendingText = GameState.getString2(119);
			break;
		case 21:
			GameState.pendingText = GameState.getString2(132);
			break;
		default:
			break;
		}
		GameState.sprites[0].setLineSpacing(5);
		GameState.sprites[0].wrapText(GameState.pendingText, 108, false);
		// Types 16 to 21 pass true as the second switchScreen argument.
		ScreenRenderer.switchScreen(33, GameState.lastState >= 16
				&& GameState.lastState < 22, true);
	}

	/**
	 * Deals 18 distinct cards twice into 36 cells and shuffles them. With dealMode 2 the existing
	 * board is kept and only the display is rebuilt.
	 */
	public static final void dealMemoryGame() {
		GameState.moveCount++;
		if (GameState.dealMode != 2) {
			GameState.selectY = 36;
			GameState.columnHeights = GameState.newEmptyPile(36);
			int i = 4;
			int i1 = 13;
			int i2 = 52;
			shuffle(GameState.boardState = GameState.createDeck(52, 0, i1, 4));
			short[] ss = new short[36];
			// The first 18 cards of the shuffled deck are placed twice, at i and i + 18, so every
			// card has exactly one partner.
			for (int i3 = 0; i3 < 18; i3++) {
				ss[i3 + 18] = ss[i3] = GameState.boardState[i3];
			}
			shuffle(ss);
			short[] cards = GameState.columnHeights;
			int i3 = 36;
			int i4 = 0;
			short[] ss1 = cards;
			short[] ss2 = ss;
			System.arraycopy(ss, 0, ss1, 0, 36);
			resetMemoryCells();
			// No cell is picked yet (game 16 also uses boxLeft).
			GameState.boxLeft = -1;
		}
		onCardPlaced(8, -1);
		// 144 shorts hold a rect of four shorts for each of the 36 cells.
		GameState.hitIds = GameState.hitAreas = new short[144];
		GameState.boardLeft = 60;
		ScreenRenderer.drawGrid(60, 0, 6, 6);
		GameState.currentItem = 0;
	}

	/**
	 * Sets all 36 cells to frame 63, the card back that drawStack also uses.
	 */
	public static final void resetMemoryCells() {
		for (int i = 0; i < 36; i++) {
			GameState.setFrame(60, i + 1, 63);
		}
	}

	/**
	 * Map icons: an unlocked location shows frame 4i plus its completed games / 2, at most 3; e.g.
	 * location 2 with 5 games shows 8 + 2 = 10. A locked one shows 4i in colour 1.
	 */
	public static void updateTimer() {
		GameState.setText(6, 10, SolitaireGame2.formatMoney(
				GameState.coinsSpent, true), 1);
		for (int i = 0; i < 6; i++) {
			GameState.loadFrame(6, i + 3);
			if (i <= GameState.flagBytes[29]) {
				int completed = GameState.countCompletedItems(i);
				GameState.barHeight = (i << 2) + (completed < 8 ? completed >> 1 : 3);
				GameState.colorIndex = 0;
			} else {
				GameState.barHeight = i << 2;
				GameState.colorIndex = 1;
			}
			GameState.playFrame(6, i + 3);
		}
	}

	/**
	 * Checks rank adjacency against the pile chosen in savedRow: 0 is loadStart, 1 is loadEnd,
	 * anything else gives false.
	 */
	public static boolean isAdjacentToBoard(int i) {
		if (GameState.savedRow == 0) {
			return isAdjacentRank(GameState.loadStart, i);
		}
		if (GameState.savedRow == 1) {
			return isAdjacentRank(GameState.loadEnd, i);
		}
		return false;
	}

	/**
	 * Tweens the saved card from pile 0 or 1 (frames 0 and 1 of layout 44) to the frame for its
	 * depth.
	 */
	public static void animatePileMove() {
		GameState.loadFrame(44, GameState.savedCard == 0 ? 0 : 1);
		int x = GameState.drawX;
		int y = GameState.drawY;
		GameState.loadFrame(44, 2 + GameState.savedDepth);
		GameState.startCardTween(x, y, GameState.drawX, GameState.drawY,
				GameState.savedPile, false, 2, 1);
	}

	/**
	 * Pairs game over four columns (items 0 to 3) and a deck (item 4). 64 takes input, 78 draws a
	 * card, 66 finishes the deal tween, and 76 tries to remove a pair.
	 */
	public static final void updatePairsGame() {
		switch (GameState.currentScreen) {
		case 62:
		case 63:
			updateState();
			break;
		case 64:
			// Left moves between the columns and wraps from 0 to 3. With no column picked
			// (currentLevel -1), empty columns are skipped, and when all four are empty the cursor
			// goes to the deck.
			if (SolitaireGame2.tryAutoMove(3, 3)) {
				if (GameState.currentItem < 4) {
					if (GameState.currentItem == 0) {
						GameState.currentItem = 3;
					} else {
						GameState.currentItem--;
					}
					if (GameState.currentLevel == -1) {
						int i;
						for (i = 0; GameState.board[GameState.currentItem][0] == -1
								&& i < 4; i++) {
							if (GameState.currentItem == 0) {
								GameState.currentItem = 3;
							} else {
								GameState.currentItem--;
							}
						}
						if (i >= 4) {
							GameState.currentItem = 4;
						}
					}
				}
			} else if (SolitaireGame2.tryAutoMove(4, 3)) {
				if (GameState.currentItem < 4) {
					if (GameState.currentItem == 3) {
						GameState.currentItem = 0;
					} else {
						GameState.currentItem++;
					}
					if (GameState.currentLevel == -1) {
						int i = 0;
						while (GameState.board[GameState.currentItem][0] == -1
								&& i < 4) {
							i++;
							if (GameState.currentItem == 3) {
								GameState.currentItem = 0;
								continue;
							}
							GameState.currentItem++;
						}
						if (i >= 4) {
							GameState.currentItem = 4;
						}
					}
				}
			} else if (SolitaireGame2.tryAutoMove(2, 3)) {
				if (GameState.currentItem < 4) {
					GameState.currentItem = 4;
				}
			} else if (SolitaireGame2.tryAutoMove(1, 3)) {
				// Up goes to the first column that holds a card, or to the deck when the search
				// stops at an empty column 3.
				int i;
				for (i = 0; i < GameState.board.length
						&& GameState.board[i][0] == -1; i++) {
				}
				if (i == 3 && GameState.board[i][0] == -1) {
					GameState.currentItem = 4;
				} else {
					GameState.currentItem = i;
				}
			} else if (GameState.isKeyJustPressed(5)) {
				if (GameState.lastHitId != GameState.currentItem) {
					GameState.skipMenuDraw = true;
					GameState.lastHitId = GameState.currentItem;
				}
			} else if (SolitaireHelper.processMoveCommand()) {
				if (GameState.gridReady) {
					if (GameState.colSpan < 4) {
						setDrawRect(49, 0, GameState.colSpan, 15);
					}
					if (GameState.rowGap < 4) {
						setDrawRect(49, 0, GameState.rowGap, 15);
					}
				}
			} else if (!GameState.entryChanged && isTutorialStep(1)) {
				SolitaireGame2.tryConsumeTurn(false);
			} else if (isTutorialStep(2) && SolitaireHelper.isDelayPassed()) {
				// A hint needs both a pair on the board and a credit.
				if (findPairMove() && tryConsumeCredit()) {
					beginPause();
				} else {
					GameState.showFailure();
				}
			}
			// Tapping a column holding cards: the first tap picks it, a second tap on it unpicks
			// it, and a tap on another column makes that the target and moves to state 76.
			if (GameState.lastHitId != -1
					&& GameState.lastHitId != 4
					&& (ScreenRenderer.isStackTapped(GameState.lastHitId, false) || GameState
							.isKeyJustPressed(5))) {
				GameState.hintShown = false;
				if (GameState.board[GameState.lastHitId][0] != -1) {
					if (GameState.lastY == -1) {
						GameState.lastY = GameState.lastHitId;
						return;
					}
					if (GameState.lastY == GameState.lastHitId) {
						GameState.lastY = -1;
						return;
					}
					if (GameState.lastY != GameState.lastHitId) {
						GameState.targetStack = GameState.lastHitId;
						int i = 76;
						GameState.focusCol = 76;
						return;
					}
				}
				break;
			}
			// Tapping the deck starts a new round of four deals while cards remain.
			if (!GameState.hitTestFrame(GameState.hitIds, 4)
					&& (GameState.lastHitId != 4 || !GameState.isKeyJustPressed(5))) {
				break;
			}
			GameState.hintShown = false;
			GameState.roundTick++;
			GameState.sameSuitStreak = 0;
			GameState.lastSuit = -1;
			GameState.statTime = 0;
			if (countCards(GameState.boardState) > 0) {
				GameState.lastY = -1;
				GameState.dealIndex = 0;
				int i = 78;
				GameState.focusCol = 78;
				return;
			}
			break;
		// When the tween ends, the card (kept in boxLeft) lands face up on column dealIndex. After
		// the fourth column, event 5 is recorded, and an empty deck with no pair left ends the
		// game in state 63.
		case 66:
			if (GameState.stepCardTween(0)) {
				int index = GameState.dealIndex;
				short card = GameState.setFaceUp(GameState.boxLeft, true);
				int i = index;
				GameState.push(GameState.board[index], card);
				GameState.boxLeft = -1;
				setDrawRect(49, 0, GameState.dealIndex, 15);
				if (GameState.dealIndex > 0) {
					SolitaireGame2.recordEvent(-128);
				}
				ScreenRenderer.drawSprite(-120, GameState.dealIndex, 0, 4, 1,
						true);
				if (++GameState.dealIndex == 4) {
					onCardPlaced(5, -1);
					if (countCards(GameState.boardState) == 0 && !findPairMove()) {
						int i1 = 63;
						GameState.focusCol = 63;
						return;
					}
					int i1 = 64;
					GameState.focusCol = 64;
					return;
				}
				int i1 = 78;
				GameState.focusCol = 78;
				return;
			}
			break;
		// Top cards of the same getSuit value are removed together for 2 points, and both
		// placements are recorded. If not, the target becomes the new pick.
		case 76: {
			if (SolitaireGame2.getSuit(ScreenRenderer
					.topOfStack(GameState.lastY)) == SolitaireGame2
					.getSuit(ScreenRenderer.topOfStack(GameState.targetStack))) {
				int i = GameState.stackCount(GameState.lastY) - 1;
				int i1 = GameState.stackCount(GameState.targetStack) - 1;
				GameState.soundState += 2;
				writeSixInts(GameState.board[GameState.lastY][i],
						GameState.lastY, i,
						GameState.board[GameState.targetStack][i1],
						GameState.targetStack, i1);
				onCardPlaced(3, GameState.board[GameState.lastY][i]);
				onCardPlaced(3, GameState.board[GameState.targetStack][i1]);
				GameState.board[GameState.lastY][i] = -1;
				GameState.board[GameState.targetStack][i1] = -1;
				setDrawRect(49, 0, GameState.lastY, 15);
				setDrawRect(49, 0, GameState.targetStack, 15);
				setScreenNumber(2, false, false);
				onCardPlaced(-1, -1);
				GameState.lastY = -1;
				if (GameState.soundState == GameState.selectY) {
					int i2 = 62;
					GameState.focusCol = 62;
					return;
				}
				if (countCards(GameState.boardState) == 0 && !findPairMove()) {
					int i2 = 63;
					GameState.focusCol = 63;
					return;
				}
			} else {
				GameState.lastY = GameState.targetStack;
			}
			int i = 64;
			GameState.focusCol = 64;
			return;
		}
		// Pops the deck's top card into boxLeft and tweens it to column dealIndex. On a column
		// that holds cards the end point is cardWidth lower.
		case 78: {
			int count = countCards(GameState.boardState);
			GameState.boxLeft = GameState.boardState[count - 1];
			GameState.boardState[count - 1] = -1;
			ScreenRenderer.drawAtWithFlag(GameState.tutorialX, GameState.tutorialY,
					GameState.getSpriteX(GameState.dealIndex),
					GameState.getSpriteY(GameState.dealIndex)
							+ (GameState.board[GameState.dealIndex][0] == -1 ? 0
									: GameState.cardWidth),
					GameState.boxLeft, true);
			GameState.send(4, 0);
			int i = 66;
			GameState.focusCol = 66;
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Splits a shuffled 52-card deck into piles of 5, 15, 5, 15, 5 and 5 cards and two single
	 * start cards (5 + 15 + 5 + 15 + 5 + 5 + 2 = 52). A resumed deal (dealMode 2) keeps the piles
	 * and only redraws them.
	 */
	public static void dealGame() {
		if (GameState.dealMode != 2) {
			int i = 4;
			int i1 = 13;
			int i2 = 52;
			shuffle(GameState.boardState = GameState.createDeck(52, 0, i1, 4));
			GameState.shortCache = new short[5];
			System.arraycopy(GameState.boardState, 0, GameState.shortCache, 0,
					GameState.shortCache.length);
			int i3 = 0 + GameState.shortCache.length;
			ScreenRenderer.decodeShorts(GameState.shortCache, true);
			GameState.hasScript = new short[15];
			System.arraycopy(GameState.boardState, i3, GameState.hasScript, 0,
					GameState.hasScript.length);
			int i4 = i3 + GameState.hasScript.length;
			GameState.undoStack = new short[5];
			// The copy length comes from the player's hand; it is the same size as the opponent's.
			System.arraycopy(GameState.boardState, i4, GameState.undoStack, 0,
					GameState.shortCache.length);
			int i5 = i4 + GameState.undoStack.length;
			ScreenRenderer.decodeShorts(GameState.undoStack, true);
			GameState.redoStack = new short[15];
			System.arraycopy(GameState.boardState, i5, GameState.redoStack, 0,
					GameState.redoStack.length);
			int i6 = i5 + GameState.redoStack.length;
			GameState.moveStack = new short[5];
			GameState.pileStack = new short[5];
			System.arraycopy(GameState.boardState, i6, GameState.moveStack, 0,
					GameState.moveStack.length);
			int i7 = i6 + GameState.moveStack.length;
			System.arraycopy(GameState.boardState, i7, GameState.pileStack, 0,
					GameState.pileStack.length);
			int i8 = i7 + GameState.pileStack.length;
			GameState.loadStart = GameState.boardState[i8++];
			GameState.loadEnd = GameState.boardState[i8];
			GameState.savedCard = -1;
			GameState.savedRow = -1;
			GameState.savedPile = -1;
			GameState.savedDepth = -1;
			GameState.savedMode = 0;
			GameState.dealLocked = false;
			GameState.moveLocked = false;
			GameState.soundState = 0;
			GameState.selectY = 0;
			GameState.playsA = 0;
			GameState.playsB = 0;
		}
		// The two 5-card hands and the two start cards are shown through frames 33–37, 28–32, 48
		// and 49 of layout 44.
		for (int i = 0; i < GameState.shortCache.length; i++) {
			GameState.setFrame(44, i + 33, SolitaireHelper
					.makeCardValue(GameState.shortCache[i]));
		}
		for (int i = 0; i < GameState.undoStack.length; i++) {
			GameState.setFrame(44, i + 28, SolitaireHelper
					.makeCardValue(GameState.undoStack[i]));
		}
		GameState.setFrame(44, 48, SolitaireHelper.makeCardValue(GameState.loadStart));
		GameState.setFrame(44, 49, SolitaireHelper.makeCardValue(GameState.loadEnd));
		onCardPlaced(8, -1);
		GameState.boardLeft = 44;
		// Hit areas for 5 items are read from layout 44 starting at element 9; the next state
		// waits 3 seconds on cooldown 16.
		GameState.hitAreas = ScreenRenderer.loadShorts(44, 9, 5, false);
		setCooldown(16, 3000L);
		GameState.currentItem = 0;
	}

	/**
	 * Draws the round's time (countdown layoutWidth in autoPlay, elapsed time otherwise) and the
	 * score as count over target. Normal games below 12 use targetScore as the target and the
	 * others selectY. The tutorial (mode 38) shows its page number instead.
	 */
	public static final void drawGameScreen(Graphics graphics, boolean z) {
		if (GameState.lastLevel != -1 && z) {
			GameState.drawFrame(graphics, GameState.lastLevel, 0, 0);
		}
		if (!GameState.entryChanged && GameState.gameMode != 38) {
			if (GameState.entries != null
					&& GameState.entryOffset + GameState.entryIndex >= GameState.entries.length - 1) {
				return;
			}
			int i;
			int i1;
			if (GameState.cursor == 15) {
				i = 38;
				i1 = 1;
			} else {
				i = 37;
				i1 = 2;
			}
			GameState.loadFrame(i, i1);
			GameState.sprites[1].setPalette(0);
			GameState.sprites[1].drawString(graphics, ScreenRenderer.formatTime(
					(int) (GameState.autoPlay ? GameState.layoutWidth / 1000
							: GameState.elapsedMillis / 1000L), true),
					GameState.drawX, GameState.drawY, 3);
			if (GameState.cursor == 15) {
				return;
			}
			GameState.loadFrame(37, 3);
			GameState.sprites[1].drawString(graphics, new StringBuffer()
					.append("\\0").append(GameState.soundState).append("\\0/")
					.append(GameState.bonusState == 0 && GameState.cursor < 12 ? GameState.targetScore
							: GameState.selectY).toString(),
					GameState.drawX, GameState.drawY, 3);
			return;
		}
		if (GameState.gameMode == 38
				&& GameState.hintProgress <= GameState.tutorialPage
				&& GameState.hintProgress > 0) {
			GameState.loadFrame(40, 6);
			GameState.sprites[1].drawString(graphics, new StringBuffer()
					.append("").append(GameState.hintProgress).append("/")
					.append(GameState.tutorialPage).toString(),
					GameState.drawX, GameState.drawY, 3);
		}
	}

	/**
	 * Reads today's stats record "drtd". When its stamp differs from checksumKey, the day has
	 * changed: a day with games (non-zero byte at playerSpeed) is appended to the diary, the entry
	 * count is raised, and a fresh record is started.
	 */
	public static void initStage() {
		GameState.sourceBuffer = GameState.loadRecord("drtd");
		boolean bool = true;
		if (GameState.sourceBuffer != null) {
			ScreenRenderer.setReadBuffer(GameState.sourceBuffer, 0);
			ScreenRenderer.readByte();
			int stamp;
			GameState.diaryStamp = stamp = ScreenRenderer.readInt();
			GameState.badgeIndex = GameState.activeIndex;
			GameState.calendarCol = GameState.activeRow;
			GameState.focusRow = GameState.prevPhase;
			GameState.dateCode = GameState.badgeIndex << 16
					| GameState.calendarCol << 12 | GameState.focusRow;
			bool = false;
			ensureDiaryRecord();
			if (GameState.checksumKey != stamp) {
				bool = true;
				ScreenRenderer.setReadBuffer(GameState.levelBytes, 0);
				short length = ScreenRenderer.readShort();
				int entries = ScreenRenderer.readShort();
				// The diary header gets the new last used index and one entry more.
				if (GameState.sourceBuffer[GameState.playerSpeed] != 0) {
					int end = GameState.appendMessage(length);
					GameState.sourceBuffer[GameState.playerSpeed] = 0;
					ScreenRenderer.saveStatsRecord();
					GameState.diaryEndPos = end + GameState.bulletSpeed;
					ScreenRenderer.setWriteBuffer(GameState.levelBytes, 0);
					ScreenRenderer.writeShort(GameState.diaryEndPos);
					entries++;
					ScreenRenderer.writeShort(entries);
				}
				GameState.decodeMap();
				ScreenRenderer.saveSettingsRecord();
			}
		} else {
			ensureDiaryRecord();
			ScreenRenderer.saveSettingsRecord();
		}
		// A fresh record: last index 7, stamp checksumKey, a 2-byte icon and a game count of 0,
		// the layout saveDiaryEntry reads.
		if (bool) {
			ScreenRenderer.setWriteBuffer(GameState.sourceBuffer = new byte[100], 0);
			ScreenRenderer.writeByte(7);
			ScreenRenderer.writeInt(GameState.checksumKey);
			ScreenRenderer.writeShort(SolitaireHelper.randomIconIndex(1, 0));
			ScreenRenderer.writeByte(0);
		}
	}

	/**
	 * Diary menu: back returns to screen 13, rows 0 to 2 open screens 51, 52 and 54.
	 */
	public static void handleDiaryMenu() {
		if (GameState.fireKeyDown) {
			int action;
			if ((action = pollInputAction()) != -1) {
				SolitaireGame2.exitToMenu();
			}
			return;
		}
		if (GameState.musicPlaying) {
			if (GameState.queueSelected == -2) {
				ScreenRenderer.switchScreen(13, true, true);
				return;
			}
			switch (GameState.queueSelected) {
			case 0:
				ScreenRenderer.switchScreen(51, true, true);
				return;
			case 1:
				ScreenRenderer.switchScreen(52, true, true);
				break;
			case 2:
				ScreenRenderer.switchScreen(54, true, true);
				return;
			default:
				break;
			}
		}
	}

	/**
	 * A short row count, then each row as writeCards writes it; null or empty writes -1.
	 */
	public static void writeCardGrid(short[][] ss) {
		if (ss == null || ss.length == 0) {
			ScreenRenderer.writeShort(-1);
			return;
		}
		ScreenRenderer.writeShort(ss.length);
		for (int i = 0; i < ss.length; i++) {
			writeCards(ss[i]);
		}
	}

	/**
	 * A location is locked when its index is above save byte 29; byte 29 at 6 unlocks them all.
	 */
	public static boolean isLocked(int i) {
		if (i > GameState.flagBytes[29]) {
			return true;
		}
		return false;
	}

	public static final void handleMainMenu() {
		if (GameState.fireKeyDown) {
			GameState.notifyOwner(4, GameState.animTick);
			switch (pollInputAction()) {
			case -1:
				return;
			case 9:
				GameState.send(22, 0);
				showScreen(17, -1);
				return;
			default:
				SolitaireGame2.exitToMenu();
				return;
			}
		}
		if (GameState.musicPlaying) {
			switch (GameState.queueSelected) {
			case 0:
				// Quick game: resumes save slot 2 when there is one. Otherwise it plays game 0 at
				// a random unlocked location, and its first use sets save byte 0.
				GameState.bonusState = 2;
				if (SolitaireHelper.loadSave(2, true)) {
					GameState.dealMode = 2;
				} else {
					GameState.selectedLevel = GameState.randomRange(0,
							GameState.flagBytes[29] + 1);
					GameState.cursor = 0;
					if (GameState.flagBytes[0] == 0) {
						GameState.flagBytes[0] = 1;
						saveProgress();
					}
				}
				SolitaireHelper.selectLevel(GameState.cursor);
				GameState.setStage(39, true);
				return;
			// Rows 1 and 2 set bonusState to 1 (screen 19) or 0 (career, with dialog 21 offering a
			// saved game when one exists).
			case 1:
				GameState.bonusState = 1;
				ScreenRenderer.switchScreen(19, true, true);
				return;
			case 2:
				GameState.bonusState = 0;
				if (SolitaireHelper.loadSave(0, true)) {
					showScreen(21, 0);
					return;
				}
				GameState.setStage(48, true);
				return;
			// Rows 3 and 4 go on to screen 30; row 4 sets pendingSave first.
			case 3:
				break;
			case 4:
				GameState.pendingSave = true;
				break;
			case 5:
				ScreenRenderer.switchScreen(50, true, true);
				return;
			case 6:
				GameState.setStage(42, true);
				return;
			case 7:
				ScreenRenderer.switchScreen(22, true, true);
				return;
			case 8:
				ScreenRenderer.switchScreen(20, true, true);
				return;
			default:
				return;
			}
			ScreenRenderer.switchScreen(30, true, true);
		}
	}

	/**
	 * Counts up to the first -1; cards after a gap are not counted. E.g. {5, 9, -1, 7} gives 2.
	 */
	public static int countCards(short[] ss) {
		int i = 0;
		for (int i1 = 0; i1 < ss.length && ss[i1] != -1; i1++) {
			i++;
		}
		return i;
	}

	/**
	 * True when the centre of sprite i lies inside sprite i1, with edges excluded as isInside
	 * decides.
	 */
	public static final boolean isCardHit(int i, int i1) {
		return isInside(GameState.getSpriteX(i) + (GameState.getSpriteWidth(i) >> 1),
				GameState.getSpriteY(i) + (GameState.getSpriteHeight(i) >> 1),
				GameState.getSpriteX(i1), GameState.getSpriteY(i1),
				GameState.getSpriteWidth(i1), GameState.getSpriteHeight(i1));
	}

	/**
	 * HUD keys of screen: rects from layout elements starting at elementBase. Only the first key
	 * stays visible. updateHud handles them each frame.
	 */
	public static final void initHud(int screen, int firstElement,
			int elementBase, int keyCount) {
		new StringBuffer().append("init hud key count: ").append(keyCount);
		GameState.lastLevel = screen;
		GameState.scoreRight = firstElement;
		GameState.scoreTop = elementBase;
		GameState.hudKeyRects = new short[keyCount];
		GameState.hudKeyDown = new boolean[keyCount];
		GameState.hudKeyDisabled = new boolean[keyCount];
		GameState.scoreLeft = keyCount;
		GameState.hudKeyRects = GameState.buildSprites(screen, elementBase,
				keyCount, false, false);
		if (keyCount > 1) {
			for (int i = 1; i < keyCount; i++) {
				GameState.setVisible(screen, GameState.scoreRight + i,
						false);
			}
		}
		GameState.registerFrame(GameState.lastLevel);
	}

	public static final void drawSprite(Graphics graphics, int i, int i1,
			boolean z, boolean z1) {
		GameState.drawHeldPileAtCell(graphics, i, i1, z, z1, -1);
	}

	public static void placeSlot(int i) {
		GameState.loadFrame(53, i + 0);
		GameState.drawSprite(i, GameState.drawX, GameState.drawY,
				GameState.drawW, GameState.drawH);
	}

	/**
	 * Level-complete sequence in progressStep 0 to 4: icon set, blinking, dialog choice, next
	 * icon, final dialog.
	 */
	public static void updateLevelComplete() {
		switch (GameState.progressStep) {
		case 0:
			GameState.updateLevelIcons(GameState.selectedLevel,
					GameState.textStyle - 1, false);
			GameState.progressStep = 1;
			GameState.blinkCount = 0;
			setCooldown(8, 250L);
			return;
		case 1:
			// Five blinks, 250 ms apart, alternate the icon between textStyle and textStyle - 1.
			if (GameState.blinkCount < 5) {
				if (isCooldownOver(8)) {
					GameState.updateLevelIcons(GameState.selectedLevel,
							GameState.textStyle
									+ ((GameState.blinkCount & 1) == 0 ? 0 : -1),
							false);
					setCooldown(8, 250L);
					GameState.blinkCount++;
					return;
				}
				break;
			}
			GameState.progressStep = 2;
			GameState.loadFrame(6, 3 + GameState.selectedLevel);
			setCooldown(8, 1000L);
			return;
		case 2:
			GameState.progressStep = 3;
			// When all 48 games are complete and flagBytes[26] is 0, the next level unlocks.
			if (sumScores() == 48 && GameState.flagBytes[26] == 0) {
				GameState.unlockLevel(GameState.selectedLevel + 1);
				saveProgress();
				ScreenRenderer.showDialog(GameState.getString2(GameState.textRow
						+ GameState.selectedLevel), false, 58, true, true, 27,
						true, false);
				return;
			}
			if (GameState.selectedLevel != 5 && GameState.textStyle == 2) {
				saveProgress();
				ScreenRenderer.showDialog(GameState.getString2(GameState.textRow
						+ GameState.selectedLevel), false, GameState.gameMode,
						false, false, 27, true, false);
				return;
			}
			// textStyle 4 remembers the next location (except after the last, 5) and unlocks it.
			// From screen 43 three dialogs are queued; otherwise one returns to resumeScreen, with
			// 17 turned into 15.
			if (GameState.textStyle == 4) {
				if (GameState.resumeScreen == 17) {
					GameState.resumeScreen = 15;
				}
				int screen = GameState.resumeScreen;
				if (GameState.selectedLevel != 5) {
					GameState.flagBytes[36] = (byte) (GameState.selectedLevel + 1);
				}
				GameState.unlockLevel(GameState.selectedLevel + 1);
				saveProgress();
				if (screen == 43) {
					ScreenRenderer.showDialog(GameState.getString2(GameState.textRow
							+ GameState.selectedLevel), false,
							GameState.gameMode, false, false, 27, true,
							false);
					ScreenRenderer.showDialog(GameState.getString2(324), false,
							GameState.gameMode, false, false, 27, false,
							false);
					ScreenRenderer.showDialog(null, true, 43, true, true, 27, false,
							false);
					break;
				}
				ScreenRenderer.showDialog(GameState.getString2(GameState.textRow
						+ GameState.selectedLevel), true, GameState.resumeScreen,
						true, true, 27, false, false);
				return;
			}
			saveProgress();
			ScreenRenderer.showDialog(GameState.getString2(GameState.textRow
					+ GameState.selectedLevel), true, GameState.resumeScreen, true,
					true, 27, true, false);
			return;
		case 3:
			// Steps 3 and 4 each wait for their one-second cooldown and then a key.
			if (isCooldownOver(8) && GameState.anyKeyPressed) {
				GameState.updateLevelIcons(GameState.selectedLevel,
						GameState.textStyle, true);
				if (GameState.selectedLevel < 6) {
					GameState.loadFrame(6, 3 + GameState.selectedLevel + 1);
				}
				GameState.progressStep = 4;
				setCooldown(8, 1000L);
				return;
			}
			break;
		case 4:
			if (isCooldownOver(8) && GameState.anyKeyPressed) {
				ScreenRenderer.showDialog(GameState.getString2(217), true,
						GameState.resumeScreen, true, true, 27, false, false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The inequalities are strict, so edges are outside; e.g. with x 10 and width 20, points 11 to
	 * 29 are inside and 10 and 30 are not.
	 */
	private static boolean isInside(int i, int i1, int i2, int i3, int i4,
			int i5) {
		if (i > i2 && i < i2 + i4 && i1 > i3 && i1 < i3 + i5) {
			return true;
		}
		return false;
	}

	/**
	 * Saves the progress, clears the selection and rebuilds the list.
	 */
	private static void resetSelection() {
		saveProgress();
		GameState.cursorRow = -1;
		ScreenRenderer.refreshItems();
	}

	public static final void showNextPopup() {
		GameState.soundOn = GameState.soundWasOn;
		GameState.soundWasOn = false;
		GameState.loadFrame(43, 1);
		GameState.setText(43, 3, GameState.buttonLabels[GameState.cursorTop], 0);
		// Colour group (labelFlags) only for game popups (id below 17); others use colour 0.
		GameState.setColor(43, 1,
				GameState.chunkData[GameState.cursorTop] < 17 ? (int) GameState.labelFlags[GameState.cursorTop]
						: 0);
		GameState.setFrame(43, 1,
				0 + GameState.chunkData[GameState.cursorTop]);
		// With a background set, the popup layout is drawn into the back buffer over that
		// background.
		if (GameState.popupSound != -1) {
			SolitaireHelper.drawScreen(GameState.popupSound);
			GameState.drawFrame(GameState.backBuffer.getGraphics(), 43, 0, 0);
			SolitaireGame2.addFlag(16);
		}
		GameState.clearFlags();
		SolitaireGame2.setScrollTargets(true, -1, 0);
		SolitaireGame2.showBanner(GameState.cardSelected[GameState.cursorTop]);
		GameState.send(10, 0);
		// Popups form a ring of 12; queueMessage writes at cursorLeft and this reads from
		// cursorTop.
		GameState.cursorTop = ++GameState.cursorTop % 12;
	}

	/**
	 * Grows the sprite's rect by i1 around its centre; e.g. i1 6 adds 3 pixels on each side.
	 */
	public static final void highlightCard(int i, int i1) {
		GameState.drawSprite(i, GameState.getSpriteX(i) - (i1 >> 1),
				GameState.getSpriteY(i) - (i1 >> 1),
				GameState.getSpriteWidth(i) + i1,
				GameState.getSpriteHeight(i) + i1);
	}

	/**
	 * A short length, then each card as a short; readCardGrid reads rows of this kind.
	 */
	public static void writeCards(short[] ss) {
		if (ss == null || ss.length == 0) {
			ScreenRenderer.writeShort(-1);
			return;
		}
		new StringBuffer().append("Write stack. Size = ").append(ss.length);
		ScreenRenderer.writeShort(ss.length);
		for (int i = 0; i < ss.length; i++) {
			ScreenRenderer.writeShort(ss[i]);
		}
	}

	public static void showDiaryPage() {
		GameState.dateCode = GameState.badgeIndex << 16
				| GameState.calendarCol << 12 | GameState.focusRow;
		boolean z = GameState.checksumKey == GameState.dateCode;
		if (!z) {
			// One entry a day, the last one yesterday: the entry exitCode days back from today
			// is the -exitCode-th marker from the end.
			ScreenRenderer.setReadBuffer(GameState.levelBytes, 0);
			short recordLength;
			GameState.entryEnd = (GameState.diaryEndPos = (recordLength = ScreenRenderer
					.readShort()) + 2) - 1;
			GameState.entryStart = 0;
			GameState.clearedEntries = 0;
			int i3 = 0;
			// Walks back from the end. Each marker lowers i3 by one, and the marker where i3
			// equals exitCode is the start of the entry. entryEnd is left at the marker after it.
			for (int pos = GameState.entryEnd; pos >= 0; pos--) {
				if (GameState.levelBytes[pos] == GameState.lastKeyByte) {
					i3--;
					if (i3 == GameState.exitCode) {
						GameState.entryStart = pos;
						break;
					}
					GameState.entryEnd = pos;
				}
			}
			String s;
			if (GameState.diaryEndPos > GameState.minDiarySize
					&& GameState.entryStart >= GameState.bulletDamage
					&& GameState.entryStart < recordLength) {
				StringBuffer buffer;
				(buffer = new StringBuffer()).append(new StringBuffer()
						.append(GameState.getString2(GameState.levelBytes[GameState.entryStart
								+ GameState.entryTitleOffset]
								+ GameState.checksumOffset)).append("\n")
						.toString());
				// Each day entry holds records of recordCount bytes after bulletSpeed header
				// bytes. Only records with a non-zero game count are listed.
				for (int i4 = 0; i4 < (GameState.entryEnd - (GameState.entryStart + GameState.bulletSpeed))
						/ GameState.recordCount; i4++) {
					byte games;
					if ((games = GameState.levelBytes[GameState.entryStart
							+ GameState.coinCount
							+ GameState.recordCount * i4]) != 0) {
						buffer.append("\n");
						buffer.append(GameState.getString2(41 + GameState.levelBytes[GameState.entryStart
								+ GameState.enemyCount
								+ GameState.recordCount * i4]));
						buffer.append(":\n");
						buffer.append(new StringBuffer().append(
								GameState.getString2(230)).append(" ").append(
								games).append("").append("\n").toString());
						byte wins = GameState.levelBytes[GameState.entryStart
								+ GameState.itemCount
								+ GameState.recordCount * i4];
						// Win rate as a whole percentage; e.g. 3 wins of 4 games give 75.
						int i5 = games != 0 ? wins * 100 / games : 0;
						buffer.append(new StringBuffer().append(
								GameState.getString2(231)).append(" ").append(i5)
								.append("%").append("\n").toString());
					}
				}
				s = buffer.toString();
			} else {
				s = "";
			}
			GameState.footerText = s;
			GameState.diaryTitle = -1;
		}
		// Today's page is built from the live stats instead of the diary.
		if (z) {
			ScreenRenderer.loadStats(z, true);
		}
		GameState.setColor(16, 4, z ? 2 : 0);
		GameState.setColor(17, 3, z ? 2 : 0);
		GameState.setText(16, 4, GameState.formatDate(), 0);
		GameState.setText(17, 3, GameState.formatDate(), 1);
		GameState.setText(17, 4, new StringBuffer().append("").append(
				GameState.calendarCol + 1).append("/12").toString(), 11);
		if (GameState.diaryTitle != -1) {
			GameState.footerText = new StringBuffer().append(
					GameState.getString2(GameState.diaryTitle)).append(
					GameState.footerText).toString();
		}
		GameState.showText(GameState.shownText = GameState.footerText, 16,
				11);
		SolitaireHelper.drawScreen(23);
	}

	/**
	 * Popup badge: state 0 waits for a queued message, state 1 shows the badge until it is tapped.
	 * A tap, or key 6 in mode 32, opens screen 41.
	 */
	public static final void updatePopupBadge() {
		switch (GameState.popupState) {
		case 0:
			// queueTail and queueSize differ while a message waits; onTick advances queueSize in a
			// ring of four.
			if (GameState.queueTail != GameState.queueSize
					&& GameState.gameMode != 41) {
				if (GameState.queueChanged) {
					GameState.isDirty = false;
					break;
				}
				GameState.isDirty = true;
				if (GameState.hasEntry(GameState.cursor)) {
					GameState.widgets[14].setPosition(0, 155);
				} else {
					GameState.widgets[14].setPosition(5, 160);
				}
				showOverlay(0, true, true);
				int width = GameState.sprites[48].getFrameWidth(0);
				int height = GameState.sprites[48].getFrameHeight(0);
				// The badge's hit rect is the sprite's size centred on the origin.
				ScreenRenderer.putQuad(GameState.keyMap, 0,
						0 - (width >> 1), 0 - (height >> 1), width, height);
				GameState.send(18, 0);
				GameState.popupState = 1;
				return;
			}
			return;
		case 1:
			if (GameState.popupLocked) {
				return;
			}
			// The hover look (animation 1) follows the pointer over the badge.
			if (SolitaireGame2.isRectVisible(GameState.keyMap, 0)) {
				if (GameState.getResourceValue() == 0) {
					showOverlay(1, true, true);
				}
			} else if (GameState.getResourceValue() == 1) {
				showOverlay(0, true, true);
			}
			if (!GameState.hitTestFrame(GameState.keyMap, 0)
					&& (!GameState.isKeyDown(6) || GameState.gameMode != 32)
					|| GameState.lastX != -1) {
				if (GameState.queueTail != GameState.queueSize
						&& GameState.gameMode != 41
						&& GameState.queueChanged) {
					GameState.isDirty = false;
					GameState.popupState = 0;
					// When a queued message arrives in the meantime, the badge hides and queueSize
					// goes back one step, wrapping from 0 to 3.
					if ((GameState.queueSize = GameState.queueTail - 1) < 0) {
						GameState.queueSize = 3;
					}
					break;
				}
				return;
			}
			GameState.isDirty = false;
			GameState.popupState = 0;
			break;
		default:
			return;
		}
		ScreenRenderer.switchScreen(41, GameState.popupFromPause, true);
	}

	/**
	 * Little-endian short: e.g. bytes 0x34 and 0x12 give 0x1234. Values above 0x7FFF come out
	 * negative.
	 */
	public static final short readShortFrom(int i) {
		return (short) (GameState.flagBytes[i++] & 0xff | (GameState.flagBytes[i] & 0xff) << 8);
	}

	/**
	 * Any non-zero byte reads as true.
	 */
	public static boolean readBoolean() {
		if (ScreenRenderer.readByte() != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets bit i in the 16-bit achievement word of the current cursor and saves the data. It
	 * returns true only the first time, which is how drawOverlays queues each message just once.
	 */
	public static final boolean unlockAchievement(int i) {
		boolean bool = false;
		if (!checkFlag(GameState.cursor, i)) {
			int game = GameState.cursor;
			int i1 = i;
			int i2 = game;
			short bits;
			short s = (short) ((bits = GameState.readShort(
					GameState.replayBuffer, i2 << 1)) | 1 << i1);
			GameState.writeShort(GameState.replayBuffer, i2 << 1, s);
			ScreenRenderer.saveAchievements();
			bool = true;
		}
		return bool;
	}

	/**
	 * Resuming goes straight to screen 32. Otherwise a game whose byte at 449 + game is 0 shows
	 * its help dialog 12 first, except in quick games (bonusState 2). Normal games go to the bet
	 * screen 27.
	 */
	public static final void startSelectedGame() {
		GameState.entryChanged = false;
		if (GameState.dealMode == 2) {
			ScreenRenderer.switchScreen(32, true, true);
			return;
		}
		if (GameState.bonusState == 0) {
			GameState.autoPlay = GameState.cursor == 12
					|| GameState.cursor == 13;
		}
		if (GameState.bonusState != 2
				&& GameState.flagBytes[449 + GameState.cursor] == 0) {
			showScreen(12, 13);
			return;
		}
		ScreenRenderer.switchScreen(GameState.bonusState == 0 ? 27 : 32, true, true);
	}

	/**
	 * Removes and returns the last card before the first -1; the pile must hold at least one card.
	 */
	public static final short popCard(short[] ss) {
		int i = countCards(ss) - 1;
		short s = ss[i];
		ss[i] = -1;
		return s;
	}

	public static final void updateScrollText() {
		if (GameState.firstRun) {
			GameState.canScrollUp = true;
			GameState.canScrollDown = false;
		}
		// Key 1 scrolls by scrollStep up to scrollMax, and key 2 scrolls back toward -scrollMin +
		// scrollStep. Reaching either end shows only one arrow.
		if (GameState.isKeyDown(1)) {
			if (GameState.scrollDelta < 10) {
				if (GameState.scrollCount < GameState.scrollMax) {
					GameState.scrollCount += GameState.scrollStep;
				}
				if (GameState.scrollCount >= GameState.scrollMax) {
					GameState.canScrollUp = true;
					GameState.canScrollDown = false;
					return;
				}
			}
		} else if (GameState.isKeyDown(2) && GameState.scrollDelta > -10) {
			if (GameState.scrollCount >= -GameState.scrollMin + GameState.scrollStep) {
				GameState.scrollCount -= GameState.scrollStep;
			}
			if (GameState.scrollCount <= -GameState.scrollMin + GameState.scrollStep) {
				GameState.canScrollDown = true;
				GameState.canScrollUp = false;
				return;
			}
		}
		if (GameState.scrollCount > -GameState.scrollMin + GameState.scrollStep
				&& GameState.scrollCount < GameState.scrollMax) {
			GameState.canScrollDown = true;
			GameState.canScrollUp = true;
		}
		// On the first run soft key 18 or key 5 ends the text: a valid license shows message 203,
		// otherwise screen 13 opens. Later runs leave with soft key 19 for screen 20.
		if (!GameState.firstRun && GameState.sessionState == 19
				|| GameState.firstRun
				&& (GameState.sessionState == 18 || GameState.isKeyDown(5))) {
			if (GameState.firstRun) {
				if (LicenseCheck.isValid()) {
					showMessage(GameState.getString2(203), 30, true, true, 14);
				} else {
					ScreenRenderer.switchScreen(13, true, true);
				}
				GameState.firstRun = false;
				return;
			}
			ScreenRenderer.switchScreen(20, true, true);
		}
	}

	public static final short[] readCardArray(int i, int i1, int i2) {
		return GameState.createDeck(i, 0, i1, 4);
	}

	/**
	 * Cards with bit 9 set are not drawn. Bit 8 makes the card shake by a random offset each frame
	 * and draws widget 11 over it.
	 */
	public static void drawCard(Graphics graphics, int i, int i1, int i2,
			boolean z, boolean z1, boolean z2) {
		if (i != -1 && ScreenRenderer.isBit9Clear(i)) {
			int frame = SolitaireHelper.makeCardValue(i);
			int i3;
			if ((i3 = (i >> 8 & 1) == 1 && i != -1 ? 1 : 0) != 0) {
				i1 += GameState.randomRange(-2, 5);
				i2 += GameState.randomRange(-2, 5);
			}
			GameState.sprites[5].setMode(z1 ? 1 : -1);
			GameState.saveClip();
			int width = GameState.sprites[5].getFrameWidth(frame);
			int height = GameState.sprites[5].getFrameHeight(frame);
			// When not drawn in full (z2 false), the height is cut to cardWidth + cardOverlap.
			if (!z2) {
				height = GameState.cardWidth + GameState.cardOverlap;
			}
			GameState.setRect(i1 - 13, i2 - 15, width + 26, height + 30,
					GameState.actorFrames);
			GameState.setClipRect(i1, i2, width, height);
			GameState.sprites[5].drawFrame(graphics, frame, i1, i2, 0);
			GameState.restoreClip();
			if (z || i3 != 0) {
				GameState.widgets[11].setPosition(i1, i2);
				GameState.widgets[11].draw(graphics);
				GameState.sendOnce(GameState.clipColor, GameState.clipExtra);
			}
			return;
		}
	}

	public static final void handleExtrasMenu() {
		if (GameState.fireKeyDown && pollInputAction() != -1) {
			SolitaireGame2.exitToMenu();
		}
		if (GameState.musicPlaying) {
			switch (GameState.queueSelected) {
			case -2:
				ScreenRenderer.switchScreen(13, true, true);
				return;
			case 0:
				// Each row selects a text range (leftEdge to rightEdge) for the paged text screen
				// 47; rows 2 and 3 open screen 34 with dualMode on or off.
				GameState.leftEdge = 105;
				GameState.rightEdge = 675;
				ScreenRenderer.switchScreen(47, true, true);
				return;
			case 1:
				GameState.leftEdge = 106;
				GameState.rightEdge = 676;
				ScreenRenderer.switchScreen(47, true, true);
				return;
			case 2:
				GameState.dualMode = true;
				ScreenRenderer.switchScreen(34, true, true);
				return;
			case 3:
				GameState.dualMode = false;
				ScreenRenderer.switchScreen(34, true, true);
				return;
			case 4:
				GameState.leftEdge = 109;
				GameState.rightEdge = 677;
				ScreenRenderer.switchScreen(47, true, true);
				return;
			default:
				showMessage("Coming soon...", 22, true, true, -1);
				break;
			}
		}
	}

	/**
	 * Bet slider: soft key 19 opens dialog 11, and left and right move the marker. Fire or soft
	 * key 18 confirms; the bet's share then picks a comment dialog or starts the game directly.
	 */
	public static void handleBetInput() {
		if (GameState.sessionState == 19) {
			showScreen(11, -1);
			return;
		}
		if (GameState.sessionState != 18 && !GameState.isKeyJustPressed(5)) {
			if (GameState.isKeyDown(3)) {
				if (GameState.hoveredSlot <= 0) {
					return;
				}
				GameState.hoveredSlot--;
				// Slot x positions spread over 128 - gridWidth pixels; e.g. gridWidth 8 and
				// tileSize 5 give steps of 30: 0, 30, 60, 90, and the last pinned to 120.
				int i = (128 - GameState.gridWidth) / (GameState.tileSize - 1);
				GameState.slotBaseX = GameState.hoveredSlot * i;
			} else {
				// Right stops at the last affordable step and at a step whose cost in stepTable
				// exceeds the balance.
				if (!GameState.isKeyDown(4)
						|| GameState.hoveredSlot >= GameState.affordableSteps - 1
						|| GameState.stepTable[GameState.iconX][GameState.hoveredSlot + 1] > GameState.coinsSpent) {
					return;
				}
				GameState.hoveredSlot++;
				int i = (128 - GameState.gridWidth) / (GameState.tileSize - 1);
				GameState.slotBaseX = GameState.hoveredSlot * i;
				if (GameState.hoveredSlot == GameState.tileSize - 1) {
					GameState.slotBaseX = 128 - GameState.gridWidth;
				}
			}
			GameState.send(11, 0);
			ScreenRenderer.setupLabels();
			GameState.updateSlider();
		} else {
			GameState.confirmBet();
			GameState.send(12, 0);
			int i;
			// The share is 100 * slot / tileSize; e.g. with 5 tiles slot 1 gives 20 (low-bet
			// comment), slot 2 gives 40 (start at once), and slot 4 gives 80 (high-bet comment).
			if ((i = 100 * GameState.hoveredSlot / GameState.tileSize) < 30) {
				ScreenRenderer.showDialog(GameState.getString2(355
						+ (GameState.selectedLevel << 1) + GameState.randomRange(0, 2)),
						false, 32, true, true, 26, true, false);
			} else {
				if (i <= 60) {
					ScreenRenderer.switchScreen(32, true, true);
					return;
				}
				ScreenRenderer.showDialog(GameState.getString2(367
						+ (GameState.selectedLevel << 1) + GameState.randomRange(0, 2)),
						false, 32, true, true, 26, true, false);
			}
		}
	}

	/**
	 * Draws the free-play grid (19). The 128x160 build drew it into the back buffer as its
	 * background 30, which this build does not have (its set-up draws background 4, the plain
	 * fill): the grid goes on the screen with the cursor (widget 2) over it, as the other build's
	 * grid painter does.
	 */
	public static final void drawTable(Graphics graphics) {
		GameState.setVisible(5, 22, true);
		GameState.drawFrame(graphics, 5, 0, 0);
		if (GameState.cursorRow != -1 && GameState.cursorRow < 17
				&& !GameState.widgets[2].isFinished()) {
			GameState.widgets[2].draw(graphics);
		}
	}

	/**
	 * A key-5 press sets the deadline 4 frames ahead. Another key-5 frame counts as the second tap
	 * while frameCount is less than deadline + 3; e.g. a first press at 100 allows frames up to
	 * 106.
	 */
	public static boolean isDoubleTap(int i) {
		if (GameState.isKeyDown(5) && 5 == GameState.lastTapKey
				&& GameState.frameCount - GameState.tapDeadline < 3) {
			GameState.lastTapKey = -1;
			return true;
		}
		if (GameState.isKeyDown(5)) {
			GameState.lastTapKey = 5;
			GameState.tapDeadline = GameState.frameCount + 4;
		}
		return false;
	}

	/**
	 * Stores the text, game id, colour group, selection flag and close background in the slot at
	 * cursorLeft of a ring of 12, from which showNextPopup reads in order. The popup background is
	 * always 9.
	 */
	public static final void queueMessage(String s, int i, int i1, int i2,
			boolean z, boolean z1, int i3, boolean z2, boolean z3, int i4) {
		int i5 = i4;
		boolean z4 = z2;
		int i6 = 9;
		boolean z5 = false;
		int i7 = i2;
		int i8 = i1;
		int i9 = i;
		GameState.buttonLabels[GameState.cursorLeft] = s;
		GameState.chunkData[GameState.cursorLeft] = (byte) i9;
		GameState.labelFlags[GameState.cursorLeft] = (byte) i8;
		GameState.popupDuration = i7;
		GameState.popupSticky = z5;
		GameState.popupSound = i6;
		GameState.cardSelected[GameState.cursorLeft] = z4;
		GameState.closeSound = i5;
		GameState.cursorLeft = ++GameState.cursorLeft % 12;
		GameState.popupFromPause = false;
	}

	/**
	 * Options labels: string 182 when a toggle byte is 0, else 183. The third row is left alone
	 * when keyCode is 49.
	 */
	public static final void refreshLabels() {
		SolitaireHelper.setTextLine(0, GameState.getString2(GameState.flagBytes[1] == 0 ? 182
				: 183));
		SolitaireHelper.setTextLine(1, GameState.getString2(GameState.flagBytes[2] == 0 ? 182
				: 183));
		if (GameState.keyCode != 49) {
			SolitaireHelper.setTextLine(2, GameState
					.getString2(GameState.flagBytes[3] == 0 ? 182 : 183));
		}
		ScreenRenderer.refreshItems();
	}

	public static final void drawText(Graphics graphics, int i, boolean z,
			boolean z1) {
		GameState.drawHeldPile(graphics, i, false, false, -1);
	}

	/**
	 * Moves the cards of ss1 into ss in reverse order with their face set to z; e.g. {A, B, C}
	 * becomes {C, B, A}, and ss1 is left empty. ss must be long enough.
	 */
	public static void shuffleInto(short[] ss, short[] ss1, boolean z) {
		int count = countCards(ss1);
		for (int i = 0; i < count; i++) {
			ss[i] = GameState.setFaceUp(ss1[count - i - 1], z);
			ss1[count - i - 1] = -1;
		}
		GameState.send(6, 0);
	}

	public static final void drawNumber(Graphics graphics, int i, boolean z,
			boolean z1, boolean z2, int i1) {
		GameState.drawPile(graphics, GameState.boardState, i, false,
				false, z2, -1);
	}

	/**
	 * Per-frame pointer bookkeeping, run before the mode update: a press starts a touch on the
	 * remembered rect hitY if it is still under the pointer, else on the topmost touched rect; a
	 * release ends it and marks the tap for hitTestFrame. While noRepeat is set, the touched rect
	 * follows the pointer.
	 */
	public static final void tick() {
		// A hit made with the fire key lasts the frame it was made in.
		if (GameState.skipMenuDraw) {
			GameState.skipMenuDraw = false;
			GameState.lastHitId = -1;
			GameState.hitX = -1;
		}
		// A key pressed or the screen touched this frame (the end of a deal and the location
		// progress wait for one).
		GameState.anyKeyPressed = GameState.pressedFlag;
		for (int i = 0; i < 24 && !GameState.anyKeyPressed; i++) {
			GameState.anyKeyPressed = GameState.isKeyJustPressed(i);
		}
		if (GameState.pressedFlag) {
			GameState.pressedFlag = false;
			GameState.touchReleased = true;
			GameState.touchStarted = true;
			if (GameState.hitY != -1
					&& SolitaireGame2.isRectVisible(GameState.hitAreas, GameState.hitY)) {
				GameState.lastHitId = GameState.hitY;
			} else {
				GameState.lastHitId = GameState.findHitIndex();
			}
		} else if (GameState.releasedFlag) {
			GameState.touchReleased = false;
			GameState.releasedFlag = false;
			GameState.areaHit = true;
			if (GameState.lastHitId != -1) {
				GameState.lastHitId = -1;
				GameState.hitX = -1;
			}
			GameState.draggedFlag = false;
		}
		// The pointer moved since the press: the games see a drag (isPointerDrag) this frame.
		if (GameState.draggedFlag) {
			GameState.hasPendingHit = true;
		}
		if (GameState.hasPendingHit && GameState.lastHitId != -1 && GameState.noRepeat
				&& GameState.hitAreas != null) {
			int i = GameState.lastHitId << 2;
			GameState.hitAreas[i] = (short) (GameState.pointerX - (GameState.hitAreas[i + 2] >> 1));
			GameState.hitAreas[i + 1] = (short) (GameState.pointerY - (GameState.hitAreas[i + 3] >> 1));
		}
	}

	public static final void resetTimers() {
		GameState.noRepeat = false;
	}

	/**
	 * Every deal gets fresh card tween slots, four of each; the card of a slot starts at -1.
	 */
	public static final void resetBoard() {
		GameState.cardFaces = new short[4];
		GameState.flagMap = new short[4];
		GameState.cardBacks = new short[4];
		GameState.spawnY = new short[4];
		GameState.cardShapes = new short[4];
		GameState.curX = new short[4];
		GameState.curY = new short[4];
		GameState.cardOrder = new short[4];
		GameState.pageShorts = new short[4];
		GameState.iconData = new byte[4];
		GameState.cellFlags = new boolean[4];
		GameState.flags = new boolean[4];
		for (int i = 0; i < GameState.pageShorts.length; i++) {
			GameState.pageShorts[i] = -1;
		}
	}

	/**
	 * Mode 10: plays the logo animation; the frame it ends loads the base data (initGame) and
	 * starts timer 0, after which the sound prompt 29 follows.
	 */
	public static final void updateLoading() {
		if (!GameState.widgets[0].isFinished()) {
			GameState.widgets[0].update(GameState.animTick >> 1);
			if (GameState.widgets[0].isFinished()) {
				setCooldown(0, 3000L);
				initGame();
			}
			return;
		}
		if (isCooldownOver(0)) {
			ScreenRenderer.changeScreen(29);
		}
	}

	/**
	 * A pyramid slot is free when it is in the bottom row or both slots of the row below that
	 * cover it are empty. Row r starts at slot r * (r + 1) / 2, so slot s of row r is covered by
	 * s + r + 1 and s + r + 2; e.g. slot 0 by 1 and 2.
	 */
	public static final boolean isSlotActive(int slot) {
		int row = 0;
		// Finds the row of slot: row r ends before slot (r + 1)(r + 2) / 2. E.g. slot 4: 1 and 3
		// are at most 4, 6 is not, so it is row 2, and slots 7 and 8 cover it.
		while ((row + 1) * (row + 2) >> 1 <= slot) {
			row++;
		}
		// Row 6 (slots 21 to 27) is the bottom row; nothing covers it.
		if (row == 6) {
			return true;
		}
		return GameState.columnHeights[slot + row + 1] == -1
				&& GameState.columnHeights[slot + row + 2] == -1;
	}

	/**
	 * Scroll arrows of the text page (GameState.showText): up while the text is scrolled, down
	 * while more text lies below the box.
	 */
	public static final void updateMusicFlags() {
		GameState.canScrollUp = GameState.extraZ > 0;
		GameState.canScrollDown = GameState.extraZ < GameState.textHeight
				- GameState.viewHeight;
	}

	/**
	 * Moves the scroll thumb of the text page in proportion to the scroll offset extraZ, from
	 * iconTop to iconBottom, and updates the arrows.
	 */
	public static final void updateProgressBar() {
		// E.g. range 100, extraZ 50, iconTop 20 and iconBottom 120 put the thumb at 70. With no
		// range it stays at iconTop.
		int range = GameState.textHeight - GameState.viewHeight;
		GameState.iconCenterY = GameState.iconTop
				+ (range > 0 ? GameState.extraZ * (GameState.iconBottom - GameState.iconTop) / range : 0);
		updateMusicFlags();
	}

	/**
	 * Y offset of the top card of game-10 pile i from its layout-47 frame: the height that
	 * SolitaireGame2.applyStackOffset(i, i1) takes off the pile's rect. Each card below the top
	 * adds cardWidth when face up and half of it otherwise; past i1 face-up cards the pile is
	 * packed as that method does.
	 */
	public static int stackOffset(int i, int i1) {
		int offset = 0;
		int cards = countCards(GameState.board[i]);
		int open = GameState.openCardCount(i);
		// E.g. cardWidth 20 with two face-down and one face-up card below the top gives 10 + 10 +
		// 20 = 40.
		if (open <= i1) {
			for (int i2 = cards - 2; i2 >= 0; i2--) {
				if (isFaceUp(GameState.board[i][i2])) {
					offset += GameState.cardWidth;
				} else {
					offset += GameState.cardWidth >> 1;
				}
			}
			return offset;
		}
		// Packed piles: i1 full steps less a quarter or half step, one pixel less per face-down
		// card, plus half a step for each closed card.
		offset = i1 * GameState.cardWidth
				- (open - i1 > 1 ? GameState.cardWidth >> 2 : GameState.cardWidth >> 1);
		for (int i2 = 0; i2 < GameState.board[i].length; i2++) {
			if (GameState.board[i][i2] != -1 && !isFaceUp(GameState.board[i][i2])) {
				offset--;
			}
		}
		if (cards - open > 0) {
			offset += (cards - open) * (GameState.cardWidth >> 1);
		}
		return offset;
	}

	/**
	 * Mode 42 setup. Screen 42 is loaded like the menus and has no layout of its own; it opens
	 * the upgrades shop, screen 56.
	 */
	public static final void openShop() {
		ScreenRenderer.switchScreen(56, true, true);
	}

	/**
	 * Mode 42 update: asks for screen 56 again, as applyGameMode clears canDraw after the set-up's
	 * request and 56 would open without its own set-up.
	 */
	public static final void updateShop() {
		openShop();
	}

	/**
	 * Mode 56 update (upgrades shop): left and right pick one of the extraY cards, fire or the
	 * right soft key buys the picked one (GameState.purchaseOption), the left soft key goes back
	 * to the main menu.
	 */
	public static final void updateOptionList() {
		if (GameState.sessionState == 19) {
			ScreenRenderer.switchScreen(13, true, true);
			return;
		}
		if (GameState.isKeyJustPressed(3) && GameState.selectedIndex > 0) {
			GameState.selectOption(GameState.selectedIndex - 1);
			GameState.send(9, 0);
		} else if (GameState.isKeyJustPressed(4)
				&& GameState.selectedIndex < GameState.extraY - 1) {
			GameState.selectOption(GameState.selectedIndex + 1);
			GameState.send(9, 0);
		} else if (GameState.isKeyJustPressed(5) || GameState.sessionState == 18) {
			GameState.purchaseOption(GameState.selectedIndex);
		}
	}

	/**
	 * End of the day page setup (mode 51): like the paged text of mode 47 the page gets the left
	 * soft key only, which handleMenuInput reads as back (sessionState 19).
	 */
	public static final void updateDailyMarks() {
		SolitaireGame2.setScrollTargets(true, 8, -1);
		// The page was drawn by showDiaryPage before the set-up filled in the bet's texts.
		SolitaireHelper.drawScreen(23);
	}

	/**
	 * Makes the sound players again after the links screen (mode 30) closed them all
	 * (GameState.showExitScreen); Sprite keeps the bytes of each loaded sound.
	 */
	public static final void restoreState() {
		for (int i = 0; i < 37; i++) {
			if (!GameState.isSoundBlocked(i)) {
				try {
					Sprite.load(i);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * True when shop item i is owned (state 2 of its byte from 22, as refreshUpgrades and
	 * purchaseOption keep it); GameState.updateBanner then slides the item's icon in.
	 */
	public static final boolean isAvailable(int i) {
		return GameState.flagBytes[22 + i] == 2;
	}
}
