/*
 * Applies per-pixel effects to ARGB sprite pixel arrays and draws the results through a Graphics
 * target; it also fills gradient rectangles and draws gradient lines. applyLayerEffect picks one
 * effect from bits of the static activeFlags mask and reads that effect's parameters from one row
 * of bitmapTable. The scaling effect draws its output in horizontal strips and returns null, while
 * the alpha and band effects return a new array for the caller to draw. Every call also leaves the
 * chosen width, height and blend state in the static frameWidth, frameHeight and blendDirty
 * fields. The gradient helpers step their colour values in 16.16 fixed point.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameState extends Canvas implements Runnable {
    public static AnimationFrame[] sprites;
    public static short[] cardValues;
    public static StringBuffer textBuffer;
    public static boolean[] enabled;
    /**
     * Effect selector for applyLayerEffect. The bits are tested in the order 0x800, 0x400, 0x80,
     * 0x100, so among these the first set bit decides the effect.
     */
    private static int activeFlags;
    /**
     * Effect parameters indexed by effect row: row 11 is used by scaling, row 10 by alpha and row
     * 8 by the band. Column 0 of each row goes to resolveFlag.
     */
    private static int[][] bitmapTable;
    /**
     * Starts each call equal to the blend argument. The alpha and band effects force it to true
     * when they return an array.
     */
    static boolean blendDirty;
    /**
     * Hold the dimensions after any width/height swap, so they describe the pixels that were
     * actually processed.
     */
    static int frameWidth;
    static int frameHeight;

    /**
     * Expects pixels to hold at least width*height entries, because the alpha and band loops index
     * every one of them. A null return means the method either drew the output itself or drew
     * nothing.
     */
    static final int[] applyLayerEffect(Graphics graphics, int[] pixels, int x, int y, int width, int height, int flags, boolean blend, boolean useFlag) {
        blendDirty = blend;
        frameWidth = width;
        frameHeight = height;
        // If any bit of 0x1d80 is set, the pixels go through AnimationFrame.transform. When flags
        // bit 4 is set, width and height are swapped first, so a 10x20 input is treated as 20x10
        // from here on.
        if ((activeFlags & 0x1d80) != 0) {
            if ((flags & 4) != 0) {
                frameWidth = height;
                frameHeight = width;
                width = frameWidth;
                height = frameHeight;
            }
            pixels = AnimationFrame.transform(pixels, width, height, flags);
        }

        // A working buffer of width*height entries. The scaling branch reuses it as a strip
        // buffer, so its length limits how many output rows fit in one strip.
        int[] result = AnimationFrame.copyPixels(pixels, width, height);
        int i;
        
        if ((activeFlags & 0x800) != 0) {
            boolean flag = resolveFlag(useFlag, bitmapTable[11][0]);
            // Scale 100 with opacity -1 is a no-op: the (possibly transformed) pixels are returned
            // without drawing anything.
            if (bitmapTable[11][1] == 100 && bitmapTable[11][2] == -1) {
                return pixels;
            }

            int scale = bitmapTable[11][1];
            int opacity = bitmapTable[11][2];
            int length = pixels.length;

            // Calculate scaled dimensions
            int scaledWidth = width * scale / 100;
            // Rounds the scaled size up. Width 10 at scale 25 gives 250/100 = 2 with remainder 50,
            // so scaledWidth becomes 3. Height is rounded the same way below.
            int remainderWidth = width * scale % 100;
            if (remainderWidth != 0) {
                scaledWidth++;
            }

            int scaledHeight = height * scale / 100;
            int remainderHeight = height * scale % 100;
            if (remainderHeight != 0) {
                scaledHeight++;
            }

            // A scale of 0 or below leaves no output columns, so nothing is drawn.
            if (scaledWidth <= 0) {
                return null; 
            }

            // Number of output rows that fit in one strip. A 10x10 source (100 entries) scaled to
            // 20 wide gives 5 rows per strip.
            int blockSize = result.length / scaledWidth;
            int blockRem = blockSize;
            int yCurrent = y;
            
            // The sizes are shifted left by 8, and the loops shift positions right by 8, so these
            // steps act as 8-bit fixed-point source advances per output pixel.
            int deltaX = computeScaleStep(width << 8, scaledWidth << 8);
            int deltaY = computeScaleStep(height << 8, scaledHeight << 8);
            
            if (opacity < 0) {
                // Negative opacity: scaled copy of the source pixels, drawn block by block from the bottom up
                int fullBlockSize = blockSize * scaledWidth;
                // The partial strip is drawn first, at the bottom. For scaledHeight 12 and
                // blockSize 5, a 2-row strip goes at y+10, then full strips go at y+5 and y.
                int remainderRows = scaledHeight % blockSize;
                if (remainderRows == 0) {
                    remainderRows = blockSize;
                }
                int drawRows = remainderRows;

                // Each row is written right to left with a falling index, so rows filled bottom-up
                // still land in top-to-bottom order inside the strip.
                int blockIndex = remainderRows * scaledWidth;
                yCurrent += scaledHeight - remainderRows;

                // Fixed-point source x of the rightmost output column, where each row starts.
                int offsetX = (scaledWidth - 1) * deltaX;
                
                for (int row = scaledHeight; --row >= 0; ) {
                    // Turns the row's fixed-point source y into a whole row offset, then shifts it
                    // back to fixed point so the column steps can be added to it.
                    int currentOffset = (((row * deltaY) >> 8) * width << 8) + offsetX;
                    for (int col = scaledWidth; --col >= 0; ) {
                        blockIndex--;
                        result[blockIndex] = pixels[currentOffset >> 8];
                        currentOffset -= deltaX;
                    }

                    remainderRows--;
                    if (remainderRows == 0) {
                        drawSpriteSimple(graphics, result, 0, scaledWidth, x, yCurrent, scaledWidth, drawRows, blend);
                        drawRows = blockSize;
                        yCurrent -= blockSize;
                        remainderRows = blockSize;
                        // Every strip after the first is full, so the write index restarts at the
                        // end of a full strip.
                        blockIndex = fullBlockSize;
                    }
                }
                return null;
            }

            // The three branches below differ only in how each pixel's alpha is produced. All of
            // them draw each full strip as soon as blockSize rows are filled.
            if (!flag && !blend) {
                int outIndex = 0;
                int srcY = 0;
                for (int row = 0; row < scaledHeight; row++) {
                    int srcOffset = (srcY >> 8) * width;
                    int srcX = 0;
                    for (int col = 0; col < scaledWidth; col++) {
                        int loc = srcOffset + (srcX >> 8);
                        if (loc < length) {
                            // Keeps the source RGB and replaces its alpha with opacity. Source
                            // indices past pixels.length produce transparent 0.
                            result[outIndex] = pixels[loc] & 0xFFFFFF | opacity << 24;
                            outIndex++;
                        } else {
                            result[outIndex] = 0;
                            outIndex++;
                        }
                        srcX += deltaX;
                    }
                    // When the strip is full, it is drawn and writing restarts at the start of the
                    // buffer, one strip lower.
                    blockRem--;
                    if (blockRem == 0) {
                        drawSpriteSimple(graphics, result, 0, scaledWidth, x, yCurrent, scaledWidth, blockSize, true);
                        yCurrent += blockSize;
                        blockRem = blockSize;
                        outIndex = 0;
                    }
                    srcY += deltaY;
                }
            } else if (!flag && blend) {
                int outIndex = 0;
                int srcY = 0;
                for (int row = 0; row < scaledHeight; row++) {
                    int srcOffset = (srcY >> 8) * width;
                    int srcX = 0;
                    for (int col = 0; col < scaledWidth; col++) {
                        int index = srcOffset + (srcX >> 8);
                        if (index < length) {
                            i = pixels[index] & 0xffffff;
                            // Source pixels whose RGB equals 0xff00ff are written as fully
                            // transparent 0.
                            if (i != 0xff00ff) {
                                result[outIndex] = i | opacity << 24;
                                outIndex++;
                            } else {
                                result[outIndex] = 0;
                                outIndex++;
                            }
                        } else {
                            result[outIndex] = 0;
                            outIndex++;
                        }
                        srcX += deltaX;
                    }
                    blockRem--;
                    if (blockRem == 0) {
                        drawSpriteSimple(graphics, result, 0, scaledWidth, x, yCurrent, scaledWidth, blockSize, true);
                        yCurrent += blockSize;
                        blockRem = blockSize;
                        outIndex = 0;
                    }
                    srcY += deltaY;
                }
            } else {
                int outIndex = 0;
                int srcY = 0;
                for (int row = 0; row < scaledHeight; row++) {
                    int srcOffset = (srcY >> 8) * width;
                    int srcX = 0;
                    for (int col = 0; col < scaledWidth; col++) {
                        int index = srcOffset + (srcX >> 8);
                        if (index < length) {
                            int colorAlpha = pixels[index] >>> 24;
                            // Scales the source alpha by opacity/256: alpha 255 with opacity 128
                            // gives 32640 >> 8 = 127.
                            int newAlpha = colorAlpha * opacity >> 8 & 0xff;
                            result[outIndex] = newAlpha << 24 | pixels[index] & 0xffffff;
                            outIndex++;
                        } else {
                            result[outIndex] = 0;
                            outIndex++;
                        }
                        srcX += deltaX;
                    }
                    blockRem--;
                    if (blockRem == 0) {
                        drawSpriteSimple(graphics, result, 0, scaledWidth, x, yCurrent, scaledWidth, blockSize, true);
                        yCurrent += blockSize;
                        blockRem = blockSize;
                        outIndex = 0;
                    }
                    srcY += deltaY;
                }
            }

            // Draws the rows left over after the last full strip. For scaledHeight 12 and
            // blockSize 5, blockRem ends at 3, so 2 rows are drawn.
            if (blockRem != blockSize) {
                drawSpriteSimple(graphics, result, 0, scaledWidth, x, yCurrent, scaledWidth, blockSize - blockRem, true);
                return null;
            }

            return null;
        } else if ((activeFlags & 0x400) != 0) {
            boolean isFading = resolveFlag(useFlag, bitmapTable[10][0]);
            int alpha = bitmapTable[10][1];
            // Clamps alpha to 0..255 before it is shifted into the top byte.
            if (alpha < 0) {
                alpha = 0;
            } else if (alpha > 255) {
                alpha = 255;
            }
            alpha &= 0xff;

            // Multiplies each source alpha by the set alpha over 256: source 200 with alpha 128
            // gives 100.
            if (isFading) {
                for (int idx = width * height; idx > 0; ) {
                    idx--;
                    i = (pixels[idx] >>> 24) * alpha >> 8;
                    result[idx] = pixels[idx] & 0xffffff | (i & 0xff) << 24;
                }
            } else if (blend) {
                int blendAlpha = alpha << 24;
                for (int idx = width * height; idx > 0; ) {
                    idx--;
                    if ((pixels[idx] & 0xffffff) != 0xff00ff) {
                        result[idx] = pixels[idx] & 0xffffff | blendAlpha;
                    } else {
                        result[idx] = 0;
                    }
                }
            } else {
                int directAlpha = alpha << 24;
                for (int idx = width * height; idx > 0; ) {
                    idx--;
                    result[idx] = pixels[idx] & 0xffffff | directAlpha;
                }
            }
            // The returned array now carries its own alpha values.
            blendDirty = true;
            return result;
            
        } else if ((activeFlags & 0x80) != 0) {
            // Bit 0x80 returns null without drawing.
            return null;
        } else if ((activeFlags & 0x100) != 0) {
            // Draws the source, then builds a colour band over its opaque pixels
            boolean effect = resolveFlag(useFlag, bitmapTable[8][0]);
            
            int h = height;
            int w = width;
            int y2 = y;
            int x2 = x;
            int res[] = result;
            int pix[] = pixels;
            // The source is drawn unchanged first. res then becomes an overlay, returned to the
            // caller, holding only the band colour.
            drawSpriteSimple(graphics, pix, 0, w, x2, y2, w, h, true);
            
            // Columns 1 to 5 of row 8 are band start, band width, RGB colour, screen-relative
            // switch and fade bit depth.
            int bandStart = bitmapTable[8][1];
            int outlineWidth = bitmapTable[8][2];
            int color = bitmapTable[8][3] & 0xFFFFFF;
            int bitShift = bitmapTable[8][5];
            // The brightest band alpha: bitShift 8 gives 255.
            int mask = (1 << bitShift) - 1;
            
            if (bitmapTable[8][4] != 0) {
                // Position given relative to the screen: make it relative to the sprite and centre the band on it
                bandStart = bandStart - x2 - (outlineWidth >> 1);
            }
            
            int resIndex = 0; 

            if (!effect) {
                // Band alpha only
                for(int rowY = 0; rowY < h; rowY++) {
                     for(int rowX = 0; rowX < w; rowX++) {
                         int alpha = 0;
                         // The strict comparisons cover columns bandStart+1 to
                         // bandStart+outlineWidth-1, and only where the source pixel's top byte
                         // (-0x1000000 is 0xFF000000) is non-zero.
                         boolean onOutline = rowX > bandStart && rowX < (bandStart + outlineWidth) && (pix[resIndex] & -0x1000000) != 0;
                         
                         if(onOutline) {
                              int halfW = outlineWidth >> 1;
                              int dist = rowX - (bandStart + halfW);
                              dist = dist < 0 ? -dist : dist;
                              // Fades linearly from the band centre. With width 20 and bitShift 8,
                              // halfW is 10. At the centre, (-1)/10 truncates to 0, giving 255; at
                              // distance 5, (1280-1)/10 = 127, giving 128.
                              int fade = mask - ((dist << bitShift) - 1) / halfW;
                              alpha = fade;
                         }
                         // Only the low 8 bits become the alpha byte.
                         alpha &= 0xff;
                         res[resIndex] = alpha << 24 | color;
                         resIndex++;
                     }
                }
            } else {
                // Band alpha scaled by the source alpha
                for(int rowY = 0; rowY < h; rowY++) {
                     for(int rowX = 0; rowX < w; rowX++) {
                         int alpha = 0;
                         boolean onOutline = rowX > bandStart && rowX < (bandStart + outlineWidth) && (pix[resIndex] & -0x1000000) != 0;
                         
                         if(onOutline) {
                              int halfW = outlineWidth >> 1;
                              int dist = rowX - (bandStart + halfW);
                              dist = dist < 0 ? -dist : dist;
                              // Same fade, without the -1: at distance 5, 1280/10 = 128, giving
                              // 127.
                              int fade = mask - (dist << bitShift) / halfW;
                              alpha = fade;
                         }
                         
                         // Scale by the source alpha
                         alpha = (pix[resIndex] >>> 24) * alpha >> 8 & 0xff;
                         
                         res[resIndex] = alpha << 24 | color;
                         resIndex++;
                     }
                }
            }
            // The overlay holds per-pixel alpha, so the blend state is set for the caller.
            blendDirty = true;
            return res;
        } else {
            // With none of the checked bits set, nothing is drawn and null is returned.
            return null;
        }
    }

    /**
     * Fills a rectangle with a gradient color from startColor to endColor.
     *
     * @param x         The left coordinate
     * @param y         The top coordinate
     * @param w         Width of the rectangle
     * @param h         Height of the rectangle
     * @param startColor Start color (0x00RRGGBB)
     * @param endColor   End color (0x00RRGGBB)
     * @param direction  Edge holding startColor: 4 = right, 8 = left, 16 = bottom, 32 = top
     */
    public static void fillGradientRect(int x, int y, int w, int h,
                                        int startColor, int endColor, int direction) {
        // Splits both colours into 8-bit channels so each channel can be stepped on its own.
        int sr = (startColor >> 16) & 0xFF;
        int sg = (startColor >> 8) & 0xFF;
        int sb = startColor & 0xFF;

        int er = (endColor >> 16) & 0xFF;
        int eg = (endColor >> 8) & 0xFF;
        int eb = endColor & 0xFF;

        int dr = er - sr;
        int dg = eg - sg;
        int db = eb - sb;

        int xEnd = x + w - 1;
        int yEnd = y + h - 1; 
        // Channels are held in 16.16 fixed point. Each step is the difference divided by span-1,
        // so the last line reaches endColor: a width of 5 from red 0 to 255 gives reds 0, 63, 127,
        // 191, 255.
        int r = sr << 16;
        int g = sg << 16;
        int b = sb << 16;
        int dx;
        int dy;
        // Any direction other than 4, 8, 16 or 32 draws nothing. Direction 4 walks columns from
        // the right edge leftward, so the first colour set lands on the right.
        if (direction == 4) { 
            dy = xEnd - x;
            dx = (dr << 16) / dy;
            int stepG = (dg << 16) / dy;
            int stepB = (db << 16) / dy;

            for (int col = xEnd; col >= x; col--) {
                GameState.setRgb(r >> 16, g >> 16, b >> 16);
                GameState.drawLine(col, y, col, yEnd);
                r += dx;
                g += stepG;
                b += stepB;
            }
        } else if (direction == 8) { 
            // Same stepping as direction 4, but walking from the left edge rightward.
            dy = xEnd - x;
            dx = (dr << 16) / dy;
            int stepG = (dg << 16) / dy;
            int stepB = (db << 16) / dy;

            for (int col = x; col <= xEnd; col++) {
                GameState.setRgb(r >> 16, g >> 16, b >> 16);
                GameState.drawLine(col, y, col, yEnd);
                r += dx;
                g += stepG;
                b += stepB;
            }

        } else if (direction == 16) {
            // Walks rows from the bottom edge upward. Direction 32 below walks from the top down.
            dy = yEnd - y;
            dx = (dr << 16) / dy;
            int stepG = (dg << 16) / dy;
            int stepB = (db << 16) / dy;

            for (int row = yEnd; row >= y; row--) {
                GameState.setRgb(r >> 16, g >> 16, b >> 16);
                GameState.drawLine(x, row, xEnd, row);
                r += dx;
                g += stepG;
                b += stepB;
            }
        } else if (direction == 32) {
            dy = yEnd - y;
            dx = (dr << 16) / dy;
            int stepG = (dg << 16) / dy;
            int stepB = (db << 16) / dy;

            for (int row = y; row <= yEnd; row++) {
                GameState.setRgb(r >> 16, g >> 16, b >> 16);
                GameState.drawLine(x, row, xEnd, row);
                r += dx;
                g += stepG;
                b += stepB;
            }
        }
    }

    /**
     * Draws a line whose per-pixel alpha runs from startVal to endVal. It steps one pixel along
     * the longer axis and writes two neighbouring pixels across it, weighted by the fractional
     * position.
     */
    private static void drawGradientLine(Graphics graphics, int startX, int startY, int endX, int endY, int colorBase, int startVal, int endVal) {
        int dx = endX - startX;
        int dy = endY - startY;
        // A mostly horizontal line steps through x. Otherwise it steps through y, which also
        // covers a line of zero length.
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            // Swaps the endpoints, and their values with them, so stepping always increases x and
            // the fade still follows the original ends.
            if (endX < startX) {
                int temp = startX;
                startX = endX;
                endX = temp;
                temp = startY;
                startY = endY;
                endY = temp;
                temp = startVal;
                startVal = endVal;
                endVal = temp;
            }

            dx = endX - startX;
            dy = endY - startY;
            int slope = 0;
            if (dx != 0) {
                // Change in y per x step, in 16.16 fixed point.
                slope = (dy << 16) / dx;
            }

            // The position starts one slope step past startY. The loop runs while startX < endX,
            // so the endX column itself is not drawn.
            int startYFixed = (startY << 16) + slope;
            int colorFade = 0;
            if (dx != 0) {
                colorFade = (endVal - startVal << 16) / dx;
            }

            int[] buffer = AnimationFrame.createBuffer(null);
            for (int valBase = startVal << 16; startX < endX; startX++) {
                int yBase = startYFixed >> 16;
                int yFrac = startYFixed & 0xffff;
                int inv = 65535 - yFrac;
                // Takes the top byte of the weight times the 16.16 value as alpha and ORs in
                // colorBase. With startVal 255 and yFrac 0x8000, the two pixels get alphas 126 and
                // 127.
                buffer[0] = (inv >> 8) * valBase & ~0xffffff | colorBase;
                buffer[1] = (yFrac >> 8) * valBase & ~0xffffff | colorBase;
                // A 1-wide, 2-tall block at (startX, yBase), covering rows yBase and yBase+1.
                drawSprite(graphics, buffer, 0, 1, startX, yBase, 1, 2, true);
                startYFixed += slope;
                valBase += colorFade;
            }
        } else {
            if (endY < startY) {
                int temp = startX;
                startX = endX;
                endX = temp;
                temp = startY;
                startY = endY;
                endY = temp;
                temp = startVal;
                startVal = endVal;
                endVal = temp;
            }

            dx = endX - startX;
            dy = endY - startY;
            int slope = 0;
            if (dy != 0) {
                // Change in x per y step, in 16.16 fixed point, mirroring the horizontal case.
                slope = (dx << 16) / dy;
            }

            int startRawX = (startX << 16) + slope;
            int colorFade = 0;
            if (dy != 0) {
                colorFade = (endVal - startVal << 16) / dy;
            }

            // Only the first two entries of AnimationFrame.scratchLine are written, once per row.
            int[] buffer = AnimationFrame.scratchLine;
            for (int valBase = startVal << 16; startY < endY; startY++) {
                int xBase = startRawX >> 16;
                int xFrac = startRawX & 0xffff;
                int inv = 65535 - xFrac;
                buffer[0] = (inv >> 8) * valBase & ~0xffffff | colorBase;
                buffer[1] = (xFrac >> 8) * valBase & ~0xffffff | colorBase;
                // A 2-wide, 1-tall block covering columns xBase and xBase+1 on row startY.
                drawSprite(graphics, buffer, 0, 2, xBase, startY, 2, 1, true);
                startRawX += slope;
                valBase += colorFade;
            }
        }
    }
}
