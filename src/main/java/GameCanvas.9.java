import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;

public class GameCanvas extends FullCanvas implements Runnable {
    static int[][] entities;
    static int[][] tileMap;
    static byte[][] cellGrid;
    static byte[][] heightMap;
    static int lineStride;
    static int dataOffset;
    static int defaultCell;
    static int colorKey;
    static boolean fillEnabled;
    static int clipBottom;
    static int renderMode;
    static boolean canMove;
    static boolean striped;
    static boolean hasPhase;
    static int[] depthTable;
    static short[] shadeTable;
    static int brightness;
    static short[][] patternTable;
    static int[] colorCache;
    static short[][] adjacentTiles;
    static int[][] palettes;
    static int defaultPalette;
    static int[] cacheIds;
    static int cycleLength;
    static int paletteLength;
    static int playerIndex;
    static int bonusPoints;
    static final int divShift;
    static int cameraHeight;
    static int viewHeight;
    static int lastFrame;
    static int scaleShift;
    static short[] iconData;
    Font font;

    /**
     * Draws one screen column bottom-up by walking tileMap segments in order of depth. Floor
     * texels come from the cell palette, heights come from heightMap, and a wall face is drawn
     * wherever the floor steps up.
     */
    private static final void drawFloorSpan(int[] buffer, int startIndex,
                                            int rowOffset, int endIndex, int xLimit,
                                            int palIndex, int stepD, int toneA, int toneB) {
        int eyeHeight = entities[8][playerIndex] + bonusPoints;
        int playerX = entities[1][playerIndex];
        int playerY = entities[2][playerIndex];
        short[][] spans = patternTable;
        int[] colors = colorCache;
        int[][] segments = tileMap;
        int[][] palette = palettes;
        int length = lineStride * viewHeight;
        byte[][] tiles = heightMap;
        int[] scratch = depthTable;
        int stride = lineStride;
        if (!fillEnabled) {
            int end = startIndex - stride;
            while ((end += stride) < endIndex) {
                // With fill disabled, the column is painted solid 0x00FF00 up to endIndex.
                buffer[end] = 65280;
            }
            return;
        }
        int row = viewHeight;
        int floorHeight = tiles[entities[1][playerIndex] >> 6][entities[2][playerIndex] >> 6];
        int relHeight = eyeHeight - floorHeight;
        int startPos = viewHeight * stride + rowOffset;
        int unusedDepth = 0;
        int lastDepth = 0;
        int segmentIndex = 0;
        int unusedIndex = 0;
        int top = length + rowOffset;
        int unusedCount = 0;
        // Shifts bind looser than +, so this is (viewHeight >> 1) << (6 + scaleShift). With
        // viewHeight 128 and scaleShift 2 that gives 64 << 8 = 16384.
        int projOffset = viewHeight >> 1 << 6 + scaleShift;
        int texIndex = cellGrid == null ? defaultCell : (int) cellGrid[entities[1][playerIndex] >> 6][entities[2][playerIndex] >> 6];
        int[] texture = palette[texIndex];
        int[] wallTexture = palette[adjacentTiles[8][texIndex]];
        int firstRow = startIndex - lineStride;
        int light = 32;
        short[] shades = shadeTable;
        int[] segment = segments[segmentIndex];
        int[] firstSegment = segment;
        // Any exception inside, such as stepping past the last entry of tileMap or reading
        // depthTable at a negative row, ends the column silently and leaves clipBottom as it was.
        try {
            int pos = startPos;
            rows:
            while ((pos -= stride) >= 0) {
                int depth;
                if (relHeight <= 0) {
                    // A depth this large is never below a segment's start. The do-loop below then
                    // only passes segments and draws nothing until the floor height changes and
                    // relHeight is recomputed.
                    depth = 2147483645;
                } else {
                    row--;
                    int rawDepth = (int) ((long) scratch[row] * relHeight >> 2);
                    // Light runs from 9 upward. Below 32 the pixel is scaled by light/32, and at
                    // 32 or more it is drawn unchanged.
                    light = (shades[rawDepth >> 4] * brightness >> 4) + 9;
                    // If depth falls more than 4 units below the previous row's depth, switch to
                    // segment skipping. Then redo the same buffer position, while row stays
                    // decremented.
                    if (rawDepth < lastDepth && rawDepth + 4 < lastDepth) {
                        relHeight = -1;
                        pos += lineStride;
                        continue;
                    }
                    lastDepth = rawDepth;
                    depth = (int) ((long) rawDepth * toneB >> 16);
                }
                int[] passed;
                // advance through the map segments the ray has already passed
                do {
                    if (depth < segment[0]) {
                        if (depth >= xLimit) {
                            clipBottom = top + 1;
                            return;
                        }
                        if (pos < top) {
                            top = pos;
                        }
                        // Map coordinates use 64 units per cell, and cells are indexed with >> 6.
                        // The ray offset carries 19 fraction bits.
                        int mapX = playerX + (stepD * depth >> 19);
                        int mapY = playerY - (palIndex * depth >> 19);
                        // & 0x3f gives the position inside the cell, 0..63, even for negative
                        // coordinates. colorCache turns it into a column of the 32-wide texture.
                        int texX = colors[mapX & 0x3f];
                        int texY = colors[mapY & 0x3f];
                        if (pos >= 0 && pos < length) {
                            int pixel = texture[texY * 32 + texX];
                            if (light < 32) {
                                pixel = shadePixel(pixel, light);
                            }
                            buffer[pos] = pixel;
                        }
                        continue rows;
                    }
                    if (segment[6] != texIndex) {
                        texIndex = segment[6];
                        texture = palette[texIndex];
                    }
                    segmentIndex++;
                    passed = segment;
                    segment = segments[segmentIndex];
                    // Slot 7 of each passed segment records the highest buffer position written so
                    // far.
                    passed[7] = top;
                } while (passed[2] == floorHeight);
                int nextHeight = passed[2];
                // A step down draws no wall, and the floor carries on at the lower height.
                if (nextHeight > floorHeight) {
                    // the floor steps up: draw the wall face
                    int wallDepth = (int) ((long) passed[0] * toneA >> 19);
                    if (wallDepth < lastDepth) {
                        lastDepth = wallDepth;
                    }
                    // The final >> divShift applies to the whole sum: (projOffset +
                    // iconData[wallDepth] * (eyeHeight - nextHeight)) >> divShift. A higher step,
                    // with a larger nextHeight, gives a smaller row, which is higher on screen.
                    int wallRow = projOffset + iconData[wallDepth] * eyeHeight - nextHeight * iconData[wallDepth] >> divShift;
                    int wallEnd = wallRow * stride + rowOffset;
                    int wallRows = 1 + row - wallRow;
                    if (wallRows > 1) {
                        row -= wallRows - 1;
                        // The wall begins on the current row, so undo this iteration's step up.
                        pos += stride;
                        short wallScale = shades[wallDepth];
                        light = computeSpacing(wallScale);
                        short[] pattern = spans[wallScale];
                        int column = colors[passed[4]];
                        int[] wallPixels = palette[adjacentTiles[8][texIndex]];
                        // reduce to the remainder of the pattern length
                        for (; wallRows >= wallScale; wallRows -= wallScale) {}
                        // The end is checked only between whole repeats, so drawing can pass
                        // wallEnd by up to wallScale - 1 rows. Writes above the buffer start are
                        // skipped by the inner check.
                        while (pos > wallEnd) {
                            while (--wallRows >= 0) {
                                if ((pos -= stride) >= 0) {
                                    int pixel = wallPixels[pattern[wallRows] + column];
                                    if (light < 32) {
                                        pixel = shadePixel(pixel, light);
                                    }
                                    buffer[pos] = pixel;
                                }
                            }
                            wallRows = wallScale;
                        }
                    }
                    if (pos < top) {
                        top = pos;
                    }
                }
                floorHeight = nextHeight;
                relHeight = eyeHeight - floorHeight;
                pos += stride;
                row++;
            }
            // clipBottom is one past the highest position written. It is set the same way on the
            // early exit above.
            clipBottom = top + 1;
            return;
        } catch (Exception ignored) {}
    }

