/*
 * Plays keyframe sequences by reading shared static per-sequence tables and writing changes into a
 * per-sequence header byte array. loadSequence decodes a compressed chunk into groups of events
 * and indexes the header records held in layouts. playSequence binds a sequence's cells into a
 * 100-slot table whose keys pack the sequence into the upper 16 bits and an index into the lower
 * 16 bits. prepareTrack selects one group, and repeated updateTrack calls then advance per-event
 * tick counters. At each keyframe time it applies the keyframe's commands, and between keyframes
 * it interpolates kind-2 events. loadSequence must run before prepareTrack or updateTrack for that
 * sequence, and cells only react to flag commands once playSequence has registered them.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] indexTable;
    public static int cursor2;
    public static int cursorX2;
    public static int cursorY2;
    public static int frameDelay2;
    public static int cursorX3;
    public static int lastKey2;
    public static boolean stateChanged;
    public static int levelHeight;
    public static byte[] objectTable;
    public static boolean[] moving;
    public static short[] noteLengths;
    public static boolean[] slotLocked;
    public static StringBuffer logBuffer;
    public static Instrument[] instruments;
    /**
     * Per-sequence byte arrays. playSequence reads them as a command stream, and loadSequence
     * indexes the same array as header records.
     */
    private static byte[][] layouts;
    /**
     * Array and cursor that readCommand walks; playSequence's loop stops once bufferPos reaches
     * the array's length.
     */
    private static byte[] byteBuffer;
    private static int bufferPos;
    static int commandCode;
    private static int currentIndex;
    static int hintStep;
    static int cellIndex;
    /**
     * One cell per slot, parallel to trackKeys; a slot's cell is only meaningful while its key is
     * not -1.
     */
    private static Cell[] cells;
    /**
     * Slot keys of the form sequence << 16 | index, with -1 marking a free slot.
     */
    private static int[] trackKeys;
    /**
     * Group count of the most recently loaded chunk; isValidTrack tests every sequence against
     * this one value.
     */
    private static int mode;
    /**
     * Per sequence and group: a short value, the group's event count, and flag bits where bit 0
     * requests a restart when the group ends.
     */
    private static short[][] shortTableA;
    private static byte[][] byteTableA;
    private static int[][] intTableA;
    private static int totalEvents;
    /**
     * Offset of each event in byteTableB, with one extra entry holding the offset just past the
     * last event.
     */
    private static short[][] eventStarts;
    /**
     * The decompressed chunk of each sequence, from which updateTrack reads keyframes.
     */
    private static byte[][] byteTableB;
    private static boolean[][] eventActive;
    /**
     * Tick counter per event; prepareTrack sets it to -1 so the first update makes it 0.
     */
    private static int[][] eventRepeats;
    /**
     * Event kind byte (byteTableD) and, for kind 2, a flag byte (byteTableE) whose bit 0 enables
     * interpolation.
     */
    private static byte[][] byteTableD;
    private static byte[][] byteTableE;
    /**
     * Offsets of the last applied keyframe and of the next pending one; a next offset of -1 marks
     * the event as finished.
     */
    private static int[][] eventPrevPos;
    private static int[][] eventNextPos;
    private static int[][] eventEnd;
    /**
     * Start values captured at a keyframe for interpolating toward the next one: x and y, then
     * volume and pitch below.
     */
    private static int[][] eventStartX;
    private static int[][] eventStartY;
    /**
     * Target id the event writes to, looked up through headerTargets; -1 when the event has none.
     */
    private static int[][] eventTarget;
    private static int[][] eventVolume;
    private static int[][] eventPitch;
    /**
     * activeTrack is the group being played (-1 when stopped), and its events occupy
     * activeEventBase up to activeEventBase plus activeEventCount.
     */
    private static int[] activeTrack;
    private static int[] activeEventCount;
    private static int[] activeEventBase;
    /**
     * Header bytes of each sequence, rewritten in place by the write methods; headerOffsets holds
     * where each record starts and headerTargets holds its target id.
     */
    private static byte[][] byteTableC;
    private static short[][] headerOffsets;
    private static short[][] headerTargets;
    private static int[] headerCount;
    private static int pitchStart;
    private static int pitchEnd;
    /**
     * Scratch values shared between readEventFlags, writeFlags, writeVolume, writePitch and
     * updateTrack.
     */
    private static int pendingValue;
    private static int volumeLevel;
    private static int pitchLevel;
    private static boolean flagSet;

    /**
     * Registers the cells of a sequence in free track slots, unless the
     * sequence is already registered.
     *
     * @param  sequence  the sequence to create the tracks from
     */
    public static void playSequence(int sequence) {
        int cursor;
        int index2;
        int index;
        int key;
        int value;
        boolean match;
        // Both tables are created lazily here, so findTrack, setTrackVolume and stopSequence need
        // playSequence to have run at least once.
        if (cells == null) {
            cells = new Cell[100];
            cursor = 0;
            while (cursor < 100) {
                cells[cursor] = new Cell();
                cursor++;
            }
        }
        if (trackKeys == null) {
            trackKeys = new int[100];
            index2 = 0;
            while (index2 < 100) {
                trackKeys[index2] = -1;
                index2++;
            }
        }
        value = sequence;
        match = false;
        index = 0;
        // A sequence counts as registered if any slot's upper 16 bits equal it. For example, key
        // 0x00030005 belongs to sequence 3.
        while (index < 100) {
            key = trackKeys[index];
            if ((key >> 16 & 65535) == value) {
                match = true;
                break;
            }
            index++;
        }
        if (!match) {
            // readCommand works on the global byteBuffer, so this must be set and bufferPos reset
            // before the loop.
            byteBuffer = layouts[sequence];
            cursor = byteBuffer.length;
            bufferPos = 0;
            // readCommand advances bufferPos
            while (bufferPos < cursor) {
                readCommand(0);
                switch (commandCode) {
                    // Command 0 binds a cell to a free track slot
                    case 0:
                        // The cellIndex, currentIndex and hintStep tested and used below are the
                        // values left by this readCommand(1) call.
                        readCommand(1);
                        if (cellIndex != -1) {
                            value = -1;
                            index2 = 0;
                            // Takes the first free slot. When all 100 are in use, the record is
                            // dropped without any error.
                            while (index2 < 100) {
                                if (trackKeys[index2] == -1) {
                                    value = index2;
                                    break;
                                }
                                index2++;
                            }
                            int slot = value;
                            if (slot != -1) {
                                // The lower half of the key is the index that findTrack later
                                // matches against a header's target id.
                                key = sequence << 16 | currentIndex;
                                trackKeys[slot] = key;
                                Cell cell = cells[slot];
                                cell.setInstrument(instruments[hintStep]);
                                cell.setValues(cellIndex, -1);
                            }
                        }
                        break;
                    // Other commands are skipped by their payload size
                    case 1:
                        // Each skip must equal the payload size of its opcode; otherwise bufferPos
                        // would misalign and later bytes would be read as opcodes.
                        skipBytes(6);
                        break;
                    case 2:
                        skipBytes(2);
                        break;
                    case 3:
                        skipBytes(20);
                        break;
                    case 4:
                        skipBytes(32);
                        break;
                    case 5:
                        skipBytes(18);
                        break;
                    case 6:
                        skipBytes(12);
                        break;
                    case 7:
                        skipBytes(28);
                        break;
                    case 8:
                        skipBytes(6);
                        break;
                    case 9:
                        skipBytes(24);
                        break;
                    case 10:
                        skipBytes(20);
                        break;
                    case 11:
                        skipBytes(6);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Finds a track in an array and returns its index.
     *
     * @param  trackId     the sequence the track belongs to
     * @param  trackIndex  the index of the track within the sequence
     *
     * @return         the index of the track, or -1 if it is not found
     */
    private static final int findTrack(int trackId, int trackIndex) {
        // Matches both halves of the key, whereas setTrackVolume and stopSequence compare only the
        // upper half.
        int id = trackId << 16 | trackIndex;
        for (int i = 0; i < 100; i++) {
            if (trackKeys[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares only the upper 16 bits, so the volume is applied to every slot registered to that
     * sequence.
     */
    public static void setTrackVolume(int trackNumber, int value) {
        for (int i = 0; i < 100; i++) {
            int key = trackKeys[i];
            if ((key >> 16 & 65535) == trackNumber) {
                cells[i].setVolume(value);
            }
        }
    }

    /**
     * Freeing the slots also lets a later playSequence call register the sequence again, because
     * its registered check no longer finds it.
     */
    public static void stopSequence(int sequence) {
        for (int i = 0; i < 100; i++) {
            // Get the current key
            int key = trackKeys[i];
            // Check if the key belongs to the sequence
            if ((key >> 16 & 65535) == sequence) {
                // Set the track key to -1
                trackKeys[i] = -1;
                // Set the track values to -1 and 1
                cells[i].setValues(-1, 1);
                // Set the track instrument to null
                cells[i].setInstrument(null);
            }
        }
    }

    /**
     * Drops only the tables loadSequence builds; headerCount, activeTrack and the cell slots are
     * left as they are. loadSequence must run again before this sequence is prepared or updated.
     */
    public static void clearSequence(int sequence) {
        shortTableA[sequence] = null;
        byteTableA[sequence] = null;
        intTableA[sequence] = null;
        eventStarts[sequence] = null;
        eventActive[sequence] = null;
        eventRepeats[sequence] = null;
        byteTableD[sequence] = null;
        byteTableE[sequence] = null;
        eventPrevPos[sequence] = null;
        eventNextPos[sequence] = null;
        eventEnd[sequence] = null;
        eventStartX[sequence] = null;
        eventStartY[sequence] = null;
        eventTarget[sequence] = null;
        eventVolume[sequence] = null;
        eventPitch[sequence] = null;
        headerOffsets[sequence] = null;
        headerTargets[sequence] = null;
        byteTableB[sequence] = null;
        byteTableC[sequence] = null;
    }

    /**
     * Loads the data of a sequence into a slot.
     *
     * @param  resource  the slot to load the sequence into
     * @param  type      the chunk index of the sequence data
     */
    private static void loadSequence(int resource, int type) {
        // Read the sequence chunk from the "/5" archive
        open("/5");
        // The chunk is read from the archive opened just above, and the stream is reset once the
        // bytes are in hand.
        byte[] data = decompressChunk(type);
        resetStream();
        totalEvents = 0;
        // Offset 0 holds the group count, so the group table starts at offset 1.
        short pos = 1;
        // Overwrites the shared group count, so isValidTrack now reflects this chunk for every
        // sequence.
        mode = data[0];
        shortTableA[resource] = new short[mode];
        byteTableA[resource] = new byte[mode];
        intTableA[resource] = new int[mode];
        // Group table: a short value and an event count per group
        for (int group = 0; group < mode; group++) {
            // Each entry is three bytes: a little-endian short then a count byte. With mode 2, the
            // entries sit at offsets 1 and 4 and pos ends at 7.
            shortTableA[resource][group] = readShort2(data, pos);
            short countPos = (short) (pos + 2);
            pos = (short) (countPos + 1);
            byteTableA[resource][group] = data[countPos];
            totalEvents += byteTableA[resource][group];
            intTableA[resource][group] = 0;
        }
        // Initialize the sequence event arrays
        eventStarts[resource] = new short[totalEvents + 1];
        eventActive[resource] = new boolean[totalEvents];
        eventRepeats[resource] = new int[totalEvents];
        byteTableD[resource] = new byte[totalEvents];
        byteTableE[resource] = new byte[totalEvents];
        eventPrevPos[resource] = new int[totalEvents];
        eventNextPos[resource] = new int[totalEvents];
        eventEnd[resource] = new int[totalEvents];
        eventStartX[resource] = new int[totalEvents];
        eventStartY[resource] = new int[totalEvents];
        eventTarget[resource] = new int[totalEvents];
        eventVolume[resource] = new int[totalEvents];
        eventPitch[resource] = new int[totalEvents];
        for (int i = 0; i < totalEvents; i++) {
            eventTarget[resource][i] = -1;
        }
        // The chunk itself is kept, because updateTrack decodes keyframes from it directly rather
        // than from copies.
        byteTableB[resource] = data;
        // Record where each event starts, skipping over its keyframes
        int eventIndex = 0;
        for (int group = 0; group < mode; group++) {
            for (int k = 0; k < byteTableA[resource][group]; k++) {
                eventStarts[resource][eventIndex] = pos;
                short next = (short) (pos + 1);
                byte kind = data[pos];
                byteTableD[resource][eventIndex] = kind;
                // A kind-2 event has its flag byte at offset 1 and two more bytes, which
                // prepareTrack reads as the target id; its key count then sits at offset 4.
                if (kind == 2) {
                    byteTableE[resource][eventIndex] = data[next];
                    next += 3;
                }
                short keyCount = readShort2(data, next);
                pos = (short) (next + 2);
                // Each keyframe is a two-byte time, a one-byte command count, then commands of an
                // opcode byte plus a payload.
                for (int key = 0; key < keyCount; key++) {
                    short countPos = (short) (pos + 2);
                    pos = (short) (countPos + 1);
                    byte commandCount = data[countPos];
                    for (int c = 0; c < commandCount; c++) {
                        short opPos = pos;
                        pos++;
                        // Payload sizes per opcode must stay equal to the ones updateTrack
                        // consumes, or recorded event boundaries would shift.
                        switch (data[opPos]) {
                            case 21:
                                pos += 4;
                                break;
                            case 22:
                                pos++;
                                break;
                            case 23:
                                pos += 4;
                                break;
                            case 24:
                                pos += 4;
                                break;
                            case 100:
                                pos++;
                                break;
                            case 101:
                                pos += 2;
                                break;
                            case 102:
                                pos += 2;
                                break;
                            default:
                                break;
                        }
                    }
                }
                eventIndex++;
            }
        }
        // Sentinel entry giving the end of the last event.
        eventStarts[resource][totalEvents] = pos;
        // Headers are indexed inside layouts[resource] itself, the same array playSequence
        // reads, so writes through byteTableC change that array.
        byteTableC[resource] = layouts[resource];
        // Room for 100 header records per sequence; a 101st would throw
        // ArrayIndexOutOfBoundsException.
        headerOffsets[resource] = new short[100];
        headerTargets[resource] = new short[100];
        headerCount[resource] = 0;
        // Each header: size, type, target id, then size-dependent fields
        int offset = 0;
        // A record is one size byte, two type bytes, a two-byte target id, four parameter bytes, 2
        // * (size - 4) bytes and two more, which is 1 + 2 * size bytes. A size of 9 gives 19
        // bytes.
        while (offset < byteTableC[resource].length) {
            headerOffsets[resource][headerCount[resource]] = (short) offset;
            int size = byteTableC[resource][offset++] & 255;
            offset += 2;
            // The target id at record offset 3 is what headerIndexOf matches against event
            // targets.
            headerTargets[resource][headerCount[resource]] = readShort2(byteTableC[resource], offset);
            offset += 2;
            offset += 4;
            offset += 2 * (size - 4);
            offset += 2;
            headerCount[resource]++;
        }
    }

    /**
     * Used both when a group is restarted and when it is stopped; target -1 marks the event as
     * unbound until prepareTrack reads its target again.
     */
    private static void resetNote(int sequence, int note) {
        eventActive[sequence][note] = false;
        eventTarget[sequence][note] = -1;
    }

/**
 * Prepares a track by resetting all its notes and their properties
 * 
 * @param sequence the index of the sequence in the sequence array
 * @param track the index of the track in the sequence
 * @param repeat whether to repeat the track when it ends
 */
    static void prepareTrack(int sequence, int track, boolean repeat) {
        // Checked against the shared group count of the last loaded chunk, not this sequence's own
        // count.
        if (isValidTrack(track)) {
            activeTrack[sequence] = track;
            int eventIndex = 0;
            // The group's first event index is the sum of earlier group counts. With counts {3, 2,
            // 4}, track 2 starts at event 5 and covers events 5 to 8.
            for (int i = 0; i < track; i++) {
                eventIndex += byteTableA[sequence][i];
            }
            activeEventBase[sequence] = eventIndex;
            activeEventCount[sequence] = byteTableA[sequence][track];
            for (int i = 0; i < activeEventCount[sequence]; i++) {
                eventIndex = activeEventBase[sequence] + i;
                resetNote(sequence, eventIndex);
                // resetNote clears the flag, so it is set again right after.
                eventActive[sequence][eventIndex] = true;
                // -1 makes the first updateTrack tick compare 0 against the first keyframe time.
                eventRepeats[sequence][eventIndex] = -1;
                eventPrevPos[sequence][eventIndex] = -1;
                // An event's data ends where the next event begins, which relies on the sentinel
                // entry for the last event.
                eventEnd[sequence][eventIndex] = eventStarts[sequence][eventIndex + 1];
                eventStartX[sequence][eventIndex] = 0;
                eventStartY[sequence][eventIndex] = 0;
                // Offset 2 is past the kind byte and the kind-2 flag byte. For kind 2 the target
                // id is at offset 2, and the first keyframe is reached at offset 6 after skipping
                // the two-byte key count.
                int pos = eventStarts[sequence][eventIndex] + 2;
                switch (byteTableD[sequence][eventIndex]) {
                    case 2:
                    case 3:
                        eventTarget[sequence][eventIndex] = readShort2(byteTableB[sequence], pos);
                        pos += 2;
                        break;
                    default:
                        break;
                }
                pos += 2;
                eventNextPos[sequence][eventIndex] = pos;
            }
            // This only sets bit 0; passing false leaves an earlier setting of the bit in place.
            if (repeat) {
                intTableA[sequence][track] |= 1;
            }
        }
    }

    static void stopTrack(int sequence) {
        // With activeTrack at -1, updateTrack returns immediately. The events' next offsets are
        // left as they were.
        activeTrack[sequence] = -1;
        for (int i = 0; i < activeEventCount[sequence]; i++) {
            resetNote(sequence, activeEventBase[sequence] + i);
        }
    }

    /**
     * Advances the active group by one tick and is meant to be called repeatedly. Each unfinished
     * event either fires its pending keyframe or interpolates toward it.
     */
    static void updateTrack(int sequence) {
        int track = activeTrack[sequence];
        if (track >= 0 && isValidTrack(track)) {
            boolean done = true;
            for (int i = 0; i < activeEventCount[sequence]; i++) {
                int eventIndex = activeEventBase[sequence] + i;
                // Finished events are skipped; done stays true only when every event in the group
                // has finished.
                if (eventIndex >= eventNextPos[sequence].length || eventNextPos[sequence][eventIndex] == -1) continue;
                done = false;
                eventRepeats[sequence][eventIndex]++;
                int repeats = readShort2(byteTableB[sequence], eventNextPos[sequence][eventIndex]);
                // Fires only on an exact match, so keyframe times must increase. With times 0 and
                // 8, the keyframes fire on ticks 0 and 8.
                if (eventRepeats[sequence][eventIndex] == repeats) {
                    int pos = eventNextPos[sequence][eventIndex] + 2;
                    int cmdCount = byteTableB[sequence][pos++] & 255;
                    for (int j = 0; j < cmdCount; j++) {
                        short x;
                        int index;
                        int value;
                        int flags;
                        short y;
                        switch (byteTableB[sequence][pos++] & 255) {
                            case 21:
                                x = readShort2(byteTableB[sequence], pos);
                                pos += 2;
                                y = readShort2(byteTableB[sequence], pos);
                                pos += 2;
                                // headerIndexOf returns -1 when no header has the event's target,
                                // and headerOffsets would then be indexed with -1. Every targeted
                                // event therefore needs a matching header.
                                value = headerIndexOf(sequence, eventTarget[sequence][eventIndex]);
                                writeEventParams(sequence, value, x, y);
                                break;
                            case 22:
                                index = byteTableB[sequence][pos++] & 255;
                                value = headerIndexOf(sequence, eventTarget[sequence][eventIndex]);
                                readEventFlags(sequence, value);
                                // A stored value byte of 0xFF reads back as -1 and blocks the
                                // change. For headers that are not type 0, pendingValue keeps
                                // whatever an earlier call left.
                                if (pendingValue == -1) break;
                                pendingValue = index;
                                writeFlags(sequence, value);
                                break;
                            case 23:
                                flags = readInt2(byteTableB[sequence], pos);
                                pos += 4;
                                value = headerIndexOf(sequence, eventTarget[sequence][eventIndex]);
                                readEventFlags(sequence, value);
                                // Opcode 23 clears the flag when bit 23 of its four-byte operand
                                // is set, and opcode 24 does the inverse.
                                flagSet = (flags & 0x800000) == 0;
                                writeFlags(sequence, value);
                                break;
                            case 24:
                                flags = readInt2(byteTableB[sequence], pos);
                                pos += 4;
                                value = headerIndexOf(sequence, eventTarget[sequence][eventIndex]);
                                readEventFlags(sequence, value);
                                flagSet = (flags & 0x800000) != 0;
                                writeFlags(sequence, value);
                                break;
                            case 100:
                                // Opcode 100 skips its payload and writes the current flags back
                                // unchanged, which reapplies writeFlags' cell update.
                                pos++;
                                value = headerIndexOf(sequence, eventTarget[sequence][eventIndex]);
                                readEventFlags(sequence, value);
                                writeFlags(sequence, value);
                                break;
                            case 101:
                                volumeLevel = readShort2(byteTableB[sequence], pos);
                                pos += 2;
                                value = headerIndexOf(sequence, eventTarget[sequence][eventIndex]);
                                writeVolume(sequence, value);
                                break;
                            case 102:
                                pitchLevel = readShort2(byteTableB[sequence], pos);
                                pos += 2;
                                value = headerIndexOf(sequence, eventTarget[sequence][eventIndex]);
                                writePitch(sequence, value);
                                break;
                            default:
                                break;
                        }
                    }
                    // The start values are zeroed so that only the kind-2 capture below supplies
                    // new ones.
                    eventStartX[sequence][eventIndex] = 0;
                    eventStartY[sequence][eventIndex] = 0;
                    eventVolume[sequence][eventIndex] = 0;
                    eventPitch[sequence][eventIndex] = 0;
                    // The keyframe just applied becomes the interpolation start, and its time is
                    // read from this offset.
                    eventPrevPos[sequence][eventIndex] = eventNextPos[sequence][eventIndex];
                    // Reaching the event's end offset finishes the event.
                    if (pos >= eventEnd[sequence][eventIndex]) {
                        eventNextPos[sequence][eventIndex] = -1;
                        continue;
                    }
                    eventNextPos[sequence][eventIndex] = pos;
                    switch (byteTableD[sequence][eventIndex]) {
                        case 2:
                            // Capture the start values of the next keyframe for interpolation
                            int cmdIndex;
                            // The byte two past pos is the next keyframe's command count; the
                            // pre-increment in the loop then steps onto each opcode.
                            int endNext = byteTableB[sequence][pos + 2];
                            pos += 2;
                            for (cmdIndex = 0; cmdIndex < endNext; cmdIndex++) {
                                int next;
                                int headerPos;
                                int flags;
                                switch (byteTableB[sequence][++pos] & 255) {
                                    case 21:
                                        next = headerIndexOf(sequence, eventTarget[sequence][eventIndex]);
                                        // Header offsets 5 and 7 hold the x and y that
                                        // writeEventParams writes, and they are captured here as
                                        // the interpolation start.
                                        headerPos = headerOffsets[sequence][next] + 5;
                                        pitchStart = readShort2(byteTableC[sequence], headerPos);
                                        headerPos += 2;
                                        pitchEnd = readShort2(byteTableC[sequence], headerPos);
                                        eventStartX[sequence][eventIndex] = pitchStart;
                                        eventStartY[sequence][eventIndex] = pitchEnd;
                                        pos += 2;
                                        pos += 2;
                                        break;
                                    case 22:
                                        int newValue = byteTableB[sequence][pos++] & 255;
                                        readEventFlags(sequence, headerIndexOf(sequence, eventTarget[sequence][eventIndex]));
                                        pendingValue = newValue;
                                        break;
                                    case 23:
                                        flags = readInt2(byteTableB[sequence], pos);
                                        pos += 4;
                                        next = headerIndexOf(sequence, eventTarget[sequence][eventIndex]);
                                        readEventFlags(sequence, next);
                                        flagSet = (flags & 0x800000) == 0;
                                        writeFlags(sequence, next);
                                        break;
                                    case 24:
                                        flags = readInt2(byteTableB[sequence], pos);
                                        pos += 4;
                                        next = headerIndexOf(sequence, eventTarget[sequence][eventIndex]);
                                        readEventFlags(sequence, next);
                                        flagSet = (flags & 0x800000) != 0;
                                        writeFlags(sequence, next);
                                        break;
                                    case 100:
                                        pos++;
                                        next = headerIndexOf(sequence, eventTarget[sequence][eventIndex]);
                                        readEventFlags(sequence, next);
                                        writeFlags(sequence, next);
                                        break;
                                    case 101:
                                        next = headerIndexOf(sequence, eventTarget[sequence][eventIndex]);
                                        headerPos = headerOffsets[sequence][next] + 1 + 2;
                                        headerPos += 6;
                                        // Offset 9 of the header record is the volume field
                                        // written by writeVolume.
                                        volumeLevel = readShort2(byteTableC[sequence], headerPos);
                                        eventVolume[sequence][eventIndex] = volumeLevel;
                                        pos += 2;
                                        break;
                                    case 102:
                                        next = headerIndexOf(sequence, eventTarget[sequence][eventIndex]);
                                        headerPos = headerOffsets[sequence][next] + 1 + 2;
                                        headerPos += 6;
                                        headerPos += 2;
                                        // Offset 11 is the pitch field written by writePitch.
                                        pitchLevel = readShort2(byteTableC[sequence], headerPos);
                                        eventPitch[sequence][eventIndex] = pitchLevel;
                                        pos += 2;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    continue;
                }
                // Interpolate between the previous and the next keyframe
                if ((byteTableE[sequence][eventIndex] & 1) == 0) continue;
                switch (byteTableD[sequence][eventIndex]) {
                    case 2:
                        int currentRepeat = eventRepeats[sequence][eventIndex];
                        // These are the times of the previous and next keyframes, read from the
                        // start of each keyframe.
                        short prevPos = readShort2(byteTableB[sequence], eventPrevPos[sequence][eventIndex]);
                        short nextPos = readShort2(byteTableB[sequence], eventNextPos[sequence][eventIndex]);
                        int pos = eventNextPos[sequence][eventIndex] + 2;
                        int cmdCount = byteTableB[sequence][pos++] & 255;
                        for (int j = 0; j < cmdCount; j++) {
                            int index;
                            int newVolume;
                            int newPitch;
                            switch (byteTableB[sequence][pos++] & 255) {
                                case 21:
                                    // Offsets 4 and 6 from the keyframe start are the x and y
                                    // payload when opcode 21 is that keyframe's first command.
                                    short endX = readShort2(byteTableB[sequence], eventNextPos[sequence][eventIndex] + 4);
                                    short endY = readShort2(byteTableB[sequence], eventNextPos[sequence][eventIndex] + 6);
                                    // Linear interpolation, start + (end - start) * (tick - t0) /
                                    // (t1 - t0). With start 10, end 50, t0 0, t1 8 and tick 2,
                                    // this gives 10 + 40 * 2 / 8 = 20.
                                    int newX = eventStartX[sequence][eventIndex] + (endX - eventStartX[sequence][eventIndex]) * (currentRepeat - prevPos) / (nextPos - prevPos);
                                    int newY = eventStartY[sequence][eventIndex] + (endY - eventStartY[sequence][eventIndex]) * (currentRepeat - prevPos) / (nextPos - prevPos);
                                    index = headerIndexOf(sequence, eventTarget[sequence][eventIndex]);
                                    writeEventParams(sequence, index, newX, newY);
                                    pos += 4;
                                    break;
                                case 101:
                                    short endVolume = readShort2(byteTableB[sequence], eventNextPos[sequence][eventIndex] + 9);
                                    newVolume = eventVolume[sequence][eventIndex] + (endVolume - eventVolume[sequence][eventIndex]) * (currentRepeat - prevPos) / (nextPos - prevPos);
                                    volumeLevel = newVolume;
                                    index = headerIndexOf(sequence, eventTarget[sequence][eventIndex]);
                                    writeVolume(sequence, index);
                                    break;
                                case 102:
                                    short endPitch = readShort2(byteTableB[sequence], eventNextPos[sequence][eventIndex] + 9);
                                    newPitch = eventPitch[sequence][eventIndex] + (endPitch - eventPitch[sequence][eventIndex]) * (currentRepeat - prevPos) / (nextPos - prevPos);
                                    pitchLevel = newPitch;
                                    index = headerIndexOf(sequence, eventTarget[sequence][eventIndex]);
                                    writePitch(sequence, index);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // When every event has finished, a group with bit 0 set restarts from its first
            // keyframe; otherwise the group stops.
            if (done) {
                if ((intTableA[sequence][track] & 1) != 0) {
                    prepareTrack(sequence, track, true);
                    // Returns right after the restart so that stopTrack does not undo it.
                    return;
                }
                stopTrack(sequence);
            }
        }
    }

    private static boolean isValidTrack(int track) {
        // A negative track also passes this test, so updateTrack adds its own track >= 0 check.
        if (mode > track) {
            return true;
        }
        return false;
    }

    private static void writeEventParams(int sequence, int index, int param1, int param2) {
        // Writes x to record offset 5 and y to offset 7, little-endian, with each value truncated
        // to a short.
        int pos = headerOffsets[sequence][index];
        pos += 5;
        writeShort(byteTableC[sequence], pos, (short) param1);
        pos += 2;
        writeShort(byteTableC[sequence], pos, (short) param2);
    }

    private static void readEventFlags(int sequence, int index) {
        int pos = headerOffsets[sequence][index];
        pos++;
        // The type is at record offset 1, and later fields are counted from offset 9.
        short type = readShort2(byteTableC[sequence], pos);
        pos += 2;
        pos += 6;
        switch (type) {
            case 0:
                // Only type-0 records load the globals: the flag from offset 13, and the value
                // from offset 17 as a signed byte, so 0xFF gives -1.
                flagSet = byteTableC[sequence][pos + 4] != 0;
                pendingValue = byteTableC[sequence][pos + 8];
                break;
            default:
                break;
        }
    }

    private static void writeVolume(int sequence, int index) {
        // The volume short goes to record offset 9.
        int pos = headerOffsets[sequence][index];
        pos += 1 + 2;
        pos += 6;
        writeShort(byteTableC[sequence], pos, (short) volumeLevel);
    }

    private static void writePitch(int sequence, int index) {
        // The pitch short goes to record offset 11.
        int pos = headerOffsets[sequence][index];
        pos += 1 + 2;
        pos += 6;
        pos += 2;
        writeShort(byteTableC[sequence], pos, (short) pitchLevel);
    }

    private static void writeFlags(int sequence, int index) {
        int pos = headerOffsets[sequence][index];
        pos++;
        short type = readShort2(byteTableC[sequence], pos);
        pos += 2;
        // Offset 3 holds the record's target id, the same field headerTargets indexes. findTrack
        // uses it to reach the cell playSequence registered under that index.
        short upperVal = readShort2(byteTableC[sequence], pos);
        pos += 6;
        switch (type) {
            case 0:
                // The flag is stored at offset 13 even when no cell is found.
                byteTableC[sequence][pos + 4] = (byte) (flagSet ? 1 : 0);
                int trackIndex = findTrack(sequence, upperVal);
                if (trackIndex != -1) {
                    Cell cell = cells[trackIndex];
                    int value = pendingValue;

                    // The cell is first set with Cell.KIND_EVENT and 1, then given the pending
                    // value with -1 as its second argument.
                    cell.setValues(Cell.KIND_EVENT, 1);
                    cell.setValues(value, -1);
                    // The value is written back only when a cell was found, and a later
                    // readEventFlags then sees it.
                    byteTableC[sequence][pos + 8] = (byte) pendingValue;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The first argument is a sequence and the second a target id. The search returns the first
     * record with that id, or -1.
     */
    private static int headerIndexOf(int trackIndex, int eventIndex) {
        for (int i = 0; i < headerCount[trackIndex]; i++) {
            if (headerTargets[trackIndex][i] == eventIndex) {
                return i;
            }
        }
        return -1;
    }

    private static int writeShort(byte[] data, int offset, short value) {
        // Stores the value little-endian and returns the offset just past the two bytes.
        data[offset++] = (byte) value;
        data[offset++] = (byte) (value >>> 8);
        return offset;
    }

    private static short readShort2(byte[] data, int offset) {
        // Reads a little-endian signed short. Bytes 0x34, 0x12 give 4660, and 0xFF, 0xFF give -1.
        return (short) (data[offset++] & 255 | (data[offset] & 255) << 8);
    }
}
