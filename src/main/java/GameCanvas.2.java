import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    private static GameCanvas   instance;
    static long                 gameClock;
    private static int[]        statValues;
    private static boolean      paused;
    private static int[]        cache;
    private static boolean      keyLogging;
    private static boolean      paused2;
    public static int           lastKey;
    private static int          pauseTimer;
    public static int           lastKeyCode;
    private static boolean      pauseRequested;
    static int                  gameState;
    static int                  nextGameState;
    private static boolean      stateChanged;
    private static boolean      loadingDone;
    private static int          loadingStep;
    private static boolean      menuOpen;
    private static boolean      softKeysVisible;
    private static short[]      menuStack;
    private static int          menuStackSize;
    private static boolean      redrawAll;
    private static int[]        cheatSequence;
    private static boolean      cheatActive;
    private static int          cheatProgress;
    private static int          deviceModelIndex;
    private static String[]     phoneModels;
    private static int          screenShakeX;
    private static int          screenShakeY;
    private static int          screenShakeTime;
    private static Sprite[]     sprites;
    private static int          spriteCount;
    private static int          fontSpriteId;
    private static Sprite       fontSprite;
    private static int          fontHeight;
    private static boolean      fontLoaded;
    private static int          playerLives;
    private static Actor        player;
    private static int          playerTargetId;
    private static boolean      playerDead;
    private static int          difficulty;
    private static boolean      bossActive;
    private static boolean      bossDefeated;
    private static int          bossTimer;
    private static boolean      levelCleared;
    private static int[]        scoreDigits;
    private static int[]        bestScores;
    private static int          scoreValue;
    private static int          bonusScore;
    private static int          comboCount;
    private static int          comboTimer;
    private static int          lastComboType;
    private static int          hitCount;
    private static int          killCount;
    private static int          shotCount;
    private static int[]        levelStats;
    private static int          statIndex;
    private static boolean      statsShown;
    private static int          highlightRow;
    private static int          highlightCol;
    private static int          highlightItem;
    static boolean              dialogOpen;
    private static boolean      dialogClosing;
    private static boolean      dialogAutoClose;
    private static int          dialogTimer;
    private static int[]        dialogLines;
    private static int[]        dialogRect;
    private static int          dialogSpeaker;
    private static int[]        textLineStarts;
    private static int[]        directionKeyMasks;
    private static int          currentDirection;
    private static int          selectedOption;
    private static boolean      optionConfirmed;
    private static int          optionScroll;
    private static int          optionCount;
    static int                  currentLevel;
    private static int          nextLevel;
    private static int          checkpointId;
    static int                  levelSection;
    private static int          musicTrack;
    private static int          musicVolume;
    private static int          soundVolume;
    private static int          fadeLevel;
    private static int          fadeStep;
    private static int          fadeTimer;
    static int                  pendingSound;
    private static int          idleTimeout;
    private static int          idleTimer;
    private static int[]        soundQueue;
    private static int          lastSoundId;
    private static int[][][]    animFrames;
    static byte[]               playerStats;
    private static byte[]       inventory;
    private static int[]        eventFlags;
    static int                  actorCount;
    static Actor[]              actors;
    static int                  enemyCount;
    private static int          enemySpawnIndex;
    static Actor[]              enemies;
    static int                  bulletCount;
    static Actor[]              bullets;
    static int                  itemCount;
    static Actor[]              items;
    private static int          effectCount;
    private static Actor[]      effects;
    private static int          particleCount;
    private static Actor[]      particles;
    private static int          triggerCount;
    static int                  cameraX;
    private static int          cameraTargetX;
    static int                  cameraY;
    static int                  cameraMinX;
    private static int          cameraTargetY;
    private static int          cameraSpeed;
    static int                  cameraMaxX;
    static int                  cameraMaxY;
    private static Actor        cameraFocus;
    static int                  worldWidth;
    private static int          scrollX;
    private static int          scrollY;
    private static int          scrollSpeed;
    private static int          layerCount;
    private static int[]        layerOffsets;
    private static int          tilesetId;
    private static int          tileColumns;
    private static int          tileRows;
    static int                  mapId;
    private static Actor        selectedActor;
    private static int          targetX;
    private static int          targetY;
    private static int          targetActorId;
    private static int[]        targetRect;
    private static int          doorId;
    private static int          doorTimer;
    private static int          warpX;
    private static int          warpY;
    private static boolean      warpPending;
    private static int          zoneId;
    private static int          previousZoneId;
    private static boolean      zoneChanged;
    private static MapCell[][]  mapCells;
    private static int[][]      spawnTable;
    static int[][]              zoneData;
    private static Actor[]      zoneActors;
    private static int          zoneActorCount;
    private static int          zoneActorIndex;
    static int                  mapWidth;
    static int                  mapHeight;
    static int                  mapLayers;
    private static int          collisionCount;
    private static int          collisionIndex;
    private static byte[]       fontCols;
    private static boolean      textDirty;
    private static byte[]       textStyles;
    private static byte[]       msgBuffer;
    private static byte[]       textData;
    static int                  textId;
    private static int          textOffset;
    private static int          textLength;
    private static Sprite[]     loadedSprites;
    private static int          loadedSpriteCount;
    private static Actor[]      actorPool;
    private static int          actorPoolSize;
    static final String[]       labels;
    private static int[][][]    scriptTable;
    private static boolean      scriptEnabled;
    private static boolean      scriptIdle;
    private static int          scriptStep;
    private static int[]        screenIds;
    private static int[]        screenLayouts;
    private static int[]        leftSoftKeys;
    private static int[]        rightSoftKeys;
    private static int[]        pausableScreens;
    private static int[][]      menuItems;
    private static boolean      menuAnimating;
    private static int          menuAnimTimer;
    private static byte[]       menuHistory;
    private static int          menuSelection;
    private static int          menuFirstVisible;
    private static int[]        menuEntries;
    private static int          menuEntryCount;
    private static int          menuScroll;
    private static int          menuScrollTarget;
    private static final byte[] fixedTable;
    private static boolean      vibrateOn;
    private static boolean      vibrating;
    private static long         lastAudioTime;
    private static int          currentSoundId;
    private static boolean      hintsOn;
    private static long         lastVibrateTime;
    private static byte[][]     soundData;
    private static short[][]    soundParams;
    private static int[]        lineStarts;
    private static int[]        lineEnds;
    private static byte[]       lineFlags;
    private static int[]        popupX;
    private static int[]        popupY;
    private static int[]        popupWidth;
    private static int[]        popupHeight;
    private static byte[]       popupType;
    private static byte[]       popupAnchor;
    private static byte[]       popupStyle;
    private static int[]        popupTimers;
    private static int[]        popupColors;
    private static int          activePopup;
    private static byte[]       numberDigits;
    private static byte[]       hexDigits;
    private static int          checksum;
    private static int          checksumSeed;
    private static int          checksumLength;
    private static byte[]       shortBuffer;
    private static long[]       saveData;
    private static int          randomSeed;
    static int[]                tempInts;
    private static byte[]       intBuffer;
    private static int[]        clipRect;
    private static short[]      palette;
    private static int          err;

    static {
        statValues = new int[3];
        paused = true;
        cache = new int[5];
        keyLogging = false;
        lastKey = 0;
        pauseTimer = 0;
        lastKeyCode = -256;
        pauseRequested = false;
        gameState = 0;
        nextGameState = 0;
        stateChanged = false;
        loadingDone = false;
        loadingStep = 0;
        menuOpen = false;
        softKeysVisible = false;
        menuStack = new short[10];
        menuStackSize = 0;
        redrawAll = false;
        // These are the same bit masks keyReleased writes into the key log ('*', '1', '3', '7',
        // '9'). Its five entries match the five slots of cache, so a full log can hold exactly one
        // sequence.
        cheatSequence = new int[]{65536, 128, 512, 8192, 32768};
        cheatActive = false;
        cheatProgress = 0;
        deviceModelIndex = 0;
        phoneModels = new String[]{"W890", "K850", "K800", "K790", "W580", "W760", "W980"};
        screenShakeX = 0;
        screenShakeY = 0;
        screenShakeTime = 0;
        sprites = null;
        spriteCount = 0;
        fontSpriteId = 0;
        fontSprite = null;
        fontHeight = 0;
        fontLoaded = false;
        playerLives = 0;
        player = null;
        playerTargetId = -1;
        playerDead = false;
        difficulty = 2;
        bossActive = false;
        bossDefeated = false;
        bossTimer = 0;
        levelCleared = false;
        scoreDigits = new int[3];
        bestScores = new int[3];
        scoreValue = 0;
        bonusScore = 0;
        comboCount = 0;
        comboTimer = 0;
        lastComboType = -1;
        hitCount = 0;
        killCount = 0;
        shotCount = 0;
        levelStats = new int[8];
        statIndex = 0;
        statsShown = false;
        highlightRow = -1;
        highlightCol = -1;
        highlightItem = -1;
        dialogOpen = false;
        dialogClosing = false;
        dialogAutoClose = true;
        dialogTimer = 0;
        dialogLines = new int[8];
        dialogRect = new int[4];
        dialogSpeaker = -1;
        textLineStarts = new int[20];
        // each entry pairs a keypad digit bit with the matching d-pad bit
        directionKeyMasks = new int[]{258, 16388, 1032, 4112, 258};
        currentDirection = -1;
        int[] legacyFrames = {34, 33, 21};
        int[] legacyFrameAlts = {31, 32, 27};
        selectedOption = -1;
        optionConfirmed = false;
        optionScroll = 0;
        optionCount = 0;
        currentLevel = -1;
        nextLevel = -1;
        checkpointId = -1;
        levelSection = 0;
        musicTrack = -1;
        soundVolume = 0;
        fadeLevel = 0;
        fadeStep = 0;
        fadeTimer = 0;
        pendingSound = -1;
        idleTimeout = 3000;
        idleTimer = 0;
        soundQueue = new int[10];
        lastSoundId = -1;
        animFrames = null;
        playerStats = new byte[7];
        inventory = new byte[20];
        eventFlags = new int[50];
        actorCount = 0;
        actors = new Actor[110];
        enemyCount = 0;
        enemySpawnIndex = 0;
        enemies = new Actor[40];
        bulletCount = 0;
        bullets = new Actor[15];
        itemCount = 0;
        items = new Actor[20];
        effectCount = 0;
        effects = new Actor[20];
        particleCount = 0;
        particles = new Actor[60];
        triggerCount = 0;
        cameraX = 0;
        cameraTargetX = 0;
        cameraY = 0;
        cameraMinX = 0;
        cameraTargetY = 0;
        cameraSpeed = 0;
        cameraMaxX = 0;
        cameraMaxY = 0;
        cameraFocus = null;
        worldWidth = 0;
        scrollX = 0;
        scrollY = 0;
        scrollSpeed = 0;
        layerCount = 0;
        layerOffsets = new int[4];
        tilesetId = 0;
        tileColumns = 0;
        tileRows = 0;
        mapId = -1;
        selectedActor = null;
        targetX = -1;
        targetY = -1;
        targetActorId = -1;
        targetRect = new int[4];
        doorId = -1;
        doorTimer = 0;
        warpX = 0;
        warpY = 0;
        warpPending = false;
        zoneId = -1;
        previousZoneId = -1;
        zoneChanged = true;
        mapCells = null;
        // 4500 x 10 ints are allocated when the class loads, before any map exists. That is about
        // 180 KB of heap held for the life of the class.
        spawnTable = new int[4500][10];
        zoneData = new int[30][14];
        zoneActors = new Actor[30];
        zoneActorCount = 0;
        zoneActorIndex = 0;
        mapWidth = 0;
        mapHeight = 0;
        mapLayers = 0;
        collisionCount = 0;
        collisionIndex = 0;
        fontCols = new byte[1280];
        textDirty = true;
        textStyles = new byte[10];
        msgBuffer = new byte[40];
        textData = null;
        textId = -1;
        textOffset = 0;
        textLength = 0;
        loadedSprites = new Sprite[60];
        loadedSpriteCount = 0;
        actorPool = new Actor[200];
        actorPoolSize = 0;
        labels = new String[]{
                "t0", "m0", "m1", "m2", "m3_0", "m4_0", "m5_0", "m6_0", "m7_0", "m8_0", "m8_1", "m8_2", "m8_3", "m8_4", "m8_5", "m8_6", "m9_0", "m10",
                "m11", "m12", "m13", "m14_0", "m14_1", "m15", "m16_1", "m16_2", "m17"
        };
        scriptTable = new int[][][]{{{3, 1, 0, 14, -1, 2}, {3, 1, 1, 0, -1, 2}, {4, 0, 14, 120, 134, -1}, {6, 1, 3}},
                {{0, 4, 3}, {0, 2, 2}, {2, 2, 1, 0, 0, 10}, {1, 2, 0}, {6, 1, 3}}, {{8, 17}, {3, 1, 2, 20, -1, 2}},
                {{3, 21, 1, 3, -1, 2}, {18, 15}, {3, 26, 0, 1, -1, 2}, {3, 26, 1, 2, -1, 2}, {3, 26, 2, 4, -1, 2},
                {3, 26, 3, 5, -1, 2}, {3, 26, 4, 6, -1, 2}, {3, 26, 5, 7, -1, 2}, {3, 26, 6, 8, -1, 2},
                {3, 26, 7, 9, -1, 2}, {18, 12}, {0, 1, 0}, {0, 0, 1}, {0, 3, 4}, {0, 5, 5}, {0, 6, 6},
                {2, 2, 1, 0, 1, 2}, {2, 2, 1, 0, 2, 2}, {2, 2, 2, 1, -1, -1}, {3, 3, 0, 15, 0, 2},
                {3, 21, 0, 16, -1, 2}, {3, 21, 2, 22, -1, 2}, {3, 21, 3, 17, -1, 2}, {3, 21, 4, 35, 0, 2},
                {3, 21, 5, 34, -1, 2}, {3, 22, 0, 21, -1, 2}, {3, 22, 1, 33, -1, 2}, {3, 8, 0, 24, 0, 2},
                {3, 8, 1, 25, -1, 2}, {3, 8, 2, 26, -1, 2}, {3, 8, 3, 27, -1, 2}, {3, 8, 4, 28, -1, 2},
                {3, 8, 5, 29, -1, 2}, {3, 8, 6, 30, -1, 2}, {14, 11}, {18, 3}, {14, 12}, {14, 13}, {14, 14}, {6, 3, 0}},
                {{8, 10}, {3, 3, 0, 15, 0, 2}, {3, 26, 1, 2, -1, 2}, {14, 12}, {18, 15}, {18, 6}},
                {{3, -1, -1, 15, -1, -1}, {3, -1, -1, 2, -1, -1}, {5, -1, -1, 5, -1, -1}},
                {{8, 5}, {11, -1, -1}, {12, -1, -1}, {13, 20, -1}, {18, 14}, {18, 10}, {18, 9}, {18, 4}},
                {{0, 8, 7}, {18, 1}, {18, 11}, {18, 16}, {18, 2}, {18, 15}, {18, 5}},
                {{13, 20, -1}, {18, 14}, {18, 10}, {18, 9}, {18, 4}}, {{18, 1}, {18, 16}, {18, 2}, {18, 5}},
                {{3, -1, -1, 18, -1, -1}},
                {{4, 1, 16, 0, 0, -1}, {4, 2, 16, 0, 0, -1}, {4, 5, 16, 0, 0, -1}, {4, 7, 16, 0, 0, -1},
                {4, 10, 16, 0, 0, -1}, {4, 6, 16, 0, 0, -1}, {4, 4, 3, 0, 0, -1}, {4, 11, 3, 0, 0, -1},
                {4, 18, 3, 0, 0, -1}, {4, 19, 3, 0, 0, -1}, {4, 9, 3, 0, 0, -1}, {4, 20, 3, 0, 0, -1},
                {4, 21, 3, 0, 0, -1}, {4, 22, 3, 0, 0, -1}, {4, 12, 16, 0, 0, -1}, {4, 15, 16, 0, 0, -1},
                {4, 13, 25, 0, 0, -1}, {4, 14, 16, 0, 0, -1}, {4, 16, 7, 0, 0, -1}, {4, 23, 6, 0, 0, -1},
                {4, 24, 8, 0, 0, -1}, {4, 27, 1, 0, 0, -1}, {4, 28, 1, 0, 0, -1}, {4, 29, 1, 0, 0, -1}},
                {{5, 24, 0, 5, 1, 0}}, {{5, 24, 1, 0, 1, 15}, {5, 24, 2, 1, 1, 15}, {5, 24, 3, 2, 1, 15}},
                {{5, 24, 5, 4, 1, 15}, {5, 24, 6, 6, 1, 0}, {5, 24, 8, 8, 1, 7}, {5, 24, 8, 9, 1, 15},
                {5, 24, 7, 7, 1, 0}, {5, 25, 1, 11, 0, 0}, {5, 25, 2, 12, 0, 0}, {5, 25, 3, 13, 0, 7},
                {5, 25, 5, 15, 0, 15}, {5, 25, 6, 16, 0, 15}, {5, 25, 7, 17, 0, 0}, {5, 25, 8, 18, 0, 7},
                {5, 25, 10, 20, 0, 7}, {5, 25, 11, 21, 0, 7}, {5, 25, 12, 22, 0, 15}}, new int[0][],
                {{0, 1, 0}, {0, 0, 1}}, {{3, -1, -1, 14, -1, -1}, {4, 0, -1, -1, -1, -1}}};
        scriptEnabled = true;
        scriptIdle = true;
        scriptStep = 0;
        // screenIds, screenLayouts, leftSoftKeys and rightSoftKeys are parallel tables of 16
        // entries each, read with the same screen index. Adding or removing a screen means editing
        // all four at the same position.
        screenIds = new int[]{0, 1, 2, 3, 3, 14, 2, 4, 8, 5, 10, 3, 3, 12, 2, 18};
        screenLayouts = new int[]{1, 0, 6, 5, 5, 2, 6, 5, 2, 3, 8, 5, 5, 1, 6, 4};
        // -1 marks a screen with no label on that soft key.
        leftSoftKeys = new int[]{-1, -1, 4, 3, 3, -1, 4, 4, 1, 2, -1, 3, 3, -1, 4, 3};
        rightSoftKeys = new int[]{-1, -1, 5, 4, 4, 1, 5, -1, 1, 2, -1, 4, 4, -1, 5, -1};
        pausableScreens = new int[]{1, 3, 4, 10, 12, 15};
        // One row per screen, 16 rows, in the same order as screenIds. Rows have different
        // lengths, so never assume a fixed width.
        menuItems = new int[][]{{0, -1, -1, 2, 9, 96, 28, 3, 4, 5, 6, 1, -1}, {0, -1, -1, 7, 46, 79, 3, 4, 8, 6, 1, 0},
                {0, 6, 12, 10, 11, 1, 0}, {0, 6, 12, 10, 11, 1, 0}, {0, 8, 12, 10, 11, 1, 0},
                {0, -1, 13, 10, 11, 1, -1}, {0, 16, 12, 10, 11, 1, 0}, {0, 3, -1, 77, 75, 18, 16, 1, 0},
                {0, 25, -1, 26, 27, 1, -1}, {0, 28, -1, 29, 30, 31, 32, 34, 35, 36, 37, 40, 41, 42, 1, 0},
                {0, -1, -1, 48, 49, 50, 51, 52, 1, 0}, {0, 42, 44, 10, 11, 1, -1}, {0, 42, 45, 10, 11, 1, -1},
                {0, 63, -1, 64, 66, 68, 69, 70, 71, 73, 1, 0}, {0, 2, 86, 10, 11, 1, 0}, {0, 3, -1, 77, 75, 18, 1, 0}};
        int[][] legacyBoxes = {{1, 3, 1, 2, 134, 12}, {0, 1, 0, 1, 134, 8}};
        menuAnimating = false;
        menuAnimTimer = 0;
        menuHistory = new byte[10];
        menuSelection = -1;
        menuFirstVisible = 0;
        menuEntries = null;
        menuEntryCount = 0;
        menuScroll = 0;
        menuScrollTarget = 0;
        fixedTable = new byte[1];
        vibrateOn = false;
        vibrating = false;
        lastAudioTime = -1L;
        currentSoundId = -1;
        hintsOn = true;
        lastVibrateTime = 0L;
        soundData = new byte[30][];
        soundParams = new short[30][];
        lineStarts = new int[100];
        lineEnds = new int[100];
        lineFlags = new byte[100];
        popupX = new int[10];
        popupY = new int[10];
        popupWidth = new int[10];
        popupHeight = new int[10];
        popupType = new byte[10];
        popupAnchor = new byte[10];
        popupStyle = new byte[10];
        popupTimers = new int[10];
        popupColors = new int[4];
        activePopup = -1;
        numberDigits = new byte[10];
        // ASCII '0'-'9' followed by 'a'-'f'
        hexDigits = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        checksum = 0;
        checksumSeed = 0;
        checksumLength = 0;
        shortBuffer = new byte[2];
        saveData = new long[230];
        // Only the low 32 bits of the clock survive the cast, so the seed can be negative.
        randomSeed = (int) System.currentTimeMillis();
        tempInts = new int[4];
        intBuffer = new byte[4];
        clipRect = new int[4];
        palette = null;
    }

    /**
     * The singleton canvas. initGame runs before the key maps are built, so it must not look up
     * byteMapA or byteMapB.
     */
    GameCanvas(Object midletObj, Object displayObj) {
        super();
        this.err  = -1;
        this.ready = true;
        midlet = (MIDlet) midletObj;
        display = (Display) displayObj;
        this.initGame();
        byteMapB = new Hashtable();
        byteMapA = new Hashtable();
        // byteMapA maps the standard MIDP key codes '0'-'9' (48-57), '#' (35) and '*' (42), plus
        // -6 and -7, to internal key ids.
        byteMapA.put(new Integer(48), new Integer(6));
        byteMapA.put(new Integer(49), new Integer(7));
        byteMapA.put(new Integer(50), new Integer(1));
        byteMapA.put(new Integer(51), new Integer(9));
        byteMapA.put(new Integer(52), new Integer(3));
        byteMapA.put(new Integer(53), new Integer(5));
        byteMapA.put(new Integer(54), new Integer(4));
        byteMapA.put(new Integer(55), new Integer(13));
        byteMapA.put(new Integer(56), new Integer(2));
        byteMapA.put(new Integer(57), new Integer(15));
        byteMapA.put(new Integer(35), new Integer(17));
        byteMapA.put(new Integer(42), new Integer(16));
        byteMapA.put(new Integer(-6), new Integer(18));
        byteMapA.put(new Integer(-7), new Integer(19));
        // byteMapB holds the negative codes -1 to -5 and keeps each code's own magnitude as its
        // id.
        byteMapB.put(new Integer(-5), new Integer(5));
        byteMapB.put(new Integer(-1), new Integer(1));
        byteMapB.put(new Integer(-2), new Integer(2));
        byteMapB.put(new Integer(-3), new Integer(3));
        byteMapB.put(new Integer(-4), new Integer(4));
        // frameLength and frameStamp start at the same instant, so the first measured frame
        // interval is zero rather than the time since boot.
        frameLength = System.currentTimeMillis();
        this.frameStamp = frameLength;
        // instance must be set before ScreenAdapter.init, which is handed it.
        instance = this;
        // every other character of the version string is a digit ("1.2.3")
        String version = ((MIDlet) GloftSPAW.app).getAppProperty("MIDlet-Version");
        // This reads the characters at positions 0, 2, 4 and keeps at most three, e.g. "1.2.3"
        // gives statValues {1, 2, 3}. Each version component must be a single digit for this to
        // hold.
        for (int i = 0; i < version.length(); i += 2) {
            if (i >> 1 < statValues.length) statValues[i >> 1] = version.charAt(i) - 48;
        }
        paused2 = false;
        String blood = ((MIDlet) GloftSPAW.app).getAppProperty("Has_Blood");
        // paused2 becomes true only when Has_Blood is present and equals "0" after trimming. An
        // absent property leaves it false.
        if (blood != null) paused2 = blood.trim().equals("0");
        ScreenAdapter.init(GloftSPAW.app, instance, 240, 268);
    }

    /**
     * Starting a log also rewinds it, so entries from an earlier log are overwritten from slot 0.
     */
    public static void startKeyLog() {
        keyLogging = true;
        menuIndex  = 0;
    }

    public static void stopKeyLog() {
        keyLogging = false;
    }

    /**
     * This rewinds the count without changing whether logging is on.
     */
    public static void clearKeyLog() {
        menuIndex = 0;
    }

    /**
     * There is no bounds check: index must be below both getKeyLogCount() and 5. Slots at or past
     * the count still hold values from an earlier log.
     */
    public static int getKeyLogEntry(int index) {
        return cache[index];
    }

    public static int getKeyLogCount() {
        return menuIndex;
    }

    /**
     * Presses are dropped while a dialog is up (dialogState > 0) or while helpCount is 3.
     */
    protected final void keyPressed(int keyCode) {
        if (dialogState > 0) return;
        if (helpCount == 3) return;
        // keyCodeToBit must return 0-31. Java masks an int shift count to its low five bits, so a
        // larger value would set the wrong bit rather than fail.
        int bit = 1 << keyCodeToBit(keyCode);
        // keyState latches the press. longPressKeys marks the key as held until keyReleased clears
        // the same bit.
        keyState |= bit;
        longPressKeys |= bit;
        lastKeyCode  = keyCode;
        if (GameCanvas.absValue(keyCode) == -7) selectedIndex |= 0x80000;
    }

    /**
     * Unlike keyPressed, this does not check helpCount. A key pressed before helpCount reached 3
     * still has its held bit cleared when released.
     */
    protected final void keyReleased(int keyCode) {
        if (dialogState > 0) return;
        int bit = 1 << keyCodeToBit(keyCode);
        cameraY3   |= bit;
        longPressKeys &= ~bit;
        // Logging records one mask per release, in release order. Keys with no case are logged as
        // 0, so they still take a slot.
        if (keyLogging) {
            int code = keyCode;
            if (keyCode < 0) code = -code;
            int mask;
            switch (code) {
                default: mask = 0;      break;
                case -7: mask = 524288; break;
                case -6: mask = 262144; break;
                case -5: mask = 32;     break;
                case  1: mask = 2;      break;
                case  2: mask = 4;      break;
                case  3: mask = 8;      break;
                case  4: mask = 16;     break;
                case 35: mask = 131072; break;
                case 42: mask = 65536;  break;
                case 48: mask = 64;     break;
                case 49: mask = 128;    break;
                case 50: mask = 256;    break;
                case 51: mask = 512;    break;
                case 52: mask = 1024;   break;
                case 53: mask = 2048;   break;
                case 54: mask = 4096;   break;
                case 55: mask = 8192;   break;
                case 56: mask = 16384;  break;
                case 57: mask = 32768;  break;
            }
            int tableMask = mask;
            // Once all five slots are used, further releases are dropped rather than overwriting
            // older entries.
            if (menuIndex < cache.length) {
                cache[menuIndex] = tableMask;
                ++menuIndex;
            }
        }
        if (GameCanvas.absValue(keyCode) == -7) selectedIndex &= ~0x80000;
    }

    /**
     * Repeats are swallowed during a dialog, the same as presses and releases. Otherwise the
     * default Canvas handling runs.
     */
    protected final void keyRepeated(int keyCode) {
        if (dialogState > 0) return;
        super.keyRepeated(keyCode);
    }

    /**
     * This switches the dialog state and zeroes the frame counter, the key masks, the repeat timer
     * and selectedIndex, then clears key states. The order means nothing pressed before the call
     * is read as input in the new state.
     */
    static void resetDialog(int state) {
        dialogState = state;
        frameCounter1 = 0; pressedKeyMask = 0; releasedKeyMask = 0; heldKeyMask = 0; keyRepeatTimer = 0;
        selectedIndex = 0;
        clearKeyStates();
    }

    /**
     * paused starts true. disableFlag is the only setter shown here, and it only ever turns it
     * off.
     */
    static boolean isEnabled() { return paused; }

    static void disableFlag() { paused = false; }
}
