/*
 * A sprite sheet read from a resource chunk: frame rectangles, animations (lists of frame and
 * duration) and palettes, as laid out in the chunk format (all integers little-endian):
 *   u8 frameCount, frameCount x {s16 width, s16 height, s16 offsetX, s16 offsetY},
 *   u8 animCount, animCount x {u8 n, n x {u8 frame, u8 ticks}},
 *   u8 paletteCount, paletteCount x u32 ARGB.
 * The art is blank: a frame is drawn as a rectangle of the current palette's colour, or not at all
 * when that colour's alpha is 0. Any sheet also serves as a font: text is drawn, measured and
 * wrapped with the MIDP Font in the palette's colour, and "\d" (a backslash and a digit) inside a
 * string switches to palette d for the rest of it.
 *
 * The static members are a small software raster on int[] ARGB buffers. While pixels is not null,
 * GameState sends its lines and rectangles to that buffer (pixelsWidth x pixelsHeight, rows
 * pixelsStride apart) instead of a Graphics, inside the clip held in clipX, clipY, clipWidth and
 * clipHeight.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Icon {

    /** Target buffer of the software raster; null while drawing goes to a Graphics. */
    public static int[] pixels;
    public static int pixelsWidth;
    public static int pixelsHeight;
    public static int pixelsStride;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;

    /**
     * Shared work buffer, big enough for a 240x320 screen. Its contents belong to whoever used it
     * last.
     */
    public static int[] sharedPixels = new int[240 * 320];

    /** Milliseconds one tick of an animation step lasts. */
    static final int TICK = 50;

    private static Font font;

    /** Number of palettes. */
    public int partCount;

    short[] frameWidths;
    short[] frameHeights;
    short[] frameOffsetsX;
    short[] frameOffsetsY;
    byte[][] animFrames;
    byte[][] animTicks;
    private int[] palettes;
    /** Built Images, by palette and frame (see frameImage). */
    private Image[][] images;
    private short[] charMap;
    private int palette;
    private int mode = -1;
    private int spacing;

    /**
     * Reads the sheet from data, starting at offset.
     */
    public void load(byte[] data, int offset) {
        int pos = offset;
        int count = data[pos++] & 0xFF;
        frameWidths = new short[count];
        frameHeights = new short[count];
        frameOffsetsX = new short[count];
        frameOffsetsY = new short[count];
        for (int i = 0; i < count; i++) {
            frameWidths[i] = readShort(data, pos);
            frameHeights[i] = readShort(data, pos + 2);
            frameOffsetsX[i] = readShort(data, pos + 4);
            frameOffsetsY[i] = readShort(data, pos + 6);
            pos += 8;
        }
        count = data[pos++] & 0xFF;
        animFrames = new byte[count][];
        animTicks = new byte[count][];
        for (int i = 0; i < count; i++) {
            int steps = data[pos++] & 0xFF;
            animFrames[i] = new byte[steps];
            animTicks[i] = new byte[steps];
            for (int j = 0; j < steps; j++) {
                animFrames[i][j] = data[pos++];
                animTicks[i][j] = data[pos++];
            }
        }
        partCount = data[pos++] & 0xFF;
        palettes = new int[partCount];
        for (int i = 0; i < partCount; i++) {
            palettes[i] = readShort(data, pos) & 0xFFFF | readShort(data, pos + 2) << 16;
            pos += 4;
        }
    }

    private static short readShort(byte[] data, int pos) {
        return (short) (data[pos] & 0xFF | data[pos + 1] << 8);
    }

    public int getFrameWidth(int frame) {
        return frameWidths[frame];
    }

    public int getFrameHeight(int frame) {
        return frameHeights[frame];
    }

    /** The frame's draw offset from the point it is drawn at. */
    public int getFrameX(int frame) {
        return frameOffsetsX[frame];
    }

    public int getFrameY(int frame) {
        return frameOffsetsY[frame];
    }

    /**
     * The frame shown at step step of animation anim, or -1 when the sheet has no such step.
     */
    public int getFrameOf(int anim, int step) {
        if (anim < 0 || anim >= animFrames.length || step < 0 || step >= animFrames[anim].length) {
            return -1;
        }
        return animFrames[anim][step] & 0xFF;
    }

    /**
     * A frame's only rectangle is the frame itself, so an existing frame has one.
     */
    public int getRectCount(int frame) {
        return frame >= 0 && frame < frameWidths.length ? 1 : 0;
    }

    /**
     * Puts rectangle index of frame into out[0..3] (x and y relative to the drawing point, then
     * width and height), moved by the anchor bits of flags as drawFrame would move it.
     */
    public void getRect(int frame, int index, int[] out, int flags) {
        int w = frameWidths[frame];
        int h = frameHeights[frame];
        out[0] = frameOffsetsX[frame] - anchorDx(w, flags);
        out[1] = frameOffsetsY[frame] - anchorDy(h, flags);
        out[2] = w;
        out[3] = h;
    }

    private static int anchorDx(int width, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            return width;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            return width >> 1;
        }
        return 0;
    }

    private static int anchorDy(int height, int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0) {
            return height;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            return height >> 1;
        }
        return 0;
    }

    /**
     * Draws frame at x, y plus its offset. The anchor bits of flags (Graphics HCENTER, VCENTER,
     * RIGHT, BOTTOM) move it left or up by half or all of its size. A translucent colour is drawn
     * through the frame's Image, since Graphics.fillRect ignores alpha.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        if (frame < 0 || frame >= frameWidths.length) {
            return;
        }
        int w = frameWidths[frame];
        int h = frameHeights[frame];
        int left = x + frameOffsetsX[frame] - anchorDx(w, flags);
        int top = y + frameOffsetsY[frame] - anchorDy(h, flags);
        int p = paletteIndex();
        int alpha = palettes[p] >>> 24;
        if (alpha == 0 || w <= 0 || h <= 0) {
            return;
        }
        if (alpha == 0xFF) {
            int color = g.getColor();
            g.setColor(palettes[p]);
            g.fillRect(left, top, w, h);
            g.setColor(color);
        } else {
            g.drawImage(frameImage(frame, p), left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws the frame shown at step step of animation anim. */
    public void drawAnimationFrame(Graphics g, int anim, int step, int x, int y, int flags) {
        drawFrame(g, getFrameOf(anim, step), x, y, flags);
    }

    /**
     * An Image of frame filled with the colour of palette p, built once and kept until release;
     * null for a frame with no area.
     */
    public Image frameImage(int frame, int p) {
        p = validPalette(p);
        if (frame < 0 || frame >= frameWidths.length || frameWidths[frame] <= 0 || frameHeights[frame] <= 0) {
            return null;
        }
        if (images == null) {
            images = new Image[palettes.length][];
        }
        if (images[p] == null) {
            images[p] = new Image[frameWidths.length];
        }
        if (images[p][frame] == null) {
            int[] rgb = new int[frameWidths[frame] * frameHeights[frame]];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = palettes[p];
            }
            images[p][frame] = Image.createRGBImage(rgb, frameWidths[frame], frameHeights[frame], true);
        }
        return images[p][frame];
    }

    /**
     * Builds the Images of frames first to last (-1: to the last frame) in palette p. When
     * copyFrom is not -1, palette p first takes the colour of palette copyFrom.
     */
    public void setPart(int p, int first, int last, int copyFrom) {
        if (copyFrom >= 0) {
            setPaletteColor(validPalette(p), palettes[validPalette(copyFrom)]);
        }
        if (last < 0 || last >= frameWidths.length) {
            last = frameWidths.length - 1;
        }
        for (int frame = first; frame <= last; frame++) {
            frameImage(frame, p);
        }
    }

    /** Builds the Images of every frame in every palette. */
    public void reset() {
        for (int p = 0; p < palettes.length; p++) {
            setPart(p, 0, -1, -1);
        }
    }

    /** With true builds every Image as reset() does; with false drops them as release() does. */
    public void flip(boolean build) {
        if (build) {
            reset();
        } else {
            release();
        }
    }

    /** Drops the built Images; they are built again when needed. */
    public void release() {
        images = null;
    }

    /**
     * Sets the colour of palette p from a raw block whose first four bytes are an ARGB value,
     * little-endian; the palettes grow to hold p.
     */
    public void setFrames(int p, byte[] block) {
        if (p >= palettes.length) {
            int[] grown = new int[p + 1];
            System.arraycopy(palettes, 0, grown, 0, palettes.length);
            palettes = grown;
            partCount = grown.length;
            images = null;
        }
        setPaletteColor(p, readShort(block, 0) & 0xFFFF | readShort(block, 2) << 16);
    }

    private void setPaletteColor(int p, int argb) {
        palettes[p] = argb;
        if (images != null) {
            images[p] = null;
        }
    }

    /** Keeps the character map of a frame font; the MIDP Font draws every character without it. */
    public void setTiles(short[] map) {
        charMap = map;
    }

    public void setPalette(int p) {
        palette = p;
    }

    /** Palette drawn in place of the current one; -1 draws the current one. */
    public void setMode(int p) {
        mode = p;
    }

    private int validPalette(int p) {
        return p >= 0 && p < palettes.length ? p : 0;
    }

    private int paletteIndex() {
        return validPalette(mode >= 0 && mode < palettes.length ? mode : palette);
    }

    private static Font font() {
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return font;
    }

    private static boolean isMarkup(String text, int i) {
        return text.charAt(i) == '\\' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1));
    }

    /** Width of text[from, to) without its palette markup. */
    private static int textWidth(String text, int from, int to) {
        int width = 0;
        for (int i = from; i < to; i++) {
            if (isMarkup(text, i)) {
                i++;
            } else {
                width += font().charWidth(text.charAt(i));
            }
        }
        return width;
    }

    private int textColor(int p) {
        int argb = palettes[validPalette(p)];
        return argb >>> 24 == 0 ? 0xFFFFFF : argb;
    }

    /**
     * Draws text with its anchor at x, y; anchor takes the Graphics bits, VCENTER included, and 0
     * means TOP | LEFT.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawTextLine(g, text, 0, text.length(), x, y, anchor);
    }

    private void drawTextLine(Graphics g, String text, int from, int to, int x, int y, int anchor) {
        x -= anchorDx(textWidth(text, from, to), anchor);
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= font().getBaselinePosition();
        } else {
            y -= anchorDy(font().getHeight(), anchor);
        }
        int color = g.getColor();
        Font oldFont = g.getFont();
        g.setFont(font());
        g.setColor(textColor(paletteIndex()));
        int start = from;
        for (int i = from; i <= to; i++) {
            if (i == to || isMarkup(text, i)) {
                if (i > start) {
                    g.drawSubstring(text, start, i - start, x, y, Graphics.TOP | Graphics.LEFT);
                    x += font().substringWidth(text, start, i - start);
                }
                if (i < to) {
                    g.setColor(textColor(text.charAt(i + 1) - '0'));
                    i++;
                }
                start = i + 1;
            }
        }
        g.setColor(color);
        g.setFont(oldFont);
    }

    /**
     * Breaks text into lines no wider than width, at spaces and at '\n'. A word wider than width
     * stays whole unless splitWords is set. The result holds the line count at [0], then for each
     * line the position where the next line starts (the last one is text.length()).
     */
    public short[] wrapText(String text, int width, boolean splitWords) {
        int length = text.length();
        short[] breaks = new short[length + 2];
        int count = 0;
        int start = 0;
        do {
            int next = length;
            int lineWidth = 0;
            int lastSpace = -1;
            for (int i = start; i < length; i++) {
                char c = text.charAt(i);
                if (c == '\n') {
                    next = i + 1;
                    break;
                }
                if (isMarkup(text, i)) {
                    i++;
                    continue;
                }
                lineWidth += font().charWidth(c);
                if (c == ' ') {
                    lastSpace = i;
                }
                if (lineWidth > width && i > start) {
                    if (c == ' ') {
                        next = i + 1;
                    } else if (lastSpace > start) {
                        next = lastSpace + 1;
                    } else if (splitWords) {
                        next = i;
                    } else {
                        continue;
                    }
                    break;
                }
            }
            breaks[++count] = (short) next;
            start = next;
        } while (start < length);
        breaks[0] = (short) count;
        short[] lines = new short[count + 1];
        System.arraycopy(breaks, 0, lines, 0, count + 1);
        return lines;
    }

    /** drawWrapped with each line aligned as the anchor says. */
    public void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
        drawWrapped(g, text, lines, x, y, first, count, anchor, 0);
    }

    /**
     * Draws count lines (-1: all the rest) of text, as wrapText broke it into lines, from line
     * first. The anchor places the block of lines at x, y; align (Graphics LEFT, HCENTER or RIGHT,
     * or 0 to follow the anchor) places each line inside the block.
     */
    public void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor, int align) {
        int total = lines[0];
        if (count < 0 || first + count > total) {
            count = total - first;
        }
        if (count <= 0) {
            return;
        }
        int[] starts = new int[count];
        int[] ends = new int[count];
        int blockWidth = 0;
        for (int i = 0; i < count; i++) {
            int line = first + i;
            int start = line == 0 ? 0 : lines[line];
            int end = lines[line + 1];
            while (end > start && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == '\n')) {
                end--;
            }
            starts[i] = start;
            ends[i] = end;
            blockWidth = Math.max(blockWidth, textWidth(text, start, end));
        }
        int step = lineHeight() + spacing;
        int left = x - anchorDx(blockWidth, anchor);
        int top = y - anchorDy(count * step - spacing, anchor);
        if ((align & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            align = anchor;
        }
        for (int i = 0; i < count; i++) {
            int lineX = left;
            if ((align & Graphics.RIGHT) != 0) {
                lineX += blockWidth;
            } else if ((align & Graphics.HCENTER) != 0) {
                lineX += blockWidth >> 1;
            }
            drawTextLine(g, text, starts[i], ends[i], lineX, top + i * step, align & (Graphics.HCENTER | Graphics.RIGHT));
        }
    }

    public int lineHeight() {
        return font().getHeight();
    }

    /** Pixels added between two lines. */
    public int lineSpacing() {
        return spacing;
    }

    public void setLineSpacing(int pixels) {
        spacing = pixels;
    }

    public void resetLineSpacing() {
        spacing = 0;
    }

    /**
     * Makes buffer the shared work buffer when it is not null, and returns the shared buffer.
     */
    public static int[] getScratchBuffer(int[] buffer) {
        if (buffer != null) {
            sharedPixels = buffer;
        }
        return sharedPixels;
    }

    /**
     * A work buffer holding a copy of the first width * height pixels: the shared buffer, or a new
     * one when pixels is the shared buffer or the shared one is too small.
     */
    public static int[] copyPixels(int[] pixels, int width, int height) {
        int[] buffer = sharedPixels;
        if (buffer == pixels || buffer.length < width * height) {
            buffer = new int[width * height];
        }
        System.arraycopy(pixels, 0, buffer, 0, width * height);
        return buffer;
    }

    /**
     * Returns a new array holding pixels turned by transform, a MIDP Sprite transform (TRANS_NONE
     * to TRANS_MIRROR_ROT90): bit 2 swaps the axes, then bit 0 flips the source rows and bit 1 the
     * source columns. width and height are those of the result, rows packed one after another,
     * as are the source's in its own size.
     */
    public static int[] transformPixels(int[] pixels, int width, int height, int transform) {
        boolean swap = (transform & 4) != 0;
        int srcWidth = swap ? height : width;
        int srcHeight = swap ? width : height;
        int[] result = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx = swap ? y : x;
                int sy = swap ? x : y;
                if ((transform & 1) != 0) {
                    sy = srcHeight - 1 - sy;
                }
                if ((transform & 2) != 0) {
                    sx = srcWidth - 1 - sx;
                }
                result[y * width + x] = pixels[sy * srcWidth + sx];
            }
        }
        return result;
    }

    /**
     * Draws the width x height ARGB block src, packed row by row, at x, y into dst (rows stride
     * apart), after turning it by transform as transformPixels does. mode 0 copies the pixels as
     * opaque, 1 copies only those whose alpha is not 0, 2 blends them by their alpha. A color
     * other than -1 replaces their RGB. Drawing stays inside dst and the clip fields.
     */
    public static void blit(int[] dst, int dstWidth, int dstHeight, int stride, int x, int y, int[] src, int width, int height,
            int mode, int transform, int color) {
        if (transform != 0) {
            if ((transform & 4) != 0) {
                int swap = width;
                width = height;
                height = swap;
            }
            src = transformPixels(src, width, height, transform);
        }
        int left = Math.max(Math.max(x, 0), clipX);
        int top = Math.max(Math.max(y, 0), clipY);
        int right = Math.min(Math.min(x + width, dstWidth), clipX + clipWidth);
        int bottom = Math.min(Math.min(y + height, dstHeight), clipY + clipHeight);
        for (int row = top; row < bottom; row++) {
            for (int col = left; col < right; col++) {
                int argb = src[(row - y) * width + col - x];
                if (color != -1) {
                    argb = argb & 0xFF000000 | color & 0xFFFFFF;
                }
                int at = row * stride + col;
                if (mode == 0) {
                    dst[at] = argb | 0xFF000000;
                } else if (mode == 1) {
                    if (argb >>> 24 != 0) {
                        dst[at] = argb;
                    }
                } else {
                    dst[at] = blend(dst[at], argb);
                }
            }
        }
    }

    private static int blend(int under, int over) {
        int a = over >>> 24;
        int rb = (over & 0xFF00FF) * a + (under & 0xFF00FF) * (255 - a) >> 8 & 0xFF00FF;
        int g = (over & 0xFF00) * a + (under & 0xFF00) * (255 - a) >> 8 & 0xFF00;
        return 0xFF000000 | rb | g;
    }

    private static boolean inClip(int width, int height, int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height
                && x >= clipX && y >= clipY && x < clipX + clipWidth && y < clipY + clipHeight;
    }

    /** Draws a line from x1, y1 to x2, y2, both ends included. */
    public static void drawLine(int[] buffer, int width, int height, int stride, int x1, int y1, int x2, int y2, int argb) {
        int dx = Math.abs(x2 - x1);
        int dy = -Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        int error = dx + dy;
        while (true) {
            if (inClip(width, height, x1, y1)) {
                buffer[y1 * stride + x1] = argb;
            }
            if (x1 == x2 && y1 == y2) {
                return;
            }
            int twice = error * 2;
            if (twice >= dy) {
                error += dy;
                x1 += sx;
            }
            if (twice <= dx) {
                error += dx;
                y1 += sy;
            }
        }
    }

    /** Fills the w x h rectangle at x, y. */
    public static void fillRect(int[] buffer, int width, int height, int stride, int x, int y, int w, int h, int argb) {
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                if (inClip(width, height, col, row)) {
                    buffer[row * stride + col] = argb;
                }
            }
        }
    }

    /** Outlines the rectangle at x, y as Graphics.drawRect does, covering w + 1 x h + 1 pixels. */
    public static void drawRect(int[] buffer, int width, int height, int stride, int x, int y, int w, int h, int argb) {
        drawLine(buffer, width, height, stride, x, y, x + w, y, argb);
        drawLine(buffer, width, height, stride, x, y + h, x + w, y + h, argb);
        drawLine(buffer, width, height, stride, x, y, x, y + h, argb);
        drawLine(buffer, width, height, stride, x + w, y, x + w, y + h, argb);
    }
}