    /**
     * Walks segments like drawFloorSpan, but unlit and two pixels wide. It also never stops before
     * top has reached firstRow.
     */
    private static final void drawCeilingSpan(int[] buffer, int startRow, int horizon,
                                              int rowOffset, int endIndex, int xLimit,
                                              int palIndex, int stepD, int toneA, int toneB) {
        int eyeHeight = entities[8][playerIndex] + bonusPoints;
        if (startRow < 0) {
            startRow = 0;
        }
        int firstPos = startRow * lineStride + rowOffset;
        int playerX = entities[1][playerIndex];
        int playerY = entities[2][playerIndex];
        short[][] spans = patternTable;
        int[] colors = colorCache;
        int[][] segments = tileMap;
        int[][] palette = palettes;
        int length = lineStride * viewHeight;
        byte[][] tiles = heightMap;
        int[] scratch = depthTable;
        int stride = lineStride;
        if (!fillEnabled) {
            int fill = dataOffset;
            int end = firstPos - stride;
            while ((end += stride) < endIndex) {
                buffer[end] = fill;
            }
            return;
        }
        int row = viewHeight;
        int floorHeight = tiles[entities[1][playerIndex] >> 6][entities[2][playerIndex] >> 6];
        int relHeight = eyeHeight - floorHeight;
        int startPos = viewHeight * stride + rowOffset;
        int unusedDepth = 0;
        int lastDepth = 0;
        int segmentIndex = 0;
        int unusedIndex = 0;
        int top = length + rowOffset;
        int unusedCount = 0;
        int projOffset = viewHeight >> 1 << 6 + scaleShift;
        int texIndex = cellGrid == null ? defaultCell : (int) cellGrid[entities[1][playerIndex] >> 6][entities[2][playerIndex] >> 6];
        short wallIndex = adjacentTiles[8][texIndex];
        int[] texture = palette[texIndex];
        int[] wallTexture = palette[wallIndex];
        int firstRow = firstPos - lineStride;
        int[] segment = segments[segmentIndex];
        int[] firstSegment = segment;
        try {
            int pos = startPos;
            rows:
            while ((pos -= stride) >= 0) {
                int depth;
                if (relHeight <= 0) {
                    depth = 2147483645;
                } else {
                    row--;
                    int rawDepth = (int) ((long) scratch[row] * relHeight >> 2);
                    // The skip and the early exit both wait until top has reached firstRow, so the
                    // column is always filled up to the start row.
                    if (rawDepth < lastDepth && rawDepth + 4 < lastDepth && top <= firstRow) {
                        relHeight = -1;
                        pos += lineStride;
                        continue;
                    }
                    lastDepth = rawDepth;
                    depth = (int) ((long) rawDepth * toneB >> 16);
                }
                int[] passed;
                // advance through the map segments the ray has already passed
                do {
                    if (depth < segment[0]) {
                        if (depth > xLimit && top <= firstRow) {
                            clipBottom = top + 1;
                            return;
                        }
                        if (pos < top) {
                            top = pos;
                        }
                        int mapX = playerX + (stepD * depth >> 19);
                        int mapY = playerY - (palIndex * depth >> 19);
                        // Equals mapX & 0x3f, negatives included, because >> rounds down: -1 gives
                        // -1 - (-64) = 63.
                        int texX = colors[mapX - (mapX >> 6 << 6)];
                        int texY = colors[mapY - (mapY >> 6 << 6)];
                        if (pos >= 0 && pos < length) {
                            buffer[pos] = texture[texY * 32 + texX];
                            // Each texel goes to two neighbouring pixels.
                            buffer[pos + 1] = buffer[pos];
                        }
                        continue rows;
                    }
                    if (segment[6] != texIndex) {
                        texIndex = segment[6];
                        texture = palette[texIndex];
                    }
                    segmentIndex++;
                    passed = segment;
                    segment = segments[segmentIndex];
                    passed[7] = top;
                } while (passed[2] == floorHeight);
                int nextHeight = passed[2];
                if (nextHeight > floorHeight) {
                    int edgeDepth = passed[0];
                    // Walls starting beyond xLimit are not drawn. This continue goes straight to
                    // the next row with floorHeight and row unchanged, so the old floor height
                    // still applies.
                    if (edgeDepth > xLimit) {
                        continue;
                    }
                    // the floor steps up: draw the wall face
                    int wallDepth = (int) ((long) edgeDepth * toneA >> 19);
                    if (wallDepth < lastDepth) {
                        lastDepth = wallDepth;
                    }
                    // Same precedence as in drawFloorSpan: the >> divShift shifts the whole sum,
                    // not just the last product.
                    int wallRow = projOffset + iconData[wallDepth] * eyeHeight - nextHeight * iconData[wallDepth] >> divShift;
                    int wallEnd = wallRow * stride + rowOffset;
                    int wallRows = 1 + row - wallRow;
                    if (wallRows > 1) {
                        row -= wallRows - 1;
                        pos += stride;
                        short wallScale = shadeTable[wallDepth];
                        short[] pattern = spans[wallScale];
                        int column = colors[passed[4]];
                        int[] wallPixels = palette[adjacentTiles[8][texIndex]];
                        // reduce to the remainder of the pattern length
                        for (; wallRows >= wallScale; wallRows -= wallScale) {}
                        while (pos > wallEnd) {
                            while (--wallRows >= 0) {
                                if ((pos -= stride) >= 0) {
                                    buffer[pos] = wallPixels[pattern[wallRows] + column];
                                    buffer[pos + 1] = buffer[pos];
                                }
                            }
                            wallRows = wallScale;
                        }
                        if (pos < top) {
                            top = pos;
                        }
                    }
                }
                floorHeight = nextHeight;
                relHeight = eyeHeight - floorHeight;
                pos += stride;
                row++;
            }
            clipBottom = top + 1;
            return;
        } catch (Exception ignored) {}
    }

