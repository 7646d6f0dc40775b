import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;

/**
 * Renderer state lives in static fields. The frame buffer pix is indexed as y * bufH + column, so
 * bufH is the length of one row and bufH * viewHeight is the buffer size.
 */
public class GameCanvas
extends FullCanvas implements Runnable {
    static short[][] _pats;
    static int[] invT;
    static short[][] spriteInfo;
    Font font;
    static int gammaOverride;
    static int iy;
    static int layerCount;
    static int scaleShift;
    static int nivGamma;
    static int savedNivGamma;
    static boolean distanceShading;
    static int shadeFactor;
    static short[] shadeTable;
    static int pWorld;
    static boolean clipEnabled;
    static byte[][] map2;
    static byte[][] mapT;
    static int[][] hier;
    static byte[][] map;
    static short[][] cellBlocks;
    static int viewHeight;
    static int bufH;
    static int[] pix;
    int actualVariation;
    static int[][] palL;
    static int[] rowDistance;
    static int[][] palR;
    static byte[][] pixL;
    static boolean enhanceSprites;
    static int maxX;
    static int maxY;

    // Draws the stacked blocks of a cell towards the top, then the floor of the topmost block.
    private static final void drawFloorLeft(int column, int baseHeight, int wallHeight, int scale, int cell, int tileX, int tileY, int texX, int dirX, int dirY, int distScale, int clipEnd, int clipStart) {
        // A shade below 32 scales each channel by shade/32 when a pixel is written. At 32 or more,
        // colors are written unchanged.
        int shade = GameCanvas.shadeForHeight(wallHeight);
        int[] texCoord = GameCanvas.invT;
        int[] dots = GameCanvas.pix;
        int[][] textures = GameCanvas.palL;
        short[][] scaleTables = GameCanvas._pats;
        int viewX = GameCanvas.hier[1][pWorld];
        int viewY = GameCanvas.hier[2][pWorld];
        int eyeHeight = GameCanvas.hier[8][pWorld] + iy;
        // The shift is 6 + scaleShift because + binds tighter than >>. A higher eye height moves
        // top further down the screen.
        int top = (viewHeight >> 1) - wallHeight + (scale * eyeHeight >> 6 + scaleShift);
        int segment = wallHeight;
        // Clamped so that scaleTables[segment] stays in range.
        if (segment >= _pats.length) {
            segment = _pats.length - 1;
        }
        int y = top - (scale * baseHeight >> 6 + scaleShift);
        int firstY = y;
        int bottom = y + wallHeight;
        int pad = 0;
        int u = texCoord[texX];
        short block = 0;
        int layer;
        // Blocks are stacked upwards one layer at a time. The first empty layer ends the stack, so
        // layers above a gap are never drawn.
        for (layer = 0; layer < layerCount; layer++) {
            int skip = 0;
            block = GameCanvas.cellBlocks[cell][layer];
            if (block == 0) {
                break;
            }
            // Rows cut off at the top edge are counted in skip so the texture stays aligned with
            // the visible part.
            if (y < 0) {
                skip = -y;
                wallHeight -= skip;
                y = 0;
            }
            if (y + wallHeight > viewHeight) {
                wallHeight = viewHeight - y;
            }
            int start = y * bufH + column;
            int end = wallHeight * bufH + start;
            // Rows above clipStart are stepped over one at a time and also counted in skip.
            if (clipEnabled) {
                int stride = bufH;
                int limit = clipStart + stride;
                while (start < limit) {
                    start += stride;
                    skip++;
                }
            }
            if (end > clipEnd) {
                end = clipEnd;
            }
            // Reduces skip to skip mod segment. This needs segment above zero.
            for (; skip >= segment; skip -= segment) {}
            skip--;
            int from = start - bufH;
            if (y < viewHeight) {
                GameCanvas.copyTexturedRow(GameCanvas.pix, textures[block], scaleTables[segment], from, end, skip, u, shade);
            }
            // The next segment is measured from firstY rather than from the previous segment, so
            // rounding does not add up over layers.
            segment = y - firstY + ((layer + 1) * scale >> scaleShift);
            if (segment >= scaleTables.length) {
                segment = scaleTables.length - 1;
            }
            y -= segment;
            wallHeight = segment;
        }
        GameCanvas.drawTileSprites(GameCanvas.pix, cell, bottom, texX, scale, segment, bufH * viewHeight, column, false, clipEnd, clipStart);
        int floorY = y + segment;
        // After the loop, layer - 1 is the topmost drawn block. If layer is 0, block stays 0 and
        // no floor is drawn.
        if (layer > 0) {
            block = GameCanvas.cellBlocks[cell][layer - 1];
        }
        // The top surface can only be seen when its edge lies below the horizon row viewHeight >>
        // 1.
        if (block != 0 && floorY > viewHeight >> 1) {
            int[] texture = textures[block];
            if (floorY >= viewHeight) {
                floorY = viewHeight - 1;
            }
            int row = floorY;
            int pos = floorY * bufH + column;
            int horizon = (viewHeight >> 1) * bufH;
            if (clipEnabled) {
                int stride = bufH;
                int limit = clipEnd + stride;
                while (pos > limit) {
                    pos -= stride;
                    row++;
                }
            }
            if (horizon < clipStart) {
                horizon = clipStart;
            }
            // Eye height above the top surface, with each layer 64 units high.
            int height = eyeHeight - layer * 64 - baseHeight;
            int started = 0;
            int doubled = nivGamma > 2 ? 1 : 0;
            int stride = bufH;
            int size = bufH * viewHeight;
            int cur = pos + bufH;
            // Walks up one row per step until the horizon. Each row is projected to a world point,
            // and only points inside cell (tileX, tileY) are drawn. The first row that leaves the
            // cell after a hit ends the method.
            while ((cur -= stride) > horizon) {
                int dist = rowDistance[--row] * height >> 6;
                // Example: shadeTable[dist] = 16 and shadeFactor = 16 give 16 + 9 = 25, so
                // channels are scaled by 25/32.
                if (distanceShading && dist < shadeTable.length) {
                    shade = (shadeTable[dist] * shadeFactor >> 4) + 9;
                }
                // The product is widened to long so it cannot overflow int before the shift. dirX
                // and dirY are then applied with >> 15.
                int d = (int) ((long) dist * distScale >> 16);
                int worldX = viewX + (dirX * d >> 15);
                int worldY = viewY - (dirY * d >> 15);
                // Cells are 64 units wide. Example: worldX 200 gives cellX 3 and an offset of 8
                // inside the cell.
                int cellX = worldX >> 6;
                int cellY = worldY >> 6;
                if (cellX == tileX && cellY == tileY) {
                    int tu = texCoord[worldX - (cellX << 6)];
                    // The texture index is row * 32 + column, so floor textures are read as 32
                    // texels per row.
                    int texel = texCoord[worldY - (cellY << 6)] * 32 + tu;
                    if (started == 0) {
                        for (; pos < cur; pos -= stride) {
                            if (pos >= 0 && pos < size) {
                                int color = texture[texel];
                                if (shade < 32) {
                                    color = GameCanvas.shadePixel(color, shade);
                                }
                                dots[pos] = color;
                                // When nivGamma > 2, every pixel is also written to the next
                                // index.
                                if (doubled != 0) {
                                    dots[pos + 1] = color;
                                }
                            }
                        }
                    }
                    started = 1;
                    if (cur >= 0 && cur < size) {
                        int color = texture[texel];
                        if (shade < 32) {
                            color = GameCanvas.shadePixel(color, shade);
                        }
                        dots[cur] = color;
                        if (doubled != 0) {
                            dots[cur + 1] = color;
                        }
                    }
                    continue;
                }
                if (started != 0) {
                    return;
                }
            }
        }
    }

    // Draws the stacked blocks of a cell towards the bottom, then the ceiling of the lowest block.
    private static final void drawFloorRight(int column, int baseHeight, int wallHeight, int scale, int cell, int tileX, int tileY, int texX, int dirX, int dirY, int distScale, int clipEnd, int clipStart) {
        int shade = GameCanvas.shadeForHeight(wallHeight);
        int[] texCoord = GameCanvas.invT;
        int[] dots = GameCanvas.pix;
        int[][] textures = GameCanvas.palL;
        short[][] scaleTables = GameCanvas._pats;
        int viewX = GameCanvas.hier[1][pWorld];
        int viewY = GameCanvas.hier[2][pWorld];
        int eyeHeight = GameCanvas.hier[8][pWorld] + iy;
        int horizonBase = (viewHeight >> 1) + (scale * eyeHeight >> 6 + scaleShift);
        // Screen height of all layerCount layers. The stack is placed so that it ends at baseY.
        int stackHeight = scale * layerCount >> scaleShift;
        int segment = wallHeight;
        if (segment >= _pats.length) {
            segment = _pats.length - 1;
        }
        int baseY = horizonBase - (scale * baseHeight >> 6 + scaleShift);
        int pad = 0;
        int u = texCoord[texX];
        int y = baseY - stackHeight + wallHeight;
        int lastRow = viewHeight - 1;
        short block = 0;
        int layer;
        // Mirrors drawFloorLeft: blocks go from the top layer downwards, and the first empty layer
        // ends the stack.
        for (layer = layerCount - 1; layer >= 0; layer--) {
            int skip = 0;
            block = GameCanvas.cellBlocks[cell][layer];
            if (block == 0) {
                break;
            }
            // Rows below the last screen row are counted in skip so the texture stays aligned.
            if (y > lastRow) {
                skip = y - lastRow;
                wallHeight -= skip;
                y = lastRow;
            }
            // Keeps end no more than one row above row 0.
            if (y - wallHeight < -1) {
                wallHeight = y + 1;
            }
            int start = y * bufH + column;
            int end = -wallHeight * bufH + start;
            if (clipEnabled) {
                int stride = bufH;
                int limit = clipEnd + stride;
                while (start > limit) {
                    start -= stride;
                    skip++;
                }
            }
            if (end < clipStart) {
                end = clipStart;
            }
            for (; skip >= segment; skip -= segment) {}
            // Rows left in the current scale period after skipping.
            int remaining = segment - skip;
            int from = start + bufH;
            if (y >= 0) {
                GameCanvas.copyTexturedRowReverse(GameCanvas.pix, textures[block], scaleTables[segment], from, end, remaining, u, shade);
            }
            segment = horizonBase - ((layer - 1) * scale >> scaleShift) - y;
            if (segment >= scaleTables.length) {
                segment = scaleTables.length - 1;
            }
            y += segment;
            wallHeight = segment;
        }
        int ceilingY = y - segment;
        // After the loop, layer + 1 is the lowest drawn block. If the top layer was empty, block
        // stays 0 and no ceiling is drawn.
        if (layer < layerCount - 1) {
            block = GameCanvas.cellBlocks[cell][++layer];
        }
        if (block != 0 && ceilingY < viewHeight >> 1) {
            int[] texture = textures[block];
            if (ceilingY < 0) {
                ceilingY = 0;
            }
            // Mirrors ceilingY about the horizon, so rowDistance is read as it would be for the
            // matching floor row.
            int row = (viewHeight >> 1) - ceilingY + (viewHeight >> 1);
            int pos = ceilingY * bufH + column;
            int horizon = (viewHeight >> 1) * bufH;
            if (clipEnabled) {
                int stride = bufH;
                int limit = clipStart + stride;
                while (pos < limit) {
                    pos += stride;
                    row++;
                }
            }
            if (horizon > clipEnd) {
                horizon = clipEnd;
            }
            // Height of the ceiling surface above the eye.
            int height = 64 * layer + baseHeight - eyeHeight;
            int started = 0;
            int doubled = nivGamma > 2 ? 1 : 0;
            int stride = bufH;
            int size = bufH * viewHeight;
            int cur = pos - bufH;
            while ((cur += stride) < horizon) {
                int dist = rowDistance[--row] * height >> 6;
                if (distanceShading && dist < shadeTable.length) {
                    shade = (shadeTable[dist] * shadeFactor >> 4) + 9;
                }
                int d = (int) ((long) dist * distScale >> 16);
                int worldX = viewX + (dirX * d >> 15);
                int worldY = viewY - (dirY * d >> 15);
                int cellX = worldX >> 6;
                int cellY = worldY >> 6;
                if (cellX == tileX && cellY == tileY) {
                    int tu = texCoord[worldX - (cellX << 6)];
                    int texel = texCoord[worldY - (cellY << 6)] * 32 + tu;
                    // On the first hit, rows from the ceiling edge down to the hit are filled with
                    // the hit's color.
                    if (started == 0) {
                        for (; pos < cur; pos += stride) {
                            if (pos >= 0 && pos < size) {
                                int color = texture[texel];
                                if (shade < 32) {
                                    color = GameCanvas.shadePixel(color, shade);
                                }
                                dots[pos] = color;
                                if (doubled != 0) {
                                    dots[pos + 1] = color;
                                }
                            }
                        }
                    }
                    started = 1;
                    if (cur >= 0 && cur < size) {
                        int color = texture[texel];
                        if (shade < 32) {
                            color = GameCanvas.shadePixel(color, shade);
                        }
                        dots[cur] = color;
                        if (doubled != 0) {
                            dots[cur + 1] = color;
                        }
                    }
                    continue;
                }
                if (started != 0) {
                    return;
                }
            }
        }
    }

    // Draws a flat sprite lying on the floor of a cell.
    private static final void drawSpriteSlice(int column, int baseHeight, int spriteHeight, int scale, int sprite, int tileX, int tileY, int texX, int dirX, int dirY, int distScale, int clipEnd, int clipStart) {
        int shade = GameCanvas.shadeForHeight(spriteHeight);
        int[] dots = GameCanvas.pix;
        int viewX = GameCanvas.hier[1][pWorld];
        int viewY = GameCanvas.hier[2][pWorld];
        // Sprites 54 and 55 are not drawn while enhanceSprites is set.
        if (sprite != 54 && sprite != 55 || !enhanceSprites) {
            if (GameCanvas.spriteInfo[sprite] != null && GameCanvas.pixL[sprite] != null) {
                // With enhanceSprites, flag 4 switches to the next sprite index and flag 0x10 to
                // the previous one.
                if (enhanceSprites) {
                    if ((GameCanvas.spriteInfo[sprite][8] & 4) != 0) {
                        ++sprite;
                    } else if ((GameCanvas.spriteInfo[sprite][8] & 0x10) != 0) {
                        --sprite;
                    }
                }
                // Checked again because the switched index may have no data.
                if (GameCanvas.spriteInfo[sprite] != null && GameCanvas.pixL[sprite] != null) {
                    // Flag 8 forces shade 32, so the sprite is drawn unshaded and distance shading
                    // is skipped.
                    if ((GameCanvas.spriteInfo[sprite][8] & 8) != 0) {
                        shade = 32;
                    }
                    int eyeHeight = GameCanvas.hier[8][pWorld] + iy;
                    int top = (viewHeight >> 1) - spriteHeight + (scale * eyeHeight >> 6 + scaleShift);
                    int height = spriteHeight;
                    int y = top - (scale * baseHeight >> 6 + scaleShift);
                    int firstY = y;
                    int pad = 0;
                    int floorY = y + height;
                    // Sprite index 0 is never drawn.
                    if (sprite != 0 && floorY > viewHeight >> 1) {
                        byte[] texture = GameCanvas.pixL[sprite];
                        int[] palette = GameCanvas.palR[sprite];
                        short[] info = GameCanvas.spriteInfo[sprite];
                        // 16.16 ratio of texture size to world size. Example: info[2] = 32 and
                        // info[4] = 64 give 32768, which is half a texel per world unit.
                        int scaleX = 65536 * info[2] / info[4];
                        int scaleY = 65536 * info[3] / info[5];
                        if (floorY >= viewHeight) {
                            floorY = viewHeight - 1;
                        }
                        int row = floorY;
                        int pos = floorY * bufH + column;
                        int horizon = (viewHeight >> 1) * bufH;
                        int relHeight = eyeHeight - baseHeight;
                        int started = 0;
                        int doubled = nivGamma > 2 ? 1 : 0;
                        int stride = bufH;
                        int size = bufH * viewHeight;
                        int cur = pos + bufH;
                        while ((cur -= stride) > horizon) {
                            int dist = rowDistance[--row] * relHeight >> 6;
                            if (distanceShading && dist < shadeTable.length && (GameCanvas.spriteInfo[sprite][8] & 8) == 0) {
                                shade = (shadeTable[dist] * shadeFactor >> 4) + 9;
                            }
                            int d = (int) ((long) dist * distScale >> 16);
                            int worldX = viewX + (dirX * d >> 15);
                            int worldY = viewY - (dirY * d >> 15);
                            int cellX = worldX >> 6;
                            int cellY = worldY >> 6;
                            if (cellX == tileX && cellY == tileY) {
                                started = 1;
                                // Offsets are taken from the cell centre, in the range -32 to 31.
                                // Adding half the texture size maps the centre to the middle
                                // texel. Example: dx = 0 with width 32 gives px 16.
                                int dx = worldX - (cellX << 6);
                                int dy = worldY - (cellY << 6);
                                dx -= 32;
                                dy -= 32;
                                int sx = dx * scaleX >> 16;
                                int sy = dy * scaleY >> 16;
                                int px = sx + (info[2] >> 1);
                                int py = sy + (info[3] >> 1);
                                // Clip bounds are exclusive at both ends.
                                if (px >= 0 && px < info[2] && py >= 0 && py < info[3] && cur >= 0 && cur < size
                                        && cur > clipStart && cur < clipEnd) {
                                    int color = palette[texture[py * info[2] + px]];
                                    // Palette value 0 is transparent and leaves the pixel as it
                                    // is.
                                    if (color != 0) {
                                        if (shade < 32) {
                                            color = GameCanvas.shadePixel(color, shade);
                                        }
                                        dots[cur] = color;
                                        if (doubled != 0) {
                                            dots[cur + 1] = color;
                                        }
                                    }
                                }
                                continue;
                            }
                            if (started != 0) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one texture column of an upright sprite, aligned to the bottom of spriteHeight and
     * written downwards.
     */
    private static final void drawSpriteLeft(int column, int baseHeight, int spriteHeight, int scale, int cell, int offset, int sprite, int clipEnd, int clipStart) {
        int shade = GameCanvas.shadeForHeight(spriteHeight);
        int eyeHeight = GameCanvas.hier[8][pWorld] + iy;
        int pad = 0;
        if (GameCanvas.spriteInfo[sprite] != null && GameCanvas.pixL[sprite] != null) {
            if (enhanceSprites) {
                if ((GameCanvas.spriteInfo[sprite][8] & 4) != 0) {
                    ++sprite;
                } else if ((GameCanvas.spriteInfo[sprite][8] & 0x10) != 0) {
                    --sprite;
                }
            }
            if ((GameCanvas.spriteInfo[sprite][8] & 8) != 0) {
                shade = 32;
            }
            // Converts offset from the centre into a texture column, rounded by adding info[4] / 2
            // before dividing. Example: offset 10, info[2] = 32 and info[4] = 64 give (320 + 32) /
            // 64 + 16 = 21.
            int px = (offset * GameCanvas.spriteInfo[sprite][2] + (GameCanvas.spriteInfo[sprite][4] >> 1)) / GameCanvas.spriteInfo[sprite][4] + (GameCanvas.spriteInfo[sprite][2] >> 1);
            if (px >= 0 && px < GameCanvas.spriteInfo[sprite][2]) {
                short pw = GameCanvas.spriteInfo[sprite][2];
                int top = (viewHeight >> 1) - spriteHeight + (scale * eyeHeight >> 6 + scaleShift) - (scale * baseHeight >> 6 + scaleShift);
                int rowOffset = 0;
                int u = px;
                int skip = 0;
                // info[5] is the sprite height in 64ths of spriteHeight. Example: spriteHeight 80
                // and info[5] = 32 give 40 rows.
                int drawHeight = spriteHeight * GameCanvas.spriteInfo[sprite][5] >> 6;
                int y = top + (spriteHeight - drawHeight);
                int visible = drawHeight;
                if (y + visible > viewHeight) {
                    visible = viewHeight - y;
                }
                if (y < 0) {
                    skip = -y;
                    visible -= skip;
                    y = 0;
                }
                int start = y * bufH + column;
                int end = visible * bufH + start;
                int stride = bufH;
                // Clipping to clipStart is always applied here, unlike the floor and wall code.
                int limit = clipStart + stride;
                while (start < limit) {
                    start += stride;
                    skip++;
                }
                if (end > clipEnd) {
                    end = clipEnd;
                }
                skip--;
                int from = start - bufH;
                if (y < viewHeight) {
                    GameCanvas.copyScaledIndexedRow(GameCanvas.pix, GameCanvas.pixL[sprite], GameCanvas.palR[sprite], from, end, skip, u, pw, shade, drawHeight, GameCanvas.spriteInfo[sprite][3]);
                }
            }
        }
    }

    /**
     * Mirrors drawSpriteLeft: the column starts at the bottom row y and is written upwards,
     * clipped to clipEnd.
     */
    private static final void drawSpriteRight(int column, int baseHeight, int spriteHeight, int scale, int cell, int offset, int sprite, int clipEnd, int clipStart) {
        int shade = GameCanvas.shadeForHeight(spriteHeight);
        int eyeHeight = GameCanvas.hier[8][pWorld] + iy;
        int lastRow = viewHeight - 1;
        int pad = 0;
        if (GameCanvas.spriteInfo[sprite] != null && GameCanvas.pixL[sprite] != null) {
            if (enhanceSprites) {
                if ((GameCanvas.spriteInfo[sprite][8] & 4) != 0) {
                    ++sprite;
                } else if ((GameCanvas.spriteInfo[sprite][8] & 0x10) != 0) {
                    --sprite;
                }
            }
            if ((GameCanvas.spriteInfo[sprite][8] & 8) != 0) {
                shade = 32;
            }
            int px = (offset * GameCanvas.spriteInfo[sprite][2] + (GameCanvas.spriteInfo[sprite][4] >> 1)) / GameCanvas.spriteInfo[sprite][4] + (GameCanvas.spriteInfo[sprite][2] >> 1);
            if (px >= 0 && px < GameCanvas.spriteInfo[sprite][2]) {
                short pw = GameCanvas.spriteInfo[sprite][2];
                int bottom = (viewHeight >> 1) + (scale * eyeHeight >> 6 + scaleShift) - (scale * baseHeight >> 6 + scaleShift) - (scale * layerCount >> scaleShift) + spriteHeight;
                int rowOffset = 0;
                int u = px;
                int skip = 0;
                int drawHeight = spriteHeight * GameCanvas.spriteInfo[sprite][5] >> 6;
                int y = bottom - (spriteHeight - drawHeight);
                int visible = drawHeight;
                if (y > lastRow) {
                    skip = y - lastRow;
                    visible -= skip;
                    y = lastRow;
                }
                if (y - visible < -1) {
                    visible = y + 1;
                }
                int start = y * bufH + column;
                int end = -visible * bufH + start;
                int stride = bufH;
                int limit = clipEnd + stride;
                while (start > limit) {
                    start -= stride;
                    skip++;
                }
                if (end < clipStart) {
                    end = clipStart;
                }
                skip--;
                int from = start + bufH;
                GameCanvas.copyScaledIndexedRowReverse(GameCanvas.pix, GameCanvas.pixL[sprite], GameCanvas.palR[sprite], from, end, skip, u, pw, shade, drawHeight, GameCanvas.spriteInfo[sprite][3]);
            }
        }
    }

    /**
     * Does nothing unless an override is active, so repeated calls are harmless.
     */
    private static final void restoreLightLevel() {
        if (GameCanvas.gammaOverride > 0) {
            GameCanvas.nivGamma = GameCanvas.savedNivGamma;
            GameCanvas.gammaOverride = 0;
        }
    }

    /**
     * Coordinates are checked inclusively against maxX and maxY. In both map2 and mapT, value 49
     * becomes 50, and in map, 38 or 39 becomes 40.
     */
    private final void markTile(int x, int y) {
        if (x < 0 || x > GameCanvas.maxX || y < 0 || y > GameCanvas.maxY) {
            return;
        }
        byte[][] layers = GameCanvas.map2;
        for (int i = 0; i < 2; ++i) {
            if (layers[x][y] == 49) {
                layers[x][y] = 50;
            }
            layers = GameCanvas.mapT;
        }
        if (GameCanvas.map[x][y] != 38 && GameCanvas.map[x][y] != 39) {
            return;
        }
        GameCanvas.map[x][y] = 40;
    }

    /**
     * Scales every pixel strictly between from and to in one column by copy/32. The pixel at from
     * itself is not changed.
     */
    private static final void shadeColumn(int copy, int from, int to) {
        int e = GameCanvas.bufH;
        int[] dots = GameCanvas.pix;
        int pos = from;
        while ((pos += e) < to) {
            int c = dots[pos];
            dots[pos] = ((c & 0xff0000) * copy >> 5 & 0xff0000) + ((c & 0xff00) * copy >> 5 & 0xff00) + ((c & 0xff) * copy >> 5 & 0xff);
        }
    }

    /**
     * Scales each channel by i/32, so i = 32 leaves the color unchanged. Example: red 200 with i =
     * 16 becomes 100. The top byte of the result is always 0.
     */
    private static final int shadePixel(int in, int i) {
        int c = in & 0xffff | (in & 0xff0000) * i >> 5 & 0xff0000;
        int c2 = c & 0xff00ff | (c & 0xff00) * i >> 5 & 0xff00;
        return c2 & 0xffff00 | (c2 & 0xff) * i >> 5 & 0xff;
    }

    /**
     * Same scaling as shadePixel, written back in place. When double2 is set, the next index gets
     * the same color.
     */
    private static final void shadePixelAt(int[] dots, int entry, boolean double2, int cnt) {
        int c = dots[entry];
        int u = ((c & 0xFF0000) * cnt >> 5 & 0xFF0000) + ((c & 0xFF00) * cnt >> 5 & 0xFF00) + ((c & 0xFF) * cnt >> 5 & 0xFF);
        dots[entry] = u;
        if (double2) {
            dots[entry + 1] = u;
        }
    }
}
