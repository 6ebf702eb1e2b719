/*
 * Interprets per-frame byte scripts of drawing records and edits them in place. Each script in
 * frameData is a run of records: a header (a skipped byte, an opcode word, a key word and x/y
 * words relative to the frame's base offset) followed by a payload whose layout depends on the
 * opcode. loadState decodes one part of a record into shared static fields and saveState encodes
 * the same fields back. loadFrame and playFrame therefore form a read-modify-write pair, which the
 * set* and moveLayer helpers wrap around a single field change. drawFrame walks a whole script and
 * paints each visible record, recursing into included frames, while registerFrame and notifyOwner
 * manage a pool of sprites for animated image records.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameState extends Canvas implements Runnable {
	public static Icon[] sprites;
	public static Sprite[] widgets;
	public static int[] actorFrames;
	public static boolean blinkOn;
	public static boolean changed;
	public static int cursorPos;
	public static int command;
	public static int menuDepth;
	public static int pendingAction;
	public static int gameMode;
	public static StringBuffer textBuffer2;
	public static boolean dirty2;
	public static int lastSelected;
	public static short[] boardState;
	public static byte[][] textTable;
	public static boolean[] flags2;
	public static byte[] byteBuffer;
	/**
	 * First wrapped line shown in frame 61's paragraph; drawFrame draws an up arrow while it is
	 * above 0.
	 */
	public static int textOffset;
	/**
	 * Line count of frame 61's paragraph, taken from lines[0] of the wrap result on every draw.
	 */
	public static int textTotal;
	/**
	 * Number of lines frame 61 shows at once, set by drawFrame to 3, or to 12 when the box is
	 * narrower than 88.
	 */
	public static int screenIndex;
	public static Icon[] sheets;
	/**
	 * One byte script per frame id, filled by initTables through readChunk; the index is the frame
	 * id used by every method below.
	 */
	private static byte[][] frameData;
	/**
	 * Text slots for text and paragraph records, indexed by labelIndex and filled by setText.
	 */
	private static String[] messages2;
	/**
	 * Script selected for the record cursor; every method sets it together with recordPos before
	 * walking records.
	 */
	private static byte[] currentScript;
	/**
	 * Byte cursor into the current script; drawFrame and registerFrame stop when it reaches the
	 * script length, and it is saved around nested draws.
	 */
	private static int recordPos;
	/**
	 * Opcode of the last record header read, choosing the payload layout (0 to 11).
	 */
	static int opcode;
	/**
	 * Key word of the record: drawFrame and registerFrame keep the stored value, while playFrame
	 * and loadFrame overwrite it with the record's ordinal in the script.
	 */
	private static int stateKey;
	/**
	 * Visibility flag shared by every record type: drawFrame paints a record only when it is true,
	 * and it is stored as the word 1 or 0.
	 */
	private static boolean hasBar;
	static int drawX;
	static int drawY;
	static int drawW;
	static int drawH;
	private static int polyX1;
	private static int polyY1;
	private static int polyX2;
	private static int polyY2;
	private static int polyX3;
	private static int polyY3;
	static int headerId;
	static int barHeight;
	static int ownerId;
	private static int extra1;
	private static int anchorFlagsH;
	private static int anchorFlagsV;
	private static int fallbackCode;
	private static int labelIndex;
	private static int lineSpacing;
	static int clipX;
	static int clipY;
	private static int alignFlags;
	private static boolean flipped;
	static int colorIndex;
	private static int altColor;
	private static int colorARGB;
	private static int colorARGB2;
	private static boolean rounded;
	/**
	 * Only 4 and 16 survive a save and load: saveState stores 0 for 4 and 1 for anything else, and
	 * loadState maps 0 back to 4 and every other word to 16.
	 */
	private static int blendMode;
	private static int opacity;
	private static int subFrame;
	/**
	 * Two shorts per frame, base x then base y, at indices 2*id and 2*id+1; allocated lazily and
	 * zero-filled, so a frame's base stays 0,0 until its entries are set.
	 */
	private static short[] offsets;
	/**
	 * Base position of the frame being processed; loadState adds it to record x/y and saveState
	 * subtracts it, so scripts hold positions relative to the base.
	 */
	private static int baseX;
	private static int baseY;
	/**
	 * Pool of 100 sprites for animated image records, created by registerFrame; slot i belongs to
	 * the record whose packed key is in actorTypes[i].
	 */
	private static Sprite[] actorPool;
	/**
	 * Per slot, (frameID << 16) | record key, or -1 when free; it must exist before drawFrame
	 * meets an animated image or notifyOwner runs.
	 */
	private static int[] actorTypes;
	private static short[][] frameShorts;
	private static byte[][] frameBytesA;
	private static int[][] frameInts;
	private static short[][] commandStarts;
	private static byte[][] frameBytesB;
	private static boolean[][] commandActive;
	private static int[][] commandCounters;
	private static byte[][] commandTypes;
	private static byte[][] commandParams;
	private static int[][] commandLoopStart;
	private static int[][] commandPointers;
	private static int[][] commandEnds;
	private static int[][] commandTargetX;
	private static int[][] commandTargetY;
	private static int[][] commandTargets;
	private static int[][] commandSpeedX;
	private static int[][] commandSpeedY;
	private static int[] activeScript;
	private static int[] scriptLengths;
	private static int[] scriptBases;
	private static byte[][] frameBytesC;
	private static short[][] frameShortsC;
	private static short[][] frameShortsD;
	private static int[] frameSizes;
	/**
	 * Target of the drawing helpers; drawFrame swaps in its Graphics argument and restores the
	 * previous one when it finishes.
	 */
	public static Graphics graphics = null;

	/**
	 * Encodes the shared fields as words at recordPos, the inverse of loadState for the same
	 * selector: case 0 rewrites the header's x/y, and the others write a payload and then skip its
	 * trailing word. Selector n serves opcode n - 1, and each case must write exactly the words
	 * loadState reads, or every later record is misread. Selector 3 has no case and only skips the
	 * trailing word, matching opcode 2's two-byte payload.
	 */
	private static void saveState(final int what) {
		switch (what) {
			case 0:
				// Step back over the stored x/y words and write them relative to the base position.
				skipRecordBytes(-4);
				// Example: baseX 10 and drawX 25 store 15, which loadState turns back into 25.
				writeRecordShort(drawX - baseX);
				writeRecordShort(drawY - baseY);
				// Returns without the trailing skip, leaving the cursor just after the header so
				// the payload selector can follow.
				return;

			case 1:
				writeRecordShort(headerId);
				writeRecordShort(barHeight);
				writeRecordShort(hasBar ? 1 : 0);
				writeRecordShort(colorIndex);
				writeRecordShort(ownerId);
				break;

			case 2:
				writeRecordShort(drawW);
				writeRecordShort(drawH);
				break;

			case 4:
				writeRecordShort(headerId);
				writeRecordShort(fallbackCode);
				writeRecordShort(hasBar ? 1 : 0);
				writeRecordShort(flipped ? 1 : 0);
				writeRecordShort(anchorFlagsH);
				writeRecordShort(anchorFlagsV);
				writeRecordShort(colorIndex);
				writeRecordShort(altColor);
				writeRecordShort(labelIndex);
				break;

			case 5:
				writeRecordShort(drawW);
				writeRecordShort(drawH);
				writeRecordShort(lineSpacing);
				writeRecordShort(headerId);
				writeRecordShort(fallbackCode);
				writeRecordShort(hasBar ? 1 : 0);
				writeRecordShort(flipped ? 1 : 0);
				writeRecordShort(anchorFlagsH);
				writeRecordShort(anchorFlagsV);
				writeRecordShort(colorIndex);
				writeRecordShort(altColor);
				writeRecordShort(labelIndex);
				writeRecordShort(clipX);
				writeRecordShort(clipY);
				writeRecordShort(alignFlags);
				break;

			case 6: {
				writeRecordShort(hasBar ? 1 : 0);
				writeRecordShort(drawW);
				writeRecordShort(drawH);
				// Split colorARGB into its four bytes.
				final int alpha = (0xff & (colorARGB >> 24));
				final int red = (0xff & (colorARGB >> 16));
				final int green = (0xff & (colorARGB >> 8));
				final int blue = (0xff & (colorARGB));
				// Each byte becomes its own word: 0x80FF2040 is written as 128, 255, 32, 64, and
				// loadState shifts them back together.
				writeRecordShort(alpha);
				writeRecordShort(red);
				writeRecordShort(green);
				writeRecordShort(blue);
				writeRecordShort(rounded ? 1 : 0);
				break;
			}

			case 7:
				writeRecordShort(headerId);
				writeRecordShort(barHeight);
				writeRecordShort(hasBar ? 1 : 0);
				writeRecordShort(ownerId);
				writeRecordShort(extra1);
				break;

			case 8: {
				writeRecordShort(hasBar ? 1 : 0);
				writeRecordShort(drawW);
				writeRecordShort(drawH);
				// Split colorARGB into its four bytes.
				final int alpha = (0xff & (colorARGB >> 24));
				final int red = (0xff & (colorARGB >> 16));
				final int green = (0xff & (colorARGB >> 8));
				final int blue = (0xff & (colorARGB));
				writeRecordShort(alpha);
				writeRecordShort(red);
				writeRecordShort(green);
				writeRecordShort(blue);
				// Split colorARGB2 into its four bytes.
				final int alpha2 = (0xff & (colorARGB2 >> 24));
				final int red2 = (0xff & (colorARGB2 >> 16));
				final int green2 = (0xff & (colorARGB2 >> 8));
				final int blue2 = (0xff & (colorARGB2));
				writeRecordShort(alpha2);
				writeRecordShort(red2);
				writeRecordShort(green2);
				writeRecordShort(blue2);
				writeRecordShort(blendMode == 4 ? 0 : 1);
				writeRecordShort(opacity);
				break;
			}

			case 9:
				writeRecordShort(hasBar ? 1 : 0);
				writeRecordShort(subFrame);
				break;

			case 10: {
				writeRecordShort(polyX1);
				writeRecordShort(polyY1);
				writeRecordShort(polyX2);
				writeRecordShort(polyY2);
				writeRecordShort(polyX3);
				writeRecordShort(polyY3);
				// Split colorARGB into its four bytes.
				final int alpha = (0xff & (colorARGB >> 24));
				final int red = (0xff & (colorARGB >> 16));
				final int green = (0xff & (colorARGB >> 8));
				final int blue = (0xff & (colorARGB));
				writeRecordShort(alpha);
				writeRecordShort(red);
				writeRecordShort(green);
				writeRecordShort(blue);
				writeRecordShort(hasBar ? 1 : 0);
				break;
			}

			case 11: {
				writeRecordShort(polyX1);
				writeRecordShort(polyY1);
				writeRecordShort(polyX2);
				writeRecordShort(polyY2);
				// Split colorARGB into its four bytes.
				final int alpha = (0xff & (colorARGB >> 24));
				final int red = (0xff & (colorARGB >> 16));
				final int green = (0xff & (colorARGB >> 8));
				final int blue = (0xff & (colorARGB));
				writeRecordShort(alpha);
				writeRecordShort(red);
				writeRecordShort(green);
				writeRecordShort(blue);
				writeRecordShort(hasBar ? 1 : 0);
				break;
			}

			case 12:
				writeRecordShort(drawW);
				writeRecordShort(drawH);
				break;
		}

		// Skip the trailing record word.
		skipRecordBytes(2);
	}

	/**
	 * Decodes one part of the record at recordPos into the shared fields; case 0 reads the header,
	 * and cases 1 to 12 read the payload for opcodes 0 to 11 and step past its trailing word. A
	 * boolean is true only when its word is exactly 1.
	 */
	private static void loadState(final int what) {
		switch (what) {
			case 0:
				// The header's leading byte is not used.
				skipRecordBytes(1);
				opcode = readRecordShort();
				stateKey = readRecordShort();
				drawX = readRecordShort();
				drawY = readRecordShort();
				// Stored coordinates are relative; adding the base gives frame-space positions,
				// which saveState(0) converts back.
				drawX += baseX;
				drawY += baseY;
				// Returns before the trailing skip, because a payload follows the header directly.
				return;

			case 1:
				headerId = readRecordShort();
				barHeight = readRecordShort();
				hasBar = (readRecordShort() == 1);
				colorIndex = readRecordShort();
				ownerId = readRecordShort();
				break;

			case 2:
				drawW = readRecordShort();
				drawH = readRecordShort();
				break;

			case 4:
				headerId = readRecordShort();
				fallbackCode = readRecordShort();
				hasBar = (readRecordShort() == 1);
				flipped = (readRecordShort() == 1);
				anchorFlagsH = readRecordShort();
				anchorFlagsV = readRecordShort();
				colorIndex = readRecordShort();
				altColor = readRecordShort();
				labelIndex = readRecordShort();
				break;

			case 5:
				drawW = readRecordShort();
				drawH = readRecordShort();
				lineSpacing = readRecordShort();
				headerId = readRecordShort();
				fallbackCode = readRecordShort();
				hasBar = (readRecordShort() == 1);
				flipped = (readRecordShort() == 1);
				anchorFlagsH = readRecordShort();
				anchorFlagsV = readRecordShort();
				colorIndex = readRecordShort();
				altColor = readRecordShort();
				labelIndex = readRecordShort();
				clipX = readRecordShort();
				clipY = readRecordShort();
				alignFlags = readRecordShort();
				break;

			case 6:
				hasBar = (readRecordShort() == 1);
				drawW = readRecordShort();
				drawH = readRecordShort();
				// Java evaluates the operands left to right, so the four reads come in alpha, red,
				// green, blue order; each word must be 0 to 255 or it spills into the neighbouring
				// byte.
				colorARGB = (readRecordShort() << 24) | (readRecordShort() << 16) | (readRecordShort() << 8) | readRecordShort();
				rounded = (readRecordShort() == 1);
				break;

			case 7:
				headerId = readRecordShort();
				barHeight = readRecordShort();
				hasBar = (readRecordShort() == 1);
				ownerId = readRecordShort();
				extra1 = readRecordShort();
				break;

			case 8:
				hasBar = (readRecordShort() == 1);
				drawW = readRecordShort();
				drawH = readRecordShort();
				colorARGB = (readRecordShort() << 24) | (readRecordShort() << 16) | (readRecordShort() << 8) | readRecordShort();
				colorARGB2 = (readRecordShort() << 24) | (readRecordShort() << 16) | (readRecordShort() << 8) | readRecordShort();
				blendMode = readRecordShort() == 0 ? 4 : 16;
				opacity = readRecordShort();
				break;

			case 9:
				hasBar = (readRecordShort() == 1);
				subFrame = readRecordShort();
				break;

			case 10:
				polyX1 = readRecordShort();
				polyY1 = readRecordShort();
				polyX2 = readRecordShort();
				polyY2 = readRecordShort();
				polyX3 = readRecordShort();
				polyY3 = readRecordShort();
				colorARGB = (readRecordShort() << 24) | (readRecordShort() << 16) | (readRecordShort() << 8) | readRecordShort();
				hasBar = (readRecordShort() == 1);
				break;

			case 11:
				polyX1 = readRecordShort();
				polyY1 = readRecordShort();
				polyX2 = readRecordShort();
				polyY2 = readRecordShort();
				colorARGB = (readRecordShort() << 24) | (readRecordShort() << 16) | (readRecordShort() << 8) | readRecordShort();
				hasBar = (readRecordShort() == 1);
				break;

			case 12:
				drawW = readRecordShort();
				drawH = readRecordShort();
				break;
		}

		// Skip the trailing record word.
		skipRecordBytes(2);
	}

	/**
	 * Passes (cA + cB) >> 1 to setColorTheme and fills the area with paintGrid on the current
	 * graphics; drawFrame calls it with the same colour twice for non-opaque rectangles and with
	 * two colours for opcode 7.
	 */
	public static void drawTile(final int x, final int y, final int w, final int h, final int cA, final int cB) {
		setColorTheme((cA + cB) >> 1);
		paintGrid(graphics, x, y, w, h);
	}

	/**
	 * Writes the shared fields back into record subIndex (counted from 0 in script order) of frame
	 * index, so it must follow a loadFrame of the same record that filled every field. It walks
	 * headers by skipping, overwrites the matching record's x/y and payload in place, and stops at
	 * the match. If no record matches, reading past the script throws
	 * ArrayIndexOutOfBoundsException, which is swallowed, so nothing is changed.
	 */
	public static void playFrame(final int index, final int subIndex) {
		if (offsets == null) {
			offsets = new short[frameData.length << 1];
		}

		currentScript = frameData[index];
		recordPos = 0;

		// Grab the base X/Y position for the current widget.
		baseX = offsets[index << 1];
		baseY = offsets[(index << 1) + 1];

		try {
			for (int iii = 0;; ++iii) {
				// ignore previous id word
				skipRecordBytes(1);
				opcode = readRecordShort();
				// ignore current id word
				skipRecordBytes(2);
				stateKey = iii; // index of the current record
				// skip the draw x & y coords
				skipRecordBytes(4);

				switch (opcode) {
					case 0:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(1);
							return;
						}
						// Records that do not match are skipped by payload size: five words plus
						// the trailing word make 12 bytes.
						skipRecordBytes(12);
						break;

					case 1:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(2);
							return;
						}
						skipRecordBytes(6);
						break;

					case 2:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(3);
							return;
						}
						// Opcode 2's payload is only the trailing word.
						skipRecordBytes(2);
						break;

					case 3:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(4);
							return;
						}
						skipRecordBytes(20);
						break;

					case 4:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(5);
							return;
						}
						// Fifteen payload words plus the trailing word make the 32 bytes that
						// loadState(5) consumes.
						skipRecordBytes(32);
						break;

					case 5:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(6);
							return;
						}
						skipRecordBytes(18);
						break;

					case 6:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(7);
							return;
						}
						skipRecordBytes(12);
						break;

					case 7:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(8);
							return;
						}
						skipRecordBytes(28);
						break;

					case 8:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(9);
							return;
						}
						skipRecordBytes(6);
						break;

					case 9:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(10);
							return;
						}
						skipRecordBytes(24);
						break;

					case 10:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(11);
							return;
						}
						skipRecordBytes(20);
						break;

					case 11:
						if (subIndex == stateKey) {
							// Save this record's position info.
							saveState(0);

							// Save the parameters of the record.
							saveState(12);
							return;
						}
						skipRecordBytes(6);
						break;

					// An unknown opcode skips no payload, so the next header is read from right
					// after this one.
					default:
						break;
				}
			}
		} catch (final ArrayIndexOutOfBoundsException e) {
			// Reached when the cursor runs past the script, so a subIndex beyond the last record
			// is ignored.
			return;
		}
	}

	/**
	 * Reads record subIndex of frame index into the shared fields, leaving drawX/drawY in frame
	 * space and stateKey equal to subIndex. Every set* helper calls it before changing one field
	 * and calling playFrame, so the fields it leaves alone are written back unchanged.
	 */
	public static void loadFrame(final int index, final int subIndex) {
		if (offsets == null) {
			offsets = new short[frameData.length << 1];
		}

		currentScript = frameData[index];
		recordPos = 0;

		// Grab the base X/Y position for the current widget.
		baseX = offsets[index << 1];
		baseY = offsets[(index << 1) + 1];

		try {
			for (int iii = 0;; ++iii) {
				// Reads the whole header, including the stored key, which the next line replaces
				// with the ordinal.
				loadState(0);

				stateKey = iii; // index of the current record

				switch (opcode) {
					case 0:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(1);
							return;
						}
						// Records before the target are stepped over with the same sizes playFrame
						// uses.
						skipRecordBytes(12);
						break;

					case 1:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(2);
							return;
						}
						skipRecordBytes(6);
						break;

					case 2:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(3);
							return;
						}
						skipRecordBytes(2);
						break;

					case 3:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(4);
							return;
						}
						skipRecordBytes(20);
						break;

					case 4:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(5);
							return;
						}
						skipRecordBytes(32);
						break;

					case 5:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(6);
							return;
						}
						skipRecordBytes(18);
						break;

					case 6:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(7);
							return;
						}
						skipRecordBytes(12);
						break;

					case 7:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(8);
							return;
						}
						skipRecordBytes(28);
						break;

					case 8:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(9);
							return;
						}
						skipRecordBytes(6);
						break;

					case 9:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(10);
							return;
						}
						skipRecordBytes(24);
						break;

					case 10:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(11);
							return;
						}
						skipRecordBytes(20);
						break;

					case 11:
						if (subIndex == stateKey) {
							// Load the parameters of the record.
							loadState(12);
							return;
						}
						skipRecordBytes(6);
						break;

					default:
						break;
				}
			}
		} catch (final ArrayIndexOutOfBoundsException e) {
			// Same silent exit as in playFrame when the record is missing; the shared fields then
			// hold whatever the last header set.
			return;
		}
	}

	/**
	 * Changes the visibility flag of one record and writes it back; the load comes first so the
	 * other fields are the record's own.
	 */
	public static void setVisible(final int index, final int subIndex, final boolean value) {
		loadFrame(index, subIndex);
		hasBar = value;
		playFrame(index, subIndex);
	}

	/**
	 * With a string, stores it in slot ti of messages2 and points the record at that slot; with
	 * null, uses ti as the fallbackCode that drawFrame resolves through getString2 and sets
	 * labelIndex to -1 to select it.
	 */
	public static void setText(final int index, final int subIndex, final String s, final int ti) {
		loadFrame(index, subIndex);
		if (s != null) {
			messages2[ti] = s;
			labelIndex = ti;
		} else {
			fallbackCode = ti;
			labelIndex = -1;
		}
		playFrame(index, subIndex);
	}

	/**
	 * Works on frame 13 for every call: loads record subIndex, replaces headerId with ii (the
	 * sheet drawFrame draws from) and writes the record back.
	 */
	private static void setImage(final int index, final int subIndex, int ii) {
		loadFrame(13, subIndex);
		headerId = ii;
		playFrame(13, subIndex);
	}

	/**
	 * Replaces barHeight, which drawFrame passes to paintFrame as the frame to draw for a static
	 * image record.
	 */
	public static void setFrame(final int index, final int subIndex, final int frame) {
		loadFrame(index, subIndex);
		barHeight = frame;
		playFrame(index, subIndex);
	}

	/**
	 * Replaces colorIndex, the palette drawFrame applies to image and text records; for images, -1
	 * leaves the sheet's palette unchanged.
	 */
	public static void setColor(final int index, final int subIndex, final int ci) {
		loadFrame(index, subIndex);
		colorIndex = ci;
		playFrame(index, subIndex);
	}

	/**
	 * Shifts count consecutive records, starting at subIndex, by dX/dY, with one load-modify-write
	 * per record. Example: base x 10 and stored x 5 load as 15; dX 3 makes 18, which is saved as
	 * 8. A count of 0 or less moves nothing.
	 */
	public static void moveLayer(final int index, final int subIndex, final int count, final int dX, final int dY) {
		for (int i = subIndex; i < subIndex + count; ++i) {
			final int dy2 = dY;
			final int dx2 = dX;
			final int index2 = index;
			final int subIndex2 = i;
			loadFrame(index2, subIndex2);
			drawX += dx2;
			drawY += dy2;
			playFrame(index2, subIndex2);
		}
	}

	/**
	 * Loads any missing frame scripts through readChunk, so a second call only fills gaps, then
	 * allocates the 92-entry tables once, guarded by frameShorts being null.
	 */
	public static void initTables() {
		if (frameData == null) {
			frameData = new byte[184][];
		}

		for (int i = 0; i < 184; ++i) {
			if (frameData[i] == null) {
				final byte[][] array = frameData;
				final int n = i;
				final int n2 = i;
				array[n] = readChunk(n2);
			}
		}
		if (frameShorts == null) {
			frameShorts = new short[92][];
			frameBytesA = new byte[92][];
			frameInts = new int[92][];
			frameBytesB = new byte[92][];
			frameBytesC = new byte[92][];
			frameSizes = new int[92];
			commandStarts = new short[92][];
			commandActive = new boolean[92][];
			commandCounters = new int[92][];
			commandTypes = new byte[92][];
			commandParams = new byte[92][];
			commandLoopStart = new int[92][];
			commandPointers = new int[92][];
			commandEnds = new int[92][];
			commandTargetX = new int[92][];
			commandTargetY = new int[92][];
			commandTargets = new int[92][];
			commandSpeedX = new int[92][];
			commandSpeedY = new int[92][];
			frameShortsC = new short[92][];
			frameShortsD = new short[92][];
			scriptLengths = new int[92];
			activeScript = new int[92];
			scriptBases = new int[92];
		}
	}

	/**
	 * Paints every record of frame index, adding offsetX/offsetY to positions, until recordPos
	 * reaches the script length. Each record is decoded through loadState into the shared fields
	 * and drawn only when its visibility flag is set. Include records recurse, so the nested call
	 * reuses the shared fields and the cursor.
	 */
	public static void drawFrame(final Graphics g, final int index, final int offsetX, final int offsetY) {
		if (offsets == null) {
			offsets = new short[frameData.length << 1];
		}

		// Save the old graphics, and set the current.
		final Graphics oldGraphics = graphics;
		graphics = g;

		currentScript = frameData[index];
		final byte[] tempRecords = currentScript;
		// Kept in a local so the loop bound stays this script's length while nested calls replace
		// currentScript.
		final int tempRecordLength = tempRecords.length;
		recordPos = 0;

		// Grab the base X/Y position for the current widget.
		baseX = offsets[index << 1];
		baseY = offsets[(index << 1) + 1];

		// loop through each record in the script
		while (recordPos < tempRecordLength) {
			// Leaves drawX/drawY with the base already added; the offset is added next.
			loadState(0);

			// Adjust draw coordinates.
			int tempX = offsetX + drawX;
			int tempY = offsetY + drawY;

			switch (opcode) {
				case 0:
					// Image
					loadState(1);

					if (hasBar) {
						if (colorIndex != -1) {
							sheets[headerId].setPalette(colorIndex);
						}
						sheets[headerId].setMode(-1);

						// Animated images are drawn through their pooled sprite.
						if (ownerId != -1) {
							// The sprite is looked up by this frame and the record's stored key,
							// as registerFrame packed them; when no slot is found nothing is
							// drawn.
							final int i = findSlot(index, stateKey);
							if (i != -1) {
								Sprite widget;
								// setAnimation runs only when the sprite's animation differs from
								// ownerId.
								if ((widget = actorPool[i]).getAnimation() != ownerId) {
									widget.setAnimation(ownerId, -1, true);
								}
								widget.setPosition(tempX, tempY);
								widget.draw();
							}
						} else {
							// Static image: barHeight selects the frame painted from sheet
							// headerId.
							sheets[headerId].paintFrame(g, barHeight, tempX, tempY, 0);
						}
					}
					break;

				case 1:
					// Opcodes 1, 2 and 6 are decoded only to move the cursor past them; nothing is
					// painted.
					loadState(2);

					break;

				case 2:
					loadState(3);
					break;

				case 3:
					// Text
					loadState(4);
					// Draws only when visible and a text source exists: a non-null messages2 slot
					// when labelIndex is set, otherwise a fallbackCode other than -1, resolved
					// through getString2.
					if (hasBar && (labelIndex != -1 ? (messages2[labelIndex] != null) : (fallbackCode != -1))) {
						// flipped switches the palette from colorIndex to altColor.
						sheets[headerId].setPalette(flipped ? altColor : colorIndex);
						sheets[headerId].drawString(g, labelIndex != -1 ? messages2[labelIndex] : getString2(fallbackCode), tempX, tempY, anchorFlagsH | anchorFlagsV);
					}
					break;

				case 4:
					// Paragraph
					loadState(5);

					// Draw the text if applicable.
					if (hasBar && (labelIndex != -1 ? (messages2[labelIndex] != null) : (fallbackCode != -1))) {
						// setting font mods
						if (lineSpacing > -1) {
							sheets[headerId].setLineSpacing(lineSpacing);
						} else if (lineSpacing == -1) {
							// A value of -1 restores the default spacing; values below -1 leave
							// the spacing as it is.
							sheets[headerId].resetLineSpacing();
						}

						sheets[headerId].setPalette(flipped ? altColor : colorIndex);
						final String s = labelIndex != -1 ? messages2[labelIndex] : getString2(fallbackCode);
						final short[] lines = sheets[headerId].wrapText(s, drawW, false);

						// Shift the origin by the anchor flags.
						if ((anchorFlagsH & 8) != 0) {
							// The bits match the Graphics anchors: RIGHT (8) moves the origin to
							// the right edge and HCENTER (1) to the middle; for example, drawW 100
							// with HCENTER adds 50.
							tempX += drawW;
						} else if ((anchorFlagsH & 1) != 0) {
							tempX += (drawW >> 1);
						}

						if ((anchorFlagsV & 0x20) != 0) {
							// BOTTOM (0x20) and VCENTER (2) do the same vertically with drawH.
							tempY += drawH;
						} else if ((anchorFlagsV & 2) != 0) {
							tempY += (drawH >> 1);
						}

						// Frame 61 draws a scrolling window of the wrapped text, starting at
						// textOffset, instead of using the record's clip values.
						if (index == 61) {
							int arrowHeightUp = -17;
							int arrowHeightDown = 18;
							screenIndex = 3;
							if (drawW < 88) {
								screenIndex = 12;
								arrowHeightUp = -70;
								arrowHeightDown = 70;
							}
							// lines[0] is taken as the total line count for the lower-arrow test.
							textTotal = lines[0];
							sheets[headerId].drawWrapped(g, s, lines, tempX - 2, tempY, textOffset, screenIndex, anchorFlagsH | anchorFlagsV, alignFlags);

							// Up arrow while lines are scrolled off the top, down arrow while
							// textOffset + screenIndex < textTotal; for example, 5 lines with 3
							// shown and offset 2 give only an up arrow.
							if (textOffset > 0) {
								sheets[3].paintFrame(g, 8, tempX, tempY + arrowHeightUp, 0);
							}
							if (textOffset + screenIndex < textTotal) {
								sheets[3].paintFrame(g, 9, tempX, tempY + arrowHeightDown, 0);
							}
						} else {
							// Other paragraphs pass clipX and clipY where frame 61 passes its
							// offset and visible line count.
							sheets[headerId].drawWrapped(g, s, lines, tempX - 2, tempY, clipX, clipY, anchorFlagsH | anchorFlagsV, alignFlags);
						}
					}
					break;

				case 5:
					// SolidRect
					loadState(6);

					if (hasBar) {
						// The arithmetic shift gives -1 only for alpha 0xFF (0xFF336699 >> 24 is
						// -1); such colours are filled directly, and any other alpha goes through
						// drawTile.
						if ((colorARGB >> 24) == -1) {
							// we must be drawing a solid rectangle!
							g.setColor(colorARGB);
							if (rounded) {
								// Rounded rectangles use width and height minus one and a 10-pixel
								// corner arc.
								g.fillRoundRect(tempX, tempY, drawW - 1, drawH - 1, 10, 10);
							} else {
								fillRect(tempX, tempY, drawW, drawH);
							}
						} else {
							// we must be drawing a translucent rectangle!
							drawTile(tempX, tempY, drawW, drawH, colorARGB, colorARGB);
						}
					}
					break;

				case 6:
					loadState(7);
					break;

				case 7:
					loadState(8);
					if (hasBar) {
						// Two-colour record: drawTile receives both colours.
						drawTile(tempX, tempY, drawW, drawH, colorARGB, colorARGB2);
					}
					break;

				case 8:
					// Include Frame
					loadState(9);
					if (hasBar) {
						// A subFrame of -1 marks an include with no target.
						if (subFrame != -1) {
							// Save current pointer, recursively draw, and restore the previous pointer.
							// Save old environment states.
							int tempRecordPos = recordPos;
							byte[] tempCurrentScript = frameData[index];

							// The nested call moves recordPos and replaces currentScript, so both
							// are put back after it returns.
							drawFrame(g, subFrame, tempX, tempY);

							// Restore old environment states.
							recordPos = tempRecordPos;
							currentScript = tempCurrentScript;
						}
					}
					break;

				case 9:
					// Triangle
					loadState(10);
					if (hasBar) {
						// Triangle and line points are relative to the frame base, not to the
						// record's x/y.
						final int x1 = polyX1 + baseX + offsetX;
						final int y1 = polyY1 + baseY + offsetY;
						final int x2 = polyX2 + baseX + offsetX;
						final int y2 = polyY2 + baseY + offsetY;
						final int x3 = polyX3 + baseX + offsetX;
						final int y3 = polyY3 + baseY + offsetY;
						g.setColor(colorARGB);
						g.fillTriangle(x1, y1, x2, y2, x3, y3);
					}
					break;

				case 10:
					// Line
					loadState(11);

					if (hasBar) {
						// Draw the line.
						final int x1 = polyX1 + baseX + offsetX;
						final int y1 = polyY1 + baseY + offsetY;
						final int x2 = polyX2 + baseX + offsetX;
						final int y2 = polyY2 + baseY + offsetY;
						g.setColor(colorARGB);
						drawLine(x1, y1, x2, y2);
					}
					break;

				case 11:
					loadState(12);
					// Receives drawX/drawY with the base added but without offsetX/offsetY.
					drawIfVisible(drawX, drawY, drawW, drawH);
					break;
			}
		}

		// Restore old graphics.
		graphics = oldGraphics;
	}

	/**
	 * Creates sprites for the animated image records of frameID, unless some pool slot already
	 * belongs to that frame. Empty slots hold -1, whose owner is 0xffff, so they never match the
	 * frame ids 0 to 183 that frameData holds. Each image record whose ownerId is not -1 takes the
	 * first free slot, keyed by frameID and its stored record key; when all 100 slots are taken,
	 * the record gets no sprite.
	 */
	public static void registerFrame(final int frameID) {
		// If this is the first time the table has been defined, initialize it.
		if (actorPool == null) {
			actorPool = new Sprite[100];
			for (int i = 0; i < 100; ++i) {
				actorPool[i] = new Sprite();
			}
		}

		// If this is the first time the table has been defined, initialize it.
		if (actorTypes == null) {
			actorTypes = new int[100];
			for (int i = 0; i < 100; ++i) {
				actorTypes[i] = -1;
			}
		}

		// Does the widget already exist?
		boolean foundActor = false;
		for (int i = 0; i < 100; ++i) {
			if (getOwner(actorTypes[i]) == frameID) {
				foundActor = true;
				break;
			}
		}

		if (!foundActor) {
			currentScript = frameData[frameID];
			final int maxLen = currentScript.length;

			// recordPos is the loop variable; loadState and the skips advance it.
			for (recordPos = 0; recordPos < maxLen;) {
				loadState(0);

				switch (opcode) {
					case 0:
						// Image
						loadState(1);

						// Animated images get a pooled sprite.
						if (ownerId != -1) {
							int slot = -1;
							// Find a free slot.
							for (int i = 0; i < 100; ++i) {
								if (actorTypes[i] == -1) {
									slot = i;
									break;
								}
							}

							if (slot != -1) {
								// Pack frame and record index into the slot key.
								actorTypes[slot] = (frameID << 16) | stateKey;

								Sprite widget = actorPool[slot];
								// Example: frame 5 and key 3 pack to 0x50003, the value findSlot
								// rebuilds in drawFrame; the sprite then uses sheet headerId and
								// starts animation ownerId.
								widget.setIcon(sheets[headerId]);
								widget.startAnimation(ownerId, -1);
							}
						}
						break;

					case 1:
						// Other opcodes are skipped by the same payload sizes playFrame uses.
						skipRecordBytes(6);
						break;

					case 2:
						skipRecordBytes(2);
						break;

					case 3:
						skipRecordBytes(20);
						break;

					case 4:
						skipRecordBytes(32);
						break;

					case 5:
						skipRecordBytes(18);
						break;

					case 6:
						skipRecordBytes(12);
						break;

					case 7:
						skipRecordBytes(28);
						break;

					case 8:
						skipRecordBytes(6);
						break;

					case 9:
						skipRecordBytes(24);
						break;

					case 10:
						skipRecordBytes(20);
						break;

					case 11:
						skipRecordBytes(6);
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Linear search for the slot whose packed key equals (table << 16) | slot; returns -1 when
	 * there is none, which drawFrame treats as nothing to draw.
	 */
	private static final int findSlot(final int table, final int slot) {
		int slot2 = slot;
		int table2 = table;

		final int tslot = (table2 << 16) | slot2;
		for (int i = 0; i < 100; ++i) {
			if (actorTypes[i] == tslot) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Upper 16 bits of a packed key, masked so that -1 gives 0xffff and 0x50003 gives 5.
	 */
	private static final int getOwner(final int packedSlot) {
		return ((packedSlot >> 16) & 0xffff);
	}

	/**
	 * Calls signal(owner) on every pooled sprite registered to frameID; registerFrame must have
	 * created the tables first.
	 */
	public static void notifyOwner(final int frameID, final int owner) {
		for (int i = 0; i < 100; ++i) {
			if (getOwner(actorTypes[i]) == frameID) {
				actorPool[i].signal(owner);
			}
		}
	}
}
