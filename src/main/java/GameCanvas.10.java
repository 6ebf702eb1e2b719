/*
 * Runs a MIDlet canvas that ticks a frame loop, tracks key presses per frame, reads numbered
 * objects from paged resource files (decompressing LZMA chunks) and offers mirrored clip and line
 * helpers. run reschedules itself through Display.callSerially and triggers repaint; paint
 * advances key states and frame timing, then calls processGameState with the current Graphics. Key
 * callbacks write into keyState, which paint copies into prevKeyState once per frame. The resource
 * reader keeps its stream, page, offset table and position counter in static fields, so open must
 * come before readObject or readChunk, and every read must update streamPos to keep seeks right.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so the frame loop, key tables and resource reader are shared by every
 * caller in the program.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static int[] indexTable;
    public static int sharedCount;
    public static int sharedValue;
    public static int sharedIndex;
    public static int sharedTotal;
    public static int sharedLimit;
    public static String[] labels;
    public static int regionX;
    public static int regionY;
    public static int regionWidth;
    public static int regionHeight;
    public static Image backBuffer;
    public static short[] shortTable;
    public static short[] shortBuffer;
    public static short[] shortList;
    public static boolean[] flagTable;
    public static StringBuffer textBuffer;
    public static short[][] shortGrid;
    public static short[][] shortMatrix;
    public static byte[] byteTable;
    public static byte[] byteBuffer;
    public static byte[][] byteGrid;
    public static short[][] shortRows;
    public static StringBuffer[] labels2;
    public static boolean[] enabledFlags;
    public static boolean[] selectedFlags;
    public static boolean[] markedFlags;
    public static byte offset;
    public static Calendar calendar;
    static int[][] intGrid;
    public static short shortValue;

    /**
     * Time of the last loop pass in run, used to pace frames against frameDelay.
     */
    private long lastTickTime;
    public static Graphics screenGraphics = null;
    static Graphics frameGraphics = null;
    public static Graphics bufferGraphics = null;

    /**
     * Despite its name, holds the milliseconds since the previous painted frame, clamped to
     * 0..1000.
     */
    static int cursorMoveSpeed;
    static boolean started;
    /**
     * frameStartTime and lastFrameTime bracket each painted frame; their difference feeds
     * cursorMoveSpeed.
     */
    private static long frameStartTime;
    private static long lastFrameTime;
    /**
     * Running sum of clamped frame times in milliseconds.
     */
    static int frameTick;
    private static int frameCount2;
    /**
     * A negative value makes run end the loop and destroy the MIDlet; any exception in run or
     * paint sets it to -1.
     */
    static int exitCode;
    /**
     * Set when the loop resumes and cleared after each repaint request in run.
     */
    static boolean needsRepaint;

    /**
     * Guards against paint re-entering and makes run skip nothing while a frame is still drawing.
     */
    private static boolean painting;

    private static Display display;
    private static MIDlet midlet;

    /**
     * Target milliseconds per frame, which gives roughly 15 frames per second.
     */
    private static int frameDelay = 66;

    /**
     * Snapshot of keyState taken at the start of each paint, so game code sees one stable value
     * per frame.
     */
    private static byte[] prevKeyState;
    /**
     * Per-slot key counters: 0 is up, a positive value counts frames held (capped at 126), a
     * negative value marks a release not yet consumed.
     */
    private static byte[] keyState;

    /**
     * While positive, counts down by frame time and blanks all key input each frame;
     * Integer.MAX_VALUE blocks input without counting down.
     */
    private static int timer;

    /**
     * Number of key slots in keyState and prevKeyState.
     */
    private static int bufferSize = 24;

    /**
     * Both tables map raw key codes to key slot numbers; keyCodeMap is searched first.
     */
    private static Hashtable keyCodeMap;
    private static Hashtable gameKeyMap;

    /**
     * Runs only once per hide: the started flag stops a second call from notifying AppController
     * again.
     */
    protected static void pauseGame() {
        if (!started) {
            started = true;
            AppController.onHide();
        }
    }

    /**
     * Time bases are reset so the first frame after a pause does not see the hidden time as one
     * long frame (it would otherwise be clamped to 1000 ms).
     */
    protected final void resumeGame() {
        if (started) {
            // Setting all three clocks to now makes the next paint measure a near-zero frame and
            // the next run pass sleep the full frameDelay.
            frameStartTime = lastFrameTime = lastTickTime = System.currentTimeMillis();
            started = false;
            // Full screen and the current displayable may have been changed while hidden, so both
            // are restored before drawing.
            enableFullScreen();
            needsRepaint = true;
            if (!painting)
            	repaint();
            // Keys pressed or released while hidden are dropped so none stick down after resuming.
            clearKeys();
        }
    }

    /**
     * Called by the platform when the canvas leaves the screen.
     */
    public final void hideNotify() {
        pauseGame();
    }

    /**
     * Called by the platform when the canvas returns to the screen.
     */
    public final void showNotify() {
        resumeGame();
    }

    public final void sizeChanged(int w, int h) {
    }

    /**
     * Full screen is set first; the canvas is made current only when another displayable is
     * showing, avoiding a redundant setCurrent.
     */
    private void enableFullScreen() {
        setFullScreenMode(true);

        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    /**
     * One loop pass: request a repaint, sleep to hold the frame rate, then queue itself again with
     * callSerially; it falls through to shutdown only when exitCode is negative or an exception
     * occurs.
     */
    public final void run() {
        try {
            // Cleared here so a paint that never finished cannot block later frames.
            painting = false;
            // While started is set (see pauseGame) no repaint is requested and the loop idles with
            // 1 ms sleeps.
            if (exitCode >= 0) {
                if (!started) {
                    repaint();
                    needsRepaint = false;
                    long currentTime = System.currentTimeMillis();
                    // Taking the minimum guards against the clock stepping backwards, which would
                    // make timeSlept negative.
                    lastTickTime = Math.min(lastTickTime, currentTime);
                    //sync the FPS
                    long timeSlept = currentTime - lastTickTime;
                    // For example, if 20 ms passed since the last tick the sleep is 66 - 20 = 46
                    // ms; a frame longer than 66 ms still sleeps 1 ms so other events get a turn.
                    Thread.sleep(Math.max(1L, (frameDelay - timeSlept)));
                    lastTickTime = System.currentTimeMillis();
                } else {
                    // The tick time is kept from running ahead of now while paused, matching the
                    // running branch.
                    lastTickTime = Math.min(lastTickTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
                // Queues the next pass on the event thread after pending paints and input, which
                // keeps the loop single-threaded with paint.
                display.callSerially(this);
                return;
            }
        } catch (Exception e) {
            // Any failure ends the loop through the shutdown path below.
            exitCode = -1;
        }
        // Large buffers are dropped before System.gc so the memory can be reclaimed before the
        // MIDlet exits.
        prevKeyState = null;
        keyState = null;
        resourceBlocks = null;

        System.gc();
        midlet.notifyDestroyed();
    }

    /**
     * Advances every key counter, updates the frame timer and clock, then calls processGameState;
     * it does nothing while paused or when already inside a paint.
     */
    public final void paint(Graphics g) {
        bufferGraphics = g;

        // bufferGraphics is stored before this check, so it is set even for skipped frames.
        if (started || painting) {
            return;
        }
        painting = true;
        // For a normal slot a press gives 1, seen in prevKeyState as 1 on the first frame, then 2,
        // 3 and so on while held; a release stored as -n becomes 0 on the next frame.
        for (int i = 0; i < bufferSize; i++) {
            prevKeyState[i] = keyState[i];
            // Slots that are up are only copied.
            if (keyState[i] == 0) {
                continue;
            }
            // A release is visible for exactly one frame in prevKeyState and then cleared.
            if (keyState[i] < 0) {
                keyState[i] = 0;
                continue;
            }
            // The 126 cap keeps the byte counter from overflowing past 127 on long holds.
            if (keyState[i] < 126) {
                keyState[i]++; //byte
                // Slots 18 and up are turned into releases right after their first frame, so they
                // report a press for one frame only even when held.
                if (i >= 18) {
                    keyState[i] = (byte) -keyState[i];//byte
                }
            }
        }
        // Uses the frame time from the previous paint, since cursorMoveSpeed is updated after this
        // block.
        if (timer > 0) {
            // For example, timer 500 with 66 ms frames clears input for eight frames before going
            // to zero or below.
            if (timer != Integer.MAX_VALUE) {
                timer -= cursorMoveSpeed;
            }
            clearKeys();
        }
        // Frame time is measured from one paint to the next, not from run's sleep.
        frameStartTime = System.currentTimeMillis();
        // Clamped below to 0 against clock jumps and above to 1000 so a stall counts as at most
        // one second.
        cursorMoveSpeed = (int) (frameStartTime - lastFrameTime);
        if (cursorMoveSpeed < 0) {
            cursorMoveSpeed = 0;
        }

        if (cursorMoveSpeed > 1000)
        {
            cursorMoveSpeed = 1000;
        }

        lastFrameTime = frameStartTime;
        // frameTick and frameCount2 grow without limit.
        frameTick += cursorMoveSpeed;
        frameCount2++;
        try {
            // The same Graphics is published through frameGraphics and screenGraphics for code
            // called from processGameState.
            frameGraphics = g;
            screenGraphics = g;
            processGameState();
        } catch (Exception e) {
            exitCode = -1;
        }
        painting = false;
        // Only bufferGraphics is cleared; frameGraphics and screenGraphics keep referring to the
        // last Graphics after the frame.
        bufferGraphics = null;
    }

    /**
     * A press moves an up or released slot to 1; a slot already positive (platform key repeat) is
     * left alone so its hold count keeps running.
     */
    protected final void keyPressed(int keyCode) {
        byte keyIndex = mapKeyCode(keyCode);
        if (keyState == null) {
            return;
        }
        // Repeat events from a held key are ignored here.
        if (keyState[keyIndex] > 0) {
            return;
        }
        // A press arriving before paint consumed a release restarts the slot from 0, so the new
        // press still reads as 1.
        if (keyState[keyIndex] < 0) {
            keyState[keyIndex] = 0;
        }

        // Always true once the slot is 0, giving the value 1.
        if (keyState[keyIndex] < 126) {
            keyState[keyIndex]++;
        }
    }

    /**
     * Negating keeps the hold length, for example 5 becomes -5, until paint clears it on the next
     * frame.
     */
    protected final void keyReleased(int keyCode) {
        byte keyIndex = mapKeyCode(keyCode);
        if (keyState == null) {
            return;
        }
        // Releases of keys that are not down are ignored.
        if (keyState[keyIndex] > 0) {
            keyState[keyIndex] = (byte) -keyState[keyIndex];
        }
    }

    /**
     * Returns slot 0 for unknown codes and when keyCodeMap is null, so unmapped keys all share
     * slot 0.
     */
    private static byte mapKeyCode(int keyCode) {
        Integer keyCodeInt = new Integer(keyCode);
        if (keyCodeMap == null) {
            return 0;
        }
        // Direct key-code entries win over gameKeyMap entries for the same code.
        Integer number = (Integer) keyCodeMap.get(keyCodeInt);
        if (number != null) {
            return number.byteValue();
        }
        // gameKeyMap is looked up with the same raw key code.
        number = (Integer) gameKeyMap.get(keyCodeInt);
        if (number != null) {
            return number.byteValue();
        }

        // Slot 0 collects every unmapped key.
        return 0;
    }

    /**
     * Zeroes both current and previous states, so no key reads as held, pressed or released on the
     * next frame.
     */
    private static void clearKeys() {
        if (prevKeyState == null || keyState == null) {
            return;
        }

        for (int i = 0; i < bufferSize; i++) {
            prevKeyState[i] = 0;
            keyState[i] = 0;
        }
    }

    // Whether the key in slot 5 was newly pressed in the current frame
    public static boolean isFlagSet(int flag) {
        if (prevKeyState[5] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Byte count for the last uncompressed object read; readObject adds it to streamPos.
     */
    private static int bytesRead = 0;

    private static Random random;

    static void loadLevel(String resourcePath, int x, int y) {
        open(resourcePath);
        readObject(1);
        loadedInts = (int[]) readObject(2);
        resetStream();
    }

    /**
     * Gives a value in [min, max) when max > min; for example min 3, max 7 and a random 10 gives 3
     * + 10 % 4 = 5. When min equals max it returns max.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int i;
            if ((i = random.nextInt()) < 0) {
                i = -i;
            }
            // The sign is dropped first so the remainder is not negative.
            return min + i % (max - min);
        }
        return max;
    }

    private static int[] loadedInts;

    /**
     * Reads four bytes from arr starting at off as a little-endian int; bytes 01 00 00 00 give 1.
     */
    private static int readInt2(byte[] arr, int off) {
        return (arr[off++] & 0xFF) |
                ((arr[off++] & 0xFF) << 8) |
                ((arr[off++] & 0xFF) << 16) |
                ((arr[off] & 0xFF) << 24);
    }

    /**
     * Name of page 0 of the open resource; pages after 0 are read from this name plus "." and the
     * page number.
     */
    private static String resourceName;

    private static InputStream resourceStream;

    /**
     * 1 reads through getResourceAsStream, 3 reads from memoryData starting at memoryOffset.
     */
    private static int sourceType;

    /**
     * Source bytes and start offset used when sourceType is 3.
     */
    private static byte[] memoryData;
    private static int memoryOffset;

    /**
     * Bytes consumed from resourceStream since it was opened; seeks compare it with chunk offsets,
     * so every read helper must advance it.
     */
    private static int streamPos;
    /**
     * Total object count of the resource, read from its header.
     */
    private static short totalSize2;
    /**
     * Byte positions of the current page's objects; entries i and i + 1 bound object i.
     */
    private static int[] offsets;
    private static short pageCount;
    /**
     * First object index of each page, in ascending order.
     */
    private static short[] pageStarts;
    private static int currentPage;
    private static int bitOffset;
    /**
     * Set by seekToOffset from the chunk header byte.
     */
    private static boolean compressedChunk;
    private static byte[] skipBuffer;

    /**
     * Reopens and rereads the header only when the name differs from the one open, so repeated
     * calls for the same resource keep the current stream.
     */
    static final void open(String resourceName) {
        sourceType = 1;

        // A null name on either side forces a reopen; seekToOffset relies on this by nulling
        // resourceName to reread page 0.
        if (GameCanvas.resourceName == null || resourceName == null ||
                resourceName.compareTo(GameCanvas.resourceName) != 0) {
            resetStream();
            GameCanvas.resourceName = resourceName;
            memoryData = null;
            memoryOffset = 0;
            resourceStream = openResource(GameCanvas.resourceName);

            // Header layout: little-endian total count, page count, one start index per page, then
            // the page 0 offset table.
            totalSize2 = (short) readShort();

            // pageCount is assigned inside the array size expression, so the loop below sees the
            // new value.
            pageStarts = new short[pageCount = (short) readShort()];

            for (int i = 0; i < pageCount; i++) {
                pageStarts[i] = (short) readShort();
            }
            currentPage = 0;
            // The page 0 offset table follows the header directly, so it must be read before any
            // seek.
            loadPageOffsets();
        }
    }

    /**
     * Reads offsetCount + 1 little-endian ints for the current page; the extra entry marks the end
     * of the last object, letting sizes be taken as neighbour differences.
     */
    private static void loadPageOffsets() {
        int offsetCount;
        // The last page runs up to totalSize2; for example totalSize2 100 and last page start 90
        // gives 10 objects and 11 offsets.
        if (currentPage == pageCount - 1) {
            offsetCount = (totalSize2 - pageStarts[currentPage]);
        } else {
            offsetCount = (pageStarts[currentPage + 1] - pageStarts[currentPage]);
        }
        // A new table replaces the old one, so it must be loaded right after the page's stream is
        // opened and before any other read.
        offsets = new int[offsetCount + 1];
        for (int i = 0; i < (offsetCount + 1); i++) {
            offsets[i] = (readByte() & 0xFF)
                    | ((readByte() & 0xFF) << 8)
                    | ((readByte() & 0xFF) << 16)
                    | ((readByte() & 0xFF) << 24);
        }
    }

    /**
     * Returns null for any other sourceType.
     */
    private static InputStream openResource(String resourceName) {
        InputStream resourceStream = null;
        // The memory stream starts at memoryOffset and runs to the end of memoryData.
        if (sourceType == 3) {
            resourceStream = new ByteArrayInputStream(memoryData, memoryOffset, memoryData.length - memoryOffset);
        } else {
            if (sourceType == 1) {
                resourceStream = "".getClass().getResourceAsStream(resourceName);
            }
        }
        return resourceStream;
    }

    /**
     * Closes the stream and zeroes streamPos; for memory sources the byte array is dropped too.
     */
    static final void resetStream() {
        closeQuietly();
        if (sourceType == 3) {
            memoryData = null;
        }
        System.gc();
    }

    /**
     * Close errors are ignored, and the stream and position are reset in every case.
     */
    private static final void closeQuietly() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
        // The next opened stream starts from position 0, matching this counter.
        streamPos = 0;
    }

    /**
     * Moves the stream to the start of an object's chunk, reads its header byte and returns the
     * remaining chunk length; it may switch pages, reopen the stream or skip forward.
     */
    private static int seekToOffset(int resourceIndex) {
        int seekPage;
        // Scans down for the last page whose start is not above the index; for starts {0, 40, 90}
        // and index 57 it stops at page 1.
        for (seekPage = pageCount - 1; seekPage >= 0 && pageStarts[seekPage] > resourceIndex; seekPage--) {
            ;
        }

        // On a page change the old stream is closed and the new page's stream and offset table are
        // loaded.
        if (currentPage != seekPage) {
            currentPage = seekPage;
            resetStream();

            // Nulling resourceName makes open reread page 0's header and offset table instead of
            // returning early.
            if (currentPage == 0) {
                String resName = resourceName;
                resourceName = null;
                open(resName);
            } else {
                resourceStream = openResource(new StringBuffer().append(resourceName).append(".").append(currentPage).toString());
                loadPageOffsets();
            }

        } else if (resourceStream == null) {
            // Same page but a closed stream: the stream is reopened; for pages after 0 the offset
            // table already loaded is kept.
            if (currentPage == 0) {
                String resName = resourceName;
                resourceName = null;
                open(resName);
            } else {
                resourceStream = openResource(new StringBuffer().append(resourceName).append(".").append(currentPage).toString());
            }
        }

        //seek to object
        int relativeIndex = resourceIndex - pageStarts[currentPage];
        // Offsets are byte positions from the start of the page's stream, including any header
        // bytes.
        int chunkOffset = offsets[relativeIndex];
        // For example, offsets 120 and 180 give a 60-byte chunk.
        int chunkSize = offsets[relativeIndex + 1] - offsets[relativeIndex];
        int inputPos = chunkOffset;
        // Nothing is skipped when the stream already sits at the chunk.
        if (streamPos != inputPos) {
            // Streams cannot go back, so a target behind the current position reopens the page and
            // skips from 0.
            if (streamPos > inputPos) {
                closeQuietly();
                if (currentPage == 0) {
                    resourceStream = openResource(resourceName);
                } else {
                    resourceStream = openResource(resourceName + "." + currentPage);
                }
            } else {
                // Forward seeks skip only the gap from the current position.
                inputPos -= streamPos;
            }
            skipBytes2(inputPos);
        }

        // a leading header byte of 127 or more marks a compressed chunk
        compressedChunk = false;
        // An empty chunk has no header byte, so 0 is returned and compressedChunk stays false.
        if (chunkSize > 0) {
            bitOffset = (readByte() & 0xFF);
            if (bitOffset >= 127) {
                bitOffset -= 127;
                compressedChunk = true;
            }
            // The returned size excludes the header byte just read.
            chunkSize--;
        }
        return chunkSize;
    }

    //uses decompressChunk
    static final byte[] readChunk(int resourceIndex) {
        byte[] buffer = decompressChunk(resourceIndex);

        return buffer;
    }

    /**
     * Skips length bytes while advancing streamPos; stream sources are read through a 256-byte
     * scratch buffer, so a skip of 600 becomes reads of 256, 256 and 88.
     */
    private static void skipBytes2(int length) {
        if (length != 0) {
            // Memory sources add the length to streamPos up front and then loop on skip until it
            // is used up.
            if (sourceType == 3) {
                streamPos += length;
                try {
                    while (length > 0) {
                        length -= resourceStream.skip((long) length);
                    }
                } catch (Exception e) {
                }
                return;
            }
            // The scratch buffer is created once and reused.
            if (skipBuffer == null) {
                skipBuffer = new byte[256];
            }
            while (length > 256) {
                readFully(skipBuffer, 0, 256);
                length -= 256;
            }
            if (length > 0) {
                readFully(skipBuffer, 0, length);
                return;
            }
        }
    }

    /**
     * Returns the next byte or -1 at end of stream; read errors leave 0. streamPos grows by one in
     * every case.
     */
    private static int readByte() {
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception e) {
        }
        streamPos++;
        return value;
    }

    /**
     * Little-endian 16-bit read: bytes 34 12 give 0x1234.
     */
    private static int readShort() {
        return readByte() & 0xFF |
                (readByte() & 0xFF) << 8;
    }

    /**
     * Loops until length bytes are stored and adds length to streamPos; note it writes from index
     * 0 and does not use bufferOffset.
     */
    private static int readFully(byte[] inputBuffer, int bufferOffset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(inputBuffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {
        }

        // streamPos is advanced by the requested length, not by what was actually read.
        streamPos += length;

        return length;
    }

    /**
     * Returns the object's bytes, running the LZMA decoder when the chunk header marked it
     * compressed; if decoding throws, null is returned.
     */
    private static byte[] decompressChunk(int resourceIndex) {
        int size = seekToOffset(resourceIndex);
        byte[] buffer = null;

        // Compressed data starts with an LZMA header: a properties byte, four more header bytes,
        // then the output length at bytes 5 to 8; range-coded data begins at byte 13.
        if (compressedChunk) {
            try {
                // One spare byte is added and set to 0xFF below so the range coder can read one
                // byte past the data without leaving the array.
                byte[] zippedData = new byte[size + 1];
                readFully(resourceStream, zippedData, 0, size);
                // ----- parse LZMA properties -----
                int outputLen = 0;
                // Little-endian build of the output length; for example bytes 00 10 00 00 give
                // 4096.
                for (int i = 0; i < 4; i++) {
                    outputLen += (zippedData[i + 5] & 0xFF) << (i << 3);
                }

                // The properties byte packs pb * 45 + lp * 9 + lc; for 93 this gives pb 2, lp 0,
                // lc 3.
                int props = zippedData[0] & 0xFF;
                int pb = props / 45;
                int rest = props % 45;
                int lp = rest / 9;
                int lc = rest % 9;
                // The shift applies to lc + lp because + binds tighter than <<; with lc 3 and lp 0
                // the table has 1846 + 6144 = 7990 entries.
                int totalProbs = 1846 + (768 << lc + lp);

                // outputBuffer and probs are static because the bit decoders below read them
                // directly.
                outputBuffer = new byte[outputLen];
                probs = new short[totalProbs];
                int probsLen = totalProbs << 1;
                int totalProbs1 = 1846 + (768 << lc + lp);
                short[] probs1 = probs;
                int state = 0;
                int afterMatch = 0;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                // With pb 2 the low two bits of the output position select one of four position
                // states.
                int posMask = (1 << pb) - 1;
                int literalMask = (1 << lp) - 1;
                if (probsLen >= totalProbs1 << 1) {
                    // Every probability starts at 1024, half of the 2048 scale used by decodeBit.
                    for (int i = 0; i < totalProbs1; i++) {
                        probs1[i] = 1024;
                    }

                    // Initialize range coder
                    inputBuffer = zippedData;
                    // Read position starts after the 13-byte header and the code is filled from
                    // the next five bytes.
                    inputLength = zippedData.length;
                    inputPos = 13;
                    code = 0L;
                    range = 4294967295L;
                    // The spare trailing byte gets 0xFF.
                    zippedData[inputLength - 1] = -1;
                    for (int i = 0; i < 5; i++) {
                        code = code << 8 | inputBuffer[inputPos++] & 0xFF;
                    }
                    // ----- main decode loop -----
                    while (outPos < outputLen) {
                        // The first bit, at index state * 16 + posState, chooses between a literal
                        // and a match.
                        int posState = outPos & posMask;
                        if (decodeBit(0 + (state << 4) + posState) == 0) {
                            // >> binds after -, so prevByte is shifted by 8 - lc; with lc 3 and
                            // previous byte 0xE5 the offset is 1846 + 768 * 7 = 7222.
                            int litOffset = 1846 + 768 * (((outPos & literalMask) << lc)
                                    + ((prevByte & 0xFF) >> 8 - lc));
                            // After a literal the state steps back toward 0: states 0 to 3 go to
                            // 0, 4 to 9 drop by 3, 10 and 11 drop by 6.
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }

                            // Right after a match the byte at distance rep0 guides decoding, using
                            // a separate set of probabilities picked by each of its bits.
                            if (afterMatch != 0) {
                                byte matchByte = outputBuffer[outPos - rep0];
                                int m = 1;
                                // Builds the literal one bit at a time in m, from 1 up to 256 or
                                // more, with the leading 1 marking the bit count.
                                do {
                                    int matchBit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bit = decodeBit(litOffset + (matchBit + 1 << 8) + m);
                                    m = m << 1 | bit;
                                    // Once a decoded bit differs from the match byte, the rest of
                                    // the literal is decoded as a plain literal.
                                    if (matchBit != bit) {
                                        while (m < 256) {
                                            m = m << 1 | decodeBit(litOffset + m);
                                        }
                                        break;
                                    }
                                } while (m < 256);
                                // The & 0xFF drops the leading marker bit.
                                prevByte = m & 0xFF;
                                afterMatch = 0;
                            } else {
                                int m = 1;
                                while ((m = m << 1 | decodeBit(litOffset + m)) < 256) {
                                }
                                prevByte = m & 0xFF;
                            }
                            outputBuffer[outPos++] = (byte) prevByte;
                            continue;
                        }
                        // The next literal will use matched decoding.
                        afterMatch = 1;
                        int len;
                        // A 1 here means a repeat match reusing a stored distance; 0 means a new
                        // distance follows.
                        if (decodeBit(state + 192) == 1) {
                            // A 0 here selects distance rep0, either as a one-byte copy or as a
                            // full-length repeat.
                            if (decodeBit(state + 204) == 0) {
                                // Bit 0 copies one byte from distance rep0 and skips length
                                // decoding.
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    // short repeat of a single byte
                                    state = state < 7 ? 9 : 11;
                                    prevByte = outputBuffer[outPos - rep0] & 0xFF;
                                    outputBuffer[outPos++] = (byte) prevByte;
                                    continue;
                                }
                            } else {
                                // Distances rep1, rep2 or rep3 are chosen and moved to the front,
                                // shifting the others down.
                                int distance;
                                // The rep history is rotated so the chosen distance becomes rep0.
                                if (decodeBit(state + 216) == 0) {
                                    distance = rep1;
                                } else {
                                    if (decodeBit(state + 228) == 0) {
                                        distance = rep2;
                                    } else {
                                        distance = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = distance;
                            }
                            // Repeat matches read their length from the table at 1332; the state
                            // becomes 8 or 11.
                            len = decodeLength(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            // A new match pushes the distance history down before rep0 is
                            // replaced.
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            len = decodeLength(818, posState);
                            int posSlot;
                            // The distance slot comes from one of four 6-bit trees, chosen by the
                            // decoded length capped at 3.
                            if ((posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                                // Slots 0 to 3 are the distances themselves; higher slots give a
                                // base plus extra bits, for example slot 9 gives 3 extra bits and
                                // base 3 << 3 = 24.
                                int directBits = (posSlot >> 1) - 1;
                                int base = (2 | posSlot & 1) << directBits;
                                // Below slot 14 all extra bits are decoded by a reverse tree with
                                // adaptive probabilities.
                                if (posSlot < 14) {
                                    rep0 = base + decodeReverseBits(base + 688 - posSlot - 1, directBits);
                                } else {
                                    // From slot 14, all but the last four extra bits are read with
                                    // fixed even odds on local copies of range and code, then the
                                    // last four come from the reverse tree at 802.
                                    long localRange = range;
                                    long localCode = code;
                                    int value = 0;
                                    // Each step halves the range and takes a 1 bit when the code
                                    // is in the upper half, refilling a byte once range drops
                                    // below 2^24.
                                    for (int k = directBits - 4; k > 0; k--) {
                                        localRange >>= 1;
                                        value <<= 1;
                                        if (localCode >= localRange) {
                                            localCode -= localRange;
                                            value |= 1;
                                        }
                                        if (localRange < 0x1000000L) {
                                            localRange <<= 8;
                                            localCode = localCode << 8 | inputBuffer[inputPos++] & 0xFF;
                                        }
                                    }
                                    range = localRange;
                                    code = localCode;
                                    rep0 = base + (value << 4) + decodeReverseBits(802, 4);
                                }
                            } else {
                                // Slots 0 to 3 use the slot number as the distance directly.
                                rep0 = posSlot;
                            }
                            // Distances are decoded one less than their value, so 0 means the
                            // previous byte.
                            rep0++;
                        }
                        // Lengths are decoded from 0, so the minimum match copies 2 bytes.
                        len += 2;
                        // Copying byte by byte lets a match overlap its own output; distance 1
                        // with length 5 repeats the last byte five times. The copy also stops at
                        // the output length.
                        do {
                            prevByte = outputBuffer[outPos - rep0] & 0xFF;
                            outputBuffer[outPos++] = (byte) prevByte;
                        } while (--len > 0 && outPos < outputLen);
                    }
                }
                // Tables are released before System.gc so only the output stays alive.
                probs = null;
                inputBuffer = null;

                System.gc();

                // The compressed bytes are counted in streamPos once decoding finishes.
                streamPos += size;
                buffer = outputBuffer;
                outputBuffer = null;
            } catch (Exception e) {
            }
        } else {
            // Uncompressed chunks are read straight into a buffer of the returned size.
            buffer = new byte[size];
            readFully(buffer, 0, buffer.length);
        }
        return buffer;
    }

    /**
     * Seeks to the object first to learn whether it is compressed; a compressed object is decoded
     * by decompressChunk, which seeks again and so reopens the stream because the header byte has
     * already been read.
     */
    static final Object readObject(int objIndex) {
        seekToOffset(objIndex);
        // Zeroed so the count added below covers only this object.
        bytesRead = 0;

        Object obj;
        // Compressed objects are parsed from the decoded bytes, so streamPos is advanced inside
        // decompressChunk instead.
        if (compressedChunk) {
            byte[] data = decompressChunk(objIndex);
            obj = readObject(new ByteArrayInputStream(data));
        } else {
            obj = readObject(resourceStream);
            // The direct read leaves the stream past the object, so the counter is moved to match.
            streamPos += bytesRead;
        }
        return obj;
    }

    private static byte[][] resourceBlocks;

    /**
     * Returns "" for an index past the end and when decoding fails; each block is read as UTF-8.
     */
    static String getString(int index) {
        // Negative indexes are not checked here.
        if (index >= resourceBlocks.length) {
            return "";
        }
        try {
            return new String(resourceBlocks[index], "UTF-8");
        } catch (Exception e) {
        }
        return "";
    }

    // ----- LZMA IMPL -----
    private static byte[] inputBuffer;
    /**
     * Range-decoder state shared by decompressChunk and the bit helpers below; valid only during
     * one decompressChunk call.
     */
    private static byte[] outputBuffer;
    private static short[] probs;
    private static int inputPos;
    private static long range;
    private static long code;
    private static int inputLength;

    /**
     * Decodes one bit with the adaptive probability probs[index], on a scale of 2048, and moves
     * that probability one 32nd of the way toward the result.
     */
    private static int decodeBit(int index) {
        // With range 0xFFFFFFFF and probability 1024 the bound is 0x1FFFFF * 1024 = 0x7FFFFC00,
        // splitting the range about in half.
        long bound = (range >> 11) * probs[index];
        // A code below the bound decodes 0 and raises the probability of 0.
        if (code < bound) {
            range = bound;
            probs[index] += (2048 - probs[index]) >> 5;
            if (range < 0x1000000L) {
                code = (code << 8) | (inputBuffer[inputPos++] & 0xFF);
                range <<= 8;
            }
            return 0;
        } else {
            // The upper part decodes 1; range and code both drop by the bound.
            range -= bound;
            code -= bound;
            probs[index] -= probs[index] >> 5;
            // When range falls below 2^24 one input byte is shifted in to keep precision.
            if (range < 0x1000000L) {
                code = (code << 8) | (inputBuffer[inputPos++] & 0xFF);
                range <<= 8;
            }
            return 1;
        }
    }

    /**
     * Walks a tree of 2^bits nodes from node 1, each bit choosing a child; bits 1, 0, 1 give nodes
     * 3, 6, 13 and the result 13 - 8 = 5.
     */
    private static int decodeBitTree(int offset, int bits) {
        int i = 1;
        int m = bits;
        while (m > 0) {
            i = (i << 1) + decodeBit(offset + i);
            m--;
        }
        return i - (1 << bits);
    }

    /**
     * Lengths 0 to 7 and 8 to 15 use 3-bit trees chosen per position state (8 entries each); 16 to
     * 271 use one shared 8-bit tree.
     */
    private static int decodeLength(int offset, int posState) {
        // A first choice bit of 0 selects the low range.
        if (decodeBit(offset) == 0) {
            return decodeBitTree(offset + 2 + (posState << 3), 3);
        }
        // A second choice bit of 0 selects the middle range.
        if (decodeBit(offset + 1) == 0) {
            return 8 + decodeBitTree(offset + 130 + (posState << 3), 3);
        }
        // Both choice bits 1 give the high range starting at 16.
        return 16 + decodeBitTree(offset + 258, 8);
    }

    /**
     * Like decodeBitTree but puts the first decoded bit in the lowest position; bits 1, 1, 0 give
     * 1 | 2 = 3.
     */
    private static int decodeReverseBits(int offset, int bits) {
        int i = 1;
        int result = 0;
        for (int j = 0; j < bits; j++) {
            int bit = decodeBit(offset + i);
            i = (i << 1) + bit;
            result |= (bit << j);
        }
        return result;
    }

    /**
     * Returns the clip's top edge unchanged; only x is mirrored in these helpers.
     */
    static final int getClipTop(Graphics g) {
        return g.getClipY();
    }

    /**
     * Gives the clip's left edge measured from the mirrored side; with mirrorWidth 240, clip x 10
     * and width 50 it returns 180.
     */
    static final int getClipOriginX(Graphics g) {
        return Sprite.mirrorWidth - g.getClipX() - g.getClipWidth();
    }

    /**
     * Height and width are the same in mirrored and normal space.
     */
    static final int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    static final int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    /**
     * Argument order is top, left, height, width; left is mirrored so a 50-wide clip at 10 on a
     * 240-wide area lands at x 180.
     */
    static final void setMirroredClip(Graphics g, int top, int left, int height, int width) {
        // For horizontal mirror: draw at offset MaxX - (X + Width)
        g.setClip(Sprite.mirrorWidth - left - width, top, width, height);
    }

    /**
     * Coordinates come in y, x order; each x maps to mirrorWidth - x - 1, so x 0 draws at the last
     * column.
     */
    static final void drawMirroredLine(Graphics g, int y1, int x1, int y2, int x2) {
        g.drawLine(Sprite.mirrorWidth - x1 - 1, y1, Sprite.mirrorWidth - x2 - 1, y2);
    }
}
