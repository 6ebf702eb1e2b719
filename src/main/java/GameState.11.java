/*
 * Runs a full-screen canvas game loop and a keyframe script interpreter that animates records in
 * per-slot level data. loadLevelData reads a chunk, builds per-command tables for every script and
 * indexes the frame records. startScript arms one script's commands in a slot, and runScript,
 * called once per tick, applies each keyframe's operations to the records when a command's counter
 * reaches the keyframe time, interpolating between keyframes. The run thread repaints at most once
 * every frameDelay milliseconds, and paint ages the key states, measures the tick and calls
 * updateTurn. Nearly all state is static and shared, with the script and record tables indexed by
 * slot.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState extends Canvas implements Runnable {
  public static Icon[] sprites; 
 
  private static int[] boundsA; private static int[] boundsB;
  public static int posX;
  public static int cameraY;
  public static int panY;
  public static int zoom;
  public static int viewOffset;
  public static int cardWidth;
  public static int cardHeight;
  public static Image background;
  public static StringBuffer textBuffer2;
  public static int hitIndex;
  public static int currentItem;
  public static int menuState;
  public static int cursorCol;
  public static int bestSlot;
  public static short[] boardState;
  public static short[] hasScript;
  public static short[][] slotPositions;
  public static boolean[] flags2;
  public static boolean[] slotAvailable;
  /**
   * Raw frame-record bytes per slot; loadLevelData puts the same array into frameBytesC, so record
   * writes change these arrays too.
   */
  private static byte[][] frameData;
  private static Sprite[] actorPool;
  /**
   * Type of each of the 100 pooled actors, -1 once released; scriptCount belongs to the most
   * recent load and is shared by every slot.
   */
  private static int[] actorTypes;  private static int scriptCount;
  private static short[][] frameShorts;
  private static byte[][] frameBytesA;
  /**
   * totalCommands is the command count of the most recent load, summed over all its scripts.
   */
  private static int[][] frameInts;  private static int totalCommands;
  /**
   * Byte offset of each command in the script data, with one extra entry so commandStarts[cmd + 1]
   * marks where command cmd ends.
   */
  private static short[][] commandStarts;
  private static byte[][] frameBytesB;
  private static boolean[][] commandActive;
  /**
   * Tick counter per command; starts at -1, so the first runScript tick makes it 0, and it then
   * counts ticks since the script started.
   */
  private static int[][] commandCounters;
  private static byte[][] commandTypes;
  private static byte[][] commandParams;
  /**
   * Offset of the last keyframe that fired; its time is the interpolation start.
   */
  private static int[][] commandPointers;
  /**
   * Offset of the next keyframe to wait for, or -1 once the command has passed its last keyframe.
   */
  private static int[][] commandLoopStart;
  private static int[][] commandEnds;
  /**
   * Values captured from the target record when a keyframe fires, used as the starting point for
   * interpolating towards the next keyframe.
   */
  private static int[][] commandTargetX;
  private static int[][] commandTargetY;
  private static int[][] commandTargets;
  private static int[][] commandSpeedX;
  /**
   * Script running in each slot, -1 for none.
   */
  private static int[][] commandSpeedY;  private static int[] activeScript;
  private static int[] scriptLengths;
  private static int[] scriptBases;
  /**
   * Per slot, frameShortsC holds each record's byte offset and frameShortsD its id, both with room
   * for 100 records.
   */
  private static byte[][] frameBytesC; private static short[][] frameShortsC; private static short[][] frameShortsD; 
  private static int[] frameSizes;
  /**
   * Scratch values passed between the record helpers: applyCondition fills flagValue and
   * pendingValue, and applyResult, writeSpeedX and writeSpeedY read them.
   */
  private static int interpTargetX; private static int interpTargetY; private static int pendingValue; private static int speedX; private static int speedY;
  private static boolean flagValue;
  public static Graphics graphics = null; private static Graphics backBuffer2 = null;
  private static Graphics clipGraphics = null;  static boolean firstFrame;
  /**
   * Set below zero to end the run loop.
   */
  private static int running;
  private static long frameNow;
  private static long lastPaint;

  static boolean readyFlag; private static int canvasWidth = 176;
  private static int canvasHeight = 205;
  private static Display display;
  /**
   * True while paint is updating, so a repeated or nested paint returns at once.
   */
  private static boolean canvasReady;
  private static MIDlet midlet;
  /**
   * Minimum milliseconds between repaints in run.
   */
  private static int frameDelay = 40; private long lastFrameTime;
  /**
   * Milliseconds since the previous paint, clamped to 0..1000.
   */
  static int animTick;
  private static long frameStartTime;
  static int tickCount;
  static int frameCount;

  /**
   * Copy of keyStates taken at the start of each paint.
   */
  private static byte[] keyHeldA;
  /**
   * Per key index: 0 up, positive the frames held (capped at 126), negative just released.
   * shakeTimer counts down by animTick while positive, except at Integer.MAX_VALUE.
   */
  private static byte[] keyStates; private static int shakeTimer;
  private static int bufferSize = 24;

  private static byte[][] menuData;

  /**
   * Frees every pooled actor among the first 100 whose type maps to owner through getOwner: its
   * type becomes -1 and the actor gets setState(-1, 1) and setData(null).
   */
  public static void releaseOwner(int owner) {
    for (int i = 0; i < 100; i++) {
      if (getOwner(actorTypes[i]) == owner) { actorTypes[i] = -1; actorPool[i].setState(-1, 1); actorPool[i].setData(null); }
    }
  }

  /**
   * Drops the slot's script and record tables; frameSizes[slot] keeps its value, so the slot has
   * to be reloaded before a script is started or run in it.
   */
  public static void clearSlot(int slot) { 
    frameShorts[slot] = null; frameBytesA[slot] = null; frameInts[slot] = null; commandStarts[slot] = null; commandActive[slot] = null; commandCounters[slot] = null; commandTypes[slot] = null; commandParams[slot] = null; commandPointers[slot] = null; commandLoopStart[slot] = null; commandEnds[slot] = null; commandTargetX[slot] = null; commandTargetY[slot] = null; commandTargets[slot] = null; commandSpeedX[slot] = null; commandSpeedY[slot] = null; frameShortsC[slot] = null; frameShortsD[slot] = null; frameBytesB[slot] = null; frameBytesC[slot] = null; 
  }

  /**
   * Loads the slot from data chunk slot + 92.
   */
  public static void loadEntry(int slot) {
    loadLevelData(slot, slot + 92);  }

  public static void loadLevelData(int slot, int dataIndex) {
    // The chunk is read between openResource and resetStream, and everything below works on the
    // returned bytes.
    openResource("/9");
    int chunk = dataIndex;
    byte[] data = readChunk(dataIndex);
    resetStream();
    byte[] bytes = data;
    int target = slot;
    totalCommands = 0;
    short pos = 1;
    // Header: byte 0 is the script count, then three bytes per script, a short kept in frameShorts
    // and a byte giving its command count. frameInts starts at 0; its bit 0 is the loop flag set
    // by startScript.
    scriptCount = bytes[0];
    frameShorts[target] = new short[scriptCount];
    frameBytesA[target] = new byte[scriptCount];
    frameInts[target] = new int[scriptCount];
    for (int s = 0; s < scriptCount; s++) {
      frameShorts[target][s] = readShortAt(bytes, pos);
      short next = (short)(pos + 2);
      byte[] counts;
      counts = frameBytesA[target];
      pos = (short)(next + 1);
      counts[s] = bytes[next];
      totalCommands += frameBytesA[target][s];
      frameInts[target][s] = 0;
    }    commandStarts[target] = new short[totalCommands + 1];
    commandActive[target] = new boolean[totalCommands];
    commandCounters[target] = new int[totalCommands];
    commandTypes[target] = new byte[totalCommands];
    commandParams[target] = new byte[totalCommands];
    commandPointers[target] = new int[totalCommands];
    commandLoopStart[target] = new int[totalCommands];
    commandEnds[target] = new int[totalCommands];
    commandTargetX[target] = new int[totalCommands];
    commandTargetY[target] = new int[totalCommands];
    commandTargets[target] = new int[totalCommands];
    commandSpeedX[target] = new int[totalCommands];
    commandSpeedY[target] = new int[totalCommands];
    for (int s = 0; s < totalCommands; s++) {
      // -1 means no target id until startScript reads one.
      commandTargets[target][s] = -1;
    }
    frameBytesB[target] = bytes;
    int cmd = 0;
    // Walk every command's keyframes to record where each command's data starts
    for (int scriptIndex = 0; scriptIndex < scriptCount; scriptIndex++) {
      for (int k = 0; k < frameBytesA[target][scriptIndex]; k++) {
        // Each command is a type byte, for type 2 a parameter byte plus two more bytes, then a
        // short keyframe count. Each keyframe is a two-byte time, an op-count byte, then ops with
        // fixed operand sizes: 1 byte for 100 and 22, 2 for 101 and 102, 4 for 21, 23 and 24; any
        // other op has none.
        commandStarts[target][cmd] = pos;
        short after = (short)(pos + 1);
        byte type = bytes[pos];
        commandTypes[target][cmd] = type;
        if (type == 2) {
          commandParams[target][cmd] = bytes[after];
          after += 3;
        }
        short count = readShortAt(bytes, after);
        pos = (short)(after + 2);
        for (int m = 0; m < count; m++) {
          short stepStart = (short)(pos + 2);
          pos = (short)(stepStart + 1);
          byte opCount = bytes[stepStart];
          for (int n = 0; n < opCount; n++) {
            short opStart = pos;
            pos++;
            byte op;
            // Skip the operand bytes of each operation
            switch (op = bytes[opStart]) {
            case 100:
              pos++;
              break;
            case 101:
            case 102:
              pos += 2;
              break;
            case 21:
              pos += 4;
              break;
            case 22:
              pos++;
              break;
            case 23:
            case 24:
              pos += 4;
              break;
            }
          }
        }
        cmd++;
      }
    }
    // Sentinel entry: the end of the last command.
    commandStarts[target][totalCommands] = pos;
    // Same array as frameData, not a copy.
    frameBytesC[target] = frameData[target];
    frameShortsC[target] = new short[100];
    frameShortsD[target] = new short[100];
    frameSizes[target] = 0;
    int f = 0;
    // Index the frame records: their offsets and their ids
    while (f < frameBytesC[target].length) {
      frameShortsC[target][frameSizes[target]] = (short)f;
      // Record layout from offset r: size byte at r, kind short at r+1, id at r+3, x and y at r+5
      // and r+7, the shorts written by writeSpeedX and writeSpeedY at r+9 and r+11, more two-byte
      // fields after. Total length is 2 * size + 3, e.g. 11 bytes for size 4. The index holds up
      // to 100 records.
      int size = frameBytesC[target][f++] & 0xff;      f += 2;
      frameShortsD[target][frameSizes[target]] = readShortAt(frameBytesC[target], f);
      f += 2;      f += 4;      f += 2 * (size - 4);      f += 2;
      frameSizes[target]++;
    }
  }

  /**
   * Deactivates one command and forgets its target.
   */
  private static void resetTile(int slot, int index) {
    commandActive[slot][index] = false;
    commandTargets[slot][index] = -1;
  }

  /**
   * Arms every command of script scriptIndex: its first command index is the sum of earlier
   * scripts' counts, e.g. counts 3 and 2 put script 2's first command at 5. Each command gets
   * counter -1, its end offset and its first keyframe offset. An index not below scriptCount is
   * ignored.
   */
  static void startScript(int slot, int scriptIndex, boolean loop) {
    if (hasScriptAt(scriptIndex)) {
      activeScript[slot] = scriptIndex;
      int first = 0;
      for (int i = 0; i < scriptIndex; i++) first += frameBytesA[slot][i];
      scriptBases[slot] = first;
      scriptLengths[slot] = frameBytesA[slot][scriptIndex];
      for (int i = 0; i  < scriptLengths[slot]; i++) {
        int cmd = scriptBases[slot] + i;        int s = slot; resetTile(s, cmd); commandActive[s][cmd] = true;
        commandCounters[s][cmd] = -1;
        commandPointers[s][cmd] = -1;
        commandEnds[s][cmd] = commandStarts[s][cmd + 1];
        commandTargetX[s][cmd] = 0;
        commandTargetY[s][cmd] = 0;
        // For types 2 and 3 the short at start + 2 is the target record id and the first keyframe
        // begins two bytes later: a type 2 command at offset 40 reads its target at 42 and its
        // first keyframe at 46, while another type starts its keyframe at 44.
        int p = commandStarts[s][cmd] + 2;
        switch (commandTypes[s][cmd]) {
        case 2:
        case 3:
          short v1 = readShortAt(frameBytesB[s], p);
          p += 2; commandTargets[s][cmd] = v1;
        }
        p += 2; commandLoopStart[s][cmd] = p;
      }
      // The loop bit is only ORed in here and only cleared by reloading the slot, so passing false
      // does not undo an earlier true.
      if (loop) {
        frameInts[slot][scriptIndex] |= 1;
      }
    }
  }

  /**
   * Stops the slot's script and deactivates its commands; scriptLengths and scriptBases keep their
   * values.
   */
  static void clearScript(int slot) {
    activeScript[slot] = -1;
    for (int i = 0; i < scriptLengths[slot]; i++) {
      resetTile(slot, scriptBases[slot] + i);
    }
  }

  /**
   * One tick of the slot's script. Each command with a pending keyframe bumps its counter; when
   * the counter equals the keyframe time, that keyframe's ops write into the target record, and
   * otherwise a type 2 command with parameter bit 0 set interpolates. When every command is
   * finished, the script restarts if its loop bit is set and is cleared if not.
   */
  static void runScript(int slot) {
    int scriptIndex;
    if ((scriptIndex = activeScript[slot]) >= 0 && hasScriptAt(scriptIndex)) {
      int s = slot; int advance = 1;
      for (int i = 0; i < scriptLengths[s]; i++) {
        int step = advance; int cmd = scriptBases[s] + i;
        int stillGoing; int sv = s;
        // A command out of range or past its last keyframe counts as finished.
        if (cmd >= commandLoopStart[sv].length || commandLoopStart[sv][cmd] == -1) {
          stillGoing = 1;
        }
        else { commandCounters[sv][cmd]++;
          // Keyframe times are absolute ticks since the script started, because the counter is not
          // reset between keyframes.
          short wait = readShortAt(frameBytesB[sv], commandLoopStart[sv][cmd]);
        if (commandCounters[sv][cmd] == wait) {
          // Keyframe reached: apply its operations, then move on to the next keyframe
          int p = commandLoopStart[sv][cmd] + 2;
          int opCount = frameBytesB[sv][p++] & 0xff;
          for (int k = 0; k < opCount; k++) {
            int op;
            switch (op = frameBytesB[sv][p++] & 0xff) {
            case 21: {
              short x = readShortAt(frameBytesB[sv], p);
              p += 2;
              short y = readShortAt(frameBytesB[sv], p);
              p += 2;
              // The target record is looked up by id through findActorIndex for every op.
              writeCommandPair(sv, findActorIndex(sv, commandTargets[sv][cmd]), x, y);
              break;
            }
            case 22: {
              int value = frameBytesB[sv][p++] & 0xff;
              // For kind 0 records applyCondition loads the stored byte into pendingValue; only
              // when that is not -1 is it replaced by the op value and written back.
              int idx = findActorIndex(sv, commandTargets[sv][cmd]);
              applyCondition(sv, idx);
              if (pendingValue != -1) {
                pendingValue = value;
                applyResult(sv, idx);
              }
              break;
            }
            case 101:
              speedX = readShortAt(frameBytesB[sv], p);
              p += 2;
              writeSpeedX(sv, findActorIndex(sv, commandTargets[sv][cmd]));
              break;
            case 102:
              speedY = readShortAt(frameBytesB[sv], p);
              p += 2;
              writeSpeedY(sv, findActorIndex(sv, commandTargets[sv][cmd]));
              break;
            case 23: {
              int bits = readIntAt(frameBytesB[sv], p);
              p += 4;
              int idx = findActorIndex(sv, commandTargets[sv][cmd]);
              applyCondition(sv, idx);
              // The 0x800000 bit of the operand picks the flag: op 23 sets it when the bit is
              // clear, op 24 when it is set.
              flagValue = (bits & 0x800000) == 0;
              applyResult(sv, idx);
              break;
            }
            case 24: {
              int bits = readIntAt(frameBytesB[sv], p);
              p += 4;
              int idx = findActorIndex(sv, commandTargets[sv][cmd]);
              applyCondition(sv, idx);
              flagValue = (bits & 0x800000) != 0;
              applyResult(sv, idx);
              break;
            }
            // Op 100 skips its operand and writes back the record's current flag and value, which
            // also hands the value to the matching actor through setFrame.
            case 100: {
              p++;
              int idx = findActorIndex(sv, commandTargets[sv][cmd]);
              applyCondition(sv, idx);
              applyResult(sv, idx);
              break;
            }
            }
          }          commandTargetX[sv][cmd] = 0;
          commandTargetY[sv][cmd] = 0;
          commandSpeedX[sv][cmd] = 0;
          commandSpeedY[sv][cmd] = 0;
          commandPointers[sv][cmd] = commandLoopStart[sv][cmd];
          // p now sits just past this keyframe's ops, so reaching the command's end offset means
          // no keyframe follows.
          if (p >= commandEnds[sv][cmd]) {
            commandLoopStart[sv][cmd] = -1;
          } else {
            commandLoopStart[sv][cmd] = p;
            switch (commandTypes[sv][cmd]) {
            case 2:
              // Remember the current values as the start of the interpolation
              byte count = frameBytesB[sv][p + 2];
              int q = p + 2;
              for (int k = 0; k < count; k++) {
                int op;
                switch (op = frameBytesB[sv][++q] & 0xff) {
                case 21:
                  int idx = findActorIndex(sv, commandTargets[sv][cmd]); int owner = sv;
                  int at = (int) frameShortsC[owner][idx];
                  // Current x and y of the target record, read from r+5 and r+7.
                  at += 5;          interpTargetX = readShortAt(frameBytesC[owner], at);
                  at += 2;          interpTargetY = readShortAt(frameBytesC[owner], at);
                  commandTargetX[sv][cmd] = interpTargetX;
                  commandTargetY[sv][cmd] = interpTargetY;
                  q += 2;                   q += 2;
                  break;
                case 22:
                  int value = frameBytesB[sv][q++] & 0xff;
                  applyCondition(sv, findActorIndex(sv, commandTargets[sv][cmd]));
                  pendingValue = value;
                  break;
                case 101:
                  idx = findActorIndex(sv, commandTargets[sv][cmd]); owner = sv;
                  at = (int) frameShortsC[owner][idx];
                  // Start speeds come from r+9 and r+11, the fields writeSpeedX and writeSpeedY
                  // write.
                  at++;                   at += 2;                   at += 6;                   speedX = readShortAt(frameBytesC[owner], at);
                  commandSpeedX[sv][cmd] = speedX;
                  q += 2;
                  break;
                case 102:
                  idx = findActorIndex(sv, commandTargets[sv][cmd]); owner = sv;
                  at = (int) frameShortsC[owner][idx];
                  at++;                   at += 2;                   at += 6;                   at += 2;                   speedY = readShortAt(frameBytesC[owner], at);
                  commandSpeedY[sv][cmd] = speedY;
                  q += 2;
                  break;                case 23:
                  int bits = readIntAt(frameBytesB[sv], q);
                  q += 4;
                  idx = findActorIndex(sv, commandTargets[sv][cmd]);
                  applyCondition(sv, idx);
                  flagValue = (bits & 0x800000) == 0;
                  applyResult(sv, idx);
                  break;
                case 24:
                  bits = readIntAt(frameBytesB[sv], q);
                  q += 4;
                  idx = findActorIndex(sv, commandTargets[sv][cmd]);
                  applyCondition(sv, idx);
                  flagValue = (bits & 0x800000) != 0;
                  applyResult(sv, idx);
                  break;
                case 100:
                  q++;
                  idx = findActorIndex(sv, commandTargets[sv][cmd]);
                  applyCondition(sv, idx);
                  applyResult(sv, idx);
                  break;                }
              }              break;
            }
          }
        }
                 else if ((commandParams[sv][cmd] & 1) != 0 && commandTypes[sv][cmd] == 2) {
          // Between keyframes: interpolate linearly towards the next keyframe
          int time = (int) commandCounters[sv][cmd]; short start = readShortAt(frameBytesB[sv], (int) commandPointers[sv][cmd]);
          short end = readShortAt(frameBytesB[sv], (int) commandLoopStart[sv][cmd]); int p = (int) commandLoopStart[sv][cmd] + 2;
          int opCount = frameBytesB[sv][p++] & 0xff;
          for (int k = 0; k < opCount; k++) {
            int op;
            switch (op = frameBytesB[sv][p++] & 0xff) {
            case 21:
              short x = readShortAt(frameBytesB[sv], (int) commandLoopStart[sv][cmd] + 4);
              short y = readShortAt(frameBytesB[sv], (int) commandLoopStart[sv][cmd] + 6);
              int ix = (int) commandTargetX[sv][cmd] + ((int)(x - commandTargetX[sv][cmd]) * (time - start)) / (end - start);
              int iy = (int) commandTargetY[sv][cmd] + ((int)(y - commandTargetY[sv][cmd]) * (time - start)) / (end - start);
              writeCommandPair(sv, findActorIndex(sv, commandTargets[sv][cmd]), ix, iy);
              p += 4;
              break;
            case 101:
              x = readShortAt(frameBytesB[sv], (int) commandLoopStart[sv][cmd] + 9);
              speedX = ix = (int) commandSpeedX[sv][cmd] + ((int)(x - commandSpeedX[sv][cmd]) * (time - start)) / (end - start);
              writeSpeedX(sv, findActorIndex(sv, commandTargets[sv][cmd]));
              break;
            case 102:
              x = readShortAt(frameBytesB[sv], (int) commandLoopStart[sv][cmd] + 9);
              speedY = ix = (int) commandSpeedY[sv][cmd] + ((int)(x - commandSpeedY[sv][cmd]) * (time - start)) / (end - start);
              writeSpeedY(sv, findActorIndex(sv, commandTargets[sv][cmd]));
              break;            }
          }
        }
        stillGoing = 0;
        }
        // advance drops to 0 as soon as one command is still running.
        advance = step & stillGoing;
      }
      // A looping script is re-armed from the start with counters back at -1; otherwise the slot
      // goes idle.
      if (advance != 0) {
        if ((frameInts[slot][scriptIndex] & 1) != 0) {
          startScript(slot, scriptIndex, true);
        } else {
          clearScript(slot);
        }
      }
    }
  }

  /**
   * Compares with scriptCount from the most recent load, whichever slot that was.
   */
  private static boolean hasScriptAt(int index) {
    if (scriptCount > index) {
      return true;
    }
    return false;
  }

  /**
   * Writes x and y as little-endian shorts at r+5 and r+7 of record idx.
   */
  private static void writeCommandPair(int slot, int idx, int x, int y) {
    int at = (int) frameShortsC[slot][idx];    at += 5;
    writeShortAt(frameBytesC[slot], at, (short)x);
    at += 2;
    writeShortAt(frameBytesC[slot], at, (short)y);
  }

  /**
   * For records whose kind short at r+1 is 0, loads flagValue from the byte at r+13 and
   * pendingValue from the byte at r+17; other kinds leave both unchanged.
   */
  private static void applyCondition(int slot, int idx) {
    int at = (int) frameShortsC[slot][idx];
    at++;    short kind = readShortAt(frameBytesC[slot], at);
    at += 2;    at += 6;    switch (kind) {
    case 0:
      flagValue = frameBytesC[slot][at + 4] != 0;
          pendingValue = frameBytesC[slot][at + 8];
      break;
    }
  }

  /**
   * Stores speedX at r+9.
   */
  private static void writeSpeedX(int slot, int idx) {
    int at = (int) frameShortsC[slot][idx];
    at++;    at += 2;    at += 6;    writeShortAt(frameBytesC[slot], at, (short)speedX);
  }

  /**
   * Stores speedY at r+11.
   */
  private static void writeSpeedY(int slot, int idx) {
    int at = (int) frameShortsC[slot][idx];
    at++;    at += 2;    at += 6;    at += 2;    writeShortAt(frameBytesC[slot], at, (short)speedY);
  }

  /**
   * For kind 0 records, stores flagValue as 0 or 1 at r+13; when findSlot finds an actor for the
   * record id at r+3, that actor gets setFrame(pendingValue, -1, true) and the value is kept at
   * r+17. Other kinds are left untouched.
   */
  private static void applyResult(int slot, int idx) {
    int at = (int) frameShortsC[slot][idx];
    at++;    short kind = readShortAt(frameBytesC[slot], at);
    at += 2;    short target = readShortAt(frameBytesC[slot], at);
    at += 6;    switch (kind) {
    case 0:
      frameBytesC[slot][at + 4] = (byte)(flagValue ? 1 : 0);
      int found;
      if ((found = findSlot(slot, target)) != -1) {
        actorPool[found].setFrame(pendingValue, -1, true);
        frameBytesC[slot][at + 8] = (byte)(pendingValue);
      }
      break;
    }
  }

  /**
   * Linear search of the slot's record ids; returns -1 when no record has that id.
   */
  private static int findActorIndex(int slot, int command) {
    for (int i = 0; i < frameSizes[slot]; i++) {
      if (frameShortsD[slot][i] == command) {
        return i;
      }
    }
    return -1;
  }

  // Little-endian 16-bit write
  private static int writeShortAt(byte[] bytes, int at, short value) {
    // Returns the offset after the two bytes, e.g. writing 0x1234 at 8 stores 0x34 at 8, 0x12 at 9
    // and returns 10.
    bytes[at++] = (byte)(value);
    bytes[at++] = (byte)(value >>> 8);
    return at;
  }

  // Little-endian 16-bit read
  private static short readShortAt(byte[] bytes, int at) {
    // Both bytes are masked so neither is sign-extended; the cast to short makes bytes 0xFF, 0xFF
    // read as -1.
    return (short)(bytes[at++] & 0xff | (bytes[at] & 0xff) << 8);
  }  private static int readIntAt(byte[] bytes, int at) {
    return bytes[at++] & 0xff | (bytes[at++] & 0xff) << 8 | (bytes[at++] & 0xff) << 16 | (bytes[at] & 0xff) << 24;
  }

  /**
   * True when no scripts are loaded, slot lies beyond the tables, or the slot runs no script.
   */
  public static boolean isSlotFree(int slot) {
    if (scriptCount == 0 || activeScript.length - 1 < slot || activeScript[slot] == -1) {      return true;
    }
    return false;
  }  public final void hideNotify() {
    isSaveAvailable();
  }

  /**
   * Called when the canvas is shown again; delegates to readShort.
   */
  public final void showNotify() {
    readShort();
  }
  /**
   * Keeps the new canvas size.
   */
  public final void sizeChanged(int width, int height) {
    canvasWidth = width;
    canvasHeight = height;
  }

  /**
   * Switches to full-screen mode and makes this canvas current if the display shows something
   * else.
   */
  private void enterFullScreen() {
    ((Canvas) this).setFullScreenMode(true);
    if (display != null && display.getCurrent() != this) display.setCurrent(this);  }

  /**
   * Ends the run loop after its current pass.
   */
  protected static final void stopRunning() {
    running = -1;
  }

  /**
   * Frame thread: while firstFrame is false each pass repaints and waits out the rest of
   * frameDelay; while it is true the pass only yields. Any exception or stopRunning ends the loop,
   * after which the key and menu buffers are dropped and notifyDestroyed is called.
   */
  public final void run() {
    try {
      enterFullScreen(); canvasReady = false;
      while (running >= 0) {
        if (!firstFrame) {
          ((Canvas) this).repaint();
          ((Canvas) this).serviceRepaints();
          // Taking the minimum keeps lastFrameTime from lying in the future if the clock goes
          // backwards, so the wait cannot stall.
          readyFlag = false; long now = System.currentTimeMillis(); lastFrameTime = java.lang.Math.min((long)lastFrameTime, (long)now);
          // Wait until the frame delay has passed
          while (now - lastFrameTime < frameDelay) {
            Thread.yield();
            now = System.currentTimeMillis(); lastFrameTime = java.lang.Math.min((long)lastFrameTime, (long)now);
          }
          // With frameDelay at 40 ms this limits the loop to about 25 frames a second.
          lastFrameTime = System.currentTimeMillis();        } else {
          lastFrameTime = java.lang.Math.min((long)lastFrameTime, (long)System.currentTimeMillis());
          Thread.yield();
        }
      }    } catch(Exception e) {
      running = -1;
    }
    keyHeldA = null; keyStates = null; menuData = null;
    System.gc();
    midlet.notifyDestroyed();
  }
  /**
   * Per-frame update: ages key states, counts down shakeTimer, measures the tick and runs
   * updateTurn with graphics pointing at this paint's Graphics.
   */
  public final void paint(Graphics graphics) {
    Graphics gfx = graphics;     GameState self = this;    clipGraphics = gfx;
    long elapsed = System.currentTimeMillis() - lastPaint; lastPaint = System.currentTimeMillis();
    // A long gap between paints is treated like the canvas being hidden and shown again
    if (elapsed > 3000) {
      if (lastPaint != 0L) {
        // The same calls hideNotify and showNotify make, in that order.
        self.isSaveAvailable();
        self.readShort();
      }
    }
    if (firstFrame || canvasReady) {
      return;
    } else {
      // Key aging: a released key (negative) returns to 0 and a held key counts up to 126. Keys at
      // index 18 and above are negated right after counting, so they read positive for one paint:
      // a press sets 1, this paint copies 1 and stores -2, the next copies -2 and stores 0.
      canvasReady = true;      for (int i = 0; i < bufferSize; i++) {
        keyHeldA[i] = keyStates[i];
        if (keyStates[i] != 0) { if (keyStates[i] < 0) { keyStates[i] = 0;
        } else if (keyStates[i] < 126) { keyStates[i]++; if (i >= 18) { int idx; keyStates[idx = i] = (byte)(-keyStates[idx]); } }
        }
      }
      // shakeTimer is lowered by the previous tick's animTick, before animTick is remeasured;
      // toggleSound runs on every paint while it is positive.
      if (shakeTimer > 0) { if (shakeTimer != Integer.MAX_VALUE) { shakeTimer = shakeTimer - animTick;
      }
      // Clamping means a long pause advances tickCount by at most one second.
      toggleSound(); }      if ((animTick = (int)((frameNow = System.currentTimeMillis()) - frameStartTime)) < 0) animTick= 0; if (animTick > 1000) animTick = 1000; frameStartTime = frameNow; tickCount += animTick; frameCount++;
      try {
        // Graphics is exposed only during updateTurn; an exception there stops the run loop.
        GameState.graphics = backBuffer2 = gfx;
        updateTurn();
      } catch(Exception e) {
        running = -1;
      }
      canvasReady = false; clipGraphics = null;
    }
  }
  /**
   * Non-null only while paint is running.
   */
  public static final Graphics getClipGraphics() {    return clipGraphics;
  }
  /**
   * Counts a press once: a key already held is ignored, and one still marked released is reset
   * first, so keyStates becomes 1.
   */
  protected final void keyPressed(int keyCode) {
    byte keyIndex = lookupByte(keyCode);
    if (keyStates == null) return;
    if (keyStates[keyIndex] > 0) {
      return;
    }
    if (keyStates[keyIndex] < 0) keyStates[keyIndex] = 0;
    if (keyStates[keyIndex] < 126) keyStates[keyIndex]++;
  }
  /**
   * Negates a held count to mark the release; the next paint clears it.
   */
  protected final void keyReleased(int keyCode) {
    byte keyIndex = lookupByte(keyCode);
    if (keyStates == null) return;
    if (keyStates[keyIndex] > 0) { keyStates[keyIndex] = (byte)(-keyStates[keyIndex]); }
  }
}
