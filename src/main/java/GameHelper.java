import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameHelper {

	public static boolean isUnlocked() {
		if (GameState.save[28] == 1) {
			return true;
		}
		return false;
	}

	public static boolean containsValue(int i, int[] is) {
		for (int i1 = 0; i1 < is.length; i1++) {
			if (is[i1] == i) {
				return true;
			}
		}
		return false;
	}

	public static void setFlag(int i, int i1) {
		int i2;
		// Each i owns a 32-byte block of eight little-endian ints starting at offset 232; e.g. i =
		// 1, i1 = 2 writes at 232 + 32 + 8 = 272. The bit i1 in save[i + 33] mirrors that the
		// entry is set.
		CardUtil.writeSaveInt(i2 = 232 + (i << 3 << 2) + (i1 << 2), 100);
		GameState.save[i + 33] |= 1 << i1;
	}

	public static final boolean isSingleCard(int i) {
		if (GameController.getBitField(i) < 2) {
			return true;
		}
		return false;
	}

	/**
	 * A length of -1 stands for a null array, the same convention writeBytes uses for null or
	 * empty input, so an empty array comes back as null.
	 */
	public static byte[] readBytes() {
		short count;
		if ((count = GameLogic.readShort()) == -1) {
			return null;
		}
		byte[] bs = new byte[count];
		for (int i = 0; i < count; i++) {
			bs[i] = GameLogic.readByte();
		}
		return bs;
	}

	public static boolean hasUnlockBit(int i) {
		if ((GameState.save[31] & 1 << i) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true when no payment is needed (non-zero gameMode), when a free roll at save offset
	 * 18 is left, or when enough unreserved credits remain. Credits are charged only if
	 * randomReady, but the method still reports success without charging.
	 */
	public static boolean tryConsumeCredit() {
		if (GameState.gameMode != 0) {
			return true;
		}
		if (GameState.paused) {
			return false;
		}
		int rolls = GameLogic.readIntLe(18);
		byte bet = GameState.betTable[(GameState.slotIndex << 1) + 1];
		// Free rolls are used before any credits are touched.
		if (rolls > 0) {
			rolls--;
			CardUtil.writeSaveInt(18, rolls);
			return true;
		} else if (GameState.credits - GameState.reservedCredits >= bet) {
			if (GameState.randomReady()) {
				GameState.totalBet += bet;
				GameState.credits -= bet;
				GameState.refreshCredits();
			}
			return true;
		}
		return false;
	}

	/**
	 * A set timer compares its frozen start time; otherwise the current clock is compared with the
	 * end time stored by setCooldown.
	 */
	public static boolean isCooldownOver(int i) {
		long l;
		if (GameLogic.isTimerSet(i)) {
			l = GameState.timerStart[i];
		} else {
			l = System.currentTimeMillis();
		}
		if (l >= GameState.timerEnd[i]) {
			return true;
		}
		return false;
	}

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

	public static int getSavedInt(int i, int i1) {
		int i2;
		// Same layout as setFlag: offset 232 + 32 * i + 4 * i1.
		return GameLogic.readIntLe(i2 = 232 + (i << 3 << 2) + (i1 << 2));
	}

	/**
	 * Null and empty are both written as length -1, so the reader cannot tell them apart.
	 */
	public static void writeBytes(byte[] bs) {
		if (bs == null || bs.length == 0) {
			GameLogic.writeShort(-1);
			return;
		}
		new StringBuffer().append("Write stack. Size = ").append(bs.length);
		GameLogic.writeShort(bs.length);
		for (int i = 0; i < bs.length; i++) {
			GameLogic.writeByte(bs[i]);
		}
	}

	public static void chooseRandomChallenge() {
		int i = 0;
		for (int i1 = 0; i1 < GameState.slotCount; i1++) {
			if (GameState.save[i1 + 1236] == 1) {
				i++;
			}
		}
		// Once every slot has been used, all marks are cleared so the draw below can terminate.
		if (i == GameState.slotCount) {
			for (int i1 = 0; i1 < GameState.slotCount; i1++) {
				GameState.save[i1 + 1236] = 0;
			}
		}
		// Rerolls until it finds a slot not yet marked as used; the reset above guarantees at
		// least one free slot whenever dayTable has slotCount rows.
		do {
			GameState.pickedSlot = GameState.randomInt(0,
					GameState.dayTable.length);
		} while (GameState.save[1236 + GameState.pickedSlot] == 1);
		GameState.save[1236 + GameState.pickedSlot] = 1;
		// Rerolls the type until isValidType accepts it; the range depends on the slot's kind:
		// below typeCount, from typeCount up to 17, or the full 0 to 17.
		do {
			switch (GameState.dayTable[GameState.pickedSlot][0]) {
			case 0:
				GameState.pickedType = GameState.randomInt(0,
						GameState.typeCount);
				break;
			case 1:
				GameState.pickedType = GameState.randomInt(
						GameState.typeCount, 17);
				break;
			case 2:
				GameState.pickedType = GameState.randomInt(0, 17);
				break;
			default:
				break;
			}
		} while (!GameState.isValidType(GameState.pickedType));
		if ((GameState.betCounter = GameState.dayTable[GameState.pickedSlot][GameState.minIdx]
				+ GameState.dayTable[GameState.pickedSlot][GameState.stepIdx]
				* GameState.randomInt(0,
						(GameState.dayTable[GameState.pickedSlot][GameState.maxIdx] - GameState.dayTable[GameState.pickedSlot][GameState.minIdx])
								/ GameState.dayTable[GameState.pickedSlot][GameState.stepIdx] + 1))
				< GameState.dayTable[GameState.pickedSlot][GameState.minIdx]) {
			GameState.betCounter = GameState.dayTable[GameState.pickedSlot][GameState.minIdx];
		} else if (GameState.betCounter > GameState.dayTable[GameState.pickedSlot][GameState.maxIdx]) {
			GameState.betCounter = GameState.dayTable[GameState.pickedSlot][GameState.maxIdx];
		}
		new StringBuffer().append("_m_nDayBetCounter: ").append(
				GameState.betCounter);
		// The saved challenge records saveId at offset 1225 so that isSaveCurrent can later tell
		// whether this challenge belongs to the current save.
		CardUtil.flushSave();
		CardUtil.writeSaveInt(1225, GameState.saveId);
		GameState.save[469] = 0;
		GameState.save[1220] = (byte) GameState.pickedSlot;
		GameState.save[1221] = (byte) GameState.pickedType;
		GameController.writeShort(1222, GameState.betCounter);
		GameState.save[1224] = 0;
		saveProgress();
	}

	public static final boolean hasAnyProgress() {
		for (int i = 0; i < 1216; i++) {
			if (i != 13 && i != 3 && i != 1 && i != 2 && GameState.save[i] != 0) {
				return true;
			}
		}
		return false;
	}

	static void writeBoolean(boolean z) {
		GameLogic.writeByte(z ? 1 : 0);
	}

	/**
	 * recentPos is the next write position in a ring of five; with recentPos 0 the index would be
	 * -1, so callers must only read after at least one write.
	 */
	public static final int getRecentValue() {
		return GameState.recentValues[(GameState.recentPos - 1) % 5];
	}

	public static final void onTick() {
		// phase cycles through 0 to 3; updatePopupBadge compares it with popupHead to detect a
		// queued popup.
		GameState.phase = ++GameState.phase % 4;
		if (!GameState.isPlayable(GameState.screenId) || GameState.paused) {
			GameState.hudVisible = false;
		}
		GameState.closeLayer(24);
		CardUtil.playSound(GameState.pendingSound);
		GameState.soundWasOn = GameState.soundOn;
	}

	/**
	 * Moves the cursor by i (wrapping at both ends) and keeps cursorCount, the first visible row,
	 * so the cursor stays inside a window of cursorLimit rows. The loop repeats until the cursor
	 * lands on a visible item, so at least one item must be visible or it never ends.
	 */
	private static void scrollCards(int i) {
		GameState.queueScreen(9);
		do {
			if ((GameState.cursorPos += i) >= GameState.cursorMax) {
				GameState.cursorPos = 0;
				GameState.cursorCount = 0;
			} else if (GameState.cursorPos < 0) {
				GameState.cursorPos = GameState.cursorMax - 1;
				if (GameController.countOccupied() > GameState.cursorLimit) {
					GameState.cursorCount = GameState
							.cursorFirst(GameState.cursorLimit);
				} else {
					GameState.cursorCount = 0;
				}
			} else if (i > 0) {
				if (GameState.cursorScore(GameState.cursorPos)
						- GameState.cursorCount >= GameState.cursorLimit
						&& GameLogic.isVisibleItem(GameState.cursorPos)) {
					GameState.cursorCount += i;
				}
			} else if (i < 0
					&& GameState.cursorScore(GameState.cursorPos) < GameState.cursorCount
					&& GameLogic.isVisibleItem(GameState.cursorPos)) {
				GameState.cursorCount = GameState
						.cursorScore(GameState.cursorPos);
			}
		} while (!GameLogic.isVisibleItem(GameState.cursorPos));
		GameState.cursorDirty = true;
		GameLogic.updateListItems();
	}

	public static void initLevel() {
		GameController.showSprite(-1, -1, 0, 0, 3, 2, false);
		GameLogic.setCursor(11, 0, false, true);
		GameState.loadStage(15);
		GameState.spriteMasks = new byte[18][];
		GameState.openPack("/1");
		for (int i = 0; i < GameState.spriteMasks.length; i++) {
			GameState.spriteMasks[i] = GameState.loadBlock(i + 49);
		}
		GameState.buildSprites();
		if (GameState.screenId < 18) {
			GameState.startRound();
		}
		GameState.leftSprite.moveTo(8, 80);
		GameState.rightSprite.moveTo(120, 80);
		(GameState.backArrow = new SoundPlayer(GameState.images[19], 0, 0))
				.setAnimation(0, -1);
		GameState.backArrow.moveTo(64, 37);
		(GameState.nextArrow = new SoundPlayer(GameState.images[19], 0, 0))
				.setAnimation(1, -1);
		GameState.nextArrow.moveTo(64, 142);
		GameState.cursorTarget = 13;
		GameState.setDisplayMode(15, 13);
		int startY = GameState.elemY;
		GameState.setDisplayMode(15, 14);
		GameState.cursorDelta = GameState.elemY - startY;
		GameState.refreshMenuLayout();
		CardUtil.playSound(25);
	}

	public static boolean tryAutoMove() {
		short[] deck;
		short card;
		if ((card = GameState.findPlayable(deck = GameState.deck)) != -1
				&& isValidMove(GameController.getBitField(card), card)) {
			GameState.moveTarget = (GameState.moveFrom = GameController
					.getBitField(card)) + 7;
			GameState.moveStep = 12;
			return true;
		}
		return false;
	}

	public static final boolean isSaveCurrent() {
		if (GameState.saveId == GameLogic.readIntLe(1225)) {
			return true;
		}
		return false;
	}

	static final void clearPendingFlag() {
		GameState.soundWasOn = false;
	}

	/**
	 * Looks for two of the first four columns whose top cards share the same getBitField value,
	 * checking column pairs in a fixed order. pairBest remembers which pair was found last, so
	 * repeated calls cycle through the matches. When no pair lies past pairBest, the search
	 * restarts once from the beginning; it returns false only if a full pass from zero finds
	 * nothing.
	 */
	private static boolean findPairMove() {
		while (true) {
			int i = 0;
			for (int i1 = 0; i1 < 3; i1++) {
				if (GameState.cells[i1][0] != -1) {
					for (int i2 = i1 + 1; i2 < 4; i2++) {
						if (GameState.cells[i2][0] != -1) {
							i++;
							if (i <= GameState.pairBest) {
								continue;
							}
							if (GameController
									.getBitField(GameState.cells[i1][GameState
											.cellLen(i1) - 1]) == GameController
									.getBitField(GameState.cells[i2][GameState
											.cellLen(i2) - 1])) {
								GameState.pairA = i1;
								GameState.pairAIdx = GameState.cellLen(i1) - 1;
								GameState.pairB = i2;
								GameState.pairBIdx = GameState.cellLen(i2) - 1;
								GameState.pairBest = i;
								return true;
							}
						}
					}
				}
			}
			// A pass that started from zero and found nothing means no pair exists, so the method
			// stops instead of looping forever.
			if (GameState.pairBest <= 0) {
				return false;
			}
			GameState.pairBest = 0;
		}
	}

	/**
	 * Bit 7 of a card value marks it face up; -1 is excluded explicitly because all of its bits
	 * are set.
	 */
	public static final boolean isFaceUp(int i) {
		if ((i >> 7 & 1) == 1 && i != -1) {
			return true;
		}
		return false;
	}

	/**
	 * The argument is unused; the result is always four bytes of -1, meaning empty.
	 */
	public static final byte[] newEmptyMask(int i) {
		byte[] bs = new byte[4];
		for (int i1 = 0; i1 < 4; i1++) {
			bs[i1] = -1;
		}
		return bs;
	}

	public static void updateButtons() {
		int i = GameState.cursorPos != -1 ? 1 : 0;
		GameController.setScrollOffsets(true, i != 0 ? 6 : -1, -2);
		boolean z = GameState.cursorPos < 17;
		GameState.setSlotVisible(5, 25, z);
		GameState.setSlotVisible(5, 26, z);
		GameState.setSlotVisible(5, 27, z);
		GameState.setSlotVisible(5, 29, z);
		GameState.setSlotVisible(5, 31, z);
		GameState.setSlotVisible(5, 28, z);
		GameState.setSlotVisible(5, 30, z);
		GameState.setSlotVisible(5, 32, z);
		if (z) {
			GameState.setLabel(5, 26, null, i != 0 ? 41 + GameState.cursorPos
					: 27);
			GameState.setLabel(5, 28, i != 0 ? new StringBuffer().append(
					GameLogic.countMatchingLevels(GameState.cursorPos))
					.append("/").append(3).toString() : "", 0);
			GameState.setLabel(5, 30, i != 0 ? new StringBuffer().append(
					GameLogic.countMatchesHigh(GameState.cursorPos))
					.append("/").append(3).toString() : "", 1);
			GameState.setLabel(5, 32, i != 0 ? new StringBuffer().append(
					GameController.countMatches(GameState.cursorPos))
					.append("/").append(3).toString() : "", 2);
		}
		GameState.setSlotVisible(5, 21, !z);
		if (i != 0) {
			GameState.setDisplayMode(5, 3 + GameState.cursorPos);
			GameState.sprites[2].moveTo(GameState.elemX, GameState.elemY);
			GameState.sprites[2].setFrame(0, 1, true);
		}
	}

	private static void showOverlay(int i, boolean z, boolean z1) {
		GameState.sprites[14].setFrame(i, -1, true);
	}

	/**
	 * Checks the nine achievement entries of the current game. Each entry is a 4-byte record in
	 * labelTable holding kind and arg; arg is a threshold that is often also put into the message
	 * text. Entries are visited from 8 down to 0.
	 */
	public static void drawOverlays() {
		for (int i = 8; i >= 0; i--) {
			int i1 = i;
			short kind = GameState.readShortAt(GameState.labelTable, i1 << 2);
			short arg = GameState.readShortAt(GameState.labelTable,
					(i1 << 2) + 2);
			String s = null;
			switch (kind) {
			case 0:
				if (GameState.screenId != 15 && GameState.screenId != 14
						&& GameState.screenId != 16
						&& GameState.score == GameState.scoreMax
						&& unlockAchievement(i1)) {
					s = GameState.text(583);
					break;
				}
				if ((GameState.screenId == 14
						&& GameState.bestScore > GameState.bestScore2 && GameState.flagA
						|| GameState.screenId == 15
						&& GameController.findBestLine(GameState.curLine, false) == 4
						|| GameState.screenId == 16 && GameState.flagA)
						&& unlockAchievement(i1)) {
					s = GameState.text(583);
				}
				break;
			case 1:
				if (GameState.comboCount >= arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(632),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 5:
				if (GameState.cells != null) {
					int i2 = 0;
					// Labelled loop: a face-down card in any column makes i3 0 and stops the scan;
					// only when every column is fully face up does i3 become 1.
					l2: while (true) {
						int i3;
						if (i2 < GameState.cells.length) {
							int len = GameState.cellLen(i2);
							int i4 = 0;
							while (true) {
								if (i4 >= len) {
									i2++;
									continue l2;
								}
								if (!isFaceUp(GameState.cells[i2][i4])) {
									i3 = 0;
									break;
								}
								i4++;
							}
						} else {
							i3 = 1;
						}
						if (i3 != 0 && unlockAchievement(i1)) {
							s = GameState.text(590);
						}
						break;
					}
				}
				break;
			case 6: {
				int i2 = 0;
				if (GameState.screenId != 7 && GameState.screenId != 9) {
					for (int i3 = 0; i3 < 4; i3++) {
						if (CardUtil.rankOf(GameState.slotCards[i3][0]) == 0) {
							i2++;
						}
					}
					if (i2 == 4 && unlockAchievement(i1)) {
						s = replaceFirst(GameState.text(598),
								GameState.textArg, new StringBuffer()
										.append("").append(arg).toString());
					}
					break;
				}
				if (GameState.screenId == 9) {
					for (int i3 = 0; i3 < 8; i3++) {
						if (CardUtil.rankOf(GameState.slotCards[i3][1]) == 0) {
							i2++;
						}
					}
					if (i2 == arg && unlockAchievement(i1)) {
						s = replaceFirst(GameState.text(598),
								GameState.textArg, new StringBuffer()
										.append("").append(arg).toString());
					}
					break;
				}
				for (int i3 = 0; i3 < 52; i3++) {
					if (CardUtil.rankOf(GameState.deck[i3]) == 0) {
						i2++;
					}
				}
				if (i2 == arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(598),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			}
			case 8:
				if (GameState.screenId == 3 && GameState.selectedStack != -1
						&& GameState.foundationRank != -1
						&& CardUtil.rankOf(GameState.cells[GameState.selectedStack][0]) == GameState.foundationRank
						&& unlockAchievement(i1)) {
					s = GameState.text(638);
					break;
				}
				if (GameState.screenId == 6) {
					int i2 = 0;
					for (int i3 = 0; i3 < 13; i3++) {
						if (GameState.rankCounts[i3] == 4) {
							i2++;
						}
					}
					if (i2 >= 1 && unlockAchievement(i1)) {
						s = GameState.text(638);
					}
				}
				break;
			case 11:
				if (GameState.specialMoveCount == 1 && unlockAchievement(i1)) {
					s = GameState.text(592);
				}
				break;
			case 12:
				if (GameState.stockDraws <= 24
						&& GameState.score == GameState.scoreMax
						&& unlockAchievement(i1)) {
					s = GameState.text(585);
				}
				break;
			case 19:
				if (!checkFlag(GameState.screenId, i1)) {
					int i2 = 0;
					for (int i3 = 0; i3 < 10; i3++) {
						for (int i4 = 0; i4 < 7; i4++) {
							if (GameState.cells[i3][i4] != -1
									&& !isFaceUp(GameState.cells[i3][i4])) {
								i2++;
							}
						}
					}
					if (GameState.cells != null && i2 <= 22
							&& unlockAchievement(i1)) {
						s = GameState.text(591);
					}
				}
				break;
			case 20:
				if (GameState.scoreMax - GameState.score == 1
						&& GameState.flagA && unlockAchievement(i1)) {
					s = GameState.text(600);
				}
				break;
			case 21:
				if (GameState.stockCards[0] == -1 && unlockAchievement(i1)) {
					s = GameState.text(602);
				}
				break;
			case 22:
				if (GameState.stockDraws == 0 && GameState.score == arg
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(595),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 23:
				GameState.targetValue = arg;
				if (GameState.flagA && unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(601),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 24: {
				int i2 = 0;
				for (int i3 = 0; i3 < 4; i3++) {
					if (GameState.cells[i3][0] == -1) {
						i2++;
					}
				}
				if (i2 == 4 && GameState.stockDraws > 0
						&& unlockAchievement(i1)) {
					s = GameState.text(596);
				}
				break;
			}
			case 25:
				if (GameState.sameSuitStreak + 1 == arg
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(636),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 26:
				if (GameState.score == 2 && unlockAchievement(i1)) {
					s = GameState.text(605);
				}
				break;
			case 27: {
				int i2 = 0;
				for (int i3 = 0; i3 < 4; i3++) {
					if (GameState.cells[i3][0] == -1) {
						i2++;
					}
				}
				if (i2 > 0 && GameState.stockDraws > 0
						&& unlockAchievement(i1)) {
					s = GameState.text(597);
				}
				break;
			}
			case 28:
				if (GameState.sameSuitStreak << 1 == arg
						&& unlockAchievement(i1)) {
					String s1;
					s = replaceFirst(s1 = replaceFirst(GameState.text(639),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString()),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 33:
				if (GameState.comboCount >= arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(637),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 35: {
				int i2 = 0;
				for (int i3 = 0; i3 < 17; i3++) {
					if (GameState.cells[i3][0] == -1) {
						i2++;
					}
				}
				if (i2 == arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(613),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			}
			case 36:
				if (GameState.sequenceLength >= arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(631),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 37:
				if (GameState.moveCount == 1
						&& (GameController.getBitField(GameState.secondPick) == 3 || GameController
								.getBitField(GameState.secondPick) == 2)
						&& unlockAchievement(i1)) {
					s = GameState.text(614);
				}
				break;
			case 38:
				if (GameState.cardsPlayed >= arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(633),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 41:
				if (GameState.stockDraws < 96 - GameState.drawLimitOffset
						&& CardUtil.rankOf(GameState.secondPick) == 11
						&& GameState.specialFlag && unlockAchievement(i1)) {
					s = GameState.text(618);
				}
				break;
			case 42:
				if (GameState.comboCount == arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(642),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 43:
				if (GameState.stockDraws == 0 && GameState.score == 1
						&& unlockAchievement(i1)) {
					s = GameState.text(617);
				}
				break;
			case 44:
				if (GameState.stockCards[0] == -1 && unlockAchievement(i1)) {
					s = GameState.text(616);
				}
				break;
			case 45:
				for (int i2 = 0; i2 < 4; i2++) {
					if (GameState.rankCounts2[i2] > 1
							&& unlockAchievement(i1)) {
						s = replaceFirst(GameState.text(615),
								GameState.textArg, new StringBuffer()
										.append("").append(arg).toString());
					}
				}
				break;
			case 48:
				if (GameState.sameRankStreak == arg - 1
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(643),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 49:
				// When arg is 2, a streak of 1 also qualifies. The streak is reset after unlocking
				// so the same run cannot count again.
				if ((arg == 2 && GameState.stepStreak == 1 || GameState.stepStreak == arg - 1)
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(644),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
					GameState.stepStreak = 0;
					GameState.stepDirection = 0;
				}
				break;
			case 50:
				if (GameState.kingCount == arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(619),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 51:
				if (GameState.comboCount == arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(645),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 52:
				if (GameState.sameRankPairs + 1 == arg
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(646),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 53:
				if (GameState.score == GameState.scoreMax >> 1
						&& unlockAchievement(i1)) {
					s = GameState.text(621);
				}
				break;
			case 54:
				if (GameState.comboCount == 1 && unlockAchievement(i1)) {
					s = GameState.text(620);
				}
				break;
			case 55:
				if (GameState.comboCount - GameState.comboBase == arg
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(647),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 56:
				if (GameState.moveCount == arg && GameState.score == arg
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(648),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 57:
				if (GameState.score == GameState.scoreMax >> 1
						&& unlockAchievement(i1)) {
					s = GameState.text(623);
				}
				break;
			case 58:
				if (GameState.moveCount == 1 && GameState.score == 1
						&& unlockAchievement(i1)) {
					s = GameState.text(622);
				}
				break;
			case 59: {
				int i2 = 0;
				for (int i3 = 0; i3 < 6; i3++) {
					for (int i4 = 0; i4 < 6; i4++) {
						if (GameController.getBitField(GameState.cells[i3][i4]) >= 2) {
							i2++;
						}
					}
				}
				if (i2 <= arg && GameState.flagA && unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(586),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			}
			case 60:
				if (GameState.bonusCount >= arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(649),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 61:
				if (GameState.cells[0][0] == GameState.markerCard
						&& GameState.cells[0][5] == GameState.markerCard
						&& GameState.cells[5][0] == GameState.markerCard
						&& GameState.cells[5][5] == GameState.markerCard
						&& unlockAchievement(i1)) {
					s = GameState.text(625);
				}
				break;
			case 62:
				if (GameState.cells[0][0] != GameState.markerCard
						&& GameState.cells[0][5] != GameState.markerCard
						&& GameState.cells[5][0] != GameState.markerCard
						&& GameState.cells[5][5] != GameState.markerCard
						|| !unlockAchievement(i1)) {
					break;
				}
				s = replaceFirst(GameState.text(624), GameState.textArg,
						new StringBuffer().append("").append(arg).toString());
				break;
			case 63:
				if (GameState.cornerFlag && unlockAchievement(i1)) {
					s = GameState.text(626);
				}
				break;
			case 64:
				if (GameController.findBestLine(GameState.curLine, false) == 4
						&& GameState.moveCount <= arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(587),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 65:
				if (GameState.score >= GameState.scoreMax - 1
						&& unlockAchievement(i1)) {
					s = GameState.text(629);
				}
				break;
			case 66:
				if (GameState.oddMatches == arg && unlockAchievement(i1)) {
					s = GameState.text(650);
				}
				break;
			case 67:
				if (GameState.lineFormed && unlockAchievement(i1)) {
					s = GameState.text(628);
				}
				break;
			case 68:
				if (GameState.moveCount == 1 && GameState.score == 1
						&& unlockAchievement(i1)) {
					s = GameState.text(627);
				}
				break;
			case 69:
				if (GameState.screenId != 15 && GameState.screenId != 14
						&& GameState.screenId != 16
						&& GameState.score == GameState.scoreMax
						&& (int) (GameState.elapsed / 1000L) <= arg * 60
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(584),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
					break;
				}
				if ((GameState.screenId == 14
						&& GameState.bestScore > GameState.bestScore2 && GameState.flagA
						|| GameState.screenId == 15
						&& GameController.findBestLine(GameState.curLine, false) == 4
						|| GameState.screenId == 16 && GameState.flagA)
						&& (int) (GameState.elapsed / 1000L) <= arg * 60
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(584),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 70:
				if (GameState.flagA
						&& GameState.score >= GameState.scoreMax + arg
						&& unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(588),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 71:
				if (GameState.flagA && GameState.stockDraws == 0
						&& unlockAchievement(i1)) {
					s = GameState.text(589);
				}
				break;
			case 72:
				if (GameState.mode16Moves >= arg && unlockAchievement(i1)) {
					s = replaceFirst(GameState.text(651),
							GameState.textArg, new StringBuffer().append("")
									.append(arg).toString());
				}
				break;
			case 73:
				if ((GameState.moveCount == 1 && GameState.score == 1 || GameState.moveCount == 2
						&& GameState.score == 2)
						&& unlockAchievement(i1)) {
					s = GameState.text(594);
				}
				break;
			case 74:
				if (GameState.finalFlag && unlockAchievement(i1)) {
					s = GameState.text(630);
					GameState.finalFlag = false;
				}
				break;
			default:
				break;
			}
			if (s != null) {
				// Popup value i1 / 3 groups the nine entries into three tiers of three.
				queueMessage(s, GameState.screenId, i1 / 3, 32, false, false,
						9, !GameState.hudVisible, false, 2);
			}
		}
	}

	/**
	 * Stores an absolute deadline and clears the start time, so isCooldownOver uses the live clock
	 * until a timer freezes it.
	 */
	public static final void setCooldown(int i, long l) {
		GameState.timerEnd[i] = System.currentTimeMillis() + l;
		GameState.timerStart[i] = 0L;
	}

	public static final void handleTutorialInput() {
		if (GameState.paused) {
			if (GameState.wasPressed && GameState.isKeyDown(3)
					&& GameState.tutorialCur == GameState.tutorialTarget) {
				GameState.queueScreen(16);
				GameState.endTutorial();
				GameState.tutorialCount = 0;
			} else if (GameState.isKeyDown(19)) {
				if (GameState.tutorialCur != -6) {
					GameState.showTutorialText(
							GameState.tutorialArr[GameState.tutorialPtr + 1] + 61,
							false);
				}
				GameState.advanceTutorial();
			}
			if (GameState.tutorialCur == -5) {
				if (GameState.isKeyDown(1)) {
					if (GameState.tutorialCount > 0) {
						GameState.tutorialCount--;
						GameState.tutorialDirty = true;
					}
				} else if (GameState.isKeyDown(2)
						&& GameState.tutorialCount + GameState.tutorialStep < GameState.tutorialMax) {
					GameState.tutorialCount++;
					GameState.tutorialDirty = true;
				}
			}
			GameLogic.updateSliders();
			if (GameState.tutorialDirty) {
				CardUtil.playSound(GameState.tutorialFlag ? 2 : 9);
				CardUtil.playSound(29);
				GameState.tutorialDirty = false;
			}
			if (GameState.tutorialCur != GameState.tutorialTarget) {
				if (!GameState.tutorialDirty && GameState.tutorialCur == -5) {
					CardUtil.playSound(GameState.tutorialFlag ? 2 : 9);
				}
				GameState.tutorialCur = GameState.tutorialTarget;
			}
			switch (GameState.tutorialCur) {
			case -7:
			case -4:
				GameLogic.requestScreen(32, true, false);
				return;
			case -6:
			case -5: {
				int i = GameState.tutorialArr[GameState.tutorialPtr + 1] + 61;
				short s = GameState.tutorialArr[GameState.tutorialPtr + 2];
				if (GameState.isKeyDown(4)
						&& GameState.tutorialDone < GameState.tutorialEnd
						|| isTutorialStep(1)
						&& GameState.tutorialDone == GameState.tutorialEnd) {
					if (GameState.tutorialCur != -6) {
						new StringBuffer()
								.append("m_arrTutorCmd[m_nTutorPointer + 1] + DATA.SCENES_TUTORIAL_FIRST_LEVEL=========")
								.append(GameState.tutorialArr[GameState.tutorialPtr + 1])
								.append(61);
						GameState.showTutorialText(
								GameState.tutorialArr[GameState.tutorialPtr + 1] + 61,
								false);
					}
					GameState.wasPressed = true;
					GameController.setSlotState(2, true);
					if (s != -1) {
						GameState.setTutorialTarget(i);
					}
					GameState.queueScreen(16);
					GameState.tutorialCount = 0;
					break;
				}
				GameState.animateScene(i, GameState.frameDelta);
				if (s != -1) {
					GameState.jumpTutorial(i);
				}
				return;
			}
			case -3:
				if (GameState.previousScreen != 41) {
					return;
				}
				break;
			default:
				break;
			}
			GameController.advanceScript();
			if (GameState.tutorialDone == GameState.tutorialEnd) {
				GameController.setScrollOffsets(true, 0, 8);
			}
		}
	}

	public static void setScrollPosition2(int i, int i1, int i2) {
		GameState.setDisplayMode(i1, i2);
		int i3 = GameState.elementY(i) + GameState.elementHeight(i)
				- GameState.elemH;
		GameState.applyRect(i, GameState.elemX, i3, GameState.elemW,
				GameState.elemH);
	}

	public static final void beginPause() {
		GameState.hintCount++;
		GameState.hintActive = true;
		GameState.hintTime = System.currentTimeMillis();
		GameState.queueScreen(8);
		setCooldown(12, 2000L);
		GameState.sprites[27].setAnimation(1, -1);
	}

	public static final void drawSlots(Graphics graphics) {
		for (int i = 0; i < 4; i++) {
			if (GameState.flyingActive[i]) {
				if (GameState.flyingHidden[i]) {
					GameState.sprites[9].moveTo(GameState.flyingX[i],
							GameState.flyingY[i]);
					GameState.sprites[9].draw();
				} else if (isFaceUp(GameState.flyingCard[i])) {
					drawCard(graphics, GameState.flyingCard[i],
							GameState.flyingX[i], GameState.flyingY[i], true,
							false, true);
				} else {
					// Cards that are not face up are drawn as a back.
					GameLogic.drawCardBack(graphics, GameState.flyingX[i],
							GameState.flyingY[i], true);
				}
			}
		}
	}

	public static void handleMenuInput() {
		GameState.animateScene(12, GameState.frameDelta);
		if (GameState.softKey == 19) {
			GameLogic.requestScreen(50, true, true);
		}
		if (GameState.isKeyDown(3)) {
			GameState.scrollMenu(-1);
		} else if (GameState.isKeyDown(4)) {
			GameState.scrollMenu(1);
		} else if (GameState.isKeyDown(5)) {
			GameLogic.requestScreen(57, true, true);
		}
		GameState.updateMenuItems();
	}

	/**
	 * Ranks are adjacent when they differ by 1, or by 12 so that ace and king wrap around; e.g.
	 * ranks 0 and 12 count as adjacent.
	 */
	public static boolean isAdjacentRank(int i, int i1) {
		int diff;
		if ((diff = GameState.abs(CardUtil.rankOf(i) - CardUtil.rankOf(i1))) != 1
				&& diff != 12) {
			return false;
		}
		return true;
	}

	public static final void drawOverlays2() {
		if (GameState.hudVisible) {
			GameState.sprites[12].draw();
			if (GameState.overlayVisible && GameState.currentScreen != 40) {
				GameState.sprites[14].draw();
			}
		}
	}

	public static final int pollInputAction() {
		if (GameState.cursorLimit < GameState.cursorMax) {
			GameState.sprites[28].update(GameState.frameDelta >> 1);
			GameState.sprites[29].update(GameState.frameDelta >> 1);
		}
		GameState.selectedAction = -1;
		GameState.cursorDirty = false;
		int i = 0;
		if (GameState.menuLayout == 23) {
			if (GameController.checkKeyPress(3, 3)) {
				if (GameState.cursorPos % 4 == 0) {
					i = 3;
				} else {
					i = -1;
				}
				if (GameState.cursorPos + i >= GameState.cursorMax) {
					i = GameState.cursorMax - GameState.cursorPos - 1;
				}
			} else if (GameController.checkKeyPress(4, 3)) {
				if (GameState.cursorPos % 4 == 3) {
					i = -3;
				} else {
					i = 1;
				}
				if (GameState.cursorPos + i >= GameState.cursorMax) {
					i = GameState.cursorPos / 3 * 3 - GameState.cursorPos + 1;
				}
			} else if (GameState.isKeyDown(1) || GameState.isKeyDown(2)) {
				if (GameState.cursorPos + 4 < GameState.cursorMax) {
					i = 4;
				} else {
					i = -4;
				}
			}
		} else if (GameState.menuLayout != 23 && GameState.menuLayout != 10) {
			if (GameState.isKeyDown(1)) {
				i = -1;
			} else if (GameState.isKeyDown(2)) {
				i = 1;
			}
		} else if (GameController.checkKeyPress(3, 3)) {
			if (GameState.menuLayout == 10) {
				if (GameState.cursorPos <= 0) {
					i = 0;
				} else {
					i = -1;
				}
			} else {
				i = -1;
			}
		} else if (GameController.checkKeyPress(4, 3)) {
			if (GameState.menuLayout == 10) {
				if (GameState.cursorPos >= 2) {
					i = 0;
				} else {
					i = 1;
				}
			} else {
				i = 1;
			}
		}
		if (!GameState.isKeyDown(5)
				&& (GameState.softKey != 18 || GameState.menuLayout != 23)) {
			if (GameState.softKey == 19 && GameState.currentScreen != 13) {
				GameState.selectedAction = -2;
			}
		} else {
			GameState.selectedAction = GameState.cursorPos;
			if (GameState.currentScreen != 20 && GameState.currentScreen != 25) {
				GameState.queueScreen(22);
			} else if (GameState.cursorPos == 0) {
				if (GameState.save[1] == 1) {
					GameState.queueScreen(22);
				}
			} else if (GameState.cursorPos != 1) {
				GameState.queueScreen(22);
			}
		}
		if (i != 0 && GameState.cursorMax != 1) {
			if (GameState.cursorMax == 2) {
				i = GameState.cursorPos == 0 ? 1 : -1;
			}
			if (GameState.cursorScore(GameState.cursorPos) == GameController
					.countOccupied() - 1
					&& i > 0 || GameState.cursorPos == 0 && i < 0) {
				// Bet counter = min + step * r, where r is uniform in [0, (max - min) / step];
				// e.g. min 100, step 50, max 300 gives 100, 150, 200, 250 or 300, then it is
				// clamped into [min, max].
				if (GameState.menuLayout == 4 || GameState.menuLayout == 35) {
					return GameState.selectedAction;
				}
				scrollCards(i);
			} else {
				scrollCards(i);
			}
		}
		return GameState.selectedAction;
	}

	/**
	 * Records a game event i (3 = card placed, 4, 6, 8 = new deal, others) and updates the
	 * counters the achievements read. Every event other than 3 ends any combo or streak; event 8
	 * also resets per-deal counters and returns before achievements are checked.
	 */
	public static final void onCardPlaced(int i, int i1) {
		if (i != 7 && i != 8) {
			GameState.moveCount++;
		}
		if (i != 3) {
			GameState.comboCount = 0;
			GameState.kingStreak = 0;
			GameState.sameSuitStreak = 0;
			if (GameState.screenId == 6 && GameState.rankCounts != null) {
				for (int i2 = 0; i2 < 13; i2++) {
					GameState.rankCounts[i2] = 0;
				}
			}
		}
		switch (i) {
		case 3: {
			if (GameState.screenId == 0
					&& (GameState.moveStep < 7 || GameState.moveStep == 12)
					|| GameState.screenId != 0) {
				GameState.comboCount++;
			}
			GameState.cardsPlayed++;
			int rank = CardUtil.rankOf(i1);
			int suit = GameController.getBitField(i1);
			if (GameState.screenId == 16) {
				GameState.mode16Moves++;
			}
			if (GameState.screenId == 6) {
				GameState.rankCounts[CardUtil.rankOf(GameState.secondPick)]++;
			}
			if (GameState.screenId == 15 && GameState.score % 2 != 0
					&& GameController.findBestLine(GameState.curLine, false) == 3) {
				GameState.oddMatches++;
			}
			if (GameState.screenId == 15 && !GameState.lineFormed) {
				int col = GameState.lastCol;
				int row;
				// For each of the eight directions, a line counts only if the cell four steps away
				// is off the board or does not continue the line (getBitField below 2 and not -1)
				// and hasLine confirms the run. The bound checks must come first so that
				// out-of-range cells are never read.
				if (((row = GameState.lastRow) - 4 < 0
						|| GameController.getBitField(GameState.cells[row - 4][col]) != -1
						&& GameController.getBitField(GameState.cells[row - 4][col]) < 2)
						&& GameState.hasLine(-1, 0)
						|| (col - 4 < 0
						|| GameController.getBitField(GameState.cells[row][col - 4]) != -1
						&& GameController.getBitField(GameState.cells[row][col - 4]) < 2)
						&& GameState.hasLine(0, -1)
						|| (row + 4 > 5
						|| GameController.getBitField(GameState.cells[row + 4][col]) != -1
						&& GameController.getBitField(GameState.cells[row + 4][col]) < 2)
						&& GameState.hasLine(1, 0)
						|| (col + 4 > 5
						|| GameController.getBitField(GameState.cells[row][col + 4]) != -1
						&& GameController.getBitField(GameState.cells[row][col + 4]) < 2)
						&& GameState.hasLine(0, 1)
						|| (row - 4 < 0 || col - 4 < 0
						|| GameController.getBitField(GameState.cells[row - 4][col - 4]) != -1
						&& GameController.getBitField(GameState.cells[row - 4][col - 4]) < 2)
						&& GameState.hasLine(-1, -1)
						|| (row - 4 < 0 || col + 4 > 5
						|| GameController.getBitField(GameState.cells[row - 4][col + 4]) != -1
						&& GameController.getBitField(GameState.cells[row - 4][col + 4]) < 2)
						&& GameState.hasLine(-1, 1)
						|| (row + 4 > 5 || col - 4 < 0
						|| GameController.getBitField(GameState.cells[row + 4][col - 4]) != -1
						&& GameController.getBitField(GameState.cells[row + 4][col - 4]) < 2)
						&& GameState.hasLine(1, -1)
						|| (row + 4 > 5 || col + 4 > 5
						|| GameController.getBitField(GameState.cells[row + 4][col + 4]) != -1
						&& GameController.getBitField(GameState.cells[row + 4][col + 4]) < 2)
						&& GameState.hasLine(1, 1)) {
					GameState.lineFormed = true;
				}
			}
			if (GameState.screenId == 11) {
				GameState.sameRankStreak = CardUtil.rankOf(GameState.secondPick) == GameState.lastRank ? GameState.sameRankStreak + 1
						: 0;
			} else if (GameState.screenId == 12
					&& (GameState.sameRankStreak = CardUtil
							.rankOf(GameState.memoryCards[GameState.curLine]) == GameState.lastRank ? GameState.sameRankStreak + 1
							: 0) != 0) {
				GameState.sameRankPairs++;
			}
			if (GameState.lastRank != -1
					&& (CardUtil.rankOf(GameState.secondPick) == GameState.lastRank + 1 || CardUtil
							.rankOf(GameState.secondPick) == GameState.lastRank - 1)) {
				GameState.stepStreak++;
				int previousDirection = GameState.stepDirection;
				// Direction is 2 for ascending and 1 for descending. Changing direction after the
				// first step breaks the streak.
				GameState.stepDirection = GameState.lastRank == -1 ? 0
						: CardUtil.rankOf(GameState.secondPick) > GameState.lastRank ? 2
								: 1;
				if (GameState.stepStreak != 1
						&& GameState.stepDirection != previousDirection) {
					GameState.stepStreak = 0;
				}
			} else {
				GameState.stepStreak = 0;
				GameState.stepDirection = 0;
			}
			if (GameState.score == GameState.targetScore
					&& GameState.gameMode == 0 && !GameState.paused) {
				GameState.queueScreen(14);
			} else if (GameState.screenId != 13 && GameState.screenId != 11) {
				GameState.queueScreen(5);
			}
			if (rank == 0) {
				GameState.aceCount++;
				if (GameState.screenId == 9) {
					GameState.rankCounts2[suit]++;
				}
			}
			if (rank == 12) {
				GameState.kingCount++;
			}
			if (rank == 12
					&& (GameState.lastRank == 12 || GameState.kingStreak == 0)) {
				GameState.kingStreak++;
			} else {
				GameState.kingStreak = 0;
			}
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
			// The run is reset unless the rank continues strictly in the current direction, with a
			// king-to-ace or ace-to-king step counted as continuing.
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
			// Memory mode stores the rank of the first picked card, not of i1, because i1 is a
			// board index there.
			GameState.lastRank = GameState.screenId == 12 ? CardUtil
					.rankOf(GameState.memoryCards[GameState.curLine]) : rank;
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
			GameState.turnCounter = 0;
			GameState.hintCount = 0;
			GameState.comboCount = 0;
			GameState.flagA = false;
			if (GameState.startMode != 2) {
				GameState.stockDraws = 0;
			}
			switch (GameState.screenId) {
			case 0:
				GameState.specialFlag = false;
				return;
			case 3:
				GameState.cardsPlayed = 0;
				GameState.foundationRank = -1;
				return;
			case 4:
			case 7:
				GameState.cardsPlayed = 0;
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
		if (GameState.gameMode == 0 && !GameState.paused) {
			drawOverlays();
		}
	}

	/**
	 * Sums the saved ints of every unlocked group (a run stopping at the first locked one) and
	 * divides by 48; with all six groups holding 100 in each of eight entries this gives 4800 / 48
	 * = 100.
	 */
	public static int countLowCards() {
		int i = 0;
		// Stops at the first locked index, so groups past it are never counted even if they hold
		// data.
		for (int i1 = 0; i1 < 6 && !isLocked(i1); i1++) {
			for (int i2 = 0; i2 < 8; i2++) {
				i += getSavedInt(i1, i2);
			}
		}
		return i / 48;
	}

	public static final void processInput() {
		if (GameState.navigationActive) {
			if (GameState.currentScreen == 20) {
				GameState.prepareOptions();
			}
			switch (pollInputAction()) {
			case -1:
				break;
			case 0:
				GameState.applyOptions();
				GameState.save[1] = (byte) (1 - GameState.save[1]);
				saveProgress();
				refreshLabels();
				GameState.queueScreen(22);
				break;
			case 1:
				GameState.applyOptions();
				GameState.save[2] = (byte) (1 - GameState.save[2]);
				saveProgress();
				if (GameState.currentScreen == 20) {
					if (GameState.save[2] == 0) {
						GameState.setScreenCode(30, 0);
					} else {
						GameLogic.stopSound(0);
					}
				} else if (GameState.save[2] == 0) {
					GameState.setScreenCode(23, 1);
				} else {
					GameLogic.stopSound(0);
				}
				refreshLabels();
				break;
			case 2:
				GameState.save[3] = (byte) (1 - GameState.save[3]);
				saveProgress();
				refreshLabels();
				GameState.queueScreen(22);
				break;
			case 5:
				showScreen(20, -1);
				GameState.queueScreen(22);
				break;
			default:
				GameController.returnToMenu();
				break;
			}
		}
		if (GameState.selectionMade) {
			switch (GameState.selectedAction) {
			case -2:
				GameLogic.requestScreen(GameState.previousMenu(), true, true);
				break;
			case 4:
				GameLogic.requestScreen(31, true, true);
				return;
			case 6:
				GameState.returnScreen = GameState.currentScreen;
				GameLogic.requestScreen(14, true, true);
				return;
			default:
				break;
			}
		}
	}

	/**
	 * Overwrites the first existing record, or adds one if the store is empty and enumeration or
	 * setRecord throws. Only the first i1 bytes are written; any other failure is silently
	 * ignored.
	 */
	public static final void saveRecord(String s, byte[] bs, int i, int i1) {
		try {
			RecordStore store = RecordStore.openRecordStore(s, true);
			try {
				store.setRecord(store.enumerateRecords(null, null, false)
						.nextRecordId(), bs, 0, i1);
			} catch (Throwable e1) {
				store.addRecord(bs, 0, i1);
			}
			store.closeRecordStore();
		} catch (Throwable throwable) {
		}
	}

	/**
	 * Each HUD key toggles between an even normal frame and the odd pressed frame. The element is
	 * rewritten only when its pressed state changed.
	 */
	public static final void updateHud() {
		GameState.animateScene(GameState.hudScreen, GameState.frameDelta);
		GameState.pressedKey = -1;
		for (int i = 0; i < GameState.hudKeyCount; i++) {
			if (!GameState.hudKeyDisabled[i]) {
				boolean bool = false;
				if (GameState.hudKeyDown[i]) {
					if (GameState.wasTapped(GameState.hudKeyRects, i)) {
						bool = true;
						GameState.pressedKey = i;
						GameState.hudKeyDown[i] = false;
					} else if (GameState.isPointerReleased()
							|| !GameController.hitTest(GameState.hudKeyRects, i)) {
						GameState.hudKeyDown[i] = false;
						bool = true;
					}
				} else if (GameController.hitTest(GameState.hudKeyRects, i)) {
					GameState.hudKeyDown[i] = true;
					bool = true;
				}
				if (bool) {
					GameState.setDisplayMode(GameState.hudScreen,
							GameState.hudFirstElement + i);
					if (GameState.elemFrame != -1) {
						// The element stores its frame either in elemFrame or, when elemFrame is
						// -1, in elemAltFrame; the same parity rule applies to both.
						if (GameState.hudKeyDown[i] && GameState.elemFrame % 2 == 0) {
							GameState.elemFrame++;
						} else if (GameState.elemFrame % 2 != 0) {
							GameState.elemFrame--;
						}
					} else if (GameState.hudKeyDown[i]
							&& GameState.elemAltFrame % 2 == 0) {
						GameState.elemAltFrame++;
					} else if (GameState.elemAltFrame % 2 != 0) {
						GameState.elemAltFrame--;
					}
					GameState.storeElement(GameState.hudScreen,
							GameState.hudFirstElement + i);
				}
			}
		}
	}

	public static final void loadScreenAssets(int i) {
		switch (i) {
		case 0:
			GameState.images[i] = GameState.images[1];
			return;
		case 1:
			GameState.images[i] = GameState.createLayer(7, i, true, true);
			GameState.images[i].setTiles((short[]) GameState.loadObject(3));
			GameState.images[i].drawRect(0, 0, 9, -1);
			GameState.images[i].drawRect(0, 39, 40, -1);
			return;
		case 2:
			GameState.images[i] = GameState.createLayer(2, i, true, true);
			GameState.sprites[4] = new SoundPlayer(GameState.images[i], 0, 0);
			return;
		case 3:
			GameState.images[i] = GameState.createLayer(15, i, true, true);
			GameState.sprites[25] = new SoundPlayer(GameState.images[i], 0, 0);
			return;
		case 4:
			GameState.images[i] = GameState.createLayer(17, i, true, true);
			return;
		case 5:
			// Images 5, 6 and 7 share one layer; unloadScreen(5) releases 6 and 7 together with
			// it.
			GameState.images[7] = GameState.images[6] = GameState.images[i] = GameState
					.createLayer(0, i, true, true);
			GameState.images[i].setFrames(0, GameState.loadBlock(6));
			GameState.images[i].setFrames(1, GameState.loadBlock(7));
			GameState.sprites[9] = new SoundPlayer(GameState.images[i], 0, 0);
			GameState.sprites[10] = new SoundPlayer(GameState.images[i], 0, 0);
			GameState.sprites[11] = new SoundPlayer(GameState.images[i], 0, 0);
			GameState.sprites[11].setAnimation(5, -1);
			return;
		case 6:
			if (GameState.save[451] == 0 && !GameState.customDeck) {
				GameState.images[6] = GameState.images[7];
				GameState.images[i].setFrames(0, GameState.loadBlock(6));
				GameState.images[i].setFrames(1, GameState.loadBlock(7));
				return;
			}
			break;
		case 8:
			GameState.images[i] = GameState.createLayer(23, i, true, true);
			return;
		case 9:
			GameState.images[i] = GameState.createLayer(9, i, true, true);
			GameState.images[i].drawRect(0, 0, 1, -1);
			GameState.images[i].drawRect(1, 0, 1, -1);
			GameState.sprites[2] = new SoundPlayer(GameState.images[i], 0, 0);
			return;
		case 10: {
			GameState.images[i] = GameState.createLayer(2, i, true, true);
			int slot = GameState.slotIndex;
			switch (GameState.save[11]) {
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
			GameState.images[i].setVariant(slot);
			if (GameState.screenId == 15) {
				GameState.setSlotState(38, 0, slot);
				return;
			}
			GameState.setSlotState(37, 1, slot);
			GameState.setSlotState(37, 0, slot);
			return;
		}
		case 11:
			GameState.images[i] = GameState.createLayer(14, i, true, true);
			GameState.images[i].drawRect(0, 0, 1, -1);
			GameState.sprites[27] = new SoundPlayer(GameState.images[i], 0, 0);
			return;
		case 12:
			GameState.images[i] = GameState.createLayer(4, i, true, true);
			return;
		case 13:
			GameState.images[i] = GameState.createLayer(16, i, true, true);
			GameState.sprites[15] = new SoundPlayer(GameState.images[i], 0, 0);
			return;
		case 14:
			GameState.images[i] = GameState.createLayer(6, i, true, true);
			return;
		case 15:
			if (GameState.gameMode == 0) {
				GameState.images[i] = GameState.createLayer(5, i, true, true);
				return;
			}
			break;
		case 16:
			GameState.images[i] = GameState.createLayer(10, i, true, true);
			GameState.images[i].drawRect(0, 0, 4, -1);
			GameState.sprites[7] = new SoundPlayer(GameState.images[i], 0, 0);
			return;
		case 17:
			GameState.images[i] = GameState.createLayer(18, i, true, true);
			return;
		case 18:
			GameState.images[i] = GameState.createLayer(19, i, true, true);
			return;
		case 19:
			GameState.images[i] = GameState.createLayer(20, i, true, true);
			GameState.sprites[28] = new SoundPlayer(GameState.images[i], 0, 0);
			GameState.sprites[28].setAnimation(0, -1);
			GameState.sprites[29] = new SoundPlayer(GameState.images[i], 0, 0);
			GameState.sprites[29].setAnimation(1, -1);
			return;
		case 21:
			GameState.images[i] = GameState.createLayer(22, i, true, true);
			return;
		case 22:
			GameState.images[i] = GameState.createLayer(9, i, true, true);
			return;
		case 25:
			GameState.images[i] = GameState.createLayer(10, i, true, true);
			return;
		case 26:
			GameState.images[i] = GameState.createLayer(16, i, true, true);
			return;
		case 28:
			GameState.images[i] = GameState.createLayer(13, i, true, true);
			GameState.sprites[0] = new SoundPlayer(GameState.images[i], 64, 80);
			GameState.sprites[0].setAnimation(0, 1);
			return;
		case 29:
			GameState.images[i] = GameState.images[1];
			return;
		case 30:
			GameState.images[i] = GameState.createLayer(0, i, true, true);
			GameState.sprites[12] = new SoundPlayer(GameState.images[i], 0, 0);
			return;
		case 32:
			GameState.images[i] = GameState.createLayer(
					GameState.randomBackdrop(), i, true, true);
			return;
		case 36:
			if (CardUtil.isAdjacentSlot(0, true)) {
				GameState.images[37 + GameState.slotIndex] = GameState.images[43];
				return;
			}
			break;
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
			GameState.images[i] = GameState.images[43];
			return;
		case 43:
			GameState.images[i] = GameState.createLayer(21, i, false, false);
			return;
		case 44:
			GameState.images[i] = GameState.createLayer(12, i, true, true);
			return;
		case 46:
			GameState.images[i] = GameState.createLayer(
					0 + GameState.slotIndex, i, true, true);
			return;
		case 47:
			GameState.images[i] = GameState.createLayer(13, i, true, true);
			return;
		case 48:
			GameState.images[i] = GameState.createLayer(7, i, true, true);
			GameState.sprites[14] = new SoundPlayer(GameState.images[i], 0, 0);
			return;
		case 49:
			GameState.images[i] = GameState.createLayer(0, i, true, true);
			return;
		case 52:
			GameState.images[i] = GameState.createLayer(0, i, true, true);
			return;
		case 56:
			GameState.images[i] = null;
			return;
		case 59:
			GameState.images[i] = GameState.createLayer(1, i, true, true);
			return;
		case 60:
			GameState.images[i] = GameState.createLayer(
					6 + GameState.slotIndex, i, true, true);
			return;
		case 62:
			GameState.loadTable();
			return;
		case 63:
			GameState.layoutData = (byte[]) GameState.loadObject(18);
			GameState.layoutExtra = (byte[]) GameState.loadObject(17);
			return;
		case 64:
			GameState.betLevels = (short[][]) GameState
					.loadObject(68 + GameState.slotIndex);
			return;
		case 65:
			GameState.costTable = (byte[][]) GameState.loadObject(79);
			return;
		case 67:
			GameState.levelTable = (byte[][]) GameState.loadObject(19);
			return;
		case 68: {
			GameState.scriptPos++;
			GameState.scriptCount++;
			short s;
			if ((s = GameState.scriptData[GameState.scriptPos]) != -1) {
				int i1;
				// Script values are stored offset by 200; e.g. a count entry of 203 means three
				// records follow. An entry of 31 is shifted by the current slot index.
				short[] ss = new short[i1 = s - 200];
				for (int i2 = 0; i2 < i1; i2++) {
					GameState.scriptPos++;
					GameState.scriptCount++;
					ss[i2] = (short) (GameState.scriptData[GameState.scriptPos] - 200);
					if (ss[i2] == 31) {
						ss[i2] += GameState.slotIndex;
					}
				}
				GameLogic.saveRecords(ss);
				return;
			}
			GameState.endScript();
			break;
		}
		case 69:
			GameState.dayTable = (short[][]) GameState.loadObject(74);
			GameState.dayBlock = GameState.loadBlock(66);
			GameState.dayRanges = (short[][]) GameState.loadObject(80);
			GameState.dayStats = (short[]) GameState.loadObject(67);
			return;
		case 72: {
			byte[] bs;
			if ((bs = GameState.readRecord("pso")) != null
					&& bs.length == GameState.saveSize) {
				// A stored save is used only when its length matches saveSize exactly; any other
				// length leads to a full reset.
				GameState.save = bs;
			} else {
				GameState.save = new byte[GameState.saveSize];
				resetProgress();
			}
			// Offset 1 is forced to 1 on every load, whatever was stored.
			GameState.save[1] = 1;
			GameState.credits = GameLogic.readIntLe(1216);
			byte[] bs1;
			if ((bs1 = GameState.readRecord("Achievements")) != null
					&& bs1.length == GameState.achievementSize) {
				GameState.achievementData = bs1;
			} else {
				GameState.achievementData = new byte[GameState.achievementSize];
				CardUtil.resetAchievements();
			}
			try {
				GameState.loadPackEntries("/2", 1, 2);
			} catch (Throwable throwable1) {
			}
			GameState.viewMonth = GameState.currentMonth;
			GameState.viewYear = GameState.currentYear;
			GameState.viewDay = GameState.currentDay;
			GameState.textArg = GameState.text(10);
			GameState.initTexts();
			GameState.messageLines = new String[4];
			GameState.popupShown = new boolean[4];
			GameState.popupClosing = new boolean[4];
			GameState.popupAnimating = new boolean[4];
			GameState.popupPending = new boolean[4];
			GameState.overlayRect = new short[4];
			GameState.popupHead = 0;
			GameState.phase = 0;
			GameState.popupSelected = -1;
			GameState.popupState = 0;
			GameState.popupLocked = false;
			GameState.overlayVisible = false;
			GameLogic.loadAchievements();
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
			if (GameState.gameMode == 0) {
				GameState.labelTable = GameState.loadBlock(49 + GameState.screenId);
				GameState.betTable = (byte[]) GameState.loadObject(75);
				if (GameState.screenId < 12) {
					GameState.boardBlock = GameState.loadBlock(36 + GameState.screenId);
					GameState.boardTable = (int[][]) GameState.loadObject(48);
					return;
				}
				if (GameState.screenId <= 13) {
					GameState.effectPath = ((short[][]) GameState.loadObject(77))[GameState.screenId - 12];
					return;
				}
				break;
			}
			GameState.effectPath = (short[]) GameState.loadObject(76);
			return;
		default:
			break;
		}
	}

	/**
	 * An empty slot accepts only an ace (rank 0) whose getBitField equals the slot index.
	 * Otherwise the card must match the top card's getBitField and be exactly one rank higher.
	 */
	public static final boolean isValidMove(int i, int i1) {
		if (i1 == -1) {
			return false;
		}
		int count;
		if ((count = countCards(GameState.slotCards[i])) == 0) {
			if (CardUtil.rankOf(i1) == 0
					&& GameController.getBitField(i1) == i) {
				return true;
			}
			return false;
		}
		if (GameController.getBitField(i1) == GameController
				.getBitField(GameState.slotCards[i][count - 1])
				&& CardUtil.rankOf(i1)
						- CardUtil.rankOf(GameState.slotCards[i][count - 1]) == 1) {
			return true;
		}
		return false;
	}

	public static final boolean isTutorialStep(int i) {
		if (GameState.isKeyDown(19) && !GameState.hudKeyDisabled[i]
				&& !GameState.paused) {
			GameState.pressedKey = 0;
		} else if (GameState.isKeyDown(16) && !GameState.paused) {
			GameState.pressedKey = 2;
		} else if (GameState.paused) {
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
	 * activePile; pile A is checked before pile B.
	 */
	public static int findPlayableCard(short[] ss) {
		for (int i = 0; i < ss.length; i++) {
			if (ss[i] != -1) {
				if (isAdjacentRank(GameState.pileTopA, ss[i])) {
					GameState.activePile = 0;
					return i;
				}
				if (isAdjacentRank(GameState.pileTopB, ss[i])) {
					GameState.activePile = 1;
					return i;
				}
			}
		}
		return -1;
	}

	public static final void unloadScreen(int i) {
		if (i == 74) {
			GameState.labelTable = null;
			GameState.betTable = null;
			GameState.effectPath = null;
			GameState.boardBlock = null;
			GameState.freeArray(GameState.boardTable);
			GameState.boardTable = null;
		}
		if (i == 68) {
			GameState.clearScript();
		} else if (i < 62 && GameState.images[i] != null) {
			for (int i1 = 0; i1 < GameState.sprites.length; i1++) {
				if (GameState.sprites[i1] != null
						&& GameState.sprites[i1].getImage() == GameState.images[i]) {
					GameState.sprites[i1] = null;
				}
			}
			if (i == 5) {
				GameState.images[6].release();
				GameState.images[7].release();
				GameState.images[6] = null;
				GameState.images[7] = null;
			}
			GameState.images[i].release();
			GameState.images[i] = null;
		}
		GameState.freeTemp();
	}

	public static final void releaseResources() {
		GameState.stopAll();
		GameState.cachedImage = null;
		GameState.cachedBuffer = null;
	}

	public static final void updateState() {
		switch (GameState.introStep) {
		case 0:
			GameState.introTicks++;
			GameState.busy = true;
			if (GameState.introTicks <= 1) {
				GameState.resetBoard();
				GameState.clearSelection();
				GameController.setSlotState(2, false);
				GameController.setSlotState(1, false);
				GameController.setSlotState(0, false);
				if (GameState.state == 82) {
					GameState.state = 63;
					GameState.nextState = 63;
				}
				if (GameState.gameMode == 0 && !GameState.paused) {
					GameState.startTimer();
					GameState.resetScores();
					GameState.prepareDeal();
				}
				// wantMenu is true when state is 62. A timed run whose time is already out jumps
				// straight to step 3.
				if (!(GameState.wantMenu = GameState.state == 62)) {
					if (GameState.gameMode != 0) {
						if (GameState.hasTimer && GameState.timeLeft <= 0) {
							showMessage(GameState.text(154), 32, false, false, 20);
							GameState.introStep = 3;
							return;
						}
					} else if (!GameState.hasTimer) {
						GameState.nextState = GameState.state = GameState.canDeal ? 62
								: GameState.state;
					}
				}
				GameState.wantMenu = GameState.wantMenu
						|| GameState.gameMode == 0 && GameState.canDeal
						&& !GameState.hasTimer;
			}
			// The intro runs for 44 ticks before moving to the next step.
			if (GameState.introTicks < 44) {
				return;
			}
			GameState.busy = false;
			break;
		case 1:
			if (GameState.isLoading()) {
				return;
			}
			if (GameState.currentMusic != 9) {
				CardUtil.playSound(9);
			}
			setScreenNumber(GameState.wantMenu ? 2 : 4, false, true);
			GameState.setScreenCode(GameState.wantMenu ? 25 : 26, 1);
			break;
		case 2:
			if (GameState.wantMenu && isCooldownOver(18)) {
				GameState.introDelay = 0;
			}
			if (GameState.anyKeyPressed && isCooldownOver(20)) {
				GameState.introDelay = 0;
				break;
			}
			return;
		case 3:
			GameState.fadeLevel = 32;
			if (GameState.gameMode != 0) {
				showScreen(GameState.state == 63 ? 5 : 4, 3);
			} else {
				if (GameState.endMessage != null) {
					GameLogic.showDialog(GameState.endMessage, false,
							GameState.currentScreen, false, false, 0, false, true);
				}
				GameLogic.showDialog(CardUtil.getSummaryText(), false, 36,
						false, true, 0, false, false);
				GameState.finishGame();
			}
			if (GameState.introTicks >= 44) {
				GameState.introTicks = 0;
			}
			GameState.busy = false;
			break;
		default:
			break;
		}
		GameState.introStep++;
	}

	public static final boolean checkLineAt(int i, int i1, int i2) {
		int i3 = GameState.elementX(i) + (GameState.elementWidth(i) >> 1);
		int i4 = GameState.elementY(i) + (GameState.elementHeight(i) >> 1);
		GameState.setDisplayMode(44, i2);
		int i5 = 0;
		int i6 = 0;
		if (GameState.elemType == 1) {
			i6 = GameState.elemH;
			i5 = GameState.elemW;
		} else if (GameState.elemType == 0) {
			i6 = GameState.images[GameState.elemImage]
					.getHeightOf(GameState.elemFrame);
			i5 = GameState.images[GameState.elemImage]
					.getWidthOf(GameState.elemFrame);
		}
		return isInside(i3, i4, GameState.elemX, GameState.elemY, i5, i6);
	}

	public static void drawStack(Graphics graphics, short[] ss, int i, int i1,
			boolean z, boolean z1, boolean z2, int i2) {
		GameState.setDisplayMode(44, i1);
		int x = GameState.elemX;
		int y = GameState.elemY;
		if (ss[0] != -1) {
			int count = countCards(ss);
			GameState.images[5].setClip(-1);
			boolean faceUp = isFaceUp(ss[count - 1]);
			CardUtil.drawStackCards(x, y, count, faceUp ? 62 : 63, false);
			if (!faceUp) {
				GameState.images[5].draw(graphics, 63, GameState.stackTopX,
						GameState.stackTopY, 0);
				return;
			}
			drawCard(graphics, ss[count - 1], GameState.stackTopX,
					GameState.stackTopY, false, false, true);
		} else {
			GameState.images[5].setClip(-1);
			GameState.images[5].draw(graphics, 61, x, y, 0);
		}
	}

	public static void buildMenu() {
		GameState.images[1].drawRect(0, 10, 35, -1);
		GameState.cursorPos = -1;
		GameState.setLabel(23, 12, GameController.formatNumber(
				GameState.credits, true), 0);
		GameState.levelStats = new byte[8];
		GameLogic.loadLevelStats();
		int i = 0;
		for (int i1 = 0; i1 < 8 && GameState.levelStats[i1] != -1; i1++) {
			i++;
		}
		GameController.showSprite(-1, 29, 0,
				GameState.images[9].getHeightOf(0) >> 1, 17, i, true);
		int i1 = 0;
		for (int i2 = 0; i2 < 8; i2++) {
			GameState.setElementFrame(23, i1,
					(GameState.levelTable[GameState.slotIndex][i2] << 1)
							+ (GameState.levelStats[i2] == 100 ? 34 : 0));
			int i3;
			if (GameState.levelStats[i2] == -1) {
				i3 = 1;
			} else {
				i3 = 0;
			}
			GameState.setSlotState(23, i1, i3);
			i1++;
		}
		GameState.levelRangeStart = GameState.levelTable[GameState.slotIndex][8];
		GameState.levelRangeEnd = GameState.levelTable[GameState.slotIndex][9];
		GameLogic.setCursor(23, 0, false, true);
		byte savedLevel = GameState.save[5 + GameState.slotIndex];
		int i2;
		if (!GameLogic.isFlagSet(GameState.slotIndex, savedLevel)) {
			i2 = savedLevel;
		} else {
			int i3 = 0;
			for (int i4 = 0; i4 < 8
					&& GameLogic.isFlagSet(GameState.slotIndex, i4); i4++) {
				i3++;
			}
			i2 = i3 < 8 ? i3 : 0;
		}
		setCurrentCard(i2);
		GameState.hudVisible = false;
		GameLogic.refreshMenu();
		CardUtil.playSound(5);
		setScreenNumber(0, false, true);
		GameState.setScreenCode(31 + GameState.slotIndex, 1);
		GameState.save[39] = (byte) GameState.slotIndex;
	}

	public static int countRemaining() {
		// Takes the next card from the top of column moveStep, skipping cards already dragged. It
		// returns -1 when the column runs out or the card is face down.
		int i = GameState.cellLen(GameState.moveStep) - 1
				- GameState.draggedCount;
		new StringBuffer().append("current card num in stack: ").append(
				countCards(GameState.cells[GameState.moveStep]));
		if (i < 0) {
			return -1;
		}
		short s;
		if (!isFaceUp(s = GameState.cells[GameState.moveStep][i])) {
			return -1;
		}
		GameState.draggedCards[GameState.draggedCount++] = (short) s;
		new StringBuffer().append("current card num in stack: ").append(
				countCards(GameState.cells[GameState.moveStep])).append(
				", m_nLastDraggedCardIndex: ").append(GameState.draggedCount);
		GameState.lastDraggedIndex = GameState.draggedCount;
		return s;
	}

	/**
	 * Diary layout: byte 0 holds the length, 6 skipped bytes follow, then a game count and 3-byte
	 * records of game id, wins and played. An existing record is updated in place; otherwise a new
	 * record is appended after recordSize and the header is rewritten.
	 */
	public static void saveDiaryEntry(int i, boolean z) {
		ensureDiaryRecord();
		new StringBuffer().append("setDiaryGameInfo(").append(i).append(", ")
				.append(z).append(") ").append(GameState.text(i + 41));
		GameLogic.setReadStream(GameState.diaryData, 0);
		byte recordSize = GameLogic.readByte();
		skipBytes(6);
		int gameCount = GameLogic.readByte();
		for (int i1 = 0; i1 < gameCount; i1++) {
			if (GameLogic.readByte() == i) {
				GameLogic.setWriteStream(GameState.diaryData,
						GameState.streamPos);
				int wins = GameLogic.readByte();
				int played = GameLogic.readByte();
				if (z) {
					wins++;
					GameLogic.writeByte(wins);
				} else {
					GameController.skipWrite(1);
				}
				played++;
				GameLogic.writeByte(played);
				GameLogic.loadDrRecord();
				GameLogic.loadGameData(true, false);
				return;
			}
			skipBytes(2);
		}
		GameLogic.setWriteStream(GameState.diaryData, recordSize + 1);
		GameLogic.writeByte(i);
		GameLogic.writeByte(z ? 1 : 0);
		GameLogic.writeByte(1);
		gameCount++;
		int i1 = GameState.writePos - 1;
		GameLogic.setWriteStream(GameState.diaryData, 0);
		GameLogic.writeByte(i1);
		GameController.skipWrite(6);
		GameLogic.writeByte(gameCount);
		GameLogic.loadDrRecord();
		GameLogic.loadGameData(true, false);
	}

	/**
	 * Each game owns a 16-bit achievement word at offset 2 * game in achievementData.
	 */
	public static final boolean checkFlag(int i, int i1) {
		short bits;
		if (((bits = GameState.readShortAt(GameState.achievementData, i << 1)) & 1 << i1) != 0) {
			return true;
		}
		return false;
	}

	public static final int getHudWidth() {
		return GameState.images[5].getWidthOf(0);
	}

	public static void writeBooleanArray(boolean[] zs) {
		if (zs == null || zs.length == 0) {
			GameLogic.writeShort(-1);
			return;
		}
		new StringBuffer().append("Write stack. Size = ").append(zs.length);
		GameLogic.writeShort(zs.length);
		for (int i = 0; i < zs.length; i++) {
			GameLogic.writeByte(zs[i] ? 1 : 0);
		}
	}

	public static void setScreen(int slot) {
		GameState.queueScreen(9);
		int previousSlot = GameState.slotIndex;
		GameState.slotIndex = slot;
		GameState.setDisplayMode(6, 3 + GameState.slotIndex);
		GameState.travelState = 1;
		GameState.travelStep = 0;
		int newSlot = GameState.slotIndex;
		int i = previousSlot;
		if (previousSlot != -1 && newSlot != -1) {
			GameState.setDisplayMode(6, i + 3);
			GameState.fromX = GameState.elemX;
			GameState.fromY = GameState.elemY;
			GameState.setDisplayMode(6, newSlot + 3);
			GameState.toX = GameState.elemX;
			GameState.toY = GameState.elemY;
			GameState.travelProgress = 0;
			// travelSteps is the straight-line distance divided by 20; e.g. a move of 60 by 80
			// pixels gives 100 / 20 = 5 steps.
			GameState.travelSteps = GameState.sqrt((GameState.fromX - GameState.toX)
					* (GameState.fromX - GameState.toX)
					+ (GameState.fromY - GameState.toY)
					* (GameState.fromY - GameState.toY)) / 20;
			GameLogic.stepAnimation();
			int dy = GameState.abs(GameState.fromY - GameState.toY);
			int dx;
			// A slope ratio under 200 percent marks a diagonal; otherwise the dominant axis
			// decides the frame.
			int i1 = (dx = GameState.abs(GameState.fromX - GameState.toX)) != 0 ? dy
					* 100 / dx < 200 ? 1 : 0 : 0;
			int i2 = dy != 0 ? dx * 100 / dy < 200 ? 1 : 0 : 0;
			// Pick one of eight travel directions from the slope between the two slots.
			int i3;
			if (GameState.toX > GameState.fromX) {
				if (GameState.toY < GameState.fromY) {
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
			} else if (GameState.toY > GameState.fromY) {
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
			GameState.sprites[4].setFrame(i3, -1, true);
			GameState.setImageFrame(GameState.images[2].getFrameOf(i3, 0));
		}
		GameLogic.resetStats();
		updateTimer();
		GameController.setScrollOffsets(true,
				slot > GameState.save[32] ? -1 : 6, 8);
	}

	public static void showHint() {
		if (!GameState.hintShown) {
			String s = GameState.text(150);
			String s1;
			String s2;
			String s3 = replaceFirst(
					s2 = replaceFirst(s1 = GameState
							.text(661 + GameState.pickedSlot), "%sn",
							new StringBuffer().append("").append(
									GameState.text(41 + GameState.pickedType))
									.toString()), "%sc",
					new StringBuffer().append("").append(GameState.betCounter)
							.toString());
			String s4;
			GameState.showPopup(s4 = replaceFirst(s, "%s", new StringBuffer()
					.append("").append(s3).toString()), false, 45, false, true,
					6, false, false, false, 6, true);
			GameState.hintShown = true;
			return;
		}
		GameLogic.showDialog(GameState.text(151), false, 17, true, true, 6,
				false, false);
	}

	/**
	 * A count of -1 means the grid was null or empty when written.
	 */
	public static short[][] readCardGrid() {
		short count;
		if ((count = GameLogic.readShort()) == -1) {
			return null;
		}
		short[][] ss = new short[count][];
		for (int i = 0; i < count; i++) {
			ss[i] = GameController.readShortArray();
		}
		return ss;
	}

	public static final void saveProgress() {
		GameState.writeRecord("pso", GameState.save);
	}

	public static final void resetProgress() {
		for (int i = 0; i < GameState.save.length; i++) {
			if (i != 13 && i != 1 && i != 2) {
				GameState.save[i] = 0;
			}
		}
		GameState.credits = 10000;
		CardUtil.writeSaveInt(1216, GameState.credits);
		saveProgress();
	}

	public static final void setScreenNumber(int i, boolean z, boolean z1) {
		GameState.sprites[12].setFrame(i, z ? -1 : 1, z1);
	}

	public static void checkBackInput() {
		if (GameState.isPointerReleased() || GameState.isKeyDown(5)) {
			GameState.queueScreen(22);
			GameLogic.requestScreen(15, true, true);
		}
	}

	public static final void initGame() {
		loadScreenAssets(22);
		loadScreenAssets(43);
		GameState.lineBuffers = new StringBuffer[20];
		GameState.shadowBuffers = new StringBuffer[20];
		GameState.lineFlags = new byte[20];
		for (int i = 0; i < 20; i++) {
			GameState.lineBuffers[i] = new StringBuffer();
			GameState.lineBuffers[i].setLength(0);
			GameState.shadowBuffers[i] = new StringBuffer();
			GameState.shadowBuffers[i].setLength(0);
		}
		GameState.loadTextPack("/EN", 0);
		LicenseCheck.check(GloftPSO3.licenseCode, GloftPSO3.licenseUrl, 128,
				160);
	}

	public static void markUnlocked() {
		GameState.save[28] = 1;
		saveProgress();
	}

	public static final void setDisplayDirect(int i) {
		GameState.nextState = i;
	}

	public static final int getHudValue() {
		return GameState.images[5].getHeightOf(0);
	}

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
		if ((GameState.diaryRecord = GameState.readRecord("dr")) == null) {
			GameLogic.setWriteStream(GameState.diaryRecord = new byte[1000], 0);
			GameController.skipWrite(2);
			GameLogic.writeShort(1);
			GameLogic.writeByte(7);
			// Date packed as year << 16 | month << 12 | day.
			GameLogic.writeInt(GameState.currentYear - 1 << 16
					| GameState.currentMonth << 12 | GameState.currentDay);
			GameLogic.writeShort(229);
			GameLogic.writeByte(0);
			int i = GameState.writePos - 2;
			GameLogic.setWriteStream(GameState.diaryRecord, 0);
			GameLogic.writeShort(i);
		}
	}

	public static final void handleMenuAction(int i) {
		GameState.clearInput();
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
			GameController.setScrollOffsets(true, -1, 8);
			return;
		case 27:
		case 52:
		case 54:
		case 57:
			GameController.setScrollOffsets(true, 6, 8);
			return;
		case 36:
		case 40:
			GameController.setScrollOffsets(true, -1, -1);
			return;
		case 38:
			if (GameState.tutorialDone > 0
					&& GameState.tutorialDone == GameState.tutorialEnd) {
				GameController.setScrollOffsets(true, 0, 8);
				return;
			}
			if (GameState.tutorialArr != null
					&& GameState.tutorialPtr + GameState.tutorialSpan >= GameState.tutorialArr.length - 1) {
				GameController.setScrollOffsets(true, -1, -1);
				return;
			}
			GameController.setScrollOffsets(true, -1, 8);
			return;
		case 46:
			GameController.setScrollOffsets(true, -1, -1);
			return;
		case 58:
			GameController.setScrollOffsets(true, 0, -1);
			return;
		default:
			GameController.setScrollOffsets(false, -1, -1);
			return;
		}
	}

	public static void setDrawRect(int i, int i1, int i2, int i3) {
		GameState.setDisplayMode(i, i2 + 0);
		GameState.applyRect(i2, GameState.elemX, GameState.elemY,
				GameState.elemW, GameState.elemH);
		GameController.linkElement(i2, i3);
	}

	/**
	 * Returns a new array with ss followed by ss1; neither input may be null.
	 */
	public static final short[] concat(short[] ss, short[] ss1) {
		short[] ss2 = new short[ss.length + ss1.length];
		System.arraycopy(ss, 0, ss2, 0, ss.length);
		System.arraycopy(ss1, 0, ss2, ss.length, ss1.length);
		return ss2;
	}

	public static int sumScores() {
		int i = 0;
		for (int i1 = 0; i1 < 6 && !isLocked(i1); i1++) {
			i += GameState.countCompleted(i1);
		}
		return i;
	}

	public static final void writeSixInts(int i, int i1, int i2, int i3, int i4,
			int i5) {
		GameController.enqueueEvent(i5);
		GameController.enqueueEvent(i4);
		GameController.enqueueEvent(i3);
		GameController.enqueueEvent(i2);
		GameController.enqueueEvent(i1);
		GameController.enqueueEvent(i);
		GameController.enqueueEvent(-119);
		GameState.refreshCredits();
	}

	public static final void handleCheatInput() {
		if (GameState.navigationActive) {
			switch (pollInputAction()) {
			case -1:
				break;
			case 0:
				GameState.credits += 10000;
				CardUtil.writeSaveInt(1216, GameState.credits);
				resetSelection();
				showMessage(new StringBuffer().append("Now you have: ")
						.append(GameController.formatNumber(GameState.credits,
								true)).toString(), 14, true, true, -1);
				break;
			case 1: {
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
				if ((completed = GameState.countCompleted(i1)) < 8) {
					setFlag(i1, completed);
					if ((i2 = GameState.countCompleted(i1)) >= 4) {
						GameController.incrementCounter(i1);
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
				GameState.save[30] = 6;
				GameState.save[32] = 6;
				GameState.save[31] |= 0xff;
				GameState.unlockAll();
				saveProgress();
				resetSelection();
				showMessage("All Unlocked", 14, true, true, -1);
				break;
			case 3: {
				GameState.score = GameState.scoreMax;
				onCardPlaced(-1, -1);
				showMessage("You win!", 14, true, true, -1);
				int i = 62;
				GameState.nextState = 62;
				break;
			}
			case 4:
				GameState.contextState = 4;
				GameState.contextDone = true;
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
				GameController.returnToMenu();
				break;
			}
		}
		if (GameState.selectionMade) {
			switch (GameState.selectedAction) {
			case -2:
				GameLogic.requestScreen(GameState.returnScreen, true, true);
				break;
			default:
				break;
			}
		}
	}

	public static final int readShortCard(short[] ss) {
		return GameState.findPlayable(ss);
	}

	public static final void runAction(int i) {
		GameState.actionFlag = 1;
		switch (i) {
		case 10:
			unloadScreen(28);
			return;
		case 11:
			GameState.scriptData = null;
			return;
		case 12:
			GameState.images[52] = null;
			return;
		case 13:
			return;
		case 14:
			return;
		case 15:
			GameState.closeDialog();
			return;
		case 17:
			GameState.closePopup();
			GameState.hudVisible = false;
			return;
		case 18:
			if (!hasUnlockBit(GameState.slotIndex)) {
				int slot = GameState.slotIndex;
				GameState.save[31] |= 1 << slot;
				saveProgress();
			}
			return;
		case 19:
			GameState.closePopup();
			GameState.resetMenu();
			GameState.menuOpen = false;
			for (int i1 = 0; i1 < GameState.menuItems.length; i1++) {
				GameState.setSlotVisible(5, GameState.menuItems[i1], true);
			}
			GameState.setSlotVisible(5, 20, false);
			return;
		case 20:
			GameState.enterGame();
			return;
		case 22:
			return;
		case 24:
			if (GameState.selectedAction == 0 || GameState.selectedAction == -2) {
				GameState.applySelection();
				CardUtil.playSound(GameState.menuSound);
			}
			return;
		case 25:
			return;
		case 26:
			GameState.closeShop();
			return;
		case 27:
			if (GameState.images[12] != null) {
				unloadScreen(12);
			}
			return;
		case 28:
			return;
		case 30:
			GameState.closeStats();
			return;
		case 31:
			GameLogic.stopSound(0);
			CardUtil.playSound(14);
			GameState.touchZones = null;
			GameState.zoneLabels = null;
			return;
		case 32:
			GameController.resetGame();
			return;
		case 33:
			GameState.messageKeys = null;
			GameState.messageText = null;
			if (GameState.restartPending) {
				GameState.restartPending = false;
				GameState.clearSelection();
				GameState.overlayVisible = false;
				CardUtil.playSound(9);
				int i1 = 63;
				GameState.nextState = 63;
			}
			return;
		case 34:
			GameState.closeHelp();
			return;
		case 35:
			CardUtil.playSound(GameState.returnSound);
			GameState.touchZones = GameState.savedZones;
			GameState.savedZones = null;
			return;
		case 36:
			if (!GameState.skipReset) {
				GameController.resetGame();
				break;
			}
			GameState.skipReset = false;
			return;
		case 38:
			if (!GameState.paused) {
				GameState.finishTutorial();
				if (GameState.helpMode) {
					break;
				}
				GameController.resetGame();
				initHud(GameState.savedHudScreen, GameState.savedHudFirst,
						GameState.savedHudBase, GameState.savedHudCount);
			}
			CardUtil.playSound(2);
			return;
		case 40:
			if (!GameState.isPlayable(GameState.screenId) || GameState.paused) {
				GameState.hudVisible = false;
			}
			CardUtil.playSound(GameState.closeSound);
			GameState.soundWasOn = GameState.soundOn;
			return;
		case 41:
			onTick();
			return;
		case 46:
			return;
		case 47:
			GameState.closeAbout();
			return;
		case 49:
			GameState.closeCredits();
			break;
		case 50:
			return;
		case 51:
			GameLogic.loadMainRecord();
			GameLogic.loadDrRecord();
			GameState.reloadDiary();
			GameState.closeLayer(12);
			return;
		case 52:
			GameState.closeBet();
			return;
		case 53:
			GameState.closeBank();
			return;
		case 54:
			GameState.resetMenu();
			return;
		case 55:
			GameState.closeLayer(15);
			GameState.freeBlocks(GameState.spriteMasks);
			GameState.spriteMasks = null;
			return;
		case 57:
			GameState.gridRects = null;
			GameState.gridActive = false;
			GameController.returnToMenu();
			return;
		default:
			break;
		}
	}

	public static void drawCards() {
		if (GameState.gridRects == null) {
			return;
		}
		int i = 0;
		GameState.gridCol = GameState.gridStartCol;
		for (int i1 = 0; i1 < GameState.gridCount; i1++) {
			int i2 = GameState.gridCol * 18 + GameState.gridX;
			int i3 = i * 18 + GameState.gridY;
			GameLogic.putFourShorts(GameState.gridRects, i1 << 2, i2
					- GameState.gridOffsetX, i3 - GameState.gridOffsetY,
					GameState.gridCellW, GameState.gridCellH);
			if (++GameState.gridCol == 7) {
				i++;
				GameState.gridCol = 0;
			}
		}
	}

	public static void skipBytes(int i) {
		GameState.streamPos += i;
	}

	public static void setCurrentCard(int cursorPos) {
		GameState.cursorPos = cursorPos;
		GameState.cursorDirty = true;
		if (GameState.currentScreen != 19) {
			GameLogic.updateListItems();
		}
	}

	public static final int getNextScore() {
		// boardTable has six rows per tableRow, one for each slot; each bet level takes two
		// columns, and the second of them holds this value.
		return GameState.boardTable[GameState.tableRow * 6 + GameState.slotIndex][(GameState.betLevel << 1) + 1];
	}

	/**
	 * Swaps each position with a random one in [0, length). This runs only while not paused, so a
	 * paused game keeps its deal order.
	 */
	public static final void shuffle(short[] ss) {
		if (!GameState.paused) {
			int length = ss.length;
			for (int i = 0; i < length; i++) {
				int randomIndex = GameState.randomInt(0, length);
				short s = ss[i];
				ss[i] = ss[randomIndex];
				ss[randomIndex] = s;
			}
		}
	}

	public static void showScoreText() {
		int i = GameState.scoreDeltas[GameState.scoreIndex];
		String s = GameState.showSign[GameState.scoreIndex] ? i > 0 ? "+"
				: "" : "";
		GameState.setLabel(GameState.scoreScreen, GameState.scoreLabelBase
				+ GameState.scoreIndex, new StringBuffer().append(s).append(
				GameController.formatNumber(i, true)).toString(),
				GameState.scoreFormatBase + GameState.scoreIndex);
	}

	/**
	 * The argument is ignored; this always clears timer slot 9.
	 */
	public static final void clearTimer(int i) {
		GameState.timerEnd[9] = 0L;
		GameState.timerStart[9] = 0L;
	}

	public static final void showMessage(String s, int i, boolean z,
			boolean z1, int i1) {
		GameState.showToast(s, i, z, z1, i1, -1);
	}

	/**
	 * Memory game state machine: 64 waits for picks, 87 animates the flips, 76 resolves a pair
	 * after a cooldown, and 62 or 63 end the round.
	 */
	public static final void updateMemoryGame() {
		switch (GameState.state) {
		case 62:
		case 63:
			updateState();
			break;
		case 64:
			if (GameController.checkKeyPress(3, 3)) {
				if (GameState.cursorCell % 6 == 0) {
					GameState.cursorCell += 5;
				} else {
					GameState.cursorCell--;
				}
			} else if (GameController.checkKeyPress(4, 3)) {
				if (GameState.cursorCell % 6 == 5) {
					GameState.cursorCell -= 5;
				} else {
					GameState.cursorCell++;
				}
			} else if (GameController.checkKeyPress(1, 3)) {
				if (GameState.cursorCell / 6 == 0) {
					// The 6x6 grid wraps: moving up from the top row goes to the bottom row, e.g.
					// cell 2 becomes 32.
					GameState.cursorCell = 30 + GameState.cursorCell;
				} else {
					GameState.cursorCell -= 6;
				}
			} else if (GameController.checkKeyPress(2, 3)) {
				if (GameState.cursorCell / 6 == 5) {
					GameState.cursorCell %= 6;
				} else {
					GameState.cursorCell += 6;
				}
			} else if (GameState.isKeyDown(5)) {
				GameState.pickPending = true;
				GameState.pickedCell = GameState.cursorCell;
			}
			if (GameState.pickedCell != -1
					&& (GameState.isPointerTapped() || GameState.isKeyDown(5))) {
				if (GameState.curLine == -1) {
					if (GameState.memoryCards[GameState.pickedCell] != -1) {
						GameState.curLine = GameState.pickedCell;
						GameState.sprites[9].setFrame(0 + (isSingleCard(GameState.memoryCards[GameState.curLine]) ? 2
								: 1), 1, true);
						GameState.queueScreen(4);
						int i = 87;
						GameState.nextState = 87;
						return;
					}
					break;
				}
				if (GameState.curLine != GameState.pickedCell
						&& GameState.memoryCards[GameState.pickedCell] != -1) {
					GameState.secondPick = GameState.pickedCell;
					GameState.sprites[10].setFrame(0 + (isSingleCard(GameState.memoryCards[GameState.secondPick]) ? 2
							: 1), 1, true);
					GameState.queueScreen(4);
					int i = 87;
					GameState.nextState = 87;
					return;
				}
			}
			break;
		case 76:
			if (isCooldownOver(13)) {
				if (CardUtil.cardFrame(GameState.memoryCards[GameState.curLine]) == CardUtil
						.cardFrame(GameState.memoryCards[GameState.secondPick])) {
					GameState.score += 2;
					// Here the board index curLine is passed as the card, which is why
					// onCardPlaced uses memoryCards for screenId 12.
					onCardPlaced(3, GameState.curLine);
					GameState.memoryCards[GameState.curLine] = -1;
					GameState.memoryCards[GameState.secondPick] = -1;
					GameState.secondPick = -1;
					GameState.curLine = -1;
					int i;
					GameState.nextState = i = GameState.score == GameState.scoreMax ? 62
							: 64;
					return;
				}
				GameState.queueScreen(13);
				onCardPlaced(-1, -1);
				GameState.sprites[9].setFrame(0 + (isSingleCard(GameState.memoryCards[GameState.curLine]) ? 4
						: 3), 1, true);
				GameState.sprites[10].setFrame(0 + (isSingleCard(GameState.memoryCards[GameState.secondPick]) ? 4
						: 3), 1, true);
				int i = 87;
				GameState.nextState = 87;
				return;
			}
			break;
		case 87:
			if (!GameState.sprites[9].isAnimating()) {
				GameState.sprites[9].update(GameState.frameDelta);
			}
			if (!GameState.sprites[10].isAnimating()) {
				GameState.sprites[10].update(GameState.frameDelta);
			}
			if (GameState.sprites[9].isAnimating()
					&& GameState.sprites[10].isAnimating()) {
				if (getRecentValue() == 76) {
					GameState.memoryCards[GameState.curLine] = GameState.flipCard(
							GameState.memoryCards[GameState.curLine], false);
					GameState.memoryCards[GameState.secondPick] = GameState.flipCard(
							GameState.memoryCards[GameState.secondPick], false);
					GameState.secondPick = -1;
					GameState.curLine = -1;
					int i = 64;
					GameState.nextState = 64;
					return;
				}
				if (GameState.secondPick != -1) {
					GameState.memoryCards[GameState.secondPick] = GameState.flipCard(
							GameState.memoryCards[GameState.secondPick], true);
					setCooldown(13, 1000L);
					if (CardUtil.cardFrame(GameState.memoryCards[GameState.curLine]) == CardUtil
							.cardFrame(GameState.memoryCards[GameState.secondPick])) {
						setScreenNumber(2, false, false);
					} else {
						GameState.playMismatch();
					}
					int i = 76;
					GameState.nextState = 76;
					return;
				}
				GameState.memoryCards[GameState.curLine] = GameState.flipCard(
						GameState.memoryCards[GameState.curLine], true);
				int i = 64;
				GameState.nextState = 64;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Maps sliderPos into the range sliderFrom to sliderTo through a percentage; e.g. a span of 10
	 * with pos 5 gives 50, so a 0 to 200 range gives 100. This needs sliderMax to be greater than
	 * sliderMin, or the division fails.
	 */
	public static void updateSlider() {
		int i = GameState.sliderMax - GameState.sliderMin;
		int i1 = GameState.sliderPos * 100 / i;
		int i2 = GameState.sliderTo - GameState.sliderFrom;
		GameState.sliderValue = GameState.sliderFrom + i1 * i2 / 100;
		updateBlinkFlags();
	}

	public static final void showScreen(int dialogType, int dialogReturn) {
		GameState.dialogType = dialogType;
		GameState.dialogReturn = dialogReturn;
		(GameState.messageKeys = new short[2])[0] = 114;
		GameState.messageKeys[1] = 115;
		GameState.messageText = "";
		switch (dialogType) {
		case 0:
		case 17:
			GameState.messageText = GameState.text(117);
			break;
		case 1:
			GameState.messageText = GameState.text(122);
			break;
		case 4:
			GameState.messageText = GameState.text(120);
			break;
		case 5:
			GameState.messageText = GameState.text(129);
			break;
		case 6:
			GameState.messageText = GameState.text(118);
			break;
		case 7:
			GameState.messageText = GameState.text(130);
			break;
		case 8:
			if (GameState.currentScreen == 38) {
				GameState.messageText = GameState.text(127);
				break;
			}
			GameState.messageText = GameState.text(121);
			break;
		case 9:
			GameState.messageText = GameState.text(GameState.paused ? 125 : 124);
			break;
		case 10:
			GameState.messageText = GameState.text(126);
			break;
		case 11:
			GameState.messageText = GameState.text(128);
			break;
		case 12:
			GameState.messageText = GameState.text(131);
			break;
		case 13:
			GameState.messageText = GameState.text(133);
			break;
		case 14:
			GameState.messageText = GameState.text(127);
			break;
		case 16:
			GameState.messageText = GameState.text(116);
			break;
		case 20:
			GameState.messageText = GameState.text(119);
			break;
		case 21:
			GameState.messageText = GameState.text(132);
			break;
		default:
			break;
		}
		GameState.images[0].setBackground(5);
		GameState.images[0].setText(GameState.messageText, 108, false);
		GameLogic.requestScreen(33, GameState.dialogType >= 16
				&& GameState.dialogType < 22, true);
	}

	/**
	 * Deals 18 distinct cards twice into 36 cells and shuffles them. With startMode 2 the existing
	 * board is kept and only the display is rebuilt.
	 */
	public static final void dealMemoryGame() {
		GameState.moveCount++;
		if (GameState.startMode != 2) {
			GameState.scoreMax = 36;
			GameState.memoryCards = GameState.newCardArray(36);
			int i = 4;
			int i1 = 13;
			int i2 = 52;
			shuffle(GameState.stockCards = GameState.buildDeck(52, 0, i1, 4));
			short[] ss = new short[36];
			for (int i3 = 0; i3 < 18; i3++) {
				ss[i3 + 18] = ss[i3] = GameState.stockCards[i3];
			}
			shuffle(ss);
			short[] cards = GameState.memoryCards;
			int i3 = 36;
			int i4 = 0;
			short[] ss1 = cards;
			short[] ss2 = ss;
			System.arraycopy(ss, 0, ss1, 0, 36);
			resetMemoryCells();
		}
		onCardPlaced(8, -1);
		GameState.touchZones = GameState.boardZones = new short[144];
		GameState.activeLayout = 60;
		GameLogic.drawGrid(60, 0, 6, 6);
		GameState.cursorCell = 0;
	}

	public static final void resetMemoryCells() {
		for (int i = 0; i < 36; i++) {
			GameState.setElementFrame(60, i + 1, 63);
		}
	}

	public static void updateTimer() {
		GameState.setLabel(6, 10, GameController.formatNumber(
				GameState.credits, true), 1);
		for (int i = 0; i < 6; i++) {
			GameState.setDisplayMode(6, i + 3);
			if (i <= GameState.save[32]) {
				int completed = GameState.countCompleted(i);
				// Four frames per group; progress shows completed / 2, capped at 3 once all eight
				// are complete.
				GameState.elemFrame = (i << 2) + (completed < 8 ? completed >> 1 : 3);
				GameState.elemDisabled = 0;
			} else {
				GameState.elemFrame = i << 2;
				GameState.elemDisabled = 1;
			}
			GameState.storeElement(6, i + 3);
		}
	}

	public static boolean isAdjacentToBoard(int i) {
		if (GameState.targetPile == 0) {
			return isAdjacentRank(GameState.pileTopA, i);
		}
		if (GameState.targetPile == 1) {
			return isAdjacentRank(GameState.pileTopB, i);
		}
		return false;
	}

	public static void animatePileMove() {
		GameState.setDisplayMode(44, GameState.activePile == 0 ? 0 : 1);
		int x = GameState.elemX;
		int y = GameState.elemY;
		GameState.setDisplayMode(44, 2 + GameState.pileTarget);
		GameState.animateMove(x, y, GameState.elemX, GameState.elemY,
				GameState.movingCard, false, 2, 1);
	}

	/**
	 * Pairs game state machine: 64 handles input, 78 takes a card from the stock, 66 places it on
	 * the column dealIndex, and 76 checks a selected pair.
	 */
	public static final void updatePairsGame() {
		switch (GameState.state) {
		case 62:
		case 63:
			updateState();
			break;
		case 64:
			if (GameController.checkKeyPress(3, 3)) {
				if (GameState.cursorCell < 4) {
					if (GameState.cursorCell == 0) {
						GameState.cursorCell = 3;
					} else {
						GameState.cursorCell--;
					}
					if (GameState.moveStep == -1) {
						int i;
						for (i = 0; GameState.cells[GameState.cursorCell][0] == -1
								&& i < 4; i++) {
							if (GameState.cursorCell == 0) {
								GameState.cursorCell = 3;
							} else {
								GameState.cursorCell--;
							}
						}
						if (i >= 4) {
							GameState.cursorCell = 4;
						}
					}
				}
			} else if (GameController.checkKeyPress(4, 3)) {
				if (GameState.cursorCell < 4) {
					if (GameState.cursorCell == 3) {
						GameState.cursorCell = 0;
					} else {
						GameState.cursorCell++;
					}
					if (GameState.moveStep == -1) {
						int i = 0;
						while (GameState.cells[GameState.cursorCell][0] == -1
								&& i < 4) {
							i++;
							if (GameState.cursorCell == 3) {
								GameState.cursorCell = 0;
								continue;
							}
							GameState.cursorCell++;
						}
						if (i >= 4) {
							GameState.cursorCell = 4;
						}
					}
				}
			} else if (GameController.checkKeyPress(2, 3)) {
				if (GameState.cursorCell < 4) {
					GameState.cursorCell = 4;
				}
			} else if (GameController.checkKeyPress(1, 3)) {
				int i;
				for (i = 0; i < GameState.cells.length
						&& GameState.cells[i][0] == -1; i++) {
				}
				// If no column has a card, the cursor moves to the stock at index 4.
				if (i == 3 && GameState.cells[i][0] == -1) {
					GameState.cursorCell = 4;
				} else {
					GameState.cursorCell = i;
				}
			} else if (GameState.isKeyDown(5)) {
				if (GameState.pickedCell != GameState.cursorCell) {
					GameState.pickPending = true;
					GameState.pickedCell = GameState.cursorCell;
				}
			} else if (CardUtil.isHintKey()) {
				if (GameState.hintShowing) {
					if (GameState.hintFrom < 4) {
						setDrawRect(49, 0, GameState.hintFrom, 15);
					}
					if (GameState.hintTo < 4) {
						setDrawRect(49, 0, GameState.hintTo, 15);
					}
				}
			} else if (!GameState.paused && isTutorialStep(1)) {
				GameController.toggleMenu(false);
			} else if (isTutorialStep(2) && CardUtil.confirmHint()) {
				if (findPairMove() && tryConsumeCredit()) {
					beginPause();
				} else {
					GameState.playMismatch();
				}
			}
			if (GameState.pickedCell != -1
					&& GameState.pickedCell != 4
					&& (GameLogic.checkAvailable(GameState.pickedCell, false) || GameState
							.isKeyDown(5))) {
				GameState.hintActive = false;
				if (GameState.cells[GameState.pickedCell][0] != -1) {
					if (GameState.selectedStack == -1) {
						GameState.selectedStack = GameState.pickedCell;
						return;
					}
					if (GameState.selectedStack == GameState.pickedCell) {
						GameState.selectedStack = -1;
						return;
					}
					if (GameState.selectedStack != GameState.pickedCell) {
						GameState.targetStack = GameState.pickedCell;
						int i = 76;
						GameState.nextState = 76;
						return;
					}
				}
				break;
			}
			if (!GameState.wasTapped(GameState.touchZones, 4)
					&& (GameState.pickedCell != 4 || !GameState.isKeyDown(5))) {
				break;
			}
			GameState.hintActive = false;
			GameState.stockDraws++;
			GameState.sameSuitStreak = 0;
			GameState.lastSuit = -1;
			GameState.cardsPlayed = 0;
			if (countCards(GameState.stockCards) > 0) {
				GameState.selectedStack = -1;
				GameState.dealIndex = 0;
				int i = 78;
				GameState.nextState = 78;
				return;
			}
			break;
		case 66:
			if (GameState.isDealDone(0)) {
				int index = GameState.dealIndex;
				short card = GameState.flipCard(GameState.curLine, true);
				int i = index;
				GameState.pushCard(index, card);
				GameState.curLine = -1;
				setDrawRect(49, 0, GameState.dealIndex, 15);
				if (GameState.dealIndex > 0) {
					GameController.enqueueEvent(-128);
				}
				GameLogic.queueAnimation(-120, GameState.dealIndex, 0, 4, 1,
						true);
				// After a card has been dealt to all four columns, the board is checked for a dead
				// end: an empty stock with no pair means a loss.
				if (++GameState.dealIndex == 4) {
					onCardPlaced(5, -1);
					if (countCards(GameState.stockCards) == 0 && !findPairMove()) {
						int i1 = 63;
						GameState.nextState = 63;
						return;
					}
					int i1 = 64;
					GameState.nextState = 64;
					return;
				}
				int i1 = 78;
				GameState.nextState = 78;
				return;
			}
			break;
		case 76: {
			if (GameController.getBitField(GameLogic
					.getLastCell(GameState.selectedStack)) == GameController
					.getBitField(GameLogic.getLastCell(GameState.targetStack))) {
				int i = GameState.cellLen(GameState.selectedStack) - 1;
				int i1 = GameState.cellLen(GameState.targetStack) - 1;
				GameState.score += 2;
				writeSixInts(GameState.cells[GameState.selectedStack][i],
						GameState.selectedStack, i,
						GameState.cells[GameState.targetStack][i1],
						GameState.targetStack, i1);
				onCardPlaced(3, GameState.cells[GameState.selectedStack][i]);
				onCardPlaced(3, GameState.cells[GameState.targetStack][i1]);
				GameState.cells[GameState.selectedStack][i] = -1;
				GameState.cells[GameState.targetStack][i1] = -1;
				setDrawRect(49, 0, GameState.selectedStack, 15);
				setDrawRect(49, 0, GameState.targetStack, 15);
				setScreenNumber(2, false, false);
				onCardPlaced(-1, -1);
				GameState.selectedStack = -1;
				if (GameState.score == GameState.scoreMax) {
					int i2 = 62;
					GameState.nextState = 62;
					return;
				}
				if (countCards(GameState.stockCards) == 0 && !findPairMove()) {
					int i2 = 63;
					GameState.nextState = 63;
					return;
				}
			} else {
				GameState.selectedStack = GameState.targetStack;
			}
			int i = 64;
			GameState.nextState = 64;
			return;
		}
		case 78: {
			int count = countCards(GameState.stockCards);
			GameState.curLine = GameState.stockCards[count - 1];
			GameState.stockCards[count - 1] = -1;
			GameLogic.drawCellEx(GameState.stackTopX, GameState.stackTopY,
					GameState.elementX(GameState.dealIndex),
					GameState.elementY(GameState.dealIndex)
							+ (GameState.cells[GameState.dealIndex][0] == -1 ? 0
									: GameState.stackOffset),
					GameState.curLine, true);
			GameState.queueScreen(4);
			int i = 66;
			GameState.nextState = 66;
			return;
		}
		default:
			break;
		}
	}

	/**
	 * The 52 cards are split in order into two hands of 5, two draw piles of 15, two extras of 5
	 * and two pile tops; 5 + 15 + 5 + 15 + 5 + 5 + 2 = 52.
	 */
	public static void dealGame() {
		if (GameState.startMode != 2) {
			int i = 4;
			int i1 = 13;
			int i2 = 52;
			shuffle(GameState.stockCards = GameState.buildDeck(52, 0, i1, 4));
			GameState.handA = new short[5];
			System.arraycopy(GameState.stockCards, 0, GameState.handA, 0,
					GameState.handA.length);
			int i3 = 0 + GameState.handA.length;
			GameLogic.convertShorts(GameState.handA, true);
			GameState.drawA = new short[15];
			System.arraycopy(GameState.stockCards, i3, GameState.drawA, 0,
					GameState.drawA.length);
			int i4 = i3 + GameState.drawA.length;
			GameState.handB = new short[5];
			// The copy length comes from handA; it is the same size as handB.
			System.arraycopy(GameState.stockCards, i4, GameState.handB, 0,
					GameState.handA.length);
			int i5 = i4 + GameState.handB.length;
			GameLogic.convertShorts(GameState.handB, true);
			GameState.drawB = new short[15];
			System.arraycopy(GameState.stockCards, i5, GameState.drawB, 0,
					GameState.drawB.length);
			int i6 = i5 + GameState.drawB.length;
			GameState.extraA = new short[5];
			GameState.extraB = new short[5];
			System.arraycopy(GameState.stockCards, i6, GameState.extraA, 0,
					GameState.extraA.length);
			int i7 = i6 + GameState.extraA.length;
			System.arraycopy(GameState.stockCards, i7, GameState.extraB, 0,
					GameState.extraB.length);
			int i8 = i7 + GameState.extraB.length;
			GameState.pileTopA = GameState.stockCards[i8++];
			GameState.pileTopB = GameState.stockCards[i8];
			GameState.activePile = -1;
			GameState.targetPile = -1;
			GameState.movingCard = -1;
			GameState.pileTarget = -1;
			GameState.turn = 0;
			GameState.passedA = false;
			GameState.passedB = false;
			GameState.score = 0;
			GameState.scoreMax = 0;
			GameState.playsA = 0;
			GameState.playsB = 0;
		}
		for (int i = 0; i < GameState.handA.length; i++) {
			GameState.setElementFrame(44, i + 33, CardUtil
					.cardFrame(GameState.handA[i]));
		}
		for (int i = 0; i < GameState.handB.length; i++) {
			GameState.setElementFrame(44, i + 28, CardUtil
					.cardFrame(GameState.handB[i]));
		}
		GameState.setElementFrame(44, 48, CardUtil.cardFrame(GameState.pileTopA));
		GameState.setElementFrame(44, 49, CardUtil.cardFrame(GameState.pileTopB));
		onCardPlaced(8, -1);
		GameState.activeLayout = 44;
		GameState.boardZones = GameLogic.loadShortArray(44, 9, 5, false);
		setCooldown(16, 3000L);
		GameState.cursorCell = 0;
	}

	public static final void drawGameScreen(Graphics graphics, boolean z) {
		if (GameState.hudScreen != -1 && z) {
			GameState.drawLayout(graphics, GameState.hudScreen, 0, 0);
		}
		if (!GameState.paused && GameState.currentScreen != 38) {
			if (GameState.tutorialArr != null
					&& GameState.tutorialPtr + GameState.tutorialSpan >= GameState.tutorialArr.length - 1) {
				return;
			}
			int i;
			int i1;
			if (GameState.screenId == 15) {
				i = 38;
				i1 = 1;
			} else {
				i = 37;
				i1 = 2;
			}
			GameState.setDisplayMode(i, i1);
			GameState.images[1].setVariant(0);
			GameState.images[1].drawString(graphics, GameLogic.formatTime(
					(int) (GameState.hasTimer ? GameState.timeLeft / 1000
							: GameState.elapsed / 1000L), true),
					GameState.elemX, GameState.elemY, 3);
			if (GameState.screenId == 15) {
				return;
			}
			GameState.setDisplayMode(37, 3);
			GameState.images[1].drawString(graphics, new StringBuffer()
					.append("\\0").append(GameState.score).append("\\0/")
					.append(GameState.gameMode == 0 && GameState.screenId < 12 ? GameState.targetScore
							: GameState.scoreMax).toString(),
					GameState.elemX, GameState.elemY, 3);
			return;
		}
		if (GameState.currentScreen == 38
				&& GameState.tutorialDone <= GameState.tutorialEnd
				&& GameState.tutorialDone > 0) {
			GameState.setDisplayMode(40, 6);
			GameState.images[1].drawString(graphics, new StringBuffer()
					.append("").append(GameState.tutorialDone).append("/")
					.append(GameState.tutorialEnd).toString(),
					GameState.elemX, GameState.elemY, 3);
		}
	}

	public static void initStage() {
		GameState.diaryData = GameState.readRecord("drtd");
		boolean bool = true;
		if (GameState.diaryData != null) {
			GameLogic.setReadStream(GameState.diaryData, 0);
			GameLogic.readByte();
			int stamp;
			GameState.diaryStamp = stamp = GameLogic.readInt();
			GameState.viewYear = GameState.currentYear;
			GameState.viewMonth = GameState.currentMonth;
			GameState.viewDay = GameState.currentDay;
			// Same packing as the diary record, so a date can be compared with a stored stamp.
			GameState.viewDate = GameState.viewYear << 16
					| GameState.viewMonth << 12 | GameState.viewDay;
			bool = false;
			if (GameState.saveId != stamp) {
				bool = true;
				ensureDiaryRecord();
				GameLogic.setReadStream(GameState.diaryRecord, 0);
				short length = GameLogic.readShort();
				int entries = GameLogic.readShort();
				if (GameState.diaryData[GameState.flagOffset] != 0) {
					int end = GameState.diaryEnd(length);
					GameState.diaryData[GameState.flagOffset] = 0;
					GameLogic.loadDrRecord();
					GameState.diaryEndPos = end + GameState.entryHeaderSize;
					GameLogic.setWriteStream(GameState.diaryRecord, 0);
					GameLogic.writeShort(GameState.diaryEndPos);
					entries++;
					GameLogic.writeShort(entries);
				}
				GameState.rebuildDiary();
				GameLogic.loadMainRecord();
			}
		} else {
			ensureDiaryRecord();
			GameLogic.loadMainRecord();
		}
		if (bool) {
			GameLogic.setWriteStream(GameState.diaryData = new byte[100], 0);
			GameLogic.writeByte(7);
			GameLogic.writeInt(GameState.saveId);
			GameLogic.writeShort(CardUtil.getStat(1, 0));
			GameLogic.writeByte(0);
		}
	}

	public static void handleDiaryMenu() {
		if (GameState.navigationActive) {
			int action;
			if ((action = pollInputAction()) != -1) {
				GameController.returnToMenu();
			}
			return;
		}
		if (GameState.selectionMade) {
			if (GameState.selectedAction == -2) {
				GameLogic.requestScreen(13, true, true);
				return;
			}
			switch (GameState.selectedAction) {
			case 0:
				GameLogic.requestScreen(51, true, true);
				return;
			case 1:
				GameLogic.requestScreen(52, true, true);
				break;
			case 2:
				GameLogic.requestScreen(54, true, true);
				return;
			default:
				break;
			}
		}
	}

	/**
	 * Each row goes through writeCards, which also writes -1 for a null or empty row; readCardGrid
	 * reads rows back with readShortArray.
	 */
	public static void writeCardGrid(short[][] ss) {
		if (ss == null || ss.length == 0) {
			GameLogic.writeShort(-1);
			return;
		}
		GameLogic.writeShort(ss.length);
		for (int i = 0; i < ss.length; i++) {
			writeCards(ss[i]);
		}
	}

	public static boolean isLocked(int i) {
		if (i > GameState.save[32]) {
			return true;
		}
		return false;
	}

	public static final void handleMainMenu() {
		if (GameState.navigationActive) {
			GameState.animateScene(4, GameState.frameDelta);
			switch (pollInputAction()) {
			case -1:
				return;
			case 9:
				GameState.queueScreen(22);
				showScreen(17, -1);
				return;
			default:
				GameController.returnToMenu();
				return;
			}
		}
		if (GameState.selectionMade) {
			switch (GameState.selectedAction) {
			case 0:
				GameState.gameMode = 2;
				if (CardUtil.isAdjacentSlot(2, true)) {
					GameState.startMode = 2;
				} else {
					GameState.slotIndex = GameState.randomInt(0,
							GameState.save[32]);
					GameState.screenId = 0;
					if (GameState.save[0] == 0) {
						GameState.save[0] = 1;
						saveProgress();
					}
				}
				CardUtil.selectGame(GameState.screenId);
				GameState.openScreen(39, true);
				return;
			case 1:
				GameState.gameMode = 1;
				GameLogic.requestScreen(19, true, true);
				return;
			case 2:
				GameState.gameMode = 0;
				if (CardUtil.isAdjacentSlot(0, true)) {
					showScreen(21, 0);
					return;
				}
				GameState.openScreen(48, true);
				return;
			case 3:
				break;
			case 4:
				GameState.quickStart = true;
				break;
			case 5:
				GameLogic.requestScreen(50, true, true);
				return;
			case 7:
				GameLogic.requestScreen(22, true, true);
				return;
			case 8:
				GameLogic.requestScreen(20, true, true);
				return;
			default:
				return;
			}
			GameLogic.requestScreen(30, true, true);
		}
	}

	/**
	 * Counts cards up to the first -1, so stacks must be packed from index 0 with no gaps.
	 */
	public static int countCards(short[] ss) {
		int i = 0;
		for (int i1 = 0; i1 < ss.length && ss[i1] != -1; i1++) {
			i++;
		}
		return i;
	}

	public static final boolean isCardHit(int i, int i1) {
		return isInside(GameState.elementX(i) + (GameState.elementWidth(i) >> 1),
				GameState.elementY(i) + (GameState.elementHeight(i) >> 1),
				GameState.elementX(i1), GameState.elementY(i1),
				GameState.elementWidth(i1), GameState.elementHeight(i1));
	}

	public static final void initHud(int screen, int firstElement,
			int elementBase, int keyCount) {
		new StringBuffer().append("init hud key count: ").append(keyCount);
		GameState.hudScreen = screen;
		GameState.hudFirstElement = firstElement;
		GameState.hudElementBase = elementBase;
		GameState.hudKeyRects = new short[keyCount];
		GameState.hudKeyDown = new boolean[keyCount];
		GameState.hudKeyDisabled = new boolean[keyCount];
		GameState.hudKeyCount = keyCount;
		GameState.hudKeyRects = GameState.buildHudKeys(screen, elementBase,
				keyCount, false, false);
		if (keyCount > 1) {
			for (int i = 1; i < keyCount; i++) {
				GameState.setSlotVisible(screen, GameState.hudFirstElement + i,
						false);
			}
		}
		GameState.loadStage(GameState.hudScreen);
	}

	public static final void drawSprite(Graphics graphics, int i, int i1,
			boolean z, boolean z1) {
		GameState.drawSpriteEx(graphics, i, i1, z, z1, -1);
	}

	public static void placeSlot(int i) {
		GameState.setDisplayMode(53, i + 0);
		GameState.applyRect(i, GameState.elemX, GameState.elemY,
				GameState.elemW, GameState.elemH);
	}

	public static void updateLevelComplete() {
		switch (GameState.rewardStep) {
		case 0:
			GameState.setLevelStars(GameState.slotIndex,
					GameState.rewardStars - 1, false);
			GameState.rewardStep = 1;
			GameState.blinkCount = 0;
			setCooldown(8, 250L);
			return;
		case 1:
			if (GameState.blinkCount < 5) {
				if (isCooldownOver(8)) {
					GameState.setLevelStars(GameState.slotIndex,
							GameState.rewardStars
									+ ((GameState.blinkCount & 1) == 0 ? 0 : -1),
							false);
					setCooldown(8, 250L);
					GameState.blinkCount++;
					return;
				}
				break;
			}
			GameState.rewardStep = 2;
			GameState.setDisplayMode(6, 3 + GameState.slotIndex);
			setCooldown(8, 1000L);
			return;
		case 2:
			GameState.rewardStep = 3;
			// When all 48 games are complete and save[29] is 0, the next level unlocks.
			if (sumScores() == 48 && GameState.save[29] == 0) {
				GameState.unlockLevel(GameState.slotIndex + 1);
				saveProgress();
				GameLogic.showDialog(GameState.text(GameState.rewardTextBase
						+ GameState.slotIndex), false, 58, true, true, 27,
						true, false);
				return;
			}
			if (GameState.slotIndex != 5 && GameState.rewardStars == 2) {
				saveProgress();
				GameLogic.showDialog(GameState.text(GameState.rewardTextBase
						+ GameState.slotIndex), false, GameState.currentScreen,
						false, false, 27, true, false);
				return;
			}
			if (GameState.rewardStars == 4) {
				if (GameState.rewardScreen == 17) {
					GameState.rewardScreen = 15;
				}
				int screen = GameState.rewardScreen;
				if (GameState.slotIndex != 5) {
					GameState.save[39] = (byte) (GameState.slotIndex + 1);
				}
				GameState.unlockLevel(GameState.slotIndex + 1);
				saveProgress();
				if (screen == 43) {
					GameLogic.showDialog(GameState.text(GameState.rewardTextBase
							+ GameState.slotIndex), false,
							GameState.currentScreen, false, false, 27, true,
							false);
					GameLogic.showDialog(GameState.text(324), false,
							GameState.currentScreen, false, false, 27, false,
							false);
					GameLogic.showDialog(null, true, 43, true, true, 27, false,
							false);
					break;
				}
				GameLogic.showDialog(GameState.text(GameState.rewardTextBase
						+ GameState.slotIndex), true, GameState.rewardScreen,
						true, true, 27, false, false);
				return;
			}
			saveProgress();
			GameLogic.showDialog(GameState.text(GameState.rewardTextBase
					+ GameState.slotIndex), true, GameState.rewardScreen, true,
					true, 27, true, false);
			return;
		case 3:
			if (isCooldownOver(8) && GameState.anyKeyPressed) {
				GameState.setLevelStars(GameState.slotIndex,
						GameState.rewardStars, true);
				if (GameState.slotIndex < 6) {
					GameState.setDisplayMode(6, 3 + GameState.slotIndex + 1);
				}
				GameState.rewardStep = 4;
				setCooldown(8, 1000L);
				return;
			}
			break;
		case 4:
			if (isCooldownOver(8) && GameState.anyKeyPressed) {
				GameLogic.showDialog(GameState.text(217), true,
						GameState.rewardScreen, true, true, 27, false, false);
			}
			break;
		default:
			break;
		}
	}

	private static boolean isInside(int i, int i1, int i2, int i3, int i4,
			int i5) {
		// The test is strict, so a point on an edge counts as outside.
		if (i > i2 && i < i2 + i4 && i1 > i3 && i1 < i3 + i5) {
			return true;
		}
		return false;
	}

	private static void resetSelection() {
		saveProgress();
		GameState.cursorPos = -1;
		GameLogic.updateListItems();
	}

	public static final void showNextPopup() {
		GameState.soundOn = GameState.soundWasOn;
		GameState.soundWasOn = false;
		GameState.setDisplayMode(43, 1);
		GameState.setLabel(43, 3, GameState.popupTexts[GameState.popupIndex], 0);
		GameState.setSlotState(43, 1,
				GameState.popupTypes[GameState.popupIndex] < 17 ? (int) GameState.popupValues[GameState.popupIndex]
						: 0);
		GameState.setElementFrame(43, 1,
				0 + GameState.popupTypes[GameState.popupIndex]);
		if (GameState.popupSound != -1) {
			CardUtil.playSound(GameState.popupSound);
			GameState.drawLayout(GameState.bufferImage.getGraphics(), 43, 0, 0);
			GameController.addFlags(16);
		}
		GameState.clearInput();
		GameController.setScrollOffsets(true, -1, 0);
		GameController.updateAdBanner(GameState.popupModal[GameState.popupIndex]);
		GameState.queueScreen(10);
		// Popups form a ring of 12; queueMessage writes at popupTail and this reads from
		// popupIndex.
		GameState.popupIndex = ++GameState.popupIndex % 12;
	}

	public static final void highlightCard(int i, int i1) {
		GameState.applyRect(i, GameState.elementX(i) - (i1 >> 1),
				GameState.elementY(i) - (i1 >> 1),
				GameState.elementWidth(i) + i1,
				GameState.elementHeight(i) + i1);
	}

	public static void writeCards(short[] ss) {
		if (ss == null || ss.length == 0) {
			GameLogic.writeShort(-1);
			return;
		}
		new StringBuffer().append("Write stack. Size = ").append(ss.length);
		GameLogic.writeShort(ss.length);
		for (int i = 0; i < ss.length; i++) {
			GameLogic.writeShort(ss[i]);
		}
	}

	public static void showDiaryPage() {
		GameState.viewDate = GameState.viewYear << 16
				| GameState.viewMonth << 12 | GameState.viewDay;
		boolean z = GameState.saveId == GameState.viewDate;
		int i = 0;
		if (!z) {
			int date = GameState.viewDate;
			GameLogic.setReadStream(GameState.diaryRecord, 0);
			skipBytes(2);
			short entryCount = GameLogic.readShort();
			int i1 = 0;
			int i2;
			while (true) {
				if (i1 >= entryCount) {
					i2 = 0;
					break;
				}
				int start = GameState.streamPos;
				byte entrySize = GameLogic.readByte();
				int stamp;
				if ((stamp = GameLogic.readInt()) == date) {
					GameState.entryPos = start;
					i2 = 1;
					break;
				}
				skipBytes(entrySize - 4);
				i1++;
			}
			i = i2;
			if (i2 == 0) {
				GameLogic.setReadStream(GameState.diaryRecord, 0);
				short recordLength;
				GameState.entryEnd = (GameState.diaryEndPos = (recordLength = GameLogic
						.readShort()) + 2) - 1;
				GameState.entryStart = 0;
				GameState.clearedEntries = 0;
				int i3 = 0;
				for (int pos = GameState.entryEnd; pos >= 0; pos--) {
					if (GameState.diaryRecord[pos] == GameState.entryMarker) {
						i3--;
						if (i3 == GameState.entryDepth) {
							GameState.entryStart = pos;
							break;
						}
						GameState.entryEnd = pos;
					}
				}
				String s;
				if (GameState.diaryEndPos > GameState.minDiarySize
						&& GameState.entryStart >= GameState.minEntryStart
						&& GameState.entryStart < recordLength) {
					StringBuffer buffer;
					(buffer = new StringBuffer()).append(new StringBuffer()
							.append(GameState.text(GameState.diaryRecord[GameState.entryStart
									+ GameState.entryTitleOffset]
									+ GameState.titleTextBase)).append("\n")
							.toString());
					for (int i4 = 0; i4 < (GameState.entryEnd - (GameState.entryStart + GameState.entryHeaderSize))
							/ GameState.entryStride; i4++) {
						byte games;
						if ((games = GameState.diaryRecord[GameState.entryStart
								+ GameState.entryCountOffset
								+ GameState.entryStride * i4]) != 0) {
							buffer.append("\n");
							buffer.append(GameState.text(41 + GameState.diaryRecord[GameState.entryStart
									+ GameState.entryGameOffset
									+ GameState.entryStride * i4]));
							buffer.append(":\n");
							buffer.append(new StringBuffer().append(
									GameState.text(230)).append(" ").append(
									games).append("").append("\n").toString());
							byte wins = GameState.diaryRecord[GameState.entryStart
									+ GameState.entryWinsOffset
									+ GameState.entryStride * i4];
							int i5 = games != 0 ? wins * 100 / games : 0;
							buffer.append(new StringBuffer().append(
									GameState.text(231)).append(" ").append(i5)
									.append("%").append("\n").toString());
						}
					}
					s = buffer.toString();
				} else {
					s = "";
				}
				GameState.diaryText = s;
				GameState.diaryTitle = -1;
			}
		}
		if (i != 0 || z) {
			GameLogic.loadGameData(z, true);
		}
		GameState.setSlotState(16, 4, z ? 2 : 0);
		GameState.setSlotState(17, 3, z ? 2 : 0);
		GameState.setLabel(16, 4, GameState.getDateText(), 0);
		GameState.setLabel(17, 3, GameState.getDateText(), 1);
		GameState.setLabel(17, 4, new StringBuffer().append("").append(
				GameState.viewMonth + 1).append("/12").toString(), 11);
		if (GameState.diaryTitle != -1) {
			GameState.diaryText = new StringBuffer().append(
					GameState.text(GameState.diaryTitle)).append(
					GameState.diaryText).toString();
		}
		GameState.setTextBlock(GameState.shownText = GameState.diaryText, 16,
				11);
		CardUtil.playSound(23);
	}

	public static final void updatePopupBadge() {
		switch (GameState.popupState) {
		case 0:
			if (GameState.popupHead != GameState.phase
					&& GameState.currentScreen != 41) {
				if (GameState.popupsMuted) {
					GameState.overlayVisible = false;
					break;
				}
				GameState.overlayVisible = true;
				if (GameState.isPlayable(GameState.screenId)) {
					GameState.sprites[14].moveTo(0, 155);
				} else {
					GameState.sprites[14].moveTo(5, 160);
				}
				showOverlay(0, true, true);
				int width = GameState.images[48].getWidthOf(0);
				int height = GameState.images[48].getHeightOf(0);
				GameLogic.putFourShorts(GameState.overlayRect, 0,
						0 - (width >> 1), 0 - (height >> 1), width, height);
				GameState.queueScreen(18);
				GameState.popupState = 1;
				return;
			}
			return;
		case 1:
			if (GameState.popupLocked) {
				return;
			}
			if (GameController.hitTest(GameState.overlayRect, 0)) {
				if (GameState.overlayFrame() == 0) {
					showOverlay(1, true, true);
				}
			} else if (GameState.overlayFrame() == 1) {
				showOverlay(0, true, true);
			}
			if (!GameState.wasTapped(GameState.overlayRect, 0)
					&& (!GameState.isKeyDown(6) || GameState.currentScreen != 32)
					|| GameState.secondPick != -1) {
				if (GameState.popupHead != GameState.phase
						&& GameState.currentScreen != 41
						&& GameState.popupsMuted) {
					GameState.overlayVisible = false;
					GameState.popupState = 0;
					if ((GameState.phase = GameState.popupHead - 1) < 0) {
						GameState.phase = 3;
					}
					break;
				}
				return;
			}
			GameState.overlayVisible = false;
			GameState.popupState = 0;
			break;
		default:
			return;
		}
		GameLogic.requestScreen(41, GameState.popupFromPause, true);
	}

	/**
	 * Reads a little-endian 16-bit value from the save buffer; e.g. bytes 0x34, 0x12 give 0x1234.
	 */
	public static final short readShortFrom(int i) {
		return (short) (GameState.save[i++] & 0xff | (GameState.save[i] & 0xff) << 8);
	}

	public static boolean readBoolean() {
		if (GameLogic.readByte() != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets bit i in the 16-bit achievement word of the current screenId and saves the data. It
	 * returns true only the first time, which is how drawOverlays queues each message just once.
	 */
	public static final boolean unlockAchievement(int i) {
		boolean bool = false;
		if (!checkFlag(GameState.screenId, i)) {
			int game = GameState.screenId;
			int i1 = i;
			int i2 = game;
			short bits;
			short s = (short) ((bits = GameState.readShortAt(
					GameState.achievementData, i2 << 1)) | 1 << i1);
			GameState.writeShortAt(GameState.achievementData, i2 << 1, s);
			GameLogic.saveAchievements();
			bool = true;
		}
		return bool;
	}

	public static final void startSelectedGame() {
		GameState.paused = false;
		if (GameState.startMode == 2) {
			GameLogic.requestScreen(32, true, true);
			return;
		}
		if (GameState.gameMode == 0) {
			GameState.hasTimer = GameState.screenId == 12
					|| GameState.screenId == 13;
		}
		if (GameState.gameMode != 2
				&& GameState.save[452 + GameState.screenId] == 0) {
			showScreen(12, 13);
			return;
		}
		GameLogic.requestScreen(GameState.gameMode == 0 ? 27 : 32, true, true);
	}

	/**
	 * Assumes at least one card is present; an empty stack makes the index -1 and throws.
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
		if (GameState.isKeyDown(1)) {
			if (GameState.scrollDelta < 10) {
				if (GameState.scrollPos < GameState.scrollMax) {
					GameState.scrollPos += GameState.scrollStep;
				}
				if (GameState.scrollPos >= GameState.scrollMax) {
					GameState.canScrollUp = true;
					GameState.canScrollDown = false;
					return;
				}
			}
		} else if (GameState.isKeyDown(2) && GameState.scrollDelta > -10) {
			if (GameState.scrollPos >= -GameState.scrollMin + GameState.scrollStep) {
				GameState.scrollPos -= GameState.scrollStep;
			}
			if (GameState.scrollPos <= -GameState.scrollMin + GameState.scrollStep) {
				GameState.canScrollDown = true;
				GameState.canScrollUp = false;
				return;
			}
		}
		if (GameState.scrollPos > -GameState.scrollMin + GameState.scrollStep
				&& GameState.scrollPos < GameState.scrollMax) {
			GameState.canScrollDown = true;
			GameState.canScrollUp = true;
		}
		if (!GameState.firstRun && GameState.softKey == 19
				|| GameState.firstRun
				&& (GameState.softKey == 18 || GameState.isKeyDown(5))) {
			if (GameState.firstRun) {
				if (LicenseCheck.isValid()) {
					showMessage(GameState.text(203), 30, true, true, 14);
				} else {
					GameLogic.requestScreen(13, true, true);
				}
				GameState.firstRun = false;
				return;
			}
			GameLogic.requestScreen(20, true, true);
		}
	}

	public static final short[] readCardArray(int i, int i1, int i2) {
		return GameState.buildDeck(i, 0, i1, 4);
	}

	public static void drawCard(Graphics graphics, int i, int i1, int i2,
			boolean z, boolean z1, boolean z2) {
		if (i != -1 && GameLogic.isFlagClear(i)) {
			int frame = CardUtil.cardFrame(i);
			int i3;
			// Bit 8 of a card value makes it shake, with a random offset from -2 to 4 pixels.
			if ((i3 = (i >> 8 & 1) == 1 && i != -1 ? 1 : 0) != 0) {
				i1 += GameState.randomInt(-2, 5);
				i2 += GameState.randomInt(-2, 5);
			}
			GameState.images[5].setClip(z1 ? 1 : -1);
			GameState.pushClip();
			int width = GameState.images[5].getWidthOf(frame);
			int height = GameState.images[5].getHeightOf(frame);
			if (!z2) {
				height = GameState.stackOffset + GameState.cardOverlap;
			}
			GameState.applyRect(i1 - 13, i2 - 15, width + 26, height + 30,
					GameState.clipColor);
			GameState.setBounds(i1, i2, width, height);
			GameState.images[5].draw(graphics, frame, i1, i2, 0);
			GameState.popClip();
			if (z || i3 != 0) {
				GameState.sprites[11].moveTo(i1, i2);
				GameState.sprites[11].draw();
				GameState.setScreenCode(GameState.clipColor, GameState.clipExtra);
			}
			return;
		}
	}

	public static final void handleExtrasMenu() {
		if (GameState.navigationActive && pollInputAction() != -1) {
			GameController.returnToMenu();
		}
		if (GameState.selectionMade) {
			switch (GameState.selectedAction) {
			case -2:
				GameLogic.requestScreen(13, true, true);
				return;
			case 0:
				GameState.infoTitle = 105;
				GameState.infoText = 675;
				GameLogic.requestScreen(47, true, true);
				return;
			case 1:
				GameState.infoTitle = 106;
				GameState.infoText = 676;
				GameLogic.requestScreen(47, true, true);
				return;
			case 2:
				GameState.helpMode = true;
				GameLogic.requestScreen(34, true, true);
				return;
			case 3:
				GameState.helpMode = false;
				GameLogic.requestScreen(34, true, true);
				return;
			case 4:
				GameState.infoTitle = 109;
				GameState.infoText = 677;
				GameLogic.requestScreen(47, true, true);
				return;
			default:
				showMessage("Coming soon...", 22, true, true, -1);
				break;
			}
		}
	}

	public static void handleBetInput() {
		if (GameState.softKey == 19) {
			showScreen(11, -1);
			return;
		}
		if (GameState.softKey != 18 && !GameState.isKeyDown(5)) {
			if (GameState.isKeyDown(3)) {
				if (GameState.betIndex <= 0) {
					return;
				}
				GameState.betIndex--;
				// The slider position spreads evenly over 128 pixels minus the knob width; the
				// last index snaps to the right edge to absorb rounding.
				int i = (128 - GameState.sliderWidth) / (GameState.betCount - 1);
				GameState.sliderX = GameState.betIndex * i;
			} else {
				if (!GameState.isKeyDown(4)
						|| GameState.betIndex >= GameState.betLimit - 1
						|| GameState.betLevels[GameState.betLevel][GameState.betIndex + 1] > GameState.credits) {
					return;
				}
				GameState.betIndex++;
				int i = (128 - GameState.sliderWidth) / (GameState.betCount - 1);
				GameState.sliderX = GameState.betIndex * i;
				if (GameState.betIndex == GameState.betCount - 1) {
					GameState.sliderX = 128 - GameState.sliderWidth;
				}
			}
			GameState.queueScreen(11);
			GameLogic.updateStats();
			GameState.refreshBet();
		} else {
			GameState.confirmBet();
			GameState.queueScreen(12);
			int i;
			// A bet below 30 percent of the range or above 60 percent shows a dialog; a bet in
			// between starts directly.
			if ((i = 100 * GameState.betIndex / GameState.betCount) < 30) {
				GameLogic.showDialog(GameState.text(355
						+ (GameState.slotIndex << 1) + GameState.randomInt(0, 2)),
						false, 32, true, true, 26, true, false);
			} else {
				if (i <= 60) {
					GameLogic.requestScreen(32, true, true);
					return;
				}
				GameLogic.showDialog(GameState.text(367
						+ (GameState.slotIndex << 1) + GameState.randomInt(0, 2)),
						false, 32, true, true, 26, true, false);
			}
		}
	}

	public static final void drawTable(Graphics graphics) {
		CardUtil.playSound(30);
		CardUtil.paintTable(graphics);
		GameState.setSlotVisible(5, 22, true);
	}

	public static boolean isDoubleTap(int i) {
		// A second press of key 5 counts as a double tap only if it comes within fewer than 3
		// ticks of the deadline set by the first press, which is 4 ticks after it.
		if (GameState.isKeyDown(5) && 5 == GameState.lastTapKey
				&& GameState.tickCount - GameState.tapDeadline < 3) {
			GameState.lastTapKey = -1;
			return true;
		}
		if (GameState.isKeyDown(5)) {
			GameState.lastTapKey = 5;
			GameState.tapDeadline = GameState.tickCount + 4;
		}
		return false;
	}

	public static final void queueMessage(String s, int i, int i1, int i2,
			boolean z, boolean z1, int i3, boolean z2, boolean z3, int i4) {
		int i5 = i4;
		boolean z4 = z2;
		int i6 = 9;
		boolean z5 = false;
		int i7 = i2;
		int i8 = i1;
		int i9 = i;
		GameState.popupTexts[GameState.popupTail] = s;
		GameState.popupTypes[GameState.popupTail] = (byte) i9;
		GameState.popupValues[GameState.popupTail] = (byte) i8;
		GameState.popupDuration = i7;
		GameState.popupSticky = z5;
		GameState.popupSound = i6;
		GameState.popupModal[GameState.popupTail] = z4;
		GameState.closeSound = i5;
		GameState.popupTail = ++GameState.popupTail % 12;
		GameState.popupFromPause = false;
	}

	public static final void refreshLabels() {
		CardUtil.setButtonLabel(0, GameState.text(GameState.save[1] == 0 ? 182
				: 183));
		CardUtil.setButtonLabel(1, GameState.text(GameState.save[2] == 0 ? 182
				: 183));
		if (GameState.previousScreen != 49) {
			CardUtil.setButtonLabel(2, GameState
					.text(GameState.save[3] == 0 ? 182 : 183));
		}
		GameLogic.updateListItems();
	}

	public static final void drawText(Graphics graphics, int i, boolean z,
			boolean z1) {
		GameState.drawText(graphics, i, false, false, -1);
	}

	/**
	 * Moves the cards in reverse order, so the top of ss1 becomes index 0 of ss, flipped as z
	 * says; ss1 is left empty.
	 */
	public static void shuffleInto(short[] ss, short[] ss1, boolean z) {
		int count = countCards(ss1);
		for (int i = 0; i < count; i++) {
			ss[i] = GameState.flipCard(ss1[count - i - 1], z);
			ss1[count - i - 1] = -1;
		}
		GameState.queueScreen(6);
	}

	public static final void drawNumber(Graphics graphics, int i, boolean z,
			boolean z1, boolean z2, int i1) {
		GameState.drawNumberEx(graphics, GameState.stockCards, i, false,
				false, z2, -1);
	}
}
