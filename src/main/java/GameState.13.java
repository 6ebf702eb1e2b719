/*
 * Static helpers for a canvas-based game: drawing raw ARGB pixel blocks with transforms and
 * clipping, decoding typed arrays and string tables from resource streams, keeping one byte record
 * per persistent store, and holding HUD flag and setting state. All state lives in static fields,
 * so every caller shares one string table, one open record store at a time, one fill tile and one
 * HUD configuration. The sprite helpers form a chain of overloads that ends in drawClippedRgb,
 * which either trims the rectangle itself (for the back buffer) or leaves clipping to drawRGB.
 * Strings are loaded in two stages: raw offsets and UTF-8 bytes are read first, then decoded into
 * a String array and the raw buffers released.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameState extends Canvas implements Runnable {

    public static Icon[]         starFrames;
    public static short[]        sWin;
    public static int            gameMode;
    public static int            nextGameMode;
    public static int            tickCount;
    public static StringBuffer   textBuffer;
    public static long[]         readBuffers;
    public static boolean[]      loadFlags;
    public static StringBuffer   lineBuffer;
    public static byte[]         mapPayFlags;
    public static int            keyStates;
    public static int            keysPressed;
    public static int            keysReleased;
    public static short[][]      mapGridB;
    public static byte[]         colorRamp;
    public static int            menuIndex;
    public static short[]        shapeV;
    public static int            scrollX;
    public static int            scrollY;
    public static byte[][]       mapGridA;
    public static final byte[][] constantTables;
    public static Sprite[]       stageSprites;
    public static String[]       stateNames;
    public static byte[]         paletteB;
    public static byte[]         tgaPixelBuf;
    public static String[]       textLines;

    /**
     * The back buffer's Graphics; drawing code compares against it by reference to choose
     * canvas-sized bounds and manual trimming.
     */
    private static Graphics g_backbuffer = null;
    /**
     * Canvas size used as the right and bottom bounds whenever drawing targets the back buffer.
     */
    private static int canvasWidth = 176;
    private static int canvasHeight = 205;
    private static Random random;
    private static InputStream resourceStream;
    private static boolean resourcesInMemory;
    /**
     * Running count of bytes consumed by the read helpers; end-of-stream reads in readUnsignedByte
     * are not counted.
     */
    private static int bytesRead = 0;
    private static int stringCount;
    private static String stringEncoding = "UTF-8";
    private static byte[] stringData;
    private static int[] stringOffsets;
    /**
     * Decoded strings; while null, getString2 decodes straight from stringData and stringOffsets.
     */
    private static String[] strings;
    private static RecordStore RMS_recordStore;
    private static int tileColor;
    private static int[] tilePixels;
    private static Image tileImage;
    private static boolean hudReady;
    private static int hudFlags;
    private static int[][] hudSettings;
    /**
     * Records which of flags 0 to 4 have ever been set since initHud, kept apart from hudFlags.
     */
    private static int hudChangedFlags;
    private static int hudWidth;
    private static int hudHeight;
    
    static final Image createRgbImage(final int[] rgb, final int width, final int height, final boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }
    
    static final void drawSprite(final Graphics graphics, final int[] pixels, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final boolean processAlpha) {
        drawSpriteEx(graphics, pixels, offset, scanlength, x, y, width, height, processAlpha, true, 0);
    }
    
    /**
     * Passes -1 as the color and true for clip, so only pixels, transform and blend choice vary
     * from here on.
     */
    static final void drawSpriteEx(final Graphics graphics, final int[] pixels, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final boolean processAlpha, final boolean blend, final int transform) {
        drawSpriteClipped(graphics, pixels, offset, scanlength, x, y, width, height, processAlpha, blend, transform, -1, true);
    }
    
    static final void drawSpriteClipped(final Graphics graphics, int[] pixels, final int offset, int scanlength, final int x, final int y, int width, int height, final boolean processAlpha, final boolean blend, final int transform, final int color, final boolean clip) {
        // Draw into Icon's pixel target when one is set
        if (Icon.targetPixels != null) {
            Icon.blit(Icon.targetPixels, Icon.targetWidth, Icon.targetHeight, Icon.targetClip, x, y, pixels, width, height, processAlpha ? (blend ? 2 : 1) : 0, transform, -1);
            return;
        }
        if (transform != 0) {
            // Bit 4 of the transform swaps the axes, so width and height trade places and the scan
            // length becomes the new width, since the transformed buffer is packed row by row.
            if ((transform & 0x4) != 0x0) {
                final int swap = width;
                width = height;
                height = swap;
                scanlength = width;
            }
            pixels = Icon.transformPixels(pixels, width, height, transform);
        }
        if (graphics == GameState.g_backbuffer) {
            // The linear offset is split into a source column and row, e.g. offset 35 with
            // scanlength 16 gives srcX 3 and srcY 2.
            drawClippedRgb(graphics, GameState.canvasWidth, GameState.canvasHeight, pixels, scanlength, offset % scanlength, offset / scanlength, x, y, width, height, processAlpha);
            return;
        }
        // For any other Graphics the right and bottom edges of its current clip are passed as
        // bounds.
        drawClippedRgb(graphics, graphics.getClipX() + graphics.getClipWidth(), graphics.getClipY() + graphics.getClipHeight(), pixels, scanlength, offset % scanlength, offset / scanlength, x, y, width, height, processAlpha);
    }
    
    // Clips against the back buffer's bounds before drawing.
    private static void drawClippedRgb(final Graphics graphics, final int right, final int bottom, final int[] pixels, final int scanlength, final int srcX, final int srcY, int x, int y, int width, int height, final boolean processAlpha) {
        // Recombines the source column and row into a linear offset, which the trimming steps
        // below then advance.
        int offset = srcX + srcY * scanlength;
        if (graphics == GameState.g_backbuffer) {
            // Nothing overlaps the bounds, so drawRGB is skipped entirely.
            if (x >= right || x + width <= 0 || y >= bottom || y + height <= 0) {
                return;
            }
            // A negative x drops the hidden left columns: x of -5 with width 20 moves the offset 5
            // pixels right, leaves width 15 and draws at 0.
            if (x <= 0) {
                offset -= x;
                width += x;
                x = 0;
            }
            if (x + width >= right) {
                width = right - x;
            }
            if (y + height >= bottom) {
                height = bottom - y;
            }
            // Trimming the top moves the offset down by whole rows, scanlength pixels per hidden
            // row.
            if (y <= 0) {
                offset -= y * scanlength;
                height += y;
                y = 0;
            }
        }
        // Non-back-buffer targets arrive untrimmed and depend on drawRGB clipping to the Graphics
        // clip.
        graphics.drawRGB(pixels, offset, scanlength, x, y, width, height, processAlpha);
    }
    
    public static final Image createImageFromBytes(final byte[] data, final int offset, final int length) {
        return Image.createImage(data, 0, length);
    }
    
    public static final void readImageRgb(final Image image, final int[] rgb, final int offset, final int scanlength, final int x, final int y, final int width, final int height) {
        image.getRGB(rgb, offset, scanlength, x, y, width, height);
    }
    
    // Header byte: bits 0-2 type, bit 3 two-byte length, bits 4+ element width or nesting depth.
    private static Object readObject(final InputStream inputStream) {
        Object out = null;
        try {
            final int header = readUnsignedByte(inputStream);
            final int elemSize = header >> 4;
            final int kind = header & 0x7;
            final int count;
            if ((header & 0x8) != 0x0) {
                count = readShort(inputStream);
            }
            else {
                count = readUnsignedByte(inputStream);
            }
            switch (kind) {
                case 0: {
                    byte[] bytes = new byte[count];
                    for (int i = 0; i < count; ++i) {
                        bytes[i] = (byte)readUnsignedByte(inputStream);
                    }
                    out = bytes;
                    break;
                }
                case 1: {
                    short[] shorts = new short[count];
                    if (elemSize == 0) {
                        for (int i = 0; i < count; ++i) {
                            // Width 0 stores each byte sign-extended, so 0xFF becomes -1.
                            shorts[i] = (byte)readUnsignedByte(inputStream);
                        }
                    }
                    else {
                        for (int i = 0; i < count; ++i) {
                            shorts[i] = (short)readShort(inputStream);
                        }
                    }
                    out = shorts;
                    break;
                }
                case 2: {
                    int[] ints = new int[count];
                    if (elemSize == 0) {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = (byte)readUnsignedByte(inputStream);
                        }
                    }
                    else if (elemSize == 1) {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = (short)readShort(inputStream);
                        }
                    }
                    else {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = readInt(inputStream);
                        }
                    }
                    out = ints;
                    break;
                }
                default: {
                    Object[] nested;
                    switch (kind & 0x3) {
                        case 0: {
                            if (elemSize == 2) {
                                byte[][] rows = new byte[count][];
                                nested = rows;
                            }
                            else {
                                nested = new byte[count][][];
                            }
                            break;
                        }
                        case 1: {
                            if (elemSize == 2) {
                                short[][] rows = new short[count][];
                                nested = rows;
                            }
                            else {
                                nested = new short[count][][];
                            }
                            break;
                        }
                        default: {
                            if (elemSize == 2) {
                                int[][] rows = new int[count][];
                                nested = rows;
                            }
                            else {
                                nested = new int[count][][];
                            }
                            break;
                        }
                    }
                    for (int i = 0; i < count; ++i) {
                        nested[i] = readObject(inputStream);
                    }
                    out = nested;
                    break;
                }
            }
        }
        catch (Exception ex) {}
        return out;
    }
    
    private static int readUnsignedByte(final InputStream inputStream) throws IOException {
        final int read = inputStream.read();
        if (read >= 0) {
            ++GameState.bytesRead;
        }
        return read;
    }
    
    private static int readShort(final InputStream inputStream) throws IOException {
        // Little-endian: the first byte is the low half, so bytes 0x34 then 0x12 give 0x1234,
        // always non-negative.
        return (readUnsignedByte(inputStream) & 0xFF) | (readUnsignedByte(inputStream) & 0xFF) << 8;
    }
    
    private static int readInt(final InputStream inputStream) throws IOException {
        // Four bytes assembled low to high, so the top byte sets the sign of the result.
        return (readUnsignedByte(inputStream) & 0xFF) | (readUnsignedByte(inputStream) & 0xFF) << 8 | ((readUnsignedByte(inputStream) & 0xFF) << 16 | (readUnsignedByte(inputStream) & 0xFF) << 24);
    }
    
    private static int readFully(final InputStream inputStream, final byte[] buffer, final int offset, final int length) {
        int position = 0;
        try {
            int remaining = length;
            while (remaining > 0) {
                final int read = inputStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        }
        catch (Exception ex) {}
        // The counter is advanced by the requested length rather than by the bytes actually
        // returned.
        GameState.bytesRead += length;
        return length;
    }
    
    /**
     * Layout is a count, count ending offsets (offset 0 is implicit) and then the string bytes,
     * whose total length is the last offset. The returned size equals the bytes consumed: count 3
     * with offsets 5, 9, 12 gives 12 data bytes plus 16 header bytes, 28.
     */
    private static int readStringTable(final InputStream inputStream) {
        try {
            GameState.stringCount = readInt(inputStream);
            GameState.stringOffsets = new int[GameState.stringCount + 1];
            for (int i = 1; i < GameState.stringCount + 1; ++i) {
                GameState.stringOffsets[i] = readInt(inputStream);
            }
            GameState.stringData = new byte[GameState.stringOffsets[GameState.stringCount]];
            readFully(inputStream, GameState.stringData, 0, GameState.stringData.length);
        }
        catch (Exception ex) {}
        return GameState.stringData.length + (GameState.stringCount + 1 << 2);
    }
    
    /**
     * Only chunk 0 is read and the mode argument is unused. Clearing first matters: it nulls
     * strings, so buildStringTable's calls to getString2 decode fresh bytes instead of returning
     * the previous table.
     */
    static void loadResource(final String name, final int mode) {
        final int chunk = 0;
        clearStringTable();
        openResource(name);
        seekChunk(chunk);
        if (GameState.resourcesInMemory) {
            // With resources held in memory the chunk is wrapped in a byte stream; otherwise the
            // table is read straight from the open resource stream.
            final byte[] data = readChunk(chunk);
            readStringTable(new ByteArrayInputStream(data));
        }
        else {
            readStringTable(GameState.resourceStream);
        }
        resetStream();
        buildStringTable();
    }
    
    static String getString2(final int index) {
        if (GameState.strings != null) {
            return GameState.strings[index];
        }
        try {
            // A string's length is the gap between neighbouring offsets; offsets 0, 5, 5, 9 make
            // index 1 empty, and it comes back as null rather than "".
            final int length = GameState.stringOffsets[index + 1] - GameState.stringOffsets[index];
            if (length == 0) {
                return null;
            }
            return new String(GameState.stringData, GameState.stringOffsets[index], length, GameState.stringEncoding);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Decodes every entry once while strings is still null, then drops the raw offset and byte
     * buffers so only the String array stays reachable.
     */
    private static void buildStringTable() {
        final String[] table = new String[GameState.stringCount];
        for (int i = 0; i < GameState.stringCount; ++i) {
            table[i] = getString2(i);
        }
        GameState.strings = table;
        GameState.stringOffsets = null;
        GameState.stringData = null;
        System.gc();
    }
    
    private static void clearStringTable() {
        if (GameState.strings != null) {
            for (int i = 0; i < GameState.stringCount; ++i) {
                GameState.strings[i] = null;
            }
            GameState.strings = null;
        }
        GameState.stringOffsets = null;
        GameState.stringData = null;
        GameState.stringCount = 0;
    }
    
    private static void closeRecordStore() {
        if (GameState.RMS_recordStore == null) {
            return;
        }
        try {
            GameState.RMS_recordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {}
        GameState.RMS_recordStore = null;
    }
    
    private static void openRecordStore(final String name) throws RecordStoreException {
        // Passing true creates the store when it does not exist, so reads of a new name open an
        // empty store.
        GameState.RMS_recordStore = RecordStore.openRecordStore(name, true);
    }
    
    static byte[] loadRecord(final String name) {
        return readRecord(name);
    }
    
    /**
     * Only record id 1 is used. An empty store or any store error yields null, and the store is
     * closed either way.
     */
    private static byte[] readRecord(final String name) {
        byte[] record = null;
        try {
            openRecordStore(name);
            if (GameState.RMS_recordStore.getNumRecords() > 0) {
                record = GameState.RMS_recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException ex) {
            record = null;
        }
        closeRecordStore();
        return record;
    }
    
    /**
     * Overwrites record 1 when present, otherwise adds the first record; errors are ignored and
     * the store is always closed.
     */
    static void saveRecord(final String name, final byte[] data) {
        final int length = data.length;
        final int offset = 0;
        try {
            openRecordStore(name);
            if (GameState.RMS_recordStore.getNumRecords() > 0) {
                GameState.RMS_recordStore.setRecord(1, data, offset, length);
            }
            else {
                GameState.RMS_recordStore.addRecord(data, offset, length);
            }
        }
        catch (RecordStoreException ex) {}
        closeRecordStore();
    }
    
    // Rebuilds the 30x30 fill tile when the color changes.
    public static void setColorTheme(final int color) {
        // Also rebuilds when no image exists yet, so the first call works even if the color
        // matches the initial field value.
        if (color != GameState.tileColor || GameState.tileImage == null) {
            GameState.tileColor = color;
            // Reuses Icon's shared buffer when one exists, in which case that buffer is
            // overwritten with the fill color.
            if ((GameState.tilePixels = Icon.sharedPixels) == null) {
                GameState.tilePixels = new int[900];
            }
            // 900 pixels is one 30 by 30 tile, filled from the end down to index 0.
            for (int i = 900; i > 0; GameState.tilePixels[--i] = color) {}
            GameState.tileImage = createRgbImage(GameState.tilePixels, 30, 30, true);
        }
    }
    
    /**
     * Intersects the requested rectangle with the current clip and covers it with 30-pixel tiles.
     * E.g. x 10, width 100 against clip x 0, width 50 gives left 10 and visible width 40. The clip
     * is narrowed so edge tiles are cut off, then restored.
     */
    public static void paintGrid(final Graphics graphics, final int x, final int y, final int width, final int height) {
        final int clipX = getClipX(graphics);
        final int clipY = getClipY(graphics);
        final int clipWidth = getClipWidth(graphics);
        final int clipHeight = getClipHeight(graphics);
        final int left = x > clipX ? x : clipX;
        final int top = y > clipY ? y : clipY;
        final int visibleWidth = ((x + width < clipX + clipWidth) ? (x + width) : (clipX + clipWidth)) - left;
        final int visibleHeight = ((y + height < clipY + clipHeight) ? (y + height) : (clipY + clipHeight)) - top;
        if (visibleWidth > 0 && visibleHeight > 0) {
            setClipRect(graphics, left, top, visibleWidth, visibleHeight);
            final int endX = visibleWidth + left;
            final int endY = visibleHeight + top;
            for (int i = left; i < endX; i += 30) {
                for (int j = top; j < endY; j += 30) {
                    // Anchor 20 is Graphics.TOP combined with Graphics.LEFT, placing each tile by
                    // its top-left corner.
                    drawImageTiled(graphics, GameState.tileImage, i, j, 20, true);
                }
            }
            setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    /**
     * The top 8 bits of argb give the alpha, passed as both end alphas so every edge has uniform
     * opacity. Four lines trace top, left, right and bottom edges.
     */
    static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int argb) {
        final int alpha = argb >>> 24;
        final int rgb = argb & 0xFFFFFF;
        drawGradientLine(graphics, x + 1, y, x + width, y, rgb, alpha, alpha);
        drawGradientLine(graphics, x, y, x, y + height, rgb, alpha, alpha);
        drawGradientLine(graphics, x + width, y + height, x + width, y, rgb, alpha, alpha);
        drawGradientLine(graphics, x + width + 1, y + height, x, y + height, rgb, alpha, alpha);
    }
    
    private static final void drawSpriteSimple(final Graphics graphics, final int[] pixels, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final boolean processAlpha) {
        drawSprite(graphics, pixels, 0, scanlength, x, y, width, height, processAlpha);
    }
    
    /**
     * Only slots 8, 10 and 11 get arrays; the other slots stay null, so setting or reading them
     * throws.
     */
    static final void initHud() {
        GameState.hudFlags = 0;
        GameState.hudWidth = GameState.canvasWidth;
        GameState.hudHeight = GameState.canvasHeight;
        GameState.hudSettings = new int[13][];
        GameState.hudSettings[8] = new int[6];
        setHudDefaults(8);
        GameState.hudSettings[10] = new int[2];
        setHudDefaults(10);
        GameState.hudSettings[11] = new int[3];
        setHudDefaults(11);
        GameState.hudChangedFlags = 0;
        GameState.hudReady = true;
    }
    
    /**
     * In each filled slot element 0 is set to -1 last; slots without a case are left as they are.
     */
    private static void setHudDefaults(final int slot) {
        switch (slot) {
            case 0: {
                return;
            }
            case 1: {
                return;
            }
            case 7: {
                return;
            }
            case 8: {
                GameState.hudSettings[8][1] = 0;
                GameState.hudSettings[8][2] = 40;
                GameState.hudSettings[8][3] = 16777215;
                GameState.hudSettings[8][4] = 0;
                GameState.hudSettings[8][5] = 8;
                GameState.hudSettings[8][0] = -1;
                return;
            }
            case 9: {
                return;
            }
            case 10: {
                GameState.hudSettings[10][1] = 255;
                GameState.hudSettings[10][0] = -1;
                return;
            }
            case 11: {
                GameState.hudSettings[11][1] = 100;
                GameState.hudSettings[11][2] = -1;
                GameState.hudSettings[11][0] = -1;
                return;
            }
            default: {
            }
        }
    }
    
    static final void setFlag2(final int flag) {
        GameState.hudFlags |= 1 << flag;
        // The lowest five flags are also tracked as changed
        if ((1 << flag & 0x1F) != 0) {
            GameState.hudChangedFlags |= 1 << flag;
        }
    }
    
    static final boolean isFlagSet(final int flag) {
        if ((GameState.hudFlags & 1 << flag) != 0x0) {
            return true;
        }
        return false;
    }
    
    static final int getHudFlags() {
        // Mask 0x1DE0 keeps flags 5 to 8 and 10 to 12.
        return GameState.hudFlags & 0x1DE0;
    }
    
    static final void clearHudFlags() {
        // This mask is the complement of 0x1DE0, so it clears exactly the flags getHudFlags
        // reports.
        GameState.hudFlags &= 0xFFFFE21F;
    }
    
    static final void setHudSetting(final int slot, final int index, final int value) {
        GameState.hudSettings[slot][index] = value;
    }
    
    static final int getHudSetting(final int slot, final int index) {
        return GameState.hudSettings[slot][1];
    }
    
    /**
     * Mode 1 forces false, mode 2 forces true, and any other mode keeps the current value.
     */
    private static final boolean resolveFlag(final boolean current, final int mode) {
        if (mode == 1) {
            return false;
        }
        if (mode == 2) {
            return true;
        }
        return current;
    }
    
    static final int[] drawImageRegion(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int transform, final boolean processAlpha, final boolean blend) {
        // Reads the image into Icon's shared pixel buffer, so the buffer must hold width times
        // height pixels and its previous contents are lost.
        final int[] pixels = Icon.getPixelBuffer((int[])null);
        readImageRgb(image, pixels, 0, width, 0, 0, width, height);
        return drawRgbRegion(graphics, pixels, x, y, width, height, transform, processAlpha, blend);
    }

}