    /**
     * Same walk as drawFloorSpan, with lighting, but each pixel is written to pos and pos + 1.
     */
    private static final void drawTexturedRowPair(final int[] buffer, int startIndex,
                                                  int rowOffset, int endIndex, int xLimit,
                                                  int palIndex, int stepD, int toneA, int toneB) {
        int eyeHeight = entities[8][playerIndex] + bonusPoints;
        int playerX = entities[1][playerIndex];
        int playerY = entities[2][playerIndex];
        short[][] spans = patternTable;
        int[] colors = colorCache;
        int[][] segments = tileMap;
        int[][] palette = palettes;
        int length = lineStride * viewHeight;
        byte[][] tiles = heightMap;
        int[] scratch = depthTable;
        int stride = lineStride;
        if (!fillEnabled) {
            int fill = dataOffset;
            int end = startIndex - stride;
            while ((end += stride) < endIndex) {
                buffer[end] = fill;
            }
            return;
        }
        int row = viewHeight;
        int floorHeight = tiles[entities[1][playerIndex] >> 6][entities[2][playerIndex] >> 6];
        int relHeight = eyeHeight - floorHeight;
        int startPos = viewHeight * stride + rowOffset;
        int unusedDepth = 0;
        int lastDepth = 0;
        int segmentIndex = 0;
        int unusedIndex = 0;
        int top = length + rowOffset;
        int unusedCount = 0;
        int projOffset = viewHeight >> 1 << 6 + scaleShift;
        int texIndex = cellGrid == null ? defaultCell : (int) cellGrid[entities[1][playerIndex] >> 6][entities[2][playerIndex] >> 6];
        int[] texture = palette[texIndex];
        int[] wallTexture = palette[adjacentTiles[8][texIndex]];
        int firstRow = startIndex - lineStride;
        int[] segment = segments[segmentIndex];
        int[] firstSegment = segment;
        int light = 32;
        short[] shades = shadeTable;
        try {
            int pos = startPos;
            rows:
            while ((pos -= stride) >= 0) {
                int depth;
                if (relHeight <= 0) {
                    depth = 2147483645;
                } else {
                    row--;
                    int rawDepth = (int) ((long) scratch[row] * relHeight >> 2);
                    light = (shades[rawDepth >> 4] * brightness >> 4) + 9;
                    if (rawDepth < lastDepth && rawDepth + 4 < lastDepth) {
                        relHeight = -1;
                        pos += lineStride;
                        continue;
                    }
                    lastDepth = rawDepth;
                    depth = (int) ((long) rawDepth * toneB >> 16);
                }
                int[] passed;
                // advance through the map segments the ray has already passed
                do {
                    if (depth < segment[0]) {
                        if (depth >= xLimit) {
                            clipBottom = top + 1;
                            return;
                        }
                        if (pos < top) {
                            top = pos;
                        }
                        int mapX = playerX + (stepD * depth >> 19);
                        int mapY = playerY - (palIndex * depth >> 19);
                        int texX = colors[mapX & 0x3f];
                        int texY = colors[mapY & 0x3f];
                        if (pos >= 0 && pos < length) {
                            int pixel = texture[texY * 32 + texX];
                            if (light < 32) {
                                pixel = shadePixel(pixel, light);
                            }
                            buffer[pos] = pixel;
                            buffer[pos + 1] = pixel;
                        }
                        continue rows;
                    }
                    if (segment[6] != texIndex) {
                        texIndex = segment[6];
                        texture = palette[texIndex];
                    }
                    segmentIndex++;
                    passed = segment;
                    segment = segments[segmentIndex];
                    passed[7] = top;
                } while (passed[2] == floorHeight);
                int nextHeight = passed[2];
                if (nextHeight > floorHeight) {
                    // the floor steps up: draw the wall face
                    int wallDepth = (int) ((long) passed[0] * toneA >> 19);
                    if (wallDepth < lastDepth) {
                        lastDepth = wallDepth;
                    }
                    int wallRow = projOffset + iconData[wallDepth] * eyeHeight - nextHeight * iconData[wallDepth] >> divShift;
                    int wallEnd = wallRow * stride + rowOffset;
                    int wallRows = 1 + row - wallRow;
                    if (wallRows > 1) {
                        row -= wallRows - 1;
                        pos += stride;
                        short wallScale = shades[wallDepth];
                        light = computeSpacing(wallScale);
                        short[] pattern = spans[wallScale];
                        int column = colors[passed[4]];
                        int[] wallPixels = palette[adjacentTiles[8][texIndex]];
                        // reduce to the remainder of the pattern length
                        for (; wallRows >= wallScale; wallRows -= wallScale) {}
                        while (pos > wallEnd) {
                            while (--wallRows >= 0) {
                                if ((pos -= stride) >= 0) {
                                    int pixel = wallPixels[pattern[wallRows] + column];
                                    if (light < 32) {
                                        pixel = shadePixel(pixel, light);
                                    }
                                    buffer[pos] = pixel;
                                    buffer[pos + 1] = pixel;
                                }
                            }
                            wallRows = wallScale;
                        }
                        if (pos < top) {
                            top = pos;
                        }
                    }
                }
                floorHeight = nextHeight;
                relHeight = eyeHeight - floorHeight;
                pos += stride;
                row++;
            }
            clipBottom = top + 1;
            return;
        } catch (Exception ignored) {}
    }

