import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    int canvasHeight;
    int centerY;
    int canvasWidth = 240;
    int centerX;
    static long depthOffset;
    static String[][] texts;
    static boolean loadAll = true;
    static int bonusPool;
    static boolean lastHitVertical;
    static short[][] spriteInfo;
    static byte detailLevel;
    static byte maxDetailLevel;
    static int solidLimit;
    Image backBuffer;
    Image backgroundImage;
    Image barRight;
    boolean introDone;
    boolean redrawPending;
    int cameraX;
    int barX;
    int cameraY;
    Font font;
    long savedTime;
    static int backgroundColor;
    boolean extraMode;
    static boolean invulnerable;
    static int cellFields;
    static int heightTolerance;
    static boolean shadingDetail;
    static int sheetCount;
    static int levelCount;
    static int consumables;
    static final int DEFAULT_STEP = 6;
    static int playerIndex;
    static boolean heightDetail;
    static byte[][] wallsX;
    static byte[][] wallsY;
    static int[][] doors;
    static byte[][] heightMap;
    static int[][] entities;
    static byte[][] shadeMap;
    static byte[][] occupantMap;
    static byte[][] itemMap;
    static short[][] columnTable;
    static int floorMode;
    boolean panelOpened;
    static byte difficulty;
    int phase;
    int stage;
    long lastPressTime;
    static boolean[] loadedFlags;
    static int[][] spritePalettes;
    static byte[][] paletteData;
    static boolean lowDetail;
    static boolean layeredDetail;
    static boolean baseLayerOnly;
    boolean hasTarget;
    boolean showText;
    static int maxX;
    int viewTop;
    static int maxY;

    /**
     * Does nothing when both palette tables already exist. When loadedFlags is set, only the
     * flagged sheets are read.
     */
    private static final void loadSprites() {
        loadSpriteInfo();
        levelCount = spriteInfo.length;
        if (spritePalettes != null && paletteData != null) {
            return;
        }
        spritePalettes = new int[levelCount][];
        paletteData = new byte[levelCount][];
        for (int sheet = 0; sheet < sheetCount; sheet++) {
            Image image = null;
            byte[] data = null;
            if (loadedFlags == null || loadedFlags[sheet]) {
                try {
                    Thread.sleep(33L);
                    byte[] raw = ResourceLoader.instance.readResource(new StringBuffer().append("/u").append(sheet).append(".png").toString(), -1);
                    // packed sprite data starts with three '&' bytes, anything else is a PNG
                    if (raw[0] == 38 && raw[1] == 38 && raw[2] == 38) {
                        data = raw;
                    } else {
                        image = ResourceLoader.createImage(raw);
                    }
                } catch (Exception e) {}
            }
            if (data != null) {
                rebuildSprites(data, sheet);
            } else {
                buildPalettes(image, sheet);
            }
            for (int sprite = 0; sprite < levelCount; sprite++) {
                if (spriteInfo[sprite][9] == sheet && spritePalettes[sprite] != null) {
                    int used = spritePalettes[sprite].length;
                    // Entry 0 is never tested. If everything after it is 0, used stays the full
                    // length and no trim happens.
                    for (int i = spritePalettes[sprite].length - 1; i > 0; i--) {
                        if (spritePalettes[sprite][i] != 0) {
                            used = i + 1;
                            break;
                        }
                    }
                    // shrink the palette and hand the shorter copy to every sprite sharing it
                    if (used < 128 && used + 2 < spritePalettes[sprite].length) {
                        // Sharing is detected by identity with the old array, so it must be
                        // recorded before that array is replaced.
                        boolean[] shared = new boolean[levelCount];
                        for (int other = 0; other < levelCount; other++) {
                            shared[other] = spriteInfo[other][9] == sheet && spritePalettes[other] != null && spritePalettes[other] == spritePalettes[sprite];
                        }
                        // The trimmed copy keeps one slot past the last non-zero entry. Example:
                        // length 256 with the last non-zero at 40 gives used 41 and 42 entries.
                        int[] trimmed = new int[used + 1];
                        System.arraycopy(spritePalettes[sprite], 0, trimmed, 0, trimmed.length);
                        spritePalettes[sprite] = trimmed;
                        for (int other = 0; other < levelCount; other++) {
                            if (shared[other]) {
                                spritePalettes[other] = trimmed;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Null means every sheet loads. Otherwise sheets 8 and up always load. Sheets below 8 load
     * only if an active entity other than the player, among the first 30, uses them. An entity
     * whose lookup throws is skipped.
     */
    private static final void computeLoadFlags() {
        loadedFlags = null;
        if (!loadAll && spriteInfo != null && entities != null) {
            loadedFlags = new boolean[sheetCount];
            for (int i = 8; i < loadedFlags.length; i++) {
                loadedFlags[i] = true;
            }
            for (int i = 0; i < 30; i++) {
                try {
                    if (entities[0][i] != 0 && i != playerIndex) {
                        short sheet = spriteInfo[entities[6][i]][9];
                        loadedFlags[sheet] = true;
                    }
                } catch (Exception e) {}
            }
            return;
        }
    }

    /**
     * Gives one wall next to the cell a decorated copy: the four straight neighbours at distance 1
     * are tried first, then those at distance 2. It stops after the first copy.
     */
    private static final void spawnNearby(int x, int y, boolean forced) {
        if (forced) {
            return;
        }
        short[][] cells = columnTable;
        for (int radius = 1; radius <= 2; radius++) {
            for (int cy = y - radius; cy <= y + radius; cy++) {
                for (int cx = x - radius; cx <= x + radius; cx++) {
                    // Diagonals and the cell itself are skipped, as are coordinates outside
                    // 0..maxX and 0..maxY.
                    if ((cx != x || cy != y) && (cx == x || cy == y) && (cx >= 0 && cx <= maxX && cy >= 0 && cy <= maxY)) {
                        byte[][] walls;
                        if (cx == x) {
                            walls = wallsX;
                        } else {
                            walls = wallsY;
                        }
                        if (walls[cx][cy] != 0) {
                            int type = walls[cx][cy];
                            if (type < 0) {
                                // Wall bytes are read unsigned, 0..255, so slots at or above 128
                                // still work as indices.
                                type += 256;
                            }
                            // Only solid types whose sprite field is still 0 are copied, so an
                            // already decorated wall is never decorated twice.
                            if (type < solidLimit && (cells[type][cellFields] == 0 || forced)) {
                                // find the first free slot after the last used one
                                int slot;
                                for (slot = solidLimit - 1; cells[slot][0] == 0 && cells[slot][1] == 0 && cells[slot][cellFields - 1] == 0; slot--) {}
                                slot++;
                                // When the last slot below solidLimit is taken the table is full
                                // and nothing is added.
                                if (slot >= solidLimit) {
                                    return;
                                }
                                if (slot < solidLimit) {
                                    for (int field = 0; field < cellFields; field++) {
                                        cells[slot][field] = cells[type][field];
                                    }
                                    int sprite = 35;
                                    if (forced) {
                                        sprite = 37;
                                    } else if (GameMidlet.instance.randomPercent() < 50) {
                                        sprite++;
                                    }
                                    // Sprite 35 or 36 with equal chance. The next field is 48 plus
                                    // that sprite's height.
                                    cells[slot][cellFields] = (short) sprite;
                                    cells[slot][cellFields + 1] = (short) (48 + spriteInfo[sprite][3]);
                                    // Pointing the wall at the new slot leaves the original type
                                    // unchanged for other walls that use it.
                                    walls[cx][cy] = (byte) slot;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Difficulty scaling: the player takes half damage on 0 and 5/4 on 2, while others take 3/2
     * unless difficulty is 2. Examples: 3 to the player on difficulty 0 becomes 1; 8 to an enemy
     * on difficulty 1 becomes 12. Every hit deals at least 1. The heavy-hit callback sees the
     * unscaled value.
     */
    private static final void applyDamage(int target, int damage) {
        if (target == playerIndex && damage > 2) {
            GameMidlet.instance.onHeavyHit();
        }
        if (target == playerIndex) {
            if (difficulty == 0) {
                damage >>= 1;
            }
            if (difficulty == 2) {
                damage = 5 * damage >> 2;
            }
        } else if (difficulty != 2) {
            damage = 3 * damage >> 1;
        }
        if (damage < 1) {
            damage = 1;
        }
        // While invulnerable the player loses no health, and each hit adds one to consumables
        // instead.
        if (target == playerIndex && invulnerable) {
            consumables++;
            return;
        }
        if (target == playerIndex && bonusPool > 0) {
            // The pool absorbs about three quarters of the hit, between 1 and the pool size, and
            // health is spared two thirds of that. Example: damage 8 with pool 10 absorbs 6,
            // leaving pool 4 and damage 8 - 4 = 4.
            int absorbed = damage * 3 + 2 >> 2;
            if (absorbed > bonusPool) {
                absorbed = bonusPool;
            }
            if (absorbed < 1) {
                absorbed = 1;
            }
            bonusPool -= absorbed;
            damage -= (absorbed * 2 + 1) / 3;
            if (damage < 1) {
                damage = 1;
            }
        }
        entities[12][target] -= damage;
    }

    /**
     * The detail level wraps, so stepping below 0 gives the maximum and stepping above the maximum
     * gives 0.
     */
    private static final void updateFlags() {
        if (detailLevel < 0) {
            detailLevel = maxDetailLevel;
        }
        if (detailLevel > maxDetailLevel) {
            detailLevel = 0;
        }
        baseLayerOnly = floorMode == 0;
        lowDetail = detailLevel >= 1;
        layeredDetail = detailLevel >= 1 && !baseLayerOnly;
        heightDetail = detailLevel >= 2 && heightMap != null && shadeMap != null;
        shadingDetail = detailLevel >= 1;
    }

    /**
     * Works out one ray's wall hit on the 64-unit grid and returns {wall texture index, texture
     * column 0..63, height, depth, shade, scaled distance}. A wall index of 0 means nothing was
     * hit. In that case depth and shade come back as passed in and out is not touched.
     */
    private static final int[] computeHit(boolean vertical, int rayX, int column, int angle, int rayY, int cellX, int cellY, int signY, int signX, long distance,
            int[] out, int depth, int shade, int stepX, int stepY, int dirCos, int dirSin) {
        byte height = 0;
        int wall;
        int texX;
        if (!vertical) {
            wall = wallsX[cellX][cellY];
            texX = rayX - (cellX << 6);
            if (signX > 0) {
                texX = 64 - texX - 1;
            }
        } else {
            wall = wallsY[cellX][cellY];
            texX = rayY - (cellY << 6);
            if (signY < 0) {
                texX = 64 - texX - 1;
            }
        }
        if (wall < 0) {
            wall += 256;
        }
        boolean hitVertical = vertical;
        // on a cell corner keep the orientation of the previous hit
        if ((texX == 0 || texX == 63) && vertical != lastHitVertical && wall < solidLimit) {
            texX = 64 - texX - 1;
            hitVertical = !vertical;
            if (vertical) {
                wall = wallsX[cellX][cellY];
            } else {
                wall = wallsY[cellX][cellY];
            }
            if (wall < 0) {
                wall += 256;
            }
        }
        // Only solid walls update lastHitVertical, so doors never change which side later corner
        // hits keep.
        if (wall < solidLimit) {
            lastHitVertical = hitVertical;
        }
        int origTexX = texX;
        int doorFlag = 0;
        // Wall codes at or above solidLimit are doors. Subtracting solidLimit gives the texture
        // index.
        if (wall >= solidLimit) {
            wall -= solidLimit;
            doorFlag = 1;
        }
        long extra = 0L;
        if (doorFlag != 0) {
            int dx = 0;
            int dy = 0;
            if (!vertical) {
                dx++;
            } else {
                dy++;
            }
            // The door slides along the struck face only when this equals vertical. Otherwise the
            // ray is treated as meeting the panel's edge further down.
            boolean doorSide = vertical ^ wallsX[cellX + dx][cellY + dy] == 0;
            // The shift is the door's open amount, which is 0 when no door list entry matches the
            // cell. It is mirrored for the ray's direction, and again when the neighbouring cell
            // on the low side also holds a door code.
            int doorOffset = findPieceAt(cellX, cellY)[1];
            if (!vertical) {
                if (signX < 0) {
                    doorOffset = -doorOffset;
                }
                if (cellX > 0 && unsignedByte(wallsX[cellX - 1][cellY]) >= solidLimit) {
                    doorOffset = -doorOffset;
                }
            } else {
                if (signY < 0) {
                    doorOffset = -doorOffset;
                }
                if (cellY < maxY && unsignedByte(wallsX[cellX][cellY + 1]) >= solidLimit) {
                    doorOffset = -doorOffset;
                }
            }
            int overshoot = doorOffset;
            if (vertical == doorSide) {
                texX -= doorOffset;
                // Sliding past either edge leaves a gap, so wall 0 lets the ray continue. The
                // orientation flips unless the direction component has magnitude exactly 32768.
                // Overshoot records how far the ray went past the edge.
                if (texX < 0) {
                    texX = 0;
                    wall = 0;
                    int turn = 0;
                    if (!vertical) {
                        int absDir = dirCos;
                        if (absDir < 0) {
                            absDir = -absDir;
                        }
                        if (absDir != 32768) {
                            turn = 1;
                        }
                    } else {
                        int absDir = dirSin;
                        if (absDir < 0) {
                            absDir = -absDir;
                        }
                        if (absDir != 32768) {
                            turn = 1;
                        }
                    }
                    if (turn != 0) {
                        vertical = !vertical;
                    }
                    overshoot = doorOffset - origTexX;
                    origTexX = 63;
                }
                if (texX >= 64) {
                    overshoot = texX - 64 + 1;
                    texX = 63;
                    int turn = 0;
                    if (!vertical) {
                        int absDir = dirCos;
                        if (absDir < 0) {
                            absDir = -absDir;
                        }
                        if (absDir != 32768) {
                            turn = 1;
                        }
                    } else {
                        int absDir = dirSin;
                        if (absDir < 0) {
                            absDir = -absDir;
                        }
                        if (absDir != 32768) {
                            turn = 1;
                        }
                    }
                    if (turn != 0) {
                        vertical = !vertical;
                    }
                    origTexX = 0;
                    wall = 0;
                }
            }
            if (vertical != doorSide) {
                if (!vertical) {
                    wall = wallsX[cellX][cellY];
                } else {
                    wall = wallsY[cellX][cellY];
                }
                if (wall < 0) {
                    wall += 256;
                }
                if (wall >= solidLimit) {
                    wall -= solidLimit;
                }
                // Overshoot times the step gives extra ray length, which is added to the distance.
                // Its product with the other direction component, shifted right by 31, moves the
                // texture column. Columns outside 0..63 count as no hit.
                int base = origTexX;
                int origin = 0;
                int shift = 31;
                if (!vertical) {
                    extra = (long) overshoot * stepX;
                    long product = extra * dirSin;
                    int delta;
                    if (product > 0L) {
                        delta = (int) (origin + (product >> shift));
                    } else {
                        delta = (int) (origin - (-product >> shift));
                    }
                    if (extra < 0L) {
                        extra = -extra;
                    }
                    if (overshoot < 0) {
                        delta = -delta;
                    }
                    texX = base + delta;
                } else {
                    extra = (long) overshoot * stepY;
                    long product = extra * dirCos;
                    int delta;
                    if (product > 0L) {
                        delta = (int) (origin + (product >> shift));
                    } else {
                        delta = (int) (origin - (-product >> shift));
                    }
                    if (extra < 0L) {
                        extra = -extra;
                    }
                    if (overshoot < 0) {
                        delta = -delta;
                    }
                    texX = base - delta;
                }
                if (texX < 0) {
                    texX = 0;
                    wall = 0;
                }
                if (texX > 63) {
                    texX = 63;
                    wall = 0;
                }
            }
        }
        int scaledDistance = 0;
        if (wall != 0) {
            if (heightDetail) {
                height = heightMap[cellX][cellY];
            }
            out[0] = Integer.MAX_VALUE;
            // Fixed-point scaling: depth is (distance + extra + depthOffset) >> 13, shade is depth
            // / 8 rounded, and scaled distance is (distance + extra) >> 12. Example: distance
            // 81920 with extra and depthOffset 0 gives depth 10, shade 1 and scaled distance 20.
            depth = (int) (distance + extra + depthOffset >> 13);
            shade = depth + 4 >> 3;
            scaledDistance = (int) (distance + extra >> 12);
        }
        return new int[]{wall, texX, height, depth, shade, scaledDistance};
    }

    /**
     * Linear scan that stops at the end of the door list or at the first null entry. Either end
     * cell of a door matches. Returns {index or -1, open amount, speed}, with 0s when nothing is
     * found.
     */
    private static final int[] findPieceAt(int x, int y) {
        int found = -1;
        int[][] doorList = doors;
        int index = -1;
        while (true) {
            index++;
            if (index >= doorList.length || doorList[index] == null) {
                break;
            }
            if (doorList[index][1] == x && doorList[index][2] == y) {
                found = index;
                break;
            }
            if (doorList[index][3] == x && doorList[index][4] == y) {
                found = index;
                break;
            }
        }
        int open = 0;
        int speed = 0;
        if (found >= 0) {
            open = doorList[found][5];
            speed = doorList[found][6];
        }
        return new int[]{found, open, speed};
    }

    /**
     * Moves every door by its speed each tick and clamps it to its range. With step 8, a door goes
     * from 0 to 63 in 8 ticks, the last one clamped.
     */
    private static final void advanceMovers(boolean reset) {
        int[][] doorList = doors;
        int playerX = entities[1][playerIndex] >> 6;
        int playerY = entities[2][playerIndex] >> 6;
        int playerZ = entities[8][playerIndex];
        boolean heightSensitive = usesHeightAt(playerX, playerY);
        int range = 2;
        int step = 8;
        if (step < 1) {
            step = 1;
        }
        byte floorHeight = 0;
        int index = -1;
        while (true) {
            index++;
            if (index >= doorList.length || doorList[index] == null) {
                return;
            }
            int x1 = doorList[index][1];
            int y1 = doorList[index][2];
            int x2 = doorList[index][3];
            int y2 = doorList[index][4];
            byte blockerA = 0;
            if (x1 >= 0) {
                blockerA = occupantMap[x1][y1];
                if (blockerA == 0 && itemMap != null) {
                    blockerA = itemMap[x1][y1];
                }
                if (heightMap != null) {
                    floorHeight = heightMap[x1][y1];
                }
            }
            byte blockerB = 0;
            if (x2 >= 0) {
                blockerB = occupantMap[x2][y2];
                if (blockerB == 0 && itemMap != null) {
                    blockerB = itemMap[x2][y2];
                }
                // When both end cells exist, the second cell's height is the one compared with the
                // player's height.
                if (heightMap != null) {
                    floorHeight = heightMap[x2][y2];
                }
            }
            // Player distance is the larger axis gap, measured only to the first end cell. The
            // door opens within 2 cells.
            int distX = x1 - playerX;
            if (distX < 0) {
                distX = -distX;
            }
            int distY = y1 - playerY;
            if (distY < 0) {
                distY = -distY;
            }
            if (distX < distY) {
                distX = distY;
            }
            int minOpen = 0;
            int maxOpen = 63;
            // Doors with field 8 set wander between 16 and 36 on their own. When stopped, each
            // tick has a 30% chance to start them, in either direction.
            if (doorList[index][8] != 0) {
                minOpen = 16;
                maxOpen = 36;
                if (doorList[index][6] == 0 && GameMidlet.instance.randomPercent() < 30) {
                    if (GameMidlet.instance.randomPercent() < 50) {
                        doorList[index][6] = step;
                    } else {
                        doorList[index][6] = -step;
                    }
                }
            }
            if (doorList[index][6] == 0) {
                if (distX <= range && (!heightDetail || heightMap == null || !heightSensitive || Math.abs(floorHeight - playerZ) <= heightTolerance)) {
                    doorList[index][6] = step;
                } else {
                    doorList[index][6] = -step;
                }
            }
            // something standing in the doorway keeps it opening
            if (blockerA > 0 || blockerB > 0) {
                doorList[index][6] = step;
            }
            int previous = doorList[index][5];
            if (reset) {
                previous = -1;
            }
            // Reaching either limit zeroes the speed, so an ordinary door picks its direction
            // again on the next tick.
            doorList[index][5] += doorList[index][6];
            if (doorList[index][5] < minOpen) {
                doorList[index][5] = minOpen;
                doorList[index][6] = 0;
            }
            if (doorList[index][5] > maxOpen) {
                doorList[index][5] = maxOpen;
                doorList[index][6] = 0;
            }
            if (doorList[index][5] != previous && (doorList[index][5] != 0 && doorList[index][5] == 63)) {}
        }
    }

    /**
     * Turns the entity into a 64x64 splatted copy of its sprite, stored in sprite slot length - 2.
     * Every call overwrites that same slot. Health is zeroed first, so it stays 0 even if
     * something later throws.
     */
    private static final void spawnUnit(int index, boolean bloody) {
        try {
            entities[12][index] = 0;
            int sprite = entities[6][index];
            int target = spriteInfo.length - 2;
            short width = spriteInfo[sprite][2];
            short height = spriteInfo[sprite][3];
            short fullWidth = spriteInfo[sprite][4];
            short fullHeight = spriteInfo[sprite][5];
            int valid = width > 0 && height > 0 && fullWidth > 0 && fullHeight > 0 && paletteData[sprite] != null && spritePalettes[sprite] != null ? 1 : 0;
            short newWidth = 64;
            short newHeight = 64;
            int frameWidth = 64;
            int frameHeight = 64;
            if (valid != 0) {
                // Scales to the 64-unit frame. Example: width 20 of full width 40 gives 32.
                newWidth = (short) (frameWidth * width / fullWidth);
                newHeight = (short) (frameHeight * height / fullHeight);
            }
            spriteInfo[target][2] = newWidth;
            spriteInfo[target][3] = newHeight;
            spriteInfo[target][4] = (short) frameWidth;
            spriteInfo[target][5] = (short) frameHeight;
            paletteData[target] = null;
            paletteData[target] = new byte[newWidth * newHeight];
            spritePalettes[target] = new int[128];
            byte[] pixels = paletteData[target];
            byte[] source = paletteData[sprite];
            if (valid != 0) {
                // The target palette has 128 entries, and its last entry is always replaced by the
                // splat colour below.
                System.arraycopy(spritePalettes[sprite], 0, spritePalettes[target], 0, spritePalettes[sprite].length);
                int offsetX = newWidth - width >> 1;
                int offsetY = newHeight - height >> 1;
                int sourceIndex = 0;
                for (int outer = 0; outer < width; outer++) {
                    for (int inner = 0; inner < height; inner++) {
                        pixels[(outer + offsetY) * newWidth + inner + offsetX] = source[sourceIndex];
                        sourceIndex++;
                    }
                }
            }
            int color = 11316396;
            if (bloody) {
                color = 16711680;
            }
            int argb = color | 0xff000000;
            int lastEntry = spritePalettes[target].length - 1;
            spritePalettes[target][lastEntry] = argb;
            // splash random square spots in the last palette colour
            int spots = 8 + Math.abs(GameMidlet.instance.random.nextInt() % 7);
            int minSize = 1;
            int maxSize = newWidth >> 4;
            if (maxSize < minSize) {
                maxSize = minSize;
            }
            for (int spot = 0; spot < spots; spot++) {
                int spotX = Math.abs(GameMidlet.instance.random.nextInt() % newWidth);
                if (spotX >= newWidth) {
                    spotX = newWidth - 1;
                }
                int spotY = Math.abs(GameMidlet.instance.random.nextInt() % newHeight);
                if (spotY >= newHeight) {
                    spotY = newHeight - 1;
                }
                int size = minSize + Math.abs(GameMidlet.instance.random.nextInt() % maxSize);
                for (int py = spotY; py < spotY + size && py < newHeight; py++) {
                    for (int px = spotX; px < spotX + size && px < newWidth; px++) {
                        pixels[py * newWidth + px] = (byte) lastEntry;
                    }
                }
            }
            entities[6][index] = target;
            // Moves the entity by half the gap between the 64-unit frame height and the sprite's
            // full height.
            entities[8][index] -= frameHeight - fullHeight >> 1;
            return;
        } catch (Exception e) {}
    }

    private final void consumeRedraw(Graphics graphics) {
        if (redrawPending) {
            redrawPending = false;
        }
    }

    /**
     * Draws the overlay panel. Its first pass, while backBuffer is null, loads the images; any
     * exception drops the frame silently.
     */
    private final void paintIntroPanel(Graphics graphics) {
        int height = this.canvasHeight;
        graphics.setClip(0, viewTop, canvasWidth, height);
        try {
            if (backBuffer == null) {
                if (hasTarget) {
                    // With a target set, black bars grow from top and bottom by a 24th of the
                    // height per frame. Loading waits until they pass half the height plus a
                    // sixteenth.
                    cameraY += this.canvasHeight / 24;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, canvasWidth, cameraY);
                    graphics.fillRect(0, this.canvasHeight - cameraY, canvasWidth, cameraY);
                    if (cameraY <= (this.canvasHeight >> 1) + (this.canvasHeight >> 4)) {
                        return;
                    }
                }
                try {
                    try {
                        String path = "/ill.png";
                        if (hasTarget) {
                            path = "/ilw.png";
                        }
                        backBuffer = Image.createImage(path);
                    } catch (Exception e) {}
                } catch (OutOfMemoryError e) {}
                // A 1x1 fallback stops loading from being retried every frame. Its width of 1 also
                // keeps it from being drawn below.
                if (backBuffer == null) {
                    backBuffer = Image.createImage(1, 1);
                }
                try {
                    try {
                        if (backgroundImage == null) {
                            backgroundImage = Image.createImage("/el0.png");
                        }
                        if (barRight == null) {
                            barRight = Image.createImage("/el1.png");
                        }
                    } catch (Exception e) {
                        // Both panel images are dropped when either fails, so a null
                        // backgroundImage alone selects the plain bar.
                        backgroundImage = null;
                        barRight = null;
                    }
                } catch (OutOfMemoryError e) {
                    backgroundImage = null;
                    barRight = null;
                }
                cameraY = viewTop + 3;
                this.cameraX = 0;
                this.barX = canvasWidth;
            }
            int visible = 1;
            int middle = canvasWidth >> 1;
            if (!introDone) {
                graphics.setColor(0);
                int targetOffset = Fonts.bitmapFont.getHeight() + 5 >> 1;
                this.cameraX += 2;
                this.cameraX = targetOffset + 1;
                if (this.cameraX > targetOffset) {
                    lastPressTime = System.currentTimeMillis();
                    introDone = true;
                    panelOpened = true;
                }
            }
            if (visible == 0) {
                return;
            }
            int textIndex = 0;
            // Text row 0 is used without a target, 1 with one, and 2 with one in extra mode.
            if (hasTarget) {
                textIndex = 1;
                if (extraMode) {
                    textIndex++;
                }
            }
            String text = texts[3][textIndex];
            int textHeight = Fonts.bitmapFont.getHeight() - Fonts.bitmapFont.spacing;
            int minPanelHeight = Fonts.bitmapFont.getHeight() + 2;
            int textX = middle - (4 + Fonts.bitmapFont.stringWidth(text) >> 1);
            int offset = this.cameraX;
            int panelHeight = this.cameraX << 1;
            cameraY = (this.canvasHeight >> 1) - offset;
            if (backBuffer != null && backBuffer.getWidth() > 4) {
                graphics.drawImage(backBuffer, centerX, centerY, 3);
            } else if (introDone) {
                if (!hasTarget) {
                    graphics.setColor(backgroundColor);
                } else {
                    graphics.setColor(65280);
                }
                graphics.fillRect(0, 0, canvasWidth, this.canvasHeight);
            }
            if (backgroundImage == null) {
                // plain bar when the panel images are missing
                graphics.setColor(0);
                if (introDone) {
                    drawPanelShade(graphics, 0, cameraY, canvasWidth, panelHeight);
                }
                graphics.fillRect(0, cameraY, canvasWidth, panelHeight);
                if (hasTarget) {
                    graphics.setColor(65280);
                } else {
                    graphics.setColor(16711680);
                }
                graphics.drawLine(0, cameraY, canvasWidth, cameraY);
                graphics.drawLine(0, cameraY + panelHeight - 1, canvasWidth, cameraY + panelHeight - 1);
                graphics.setColor(0);
                graphics.setFont(Fonts.systemFont);
                if (panelHeight >= minPanelHeight && showText) {
                    Fonts.bitmapFont.drawString(graphics, text, textX + 2, cameraY + (panelHeight - textHeight >> 1), 20);
                }
                return;
            }
            // The image is centred vertically on this line, which puts its bottom flush with the
            // canvas.
            cameraY = this.canvasHeight - (backgroundImage.getHeight() >> 1);
            int barLeft = this.barX;
            // Once the sliding end passes the image's width from the right edge, the image stays
            // right-aligned and the black strip fills the gap.
            if (barLeft < canvasWidth - backgroundImage.getWidth()) {
                barLeft = canvasWidth - backgroundImage.getWidth();
            }
            graphics.drawImage(backgroundImage, barLeft, cameraY, 6);
            int barHeight = textHeight + 6;
            if (this.barX < barLeft) {
                int barWidth = barLeft - this.barX;
                graphics.setColor(0);
                graphics.fillRect(this.barX, cameraY - (barHeight >> 1), barWidth, barHeight);
                graphics.setColor(156, 254, 8);
                graphics.drawLine(this.barX, cameraY - (barHeight >> 1), this.barX + barWidth - 1, cameraY - (barHeight >> 1));
                graphics.drawLine(this.barX, cameraY + (barHeight >> 1), this.barX + barWidth - 1, cameraY + (barHeight >> 1));
                // Text appears only after the bar end has reached its stop at barRight's width.
                if (this.barX <= barRight.getWidth()) {
                    Fonts.bitmapFont.drawString(graphics, text, this.barX + (barWidth - Fonts.bitmapFont.stringWidth(text) >> 1), cameraY - (textHeight >> 1), 20);
                }
            }
            graphics.drawImage(barRight, this.barX, cameraY, 10);
            // slide the bar end to the left each frame
            int slide = backgroundImage.getWidth() >> 1;
            if (slide < 1) {
                slide = 1;
            }
            this.barX -= slide;
            if (this.barX < barRight.getWidth()) {
                this.barX = barRight.getWidth();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
