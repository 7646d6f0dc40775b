import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    int screenHeight;
    int centralY;
    int statusBarHeight;
    int screenWidth = 240;
    int centralX;
    int dialogWidth;
    static final int TABLE_SIZE = 2048;
    static final int MAX_ANGLE = 1365;
    static final int MIN_ANGLE = 1365;
    static int[] sinTable;
    static long lockPhase;
    static final int FP_SHIFT = 16;
    static final int HALF_SHIFT = 12;
    static int pendingEvents;
    static String[][] textTable;
    String[] labels;
    Image arrowUp;
    Image[] arrowImages;
    static final int BYTE_MASK = 255;
    static boolean introAnim = true;
    static int messageCycle;
    static short[][] selectPal;
    boolean hudVisible;
    boolean upScroll;
    int scrollStep;
    boolean paused;
    boolean menuOpen;
    static final int SHORT_MAX = 32767;
    static int[] cachedColors;
    static final int SHORT_RANGE = 32768;
    static long fullRange;
    static final int PHASE_RANGE = 16384;
    static long halfRange;
    static final int WRAP_MASK = 15;
    static final int ROW_LIMIT = 32;
    static final int TOLERANCE = 19;
    long updateTime;
    static short[][] itemTiles;
    static short[][] itemOffsets;
    boolean firstFrame;
    int menuCount;
    long lastPressTime;
    int keyRepeatCount;
    boolean isMenuSelecting;
    boolean rowUpdated;
    static boolean soundEnabled;
    static boolean vibraEnabled;
    static short[][] spriteDefs;
    int scrollX;
    int scrollY;
    static byte[][] layerData;
    static final int LAYER_COUNT = 3;
    static byte difficulty;
    static byte defaultDifficulty;
    static int levelIndex;
    static int speedFactor;
    static int brightness;
    private static final int TILE_OFFSET = 8;
    static boolean[] slotUsed;
    static int[] slotValues;
    long blinkTime;
    static int[] directionOffsets;
    boolean isTouchDown;
    long pressStartTime;
    Image frameBuffer;
    Image borderImg;
    Image arrowDown;
    int fadeAlpha;
    int fadeLimit;
    int fadeStep;
    boolean fading;
    boolean fadeIn;
    boolean fadeOut;
    boolean fadeDone;
    int keyRepeatDelay;
    boolean drawFrame;
    int curSel;
    int menuTop;
    int selectionDx;
    static int[][] pathGrid;
    int thickness;
    boolean showCursor;
    static int[] scoreTable;
    int effectCount;
    static boolean isTrig;
    Font font;
    BitmapFont bitmapFont;
    long lastTimeUpdate;
    static int syncInterval;
    static int syncTarget;
    boolean returnToMenu;
    static final int GREEN_COLOR = 65280;
    static final int CELL_SIZE = 32;
    static final int MAX_IMAGE_SIZE = 48;
    static final int ICON_AREA = 48;
    boolean runState;
    static boolean cheatUsed;
    static boolean levelCleared;
    static boolean levelFailed;
    static int itemIndex;
    static int itemCount;
    static boolean musicOn;
    static int viewRadius;
    static int updateSkip;
    static int drawSkip;
    static int[][] unitStats;
    static int stageNumber;
    static int stageCount;
    static int killCount;
    static int initialViewRadius;
    static final int MAX_PERCENT = 100;
    static int zoomLevel;
    static int livesLeft;
    static int hudSpacing;
    int menuHeight;
    int lineHeight;
    static int extraSlots;
    Image logoImage;
    Image titleImage;
    static int speedGrade;
    static int scrollSpeed;
    boolean animating;
    boolean confirmPending;
    static final int STEP = 1;
    static int pendingMoves;
    static int turnTime;
    static boolean autoTurn;
    static final int SLOT_COUNT = 9;
    static final int SPRITE_SIZE = 32;
    static final int MAX_PLAYERS = 3;
    static int playerCount;
    static int activePlayer;
    static final int DIRECTIONS = 4;
    int cursorX;
    int cursorY;
    static long turnStart;
    static int spriteCapacity;
    static int spriteCount;
    boolean soundReady;
    boolean soundPlaying;
    static final int FONT_HEIGHT = 8;
    static byte gameSpeed;
    static int targetX;
    static int aiLevel;
    static int bonusPoints;
    int menuIndex;
    int listOffset;
    static int saveSlot;
    int animFrame;
    static int maxUnits;
    static int unitLimit;
    int scrollOffset;
    static final int MENU_ITEMS = 5;
    static int musicVolume;
    static int cameraX;
    static int cameraY;
    static int worldSize;
    static int worldOffset;
    static int unitTypes;
    int selectedUnit;
    static final int MAX_ORDERS = 4;
    int messageDuration;
    static boolean editorMode;
    static boolean showGrid;
    int marginX;
    int marginY;
    static short[] tileFlags;
    static short[] tileCosts;
    static int pathStart;
    static int pathEnd;
    static int pathLength;
    static int pathCost;
    static int viewX;
    static int viewY;
    static int viewDepth;
    boolean keyLeft;
    boolean keyRight;
    static int turnCount;
    static int sideCount;
    static final int MAX_SIDES = 6;
    static int unitX;
    static int unitY;
    static int unitHeading;
    static int playerUnit;
    long idleTime;
    /**
     * 64 units make one cell (CELL_SHIFT 6), and this mask keeps the offset inside a cell, 0..63.
     */
    static final int CELL_MASK = 63;
    /**
     * This equals 0x7FFFFFC0. It clears the sign bit and the low 6 bits, rounding a non-negative
     * value down to a multiple of 64.
     */
    static final int ALIGN_MASK = 2147483584;
    static boolean fogEnabled;
    static final int CELL_SHIFT = 6;
    static final int RESERVED_SLOTS;
    static final int LAYER_STEP = 2;
    static final int CELL_PIXELS = 64;
    static final int CELL_REMAINDER = 63;
    static byte[][] groundMap;
    static byte[][] obstacleMap;
    static byte[][] unitMap;
    static byte[][] heightMap;
    static int[][] spritePalettes;
    static byte[][] fogMap;
    static int[][] spriteMasks;
    static byte[][] shadowMap;
    static int[][] unitData;
    static byte[][] roadMap;
    static byte[][] treeMap;
    String[] menuLabels;
    static byte[][] buildingMap;
    static byte[][] effectMap;
    static int[][] scoreBoard;
    static boolean gameOver;
    static boolean demoMode;
    MenuScreen menu;
    static boolean showHints;
    String[] infoLabels;
    static short[][] animFrames;
    private Random randomGen;
    static int seed;
    int dialogState;
    static String sideName;
    static boolean sideOneHuman;
    static boolean sideTwoHuman;
    static boolean autoSave;
    long lastRedTime;
    long hpFlush;
    static final int BLINK_LIMIT = 30;
    static short[][] effectFrames;
    private static Image[] unitImages;
    boolean redraw;
    static long startTime;
    long lastKeyTime;
    int scrollTarget;
    static boolean replayMode;
    long paintTime;
    boolean keyFire;
    boolean rectMode;
    static int frameCounter;
    static int highlightColor;
    static final int BORDER = 4;
    static int textSpeed;
    static int textColor;
    static int iconSize;
    static final int ICON_SIZE = 32;
    boolean vibrating;
    static final int RED_COLOR = 16711680;
    int randomEvent;
    long logicTime;
    int dialogLine;
    long syncTime;
    long syncBudget;
    int lastEvent;
    int nextEvent;
    long renderTime;
    static int creditsY;
    static int creditsSpeed;
    boolean exitFlag;
    boolean syncActive;
    boolean dialogVisible;
    boolean firstUpdate;
    static boolean showMap;
    boolean mapMode;
    boolean hudEnabled;
    static int panelHeight;
    static int panelX;
    static int panelWidth;
    boolean showIntro;
    static int[] orderTypes;
    int orderIndex;
    static int[] orderTargets;
    static boolean ordersLocked;
    static final int ORDER_LIMIT = 8;
    static final int ORDER_TYPES = 3;
    static byte playerSide;
    static int[] resourceCounts;
    static int resourceIndex;
    static int income;
    static int expenses;
    static int research;
    static int researchLevel;
    int hintIndex;
    static boolean hintsSeen = false;
    static boolean[] techUnlocked;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    int innerX;
    int innerY;
    int innerWidth;
    int innerHeight;
    static boolean compactHud;
    static final int HUD_PADDING = 8;
    int scrollRow;
    static int replayIndex;
    static boolean replayLoaded;
    static final int REPLAY_LIMIT = 16;
    boolean needsLayout;
    boolean needsRedraw;
    boolean keyUp;
    static int lastKeyCode;
    static int keyCode;
    boolean tickPhase;
    long flashTime;
    static final int MAX_TEXT = 80;
    static boolean longPress;
    int touchIndex;
    int touchCount;
    static final int MAX_SCORE = 100;
    static int[][] explosions;
    static int[] explosionTimes;
    Thread gameThread;
    static long pauseStart;
    static long pauseTotal;
    static byte[] tileRemap;
    int[][] drawOrder;
    long lastTick;
    long elapsed;
    boolean keyDown;
    static final int RANGE_3 = 1080;
    static final int RANGE_4 = 1440;
    static final int RANGE_5 = 1800;
    static final int RANGE_6 = 2160;
    static final int RANGE_7 = 2520;
    static final int RANGE_8 = 2880;
    static final int RANGE_1 = 360;
    static final int RANGE_2 = 720;
    static int turnDivider;
    static int[][] unitOrders;
    static int orderCapacity;
    static boolean[] unitSelected;
    static boolean isLoader;
    static int[][] frameColors;
    static byte[][] frameData;
    static boolean[] unitVisible;
    static boolean[] unitActive;
    boolean dragging;
    long deathTime;
    static boolean flushRequested;
    static boolean soundFx;
    static boolean musicLoop;
    static boolean lightsOn;
    static final int GRID_COLUMNS = 9;
    static boolean animBlink;
    int menuWidth;
    boolean menuVisible;
    int contentWidth;
    int contentScroll;
    int contentLine;
    boolean showHelp;
    boolean flashOn;
    boolean inputLocked;
    static int mapMaxX;
    static int mapColumns;
    int menuX;
    int contentMargin;
    int contentIndex;
    static int mapMaxY;
    static int mapRows;
    int dialogCounter;
    int menuY;
    static int lastScore;
    Image backgroundImage;

    static {
        editorMode = false;
        isLoader = false;
        showHints = true;
        defaultDifficulty = 2;
        // This must follow the assignment of defaultDifficulty, since it copies that value.
        difficulty = defaultDifficulty;
        playerSide = 1;
        soundFx = true;
        musicLoop = false;
        lightsOn = true;
        fogEnabled = true;
        frameCounter = 0;
        worldSize = 256;
        sideName = "cccp";
        panelWidth = 176;
        panelHeight = 208;
        iconSize = 32;
        textSpeed = 30;
        replayLoaded = false;
        longPress = false;
        compactHud = false;
        autoSave = true;
        sideOneHuman = true;
        sideTwoHuman = true;
        gameSpeed = 3;
        maxUnits = 6;
        cheatUsed = false;
        levelCleared = false;
        levelFailed = false;
        unitTypes = 9;
        saveSlot = 0;
        showGrid = true;
        demoMode = false;
        showMap = true;
        scoreBoard = new int[3][2];
        sideCount = 2;
        slotValues = new int[9];
        slotUsed = new boolean[9];
        messageCycle = 0;
        isTrig = false;
        lastKeyCode = -1;
        directionOffsets = new int[]{1, 0, 0, 1, 1, 1, -1, 0, 0, 1, -1, 1, 1, 0, 0, -1, 1, -1, -1, 0, 0, -1, -1, -1};
        hudSpacing = 16;
        musicVolume = 128;
        speedFactor = 2;
        worldOffset = 0;
        aiLevel = 2;
        textColor = 255;
        highlightColor = 65280;
        brightness = 128;
        livesLeft = 3;
        playerUnit = 0;
        zoomLevel = 3;
        // 64 * 3 / 2 = 96. This is the starting view radius that runFrame shrinks toward 16.
        initialViewRadius = 64 * zoomLevel / 2;
        viewRadius = initialViewRadius;
        turnDivider = 3;
        // 450 / 3 = 150. turnDivider has to be set first.
        turnTime = 450 / turnDivider;
        extraSlots = 3;
        researchLevel = 0;
        spriteCapacity = 16;
        spriteCount = 1;
        spritePalettes = new int[16][];
        spriteMasks = new int[16][];
        unitStats = new int[72][9];
        orderCapacity = 16;
        // orderCapacity must be assigned first, because it sizes the first dimension.
        unitOrders = new int[orderCapacity][6];
        replayMode = false;
        autoTurn = true;
        playerCount = 2;
        bonusPoints = 0;
        tileRemap = new byte[]{58, 59, 62, 63, 60, 61, 65, 65, 56, 57, 53, 53, 51, 51, 54, 54, 52, 52, 64, 64, 55, 55, 79, 79,
                78, 78, 66, 66, 67, 67, 68, 68, 71, 71};
        syncInterval = 0;
        scrollSpeed = 2;
        musicOn = true;
        drawSkip = 1;
        updateSkip = 1;
        flushRequested = false;
        pendingEvents = 0;
        speedGrade = 1;
        // These are 2^32 and 2^31.
        fullRange = 4294967296L;
        halfRange = 2147483648L;
        lockPhase = 32768L;
        // extraSlots must already be assigned above, giving 6 + 3 = 9.
        RESERVED_SLOTS = 6 + extraSlots;
        ordersLocked = false;
    }

    public GameCanvas() {
        // screenHeight has to be set before the layout values below that divide it. With 240 x 320
        // the centre is (120, 160).
        screenHeight = 320;
        centralX = screenWidth / 2;
        centralY = screenHeight / 2;
        fadeIn = false;
        fadeOut = false;
        fadeDone = false;
        showHelp = false;
        returnToMenu = false;
        fadeStep = 0;
        fadeLimit = 200;
        fadeAlpha = 255;
        fading = false;
        isMenuSelecting = false;
        paused = false;
        hudVisible = true;
        upScroll = true;
        randomGen = new Random();
        exitFlag = false;
        vibrating = false;
        showIntro = true;
        lastKeyTime = 0L;
        keyRepeatCount = 0;
        menuCount = 8;
        scrollX = 0;
        scrollY = 0;
        rowUpdated = true;
        lastTick = 0L;
        curSel = 0;
        selectionDx = 0;
        menuTop = 0;
        scrollStep = 2;
        keyRepeatDelay = 1;
        drawFrame = true;
        contentIndex = 0;
        needsLayout = true;
        keyUp = false;
        dialogVisible = false;
        syncActive = false;
        rectMode = false;
        dialogCounter = 0;
        dialogState = 0;
        effectCount = 0;
        randomEvent = -1;
        nextEvent = -1;
        lastEvent = -1;
        firstFrame = true;
        arrowImages = new Image[4];
        hudEnabled = true;
        needsRedraw = true;
        runState = false;
        keyDown = false;
        blinkTime = 0L;
        hintIndex = 0;
        menuOpen = false;
        lastPressTime = 0L;
        deathTime = 0L;
        firstUpdate = true;
        selectedUnit = -1;
        statusBarHeight = 35;
        confirmPending = false;
        animating = false;
        cursorX = 0;
        soundReady = true;
        soundPlaying = false;
        dragging = false;
        marginX = 10;
        marginY = 6;
        lastTimeUpdate = 0L;
        messageDuration = 1000;
        contentMargin = 5;
        contentWidth = screenWidth - 2 * contentMargin;
        lineHeight = 8;
        contentScroll = 0;
        contentLine = 0;
        scrollOffset = 0;
        menuWidth = screenWidth * 2 / 3;
        menuHeight = screenHeight * 2 / 3;
        // Subtraction binds before the shift, so this is (240 - 160) >> 1 = 40. In the same way,
        // menuY = (320 - 213) >> 1 = 53.
        menuX = screenWidth - menuWidth >> 1;
        menuY = screenHeight - menuHeight >> 1;
        touchIndex = -1;
        showCursor = true;
        isTouchDown = false;
        scrollRow = 0;
        touchCount = 0;
        dialogWidth = screenWidth * 2 / 3;
        scrollTarget = 0;
        elapsed = 0L;
        // initLayout runs only after all the fields above hold their starting values.
        initLayout();
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }

    final void runFrame() {
        long systemtimeA = 78L;
        long systemtimeB = 100L;
        long systemtimeC = 133L;
        long systemtimeD = System.currentTimeMillis();
        long systemtimeE = 0L;
        // animBlink flips when more than 155 ms have passed since the last flip.
        if (systemtimeD - hpFlush > 155L) {
            animBlink = !animBlink;
            hpFlush = systemtimeD;
        }
        // flashOn stays on for 800 ms and off for 200 ms, because the new deadline is chosen after
        // the toggle.
        if (systemtimeD > flashTime) {
            flashOn = !flashOn;
            flashTime = systemtimeD + 200L;
            if (flashOn) {
                flashTime = systemtimeD + 800L;
            }
        }
        // tickPhase flips roughly every 88 ms, and animFrame advances on every second flip, so
        // about every 176 ms.
        if (systemtimeD - lastRedTime > 88L) {
            tickPhase = !tickPhase;
            if (!tickPhase) {
                animFrame++;
            }
            lastRedTime = systemtimeD;
        }
        try {
            upKeyCycle();
            if (runState) {
                clearKey();
                if (pendingMoves > 0) {
                    leftRightKey();
                }
                getKeyCombo(false);
                if (fogMap != null) {
                    CharMoveKey(playerUnit, 0);
                }
                if (effectMap != null) {
                    // Unit coordinates hold 64 units per cell, so shifting by 6 gives the cell
                    // index. An index outside the map throws, and the outer catch ends this
                    // frame's logic.
                    int tile = effectMap[unitData[1][playerUnit] >> 6][unitData[2][playerUnit] >> 6];
                    if (tile < 0) {
                        tile += 256;
                    }
                    // Map bytes are stored with an offset of 8 (TILE_OFFSET), so the unsigned
                    // value minus 8 is the tile number that dropItemNear writes.
                    tile -= 8;
                    if (tile == 26 || tile == 44) {
                        RectAttackKey(playerUnit, 2);
                    }
                }
                animAiCycle();
                investKey();
                // While row 0 or row 12 of the player's unitData is zero or below, the view
                // shrinks by 8 each frame: 96, 88, and so on down to 16. deathTime is pushed 777
                // ms ahead on every frame until the clamp is reached, and then it stops moving.
                if (unitData[0][playerUnit] <= 0 || unitData[12][playerUnit] <= 0) {
                    viewRadius -= 8;
                    if (viewRadius < 16) {
                        viewRadius = 16;
                    } else {
                        deathTime = systemtimeD + 777L;
                    }
                }
                RectKeyDown(false);
                rectPassAnim();
                ExplodKill();
                clearRect();
                chLife();
                ItemRect();
            }
            if (syncActive) {
                gameReset();
                isNextKey();
                animMainCycle();
                // A pending flush or 32 or more queued events forces rectMove in the same frame.
                if (flushRequested || pendingEvents >= 32) {
                    rectMove();
                }
                systemtimeE = System.currentTimeMillis();
                if (syncInterval > 0) {
                    long logicElapsed = systemtimeE - systemtimeD;
                    if (speedGrade == 3) {
                        updateSkip = 2;
                    }
                    // Slow down the sync rate when a frame takes longer than the budget
                    if (syncTime * 3L >= renderTime + logicElapsed || updateSkip != 1) {
                        if (renderTime + logicElapsed + syncTime <= systemtimeC) {
                            if (renderTime + logicElapsed + syncTime > systemtimeA && speedGrade == 1) {
                                speedGrade++;
                            }
                        } else if (updateSkip == 1) {
                            updateSkip = 2;
                            speedGrade = 3;
                        } else if (drawSkip == 1) {
                            drawSkip = 2;
                            updateSkip = 2;
                        }
                    }
                    mapCompleted(syncTarget, syncInterval);
                } else {
                    // In runFrame, the skip factors return to 1 only here, when syncInterval is
                    // zero or negative.
                    drawSkip = 1;
                    updateSkip = 1;
                }
            }
        } catch (Exception e1) {}
        // waitFrame and the repaint run even when the logic above threw, so a failing update still
        // leaves the frame painted and paced.
        waitFrame();
        long paintStart = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long paintEnd = System.currentTimeMillis();
        paintTime = paintEnd - paintStart;
        updateTime = paintStart - systemtimeD;
        long frameElapsed = paintEnd - systemtimeD;
        // This caps the loop at one frame per 78 ms. For example, a frame that took 50 ms sleeps
        // 28 ms, and one that took 90 ms does not sleep.
        if (frameElapsed < systemtimeA) {
            try {
                Thread.sleep(systemtimeA - frameElapsed);
            } catch (Exception e1) {}
        }
        if (syncActive) {
            renderTime = paintEnd - paintStart;
            logicTime = systemtimeE - systemtimeD;
            if (syncInterval > 0) {
                // syncTime is the gap from the end of the logic to the start of painting, so it
                // includes waitFrame. syncBudget scales it by both skip factors, giving 4 times
                // syncTime when both are 2.
                syncTime = paintStart - systemtimeE;
                syncBudget = syncTime * drawSkip * updateSkip;
            }
        }
    }

    // Places a random item tile on the first free cell around the given unit
    private final void dropItemNear(int unit) {
        try {
            // Items are never dropped for the player's unit, and none are dropped once
            // countItems() is above 30.
            if (unit != playerUnit && countItems() <= 30) {
                int cellX = unitData[1][unit] >> 6;
                int cellY = unitData[2][unit] >> 6;
                // nextInt() % 3 lies in -2..2, so abs gives 0, 1 or 2. The value 2 is remapped, so
                // the final tile is 78, 79 or 55.
                int itemTile = Math.abs(randomGen.nextInt() % 3);
                if (itemTile > 1) {
                    itemTile = -23;
                }
                itemTile += 78;
                // Neighbours are scanned row by row from the top-left, skipping the centre. Bounds
                // run from 0 to mapMaxX and mapMaxY inclusive. Only the first free cell gets an
                // item, and none is placed if all eight are taken or effectMap is null.
                for (int y = cellY - 1; y <= cellY + 1; y++) {
                    for (int x = cellX - 1; x <= cellX + 1; x++) {
                        if ((x != cellX || y != cellY) && (x >= 0 && x <= mapMaxX && y >= 0 && y <= mapMaxY && (obstacleMap[x][y] == 0
                                && unitMap[x][y] == 0 && buildingMap[x][y] == 0 && effectMap != null && effectMap[x][y] == 0))) {
                            // The value is stored with the same +8 offset that runFrame subtracts
                            // when it reads the tile back.
                            effectMap[x][y] = (byte) (itemTile + 8);
                            return;
                        }
                    }
                }
                return;
            }
            return;
        } catch (Exception e1) {}
    }

    private static final void clearRect() {}

    /**
     * Maps -128..-1 to 128..255, for example -1 to 255 and -128 to 128. Non-negative bytes are
     * returned unchanged.
     */
    static final int toUnsigned(byte signed) {
        int value = signed;
        if (signed < 0) {
            value = 256 + signed;
        }
        return value;
    }

    /**
     * Builds frames only for sprites whose definition row 9 equals sheetId. Sprites on other
     * sheets keep their frames. Any sprite with a null definition or a zero in row 2 or row 3 has
     * its frame cleared, whatever its sheet. When imageData is null, frames are left as they are.
     */
    private static final void buildSpriteFrames(byte[] imageData, int sheetId) {
        int[] palette = null;
        if (imageData != null) {
            palette = readPalette(imageData);
        }
        for (int index = 0; index < spriteCount; index++) {
            try {
                if (spriteDefs[index] != null && spriteDefs[index][2] != 0 && spriteDefs[index][3] != 0) {
                    if (imageData != null && spriteDefs[index][9] == sheetId) {
                        int sharedIndex = -1;
                        // Reuse the frame of an earlier sprite cut from the same region
                        for (int other = 0; other < index; other++) {
                            // A match needs the same source region and sheet, and the same flag
                            // bits 0x01 and 0x80. Sprites that differ only in other flag bits
                            // share one frame.
                            if (spriteDefs[other] != null && spriteDefs[other][0] == spriteDefs[index][0]
                                    && spriteDefs[other][1] == spriteDefs[index][1] && spriteDefs[other][9] == spriteDefs[index][9]
                                    && frameData[other] != null && frameColors[other] != null
                                    && spriteDefs[other][2] == spriteDefs[index][2] && spriteDefs[other][3] == spriteDefs[index][3]
                                    && (spriteDefs[other][8] & 0x81) == (spriteDefs[index][8] & 0x81)) {
                                sharedIndex = other;
                                break;
                            }
                        }
                        if (sharedIndex > 0) {
                            frameData[index] = frameData[sharedIndex];
                            frameColors[index] = frameColors[sharedIndex];
                        } else {
                            // If both bits are set, bit 0x80 wins: flip ends as 1, not 2.
                            int flip = 0;
                            if ((spriteDefs[index][8] & 1) != 0) {
                                flip = 2;
                            }
                            if ((spriteDefs[index][8] & 0x80) != 0) {
                                flip = 1;
                            }
                            // Every sprite cut from this sheet in this call shares one palette
                            // array.
                            frameColors[index] = palette;
                            frameData[index] = cropSprite(imageData, spriteDefs[index][0], spriteDefs[index][1],
                                    spriteDefs[index][2], spriteDefs[index][3], flip);
                        }
                    }
                } else {
                    frameData[index] = null;
                    frameColors[index] = null;
                }
            } catch (Exception e1) {
                frameData[index] = null;
                frameColors[index] = null;
            }
            // Progress advances once for each sprite of this sheet, even when its frame was
            // cleared or failed.
            if (spriteDefs[index] != null && spriteDefs[index][9] == sheetId) {
                LoadProgress.instance.advance();
            }
        }
    }
}