    /**
     * Fills one column. Above the horizon it draws a flat fill, a cycled colour strip, or a
     * textured plane at cameraHeight. From startRow down it draws a textured plane at eyeLevel.
     */
    private static final void drawTexturedBand(final int[] buffer, final int eyeLevel, final int horizon, final int endIndex, final int rowOffset, final int dirX, final int dirY, final int depthScale, final int phase, int startRow) {
        final int[] ceiling = palettes[defaultPalette];
        final int[] floor = palettes[defaultCell];
        int limit = endIndex + lineStride;
        final int area = viewHeight * lineStride;
        // limit may not pass the end of the view area.
        if (limit > area) {
            limit = area;
        }
        final int[] background = cacheIds;
        // Last table index from which one more cycle step would leave cacheIds.
        final int wrapAt = paletteLength - cycleLength;
        final int playerX = entities[1][playerIndex];
        final int playerY = entities[2][playerIndex];
        final int[] colors = colorCache;
        final int[] scratch = depthTable;
        final short[] shades = shadeTable;
        final boolean shaded = hasPhase;
        if (!canMove) {
            if (!striped) {
                final int stride = lineStride;
                final int fill = colorKey;
                int pos = rowOffset - lineStride;
                while ((pos += stride) < limit) {
                    buffer[pos] = fill;
                }
            } else {
                final int stride = lineStride;
                int start;
                // reduce the phase to one cycle
                for (start = phase; start >= cycleLength; start -= cycleLength) {
                }
                // Starts one cycle early because the loop adds cycleLength before each read.
                int index = start - cycleLength;
                int pos = rowOffset - stride;
                while ((pos += stride) < limit) {
                    buffer[pos] = background[index += cycleLength];
                    if (index >= wrapAt) {
                        index -= cycleLength;
                    }
                }
            }
        } else {
            final int stride = lineStride;
            // The upper plane is drawn here only when eyeLevel differs from lastFrame or fill is
            // off. Otherwise the floor loop below mirrors it row by row.
            if (eyeLevel != lastFrame || !fillEnabled) {
                int row = horizon;
                // Height of the upper plane above the eye, with cameraHeight counted in cells of
                // 64 units.
                final int height = cameraHeight * 64 - eyeLevel;
                int light = 32;
                if (row >= 0) {
                    int pos = row * stride + rowOffset;
                    while ((pos -= stride) >= 0) {
                        row--;
                        final int rawDepth = scratch[row] * height >> 6;
                        if (shaded) {
                            light = (shades[rawDepth] * brightness >> 4) + 9;
                        }
                        // depthScale carries 16 fraction bits, and the direction product carries
                        // 15.
                        final int depth = (int) ((long) rawDepth * depthScale >> 16);
                        final int mapX = playerX + (dirX * depth >> 15);
                        final int mapY = playerY - (dirY * depth >> 15);
                        final int texX = colors[mapX & 0x3f];
                        buffer[pos] = ceiling[colors[mapY & 0x3f] * 32 + texX];
                        if (light < 32) {
                            final int pixel = buffer[pos];
                            // Scales each channel by light/32, so 0x808080 at light 16 becomes
                            // 0x404040. The masks drop bits that the shift carries into the next
                            // lower channel.
                            buffer[pos] = ((pixel & 0xff0000) * light >> 5 & 0xff0000) + ((pixel & 0xff00) * light >> 5 & 0xff00)
                                    + ((pixel & 0xff) * light >> 5 & 0xff);
                        }
                    }
                }
            }
        }
        final int stride = lineStride;
        if (startRow < 0) {
            startRow = 0;
        }
        final int firstPos = startRow * stride + rowOffset;
        if (!fillEnabled) {
            final int fill = dataOffset;
            int pos = firstPos - stride;
            // This fill runs to the end of the view area, not to endIndex.
            while ((pos += stride) < area) {
                buffer[pos] = fill;
            }
            return;
        }
        int row = startRow - 1;
        int light = 32;
        // mirrorPos starts at the horizon row and climbs one row for each floor row drawn. The
        // check stops it at row 0.
        int mirrorPos = horizon * stride + rowOffset;
        if (startRow < viewHeight) {
            int pos = firstPos - lineStride;
            while ((pos += stride) < area) {
                row++;
                final int rawDepth = scratch[row] * eyeLevel >> 6;
                if (shaded) {
                    light = (shades[rawDepth] * brightness >> 4) + 9;
                }
                final int depth = (int) ((long) rawDepth * depthScale >> 16);
                final int mapX = playerX + (dirX * depth >> 15);
                final int mapY = playerY - (dirY * depth >> 15);
                final int texX = colors[mapX & 0x3f];
                final int texel = colors[mapY & 0x3f] * 32 + texX;
                buffer[pos] = floor[texel];
                if (light < 32) {
                    final int pixel = buffer[pos];
                    buffer[pos] = ((pixel & 0xff0000) * light >> 5 & 0xff0000) + ((pixel & 0xff00) * light >> 5 & 0xff00)
                            + ((pixel & 0xff) * light >> 5 & 0xff);
                }
                // mirror the row onto the ceiling when standing at the reference level
                if (canMove && eyeLevel == lastFrame && mirrorPos >= lineStride) {
                    buffer[mirrorPos -= lineStride] = ceiling[texel];
                    if (light < 32) {
                        final int pixel = buffer[mirrorPos];
                        buffer[mirrorPos] = ((pixel & 0xff0000) * light >> 5 & 0xff0000) + ((pixel & 0xff00) * light >> 5 & 0xff00)
                                + ((pixel & 0xff) * light >> 5 & 0xff);
                    }
                }
            }
            return;
        }
    }

