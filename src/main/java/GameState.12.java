/*
 * Serves a game canvas with static key-state queries, integer math helpers, a segmented resource
 * reader with a range decoder, and drawing wrappers. Resource reading keeps state between calls:
 * openResource reads the header and segment 0's offset table. seekChunk maps a chunk index to a
 * segment, then reopens or skips the stream until readCount equals the chunk's start offset.
 * readChunk or readObject then consume the chunk, decoding it when its header byte marks it
 * compressed. Drawing calls go to a Graphics, or to Icon's software pixel routines and clip fields
 * whenever Icon.pixels is non-null. Nothing is synchronized, although all of this state is static
 * and shared.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every member is static, so all callers share a single set of key, resource and drawing state.
 */
public final class GameState extends Canvas
  implements Runnable
{
  public static Icon[] icons;
  public static int CH_DOWN;
  public static int CH_LEFT;
  public static int CH_RIGHT;
  public static int CH_UP;
  public static long[] times;
  public static boolean firstFlag;
  public static boolean secondFlag;
  public static boolean[] firstFlags;
  public static boolean[] secondFlags;
  public static StringBuffer textBuffer;
  public static byte[] byteData;
  public static int toolSelected;
  public static int counterLevelOF;
  public static short[][] firstShortTable;
  public static short[][] secondShortTable;
  public static short[] firstShorts;
  public static short[] secondShorts;
  public static byte[] extraBytes;
  public static int firstCount;
  public static int secondCount;
  public static int thirdCount;
  public static short[] thirdShorts;
  public static byte[][] byteRows;
  private static int[] intData;
  public static byte[] smallBytes;
  public static boolean[] thirdFlags;
  public static boolean[] fourthFlags;
  public static boolean[] fifthFlags;
  public static boolean[] sixthFlags;
  public static byte[] secondByteData;
  public static byte[] thirdByteData;
  public static String[] strings;
  public static int[] firstInts;
  public static int[] secondInts;
  static int startTime;

  public static Graphics graphics = null;
  private static Graphics backBuffer2 = null;

  /**
   * These sizes are fixed defaults, and the width and height getters return them.
   */
  private static int canvasWidth = 176;
  private static int canvasHeight = 205;
  private static Display display;
  private static MIDlet midlet;
  static GameState instance;
  /**
   * isKeyDown treats any positive entry as held, isKeyJustPressed treats exactly 1 as a new press,
   * and gameInitStep2 looks for a negative entry in slot 5.
   */
  private static byte[] keyHeldA;
  private static byte[] keyStates;
  private static Hashtable imageCache;
  private static Hashtable fallbackCache = null;

  /**
   * clearFlags zeroes this many entries, so both key arrays must hold at least 24.
   */
  private static int bufferSize = 24;
  private static Random random;
  private static int[] lookupTable;
  private static String encodingName;
  /**
   * The stream, the read position and the offset table below describe one open segment, and
   * seekChunk keeps them consistent.
   */
  private static InputStream resourceStream;
  private static int sourceType;
  private static byte[] resourceData;
  private static int dataPos;
  /**
   * readCount counts bytes consumed since the current stream was opened, and seekChunk compares it
   * with offsets in wordTable.
   */
  private static int readCount;
  private static short segmentEnd;
  private static int[] wordTable;
  private static short segmentCount;
  private static short[] segmentStarts;
  private static int segmentIndex;
  private static int lastByte;
  private static boolean compressed;
  private static byte[] skipBuffer;
  private static byte[][] menuData;
  private static byte[] inputBuffer;
  private static int inputLength;
  /**
   * range and code are the range decoder registers, and probabilities holds its adaptive 11-bit
   * bit probabilities.
   */
  private static long range;
  private static long code;
  private static byte[] outputBuffer;
  private static int inputPos;
  private static short[] probabilities;
  private static int bytesRead = 0;

  /**
   * imageCache is checked first and fallbackCache second. The result is 0 when imageCache is null.
   */
  private static byte lookupByte(int key)
  {
    Integer boxed = new Integer(key);
    if (imageCache == null)
      return 0;
    Integer first;
    if ((first = (Integer)imageCache.get(boxed)) != null)
      return (byte)first.byteValue();
    Integer second;
    if ((second = (Integer)fallbackCache.get(boxed)) != null)
      return (byte)second.byteValue();
    return 0;
  }

  private static void clearFlags()
  {
    // Both arrays must exist before anything is cleared. If either is null, the call does nothing.
    if ((keyHeldA != null) && (keyStates != null))
      for (int i = 0; i < bufferSize; i++)
      {
        keyHeldA[i] = 0;
        keyStates[i] = 0;
      }
  }

  public static boolean isKeyDown(int key)
  {
    if (keyHeldA[key] > 0)
      return true;
    return false;
  }

  public static boolean isKeyJustPressed(int key)
  {
    if (keyHeldA[key] == 1)
      return true;
    return false;
  }

  /**
   * Only slot 5 of keyHeldA is examined, for a negative value.
   */
  public static boolean gameInitStep2(int key)
  {
    if (keyHeldA[5] < 0)
      return true;
    return false;
  }

  static void loadTable(String name, int offset, int count)
  {
    // Chunk 1 is read and discarded, and chunk 2 must deserialize to an int[]. Closing the stream
    // afterwards means the next openResource of the same name reads from the start of the file.
    openResource(name);
    readObject(1);
    lookupTable = (int[])(int[])readObject(2);
    resetStream();
  }

  /**
   * Gives a value in [min, max). For example, min 3, max 7 and nextInt 10 give 3 + 10 % 4 = 5.
   * Equal bounds return max.
   */
  static int randomRange(int min, int max)
  {
    if (max != min)
    {
      int value;
      if ((value = random.nextInt()) < 0)
        value = -value;
      return min + value % (max - min);
    }
    return max;
  }

  // Looks the value up in the table, scaled to the table's range by its magnitude
  static int scaledLookup(int value)
  {
    // Every positive branch indexes the table with a value from 64 to 255, and values below 256
    // index it directly, so the table needs 256 entries. Each two-bit rise in magnitude moves the
    // result shift by one. For example, 5000 takes lookupTable[78] >> 1. Negative input gives 0.
    if (value >= 65536)
    {
      if (value >= 16777216)
      {
        if (value >= 268435456)
        {
          if (value >= 1073741824)
            return lookupTable[(value >> 24)] << 8;
          return lookupTable[(value >> 22)] << 7;
        }
        if (value >= 67108864)
          return lookupTable[(value >> 20)] << 6;
        return lookupTable[(value >> 18)] << 5;
      }
      if (value >= 1048576)
      {
        if (value >= 4194304)
          return lookupTable[(value >> 16)] << 4;
        return lookupTable[(value >> 14)] << 3;
      }
      if (value >= 262144)
        return lookupTable[(value >> 12)] << 2;
      return lookupTable[(value >> 10)] << 1;
    }
    if (value >= 256)
    {
      if (value >= 4096)
      {
        if (value >= 16384)
          return lookupTable[(value >> 8)];
        return lookupTable[(value >> 6)] >> 1;
      }
      if (value >= 1024)
        return lookupTable[(value >> 4)] >> 2;
      return lookupTable[(value >> 2)] >> 3;
    }
    if (value >= 0)
      return lookupTable[value] >> 4;
    return 0;
  }

  /**
   * Edges are inclusive, so boxes that only touch count as overlapping. For example, ax2 = 10 and
   * bx1 = 10 gives true.
   */
  static final boolean overlaps(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2)
  {
    if (ax2 < bx1)
      return false;
    if (ax1 > bx2)
      return false;
    if (ay2 < by1)
      return false;
    if (ay1 > by2)
      return false;
    return true;
  }

  private static int computeScaleStep(int a, int b)
  {
    // Gives a * 256 / b rounded to the nearest integer. For example, a 3 and b 4 give (1536 / 4 +
    // 1) >> 1 = 192. b must be nonzero.
    return (int)(((long)a << 8 << 1) / b + 1L) >> 1;
  }

  static final int abs(int value)
  {
    return Math.abs(value);
  }

  // Compressed chunks are range-decoded (LZMA-style) into a new array
  private static byte[] readChunk(int index)
  {
    // seekChunk has already consumed the chunk's type byte, so length covers only the payload.
    int length = seekChunk(index);
    byte[] result = null;
    if (compressed)
    {
      try
      {
        InputStream source = resourceStream;
        InputStream stream = source;
        byte[] buffer = new byte[length + 1];
        readStreamFully(stream, buffer, 0, length);
        int unpackedSize = 0;
        // Bytes 5 to 8 of the header hold the unpacked size, little-endian.
        for (int k = 0; k < 4; k++)
          unpackedSize += ((buffer[(k + 5)] & 0xFF) << (k << 3));
        int props;
        // The property byte splits into three values. For example, 93 gives lc 2, lp 0 and pb 3.
        // That makes posMask 3, the literal context the top 3 bits of prevByte, and numProbs 1846
        // + (768 << 3) = 7990.
        int lc = (props = buffer[0] & 0xFF) / 45;
        int lpPb;
        int lp = (lpPb = props % 45) / 9;
        int pb = lpPb % 9;
        int numProbs = 1846 + (768 << pb + lp);
        outputBuffer = new byte[unpackedSize];
        probabilities = new short[numProbs];
        int outLimit = unpackedSize;
        byte[] bufferRef = buffer;
        int lcRef = lc;
        int lpRef = lp;
        int pbRef = pb;
        int tableSize = numProbs << 1;
        int probsNeeded = 1846 + (768 << pbRef + lpRef);
        short[] probs = probabilities;
        int state = 0; int matchFlag = 0; int prevByte = 0; int rep0 = 1; int rep1 = 1; int rep2 = 1; int rep3 = 1;
        int outPos = 0;
        int posMask = (1 << lcRef) - 1;
        int lpMask = (1 << lpRef) - 1;
        if (tableSize >= probsNeeded << 1)
        {
          // 1024 is half of the 2048 scale that decodeBit uses, so every bit starts at even odds.
          for (int p = 0; p < probsNeeded; p++)
            probs[p] = 1024;
          int length2 = bufferRef.length;
          byte[] bufCopy = bufferRef;
          inputBuffer = bufferRef;
          inputLength = length2;
          // The compressed stream starts after the 13-byte header, and five bytes prime the code
          // register.
          inputPos = 13;
          code = 0L;
          range = 4294967295L;
          bufCopy[(inputLength - 1)] = -1;
          for (int k = 0; k < 5; k++)
            code = code << 8 | inputBuffer[(inputPos++)] & 0xFF;
          while (outPos < outLimit)
          {
            int posState = outPos & posMask;
            // This bit, indexed by state and position, chooses between a literal and a match.
            if (decodeBit(0 + (state << 4) + posState) == 0)
            {
              int base = 1846 + 768 * (((outPos & lpMask) << pb) + ((prevByte & 0xFF) >> 8 - pb));
              // After a literal, the state moves back toward the literal states: 0 to 3 become 0,
              // 4 to 9 drop by 3, and higher states drop by 6.
              if (state < 4)
                state = 0;
              else if (state < 10)
                state -= 3;
              else
                state -= 6;
              // For the literal right after a match, bits of the byte at distance rep0 serve as
              // context. Decoding falls back to the plain bit tree at the first bit that differs.
              if (matchFlag != 0)
              {
                byte matchByte = outputBuffer[(outPos - rep0)];
                int symbol2 = 1;
                do
                {
                  int matchBit = matchByte >> 7 & 0x1;
                  matchByte <<= 1;
                  int bit = decodeBit(base + (matchBit + 1 << 8) + symbol2);
                  symbol2 = symbol2 << 1 | bit;
                  if (matchBit != bit)
                  {
                    for (; symbol2 < 256; symbol2 = symbol2 << 1 | decodeBit(base + symbol2));
                    break;
                  }
                }
                while (symbol2 < 256);
                prevByte = symbol2 & 0xFF;
                matchFlag = 0;
              }
              else
              {
                int symbol2 = 1;
                while ((symbol2 = symbol2 << 1 | decodeBit(base + symbol2)) < 256);
                prevByte = symbol2 & 0xFF;
              }
              outputBuffer[(outPos++)] = (byte)prevByte;
            }
            else
            {
              matchFlag = 1;
              int len;
              // A 1 here means a repeated distance. A 0 means a new distance follows.
              if (decodeBit(state + 192) == 1)
              {
                if (decodeBit(state + 204) == 0)
                {
                  // A 0 here copies one byte from rep0 and decodes no length.
                  if (decodeBit(240 + (state << 4) + posState) == 0)
                  {
                    state = state < 7 ? 9 : 11;
                    prevByte = outputBuffer[(outPos - rep0)] & 0xFF;
                    outputBuffer[(outPos++)] = (byte)prevByte;
                    continue;
                  }
                }
                else
                {
                  // The chosen older distance moves to rep0, and the distances in front of it
                  // shift down one place.
                  int tmp;
                  if (decodeBit(state + 216) == 0)
                  {
                    tmp = rep1;
                  }
                  else
                  {
                    if (decodeBit(state + 228) == 0)
                    {
                      tmp = rep2;
                    }
                    else
                    {
                      tmp = rep3;
                      rep3 = rep2;
                    }
                    rep2 = rep1;
                  }
                  rep1 = rep0;
                  rep0 = tmp;
                }
                len = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
              }
              else
              {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                len = decodeLength(818, posState);
                int dist;
                // The 6-bit slot tree is picked by the length, capped at 3. Slots below 4 are the
                // distance itself.
                if ((dist = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4)
                {
                  int slotBits = (dist >> 1) - 1;
                  // For example, slot 9 gives slotBits 3 and base2 (2 | 1) << 3 = 24. Three
                  // reverse-coded bits then give a distance from 24 to 31.
                  int base2 = (0x2 | dist & 0x1) << slotBits;
                  if (dist < 14)
                  {
                    rep0 = base2 + decodeReverse(base2 + 688 - dist - 1, slotBits);
                  }
                  else
                  {
                    // Large slots decode slotBits - 4 bits at fixed even odds on local copies of
                    // range and code. The last four bits are reverse-coded with probabilities from
                    // index 802.
                    int extra = slotBits - 4;
                    long rangeCopy = range;
                    long codeCopy = code;
                    int direct = 0;
                    for (int i4 = extra; i4 > 0; i4--)
                    {
                      rangeCopy >>= 1;
                      direct <<= 1;
                      if (codeCopy >= rangeCopy)
                      {
                        codeCopy -= rangeCopy;
                        direct |= 1;
                      }
                      if (rangeCopy < 16777216L)
                      {
                        rangeCopy <<= 8;
                        codeCopy = codeCopy << 8 | inputBuffer[(inputPos++)] & 0xFF;
                      }
                    }
                    range = rangeCopy;
                    code = codeCopy;
                    int tail;
                    rep0 = (tail = base2 + (direct << 4)) + decodeReverse(802, 4);
                  }
                }
                else
                {
                  rep0 = dist;
                }
                // Stored distances are one less than the real back offset.
                rep0++;
              }
              // The shortest match copies 2 bytes. The copy also stops at outLimit, so output
              // never exceeds the declared size.
              len += 2;
              do
              {
                prevByte = outputBuffer[(outPos - rep0)] & 0xFF;
                outputBuffer[(outPos++)] = (byte)prevByte;
              }
              while ((--len > 0) && (outPos < outLimit));
            }
          }
        }
        probabilities = null;
        inputBuffer = null;
        System.gc();
        // Any exception is discarded, which leaves result null.
        readCount += length;
        result = outputBuffer;
        outputBuffer = null;
      }
      catch (Exception e)
      {
      }
    }
    else
    {
      // An uncompressed chunk is read straight from the stream into an array of exactly its
      // length.
      readFully(result = new byte[length], 0, result.length);
    }
    return result;
  }

  private static void readWordTable()
  {
    int i;
    // The segment holds this many chunks, and the table gets one more entry so that every chunk
    // length is the difference of two neighbouring entries. Each entry is a 32-bit little-endian
    // offset.
    if (segmentIndex == segmentCount - 1)
      i = segmentEnd - segmentStarts[segmentIndex];
    else
      i = segmentStarts[(segmentIndex + 1)] - segmentStarts[segmentIndex];
    wordTable = new int[i + 1];
    for (int i2 = 0; i2 < i + 1; i2++)
      wordTable[i2] = (readByte() & 0xFF | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24);
  }

  static final void openResource(String name)
  {
    String path = name;
    sourceType = 1;
    int count = 0;
    Object cached = null;
    String requested = path;
    // The resource is reopened only when the name differs from the current one. Callers clear
    // encodingName to force a reread.
    if ((encodingName == null) || (requested == null) || (requested.compareTo(encodingName) != 0))
    {
      resetStream();
      encodingName = requested;
      resourceData = null;
      dataPos = 0;
      resourceStream = openStream(encodingName);
      // The header holds the end index, the segment count and each segment's first chunk index,
      // all as 16-bit little-endian values, followed by segment 0's offset table.
      segmentEnd = (short)readShort();
      segmentCount = (short)readShort();
      segmentStarts = new short[segmentCount];
      for (int k = 0; k < segmentCount; k++)
        segmentStarts[k] = (short)readShort();
      segmentIndex = 0;
      readWordTable();
    }
  }

  private static InputStream openStream(String name)
  {
    InputStream stream = null;
    // Type 3 reads from resourceData starting at dataPos, and type 1 loads a class resource. Type
    // 2 leaves the stream null.
    if (sourceType == 3)
      stream = new ByteArrayInputStream(resourceData, dataPos, resourceData.length - dataPos);
    else if (sourceType != 2)
      if (sourceType == 1)
      {
        InputStream resourceAsStream;
        stream = resourceAsStream = "".getClass().getResourceAsStream(name);
      }
    return stream;
  }

  static final void resetStream()
  {
    closeInput();
    // Closing the stream zeroes readCount. resourceData is released only for the in-memory type 3.
    if (sourceType == 3)
      resourceData = null;
    System.gc();
  }

  private static final void closeInput()
  {
    if (resourceStream != null)
    {
      try
      {
        resourceStream.close();
      }
      catch (Exception e)
      {
      }
      resourceStream = null;
    }
    readCount = 0;
  }

  // Positions the stream at the chunk and returns its length without the header byte
  private static int seekChunk(int index)
  {
    int i2;
    // Picks the last segment whose first index is at most the requested index. For example, starts
    // {0, 40, 90} and index 50 select segment 1, which is read from name + ".1" at table position
    // 10.
    for (i2 = segmentCount - 1; (i2 >= 0) && (segmentStarts[i2] > index); i2--);
    if (segmentIndex != i2)
    {
      segmentIndex = i2;
      resetStream();
      // Segment 0 lives in the base file, so it is reread through openResource together with its
      // header.
      if (segmentIndex == 0)
      {
        String name = encodingName;
        encodingName = null;
        openResource(name);
      }
      else
      {
        resourceStream = openStream(new StringBuffer().append(encodingName).append(".").append(segmentIndex).toString());
        readWordTable();
      }
    }
    else if (resourceStream == null)
    {
      if (segmentIndex == 0)
      {
        String name = encodingName;
        encodingName = null;
        openResource(name);
      }
      else
      {
        resourceStream = openStream(new StringBuffer().append(encodingName).append(".").append(segmentIndex).toString());
      }
    }
    int offset = index - segmentStarts[segmentIndex];
    int start = wordTable[offset];
    int length = wordTable[(offset + 1)] - wordTable[offset];
    int skip = start;
    // The stream only moves forward. If readCount is already past the chunk start, the file is
    // reopened and skipped from its beginning.
    if (readCount != skip)
    {
      if (readCount > skip)
      {
        closeInput();
        if (segmentIndex == 0)
          resourceStream = openStream(encodingName);
        else
          resourceStream = openStream(new StringBuffer().append(encodingName).append(".").append(segmentIndex).toString());
      }
      else
      {
        skip -= readCount;
      }
      skipBytes(skip);
    }
    compressed = false;
    // The first byte of a non-empty chunk is its type byte, and values of 127 or more mark it
    // compressed.
    if (length > 0)
    {
      setLastByte(readByte() & 0xFF);
      length--;
    }
    return (int)length;
  }

  private static void setLastByte(int value)
  {
    lastByte = value;
    if (value >= 127)
    {
      lastByte -= 127;
      compressed = true;
    }
  }

  static final byte[] getChunk(int index)
  {
    return readChunk(index);
  }

  private static void skipBytes(int count)
  {
    if (count == 0)
      return;
    // Type 3 streams use skip() and add the whole count up front. Other streams read into a shared
    // 256-byte buffer, and readFully counts those reads.
    if (sourceType == 3)
    {
      readCount += count;
      try
      {
        for (; count > 0; count = (int)(count - resourceStream.skip(count)));
        return;
      }
      catch (Exception e)
      {
        return;
      }
    }
    if (skipBuffer == null)
      skipBuffer = new byte[256];
    for (; count > 256; count -= 256)
      readFully(skipBuffer, 0, 256);
    if (count > 0)
      readFully(skipBuffer, 0, count);
  }

  private static int readByte()
  {
    int value = 0;
    try
    {
      // Returns -1 at end of stream. If the read throws, 0 is returned, and readCount still
      // advances.
      value = resourceStream.read();
    }
    catch (Exception e)
    {
    }
    readCount += 1;
    return (int)value;
  }

  private static int readShort()
  {
    // Little-endian: bytes 0x34 then 0x12 give 0x1234.
    return (int)(readByte() & 0xFF | (readByte() & 0xFF) << 8);
  }

  private static int readFully(byte[] buffer, int start, int count)
  {
    int offset = 0;
    int remaining = count;
    try
    {
      while (remaining > 0)
      {
        int read = resourceStream.read(buffer, offset, remaining);
        if (read < 0)
          break;
        remaining -= read;
        offset += read;
      }
    }
    catch (Exception e)
    {
    }
    // The requested count is added even after a short read, so readCount follows the offset table
    // rather than the bytes actually received.
    readCount += count;
    return count;
  }

  static final Object readObject(int index)
  {
    int key = index;
    seekChunk(index);
    bytesRead = 0;
    Object o;
    // readChunk seeks again, which reopens the segment and skips, because readCount is already
    // past the chunk start.
    if (compressed)
    {
      int chunkIndex = key;
      byte[] bs = readChunk(key);
      ByteArrayInputStream stream;
      o = deserialize(stream = new ByteArrayInputStream(bs));
    }
    else
    {
      o = deserialize(resourceStream);
      readCount += bytesRead;
    }
    return o;
  }

  static String getString(int index)
  {
    // An index past the end, or failed UTF-8 decoding, gives an empty string.
    if (index >= menuData.length)
      return "";
    try
    {
      return new String(menuData[index], "UTF-8");
    }
    catch (Exception e)
    {
    }
    return "";
  }

  private static int decodeBit(int index)
  {
    // probabilities[index] is the chance of a 0 in 2048ths. For example, 1024 with a full range
    // splits it at about half.
    long bound = (range >> 11) * probabilities[index];
    if (code < bound)
    {
      range = bound;
      // Each decision moves the probability 1/32 of the way toward the decoded bit. When range
      // drops below 2^24, another input byte is shifted in.
      probabilities[index] += ((2048 - probabilities[index] >> 5));
      if (range < 16777216L)
      {
        code = (code << 8 | inputBuffer[(inputPos++)] & 0xFF);
        range <<= 8;
      }
      return 0;
    }
    range -= bound;
    code -= bound;
    probabilities[index] -= (probabilities[index] >> 5);
    if (range < 16777216L)
    {
      code = (code << 8 | inputBuffer[(inputPos++)] & 0xFF);
      range <<= 8;
    }
    return 1;
  }

  private static int decodeBits(int base, int count)
  {
    // Bit-tree decoding: a leading 1 walks the tree and is removed at the end. For example, 3 bits
    // 1, 0, 1 give 13 - 8 = 5.
    int value = 1;
    for (int k = count; k > 0; k--)
      value = (value << 1) + decodeBit(base + value);
    return value - (1 << count);
  }

  private static int decodeLength(int base, int posState)
  {
    // Two choice bits select lengths 0 to 7 or 8 to 15 from trees for each position state, or 16
    // to 271 from one shared 8-bit tree.
    if (decodeBit(base) == 0)
      return decodeBits(base + 2 + (posState << 3), 3);
    if (decodeBit(base + 1) == 0)
      return 8 + decodeBits(base + 130 + (posState << 3), 3);
    return 16 + decodeBits(base + 258, 8);
  }

  private static int decodeReverse(int base, int count)
  {
    // The least significant bit comes first. For example, bits 1, 1, 0 give 3.
    int m = 1; int result = 0;
    for (int k = 0; k < count; k++)
    {
      int bit = decodeBit(base + m);
      m = (m << 1) + bit;
      result |= bit << k;
    }
    return (int)(int)result;
  }

  static final void setGraphics(Graphics g)
  {
    // A null argument selects backBuffer2 instead.
    if (g == null)
      graphics = backBuffer2;
    else
      graphics = g;
  }

  static final int getLcdWidth()
  {
    return canvasWidth;
  }

  static final int getLcdHeight()
  {
    return canvasHeight;
  }

  static final void collectGarbage()
  {
    System.gc();
  }

  static final void setDrawColor(int color)
  {
    graphics.setColor(color);
  }

  private static void setRgb(int r, int g, int b)
  {
    // Alpha is forced opaque.
    graphics.setColor(0xFF000000 | r << 16 | g << 8 | b);
  }

  static final void setClipSize(int x, int y, int width, int height)
  {
    // Only width and height are applied, with the clip anchored at the origin.
    setClipRect(graphics, 0, 0, width, height);
  }

  static final int getClipX(Graphics g)
  {
    // A non-null Icon.pixels means drawing goes to a software buffer whose clip lives in Icon's
    // fields. The other clip getters follow the same rule.
    if (Icon.pixels != null)
      return Icon.clipX;
    return (int)g.getClipX();
  }

  static final int getClipY(Graphics g)
  {
    if (Icon.pixels != null)
      return Icon.clipY;
    return (int)g.getClipY();
  }

  static final int getClipWidth(Graphics g)
  {
    if (Icon.pixels != null)
      return Icon.clipWidth;
    return (int)g.getClipWidth();
  }

  static final int getClipHeight(Graphics g)
  {
    if (Icon.pixels != null)
      return Icon.clipHeight;
    return (int)g.getClipHeight();
  }

  private static void setClipRect(Graphics g, int x, int y, int width, int height)
  {
    // In software mode nothing is passed to g, and the clip is stored in Icon's fields.
    if (Icon.pixels != null)
    {
      Icon.clipX = x;
      Icon.clipY = y;
      Icon.clipWidth = width;
      Icon.clipHeight = height;
    }
    else
    {
      g.setClip(x, y, width, height);
    }
  }

  static final boolean isGraphicsReady(Graphics g)
  {
    // A software target is enough, even when g is null.
    if (Icon.pixels != null)
      return true;
    if (g != null)
      return true;
    return false;
  }

  private static void drawLine(int x1, int y1, int x2, int y2)
  {
    drawLineOn(graphics, x1, y1, x2, y2);
  }

  static final void drawLineOn(Graphics g, int x1, int y1, int x2, int y2)
  {
    if (Icon.pixels != null)
    {
      // Software drawing still reads the color from g, so g must be non-null in this mode too.
      Icon.drawLine(Icon.pixels, Icon.pixelsWidth, Icon.pixelsHeight, Icon.pixelsStride, x1, y1, x2, y2, 0xFF000000 | g.getColor());
    }
    else
    {
      g.drawLine(x1, y1, x2, y2);
    }
  }

  static final void fillRect(int x, int y, int width, int height)
  {
    fillRectOn(graphics, x, y, width, height);
  }

  static final void fillRectOn(Graphics g, int x, int y, int width, int height)
  {
    if (Icon.pixels != null)
    {
      Icon.fillRect(Icon.pixels, Icon.pixelsWidth, Icon.pixelsHeight, Icon.pixelsStride, x, y, width, height, 0xFF000000 | g.getColor());
    }
    else
    {
      g.fillRect(x, y, width, height);
    }
  }

  static final void drawRect(int x, int y, int w, int h)
  {
    Graphics canvas = graphics;
    int rectHeight = h;
    int rectWidth = w;
    int rectY = y;
    int rectX = x;
    Graphics target = canvas;
    if (Icon.pixels != null)
      Icon.drawRect(Icon.pixels, Icon.pixelsWidth, Icon.pixelsHeight, Icon.pixelsStride, rectX, rectY, rectWidth, rectHeight, 0xFF000000 | target.getColor());
    else
      target.drawRect(rectX, rectY, rectWidth, rectHeight);
  }

  static final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    Graphics canvas = graphics;
    int arcA = arcAngle;
    int arcStart = startAngle;
    int arcH = height;
    int arcW = width;
    int arcY = y;
    int arcX = x;
    Graphics target = canvas;
    // Arcs always go through graphics, even while a software target is active.
    canvas.fillArc(arcX, arcY, arcW, arcH, arcStart, arcA);
  }

  static final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    Graphics canvas = graphics;
    int arcA = arcAngle;
    int arcStart = startAngle;
    int arcH = height;
    int arcW = width;
    int arcY = y;
    int arcX = x;
    Graphics target = canvas;
    canvas.drawArc(arcX, arcY, arcW, arcH, arcStart, arcA);
  }

  // With a software pixel target the image is copied through the scratch buffer a band of rows at a time
  static final void drawImage(Graphics g, Image image, int x, int y, int anchor, boolean flag)
  {
    int srcX = 0;
    int srcY = 0;
    if (Icon.pixels != null)
    {
      int width = image.getWidth();
      int height = image.getHeight();
      // The anchor bits follow the MIDP Graphics constants: 8 RIGHT, 1 HCENTER, 0x20 BOTTOM, 2
      // VCENTER. They are resolved here because the software path draws from the top-left corner.
      if ((anchor & 8) == 8)
        x -= width;
      else if ((anchor & 1) == 1)
        x -= width >> 1;
      if ((anchor & 0x20) == 32)
        y -= height;
      else if ((anchor & 2) == 2)
        y -= height >> 1;
      int[] rgb;
      // The band height is the scratch capacity divided by width. For example, 4096 ints and width
      // 100 give bands of 40, 40 and 10 rows for height 90. The next band size is 0, which ends
      // the loop.
      int rows = (rgb = Icon.getScratchBuffer((int[])null)).length / width;
      int row = 0;
      while (rows != 0)
      {
        rows = rows < height - row ? rows : height - row;
        getRgb(image, rgb, 0, width, 0, row, width, rows);
        drawRgb(g, rgb, 0, width, x, y + row, width, rows, false);
        row += rows;
      }
      return;
    }
    try
    {
      // Exceptions from the device drawImage are discarded.
      g.drawImage(image, x, y, anchor);
    }
    catch (Exception e)
    {
    }
  }
}
