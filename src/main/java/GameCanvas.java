import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Display;

public class GameCanvas extends FullCanvas implements Runnable {
    int screenHeight;
    int centralY;
    int menuKeyCode;
	// screen width in pixels
    int screenWidth = 240;
    int screenCenterX;
    int minTextWidth;
    static final int TABLE_SIZE = 2048;
    static final int MAX_ANGLE = 1365;
    static final int MIN_ANGLE = 1365;
	/** Fixed-point reciprocals of the cosTable entries. */
    static int[] secantTable;
    static long depthOffset;
    static final int FP_SHIFT = 16;
    static final int HALF_SHIFT = 12;
    static int pendingEvents;
    static String[][] textTable;
    String[] talkLines;
    Image arrowImage;
    Image[] arrowImages;
    static final int BYTE_MASK = 255;
    static boolean cacheEnabled = true;
    static int armourPoints;
	/** Per-distance column offset rows used by the renderer. */
    static short[][] patternTable;
    boolean outlineSkipsDiagonals;
    boolean popupOutlineEnabled;
    int scrollStep;
   // 判定闪烁
    boolean blinkOn;
    boolean menuOpen;
    static final int SHORT_MAX = 32767;
    static int[] texColumnTable;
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
    boolean keepRunning;
    int menuItemCount;
    long lastBlinkTime;
    int menuSelection;
    boolean pausePopupOpen;
    boolean popupOutlinePending;
    static boolean doorMirrored;
    static boolean lastMirrored;
	/** Rows parsed from "cu3". */
    static short[][] spriteInfo;
    int popupWidth;
    int firstPopupWidth;
    static byte[][] layerData;
    static final int LAYER_COUNT = 3;
    static byte detailLevel;
    static byte maxDetailLevel;
    static int levelIndex;
    static int speedFactor;
	/** Cell values at or above this mark a solid cell. */
    static int solidLimit;
    private static final int TILE_OFFSET = 8;
    static boolean[] effectActive;
    static int[] effectTimer;
    long blinkTime;
    static int[] neighbourOffsets;
    boolean messageFinished;
    long lastTick;
    Image panelPicture;
    Image panelBarImage;
    Image barRight;
    int fadeAlpha;
    int fadeLimit;
    int fadeStep;
    boolean shutdownRequested;
    boolean levelEndShown;
    boolean introDone;
    boolean levelEndKeysReady;
    int keyRepeatDelay;
    boolean redrawPending;
    int curSel;
    int menuTop;
    int selectionDx;
    static int[][] levelExits;
    int thickness;
    boolean messageReady;
    static int[] alphaBuffer;
    int effectCount;
    static boolean isTrig;
	// Bitmap fonts
    Font font;
   // 位图字体
    BitmapFont bitmapFont;
    long lastTimeUpdate;
	/**
	 * Remaining strength of the screen flash. 0 means no flash, and updateHealthFlash restores
	 * renderMode once it drops below 32.
	 */
    static int flashStrength;
    static int flashColor;
    boolean gameCompleted;
    static final int GREEN_COLOR = 65280;
    static final int CELL_SIZE = 32;
    static final int MAX_IMAGE_SIZE = 48;
    static final int ICON_AREA = 48;
    boolean playRunning;
    static boolean cheatUsed;
    static boolean levelCleared;
    static boolean levelFailed;
    static int itemIndex;
    static int itemCount;
    static boolean switching;
    static int eyeHeightOffset;
    static int updateSkip;
    static int drawSkip;
	/**
	 * Each wall-slice row as filled by traceRay: [0] depth (distance >> 12), [1] ceilingMap, [2]
	 * heightMap, [4] texture column 0..63, [5] and [6] unsigned cell bytes, [7] and [8] clip
	 * offsets.
	 */
    static int[][] raySlices;
    static int pulseValue;
    static int pulseStep;
    static int killCount;
    static int initialEyeHeightOffset;
    static final int MAX_PERCENT = 100;
    static int wallLayerCount;
    static int cw3LayerCount;
    static int maxStepHeight;
   // 当前显示区高度
    int messagePageHeight;
    int lineHeight;
    static int scaleShift;
    Image bufferImage;
    Image titleImage;
    static int renderMode;
    static int savedRenderMode;
    boolean oneShotKeyPressed;
    boolean otherKeyPressed;
    static final int STEP = 1;
    static int shakeTimer;
    static int turnTime;
    static boolean distanceShading;
    static final int SLOT_COUNT = 9;
    static final int SPRITE_SIZE = 32;
    static final int MAX_PLAYERS = 3;
    static int playerCount;
    static int brightness;
    static final int DIRECTIONS = 4;
    int lastKey;
    int keyHeldTicks;
    static long lastKeyTime;
    static int sheetCount;
    static int spriteCount;
    boolean keyHandled;
    boolean keyReleaseQueued;
    static final int FONT_HEIGHT = 8;
    static byte gameSpeed;
    static int targetX;
    static int aiLevel;
    static int cachedState;
    int menuIndex;
    int listOffset;
    static int saveSlot;
    static int maxUnits;
    static int unitLimit;
    int scrollOffset;
    static final int MENU_ITEMS = 5;
    static int musicVolume;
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
    static short[] shadeTable;
    static short[] projScaleTable;
    static int pathStart;
    static int pathEnd;
    static int pathLength;
    static int pathCost;
    static int viewX;
    static int viewY;
    static int viewDepth;
    boolean shotFired;
    boolean recoilJustStarted;
    static int turnCount;
    static int sideCount;
    static final int MAX_SIDES = 6;
    static int unitX;
    static int unitY;
    static int unitHeading;
    static int playerIndex;
    long lastFireTime;
    /**
     * 64 units make one cell (CELL_SHIFT 6), and this mask keeps the offset inside a cell, 0..63.
     */
    static final int CELL_MASK = 63;
    /**
     * This equals 0x7FFFFFC0. It clears the sign bit and the low 6 bits, rounding a non-negative
     * value down to a multiple of 64.
     */
    static final int ALIGN_MASK = 2147483584;
    static boolean heightsEnabled;
    static final int CELL_SHIFT = 6;
    static final int divShift;
    static final int LAYER_STEP = 2;
    static final int CELL_PIXELS = 64;
    static final int CELL_REMAINDER = 63;
    static byte[][] floorPieces;
    static byte[][] wallsX;
    static byte[][] wallsY;
    static byte[][] ceilingPieces;
    static int[][] doorTable;
    static byte[][] heightMap;
    static int[][] liftTable;
    static byte[][] exploredMap;
    static int[][] entities;
    static byte[][] ceilingMap;
    static byte[][] playerTrail;
    String[] menuLabels;
    static byte[][] objectMap;
    static byte[][] floorItemMap;
    static int[][] weaponTable;
    static boolean inMainMenu;
    static boolean demoMode;
    MenuScreen mainMenu;
    static boolean showHints;
    String[] messages;
	/** Rows parsed from "mua". */
    static short[][] entityDefs;
    private Random random;
    static int currentSlot;
    int dialogState;
    static String settingsStoreName;
    /** Length of the settings record that ResourceLoader packs; settingsStoreName names its store. */
    static int settingsSize = 12;
    static int savedValue;
    static boolean savedFlag;
    static boolean sideOneHuman;
    static boolean sideTwoHuman;
    static boolean autoSave;
    long tickPhaseTime;
    long spriteFlipTime;
    static final int BLINK_LIMIT = 30;
	/** Rows parsed from "cw3". */
    static short[][] columnTable;
    private static Image[] images;
    boolean redraw;
    static long startTime;
    long score;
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
    static int floorMode;
    static final int ICON_SIZE = 32;
    boolean exitToMenu;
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
    boolean hasNextLevel;
    boolean viewActive;
    boolean dialogVisible;
    boolean firstUpdate;
    static boolean clearScreen;
    boolean mapMode;
    boolean hudEnabled;
    static int viewHeight;
    static int panelX;
    static int lineStride;
    boolean sessionActive;
    static int[] pixels;
    int cursorPos;
	/** Sine-derived table expanded to all four quadrants. */
    static int[] cosTable;
    static boolean sinLoaded;
    static final int ORDER_LIMIT = 8;
    static final int ORDER_TYPES = 3;
    static byte difficulty;
    static int[] skyPixels;
    static int resourceIndex;
    static int income;
    static int expenses;
    static int research;
    static int researchLevel;
    int hintIndex;
    static boolean dupCheck = false;
	/** Marks which pieces are referenced by the current map. */
    static boolean[] neededPieces;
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
    static int pulseBase;
    static boolean replayLoaded;
    static final int REPLAY_LIMIT = 16;
    boolean needsLayout;
    boolean titlePending;
    boolean keyUp;
    static int defaultBrightness;
    static int centerColumn;
    boolean tickPhase;
    long flashTime;
    static final int MAX_TEXT = 80;
    static boolean longPress;
    int touchIndex;
    int touchCount;
    static final int MAX_SCORE = 100;
	/** Masked pixel data of each piece. */
    static int[][] pieceTextures;
	/** Per-scanline depth map. */
    static int[] depthTable;
    Thread gameThread;
    static long pauseStart;
    static long pauseTotal;
    static byte[] pickupTextKinds;
    int[][] talkTriggers;
    long lastTickMs;
    long elapsed;
    boolean secondFontLoaded;
    static final int RANGE_3 = 1080;
    static final int RANGE_4 = 1440;
    static final int RANGE_5 = 1800;
    static final int RANGE_6 = 2160;
    static final int RANGE_7 = 2520;
    static final int RANGE_8 = 2880;
    static final int RANGE_1 = 360;
    static final int RANGE_2 = 720;
    static int angleStep;
	/**
	 * Each sprite-hit row: [0] distance >> 16, [1] and [2] crossing point, [3] 0 for a horizontal
	 * and 1 for a vertical crossing, [4] texture column, [5] cell byte.
	 */
    static int[][] visibleObjects;
    static int maxSpriteHits;
    static boolean[] neededSheets;
    static boolean reducedColors;
    static int[][] spritePalettes;
    static byte[][] spriteIndexedPixels;
    static boolean[] unitVisible;
    static boolean[] unitActive;
    boolean dragging;
    long endCheckTime;
    static boolean mapShown;
    static boolean fillEnabled;
    static boolean ceilingTextured;
    static boolean baseLayerOnly;
    static final int GRID_COLUMNS = 9;
    static boolean spriteAltFrame;
    int menuWidth;
    boolean menuVisible;
    int contentWidth;
    int contentScroll;
    int contentLine;
    boolean levelWon;
    boolean flashOn;
    boolean isFiring;
    static int maxX;
    static int worldMaxX;
    int menuX;
    int contentMargin;
    int contentIndex;
    static int maxY;
    static int worldMaxY;
    int viewTop;
    int menuY;
    static int lastScore;
    Image zvzImage;
    static short[][] ciTable;
    static int centerLight;
    int tick;
    int phase;
    static int clipBottom;
    static int clipTop;
    static boolean blocked;
    static int defaultCeilingPiece;
    static int centerDistance;
    static int skyHeight;
    static int skyPixelCount;
    static int skyWidth;
    static int skyIndex;
    int mirroredWeaponSway;
    int offsetX;
    int popupOffsetY;
	boolean isPause;
	/** Piece table parsed from "cc3", one column per piece. */
	static short[][] pieceTable;
	Image barCapsImage;
	static int pieceCount;
	int autoScrollDirection;
	static int groupHeight;
	int loadStepsDone;
	int loadStepCount;
	int barHeight;
	int barHeightInset;
	static int tableSize;
	static int defaultFloorPiece;
	long lastTime;
	long endTime;
	/** Last viewport height used to build the lookup tables. */
	static int lastViewHeight;
	int actionIndex;
	int actionFrame;
	int barWidth;
	int progressBlips;
	int barOffset;
	int loadingBarX;
	private final static int MAX_FAR_CLIP = 32767;
	private final static int PROJECTION_SCALE = 450;
	private final static int VIEW_ANGLE = 480;
	private final static int view3dSize = 64;
	/** Number of entries in the packed "sin" resource plus one. */
	private final static int QUARTER_SINE_SIZE = 721;
    static boolean lastHitVertical;
    int panelHalfHeight;
    int barX;
    int panelY;
    static boolean invulnerable;
    static int lastHealth;
    static final int DEFAULT_STEP = 6;
    boolean panelOpened;
    int stage;
    long panelOpenTime;
	static final int TILE_LIMIT = 2048;
	int labelX;
	int effectTicks;
	static final int KEY_0 = 48;
	static boolean frozen;
	static int aimHeight;
	int chosenSlot;
	boolean flipped;
	static int spawnHeight;
	static int lightRadius;
	int labelY;
	int weaponDropY;
	int weaponFrame;
	int firstLine;
	boolean menuBackgroundReady;
	static final int DEGREES = 360;
	int secondWeaponDropY;
	static int hazardColor;
	int delay;
	int scrollX;
	int slowTickCount;
	int scrollY;
	static int shakeStrength;
	static int shakeOffset;
	static int shakeAngle;
	static int stripOffset;
	static int stripCursor;
	static int halfFovAngle;
	static int lastHitColumn;
	static final int TILE_SHIFT = 6;
	static int unitTick;
	long lastFrameTime;
	boolean repaintPending;
	boolean repainting;
	static int columnPhase;
	static int columnPhaseCount;
	int canvasMode;
	static byte levelType;
	static int lastDrawIndex;
	int menuState;
	static final int EIGHTH_TURN = 360;
	boolean suspended;
	static final int maxLevel = 3;
	int frameToggle;
	static int frameCount;
	static final int maxSlots = 4;
	int displayedState;
	int lives;
	static int levelFileCount;
	static int weaponBob;
	static boolean initialized;
	static int levelMode;
	int lastDrawnHealth;
	int lastDrawnAmmo;
	int lastDrawnSlot;
	static int counter;
	int weaponDropStep;
	int secondWeaponDropStep;
	int weaponSwayX;
	static final int MAX_RECT = 2880;
	static boolean[] talkLineShown;
	int progressPixels;
	int lastProgress;
    static int plainFillColor;
    static int untexturedColor;
    static boolean striped;
    static int midEyeLevel;
   boolean selectionChanged;
   int halfWidth;
   int centerX;
   int listY;
   int selectedLine;
   int focusIndex;
    int actualVariation;

    static {
        editorMode = false;
        reducedColors = false;
        showHints = true;
        maxDetailLevel = 2;
        // This must follow the assignment of maxDetailLevel, since it copies that value.
        detailLevel = maxDetailLevel;
        difficulty = 1;
        fillEnabled = true;
        ceilingTextured = false;
        baseLayerOnly = true;
        heightsEnabled = true;
        frameCounter = 0;
        worldSize = 256;
        settingsStoreName = "cccp";
        lineStride = 176;
        viewHeight = 208;
        floorMode = 32;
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
        clearScreen = true;
        weaponTable = new int[3][2];
        sideCount = 2;
        effectTimer = new int[9];
        effectActive = new boolean[9];
        armourPoints = 0;
        isTrig = false;
        defaultBrightness = -1;
        neighbourOffsets = new int[]{1, 0, 0, 1, 1, 1, -1, 0, 0, 1, -1, 1, 1, 0, 0, -1, 1, -1, -1, 0, 0, -1, -1, -1};
        maxStepHeight = 16;
        musicVolume = 128;
        speedFactor = 2;
        worldOffset = 0;
        aiLevel = 2;
        textColor = 255;
        highlightColor = 65280;
        solidLimit = 128;
        cw3LayerCount = 3;
        playerIndex = 0;
        wallLayerCount = 3;
        // 64 * 3 / 2 = 96. This is the starting view radius that runFrame shrinks toward 16.
        initialEyeHeightOffset = 64 * wallLayerCount / 2;
        eyeHeightOffset = initialEyeHeightOffset;
        angleStep = 3;
        // 450 / 3 = 150. angleStep has to be set first.
        turnTime = 450 / angleStep;
        scaleShift = 3;
        researchLevel = 0;
        sheetCount = 16;
        spriteCount = 1;
        doorTable = new int[16][];
        liftTable = new int[16][];
        raySlices = new int[72][9];
        maxSpriteHits = 16;
        // maxSpriteHits must be assigned first, because it sizes the first dimension.
        visibleObjects = new int[maxSpriteHits][6];
        replayMode = false;
        distanceShading = true;
        playerCount = 2;
        cachedState = 0;
        pickupTextKinds = new byte[]{58, 59, 62, 63, 60, 61, 65, 65, 56, 57, 53, 53, 51, 51, 54, 54, 52, 52, 64, 64, 55, 55, 79, 79,
                78, 78, 66, 66, 67, 67, 68, 68, 71, 71};
        flashStrength = 0;
        savedRenderMode = 2;
        switching = true;
        drawSkip = 1;
        updateSkip = 1;
        mapShown = false;
        pendingEvents = 0;
        renderMode = 1;
        // These are 2^32 and 2^31.
        fullRange = 4294967296L;
        halfRange = 2147483648L;
        depthOffset = 32768L;
        // scaleShift must already be assigned above, giving 6 + 3 = 9.
        divShift = 6 + scaleShift;
        sinLoaded = false;
    }

    public GameCanvas() {
        // screenHeight has to be set before the layout values below that divide it. With 240 x 320
        // the centre is (120, 160).
        screenHeight = 320;
        screenCenterX = screenWidth / 2;
        centralY = screenHeight / 2;
        levelEndShown = false;
        introDone = false;
        levelEndKeysReady = false;
        levelWon = false;
        gameCompleted = false;
        fadeStep = 0;
        fadeLimit = 200;
        fadeAlpha = 255;
        shutdownRequested = false;
        pausePopupOpen = false;
        blinkOn = false;
        outlineSkipsDiagonals = true;
        popupOutlineEnabled = true;
        random = new Random();
        hasNextLevel = false;
        exitToMenu = false;
        sessionActive = true;
        score = 0L;
        menuSelection = 0;
        menuItemCount = 8;
        popupWidth = 0;
        firstPopupWidth = 0;
        popupOutlinePending = true;
        lastTickMs = 0L;
        curSel = 0;
        selectionDx = 0;
        menuTop = 0;
        scrollStep = 2;
        keyRepeatDelay = 1;
        redrawPending = true;
        contentIndex = 0;
        needsLayout = true;
        keyUp = false;
        dialogVisible = false;
        viewActive = false;
        rectMode = false;
        viewTop = 0;
        dialogState = 0;
        effectCount = 0;
        randomEvent = -1;
        nextEvent = -1;
        lastEvent = -1;
        keepRunning = true;
        arrowImages = new Image[4];
        hudEnabled = true;
        titlePending = true;
        playRunning = false;
        secondFontLoaded = false;
        blinkTime = 0L;
        hintIndex = 0;
        menuOpen = false;
        lastBlinkTime = 0L;
        endCheckTime = 0L;
        firstUpdate = true;
        selectedUnit = -1;
        menuKeyCode = KEY_POUND;
        otherKeyPressed = false;
        oneShotKeyPressed = false;
        lastKey = 0;
        keyHandled = true;
        keyReleaseQueued = false;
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
        messagePageHeight = screenHeight * 2 / 3;
        // Subtraction binds before the shift, so this is (240 - 160) >> 1 = 40. In the same way,
        // menuY = (320 - 213) >> 1 = 53.
        menuX = screenWidth - menuWidth >> 1;
        menuY = screenHeight - messagePageHeight >> 1;
        touchIndex = -1;
        messageReady = true;
        messageFinished = false;
        scrollRow = 0;
        touchCount = 0;
        minTextWidth = screenWidth * 2 / 3;
        scrollTarget = 0;
        elapsed = 0L;
        // initLayout runs only after all the fields above hold their starting values.
        resetLayout();
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }

    final void runFrame() {
        long frameBudgetMs = 78L;
        long systemtimeB = 100L;
        long slowFrameMs = 133L;
        long frameStartMs = System.currentTimeMillis();
        long logicEndMs = 0L;
        // spriteAltFrame flips when more than 155 ms have passed since the last flip.
        if (frameStartMs - spriteFlipTime > 155L) {
            spriteAltFrame = !spriteAltFrame;
            spriteFlipTime = frameStartMs;
        }
        // flashOn stays on for 800 ms and off for 200 ms, because the new deadline is chosen after
        // the toggle.
        if (frameStartMs > flashTime) {
            flashOn = !flashOn;
            flashTime = frameStartMs + 200L;
            if (flashOn) {
                flashTime = frameStartMs + 800L;
            }
        }
        // tickPhase flips roughly every 88 ms, and slowTickCount advances on every second flip, so
        // about every 176 ms.
        if (frameStartMs - tickPhaseTime > 88L) {
            tickPhase = !tickPhase;
            if (!tickPhase) {
                slowTickCount++;
            }
            tickPhaseTime = frameStartMs;
        }
        try {
            toggleBlink();
            if (playRunning) {
                tickEffects();
                if (shakeTimer > 0) {
                    shakeScreen();
                }
                updateAnimations(false);
                if (heightMap != null) {
                    moveSpriteForward(playerIndex, 0);
                }
                if (floorItemMap != null) {
                    // Unit coordinates hold 64 units per cell, so shifting by 6 gives the cell
                    // index. An index outside the map throws, and the outer catch ends this
                    // frame's logic.
                    int tile = floorItemMap[entities[1][playerIndex] >> CELL_SHIFT][entities[2][playerIndex] >> CELL_SHIFT];
                    if (tile < 0) {
                        tile += 256;
                    }
                    // Map bytes are stored with an offset of 8 (TILE_OFFSET), so the unsigned
                    // value minus 8 is the tile number that dropItemNear writes.
                    tile -= TILE_OFFSET;
                    if (tile == 26 || tile == 44) {
                        applyDamage(playerIndex, 2);
                    }
                }
                updateUnits();
                checkTalkTriggers();
                // While row 0 or row 12 of the player's entities is zero or below, the view
                // shrinks by 8 each frame: 96, 88, and so on down to 16. endCheckTime is pushed 777
                // ms ahead on every frame until the clamp is reached, and then it stops moving.
                if (entities[0][playerIndex] <= 0 || entities[12][playerIndex] <= 0) {
                    eyeHeightOffset -= 8;
                    if (eyeHeightOffset < 16) {
                        eyeHeightOffset = 16;
                    } else {
                        endCheckTime = frameStartMs + 777L;
                    }
                }
                advanceDoors(false);
                updateEntityHeights();
                triggerFlash();
                clearRect();
                updateHealthFlash();
                checkTileEvents();
            }
            if (viewActive) {
                prepareFrame();
                castRays();
                animatePulse();
                // A pending flush or 32 or more queued events forces drawAutomap in the same frame.
                if (mapShown || pendingEvents >= 32) {
                    drawAutomap();
                }
                logicEndMs = System.currentTimeMillis();
                if (flashStrength > 0) {
                    long logicElapsed = logicEndMs - frameStartMs;
                    if (renderMode == 3) {
                        updateSkip = 2;
                    }
                    // Slow down the sync rate when a frame takes longer than the budget
                    if (syncTime * 3L >= renderTime + logicElapsed || updateSkip != 1) {
                        if (renderTime + logicElapsed + syncTime <= slowFrameMs) {
                            if (renderTime + logicElapsed + syncTime > frameBudgetMs && renderMode == 1) {
                                renderMode++;
                            }
                        } else if (updateSkip == 1) {
                            updateSkip = 2;
                            renderMode = 3;
                        } else if (drawSkip == 1) {
                            drawSkip = 2;
                            updateSkip = 2;
                        }
                    }
                    drawScreenFlash(flashColor, flashStrength);
                } else {
                    // In runFrame, the skip factors return to 1 only here, when flashStrength is
                    // zero or negative.
                    drawSkip = 1;
                    updateSkip = 1;
                }
            }
        } catch (Exception e1) {}
        // The repaint runs even when the logic above threw, so a failing update still leaves the
        // frame painted and paced.
        long paintStart = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long paintEnd = System.currentTimeMillis();
        paintTime = paintEnd - paintStart;
        updateTime = paintStart - frameStartMs;
        long frameElapsed = paintEnd - frameStartMs;
        // This caps the loop at one frame per 78 ms. For example, a frame that took 50 ms sleeps
        // 28 ms, and one that took 90 ms does not sleep.
        if (frameElapsed < frameBudgetMs) {
            try {
                Thread.sleep(frameBudgetMs - frameElapsed);
            } catch (Exception e1) {}
        }
        if (viewActive) {
            renderTime = paintEnd - paintStart;
            logicTime = logicEndMs - frameStartMs;
            if (flashStrength > 0) {
                // syncTime is the gap from the end of the logic to the start of painting, so it
                // includes drawScreenFlash. syncBudget scales it by both skip factors, giving 4 times
                // syncTime when both are 2.
                syncTime = paintStart - logicEndMs;
                syncBudget = syncTime * drawSkip * updateSkip;
            }
        }
    }

    // Places a random item tile on the first free cell around the given unit
    private final void dropItemNear(int unit) {
        try {
            // Items are never dropped for the player's unit, and none are dropped once
            // countItems() is above 30.
            if (unit != playerIndex && countItems() <= 30) {
                int cellX = entities[1][unit] >> CELL_SHIFT;
                int cellY = entities[2][unit] >> CELL_SHIFT;
                // nextInt() % 3 lies in -2..2, so abs gives 0, 1 or 2. The value 2 is remapped, so
                // the final tile is 78, 79 or 55.
                int itemTile = Math.abs(random.nextInt() % 3);
                if (itemTile > 1) {
                    itemTile = -23;
                }
                itemTile += 78;
                // Neighbours are scanned row by row from the top-left, skipping the centre. Bounds
                // run from 0 to maxX and maxY inclusive. Only the first free cell gets an
                // item, and none is placed if all eight are taken or floorItemMap is null.
                for (int y = cellY - 1; y <= cellY + 1; y++) {
                    for (int x = cellX - 1; x <= cellX + 1; x++) {
                        if ((x != cellX || y != cellY) && (x >= 0 && x <= maxX && y >= 0 && y <= maxY && (wallsX[x][y] == 0
                                && wallsY[x][y] == 0 && objectMap[x][y] == 0 && floorItemMap != null && floorItemMap[x][y] == 0))) {
                            // The value is stored with the same +8 offset that runFrame subtracts
                            // when it reads the tile back.
                            floorItemMap[x][y] = (byte) (itemTile + TILE_OFFSET);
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
                if (spriteInfo[index] != null && spriteInfo[index][2] != 0 && spriteInfo[index][3] != 0) {
                    if (imageData != null && spriteInfo[index][9] == sheetId) {
                        int sharedIndex = -1;
                        // Reuse the frame of an earlier sprite cut from the same region
                        for (int other = 0; other < index; other++) {
                            // A match needs the same source region and sheet, and the same flag
                            // bits 0x01 and 0x80. Sprites that differ only in other flag bits
                            // share one frame.
                            if (spriteInfo[other] != null && spriteInfo[other][0] == spriteInfo[index][0]
                                    && spriteInfo[other][1] == spriteInfo[index][1] && spriteInfo[other][9] == spriteInfo[index][9]
                                    && spriteIndexedPixels[other] != null && spritePalettes[other] != null
                                    && spriteInfo[other][2] == spriteInfo[index][2] && spriteInfo[other][3] == spriteInfo[index][3]
                                    && (spriteInfo[other][8] & 0x81) == (spriteInfo[index][8] & 0x81)) {
                                sharedIndex = other;
                                break;
                            }
                        }
                        if (sharedIndex > 0) {
                            spriteIndexedPixels[index] = spriteIndexedPixels[sharedIndex];
                            spritePalettes[index] = spritePalettes[sharedIndex];
                        } else {
                            // If both bits are set, bit 0x80 wins: flip ends as 1, not 2.
                            int flip = 0;
                            if ((spriteInfo[index][8] & 1) != 0) {
                                flip = 2;
                            }
                            if ((spriteInfo[index][8] & 0x80) != 0) {
                                flip = 1;
                            }
                            // Every sprite cut from this sheet in this call shares one palette
                            // array.
                            spritePalettes[index] = palette;
                            spriteIndexedPixels[index] = rotateBytes(imageData, spriteInfo[index][0], spriteInfo[index][1],
                                    spriteInfo[index][2], spriteInfo[index][3], flip);
                        }
                    }
                } else {
                    spriteIndexedPixels[index] = null;
                    spritePalettes[index] = null;
                }
            } catch (Exception e1) {
                spriteIndexedPixels[index] = null;
                spritePalettes[index] = null;
            }
            // Progress advances once for each sprite of this sheet, even when its frame was
            // cleared or failed.
            if (spriteInfo[index] != null && spriteInfo[index][9] == sheetId) {
                AppMain.game.updateProgress();
            }
        }
    }

    /**
     * Draws the objects listed for one screen column, walking visibleObjects from index count - 1
     * down to 0 and skipping entries deeper than maxDist. Also updates centerLight and
     * centerDistance for centerColumn, and the static lastMirrored and doorMirrored.
     */
    private static final void drawSprites(int column, int maxDist, int count, int angle, int pitch, int horizonY,
            int eyeZ, int distScale, int viewDepth, int spanIndex, boolean exact) {
        // centerDistance stays -1 when nothing qualifying lies under the center column.
        if (column == centerColumn) {
            centerDistance = -1;
        }
        int[][] objects = visibleObjects;
        int[][] spans = raySlices;
        int playerX = entities[1][playerIndex];
        int playerY = entities[2][playerIndex];
        int lastType = -1;
        int lastX = -1;
        int lastY = -1;
        if (count > 0) {
            while (--count >= 0) {
                int idx = count;
                int depth = objects[idx][0];
                if (idx >= 0 && depth <= maxDist) {
                    int cellX = objects[idx][1] >> CELL_SHIFT;
                    int cellY = objects[idx][2] >> CELL_SHIFT;
                    int light = 0;
                    int lightAlt = 0;
                    if (heightsEnabled) {
                        light = heightMap[cellX][cellY];
                        lightAlt = light;
                        if (ceilingMap != null) {
                            lightAlt = ceilingMap[cellX][cellY];
                        }
                    }
                    // Default limits are one row below the last view row and one row above row 0.
                    // Pixels are addressed as row * lineStride + column.
                    int bottomLimit = lineStride * viewHeight + column;
                    int topLimit = -lineStride + column;
                    if (heightsEnabled) {
                        // Span depths are compared at 16 times the object depth plus 4. spanIndex
                        // only moves down within a call, so the search stays valid only while
                        // objects arrive in order of falling depth.
                        int spanDepth = depth + 4 << 4;
                        for (; spanIndex >= 0 && spans[spanIndex][0] > spanDepth; spanIndex--) {}
                        if (spanIndex >= 0) {
                            bottomLimit = spans[spanIndex][7];
                            topLimit = spans[spanIndex][8];
                            if (!exact) {
                                bottomLimit++;
                                topLimit++;
                            }
                        }
                    }
                    // The type is stored as a signed byte; this maps it to 0..255.
                    int type = objects[idx][5];
                    if (type < 0) {
                        type += 256;
                    }
                    int spriteX;
                    int spriteY;
                    // Types 1..30 are entity slots offset by one. The player's own slot is never
                    // drawn.
                    if (type >= 1 && type <= 30) {
                        // entity slot
                        type--;
                        if (type == playerIndex) {
                            continue;
                        }
                        // For a removed entity (entities[0] is zero), its n + 1 markers are
                        // cleared from this cell and the entity is skipped.
                        if (entities[0][type] == 0) {
                            if (objectMap[cellX][cellY] == type + 1) {
                                objectMap[cellX][cellY] = 0;
                            }
                            if (floorItemMap != null && floorItemMap[cellX][cellY] == type + 1) {
                                floorItemMap[cellX][cellY] = 0;
                            }
                            continue;
                        }
                        pickWalkFrame(type, angle, pitch);
                        spriteX = entities[1][type];
                        spriteY = entities[2][type];
                        light = entities[8][type];
                        lightAlt = light;
                        entities[18][type]++;
                        // From here type is the entity's sprite index, the sum of two entity
                        // fields.
                        type = entities[5][type] + entities[6][type];
                    } else {
                        // Types from 100 are doors counted from 0. Types 8..99 index spriteInfo
                        // from 0, and flag 2 draws them as wall faces.
                        if (type >= 100 || (spriteInfo[type - TILE_OFFSET][8] & 2) != 0) {
                            int side = objects[idx][4];
                            boolean plain = true;
                            if (type >= 100) {
                                // door
                                plain = false;
                                type -= 100;
                                // Under the center column, light and depth are recorded only for
                                // doors whose layer 1 and last layer are both zero.
                                if (column == centerColumn && columnTable[type][wallLayerCount - 1] == 0 && columnTable[type][1] == 0) {
                                    centerLight = light;
                                    centerDistance = depth;
                                }
                                boolean mirrored = objects[idx][3] > 0;
                                boolean flip = mirrored;
                                // When a door is seen at edge column 0 or 63 and its orientation
                                // differs from the previous door's, the side swaps to the opposite
                                // edge (0 becomes 63, 63 becomes 0). lastMirrored is static, so
                                // this carries over between columns and calls.
                                if ((side == 0 || side == 63) && mirrored != lastMirrored) {
                                    side = CELL_PIXELS - side - 1;
                                    flip = !mirrored;
                                }
                                lastMirrored = flip;
                                // doorMirrored is set only for doors that have both a front and a
                                // back layer.
                                if (columnTable[type][0] != 0 && columnTable[type][wallLayerCount - 1] != 0) {
                                    doorMirrored = flip;
                                }
                            } else {
                                type -= TILE_OFFSET;
                            }
                            int dx = objects[idx][1] - playerX;
                            int dy = objects[idx][2] - playerY;
                            // Both squares are scaled by 64, so the root below is eight times the
                            // distance: dx 30, dy 40 gives distSq 160000 and dist 400. The long
                            // keeps the scaled squares from overflowing.
                            long distSq = ((long) dx * dx << 6) + ((long) dy * dy << 6);
                            // integer square root
                            int dist = 0;
                            // The first bit tested is 2^23, so dist stays below 2^24.
                            int bit = 16777216;
                            while ((bit >>= 1) > 0) {
                                if ((long) (dist + bit) * (dist + bit) <= distSq) {
                                    dist += bit;
                                }
                            }
                            // Adding 2^17 before the shift by 18 rounds to the nearest table index
                            // instead of truncating.
                            int projIndex = (int) ((long) dist * distScale + 131072L >> 18);
                            short scale = 0;
                            short offset = 0;
                            if (projIndex >= 0 && projIndex < shadeTable.length) {
                                scale = shadeTable[projIndex];
                                offset = projScaleTable[projIndex];
                            }
                            if (plain) {
                                drawFlatFloorSprite(column, light, scale, offset, type, cellX, cellY, side, eyeZ, horizonY, viewDepth, bottomLimit, topLimit);
                                continue;
                            }
                            // A door draws a front layer, a back layer lit with lightAlt, or both.
                            if (columnTable[type][0] != 0) {
                                drawStandingBlockStack(column, light, scale, offset, type, cellX, cellY, side, eyeZ, horizonY, viewDepth, bottomLimit, topLimit);
                            }
                            if (columnTable[type][wallLayerCount - 1] != 0) {
                                drawHangingBlockStack(column, lightAlt, scale, offset, type, cellX, cellY, side, eyeZ, horizonY, viewDepth, bottomLimit, topLimit);
                            }
                            continue;
                        }
                        // Non-entity billboards stand at the center of their cell.
                        spriteX = (cellX << CELL_SHIFT) + 32;
                        spriteY = (cellY << CELL_SHIFT) + 32;
                        type -= TILE_OFFSET;
                        if (column == centerColumn && spriteInfo[type] != null && (spriteInfo[type][8] & 0x80) == 0 && (spriteInfo[type][8] & 0x40) == 0) {
                            centerLight = light;
                            centerDistance = depth;
                        }
                        // Flag 0x20 raises the light by pulseValue. The halo sprite 80, drawn
                        // further down, gets the unraised light back.
                        if ((spriteInfo[type][8] & 0x20) != 0) {
                            light += pulseValue;
                        }
                    }
                    // An object with the same type and position as the one before is skipped, so a
                    // sprite listed twice in a row is drawn once.
                    if (spriteInfo[type] != null && spriteIndexedPixels[type] != null && (type != lastType || spriteX != lastX || spriteY != lastY)) {
                        lastType = type;
                        lastX = spriteX;
                        lastY = spriteY;
                        int distSq = (spriteX - playerX) * (spriteX - playerX) + (spriteY - playerY) * (spriteY - playerY);
                        if (distSq < 0) {
                            distSq = -distSq;
                        }
                        // integer square root
                        int dist = 0;
                        int bit = 65536;
                        while ((bit >>= 1) > 0) {
                            if ((dist + bit) * (dist + bit) <= distSq) {
                                dist += bit;
                            }
                        }
                        if (dist != 0 && dist <= maxDist + 1) {
                            int spriteDist = dist;
                            int dirAngle;
                            // binary search of the direction angle in the sine table
                            if (Math.abs(spriteX - playerX) < Math.abs(spriteY - playerY)) {
                                int adx = spriteX - playerX;
                                if (adx < 0) {
                                    adx = -adx;
                                }
                                int ratio = (adx << 15) / dist;
                                dirAngle = 0;
                                int step = 1024;
                                int quarter = 720;
                                int[] table = cosTable;
                                while ((step >>= 1) > 0) {
                                    int probe = dirAngle + step;
                                    if (probe > quarter) {
                                        probe = quarter;
                                    }
                                    // An index a quarter turn ahead reads the cosine, which falls
                                    // as the angle grows; that is why this branch tests >= and the
                                    // other tests <=.
                                    if (table[probe + quarter] >= ratio) {
                                        dirAngle += step;
                                    }
                                    if (dirAngle > quarter) {
                                        dirAngle = quarter;
                                    }
                                }
                            } else {
                                int ady = spriteY - playerY;
                                if (ady < 0) {
                                    ady = -ady;
                                }
                                int ratio = (ady << 15) / dist;
                                dirAngle = 0;
                                int step = 1024;
                                int quarter = 720;
                                int[] table = cosTable;
                                while ((step >>= 1) > 0) {
                                    int probe = dirAngle + step;
                                    if (probe > quarter) {
                                        probe = quarter;
                                    }
                                    if (table[probe] <= ratio) {
                                        dirAngle += step;
                                    }
                                    if (dirAngle > quarter) {
                                        dirAngle = quarter;
                                    }
                                }
                            }
                            // Spreads the quarter-turn angle over the full circle by the signs of
                            // the offsets. Positive x with negative y keeps the angle as found.
                            if (spriteY - playerY >= 0 && spriteX - playerX >= 0) {
                                dirAngle = 2880 - dirAngle;
                            } else if (spriteY - playerY >= 0 && spriteX - playerX <= 0) {
                                dirAngle = 1440 + dirAngle;
                            } else if (spriteY - playerY <= 0 && spriteX - playerX <= 0) {
                                dirAngle = 1440 - dirAngle;
                            }
                            // Direction relative to the view angle, folded into 0..2879.
                            int rel = dirAngle - angle;
                            if (rel < 0) {
                                rel += 2880;
                            }
                            if (rel >= 2880) {
                                rel -= 2880;
                            }
                            int relSin = cosTable[rel];
                            int cosIndex = rel + 720;
                            if (cosIndex >= 2880) {
                                cosIndex -= 2880;
                            }
                            // Horizontal screen offset: sin(rel) times the fine cosine, shifted by
                            // 16, then times the distance and divided by 32768.
                            int screenOffset = (int) ((long) relSin * secantTable[cosIndex] >> 16) * spriteDist >> 15;
                            int backAngle = rel - 720;
                            if (backAngle < 0) {
                                backAngle += 2880;
                            }
                            int tiltAngle = backAngle + pitch;
                            if (tiltAngle >= 2880) {
                                int wrappedTilt = tiltAngle - 2880;
                            }
                            int pitchIndex = pitch + 720;
                            if (pitchIndex >= 2880) {
                                pitchIndex -= 2880;
                            }
                            // Overwrites the distScale parameter with the cosine of the pitch, so
                            // wall and door sprites handled later in this same loop compute
                            // projIndex from this value, not the one passed in.
                            distScale = cosTable[pitchIndex];
                            // Depth along the view is the cosine of the pitch times the distance.
                            // Depths outside shadeTable draw with scale and offset zero.
                            int depthDist = distScale * spriteDist >> 15;
                            int objectIndex = idx;
                            short scale = 0;
                            short offset = 0;
                            if (depthDist >= 0 && depthDist < shadeTable.length) {
                                scale = shadeTable[depthDist];
                                offset = projScaleTable[depthDist];
                            }
                            // Glowing sprites first draw sprite 80 behind them, as a billboard or
                            // as a wall face depending on sprite 80's flag 2.
                            if ((spriteInfo[type][8] & 0x20) != 0) {
                                if ((spriteInfo[80][8] & 2) == 0) {
                                    drawStandingSpriteColumn(column, light - pulseValue, scale, offset, depthDist, screenOffset, 80, bottomLimit, topLimit);
                                } else {
                                    drawFlatFloorSprite(column, light - pulseValue, scale, offset, 80, cellX, cellY, 0, eyeZ, horizonY, viewDepth, bottomLimit, topLimit);
                                }
                            }
                            // Sprites with flag 0x80 are drawn unlit, using lightAlt instead of
                            // light.
                            if ((spriteInfo[type][8] & 0x80) == 0) {
                                drawStandingSpriteColumn(column, light, scale, offset, depthDist, screenOffset, type, bottomLimit, topLimit);
                                continue;
                            }
                            drawHangingSpriteColumn(column, lightAlt, scale, offset, depthDist, screenOffset, type, bottomLimit, topLimit);
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Clears markers equal to n + 1 in the 5x5 cells around entity n's cell, within 0..maxX and
     * 0..maxY. Markers of other entities are kept.
     */
    private static final void clearOccupancy(int n, byte[][] occ) {
        final int SIZE = 2;
        int px, py, ex, ey;
        for (py = -SIZE; py <= SIZE; py++)
            for (px = -SIZE; px <= SIZE; px++) {
                ex = px + (entities[1][n] >> CELL_SHIFT);
                ey = py + (entities[2][n] >> CELL_SHIFT);
                if (ex >= 0 && ex <= maxX && ey >= 0 && ey <= maxY &&
                        occ[ex][ey] == n + 1) {
                    occ[ex][ey] = 0;
                }
            }
    }

    /**
     * Same sweep as clearOccupancy, applied to objectMap.
     */
    private static final void clearObjectOccupancy(int n) {
        final int SIZE = 2;
        int px, py, ex, ey;
        for (py = -SIZE; py <= SIZE; py++)
            for (px = -SIZE; px <= SIZE; px++) {
                ex = px + (entities[1][n] >> CELL_SHIFT);
                ey = py + (entities[2][n] >> CELL_SHIFT);
                if (ex >= 0 && ex <= maxX && ey >= 0 && ey <= maxY &&
                        objectMap[ex][ey] == n + 1)
                    objectMap[ex][ey] = 0;
            }
    }

    private static final void clearFloorItemOccupancy(int n) {
        if (floorItemMap != null)
            clearOccupancy(n, floorItemMap);
    }

    /**
     * Centered pop-up menu with a red-bordered dark box, a red selection band
     * and a footer row holding two labels aligned left and right.
     */
    private final void drawPopup(Graphics g) {
        // The width is measured once from every label in textTable[2] and kept in popupWidth; the footer pair
        // plus two spaces can widen it.
        final int ITEMS = textTable[2].length;
        if (this.popupWidth <= 0) {
            for (int i = 0; i < ITEMS; i++) {
                int labelWidth = MenuScreen.mainFont.measureString(textTable[2][i]);
                if (labelWidth > this.popupWidth) this.popupWidth = labelWidth;
            }
        }
        if (firstPopupWidth == 0)
            firstPopupWidth = this.popupWidth;

        int row = 11;
        int footerWidth = MenuScreen.mainFont.measureString(textTable[row][0] + textTable[row][1] + "  ");
        if (footerWidth > this.popupWidth) this.popupWidth = footerWidth;

        int lineH = MenuScreen.mainFont.getLineHeight() + 2;
        int visibleItems = this.menuItemCount;
        // Item 3 is hidden while maxDetailLevel is below 1 and item 2 while blocked. The loop below
        // skips the same two, so the height matches the rows drawn.
        if (maxDetailLevel < 1) { visibleItems--; }
        if (blocked)
            visibleItems--;

        int totalH = lineH * visibleItems;
        int boxW = this.popupWidth;
        int boxX = (screenWidth - boxW) / 2;
        if (totalH >= screenHeight) {
            lineH = MenuScreen.mainFont.getLineHeight() + 2;
            totalH = lineH * visibleItems;
        }

        // footer row
        int footerHeight = MenuScreen.mainFont.getLineHeight() + 2;
        int boxH = totalH + footerHeight;
        // popupOffsetY moves the whole popup and its clip down the screen.
        int boxY = popupOffsetY + (screenHeight - boxH) / 2;

        g.setFont(MenuScreen.font);
        g.setClip(0, popupOffsetY, screenWidth, screenHeight);
        int savedColor = g.getColor();
        int popupBorder = 7; // big borders
        g.setColor(0x210000);
        g.fillRect(boxX - popupBorder, boxY - popupBorder, boxW + popupBorder + popupBorder, boxH + popupBorder + popupBorder);
        g.setColor(0xbd0000);
        // footerY is the top of the footer frame, right under the item rows.
        int footerY = boxY + totalH + popupBorder - 1;
        g.drawRect(boxX - popupBorder, boxY - popupBorder, boxW + popupBorder + popupBorder - 1, boxH + popupBorder + popupBorder - 1);
        if (footerHeight > 0)
            g.drawRect(boxX - popupBorder, footerY, boxW + popupBorder + popupBorder - 1, footerHeight);
        g.setColor(0x000000);
        g.drawRect(boxX - popupBorder - 1, boxY - popupBorder - 1, boxW + popupBorder + popupBorder - 1 + 2, boxH + popupBorder + popupBorder - 1 + 2);
        g.setColor(MenuScreen.textColor);
        if (footerHeight > 0) {
            footerY += 2;
            MenuScreen.mainFont.drawString(g, textTable[row][0], boxX - popupBorder + 3, footerY, Graphics.TOP | Graphics.LEFT);
            MenuScreen.mainFont.drawString(g, textTable[row][1], boxX - popupBorder + boxW + popupBorder + popupBorder - 3 - MenuScreen.mainFont.measureString(textTable[row][1]), footerY, Graphics.TOP | Graphics.LEFT);
        }

        int bandInset = 2; // highlight border
        // Blinking narrows the selection band by two pixels on each side.
        if (blinkOn) bandInset += 2;
        int renderLabelOffset = 3 - renderMode;
        for (int i = 0; i < this.menuItemCount; i++) {
            if ((i != 3 || maxDetailLevel >= 1) && (i != 2 || !blocked)) {
                int labelIndex = i;
                String suffix = "";
                // Alternate labels sit near the end of textTable[2] and are picked by offsets from
                // ITEMS.
                if (i == 1 && !ResourceLoader.soundEnabled)
                    labelIndex = ITEMS - 1 - 4;
                if (i == 2 && !ResourceLoader.vibrationEnabled)
                    labelIndex = ITEMS - 2 - 4;
                g.setColor(0x000000);
                String label = textTable[2][labelIndex] + suffix;
                if (i == 3 && detailLevel > 0)
                    label = textTable[2][ITEMS - 1 - 2 + detailLevel];
                if (i == 4 && renderLabelOffset > 0)
                    label = textTable[2][ITEMS - 1 - 4 + renderLabelOffset];
                // The black outline is drawn only while popupOutlinePending is set. Since popupOutlinePending is cleared at
                // the end, only the first paint after setting it gets the outline.
                if (popupOutlinePending && popupOutlineEnabled) {
                    for (int oy = -1; oy <= 1; oy++)
                        for (int ox = -1; ox <= 1; ox++) {
                            // softer variant skips the 4 diagonals
                            if ((ox != 0 || oy != 0) && (!outlineSkipsDiagonals || ox == 0 || oy == 0)) {
                                MenuScreen.mainFont.drawString(g, label,
                                        screenCenterX - (MenuScreen.mainFont.measureString(label) >> 1) + ox,
                                        boxY + oy, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                }
                // menuSelection is compared with the unfiltered index i, so hidden items still
                // keep their number.
                if (i == menuSelection) {
                    g.setColor(0x420000);
                    g.fillRect(boxX - popupBorder + bandInset, boxY - 1, boxW + popupBorder + popupBorder - bandInset - bandInset, lineH - 1);
                    g.setColor(0xbd0000);
                    g.drawRect(boxX - popupBorder + bandInset, boxY - 2, boxW + popupBorder + popupBorder - 1 - bandInset - bandInset, lineH);
                }
                g.setColor(MenuScreen.textColor);
                MenuScreen.mainFont.drawString(g, label, screenCenterX - (MenuScreen.mainFont.measureString(label) >> 1), boxY, Graphics.TOP | Graphics.LEFT);
                boxY += lineH;
            }
        }
        // Restores the caller's color; the font and clip stay changed.
        g.setColor(savedColor);
        popupOutlinePending = false;
    }

    /**
     * Keeps the entity at least 2 units from each edge of its current 64-unit cell, clamping the
     * local offset to 2..61. For example, x 128 becomes 130 and 191 becomes 189. The shift floors,
     * so negative coordinates also stay within their own cell.
     */
    private static final void clampEntityPos(int n) {
        final int PAD = 2;
        int px = entities[1][n];
        int py = entities[2][n];
        int cx = px >> CELL_SHIFT;
        int cy = py >> CELL_SHIFT;
        int lx = px - (cx << CELL_SHIFT);
        int ly = py - (cy << CELL_SHIFT);
        if (lx < PAD) lx = PAD;
        if (ly < PAD) ly = PAD;
        int max = CELL_MASK - PAD;
        if (lx > max) lx = max;
        if (ly > max) ly = max;
        entities[1][n] = (cx << CELL_SHIFT) + lx;
        entities[2][n] = (cy << CELL_SHIFT) + ly;
    }

    /**
     * Fills one column downward from row yv, column xv, stopping before both clipBottom - 1 and
     * limit. The fill color is the pixel at clipBottom - 1, or the pixel one row above the start
     * when that index is at or past limit. clipBottom then becomes start + 1, so later calls stop
     * at this row.
     */
    private static final void fillColumnDown(int xv, int yv, int limit) {
        int[] pd = pixels;
        int downStride = lineStride;
        int start = yv * downStride + xv;
        int fillEnd = clipBottom - 1;
        if (start < limit && fillEnabled && start < fillEnd) {
            int last = fillEnd;
            if (last >= limit) last = start - downStride;
            int fillRaw = pd[last];
            if (fillEnd > limit) fillEnd = limit;
            clipBottom = start + 1;
            boolean doubledDown = renderMode > 1;
            for (; start < fillEnd; start += downStride) {
                pd[start] = fillRaw;
                // When renderMode exceeds 1, columns are two pixels wide, so the right neighbour
                // is filled too.
                if (doubledDown) {
                    pd[start + 1] = fillRaw;
                }
            }
            return;
        }
    }

    /**
     * Here yv is a pixel index, not a row. This fills from clipTop - 1 up to yv inclusive. When
     * clipTop - 1 is negative, filling starts at xv with the color one row below yv. clipTop
     * then becomes yv + 1.
     */
    private static final void fillColumnUp(int xv, int yv) {
        int[] pd = pixels;
        int upStride = lineStride;
        int fillStart = clipTop - 1;
        if (yv >= 0 && ceilingTextured && fillStart < yv) {
            int last = fillStart;
            if (last < 0) last = yv + upStride;
            int fillRaw = pd[last];
            if (fillStart < 0) fillStart = xv;
            clipTop = yv + 1;
            boolean doubledUp = renderMode > 1; // draw doubling
            for (; fillStart <= yv; fillStart += upStride) {
                pd[fillStart] = fillRaw;
                if (doubledUp) {
                    pd[fillStart + 1] = fillRaw;
                }
            }
            return;
        }
    }

    /**
     * Loads sky<skyIndex> as PNG, falling back to JPG, into skyPixels as ARGB pixels, skyWidth
     * wide and skyHeight tall. If loading fails before the array is made, skyPixels stays null and
     * the next call tries again.
     */
    private static final void loadSky() {
        if (skyPixels != null) return;
        // Skips loading only when caching is off, defaultCeilingPiece is nonzero and ceilingPieces is null.
        if ((cacheEnabled == false && defaultCeilingPiece != 0))
            if (ceilingPieces == null)
                return;
        try {
            Image img = null;
            String skyName = "sky" + skyIndex;
            try {
                img = ResourceLoader.loadImage("/" + skyName + ".png");
            } catch (Exception pngError) {}
            if (img == null) img = ResourceLoader.loadImage("/" + skyName + ".jpg");
            skyWidth = img.getWidth();
            skyHeight = img.getHeight();
            skyPixelCount = skyWidth * skyHeight;
            skyPixels = new int[skyPixelCount];
            img.getRGB(skyPixels, 0, skyWidth, 0, 0, skyWidth, skyHeight);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the "ci" resource as entries of 7 bytes and drops a trailing partial entry, so 15
     * bytes give two entries. An absent or empty resource leaves ciTable null, and the next call
     * reads it again.
     */
    private static final void loadCiTable() {
        if (ciTable != null) return;
        byte[] ciBytes = ResourceLoader.instance.readResource("ci", -1);
        if (ciBytes != null && ciBytes.length > 0) {
            int ciEntrySize = 7; // bytes per entry
            ciTable = new short[ciBytes.length / ciEntrySize][ciEntrySize];
            int ciByteIndex = 0;
            for (int ciEntry = 0; ciEntry < ciTable.length; ++ciEntry)
                for (int i = 0; i < ciEntrySize; ++i, ++ciByteIndex) {
                    ciTable[ciEntry][i] = ciBytes[ciByteIndex];
                    if (i < 4 && ciTable[ciEntry][i] < 0) // the first four bytes are unsigned
                        ciTable[ciEntry][i] += 256;
                }
            return;
        }
    }

    /**
     * Mirrors the layer returned by readLayer: 2 flips each row left-right, 1 reverses the row
     * order, and any other value returns it unchanged.
     */
    static final byte[] rotateBytes(byte[] buffer, int x, int y, int width, int height, int rotation) {
        byte[] dataA = readLayer(buffer, true, x, y, width, height);
        if (rotation == 2) {
            // mirror each row horizontally
            byte[] data = new byte[dataA.length];
            int j = 0;
            for (int i = 0; i < height; i++) {
                int k = width - 1;
                for (int l = 0; l < width; l++) {
                    data[j * width + k] = dataA[i * width + l];
                    k--;
                }
                j++;
            }
            return data;
        }
        if (rotation == 1) {
            // mirror the rows vertically
            byte[] data = new byte[dataA.length];
            int j = height - 1;
            for (int i = 0; i < height; i++) {
                int k = 0;
                for (int l = 0; l < width; l++) {
                    data[j * width + k] = dataA[i * width + l];
                    k++;
                }
                j--;
            }
            return data;
        }
        return dataA;
    }

    /**
     * Cuts the width x height region at orX, orY out of image into an RGB image with transparency.
     * The result is mirrored left-right when rotation is 2; other rotations leave it unmirrored.
     */
    static final Image makeMaskedImage(Image image, int orX, int orY, int width, int height, int rotation) {
        Image onBlackImage = Image.createImage(width, height);
        Image onWhiteImage = Image.createImage(width, height);

        // draw the image once on black and once on white
        Graphics gMask = onBlackImage.getGraphics();
        gMask.setColor(0x000000);
        gMask.fillRect(0, 0, width, height);
        gMask.drawImage(image, -orX, -orY, Graphics.TOP | Graphics.LEFT);

        Graphics gMask2 = onWhiteImage.getGraphics();
        gMask2.setColor(0xffffff);
        gMask2.fillRect(0, 0, width, height);
        gMask2.drawImage(image, -orX, -orY, Graphics.TOP | Graphics.LEFT);

        int[] onBlackPixels = new int[width * height];
        onBlackImage.getRGB(onBlackPixels, 0, width, 0, 0, width, height);

        int[] onWhitePixels = new int[width * height];
        onWhiteImage.getRGB(onWhitePixels, 0, width, 0, 0, width, height);

        // pixels that follow the background color are transparent
        for (int i = 0; i < onBlackPixels.length; i++) {
            // A pixel is transparent when it stays close to the backdrop in both renders: a packed
            // value of at most 0x202020 on black and at least 0xdfdfdf on white. Because the whole
            // 24-bit value is compared, the red byte dominates. An empty pixel reads 0x000000 and
            // 0xffffff and becomes 0, while opaque 0xff0000 stays.
            if ((onBlackPixels[i] & 0x00ffffff) <= 0x202020 && (onWhitePixels[i] & 0x00ffffff) >= 0xdfdfdf) {
                onBlackPixels[i] = 0;
            }
        }
        int[] rotated = onBlackPixels;

        if (rotation == 2) {
            int[] data = new int[rotated.length];
            int j = 0;
            for (int i = 0; i < height; i++) {
                int k = width - 1;
                for (int l = 0; l < width; l++) {
                    data[j * width + k] = rotated[i * width + l];
                    k--;
                }
                j++;
            }
            // Passing true keeps the alpha, so the zeroed pixels draw as transparent.
            return Image.createRGBImage(data, width, height, true);
        }
        return Image.createRGBImage(rotated, width, height, true);
    }


	/**
	 * Cut a region out of an image and return its pixels with a transparency
	 * mask. The region is drawn once over black and once over white; pixels
	 * that stay near black on the first and near white on the second are
	 * transparent, all others are made opaque.
	 *
	 * @param src source image
	 * @param srcX left of the region
	 * @param srcY top of the region
	 * @param dstW region width
	 * @param dstH region height
	 * @param n 2 mirrors the pixels horizontally, 1 flips them vertically,
	 *	anything else keeps them as they are
	 */
	static final int[] rotateSpriteMask(Image src, int srcX, int srcY,
			int dstW, int dstH, int n) {
		int w = dstW, h = dstH;
		Image blackCopy = Image.createImage(w, h);
		Image whiteCopy = Image.createImage(w, h);
		Graphics g = blackCopy.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.drawImage(src, -srcX, -srcY, Graphics.TOP | Graphics.LEFT);
		Graphics g3 = whiteCopy.getGraphics();
		g3.setColor(0xFFFFFF);
		g3.fillRect(0, 0, w, h);
		g3.drawImage(src, -srcX, -srcY, Graphics.TOP | Graphics.LEFT);

		int[] data = new int[w * h];
		blackCopy.getRGB(data, 0, w, 0, 0, w, h);
		int[] whitePixels = new int[w * h];
		whiteCopy.getRGB(whitePixels, 0, w, 0, 0, w, h);

		for (int i = 0; i < data.length; i++) {
			// The alpha byte is dropped so that only RGB is compared.
			int blackRgb = data[i] & 16777215;
			int whiteRgb = whitePixels[i] & 16777215;
			boolean dark = blackRgb <= 0x202020;
			boolean light = whiteRgb >= 0xDFDFDF;
			if (dark && light) {

				data[i] = 0;
			} else {

				data[i] |= 0xFF000000;
			}
		}

		int[] rgb = data;
		if (n == 2) {

			rgb = new int[rgb.length];
			for (int r = 0; r < h; r++) {
				// Column c goes to column w - 1 - c: column 0 lands at the right edge.
				for (int c = 0, mirroredCol = w - 1; c < w; c++, mirroredCol--) {
					rgb[r * w + mirroredCol] = data[r * w + c];
				}
			}
		} else if (n == 1) {

			rgb = new int[rgb.length];
			for (int r = 0, mirroredRow = h - 1; r < h; r++, mirroredRow--) {
				for (int c = 0; c < w; c++) {
					rgb[mirroredRow * w + c] = data[r * w + c];
				}
			}
		}

		return rgb;
	}

	/**
	 * Build the 3D rendering lookup tables for the current viewport. Does
	 * nothing when the (even-rounded) viewport height has not changed.
	 */
	private static final void initLookupTables() {
		// Both sizes are rounded down to even, so 241 becomes 240.
		lineStride = (lineStride >> 1) << 1;
		viewHeight = (viewHeight >> 1) << 1;
		if (viewHeight == lastViewHeight)
			return;
		// Since - binds tighter than >>, this is (screenHeight - viewHeight) >> 1, which centres
		// the view vertically: 320 and 240 give 40.
		AppMain.game.viewTop = AppMain.game.screenHeight - viewHeight >> 1;
		lastViewHeight = viewHeight;

		int midRow = viewHeight >> 1;

		angleStep = 3;

		// Rounded VIEW_ANGLE / lineStride, at least 1.
		angleStep = (VIEW_ANGLE + lineStride / 2 - 2) / lineStride;
		if (angleStep < 1)
			angleStep = 1;

		brightness = angleStep * 3;
		// The lamp pickup (53) restores this default.
		defaultBrightness = brightness;

		// 450 / 3 = 150, so scaledRange below is 64 * 150 = 9600.
		int range = PROJECTION_SCALE / angleStep;

		groupHeight = range;

		int scaledRange = (CELL_PIXELS * range);
		int farRange = (CELL_PIXELS * raySlices.length);

		shadeTable = new short[farRange];
		projScaleTable = new short[farRange];
		tableSize = shadeTable.length;
		int fov = viewHeight;
		if (fov < lineStride)
			fov = lineStride;
		// viewHeight 240 gives 482 after the + 2, and that also becomes the cutoff.
		int maxfog = fov * 2;
		if (maxfog < 256)
			maxfog = 256;
		maxfog += 2;
		int cutoff = MAX_FAR_CLIP;
		if (cutoff > maxfog)
			cutoff = maxfog;
		// Rounded scaledRange / y, clamped, for every distance y.
		for (int y = 1; y < shadeTable.length; y++) {
			// For y = 100 and scaledRange 9600: (9600 + 50) / 100 = 96.
			int m = (scaledRange + (y >> 1)) / y;
			if (m > cutoff)
				m = cutoff;
			shadeTable[y] = (short) m;
			// Same division with scaledRange scaled up by 2^scaleShift. It is clamped to 32767 so
			// the short cast keeps its value.
			m = ((scaledRange << scaleShift) + (y >> 1))
					/ y;
			if (m > MAX_FAR_CLIP)
				m = MAX_FAR_CLIP;
			projScaleTable[y] = (short) m;
		}
		// Distance 0 would divide by zero, so it gets the largest value instead.
		shadeTable[0] = MAX_FAR_CLIP;

		// Row y holds x * 32 / y * 32 for each column x.
		patternTable = new short[maxfog + 1][];
		for (int y = 0; y < patternTable.length; y++) {
			// Row y has y + 3 entries. Row 0 stays all zero because of the y != 0 test. For x = 5
			// and y = 10: 5 * 32 / 10 = 16, times 32 gives 512.
			patternTable[y] = new short[y + 3];
			for (int x = 0; x < patternTable[y].length; x++) {
				if (y != 0 && x < patternTable[y].length)
					patternTable[y][x] = (short) (x * 32 / y * 32);
			}
		}

		depthTable = new int[fov + 32];

		// Fill the depth map outwards from the middle scanline, from the
		// farthest distance to the nearest.
		int hiIdx = midRow, loIdx = midRow;

		// Rows that the loop below never reaches keep this far marker.
		for (int y = 0; y < viewHeight; y++)
			depthTable[y] = 0x3FFFFFFF;

		for (int y = shadeTable.length - 1; y >= 0; y--) {
			int edge = midRow + (projScaleTable[y] >> scaleShift);

			while (hiIdx <= edge) {

				// hiIdx can pass the end of the table and loIdx can drop below 0; those writes are
				// skipped, but both indexes keep moving.
				if (hiIdx < depthTable.length)
					depthTable[hiIdx] = y;
				if (loIdx >= 0)
					depthTable[loIdx] = y;
				// h2 sets the next edge, so a larger wallLayerCount * shadeTable[y] moves the loop
				// on to the next distance sooner. Rows nearest the middle get the farthest
				// distances, because y counts down.
				int h2 = (wallLayerCount * shadeTable[y])
						>> scaleShift;
				edge = hiIdx - h2;
				hiIdx++;
				loIdx--;
			}
		}

		texColumnTable = new int[CELL_PIXELS];
		for (int s = 0; s < texColumnTable.length; s++)
			texColumnTable[s] = (s * 32) >> 6;

		// Release the old pixel buffer before allocating the new one.
		try {
			pixels = null;
			// If the sleep is interrupted, the allocation is skipped and pixels stays null.
			Thread.sleep(33);
			pixels = new int[lineStride * viewHeight];
		} catch (Exception e) {
		}

	}

	/**
	 * Parse the "cc3" resource into pieceTable[10][pieceCount + 2]: each
	 * 10-byte record is one piece. Fields 0..3 and 8 are read unsigned;
	 * fields 0..3 are then scaled by 32 / 48.
	 */
	private static final void loadCc3Table() {
		if (pieceTable != null)
			return;
		byte[] b = ResourceLoader.instance.readResource("cc3", -1);

		// Trailing bytes that do not fill a whole 10-byte record are ignored.
		pieceCount = b.length / 10;
		// The two extra columns beyond pieceCount stay zero.
		pieceTable = new short[10][pieceCount + 2];
		int pos = 0;
		for (int col = 0; col < pieceCount; col++) {
			for (int row = 0; row < 10; row++) {
				pieceTable[row][col] = b[pos];
				pos++;
			}
			for (int k = 0; k < 4; k++) {
				if (pieceTable[k][col] < 0)
					pieceTable[k][col] += 256;

				// Dividing before multiplying drops the remainder: 96 and 100 both become 64.
				pieceTable[k][col] = (short) ((pieceTable[k][col] / 48) * 32);

			}

			if (pieceTable[8][col] < 0)
				pieceTable[8][col] += 256;

		}
	}

	/**
	 * Parse the "cu3" resource into spriteInfo[nItems][10]. Fields 0..5 and
	 * 8 are read unsigned.
	 */
	private static final void loadCu3Table() {
		if (spriteInfo != null)
			return;
		byte[] b = ResourceLoader.instance.readResource("cu3", -1);
		int nItems = b.length / 10;
		spriteInfo = new short[nItems][10];
		spriteCount = spriteInfo.length;
		int pos = 0;

		boolean anyNonZeroByte = false;
		for (int p = 0; p < nItems; p++) {
			for (int i = 0; i < 10; i++) {
				spriteInfo[p][i] = b[pos];
				if (b[pos] != 0)
					anyNonZeroByte = true;
				pos++;
			}
			// Convert signed to unsigned indices.
			for (int i = 0; i < 6; i++) {
				if (spriteInfo[p][i] < 0)
					spriteInfo[p][i] += 256;
			}

			if (spriteInfo[p][8] < 0)
				spriteInfo[p][8] += 256;

		}

	}

	/**
	 * Parse "cw3" into columnTable[256][wallLayerCount + 2]. The resource holds
	 * records of cw3LayerCount + 2 bytes; each record becomes one row, with its
	 * first wallLayerCount entries stored in reverse order and the rest copied
	 * after them.
	 */
	private static final void loadCw3Table() {
		if (columnTable != null)
			return;
		byte[] b = ResourceLoader.instance.readResource("cw3", -1);
		int cw3RecordSize = cw3LayerCount + 2;
		int rows = b.length / cw3RecordSize;
		short[][] raw = new short[cw3RecordSize][rows + 2];
		int pos = 0;
		for (int k = 0; k < rows; k++) {
			for (int r = 0; r < cw3RecordSize; r++) {
				raw[r][k] = b[pos];
				pos++;
			}
		}
		columnTable = new short[256][wallLayerCount + 2];
		// At most 256 rows are filled, whatever the resource size.
		for (int r = 0; r < columnTable.length && r < rows; r++) { // rows beyond 'rows' stay zero
			for (int k = wallLayerCount; k < cw3RecordSize; k++)
				columnTable[r][k] = raw[k][r];
			for (int k = 0; k < wallLayerCount; k++)
				columnTable[r][wallLayerCount - 1 - k] = raw[k][r];
			if (columnTable[r][wallLayerCount + 1] < 0)
				columnTable[r][wallLayerCount + 1] += 256;
			for (int k = 0; k < wallLayerCount; k++) {
				if (columnTable[r][k] < 0)
					columnTable[r][k] += 256;
			}
		}
	}

	/**
	 * Load the overlay images /o0.png../o7.png. Images 2 and 6 are copied onto
	 * a black background; images 1 and 4 also get a mirrored copy at index + 8.
	 */
	private static final void loadOverlayImages() {
		// This runs on every call, even when the images are already loaded.
		loadCiTable();
		if (images != null)
			return;

		// There are 16 slots so the mirrored copies at k + 8 fit.
		images = new Image[16];

		for (int k = 0; k < 8; k++) {
			try {
				Image image = ResourceLoader.loadImage("/o" + k + ".png");

				if ((k == 2) || (k == 6)) {
					images[k] = Image.createImage(image.getWidth(), image
							.getHeight());
					Graphics g = images[k].getGraphics();
					g.setColor(0);
					g.fillRect(0, 0, image.getWidth(), image.getHeight());

					g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
					image = null;
				} else {
					images[k] = image;
					if ((k == 1) || (k == 4)) {


						images[k + 8] = makeMaskedImage(image, 0, 0, image.getWidth(), image
								.getHeight(), 2); 
						
					}

				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Reset the progress bar layout and the loading counters.
	 */
	private final void resetLayout() {
		int initialOffset = 10;
		barHeight = 2;
		// position bar progress
		loadingBarX = screenWidth >> 4;
		barWidth = screenWidth - (loadingBarX * 2);
		if (barCapsImage != null) {
			// A 100-pixel-wide barCapsImage gives loadingBarX = 46 and barWidth 240 - 92 = 148, which the
			// centring below keeps at 46.
			loadingBarX = (barCapsImage.getWidth() >> 1);
			barHeight = barCapsImage.getHeight() - barHeightInset;
			loadingBarX -= 4;
			barWidth = screenWidth - (loadingBarX * 2);
		}

		// horizontal centering.
		loadingBarX = (screenWidth - barWidth) / 2;
		barOffset = -initialOffset;
		progressBlips = 0;
		loadStepsDone = 0;

		loadStepsDone = 0;
		// Number of loading steps still to come.
		int pendingSteps = 0;
		// Each table still to load adds one progress step per entry.
		if (pieceTextures == null) pendingSteps += pieceCount;
		if (spriteIndexedPixels == null) pendingSteps += spriteCount;

		loadStepCount = pendingSteps;
		titlePending = true;
	}

	/**
	 * Walk the map and record every solid cell that has no piece yet in a
	 * free slot of doorTable: [1] and [2] hold its column and row, [3] and
	 * [4] the first orthogonal neighbour of the same kind (or -1).
	 */
	private static final void buildDoorTable() {
		// Reset membership.
		for (int i = 0; i < doorTable.length; i++)
			doorTable[i] = null;
		// scan order: left→right, top→bottom.
		for (int r = 0; r <= maxY; r++) {
			for (int c = 0; c <= maxX; c++) {
				int blockValue = wallsX[c][r];
				if (blockValue < 0)
					blockValue += 256;
				int wallValue = wallsY[c][r];
				if (wallValue < 0)
					wallValue += 256;
				// A cell counts as solid if either layer reaches solidLimit.
				if (blockValue < solidLimit && wallValue < solidLimit)
					continue;
				if (findDoorAt(c, r)[0] >= 0)
					continue;

				// Find free slot.
				int slot = -1;
				for (int s = 0; s < doorTable.length; s++) {
					if (doorTable[s] == null) {
						slot = s;
						break;
					}
				}
				// When every slot is taken, the cell gets no group.
				if (slot < 0)
					continue;
				doorTable[slot] = new int[9];
				int partnerC = -1, partnerR = -1;
				// Only the four orthogonal neighbours are tried, in the order up, left, right,
				// down, and the first match wins.
				search: for (int dr2 = -1; dr2 <= 1; dr2++)
					for (int dc2 = -1; dc2 <= 1; dc2++)
						if ((dc2 != 0 || dr2 != 0)
								&& (dc2 == 0 || dr2 == 0)) {
							int cc = c + dc2, rr = r + dr2;
							if (cc < 0 || cc > maxX || rr < 0
									|| rr > maxY)
								continue;
							int neighbourBlock = wallsX[cc][rr];
							if (neighbourBlock < 0)
								neighbourBlock += 256;
							int neighbourWall = wallsY[cc][rr];
							if (neighbourWall < 0)
								neighbourWall += 256;
							if (neighbourBlock < solidLimit && neighbourWall < solidLimit)
								continue;
							if (findDoorAt(cc, rr)[0] >= 0)
								continue;
							partnerC = cc;
							partnerR = rr;
							break search;
						}
				doorTable[slot][1] = c;
				doorTable[slot][2] = r;
				doorTable[slot][3] = partnerC;
				doorTable[slot][4] = partnerR;
			}
		}
		advanceDoors(true);
	}

	/**
	 * Walk the map and record every cliff cell without an entry in a free
	 * slot of liftTable: [1] and [2] hold its column and row, [3] and [4] the
	 * last orthogonal neighbour of the same height value (or -1), [8] and [9]
	 * the lowest and highest tile height of the cell and its orthogonal
	 * neighbours.
	 */
	private static final void buildLiftTable() {
		for (int i = 0; i < liftTable.length; i++)
			liftTable[i] = null;
		if (heightMap == null)
			return;
		// scan order: left→right, top→bottom.
		for (int r = 0; r <= maxY; r++) {
			for (int c = 0; c <= maxX; c++) {
				if (!isLiftCell(c, r))
					continue;
				if (findLiftAt(c, r)[0] >= 0)
					continue;
				// Find free slot.
				int slot = -1;
				for (int s = 0; s < liftTable.length; s++) {
					if (liftTable[s] == null) {
						slot = s;
						break;
					}
				}
				if (slot < 0)
					continue;
				liftTable[slot] = new int[12];

				// These starting extremes are replaced by the first real height.
				int minHeight = 127, maxHeight = -127;
				int partnerC = -1, partnerR = -1;
				// The centre cell also runs through this loop. It counts towards the height range
				// but can never be its own partner.
				for (int dr2 = -1; dr2 <= 1; dr2++)
					for (int dc2 = -1; dc2 <= 1; dc2++) {
						if (dc2 != 0 && dr2 != 0)
							continue;
						int cc2 = c + dc2, rr2 = r + dr2;
						if (cc2 < 0 || cc2 > maxX || rr2 < 0
								|| rr2 > maxY)
							continue;
						// No break here, so the last match wins: down beats right, left and up.
						if ((dc2 != 0 || dr2 != 0)
								&& isLiftCell(cc2, rr2)
								&& heightMap[cc2][rr2] == heightMap[c][r]
								&& findLiftAt(cc2, rr2)[0] < 0) {
							partnerC = cc2;
							partnerR = rr2;
						}
						if (unmarkedFloorHeight(cc2, rr2) < minHeight)
							minHeight = unmarkedFloorHeight(cc2, rr2);
						if (unmarkedFloorHeight(cc2, rr2) > maxHeight)
							maxHeight = unmarkedFloorHeight(cc2, rr2);
					}
				liftTable[slot][1] = c;
				liftTable[slot][2] = r;
				liftTable[slot][3] = partnerC;
				liftTable[slot][4] = partnerR;
				liftTable[slot][8] = minHeight;
				liftTable[slot][9] = maxHeight;
			}
		}
		updateAnimations(true);
	}

	/**
	 * Parse the "mua" resource into entityDefs[n][28]; fields 0 and 26 are read
	 * unsigned. Rows other than row 8 whose "u" resource is missing take over
	 * field 0 and fields 7..24 from the first row whose resource exists.
	 */
	private static final void loadMuaTable() {
		if (entityDefs != null)
			return;
		int muaRecordSize = 28;
		byte[] b = ResourceLoader.instance.readResource("mua", -1);
		// With no resource, entityDefs stays null and the next call tries again.
		if (b == null || b.length <= 0)
			return;
		int entityDefCount = b.length / muaRecordSize;
		entityDefs = new short[entityDefCount][muaRecordSize];
		int pos = 0;
		for (int i = 0; i < entityDefCount; i++) {
			for (int j = 0; j < muaRecordSize; j++) {
				entityDefs[i][j] = b[pos];
				pos++;
			}
			if (entityDefs[i][0] < 0)
				entityDefs[i][0] += 256;
			if (entityDefs[i][26] < 0)
				entityDefs[i][26] += 256;
		}
		// spriteInfo must already be loaded, or the row fix-up below is skipped.
		if (spriteInfo == null)
			return;
		int ref = -1;
		for (int i = 0; i < entityDefCount; i++) {
			// Field 0 being 0 means the row has no sprite, and row 8 is never used as the source
			// row or changed.
			if (entityDefs[i][0] > 0 && spriteInfo[entityDefs[i][0]] != null
					&& ResourceLoader.instance.getResourceSize("u"
							+ spriteInfo[entityDefs[i][0]][9]) > 0
					&& i != 8) {
				ref = i;
				break;
			}
		}
		if (ref < 0)
			return;
		for (int i = 0; i < entityDefCount; i++) {
			if (entityDefs[i][0] > 0
					&& spriteInfo[entityDefs[i][0]] != null
					&& ResourceLoader.instance.getResourceSize("u"
							+ spriteInfo[entityDefs[i][0]][9]) <= 0
					&& i != 8) {
				// Only field 0 and fields 7..24 are copied; fields 1..6 and 25..27 keep their own
				// values.
				entityDefs[i][0] = entityDefs[ref][0];
				for (int s = 7; s < 25; s++)
					entityDefs[i][s] = entityDefs[ref][s];
			}
		}
	}

	/**
	 * Load the level images /l0../l9 (png, else jpg) and cut the masked
	 * pixel data of every visible piece out of the image it refers to.
	 */
	private static final void loadLevelImages() {
		loadCc3Table();
		if (pieceTextures != null)
			return;
		pieceTextures = new int[pieceCount][];

		Image bg = null;

		for (int i = 0; i < 10; i++) {
			try {
				bg = null;
				Thread.sleep(33);
				bg = ResourceLoader.loadImage("/l" + i
						+ ".png");
			} catch (Exception e) {
			}
			// If the png is missing, the jpg of the same number is tried.
			if (bg == null) {
				try {
					bg = ResourceLoader.loadImage("/l" + i
							+ ".jpg");
				} catch (Exception e) {
				}
			}
			for (int u = 0; u < pieceCount; u++) {
				// Pieces with zero size or not used by the map stay empty.
				if (pieceTable[2][u] == 0 || pieceTable[3][u] == 0
						|| neededPieces != null && !neededPieces[u]) {
					pieceTextures[u] = null;
				} else {
					if (bg != null && pieceTable[9][u] == i) {
						// Optionally share the pixel data of an earlier piece
						// cut from the same position of the same image.
						int share = -1;
						if (dupCheck) {
						for (int j = 0; j < u; j++) {
							if (pieceTable[0][j] == pieceTable[0][u]
									&& pieceTable[1][j] == pieceTable[1][u]
									&& pieceTable[9][j] == pieceTable[9][u]
									&& pieceTextures[j] != null)
							{ share = j; break; }
						}
						}
						// The two pieces then hold the same array, so any later change to one
						// shows in the other.
						if (share >= 0)
							pieceTextures[u] = pieceTextures[share];
						else {
							int cutSize = 0;
							// Fields 2 and 3 are unsigned and non-zero by this point, so the cut
							// region is always 32 by 32.
							if (pieceTable[2][u] > 0
									&& pieceTable[3][u] > 0)
								cutSize = 32;

							pieceTextures[u] = rotateSpriteMask(
									bg, pieceTable[0][u],
									pieceTable[1][u], cutSize,
									cutSize, 0);
							tintPieceTexture(u, pieceTable[5][u],
									pieceTable[6][u], pieceTable[7][u]);
						}
					}
				}
				// Counts once for each piece whose image index is i, whether or not pixels were
				// cut, so that resetLayout's loadStepCount of pieceCount is reached when field 9 lies
				// in 0..9.
				if (pieceTable[9][u] == i)
					AppMain.game.updateProgress();
			}
		}

	}

	/**
	 * Build cosTable[2880] from the packed "sin" resource by quadrant
	 * symmetry, and secantTable[2880] holding the rounded 2^31 / cosTable[k]
	 * (524288 where the entry is zero), clamped to the int range.
	 */
	private static final void loadSinTable() {
		if (sinLoaded)
			return;
		// Set before reading, so a later call returns at once even if this load throws part-way.
		sinLoaded = true;

		// 720 big-endian 16-bit values, followed by one implicit 65536.
		byte[] b = ResourceLoader.instance.readResource("sin", -1);
		int[] quarterWave = new int[QUARTER_SINE_SIZE];
		int pos = 0;
		for (int k = 0; k < QUARTER_SINE_SIZE - 1; k++) {
			quarterWave[k] = (toUnsigned(b[pos]) << 8)
					+ toUnsigned(b[pos + 1]);
			pos += 2;
		}
		quarterWave[QUARTER_SINE_SIZE - 1] = (1) << 16;

		// Halve every value, rounding away from zero.
		int halveShift = 1;
		// Precedence makes this 1 << (halveShift - 1), which is 1, so 65536 becomes 32768 and 3 becomes 2.
		int rnd = 1 << halveShift - 1;
		for (int i = 0; i < quarterWave.length; i++) {
			if (quarterWave[i] >= 0)
				quarterWave[i] = (quarterWave[i] + rnd);
			else
				quarterWave[i] = (quarterWave[i] - rnd);
			quarterWave[i] = quarterWave[i] >> halveShift;
		}

		cosTable = new int[4 * (QUARTER_SINE_SIZE - 1)];
		secantTable = new int[4 * (QUARTER_SINE_SIZE - 1)];

		int sign = 1;
		int quarterIndex = 0;
		// First quadrant: table read forwards.
		for (int i = 0; i < QUARTER_SINE_SIZE - 1; i++) {
			cosTable[i] = quarterWave[quarterIndex];
			quarterIndex += 1 * sign;
		}
		// Second quadrant: table read backwards.
		int clampLimit = Integer.MAX_VALUE;
		// quarterIndex starts at 720 here, so index 720 holds the peak quarterWave[720] = 32768 and the run falls
		// back to quarterWave[1]; the third quadrant starts again at quarterWave[0], and index 2160 holds -32768.
		for (int i = QUARTER_SINE_SIZE - 1; i < 2 * (QUARTER_SINE_SIZE - 1); i++) {
			cosTable[i] = quarterWave[quarterIndex];
			quarterIndex -= 1 * sign;
		}
		// Third and fourth quadrants: the same, negated.
		for (int i = 2 * QUARTER_SINE_SIZE - 2; i < 3 * (QUARTER_SINE_SIZE - 1); i++) {
			cosTable[i] = -quarterWave[quarterIndex];
			quarterIndex += 1 * sign;
		}
		for (int i = 3 * QUARTER_SINE_SIZE - 3; i < 4 * (QUARTER_SINE_SIZE - 1); i++) {
			cosTable[i] = -quarterWave[quarterIndex];
			quarterIndex -= 1 * sign;
		}
		for (int i = 0; i < cosTable.length; i++) {
			// Rounded 2^31 / value, computed in long so 2^31 itself fits: 32768 gives 65536, and 3
			// gives 715827883; a value of 1 gives 2^31, which the clamp below cuts to
			// Integer.MAX_VALUE.
			long secantValue = (cosTable[i] == 0) ? 524288L
					: (2147483648L + (Math.abs(cosTable[i]) >> 1))
							/ cosTable[i];
			if (secantValue > clampLimit)
				secantValue = clampLimit;
			if (secantValue < -clampLimit)
				secantValue = -clampLimit;
			secantTable[i] = (int) secantValue;
		}

	}

	/**
	 * Mark in neededPieces every piece the current map refers to, so that
	 * only those are loaded. Left null when caching is on or the tables are
	 * missing.
	 */
	private static final void computeNeededPieces() {
		neededPieces = null;
		// cacheEnabled starts true, so the flags are usually null, and loadLevelImages then treats
		// every piece as used.
		if (cacheEnabled || columnTable == null || wallsX == null)
			return;
		neededPieces = new boolean[pieceCount];
		for (int r = 0; r <= maxY; r++) {
			for (int c = 0; c <= maxX; c++) {
				for (int passes = 0; passes < 2; passes++) {
					int idx = passes == 0 ? toUnsigned(wallsX[c][r])
							: toUnsigned(wallsY[c][r]);
					// Values at or above solidLimit fold back: solidLimit + 5 gives 5. Zero means
					// no piece.
					if (idx >= solidLimit)
						idx -= solidLimit;
					if (idx == 0)
						continue;
					for (int k = 0; k < wallLayerCount; k++)
						neededPieces[columnTable[idx][k]] = true;
				}
				if (floorPieces != null) {
					neededPieces[toUnsigned(floorPieces[c][r])] = true;

					// A piece's field 8 names a second piece that is marked along with it.
					neededPieces[pieceTable[8][toUnsigned(floorPieces[c][r])]] = true;
				}

				if (ceilingPieces != null) {
					neededPieces[toUnsigned(ceilingPieces[c][r])] = true;
					neededPieces[pieceTable[8][toUnsigned(ceilingPieces[c][r])]] = true;
				}

				// Values from 100 up refer to a columnTable row.
				if (toUnsigned(objectMap[c][r]) >= 100) {
					for (int k = 0; k < wallLayerCount; k++) {
						neededPieces[columnTable[toUnsigned(objectMap[c][r]) - 100][k]] = true;
						neededPieces[pieceTable[8][columnTable[toUnsigned(objectMap[c][r]) - 100][k]]] = true;
					}
				}
				if (floorItemMap != null && toUnsigned(floorItemMap[c][r]) >= 100) {
					for (int k = 0; k < wallLayerCount; k++) {
						neededPieces[columnTable[toUnsigned(floorItemMap[c][r]) - 100][k]] = true;
						neededPieces[pieceTable[8][columnTable[toUnsigned(floorItemMap[c][r]) - 100][k]]] = true;
					}
				}
			}
		}

		neededPieces[defaultFloorPiece] = true;
		neededPieces[pieceTable[8][defaultFloorPiece]] = true;
		neededPieces[defaultCeilingPiece] = true;
		neededPieces[pieceTable[8][defaultCeilingPiece]] = true;
		// Pieces 20 and 24 are always loaded together.
		if (neededPieces[20] || neededPieces[24]) {
			neededPieces[20] = true;
			neededPieces[24] = true;
		}
	}

	/**
	 * Parse the "tlkm" resource into talkTriggers[3][n]: the bytes are stored
	 * as n records of 3 unsigned values.
	 */
	private final void loadTlkmTable() {
		if (talkTriggers != null)
			return;
		String name = "tlkm";
		// Trailing bytes beyond whole 3-byte records are dropped.
		int recordCount = ResourceLoader.instance.getResourceSize(name) / 3;
		if (recordCount < 1)
			return;
		talkTriggers = new int[3][recordCount];
		byte[] b = ResourceLoader.instance.readResource(name, talkTriggers[0].length
				* talkTriggers.length);
		int pos = 0;
		for (int recordIndex = 0; recordIndex < talkTriggers[0].length; recordIndex++) {
			for (int lineIdx = 0; lineIdx < talkTriggers.length; lineIdx++) {
				// Bytes a b c d e f give talkTriggers[0] = {a, d}, [1] = {b, e} and [2] = {c, f}.
				talkTriggers[lineIdx][recordIndex] = toUnsigned(b[pos]);
				pos++;
			}
		}
	}

    /**
     * Does nothing when both palette tables already exist. When neededSheets is set, only the
     * flagged sheets are read.
     */
    private static final void loadSprites() {
        loadCu3Table();
        spriteCount = spriteInfo.length;
        if (spritePalettes != null && spriteIndexedPixels != null) {
            return;
        }
        spritePalettes = new int[spriteCount][];
        spriteIndexedPixels = new byte[spriteCount][];
        for (int sheet = 0; sheet < sheetCount; sheet++) {
            Image image = null;
            byte[] data = null;
            if (neededSheets == null || neededSheets[sheet]) {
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
                buildSpriteFrames(data, sheet);
            } else {
                buildSpritePalettes(image, sheet);
            }
            for (int sprite = 0; sprite < spriteCount; sprite++) {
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
                        boolean[] shared = new boolean[spriteCount];
                        for (int other = 0; other < spriteCount; other++) {
                            shared[other] = spriteInfo[other][9] == sheet && spritePalettes[other] != null && spritePalettes[other] == spritePalettes[sprite];
                        }
                        // The trimmed copy keeps one slot past the last non-zero entry. Example:
                        // length 256 with the last non-zero at 40 gives used 41 and 42 entries.
                        int[] trimmed = new int[used + 1];
                        System.arraycopy(spritePalettes[sprite], 0, trimmed, 0, trimmed.length);
                        spritePalettes[sprite] = trimmed;
                        for (int other = 0; other < spriteCount; other++) {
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
    private static final void computeNeededSheets() {
        neededSheets = null;
        if (!cacheEnabled && spriteInfo != null && entities != null) {
            neededSheets = new boolean[sheetCount];
            for (int i = 8; i < neededSheets.length; i++) {
                neededSheets[i] = true;
            }
            for (int i = 0; i < 30; i++) {
                try {
                    if (entities[0][i] != 0 && i != playerIndex) {
                        short sheet = spriteInfo[entities[6][i]][9];
                        neededSheets[sheet] = true;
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
    private static final void splatNearbyWall(int x, int y, boolean forced) {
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
                            if (type < solidLimit && (cells[type][wallLayerCount] == 0 || forced)) {
                                // find the first free slot after the last used one
                                int slot;
                                for (slot = solidLimit - 1; cells[slot][0] == 0 && cells[slot][1] == 0 && cells[slot][wallLayerCount - 1] == 0; slot--) {}
                                slot++;
                                // When the last slot below solidLimit is taken the table is full
                                // and nothing is added.
                                if (slot >= solidLimit) {
                                    return;
                                }
                                if (slot < solidLimit) {
                                    for (int field = 0; field < wallLayerCount; field++) {
                                        cells[slot][field] = cells[type][field];
                                    }
                                    int sprite = 35;
                                    if (forced) {
                                        sprite = 37;
                                    } else if (AppMain.game.randomPercent() < 50) {
                                        sprite++;
                                    }
                                    // Sprite 35 or 36 with equal chance. The next field is 48 plus
                                    // that sprite's height.
                                    cells[slot][wallLayerCount] = (short) sprite;
                                    cells[slot][wallLayerCount + 1] = (short) (48 + spriteInfo[sprite][3]);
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
            AppMain.game.onHeavyHit();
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
        // While invulnerable the player loses no health, and each hit adds one to lastHealth
        // instead.
        if (target == playerIndex && invulnerable) {
            lastHealth++;
            return;
        }
        if (target == playerIndex && armourPoints > 0) {
            // The pool absorbs about three quarters of the hit, between 1 and the pool size, and
            // health is spared two thirds of that. Example: damage 8 with pool 10 absorbs 6,
            // leaving pool 4 and damage 8 - 4 = 4.
            int absorbed = damage * 3 + 2 >> 2;
            if (absorbed > armourPoints) {
                absorbed = armourPoints;
            }
            if (absorbed < 1) {
                absorbed = 1;
            }
            armourPoints -= absorbed;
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
    static final void updateFlags() {
        if (detailLevel < 0) {
            detailLevel = maxDetailLevel;
        }
        if (detailLevel > maxDetailLevel) {
            detailLevel = 0;
        }
        baseLayerOnly = floorMode == 0;
        fillEnabled = detailLevel >= 1;
        ceilingTextured = detailLevel >= 1 && !baseLayerOnly;
        heightsEnabled = detailLevel >= 2 && heightMap != null && ceilingMap != null;
        distanceShading = detailLevel >= 1;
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
            texX = rayX - (cellX << CELL_SHIFT);
            if (signX > 0) {
                texX = CELL_PIXELS - texX - 1;
            }
        } else {
            wall = wallsY[cellX][cellY];
            texX = rayY - (cellY << CELL_SHIFT);
            if (signY < 0) {
                texX = CELL_PIXELS - texX - 1;
            }
        }
        if (wall < 0) {
            wall += 256;
        }
        boolean hitVertical = vertical;
        // on a cell corner keep the orientation of the previous hit
        if ((texX == 0 || texX == 63) && vertical != lastHitVertical && wall < solidLimit) {
            texX = CELL_PIXELS - texX - 1;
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
            int doorOffset = findDoorAt(cellX, cellY)[1];
            if (!vertical) {
                if (signX < 0) {
                    doorOffset = -doorOffset;
                }
                if (cellX > 0 && toUnsigned(wallsX[cellX - 1][cellY]) >= solidLimit) {
                    doorOffset = -doorOffset;
                }
            } else {
                if (signY < 0) {
                    doorOffset = -doorOffset;
                }
                if (cellY < maxY && toUnsigned(wallsX[cellX][cellY + 1]) >= solidLimit) {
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
            if (heightsEnabled) {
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
    private static final int[] findDoorAt(int x, int y) {
        int found = -1;
        int[][] doorList = doorTable;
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
    private static final void advanceDoors(boolean reset) {
        int[][] doorList = doorTable;
        int playerX = entities[1][playerIndex] >> CELL_SHIFT;
        int playerY = entities[2][playerIndex] >> CELL_SHIFT;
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
                blockerA = objectMap[x1][y1];
                if (blockerA == 0 && floorItemMap != null) {
                    blockerA = floorItemMap[x1][y1];
                }
                if (heightMap != null) {
                    floorHeight = heightMap[x1][y1];
                }
            }
            byte blockerB = 0;
            if (x2 >= 0) {
                blockerB = objectMap[x2][y2];
                if (blockerB == 0 && floorItemMap != null) {
                    blockerB = floorItemMap[x2][y2];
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
                if (doorList[index][6] == 0 && AppMain.game.randomPercent() < 30) {
                    if (AppMain.game.randomPercent() < 50) {
                        doorList[index][6] = step;
                    } else {
                        doorList[index][6] = -step;
                    }
                }
            }
            if (doorList[index][6] == 0) {
                if (distX <= range && (!heightsEnabled || heightMap == null || !heightSensitive || Math.abs(floorHeight - playerZ) <= maxStepHeight)) {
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
    private static final void splatEntity(int index, boolean bloody) {
        try {
            entities[12][index] = 0;
            int sprite = entities[6][index];
            int target = spriteInfo.length - 2;
            short width = spriteInfo[sprite][2];
            short height = spriteInfo[sprite][3];
            short fullWidth = spriteInfo[sprite][4];
            short fullHeight = spriteInfo[sprite][5];
            int valid = width > 0 && height > 0 && fullWidth > 0 && fullHeight > 0 && spriteIndexedPixels[sprite] != null && spritePalettes[sprite] != null ? 1 : 0;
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
            spriteIndexedPixels[target] = null;
            spriteIndexedPixels[target] = new byte[newWidth * newHeight];
            spritePalettes[target] = new int[128];
            byte[] pixels = spriteIndexedPixels[target];
            byte[] source = spriteIndexedPixels[sprite];
            if (valid != 0) {
                // The target palette has 128 entries, and its last entry is always replaced by the
                // splat colour below.
                System.arraycopy(spritePalettes[sprite], 0, spritePalettes[target], 0, spritePalettes[sprite].length);
                int offsetX = newWidth - width >> 1;
                int offsetY = newHeight - height >> 1;
                int sourceIndex = 0;
                for (int outer = 0; outer < height; outer++) {
                    for (int inner = 0; inner < width; inner++) {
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
            int spots = 8 + Math.abs(AppMain.game.random.nextInt() % 7);
            int minSize = 1;
            int maxSize = newWidth >> 4;
            if (maxSize < minSize) {
                maxSize = minSize;
            }
            for (int spot = 0; spot < spots; spot++) {
                int spotX = Math.abs(AppMain.game.random.nextInt() % newWidth);
                if (spotX >= newWidth) {
                    spotX = newWidth - 1;
                }
                int spotY = Math.abs(AppMain.game.random.nextInt() % newHeight);
                if (spotY >= newHeight) {
                    spotY = newHeight - 1;
                }
                int size = minSize + Math.abs(AppMain.game.random.nextInt() % maxSize);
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
     * Draws the overlay panel. Its first pass, while panelPicture is null, loads the images; any
     * exception drops the frame silently.
     */
    private final void paintLevelEndPanel(Graphics graphics) {
        int height = this.screenHeight;
        graphics.setClip(0, viewTop, screenWidth, height);
        try {
            if (panelPicture == null) {
                if (levelWon) {
                    // With a target set, black bars grow from top and bottom by a 24th of the
                    // height per frame. Loading waits until they pass half the height plus a
                    // sixteenth.
                    panelY += this.screenHeight / 24;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, panelY);
                    graphics.fillRect(0, this.screenHeight - panelY, screenWidth, panelY);
                    if (panelY <= (this.screenHeight >> 1) + (this.screenHeight >> 4)) {
                        return;
                    }
                }
                try {
                    try {
                        String path = "/ill.png";
                        if (levelWon) {
                            path = "/ilw.png";
                        }
                        panelPicture = Image.createImage(path);
                    } catch (Exception e) {}
                } catch (OutOfMemoryError e) {}
                // A 1x1 fallback stops loading from being retried every frame. Its width of 1 also
                // keeps it from being drawn below.
                if (panelPicture == null) {
                    panelPicture = Image.createImage(1, 1);
                }
                try {
                    try {
                        if (panelBarImage == null) {
                            panelBarImage = Image.createImage("/el0.png");
                        }
                        if (barRight == null) {
                            barRight = Image.createImage("/el1.png");
                        }
                    } catch (Exception e) {
                        // Both panel images are dropped when either fails, so a null
                        // panelBarImage alone selects the plain bar.
                        panelBarImage = null;
                        barRight = null;
                    }
                } catch (OutOfMemoryError e) {
                    panelBarImage = null;
                    barRight = null;
                }
                panelY = viewTop + 3;
                this.panelHalfHeight = 0;
                this.barX = screenWidth;
            }
            int visible = 1;
            int middle = screenWidth >> 1;
            if (!introDone) {
                graphics.setColor(0);
                int targetOffset = MenuScreen.mainFont.getLineHeight() + 5 >> 1;
                this.panelHalfHeight += 2;
                this.panelHalfHeight = targetOffset + 1;
                if (this.panelHalfHeight > targetOffset) {
                    panelOpenTime = System.currentTimeMillis();
                    introDone = true;
                    panelOpened = true;
                }
            }
            if (visible == 0) {
                return;
            }
            int textIndex = 0;
            // Text row 0 is used without a target, 1 with one, and 2 with one in extra mode.
            if (levelWon) {
                textIndex = 1;
                if (gameCompleted) {
                    textIndex++;
                }
            }
            String text = textTable[3][textIndex];
            int textHeight = MenuScreen.mainFont.getLineHeight() - MenuScreen.mainFont.ascent;
            int minPanelHeight = MenuScreen.mainFont.getLineHeight() + 2;
            int textX = middle - (4 + MenuScreen.mainFont.measureString(text) >> 1);
            int offset = this.panelHalfHeight;
            int panelHeight = this.panelHalfHeight << 1;
            panelY = (this.screenHeight >> 1) - offset;
            if (panelPicture != null && panelPicture.getWidth() > 4) {
                graphics.drawImage(panelPicture, screenCenterX, centralY, 3);
            } else if (introDone) {
                if (!levelWon) {
                    graphics.setColor(flashColor);
                } else {
                    graphics.setColor(GREEN_COLOR);
                }
                graphics.fillRect(0, 0, screenWidth, this.screenHeight);
            }
            if (panelBarImage == null) {
                // plain bar when the panel images are missing
                graphics.setColor(0);
                if (introDone) {
                    fillShadowRect(graphics, 0, panelY, screenWidth, panelHeight);
                }
                graphics.fillRect(0, panelY, screenWidth, panelHeight);
                if (levelWon) {
                    graphics.setColor(GREEN_COLOR);
                } else {
                    graphics.setColor(RED_COLOR);
                }
                graphics.drawLine(0, panelY, screenWidth, panelY);
                graphics.drawLine(0, panelY + panelHeight - 1, screenWidth, panelY + panelHeight - 1);
                graphics.setColor(0);
                graphics.setFont(MenuScreen.font);
                if (panelHeight >= minPanelHeight && flashOn) {
                    MenuScreen.mainFont.drawString(graphics, text, textX + 2, panelY + (panelHeight - textHeight >> 1), 20);
                }
                return;
            }
            // The image is centred vertically on this line, which puts its bottom flush with the
            // canvas.
            panelY = this.screenHeight - (panelBarImage.getHeight() >> 1);
            int barLeft = this.barX;
            // Once the sliding end passes the image's width from the right edge, the image stays
            // right-aligned and the black strip fills the gap.
            if (barLeft < screenWidth - panelBarImage.getWidth()) {
                barLeft = screenWidth - panelBarImage.getWidth();
            }
            graphics.drawImage(panelBarImage, barLeft, panelY, 6);
            int barHeight = textHeight + 6;
            if (this.barX < barLeft) {
                int barWidth = barLeft - this.barX;
                graphics.setColor(0);
                graphics.fillRect(this.barX, panelY - (barHeight >> 1), barWidth, barHeight);
                graphics.setColor(156, 254, 8);
                graphics.drawLine(this.barX, panelY - (barHeight >> 1), this.barX + barWidth - 1, panelY - (barHeight >> 1));
                graphics.drawLine(this.barX, panelY + (barHeight >> 1), this.barX + barWidth - 1, panelY + (barHeight >> 1));
                // Text appears only after the bar end has reached its stop at barRight's width.
                if (this.barX <= barRight.getWidth()) {
                    MenuScreen.mainFont.drawString(graphics, text, this.barX + (barWidth - MenuScreen.mainFont.measureString(text) >> 1), panelY - (textHeight >> 1), 20);
                }
            }
            graphics.drawImage(barRight, this.barX, panelY, 10);
            // slide the bar end to the left each frame
            int slide = panelBarImage.getWidth() >> 1;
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

	/**
	 * Effects from slot 4 up advance only every 7th call. Slots 4 and 7 drain armourPoints, and slot
	 * 5 drains life, by one per step down to 100; they end when that floor is reached, not by the
	 * timer, because of the continue.
	 */
	private final void tickEffects() {
		boolean effectStepDue = false;
		effectTicks--;
		if (effectTicks <= 0) {
			effectTicks = 7;
			effectStepDue = true;
		}
		for (int i = 4; i < effectActive.length; i++) {
			if (!effectActive[i] || effectTimer[i] <= 0) {
				continue;
			}
			if (!effectStepDue) {
				continue;
			}

			switch (i) {
			case 4:
			case 7:
				if (armourPoints > 100) {
					armourPoints--;
				} else {
					effectActive[i] = false;
					effectTimer[i] = 0;
					AppMain.game.cachedState = -1;
				}
				continue;
			case 5:
				if (entities[12][playerIndex] > 100) {
					entities[12][playerIndex]--;
					lastHealth--;
				} else {
					effectActive[i] = false;
					effectTimer[i] = 0;
					AppMain.game.cachedState = -1;
				}
				continue;
			// Slot 6 regenerates life toward 100, then falls through so its timer still runs down.
			case 6:
				if (entities[12][playerIndex] < 100) {
					entities[12][playerIndex]++;
					lastHealth++;
				}
				break;
			}
			// Check timer
			effectTimer[i]--;
			if (effectTimer[i] <= 0) {
				effectActive[i] = false;
				// Update flag
				AppMain.game.cachedState = -1;
			}
		}
	}

	/**
	 * Blends a solid rectangle at the given alpha (0 to 255) when the display has more than two
	 * alpha levels, and otherwise fills it opaquely. The color is expected as 0xRRGGBB so that
	 * adding the shifted alpha sets only the top byte.
	 */
	static final void fillTranslucentRect(Graphics g, int x, int y, int width, int height, int color, int alpha) {
		boolean fallback = true;
		try {
			int argb = color + (alpha << 24);
			// Check number of alpha levels
			int numAlpha = Display.getDisplay(AppMain.midlet).numAlphaLevels();
			if (numAlpha > 2) {
				// The cached pixel buffer is reused only when both its size and its ARGB value
				// match, so repeated overlays of one size and color do not reallocate.
				if (alphaBuffer == null || alphaBuffer.length != width * height
						|| alphaBuffer[0] != argb) {
					alphaBuffer = new int[width * height];
					for (int i = 0; i < alphaBuffer.length; i++)
						alphaBuffer[i] = argb;
				}
				g.drawRGB(alphaBuffer, 0, 0, x, y, width, height, true);
				fallback = false;
			}
		} catch (Exception e) {
			// Drops the buffer so the next call rebuilds it, and falls through to the opaque fill.
			alphaBuffer = null;
		}
		if (fallback) {
			try {
				g.setColor(color);
				g.fillRect(x, y, width, height);
			} catch (Exception e) { }
		}
	}

	static final void fillShadowRect(Graphics g, int x, int y, int width, int height) {
		// Alpha 145 of 255 gives a shade of a bit more than half the current color.
		fillTranslucentRect(g, x, y, width, height, g.getColor(), 145);
	}

	/**
	 * Draws one-pixel rows whose intensity factor (128 = unchanged) rises from maxAlpha at the top
	 * to maxAlpha + baseAlpha at the middle and falls back. With the defaults 96/96 a red of 200
	 * peaks at 200 * 192 >> 7 = 300 and is clamped to 255.
	 */
	static final void fillGradient(Graphics g, int x, int y, int width, int height, int intensityRise, int edgeIntensity) {
		int half = height >> 1;
		int color = g.getColor();
		int red = (color >> 16) & 0xFF;
		int green = (color >> 8) & 0xFF;
		int blue = color & 0xFF;
		int step = 0;
		int dir = 1;
		for (int i = y; i < y + height; i++) {
			int rowIntensity = step * intensityRise / half + edgeIntensity;
			int r = red * rowIntensity >> 7;
			int gr = green * rowIntensity >> 7;
			int b = blue * rowIntensity >> 7;
			if (r > 255) {
				r = 255;
			}
			if (gr > 255) {
				gr = 255;
			}
			if (b > 255) {
				b = 255;
			}
			g.setColor(r, gr, b);
			g.fillRect(x, i, width, 1);
			step += dir;
			if (step >= half) {
				dir = -1;
			}
		}
	}

	static final void fillGradientDefault(Graphics g, int x, int y, int width, int height) {
		fillGradient(g, x, y, width, height, 96, 96);
	}

	private final void prepareMessage(int index) {
		try {
			touchCount = 0;
			String text = null;
			// A leading '_' is stripped and turns off the highlight. Texts shorter than 3
			// characters show nothing and leave the previous messages untouched.
			if (talkLines[index].charAt(0) != '_') {
				text = talkLines[index];
			} else {
				text = talkLines[index].substring(1, talkLines[index].length());
				touchIndex = -1;
			}
			if (text.length() < 3) {
				return;
			}
			int textWidth = bitmapFont.measureString(text);
			// The wrap width is a third of the unwrapped width, at least minTextWidth and at most
			// the screen width less 8 px and two spaces. For example, 600 px of text wraps at 200
			// px.
			int maxWidth = textWidth / 3;
			int padding = bitmapFont.measureString("  ");
			int screenLimit = screenWidth - 8 - padding;
			int wrapWidth = maxWidth < minTextWidth ? minTextWidth : maxWidth;
			wrapWidth = wrapWidth > screenLimit ? screenLimit : wrapWidth;
			messages = ResourceLoader.instance.wrapText(text, bitmapFont, wrapWidth, true);
			int maxLineWith = 0;
			for (int i = 0; i < messages.length; i++) {
				textWidth = bitmapFont.measureString(messages[i]);
				if (maxLineWith < textWidth)
					maxLineWith = textWidth;
			}
			// Holds the widest wrapped line so the box can be sized to it.
			secondWeaponDropY = maxLineWith;
			messageReady = true;
			cursorPos = firstLine = 0;
			lastTickMs = System.currentTimeMillis();
		} catch (Exception e) {
			messages = null;
		}
	}

	private static final void drawScreenFlash(int color, int level) {
		if (detailLevel >= 1 && !editorMode) {
			if (updateSkip == 1) {
				blendRect(0, 0, lineStride, viewHeight, color, level);
			} else {
				tintRect(0, 0, lineStride, viewHeight, color, level);
			}
			return;
		}
		fillFlashDots(color, level);
	}

	private static final void fillFlashDots(int color, int level) {
		int[] output = pixels;
		int rowWidth = lineStride;
		int end = lineStride * viewHeight;
		int dotSpacing = 2;
		// Level is forced to at least 1 to avoid dividing by zero. The dot spacing is 256 / level,
		// clamped to 2..8: level 64 paints every 4th pixel of every 4th row, level 16 clamps to 8,
		// and level 200 rises to 2.
		if (level < 1) {
			level = 1;
		}
		int step = 256 / level;
		int maxStep = 8;
		if (step > maxStep) {
			step = maxStep;
		}
		if (step >= dotSpacing) {
			dotSpacing = step;
		}
		int dotRowStride = dotSpacing * rowWidth;

		// fill every dotSpacing-th pixel of every dotSpacing-th row
		for (int rowPtr = 1; rowPtr < end; rowPtr += dotRowStride) {
			int rowEnd = rowPtr + rowWidth;
			for (int i = rowPtr; i < rowEnd; i += dotSpacing) {
				output[i] = color;
			}
		}
	}

	final void unpause() {
		inMainMenu = false;
	}

	final void start() {
		// Switch display back to the canvas
		Display.getDisplay(AppMain.midlet).setCurrent(this);
		gameThread.start();
	}

	/**
	 * World units are 64 per tile (>> 6). Besides the player's own tile, it probes at neighbourOffsets
	 * pairs scaled by a radius of at least 30 or half of entities[3]. A probe counts only if it
	 * lands on a different tile inside the map and at most one tile away on each axis.
	 */
	private static final void checkTileEvents() {
		if (entities[0][playerIndex] <= 0 || entities[12][playerIndex] <= 0) {
			return; // Not active
		}
		int tp = entities[0][playerIndex];
		int radius = 30;
		if (tp < 0) {
			tp = -tp;
		}
		tp--;
		int sp = entities[3][playerIndex] >> 1;
		if (sp > radius) {
			radius = sp;
		}
		int px = entities[1][playerIndex];
		int pz = entities[2][playerIndex];
		int tx = px >> CELL_SHIFT;
		int tz = pz >> CELL_SHIFT;
		applyTileEvent(tx, tz); // Center
		int maxRange = 1;

		for (int i = 0; i < neighbourOffsets.length; i += 2) {
			int ox = radius * neighbourOffsets[i];
			int oz = radius * neighbourOffsets[i + 1];
			int cx = px + ox;
			int cz = pz + oz;
			if (cx == px && cz == pz) {
				continue; // No offset
			}
			int ctx = cx >> CELL_SHIFT;
			int ctz = cz >> CELL_SHIFT;
			if (ctx == tx && ctz == tz) {
				continue; // Same
			}
			if (ctx < 0 || ctx > maxX) {
				continue; // Outside map
			}
			if (ctz < 0 || ctz > maxY) {
				continue; // Outside map
			}
			if (Math.abs(ctx - tx) > maxRange) {
				continue; // Too far
			}
			if (Math.abs(ctz - tz) > maxRange) {
				continue; // Too far
			}
			applyTileEvent(ctx, ctz);
		}
	}

	private static final void applyTileEvent(int tx, int tz) {
		int index = playerIndex;
		if (floorItemMap == null) {
			return; // Not ready
		}
		if (floorItemMap[tx][tz] == 0) {
			return; // Nothing
		}
		// The tile byte is read unsigned. Only types 8..99 are events, and kind = type - 8 indexes
		// spriteInfo, where bit 32 of column 8 marks a pickup.
		int tileCode = floorItemMap[tx][tz];
		if (tileCode < 0) {
			tileCode += 256; // Unsigned
		}
		// Check event
		if (tileCode < TILE_OFFSET || tileCode >= 100) {
			return; // Non event
		}
		if ((spriteInfo[tileCode - TILE_OFFSET][8] & 32) == 0) {
			return; // Not a pickup
		}
		int pickupCue = -1, newTile = 0;
		int kind = tileCode - TILE_OFFSET;
		switch (kind) {
		case 52:
			exploredMap = null;
			break;
		case 53:
			brightness = defaultBrightness;
			break;
		case 54:
			hazardColor = 0;
			break;
		case 55:
			// Returning early leaves the tile in place, so a full player does not use it up.
			if (entities[12][index] >= 100) {
				return; // Life is full
			}
			entities[12][index] += 50;
			if (entities[12][index] > 100) {
				entities[12][index] = 100;
			}
			pickupCue = 0;
			break;
		case 56:
		case 57:
			if (armourPoints < 200) {
				armourPoints = 200;
			}
			break;
		case 58:
		case 59:
			// Raises life to 200; the timed effect started below for 58/59 (slot 5) then drains it
			// back to 100.
			if (entities[12][index] < 200) {
				entities[12][index] = 200;
			}
			break;
		case 62:
		case 63:
			if (armourPoints < 150) {
				armourPoints = 150;
			}
			break;
		case 64:
		case 65:
			// Check limit
			if (entities[12][index] >= 100) {
				return; // Limit reached
			}
			entities[12][index] += 25;
			if (entities[12][index] > 100) {
				entities[12][index] = 100;
			}
			pickupCue = 0;
			break;
		case 66:
		case 67:
		case 68:
		case 71:
			if (armourPoints >= 100) {
				return; // Limit reached
			}
			armourPoints += 50;
			if (armourPoints > 100) {
				armourPoints = 100;
			}
			break;
		case 75:
		case 76:
		case 77: {
			// Kinds 75, 76 and 77 map to slots 2, 1 and 0. Ammo rises by 50, or by 10 for slots 2
			// and 4, capped at 100.
			int weaponSlot = 77 - kind;
			AppMain.game.tryShowTalkLine(1, true, weaponSlot);
			int weaponAmmoCap = 100, weaponAmmoGain = 50;
			if (weaponSlot == 2 || weaponSlot == 4) {
				weaponAmmoGain = 10;
			}
			// Check limit
			if (weaponTable[weaponSlot][0] > 0 && weaponTable[weaponSlot][1] >= weaponAmmoCap) {
				return; // Limit reached
			}
			// Unlock
			weaponTable[weaponSlot][0] = 1;
			// Add energy
			weaponTable[weaponSlot][1] += weaponAmmoGain;
			if (weaponTable[weaponSlot][1] > weaponAmmoCap) {
				weaponTable[weaponSlot][1] = weaponAmmoCap;
			}
			if (weaponSlot > currentSlot) {
				currentSlot = weaponSlot;
			}
			pickupCue = 2;
			break;
		}
		case 78:
		case 79: {
			// Kinds 78 and 79 map to slots 2 and 1. They add ammo but unlock nothing, so they
			// switch slots only if the slot is already unlocked.
			int weaponSlot = 80 - kind;
			int ammoPackCap = 100, ammoPackGain = 50;
			if (weaponSlot == 2 || weaponSlot == 4) {
				ammoPackGain = 10;
			}
			// Check limit
			if (weaponTable[weaponSlot][1] >= ammoPackCap) {
				return; // Limit reached
			}
			// Add energy
			weaponTable[weaponSlot][1] += ammoPackGain;
			if (weaponTable[weaponSlot][1] > ammoPackCap) {
				weaponTable[weaponSlot][1] = ammoPackCap;
			}
			if (weaponSlot > currentSlot && weaponTable[weaponSlot][0] > 0) {
				currentSlot = weaponSlot;
			}
			pickupCue = 2;
			break;
		}
		}
		// Check pickupTextKinds
		if (pickupTextKinds != null) {
			for (int i = 0; i < pickupTextKinds.length; i++) {
				if (kind == pickupTextKinds[i]) {
					// Hotkey entries come in pairs; entry i belongs to group i >> 1.
					AppMain.game.tryShowTalkLine(11, true, i >> 1);
					break;
				}
			}
		}
		// Duration of timed effects
		int effectDuration = 0x27;
		if (kind >= 51 && kind <= 54) {
			// Set Effect
			try {
				effectActive[kind - 51] = true;
			} catch (Exception e) {
			}
			// Set Timer
			try {
				effectTimer[kind - 51] = effectDuration;
			} catch (Exception e) {
			}
			AppMain.game.cachedState = -1;
			AppMain.game.effectTicks = 0x11;
		}
		// Check effect
		if (kind >= 56 && kind <= 65 && kind != 64) {
			// Set Effect
			try {
				// Kinds 56..63 map two per slot to 4..7 (56/57 to 4, 62/63 to 7), and 65 maps to
				// 8. A slot beyond the arrays is ignored by the catch.
				effectActive[4 + ((kind - 56) >> 1)] = true;
			} catch (Exception e) {
			}
			// Set Timer
			try {
				effectTimer[4 + ((kind - 56) >> 1)] = effectDuration;
			} catch (Exception e) {
			}
			AppMain.game.cachedState = -1;
			AppMain.game.effectTicks = 17;
		}
		if (pickupCue < 0) {
			pickupCue = 1;
		}

		if (pickupCue >= 0) {
			playSoundCue(pickupCue);
		}
		// Consumes the pickup: the tile is cleared and the remaining count drops.
		floorItemMap[tx][tz] = (byte) newTile;
		lastHealth--;
		AppMain.game.swapSlots();
	}

	/**
	 * pulseValue bounces between 16 and 32 in steps of 4, and light 4 of sprite 80 falls from its
	 * base to 70% of it. With a base of 100 at 32: 100 - 3 * 16 * 100 / 160 = 70. It never goes
	 * below 1.
	 */
	private final void animatePulse() {
		int minVal = 0x10;
		int pulseSpan = 0x10, pulseDelta = 4;
		int max = minVal + pulseSpan;
		pulseValue += pulseStep;
		if (pulseValue < minVal) {
			pulseValue = minVal;
			pulseStep = Math.abs(pulseDelta);
		}
		if (pulseValue > max) {
			pulseValue = max;
			pulseStep = -Math.abs(pulseDelta);
		}
		// Check original base
		if (pulseBase <= 0) {
			pulseBase = spriteInfo[80][4];
		}
		// Calculate light: pulseValue comes from 16 to 32
		spriteInfo[80][4] = (short) (pulseBase - 3 * (pulseValue - 16) * pulseBase / (10 * pulseSpan));
		if (spriteInfo[80][4] < 1) {
			spriteInfo[80][4] = 1;
		}
		if ((spriteInfo[80][8] & 2) != 0) {
			// Apply to side light too
			spriteInfo[80][5] = spriteInfo[80][4];
		}
	}

	/**
	 * Clears held keys so nothing stays pressed while hidden, and opens the in-game menu unless
	 * the game is over.
	 */
	public void hideNotify() {
		lastKey = 0;
		keyHandled = true;
		keyReleaseQueued = false;
		try {
			mainMenu.keyCode = 0;
			mainMenu.inputBlocked = true;
			mainMenu.keyPending = false;
		} catch (Exception e) {
		}
		if (!inMainMenu && !pausePopupOpen) {
			pausePopupOpen = true;
			restoreLightLevel();
		}
		super.hideNotify();
	}

	static final byte toSignedByte(int val) {
		// Convert from Unsigned to Signed
		if (val > 127) {
			val -= 256;
		}
		return (byte) val;
	}

	private static final int computeShade(int i) {
		// For example, i = 4 with brightness 8 gives 9 + 2 = 11. Without a phase the spacing is a
		// fixed 32.
		int shadeLevel = 9 + ((i * brightness) >> 4);
		if (!distanceShading) {
			shadeLevel = 32;
		}
		return shadeLevel;
	}

	protected final void keyPressed(int keyCode) {
		if (inMainMenu) {
			// Forward to the menu screen
			mainMenu.onKeyPressed(keyCode);
			return;
		}
		// Maps the navigation keys onto the digit codes the game reads: up 2, down 8, left 4,
		// right 6, select and left soft key 5. The right soft key maps to menuKeyCode, which acts as
		// the menu key.
		if (keyCode == -1) {keyCode = 0x32; }
		if (keyCode == -2) {keyCode = 0x38; }
		if (keyCode == -3) {keyCode = 0x34; }
		if (keyCode == -4) {keyCode = 0x36; }
		if (keyCode == -6 || keyCode == -5) {keyCode = 0x35; }
		if (keyCode == -7) {keyCode = menuKeyCode; }
		if ((keyCode == 0x35 && false) || keyCode == 0x2a || keyCode == menuKeyCode || keyCode == KEY_0 || pausePopupOpen) {
			oneShotKeyPressed = true;
			otherKeyPressed = false;
		} else {
			otherKeyPressed = true;
			oneShotKeyPressed = false;
		}
		lastKeyTime = System.currentTimeMillis();
		keyHandled = false;
		this.lastKey = keyCode;
	}

	protected final void keyReleased(int keyCode) {
		if (inMainMenu) {
			// Forward to the menu screen
			mainMenu.onKeyReleased(keyCode);
			return;
		}
		keyHeldTicks = 0;
		// A key already handled is cleared at once. Otherwise the release is queued so that a
		// quick tap still gets one update.
		if (keyHandled) {
			lastKey = 0;
		} else {
			keyReleaseQueued = true;
		}
	}

	private final void resetKeyState() {
		lastKey = 0;
		keyHandled = true;
		keyReleaseQueued = false;
	}

	private final void handleMenuInput() {
		playRunning = false;
		switch (lastKey) {
		case 50: // Up
			menuSelection--;
			// Up and down skip item 3 when maxDetailLevel < 1 and item 2 when blocked, and wrap around
			// at both ends.
			if (menuSelection == 3 && maxDetailLevel < 1) {
				menuSelection--;
			}
			if (menuSelection == 2 && blocked) {
				menuSelection--;
			}
			if (menuSelection < 0) {
				menuSelection = menuItemCount - 1;
			}
			break;
		case 52: // Left
		case 53: // Fire
		case 54: // Right
			sessionActive = true;

			switch (menuSelection) {
			case 0:
				pausePopupOpen = false;
				break;
			case 1:
				// Switch Music Flag
				ResourceLoader.soundEnabled = !ResourceLoader.soundEnabled;
				if (!ResourceLoader.soundEnabled) {
					stopCuePlayer();
				}
				saveSession();
				break;
			case 2:
				ResourceLoader.vibrationEnabled = !ResourceLoader.vibrationEnabled;
				saveSession();
				break;
			case 3:
				// Cycles 0..maxDetailLevel, right going up and left going down.
				detailLevel++;
				if (lastKey == 52) {
					detailLevel -= 2;
				}
				if (detailLevel > maxDetailLevel) {
					detailLevel = 0;
				}
				if (detailLevel < 0) {
					detailLevel = maxDetailLevel;
				}
				saveSession();
				updateFlags();
				updateEntityHeights();
				break;
			case 4:
				// Cycles 1..3, with right going down and left going up.
				renderMode--;
				if (lastKey == 52) {
					renderMode += 2;
				}
				if (renderMode > 3) {
					renderMode = 1;
				}
				if (renderMode < 1) {
					renderMode = 3;
				}
				// Save
				savedRenderMode = renderMode;
				saveSession();
				break;
			case 5: // Resume
				waitFrame();
				ResourceLoader.continueAvailable = 0;
				saveSession();
				resumeGame(true, false);
				pausePopupOpen = false;
				break;
			case 6:
				waitFrame();
				prepareSave();
				exitToMenu = false;
				hasNextLevel = false;
				pausePopupOpen = false;
				playRunning = true;
				enterMainMenu();// Restart
				break;
			case 7:
				prepareSave();
				exitToMenu = true;
				keepRunning = false;
				// Returns without setting viewActive.
				return;
			}
			viewActive = true;
			break;
		case 56: // Down
			menuSelection++;
			if (menuSelection == 2 && blocked) {
				menuSelection++;
			}
			if (menuSelection == 3 && maxDetailLevel < 1) {
				menuSelection++;
			}
			if (menuSelection >= menuItemCount) {
				menuSelection = 0;
			}
			break;
		}
		// Redraw
		clearScreen = true;
	}

	private final void handleGameInput() {
		keyHandled = true;

		boolean oldDirty = this.pausePopupOpen;
		// While levelEndShown is set, only fire or the menu key act, and only when levelEndKeysReady is set.
		if (levelEndShown) {
			if (levelEndKeysReady) {
				if (lastKey == 53 || lastKey == menuKeyCode) {
					if (levelWon) {
						if (hasNextLevel) {
							resumeGame(false, true);
						} else {
							// Restart map
							enterMainMenu();
							MenuScreen.endingPending = gameCompleted;
						}
					} else {
						resumeGame(false, false);
					}
				}
			}
			return;
		}
		if (messages != null) {
			if (lastKey == 53) {
				scrollMessagePage();
			}
			return; // Go back to main flow
		}
		if (lastKey == 0x2a) {
			mapShown = !mapShown;
		}
		if (lastKey == 53 && mapShown) {
			mapShown = false;
			return;
		}
		if (lastKey == menuKeyCode) {
			if (mapShown) {
				mapShown = false;
				return;
			}
			pausePopupOpen = !pausePopupOpen;
			if (pausePopupOpen) {
				restoreLightLevel();
			}
		}

		if (oldDirty && !pausePopupOpen) {
			// Menu closed, draw screen
			clearScreen = true;
		}

		if (pausePopupOpen) {
			handleMenuInput();
			return;
		}
		viewActive = true;

		boolean turnLeftPressed = false, turnRightPressed = false, forwardPressed = false, backPressed = false, firePressed = false;
		switch (lastKey) {
		case 50: // 2
			forwardPressed = true;
			break;
		case 52: // 4
			turnLeftPressed = true;
			break;
		case 53: // 5 (Key fire)
			firePressed = true;
			break;
		case 54: // 6
			turnRightPressed = true;
			break;
		case 56: // 8
			backPressed = true;
			break;
		}

		if (entities[0][playerIndex] <= 0 || entities[12][playerIndex] <= 0) {
			return; // Inactive
		}
		long ms = System.currentTimeMillis();
		int offsetR = entities[14][playerIndex];
		int offsetM = entities[13][playerIndex] >> 1;
		// Speed up while a key is held
		if (ms - lastKeyTime > 230 && keyHeldTicks >= 3) {
			offsetR *= 3;
			offsetM *= 3;
		} else if (ms - lastKeyTime > 150 && keyHeldTicks >= 1) {
			offsetR *= 2;
			offsetM *= 2;
		}

		if (turnLeftPressed) {
			rotateEntity(playerIndex, offsetR);
		}
		if (turnRightPressed) {
			rotateEntity(playerIndex, -offsetR);
		}

		int offsetA = 2;
		if (!frozen) {
			if (lastKey == 0x31) {
				rotateEntity(playerIndex, offsetA);
			}
			if (lastKey == 0x33) {
				rotateEntity(playerIndex, -offsetA);
			}
		} else {
			if (lastKey == 0x33) {
				eyeHeightOffset += 2;
			}
			if (lastKey == 0x31) {
				eyeHeightOffset -= 2;
			}
		}
		if (forwardPressed) {
			moveSpriteForward(playerIndex, offsetM);
		}
		if (backPressed) {
			moveSpriteForward(playerIndex, -offsetM);
		}

		offsetA = entities[13][playerIndex];
		if (lastKey == 55) {
			strafeEntity(playerIndex, -offsetA);
		}
		if (lastKey == 57) {
			strafeEntity(playerIndex, offsetA);
		}

		if (firePressed) {
			if (currentSlot != chosenSlot) {
				currentSlot = chosenSlot;
				weaponDropY = 0;
				weaponFrame = 0;
			}
			// Falls back to lower slots until one is unlocked with ammo. Slot 0 needs neither and
			// spends none.
			while (currentSlot > 0) {
				if (weaponTable[currentSlot][1] > 0 && weaponTable[currentSlot][0] > 0) {
					break;
				} else {
					currentSlot--;
				}
			}

			ms = System.currentTimeMillis();
			// Resyncs if the clock went backwards, so the cooldown cannot block firing for good.
			if (lastFireTime > ms) {
				lastFireTime = ms; // Sync
			}
			// The cooldown in ms is 300 for slots 0 and 2, 70 for slot 1 and 220 for the rest.
			offsetR = 220;
			if (currentSlot == 0) {
				offsetR = 300;
			}
			if (currentSlot == 1) {
				offsetR = 70;
			}
			if (currentSlot == 2) {
				offsetR = 300;
			}
			if (ms - lastFireTime >= offsetR && (!recoilJustStarted || offsetR <= 0)) {
				if (fireWeapon(playerIndex, -1)) {
					if (currentSlot > 0) {
						weaponTable[currentSlot][1]--;
					}
					// Check recoil
					if (currentSlot == 2 || currentSlot == 4) {
						moveSpriteForward(playerIndex, -4);
					}
					flipped = !flipped;
					isFiring = !isFiring;
					lastFireTime = ms;
					shotFired = true;
				}
			}
		}

		if (lastKey == KEY_0) {
			// Swap
			do {
				currentSlot++;
				if (currentSlot >= weaponTable.length) {
					currentSlot = 0;
				}
				if (MenuScreen.refillAmmoOnSwap) {
					weaponTable[currentSlot][0] = 100;
					weaponTable[currentSlot][1] = 100;
				}
			} while (currentSlot != 0
					&& (weaponTable[currentSlot][0] <= 0 || weaponTable[currentSlot][1] <= 0));
			// Reset vars
			shotFired = false;
			recoilJustStarted = false;
			lastFireTime = System.currentTimeMillis();
			swapSlots();
		}
	}

	private final void updateInput() {
		handleGameInput();
		if (keyReleaseQueued) {
			lastKey = 0;
			keyReleaseQueued = false;
			keyHeldTicks = 0;
		} else {
			keyHeldTicks++;
		}
	}

	private static final void updateEntityHeights() {
		// Covers only the first 30 entities and skips types 0 and 32 and up.
		for (int i = 0; i < 30; i++) {
			if (entities[0][i] == 0) {
				continue;
			}
			if (entities[0][i] >= 32) {
				continue;
			}

			// Set cellFloorHeight
			byte cellFloorHeight = 0;
			if (heightsEnabled && heightMap != null) {
				cellFloorHeight = heightMap[entities[1][i] >> CELL_SHIFT][entities[2][i] >> CELL_SHIFT];
			}
			if (entities[8][i] == cellFloorHeight) {
				continue; // Same as before
			}
			entities[8][i] = cellFloorHeight;

		}
	}

	/**
	 * Row layout: [1],[2] and [3],[4] are tile coordinates (a negative x means unused); [5] is the
	 * height, [6] the speed, [8]/[9] the limits, [10] the signed resume speed and [11] a pause
	 * counter. The loop stops at the first null row.
	 */
	private static final void updateAnimations(boolean wasVisible) {
		int i = -1;
		while (++i < liftTable.length) {
			if (liftTable[i] == null) {
				return;
			}
			if (liftTable[i][10] == 0) {
				liftTable[i][10] = 4;
			}
			// If speed is 0, check if we can recover
			if (liftTable[i][6] == 0) {
				liftTable[i][11]++;
				// After 17 paused ticks it resumes with the speed last stored in [10], whose sign
				// is reversed at each limit.
				if (liftTable[i][11] > 16) {
					liftTable[i][6] = liftTable[i][10];
					liftTable[i][11] = 0;
				}
			}

			liftTable[i][5] += liftTable[i][6];
			// Limit
			if (liftTable[i][5] < liftTable[i][8]) {
				liftTable[i][5] = liftTable[i][8];
				liftTable[i][6] = 0; // Stop
				liftTable[i][11] = 0;
				// Change direction
				liftTable[i][10] = Math.abs(liftTable[i][10]);
			}
			// Limit
			if (liftTable[i][5] > liftTable[i][9]) {
				liftTable[i][5] = liftTable[i][9];
				liftTable[i][6] = 0; // Stop
				liftTable[i][11] = 0;
				// Change direction
				liftTable[i][10] = -Math.abs(liftTable[i][10]);
			}

			// Shift all temporary elevations
			int hX, hZ, vX, vZ;
			hX = liftTable[i][1];
			hZ = liftTable[i][2];
			vX = liftTable[i][3];
			vZ = liftTable[i][4];
			if (hX >= 0) {
				// The height is stored as a byte, so values outside -128..127 wrap.
				heightMap[hX][hZ] = (byte) liftTable[i][5];
				splatNearbyWall(hX, hZ, true);
			}
			if (vX >= 0) {
				heightMap[vX][vZ] = (byte) liftTable[i][5];
				splatNearbyWall(vX, vZ, true);
			}
		}
	}

	/**
	 * Moves entity slot index by distance units along angle in degrees, where a cell is 64 units.
	 * A type of zero or below never moves, and types 32 and up take the single-probe path in
	 * moveSpriteStep. Returns false when any wall clamp changed the target.
	 */
	private static final boolean moveSprite(int index, int distance, int angle) {
		if (entities[0][index] <= 0) {
			return false;
		}
		if (entities[0][index] >= 32) {
			return moveSpriteStep(index, distance, angle);
		}
		clearObjectOccupancy(index);
		clearFloorItemOccupancy(index);
		int heading = angle;
		boolean unblocked = true;
		if (heading < 0) {
			heading += DEGREES;
		}
		if (heading >= DEGREES) {
			heading -= DEGREES;
		}
		// The collision radius is at least 30 units, or half of entities[3] when that is larger.
		int radius = 30;
		int halfSize = entities[3][index] >> 1;
		if (halfSize > radius) {
			radius = halfSize;
		}
		int probeX = radius;
		int probeY = radius;
		int step = 2;
		if (distance < 1) {
			step = -step;
		}
		int startX = entities[1][index];
		int startY = entities[2][index];
		int level = entities[8][index];
		// cosTable holds eight entries per degree, so a degree angle is shifted left by 3 to index
		// it. Products are shifted right by 15 to undo the table's fixed-point scale.
		int newY = startY - (distance * cosTable[heading << 3] >> 15);
		int sideAngle = heading + 90;
		if (sideAngle >= DEGREES) {
			sideAngle -= DEGREES;
		}
		int newX = startX + (distance * cosTable[sideAngle << 3] >> 15);
		int deltaX = newX - startX;
		int deltaY = newY - startY;
		if (deltaX < 0) {
			probeX = -probeX;
		}
		if (deltaY < 0) {
			probeY = -probeY;
		}
		int prevX = startX;
		int prevY = startY;
		int lastX = startX;
		int lastY = startY;
		int blockedX = -1;
		int blockedY = -1;
		int hitX = 0;
		int hitY = 0;
		int travelled = 0;
		// Probing advances 2 units at a time. When distance is odd, offset never equals distance,
		// so the loop ends on travelled instead.
		int offset = step;
		// Walk the path in small steps, stopping on the axis that hits a wall
		while (travelled < Math.abs(distance)) {
			newX = startX + (offset * cosTable[sideAngle << 3] >> 15);
			newY = startY - (offset * cosTable[heading << 3] >> 15);
			// Once an axis is blocked it stays pinned to the start coordinate, so the sprite can
			// still slide along the other axis.
			if (blockedX >= 0) {
				newX = blockedX;
			}
			if (blockedY >= 0) {
				newY = blockedY;
			}
			if (heightsEnabled && heightMap != null) {
				level = heightMap[newX >> CELL_SHIFT][newY >> CELL_SHIFT];
			}
			// Probes reach radius units ahead on each axis of travel. A move along one axis also
			// probes the trailing side. A diagonal move checks the corner cell only when neither
			// axis was hit.
			if (!canOccupy(index, newX + probeX >> CELL_SHIFT, newY >> CELL_SHIFT, level)) {
				blockedX = startX;
				if (deltaX == 0) {
					blockedY = startY;
				}
				hitX = 1;
			}
			if (deltaX == 0 && !canOccupy(index, newX - probeX >> CELL_SHIFT, newY >> CELL_SHIFT, level)) {
				blockedX = startX;
				blockedY = startY;
			}
			if (!canOccupy(index, newX >> CELL_SHIFT, newY + probeY >> CELL_SHIFT, level)) {
				blockedY = startY;
				if (deltaY == 0) {
					blockedX = startX;
				}
				hitY = 1;
			}
			if (deltaY == 0 && !canOccupy(index, newX >> CELL_SHIFT, newY - probeY >> CELL_SHIFT, level)) {
				blockedY = startY;
				blockedX = startX;
			}
			if (deltaX != 0 && deltaY != 0 && hitX == 0 && hitY == 0 && !canOccupy(index, newX + probeX >> CELL_SHIFT, newY + probeY >> CELL_SHIFT, level)) {
				blockedX = startX;
				blockedY = startY;
			}
			if (blockedX < 0) {
				int freeX = newX;
			}
			if (blockedY < 0) {
				int freeY = newY;
			}
			travelled += Math.abs(step);
			if (offset == distance) {
				break;
			}
			offset += step;
		}
		if (blockedX >= 0) {
			newX = blockedX;
			unblocked = false;
		}
		if (blockedY >= 0) {
			newY = blockedY;
			unblocked = false;
		}
		int cellX = newX >> CELL_SHIFT;
		int cellY = newY >> CELL_SHIFT;
		// Keep the sprite's radius away from blocked neighbour cells
		for (int n = 0; n < neighbourOffsets.length; n += 2) {
			int dx = radius * neighbourOffsets[n];
			int dy = radius * neighbourOffsets[n + 1];
			int checkX = newX + dx;
			int checkY = newY + dy;
			if ((checkX != newX || checkY != newY) && !canOccupy(index, checkX >> CELL_SHIFT, checkY >> CELL_SHIFT, level)) {
				if (dx < 0) {
					// Example: newX 200 lies in cell 3 (192..255). With radius 30, a blocked side
					// keeps the sprite within 222..225.
					int limit = (cellX << CELL_SHIFT) + radius;
					if (newX < limit) {
						newX = limit;
						unblocked = false;
					}
				}
				if (dy < 0) {
					int limit = (cellY << CELL_SHIFT) + radius;
					if (newY < limit) {
						newY = limit;
						unblocked = false;
					}
				}
				if (dx > 0) {
					int limit = (cellX << CELL_SHIFT) + CELL_PIXELS - 1 - radius;
					if (newX > limit) {
						newX = limit;
						unblocked = false;
					}
				}
				if (dy > 0) {
					int limit = (cellY << CELL_SHIFT) + CELL_PIXELS - 1 - radius;
					if (newY > limit) {
						newY = limit;
						unblocked = false;
					}
				}
			}
		}
		int settled = 1;
		entities[1][index] = newX;
		entities[2][index] = newY;
		clampEntityPos(index);
		// Remember the direction the first entity left each cell in
		if (index == 0 && playerTrail != null) {
			int fromCellX = startX >> CELL_SHIFT;
			int fromCellY = startY >> CELL_SHIFT;
			int toCellX = newX >> CELL_SHIFT;
			int toCellY = newY >> CELL_SHIFT;
			if (toCellX != fromCellX || toCellY != fromCellY) {
				int direction = heading;
				if (distance < 0) {
					direction += 180;
				}
				if (toCellX > fromCellX && toCellY == fromCellY) {
					direction = 0;
				}
				if (toCellX < fromCellX && toCellY == fromCellY) {
					direction = 180;
				}
				if (toCellX == fromCellX && toCellY > fromCellY) {
					direction = 270;
				}
				if (toCellX == fromCellX && toCellY < fromCellY) {
					direction = 90;
				}
				if (toCellX > fromCellX && toCellY > fromCellY) {
					direction = -45;
				}
				if (toCellX < fromCellX && toCellY > fromCellY) {
					direction = 225;
				}
				if (toCellX < fromCellX && toCellY < fromCellY) {
					direction = 135;
				}
				if (toCellX > fromCellX && toCellY < fromCellY) {
					direction = 45;
				}
				while (direction < 0) {
					direction += DEGREES;
				}
				while (direction >= DEGREES) {
					direction -= DEGREES;
				}
				int encoded;
				if (direction >= 0) {
					encoded = direction >> 2;
				} else {
					encoded = -(-direction >> 2);
				}
				playerTrail[fromCellX][fromCellY] = (byte) (encoded + 1);
			}
		}
		updateBounds(index);
		return unblocked;
	}

	private static final boolean moveSpriteForward(int index, int distance) {
		return moveSprite(index, distance, entities[9][index]);
	}

	/**
	 * Moves one step at a time, writing the entity position as it goes, and stops at the first
	 * cell canOccupy refuses, passing that cell to updateCell. The full distance is always added
	 * to entities[4]. Once that total reaches 320 for frame base 63, entities[12] drops to 0, and
	 * updateUnits then removes the entity.
	 */
	private static final boolean moveSpriteStep(int index, int distance, int angle) {
		clearObjectOccupancy(index);
		clearFloorItemOccupancy(index);
		int heading = angle;
		boolean unblocked = true;
		if (heading < 0) {
			heading += DEGREES;
		}
		if (heading >= DEGREES) {
			heading -= DEGREES;
		}
		int radius = 30;
		if (entities[0][index] >= 32) {
			radius >>= 1;
		}
		int halfSize = entities[3][index] >> 1;
		if (halfSize > radius) {
			int size = halfSize;
		}
		int step = 2;
		if (distance < 1) {
			step = -step;
		}
		int startX = entities[1][index];
		int startY = entities[2][index];
		int level = entities[8][index];
		int newY = startY - (distance * cosTable[heading << 3] >> 15);
		int sideAngle = heading + 90;
		if (sideAngle >= DEGREES) {
			sideAngle -= DEGREES;
		}
		int newX = startX + (distance * cosTable[sideAngle << 3] >> 15);
		int originX = startX;
		int originY = startY;
		int travelled = 0;
		int moved = 1;
		int offset = step;
		while (travelled < Math.abs(distance)) {
			newX = startX + (offset * cosTable[sideAngle << 3] >> 15);
			newY = startY - (offset * cosTable[heading << 3] >> 15);
			if (newX != entities[1][index] || newY != entities[2][index]) {
				entities[1][index] = newX;
				entities[2][index] = newY;
				int posX = newX;
				int posY = newY;
				int cellX = posX >> CELL_SHIFT;
				int cellY = posY >> CELL_SHIFT;
				if (!canOccupy(index, cellX, cellY, level)) {
					hitCell(index, cellX, cellY);
					int stopped = 0;
					break;
				}
				travelled += Math.abs(step);
				if (offset == distance) {
					break;
				}
			}
			offset += step;
		}
		int endCellX = newX >> CELL_SHIFT;
		int endCellY = newY >> CELL_SHIFT;
		entities[4][index] += distance;
		if (entities[6][index] == 63 && entities[4][index] >= 320) {
			entities[12][index] = 0;
		}
		// The final position is written only for an entity whose type is still above zero.
		if (entities[0][index] <= 0) {
			return false;
		}
		entities[1][index] = newX;
		entities[2][index] = newY;
		entities[8][index] += entities[22][index];
		updateBounds(index);
		return unblocked;
	}

	/**
	 * Undoes the previous displacement before applying a new one, so the player returns to its
	 * true spot. Example: shakeTimer 32 and shakeStrength 64 give a 32-unit offset, which shrinks on
	 * each call until shakeTimer reaches 0.
	 */
	private final void shakeScreen() {
		moveSprite(playerIndex, -shakeOffset, shakeAngle);
		shakeTimer--;
		if (shakeTimer <= 0) {
			shakeOffset = 0;
			shakeStrength = 0;
			return;
		}
		// nextInt() % 360 can be negative; abs keeps the angle in 0..359.
		shakeAngle = Math.abs(random.nextInt() % DEGREES);
		shakeOffset = shakeTimer * shakeStrength >> 6;
		moveSprite(playerIndex, shakeOffset, shakeAngle);
	}

	private final void toggleBlink() {
		long currentTimeMillis = System.currentTimeMillis();
		// Flips the blink state at most once every 133 ms, whatever the frame rate.
		if (currentTimeMillis >= this.lastBlinkTime + 133L) {
			this.lastBlinkTime = currentTimeMillis;
			this.blinkOn = !this.blinkOn;
		}
	}

	/**
	 * Updates the 30 entity slots once per call. unitTick acts as a tick stamp: entities of type 32
	 * and up move only when entities[21] differs from it. It is incremented at the end.
	 */
	private final void updateUnits() {
		int playerCellX = entities[1][playerIndex] >> CELL_SHIFT;
		int playerCellY = entities[2][playerIndex] >> CELL_SHIFT;
		int nearRange = 5;
		int defaultRange = nearRange;
		int activeRange = 100;
		for (int unit = 0; unit < 30; unit++) {
			if (entities[0][unit] > 0 && unit != playerIndex) {
				if (entities[0][unit] >= 32) {
					if (entities[21][unit] != unitTick) {
						if (entities[12][unit] <= 0) {
							clearObjectOccupancy(unit);
							clearFloorItemOccupancy(unit);
							entities[0][unit] = 0;
							continue;
						}
						moveSpriteForward(unit, entities[13][unit]);
					}
					entities[21][unit] = unitTick;
				} else {
					// The type here is 1..31, so this index is 0..30 into entityDefs.
					int type = entities[0][unit] - 1;
					// Closing frames start at entityDefs[type][21] and run for entityDefs[type][22]
					// frames. The frame advances every second tick via entities[15].
					if (entities[5][unit] >= entityDefs[type][21] && entityDefs[type][22] > 0) {
						// Play the closing animation, then leave a remnant or remove the unit
						entities[15][unit]++;
						if (entities[15][unit] >= 2) {
							entities[15][unit] = 0;
							if (entities[5][unit] == entityDefs[type][21] && entities[12][unit] > 0) {
								entities[5][unit] = 0;
							} else {
								entities[5][unit]++;
							}
							int frame = entities[5][unit] + entities[6][unit];
							if (entities[5][unit] >= entityDefs[type][21] + entityDefs[type][22] || spriteInfo[frame] == null || spriteInfo[frame][2] == 0) {
								if (entities[5][unit] > entityDefs[type][21] + entityDefs[type][22] - 1) {
									entities[5][unit] = entityDefs[type][21] + entityDefs[type][22] - 1;
								}
								int lastFrame = entities[5][unit] + entities[6][unit];
								clearObjectOccupancy(unit);
								clearFloorItemOccupancy(unit);
								int oldType = Math.abs(entities[0][unit]);
								// A final frame with a non-empty sprite leaves a remnant: the type
								// is negated and the position snapped to the cell centre (+32 of
								// 64). Otherwise the slot is freed.
								if (spriteInfo[lastFrame] != null && spriteInfo[lastFrame][2] != 0 && spriteInfo[lastFrame][3] != 0 && spriteIndexedPixels[lastFrame] != null) {
									entities[0][unit] = -entities[0][unit];
									entities[1][unit] = (entities[1][unit] >> CELL_SHIFT << CELL_SHIFT) + 32;
									entities[2][unit] = (entities[2][unit] >> CELL_SHIFT << CELL_SHIFT) + 32;
									if (floorItemMap != null) {
										markOccupiedTiles(unit, floorItemMap);
									} else {
										markOccupiedTiles(unit, objectMap);
									}
									dropItemNear(unit);
								} else {
									entities[0][unit] = 0;
								}
								if (oldType == 9 && entities[0][unit] == 0) {
									explode(unit);
								}
							}
						}
					} else {
						int posX = entities[1][unit];
						int posY = entities[2][unit];
						int animFrame = entities[5][unit];
						int cellX = posX >> CELL_SHIFT;
						int cellY = posY >> CELL_SHIFT;
						// Distance is measured in cells as the larger of the X and Y gaps.
						int dist = cellX - playerCellX;
						if (dist < 0) {
							dist = -dist;
						}
						int distY = cellY - playerCellY;
						if (distY < 0) {
							distY = -distY;
						}
						if (dist < distY) {
							dist = distY;
						}
						// In this branch the type is 1..31, so only the 0x20 flag of entities[26]
						// decides. A positive entities[18] allows the update beyond activeRange.
						if ((dist <= activeRange || entities[18][unit] > 0)
								&& (entities[0][unit] <= 0 || entities[0][unit] >= 32 || (entities[26][unit] & 0x20) != 0)) {
							int pendingTurn = -1;
							int range = nearRange;
							if (entities[28][unit] > 0) {
								range = 8;
							}
							if (dist <= range || entities[18][unit] > 0 || entities[29][unit] > 0) {
								updateUnit(unit, range);
							}
							if (!frozen) {
								// Follow the direction left behind in this cell
								if (playerTrail != null && playerTrail[cellX][cellY] > 0 && pendingTurn < 0 && entities[17][unit] <= 0
										&& (entities[26][unit] & 2) != 0) {
									int direction = playerTrail[cellX][cellY] - 1 << 2;
									switch (direction) {
										case 0:
											direction = 0;
											break;
										case 44:
											direction = 45;
											break;
										case 88:
											direction = 90;
											break;
										case 132:
											direction = 135;
											break;
										case 180:
											direction = 180;
											break;
										case 224:
											direction = 225;
											break;
										case 268:
											direction = 270;
											break;
										case 312:
											direction = 315;
											break;
										default:
											break;
									}
									entities[9][unit] = direction;
									entities[1][unit] = posX;
									entities[2][unit] = posY;
									entities[17][unit] = 20;
									moveSpriteForward(unit, entities[13][unit]);
								}
								boolean moved = true;
								if (entities[17][unit] <= 0 && (entities[26][unit] & 4) != 0) {
									moved = moveSpriteForward(unit, entities[13][unit]);
								} else if (entities[22][unit] > 0) {
									moved = moveSpriteForward(unit, entities[13][unit]);
									entities[22][unit]--;
								}
								// Counts ticks without movement in entities[19]. After more than
								// 10, a unit with flag 4 turns: by a random angle when
								// randomPercent() is below 10, otherwise by 180.
								if (entities[1][unit] == posX && entities[2][unit] == posY || !moved) {
									entities[19][unit]++;
									if (entities[19][unit] > 10 && entities[17][unit] <= 0 && (entities[26][unit] & 4) != 0) {
										if (randomPercent() < 10) {
											rotateEntity(unit, random.nextInt() % 180);
										} else {
											rotateEntity(unit, 180);
										}
										entities[17][unit] = 30;
										moveSpriteForward(unit, entities[13][unit]);
									}
								} else {
									// Walking toggles entities[16] between 0 and 1 every second
									// moving tick.
									entities[15][unit]++;
									if (entities[15][unit] >= 2) {
										entities[15][unit] = 0;
										entities[16][unit]++;
										if (entities[16][unit] > 1) {
											entities[16][unit] = 0;
										}
									}
									entities[19][unit] = 0;
								}
								entities[18][unit] = 0;
								if (entities[17][unit] > 0) {
									entities[17][unit]--;
								}
								// A unit left standing on one of the two frames starting at
								// entityDefs[type][9] is put back on the frame at entityDefs[type][7].
								if (entities[1][unit] == posX && entities[2][unit] == posY
										&& (entities[5][unit] == entityDefs[type][9] || entities[5][unit] == entityDefs[type][9] + 1)) {
									entities[5][unit] = entityDefs[type][7];
									entities[16][unit] = 0;
									entities[15][unit] = 0;
								}
							}
						}
					}
				}
			}
		}
		unitTick++;
	}

	private final void scrollMessagePage() {
		if (this.messageFinished) {
			return;
		}
		try {
			// Scrolls the message list by the number of whole lines in messagePageHeight. Once past the
			// end, the last scroll is undone and messageFinished is set. A zero line height or a
			// missing list throws, which drops the list.
			int lines = this.messagePageHeight / this.bitmapFont.getLineHeight();
			this.firstLine += lines;
			if (this.firstLine >= this.messages.length) {
				this.firstLine -= lines;
				this.cursorPos = 1073741823;
				this.messageFinished = true;
				this.lastTick = System.currentTimeMillis();
				this.lastFrameTime = this.lastTick;
				this.tickPhase = true;
				this.slowTickCount = 0;
			}
		} catch (Exception e) {
			this.messages = null;
		}
	}

	/**
	 * Layers are drawn in a fixed order. A title or panel request is drawn alone and returns, and
	 * an exception in any layer silently skips the rest.
	 */
	public final void paint(Graphics graphics) {
		try {
			if (this.needsLayout) {
				return;
			}
			if (this.titlePending || this.repaintPending) {
				try {
					if (this.titlePending) {
						MenuScreen.drawTitle(graphics);
					}
					if (this.repaintPending) {
						MenuScreen.drawPanel(graphics, textTable[1][5], false);
					}
				} catch (Exception e) {
				}
				this.titlePending = false;
				this.repaintPending = false;
				return;
			}
			// When play does not run behind it, the menu replaces the game view entirely.
			if (inMainMenu && !this.playRunning) {
				try {
					this.mainMenu.paintMenu(graphics);
					return;
				} catch (Exception e) {
					return;
				}
			}
			if (this.shutdownRequested) {
				return;
			}
			if (this.repainting) {
				paintLoadingProgress(graphics);
				return;
			}
			if (this.viewActive) {
				paintFrame(graphics);
			}
			if (this.messages != null) {
				drawTextList(graphics);
			}
			if (this.pausePopupOpen) {
				drawPopup(graphics);
			}
			if (this.levelEndShown) {
				paintLevelEndPanel(graphics);
			}
			if (this.introDone) {
				consumeRedraw(graphics);
			}
			if (this.levelEndKeysReady) {
				paintFooter(graphics);
			}
		} catch (Exception e) {
		}
		// The menu is drawn over the game view while it animates
		if (inMainMenu && this.playRunning) {
			try {
				this.mainMenu.paintMenu(graphics);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Casts one ray per screen column, starting at the leftmost edge. Angles are in eighths of a
	 * degree: 2880 is a full turn and 720 a right angle. Example: lineStride 96 and angleStep 8
	 * start 384 units, or 48 degrees, left of the heading. With renderMode above 2, only every
	 * second column is cast.
	 */
	private final void castRays() {
		stripOffset = (viewHeight - 1) * lineStride;
		stripCursor = 0;
		int hitX = 0;
		int hitY = 0;
		int sideHitX = 0;
		int sideHitY = 0;
		int rayAngle = (entities[9][playerIndex] << 3) + (lineStride >> 1) * angleStep;
		int relativeAngle = (lineStride >> 1) * angleStep;
		halfFovAngle = relativeAngle;
		lastHitColumn = -1;
		if (rayAngle < 0) {
			rayAngle += 2880;
		}
		if (rayAngle >= 2880) {
			rayAngle -= 2880;
		}
		int originX = entities[1][playerIndex];
		int originY = entities[2][playerIndex];
		int phase = columnPhase;
		int columnStep = 1;
		if (renderMode > 2) {
			columnStep = 2;
		}
		for (int column = 0; column < lineStride; column += columnStep) {
			int cos = cosTable[rayAngle];
			int reciprocal = secantTable[rayAngle];
			int negCos = -cos;
			int perpAngle = rayAngle + 720;
			if (perpAngle >= 2880) {
				perpAngle -= 2880;
			}
			int perpCos = cosTable[perpAngle];
			int perpReciprocal = secantTable[perpAngle];
			int viewAngle = relativeAngle + 720;
			if (viewAngle >= 2880) {
				viewAngle -= 2880;
			}
			int viewCos = cosTable[viewAngle];
			int viewReciprocal = secantTable[viewAngle];
			// Distance to the first horizontal cell boundary
			long rowDistance;
			if (negCos != 0) {
				int boundaryY;
				if (negCos < 0) {
					// Subtracting 1 when the ray runs toward smaller Y puts the boundary in the
					// neighbouring cell rather than the current one.
					boundaryY = (originY >> CELL_SHIFT << CELL_SHIFT) - 1;
				} else {
					boundaryY = (originY >> CELL_SHIFT << CELL_SHIFT) + CELL_PIXELS;
				}
				hitY = boundaryY;
				if (perpCos > 0) {
					// The product of two table entries is shifted right by 31 to remove their
					// combined fixed-point scale.
					hitX = originX + (int) ((long) (-hitY + originY) * perpCos * reciprocal >> 31);
				} else {
					hitX = originX - (int) ((long) (hitY - originY) * perpCos * reciprocal >> 31);
				}
				rowDistance = (long) (originY - hitY) * reciprocal;
				if (rowDistance < 0L) {
					rowDistance = -rowDistance;
				}
			} else {
				// 1999999999 stands for no hit. It is also used when the first boundary lies
				// outside the world, so traceRay falls back to the other axis.
				rowDistance = 1999999999L;
			}
			// Distance to the first vertical cell boundary
			long columnDistance;
			if (perpCos != 0) {
				int boundaryX;
				if (perpCos < 0) {
					boundaryX = (originX >> CELL_SHIFT << CELL_SHIFT) - 1;
				} else {
					boundaryX = (originX >> CELL_SHIFT << CELL_SHIFT) + CELL_PIXELS;
				}
				sideHitX = boundaryX;
				if (negCos > 0) {
					sideHitY = originY + (int) ((long) (-sideHitX + originX) * cos * perpReciprocal >> 31);
				} else {
					sideHitY = originY - (int) ((long) (sideHitX - originX) * cos * perpReciprocal >> 31);
				}
				columnDistance = (long) (originX - sideHitX) * perpReciprocal;
				if (columnDistance < 0L) {
					columnDistance = -columnDistance;
				}
			} else {
				columnDistance = 1999999999L;
			}
			if (hitX < 0 || hitX > worldMaxX || hitY < 0 || hitY > worldMaxY) {
				rowDistance = 1999999999L;
			}
			if (sideHitX < 0 || sideHitX > worldMaxX || sideHitY < 0 || sideHitY > worldMaxY) {
				columnDistance = 1999999999L;
			}
			traceRay(columnDistance, rowDistance, cos, perpCos, reciprocal, perpReciprocal, viewCos, viewReciprocal, rayAngle, relativeAngle, column, hitX, hitY, phase, sideHitX, sideHitY);
			phase += columnStep;
			// phase cycles through 0..columnPhaseCount-1 across columns, starting from columnPhase
			// on each cast.
			if (phase >= columnPhaseCount) {
				phase = 0;
			}
			rayAngle -= angleStep * columnStep;
			if (rayAngle < 0) {
				rayAngle += 2880;
			}
			relativeAngle -= angleStep * columnStep;
			if (relativeAngle < 0) {
				relativeAngle += 2880;
			}
		}
		replayMode = false;
	}

	// Steps one ray through the grid, alternating between horizontal and vertical cell crossings,
	// collecting wall slices and sprite hits, then draws the column.
	private static final void traceRay(long vertDist, long horizDist,
			int rotX, int rotZ,
			int rayReciprocal, int perpRayReciprocal,
			int viewAngleCos, int viewAngleReciprocal, int columnRayAngle, int columnRelativeAngle,
			int col,
			int horizX, int horizY,
			int wallOffset,
			int vertX, int vertY) {
		// 1999999999L marks a ray that has left the map; tracing ends once both crossings carry
		// it. Both flags are true when the two distances tie.
		boolean horiz = horizDist <= vertDist && horizDist < 1999999999L;
		boolean vert = vertDist <= horizDist && vertDist < 1999999999L;
		int rayOriginX = entities[1][playerIndex];
		int rayOriginY = entities[2][playerIndex];
		int[][] sliceBuffer = raySlices;
		int[][] hitBuffer = visibleObjects;
		int scaledHitDistance = 0;
		int hitWallTexture = 0;
		int hitTexColumn = 0;
		int hitCellHeight = 0;
		int hitDepth = 0;
		int slices = 0;
		int slice = 0;
		int blockSize = CELL_PIXELS;

		// Steps along the grid are whole 64-unit cells, since cells are addressed with >> 6; a
		// zero rotation component leaves that step at 0.
		int vSign = -rotX;
		int hSign = rotZ;
		if (vSign != 0) {
			if (vSign < 0) {
				vSign = -blockSize;
			} else {
				vSign = blockSize;
			}
		}
		if (hSign != 0) {
			if (hSign < 0) {
				hSign = -blockSize;
			} else {
				hSign = blockSize;
			}
		}
		int hitCount = 0;
		boolean lastVertical = false;
		int currentSlice[] = sliceBuffer[slices];
		int currentHit[] = hitBuffer[hitCount];
		// In render mode 2 only even columns record slices; col >> 1 << 1 == col is the even test.
		boolean hasSlices = heightsEnabled && (renderMode <= 1 || col >> 1 << 1 == col);
		byte cellCeiling[][] = wallsX;
		byte cellFloor[][] = wallsY;
		byte cellFlag[][] = objectMap;
		byte cellType[][] = floorItemMap;
		int columnBottomLimit = lineStride * viewHeight + col;
		int columnTopLimit = -lineStride + col;

		for (; horiz || vert; horiz = horizDist <= vertDist && horizDist < 1999999999L, vert = vertDist <= horizDist && vertDist < 1999999999L) {
			if (horiz) {
				// On a tie right after a vertical step, this crossing's cell is only stepped past,
				// not sampled again.
				if (!vert || !lastVertical) {
					int cCol = horizX >> CELL_SHIFT;
					int cRow = horizY >> CELL_SHIFT;
					if (hasSlices) {
						currentSlice[0] = (int) (horizDist >> 12);
						currentSlice[1] = ceilingMap[cCol][cRow];
						currentSlice[2] = heightMap[cCol][cRow];
						currentSlice[4] = horizX - (cCol << CELL_SHIFT);
						if (vSign > 0) {
							// Mirrors the texture column by crossing direction, e.g. offset 10
							// becomes 53.
							currentSlice[4] = CELL_PIXELS - currentSlice[4] - 1;
						}
						currentSlice[5] = ceilingPieces != null ? ceilingPieces[cCol][cRow] : defaultCeilingPiece;
						// Cell bytes are signed; adding 256 reads them as 0..255, so -1 becomes
						// 255.
						if (currentSlice[5] < 0) {
							currentSlice[5] += 256;
						}
						currentSlice[6] = floorPieces != null ? floorPieces[cCol][cRow] : defaultFloorPiece;
						if (currentSlice[6] < 0) {
							currentSlice[6] += 256;
						}
						currentSlice[7] = columnBottomLimit;
						currentSlice[8] = columnTopLimit;
						slices++;
						slice = slices;
						currentSlice = sliceBuffer[slices];
					}
					// Hits stop being written at maxSpriteHits; currentHit is advanced only while
					// a free row remains.
					if (cellFlag[cCol][cRow] != 0 && hitCount < maxSpriteHits) {
						currentHit[0] = (int) (horizDist >> 16);
						currentHit[1] = horizX;
						currentHit[2] = horizY;
						currentHit[3] = 0;
						currentHit[4] = horizX - (cCol << CELL_SHIFT);
						if (vSign > 0) {
							currentHit[4] = blockSize - currentHit[4] - 1;
						}
						currentHit[5] = cellFlag[cCol][cRow];
						hitCount++;
						if (hitCount < maxSpriteHits) {
							currentHit = hitBuffer[hitCount];
						}
					}
					if (cellType != null && cellType[cCol][cRow] != 0 && hitCount < maxSpriteHits) {
						currentHit[0] = (int) (horizDist >> 16);
						currentHit[1] = horizX;
						currentHit[2] = horizY;
						currentHit[3] = 0;
						currentHit[4] = horizX - (cCol << CELL_SHIFT);
						if (vSign > 0) {
							currentHit[4] = blockSize - currentHit[4] - 1;
						}
						currentHit[5] = cellType[cCol][cRow];
						hitCount++;
						if (hitCount < maxSpriteHits) {
							currentHit = hitBuffer[hitCount];
						}
					}
					if (cellCeiling[cCol][cRow] != 0) {
						if (exploredMap != null) {
							exploredMap[cCol][cRow] = cellFloor[cCol][cRow];
						}
						// computeHit returns, in order: hit flag, hitTexColumn, distance, slice count, hit
						// depth and scaledHitDistance. A non-zero hit flag ends the ray.
						int horizHitResult[] = computeHit(
								false,
								horizX, horizY,
								vertX, vertY,
								cCol, cRow,
								hSign, vSign,
								horizDist,
								currentSlice, slices, hitDepth,
								rayReciprocal, perpRayReciprocal,
								rotX, rotZ);
						hitWallTexture = horizHitResult[0];
						hitTexColumn = horizHitResult[1];
						hitCellHeight = horizHitResult[2];
						slices = horizHitResult[3];
						hitDepth = horizHitResult[4];
						scaledHitDistance = horizHitResult[5];
						if (hitWallTexture != 0) {
							break;
						}
					}
				}
				if (hSign > 0) {
					horizX = rayOriginX + (int) ((long) (-horizY - vSign + rayOriginY) * rotZ * rayReciprocal >> 31);
				} else {
					horizX = rayOriginX - (int) ((long) (horizY + vSign - rayOriginY) * rotZ * rayReciprocal >> 31);
				}
				horizY += vSign;
				horizDist = (long) (rayOriginY - horizY) * rayReciprocal;
				if (horizDist < 0L) {
					horizDist = -horizDist;
				}
				// Crossing the map edge parks this axis at the sentinel so the loop can finish.
				if (horizX < 0 || horizX > worldMaxX || horizY < 0 || horizY > worldMaxY) {
					horizDist = 1999999999L;
				}
				lastVertical = false;
			}
			if (vert) {
				int cCol = vertX >> CELL_SHIFT;
				int cRow = vertY >> CELL_SHIFT;
				if (hasSlices) {
					currentSlice[0] = (int) (vertDist >> 12);
					currentSlice[1] = ceilingMap[cCol][cRow];
					currentSlice[2] = heightMap[cCol][cRow];
					currentSlice[4] = vertY - (cRow << CELL_SHIFT);
					if (hSign < 0) {
						currentSlice[4] = CELL_PIXELS - currentSlice[4] - 1;
					}
					currentSlice[5] = ceilingPieces != null ? ceilingPieces[cCol][cRow] : defaultCeilingPiece;
					if (currentSlice[5] < 0) {
						currentSlice[5] += 256;
					}
					currentSlice[6] = floorPieces != null ? floorPieces[cCol][cRow] : defaultFloorPiece;
					if (currentSlice[6] < 0) {
						currentSlice[6] += 256;
					}
					currentSlice[7] = columnBottomLimit;
					currentSlice[8] = columnTopLimit;
					slices++;
					slice = slices;
					currentSlice = sliceBuffer[slices];
				}
				if (cellFlag[cCol][cRow] != 0 && hitCount < maxSpriteHits) {
					currentHit[0] = (int) (vertDist >> 16);
					currentHit[1] = vertX;
					currentHit[2] = vertY;
					currentHit[3] = 1;
					currentHit[4] = vertY - (cRow << CELL_SHIFT);
					if (hSign < 0) {
						currentHit[4] = blockSize - currentHit[4] - 1;
					}
					currentHit[5] = cellFlag[cCol][cRow];
					hitCount++;
					if (hitCount < maxSpriteHits) {
						currentHit = hitBuffer[hitCount];
					}
				}
				if (cellType != null && cellType[cCol][cRow] != 0 && hitCount < maxSpriteHits) {
					currentHit[0] = (int) (vertDist >> 16);
					currentHit[1] = vertX;
					currentHit[2] = vertY;
					currentHit[3] = 1;
					currentHit[4] = vertY - (cRow << CELL_SHIFT);
					if (hSign < 0) {
						currentHit[4] = blockSize - currentHit[4] - 1;
					}
					currentHit[5] = cellType[cCol][cRow];
					hitCount++;
					if (hitCount < maxSpriteHits) {
						currentHit = hitBuffer[hitCount];
					}
				}
				if (cellFloor[cCol][cRow] != 0) {
					if (exploredMap != null) {
						exploredMap[cCol][cRow] = cellFloor[cCol][cRow];
					}
					int vertHitResult[] = computeHit(
							true,
							horizX, horizY,
							vertX, vertY,
							cCol, cRow,
							hSign, vSign,
							vertDist,
							currentSlice, slices, hitDepth,
							rayReciprocal, perpRayReciprocal,
							rotX, rotZ);
					hitWallTexture = vertHitResult[0];
					hitTexColumn = vertHitResult[1];
					hitCellHeight = vertHitResult[2];
					slices = vertHitResult[3];
					hitDepth = vertHitResult[4];
					scaledHitDistance = vertHitResult[5];
					if (hitWallTexture != 0) {
						break;
					}
				}
				if (vSign > 0) {
					vertY = rayOriginY + (int) ((long) (-vertX - hSign + rayOriginX) * rotX * perpRayReciprocal >> 31);
				} else {
					vertY = rayOriginY - (int) ((long) (vertX + hSign - rayOriginX) * rotX * perpRayReciprocal >> 31);
				}
				vertX += hSign;
				vertDist = (long) (rayOriginX - vertX) * perpRayReciprocal;
				if (vertDist < 0L) {
					vertDist = -vertDist;
				}
				if (vertX < 0 || vertX > worldMaxX || vertY < 0 || vertY > worldMaxY) {
					vertDist = 1999999999L;
				}
				lastVertical = true;
			}
		}
		if (hitWallTexture == 0) {
			// With no wall hit, the slot after the last slice gets maximal depth as an end marker.
			currentSlice[0] = Integer.MAX_VALUE;
		}
		int texture = 0;
		short shade = 0;
		if (hitWallTexture > 0) {
			texture = slices;
			// Rounds slices * viewAngleCos / 2^18; 131072 is half of 2^18. With slices = 4
			// and viewAngleCos = 65536 this gives 1. Values beyond the table clamp to its
			// last entry; negative ones keep texture = slices and shade 0.
			int zDist = (int) ((long) slices * viewAngleCos + 131072L >> 18);
			if (col == centerColumn) {
				aimHeight = zDist;
			}
			if (zDist >= shadeTable.length) {
				zDist = shadeTable.length - 1;
			}
			if (zDist >= 0 && zDist < shadeTable.length) {
				texture = shadeTable[zDist];
				shade = projScaleTable[zDist];
			}
		}
		if (renderMode == 2 && col >> 1 << 1 == col || renderMode != 2) {
			clipBottom = viewHeight * lineStride + col + 1;
			clipTop = col - lineStride + 1;
		}
		if (col == centerColumn) {
			centerDistance = hitCellHeight;
		}
		if (heightsEnabled) {
			renderTileLayerAlt(col, scaledHitDistance, hitCellHeight, texture, shade, hitWallTexture, hitTexColumn, wallOffset, rotZ, rotX, viewAngleReciprocal, viewAngleCos);
		} else {
			renderTileLayer(col, texture, shade, hitWallTexture, hitTexColumn, wallOffset, rotZ, rotX, viewAngleReciprocal);
		}
		if (renderMode == 2 && col >> 1 << 1 == col || renderMode != 2) {
			if (clipBottom > viewHeight * lineStride + 1) {
				clipBottom = viewHeight * lineStride + col + 1;
			}
			if (clipTop < col - lineStride + 1) {
				clipTop = col - lineStride + 1;
			}
		}
		// Odd columns in mode 2 record no slices, so they draw sprites against the count saved by
		// the preceding even column.
		if (heightsEnabled) {
			if (hasSlices) {
				lastDrawIndex = slice;
			} else {
				slice = lastDrawIndex;
			}
		}
		if (hitCount > 0) {
			drawSprites(col, hitDepth, hitCount, columnRayAngle, columnRelativeAngle, rotX, rotZ, viewAngleCos,
					viewAngleReciprocal, slice, hasSlices);
		}
	}

	// Returns {angle (0..2879), distance} from entity a to entity b, or {-1, -1} when both share a position.
	private static final int[] angleBetween(int a, int b) {
		// The circle has 2880 steps, so 720 is a quarter turn; the bisection below caps theta
		// there.
		int quarterTurn = 720;
		int[] cosLookup = cosTable;
		int[] angleAndDistance = {
			-1, -1
		};
		int fromX = entities[1][a];
		int fromY = entities[2][a];
		int toX = entities[1][b];
		int toY = entities[2][b];
		int distanceSquared = (toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY);
		if (distanceSquared < 0) {
			distanceSquared = -distanceSquared;
		}
		// integer square root by bisection
		int pairDistance = 0;
		// Bisection from 32768 down to 1 yields floor(sqrt(distanceSquared)) up to 65535, e.g. distanceSquared = 100 gives 10.
		for (int k = 0x10000; (k >>= 1) > 0;) {
			if ((pairDistance + k) * (pairDistance + k) <= distanceSquared) {
				pairDistance += k;
			}
		}

		// Both entities are on the same spot; callers must check for -1.
		if (pairDistance == 0) {
			return angleAndDistance;
		}
		angleAndDistance[1] = pairDistance;
		int theta = 0;
		int axisRatio;
		if (Math.abs(toX - fromX) < Math.abs(toY - fromY)) {
			axisRatio = toX - fromX;
			if (axisRatio < 0) {
				axisRatio = -axisRatio;
			}
			// Ratio of one axis to the distance in 1/32768 units, searched against cosTable.
			axisRatio = (axisRatio << 15) / pairDistance;
			for (int l = 1024; (l >>= 1) > 0;) {
				int a1 = theta + l;
				if (a1 > quarterTurn) {
					a1 = quarterTurn;
				}
				if (cosLookup[a1 + quarterTurn] >= axisRatio) {
					theta += l;
				}
				if (theta > quarterTurn) {
					theta = quarterTurn;
				}
			}

		} else {
			axisRatio = toY - fromY;
			if (axisRatio < 0) {
				axisRatio = -axisRatio;
			}
			axisRatio = (axisRatio << 15) / pairDistance;
			for (int l = 1024; (l >>= 1) > 0;) {
				int a2 = theta + l;
				if (a2 > quarterTurn) {
					a2 = quarterTurn;
				}
				if (cosLookup[a2] <= axisRatio) {
					theta += l;
				}
				if (theta > quarterTurn) {
					theta = quarterTurn;
				}
			}

		}
		// Folds the quarter-turn result into its quadrant, then wraps it into 0..2879.
		if (toY - fromY >= 0 && toX - fromX >= 0) {
			theta = 2880 - theta;
		} else if (toY - fromY >= 0 && toX - fromX <= 0) {
			theta = 1440 + theta;
		} else if (toY - fromY <= 0 && toX - fromX <= 0) {
			theta = 1440 - theta;
		}
		for (; theta < 0; theta += 2880) {
		}
		for (; theta >= 2880; theta -= 2880) {
		}
		angleAndDistance[0] = theta;
		return angleAndDistance;
	}

	final void waitFrame() {
		repaintPending = true;
		repaint();
		// Blocks until the pending paint has run; the short sleep yields to other threads, and an
		// interrupt is ignored.
		serviceRepaints();
		try {
			Thread.sleep(7L);
		} catch (Exception ex) {
		}

	}

	// Converts the sprites of one image group into palette-indexed pixels, sharing palettes
	// within the group and reducing colours when a palette runs full.
	private static final void buildSpritePalettes(Image image, int group) {
		boolean retried = false;
		boolean quantized = false;
		nextSprite: for (int index = 0; index < spriteCount; index++) {
			try {
				if (spriteInfo[index] != null && spriteInfo[index][2] != 0 && spriteInfo[index][3] != 0) {
					if (image != null && spriteInfo[index][9] == group) {
						int sameIndex = -1;
						// An earlier def with the same fields 0..3 and 9 and the same 0x81 flip
						// bits shares its pixels and palette.
						for (int j = 0; j < index; j++) {
							if (spriteInfo[j] != null && spriteInfo[j][0] == spriteInfo[index][0]
									&& spriteInfo[j][1] == spriteInfo[index][1]
									&& spriteInfo[j][9] == spriteInfo[index][9]
									&& spriteIndexedPixels[j] != null && spritePalettes[j] != null
									&& spriteInfo[j][2] == spriteInfo[index][2]
									&& spriteInfo[j][3] == spriteInfo[index][3]
									&& (spriteInfo[j][8] & 0x81) == (spriteInfo[index][8] & 0x81)) {
								sameIndex = j;
								break;
							}
						}
						if (sameIndex > 0) {
							spriteIndexedPixels[index] = spriteIndexedPixels[sameIndex];
							spritePalettes[index] = spritePalettes[sameIndex];
						} else {
							int transform = 0;
							if ((spriteInfo[index][8] & 1) != 0) {
								transform = 2;
							}
							// Bit 0x80 overrides bit 1 when both are set.
							if ((spriteInfo[index][8] & 0x80) != 0) {
								transform = 1;
							}
							int[] pixels = rotateSpriteMask(image, spriteInfo[index][0], spriteInfo[index][1],
									spriteInfo[index][2], spriteInfo[index][3], transform);
							int sharedIndex = -1;
							for (int j = 0; j < index; j++) {
								if (spriteInfo[j] != null && spriteInfo[j][9] == spriteInfo[index][9]
										&& spritePalettes[j] != null) {
									sharedIndex = j;
									break;
								}
							}
							// The first pass shares the palette of the first earlier sprite in the
							// group. After a full palette it retries with a private 128-entry
							// palette.
							if (sharedIndex >= 0 && !retried) {
								spritePalettes[index] = spritePalettes[sharedIndex];
							} else {
								int owner = index;
								spritePalettes[index] = new int[128];
							}
							spriteIndexedPixels[index] = new byte[pixels.length];
							byte[] indexed = spriteIndexedPixels[index];
							int[] palette = spritePalettes[index];
							if (quantized || reducedColors) {
								for (int j = 0; j < pixels.length; j++) {
									// Clearing the low 3 bits per channel merges close colours,
									// e.g. 0x123456 becomes 0x103050.
									pixels[j] &= ~0x70707;
								}
							}
							int firstSlot = 1;
							for (int p = 0; p < pixels.length; p++) {
								boolean notFound = true;
								int color = pixels[p];
								// Slot 0 is only matched exactly; a zero entry in any other slot
								// counts as free.
								for (int slot = 0; slot < palette.length; slot++) {
									if (color == palette[slot]) {
										indexed[p] = (byte) slot;
										notFound = false;
										break;
									}
									if (slot > 0 && palette[slot] == 0) {
										palette[slot] = color;
										indexed[p] = (byte) slot;
										notFound = false;
										break;
									}
								}
								if (notFound && pixels[p] != 0) {
									// palette full: first retry with a private palette, then with reduced colours
									if (!retried) {
										retried = true;
										index--;
										// The continue skips the flag reset and loadStep below, so
										// the flags carry into the repeat pass and loadStep fires
										// once per sprite.
										continue nextSprite;
									}
									if (!quantized && !reducedColors) {
										quantized = true;
										index--;
										continue nextSprite;
									}
									int nearest = 0;
									// diff is the largest single-channel difference, so it never
									// exceeds 255.
									int nearestDiff = 765;
									int red = color >> 16 & 0xff;
									int green = color >> 8 & 0xff;
									int blue = color & 0xff;
									for (int slot = 1; slot < palette.length; slot++) {
										int slotRed = palette[slot] >> 16 & 0xff;
										int slotGreen = palette[slot] >> 8 & 0xff;
										int slotBlue = palette[slot] & 0xff;
										int diff = Math.abs(red - slotRed);
										int diffGreen = Math.abs(green - slotGreen);
										if (diff < diffGreen) {
											diff = diffGreen;
										}
										int diffBlue = Math.abs(blue - slotBlue);
										if (diff < diffBlue) {
											diff = diffBlue;
										}
										if (diff < nearestDiff) {
											nearest = slot;
											nearestDiff = diff;
										}
									}
									boolean useNearest = true;
									if (nearestDiff > 10) {
										// merge the two closest palette entries to free a slot
										int[] pair = closestColorPair(palette);
										// Merges only when the closest pair is nearer than this
										// colour's best match and both are distinct non-zero
										// slots.
										if (pair[0] < nearestDiff && pair[1] > 0 && pair[2] > 0 && pair[1] != pair[2]) {
											byte keep = (byte) pair[1];
											byte drop = (byte) pair[2];
											// Pixels already indexed are remapped to the kept
											// slot. Later raw pixels are recoloured so they match
											// it exactly.
											for (int q = 0; q < p && q < indexed.length; q++) {
												if (indexed[q] == drop) {
													indexed[q] = keep;
												}
											}
											for (int q = p; q < indexed.length; q++) {
												if (pixels[q] == palette[drop]) {
													pixels[q] = palette[keep];
												}
											}
											palette[drop] = color;
											indexed[p] = drop;
											useNearest = false;
										}
									}
									if (useNearest) {
										// Recolouring the rest lets them match the nearest slot
										// exactly without another search.
										for (int q = p; q < indexed.length; q++) {
											if (pixels[q] == color) {
												pixels[q] = palette[nearest];
											}
										}
										int replaced = palette[nearest];
										indexed[p] = (byte) nearest;
									}
								}
							}
							Object released = null;
						}
					}
				} else {
					spriteIndexedPixels[index] = null;
					spritePalettes[index] = null;
				}
			} catch (Exception ex) {
				spriteIndexedPixels[index] = null;
				spritePalettes[index] = null;
			}
			if (spriteInfo[index] != null && spriteInfo[index][9] == group) {
				AppMain.game.updateProgress();
			}
			retried = false;
			quantized = false;
		}
	}

	// Applies a hit to whatever occupies a cell; a non-negative source is the hitting entity,
	// a negative one is the damage itself.
	private static final void hitCell(int source, int cellX, int cellY) {
		// A non-negative source is an entity index; hits from entities whose field 0 is at most 32
		// do nothing.
		if (source >= 0) {
			if (entities[0][source] <= 32) {
				return;
			}
			try {
				entities[23][entities[23][source]] = 1;
			} catch (Exception ex) {
			}
		}
		// Unsigned occupant: 1..30 is an entity index plus one, checked before the 8..99 sprite
		// range, so sprite handling only sees 31..99. From 100 up it is a container.
		int occupant = objectMap[cellX][cellY];
		if (occupant < 0) {
			occupant += 256;
		}
		boolean damaged = false;
		int found = -1;
		if (occupant > 0) {
			int target = occupant - 1;
			if (target >= 0 && target < 30) {
				int victim = target;
				if (source >= 0) {
					try {
						entities[23][entities[23][source]] = 0;
						if (target != playerIndex && (entities[26][target] & 0x10) != 0) {
							int[] angle = angleBetween(target, source);
							if (angle[0] >= 0) {
								// >> 3 scales 0..2879 to 0..359, e.g. 1440 becomes 180.
								entities[9][target] = angle[0] >> 3;
								refreshDirection(target);
								entities[22][target] = 7;
								// Adds 2 to 9, since abs(nextInt() % 8) is 0..7.
								entities[29][target] += 2 + Math.abs(AppMain.game.random.nextInt() % 8);
							}
						}
					} catch (Exception ex) {
					}
					// The projectile's field 12 is its damage; it is zeroed after the hit, while
					// for the target the same field is what reaches 0 on death.
					applyDamage(target, entities[12][source]);
				} else {
					applyDamage(target, Math.abs(source));
				}
				damaged = true;
				if (entities[12][target] <= 0) {
					killEntity(target);
				} else {
					try {
						int type = entities[0][target];
						if (type < 0) {
							type = -type;
						}
						// Types are stored 1-based and may be negated; the row index is abs(type)
						// - 1.
						type--;
						if (entityDefs[type][21] > 0 && entityDefs[type][22] > 0
								&& entities[5][target] != entityDefs[type][17] + 1 && target != 0) {
							entities[5][target] = entityDefs[type][21];
							entities[15][target] = 0;
						}
					} catch (Exception ex) {
					}
				}
			} else if (occupant >= TILE_OFFSET && occupant < 100) {
				int replacement = spriteInfo[occupant - TILE_OFFSET][7];
				if (replacement < 0) {
					replacement += 256;
				}
				objectMap[cellX][cellY] = 0;
				// Replacement 0 just empties the cell. 16 and up places a sprite, in floorItemMap
				// when flag 0x40 is set. Below 16 it spawns effect replacement + 1 at the cell
				// centre.
				if (replacement != 0) {
					if (replacement >= 16) {
						if ((spriteInfo[replacement][8] & 0x40) == 0) {
							objectMap[cellX][cellY] = (byte) (replacement + TILE_OFFSET);
						} else if (floorItemMap != null) {
							floorItemMap[cellX][cellY] = (byte) (replacement + TILE_OFFSET);
						}
						if (occupant - TILE_OFFSET == 48 || occupant - TILE_OFFSET == 49) {
							byte height = 0;
							if (heightsEnabled && heightMap != null) {
								height = heightMap[cellX][cellY];
							}
							spawnEffect(9, cellX * CELL_PIXELS + 32, cellY * CELL_PIXELS + 32, 0, height);
						}
					} else {
						byte height = 0;
						if (heightsEnabled && heightMap != null) {
							height = heightMap[cellX][cellY];
						}
						spawnEffect(replacement + 1, cellX * CELL_PIXELS + 32, cellY * CELL_PIXELS + 32, 0, height);
					}
				}
			} else if (occupant >= 100) {
				boolean empty = true;
				// Slot 0 is not counted when deciding whether a container is empty.
				for (int slot = 1; slot < wallLayerCount; slot++) {
					if (columnTable[occupant - 100][slot] != 0) {
						empty = false;
					}
				}
				if (empty) {
					objectMap[cellX][cellY] = 0;
					byte height = 0;
					if (heightsEnabled && heightMap != null) {
						height = heightMap[cellX][cellY];
					}
					spawnEffect(10, cellX * CELL_PIXELS + 32, cellY * CELL_PIXELS + 32, 0, height);
					// roll is 0..2, and 2 becomes -23, so the drop is sprite 78, 79 or 55.
					int roll = Math.abs(AppMain.game.random.nextInt() % 3);
					if (roll > 1) {
						roll = -23;
					}
					roll += 78;
					int drop = roll;
					// The drop chance falls by 10 per difficulty level, e.g. 50 - 20 = 30 at
					// difficulty 2.
					if (AppMain.game.randomPercent() < 50 - difficulty * 10) {
						if ((spriteInfo[drop][8] & 0x40) == 0) {
							objectMap[cellX][cellY] = (byte) (drop + TILE_OFFSET);
						} else if (floorItemMap != null) {
							floorItemMap[cellX][cellY] = (byte) (drop + TILE_OFFSET);
						}
					}
				}
			}
		}
		// The projectile is always consumed; damaged tells whether anything took the hit.
		if (source >= 0) {
			entities[12][source] = 0;
			removeProjectile(source, damaged);
		}
	}

	/**
	 * Covers a (2 * radius + 1)-cell square clipped to the map. The centre cell is marked but not
	 * damaged. damage must be non-zero, since -0 is 0 and hitCell would read it as entity 0.
	 */
	private final void hitArea(int entity, int damage, int radius, boolean mark) {
		int centerX = entities[1][entity] >> CELL_SHIFT;
		int centerY = entities[2][entity] >> CELL_SHIFT;
		int range = radius;
		for (int y = centerY - range; y <= centerY + range; y++) {
			for (int x = centerX - range; x <= centerX + range; x++) {
				if (x >= 0 && x <= maxX && y >= 0 && y <= maxY) {
					if (mark) {
						markTile(x, y);
					}
					if (x != centerX || y != centerY) {
						hitCell(-Math.abs(damage), x, y);
					}
				}
			}
		}
	}

	private final void explode(int entity) {
		int radius = 1;
		int damage = 12;
		// For field 9 of 100 or more, cells within radius 1 take 24 + 12 + 12 = 48 over the three
		// passes.
		if (entities[9][entity] >= 100) {
			hitArea(entity, damage * 2, 3, false);
			hitArea(entity, damage, 2, true);
		}
		hitArea(entity, damage, radius, false);
	}

	private final void closeFinishedMessage() {
		// Only resets after 777 ms since lastTick and once slowTickCount reaches 3; failures while
		// resetting are ignored.
		if (messageFinished && (System.currentTimeMillis() > lastTick + 777L && slowTickCount >= 3)) {
			firstLine = 0;
			messages = null;
			messageFinished = false;
			try {
				invalidateStatusBar((Graphics) null);
				invalidateToolbar(null);
			} catch (Exception ex) {
			}
		}
	}

	static boolean debugInfo; // toggle for debug stats drawn in game

	// screen flash driven by changes of the player's health
	private static final void updateHealthFlash() {
		// Red marks lost health or death; green marks gained health.
		int hurtColor = 0xEF5050;
		int healColor = 0x20EF80;
		int health = entities[12][playerIndex];
		if (health <= 0 || entities[0][playerIndex] <= 0) {
			// savedRenderMode is captured only when no flash is running, so a stacked flash still
			// restores the level from before the first one.
			if (flashStrength <= 0) {
				savedRenderMode = renderMode;
			}
			long stamp = System.currentTimeMillis();
			// Death raises the flash by 16 per call from at least 32, so calls give 48, then 64,
			// and so on up to the cap of 180.
			if (flashStrength < 32) {
				flashStrength = 32;
			}
			flashStrength += 16;
			int limit = 180;
			if (flashStrength > limit) {
				flashStrength = limit;
			} else {
				// Until the cap is reached, endCheckTime is pushed to now, which holds checkLevelEnd
				// off for another 277 ms.
				if (AppMain.game.endCheckTime < stamp) {
					AppMain.game.endCheckTime = stamp;
				}
			}
			flashColor = hurtColor;
		} else {
			// A health change starts a new flash unless a white one is still running.
			if (flashStrength <= 0 || flashColor != 0xffffff) {
				if (health != lastHealth) {
					// Four units per point of health, clamped to 96..160: losing 10 gives 40,
					// raised to 96; losing 50 gives 200, cut to 160.
					int shift = Math.abs(lastHealth - health) << 2;
					int minShift = 96;
					int maxShift = 160;
					if (shift < minShift) {
						shift = minShift;
					}
					if (shift > maxShift) {
						shift = maxShift;
					}
					if (flashStrength <= 0) {
						savedRenderMode = renderMode;
					}
					flashStrength = shift;
					// switching is set only when the saved level is below 3 and the current one is
					// 3 or more.
					switching = savedRenderMode < 3 && renderMode >= 3
							? true : false;
					if (health < lastHealth) {
						flashColor = hurtColor;
					} else {
						flashColor = healColor;
					}
				}
			}
			if (flashStrength > 0) {
				// Decays by 16 per call, or net 8 while the flash colour equals hazardColor. A
				// flash of 96 goes 80, 64, 48, 32, then 16, where it ends on the fifth call.
				flashStrength -= 16;
				if (hazardColor != 0 && hazardColor == flashColor) {
					flashStrength += 8;
				}
				if (flashStrength < 32) {
					renderMode = savedRenderMode;
					flashStrength = 0;
				}
			}
			// Remembered so the next call compares against this call's health.
			lastHealth = health;
		}
	}

	/**
	 * Starts a flash in the hazardColor colour and damages the player. Does nothing when hazardColor
	 * is 0 or currentLevelNumber is 0 or less.
	 */
	private final void triggerFlash() {
		if (hazardColor == 0 || ResourceLoader.currentLevelNumber <= 0) {
			return;
		}
		// A running flash is replaced only once it has faded below 64 and has the same colour.
		if (flashStrength <= 0
				|| (flashStrength < 64 && hazardColor == flashColor)) {
			if (flashStrength <= 0) {
				savedRenderMode = renderMode;
			}
			flashStrength = 128;
			flashColor = hazardColor;
			applyDamage(playerIndex, 0x01);
			// Syncing lastHealth keeps updateHealthFlash from seeing this damage as a health change
			// and overriding the flash colour.
			lastHealth = entities[12][playerIndex];
		}

	}

	private final void resumeGame(boolean exitGame, boolean runMenu) {
		resetGame();
	}

	public final void paintFrame(Graphics g) {

		if (pausePopupOpen) {
			viewActive = false;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		// After a full clear the cached markers are reset, so the toolbar and status bar redraw
		// instead of being skipped.
		if (clearScreen || inMainMenu) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			clearScreen = false;
			if (!inMainMenu) {
				invalidateToolbar(g);
				invalidateStatusBar(g);
			}
			lastDrawnHealth = -1;
		}

		if (!inMainMenu) {
			paintToolbar(g);
			paintStatusBar(g);
		}
		try {
			// pixels is drawn lineStride wide and viewHeight tall at y = viewTop. A failure here is
			// swallowed so the rest of the frame still paints.
			g.drawRGB(pixels, 0, lineStride, 0, viewTop, lineStride, viewHeight,
					false);
		} catch (Exception e) {
		}

		if (!inMainMenu && !mapShown) {
			paintCrosshairAndWeapon(g);
		}
		g.setColor(0);
		if (debugInfo) {
			try {
				g.setFont(font);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);

				g.drawString("" + entities[9][playerIndex], 2, viewTop + 2,
						Graphics.TOP | Graphics.LEFT);
				g.drawString("" + score, 2, viewTop + viewHeight
						- font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
				g.drawString("" + updateTime, 2, viewTop + viewHeight
						- 2 * font.getHeight() - 4, Graphics.TOP
						| Graphics.LEFT);
			} catch (Exception e) {
			}
		}
		return;
	}

	/**
	 * Checks at most once per 277 ms whether the level is over; if so, it picks the next level,
	 * sets the music and saves.
	 */
	private final void checkLevelEnd() {
		long now = System.currentTimeMillis();

		if (now - endCheckTime < 277L || pausePopupOpen || levelEndShown || shutdownRequested || longPress) {
			return;
		}
		endCheckTime = now;
		int playersAlive = 0;
		int enemiesAlive = 0;
		int[][] table = entities;

		// Counts entities in slots 0..29 with a type from 1 to 8 and health above 0. Slot 0 is
		// counted apart from the rest.
		for (int i = 0; i < 30; i++) {
			if (table[0][i] <= 0 || table[0][i] >= 9 || table[12][i] <= 0) {
				continue;
			}
			if (i == 0) {
				playersAlive++;
			} else {
				enemiesAlive++;
			}
		}
		int nextLevel = ResourceLoader.currentLevelNumber + 1;
		if (levelExits != null && playersAlive > 0) {
			// Shifting by 6 gives tile coordinates of 64 units each; a position of 200 is tile 3.
			int cx = entities[1][playerIndex] >> CELL_SHIFT;
			int cy = entities[2][playerIndex] >> CELL_SHIFT;
			for (int i = 0; i < levelExits.length; i++) {
				int dx = cx - levelExits[i][0];
				dx = Math.abs(dx);
				int dy = cy - levelExits[i][1];
				dy = Math.abs(dy);

				// Chebyshev distance, so standing on an exit's tile or any of its eight
				// neighbours counts as reaching it.
				int d = dx < dy ? dy : dx;
				if (d <= 1) {
					// A positive third value picks the next level; otherwise it is currentLevelNumber + 1.
					if (levelExits[i][2] > 0) {
						nextLevel = levelExits[i][2];
					}
					levelWon = true;
					break;
				}
			}
			if (!levelWon) {
				return;
			}
		}
		// levelWon is never cleared in this method, so once set it skips these checks on later
		// calls.
		if (!levelWon) {
			// Without a reached blocker the level waits while slot 0 and others are both alive, or
			// while slot 0 is alive and lives remain.
			if (playersAlive > 0 && enemiesAlive > 0) {
				return;
			}
			if (playersAlive > 0 && lives > 0) {
				return;
			}
			levelWon = playersAlive > 0;
		}

		pausePopupOpen = false;
		levelEndShown = true;
		if (levelWon) {
			playSoundCue(3);
			if (!initialized) {
				ResourceLoader.currentLevelNumber = nextLevel;
			}
			if (ResourceLoader.currentLevelNumber > ResourceLoader.unlockedLevels) {
				ResourceLoader.unlockedLevels = ResourceLoader.currentLevelNumber;
			}

			// Past levelFileCount, the unlocked levels are held at the cap and play restarts from
			// level 1, with nothing to continue, in gameCompleted.
			if (ResourceLoader.unlockedLevels > levelFileCount) {
				ResourceLoader.unlockedLevels = levelFileCount;
				ResourceLoader.currentLevelNumber = ResourceLoader.unlockedLevels;
				ResourceLoader.continueAvailable = 0;
				ResourceLoader.currentLevelNumber = 1;
				ResourceLoader.bonus = 0;
				gameCompleted = true;
				hasNextLevel = false;
			} else {
				gameCompleted = false;
				hasNextLevel = true;
			}
		} else {
			playSoundCue(4);
			hasNextLevel = true;
		}
		// Storing is requested only for a reached target outside a submenu.
		if (levelWon && !MenuScreen.playingChosenLevel) {
			ResourceLoader.needsStore = true;
		}
		sessionActive = true;

		saveSession();

		return;
	}

	/**
	 * Redrawn only when displayedState differs from cachedState. Sprite 17 is tiled across the
	 * top, then active effect icons 29 + i are placed left to right, 2 px apart, centred in its
	 * height.
	 */
	private final void paintToolbar(Graphics g) {
		if (displayedState == cachedState) {
			return;
		}
		try {
			int w;
			int x = screenWidth - ciTable[17][2] >> 1;

			for (int i = 0; i < screenWidth; i += w) {
				w = ciTable[17][2];
				drawSprite(g, 17, i, 0, Graphics.TOP | Graphics.LEFT);
			}

			int iconX = 2;
			for (int i = 0; i < effectActive.length; i++) {
				if (effectActive[i]) {
					drawSprite(g, 29 + i, iconX,
							0 + (ciTable[17][3] - ciTable[29 + i][3] >> 1),
							Graphics.TOP | Graphics.LEFT);
					iconX += ciTable[29 + i][2] + 2;
				}
			}
			// Drawn: the marks agree until a pickup (cachedState -1) or a clear (displayedState
			// -1) asks for the toolbar again.
			displayedState = cachedState = 0;
			return;
		} catch (Exception e) {
		}

	}

	/**
	 * Skips when health, slot and the slot's ammo all match the last drawn values.
	 */
	private final void paintStatusBar(Graphics g) {
		try {
			if (entities[12][playerIndex] == lastDrawnHealth
					&& currentSlot == lastDrawnSlot && weaponTable[currentSlot][1] == lastDrawnAmmo) {
				return;
			}
			int hp = entities[12][playerIndex];
			if (hp < 0) {
				hp = 0;
			}

			g.setColor(0);
			if (viewTop + viewHeight < screenHeight - ciTable[24][3]) {
				g.fillRect(0, viewTop + viewHeight, screenWidth, screenHeight
						- ciTable[24][3] - (viewTop + viewHeight));
			}
			BitmapFont f = MenuScreen.mainFont;
			int val = hp;
			String str = "";
			int x = 0;
			int w = 0;
			int i = 18;
			int y = screenHeight - ciTable[i][3];

			for (x = 0; x < screenWidth; x += w) {
				w = ciTable[i][2];
				drawSprite(g, i, x, y, Graphics.TOP | Graphics.LEFT);
			}

			if (val < 0) {
				val = 0;
			}

			// Padded to three digits: 7 becomes "007" and 42 becomes "042"; 1000 and up stay
			// unpadded.
			str = "" + val;
			if (val < 100) {
				str = "0" + str;
			}
			if (val < 10) {
				str = "0" + str;
			}
			int strY = y
					+ (ciTable[i][3] - (f.getLineHeight() - f.ascent) >> 1);
			drawSprite(g, 21, screenWidth - ciTable[21][2] >> 1, y,
					Graphics.TOP | Graphics.LEFT);

			int strWidth = f.measureString(str) - f.letterSpacing;
			int strX = screenWidth - strWidth >> 1;

			f.drawString(g, str, strX, strY, Graphics.TOP | Graphics.LEFT);

			x = 0;
			int h = 0;
			i = 20;
			drawSprite(g, 20, x, y, Graphics.TOP | Graphics.LEFT);
			x += ciTable[i][2];

			i = 27;
			drawSprite(g, 27, x, y, Graphics.TOP | Graphics.LEFT);
			x += ciTable[i][2];
			val = armourPoints;
			if (val < 0) {
				val = 0;
			}
			str = "" + val;
			if (val < 100) {
				str = "0" + str;
			}
			if (val < 10) {
				str = "0" + str;
			}
			f.drawString(g, str, x, strY, Graphics.TOP | Graphics.LEFT);

			val = weaponTable[currentSlot][1];

			// the first slot has no limit
			if (currentSlot == 0) {
				val = 999;
			}

			str = "" + (val);
			if (val < 100) {
				str = ("0") + str;
			}
			if (val < 10) {
				str = ("0") + str;
			}
			strWidth = f.measureString(str) - f.letterSpacing;
			// The ammo text is right-aligned so it ends just before icon 23, which sits left of
			// sprite 19.
			strX = (screenWidth - ciTable[19][2]) - h - ciTable[23][2] - h
					- strWidth;
			i = 21;
			y = screenHeight - ciTable[i][3];
			i = 23;
			int pad = 1;
			drawSprite(g, i, strX + strWidth + h, y + pad
					+ (ciTable[21][3] - pad - ciTable[i][3] >> 1), Graphics.TOP
					| Graphics.LEFT);
			strY = y
					+ (ciTable[21][3] - (f.getLineHeight() - f.ascent) >> 1);

			if (ciTable[i][2] > 0) {
				f.drawString(g, str, strX, strY, Graphics.TOP | Graphics.LEFT);
			}

			drawSprite(g, 19, screenWidth - ciTable[19][2],
					screenHeight - ciTable[19][3], Graphics.TOP | Graphics.LEFT);

			return;
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the crosshair and the held weapon, and runs the recoil that shotFired starts.
	 */
	private final void paintCrosshairAndWeapon(Graphics g) {
		if (entities == null || entities[12][playerIndex] <= 0) {
			return;
		}
		int i = 1;
		int j = 1;

		g.setClip(0, viewTop, screenWidth, viewHeight);
		g.setColor(0xffffff);

		// crosshair
		int x = lineStride >> 1;
		// The crosshair sits 1/32 of the view height below the middle, so viewHeight 160 puts it
		// 85 px below viewTop. Its four 5 px arms start 2 px from the centre.
		int y = (viewHeight >> 1) + (viewHeight >> 5) + viewTop;
		g.fillRect(x + j + 1, y, 5, 1);
		g.fillRect(x - j - 5, y, 5, 1);
		g.fillRect(x, y + j + 1, 1, 5);
		g.fillRect(x, y - j - 5, 1, 5);

		// Each slot owns four sprite ids: base and overlay, then a firing frame at +2 with its own
		// overlay.
		int id = 0 + 4 * currentSlot;
		boolean firedNow = false;
		recoilJustStarted = false;
		if (shotFired) {
			try {
				if (flipped && currentSlot <= 0) {
					// Recoil starts at one fourteenth of the sprite height and falls by a quarter
					// of that per frame, at least 1. A 70 px sprite gives 5, stepping by 1.
					secondWeaponDropY = ciTable[id][3] / 14;
					secondWeaponDropStep = secondWeaponDropY >> 2;
					if (secondWeaponDropStep < 1) {
						secondWeaponDropStep = 1;
					}
				} else {
					weaponDropY = ciTable[id][3] / 14;
					weaponDropStep = weaponDropY >> 2;
					if (weaponDropStep < 1) {
						weaponDropStep = 1;
					}
				}

			} catch (Exception e) {
				// Without a usable sprite entry the recoil is dropped.
				weaponDropY = 0;
				secondWeaponDropY = 0;
				weaponDropStep = 1;
				secondWeaponDropStep = 1;
			}
			shotFired = false;
			recoilJustStarted = true;
			firedNow = true;
		}
		j = 0;
		i = 0;

		int weaponSprite = id;
		if (firedNow) {
			// The firing frame is used only if its entry, width and image all exist; otherwise the
			// base sprite stays.
			int fireId = id + 2;
			if (ciTable[fireId] != null && ciTable[fireId][2] > 0
					&& images[ciTable[fireId][6]] != null) {
				weaponSprite = fireId;
				if (currentSlot == 0) {
					if (flipped) {
						j = -2;
					} else {
						i = -2;
					}
				}
			}
		}
		x = screenCenterX >> 1;
		x = screenCenterX - (ciTable[weaponSprite][2] >> 1);
		// y doubles as the muzzle flash sprite id: 12, or for slots above 0 alternately 13 and 14
		// on successive shots.
		y = 12;
		if (currentSlot > 0 && firedNow) {
			y += 1 + frameToggle;
			frameToggle++;
			if (frameToggle > 1) {
				frameToggle = 0;
			}
		}
		int xf = -(ciTable[weaponSprite][2] >> 1);

		if (firedNow && (!flipped || currentSlot > 0)) {
			drawSprite(g, y, screenCenterX + weaponSwayX + x + xf, viewTop + viewHeight
					+ weaponDropY - ciTable[weaponSprite][3] + weaponBob, Graphics.HCENTER
					| Graphics.VCENTER);
		}
		drawSprite(g, weaponSprite + j, screenCenterX + weaponSwayX + x, viewTop + viewHeight
				+ weaponDropY + weaponBob, Graphics.BOTTOM | Graphics.HCENTER);
		drawSprite(g, weaponSprite + 1 + j, screenCenterX + weaponSwayX + x, viewTop + viewHeight
				+ weaponDropY + weaponBob, Graphics.BOTTOM | Graphics.HCENTER);

		// When flipped, slot 0 draws a second, mirrored weapon on the other side, bobbing opposite
		// to weaponBob.
		if (currentSlot == 0) {
			if (firedNow && flipped) {
				drawSprite(g, y, screenCenterX - mirroredWeaponSway - x - xf, viewTop
						+ viewHeight + secondWeaponDropY - ciTable[weaponSprite][3]
						+ (6 - weaponBob), Graphics.HCENTER | Graphics.VCENTER, true);
			}
			drawSprite(g, weaponSprite + i, screenCenterX - mirroredWeaponSway - x, viewTop
					+ viewHeight + secondWeaponDropY + (6 - weaponBob),
					Graphics.BOTTOM | Graphics.HCENTER, true);
		}
		// Recoil shrinks by its step each frame and never stays below 0.
		if (weaponDropY > 0 || weaponDropStep < 0) {
			weaponDropY -= weaponDropStep;
		}
		if (weaponDropY >= ciTable[weaponSprite][3]) {
			raiseNextWeapon();
		}
		if (weaponDropY < 0) {
			weaponDropY = 0;
		}
		if (secondWeaponDropY > 0 || weaponDropStep < 0) {
			secondWeaponDropY -= secondWeaponDropStep;
		}
		if (secondWeaponDropY >= ciTable[weaponSprite][3]) {
			raiseNextWeapon();
		}
		if (secondWeaponDropY < 0) {
			secondWeaponDropY = 0;
		}
	}

	/**
	 * Advances the loading bar one frame and repaints only after at least 4 px of growth or on the
	 * last frame, keeping serviceRepaints calls few. A loadStepCount of 0 throws inside the try, so
	 * nothing advances.
	 */
	private final void updateProgress() {
		try {
			// Frame 10 of 50 on a 200 px bar gives 40 px.
			progressPixels = loadStepsDone * barWidth / loadStepCount;
			if (progressPixels >= lastProgress + 4
					|| loadStepsDone >= loadStepCount - 1) {
				repainting = true;
				repaint();
				serviceRepaints();
				repainting = false;

				try {
					Thread.sleep(1L);
				} catch (Exception e1) {
				}
				lastProgress = progressPixels;
			}
			if (loadStepsDone < loadStepCount) {
				loadStepsDone++;
			}
		} catch (Exception e) {
		}
	}

	final void paintBar(Graphics g, boolean flag) {
		int w = 0;
		int h = barHeight;

		int y = screenHeight - this.barHeight - loadingBarX;
		if (barCapsImage != null) {
			w = barCapsImage.getWidth() >> 1;
			int imageHeight = barCapsImage.getHeight();
			// The bar is raised so the end image keeps a 1 px margin above the bottom edge.
			if (y > screenHeight - imageHeight - 1) {
				y = screenHeight - imageHeight - 1;
			}
			int x = 4;
			int y3 = y;
			y3 -= imageHeight - h >> 1;
			// The left half of barCapsImage caps the bar's left end and its right half the right end.
			// Each overlaps the bar by 4 px and is centred on its height.
			g.setClip(loadingBarX - w + x, y3, w, imageHeight);
			g.drawImage(barCapsImage, loadingBarX - w + x, y3, Graphics.TOP
					| Graphics.LEFT);
			g.setClip(loadingBarX + barWidth - x, y3, w, imageHeight);
			g.drawImage(barCapsImage, (loadingBarX + barWidth) - x - w, y3,
					Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x448500);
		g.fillRect(loadingBarX, y, barWidth, h);
		g.setColor(0x1b3400);
		fillGradientDefault(g, loadingBarX, y + 1, barWidth, h - 2);

		g.setColor(0x448500);
		fillGradientDefault(g, loadingBarX, y, progressPixels, h);

		int end = progressPixels + loadingBarX - (h + 1);
		int space = progressPixels;
		int offset = 0;

		g.setColor(0xd9000);

	}

	final void paintLoadingProgress(Graphics g) {
		paintBar(g, false);
	}

	/**
	 * Cuts one sprite from a shared sheet by clipping to its rectangle within the current clip.
	 * The caller's clip is restored afterwards, and failures are swallowed.
	 */
	private final void drawSprite(Graphics g, int id, int _x, int _y, int alignment, boolean flipX) {

		// ciTable[id]: [0], [1] position in the image, [2] width, [3] height,
		// [4], [5] drawing offset, [6] image index; flipped sprites use the
		// image at index + 8

		int x = _x;
		int y = _y;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int clipEndX = clipX + clipW;
		int clipEndY = clipY + clipH;
		try {

			if (ciTable[id] != null && ciTable[id][2] > 0
					&& ciTable[id][3] > 0) {
				int offX = ciTable[id][4];
				if (flipX) {
					offX = -offX;
				}
				x += offX;
				y += ciTable[id][5];
				// BOTTOM and RIGHT shift by the full size, the centres by half: a 20 px wide
				// sprite with HCENTER at 100 starts at 90.
				if ((alignment & Graphics.BOTTOM) > 0) {
					y -= ciTable[id][3];
				}
				if ((alignment & Graphics.RIGHT) > 0) {
					x -= ciTable[id][2];
				}
				if ((alignment & Graphics.VCENTER) > 0) {
					y -= ciTable[id][3] >> 1;
				}
				if ((alignment & Graphics.HCENTER) > 0) {
					x -= ciTable[id][2] >> 1;
				}
				if (x < clipEndX && y < clipEndY) {

					int w = ciTable[id][2], h = ciTable[id][3];
					int nx = x, ny = y;

					if (nx < clipX) {
						w -= clipX - nx;
						nx = clipX;
					}
					if (ny < clipY) {
						h -= clipY - ny;
						ny = clipY;
					}
					if (w > clipEndX - nx) {
						w = clipEndX - nx;
					}
					if (h > clipEndY - ny) {
						h = clipEndY - ny;
					}
					g.setClip(nx, ny, w, h);

					int imageIdx = ciTable[id][6];
					int off = ciTable[id][0];
					if (flipX) {
						// On the mirrored sheet at index + 8 the source rectangle is measured from
						// the other edge: in a 100 px sheet, x 10 with width 20 becomes 70.
						off = images[imageIdx].getWidth() - off - ciTable[id][2];
						imageIdx += 8;
					}

					g.drawImage(images[imageIdx], x - off, y - ciTable[id][1],
							Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, screenWidth, screenHeight);
				}
			}

		} catch (Exception e) {
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private final void drawSprite(Graphics g, int id, int _x, int _y, int alignment) {
		drawSprite(g, id, _x, _y, alignment, false);

	}

	private final void invalidateStatusBar(Graphics g) {
		try {
			lastDrawnAmmo = -1;
		} catch (Exception e) {
		}
	}

	private final void invalidateToolbar(Graphics g) {
		displayedState = -1;
	}

	/**
	 * nextInt % 100 lies in -99..99, so abs gives 0..99; -257 gives -57, then 57.
	 */
	final int randomPercent() {

		int i = random.nextInt();
		i = i % 100;
		i = Math.abs(i);

		return i;
	}

	/**
	 * High byte first: 300 gives 1 and 44.
	 */
	static final byte[] intToBytes(int wordValue) {
		byte[] wordBytes = new byte[2];
		int highPart = wordValue / 256;
		int lowPart = wordValue - 256 * highPart;
		wordBytes[0] = toSignedByte(highPart);
		wordBytes[1] = toSignedByte(lowPart);
		return wordBytes;
	}

	static final int bytesToInt(byte highByte, byte lowByte) {
		return 256 * toUnsigned(highByte) + toUnsigned(lowByte);
	}

	/**
	 * Negative values are first shifted into 0..65535 as two's complement: -2 becomes 65534, split
	 * as 255 and 254.
	 */
	static final byte[] shortToBytes(int wordValue) {

		int unsignedWord = wordValue;

		if (unsignedWord < 0) {
			unsignedWord = 65536 + unsignedWord;
		}

		byte[] wordBytes = new byte[2];
		int highPart = unsignedWord / 256;
		int lowPart = unsignedWord - 256 * highPart;
		wordBytes[0] = toSignedByte(highPart);
		wordBytes[1] = toSignedByte(lowPart);

		return wordBytes;
	}

	/**
	 * Sums above 32767 are read as negative, so 65534 comes back as -2.
	 */
	static final int bytesToShort(byte highByte, byte lowByte) {
		int i = (toUnsigned(highByte) * 256) + toUnsigned(lowByte);
		if (i > SHORT_MAX) {
			i -= 65536;
		}
		return i;
	}

	public final void run() {

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		MenuScreen.initFonts();
		MenuScreen.applyScreenSize(this);
		MenuScreen.game = this;
		MenuScreen.mainFont.letterSpacing = 0;
		// The second bitmap font is used only when both of its resource files are present.
		if (ResourceLoader.instance.getResourceSize("cf2") > 0
				&& ResourceLoader.instance.getResourceSize("fnt2") > 0) {
			secondFontLoaded = true;
			bitmapFont = BitmapFont.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, "2", "2");
		} else
			bitmapFont = MenuScreen.mainFont;
		try {
			textTable = ResourceLoader.instance.parseTextTable("st");
			talkLines = ResourceLoader.instance.wrapText(
					ResourceLoader.instance.readTextResource("tlk", '='),
					bitmapFont, screenWidth, false);
			if (talkLineShown == null)
				talkLineShown = new boolean[talkLines.length];
			loadTlkmTable();
			blocked = false;
		} catch (Exception e) {
		}
		if (arrowImage == null) {
			try {
				arrowImage = Image.createImage("/ar.png");
			} catch (Exception e) {
			}
		}

		// arrowImages must be allocated before run. Only each single load is guarded, not the
		// loop.
		for (int i = 0; i < arrowImages.length; i++) {
			try {
				arrowImages[i] = Image.createImage("/ar" + i + ".png");
			} catch (Exception e) {
			}
		}

		ResourceLoader.loadSettings();
		playRunning = false;
		needsLayout = false;
		try {
			barCapsImage = ResourceLoader.loadImage("/il2.png");
		} catch (Exception e) {
		}
		try {
			zvzImage = ResourceLoader.loadImage("/zvz.png");
		} catch (Exception e) {
		}
		MenuScreen.introPending = true;
		if (inMainMenu) {
			sessionActive = false;
			enterMainMenu();
			sessionActive = true;
			mainMenu.runMenu();
		}
		boolean savedGameOver = inMainMenu;
		// The outer loop runs only while keepRunning is set. The inner one leaves when it is
		// cleared, when inMainMenu changes, or on shutdownRequested, and shutdownRequested also ends the thread.
		do {
			if (!keepRunning)
				break;
			resetGame();
			do {
				if (keepRunning) {
					if (inMainMenu) {
						waitFrame();
						savedGameOver = inMainMenu;
						mainMenu.runMenu();
					} else {
						if (inMainMenu != savedGameOver) {
							savedGameOver = inMainMenu;
							break;
						}
						try {
							Thread.sleep(7L);
						} catch (Exception e) {
						}
						// Input is handled only when a key is recorded and a press flag is set;
						// oneShotKeyPressed is then cleared.
						if (lastKey != 0 && (oneShotKeyPressed || otherKeyPressed)) {
							updateInput();
							oneShotKeyPressed = false;
						}
						if (!inMainMenu) {
							checkLevelEnd();
							playRunning = !(pausePopupOpen || messages != null || shutdownRequested
									|| levelEndShown || introDone || levelEndKeysReady);
							if (introDone) {
								playRunning = false;
								// After introDone, levelEndKeysReady is set once 777 ms have passed since
								// panelOpenTime.
								if (!levelEndKeysReady
										&& System.currentTimeMillis() > panelOpenTime + 777L)
									levelEndKeysReady = true;
							}
							if (shutdownRequested)
								break;
							runFrame();
							closeFinishedMessage();
						}
					}
				} else {
					break;
				}
			} while (true);
			if (shutdownRequested)
				break;
		} while (true);
		titlePending = false;
		waitFrame();
		try {
			Thread.sleep(7L);
		} catch (Exception e) {
		}

		ResourceLoader.needsStore = true;
		ResourceLoader.saveSettings();
		releaseAudio();
		AppMain.exitApp();
	}

	final void prepareSave() {

		restoreLightLevel();
		sessionActive = false;

		// Bytes 8 and 9 of settingsRecord take continueAvailable and the level number. The byte cast keeps only the
		// low 8 bits, so 300 would be stored as 44.
		byte[] b = ResourceLoader.settingsRecord;
		ResourceLoader.continueAvailable = 1;
		b[8] = (byte) ResourceLoader.continueAvailable;
		b[9] = (byte) ResourceLoader.currentLevelNumber;
		ResourceLoader.settingsRecord = b;

		b = null;
		ResourceLoader.saveSettings();
	}

	final void saveSession() {

		restoreLightLevel();
		sessionActive = false;

		ResourceLoader.saveSettings();
	}


    /**
     * Draws one screen column bottom-up by walking raySlices segments in order of depth. Floor
     * texels come from the cell palette, heights come from heightMap, and a wall face is drawn
     * wherever the floor steps up.
     */
    private static final void drawFloorSpan(int[] buffer, int startIndex,
                                            int rowOffset, int endIndex, int rayWallDist,
                                            int rayDirY, int rayDirX, int rayCos, int rayInvCos) {
        int eyeHeight = entities[8][playerIndex] + eyeHeightOffset;
        int playerX = entities[1][playerIndex];
        int playerY = entities[2][playerIndex];
        short[][] spans = patternTable;
        int[] colors = texColumnTable;
        int[][] segments = raySlices;
        int[][] palette = pieceTextures;
        int length = lineStride * viewHeight;
        byte[][] tiles = heightMap;
        int[] scratch = depthTable;
        int stride = lineStride;
        if (!fillEnabled) {
            int end = startIndex - stride;
            while ((end += stride) < endIndex) {
                // With fill disabled, the column is painted solid 0x00FF00 up to endIndex.
                buffer[end] = GREEN_COLOR;
            }
            return;
        }
        int row = viewHeight;
        int floorHeight = tiles[entities[1][playerIndex] >> CELL_SHIFT][entities[2][playerIndex] >> CELL_SHIFT];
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
        int texIndex = floorPieces == null ? defaultFloorPiece : floorPieces[entities[1][playerIndex] >> CELL_SHIFT][entities[2][playerIndex] >> CELL_SHIFT];
        int[] texture = palette[texIndex];
        int[] wallTexture = palette[pieceTable[8][texIndex]];
        int firstRow = startIndex - lineStride;
        int light = 32;
        short[] shades = shadeTable;
        int[] segment = segments[segmentIndex];
        int[] firstSegment = segment;
        // Any exception inside, such as stepping past the last entry of raySlices or reading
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
                    depth = (int) ((long) rawDepth * rayInvCos >> 16);
                }
                int[] passed;
                // advance through the map segments the ray has already passed
                do {
                    if (depth < segment[0]) {
                        if (depth >= rayWallDist) {
                            clipBottom = top + 1;
                            return;
                        }
                        if (pos < top) {
                            top = pos;
                        }
                        // Map coordinates use 64 units per cell, and cells are indexed with >> 6.
                        // The ray offset carries 19 fraction bits.
                        int mapX = playerX + (rayDirX * depth >> 19);
                        int mapY = playerY - (rayDirY * depth >> 19);
                        // & 0x3f gives the position inside the cell, 0..63, even for negative
                        // coordinates. texColumnTable turns it into a column of the 32-wide texture.
                        int texX = colors[mapX & CELL_MASK];
                        int texY = colors[mapY & CELL_MASK];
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
                    int wallDepth = (int) ((long) passed[0] * rayCos >> 19);
                    if (wallDepth < lastDepth) {
                        lastDepth = wallDepth;
                    }
                    // The final >> divShift applies to the whole sum: (projOffset +
                    // projScaleTable[wallDepth] * (eyeHeight - nextHeight)) >> divShift. A higher step,
                    // with a larger nextHeight, gives a smaller row, which is higher on screen.
                    int wallRow = projOffset + projScaleTable[wallDepth] * eyeHeight - nextHeight * projScaleTable[wallDepth] >> divShift;
                    int wallEnd = wallRow * stride + rowOffset;
                    int wallRows = 1 + row - wallRow;
                    if (wallRows > 1) {
                        row -= wallRows - 1;
                        // The wall begins on the current row, so undo this iteration's step up.
                        pos += stride;
                        short wallScale = shades[wallDepth];
                        light = computeShade(wallScale);
                        short[] pattern = spans[wallScale];
                        int column = colors[passed[4]];
                        int[] wallPixels = palette[pieceTable[8][texIndex]];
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
    private static final void drawUnlitFloorSpanPair(int[] buffer, int startRow, int horizon,
                                              int rowOffset, int endIndex, int rayWallDist,
                                              int rayDirY, int rayDirX, int rayCos, int rayInvCos) {
        int eyeHeight = entities[8][playerIndex] + eyeHeightOffset;
        if (startRow < 0) {
            startRow = 0;
        }
        int firstPos = startRow * lineStride + rowOffset;
        int playerX = entities[1][playerIndex];
        int playerY = entities[2][playerIndex];
        short[][] spans = patternTable;
        int[] colors = texColumnTable;
        int[][] segments = raySlices;
        int[][] palette = pieceTextures;
        int length = lineStride * viewHeight;
        byte[][] tiles = heightMap;
        int[] scratch = depthTable;
        int stride = lineStride;
        if (!fillEnabled) {
            int fill = plainFillColor;
            int end = firstPos - stride;
            while ((end += stride) < endIndex) {
                buffer[end] = fill;
            }
            return;
        }
        int row = viewHeight;
        int floorHeight = tiles[entities[1][playerIndex] >> CELL_SHIFT][entities[2][playerIndex] >> CELL_SHIFT];
        int relHeight = eyeHeight - floorHeight;
        int startPos = viewHeight * stride + rowOffset;
        int unusedDepth = 0;
        int lastDepth = 0;
        int segmentIndex = 0;
        int unusedIndex = 0;
        int top = length + rowOffset;
        int unusedCount = 0;
        int projOffset = viewHeight >> 1 << 6 + scaleShift;
        int texIndex = floorPieces == null ? defaultFloorPiece : floorPieces[entities[1][playerIndex] >> CELL_SHIFT][entities[2][playerIndex] >> CELL_SHIFT];
        short wallIndex = pieceTable[8][texIndex];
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
                    depth = (int) ((long) rawDepth * rayInvCos >> 16);
                }
                int[] passed;
                // advance through the map segments the ray has already passed
                do {
                    if (depth < segment[0]) {
                        if (depth > rayWallDist && top <= firstRow) {
                            clipBottom = top + 1;
                            return;
                        }
                        if (pos < top) {
                            top = pos;
                        }
                        int mapX = playerX + (rayDirX * depth >> 19);
                        int mapY = playerY - (rayDirY * depth >> 19);
                        // Equals mapX & 0x3f, negatives included, because >> rounds down: -1 gives
                        // -1 - (-64) = 63.
                        int texX = colors[mapX - (mapX >> CELL_SHIFT << CELL_SHIFT)];
                        int texY = colors[mapY - (mapY >> CELL_SHIFT << CELL_SHIFT)];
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
                    // Walls starting beyond rayWallDist are not drawn. This continue goes straight to
                    // the next row with floorHeight and row unchanged, so the old floor height
                    // still applies.
                    if (edgeDepth > rayWallDist) {
                        continue;
                    }
                    // the floor steps up: draw the wall face
                    int wallDepth = (int) ((long) edgeDepth * rayCos >> 19);
                    if (wallDepth < lastDepth) {
                        lastDepth = wallDepth;
                    }
                    // Same precedence as in drawFloorSpan: the >> divShift shifts the whole sum,
                    // not just the last product.
                    int wallRow = projOffset + projScaleTable[wallDepth] * eyeHeight - nextHeight * projScaleTable[wallDepth] >> divShift;
                    int wallEnd = wallRow * stride + rowOffset;
                    int wallRows = 1 + row - wallRow;
                    if (wallRows > 1) {
                        row -= wallRows - 1;
                        pos += stride;
                        short wallScale = shadeTable[wallDepth];
                        short[] pattern = spans[wallScale];
                        int column = colors[passed[4]];
                        int[] wallPixels = palette[pieceTable[8][texIndex]];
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
                                                  int rowOffset, int endIndex, int rayWallDist,
                                                  int rayDirY, int rayDirX, int rayCos, int rayInvCos) {
        int eyeHeight = entities[8][playerIndex] + eyeHeightOffset;
        int playerX = entities[1][playerIndex];
        int playerY = entities[2][playerIndex];
        short[][] spans = patternTable;
        int[] colors = texColumnTable;
        int[][] segments = raySlices;
        int[][] palette = pieceTextures;
        int length = lineStride * viewHeight;
        byte[][] tiles = heightMap;
        int[] scratch = depthTable;
        int stride = lineStride;
        if (!fillEnabled) {
            int fill = plainFillColor;
            int end = startIndex - stride;
            while ((end += stride) < endIndex) {
                buffer[end] = fill;
            }
            return;
        }
        int row = viewHeight;
        int floorHeight = tiles[entities[1][playerIndex] >> CELL_SHIFT][entities[2][playerIndex] >> CELL_SHIFT];
        int relHeight = eyeHeight - floorHeight;
        int startPos = viewHeight * stride + rowOffset;
        int unusedDepth = 0;
        int lastDepth = 0;
        int segmentIndex = 0;
        int unusedIndex = 0;
        int top = length + rowOffset;
        int unusedCount = 0;
        int projOffset = viewHeight >> 1 << 6 + scaleShift;
        int texIndex = floorPieces == null ? defaultFloorPiece : floorPieces[entities[1][playerIndex] >> CELL_SHIFT][entities[2][playerIndex] >> CELL_SHIFT];
        int[] texture = palette[texIndex];
        int[] wallTexture = palette[pieceTable[8][texIndex]];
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
                    depth = (int) ((long) rawDepth * rayInvCos >> 16);
                }
                int[] passed;
                // advance through the map segments the ray has already passed
                do {
                    if (depth < segment[0]) {
                        if (depth >= rayWallDist) {
                            clipBottom = top + 1;
                            return;
                        }
                        if (pos < top) {
                            top = pos;
                        }
                        int mapX = playerX + (rayDirX * depth >> 19);
                        int mapY = playerY - (rayDirY * depth >> 19);
                        int texX = colors[mapX & CELL_MASK];
                        int texY = colors[mapY & CELL_MASK];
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
                    int wallDepth = (int) ((long) passed[0] * rayCos >> 19);
                    if (wallDepth < lastDepth) {
                        lastDepth = wallDepth;
                    }
                    int wallRow = projOffset + projScaleTable[wallDepth] * eyeHeight - nextHeight * projScaleTable[wallDepth] >> divShift;
                    int wallEnd = wallRow * stride + rowOffset;
                    int wallRows = 1 + row - wallRow;
                    if (wallRows > 1) {
                        row -= wallRows - 1;
                        pos += stride;
                        short wallScale = shades[wallDepth];
                        light = computeShade(wallScale);
                        short[] pattern = spans[wallScale];
                        int column = colors[passed[4]];
                        int[] wallPixels = palette[pieceTable[8][texIndex]];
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
     * Fills one column, and the next one too when doubled. Above the horizon it draws a flat fill,
     * a cycled colour strip, or a textured plane at wallLayerCount. From startRow down it draws a
     * textured plane at eyeLevel.
     */
    private static final void drawTexturedBand(final boolean doubled, final int[] buffer, final int eyeLevel, final int horizon, final int endIndex, final int rowOffset, final int dirX, final int dirY, final int depthScale, final int phase, int startRow) {
        final int[] ceiling = pieceTextures[defaultCeilingPiece];
        final int[] floor = pieceTextures[defaultFloorPiece];
        int limit = endIndex + lineStride;
        final int area = viewHeight * lineStride;
        // limit may not pass the end of the view area.
        if (limit > area) {
            limit = area;
        }
        final int[] background = skyPixels;
        // Last table index from which one more cycle step would leave skyPixels.
        final int wrapAt = skyPixelCount - skyWidth;
        final int playerX = entities[1][playerIndex];
        final int playerY = entities[2][playerIndex];
        final int[] colors = texColumnTable;
        final int[] scratch = depthTable;
        final short[] shades = shadeTable;
        final boolean shaded = distanceShading;
        if (!ceilingTextured) {
            if (!striped) {
                final int stride = lineStride;
                final int fill = untexturedColor;
                int pos = rowOffset - lineStride;
                while ((pos += stride) < limit) {
                    buffer[pos] = fill;
                    if (doubled) {
                        buffer[pos + 1] = fill;
                    }
                }
            } else {
                final int stride = lineStride;
                int start;
                // reduce the phase to one cycle
                for (start = phase; start >= skyWidth; start -= skyWidth) {
                }
                // Starts one cycle early because the loop adds skyWidth before each read.
                int index = start - skyWidth;
                int pos = rowOffset - stride;
                while ((pos += stride) < limit) {
                    buffer[pos] = background[index += skyWidth];
                    if (doubled) {
                        buffer[pos + 1] = buffer[pos];
                    }
                    if (index >= wrapAt) {
                        index -= skyWidth;
                    }
                }
            }
        } else {
            final int stride = lineStride;
            // The upper plane is drawn here only when eyeLevel differs from midEyeLevel or fill is
            // off. Otherwise the floor loop below mirrors it row by row.
            if (eyeLevel != midEyeLevel || !fillEnabled) {
                int row = horizon;
                // Height of the upper plane above the eye, with wallLayerCount counted in cells of
                // 64 units.
                final int height = wallLayerCount * CELL_PIXELS - eyeLevel;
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
                        final int texX = colors[mapX & CELL_MASK];
                        buffer[pos] = ceiling[colors[mapY & CELL_MASK] * 32 + texX];
                        if (light < 32) {
                            final int pixel = buffer[pos];
                            // Scales each channel by light/32, so 0x808080 at light 16 becomes
                            // 0x404040. The masks drop bits that the shift carries into the next
                            // lower channel.
                            buffer[pos] = ((pixel & 0xff0000) * light >> 5 & 0xff0000) + ((pixel & 0xff00) * light >> 5 & 0xff00)
                                    + ((pixel & 0xff) * light >> 5 & 0xff);
                        }
                        if (doubled) {
                            buffer[pos + 1] = buffer[pos];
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
            final int fill = plainFillColor;
            int pos = firstPos - stride;
            // This fill runs to the end of the view area, not to endIndex.
            while ((pos += stride) < area) {
                buffer[pos] = fill;
                if (doubled) {
                    buffer[pos + 1] = fill;
                }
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
                final int texX = colors[mapX & CELL_MASK];
                final int texel = colors[mapY & CELL_MASK] * 32 + texX;
                buffer[pos] = floor[texel];
                if (light < 32) {
                    final int pixel = buffer[pos];
                    buffer[pos] = ((pixel & 0xff0000) * light >> 5 & 0xff0000) + ((pixel & 0xff00) * light >> 5 & 0xff00)
                            + ((pixel & 0xff) * light >> 5 & 0xff);
                }
                if (doubled) {
                    buffer[pos + 1] = buffer[pos];
                }
                // mirror the row onto the ceiling when standing at the reference level
                if (ceilingTextured && eyeLevel == midEyeLevel && mirrorPos >= lineStride) {
                    buffer[mirrorPos -= lineStride] = ceiling[texel];
                    if (light < 32) {
                        final int pixel = buffer[mirrorPos];
                        buffer[mirrorPos] = ((pixel & 0xff0000) * light >> 5 & 0xff0000) + ((pixel & 0xff00) * light >> 5 & 0xff00)
                                + ((pixel & 0xff) * light >> 5 & 0xff);
                    }
                    if (doubled) {
                        buffer[mirrorPos + 1] = buffer[mirrorPos];
                    }
                }
            }
            return;
        }
    }

    private static final void drawSpans(final int[] buffer, final int eyeLevel, int endIndex, final int rowOffset, final int ceilingDirX, final int ceilingDirY, final int ceilingInvCos, final int phase, final int ceilingWallDist, final int ceilingCos) {
        // Unlike drawTexturedBand, this clamp includes rowOffset; endIndex stops at the column's
        // last row, which the fill below still writes.
        final int area = (viewHeight - 1) * lineStride + rowOffset;
        if (endIndex > area) {
            endIndex = area;
        }
        final int[] background = skyPixels;
        final int wrapAt = skyPixelCount - skyWidth;
        if (!ceilingTextured) {
            final int limit = endIndex + lineStride;
            if (!striped) {
                // renderMode above 2 writes each value to two neighbouring pixels.
                final boolean doubled = renderMode > 2;
                final int stride = lineStride;
                final int fill = untexturedColor;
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
            for (start = phase; start >= skyWidth; start -= skyWidth) {
            }
            // Starts one cycle early because the loop adds skyWidth before each read. It wraps
            // as in drawTexturedBand.
            int index = start - skyWidth;
            int pos = rowOffset - stride;
            while ((pos += stride) < limit) {
                buffer[pos] = background[index += skyWidth];
                if (doubled) {
                    buffer[pos + 1] = buffer[pos];
                }
                if (index >= wrapAt) {
                    index -= skyWidth;
                }
            }
            return;
        }
        int unusedCount = 0;
        // renderMode above 1 has drawCeilingSpans write each pixel twice (even columns only).
        if (renderMode > 1) {
            drawCeilingSpans(true, rowOffset, ceilingWallDist, phase, ceilingDirX, ceilingDirY, ceilingInvCos, ceilingCos, endIndex);
        } else {
            drawCeilingSpans(false, rowOffset, ceilingWallDist, phase, ceilingDirX, ceilingDirY, ceilingInvCos, ceilingCos, endIndex);
        }
    }

   /**
    * Draws the message box, its borders, the text typed so far and the cursor. Any exception skips
    * the rest of the frame.
    */
   private final void drawTextList(Graphics g) {
      try {
         g.setClip(0, 0, screenWidth, screenHeight);
         // 文本显示区域
         int chrHeight = bitmapFont.getLineHeight();

         g.setFont(MenuScreen.font);

         int msgTotal = focusIndex + 1;
         int msgScroll = selectedLine + 1;
         int linesDrawn=0;

         // pageSize is how many lines fit in messagePageHeight. The box is sized for that many lines
         // but never fewer than four, and the centred text block counts at least one line.
         int pageSize =messagePageHeight / bitmapFont.getLineHeight(); // 页大小（每页可显示消息条数）
         int lineReal = messages.length-firstLine;
         if(lineReal>pageSize)lineReal = pageSize;
         int linePageCount=lineReal; // 页文本行数
         if(linePageCount<1) linePageCount=1;
         int linePageCount0=lineReal; // 页文本行数
         if(linePageCount0<4) linePageCount0=4;
         int textHeight=chrHeight * linePageCount0; // 文本高度（用以显示完整文本）
         int msgHeight=chrHeight * linePageCount; // 消息高度（用以显示完整消息）
         int scrollPos = listY+6;
         int scrollSize = screenWidth;
         // 显示区域
         int dialogHeight = textHeight + 7 + (bitmapFont.getLineHeight() >> 1);
         // selectionChanged is worked out once per new message, after which messageReady is
         // cleared.
         if(messageReady)
            selectionChanged = msgScroll>screenCenterX;
         messageReady=false;
         int sx = 0;

         // 高度取整为边框图块高度的倍数
         if (ciTable[16][3] > 0) {
            int tiles = dialogHeight / ciTable[16][3];
            if (ciTable[16][3] * tiles < dialogHeight)
               tiles++;
            dialogHeight = tiles * ciTable[16][3];
         }
         // The box and the top border strip above it, ciTable[38][3] tall, are centred together.
         int dialogTop = ((screenHeight - dialogHeight - ciTable[38][3]) >> 1) + ciTable[38][3];
         int drawY = dialogTop + ((dialogHeight - msgHeight) >> 1);
         g.setColor(0);
         g.fillRect(sx, dialogTop, screenWidth, dialogHeight);
         if (ciTable[16][3] > 0) {
            for (int off = 0; off < dialogHeight; off += ciTable[16][3]) {
               drawSprite(g, 16, 0, dialogTop + off, 0x14);
               // Tile 15 is right-aligned using its width, ciTable[15][2].
               drawSprite(g, 15, screenWidth - ciTable[15][2], dialogTop + off, 0x14);
            }
         }
         g.setColor(0x9c9e94);
         g.fillRect(sx, dialogTop, screenWidth, 1);
         g.fillRect(sx, dialogTop + dialogHeight - 1, screenWidth, 1);
         g.setColor(0x000000);
         g.fillRect(sx, dialogTop +dialogHeight, screenWidth, 1);
         if (ciTable[38][3] > 0) {
            for (int off = 0; off < screenWidth; off += ciTable[38][2]) {
               drawSprite(g, 38, off, dialogTop-ciTable[38][3], 0x14);
            }
         }

         // 已显示到的字符数
         int typed=0;
         // cursorPos counts characters across all messages, so lines above firstLine count as
         // already typed.
         for(int i=0;i<firstLine;i++)
            typed+=messages[i].length();
         int cursorX=0,cursorY=0;
         for(int i=firstLine;i<messages.length&&linesDrawn<pageSize;i++,linesDrawn++,drawY+=chrHeight){
            int lineWidth= bitmapFont.measureString(messages[i]);
            int x = (screenWidth - lineWidth) >> 1;
            // shownChars is how many characters of this line are shown; a negative value means the cursor
            // has not reached the line.
            int shownChars=cursorPos-typed;
            if(shownChars>messages[i].length())
               shownChars=messages[i].length();
            if(shownChars>=0){ // 该行已开始显示
               // While messageFinished is set, only the cursor position is tracked, unless tickPhase asks
               // for the text.
               if(!messageFinished||tickPhase)
                  bitmapFont.drawStringAligned(g, messages[i], 0, shownChars, x, drawY, 0x14);
               // cursorX and cursorY end up after the last shown character of the last started line, which
               // is where the cursor goes.
               cursorX=x+bitmapFont.measureSubstring(messages[i], 0,shownChars);
               cursorY=drawY;
            }
            typed+=messages[i].length();
         }
         // Green when secondFontLoaded, pale yellow otherwise.
         g.setColor(GREEN_COLOR);
         if(!secondFontLoaded)
            g.setColor(0xfffcb0);
         int w = bitmapFont.charAdvance(' ');
         int h = bitmapFont.getLineHeight();
         // 绘制光标
         if (!messageFinished&&(blinkOn||cursorPos<typed)) {
            g.fillRect(cursorX,cursorY, w, h);
         }
         // Two more characters are revealed on each call.
         cursorPos+=2;
      } catch (Exception e) {
      }
   }

   /**
    * Copies one column of pixels down through dst, one row per lineStride. The source offset for
    * each row is eo[col] + row, and the pixel is darkened by sh/32 when sh is below 32.
    */
   private static final void copyShadedColumn(int[] dst, int[] src, short[] texRowOffsets, int startIdx, int pixelEnd, int col, int row, int lightLevel) {
      int pixel;
      int lineStep = GameCanvas.lineStride;
      if (renderMode > 2) {
         int posIdx;
         if (lightLevel < 32) {
            posIdx = startIdx;
            // Index and column both advance before the first write. Callers therefore pass
            // startIdx one row above the first target pixel and col one below the first pattern
            // entry. pixelEnd itself is never written.
            while ((posIdx += lineStep) < pixelEnd) {
               col++;

               pixel = src[texRowOffsets[col] + row];
               // Each channel is masked, scaled by lightLevel/32 and masked again, so it cannot spill into
               // its neighbour. For 0x808080 with lightLevel 16 the result is 0x404040. The top byte is
               // dropped here, while the lightLevel >= 32 branch copies the pixel with its top byte.
               int sub = (((pixel & 16711680) * lightLevel >> 5) & 16711680) + (((pixel & '\uff00') * lightLevel >> 5) & '\uff00') + (((pixel & 255) * lightLevel >> 5) & 255);
               // Render modes above 2 write every pixel twice, at posIdx and posIdx + 1, so the
               // target column is two entries wide.
               dst[posIdx] = sub;
               dst[posIdx + 1] = sub;
            }
            return;
         } else {
            posIdx = startIdx;
            while ((posIdx += lineStep) < pixelEnd) {
               col++;
               dst[posIdx] = src[texRowOffsets[col] + row];
               dst[posIdx + 1] = dst[posIdx];
            }
            return;
         }
      }
      if (lightLevel < 32) {
         int posIdx = startIdx;
         while ((posIdx += lineStep) < pixelEnd) {
            col++;
            pixel = src[texRowOffsets[col] + row];
            dst[posIdx] = (((pixel & 16711680) * lightLevel >> 5) & 16711680) + (((pixel & '\uff00') * lightLevel >> 5) & '\uff00') + (((pixel & 255) * lightLevel >> 5) & 255);
         }
         return;
      }
      int posIdx = startIdx;
      while ((posIdx += lineStep) < pixelEnd) {
         col++;
         dst[posIdx] = src[texRowOffsets[col] + row];
      }
   }

   /**
    * Same as copyShadedColumn but walks up the buffer, moving the column back one entry per row. It
    * stops before reaching pixelEnd.
    */
   private static final void copyShadedColumnReverse(int[] dst, int[] src, short[] texRowOffsets, int startIdx, int pixelEnd, int col, int row, int lightLevel) {
      int pixel;
      int lineStep = GameCanvas.lineStride;

      if (renderMode > 2) {
         int posIdx;
         if (lightLevel < 32) {
            posIdx = startIdx;
            while ((posIdx -= lineStep) > pixelEnd) {
               col--;
               pixel = src[texRowOffsets[col] + row];
               int sub = (((pixel & 16711680) * lightLevel >> 5) & 16711680) + (((pixel & '\uff00') * lightLevel >> 5) & '\uff00') + (((pixel & 255) * lightLevel >> 5) & 255);
               dst[posIdx] = sub;
               dst[posIdx + 1] = sub;
            }
            return;
         } else {
            posIdx = startIdx;
            while ((posIdx -= lineStep) > pixelEnd) {
               col--;
               dst[posIdx] = src[texRowOffsets[col] + row];

               dst[posIdx + 1] = dst[posIdx];
            }
            return;
         }
      }
      if (lightLevel < 32) {
         int posIdx = startIdx;

         while ((posIdx -= lineStep) > pixelEnd) {
            col--;

            pixel = src[texRowOffsets[col] + row];
            dst[posIdx] = (((pixel & 16711680) * lightLevel >> 5) & 16711680) + (((pixel & '\uff00') * lightLevel >> 5) & '\uff00') + (((pixel & 255) * lightLevel >> 5) & 255);
         }

         return;
      }
      int posIdx = startIdx;
      while ((posIdx -= lineStep) > pixelEnd) {
         col--;

         dst[posIdx] = src[texRowOffsets[col] + row];
      }
   }

   /**
    * Scaled column copy. The catch ends the row on any exception, keeping what was already
    * written.
    */
   private static final void copyScaledColumn(int[] dst, int[] src, int startIdx, int pixelEnd, int col, int row,
                                           int width, int lightLevel, int len, int srcHeight) {
      int pixel;
      int sx = startIdx;
      int lineStep = GameCanvas.lineStride;
      try {
         // A non-positive len returns before the division.
         if (len <= 0) {
            return;
         }
         // step is 65536 / len in 16.16 fixed point, so the source row is about col * srcHeight /
         // len. With len 64, srcHeight 32 and col 10: 10 * 32 * 1024 = 327680, and 327680 >> 16 = 5.
         int step = 65536 / len;

         if (renderMode > 2) {
            int posIdx;
            if (lightLevel < 32) {
               posIdx = startIdx;
               while ((posIdx += lineStep) < pixelEnd) {
                  col++;
                  pixel = src[(col * srcHeight * step >> 16) * width + row];

                  // A zero pixel counts as transparent and leaves the target untouched.
                  if (pixel != '\000') {
                     int sub = (((pixel & 16711680) * lightLevel >> 5) & 16711680) + (((pixel & '\uff00') * lightLevel >> 5) & '\uff00') + (((pixel & 255) * lightLevel >> 5) & 255);
                     dst[posIdx] = sub;
                     dst[posIdx + 1] = sub;


                  }
               }
               return;
            } else {
               posIdx = startIdx;
               while ((posIdx += lineStep) < pixelEnd) {
                  col++;
                  pixel = src[(col * srcHeight * step >> 16) * width + row];

                  if (pixel != '\000') {
                     dst[posIdx] = pixel;

                     dst[posIdx + 1] = dst[posIdx];
                  }
               }
            }
         } else if (lightLevel < 32) {
            int posIdx = startIdx;
            while ((posIdx += lineStep) < pixelEnd) {
               col++;
               pixel = src[(col * srcHeight * step >> 16) * width + row];

               if (pixel != '\000') {
                  dst[posIdx] = (((pixel & 16711680) * lightLevel >> 5) & 16711680) + (((pixel & '\uff00') * lightLevel >> 5) & '\uff00') + (((pixel & 255) * lightLevel >> 5) & 255);
               }
            }
            return;
         } else {
            int posIdx = startIdx;
            while ((posIdx += lineStep) < pixelEnd) {
               col++;
               pixel = src[(col * srcHeight * step >> 16) * width + row];

               if (pixel != '\000') {
                  dst[posIdx] = pixel;
               }
            }
         }
      } catch (Exception e) {
      }
   }

   private static final void copyScaledIndexedColumn(int[] dst, byte[] map, int[] palette,
                                                  int startIdx, int pixelEnd, int col, int row, int width,
                                                  int lightLevel, int len, int srcHeight) {
      int pixel;
      int sx = startIdx;
      int lineStep = GameCanvas.lineStride;

      try {

         if (len <= 0) {
            return;
         }
         int step = 65536 / len;

         if (renderMode > 2) {
            int posIdx;
            if (lightLevel < 32) {
               posIdx = startIdx;
               while ((posIdx += lineStep) < pixelEnd) {
                  col++;
                  // Map entries are signed bytes, so only 0..127 index the palette. A negative
                  // entry throws, and the catch ends the row.
                  pixel = palette[map[(col * srcHeight * step >> 16) * width + row]];

                  if (pixel != '\000') {
                     int sub = (((pixel & 16711680) * lightLevel >> 5) & 16711680) + (((pixel & '\uff00') * lightLevel >> 5) & '\uff00') + (((pixel & 255) * lightLevel >> 5) & 255);
                     dst[posIdx] = sub;
                     dst[posIdx + 1] = sub;
                  }
               }
               return;
            } else {
               posIdx = startIdx;
               while ((posIdx += lineStep) < pixelEnd) {
                  col++;
                  pixel = palette[map[(col * srcHeight * step >> 16) * width + row]];

                  if (pixel != '\000') {
                     dst[posIdx] = pixel;

                     dst[posIdx + 1] = dst[posIdx];
                  }
               }
            }
         } else if (lightLevel < 32) {
            int posIdx = startIdx;
            while ((posIdx += lineStep) < pixelEnd) {
               col++;
               pixel = palette[map[(col * srcHeight * step >> 16) * width + row]];

               if (pixel != '\000') {
                  dst[posIdx] = (((pixel & 16711680) * lightLevel >> 5) & 16711680) + (((pixel & '\uff00') * lightLevel >> 5) & '\uff00') + (((pixel & 255) * lightLevel >> 5) & 255);
               }
            }
            return;
         } else {
            int posIdx = startIdx;
            while ((posIdx += lineStep) < pixelEnd) {
               col++;
               pixel = palette[map[(col * srcHeight * step >> 16) * width + row]];
               if (pixel != '\000') {
                  dst[posIdx] = pixel;
               }
            }
         }
      } catch (Exception e) {
      }
   }

   private static final void copyScaledColumnReverse(int[] dst, int[] src, int startIdx, int pixelEnd, int col, int row,
                                                  int width, int lightLevel, int len, int srcHeight) {
      int pixel;
      int sx = startIdx;
      int lineStep = GameCanvas.lineStride;
      try {
         if (len <= 0) {
            return;
         }
         int step = 65536 / len;

         if (renderMode > 2) {
            int posIdx;
            if (lightLevel < 32) {
               posIdx = startIdx;
               while ((posIdx -= lineStep) > pixelEnd) {
                  // The column counts up while the target walks up the buffer, so the source comes
                  // out vertically flipped.
                  col++;
                  pixel = src[(col * srcHeight * step >> 16) * width + row];

                  if (pixel != '\000') {
                     int sub = (((pixel & 16711680) * lightLevel >> 5) & 16711680) + (((pixel & '\uff00') * lightLevel >> 5) & '\uff00') + (((pixel & 255) * lightLevel >> 5) & 255);
                     dst[posIdx] = sub;
                     dst[posIdx + 1] = sub;
                  }
               }
               return;
            } else {
               posIdx = startIdx;
               while ((posIdx -= lineStep) > pixelEnd) {
                  col++;
                  pixel = src[(col * srcHeight * step >> 16) * width + row];
                  if (pixel != '\000') {
                     dst[posIdx] = pixel;

                     dst[posIdx + 1] = dst[posIdx];
                  }
               }
            }
         } else if (lightLevel < 32) {
            int posIdx = startIdx;
            while ((posIdx -= lineStep) > pixelEnd) {
               col++;
               pixel = src[(col * srcHeight * step >> 16) * width + row];
               if (pixel != '\000') {
                  dst[posIdx] = (((pixel & 16711680) * lightLevel >> 5) & 16711680) + (((pixel & '\uff00') * lightLevel >> 5) & '\uff00') + (((pixel & 255) * lightLevel >> 5) & 255);
               }
            }
            return;
         } else {
            int posIdx = startIdx;
            while ((posIdx -= lineStep) > pixelEnd) {
               col++;
               pixel = src[(col * srcHeight * step >> 16) * width + row];

               if (pixel != '\000') {
                  dst[posIdx] = pixel;
               }
            }
         }
      } catch (Exception e) {
      }
   }

   private static final void copyScaledIndexedColumnReverse(int[] dst, byte[] map, int[] palette,
                                                         int startIdx, int pixelEnd, int col, int row, int width,
                                                         int lightLevel, int len, int srcHeight) {
      int pixel;
      int sx = startIdx;
      int lineStep = GameCanvas.lineStride;

      try {

         if (len <= 0) {
            return;
         }
         int step = 65536 / len;

         if (renderMode > 2) {
            int posIdx;
            if (lightLevel < 32) {
               posIdx = startIdx;
               while ((posIdx -= lineStep) > pixelEnd) {
                  col++;
                  pixel = palette[map[(col * srcHeight * step >> 16) * width + row]];

                  if (pixel != '\000') {
                     int sub = (((pixel & 16711680) * lightLevel >> 5) & 16711680) + (((pixel & '\uff00') * lightLevel >> 5) & '\uff00') + (((pixel & 255) * lightLevel >> 5) & 255);
                     dst[posIdx] = sub;
                     dst[posIdx + 1] = sub;
                  }
               }
               return;
            } else {
               posIdx = startIdx;
               while ((posIdx -= lineStep) > pixelEnd) {
                  col++;
                  pixel = palette[map[(col * srcHeight * step >> 16) * width + row]];

                  if (pixel != '\000') {
                     dst[posIdx] = pixel;

                     dst[posIdx + 1] = dst[posIdx];
                  }
               }
            }
         } else if (lightLevel < 32) {
            int posIdx = startIdx;
            while ((posIdx -= lineStep) > pixelEnd) {
               col++;
               pixel = palette[map[(col * srcHeight * step >> 16) * width + row]];

               if (pixel != '\000') {
                  dst[posIdx] = (((pixel & 16711680) * lightLevel >> 5) & 16711680) + (((pixel & '\uff00') * lightLevel >> 5) & '\uff00') + (((pixel & 255) * lightLevel >> 5) & 255);
               }
            }
            return;
         } else {
            int posIdx = startIdx;
            while ((posIdx -= lineStep) > pixelEnd) {
               col++;
               pixel = palette[map[(col * srcHeight * step >> 16) * width + row]];

               if (pixel != '\000') {
                  dst[posIdx] = pixel;
               }
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Draws one screen column of a layer as wallLayerCount stacked segments, then its sprite and the
    * floor below it.
    */
   private static final void renderTileLayer(int startIdx, int layerHeight, int focus, int tileWallType, int tileFaceColumn, int tileSkyPhase,
                                             int tileDirX, int tileDirY, int tileInvCos) {

      int layerLight = computeShade(layerHeight);
      int[] cache = texColumnTable;
      int[][] palette = pieceTextures;
      short[][] heightPatterns = patternTable;
      int tileEyeLevel = (GameCanvas.entities[8][GameCanvas.playerIndex] + GameCanvas.eyeHeightOffset);
      int maxLimit = lineStride * viewHeight;
      int lastLayer = wallLayerCount - 1;
      int rem = (wallLayerCount * focus) >> scaleShift;
      // Addition binds tighter than shift, so this shifts by 6 + scaleShift.
      int centerY = (viewHeight >> 1) + ((focus * tileEyeLevel) >> 6 + scaleShift);
      int h = layerHeight;
      // Pattern entries are picked by segment height, so every height is clamped to the last entry
      // of patternTable.
      if (h >= patternTable.length) {
         h = patternTable.length - 1;
      }
      int colRemaining = h;
      int scanSteps = wallLayerCount >> 1;
      // The column of rem rows is split into wallLayerCount segments stacked upward from centerY.
      // The first segment gets half of rem minus the middle segments, each middle one gets
      // colRemaining, and the last gets whatever rem still holds. With wallLayerCount 4, layerHeight 10 and
      // rem 60, the segments are 20, 10, 10 and 20 rows.
      int segmentHeight = (rem >> 1) - (scanSteps - 1) * colRemaining;
      // With an odd wallLayerCount, another half segment is taken off the first one.
      if ((scanSteps << 1) < wallLayerCount) {
         segmentHeight -= (colRemaining >> 1);
      }
      if (segmentHeight >= patternTable.length) {
         segmentHeight = patternTable.length - 1;
      }
      h = segmentHeight;
      int segmentTop = centerY - h;
      int stackBottom = segmentTop + h;

      int pixelStart = 0;

      int texColumn = cache[tileFaceColumn];
      for (int scan = 0; scan < wallLayerCount; scan++) {
         // The last segment keeps its bottom edge on the top of the one before and takes the rest
         // of rem as its height.
         if (scan == lastLayer) {
            int last = segmentTop + segmentHeight;
            segmentHeight = rem;
            if (segmentHeight >= patternTable.length) {
               segmentHeight = patternTable.length - 1;
            }
            h = segmentHeight;
            segmentTop = last - segmentHeight;
         }
         int patternStart = 0;
         // Rows above the view are skipped by starting patternStart further into the pattern and
         // shortening h.
         if (segmentTop < 0) {
            patternStart = -segmentTop;
            h -= patternStart;
            segmentTop = 0;
         }
         if (segmentTop + h > viewHeight) {
            h = viewHeight - segmentTop;
         }
         int pixelIdx = segmentTop * lineStride + startIdx;
         int pixelEnd = pixelIdx + h * lineStride;

         // patternStart wraps modulo segmentHeight and is then decremented, because the copy advances the column
         // before reading. A ray that hits no wall has segmentHeight 0 and nothing to wrap.
         while (segmentHeight > 0 && patternStart >= segmentHeight) {
            patternStart -= segmentHeight;
         }
         patternStart = patternStart - 1;
         // Start one row above the first pixel, because the copy advances the index first.
         pixelStart = pixelIdx - lineStride;
         int mapIdx = columnTable[tileWallType][scan];
         if (segmentTop < viewHeight) {
            copyShadedColumn(pixels, palette[mapIdx], heightPatterns[segmentHeight], pixelStart, pixelEnd, patternStart, texColumn, layerLight);
         }
         // In render mode 2 an even column records two positions in the odd column beside it (+1):
         // clipBottom is the row just below its bottom segment, and clipTop is the row just
         // above its top segment.
         if (renderMode == 2 && (startIdx >> 1) * 2 == startIdx) {
            if (scan == 0) {
               clipBottom = pixelEnd + 1;
            }
            if (scan == lastLayer) {
               clipTop = pixelStart + 1;
            }
         }
         // An odd column pads from its own segment ends out to those marks by repeating one pixel.
         // The pixel comes from clipBottom, or from the last drawn row when clipBottom lies past
         // the buffer. At the top it comes from clipTop, or from the top drawn row when
         // clipTop is negative.
         if (renderMode == 2 && (startIdx >> 1) * 2 != startIdx) {

            int padStride, padPos, padSource, max;
            padStride = lineStride ;

            padPos = pixelEnd;
            padSource = clipBottom;
            if (padSource >= maxLimit) {
               padSource = pixelEnd - padStride;
            }
            max = clipBottom;
            int[] imgPixels = pixels;
            if (scan == 0) {
               while (padPos < max) {
                  imgPixels[padPos] = imgPixels[padSource];
                  padPos += padStride;
               }
            }
            padPos = pixelStart;

            padSource = clipTop;
            if (padSource < 0) {
               padSource = pixelStart + padStride;
            }
            max = clipTop;
            if (scan == lastLayer) {
               while (padPos > max) {
                  imgPixels[padPos] = imgPixels[padSource];
                  padPos -= padStride;
               }
            }
         }
         // Later segments are colRemaining rows tall and sit directly above the previous one.
         rem -= segmentHeight;
         segmentHeight = colRemaining;
         segmentTop -= segmentHeight;
         h = segmentHeight;
      }
      // After the loop, segmentTop + segmentHeight is the top of the last segment and pixelStart is the row
      // above it.
      drawTileSprites(pixels, tileWallType, stackBottom, tileFaceColumn, focus, segmentHeight, maxLimit, startIdx, true, startIdx + maxLimit, -lineStride + startIdx);
      // Modes above 1 draw the floor slice only on even columns.
      if (renderMode > 1) {
         if ((startIdx >> 1) * 2 == startIdx)
            drawTexturedBand(true, pixels, tileEyeLevel, segmentTop + segmentHeight, pixelStart, startIdx, tileDirX, tileDirY, tileInvCos, tileSkyPhase, stackBottom);
      } else
         drawTexturedBand(false, pixels, tileEyeLevel, segmentTop + segmentHeight, pixelStart, startIdx, tileDirX, tileDirY, tileInvCos, tileSkyPhase, stackBottom);
   }

   /**
    * Variant of renderTileLayer whose stack is lifted by layerPos and which draws spans and a
    * floor below.
    */
   private static final void renderTileLayerAlt(int startIdx, int stackWallDist, int layerPos,
                                                int layerHeight, int stackScale, int stackWallType, int stackFaceColumn, int stackSkyPhase, int stackDirX,
                                                int stackDirY, int stackInvCos, int stackCos) {

      int layerLight = computeShade(layerHeight);
      int[] cache = texColumnTable;

      short[][] heightPatterns = patternTable;

      int rem = (wallLayerCount * stackScale) >> scaleShift;
      int centerY = (viewHeight >> 1) + ((stackScale * (GameCanvas.entities[8][GameCanvas.playerIndex] + GameCanvas.eyeHeightOffset)) >> 6 + scaleShift);

      int h = layerHeight;
      if (h >= patternTable.length) {
         h = patternTable.length - 1;
      }
      int colRemaining = h;
      int scanSteps = (wallLayerCount >> 1) - 1;
      int pixelEnd = lineStride * viewHeight;
      int segmentHeight = (rem >> 1) - scanSteps * colRemaining;
      if ((wallLayerCount >> 1 << 1) < wallLayerCount) {
         segmentHeight -= (colRemaining >> 1);
      }
      if (segmentHeight >= patternTable.length) {
         segmentHeight = patternTable.length - 1;
      }
      h = segmentHeight;

      // The stack base is centerY raised by (stackScale * layerPos) >> (6 + scaleShift).
      int segmentTop = centerY - ((stackScale * layerPos) >> 6 + scaleShift) - h;
      int stackBottom = segmentTop + h;

      int pixelStart = 0;

      int texColumn = cache[stackFaceColumn];
      for (int scan = 0; scan < wallLayerCount; scan++) {
         if (scan == wallLayerCount - 1) {
            int last = segmentTop + segmentHeight;
            segmentHeight = rem;
            if (segmentHeight >= patternTable.length) {
               segmentHeight = patternTable.length - 1;
            }
            h = segmentHeight;
            segmentTop = last - segmentHeight;
         }
         int patternStart = 0;
         if (segmentTop < 0) {
            patternStart = -segmentTop;
            h -= patternStart;
            segmentTop = 0;
         }
         if (segmentTop + h > viewHeight) {
            h = viewHeight - segmentTop;
         }
         int pixelIdx = segmentTop * lineStride + startIdx;
         int pixelEnd2 = pixelIdx + h * lineStride;
         // In render mode 2 an odd column starts no higher than one row below clipTop and ends
         // no lower than clipBottom, as left by the last even column. Each skipped row advances
         // patternStart so the pattern stays aligned.
         if (renderMode == 2 && (startIdx >> 1) * 2 != startIdx) {
            int dy = lineStride + clipTop;
            while (pixelIdx < dy) {
               pixelIdx += lineStride;
               patternStart++;
            }
            if (pixelEnd2 > clipBottom) {
               pixelEnd2 = clipBottom;
            }
         }
         // As in renderTileLayer, a ray that hits no wall has segmentHeight 0.
         while (segmentHeight > 0 && patternStart >= segmentHeight) {
            patternStart -= segmentHeight;
         }
         patternStart--;
         pixelStart = pixelIdx - lineStride;
         int mapIdx = columnTable[stackWallType][scan];
         if (segmentTop < viewHeight) {
            copyShadedColumn(pixels, pieceTextures[mapIdx], heightPatterns[segmentHeight], pixelStart, pixelEnd2, patternStart, texColumn, layerLight);
         }
         if (renderMode == 2 && (startIdx >> 1) * 2 != startIdx) {

            int padStride, padPos, padSource, max;

            padStride = lineStride;
            padPos = pixelEnd2;
            padSource = clipBottom;
            if (padSource >= pixelEnd) {
               padSource = pixelEnd2 - padStride;
            }
            max = clipBottom;
            int[] buf = pixels;
            if (scan == 0) {
               while (padPos < max) {
                  buf[padPos] = buf[padSource];
                  padPos += padStride;
               }
            }
            padPos = pixelStart;

            padSource = clipTop;
            if (padSource < 0) {
               padSource = pixelStart + padStride;
            }
            max = clipTop;
            if (scan == wallLayerCount - 1) {
               while (padPos > max) {
                  buf[padPos] = buf[padSource];
                  padPos -= padStride;
               }
            }
         }
         rem -= segmentHeight;
         segmentHeight = colRemaining;
         segmentTop -= segmentHeight;
         h = segmentHeight;
      }

      drawTileSprites(pixels, stackWallType, stackBottom, stackFaceColumn, stackScale, segmentHeight, pixelEnd, startIdx, true, startIdx + pixelEnd, -lineStride + startIdx);
      if (renderMode > 1) {
         // Spans are drawn on even columns, or on every column while ceilingTextured is false.
         if (((startIdx >> 1) * 2 == startIdx) || !ceilingTextured) {
            drawSpans(pixels, segmentTop + segmentHeight, pixelStart, startIdx, stackDirX, stackDirY, stackInvCos, stackSkyPhase, stackWallDist, stackCos);
            fillColumnUp(startIdx, pixelStart);
         }

         int max = segmentTop + segmentHeight;
         int end = pixelStart + lineStride;
         int endLimit = viewHeight * lineStride + startIdx;
         if (end > endLimit)
            end = endLimit;

         if ((startIdx >> 1) * 2 == startIdx) {
            drawTexturedRowPair(pixels, stackBottom * lineStride + startIdx, startIdx, endLimit, stackWallDist, stackDirY, stackDirX, stackCos, stackInvCos);
            fillColumnDown(startIdx, stackBottom, pixelEnd);
         }
      } else {
         drawSpans(pixels, segmentTop + segmentHeight, pixelStart, startIdx, stackDirX, stackDirY, stackInvCos, stackSkyPhase, stackWallDist, stackCos);
         fillColumnUp(startIdx, pixelStart);

         int offset = segmentTop + segmentHeight;
         int end = pixelStart + lineStride;
         int endLimit = viewHeight * lineStride + startIdx;
         if (end > endLimit)
            end = endLimit;

         drawFloorSpan(pixels, stackBottom * lineStride + startIdx, startIdx, endLimit, stackWallDist, stackDirY, stackDirX, stackCos, stackInvCos);
         fillColumnDown(startIdx, stackBottom, pixelEnd);
      }
   }

    // Draws the stacked blocks of a cell towards the top, then the floor of the topmost block.
    private static final void drawStandingBlockStack(int column, int baseHeight, int wallHeight, int scale, int cell, int tileX, int tileY, int texX, int dirX, int dirY, int distScale, int clipEnd, int clipStart) {
        // A shade below 32 scales each channel by shade/32 when a pixel is written. At 32 or more,
        // colors are written unchanged.
        int shade = GameCanvas.computeShade(wallHeight);
        int[] texCoord = GameCanvas.texColumnTable;
        int[] dots = GameCanvas.pixels;
        int[][] textures = GameCanvas.pieceTextures;
        short[][] scaleTables = GameCanvas.patternTable;
        int viewX = GameCanvas.entities[1][playerIndex];
        int viewY = GameCanvas.entities[2][playerIndex];
        int eyeHeight = GameCanvas.entities[8][playerIndex] + eyeHeightOffset;
        // The shift is 6 + scaleShift because + binds tighter than >>. A higher eye height moves
        // top further down the screen.
        int top = (viewHeight >> 1) - wallHeight + (scale * eyeHeight >> 6 + scaleShift);
        int segment = wallHeight;
        // Clamped so that scaleTables[segment] stays in range.
        if (segment >= patternTable.length) {
            segment = patternTable.length - 1;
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
        for (layer = 0; layer < wallLayerCount; layer++) {
            int skip = 0;
            block = GameCanvas.columnTable[cell][layer];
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
            int start = y * lineStride + column;
            int end = wallHeight * lineStride + start;
            // Rows above clipStart are stepped over one at a time and also counted in skip.
            if (heightsEnabled) {
                int stride = lineStride;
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
            int from = start - lineStride;
            if (y < viewHeight) {
                GameCanvas.copyShadedColumn(GameCanvas.pixels, textures[block], scaleTables[segment], from, end, skip, u, shade);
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
        GameCanvas.drawTileSprites(GameCanvas.pixels, cell, bottom, texX, scale, segment, lineStride * viewHeight, column, false, clipEnd, clipStart);
        int floorY = y + segment;
        // After the loop, layer - 1 is the topmost drawn block. If layer is 0, block stays 0 and
        // no floor is drawn.
        if (layer > 0) {
            block = GameCanvas.columnTable[cell][layer - 1];
        }
        // The top surface can only be seen when its edge lies below the horizon row viewHeight >>
        // 1.
        if (block != 0 && floorY > viewHeight >> 1) {
            int[] texture = textures[block];
            if (floorY >= viewHeight) {
                floorY = viewHeight - 1;
            }
            int row = floorY;
            int pos = floorY * lineStride + column;
            int horizon = (viewHeight >> 1) * lineStride;
            if (heightsEnabled) {
                int stride = lineStride;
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
            int doubled = renderMode > 2 ? 1 : 0;
            int stride = lineStride;
            int size = lineStride * viewHeight;
            int cur = pos + lineStride;
            // Walks up one row per step until the horizon. Each row is projected to a world point,
            // and only points inside cell (tileX, tileY) are drawn. The first row that leaves the
            // cell after a hit ends the method.
            while ((cur -= stride) > horizon) {
                int dist = depthTable[--row] * height >> 6;
                // Example: shadeTable[dist] = 16 and brightness = 16 give 16 + 9 = 25, so
                // channels are scaled by 25/32.
                if (distanceShading && dist < shadeTable.length) {
                    shade = (shadeTable[dist] * brightness >> 4) + 9;
                }
                // The product is widened to long so it cannot overflow int before the shift. dirX
                // and dirY are then applied with >> 15.
                int d = (int) ((long) dist * distScale >> 16);
                int worldX = viewX + (dirX * d >> 15);
                int worldY = viewY - (dirY * d >> 15);
                // Cells are 64 units wide. Example: worldX 200 gives cellX 3 and an offset of 8
                // inside the cell.
                int cellX = worldX >> CELL_SHIFT;
                int cellY = worldY >> CELL_SHIFT;
                if (cellX == tileX && cellY == tileY) {
                    int tu = texCoord[worldX - (cellX << CELL_SHIFT)];
                    // The texture index is row * 32 + column, so floor textures are read as 32
                    // texels per row.
                    int texel = texCoord[worldY - (cellY << CELL_SHIFT)] * 32 + tu;
                    if (started == 0) {
                        for (; pos > cur; pos -= stride) {
                            if (pos >= 0 && pos < size) {
                                int color = texture[texel];
                                if (shade < 32) {
                                    color = GameCanvas.shadePixel(color, shade);
                                }
                                dots[pos] = color;
                                // When renderMode > 2, every pixel is also written to the next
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
    private static final void drawHangingBlockStack(int column, int baseHeight, int wallHeight, int scale, int cell, int tileX, int tileY, int texX, int dirX, int dirY, int distScale, int clipEnd, int clipStart) {
        int shade = GameCanvas.computeShade(wallHeight);
        int[] texCoord = GameCanvas.texColumnTable;
        int[] dots = GameCanvas.pixels;
        int[][] textures = GameCanvas.pieceTextures;
        short[][] scaleTables = GameCanvas.patternTable;
        int viewX = GameCanvas.entities[1][playerIndex];
        int viewY = GameCanvas.entities[2][playerIndex];
        int eyeHeight = GameCanvas.entities[8][playerIndex] + eyeHeightOffset;
        int horizonBase = (viewHeight >> 1) + (scale * eyeHeight >> 6 + scaleShift);
        // Screen height of all wallLayerCount layers. The stack is placed so that it ends at baseY.
        int stackHeight = scale * wallLayerCount >> scaleShift;
        int segment = wallHeight;
        if (segment >= patternTable.length) {
            segment = patternTable.length - 1;
        }
        int baseY = horizonBase - (scale * baseHeight >> 6 + scaleShift);
        int pad = 0;
        int u = texCoord[texX];
        int y = baseY - stackHeight + wallHeight;
        int lastRow = viewHeight - 1;
        short block = 0;
        int layer;
        // Mirrors drawStandingBlockStack: blocks go from the top layer downwards, and the first empty layer
        // ends the stack.
        for (layer = wallLayerCount - 1; layer >= 0; layer--) {
            int skip = 0;
            block = GameCanvas.columnTable[cell][layer];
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
            int start = y * lineStride + column;
            int end = -wallHeight * lineStride + start;
            if (heightsEnabled) {
                int stride = lineStride;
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
            int from = start + lineStride;
            if (y >= 0) {
                GameCanvas.copyShadedColumnReverse(GameCanvas.pixels, textures[block], scaleTables[segment], from, end, remaining, u, shade);
            }
            segment = baseY - ((layer - 1) * scale >> scaleShift) - y;
            if (segment >= scaleTables.length) {
                segment = scaleTables.length - 1;
            }
            y += segment;
            wallHeight = segment;
        }
        int ceilingY = y - segment;
        // After the loop, layer + 1 is the lowest drawn block. If the top layer was empty, block
        // stays 0 and no ceiling is drawn.
        if (layer < wallLayerCount - 1) {
            block = GameCanvas.columnTable[cell][++layer];
        }
        if (block != 0 && ceilingY < viewHeight >> 1) {
            int[] texture = textures[block];
            if (ceilingY < 0) {
                ceilingY = 0;
            }
            // Mirrors ceilingY about the horizon, so depthTable is read as it would be for the
            // matching floor row.
            int row = (viewHeight >> 1) - ceilingY + (viewHeight >> 1);
            int pos = ceilingY * lineStride + column;
            int horizon = (viewHeight >> 1) * lineStride;
            if (heightsEnabled) {
                int stride = lineStride;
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
            int doubled = renderMode > 2 ? 1 : 0;
            int stride = lineStride;
            int size = lineStride * viewHeight;
            int cur = pos - lineStride;
            while ((cur += stride) < horizon) {
                int dist = depthTable[--row] * height >> 6;
                if (distanceShading && dist < shadeTable.length) {
                    shade = (shadeTable[dist] * brightness >> 4) + 9;
                }
                int d = (int) ((long) dist * distScale >> 16);
                int worldX = viewX + (dirX * d >> 15);
                int worldY = viewY - (dirY * d >> 15);
                int cellX = worldX >> CELL_SHIFT;
                int cellY = worldY >> CELL_SHIFT;
                if (cellX == tileX && cellY == tileY) {
                    int tu = texCoord[worldX - (cellX << CELL_SHIFT)];
                    int texel = texCoord[worldY - (cellY << CELL_SHIFT)] * 32 + tu;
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
    private static final void drawFlatFloorSprite(int column, int baseHeight, int spriteHeight, int scale, int sprite, int tileX, int tileY, int texX, int dirX, int dirY, int distScale, int clipEnd, int clipStart) {
        int shade = GameCanvas.computeShade(spriteHeight);
        int[] dots = GameCanvas.pixels;
        int viewX = GameCanvas.entities[1][playerIndex];
        int viewY = GameCanvas.entities[2][playerIndex];
        // Sprites 54 and 55 are not drawn while spriteAltFrame is set.
        if (sprite != 54 && sprite != 55 || !spriteAltFrame) {
            if (GameCanvas.spriteInfo[sprite] != null && GameCanvas.spriteIndexedPixels[sprite] != null) {
                // With spriteAltFrame, flag 4 switches to the next sprite index and flag 0x10 to
                // the previous one.
                if (spriteAltFrame) {
                    if ((GameCanvas.spriteInfo[sprite][8] & 4) != 0) {
                        ++sprite;
                    } else if ((GameCanvas.spriteInfo[sprite][8] & 0x10) != 0) {
                        --sprite;
                    }
                }
                // Checked again because the switched index may have no data.
                if (GameCanvas.spriteInfo[sprite] != null && GameCanvas.spriteIndexedPixels[sprite] != null) {
                    // Flag 8 forces shade 32, so the sprite is drawn unshaded and distance shading
                    // is skipped.
                    if ((GameCanvas.spriteInfo[sprite][8] & 8) != 0) {
                        shade = 32;
                    }
                    int eyeHeight = GameCanvas.entities[8][playerIndex] + eyeHeightOffset;
                    int top = (viewHeight >> 1) - spriteHeight + (scale * eyeHeight >> 6 + scaleShift);
                    int height = spriteHeight;
                    int y = top - (scale * baseHeight >> 6 + scaleShift);
                    int firstY = y;
                    int pad = 0;
                    int floorY = y + height;
                    // Sprite index 0 is never drawn.
                    if (sprite != 0 && floorY > viewHeight >> 1) {
                        byte[] texture = GameCanvas.spriteIndexedPixels[sprite];
                        int[] palette = GameCanvas.spritePalettes[sprite];
                        short[] info = GameCanvas.spriteInfo[sprite];
                        // 16.16 ratio of texture size to world size. Example: info[2] = 32 and
                        // info[4] = 64 give 32768, which is half a texel per world unit.
                        int scaleX = 65536 * info[2] / info[4];
                        int scaleY = 65536 * info[3] / info[5];
                        if (floorY >= viewHeight) {
                            floorY = viewHeight - 1;
                        }
                        int row = floorY;
                        int pos = floorY * lineStride + column;
                        int horizon = (viewHeight >> 1) * lineStride;
                        int relHeight = eyeHeight - baseHeight;
                        int started = 0;
                        int doubled = renderMode > 2 ? 1 : 0;
                        int stride = lineStride;
                        int size = lineStride * viewHeight;
                        int cur = pos + lineStride;
                        while ((cur -= stride) > horizon) {
                            int dist = depthTable[--row] * relHeight >> 6;
                            if (distanceShading && dist < shadeTable.length && (GameCanvas.spriteInfo[sprite][8] & 8) == 0) {
                                shade = (shadeTable[dist] * brightness >> 4) + 9;
                            }
                            int d = (int) ((long) dist * distScale >> 16);
                            int worldX = viewX + (dirX * d >> 15);
                            int worldY = viewY - (dirY * d >> 15);
                            int cellX = worldX >> CELL_SHIFT;
                            int cellY = worldY >> CELL_SHIFT;
                            if (cellX == tileX && cellY == tileY) {
                                started = 1;
                                // Offsets are taken from the cell centre, in the range -32 to 31.
                                // Adding half the texture size maps the centre to the middle
                                // texel. Example: dx = 0 with width 32 gives px 16.
                                int dx = worldX - (cellX << CELL_SHIFT);
                                int dy = worldY - (cellY << CELL_SHIFT);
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
    private static final void drawStandingSpriteColumn(int column, int baseHeight, int spriteHeight, int scale, int cell, int offset, int sprite, int clipEnd, int clipStart) {
        int shade = GameCanvas.computeShade(spriteHeight);
        int eyeHeight = GameCanvas.entities[8][playerIndex] + eyeHeightOffset;
        int pad = 0;
        if (GameCanvas.spriteInfo[sprite] != null && GameCanvas.spriteIndexedPixels[sprite] != null) {
            if (spriteAltFrame) {
                if ((GameCanvas.spriteInfo[sprite][8] & 4) != 0) {
                    ++sprite;
                } else if ((GameCanvas.spriteInfo[sprite][8] & 0x10) != 0) {
                    --sprite;
                }
                // The switched index may have no data.
                if (GameCanvas.spriteInfo[sprite] == null || GameCanvas.spriteIndexedPixels[sprite] == null) {
                    return;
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
                int start = y * lineStride + column;
                int end = visible * lineStride + start;
                int stride = lineStride;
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
                int from = start - lineStride;
                if (y < viewHeight) {
                    GameCanvas.copyScaledIndexedColumn(GameCanvas.pixels, GameCanvas.spriteIndexedPixels[sprite], GameCanvas.spritePalettes[sprite], from, end, skip, u, pw, shade, drawHeight, GameCanvas.spriteInfo[sprite][3]);
                }
            }
        }
    }

    /**
     * Mirrors drawStandingSpriteColumn: the column starts at the bottom row y and is written upwards,
     * clipped to clipEnd.
     */
    private static final void drawHangingSpriteColumn(int column, int baseHeight, int spriteHeight, int scale, int cell, int offset, int sprite, int clipEnd, int clipStart) {
        int shade = GameCanvas.computeShade(spriteHeight);
        int eyeHeight = GameCanvas.entities[8][playerIndex] + eyeHeightOffset;
        int lastRow = viewHeight - 1;
        int pad = 0;
        if (GameCanvas.spriteInfo[sprite] != null && GameCanvas.spriteIndexedPixels[sprite] != null) {
            if (spriteAltFrame) {
                if ((GameCanvas.spriteInfo[sprite][8] & 4) != 0) {
                    ++sprite;
                } else if ((GameCanvas.spriteInfo[sprite][8] & 0x10) != 0) {
                    --sprite;
                }
                // The switched index may have no data.
                if (GameCanvas.spriteInfo[sprite] == null || GameCanvas.spriteIndexedPixels[sprite] == null) {
                    return;
                }
            }
            if ((GameCanvas.spriteInfo[sprite][8] & 8) != 0) {
                shade = 32;
            }
            int px = (offset * GameCanvas.spriteInfo[sprite][2] + (GameCanvas.spriteInfo[sprite][4] >> 1)) / GameCanvas.spriteInfo[sprite][4] + (GameCanvas.spriteInfo[sprite][2] >> 1);
            if (px >= 0 && px < GameCanvas.spriteInfo[sprite][2]) {
                short pw = GameCanvas.spriteInfo[sprite][2];
                int bottom = (viewHeight >> 1) + (scale * eyeHeight >> 6 + scaleShift) - (scale * baseHeight >> 6 + scaleShift) - (scale * wallLayerCount >> scaleShift) + spriteHeight;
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
                int start = y * lineStride + column;
                int end = -visible * lineStride + start;
                int stride = lineStride;
                int limit = clipEnd + stride;
                while (start > limit) {
                    start -= stride;
                    skip++;
                }
                if (end < clipStart) {
                    end = clipStart;
                }
                skip--;
                int from = start + lineStride;
                GameCanvas.copyScaledIndexedColumnReverse(GameCanvas.pixels, GameCanvas.spriteIndexedPixels[sprite], GameCanvas.spritePalettes[sprite], from, end, skip, u, pw, shade, drawHeight, GameCanvas.spriteInfo[sprite][3]);
            }
        }
    }

    /**
     * Does nothing unless an override is active, so repeated calls are harmless.
     */
    private static final void restoreLightLevel() {
        if (GameCanvas.flashStrength > 0) {
            GameCanvas.renderMode = GameCanvas.savedRenderMode;
            GameCanvas.flashStrength = 0;
        }
    }

    /**
     * Coordinates are checked inclusively against maxX and maxY. In both wallsX and wallsY, value 49
     * becomes 50, and in objectMap, 38 or 39 becomes 40.
     */
    private final void markTile(int x, int y) {
        if (x < 0 || x > GameCanvas.maxX || y < 0 || y > GameCanvas.maxY) {
            return;
        }
        byte[][] layers = GameCanvas.wallsX;
        for (int i = 0; i < 2; ++i) {
            if (layers[x][y] == 49) {
                layers[x][y] = 50;
            }
            layers = GameCanvas.wallsY;
        }
        if (GameCanvas.objectMap[x][y] != 38 && GameCanvas.objectMap[x][y] != 39) {
            return;
        }
        GameCanvas.objectMap[x][y] = 40;
    }

    /**
     * Scales every pixel strictly between from and to in one column by columnShade/32. The pixel at from
     * itself is not changed.
     */
    private static final void shadeColumn(int columnShade, int from, int to) {
        int rowStride = GameCanvas.lineStride;
        int[] dots = GameCanvas.pixels;
        int pos = from;
        while ((pos += rowStride) < to) {
            int c = dots[pos];
            dots[pos] = ((c & 0xff0000) * columnShade >> 5 & 0xff0000) + ((c & 0xff00) * columnShade >> 5 & 0xff00) + ((c & 0xff) * columnShade >> 5 & 0xff);
        }
    }

    /**
     * Scales each channel by shadeFactor/32, so shadeFactor = 32 leaves the color unchanged. Example: red 200 with shadeFactor =
     * 16 becomes 100. The top byte of the result is always 0.
     */
    private static final int shadePixel(int in, int shadeFactor) {
        int c = in & 0xffff | (in & 0xff0000) * shadeFactor >> 5 & 0xff0000;
        int c2 = c & 0xff00ff | (c & 0xff00) * shadeFactor >> 5 & 0xff00;
        return c2 & 0xffff00 | (c2 & 0xff) * shadeFactor >> 5 & 0xff;
    }

    /**
     * Same scaling as shadePixel, written back in place. When doubleWidth is set, the next index gets
     * the same color.
     */
    private static final void shadePixelAt(int[] dots, int entry, boolean doubleWidth, int pixelShade) {
        int c = dots[entry];
        int shadedColor = ((c & 0xFF0000) * pixelShade >> 5 & 0xFF0000) + ((c & 0xFF00) * pixelShade >> 5 & 0xFF00) + ((c & 0xFF) * pixelShade >> 5 & 0xFF);
        dots[entry] = shadedColor;
        if (doubleWidth) {
            dots[entry + 1] = shadedColor;
        }
    }

	/** Enters the main menu: inMainMenu set, the level's panels, messages and map closed. */
	private final void enterMainMenu() {
		inMainMenu = true;
		clearLevelState();
	}

	/** Clears the level-end panel, the popup, the message box and the map. */
	private final void clearLevelState() {
		levelEndShown = false;
		introDone = false;
		levelEndKeysReady = false;
		levelWon = false;
		pausePopupOpen = false;
		messages = null;
		mapShown = false;
		panelPicture = null;
		panelY = 0;
		flashStrength = 0;
	}

	/** The sound cue now playing, or null. */
	static Player cuePlayer;

	/**
	 * Plays sound cue n from /s<n>.wav while sound is on: 0 health, 1 other pickup, 2 weapon or
	 * ammo, 3 level won, 4 level lost.
	 */
	static final void playSoundCue(int n) {
		if (!ResourceLoader.soundEnabled) {
			return;
		}
		releaseAudio();
		try {
			cuePlayer = Manager.createPlayer(ResourceLoader.instance.getClass().getResourceAsStream("/s" + n + ".wav"), "audio/x-wav");
			cuePlayer.start();
		} catch (Exception e) {
			cuePlayer = null;
		}
	}

	/** Stops the cue playing, when sound is switched off. */
	static final void stopCuePlayer() {
		try {
			cuePlayer.stop();
		} catch (Exception e) {
		}
	}

	/** Stops and closes the cue player before exit or the next cue. */
	static final void releaseAudio() {
		stopCuePlayer();
		try {
			cuePlayer.close();
		} catch (Exception e) {
		}
		cuePlayer = null;
	}

	/** The left soft-key caption under the level-end panel: 5 goes on. */
	private final void paintFooter(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		if (flashOn) {
			bitmapFont.drawString(g, textTable[11][0], 4, screenHeight - bitmapFont.getLineHeight() - 4, 0);
		}
	}


	// ------------------------------------------------------------------------------------------
	// Movement, occupancy, AI, shots and effects, lifts, pickups and messages, weapon switching.
	//
	// The mua rows (entityDefs, row = type - 1) are read by the methods below with this layout:
	// actor rows (types 1..31): [0] base sprite, [1] health, [2] move speed, [3] turn step,
	// [4] size, [5] close-strike damage, [6] shot kind fired (33 and up, 0 = strikes only),
	// [7] idle frame, [9] two walk frames, [17] two attack frames (aim, fire), [21] pain frame
	// and first closing frame, [22] closing frame count, [25] attack cooldown in ticks, [26] flags.
	// Shot rows (types 33 and up): [0] sprite, [1] damage, [2] speed, [3] blast power
	// (100 and up is the big blast), [4] size, [5] effect kind left where it stops without
	// hurting anything, [6] effect kind left after a hit (9 is the explosion).
	// Entity fields used only here: [20] attack cooldown ticks, [24] ticks the attack frame stays.
	// ------------------------------------------------------------------------------------------

	/**
	 * Whether entity index may stand in cell (cellX, cellY) at floor height level. Outside the map,
	 * any wall byte in either wall layer, a door (code >= solidLimit) that is not nearly open, a
	 * living entity other than itself, a solid sprite (8..99 without the 0x20 pickup flag) or a
	 * block object (100 and up) all refuse. A shot (type 32 and up) passes its own shooter and
	 * other shots. With heights, a step of more than maxStepHeight refuses a walker, and a shot only
	 * stops on a floor that rises above it.
	 */
	private static final boolean canOccupy(int index, int cellX, int cellY, int level) {
		if (cellX < 0 || cellX > maxX || cellY < 0 || cellY > maxY) {
			return false;
		}
		boolean shot = entities[0][index] >= 32;
		// Both wall layers are read unsigned. A door passes once it is 56 or more of 63 open.
		for (int layer = 0; layer < 2; layer++) {
			int wall = layer == 0 ? wallsX[cellX][cellY] : wallsY[cellX][cellY];
			if (wall < 0) {
				wall += 256;
			}
			if (wall != 0) {
				if (wall < solidLimit) {
					return false;
				}
				int[] door = findDoorAt(cellX, cellY);
				if (door[0] < 0 || door[1] < 56) {
					return false;
				}
			}
		}
		int occupant = objectMap[cellX][cellY];
		if (occupant < 0) {
			occupant += 256;
		}
		if (occupant > 0) {
			if (occupant <= 30) {
				int other = occupant - 1;
				// Its own marker, remnants, freed slots, shots and dying entities never block.
				if (other != index && entities[0][other] > 0 && entities[0][other] < 32 && entities[12][other] > 0) {
					if (!shot || other != entities[23][index]) {
						return false;
					}
				}
			} else if (occupant < 100) {
				if (occupant - TILE_OFFSET < spriteInfo.length && spriteInfo[occupant - TILE_OFFSET] != null
						&& (spriteInfo[occupant - TILE_OFFSET][8] & 0x20) == 0) {
					return false;
				}
			} else {
				return false;
			}
		}
		if (heightsEnabled && heightMap != null) {
			int floor = heightMap[cellX][cellY];
			if (shot) {
				if (floor > level + maxStepHeight) {
					return false;
				}
			} else if (Math.abs(floor - level) > maxStepHeight) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Turns entity i by deg degrees (positive turns left) and keeps the heading in 0..359, e.g.
	 * 350 + 20 gives 10 and 10 - 179 gives 191.
	 */
	private static final void rotateEntity(int i, int deg) {
		int heading = (entities[9][i] + deg) % DEGREES;
		if (heading < 0) {
			heading += DEGREES;
		}
		entities[9][i] = heading;
	}

	/**
	 * Strafes entity i sideways by d units without turning: positive d steps right (key 9),
	 * negative d steps left (key 7). Right of heading h is h - 90, since angles grow to the left.
	 */
	private static final void strafeEntity(int i, int d) {
		moveSprite(i, d, entities[9][i] - 90);
	}

	/**
	 * The counterpart of clearObjectOccupancy and clearFloorItemOccupancy: writes i + 1 into every free
	 * objectMap cell that the entity's radius covers, or into floorItemMap where objectMap is taken,
	 * so the ray caster finds the sprite and others collide with it. The radius is 30 or half of
	 * entities[3] when larger, and 15 for shots (type 32 and up). A walker also takes the floor
	 * height of its cell.
	 */
	private static final void updateBounds(int i) {
		if (entities[0][i] == 0) {
			return;
		}
		int radius = 30;
		if (entities[0][i] >= 32) {
			radius >>= 1;
		} else if (entities[3][i] >> 1 > radius) {
			radius = entities[3][i] >> 1;
		}
		int x = entities[1][i];
		int y = entities[2][i];
		for (int cy = y - radius >> CELL_SHIFT; cy <= y + radius >> CELL_SHIFT; cy++) {
			for (int cx = x - radius >> CELL_SHIFT; cx <= x + radius >> CELL_SHIFT; cx++) {
				if (cx >= 0 && cx <= maxX && cy >= 0 && cy <= maxY) {
					if (objectMap[cx][cy] == 0) {
						objectMap[cx][cy] = (byte) (i + 1);
					} else if (objectMap[cx][cy] != i + 1 && floorItemMap != null && floorItemMap[cx][cy] == 0) {
						floorItemMap[cx][cy] = (byte) (i + 1);
					}
				}
			}
		}
		if (entities[0][i] > 0 && entities[0][i] < 32 && heightsEnabled && heightMap != null
				&& (x >> CELL_SHIFT) >= 0 && (x >> CELL_SHIFT) <= maxX && (y >> CELL_SHIFT) >= 0 && (y >> CELL_SHIFT) <= maxY) {
			entities[8][i] = heightMap[x >> CELL_SHIFT][y >> CELL_SHIFT];
		}
	}

	/**
	 * The inverse of clearOccupancy: writes n + 1 into layer for each empty cell the entity's radius
	 * covers. A remnant sits at its cell centre, so that is its own cell only.
	 */
	private static final void markOccupiedTiles(int n, byte[][] layer) {
		int radius = 30;
		if (entities[3][n] >> 1 > radius) {
			radius = entities[3][n] >> 1;
		}
		int x = entities[1][n];
		int y = entities[2][n];
		for (int cy = y - radius >> CELL_SHIFT; cy <= y + radius >> CELL_SHIFT; cy++) {
			for (int cx = x - radius >> CELL_SHIFT; cx <= x + radius >> CELL_SHIFT; cx++) {
				if (cx >= 0 && cx <= maxX && cy >= 0 && cy <= maxY && layer[cx][cy] == 0) {
					layer[cx][cy] = (byte) (n + 1);
				}
			}
		}
	}

	/**
	 * Starts the closing (death) frames of entity t, whose health has reached 0: frame
	 * entityDefs[type][21] with a fresh tick, after which updateUnits plays the rest and leaves a
	 * remnant or frees the slot. A creature (flag 0x20) splashes a wall next to it. Without
	 * closing frames the slot is freed at once (an explosion still goes off). Shots are removed by
	 * updateUnits once their field 12 is 0; the player is handled by runFrame and checkLevelEnd.
	 */
	private static final void killEntity(int t) {
		int type = entities[0][t];
		if (entities[12][t] > 0) {
			entities[12][t] = 0;
		}
		if (t == playerIndex || type <= 0 || type >= 32) {
			return;
		}
		entities[17][t] = 0;
		entities[19][t] = 0;
		entities[22][t] = 0;
		entities[29][t] = 0;
		entities[24][t] = 0;
		if (entityDefs == null || type > entityDefs.length || entityDefs[type - 1][22] <= 0) {
			clearObjectOccupancy(t);
			clearFloorItemOccupancy(t);
			entities[0][t] = 0;
			if (type == 9) {
				AppMain.game.explode(t);
			}
			return;
		}
		short[] def = entityDefs[type - 1];
		// Already past the first closing frame, or an effect already on it: keep playing.
		if (entities[5][t] > def[21] && entities[5][t] < def[21] + def[22]) {
			return;
		}
		if (entities[5][t] == def[21] && (entities[26][t] & 0x20) == 0) {
			return;
		}
		entities[5][t] = def[21];
		entities[15][t] = 0;
		if ((entities[26][t] & 0x20) != 0) {
			try {
				splatNearbyWall(entities[1][t] >> CELL_SHIFT, entities[2][t] >> CELL_SHIFT, false);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Frees shot src after it stopped (hitCell has already zeroed its damage). damaged tells
	 * whether something took the hit: the shot kind's mua row then names the effect left behind in
	 * [6], otherwise in [5]; kind 9 is the explosion, whose [9] gets the shot's blast power. The
	 * effect is placed 8 units back along the flight, outside the cell that stopped the shot, and
	 * spawned before the slot is freed so it cannot take over src while moveSpriteStep still uses
	 * it.
	 */
	private static final void removeProjectile(int src, boolean damaged) {
		clearObjectOccupancy(src);
		clearFloorItemOccupancy(src);
		int kind = entities[0][src];
		int effect = entityDefs[kind - 1][damaged ? 6 : 5];
		if (effect > 0) {
			int heading = entities[9][src] % DEGREES;
			if (heading < 0) {
				heading += DEGREES;
			}
			int side = heading + 90;
			if (side >= DEGREES) {
				side -= DEGREES;
			}
			int x = entities[1][src] - (8 * cosTable[side << 3] >> 15);
			int y = entities[2][src] + (8 * cosTable[heading << 3] >> 15);
			if (x < 0 || x >> CELL_SHIFT > maxX || y < 0 || y >> CELL_SHIFT > maxY) {
				x = entities[1][src];
				y = entities[2][src];
			}
			spawnEffect(effect, x, y, entityDefs[kind - 1][3], (byte) entities[8][src]);
		}
		entities[0][src] = 0;
	}

	/**
	 * Runs after entities[9][t] was set to face an attacker: keeps the heading in 0..359, holds it
	 * for this tick (entities[17], so the trail and wander code leave it) and clears the stuck
	 * counter.
	 */
	private static final void refreshDirection(int t) {
		rotateEntity(t, 0);
		entities[17][t] = 1;
		entities[19][t] = 0;
	}

	/**
	 * Puts an entity of type kind (mua row kind - 1) in the first free slot 1..29 at (x, y), with
	 * p in [9] (heading, or blast power for the explosion, kind 9) and floor height h in [8]. Sprite,
	 * health, speeds, size and flags come from its mua row. An actor with the 0x20 AI flag starts
	 * alive on its idle frame; any other kind is an effect, which starts dead on its closing frames
	 * so updateUnits plays them once. An effect with no frames is dropped at once, but an
	 * explosion still does its damage. Kinds come from hitCell (9 explosion, 10 container debris,
	 * cu3 [7] + 1) and removeProjectile.
	 */
	private static final void spawnEffect(int kind, int x, int y, int p, byte h) {
		int slot = -1;
		for (int s = 1; s < 30; s++) {
			if (s != playerIndex && entities[0][s] == 0) {
				slot = s;
				break;
			}
		}
		if (slot < 0 || kind <= 0) {
			return;
		}
		for (int f = 0; f < entities.length; f++) {
			entities[f][slot] = 0;
		}
		entities[0][slot] = kind;
		entities[1][slot] = x;
		entities[2][slot] = y;
		entities[8][slot] = h;
		entities[9][slot] = p;
		if (entityDefs == null || kind > entityDefs.length || kind >= 32) {
			if (kind == 9) {
				AppMain.game.explode(slot);
			}
			entities[0][slot] = 0;
			return;
		}
		short[] def = entityDefs[kind - 1];
		entities[6][slot] = def[0];
		entities[13][slot] = def[2];
		entities[14][slot] = def[3];
		entities[3][slot] = def[4];
		entities[26][slot] = def[26];
		if ((def[26] & 0x20) != 0) {
			entities[12][slot] = def[1] > 0 ? def[1] : 1;
			entities[5][slot] = def[7];
		} else {
			if (def[22] <= 0) {
				if (kind == 9) {
					AppMain.game.explode(slot);
				}
				entities[0][slot] = 0;
				return;
			}
			entities[12][slot] = 0;
			entities[5][slot] = def[21];
		}
		clampEntityPos(slot);
		updateBounds(slot);
	}

	/**
	 * Launches a shot from shooter into a free slot 1..29 and returns true, or false when no shot
	 * leaves (shooter gone or dead, no shot kind, no free slot). The player (target -1) fires kind
	 * 33 + currentSlot straight along its heading; an actor fires the kind in its mua [6] at
	 * target, with a few degrees of scatter and a vertical speed that meets the target's height.
	 * The shot starts at the shooter's position with [23] = shooter, so it passes the shooter, and
	 * [21] = unitTick, so it first moves on the next tick. Ammo, cooldown and recoil are the caller's.
	 */
	private final boolean fireWeapon(int shooter, int target) {
		int type = entities[0][shooter];
		if (type <= 0 || type >= 32 || entities[12][shooter] <= 0) {
			return false;
		}
		int kind;
		if (shooter == playerIndex) {
			kind = 33 + currentSlot;
		} else {
			kind = entityDefs[type - 1][6];
			if (kind < 33) {
				return false;
			}
		}
		int slot = -1;
		for (int s = 1; s < 30; s++) {
			if (s != playerIndex && entities[0][s] == 0) {
				slot = s;
				break;
			}
		}
		if (slot < 0) {
			return false;
		}
		short[] def = entityDefs[kind - 1];
		int heading = entities[9][shooter];
		int rise = 0;
		if (target >= 0) {
			int[] angle = angleBetween(shooter, target);
			if (angle[0] >= 0) {
				heading = (angle[0] >> 3) + random.nextInt() % 5;
				int steps = angle[1] / def[2];
				if (steps > 0) {
					rise = (entities[8][target] - entities[8][shooter]) / steps;
				}
			}
		}
		heading %= DEGREES;
		if (heading < 0) {
			heading += DEGREES;
		}
		for (int f = 0; f < entities.length; f++) {
			entities[f][slot] = 0;
		}
		entities[0][slot] = kind;
		entities[1][slot] = entities[1][shooter];
		entities[2][slot] = entities[2][shooter];
		entities[3][slot] = def[4];
		entities[6][slot] = def[0];
		entities[8][slot] = entities[8][shooter];
		entities[9][slot] = heading;
		entities[12][slot] = def[1];
		entities[13][slot] = def[2];
		entities[21][slot] = unitTick;
		entities[22][slot] = rise;
		entities[23][slot] = shooter;
		updateBounds(slot);
		return true;
	}

	/**
	 * One AI step for an actor that is near the player, was drawn last frame (entities[18], so it
	 * sees the player) or is alerted (entities[29], which decays here). It turns to the player and
	 * holds that heading for the tick (entities[17]), steps toward it (entities[22]) and, off
	 * cooldown (entities[20]), strikes when within reach and height with no wall between, or shoots
	 * when it sees the player. The fire frame is mua [17] + 1, which pain does not cut. When it
	 * neither sees nor can strike the player, a trail follower (flag 0x02) on a trail cell and a
	 * wanderer (flag 0x04) stuck for over 10 ticks are left to the trail and wander code. range is
	 * the alert radius in cells; shots are fired up to range + 3 cells.
	 */
	private final void updateUnit(int unit, int range) {
		if (frozen) {
			return;
		}
		int type = entities[0][unit];
		short[] def = entityDefs[type - 1];
		if (entities[20][unit] > 0) {
			entities[20][unit]--;
		}
		if (entities[29][unit] > 0) {
			entities[29][unit]--;
		}
		// The attack frame stays 3 ticks, then the idle frame returns.
		if (entities[24][unit] > 0) {
			entities[24][unit]--;
			if (entities[24][unit] == 0 && (entities[5][unit] == def[17] || entities[5][unit] == def[17] + 1)) {
				entities[5][unit] = def[7];
			}
		}
		if (entities[0][playerIndex] <= 0 || entities[12][playerIndex] <= 0) {
			return;
		}
		int[] toPlayer = angleBetween(unit, playerIndex);
		if (toPlayer[0] < 0) {
			return;
		}
		int distance = toPlayer[1];
		boolean seen = entities[18][unit] > 0;
		if (seen && entities[29][unit] < 20) {
			// Seeing the player keeps the actor alerted for 20 more ticks.
			entities[29][unit] = 20;
		}
		// Markers keep two bodies a radius off each other's cells, so the strike reaches two radii
		// and a cell (with diagonal slack).
		int radius = 30;
		if (entities[3][unit] >> 1 > radius) {
			radius = entities[3][unit] >> 1;
		}
		int reach = CELL_PIXELS + (radius << 1) + 16;
		boolean close = distance <= reach && clearLine(unit, playerIndex);
		if (!seen && !close) {
			int cellX = entities[1][unit] >> CELL_SHIFT;
			int cellY = entities[2][unit] >> CELL_SHIFT;
			if (entities[19][unit] > 10 && (entities[26][unit] & 4) != 0
					|| (entities[26][unit] & 2) != 0 && playerTrail != null && playerTrail[cellX][cellY] > 0) {
				return;
			}
		}
		entities[9][unit] = toPlayer[0] >> 3;
		entities[17][unit] = 1;
		int shotKind = def[6];
		boolean level = !heightsEnabled || heightMap == null
				|| Math.abs(entities[8][unit] - entities[8][playerIndex]) <= maxStepHeight;
		// A shooter that sees the player keeps 2 cells away; a striker presses on until blocked.
		int keep = shotKind >= 33 && seen ? 128 : 0;
		// When its last shot stopped on a wall (entities[23] is 1), it walks 4 steps instead.
		if (entities[23][unit] == 1) {
			entities[23][unit] = 0;
			keep = 0;
			if (entities[22][unit] < 4) {
				entities[22][unit] = 4;
			}
		}
		if (distance > keep && entities[22][unit] < 1) {
			entities[22][unit] = 1;
		}
		if (entities[20][unit] > 0) {
			return;
		}
		boolean attacked = false;
		if (close && level) {
			applyDamage(playerIndex, def[5]);
			attacked = true;
		} else if (shotKind >= 33 && seen && distance <= (range + 3) << CELL_SHIFT) {
			attacked = fireWeapon(unit, playerIndex);
		}
		if (attacked) {
			entities[20][unit] = def[25] + Math.abs(random.nextInt() % 8);
			if (def[17] > 0 && entities[5][unit] < def[21]) {
				entities[5][unit] = def[17] + 1;
				entities[24][unit] = 3;
			}
		}
	}

	/**
	 * Whether no wall and no shut door stands between entities a and b: the cells under points 16
	 * units apart along the line are tested like canOccupy tests walls.
	 */
	private static final boolean clearLine(int a, int b) {
		int startX = entities[1][a];
		int startY = entities[2][a];
		int dx = entities[1][b] - startX;
		int dy = entities[2][b] - startY;
		int steps = (Math.max(Math.abs(dx), Math.abs(dy)) >> 4) + 1;
		for (int s = 1; s < steps; s++) {
			int cellX = startX + dx * s / steps >> CELL_SHIFT;
			int cellY = startY + dy * s / steps >> CELL_SHIFT;
			if (cellX < 0 || cellX > maxX || cellY < 0 || cellY > maxY) {
				return false;
			}
			for (int layer = 0; layer < 2; layer++) {
				int wall = layer == 0 ? wallsX[cellX][cellY] : wallsY[cellX][cellY];
				if (wall < 0) {
					wall += 256;
				}
				if (wall != 0 && (wall < solidLimit || findDoorAt(cellX, cellY)[1] < 56)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Floor height of cell (c, r) without the lift mark: heightMap values with bit 0 set mark lift
	 * cells (see isLiftCell), so that bit is dropped, e.g. 33 gives 32 and -31 gives -32.
	 */
	private static final int unmarkedFloorHeight(int c, int r) {
		return heightMap[c][r] & ~1;
	}

	/**
	 * Whether cell (c, r) is a lift (a moving floor). The level marks lift cells with an odd floor
	 * height; neighbouring lift cells with the same height move together. Only buildLiftTable
	 * asks, before updateAnimations starts rewriting the heights.
	 */
	private static final boolean isLiftCell(int c, int r) {
		return heightMap != null && (heightMap[c][r] & 1) != 0;
	}

	/**
	 * findDoorAt for lifts: a linear scan of liftTable that stops at the first null row. Either
	 * cell of a lift matches. Returns {index or -1, height, speed}, with 0s when nothing is found.
	 */
	private static final int[] findLiftAt(int c, int r) {
		int found = -1;
		int index = -1;
		while (true) {
			index++;
			if (index >= liftTable.length || liftTable[index] == null) {
				break;
			}
			if (liftTable[index][1] == c && liftTable[index][2] == r) {
				found = index;
				break;
			}
			if (liftTable[index][3] == c && liftTable[index][4] == r) {
				found = index;
				break;
			}
		}
		int height = 0;
		int speed = 0;
		if (found >= 0) {
			height = liftTable[found][5];
			speed = liftTable[found][6];
		}
		return new int[]{found, height, speed};
	}

	/**
	 * Whether doors near cell (x, y) open only for a player at their floor height. That holds
	 * wherever heights exist, except on a lift: there the player's height keeps changing, so doors
	 * open by distance alone and the lift never arrives at a shut door.
	 */
	private static final boolean usesHeightAt(int x, int y) {
		if (!heightsEnabled || heightMap == null || x < 0 || x > maxX || y < 0 || y > maxY) {
			return false;
		}
		return findLiftAt(x, y)[0] < 0;
	}

	/**
	 * Starts a screen shake after a heavy hit on the player, unless one is running: shakeScreen
	 * then jolts the view 8 ticks by shakeTimer * shakeStrength >> 6 units, 7 falling to 1. The phone
	 * vibrates while the second switch of the pause popup (vibration, stored as vibrationEnabled) is on.
	 */
	final void onHeavyHit() {
		if (shakeTimer <= 0) {
			shakeTimer = 8;
			shakeStrength = 64;
		}
		if (ResourceLoader.vibrationEnabled) {
			Display.getDisplay(AppMain.midlet).vibrate(200);
		}
	}

	/**
	 * Number of pickups lying on the map: cells of floorItemMap or objectMap holding a sprite code
	 * 31..99 whose cu3 flags have 0x20 (codes below 31 are entity markers). dropItemNear drops
	 * nothing more above 30.
	 */
	private static final int countItems() {
		int count = 0;
		for (int x = 0; x <= maxX; x++) {
			for (int y = 0; y <= maxY; y++) {
				for (int layer = 0; layer < 2; layer++) {
					byte[][] map = layer == 0 ? floorItemMap : objectMap;
					if (map == null) {
						continue;
					}
					int code = map[x][y];
					if (code < 0) {
						code += 256;
					}
					if (code >= 31 && code < 100 && code - TILE_OFFSET < spriteInfo.length && spriteInfo[code - TILE_OFFSET] != null
							&& (spriteInfo[code - TILE_OFFSET][8] & 0x20) != 0) {
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Shows tlk line base + offset in the message box, and with once only the first time
	 * (talkLineShown). Pickups use it: a weapon (base 1, offset = slot) and the item groups of pickupTextKinds
	 * (base 11, offset = pair index); checkTalkTriggers uses base 0. Returns true when the box opened.
	 * While another message is open nothing is shown and the line is not marked, so it can show
	 * later.
	 */
	final boolean tryShowTalkLine(int base, boolean once, int offset) {
		int index = base + offset;
		if (talkLines == null || index < 0 || index >= talkLines.length || messages != null) {
			return false;
		}
		if (once && talkLineShown != null && index < talkLineShown.length) {
			if (talkLineShown[index]) {
				return false;
			}
			talkLineShown[index] = true;
		}
		prepareMessage(index);
		return messages != null;
	}

	/**
	 * Talk triggers, checked every gameplay frame. tlkm record n is the bytes (level, cellX,
	 * cellY), read into talkTriggers[0][n], [1][n] and [2][n]; it belongs to tlk line n. When the
	 * living player stands on that cell in level ResourceLoader.currentLevelNumber (1-based), line n is
	 * shown once. Lines shown another way (weapons 1..3, item groups 11..27) get level 0 records,
	 * which never match.
	 */
	private final void checkTalkTriggers() {
		if (talkTriggers == null || entities[0][playerIndex] <= 0 || entities[12][playerIndex] <= 0) {
			return;
		}
		int level = ResourceLoader.currentLevelNumber;
		int cellX = entities[1][playerIndex] >> CELL_SHIFT;
		int cellY = entities[2][playerIndex] >> CELL_SHIFT;
		for (int n = 0; n < talkTriggers[0].length; n++) {
			if (talkTriggers[0][n] == level && talkTriggers[1][n] == cellX && talkTriggers[2][n] == cellY) {
				if (tryShowTalkLine(0, true, n)) {
					return;
				}
			}
		}
	}

	/**
	 * Begins a weapon change after key 0 or a pickup set currentSlot to a new slot: the held
	 * weapon (chosenSlot until now) is shown again and lowered, while chosenSlot keeps the new one.
	 * A negative weaponDropStep/secondWeaponDropStep makes paintCrosshairAndWeapon push the weapon down a quarter of
	 * its height per frame, and raiseNextWeapon brings up the new one. Firing before then switches at
	 * once (handleGameInput). Without the weapon sprites the change is immediate.
	 */
	final void swapSlots() {
		if (currentSlot == chosenSlot) {
			return;
		}
		int next = currentSlot;
		currentSlot = chosenSlot;
		chosenSlot = next;
		weaponFrame = 0;
		try {
			int step = ciTable[4 * currentSlot][3] >> 2;
			if (step < 1) {
				step = 1;
			}
			weaponDropStep = -step;
			secondWeaponDropStep = -step;
		} catch (Exception e) {
			currentSlot = chosenSlot;
			weaponDropY = 0;
			secondWeaponDropY = 0;
		}
	}

	/**
	 * Called by paintCrosshairAndWeapon when a weapon offset reaches the sprite height. After the lowering
	 * that swapSlots started, the new weapon (chosenSlot) is taken and rises from its full height
	 * by a quarter per frame. A rising or recoiling weapon is left alone.
	 */
	final void raiseNextWeapon() {
		if (weaponDropStep >= 0 && secondWeaponDropStep >= 0) {
			return;
		}
		currentSlot = chosenSlot;
		int height = 0;
		try {
			height = ciTable[4 * currentSlot][3];
		} catch (Exception e) {
		}
		int step = height >> 2;
		if (step < 1) {
			step = 1;
		}
		weaponDropY = height;
		secondWeaponDropY = currentSlot == 0 ? height : 0;
		weaponDropStep = step;
		secondWeaponDropStep = step;
		weaponFrame = 0;
	}
    // ---------------------------------------------------------------------------------------
    // Rendering helpers: frame preparation, entity and sprite placement, the ceiling column,
    // screen tints, and the palette and layer readers of the level loader.
    // ---------------------------------------------------------------------------------------

    /**
     * Frame preparation, run once per frame just before castRays. It sets the centre ray column,
     * the sky strip phase for the current heading, the mirror reference level of drawTexturedBand
     * and the weapon bob read by paintCrosshairAndWeapon.
     */
    private final void prepareFrame() {
        // The crosshair sits at lineStride >> 1, and castRays gives that column relative angle 0.
        // With renderMode above 2 only even columns are cast, so the centre is kept even.
        centerColumn = lineStride >> 1;
        if (renderMode > 2) {
            centerColumn = centerColumn >> 1 << 1;
        }
        // drawTexturedBand mirrors the floor onto the ceiling when the eye is exactly half way up
        // the wallLayerCount layers of 64 units: 64 * 3 / 2 = 96.
        midEyeLevel = wallLayerCount << 5;
        if (entities == null) {
            return;
        }
        int heading = entities[9][playerIndex] % DEGREES;
        if (heading < 0) {
            heading += DEGREES;
        }
        // Sky: one sky column per ray column, a full turn is 2880 / angleStep columns. castRays
        // adds one per column to columnPhase and wraps at columnPhaseCount, and the ray angle
        // falls by angleStep per column, so the phase of a column is (2880 - rayAngle) /
        // angleStep. Turning right (heading falling) moves the sky left.
        if (angleStep > 0) {
            columnPhaseCount = 2880 / angleStep;
            int leftAngle = ((heading << 3) + (lineStride >> 1) * angleStep) % 2880;
            columnPhase = (2880 - leftAngle) / angleStep;
            if (columnPhase >= columnPhaseCount) {
                columnPhase -= columnPhaseCount;
            }
        }
        // Weapon bob: while a move or strafe key is held (2, 8, 7, 9) the weapon dips 0..6 px
        // twice per 720 ms cycle and sways -4..4 px sideways once. weaponSwayX moves the main weapon,
        // mirroredWeaponSway the mirrored second weapon (drawn at -mirroredWeaponSway), which therefore sways the other
        // way; its dip is already inverted by paintCrosshairAndWeapon (6 - weaponBob). When the keys are
        // released both ease back to 0 by one pixel per frame.
        int key = lastKey;
        boolean walking = (key == 50 || key == 56 || key == 55 || key == 57) && !pausePopupOpen && !levelEndShown
                && entities[0][playerIndex] > 0 && entities[12][playerIndex] > 0;
        if (walking && cosTable != null) {
            int bobAngle = (int) ((System.currentTimeMillis() << 2) % 2880L);
            int dip = cosTable[bobAngle];
            if (dip < 0) {
                dip = -dip;
            }
            weaponBob = dip * 6 >> 15;
            int swayAngle = bobAngle + 720;
            if (swayAngle >= 2880) {
                swayAngle -= 2880;
            }
            weaponSwayX = cosTable[swayAngle] * 4 >> 15;
        } else {
            if (weaponBob > 0) {
                weaponBob--;
            }
            if (weaponSwayX > 0) {
                weaponSwayX--;
            } else if (weaponSwayX < 0) {
                weaponSwayX++;
            }
        }
        mirroredWeaponSway = weaponSwayX;
    }

    /**
     * Automap drawn into pixels (lineStride x viewHeight) instead of the 3D view while the '*'
     * toggle (mapShown) is on. Each cell is a 4 x 4 square (3 x 3 drawn, 1 px gap) with the
     * player in the middle of the view, x to the right and y down. Only cells that traceRay has
     * recorded in exploredMap are shown; a null exploredMap (pickup 52) shows the whole map. Walls are
     * grey, door codes (solidLimit and above) orange, the player red with a yellow heading tick.
     */
    private static final void drawAutomap() {
        int[] buffer = pixels;
        if (buffer == null || wallsX == null || entities == null) {
            return;
        }
        int stride = lineStride;
        int height = viewHeight;
        int size = stride * height;
        if (size > buffer.length) {
            size = buffer.length;
        }
        for (int i = 0; i < size; i++) {
            buffer[i] = 0;
        }
        int cell = 4;
        int columns = wallsX.length;
        int rows = wallsX[0].length;
        byte[][] seen = exploredMap;
        int playerX = entities[1][playerIndex];
        int playerY = entities[2][playerIndex];
        // Screen position of map cell (0, 0); positions carry 64 units per cell.
        int originX = (stride >> 1) - (playerX * cell >> CELL_SHIFT);
        int originY = (height >> 1) - (playerY * cell >> CELL_SHIFT);
        int firstX = -originX / cell - 1;
        int lastX = (stride - originX) / cell + 1;
        int firstY = -originY / cell - 1;
        int lastY = (height - originY) / cell + 1;
        if (firstX < 0) {
            firstX = 0;
        }
        if (firstY < 0) {
            firstY = 0;
        }
        if (lastX > columns) {
            lastX = columns;
        }
        if (lastY > rows) {
            lastY = rows;
        }
        for (int cx = firstX; cx < lastX; cx++) {
            for (int cy = firstY; cy < lastY; cy++) {
                if (seen != null && seen[cx][cy] == 0) {
                    continue;
                }
                int wallX = toUnsigned(wallsX[cx][cy]);
                int wallY = wallsY != null ? toUnsigned(wallsY[cx][cy]) : 0;
                if (wallX == 0 && wallY == 0) {
                    continue;
                }
                int color = 0xA0A0A0;
                if (wallX >= solidLimit || wallY >= solidLimit) {
                    color = 0xD08030;
                }
                int sx = originX + cx * cell;
                int sy = originY + cy * cell;
                for (int y = sy; y < sy + cell - 1; y++) {
                    if (y < 0 || y >= height) {
                        continue;
                    }
                    for (int x = sx; x < sx + cell - 1; x++) {
                        if (x >= 0 && x < stride) {
                            buffer[y * stride + x] = color;
                        }
                    }
                }
            }
        }
        // The player: a 3 x 3 square, and a 6 px tick along the heading (0 = +x, 90 = -y).
        int centerX = stride >> 1;
        int centerY = height >> 1;
        int heading = entities[9][playerIndex] % DEGREES;
        if (heading < 0) {
            heading += DEGREES;
        }
        int side = heading + 90;
        if (side >= DEGREES) {
            side -= DEGREES;
        }
        int dirX = cosTable != null ? cosTable[side << 3] : 0;
        int dirY = cosTable != null ? -cosTable[heading << 3] : 0;
        for (int step = 2; step <= 7; step++) {
            int x = centerX + (dirX * step >> 15);
            int y = centerY + (dirY * step >> 15);
            if (x >= 0 && x < stride && y >= 0 && y < height) {
                buffer[y * stride + x] = 0xFFFF00;
            }
        }
        for (int y = centerY - 1; y <= centerY + 1; y++) {
            for (int x = centerX - 1; x <= centerX + 1; x++) {
                if (x >= 0 && x < stride && y >= 0 && y < height) {
                    buffer[y * stride + x] = RED_COLOR;
                }
            }
        }
    }

    /**
     * Picks the stand or walk frame of entity index before drawSprites reads entities[5] +
     * entities[6]. Runs for every column the entity covers, so it only depends on the entity's
     * state and gives the same result when repeated. Only the stand frames (0, which updateUnits
     * restores after pain, and entityDefs[7]) and the two walk frames entityDefs[9] and [9] + 1 are
     * touched; closing/death frames from entityDefs[21] and attack frames stay as set elsewhere.
     * A unit that has started moving (updateUnits counts entities[15] and toggles entities[16]
     * on each second moving tick) shows walk frame [9] + entities[16]; updateUnits puts a unit
     * that stops back on [7]. angle (the ray angle) and pitch (the angle relative to the view
     * centre) are not needed: the tables hold no per-direction frames.
     */
    private static final void pickWalkFrame(int index, int angle, int pitch) {
        int type = entities[0][index];
        if (type < 1 || type > 31 || entityDefs == null || type > entityDefs.length || entityDefs[type - 1] == null) {
            return;
        }
        short[] def = entityDefs[type - 1];
        int frame = entities[5][index];
        if (def[22] > 0 && frame >= def[21]) {
            return;
        }
        int walk = def[9];
        boolean walking = frame == walk || frame == walk + 1;
        if (!walking && frame != 0 && frame != def[7]) {
            return;
        }
        if (!walking && entities[15][index] == 0 && entities[16][index] == 0) {
            return;
        }
        int next = walk + (entities[16][index] & 1);
        int sprite = entities[6][index] + next;
        // A walk frame without pixels keeps the current frame.
        if (sprite < 0 || sprite >= spriteInfo.length || spriteInfo[sprite] == null || spriteIndexedPixels[sprite] == null
                || spriteInfo[sprite][2] == 0) {
            return;
        }
        entities[5][index] = next;
    }

    /**
     * Draws the decoration of a wall or block column: columnTable[cell][wallLayerCount] is a sprite
     * (0 = none) whose top edge lies columnTable[cell][wallLayerCount + 1] world units above the
     * bottom of the stack (splatNearbyWall writes 48 + the sprite's pixel height, so a splat whose
     * world height equals its pixel height ends 48 units up). bottomRow is the screen row of the
     * stack's bottom, texX 0..63 the column across the face, scale the projScaleTable entry and segment
     * the screen height of one 64-unit layer. The sprite is centred on the face like
     * drawStandingSpriteColumn centres billboards, clipped to the view, to size and strictly between
     * clipStart and clipEnd. wallFace is true from the wall renderers and false from
     * drawStandingBlockStack; both are clipped the same way.
     */
    private static final void drawTileSprites(int[] buffer, int cell, int bottomRow, int texX, int scale, int segment,
            int size, int column, boolean wallFace, int clipEnd, int clipStart) {
        if (buffer == null || columnTable == null || spriteInfo == null || cell < 0 || cell >= columnTable.length) {
            return;
        }
        int sprite = columnTable[cell][wallLayerCount];
        if (sprite <= 0 || sprite >= spriteInfo.length || spriteInfo[sprite] == null || spriteIndexedPixels[sprite] == null) {
            return;
        }
        // With spriteAltFrame, flag 4 switches to the next sprite and flag 0x10 to the previous
        // one, as for billboards.
        if (spriteAltFrame) {
            int other = sprite;
            if ((spriteInfo[sprite][8] & 4) != 0) {
                other++;
            } else if ((spriteInfo[sprite][8] & 0x10) != 0) {
                other--;
            }
            if (other > 0 && other < spriteInfo.length && spriteInfo[other] != null && spriteIndexedPixels[other] != null) {
                sprite = other;
            }
        }
        short[] info = spriteInfo[sprite];
        byte[] map = spriteIndexedPixels[sprite];
        int[] palette = spritePalettes[sprite];
        if (palette == null || info[2] <= 0 || info[3] <= 0 || info[4] <= 0 || info[5] <= 0) {
            return;
        }
        // Face column to texture column, measured from the face centre and rounded.
        int px = ((texX - 32) * info[2] + (info[4] >> 1)) / info[4] + (info[2] >> 1);
        if (px < 0 || px >= info[2]) {
            return;
        }
        int shade = computeShade(segment);
        if ((info[8] & 8) != 0) {
            shade = 32;
        }
        int drawHeight = segment * info[5] >> 6;
        if (drawHeight <= 0) {
            return;
        }
        int y = bottomRow - (columnTable[cell][wallLayerCount + 1] * scale >> 6 + scaleShift);
        int visible = drawHeight;
        int skip = 0;
        if (y + visible > viewHeight) {
            visible = viewHeight - y;
        }
        if (y < 0) {
            skip = -y;
            visible -= skip;
            y = 0;
        }
        if (visible <= 0 || y >= viewHeight) {
            return;
        }
        int stride = lineStride;
        int start = y * stride + column;
        int end = visible * stride + start;
        // Rows at or above clipStart are stepped over and counted in skip.
        int limit = clipStart + stride;
        while (start < limit) {
            start += stride;
            skip++;
        }
        if (end > clipEnd) {
            end = clipEnd;
        }
        if (end > size + column) {
            end = size + column;
        }
        if (start >= end) {
            return;
        }
        // copyScaledIndexedColumn advances index and row before each write.
        copyScaledIndexedColumn(buffer, map, palette, start - stride, end, skip - 1, px, info[2], shade, drawHeight, info[3]);
    }

    /**
     * Ceiling counterpart of drawFloorSpan, writing each pixel to pos + 1 too when doubled
     * (render modes above 1, even columns only). Walks the column top-down from row 0 (nearest) toward
     * the horizon, stopping at endIndex (the pixel just above the wall top) or at the wall depth
     * wallDist. Depths are in drawFloorSpan's units (16 per world unit): depthTable[row] times the
     * ceiling height above the eye >> 2, times invCos >> 16. The ceiling of a cell lies
     * wallLayerCount * 64 above its ceilingMap base (slice [1]); its piece is slice [5], and piece 0
     * shows the sky strip from skyPixels at sky column phase. Where the ceiling steps down, the
     * front face is drawn with the companion piece pieceTable[8], at perpendicular depth
     * slice[0] * cosRel >> 19. Each slice passed gets [8] = the lowest position written before
     * it (drawSprites clips sprites there), and clipTop ends as that lowest position + 1, so
     * fillColumnUp fills from there down to the wall.
     */
    private static final void drawCeilingSpans(boolean doubled, int column, int wallDist, int phase, int dirX, int dirY, int invCos, int cosRel, int endIndex) {
        int[] buffer = pixels;
        int stride = lineStride;
        int length = stride * viewHeight;
        if (endIndex >= length) {
            endIndex = length - 1;
        }
        // Lowest position written so far; one row above the column while nothing is drawn.
        int bottom = column - stride;
        try {
            if (!fillEnabled) {
                int pos = column;
                for (; pos <= endIndex; pos += stride) {
                    buffer[pos] = plainFillColor;
                    if (doubled) {
                        buffer[pos + 1] = plainFillColor;
                    }
                    bottom = pos;
                }
                clipTop = bottom + 1;
                return;
            }
            int[][] segments = raySlices;
            int[][] ceilingTextures = pieceTextures;
            int[] colors = texColumnTable;
            int[] depthRows = depthTable;
            short[] shades = shadeTable;
            short[][] spans = patternTable;
            int[] sky = skyPixels;
            if (sky != null && (skyWidth <= 0 || skyHeight <= 0)) {
                sky = null;
            }
            int skyColumn = 0;
            if (sky != null) {
                skyColumn = phase % skyWidth;
                if (skyColumn < 0) {
                    skyColumn += skyWidth;
                }
            }
            int playerX = entities[1][playerIndex];
            int playerY = entities[2][playerIndex];
            int eyeHeight = entities[8][playerIndex] + eyeHeightOffset;
            int layerTop = wallLayerCount << 6;
            int cellX = playerX >> CELL_SHIFT;
            int cellY = playerY >> CELL_SHIFT;
            int ceiling = (ceilingMap != null ? ceilingMap[cellX][cellY] : heightMap[cellX][cellY]) + layerTop;
            int texIndex = ceilingPieces != null ? toUnsigned(ceilingPieces[cellX][cellY]) : defaultCeilingPiece;
            int[] texture = ceilingTextures[texIndex];
            int horizonRow = viewHeight >> 1;
            int segmentIndex = 0;
            int[] segment = segments[0];
            int light = 32;
            int row = 0;
            int pos = column;
            rows:
            while (row < horizonRow && pos <= endIndex) {
                int relHeight = ceiling - eyeHeight;
                // A ceiling at or below the eye cannot be seen; the huge depth only passes
                // slices until the height changes.
                int depth = 2147483645;
                if (relHeight > 0) {
                    long rawDepth = (long) depthRows[row] * relHeight >> 2;
                    if (rawDepth < 1073741824L) {
                        if (distanceShading) {
                            int index = (int) (rawDepth >> 4);
                            if (index >= shades.length) {
                                index = shades.length - 1;
                            }
                            light = (shades[index] * brightness >> 4) + 9;
                        }
                        long scaled = rawDepth * invCos >> 16;
                        if (scaled < 2147483645L) {
                            depth = (int) scaled;
                        }
                    }
                }
                // pass the slices that start in front of this depth
                while (depth >= segment[0]) {
                    if (segment[0] >= wallDist) {
                        break rows;
                    }
                    int[] passed = segment;
                    passed[8] = bottom;
                    segmentIndex++;
                    segment = segments[segmentIndex];
                    if (passed[5] != texIndex) {
                        texIndex = passed[5];
                        texture = ceilingTextures[texIndex];
                    }
                    int next = passed[1] + layerTop;
                    if (next != ceiling) {
                        if (next < ceiling && relHeight > 0) {
                            // the ceiling steps down: draw its front face from this row down
                            int faceDepth = (int) ((long) passed[0] * cosRel >> 19);
                            if (faceDepth < 1) {
                                faceDepth = 1;
                            }
                            if (faceDepth >= shades.length) {
                                faceDepth = shades.length - 1;
                            }
                            int faceRow = ((horizonRow << divShift) + projScaleTable[faceDepth] * (eyeHeight - next)) >> divShift;
                            int faceScale = shades[faceDepth];
                            if (faceScale >= spans.length) {
                                faceScale = spans.length - 1;
                            }
                            if (faceScale < 1) {
                                faceScale = 1;
                            }
                            short[] pattern = spans[faceScale];
                            int[] faceTexture = ceilingTextures[pieceTable[8][texIndex]];
                            int u = colors[passed[4] & CELL_MASK];
                            int shade = computeShade(faceScale);
                            int k = 0;
                            while (row < faceRow && pos <= endIndex) {
                                int color = untexturedColor;
                                if (faceTexture != null) {
                                    color = faceTexture[pattern[k] + u];
                                    if (shade < 32) {
                                        color = shadePixel(color, shade);
                                    }
                                }
                                buffer[pos] = color;
                                if (doubled) {
                                    buffer[pos + 1] = color;
                                }
                                bottom = pos;
                                if (++k >= faceScale) {
                                    k = 0;
                                }
                                row++;
                                pos += stride;
                            }
                        }
                        ceiling = next;
                        // redo this row (or the one below the face) at the new height
                        continue rows;
                    }
                }
                if (depth >= wallDist) {
                    break;
                }
                int color;
                if (texIndex == 0 && sky != null) {
                    // open sky: one column of the sky image, its last row repeated below it
                    int skyRow = row < skyHeight ? row : skyHeight - 1;
                    color = sky[skyRow * skyWidth + skyColumn];
                } else if (texture == null) {
                    color = untexturedColor;
                } else {
                    int mapX = playerX + (int) ((long) dirX * depth >> 19);
                    int mapY = playerY - (int) ((long) dirY * depth >> 19);
                    color = texture[colors[mapY & CELL_MASK] * 32 + colors[mapX & CELL_MASK]];
                    if (light < 32) {
                        color = shadePixel(color, light);
                    }
                }
                buffer[pos] = color;
                if (doubled) {
                    buffer[pos + 1] = color;
                }
                bottom = pos;
                row++;
                pos += stride;
            }
            // Slices in front of the wall that the walk never reached lie beyond the last
            // ceiling row drawn, so they get the same clip.
            while (segment[0] < wallDist && segmentIndex < segments.length - 1) {
                segment[8] = bottom;
                segmentIndex++;
                segment = segments[segmentIndex];
            }
        } catch (Exception ignored) {}
        clipTop = bottom + 1;
    }

    /**
     * Screen flash at full quality: blends every pixel of the rectangle toward color by
     * level/256 per channel (level 128 gives the halfway colour). Rows use lineStride; the only
     * caller, drawScreenFlash, passes the whole view and a level of 1..180.
     */
    private static final void blendRect(int x, int y, int w, int h, int color, int level) {
        int[] buffer = pixels;
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;
        for (int row = y; row < y + h; row++) {
            int pos = row * lineStride + x;
            int end = pos + w;
            for (; pos < end; pos++) {
                int c = buffer[pos];
                int r = c >> 16 & 0xff;
                int g = c >> 8 & 0xff;
                int b = c & 0xff;
                r += (red - r) * level >> 8;
                g += (green - g) * level >> 8;
                b += (blue - b) * level >> 8;
                buffer[pos] = r << 16 | g << 8 | b;
            }
        }
    }

    /**
     * Cheaper screen flash used while frames are skipped: adds color * level/256 to every pixel
     * of the rectangle, each channel saturating at 255. No multiply per pixel.
     */
    private static final void tintRect(int x, int y, int w, int h, int color, int level) {
        int[] buffer = pixels;
        int addRed = (color >> 16 & 0xff) * level >> 8;
        int addGreen = (color >> 8 & 0xff) * level >> 8;
        int addBlue = (color & 0xff) * level >> 8;
        for (int row = y; row < y + h; row++) {
            int pos = row * lineStride + x;
            int end = pos + w;
            for (; pos < end; pos++) {
                int c = buffer[pos];
                int r = (c >> 16 & 0xff) + addRed;
                int g = (c >> 8 & 0xff) + addGreen;
                int b = (c & 0xff) + addBlue;
                if (r > 255) {
                    r = 255;
                }
                if (g > 255) {
                    g = 255;
                }
                if (b > 255) {
                    b = 255;
                }
                buffer[pos] = r << 16 | g << 8 | b;
            }
        }
    }

    /**
     * Palette of a packed "&&&" sprite sheet. Layout, as read here and by readLayer:
     * bytes 0..2 "&&&"; 3..4 sheet width and 5..6 sheet height, high byte first (bytesToInt);
     * 7 the colour count n (1..127); then n RGB triples for palette slots 1..n; then width *
     * height index bytes, row by row, 0 = transparent. The result has n + 1 entries: slot 0 is 0
     * (transparent) and every colour gets alpha 0xFF, so black stays non-zero.
     */
    private static final int[] readPalette(byte[] data) {
        int count = toUnsigned(data[7]);
        if (count > 127) {
            count = 127;
        }
        int[] palette = new int[count + 1];
        int pos = 8;
        for (int slot = 1; slot <= count && pos + 2 < data.length; slot++) {
            palette[slot] = 0xFF000000 | toUnsigned(data[pos]) << 16 | toUnsigned(data[pos + 1]) << 8 | toUnsigned(data[pos + 2]);
            pos += 3;
        }
        return palette;
    }

    /**
     * Cuts the width x height rectangle at (x, y) out of the index bitmap of a packed "&&&" sheet
     * (layout at readPalette) into a new byte[width * height], row-major. Pixels outside the
     * sheet or the data are 0 (transparent). With clamp set, indices above the colour count also
     * become 0, so every entry indexes the palette (and stays within 0..127).
     */
    private static final byte[] readLayer(byte[] data, boolean clamp, int x, int y, int width, int height) {
        int sheetWidth = bytesToInt(data[3], data[4]);
        int sheetHeight = bytesToInt(data[5], data[6]);
        int count = toUnsigned(data[7]);
        if (count > 127) {
            count = 127;
        }
        int base = 8 + 3 * toUnsigned(data[7]);
        byte[] layer = new byte[width * height];
        for (int row = 0; row < height; row++) {
            int sy = y + row;
            if (sy < 0 || sy >= sheetHeight) {
                continue;
            }
            for (int col = 0; col < width; col++) {
                int sx = x + col;
                if (sx < 0 || sx >= sheetWidth) {
                    continue;
                }
                int src = base + sy * sheetWidth + sx;
                if (src >= data.length) {
                    continue;
                }
                byte value = data[src];
                if (clamp && (value < 0 || value > count)) {
                    value = 0;
                }
                layer[row * width + col] = value;
            }
        }
        return layer;
    }

    /**
     * Finds the two closest colours of a full palette, for merging. Returns {smallest largest
     * channel difference, slot to keep, slot to drop} over pairs of distinct non-zero slots 1..;
     * the kept slot is the lower one. With no such pair it returns {766, 0, 0}, which the caller
     * rejects.
     */
    private static final int[] closestColorPair(int[] pal) {
        int best = 766;
        int keep = 0;
        int drop = 0;
        for (int i = 1; i < pal.length - 1; i++) {
            int a = pal[i];
            if (a == 0) {
                continue;
            }
            int red = a >> 16 & 0xff;
            int green = a >> 8 & 0xff;
            int blue = a & 0xff;
            for (int j = i + 1; j < pal.length; j++) {
                int b = pal[j];
                if (b == 0) {
                    continue;
                }
                int diff = Math.abs(red - (b >> 16 & 0xff));
                int diffGreen = Math.abs(green - (b >> 8 & 0xff));
                if (diff < diffGreen) {
                    diff = diffGreen;
                }
                int diffBlue = Math.abs(blue - (b & 0xff));
                if (diff < diffBlue) {
                    diff = diffBlue;
                }
                if (diff < best) {
                    best = diff;
                    keep = i;
                    drop = j;
                    if (best == 0) {
                        return new int[]{best, keep, drop};
                    }
                }
            }
        }
        return new int[]{best, keep, drop};
    }

    /**
     * Applies the signed cc3 fields 5, 6 and 7 of a piece as additive red, green and blue offsets
     * to its 32 x 32 texture pieceTextures[piece], in place. Transparent (0) pixels stay 0, alpha is
     * kept and each channel is clamped to 0..255. Nothing happens when all three are 0.
     */
    private static final void tintPieceTexture(int piece, short red, short green, short blue) {
        if (red == 0 && green == 0 && blue == 0) {
            return;
        }
        if (pieceTextures == null || piece < 0 || piece >= pieceTextures.length || pieceTextures[piece] == null) {
            return;
        }
        int[] texture = pieceTextures[piece];
        for (int i = 0; i < texture.length; i++) {
            int c = texture[i];
            if (c == 0) {
                continue;
            }
            int r = (c >> 16 & 0xff) + red;
            int g = (c >> 8 & 0xff) + green;
            int b = (c & 0xff) + blue;
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }
            texture[i] = c & 0xFF000000 | r << 16 | g << 8 | b;
        }
    }

	/**
	 * Starts level ResourceLoader.currentLevelNumber: reads /m<n>.png (layout in the README), runs the
	 * table and image loaders behind the loading bar, and clears the level-end, popup and message
	 * state. The number of levels is the number of level files m1, m2, ...
	 */
	private final void resetGame() {
		ResourceLoader loader = ResourceLoader.instance;
		for (levelFileCount = 0; loader.getResourceSize("m" + (levelFileCount + 1)) > 0;) {
			levelFileCount++;
		}
		if (ResourceLoader.currentLevelNumber < 1 || ResourceLoader.currentLevelNumber > levelFileCount) {
			ResourceLoader.currentLevelNumber = 1;
		}
		byte[] m = loader.readResource("m" + ResourceLoader.currentLevelNumber, -1);
		int w = m[0], h = m[1], p = 2;
		maxX = w - 1;
		maxY = h - 1;
		worldMaxX = w * CELL_PIXELS - 1;
		worldMaxY = h * CELL_PIXELS - 1;
		byte[][][] layers = new byte[8][w][h];
		for (int l = 0; l < 8; l++) {
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					layers[l][x][y] = m[p++];
				}
			}
		}
		wallsX = layers[0];
		wallsY = layers[1];
		floorPieces = layers[2];
		ceilingPieces = layers[3];
		heightMap = layers[4];
		ceilingMap = layers[5];
		objectMap = layers[6];
		floorItemMap = layers[7];
		exploredMap = new byte[w][h];
		playerTrail = new byte[w][h];
		defaultFloorPiece = m[p++];
		defaultCeilingPiece = m[p++];
		hazardColor = m[p++];

		loadSinTable();
		initLookupTables();
		loadOverlayImages();
		loadCu3Table();
		loadMuaTable();
		loadCw3Table();
		// Slot 0 is the player; the other records become actors through spawnEffect.
		entities = new int[30][30];
		int count = m[p++];
		for (int i = 0; i < count; i++, p += 4) {
			int x = m[p + 1] * CELL_PIXELS + 32, y = m[p + 2] * CELL_PIXELS + 32, heading = (m[p + 3] & 0xFF) * 2;
			if (i > 0) {
				spawnEffect(m[p], x, y, heading, heightMap[m[p + 1]][m[p + 2]]);
				continue;
			}
			entities[0][0] = m[p];
			entities[1][0] = x;
			entities[2][0] = y;
			// Size 48 keeps the collision radius at 30, so the player fits a one-cell door.
			entities[3][0] = 48;
			entities[8][0] = heightMap[m[p + 1]][m[p + 2]];
			entities[9][0] = heading;
			entities[12][0] = 100;
			entities[13][0] = 16;
			entities[14][0] = 5;
			updateBounds(0);
		}
		levelExits = new int[m[p++]][3];
		for (int i = 0; i < levelExits.length; i++) {
			levelExits[i][0] = m[p++];
			levelExits[i][1] = m[p++];
			levelExits[i][2] = m[p++];
		}
		playerIndex = 0;
		armourPoints = 0;
		// The eye height, sunk to 16 by a death, is back up for the new try.
		eyeHeightOffset = initialEyeHeightOffset;
		// The health last seen by updateHealthFlash, so a new level starts without a flash.
		lastHealth = entities[12][0];
		weaponTable = new int[3][2];
		weaponTable[0][0] = 1;
		// No effect taken in an earlier try or level is still on.
		effectActive = new boolean[9];
		currentSlot = chosenSlot = 0;
		weaponDropStep = secondWeaponDropStep = 1;

		computeNeededPieces();
		computeNeededSheets();
		resetLayout();
		loadLevelImages();
		loadSprites();
		loadSky();
		buildDoorTable();
		buildLiftTable();
		updateFlags();
		clearLevelState();
		resetKeyState();
		viewActive = true;
		clearScreen = true;
	}
}