    private static final void drawSpans(final int[] buffer, final int eyeLevel, int endIndex, final int rowOffset, final int xLimit, final int palIndex, final int stepD, final int phase, final int horizon, final int toneB) {
        // Unlike drawTexturedBand, this clamp includes rowOffset.
        final int area = viewHeight * lineStride + rowOffset;
        if (endIndex > area) {
            endIndex = area;
        }
        final int[] background = cacheIds;
        final int wrapAt = paletteLength - cycleLength;
        if (!canMove) {
            final int limit = endIndex + lineStride;
            if (!striped) {
                // renderMode above 2 writes each value to two neighbouring pixels.
                final boolean doubled = renderMode > 2;
                final int stride = lineStride;
                final int fill = colorKey;
                int pos = rowOffset - stride;
                while ((pos += stride) < limit) {
                    buffer[pos] = fill;
                    if (doubled) {
                        buffer[pos + 1] = buffer[pos];
                    }
                }
                return;
            }
            final boolean doubled = renderMode > 2;
            final int stride = lineStride;
            int start;
            // reduce the phase to one cycle
            for (start = phase; start >= cycleLength; start -= cycleLength) {
            }
            // Starts one cycle early because the loop adds cycleLength before each read. It wraps
            // as in drawTexturedBand.
            int index = start - cycleLength;
            int pos = rowOffset - stride;
            while ((pos += stride) < limit) {
                buffer[pos] = background[index += cycleLength];
                if (doubled) {
                    buffer[pos + 1] = buffer[pos];
                }
                if (index >= wrapAt) {
                    index -= cycleLength;
                }
            }
            return;
        }
        int unusedCount = 0;
        // renderMode above 1 selects drawFloorSpansUnchecked. Otherwise drawFloorSpans is used.
        if (renderMode > 1) {
            drawFloorSpansUnchecked(rowOffset, horizon, phase, xLimit, palIndex, stepD, toneB, endIndex);
        } else {
            drawFloorSpans(rowOffset, horizon, phase, xLimit, palIndex, stepD, toneB, endIndex);
        }
    }
}
