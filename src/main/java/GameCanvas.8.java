/*
 * Keeps a set of binary UI layouts in memory and lets callers read, edit and draw their elements.
 * Each layout is a byte array of element records, walked by one shared cursor. readElement decodes
 * a record into the static element fields, and writeElement encodes those same fields back in
 * place. loadElement and saveElement scan to the record at a given position, and the setElement
 * methods chain loadElement, one field change and saveElement, so the scratch fields carry data
 * between the two calls. drawLayout walks every record of a layout, drawing shapes, text, sprites
 * and nested layouts. initLayouts must run first, because the other entry points size their offset
 * table from layouts.length.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 界面布局数据的读取、回写与绘制
 * 每个元素记录：1字节头 + 类型 + 编号 + X + Y（各2字节），之后是按类型而定的数据
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] arcWidths;
    public static int status;
    public static int mode;
    public static int counter;
    public static int timer;
    public static int selectedIndex;
    public static byte[] byteBuffer;
    public static StringBuffer textBuffer;
    public static byte[] dataBytes;
    public static final byte[][] byteTables;
    public static SpriteFont[] fonts;
    /**
     * One byte array of element records per layout, in 184 slots filled by initLayouts.
     * saveElement changes these arrays in place, so later draws show the edits.
     */
    private static byte[][] layouts;
    /**
     * Strings for text elements whose customTextIndex is not -1. A null slot makes such an element
     * draw nothing.
     */
    private static String[] customTexts;
    /**
     * The record array being scanned and the cursor into it. Every scan resets readPos to 0, and
     * drawLayout saves and restores both around a nested layout.
     */
    private static byte[] layoutData;
    private static int readPos;
    /**
     * Scratch fields for the record under the cursor. readElement fills them, drawLayout and the
     * setters read them, and writeElement stores them back, so they are only valid for the element
     * that was loaded last.
     */
    static int elementType;
    private static int elementId;
    static boolean elementVisible;
    static int elementX;
    static int elementY;
    static int elementWidth;
    static int elementHeight;
    /**
     * Triangle and line corners, kept relative to the layout. Unlike elementX and elementY, they
     * get no offset added when read.
     */
    private static int pointX1;
    private static int pointY1;
    private static int pointX2;
    private static int pointY2;
    private static int pointX3;
    private static int pointY3;
    static int fontIndex;
    static int frameIndex;
    static int animationIndex;
    private static int animationParam;
    private static int alignH;
    private static int alignV;
    private static int textId;
    private static int customTextIndex;
    static int textLineSpacing;
    private static int startLine;
    private static int lineCount;
    private static int textStyle;
    /**
     * Text elements draw with altPalette when useAltPalette is set and with palette otherwise.
     * Sprite elements use palette only, and a palette of -1 leaves the font's current palette
     * unchanged.
     */
    private static boolean useAltPalette;
    static int palette;
    private static int altPalette;
    /**
     * ARGB colours built from four stored channel shorts. Reading always forces the top byte to
     * 0xff.
     */
    private static int color;
    private static int endColor;
    private static boolean rounded;
    /**
     * Holds 4 when the stored flag is 0 and 16 for any other value, and is passed unchanged to
     * drawGradient.
     */
    private static int gradientDirection;
    private static int gradientParam;
    /**
     * Layout number drawn inside a container element; -1 means none.
     */
    private static int childLayout;
    /**
     * Counts the elements drawn from layouts numbered 63 or above. Each such drawLayout call
     * restarts it at 0, including a nested call for a child layout.
     */
    public static int elementCounter;
    /**
     * Per-layout X/Y shift, stored as two shorts per layout at [2*layout] and [2*layout+1].
     * Whichever of loadElement, saveElement or drawLayout runs first creates it, filled with
     * zeros. Reading adds the shift and writing subtracts it, so a load/save round trip leaves the
     * stored coordinates unchanged.
     */
    private static short[] layoutOffsets;
    private static int offsetX;
    private static int offsetY;
    /**
     * Animation objects that drawLayout looks up through findAnimation for sprite elements that
     * carry an animation index.
     */
    private static Animation[] animations;
    /**
     * Per-entry tables of 92 rows each. initLayouts creates them all together the first time
     * shortTableA is null.
     */
    private static short[][] shortTableA;
    private static byte[][] byteTableA;
    private static int[][] intTableA;
    private static short[][] eventStarts;
    private static byte[][] byteTableB;
    private static boolean[][] eventActive;
    private static int[][] eventRepeats;
    private static byte[][] byteTableD;
    private static byte[][] byteTableE;
    private static int[][] eventPrevPos;
    private static int[][] eventNextPos;
    private static int[][] eventEnd;
    private static int[][] eventStartX;
    private static int[][] eventStartY;
    private static int[][] eventTarget;
    private static int[][] eventVolume;
    private static int[][] eventPitch;
    private static int[] activeTrack;
    private static int[] activeEventCount;
    private static int[] activeEventBase;
    private static byte[][] byteTableC;
    private static short[][] headerOffsets;
    private static short[][] headerTargets;
    private static int[] headerCount;
    /**
     * Target of rectangle, triangle and line drawing. drawLayout swaps in its own Graphics and
     * puts the previous one back on exit.
     */
    public static Graphics currentGraphics = null;
    /**
     * Screen extent used to mirror the rotated rounded rectangle.
     */
    static int displayWidth = 240;

    // 将当前元素写回布局数据（0 = 坐标，其余为类型数据）
    private static void writeElement(int part) {
        // Writes fields in the same order and widths that readElement reads them for the same
        // part, so the two methods must change together. The part is the element type plus one.
        // Part 3 (type 2) writes no data and only steps over the two trailing bytes.
        switch (part) {
            case 0:
                // Called with the cursor just past the stored X and Y, so stepping back four bytes
                // overwrites them. The layout offset is removed so the stored value stays
                // relative: elementX 25 with offsetX 5 is written as 20.
                skip(-4);
                writeShort(elementX - offsetX);
                writeShort(elementY - offsetY);
                return;
            case 1:
                writeShort(fontIndex);
                writeShort(frameIndex);
                writeShort(elementVisible ? 1 : 0);
                writeShort(palette);
                writeShort(animationIndex);
                break;
            case 2:
                writeShort(elementWidth);
                writeShort(elementHeight);
                break;
            case 4:
                writeShort(fontIndex);
                writeShort(textId);
                writeShort(elementVisible ? 1 : 0);
                writeShort(useAltPalette ? 1 : 0);
                writeShort(alignH);
                writeShort(alignV);
                writeShort(palette);
                writeShort(altPalette);
                writeShort(customTextIndex);
                break;
            case 5:
                writeShort(elementWidth);
                writeShort(elementHeight);
                writeShort(textLineSpacing);
                writeShort(fontIndex);
                writeShort(textId);
                writeShort(elementVisible ? 1 : 0);
                writeShort(useAltPalette ? 1 : 0);
                writeShort(alignH);
                writeShort(alignV);
                writeShort(palette);
                writeShort(altPalette);
                writeShort(customTextIndex);
                writeShort(startLine);
                writeShort(lineCount);
                writeShort(textStyle);
                break;
            case 6:
                {
                    writeShort(elementVisible ? 1 : 0);
                    writeShort(elementWidth);
                    writeShort(elementHeight);
                    // Splits the colour into four channel shorts, high byte first, so 0xFF336699
                    // is written as 255, 51, 102, 153. Shift binds tighter than &, so each line
                    // masks the shifted value.
                    int alpha = 0xff & color >> 24;
                    int red = 0xff & color >> 16;
                    int green = 0xff & color >> 8;
                    int blue = 0xff & color;
                    writeShort(alpha);
                    writeShort(red);
                    writeShort(green);
                    writeShort(blue);
                    writeShort(rounded ? 1 : 0);
                    break;
                }
            case 7:
                writeShort(fontIndex);
                writeShort(frameIndex);
                writeShort(elementVisible ? 1 : 0);
                writeShort(animationIndex);
                writeShort(animationParam);
                break;
            case 8:
                {
                    writeShort(elementVisible ? 1 : 0);
                    writeShort(elementWidth);
                    writeShort(elementHeight);
                    int alpha = 0xff & color >> 24;
                    int red = 0xff & color >> 16;
                    int green = 0xff & color >> 8;
                    int blue = 0xff & color;
                    writeShort(alpha);
                    writeShort(red);
                    writeShort(green);
                    writeShort(blue);
                    int endAlpha = 0xff & endColor >> 24;
                    int endRed = 0xff & endColor >> 16;
                    int endGreen = 0xff & endColor >> 8;
                    int endBlue = 0xff & endColor;
                    writeShort(endAlpha);
                    writeShort(endRed);
                    writeShort(endGreen);
                    writeShort(endBlue);
                    // Only direction 4 is written as 0, and every other value is written as 1. A
                    // stored 2 therefore reads as 16 and is written back as 1.
                    writeShort(gradientDirection == 4 ? 0 : 1);
                    writeShort(gradientParam);
                    break;
                }
            case 9:
                writeShort(elementVisible ? 1 : 0);
                writeShort(childLayout);
                break;
            case 10:
                {
                    writeShort(pointX1);
                    writeShort(pointY1);
                    writeShort(pointX2);
                    writeShort(pointY2);
                    writeShort(pointX3);
                    writeShort(pointY3);
                    int alpha = 0xff & color >> 24;
                    int red = 0xff & color >> 16;
                    int green = 0xff & color >> 8;
                    int blue = 0xff & color;
                    writeShort(alpha);
                    writeShort(red);
                    writeShort(green);
                    writeShort(blue);
                    writeShort(elementVisible ? 1 : 0);
                    break;
                }
            case 11:
                {
                    writeShort(pointX1);
                    writeShort(pointY1);
                    writeShort(pointX2);
                    writeShort(pointY2);
                    int alpha = 0xff & color >> 24;
                    int red = 0xff & color >> 16;
                    int green = 0xff & color >> 8;
                    int blue = 0xff & color;
                    writeShort(alpha);
                    writeShort(red);
                    writeShort(green);
                    writeShort(blue);
                    writeShort(elementVisible ? 1 : 0);
                    break;
                }
            case 12:
                writeShort(elementWidth);
                writeShort(elementHeight);
                break;
            default:
                break;
        }
        // Every record ends with two bytes that neither read nor write touches. Skipping them
        // leaves the cursor on the next record's header.
        skip(2);
    }

    // 从布局数据读取当前元素（0 = 头部与坐标，其余为类型数据）
    private static void readElement(int part) {
        // Decodes one piece of the record at the cursor into the static fields. Part 0 is the
        // header, and the other parts are type data that callers select as element type plus one.
        switch (part) {
            case 0:
                // The header is nine bytes: one skipped byte, then type, id, X and Y as shorts.
                skip(1);
                elementType = readShort();
                elementId = readShort();
                elementX = readShort();
                elementY = readShort();
                // Adding this layout's offset turns the stored X and Y into layout-space
                // positions; writeElement subtracts it again.
                elementX += offsetX;
                elementY += offsetY;
                return;
            case 1:
                fontIndex = readShort();
                frameIndex = readShort();
                // A flag is true only for a stored 1. Any other value, including 2, reads as false
                // and is written back as 0.
                elementVisible = readShort() == 1;
                palette = readShort();
                animationIndex = readShort();
                break;
            case 2:
                elementWidth = readShort();
                elementHeight = readShort();
                break;
            case 4:
                fontIndex = readShort();
                textId = readShort();
                elementVisible = readShort() == 1;
                useAltPalette = readShort() == 1;
                alignH = readShort();
                alignV = readShort();
                palette = readShort();
                altPalette = readShort();
                customTextIndex = readShort();
                break;
            case 5:
                elementWidth = readShort();
                elementHeight = readShort();
                textLineSpacing = readShort();
                fontIndex = readShort();
                textId = readShort();
                elementVisible = readShort() == 1;
                useAltPalette = readShort() == 1;
                alignH = readShort();
                alignV = readShort();
                palette = readShort();
                altPalette = readShort();
                customTextIndex = readShort();
                startLine = readShort();
                lineCount = readShort();
                textStyle = readShort();
                break;
            case 6:
                elementVisible = readShort() == 1;
                elementWidth = readShort();
                elementHeight = readShort();
                // Each channel short is shifted into place and the top byte is then forced to
                // 0xff, so the stored alpha is dropped: 0, 51, 102, 153 becomes 0xFF336699. A
                // channel above 255 would spill into the next byte.
                color = (readShort() << 24 | readShort() << 16 | readShort() << 8 | readShort()) | 0xff000000;
                rounded = readShort() == 1;
                break;
            case 7:
                fontIndex = readShort();
                frameIndex = readShort();
                elementVisible = readShort() == 1;
                animationIndex = readShort();
                animationParam = readShort();
                break;
            case 8:
                elementVisible = readShort() == 1;
                elementWidth = readShort();
                elementHeight = readShort();
                color = (readShort() << 24 | readShort() << 16 | readShort() << 8 | readShort()) | 0xff000000;
                // The gradient's end colour gets the same treatment, with alpha forced to 0xff.
                endColor = readShort() << 24 | readShort() << 16 | readShort() << 8 | readShort();
                endColor = endColor | 0xff000000;
                gradientDirection = readShort() == 0 ? 4 : 16;
                gradientParam = readShort();
                break;
            case 9:
                elementVisible = readShort() == 1;
                childLayout = readShort();
                break;
            case 10:
                pointX1 = readShort();
                pointY1 = readShort();
                pointX2 = readShort();
                pointY2 = readShort();
                pointX3 = readShort();
                pointY3 = readShort();
                color = (readShort() << 24 | readShort() << 16 | readShort() << 8 | readShort()) | 0xff000000;
                elementVisible = readShort() == 1;
                break;
            case 11:
                pointX1 = readShort();
                pointY1 = readShort();
                pointX2 = readShort();
                pointY2 = readShort();
                color = (readShort() << 24 | readShort() << 16 | readShort() << 8 | readShort()) | 0xff000000;
                elementVisible = readShort() == 1;
                break;
            case 12:
                elementWidth = readShort();
                elementHeight = readShort();
                break;
            default:
                break;
        }
        // Matches the trailing skip in writeElement. Part 0 returns before this point because the
        // header has no trailing bytes.
        skip(2);
    }

    // 把当前元素的数据写回布局 layout 中第 index 个元素
    public static void saveElement(int layout, int index) {
        // layouts must already exist, because its length sizes the offset table, so initLayouts
        // has to run first.
        if (layoutOffsets == null) {
            layoutOffsets = new short[layouts.length << 1];
        }
        layoutData = layouts[layout];
        readPos = 0;
        offsetX = layoutOffsets[layout << 1];
        offsetY = layoutOffsets[(layout << 1) + 1];
        // Finds the record by position, counting every record from 0, and not by the id stored in
        // its header. The header is only stepped over (1 byte, type, 2-byte id, 4 bytes of X/Y),
        // so the cursor ends right after Y, where writeElement(0) expects it.
        int current = 0;
        // There is no element count. The scan ends when a read or skip goes past the end of the
        // array and throws. If index is past the last record, nothing is written and the caller
        // gets no sign of it.
        try {
            while (true) {
                skip(1);
                elementType = readShort();
                skip(2);
                elementId = current;
                skip(4);
                // A non-matching record is skipped by its fixed data size plus the two trailing
                // bytes. Type 0 has five shorts, so 10+2 = 12; type 4 has fifteen, so 30+2 = 32;
                // type 2 has none, so only 2. These sizes must agree with readElement and
                // writeElement.
                switch (elementType) {
                    case 0:
                        if (index == elementId) {
                            // Writes the coordinates first, then the type data with part = type +
                            // 1.
                            writeElement(0);
                            writeElement(1);
                            return;
                        }
                        skip(12);
                        break;
                    case 1:
                        if (index == elementId) {
                            writeElement(0);
                            writeElement(2);
                            return;
                        }
                        skip(6);
                        break;
                    case 2:
                        if (index == elementId) {
                            writeElement(0);
                            writeElement(3);
                            return;
                        }
                        skip(2);
                        break;
                    case 3:
                        if (index == elementId) {
                            writeElement(0);
                            writeElement(4);
                            return;
                        }
                        skip(20);
                        break;
                    case 4:
                        if (index == elementId) {
                            writeElement(0);
                            writeElement(5);
                            return;
                        }
                        skip(32);
                        break;
                    case 5:
                        if (index == elementId) {
                            writeElement(0);
                            writeElement(6);
                            return;
                        }
                        skip(18);
                        break;
                    case 6:
                        if (index == elementId) {
                            writeElement(0);
                            writeElement(7);
                            return;
                        }
                        skip(12);
                        break;
                    case 7:
                        if (index == elementId) {
                            writeElement(0);
                            writeElement(8);
                            return;
                        }
                        skip(28);
                        break;
                    case 8:
                        if (index == elementId) {
                            writeElement(0);
                            writeElement(9);
                            return;
                        }
                        skip(6);
                        break;
                    case 9:
                        if (index == elementId) {
                            writeElement(0);
                            writeElement(10);
                            return;
                        }
                        skip(24);
                        break;
                    case 10:
                        if (index == elementId) {
                            writeElement(0);
                            writeElement(11);
                            return;
                        }
                        skip(20);
                        break;
                    case 11:
                        if (index == elementId) {
                            writeElement(0);
                            writeElement(12);
                            return;
                        }
                        skip(6);
                        break;
                    default:
                        break;
                }
                current++;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // 已读到布局数据末尾
            return;
        }
    }

    // 读取布局 layout 中第 index 个元素的数据
    public static void loadElement(int layout, int index) {
        // Uses the same precondition and scan as saveElement, but decodes each header fully, so
        // elementType, elementX and elementY describe the record visited last.
        if (layoutOffsets == null) {
            layoutOffsets = new short[layouts.length << 1];
        }
        layoutData = layouts[layout];
        readPos = 0;
        offsetX = layoutOffsets[layout << 1];
        offsetY = layoutOffsets[(layout << 1) + 1];
        int current = 0;
        // If index is out of range, the scan ends on the exception and returns silently. The
        // element fields may then hold values from the last records read.
        try {
            while (true) {
                readElement(0);
                // The stored id is replaced by the record's position, which is the index callers
                // pass in.
                elementId = current;
                switch (elementType) {
                    case 0:
                        if (index == elementId) {
                            readElement(1);
                            return;
                        }
                        // These skip sizes mirror the table in saveElement and must stay equal to
                        // it.
                        skip(12);
                        break;
                    case 1:
                        if (index == elementId) {
                            readElement(2);
                            return;
                        }
                        skip(6);
                        break;
                    case 2:
                        if (index == elementId) {
                            readElement(3);
                            return;
                        }
                        skip(2);
                        break;
                    case 3:
                        if (index == elementId) {
                            readElement(4);
                            return;
                        }
                        skip(20);
                        break;
                    case 4:
                        if (index == elementId) {
                            readElement(5);
                            return;
                        }
                        skip(32);
                        break;
                    case 5:
                        if (index == elementId) {
                            readElement(6);
                            return;
                        }
                        skip(18);
                        break;
                    case 6:
                        if (index == elementId) {
                            readElement(7);
                            return;
                        }
                        skip(12);
                        break;
                    case 7:
                        if (index == elementId) {
                            readElement(8);
                            return;
                        }
                        skip(28);
                        break;
                    case 8:
                        if (index == elementId) {
                            readElement(9);
                            return;
                        }
                        skip(6);
                        break;
                    case 9:
                        if (index == elementId) {
                            readElement(10);
                            return;
                        }
                        skip(24);
                        break;
                    case 10:
                        if (index == elementId) {
                            readElement(11);
                            return;
                        }
                        skip(20);
                        break;
                    case 11:
                        if (index == elementId) {
                            readElement(12);
                            return;
                        }
                        skip(6);
                        break;
                    default:
                        break;
                }
                current++;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // 已读到布局数据末尾
            return;
        }
    }

    public static void setElementVisible(int layout, int index, boolean visible) {
        // Read-modify-write: loadElement fills every field of the record's type, one field is
        // changed, and saveElement writes them all back. Nothing may touch the static element
        // fields between the two calls.
        loadElement(layout, index);
        elementVisible = visible;
        saveElement(layout, index);
    }

    // text 为 null 时按文本编号显示，否则存入自定义文本槽
    public static void setElementText(int layout, int index, String text, int textIndex) {
        // Only text records (types 3 and 4) store textId and customTextIndex, so on any other type
        // the change is not written back.
        loadElement(layout, index);
        if (text != null) {
            // customTexts must already have a slot at textIndex. The string stays there and is
            // shared with any other element that uses the same slot.
            customTexts[textIndex] = text;
            customTextIndex = textIndex;
        } else {
            // A customTextIndex of -1 makes drawing use getString2(textId); for example, null text
            // with textIndex 7 shows text 7.
            textId = textIndex;
            customTextIndex = -1;
        }
        saveElement(layout, index);
    }

    public static void setElementFrame(int layout, int index, int frame) {
        // frameIndex is stored only for types 0 and 6, so any other element keeps its frame.
        loadElement(layout, index);
        frameIndex = frame;
        saveElement(layout, index);
    }

    public static void setElementPalette(int layout, int index, int newPalette) {
        // palette is stored for types 0, 3 and 4. For text elements it is used only while
        // useAltPalette is off.
        loadElement(layout, index);
        palette = newPalette;
        saveElement(layout, index);
    }

    public static void initLayouts() {
        // Only null slots are loaded, so calling this again keeps layouts already edited through
        // saveElement.
        if (layouts == null) {
            layouts = new byte[184][];
        }
        for (int layout = 0; layout < 184; layout++) {
            if (layouts[layout] == null) {
                layouts[layout] = readChunk(layout);
            }
        }
        // The entry tables are created once and all at the same time, with shortTableA standing
        // for the whole group.
        if (shortTableA == null) {
            shortTableA = new short[92][];
            byteTableA = new byte[92][];
            intTableA = new int[92][];
            byteTableB = new byte[92][];
            byteTableC = new byte[92][];
            headerCount = new int[92];
            eventStarts = new short[92][];
            eventActive = new boolean[92][];
            eventRepeats = new int[92][];
            byteTableD = new byte[92][];
            byteTableE = new byte[92][];
            eventPrevPos = new int[92][];
            eventNextPos = new int[92][];
            eventEnd = new int[92][];
            eventStartX = new int[92][];
            eventStartY = new int[92][];
            eventTarget = new int[92][];
            eventVolume = new int[92][];
            eventPitch = new int[92][];
            headerOffsets = new short[92][];
            headerTargets = new short[92][];
            activeEventCount = new int[92];
            activeTrack = new int[92];
            activeEventBase = new int[92];
        }
    }

    // 以 (x, y) 为原点绘制布局中的所有元素
    public static void drawLayout(Graphics g, int layout, int x, int y) {
        // Like the scanners, drawing needs layouts to exist.
        if (layoutOffsets == null) {
            layoutOffsets = new short[layouts.length << 1];
        }
        // Saved so that a nested drawLayout for a child layout hands the caller's Graphics back
        // when it returns.
        Graphics previousGraphics = currentGraphics;
        currentGraphics = g;
        // Unlike the scanners, this loop stops at the exact data length instead of on an
        // exception.
        int length = (layoutData = layouts[layout]).length;
        readPos = 0;
        if (layout >= 63) {
            elementCounter = 0;
        }
        offsetX = layoutOffsets[layout << 1];
        offsetY = layoutOffsets[(layout << 1) + 1];
        while (readPos < length) {
            readElement(0);
            // elementX and elementY already include the layout offset, and adding the origin gives
            // the screen position. Records of types 1, 2 and 6 are still read so the cursor moves
            // past them, but they draw nothing.
            int drawX = x + elementX;
            int drawY = y + elementY;
            if (layout >= 63) {
                elementCounter++;
            }
            switch (elementType) {
                case 0:
                    readElement(1);
                    if (elementVisible) {
                        if (palette != -1) {
                            fonts[fontIndex].setPalette(palette);
                        }
                        fonts[fontIndex].setMode(-1);
                        if (animationIndex != -1) {
                            int animationSlot;
                            // The animation is found by layout and by the id stored in the header,
                            // not by position. When an animation index is set, the static frame is
                            // never drawn, even if no matching slot exists.
                            if ((animationSlot = findAnimation(layout, elementId)) != -1) {
                                Animation animation = animations[animationSlot];
                                // The animation is restarted only when it differs, going through
                                // emptyAnim first, so a running one keeps its state across frames.
                                if (animation.currentAnim != animationIndex) {
                                    animation.setAnimation(Animation.emptyAnim, 1);
                                    animation.setAnimation(animationIndex, -1);
                                }
                                animation.x = drawX;
                                animation.y = drawY;
                                animation.render();
                            }
                            continue;
                        }
                        fonts[fontIndex].drawFrame(g, frameIndex, drawX, drawY, 0, 0, 0);
                    }
                    // continue moves on to the next record of the while loop; it does not just
                    // leave the switch.
                    continue;
                case 1:
                    readElement(2);
                    continue;
                case 2:
                    readElement(3);
                    continue;
                case 3:
                    readElement(4);
                    // Draws only if the chosen source exists: a non-null custom slot, or a textId
                    // other than -1.
                    if (elementVisible && (customTextIndex != -1 ? customTexts[customTextIndex] != null : textId != -1)) {
                        fonts[fontIndex].setPalette(useAltPalette ? altPalette : palette);
                        fonts[fontIndex].drawString(g, customTextIndex != -1 ? customTexts[customTextIndex] : getString2(textId), drawX, drawY, alignH | alignV);
                    }
                    continue;
                case 4:
                    readElement(5);
                    if (elementVisible && (customTextIndex != -1 ? customTexts[customTextIndex] != null : textId != -1)) {
                        // Spacing above -1 is set on the font, -1 restores the font's default, and
                        // anything below -1 keeps whatever spacing the font last had. The setting
                        // stays on the shared font after this element.
                        if (textLineSpacing > -1) {
                            fonts[fontIndex].lineSpacing = textLineSpacing;
                        } else if (textLineSpacing == -1) {
                            fonts[fontIndex].resetLineSpacing();
                        }
                        fonts[fontIndex].setPalette(useAltPalette ? altPalette : palette);
                        String text = customTextIndex != -1 ? customTexts[customTextIndex] : getString2(textId);
                        // Lines are wrapped to the box width before the anchor moves.
                        short[] lines = fonts[fontIndex].wrapText(text, elementWidth, false);
                        // 按对齐方式把锚点移到框内
                        if ((alignH & 8) != 0) {
                            // With the standard anchor bits, RIGHT (8) moves to the right edge and
                            // HCENTER (1) to the middle, so width 100 with alignH 1 moves drawX by
                            // 50.
                            drawX += elementWidth;
                        } else if ((alignH & 1) != 0) {
                            drawX += elementWidth >> 1;
                        }
                        // BOTTOM (0x20) and VCENTER (2) move the anchor vertically in the same
                        // way, using the box height.
                        if ((alignV & 0x20) != 0) {
                            drawY += elementHeight;
                        } else if ((alignV & 2) != 0) {
                            drawY += elementHeight >> 1;
                        }
                        // startLine and lineCount pick which window of wrapped lines is shown. The
                        // x anchor is drawn two pixels left of the computed point.
                        fonts[fontIndex].drawWrappedText(g, text, lines, drawX - 2, drawY, startLine, lineCount, alignH | alignV, textStyle);
                    }
                    continue;
                case 5:
                    readElement(6);
                    if (elementVisible) {
                        // A fully opaque colour is drawn as a solid fill. Any other colour goes
                        // through drawGradient with equal start and end colours.
                        if (color >> 24 == -1) {
                            currentGraphics.setColor(color);
                            if (rounded) {
                                // Both sides shrink by 1, and the box is passed with X and Y
                                // swapped and the new X mirrored against displayWidth. With
                                // displayWidth 240, drawX 10, drawY 20 and elementHeight 31, the
                                // fill starts at (190, 10) and is 30 wide.
                                int width = elementWidth - 1;
                                int height = elementHeight - 1;
                                // 屏幕旋转：x 轴与 y 轴互换
                                currentGraphics.fillRoundRect(displayWidth - drawY - height, drawX, height, width, 10, 10);
                                continue;
                            }
                            // Plain rectangles go through fillRectMirrored at their full, unshrunk
                            // size.
                            fillRectMirrored(currentGraphics, drawX, drawY, elementWidth, elementHeight);
                            continue;
                        }
                        drawGradient(drawX, drawY, elementWidth, elementHeight, color, color, 4);
                    }
                    continue;
                case 6:
                    readElement(7);
                    continue;
                case 7:
                    readElement(8);
                    if (elementVisible) {
                        // The direction comes from readElement as either 4 or 16.
                        drawGradient(drawX, drawY, elementWidth, elementHeight, color, endColor, gradientDirection);
                    }
                    continue;
                case 8:
                    readElement(9);
                    if (elementVisible && childLayout != -1) {
                        // The child call overwrites the cursor, the record array and all element
                        // fields, so the cursor and array are saved and restored to continue this
                        // layout where it stopped. The child is drawn at this element's screen
                        // position.
                        int savedPos = readPos;
                        byte[] savedData = layouts[layout];
                        drawLayout(g, childLayout, drawX, drawY);
                        readPos = savedPos;
                        layoutData = savedData;
                    }
                    continue;
                case 9:
                    readElement(10);
                    if (elementVisible) {
                        // Triangle and line points ignore elementX and elementY. Each point gets
                        // this layout's offset plus the draw origin.
                        int x1 = pointX1 + offsetX + x;
                        int y1 = pointY1 + offsetY + y;
                        int x2 = pointX2 + offsetX + x;
                        int y2 = pointY2 + offsetY + y;
                        int x3 = pointX3 + offsetX + x;
                        int y3 = pointY3 + offsetY + y;
                        currentGraphics.setColor(color);
                        fillTriangleMirrored(x1, y1, x2, y2, x3, y3);
                    }
                    continue;
                case 10:
                    readElement(11);
                    if (elementVisible) {
                        int x1 = pointX1 + offsetX + x;
                        int y1 = pointY1 + offsetY + y;
                        int x2 = pointX2 + offsetX + x;
                        int y2 = pointY2 + offsetY + y;
                        currentGraphics.setColor(color);
                        drawMirroredLine(currentGraphics, x1, y1, x2, y2);
                    }
                    continue;
                case 11:
                    readElement(12);
                    // Hotspots get the layout-space position with its offset but without the x/y
                    // origin passed to this call. They are registered whether or not anything is
                    // drawn.
                    registerHotspot(elementX, elementY, elementWidth, elementHeight);
                    continue;
                default:
                    continue;
            }
        }
        // Restores the caller's Graphics, which also holds after nested calls.
        currentGraphics = previousGraphics;
    }
}
