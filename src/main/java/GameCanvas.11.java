/*
 * Holds the static drawing, resource-reading and storage helpers of a canvas whose game
 * coordinates are turned a quarter turn against the screen. The mirrored draw methods swap x and y
 * and flip game y against Cell.levelData or screenHeight before calling Graphics. A small binary
 * reader builds typed arrays and a packed string table from an InputStream, counting consumed
 * bytes in bytesRead, and getString2 decodes strings lazily through a 50-entry round-robin cache.
 * RecordStore helpers read or write record 1 and then close the store. Tint and gradient helpers
 * build ARGB pixel arrays and hand them to drawTransformedRgb, which does the final rotation.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] intBuffer;
    public static int state;
    public static int subState;
    public static int timer;
    static int offsetX;
    static int offsetY;
    public static byte[][] byteTables;
    public static final byte[][] constTables;
    public static GameObject[] objects;
    private static boolean[][] flags;
    public static Graphics screenGraphics = null;
    /**
     * Screen size in pixels. screenHeight is also the flip extent for drawRectMirrored and
     * fillTriangleMirrored, and resetView copies both values into viewWidth and viewHeight.
     */
    private static int screenWidth = 320;
    static int screenHeight = 240;
    /**
     * Running count of bytes consumed. Single-byte reads add one only when a byte arrived (read()
     * >= 0), while readFully adds the requested length.
     */
    private static int bytesRead = 0;
    private static int stringCount;
    private static String charsetName = "UTF-8";
    private static byte[] stringBytes;
    /**
     * stringOffsets has stringCount + 1 entries. Entry 0 stays 0 and entry i + 1 is the end of
     * string i, so string i spans stringOffsets[i] up to stringOffsets[i + 1] inside stringBytes.
     */
    private static int[] stringOffsets;
    private static String[] stringTable;
    /**
     * stringCache holds up to 50 decoded strings. cacheKeys[slot] is the string index kept in that
     * slot, or -1. cacheSlots[index] is the slot holding that string, or -1. cacheNext is the next
     * slot to overwrite, in round-robin order.
     */
    private static String[] stringCache;
    private static int[] cacheKeys;
    private static byte[] cacheSlots;
    private static int cacheNext;
    private static RecordStore recordStore;
    private static int tintColor;
    private static int[] tintTable;
    private static boolean ready;
    static int frame2;
    static int[][] grid;
    private static int cursor;
    private static int viewWidth;
    private static int viewHeight;

    // Game coordinates are rotated: game x maps to screen y, game y is mirrored onto screen x.
    static final void fillRectMirrored(Graphics g, int x, int y, int width, int height) {
        // Example: with Cell.levelData at 240, a rectangle 10 wide and 20 high at game (5, 30)
        // becomes the screen rectangle x = 240 - 30 - 20 = 190, y = 5, width 20, height 10.
        g.fillRect(Cell.levelData - y - height, x, height, width);
    }

    static final void drawRectMirrored(Graphics g, int x, int y, int width, int height) {
        // Same axis swap as fillRectMirrored, but the flip is measured against screenHeight.
        g.drawRect(screenHeight - y - height, x, height, width);
    }

    static final void fillArcMirrored(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        // Width and height trade places and the start angle moves back 90 degrees to follow the
        // quarter turn; the arc extent is kept as given.
        g.fillArc(Cell.levelData - y - height, x, height, width, startAngle - 90, arcAngle);
    }

    static final void drawArcMirrored(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(Cell.levelData - y - height, x, height, width, startAngle - 90, arcAngle);
    }

    // <editor-fold defaultstate="collapsed" desc="drawImage+drawRegion">
    static final void drawImageSafe(Graphics g, Image img, int x, int y, int anchor, boolean shaded) {
        // Any exception from drawImage is swallowed, so a failed draw only skips this image.
        try {
            g.drawImage(img, x, y, anchor);
        } catch (Exception e) {
            return;
        }
    }

    private static final void drawImageRegion(Image srcImage, int srcX, int srcY, int srcColW, int srcRowW, int srcAnim,
                                             int destX, int destY, int viewAlign, boolean shaded) {
        // viewAlign is remapped to Graphics anchors through the rotation. HCENTER and VCENTER
        // trade places, LEFT becomes TOP, RIGHT becomes BOTTOM, TOP becomes RIGHT and BOTTOM
        // becomes LEFT, because game x runs down the screen and game y runs mirrored across it.
        int anchorPoint = 0;
        if ((viewAlign & 1) != 0) {
            anchorPoint |= 2;
        }
        if ((viewAlign & 2) != 0) {
            anchorPoint |= 1;
        }
        if ((viewAlign & 4) != 0) {
            anchorPoint |= 16;
        }
        if ((viewAlign & 8) != 0) {
            anchorPoint |= 32;
        }
        if ((viewAlign & 16) != 0) {
            anchorPoint |= 8;
        }
        if ((viewAlign & 32) != 0) {
            anchorPoint |= 4;
        }
        // Adds a quarter turn to the Sprite transform value: none becomes ROT90, ROT90 becomes
        // ROT180, ROT180 becomes ROT270, ROT270 becomes none, and MIRROR becomes MIRROR_ROT90.
        // Values 1, 4 and 7 pass through as they are.
        if (srcAnim == 0) {
            srcAnim = 5;
        } else if (srcAnim == 5) {
            srcAnim = 3;
        } else if (srcAnim == 3) {
            srcAnim = 6;
        } else if (srcAnim == 6) {
            srcAnim = 0;
        } else if (srcAnim == 2) {
            srcAnim = 7;
        }
        int screenX = Cell.levelData - destY;
        int screenY = destX;
        int anchorAlign = anchorPoint;
        // The source rectangle is clamped to the image. A negative srcX shortens the width by the
        // overhang, so srcX -3 with width 10 becomes srcX 0 with width 7.
        if (srcX < 0) {
            srcColW += srcX;
            srcX = 0;
        }
        // The right edge is trimmed so that srcX + srcColW equals the image width. For a 32-wide
        // image, srcX 28 with width 10 gives width 4. The vertical checks below do the same for
        // rows.
        if (srcX + srcColW >= srcImage.getWidth()) {
            srcColW += srcImage.getWidth() - (srcX + srcColW);
        }
        if (srcY < 0) {
            srcRowW += srcY;
            srcY = 0;
        }
        if (srcY + srcRowW >= srcImage.getHeight()) {
            srcRowW += srcImage.getHeight() - (srcY + srcRowW);
        }
        // A region clamped to nothing is skipped before drawRegion is called.
        if (srcRowW <= 0 || srcColW <= 0) {
            return;
        }
        try {
            // This always draws on screenGraphics. Exceptions are swallowed, as in drawImageSafe.
            screenGraphics.drawRegion(srcImage, srcX, srcY, srcColW, srcRowW, srcAnim, screenX, screenY, anchorAlign);
        } catch (Exception e) {
            return;
        }
    }
    // </editor-fold>

    static final void fillTriangleMirrored(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Each vertex is rotated on its own: game (x, y) becomes screen (screenHeight - y, x).
        screenGraphics.fillTriangle(screenHeight - y1, x1, screenHeight - y2, x2, screenHeight - y3, x3);
    }

    static final void drawTransformedRgb(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean transformAlpha, int transform, int colorKey, boolean isTdbTr) {
        int temp;
        if (isTdbTr) {
            // rotate the target rectangle into screen space and adjust the transform to match
            temp = height;
            // If the transform already swaps axes (bit 4), another quarter turn clears that bit
            // and flips both mirror bits, so 4 becomes 3 and 6 becomes 1. Otherwise bit 4 is just
            // added, so 0 becomes 4. temp takes the extent that will lie along game y.
            if ((transform & 4) != 0) {
                temp = width;
                int temp2 = transform & ~4;
                if ((temp2 & 2) != 0) {
                    temp2 &= ~2;
                } else {
                    temp2 |= 2;
                }
                if ((temp2 & 1) != 0) {
                    temp2 &= ~1;
                } else {
                    temp2 |= 1;
                }
                transform = temp2;
            } else {
                transform |= 4;
            }
            int oldX = x;
            // The top-left corner is rotated with the same formula as fillRectMirrored, using the
            // extent picked above.
            x = Cell.levelData - y - temp;
            y = oldX;
        }
        // A non-zero transform is applied in software by Cell.transformRgb. When bit 4 swaps axes,
        // width and height trade places and scanlength is set to the new width, so the transformed
        // rows are read at that pitch.
        if (transform != 0) {
            if ((transform & 4) != 0) {
                temp = width;
                width = height;
                height = temp;
                scanlength = width;
            }
            rgb = Cell.transformRgb(rgb, width, height, transform, (int[]) null);
        }
        // The translation is cancelled and folded into the drawRGB coordinates, then put back, so
        // g carries the same translation afterwards.
        int screenX = g.getTranslateX();
        int screenY = g.getTranslateY();
        g.translate(-screenX, -screenY);
        g.drawRGB(rgb, offset, scanlength, screenX + x, screenY + y, width, height, processAlpha);
        g.translate(screenX, screenY);
    }

    // Header byte: high nibble = element width, bit 3 = 16-bit count, low 3 bits = array kind.
    private static Object readObject(InputStream in) {
        // Reads one array, recursing for nested ones. Example: header 0x12 gives typeID 1,
        // dataSize 2 and a one-byte count; a count of 3 then yields an int[3] of sign-extended
        // 16-bit values. Any exception leaves the result null.
        Object objectArray = null;
        try {
            int firstByte = readUnsignedByte(in);
            int typeID = firstByte >> 4;
            int dataSize = firstByte & 7;
            int numToRead;
            if ((firstByte & 8) != 0) {
                numToRead = readUnsignedShort(in);
            } else {
                numToRead = readUnsignedByte(in);
            }
            switch (dataSize) {
                case 0: {
                    byte[] bArray = new byte[numToRead];
                    for (int i = 0; i < numToRead; i++) {
                        bArray[i] = (byte) readUnsignedByte(in);
                    }
                    objectArray = bArray;
                    break;
                }
                case 1: {
                    short[] shArray = new short[numToRead];
                    // typeID 0 stores each element as one signed byte, so a stored 0xFF becomes
                    // -1. Otherwise two bytes are read as a signed short.
                    if (typeID == 0) {
                        for (int i = 0; i < numToRead; i++) {
                            shArray[i] = (byte) readUnsignedByte(in);
                        }
                    } else {
                        for (int i = 0; i < numToRead; i++) {
                            shArray[i] = (short) readUnsignedShort(in);
                        }
                    }
                    objectArray = shArray;
                    break;
                }
                case 2: {
                    int[] iArray = new int[numToRead];
                    // Int elements take 1, 2 or 4 bytes for typeID 0, 1 or any other value, and
                    // the narrower ones are sign-extended.
                    if (typeID == 0) {
                        for (int i = 0; i < numToRead; i++) {
                            iArray[i] = (byte) readUnsignedByte(in);
                        }
                    } else if (typeID == 1) {
                        for (int i = 0; i < numToRead; i++) {
                            iArray[i] = (short) readUnsignedShort(in);
                        }
                    } else {
                        for (int i = 0; i < numToRead; i++) {
                            iArray[i] = readInt(in);
                        }
                    }
                    objectArray = iArray;
                    break;
                }
                // dataSize 3 to 7 mean arrays of arrays. The low two bits pick the byte, short or
                // int family (3 counts as int). typeID 2 makes a two-level array and any other
                // value a three-level one.
                default: {
                    Object[] nested;
                    switch (dataSize & 3) {
                        case 0:
                            if (typeID == 2) {
                                nested = new byte[numToRead][];
                            } else {
                                nested = new byte[numToRead][][];
                            }
                            break;
                        case 1:
                            if (typeID == 2) {
                                nested = new short[numToRead][];
                            } else {
                                nested = new short[numToRead][][];
                            }
                            break;
                        default:
                            if (typeID == 2) {
                                nested = new int[numToRead][];
                            } else {
                                nested = new int[numToRead][][];
                            }
                            break;
                    }
                    for (int i = 0; i < numToRead; i++) {
                        // A child that fails comes back null from its own call. A child of the
                        // wrong array type raises ArrayStoreException, which the outer catch turns
                        // into a null result.
                        nested[i] = readObject(in);
                    }
                    objectArray = nested;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return objectArray;
    }

    private static int readUnsignedByte(InputStream in) throws IOException {
        // At end of stream read() gives -1, which is returned without being counted.
        int b = in.read();
        if (b >= 0) {
            bytesRead++;
        }
        return b;
    }

    private static int readUnsignedShort(InputStream in) throws IOException {
        int a = readUnsignedByte(in);
        int b = readUnsignedByte(in);
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        return (a & 0xFF) | ((b & 0xFF) << 8);
    }

    private static int readInt(InputStream in) throws IOException {
        int a = readUnsignedByte(in);
        int b = readUnsignedByte(in);
        int c = readUnsignedByte(in);
        int d = readUnsignedByte(in);
        // Little-endian: bytes 01 00 00 80 give 0x80000001, a negative int.
        return (a & 0xFF) | ((b & 0xFF) << 8) | ((c & 0xFF) << 16) | ((d & 0xFF) << 24);
    }

    private static int readFully(InputStream in, byte[] b, int offset, int length) {
        int numRead = 0;
        int remaining = length;
        int result;
        try {
            // Loops because InputStream.read may return fewer bytes than asked. bytesRead advances
            // by the requested length, and that length is returned whatever the loop transferred.
            while (remaining > 0) {
                result = in.read(b, numRead, remaining);
                remaining -= result;
                numRead += result;
            }
        } catch (Exception e) {
        }
        bytesRead += length;
        return length;
    }

    private static int readStringTable(InputStream in) {
        try {
            // Layout: a 32-bit count, then count end offsets, then the joined UTF-8 text, whose
            // length is the last offset.
            stringCount = readInt(in);
            stringOffsets = new int[stringCount + 1];
            for (int i = 1; i < stringCount + 1; i++) {
                stringOffsets[i] = readInt(in);
            }
            stringBytes = new byte[stringOffsets[stringCount]];
            readFully(in, stringBytes, 0, stringBytes.length);
        } catch (Exception e) {
        }
        // Equals the bytes consumed: 4 for the count, 4 per offset and the text. Example: 3
        // strings totalling 30 bytes give 30 + (4 << 2) = 46.
        return stringBytes.length + ((stringCount + 1) << 2);
    }

    private static void resetStringCache() {
        // The two 50-slot arrays are allocated once and reused. cacheSlots is replaced only when
        // the table has more strings than it covers. Run this after readStringTable, so getString2
        // can index every string.
        if (stringCache == null) {
            stringCache = new String[50];
            cacheKeys = new int[50];
        }
        if (cacheSlots == null || cacheSlots.length < stringCount) {
            cacheSlots = new byte[stringCount];
        }
        for (int i = 0; i < cacheKeys.length; i++) {
            cacheKeys[i] = -1;
        }
        for (int i = 0; i < cacheSlots.length; i++) {
            cacheSlots[i] = -1;
        }
        cacheNext = 0;
    }

    static String getString2(int index) {
        // A hit returns the cached string. On a miss the bytes are decoded into slot cacheNext,
        // and the string that held that slot loses its mapping, so it is decoded again next time.
        // After 50 misses cacheNext wraps to 0 and the 51st miss evicts the first string.
        if (cacheSlots[index] != -1) {
            return stringCache[cacheSlots[index] & 0xFF];
        }
        try {
            int length = stringOffsets[index + 1] - stringOffsets[index];
            // Empty strings return null and are never cached; decoding errors also return null.
            if (length == 0) {
                return null;
            }
            String tempString = new String(stringBytes, stringOffsets[index], length, charsetName);
            stringCache[cacheNext] = tempString;
            if (cacheKeys[cacheNext] != -1) {
                cacheSlots[cacheKeys[cacheNext]] = -1;
            }
            cacheSlots[index] = (byte) cacheNext;
            cacheKeys[cacheNext] = index;
            cacheNext++;
            if (cacheNext >= 50) {
                cacheNext = 0;
            }
            return tempString;
        } catch (Exception e) {
            return null;
        }
    }

    private static void clearStringTable() {
        // Only the table itself is dropped. The decoded-string cache keeps its entries until
        // resetStringCache runs.
        if (stringTable != null) {
            for (int i = 0; i < stringCount; i++) {
                stringTable[i] = null;
            }
            stringTable = null;
        }
        stringOffsets = null;
        stringBytes = null;
        stringCount = 0;
    }

    private static void closeStore() {
        // Does nothing when no store is open. Close errors are ignored, and the field is cleared
        // either way.
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        recordStore = null;
    }

    private static void openStore(String storeName) throws RecordStoreException {
        // The second argument creates the store if it does not exist yet.
        recordStore = RecordStore.openRecordStore(storeName, true);
    }

    static byte[] loadBytes(String storeName) {
        return loadRecord(storeName);
    }

    private static byte[] loadRecord(String storeName) {
        // Only record 1 is used. This returns its bytes, or null when the store is empty or an RMS
        // call fails, and the store is closed afterwards in both cases.
        byte[] b = null;
        try {
            openStore(storeName);
            if (recordStore.getNumRecords() > 0) {
                b = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            b = null;
        }
        closeStore();
        return b;
    }

    static void saveRecord(String name, byte[] b) {
        // b must be non-null because its length is read first. Record 1 is overwritten if the
        // store already holds a record; otherwise the data is added as the first record. Failures
        // are ignored.
        int len = b.length;
        int offset = 0;
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, b, offset, len);
            } else {
                recordStore.addRecord(b, offset, len);
            }
        } catch (RecordStoreException e) {
        }
        closeStore();
    }

    public static void setTint(int color) {
        // The 256-entry array is refilled only on first use or when the colour changes. Every
        // entry holds the same ARGB value, so it works as a 16x16 block of solid colour for
        // tintRegion.
        if (color != tintColor || tintTable == null) {
            tintColor = color;
            if (tintTable == null) {
                tintTable = new int[256];
            }
            int index = 256;
            while (index > 0) {
                tintTable[--index] = color;
            }
        }
    }

    public static void tintRegion(Graphics g, int x, int y, int width, int height) {
        // The clip is read with width and height swapped, to express it in game axes, and the
        // request is intersected with it. Example: a clip spanning x 0 to 100 and a rectangle at x
        // 80, width 50 give actualX 80 and actualWidth 20.
        int clipX = g.getClipY();
        int clipY = getClipOriginX(g);
        int clipWidth = g.getClipHeight();
        int clipHeight = g.getClipWidth();
        int actualX = x > clipX ? x : clipX;
        int actualY = y > clipY ? y : clipY;
        int actualWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - actualX;
        int actualHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - actualY;
        if (actualWidth <= 0 || actualHeight <= 0) {
            return;
        }
        // The intersection goes to setMirroredClip before drawing, because the full 16x16 tiles
        // below can reach past it. The saved clip values are passed back at the end.
        setMirroredClip(g, actualX, actualY, actualWidth, actualHeight);
        // The rectangle is rotated here, so drawTransformedRgb is called with its rotation flag
        // off.
        int adjustedX = Cell.levelData - actualY - actualHeight;
        int adjustedY = actualX;
        int adjustedWidth = actualHeight;
        int adjustedHeight = actualWidth;
        // Under 256 pixels, one call covers the whole area and reads adjustedWidth pixels per row
        // from the table; 10 by 20 pixels (200) fits.
        if ((adjustedWidth * adjustedHeight) < 256) {
            drawTransformedRgb(g, tintTable, 0, adjustedWidth, adjustedX, adjustedY, adjustedWidth, adjustedHeight, true, true, 0, -1, false);
        } else {
            // the tint table holds 256 pixels, so larger areas are covered in 16x16 tiles
            int endX = adjustedX + adjustedWidth;
            int endY = adjustedY + adjustedHeight;
            for (int currX = adjustedX; currX < endX; currX += 16) {
                for (int currY = adjustedY; currY < endY; currY += 16) {
                    drawTransformedRgb(g, tintTable, 0, 16, currX, currY, 16, 16, true, true, 0, -1, false);
                }
            }
        }
        setMirroredClip(g, clipX, clipY, clipWidth, clipHeight);
    }

    static final void resetView() {
        // Puts the view back to full screen size with a fresh 13-row grid and the cursor at 0, and
        // marks the canvas ready.
        frame2 = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        grid = new int[13][];
        cursor = 0;
        ready = true;
    }

    public static void fillGradient(int x, int y, int width, int height, int startColor, int endColor, int direction) {
        // Draws one solid line per colour step, in 16.16 fixed point. Directions 4 and 8 draw
        // vertical lines across x, starting from the right or left edge. Directions 16 and 32 draw
        // horizontal lines across y, starting from the bottom or top. Any other value draws
        // nothing.
        int startRed = (startColor >> 16) & 0xFF;
        int startGreen = (startColor >> 8) & 0xFF;
        int startBlue = startColor & 0xFF;
        int endRed = (endColor >> 16) & 0xFF;
        int endGreen = (endColor >> 8) & 0xFF;
        int endBlue = endColor & 0xFF;
        int rDiff = endRed - startRed;
        int gDiff = endGreen - startGreen;
        int bDiff = endBlue - startBlue;
        // Example: red going from 0 to 255 over width 256 gives step 255 and an increment of
        // 65536, which is 1.0, so red rises by one per line. The span minus one is a divisor, so
        // it must be at least 1.
        int currentRed = startRed << 16;
        int currentGreen = startGreen << 16;
        int currentBlue = startBlue << 16;
        int endX = x + width - 1;
        int endY = y + height - 1;
        int step;
        int xIncrement, yIncrement;
        int currentX, currentY;
        int color;
        if (direction == 4) {
            step = (endX - x);
            xIncrement = (rDiff << 16) / step;
            yIncrement = (gDiff << 16) / step;
            int zIncrement = (bDiff << 16) / step;
            for (currentX = endX; currentX >= x; currentX--) {
                // Alpha is always forced opaque; only the integer part of each accumulator is
                // used.
                color = (0xFF << 24) | (currentRed >> 16) << 16;
                color |= (currentGreen >> 16) << 8;
                color |= (currentBlue >> 16);
                screenGraphics.setColor(color);
                drawMirroredLine(screenGraphics, currentX, y, currentX, endY);
                currentRed += xIncrement;
                currentGreen += yIncrement;
                currentBlue += zIncrement;
            }
            return;
        }
        if (direction == 8) {
            step = (endX - x);
            xIncrement = (rDiff << 16) / step;
            yIncrement = (gDiff << 16) / step;
            int zIncrement = (bDiff << 16) / step;
            for (currentX = x; currentX <= endX; currentX++) {
                color = (0xFF << 24) | (currentRed >> 16) << 16;
                color |= (currentGreen >> 16) << 8;
                color |= (currentBlue >> 16);
                screenGraphics.setColor(color);
                drawMirroredLine(screenGraphics, currentX, y, currentX, endY);
                currentRed += xIncrement;
                currentGreen += yIncrement;
                currentBlue += zIncrement;
            }
            return;
        }
        if (direction == 16) {
            step = (endY - y);
            xIncrement = (rDiff << 16) / step;
            yIncrement = (gDiff << 16) / step;
            int zIncrement = (bDiff << 16) / step;
            for (currentY = endY; currentY >= y; currentY--) {
                color = (0xFF << 24) | (currentRed >> 16) << 16;
                color |= (currentGreen >> 16) << 8;
                color |= (currentBlue >> 16);
                screenGraphics.setColor(color);
                drawMirroredLine(screenGraphics, x, currentY, endX, currentY);
                currentRed += xIncrement;
                currentGreen += yIncrement;
                currentBlue += zIncrement;
            }
            return;
        }
        if (direction == 32) {
            step = (endY - y);
            xIncrement = (rDiff << 16) / step;
            yIncrement = (gDiff << 16) / step;
            int zIncrement = (bDiff << 16) / step;
            for (currentY = y; currentY <= endY; currentY++) {
                color = (0xFF << 24) | (currentRed >> 16) << 16;
                color |= (currentGreen >> 16) << 8;
                color |= (currentBlue >> 16);
                screenGraphics.setColor(color);
                drawMirroredLine(screenGraphics, x, currentY, endX, currentY);
                currentRed += xIncrement;
                currentGreen += yIncrement;
                currentBlue += zIncrement;
            }
        }
    }

    private static void drawGradient(int x, int y, int width, int height, int startColor, int endColor, int direction) {
        // Builds the gradient as ARGB pixels in the buffer from Cell.getRgbBuffer, then draws that
        // buffer over and over across the area. actualWidth is the span along the gradient and
        // actualHeight the span across it. Unlike fillGradient, alpha is interpolated too.
        int actualWidth = width;
        int actualHeight = height;
        if (direction == 16 || direction == 32) {
            actualWidth = height;
            actualHeight = width;
        }
        // Directions 4 and 16 run the opposite way, which is done by swapping the colours rather
        // than reversing the fill.
        if (direction == 4 || direction == 16) {
            int temp = startColor;
            startColor = endColor;
            endColor = temp;
        }
        int[] pixelBuffer = Cell.getRgbBuffer((int[]) null);
        // chunkSize is how many lines across the gradient fit in the buffer, capped at
        // actualHeight. A 4096-pixel buffer and a 100-pixel span give 40 lines.
        int chunkSize = actualHeight < (pixelBuffer.length / actualWidth) ? actualHeight : (pixelBuffer.length / actualWidth);
        int startAlpha = (startColor >>> 24);
        int startRed = (startColor >> 16) & 0xFF;
        int startGreen = (startColor >> 8) & 0xFF;
        int startBlue = startColor & 0xFF;
        int endAlpha = (endColor >>> 24);
        int endRed = (endColor >> 16) & 0xFF;
        int endGreen = (endColor >> 8) & 0xFF;
        int endBlue = endColor & 0xFF;
        // actualWidth - 1 is a divisor, so the gradient must span at least 2 pixels.
        int alphaIncrement = ((endAlpha - startAlpha) << 16) / (actualWidth - 1);
        int redIncrement = ((endRed - startRed) << 16) / (actualWidth - 1);
        int greenIncrement = ((endGreen - startGreen) << 16) / (actualWidth - 1);
        int blueIncrement = ((endBlue - startBlue) << 16) / (actualWidth - 1);
        int currentAlpha = startAlpha << 16;
        int currentRed = startRed << 16;
        int currentGreen = startGreen << 16;
        int currentBlue = startBlue << 16;
        // horizontal gradients fill the buffer column by column, vertical ones row by row
        int stride;
        int rowAdjust;
        // For 16 and 32, each colour fills chunkSize consecutive pixels, one row of a
        // chunkSize-wide buffer. For 4 and 8, the stride width walks down chunkSize rows and
        // rowAdjust steps back to the top of the next column; width 100 with chunkSize 40 gives
        // -3999.
        if (direction != 4 && direction != 8) {
            stride = 1;
            rowAdjust = 0;
        } else {
            stride = width;
            rowAdjust = -(width * chunkSize) + 1;
        }
        int s = 0;
        for (int i = 0; i < actualWidth; i++) {
            int j = chunkSize;
            while (--j >= 0) {
                pixelBuffer[s] = startColor;
                s += stride;
            }
            currentAlpha += alphaIncrement;
            currentRed += redIncrement;
            currentGreen += greenIncrement;
            currentBlue += blueIncrement;
            // The 16.16 accumulators are repacked. Shifting alpha left 8 puts its integer part in
            // bits 24-31, red's integer part already sits in bits 16-23, green shifted right 8
            // lands in bits 8-15, and blue shifted right 16 lands in bits 0-7.
            startColor = (currentAlpha << 8) & 0xFF000000 |
                    ((currentRed) & 0xFF0000) |
                    ((currentGreen >> 8) & 0xFF00) |
                    ((currentBlue >> 16) & 0xFF);
            s += rowAdjust;
        }
        if (direction == 4 || direction == 8) {
            // Each pass advances by chunkSize lines across the gradient, and the last pass draws
            // only the lines that remain; 100 lines with chunkSize 40 draw 40, 40, then 20.
            for (; actualHeight > 0; actualHeight -= chunkSize, y += chunkSize) {
                int lineW = chunkSize < actualHeight ? chunkSize : actualHeight;
                drawTransformedRgb(screenGraphics, pixelBuffer, 0, width, x, y, width, lineW, true, true, 0, -1, true);
            }
        } else if (direction == 16 || direction == 32) {
            for (; actualHeight > 0; actualHeight -= chunkSize, x += chunkSize) {
                int lineW = chunkSize < actualHeight ? chunkSize : actualHeight;
                // Vertical gradients read the buffer with chunkSize as the row pitch, to match how
                // it was filled above.
                drawTransformedRgb(screenGraphics, pixelBuffer, 0, chunkSize, x, y, lineW, height, true, true, 0, -1, true);
            }
        }
    }

}
