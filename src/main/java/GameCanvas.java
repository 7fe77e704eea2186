import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The whole game. Almost every field is static, so all game state is shared by
 * every GameCanvas object and lives as long as the class is loaded. Only lastPaintTime,
 * doubleBuffer and doubleBufferGraphics belong to an instance.
 */
public final class GameCanvas extends Canvas
        implements Runnable {

    private static GameCanvas instance;
    private static long startTime;
    static long currentTime;
    private static int[] keyCodes;
    static int halfWidth;
    static int halfHeight;
    static int keyState;
    private static long lastKeyTime;
    private static int keyPressedMask;
    private static int keyReleasedMask;
    private static boolean paused;
    private static int[] keyBuffer;
    private static int keyLogCount;
    private static boolean vibrationEnabled;
    private static long pauseTime;
    public static int gameState;
    private static int previousState;
    public static int nextState;
    private static boolean stateChanged;
    static int frameCounter;
    static int stateTimer;
    private static boolean running;
    private static boolean exitRequested;
    private static int loadingStep;
    private static boolean loadingDone;
    private static Graphics screenGraphics;
    private static int flashSlot;
    static int cameraTargetY;
    private static boolean cameraLocked;
    private static int cameraSpeed;
    private static boolean shakeActive;
    static Actor[] actors;
    static Actor[] enemies;
    private static int pendingSpawn;
    private static boolean playerDead;
    private static boolean bossActive;
    private static int score;
    private static int highScore;
    private static int menuItemCount;
    private static int menuTop;
    private static Actor[] projectiles;
    private static int projectileCount;
    private static int enemyCount;
    static Actor player;
    private static int playerHealth;
    private static boolean invincible;
    private static int invincibleTimer;
    private static int lives;
    private static Sprite fontSprite;
    private static boolean dialogOpen;
    private static int dialogIndex;
    private static boolean dialogFinished;
    private static boolean tutorialShown;
    private static int tutorialStep;
    private static boolean hintVisible;
    private static int hintTimer;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapCols;
    private static int viewCols;
    private static int viewRows;
    private static int tileSize;
    private static int[] layerOffsetsX;
    private static int[] layerOffsetsY;
    private static int scrollX;
    private static int scrollY;
    private static int scrollLimitX;
    private static int scrollLimitY;
    private static int worldLeft;
    private static int worldTop;
    private static int worldRight;
    private static int worldBottom;
    private static int[] spawnPoints;
    private static int spawnCount;
    private static boolean spawnEnabled;
    private static int waveIndex;
    private static int waveTimer;
    private static int waveSize;
    static boolean levelComplete;
    private static boolean levelFailed;
    private static boolean bonusActive;
    private static int bonusTimer;
    private static int[] itemIds;
    private static int activeItemCount;
    private static int[] effectX;
    private static int[] effectY;
    private static short[][] animDurations;
    private static short[][][] frameModules;
    private static short[][][] frameRects;
    private static int[] animTimers;
    private static int[][] collisionBoxes;
    private static int currentAnim;
    private static int currentFrame;
    private static int levelCount;
    private static int unlockedLevels;
    private static boolean levelLoaded;
    private static int loadProgress;
    private static int loadTotal;
    private static boolean resourcesReady;
    private static int textLine;
    private static int textLineCount;
    private static int textSpeed;
    private static byte[] textBuffer;
    private static short[] textOffsets;
    private static byte[] textLengths;
    private static int textCursor;
    private static int textTimer;
    static int languageId;
    private static int textLineGap;
    private static int fontSpacing;
    private static int chargeMode;
    static int popupState;
    private static int popupTimer;
    private static int messageId;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    static int messageColor;
    private static int fadeLevel;
    private static int fadeDirection;
    private static int fadeColor;
    static short[][] collisionMap;
    static Sprite backgroundSprite;
    private static int[] backgroundColors;
    static Sprite[] playerSprites;
    static Sprite[] enemySprites;
    static Sprite[] bossSprites;
    static Sprite[] tileSprites;
    private static Sprite[] uiSprites;
    static Sprite[] iconSprites;
    static Sprite[] numberSprites;
    static Sprite[] titleSprites;
    static Sprite[] menuSprites;
    private static Sprite[] cursorSprites;
    static Sprite[] explosionSprites;
    static Sprite[] particleSprites;
    static Sprite[] portraitSprites;
    private static Sprite[] arrowSprites;
    static Sprite[] decorSprites;
    static int[][] spriteOffsets;
    private static Sprite[] buttonSprites;
    static Sprite shadowSprite;
    private static Sprite[] panelSprites;
    private static Sprite[] frameSprites;
    private static short[][][] spriteModules;
    static short[][] spriteFrames;
    private static byte[] spriteFlags;
    static byte[] actorTypes;
    private static byte[] levelHeader;
    private static int[][] objectPositions;
    static int objectCount;
    private static int objectIndex;
    static int triggerCount;
    private static int triggerIndex;
    private static int[][][] pathPoints;
    private static int pathCount;
    static byte[] actorStates;
    private static byte[] actorDirections;
    private static int[] actorTimers;
    static int playerSpriteCount;
    static Sprite[] playerFrames;
    static int enemySpriteCount;
    private static int enemyFrameIndex;
    static Sprite[] enemyFrames;
    static int bossSpriteCount;
    static Sprite[] bossFrames;
    static int effectSpriteCount;
    static Sprite[] effectFrames;
    private static int iconCount;
    private static Sprite[] iconFrames;
    private static int buttonCount;
    private static Sprite[] buttonFrames;
    private static int selectedButton;
    static boolean touchEnabled;
    private static int touchX;
    private static int touchY;
    private static int dragStartX;
    private static int dragStartY;
    static int savedCharge;
    private static int pointerPressX;
    static int chargeLevel;
    private static int pointerPressY;
    private static int dragDistance;
    static int softKeyLeft;
    static int softKeyRight;
    private static Sprite softKeySprite;
    static int softKeyHeight;
    private static int timeLimit;
    private static int timeLeft;
    private static int timeBonus;
    private static int comboCount;
    private static int comboTimer;
    private static int maxCombo;
    private static int killCount;
    private static int shotCount;
    private static int[] rankThresholds;
    private static int rank;
    private static int stars;
    private static int medalCount;
    static int totalScore;
    private static int displayedScore;
    private static int scoreStep;
    private static int bonusScore;
    private static short[] paletteRed;
    private static short[] paletteGreen;
    private static short[] paletteBlue;
    private static boolean paletteDirty;
    private static short[][] palettes;
    private static byte[][] stringTable;
    private static byte[] imageBuffer;
    private static int imageCount;
    private static short[][] imageSizes;
    private static Sprite loadingSprite;
    private static int loadingFrame;
    private static int loadingX;
    private static int loadingY;
    private static int[] shakeOffsets;
    private static int shakeTimer;
    private static int shakePower;
    static int difficulty;
    private static int[][] difficultyTable;
    private static int musicVolume;
    private static int soundVolume;
    private static int currentMusic;
    private static int pendingMusic;
    private static int currentSound;
    private static int soundPriority;
    private static int musicLoops;
    private static int musicTimer;
    private static int[] saveSlots;
    private static byte[] recordBuffer;
    private static long[] bestTimes;
    private static int playTime;
    static int continueCount;
    private static int achievementCount;
    private static int achievementIndex;
    static Sprite achievementSprite;
    private static boolean achievementShown;
    private static int achievementTimer;
    private static boolean shopOpen;
    private static int shopIndex;
    private static int shopScroll;
    private static int shopItemCount;
    private static boolean shopConfirm;
    private static int[][] parallaxSpeeds;
    private static Sprite[] parallaxSprites;
    private static int parallaxCount;
    private static int parallaxOffset;
    private static byte[] tileTypes;
    private static byte[] tileSolids;
    private static byte[] tileDamage;
    private static byte[] tileFriction;
    private static byte[] tileSounds;
    private static int tileTypeCount;
    private static int tileSetIndex;
    private static byte[] effectTypes;
    private static byte[][] effectSequences;
    private static byte[][] effectTimings;
    private static short[][] effectOffsets;
    private static byte[][] effectColors;
    private static byte[][] effectLayers;
    private static int[][] effectPositions;
    private static byte[] effectActive;
    private static int effectCount;
    private static int[] effectLifetimes;
    static int bulletSpeed;
    static int gravity;
    static int jumpPower;
    private static int maxFallSpeed;
    private static int walkSpeed;
    private static short[][] enemyParams;
    private static short[] enemyHealth;
    private static byte[] enemyDamage;
    private static byte[] enemySpeed;
    private static byte[] enemyScore;
    private static byte[] enemyBehavior;
    private static byte[] enemyRange;
    private static byte[] enemyDrops;
    private static int enemyTypeCount;
    private static boolean enemiesFrozen;
    private static byte[] weaponDamage;
    private static byte[] weaponRate;
    private static int weaponIndex;
    private static byte[] weaponAmmo;
    private static int ammo;
    static boolean cheatsEnabled;
    static boolean debugMode;
    private static int reloadTimer;
    static int fireCooldown;
    private static Sprite crosshairSprite;
    private static int crosshairX;
    private static int crosshairY;
    static int aimAngle;
    private static short[] sinTable;
    private static short[] cosTable;
    static short[][][] actorHitboxes;
    static short[][] actorAttributes;
    static short[][] actorSpeeds;
    static short[][][] bossPatterns;
    static short[][] bossAttributes;
    private static short[][] bossPhases;
    static short[][] itemAttributes;
    static short[][][] dialogScripts;
    private static short[][] dialogPortraits;
    private static short[][] dialogChoices;
    private static int dialogLine;
    private static Image bufferImage;
    private static int[] bufferRgb;
    static int[] rgbData;
    private static Image mapImage;
    private static Graphics mapGraphics;
    private static long[] eventTimes;
    private static int enemyShotCount;
    private static byte[] eventTypes;
    private static int eventIndex;
    private static short[] eventParams;
    private static int questIndex;
    private static Actor[] npcs;
    private static int npcCount;
    private static Sprite[] npcSprites;
    private static int npcTalking;
    private static short[] npcDialogs;
    private static boolean[] npcVisited;
    private static short[] npcPositions;
    private static int[] particleX;
    private static byte[] particleLife;
    private static int[] particleY;
    private static int[] particleSpeedX;
    private static int[] particleSpeedY;
    private static int[] particleColor;
    private static int[] particleSize;
    static String[] texts;
    private static int[][][] animationTables;
    private static int particleCount;
    private static int particleIndex;
    private static int weatherType;
    private static int weatherTimer;
    private static int weatherIntensity;
    private static boolean raining;
    private static boolean snowing;
    private static int[][] weatherDrops;
    private static int dropCount;
    private static int[] starX;
    private static int[] starY;
    private static int[] starSpeed;
    private static int[] starColor;
    private static int[] starSize;
    private static int[][] routeTable;
    private static int routeIndex;
    private static int routeLength;
    private static int navStartY;
    private static int targetY;
    private static int targetIndex;
    private static boolean targetLocked;
    private static int lockTimer;
    private static byte[] mapBuffer;
    private static int mapBufferSize;
    private static int[] imagePixels;
    private static Image tempImage;
    private static int tempImageWidth;
    private static int[] tempPixels;
    private static int tempImageHeight;
    private static int resourceIndex;
    private static int resourceCount;
    private static int[] resourceOffsets;
    private static int resourceSize;
    private static int resourcePosition;
    private static InputStream resourceStream;
    private static boolean resourceOpen;
    private static byte[] magicBytes;
    private static boolean saveLoaded;
    private static boolean saveDirty;
    private static byte[] saveBuffer;
    private static byte[] optionsBuffer;
    private static long[] recordTimes;
    private static long lastSaveTime;
    private static boolean[][] levelUnlocked;
    private static byte[][] levelStars;
    private static int chapterIndex;
    private static boolean chapterUnlocked;
    private static int chapterCount;
    private static int chapterLevel;
    private static boolean autoSave;
    private static long sessionStart;
    private static short[][] inventoryCounts;
    private static int inventoryIndex;
    private static int inventoryScroll;
    private static int inventorySize;
    private static byte equippedWeapon;
    private static byte equippedArmor;
    private static byte equippedItem;
    private static int upgradeIndex;
    private static int[] upgradeCosts;
    private static int[] upgradeLevels;
    private static byte[] upgradeMax;
    private static int upgradeCount;
    private static int[] statBase;
    private static int[] statBonus;
    private static int[] statCurrent;
    private static int[] statMax;
    private static byte[] skillLevels;
    private static byte[] skillCooldowns;
    private static byte[] skillCosts;
    private static byte activeSkill;
    private static int[] skillTimers;
    private static int[] skillTargets;
    private static int skillCount;
    private static byte[] buffTypes;
    private static byte[] buffTimers;
    private static int buffCount;
    private static int buffIndex;
    private static int debuffCount;
    private static byte[] debuffTypes;
    private static int gold;
    private static int gems;
    private static int experience;
    private static int playerLevel;
    private static long[] frameTimes;
    private static int frameTimeIndex;
    static int[] keyMap;
    private static byte[] keyFlags;
    private static int[] keyHoldTimes;
    private static short[] keyRepeatDelays;
    private static Graphics canvasGraphics = null;
    static boolean repaintNeeded;
    private static int repaintCount;
    private static long lastFrameTime;
    private static Display display;
    private static boolean displayReady;
    private static MIDlet midlet;
    /**
     * If this is the pause per frame, 40 ms allows at most 1000 / 40 = 25 frames per second before
     * drawing and update time are counted. A larger value lowers that ceiling.
     */
    private static int frameDelayMs = 40;
    private long lastPaintTime;
    private Image doubleBuffer = null;
    private Graphics doubleBufferGraphics = null;
    private static int fps;
    private static long fpsTime;
    private static int fpsFrames;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int translateX;
    private static int translateY;
    /**
     * Negative, so it can never equal one of the Font style constants, which are all zero or
     * positive bit flags. The first style compared against it will always differ.
     */
    private static int lastFontStyle = -9999;
    private static Hashtable keypadBitMap;
    private static Hashtable dpadBitMap;
    private static int tableSize = 256;
    private static Random random;
    private static int bufferWidth = 256;
    private static byte[][] resourceCache;
    private static byte[] readBuffer;
    private static int readPosition;
    private static long lastUpdateTime;
    private static long accumulatedTime;
    private static int soundLength;
    private static short[] soundOffsets;

    static long                 gameClock;
    private static int[]        versionDigits;
    private static int[]        keyLog;
    private static boolean      keyLogging;
    private static boolean      noBlood;
    public static int           lastKey;
    private static int          pauseTimer;
    public static int           lastKeyCode;
    private static boolean      pauseRequested;
    static int                  nextGameState;
    private static boolean      tapMissed;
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
    private static boolean      fontLoaded;
    private static int          playerLives;
    private static int          playerTargetId;
    private static boolean      saveEnabled;
    private static int          bossTimer;
    private static boolean      levelCleared;
    private static int[]        scoreDigits;
    private static int[]        bestScores;
    private static int          scoreValue;
    private static int          lastComboType;
    private static int          hitCount;
    private static int[]        levelStats;
    private static int          statIndex;
    private static boolean      statsShown;
    private static int          highlightRow;
    private static int          highlightCol;
    private static int          highlightItem;
    private static boolean      dialogClosing;
    private static boolean      dialogAutoClose;
    private static int          dialogTimer;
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
    private static int          fadeStep;
    private static int          fadeTimer;
    static int                  pendingSound;
    private static int          idleTimeout;
    private static int          idleTimer;
    private static int[]        soundQueue;
    private static int          lastSoundId;
    private static int[][][]    animFramesTableInts;
    static byte[]               playerStats;
    private static byte[]       inventory;
    private static int          enemySpawnIndex;
    static int                  type5ActorCount;
    static Actor[]              bullets;
    static Actor[]              items;
    private static Actor[]      effects;
    private static Actor[]      particles;
    static int                  cameraMinX;
    static int                  cameraMaxX;
    static int                  cameraMaxY;
    private static Actor        cameraFocus;
    static int                  worldWidth;
    private static int          scrollSpeed;
    private static int          layerCount;
    private static int[]        layerOffsets;
    private static int          tilesetId;
    private static int          tileColumns;
    private static int          tileRows;
    static int                  mapId;
    private static Actor        selectedActor;
    private static int          targetActorId;
    private static int[]        targetRect;
    private static int          doorId;
    private static int          debugFlags;
    private static int          warpX;
    private static int          warpY;
    private static boolean      warpPending;
    private static int          zoneId;
    private static int          previousZoneId;
    private static boolean      zoneChanged;
    private static Object[][] mapCells;
    private static int          zoneActorCount;
    private static int          zoneActorIndex;
    static int                  mapLayersIntValue;
    private static int          collisionCount;
    private static int          collisionIndex;
    private static boolean      textDirty;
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
    private static int[]        firstRowElements;
    private static int[]        pausableScreens;
    private static int[][]      menuItems;
    private static boolean      menuAnimating;
    private static int          menuAnimTimer;
    private static int          menuFirstVisible;
    private static int[]        menuEntries;
    private static int          menuEntryCount;
    private static int          menuScrollTarget;
    private static final byte[] fixedTable;
    private static boolean      vibrateOn;
    private static boolean      vibrating;
    private static long         lastAudioTime;
    private static int          currentSoundId;
    private static boolean      vibrationOn;
    private static long         lastVibrateTime;
    private static byte[][]     soundData;
    private static short[][]    soundParams;
    private static int[]        lineEnds;
    private static int[]        popupTimers;
    private static int[]        popupColors;
    private static int          activePopup;
    private static byte[]       hexDigits;
    private static int          checksum;
    private static int          checksumSeed;
    private static int          checksumLength;
    private static byte[]       shortBuffer;
    private static long[]       saveData;
    private static int          randomSeed;
    private static byte[]       intBufferBytes;
    private static int[]        clipRect;
    private static short[]      palette;

    static {
        versionDigits = new int[3];
        paused = true;
        keyLog = new int[5];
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
        tapMissed = false;
        softKeysVisible = false;
        menuStack = new short[10];
        menuStackSize = 0;
        redrawAll = false;
        // These are the same bit masks keyReleased writes into the key log ('*', '1', '3', '7',
        // '9'). Its five entries match the five slots of keyLog, so a full log can hold exactly one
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
        textLineGap = 0;
        fontLoaded = false;
        playerLives = 0;
        player = null;
        playerTargetId = -1;
        playerDead = false;
        difficulty = 2;
        bossActive = false;
        saveEnabled = false;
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
        sidePanel = new int[8];
        topPanel = new int[4];
        GameCanvas.topPanel[3] = -1;
        dialogSpeaker = -1;
        textLineStarts = new int[20];
        // each entry pairs a keypad digit bit with the matching d-pad bit
        directionKeyMasks = new int[]{258, 16388, 1032, 4112, 258};
        currentDirection = -1;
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
        animFramesTableInts = null;
        playerStats = new byte[7];
        inventory = new byte[20];
        paintQueue = new int[50];
        pendingSpawn = 0;
        drawQueue = new Actor[110];
        enemyCount = 0;
        enemySpawnIndex = 0;
        enemyShots = new Actor[40];
        type5ActorCount = 0;
        type0Queue = new Actor[15];
        activeItemCount = 0;
        bonusQueue = new Actor[20];
        effectCount = 0;
        actorList = new Actor[20];
        particleCount = 0;
        backdrops = new Actor[60];
        triggerCount = 0;
        cameraPosX = 0;
        flashSlot = -1;
        cameraPosY = 0;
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
        navStartY = -1;
        targetY = -1;
        targetActorId = -1;
        targetRect = new int[4];
        doorId = -1;
        debugFlags = 0;
        warpX = 0;
        warpY = 0;
        warpPending = false;
        zoneId = -1;
        previousZoneId = -1;
        zoneChanged = true;
        mapCells = null;
        // 4500 x 10 ints are allocated when the class loads, before any map exists. That is about
        // 180 KB of heap held for the life of the class.
        particleSlots = new int[4500][10];
        emitterTable = new int[30][14];
        emitterOwners = new Actor[30];
        zoneActorCount = 0;
        zoneActorIndex = 0;
        mapWidth = 0;
        mapHeight = 0;
        mapLayersIntValue = 0;
        collisionCount = 0;
        collisionIndex = 0;
        doneFlags = new byte[1280];
        textDirty = true;
        clearedObjectBits = new byte[10];
        wallStates = new byte[40];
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
        // screenIds, firstRowElements, titleElements and bodyElements are parallel tables of 16
        // entries each, read with the same screen index. Adding or removing a screen means editing
        // all four at the same position.
        screenIds = new int[]{0, 1, 2, 3, 3, 14, 2, 4, 8, 5, 10, 3, 3, 12, 2, 18};
        firstRowElements = new int[]{1, 0, 6, 5, 5, 2, 6, 5, 2, 3, 8, 5, 5, 1, 6, 4};
        // -1 marks a screen whose layout has no title (titleElements) or body (bodyElements) text element.
        titleElements = new int[]{-1, -1, 4, 3, 3, -1, 4, 4, 1, 2, -1, 3, 3, -1, 4, 3};
        bodyElements = new int[]{-1, -1, 5, 4, 4, 1, 5, -1, 1, 2, -1, 4, 4, -1, 5, -1};
        pausableScreens = new int[]{1, 3, 4, 10, 12, 15};
        // One row per screen, 16 rows, in the same order as screenIds. Rows have different
        // lengths, so never assume a fixed width.
        menuItems = new int[][]{{0, -1, -1, 2, 9, 96, 28, 3, 4, 5, 6, 1, -1}, {0, -1, -1, 7, 46, 79, 3, 4, 8, 6, 1, 0},
                {0, 6, 12, 10, 11, 1, 0}, {0, 6, 12, 10, 11, 1, 0}, {0, 8, 12, 10, 11, 1, 0},
                {0, -1, 13, 10, 11, 1, -1}, {0, 16, 12, 10, 11, 1, 0}, {0, 3, -1, 77, 75, 18, 16, 1, 0},
                {0, 25, -1, 26, 27, 1, -1}, {0, 28, -1, 29, 30, 31, 32, 34, 35, 36, 37, 40, 41, 42, 1, 0},
                {0, -1, -1, 48, 49, 50, 51, 52, 1, 0}, {0, 42, 44, 10, 11, 1, -1}, {0, 42, 45, 10, 11, 1, -1},
                {0, 63, -1, 64, 66, 68, 69, 70, 71, 73, 1, 0}, {0, 2, 86, 10, 11, 1, 0}, {0, 3, -1, 77, 75, 18, 1, 0}};
        // Dialogue speakers (op 171's speaker argument picks the row): the speaker icon (frame
        // 95 + column 0 of sprite 3), the name (entry of text page 5) and the text speed
        // (0 normal, 1 slow, 2 fast, 3 after a wait). Row 0 is the player.
        speakerForms = new int[][] {{0, 0, 0}, {1, 1, 0}};
        menuAnimating = false;
        menuAnimTimer = 0;
        cursorHistory = new byte[10];
        pendingCursor = -1;
        menuFirstVisible = 0;
        menuEntries = null;
        menuEntryCount = 0;
        firstShown = 0;
        menuScrollTarget = 0;
        fixedTable = new byte[1];
        vibrateOn = false;
        vibrating = false;
        lastAudioTime = -1L;
        currentSoundId = -1;
        vibrationOn = true;
        lastVibrateTime = 0L;
        soundData = new byte[30][];
        soundParams = new short[30][];
        lineWidths = new int[100];
        lineEnds = new int[100];
        lineFontIndex = new byte[100];
        pageEnds = new int[10];
        pageFirstLine = new int[10];
        pageHeights = new int[10];
        pageWidths = new int[10];
        pageArgCursors = new byte[10];
        pageFonts = new byte[10];
        pageStyles = new byte[10];
        popupTimers = new int[10];
        popupColors = new int[4];
        activePopup = -1;
        digitBuffer = new byte[10];
        // ASCII '0'-'9' followed by 'a'-'f'
        hexDigits = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        checksum = 0;
        checksumSeed = 0;
        checksumLength = 0;
        shortBuffer = new byte[2];
        saveData = new long[230];
        // Only the low 32 bits of the clock survive the cast, so the seed can be negative.
        randomSeed = (int) System.currentTimeMillis();
        argValues = new int[4];
        intBufferBytes = new byte[4];
        clipRect = new int[8];
        palette = null;
    }

    /**
     * The singleton canvas. initGame runs before the key maps are built, so it must not look up
     * keypadBitMap or dpadBitMap.
     */
    GameCanvas(Object midletObj, Object displayObj) {
        super();
        loopState = -1;
        this.ready = true;
        midlet = (MIDlet) midletObj;
        display = (Display) displayObj;
        this.initGame();
        dpadBitMap = new Hashtable();
        keypadBitMap = new Hashtable();
        // keypadBitMap maps the standard MIDP key codes '0'-'9' (48-57), '#' (35) and '*' (42), plus
        // -6 and -7, to internal key ids.
        keypadBitMap.put(new Integer(48), new Integer(6));
        keypadBitMap.put(new Integer(49), new Integer(7));
        keypadBitMap.put(new Integer(50), new Integer(1));
        keypadBitMap.put(new Integer(51), new Integer(9));
        keypadBitMap.put(new Integer(52), new Integer(3));
        keypadBitMap.put(new Integer(53), new Integer(5));
        keypadBitMap.put(new Integer(54), new Integer(4));
        keypadBitMap.put(new Integer(55), new Integer(13));
        keypadBitMap.put(new Integer(56), new Integer(2));
        keypadBitMap.put(new Integer(57), new Integer(15));
        keypadBitMap.put(new Integer(35), new Integer(17));
        keypadBitMap.put(new Integer(42), new Integer(16));
        keypadBitMap.put(new Integer(-6), new Integer(18));
        keypadBitMap.put(new Integer(-7), new Integer(19));
        // dpadBitMap holds the negative codes -1 to -5 and keeps each code's own magnitude as its
        // id.
        dpadBitMap.put(new Integer(-5), new Integer(5));
        dpadBitMap.put(new Integer(-1), new Integer(1));
        dpadBitMap.put(new Integer(-2), new Integer(2));
        dpadBitMap.put(new Integer(-3), new Integer(3));
        dpadBitMap.put(new Integer(-4), new Integer(4));
        // startMillis and frameStamp start at the same instant, so the first measured frame
        // interval is zero rather than the time since boot.
        startMillis = System.currentTimeMillis();
        this.frameStamp = startMillis;
        // instance must be set before ScreenAdapter.init, which is handed it.
        instance = this;
        // every other character of the version string is a digit ("1.2.3")
        String version = ((MIDlet) GloftSPAW.instance).getAppProperty("MIDlet-Version");
        // This reads the characters at positions 0, 2, 4 and keeps at most three, e.g. "1.2.3"
        // gives versionDigits {1, 2, 3}. Each version component must be a single digit for this to
        // hold.
        for (int i = 0; i < version.length(); i += 2) {
            if (i >> 1 < versionDigits.length) versionDigits[i >> 1] = version.charAt(i) - 48;
        }
        noBlood = false;
        String blood = ((MIDlet) GloftSPAW.instance).getAppProperty("Has_Blood");
        // noBlood becomes true only when Has_Blood is present and equals "0" after trimming. An
        // absent property leaves it false.
        if (blood != null) noBlood = blood.trim().equals("0");
        ScreenAdapter.init(GloftSPAW.instance, instance, 240, 268);
    }

    /**
     * Starting a log also rewinds it, so entries from an earlier log are overwritten from slot 0.
     */
    public static void startKeyLog() {
        keyLogging = true;
        keyLogCount  = 0;
    }

    public static void stopKeyLog() {
        keyLogging = false;
    }

    /**
     * This rewinds the count without changing whether logging is on.
     */
    public static void clearKeyLog() {
        keyLogCount = 0;
    }

    /**
     * There is no bounds check: index must be below both getKeyLogCount() and 5. Slots at or past
     * the count still hold values from an earlier log.
     */
    public static int getKeyLogEntry(int index) {
        return keyLog[index];
    }

    public static int getKeyLogCount() {
        return keyLogCount;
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
        // pressedKeysBuffer latches the press. heldKeysBuffer marks the key as held until keyReleased clears
        // the same bit.
        pressedKeysBuffer |= bit;
        heldKeysBuffer |= bit;
        lastKeyCode  = keyCode;
        if (GameCanvas.absValue(keyCode) == 7) softKeyMask |= 0x80000;
    }

    /**
     * Unlike keyPressed, this does not check helpCount. A key pressed before helpCount reached 3
     * still has its held bit cleared when released.
     */
    protected final void keyReleased(int keyCode) {
        if (dialogState > 0) return;
        int bit = 1 << keyCodeToBit(keyCode);
        releasedKeysBuffer   |= bit;
        heldKeysBuffer &= ~bit;
        // Logging records one mask per release, in release order. Keys with no case are logged as
        // 0, so they still take a slot.
        if (keyLogging) {
            int code = keyCode;
            if (keyCode < 0 && keyCode > -5) code = -code;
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
            // Once all five slots are used, further releases are dropped rather than overwriting
            // older entries.
            if (keyLogCount < keyLog.length) {
                keyLog[keyLogCount] = mask;
                ++keyLogCount;
            }
        }
        if (GameCanvas.absValue(keyCode) == 7) softKeyMask &= ~0x80000;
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
     * and softKeyMask, then clears key states. The order means nothing pressed before the call
     * is read as input in the new state.
     */
    static void resetDialog(int state) {
        dialogState = state;
        dialogFrameCounter = 0; pressedKeyMask = 0; releasedKeyMask = 0; heldKeyMask = 0; keyRepeatTimer = 0;
        softKeyMask = 0;
        clearKeyStates();
    }

    /** paused starts true; pauseGame sets it, resumeGame and clearPaused clear it. */
    static boolean isPaused() { return paused; }

    static void clearPaused() { paused = false; }


	static int longPressKeys;
	private static int selectionIndex;
	private static int selectedSlot;
	private static boolean actionFlag;
	static int subMode;
	private static boolean screenDirty;
	private static short[] stateHistory;
	private static int historyPos;
	private static boolean loaded;
	private static int ammoCount2;
	private static int fadeStep2;
	private static int animStep;
	private static int playerItemCount;
	private static int creditsY;

	private static int cheatCode;
	static Actor[] itemsC;
	static Actor[] walls;

	private static short[][][] mapLayers;
	static int startMode;
	private static Actor[] actorList;
	private static Actor[] backdrops;
	static int cameraPosX;
	static int cameraPosY;
	static int scriptPos;
	static int dispDy;
	static int hudSlot;
	private static int progressSaved;
	static int targetSlot;
	private static int screenId;
	private static int screenLayer;
	private static boolean moreGamesVisited;
	private static int boxPhase;
	private static int frameTop;

	static boolean isKeyHeldRecently(int key, int index) {
		boolean held = false;
		if (selectedSlot == 0) {
			long currentTimeMillis = System.currentTimeMillis();
			// 0x820 covers only bits 5 and 11. A key counts as held when its bit is in frameTop
			// within 300 ms of lastKeyTime.
			if (selectionIndex != 0 && (selectionIndex & 0x820) != 0) {
				for (int bit = 1; bit < 20 && !held; bit++) {
					if ((0x820 & (1 << bit)) != 0) {
						held = ((frameTop & (1 << bit)) != 0) && (currentTimeMillis - lastKeyTime) <= 300;
					}
				}
			}
		}
		return held;
	}
	protected final void pointerPressed(int x, int y) {
		touchX = x;
		touchY = y;
	}

	protected final void pointerReleased(int x, int y) {
		clearKeyStates();
		if (gameState == 4) {
			keysPressed = 0;
			longPressKeys = 0;
			// Rows sit 40 px apart from base. With base 100 and boxPhase 1, a tap hits for y from
			// 140 to 180 and x from 30 to 210. slots needs boxPhase + 1 entries or more.
			int[] slots = new int[getMenuRowCount(screenLayer) + 1];
			int base = getElementY(screenLayer, firstRowElements[screenId]);
			for (int idx = 0; idx < slots.length; idx++) {
				slots[idx] = base + idx * 40;
			}
			if (x <= 210 && x >= 30 && slots[boxPhase + 1] >= y && y >= slots[boxPhase]) {
				tapMissed = false;
				running = false;
			} else {
				tapMissed = true;
				running = false;
				actionFlag = false;
				menuPhase = 1;
			}
			// The miss branch clears actionFlag, so this runs only after a hit while the flag was
			// already set.
			if (actionFlag && !tapMissed) {
				actionFlag = false;
				running = false;
				menuPhase = 3;
			}
		} else if (gameState == 19) {
			DeviceInfo.handleTap(touchX, touchY);
		}

		// -1000 marks no pointer, and -256 marks no key, so the release is sent only once.
		touchX = -1000;
		touchY = -1000;
		keyReleased(lastKeyCode);
		lastKeyCode = -256;
		screenDirty = true;
	}

	private static void resetPointer() {
		touchX = -1000;
		touchY = -1000;
	}

	private void checkPointerFire() {
		// The strict bounds reject the -1000 sentinel. A tap inside 240×248 acts as KEY_NUM5 (53).
		if (touchX > 0 && touchX < 240 && touchY > 0 && touchY < 248) {
			keyPressed(53);
		}
	}

	private static void advanceHistory() {
		// Entries pack state in the low byte and sub-mode in the high byte; 0x0507 gives state 7,
		// sub-mode 5. This pops the entry and steps back, wrapping from 0 to 9.
		gameState = (byte) stateHistory[historyPos] & 0xFF;
		subMode = (byte) (stateHistory[historyPos] >>> 8) & 0xFF;
		if (historyPos > 0) {
			historyPos--;
		} else {
			historyPos = 9;
		}
	}

	static void setState(int newState, int newSub) {
		// Entering sub-mode 5 or 2 of state 7 unfreezes the walls. Leaving either of them for
		// another state-7 sub-mode freezes them again.
		if (newState == 7) {
			if (newSub == 5 || newSub == 2) {
				Actor.unfreeze(walls);
			} else {
				if ((newSub != 5 && subMode == 5) || (newSub != 2 && subMode == 2)) {
					Actor.freeze(walls);
				}
			}
		}
		// History is a ten-entry ring at positions 0 to 9. The position moves first, then the
		// outgoing state is stored there, so advanceHistory can read it back.
		if (historyPos >= 9) {
			historyPos = 0;
		} else {
			historyPos++;
		}
		stateHistory[historyPos] = (short) (gameState | subMode << 8);
		gameState = newState;
		subMode = newSub;
		screenDirty = true;
		// State 7 keeps its frame count across sub-mode changes.
		if (newState != 7) {
			frameCounter = 0;
		}
	}

	static void setSubMode(int param) {
		setState(gameState, param);
	}

	private static void clearScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 268);
	}

	private static void showTitleBackdrop() {
		drawGraphElement(canvasGraphics, 9, 0, 0, 0, true);
		drawGraphElement(canvasGraphics, 9, 3, 0, 0, true);
		sprites[15].drawFrame(backGraphics, 0, 120, 134, 0);
		startBGMusic(5, 1);
	}

	private static void openMainMenu() {
		enterScreen(0, true, -1);
	}

	private static void openMoreGames() {
		AudioChannels.stop();
		loaded = false;
		DeviceInfo.setText("", 0);
		setState(19, 0);
		// Only the first visit sets moreGamesVisited and saves the records.
		if (!moreGamesVisited) {
			moreGamesVisited = true;
			saveRecords();
		}
	}

	static void startGame(int mode) {
		setState(5, 0);
		startMode = mode;
		if (mode == 2) {
			saveEnabled = false;
			startMode = mode = 0;
			// Mode 2 resets the game but keeps progressSaved, then continues as mode 0.
			int savedProgress = progressSaved;
			resetGame();
			progressSaved = savedProgress;
		} else {
			if (mode != 4) {
				saveEnabled = true;
			}
		}
		if (mode == 1) {
			loadSavedGame();
		}
		AudioChannels.stop();
	}

	private static void drawScaled() {
		resetBackClip();
		resetScroll();
		byte scaleX = levelHeader[6];
		byte scaleY = levelHeader[7];
		// The camera is fixed-point with 14 fraction bits, scaled by a percentage: 163840 >> 14 =
		// 10, and at 50 % that gives 5.
		int offsetX = (cameraPosX >> 14) * scaleX / 100;
		int offsetY = (cameraPosY >> 14) * scaleY / 100;
		int savedLayers = layerCount;
		// A non-100 % scale draws only the first layer. The count is restored after drawing.
		if (layerCount > 1 && (scaleX != 100 || scaleY != 100)) {
			layerCount = 1;
		}
		drawScrolled(mapLayers, sprites, offsetX, offsetY);
		layerCount = savedLayers;
		thawAll();
	}

    /**
     * Game state lives in static fields. Positions and the camera are fixed point with 14 fraction
     * bits, and tiles are 16 pixels.
     */


    static long frameTime;

    static int pressedKeys;

    static int heldKeys;

    static int releasedKeys;

    private static boolean suspended;

    private static int[] keyRepeat;

    private static boolean soundOn;

    static int mountMode;

    private static boolean clipEnabled;


    private static boolean dirty;

    private static boolean confirmed;

    private static boolean scrollLocked;

    private static boolean animating;

    private static int chapter;

    private static boolean bossAlive;

    private static boolean hintShown;

    private static int[] scrollBounds;

    private static int[] viewport;

    private static boolean fadeActive;

    private static boolean skipAllowed;

    private static int skipCount;

    private static int[] sidePanel;

    private static int[] topPanel;


    private static int activeContext;

    private static int contextCount;

    private static int hudHiddenX;

    private static int hudShownX;

    private static int hudX;

    private static int hudState;

    private static int slideStep;

    static Actor[] coins;

    static Actor[] itemSprites;

    static Actor[] bulletSprites;

    private static Actor[] pickupSprites;

    static Actor[] pendingActors;

    static Actor[] overlayActors;

    static Actor[] backgroundSprites;

    static Actor[] doors;

    static Actor[] dialogSprites;

    static Actor[] effectSprites;


    static Actor[] scriptedActors;

    static Actor[] enemyShots;
    /** The level's shots, which updateFrame updates and depth-sorts every frame. enemyShots is another queue: enqueue fills it with the type 5, 21, 62 and 87 actors that findTarget and selectTarget search. */
    static Actor[] levelShots;

    static Actor[] borderElements;

    private static Actor[] decorations;

    static Actor[] auras;

    private static Actor[] checkpointSprites;


    static short[][] tileFlags;

    static byte[] actorSlots;



    static int bonusCount;

    static Actor[] bonusQueue;

    private static int blockCount;


    private static Actor[] activeItems;

    private static int dirtyCount;

    static int navState;

    private static short[] soundIds;

    private static boolean canSave;

    private static short[][] scriptTableTableShorts;

    private static int[][] timerTable;


    private static byte[] scriptVars;

    private static long[] timestamps;

    static Actor defaultUnit;

    private static boolean autoAdvance;

    private static int restoreAnim;

    private static int restoreFromAnim;

    private static Sprite2[][] animFrames;

    /**
     * One row per particle, 150 per emitter: [0], [1] position, [2], [3] velocity, [4], [5]
     * per-frame acceleration, [6] remaining life, [7] animation.
     */
    private static int[][] particleSlots;

    /**
     * One row per emitter: [0], [1] position, [2] spawn timer, [3] remaining emit time, [4] active
     * when 1, [5] type index into emitterTypes and particleTypes, [6] to [9] line-spawn values, [10]
     * base angle.
     */
    static int[][] emitterTable;


    private static int liveParticles;

    private static int particlesPerEmitter;

    private static int chatIndex;

    private static byte[][] tileCharges;

    private static short[][] tileDelays;

    private static byte[][] tileStates;

    private static byte[] tileQueue;

    private static int queueCount;

    static int levelId;

    private static int hpBarAnim;

    private static int mpBarAnim;

    static boolean autoAim;

    private static short[][] emitterTypes;

    private static short[][] particleTypes;

    private static int[] cameraState;

    private static int cinematicPhase;


    private static short[] fontWidths;

    private static Actor[] linkedActors;

    private static int[] linkFlags;

    private static int[] linkTargets;

    /**
     * Advances one frame. frameTime is treated as milliseconds: rates are given per second and
     * scaled by frameTime / 1000.
     */
    private static void updateFrame(boolean ignoreKeys) {
        updateTracks();
        chatIndex = 0;
        // SubModes 5 and 2 skip the full world update and run only their own reduced update in the
        // switch below.
        if (subMode != 5 && subMode != 2) {
            player.update();
            for (int n = 0; n < backgroundSprites.length; n++) {
                backgroundSprites[n].update();
            }
            for (int n = 0; n < doors.length; n++) {
                doors[n].update();
            }
            Actor.preUpdate();
            for (int n = 0; n < dialogSprites.length; n++) {
                dialogSprites[n].update();
            }
            for (int n = 0; n < effectSprites.length; n++) {
                effectSprites[n].update();
            }
            for (int n = 0; n < particles.length; n++) {
                particles[n].update();
            }
            for (int n = 0; n < enemies.length; n++) {
                enemies[n].update();
            }
            for (int n = 0; n < coins.length; n++) {
                coins[n].update();
            }
            for (int n = 0; n < itemSprites.length; n++) {
                itemSprites[n].update();
            }
            for (int n = 0; n < bulletSprites.length; n++) {
                bulletSprites[n].update();
            }
            for (int n = 0; n < pickupSprites.length; n++) {
                pickupSprites[n].update();
            }
            for (int n = 0; n < decorations.length; n++) {
                decorations[n].update();
            }
            // Count live particles; each emitter owns a block of 150 particle slots
            liveParticles = 0;
            // Reset every frame, so the budget only shrinks in a frame whose live count is over
            // 1000.
            particlesPerEmitter = 150;
            int activeEmitters = 0;
            for (int row = 0; row < emitterTable.length; row++) {
                if (emitterTable[row][4] == 1) {
                    int emitter = row;
                    if (row >= 0 && emitter < emitterTable.length) {
                        short[] type = emitterTypes[emitterTable[emitter][5]];
                        // Emitter N owns rows N * 150 to N * 150 + 149 of particleSlots. particleSlots
                        // must hold 150 rows for every row of emitterTable.
                        int first = emitter * 150;
                        short count = 150;
                        // The scan covers min(150, type[8]) slots, so type[8] sets how many of the
                        // emitter's 150 slots it uses.
                        if (150 > type[8]) {
                            count = type[8];
                        }
                        int end = first + count;
                        for (int cell = first; cell < end; cell++) {
                            if (particleSlots[cell][6] > 0) {
                                liveParticles++;
                            }
                        }
                    }
                    activeEmitters++;
                }
            }
            // Share a budget of 1000 particles between the active emitters
            if (liveParticles > 1000 && activeEmitters > 0) {
                // With more than 1000 live particles and 8 active emitters, each emitter updates
                // only its first 1000 / 8 = 125 slots this frame. Slots past that budget keep
                // their state but are neither moved nor counted.
                particlesPerEmitter = 1000 / activeEmitters;
            }
            liveParticles = 0;
            for (int row = 0; row < emitterTable.length; row++) {
                if (emitterTable[row][4] == 1) {
                    int emitter = row;
                    int elapsed = (int) frameTime;
                    if (emitter >= 0 && emitter < emitterTable.length) {
                        short[] type = emitterTypes[emitterTable[emitter][5]];
                        int first = emitter * 150;
                        if (emitterTable[emitter][3] > 0) {
                            emitterTable[emitter][3] -= elapsed;
                            if (emitterTable[emitter][3] < 0) {
                                emitterTable[emitter][3] = 0;
                            }
                        }
                        boolean alive = false;
                        int end = first + particlesPerEmitter;
                        for (int cell = first; cell < end; cell++) {
                            int[] particle = particleSlots[cell];
                            // A particle whose life has reached exactly 0 still gets this update.
                            // Slots with life <= 0 can be reused by the spawn loop below.
                            if (particle[6] >= 0) {
                                particle[6] -= elapsed;
                                particle[0] += particle[2] * elapsed;
                                particle[1] += particle[3] * elapsed;
                                // type[2] is added to [3] per second, and type[3] pulls [2] toward
                                // zero per second without crossing it. Both are scaled by elapsed
                                // / 1000, so a rate under 1000 adds nothing on a 1 ms frame.
                                particle[3] += type[2] * elapsed / 1000;
                                if (particle[2] > 0) {
                                    particle[2] -= type[3] * elapsed / 1000;
                                    if (particle[2] < 0) {
                                        particle[2] = 0;
                                    }
                                } else if (particle[2] < 0) {
                                    particle[2] += type[3] * elapsed / 1000;
                                    if (particle[2] > 0) {
                                        particle[2] = 0;
                                    }
                                }
                                // The per-frame accelerations in [4] and [5] are added once per
                                // frame, whatever the frame length.
                                particle[3] += particle[5];
                                particle[2] += particle[4];
                                liveParticles++;
                                alive = true;
                            }
                        }

                        // New particles are released only while the emitter's remaining time [3]
                        // is nonzero. Once it reaches 0, the emitter waits until no particle is
                        // left and is then shut down below.
                        if (emitterTable[emitter][3] != 0) {
                            emitterTable[emitter][2] += elapsed;

                            // [2] accumulates elapsed time, and a burst fires every type[7] of it.
                            // Time over the threshold is dropped, not carried into the next
                            // interval.
                            if (emitterTable[emitter][2] >= type[7]) {
                                emitterTable[emitter][2] = 0;

                                int index = emitter;
                                if (emitter >= 0 && index < emitterTable.length) {
                                    short[] spawnType = emitterTypes[emitterTable[index][5]];
                                    short[] events = particleTypes[emitterTable[index][5]];
                                    int base = index * 150;
                                    // At most spawnType[6] particles are placed per burst, and
                                    // fewer if free slots run out. A value of 0 or less still
                                    // places one.
                                    int remaining = spawnType[6];
                                    short count = 150;
                                    if (150 > spawnType[8]) {
                                        count = spawnType[8];
                                    }
                                    int spawnEnd = base + count;
                                    for (int cell = base; cell < spawnEnd; cell++) {
                                        int[] particle = particleSlots[cell];
                                        // This is written for every scanned slot, live ones
                                        // included, before the free check.
                                        particle[7] = events[1];
                                        if (particle[6] <= 0) {
                                            int px = emitterTable[index][0];
                                            int py = emitterTable[index][1];
                                            if (emitterTable[index][9] > 0) {
                                                // With [9] > 0, particles start along a line: x
                                                // moves by offset pixels and y by -offset * [7] /
                                                // [6] + [8] pixels. [6] must be nonzero then.
                                                // Example: offset 5, [7] 2, [6] 1, [8] 0 gives +5 px
                                                // in x and -10 px in y.
                                                int offset = nextRandom() % emitterTable[index][9];
                                                py += (emitterTable[index][7] * -offset / emitterTable[index][6]
                                                        + emitterTable[index][8]) << 14;
                                                px = (offset << 14) + emitterTable[index][0];
                                            }
                                            // spawnType[1] and, at 413, events[3] are used as
                                            // moduli, so they must be nonzero. sinFixed(90 -
                                            // angle) serves as the cosine, so angles are in
                                            // degrees.
                                            int angle = emitterTable[index][10] + nextRandom() % spawnType[1];
                                            int spread = events[4];
                                            if (events[5] > 0) {
                                                spread += nextRandom() % events[5];
                                            }

                                            particle[0] = px;
                                            particle[1] = py;
                                            particle[2] = (spawnType[4] * sinFixed(angle) << 6) / 1000;
                                            particle[3] = (spawnType[4] * sinFixed(90 - angle) << 6) / 1000;
                                            // events[4] plus up to events[5] random is a
                                            // percentage of the start velocity, added to it each
                                            // frame. Example: spread 10 on a velocity of 500 adds
                                            // 50 per frame.
                                            particle[4] = spread * particle[2] / 100;
                                            particle[5] = spread * particle[3] / 100;
                                            particle[6] = events[2] + nextRandom() % events[3];
                                            particle[8] = 0;
                                            // The life is split evenly over the animation frames,
                                            // so frameLimit of that animation must not be 0.
                                            particle[9] = particle[6] / animFrames[events[0]][particle[7]].frameLimit;
                                            if (--remaining <= 0) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (!alive) {
                            int index = emitter;
                            emitterTable[index][4] = 0;
                            if (emitterOwners[index] != null) {
                                switch (emitterOwners[index].type) {
                                    case 18:
                                        Actor.onEmitterDone(emitterOwners[index], index);
                                        break;

                                    case 301:
                                        Actor.onEffectDone(emitterOwners[index]);
                                        break;

                                    default:
                                        break;
                                }
                            }
                            emitterOwners[index] = null;
                            emitterActors[index].attrs[0] = -1;
                        }
                    }
                }
            }

            // The count is cleared again here, so it is not kept past the particle pass.
            liveParticles = 0;
            for (int n = 0; n < auras.length; n++) {
                auras[n].update();
            }

            // mountMode 0 runs the bonus queue and 2 the mounted update. Other modes run
            // neither.
            if (mountMode == 0) {
                Actor.updateQueue(bonusQueue, bonusCount);
            } else if (mountMode == 2) {
                Actor.updateMounted(player);
            }
            for (int n = 0; n < levelShots.length; n++) {
                levelShots[n].update();
            }

            Actor.postUpdate();
        }
        switch (subMode) {
            case 0:
                for (int n = 0; n < activeItemCount; n++)
                    activeItems[n].update();

                for (int n = 0; n < checkpointSprites.length; n++)
                    checkpointSprites[n].update();

                // The spotlight is set only around the interact call and cleared after it.
                selectCollisionMap(Actor.spotlight);
                Actor.interact(player, npcs, npcCount);
                selectCollisionMap(null);
                break;

            case 1:
                if (!resumeScript()) {
                    boolean becameActive = false;
                    // Skip forward through the script to the next stop opcode
                    if (skipCount > 0 && (pressedKeys & 0x80000) != 0 && skipAllowed) {
                        skippingScript = true;
                        int opcode;
                        do {
                            opcode = scriptBytes[scriptPos] & 0xff;
                            becameActive = resumeScript();
                        } while (opcode != 177 && opcode != 183 && !becameActive);
                        skippingScript = false;
                    }
                    // If nothing became active, the rest of case 1 waits for a later frame.
                    if (!becameActive)
                        break;
                }
                // The saved animation is restored only if the unit still shows restoreFromAnim.
                // Both values are cleared either way, so this is a one-shot.
                if (defaultUnit != null && (defaultUnit.type == 1 || defaultUnit.type == 3) &&
                        restoreAnim > -1 && defaultUnit.sprite.anim == restoreFromAnim)
                    defaultUnit.sprite.setAnimation(restoreAnim);
                restoreAnim = -1;
                restoreFromAnim = -1;
                if (defaultUnit != null && (defaultUnit.type == 1 || defaultUnit.type == 3)) {
                    int linkIndex = defaultUnit.attrs[16];
                    if (linkIndex > -1 && (linkFlags[linkIndex] & 4) != 0) {
                        // Bit 4 is cleared first, so the linked animation is applied once per time
                        // the bit is set.
                        linkFlags[linkIndex] &= ~4;
                        if (linkTargets[linkIndex] != -1) {
                            Actor linked = linkedActors[linkTargets[linkIndex]];
                            if (linked.type == 1 || linked.type == 3) {
                                Sprite2 linkedSprite = linked.sprite;
                                int linkBits = linkFlags[linkIndex];
                                // -65536 is 0xFFFF0000. The loop finds its lowest set bit, 16, so
                                // the animation index is taken from the upper 16 bits of the link
                                // flags. Example: 0x00030004 gives animation 3.
                                int mask = -65536;
                                int shift;
                                for (shift = 0; shift < 32; shift++)
                                    if ((mask & 1 << shift) != 0)
                                        break;

                                linkedSprite.setAnimation((linkBits & mask) >> shift);
                            }
                        }
                    }
                }
                break;

            case 2:
                player.update();
                for (int n = 0; n < auras.length; n++)
                    auras[n].update();

                Actor.interact(player, npcs, npcCount);
                break;

            case 4:
                for (int n = 0; n < activeItemCount; n++)
                    if (activeItems[n].type == 5)
                        activeItems[n].update();

                switch (cinematicPhase) {
                    case 0:
                        if (cameraState[11] == 0) {
                            boolean mounting = mountMode == 1;
                            int elapsed = (int) frameTime;
                            boolean cameraDone = false;
                            if (mounting) {
                                // 3768320 is 230 << 14, so [3] moves 230 units per second, clamped
                                // to 50 << 14 (819200) going down and 100 << 14 (1638400) going
                                // up.
                                cameraState[3] -= elapsed * 3768320 / 1000;
                                if (cameraState[3] <= 819200) {
                                    cameraState[3] = 819200;
                                    cameraDone = true;
                                }
                            } else {
                                cameraState[3] += elapsed * 3768320 / 1000;
                                if (cameraState[3] >= 1638400) {
                                    cameraState[3] = 1638400;
                                    cameraDone = true;
                                }
                            }
                            int percent = cameraState[3] >> 14;
                            int offset = (cameraState[2] * percent) / 100;
                            int regionHeight = cameraState[1] + offset;
                            // Map width in pixels is the tile count times 16.
                            setActiveRegion(0, 0, mapLayers[0].length << 4, regionHeight, 1, -1, false);
                            if (mounting) {
                                if (cameraDone) {
                                    cameraState[6] = cameraState[5];
                                } else {
                                    // blend runs from 100 at [3] = 50 to 0 at [3] = 100. It blends
                                    // [6] between [5] and 100 << 14. Example: [3] = 75 << 14 gives
                                    // blend = 50, halfway.
                                    int blend = 100 - ((cameraState[3] - 819200) >> 14) * 100 / 50;
                                    cameraState[6] = 1638400 + (blend * (cameraState[5] - 1638400)) / 100;
                                }
                            } else if (cameraDone) {
                                cameraState[6] = 1638400;
                            } else {
                                int blend = 100 - ((cameraState[3] - 819200) >> 14) * 100 / 50;
                                cameraState[6] = 1638400 + (blend * (cameraState[5] - 1638400)) / 100;
                            }
                            boolean playerDone = false;
                            if (mounting) {
                                // 2785280 is 170 << 14, a player speed of 170 pixels per second
                                // toward cameraState[0].
                                player.sprite.y -= (elapsed * 2785280) / 1000;
                                if (player.sprite.y <= cameraState[0]) {
                                    player.sprite.y = cameraState[0];
                                    playerDone = true;
                                }
                            } else {
                                player.sprite.y += (elapsed * 2785280) / 1000;
                                if (player.sprite.y >= cameraState[0]) {
                                    player.sprite.y = cameraState[0];
                                    playerDone = true;
                                    if (player.sprite.anim == 13)
                                        Actor.setAnimation(player, 17, -1);
                                }
                            }
                            if (mounting && player.sprite.anim == 0 && player.sprite.isFinished())
                                Actor.setAnimation(player, 4, -1);
                            // The mode switches only once both the camera value and the player
                            // have reached their targets. A frame where only one arrives keeps the
                            // cinematic running.
                            if (playerDone && cameraDone) {
                                Actor.setMounted(player, mounting);
                                mountMode = mounting ? 2 : 0;
                                if (mounting) {
                                    Actor.setControlMode(4112);
                                    // 262144 is 16 << 14, one 16-pixel tile.
                                    player.sprite.y += 262144;
                                    Actor.setVisible(player, false);
                                } else {
                                    resetCursorPosition();
                                    clearActiveRegion();
                                    navigateTo(player);
                                    Actor.setControlMode(16388);
                                    Actor.attachCamera(0, player);
                                    panels[5].setAnimation(24);
                                }
                                setState(gameState, 0);
                                resetScroll();
                            }
                            break;
                        }
                        boolean dismounting = mountMode == 3;
                        int elapsed = (int) frameTime;
                        boolean cameraDone = false;
                        if (dismounting) {
                            // In this branch [3] ranges down to 0 rather than 50 << 14.
                            cameraState[3] -= elapsed * 3768320 / 1000;
                            if (cameraState[3] <= 0) {
                                cameraState[3] = 0;
                                cameraDone = true;
                            }
                        } else {
                            cameraState[3] += elapsed * 3768320 / 1000;
                            if (cameraState[3] >= 1638400) {
                                cameraState[3] = 1638400;
                                cameraDone = true;
                            }
                        }
                        if (dismounting && cameraDone)
                            navigateToAt(player, 300, 0, 0);
                        boolean playerDone = false;
                        if (dismounting) {
                            playerDone = player.sprite.isFinished();
                        } else {
                            player.sprite.y += (elapsed * 2785280) / 1000;
                            if (player.sprite.y >= cameraState[0]) {
                                player.sprite.y = cameraState[0];
                                if (player.sprite.anim == 13) {
                                    Actor.setAnimation(player, 55, 0);
                                    // Play animation 55 backwards from its last frame
                                    Sprite2 sprite = player.sprite;
                                    sprite.setAnimation(55);
                                    sprite.loopCount = 0;
                                    sprite.direction = -1;
                                    if (sprite.direction == 1) {
                                        sprite.frameLimit = sprite.sprite.frameCount(sprite.anim) - 1;
                                    } else {
                                        sprite.frameLimit = 0;
                                        sprite.frame = sprite.sprite.frameCount(sprite.anim) - 1;
                                    }
                                    player.sprite.frame--;
                                } else if (player.sprite.anim == 55 && player.sprite.isFinished()) {
                                    playerDone = true;
                                    Actor.setControlMode(4112);
                                    Actor.setVisible(player, false);
                                    player.sprite.y = cameraState[0];
                                    Actor.setAnimation(player, 53, -1);
                                    setNavState(4);
                                }
                            }
                        }
                        if (playerDone && cameraDone) {
                            if (dismounting) {
                                resetCursorPosition();
                                mountMode = 0;
                                setState(gameState, 0);
                                Actor.setControlMode(16388);
                                Actor.attachCamera(0, player);
                                Actor.setMounted(player, !dismounting);
                                player.sprite.y -= Actor.mountOffset << 14;
                            } else {
                                mountMode = 2;
                                cinematicPhase = 1;
                                Actor.setMounted(player,
                                        !dismounting);
                                setNavState(4);
                            }
                            resetScroll();
                        }
                        break;

                    case 1:
                        // 0x102 and 0x4004 are the same masks used for facing in the interact
                        // probe below.
                        if ((pressedKeys & 0x102) != 0) {
                            if (mountMode == 2) {
                                mountMode = 3;
                                cameraState[3] = 1638400;
                            }
                            Actor.setAnimation(player, 55, -1);
                            cinematicPhase = 0;
                        }
                        if ((pressedKeys & 0x4004) != 0) {
                            Actor.dismount(player);
                            resetGame2();
                        }
                        break;

                    case 2:
                        int stepTime = (int) frameTime;
                        boolean playerArrived = false;
                        player.sprite.y -= (stepTime * 2785280) / 1000;
                        if (player.sprite.y <= cameraState[0]) {
                            player.sprite.y = cameraState[0];
                            playerArrived = true;
                        }
                        if (player.sprite.anim == 0 && player.sprite.isFinished())
                            Actor.setAnimation(player, 4, -1);
                        if (playerArrived) {
                            Actor.setControlMode(4112);
                            player.sprite.y += 262144;
                            Actor.setVisible(player,
                                    false);
                            Actor.setAnimation(player, 53, -1);
                            cinematicPhase = 1;
                            setNavState(4);
                        }
                        break;

                    case 3:
                        if (navState == 4) {
                            Actor.setAnimation(player, 13, -1);
                            cinematicPhase = 0;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 5:
                if (mountMode == 0) {
                    Actor.updateQueue(bonusQueue, bonusCount);
                } else if (mountMode == 2) {
                    Actor.updateMounted(player);
                }
                player.update();
                for (int n = 0; n < activeItemCount; n++)
                    if (activeItems[n].type == 5 && Actor.isOnScreen(activeItems[n]))
                        activeItems[n].update();

                for (int n = 0; n < particles.length; n++)
                    if (particles[n].type == 302)
                        particles[n].sprite.update();

                if (borderElements != null) {
                    for (int n = 0; n < borderElements.length; n++)
                        borderElements[n].update();
                }

                selectCollisionMap(Actor.spotlight);
                Actor.interact(player, npcs, npcCount);
                selectCollisionMap(null);
                setState(gameState, 0);
                break;

            default:
                break;
        }
        if (gameState == 7 && subMode != 5 && subMode != 2) {
            if (borderElements != null) {
                for (int n = 0; n < borderElements.length; n++) {
                    borderElements[n].update();
                }
            }
            if (overlayActors != null) {
                for (int n = 0; n < overlayActors.length; n++) {
                    overlayActors[n].update();
                }
            }
        }

        if (gameState == 7) {
            Actor.updateTriggers();
            // Queue entries are 4 bytes: column, row, amount, slot
            int remaining = queueCount;
            // Entries are 4 bytes: column, row, amount, slot. A column byte of -1 marks a free
            // entry. remaining stops the scan after queueCount live entries, whether or not they
            // fired.
            for (int entry = 0; entry < tileQueue.length && remaining > 0; entry += 4) {
                if (tileQueue[entry] == -1) continue;
                int slot = tileQueue[entry + 3] & 0xff;
                int col = tileQueue[entry] & 0xff;
                int row = tileQueue[entry + 1] & 0xff;
                // The delay is read as unsigned 16-bit, 0 to 65535.
                if (isSlotReady(slot, tileDelays[col][row] & 0xffff)) {
                    freeSlot(slot);
                    int amount = tileQueue[entry + 2] & 0xff;
                    // The subtraction wraps in a byte instead of clamping. Example: charge 3 minus
                    // 5 stores -2, read back as 254.
                    tileCharges[col][row] = (byte) ((tileCharges[col][row] & 0xff) - amount);
                    tileQueue[entry] = -1;
                    queueCount--;
                }
                remaining--;
            }

        }
        panels[12].update();
        panels[7].update();
        panels[10].update();
        // Runs after all actor updates, so it sees this frame's positions.
        updateCamera();
        if (gameState == 7) {
            resetQueues(false);
            Actor[] pending = pendingActors;
            int length = pendingActors.length;
            if (pending != null) {
                for (int n = 0; n < length; n++) {
                    boolean isType5 = pending[n].type == 5;
                    boolean actorActive = false;
                    if (isType5)
                        actorActive = Actor.isActive(pending[n]);
                    // An actor is kept unless it is type 5 and inactive or out of view, or type 21
                    // and not awake. A type-5 actor that is active but out of view is deactivated
                    // instead.
                    boolean keep = !(isType5 && (!actorActive || !Actor.isInView(pending[n]))
                            || pending[n].type == 21 && !Actor.isAwake(pending[n]));
                    if (keep) {
                        Actor actor = pending[n];
                        // activeItems holds at most 60. Actors beyond that are not listed this
                        // frame.
                        if (activeItemCount < 60) {
                            activeItems[activeItemCount++] = actor;
                        }
                    } else if (isType5 && actorActive) {
                        Actor.deactivate(pending[n]);
                    }
                }
            }
            enqueueVisible(enemies, enemies.length);
            enqueueVisible(coins, coins.length);
            enqueueVisible(backgroundSprites, backgroundSprites.length);
            enqueueVisible(doors, doors.length);
            enqueueVisible(itemSprites, itemSprites.length);
            enqueueVisible(pickupSprites, pickupSprites.length);
            enqueueVisible(borderElements, borderElements.length);
            enqueueVisible(decorations, decorations.length);
            enqueueVisible(auras, auras.length);
            enqueueVisible(checkpointSprites, checkpointSprites.length);
            enqueueVisible(overlayActors, overlayActors.length);
            enqueueVisible(emitterActors, emitterActors.length);
            enqueueVisible(bullets, bullets.length);
            // Only the first activeItemCount entries are live, so the count is passed instead of the
            // array length.
            enqueueVisible(activeItems, activeItemCount);
            enqueueVisible(bulletSprites, bulletSprites.length);
            Actor.sortByDepth(levelShots);
            if (isOnScreen(player.sprite))
                enqueue(player);
            enqueueVisible(dialogSprites, dialogSprites.length);
            enqueueVisible(particles, particles.length);
            enqueueVisible(effectSprites, effectSprites.length);
            for (int n = 0; n < overlayActors.length; n++)
                Actor.updateOverlay(overlayActors[n]);

            // Both bounds are inclusive.
            if (drawCount > 0)
                quickSortRange(0, drawCount - 1);
            if (subMode == 0) {
                // Pick the nearest interactable object in front of the player
                defaultUnit = null;
                Actor[] candidates = actorList;
                // Positions carry 14 fraction bits. Pixels divided by 16 give tile coordinates.
                int playerCol = (player.sprite.x >> 14) / 16;
                int playerRow = (player.sprite.y >> 14) / 16;
                int bestIndex = -1;
                // This is the starting "no match" distance. Only a strictly smaller layer
                // difference replaces the best, so ties keep the earlier candidate.
                int bestDistance = 68848;
                for (int index = 0; index < blockCount; index++) {
                    boolean reachable = false;
                    if (candidates[index].type == 13) {
                        reachable = Actor.canReach(candidates[index], player, Actor.facing);
                    } else if (candidates[index].type != 61 ||
                            Actor.isInteractive(candidates[index])) {
                        int candLeft = (candidates[index].sprite.x >> 14) / 16;
                        int candTop = (candidates[index].sprite.y >> 14) / 16;
                        int candRight;
                        int candBottom;
                        // For types under 10, a sprite taller than wide counts as its origin tile
                        // only, otherwise its pixel bounds in tiles. Other types use attrs[2] and
                        // [3] as size in tiles, with 0 treated as 1.
                        if (candidates[index].type < 10) {
                            int[] rect = candidates[index].sprite.getBounds();
                            int width = rect[2] - rect[0];
                            if (rect[3] - rect[1] > width) {
                                candRight = candLeft;
                                candBottom = candTop;
                            } else {
                                candLeft = rect[0] / 16;
                                candTop = rect[1] / 16;
                                candRight = rect[2] / 16;
                                candBottom = rect[3] / 16;
                            }
                        } else {
                            candRight = candLeft + candidates[index].attrs[2] - 1;
                            candBottom = candTop + candidates[index].attrs[3] - 1;
                            if (candidates[index].attrs[2] == 0)
                                candRight++;
                            if (candidates[index].attrs[3] == 0)
                                candBottom++;
                        }
                        // The probe is a 3-by-3 tile box on the facing side, with the player's
                        // tile at its edge. Each case also requires the candidate to reach at
                        // least the player's row or column on that side.
                        if ((Actor.facing & 0x102) != 0 && candTop <= playerRow)
                            reachable = rectOverlaps(playerCol - 1, playerRow - 2, playerCol + 1, playerRow, candLeft, candTop, candRight, candBottom);
                        else if ((Actor.facing & 0x1010) != 0 && candRight >= playerCol)
                            reachable = rectOverlaps(playerCol, playerRow - 1, playerCol + 2, playerRow + 1, candLeft, candTop, candRight, candBottom);
                        else if ((Actor.facing & 0x4004) != 0 && candBottom >= playerRow)
                            reachable = rectOverlaps(playerCol - 1, playerRow, playerCol + 1, playerRow + 2, candLeft, candTop, candRight, candBottom);
                        else if ((Actor.facing & 0x408) != 0 && candLeft <= playerCol)
                            reachable = rectOverlaps(playerCol - 2, playerRow - 1, playerCol, playerRow + 1, candLeft, candTop, candRight, candBottom);
                    }
                    if (reachable) {
                        int candLayer = candidates[index].layer;
                        int layerDiff = absValue(player.layer - candLayer);
                        if (layerDiff < bestDistance) {
                            bestDistance = layerDiff;
                            bestIndex = index;
                        }
                    }
                }

                if (bestIndex >= 0) {
                    defaultUnit = candidates[bestIndex];
                    int[] bounds = getSpriteRect(defaultUnit.sprite);
                    int markerX = (bounds[0] + bounds[2]) >> 1;
                    int markerY = bounds[1];
                    int markerAnim;
                    switch (defaultUnit.type) {
                        case 1:
                        case 3:
                            markerAnim = 0;
                            break;

                        default:
                            markerAnim = 1;
                            break;
                    }
                    // The marker sits at the top centre of the unit's rect in screen pixels. It is
                    // restarted only when its animation changes, so it keeps playing otherwise.
                    panels[1].setPosition(markerX - (cameraPosX >> 14), markerY - (cameraPosY >> 14));
                    if (panels[1].anim != markerAnim)
                        panels[1].setAnimation(markerAnim);
                    else
                        panels[1].update();
                }
            }
        }

        moveCursor();
        if (gameState == 7 && subMode != 1) {
            updateCharges();
            int nextHpAnim = hpBarAnim;
            int nextMpAnim = mpBarAnim;
            // The next bar animation (41 + hpBarAnim, 48 + mpBarAnim) starts only after the current one
            // finishes, so changes never cut one short.
            if (panels[20].isFinished()) {
                if (panels[20].anim - 41 != nextHpAnim)
                    panels[20].setAnimation(nextHpAnim + 41, 0);
            } else {
                panels[20].update();
            }
            if (panels[21].isFinished()) {
                if (panels[21].anim - 48 != nextMpAnim)
                    panels[21].setAnimation(nextMpAnim + 48, 0);
            } else {
                panels[21].update();
            }
            panels[19].update();
            int elapsed = (int) frameTime;
            switch (chargeMode) {
                case 0:
                    if (player.attrs[14] > 0) {
                        int skill = Actor.skillLevel;
                        int drainPercent = 15;
                        int bonus;
                        if (autoAim && hasPerk() && (bonus = getExtra(skill)) > 0)
                            drainPercent = 15 - bonus * 15 / 10;
                        // attrs[14] and [15] drain together at drainPercent percent per second of this
                        // value, each floored at 0.
                        int drainRate = (defField(player.attrs[4], 5) << 14) * drainPercent / 100;
                        int drainStep = (drainRate * elapsed) / 1000;
                        player.attrs[15] -= drainStep;
                        player.attrs[14] -= drainStep;
                        if (player.attrs[15] < 0)
                            player.attrs[15] = 0;
                        if (player.attrs[14] < 0)
                            player.attrs[14] = 0;
                        break;
                    }
                    int regenPercent = 5;
                    if (optionFlags[3] == 2)
                        regenPercent = 1000;
                    // Regeneration is 5% of attrs[18] per second, or 1000% when optionFlags[3] is 2,
                    // capped at attrs[18]. Example: attrs[18] = 1000 gives 50 per second, 2 on a
                    // 40 ms frame. A per-frame share under 1 adds nothing.
                    int regenRate = (player.attrs[18] * regenPercent) / 100;
                    player.attrs[15] += (regenRate * elapsed) / 1000;
                    if (player.attrs[15] > player.attrs[18])
                        player.attrs[15] = player.attrs[18];
                    break;

                case 1:
                    int rate = 100;
                    if ((Actor.buffFlags & 0x80) != 0)
                        rate = 200;
                    // attrs[14] refills at 100% of attrs[18] per second, or 200% with buff flag
                    // 0x80, capped at attrs[15].
                    int refillRate = (player.attrs[18] * rate) / 100;
                    player.attrs[14] += (refillRate * elapsed) / 1000;
                    if (player.attrs[14] > player.attrs[15])
                        player.attrs[14] = player.attrs[15];
                    break;

                default:
                    break;
            }
            if (!panels[11].isFinished())
                panels[11].update();
            if (npcCount > 0 || dirtyCount > 0 || Actor.needsRefresh())
                refreshView();
            if (slotAge(hudSlot) < 3000) {
                hudState = 0;
                if (hudX < hudShownX) {
                    int shift;
                    // The step is (hudShownX - hudX) >> 2, dropping to >> 1 or >> 0 so it stays at
                    // least 1. Example: a gap of 10 steps 2, a gap of 3 steps 1.
                    for (shift = 2; shift >= 0 && (hudShownX - hudX) >> shift <= 0; shift--) ;
                    slideStep = (hudShownX - hudX) >> shift;
                    hudX += slideStep;
                }
                if (hudX > hudShownX) {
                    hudX = hudShownX;
                }
            } else if (hudX > hudHiddenX) {
                if (hudState != 1) {
                    hudState = 1;
                    slideStep = 1;
                }
                // Falling back, the step doubles each frame. Example: 20 toward 5 goes 19, 17, 13,
                // then clamps to 5.
                hudX -= slideStep;
                slideStep <<= 1;
                if (hudX < hudHiddenX) {
                    hudX = hudHiddenX;
                }
                if (hudX == hudHiddenX) {
                    hudState = -1;
                }
            }
            updateScreen(6);
        }
        if (sidePanel[0] != 0) {
            int elapsed = (int) frameTime;
            switch (sidePanel[0]) {
                case 1:
                    // 2457600 is 150 << 14, so these panels slide at 150 pixels per second.
                    // States: 1 opens to (240 - [6]) pixels, 2 holds, 3 closes to 240.
                    sidePanel[7] -= (elapsed * 2457600) / 1000;
                    int openX = (240 - sidePanel[6]) << 14;
                    if (sidePanel[7] <= openX) {
                        sidePanel[7] = openX;
                        sidePanel[0] = 2;
                    }
                    break;

                case 3:
                    sidePanel[7] += (elapsed * 2457600) / 1000;
                    int limit = 3932160;
                    if (sidePanel[7] >= limit) {
                        sidePanel[7] = limit;
                        sidePanel[0] = 0;
                    }
                    break;

                default:
                    break;
            }
        }
        if (topPanel[0] != 0) {
            int elapsed = (int) frameTime;
            switch (topPanel[0]) {
                case 1:
                    topPanel[2] += (elapsed * 2457600) / 1000;
                    if (topPanel[2] >= 0) {
                        topPanel[2] = 0;
                        topPanel[0] = 2;
                        // Any earlier slot is freed before a new one is taken. A slot value of -1
                        // means none is held.
                        if (topPanel[3] >= 0)
                            freeSlot(topPanel[3]);
                        topPanel[3] = allocSlot();
                    }
                    break;

                case 2:
                    // The panel stays open until this slot is ready with 1000, then closes in
                    // state 3.
                    if (isSlotReady(topPanel[3], 1000)) {
                        if (topPanel[3] >= 0) {
                            freeSlot(topPanel[3]);
                            topPanel[3] = -1;
                        }
                        topPanel[0] = 3;
                    }
                    break;

                case 3:
                    topPanel[2] -= (elapsed * 2457600) / 1000;
                    int closedY = (0 - topPanel[1]) << 14;
                    if (topPanel[2] <= closedY) {
                        topPanel[2] = closedY;
                        topPanel[0] = 0;
                    }
                    break;

                default:
                    break;
            }
        }
        // States 0 and 4 are skipped. Kind 4 tracks a counter in [6] and releases the context once
        // it reaches the target [7].
        if (activeContext >= 0 && contextTable[activeContext][0] != 0 &&
                contextTable[activeContext][0] != 4) {
            switch (contextTable[activeContext][1]) {
                case 1:
                    if (!isSlotFrozen(contextTable[activeContext][18]))
                        panels[9].update();
                    break;

                case 4:
                    int oldCount = contextTable[activeContext][6];
                    if (contextTable[activeContext][2] == 4) {
                        contextTable[activeContext][6] = scriptedActors[
                                contextTable[activeContext][5]].attrs[19];
                    } else if (contextTable[activeContext][2] == 6) {
                        contextTable[activeContext][6] = Actor.counterNow - Actor.counterStart;
                    }
                    // The icon restarts only on a frame where the counter changed.
                    if (oldCount != contextTable[activeContext][6])
                        panels[8].setAnimation(contextTable[activeContext][12], 0);
                    else
                        panels[8].update();
                    if (contextTable[activeContext][6] >= contextTable[activeContext][7])
                        releaseContext(activeContext);
                    break;

                default:
                    break;
            }

        }
        if (gameState == 7) {
            resetCursorPosition();
            for (int actorIndex = 0; actorIndex < scriptedActors.length; actorIndex++) {
                // Stops early if an update leaves state 7. Only subModes 0 and 5 go past the first
                // scripted actor.
                if (Actor.shouldUpdate(scriptedActors[actorIndex]))
                    scriptedActors[actorIndex].update();
                if (gameState != 7)
                    break;
                if (subMode == 0 || subMode == 5)
                    continue;
                break;
            }

            if (mountMode == 2 && cameraState != null &&
                    cameraState[10] == 1 && cameraState[9] == 0 && canSave)
                clearActiveRegion();
        }
        // ignoreKeys blocks only these two key actions. All updates above still run.
        if (gameState == 7 && !ignoreKeys) {
            if ((pressedKeys & 0x40000) != 0) {
                freezeAll();
                enterScreen(1, true, -1);
            }
            // The action also waits until panels[11] has finished playing.
            if ((pressedKeys & 0x80000) != 0 && subMode == 0 && (Actor.playerState == 0 || Actor.playerState == 3) &&
                    panels[11].isFinished())
                Actor.useAction(player);
        }
        if (gameState == 7) {
            // Parallax: scroll the layers by the level's percentage of the camera offset
            byte scaleX = levelHeader[6];
            byte scaleY = levelHeader[7];
            // levelHeader[6] and [7] are the layer scroll percentages. Example: camera x 400 px at
            // 50 gives 200.
            int offsetX = ((cameraPosX >> 14) * scaleX) / 100;
            int offsetY = ((cameraPosY >> 14) * scaleY) / 100;
            int savedLayers = layerCount;
            // Any factor other than 100 limits drawing to one layer for this call. The saved count
            // is put back right after.
            if (layerCount > 1 && (scaleX != 100 || scaleY != 100))
                layerCount = 1;
            drawScrolled(mapLayers, sprites, offsetX, offsetY);
            layerCount = savedLayers;
        }
    }



    static long deltaScale;
    private static int loadStep;
    private static int idleTicks;
    private static boolean bPause;
    private static int[] map;
    private static boolean bLowMem;
    public static int displayMode;
    static int state;
    private static boolean initOK;
    private static boolean maskResult;
    private static int phoneFlags;
    private static int textBoxState;
    private static int textGroup;
    private static int textFont;
    private static int textPalette;
    private static Sprite[] dialogueFonts;
    private static Sprite arrowSprite;
    private static int textPage;
    private static boolean isLastPage;
    private static int currentSpeaker;
    private static int textBoxFlags;
    private static Actor currentRenderedDlg;
    private static int waitSlot;
    private static boolean typedText;
    private static int charSpeed;
    private static boolean pageComplete;
    private static boolean newPage;
    private static int arrowTicks;
    private static boolean dialogueOpen;
    private static int answerOffset;
    private static int dialogueHeight;
    private static int answerFlags;
    private static int panelHeight;
    private static int contentHeight;
    private static int panelX;
    private static int panelY;
    private static int panelCorner;
    private static int[] chargeRemaining;
    private static int[] chargeRates;
    private static int chargeAmount;
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    private static boolean needsRepaint;
    private static boolean keyLocked;
    static Actor cursorActor;
    static Actor[] levelActors;
    private static Actor[] effectActors;
    private static int[][] speakerForms;
    private static int nextLevelId;
    static int matchCount;
    private static Actor[] itemActors;
    private static int[][] timersTableInts;
    private static byte[] soundDataBytes;
    private static int viewX;
    static int tickCount;
    private static int selected;
    private static int cachedGroup;
    private static int cachedId;
    private static byte cachedSprite;
    private static byte cachedLine;
    private static byte cachedColumn;
    private static int cachedLineHeight;
    private static int cachedWidth;
    private static byte cachedLineCount;

    private static void paintScene(Graphics g) {
        // State 4 draws actors without the back buffer.
        if (state != 4) {
            paintBackBuffer(g);
        }

        Actor.drawAll(g);
    }

    private static void startLevelEnd() {
        paintWorld();
        Actor.startTimer();
        setState(13, 0);
    }

    static void showEnding() {
        setState(16, 1);
        fillBackground(0);
        drawLines(backGraphics, fonts, null, 3, 21, 0, 15, 0, 210, 238, 0, 3);

    }

    private static void updateEnding() {
        switch (subMode) {
            case 1:
                if ((keysPressed & 0x820) != 0) {
                    int i = 0;
                    int collected = 0;
                    for (int n = 0; n < statBytes[1]; n++) {
                        int found = nextCollectedType(i);
                        // The search resumes after the last match. When nothing is found, found is
                        // negative and the next search starts again from 0.
                        i = found + 1;
                        if (found >= 0) {
                            collected += getCollectedCount(found);
                        }
                    }

                    // A count of 0 yields 0 instead of dividing by zero. The clamp keeps the
                    // percentage within the byte stored in bestPercents.
                    int perc = (getStat(2) > 0) ? ((collected * 100) / getStat(2)) : 0;
                    if (perc > 100) {
                        perc = 100;
                    }

                    addFatigue();
                    // The best score is written and saved only when it improves.
                    if (perc > bestPercents[currentLevel]) {
                        bestPercents[currentLevel] = (byte)perc;
                        saveProfile();
                    }

                    // A nextLevelId of 99 ends the run. optionFlags[0] becomes 2 afterwards, so a
                    // later run ends with the resume prompt instead of the state 17 panel.
                    if (nextLevelId == 99) {
                        if (optionFlags[0] == 2) {
                            showResumePrompt();
                        } else {
                            fillBackground(0);

                            layoutPanel(0, 0, 94, 120, 134, -1, false, false, 16 + 252, 3);

                            setState(17, 0);
                        }

                        optionFlags[0] = 2;
                        viewX = 0;

                        resetLevelState();

                        return;

                    } else {
                        showResults();
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void showResumePrompt() {
        fillBackground(0);
        // A status of -1 skips the prompt and clears the level directly.
        if (DeviceInfo.getStatus() != -1) {

            layoutPanel(0, 0, 99, 120, 134, -1, false, false, 16 + 252, 3);

            setState(20, 0);
        } else {
            clearLevel(true);
        }
    }

    private static void detectPhoneModel() {
        String platformName = null;
        phoneFlags = 0;

        try {
            platformName = System.getProperty("microedition.platform");
        } catch (Exception e) {
            // platform stays unknown
        }

        try {
            // If the property is missing, platformName is null and the NullPointerException is caught below,
            // leaving phoneFlags at 0.
            if (platformName.startsWith("SonyEricsson")) //contains SE phone models
            {
                for (int i = 0; i < phoneModels.length; i++) {
                    if (phoneModels[i] != null) {
                        if (platformName.startsWith("SonyEricsson" + phoneModels[i])) {
                            // Model index i sets bit i. An index of 32 or more wraps the shift
                            // onto a lower bit.
                            phoneFlags |= 1 << i;
                        }

                    }
                }
            }
        } catch (Exception e) {
            // no platform property
        }
    }

    static boolean hasPhoneFlag(int check) {
        // True when any bit of check is set.
        return (phoneFlags & check) != 0;
    }


    static void openDialogue(Sprite[] textFonts, int spriteIndex, int titleIndex, int group, int id, Sprite arrow, int speaker) {
        // The text is drawn with textFonts; sprites below is the field (the box and its parts).
        dialogueFonts = textFonts;
        textFont = 0;
        textPalette = 1;
        textGroup = group;
        textId = id;
        arrowSprite = arrow;
        textPage = 0;
        currentSpeaker = speaker;
        charSpeed = 2;
        pageComplete = false;
        newPage = true;
        arrowTicks = 0;
        textBoxState = 0;
        textBoxFlags = 0;

        // Column 2 of the speaker scales the base speed of 2: speaker 1 gives 1 and speaker 2 gives 4. Form
        // 3 waits on a timer slot, allocated only when none is held; -1 in waitSlot means none.
        switch (speakerForms[currentSpeaker][2]) {
            case 1:
                charSpeed >>= 1;
                break;
            case 2:
                charSpeed <<= 1;
                break;

            case 3:
                // wait on a timer before the text starts
                textBoxFlags |= 0x10;
                if (waitSlot == -1) {
                    waitSlot = allocSlot();
                }
                break;
            default:
                break;
        }

        int arrowHeight = 1 + absValue(getFrameAdvance(sprites[17], 2, 0));
        panels[2].setAnimation(2);
        getFrameBounds(sprites[4], 0);
        dialogueHeight = 48;
        // This top must match boxTop in drawDialogue, which repeats the same formula.
        panels[2].setPosition(240, 268 - dialogueHeight - 18 - arrowHeight);

        sprites[0].setLineGap(4);
        dialogueOpen = true;
    }

    static boolean updateDialogue(boolean forced) {
        boolean finished = false;
        animateSpeaker();

        switch (textBoxState) {
            case 0:

                if ((textBoxFlags & 0x10) != 0) {
                    // Once the 300 wait has passed, the slot is freed and -1 marks that none is
                    // held.
                    if (isSlotReady(waitSlot, 300)) {
                        freeSlot(waitSlot);
                        waitSlot = -1;
                        textBoxState = 1;
                    }

                } else {
                    textBoxState = 1;
                }


                break;
            case 1:
                if ((keysPressed & 0x820) != 0) {
                    if (!pageComplete) {
                        pageComplete = true;
                        touchSlot(waitSlot);

                    } else {
                        // arrowTicks counts frames the arrow has shown, so a page turns only after
                        // at least 5 of them.
                        if (arrowTicks >= 5) {
                            arrowTicks = 0;
                            if (!isLastPage) {
                                textPage++;
                                pageComplete = false;
                            } else {
                                // The last page moves to state 2, which closes on the next call.
                                textBoxState = 2;
                                textPage = 0;
                                pageComplete = false;
                                newPage = true;
                            }

                        }
                    }
                }
                if (pageComplete) {
                    panels[2].update();
                    arrowTicks++;
                }
                break;
            case 2:
                finished = true;
                break;
            default:
                break;
        }

        boolean closing = finished || forced;
        if (closing) {
            // Slot 10 holds an actor linked to this menu; its reference is cleared so it no longer
            // points here after closing.
            if (cardSlots[10] >= 0) {
                actorList[cardSlots[10]].ref = -1;
                cardSlots[10] = -1;
            }
            currentRenderedDlg = null;
            dialogueOpen = false;
            discardInput(1);
        }

        return closing;
    }

    private static void animateSpeaker() {
        if (currentRenderedDlg != null) {
            // The first call only switches dialog 6 to mode 3; advancing starts on the next frame.
            if (panels[6].anim != 3) {
                panels[6].setAnimation(3);
                return;
            }
            panels[6].update();
        }
    }

    static void drawDialogue(Graphics graphics) {
        int[] frameBounds = getFrameBounds(sprites[4], 0);
        int frameHeight = frameBounds[3] - frameBounds[1];
        int arrowHeight = 1 + absValue(getFrameAdvance(sprites[17], 2, 0));
        // Must stay in step with the dialog position set in openDialogue.
        int boxTop = 268 - (dialogueHeight + 18) - arrowHeight;
        int textY = boxTop + 9;
        int headerY = boxTop - frameHeight;
        int shakeX = 0;
        int shakeY = 0;
        switch (textBoxState) {
            case 0:
                // shake the header while waiting on the timer
                if ((textBoxFlags & 0x10) != 0 && waitSlot != -1) {
                    // For non-negative random values each offset is 0 or 1 pixel.
                    shakeX = -1 + (nextRandom() % 2 + 1);
                    shakeY = -1 + (nextRandom() % 2 + 1);
                }
                break;
            default:
                break;
        }
        sprites[0].drawFrame(graphics, 7, 0, headerY + shakeY, 0);
        sprites[4].drawFrame(graphics, 0, 0, boxTop - frameHeight, 0);
        sprites[4].drawFrame(graphics, 1, 0, boxTop, 0);
        int titleGroup = 5;
        int titleId = speakerForms[currentSpeaker][1];
        if (textBoxState >= 3) {
            titleGroup = textGroup;
            titleId = textId;
        }
        dialogueFonts[textFont].setPalette(textPalette);
        dialogueFonts[0].setPalette(0);
        dialogueFonts[1].setPalette(2);
        selected = 2;
        int[] iconBounds = getFrameBounds(sprites[3], 87);
        int iconWidth = iconBounds[2] - iconBounds[0];
        int[] titleBounds = getFrameBounds(sprites[0], 7);
        int titleFrameHeight = titleBounds[3] - titleBounds[1];
        int[] baseBounds = getFrameBounds(sprites[0], 0);
        int baseHeight = baseBounds[3] - baseBounds[1];
        int titleHeight = titleFrameHeight - baseHeight;
        int[] moduleBounds = getFrameRect(sprites[0], 7, 0);
        drawLines(graphics, dialogueFonts, arrowSprite, titleGroup, titleId, 1, shakeX + 9 + iconWidth,
                headerY + shakeY - (moduleBounds[3] >> 1) - baseHeight + 6, 231, titleHeight, 0, 20);
        selected = 0;
        sprites[3].drawFrame(graphics, 87, 0, headerY + shakeY, 0);
        int iconFrame = speakerForms[currentSpeaker][0] + 95;
        sprites[3].drawFrame(graphics, iconFrame, 0, headerY + shakeY, 0);
        int[] arrowBounds = panels[2].getBounds();
        int arrowWidth = arrowBounds[2] - arrowBounds[0];
        if (textBoxState == 1) {
            int textFlags = 12;
            if (pageComplete) {
                textFlags = 14;
            }
            // Bit 1 of the flags is passed only on the first frame after opening, since newPage is
            // cleared here.
            if (newPage) {
                textFlags |= 1;
                newPage = false;
            }
            int result;
            if (typedText) {
                result = drawTextBox(graphics, dialogueFonts, arrowSprite, textGroup, textId, textFont, 9, textY,
                        222 - arrowWidth, dialogueHeight, textPage, 4, charSpeed, textFlags);
            } else {
                // The non-scrolling path always reports bit 2, so the arrow shows as soon as the
                // page is drawn.
                result = 2 | (drawLines(graphics, dialogueFonts, arrowSprite, textGroup, textId, textFont, 9, textY,
                        222 - arrowWidth, dialogueHeight, textPage, 4) ? 1 : 0);
            }
            // Result bit 1 marks the last page, and bit 2 means the page is complete and the arrow
            // is shown.
            isLastPage = (result & 1) != 0;
            pageComplete = (result & 2) != 0;
            if (pageComplete) {
                panels[2].draw(graphics);
                return;
            }
        } else if (textBoxState >= 3) {
            // two answers, revealed step by step, with the chosen one highlighted
            cachedGroup = -1;
            int[] cursorBounds = panels[4].getBounds();
            int cursorWidth = cursorBounds[2] - cursorBounds[0];
            int answerX = 9 + (cursorWidth << 1);
            // The two answer ids are shorts at offsets 6 and 8 of the answer entry in textData.
            short firstAnswer = readShort(textData, answerOffset + 6);
            short secondAnswer = readShort(textData, answerOffset + 8);
            int firstHeight = measureHeight(dialogueFonts, arrowSprite, textGroup, firstAnswer, textFont, 222, 268, 0);
            int secondHeight = measureHeight(dialogueFonts, arrowSprite, textGroup, secondAnswer, textFont, 222, 268, 0);
            int lineGap = dialogueFonts[textFont].getLineGap();
            int revealed = getAnswerBit(answerFlags, 3);
            int chosen = getAnswerBit(answerFlags, 0);
            int highlightY = textY - 2;
            panels[4].setX(answerX - 2);
            int highlightW;
            int highlightH;
            if (chosen == 0) {
                highlightW = 4 + measureLine(dialogueFonts, arrowSprite, textGroup, firstAnswer, textFont,
                        222 - (cursorWidth << 1), 268, 0);
                highlightH = firstHeight + 4;
                measureLine(dialogueFonts, arrowSprite, textGroup, secondAnswer, textFont, 222 - (cursorWidth << 1), 268, 0);
                panels[4].setY(textY + (firstHeight >> 1));
            } else {
                measureLine(dialogueFonts, arrowSprite, textGroup, firstAnswer, textFont, 222 - (cursorWidth << 1), 268, 0);
                highlightY += firstHeight + lineGap;
                highlightW = 4 + measureLine(dialogueFonts, arrowSprite, textGroup, secondAnswer, textFont,
                        222 - (cursorWidth << 1), 268, 0);
                highlightH = secondHeight + 4;
                panels[4].setY(textY + firstHeight + lineGap + (secondHeight >> 1));
            }
            // States 4 and 5 reveal the answers one by one, and state 6 adds the highlight and
            // cursor. At state 7 the highlight shows only while bit 3 of answerFlags is 1.
            if (textBoxState >= 6 && (textBoxState != 7 || revealed == 1)) {
                graphics.setColor(1179903);
                graphics.fillRect(answerX - 2, highlightY, highlightW, highlightH);
            }
            if (textBoxState >= 4) {
                drawLines(graphics, dialogueFonts, arrowSprite, textGroup, firstAnswer, textFont, answerX, textY,
                        222 - (cursorWidth << 1), firstHeight, 0, 4);
            }
            if (textBoxState >= 5) {
                drawLines(graphics, dialogueFonts, arrowSprite, textGroup, secondAnswer, textFont, answerX,
                        textY + firstHeight + lineGap, 222 - (cursorWidth << 1), secondHeight, 0, 4);
            }
            if (textBoxState >= 6) {
                panels[4].draw(graphics);
            }
        }
    }

    private static void openPanel(int fontIndex, int group, int id, int x, int y, int align, boolean typeOut, boolean boxless) {
        layoutPanel(fontIndex, group, id, x, y, align, typeOut, boxless, 0x39, 0);
    }

    private static void layoutPanel(int fontIndex, int group, int id, int x, int y, int align, boolean typeOut, boolean boxless, int boxHeight, int mode) {
        panelCorner = align;

        y += 5;
        panelX = x;
        panelY = y;

        // rebuild the line cache when another text is shown
        if (group != cachedGroup || id != cachedId) {
            cachedLineCount = 0;
            cachedWidth = 0;
            cachedGroup = group;
            cachedId = id;
            cachedSprite = (byte) fontIndex;
            cachedLineHeight = fonts[fontIndex].getLineGap();
            cachedLine = 0;
            cachedColumn = 0;
        }
        int firstLine = getFirstLine(group, id);
        int lineCount = getLineCount(group, id, firstLine);
        int row = 0;
        int line = firstLine - 1;
        do {
            int next = line + 1;
            // The first pass asks for all lines; later passes ask only for the lines after the
            // last one cached.
            int remaining = cachedLineCount == 0 ? lineCount : firstLine + lineCount - next;
            line = layoutText(fonts, sprites[16], pageTexts[group], next, remaining, 160, boxHeight, row);
            row++;
        } while (line < firstLine + lineCount - 1);

        byte lines = cachedLineCount;
        contentHeight = 0;
        for (int i = 0; i < lines; i++) {
            int qHeight = measureHeight(fonts, sprites[16], group, id, fontIndex, 160, boxHeight, i);
            if (qHeight + 20 > contentHeight) {
                contentHeight = qHeight + 20;
            }
        }

        panelHeight = -20;

        // Mode bit 1 centres the 180-wide box on panelX, and bit 2 centres it vertically on panelY.
        if ((mode & 1) != 0) {
            panelX -= 180 / 2;
        }

        if ((mode & 2) != 0) {
            panelY -= (contentHeight >> 1) + 10;
        }

        textGroup = group;
        textId = id;
        textFont = fontIndex;
        textPage = 0;
        isLastPage = false;
        panelHeight -= charSpeed;
        typedText = typeOut;
        charSpeed = 2;
        pageComplete = false;
        // A centred panel opens at full height with no slide-in. Bit 4 also makes it finish at
        // once on close, without sliding out.
        if (boxless) {
            textBoxState = 1;
            panelHeight = contentHeight;
        } else {
            textBoxState = 0;
        }
        textBoxFlags = 0;


        // Bit 2 selects typed-out text; bit 8 marks the first frame of a page, which drawPanel passes to drawTextBox as flag 1.
        // Without them the whole page shows at once, so the arrow is shown immediately.
        if (typeOut) {
            textBoxFlags |= 2;

            textBoxFlags |= 8;
        } else {
            pageComplete = true;
        }


        if (boxless) {
            textBoxFlags |= 4;
        }

        panels[2].setAnimation(38);

    }

    private static boolean stepPanelSlide() {
        boolean isStop = false;
        switch (textBoxState) {
            //slide in
            case 0:
                // panelHeight is the current box height, growing or shrinking by 20 per frame step.
                panelHeight += 20 * Sprite2.tickCount;
                if (panelHeight >= contentHeight) {
                    panelHeight = contentHeight;
                    textBoxState = 1;
                }
                break;
            //scroll text
            case 1:
                panels[2].update();
                if ((keysPressed & 0x820) != 0) {
                    if (isLastPage) {
                        //goes to next mode based on flag
                        if ((textBoxFlags & 2) == 0 || pageComplete) {
                            if ((textBoxFlags & 4) != 0) {
                                isStop = true;
                                discardInput(1);
                            } else {
                                //slide out
                                textBoxState = 2;
                            }
                        }
                    } else {
                        // Setting bit 8 restarts the typing on the new page.
                        textPage++;
                        textBoxFlags |= 8;

                    }

                    //keep triggering auto scroll
                    if ((textBoxFlags & 2) != 0) {
                        pageComplete = true;
                    }
                }
                break;
            //slide out
            case 2:
                panelHeight -= 20 * Sprite2.tickCount;
                if (panelHeight <= 0) {
                    panelHeight = 0;
                    isStop = true;
                }
                break;
            default:
                break;
        }
        return isStop;
    }

    // draws the text panel for its current slide state
    private static void drawPanel(Graphics g) {
        int rectX = panelX;
        int rectY = panelY;

        switch (textBoxState) {
            case 0:
            case 2:
                drawStyledBox(g, rectX, rectY, 180, panelHeight, 0, 0xf7dc46, 0xf19a45, 1);
                return;

            case 1: {
                fonts[textFont].setLineGap(0x07);
                fonts[textFont].setPalette(textPalette);

                int test = textBoxFlags;
                // With bit 4 set no box is drawn behind the text.
                if ((test & 4) == 0) {
                    drawStyledBox(g, rectX, rectY, 180, panelHeight, 0, 0xf7dc46, 0xf19a45, 1);
                }
                if ((test & 2) != 0) {
                    int textFlags = 0;
                    if (pageComplete) {
                        textFlags = 2;
                    }
                    if ((test & 8) != 0) {
                        textFlags |= 1;
                        // Bit 8 is consumed here, so only one frame after a page change passes
                        // flag 1.
                        textBoxFlags &= ~8;
                    }


                    test = drawTextBox(g, fonts, sprites[16], textGroup, textId, textFont, rectX + 10, rectY, 160, panelHeight, textPage, 1, charSpeed, textFlags);

                    pageComplete = (test & 2) != 0;
                    isLastPage = (test & 1) != 0;
                } else {
                    isLastPage = drawLines(g, fonts, sprites[16], textGroup, textId, textFont, rectX + 10, rectY, 160, panelHeight, textPage, 1);
                }


                fonts[textFont].setLineGap(0x04);
                selected = 0;
                if (pageComplete) {
                    panels[2].setPosition(rectX + 180, rectY + panelHeight + glyphHeight(fonts[textFont]) + (fonts[textFont].getLineGap() << 1));
                    panels[2].draw(g);

                }

                break;
            }
            default:
                break;

        }

    }

    private static void drawStyledBox(Graphics g, int x, int y, int w, int h, int fillColor, int outlineColor, int shadowColor, int style) {
        int corner = panelCorner;

        //adding border
        h += 5;
        // Style bit 1 adds the outline, and bit 2 makes the corners square; the rounded outlined
        // box also gets a shadow offset by 1 pixel.
        if ((style & 1) != 0) {
            if ((style & 2) != 0) {
                g.setColor(fillColor);
                g.fillRect(x, y, w, h);

                g.setColor(outlineColor);
                g.drawRect(x, y, w, h);
            } else {
                g.setColor(shadowColor);
                g.fillRoundRect(x + 1, y + 1, w + 1, h + 1, 30, 20);


                g.setColor(fillColor);
                g.fillRoundRect(x, y, w, h, 30, 20);

                g.setColor(outlineColor);
                g.drawRoundRect(x, y, w, h, 30, 20);
            }
        } else if ((style & 2) != 0) {
            g.setColor(fillColor);
            g.fillRect(x, y, w, h);
        } else {
            g.setColor(fillColor);
            g.fillRoundRect(x, y, w, h, 30, 20);
        }

        // corner pointer of the box
        if (corner > -1 && contentHeight <= h) {
            int xCorner = x;
            int yCorner = y;
            switch (corner) {
                case 0:
                case 7:
                    yCorner += h;
                    break;
                case 3:
                case 4:
                    xCorner += w;
                    break;
                case 5:
                case 6:
                    xCorner += w;
                    yCorner += h;
                    break;
                default:
                    break;
            }

            sprites[4].drawFrame(g, corner + 3, xCorner, yCorner, 0);
        }

    }

    static void addLevelCharge(int stat, int amount) {
        // The remaining amount is kept with 14 fractional bits and accumulates, while the rate is
        // replaced by the latest call. An amount of 500 adds 8192000 and sets a rate of 16384 per
        // unit of deltaScale, so it drains over 500 units. A magnitude of 131072 or more overflows
        // the shift.
        chargeRemaining[stat] += absValue(amount) << 14;
        chargeRates[stat] = (amount << 14) / 500;
    }


    private static boolean updateCharges() {
        int i;
        boolean anyEnded = false;
        for (i = 0; i < 3; i++) {
            if (chargeRemaining[i] > 0) {
                // Signed rate times the frame scale; only its magnitude is taken off the remaining
                // amount below.
                chargeAmount = chargeRates[i] * (int)deltaScale;
                if (Actor.reachedTarget(player, i, chargeAmount)) {
                    anyEnded = true;
                    // Reaching the target, or running the remaining amount below zero, clears both
                    // the amount and the rate. The method returns true if any of the three entries
                    // ended this call.
                    chargeRemaining[i] = chargeRates[i] = 0;
                } else {
                    chargeRemaining[i] -= absValue(chargeAmount);
                    if (chargeRemaining[i] < 0) {
                        chargeRemaining[i] = 0;
                        anyEnded = true;
                        chargeRates[i] = 0;
                    }
                }
            }
        }

        return anyEnded;
    }

    private static void fillGradientRows(Graphics g, int x, int y, int w, int h, int startColor, int endColor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();


        // Widens the clip so rows outside the caller's clip are still drawn; the caller's clip is
        // restored after the loop.
        g.setClip(-1000, -1000, 2000, 2000);


        // Each channel is held as its 8-bit value times 256, so the per-row step keeps a fraction.
        // Fading from 0x000000 to 0xff0000 over 4 rows steps red by 16320, giving 0x00, 0x3f, 0x7f
        // and 0xbe. The last row stops one step short of endColor, and h of 0 throws
        // ArithmeticException.
        int red = (startColor & 0xff0000) >> 8;
        int green = startColor & 0x00ff00;
        int blue = (startColor & 0x0000ff) << 8;

        int deltaRed = (((endColor & 0xff0000) >> 8) - red) / h;
        int deltaGreen = ((endColor & 0x00ff00) - green) / h;
        int deltaBlue = (((endColor & 0x0000ff) << 8) - blue) / h;

        for (int i = 0; i < h; i++, red += deltaRed, green += deltaGreen, blue += deltaBlue) {
            // Masking with 0xff00 drops each channel's fraction and moves it back to its 0xRRGGBB
            // position.
            g.setColor((red & 0x00ff00) << 8 | (green & 0x00ff00) | blue >> 8);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static void fillGradientColumns(Graphics g, int x, int y, int w, int h, int startColor, int endColor) {
        //assuming the x,y,w,h are within the clip space

        int red = (startColor & 0xff0000) >> 8;
        int green = startColor & 0x00ff00;
        int blue = (startColor & 0x0000ff) << 8;

        // Same fixed-point scheme as fillGradientRows, stepped per column, and the clip is left
        // untouched. A w of 0 throws ArithmeticException.
        int deltaRed = (((endColor & 0xff0000) >> 8) - red) / w;
        int deltaGreen = ((endColor & 0x00ff00) - green) / w;
        int deltaBlue = (((endColor & 0x0000ff) << 8) - blue) / w;

        for (int i = 0, i_x = x; i < w; i++, red += deltaRed, green += deltaGreen, blue += deltaBlue, i_x++) {
            g.setColor((red & 0x00ff00) << 8 | (green & 0x00ff00) | blue >> 8);
            g.drawLine(i_x, y, i_x, y + h - 1);
        }
    }

    // rectangle of a bar filled to value/max inside the padded box
    private static int[] computeLayoutRect(int max, int value, int x, int y, int w, int h, int padX, int padY, int mode) {
        if (value > max) {
            value = max;
        }
        int barH = h - (padY << 1);
        // Only values above max are clamped, and max of 0 throws ArithmeticException. With w 100,
        // padX 2 and value 50 of max 100, the bar is 96 * 50 / 100 = 48 wide.
        int barW = (w - (padX << 1)) * value / max;
        int barX = x + padX;
        int barY = y + padY;
        if ((mode & 1) != 0) {
            // grows from the right
            barX += w - (padX << 1) - barW;
        } else if ((mode & 6) != 0) {
            // vertical bar, growing up when bit 4 is set
            barW = w - (padX << 1);
            barH = (h - (padY << 1)) * value / max;
            if ((mode & 4) != 0) {
                barY += h - (padY << 1) - barH;
            }
        }

        // Every call fills and returns the same shared array, so a caller keeping a rect must read
        // it before the next call. Slots 4 to 7 are always zeroed.
        clipRect[0] = barX;
        clipRect[1] = barY;
        clipRect[2] = barW;
        clipRect[3] = barH;
        clipRect[4] = 0;
        clipRect[5] = 0;
        clipRect[6] = 0;
        clipRect[7] = 0;

        return clipRect;
    }

    private static int[] savedValues;
    static int keysHeld;
    private static int menuTimer;
    private static int menuDelay;
    private static boolean loading;
    private static boolean visible;
    static int menuPage;
    private static boolean fullRedraw;
    static Sprite[] fonts;
    private static short[] elementValues;
    private static boolean showHud;
    private static boolean showMap;
    private static boolean showDialog;
    private static boolean inputEnabled;
    private static int menuCount;
    private static int flashColor;
    private static boolean effectsOn;
    private static short[][][] screenElements;
    private static int selectedTab;
    private static boolean canUpgrade;
    private static int scrollOffset;
    private static boolean fixedList;
    private static int scrollIndex;
    private static int scrollMinY;
    private static int barMarker;
    private static int comboFlashTimer;
    private static int comboFadeTimer;
    private static int comboFadeState;
    private static int bonusState;
    private static int bonusTextIndex;
    private static int bonusDuration;
    private static int energyFlash;
    private static int energyFlashDir;
    private static int healthFlash;
    private static int healthFlashDir;
    static Actor[] worldObjects;
    static short[][] pathTable;
    private static int[][] upgradeTable;
    /** The level's triggers (loadLevel), which Actor.updateTriggers checks. */
    static Actor[] triggers;
    static Actor target;
    private static Sprite2[][] animationSets;
    private static int hpBarFrame;
    private static int mpBarFrame;
    private static short[] textIds;
    private static int upgradeBase;
    private static int textSpacing;
    private static int textColor;

    private static void selectTab(int tab) {
        equipmentType = tab;
        if (tab == 0) {
            setElementFrame(10, 22, 2);
            setElementFrame(10, 23, 2);
            setElementFrame(10, 28, 1);
            setElementFrame(10, 29, 1);
            // Only tabs 0 and 1 recompute upgradeAvailable, each for its own slot. Other tabs keep the
            // previous value, but the check below can still clear it.
            upgradeAvailable = !isUpgradeMaxed(selectedColumn - 3, 0);
        } else if (equipmentType == 1) {
            setElementFrame(10, 22, 1);
            setElementFrame(10, 23, 1);
            setElementFrame(10, 28, 2);
            setElementFrame(10, 29, 2);
            upgradeAvailable = !isUpgradeMaxed(selectedColumn - 3, 1);
        } else {
            setElementFrame(10, 22, 1);
            setElementFrame(10, 23, 1);
            setElementFrame(10, 28, 1);
            setElementFrame(10, 29, 1);
        }
        // No upgrade is possible while the player's stat 1 count is zero or less.
        if (Actor.getStat(player, 1) <= 0) {
            upgradeAvailable = false;
        }
        screenDirty = true;
    }

    private static boolean isUpgradeMaxed(int group, int slot) {
        int maxLevel = Actor.getMaxStat(player, 1) >> 14;
        // A slot is maxed when its progress equals the player's limit, its level is the last one,
        // and every segment of that level is filled.
        if (gridProgress(group, slot) == maxLevel && gridLevel(group, slot) == getUpgradeMaxLevel(group, slot) - 1 && gridStep(group, slot) == gridLevel(group, slot)) {
            return true;
        }
        return false;
    }

    private static int getProgressGap(int group, int slot) {
        // The shift binds looser than the subtraction, so the integer gap is formed first and then
        // returned in 14-bit fixed point. Attribute 10.0 with progress 4 gives 6 << 14 = 98304.
        return (Actor.getMaxStat(player, 1) >> 14) - gridProgress(group, slot) << 14;
    }

    private static void drawUpgradeBar(Graphics graphics, int group, int slot, int screen) {
        short level = gridLevel(group, slot);
        short filled = gridStep(group, slot);
        // Each level uses a pair of frames. The even frame is the empty bar, whose modules are the
        // segments; the next odd frame is the filled look.
        int frame = 56 + (level << 1);
        int y = 75;
        int fillFrame = frame + 1;
        if (screen == 24) {
            y += 70;
        } else {
            y = 205;
        }
        sprites[3].drawFrame(graphics, frame, 49, y, 0);
        // Segments below filled are drawn full; segment number filled gets the clipped partial
        // fill below.
        for (int segment = 0; segment < filled; segment++) {
            int[] rect = getFrameRect(sprites[3], frame, segment);
            sprites[3].drawFrame(graphics, 57 + (level << 1), 49 + rect[0], y + rect[1], 0);
        }
        int[] rect = getFrameRect(sprites[3], frame, filled);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int width = rect[2];
        // This is the integer percent of progress towards the player's limit, computed in 14-bit
        // fixed point. Progress 3 of limit 12 gives (300 << 14) / 12 >> 14 = 25. The integer part
        // of attribute 1 must be nonzero.
        int percent = (gridProgress(group, slot) * 100 << 14) / (Actor.getMaxStat(player, 1) >> 14) >> 14;
        // Width of the partial segment: 25 percent of a 40-pixel segment is 10.
        int fillWidth = (percent * width << 14) / 100 >> 14;
        // partial segment: clip to the progress towards the next level
        graphics.setClip(49 + rect[0], y + rect[1], fillWidth, rect[3]);
        sprites[3].drawFrame(graphics, fillFrame, 49 + rect[0], y + rect[1], 0);
        // Restores the caller's clip so later drawing is not cut to the bar.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void openMenuPage(int selection) {
        fillBackground(0);
        setState(10, selection);
        switch (subMode) {
            case 0:
                {
                    drawScreen(backGraphics, 11, true, -1);
                    helpPage = 0;
                    scrollLine = 0;
                    pageFinished = false;
                    // The list length comes from element 4 only when its first field is 7;
                    // otherwise the list is empty.
                    helpPageCount = layoutRecords[11][4][0] == 7 ? (int) layoutRecords[11][4][3] : 0;
                    break;
                }
            case 1:
                drawScreen(backGraphics, 17, true, -1);
                drawElementText(backGraphics, 17, 2, 0, 5);
                // In 14-bit fixed point the credits start at y 201 (3293184 >> 14). The lower
                // limit is the negative of the measured text height, so the whole text can pass.
                scrollY = 3293184;
                scrollMinY = -measureHeight(fonts, null, 4, 2, 0, 220, 68608, 0) << 14;
                break;
            case 2:
                drawScreen(backGraphics, 13, true, -1);
                helpPage = 0;
                scrollLine = 0;
                pageFinished = true;
                helpPageCount = 1;
                break;
            default:
                break;
        }
        refreshView();
    }

    private static boolean scrollCredits(boolean withKeys) {
        boolean finished = false;
        int speed = 491;
        // Keys in mask 0x4004 speed the scroll up; keys in 0x102 run it backwards.
        if (withKeys && (keyState & 0x4004) != 0) {
            speed = 1638;
        } else if (withKeys && (keyState & 0x102) != 0) {
            speed = -1638;
        }
        // Speeds are pixels per frameTime unit in 14-bit fixed point (491 ≈ 0.03, 1638 ≈ 0.1),
        // and the text moves up as scrollY falls. Passing the end restarts at y 268 (4390912 >>
        // 14) and reports a finished pass. Scrolling backwards above 268 wraps to the end.
        if ((scrollY = (int) (scrollY - speed * frameTime)) < scrollMinY) {
            scrollY = 4390912;
            finished = true;
        } else if (scrollY > 4390912 && speed < 0) {
            scrollY = scrollMinY;
        }
        screenDirty = true;
        return finished;
    }

    private static void drawCredits(Graphics graphics) {
        fonts[0].setPalette(0);
        setArgument(0, versionDigits[0]);
        setArgument(1, versionDigits[1]);
        setArgument(2, versionDigits[2]);
        int width = getElementWidth(17, 5);
        int height = getElementHeight(17, 5);
        int x = getElementX(17, 5);
        int y = getElementY(17, 5);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        drawLines(graphics, fonts, null, 4, 2, 0, 10, scrollY >> 14, 220, scrollMinY >> 14, 0, 17);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        int topWidth = getElementWidth(17, 6);
        int topHeight = getElementHeight(17, 6);
        // The fades are drawn after the clipped text so they cover its top and bottom edges. The
        // two calls swap their colour arguments, so they fade in opposite directions.
        fillFade(graphics, getElementX(17, 6), getElementY(17, 6), topWidth, topHeight, -16777216, 16777216);
        int bottomWidth = getElementWidth(17, 7);
        int bottomHeight = getElementHeight(17, 7);
        fillFade(graphics, getElementX(17, 7), getElementY(17, 7), bottomWidth, bottomHeight, 16777216, -16777216);
    }

    private static void countLevelObjects(Actor[] levelItems, Actor[] levelObjects) {
        // -1 marks a type not present in the level. Item types (params[3]) must be below 15.
        for (int index = 0; index < 15; index++) {
            collectedCounts[index] = -1;
            firstItemIndex[index] = -1;
        }
        for (int index = 0; index < 11; index++) {
            // Stat 2 is kept because showResults divides by it for the collection percentage.
            if (index != 2) {
                statBytes[index] = 0;
            }
        }
        for (int index = 0; index < levelItems.length; index++) {
            // Only the first item of each type is recorded, and its index supplies the results
            // icon. stats[1] counts the distinct types. Type 9 is never listed.
            if (levelItems[index].type == 5 && levelItems[index].attrs[3] != 9) {
                int type = levelItems[index].attrs[3];
                if (collectedCounts[type] < 0) {
                    collectedCounts[type] = 0;
                    firstItemIndex[type] = (short) index;
                    statBytes[1]++;
                }
            }
        }
        for (int index = 0; index < levelObjects.length; index++) {
            // These are totals for kind 69 objects; the results show them beside stats 6 and 8.
            if (levelObjects[index].type == 69) {
                if (levelObjects[index].attrs[0] == 0) {
                    statBytes[7]++;
                } else if (levelObjects[index].attrs[0] == 1) {
                    statBytes[9]++;
                }
            }
        }
    }

    private static int getStat(int index) {
        if (statBytes[index] == -1) {
            return -1;
        }
        int value;
        // Stats are bytes read unsigned, with -1 meaning unset. Readable values run from 0 to 250,
        // and 251 to 254 read as 250.
        if ((value = statBytes[index] & 0xff) > 250) {
            return 250;
        }
        return value;
    }

    static void incrementStat(int index) {
        int value;
        // Unset stats stay unset, and counts stop at 250.
        if ((value = getStat(index)) >= 0 && value < 250) {
            statBytes[index]++;
        }
    }

    private static void setStat(int index, int value) {
        if (value >= 0 && value <= 250) {
            statBytes[index] = (byte) value;
        }
    }

    private static int nextCollectedType(int start) {
        int found = -1;
        // Returns the first present type at or after start, or -1 when none is left.
        for (; start < collectedCounts.length && found < 0; start++) {
            if (collectedCounts[start] != -1) {
                found = start;
            }
        }
        return found;
    }

    private static int getCollectedCount(int type) {
        return collectedCounts[type] & 0xff;
    }

    static void addCollected(Actor item) {
        int type;
        int count;
        // A type absent at level start holds -1, which reads back as 255. This check therefore
        // never counts items of a type that countLevelObjects did not find.
        if ((count = getCollectedCount(type = item.attrs[3])) >= 0 && count < 255) {
            collectedCounts[type]++;
        }
    }

    static void showResults() {
        resetElementPositions(15);
        boolean hasBonus = getStat(10) > 0;
        setElementVisible(15, 8, hasBonus);
        if (!hasBonus) {
            int height = getElementHeight(15, 8);
            // Without the bonus row, the elements below move up by its height to close the gap;
            // element 33 moves by half.
            setElementY(15, 10, (short) (getElementY(15, 10) - height));
            setElementY(15, 33, (short) (getElementY(15, 33) - (height >> 1)));
        }
        drawScreen(backGraphics, 15, true, -1);
        drawElementText(backGraphics, 15, 11, 0, 91);
        drawResultsHeader();
        drawElementText(backGraphics, 15, 12, 0, 87);
        int searchFrom = 0;
        int iconY = getElementY(15, 15) + (getElementHeight(15, 15) >> 1);
        int total = 0;
        for (int row = 0; row < statBytes[1]; row++) {
            int type;
            searchFrom = (type = nextCollectedType(searchFrom)) + 1;
            if (type >= 0) {
                int objectIndex = firstItemIndex[type] & 0xffff;
                int variant = getItemVariant(type, 4);
                worldObjects[objectIndex].sprite.sprite.setPalette(variant);
                Sprite sprite = worldObjects[objectIndex].sprite.sprite;
                int iconX = getElementX(15, row + 15) + (getElementWidth(15, row + 15) >> 1);
                sprite.drawAnimation(backGraphics, 29, 0, iconX, iconY, 0);
                int count;
                // The shown count is capped at 99, but the total below uses the full count.
                if ((count = getCollectedCount(type)) > 99) {
                    count = 99;
                }
                setArgument(0, count);
                textColor = -1;
                drawElementText(backGraphics, 15, row + 20, 0, 88);
                total += getCollectedCount(type);
            }
        }
        int percent = 0;
        // While stat 2 is 0 the percentage stays 0, so there is no division by zero. 45 of 60
        // gives 75, and results are capped at 100.
        if (getStat(2) > 0 && (percent = total * 100 / getStat(2)) > 100) {
            percent = 100;
        }
        setStat(5, percent);
        setArgument(0, percent);
        updateRating();
        // The best percentage per level is saved only when beaten. It fits a byte because it never
        // exceeds 100.
        if (percent > bestPercents[currentLevel]) {
            bestPercents[currentLevel] = (byte) percent;
            saveRecords();
        }
        drawElementText(backGraphics, 15, 25, 0, 90);
        setArgument(0, getStat(3));
        setArgument(1, getStat(4));
        drawElementText(backGraphics, 15, 26, 0, 89);
        setArgument(0, getStat(6));
        setArgument(1, getStat(7));
        drawElementText(backGraphics, 15, 27, 0, 59);
        setArgument(0, getStat(8));
        setArgument(1, getStat(9));
        drawElementText(backGraphics, 15, 28, 0, 59);
        if (hasBonus) {
            setElementVisible(15, 31, true);
            drawElementText(backGraphics, 15, 32, 0, 93);
        } else {
            setElementVisible(15, 31, false);
        }
        drawBottomBar(backGraphics, 1, 4);
        setState(15, 0);
        switch (resultOption) {
            case 0:
                setNextScreen(nextLevelId);
                break;
            case 1:
                // In challenge mode at 80 percent or more, the next screen is set only when all
                // three bits of mask 0x380 are set.
                if (bonusEligible && getStat(5) >= 80 && (Actor.itemBits & 0x380) != 896) {
                    break;
                }
                setNextScreen(nextLevelId);
                break;
            case 2:
                setNextScreen(13);
                break;
            default:
                break;
        }
        startBGMusic(7, 1);
    }

    private static void drawResults(Graphics graphics, boolean finished) {
        paintBackBuffer(graphics);
        drawOverlay(graphics);
        if (!finished) {
            paintBackBuffer(graphics);
            drawOverlay(graphics);
        }
        drawScreen(graphics, 15, false, -1);
        setArgument(0, getStat(0));
        drawElementText(graphics, 15, 14, 0, 92);
        // Element 33 blinks: two frames shown, two hidden.
        if (!finished && frameCounter % 4 < 2) {
            drawElementText(graphics, 15, 33, 1, 3);
        }
    }

    static void setResultMode(int mode) {
        resultOption = mode;
    }

    static void flashHealth() {
        healthFlashDir = 1;
    }

    static void flashEnergy() {
        energyFlashDir = 1;
    }

    private static void drawHud(Graphics graphics, int mode, int y, boolean showBars) {
        setElementX(6, 4, (short) 0);
        setElementX(6, 5, (short) 0);
        setElementY(6, 4, (short) y);
        setElementY(6, 5, (short) y);
        if (showBars) {
            int hudY = getElementY(6, 4);
            int hpFrame = hpBarFrame;
            int delta = (int) frameTime << 14;
            byte[] hpRect;
            // The bar width scales the frame width by the integer parts of current over maximum
            // health (attrs[13] and attrs[17]). The maximum must be nonzero.
            int hpWidth = ((hpRect = sprites[3].rectOf(hpFrame + 66, 0))[2] & 0xff) * (player.attrs[13] >> 14) / (player.attrs[17] >> 14);
            int barY = hpRect[1] + getElementY(6, 4);
            // Any health above zero keeps at least 2 pixels visible.
            if (player.attrs[13] > 0 && hpWidth < 2) {
                hpWidth = 2;
            }
            byte barX = hpRect[0];
            if (healthFlashDir != 0) {
                // The flash rises by 0.2 per frameTime unit and reaches 100 after 500 units. It
                // then falls back and stops at 0, which clears the direction.
                if ((healthFlash += delta * 200 / 1000 * healthFlashDir) > 1638400) {
                    healthFlash = 1638400;
                    healthFlashDir = -1;
                } else if (healthFlash < 0) {
                    healthFlash = 0;
                    healthFlashDir = 0;
                }
                // healthFlash runs from 0 to 100 (1638400) in 14-bit fixed point. level maps it to
                // 0..255 in the red channel, so 50 << 14 gives 127 and colour 0x7F0000.
                int level = 255 * healthFlash / 100 >> 14;
                flashColor = (level & 0xff) << 16;
                int maxHealth;
                int missing = (maxHealth = player.attrs[17] >> 14) - (player.attrs[13] >> 14);
                fillFadeBar(graphics, flashColor, flashColor, maxHealth, missing, barX, barY, hpRect[2] & 0xff, hpRect[3] & 0xff, 0, 0, 17);
            } else {
                graphics.setColor(0);
                graphics.fillRect(barX + hpWidth, barY, (hpRect[2] & 0xff) - hpWidth, hpRect[3] & 0xff);
            }
            if (hpWidth > 0) {
                fillBar(graphics, barX, barY, hpWidth, hpRect[3] & 0xff, 3509249, 15264774);
            }
            if (panels[20].isFinished()) {
                sprites[3].drawFrame(graphics, hpFrame + 66, 0, hudY, 0);
            } else {
                panels[20].setPosition(0, hudY);
                panels[20].draw(graphics);
                byte[] frameRect = sprites[3].rectOf(hpFrame + 66, 0);
                panels[19].setPosition(0 + frameRect[0], hudY + frameRect[1]);
                panels[19].draw(graphics);
            }
            // The energy bar is shown only while Actor.currentIndicator is 0 to 4.
            if ((0x1f & 1 << Actor.currentIndicator) != 0) {
                int mpY = getElementY(6, 4);
                int mpFrame = mpBarFrame;
                byte[] mpRect;
                int mpWidth = ((mpRect = sprites[3].rectOf(mpFrame + 73, 0))[2] & 0xff) * (player.attrs[15] >> 14) / (player.attrs[18] >> 14);
                byte mpX = mpRect[0];
                int mpBarY = mpRect[1] + getElementY(6, 4);
                graphics.setColor(0);
                graphics.fillRect(mpX + mpWidth, mpBarY, (mpRect[2] & 0xff) - mpWidth, mpRect[3] & 0xff);
                if (mpWidth > 0) {
                    fillBar(graphics, mpX, mpBarY, mpWidth, mpRect[3] & 0xff, 150200, 457156);
                }
                int chargeWidth;
                // The charge (attrs[14]) is drawn over the energy bar against the same maximum,
                // attrs[18].
                if ((chargeWidth = (mpRect[2] & 0xff) * (player.attrs[14] >> 14) / (player.attrs[18] >> 14)) > 0) {
                    fillBar(graphics, mpX, mpBarY, chargeWidth, mpRect[3] & 0xff, 16380162, 16777215);
                    if (barMarker == 1) {
                        panels[19].setPosition(mpX + chargeWidth, mpBarY);
                        panels[19].draw(graphics);
                    }
                }
                if (panels[21].isFinished()) {
                    sprites[3].drawFrame(graphics, mpFrame + 73, 0, mpY, 0);
                } else {
                    panels[21].setPosition(0, mpY);
                    panels[21].draw(graphics);
                    byte[] frameRect = sprites[3].rectOf(mpFrame + 73, 0);
                    panels[19].setPosition(0 + frameRect[0], mpY + frameRect[1]);
                    panels[19].draw(graphics);
                }
            }
        }
        if (gameState == 7) {
            if (comboCount > 0) {
                boolean comboExpired = slotAge(comboTimer) > 1500;
                boolean flashDone = true;
                int scale = 100;
                if (comboFlashTimer > -1) {
                    flashDone = isSlotReady(comboFlashTimer, 1000);
                    int elapsed = slotAge(comboFlashTimer);
                    if (flashDone) {
                        freeSlot(comboFlashTimer);
                        comboFlashTimer = -1;
                    } else if (elapsed > 0) {
                        // The scale shrinks from 200 to 100 over the 1000-long flash. 1638400 /
                        // (16384000 / elapsed) is about elapsed / 10, so elapsed 500 gives 1638400
                        // / 32768 = 50 and a scale of 150. Elapsed 0 takes the branch below, which
                        // avoids dividing by zero.
                        scale = 100 + (100 - 1638400 / (16384000 / elapsed));
                    } else {
                        scale += 100;
                    }
                }
                // States 1 and 3 last 500 on comboFadeTimer, then become 2 and 0.
                if (comboFadeState == 1 || comboFadeState == 3) {
                    if (slotAge(comboFadeTimer) >= 500) {
                        if (comboFadeState == 1) {
                            comboFadeState = 2;
                        } else if (comboFadeState == 3) {
                            comboFadeState = 0;
                        }
                        freeSlot(comboFadeTimer);
                        comboFadeTimer = -1;
                    }
                }
                // An expired combo in state 0 or 1 is dropped at once. In state 2 or 3 it first
                // runs the fade-out in state 3 and cancels any bonus message. It is dropped on a
                // later frame, once the fade has reached 0.
                if (comboExpired && comboFadeState != 3 && comboFadeState != 2) {
                    comboCount = 0;
                } else {
                    if (comboExpired) {
                        comboFadeState = 3;
                        if (bonusState != 0) {
                            bonusState = 0;
                            freeSlot(bonusTimer);
                            bonusTimer = -1;
                        }
                        if (comboFadeTimer < 0) {
                            comboFadeTimer = allocSlot();
                        }
                    }
                    if (!flashDone) {
                        beginScaling(1);
                        setScale(0, 0, scale);
                    }
                    // The animation is advanced only for this draw; restoring the frame keeps the
                    // stored frame unchanged between calls.
                    int savedFrame = panels[16].frame;
                    panels[16].update();
                    panels[16].draw(graphics);
                    panels[16].frame = savedFrame;
                    textSpacing = 2;
                    // Font 1's palette is restored afterwards so other text drawn with it keeps
                    // its colours.
                    int palette = fonts[1].getPalette();
                    fonts[1].setPalette(1);
                    byte[] labelRect = sprites[7].rectOf(0, 0);
                    setArgument(0, comboCount);
                    if (!flashDone) {
                        applyScaling(1);
                    }
                    drawLines(graphics, fonts, null, 6, 0, 1, labelRect[0] + 2 - 10, 268 + labelRect[1], labelRect[2], labelRect[3], 0, 40);
                    byte[] countRect = sprites[7].rectOf(0, 1);
                    fonts[1].setPalette(1);
                    drawLines(graphics, fonts, null, 6, 2, 1, countRect[0] + 2, 268 + countRect[1], countRect[2], countRect[3], 0, 36);
                    fonts[1].setPalette(palette);
                }
            }
            if (bonusState > 0) {
                // Bonus state 1 lasts 500, state 2 a further 1500, and after that the timer is
                // released.
                if (slotAge(bonusTimer) > bonusDuration) {
                    touchSlot(bonusTimer);
                    if (bonusState == 1) {
                        bonusState = 2;
                        bonusDuration = 1500;
                    } else if (bonusState == 2) {
                        bonusState = 0;
                        freeSlot(bonusTimer);
                        bonusTimer = -1;
                    } else if (bonusState == 2) {
                        bonusState = 3;
                        bonusDuration = 500;
                    }
                }
                byte[] bonusRect = sprites[7].rectOf(0, 2);
                textSpacing = 2;
                int palette = fonts[1].getPalette();
                fonts[1].setPalette(1);
                drawLines(graphics, fonts, null, 6, bonusTextIndex, 1, bonusRect[0], 268 + bonusRect[1], bonusRect[2] & 0xff, bonusRect[3] & 0xff, 0, 36);
                fonts[1].setPalette(palette);
            }
        }
        drawGraphElement(graphics, 6, 4, -getElementX(6, 4), 0, false);
        byte[] gaugeRect = sprites[3].rectOf(33, 0);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // This is the integer percent of attrs[16] over attrs[19], scaled to the gauge frame
        // height. 10 of 40 on a 48-pixel frame gives 25 percent and 12 pixels.
        int gaugeHeight = (((player.attrs[16] >> 14) * 100 << 14) / (player.attrs[19] >> 14) >> 14) * (gaugeRect[3] & 0xff) / 100;
        // This is the top edge, so the clipped fill rises from the frame's bottom.
        int gaugeTop = gaugeRect[1] + (gaugeRect[3] & 0xff) - gaugeHeight;
        // the gauge fills from the bottom up
        graphics.setClip(gaugeRect[0] + getElementX(6, 4), gaugeTop + getElementY(6, 4), gaugeRect[2] & 0xff, gaugeHeight);
        drawGraphElement(graphics, 6, 5, 0, 0, false);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        int step = (int) frameTime << 14;
        if (energyFlashDir != 0) {
            if ((energyFlash += step * 200 / 1000 * energyFlashDir) > 1638400) {
                energyFlash = 1638400;
                energyFlashDir = -1;
            } else if (energyFlash < 0) {
                energyFlash = 0;
                energyFlashDir = 0;
            }
        }
        byte[] textRect = sprites[3].rectOf(33, 1);
        int palette = fonts[0].getPalette();
        fonts[0].setPalette(0);
        setArgument(0, player.attrs[20]);
        if (textRect[0] + getElementX(6, 4) > 30) {
            drawLines(graphics, fonts, null, 6, 1, 0, textRect[0] + getElementX(6, 4), textRect[1] + getElementY(6, 4), textRect[2], textRect[3], 0, 3);
        }
        fonts[0].setPalette(palette);
    }

    static void addCombo() {
        boolean restart = comboCount <= 0 || comboFadeState == 3;
        if (restart) {
            comboFadeState = 1;
        }
        // A first hit, or a hit during fade-out, restarts the 500-long fade-in.
        if (restart) {
            if (comboFadeTimer < 0) {
                comboFadeTimer = allocSlot();
            } else {
                touchSlot(comboFadeTimer);
            }
        }
        comboCount++;
        // Stat 0 keeps the best combo. setStat ignores values above 250, so longer combos leave it
        // at 250.
        int best = getStat(0);
        if (comboCount > best) {
            setStat(0, comboCount);
        }
        if (comboFlashTimer < 0) {
            comboFlashTimer = allocSlot();
        }
        // comboTimer must already hold a timer. Restarting it on every hit keeps the combo alive
        // until 1500 passes without a hit.
        touchSlot(comboTimer);
        // every sixth hit in a row shows a bonus message
        if (comboCount % 6 == 5) {
            if (bonusTimer < 0) {
                bonusTimer = allocSlot();
            } else {
                touchSlot(bonusTimer);
            }
            bonusDuration = 500;
            bonusState = 1;
            // The bonus level grows by one every five hits and is capped at 14. Combos of 5, 11
            // and 53 give levels 5, 6 and 14.
            if ((bonusTextIndex = 4 + comboCount / 5) > 14) {
                bonusTextIndex = 14;
            }
        }
    }


    private static long lastTime;

    private static boolean cursorVisible;

    static Sprite2[] panels;

    private static int reserved;

    private static String[] labels2;

    private static Sprite[] activeWidgets;

    private static boolean animating2;

    private static Sprite2[][] elementGraphics;

    private static int[][] reachTable;

    private static Actor[] bonusCards;

    private static Actor[] barriers;

    private static short[] animStarts;

    private static byte[] actionCounts;

    static Actor collisionOwner;

    private static Actor cachedActor;

    private static Actor spareActor;

    private static void drawIndicator(Graphics g, int weapon, int slot, int x, int y) {
		// A type of -1 draws nothing, and so does any type without a frame below.
		if (weapon == -1)
			return;

		Sprite2 src = panels[11];
		int[] rects = getSpriteFrameRectFlag(src, slot, true);

		int x2 = x + rects[0];
		int y2 = y + rects[1];

		int frameIdx = -1;
		switch (weapon) {
		case 1:
			frameIdx = 80;
			break;
		case 0:
			frameIdx = 81;
			break;
		case 5:
			frameIdx = 82;
			break;
		case 2:
			frameIdx = 88;
			break;
		case 3:
			frameIdx = 83;
			break;
		}
		if (frameIdx > -1)
			panels[11].sprite.drawFrame(g, frameIdx, x2, y2, 0);
	}

    static void setCursorFrame() {
		if (Actor.selectedIndex == -1) {
			panels[11].setAnimation(64, 0);
		} else {
			panels[11].setAnimation(63, 0);
		}
	}

    static void resetCursorPosition() {
    	// Pixel positions are shifted into the same 14-bit fixed-point form that other code reads
    	// back with >> 14.
    	panels[11].x = getElementX(6, 7) << 14;
    	panels[11].y = getElementY(6, 7) << 14;
		setCursorFrame();
		showLastFrame(panels[11]);
	}

    /**
     * Unlisted ids also map to 1, the same value combineLayers treats as "no override".
     */
    private static int tileFlag(int id) {
    	switch (id) {
    	case 0:
    		return 1;
    	case 4:
    		return 4;
    	case 6:
    		return 32;
    	case 7:
    		return 8192;
    	case 10:
    		return 64;
    	case 8:
    		return 128;
    	case 12:
    		return 2;
    	case 14:
    		return 2 << 8;
    	}
    	return 1;
    }

    static short[][] remapTiles(short[][] tileMapData, byte[] tileTypes) {
		short[][] flags = new short[tileMapData.length][tileMapData[0].length];
		for (int x = 0; x < tileMapData.length; x++) {
			for (int y = 0; y < tileMapData[x].length; y++) {
				// A negative tile index means an empty cell and gets the default flag 1.
				if (tileMapData[x][y] < 0) {
					flags[x][y] = 1;
				} else {
					int tileData = tileFlag(tileTypes[tileMapData[x][y] & 0xFFFF]);
					flags[x][y] = (short) tileData;
				}
			}
		}
		return flags;
	}

    private static short[][] combineLayers(short[][][] tileMapData, byte[] layer0Types, byte[] layer1Types) {
		short[][] combined = new short[tileMapData[0].length][tileMapData[0][0].length];
		for (int x = 0; x < tileMapData[0].length; x++) {
			for (int y = 0; y < tileMapData[0][x].length; y++) {
				short layer0Tile = tileMapData[0][x][y];
				short layer1Tile = tileMapData[1][x][y];
				int layer0Flag;
				if (layer0Tile < 0) {
					layer0Flag = 1;
				} else {
					layer0Flag = tileFlag(layer0Types[layer0Tile]);
				}
				int layer1Flag;
				if (layer1Tile < 0) {
					layer1Flag = 1;
				} else {
					layer1Flag = tileFlag(layer1Types[layer1Tile]);
				}
				// the second layer wins unless it only carries the default flag
				if (layer1Flag == 1) {
					combined[x][y] = (short) layer0Flag;
				} else {
					combined[x][y] = (short) layer1Flag;
				}
			}
		}
		return combined;
	}

    static void refreshView() {
    	touchSlot(contextCount);
    	// The pulse and HUD position are reset only while hudState is -1.
    	if (hudState == -1) {
    		slideStep = 128;
    		hudX = hudHiddenX;
    	}
    }

    static void selectCollisionMap(Actor actor) {
    	// Only type 50 actors carry their own collision map. Any other actor, or null, falls back
    	// to the main tileFlags map.
    	if (actor != null && actor.type == 50) {
    		collisionMap = Actor.getCollisionMap(actor);
    		collisionOwner = actor;
    	} else {
    		collisionMap = tileFlags;
    		collisionOwner = null;
    	}
    }

    private static void applyZoneFlags() {
		Actor zone;
        int zoneCount = barriers.length;
		for (int i = 0; i < zoneCount; i++) {
			zone = barriers[i];
			// Z levels are clamped to -1..0 and ORed into bits 14-15. For -1, (-1 & 0xF) << 14 is
			// 0x3C000, and narrowing to short keeps only bits 14 and 15, which getCollisionZ reads
			// back as -1. A level of 0 adds nothing, and ORing never clears Z bits that were
			// already set.
			int zoneX = zone.sprite.x >> 14;
			int zoneY = zone.sprite.y >> 14;
			int tileX1 = worldToTileX(zoneX);
			int tileX2 = worldToTileX(zoneX + zone.attrs[0]);
			int tileY1 = worldToTileY(zoneY);
			int tileY2 = worldToTileY(zoneY + zone.attrs[1]);
			int zoneLevel = zone.attrs[2];
			if (zoneLevel > 0)
				zoneLevel = 0;
			else if (zoneLevel < -1) {
				zoneLevel = -1;
			}
			for (int x = tileX1; x <= tileX2; x++) {
				for (int y = tileY1; y <= tileY2; y++) {
					collisionMap[x][y] |= (zoneLevel & 0xF) << 14;
				}
			}
		}
	}

    private static int getCollisionZ(int mapX, int mapY) {
		int tileX = worldToTileX(mapX);
		int tileY = worldToTileY(mapY);
		int cell = 0;
		if (tileX < collisionMap.length && tileX >= 0 && tileY < collisionMap[tileX].length && tileY >= 0) {
			cell = collisionMap[tileX][tileY];
			// Reads the signed Z from bits 14-15. The short is sign-extended before the shift, so
			// 01 gives 1, 10 gives -2 and 11 gives -1. A cell outside the active map gives 0.
			return
					((cell & (1 << 15)) != 0 ? -(1 << 4) : 0)
						| (cell >> 14);
		} else {
			String message = "COL_GetZFromCollisionMap out of range: (";
			message += mapX;
			message += ",";
			message += mapY;
			message += ")";
			new StringBuffer().append(message).toString();
		}
		return cell;
	}

    static int getZDelta(int x, int y, int direction, int width, int offsetX, int height, int offsetY) {
        int mapX = x;
        int mapY = y;
        switch(direction) {
            // Each direction moves the probe to the leading edge of the box and looks one 16-pixel
            // tile beyond it. The result is the target Z minus the current Z.
            case 0x0408:
                x -= offsetX;
                mapX = x - (1 << 4);
                break;
            case 0x0102:
                y -= offsetY;
                mapY = y - (1 << 4);
                break;
            case 0x1010:
                x += width - offsetX - 1;
                mapX = x + (1 << 4);
                break;
            case 0x4004:
            	y += height - offsetY - 1;
                mapY = y + (1 << 4);
        }
        int currentZ = getCollisionZ(x, y); // Z from current position
        int targetZ = getCollisionZ(mapX, mapY); // Z from mapX, mapY
        return targetZ - currentZ;
    }

    private static void releaseBonusCards() {
        for (int i = 0; i < bonusCards.length; i++) {
            int cardType = bonusCards[i].type;
            int cardX = bonusCards[i].sprite.x >> 14;
            int cardY = bonusCards[i].sprite.y >> 14;
            int tileX1 = worldToTileX(cardX);
            int tileX2 = worldToTileX(cardX + bonusCards[i].attrs[0]);
            int tileY1 = worldToTileY(cardY);
            int tileY2 = worldToTileY(cardY + bonusCards[i].attrs[1]);
            for (int x = tileX1; x <= tileX2; x++) {
                for (int y = tileY1; y <= tileY2; y++) {
                    switch (cardType) {
                    case 67:
                        collisionMap[x][y] |= 256;
                    }
                }
            }
        }
        // The cards are disposed and the array dropped after stamping, so this can only run once
        // per load.
        for (int i = 0; i < bonusCards.length; i++) {
            bonusCards[i].dispose(true);
            bonusCards[i] = null;
        }
        bonusCards = null;
    }

    static boolean isBlocked(int x, int y, int direction, int width, int offsetX, int height, int offsetY) {
        int mapX = x;
        int mapY = y;
        switch(direction) {
            case 0x0408:
                mapX = x - offsetX;
                break;
            case 0x0102:
                mapY = y - offsetY;
                break;
            case 0x1010:
                mapX = x + width - offsetX - 1;
                break;
            case 0x4004:
                mapY = y + height - offsetY - 1;
                break;
        }
        int tileX = worldToTileX(mapX);
        int tileY = worldToTileY(mapY);
        if (tileX < 0 || tileX >= collisionMap.length || tileY < 0 || tileY >= collisionMap[0].length) {
        	return false;
        }
        // Bit 8 is the bit releaseBonusCards stamps for type 67 cards. Points outside the map are
        // never blocked.
        return (collisionMap[tileX][tileY] & (1 << 8)) != 0;
    }

    private static void selectCollisionMapAt(int posX, int posY, boolean render) {
        int cameraX = cameraPosX >> 14;
        int cameraY = cameraPosY >> 14;
        boolean onScreen = pointInRect(cameraX, cameraY, cameraX + 240, cameraY + 268, posX, posY);
        selectCollisionMap(null);
        // Switches to an actor's collision map only when the main-map tile carries none of bits 9,
        // 7, 3 and 1. Inside the 240x268 camera rectangle every actor is searched; outside it only
        // auras are. This leaves collisionOwner and collisionMap changed, so callers save and restore
        // collisionOwner.
        if (!testFlag(worldToTileX(posX), worldToTileY(posY), (1 << 9) + (1 << 7) + (1 << 3) + (1 << 1))) {
            Actor container = null;
            container = onScreen?Actor.findAt(posX, posY, false):Actor.findAmong(posX, posY, auras, 0,
                auras.length, false, false);
            selectCollisionMap(container);
        }
    }

    static boolean hasFlagAt(int posX, int posY, int flag) {
        // The active map is restored so the caller's collisionOwner is unchanged.
        Actor savedActor = collisionOwner;
        selectCollisionMapAt(posX, posY, false);
        boolean ret = testFlag(worldToTileX(posX), worldToTileY(posY), flag);
        selectCollisionMap(savedActor);
        return ret;
    }

    static boolean raycastFlag(int startX, int startY, int endX, int endY, int flag) {
        int posXDiff = endX - startX;
        int posYDiff = endY - startY;
        int posXAbs = absValue(posXDiff);
        int posYAbs = absValue(posYDiff);
        boolean hit = false;
        // Points closer than 8 units on both axes report no hit without sampling.
        if (posXAbs < (1 << 3) && posYAbs < (1 << 3)) {
        	return false;
        }
        // Samples every 8 units along the longer axis, and the endpoints are swapped so stepping
        // is always positive. For (0,0) to (32,8) the intercept is 0 and the samples are (0,0),
        // (8,2), (16,4), (24,6) and (32,8). Integer division truncates every interpolated
        // coordinate.
        if ((posXAbs >= posYAbs || posYAbs == 0) && posXAbs != 0) {
            // mostly horizontal: step along x
            if (posXDiff < 0) {
                int swap = startX;
                startX = endX;
                endX = swap;
                posXDiff = -posXDiff;
                swap = startY;
                startY = endY;
                endY = swap;
                posYDiff = -posYDiff;
            }
            int intercept = startY - posYDiff * startX / posXDiff;
            int rayX = startX;
            while (rayX <= endX && !hit) {
                int rayY = posYDiff * rayX / posXDiff + intercept;
                hit = hasFlagAt(rayX, rayY, flag);
                rayX += 1 << 3;
            }
        } else {
            // mostly vertical: step along y
            int intercept = 0;
            if (posYDiff < 0) {
                int swap = startX;
                startX = endX;
                endX = swap;
                posXDiff = -posXDiff;
                swap = startY;
                startY = endY;
                endY = swap;
                posYDiff = -posYDiff;
            }
            // With no x difference rayX stays at the start x, which avoids dividing by zero.
            if (posXDiff != 0) {
                intercept = startY - posYDiff * startX / posXDiff;
            }
            int rayX = startX;
            int rayY = startY;
            while (rayY <= endY && !hit) {
                if (posXDiff != 0) {
                    rayX = (rayY - intercept) * posXDiff / posYDiff;
                }
                hit = hasFlagAt(rayX, rayY, flag);
                rayY += 1 << 3;
            }
        }
        return hit;
    }

    private static boolean testFlag(int tileX, int tileY, int flag) {
        if ((tileX >= collisionMap.length || tileX < 0 || tileY >= collisionMap[tileX].length ||
            tileY < 0)) {
        	// A cell outside the map counts as flagged on the main tile map, so the map edge acts
        	// like a wall. Inside an actor's own map it counts as not flagged.
        	return collisionOwner==null?true:false;
        }
        return (collisionMap[tileX][tileY] & flag) != 0;
    }

    static boolean testFlagAt(int posX, int posY, int flagMask) {
        boolean flag = false;
        Actor savedActor = collisionOwner;
        selectCollisionMapAt(posX, posY, false);
        int tileX = worldToTileX(posX);
        int tileY = worldToTileY(posY);
        // Unlike testFlag, a cell outside the map always reports false here.
        if (tileX >= collisionMap.length || tileX < 0 || tileY >= collisionMap[tileX].length || tileY < 0) {
        	flag = false;
        }
        else {
        	flag = (collisionMap[tileX][tileY] & flagMask) != 0;
        }
        selectCollisionMap(savedActor);
        return flag;
    }

    static int getTileAt(int posX, int posY) {
        Actor savedActor = collisionOwner;
        selectCollisionMapAt(posX, posY, false);
        int tileX = worldToTileX(posX);
        int tileY = worldToTileY(posY);
        short ret = 0;
        if (tileX >= collisionMap.length || tileX < 0 || tileY >= collisionMap[tileX].length || tileY < 0) {
        	// Out-of-map cells read as 2 on the main map and 0 on an actor's map.
        	ret = collisionOwner==null?(short)2:(short)0;
        }
        else {
        	ret = collisionMap[tileX][tileY];
        }
        selectCollisionMap(savedActor);
        return ret;
    }

    static boolean isSolidAt(int posX, int posY) {
        // Bits 13 and 5 are what tileFlag yields for ids 7 and 6.
        return hasFlagAt(posX, posY, (1 << 13) + (1 << 5));
    }

    static int snapToTileX(int posX, int posY) {
        Actor savedActor = collisionOwner;
        selectCollisionMapAt(posX, posY, false);
        posX = tileToWorldX(worldToTileX(posX));
        selectCollisionMap(savedActor);
        return posX;
    }

    static int snapToTileY(int offsetY, int py) {
        Actor savedActor = collisionOwner;
        selectCollisionMapAt(offsetY, py, false);
        offsetY = tileToWorldY(worldToTileY(py));
        selectCollisionMap(savedActor);
        return offsetY;
    }

    static int findExtremeOffset(int posX, int posY, boolean alongX, boolean min, boolean isPlayer) {
        int cameraX = cameraPosX >> 14;
        int cameraY = cameraPosY >> 14;
        boolean onScreen = pointInRect(cameraX, cameraY, cameraX + 240, cameraY + 268, posX, posY);
        Actor[] candidates = null;
        int candidateCount = 0;

        if (onScreen) {
            // Inside the camera rectangle only the first bonusCount queue entries are candidates.
            candidates = bonusQueue;
            candidateCount = bonusCount;
        }
        else {
            candidates = auras;
            candidateCount = auras.length;
        }
        Actor savedActor = collisionOwner;
        int best = -1;

        for (int i = 0; i < candidateCount; i++) {
            Actor container = Actor.findAmong(posX, posY, candidates, i, candidateCount,
                isPlayer, false);
            if (container != null) {
                selectCollisionMap(container);
                int offset = -1;
                if (alongX) {
                    offset = tileToWorldX(worldToTileX(posX));
                } else {
                    offset = tileToWorldY(worldToTileY(posY));
                }
                // A negative best means no match yet, so offsets are expected to be non-negative.
                // alongX selects the x axis, and min keeps the smallest value instead of the
                // largest.
                if (best < 0 || min && offset < best || !min && offset > best) {
                    best = offset;
                }
                // skip ahead to the matched actor; the loop increment moves past it
                while (i < candidateCount && container != candidates[i]) {
                    i++;
                }
            } else {
                // A null from findAmong means no further candidate contains the point, so the scan
                // stops.
                i = candidateCount;
            }
        }

        // When no candidate actor contains the point, the value comes from the main tile map.
        if (best < 0) {
            selectCollisionMap(null);
            if (alongX) {
                best = tileToWorldX(worldToTileX(posX));
            } else {
                best = tileToWorldY(worldToTileY(posY));
            }
        }
        selectCollisionMap(savedActor);
        return best;
    }

    static int findExtremeX(int posX, int posY, boolean keepMin) {
        int cameraX = cameraPosX >> 14;
        int cameraY = cameraPosY >> 14;
        boolean onScreen = pointInRect(cameraX, cameraY, cameraX + 240, cameraY + 268, posX, posY);
        Actor[] candidates = null;
        int candidateCount = 0;
        if (onScreen) {
            candidates = bonusQueue;
            candidateCount = bonusCount;
        }
        else {
            candidates = auras;
            candidateCount = auras.length;
        }
        Actor savedActor = collisionOwner;
        int extreme = -1;
        for (int i = 0; i < candidateCount; i++) {
            Actor container = Actor.findAmong(posX, posY, candidates, i,
                candidateCount, true, false);
            if (container != null) {
                selectCollisionMap(container);
                int snappedX = tileToWorldX(worldToTileX(posX));
                // keepMin keeps the smallest snapped x, otherwise the largest is kept.
                if (extreme < 0 || keepMin && snappedX < extreme || !keepMin && snappedX > extreme) {
                    extreme = snappedX;
                }
                while (i < candidateCount && container != candidates[i]) {
                    i++;
                }
            }
            else {
                i = candidateCount;
            }
        }
        if (extreme < 0) {
            selectCollisionMap(null);
            extreme = tileToWorldX(worldToTileX(posX));
        }
        selectCollisionMap(savedActor);
        return extreme;
    }

    private static void stampAllSpriteFlags(Actor[] actors) {
        if (actors != null) {
            int i = 0;
            while (i < actors.length) {
                stampSpriteFlags(actors[i], true);
                i++;
            }
        }
    }

    static void clearCellFlags(short[][] map, int mode) {
        int rows = map.length;
        for (int i = 0; i < rows; i++) {
            int cols = map[i].length;
            for (int j = 0; j < cols; j++) {
                // Clears bits 10, 4 and 3 in every cell and leaves all other bits, including Z,
                // untouched.
                map[i][j] = (short)
                		(map[i][j] & ~((1 << 10) + (1 << 4) + (1 << 3)));
            }
        }
    }

    static void applyTerrainEdit(Actor actor, int mode) {
        // Mode 1 clears bit 4 for any type 5 actor. Mode 0 sets it only when the actor is active.
        // Any other mode walks the area without changing anything.
        if (actor != null && actor.type == 5 && (mode == 1 || Actor.isActive(actor))) {
            int itemType = actor.attrs[3];
            int top = actor.sprite.y >> 14;
            int orientation = actor.attrs[40];
            int width = 0;
            int height = 0;
            // For orientation 0 the area is centred vertically on the sprite and shifted by the
            // glyph offset. Otherwise its bottom edge sits at the sprite's y. In both cases it is
            // centred horizontally.
            if (orientation == 0) {
                width = defField(itemType, 31);
                height = defField(itemType, 32);
                top -= height >> 1;
                top += glyphAt(itemType, 30);
            } else {
                width = defField(itemType, 33);
                height = defField(itemType, 34);
                top -= height;
            }
            int left = (actor.sprite.x >> 14) - (width >> 1);
            int auraIndex = actor.attrs[44];
            int step = 1 << 4;
            int cellX = 0;
            int rowsLeft = 0;
            rowsLeft = height - 1;
            int cellY = top;
            // walk the area in tile-sized steps, ending exactly on the last pixel row/column
            while (rowsLeft > -step) {
                cellX = left;
                int colsLeft = width - 1;
                while (colsLeft > -step) {
                    int tileX = cellX / step;
                    int tileY = cellY / step;
                    if (tileX < tileFlags.length && tileX >= 0 && tileY < tileFlags[tileX].length &&
                        tileY >= 0) {
                        switch (mode) {
                        case 1:
                            tileFlags[tileX][tileY] = (short)
                            		(tileFlags[tileX][tileY] & ~(1 << 4));
                            break;
                        case 0:
                            tileFlags[tileX][tileY] = (short)
                            		(tileFlags[tileX][tileY] | 1 << 4);
                        }
                    }
                    // Mirrors the edit into the aura's own collision map for points that lie
                    // inside that aura. The previously active map is restored afterwards.
                    if (auraIndex >= 0) {
                        Actor aura = auras[auraIndex];
                        if (Actor.containsPoint(cellX, cellY, aura)) {
                            Actor savedActor = collisionOwner;
                            selectCollisionMap(aura);
                            int mapX = worldToTileX(cellX);
                            int mapY = worldToTileY(cellY);
                            if (mapX < collisionMap.length &&
                                mapX >= 0 && mapY < collisionMap[mapX].length && mapY >= 0) {
                                switch (mode) {
                                case 1:
                                    collisionMap[mapX][mapY] = (short)
                                    		(collisionMap[mapX][mapY] & ~(1 << 4));
                                    break;
                                case 0:
                                    collisionMap[mapX][mapY] = (short)
                                    		(collisionMap[mapX][mapY] | 1 << 4);
                                }
                            }
                            selectCollisionMap(savedActor);
                        }
                    }
                    if (colsLeft > 0 && colsLeft < step) {
                        cellX += colsLeft;
                        colsLeft = 0;
                    } else {
                        cellX += step;
                        colsLeft -= step;
                    }
                }
                if (rowsLeft > 0 && rowsLeft < step) {
                    cellY += rowsLeft;
                    rowsLeft = 0;
                } else {
                    cellY += step;
                    rowsLeft -= step;
                }
            }
        }
    }

    private static int getSpriteFlag(Actor actor) {
        // Bit 3 is the default for any type not listed. Type 15 picks bit 3, 6 or 7 from
        // attrs[17].
        int flag = 1 << 3;
        switch (actor.type) {
        case 15:
            flag = 1 << 3;
            if (actor.attrs[17] == 1) {
                flag = 1 << 6;
            } else if (actor.attrs[17] == 2) {
                flag = 1 << 7;
            }
            break;
        case 13:
            flag = 1 << 10;
            break;
        case 63:
            flag = 1 << 11;
            break;
        case 17:
            flag = 1 << 12;
        }
        return flag;
    }

    /**
     * Stamps are always written into the main tile map, never into an actor's own map. They cover
     * attrs[2] by attrs[3] tiles starting at the actor's tile, and cells outside the map are
     * skipped.
     */
    static void stampSpriteFlags(Actor actor, boolean snapToTile) {
        if (actor != null) {
            int flag = getSpriteFlag(actor);
            Actor savedActor = collisionOwner;
            selectCollisionMap(null);
            int posX = actor.sprite.x >> 14;
            int posY = actor.sprite.y >> 14;
            int tileX = worldToTileX(posX);
            int tileY = worldToTileY(posY);
            // Type 16 stamps no flags but can still be snapped.
            if (actor.type != 16) {
                int i = 0;
                while (i < actor.attrs[2]) {
                    int j = 0;
                    while (j < actor.attrs[3]) {
                        if (tileX + i >= 0 && tileY + j >= 0 && tileX + i < collisionMap.length && tileY + j < collisionMap[tileX + i].length) {
                            collisionMap[tileX + i][tileY + j] = (short)
                            		(collisionMap[tileX + i][tileY + j] | flag);
                        }
                        j++;
                    }
                    i++;
                }
            }
            // Snapping aligns the sprite to its tile's screen position. It is skipped for type 15
            // actors whose attrs[14] is nonzero.
            if (snapToTile && (actor.type != 15 || actor.attrs[14] == 0)) {
                actor.sprite.setX(tileToWorldX(tileX));
                actor.sprite.setY(tileToWorldY(tileY));
            }
            selectCollisionMap(savedActor);
        }
    }

    /**
     * Clears the same area stampSpriteFlags fills. Flags are shared bits, so another actor stamped
     * with the same bit on an overlapping cell loses it too.
     */
    static void clearSpriteFlags(Actor actor) {
        if (actor != null) {
            int flag = getSpriteFlag(actor);
            Actor savedActor = collisionOwner;
            selectCollisionMap(null);
            int posX = actor.sprite.x >> 14;
            int posY = actor.sprite.y >> 14;
            int tileX = worldToTileX(posX);
            int tileY = worldToTileY(posY);
            int i = 0;
            while (i < actor.attrs[2]) {
                int j = 0;
                while (j < actor.attrs[3]) {
                    if (tileX + i >= 0 && tileY + j >= 0 && tileX + i < collisionMap.length &&
                        tileY + j < collisionMap[tileX + i].length) {
                        collisionMap[tileX + i][tileY + j] = (short) (collisionMap
                        		[tileX + i][tileY + j] & ~flag);
                    }
                    j++;
                }
                i++;
            }
            selectCollisionMap(savedActor);
        }
    }

    /**
     * True only when both corner tiles of the box lie inside the active map.
     */
    static boolean isAreaValid(int x, int y, int width, int height) {
        int tileX1 = worldToTileX(x);
        int tileY1 = worldToTileY(y);
        int tileX2 = worldToTileX(x + width);
        int tileY2 = worldToTileY(y + height);
        if (tileX2 >= collisionMap.length || tileX1 < 0 || tileY2 >= collisionMap[tileX1].length ||
            tileY2 >= collisionMap[tileX2].length || tileY1 < 0) {
        	return false;
        }
        return true;
    }

    static boolean isInBounds(short[][] map, int x, int y) {
        boolean inside = false;
        // Tiles are 16 pixels. Integer division truncates toward zero, so x values from -15 to -1
        // fall in tile 0.
        int tileX = x / (1 << 4);
        int tileY = y / (1 << 4);
        inside = tileX < map.length && tileX >= 0 && tileY < map[tileX].length && tileY >= 0;
        return inside;
    }

    static boolean anyFlagInArea(int x, int y, int width, int height, int unused) {
        boolean found = false;
        int endX = x + width;
        int endY = y + height;
        int posX = x;
        // Samples every pixel with both ends included, so a w by h area costs (w+1)*(h+1) lookups.
        while (posX <= endX) {
            int posY = y;
            while (posY <= endY) {
                if (hasFlagAt(posX, posY, (1 << 13) + (1 << 7) +
                		(1 << 6) + (1 << 5) + (1 << 2) + (1 << 1))){
                    found = true;
                    break;
                }
                posY += 1;
            }
            posX += 1;
        }
        return found;
    }

    static boolean checkLineFlags(int x, int y, int length, int offset, int direction, int flag) {
        return checkEdgeFlags(x, y, length, offset, direction, flag, false);
    }

    static boolean checkEdgeFlags(int x, int y, int length, int offset, int direction, int flag, boolean requireAll) {
        boolean result = false;
        if ((direction & (1 << 14) + (1 << 8) + (1 << 2) + (1 << 1)) != 0) {
            // horizontal edge: sample along x
            int pos = x;
            while (pos < x + length) {
                boolean hit = hasFlagAt(pos, y + offset, flag);
                if (requireAll) {
                    if (!hit) {
                        return false;
                    }
                } else if (hit) {
                    result = true;
                    break;
                }
                // The first step is 15, so when x is tile-aligned each later sample falls on the
                // last pixel of a tile. For x = 0 and length 40 the samples are 0, 15 and 31. With
                // requireAll, the result is true only if every sample hits, and a length of 0 or
                // less also gives true. A direction matching neither mask gives false.
                if (pos == x) {
                    pos += (1 << 4) - 1;
                } else {
                    pos += 1 << 4;
                }
            }
            if (requireAll) {
                result = true;
            }
        } else if ((direction & (1 << 12) + (1 << 10) + (1 << 4) + (1 << 3)) != 0) {
            // vertical edge: sample along y
            int pos = y;
            while (pos < y + length) {
                boolean hit = hasFlagAt(x + offset, pos, flag);
                if (requireAll) {
                    if (!hit) {
                        return false;
                    }
                } else if (hit) {
                    result = true;
                    break;
                }
                if (pos == y) {
                    pos += (1 << 4) - 1;
                } else {
                    pos += 1 << 4;
                }
            }
            if (requireAll) {
                result = true;
            }
        }
        return result;
    }


	private static int[] stateValues;
	private static boolean stateFlag;
	private static int activeLevel;
	private static int colorSeed;
	private static int colorDelta;
	private static int eqColor;
	private static int pendingSlot;
	private static int flashDuration;
	private static int hintIndex;
	private static Actor[] emitterActors;
	static int levelStartSlot;
	private static int fadeTarget;
	static Actor[] type5Actors;
	static Actor[] cornerElements;
	static Actor[] type69Actors;
	private static int[][][] idMaps;
	static byte[] eventBytes;
	static int cameraPhase;
	private static int driftState;
	private static int frozenCameraX;
	private static int frozenCameraY;
	static int panOffsetX;
	static int panOffsetY;
	private static Actor cameraTarget;
	static int targetOffsetX;
	private static int targetOffsetY;
	private static int transitionElapsed;
	private static int transitionDuration;
	private static int transitionTargetX;
	private static int transitionTargetY;
	private static int crateX;
	private static int crateY;
	private static int cameraFlags;
	private static int camOffsetX;
	private static int camOffsetY;
	private static int ladderCount;
	private static int cameraSpeedX;
	private static int cameraSpeedY;
	private static short[] triggerRects;
	private static short[] eventCmds;
	private static short[][] spriteDefs;
	private static Actor selectedEntity;
	static int effectFlags;
	private static int stickyFlags;
	static byte[] scriptBytes;
	static int dialogCount;
	private static boolean inDialog;
	private static byte[] pathGrid;
	private static byte[] pathCols;
	private static byte[] pathRows;
	private static byte[] pathStep;
	private static byte[] pathLengths;
	private static int freePathSlots;
	private static Dialog pathFinder;
	private static byte[] ringCounts;
	private static byte[][] ringCapacity;
	private static byte[][] ringOccupancy;
	private static short[][] indexGrid;
	private static byte[][] ringWidths;
	private static byte[][] maskRows;
	private static byte[] pendingReleases;
	static int nearbyX;
	static int nearbyY;
	private static short[] eventValues;
	private static int[] scrollState;
	private static Image backBuffer;
	private static Graphics backGraphics;
	/** The 480 x 134 wrap-around buffer that the level map scrolls through. */
	private static Image scrollBuffer;
	private static Graphics scrollGraphics;
	private static int[] imageScales;
	static int[] colorBuf;
	private static short[][] waypoints;
	private static byte statusByte;

	/**
	 * Turns ids stored in the level data into list indices and mapped values for actor links,
	 * script operands, sprite definitions and waypoint links. It consumes idMaps, which is
	 * null afterwards.
	 */
	private static void remapLevelLinks() {
		remapLinks(itemSprites, idMaps[1]);
		remapLinks(pickupSprites, idMaps[1]);
		remapLinks(walls, idMaps[1]);
		remapLinks(type69Actors, idMaps[1]);
		remapLinks(cornerElements, idMaps[1]);
		Actor.resetTiles(walls);
		Actor.refreshAll(cornerElements);

		int[][] lookup = idMaps[1];
		int[][] operandMap = idMaps[2];
		byte[] code = scriptBytes;
		int pos = 0;
		// each command: opcode, argument count, then argc 16-bit arguments
        for ( int argc; pos < code.length; pos += argc << 1 ) {
        	// The opcode and the count are read unsigned, so both range from 0 to 255.
        	int op = code[ pos++ ] & 0xff;
        	argc = code[ pos++ ] & 0xff;
    		// Special codes are handled entirely by Actor and skip both remapping passes.
    		if (Actor.isSpecialCode( op ))
        		Actor.runCode( code, op, pos, lookup, operandMap );
    		else {
            	switch( op ) {	
        		// A negative argument marks an unresolved reference whose raw id sits in the
        		// following slot. It is replaced by the mapped value, or by -1 when the id has no
        		// mapping.
        		case 112:
        			{ if (readShort( code, pos + 4 ) < 0) writeShort( code, pos + 4, (short)lookupMapped( lookup, readShort( code, pos + 6 ) ) ); }
        			break;
        		case 120:
        			{ if (readShort( code, pos ) < 0) writeShort( code, pos, (short)lookupMapped( lookup, readShort( code, pos + 2 ) ) ); }
        			break;                				
        		case 113:
        			{ if (readShort( code, pos + 2 ) < 0) writeShort( code, pos + 2, (short)lookupMapped( lookup, readShort( code, pos + 4 ) ) ); }
        			break;
        		case 121:
        		case 122:
        			{ if (readShort( code, pos + 8 ) < 0) writeShort( code, pos + 8, (short)lookupMapped( lookup, readShort( code, pos + 10 ) ) ); }
        			break;
        		// Each of the two pairs is rewritten only when its id slot is non-negative.
        		case 178: 
        			{ short rawId; if (readShort( code, pos + 10 ) < 0 && (rawId = readShort( code, pos + 12 )) >= 0) writeShort( code, pos + 10, (short)lookupMapped( lookup, rawId ) ); }
        			{ short rawId; if (readShort( code, pos + 14 ) < 0 && (rawId = readShort( code, pos + 16 )) >= 0) writeShort( code, pos + 14, (short)lookupMapped( lookup, rawId ) ); }
        			break;
        		case 117:
        		case 127:
        		case 172:
        			writeShort( code, pos, (short)findTrackGroup( readShort( code, pos ) ));
        			break;

        		default: break;	
            	}

            	// argSlot: argument slot to remap, refKind: kind of object it refers to
        		int argSlot = -1, refKind = -1;
        		switch( op ) {
    			case 110: argSlot = 1; refKind = groupObjectType(readShort(code, pos)); break;
    			case 112: argSlot = 1; refKind = groupObjectType(readShort(code, pos)); break;
    			case 118: argSlot = 1; refKind = groupObjectType(readShort(code, pos)); break;
    			case 119: argSlot = 1; refKind = groupObjectType(readShort(code, pos)); break;
    			case 170: argSlot = 1; refKind = groupObjectType(readShort(code, pos)); break;
    			case 173: argSlot = 1; refKind = groupObjectType(readShort(code, pos)); break;
	
    			case 151: argSlot = 1; refKind = 33; break;
    			case 159: argSlot = 0; refKind = 10; break;
    			
    			case 150: argSlot = 0; refKind = 20; break;
    			case 156: argSlot = 0; refKind = 64; break;

    			case 113: argSlot = 0; refKind = 22; break;
    			case 114: argSlot = 0; refKind = 22; break;
    			case 157: argSlot = 0; refKind = 22; break;
    			case 158: argSlot = 0; refKind = 22; break;

    			case 121: argSlot = 6; refKind = 1; break;

    			case 142: argSlot = 0; refKind = 50; break;
    			case 143: argSlot = 0; refKind = 50; break;
    			
    			case 124: argSlot = 0; refKind = 50; break;
    			
    			case 125: argSlot = 0; refKind = 15; break;
    			case 145: argSlot = 0; refKind = 15; break;
    			
    			case 146: argSlot = 0; refKind = 18; break;
    			case 147: argSlot = 0; refKind = groupObjectType(3); break;
    			// Only a value of 4 in argument 1 falls through to the 184 remap. Otherwise argSlot
    			// stays -1 and nothing is rewritten.
    			case 148: if (readShort(code, pos + 2) != 4) {
    				refKind = -1; break;
    			}
    			case 184: argSlot = 0; refKind = 60; break;
    			case 115: argSlot = 0; refKind = 1; break;
    			case 116: argSlot = 0; refKind = 1; break;
    			}
        		remapCodeOperand(operandMap, argSlot, code, pos, refKind);
        		
        		// A few opcodes carry a second operand to rewrite. For all other opcodes, hasSecond
        		// stays false and no call is made.
        		argSlot = -1; refKind = -1;
        		boolean hasSecond = true;
        		switch( op ) {
    			case 118: argSlot = 5; refKind = groupObjectType(readShort(code, pos + 8)); break;
    			case 124: argSlot = 1; refKind = 60; break;
    			case 150: argSlot = 1; refKind = 60; break;
    			case 161: 
    			case 151: argSlot = 0; refKind = 62; break;
    			default: hasSecond = false; break;
        		}
        		if (hasSecond) remapCodeOperand(operandMap, argSlot, code, pos, refKind);    		
    		}
        }

		int[][] defMap = idMaps[0];
		// Slots 4 and 7 are read as unsigned 16-bit values before the lookup in layer 0.
		for (int p = 0; p < spriteDefs.length; p++) {
			int id1;
			if ((id1 = (spriteDefs[ p ][ 4 ] & 0xffff)) >= 0)
				spriteDefs[ p ][ 4 ] = (short)lookupMapped( defMap, id1 );

			int id2;
			if ((id2 = (spriteDefs[ p ][ 7 ] & 0xffff)) >= 0)
				spriteDefs[ p ][ 7 ] = (short)lookupMapped( defMap, id2 );			
		} 
		
		for (int p = 0, id; p < bulletSprites.length; p++)
			if ((id = bulletSprites[ p ].attrs[ 3 ]) >= 0)
				bulletSprites[ p ].attrs[ 3 ] = findObjectIndex( 10, id );

		int[][] linkMap = idMaps[2];
		// Unmatched links become -1 here. initLevel later turns any negative link into a link to
		// its own row.
		for (int p = 0; p < waypoints.length; p++) {
			waypoints[ p ][ 2 ] = (short)lookupMapped( linkMap, waypoints[ p ][ 2 ] );
		}
		
		for (int p = 0; p < auras.length; p++) {
			int id = auras[ p ].attrs[ 6 ];
			auras[ p ].attrs[ 6 ] = lookupMapped( linkMap, id );
		}

		for (int p = 0; p < borderElements.length; p++) {
			int id = borderElements[ p ].attrs[ 3 ];
			borderElements[ p ].attrs[ 3 ] = lookupMapped( linkMap, id );
		}

		for (int p = 0; p < cornerElements.length; p++) {
			if (cornerElements[ p ].type == 81) {
				int id = cornerElements[ p ].attrs[ 11 ];
				cornerElements[ p ].attrs[ 11 ] = lookupMapped( linkMap, id );
			}
			else {
				if (cornerElements[ p ].type == 80) {
					int id = cornerElements[ p ].attrs[ 7 ];
					cornerElements[ p ].attrs[ 7 ] = lookupMapped( linkMap, id );
				}
			}
		}		
		
		for (int p = 0; p < walls.length; p++) { 
			if (walls[ p ].type == 25) {
				int id = walls[ p ].attrs[ 4 ];
				walls[ p ].attrs[ 4 ] = lookupMapped( linkMap, id );
			}
			else {
				if (walls[ p ].type == 36) {
					int id = walls[ p ].attrs[ 4 ];
					walls[ p ].attrs[ 4 ] = lookupMapped( linkMap, id );
				}
			}
		}

		Actor.clearAll( checkpointSprites );

		// trigger records are 6 shorts long; slot 5 holds the record index
		if (triggerRects != null) {
			for (int p = 0; p < triggerRects.length; p += 6) 
				triggerRects[ p + 5 ] = (short)(p / 6);
		}
		
		// The layers are dropped once every link is resolved, so this method can run only once per
		// load. A second call would fail on the null array.
		for (int p = 0; p < idMaps.length; p++) {
			idMaps[ p ] = null;
		}
		idMaps = null;
	}

	/**
	 * Resolves an object id to its position in the list that holds that kind. Kind 0 returns 0
	 * without a search. An unlisted kind, or an id that no actor has, returns -1. The first match
	 * wins.
	 */
	static int findObjectIndex( int type, int id ) {
	    int index = -1;
	    
		Actor[] list = null;
		switch( type ) {
		case 0: return 0;
		case 1: 
			list = pickupSprites; 
			break; 
		case 5: 
			list = type5Actors;
			break;
		case 10: 
		case 11: 
		case 12: 
        case 13:
        case 17: 
			list = enemies; 
			break; 
		case 15: 
			list = itemSprites;
			break; 
		case 18: 
			list = coins;
			break; 
		case 20:
			list = borderElements; 
			break; 
		case 22: 
		case 23:
		case 24:
		case 25: 
		case 26:
        case 27:
		case 31: 
		case 32: 
		case 33:
		case 34:
		case 36: 
			list = walls;
			break;
		case 50: 
			list = auras;
			break;
		case 62: 
		case 63:				
			list = checkpointSprites;
			break;
		case 69: 
			list = type69Actors;
			break;	
		case 80:
		case 81:
        case 82:
		case 83:
		case 84:
		case 86:
		case 87:
			list = cornerElements; 
			break;
		}

		if (list != null) {
			for (int i = 0; i < list.length; i++) 
				if (list[ i ].id == id) {
            		index = i;
            		break;
	    		}
		}
		return index;
	}
	
	
	private static void selectLevelFonts() {
		sprites[ layerSprites[ 0 ] & 0xff ].setPalette( levelHeader[ 2 ] & 0xff );
		// The second font is selected only when the level defines more than one.
		if (layerCount > 1) sprites[ layerSprites[ 1 ] & 0xff ].setPalette( levelHeader[ 10 ] & 0xff );		
	}
	
	private static void initLevel() {
		collectGarbage();
	    
		ringCounts = new byte[ 2 ];
		ringCapacity = new byte[ 2 ][ 10 ];
		ringOccupancy = new byte[ 2 ][ 10 ];
		indexGrid = new short[ 2 ][ 10 ];
		ringWidths = new byte[ 2 ][ 10 ];
		maskRows = new byte[ 2 ][ 10 ];
		reachTable = new int[ 2 ][ 3 ];
		pendingReleases = new byte[ 120 ];
		// A negative levelHeader[11] means there is no start action.
		if (levelHeader[ 11 ] >= 0 && isInstantAction( levelHeader[ 11 ] )) {
			runAction( levelHeader[ 11 ], true );
			screenDirty = false;
		}
		// These frames are built once per run from sprites 24 to 30, with one Sprite2 per frame,
		// each fixed at its own frame.
		if (sprites[ 24 ] != null && animFrames == null) {
			animFrames = new Sprite2[ 7 ][];
			for (int i = 0; i < animFrames.length; i++) {
				animFrames[ i ] = new Sprite2[ sprites[ i + 24 ].animFrameCount.length ];
				for (int j = 0; j < animFrames[ i ].length; j++) {
					 animFrames[ i ][ j ] = new Sprite2( sprites[ i + 24 ], 0, 0, null );
					 animFrames[ i ][ j ].restartAnimation( j );
				}
			}
		}

		for (int i = 0; i < emitterTable.length; i++) {
			emitterTable[ i ][ 4 ] = 0;
	 		
			if (i < 0 || i >= emitterTable.length) continue;
			// each entry owns 150 consecutive particle slots
			int start = i * 150;
			int end = start + 150;
			// particleSlots needs at least emitterTable.length * 150 rows. For example, entry 2
			// covers rows 300 to 449.
			for (int j = start; j < end; j++) particleSlots[ j ][ 6 ] = -1;
		}

		for (int p = 0; p < bulletSprites.length; p++) {
		 	Actor actor = bulletSprites[ p ];
		 	
		 	// bounds stored as left, top, width, height
		 	int[] box = actor.sprite.getBounds();
		   	actor.attrs[ 5 ] = box[ 0 ];
			actor.attrs[ 6 ] = box[ 1 ];
			// getBounds is read as left, top, right, bottom. For example, {10, 4, 30, 20} gives a
			// width of 20 and a height of 16.
			actor.attrs[ 7 ] = box[ 2 ] - box[ 0 ];
			actor.attrs[ 8 ] = box[ 3 ] - box[ 1 ];
			int id = actor.attrs[ 2 ];
			// attrs[2] indexes spriteDefs, and slot 3 of that definition gives the starting frame.
			actor.sprite.restartAnimation( spriteDefs[ id ][ 3 ] );
			actor.attrs[ 10 ] = 0;
		}
		
		Actor.initList( coins );
		advanceHistory();
		// gameState is read here, after the start action. Its value decides at the end whether the
		// queues and audio are reset.
		int startState = gameState;
		// The scroll buffer and its work arrays are allocated on the first level only and reused
		// afterwards.
		if (scrollBuffer == null) {
			scrollState = new int[ 17 ];
			scrollGraphics = (scrollBuffer = Image.createImage( 480, 134 )).getGraphics();				
			imageScales = new int[ 7680 ];
			colorBuf = new int[ 15360 ];
		}

		fillBackground( 0 );
        drawScaled( );
		resetCharges();
		selectCollisionMap( null );
        stampAllSpriteFlags( enemies );
        stampAllSpriteFlags( decorations );
        stampAllSpriteFlags( checkpointSprites );
        stampAllSpriteFlags( bulletSprites );
        for (int i = 0; i < itemSprites.length; i++) {
        	Actor item;
        	if ((item = itemSprites[ i ]).attrs[ 11 ] == 0) {
        		int[] box = item.sprite.getBounds();
                // attrs[25] is the sprite width taken from its bounds.
                item.attrs[ 25 ] = absValue( box[ 0 ] - box[ 2 ] );
                
                int span = 20 + item.attrs[ 25 ]; 
                // For a non-negative random value, the offset lies in -20 to attrs[25]-1; a width
                // of 30 gives -20 to 29. The offset is then shifted into the 14-bit fixed-point
                // scale used by sprite positions.
                item.attrs[ 24 ] = ((nextRandom() % span) - 20) << 14;
        	}
        }

        for (int i = 0; i < enemies.length; i++) {
        	if (enemies[ i ].type == 12) Actor.initBoss( enemies[ i ] );
        } 

        effectFlags = 0;
        stickyFlags = 0;
        cameraPhase = 0;
        driftState = 0;
        cameraPosX = 0;
        cameraPosY = 0;
        panOffsetX = 0;
        panOffsetY = 0;
        frozenCameraX = 0;
        frozenCameraY = 0;
        cameraTarget = null;
        targetOffsetX = 0;
        targetOffsetY = 0;
        transitionElapsed = 0;
        transitionDuration = 0;
        transitionTargetX = 0;
        transitionTargetY = 0;
        crateX = 0;
        crateY = 0;
        cameraFlags = 0;		
        camOffsetX = 0;
        camOffsetY = 0;		
        ladderCount = 0;
        cameraSpeedX = 0;
        cameraSpeedY = 0;
        
        pendingSpawn = -1;
        navigateToAt( player, 0, 0, 0 );
        checkTriggers( player );
        resetState();
        noBlood = false;        
		pendingSlot = -1;

		// A held slot is freed and then marked -1, so it is not freed twice.
		if (flashSlot > -1) {
			freeSlot( flashSlot );
			flashSlot = -1; 
		}				

        // links without a target point to themselves
        for (int i = 0; i < waypoints.length; i++) {
			if (waypoints[ i ][ 2 ] < 0)
				waypoints[ i ][ 2 ] = (short)i;
			
			short index = waypoints[ i ][ 2 ];
			// The target must be a valid row index. The back-link in slot 6 is set only while it
			// is still -1, so it keeps the lowest row that points there.
			if (waypoints[ index ][ 6 ] == -1) 
				waypoints[ index ][ 6 ] = (short)i;	
			waypoints[ i ][ 0 ] = (short)tileToWorldX( worldToTileX( waypoints[ i ][ 0 ] ) );
			waypoints[ i ][ 1 ] = (short)tileToWorldY( worldToTileY( waypoints[ i ][ 1 ] ) );
		} 

		Actor.setupAll( auras );		
		Actor.clearList( borderElements );	
		Actor.dropAll( decorations );		
        Actor.fillAll( checkpointSprites );
        
        for (int i = 0; i < cornerElements.length; i++) {
        	Actor.setup( cornerElements[ i ] );
        }         
        
        Actor[] itemList = itemSprites;
        Actor aura;
        for (int i = 0; i < itemList.length; i++) {
        	if (itemList[ i ].type == 15 && itemList[ i ].attrs[ 14 ] == 1) {
        		// Sprite coordinates are 14-bit fixed point, so >> 14 gives whole units.
        		if ((aura = Actor.findNear( itemList[ i ].sprite.x >> 14, itemList[ i ].sprite.y >> 14, auras, 0, auras.length, false, true )) != null) {
 				   Actor.bindSprite( itemList[ i ], aura.attrs[ 20 ] );
        	 	
				   // The conversion runs with the aura's collision map active. The previous owner is
				   // restored before the item is moved.
				   Actor savedActor = collisionOwner; 
				   selectCollisionMap( aura );
				   int mapX = toScreenX( worldToTileX( itemList[ i ].sprite.x >> 14 ) );
				   int mapY = toScreenY( worldToTileY( itemList[ i ].sprite.y >> 14 ) );
				   selectCollisionMap( savedActor );
				   itemList[ i ].sprite.setPosition( mapX, mapY );
	       	   }
        	}  
        }
        
        stampAllSpriteFlags( itemSprites );
		Actor.startTimer();
		Actor.setActive( player );
		Actor.x = 0;
		Actor.spawnX = player.sprite.x;
		Actor.spawnY = player.sprite.y;
        
		shiftShakeHistory();
		scrollState[ 10 ] = 0;
		scrollState[ 8 ] = -1;

		Sprite.resetCache();
        for (int p = 0; p < type5Actors.length; p++)
        	Actor.drawEntry( type5Actors[ p ] );
	   	        	    
        Actor.finishEntries();
		
		panels[ 12 ].restartAnimation( 22 );	    	     		
		panels[ 7 ].restartAnimation( 7 );	
		panels[ 10 ].restartAnimation( 8 );	
        
        levelStartSlot = allocSlot(); 
        comboTimer = allocSlot();
        comboCount = 0;
        fadeStep = 0;
        fadeTarget = 0;

        panels[ 16 ].restartAnimation( 0 );	    
        panels[ 16 ].setPosition( 0, 268 );
        panels[ 19 ].restartAnimation( 31 );
   
		
		panels[ 20 ].setAnimation( (hpBarAnim + 41), 0 );
		showLastFrame( panels[ 20 ] );         
		panels[ 21 ].setAnimation( (mpBarAnim + 48), 0 );
		showLastFrame( panels[ 21 ] );				

		resetElementFrames( 6 );

		hintIndex = -1; 
		
		pathGrid = new byte[ 550 ];
		pathStep = new byte[ 20 ];
		pathLengths = new byte[ 20 ];
		pathCols = new byte[ 500 ];
		pathRows = new byte[ 500 ];
		freePathSlots = 20;

	  	for (int i = 0; i < 20; i++) pathLengths[ i ] = 0; 
		chatIndex = 0;
	  	(pathFinder = new Dialog()).configure( 22, 25, pathGrid, 10, 14, 0, 4 );
	  		
		sprites[ 18 ].setPalette( levelHeader[ 2 ] & 0xff );

		// Game state 6 (loading) keeps the queue, the visible set, the audio channels and the dialog flag from
		// before.
		if (startState != 6) {
	        clearQueue();
	        collectVisible();
	        AudioChannels.reset();
	        inDialog = false;
		}
	}

	/**
	 * Chooses, per actor type, which attributes hold the link. The defaults apply to every
	 * unlisted type, and to type 69 when attrs[2] is 1 or less.
	 */
	private static void remapLinks( Actor[] actors, int[][] idMap ) {
		// checkAttr: attribute checked, idAttr: attribute looked up, linkAttr: attribute written, clearAttr: attribute cleared on failure
		for (int p = 0, checkAttr, idAttr, clearAttr, linkAttr; p < actors.length; p++) {
			checkAttr = 6; idAttr = 7; linkAttr = 6; clearAttr = 8;
            switch( actors[ p ].type ) {
            case 22:
            	checkAttr = 5;
            	idAttr = 6;
            	linkAttr = 5;
            	clearAttr = 0;
            	break;
            case 23:
            	checkAttr = 3;
            	idAttr = 4;
            	linkAttr = 3;
            	clearAttr = 0;
            	break;
            case 24:
            	checkAttr = -1;
            	idAttr = 12;
            	linkAttr = 12;
            	clearAttr = -1;
            	break;
            case 25:
            	checkAttr = 1;
            	idAttr = 2;
            	linkAttr = 1;
            	clearAttr = 0;
            	break;
            case 26:
            	checkAttr = 1;
            	idAttr = 2;
            	linkAttr = 1;
            	clearAttr = 0;
            	break;
            case 29:
            	checkAttr = 13;
            	idAttr = 14;
            	linkAttr = 13;
            	clearAttr = 0;
            	break;            
            case 31:
            	checkAttr = 5;
            	idAttr = 6;
            	linkAttr = 5;
            	clearAttr = 0;
            	break;     
            case 32:
            	checkAttr = 1;
            	idAttr = 2;
            	linkAttr = 1;
            	clearAttr = 0;
            	break;   
            case 33:
            	checkAttr = 1;
            	idAttr = 2;
            	linkAttr = 1;
            	clearAttr = 0;
            	break;               	
            case 36:
            	checkAttr = 1;
            	idAttr = 2;
            	linkAttr = 1;
            	clearAttr = 0;
            	break;     
            case 69:
            	if (actors[ p ].attrs[ 2 ] > 1) {
                	checkAttr = -1;
                	idAttr = 2;
                	linkAttr = 2;
                	clearAttr = -1;
            	}
            	break;            	
            case 80:
            case 83:
            case 84:
            case 86:
            	checkAttr = -1;
            	idAttr = 6;
            	linkAttr = 6;
            	clearAttr = -1;
            	break;  
             }

            remapOperand( actors, idMap, p, checkAttr, idAttr, linkAttr, clearAttr );

            // some types carry a second link
            int hasSecond = 0;
          	checkAttr = -1; idAttr = -1; clearAttr = -1; linkAttr = -1;	
            switch( actors[ p ].type ) {
	            case 31:
	            	checkAttr = 7;
	            	idAttr = 8;
	            	linkAttr = 7;
	            	clearAttr = 0;
	            	hasSecond = 1;
	            	break;
	            	
	            case 33:
	            	checkAttr = 8;
	            	idAttr = 9;
	            	linkAttr = 8;
	            	clearAttr = -1;
	            	hasSecond = 1;
	            	break;	            	
	            	
	         	case 86:
	            	checkAttr = -1;
	            	idAttr = 17;
	            	linkAttr = 17;
	            	clearAttr = -1;
	            	hasSecond = 1;
	            	break; 
       	     }
            	
            if (hasSecond != 0) remapOperand( actors, idMap, p, checkAttr, idAttr, linkAttr, clearAttr );
		}
	}

	private static void remapOperand( Actor[] actors, int[][] idMap, int p, int checkAttr, int idAttr, int linkAttr, int clearAttr ) {
		// A negative attribute at checkAttr marks an unresolved link. When checkAttr is below zero, the link
		// is remapped without that check. When checkAttr is past the end of attrs, the actor is left
		// untouched. Note that && binds tighter than ||.
		if (checkAttr < 0 || checkAttr < actors[ p ].attrs.length && actors[ p ].attrs[ checkAttr ] < 0) {
			int index;
			if ((index = lookupMapped( idMap, actors[ p ].attrs[ idAttr ] )) >= 0) {
				actors[ p ].attrs[ linkAttr ] = index;
				return;
			}
			// Types 24 and 29 keep the failed lookup as -1 instead of clearing clearAttr.
			if (actors[ p ].type == 24 || actors[ p ].type == 29) {
 				actors[ p ].attrs[ linkAttr ] = index;
 				return;	
			}
			if (clearAttr >= 0) actors[ p ].attrs[ clearAttr ] = 0;
		}
	}
	
	/**
	 * argSlot is the argument slot to rewrite, or -1 for none. refKind picks the lookup: 60 maps
	 * through operandMap, 64 searches triggerRects, and anything else goes through
	 * findObjectIndex.
	 */
	private static void remapCodeOperand( int[][] operandMap, int argSlot, byte[] code, int pos, int refKind ) {
    	if (argSlot >= 0) {
			short value;
			// Slot n sits at byte offset 2n from the first argument, so slot 3 is at pos + 6. Only
			// positive values are resolved; zero and negative values stay as written.
			if ((value = readShort( code, pos + ( argSlot << 1 ) )) > 0) { 
				int i = 0;
				if (refKind == 60)
					i = lookupMapped( operandMap, value );
				else
		        	if (refKind == 64) {
		        		int result = -1;
		        		
		        		// Slot 5 still holds each record's saved id at this point. It is
		        		// overwritten with the record index only after the script pass, so this
		        		// match depends on that order. With no match, the result is -1.
		        		for (i = 0; i < triggerRects.length; i += 6) {
		                    if (triggerRects[ i + 5 ] == value) {
		                    	result = i / 6;
		                    	break;
		                    }
		        		}
		        		
		        		i = result;
		        	} else i = findObjectIndex( refKind, value );
				writeShort( code, pos + ( argSlot << 1 ), (short)i );
			}
    	}
	
	}
  
	/**
	 * Map rows are (id, mapped) pairs, and the first match wins. A result of -1 means the id has
	 * no mapping. The scan is linear, so each call costs the idMap length.
	 */
	static int lookupMapped( int[][] idMap, int id ) {
		int value = -1;
		for (int n = 0; value < 0 && n < idMap.length; n++) {
			if (idMap[ n ][ 0 ] == id) {
				value = idMap[ n ][ 1 ];
			}
		}
		return value;
	}


    private static boolean initialized;
    private static int currentLevelName;
    private static boolean redrawNeeded;
    private static int[] levelValues;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollXBuffered;
    private static boolean scrolling;
    private static int scrollYBuffered;
    private static int activeEffect;
    static int hudResource;
    static int levelTimer;
    private static int musicResource;
    private static int scrollXDelta;
    static int levelSlot;
    static Actor scrollActor;
    static Actor[] platforms;
    private static Actor[] pickups;
    static Actor[] switches;
    static Actor[] hazards;
    static Actor[] spawnQueue;
    static Actor[] activeQueue;
    private static Actor[] bosses;
    static Actor[] obstacles;
    static Actor[] movers;
    static Actor[] collectibles;
    static int[][] spawnData;
    private static Actor[] sceneryActors;
    private static Actor[] checkpoints;
    private static Actor[] companions;
    private static short[][][] roomLayouts;
    static short[][] roomFlags;
    private static byte[] roomState;
    private static byte[][][] roomObjects;
    private static int[][] pathData;
    private static Actor[] reserveActors;
    private static short[] tileIds;
    private static short[] tileX;
    private static short[] tileY;
    private static boolean tilesLoaded;
    private static short[][] paletteData;
    private static byte[][] collisionMasks;
    private static byte[] collisionFlags;
    private static short[][] tileAnimations;
    private static Actor targetActor;
    static byte[] messageData;
    private static int[] messageOffsets;
    private static byte[] messageFlags;
    private static int messageCount;
    static Actor messageActor;
    private static int messageResource;
    private static byte[] eventArgs;
    private static byte[] eventTargets;
    private static byte[] eventStates;
    private static byte[] eventDelays;
    private static byte[] scriptCodes;
    private static byte[][] scriptArgs;
    private static byte[][] scriptTargets;
    private static short[][] scriptPositions;
    private static byte[][] scriptConditions;
    private static byte[][] scriptResults;
    private static int[][] scriptValues;
    private static byte[] scriptStates;
    private static short[] cursorPath;
    private static byte[] cursorFlags;
    private static byte[] bossDefeatedStore;
    static int fontResource;
    private static Actor shadowActor;
    private static short[] lineStartsShorts;
    private static short[] lineEndsShorts;
    static short[][][] layerFrames;
    static short[][][] layerOffsetsTableShorts;
    static short[][] layerBounds;
    static short[][] layerSizes;
    static short[][][] animFramesTableShorts;
    static short[][] animTimes;
    private static short[][] animOffsets;
    static short[][] animBounds;
    static short[][][] animSequences;
    private static short[][] animLinks;
    private static short[][] animFlags;
    private static int[] bufferColors;
    private static Graphics backBufferGraphics;
    static int[] fadeColors;
    private static short[][] overlayData;
    private static byte[] waveTypes;
    private static short[] waveTimes;
    private static byte[] waveCounts;
    private static int activeWaves;
    private static short[] waveX;
    private static boolean[] waveActive;
    private static short[] waveY;
    private static int[] waveTimers;
    private static byte[] waveStates;
    private static int[] wavePosX;
    private static int[] wavePosY;
    private static int[] waveSpeedX;
    private static int[] waveSpeedY;
    private static int[] waveDelays;
    private static boolean[][] visibleCells;
    private static boolean[][] solidCells;
    private static byte[][] cellTypes;
    private static int ambientTrack;
    private static int ambientResource;

    /** assigns sprite definitions to all loaded actors */
    private static void assignAllSprites() {
        // The player is assigned before Actor.resetSpriteState runs. Every other group is assigned
        // after it.
        assignActorSpriteDefinition(player);
        Actor.resetSpriteState();
        for (int i = 0; i < enemies.length; i++)
            assignActorSpriteDefinition(enemies[i]);
        for (int i = 0; i < items.length; i++)
            assignActorSpriteDefinition(items[i]);
        for (int i = 0; i < pickups.length; i++)
            assignActorSpriteDefinition(pickups[i]);
        for (int i = 0; i < switches.length; i++)
            assignActorSpriteDefinition(switches[i]);
        for (int i = 0; i < hazards.length; i++)
            assignActorSpriteDefinition(hazards[i]);
        for (int i = 0; i < collectibles.length; i++)
            assignActorSpriteDefinition(collectibles[i]);
        for (int i = 0; i < npcs.length; i++)
            assignActorSpriteDefinition(npcs[i]);
        for (int i = 0; i < sceneryActors.length; i++)
            assignActorSpriteDefinition(sceneryActors[i]);
        for (int i = 0; i < effects.length; i++)
            assignActorSpriteDefinition(effects[i]);
        // Only obstacles of type 34 whose attrs[7] is 0 get a sprite here. Other obstacles
        // keep the sprite they have.
        for (int i = 0; i < obstacles.length; i++) {
            if (obstacles[i].type == 34)
                if (obstacles[i].attrs[7] == 0)
                    assignActorSpriteDefinition(obstacles[i]);
        }
        // Particles may be absent. When present, they all share slot 33.
        if (particles != null) {
            for (int i = 0; i < particles.length; i++)
                particles[i].setSprite(sprites[33]);
        }
    }

    /** assigns the sprite matching the actor's kind and variant */
    private static void assignActorSpriteDefinition(Actor actor) {
        // The kind is read from attrs[0] and the variant from attrs[1]. The general table
        // row is (kind - 4) * 30 + variant, so kind 5, variant 3 reads index 33. Kinds below 4
        // would give a negative index.
        int actorKind = actor.attrs[0];
        int variant = actor.attrs[1];
        int index = 0;
        // Kind 8 uses index variant + 24, which is the same slot as kind 4 with that variant plus
        // 24. Kind 8, variant 2 reads index 26.
        if (actor.attrs[0] == 8) {
            index = variant + 24;
        } else if (actor.attrs[0] == 26){
            // Kind 26 skips the index table and uses the variant directly as a slot in sprites.
            actor.setSprite(sprites[variant + 0]);
            return;
        } else {
            index = (actorKind - 4) * 30 + variant;
        }
        // A negative entry means no sprite is mapped, and the actor keeps whatever sprite it
        // already has.
        if (actorSlots[index] >= 0)
            actor.setSprite(sprites[actorSlots[index]]);
    }

    /** returns the sprite index for the given kind and variant */
    static int spriteIndexOf(int kind, int variant) {
        // Only the general row formula applies here. Kinds 8 and 26 resolve differently in
        // assignActorSpriteDefinition.
        return actorSlots[(kind - 4) * 30 + variant];
    }

    /** releases the current level's actors, sprites and data; for a new game
     * also the shared sprite tables */
    static void clearLevel(boolean newGame) {
        AudioChannels.stop();
        freeSlot(musicResource);
        musicResource = -1;
        scrollXDelta = 0;
        bonusCount = 0;
        comboCount = 0;
        levelTimer = 0;
        Actor.clearAll(0, player);
        if (newGame) {
            // Slot 18 must be filled on a new game. Slot 19 is optional.
            sprites[18].free();
            sprites[18] = null;
            if (sprites[19] != null) {
                sprites[19].free();
                sprites[19] = null;
            }
        }
        if (newGame) {
            // This sweep runs before the switch loop below nulls slots 10 and 11. Sprites shared
            // with those slots are therefore still recognised and kept. Each freed entry is set to
            // -1 so a later lookup treats it as unmapped.
            for (int i = 0; i < actorSlots.length; i++) {
                if (actorSlots[i] >= 0) {
                    if (sprites[actorSlots[i]] != null) {
                        if (sprites[actorSlots[i]] != sprites[10]
                            && sprites[actorSlots[i]] != sprites[11]) {
                            sprites[actorSlots[i]].free();
                            sprites[actorSlots[i]] = null;
                            actorSlots[i] = -1;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < Actor.attrTable.length; i++) {
            Actor.attrTable[i] = null;
        }
        if (pathData != null) {
            for (int i = 0; i < pathData.length; i++) {
                pathData[i] = null;
            }
            pathData = null;
        }
        animFramesTableShorts = null;
        animTimes = null;
        animOffsets = null;
        lineStartsShorts = null;
        lineEndsShorts = null;
        layerFrames = null;
        layerOffsetsTableShorts = null;
        layerBounds = null;
        layerSizes = null;
        animBounds = null;
        animSequences = null;
        animLinks = null;
        animFlags = null;
        panels[17] = null;
        clearSlots();
        resetAllTracks();
        activeWaves = 0;
        waveTypes = null;
        waveX = null;
        waveActive = null;
        waveY = null;
        waveTimers = null;
        waveStates = null;
        wavePosX = null;
        wavePosY = null;
        waveSpeedX = null;
        waveSpeedY = null;
        waveDelays = null;
        waveTimes = null;
        waveCounts = null;
        scriptCodes = null;
        scriptArgs = null;
        scriptTargets = null;
        scriptPositions = null;
        scriptConditions = null;
        scriptResults = null;
        scriptValues = null;
        scriptStates = null;
        eventTypes = null;
        eventStates = null;
        eventDelays = null;
        eventArgs = null;
        eventTargets = null;
        pathFinder.close(false);
        pathFinder = null;
        visibleCells = null;
        solidCells = null;
        cellTypes = null;
        freeSlot(ambientResource);
        ambientTrack = -1;
        for (int i = 0; i < enemies.length; i++)
            enemies[i].release(newGame);
        for (int i = 0; i < platforms.length; i++)
            platforms[i].release(newGame);
        for (int i = 0; i < items.length; i++) {
            // For kind 26 items, the sprite's sheet is dropped before release.
            if (items[i].attrs[0] == 26)
                items[i].sprite.sprite = null;
            items[i].release(newGame);
        }
        // Effects are not released. Only their animation and its sheet references are
        // dropped.
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].sprite != null) {
                effects[i].sprite.sprite = null;
                effects[i].sprite = null;
            }
            effects[i].attrs = null;
        }
        for (int i = 0; i < pickups.length; i++) {
            pickups[i].release(newGame);
        }
        for (int i = 0; i < switches.length; i++) {
            // A kind 6 switch drops the references in slots 10 and 11 without disposing them. The
            // sprite sweep at 36 and above then no longer matches against them.
            if (switches[i].attrs[0] == 6) {
                sprites[10] = null;
                sprites[11] = null;
            }
            switches[i].release(newGame);
        }
        for (int i = 0; i < hazards.length; i++)
            hazards[i].release(newGame);
        for (int i = 0; i < obstacles.length; i++)
            obstacles[i].release(newGame);
        for (int i = 0; i < movers.length; i++)
            movers[i].release(newGame);
        for (int i = 0; i < collectibles.length; i++)
            collectibles[i].release(newGame);
        for (int i = 0; i < npcs.length; i++)
            npcs[i].release(newGame);
        Actor.releaseAll(sceneryActors, newGame);
        for (int i = 0; i < projectiles.length; i++) {
            projectiles[i].release(newGame);
        }
        projectiles = null;
        // Bullets and the player are always released with false, whatever newGame is.
        for (int i = 0; i < bullets.length; i++) {
            bullets[i].release(false);
        }
        bullets = null;
        player.release(false);
        spawnData = null;
        enemies = null;
        platforms = null;
        items = null;
        effects = null;
        pickups = null;
        switches = null;
        hazards = null;
        obstacles = null;
        movers = null;
        collectibles = null;
        npcs = null;
        sceneryActors = null;
        checkpoints = null;
        player = null;
        roomState = null;
        // Room tables survive a clear that is not a new game. Only roomFlags is reset there.
        if (newGame) {
            actorSlots = null;
            roomObjects = null;
            roomLayouts = null;
            roomFlags = null;
        } else
            clearCellFlags(roomFlags, 1048);
        // Each queue slot is nulled before the array itself is dropped.
        for (int i = 0; i < spawnQueue.length; i++)
            spawnQueue[i] = null;
        spawnQueue = null;
        for (int i = 0; i < activeQueue.length; i++)
            activeQueue[i] = null;
        activeQueue = null;
        for (int i = 0; i < triggers.length; i++)
            triggers[i].release(newGame);
        triggers = null;
        for (int i = 0; i < particles.length; i++)
            particles[i].sprite = null;
        particles = null;
        for (int i = 0; i < decorations.length; i++)
            decorations[i].sprite = null;
        decorations = null;
        for (int i = 0; i < bosses.length; i++)
            bosses[i].release(newGame);
        bosses = null;
        collisionMasks = null;
        collisionFlags = null;
        tileIds = null;
        tileX = null;
        tileY = null;
        tilesLoaded = false;
        tileAnimations = null;
        mapLayers = null;
        scrollActor = null;
        activeEffect = -1;
        if (panels[8] != null) {
            if (panels[8].sprite != null) {
                // The sheet of panel 8 is disposed only on a new game. Otherwise only the
                // reference is dropped.
                if (newGame)
                    panels[8].sprite.free();
                panels[8].sprite = null;
            }
        }
        // Requires commandQueues to have at least 10 rows. Only element 0 of each row is reset.
        for (int i = 0; i < 10; i++)
            commandQueues[i][0] = 0;
        Actor.releaseShared(newGame);
        overlayData = null;
        messageData = null;
        messageOffsets = null;
        messageFlags = null;
        timestamps = null;
        messageActor = null;
        // A value of -1 marks no message resource, so freeing happens at most once per load.
        if (messageResource >= 0) {
            freeSlot(messageResource);
            messageResource = -1;
        }
        bufferColors = null;
        scrollBuffer = null;
        backBufferGraphics = null;
        bufferRgb = null;
        fadeColors = null;
        Actor.clearCaches();
        // This still uses the old currentLevel. applyLevel changes the room only after this call
        // returns.
        if (newGame)
            clearPage(7 + currentLevel);
        resetQueues(true);
        cursorActor = null;
        cursorPath = null;
        cursorFlags = null;
        Actor.entityTable = null;
        if (newGame) {
            // Slots from 36 upward are disposed on a new game, except those sharing a sprite with
            // slot 10 or 11.
            for (int i = 36; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    if (sprites[i] != sprites[10]
                        && sprites[i] != sprites[11]) {
                        sprites[i].free();
                        sprites[i] = null;
                    }
                }
            }
        }
        messageCount = 0;
        paletteData = null;
        setPaletteIndex(0);
        freeSlot(Actor.bodyResource);
        freeSlot(Actor.effectResource);
        freeSlot(Actor.iconResource);
        Actor.resetResources();
        freeSlot(levelSlot);
        freeSlot(fontResource);
        freeSlot(hudResource);
        Actor.cursorSprite = null;
        Actor.lastKeyCode = null;
        resetMode(0);
        targetActor = null;
        shadowActor = null;
        if (newGame)
            bossDefeatedStore = null;
        // The fade level restarts at 31.
        fadeLevel = 31;
        panels[25] = null;
        panels[25] = null;
        panels[26] = null;
        // These run last, after every reference above has been dropped.
        clearQueue();
        collectGarbage();
        startLoadScript(4, true);
    }

    /** clears the level; with progress tracking on, resets the current room's
     * marks and switches to the given room */
    private static void applyLevel(int newRoom) {
        // Everything is stopped and no longer running before the level data is torn down.
        freezeAll();
        setRunning(false);
        clearLevel(true);
        if (saveEnabled) {
            int previousRoom = currentLevel;
            // Each room owns 64 marks. Room 2 covers indices 128 to 191.
            int firstIndex = previousRoom * 64;
            int endIndex = 64 * (previousRoom + 1);
            // The reset stops at the end of the room's block, at the end of the array, or at the
            // first mark that is already -1.
            for (int i = firstIndex;
                 i < doneFlags.length
                 && i < endIndex
                 && doneFlags[i] > -1; i++) {
                doneFlags[i] = -1;
            }
            currentLevel = newRoom;
            startGame(3);
        }
    }

    /** loads the provided room's data without changing the current room */
    private static void previewLevel(int previewRoom) {
        int tempRoom = currentLevel;
        currentLevel = previewRoom;
        loadLevel(true, false);
        currentLevel = tempRoom;
    }


    static int tick;
    private static int pointerMode;
    private static int buttonSet;
    private static int hudAnim;
    private static int podiumStep;
    private static boolean restartState;
    private static int currentTask;
    private static short[] firstItemIndex;
    private static int animTick;
    static Actor optionalSprites[];
    /**
     * Indexed [tile slot 0..59][tile 0..9][variant 0..2] and holding a sprite id. -1 means none.
     * -2 means unloaded by rebuildSlots but not yet cleared by clearStaleRefs.
     */
    private static byte tileSpriteIds[][][];
    private static byte slotLoadModes[];
    private static long clipStack[];
    private static int dataFileIndex;
    private static int lastSegment;
    private static boolean[][] flagGrid;

    private static void rebuildSlots() {
        resetAllTracks();
        int i;
        boolean rebuild = startMode != 4;
        // Context
        int nextFreeSprite=0,tilesToLoad=0,actorsToReload=0,usedActors=0,unitPairs=0;
        byte actorSlotsReq[] = null;
        // Maps
        byte[] slots = null;
        byte[][][] slotsReq = null;
        boolean[][][] mustLoad = null;
        // Init
        if (rebuild) {

            slots = new byte[120]; // Sprite slot used by each actor entry
            actorSlotsReq = new byte[120]; // Actors whose sprites must be reloaded
            slotsReq = new byte[60][10][3]; // Tiles required by the scene
            mustLoad = new boolean[60][10][3];

            //Init
            for (i = 0; i < slots.length; i++) {
                slots[i] = -1;
                actorSlotsReq[i] = -1;
            }
            for (int a = 0; a < 60; a++) {
                for (int t = 0; t < 10; t++) {
                    for (int s = 0; s < 3; s++) {
                        slotsReq[a][t][s] = -1;
                        mustLoad[a][t][s] = false;
                    }
                }
            }

            //Reload player sprite?
            boolean reloadPlayer = false;
            // The player sprite must be reloaded when attrs[3] is 2 and sprite 10 has no frame of
            // set 2 loaded, or when any bullet is in group 6.
            if (player.attrs[3] == 2 && sprites[10] != null) {
                reloadPlayer = true;
                Image[] playerFrames = sprites[10].images[2];
                for (int j = 0; j < playerFrames.length; j++) {
                    if (playerFrames[j] != null) {
                        reloadPlayer = false;
                        break;
                    }
                }
            }
            if (!reloadPlayer) {
                for (int j = 0; j < bullets.length && !reloadPlayer; j++) {
                    if (bullets[j].attrs[0] == 6) {
                        reloadPlayer = true;
                    }
                }
            }

            //Select slots / load type;
            assignSlots(slots, 36, slotsReq, enemies);
            assignSlots(slots, 36, slotsReq, itemSprites);
            assignSlots(slots, 36, slotsReq, pickupSprites);
            assignSlots(slots, 36, slotsReq, bullets);
            assignSlots(slots, 36, slotsReq, cornerElements);
            assignSlots(slots, 36, slotsReq, borderElements);
            assignSlots(slots, 36, slotsReq, decorations);
            assignSlots(slots, 36, slotsReq, checkpointSprites);
            assignSlots(slots, 36, slotsReq, optionalSprites);
            assignOptionalSlots(slots, 36, slotsReq, walls);

            // Sprites 10 and 11 are only released after the first pass, so the player gets marked
            // through the assignSlot call below.
            if (reloadPlayer) {
                sprites[10].free();
                sprites[10] = null;
                sprites[11].free();
                sprites[11] = null;
            }
            if (sprites[10] == null || reloadPlayer) {
                assignSlot(slots, null, 36, slotsReq, player);
            }

            //Release unused actors and count used ones
            for (i = 0; i < slots.length; i++) {
                // Entries loaded before but not needed now give their sprite back. Entries still
                // needed are counted to size the scene.
                if (actorSlots[i] >= 0 && slots[i] < 0) {
                    sprites[actorSlots[i]].free();
                    sprites[actorSlots[i]] = null;
                    actorSlots[i] = -1;
                } else if (slots[i] >= 0) {
                    usedActors++;
                }
            }
            for (int s = 0; s < 60; s++) {
                for (int t = 0; t < 10; t++) {
                    boolean clear = true;
                    boolean required = false;
                    byte slot = 0;
                    for (int v = 0; v < 3; v++) {
                        // A variant is unloaded when it is cached but no longer required. The tile
                        // itself is dropped only if no variant is still cached or required, and
                        // then from the sprite of the last unloaded variant.
                        boolean unload = (tileSpriteIds[s][t][v] >= 0 && slotsReq[s][t][v] < 0);
                        if (unload) {
                            slot = tileSpriteIds[s][t][v];
                        }
                        clear &= unload || (tileSpriteIds[s][t][v] < 0 && slotsReq[s][t][v] < 0);
                        required |= unload;
                        if (unload) {
                            // -2 marks a tile unloaded here, handled later by clearStaleRefs
                            tileSpriteIds[s][t][v] = -2;
                        }
                    }
                    if (required && clear) {   //Tile not required so clear all tiles in this slot
                        if (sprites[slot] != null) {
                            Sprite sprite = sprites[slot];
                            if (sprite.remap != null && t < sprite.remap.length) {
                                sprite.remap[t] = null;
                            }
                        }
                    } else {        //Mark tiles that must be loaded
                        for (int v = 0; v < 3; v++) {
                            // Load a variant that is required but not cached, or cached on a
                            // sprite lacking frames for tile t. actorSlotsReq makes each reloaded
                            // actor count only once.
                            if ((tileSpriteIds[s][t][v] < 0 && slotsReq[s][t][v] >= 0) || (tileSpriteIds[s][t][v] >= 0 && !hasRemap(sprites[tileSpriteIds[s][t][v]], t))) {
                                mustLoad[s][t][v] = true;
                                tilesToLoad++;
                                if (actorSlots[s] >= 0 && actorSlotsReq[s] < 0) {
                                    actorSlotsReq[s] = actorSlots[s];
                                    actorsToReload++;
                                }
                            }
                        }
                    }
                }
            }
            // First free sprite slot
            for (nextFreeSprite = 36; nextFreeSprite < sprites.length && sprites[nextFreeSprite] != null; nextFreeSprite++) {
            }

            // Every entry starts in load mode 2. Type-15 items with attrs[11] == 0 are switched to
            // 4 by the pass below, which changes the row emitted for slots 30..59.
            slotLoadModes = new byte[actorSlots.length];
            for (i = 0; i < slotLoadModes.length; i++) {
                slotLoadModes[i] = 2;
            }

            // This second pass writes the real actorSlots and tileSpriteIds. Entries already set keep
            // their sprite ids, and new ones take free sprites from nextFreeSprite upward.
            nextFreeSprite = assignSlots(actorSlots, nextFreeSprite, tileSpriteIds, enemies);
            nextFreeSprite = assignSlotsAll(actorSlots, slotLoadModes, nextFreeSprite, tileSpriteIds, itemSprites);
            nextFreeSprite = assignSlots(actorSlots, nextFreeSprite, tileSpriteIds, pickupSprites);
            nextFreeSprite = assignSlots(actorSlots, nextFreeSprite, tileSpriteIds, bullets);
            nextFreeSprite = assignSlots(actorSlots, nextFreeSprite, tileSpriteIds, cornerElements);
            nextFreeSprite = assignSlots(actorSlots, nextFreeSprite, tileSpriteIds, borderElements);
            nextFreeSprite = assignSlots(actorSlots, nextFreeSprite, tileSpriteIds, decorations);
            nextFreeSprite = assignSlots(actorSlots, nextFreeSprite, tileSpriteIds, checkpointSprites);
            nextFreeSprite = assignSlots(actorSlots, nextFreeSprite, tileSpriteIds, optionalSprites);
            nextFreeSprite = assignOptionalSlots(actorSlots, nextFreeSprite, tileSpriteIds, walls);
            // Loader control 11 takes its sprite from the first slot left free here.
            freeSpriteSlot = nextFreeSprite;

            if (sprites[10] == null || reloadPlayer) {
                assignSlot(actorSlots, null, nextFreeSprite, tileSpriteIds, player);
            }
            // A kept player sprite pins entries 60 and 61 to sprites 10 and 11 and clears their
            // reload marks, so no load row is written for them.
            if (sprites[10] != null && !reloadPlayer) {
                actorSlots[60] = 10;
                actorSlotsReq[60] = -1;
                actorSlots[61] = 11;
                actorSlotsReq[61] = -1;
            }
            // Counts unit pairs written at the end of the scene: the level unit, countOtherUnits's
            // count, and the levelHeader[8] unit if present. Each unit takes two rows, hence the
            // shift in totalRows.
            unitPairs = 1;
            unitPairs += Actor.countOtherUnits(levelHeader[0] & 0xFF, levelHeader[8]);
            if (levelHeader[8] >= 0) {
                unitPairs += 1;
            }
        }

        // Render
        int markerRows = 1;
        int[][] presetRows = null;

        // A rebuild adds the 18/8 marker and uses preset 7. Otherwise only the 18/13 marker and
        // preset 9 are written.
        if (rebuild) {
            markerRows++;
            presetRows = scriptTable[7];
        } else {
            presetRows = scriptTable[9];
        }
        // Rows come from actor entries, actors being reloaded, tiles to load, unit pairs, preset
        // rows, and the 18/13 marker plus, on rebuild, the 18/8 marker.
        int totalRows = usedActors + actorsToReload + tilesToLoad + (unitPairs << 1) + presetRows.length + markerRows;
        int[][] scene = new int[totalRows][];
        int sceneRow = 0;

        //Load-prioritized tiles
        if (rebuild) {
            // Group-6 entries 60..89 load before the 18/13 marker, and only where the sprite is
            // missing or marked for reload.
            for (i = 60; i < 90; i++) {
                if (actorSlots[i] >= 0 && (sprites[actorSlots[i]] == null || actorSlotsReq[i] >= 0)) {
                    scene[sceneRow] = new int[6];
                    scene[sceneRow][0] = 3;
                    // 4 + i / 30 and i % 30 undo the entry packing, so entry 65 is written as
                    // group 6, index 5.
                    scene[sceneRow][1] = 4 + i / 30;
                    scene[sceneRow][2] = i % 30;
                    scene[sceneRow][3] = actorSlots[i];
                    scene[sceneRow][4] = -1;
                    scene[sceneRow][5] = 9;
                    sceneRow++;
                }
            }
        }

        scene[sceneRow] = new int[2];
        scene[sceneRow][0] = 18;
        scene[sceneRow][1] = 13;
        sceneRow++;

        //Non-prioritize tiles
        if (rebuild) {
            int lastTile = -1;
            for (int s = 30; s < 60; s++) {
                for (int t = 0; t < 10; t++) {
                    for (int v = 0; v < 3; v++) {
                        // Tile rows for slots 30..59 use command 17. Those for slots 0..29 below
                        // use command 9 with s + 9.
                        if (tileSpriteIds[s][t][v] >= 0 && mustLoad[s][t][v]) {
                            scene[sceneRow] = new int[7];
                            scene[sceneRow][0] = 17;
                            scene[sceneRow][1] = 16;
                            scene[sceneRow][2] = t;
                            scene[sceneRow][3] = tileSpriteIds[s][t][v];
                            scene[sceneRow][4] = t;
                            scene[sceneRow][5] = v;
                            scene[sceneRow][6] = 0;
                            lastTile = sceneRow;
                            sceneRow++;
                        }
                    }
                }
                // Flag the last tile of this slot
                if (lastTile >= 0) {
                    scene[lastTile][6] |= 1;
                    lastTile = -1;
                }
            }
            for (int s = 0; s < 30; s++) {
                if (actorSlots[s] >= 0 && (sprites[actorSlots[s]] == null || actorSlotsReq[s] >= 0)) {
                    scene[sceneRow] = new int[6];
                    scene[sceneRow][0] = 3;
                    scene[sceneRow][1] = 4 + s / 30;
                    scene[sceneRow][2] = s % 30;
                    scene[sceneRow][3] = actorSlots[s];
                    scene[sceneRow][4] = -1;
                    scene[sceneRow][5] = 9;
                    sceneRow++;
                }
            }
            for (int s = 0; s < 30; s++) {
                for (int t = 0; t < 10; t++) {
                    for (int v = 0; v < 3; v++) {
                        if (tileSpriteIds[s][t][v] >= 0 && mustLoad[s][t][v]) {
                            scene[sceneRow] = new int[7];
                            scene[sceneRow][0] = 9;
                            scene[sceneRow][1] = s + 9;
                            scene[sceneRow][2] = t;
                            scene[sceneRow][3] = tileSpriteIds[s][t][v];
                            scene[sceneRow][4] = t;
                            scene[sceneRow][5] = v;
                            scene[sceneRow][6] = 0;
                            lastTile = sceneRow;
                            sceneRow++;
                        }
                    }
                }
                if (lastTile >= 0) {
                    scene[lastTile][6] |= 1;
                    lastTile = -1;
                }
            }

            scene[sceneRow] = new int[2];
            scene[sceneRow][0] = 18;
            scene[sceneRow][1] = 8;
            sceneRow++;
            // Every assigned entry 30..59 gets a row, loaded or not. Mode 4 gives a command 3 row
            // ending in 4; any other mode gives a command 15 row.
            for (int s = 30; s < 60; s++) {
                if (actorSlots[s] >= 0) {
                    if (slotLoadModes[s] == 4) {
                        scene[sceneRow] = new int[6];
                        scene[sceneRow][0] = 3;
                        scene[sceneRow][1] = 4 + s / 30;
                        scene[sceneRow][2] = s % 30;
                        scene[sceneRow][3] = actorSlots[s];
                        scene[sceneRow][4] = 0;
                        scene[sceneRow][5] = 4;
                    } else {
                        scene[sceneRow] = new int[6];
                        scene[sceneRow][0] = 15;
                        scene[sceneRow][1] = 4 + s / 30;
                        scene[sceneRow][2] = s % 30;
                        scene[sceneRow][3] = actorSlots[s];
                        scene[sceneRow][4] = 0;
                    }
                    sceneRow++;
                }
            }
            for (int s = 90; s < 120; s++) {
                if (actorSlots[s] >= 0 && (sprites[actorSlots[s]] == null || actorSlotsReq[s] >= 0)) {
                    scene[sceneRow] = new int[6];
                    scene[sceneRow][0] = 3;
                    scene[sceneRow][1] = 4 + s / 30;
                    scene[sceneRow][2] = s % 30;
                    scene[sceneRow][3] = actorSlots[s];
                    scene[sceneRow][4] = -1;
                    scene[sceneRow][5] = 2;
                    sceneRow++;
                }
            }
            // slotLoadModes is only meaningful during a rebuild.
            slotLoadModes = null;

            // Level unit from levelHeader[0]; field 2 is v << 1, so v = 3 gives 6. The last field of
            // the 16 row is 0 for this unit, 1 for secondUnit and 2 for every other unit type.
            int v = levelHeader[0] & 0xFF;
            scene[sceneRow] = new int[6];
            scene[sceneRow][0] = 3;
            scene[sceneRow][1] = 18;
            scene[sceneRow][2] = v << 1;
            scene[sceneRow][3] = 18;
            scene[sceneRow][4] = levelHeader[2] & 0xFF;
            scene[sceneRow][5] = 9;
            sceneRow++;
            scene[sceneRow] = new int[3];
            scene[sceneRow][0] = 16;
            scene[sceneRow][1] = v;
            scene[sceneRow][2] = 0;
            sceneRow++;

            // A negative levelHeader[8] means there is no second unit.
            byte secondUnit = levelHeader[8];
            if (secondUnit >= 0) {
                scene[sceneRow] = new int[6];
                scene[sceneRow][0] = 3;
                scene[sceneRow][1] = 18;
                scene[sceneRow][2] = secondUnit << 1;
                scene[sceneRow][3] = 19;
                scene[sceneRow][4] = levelHeader[10];
                scene[sceneRow][5] = 9;
                sceneRow++;
                scene[sceneRow] = new int[3];
                scene[sceneRow][0] = 16;
                scene[sceneRow][1] = secondUnit;
                scene[sceneRow][2] = 1;
                sceneRow++;
            }

            // Every remaining unit type is written with sprite -1.
            for (int n = 0; n < Actor.unitTypes.length; n++) {
                if (Actor.unitTypes[n] != v && Actor.unitTypes[n] != secondUnit) {
                    scene[sceneRow] = new int[6];
                    scene[sceneRow][0] = 3;
                    scene[sceneRow][1] = 18;
                    scene[sceneRow][2] = Actor.unitTypes[n] << 1;
                    scene[sceneRow][3] = -1;
                    scene[sceneRow][4] = 0;
                    scene[sceneRow][5] = 9;
                    sceneRow++;
                    scene[sceneRow] = new int[3];
                    scene[sceneRow][0] = 16;
                    scene[sceneRow][1] = Actor.unitTypes[n];
                    scene[sceneRow][2] = 2;
                    sceneRow++;
                }
            }
        }

        // Render level
        int t = 0;
        for (t = 0; t < presetRows.length; t++) {
            scene[sceneRow + t] = presetRows[t];
        }
        // Preset rows are shared, not copied, so these writes change scriptTable[7][0] itself.
        // They are redone on every rebuild.
        if (rebuild) {
            scene[sceneRow][1] = 7 + currentLevel;
            scene[sceneRow][2] = 7 + currentLevel;
        }
        setLoadScript(scene, true, 50, 100);
        collectGarbageAndWait();
    }

    private static void reloadPlayerSprites() {
        // Sprites 10 and 11 are dropped and reloaded, then shareSpriteData makes 11 share 10's image
        // data.
        sprites[10] = null;
        sprites[11] = null;
        loadSpriteInto(6, 11, 1, -1, 9, sprites);
        loadSpriteInto(6, 10, 0, -1, 9, sprites);
        shareSpriteData(10, 11, 12, true);
        //Preload menu tiles
        int[] neededRows = new int[10];
        for (int i = 0; i < neededRows.length; i++) {
            neededRows[i] = -1;
        }
        for (int i = 0; i < Actor.activeIndexes.length; i++) {
            neededRows[Actor.activeIndexes[i]] = 1;
        }
        for (int i = 0; i < Actor.passiveIndexes.length; i++) {
            neededRows[Actor.passiveIndexes[i]] = 1;
        }
        for (int i = 0; i < neededRows.length; i++) {
            if (neededRows[i] >= 0) {
                boolean hasData = (sprites[11]) != null && hasRemap(sprites[11], i);
                if (!hasData) {
                    // The data file is reopened only when another page is open.
                    if (dataFileIndex != 16) {
                        openDataFile("/" + labels[16]);
                        dataFileIndex = 16;
                    }
                    sprites[11].loadRemap(i, decodeSegment(i));
                    lastSegment = i;
                }
                if (sprites[11] != null) {
                    sprites[11].buildImages(0, 0, -1, -1, i, 2);
                }
                if (sprites[10] != null) {
                    sprites[10].buildImages(0, 0, -1, -1, i, 2);
                }
            }
        }

        sprites[11].finish();
        sprites[10].finish();
        updateSpriteFrames();
    }

    /**
     * Makes sprites from (inclusive) to to (exclusive) alias sprite sourceId's frame arrays and metadata,
     * so a frame loaded through one shows in all of them. With rel, i is a sprite id. Without rel,
     * i is an entry mapped through actorSlots, and unassigned entries are skipped. A negative sourceId
     * does nothing.
     */
    private static void shareSpriteData(int sourceId, int from, int to, boolean rel) {
        if (sourceId >= 0) {
            Sprite srcSprite = sprites[sourceId];
            if (srcSprite.images == null) {
                srcSprite.images = new Image[srcSprite.paletteCount][];
            }
            for (int palette = 0; palette < srcSprite.paletteCount; palette++) {
                if (srcSprite.images[palette] == null) {
                    // Only frame sets that were missing get a fresh empty array and state 2.
                    srcSprite.paletteFlags[palette] = 2;
                    srcSprite.images[palette]=new Image[srcSprite.moduleCount];
                }
            }
            // Share the source sprite's data with each target sprite
            for (int i = from; i < to; i++) {
                int id = rel ? i : actorSlots[i];
                if (id >= 0) {
                    Sprite spr = sprites[id];
                    spr.moduleWidths = srcSprite.moduleWidths;
                    spr.moduleHeights = srcSprite.moduleHeights;
                    spr.images = srcSprite.images;
                    spr.paletteIds = srcSprite.paletteIds;
                    spr.remap = srcSprite.remap;
                    spr.altImages = srcSprite.altImages;
                    spr.moduleCount = srcSprite.moduleCount;
                    spr.palettes = srcSprite.palettes;
                    spr.paletteCount = srcSprite.paletteCount;
                    spr.data = srcSprite.data;
                    spr.paletteFlags = srcSprite.paletteFlags;
                }
            }
        }
    }

    /**
     * Returns the next sprite id to hand out.
     */
    private static int assignSlots(byte[] slots, int nextId, byte[][][] tileSpriteTable, Actor actors[]) {
        return assignSlotsAll(slots, null, nextId, tileSpriteTable, actors);
    }

    /**
     * Only walls of type 34 with attrs[7] == 0 take a slot.
     */
    private static int assignOptionalSlots(byte[] slots, int nextId, byte[][][] tileSpriteTable, Actor actors[]) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].type == 34 && actors[i].attrs[7] == 0) {
                nextId = assignSlot(slots, null, nextId, tileSpriteTable, actors[i]);
            }
        }
        return nextId;
    }

    private static int assignSlotsAll(byte[] slots, byte[] preload, int nextId, byte[][][] tileSpriteTable, Actor[] actors) {
        for (int i = 0; i < actors.length; i++) {
            nextId = assignSlot(slots, preload, nextId, tileSpriteTable, actors[i]);
        }
        return nextId;
    }

    /**
     * Gives the actor's entry a sprite id if it has none, and records the tile and variant it
     * needs. Existing values are never overwritten, so the first actor wins and cached ids
     * survive. Returns the next id to hand out.
     */
    private static int assignSlot(byte[] slots, byte[] preload, int nextId, byte[][][] tileSpriteTable, Actor actor) {
        // Groups 8 and 26 never take a slot.
        if (actor.attrs[0] == 8) {
            return nextId;
        }
        if (actor.attrs[0] == 26) {
            return nextId;
        }
        // A group-6 actor of type 0 claims up to nine zones, each with entry zoneFrameBase + 60
        // and tile slot zoneFrameBase + 30. A negative base skips the zone. Zones 2..8 read
        // activeIndexes[code] and [code + 7], so that array needs at least 14 entries.
        if (actor.attrs[0] == 6 && actor.type == 0) {
            int zoneNextId = nextId;
            int palette = slotPalette(actor);
            int code = 0;
            int zoneTile = 0;
            int extraTile = -1;
            for (int zoneIndex = 0; zoneIndex < 9; zoneIndex++) {
                int zoneFrameBase = 0;
                switch (zoneIndex) {
                    case 0:
                        zoneFrameBase = 0;
                        zoneTile = actor.attrs[2];
                        break;
                    case 1:
                        zoneFrameBase = Actor.slotPositions[5];
                        // Zone 1 uses tile 7 when isTouched bit 128 is set. Otherwise it uses tile
                        // 3, plus tile 7 when bit 1024 is set.
                        if ((Actor.isTouched & 128) == 128) {
                            zoneTile = 7;
                        } else {
                            zoneTile = 3;
                            if ((Actor.isTouched & 1024) == 1024) {
                                extraTile = 7;
                            }
                        }
                        break;
                    default:
                        code = zoneIndex - 2;
                        zoneFrameBase = Actor.slotPositions[code];
                        zoneTile = Actor.activeIndexes[code];
                        extraTile = Actor.activeIndexes[code + 7];
                        break;
                }
                if (zoneFrameBase >= 0) {
                    if (slots[zoneFrameBase + 60] < 0) {
                        // The byte cast limits sprite ids to 127.
                        slots[zoneFrameBase + 60] = (byte) (zoneNextId++);
                        // Skip sprite ids already in use; the search stops at 60.
                        while (zoneNextId < 60 && (sprites[zoneNextId]) != null) {
                            zoneNextId++;
                        }
                    }
                    if (tileSpriteTable[zoneFrameBase + 30][zoneTile][palette] < 0) {
                        tileSpriteTable[zoneFrameBase + 30][zoneTile][palette] = slots[zoneFrameBase + 60];
                    }
                    if (extraTile >= 0) {
                        if (tileSpriteTable[zoneFrameBase + 30][extraTile][palette] < 0) {
                            tileSpriteTable[zoneFrameBase + 30][extraTile][palette] = slots[zoneFrameBase + 60];
                        }
                    }
                }
            }
            return zoneNextId;
        }
        // The entry index packs group and index: attrs[0] 4..7 and attrs[1] 0..29 give 0..119. For
        // example attrs[0] = 6 and attrs[1] = 5 give 65. Values outside these ranges fall outside
        // the 120 entries.
        int id = (actor.attrs[0] - 4) * 30 + actor.attrs[1];
        if (slots[id] < 0) {
            slots[id] = (byte) (nextId++);
            while (nextId < 60 && (sprites[nextId]) != null) {
                nextId++;
            }
        }
        if (actor.type == 1 || actor.type == 0) {
            //Precise object required slot
            int tileSlot = actor.attrs[1];
            // Group 6 uses tile slots 30..59; other groups use 0..29.
            if (actor.attrs[0] == 6) {
                tileSlot += 30;
            }
            int tileId = actor.attrs[2];
            int palette = slotPalette(actor);
            if (tileSpriteTable[tileSlot][tileId][palette] < 0) {
                tileSpriteTable[tileSlot][tileId][palette] = slots[id];
            }
        } else if (actor.type == 5) {
            int defSlot = defField(actor.attrs[3], 2);
            if (actor.attrs[0] == 6) {
                defSlot += 30;
            }
            int defTileId = defField(actor.attrs[3], 4);
            int palette = slotPalette(actor);
            if (tileSpriteTable[defSlot][defTileId][palette] < 0) {
                tileSpriteTable[defSlot][defTileId][palette] = slots[id];
            }
        } else if (actor.type == 15 && preload != null) {
            if (actor.attrs[11] == 0) {
                preload[id] = 4;
            }
        }
        return nextId;
    }

    /**
     * Handles -2 marks only for slots 0..29. Per variant, the first -2 found triggers one action:
     * clearUnusedTiles on that slot's rows if the entry has a sprite, otherwise that entry goes
     * back to -1.
     */
    private static void clearStaleRefs() {
        for (int slot = 0; slot < 30; slot++) {
            for (int palette = 0; palette < 3; palette++) {
                int tile = 0;
                for (tile = 0; tile < tileSpriteIds[slot].length; tile++) {
                    // -2 marks tiles unloaded by rebuildSlots
                    if (tileSpriteIds[slot][tile][palette] == -2) {
                        if (actorSlots[slot] >= 0) {
                            clearUnusedTiles(tileSpriteIds[slot], sprites[actorSlots[slot]], palette);
                        } else {
                            tileSpriteIds[slot][tile][palette] = -1;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Palette, the third cache index, for an actor; it must be 0..2. Types without a palette
     * attribute use 0.
     */
    static int slotPalette(Actor actor) {
        int attr = -1;
        if (actor.type == 1) {
            attr = 13;
        } else if (actor.type == 3) {
            attr = 6;
        } else if (actor.type == 0) {
            attr = 3;
        } else if (actor.type == 5) {
            return defField(actor.attrs[3], 3);
        }
        if (attr >= 0) {
            return actor.attrs[attr];
        }
        return 0;
    }

    // Attribute holding the variant of the given actor type
    static int typeVariant(Actor actor) {
        int attr = -1;
        switch (actor.type) {
            case 10:
            case 11:
            case 17:
            case 20:
                attr = 9;
                break;
            case 12:
                attr = 10;
                break;
            case 13:
                attr = 12;
                break;
            case 15:
                attr = 16;
                break;
            case 21:
                attr = 17;
                break;
            case 61:
                attr = 12;
                break;
            case 62:
                attr = 13;
                break;
            case 63:
                attr = 12;
                break;
            case 302:
                attr = 8;
                break;
            default:
                break;
        }
        // Unlisted types return 0, the same as variant 0.
        if (attr >= 0) {
            return actor.attrs[attr];
        }
        return 0;
    }


    static int[][] layerIndex;
    static int drawCount;
    static Actor[] drawQueue;
    private static int queuedType5Count;
    static int type0QueueCount;
    static Actor[] type0Queue;
    private static int type20Count;
    private static Actor[] emitterOwners;
    static short[][][] animFrames2;

    /**
     * For every actor tied to sprite slot `slot`, marks the modules its frames use in the
     * per-layer masks. An actor matches when slot equals 30 plus its own attrs[1], or for types 30
     * and 21 the owner enemy's attrs[1]. Types 10–13, 15, 17 and 20 share the last branch.
     */
    private static void markNeededModules(boolean[][] neededModules, Actor[] actors, int slot) {
        Actor actor = null;
        Sprite sprite = null;
        int layer = -1;
        for (int index = 0; index < actors.length; ++index) {
            actor = actors[index];
            layer = getSlotValue(actor);
            if (actor.type != 10 && actor.type != 11 && actor.type != 12 && actor.type != 13 && actor.type != 15 && actor.type != 20 && actor.type != 17) {
                if (actor.type == 30) {
                    int ownerIndex = actor.attrs[4];
                    if (slot == 30 + enemies[ownerIndex].attrs[1]) {
                        sprite = sprites[actorSlots[slot]];
                        markAnimModules(neededModules[layer], sprite, actor.attrs[6], -1);
                        markAnimModules(neededModules[layer], sprite, actor.attrs[7], -1);
                    }
                } else if (actor.type == 16) {
                    // Type 16 takes its layer and frame from its spriteDefs row, not from
                    // getSlotValue, so it may mark a different layer than the other types.
                    short defLayer = spriteDefs[actor.attrs[2]][13];
                    if (slot == 30 + actor.attrs[1]) {
                        sprite = sprites[actorSlots[slot]];
                        markAnimModules(neededModules[defLayer], sprite, spriteDefs[actor.attrs[2]][3], -1);
                        markAnimModules(neededModules[defLayer], sprite, spriteDefs[actor.attrs[2]][3] + 1, -1);
                    }
                } else if (actor.type == 34) {
                    if (slot == 30 + actor.attrs[1]) {
                        sprite = sprites[actorSlots[slot]];
                        markAnimModules(neededModules[layer], sprite, actor.attrs[2], -1);
                    }
                } else if (actor.type == 21) {
                    int ownerIndex = actor.attrs[0];
                    if (slot == 30 + enemies[ownerIndex].attrs[1]) {
                        sprite = sprites[actorSlots[slot]];
                        markAnimModules(neededModules[layer], sprite, actor.attrs[10], -1);
                    }
                } else if (actor.type == 61) {
                    if (slot == 30 + actor.attrs[1]) {
                        sprite = sprites[actorSlots[slot]];
                        markAnimModules(neededModules[layer], sprite, actor.attrs[5], layer);
                        markAnimModules(neededModules[layer], sprite, actor.attrs[10], -1);
                        markAnimModules(neededModules[layer], sprite, actor.attrs[11], -1);
                    }
                } else if (actor.type == 62) {
                    if (slot == 30 + actor.attrs[1]) {
                        sprite = sprites[actorSlots[slot]];
                        markAnimModules(neededModules[layer], sprite, actor.attrs[9], -1);
                        markAnimModules(neededModules[layer], sprite, actor.attrs[10], -1);
                        markAnimModules(neededModules[layer], sprite, actor.attrs[11], -1);
                        markAnimModules(neededModules[layer], sprite, actor.attrs[12], -1);
                    }
                } else if (actor.type == 63) {
                    if (slot == 30 + actor.attrs[1]) {
                        sprite = sprites[actorSlots[slot]];
                        markAnimModules(neededModules[layer], sprite, actor.attrs[8], -1);
                        markAnimModules(neededModules[layer], sprite, actor.attrs[9], -1);
                        markAnimModules(neededModules[layer], sprite, actor.attrs[10], -1);
                        markAnimModules(neededModules[layer], sprite, actor.attrs[11], -1);
                    }
                }
            } else if (slot == 30 + actor.attrs[1] && actor.attrs[0] != 26) {
                sprite = sprites[actorSlots[slot]];
                if (actor.attrs[4] >= 0) {
                    markFrameModules(neededModules[layer], sprite, actor.attrs[4], -1);
                } else {
                    markAnimModules(neededModules[layer], sprite, actor.attrs[5], -1);
                }
            }
        }
    }

    private static int getMapWidth() {
        // Returns 0 until a first layer exists. mapLayers is indexed [layer][column][row], so
        // length here counts columns.
        if (mapLayers == null || mapLayers[0] == null) {
            return 0;
        }
        return tileToWorldX(mapLayers[0].length);
    }

    private static int getMapHeight() {
        if (mapLayers == null || mapLayers[0] == null) {
            return 0;
        }
        return tileToWorldY(mapLayers[0][0].length);
    }

    /**
     * Counters are always zeroed. Only with clearSlots are the stored references nulled, so that
     * released actors are no longer held by the queues.
     */
    private static void resetQueues(boolean clearSlots) {
        drawCount = 0;
        enemyShotCount = 0;
        queuedType5Count = 0;
        type0QueueCount = 0;
        bonusCount = 0;
        activeItemCount = 0;
        blockCount = 0;
        type20Count = 0;
        if (clearSlots) {
            for (int i = 0; i < drawQueue.length; ++i) {
                drawQueue[i] = null;
            }

            for (int i = 0; i < enemyShots.length; ++i) {
                enemyShots[i] = null;
            }

            for (int i = 0; i < type0Queue.length; ++i) {
                type0Queue[i] = null;
            }

            for (int i = 0; i < bonusQueue.length; ++i) {
                bonusQueue[i] = null;
            }

            for (int i = 0; i < actorList.length; ++i) {
                actorList[i] = null;
            }

            for (int i = 0; i < backdrops.length; ++i) {
                backdrops[i] = null;
            }
        }
    }

    /**
     * The capacity checks assume at least 110 drawQueue slots, 40 enemyShots, 15 type0Queue
     * and 20 each in bonusQueue and actorList. Once a queue is full, further actors are dropped
     * silently.
     */
    static void enqueue(Actor actor) {
        if (drawCount <= 109) {
            if (actor.type == 5) {
                // Type 5 picks its own sort mode from attrs[40]. All other types use mountMode.
                actor.sortKey = computeSortKey(actor, actor.attrs[40]);
            } else {
                actor.sortKey = computeSortKey(actor, mountMode);
            }

            // Type 21 is never drawn from drawQueue, but it can still enter enemyShots below.
            if (actor.type != 21) {
                drawQueue[drawCount++] = actor;
            }

            if (actor.type == 20) {
                ++type20Count;
            }

            // This branch returns, so types 5, 62 and 87 never reach the blocker list.
            // queuedType5Count still counts a type 5 even when enemyShots is full.
            if (actor.type == 5 || actor.type == 21 && Actor.usesShotQueue(actor) || actor.type == 62 || actor.type == 87) {
                if (enemyShotCount <= 39) {
                    enemyShots[enemyShotCount++] = actor;
                }

                if (actor.type == 5) {
                    ++queuedType5Count;
                }
                return;
            }

            if (actor.type == 0) {
                if (type0QueueCount <= 14) {
                    type0Queue[type0QueueCount++] = actor;
                }
                return;
            }

            if (actor.type == 50) {
                if (bonusCount <= 19) {
                    if (actor.attrs[21] != 0) {
                        bonusQueue[bonusCount++] = actor;
                    } else {
                        // drawCount already points past this actor, so this nulls the next, empty
                        // slot and steps back. The actor stays in the array but falls outside the
                        // count, and the next enqueue overwrites it. When bonusQueue is full, the
                        // actor remains queued for drawing.
                        drawQueue[drawCount--] = null;
                    }
                }
                return;
            }

            if ((actor.type == 15 || actor.type == 1) && actor.attrs[8] == 1
                    || actor.type == 61 && actor.attrs[13] == 1
                    || actor.type == 13 && Actor.isBlocking(actor)) {
                if (blockCount <= 19) {
                    actorList[blockCount++] = actor;
                }
            }
        }
    }

    // Draw order key: in mode 0 by row, then column; otherwise by depth, then column.
    static int computeSortKey(Actor actor, int mode) {
        int key = 0;
        if (mode == 0) {
            // Raised or flagged types (attrs[7] or attrs[15] equal to 1) get the offset key, which
            // places them after every ordinary row.
            if ((actor.type != 10 && actor.type != 11 && actor.type != 13 && actor.type != 17 || actor.attrs[7] != 1) && (actor.type != 15 || actor.attrs[15] != 1)) {
                if (actor.type == 300) {
                    key = (actor.sprite.y >> 14) + 268 << 8;
                    key += 240 + (actor.sprite.x >> 14);
                } else if (actor.type == 16 && actor.attrs[3] >= 0) {
                    Actor owner = enemies[actor.attrs[3]];
                    key = owner.sprite.y >> 14 << 8;
                    key += (owner.sprite.x >> 14) + 1;
                } else if (actor.type == 302 && actor.attrs[3] == 1 || actor.type == 63) {
                    key = actor.sprite.y >> 14 << 8;
                    key += (actor.sprite.x >> 14) + actor.attrs[9];
                } else if (actor.type == 0) {
                    key = Actor.sortKeyForType0(actor);
                } else if (actor.type == 21 && actor.attrs[9] <= 0 && actor.attrs[19] == 1) {
                    Actor owner = enemies[actor.attrs[0]];
                    // This overwrites the owner's sortKey as a side effect. The owner's key
                    // becomes its x pixel only.
                    owner.sortKey = owner.sprite.x >> 14;
                    key = owner.sprite.x >> 14;
                } else if (actor.type == 303) {
                    int refIndex = actor.attrs[0];
                    key = (actor.sprite.y >> 14 << 8) + (actor.sprite.x >> 14);
                    if (emitterOwners[refIndex] != null && emitterOwners[refIndex].type == 5) {
                        int refMode = emitterOwners[refIndex].attrs[3];
                        if (refMode == 8) {
                            key = (actor.sprite.y >> 14) + 268 << 8;
                            key += 240 + (actor.sprite.x >> 14);
                        }
                    } else if (emitterOwners[refIndex] != null && emitterOwners[refIndex].type == 86 && emitterTable[refIndex][5] == 12) {
                        key = (actor.sprite.y >> 14) + 268 << 8;
                        key += 240 + (actor.sprite.x >> 14);
                    } else if (emitterOwners[refIndex] != null && (emitterOwners[refIndex].type == 86 || emitterOwners[refIndex].type == 88)) {
                        key = emitterOwners[refIndex].sprite.y >> 14 << 8;
                        key += emitterOwners[refIndex].sprite.x >> 14;
                    }
                } else if (actor.type == 69) {
                    key = Actor.sortKeyForType69(actor);
                } else if (actor.type == 306) {
                    key = Actor.sortKeyForType306(actor);
                } else if (actor.type >= 80 && actor.type <= 87) {
                    key = Actor.sortKeyForTypes80To87(actor);
                } else {
                    key = actor.sprite.y >> 14 << 8;
                    key += actor.sprite.x >> 14;
                    if (actor.tileId == 143) {
                        ++key;
                    }
                }
            } else {
                key = (actor.sprite.y >> 14) + 268 << 8;
                key += 240 + (actor.sprite.x >> 14);
            }
        } else {
            int depth = 0;
            if (actor.type != 10 && actor.type != 11 && actor.type != 12 && actor.type != 13 && actor.type != 17) {
                if (actor.type == 15) {
                    if (actor.attrs[15] == 1) {
                        depth = 11;
                    } else {
                        depth = actor.attrs[12];
                    }
                } else if (actor.type == 20) {
                    depth = actor.attrs[8];
                } else if (actor.type == 50) {
                    depth = actor.attrs[10];
                } else if (actor.type != 62 && actor.type != 63) {
                    if (actor.type == 300) {
                        depth = 8;
                    } else if (actor.type == 16 && actor.attrs[3] >= 0) {
                        Actor owner = enemies[actor.attrs[3]];
                        if (owner.attrs[7] == 1) {
                            depth = 11;
                        } else {
                            depth = owner.attrs[8];
                        }
                    } else if (actor.type == 0) {
                        depth = 5;
                    } else if (actor.type == 300) {
                        depth = 9;
                    } else if (actor.type == 301) {
                        depth = 6;
                    } else if (actor.type == 303) {
                        depth = 8;
                    } else if (actor.type == 5) {
                        depth = actor.attrs[9];
                    } else if (actor.type == 305) {
                        depth = actor.attrs[8];
                    } else if (actor.type == 1 || actor.type == 3) {
                        depth = actor.attrs[15];
                    } else if (actor.type >= 80 && actor.type <= 87) {
                        depth = actor.attrs[5];
                    } else if (actor.type == 306) {
                        depth = 8;
                    } else if (actor.type == 69) {
                        depth = actor.attrs[1];
                    } else if (actor.type == 302) {
                        depth = actor.attrs[9];
                    } else {
                        depth = 1;
                    }
                } else {
                    depth = actor.attrs[4];
                }
            } else if (actor.attrs[7] == 1) {
                depth = 11;
            } else {
                depth = actor.attrs[8];
            }

            // Depth dominates, and x orders within one depth. Depth 8 at x = 100 px gives (8 <<
            // 14) + 100 = 131172.
            key = depth << 14;
            key += actor.sprite.x >> 14;
        }

        return key;
    }

    /**
     * Sorts drawQueue[low..high], both ends inclusive, ascending by sortKey around the middle
     * element. Every entry in the range must be non-null.
     */
    private static void quickSortRange(int low, int high) {
        int left = low;
        int right = high;
        Actor swap = null;
        int pivot = drawQueue[left + right >> 1].sortKey;
        while (true) {
            if (left >= high || drawQueue[left].sortKey >= pivot) {
                while (right > low && drawQueue[right].sortKey > pivot) {
                    --right;
                }

                if (left <= right) {
                    swap = drawQueue[left];
                    drawQueue[left] = drawQueue[right];
                    drawQueue[right] = swap;
                    ++left;
                    --right;
                }

                if (left >= right) {
                    if (low < right) {
                        quickSortRange(low, right);
                    }

                    if (high > left) {
                        quickSortRange(left, high);
                    }

                    return;
                }
            } else {
                ++left;
            }
        }
    }

    /**
     * Enqueues the first count actors that are both candidates and visible. count must not exceed
     * actors.length, and those entries must be non-null. A null array does nothing.
     */
    private static void enqueueVisible(Actor[] actors, int count) {
        int visible = 0;
        int candidate = 0;
        if (actors != null) {
            for (int i = 0; i < count; ++i) {
                visible = 1;
                candidate = 0;
                // Listed types are candidates wherever they are. Anything else must have a
                // position on screen.
                if ((actors[i].type == 16 || actors[i].type == 18 || actors[i].type == 300
                        || actors[i].type == 86 || actors[i].type == 88
                        || actors[i].type == 301 || actors[i].type == 303
                        || actors[i].type == 21 || actors[i].type == 12
                        || actors[i].type == 5 && Actor.ignoresScreenBounds(actors[i])
                        || actors[i].sprite != null && isOnScreen(actors[i].sprite))) {
                    candidate = 1;
                }

                // Each clause hides its type when that type's own draw test fails. Type 16 is
                // drawn only with attrs[4] == 1.
                if (actors[i].type == 5 && !Actor.shouldDrawType5(actors[i])
                        || actors[i].type == 16 && actors[i].attrs[4] != 1
                        || actors[i].type == 18 && !Actor.shouldDrawType18(actors[i])
                        || actors[i].type == 300 && !Actor.shouldDrawType300(actors[i])
                        || actors[i].type == 301 && !Actor.shouldDrawType301(actors[i])
                        || actors[i].type == 303 && !(actors[i].attrs[0] > -1
                        ? inViewport(
                        (actors[i].sprite.x >> 14) - 30,
                        (actors[i].sprite.y >> 14) - 33, 60, 66)
                        : false)
                        || actors[i].type == 21 && !Actor.shouldDrawType21(actors[i])
                        || actors[i].type == 69 && !Actor.shouldDrawType69(actors[i])
                        || actors[i].type == 305
                        && !Actor.shouldDrawType305(actors[i])) {
                    visible = 0;
                }

                if (visible != 0 && candidate != 0) {
                    enqueue(actors[i]);
                }
            }
        }
    }

    /**
     * All coordinates are in pixels, with 16-pixel cells. footY = 40 gives footRow 2 and
     * footOffset 8. The first pass walks right from startCol and the second walks left from it, so
     * startCol is visited twice. Rows go bottom up in both passes.
     */
    static void drawMapRegion(Graphics graphics, int left, int top, int right, int bottom, int footY, int startX,
                              boolean overlay, int drawMode) {
        int flagMask;
        int edgeMask;
        int columnOpen;
        int edge;
        boolean solid;
        int firstCol = left / 16;
        int firstRow = top / 16;
        int lastCol = right / 16;
        int lastRow = bottom / 16;
        int footRow = footY / 16;
        int startCol = startX / 16;
        int footOffset = footY % 16;
        flagMask = 4;
        edgeMask = 0;
        // In overlay mode a cell also counts when it has edgeMask and its neighbour away from
        // startCol lacks it. With drawMode other than 0, both masks are 6, so edges never apply.
        if (overlay) {
            flagMask = 6;
            edgeMask = 6;
            if (drawMode == 0) {
                edgeMask = 70;
            }
        }

        for (int col = startCol; col <= lastCol; ++col) {
            columnOpen = 1;
            for (int row = lastRow; row >= firstRow; --row) {
                if (col >= 0 && col < collisionMap.length && row >= 0 && row < collisionMap[0].length) {
                    if (flagMask != edgeMask) {
                        solid = testFlag(col, row, flagMask);
                        edge = testFlag(col, row, edgeMask) && !testFlag(col - 1, row, edgeMask) ? 1 : 0;
                    } else {
                        solid = testFlag(col, row, flagMask);
                        edge = 0;
                    }

                    // columnOpen drops to 0 at the first empty cell above the foot row. It uses <
                    // when footY lies on a cell boundary and <= when it lies inside a cell.
                    if ((footOffset == 0 && row < footRow || footOffset != 0 && row <= footRow) && !solid && edge == 0) {
                        columnOpen = 0;
                    }

                    if (solid || edge != 0) {
                        // Cells level with or below the foot are always drawn. Cells wholly above
                        // it are drawn only while no empty cell has been found beneath them in
                        // this column.
                        if (footY >= row * 16 && footY <= (row + 1) * 16 || footY <= row * 16 || footY >= (row + 1) * 16 && columnOpen == 1) {
                            if (overlay && drawMode == 0) {
                                // After the first drawn cell in overlay mode 0, flagMask equals
                                // edgeMask (70). From then on, edge detection stops and solid
                                // tests the wider mask.
                                flagMask |= 64;
                            }

                            drawCellLayers(graphics, left, top, right, bottom, col, row, drawMode);
                        }
                    }
                }
            }
        }

        // Only flagMask is reset for the second pass. edgeMask keeps its value.
        flagMask = 4;
        if (overlay) {
            flagMask = 6;
        }

        for (int col = startCol; col >= firstCol; --col) {
            columnOpen = 1;
            for (int row = lastRow; row >= firstRow; --row) {
                if (col >= 0 && col < collisionMap.length && row >= 0 && row < collisionMap[0].length) {
                    if (flagMask != edgeMask) {
                        solid = testFlag(col, row, flagMask);
                        edge = testFlag(col, row, edgeMask) && !testFlag(col + 1, row, edgeMask) ? 1 : 0;
                    } else {
                        solid = testFlag(col, row, flagMask);
                        edge = 0;
                    }

                    if ((footOffset == 0 && row < footRow || footOffset != 0 && row <= footRow) && !solid && edge == 0) {
                        columnOpen = 0;
                    }

                    if (solid || edge != 0) {
                        if (footY >= row * 16 && footY <= (row + 1) * 16 || footY <= row * 16 || footY >= (row + 1) * 16 && columnOpen == 1) {
                            if (overlay && drawMode == 0) {
                                flagMask |= 64;
                            }

                            drawCellLayers(graphics, left, top, right, bottom, col, row, drawMode);
                        }
                    }
                }
            }
        }

    }

    // Draws every tile layer at map cell (x, y), clipped to the given region.
    private static void drawCellLayers(Graphics graphics, int left, int top, int right, int bottom, int x, int y, int drawMode) {
        int useFrameTable = 0;

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (drawMode == 2) {
            useFrameTable = 1;
        }

        // The region is in map pixels and is shifted by the camera into screen space. The clip is
        // intersected with the region, so the drawing can never go past the old clip.
        graphics.clipRect(-(cameraPosX >> 14) + left, -(cameraPosY >> 14) + top, right - left, bottom - top);
        int layer;
        for (layer = 0; layer < layerCount; ++layer) {
            // Negative entries mark empty cells on that layer.
            if (mapLayers[layer][x][y] >= 0) {
                int spriteIndex = layerSprites[layer] & 255;
                // Only drawMode 2 reads a frame from the sprite's animFrameCount, stored one higher than the frame
                // used. Other modes use frame 0.
                int frame = useFrameTable != 0 ? (sprites[spriteIndex].animFrameCount[mapLayers[layer][x][y] & '\uffff'] & 255) - 1 : 0;
                // x << 4 converts the cell to pixels. Cell 3 with the camera at 20 px draws at 48
                // - 20 = 28.
                sprites[spriteIndex].drawAnimation(graphics, mapLayers[layer][x][y] & '\uffff', frame, -(cameraPosX >> 14) + (x << 4),
                    -(cameraPosY >> 14) + (y << 4), 0);
            }
        }

        // Restoring the saved clip undoes the narrowing for later drawing.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Drawing of the map, actors and HUD, and camera tracking of a target actor.

  private static boolean frameFlag;
  private static int[] intBuffer;
  private static boolean toggleFlag;
  private static boolean holdFlag;
  private static boolean waitFlag;
  private static boolean busyFlag;
  private static short[] shortTable;
  private static boolean repaintFlag;
  private static boolean pendingFlag;
  private static int stepCounter;
  private static int updateCounter;
  private static boolean lowerBarsHidden;
  private static int cutsceneBarHeight;
  private static int[] markerFlags;
  private static int[][] contextTable;
  private static int[] paintQueue;
  private static int paintQueueSize;
  static boolean battleOver;
  private static int clipLeft;
  private static int clipTop;
  private static int navElapsed;
  private static int navDuration;
  private static int navStartX;
  private static int moveScriptX;
  private static int moveScriptY;
  private static int focusPointX;
  static int[] pixelBuffer;
  private static byte[] statBytes;
  private static boolean dialogOpened;
  private static short[] shortBufferShorts;
  private static int hudDrawMode;

  private static void paintEntities(Graphics g) {
    clearPaintQueue();
    
    // -- Draw enemies and NPCs
    
    for (int i=0; i<drawCount; i++) {
      // setEffectFlags always clears bit 0x80 of effectFlags, so this test never passes on it; in practice
      // only state 12 or a live boss queues actors to be painted over the effects.
      if (((effectFlags & 0x80) != 0 && pixelBuffer != null) || gameState == 12 || bossAlive) {
        if ((drawQueue[i].type == 0 && drawQueue[i].attrs[11] != 0) ||
            (drawQueue[i].type == 5 && drawQueue[i].attrs[46] != 0) ||
            (drawQueue[i].type == 80 && drawQueue[i].attrs[33] != 0)) {

          // queued to be painted over the effects
          // The queue holds at most 49 indices. Past that an actor is neither queued nor drawn by
          // the else branch below on this pass.
          if (paintQueueSize < 49) {
            paintQueue[paintQueueSize++] = i;
          } else {
            new StringBuffer().append("WARNING limit of objects to be painted Over FX is exceeded ").append(paintQueueSize+1).toString();
          }
        } else {
          drawQueue[i].draw(g, true);
        }
      } else {
        drawQueue[i].draw(g, true);
      }

      // Types 50, hidden types 10–13/17 and type 16 in state 7/subMode 2 skip the shadow and
      // region pass below but were already drawn above.
      if (drawQueue[i].type == 50) { continue; }
      if ((drawQueue[i].type == 10 || drawQueue[i].type == 11 || drawQueue[i].type == 12 ||
          drawQueue[i].type == 13 || drawQueue[i].type == 17) &&
          drawQueue[i].attrs[7] != 0) { continue; }
      
      if (drawQueue[i].type == 16 && gameState == 7 && subMode == 2) { continue; }

      // Only types 0, 5 and 302 get a shadow. Type 5 with attrs[40] == 2 turns it off, and
      // otherwise mountMode == 2 does.
      boolean drawShadow = drawQueue[i].type == 0 || drawQueue[i].type == 5 || drawQueue[i].type == 302;
      if (drawQueue[i].type == 5 && drawQueue[i].attrs[40] == 2) { drawShadow = false; }
      else if (mountMode == 2) { drawShadow = false; }

      if (drawQueue[i].type == 0) { Actor.drawActor(drawQueue[i], g, drawShadow); }
      else if (drawQueue[i].type == 5) {
        int[] r = drawQueue[i].sprite.getBounds();
        // Row (y) is passed before column (x). Type 5 passes its own attrs[40] as the mode, other
        // types pass mountMode.
        drawMapRegion(g, r[0], r[1], r[2], r[3], drawQueue[i].sprite.y >> 14, drawQueue[i].sprite.x >> 14, drawShadow, drawQueue[i].attrs[40]);
      } else {
        int[] r = drawQueue[i].sprite.getBounds();
        drawMapRegion(g, r[0], r[1], r[2], r[3], drawQueue[i].sprite.y >> 14, drawQueue[i].sprite.x >> 14, drawShadow, mountMode);
      }
    }
    
    if (Actor.playerState == 11) {
      switch (Actor.currentIndicator) {
        case 0: panels[25].draw(g); break;
        default: break;
      }
    }
    
    // -- Draw Tiles
    
    for (int i=0; i<walls.length; i++) {
      Actor a = walls[i];
      if (a.type == 22) {
        // Screen position is world pixels minus camera pixels, each shifted out of 14-bit fixed
        // point separately.
        Actor.drawFrame(g, a.itemBits, (a.sprite.x >> 14) - (cameraPosX >> 14),
                                    (a.sprite.y >> 14) - (cameraPosY >> 14));
      } else if (a.type == 27) {
        Actor.drawActorSprite(g, a);
      }
    }
    
    // -- Draw Actors (player, etc)

    Actor.draw(g);
    
    if (hintIndex > -1) {
      // Minus binds tighter than >>, so the fixed-point difference is shifted once, unlike the
      // separate shifts above.
      sprites[16].drawFrame(g, hintIndex, player.sprite.x-cameraPosX >> 14, player.sprite.y-cameraPosY >> 14, 0);
    }
    
    Actor.drawOverlay(g);
    
    // -- Paint battle HUD
    
    if (!animating) {
      drawGraphElement(g, 6, 2, 0, 0, false);
      drawGraphElement(g, 6, 3, 0, 0, false);
      
      if (subMode != 2 && activeContext >= 0 && contextTable[activeContext][0] != 0 && contextTable[activeContext][0] != 4) {
        if (contextTable[activeContext][20] == 0) {
          // side view battle
          
          // draw enemy health bar
          switch (contextTable[activeContext][1]) {
            case 1: {
              drawGraphElement(g, 6, 12, 0, 0, false);
              byte[] data = sprites[3].rectOf(98, 1);
              byte offsetX = data[0];
              byte offsetY = data[1];
              int w = data[2] & 255;
              int h = data[3] & 255;
              
              // Requires contextTable[activeContext][4] != 0. For example w = 60, |value| = 30, max =
              // 60 gives barLen 30.
              int barLen = w * absValue(contextTable[activeContext][18]) / contextTable[activeContext][4];
              
              int elementX = getElementX(6, 12);
              int px = elementX + barLen + offsetX;
              int py = getElementY(6, 12);
              
              // ghost bar underneath damaged health bar
              
              if (barLen > w-(w >> 2) && barLen%6 < 3) {
                // Reached only when barLen exceeds three quarters of w (above 45 for w = 60) and
                // barLen % 6 < 3.
                g.setColor(0xf30800);
                g.fillRect(elementX + offsetX, py + offsetY + (h >> 1), w, 1);
              }
              
              int clipX = g.getClipX();
              int clipY = g.getClipY();
              int clipW = g.getClipWidth();
              int clipH = g.getClipHeight();
              // setClip replaces rather than intersects the clip, so the saved clip is restored
              // right after. Only the part right of barLen shows the gradient.
              g.setClip(px, py + offsetY, w - barLen, h);
              fillGradientColumns(g, elementX + offsetX, py + offsetY, w,  h, 0xfff600, 0xd30800);
              g.setClip(clipX, clipY, clipW, clipH);
              
              panels[9].setPosition(px, py + offsetY); panels[9].draw(g);
              break; }
            case 4: drawGraphElement(g, 6, 12, 0, 0, false); break;
            default: break;
          }
          
          switch (contextTable[activeContext][2]) {
            case 2:
            case 3:
            case 4:
            case 6: {
              int value = contextTable[activeContext][6];
              int max = contextTable[activeContext][7];
              
              byte[] data = sprites[3].rectOf(98, 0);
              data[2] *= 1;
              // Integer division. For example 60 / 4 gives 15 px per unit, and max must be
              // non-zero.
              int unitSizeX = data[2] / max;
              
              // health bar draw area
              int startX = getElementX(6, 12) + data[0] + (unitSizeX >> 1);
              int startY = getElementY(6, 12) + data[1];
              
              int i;
              // With value = 3 and max = 5 this draws two full units, the panels[8] marker, then
              // two empty units. With value = 0 only the max empty units are drawn.
              for (i=0; i<value-1; i++) {
                sprites[contextTable[activeContext][10]].drawFrame(g, contextTable[activeContext][14], startX, startY, 0);
                startX += unitSizeX; 
              }
              if (value-1 >= 0) { panels[8].setPosition(startX, startY); panels[8].draw(g); startX += unitSizeX; }
              for (i=value; i<max; i++) {
                sprites[contextTable[activeContext][10]].drawFrame(g, contextTable[activeContext][13], startX, startY, 0);
                startX += unitSizeX;
              }
              
              break; }
            default: break;
          }
          
        } else if (contextTable[activeContext][20] == 1) {

          // point markers around the player
          shiftPointBack(player.sprite, player.type, true, player.attrs);
          shiftPointForward(player.sprite, player.type, true, player.attrs);

          // Cell coordinates must be read between the back and forward shifts, which leave the
          // sprite where it started.
          shiftPointBack(player.sprite, player.type, true, player.attrs);
          int vPointX = Sprite2.toPixelX(player.sprite.x);
          int vPointY = Sprite2.toPixelY(player.sprite.y);
          shiftPointForward(player.sprite, player.type, true, player.attrs);
          
          switch (contextTable[activeContext][2]) {
            case 1:
              
              for (int i=0; i<5; i++) {
                // Masks are tested in order [15], [16], [17] with base frames 0, 8, 4. Slot 4
                // reuses the frames of slot 0.
                if ((markerFlags[i] & contextTable[activeContext][15]) != 0) {
                  if (i == 4) {
                    sprites[21].drawFrame(g, 0, vPointX, vPointY, 0);
                    sprites[21].drawFrame(g, 12, vPointX, vPointY, 0);
                  } else {
                    sprites[21].drawFrame(g, i+0, vPointX, vPointY, 0);
                    sprites[21].drawFrame(g, i+12, vPointX, vPointY, 0);
                  }
                } else if ((markerFlags[i] & contextTable[activeContext][16]) != 0) {
                  if (i == 4) {
                    sprites[21].drawFrame(g, 8, vPointX, vPointY, 0);
                    sprites[21].drawFrame(g, 12, vPointX, vPointY, 0);
                  } else {
                    sprites[21].drawFrame(g, i+8, vPointX, vPointY, 0);
                    sprites[21].drawFrame(g, i+12, vPointX, vPointY, 0);
                  }
                } else if ((markerFlags[i] & contextTable[activeContext][17]) != 0) {
                  if (i == 4) {
                    sprites[21].drawFrame(g, 4, vPointX, vPointY, 0);
                    sprites[21].drawFrame(g, 12, vPointX, vPointY, 0);
                  } else {
                    sprites[21].drawFrame(g, i+4, vPointX, vPointY, 0);
                    sprites[21].drawFrame(g, i+12, vPointX, vPointY, 0);
                  }
                }
              }
              break;
            default: break;
          }

        }
      }

      hudDrawMode = 2;
      fonts[0].setPalette(0);
      if (hudState == 0 || hudState == 1) {
        drawHud(g, hudX, getElementY(6, 10), true);
      }

      // For indicators 0..31 only 0–4 pass. Java takes the shift count mod 32.
      if (cutsceneBarHeight == 0 && subMode != 2 && (0x1f & (1<<Actor.currentIndicator)) != 0) {
        int indicator = Actor.currentIndicator, followingIndicator = Actor.nextIndicator;
        panels[11].draw(g);
        int startX = panels[11].x >> 14, startY = panels[11].y >> 14;

        // Frame 63 shows previous, current and next indicators in slots 0, 1 and 2.
        if (panels[11].frame == 63) {
          drawIndicator(g, indicator, 1, startX, startY);
          drawIndicator(g, Actor.prevIndicator, 0, startX, startY);
          drawIndicator(g, followingIndicator, 2, startX, startY);
        } else {
          drawIndicator(g, indicator, 0, startX, startY);
        }
      }
    }
    
    if (defaultUnit != null) {
      if (subMode == 0) { if (Actor.playerState != 10) { panels[1].draw(g); } }
    }
    
    drawTopPanel(g);
    drawBottomPanel(g);

    if ((selectedEntity != null && selectedEntity != defaultUnit) || focusPointX > -1) {
      panels[14].draw(g);
    }
    
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    
    // Restrict to the 240x268 view. The caller's clip is restored at the end of the method.
    g.setClip(0, 0, 240, 268);
    
    int[] r = getFrameBounds(sprites[4], 0);
    int tile0Height = r[3] - r[1];
    r = getFrameBounds(sprites[4], 1);
    int h = r[3] - r[1];
    
    if (cutsceneBarHeight > 0) {
      // Frame 12 ends at y = cutsceneBarHeight (offset by the height of tile 0), with frame 1 stacked
      // above it. Unless lowerBarsHidden, the lower pair rises from y = 268.
      sprites[4].drawFrame(g, 12, 0, cutsceneBarHeight - tile0Height, 0);
      sprites[4].drawFrame(g, 1, 0, cutsceneBarHeight - tile0Height - h, 0);
      
      if (!lowerBarsHidden) {
        sprites[4].drawFrame(g, 0, 0, 268 - cutsceneBarHeight, 0);
        sprites[4].drawFrame(g, 1, 0, 268 - cutsceneBarHeight + tile0Height, 0);
      }
    }
    
    // -- Paint player special attacks and other animations
    
    if (animStep > -1) {
      panels[22].x = player.sprite.x;
      panels[22].y = player.sprite.y;
      shiftPointBack(panels[22], -1, true, null);
      
      // When animStep is 2 the effect is drawn only while panels[22] reports not visible.
      if (animStep != 2 || !panels[22].isFinished()) {
        panels[22].draw(g);
      }
      
      // The player is drawn after the effect so it appears on top of it.
      player.draw(g, true);
      panels[22].update();
    }
    
    switch (subMode) {
      case 1:
      case 3:
      case 4: {
        // Masked to read the script byte as an unsigned opcode 0..255.
        int code = scriptBytes[scriptPos] & 255;
        switch (code) {
          case 171:
          case 178: {
            if (dialogOpened) { drawDialogue(g); }
            break; }
          case 175: drawPanel(g); break;
          default: break;
        }
        
        break; }
      default: break;
    }
    
    g.setClip(clipX, clipY, clipW, clipH);
  }
  
  static void paintWorld() {
    Graphics g = canvasGraphics;
    
    byte scaleX = levelHeader[6], scaleY = levelHeader[7];
    // levelHeader[6] and [7] are percentages. For example a camera at 400 px with scale 50 gives
    // an offset of 200 px.
    int offsetX = (cameraPosX >> 14) * scaleX / 100;
    int offsetY = (cameraPosY >> 14) * scaleY / 100;
    
    int mode = mountMode == 2 ? 100 : 0;
    int savedLayerCount = layerCount;
    
    // A scaled (parallax) map draws only its base layer here; layer 1 follows at camera speed
    
    if (layerCount > 1 && (scaleX != 100 || scaleY != 100)) {
      // This is temporary, so drawLayers paints only the base layer. It must be restored
      // before any later drawing.
      layerCount = 1;
    }
    
    initPlayers();
    
    drawLayers(g, mapLayers, sprites, mode, offsetX, offsetY, 0, 0, 240, 268);
    
    layerCount = savedLayerCount;
    
    // layerCount is already restored, so the saved count decides this.
    if (savedLayerCount > 1 && (scaleX != 100 || scaleY != 100)) {
      sprites[layerSprites[1] & 255].setPalette(levelHeader[2] & 255);
      drawScreenTileMap(g, mapLayers[1], sprites[layerSprites[1] & 255], mode, cameraPosX >> 14, cameraPosY >> 14, 0, 0, 240, 268);
    }
    
    // Entities are painted after the map so they appear over the tiles.
    paintEntities(canvasGraphics);
    resetBackClip();
  }
  
  /**
   * battleOver is set only when the clip area is non-empty.
   */
  static void markWorldReady() { if (clipWidth > 0 && clipHeight > 0) { battleOver = true; } }

  static void clipToView(Graphics g, boolean extra) {
    // clipRect intersects with the current clip. World coordinates are shifted to screen by the
    // camera's pixel position.
    g.clipRect(clipLeft - (cameraPosX >> 14), clipTop - (cameraPosY >> 14),
                   clipWidth, clipHeight);
  }

  static void setNavState(int state) {
    // State 2 computes the first scroll step at once.
    if (state == 2) { updateScrollSpeeds(false); }
    // Phase 99 is sticky. Later states are ignored and driftState is kept.
    if (cameraPhase != 99) { cameraPhase = state; driftState = 0; }
    
    if (cameraPhase == 4) {
      // Entering cameraPhase 4 records the camera position at that moment.
      frozenCameraX = cameraPosX;
      frozenCameraY = cameraPosY;
    }
  }

  static void navigateTo(Actor actor) {
    // A null actor leaves all camera state unchanged.
    if (actor == null) { return; }
    cameraTarget = actor;

    computeTargetPosition(0, 0);
    setNavState(1);
  }

  static void navigateToWithDuration(Actor actor, int duration) { navigateToAt(actor, duration, 0, 0); }

  static void navigateToAt(Actor actor, int duration, int offX, int offY) {
    if (actor == null) { return; }
    cameraTarget = actor; navDuration = duration;
    navElapsed = 0;
    // The starting camera position is saved before the new offsets are computed.
    navStartX = cameraPosX;
    navStartY = cameraPosY;
    
    computeTargetPosition(offX, offY);
    setNavState(0);
  }

  private static void startMoveTo(int offX, int offY, int duration) {
    navDuration = duration;
    navElapsed = 0;
    navStartX = cameraPosX;
    navStartY = cameraPosY;

    // Offsets are stored as given, with no pixel conversion.
    targetOffsetX = offX;
    targetOffsetY = offY;
    moveScriptX = offX; moveScriptY = offY;
    
    setNavState(5);
  }

  private static void computeTargetPosition(int offX, int offY) {
    if (cameraTarget == null) { return; }
    // A null target keeps the previous offsets. Type 0 targets convert through Actor.toPixelX/Y.
    if (cameraTarget.type == 0) {
      targetOffsetX = Actor.toPixelX(offX);
      targetOffsetY = Actor.toPixelY(offY);
      return;
    }
    int[] r = cameraTarget.sprite.getBounds();
    // This is the offset from the sprite origin to the centre of its bounds. For example x = 100,
    // r[0] = 90, r[2] = 130 gives -10 px, stored shifted by 14.
    targetOffsetX = ((cameraTarget.sprite.x >> 14) - r[0] - ((r[2] - r[0]) >> 1)) << 14;
    targetOffsetY = ((cameraTarget.sprite.y >> 14) - r[1] - ((r[3] - r[1]) >> 1)) << 14;
  }

  // returns true when a following camera has reached the target
  
  static boolean isCameraOnTarget() {
    // camera position that centres the target on the 240x268 view
    int targetX = cameraTarget.sprite.x - 1966080;
    // 1966080 and 2195456 are 120 and 134 px in 14-bit fixed point, half of 240x268. cameraTarget
    // must be non-null.
    int targetY = cameraTarget.sprite.y - 2195456;
    
    boolean scrolling = cameraPhase == 1 || cameraPhase == 2 || cameraPhase == 3;
    return scrolling && camOffsetX == targetX && camOffsetY == targetY;
  }
  
  static void updateScrollSpeeds(boolean instant) {
    // Unless instant, speeds are recomputed only once both have returned to 0.
    if (!instant && (cameraSpeedX != 0 || cameraSpeedY != 0)) { return; }

    int destX = cameraTarget.sprite.x - 1966080;
    int destY = cameraTarget.sprite.y - 2195456;

    // dx / 200 truncates toward zero. For example a 10 px gap is 163840 units, giving 819.
    int dx = destX - camOffsetX;
    int dy = destY - camOffsetY;

    // Speed scaling
    cameraSpeedX = scrollSpeed(dx / 200);
    cameraSpeedY = scrollSpeed(dy / 200);
  }

   private static long prevFrameMillis;
   static int canvasWidth;
   static int canvasHeight;
   private static int dirtyX1;
   private static int dirtyY1;
   private static int dirtyX2;
   private static int dirtyY2;
   private static int bootTimer;
   private static int linkedChar;
   private static int[] viewMargins;
   private static int scrollBits;
   private static int savedScrollBits;
   private static short[] blockRects;
   private static short[] activeRegion;
   private static byte[][] chunkIndices;
   private static byte[] chunkLengths;
   private static int chunkCount;
   private static short[][] hitBoxRects;
   private static int focusPointY;

   private static void updateCamera() {
      // Phases 4 and 99 freeze the position; only the shake is applied around frozenCameraX/frozenCameraY.
      if (cameraPhase != 4 && cameraPhase != 99) {
         checkTriggers(cameraTarget);
         if (cameraTarget != null || cameraPhase == 5) {
            int maxPanX = 589824;
            int maxPanY = 655360;
            int decayX = 0;
            int decayY = 0;
            // cameraPosX/cameraPosY were left as base minus pan offset and targetOffsetX at the end of the
            // previous call; adding those back recovers the base position, so later differences
            // measure only this frame's movement.
            int baseX = cameraPosX + (panOffsetX + targetOffsetX);
            int baseY = cameraPosY + (panOffsetY + targetOffsetY);
            if (cameraPhase == 1 && cameraTarget.type == 0 && (Actor.playerState == 7 && Actor.subState != 8 || Actor.playerState == 10) || pendingSpawn >= 0
                  || Actor.mount != null && Actor.mount.attrs[7] != -1) {
               setNavState(2);
            }

            if (cameraPhase == 5) {
               cameraPosX = crateX - 120 << 14;
               cameraPosY = crateY - 134 << 14;
            } else if (cameraPhase == 1 && cameraTarget.type == 0) {
               cameraSpeedX = 0;
               cameraSpeedY = 0;
               if (driftState == 1) {
                  // While a drift is held the camera keeps moving at 280 px/s in the saved
                  // direction. Example: a 50 ms frame gives (14000 << 14) / 1000 = 229376, 14 px.
                  int delta = (int)frameTime;
                  if (mountMode == 0) {
                     if ((0x102 & scrollBits) != 0) {
                        camOffsetY -= (delta * 280 << 14) / 1000;
                     } else if ((0x4004 & scrollBits) != 0) {
                        camOffsetY += (delta * 280 << 14) / 1000;
                     }
                  }

                  if ((0x1010 & scrollBits) != 0) {
                     camOffsetX += (delta * 280 << 14) / 1000;
                  } else if ((0x408 & scrollBits) != 0) {
                     camOffsetX -= (delta * 280 << 14) / 1000;
                  }
               }

               // keep the followed sprite at screen position (120, 134), fixed point 14 bits
               int targetX = cameraTarget.sprite.x - 1966080;
               int targetY = cameraTarget.sprite.y - 2195456;
               int dx = targetX - camOffsetX;
               int dy = targetY - camOffsetY;
               int cxMax = 655360;
               int cyMax = 720896;
               // Dead zone half-sizes are 40 px horizontally and 44 px vertically, shrinking to 24
               // px while a drift is held (driftState == 1).
               if (driftState == 1) {
                  cxMax = 393216;
                  cyMax = 393216;
               }

               if (driftState == 0 || driftState == 1) {
                  scrollBits = 0;
               }

               if (dx > cxMax) {
                  camOffsetX += dx - cxMax;
                  // Direction bits exclude each other per axis: right (0x1010) is not added while
                  // left (0x408) is set, and likewise down/up.
                  if ((0x408 & scrollBits) == 0) {
                     scrollBits |= 0x1010;
                  }
               } else if (dx < -cxMax) {
                  camOffsetX += dx + cxMax;
                  if ((0x1010 & scrollBits) == 0) {
                     scrollBits |= 0x408;
                  }
               }

               if (mountMode == 0 && (Actor.playerState != 9 || Actor.facing == 258 || Actor.facing == 16388)) {
                  if (dy > cyMax) {
                     camOffsetY += dy - cyMax;
                     if ((0x102 & scrollBits) == 0) {
                        scrollBits |= 0x4004;
                     }
                  } else if (dy < -cyMax) {
                     camOffsetY += dy + cyMax;
                     if ((0x4004 & scrollBits) == 0) {
                        scrollBits |= 0x102;
                     }
                  }
               }

               // A new direction sharing no bit with the held one drops the drift, unless
               // Actor.playerState is 2.
               if (driftState == 1 && savedScrollBits != 0 && scrollBits != 0 && (savedScrollBits & scrollBits) == 0 && Actor.playerState != 2) {
                  scrollBits = 0;
                  savedScrollBits = 0;
                  driftState = 0;
               }

               // Any scroll starts or refreshes the held drift; in Actor.playerState 2 a drift already
               // held is kept.
               if (scrollBits != 0 && (Actor.playerState != 2 || driftState != 1)) {
                  savedScrollBits = scrollBits;
                  driftState = 1;
               }

               if (driftState == 1) {
                  scrollBits = savedScrollBits;
               }

               // Mode 2 tracks the target's height exactly, skipping the vertical dead zone.
               if (mountMode == 2) {
                  camOffsetY = cameraTarget.sprite.y - 2195456;
               }

               cameraPosX = camOffsetX;
               cameraPosY = camOffsetY;
            } else if (cameraPhase != 2 && cameraPhase != 3 || cameraTarget.type != 0) {
               cameraPosX = cameraTarget.sprite.x - 1966080;
               cameraPosY = cameraTarget.sprite.y - 2195456;
            } else {
               int delta = (int)frameTime;
               int maxStepX;
               int maxStepY;
               // Step limits use cameraSpeedX/cameraSpeedY as per-ms speeds, otherwise 280 px/s; a
               // speed resets to zero once the target is within one step on that axis.
               if (pendingSpawn < 0 && (Actor.mount == null || Actor.mount.attrs[7] == -1) && Actor.playerState != 10 && cameraPhase != 3
                     && (Actor.playerState != 7 || Actor.subState == 2)) {
                  maxStepX = cameraSpeedX * delta;
                  maxStepY = cameraSpeedY * delta;
               } else {
                  maxStepY = maxStepX = (delta * 280 << 14) / 1000;
               }

               int targetX = cameraTarget.sprite.x - 1966080;
               int targetY = cameraTarget.sprite.y - 2195456;
               int dx = targetX - camOffsetX;
               int dy = targetY - camOffsetY;
               if (dx > maxStepX) {
                  dx = maxStepX;
               } else if (dx < -maxStepX) {
                  dx = -maxStepX;
               } else {
                  cameraSpeedX = 0;
               }

               if (dy > maxStepY) {
                  dy = maxStepY;
               } else if (dy < -maxStepY) {
                  dy = -maxStepY;
               } else {
                  cameraSpeedY = 0;
               }

               if (dx > 0 || dx < 0) {
                  camOffsetX += dx;
               }

               if (dy > 0 || dy < 0) {
                  camOffsetY += dy;
               }

               cameraPosX = camOffsetX;
               cameraPosY = camOffsetY;
               setNavState(1);
            }

            // Outside cameraPhase 1 the follow state is synced to the computed position, so cameraPhase 1
            // later starts its dead zone from the current view.
            if (cameraPhase != 1) {
               camOffsetX = cameraPosX;
               camOffsetY = cameraPosY;
            }

            // Region clamping works on the position without targetOffsetX/targetOffsetY, which are restored
            // right after.
            cameraPosX -= targetOffsetX;
            cameraPosY -= targetOffsetY;
            clampToRegion();
            cameraPosX += targetOffsetX;
            cameraPosY += targetOffsetY;
            int ms = (int)frameTime;
            switch(cameraPhase) {
            case 0:
            case 5:
               // The pan offset absorbs this frame's base movement, so the view stays put and then
               // catches up as the offset decays below.
               panOffsetX += cameraPosX - baseX;
               panOffsetY += cameraPosY - baseY;
               // Inside the timed transition (transitionElapsed ms elapsed of transitionDuration) each offset shrinks
               // by distance over remaining time times frame ms; otherwise it is cleared in one
               // step.
               if (transitionElapsed >= 0 && transitionElapsed < transitionDuration) {
                  int remaining = transitionDuration - transitionElapsed > 0 ? transitionDuration - transitionElapsed : 1;
                  // large products are divided first to avoid overflow
                  int deltaX = (absValue(transitionTargetX - cameraPosX + targetOffsetX) >> 14) * ms;
                  // 131071 << 14 is 2147467264, the largest shift below Integer.MAX_VALUE.
                  // Example: 60 px left, 300 ms remaining and a 50 ms frame give (3000 << 14) /
                  // 300, a 10 px step.
                  if (deltaX > 131071) {
                     decayX = deltaX / remaining << 14;
                  } else {
                     decayX = (deltaX << 14) / remaining;
                  }

                  int deltaY = (absValue(transitionTargetY - cameraPosY + targetOffsetY) >> 14) * ms;
                  if (deltaY > 131071) {
                     decayY = deltaY / remaining << 14;
                  } else {
                     decayY = (deltaY << 14) / remaining;
                  }
               } else {
                  decayX = absValue(panOffsetX);
                  decayY = absValue(panOffsetY);
               }

               transitionElapsed += ms;
               // The transition ends when both offsets reach zero or time runs out; cameraPhase 5 then
               // goes to nav state 4, the others to 1.
               if (panOffsetX == 0 && panOffsetY == 0 || transitionElapsed >= transitionDuration) {
                  if (cameraPhase == 5) {
                     setNavState(4);
                     break;
                  }

                  setNavState(1);
               }
               break;
            case 1:
               int portal = -1;
               // A pending spawn is read once here and pendingSpawn is reset to -1.
               if (pendingSpawn >= 0) {
                  portal = Actor.getSpawnType(pendingSpawn);
                  maxPanX = Actor.getSpawnX(pendingSpawn, maxPanX);
                  maxPanY = Actor.getSpawnY(pendingSpawn);
                  pendingSpawn = -1;
               } else if (Actor.mount != null && Actor.mount.attrs[7] != -1) {
                  if (Actor.mount.attrs[7] == 0) {
                     portal = 258;
                  } else if (Actor.mount.attrs[7] == 1) {
                     portal = 16388;
                  }

                  if (Actor.mount.attrs[7] == 3) {
                     portal = 4112;
                  }

                  if (Actor.mount.attrs[7] == 2) {
                     portal = 1032;
                  }
               }

               // Portal codes reuse the scrollBits masks: 258 up, 16388 down, 4112 right, 1032
               // left.
               if (portal != -1) {
                  if (portal == 258) {
                     // The portal axis is pushed at 73 px/s (or 65 px/s horizontally) and capped,
                     // and it gets no decay this frame. Example: a 50 ms frame gives (3650 << 14)
                     // / 1000, about 3.65 px.
                     panOffsetY += (ms * 73 << 14) / 1000;
                     if (absValue(panOffsetY) > maxPanY) {
                        panOffsetY = maxPanY;
                     }

                     decayX = (ms * 65 << 14) / 1000;
                  } else if (portal == 16388) {
                     panOffsetY -= (ms * 73 << 14) / 1000;
                     if (absValue(panOffsetY) > maxPanY) {
                        panOffsetY = -maxPanY;
                     }

                     decayX = (ms * 65 << 14) / 1000;
                  } else if (portal == 4112) {
                     panOffsetX -= (ms * 65 << 14) / 1000;
                     if (absValue(panOffsetX) > maxPanX) {
                        panOffsetX = -maxPanX;
                     }

                     decayY = (ms * 73 << 14) / 1000;
                  } else if (portal == 1032) {
                     panOffsetX += (ms * 65 << 14) / 1000;
                     if (absValue(panOffsetX) > maxPanX) {
                        panOffsetX = maxPanX;
                     }

                     decayY = (ms * 73 << 14) / 1000;
                  }
               } else {
                  decayY = (ms * 73 << 14) / 1000;
                  decayX = (ms * 65 << 14) / 1000;
               }
               break;
            default:
               break;
            }

            // Offsets shrink toward zero and stop there, never crossing sign.
            if (panOffsetY > 0) {
               panOffsetY = panOffsetY - decayY > 0 ? panOffsetY - decayY : 0;
            }

            if (panOffsetY < 0) {
               panOffsetY = panOffsetY + decayY < 0 ? panOffsetY + decayY : 0;
            }

            if (panOffsetX > 0) {
               panOffsetX = panOffsetX - decayX > 0 ? panOffsetX - decayX : 0;
            }

            if (panOffsetX < 0) {
               panOffsetX = panOffsetX + decayX < 0 ? panOffsetX + decayX : 0;
            }

            // The shown view is the base minus the pan offset.
            cameraPosX -= panOffsetX + targetOffsetX;
            cameraPosY -= panOffsetY + targetOffsetY;
            if (cameraPhase == 1) {
               clampToRegion();
            }

            clampCamera();
            if ((cameraFlags & 1) != 0) {
               jitterCamera();
            }
         }
      } else {
         if ((cameraFlags & 1) != 0) {
            cameraPosX = frozenCameraX;
            cameraPosY = frozenCameraY;
            jitterCamera();
         }

      }
   }

   /**
    * Keeps the 240x268 view inside the map, whose size is in pixels; the far-edge clamp runs last
    * and wins.
    */
   private static void clampCamera() {
      if (cameraPosX < 0) {
         cameraPosX = 0;
      }

      if (cameraPosX + 240 * 16384 > getMapWidth() << 14) {
         cameraPosX = getMapWidth() - 240 << 14;
      }

      if (cameraPosY < 0) {
         cameraPosY = 0;
      }

      if (cameraPosY + 268 * 16384 > getMapHeight() << 14) {
         cameraPosY = getMapHeight() - 268 << 14;
      }

   }

   /**
    * Turns a world position into a screen position; shiftPointForward undoes it. Type 12 scrolls
    * at attrs[9] percent of the camera and wraps every attrs[11] fixed-point units: a camera at 500 px
    * with attrs[9] 50 gives 250 px, and with attrs[11] = 200 << 14 the shift is 50 px. Other types
    * snap to whole pixels.
    */
   static void shiftPointBack(Sprite2 point, int type, boolean lockCamera, int[] attrs) {
      if (type == 12) {
         int wrapWidth = attrs[11];
         int scrollPercent = attrs[9];
         int cameraXScaled = (cameraPosX >> 14) * scrollPercent / 100 << 14;
         int scrollDist = 0;
         if (cameraXScaled > 0) {
            scrollDist = cameraXScaled / wrapWidth;
         }

         point.x -= cameraXScaled - scrollDist * wrapWidth;
         point.y -= cameraPosY >> 14 << 14;
      } else {
         point.x -= cameraPosX >> 14 << 14;
         point.y -= cameraPosY >> 14 << 14;
      }

   }

   static void shiftPointForward(Sprite2 point, int type, boolean lockCamera, int[] attrs) {
      if (type == 12) {
         int wrapWidth = attrs[11];
         int scrollPercent = attrs[9];
         int cameraXScaled = (cameraPosX >> 14) * scrollPercent / 100 << 14;
         int scrollDist = 0;
         if (cameraXScaled > 0) {
            scrollDist = cameraXScaled / wrapWidth;
         }

         point.x += cameraXScaled - scrollDist * wrapWidth;
         point.y += cameraPosY >> 14 << 14;
      } else {
         point.x += cameraPosX >> 14 << 14;
         point.y += cameraPosY >> 14 << 14;
      }

   }

   /**
    * flag is a bit index; setting bit 0 starts the shake and vibrates, clearing never vibrates.
    */
   static void setCameraFlag(int flag, int set) {
      if (set == 1) {
         cameraFlags |= 1 << flag;
         if (flag == 0) {
            vibrateIfDue();
         }
      } else {
         cameraFlags &= ~(1 << flag);
      }

   }

   /**
    * For a non-negative random value the shake is -8..7 px per axis, kept inside the map.
    */
   private static void jitterCamera() {
      cameraPosX += nextRandom() % 16 - 8 << 14;
      cameraPosY += nextRandom() % 16 - 8 << 14;
      clampCamera();
   }

   private static void setTriggerRect(int index, int x, int y, int[] data, int type) {
      int base = index * 6;
      triggerRects[base] = (short)x;
      triggerRects[base + 1] = (short)y;
      triggerRects[base + 5] = (short)type;

      for(int i = 0; i < data.length; ++i) {
         if (base + i < triggerRects.length) {
            triggerRects[base + 2 + i] = (short)data[i];
         }
      }

   }

   private static void setBlockRect(int index, int x, int y, int[] data) {
      int base = index << 2;
      blockRects[base] = (short)x;
      blockRects[base + 1] = (short)y;

      for(int i = 0; i < data.length; ++i) {
         if (base + i < blockRects.length) {
            blockRects[base + 2 + i] = (short)data[i];
         }
      }

   }

   /**
    * Only type 1 opens a region; canSave marks it active and gates clampToRegion.
    */
   private static void setActiveRegion(int x, int y, int w, int h, int type, int nextTrigger, boolean clamp) {
      if (type == 1) {
         canSave = true;
         activeRegion[0] = (short)x;
         activeRegion[1] = (short)y;
         activeRegion[2] = (short)w;
         activeRegion[3] = (short)h;
         activeRegion[4] = (short)type;
         activeRegion[5] = (short)nextTrigger;
         if (clamp && gameState != 2) {
            navigateToAt(cameraTarget, 1000, 0, 0);
         }
      }

   }

   private static void clearActiveRegion() {
      navigateToAt(cameraTarget, 1000, 0, 0);
      canSave = false;
   }

   /**
    * An active region is left on entering a block rect or when slot 4 of its next trigger is not
    * 1; otherwise the first trigger holding the actor opens one, unless it is in a block rect.
    */
   private static void checkTriggers(Actor actor) {
      if (actor != null) {
         int posX = actor.sprite.x >> 14;
         int posY = actor.sprite.y >> 14;
         if (canSave) {
            boolean inBlock = isInBlockRect(posX, posY);
            if (inBlock) {
               clearActiveRegion();
            }

            if (activeRegion[5] >= 0) {
               int trigId = activeRegion[5];
               boolean groupTrig = triggerRects[trigId * 6 + 4] == 1;
               if (!groupTrig) {
                  clearActiveRegion();
               }
            }
         } else {
            boolean inBlock = isInBlockRect(posX, posY);
            if (!inBlock && triggerRects != null) {
               boolean inRect = false;

               for(int i = 0; i < triggerRects.length; i += 6) {
                  short left = triggerRects[i];
                  short top = triggerRects[i + 1];
                  short width = triggerRects[i + 2];
                  short height = triggerRects[i + 3];
                  short type = triggerRects[i + 4];
                  short nextTrigger = triggerRects[i + 5];
                  inRect = pointInRect(left, top, left + width, top + height, posX, posY);
                  if (inRect) {
                     setActiveRegion(left, top, width, height, type, nextTrigger, true);
                     break;
                  }
               }
            }
         }

         // Falling more than fallMargin below the region bottom puts the player in state 6 once.
         if (canSave && actor.type == 0 && posY > activeRegion[1] + activeRegion[3] + Actor.fallMargin && Actor.playerState != 6) {
            Actor.setAction(6, actor);
         }

      }
   }

   private static boolean isInBlockRect(int x, int y) {
      boolean inRect = false;
      if (blockRects == null) {
         return inRect;
      } else {
         int i = 0;

         while(i < blockRects.length) {
            short left = blockRects[i];
            short top = blockRects[i + 1];
            short width = blockRects[i + 2];
            short height = blockRects[i + 3];
            inRect = pointInRect(left, top, left + width, top + height, x, y);
            if (inRect) {
               return inRect;
            }

            i += 4;
         }

         return inRect;
      }
   }

   /**
    * The view shrinks by viewMargins[2]/[3]. A region narrower than the view is centered: width
    * 200 against 240 puts the camera 20 px left of it. A left clamp returns early, skipping the
    * right-edge test.
    */
   private static void clampToRegion() {
      if (canSave) {
         int boundsLeft = activeRegion[0] << 14;
         int boundsTop = activeRegion[1] << 14;
         int boundsWidth = activeRegion[2] << 14;
         int boundsHeight = activeRegion[3] << 14;
         int viewWidth = 240 - viewMargins[2] << 14;
         int viewHeight = 268 - viewMargins[3] << 14;
         if (viewHeight >= boundsHeight) {
            cameraPosY = boundsTop + (boundsHeight - viewHeight >> 1);
         }

         else if (cameraPosY < boundsTop) {
            cameraPosY = boundsTop;
         }

         else if (cameraPosY + viewHeight > boundsTop + boundsHeight) {
            cameraPosY = boundsTop + boundsHeight - viewHeight;
         }

         if (viewWidth >= boundsWidth) {
            cameraPosX = boundsLeft + (boundsWidth - viewWidth >> 1);
         } else {
            if (cameraPosX < boundsLeft) {
               cameraPosX = boundsLeft;
               return;
            }

            if (cameraPosX + viewWidth > boundsLeft + boundsWidth) {
               cameraPosX = boundsLeft + boundsWidth - viewWidth;
            }
         }

      }
   }

   static void updateSprite(Actor actor) {
      if (actor.attrs[4] == 1) {
         actor.sprite.update();
      }

      // attrs[10] is 0 while waiting for touch and 1 while playing; when it finishes
      // attrs[4] is cleared and updates stop.
      if (gameState == 7 && subMode == 0) {
         if (actor.attrs[4] == 1) {
            switch(actor.attrs[10]) {
            case 0:
               if (spriteDefs[actor.attrs[2]][8] == 1 && subMode == 0) {
                  int[] playerBox = player.sprite.getBounds();
                  // The box is the lower two thirds of the player's bounds: top 90 and bottom 120
                  // give boxHeight 20 and boxOffset 10, a box from 100 to 120.
                  int boxHeight = (playerBox[3] - playerBox[1] << 1) / 3;
                  int boxOffset = playerBox[3] - playerBox[1] - boxHeight;
                  boolean collided = rectsIntersect(playerBox[0], playerBox[1] + boxOffset, playerBox[2] - playerBox[0], boxHeight, actor.attrs[5], actor.attrs[6], actor.attrs[7], actor.attrs[8]);
                  if (collided) {
                     activateSprite(actor);
                     return;
                  }
               }
               break;
            case 1:
               boolean isDone = actor.sprite.isFinished();
               if (isDone) {
                  actor.attrs[4] = 0;
               }
            }
         }

      }
   }

   static void activateSprite(Actor actor) {
      int defIndex;
      if ((defIndex = actor.attrs[2]) != -1) {
         spriteDefs[defIndex][14]++;
      }

      defIndex = actor.attrs[2];
      actor.sprite.restartAnimation(spriteDefs[defIndex][3] + 1);
      short anim = spriteDefs[defIndex][13];
      actor.sprite.setAnimation(anim);
      actor.attrs[3] = -1;
      // Definition slots 9-11 are pixel values, converted to 14-bit fixed point.
      Actor.setAxis(player, 0, spriteDefs[defIndex][9] << 14);
      Actor.setAxis(player, 1, spriteDefs[defIndex][10] << 14);
      Actor.setAxis(player, 2, spriteDefs[defIndex][11] << 14);
      actor.attrs[10] = 1;
   }

   static void drawSprite(Graphics g, Actor actor) {
      switch(actor.attrs[10]) {
      case 1:
         short anim = spriteDefs[actor.attrs[2]][13];
         actor.sprite.setAnimation(anim);
         actor.sprite.draw(g);
      }

   }

   private static void allocateChunks() {
      // chunkLengths first holds each chunk's size, then is zeroed to count fills, which
      // isChunkReady reads. Chunks run 0..chunkCount inclusive.
      chunkIndices = new byte[chunkCount + 1][];

      for(int i = 0; i <= chunkCount; ++i) {
         chunkIndices[i] = new byte[chunkLengths[i]];
         chunkLengths[i] = 0;
      }

   }

   /**
    * Ready means every type 29 wall tagged with the chunk is passable and every listed type5Actors
    * entry is done; other types are never ready.
    */
   static boolean isChunkReady(int chunk, int type) {
      switch(type) {
      case 0:
         int i = chunk;

         for(int j = findChunkItem(chunk, 0); j > -1; j = findChunkItem(i, j + 1)) {
            if (!Actor.isPassable(walls[j])) {
               return false;
            }
         }

         for(i = 0; i < chunkLengths[chunk]; ++i) {
            if (!Actor.isDone(type5Actors[chunkIndices[chunk][i]])) {
               return false;
            }
         }

         return true;
      default:
         return false;
      }
   }

   private static int findChunkItem(int chunk, int start) {
      for(int i = start; i < walls.length; ++i) {
         if (walls[i].type == 29 && walls[i].attrs[9] == chunk) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Returns the first rect holding the sprite's pixel position, but -1 if its right edge is at
    * most 16, even when a later rect matches.
    */
   static int findHitBox(Sprite2 spr) {
      for(int i = 0; i < hitBoxRects.length; ++i) {
         int x1 = hitBoxRects[i][0] + hitBoxRects[i][2];
         int y1 = hitBoxRects[i][1] + hitBoxRects[i][3];
         if (pointInRect(hitBoxRects[i][0], hitBoxRects[i][1], x1, y1, spr.x >> 14, spr.y >> 14)) {
            if (hitBoxRects[i][0] + hitBoxRects[i][2] > 16) {
               return i;
            }

            return -1;
         }
      }

      return -1;
   }

   /**
    * Types 0-3 search different actor arrays, and an unknown id leaves no focus; type 4 sets only
    * a cursor point. cursorFrame -1 restarts the cursor.
    */
   static void selectEntity(int type, int uniqueID) {
      focusPointX = -1;
      focusPointY = -1;
      Actor a = null;
      switch(type) {
      case 0:
         for(int i = 0; i < bulletSprites.length; ++i) {
            if (bulletSprites[i].id == uniqueID) {
               a = bulletSprites[i];
               break;
            }
         }
         break;
      case 1:
         for(int i = 0; i < enemies.length; ++i) {
            if (enemies[i].id == uniqueID) {
               a = enemies[i];
               break;
            }
         }
         break;
      case 2:
         for(int i = 0; i < type5Actors.length; ++i) {
            if (type5Actors[i].id == uniqueID) {
               a = type5Actors[i];
               break;
            }
         }
         break;
      case 3:
         for(int i = 0; i < itemSprites.length; ++i) {
            if (itemSprites[i].id == uniqueID) {
               a = itemSprites[i];
               break;
            }
         }
         break;
      case 4:
         focusPointX = waypoints[uniqueID][0];
         focusPointY = waypoints[uniqueID][1];
      }

      selectedEntity = a;
      cursorFrame = -1;
      moveCursor();
   }

   static void clearSelection() {
      selectedEntity = null;
      focusPointX = -1;
      focusPointY = -1;
   }

    private static boolean dirty3;

    private static Actor activeCard;
    private static boolean growBarsToFull;



    private static byte[][][] animData;

    static int bonusTotal;
    private static int[] cursorRect;
    private static int debugOverlayMode;
    private static int[][] effectParams;
    static short[][][] frameOffsets;

    // Keeps the cursor on the focused target; when the target is off screen the cursor
    // is pinned to the nearest screen edge and shows the matching arrow frame.
    private static void moveCursor() {
        // The cursor is shown only in state 7, and only while something other than defaultUnit is
        // focused or a point is set.
        if ((selectedEntity != null && selectedEntity != defaultUnit || focusPointX > -1) && gameState == 7) {
            int halfW, halfH, centreX, centreY;

            int cx = cameraPosX >> 14;
            int cy = cameraPosY >> 14;

            sprites[16].fillFrameBounds(cursorRect, 68, 0, 0, 0);
            // Half the width and height of cursor frame 68. Subtraction binds before the shift.
            halfW = cursorRect[2] - cursorRect[0] >> 1;
            halfH = cursorRect[3] - cursorRect[1] >> 1;

            Actor actor;
            int[] frameRect;

            if ((actor = selectedEntity) != null) {
                if ((frameRect = getSpriteRect(actor.sprite)) != null) {
                    System.arraycopy(frameRect, 0, cursorRect, 0, cursorRect.length);
                }
            } else {
                // With no focus actor, the stored point becomes a 1x1 rectangle, so its centre is
                // the point itself.
                cursorRect[0] = focusPointX;
                cursorRect[2] = focusPointX + 1;
                cursorRect[1] = focusPointY;
                cursorRect[3] = focusPointY + 1;
            }

            centreX = cursorRect[0] + cursorRect[2] >> 1;
            centreY = cursorRect[1] + cursorRect[3] >> 1;
            cursorRect[0] = centreX - (halfW >> 1);
            cursorRect[1] = centreY - (halfH >> 1);
            cursorRect[2] = centreX;
            cursorRect[3] = centreY;

            int frame, posX, posY;

            // The visible area is 240x268 shrunk by margins viewMargins[0..3] (left, top, right,
            // bottom). Inside it, the cursor sits on the target with frame 20.
            if (rectsIntersect(centreX, centreY, 1, 1,
                    cx + viewMargins[0], cy + viewMargins[1],
                    240 - (viewMargins[0] + viewMargins[2]), 268 - (viewMargins[1] + viewMargins[3]))) {
                posX = centreX - cx;
                posY = centreY - cy;
                frame = 20;
            } else {
                int distX = 0;
                int distY = 0;
                int vertDir = -1;
                int horizDir = -1;
                int edgeX;

                // Left side: the cursor is pinned to the left margin with frame 14. Right (frame
                // 15) negates the offset so it points inward. Top is 12 and bottom is 13.
                if (centreX < cx + halfW) {
                    horizDir = 14;
                    edgeX = 0 + viewMargins[0];
                    distX = absValue(cx - centreX);
                } else if (centreX > cx + 240 - halfW) {
                    horizDir = 15;
                    edgeX = 240 - viewMargins[2];
                    distX = absValue((cx + 240) - centreX);
                    halfW = -halfW;
                } else {
                    edgeX = centreX - cx;

                    if (edgeX < viewMargins[0]) {
                        edgeX = viewMargins[0];
                    } else if (edgeX > 240 - viewMargins[2]) {
                        edgeX = 240 - viewMargins[2];
                    }

                    halfW = 0;
                }

                int edgeY;

                if (centreY < cy + halfH) {
                    vertDir = 12;
                    edgeY = 0 + viewMargins[1];
                    distY = absValue(cy - centreY);
                } else if (centreY > cy + 268 - halfH) {
                    vertDir = 13;
                    edgeY = 268 - viewMargins[3];
                    distY = absValue((cy + 268) - centreY);
                    halfH = -halfH;
                } else {
                    edgeY = centreY - cy;

                    if (edgeY < viewMargins[1]) {
                        edgeY = viewMargins[1];
                    } else if (edgeY > 268 - viewMargins[3]) {
                        edgeY = 268 - viewMargins[3];
                    }

                    halfH = 0;
                }

                // Off both axes at once picks a corner frame from 16 to 19.
                if (vertDir != -1 && horizDir != -1) {
                    if (vertDir == 12) {
                        if (horizDir == 14) {
                            frame = 16;
                        } else {
                            frame = 17;
                        }
                    } else if (horizDir == 14) {
                        frame = 19;
                    } else {
                        frame = 18;
                    }
                } else if (distY >= distX) {
                    frame = vertDir;
                    halfH = 0;
                } else {
                    frame = horizDir;
                    halfW = 0;
                }

                // Only the chosen axis keeps its half-size offset.
                posY = edgeY + halfH;
                posX = edgeX + halfW;
            }

            int minX, maxX, minY, maxY;
            minX = getElementX(6, 11);
            maxX = minX + getElementWidth(6, 11);
            minY = getElementY(6, 11);
            maxY = minY + getElementHeight(6, 11);

            if (posX < minX) {
                posX = minX;
            } else if (posX > maxX) {
                posX = maxX;
            }

            if (posY < minY) {
                posY = minY;
            } else if (posY > maxY) {
                posY = maxY;
            }

            panels[14].setPosition(posX, posY);

            // setFrame runs only on a real change, so the arrow animation keeps playing. A frame
            // of -1 never replaces the current one.
            if (frame != cursorFrame && frame != -1) {
                cursorFrame = frame;
                panels[14].restartAnimation(cursorFrame);
            } else {
                panels[14].update();
            }
        }
    }

    /**
     * The first matching bit wins, so 0x12 gives 0xFF8040, not red. 0 means no flagged bit.
     */
    private static int flagColor(int flags) {
        if ((flags & 0x10) != 0) return 0xFF8040;
        if ((flags & 2) != 0) return 0xFF0000;
        if ((flags & 4) != 0) return 0x00FF00;
        if ((flags & 8) != 0) return 0x0000FF;
        if ((flags & 1024) != 0) return 0x00FFFF;
        if ((flags & 2048) != 0) return 0x00FF80;
        if ((flags & 512) != 0) return 0xFF00FF;
        if ((flags & 32) != 0) return 0xDABA05;
        if ((flags & 8192) != 0) return 0xDAB000;
        if ((flags & 4096) != 0) return 0x808080;
        if ((flags & 128) != 0) return 0x20FF20;
        return 0;
    }

    private static void drawPointMarker(Graphics graphics, Sprite2 ref, int color) {
        // Draws an 11-pixel cross centred on the point in screen pixels.
        int screenX = (ref.x - cameraPosX) >> 14;
        int screenY = (ref.y - cameraPosY) >> 14;
        graphics.setColor(color);
        graphics.drawLine(screenX - 5, screenY, screenX + 5, screenY);
        graphics.drawLine(screenX, screenY - 5, screenX, screenY + 5);
    }

    private static void drawSpriteBounds(Graphics g) {
        for (int idx = 0; idx < borderElements.length; idx++) {
            if (isOnScreen(borderElements[idx].sprite)) {
                Actor actor = borderElements[idx];
                int rectCount = getRectCount(actor.sprite);
                for (int i = 0; i < rectCount; i++) {
                    int[] rect = getSpriteFrameRectFlag(actor.sprite, i, true);
                    g.drawRect(
                            ((actor.sprite.x - cameraPosX) >> 14) + rect[0],
                            ((actor.sprite.y - cameraPosY) >> 14) + rect[1],
                            rect[2], rect[3]);
                }
            }
        }
    }

    private static void drawCollisionDebug(Graphics g) {
        // Only tiles carrying one of these bits are outlined.
        int flagMask = Actor.flagBits | 0x20 | 0x0800 | 0x2000;

        // static grid
        int camX = cameraPosX >> 14;
        int camY = cameraPosY >> 14;
        // The range runs 16 pixels past the screen so a partly visible tile at the right or bottom
        // edge is included.
        for (int gx = worldToTileX(camX); gx < worldToTileX(camX + 240 + 16); gx++)
            for (int gy = worldToTileY(camY); gy < worldToTileY(camY + 268 + 16); gy++) {
                if (gx >= tileFlags.length || gy >= tileFlags[0].length) continue;
                if ((tileFlags[gx][gy] & flagMask) != 0) {
                    g.setColor(flagColor(tileFlags[gx][gy]));
                    g.drawRect((gx << 4) - camX, (gy << 4) - camY, 16, 16);
                }
            }

        // dynamic tiles
        for (int i = 0; i < bonusCount; i++) {
            Actor actor = bonusQueue[i];
            // The sprite is shifted only while its tile grid is read and is shifted back
            // afterwards. The two calls must stay paired.
            shiftPointBack(actor.sprite, actor.type, false, null);
            short[][] map = Actor.getTileGrid(actor);
            int startX = actor.sprite.x >> 14;
            int startY = actor.sprite.y >> 14;
            int w = map.length << 4;
            int h = map[0].length << 4;
            if (startX < 0) {
                w -= 0 - startX;
                startX = 0;
            }
            if (startX + w > 240) w -= startX + w - 240;
            if (startY < 0) {
                h -= 0 - startY;
                startY = 0;
            }
            if (startY + h > 268) h -= startY + h - 268;
            int actorX = actor.sprite.x >> 14;
            int actorY = actor.sprite.y >> 14;
            // The loops overshoot by one step, and the index check discards cells outside the
            // grid.
            for (int x = startX; x <= startX + w; x += 16)
                for (int y = startY; y <= startY + h; y += 16) {
                    int tx = (x - actorX) / 16;
                    int ty = (y - actorY) / 16;
                    if (tx >= 0 && tx < map.length && ty >= 0 && ty < map[0].length) {
                        g.setColor(flagColor(map[tx][ty]));
                        g.drawRect(actorX + (tx << 4), actorY + (ty << 4), 16, 16);
                    }
                }
            shiftPointForward(actor.sprite, actor.type, false, null);
        }


        g.setColor(0xFFFFFF);
        g.drawRect(
                ((player.sprite.x - cameraPosX) >> 14) - Actor.hitOffsetX,
                ((player.sprite.y - cameraPosY) >> 14) - Actor.hitOffsetY,
                Actor.hitWidth, Actor.hitHeight);
        drawPointMarker(g, player.sprite, 0x000000);

        g.setColor(0x551155);
        int[] drawBox = Actor.getDrawRect(player);
        g.drawRect(drawBox[0] - (cameraPosX >> 14), drawBox[1] - (cameraPosY >> 14),
                drawBox[2], drawBox[3]);

        g.setColor(0xFF1155);
        // hitBox is in pixels. It is moved to fixed point to subtract the camera, then shifted
        // back.
        g.drawRect((Actor.hitBox[0] << 14) - cameraPosX >> 14, (Actor.hitBox[1] << 14) - cameraPosY >> 14,
                Actor.hitBox[2], Actor.hitBox[3]);
    }

    private static void drawRangeRings(Graphics g, boolean solidFlag) {
        int sx = cameraPosX >> 14;
        int sy = cameraPosY >> 14;
        int ax = player.sprite.x >> 14;
        int ay = player.sprite.y >> 14;
        // Ring radii accumulate from row 0 of ringWidths: widths 10 and 20 give rings of radius 10
        // and 30.
        int rings = ringCounts[0] & 0xFF, ringRadius = 0;
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        g.setColor(0x0080FF);
        int ty = f.getHeight() * 2 / 3, labelHeight = ty + 2;
        for (int r = 0, rr = 0; r < rings; r++) {
            ringRadius += (ringWidths[rr][r] & 0xFF);
            g.setColor(0x0080FF);
            g.drawArc(ax - ringRadius - sx, ay - ringRadius - sy, ringRadius << 1, ringRadius << 1, 0, 360);
            String tag = "R" + r + ":" + (ringOccupancy[rr][r] & 0xFF) + "/" + (ringCapacity[rr][r] & 0xFF);
            int labelWidth = f.stringWidth(tag) + 2;
            // The label box sits just above the top of each ring.
            g.fillRect(ax - sx - (labelWidth >> 1), ay - ringRadius - sy - ty - 1, labelWidth, labelHeight);
            g.setColor(0xFFFFFF);
            g.drawString(tag, ax - sx, ay - ringRadius - sy, Graphics.HCENTER | Graphics.BOTTOM);
        }
        drawPointMarker(g, player.sprite, 0xFFFFFF);

        String noPath = "VOID";
        for (int mi = 0; mi < type0QueueCount; mi++) {
            Actor m = enemyShots[mi];
            if (m.type == 5) {
                drawPointMarker(g, m.sprite, 0xFFFFFF);
                int mxx = m.sprite.x >> 14;
                int myy = m.sprite.y >> 14;
                g.setColor(0x124489);
                String tagPrefix = "L" + m.attrs[13] + ">";
                // Shows "VOID" when attrs[21] is -1, otherwise the R value.
                String sub = m.attrs[21] == -1 ? tagPrefix + noPath : (tagPrefix + "R" + m.attrs[21]);
                int tagWidth = f.stringWidth(sub) + 2;
                g.fillRect(mxx - sx - (tagWidth >> 1), myy - sy + 2, tagWidth, labelHeight);
                g.setColor(0xFFFFFF);
                g.drawString(sub, mxx - sx, myy - sy + 2, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    private static void drawDebugOverlay(Graphics g) {
        int camX = cameraPosX >> 14;
        int camY = cameraPosY >> 14;

        // While bit 65536 of keysPressed is set, the top bit of debugFlags flips on every call.
        if ((keysPressed & 65536) != 0)
            debugFlags = (debugFlags & 0x80000000) != 0 ? debugFlags & 0x7FFFFFFF : debugFlags | 0x80000000;
        if ((debugFlags & 0x80000000) != 0) {
            String dbg = "framerate: " + (1000 / (int) frameTime);
        }

        // Cycles through modes 0 to 4 while bit 64 is set. Mode 4 draws nothing.
        if ((keysPressed & 64) != 0 && ++debugOverlayMode > 4) debugOverlayMode = 0;

        {
            switch (debugOverlayMode & 255) {
                case 0:
                    drawCollisionDebug(g);
                    drawSpriteBounds(g);
                    Actor.drawAll(g);

                    return;
                case 1:
                    drawCollisionDebug(g);
                    Actor.drawActor(g, camX, camY, player, -1, 255, true);
                    g.setColor(0xFF0000);
                    // Outlines a screen-sized rectangle centred on the player, against the camera
                    // plus offset. The lines below cross at the screen centre (120, 134).
                    g.drawRect((player.sprite.x >> 14) - 120 - ((cameraPosX + targetOffsetX) >> 14), (player.sprite.y >> 14) - 134 - ((cameraPosY + targetOffsetY) >> 14), 240, 268);
                    g.setColor(255, 0, 0);
                    g.drawLine(120, 0, 120, 268);
                    g.drawLine(0, 134, 240, 134);
                    return;
                case 2:
                    drawCollisionDebug(g);
                    Actor.drawActor(g, camX, camY, player, 0, 255, false);
                    Actor.drawActor(g, camX, camY, player, 1, 128, true);

                    g.setColor(0xFFFFFF);
                    for (int i = 0, rectCount = getRectCount(player.sprite); i < rectCount; i++) {
                        int[] rect = getSpriteFrameRectFlag(player.sprite, i, true);
                        g.drawRect(Sprite2.toPixelX(player.sprite.x) - camX + rect[0], Sprite2.toPixelY(player.sprite.y) - camY + rect[1], rect[2], rect[3]);
                    }

                    int modeRow = 0;
                    // In camera mode 2, offsets come from row 1 of frameOffsets.
                    if (mountMode == 2)
                        modeRow = 1;

                    for (int i = 0; i < bonusTotal; i++) {
                        if (drawQueue[i] != null && drawQueue[i].type == 5) {
                            g.setColor(0xFFFFFF);
                            g.drawRect(Sprite2.toPixelX(drawQueue[i].sprite.x) - camX + frameOffsets[drawQueue[i].attrs[3]][modeRow][0], Sprite2.toPixelY(drawQueue[i].sprite.y) - camY + frameOffsets[drawQueue[i].attrs[3]][modeRow][1], frameOffsets[drawQueue[i].attrs[3]][modeRow][2], frameOffsets[drawQueue[i].attrs[3]][modeRow][3]);
                            Actor.drawActorColor(g, camX, camY, drawQueue[i], 0x00FF00);
                            drawPointMarker(g, drawQueue[i].sprite, 0x000000);
                        }
                    }

                    break;
                case 3:
                    drawRangeRings(g, false);
                    break;
                default:
                    break;
            }
        }
    }


    private static void clearMask(int bitToClear) {
        stickyFlags &= ~bitToClear;
    }

    static void setEffectFlags(int bitToSet) {
        effectFlags |= bitToSet;
        // Bits 4 to 7 and 9 (mask 0x02F0) are always cleared after setting, so they never stay set
        // in effectFlags. Bit 0x80 is recorded only in stickyFlags.
        effectFlags &= ~0x02F0;
        if ((bitToSet & 0x0080) != 0)
            stickyFlags |= bitToSet;
        if ((bitToSet & 1) != 0)
            effectParams[0][1] = -1;
    }


    static void clearEffectFlags(int bitToClear) {
        // Clearing exactly 0x80 is deferred until effectParams[4][3] is 3. Before that it only raises
        // the entry to at least 2 and clears nothing. A mask with other bits besides 0x80 clears
        // normally.
        if (bitToClear == 0x80 && effectParams[4][3] != 3) {
            if (effectParams[4][3] < 2)
                effectParams[4][3] = 2;
            return;
        }
        effectFlags &= ~bitToClear;
        if ((bitToClear & 0x0080) != 0)
            clearMask(bitToClear);
    }

    static void setEffectParam(int i, int j, int k) {
        effectParams[i][j] = k;
    }

    static void resetEffect4(int i, int j, int k) {
        effectParams[4][2] = 0;
        effectParams[4][1] = 100;
        effectParams[4][3] = 0;
        effectParams[4][0] = 0;
    }

    static int getScalePercent() {
        // A negative level counts as 0.
        if (effectParams[0][0] < 0) return 0;
        return effectParams[0][0];
    }

    // Scales the pixels to the current level percentage; a non-negative alpha is masked into every pixel.
    static int[] resampleImage(int[] pixels, int srcW, int srcH) {
        boolean keepAlpha = false;
        int level = getScalePercent();
        int alpha = effectParams[0][1];
        // level is a percentage of the source size, so 64x48 at level 50 gives 32x24. Level 0
        // gives an empty result and the loops never divide by dstW or dstH.
        int dstW = srcW * level / 100;
        int dstH = srcH * level / 100;
        if (alpha < 0)
            keepAlpha = true;
        for (int x = 0; x < dstW; x++)
            for (int y = 0; y < dstH; y++) {
                // Nearest-neighbour sampling: each target pixel takes the source pixel at the
                // proportional position.
                int sx = x * srcW / dstW;
                int sy = y * srcH / dstH;
                int srcIdx = sy * srcW + sx;
                if (srcIdx < pixels.length) {
                    if (keepAlpha) {
                        pixelBuffer[y * dstW + x] = pixels[srcIdx];
                    } else {
                        // The mask keeps RGB and ANDs the alpha byte. With alpha 128 the mask is
                        // 0x80FFFFFF, so an opaque pixel ends up with alpha 0x80.
                        int pixel = (alpha << 24 | 0xFFFFFF) & pixels[srcIdx];
                        pixelBuffer[y * dstW + x] = pixel;
                    }
                } else if (keepAlpha) {
                    pixelBuffer[y * dstW + x] = 0;
                } else {
                    int pixel = 0 | alpha << 24;
                    pixelBuffer[y * dstW + x] = pixel;
                }
            }
        // The shared pixelBuffer is returned and overwritten by the next call. It must hold at
        // least dstW*dstH entries.
        return pixelBuffer;
    }

    private static int choice;
    private static short[][][] layoutRecords;
    private static short[][][] elementPositions;
    static int renderFlags;
    private static int glowMillis;
    private static int glowLeft;
    private static int glowTop;
    private static int glowWidth;
    private static int glowHeight;
    private static int glowBlockSize;
    private static int glowTextLines;
    private static int[] textBounds;
    private static int linesDrawn;

    // Converts the pixels to grayscale (magenta becomes transparent white) and applies
    // the mirror flags: bit 1 flips horizontally, bit 2 flips vertically.
    static int[] grayscaleTransformed(int[] pixels, int width, int height, int mode) {
        // Writes into the shared pixelBuffer and returns it, so pixelBuffer must hold at least
        // width*height entries and the next helper that fills it overwrites the result.
        int lastCol = 0;
        int midCol = 0;
        int lastRow = 0;
        int midRow = 0;
        int oddCols = 0;
        int oddRows = 0;
        int flipVertical = 0;
        if ((mode & 2) != 0) {
            // midRow is where the top/bottom walk stops; height 5 gives lastRow 4 and midRow 2, so
            // rows 0/4 and 1/3 are swapped, and height 4 gives midRow 1, swapping 0/3 and 1/2.
            midRow = (lastRow = height - 1) >> 1;
            // oddRows is 1 for an odd height (height 5: 5 - 4 = 1); the middle row then has no
            // partner and is converted on its own after the pair loop.
            oddRows = height - (height >> 1 << 1);
            flipVertical = 1;
        }
        int flipHorizontal = 0;
        if ((mode & 1) != 0) {
            midCol = (lastCol = width - 1) >> 1;
            oddCols = width - (width >> 1 << 1);
            flipHorizontal = 1;
        }
        if (flipVertical == 0 && flipHorizontal == 0) {
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int index = row * width + col;
                    int pixel;
                    // Only the red channel becomes the gray level; green and blue are dropped.
                    int gray = (pixel = pixels[index]) >> 16 & 0xff;
                    // Only an exact 0xff00ff, whatever its alpha, becomes 0x00ffffff, fully
                    // transparent white; every other pixel comes out opaque.
                    if ((pixel & 0xffffff) != 16711935) {
                        pixelBuffer[index] = 0xff000000 | (gray & 0xff) << 16 | (gray & 0xff) << 8 | gray & 0xff;
                    } else {
                        pixelBuffer[index] = 16777215;
                    }
                }
            }
        } else if (flipVertical == 0) {
            for (int row = 0; row < height; row++) {
                int left = 0;
                int right = lastCol;
                // Both source pixels of a pair are read before either is written, which keeps the
                // swap correct even if pixels and pixelBuffer are the same array.
                while (right != midCol) {
                    int rightIndex = row * width + right;
                    int leftIndex = row * width + left;
                    int rightPixel;
                    int rightGray = (rightPixel = pixels[rightIndex]) >> 16 & 0xff;
                    int rightRgb = rightPixel & 0xffffff;
                    int leftPixel;
                    int leftGray = (leftPixel = pixels[leftIndex]) >> 16 & 0xff;
                    int leftRgb = leftPixel & 0xffffff;
                    if (rightRgb != 16711935) {
                        pixelBuffer[leftIndex] = 0xff000000 | (rightGray & 0xff) << 16 | (rightGray & 0xff) << 8 | rightGray & 0xff;
                    } else {
                        pixelBuffer[leftIndex] = 16777215;
                    }
                    if (leftRgb != 16711935) {
                        pixelBuffer[rightIndex] = 0xff000000 | (leftGray & 0xff) << 16 | (leftGray & 0xff) << 8 | leftGray & 0xff;
                    } else {
                        pixelBuffer[rightIndex] = 16777215;
                    }
                    right--;
                    left++;
                }
                // With an odd width the middle column maps onto itself and is only converted.
                if (oddCols > 0) {
                    int index = row * width + midCol;
                    int pixel;
                    int gray = (pixel = pixels[index]) >> 16 & 0xff;
                    if ((pixel & 0xffffff) != 16711935) {
                        pixelBuffer[index] = 0xff000000 | (gray & 0xff) << 16 | (gray & 0xff) << 8 | gray & 0xff;
                    } else {
                        pixelBuffer[index] = 16777215;
                    }
                }
            }
        } else if (flipHorizontal == 0) {
            int top = 0;
            int bottom = lastRow;
            while (bottom != midRow) {
                for (int col = 0; col < width; col++) {
                    int bottomIndex = bottom * width + col;
                    int topIndex = top * width + col;
                    int bottomPixel;
                    int bottomGray = (bottomPixel = pixels[bottomIndex]) >> 16 & 0xff;
                    int bottomRgb = bottomPixel & 0xffffff;
                    int topPixel;
                    int topGray = (topPixel = pixels[topIndex]) >> 16 & 0xff;
                    int topRgb = topPixel & 0xffffff;
                    if (bottomRgb != 16711935) {
                        pixelBuffer[topIndex] = 0xff000000 | (bottomGray & 0xff) << 16 | (bottomGray & 0xff) << 8 | bottomGray & 0xff;
                    } else {
                        pixelBuffer[topIndex] = 16777215;
                    }
                    if (topRgb != 16711935) {
                        pixelBuffer[bottomIndex] = 0xff000000 | (topGray & 0xff) << 16 | (topGray & 0xff) << 8 | topGray & 0xff;
                    } else {
                        pixelBuffer[bottomIndex] = 16777215;
                    }
                }
                bottom--;
                top++;
            }
            if (oddRows > 0) {
                for (int col = 0; col < width; col++) {
                    int index = midRow * width + col;
                    int pixel;
                    int gray = (pixel = pixels[index]) >> 16 & 0xff;
                    if ((pixel & 0xffffff) != 16711935) {
                        pixelBuffer[index] = 0xff000000 | (gray & 0xff) << 16 | (gray & 0xff) << 8 | gray & 0xff;
                    } else {
                        pixelBuffer[index] = 16777215;
                    }
                }
            }
        } else {
            int top = 0;
            int bottom = lastRow;
            while (bottom != midRow) {
                int left = 0;
                int right = lastCol;
                // Both flips pair (top, left) with (bottom, right) over every column, so the loop
                // runs until right passes column 0 instead of stopping at the middle.
                while (right != -1) {
                    int farIndex = bottom * width + right;
                    int nearIndex = top * width + left;
                    int farPixel;
                    int farGray = (farPixel = pixels[farIndex]) >> 16 & 0xff;
                    int farRgb = farPixel & 0xffffff;
                    int nearPixel;
                    int nearGray = (nearPixel = pixels[nearIndex]) >> 16 & 0xff;
                    int nearRgb = nearPixel & 0xffffff;
                    if (farRgb != 16711935) {
                        pixelBuffer[nearIndex] = 0xff000000 | (farGray & 0xff) << 16 | (farGray & 0xff) << 8 | farGray & 0xff;
                    } else {
                        pixelBuffer[nearIndex] = 16777215;
                    }
                    if (nearRgb != 16711935) {
                        pixelBuffer[farIndex] = 0xff000000 | (nearGray & 0xff) << 16 | (nearGray & 0xff) << 8 | nearGray & 0xff;
                    } else {
                        pixelBuffer[farIndex] = 16777215;
                    }
                    right--;
                    left++;
                }
                bottom--;
                top++;
            }
            // With an odd height the middle row maps onto itself under both flips, so it only
            // needs the horizontal mirror, done as in the horizontal-only branch.
            if (oddRows > 0) {
                int left = 0;
                int middleCol = lastCol >> 1;
                int oddColumns = width - (width >> 1 << 1);
                int right = lastCol;
                while (right != middleCol) {
                    int rightIndex = midRow * width + right;
                    int leftIndex = midRow * width + left;
                    int rightPixel;
                    int rightGray = (rightPixel = pixels[rightIndex]) >> 16 & 0xff;
                    int rightRgb = rightPixel & 0xffffff;
                    int leftPixel;
                    int leftGray = (leftPixel = pixels[leftIndex]) >> 16 & 0xff;
                    int leftRgb = leftPixel & 0xffffff;
                    if (rightRgb != 16711935) {
                        pixelBuffer[leftIndex] = 0xff000000 | (rightGray & 0xff) << 16 | (rightGray & 0xff) << 8 | rightGray & 0xff;
                    } else {
                        pixelBuffer[leftIndex] = 16777215;
                    }
                    if (leftRgb != 16711935) {
                        pixelBuffer[rightIndex] = 0xff000000 | (leftGray & 0xff) << 16 | (leftGray & 0xff) << 8 | leftGray & 0xff;
                    } else {
                        pixelBuffer[rightIndex] = 16777215;
                    }
                    right--;
                    left++;
                }
                if (oddColumns > 0) {
                    int index = midRow * width + middleCol;
                    int pixel;
                    int gray = (pixel = pixels[index]) >> 16 & 0xff;
                    if ((pixel & 0xffffff) != 16711935) {
                        pixelBuffer[index] = 0xff000000 | (gray & 0xff) << 16 | (gray & 0xff) << 8 | gray & 0xff;
                    } else {
                        pixelBuffer[index] = 16777215;
                    }
                }
            }
        }
        return pixelBuffer;
    }

    // Copies the pixels with the alpha taken from a 0..100 percentage.
    static int[] applyAlpha(int[] pBuffer, int width, int height) {
        // The percentage in effectParams[1][0] is clamped to 0..100 before scaling; 50 gives 255*50/100
        // = 127.
        int alpha = 255 * (effectParams[1][0] < 0 ? 0 : effectParams[1][0] > 100 ? 100 : effectParams[1][0]) / 100;
        for (int col = 0; col < width; col++) {
            for (int row = 0; row < height; row++) {
                int index = row * width + col;
                // Any alpha already in pBuffer is replaced, not combined.
                pixelBuffer[index] = pBuffer[index] & 0xffffff | (alpha & 0xff) << 24;
            }
        }
        return pixelBuffer;
    }

    // Draws a white shine band over the opaque, non-black pixels of the image.
    static void drawShine(Graphics g, int x, int y, int[] src, int width, int height) {
        // The band start comes from effectParams[2][0] in fixed point with 14 fraction bits; the band
        // width in effectParams[2][1] is in whole pixels.
        int bandStart = effectParams[2][0] >> 14;
        int bandWidth = effectParams[2][1];
        int index = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int alpha = 0;
                // Columns at the band's own start and end are excluded, and transparent or pure
                // black pixels get no shine.
                if (col > bandStart && col < bandStart + bandWidth && (src[index] & ~0xffffff) != 0 && (src[index] & 0xffffff) != 0) {
                    // Alpha peaks at the band centre and falls off linearly: start 0 and width 20
                    // put the centre at 10, so column 5 gets 255 - 1280/10 = 127. Widths below 2
                    // never reach this line, so the divisor bandWidth>>1 is never zero.
                    alpha = 255 - (absValue(col - (bandStart + (bandWidth >> 1))) << 8) / (bandWidth >> 1);
                }
                // Pixels outside the band still get alpha 0, so drawRGB with alpha processing
                // leaves them unchanged.
                pixelBuffer[index] = (alpha & 0xff) << 24 | 0xffffff;
                index++;
            }
        }
        g.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
    }

    /**
     * effectParams[3] holds the sprite index in slot 2 and the frame in slot 5; slots 3, 4, 0 and 1 go
     * straight to draw.
     */
    static void drawOverlaySprite(Graphics graphics) {
        sprites[effectParams[3][2]].setPalette(effectParams[3][5]);
        sprites[effectParams[3][2]].drawAnimation(graphics, effectParams[3][3], effectParams[3][4], effectParams[3][0], effectParams[3][1], 0);
    }

    // Draws a gradient panel with a 10 pixel fade strip on the side given by the direction.
    static void drawGradientPanel(Graphics graphics, int x, int y, int width, int height) {
        // Only these four direction values draw anything; any other value draws nothing. Each 10
        // pixel strip uses the two colours in the opposite order to the panel.
        int direction;
        if ((direction = effectParams[13][2]) == 1032) {
            // The strip starts at x + width, just past the right edge of the panel.
            fillGradientColumns(graphics, x + width, y, 10, height, effectParams[13][1], effectParams[13][0]);
            fillGradientColumns(graphics, x, y, width, height, effectParams[13][0], effectParams[13][1]);
            return;
        }
        if (direction == 4112) {
            // The strip ends at x, just left of the panel.
            fillGradientColumns(graphics, x - 10, y, 10, height, effectParams[13][0], effectParams[13][1]);
            fillGradientColumns(graphics, x, y, width, height, effectParams[13][1], effectParams[13][0]);
            return;
        }
        if (direction == 258) {
            // The strip starts at y + height, just below the panel.
            fillGradientRows(graphics, x, y + height, width, 10, effectParams[13][1], effectParams[13][0]);
            fillGradientRows(graphics, x, y, width, height, effectParams[13][0], effectParams[13][1]);
            return;
        }
        if (direction == 16388) {
            fillGradientRows(graphics, x, y - 10, width, 10, effectParams[13][0], effectParams[13][1]);
            fillGradientRows(graphics, x, y, width, height, effectParams[13][1], effectParams[13][0]);
        }
    }

    /**
     * effectParams[11][6] is the index of the next effect id in effectParams[11]; a negative id leaves the
     * index unchanged, so every later call does nothing until it is reset.
     */
    static void spawnNextEffect(int x, int y) {
        int slot = effectParams[11][6];
        int effectId;
        if ((effectId = effectParams[11][slot + 0]) >= 0) {
            // x and y are screen pixels; the camera is cut to whole pixels and the sum is shifted
            // into 14 bit fixed point, so x 10 with the camera at pixel 100 gives 110 << 14.
            spawnEffect(effectId, (x << 14) + (cameraPosX >> 14 << 14), (y << 14) + (cameraPosY >> 14 << 14));
            effectParams[11][6]++;
        }
    }

    // Brightens each destination pixel by the source pixel per channel; returns the next destination index.
    private static int blendBrightenRow(int[] src, int srcIndex, int[] dst, int dstIndex, int count) {
        for (int remaining = count - 1; remaining >= 0; remaining--) {
            int srcPixel = src[srcIndex];
            int dstPixel = dst[dstIndex];
            int srcRed = srcPixel >> 16 & 0xff;
            int srcGreen = srcPixel >> 8 & 0xff;
            int srcBlue = srcPixel & 0xff;
            int dstRed = dstPixel >> 16 & 0xff;
            int dstGreen = dstPixel >> 8 & 0xff;
            int dstBlue = dstPixel & 0xff;
            int red;
            // Each channel gains src*dst/64 and is capped at 255; src 64 and dst 100 give 100 +
            // 100 = 200.
            if ((red = (srcRed * dstRed >> 6) + dstRed) > 255) {
                red = 255;
            }
            int redBits = red << 16;
            int green;
            if ((green = (srcGreen * dstGreen >> 6) + dstGreen) > 255) {
                green = 255;
            }
            int greenBits = green << 8;
            int blue;
            if ((blue = (srcBlue * dstBlue >> 6) + dstBlue) > 255) {
                blue = 255;
            }
            // No alpha byte is written; drawAdditive draws the buffer with alpha processing off.
            dst[dstIndex] = redBits | greenBits | blue;
            srcIndex++;
            dstIndex++;
        }
        return dstIndex;
    }

    // Blends the pixels onto the screen content additively, honouring the transform bits
    // (1 and 2 mirror, 4 rotates) and the render flags.
    static void drawAdditive(Graphics graphics, int x, int y, int[] pixels, int width, int height, int transform) {
        int skipX = 0;
        int skipY = 0;
        int drawWidth = width;
        int drawHeight = height;
        int sourceWidth = width;
        int sourceHeight = height;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int redBoost = 0;
        // Flag 0x100 turns effectParams[8][0] into a percentage of 255, capped at 255; 40 gives 102.
        if ((renderFlags & 0x100) != 0 && (redBoost = 255 * effectParams[8][0] / 100) > 255) {
            redBoost = 255;
        }
        // Bit 4 reads source columns as output rows, so the drawn width and height swap.
        if ((transform & 4) != 0) {
            drawWidth = sourceHeight;
            drawHeight = sourceWidth;
        }
        int visibleWidth = drawWidth;
        int visibleHeight = drawHeight;
        if (y + visibleHeight > clipHeight + clipY) {
            visibleHeight = clipHeight + clipY - y;
        }
        if (x + visibleWidth > clipWidth + clipX) {
            visibleWidth = clipWidth + clipX - x;
        }
        if (x < clipX) {
            skipX = clipX - x;
            visibleWidth = drawWidth - skipX;
            x = clipX;
        }
        if (y < clipY) {
            skipY = clipY - y;
            visibleHeight = drawHeight - skipY;
            y = clipY;
        }
        // Nothing is drawn when the drawn width or height is not positive.
        if (drawWidth <= 0) {
            return;
        }
        if (drawHeight <= 0) {
            return;
        }
        backBuffer.getRGB(pixelBuffer, 0, visibleWidth, x, y, visibleWidth, visibleHeight);
        // After clipping, the captured rows sit visibleWidth apart and are spread to a drawWidth
        // stride at their skipped offset. Rows move from the last one up because each destination
        // is at or after its source, so no row is overwritten before it is copied.
        if (visibleWidth != drawWidth || visibleHeight != drawHeight) {
            for (int row = visibleHeight - 1; row >= 0; row--) {
                System.arraycopy(pixelBuffer, row * visibleWidth, pixelBuffer, skipX + (row + skipY) * drawWidth, visibleWidth);
            }
        }
        int outIndex = 0;
        // Output row r reads source column r, bottom to top, or top to bottom with bit 2. The
        // stride drawHeight equals the source width here, and bit 1 reverses the order of output
        // rows.
        if ((transform & 4) != 0) {
            int rowStart = 0;
            int rowEnd = drawHeight;
            int rowStep = 1;
            if ((transform & 1) != 0) {
                rowStart = drawHeight - 1;
                rowEnd = -1;
                rowStep = -1;
            }
            for (int row = rowStart; row != rowEnd; row += rowStep) {
                int srcIndex;
                if ((transform & 2) != 0) {
                    srcIndex = row;
                } else {
                    srcIndex = row + (drawWidth - 1) * drawHeight;
                }
                int nextOut = 0;
                if ((renderFlags & 0x10) != 0) {
                    if ((transform & 2) != 0) {
                        int[] target = pixelBuffer;
                        int boost = redBoost;
                        int stride = drawHeight;
                        int count = drawWidth;
                        int out = outIndex;
                        int[] dst = target;
                        int src = srcIndex;
                        int[] source = pixels;
                        for (int remaining = count - 1; remaining >= 0; remaining--) {
                            int srcPixel = source[src];
                            int dstPixel = dst[out];
                            int red = srcPixel & 0xff0000;
                            int green = srcPixel & 0xff00;
                            int blue = srcPixel & 0xff;
                            // Only pixels with some blue and some red or green are boosted: red
                            // rises and blue falls by the boost, each clamped, so boost 102 on
                            // 0x404080 gives 0xa6401a.
                            if (boost != 0 && (red != 0 || green != 0) && blue != 0) {
                                if ((red += boost << 16) > 16711680) {
                                    red = 16711680;
                                }
                                if ((blue -= boost) < 0) {
                                    blue = 0;
                                }
                            }
                            int dstRed = dstPixel & 0xff0000;
                            int dstGreen = dstPixel & 0xff00;
                            int dstBlue = dstPixel & 0xff;
                            int sumRed;
                            // Channels are added without shifting them down, so each sum is capped
                            // at its own masked maximum: 0xff0000, 0xff00 or 0xff.
                            if ((sumRed = red + dstRed) > 16711680) {
                                sumRed = 16711680;
                            }
                            int sumGreen;
                            if ((sumGreen = green + dstGreen) > 65280) {
                                sumGreen = 65280;
                            }
                            int sumBlue;
                            if ((sumBlue = blue + dstBlue) > 255) {
                                sumBlue = 255;
                            }
                            dst[out] = sumRed | sumGreen | sumBlue;
                            src += stride;
                            out++;
                        }
                        nextOut = out;
                    } else {
                        int[] target = pixelBuffer;
                        int boost = redBoost;
                        int stride = drawHeight;
                        int count = drawWidth;
                        int out = outIndex;
                        int[] dst = target;
                        int src = srcIndex;
                        int[] source = pixels;
                        for (int remaining = count - 1; remaining >= 0; remaining--) {
                            int srcPixel = source[src];
                            int dstPixel = dst[out];
                            int red = srcPixel & 0xff0000;
                            int green = srcPixel & 0xff00;
                            int blue = srcPixel & 0xff;
                            if (boost != 0 && (red != 0 || green != 0) && blue != 0) {
                                if ((red += boost << 16) > 16711680) {
                                    red = 16711680;
                                }
                                if ((blue -= boost) < 0) {
                                    blue = 0;
                                }
                            }
                            int dstRed = dstPixel & 0xff0000;
                            int dstGreen = dstPixel & 0xff00;
                            int dstBlue = dstPixel & 0xff;
                            int sumRed;
                            if ((sumRed = red + dstRed) > 16711680) {
                                sumRed = 16711680;
                            }
                            int sumGreen;
                            if ((sumGreen = green + dstGreen) > 65280) {
                                sumGreen = 65280;
                            }
                            int sumBlue;
                            if ((sumBlue = blue + dstBlue) > 255) {
                                sumBlue = 255;
                            }
                            dst[out] = sumRed | sumGreen | sumBlue;
                            src -= stride;
                            out++;
                        }
                        nextOut = out;
                    }
                }
                // When flag 0x10 is also set, this brightens the row already summed by the
                // additive pass, and its returned index replaces nextOut.
                if ((renderFlags & 0x20) != 0) {
                    nextOut = blendBrightenRow(pixels, srcIndex, pixelBuffer, outIndex, drawWidth);
                }
                outIndex = nextOut;
            }
        } else {
            int rowStart = 0;
            int rowEnd = drawHeight;
            int rowStep = 1;
            if ((transform & 2) != 0) {
                rowStart = drawHeight - 1;
                rowEnd = -1;
                rowStep = -1;
            }
            // Without bit 4, rows run bottom to top with bit 2, and bit 1 reads each row right to
            // left.
            for (int row = rowStart; row != rowEnd; row += rowStep) {
                int srcIndex = row * width;
                int nextOut = 0;
                if ((renderFlags & 0x10) != 0) {
                    if ((transform & 1) != 0) {
                        int[] target = pixelBuffer;
                        int boost = redBoost;
                        int count = drawWidth;
                        int out = outIndex;
                        int[] dst = target;
                        int rowIndex = srcIndex;
                        int[] source = pixels;
                        int src = rowIndex + (count - 1);
                        for (int remaining = count - 1; remaining >= 0; remaining--) {
                            int srcPixel = source[src];
                            int dstPixel = dst[out];
                            int red = srcPixel & 0xff0000;
                            int green = srcPixel & 0xff00;
                            int blue = srcPixel & 0xff;
                            if (boost != 0 && (red != 0 || green != 0) && blue != 0) {
                                if ((red += boost << 16) > 16711680) {
                                    red = 16711680;
                                }
                                if ((blue -= boost) < 0) {
                                    blue = 0;
                                }
                            }
                            int dstRed = dstPixel & 0xff0000;
                            int dstGreen = dstPixel & 0xff00;
                            int dstBlue = dstPixel & 0xff;
                            int sumRed;
                            if ((sumRed = red + dstRed) > 16711680) {
                                sumRed = 16711680;
                            }
                            int sumGreen;
                            if ((sumGreen = green + dstGreen) > 65280) {
                                sumGreen = 65280;
                            }
                            int sumBlue;
                            if ((sumBlue = blue + dstBlue) > 255) {
                                sumBlue = 255;
                            }
                            dst[out] = sumRed | sumGreen | sumBlue;
                            src--;
                            out++;
                        }
                        nextOut = out;
                    } else {
                        int[] target = pixelBuffer;
                        int boost = redBoost;
                        int count = drawWidth;
                        int out = outIndex;
                        int[] dst = target;
                        int src = srcIndex;
                        int[] source = pixels;
                        for (int remaining = count - 1; remaining >= 0; remaining--) {
                            int srcPixel = source[src];
                            int dstPixel = dst[out];
                            int red = srcPixel & 0xff0000;
                            int green = srcPixel & 0xff00;
                            int blue = srcPixel & 0xff;
                            if (boost != 0 && (red != 0 || green != 0) && blue != 0) {
                                if ((red += boost << 16) > 16711680) {
                                    red = 16711680;
                                }
                                if ((blue -= boost) < 0) {
                                    blue = 0;
                                }
                            }
                            int dstRed = dstPixel & 0xff0000;
                            int dstGreen = dstPixel & 0xff00;
                            int dstBlue = dstPixel & 0xff;
                            int sumRed;
                            if ((sumRed = red + dstRed) > 16711680) {
                                sumRed = 16711680;
                            }
                            int sumGreen;
                            if ((sumGreen = green + dstGreen) > 65280) {
                                sumGreen = 65280;
                            }
                            int sumBlue;
                            if ((sumBlue = blue + dstBlue) > 255) {
                                sumBlue = 255;
                            }
                            dst[out] = sumRed | sumGreen | sumBlue;
                            src++;
                            out++;
                        }
                        nextOut = out;
                    }
                }
                if ((renderFlags & 0x20) != 0) {
                    nextOut = blendBrightenRow(pixels, srcIndex, pixelBuffer, outIndex, drawWidth);
                }
                outIndex = nextOut;
            }
        }
        // Drawn with alpha processing off, since the buffer holds only RGB.
        graphics.drawRGB(pixelBuffer, 0, drawWidth, x - skipX, y - skipY, drawWidth, drawHeight, false);
    }

    // Saves the screen area around textBounds into pixelBuffer.
    private static void captureGlowArea() {
        int[] rect = textBounds;
        glowTextLines = linesDrawn;
        int left = rect[0];
        int top = rect[1];
        int width = rect[2] - rect[0];
        int height = rect[3] - rect[1];
        // The capture box reaches 15 px past the text on each side and 2 px above and below; a
        // 100x10 text area gives 130x14.
        glowLeft = left - 15;
        glowTop = top - 2;
        glowWidth = width + 30;
        glowHeight = height + 4;
        // Each block holds 4 rows more than the box: 130 * 18 = 2340, so pixelBuffer needs at least
        // 7020 entries for the three blocks cleared below.
        glowBlockSize = glowWidth * (glowHeight + 4);
        for (int i = 0; i < glowBlockSize * 3; i++) {
            pixelBuffer[i] = 0;
        }
        // The screen is read into the second block at offset glowBlockSize, so the first and third
        // blocks stay zeroed.
        backBuffer.getRGB(pixelBuffer, glowBlockSize, glowWidth, glowLeft, glowTop, glowWidth, glowHeight);
    }

    // Oscillates between min and max, frequency cycles per second of the time in glowMillis.
    private static int oscillate(int frequency, int min, int max) {
        // Time is in milliseconds, so rate 2 at 250 ms gives 2*360*250/1000 = 180 degrees.
        int angle = glowMillis * 360 * frequency / 1000;
        // Using 90 minus the angle makes frequency 0 read sin(90), the peak of the wave.
        int wave = sinFixed(90 - angle % 360);
        // An odd range loses its last step: min 0 and max 101 give halfRange 50, so the result
        // tops out at 100.
        int halfRange = max - min >> 1;
        // The shift by 8 treats the sine value as a fraction of 256; with min 0, max 100 and a
        // wave of 256 this returns 0 + 50 + 50 = 100.
        return min + halfRange + (halfRange * wave >> 8);
    }

	private static int[] actionOffsets;
	private static long[] actionStack;
	private static int actionStackTop;
	private static int actionIndex;
	private static int actionRemaining;
	private static int delaySlot;
	private static boolean skippingScript;
	private static int afterScript;
	private static short[] flagActions;
	private static byte[] flagValues;
	private static byte activeFont;

	// Blurs the captured text region horizontally and vertically into the glow buffer,
	// then adds the scaled glow back onto the source pixels and draws them.
	private static void drawGlow(Graphics graphics) {
		if (glowTextLines >= 2) {
			return;
		}
		glowMillis += (int) frameTime;
		int tintRate = oscillate(2, 4, 112);
		int decayRate = oscillate(1, 4, 64);
		int fadeRate = oscillate(1, 16, 72);
		int left = glowLeft;
		int top = glowTop;
		int width = glowWidth;
		int height = glowHeight;
		int drawHeight = height;
		int drawWidth = width;
		int drawY = top;
		int drawX = left;
		Graphics surface = graphics;
		try {
			int[] buffer = pixelBuffer;
			// One array holds three regions: the glow at 0, the source at glowBlockSize and the
			// composited output at twice glowBlockSize, which is what drawRGB reads.
			int offset = glowBlockSize << 1;
			int fadeCopy = fadeRate;
			int decayCopy = decayRate;
			int tintCopy = tintRate;
			int[] pixels = buffer;
			int rbAcc = 0;
			int gAcc = 0;
			if (glowWidth * glowHeight > pixelBuffer.length) {
				System.out.println("glow buffer too small");
			} else {
				for (int row = 0; row < glowHeight; row++) {
					int rowStart;
					int pixelBase = (rowStart = row * glowWidth) + glowBlockSize;
					// Running right to left and then left to right makes the smear spread evenly
					// both ways instead of trailing to one side.
					for (int col = glowWidth - 1; col >= 0; col--) {
						int pixel;
						int rb = (pixel = pixels[pixelBase + col]) & 0xff00ff;
						int gr = pixel & 0xff00;
						// Pixels above all three channel thresholds are left out of the glow, so
						// they add nothing to the smear.
						if (rb > 11272192 && gr > 26624 && (pixel & 0xff) > 2) {
							rb = 0;
							gr = 0;
						}
						// Red and blue share one int so that a single multiply blends both; the
						// mask strips bits that spill from blue into green. Each pixel keeps
						// tint/128 of the running value, so a tint of 112 carries 7/8 forward.
						rbAcc = rb + ((rbAcc - rb) * tintCopy >> 7) & 0xff00ff;
						gAcc = gr + ((gAcc - gr) * tintCopy >> 7) & 0xff00;
						pixelBuffer[rowStart + col] = rbAcc | gAcc;
					}
					for (int col = 0; col < glowWidth; col++) {
						int pixel;
						int rb = (pixel = pixelBuffer[rowStart + col]) & 0xff00ff;
						int gr = pixel & 0xff00;
						rbAcc = rb + ((rbAcc - rb) * tintCopy >> 7) & 0xff00ff;
						gAcc = gr + ((gAcc - gr) * tintCopy >> 7) & 0xff00;
						pixelBuffer[rowStart + col] = rbAcc | gAcc;
					}
				}
				for (int column = 0; column < glowWidth; column++) {
					int index = column;
					// The vertical pass first walks top to bottom, then back up from the last
					// row, using decay in place of tint.
					for (int step = glowHeight - 1; step >= 0; step--) {
						int pixel;
						int rb = (pixel = pixelBuffer[index]) & 0xff00ff;
						int gr = pixel & 0xff00;
						rbAcc = rb + ((rbAcc - rb) * decayCopy >> 7) & 0xff00ff;
						gAcc = gr + ((gAcc - gr) * decayCopy >> 7) & 0xff00;
						pixelBuffer[index] = rbAcc | gAcc;
						index += glowWidth;
					}
					index -= glowWidth;
					for (int step = 0; step < glowHeight; step++) {
						int pixel;
						int rb = (pixel = pixelBuffer[index]) & 0xff00ff;
						int gr = pixel & 0xff00;
						rbAcc = rb + ((rbAcc - rb) * decayCopy >> 7) & 0xff00ff;
						gAcc = gr + ((gAcc - gr) * decayCopy >> 7) & 0xff00;
						pixelBuffer[index] = rbAcc | gAcc;
						index -= glowWidth;
					}
				}
				// The glow weight grows with the square of fade; a fade of 32 gives 128, so the
				// glow is added at half strength.
				int scale = fadeCopy * fadeCopy >> 3;
				for (int row = 0; row < glowHeight; row++) {
					int rowStart;
					int srcBase = (rowStart = row * glowWidth) + glowBlockSize;
					int dstBase = rowStart + offset;
					for (int col = glowWidth - 1; col >= 0; col--) {
						int glow = pixelBuffer[rowStart + col];
						int src = pixels[srcBase + col];
						int dR = glow >> 16 & 0xff;
						int dG = glow >> 8 & 0xff;
						int dB = glow & 0xff;
						int addR = dR * scale >> 8 << 16;
						int addG = dG * scale >> 8 << 8;
						int addB = dB * scale >> 8;
						int srcR = src & 0xff0000;
						int srcG = src & 0xff00;
						int srcB = src & 0xff;
						int r;
						// Each channel is clamped at its own maximum so a carry cannot spill into
						// the next channel.
						if ((r = addR + srcR) > 16711680) {
							r = 16711680;
						}
						int g;
						if ((g = addG + srcG) > 65280) {
							g = 65280;
						}
						int b;
						if ((b = addB + srcB) > 255) {
							b = 255;
						}
						pixels[dstBase + col] = r | g | b;
					}
				}
			}
			surface.drawRGB(pixelBuffer, glowBlockSize << 1, drawWidth, drawX, drawY, drawWidth, drawHeight, false);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Counting pass over the same layout loadActions reads; the counts size the arrays in
	 * allocateLevelArrays. Op 101 carries a 2-byte value, a length byte and that many bytes; other
	 * ops carry a length byte and twice that many bytes.
	 */
	private static int scanActions(byte[] bytes, int pos, int[] counts, boolean flag) {
		int running = 1;
		while (running != 0 && pos < bytes.length) {
			int op;
			if ((op = bytes[pos++] & 0xff) >= 101 && op < 200) {
				if (op == 101) {
					pos += 2;
				}
				int len = bytes[pos++] & 0xff;
				switch (op) {
					case 101:
						counts[0]++;
						if (flag) {
							counts[1]++;
						} else {
							counts[2]++;
						}
						if (bytes[pos] == 1) {
							counts[5]++;
						}
						pos += len;
						continue;
					default:
						counts[4] += (len << 1) + 2;
						pos += len << 1;
						continue;
				}
			}
			// A byte outside 101..199 ends the block and is left unread for the caller.
			running = 0;
			pos--;
		}
		return pos;
	}

	private static void allocateLevelArrays(int[] counts) {
		scriptBytes = new byte[counts[4]];
		actionOffsets = new int[counts[0]];
		actionCounts = new byte[counts[0]];
		actionStack = new long[10];
		actionStackTop = -1;
		actionRemaining = 0;
		int flagCount;
		flagActions = new short[flagCount = counts[5]];
		flagValues = new byte[flagCount];
		// Minus one marks a flag slot that no action has filled yet.
		for (int k = 0; k < flagCount; k++) {
			flagActions[k] = -1;
		}
		if (flagCount >= 64) {
			new StringBuffer()
					.append(
							"WARNING max flags number reached! Please, upgrade GameSavesDefs.k_MAX_LEVEL_FLAGS. Current flags: ")
					.append(flagCount)
					.toString();
		}
		// The counts are zeroed so loadActions can reuse them as write cursors.
		for (int k = 0; k < 6; k++) {
			counts[k] = 0;
		}
		delaySlot = -1;
	}

	private static int loadActions(byte[] bytes, int pos,
			int[] counts, boolean flag, int[][][] tables) {
		if (bytes != null) {
			int running = 1;
			while (running != 0 && pos < bytes.length) {
				int op;
				if ((op = bytes[pos++] & 0xff) >= 101 && op < 200) {
					short value = 0;
					if (op == 101) {
						value = readShort(bytes, pos);
						pos += 2;
					}
					int len = bytes[pos++] & 0xff;
					switch (op) {
						case 101:
							if (flag) {
								tables[1][counts[1]][0] = value;
								tables[1][counts[1]++][1] = counts[0];
							} else {
								tables[0][counts[2]][0] = value;
								tables[0][counts[2]++][1] = counts[0];
							}
							if (bytes[pos] == 1) {
								flagActions[counts[5]] = (short) counts[0];
								flagValues[counts[5]] = bytes[pos + 1];
								counts[5]++;
							}
							actionOffsets[counts[0]] = counts[4];
							actionCounts[counts[0]++] = 0;
							pos += len;
							continue;
						default:
							if (op >= 110) {
								// Steps belong to the most recent 101 header, so a header must
								// come first.
								actionCounts[counts[0] - 1]++;
								scriptBytes[counts[4]++] = (byte) op;
								scriptBytes[counts[4]++] = (byte) len;
								for (int k = 0; k < len << 1; k++) {
									scriptBytes[counts[4]++] = bytes[pos++];
								}
								continue;
							}
							running = 0;
							continue;
					}
				}
				running = 0;
				pos--;
			}
		}
		return pos;
	}

	// Packs script position, remaining count and action index into one stack entry.
	private static void pushAction() {
		if (actionStackTop < 9) {
			actionStackTop++;
			actionStack[actionStackTop] = (long) scriptPos << 32
					| (actionRemaining & 0xffff) << 16 | actionIndex & 0xffff;
		} else {
			System.out
					.println("WARNING: Action stack size GameObjInteractionsDe"
							+ "fs.k_ACTIONSSTACK_LEN is too small");
		}
	}

	/**
	 * Unwinds until a saved entry still has steps left or the stack is empty.
	 */
	private static void popAction() {
		while (actionStackTop >= 0 && actionRemaining == 0) {
			scriptPos = (int) (actionStack[actionStackTop] >> 32);
			actionRemaining = (int) (actionStack[actionStackTop] >> 16 & 0xffffL);
			actionIndex = (int) (actionStack[actionStackTop] & 0xffffL);
			actionStackTop--;
		}
	}

	/**
	 * False when any step of the action has an op of 170 or more; an action with no steps gives
	 * true. Each step takes 2 bytes plus twice its length byte.
	 */
	static boolean isInstantAction(int index) {
		int pos = actionOffsets[index];
		int remaining = actionCounts[index];
		int op = remaining > 0 ? scriptBytes[pos] & 0xff : 0;
		while (remaining > 0) {
			if (op >= 170) {
				return false;
			}
			if (--remaining > 0) {
				pos += 2 + (scriptBytes[pos + 1] << 1);
				op = scriptBytes[pos] & 0xff;
			}
		}
		return true;
	}

	static boolean startAction(int index) {
		return runAction(index, true);
	}

	private static boolean runAction(int index, boolean stopSkipping) {
		if (stopSkipping) {
			skippingScript = false;
		}
		afterScript = 0;
		return executeAction(index);
	}

	static void startActionThen(int index, int after) {
		afterScript = after;
		skippingScript = false;
		executeAction(index);
	}

	private static boolean executeAction(int index) {
		actionIndex = index;
		scriptPos = actionOffsets[index];
		// The right soft key may skip the steps of an action that a trigger or script starts.
		skipCount = actionRemaining = actionCounts[index];
		skipAllowed = true;
		return runScript();
	}

    static int cursorY3;
    private static boolean isRunning;
    private static int gridRows;
    private static int menuScreen;
    private static int menuParam;
    private static int ammoCount;
    private static int coinCount;
    private static Sprite cursorSprite;
    private static boolean isAllSelected;
    private static boolean wasShown;
    private static boolean isHinted;
    private static boolean isTouched;
    private static int menuArgPos;
    private static boolean isFlashing;
    private static boolean fullScreenBars;
    private static boolean exit;
    private static int[] activeElementIndex;
    private static short[][] elementStartFrames;
    private static int currentScreen;
    private static boolean isEditing;
    static Actor[] itemsA;
    static Actor[] itemsB;
    static Actor[] itemsD;
    private static short[] spawnTableShorts;
    private static byte[][] setupRingWidths;
    static int cameraOffsetY;
    private static byte[] groupTrackCounts;

    // Runs commands of the current script action. Commands below 170 run at once;
    // a command from 170 on is started and then waits. Returns true once the script has ended.
    private static boolean runScript() {
        int op = scriptBytes[scriptPos] & 0xff;
        int pos = scriptPos + 2;
        boolean finished = false;
        boolean jumped = false;
        // During replay (auto mode or gameState 2) sounds, dialogs, menus and history writes are
        // skipped and waits are run to completion at once, so a whole script can be replayed
        // without frames passing.
        boolean replaying = skippingScript || gameState == 2;
        boolean restoreTimers = true;
        // Commands from 170 up start something that lasts over frames, so the loop stops on them
        // and the switch after the loop starts them once per call.
        while (actionRemaining > 0 && op < 170) {
            switch (op) {
                case 110:
                    playObjectAnimation(readShort(scriptBytes, pos), readShort(scriptBytes, pos + 2), readShort(scriptBytes, pos + 4), readShort(scriptBytes, pos + 6));
                    break;

                case 111: {
                    short side = readShort(scriptBytes, pos);
                    short offset = readShort(scriptBytes, pos + 2);
                    if (defaultUnit != null) {
                        // Center of defaultUnit in the >> 14 scale plus 8. Side 0 places the
                        // player 16 above, side 2 16 to the left, offsets counting in 16-unit
                        // tiles: a unit at 32,32 with side 0 and offset 2 gives 72,24.
                        int x = (defaultUnit.sprite.x >> 14) + 8;
                        int y = (defaultUnit.sprite.y >> 14) + 8;
                        if (side == 0) {
                            x += offset << 4;
                            y -= 16;
                        } else if (side == 1) {
                            x += offset << 4;
                            // For side 1 only type 15 units shift down by attrs[3] tiles; other
                            // units leave y at their center.
                            if (defaultUnit.type == 15) {
                                y += defaultUnit.attrs[3] << 4;
                            }
                        } else if (side == 2) {
                            x -= 16;
                            y += offset << 4;
                        } else if (side == 3) {
                            // For side 3 only type 15 units shift right by attrs[2] tiles.
                            if (defaultUnit.type == 15) {
                                x += defaultUnit.attrs[2] << 4;
                            }
                            y += offset << 4;
                        }
                        player.sprite.setPosition(x, y);
                    }
                    break;
                }

                case 112: {
                    short group = readShort(scriptBytes, pos);
                    short id = readShort(scriptBytes, pos + 2);
                    short value = readShort(scriptBytes, pos + 4);
                    Actor target;
                    if ((target = findObject(group, id)) != null) {
                        target.attrs[6] = value;
                        target.attrs[8] = 1;
                    }
                    break;
                }

                case 113: {
                    short index = readShort(scriptBytes, pos);
                    short value = readShort(scriptBytes, pos + 2);
                    switch (walls[index].type) {
                        case 22:
                            walls[index].attrs[5] = value;
                            break;
                        case 23:
                            walls[index].attrs[3] = value;
                            break;
                        case 26:
                            walls[index].attrs[1] = value;
                            break;
                        default:
                            break;
                    }
                    break;
                }

                case 114: {
                    short index = readShort(scriptBytes, pos);
                    short value = readShort(scriptBytes, pos + 2);
                    int slot;
                    switch (walls[index].type) {
                        case 34:
                            slot = 3;
                            break;
                        default:
                            slot = 0;
                            break;
                    }
                    walls[index].attrs[slot] = value;
                    switch (walls[index].type) {
                        case 23:
                            Actor.applyParams(walls[index].attrs);
                            break;
                        case 34:
                            if (walls[index].attrs[7] == 3) {
                                playSound(21);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }

                case 115: {
                    short index = readShort(scriptBytes, pos);
                    short slot = readShort(scriptBytes, pos + 2);
                    short value = readShort(scriptBytes, pos + 4);
                    Actor pickup;
                    if ((pickup = pickupSprites[index]) != null) {
                        pickup.attrs[slot] = value;
                        // Setting slot 8 on an entry with attrs[11] set manages a slot handle
                        // kept in attrs[18] (-1 means none): value 1 allocates one if missing,
                        // any other value frees it. attrs[11] is set to 1 either way.
                        if (slot == 8 && pickup.attrs[11] != 0) {
                            if (value == 1) {
                                pickup.attrs[11] = 1;
                                if (pickup.attrs[18] < 0) {
                                    pickup.attrs[18] = allocSlot();
                                }
                                break;
                            }
                            pickup.attrs[11] = 1;
                            if (pickup.attrs[18] >= 0) {
                                freeSlot(pickup.attrs[18]);
                                pickup.attrs[18] = -1;
                            }
                        }
                    }
                    break;
                }

                case 116: {
                    short index = readShort(scriptBytes, pos);
                    short slot = readShort(scriptBytes, pos + 2);
                    short amount = readShort(scriptBytes, pos + 4);
                    pickupSprites[index].attrs[slot] += amount;
                    break;
                }

                case 117: {
                    playTrackGroup(readShort(scriptBytes, pos));
                    if (replaying) {
                        // In replay the track group is stepped in a busy loop until it reports
                        // done; command 172 starts the same group but leaves the wait to the 170+
                        // phase.
                        for (boolean done = false; !done; done = isTileGroupDone(readShort(scriptBytes, pos))) {
                            updateTileGroups();
                        }
                    }
                    break;
                }

                case 118: {
                    short group = readShort(scriptBytes, pos);
                    short id = readShort(scriptBytes, pos + 2);
                    short tileX = readShort(scriptBytes, pos + 4);
                    short tileY = readShort(scriptBytes, pos + 6);
                    short refGroup = readShort(scriptBytes, pos + 8);
                    short refId = readShort(scriptBytes, pos + 10);
                    short side = readShort(scriptBytes, pos + 12);
                    boolean keepLink = readShort(scriptBytes, pos + 16) == 1;
                    Actor target = findObject(group, id);
                    boolean relocate = target != null
                            && (target.type == 15 || target.type == 10 || target.type == 11 || target.type == 12
                            || target.type == 13 || target.type == 17 || target.type == 13 || target.type == 5);
                    if (target != null) {
                        // Objects that mark tiles or sprites have their marks cleared before
                        // moving and restamped after, so the occupancy data follows the object;
                        // type 5 uses tile toggling instead of sprite flags.
                        if (relocate) {
                            if (target.type == 5) {
                                toggleObjectTiles(target, 1);
                            } else {
                                clearSpriteFlags(target);
                            }
                        }
                        if (target.type == 0) {
                            Actor.setLinked(null);
                        }
                        // Reference group 4 means refId indexes a fixed point in waypoints rather
                        // than another object.
                        if (refGroup == 4) {
                            short pointX = waypoints[refId][0];
                            short pointY = waypoints[refId][1];
                            target.sprite.setPosition(pointX, pointY);
                        } else if (refGroup >= 0 && refId >= 0) {
                            Actor reference;
                            if ((reference = findObject(refGroup, refId)) != null) {
                                target.sprite.x = reference.sprite.x;
                                target.sprite.y = reference.sprite.y;
                                if (side == 1) {
                                    // 16384 is 1 << 14, one whole unit in the >> 14 scale, placing
                                    // the object beside the reference on the chosen side.
                                    target.sprite.x += 16384;
                                } else {
                                    target.sprite.x -= 16384;
                                }
                                // Only when keepLink is set does a type 15 object remember its
                                // reference in attrs[22] and attrs[23]; otherwise both are reset
                                // to -1 below.
                                if (keepLink && target.type == 15) {
                                    target.attrs[22] = refId;
                                    target.attrs[23] = refGroup;
                                }
                            }
                        } else {
                            // Tile coordinates become the tile center: tile 3 gives 3 * 16 + 8 =
                            // 56.
                            target.sprite.setPosition((tileX << 4) + 8, (tileY << 4) + 8);
                        }
                        if (!keepLink && target.type == 15) {
                            target.attrs[22] = -1;
                            target.attrs[23] = -1;
                        }
                        if (relocate) {
                            if (target.type == 5) {
                                toggleObjectTiles(target, 0);
                                break;
                            }
                            stampSpriteFlags(target, true);
                            Actor.attach(itemsB, target);
                        }
                    }
                    break;
                }

                case 119:
                    applyObjectEffect(readShort(scriptBytes, pos), readShort(scriptBytes, pos + 2), readShort(scriptBytes, pos + 4));
                    break;

                case 121:
                    jumped = checkCondition(1, readShort(scriptBytes, pos + 12), readShort(scriptBytes, pos), readShort(scriptBytes, pos + 2),
                            readShort(scriptBytes, pos + 4), readShort(scriptBytes, pos + 6), readShort(scriptBytes, pos + 8));
                    break;

                case 122:
                    jumped = checkCondition(0, 0, readShort(scriptBytes, pos), readShort(scriptBytes, pos + 2), readShort(scriptBytes, pos + 4),
                            readShort(scriptBytes, pos + 6), readShort(scriptBytes, pos + 8));
                    break;

                case 123: {
                    short slot = readShort(scriptBytes, pos);
                    short value = readShort(scriptBytes, pos + 2);
                    player.attrs[slot] = value;
                    if (slot == 1) {
                        activateSprite(player);
                    }
                    break;
                }

                case 124: {
                    short index = readShort(scriptBytes, pos);
                    short first = readShort(scriptBytes, pos + 2);
                    short second = readShort(scriptBytes, pos + 4);
                    // A negative index means no aura and is skipped, as in commands 142, 150, 151,
                    // 145 and 161.
                    if (index >= 0) {
                        Actor.setAuraState(auras[index], first, second);
                    }
                    break;
                }

                case 125: {
                    short id = readShort(scriptBytes, pos);
                    short slot = readShort(scriptBytes, pos + 2);
                    short value = readShort(scriptBytes, pos + 4);
                    Actor target;
                    if ((target = findObject(2, id)) != null) {
                        target.attrs[slot] = value;
                        // Same slot-8 rule as command 115, but for type 15 objects in group 2,
                        // with attrs[9] set to 1 instead.
                        if (target.type == 15 && slot == 8 && target.attrs[11] != 0) {
                            if (value == 1) {
                                target.attrs[9] = 1;
                                if (target.attrs[18] < 0) {
                                    target.attrs[18] = allocSlot();
                                }
                                break;
                            }
                            target.attrs[9] = 1;
                            if (target.attrs[18] >= 0) {
                                freeSlot(target.attrs[18]);
                                target.attrs[18] = -1;
                            }
                        }
                    }
                    break;
                }

                case 126:
                    if (defaultUnit != null) {
                        defaultUnit.attrs[8] = 0;
                    }
                    break;

                case 127: {
                    short group = readShort(scriptBytes, pos);
                    int start;
                    if (group != -1 && (start = groupFirstTrack(group)) != -1) {
                        for (int i = 0; i < groupTrackCounts[group]; i++) {
                            freeSlot(start + i);
                        }
                    }
                    break;
                }

                case 128: {
                    short soundId = readShort(scriptBytes, pos);
                    short once = readShort(scriptBytes, pos + 2);
                    if (!replaying) {
                        int kind = -1;
                        // Sound ids 37 and up get kind -1 and play nothing. Kinds 1 and 2 start
                        // music, looping unless the second argument is 1; kind 0 plays an effect
                        // only for ids up to 22.
                        if (soundId < 37) {
                            kind = soundKinds[soundId] & 0xff;
                        }
                        if (kind != 1 && kind != 2) {
                            if (kind == 0 && soundId <= 22) {
                                playSound(soundId);
                            }
                            break;
                        }
                        int loop = 1;
                        if (once == 1) {
                            loop = 0;
                        }
                        // Music is not started while platform flag 0 is set.
                        if (!hasPhoneFlag(0)) {
                            playMusic(soundId, loop);
                        }
                    }
                    break;
                }

                case 129: {
                    short slot = readShort(scriptBytes, pos);
                    short amount = readShort(scriptBytes, pos + 2);
                    player.attrs[slot] += amount;
                    break;
                }

                case 130: {
                    short mode = readShort(scriptBytes, pos);
                    int current = player.attrs[5];
                    short value = readShort(scriptBytes, pos + 2);
                    short textId = readShort(scriptBytes, pos + 4);
                    short textArg = readShort(scriptBytes, pos + 6);
                    if (mode == 0) {
                        sidePanel[0] = 1;
                        sidePanel[1] = current;
                        sidePanel[2] = 0;
                        sidePanel[3] = value;
                        sidePanel[4] = textId;
                        sidePanel[5] = textArg;
                        int[] bounds = getFrameBounds(sprites[3], 5);
                        // Shift binds looser than subtraction, so this is the bounds width
                        // doubled: width 10 gives 20.
                        sidePanel[6] = bounds[2] - bounds[0] << 1;
                        setCursor(0, 99);
                        setCursor(1, 99);
                        sidePanel[6] += measureLine(fonts[0], textId, textArg);
                        sidePanel[7] = 0x3c0000;
                        break;
                    }
                    if (mode == 1) {
                        sidePanel[0] = 0;
                        break;
                    }
                    sidePanel[0] = 3;
                    break;
                }

                case 131:
                    hintIndex = readShort(scriptBytes, pos);
                    break;

                case 132: {
                    short target = readShort(scriptBytes, pos);
                    short frame = readShort(scriptBytes, pos + 2);
                    short value = readShort(scriptBytes, pos + 4);
                    resetPointer();
                    moveObject(target);
                    setCursorFrame(frame);
                    if (contextTable[activeContext][0] == 1) {
                        contextTable[activeContext][3] = value;
                    }
                    break;
                }

                case 133:
                    readShort(scriptBytes, pos);
                    resetView();
                    break;

                case 134:
                    // Only context indices 0 to 9 are released; other values are ignored.
                    if (activeContext >= 0 && activeContext < 10) {
                        releaseContext(activeContext);
                    }
                    break;

                case 135: {
                    short count = readShort(scriptBytes, pos);
                    // Capped at 10 before being stored as a byte; command 137 reads it back
                    // unsigned as the number of entries to total.
                    if (count > 10) {
                        count = 10;
                    }
                    ringCounts[0] = (byte) count;
                    break;
                }

                case 136: {
                    short slot = readShort(scriptBytes, pos);
                    short capacity = readShort(scriptBytes, pos + 2);
                    short gridIndex = readShort(scriptBytes, pos + 4);
                    short ringWidth = readShort(scriptBytes, pos + 6);
                    short mask = readShort(scriptBytes, pos + 8);
                    ringCapacity[0][slot] = (byte) capacity;
                    ringOccupancy[0][slot] = 0;
                    indexGrid[0][slot] = gridIndex;
                    setupRingWidths[0][slot] = (byte) ringWidth;
                    maskRows[0][slot] = (byte) mask;
                    break;
                }

                case 137: {
                    int total = 0;
                    int count = ringCounts[0] & 0xff;
                    for (int i = 0; i < count; i++) {
                        total += setupRingWidths[0][i] & 0xff;
                    }
                    // Slot 1 holds the square of the summed loads and slot 2 the sum: loads 3 and
                    // 4 give 49 and 7.
                    reachTable[0][1] = total * total;
                    reachTable[0][2] = total;
                    // Clears every reserved tile, the queue and each itemsB link in attrs[21] so
                    // the new setup starts empty.
                    for (int i = 0; i < pendingReleases.length; i++) {
                        pendingReleases[i] = -1;
                    }
                    queueCount = 0;
                    for (int i = 0; i < itemsB.length; i++) {
                        itemsB[i].attrs[21] = -1;
                    }
                    break;
                }

                case 138: {
                    short item;
                    Actor.addItem(item = readShort(scriptBytes, pos));
                    // 0x3ed has bits 0, 2, 3, 5, 6, 7, 8, 9 set and 0x380 bits 7, 8, 9, so only
                    // items 0, 2, 3, 5 and 6 are applied to the player immediately. Java masks the
                    // shift count to 5 bits, so item 32 tests like item 0.
                    if ((0x3ed & 1 << item) != 0 && (1 << item & 0x380) == 0) {
                        Actor.applyItem(player, item, Actor.itemParam, true);
                    }
                    break;
                }

                case 139:
                    Actor.removeItem(readShort(scriptBytes, pos));
                    break;

                case 140: {
                    // The stat change is shifted into the same << 14 fixed-point scale as
                    // positions; if stat 0 reaches zero or below the player is switched to action
                    // 6.
                    Actor.adjustStat(player, readShort(scriptBytes, pos), readShort(scriptBytes, pos + 2) << 14);
                    if (Actor.getStat(player, 0) <= 0) {
                        Actor.setAction(6, player);
                    }
                    break;
                }

                case 141:
                    if (isClearState()) {
                        openPanel(false, false);
                    } else {
                        openPanel(true, false);
                    }
                    initTopPanel();
                    break;

                case 142: {
                    short index;
                    if ((index = readShort(scriptBytes, pos)) >= 0) {
                        Actor.activate(auras[index]);
                    }
                    break;
                }

                case 143:
                    Actor.setMode(auras[readShort(scriptBytes, pos)], readShort(scriptBytes, pos + 2));
                    break;

                case 144: {
                    short kind = readShort(scriptBytes, pos);
                    short value = readShort(scriptBytes, pos + 2);
                    switch (kind) {
                        case 0:
                            setContextField20(kind, value);
                            break;
                        case 1:
                            if (value == 1) {
                                resetEffect4(0, 100, 0);
                                setEffectFlags(128);
                                break;
                            }
                            clearEffectFlags(128);
                            stopEmitter(128);
                            break;
                        case 2:
                            if (value == 1) {
                                stopAudioChannel(4);
                                break;
                            }
                            stopAudioChannel(1);
                            break;
                        default:
                            break;
                    }
                    break;
                }

                case 145: {
                    short index = readShort(scriptBytes, pos);
                    short action = readShort(scriptBytes, pos + 2);
                    if (index >= 0) {
                        Actor item = itemsA[index];
                        switch (action) {
                            case 0:
                                clearSpriteFlags(item);
                                break;
                            case 1:
                                stampSpriteFlags(item, false);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }

                case 146: {
                    short id = readShort(scriptBytes, pos);
                    short tileX = readShort(scriptBytes, pos + 2);
                    short tileY = readShort(scriptBytes, pos + 4);
                    Actor.setTargetTile(findObject(5, id), tileX, tileY);
                    break;
                }

                case 147: {
                    short group;
                    // A negative group in the third argument targets one group-3 object by id.
                    // Otherwise every wall of the group is found by repeated search, each search
                    // starting after the last hit until it returns -1, and every itemsB entry
                    // listed for the group gets the same state.
                    if ((group = readShort(scriptBytes, pos + 4)) < 0) {
                        short id = readShort(scriptBytes, pos);
                        short state = readShort(scriptBytes, pos + 2);
                        Actor target;
                        if ((target = findObject(3, id)) != null) {
                            Actor.setGroupState(target, state);
                        }
                        break;
                    }
                    short groupState = readShort(scriptBytes, pos + 2);
                    for (int index = getSpriteFrameRectFlag(group, 0); index > -1; index++, index = getSpriteFrameRectFlag(group, index)) {
                        Actor.setWallState(walls[index], groupState);
                    }
                    for (int i = 0; i < chunkLengths[group]; i++) {
                        Actor.setGroupState(itemsB[chunkIndices[group][i]], groupState);
                    }
                    break;
                }

                case 148: {
                    short element = readShort(scriptBytes, pos);
                    short visible = readShort(scriptBytes, pos + 2);
                    short mode = readShort(scriptBytes, pos + 4);
                    if (mode == 1) {
                        setElementVisible(element, visible);
                        break;
                    }
                    resetQueues();
                    break;
                }

                case 149:
                    Actor.setAction(0, player);
                    if (readShort(scriptBytes, pos + 2) == 0) {
                        startLevelEnd();
                    } else {
                        enterScreen(12, true, -1);
                    }
                    // Returns at once without counting down, so the end-of-script steps below
                    // (history, timer reset, inDialog, afterScript) do not run for this exit.
                    return true;

                case 150: {
                    short index = readShort(scriptBytes, pos);
                    short value = readShort(scriptBytes, pos + 2);
                    if (index >= 0) {
                        Actor.setBorderState(borderElements[index], value);
                    }
                    break;
                }

                case 151: {
                    short index = readShort(scriptBytes, pos);
                    short value = readShort(scriptBytes, pos + 2);
                    if (index >= 0) {
                        Actor.setBulletState(bullets[index], value);
                    }
                    break;
                }

                case 152:
                    Actor.setAction(19, player);
                    break;

                case 153:
                    Actor.setAction(readShort(scriptBytes, pos), player);
                    break;

                case 156: {
                    short index = readShort(scriptBytes, pos);
                    short value = readShort(scriptBytes, pos + 2);
                    triggerRects[index * 6 + 4] = value;
                    resetObject(cameraTarget);
                    break;
                }

                case 157:
                    if (!replaying) {
                        Actor.triggerWall(walls[readShort(scriptBytes, pos)]);
                    }
                    break;

                case 158:
                    Actor.resetWall(walls[readShort(scriptBytes, pos)]);
                    break;

                case 159: {
                    short index = readShort(scriptBytes, pos);
                    short slot = readShort(scriptBytes, pos + 2);
                    short value = readShort(scriptBytes, pos + 4);
                    if (index < enemies.length && slot >= 0) {
                        enemies[index].attrs[slot] = value;
                        // Clearing slot 11 on the currently selected enemy also drops the
                        // selection: during state 21 with sub-state 4 to 7 only the selection
                        // index is reset, otherwise the player's selection is cleared.
                        if (slot == 11 && value == 0 && Actor.selected == enemies[index]) {
                            if (Actor.playerState == 21 && (Actor.subState == 5 || Actor.subState == 7 || Actor.subState == 4 || Actor.subState == 6)) {
                                Actor.selectIndex(-1);
                                break;
                            }
                            Actor.clearSelection(player);
                        }
                    }
                    break;
                }

                case 160:
                    if (!replaying) {
                        enterScreen(10, true, -1);
                        commitHistory();
                        // Suppresses the timer reset at script end so the option menu opened here
                        // is not undone in the same call.
                        restoreTimers = false;
                    }
                    break;

                case 161: {
                    short index = readShort(scriptBytes, pos);
                    short action = readShort(scriptBytes, pos + 2);
                    if (index >= 0) {
                        Actor bullet = bullets[index];
                        switch (action) {
                            case 0:
                                clearSpriteFlags(bullet);
                                break;
                            case 1:
                                stampSpriteFlags(bullet, false);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }

                case 162:
                    Actor.setAction(6, player);
                    break;

                default:
                    break;
            }
            short nextAction = -1;
            // Every command, including those handled above, is also passed to Actor.runScriptOp,
            // so an opcode may have effects in both places.
            Actor.runScriptOp(scriptBytes, op, pos, replaying);
            short branchKind;
            // Only during replay does a 165 with branch kind 1 or 2 become a jump here; in live
            // play runScriptOp alone handles it.
            if (replaying && Actor.handlesOp(op) && op == 165 && ((branchKind = readShort(scriptBytes, pos)) == 1 || branchKind == 2)) {
                nextAction = readShort(scriptBytes, pos + 8);
            }
            // A command that reports a jump (121, 122) does not count down or advance here;
            // checkCondition is expected to have already moved scriptPos, actionIndex and
            // actionRemaining.
            if (!jumped) {
                actionRemaining--;
                // Command 120 and a replay-time 165 branch both enter another action. The current
                // action is pushed after scriptPos has already stepped past this command, so
                // popping resumes at the following command.
                boolean branch = op == 120 || nextAction > -1;
                // When the last command of an action finishes without branching, the action is
                // recorded (outside replay) and the caller's action is popped back; at the
                // outermost action nothing is popped and the loop ends with actionRemaining at 0.
                if (actionRemaining <= 0 && !branch) {
                    if (actionStackTop >= 0) {
                        if (!replaying) {
                            recordDoneFlags(actionIndex);
                        }
                        popAction();
                    }
                } else {
                    if (actionRemaining > 0) {
                        // step past this command: 2-byte header plus 2 bytes per argument
                        scriptPos += 2 + (scriptBytes[scriptPos + 1] << 1);
                    }
                    if (branch) {
                        pushAction();
                        short target = nextAction;
                        // For command 120 the target action index is its first argument; for a 165
                        // branch it is the fifth (pos + 8).
                        if (nextAction < 0) {
                            target = readShort(scriptBytes, pos);
                        }
                        actionIndex = target;
                        scriptPos = actionOffsets[target];
                        actionRemaining = actionCounts[target];
                    }
                }
            }
            jumped = false;
            if (actionRemaining > 0) {
                op = scriptBytes[scriptPos] & 0xff;
                pos = scriptPos + 2;
            }
        }
        // Reaching here with actions left means a waiting command is current; it is started and
        // timers are marked active. Otherwise the script has run out and is finalised.
        if (actionRemaining > 0) {
            switch (op) {
                case 170: {
                    short flag = readShort(scriptBytes, pos + 6);
                    // Flag 1 becomes mode 0, any other value -1, the fourth argument to
                    // playObjectAnimation that command 110 reads straight from the script.
                    int mode = flag == 1 ? 0 : -1;
                    playObjectAnimation(readShort(scriptBytes, pos), readShort(scriptBytes, pos + 2), readShort(scriptBytes, pos + 4), mode);
                    break;
                }

                case 171:
                    if (!replaying) {
                        short enabled = readShort(scriptBytes, pos + 18);
                        dialogOpened = false;
                        if (enabled == 1) {
                            short textId = readShort(scriptBytes, pos);
                            int portrait;
                            if ((portrait = readShort(scriptBytes, pos + 2)) < 0) {
                                portrait = defaultUnit.attrs[3];
                            }
                            int speaker = readShort(scriptBytes, pos + 4);
                            short speakerIndex = readShort(scriptBytes, pos + 12);
                            activeCard = null;
                            // The card shown beside the dialog is chosen in this order: speaker -1
                            // means defaultUnit, a non-negative index picks that pickup, a speaker
                            // other than the player's attrs[6] is searched by attrs[4] among
                            // pickups, otherwise the player. It stays null if the search finds
                            // nothing.
                            if (speaker == -1) {
                                activeCard = defaultUnit;
                            } else if (speakerIndex > -1) {
                                activeCard = pickupSprites[speakerIndex];
                            } else if (player.attrs[6] != speaker) {
                                for (int i = 0; i < pickupSprites.length; i++) {
                                    if (pickupSprites[i].attrs[4] == speaker) {
                                        activeCard = pickupSprites[i];
                                        break;
                                    }
                                }
                            } else {
                                activeCard = player;
                            }
                            if (activeCard != null) {
                                panels[6].setAnimation(3);
                            }
                            // A negative speaker falls back to defaultUnit's attrs[4];
                            // defaultUnit must be set here, unlike in commands 111 and 126.
                            if (speaker < 0) {
                                speaker = defaultUnit.attrs[4];
                            }
                            wasShown = readShort(scriptBytes, pos + 10) == 1;
                            openDialogue(fonts, 0, 1, textId, portrait, null, speaker);
                            // Set only after the dialog is shown, and cleared first, so it is true
                            // only when a dialog was actually opened.
                            dialogOpened = true;
                            reloadPlayerSprites();
                        }
                    }
                    break;

                case 172:
                    playTrackGroup(readShort(scriptBytes, pos));
                    break;

                case 173:
                    applyObjectEffect(readShort(scriptBytes, pos), readShort(scriptBytes, pos + 2), readShort(scriptBytes, pos + 4));
                    break;

                case 174:
                    if (!replaying) {
                        setBlockRect(readShort(scriptBytes, pos), readShort(scriptBytes, pos + 2));
                    }
                    break;

                case 175: {
                    fonts[0].setPalette(0);
                    short textId = readShort(scriptBytes, pos);
                    short portrait = readShort(scriptBytes, pos + 2);
                    boolean firstOption = readShort(scriptBytes, pos + 4) == 1;
                    boolean secondOption = readShort(scriptBytes, pos + 6) == 1;
                    openPanel(0, textId, portrait, 0, 0, -1, firstOption, secondOption);
                    break;
                }

                case 176: {
                    short mode = readShort(scriptBytes, pos);
                    short resetFrame = readShort(scriptBytes, pos + 2);
                    short exitFlag = readShort(scriptBytes, pos + 4);
                    // Mode 1 selects full-screen bars (134 px each); when resetFrame is 1 the bars jump straight to
                    // that height (134 with mode 1, else 58) instead of growing from their current height.
                    fullScreenBars = mode == 1;
                    animating = true;
                    if (exitFlag == 0) {
                        exit = false;
                    } else {
                        exit = true;
                    }
                    if (resetFrame == 1) {
                        cutsceneBarHeight = fullScreenBars ? 134 : 58;
                    }
                    break;
                }

                case 178:
                    if (!replaying) {
                        Sprite[] widgets = fonts;
                        short screenId = readShort(scriptBytes, pos + 2);
                        short menuArg = readShort(scriptBytes, pos + 4);
                        short menuTag = readShort(scriptBytes, pos);
                        activeWidgets = widgets;
                        ammoCount = 0;
                        coinCount = 1;
                        menuScreen = screenId;
                        menuParam = menuArg;
                        cursorSprite = null;
                        bootTimer = menuTag;
                        menuArgPos = pos;
                        choice = 0;
                        scrollY = 3;
                        short firstText = readShort(scriptBytes, menuArgPos + 6);
                        short secondText = readShort(scriptBytes, menuArgPos + 8);
                        // Height is the sum of both texts at the fixed layout size plus one extra
                        // line.
                        chapter = measureHeight(widgets, null, screenId, firstText, 0, 222, 268, 0)
                                + measureHeight(widgets, null, screenId, secondText, 0, 222, 268, 0) + widgets[0].getLineGap();
                        panels[2].setAnimation(2);
                        panels[2].setPosition(240, 268);
                        panels[4].setAnimation(0);
                        activeCard = player;
                    }
                    break;

                case 180:
                    if (!replaying) {
                        // The first time this runs a slot is allocated and kept in delaySlot;
                        // later runs only touch that slot.
                        if (delaySlot < 0) {
                            delaySlot = allocSlot();
                            break;
                        }
                        touchSlot(delaySlot);
                    }
                    break;

                case 182:
                    if (!replaying) {
                        isFlashing = true;
                        flashSlot = allocSlot();
                        animStep = 0;
                        panels[22].setAnimation(55, 0);
                        flashDuration = panels[22].getFrameCount();
                        // Frame count scaled by 1000 / 13 with integer division: 26 frames give
                        // 2000.
                        flashDuration = flashDuration * 1000 / 13;
                    }
                    break;

                case 184: {
                    Actor actor = player;
                    short pointIndex = readShort(scriptBytes, pos);
                    short targetX = waypoints[pointIndex][0];
                    // In camera mode 2 only x is targeted; the player turns to face the target
                    // before moving, and keeps its facing when already level with it.
                    if (mountMode == 2) {
                        if (replaying) {
                            actor.sprite.setX(targetX);
                            break;
                        }
                        actor.attrs[21] = targetX;
                        Actor.setAction(1, actor);
                        int facing = Actor.facing;
                        if (targetX < actor.sprite.x >> 14) {
                            facing = 1032;
                        } else if (targetX > actor.sprite.x >> 14) {
                            facing = 4112;
                        }
                        if (facing != Actor.facing) {
                            Actor.setFacing(facing);
                            Actor.applyFacing(actor.sprite);
                        }
                        startMove(actor, targetX << 14, 22, 23, 0);
                        break;
                    }
                    short targetY = waypoints[pointIndex][1];
                    // During replay the actor is placed at the target immediately instead of
                    // walking.
                    if (replaying) {
                        actor.sprite.setPosition(targetX, targetY);
                        break;
                    }
                    for (int i = 0; freePathSlots == 0 && i < itemsB.length; i++) {
                        if (itemsB[i].attrs[48] >= 0) {
                            releasePath(itemsB[i].attrs[48]);
                            itemsB[i].attrs[48] = -1;
                        }
                    }
                    actor.attrs[21] = requestPath(actor.sprite.x >> 14, actor.sprite.y >> 14, Actor.facing, targetX, targetY);
                    // A negative result from requestPath means no usable path, so the actor
                    // is placed at the target directly.
                    if (actor.attrs[21] < 0) {
                        actor.sprite.setPosition(targetX, targetY);
                        break;
                    }
                    Actor.setAction(1, actor);
                    break;
                }

                default:
                    break;
            }
            setState(gameState, 1);
        } else {
            if (!replaying) {
                recordDoneFlags(actionIndex);
            }
            if (restoreTimers) {
                setState(gameState, 0);
            }
            finished = true;
            inDialog = false;
            // After the script ends, afterScript 1 opens the main menu and 2 shows the intro;
            // other values do nothing.
            if (afterScript == 1) {
                openMainMenu();
            } else if (afterScript == 2) {
                showIntro();
            }
        }
        return finished;
    }

    private static int menuCursor;
    private static boolean busy;
    private static Actor[] animatedSprites;
    private static short[][] elementTileSprites;
    private static boolean upgradeAvailable;
    private static int particlesDrawn;
    private static int particleDrawLimit;
    private static short[] valueTable;

    private static boolean resumeScript() {
        boolean done = false;
        // In skippingScript or game state 2 every waiting opcode completes at once, and several call
        // their update once so the skipped effect still lands.
        boolean forced = skippingScript || gameState == 2;
        int opcode = scriptBytes[scriptPos] & 255;
        int argPos = scriptPos + 2;
        boolean proceed;
        switch (opcode) {
            case 170:
                if (forced) {
                    proceed = true;
                } else {
                    short group = readShort(scriptBytes, argPos);
                    short id = readShort(scriptBytes, argPos + 2);
                    Actor actor;
                    if ((actor = findObject(group, id)) != null && !actor.sprite.isFinished()) {
                        proceed = false;
                    } else {
                        proceed = true;
                    }
                }
                break;

            case 171:
                if (readShort(scriptBytes, argPos + 18) != 0) {
                    proceed = updateDialogue(forced);
                } else {
                    proceed = true;
                }
                break;

            case 172:
                if (forced) {
                    updateTracks();
                }
                proceed = canRunGroup(readShort(scriptBytes, argPos));
                break;

            case 173:
                if (forced) {
                    updateCamera();
                }
                proceed = cameraPhase == 1 || cameraPhase == 4;
                break;
            case 174:
                proceed = forced || updateCharges();
                break;
            case 175:
                proceed = forced || stepPanelSlide();
                break;
            case 176: {
                // The letterbox bars grow by 7 px per call up to 58, or 134 when growBarsToFull is set; from 0,
                // reaching 58 takes 9 calls, with 63 clamped to 58.
                int trackLength = 58;
                if (growBarsToFull)
                    trackLength = 134;

                if ((cutsceneBarHeight += 7) >= trackLength) {
                    cutsceneBarHeight = trackLength;
                    proceed = true;
                }
                else
                    proceed = false;
                break;
            }
            case 177: {
                // The letterbox bars shrink back to 0 in steps of 7, and only then is the animating flag
                // cleared.
                if ((cutsceneBarHeight -= 7) <= 0) {
                    cutsceneBarHeight = 0;
                    animating = false;
                    proceed = true;
                }
                else
                    proceed = false;
                break;
            }
            case 178: {
                boolean result;
                if ((result = forced) == true)
                    proceed = true;
                else {
                    int choiceByte;

                    syncActiveCard();
                    // choice packs four bytes: 0 is the toggled option, 1 and 2 hold slots, and 3
                    // is a toggle flipped while waiting in step 7.
                    switch (keyLogCount) {
                        case 3:
                            keyLogCount = 4;
                            choice = setPackedByte(choice, allocSlot(), 2);
                            break;

                        case 4:
                            if (isSlotReady((choiceByte = getPackedByte(choice, 2)), 500)) {
                                keyLogCount = 5;
                                touchSlot(choiceByte);
                            }
                            break;

                        case 5:
                            if (isSlotReady((choiceByte = getPackedByte(choice, 2)), 500)) {
                                keyLogCount = 6;
                                freeSlot(choiceByte);
                            }
                            break;

                        case 6:
                            // The bits in 0x4004 and 0x102 toggle the option; the bits in 0x820
                            // confirm it and start two new slots.
                            if ((keysPressed & 0x4004) != 0 || (keysPressed & 0x102) != 0) {
                                choiceByte = getPackedByte(choice, 0);
                                choice = setPackedByte(choice, (choiceByte == 0) ? 1 : 0, 0);
                            } else if ((keysPressed & 0x820) != 0) {
                                choice = setPackedByte(choice, allocSlot(), 1);
                                choice = setPackedByte(choice, allocSlot(), 2);
                                keyLogCount = 7;
                            }
                            break;

                        case 7:
                            choiceByte = getPackedByte(choice, 1);
                            int endSlot = getPackedByte(choice, 2);
                            // Step 7 finishes once the slot in byte 2 reaches 1000; until then,
                            // when the slot in byte 1 reaches 50, byte 3 flips.
                            if (isSlotReady(endSlot, 1000)) {
                                activeCard = null;
                                result = true;
                                freeSlot(choiceByte);
                                freeSlot(endSlot);
                            } else if (isSlotReady(choiceByte, 50)) {
                                int flip = getPackedByte(choice, 3);
                                choice = setPackedByte(choice, (flip == 0) ? 1 : 0, 3);
                            }
                            break;
                    }

                    panels[4].update();
                    proceed = result;
                }
                break;
            }
            case 180: {
                boolean result;
                if ((result = forced) == true)
                    proceed = true;
                else {
                    // Waits until the slot in delaySlot reaches the time given by argument 0,
                    // then frees it and marks it unused with -1.
                    if (result = isSlotReady(delaySlot, readShort(scriptBytes, argPos))) {
                        freeSlot(delaySlot);
                        delaySlot = -1;
                    }
                    proceed = result;
                }
                break;
            }

            case 181:
                proceed = forced;
                break;

            case 182: {
                switch (animStep) {
                    case 0: {
                        // Step 0 waits for flashDuration, then switches panel 22 to animation 56;
                        // the step completes on the next call.
                        if (slotAge(flashSlot) >= flashDuration) {
                            animStep = 1;
                            panels[22].setAnimation(56);
                        }
                        proceed = false;
                        break;
                    }
                    case 1:
                        proceed = true;
                        break;
                    default:
                        proceed = true;
                        break;
                }
                break;
            }
            case 183: {
                switch (animStep) {
                    case 0:
                    case 1:
                        // The slot is restarted here, so the wait in step 2 measures from this
                        // point rather than from the 182 wait.
                        animStep = 2;
                        touchSlot(flashSlot);
                        panels[22].setAnimation(57);
                        break;

                    case 2:
                        if (slotAge(flashSlot) >= flashDuration) {
                            freeSlot(flashSlot);
                            flashSlot = -1;
                            animStep = -1;
                        }
                        break;
                }
                // animStep -1 marks the sequence as done and is the only case where this opcode
                // completes.
                if (proceed = (animStep == -1)) {
                    lowerBarsHidden = false;
                }
                break;
            }
            case 184: {
                proceed = forced;
                if (!proceed) {
                    Actor hero = player;
                    int vx, vy, step;
                    boolean arrived = false;

                    if (mountMode == 2)
                        arrived = (((vx = hero.attrs[21]) / 16) == ((hero.sprite.x >> 14) / 16));
                    else if ((vx = hero.attrs[21]) >= 0) {
                        step = currentPathX(vx) / 16;
                        int nodeRow = currentPathY(vx) / 16;
                        // Sprite coordinates keep 14 fractional bits; shifting right by 14 gives
                        // whole pixels.
                        int heroX = (hero.sprite.x >> 14);
                        int heroY = (hero.sprite.y >> 14);

                        if (step == heroX / 16 && nodeRow == heroY / 16) {
                            if ((arrived = advancePathStep(vx)) != false) {
                                releasePath(vx);
                                hero.attrs[21] = -1;
                            } else {
                                // steer toward a node a few steps further along the path
                                int lookAhead = ((pathStep[vx] & 255) + 4);

                                if (lookAhead >= (pathLengths[vx] & 255))
                                    lookAhead = ((pathLengths[vx] & 255) - 1);

                                int nodeDx = pathPixelX(vx, lookAhead) - heroX;
                                int nodeDy = pathPixelY(vx, lookAhead) - heroY;

                                // The direction masks match the key bits that case 178 tests, so
                                // applyInput moves the hero as if those keys were held.
                                int keyMask = 0;
                                if (nodeDy < 0)
                                    keyMask = 258;
                                else if (nodeDy > 0)
                                    keyMask = 16388;
                                if (nodeDx < 0)
                                    keyMask |= 1032;
                                else if (nodeDx > 0)
                                    keyMask |= 4112;

                                // Actor.facing is saved before applyInput so a change in it can be
                                // detected and the sprite's facing updated.
                                step = Actor.facing;

                                Actor.applyInput(keyMask);

                                if (step != Actor.facing) {
                                    Actor.applyFacing(hero.sprite);
                                }
                            }
                        }
                        if (arrived == false) {
                            computeVelocity(hero, currentPathX(vx) << 14, currentPathY(vx) << 14, 22, 23, 0);
                        }
                    } else
                        arrived = true;

                    if (arrived == false) {
                        // Velocity is scaled by frame time: attribute 16384 at 50 ms moves
                        // 16384*140*50/1000 = 114688, which is 7 pixels.
                        step = (int) frameTime;
                        vx = (hero.attrs[22]) * 140 * step / 1000;
                        // Vertical movement applies only in camera mode 0; other modes keep the
                        // walk horizontal.
                        vy = 0;
                        if (mountMode == 0)
                            vy = (hero.attrs[23]) * 140 * step / 1000;
                        hero.sprite.x += vx;
                        hero.sprite.y += vy;
                    }
                    else
                        Actor.setAction(0, hero);
                    proceed = arrived;
                }
                break;
            }
            default:
                proceed = true;
                break;
        }
        if (proceed) {
            finishStep();
            short branchTarget = -1;
            int argIndex = 0;
            switch (opcode) {
                case 178: {
                    // Byte 0 of choice selects the branch: 0 reads argument 5 (argPos + 10),
                    // anything else reads argument 7 (argPos + 14).
                    if ((argIndex = getPackedByte(choice, 0)) == 0)
                        argIndex = 5;
                    else
                        argIndex = 7;
                    branchTarget = readShort(scriptBytes, argPos + (argIndex << 1));
                    break;
                }
            }

            // The action ends only when its step count runs out and no branch target was picked; a
            // branch target always wins over ending.
            if (--actionRemaining <= 0 && branchTarget < 0) {
                if (!forced) {
                    recordDoneFlags(actionIndex);
                }
                // A non-negative actionStackTop means an outer action is still waiting, so it is
                // resumed instead of leaving script mode.
                if (actionStackTop >= 0) {
                    pushAction();
                    done = runScript();
                } else {
                    setState(gameState, 0);
                    done = true;
                    inDialog = false;
                }
            } else {
                if (actionRemaining > 0) {
                    // Byte 1 of each step holds its count of 16-bit arguments, so a step with 3
                    // arguments spans 2 + 3*2 = 8 bytes.
                    scriptPos += 2 + ((scriptBytes[scriptPos + 1]) << 1);
                }
                if (branchTarget >= 0) {
                    popAction();
                    actionIndex = branchTarget;
                    scriptPos = actionOffsets[branchTarget];
                    actionRemaining = actionCounts[branchTarget];
                }
                done = runScript();
            }
        }
        if (done) {
            if (afterScript == 1) {
                openMainMenu();
            } else if (afterScript == 2) {
                showIntro();
            }
        }
        return done;
    }

    /**
     * Kind 4 and unknown kinds give null; an index outside the chosen array throws.
     */
    private static Actor findObject(int kind, int index) {
        Actor actor = null;
        switch (kind) {
            case 0:
                actor = player;
                break;
            case 1:
                actor = pickupSprites[index];
                break;
            case 2:
                actor = itemSprites[index];
                break;
            case 3:
                actor = type5Actors[index];
                break;
            case 5:
                actor = coins[index];
                break;
            case 6:
                actor = cornerElements[index];
                break;
            case 7:
                actor = enemies[index];
                break;
            case 8:
                actor = borderElements[index];
                break;
            case 9:
                actor = type69Actors[index];
        }
        return actor;
    }

    private static int groupObjectType(int kind) {
        switch (kind) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 15;
            case 3:
                return 5;
            case 4:
                return 60;
            case 6:
                return 80;
            case 7:
                return 13;
            case 8:
                return 20;
            case 9:
                return 69;
            default:
                return -1;
        }
    }

    private static void playObjectAnimation(int kind, int index, int anim, int loops) {
        Actor actor;
        if ((actor = findObject(kind, index)) != null) {
            if (actor.type == 0) {
                Actor.setAction(actor, anim, loops);
                return;
            }
            actor.sprite.setAnimation(anim, loops);
        }
    }

    private static void applyObjectEffect(int kind, int index, int delta) {
        // Kind 4 has no actor: applyBonusEffect gets the x and y of waypoint index instead of an
        // actor.
        if (kind == 4) {
            applyBonusEffect(waypoints[index][0], waypoints[index][1], delta);
            return;
        }
        Actor actor;
        if ((actor = findObject(kind, index)) != null)
            setActorAction(actor, delta, 0, 0);
    }

    static boolean checkCondition(int kind, int index, int field, int op, int value, int flagMode, int targetAction) {
        boolean jumped = false;
        int matched = 0;
        int fieldValue = findObject(kind, index).attrs[field];
        switch (op) {
            case 0:
                matched = (fieldValue == value) ? 1 : 0;
                break;
            case 1:
                matched = (fieldValue != value) ? 1 : 0;
                break;
            case 2:
                matched = (fieldValue < value) ? 1 : 0;
                break;
            case 3:
                matched = (fieldValue > value) ? 1 : 0;
                break;
        }
        // flagMode 0 jumps when the comparison holds and flagMode 1 when it fails; an unknown op
        // always counts as false.
        if (targetAction >= 0 && ((flagMode == 0 && matched != 0) || (flagMode == 1 && matched == 0))) {
            actionIndex = targetAction;
            scriptPos = actionOffsets[targetAction];
            actionRemaining = actionCounts[targetAction];
            jumped = true;
        }
        return jumped;
    }

    static void updateTimedState(int type, int[] attrs) {
        if (type == 15 && attrs[11] == 0) {
            int elapsed = (int) frameTime;

            // Adds 5<<16 per second, which is 20 pixels per second; at 50 ms that is
            // 327680*50/1000 = 16384, one pixel.
            attrs[24] += elapsed * (5 << 16) / 1000;
            if (attrs[24] > attrs[25] << 14)
                attrs[24] = (-5 << 16);
        }
        if (attrs[8] == 1) {
            int durationIndex = 0, stateIndex = 0;
            // Type 1 keeps its state and duration in entries 11 and 12, type 15 in entries 9 and 10;
            // any other type has no timed state.
            if (type == 1) {
                stateIndex = 11;
                durationIndex = 12;
            } else if (type == 15) {
                stateIndex = 9;
                durationIndex = 10;
            } else
                return;
            if (attrs[stateIndex] == 3) {
                // State 3 lasts attrs[durationIndex] seconds and then drops to state 1 and frees the slot.
                if (isSlotReady(attrs[18], attrs[durationIndex] * 1000)) {
                    attrs[stateIndex] = 1;
                    freeSlot(attrs[18]);
                    attrs[18] = -1;
                }
            } else if (attrs[stateIndex] == 2) {
                // State 2 waits for game state 7 with subMode 0, then enters state 3 and reuses
                // the slot if one is already held.
                if (gameState == 7 && GameCanvas.subMode == 0) {
                    attrs[stateIndex] = 3;
                    if (attrs[18] >= 0)
                        touchSlot(attrs[18]);
                    else
                        attrs[18] = allocSlot();
                }
            }
        }
    }

    static void resetObject(Actor actor) {
        Actor source;
        // Both the index in entry 22 and the kind in entry 23 must be non-negative before the
        // actor is moved onto its source.
        if (actor.attrs[22] > -1 && actor.attrs[23] > -1 && (source = findObject(actor.attrs[23], actor.attrs[22])) != null) {
            clearSpriteFlags(actor);
            actor.sprite.x = source.sprite.x;
            actor.sprite.y = source.sprite.y;
            refreshActor(actor, false);
        }
    }

    static int addEmitter(int x, int y, int kind, Actor actor) {
        return spawnEmitter(x, y, kind, actor, -1, 0, 0, 0, 0, 0, 0);
    }

    static int addLineEmitter(int x, int y, int kind, Actor actor, int unused, int lineLength) {
        // lineLength goes in as the line length and, in 14-bit fixed point, as the line run.
        return spawnEmitter(x, y, kind, actor, -1, lineLength << 14, 0, 0, lineLength, 0, 0);
    }

    static int addEmitterAtAngle(int x, int y, int kind, Actor actor, int angle) {
        // This variant always stores a null actor reference, whatever actor is passed.
        return spawnEmitter(x, y, kind, null, angle, 0, 0, 0, 0, 0, 0);
    }

    static int spawnEmitter(int x, int y, int kind, Actor actor, int baseAngle, int lineRun, int lineRise, int lineShiftY, int lineLength, int offsetX, int offsetY) {
        // Takes the first entry whose in-use flag (column 4) is 0; returns -1 when every entry is
        // busy.
        for (int index = 0; index < emitterTable.length; index++) {
            if (emitterTable[index][4] == 0) {
                emitterTable[index][3] = emitterTypes[kind][9];
                // The offset in offsetX and offsetY is kept in columns 11 and 12 so moveEmitter can
                // apply it again on every move.
                emitterTable[index][0] = x + offsetX;
                emitterTable[index][1] = y + offsetY;
                emitterTable[index][2] = emitterTypes[kind][7];
                emitterTable[index][5] = kind;
                emitterTable[index][4] = 1;
                if (baseAngle >= 0)
                    emitterTable[index][10] = baseAngle;
                else
                    emitterTable[index][10] = emitterTypes[kind][0];
                emitterTable[index][6] = lineRun;
                emitterTable[index][7] = lineRise;
                emitterTable[index][8] = lineShiftY;
                emitterTable[index][9] = lineLength;
                emitterTable[index][11] = offsetX;
                emitterTable[index][12] = offsetY;
                emitterTable[index][13] = 0;
                emitterOwners[index] = actor;

                emitterActors[index].attrs[0] = index;
                emitterActors[index].sprite.x = emitterTable[index][0];
                emitterActors[index].sprite.y = emitterTable[index][1];

                return index;
            }
        }
        return -1;
    }

    static int getObjectWidth(int id) {
        return particleTypes[emitterTable[id][5]][2];
    }

    static Sprite getEmitterSprite(int id) {
        short tile = particleTypes[emitterTable[id][5]][0];
        return sprites[tile + 24];
    }

    static void moveEmitter(int index, int x, int y) {
        if (index >= 0 && index < emitterTable.length) {
            // Re-applies the offset stored at spawn, so callers pass the base position.
            emitterTable[index][0] = x + emitterTable[index][11];
            emitterTable[index][1] = y + emitterTable[index][12];

            emitterActors[index].sprite.x = emitterTable[index][0];
            emitterActors[index].sprite.y = emitterTable[index][1];
        }
    }

    static void stopEmitter(int index) {
        if (index >= 0 && index < emitterTable.length) {
            emitterTable[index][3] = 0;
        }
    }

    static void killEmitter(int emitter) {
        if (emitter >= 0 && emitter < emitterTable.length) {
            emitterTable[emitter][3] = 0;
            int[] particleRow;
            // each emitter owns a block of 150 particle slots
            for (int e = emitter * 150, l = e + 150; e < l; e++) {
                if ((particleRow = particleSlots[e])[6] >= 0)
                    particleRow[6] = -1;
            }
        }
    }

    static void setEmitterTransform(int index, int transform) {
        if (index >= 0 && index < emitterTable.length) {
            emitterTable[index][13] = transform;
        }
    }

    private static Actor[] createEmitterActors() {
        // Thirty placeholder actors with type -1 fill the list, so spawnEmitter can reuse them by
        // index without allocating.
        Actor[] actors = new Actor[30];
        for (int c = 0; c < actors.length; c++)
            actors[c] = new Actor(-1, 303, 0, 0, new int[]{-1});
        return actors;
    }

    static void drawEmitter(Graphics g, int[] attrs) {
        if (attrs[0] > -1) {
            int index = attrs[0];
            final int transform = emitterTable[index][13];

            short[] particleType = particleTypes[emitterTable[index][5]];
            short[] emitterType = emitterTypes[emitterTable[index][5]];
            if (index >= 0 && index < emitterTable.length) {
                int startIndex = index * 150;
                // At most particleDrawLimit particles are drawn, and never more than the count in entry 8
                // of the emitter's type (emitterTypes).
                int numParticles = particleDrawLimit;
                if (numParticles > emitterType[8])
                    numParticles = emitterType[8];
                int endIndex = startIndex + numParticles;
                int[] particle;
                for (int particleIndex = startIndex; particleIndex < endIndex; particleIndex++)
                    if ((particle = particleSlots[particleIndex])[6] > 0) {
                        short type = particleType[0];
                        Sprite2 anim = animFrames[type][particle[7]];
                        int x = (particle[0] - cameraPosX) >> 14;
                        int y = (particle[1] - cameraPosY) >> 14;
                        anim.sprite.setPalette(transform);
                        anim.setPosition(x, y);
                        // Entry 9 of each live particle is the divisor for its frame, so it must
                        // be nonzero.
                        anim.frame = particle[6] / particle[9];
                        anim.draw(g);
                        // particlesDrawn tallies every particle drawn, across all emitters.
                        particlesDrawn++;
                    }
            }
        }
    }

    private static byte[] collectedCounts;

    // Searches a path inside a 22x25 tile window around the start and stores it in a free path slot.
    // Returns the slot index, or -1 when no path was stored.
    private static int requestPath(int x, int y, int direction, int targetX, int targetY) {
        int slot = -1;
        // freePathSlots is the number of path slots still free and chatIndex caps the number of
        // searches at 10. When either limit is hit, -1 is returned without searching.
        if (freePathSlots > 0 && chatIndex < 10) {
            // Maps the facing codes also used in updateChaser to search directions 0-3.
            switch (direction) {
                case 258:
                    direction = 0;
                    break;
                case 1032:
                    direction = 2;
                    break;
                case 4112:
                    direction = 3;
                    break;
                case 16388:
                    direction = 1;
                    break;
            }
            short[][] tileGrid = tileFlags;
            // The search covers a 22-column by 25-row tile window starting 180 px left of and 201
            // px above the start point. Near the right or bottom map edge the window is shifted
            // back to keep its full size, then clamped at 0.
            int left = (x - 180) / 16;
            int right = 22 + Math.max(left, 0);
            if (right > tileGrid.length) {
                right = tileGrid.length;
                left = right - 22;
            }
            if (left < 0) {
                left = 0;
            }
            int top = (y - 201) / 16;
            int bottom = 25 + Math.max(top, 0);
            if (bottom > tileGrid[0].length) {
                bottom = tileGrid[0].length;
                top = bottom - 25;
            }
            if (top < 0) {
                top = 0;
            }
            int windowRight = left + 22;
            int windowBottom = top + 25;
            int cell = 0;
            for (int row = top; row < bottom; row++) {
                for (int col = left; col < right; col++) {
                    // Any tile whose flags share a bit with mask 9978 becomes a blocked cell (1);
                    // the buffer is filled row by row.
                    if ((tileGrid[col][row] & 9978) != 0) {
                        pathGrid[cell++] = 1;
                    } else {
                        pathGrid[cell++] = 0;
                    }
                }
                // When the map is narrower than 22 tiles, the missing columns are padded as
                // blocked so every row still has 22 cells.
                for (int col = right; col < windowRight; col++) {
                    pathGrid[cell++] = 1;
                }
            }
            // Missing rows below a short map are likewise padded as blocked.
            for (int row = bottom; row < windowBottom; row++) {
                for (int col = left; col < windowRight; col++) {
                    pathGrid[cell++] = 1;
                }
            }
            int startCol = (x / 16) - left;
            int startRow = (y / 16) - top;
            int targetTileX = targetX / 16;
            int targetTileY = targetY / 16;
            // A target outside the window is pulled to the nearest window edge, so a search is
            // always made toward it.
            int goalCol = targetTileX < left ? 0 : targetTileX >= right ? 21 : targetTileX - left;
            int goalRow = targetTileY < top ? 0 : targetTileY >= bottom ? 24 : targetTileY - top;
            // The goal cell is forced open so the search can end there even when the target tile
            // itself is blocked.
            if (pathGrid[goalCol + (22 * goalRow)] == 1) {
                pathGrid[goalCol + (22 * goalRow)] = 0;
            }
            pathFinder.findPath(startCol, startRow, direction, goalCol, goalRow);
            chatIndex++;
            int length = pathFinder.pathLength();
            if (length > 0) {
                int freeSlot = 0;
                while (pathLengths[freeSlot] > 0 && freeSlot < 20) {
                    freeSlot++;
                }
                if (freeSlot < 20) {
                    pathStep[freeSlot] = 0;
                    freePathSlots--;
                    int skipped = 0;
                    // A slot holds at most 25 steps; for longer paths the indexes below length -
                    // 25 are dropped.
                    if (length > 25) {
                        skipped = length - 25;
                    }
                    pathLengths[freeSlot] = (byte) (length - skipped);
                    int offset = freeSlot * 25;
                    // Steps are copied from the highest index down, so slot position 0 holds step
                    // length - 1.
                    for (int step = length - 1; step >= skipped; step--) {
                        pathCols[offset] = (byte) (left + pathFinder.pathX(step));
                        pathRows[offset] = (byte) (top + pathFinder.pathY(step));
                        offset++;
                    }
                    slot = freeSlot;
                } else {
                    // No slot was free, so the free count is reset to stop further searches.
                    freePathSlots = 0;
                    slot = -1;
                }
            }
        }
        return slot;
    }

    private static int pathPixelX(int slot, int step) {
        // Converts a stored tile index to the pixel centre of that tile, e.g. tile 3 gives 3 * 16
        // + 8 = 56.
        return ((pathCols[(slot * 25) + step] & 255) << 4) + 8;
    }

    private static int pathPixelY(int slot, int step) {
        return ((pathRows[(slot * 25) + step] & 255) << 4) + 8;
    }

    private static int currentPathX(int slot) {
        int step;
        if ((step = pathStep[slot] & 255) < 0) {
            return -1;
        }
        return pathPixelX(slot, step);
    }

    private static int currentPathY(int slot) {
        int step;
        if ((step = pathStep[slot] & 255) < 0) {
            return -1;
        }
        return pathPixelY(slot, step);
    }

    // Returns true once the last step of the path has been reached.
    private static boolean advancePathStep(int slot) {
        pathStep[slot] = (byte) (pathStep[slot] + 1);
        if ((pathStep[slot] & 255) >= (pathLengths[slot] & 255)) {
            pathStep[slot] = 0;
            return true;
        }
        return false;
    }

    /**
     * A negative slot means no path is held and is ignored. Each release returns one unit of the
     * search budget.
     */
    static void releasePath(int slot) {
        if (slot >= 0) {
            pathLengths[slot] = 0;
            freePathSlots++;
        }
    }

    /**
     * The state lives in the low 16 bits of props[18]; the high bits are kept. For example
     * 0x00010002 set to state 1 becomes 0x00010001.
     */
    private static void setChaseState(Actor actor, int state) {
        actor.attrs[18] = actor.attrs[18] & -65536;
        actor.attrs[18] = actor.attrs[18] | (state & 0xFFFF);
    }

    private static int getChaseState(Actor actor) {
        return actor.attrs[18] & 0xFFFF;
    }

    /**
     * Only ORs bits into the high half; these bits are never cleared here except bit 16 at the end
     * of updateChaser.
     */
    static void setChaseFlags(Actor actor, int flags) {
        actor.attrs[18] = actor.attrs[18] | (flags & -65536);
    }

    // Moves an actor of type 5 toward the player; returns false when it has no path to follow.
    static boolean updateChaser(int id, Actor actor) {
        boolean onPath = true;
        if (actor.type != 5) {
            return true;
        }
        int oldX = actor.sprite.x;
        int oldY = actor.sprite.y;
        // Positions are fixed point with 14 fraction bits; >> 14 gives pixels.
        int distSquared = distSquared(player.sprite.x >> 14, player.sprite.y >> 14, actor.sprite.x >> 14, actor.sprite.y >> 14);
        if (Actor.canSee(actor, player) && inRange(actor, player, 0, distSquared, 16)) {
            if (actor.attrs[21] != -1) {
                claimRingSlot(0, actor, player);
                // State 2 means orbiting. While the player stays on the recorded orbit centre, the
                // orbit simply continues.
                if (getChaseState(actor) == 2 && player.sprite.x == actor.attrs[22] && player.sprite.y == actor.attrs[23]) {
                    followOrbit(actor, player.sprite.x, player.sprite.y, actor.attrs[30], distSquared);
                } else {
                    // The ring's inner radius is the sum of the widths of all lower rings. With
                    // widths 20 and 30 and ring 1, inner is 20 and outer is 50. The actor backs
                    // off inside 20, closes in beyond 50 and orbits between them.
                    int ring = actor.attrs[21];
                    int inner = 0;
                    if (ring > 0) {
                        for (int k = 0; k < ring; k++) {
                            inner += ringWidths[0][k] & 255;
                        }
                    }
                    int outer = inner + (ringWidths[0][ring] & 255);
                    int innerSquared = inner * inner;
                    int outerSquared = outer * outer;
                    if (distSquared < innerSquared) {
                        setChaseState(actor, 1);
                        commitMove(actor, player.sprite.x, player.sprite.y, 1);
                    } else if (distSquared >= outerSquared) {
                        setChaseState(actor, 1);
                        commitMove(actor, player.sprite.x, player.sprite.y, 0);
                    } else {
                        setChaseState(actor, 2);
                        if (actor.attrs[40] == 0) {
                            // The orbit direction is re-rolled only when a new orbit starts or the
                            // player has moved.
                            int coin = nextRandom() % 2;
                            if (coin > 0) {
                                int[] props = actor.attrs;
                                props[30] = -props[30];
                            }
                        }
                        followOrbit(actor, player.sprite.x, player.sprite.y, actor.attrs[30], distSquared);
                    }
                }
            } else {
                claimRingSlot(0, actor, player);
                // No ring had room, so any pathfinding slot is dropped. The actor advances only
                // while within plain reach.
                if (actor.attrs[21] == -1) {
                    boolean inRange = inRange(actor, player, 0, distSquared, 0);
                    releasePath(actor.attrs[48]);
                    actor.attrs[48] = -1;
                    if (inRange) {
                        commitMove(actor, player.sprite.x, player.sprite.y, 1);
                    }
                }
            }
        } else {
            if (actor.attrs[21] != -1) {
                releaseRingSlot(0, actor.attrs[21], actor);
            }
            int goalX = player.sprite.x;
            int goalY = player.sprite.y;
            if (actor.attrs[40] == 0) {
                int pathSlot = actor.attrs[48];
                if (pathSlot < 0) {
                    setPosition(actor, goalX, goalY, 1);
                    // The offset from the player along the actor's velocity, scaled by half the
                    // reach, is rotated 90 degrees to one side or the other. The third case keeps
                    // the player's own position as the goal.
                    int lead = reachTable[0][2] >> 1;
                    int aheadX = goalX + (actor.attrs[19] * lead);
                    int aheadY = goalY + (actor.attrs[20] * lead);
                    int baseX = goalX;
                    int baseY = goalY;
                    // Randomly aim at one side of the player, perpendicular to the current heading.
                    switch (nextRandom() % 3) {
                        case 0:
                            goalX = baseX + (aheadY - baseY);
                            goalY = baseY - (aheadX - baseX);
                            break;
                        case 1:
                            goalX = baseX - (aheadY - baseY);
                            goalY = baseY + (aheadX - baseX);
                            break;
                    }
                    actor.attrs[48] = requestPath(actor.sprite.x >> 14, actor.sprite.y >> 14, actor.attrs[16], goalX >> 14, goalY >> 14);
                } else {
                    boolean finished = false;
                    // A waypoint counts as reached when the actor stands in the same tile.
                    // Finishing the last waypoint frees the slot.
                    if ((currentPathX(pathSlot) / 16) == (actor.sprite.x >> 14) / 16 && (currentPathY(pathSlot) / 16) == (actor.sprite.y >> 14) / 16 && (finished = advancePathStep(pathSlot))) {
                        releasePath(pathSlot);
                        actor.attrs[48] = -1;
                    }
                    if (!finished) {
                        setPosition(actor, currentPathX(pathSlot) << 14, currentPathY(pathSlot) << 14, 0);
                        applySpeed(actor, defField(actor.attrs[3], 20));
                    }
                }
            } else {
                applySpeed(actor, defField(actor.attrs[3], 20));
            }
            // Top-down actors report false only when no path slot could be obtained.
            if (actor.attrs[40] == 0 && actor.attrs[48] < 0) {
                onPath = false;
            }
        }
        if (actor.attrs[40] == 0) {
            boolean hitWall = Actor.hitsWall(actor);
            boolean hitPlayer = Actor.hitsActor(actor, player);
            // On a collision the move is undone and any path dropped. An orbiting actor reverses
            // its orbit instead of sidestepping.
            if (hitWall || hitPlayer) {
                actor.sprite.x = oldX;
                actor.sprite.y = oldY;
                releasePath(actor.attrs[48]);
                actor.attrs[48] = -1;
                if (getChaseState(actor) == 2) {
                    int[] props = actor.attrs;
                    props[30] = -props[30];
                } else {
                    int firstSide = 0;
                    int velocityX = actor.attrs[19];
                    int velocityY = actor.attrs[20];
                    // firstSide is only ever 0 or 2, so the search starts with vertical or
                    // horizontal sidesteps.
                    if (absValue(velocityX) >= absValue(velocityY)) {
                        if (velocityX != 0) {
                            firstSide = 0;
                        }
                    } else if (velocityY != 0) {
                        firstSide = 2;
                    }
                    int elapsed = (int) frameTime;
                    int dx = 0;
                    int dy = 0;
                    // Speed in pixels per second turned into fixed point. Speed 20 over 50 ms
                    // gives (327680 * 50) / 1000 = 16384, one pixel.
                    int speed = defField(actor.attrs[3], 20) << 14;
                    // Try sidestepping in each of the four directions until one is free.
                    for (int side = firstSide; side < firstSide + 4; side++) {
                        dx = dy = 0;
                        switch (side % 4) {
                            case 0:
                                dy = -((speed * elapsed) / 1000);
                                break;
                            case 1:
                                dy = (speed * elapsed) / 1000;
                                break;
                            case 2:
                                dx = (speed * elapsed) / 1000;
                                break;
                            case 3:
                                dx = -((speed * elapsed) / 1000);
                                break;
                        }
                        actor.sprite.x += dx;
                        actor.sprite.y += dy;
                        if (!Actor.hitsWall(actor)) {
                            if (!Actor.hitsActor(actor, player)) {
                                break;
                            }
                        }
                        actor.sprite.x = oldX;
                        actor.sprite.y = oldY;
                    }
                }
            }
        } else {
            boolean sameRow = sameRow(actor, player);
            boolean overlapsPlayer = false;
            if (sameRow && player.type == 0) {
                int playerLeft = (player.sprite.x >> 14) - Actor.hitOffsetX;
                int playerRight = (playerLeft + Actor.hitWidth) - 1;
                int tileLeft = (playerLeft / 16) << 4;
                int tileRight = ((playerRight / 16) << 4) + 16;
                int width = defField(actor.attrs[3], 33);
                int actorLeft = (actor.sprite.x >> 14) - (width >> 1);
                int actorRight = (actorLeft + width) - 1;
                // The actor turns back when either of its edges falls inside the tiles the player
                // occupies on the same row.
                if ((actorLeft >= tileLeft && actorLeft <= tileRight) || (actorRight >= tileLeft && actorRight <= tileRight)) {
                    overlapsPlayer = true;
                }
            }
            int offset = 0;
            // Bit 16 of props[18] moves the wall probe 16 px; it is cleared at the end of this
            // method, so it lasts one update.
            if ((actor.attrs[18] & 65536) != 0) {
                offset = 16;
            }
            if (overlapsPlayer || Actor.hitsWallAt(actor, offset) || Actor.atEdge(actor)) {
                actor.sprite.x = oldX;
                actor.attrs[19] = -actor.attrs[19];
            }
        }
        if (actor.attrs[40] == 0) {
            int dx = player.sprite.x - actor.sprite.x;
            int dy = player.sprite.y - actor.sprite.y;
            // The facing code follows the larger axis toward the player. 258 is used for dy < 0,
            // 16388 for dy >= 0, 1032 for dx < 0 and 4112 otherwise.
            if (absValue(dx) < absValue(dy)) {
                if (dy < 0) {
                    actor.attrs[16] = 258;
                } else {
                    actor.attrs[16] = 16388;
                }
            } else if (dx < 0) {
                actor.attrs[16] = 1032;
            } else {
                actor.attrs[16] = 4112;
            }
            Actor.updateFacing(actor);
        } else {
            if (sameRow(actor, player)) {
                int dx = player.sprite.x - actor.sprite.x;
                if (dx >= 0) {
                    actor.attrs[16] = 4112;
                } else {
                    actor.attrs[16] = 1032;
                }
            } else if (actor.attrs[19] >= 0) {
                actor.attrs[16] = 4112;
            } else {
                actor.attrs[16] = 1032;
            }
            Actor.updateFacing(actor);
        }
        actor.attrs[18] = actor.attrs[18] & ~65536;
        return onPath;
    }

    // Frees the actor's slot; the occupancy is returned later through the reserved queue when possible.
    static void releaseRingSlot(int group, int slot, Actor actor) {
        int entry = 0;
        actor.attrs[21] = -1;
        setChaseState(actor, 0);
        int size = actor.attrs[13];
        while (entry < pendingReleases.length && pendingReleases[entry] != -1) {
            entry += 4;
        }
        if (entry < pendingReleases.length) {
            int queued = allocSlot();
            if (queued < 0) {
                ringOccupancy[group][slot] = (byte) ((ringOccupancy[group][slot] & 255) - size);
                return;
            }
            pendingReleases[entry] = (byte) group;
            pendingReleases[entry + 1] = (byte) slot;
            pendingReleases[entry + 2] = (byte) size;
            pendingReleases[entry + 3] = (byte) queued;
            queueCount++;
        } else ringOccupancy[group][slot] = (byte) ((ringOccupancy[group][slot] & 255) - size);
    }

    // Takes the first slot below the current one that still has room for the actor.
    private static void claimRingSlot(int group, Actor actor, Actor target) {
        int count = ringCounts[group] & 255;
        if (actor.attrs[21] != -1) {
            count = actor.attrs[21];
        }
        for (int slot = 0; slot < count; slot++) {
            boolean free;
            if (actor.attrs[40] != 0) {
                // A slot fits when occupancy plus the actor's size stays within capacity, e.g. 3 +
                // 2 <= 5.
                boolean fits = (ringOccupancy[group][slot] & 255) + actor.attrs[13] <= (ringCapacity[group][slot] & 255);
                boolean sameRow = sameRow(actor, target);
                free = fits && sameRow;
            } else {
                free = (ringOccupancy[group][slot] & 255) + actor.attrs[13] <= (ringCapacity[group][slot] & 255);
            }
            if (free) {
                if (actor.attrs[21] != -1) {
                    releaseRingSlot(group, actor.attrs[21], actor);
                }
                releasePath(actor.attrs[48]);
                actor.attrs[48] = -1;
                actor.attrs[21] = slot;
                setChaseState(actor, 1);
                ringOccupancy[group][slot] = (byte) ((ringOccupancy[group][slot] & 255) + actor.attrs[13]);
                return;
            }
        }
    }

    static void computeVelocity(Actor sprite, int targetX, int targetY, int xIndex, int yIndex, int mode) {
        int dx;
        int dy;
        // Bit 0 of mode reverses the vector so the actor moves away from the target.
        if ((mode & 1) != 0) {
            dx = (sprite.sprite.x - targetX) >> 14;
            dy = (sprite.sprite.y - targetY) >> 14;
        } else {
            dx = (targetX - sprite.sprite.x) >> 14;
            dy = (targetY - sprite.sprite.y) >> 14;
        }
        int lengthSquared = (dx * dx) + (dy * dy);
        int shift = 0;
        // Large squared lengths are divided by 1024 before the root and the root is shifted left
        // by 5, since sqrt(1024) = 32. For example 40000 >> 10 = 39, whose root of about 6 gives
        // about 200. Beyond 32768000 the vector is zeroed.
        if (lengthSquared > 32000) {
            if (lengthSquared < 32768000) {
                lengthSquared >>= 10;
                shift = 5;
            } else {
                dx = 0;
                dy = 0;
                lengthSquared = 1;
            }
        }
        int length = integerSqrt(lengthSquared, true) << shift;
        sprite.attrs[xIndex] = (int) (((long) dx << 28) / length);
        sprite.attrs[yIndex] = (int) (((long) dy << 28) / length);
    }

    static void applySpeed(Actor sprite, int speed) {
        int elapsed = (int) frameTime;
        int dx = (sprite.attrs[19] * speed * elapsed) / 1000;
        int dy = (sprite.attrs[20] * speed * elapsed) / 1000;
        // Mode 2 actors move only horizontally.
        if (sprite.attrs[40] == 2) {
            dy = 0;
        }
        sprite.sprite.x += dx;
        sprite.sprite.y += dy;
    }

    private static void commitMove(Actor actor, int x, int y, int mode) {
        setPosition(actor, x, y, mode);
        applySpeed(actor, defField(actor.attrs[3], 20));
    }

    static void setOrbitCenter(Actor sprite, int centerX, int centerY, int distSquared) {
        sprite.attrs[22] = centerX;
        sprite.attrs[23] = centerY;
        int angle = atan2Fixed((sprite.sprite.x - centerX) >> 14, (sprite.sprite.y - centerY) >> 14);
        sprite.attrs[24] = angle;
        // At or beyond 32768000 the stored radius is left unchanged.
        if (distSquared > 32000) {
            if (distSquared < 32768000) {
                sprite.attrs[27] = ((integerSqrt(distSquared >> 10, true) << 5) >> 14);
                return;
            }
        } else {
            sprite.attrs[27] = integerSqrt(distSquared, true) >> 14;
        }
    }

    private static boolean inRange(Actor actor, Actor target, int group, int distSquared, int margin) {
        if (actor.attrs[40] == 0) {
            int reach = margin + reachTable[group][2];
            return distSquared <= reach * reach;
        }
        int reach = margin + reachTable[group][2];
        boolean close = distSquared <= reach * reach;
        boolean sameRow = sameRow(actor, target);
        return close && sameRow;
    }

    static void setPosition(Actor actor, int x, int y, int mode) {
        if (actor.attrs[40] == 0) {
            computeVelocity(actor, x, y, 19, 20, mode);
        } else {
            setLaneDirection(actor, x, 19, 20, mode);
        }
    }

    // Circles around (centerX, centerY) with a growing wobble; side-view actors just move.
    private static void followOrbit(Actor actor, int centerX, int centerY, int speed, int distSquared) {
        if (actor.attrs[40] == 0) {
            if (centerX != actor.attrs[22] || centerY != actor.attrs[23]) {
                setOrbitCenter(actor, centerX, centerY, distSquared);
                actor.attrs[25] = (nextRandom() % 360) << 14;
                actor.attrs[26] = 0;
            }
            int radius = actor.attrs[27];
            if (radius < 1) {
                radius = 1;
            }
            // 102940 is 2 pi with 14 fraction bits, so this gives degrees per second for the given
            // linear speed. At speed 20 and radius 40 that is 20 * 360 / 251, about 28.6 degrees
            // per second.
            int angularSpeed = ((speed * 360) << 14) / ((radius * 102940) >> 14);
            int elapsed = (int) frameTime;
            int angle = actor.attrs[24] + (angularSpeed * elapsed) / 1000;
            actor.attrs[24] = angle;
            actor.sprite.x = centerX + (radius * sinFixed(angle >> 14) << 6);
            actor.sprite.y = centerY + (radius * sinFixed(90 - (angle >> 14)) << 6);
            int wobble = ((actor.attrs[26] >> 14) * sinFixed(90 - (actor.attrs[25] >> 14))) << 6;
            actor.sprite.x += wobble;
            actor.sprite.y += wobble;
            // The wobble amplitude grows at 163840 per second up to 131072, reaching its cap after
            // 0.8 s.
            if (actor.attrs[26] < 131072) {
                actor.attrs[26] = actor.attrs[26] + ((elapsed * 163840) / 1000);
                if (actor.attrs[26] > 131072) {
                    actor.attrs[26] = 131072;
                }
            }
            actor.attrs[25] = actor.attrs[25] + ((elapsed * 2048000) / 1000);
            // The wobble phase advances 125 degrees per second and wraps at 360 << 14.
            if (actor.attrs[25] > 5898240) {
                actor.attrs[25] = actor.attrs[25] - 5898240;
            }
            return;
        }
        actor.attrs[22] = -1;
        actor.attrs[23] = -1;
        applySpeed(actor, speed);
    }

    private static boolean sameRow(Actor actor, Actor target) {
        // For the player during stage 10, rows only match in sub-stages 3 and 6.
        return (actor.sprite.y >> 14) == (target.sprite.y >> 14)
                && (target.type != 0 || Actor.stage != 10 || Actor.stage == 10 && (Actor.subStage == 3 || Actor.subStage == 6));
    }

	private static int[] layerCache;
	private static boolean isLoaded;
	private static boolean isBusy;
	static int progressByte4;
	private static int exitX;
	private static int doorState;
	private static int barIndex;
	private static int rowStride;
	private static int mapOffsetY;
	static int chargeState;
	private static int[][] tileLayers;
	private static int profileByte3;
	private static byte[] bestPercents;
	private static byte[][] multiLevelGrid;
	private static int[] skillBits;
	static int secondarySkillCount;
	static int primarySkillCount;
	static int bonusSkillCount;
	private static int primaryBonusTier;
	private static int secondaryBonusTier;
	private static short[][] upgradeGrid;
	private static byte[] doneFlags;
	private static byte[] profileRecord;
	private static byte[] progressRecord;
	private static byte[] doneFlagsRecord;
	private static byte[] statsRecord;
	private static byte[] clearedObjectBits;
	private static byte[] wallStates;
	private static byte[] weaponSpriteIndex;
	private static int lastChargeEffect;
	private static int progressByte1;

	private static void setLaneDirection(Actor actor, int targetX, int outXIndex, int outYIndex, int flags) {
		int directionX;
		if (actor.sprite.x > targetX) {
			directionX = -1;
		} else {
			directionX = 1;
		}
		if ((flags & 1) != 0) {
			directionX = -directionX;
		}
		// The direction points toward targetX unless bit 0 of flags reverses it, stored as ±16384 (±1
		// in 14-bit fixed point).
		actor.attrs[outXIndex] = directionX << 14;
		actor.attrs[outYIndex] = 0;
	}

	private static void resetSkillCounts() {
		secondarySkillCount = 0;
		primarySkillCount = 0;
		bonusSkillCount = 0;
		skillBits = new int[30];
		for (int i = 0; i < skillBits.length; i++) {
			skillBits[i] = 0;
		}
	}

	static void unlockSkill(int slot, int bit, int unused, int kind) {
		skillBits[slot] |= 1 << bit;
		if (kind == 0) {
			primarySkillCount++;
		} else if (kind == 1) {
			secondarySkillCount++;
		} else if (kind == 2) {
			bonusSkillCount++;
		}
		updateSkillStats();
	}

	static boolean isSkillUnlocked(int slot, int bitOffset) {
		return (skillBits[slot] & (1 << bitOffset)) != 0;
	}

	static void updateSkillStats() {
		primaryBonusTier = primarySkillCount / 5;
		secondaryBonusTier = secondarySkillCount / 5;
		int[] playerAttrs = player.attrs;
		int playerLevel = playerAttrs[4];
		// The addition binds tighter than the shift, so the whole sum is fixed-point. For example,
		// 12 primary skills give 2 * 50 = 100 plus the bonus, then << 14.
		playerAttrs[17] = primaryBonusTier * 50 + statBonus(playerLevel, 3) << 14;
		playerAttrs[18] = secondaryBonusTier * 50 + statBonus(playerLevel, 5) << 14;
	}

	private static void resetUpgradeGrid() {
		upgradeGrid = new short[5][6];
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 6; j++) {
				upgradeGrid[i][j] = 0;
			}
		}
	}

	/**
	 * Each row holds three pairs: columns 0–1, 2–3 and 4–5, with i expected to be 0 or 1.
	 */
	private static short gridLevel(int row, int i) {
		return upgradeGrid[row][i + 0];
	}

	private static short gridStep(int row, int i) {
		return upgradeGrid[row][i + 2];
	}

	private static short gridProgress(int row, int i) {
		return upgradeGrid[row][i + 4];
	}

	private static void setGridStep(int row, int i, short value) {
		upgradeGrid[row][i + 2] = value;
	}

	private static void setGridProgress(int row, int i, short value) {
		upgradeGrid[row][i + 4] = value;
	}

	private static int getUpgradeLevel(int type) {
		short level = 0;
		if (type < 5) {
			// Upgrade level is column 1; applyBonus reads column 0.
			level = gridLevel(type, 1);
			short upgraded = upgradedValue(type, 1);
			if (isUpgradeActive(type, 1)) {
				level = upgraded;
			}
		}
		return level;
	}

	static int applyBonus(int weapon, int value) {
		short upgradeLevel = 0;
		if (weapon < 5) {
			upgradeLevel = gridLevel(weapon, 0);
			short upgraded = upgradedValue(weapon, 0);
			if (isUpgradeActive(weapon, 0)) {
				upgradeLevel = upgraded;
			}
		}
		if (upgradeLevel > 0) {
			// Each upgrade level adds 20%: at level 2, 100 becomes 100 * 14 / 10 = 140.
			value = (value * (10 + (upgradeLevel << 1))) / 10;
		}
		return value;
	}

	static int applyRankBonus(int value) {
		int level = getUpgradeLevel(Actor.heroType);
		if (level > 0 && Actor.heroType == 3) {
			// Only hero type 3 benefits; at level 1, 50 becomes 50 + 100 / 10 = 60.
			value += (value * (level << 1)) / 10;
		}
		return value;
	}

	static int applyBaseBonus(int amount) {
		int upgradeLevel = getUpgradeLevel(2);
		if (upgradeLevel > 0) {
			// When upgraded, the incoming value is replaced, not scaled: level 2 gives 10000 +
			// 4000 = 14000.
			amount = 10000 + ((10000 * (upgradeLevel << 1)) / 10);
		}
		return amount;
	}

	private static void clearDoneFlags() {
		for (int i = 0; i < doneFlags.length; i++) {
			// -1 marks a slot as empty.
			doneFlags[i] = -1;
		}
	}

	private static void recordDoneFlags(int action) {
		// Each level owns 64 slots, [64 * level, 64 * (level + 1)). The scan stops early if index
		// i is already stored, so repeats are not duplicated.
		int blockStart = 64 * currentLevel;
		int blockEnd = 64 * (currentLevel + 1);
		for (int i = 0; i < flagActions.length; i++) {
			if (flagActions[i] == action) {
				for (int j = blockStart; j < doneFlags.length && j < blockEnd && doneFlags[j] != (byte) i; j++) {
					if (doneFlags[j] < 0) {
						// Slots hold the flag index as a byte, so indices past 127 would read back
						// negative, like an empty slot.
						doneFlags[j] = (byte) i;
						break;
					}
				}
				// Flags whose flagValues entry is 1 are saved at once.
				if (flagValues[i] == 1) {
					saveProgress(false, false);
					initTopPanel();
				}
			}
		}
	}

	static boolean hasSavedProgress() {
		if (progressSaved == 1) {
			return true;
		}
		return false;
	}

	private static void loadRecords() {
		if (saveEnabled) {
			profileRecord = readRecord(1);
		}
		if (profileRecord == null) {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore("a", true);
				// A new store gets five one-byte records, so record IDs 1 to 5 exist for the
				// writes that follow. Failures are swallowed.
				if (rs.getNumRecords() == 0) {
					for (int i = 0; i < 5; i++) {
						rs.addRecord(fixedTable, 0, 1);
					}
				}
			} catch (Exception e) {
			} finally {
				if (rs != null) {
					try {
						rs.closeRecordStore();
					} catch (Exception e2) {
					}
				}
			}
			// With no readable record, the current in-memory state is written out as the defaults.
			saveRecords();
			saveDoneFlags();
			return;
		}
		int off = 0;
		progressSaved = profileRecord[off++] & 255;
		currentLevel = profileRecord[off++] & 255;
		vibrationOn = (profileRecord[off++] & 255) == 1;
		profileByte3 = profileRecord[off++] & 255;
		optionFlags[0] = profileRecord[off++];
		moreGamesVisited = (profileRecord[off++] & 255) == 1;
		for (int i = 0; i < 20; i++) {
			bestPercents[i] = profileRecord[off++];
		}
	}

	private static void saveRecords() {
		if (profileRecord == null) {
			// 6 header bytes plus 20 high-score bytes use 26 of the 29.
			profileRecord = new byte[29];
		}
		int off = 0;
		profileRecord[off++] = (byte) progressSaved;
		profileRecord[off++] = (byte) currentLevel;
		profileRecord[off++] = (byte) (vibrationOn ? 1 : 0);
		profileRecord[off++] = (byte) profileByte3;
		profileRecord[off++] = optionFlags[0];
		profileRecord[off++] = (byte) (moreGamesVisited ? 1 : 0);
		for (int i = 0; i < 20; i++) {
			profileRecord[off++] = bestPercents[i];
		}
		if (saveEnabled) {
			writeRecord(1, profileRecord);
		}
	}

	private static void loadProfile() {
		if ((profileRecord = readRecord(1)) == null) {
			return;
		}
		// high scores follow the six header bytes
		int off = 6;
		for (int i = 0; i < 20; i++) {
			bestPercents[i] = profileRecord[off++];
		}
	}

	private static void saveProfile() {
		if (profileRecord == null) {
			return;
		}
		int off = 6;
		for (int i = 0; i < 20; i++) {
			profileRecord[off++] = bestPercents[i];
		}
		writeRecord(1, profileRecord);
	}

	private static void loadDoneFlags() {
		if (saveEnabled) {
			doneFlagsRecord = readRecord(4);
		}
		int off = 0;
		for (int i = 0; i < doneFlags.length; i++) {
			doneFlags[i] = doneFlagsRecord[off++];
		}
	}

	private static void saveDoneFlags() {
		if (doneFlagsRecord == null) {
			doneFlagsRecord = new byte[1280];
			clearDoneFlags();
		}
		int off = 0;
		for (int i = 0; i < doneFlags.length; i++) {
			doneFlagsRecord[off++] = doneFlags[i];
		}
		if (saveEnabled) {
			writeRecord(4, doneFlagsRecord);
		}
	}

	private static void loadProgress(boolean headerOnly) {
		if (saveEnabled) {
			progressRecord = readRecord(2);
		}
		int off = 0;
		currentLevel = progressRecord[off++] & 255;
		progressByte1 = progressRecord[off++] & 255;
		mountMode = progressRecord[off++] & 255;
		nextLevelId = progressRecord[off++] & 255;
		progressByte4 = progressRecord[off++] & 255;
		Actor.heroType = progressRecord[off++];
		// When headerOnly is true, only the six header bytes are restored.
		if (!headerOnly) {
			// The three shorts sit at fixed offsets 6, 8 and 10, the same places saveProgress
			// writes them, and off is advanced by hand to match.
			player.sprite.setX(readShort(progressRecord, 6));
			off += 2;
			player.sprite.setY(readShort(progressRecord, 8));
			off += 2;
			int val = readShort(progressRecord, 10) << 14;
			off += 2;
			// Restored health never drops below half of attrs[19]; saveProgress applies the same
			// floor before writing.
			if (val < player.attrs[19] >> 1) {
				val = player.attrs[19] >> 1;
			}
			player.attrs[13] = val;
			for (int i = 0; i < clearedObjectBits.length; i++) {
				clearedObjectBits[i] = progressRecord[off++];
				// Bit j of byte i marks type5Actors[i * 8 + j] as cleared; bits at or past
				// type5ActorCount are ignored.
				for (int j = 0; j < 8 && (i << 3) + j < type5ActorCount; j++) {
					if (((1 << j) & clearedObjectBits[i]) != 0) {
						type5Actors[(i << 3) + j].attrs[14] = 5;
						type5Actors[(i << 3) + j].attrs[15] = 2;
						Actor.markCleared(type5Actors[(i << 3) + j]);
					}
				}
			}
			for (int i = 0; i < wallStates.length; i++) {
				wallStates[i] = progressRecord[off++];
			}
			int outputIndex = 0;
			for (int i = 0; i < walls.length; i++) {
				// One byte per wall of type 29, taken in walls order. Save and load must walk
				// walls in the same order.
				if (walls[i].type == 29) {
					walls[i].attrs[18] = wallStates[outputIndex++];
					walls[i].attrs[19] = walls[i].attrs[18];
				}
			}
			// Each of the 15 entries is one byte followed by a two-byte short, 45 bytes in all.
			for (int i = 0; i < 15; i++) {
				collectedCounts[i] = progressRecord[off++];
				firstItemIndex[i] = readShort(progressRecord, off);
				off += 2;
			}
			for (int i = 0; i < 11; i++) {
				statBytes[i] = progressRecord[off++];
			}
		}
	}

	static void saveProgress(boolean reset, boolean unused) {
		// A new 118-byte buffer also zeroes player.attrs[16] and the saved bit sets.
		if (reset || progressRecord == null) {
			progressRecord = new byte[118];
			player.attrs[16] = 0;
			clearObjectStates();
		}
		progressRecord[0] = (byte) currentLevel;
		progressRecord[1] = (byte) progressByte1;
		progressRecord[2] = (byte) mountMode;
		progressRecord[3] = (byte) nextLevelId;
		progressRecord[4] = (byte) progressByte4;
		progressRecord[5] = Actor.heroType;
		int off = writeShort(progressRecord, 6, (short) (player.sprite.x >> 14));
		off = writeShort(progressRecord, off, (short) (player.sprite.y >> 14));
		int val = player.attrs[13];
		if (val < player.attrs[19] >> 1) {
			val = player.attrs[19] >> 1;
		}
		off = writeShort(progressRecord, off, (short) (val >> 14));
		for (int i = 0; i < clearedObjectBits.length; i++) {
			for (int j = 0; j < 8 && (i << 3) + j < type5ActorCount; j++) {
				if (type5Actors[(i << 3) + j].attrs[14] == 5 && type5Actors[(i << 3) + j].attrs[15] == 2) {
					// Bits are only ORed in here, so a cleared entry stays set until
					// clearObjectStates runs.
					clearedObjectBits[i] |= 1 << j;
				}
			}
			progressRecord[off++] = clearedObjectBits[i];
		}
		int outputIndex = 0;
		for (int i = 0; i < walls.length; i++) {
			if (walls[i].type == 29) {
				wallStates[outputIndex++] = (byte) walls[i].attrs[19];
			}
		}
		for (int i = 0; i < wallStates.length; i++) {
			progressRecord[off++] = wallStates[i];
		}
		for (int i = 0; i < 15; i++) {
			progressRecord[off++] = collectedCounts[i];
			off = writeShort(progressRecord, off, firstItemIndex[i]);
		}
		for (int i = 0; i < 11; i++) {
			progressRecord[off++] = statBytes[i];
		}
		// Nothing reaches the record store unless saveEnabled is set. Otherwise the buffers only
		// live in memory.
		if (saveEnabled) {
			writeRecord(2, progressRecord);
			// Marks that a progress record now exists; saveRecords stores this as byte 0 and
			// hasSavedProgress tests it.
			progressSaved = 1;
		}
		saveRecords();
		saveDoneFlags();
		saveStats(reset);
	}

	private static void clearObjectStates() {
		for (int i = 0; i < clearedObjectBits.length; i++) {
			clearedObjectBits[i] = 0;
		}
		for (int i = 0; i < wallStates.length; i++) {
			wallStates[i] = 0;
		}
	}

	private static void loadStats() {
		if (saveEnabled) {
			statsRecord = readRecord(5);
		}
		// A stats record shorter than 131 bytes, or none at all, is replaced with fresh defaults
		// by saveStats(true). The 131 bytes are 30 shorts (60), 5 bytes (65), points (67), 30 grid
		// shorts (127) and 2 player shorts (131).
		if (statsRecord != null && statsRecord.length >= 131) {
			int off = 0;
			for (int i = 0; i < skillBits.length; i++) {
				// Only the low 16 bits of each skillBits mask survive a save, so unlockSkill bit
				// offsets at or above 16 are lost on reload.
				skillBits[i] = readShort(statsRecord, off);
				off += 2;
			}
			primarySkillCount = statsRecord[off++] & 255;
			secondarySkillCount = statsRecord[off++] & 255;
			bonusSkillCount = statsRecord[off++] & 255;
			Actor.heroType = statsRecord[off++];
			Actor.subType = statsRecord[off++];
			if (optionFlags[4] != 2) {
				Actor.points = readShort(statsRecord, off);
			} else {
				Actor.resetPoints();
			}
			if (optionFlags[6] == 2) {
				primarySkillCount = 15;
				secondarySkillCount = 15;
				Actor.unlock(8);
				Actor.unlock(7);
				Actor.unlock(9);
				Actor.refreshUnlocks();
			}
			// The points short is skipped even when optionFlags[4] == 2 discards it, so later
			// offsets stay aligned.
			off += 2;
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 6; j++) {
					upgradeGrid[i][j] = readShort(statsRecord, off);
					off += 2;
				}
			}
			// Without a player, the last four bytes are left unread.
			if (player == null) {
				return;
			}
			player.attrs[16] = readShort(statsRecord, off) << 14;
			off += 2;
			if (optionFlags[5] != 2) {
				player.attrs[20] = readShort(statsRecord, off);
				return;
			}
			player.attrs[20] = 99;
		} else {
			saveStats(true);
		}
	}

	private static void saveStats(boolean reset) {
		if (reset || statsRecord == null) {
			statsRecord = new byte[131];
		}
		int off = 0;
		for (int i = 0; i < skillBits.length; i++) {
			off = writeShort(statsRecord, off, (short) skillBits[i]);
		}
		statsRecord[off++] = (byte) primarySkillCount;
		statsRecord[off++] = (byte) secondarySkillCount;
		statsRecord[off++] = (byte) bonusSkillCount;
		statsRecord[off++] = Actor.heroType;
		statsRecord[off++] = Actor.subType;
		off = writeShort(statsRecord, off, Actor.points);
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 6; j++) {
				off = writeShort(statsRecord, off, upgradeGrid[i][j]);
			}
		}
		if (player != null) {
			off = writeShort(statsRecord, off, (short) (player.attrs[16] >> 14));
			writeShort(statsRecord, off, (short) player.attrs[20]);
		}
		if (saveEnabled) {
			writeRecord(5, statsRecord);
		}
	}

	static boolean hasCharge() {
		if (player.attrs[14] > 0) {
			return true;
		}
		return false;
	}

	private static void resetActionFlags() {
		autoAim = false;
		dirty = false;
	}

	private static int facingFrame(int frame) {
		// Unlisted key states leave frame unchanged.
		switch (Actor.facing) {
			case 1032:
				return frame + 2;
			case 4112:
				return frame + 3;
			case 16388:
				return frame + 1;
			default:
				return frame;
		}
	}

	static void fireWeapon(Actor actor, int weapon) {
		// Only slots 0 to 4 pass the mask. The actor needs more than 163840 (10 << 14) in
		// attrs[15].
		if ((0x1f & (1 << weapon)) != 0 && !autoAim && !dirty && actor.attrs[15] > 163840) {
			chargeState = 1;
			// updateFrame grows the charge (attrs[14]) while chargeMode is 1; dischargeWeapon ends it.
			chargeMode = 1;
			switch (weapon) {
				case 0: {
					Actor.playAction(11, 0, actor);
					Sprite2 effect = panels[25];
					byte spriteIndex = weaponSpriteIndex[0];
					int frame = facingFrame(4);
					effect.setSprite(sprites[spriteIndex]);
					effect.x = actor.sprite.x;
					effect.y = actor.sprite.y;
					effect.restartAnimation(frame);
					shiftPointBack(effect, 0, true, null);
					break;
				}
				case 2:
					Actor.playAction(11, 0, actor);
					break;
				case 3:
					Actor.playAction(11, 0, actor);
					// -1 lets the first tick of action 3 fire its effect as soon as chargeLevel
					// exceeds 5.
					lastChargeEffect = -1;
					break;
				default:
					break;
			}
			// Saved here and written back into attrs[14] by cancelCharge.
			savedCharge = actor.attrs[14];
			playSound(20);
		}
	}

	static int adjustOffset(int offset, int range, int variant) {
		switch (range) {
			case 0:
			case 2:
				if (variant == 0) {
					offset += 118;
				} else if (variant == 1) {
					offset += 122;
				}
				break;
			case 3:
				if (variant == 0) {
					offset += 256;
				} else if (variant == 1) {
					offset += 260;
				}
				// For range == 3 the net shift is +110 or +114; any other variant gives offset - 146.
				offset -= 146;
				break;
			default:
				break;
		}
		return offset;
	}

	static void cancelCharge(Actor actor) {
		chargeState = 0;
		actor.attrs[14] = savedCharge;
	}

	static void chargeWeapon(Actor actor, int weapon, int step) {
		switch (weapon) {
			case 0: {
				panels[25].reset();
				panels[25].x = player.sprite.x;
				panels[25].y = player.sprite.y;
				shiftPointBack(panels[25], 0, true, null);
				switch (step) {
					case 0:
						if (panels[25].isFinished()) {
							panels[25].restartAnimation(facingFrame(8));
						}
						break;
					default:
						break;
				}
				refreshView();
				break;
			}
			case 2:
				refreshView();
				break;
			case 3:
				chargeLevel = (actor.attrs[14] >> 14) / 3;
				// The effect repeats each time chargeLevel runs 6 or more ahead of the last
				// trigger.
				if (lastChargeEffect < chargeLevel - 6) {
					Actor.addEffect(actor, 6);
					lastChargeEffect = chargeLevel;
				}
				refreshView();
				break;
			default:
				break;
		}
		switch (step) {
			case 0:
				if (actor.sprite.isFinished()) {
					Actor.setStep(1, actor);
				}
				break;
			default:
				break;
		}
		if ((keyState & 64) == 0 || player.attrs[14] == player.attrs[15]) {
			autoAim = true;
			chargeState = 0;
			Actor.setAnimation(0, actor);
			if (weapon == 3) {
				int width = actor.attrs[14] >> 14;
				int upgradeLevel = getUpgradeLevel(3);
				int divisor = 3;
				if (upgradeLevel > 0) {
					// Level 1 keeps divisor 3, levels 2–3 give 2, and level 4 or more is clamped
					// to 1.
					divisor = 3 - (upgradeLevel >> 1);
					if (divisor < 1) {
						divisor = 1;
					}
				}
				chargeLevel = width / divisor;
				Actor.setAnimation(18, actor);
			}
		}
		if (mountMode == 2 && canMove(actor, Actor.hitOffsetX, Actor.hitOffsetY, Actor.hitWidth, Actor.hitHeight, Actor.solidMask)) {
			cancelCharge(actor);
			Actor.setMode(actor, 0);
		}
	}

   private static int[] stateTable;
   private static boolean redrawPending;
   private static int[] flowState;
   private static int battleFlag;
   private static int attackPrompt;
   private static int gameOverFlag;
   private static Actor attackTarget;
   private static int repeatCount;
   private static short[] defFields;
   private static short[] defOffsets;
   static short[][][] animFrames3;
   static short[][] imageRowsC;
   private static short[][] fogMap;
   private static int[] rowPixels;
   static int[] scaledPixels;
   private static int clipCount;
   private static boolean[] trackActive;

   static void dischargeWeapon(Actor unit, int weapon, int step) {
      if(autoAim) {
         if(hasCharge()) {
            chargeMode = 0;
            refreshView();
            int s = Actor.getObjectTile(keyState & '\uf79e');
            switch(weapon) {
            case 0:
               if(step == 0 && (dirty || s != 0)) {
                  if(dirty) {
                     showMessage(Actor.homeSlot);
                  } else {
                     showMessage(s);
                  }

                  dirty = false;
                  Actor.inhibitMovement(18, unit);
               }
               break;
            case 1:
            default:
               break;
            case 2:
               if(step == 0) {
                  if(attackTarget == null) {
                     // The first tap only selects a target; a later tap attacks it once the wait
                     // has passed.
                     attackTarget = Actor.findTarget(unit, enemyShots, enemyShotCount);
                     if(attackTarget != null) {
                        touchSlot(targetSlot);
                     }
                     break;
                  }

                  if(Actor.canAttack(unit, attackTarget)) {
                     // Each point of decorationValue(2) cuts the wait by a tenth. For example, 30
                     // with a value of 3 becomes 21. A value of 10 or more brings it to zero or
                     // below.
                     int attackWait = animFrames3[Actor.zone][6][7];
                     int waitCut;
                     if((waitCut = decorationValue(2)) > 0) {
                        attackWait -= attackWait * waitCut / 10;
                     }

                     // the target stays selected until enough time has passed
                     if(slotAge(targetSlot) <= attackWait) {
                        break;
                     }

                     Actor.performAction(16, attackTarget);
                  }

                  // The selection is dropped after an attack, or when the target cannot be
                  // attacked.
                  attackTarget = null;
               }
            }

            // The selection stays unless camera mode is 2 and the unit is inside the target area.
            // If the count grid is not ready, control goes straight to clearing.
            if(mountMode != 2 || !isInArea(unit, Actor.targetX, Actor.targetY, Actor.targetWidth, Actor.targetHeight, Actor.targetFlags)) {
               return;
            }
         }

         resetActionFlags();
         attackTarget = null;
         Actor.resetSprite(unit.sprite);
      }
   }

   /**
    * Range 1 and unlisted ranges return cost unchanged. Range 3 always subtracts 146, so the net
    * change is +110 for variant 0, +114 for variant 1 and -146 otherwise.
    */
   static int adjustCost(int cost, int range, int variant) {
      switch(range) {
      case 0:
         cost += 110;
         break;
      case 2:
         cost += 110;
         break;
      case 3:
         switch(variant) {
         case 0:
            cost += 256;
            break;
         case 1:
            cost += 260;
         }

         cost -= 146;
      }

      return cost;
   }

   static void handleSelect(Actor unit, int type, int param) {
      refreshView();
      switch(type) {
      case 0:
         if(hasCharge()) {
            boolean handled = false;
            if(mountMode == 0) {
               if(Actor.hasPendingEvent(unit)) {
                  Actor.showSlot(unit, Actor.homeSlot, 96, 64);
                  handled = true;
                  dirty = true;
               }
            } else if(Actor.hasPendingShop(unit)) {
               Actor.showShop(unit, 96, 64);
               handled = true;
               dirty = true;
               notifyEvent(15);
            }

            if(!handled) {
               Actor.selectTarget(unit, enemyShots, enemyShotCount, 6);
               if(Actor.autoSelect && param == 0) {
                  Actor.inhibitMovement(0, unit);
                  break;
               }

               if(param != 0) {
                  showMessage(param);
                  Actor.resetSprite(unit.sprite);
               }
            }
            break;
         }

         resetActionFlags();
         attackTarget = null;
         Actor.inhibitMovement(3, unit);
         break;
      case 3:
         // Integer part of the 14-bit fixed-point value. A step is only taken while it is below
         // three times repeatCount, and an effect plays on every third count.
         int charge = unit.attrs[14] >> 14;
         if(hasCharge()) {
            if(charge < repeatCount * 3) {
               if(repeatCount % 3 == 0) {
                  Actor.playEffect(unit, 6);
               }

               Actor.selectTarget(unit, enemyShots, enemyShotCount, 6);
               --repeatCount;
               touchSlot(targetSlot);
            }
            break;
         }

         resetActionFlags();
         attackTarget = null;
         Actor.inhibitMovement(0, unit);
         break;
      default:
         break;
      }

      // In mode 2, once no slot or shop is pending, reaching the target area resets the selection
      // and the mode.
      if(mountMode == 2 && !dirty && isInArea(unit, Actor.targetX, Actor.targetY, Actor.targetWidth, Actor.targetHeight, Actor.targetFlags)) {
         resetSelection(unit);
         Actor.setMode(unit, 0);
      }
   }

   static void paintUnitPanel(Graphics g, Actor unit, int index) {
      switch(index) {
      case 0:
         // Panel 10 copies the unit's position on every call; only index 0 draws anything.
         panels[10].x = unit.sprite.x;
         panels[10].y = unit.sprite.y;
         panels[10].draw(g);
      default:
      }
   }

   /**
    * Returns offset unchanged unless a listed (range, variant) pair matches. In that case the
    * result comes from base, not offset.
    */
   static int adjustOffset(int offset, int base, int variant, int range) {
      int result = offset;
      switch(range) {
      case 0:
         switch(variant) {
         case 0:
            result = base + 114;
            break;
         case 2:
            result = base + 110;
         }
         break;
      case 2:
         if(variant == 0) {
            result = base + 126;
         }
         break;
      case 3:
         if(variant == 0) {
            result = base + 260;
         }
      }

      return result;
   }

   private static void showMessage(int index) {
      Actor.clearAll();
      Actor.setStyle(index);
      Actor.setSpeed(2621440);
   }

   static void resetSelection(Actor actor) {
      resetActionFlags();
      attackTarget = null;
      chargeMode = 0;
      // attrs[15] must be reduced by the old attrs[14] before attrs[14] is overwritten.
      actor.attrs[15] -= actor.attrs[14];
      actor.attrs[14] = savedCharge;
   }

   static int defField(int def, int field) {
      // Masking with 0xFFFF reads the shorts as unsigned, so offsets above 32767 work. defFieldSigned
      // keeps the sign of the stored value.
      int start = defOffsets[def] & '\uffff';
      return defFields[start + field] & '\uffff';
   }

   static int defFieldSigned(int def, int field) {
      int start = defOffsets[def] & '\uffff';
      return defFields[start + field];
   }

   private static short fogValue(int row, int column) {
      return fogMap[row][column];
   }

   private static void latchScrollRequest() {
      // Moves this frame's request flag into slot 10 and clears slot 9. requestScroll checks slot
      // 10, so back-to-back requests between latches start only one scroll.
      scrollState[10] = scrollState[9];
      scrollState[9] = 0;
   }

   static void requestScroll(int kind, int mode, int worldX, int worldY, int width, int height) {
      scrollState[9] = 1;
      // a new scroll only starts when none was requested in the previous frame
      if(scrollState[10] == 0) {
         scrollState[11] = kind;
         if(kind == 0) {
            scrollState[1] = worldY;
            scrollState[2] = height;
            if(mode == 0) {
               computeScrollOrigin(kind, 3, worldY, height, false);
               short rowOffset = imageRowsC[Actor.zone][1];
               // scrollState[0] holds a fixed-point y, so it is shifted down before the row
               // offset is added.
               int top = (scrollState[0] >> 14) + rowOffset - 134;
               scrollState[2] = 268 - (worldY - top);
            }

            // 1638400 is 100 and 819200 is 50 in 14-bit fixed point. 3768320 * 217 / 1000 =
            // 817725, so this is 2456125, which is about 149.9 and gives an integer zoom of 149.
            scrollState[5] = 1638400 + 3768320 * 217 / 1000;
            scrollState[3] = 819200;
            scrollState[6] = scrollState[5];
            return;
         }

         if(kind == 1) {
            scrollState[1] = worldY;
            scrollState[2] = height;
            scrollState[3] = 1638400;
            prepareScrollBuffer(worldX, worldY, width, height);
         }
      }
   }

   static void beginCameraMode(int mode, int rowOffset, int[] params) {
      computeScrollOrigin(params[4], mode, params[12], params[14], true);
      scrollState[11] = params[4];
      if(params[4] == 0) {
         scrollState[8] = cameraPosX;
         scrollState[1] = params[12];
         if(mountMode == 0) {
            scrollState[2] = params[14];
            if(params[5] == 0) {
               scrollState[2] = 268 - (params[12] - (cameraPosY >> 14));
            }
         }

         initPlayers();
         drawLayers(scrollGraphics, mapLayers, sprites, 0, cameraPosX >> 14, scrollState[1], 0, 0, 480, 134);
         scrollState[5] = 1638400 + 3768320 * 217 / 1000;
         // Mode 1 starts both scale and zoom at 100. Other modes start the scale at 50 and the
         // zoom at its target.
         if(mode == 1) {
            scrollState[3] = 1638400;
            scrollState[6] = 1638400;
         } else {
            scrollState[3] = 819200;
            scrollState[6] = scrollState[5];
         }

         int zoom = scrollState[5] >> 14;
         // Per-step zoom change in 14-bit fixed point. With zoom 149 this is (49 << 14) / 434 =
         // 1849.
         scrollState[7] = (zoom - 100 << 14) / 434;
         cinematicPhase = 0;
         scrollState[4] = params[5];
      } else if(mode == 3) {
         setTransition(4);
         cinematicPhase = 2;
      } else {
         prepareScrollBuffer(params[11], params[12], params[13], params[14]);
         int rowY = tileToWorldY(worldToTileY(rowOffset + params[3]) + 1);
         int viewY = Actor.viewOffset(0) >> 14;
         startMoveTo((player.sprite.x >> 14) + 1, rowY - viewY, 300);
         cinematicPhase = 3;
         scrollState[1] = params[12];
         scrollState[3] = 0;
         scrollState[2] = params[14];
      }

      Actor.stopAll();
      // The mode is stored before setState, so state handling already sees the new mode.
      mountMode = mode;
      setState(gameState, 4);
   }

   private static void computeScrollOrigin(int kind, int mode, int y, int height, boolean animate) {
      if(kind == 0) {
         if(mode == 1) {
            int column = toTileColumn(player.sprite.x >> 14);
            int row;
            // search upwards for the first flagged tile
            for(row = toTileRow(player.sprite.y >> 14); row >= 0 && !testFlag(column, row, 1690); --row) {
            }

            int rowY = tileToWorldY(row);
            int shift = player.attrs[9] << 4;
            // Addition binds tighter than the shift, so the sum is converted to fixed point, not
            // just the shift term. The same holds for the other "a + b << 14" lines here.
            scrollState[0] = rowY + shift << 14;
            if(animate) {
               Actor.setAnimation(player, 0, -1);
            }
         } else {
            int half = (player.attrs[7] << 4) >> 1;
            scrollState[0] = y + half + 1 << 14;
            if(animate) {
               Actor.setAnimation(player, 13, -1);
            }
         }
      } else {
         if(mode == 1) {
            scrollState[0] = y + height << 14;
            return;
         }

         int shift = player.attrs[9] << 4;
         scrollState[0] = y + height + shift << 14;
         if(animate) {
            Actor.setAnimation(player, 0, -1);
         }
      }
   }

   static void resetCameraMode() {
      mountMode = 2;
      Actor.inputState = 0;
      setTransition(4);
      setState(gameState, 0);
   }

   private static void paintZoomScroll(Graphics g) {
      // positions are fixed point with 14 fraction bits
      int y = scrollState[1] - (cameraPosY >> 14) << 14;
      // The back buffer is only redrawn when the horizontal camera position changes.
      if(cameraPosX != scrollState[8]) {
         scrollState[8] = cameraPosX;
         initPlayers();
         drawLayers(scrollGraphics, mapLayers, sprites, 0, cameraPosX >> 14, scrollState[1], 0, 0, 480, 134);
      }

      int scale = scrollState[3] >> 14;
      int zoom = scrollState[6] >> 14;
      int width = zoom * 240 / 100;
      int scaledH = scrollState[2] * scale / 100;
      int widthStep = 0;
      int yStart = 0;
      int margin = width - 240 >> 1;
      int yStep = 0;
      // With zero height or zero scale the steps stay 0, which avoids a division by zero.
      if(scaledH > 0) {
         widthStep = (width - 240 << 14) / scaledH;
         yStep = (margin << 14) / scaledH;
      }

      int dstW = 240 << 14;
      int rest = 0;

      for(int row = 0; row < scrollState[2]; row += 16) {
         int rows = 16;
         if(row + 16 > scrollState[2]) {
            rows = scrollState[2] - row;
         }

         scrollBuffer.getRGB(rowPixels, 0, 240, 0, row, 240, rows);

         // The fractional part of the output row count is carried to the next strip so rounding
         // does not drift. With scale 133, a 16-row strip gives 21.28 rows: 21 are drawn and 0.28
         // carries over.
         int total = rest + (rows * scale << 14) / 100;
         int outRows = total >> 14;
         rest = total - (outRows << 14);
         if(outRows > 0) {
            dstW = scaleRows(rowPixels, 240, rows, scaledPixels, dstW, outRows, widthStep, yStart, yStep);
            yStart += yStep * outRows;
            g.drawRGB(scaledPixels, 0, dstW >> 14, 0, y >> 14, dstW >> 14, outRows, false);
            y += outRows << 14;
         }

         // Stops once output passes the bottom of the 268-pixel screen.
         if(y >> 14 > 268) {
            return;
         }
      }

      if(scrollState[4] == 1) {
         int fullW = zoom * 240 / 100 << 14;

         // When scrollState[4] is 1, rows below the zoomed region are drawn at the full zoom,
         // centred horizontally.
         for(int row = scrollState[2]; row < 134; row += 16) {
            int rows = 16;
            if(row + 16 > 134) {
               rows = 134 - row;
            }

            scrollBuffer.getRGB(rowPixels, 0, 240, 0, row, 240, rows);
            int outRows = rows * zoom / 100;
            scaleRows(rowPixels, 240, rows, scaledPixels, fullW, outRows, 0, (fullW >> 14) - 240 >> 1 << 14, 0);
            g.drawRGB(scaledPixels, 0, fullW >> 14, 0, y >> 14, fullW >> 14, outRows, false);
            if((y += outRows << 14) >> 14 > 268) {
               return;
            }
         }
      }
   }

   private static int scrollPercent() {
      int currentScale = scrollState[3] >> 14;
      // For kind 0 the scale is mapped back to a percentage: scale 50 gives 100, 75 gives 50 and
      // 100 gives 0. Other kinds return the scale as is.
      return scrollState[11] == 0?(100 - currentScale) * 100 / 50:currentScale;
   }

   /**
    * Nearest-neighbour scaler. dstBase is the row width in 14-bit fixed point and grows by xStart
    * after every output row, so the output is a trapezoid. Columns are sized from the width after
    * the last row, and dst uses that column count as its row stride. The return value is the width
    * reached after dstH rows, so the next call continues from it.
    */
   private static int scaleRows(int[] src, int srcW, int srcH, int[] dst, int dstBase, int dstH, int xStart, int yStart, int ystep) {
      int dw = dstBase + dstH * xStart >> 14;
      int startBase = dstBase;

      for(int x = 0; x < dw; ++x) {
         dstBase = startBase;
         int ix = startBase >> 14;
         int yPos = yStart;
         int iy = yStart >> 14;

         for(int y = 0; y < dstH; ++y) {
            int si = y * srcH / dstH * 240 + (x + iy) * 240 / ix;
            if(si >= 0 && si < src.length && x + iy >= 0 && x + iy < src.length) {
               dst[y * dw + x] = src[si];
            } else {
               // A sample that falls outside src becomes opaque black (0xFF000000) rather than
               // throwing.
               dst[y * dw + x] = -16777216;
            }

            ix = (dstBase += xStart) >> 14;
            iy = (yPos += ystep) >> 14;
         }
      }

      return dstBase;
   }

   private static void prepareScrollBuffer(int worldX, int worldY, int width, int height) {
      scrollState[8] = cameraPosX;
      // Centres a strip of the given width inside the 480-pixel buffer. With width 200 and worldX
      // 100, clipL is -40: 40 black columns are filled and tiles are drawn from x 40 over 440
      // columns.
      int clipL = worldX - (480 - width >> 1);
      int clipT = worldY;
      int clipW = 480;
      int clipH = height;
      // Taller strips keep only their bottom 134 rows.
      if(height > 134) {
         clipH = 134;
         clipT = worldY + (height - 134);
      }

      // Map width in pixels, taking each entry of the first layer as a 16-pixel tile.
      int mapPixelW = mapLayers[0].length << 4;
      int dstX = 0;
      if(clipL < 0) {
         scrollGraphics.setColor(0);
         scrollGraphics.fillRect(0, 0, -clipL, clipH);
         clipW = clipL + 480;
         dstX = -clipL;
         clipL = 0;
      } else if(clipL + 480 > mapPixelW) {
         scrollGraphics.setColor(0);
         scrollGraphics.fillRect(mapPixelW - clipL, 0, clipL + 480 - mapPixelW, clipH);
         clipW = 480 - (clipL + 480 - mapPixelW);
      }

      initPlayers();
      drawLayers(scrollGraphics, mapLayers, sprites, 0, clipL, clipT, dstX, 0, clipW, clipH);
      scrollState[12] = 480 - width >> 1;
      // Visible width is clamped to the 480-pixel buffer.
      scrollState[13] = width > 480?480:width;
      scrollState[14] = clipH;
      scrollState[15] = worldX;
      scrollState[16] = width;
   }

   private static void paintPerspectiveScroll(Graphics g) {
      int scale = scrollState[3] >> 14;
      int viewX = cameraPosX >> 14;
      int viewY = cameraPosY >> 14;
      int left = scrollState[12];
      int visibleW = scrollState[13];
      // Screen columns left or right of the strip are filled with the tiled background, clipped to
      // the uncovered part.
      if(viewX > scrollState[15]) {
         left += viewX - scrollState[15];
         visibleW -= viewX - scrollState[15];
      } else {
         if(viewY < scrollState[1]) {
            g.setClip(0, 0, 240, scrollState[1] + scrollState[2] - viewY);
         } else {
            g.setClip(0, 0, scrollState[15] - viewX, scrollState[1] + scrollState[2] - viewY);
         }

         drawTiledBackground(g, viewX, viewY, 0, 0);
      }

      if(viewX + 240 < scrollState[15] + scrollState[16]) {
         visibleW -= scrollState[15] + scrollState[16] - (viewX + 240);
      } else {
         if(viewY < scrollState[1]) {
            g.setClip(0, 0, 240, scrollState[1] + scrollState[2] - viewY);
         } else {
            int right = scrollState[15] + scrollState[16];
            g.setClip(right - viewX, 0, viewX + 240 - right, scrollState[1] + scrollState[2] - viewY);
         }

         drawTiledBackground(g, viewX, viewY, 0, 0);
      }

      g.setClip(0, 0, 240, 268);
      int topW = visibleW;
      // The bottom edge is narrower by scale percent of half the top width. With width 200 and
      // scale 50 this gives 150.
      int bottomW = visibleW - scale * (topW >> 1) / 100;
      int dstX = scrollState[15] + (left - scrollState[12]) - viewX;
      int dstY = scrollState[1] - (cameraPosY >> 14) + scrollState[2];
      int rowsTotal = scrollState[2];
      int widthStep = 0;
      int offsetStep = 0;
      if(rowsTotal > 0) {
         widthStep = (bottomW - topW << 14) / rowsTotal;
         offsetStep = (bottomW - topW >> 1 << 14) / rowsTotal;
      }

      int curW = topW << 14;
      int curOffset = 0;
      // The deltas are negated because strips are walked from the bottom up.
      int widthDelta = -widthStep;
      int offsetDelta = -offsetStep;

      // strips are drawn from the bottom up, narrowing towards the top
      for(int row = scrollState[14] - 1 >> 4 << 4; row >= 0; row -= 16) {
         if(row < 0) {
            row = 0;
         }

         int rows = 16;
         if(row + 16 > scrollState[14]) {
            rows = scrollState[14] - row;
         }

         scrollBuffer.getRGB(rowPixels, 0, 480, 0, row, 480, rows);

         if(rows > 0) {
            int offsetEnd = curOffset - offsetDelta * rows;
            int widthEnd = curW - widthDelta * rows;

            for(int x = 0; x < topW; ++x) {
               int wPos = widthEnd;
               int iw = widthEnd >> 14;
               int oPos = offsetEnd;
               int io = offsetEnd >> 14;

               for(int y = 0; y < rows; ++y) {
                  int si = y * 480 + (x + io) * topW / iw + left;
                  if(si >= 0 && si < rowPixels.length) {
                     scaledPixels[y * topW + x] = rowPixels[si];
                  } else {
                     scaledPixels[y * topW + x] = -16777216;
                  }

                  iw = (wPos += widthDelta) >> 14;
                  io = (oPos += offsetDelta) >> 14;
               }
            }

            dstY -= rows;

            // A strip whose drawRGB throws is skipped and the remaining strips are still drawn.
            try {
               g.drawRGB(scaledPixels, 0, topW, dstX, dstY, topW, rows, false);
            } catch (Exception e) {
               ;
            }

            curOffset = offsetEnd;
            curW = widthEnd;
         }

         // Stops once drawing has moved above the top of the screen.
         if(dstY < 0) {
            return;
         }
      }
   }

   static void updateScrollScale(Actor unit) {
      int percent;
      // Outside the zoom phase, modes 0 and 1 use 0 percent and other camera modes use 100.
      if(gameState == 7 && subMode == 4 && cinematicPhase == 0) {
         percent = scrollPercent();
      } else if(mountMode != 0 && mountMode != 1) {
         percent = 100;
      } else {
         percent = 0;
      }

      applySpriteScale(unit.sprite, percent);
   }

   static void setWaypoint(int index, int x, int y, int[] frames) {
      // An index outside waypoints is ignored. Frames fill slots from 2 on, and slot 6 is written
      // last, so a fifth frame is replaced by -1.
      if(index < waypoints.length) {
         waypoints[index][0] = (short)x;
         waypoints[index][1] = (short)y;

         for(int i = 0; i < frames.length; ++i) {
            waypoints[index][2 + i] = (short)frames[i];
         }

         waypoints[index][6] = -1;
      }
   }

   static int getWaypointValue(int i, int off) {
      return waypoints[i][off];
   }

   static void setWaypointValue(int i, int off, int v) {
      waypoints[i][off] = (short)v;
   }

   static void fillBackground(int color) {
      backGraphics.setColor(color);
      backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
   }

   private static void paintBackBuffer(Graphics g) {
      g.setClip(0, 0, 240, 268);
      g.drawImage(backBuffer, 0, 0, 0);
   }

   private static void resetBackClip() {
      backGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
   }

   private static void resetClipStack() {
      // Capacity is 20 packed clip rectangles. Each reset allocates a new array.
      clipStack = new long[20];
      clipCount = 0;
   }

   private static void restoreClipStack(Graphics g) {
      if(clipCount > 0) {
         for(int i = 0; i < clipCount; ++i) {
            // each entry packs x, y, width and height in 16 bits apiece
            g.setClip((short)clipStack[i], (short)(clipStack[i] >>> 16), (short)(clipStack[i] >>> 32 & 65535L), (short)(clipStack[i] >>> 48 & 65535L));
            paintBackBuffer(g);
         }

         clipCount = 0;
         g.setClip(0, 0, 240, 268);
      }
   }

    // trackFlags flags per track:
    //   0x01 = move the object between keyframes
    //   0x02 = restart the track when it ends
    //   0x04 = updateTracks skips the track unless 0x08 is set too

    private static int lastReset;
    private static int lastSync;

    private static byte[] trackData;

    private static int groupCount;

    private static short[] groupIds;
    private static Sprite[] trackSprites;

    private static int liveObjectCount;
    private static Actor[] liveObjects;

    private static int trackCount;
    /**
     * Per track, the offset in trackData of the track's first byte. Together with trackLengths it
     * bounds the track's data.
     */
    private static short[] trackStarts;

    /**
     * Per track, its length in bytes. advanceTrack compares the read position with start plus
     * length to find the last step.
     */
    private static short[] trackLengths;

    /**
     * Per track, the time already consumed, in the same units as keyTime in advanceTrack.
     */
    private static int[] trackTimes;
    private static byte[] trackTypes;
    private static int[] trackFlags;

    /**
     * Per track, its object's index in liveObjects, or -1 when the id was not queued.
     * advanceTrack does nothing for -1.
     */
    private static int[] trackObjects;
    /**
     * Per track, the offset of the next step to run. -1 means the track has finished or was never
     * started.
     */
    private static int[] trackStepPos;
    /**
     * Per-tick x and y velocity toward the next keyframe, in the 14-bit fixed point used for
     * positions.
     */
    private static int[] trackVelX;
    private static int[] trackVelY;
    private static int loadScriptPos;
    private static int progressBase;
    private static int progressMax;
    private static boolean loadBarVisible;
    private static boolean loadPromptShown;
    private static int[][] loadScript;

    /**
     * Null arrays are allowed and queue nothing.
     */
    private static void queueAll(Actor[] actors) {
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                queueObject(actors[i]);
            }
        }
    }

    /**
     * Order sets each object's index in liveObjects, and startTrack takes the first object whose
     * id matches. Enemies, items and type-5 actors are queued only when their params flag is 1, and the
     * player always goes last.
     */
    private static void collectVisible() {
        queueAll(pickupSprites);
        queueAll(cornerElements);

        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].attrs[6] == 1) queueObject(enemies[i]);
        }
        for (int i = 0; i < itemSprites.length; i++) {
            if (itemSprites[i].attrs[13] == 1) queueObject(itemSprites[i]);
        }
        for (int i = 0; i < type5Actors.length; i++) {
            if (type5Actors[i].attrs[10] == 1) queueObject(type5Actors[i]);
        }
        queueObject(player);
    }

    /**
     * Null actors are ignored. Once liveObjects is full, further actors are dropped without
     * notice.
     */
    private static void queueObject(Actor actor) {
        if (actor != null && liveObjectCount < liveObjects.length) {
            liveObjects[liveObjectCount++] = actor;
        }
    }

    /**
     * Nulls the used entries so dropped actors are not still referenced.
     */
    private static void clearQueue() {
        for (int i = 0; i < liveObjectCount; i++) {
            liveObjects[i] = null;
        }
        liveObjectCount = 0;
    }

    /**
     * Layout: a group count byte, then per group a short id and a track count byte. Then per track
     * come a type byte and a flags byte, a short object id only for types 2 and 3, and a short
     * step count. Each step has a short key time, an op count byte and that many ops.
     */
    private static void loadTracks(byte[] data) {
        if (data == null) return;

        trackData = data;
        // offsets are kept as shorts, like the trackStarts table
        short idx = 0;

        // Each group header takes 3 bytes: a 2-byte id and a 1-byte track count.
        groupIds = new short[groupCount = trackData[idx++]];
        groupTrackCounts = new byte[groupCount];

        trackCount = 0;
        for (int i = 0; i < groupCount; i++) {
            groupIds[i] = readShort(trackData, idx);
            idx += 2;
            groupTrackCounts[i] = trackData[idx++];
            trackCount += groupTrackCounts[i];
        }

        trackStarts = new short[trackCount];
        trackActive = new boolean[trackCount];
        trackLengths = new short[trackCount];
        trackTimes = new int[trackCount];
        trackTypes = new byte[trackCount];
        trackFlags = new int[trackCount];
        trackObjects = new int[trackCount];
        trackStepPos = new int[trackCount];
        trackVelX = new int[trackCount];
        trackVelY = new int[trackCount];
        for (int i = 0; i < trackCount; i++) {
            // Every payload size below must match the switch in advanceTrack, or reading runs out
            // of step. An opcode not listed here is taken to have no payload.
            trackStarts[i] = idx;

            trackTypes[i] = trackData[idx++];
            trackFlags[i] = trackData[idx++];
            if (trackTypes[i] == 2 || trackTypes[i] == 3) {
                idx += 2;
            }

            int steps = readShort(trackData, idx);
            idx += 2;
            for (int step = 0; step < steps; step++) {
                idx += 2;
                int opCount = trackData[idx++];
                for (int op = 0; op < opCount; op++) {
                    byte opcode = trackData[idx++];
                    switch (opcode) {
                        case 0x0B:
                            idx += 4;
                            break;
                        case 0x0C:
                            idx += 4;
                            break;
                        case 0x0D:
                            idx += 5;
                            break;
                        case 0x15:
                            idx += 4;
                            break;
                        case 0x16:
                            idx += 2;
                            break;
                        case 0x17:
                            idx += 4;
                            break;
                        case 0x18:
                            idx += 4;
                            break;
                        case 0x1F:
                            idx += 4;
                            break;
                        case 0x20:
                            idx += 2;
                            break;
                        case 0x22:
                            idx += 4;
                            break;
                        case 0x23:
                            idx += 6;
                            break;
                        case 0x24:
                            idx += 8;
                            break;
                        case 0x25: {
                            // The id is rewritten in place in the caller's array, so loading the
                            // same array twice would map it twice.
                            short actionId = readShort(data, idx);
                            writeShort(data, idx, (short) lookupMapped(idMaps[1], actionId));
                            idx += 2;
                            break;
                        }
                        case 0x26:
                            idx += 4;
                            break;
                        case 0x27:
                            idx += 6;
                            break;
                        case 0x29:
                            idx += 4;
                            break;
                        case 0x2A:
                            idx += 1;
                            break;
                        case 0x2B:
                            idx += 4;
                            break;
                        case 0x2C:
                            idx += 4;
                            break;
                    }
                }
            }

            // The track's byte length, e.g. start 40 and end 75 give 35.
            trackLengths[i] = (short) (idx - trackStarts[i]);
        }
    }

    private static void startTrack(int trackIndex, boolean repeat) {
        // Out-of-range indexes, including -1 from findTrackGroup, are ignored.
        if (trackIndex >= trackCount || trackIndex <= -1) return;

        resetTrack(trackIndex);
        trackActive[trackIndex] = true;

        // Skips the type and flags bytes.
        int idx = trackStarts[trackIndex] + 2;
        switch (trackTypes[trackIndex]) {
            case 0:
                break;
            case 2: {
                int oid = readShort(trackData, idx);
                idx += 2;
                // find the queued object with this id
                int found = -1;
                for (int i = 0; i < liveObjectCount; i++) {
                    if (liveObjects[i] != null && liveObjects[i].id == oid) {
                        found = i;
                        break;
                    }
                }
                if (found == -1) {
                    new StringBuffer()
                            .append("WARNING: ObjLayerId ")
                            .append(oid)
                            .append(" isn't in m_objLayerList")
                            .toString();
                }
                // -1 leaves the track inert, because advanceTrack returns early for it.
                trackObjects[trackIndex] = found;
                if (trackObjects[trackIndex] <= -1) {
                    break;
                }

                Actor actor = liveObjects[trackObjects[trackIndex]];
                if (actor.type == 1 || actor.type == 3) actor.attrs[16] = trackIndex;
                break;
            }
            case 3: {
                int oid = readShort(trackData, idx);
                idx += 2;
                // Record the slot before queueing, since queueObject advances liveObjectCount.
                trackObjects[trackIndex] = liveObjectCount;
                queueObject(new Actor(new Sprite2(trackSprites[oid], 0, 0, null), -1, -1, null));
                break;
            }
            default:
                break;
        }

        // Skips the step count, so trackStepPos points at the first step's key time.
        idx += 2;
        trackStepPos[trackIndex] = idx;

        // The second argument sets or clears the restart bit 0x02.
        if (repeat) trackFlags[trackIndex] |= 2;
        else trackFlags[trackIndex] &= ~2;
    }

    private static void resetTrack(int trackIndex) {
        if (trackIndex < trackCount && trackIndex > -1) {
            trackActive[trackIndex] = false;
            trackVelX[trackIndex] = 0;
            trackVelY[trackIndex] = 0;
            trackStepPos[trackIndex] = 0xFFFFFFFF; // -1
            trackTimes[trackIndex] = 0;
        }
    }

    private static void resetAllTracks() {
        for (int i = 0; i < trackCount; i++) {
            resetTrack(i);
        }
    }

    private static void advanceTrack(int trackIndex) {
        int tick = (int) frameTime;
        if (trackIndex >= trackCount || trackIndex <= -1) return;

        // This runs before the finished check below, so it happens every frame while the track is
        // flagged active.
        if (subMode != 0
                && trackTypes[trackIndex] == 2 && trackObjects[trackIndex] > -1
                && liveObjects[trackObjects[trackIndex]].type == 5) {
            liveObjects[trackObjects[trackIndex]].sprite.update();
        }

        if (trackStepPos[trackIndex] <= -1 || trackObjects[trackIndex] <= -1) return;

        // The time this track should reach by the end of this frame.
        int targetTime = trackTimes[trackIndex] + tick;
        do {
            int idx = trackStepPos[trackIndex];
            // Stored key times are scaled by 100, so a stored 5 is reached at 500.
            int keyTime = readShort(trackData, idx) * 100;
            idx += 2;

            if (targetTime >= keyTime) {
                trackTimes[trackIndex] = keyTime;
                int opCount = trackData[idx++] & 0xFF;
                for (int op = 0; op < opCount; op++) {
                    int action = trackData[idx++] & 0xFF;
                    switch (action) {
                        case 0x0B:
                            idx += 4;
                            break;
                        case 0x0C:
                            idx += 4;
                            break;
                        case 0x0D:
                            idx += 5;
                            break;
                        case 0x15: {
                            // Positions are 14-bit fixed point, so a stored 3 becomes 49152.
                            int posX = readShort(trackData, idx) << 14;
                            idx += 2;
                            int posY = readShort(trackData, idx) << 14;
                            idx += 2;
                            setObjectPos(liveObjects[trackObjects[trackIndex]], posX, posY);
                            break;
                        }
                        case 0x16: {
                            int anim = readShort(trackData, idx);
                            idx += 2;
                            if (liveObjects[trackObjects[trackIndex]].type == 0) {
                                Actor.setAnimation(liveObjects[trackObjects[trackIndex]], anim, -1);
                                Actor.queuedAnimation = -1;
                                // In a secondary sprite set, the animation index counts on from
                                // the end of the primary set's animations.
                                if (liveObjects[trackObjects[trackIndex]].sprite.sprite != Actor.spriteSets[0])
                                    Actor.setSecondaryAnimation(anim - Actor.spriteSets[0].animFrameCount.length);
                            } else {
                                liveObjects[trackObjects[trackIndex]].sprite.setAnimation(anim);
                            }
                            break;
                        }
                        case 0x17: {
                            idx += 4;
                            trackFlags[trackIndex] |= 2;
                            break;
                        }
                        case 0x18:
                            idx += 4;
                            break;
                        case 0x1F:
                            idx += 4;
                            break;
                        case 0x20:
                            idx += 2;
                            break;
                        case 0x22:
                            idx += 4;
                            break;
                        case 0x23:
                            idx += 6;
                            break;
                        case 0x24:
                            idx += 8;
                            break;
                        case 0x25: {
                            int actionId = readShort(trackData, idx);
                            idx += 2;
                            // In these modes the nested action must not move the running script's
                            // cursor, so the cursor is saved and restored around it.
                            if (skippingScript || gameState == 2 || subMode == 1) {
                                int savedActionIndex = actionIndex;
                                int savedScriptPos = scriptPos;
                                int savedRemaining = actionRemaining;
                                runAction(actionId, false);
                                actionIndex = savedActionIndex;
                                scriptPos = savedScriptPos;
                                actionRemaining = savedRemaining;
                                // Reached only with subMode 1.
                                if (!skippingScript && gameState != 2) {
                                    setState(7, 1);
                                }
                            } else {
                                runAction(actionId, false);
                            }
                            break;
                        }
                        case 0x26:
                            idx += 4;
                            break;
                        case 0x27:
                            idx += 6;
                            break;
                        case 0x29: {
                            int posX = readShort(trackData, idx);
                            idx += 2;
                            int posY = readShort(trackData, idx);
                            idx += 2;
                            Sprite2 objectSprite = liveObjects[trackObjects[trackIndex]].sprite;
                            if (objectSprite != null) {
                                objectSprite.x = posX << 14;
                                objectSprite.y = posY << 14;
                            }
                            break;
                        }
                        case 0x2A: {
                            int anim = trackData[idx++] & 0xFF;
                            if (liveObjects[trackObjects[trackIndex]].type == 0)
                                Actor.setAnimation(liveObjects[trackObjects[trackIndex]], anim, -1);
                            else liveObjects[trackObjects[trackIndex]].sprite.setAnimation(anim);
                            break;
                        }
                        case 0x2B:
                            idx += 4;
                            break;
                        case 0x2C:
                            idx += 4;
                            break;
                        case 0x32: {
                            trackFlags[trackIndex] |= 2;
                            break;
                        }
                    }
                }

                // Another step follows. Only when its first op is a move (21 for type 2, 41 for
                // type 3) is a per-tick velocity set up. Otherwise the old velocity stays.
                if (idx < trackStarts[trackIndex] + trackLengths[trackIndex]) {
                    trackStepPos[trackIndex] = idx;
                    int dt = trackTimes[trackIndex];
                    keyTime = readShort(trackData, idx) * 100;
                    // Skips the key time and the op count byte to reach the first opcode.
                    idx += 3;
                    int nextOp = trackData[idx++] & 0xFF;
                    switch (trackTypes[trackIndex]) {
                        case 0:
                            break;
                        case 2:
                            if (nextOp == 21) {
                                int posX = readShort(trackData, idx) << 14;
                                idx += 2;
                                int posY = readShort(trackData, idx) << 14;
                                Sprite2 objectSprite = liveObjects[trackObjects[trackIndex]].sprite;
                                // The +1 keeps the divisor above zero when the next key time
                                // equals the current one. Example: target x 10<<14 = 163840,
                                // current x 0, key 500 and elapsed 400 give 163840 / 101 = 1622
                                // per tick.
                                trackVelX[trackIndex] = (posX - objectSprite.x) / (keyTime - dt + 1);
                                trackVelY[trackIndex] = (posY - objectSprite.y) / (keyTime - dt + 1);
                            }
                            break;
                        case 3:
                            if (nextOp == 41) {
                                int posX = readShort(trackData, idx) << 14;
                                idx += 2;
                                int posY = readShort(trackData, idx) << 14;
                                Sprite2 objectSprite = liveObjects[trackObjects[trackIndex]].sprite;
                                trackVelX[trackIndex] = (posX - objectSprite.x) / (keyTime - dt + 1);
                                trackVelY[trackIndex] = (posY - objectSprite.y) / (keyTime - dt + 1);
                            }
                            break;
                    }
                } else {
                    // Ends the loop. A restarting track starts again from time 0 rather than using
                    // leftover time.
                    targetTime = 0;
                    if ((trackFlags[trackIndex] & 2) != 0) startTrack(trackIndex, true);
                    else trackStepPos[trackIndex] = 0xFFFFFFFF; // -1
                }
            } else if ((trackFlags[trackIndex] & 1) != 0) {
                Sprite2 objectSprite = null;
                switch (trackTypes[trackIndex]) {
                    case 0:
                        break;
                    case 2:
                    case 3: {
                        objectSprite = liveObjects[trackObjects[trackIndex]].sprite;
                        int dt = targetTime - trackTimes[trackIndex];
                        int x = objectSprite.x + trackVelX[trackIndex] * dt;
                        int y = objectSprite.y + trackVelY[trackIndex] * dt;
                        setObjectPos(liveObjects[trackObjects[trackIndex]], x, y);
                        break;
                    }
                    default:
                        break;
                }
                // Consuming the whole frame makes the loop condition false.
                trackTimes[trackIndex] = targetTime;
            } else trackTimes[trackIndex] = targetTime;
        } while (trackStepPos[trackIndex] >= 0 && targetTime > trackTimes[trackIndex]);
    }

    /**
     * Maps a group id to its position in groupIds, or -1 when absent.
     */
    private static int findTrackGroup(int id) {
        for (int i = 0; i < groupCount; i++) {
            if (groupIds[i] == id) return i;
        }
        return 0xFFFFFFFF; // -1
    }

    /**
     * Adds up the track counts of earlier groups. With counts {2,3,1}, group 2 starts at track 5.
     */
    private static int groupFirstTrack(int group) {
        if (group >= groupCount || group <= -1) return 0xFFFFFFFF; // -1
        int startIdx = 0;
        for (int i = 0; i < group; i++) {
            startIdx += groupTrackCounts[i];
        }
        return startIdx;
    }

    /**
     * Each track keeps its own restart bit and is advanced once at once, so ops at its first key
     * time apply this frame.
     */
    private static boolean playTrackGroup(int group) {
        if (group == -1) return false;
        int startIdx = groupFirstTrack(group);
        if (startIdx == -1) return false;

        for (int i = 0; i < groupTrackCounts[group]; i++) {
            startTrack(startIdx + i, (trackFlags[startIdx + i] & 2) != 0);
            advanceTrack(startIdx + i);
        }
        return true;
    }

    /**
     * True when no track in the group is still running without the restart bit. Restarting tracks
     * never block, and an unknown group counts as runnable.
     */
    private static boolean canRunGroup(int group) {
        if (group == -1) return true;
        int startIdx = groupFirstTrack(group);
        if (startIdx == -1) return true;

        for (int i = 0; i < groupTrackCounts[group]; i++) {
            if (trackActive[startIdx + i]
                    && trackStepPos[startIdx + i] != -1
                    && (trackFlags[startIdx + i] & 2) == 0) {
                return false;
            }
        }
        return true;
    }

    private static void updateTracks() {
        if (groupTrackCounts.length == 0) return;
        for (int i = 0; i < trackCount; i++) {
            if (!trackActive[i]) continue;
            if ((trackFlags[i] & 4) != 0 && (trackFlags[i] & 8) == 0) continue;
            advanceTrack(i);
        }
    }

    /**
     * For the types handled here, the calls before and after the coordinate change must bracket
     * it, so the first sees the old position and the second the new one.
     */
    private static void setObjectPos(Actor actor, int nx, int ny) {
        if (actor == null) return;
        if (actor.type == 10 || actor.type == 15) {
            clearSpriteFlags(actor);
            actor.sprite.x = nx;
            actor.sprite.y = ny;
            stampSpriteFlags(actor, false);
            return;
        }

        if (actor.type == 5) {
            applyTerrainEdit(actor, 1);
            actor.sprite.x = nx;
            actor.sprite.y = ny;
            applyTerrainEdit(actor, 0);
        } else {
            actor.sprite.x = nx;
            actor.sprite.y = ny;
        }
    }

    private static void startLoadScript(int script, boolean enterState) {
        setLoadScript(scriptTable[script], enterState, 0, 100);
    }

    /**
     * Always scales with a range of 0 to 50, so progressMax becomes twice the row count.
     */
    private static void showScreenAt(int screen, boolean flag, int gotoPage, int gotoIndex) {
        setLoadScript(scriptTable[screen], true, 0, 100 / 2);
    }

    private static void setLoadScript(int[][] script, boolean enterState, int fromPercent, int toPercent) {
        loadBarVisible = true;
        loadPromptShown = false;
        loadScript = script;

        loadScriptPos = 0;
        dataFileIndex = -1;
        lastSegment = -1;

        // The row count is one less than the index of the first row starting 0x12, 0x10. Without
        // such a row it is one less than the number of rows, and a single-row script counts as 1.
        int length = 1;
        if (loadScript.length > 1) {
            int i = 0;
            while (i < loadScript.length
                    && (loadScript[i][0] != 0x12 || loadScript[i][1] != 0x10)) {
                i++;
            }
            length = i - 1;
        }

        // The range check keeps the divisor above zero. Example: 4 rows with a range of 0 to 50
        // give progressMax 4*100/50 = 8 and progressBase 0. A range of 100 or more leaves the rows unscaled.
        if (toPercent - fromPercent < 100) {
            progressMax = length * 100 / (100 - (toPercent - fromPercent));
            progressBase = fromPercent * progressMax / 100;
        } else {
            progressMax = length;
            progressBase = 0;
        }

        if (enterState) {
            setState(2, 0);
        }
    }

    private static int rowCount;
    private static boolean moreGamesPending;
    private static int[] animIndexes;
    private static int scrollX2;
    private static int[] cardSlots;
    private static int audioRetries;
    private static int debugFlag;
    private static int pendingActionId;
    static int boltCount;
    static int fireCount;
    static int iceCount;
    private static int freeSpriteSlot;
    private static boolean[][] midiMask0;

    /**
     * Executes script records from loadScript, starting at loadScriptPos, and returns status
     * bits. Normally one record runs per call. A jump record (type 14) runs every record of
     * scriptTable[jumpTo] in this call, then resumes after the jump record. Bit 1 means there was
     * nothing left to run; in that case the data file is closed and counters are reset. Bit 4
     * marks the middle record, or a record followed by control command 16. Bit 2 is set by control
     * command 16 itself.
     */
    private static int runLoadScript() {
        int state = 0;
        int n = loadScript != null ? loadScript.length: 0;
        int startState = gameState;
        if (loadScriptPos < n) {
            int count = 1;
            int[][] savedScript = loadScript;
            int savedPos = loadScriptPos;
            boolean jumped;
            // a jump record runs a whole other command table, then returns here
            if (jumped = loadScript[loadScriptPos][0] == 14) {
                int jumpTo = loadScript[loadScriptPos][1];
                loadScriptPos = 0;
                count = (loadScript = scriptTable[jumpTo]).length;
            }
            if (count == 1) {
                // Only single-record steps set bit 4. For example, with 10 records, running record
                // 5 sets it.
                if (loadScriptPos == (loadScript.length >> 1)) {
                    state = 4;
                }
                // Bit 4 is also set when the next record is control command 16, so the caller sees
                // it one step before that record runs.
                if ((loadScriptPos + 1) < loadScript.length && loadScript[loadScriptPos + 1][0] == 18 && loadScript[loadScriptPos + 1][1] == 16) {
                    state |= 4;
                }
            }
            int i = 0;
            while (i < count) {
                final int[] entry;
                switch ((entry = loadScript[loadScriptPos])[0]) {
                    case 0: {
                        final int slot = entry[1];
                        final int segment = entry[2];
                        final String name = labels[0];
                        // Segments of a data file are fetched in increasing order. The file is
                        // reopened when another file is current or when the wanted segment is not
                        // past lastSegment, the last one read. Every loading case repeats this
                        // rule; here the file is always labels[0].
                        if (dataFileIndex != 0 || segment <= lastSegment) {
                            openDataFile(new StringBuffer().append("/").append(name).toString());
                            dataFileIndex = 0;
                        }
                        loadPage(slot, decodeSegment(segment));
                        lastSegment = segment;
                        break;
                    }
                    case 1: {
                        final int slot = entry[1];
                        final int segment = entry[2];
                        if (dataFileIndex != slot || segment <= lastSegment) {
                            openDataFile(new StringBuffer().append("/").append(labels[slot]).toString());
                            dataFileIndex = slot;
                        }
                        Sprite.charMapData = decodeSegment(segment);
                        lastSegment = segment;
                        break;
                    }
                    case 4: {
                        final int index = entry[1];
                        final int sourceIndex = entry[2];
                        final int locX = entry[3];
                        final int locY = entry[4];
                        final int parentIndex;
                        if ((parentIndex = entry[5]) == -1) {
                            // Parent -1 makes a panel with no parent.
                            panels[index] = new Sprite2(sprites[sourceIndex], locX, locY, null);
                            break;
                        }
                        panels[index] = new Sprite2(sprites[sourceIndex], locX, locY, panels[parentIndex]);
                        break;
                    }
                    case 3: {
                        final int slot = entry[1];
                        final int target = entry[3];
                        final int index = entry[2];
                        final int frameIndex = entry[4];
                        final int loadFlags = entry[5];
                        // Target -1 sends the sprite to the actor slot table instead of sprites.
                        // The slot id is index >> 1, so index 7 looks up slot 3. Nothing is loaded
                        // when no such slot exists.
                        if (target != -1) {
                            loadSpriteInto(slot, target, index, frameIndex, loadFlags, sprites);
                            break;
                        }
                        final int actorSlot;
                        if ((actorSlot = Actor.findSlot(index >> 1)) >= 0) {
                            loadSpriteInto(slot, actorSlot, index, frameIndex, loadFlags, Actor.slotSprites);
                            break;
                        }
                        break;
                    }
                    case 17: {
                        final int slot = entry[1];
                        final int segment = entry[2];
                        final int spIndex = entry[3];
                        final int frame = entry[4];
                        final int anim = entry[5];
                        final int flags = entry[6];
                        // Frame data is read from the file only when the sprite lacks tile frames
                        // for this frame. lastSegment advances only when a segment was actually
                        // read.
                        if (sprites[spIndex] != null && !hasRemap(sprites[spIndex], frame)) {
                            if (dataFileIndex != slot || segment <= lastSegment) {
                                openDataFile(new StringBuffer().append("/").append(labels[slot]).toString());
                                dataFileIndex = slot;
                            }
                            sprites[spIndex].loadRemap(frame, decodeSegment(segment));
                            lastSegment = segment;
                        }
                        if (sprites[spIndex] != null) {
                            sprites[spIndex].buildImages(anim, 0, -1, -1, frame, 2);
                            if ((flags & 0x1) != 0x0) {
                                sprites[spIndex].finish();
                            }
                            break;
                        }
                        break;
                    }
                    case 9: {
                        final int slot = entry[1];
                        final int segment = entry[2];
                        final int spIndex = entry[3];
                        final int frame = entry[4];
                        final int palette = entry[5];
                        final int flags = entry[6];
                        if (sprites[spIndex] != null && !hasRemap(sprites[spIndex], frame)) {
                            if (dataFileIndex != slot || segment <= lastSegment) {
                                openDataFile(new StringBuffer().append("/").append(labels[slot]).toString());
                                dataFileIndex = slot;
                            }
                            sprites[spIndex].loadRemap(frame, decodeSegment(segment));
                            lastSegment = segment;
                        }
                        if (sprites[spIndex] != null) {
                            sprites[spIndex].buildImages(palette, 0, 0, -1, frame, 2);
                            if ((flags & 0x1) != 0x0) {
                                sprites[spIndex].finish();
                                int slotIndex;
                                // This search has no bound, so spIndex must appear in actorSlots.
                                // The first matching position selects the animation data.
                                for (slotIndex = 0; actorSlots[slotIndex] != spIndex; ++slotIndex) {}
                                applyAnimData(animData[slotIndex], sprites[spIndex], palette);
                            }
                        }
                        break;
                    }
                    case 5: {
                        final int slot = entry[1];
                        final int segment = entry[2];
                        final int soundId = entry[3];
                        final int soundKind = entry[4];
                        final int priority = entry[5];
                        if (dataFileIndex != slot || segment <= lastSegment) {
                            openDataFile(new StringBuffer().append("/").append(labels[slot]).toString());
                            dataFileIndex = slot;
                        }
                        // A failing audio load is ignored; the font tables are still updated and
                        // lastSegment still advances. Only ids below 37 are recorded.
                        try {
                            AudioChannels.load(decodeSegment(segment), soundKind, soundId);
                        }
                        catch (Exception ex) {}
                        if (soundId < 37) {
                            soundKinds[soundId] = (byte) soundKind;
                        }
                        if (soundId < 37) {
                            soundPriorities[soundId] = (byte) priority;
                        }
                        lastSegment = segment;
                        break;
                    }
                    case 15: {
                        final int slot = entry[1];
                        final int spriteSlot = entry[3];
                        final int spriteSegment = entry[2];
                        final int spriteFrame = entry[4];
                        if (sprites[spriteSlot] == null) {
                            loadSpriteInto(slot, spriteSlot, spriteSegment, spriteFrame, 9, sprites);
                        }
                        final Sprite eff = sprites[spriteSlot];
                        // The loop below builds images for marked frames that lack one and drops
                        // images of unmarked frames. Only frames that the listed actor arrays mark
                        // against id spriteSegment + 30 keep an image.
                        final boolean[][] needed = new boolean[sprites[spriteSlot].paletteCount][sprites[spriteSlot].moduleCount];
                        final int j = spriteSegment + 30;
                        markNeededModules(needed, enemies, j);
                        markNeededModules(needed, itemSprites, j);
                        markNeededModules(needed, walls, j);
                        markNeededModules(needed, borderElements, j);
                        markNeededModules(needed, decorations, j);
                        markNeededModules(needed, checkpointSprites, j);
                        markNeededModules(needed, bulletSprites, j);
                        markNeededModules(needed, bullets, j);
                        for (int layer = 0; layer < needed.length; ++layer) {
                            eff.selectPalette(layer);
                            for (int frame = 0; frame < needed[layer].length; ++frame) {
                                if (needed[layer][frame] && (eff.images == null || eff.images[layer] == null || eff.images[layer][frame] == null)) {
                                    // Raw sprite data is reloaded before building an image once
                                    // the sprite's raw data (eff.data) is gone.
                                    if (eff.data == null) {
                                        loadSpriteInto(slot, spriteSlot, spriteSegment, layer, 9, sprites);
                                    }
                                    // Allocating the image table also sets every layer's state to
                                    // 2.
                                    if (eff.images == null) {
                                        eff.images = new Image[eff.paletteCount][];
                                        for (int m = 0; m < eff.paletteCount; ++m) {
                                            eff.paletteFlags[m] = 2;
                                        }
                                    }
                                    if (eff.images[layer] == null) {
                                        eff.images[layer] = new Image[eff.moduleCount];
                                    }
                                    eff.buildImages(frame, layer, 2);
                                }
                                else if (!needed[layer][frame] && eff.images != null && eff.images[layer] != null && eff.images[layer][frame] != null) {
                                    eff.images[layer][frame] = null;
                                }
                            }
                        }
                        eff.finish();
                        break;
                    }
                    case 6: {
                        final int stateId = entry[1];
                        final int nxt;
                        // A next value of -1 is passed on as 0.
                        if ((nxt = entry[2]) != -1) {
                            setState(stateId, nxt);
                        }
                        else {
                            setState(stateId, 0);
                        }
                        // Outside a jump, clearing loadScript makes the next call find no
                        // records and return 1. After a jump, savedScript is put back at the end.
                        dataFileIndex = -1;
                        loadScript = null;
                        closeDataFile();
                        break;
                    }
                    case 7: {
                        final int key = entry[1];
                        enterScreen(key, true, -1);
                        dataFileIndex = -1;
                        loadScript = null;
                        closeDataFile();
                        break;
                    }
                    case 8: {
                        runCommands(entry[1]);
                        break;
                    }
                    case 11: {
                        final int first = entry[1];
                        // This file is always reopened, so segment reading starts from the
                        // beginning.
                        openDataFile(new StringBuffer().append("/").append(labels[17]).toString());
                        dataFileIndex = 17;
                        final int second;
                        if ((second = entry[2]) == -1) {
                            setLayerCount(1);
                            // Map n is stored as the segment pair 2n and 2n + 1; map 3 uses
                            // segments 6 and 7.
                            mapLayers = loadMap(decodeSegment(first << 1), decodeSegment((first << 1) + 1));
                            break;
                        }
                        byte[] firstTiles;
                        byte[] firstExtra;
                        byte[] secondTiles;
                        byte[] secondExtra;
                        // Segments are fetched lowest first, while the results keep their first
                        // and second roles. For example, first = 4 and second = 1 reads 2 and 3,
                        // then 8 and 9.
                        if (first < second) {
                            firstTiles = decodeSegment(first << 1);
                            firstExtra = decodeSegment((first << 1) + 1);
                            secondTiles = decodeSegment(second << 1);
                            secondExtra = decodeSegment((second << 1) + 1);
                        }
                        else {
                            secondTiles = decodeSegment(second << 1);
                            secondExtra = decodeSegment((second << 1) + 1);
                            firstTiles = decodeSegment(first << 1);
                            firstExtra = decodeSegment((first << 1) + 1);
                        }
                        setLayerCount(2);
                        mapLayers = loadMaps(firstTiles, firstExtra, secondTiles, secondExtra);
                        break;
                    }
                    case 12: {
                        final int first = entry[1];
                        final int second = entry[2];
                        if (dataFileIndex != 18) {
                            openDataFile(new StringBuffer().append("/").append(labels[18]).toString());
                            dataFileIndex = 18;
                        }
                        if (second == -1) {
                            // Only the odd segment 2n + 1 of labels[18] is used here; map 3 reads
                            // segment 7.
                            final byte[] tileData = decodeSegment((first << 1) + 1);
                            tileFlags = remapTiles(mapLayers[0], tileData);
                        }
                        else {
                            byte[] firstData = null;
                            byte[] secondData = null;
                            if (first < second) {
                                firstData = decodeSegment((first << 1) + 1);
                                secondData = decodeSegment((second << 1) + 1);
                            }
                            else if (first > second) {
                                secondData = decodeSegment((second << 1) + 1);
                                firstData = decodeSegment((first << 1) + 1);
                            }
                            else {
                                // The same map on both sides is read once and used for both.
                                firstData = decodeSegment((first << 1) + 1);
                                secondData = firstData;
                            }
                            tileFlags = combineLayers(mapLayers, firstData, secondData);
                        }
                        selectCollisionMap(null);
                        resetRows();
                        resetRowsAlt();
                        break;
                    }
                    case 13: {
                        if (dataFileIndex != entry[1]) {
                            openDataFile(new StringBuffer().append("/").append(labels[entry[1]]).toString());
                            dataFileIndex = entry[1];
                        }
                        final byte[] mapData;
                        // A null segment leaves the queue and the map untouched.
                        if ((mapData = decodeSegment(entry[2])) != null) {
                            clearQueue();
                            collectVisible();
                            loadTracks(mapData);
                            break;
                        }
                        break;
                    }
                    case 10: {
                        break;
                    }
                    case 16: {
                        final int slotId = entry[1];
                        final int source = entry[2];
                        Sprite sprite = sprites[18];
                        // Source 2 takes the actor's own sprite and leaves slotSprites as it is.
                        // Source 1 uses sprites[19] and any other source uses sprites[18]; that
                        // choice is also stored for the actor's slot when one exists.
                        if (source == 2) {
                            sprite = Actor.spriteFor(slotId);
                        }
                        else {
                            if (source == 1) {
                                sprite = sprites[19];
                            }
                            final int slotIndex;
                            if ((slotIndex = Actor.findSlot(slotId)) >= 0) {
                                Actor.slotSprites[slotIndex] = sprite;
                            }
                        }
                        if (sprite != null) {
                            releaseUnusedCells(auras, sprite, slotId);
                            sprite.finish();
                            break;
                        }
                        break;
                    }
                    case 2: {
                        final int slot = entry[1];
                        final int fontSlot = entry[3];
                        final int index = entry[2];
                        final int fontFrame = entry[4];
                        final int fontFlags = entry[5];
                        loadSpriteInto(slot, fontSlot, index, fontFrame, fontFlags, fonts);
                        fonts[fontSlot].setLineGap(4);
                        break;
                    }
                    case 18: {
                        switch (entry[1]) {
                            case 0: {
                                showTitleBackdrop();
                                break;
                            }
                            case 1: {
                                assignAllSprites();
                                break;
                            }
                            case 2: {
                                initLevel();
                                break;
                            }
                            case 3: {
                                resetDebugState();
                                dataFileIndex = -1;
                                break;
                            }
                            case 4: {
                                rebuildSlots();
                                // Undoing the advance at the loop end makes this same record run
                                // again on the next call.
                                --loadScriptPos;
                                break;
                            }
                            case 5: {
                                final int savedKeys = keysPressed;
                                // 2080 is 0x820, the two bits control command 16 tests. The
                                // previous value is restored after the actions.
                                keysPressed = 2080;
                                Sprite2.updateMode = 1;
                                // Each level owns a 64-entry block of doneFlags; level 2 covers 128
                                // to 191. The scan stops at the block end, the array end or the
                                // first negative entry. Entries whose flagActions value is
                                // negative are skipped.
                                for (int p = 64 * currentLevel, limit = 64 * (currentLevel + 1), o = p; o < doneFlags.length && o < limit && doneFlags[o] > -1; ++o) {
                                    final short actionId;
                                    if ((actionId = flagActions[doneFlags[o]]) >= 0) {
                                        boolean done = runAction(actionId, true);
                                        // This waits on resumeScript until it reports done, so every
                                        // action finishes inside this one record.
                                        while (!done) {
                                            done = resumeScript();
                                        }
                                    }
                                }
                                keysPressed = savedKeys;
                                // setState(7, 1) is used while actions remain. Otherwise
                                // setState(7, 0) is followed by the action in pendingActionId, if any,
                                // which runs once and is cleared to -1.
                                if (actionRemaining > 0) {
                                    setState(7, 1);
                                }
                                else {
                                    setState(7, 0);
                                    if (pendingActionId > -1) {
                                        runAction(pendingActionId, true);
                                        pendingActionId = -1;
                                    }
                                }
                                // Card slots and actor links are cleared to -1 only after all
                                // actions have run.
                                for (int index = 0; index < cardSlots.length; ++index) {
                                    cardSlots[index] = -1;
                                }
                                for (int v = 0; v < emitterActors.length; ++v) {
                                    emitterActors[v].linkedIndex = -1;
                                }
                                updateFrame(true);
                                screenDirty = false;
                                updateSpriteFrames();
                                break;
                            }
                            case 6: {
                                if (moreGamesPending) {
                                    openMoreGames();
                                    break;
                                }
                                openMainMenu();
                                startBGMusic(5, 1);
                                break;
                            }
                            case 8: {
                                clearStaleRefs();
                                break;
                            }
                            case 9: {
                                remapLevelLinks();
                                break;
                            }
                            case 10: {
                                Actor.resetAll(auras);
                                Actor.loadRange(auras, 17, 18);
                                dataFileIndex = -1;
                                break;
                            }
                            case 11: {
                                // Only pass 0 does any work; the other passes hit the empty
                                // default.
                                for (int pass = 0; pass < 7; ++pass) {
                                    switch (pass) {
                                        case 0: {
                                            Sprite sprite;
                                            int spriteIndex;
                                            // The sprite already loaded for (5, 2) is reused when
                                            // spriteIndexOf finds one. Otherwise index freeSpriteSlot
                                            // is taken, recorded in actorSlots[32], and freeSpriteSlot
                                            // advances. That new sprite gets an image table for
                                            // layer 0 only, with state 2.
                                            if ((spriteIndex = spriteIndexOf(5, 2)) >= 0) {
                                                sprites[spriteIndex] = loadSprite(sprites[spriteIndex], 5, 2, 0, 9, true);
                                                sprite = sprites[spriteIndex];
                                                weaponSpriteIndex[0] = (byte) spriteIndex;
                                            }
                                            else {
                                                sprites[freeSpriteSlot] = loadSprite(sprites[freeSpriteSlot], 5, 2, 0, 9, true);
                                                sprite = sprites[freeSpriteSlot];
                                                actorSlots[32] = (byte) freeSpriteSlot;
                                                weaponSpriteIndex[0] = (byte) freeSpriteSlot;
                                                ++freeSpriteSlot;
                                                sprite.images = new Image[sprite.paletteCount][];
                                                sprite.paletteFlags[0] = 2;
                                                sprite.images[0] = new Image[sprite.moduleCount];
                                            }
                                            final boolean[] needed = new boolean[sprite.moduleCount];
                                            // Frames used by layers 4 to 7 and 8 to 11 are marked.
                                            // Only marked frames that lack an image are built on
                                            // layer 0, and existing images are kept.
                                            for (int layer = 0; layer < 4; ++layer) {
                                                markAnimModules(needed, sprite, layer + 4, -1);
                                                markAnimModules(needed, sprite, layer + 8, -1);
                                            }
                                            sprite.selectPalette(0);
                                            for (int frame = 0; frame < needed.length; ++frame) {
                                                if (needed[frame] && sprite.images[0][frame] == null) {
                                                    sprite.buildImages(frame, 0, 2);
                                                }
                                            }
                                            sprite.finish();
                                            // The weapon effect (fireWeapon) is drawn from this sheet.
                                            panels[25] = new Sprite2(sprite, 0, 0, null);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            case 12: {
                                // The arrays have 20 slots, but only layers 0 to 18 are filled,
                                // from segments 8 to 26 of /m17. Slot 19 stays null.
                                layoutRecords = new short[20][][];
                                elementPositions = new short[20][][];
                                elementGraphics = new Sprite2[20][];
                                elementTileSprites = new short[20][];
                                elementStartFrames = new short[20][];
                                openDataFile("/m17");
                                for (int layer = 0; layer <= 18; ++layer) {
                                    final byte[] bytes = decodeSegment(layer + 8);
                                    activeElementIndex[layer] = -1;
                                    final int end = bytes.length;
                                    int recordCount = 0;
                                    int animCount = 0;
                                    layoutRecords[layer] = null;
                                    elementPositions[layer] = null;
                                    // first pass only counts records and animated elements
                                    int fieldCount;
                                    // Each record is 8 header bytes followed by that many
                                    // little-endian 16-bit fields. The header holds the type, two
                                    // skipped bytes, two little-endian 16-bit values and the field
                                    // count. A record with 3 fields therefore takes 8 + 3 * 2 = 14
                                    // bytes. The header is passed by pos += 7 and ++pos, and the
                                    // loop step then skips the fields.
                                    for (int pos = 0; pos < end; pos += fieldCount * 2) {
                                        final int type = bytes[pos] & 0xFF;
                                        ++recordCount;
                                        pos += 7;
                                        fieldCount = bytes[pos] & 0xFF;
                                        ++pos;
                                        // bytes[pos + 4] sits at record offset 12, the low byte
                                        // of field 2. The two bytes are joined little-endian and
                                        // read as a signed short.
                                        if (type == 0 && (short) (bytes[pos + 4] & 0xFF | (bytes[pos + 4 + 1] & 0xFF) << 8) >= 0 && (short) (bytes[pos + 2] & 0xFF | (bytes[pos + 2 + 1] & 0xFF) << 8) < 0) {
                                            ++animCount;
                                        }
                                    }
                                    layoutRecords[layer] = new short[recordCount][];
                                    elementPositions[layer] = new short[recordCount][];
                                    elementGraphics[layer] = new Sprite2[animCount];
                                    elementTileSprites[layer] = new short[animCount];
                                    elementStartFrames[layer] = new short[animCount];
                                    int pos = 0;
                                    int record = 0;
                                    int anim = 0;
                                    while (pos < end) {
                                        // Row layout is [0] type, [1] and [2] the two header
                                        // values, then the fields from [3], plus two trailing
                                        // slots this loop never writes. For example, 3 fields give
                                        // an 8-slot row.
                                        layoutRecords[layer][record] = new short[3 + (bytes[pos + 7] & 0xFF) + 1 + 1];
                                        elementPositions[layer][record] = new short[2];
                                        layoutRecords[layer][record][0] = (short) (bytes[pos++] & 0xFF);
                                        pos += 2;
                                        layoutRecords[layer][record][1] = (short) ((bytes[pos++] & 0xFF) | (bytes[pos++] & 0xFF) << 8);
                                        layoutRecords[layer][record][2] = (short) ((bytes[pos++] & 0xFF) | (bytes[pos++] & 0xFF) << 8);
                                        // elementPositions keeps only the two header values of each
                                        // record, at the same record index as layoutRecords.
                                        elementPositions[layer][record][0] = layoutRecords[layer][record][1];
                                        elementPositions[layer][record][1] = layoutRecords[layer][record][2];
                                        final byte fields = bytes[pos++];
                                        for (int field = 0; field < fields; ++field) {
                                            layoutRecords[layer][record][field + 3] = (short) ((bytes[pos++] & 0xFF) | (bytes[pos++] & 0xFF) << 8);
                                            if (layoutRecords[layer][record][0] == 0) {
                                                // This runs once the field for row slot 5 has been
                                                // read, so slots 3 and 4 are already filled. For a
                                                // type-0 record with [5] >= 0 and [4] < 0, an
                                                // animated tile is created and [4] is overwritten
                                                // with its index into elementGraphics. Otherwise [5] is
                                                // forced to -1.
                                                if (field + 3 == 5) {
                                                    if (layoutRecords[layer][record][5] >= 0 && layoutRecords[layer][record][4] < 0) {
                                                        // Sprite type 10 gets a tile with no sprite. Any
                                                        // other value indexes sprites, which must already
                                                        // hold that entry.
                                                        if (layoutRecords[layer][record][3] != 10) {
                                                            elementGraphics[layer][anim] = new Sprite2(sprites[layoutRecords[layer][record][3]], 0, 0, null);
                                                            elementGraphics[layer][anim].restartAnimation(layoutRecords[layer][record][5]);
                                                        }
                                                        else {
                                                            elementGraphics[layer][anim] = new Sprite2(null, 0, 0, null);
                                                        }
                                                        layoutRecords[layer][record][4] = (short) anim;
                                                        elementTileSprites[layer][anim] = layoutRecords[layer][record][3];
                                                        elementStartFrames[layer][anim] = layoutRecords[layer][record][5];
                                                        ++anim;
                                                    }
                                                    else {
                                                        layoutRecords[layer][record][5] = -1;
                                                    }
                                                }
                                            }
                                            else if (layoutRecords[layer][record][0] == 5) {
                                                // The last type-5 record with at least one field
                                                // becomes the layer's active element. The index
                                                // stays -1 when the layer has none.
                                                activeElementIndex[layer] = record;
                                            }
                                        }
                                        ++record;
                                    }
                                }
                                closeDataFile();
                                dataFileIndex = -1;
                                clearStaleRefs();
                                // hudHiddenX and hudShownX are read from the tables just parsed, so these
                                // calls must stay after the parsing loop.
                                hudHiddenX = getElementX(6, 9);
                                hudShownX = getElementX(6, 10);
                                break;
                            }
                            case 13: {
                                shareSpriteData(actorSlots[60], 61, 90, false);
                                break;
                            }
                            case 14: {
                                // The same reopen rule applies here, with fixed segment 21 of
                                // labels[19].
                                if (dataFileIndex != 19 || 21 <= lastSegment) {
                                    openDataFile(new StringBuffer().append("/").append(labels[19]).toString());
                                    dataFileIndex = 19;
                                }
                                loadChannelTables(decodeSegment(21));
                                lastSegment = 21;
                                break;
                            }
                            case 15: {
                                // With no player and Actor flag 0x200 set, sprites 10 and 11 are
                                // dropped. An empty sprites[10] is then refilled from
                                // actorSlots[60] and [61] when a player exists; otherwise the main
                                // screen is shown.
                                if (player == null && (Actor.itemBits & 0x200) != 0x0) {
                                    sprites[10] = null;
                                    sprites[11] = null;
                                }
                                if (sprites[10] == null) {
                                    if (player != null) {
                                        sprites[10] = sprites[actorSlots[60]];
                                        sprites[11] = sprites[actorSlots[61]];
                                        clearStaleRefs();
                                    }
                                    else {
                                        reloadPlayerSprites();
                                    }
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                            case 16: {
                                // The info panel is drawn once per request, because loadBarVisible is
                                // cleared right after.
                                if (loadBarVisible) {
                                    screenDirty = true;
                                    loadPromptShown = true;
                                    drawLoadBar(backGraphics);
                                    if (getToggleState(16, 2) != 0) {
                                        drawElementText(backGraphics, 16, 3, 0, 29 + currentLevel);
                                        captureGlowArea();
                                    }
                                }
                                loadBarVisible = false;
                                // With neither 0x800 nor 0x20 set in keysPressed, this record
                                // runs again on the next call. Otherwise discardInput(1) runs
                                // and the script moves on.
                                if ((keysPressed & 0x820) == 0x0) {
                                    --loadScriptPos;
                                }
                                else {
                                    discardInput(1);
                                }
                                // Bit 2 is returned on every pass through this command, repeats
                                // included.
                                state |= 0x2;
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                ++i;
                ++loadScriptPos;
            }
            // Any record that changed gameState drops the open file, so the next load reopens it
            // from the start.
            if (startState != gameState) {
                dataFileIndex = -1;
                closeDataFile();
                resetSkillCounts();
            }
            // Resuming after the jump record discards any loadScriptPos change made inside the jumped
            // table, including the repeat requests of control commands 4 and 16.
            if (jumped) {
                loadScriptPos = savedPos + 1;
                loadScript = savedScript;
            }
        }
        else {
            state = 1;
            dataFileIndex = -1;
            closeDataFile();
            resetSkillCounts();
        }
        return state;
    }

    private static int barWidth;
    private static int lastMenuId;
    private static int[] titleElements;
    private static int[] bodyElements;
    private static int selectedColumn;
    private static int selectionHeight;
    private static int cursorHistoryPos;
    private static byte[] cursorHistory;
    private static int pendingCursor;
    private static int[] highlightPixels;
    private static Image highlightImage;
    private static int cursorEntry;
    private static int[] entryColumns;
    private static int firstShown;
    private static int shownRows;
    private static boolean bgMusicOn;
    private static int cachedPageIndex;

    private static void drawLoadBar(Graphics graphics) {
        sprites[0].drawFrame(graphics, 18, 0, 0, 0);
        // Without sprite 20, a plain colored frame is drawn instead of the tiled panel.
        if (sprites[20] == null) {
            drawColoredFrame(graphics, 0xffffff, 0xff0000, progressMax, progressBase + loadScriptPos, 0, 0xeb, 0xf0, 5, 0, 0, 0);
            return;
        }
        int[] bounds = getFrameBounds(sprites[20], 0);
        int height = bounds[3] - bounds[1];
        Sprite bg = sprites[20];
        // the panel sits at the bottom of the 268 pixel high screen
        int y = 268 - height;
        computeLayoutRect(progressMax, progressBase + loadScriptPos, 0, y, 240, height, 0, 0, 0);
        if (bg != null) {
            bg.drawFrame(graphics, 0, 0, y, 0);
            // Saves the caller's clip so the tiling clip does not leak into later drawing.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.clipRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            int[] tileBounds = getFrameBounds(bg, 1);
            int width = tileBounds[2] - tileBounds[0];
            // repeat frame 1 across the clip width
            for (int x = 0; x < clipRect[2]; x += width) {
                bg.drawFrame(graphics, 1, x + 0, y, 0);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Runs the command list scriptTable[script]; command[0] selects the action and unknown codes are
     * ignored. Each slot is freed and then nulled, so a repeated command does nothing and
     * loadSprite later builds a new sprite.
     */
    private static void runCommands(int script) {
        int len = scriptTable[script].length;

        for (int i = 0; i < len; i++) {
            int[] command = scriptTable[script][i];

            switch (command[0]) {
                case 0:
                    clearPage(command[1]);
                    break;

                case 2:
                    if (fonts[command[3]] != null) {
                        fonts[command[3]].free();
                        fonts[command[3]] = null;
                    }
                    break;

                case 3:
                    if (sprites[command[3]] != null) {
                        sprites[command[3]].free();
                        sprites[command[3]] = null;
                    }
                    break;

                case 4:
                    if (panels[command[1]] != null) {
                        panels[command[1]].sprite.free();
                        panels[command[1]].sprite = null;
                        panels[command[1]] = null;
                    }
                    break;

                case 5:
                    // A failing channel stop is swallowed so the remaining commands still run.
                    try {
                        AudioChannels.stop(command[3]);
                    } catch (Exception ex) {
                    }
                    break;
            }
        }
    }

    private static boolean hasPaletteImages(Sprite sprite, int palette) {
        // Returns true when the palette already has the images that its flag bit 2 or 4 asks for. A
        // palette at or past paletteCount returns false, and the range check also guards the array
        // reads.
        return (palette < sprite.paletteCount)
                && (((sprite.paletteFlags[palette] & 2) != 0)
                && (sprite.images != null)
                && (sprite.images[palette] != null)
                || ((sprite.paletteFlags[palette] & 4) != 0)
                && (sprite.altImages != null)
                && (sprite.altImages[palette] != null));
    }

    /**
     * Creates the sprite when it is null and loads its data only once. When load is false, the
     * caller must already have the data file open.
     */
    static Sprite loadSprite(Sprite sprite, int labelIndex, int segment, int palette, int flags, boolean load) {
        if (sprite == null) {
            sprite = new Sprite();
        }

        /* ---------- 1. LOAD FILE ---------- */
        if (sprite.data == null) {
            if (load) {
                openDataFile(new StringBuffer().append("/").append(labels[labelIndex]).toString());
            }

            if (sprite.data == null) {
                sprite.load(decodeSegment(segment), 0);
            }

            if (load) {
                closeDataFile();
            }
        }

        /* ---------- 2. BUILD PALETTE IMAGES ---------- */
        if (palette == -1) {
            // A palette of -1 builds the images of every palette that does not have them yet.
            for (int i = 0; i < sprite.paletteCount; i++) {
                if (!hasPaletteImages(sprite, i)) {
                    sprite.buildImages(i, 0, -1, -1, -1, flags);
                }
            }
        } else {
            if (!hasPaletteImages(sprite, palette)) {
                sprite.buildImages(palette, 0, -1, -1, -1, flags);
            }
        }

        /* ---------- 3. FINISH ---------- */
        if ((flags & 8) == 0) {
            sprite.finish();
        }

        return sprite;
    }


    private static void loadSpriteInto(int fileIndex, int slot, int segmentIndex, int palette, int loadFlags, Sprite[] targets) {
        // The data file is reopened only when the fileIndex changes or segmentIndex does not move
        // past the last one read. A slot whose sprite data is already loaded never causes a
        // reopen. The file is left open for later calls.
        if ((dataFileIndex != fileIndex || segmentIndex <= lastSegment)
                && (targets[slot] == null || targets[slot].data == null)) {
            openDataFile(new StringBuffer().append("/").append(labels[fileIndex]).toString());
            dataFileIndex = fileIndex;
        }
        // fileIndex goes in as loadSprite's labelIndex, with load false because the file was opened above.
        targets[slot] = loadSprite(targets[slot], fileIndex, segmentIndex, palette, loadFlags, false);
        lastSegment = segmentIndex;
    }

    private static void drawTip(Graphics graphics) {
        // The tip text is offset by nextRandom() % 20, which gives 0 to 19 when nextRandom is not
        // negative.
        int offset = 0 + (nextRandom() % 20);
        fonts[0].setPalette(0);
        drawLines(graphics, fonts, null, 3, offset, 0, 15, 0, 210, 268, 0, 3);
        screenDirty = true;
    }

    private static void drawHintScreen(Graphics graphics, int idx) {
        int offset = 22 + idx;
        // Indices 0 to 13 map to texts 22 to 35; any other index shows a random tip instead.
        if (idx >= 0 && idx <= 13) {
            fonts[0].setPalette(0);
            drawLines(graphics, fonts, null, 3, offset, 0, 15, 12, 210, 268, 0, 3);
            screenDirty = true;
        } else {
            drawTip(graphics);
        }
    }

    private static void enterScreen(int screen, boolean switchState, int presetCursor) {
        // pendingCursor, when set, overrides the presetCursor argument once and is then cleared to -1, so it
        // cannot affect a later screen.
        if (pendingCursor >= 0) {
            presetCursor = pendingCursor;
            pendingCursor = -1;
        }
        // A negative presetCursor records the current cursor row before the new screen replaces it.
        if (presetCursor < 0) {
            pushCursorHistory();
        }
        screenId = screen;
        selectionHeight = 0;
        // translucent highlight bar of 211 x 33 pixels
        int size = 211 * 33;
        highlightPixels = new int[size];
        for (int i = 0; i < size; i++) {
            // 211 × 33 = 6963 ARGB pixels with alpha 0x66, roughly 40% opacity.
            highlightPixels[i] = 0x66FFBB53;
        }
        try {
            // The image is built only once. If creation throws, highlightImage stays null.
            if (highlightImage == null) {
                highlightImage = Image.createRGBImage(highlightPixels, 211, 33, true);
            }
        } catch (Exception ex) {
        }

        screenLayer = screenIds[screenId];
        switch (screenId) {
            case 0:
                if (hasSavedProgress()) {
                    menuItems[0][4] = 9;
                    setCursor(1);
                } else {
                    menuItems[0][4] = -2;
                    setCursor(0);
                }
                if (optionFlags[0] == 2) {
                    menuItems[0][6] = 28;
                } else {
                    menuItems[0][6] = -2;
                }
                int platform = DeviceInfo.getPlatform();
                if (platform == 2) {
                    menuItems[0][5] = 96;
                } else if (platform == 0) {
                    menuItems[0][5] = 97;
                } else if (platform == 1) {
                    menuItems[0][5] = 98;
                } else {
                    menuItems[0][5] = -2;
                }
                scrollX = 0;
                break;
            case 1:
                stopAllAudio();
                setCursor(0);
                playerItemCount = Actor.getItemCount();
                if (playerItemCount == 0) {
                    menuItems[1][4] = -2;
                    break;
                }
                menuItems[1][4] = 46;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 14:
                setCursor(1);
                break;
            case 7:
                setCursor(0);
                // Each toggle picks between two text ids in a row: +0 when the option is on, +1
                // when it is off.
                menuItems[7][4] = 75 + (effectsOn ? 0 : 1);
                menuItems[7][3] = 77 + (bgMusicOn ? 0 : 1);
                menuItems[7][5] = 18 + (vibrationOn ? 0 : 1);
                if (!hasSavedProgress()) {
                    selectedColumn = 3;
                    menuItems[7][6] = -2;
                    break;
                } else {
                    menuItems[7][6] = 16;
                    break;
                }
            case 10:
                int firstUnlocked = 0;
                // The loop runs backward, so firstUnlocked ends on the lowest unlocked slot, or 0 if
                // none is unlocked. Slot kinds whose bit is clear in 0x3ed are hidden (-1), and
                // locked ones get -3, which still counts as a row but cannot be selected.
                for (int i = Actor.slotItems.length - 1; i >= 0; i--) {
                    if ((0x3ed & (1 << Actor.slotItems[i])) == 0) {
                        menuItems[10][i + 3] = -1;
                    } else if ((Actor.itemBits & (1 << Actor.slotItems[i])) != 0) {
                        firstUnlocked = i;
                        menuItems[10][i + 3] = i + 48;
                    } else {
                        menuItems[10][i + 3] = -3;
                    }
                }
                setCursor(firstUnlocked);
                if (upgradeHoldTimer <= 0) { upgradeHoldTimer = allocSlot(); }
                upgradeAvailable = false;
                selectTab(0);
                barWidth = 163840;
                for (int index = 0; index < Actor.slotItems.length; index++) {
                    setElementVisible(10, index + 36, false);
                }
                break;
            case 11:
            case 12:
                setCursor(1);
                break;
            case 13:
                setCursor(0);
                menuItems[13][3] = 64 + (optionFlags[2] == 2 ? 0 : 1);
                menuItems[13][4] = 66 + (optionFlags[3] == 2 ? 0 : 1);
                menuItems[13][8] = 71 + (optionFlags[0] == 2 ? 0 : 1);
                menuItems[13][9] = 73 + (optionFlags[1] == 2 ? 0 : 1);
                break;
            case 15:
                stopAllAudio();
                setCursor(0);
                menuItems[15][4] = 75 + (effectsOn ? 0 : 1);
                menuItems[15][3] = 77 + (bgMusicOn ? 0 : 1);
                menuItems[15][5] = 18 + (vibrationOn ? 0 : 1);
                break;
            default:
                setCursor(0);
                break;

        }
        if (screenLayer != -1 && screenId != 10) {
            copyScreenPositions(screenLayer);

            // The entry count is the row length minus the 3 leading and 2 trailing columns. Every
            // entry at -1 or below (-1, -2 or -3) is then removed from it.
            int entryCount = menuItems[screenId].length - 2 - 3;
            for (int j = 3; j < menuItems[screenId].length - 2; j++) {
                if (menuItems[screenId][j] <= -1) {
                    entryCount--;
                }
            }

            // A layout with more slots than visible entries pushes the list down 30 pixels per
            // empty slot. For example, 5 slots with 3 visible entries gives a shift of 60, and the
            // selected element's height shrinks by the same 60.
            int deltaPx = (getMenuRowCount(screenLayer) - entryCount) * 30;
            if (deltaPx >= 1) {
                int first = firstRowElements[screenId];
                int last = first + getMenuRowCount(screenLayer);

                // move list items
                for (int i = first; i < last; i++) {
                    int y = getElementY(screenLayer, i) + deltaPx;
                    setElementY(screenLayer, i, (short) y);
                }

                // move selected item
                int sel = activeElementIndex[screenLayer];
                int selY = getElementY(screenLayer, sel) + deltaPx;
                setElementY(screenLayer, sel, (short) selY);

                selectionHeight = getElementHeight(screenLayer, sel) - deltaPx;
            }
        }

        if (screenLayer != -1) {
            resetElementFrames(screenLayer);
            if (hasActiveElement(screenLayer)) {
                int sel = activeElementIndex[screenLayer];
                if (layoutRecords[screenLayer][sel][0] == 0) {
                    new StringBuffer()
                            .append("AURORA_INTERFACES_getHeight WARNING: it is neither k_GFE_RectItem nor , screen:")
                            .append(screenLayer).append(" elemId:").append(sel).toString();
                }
                // A selectionHeight of 0 means no shift was applied, so the element's full height is used.
                if (selectionHeight == 0) {
                    selectionHeight = getElementHeight(screenLayer, activeElementIndex[screenLayer]);
                }
                panels[18].setAnimation(30);
                panels[23].setAnimation(2);
                panels[27].setAnimation(0);
                panels[28].setAnimation(1);
                panels[29].setAnimation(2);
            }
        }
        if (isInLevel()) {
            paintWorld();
        }
        int visibleCount = 0;
        for (int j = 3; j < menuItems[screenId].length - 2; j++) {
            // Only entries of 0 or more count as visible, so -1, -2 and -3 all drop out.
            if (menuItems[screenId][j] != -3 && menuItems[screenId][j] > -1) {
                visibleCount++;
            }
        }
        // entryColumns lists the table columns of entries that can be selected, in order. For
        // example, columns 3, 4 and 5 with column 4 set to -2 give {3, 5}.
        entryColumns = new int[visibleCount];
        int k = 0;
        for (int j = 3; j < menuItems[screenId].length - 2 && k < visibleCount; j++) {
            if (menuItems[screenId][j] != -3 && menuItems[screenId][j] > -1) {
                entryColumns[k] = j;
                k++;
            }
        }
        // Both paths reset menuPhase to 0, which stops the highlight blink (that runs only at 3).
        if (switchState) {
            menuPhase = 0;
            screenDirty = true;
            setState(4, screen);

        } else {
            menuPhase = 0;
        }
        // The preset cursor is applied only after the table is rebuilt, so setCursor checks it
        // against the new screen's row length.
        if (presetCursor >= 0) {
            setCursor(presetCursor);
        }
        // Screen 7 without saved progress hides one entry, and its cursor is forced to 0 whatever presetCursor
        // asked for.
        if (screenId == 7 && !hasSavedProgress()) {
            setCursor(0);
        }
    }

    /**
     * Shows a menu screen without a preset cursor position.
     *
     * @param screen the screen ID to show
     * @param switchState whether to also switch the game state to this screen
     */
    static void showScreen(int screen, boolean switchState) {
        enterScreen(screen, switchState, -1);
    }

    private static void setCursor(int index) {
        // Entries start at column 3 of an action table row, and the last two columns are the
        // bottom bar labels. A cursor past the last entry falls back to the first entry.
        if ((selectedColumn = index + 3) >= menuItems[screenId].length - 2) {
            selectedColumn = 3;
        }
        cursorEntry = index;
        boxPhase = index;
        firstShown = 0;
    }

    private static void pushCursorHistory() {
        // Ring buffer of 10 cursor rows. cursorHistoryPos wraps from 9 to 0 and is advanced before the
        // write, so it always points at the newest entry. cursorHistory needs at least 10 slots.
        if (cursorHistoryPos >= 9) {
            cursorHistoryPos = 0;
        } else {
            cursorHistoryPos++;
        }
        cursorHistory[cursorHistoryPos] = (byte) (selectedColumn - 3);
    }

    private static void drawMenuItems(Graphics g, boolean redraw) {
        int itemCount;
        // Without saved progress, screen 7 shows one row fewer.
        if (screenId == 7 && !hasSavedProgress()) {
            itemCount = getMenuRowCount(screenLayer) - 1;
        } else {
            itemCount = getMenuRowCount(screenLayer);
        }
        int listTop = getElementY(screenLayer, firstRowElements[screenId]);
        if (screenDirty && redraw) {
            if (screenId == 10) {
                sprites[4].drawFrame(2, 0, 0, 0);
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 62, 240, 155);
                sprites[4].drawFrame(0, 0, 56, 0);
                sprites[4].drawFrame(0, 0, 212, 0);
                sprites[1].drawFrame(backGraphics, 4, 120, 110, 0);
                sprites[1].drawFrame(backGraphics, 4, 120, 170, 0);
                if (equipmentType == 0) {
                    sprites[1].drawFrame(backGraphics, 5, 120, 110, 0);
                } else if (equipmentType == 1) {
                    sprites[1].drawFrame(backGraphics, 5, 120, 170, 0);
                }
            } else {
                if (screenLayer != -1) {
                    drawScreen(g, screenLayer, redraw, -1);
                }
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, 240, 268);
                int items[] = menuItems[screenId];
                // A row count of 0 or less (and screen 10) falls back to the table's entry count.
                if (itemCount <= 0 || screenId == 10) {
                    itemCount = items.length - 2 - 3;
                }
                for (int i = 0; i < itemCount; i++) {
                    if (i == boxPhase) {
                        sprites[1].drawFrame(backGraphics, 5, 120, listTop + i * 40, 0);
                    } else {
                        sprites[1].drawFrame(backGraphics, 4, 120, listTop + i * 40, 0);
                    }
                }

                backGraphics.setClip(0, 0, 240, 268);
            }
        }
        if (menuPhase == 3) {
            // blink the highlight over the selected item
            for (int i = 0; i < itemCount; i++) {
                if (i == boxPhase) {
                    paintBackBuffer(g);
                    // Blinks with a period of 4 frames: the translucent bar shows for two frames
                    // and the plain frame 5 for two. Anchor 17 is Graphics.HCENTER | TOP.
                    if (frameCounter % 4 < 2) {
                        backGraphics.drawImage(highlightImage, 120, listTop + i * 40, 17);
                        animTick++;
                    } else {
                        sprites[1].drawFrame(backGraphics, 5, 120, listTop + i * 40, 0);
                    }
                    // screenDirty stays set so the blink is repainted on every update.
                    screenDirty = true;
                }
            }
        }
    }

    /**
     * Menu cursor model: cursorEntry indexes entryColumns (the selected entry), firstShown is the first
     * entry shown, boxPhase is the highlighted on-screen row, and shownRows is the number of rows
     * shown, so firstShown + boxPhase stays equal to cursorEntry.
     */
    private static void updateMenu(Graphics graphics, boolean redraw) {
        int items[] = menuItems[screenId];
        if (screenId == 7 && !hasSavedProgress()) {
            shownRows = getMenuRowCount(screenLayer) - 1;
        } else {
            shownRows = getMenuRowCount(screenLayer);
        }
        if (shownRows > entryColumns.length) shownRows = entryColumns.length;
        int bgArg = items[1];
        int fgArg = items[2];
        // move the selection up
        if ((keysPressed & 0x102) != 0) {
            // Up mirrors down: firstShown drops toward 0 first, and boxPhase only falls once
            // cursorEntry is below shownRows - 1. From entry 3 (firstShown 0, boxPhase 3), one press gives
            // entry 2 and boxPhase 2.
            if (--firstShown <= 0) {
                firstShown = 0;
            }
            if (--cursorEntry < 0) {
                cursorEntry = 0;
            }
            if (cursorEntry < shownRows - 1) {
                boxPhase--;
            }
            if (boxPhase < 0) {
                boxPhase = 0;
            }
            screenDirty = true;
        }
        // move the selection down
        if ((keysPressed & 0x4004) != 0) {
            // Down first scrolls the list and only then moves the highlight. With 6 entries and 4
            // rows, firstShown caps at 6 - 4 = 2; entries 1 and 2 keep boxPhase 0, and entries 3, 4
            // and 5 raise it to 1, 2 and 3.
            if (++firstShown >= entryColumns.length - 1 - (shownRows - 1)) {
                firstShown = entryColumns.length - 1 - (shownRows - 1);
            }
            if (++cursorEntry > entryColumns.length - 1) {
                cursorEntry = entryColumns.length - 1;
            }
            if (cursorEntry > entryColumns.length - 1 - (shownRows - 1)) {
                boxPhase++;
            }
            if (boxPhase > shownRows - 1) {
                boxPhase = shownRows - 1;
            }
        }
        // entryColumns must hold at least one visible entry; an empty list makes this index throw.
        selectedColumn = entryColumns[cursorEntry];
        if (screenDirty) {
            copyScreenPositions(screenLayer);
            drawMenuItems(graphics, redraw);
            if (screenId == 0 || screenId == 1 || screenId == 9 || screenId == 13) {
                panels[27].setAnimation(0);
                panels[27].setPosition(120, 240);
                panels[28].setAnimation(1);
                panels[28].setPosition(120, 57);
            }
            if (bgArg > -1 && titleElements[screenId] != -1) {
                if ((hasActiveElement(screenLayer) ? layoutRecords[screenLayer][activeElementIndex[screenLayer]][5] == 1 ? 1
                        : 0 : 0)
                        != 0) {
                    cachedPageIndex = -1;
                    drawElementText(backGraphics, screenLayer, titleElements[screenId], items[0], bgArg);
                }
            }
            if (fgArg > -1 && bodyElements[screenId] != -1) {
                if ((hasActiveElement(screenLayer) ? layoutRecords[screenLayer][activeElementIndex[screenLayer]][13] == 1 ? 1
                        : 0 : 0)
                        != 0) {
                    cachedPageIndex = -1;
                    drawElementText(backGraphics, screenLayer, bodyElements[screenId], items[0], fgArg);
                }
            }
            if (screenId != 10) {
                for (int row = 0; row < shownRows; row++) {
                    backGraphics.setColor(0xff0000);
                    // The row's text comes from the entry firstShown rows down the list, drawn 40
                    // pixels below the previous row.
                    int textId = items[entryColumns[row + firstShown]];
                    int rowY = getElementY(screenLayer, firstRowElements[screenId]) + row * 40;
                    // Ids 96 to 98 are the platform entries set in enterScreen and use
                    // fonts[1] palette 1.
                    if (textId != 96 && textId != 97 && textId != 98 || screenLayer == -1) {
                        fonts[1].setPalette(0);
                    } else {
                        fonts[1].setPalette(1);
                    }
                    if (textId > 0) {
                        drawLines(
                                backGraphics, fonts, null, items[0], textId, 1, 20, rowY, 200,
                                35, 0, 3);
                    }
                }

            } else {
                drawLines(
                        backGraphics, fonts, null, items[0], items[entryColumns[cursorEntry]],
                        1, 20, 84, 200, 35, 0, 3);
            }
            // Cleared before the overlays, so the back buffer is rebuilt only when something marks
            // it dirty.
            screenDirty = false;
            if (screenId != 10) {
                if (screenLayer != -1) {
                    drawScreen(backGraphics, screenLayer, false, 1);
                }
            }
            if (screenId == 10) {
                // On screen 10 both bottom bars are hidden while equipmentType is 2 and cursorY is
                // below 4. The bar from the second-last column also needs upgradeAvailable.
                if (equipmentType != 2 || cursorY >= 4) {
                    if ((items = menuItems[screenId])[items.length - 1] > -1) {
                        drawBottomBar(backGraphics, items[items.length - 1], 8);
                    }
                    if (items[items.length - 2] > -1 && upgradeAvailable) {
                        drawBottomBar(backGraphics, items[items.length - 2], 4);
                    }
                }
            } else {
                if (items[items.length - 1] > -1) {
                    drawBottomBar(backGraphics, items[items.length - 1], 8);
                }
                if (items[items.length - 2] > -1) {
                    drawBottomBar(backGraphics, items[items.length - 2], 4);
                }
            }
            paintBackBuffer(graphics);
        } else {
            paintBackBuffer(graphics);
        }
        if (screenId == 0 || screenId == 1 || screenId == 9 || screenId == 13) {
            // The arrow placed at y 240 shows while entries remain below the selection, and the
            // one at y 57 shows when the selection is not the first entry.
            if (cursorEntry < entryColumns.length - 1) {
                panels[27].draw(graphics);
            }
            if (cursorEntry > 0) {
                panels[28].draw(graphics);
            }
        }
        if (screenId == 10) {
            drawItemLabel(
                    graphics, getElementX(10, 15), getElementY(10, 15), false
            );
            drawElementText(graphics, 10, 18, 0, 46);
            sprites[3].drawFrame(89, 30, 65, 0);
            sprites[3].drawFrame(92, 110, 65, 0);
            sprites[3].drawFrame(91, 190, 65, 0);
            if (selectedColumn == 3) {
                sprites[3].drawFrame(81, 30, 65, 0);
            } else if (selectedColumn == 5) {
                sprites[3].drawFrame(88, 108, 65, 0);
            } else if (selectedColumn == 6) {
                sprites[3].drawFrame(83, 188, 62, 0);
            }
            fonts[1].setPalette(1);
            drawLines(
                    graphics, fonts, null, 0, 54,
                    1, 15, 110, 200, 35, 0, 3);
            drawLines(
                    graphics, fonts, null, 0, 55,
                    1, 15, 170, 200, 35, 0, 3);
            if (equipmentType == 0) {
                fonts[0].setPalette(2);
                // selectedColumn - 3 is the selected slot. An upgrade not yet bought shows its cost
                // through text 58, and a bought one shows text 60.
                if (!isUpgradeMaxed(selectedColumn - 3, 0)) {
                    setArgument(0, getProgressGap(selectedColumn - 3, 0));
                    drawLines(
                            graphics, fonts, null, 0, 58,
                            0, 5, 145, 200, 35, 0, 20);
                } else {
                    drawLines(
                            graphics, fonts, null, 0, 60,
                            0, 5, 145, 200, 35, 0, 20);
                }
                fonts[0].setPalette(1);
                if (!isUpgradeMaxed(selectedColumn - 3, 1)) {
                    setArgument(0, getProgressGap(selectedColumn - 3, 1));
                    drawLines(
                            graphics, fonts, null, 0, 58,
                            0, 5, 205, 200, 35, 0, 20);
                } else {
                    drawLines(
                            graphics, fonts, null, 0, 60,
                            0, 5, 205, 200, 35, 0, 20);
                }
            } else {
                fonts[0].setPalette(1);
                if (!isUpgradeMaxed(selectedColumn - 3, 0)) {
                    setArgument(0, getProgressGap(selectedColumn - 3, 0));
                    drawLines(
                            graphics, fonts, null, 0, 58,
                            0, 5, 145, 200, 35, 0, 20);
                } else {
                    drawLines(
                            graphics, fonts, null, 0, 60,
                            0, 5, 145, 200, 35, 0, 20);
                }
                fonts[0].setPalette(2);
                if (!isUpgradeMaxed(selectedColumn - 3, 1)) {
                    setArgument(0, getProgressGap(selectedColumn - 3, 1));
                    drawLines(
                            graphics, fonts, null, 0, 58,
                            0, 5, 205, 200, 35, 0, 20);
                } else {
                    drawLines(
                            graphics, fonts, null, 0, 60,
                            0, 5, 205, 200, 35, 0, 20);
                }
            }
            drawUpgradeBar(
                    graphics, selectedColumn - 3, 0, 24
            );
            drawUpgradeBar(
                    graphics, selectedColumn - 3, 1, 30
            );
            drawElementText(
                    graphics, 10, 17, 0, 57
            );
            if (equipmentType == 2) {
                drawPanel(graphics);
            }
        }
        // Moves element 7 beside the row showing column 5 (the platform entry). This happens only
        // while the platform entry is present.
        if (!moreGamesVisited && screenId == 0 && menuItems[0][5] != -2) {
            for (int row = 0; row < shownRows; row++) {
                int selRow = 0;
                if (entryColumns[row + firstShown] == 5) {
                    selRow = row;
                }
                int rowY = getElementY(screenLayer, firstRowElements[screenId]) + selRow * 40;
                setElementY(screenLayer, 7, (short) rowY);
                if (entryColumns[row + firstShown] == 5) {
                    drawGraphElement(
                            graphics, screenLayer, 7, 0, 0, false
                    );
                }
            }

        }
    }

    // Audio channel and record store handling, menu actions, the data file reader and the segment decoder.

	static long downTime;
	static int frameCount;
	private static boolean hidden;
	private static boolean interrupted;
	private static int pendingScreen;
	private static int previousScreen;
	private static boolean transitioning;
	private static boolean keysLocked;
	private static int mapOffset;
	private static boolean dialogVisible;
	private static int dialogX;
	private static int dialogY;
	private static boolean popupVisible;
	private static int popupXIntValue;
	private static int popupYIntValue;
	private static int hintX;
	private static int hintY;
	private static int gcCounter;
	private static byte[] levelData;
	private static byte[] levelProgress;
	private static Actor[] activeObjects;
	private static short[] tileMapShorts;
	static int tileCount;
	private static int[][] collisionMapTableInts;
	private static byte[] tileFlagsBytes;
	private static byte[][] mapRows;
	private static byte[] backgroundData;
	private static byte[] foregroundData;
	private static byte[] overlayDataBytes;
	private static byte[] scriptData;
	private static int[] segmentOffsets;
	private static int segmentCount;
	private static int nextSegment;
	private static InputStream dataStream;
	private static boolean compressed;
	private static byte[] soundPriorities;
	private static byte[] soundKinds;
	private static long[] channelEndTimes;
	private static long audioGcTime;
	private static boolean[][] midiMask1;
	private static byte[][] midiVolumes;
	private static int audioState;
	private static boolean musicStarted;
	private static int musicTimerSlot;
	private static int audioFade;
	private static byte[][] mimeTypes;
	private static byte[] decoderInput;
	private static int decoderInputLength;
	private static long rangeSize;
	private static long rangeCode;
	private static byte[] decoderOutput;
	private static int decoderInputPos;
	private static short[] probabilities;

	private static void drawBottomBar(Graphics g, int frame, int flags) {
		// Flag 4 draws the label at the bottom left (x 0); otherwise at the bottom right (x 240).
		if ((flags & 4) != 0) {
			sprites[17].drawFrame(g, frame, 0, 268, 0);
			return;
		}
		sprites[17].drawFrame(g, frame, 240, 268, 0);
	}

	private static void onMenuCommand(int command) {
		switch (command) {
			case 0: {
				if (screenId == 15) {
					try {
						if (AudioChannels.isPlaying(0)) {
							stopAudioChannel(1);
						}
					} catch (Exception exception) {
					}
				}
				clearKeyStates();
				discardInput(0);
				// Back: the state history gives the menu (or screen) that opened this one.
				if (gameState == 4 || gameState == 10) {
					advanceHistory();
				}
				// cursorHistoryPos walks down from 9 to 0 and wraps, so cursorHistory needs at least 10
				// entries.
				int savedCursor = cursorHistory[cursorHistoryPos] & 0xff;
				if (cursorHistoryPos > 0) {
					cursorHistoryPos--;
				} else {
					cursorHistoryPos = 9;
				}
				switch (gameState) {
					case 4:
						if (subMode == 0) {
							enterScreen(0, true, savedCursor);
						} else {
							enterScreen(subMode, false, savedCursor);
						}
						cursorEntry = 0;
						firstShown = 0;
						boxPhase = 0;
						// Returning to the first row puts the cursor on that row's first item.
						selectedColumn = entryColumns[cursorEntry];
						screenDirty = true;
						return;
					case 7:
						pauseAudio();
						openPauseMenu();
						break;
					default:
						break;
				}
				return;
			}
			case 1: {
				if (!toggleAudioOption()) {
					if (isVibrationItem()) {
						toggleVibration();
						return;
					}
					menuPhase = 2;
				}
				break;
			}
			default:
				break;
		}
	}

	private static void resetLevelState() {
		if (levelProgress == null) levelProgress = new byte[20];
		// Only the first 20 progress bytes are cleared.
		for (int i = 0; i < 20; i++) {
			levelProgress[i] = 0;
		}
		firstShown = 0;
		backgroundData = null;
		scriptData = null;
		resetObjects();
		resetEffects();
		releaseResources(true);
		scriptPos = 0;
		foregroundData = null;
		saveRecords();
		overlayDataBytes = null;
		resetCameraMode();
	}

	private static boolean toggleAudioOption() {
		// Items 3, 4 and 5 of menus 7 and 15 are the two audio toggles and vibration; label ids
		// 75/76 and 77/78 are the on/off pairs.
		if (screenId == 7 && selectedColumn == 4 || screenId == 15 && selectedColumn == 4) {
			effectsOn = !effectsOn;
			menuItems[screenId][selectedColumn] = 75 + (effectsOn ? 0 : 1);
			if (effectsOn) {
				playSound(11);
			} else {
				// Turning effectsOn off silences the effect channels, and turning bgMusicOn off
				// silences channel 0.
				stopAudioChannel(0);
			}
			screenDirty = true;
			return true;
		}
		if (screenId == 7 && selectedColumn == 3 || screenId == 15 && selectedColumn == 3) {
			bgMusicOn = !bgMusicOn;
			menuItems[screenId][selectedColumn] = 77 + (bgMusicOn ? 0 : 1);
			if (bgMusicOn) {
				if (screenId == 15) {
					startBGMusic(9, 1);
				} else {
					startBGMusic(5, 1);
				}
			} else {
				stopAudioChannel(1);
			}
			screenDirty = true;
			return true;
		}
		return false;
	}

	private static boolean isVibrationItem() {
		if (screenId == 7 && selectedColumn == 5 || screenId == 15 && selectedColumn == 5) {
			return true;
		}
		return false;
	}

	private static void toggleVibration() {
		vibrationOn = !vibrationOn;
		menuItems[screenId][selectedColumn] = 18 + (vibrationOn ? 0 : 1);
		if (vibrationOn) {
			vibrateIfDue();
		} else {
			Display.getDisplay(GloftSPAW.instance).vibrate(0);
		}
		saveRecords();
		screenDirty = true;
	}

	private static boolean isPausableScreen() {
		for (int i = 0; i < pausableScreens.length; i++) {
			if (screenId == pausableScreens[i]) {
				return true;
			}
		}
		return false;
	}

	static void openDataFile(String path) {
		closeDataFile();
		try {
			dataStream = path.getClass().getResourceAsStream(path);
			// First byte is the compression flag, second the segment count, so at most 255
			// offsets.
			compressed = dataStream.read() == 1;
			segmentOffsets = new int[segmentCount = dataStream.read()];
			// offsets are stored as little-endian 32-bit values
			for (int i = 0; i < segmentCount; i++) {
				segmentOffsets[i] = dataStream.read() & 0xff;
				segmentOffsets[i] |= (dataStream.read() & 0xff) << 8;
				segmentOffsets[i] |= (dataStream.read() & 0xff) << 16;
				segmentOffsets[i] |= (dataStream.read() & 0xff) << 24;
			}
			nextSegment = 0;
		} catch (Exception exception) {
		}
		System.gc();
	}

	// Segments are read in ascending order only. Compressed segments start with a 13-byte
	// header (properties byte, dictionary size, output size) followed by a range-coded stream.
	static byte[] decodeSegment(int index) {
		byte[] data = null;
		// segmentOffsets holds one more entry than there are segments, so the last usable index is
		// segmentCount - 2 and a segment's size is the next offset minus its own.
		if (index >= 0 && index < segmentCount - 1) {
			int size;
			if ((size = segmentOffsets[index + 1] - segmentOffsets[index]) == 0) {
				return null;
			}
			try {
				// The stream cannot rewind, so a segment already passed can never be read again
				// until the file is reopened.
				if (index < nextSegment) {
					return null;
				}
				int skip;
				// Skip is measured from the start of nextSegment, which is where the previous read
				// left the stream.
				if ((skip = segmentOffsets[index] - segmentOffsets[nextSegment]) > 0) {
					new DataInputStream(dataStream).skipBytes(skip);
				}
				data = new byte[size];
				new DataInputStream(dataStream).readFully(data);
				nextSegment = index + 1;
				if (compressed) {
					byte[] packed = data;
					byte[] header = new byte[13];
					byte[] body = new byte[packed.length - 13];
					System.arraycopy(packed, 0, header, 0, 13);
					System.arraycopy(packed, 13, body, 0, body.length);
					int[] properties = new int[5];
					for (int k = 0; k < 5; k++) {
						properties[k] = header[k] & 0xff;
					}
					int outSize = 0;
					for (int k = 0; k < 4; k++) {
						outSize += (header[k + 5] & 0xff) << (k << 3);
					}
					int propertyByte = properties[0];
					// The properties byte packs pb * 45 + lp * 9 + lc. Example: 93 gives pb 2, lp
					// 0, lc 3.
					int posBits = propertyByte / 45;
					int remainder = propertyByte % 45;
					int literalPosBits = remainder / 9;
					int literalContextBits = remainder % 9;
					// 1846 fixed probabilities come before the literal coders, 768 per literal
					// context. With lc 3 and lp 0 that is 1846 + 6144 = 7990 shorts.
					int probCount = 1846 + (768 << literalContextBits + literalPosBits);
					decoderOutput = new byte[outSize];
					probabilities = new short[probCount];
					int bufferBytes = probCount << 1;
					int requiredCount = 1846 + (768 << literalContextBits + literalPosBits);
					short[] probs = probabilities;
					int state = 0;
					int prevIsMatch = 0;
					int prevByte = 0;
					int rep0 = 1;
					int rep1 = 1;
					int rep2 = 1;
					int rep3 = 1;
					int pos = 0;
					int posMask = (1 << posBits) - 1;
					int literalPosMask = (1 << literalPosBits) - 1;
					if (bufferBytes >= requiredCount << 1) {
						for (int k = 0; k < requiredCount; k++) {
							// 1024 is half of the 11-bit probability scale, meaning a 50/50
							// starting guess for every bit.
							probs[k] = 1024;
						}
						decoderInput = body;
						decoderInputLength = body.length;
						decoderInputPos = 0;
						rangeCode = 0L;
						rangeSize = 4294967295L;
						// The range coder primes its code value with the first five input bytes.
						for (int k = 0; k < 5; k++) {
							rangeCode = rangeCode << 8 | nextInputByte();
						}
						while (pos < outSize) {
							int posState = pos & posMask;
							if (decodeBit(0 + (state << 4) + posState) == 0) {
								// Picks the literal coder from the low lp bits of the position and
								// the top lc bits of the previous byte.
								int probBase = 1846 + 768 * (((pos & literalPosMask) << literalContextBits)
										+ ((prevByte & 0xff) >> 8 - literalContextBits));
								// Literal state update: states 0-3 go to 0, 4-9 drop by 3, 10-11
								// drop by 6.
								if (state < 4) {
									state = 0;
								} else if (state < 10) {
									state -= 3;
								} else {
									state -= 6;
								}
								// After a match the literal is coded against the byte at distance
								// rep0 until the first bit that differs; the remaining bits then
								// use the plain literal tree.
								if (prevIsMatch != 0) {
									byte matchByte = decoderOutput[pos - rep0];
									int symbol = 1;
									do {
										int matchBit = matchByte >> 7 & 1;
										matchByte <<= 1;
										int bit = decodeBit(probBase + (matchBit + 1 << 8) + symbol);
										symbol = symbol << 1 | bit;
										if (matchBit != bit) {
											for (; symbol < 256; symbol = symbol << 1 | decodeBit(probBase + symbol)) {
											}
											break;
										}
									} while (symbol < 256);
									prevByte = symbol & 0xff;
									prevIsMatch = 0;
								} else {
									int symbol = 1;
									while ((symbol = symbol << 1 | decodeBit(probBase + symbol)) < 256) {
									}
									prevByte = symbol & 0xff;
								}
								decoderOutput[pos++] = (byte) prevByte;
								continue;
							}
							prevIsMatch = 1;
							int length;
							// Probability 192 + state selects a repeat distance over a new one;
							// 204 picks rep0 over rep1-3.
							if (decodeBit(state + 192) == 1) {
								if (decodeBit(state + 204) == 0) {
									// A zero bit here is a single byte copied from distance rep0,
									// with no length field.
									if (decodeBit(240 + (state << 4) + posState) == 0) {
										state = state < 7 ? 9 : 11;
										prevByte = decoderOutput[pos - rep0] & 0xff;
										decoderOutput[pos++] = (byte) prevByte;
										continue;
									}
								} else {
									int distance;
									if (decodeBit(state + 216) == 0) {
										distance = rep1;
									} else {
										if (decodeBit(state + 228) == 0) {
											distance = rep2;
										} else {
											distance = rep3;
											rep3 = rep2;
										}
										rep2 = rep1;
									}
									rep1 = rep0;
									rep0 = distance;
								}
								// 1332 is the repeat-length coder, 818 the match-length coder;
								// both take posState.
								length = decodeLength(1332, posState);
								state = state < 7 ? 8 : 11;
							} else {
								rep3 = rep2;
								rep2 = rep1;
								rep1 = rep0;
								state = state < 7 ? 7 : 10;
								length = decodeLength(818, posState);
								int posSlot;
								// Lengths above 3 share the last slot tree; each tree has 64
								// leaves, so 6 bits.
								if ((posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
									int numDirectBits = (posSlot >> 1) - 1;
									// Example: slot 9 has 3 extra bits and base (2|1) << 3 = 24,
									// covering distances 24-31.
									int distanceBase = (2 | posSlot & 1) << numDirectBits;
									if (posSlot < 14) {
										rep0 = distanceBase
												+ decodeReverseBits(distanceBase + 688 - posSlot - 1, numDirectBits);
									} else {
										int directBits = numDirectBits - 4;
										long range = rangeSize;
										long code = rangeCode;
										int result = 0;
										for (int k = directBits; k > 0; k--) {
											range >>= 1;
											result <<= 1;
											if (code >= range) {
												code -= range;
												result |= 1;
											}
											// Keeps the range at 2^24 or above by shifting in
											// another input byte.
											if (range < 16777216L) {
												range <<= 8;
												code = code << 8 | nextInputByte();
											}
										}
										rangeSize = range;
										rangeCode = code;
										rep0 = distanceBase + (result << 4) + decodeReverseBits(802, 4);
									}
								} else {
									rep0 = posSlot;
								}
								// Distances are coded zero-based, so 0 means the byte just
								// written.
								rep0++;
							}
							// The shortest match is 2 bytes; the copy also stops at outSize so a
							// match cannot overrun the buffer.
							length += 2;
							do {
								prevByte = decoderOutput[pos - rep0] & 0xff;
								decoderOutput[pos++] = (byte) prevByte;
							} while (--length > 0 && pos < outSize);
						}
					}
					// The probability table and input are dropped before returning, so only the
					// decoded bytes stay live.
					probabilities = null;
					decoderInput = null;
					System.gc();
					data = decoderOutput;
					decoderOutput = null;
				}
			} catch (Exception exception) {
			}
			System.gc();
			return data;
		}
		return null;
	}

	/**
	 * Safe to call when no file is open; clears the offset table so decodeSegment returns null
	 * until reopened.
	 */
	static void closeDataFile() {
		if (dataStream != null) {
			try {
				dataStream.close();
				dataStream = null;
			} catch (Exception exception) {
				// ignore
			}
		}
		segmentOffsets = null;
		segmentCount = 0;
	}

	/**
	 * Uses the record store "a", created if missing. Returns null on any failure; the store is
	 * always closed.
	 */
	private static byte[] readRecord(int id) {
		RecordStore recordStore = null;
		byte[] result = null;
		try {
			recordStore = RecordStore.openRecordStore("a", true);
			result = recordStore.getRecord(id);
		} catch (Exception exception) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception exception1) {
				}
			}
		}
		return result;
	}

	/**
	 * setRecord replaces an existing record, so id must already exist; failures are ignored.
	 */
	private static void writeRecord(int id, byte[] data) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("a", true);
			recordStore.setRecord(id, data, 0, data.length);
		} catch (Exception exception) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception exception1) {
				}
			}
		}
	}

	private static void initAudioBuffers() {
		try {
			AudioChannels.init(37);
			AudioChannels.setVolume(100);
			mimeTypes = new byte[3][];
			mimeTypes[0] = "audio/x-wav".getBytes();
			mimeTypes[1] = "audio/midi".getBytes();
			mimeTypes[2] = "audio/mpeg".getBytes();
		} catch (Exception ex) {
		}
		// 37 sound slots start at kind -1, which playSound never plays.
		soundKinds = new byte[37];
		for (int i = 0; i < 37; i++) {
			soundKinds[i] = -1;
		}
		channelEndTimes = new long[3];
		for (int i = 0; i < 3; i++) {
			channelEndTimes[i] = -1L;
		}
		soundPriorities = new byte[37];
	}

	/**
	 * Argument 1 or 2 stops channel 0, which carries background music; any other value stops the
	 * effect channels 1 and 2.
	 */
	private static void stopAudioChannel(int kind) {
		if (kind == 1 || kind == 2) {
			AudioChannels.stop(0);
		} else {
			AudioChannels.stop(1);
			AudioChannels.stop(2);
		}
	}

	private static void stopAllAudio() {
		for (int i = 0; i < 3; i++) {
			AudioChannels.stop(i);
		}
	}

	private static void pauseAudio() {
		if (effectsOn) {
			AudioChannels.stop(1);
			AudioChannels.stop(2);
		}
		if (bgMusicOn) {
			AudioChannels.stop(0);
		}
		if (audioState >= 0) {
			if (audioState == 1) {
				audioState = 5;
				return;
			}
			if (audioState == 2 || audioState == 3) {
				audioState = 6;
			}
		}
	}

	/**
	 * Effects play on channel 1 or 2 only when effectsOn is set and the sound's kind is 0. A
	 * channel marked -1 is free; -2 marks one just started.
	 */
	static void playSound(int index) {
		if (effectsOn && soundKinds[index] == 0) {
			boolean busy = false;
			if (hasPhoneFlag(0)) {
				try {
					busy = AudioChannels.isPlaying(0);
				} catch (Exception exception) {
				}
			}
			if (!busy) {
				int priority = soundPriorities[index] & 0xFF;
				int channel = -1;
				try {
					if (channelEndTimes[1] == -1L) {
						channel = 1;
					} else if (!hasPhoneFlag(127) && channelEndTimes[2] == -1L) {
						channel = 2;
					} else {
						int sound1 = AudioChannels.getCurrentSound(1);
						int priority1 = soundPriorities[sound1] & 0xFF;
						int sound2 = AudioChannels.getCurrentSound(2);
						int priority2 = soundPriorities[sound2] & 0xFF;
						if (priority >= priority1 && priority1 >= priority2) {
							channel = 1;
						} else if (!hasPhoneFlag(127) && priority >= priority2) {
							channel = 2;
						} else {
							channel = -1;
						}
					}
				} catch (Exception exception) {
				}
				// With platform flag 2, effects are skipped below 150000 bytes of free memory.
				if (hasPhoneFlag(2) && (int) Runtime.getRuntime().freeMemory() < 150000) {
					channel = -1;
				}
				if (channel >= 0) {
					channelEndTimes[channel] = -2L;
					AudioChannels.play(channel, index, 1, 100, priority);
				}
			}
		}
	}

	/**
	 * Background music always uses channel 0 and is gated by bgMusicOn, not effectsOn.
	 */
	static void startBGMusic(int sound, int loops) {
		if (bgMusicOn) {
			if (hasPhoneFlag(2)) {
				if (!((int) Runtime.getRuntime().freeMemory() >= 150000)) {
					return;
				}
			}
			AudioChannels.play(0, sound, loops, 100, soundPriorities[sound] & 0xFF);
		}
	}

	private static void updateAudio() {
		if (hasPhoneFlag(107) && (bgMusicOn || effectsOn) && (frameTime < 0L || frameTime - audioGcTime > 2000L)
				&& (int) Runtime.getRuntime().freeMemory() < 150000) {
			collectGarbageAndWait();
			audioGcTime = frameTime;
		}
		int musicId;
		if (gameState == 7 && bgMusicOn && levelHeader != null && (!hasPhoneFlag(2) || !musicStarted)
				&& (musicId = levelHeader[4] & 0xFF) >= 0) {
			try {
				int currentSound = AudioChannels.getCurrentSound(0);
				boolean playing = AudioChannels.isPlaying(0);
				int pending = queuedType5Count;
				if (!playing && audioState != 0 && (audioState != 1 || currentSound != musicId)) {
					audioState = 0;
				}
				// audioState 5 and 6 wait for channel 0 to report playing, then move to 1 and 2.
				switch (audioState) {
					case 0: {
						if (musicStarted && !isSlotReady(musicTimerSlot, 45000)) {
							if (playing && currentSound == musicId) {
								audioState = 1;
							}
							break;
						}
						boolean enoughMemory = true;
						if (hasPhoneFlag(107) && (int) Runtime.getRuntime().freeMemory() < 150000) {
							enoughMemory = false;
						}
						if (!playing && enoughMemory && !musicStarted && pending == 0) {
							audioState = 5;
							AudioChannels.play(0, musicId, 1, 100, soundPriorities[musicId] & 0xFF);
							musicStarted = true;
						}
						if (pending > 0) {
							boolean memoryLeft = true;
							if (hasPhoneFlag(107) && (int) Runtime.getRuntime().freeMemory() < 150000) {
								memoryLeft = false;
							}
							if (!playing && memoryLeft && !musicStarted) {
								audioState = 6;
								AudioChannels.play(0, musicId, 1, 100, soundPriorities[musicId] & 0xFF);
								musicStarted = true;
							}
						}
						break;
					}
					case 1:
						if (audioState == 1 && !playing && currentSound == currentSound) {
							touchSlot(musicTimerSlot);
							audioState = 0;
							nextRandom();
						}
						break;
					case 2:
						if (pending == 0) {
							audioState = 3;
							touchSlot(musicTimerSlot);
						}
						break;
					case 3:
						if (pending == 0) {
							if (isSlotReady(musicTimerSlot, 5000)) {
								audioState = 4;
								// fade out from volume 70, kept with 14 fraction bits
								audioFade = 1146880;
							}
							break;
						}
						audioState = 2;
						break;
					case 4: {
						int elapsed = (int) downTime;
						int volume;
						// 819200 is 50 in the 14-bit fixed format, so volume falls 50 units per
						// 1000 of elapsed time: from 70 to zero in 1400.
						if ((volume = (audioFade -= elapsed * 819200 / 1000) >> 14) > 0) {
							setMusicChannelVolumes(musicId, 0, volume);
							break;
						}
						setMusicChannelVolumes(musicId, 0, 0);
						audioState = 1;
						break;
					}
					default:
						break;
				}
			} catch (Exception ex) {
			}
		}
		AudioChannels.update();
		int channel = 0;
		try {
			for (; channel < 3; channel++) {
				// An ended channel is freed at once, or with platform flag 127 held for 500 more
				// before reuse.
				if (channelEndTimes[channel] == -2L) {
					if (!AudioChannels.isPlaying(channel)) {
						if (hasPhoneFlag(127)) {
							channelEndTimes[channel] = frameTime;
						} else {
							channelEndTimes[channel] = -1L;
						}
					}
				} else if (channelEndTimes[channel] >= 0L && frameTime - channelEndTimes[channel] > 500L) {
					channelEndTimes[channel] = -1L;
				}
			}
		} catch (Exception ex) {
		}
		if (gameState == 7 && bgMusicOn && levelHeader != null && !hasPhoneFlag(0)) {
			int levelMusic = levelHeader[4] & 0xFF;
			switch (audioState) {
				case 5:
					try {
						if (AudioChannels.isPlaying(0)) {
							setMusicChannelVolumes(levelMusic, 0, 0);
							audioState = 1;
						}
						return;
					} catch (Exception e) {
						return;
					}
				case 6:
					try {
						if (AudioChannels.isPlaying(0)) {
							setMusicChannelVolumes(levelMusic, 1, 0);
							audioState = 2;
						}
						return;
					} catch (Exception e) {
						break;
					}
				default:
					break;
			}
		}
	}

	private static void loadChannelTables(byte[] data) {
		midiMask0 = new boolean[4][16];
		midiMask1 = new boolean[4][16];
		midiVolumes = new byte[4][16];

		int i = 0;
		// Records are an id byte, a tag byte and 16 payload bytes; id must be below 4. An unknown
		// tag takes no payload, so the next byte is read as an id.
		while (i < data.length) {
			int id = data[i++] & 0xFF;
			int tag = data[i++] & 0xFF;
			int j;
			switch (tag) {
				case 0:
					for (j = 0; j < 16; ++j) {
						midiMask0[id][j] = (data[i++] & 0xFF) == 1;
					}
					break;
				case 1:
					for (j = 0; j < 16; ++j) {
						midiMask1[id][j] = (data[i++] & 0xFF) == 1;
					}
					break;
				case 2:
					for (j = 0; j < 16; ++j) {
						midiVolumes[id][j] = data[i++];
					}

			}
		}

		// Loading new channel tables restarts the level music state machine.
		audioState = 0;
		musicStarted = false;
		musicTimerSlot = allocSlot();
	}

	private static int channelVolume(int trackId, int midiChannel, int percent) {
		// Example: stored value 200 at percent 50 gives 100.
		int value = midiVolumes[trackId][midiChannel] & 0xFF;
		return value * percent / 100;
	}

    /**
     * All text layout state lives in static fields, so only one text block's layout is cached at a
     * time, shared by every caller.
     */

    private static int lineCount;
    private static int kerning;
    private static byte[] glyphWidths;
    private static byte[][] pageTexts;
    private static short[][] pageOffsets;
    private static int lineDebugFlags;
    private static int cachedEntry;
    private static byte currentStyle;
    private static byte argCursor;
    private static int[] lineWidths;
    private static byte[] lineFontIndex;
    private static int currentLine;
    /**
     * The page arrays are parallel, indexed by page, with one extra entry after the last page
     * marking its end.
     */
    private static int[] pageEnds;
    private static int[] pageFirstLine;
    private static int[] pageHeights;
    private static int[] pageWidths;
    private static byte[] pageArgCursors;
    private static byte[] pageFonts;
    private static byte[] pageStyles;
    private static byte currentLayoutPage;
    private static int[] argValues;
    private static byte[] digitBuffer;

    private static void setMusicChannelVolumes(int trackId, int table, int percent) {
        int playingTrack = AudioChannels.getCurrentSound(0);
        // Acts only when channel 0 is active, its track equals trackId, and trackId's bit falls inside
        // the mask 7.
        if (AudioChannels.isPlaying(0) && playingTrack == trackId && (1 << trackId & 7) != 0) {
            if (table == 0) {
                for (int midiChannel = 0; midiChannel < 16; midiChannel++) {
                    int volume = channelVolume(trackId, midiChannel, percent);
                    // MIDI channels flagged for this trackId use the fixed percent 70 instead of percent.
                    if (midiMask0[trackId][midiChannel]) {
                        volume = channelVolume(trackId, midiChannel, 70);
                    }
                    AudioChannels.setMidiVolume(0, midiChannel, volume);
                }
            } else {
                for (int midiChannel = 0; midiChannel < 16; midiChannel++) {
                    int volume = channelVolume(trackId, midiChannel, percent);
                    if (midiMask1[trackId][midiChannel]) {
                        volume = channelVolume(trackId, midiChannel, 70);
                    }
                    AudioChannels.setMidiVolume(0, midiChannel, volume);
                }
            }
        }
    }

    /**
     * Vibrates for 800 ms at most once per second while vibrationOn is set. The timestamp moves only
     * when a vibration fires.
     */
    static void vibrateIfDue() {
        long elapsed = System.currentTimeMillis() - lastVibrateTime;
        if (vibrationOn && elapsed > 1000L) {
            Display.getDisplay(GloftSPAW.instance).vibrate(800);
            lastVibrateTime = System.currentTimeMillis();
        }
    }

    /**
     * The data holds a 4-byte entry count, then one 4-byte end offset per entry, then the text
     * bytes. The count must be at least 1, because the byte length comes from the last offset.
     */
    private static void loadPage(int page, byte[] data) {
        int offset = 0;
        int count = readInt(data, 0);
        offset += 4;
        pageOffsets[page] = new short[count];
        for (int i = 0; i < count; i++) {
            pageOffsets[page][i] = (short) readInt(data, offset);
            offset += 4;
        }
        // The last offset is read as a signed short here, so it must stay below 32768.
        pageTexts[page] = new byte[pageOffsets[page][count - 1]];
        for (int i = 0; i < pageTexts[page].length; i++) {
            pageTexts[page][i] = data[offset++];
        }
    }

    /**
     * After this, entryStart and entryLength return -1 for the page until it is loaded again.
     */
    private static void clearPage(int page) {
        pageOffsets[page] = null;
        pageTexts[page] = null;
        System.gc();
    }

    /**
     * Gives the start of an entry within the page bytes: 0 for the first entry, otherwise the
     * previous end offset. With offsets {5, 12, 20}, index 2 starts at 12. The result is -1 for a
     * page outside 0..29, an unloaded page or a bad index.
     */
    private static int entryStart(int page, int index) {
        if (page >= 0 && page < 30 && pageTexts[page] != null && pageOffsets[page] != null && index >= 0 && index < pageOffsets[page].length) {
            if (index == 0) {
                return 0;
            }
            return pageOffsets[page][index - 1] & 0xffff;
        }
        return -1;
    }

    /**
     * Gives the entry's length measured from base. With offsets {5, 12, 20}, index 2 and base 12
     * give 8. A negative base, such as -1 from entryStart, yields -1.
     */
    private static int entryLength(int page, int index, int base) {
        if (page >= 0 && page < 30 && pageTexts[page] != null && pageOffsets[page] != null && index >= 0 && index < pageOffsets[page].length && base >= 0) {
            return (pageOffsets[page][index] & 0xffff) - base;
        }
        return -1;
    }

    /**
     * Indices of 10 and above are ignored. The stored values are consumed in order by %n and %i.
     */
    private static void setArgument(int index, int value) {
        if (index < 10) {
            argValues[index] = value;
        }
    }

    private static boolean drawLines(Graphics graphics, Sprite[] fonts, Sprite icons, int page, int entry, int startFont, int startX, int startY, int maxWidth, int boxHeight,
                                     int pageIndex, int flags) {
        // Layout is cached for one (page, entry) block. Any other block resets the cursors and
        // starts layout from the beginning.
        if (page != cachedPageIndex || entry != cachedEntry) {
            currentLayoutPage = 0;
            currentLine = 0;
            cachedPageIndex = page;
            cachedEntry = entry;
            activeFont = (byte) startFont;
            textLineGap = fonts[startFont].getLineGap();
            currentStyle = 0;
            argCursor = 0;
        }
        int regionOffset = entryStart(page, entry);
        int regionLen = entryLength(page, entry, regionOffset);
        byte[] bytes = pageTexts[page];
        int align = flags;
        int pageNo = pageIndex;
        int height = boxHeight;
        int width = maxWidth;
        int y = startY;
        int x = startX;
        int textLen = regionLen;
        int textStart = regionOffset;
        Sprite iconSprite = icons;
        Sprite[] fontSet = fonts;
        Graphics g = graphics;
        int baseX = x;
        Sprite.setGraphics(g);
        if (pageNo >= currentLayoutPage) {
            // Layout is incremental. It runs only when the requested page has not been reached
            // yet, restarting either from the text start or after the first line of the page where
            // the last pass stopped.
            int start = currentLayoutPage == 0 ? textStart : lineEnds[pageFirstLine[currentLayoutPage]] + 1;
            layoutText(fontSet, iconSprite, bytes, start, currentLayoutPage == 0 ? textLen : textStart + textLen - start, width, height, pageNo);
        }
        if ((align & 0x10) == 0) {
            if ((align & 0x20) != 0) {
                y += height - pageHeights[pageNo];
            } else {
                // Shift binds looser than subtraction, so this centers: a box of 100 with a page
                // of 60 moves down 20.
                y += height - pageHeights[pageNo] >> 1;
            }
        }
        // While this page is drawn, its starting argument cursor and font replace the layout's
        // values. Restoring them afterwards lets later layout passes continue from where they
        // stopped.
        byte savedCursor = argCursor;
        argCursor = pageArgCursors[pageNo];
        byte savedFont = activeFont;
        activeFont = pageFonts[pageNo];
        int lineEnd = pageFirstLine[pageNo + 1];
        linesDrawn = 0;
        // linesDrawn ends as the number of lines drawn on this page.
        for (int line = pageFirstLine[pageNo]; line < lineEnd; line++) {
            linesDrawn++;
            if ((align & 8) != 0) {
                x = baseX + width - lineWidths[line];
            } else if ((align & 1) != 0) {
                x = baseX + (width - lineWidths[line] >> 1);
            }
            int start = line == 0 ? textStart : lineEnds[line - 1] + 1;
            int lineH = glyphHeight(fontSet[lineFontIndex[line]]);
            // A line's recorded font is the one with the largest glyphHeight. Text in a smaller
            // active font is moved down by the difference.
            renderText(fontSet, iconSprite, bytes, start, lineEnds[line] - start, x, y + (lineH - glyphHeight(fontSet[activeFont])));
            if ((lineDebugFlags & 1) != 0) {
                g.setColor(6934259);
                g.drawLine(baseX, y + lineH + (textLineGap >> 1), baseX + width, y + lineH + (textLineGap >> 1));
            }
            // No spacing is added after the last line.
            if (line < lineEnd - 1) {
                y += textLineGap + lineH;
            }
        }
        argCursor = savedCursor;
        activeFont = savedFont;
        // Returns true only when this page ends at the end of the text block.
        if (pageEnds[pageNo + 1] == textStart + textLen) {
            return true;
        }
        return false;
    }

    private static int measureLine(Sprite[] fonts, Sprite icons, int page, int entry, int startFont, int boxWidth, int boxHeight, int unusedPage) {
        if (page != cachedPageIndex || entry != cachedEntry) {
            currentLayoutPage = 0;
            currentLine = 0;
            cachedPageIndex = page;
            cachedEntry = entry;
            activeFont = (byte) startFont;
            textLineGap = fonts[startFont].getLineGap();
            currentStyle = 0;
            argCursor = 0;
        }
        if (0 >= currentLayoutPage) {
            int regionOffset = entryStart(page, entry);
            int regionLen = entryLength(page, entry, regionOffset);
            int start = currentLayoutPage == 0 ? regionOffset : lineEnds[pageFirstLine[currentLayoutPage]] + 1;
            int len = currentLayoutPage == 0 ? regionLen : regionOffset + regionLen - start;
            // Lays out only page 0, with a fixed box height of 268 and boxWidth as the maximum width. The
            // result is the widest line on the first page.
            layoutText(fonts, icons, pageTexts[page], start, len, boxWidth, 268, 0);
        }
        return pageWidths[0];
    }

    private static int measureHeight(Sprite[] fonts, Sprite icons, int page, int entry, int startFont, int boxWidth, int boxHeight, int pageIndex) {
        if (page != cachedPageIndex || entry != cachedEntry) {
            currentLayoutPage = 0;
            currentLine = 0;
            cachedPageIndex = page;
            cachedEntry = entry;
            activeFont = (byte) startFont;
            textLineGap = fonts[startFont].getLineGap();
            currentStyle = 0;
            argCursor = 0;
        }
        if (pageIndex >= currentLayoutPage) {
            int regionOffset = entryStart(page, entry);
            int regionLen = entryLength(page, entry, regionOffset);
            int start = currentLayoutPage == 0 ? regionOffset : lineEnds[pageFirstLine[currentLayoutPage]] + 1;
            int len = currentLayoutPage == 0 ? regionLen : regionOffset + regionLen - start;
            // Lays out through page index if needed. Here boxWidth is the maximum width and boxHeight the box
            // height.
            layoutText(fonts, icons, pageTexts[page], start, len, boxWidth, boxHeight, pageIndex);
        }
        return pageHeights[pageIndex];
    }

    // Splits text into lines and pages, handling the %n, %i, %f, %p and %j escape codes.
    private static int layoutText(Sprite[] fonts, Sprite icons, byte[] bytes, int start, int len, int maxWidth, int boxHeight,
                                  int stopIndex) {
        int end = start + len;
        int spacePos = 0;
        int spaceX = 0;
        byte spaceFont = 0;
        byte spaceCursor = 0;
        // These hold font, style and argument cursor as of the last line break; a page opened by
        // overflow starts with them.
        byte savedFont = activeFont;
        byte savedStyle = currentStyle;
        byte savedCursor = argCursor;
        int forceBreak = 0;
        int firstLine = 0;
        int lineH = glyphHeight(fonts[activeFont]);
        // A fresh layout initialises page 0 and marks the next line as the first line of a page.
        if (currentLine == 0) {
            lineWidths[0] = 0;
            pageEnds[0] = 0;
            pageFirstLine[0] = 0;
            pageFonts[0] = savedFont;
            pageArgCursors[0] = 0;
            lineFontIndex[0] = savedFont;
            pageStyles[0] = savedStyle;
            firstLine = 1;
        }
        // The step also adds the extra bytes counted by extraBytes, so a multi-byte character
        // advances as one.
        for (int pos = start; pos < end; pos += extraBytes(bytes, pos), pos++) {
            int ch;
            if ((ch = decodeChar(bytes, pos)) > 32) {
                l1:
                {
                    if (ch == 37) {
                        pos++;
                        // A byte must follow '%'. Any decimal digits here become a count, and the
                        // byte after them is the code letter.
                        int code = bytes[pos] & 0xff;
                        int count = -1;
                        for (; code >= 48 && code <= 57; code = bytes[pos] & 0xff) {
                            if (count < 0) {
                                count = 0;
                            }
                            count = count * 10 + (code - 48);
                            pos++;
                        }
                        // This reserves the width of one '0' glyph per digit given after '%', so
                        // "%3n" is measured three digits wide whatever its value. Only a bare %n
                        // measures the actual digits.
                        for (int d = 0; d < count; d++) {
                            int digitCode = Sprite.charMap['0'] & 0xff;
                            int idx = fonts[activeFont].moduleIdLow[digitCode] & 0xff;
                            lineWidths[currentLine] += charWidth(fonts[activeFont], idx) - fonts[activeFont].moduleOffsetX[digitCode] + fonts[activeFont].moduleOffsetX[0];
                        }
                        if ((ch = bytes[pos] & 0xff) == 110) {
                            if (count == -1) {
                                // argCursor is the cursor into argValues. Each %n, and each %i
                                // without digits, consumes the next argument in order.
                                int digitCount = formatNumber(argValues[argCursor], 10, -1);
                                for (int d = 0; d < digitCount; d++) {
                                    int digitCode = Sprite.charMap[digitBuffer[d]] & 0xff;
                                    int idx = fonts[activeFont].moduleIdLow[digitCode] & 0xff;
                                    lineWidths[currentLine] += charWidth(fonts[activeFont], idx) - fonts[activeFont].moduleOffsetX[digitCode] + fonts[activeFont].moduleOffsetX[0];
                                }
                            }
                            argCursor++;
                            break l1;
                        }
                        if (ch == 105) {
                            int value;
                            if (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57) {
                                pos++;
                                value = bytes[pos] - 48;
                                while (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57) {
                                    pos++;
                                    value = value * 10 + bytes[pos] - 48;
                                }
                            } else {
                                value = argValues[argCursor];
                                argCursor++;
                            }
                            if (icons != null && value < icons.frameModuleCount.length) {
                                int[] bounds = getFrameBounds(icons, value);
                                lineWidths[currentLine] += bounds[2] - bounds[0] + fonts[activeFont].moduleOffsetX[0];
                            }
                            break l1;
                        }
                        if (ch == 102) {
                            pos++;
                            // %f and %p take the next byte as a digit without checking it, so a
                            // digit must follow the code letter.
                            int value = bytes[pos] - 48;
                            while (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57) {
                                pos++;
                                value = value * 10 + bytes[pos] - 48;
                            }
                            if (value < fonts.length) {
                                // The line keeps the font with the largest glyphHeight, which
                                // drawLines uses for the line's vertical step.
                                if ((lineH = glyphHeight(fonts[value])) > glyphHeight(fonts[lineFontIndex[currentLine]])) {
                                    lineFontIndex[currentLine] = (byte) value;
                                }
                                activeFont = (byte) value;
                                currentStyle = 0;
                            }
                            break l1;
                        }
                        if (ch == 112) {
                            pos++;
                            int value = bytes[pos] - 48;
                            while (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57) {
                                pos++;
                                value = value * 10 + bytes[pos] - 48;
                            }
                            if (value < fonts[activeFont].paletteCount) {
                                currentStyle = (byte) value;
                            }
                            break l1;
                        }
                        // %j ends the current line at this code and closes the page, whatever
                        // height remains.
                        if (ch == 106) {
                            pos++;
                            lineEnds[currentLine] = pos;
                            lineWidths[currentLine] = spaceX;
                            lineFontIndex[currentLine] = spaceFont;
                            argCursor = spaceCursor;
                            lineWidths[currentLine] -= fonts[activeFont].moduleOffsetX[0];
                            if (firstLine != 0) {
                                pageHeights[currentLayoutPage] = fonts[lineFontIndex[currentLine]].moduleHeights[0] & 0xff;
                            } else {
                                pageHeights[currentLayoutPage] += textLineGap + (fonts[lineFontIndex[currentLine]].moduleHeights[0] & 0xff);
                            }
                            nextPage();
                            pageEnds[currentLayoutPage] = lineEnds[currentLine] + 1;
                            pageFirstLine[currentLayoutPage] = currentLine + 1;
                            pageArgCursors[currentLayoutPage] = argCursor;
                            pageFonts[currentLayoutPage] = activeFont;
                            pageStyles[currentLayoutPage] = currentStyle;
                            firstLine = 1;
                            if (pos < end - 1) {
                                nextLine();
                                lineWidths[currentLine] = 0;
                                lineFontIndex[currentLine] = activeFont;
                                spacePos = 0;
                            }
                            if (stopIndex < currentLayoutPage) {
                                return pos;
                            }
                            savedFont = activeFont;
                            savedStyle = currentStyle;
                            savedCursor = argCursor;
                            break l1;
                        }
                        // "%%" falls through and is measured as a '%' glyph. Other unknown codes
                        // are consumed without width.
                        if (ch != 37) {
                            break l1;
                        }
                    } else if (ch == 92 && (bytes[pos + 1] & 0xff) == 110) {
                        pos++;
                        lineEnds[currentLine] = pos;
                        forceBreak = 1;
                        break l1;
                    }
                    int code = Sprite.charMap[ch] & 0xff;
                    int idx = fonts[activeFont].moduleIdLow[code] & 0xff;
                    lineWidths[currentLine] += charWidth(fonts[activeFont], idx) - fonts[activeFont].moduleOffsetX[code] + fonts[activeFont].moduleOffsetX[0];
                }
                // Wraps back at the last recorded space. Width, line font and argument cursor
                // return to their values at that space, and pos is rewound so the loop resumes
                // after it. A run with no space recorded on the line is left to overflow maxWidth.
                if (lineWidths[currentLine] > maxWidth && spacePos > 0) {
                    lineEnds[currentLine] = spacePos;
                    lineWidths[currentLine] = spaceX;
                    lineFontIndex[currentLine] = spaceFont;
                    argCursor = spaceCursor;
                    pos = spacePos;
                    forceBreak = 1;
                }
            } else if (ch == 32) {
                spacePos = pos;
                spaceX = lineWidths[currentLine];
                spaceFont = lineFontIndex[currentLine];
                spaceCursor = argCursor;
                lineWidths[currentLine] += charWidth(fonts[activeFont], 0) + fonts[activeFont].moduleOffsetX[0];
            } else if (ch == 10) {
                lineEnds[currentLine] = pos;
                forceBreak = 1;
            }
            int charLen = extraBytes(bytes, pos);
            // The current character is the last one in the range, so the line closes at end.
            if (pos + charLen == end - 1) {
                lineEnds[currentLine] = end;
                forceBreak = 1;
            }
            if (forceBreak != 0) {
                // Drops the spacing added after the last glyph, so the stored width covers only
                // the glyphs.
                lineWidths[currentLine] -= fonts[activeFont].moduleOffsetX[0];
                if (firstLine != 0) {
                    pageHeights[currentLayoutPage] = lineH;
                    pageWidths[currentLayoutPage] = lineWidths[currentLine];
                    firstLine = 0;
                } else {
                    int step = textLineGap + lineH;
                    pageHeights[currentLayoutPage] += step;
                    // A line that would push the page past boxHeight is taken off this page and
                    // opens the next one. That page starts in the font, style and argument
                    // position saved at the previous line break.
                    if (pageHeights[currentLayoutPage] > boxHeight) {
                        pageHeights[currentLayoutPage] -= step;
                        nextPage();
                        pageEnds[currentLayoutPage] = lineEnds[currentLine - 1] + 1;
                        pageFirstLine[currentLayoutPage] = currentLine;
                        pageHeights[currentLayoutPage] = lineH;
                        pageWidths[currentLayoutPage] = lineWidths[currentLine];
                        pageArgCursors[currentLayoutPage] = savedCursor;
                        pageFonts[currentLayoutPage] = savedFont;
                        pageStyles[currentLayoutPage] = savedStyle;
                    } else if (lineWidths[currentLine] > pageWidths[currentLayoutPage]) {
                        pageWidths[currentLayoutPage] = lineWidths[currentLine];
                    }
                }
                // A new line is opened only while text remains, so currentLine ends on the last
                // line that was laid out.
                if (pos + charLen < end - 1) {
                    nextLine();
                    lineWidths[currentLine] = 0;
                    lineFontIndex[currentLine] = activeFont;
                    spacePos = 0;
                }
                // Returns early once page stopIndex is complete and the next page has been opened.
                // Callers resume after the first line of the current page, which is already
                // measured.
                if (stopIndex < currentLayoutPage) {
                    return pos;
                }
                savedFont = activeFont;
                savedStyle = currentStyle;
                savedCursor = argCursor;
                forceBreak = 0;
            }
        }
        // Closes the last page. The entries at currentLayoutPage act as an end marker that drawLines
        // reads as pageNo + 1.
        nextPage();
        pageEnds[currentLayoutPage] = end;
        pageFirstLine[currentLayoutPage] = currentLine + 1;
        return start + len;
    }

    private static void renderText(Sprite[] fonts, Sprite icons, byte[] bytes, int start, int len, int x, int y) {
        int curX = x;
        int baseY = y - fonts[activeFont].moduleOffsetY[0];
        int lineH = glyphHeight(fonts[activeFont]);
        int end = start + len;
        for (int pos = start; pos < end; pos += extraBytes(bytes, pos), pos++) {
            int ch;
            if ((ch = decodeChar(bytes, pos)) > 32) {
                if (ch == 37) {
                	pos++;
                    int code = bytes[pos] & 0xff;
                    int count = -1;
                    for (; code >= 48 && code <= 57; code = bytes[pos] & 0xff) {
                        if (count < 0) {
                            count = 0;
                        }
                        count = count * 10 + (code - 48);
                        pos++;
                    }
                    if (code == 110) {
                        int digits = formatNumber(argValues[argCursor], 10, count);
                        int d = 0;
                        while (d < digits) {
                            // A leading '0' is not drawn while the counter is above 1, but its
                            // width is still advanced, so a padded %Nn number keeps the field
                            // width layoutText reserved. Any nonzero digit drops the counter to 0,
                            // and every later digit is drawn.
                            if (digitBuffer[d] != 48) {
                                count = 0;
                            }
                            int digitCode = Sprite.charMap[digitBuffer[d]] & 0xff;
                            int idx = fonts[activeFont].moduleIdLow[digitCode] & 0xff;
                            if (count <= 1) {
                                fonts[activeFont].drawGlyph(0, digitCode, curX, baseY, 0);
                            }
                            curX += charWidth(fonts[activeFont], idx) - fonts[activeFont].moduleOffsetX[digitCode] + fonts[activeFont].moduleOffsetX[0];
                            d++;
                            count--;
                        }
                        argCursor++;
                    } else if (code == 105) {
                        int value;
                        if (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57) {
                            pos++;
                            value = bytes[pos] - 48;
                            while (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57) {
                                pos++;
                                value = value * 10 + bytes[pos] - 48;
                            }
                        } else {
                            value = argValues[argCursor];
                            argCursor++;
                        }
                        if (icons != null && value < icons.frameModuleCount.length) {
                            icons.drawFrame(value, curX, baseY, 0);
                            int[] bounds = getFrameBounds(icons, value);
                            curX += bounds[2] - bounds[0] + fonts[activeFont].moduleOffsetX[0];
                        }
                    } else if (code == 102) {
                        pos++;
                        int value = bytes[pos] - 48;
                        while (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57) {
                            pos++;
                            value = value * 10 + bytes[pos] - 48;
                        }
                        if (value < fonts.length) {
                            baseY += (lineH - glyphHeight(fonts[value]));
                            activeFont = (byte) value;
                            fonts[value].setPalette(0);
                        }
                        lineH = glyphHeight(fonts[activeFont]);
                    } else if (code == 112) {
                        pos++;
                        int value = bytes[pos] - 48;
                        while (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57) {
                            pos++;
                            value = value * 10 + bytes[pos] - 48;
                        }
                        if (value < fonts[activeFont].paletteCount) {
                            fonts[activeFont].setPalette(value);
                        }
                    } else if (code == 106) {
                        // This skips the byte after 'j' as well. layoutText skips the same byte
                        // for %j, so both passes stay on the same positions.
                        pos++;
                    } else if (code == 37) {
                        int value = Sprite.charMap[code] & 0xff;
                        int cell = fonts[activeFont].moduleIdLow[value] & 0xff;
                        fonts[activeFont].drawGlyph(0, value, curX, baseY, 0);
                        curX += charWidth(fonts[activeFont], cell) - fonts[activeFont].moduleOffsetX[value] + fonts[activeFont].moduleOffsetX[0];
                    }
                } else if (ch == 92 && (bytes[pos + 1] & 0xff) == 110) {
                    curX = x;
                    pos++;
                } else {
                    int code = Sprite.charMap[ch] & 0xff;
                    int cell = fonts[activeFont].moduleIdLow[code] & 0xff;
                    fonts[activeFont].drawGlyph(0, code, curX, baseY, 0);
                    curX += charWidth(fonts[activeFont], cell) - fonts[activeFont].moduleOffsetX[code] + fonts[activeFont].moduleOffsetX[0];
                }
            } else if (ch == 32 || ch == 10) {
                curX += charWidth(fonts[activeFont], 0) + fonts[activeFont].moduleOffsetX[0];
            }
        }
        textBounds[0] = x;
        textBounds[1] = y;
        textBounds[2] = curX;
        // textBounds records the area covered by this call, from x,y to the final pen position, with
        // the height taken from the current line's font.
        textBounds[3] = y + glyphHeight(fonts[lineFontIndex[currentLine]]);
    }

    private static void nextLine() {
        currentLine++;
        int length = lineEnds.length;
        // The three per-line arrays grow together by 100 entries and are copied index by index, so
        // they stay parallel.
        if (currentLine >= length) {
            new StringBuffer().append("STR TOOLS WARNING: carry buffer is too small, change to ").append(length + 100)
                               .toString();
            int[][] grown = new int[2][length + 100];
            byte[] grownBytes = new byte[length + 100];
            for (int k = 0; k < length; k++) {
                grown[0][k] = lineEnds[k];
                grown[1][k] = lineWidths[k];
                grownBytes[k] = lineFontIndex[k];
            }
            lineEnds = null;
            lineWidths = null;
            lineFontIndex = null;
            System.gc();
            lineEnds = grown[0];
            lineWidths = grown[1];
            lineFontIndex = grownBytes;
        }
    }

    private static void nextPage() {
        currentLayoutPage++;
        int length = pageEnds.length;
        // The seven per-page arrays grow together by 10 entries, so they stay parallel.
        if (currentLayoutPage >= length) {
            new StringBuffer().append("STR TOOLS WARNING: page buffer is too small, change to: ").append(length + 10)
                               .toString();
            int[][] grown = new int[4][length + 10];
            byte[][] grownBytes = new byte[3][length + 10];
            for (int k = 0; k < length; k++) {
                grown[0][k] = pageEnds[k];
                grown[1][k] = pageFirstLine[k];
                grown[2][k] = pageHeights[k];
                grown[3][k] = pageWidths[k];
                grownBytes[0][k] = pageArgCursors[k];
                grownBytes[1][k] = pageFonts[k];
                grownBytes[2][k] = pageStyles[k];
            }
            pageEnds = null;
            pageFirstLine = null;
            pageHeights = null;
            pageWidths = null;
            pageArgCursors = null;
            pageFonts = null;
            pageStyles = null;
            System.gc();
            pageEnds = grown[0];
            pageFirstLine = grown[1];
            pageHeights = grown[2];
            pageWidths = grown[3];
            pageArgCursors = grownBytes[0];
            pageFonts = grownBytes[1];
            pageStyles = grownBytes[2];
        }
    }

    private static boolean active;
    private static int mode;
    private static int counter;
    static Actor camera;
    private static Actor mainActor;
    static int textFlags;
    private static int[][] scaleTable;
    private static int[][] intTable;
    private static byte[][] textsTableBytes;
    private static int textDebugFlags;
    private static int currentTextGroup;
    private static int currentTextIndex;
    private static byte currentFont;
    private static byte textState;
    private static int lineGap;
    private static byte[] lineFonts;
    private static int[] pageLines;
    private static byte[] pagePalettes;
    private static byte layoutPage;
    private static byte[] digitChars;
    private static int revealPos;
    private static int revealTick;
    private static byte[] layerSprites;

    private static void drawText(Graphics out, Sprite[] sprites, Sprite icons, int group, int index, int mode, int drawX, int drawY, int anchor) {
        int start = textStart(group, index);
        int length = textLength(group, index, start);
        lineCount = 0;
        argCursor = 0;
        currentFont = 0;
        layoutPage = 0;
        currentTextGroup = group;
        currentTextIndex = index;
        lineGap = sprites[0].getLineGap();
        textState = 0;
        // Resetting the group to -1 makes the next drawTextBox call lay its text out again, since
        // this call has overwritten the shared line tables.
        currentTextGroup = -1;
        byte[] text = textsTableBytes[group];
        Sprite.setGraphics(out);
        // Mask 43 covers the anchor bits 8 (right), 1 (horizontal centre), 32 (bottom) and 2
        // (vertical centre). Text is measured first only when one of them is set.
        if ((anchor & 43) != 0) {
            layoutText(sprites, icons, text, start, length, 240, 268, 0);
            argCursor = 0;
            if ((anchor & 8) != 0) {
                // After layoutText, lineCount indexes the last laid-out line, so the anchor uses
                // that line's width.
                drawX -= lineWidths[lineCount];
            } else if ((anchor & 1) != 0) {
                drawX -= lineWidths[lineCount] >> 1;
            }
            if ((anchor & 32) != 0) {
                drawY -= glyphHeight(sprites[currentFont]);
            } else if ((anchor & 2) != 0) {
                drawY -= glyphHeight(sprites[currentFont]) >> 1;
            }
        }
        renderText(sprites, icons, text, start, length, drawX, drawY);
        if ((textDebugFlags & 1) != 0) {
            int h = glyphHeight(sprites[lineFonts[lineCount]]);
            int w = lineWidths[lineCount];
            out.setColor(6934259);
            out.drawLine(drawX, drawY + h + (lineGap >> 1) - sprites[currentFont].moduleOffsetY[0], drawX + w, drawY + h + (lineGap >> 1) - sprites[currentFont].moduleOffsetY[0]);
        }
    }

    private static int charWidth(Sprite f, int cell) {
        int w = f.moduleWidths[cell] & 255;
        if ((textFlags & 1) != 0) {
            // scaleTable[0][0] is a percentage that truncates: width 10 at 150 gives 15.
            w = w * scaleTable[0][0] / 100;
        }
        return w;
    }

    private static int glyphHeight(Sprite f) {
        int h = f.moduleHeights[0] & 255;
        if ((textFlags & 1) != 0) {
            h = h * scaleTable[0][0] / 100;
        }
        return h;
    }

    private static int textWidth(Sprite f, int group, int index) {
        int start = textStart(group, index);
        int length = textLength(group, index, start);
        lineCount = 0;
        argCursor = 0;
        currentTextGroup = -1;
        byte[] text = textsTableBytes[group];
        Sprite.textHeight = glyphHeight(f);
        int w = 0;
        int n = start + length;
        for (int i = start; i < n; i++) {
            int ch;
            // Codes above 32 are glyphs looked up through Sprite.charMap. Space adds the
            // space cell width, newline starts a new line, and other control codes add nothing.
            if ((ch = decodeChar(text, i)) > 32) {
                int charIndex = Sprite.charMap[ch] & 255;
                w += charWidth(f, f.moduleIdLow[charIndex] & 255) - f.moduleOffsetX[charIndex] + f.moduleOffsetX[0];
                i += extraBytes(text, i);
            } else if (ch == 32) {
                w += charWidth(f, 0) + f.moduleOffsetX[0];
            } else if (ch == 10) {
                // The advance added after the last character of a line is removed again.
                lineWidths[lineCount] = w - f.moduleOffsetX[0];
                nextLine();
                w = 0;
                Sprite.textHeight += f.getLineGap() + glyphHeight(f);
            }
        }
        lineWidths[lineCount] = w - f.moduleOffsetX[0];
        return lineWidths[lineCount];
    }

    // Writes the decimal digits of value into digitBuffer; a negative digit count means "as many as needed".
    private static int formatNumber(int value, int unused, int digits) {
        if (digits < 0) {
            int rest = value;
            digits = 0;
            // Counting stops at 0, so a negative value with digits < 0 yields no digits at all.
            while (rest >= 1) {
                rest /= 10;
                digits++;
            }
            if (value == 0) {
                digits = 1;
            }
        }
        // A fixed digit count pads with leading zeros (7 with 3 digits gives "007") and drops
        // higher digits (1234 with 2 gives "34"). value must not be negative, since it indexes
        // hexDigits.
        int i = digits;
        while (i != 0) {
            digitBuffer[i - 1] = hexDigits[value % 10];
            i--;
            value /= 10;
        }
        return digits;
    }

    // Decodes a two-byte UTF-8 sequence, or returns the single byte as is.
    private static int decodeChar(byte[] text, int ofs) {
        // A 110xxxxx lead byte and its continuation combine into 11 bits: 0xC3 0xA9 gives 233.
        // Longer sequences are returned byte by byte.
        if ((text[ofs] & 224) == 192) {
            return (text[ofs] & 31) << 6 | text[ofs + 1] & 63;
        }
        return text[ofs] & 255;
    }

    // Number of continuation bytes following the character at ofs.
    private static int extraBytes(byte[] text, int ofs) {
        // Must agree with decodeChar so that callers step over the continuation byte.
        if ((text[ofs] & 224) == 192) {
            return 1;
        }
        return 0;
    }

    private static int drawTextBox(Graphics out, Sprite[] sprites, Sprite icons, int group, int index, int fontIndex, int drawX, int drawY, int width, int height, int page, int align, int step, int flags) {
        if (group != currentTextGroup || index != currentTextIndex || (flags & 1) != 0) {
            layoutPage = 0;
            lineCount = 0;
            currentTextGroup = group;
            currentTextIndex = index;
            currentFont = (byte) fontIndex;
            lineGap = sprites[fontIndex].getLineGap();
            textState = 0;
            argCursor = 0;
        }
        int start = textStart(group, index);
        int length = textLength(group, index, start);
        byte[] text = textsTableBytes[group];
        int result = 0;
        // Layout resumes after the last page already laid out. The +1 skips the character that
        // ended the previous line, the same rule used for lineStart below.
        int pageStart = layoutPage == 0 ? start : lineEnds[pageLines[layoutPage]] + 1;
        int left = drawX;
        int top = drawY;
        Sprite.setGraphics(out);
        // Pages are laid out lazily and the results kept. Redrawing an earlier page reuses the
        // stored tables.
        if (page >= layoutPage) {
            layoutText(sprites, icons, text, pageStart, layoutPage == 0 ? length : start + length - pageStart, width, height, page);
        }
        int end = pageLines[page + 1];
        if ((flags & 1) != 0) {
            if ((flags & 8) != 0) {
                revealPos = pageLines[page];
            } else {
                revealPos = pageStart + step;
            }
        }
        if ((flags & 2) != 0) {
            if ((flags & 8) != 0) {
                revealPos = end;
            } else {
                revealPos = lineEnds[end - 1];
            }
        }
        // Centres the page vertically. The shift binds after the subtraction, so height 100 with a
        // page 60 high gives an offset of 20.
        int centerY = drawY + (height - pageHeights[page] >> 1);
        if ((flags & 4) != 0) {
            // With flag 4, text starts at the box centre and moves up one line per revealed line,
            // so a partly revealed page grows from the middle. It never starts above the fully
            // centred position.
            int y = top + ((height - pageHeights[page] >> 1) + (pageHeights[page] >> 1));
            for (int line = pageLines[page]; line < pageLines[page + 1]; line++) {
                int lineStart = line == 0 ? start : lineEnds[line - 1] + 1;
                // Flag 8 reveals whole lines, so revealPos counts lines. Otherwise it is a byte
                // offset into the text.
                if ((flags & 8) != 0 ? revealPos < line : revealPos < lineStart) {
                    break;
                }
                y -= lineGap + glyphHeight(sprites[lineFonts[line]]);
            }
            if (y > centerY) {
                centerY = y;
            }
        }
        // The page's argument cursor and font apply only while drawing. The caller's values are restored
        // below.
        byte savedCursor = argCursor;
        argCursor = pageArgCursors[page];
        byte savedFont = currentFont;
        currentFont = pageFonts[page];
        if ((textDebugFlags & 2) == 0) {
            sprites[currentFont].setPalette(pagePalettes[page]);
        }
        for (int line = pageLines[page]; line < end; line++) {
            if ((align & 8) != 0) {
                drawX = left + width - lineWidths[line];
            } else if ((align & 1) != 0) {
                drawX = left + (width - lineWidths[line] >> 1);
            }
            int lineStart = line == 0 ? start : lineEnds[line - 1] + 1;
            int count;
            if ((flags & 8) != 0) {
                if (revealPos < line) {
                    break;
                }
                count = lineEnds[line] - lineStart;
            } else {
                if (revealPos < lineStart) {
                    break;
                }
                // Clamps a partly revealed line to its own length.
                if ((count = revealPos - lineStart) > lineEnds[line] - lineStart) {
                    count = lineEnds[line] - lineStart;
                }
            }
            renderText(sprites, icons, text, lineStart, count, drawX, centerY + (glyphHeight(sprites[lineFonts[line]]) - glyphHeight(sprites[currentFont])));
            if ((textDebugFlags & 1) != 0) {
                int h = glyphHeight(sprites[lineFonts[line]]);
                out.setColor(6934259);
                out.drawLine(left, centerY + h + (lineGap >> 1), left + width, centerY + h + (lineGap >> 1));
            }
            // No spacing is added after the last line of the page.
            if (line < end - 1) {
                centerY += lineGap + glyphHeight(sprites[lineFonts[line]]);
            }
        }
        if ((flags & 8) != 0) {
            // If tick has moved backwards, the wait restarts instead of stalling until tick
            // catches up.
            if (revealTick > tick) {
                revealTick = tick;
            } else if (tick - revealTick >= step) {
                revealPos++;
                revealTick = tick;
            }
            if (revealPos >= end) {
                revealPos = end;
                result = 2;
            }
        } else if ((revealPos += step) >= lineEnds[end - 1]) {
            revealPos = lineEnds[end - 1];
            result = 2;
        }
        argCursor = savedCursor;
        currentFont = savedFont;
        // Bit 1 marks the last page of the text, and bit 2 means the page is fully revealed.
        if (pageEnds[page + 1] == start + length) {
            result |= 1;
        }
        return result;
    }

    static int worldToTileX(int value) {
        int base = 0;
        if (camera != null) {
            // Camera positions carry 14 fraction bits, so the shift takes the whole-pixel part.
            // Tiles are 16 pixels wide.
            base = camera.sprite.x >> 14;
        }
        if (value >= base) {
            return (value - base) / 16;
        }
        // For negative offsets the value is shifted up 14 bits before dividing and shifted back
        // down, so the result rounds toward minus infinity rather than toward zero. For example,
        // -1 gives -1 and -17 gives -2, where plain division would give 0 and -1. The offset from
        // the camera must stay within about ±2^17, or the shift overflows.
        return (value - base << 14) / 16 >> 14;
    }

    static int worldToTileY(int value) {
        int base = 0;
        if (camera != null) {
            base = camera.sprite.y >> 14;
        }
        if (value >= base) {
            return (value - base) / 16;
        }
        // Rounds toward minus infinity for negative offsets, exactly as worldToTileX does.
        return (value - base << 14) / 16 >> 14;
    }

    static int tileToWorldX(int tx) {
        int base = 0;
        if (camera != null) {
            base = camera.sprite.x >> 14;
        }
        // Inverse of worldToTileX for whole tiles: tile 3 lies 48 pixels past the camera origin.
        return base + (tx << 4);
    }

    static int tileToWorldY(int ty) {
        int base = 0;
        if (camera != null) {
            base = camera.sprite.y >> 14;
        }
        return base + (ty << 4);
    }

    private static void setLayerCount(int n) {
        // Capped at 2 because only two layer sprites are assigned. Layer k draws with
        // sprites[layerSprites[k]].
        if (n > 2) {
            layerCount = 2;
        } else {
            layerCount = n;
        }
        layerSprites[0] = 18;
        layerSprites[1] = 19;
    }

    static short[][][] loadMap(byte[] tileData, byte[] size) {
        int cols = size[0] & 255;
        int rows = size[1] & 255;
        short[][][] layers = new short[1][cols][rows];
        for (int i = 0; i < cols; ++i) {
            for (int j = 0; j < rows; ++j) {
                // The source is row-major with two bytes per cell, but the result is indexed
                // [x][y]. The shift binds after the addition: width 20, x 3, y 2 reads at byte 86.
                layers[0][i][j] = readShort(tileData, j * cols + i << 1);
            }
        }
        return layers;
    }

    private static short[][][] loadMaps(byte[] firstTiles, byte[] firstSize, byte[] secondTiles, byte[] secondSize) {
        int cols = firstSize[0] & 255;
        int rows = firstSize[1] & 255;
        int secondCols = secondSize[0] & 255;
        int secondRows = secondSize[1] & 255;
        // Maps of different sizes are cut to the smaller width and height. Both layers then share
        // these dimensions, each read with its own row stride.
        if (cols != secondCols || rows != secondRows) {
            StringBuffer message = new StringBuffer();
            if (cols > secondCols) {
                cols = secondCols;
            }
            if (rows > secondRows) {
                rows = secondRows;
            }
            message.append("WARNING maps have different sizes map1: ").append(cols).append("x").append(rows).append(" map2: ").append(secondCols).append("x").append(secondRows);
            message.toString();
        }
        short[][][] layers = new short[2][cols][rows];
        for (int i = 0; i < cols; ++i) {
            for (int j = 0; j < rows; ++j) {
                layers[0][i][j] = readShort(firstTiles, j * (firstSize[0] & 255) + i << 1);
                layers[1][i][j] = readShort(secondTiles, j * secondCols + i << 1);
            }
        }
        return layers;
    }

    static void drawTileMap(Graphics g, short[][] tiles, Sprite sprite, int scrollX, int scrollY, int posX, int posY, int width, int height) {
        int col = scrollX / 16;
        int row = scrollY / 16;
        int right = scrollX + width;
        int bottom = scrollY + height;
        int lastCol = right / 16;
        int lastRow = bottom / 16;
        // Only the right and bottom edges are clamped to the map. scrollX and scrollY must be
        // non-negative and inside the map. The inclusive bounds cover a partly visible last tile:
        // scrollX 40 and width 240 draw columns 2 to 17.
        if (lastCol >= tiles.length) {
            lastCol = tiles.length - 1;
        }
        if (lastRow >= tiles[0].length) {
            lastRow = tiles[0].length - 1;
        }
        // clipRect only narrows the current clip, so the caller's clip is saved and restored
        // afterwards.
        int oldclipx = g.getClipX();
        int oldclipy = g.getClipY();
        int oldclipwidth = g.getClipWidth();
        int oldclipheight = g.getClipHeight();
        g.clipRect(posX, posY, width, height);
        for (int i = col; i <= lastCol; i++) {
            for (int j = row; j <= lastRow; j++) {
                // Negative entries are empty cells and are not drawn.
                if (tiles[i][j] >= 0) {
                    sprite.drawFrame(g, tiles[i][j] & 0xffff, -scrollX + posX + (i << 4), -scrollY + posY + (j << 4), 0);
                }
            }
        }
        g.setClip(oldclipx, oldclipy, oldclipwidth, oldclipheight);
    }

    static void drawAnimatedTileMap(Graphics g, short[][] tiles, Sprite sprite, Sprite2 frame, int scrollX, int scrollY, int posX, int posY, int width, int height) {
        int col = scrollX / 16;
        int row = scrollY / 16;
        int right = scrollX + width;
        int bottom = scrollY + height;
        int lastCol = right / 16;
        int lastRow = bottom / 16;
        if (lastCol >= tiles.length) {
            lastCol = tiles.length - 1;
        }
        if (lastRow >= tiles[0].length) {
            lastRow = tiles[0].length - 1;
        }
        int oldclipx = g.getClipX();
        int oldclipy = g.getClipY();
        int oldclipwidth = g.getClipWidth();
        int oldclipheight = g.getClipHeight();
        g.clipRect(posX, posY, width, height);
        for (int i = col; i <= lastCol; i++) {
            for (int j = row; j <= lastRow; j++) {
                if (tiles[i][j] >= 0) {
                    int drawTile = tiles[i][j] & 0xffff;
                    int currentframe = frame.frame;
                    // Tiles with fewer frames than the shared animation frame stay on their last
                    // frame.
                    if (frame.frame >= (sprite.animFrameCount[drawTile] & 255)) {
                        currentframe = (sprite.animFrameCount[drawTile] & 255) - 1;
                    }
                    sprite.drawAnimation(g, drawTile, currentframe, -scrollX + posX + (i << 4), -scrollY + posY + (j << 4), 0);
                }
            }
        }
        g.setClip(oldclipx, oldclipy, oldclipwidth, oldclipheight);
    }

    private static void drawLayers(Graphics g, short[][][] tiles, Sprite[] sprites, int frame, int scrollX, int scrollY, int posX, int unused, int width, int height) {
        int col = scrollX / 16;
        int row = scrollY / 16;
        int right = scrollX + width;
        int bottom = scrollY + height;
        int lastCol = right / 16;
        int lastRow = bottom / 16;
        if (lastCol >= tiles[0].length) {
            lastCol = tiles[0].length - 1;
        }
        if (lastRow >= tiles[0][0].length) {
            lastRow = tiles[0][0].length - 1;
        }
        int oldclipx = g.getClipX();
        int oldclipy = g.getClipY();
        int oldclipwidth = g.getClipWidth();
        int oldclipheight = g.getClipHeight();
        // posY is ignored: the clip and the drawing both start at y 0.
        g.clipRect(posX, 0, width, height);
        for (int i = col; i <= lastCol; i++) {
            for (int j = row; j <= lastRow; j++) {
                // Layers are drawn in index order within each cell, so layer 1 covers layer 0 of
                // the same cell.
                for (int k = 0; k < layerCount; k++) {
                    if (tiles[k][i][j] >= 0) {
                        Sprite sp = sprites[layerSprites[k] & 255];
                        int drawTile = tiles[k][i][j] & 0xffff;
                        sp.drawAnimation(g, drawTile, animFrame(sp, drawTile, frame), -scrollX + posX + (i << 4), -scrollY + (j << 4), 0);
                    }
                }
            }
        }
        g.setClip(oldclipx, oldclipy, oldclipwidth, oldclipheight);
    }

    private static void drawScreenTileMap(Graphics g, short[][] tiles, Sprite sprite, int frame, int scrollX, int scrollY, int posX, int posY, int width, int height) {
        int col = scrollX / 16;
        int row = scrollY / 16;
        // Always covers the full 240×268 screen, whatever posX, posY, width and height say.
        int right = scrollX + 240;
        int bottom = scrollY + 268;
        int lastCol = right / 16;
        int lastRow = bottom / 16;
        if (lastCol >= tiles.length) {
            lastCol = tiles.length - 1;
        }
        if (lastRow >= tiles[0].length) {
            lastRow = tiles[0].length - 1;
        }
        int oldclipx = g.getClipX();
        int oldclipy = g.getClipY();
        int oldclipwidth = g.getClipWidth();
        int oldclipheight = g.getClipHeight();
        g.clipRect(0, 0, 240, 268);
        for (int i = col; i <= lastCol; i++) {
            for (int j = row; j <= lastRow; j++) {
                if (tiles[i][j] >= 0) {
                    int drawTile = tiles[i][j] & 0xffff;
                    sprite.drawAnimation(g, drawTile, animFrame(sprite, drawTile, frame), -scrollX + (i << 4), -scrollY + (j << 4), 0);
                }
            }
        }
        g.setClip(oldclipx, oldclipy, oldclipwidth, oldclipheight);
    }

    // Redraws only the tiles that have more than one animation frame.
    private static void drawAnimatedLayerTiles(Graphics g, short[][][] tiles, Sprite[] sprites, int frame, int scrollX, int scrollY, int posX, int posY, int width, int height) {
        int col = scrollX / 16;
        int row = scrollY / 16;
        int right = scrollX + 240;
        int bottom = scrollY + 268;
        int lastCol = right / 16;
        int lastRow = bottom / 16;
        if (lastCol >= tiles[0].length) {
            lastCol = tiles[0].length - 1;
        }
        if (lastRow >= tiles[0][0].length) {
            lastRow = tiles[0][0].length - 1;
        }
        int oldclipx = g.getClipX();
        int oldclipy = g.getClipY();
        int oldclipwidth = g.getClipWidth();
        int oldclipheight = g.getClipHeight();
        for (int i = col; i <= lastCol; i++) {
            for (int j = row; j <= lastRow; j++) {
                for (int k = 0; k < layerCount; k++) {
                    if (tiles[k][i][j] >= 0) {
                        Sprite sp = sprites[layerSprites[k] & 255];
                        int drawTile = tiles[k][i][j] & 0xffff;
                        if (sp.frameCount(drawTile) > 1) {
                            int x = -scrollX + (i << 4);
                            int y = -scrollY + (j << 4);
                            // The clip is reset to the screen and narrowed to this one 16×16 cell,
                            // so redrawing an animated tile cannot paint over its neighbours.
                            g.setClip(0, 0, 240, 268);
                            g.clipRect(x, y, 16, 16);
                            sp.drawAnimation(g, drawTile, animFrame(sp, drawTile, frame), x, y, 0);
                        }
                    }
                }
            }
        }
        g.setClip(oldclipx, oldclipy, oldclipwidth, oldclipheight);
    }

    // Drops cached cell images that no actor of the given tileset still uses.
    private static void releaseUnusedCells(Actor[] actors, Sprite sprite, int unit) {
        byte[] usedCells = new byte[sprite.moduleCount];
        int levelPalette = -1;
        int unit1 = levelHeader[0] & 0xFF;
        byte unit2 = levelHeader[8];
        if ((unit1 == unit) || (unit2 == unit)) {
            int tileset = unit1;
            if (unit1 == unit) {
                levelPalette = levelHeader[2] & 0xFF;
            } else {
                levelPalette = levelHeader[10] & 0xFF;
                tileset = unit2;
            }
            Actor.fillSlots(actors, tileset, levelPalette, sprite, usedCells);
            buildPaletteImages(sprite, levelPalette, 2);
        }
        // findSlot returns actors.length when no further actor matches, which ends the loop. The
        // i++ resumes the search after the actor just handled.
        int i = 0;
        while (i < actors.length) {
            if ((i = Actor.findSlot(levelPalette, actors, i, unit)) < actors.length) {
                // usedCells marks which cells the current image still uses, so it must be cleared for
                // every image.
                for (int j = 0; j < usedCells.length; j++) {
                    usedCells[j] = 0;
                }
                int palette = actors[i].slotInfo[2];
                Actor.fillSlots(actors, unit, palette, sprite, usedCells);
                for (int j = 0; j < sprite.moduleCount; j++) {
                    // A cell is dropped only when its image keeps cells of that kind and no actor
                    // marked the cell in usedCells.
                    if (((sprite.paletteFlags[palette] & 2) != 0 && sprite.images[palette][j] != null
                            || (sprite.paletteFlags[palette] & 4) != 0 && sprite.altImages[palette][j] != null) && usedCells[j] == 0) {
                        if ((sprite.paletteFlags[palette] & 2) != 0) {
                            sprite.images[palette][j] = null;
                        } else {
                            sprite.altImages[palette][j] = null;
                        }
                    }
                }
                buildPaletteImages(sprite, palette, 2);
                i++;
            }
        }
    }

    private static boolean hasInput;
    private static int cursorMode;
    static int scriptCmd;
    static short[][] cellBounds;
    private static short[] timeTable;
    private static int screenW;
    private static int screenH;
    private static int drawnScrollX;
    private static int drawnScrollY;
    // Per-slot timers: -1 marks a free slot, values below -2 hold the negated age of a frozen slot
    private static long[] slotStamps;
    private static int randSeed;
    static int[] resultRect;
    private static byte[] rectBytes;
    private static int[] boundsRect;

    /**
     * Sets marks[c] to 1 for each cell id c below moduleCount that any non-negative map tile uses.
     * The search for a given cell stops at its first hit.
     */
    static void markMapCells(short[][] tiles, Sprite sprite, boolean useFrames, byte[] marks) {
        for (int cellId = 0; cellId < sprite.moduleCount; cellId++) {
            int found = 0;
            for (int x = 0; x < tiles.length; x++) {
                for (int y = 0; y < tiles[0].length; y++) {
                    if (tiles[x][y] >= 0) {
                        int tileId = tiles[x][y] & 0xFFFF;
                        // With useFrames a tile expands to animFrameCount consecutive entries starting
                        // at animFrameStart; otherwise the tile id is itself the frame.
                        int repeat = useFrames ? sprite.animFrameCount[tileId] & 0xFF : 1;
                        for (int rep = 0; rep < repeat; rep++) {
                            int frame;
                            if (useFrames) {
                                int frameIndex = (sprite.animFrameStart[tileId] & 0xFFFF) + rep;
                                // Ids are 10 bits: the low byte plus the top two bits of the high
                                // byte moved to bits 8 and 9. Low 0x05 with high 0x40 gives 0x105.
                                frame = sprite.frameIdLow[frameIndex] & 0xFF | (sprite.frameIdHigh[frameIndex] & 0xC0) << 2;
                            } else {
                                frame = tileId;
                            }
                            for (int k = sprite.frameModuleStart[frame]; k < (sprite.frameModuleStart[frame] & 0xFFFF) + (sprite.frameModuleCount[frame] & 0xFF); k++) {
                                int cell;
                                if ((cell = sprite.moduleIdLow[k] & 0xFF | (sprite.moduleIdHigh[k] & 0xFF & 0xC0) << 2) == cellId) {
                                    marks[cell] = 1;
                                    found = 1;
                                    break;
                                }
                            }
                        }
                    }
                    if (found != 0) {
                        break;
                    }
                }
                if (found != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Allocates the image arrays on first use, flags the palette as using images, and builds
     * only the module images not yet present.
     */
    private static void buildPaletteImages(Sprite sprite, int palette, int unused) {
        if (sprite.images == null) {
            sprite.images = new Image[sprite.paletteCount][];
        }
        if (sprite.images[palette] == null) {
            sprite.images[palette] = new Image[sprite.moduleCount];
        }
        sprite.paletteFlags[palette] = 2;
        for (int i = 0; i < sprite.moduleCount; i++) {
            if (sprite.images[palette][i] == null) {
                sprite.buildImages(i, palette, 2);
            }
        }
    }

    /**
     * A negative position makes the next drawScrolled redraw the full screen and makes
     * drawTileRange draw every tile.
     */
    private static void resetScroll() {
        drawnScrollX = -1;
        drawnScrollY = -1;
    }

    // Redraws only the strips of the tile buffer uncovered since the previous scroll position
    private static void drawScrolled(short[][][] tiles, Sprite[] sprites, int newX, int newY) {
        sprites[layerSprites[0] & 0xFF].setPalette(levelHeader[2] & 0xFF);
        if (layerCount > 1) {
            sprites[layerSprites[1] & 0xFF].setPalette(levelHeader[10] & 0xFF);
        }
        // A move of less than one screen on both axes redraws only the exposed strips. Any larger
        // move, or a position reset to -1 by resetScroll, redraws the whole screen.
        if (drawnScrollX >= 0 && absValue(newX - drawnScrollX) < screenW && absValue(newY - drawnScrollY) < screenH) {
            int minX = newX > drawnScrollX ? drawnScrollX : newX;
            int minY = newY > drawnScrollY ? drawnScrollY : newY;
            int maxX = newX + drawnScrollX - minX;
            int maxY = newY + drawnScrollY - minY;
            int x1;
            // This is the vertical strip exposed on the moving side. With old x 100, new x 116 and
            // screen width 240, it covers x 340 to 356 over the full height.
            int x2 = (x1 = newX > drawnScrollX ? minX + screenW : minX) + (maxX - minX);
            int y1;
            int y2 = y1 = newY > drawnScrollY ? maxY : minY;
            drawTileRange(tiles, sprites, x1, y1, x2, y2 + screenH);
            int x3 = maxX;
            int x4 = minX + screenW;
            // This is the horizontal strip across the overlap. It is empty when y did not change,
            // because drawTileRange returns on equal bounds.
            drawTileRange(tiles, sprites, x3, newY > drawnScrollY ? minY + screenH : minY, x4, newY > drawnScrollY ? maxY + screenH : maxY);
        } else {
            drawTileRange(tiles, sprites, newX, newY, newX + screenW, newY + screenH);
        }
        // The position must be stored after drawing, because drawTileRange compares tiles against
        // the previous position to skip those still in the buffer.
        drawnScrollX = newX;
        drawnScrollY = newY;
    }

    /**
     * Draws the 16-pixel tiles covering x1 to x2 and y1 to y2, end exclusive, into the back
     * buffer, wrapping positions by its size. Tiles are indexed [layer][tx][ty] and negative
     * entries are empty.
     */
    private static void drawTileRange(short[][][] tiles, Sprite[] sprites, int x1, int y1, int x2, int y2) {
        if (x1 == x2 || y1 == y2) {
            return;
        }
        scrollGraphics.setColor(0);
        int tx0 = x1 / 16;
        int ty0 = y1 / 16;
        // An end on a tile edge excludes that tile: x2 352 gives last column 21, while x2 356
        // gives 22.
        int tx1 = x2 % 16 == 0 ? x2 / 16 - 1 : x2 / 16;
        int ty1 = y2 % 16 == 0 ? y2 / 16 - 1 : y2 / 16;
        int width = scrollBuffer.getWidth();
        int height = scrollBuffer.getHeight();
        if (tx1 >= tiles[0].length) {
            tx1 = tiles[0].length - 1;
        }
        if (ty1 >= tiles[0][0].length) {
            ty1 = tiles[0][0].length - 1;
        }
        int altMode = mountMode == 2 ? 1 : 0;
        for (int ty = ty0; ty <= ty1; ty++) {
            for (int tx = tx0; tx <= tx1; tx++) {
                int py = ty << 4;
                int px;
                // Tiles that lay inside the previous screen window are already in the buffer and
                // are skipped, as are negative tile coordinates.
                int dxPx = (px = tx << 4) > drawnScrollX ? px - drawnScrollX : drawnScrollX + screenW - px - 16;
                int dyPx = py > drawnScrollY ? py - drawnScrollY : drawnScrollY + screenH - py - 16;
                if ((drawnScrollX < 0 || dyPx >= screenH || dxPx >= screenW) && tx >= 0 && ty >= 0) {
                    for (int layer = 0; layer < layerCount; layer++) {
                        if (tiles[layer][tx][ty] >= 0) {
                            Sprite layerSprite = sprites[layerSprites[layer] & 0xFF];
                            // With mountMode set to 2 the last frame of the tile's span is
                            // drawn, otherwise the first.
                            int spanFrame = altMode != 0 ? (layerSprite.animFrameCount[tiles[layer][tx][ty] & 0xFFFF] & 0xFF) - 1 : 0;
                            layerSprite.drawAnimation(scrollGraphics, tiles[layer][tx][ty] & 0xFFFF, spanFrame, px % width, py % height, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * The back buffer wraps around, so the screen is built from up to four pieces. Each piece is
     * clipped to its intersection with the caller's clip, and that clip is restored at the end.
     */
    private static void drawTiledBackground(Graphics graphics, int x, int y, int areaW, int areaH) {
        int width = scrollBuffer.getWidth();
        int height = scrollBuffer.getHeight();
        int offX = x % width;
        int offY = y % height;
        int firstW;
        // This is the width left before the buffer wraps. A buffer of 256 with offset 200 and
        // screen 240 gives 56 here and 184 taken from the buffer's left edge.
        int fillW = (firstW = width - offX) > screenW ? screenW : firstW;
        int restW = screenW - fillW;
        int firstH;
        int fillH = (firstH = height - offY) > screenH ? screenH : firstH;
        int restH = screenH - fillH;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 0, fillW, fillH);
        graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        // Anchor 20 is TOP | LEFT.
        graphics.drawImage(scrollBuffer, 0 - offX, 0 - offY, 20);
        if (restW > 0) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(fillW + 0, 0, restW, fillH);
            graphics.drawImage(scrollBuffer, fillW + 0, 0 - offY, 20);
        }
        if (restH > 0) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(0, fillH + 0, fillW, restH);
            graphics.drawImage(scrollBuffer, 0 - offX, fillH + 0, 20);
            if (restW > 0) {
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.clipRect(fillW + 0, fillH + 0, restW, restH);
                graphics.drawImage(scrollBuffer, fillW + 0, fillH + 0, 20);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The table always holds 230 slots, all free after this call.
     */
    private static void initSlots(int count) {
        slotStamps = new long[230];
        clearSlots();
    }

    private static void clearSlots() {
        for (int i = 0; i < slotStamps.length; i++) {
            slotStamps[i] = -1L;
        }
    }

    /**
     * Takes the first free slot and stamps it with the current clock. Returns -1 when every slot
     * is taken.
     */
    static int allocSlot() {
        for (int i = 0; i < slotStamps.length; i++) {
            if (slotStamps[i] == -1L) {
                slotStamps[i] = lastTime;
                return i;
            }
        }
        return -1;
    }

    static void freeSlot(int slot) {
        if (isSlotUsed(slot)) {
            slotStamps[slot] = -1L;
        }
    }

    private static boolean isSlotUsed(int slot) {
        if (slot >= 0 && slot < slotStamps.length && slotStamps[slot] != -1L) {
            return true;
        }
        return false;
    }

    /**
     * Acts as a repeating interval timer: a ready slot is restamped, so the next true needs
     * another minAge. A free slot is always ready and a frozen one never is.
     */
    static boolean isSlotReady(int slot, int minAge) {
        if (!isSlotUsed(slot)) {
            return true;
        }
        if (!isSlotFrozen(slot) && lastTime >= slotStamps[slot] + minAge) {
            slotStamps[slot] = lastTime;
            return true;
        }
        return false;
    }

    /**
     * Free slots report 0, and frozen slots report the age saved when they were frozen.
     */
    static int slotAge(int slot) {
        int age = 0;
        if (isSlotUsed(slot)) {
            if (isSlotFrozen(slot)) {
                age = -(int) slotStamps[slot];
            } else {
                age = (int) (lastTime - slotStamps[slot]);
            }
        }
        return age;
    }

    static void touchSlot(int slot) {
        if (isSlotUsed(slot)) {
            slotStamps[slot] = lastTime;
        }
    }

    /**
     * Stores the negated age, raised to at least 3 so the stamp falls below -2 and cannot be taken
     * for a free slot (-1) or a live timestamp. An age of 0 to 2 therefore reads back as 3.
     */
    static void freezeSlot(int slot) {
        if (isSlotUsed(slot) && !isSlotFrozen(slot)) {
            int age;
            if ((age = slotAge(slot)) < 3) {
                age = 3;
            }
            slotStamps[slot] = -age;
        }
    }

    /**
     * Adding the negative stamp to the clock restores the saved age. A slot frozen at age 10
     * (stamp -10) and thawed at time 500 gets stamp 490, so slotAge again reports 10.
     */
    static void thawSlot(int slot) {
        if (isSlotFrozen(slot)) {
            slotStamps[slot] = lastTime + slotStamps[slot];
        }
    }

    private static boolean isSlotFrozen(int slot) {
        if (isSlotUsed(slot) && slotStamps[slot] < -2L) {
            return true;
        }
        return false;
    }

    static void freezeAll() {
        for (int i = 0; i < slotStamps.length; i++) {
            freezeSlot(i);
        }
    }

    private static void thawAll() {
        for (int i = 0; i < slotStamps.length; i++) {
            thawSlot(i);
        }
    }

    /**
     * The pause gives the collector time to run; an interrupt only shortens it.
     */
    private static void collectGarbageAndWait() {
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
    }

    /**
     * Little-endian: 0x1234 is stored as 0x34 then 0x12. Returns the position after the written
     * bytes.
     */
    static int writeShort(byte[] bytes, int pos, short value) {
        bytes[pos++] = (byte) value;
        bytes[pos++] = (byte) (value >>> 8);
        return pos;
    }

    /**
     * The short cast sign-extends the result.
     */
    static short readShort(byte[] bytes, int pos) {
        return (short) (bytes[pos++] & 0xFF | (bytes[pos] & 0xFF) << 8);
    }

    /**
     * Little-endian, four bytes.
     */
    private static int readInt(byte[] bytes, int pos) {
        return bytes[pos++] & 0xFF | (bytes[pos++] & 0xFF) << 8 | (bytes[pos++] & 0xFF) << 16 | (bytes[pos] & 0xFF) << 24;
    }

    // Linear congruential generator returning the upper 16 bits
    static int nextRandom() {
        // The arithmetic wraps modulo 2^32, and the unsigned shift keeps the result in 0 to 65535.
        return (randSeed = 1664525 * randSeed + 1013904223) >>> 16;
    }

    /**
     * Integer.MIN_VALUE comes back negative, because its negation overflows.
     */
    static int absValue(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    /**
     * Touching edges count as intersecting.
     */
    static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (y2 + h2 >= y1 && y1 + h1 >= y2 && x2 + w2 >= x1 && x1 + w1 >= x2) {
            return true;
        }
        return false;
    }

    /**
     * True when the first rectangle lies inside the second; shared edges are allowed.
     */
    static boolean rectContains(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (y1 >= y2 && y1 + h1 <= y2 + h2 && x1 >= x2 && x1 + w1 <= x2 + w2) {
            return true;
        }
        return false;
    }

    /**
     * Each rectangle is given by its edges (left, top, right, bottom); touching edges count as overlap. Unused twin of rectOverlaps.
     */
    static boolean edgeRectsOverlap(int x1, int y1, int right1, int bottom1, int x2, int y2, int right2, int bottom2) {
        if (bottom2 >= y1 && bottom1 >= y2 && right2 >= x1 && right1 >= x2) {
            return true;
        }
        return false;
    }

    /**
     * Left and top edges are inclusive, right and bottom edges exclusive.
     */
    static boolean pointInRect(int rx, int ry, int rRight, int rBottom, int px, int py) {
        if (py >= ry && rBottom > py && px >= rx && rRight > px) {
            return true;
        }
        return false;
    }

    static boolean inViewport(int x, int y, int w, int h) {
        // Camera coordinates carry 14 fractional bits, and the view is 240 by 268 pixels.
        return rectsIntersect(x, y, w, h, cameraPosX >> 14, cameraPosY >> 14, 240, 268);
    }

    /**
     * Each rectangle is given by its edges (left, top, right, bottom). Touching edges count as overlap.
     */
    private static boolean rectOverlaps(int x1, int y1, int right1, int bottom1, int x2, int y2, int right2, int bottom2) {
        if (bottom2 >= y1 && bottom1 >= y2 && right2 >= x1 && right1 >= x2) {
            return true;
        }
        return false;
    }

    /**
     * The sprite needs at least one row to count as on screen.
     */
    static boolean isOnScreen(Sprite2 ref) {
        if (ref != null && ref.sprite != null && ref.sprite.paletteCount > 0) {
            int[] bounds;
            return rectsIntersect((bounds = ref.getBounds())[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], cameraPosX >> 14, cameraPosY >> 14, 240, 268);
        }
        return false;
    }

    static boolean isNearView(Sprite2 ref) {
        if (ref != null) {
            int[] bounds;
            int x0 = (bounds = ref.getBounds())[0];
            int y0 = bounds[1];
            int w0 = bounds[2] - bounds[0];
            int h0 = bounds[3] - bounds[1];
            // The view is widened by 60 and 67 pixels on each side: 240 + 120 = 360 and 268 + 134
            // = 402.
            return rectsIntersect(x0, y0, w0, h0, (cameraPosX >> 14) - 60, (cameraPosY >> 14) - 67, 360, 402);
        }
        return false;
    }

    static boolean spriteOverlaps(Sprite2 ref, int x, int y, int w, int h) {
        if (ref != null) {
            int[] bounds;
            return rectsIntersect((bounds = ref.getBounds())[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], x, y, w, h);
        }
        return false;
    }

    /**
     * The result overflows int once the coordinate differences reach about 46340.
     */
    static int distSquared(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    // Fixed-point square root by eight Newton iterations
    static int integerSqrt(int value, boolean shift) {
        // Each Newton step x = (x + S*65536/x)/2 converges to 256*sqrt(S), so a 16.16 input yields
        // a 16.16 root. With shift, the integer input is raised first and the result drops two
        // bits to 14 fractional bits: value 4 gives 32768, which is 2 << 14. With shift, value
        // must stay below 32768 or scaled overflows.
        int scaled = value;
        if (shift) {
            scaled <<= 16;
        }
        int estimate = scaled + 65536 >> 1;
        int steps = 8;
        do {
            estimate = (int) (estimate + (((long) scaled << 32) / estimate >> 16) >> 1);
        } while (--steps != 0);
        if (shift) {
            estimate >>= 2;
        }
        return estimate;
    }

    static int scaleValue(int value, int range, int from, int to) {
        return value * (to - from) / range;
    }

    static int mapValue(int range, int value, int offset, int scale) {
        // Linear map: range 100, value 50, scale 20 and offset 5 give 15.
        return value * scale / range + offset;
    }

    static int curveValue(int n, int k, int x) {
        // Parabola that is 0 at x 0 and at x n, peaking at k when x is n/2. With n 10, k 8 and x 5
        // it gives 8.
        return k * 4 * (n * x - x * x) / (n * n);
    }

    /**
     * Points ref.frame at the last frame of the current animation and restarts the counter.
     */
    static void showLastFrame(Sprite2 ref) {
        if (ref != null && ref.sprite != null) {
            ref.frame = ref.sprite.animFrameCount[ref.anim] - 1;
            ref.counter = 0;
        }
    }

    static void initSprite(Sprite2 ref, int frameIndex) {
        // Setting anim to -1 makes the getters use frame alone.
        ref.anim = -1;
        ref.frame = frameIndex;
    }

    static int tileIndexAt(Sprite sprite, int slot) {
        short index = sprite.animFrameStart[80];
        return (sprite.frameIdLow[index] & 0xFF) | (sprite.frameIdHigh[index] & 0xC0) << 2;
    }

    static int firstFrameId(Sprite2 ref) {
        Sprite sprite;
        short index = (sprite = ref.sprite).animFrameStart[ref.anim];
        return (sprite.frameIdLow[index] & 0xFF) | (sprite.frameIdHigh[index] & 0xC0) << 2;
    }

    static int animFrameId(Sprite sprite, int anim, int aframe) {
        int index = sprite.animFrameStart[anim] + aframe;
        return (sprite.frameIdLow[index] & 0xFF) | (sprite.frameIdHigh[index] & 0xC0) << 2;
    }

    static int lastFrameId(Sprite2 ref) {
        Sprite sprite;
        // This is the last entry of the span: start 10 with span 3 gives entry 12.
        int last = ((sprite = ref.sprite).animFrameStart[ref.anim] & 0xFFFF) + (sprite.animFrameCount[ref.anim] & 0xFF) - 1;
        return (sprite.frameIdLow[last] & 0xFF) | (sprite.frameIdHigh[last] & 0xC0) << 2;
    }

    static int baseTileIndex(Sprite2 ref, int slot) {
        Sprite sprite;
        int last = ((sprite = ref.sprite).animFrameStart[74] & 0xFFFF) + (sprite.animFrameCount[74] & 0xFF) - 1;
        return (sprite.frameIdLow[last] & 0xFF) | (sprite.frameIdHigh[last] & 0xC0) << 2;
    }

    /**
     * Bounds of the last frame in the current span. The returned array is shared and overwritten
     * by the next call, and it keeps its old contents if neither index is set.
     */
    static int[] getSpriteBounds(Sprite2 ref) {
        if (ref.sprite == null) {
            return null;
        }
        int cellX = Sprite2.toPixelX(ref.x);
        int cellY = Sprite2.toPixelY(ref.y);
        if (ref.anim >= 0) {
            int last = ref.sprite.frameCount(ref.anim) - 1;
            ref.sprite.fillAnimBounds(boundsRect, ref.anim, last, cellX, cellY, 0);
        } else if (ref.frame >= 0) {
            ref.sprite.fillFrameBounds(boundsRect, ref.frame, cellX, cellY, 0);
        }
        return boundsRect;
    }

    /**
     * Same as getSpriteBounds, but for the first frame of the span.
     */
    static int[] getSpriteRect(Sprite2 ref) {
        if (ref.sprite == null) {
            return null;
        }
        int cellX = Sprite2.toPixelX(ref.x);
        int cellY = Sprite2.toPixelY(ref.y);
        if (ref.anim >= 0) {
            ref.sprite.fillAnimBounds(boundsRect, ref.anim, 0, cellX, cellY, 0);
        } else if (ref.frame >= 0) {
            ref.sprite.fillFrameBounds(boundsRect, ref.frame, cellX, cellY, 0);
        }
        return boundsRect;
    }

    static int getRectCount(Sprite2 ref) {
        int frameIndex = ref.frame;
        if (ref.sprite != null) {
            if (ref.anim >= 0) {
                return ref.sprite.animRectCount(ref.anim, frameIndex);
            }
            if (ref.frame >= 0) {
                return ref.sprite.rectCount(frameIndex);
            }
        }
        return 0;
    }

    static int getAnimRectCount(Sprite sprite, int anim, int aframe) {
        if (sprite == null) {
            return 0;
        }
        return sprite.animRectCount(anim, aframe);
    }

    static int[] getSpriteFrameRect(Sprite2 ref, int index) {
        return getSpriteFrameRectFlag(ref, index, true);
    }

    static int[] getSpriteFrameRectFlag(Sprite2 ref, int index, boolean flag) {
        if (ref.sprite == null) {
            return null;
        }
        if (ref.anim >= 0) {
            ref.sprite.fillAnimRect(ref.anim, ref.frame, index, true, resultRect);
        } else if (ref.frame >= 0) {
            // The first two bytes are signed offsets and the last two unsigned sizes, whereas
            // getFrameRect reads all four as unsigned.
            rectBytes = ref.sprite.rectOf(ref.frame, index);
            resultRect[0] = rectBytes[0];
            resultRect[1] = rectBytes[1];
            resultRect[2] = rectBytes[2] & 0xFF;
            resultRect[3] = rectBytes[3] & 0xFF;
        }
        return resultRect;
    }

    static int[] getAnimFrameRect(Sprite sprite, int anim, int aframe, int rectIndex, boolean flag) {
        if (sprite == null) {
            return null;
        }
        sprite.fillAnimRect(anim, aframe, rectIndex, true, resultRect);
        return resultRect;
    }

    static int[] getSpriteRegion(Sprite2 ref, int index, int offX, int offY, boolean flag) {
        if (ref.sprite == null) {
            return null;
        }
        ref.sprite.fillAnimRect(index, 0, 0, true, resultRect);
        return resultRect;
    }

    private static int[] getFrameRect(Sprite sprite, int frame, int rectIndex) {
        if (sprite == null) {
            return null;
        }
        rectBytes = sprite.rectOf(frame, rectIndex);
        resultRect[0] = rectBytes[0] & 0xFF;
        resultRect[1] = rectBytes[1] & 0xFF;
        resultRect[2] = rectBytes[2] & 0xFF;
        resultRect[3] = rectBytes[3] & 0xFF;
        return resultRect;
    }

    static int[] getFrameBounds(Sprite sprite, int frame) {
        return getFrameBoundsAt(sprite, frame, 0, 0, 0);
    }

    /**
     * The rectangle is zeroed first, so a null sprite yields an empty rectangle.
     */
    static int[] getFrameBoundsAt(Sprite sprite, int frame, int flags, int offX, int offY) {
        for (int i = 0; i < 4; i++) {
            boundsRect[i] = 0;
        }
        if (sprite != null) {
            sprite.fillFrameBounds(boundsRect, frame, offX, 0, flags);
        }
        return boundsRect;
    }

    /**
     * Drops a loaded image of this palette when no marks row with a non-negative entry refers to its
     * module through the frame-module table, remapped per row. Rows marked -2 then become -1.
     */
    private static void clearUnusedTiles(byte[][] marks, Sprite sprite, int palette) {
        for (int module = 0; module < sprite.moduleCount; module++) {
            // Only modules with an image loaded in the set chosen by flag bit 2 (images) or
            // bit 4 (altImages) are candidates.
            if ((sprite.paletteFlags[palette] & 2) == 0 || sprite.images[palette][module] == null) {
                if ((sprite.paletteFlags[palette] & 4) == 0 || sprite.altImages[palette][module] == null) {
                    continue;
                }
            }
            int free = 1;
            for (int m = 0; m < marks.length; m++) {
                if (marks[m][palette] >= 0) {
                    for (int c = 0; c < sprite.moduleIdLow.length; c++) {
                        int moduleId = sprite.moduleIdLow[c] & 0xFF | (sprite.moduleIdHigh[c] & 0xFF & 0xC0) << 2;
                        if (sprite.remap[m] != null) {
                            moduleId = sprite.remap[m][moduleId];
                        }
                        if (module == moduleId) {
                            free = 0;
                            break;
                        }
                    }
                    if (free == 0) {
                        break;
                    }
                }
            }
            if (free != 0) {
                if ((sprite.paletteFlags[palette] & 2) != 0) {
                    sprite.images[palette][module] = null;
                } else {
                    sprite.altImages[palette][module] = null;
                }
                for (int m = 0; m < marks.length; m++) {
                    if (marks[m][palette] == -2) {
                        marks[m][palette] = -1;
                    }
                }
            }
        }
    }

    private static boolean hasRemap(Sprite sprite, int index) {
        boolean has = false;
        // False when there is no sprite, no remap table, or the index lies past the table's end.
        if (sprite != null && sprite.remap != null && index < sprite.remap.length) {
            has = sprite.remap[index] != null;
        }
        return has;
    }

    static int tileIndexFor(Sprite sprite, int row, int col) {
        return sprite.moduleIdLow[sprite.frameModuleStart[row] + col];
    }

    static int tileFlagFor(Sprite sprite, int row, int col) {
        return sprite.moduleIdHigh[sprite.frameModuleStart[row] + col];
    }

    private static void markFrameModules(boolean[] marks, Sprite sprite, int frameIndex, int remapIdx) {
        // Returns without marking when marks cannot hold every module id. A remapIdx of -1 skips
        // remapping.
        if (sprite == null || marks.length < sprite.moduleCount) {
            return;
        }
        int start;
        int end = (start = sprite.frameModuleStart[frameIndex] & 0xFFFF) + (sprite.frameModuleCount[frameIndex] & 0xFF);
        for (int k = start; k < end; k++) {
            int id = (sprite.moduleIdLow[k] & 0xFF) | (sprite.moduleIdHigh[k] & 0xC0) << 2;
            if (remapIdx > -1 && sprite.remap[remapIdx] != null) {
                id = sprite.remap[remapIdx][id];
            }
            marks[id] = true;
        }
    }


	private static void markAnimModules(boolean used[], Sprite sprite, int anim, int remapIdx)
	{
		if(sprite == null || used.length < sprite.moduleCount)
		{
			return;
		}
		int count = (sprite.animFrameStart[anim]&0xffff) + (sprite.animFrameCount[anim]&0xff);
		for(int entry = sprite.animFrameStart[anim]&0xffff; entry < count; entry++)
		{
			// frameIdHigh bits 6-7 become bits 8-9 of the frame id, so low byte 5 with high byte 0x40
			// marks the modules of frame 261.
			markFrameModules(used, sprite, (sprite.frameIdLow[entry]&0xff) | (sprite.frameIdHigh[entry]&0xc0) << 2, remapIdx);
		}

	}

	static void seekFrameAt(Sprite2 ref, int millis)
	{
		// Durations are in 76 ms ticks; durations 3, 3 at millis 300 give ticks 3 and select frame 1.
		int ticks = millis / 76;
		int itemCount = ref.sprite.frameCount(ref.anim);

		int tickSum = 0;

		for (int frameIndex = 0; frameIndex < itemCount; frameIndex++) {
			tickSum += ref.sprite.frameDuration(ref.anim, frameIndex);
			if (tickSum > ticks) {
				ref.frame = frameIndex;
				return;
			}
		}

		// Not found in the loop: the last frame
		ref.frame = itemCount - 1;
	}

	static void seekFrameAtPercent(Sprite2 ref, int percent)
	{
		ref.frame = frameAtPercent(ref.sprite, ref.anim, percent);
	}

	static int frameAtPercent(Sprite sprite, int anim, int percent)
	{
		if(percent == 0)
		{
			return 0;
		}
		if(percent == 100)
		{
			// The 100% case reads animFrameCount directly rather than through frameCount.
			return (sprite.animFrameCount[anim]&0xff) - 1;
		}

		int count = sprite.frameCount(anim);
		if(count <= 1)
		{
			return 0;
		}

		// Total weight
		int totalWeight = 0;
		for(int i = 0; i < count; i++)
		{
			totalWeight += sprite.frameDuration(anim, i);
		}

		// Integer division rounds down; weights 1, 1, 2 at 50% give 2 of 4, and the first running
		// sum above 2 is at index 2.
		int weightToFind = percent * totalWeight / 100;
		int accumulatedWeight = 0;

		// The first frame whose running weight passes the one sought
		for (int i = 0; i < count; i++) {
			accumulatedWeight += sprite.frameDuration(anim, i);
			if (accumulatedWeight > weightToFind) {
				return i;
			}
		}

		// Not found: the last frame
		return count - 1;
	}

	private static int getPackedByte(int value, int index)
	{
		index <<= 3;
		return (value & 255 << index) >>> index;
	}

	private static int setPackedByte(int value, int byteValue, int index)
	{
		// Out-of-range values are clamped, so 300 writes 255 into the chosen byte.
		if(byteValue > 255)
		{
			byteValue = 255;
		} else
		if(byteValue < 0)
		{
			byteValue = 0;
		}
		index <<= 3;
		return (value & ~(255 << index)) | byteValue << index;
	}

	private static void loadSineTable() {
		openDataFile("/m15");
		byte[] data = decodeSegment(0);

		sinTable = new short[181];
		for (int i = 0; i < 181; i++) {
			sinTable[i] = readShort(data, i * 2);
		}
	}

	// Sine of a whole-degree angle, 8-bit fixed point
	static int sinFixed(int angle) {
		// Brings any angle into 0..359, so -90 reads entry 90 via 270; the table covers 0..180 and
		// angle a above 180 reads the entry of 360 - a, negated.
		angle %= 360;
		if (angle < 0) angle += 360;
		return angle <= 180 ? sinTable[angle] : -sinTable[360 - angle];
	}

	static int cosFixed(int angle) {
		return sinFixed(90 - angle);
	}

	static int offsetX(int baseX, int length, int angle) {
		// Table values are 8-bit fixed point, so length 100 with entry 128 adds 50.
		return baseX + ((length * sinFixed(angle)) >> 8);
	}

	static int offsetY(int baseY, int length, int angle) {
		return baseY + ((length * sinFixed(90 - angle)) >> 8);
	}

	// Angle of the vector (x, y) in degrees, 14-bit fixed point
	static int atan2Fixed(int x, int y) {
		int result;
		if(x == 0)
		{
			if(y >= 0)
			{
				result = 90 << 14;
			} else
			{
				result = 270 << 14;
			}
		} else
		{
			int yScaled = y << 14;
			int slope = yScaled / x;
			// Limits |y/x| to 100 (25 << 16 in 14-bit fixed point) for nearly vertical vectors.
			if(slope > 25 << 16)
			{
				slope = 25 << 16;
			} else
			if(slope < -(25 << 16))
			{
				slope = -(25 << 16);
			}
			int scaled = slope << 2;
			// Divides by the square root of 1 + tan², turning the 16-bit fixed-point tangent into
			// the sine of the angle.
			int sinValue = (int)(((long)scaled << 32) / integerSqrt((int)(65536L + ((long)scaled * scaled >> 16)), false) >> 16);
			boolean negative = false;
			int absSin = sinValue;
			if(sinValue < 0)
			{
				negative = true;
				absSin = -absSin;
			}
			// Computes asin(|s|) in 16-bit radians as π/2 minus acos(|s|), using the
			// sqrt-times-cubic acos approximation; 102943 is π/2 × 65536.
			int angleRad = (int)(102943L - (integerSqrt(65536 - absSin, false)
					* ((absSin * ((absSin * ((absSin * -1228L >> 16) + 4866L) >> 16) - 13900L) >> 16) + 102939L) >> 16));
			int deg;
			if(negative)
			{
				// Dropping 2 bits moves from 16-bit to 14-bit fixed point, and 57 scales radians
				// to degrees.
				deg = (-angleRad >> 2) * 57;
			} else
			{
				deg = (angleRad >> 2) * 57;
			}
			// Places the asin result, which lies within ±90, into its quadrant so the result lies
			// in [0, 360) degrees.
			if(deg >= 0)
			{
				if(x < 0 || y < 0)
				{
					deg += 180 << 14;
				}
			} else
			if(x < 0)
			{
				deg += 180 << 14;
			} else
			{
				deg += 360 << 14;
			}
			result = deg;
		}
		return result;
	}

	static int oppositeDirection(int flag) {
		// Values outside the two pairs map to 0.
		int opposite = 0;
		if(flag == 258)
		{
			opposite = 0x4004;
		}else if(flag == 0x4004)
		{
			opposite = 258;
		}else if(flag == 1032)
		{
			opposite = 0x1010;
		}else if(flag == 0x1010)
		{
			opposite = 1032;
		}
		return opposite;
	}

	static int directionToIndex(int flag) {
		int index = 0;
		if(flag == 0x4004)
		{
			index = 1;
		}else if(flag == 1032)
		{
			index = 2;
		}else if(flag == 0x1010)
		{
			index = 3;
		}
		return index;
	}

	/**
	 * Returns the shared boundsRect array, so each call overwrites the previous result.
	 */
	static int[] buildEdgePoints(int x, int y, int w, int h, int edge) {
		switch(edge)
		{
			case 1:
				boundsRect[0] = x;
				boundsRect[1] = y + h;
				boundsRect[2] = x + w;
				boundsRect[3] = y + h;
				break;
			case 2:
				boundsRect[0] = x;
				boundsRect[1] = y;
				boundsRect[2] = x + w;
				boundsRect[3] = y;
				break;
			case 3:
			default:
				boundsRect[0] = x + (w >> 1);
				boundsRect[1] = y + h;
				boundsRect[2] = x + (w >> 1);
				boundsRect[3] = y + h;
				break;

		}
		return boundsRect;
	}

	static int maxInt(int a, int b) {
		return a > b ? a : b;
	}

	static int minInt(int a, int b) {
		return a < b ? a : b;
	}

	protected final void startLoop()
	{
		if(loopState >= 0)
		{
			return;
		}
		long currentTimeMillis = System.currentTimeMillis();
		if(random == null)
		{
			// Reseeded from the clock on every start, so each run gets a new sequence.
			random = new Random(currentTimeMillis);
		} else
		{
			random.setSeed(currentTimeMillis);
		}
		loopState = 0;
		new Thread(this).start();
	}

	protected static void pauseGame()
	{
		paused = true;
		try
		{
			AudioChannels.stop();
		} catch(Exception e)
		{
		}
	}

	protected final void resumeGame()
	{
		if(paused)
		{
			// Resetting the stamps keeps the paused gap from counting as one long frame.
			long currentTimeMillis = System.currentTimeMillis();
			resumeTime = currentTimeMillis;
			nowMillis = currentTimeMillis;
			frameStamp = currentTimeMillis;
			paused = false;
			showOnDisplay();
			repaint();
			clearKeyStates();
		}
	}

	public final void hideNotify()
	{
		pauseGame();
	}

	public final void showNotify()
	{
		resumeGame();
	}

	public final void sizeChanged(int w, int h)
	{
	}

	private void showOnDisplay()
	{
		if(display.getCurrent() != this)
		{
			display.setCurrent(this);
		}
		setFullScreenMode(true);
	}

	protected static void stopLoop()
	{
		loopState = -1;
	}

	public final void run()
	{
		try
		{
			showOnDisplay();
			exitRequested = false;
			while(loopState >= 0)
			{
				if(!paused)
				{
					repaint();
					serviceRepaints();
					long currentTimeMillis = System.currentTimeMillis();
					// Taking the minimum guards against the clock moving backwards.
					frameStamp = Math.min(frameStamp, currentTimeMillis);
					// sleep for what is left of the frame time
					try
					{
						// Sleeps at least 1 ms even when a frame overruns the 40 ms target.
						Thread.sleep(Math.max(1L, frameDelayMs - (currentTimeMillis - frameStamp)));
					} catch(Exception e)
					{
					}
					frameStamp = System.currentTimeMillis();
					continue;
				}
				frameStamp = Math.min(frameStamp, System.currentTimeMillis());
				try
				{
					Thread.sleep(1L);
				} catch(Exception e)
				{
				}
			}
		} catch(Exception e)
		{
			loopState = -1;
		}
		stringTable = null;
		System.gc();
		midlet.notifyDestroyed();
	}
	private static boolean idle;
	private static int loopState;
	private static long resumeTime;
	private long frameStamp;
	private static long nowMillis;
	private static Hashtable resourceTable;

    /**
     * All game state lives in static fields, and each paint runs one frame. The class also holds the
     * range decoder used for compressed data.
     */

	static int keysPressed;
	static int doubleTapKeys;
	private static int lastPressedKeys;
	private static int touchKeys;
	private static boolean interruptible;
	private static int[] auxValues;
	private static int auxCounter;
	private static boolean alternateMode;
	private static boolean auxFlag;
	static int touchCenterX;
	static int touchCenterY;
	private static boolean menuSelect;
	private static boolean menuSelectTouch;
	private static int menuAnimTicks;
	private static boolean autoSelect;
	private static Graphics frameGraphics;
	private static int pendingAction;
	static int viewMode;
	private static boolean wasInterrupted;
	private static short[] tileData;
	private static boolean cheatsUnlocked;
	private static int scrollTarget;
	private static int selection;
	private static boolean soundPending;
	private static int soundId;
	private static boolean redrawHud;
	private static int dialogPadding;
	private static int levelWidth;
	private static int levelHeight;
	private static int viewLeft;
	private static int viewTop;
	private static int[] layerOrder;
	static boolean resumed;
	private static boolean showDialogBox;
	private static int letterboxHeight;
	private static int[] loaderState;
	private static int[] actorSlotsInts;
	private static short[][][] layouts;
	private static int[][] commandQueues;
	private static int commandIndex;
	private static int equipmentType;
	static int upgradeHoldTimer;
	private static int upgradeAmount;
	private static int weaponCount;
	private static int previewIndex;
	private static int helpPage;
	private static int helpPageCount;
	private static boolean pageFinished;
	private static int scrollLine;
	private static int frameBudget;
	private static int resultOption;
	private static int nextMusicId;
	static short[][] animDataTableShorts;
	static short[][] spawnDataTableShorts;
	private static int[][] spawnState;
	static byte[] optionFlags;
	private static int[][] scriptVarsTableInts;
	static int[] colors;
	private static int colorIndex;
	private static byte[] dialogFlags;
	static int dialogPos;
	private static Sprite2[][] actorAnimations;
	private static byte[] scratchBytes;
	static int energy;
	static int health;
	private static short[][] weaponLevels;
	private static boolean bonusEligible;
	static boolean saveExists;
	private static int[] overlayParams;
	private static int overlayMode;
	private static short[] priceTable;
	private static int checkpoint;
	private static int menuPhase;
	private static int upgradeWeapon;
	private static boolean progressReset;
	private static int clipCacheX;
	private static int clipCacheY;
	private static int errorCode;
	private static int elapsedMillis;
	private static long lastPaintMillis;
	private static int totalMillis;
	private static int heldKeysBuffer;
	private static int pressedKeysBuffer;
	private static int releasedKeysBuffer;
	private static byte[] bufferBytes;
	private static int bufferLen;
	private static long rangeRange;
	private static int bufferPos;
	private static short[] probTable;

	/**
	 * One call runs a whole frame: input latching, timing, touch mapping, the update for
	 * gameState, then drawing for gameState.
	 */
	public final void paint(Graphics graphics) {
		Graphics screen = graphics;
		GameCanvas canvas = this;
		// displayReady keeps a second paint from starting a frame while one is still running. It
		// is cleared after the frame even when the frame throws. Once exitRequested is set, no
		// frame work is done at all.
		if (!exitRequested && !displayReady) {
			displayReady = true;
			// Pressed and released keys are latched from the event buffers once per frame and the
			// buffers are cleared, so a press is seen by one frame only. Held keys are copied but
			// their buffer is kept, because they stay down across frames.
			pressedKeys = pressedKeysBuffer;
			releasedKeys = releasedKeysBuffer;
			heldKeys = heldKeysBuffer;
			pressedKeysBuffer = 0;
			releasedKeysBuffer = 0;
			// Milliseconds since the previous paint, forced into 0..1000. A clock moving backward
			// or a long suspension cannot produce a negative or huge step.
			if ((elapsedMillis = (int) ((nowMillis = System.currentTimeMillis()) - lastPaintMillis)) < 0) {
				elapsedMillis = 0;
			}
			if (elapsedMillis > 1000) {
				elapsedMillis = 1000;
			}
			lastPaintMillis = nowMillis;
			totalMillis += elapsedMillis;
			frameCount++;
			try {
				canvasGraphics = screen;
				GameCanvas activeCanvas = canvas;
				long currentTimeMillis = System.currentTimeMillis();
				// a long gap between frames means the application was interrupted
				if (prevFrameMillis != -1L && currentTimeMillis - prevFrameMillis > 3000L && (gameState != 7 || frameCounter >= 3)) {
					wasInterrupted = true;
					freezeAll();
					stopAllAudio();
					if (gameState == 4 && (subMode >= 2 && subMode <= 6 || subMode == 14 || subMode == 8)) {
						selectedColumn = 4;
					}
					if (gameState == 4 && subMode == 8) {
						selectedColumn = 3;
					}
					// DeviceInfo is paused only around pauseGame and released again before
					// resumeGame.
					if (gameState == 19) {
						DeviceInfo.setPaused(true);
					}
					pauseGame();
					if (gameState == 19) {
						DeviceInfo.setPaused(false);
					}
					activeCanvas.resumeGame();
				}
				prevFrameMillis = currentTimeMillis;
				// Frame time is capped at 166 ms, so together with the carry a stall adds at most
				// three ticks rather than jumping animations far ahead.
				if ((frameTime = currentTimeMillis - lastTime) > 166L) {
					frameTime = 166L;
				}
				lastTime = currentTimeMillis;
				int delta = (int) frameTime;
				// Sprite2 time advances in fixed 76 ms ticks, and leftover milliseconds carry
				// over to the next frame. For example, 166 ms with no carry gives 2 ticks and
				// keeps 14 ms.
				Sprite2.tickRemainder += delta;
				Sprite2.tickCount = 0;
				while (Sprite2.tickRemainder >= 76) {
					Sprite2.tickRemainder -= 76;
					Sprite2.tickCount++;
				}
				keyState = 0;
				keysPressed = 0;
				// Only bits 1 to 19 are copied. Bit 0 is what keyCodeToBit returns for unmapped
				// keys, so those never reach the game logic.
				for (int bit = 1; bit < 20; bit++) {
					if ((heldKeys & 1 << bit) != 0) {
						keyState |= 1 << bit;
					}
					if ((pressedKeys & 1 << bit) != 0) {
						keysPressed |= 1 << bit;
					}
				}
				if ((keyState |= keysPressed | touchKeys) != 0) {
					long currentTime = System.currentTimeMillis();
					// A double tap is a press sharing a key with the previous press within 300 ms.
					// This test must run before lastKeyTime and lastPressedKeys are updated below,
					// or every press would match itself.
					if (keysPressed != 0 && (keysPressed & lastPressedKeys) != 0 && currentTime - lastKeyTime <= 300L) {
						doubleTapKeys = keysPressed;
					} else {
						doubleTapKeys = 0;
					}
					if (keysPressed != 0) {
						lastKeyTime = currentTime;
						lastPressedKeys = keysPressed;
					}
					// A long press is reported once the last pressed key has been down more than
					// 300 ms. longPressKeys then carries every key currently down, not only that
					// one.
					if ((keyState & lastPressedKeys) != 0 && currentTime - lastKeyTime > 300L) {
						longPressKeys = keyState;
					} else {
						longPressKeys = 0;
					}
				} else {
					doubleTapKeys = 0;
					longPressKeys = 0;
				}
				if (bootTimer > 0) {
					bootTimer--;
				}
				int releasedKey;
				findReleased: {
					if (releasedKeys != 0) {
						// Picks the lowest released bit, or -1 when nothing was released this
						// frame.
						for (int bit = 0; bit < 20; bit++) {
							if ((releasedKeys & 1 << bit) != 0) {
								releasedKey = bit;
								break findReleased;
							}
						}
					}
					releasedKey = -1;
				}
				if (releasedKey != -1) {
					interruptible = true;
				}
				Sprite.setGraphics(frameGraphics = canvasGraphics);
				GameCanvas inputCanvas = activeCanvas;
				GameCanvas softKeyCanvas = activeCanvas;
				// touch areas of the soft keys
				if (touchX > 0 && touchY > 238 && touchX < 30 && touchY < 268) {
					softKeyCanvas.keyPressed(-6);
				}
				if (touchX > 210 && touchY > 238 && touchX < 240 && touchY < 268) {
					if (gameState == 7 && subMode != 1) {
						Actor.resetControls(player);
						resetPointer();
					} else {
						softKeyCanvas.keyPressed(-7);
					}
				}
				// A tap in this box injects Canvas.KEY_NUM0 (48) only while no letterbox is shown
				// and Actor.currentIndicator is 0 to 4, as tested by the 0x1f mask; the shift count is
				// taken modulo 32.
				if (gameState == 7 && letterboxHeight == 0 && subMode != 2 && (0x1f & 1 << Actor.currentIndicator) != 0 && touchX > 190
						&& touchX < 227 && touchY > 210 && touchY < 245) {
					softKeyCanvas.keyPressed(48);
					resetPointer();
				}
				if (gameState == 19) {
					DeviceInfo.handleTouch(touchX, touchY);
				} else {
					switch (gameState) {
						case 2:
							inputCanvas.checkPointerFire();
							resetPointer();
							break;
						case 3:
							inputCanvas.checkPointerFire();
							resetPointer();
							break;
						case 4:
							{
								// During transition menuPhase 3, key presses are thrown away.
								if (menuPhase == 3) {
									keysPressed = 0;
									break;
								}
								if (screenId == 10) {
									if (touchX > 20 && touchX < 220 && touchY > 110 && touchY < 141) {
										equipmentType = 0;
										menuPhase = 2;
										screenDirty = true;
									} else if (touchX > 20 && touchX < 220 && touchY > 170 && touchY < 201) {
										equipmentType = 1;
										menuPhase = 2;
										screenDirty = true;
									}
									int[] iconX;
									// Weapon icons are 35 px wide at fixed x positions chosen by
									// the weapon count. A tap selects an icon, and a tap on the
									// selected one sends key code -6.
									if ((iconX = new int[weaponCount = Actor.getItemCount()]).length == 1) {
										iconX[0] = 25;
									} else if (iconX.length == 2) {
										iconX[0] = 25;
										iconX[1] = 180;
									} else if (iconX.length == 3) {
										iconX[0] = 25;
										iconX[1] = 100;
										iconX[2] = 180;
									}
									for (int slot = 0; slot < iconX.length; slot++) {
										if (touchX > iconX[slot] && touchX < iconX[slot] + 35 && touchY > 62 && touchY < 92) {
											if (cursorEntry != slot) {
												cursorEntry = slot;
												screenDirty = true;
											} else {
												inputCanvas.keyPressed(-6);
												screenDirty = true;
											}
										}
									}
									resetPointer();
									break;
								}
								int[] rowY;
								// The array holds row boundaries, one more than the number of
								// touchable rows. Menu 7 without a saved game has one row fewer.
								if (screenId == 7 && !hasSavedProgress()) {
									rowY = new int[getMenuRowCount(screenLayer)];
								} else {
									rowY = new int[getMenuRowCount(screenLayer) + 1];
								}
								int startY = getElementY(screenLayer, firstRowElements[screenId]);
								for (int row = 0; row < rowY.length; row++) {
									// Rows are 40 px tall with exclusive bounds. With startY 60,
									// row 0 covers y 61..99 and row 1 covers 101..139.
									rowY[row] = startY + row * 40;
								}
								int row = 0;
								while (row < rowY.length - 1) {
									if (touchX >= 210 || touchX <= 30 || touchY <= rowY[row] || touchY >= rowY[row + 1]) {
										row++;
										continue;
									}
									// cursorEntry includes the scroll offset, while
									// boxPhase is the on-screen row.
									cursorEntry = row + firstShown;
									// A first tap on a row only highlights it. A second tap on the
									// already highlighted row selects it and marks the selection
									// as coming from touch.
									if (boxPhase == row) {
										boxPhase = row;
										screenDirty = true;
										menuSelect = true;
										menuSelectTouch = true;
									} else {
										cursorEntry = row + firstShown;
										boxPhase = row;
										screenDirty = true;
									}
									break;
								}
								// Only menus 0, 1, 9 and 13 have the arrow zones, in the x 88..152
								// column. The upper one sends KEY_NUM2 and the lower one KEY_NUM8.
								if (screenId != 0 && screenId != 1 && screenId != 9 && screenId != 13 || touchX <= 88 || touchX >= 152) {
									resetPointer();
									break;
								}
								if (touchY > 25 && touchY < 70) {
									inputCanvas.keyPressed(50);
									resetPointer();
									break;
								}
								if (touchY > 230 && touchY < 265) {
									inputCanvas.keyPressed(56);
								}
								resetPointer();
								break;
							}
						case 7:
							if (subMode == 1 || subMode == 2) {
								inputCanvas.checkPointerFire();
							}
							if (collisionOwner != null && collisionOwner.type == 15 && currentLevel == 0 && subMode == 0
									&& Actor.playerState != 10) {
								inputCanvas.checkPointerFire();
								resetPointer();
								break;
							}
							if (Actor.playerState == 10) {
								touchCenterY += 80;
							}
							if (touchX > 0 && Actor.playerState != 21 && Actor.playerState != 0 && Actor.playerState != 12
									&& Actor.playerState != 15 && Actor.playerState != 22 && Actor.playerState != 9
									&& Actor.playerState != 10) {
								// The directions 1032 and 4112 are 0x408 and 0x1010, the same
								// masks the help pages use for previous and next.
								if (touchX < touchCenterX) {
									Actor.touchDirection = 1032;
								} else if (touchX > touchCenterX) {
									Actor.touchDirection = 4112;
								}
							}
							// Taps around touchCenter act as a 3x3 keypad sent as Canvas.KEY_NUM
							// codes 49-57 for 1-9. Columns split 28 px either side of the centre,
							// and rows split 50 px above it and at the centre. In this left
							// column, player state 12 turns the corner keys 1 and 7 into 4.
							if (touchX > 0 && touchX < touchCenterX - 28) {
								if (touchY > 0 && touchY < touchCenterY - 50) {
									if (Actor.playerState == 12) {
										inputCanvas.keyPressed(52);
										resetPointer();
										break;
									}
									inputCanvas.keyPressed(49);
									resetPointer();
									break;
								}
								if (touchY > touchCenterY - 50 && touchY < touchCenterY) {
									inputCanvas.keyPressed(52);
									resetPointer();
									break;
								}
								if (touchY > touchCenterY && touchY < 268) {
									// Outside view mode 0 the lower corner sends the side key
									// instead of the corner key.
									if (viewMode == 0) {
										if (Actor.playerState == 12) {
											inputCanvas.keyPressed(52);
										} else {
											inputCanvas.keyPressed(55);
										}
									} else {
										inputCanvas.keyPressed(52);
									}
								}
								resetPointer();
								break;
							}
							// The right column mirrors the left with 3, 6 and 9, and player state
							// 12 replaces its corners with 6.
							if (touchX > touchCenterX + 28 && touchX < 240) {
								if (touchY > 0 && touchY < touchCenterY - 50) {
									if (Actor.playerState == 12) {
										inputCanvas.keyPressed(54);
										resetPointer();
										break;
									}
									inputCanvas.keyPressed(51);
									resetPointer();
									break;
								}
								if (touchY > touchCenterY - 50 && touchY < touchCenterY) {
									inputCanvas.keyPressed(54);
									resetPointer();
									break;
								}
								if (touchY > touchCenterY && touchY < 268) {
									if (viewMode == 0) {
										if (Actor.playerState == 12) {
											inputCanvas.keyPressed(54);
										} else {
											inputCanvas.keyPressed(57);
										}
									} else {
										inputCanvas.keyPressed(54);
									}
								}
								resetPointer();
								break;
							}
							// The middle column sends 2 above and 8 below. It sends 5 at the
							// centre, except in player state 12.
							if (touchX > touchCenterX - 28 && touchX < touchCenterX + 28) {
								if (touchY > 0 && touchY < touchCenterY - 50) {
									inputCanvas.keyPressed(50);
								} else if (touchY > touchCenterY - 50 && touchY < touchCenterY) {
									if (Actor.playerState != 12) {
										inputCanvas.keyPressed(53);
									}
								} else if (touchY > touchCenterY && touchY < 268) {
									inputCanvas.keyPressed(56);
								}
							}
							resetPointer();
							break;
						case 10:
							if (subMode == 0) {
								if (touchX > 0 && touchX < 30 && touchY > 55 && touchY < 85) {
									inputCanvas.keyPressed(52);
								} else if (touchX > 210 && touchX < 240 && touchY > 55 && touchY < 85) {
									inputCanvas.keyPressed(54);
								}
							}
							resetPointer();
							break;
						case 15:
							inputCanvas.checkPointerFire();
							resetPointer();
							break;
						case 16:
							inputCanvas.checkPointerFire();
							resetPointer();
							break;
						case 17:
							inputCanvas.checkPointerFire();
							resetPointer();
							break;
						case 20:
							inputCanvas.checkPointerFire();
							resetPointer();
							break;
						default:
							resetPointer();
							break;
					}
				}
				if (wasInterrupted) {
					wasInterrupted = false;
					discardInput(0);
					screenDirty = true;
					switch (gameState) {
						case 4:
							{
								if (subMode == 0) {
									stopAllAudio();
								}
								int preview = -1;
								if (screenId == 10 && equipmentType == 2) {
									preview = previewIndex;
								}
								if (preview >= 0) {
									clearPreview();
									previewIndex = preview;
									if (preview <= 4) {
										fonts[0].setPalette(0);
										setPreviewBox(0, layouts[10][46 + previewIndex][3], layouts[10][46 + previewIndex][4],
												layouts[10][46 + previewIndex][1], layouts[10][46 + previewIndex][2],
												layouts[10][46 + previewIndex][5], true, false);
									} else {
										selectTab(0);
									}
								}
								int currentMenu = screenId;
								boolean animate = false;
								enterScreen(currentMenu, animate, -1);
								break;
							}
						case 7:
							{
								boolean animate = true;
								enterScreen(1, animate, -1);
								break;
							}
						case 10:
							break;
						default:
							stopAllAudio();
							restartMusic();
							break;
					}
				}
				switch (gameState) {
					case 0:
						loadSineTable();
						setState(1, 1);
						break;
					case 1:
						{
							switch (subMode) {
								case 1:
									{
										sprites = new Sprite[60];
										fonts = new Sprite[2];
										panels = new Sprite2[34];
										// Any previous back buffer is dropped and collected before
										// the new one is created, so two buffers are never held at
										// once.
										if (backBuffer != null) {
											backBuffer = null;
											backGraphics = null;
											System.gc();
										}
										screenW = 240;
										screenH = 268;
										clipCacheX = -1;
										clipCacheY = -1;
										int imageHeight = 288;
										backGraphics = (backBuffer = Image.createImage(256, imageHeight)).getGraphics();
										// 16777215 is 0xFFFFFF.
										fillBackground(16777215);
										allocTextPages();
										allocLayoutTables();
										allocTextBuffers();
										loadSounds();
										loadAnimations();
										loadObjectDefs();
										commandQueues = new int[10][21];
										commandIndex = -1;
										for (int index = 0; index < 10; index++) {
											commandQueues[index][0] = 0;
										}
										panels[8] = new Sprite2(null, 0, 0, null);
										actorPool = new Actor[17];
										actorSlotsInts = new int[13];
										for (int index = 0; index < 13; index++) {
											actorSlotsInts[index] = -1;
										}
										for (int index = 0; index < 17; index++) {
											int[] params = new int[31];
											actorPool[index] = new Actor(-1, 0, 0, null, params);
										}
										pendingSpawn = 0;
										(scriptVarsTableInts = new int[14][])[0] = new int[2];
										scriptVarsTableInts[1] = new int[1];
										scriptVarsTableInts[2] = new int[2];
										scriptVarsTableInts[3] = new int[6];
										scriptVarsTableInts[8] = new int[1];
										scriptVarsTableInts[4] = new int[4];
										scriptVarsTableInts[11] = new int[7];
										scriptVarsTableInts[13] = new int[3];
										colors = Sprite.colorTable;
										colorIndex = 0;
										collectedCounts = new byte[15];
										firstItemIndex = new short[15];
										statBytes = new byte[11];
										if (alternateMode) {
											for (int index = 0; index < scriptTable[3].length; index++) {
												if (scriptTable[3][index][0] == 3
														&& (scriptTable[3][index][3] == 35 || scriptTable[3][index][3] == 24)) {
													scriptTable[3][index][4]++;
												}
											}
										}
										initGameData();
										initAudioBuffers();
										startLoadScript(0, false);
										setState(gameState, 2);
										break;
									}
								case 2:
									// Polls until bit 0 of the loader status is set, blocking this
									// paint until the step is done.
									for (int status = 0; (status & 1) == 0; status = runLoadScript()) {}
									panels[0].setAnimation(0, 0);
									break;
								case 3:
									if (panels[0].isFinished()) {
										fillBackground(16777215);
										panels[0].draw(backGraphics);
										setState(gameState, 4);
										break;
									}
									panels[0].update();
									break;
								case 4:
									{
										startLoadScript(1, false);
										for (int status = 0; (status & 1) == 0; status = runLoadScript()) {}
										fillBackground(0);
										drawLines(backGraphics, fonts, null, 4, 0, 0, 15, 0, 210, 268, 0, 3);
										sprites[0].drawFrame(backGraphics, 18, 0, 0, 0);
										setState(gameState, 5);
										break;
									}
								case 5:
									{
										long start = System.currentTimeMillis();
										startLoadScript(2, false);
										for (int status = 0; (status & 1) == 0; status = runLoadScript()) {}
										long elapsed = System.currentTimeMillis() - start;
										startLoadScript(3, true);
										// Busy-waits so this sub-mode lasts at least two seconds,
										// counting the time already spent loading. The step
										// started by startLoadScript(3, true) is not polled here.
										for (; elapsed < 2000L; elapsed = System.currentTimeMillis() - start) {}
										break;
									}
								default:
									break;
							}
							break;
						}
					case 2:
						{
							long start = System.currentTimeMillis();
							int waited = 0;
							// Waits for any of the low three status bits, but never longer than
							// one second per frame.
							for (int status = 0; (status & 7) == 0 && waited < 1000; status = runLoadScript(), waited = (int) (System.currentTimeMillis()
									- start)) {}
							break;
						}
					case 3:
						switch (subMode) {
							case 0:
								{
									fillBackground(0);
									if (alternateMode) {
										Sprite sprite;
										// In alternate mode, sprites 35 and 24 swap their first
										// two palettes, images and ids together.
										Image[] images = (sprite = sprites[35]).images[0];
										int paletteId = sprite.paletteIds[0];
										sprite.images[0] = sprite.images[1];
										sprite.paletteIds[0] = sprite.paletteIds[1];
										sprite.images[1] = images;
										sprite.paletteIds[1] = paletteId;
										Sprite otherSprite;
										Image[] otherImages = (otherSprite = sprites[24]).images[0];
										int otherPaletteId = otherSprite.paletteIds[0];
										otherSprite.images[0] = otherSprite.images[1];
										otherSprite.paletteIds[0] = otherSprite.paletteIds[1];
										otherSprite.images[1] = otherImages;
										otherSprite.paletteIds[1] = otherPaletteId;
									}
									boolean animate = true;
									enterScreen(5, animate, -1);
									break;
								}
							case 1:
								if (keysPressed != 0) {
									fillBackground(0);
									openMainMenu();
									if (sprites[15] != null) {
										sprites[15].free();
										sprites[15] = null;
									}
								}
								break;
							default:
								break;
						}
						break;
					case 4:
						if (screenId == 8) {
							Actor.updatePlayer(player);
						}
						if (screenLayer != -1) {
							updateScreen(screenLayer);
						}
						switch (menuPhase) {
							case 0:
								menuPhase = 1;
								break;
							case 1:
								{
									int[] entries = menuItems[screenId];
									if (screenLayer != -1) {
										panels[18].update();
										panels[23].update();
										panels[27].update();
										panels[28].update();
										panels[29].update();
									}
									if (screenId == 10 && equipmentType == 2) {
										selectTab(0);
									} else if (screenId == 10 && (keysPressed & 0x102) != 0) {
										if (equipmentType != 0) {
											selectTab(0);
										} else if (equipmentType == 0) {
											screenDirty = true;
											selectTab(1);
										}
									} else if (screenId == 10 && (keysPressed & 0x4004) != 0) {
										if (equipmentType != 1) {
											selectTab(1);
										} else if (equipmentType == 1) {
											screenDirty = true;
											selectTab(0);
										}
									} else if ((keysPressed & 0x102) != 0) {
										screenDirty = true;
									} else if ((keysPressed & 0x4004) != 0) {
										screenDirty = true;
									} else if ((keysPressed & 0x40000) != 0) {
										if (entries[entries.length - 2] > -1) {
											onMenuCommand(entries[entries.length - 2]);
										}
									} else if ((keysPressed & 0x80000) != 0) {
										if (entries[entries.length - 1] > -1) {
											onMenuCommand(entries[entries.length - 1]);
										}
									} else if (!autoSelect && (keysPressed & 0x820) == 0) {
										if ((keysPressed & 0x408) != 0) {
											if (!isItemLocked() && isItemAdjustable()) {
												adjustItem();
											}
										} else {
											if ((keysPressed & 0x1010) != 0 && !isItemLocked() && isItemAdjustable()) {
												adjustItem();
											}
										}
									} else {
										autoSelect = false;
										if (!isItemLocked()) {
											if (isItemAdjustable()) {
												adjustItem();
											} else {
												menuPhase = 2;
											}
										}
									}
									if (screenId == 10 && (equipmentType == 0 || equipmentType == 1)
											&& ((keyState & 0x820) != 0 || (keyState & 0x40000) != 0)) {
										menuPhase = 2;
									} else {
										touchSlot(upgradeHoldTimer);
									}
									// key sequence on the main menu that opens the cheat menu
									if (screenId == 0 && keysPressed != 0) {
										// Each press must share a bit with the next expected mask,
										// and any other press resets progress to the start.
										if ((keysPressed & cheatSequence[cheatProgress]) != 0) {
											if (++cheatProgress >= cheatSequence.length) {
												cheatProgress = 0;
												boolean animate = true;
												enterScreen(13, animate, -1);
												cheatsUnlocked = true;
											}
										} else {
											cheatProgress = 0;
										}
									}
									break;
								}
							case 2:
								{
									int action = menuItems[screenId][entryColumns[cursorEntry]];
									switch (screenId) {
										case 0:
										case 1:
										case 7:
											switch (action) {
												case 1:
													screenDirty = true;
													break;
												case 2:
													if (hasSavedProgress()) {
														boolean animate = true;
														enterScreen(14, animate, -1);
													} else {
														resetProgress();
														MenuBar.manageRecordStore();
														currentLevel = 0;
														checkpoint = 0;
														startGame(0);
													}
													screenDirty = true;
													break;
												case 3:
													{
														if (screenId == 1) {
															boolean animate = true;
															enterScreen(15, animate, -1);
															break;
														}
														boolean animate = true;
														enterScreen(7, animate, -1);
														break;
													}
												case 4:
													openMenuPage(0);
													break;
												case 5:
													openMenuPage(1);
													break;
												case 6:
													switch (screenId) {
														case 0:
															{
																boolean animate = true;
																enterScreen(2, animate, -1);
																break;
															}
														case 1:
															{
																boolean animate = true;
																enterScreen(3, animate, -1);
																break;
															}
														default:
															break;
													}
													screenDirty = true;
													break;
												case 7:
													stopAllAudio();
													if (screenId == 1) {
														thawAll();
													}
													exitMenu();
													if (gameState == 12) {
														centerCamera(player.posX, 1, 0);
														resumed = true;
														refreshView();
														Actor.drawAll(backGraphics);
													}
													discardInput(1);
													break;
												case 8:
													if (screenId == 1) {
														boolean animate = true;
														enterScreen(4, animate, -1);
													}
													screenDirty = true;
													break;
												case 9:
													startGame(1);
													break;
												case 16:
													{
														boolean animate = true;
														enterScreen(6, animate, -1);
														break;
													}
												case 28:
													{
														boolean animate = true;
														enterScreen(9, animate, -1);
														break;
													}
												case 46:
													{
														boolean animate = true;
														enterScreen(10, animate, -1);
														screenDirty = true;
														break;
													}
												case 79:
													openMenuPage(2);
													break;
												case 96:
												case 97:
												case 98:
													{
														upgradeWeapon = selectedColumn - 3;
														openMoreGames();
														break;
													}
												default:
													break;
											}
											break;
										case 2:
										case 3:
											switch (action) {
												case 10:
													{
														setState(99, 0);
														break;
													}
												case 11:
													onMenuCommand(0);
													break;
												default:
													break;
											}
											break;
										case 4:
											switch (action) {
												case 10:
													clearLevel(true);
													break;
												case 11:
													onMenuCommand(0);
													break;
												default:
													break;
											}
											break;
										case 5:
											switch (action) {
												case 10:
													effectsOn = true;
													bgMusicOn = true;
													break;
												case 11:
													effectsOn = false;
													bgMusicOn = false;
													break;
												default:
													break;
											}
											applySoundSetting();
											setState(3, 1);
											break;
										case 6:
											switch (action) {
												case 10:
													optionFlags[0] = 0;
													progressReset = true;
													resetProgress();
													break;
												default:
													break;
											}
											onMenuCommand(0);
											break;
										case 8:
											switch (action) {
												case 26:
													exitMenu();
													Actor.setAction(6, player);
													fillBackground(0);
													break;
												case 27:
													exitMenu();
													Actor.setAction(7, player);
													fillBackground(0);
													break;
												default:
													break;
											}
											break;
										case 9:
											{
												currentLevel = action - 29;
												checkpoint = 0;
												resetLevelStats();
												bonusEligible = false;
												prepareLevelData(true);
												startGame(2);
												break;
											}
										case 10:
											{
												int type = equipmentType == 0 ? 0 : 1;
												// The amount is 14-bit fixed point. It is one step
												// plus one per 300 of slotAge(upgradeHoldTimer), at 163840
												// (10.0) each, capped at 3276800 (200.0). A
												// slotAge result of 650 gives 3 steps, 491520.
												if ((upgradeAmount = (slotAge(upgradeHoldTimer) / 300 + 1) * 163840) > 3276800) {
													upgradeAmount = 3276800;
												}
												if (!isUpgradeMaxed(selectedColumn - 3, type)) {
													int cost;
													// A positive remaining cost smaller than the amount
													// lowers the amount to that cost.
													if ((cost = getProgressGap(selectedColumn - 3, type)) < upgradeAmount && cost > 0) {
														upgradeAmount = cost;
													}
													if (!Actor.modifyStat(player, 1, -upgradeAmount)) {
														int weaponIndex = selectedColumn - 3;
														int amount = upgradeAmount;
														int upgradeType = type;
														int progressAmount = amount;
														int weapon = weaponIndex;
														// When no cost is left, the step counter advances.
														// Once it matches the weapon level, the level rises
														// and both step and progress restart at 0.
														if (getProgressGap(weaponIndex, upgradeType) == 0) {
															if (gridStep(weapon, upgradeType) == gridLevel(weapon, upgradeType)) {
																short nextLevel = (short) (gridLevel(weapon, upgradeType) + 1);
																upgradeGrid[weapon][upgradeType + 0] = nextLevel;
																setUpgradeStep(weapon, upgradeType, (short) 0);
																setUpgradeProgress(weapon, upgradeType, (short) 0);
															} else {
																setUpgradeStep(weapon, upgradeType, (short) (gridStep(weapon, upgradeType) + 1));
																setUpgradeProgress(weapon, upgradeType, (short) 0);
															}
														}
														// Progress is kept in whole units, so the
														// fixed-point amount is shifted down by 14; 491520
														// adds 30.
														setUpgradeProgress(weapon, upgradeType,
																(short) (gridProgress(weapon, upgradeType) + (progressAmount >> 14)));
													}
													if (Actor.getStat(player, 1) <= 0) {
														upgradeAvailable = false;
													}
												} else {
													upgradeAvailable = false;
													new StringBuffer()
															.append("EQUIPMENT_Update weapon already reached MAX level weapon:")
															.append(selectedColumn - 3).append(" type:").append(type).toString();
												}
												menuPhase = 1;
												break;
											}
										case 11:
											switch (action) {
												case 10:
													applyLevel(13);
													break;
												case 11:
													applyLevel(nextLevelId);
													break;
												default:
													break;
											}
											break;
										case 12:
											switch (action) {
												case 10:
													Actor.refreshStats();
													applyLevel(nextLevelId);
													break;
												case 11:
													thawAll();
													exitMenu();
													discardInput(1);
													break;
												default:
													break;
											}
											break;
										case 13:
											menuPhase = 1;
											switch (action) {
												case 64:
												case 65:
													// Option flags use 2 for on and 0 for off. The
													// item's text id flips within its pair, the lower id
													// when on: 64 when on, 65 when off.
													if (optionFlags[2] == 2) {
														optionFlags[2] = 0;
													} else {
														optionFlags[2] = 2;
													}
													menuItems[screenId][selectedColumn] = 64 + (optionFlags[2] == 2 ? 0 : 1);
													screenDirty = true;
													break;
												case 66:
												case 67:
													if (optionFlags[3] == 2) {
														optionFlags[3] = 0;
													} else {
														optionFlags[3] = 2;
													}
													menuItems[screenId][selectedColumn] = 66 + (optionFlags[3] == 2 ? 0 : 1);
													screenDirty = true;
													break;
												case 68:
													optionFlags[5] = 2;
													break;
												case 69:
													optionFlags[4] = 2;
													Actor.refillItems();
													break;
												case 70:
													optionFlags[6] = 2;
													health = 15;
													energy = 15;
													Actor.addItem(8);
													Actor.addItem(7);
													Actor.addItem(9);
													Actor.refreshStats();
													break;
												case 71:
												case 72:
													if (optionFlags[0] == 2) {
														optionFlags[0] = 0;
													} else {
														optionFlags[0] = 2;
													}
													menuItems[screenId][selectedColumn] = 71 + (optionFlags[0] == 2 ? 0 : 1);
													screenDirty = true;
													break;
												case 73:
												case 74:
													if (optionFlags[1] == 2) {
														optionFlags[1] = 0;
													} else {
														optionFlags[1] = 2;
													}
													menuItems[screenId][selectedColumn] = 73 + (optionFlags[1] == 2 ? 0 : 1);
													screenDirty = true;
													break;
												default:
													break;
											}
											break;
										case 14:
											switch (action) {
												case 10:
													resetProgress();
													MenuBar.manageRecordStore();
													currentLevel = 0;
													checkpoint = 0;
													startGame(0);
													break;
												case 11:
													onMenuCommand(0);
													break;
												default:
													break;
											}
											break;
										case 15:
											switch (action) {
												case 10:
													resetProgress();
													MenuBar.manageRecordStore();
													currentLevel = 0;
													checkpoint = 0;
													startGame(0);
													break;
												case 11:
													onMenuCommand(0);
													break;
												default:
													break;
											}
											break;
										default:
											break;
									}
									break;
								}
							case 3:
								// The transition lasts 6 ticks. Menus 7 and 15 then return to
								// menuPhase 1 with autoSelect set, and the others go straight to
								// handling the chosen item.
								if (menuAnimTicks >= 6) {
									menuAnimTicks = 0;
									if (screenId != 7 && screenId != 15) {
										menuPhase = 2;
									} else {
										autoSelect = true;
										menuPhase = 1;
									}
								}
								break;
							default:
								break;
						}
						break;
					case 5:
						loadLevel(currentLevel);
						prepareLevel();
						targetActor = null;
						navStartY = -1;
						targetY = -1;
						break;
					case 6:
						updateLoading();
						break;
					case 7:
						updateFrame(false);
						break;
					case 10:
						{
							int savedKeys = keysPressed;
							// The 0x40000 key counts as 0x820 for this frame only, and keysPressed
							// is restored afterwards.
							if ((keysPressed & 0x40000) != 0) {
								keysPressed |= 0x820;
							}
							switch (subMode) {
								case 0:
									updateScreen(11);
									if ((keysPressed & 0x820) == 0 && (keysPressed & 0x1010) == 0) {
										if ((keysPressed & 0x408) != 0) {
											// Pages wrap in both directions. helpPageCount is the
											// last page index, so pages show as helpPage + 1 of
											// helpPageCount + 1.
											if (helpPage > 0) {
												helpPage--;
											} else {
												helpPage = helpPageCount;
											}
											scrollLine = 0;
										} else {
											if ((keysPressed & 0x1010) == 0) {
												break;
											}
											// Forward moves one line at a time until the page
											// reports it is fully shown, and only then turns the
											// page.
											if (pageFinished) {
												if (helpPageCount > helpPage) {
													helpPage++;
												} else {
													helpPage = 0;
												}
												scrollLine = 0;
											} else {
												scrollLine++;
											}
										}
									} else {
										if (helpPageCount > helpPage) {
											helpPage++;
										} else {
											helpPage = 0;
										}
										scrollLine = 0;
									}
									screenDirty = true;
									break;
								case 1:
									{
										scrollCredits(true);
										break;
									}
								case 2:
									updateScreen(13);
									break;
								default:
									break;
							}
							if ((keysPressed & 0x80000) != 0 || (keysPressed & 0x20000) != 0 && subMode == 0 && screenId == 1) {
								switch (screenId) {
									case 1:
										refreshView();
										break;
									default:
										break;
								}
								onMenuCommand(0);
							}
							keysPressed = savedKeys;
							break;
						}
					case 11:
						switch (subMode) {
							case 0:
								if (scrollCredits(false)) {
									setState(gameState, 1);
								}
								break;
							default:
								break;
						}
						break;
					case 12:
						Actor.updatePlayer(player);
						break;
					case 13:
						{
							if (Actor.getTimer() >= 500) {
								Actor.stopTimer();
								showEnding();
							}
							break;
						}
					case 15:
						updateScreen(15);
						if ((keysPressed & 0x40820) != 0) {
							switch (resultOption) {
								case 0:
									fillBackground(0);
									applyLevel(nextLevelId);
									break;
								case 1:
									// 0x380 covers flags 0x80, 0x100 and 0x200. The bonus menu
									// opens only if not all three are set, the level is
									// bonus-eligible, and progress 5 is at least 80.
									if (bonusEligible && getStat(5) >= 80 && (Actor.itemBits & 0x380) != 896) {
										drawResults(backGraphics, true);
										boolean animate = true;
										enterScreen(11, animate, -1);
										break;
									}
									fillBackground(0);
									applyLevel(nextLevelId);
									break;
								case 2:
									fillBackground(0);
									applyLevel(13);
									break;
								default:
									break;
							}
						}
						break;
					case 16:
						updateEnding();
						break;
					case 17:
						{
							if (stepPanelSlide()) {
								finishTips();
							}
							break;
						}
					case 19:
						{
							int key = 0;
							if ((keysPressed & 0x102) != 0) {
								key = 21;
							} else if ((keysPressed & 0x4004) != 0) {
								key = 32;
							} else if ((keysPressed & 0x408) != 0) {
								key = 23;
							} else if ((keysPressed & 0x1010) != 0) {
								key = 24;
							} else if ((keysPressed & 0x80000) != 0) {
								key = 26;
							} else if ((keysPressed & 0x820) != 0) {
								key = 25;
							} else if ((keysPressed & 0x40000) != 0) {
								key = 25;
							}
							if (DeviceInfo.handleKey(key)) {
								openMainMenu();
								startBGMusic(5, 1);
							}
							break;
						}
					case 20:
						{
							if (stepPanelSlide()) {
								clearLevel(true);
								moreGamesPending = true;
							}
							break;
						}
					case 99:
						GloftSPAW.instance.destroyApp(true);
						break;
					default:
						break;
				}
				// frameCounter counts 76 ms ticks, not paints. The frameCounter % 4 < 2 blinks
				// below therefore show for two ticks and hide for two, whatever the frame rate.
				frameCounter += Sprite2.tickCount;
				Graphics frame = frameGraphics;
				switch (gameState) {
					case 0:
						{
							clearScreen(frame);
							fillBackground(16777215);
							break;
						}
					case 1:
						{
							if (subMode == 3) {
								paintBackBuffer(frame);
								clipCount = 0;
							} else if (subMode == 5) {
								paintBackBuffer(frame);
							} else {
								clearScreen(frame);
							}
							if (subMode == 3) {
								drawLoadingBackground(frame);
								panels[0].draw(frame);
								int[] bounds;
								int left = (bounds = panels[0].getBounds())[0];
								int top = bounds[1];
								int width = bounds[2] - bounds[0];
								int height = bounds[3] - bounds[1];
								int rectWidth = width;
								int rectY = top;
								int rectX = left;
								boolean visible = rectsIntersect(left, rectY, rectWidth, height, 0, 0, 240, 268);
								// remember the on-screen part of the animation as a dirty rectangle
								if (clipCount < 20 && visible) {
									if (rectX < 0) {
										rectWidth -= 0 - rectX;
										rectX = 0;
									}
									if (rectX + rectWidth > 240) {
										rectWidth -= rectX + rectWidth - 240;
									}
									if (rectY < 0) {
										height -= 0 - rectY;
										rectY = 0;
									}
									if (rectY + height > 268) {
										height -= rectY + height - 268;
									}
									if (rectWidth > 0 && height > 0) {
										// Packs the clipped rectangle into one long as four 16-bit
										// fields, x lowest and height highest. For example, x 10,
										// y 20, width 30, height 40 packs to 0x0028001E0014000A.
										clipStack[clipCount] = rectX & 0xffffL | (long) (rectY & 0xffff) << 16
												| (long) (rectWidth & 0xffff) << 32 | (long) (height & 0xffff) << 48;
										clipCount++;
									}
								}
							}
							break;
						}
					case 2:
						{
							paintBackBuffer(frame);
							if (loadBarVisible) {
								drawLoadBar(frame);
								break;
							}
							if (loadPromptShown) {
								if (getToggleState(16, 2) != 0) {
									drawGlow(frame);
								}
								if (frameCounter % 4 < 2) {
									drawElementText(frame, 16, 4, 1, 3);
								}
							}
							break;
						}
					case 3:
						{
							if (gameState == 3 && subMode != 1) {
								break;
							}
							paintBackBuffer(frame);
							if (frameCounter % 4 < 2) {
								drawElementText(frame, 9, 1, 1, 1);
							}
							drawElementText(frame, 9, 2, 4, 3);
							break;
						}
					case 4:
						{
							switch (menuPhase) {
								case 0:
									drawMenuBackground(frame, true);
									paintBackBuffer(frame);
									break;
								case 1:
								case 2:
									updateMenu(frame, true);
									break;
								case 3:
									drawMenuBackground(frame, true);
									updateMenu(frame, true);
									paintBackBuffer(frame);
									break;
								default:
									break;
							}
							if (screenId == 8) {
								drawEquipment(frame);
							}
							break;
						}
					case 5:
					case 6:
						paintBackBuffer(frame);
						break;
					case 7:
						{
							int bottomMargin = 0;
							int opcode;
							// While the action script is at opcode 171 or 178, space is reserved at the bottom. The space
							// is padding plus 18 px, one more than a module's height, and the
							// height of frame 0 of sprite 4.
							if (subMode == 1 && ((opcode = scriptBytes[scriptPos] & 0xff) == 171 || opcode == 178)) {
								int[] rect;
								bottomMargin = dialogueHeight + 18 + (1 + getModuleHeight(getFrameModule(sprites[17], 2, 0)))
										+ ((rect = getFrameBounds(sprites[4], 0))[3] - rect[1]);
							}
							if (letterboxHeight > bottomMargin) {
								bottomMargin = letterboxHeight;
							}
							int topOffset = 0;
							// A negative letterbox height becomes a top offset, so the clip starts
							// at the screen top instead of above it.
							if (letterboxHeight < 0) {
								topOffset = 0 - letterboxHeight;
							}
							frame.setClip(0, letterboxHeight + topOffset, 240, 268 - letterboxHeight - bottomMargin - topOffset);
							if (subMode == 4 || viewMode == 2) {
								int drawn;
								if (subMode != 4 && overlayParams[9] != 1) {
									drawn = 0;
								} else {
									if (overlayParams[11] == 0) {
										drawOverlayBottom(frame);
									} else {
										drawOverlayTop(frame);
									}
									drawn = 1;
								}
								if (drawn != 0) {
									if (overlayParams[11] == 0) {
										int overlayHeight;
										// With the overlay at the bottom, the clip is shortened by
										// the visible part of the overlay when that exceeds the
										// bottom margin.
										if ((overlayHeight = (cameraPosY >> 14) + 268 - overlayParams[1]) > bottomMargin) {
											frame.setClip(0, letterboxHeight + topOffset, 240, 268 - letterboxHeight - overlayHeight - topOffset);
										}
									} else {
										int overlayBottom;
										if ((overlayBottom = overlayParams[1] - (cameraPosY >> 14) + overlayParams[2]) > letterboxHeight + topOffset) {
											frame.setClip(0, overlayBottom, 240, 268 - overlayBottom - bottomMargin);
										}
									}
								}
							}
							byte scrollFactorX = levelHeader[6];
							byte scrollFactorY = levelHeader[7];
							// Camera coordinates carry 14 fractional bits, and the map scrolls at
							// a percentage of the camera. A camera at pixel 1000 with a factor of
							// 50 draws the map from x 500.
							int mapX = (cameraPosX >> 14) * scrollFactorX / 100;
							int mapY = (cameraPosY >> 14) * scrollFactorY / 100;
							int savedLayerCount = layerCount;
							// With parallax on, drawMap draws only the first layer. Layer 1 is
							// then drawn separately at the full camera position, and layerCount is
							// restored in between.
							if (layerCount > 1 && (scrollFactorX != 100 || scrollFactorY != 100)) {
								layerCount = 1;
							}
							drawTiledBackground(frame, mapX, mapY, 0, 0);
							layerCount = savedLayerCount;
							if (savedLayerCount > 1 && (scrollFactorX != 100 || scrollFactorY != 100)) {
								int layerOffset = viewMode == 2 ? 100 : 0;
								sprites[layerSprites[1] & 0xff].setPalette(levelHeader[2] & 0xff);
								resetLayerState();
								drawScreenTileMap(frame, mapLayers[1], sprites[layerSprites[1] & 0xff], layerOffset, cameraPosX >> 14, cameraPosY >> 14, 0, 0, 240, 268);
							}
							if (subMode == 4) {
								resetLayerState();
								if (overlayMode == 0) {
									int foreground = getForegroundLayer();
									resetLayerState();
									drawLayers(frame, mapLayers, sprites, foreground, cameraPosX >> 14, cameraPosY >> 14, 0, 0, 240, 268);
								}
							}
							frame.setClip(0, letterboxHeight + topOffset, 240, 268 - letterboxHeight - bottomMargin - topOffset);
							paintEntities(frame);
							// The clip is saved, opened to the full screen for soft keys and
							// dialog text, then restored for the debug info.
							int clipX = frame.getClipX();
							int clipY = frame.getClipY();
							int clipWidth = frame.getClipWidth();
							int clipHeight = frame.getClipHeight();
							frame.setClip(0, 0, 240, 268);
							if (gameState == 7) {
								drawBottomBar(frame, 2, 4);
								if (letterboxHeight >= 58 && subMode == 1 && showDialogBox) {
									int palette = fonts[0].getPalette();
									fonts[0].setPalette(0);
									drawText(frame, fonts, null, 6, 15, 0, 238, 266, 40);
									fonts[0].setPalette(palette);
								}
								if (subMode == 0 && (Actor.playerState == 0 || Actor.playerState == 3) && Actor.targetIndex != -1
										&& panels[11].isFinished()) {
									drawBottomBar(frame, 3, 8);
								}
							}
							frame.setClip(clipX, clipY, clipWidth, clipHeight);
							if (optionFlags[1] == 2) {
								drawDebugOverlay(frame);
							}
							break;
						}
					case 10:
						{
							paintBackBuffer(frame);
							if (screenDirty) {
								screenDirty = false;
							}
							switch (subMode) {
								case 0:
									{
										drawLayerGraphics(frame, 11, false, -1, helpPage);
										drawLayerGraphics(frame, 11, false, -1, -1);
										drawElementText(frame, 11, 5, 2, 0);
										int textId = 21 + helpPage;
										int line = scrollLine;
										int pageText = textId;
										pageFinished = drawScrollingText(frame, 11, 7, null, 0, 2, pageText, 0, 0, -1, line);
										drawElementText(frame, 11, 6, 2, 2 + helpPage);
										setArgument(0, helpPage + 1);
										setArgument(1, helpPageCount + 1);
										drawElementText(frame, 11, 8, 2, 1);
										drawBottomBar(frame, 1, 4);
										break;
									}
								case 1:
									drawCredits(frame);
									break;
								case 2:
									{
										drawLayerGraphics(frame, 13, false, -1, -1);
										if ((Actor.itemBits & 0x100) != 0) {
											drawLayerGraphics(frame, 13, false, -1, 0);
										}
										if ((Actor.itemBits & 0x80) != 0 && currentLevel != 0) {
											drawLayerGraphics(frame, 13, false, -1, 1);
										}
										if ((Actor.itemBits & 0x200) != 0) {
											drawLayerGraphics(frame, 13, false, -1, 2);
										}
										drawElementText(frame, 13, 1, 0, 79);
										setArgument(0, bonusSkillCount);
										setArgument(1, 5);
										drawElementText(frame, 13, 10, 0, 80);
										setArgument(0, primarySkillCount);
										setArgument(1, 15);
										drawElementText(frame, 13, 11, 0, 81);
										setArgument(0, secondarySkillCount);
										setArgument(1, 15);
										drawElementText(frame, 13, 12, 0, 82);
										if ((Actor.itemBits & 0x100) != 0) {
											drawElementText(frame, 13, 13, 0, 83);
										}
										if ((Actor.itemBits & 0x80) != 0 && currentLevel != 0) {
											drawElementText(frame, 13, 14, 0, 84);
										}
										if ((Actor.itemBits & 0x200) != 0) {
											drawElementText(frame, 13, 15, 0, 85);
										}
										break;
									}
								default:
									break;
							}
							drawBottomBar(frame, 0, 8);
							break;
						}
					case 11:
						{
							if (screenDirty) {
								paintBackBuffer(frame);
								switch (subMode) {
									case 0:
										drawCredits(frame);
										break;
									default:
										break;
								}
								screenDirty = false;
							}
							break;
						}
					case 12:
						drawEquipment(frame);
						break;
					case 13:
						{
							paintBackBuffer(frame);
							break;
						}
					case 15:
						drawResults(frame, false);
						break;
					case 16:
						{
							paintBackBuffer(frame);
							switch (subMode) {
								case 1:
									if (frameCounter % 4 < 2) {
										drawElementText(frame, 16, 4, 1, 3);
									}
									break;
								default:
									break;
							}
							break;
						}
					case 17:
						{
							paintBackBuffer(frame);
							drawPanel(frame);
							break;
						}
					case 19:
						DeviceInfo.paint(frame);
						break;
					case 20:
						{
							paintBackBuffer(frame);
							drawPanel(frame);
							break;
						}
					default:
						break;
				}
				updateAudio();
			} catch (Exception e) {
				errorCode = -1;
			}
			displayReady = false;
			return;
		}
	}

	/**
	 * Looks the key code up in keypadBitMap first, then dpadBitMap. A code in neither yields bit 0,
	 * which the per-frame key copy ignores.
	 */
	private static byte keyCodeToBit(int keyCode) {
		Integer key = new Integer(keyCode);
		Integer bit;

		if ((bit = (Integer) keypadBitMap.get(key)) != null) {
			return bit.byteValue();
		} else if ((bit = (Integer) dpadBitMap.get(key)) != null) {
			return bit.byteValue();
		} else {
			return 0;// Key not used
		}
	}

	/**
	 * The held buffer is cleared too, so keys still physically down are forgotten until their next
	 * press event.
	 */
	private static void clearKeyStates() {
		pressedKeys = 0;
		releasedKeys = 0;
		heldKeys = 0;
		heldKeysBuffer = 0;
		pressedKeysBuffer = 0;
		releasedKeysBuffer = 0;
	}

	/**
	 * Strings are kept as UTF-8 bytes. An index at or past the end, or bytes that fail to decode,
	 * give an empty string.
	 */
	static String getString(int index) {

		if (index >= stringTable.length) {
			return "";
		}
		try {
			return new String(stringTable[index], "UTF-8");
		} catch (Exception e) {
		}
		return "";
	}

	// Range decoder for compressed data: byte input, bit decoding and bit trees
	private static int readByte() {
		// Past the end of the buffer the decoder is fed 0xFF instead of failing, so truncated
		// input decodes to wrong values without throwing.
		return (bufferPos) == bufferLen ? 0xFF : (bufferBytes[bufferPos++] & 0xFF);
	}

	private static int decodeBit(int index) {
		// Probabilities are 11-bit, with 2048 standing for certainty, so bound splits the range in
		// proportion to the chance of a 0. With range 0x1000000 and probability 1024, bound is
		// 0x800000, half the range.
		long bound = (rangeRange >> 11) * probTable[index];

		if (rangeCode < bound) {
			rangeRange = bound;
			// After a 0 the probability moves 1/32 of the way toward 2048. After a 1 it drops by
			// 1/32 of itself. An entry that starts strictly between 0 and 2048 therefore never
			// reaches either end.
			probTable[index] += (2048 - probTable[index]) >> 5;
			// Normalization keeps the range at or above 2^24 and shifts in one byte at a time.
			// Range and code therefore stay below 2^32, which is why both are held in longs rather
			// than ints.
			if (rangeRange < 0x1000000) {
				rangeCode = (rangeCode << 8) | readByte();
				rangeRange <<= 8;
			}
			return 0;
		} else {
			rangeRange -= bound;
			rangeCode -= bound;
			probTable[index] -= probTable[index] >> 5;
			if (rangeRange < 0x1000000) {
				rangeCode = (rangeCode << 8) | readByte();
				rangeRange <<= 8;
			}
			return 1;
		}
	}

	/**
	 * Walks a binary tree of 2^numBits - 1 probabilities stored from index + 1, most significant
	 * bit first. m carries a leading 1 that is stripped on return. With numBits 3 and bits 1, 0,
	 * 1, m goes 1, 3, 6, 13 and the result is 13 - 8 = 5.
	 */
	private static int decodeBitTree(int index, int numBits) {
		int m = 1;
		for (int i = numBits; i > 0; i--) {
			m = (m << 1) + decodeBit(index + m);
		}
		return m - (1 << numBits);
	}

	/**
	 * Lengths come in three bands. A choice bit at index selects 0-7 from an 8-entry tree per
	 * posState. A second choice bit at index + 1 selects 8-15 from a tree 128 entries further on.
	 * Otherwise the result is 16-271 from a shared 256-symbol tree at index + 258.
	 */
	private static int decodeLength(int index, int posState) {
		if (decodeBit(index) == 0) {
			return decodeBitTree(index + 2 + (posState << 3), 3);
		} else {
			if (decodeBit(index + 1) == 0) {
				return 8 + decodeBitTree(index + 2 + 128 + (posState << 3), 3);
			} else {
				return 16 + decodeBitTree(index + 2 + 256, 8);
			}
		}
	}

	/**
	 * Same tree walk as decodeBitTree, but the first decoded bit becomes bit 0 of the result. Bits
	 * 1, 1, 0 give symbol 3, not 6.
	 */
	private static int decodeReverseBits(int index, int numBits) {
		int m = 1;
		int symbol = 0;
		for (int i = 0; i < numBits; i++) {
			int bit = decodeBit(index + m);
			m = (m << 1) + bit;
			symbol |= bit << i;
		}
		return symbol;
	}

	static final void collectGarbage() {
		System.gc();
	}

    private static int[] flaggedCoords;

    static boolean canMove(Actor actor, int offsetX, int offsetY, int width, int height, int mask) {
        // Positions are 14-bit fixed point: 49152 >> 14 gives 3 px.
        int px = actor.sprite.x >> 14;
        int py = actor.sprite.y >> 14;
        // -17 is ~16, so flag bit 16 never blocks this check.
        mask &= -17;
        // If the edge check hits, the move fails at once. If no cell along the line is flagged,
        // the move succeeds.
        if (checkEdgeFlags(px - offsetX, py - offsetY + height, width, 0, 16388, mask, true)) {
            return false;
        } else if (!checkLineFlags(px - offsetX, py - offsetY + height, width, 0, 16388, mask)) {
            return true;
        } else if (!hasFlagAt(px - offsetX, py - offsetY + height, mask)
                && checkLineFlags(px - offsetX, py - offsetY, height, snapToTileX(px - offsetX + 16 - 1, py - offsetY + height) - 16 - (px - offsetX), 1032, mask)) {
            return false;
        } else {
            return hasFlagAt(px - offsetX + width - 1, py - offsetY + height, mask)
                    || !checkLineFlags(px - offsetX + width, py - offsetY, height,
                    16 - (px - offsetX + width - (snapToTileX(px - offsetX + width - 16, py - offsetY + height) + 16)) - 1, 4112, mask);
        }
    }

    static boolean hasObstacleInArea(int x, int y, int width, int height, int mask) {
        boolean found = false;
        int right = x + width;
        int bottom = y + height;

        // This steps one 16-px cell at a time, but the last sample is clamped to the far edge so
        // that edge is always tested. For x=0 and width=40, columns 0, 16, 32 and 39 are sampled.
        for (int cellY = y; cellY < bottom && !found; cellY = cellY + 16 >= bottom && cellY < bottom - 1 ? bottom - 1 : cellY + 16) {
            for (int cellX = x; cellX < right && !found; cellX = cellX + 16 >= right && cellX < right - 1 ? right - 1 : cellX + 16) {
                found = hasFlagAt(cellX, cellY, mask);
            }
        }

        return found;
    }

    static boolean hasObstacleAlongEdges(int x, int y, int width, int height, int mask) {
        boolean found = false;
        int right = x + width;
        int bottom = y + height;

        // The first step is 15, so later samples land on the last pixel of each 16-px span. For
        // y=0 and height=32, rows 0, 15 and 31 are sampled.
        for (int cellY = y; cellY < bottom && !found; cellY = cellY == y ? cellY + 15 : cellY + 16) {
            for (int cellX = x; cellX < right && !found; cellX = cellX == x ? cellX + 15 : cellX + 16) {
                found = hasFlagAt(cellX, cellY, mask);
            }
        }

        return found;
    }

    static int resolveMove(Actor actor, int offsetX, int offsetY, int width, int height, int direction, int mask, boolean checkBlocked) {
        int dirFlags = 0;
        if ((direction & 0x1010) != 0) {
            dirFlags = 1032;
        } else if ((direction & 0x408) != 0) {
            dirFlags = 4112;
        }

        if ((direction & 0x4004) != 0) {
            dirFlags |= 258;
        } else if ((direction & 0x102) != 0) {
            dirFlags |= 16388;
        }

        int axes = 0;
        // The bits in 5144 (0x1418) are horizontal and those in 16646 (0x4106) are vertical. One
        // or both may be set.
        if ((dirFlags & 5144) != 0) {
            axes++;
        }

        if ((dirFlags & 16646) != 0) {
            axes++;
        }

        dirFlags = adjustMoveAxes(actor, offsetX, offsetY, width, height, dirFlags, mask, checkBlocked);
        // diagonal movement gets a second pass for the remaining axis
        if (axes > 1 && (dirFlags & 0x200000) == 0) {
            dirFlags = adjustMoveAxes(actor, offsetX, offsetY, width, height, dirFlags, mask, checkBlocked);
        }

        // Only the blocked bit 0x200000 is returned. Zero means the move was resolved.
        return dirFlags & 0x200000;
    }

    private static int adjustMoveAxes(Actor actor, int offsetX, int offsetY, int width, int height, int dirFlags, int mask, boolean checkBlocked) {
        int startX = actor.sprite.x;
        int startY = actor.sprite.y;
        int left = (actor.sprite.x >> 14) - offsetX;
        int top = (actor.sprite.y >> 14) - offsetY;
        int right = left + width - 1;
        int bottom = top + height - 1;
        // This starts as the full map width in 14-bit fixed point (cells times 16 px, shifted by
        // 14). If this axis is not corrected, it then never wins the smaller-correction test
        // below.
        int deltaX = mapLayers[0].length << 4 << 14;
        int stop;
        if ((dirFlags & 0x1010) != 0) {
            stop = findSlideStop(left, top, 4112, mask, offsetX, offsetY, width, height);
            if (checkBlocked && checkLineFlags(stop - offsetX + width - 1, top, height, 0, 16, mask)) {
                dirFlags |= 0x200000;
            } else if (stop != startX >> 14) {
                actor.sprite.setX(stop);
                deltaX = (stop << 14) - startX;
            } else {
                deltaX = 0;
            }
        } else if ((dirFlags & 0x408) != 0) {
            stop = findSlideStop(right, top, 1032, mask, offsetX, offsetY, width, height);
            if (checkBlocked && checkLineFlags(stop - offsetX, top, height, 0, 8, mask)) {
                dirFlags |= 0x200000;
            } else if (stop != startX >> 14) {
                actor.sprite.setX(stop);
                deltaX = startX - (stop << 14);
            } else {
                deltaX = 0;
            }
        }

        int deltaY = mapLayers[0][0].length << 4 << 14;
        if ((dirFlags & 0x4004) != 0) {
            stop = findSlideStop(left, top, 16388, mask, offsetX, offsetY, width, height);
            if (checkBlocked && checkLineFlags(left, stop - offsetY + height - 1, width, 0, 4, mask)) {
                dirFlags |= 0x200000;
            } else if (stop != startY >> 14) {
                actor.sprite.setY(stop);
                deltaY = (stop << 14) - startY;
            } else {
                deltaY = 0;
            }
        } else if ((dirFlags & 0x102) != 0) {
            stop = findSlideStop(left, bottom, 258, mask, offsetX, offsetY, width, height);
            if (checkBlocked && checkLineFlags(left, stop - offsetY, width, 0, 2, mask)) {
                dirFlags |= 0x200000;
            } else if (stop != startY >> 14) {
                actor.sprite.setY(stop);
                deltaY = startY - (stop << 14);
            } else {
                deltaY = 0;
            }
        }

        // keep only the axis with the smaller correction
        int result;
        // The X correction is kept when it is non-negative and no larger than the Y correction, or
        // when the Y correction is negative. The other axis is then restored to its start value.
        if (deltaY >= deltaX && deltaX >= 0 || deltaY < 0) {
            actor.sprite.y = startY;
            // Clearing the horizontal bits (~5144) marks that axis as resolved. The blocked bit
            // 0x200000 is dropped only if X really changed.
            result = dirFlags & -5145;
            if (actor.sprite.x != startX) {
                result &= -2097153;
            }
        } else {
            actor.sprite.x = startX;
            result = dirFlags & -16647;
            if (actor.sprite.y != startY) {
                result &= -2097153;
            }
        }

        return result;
    }

    private static int findSlideStop(int x, int y, int direction, int mask, int offsetX, int offsetY, int width, int height) {
        int count = 0;
        int scanX = x;
        int scanY = y;
        if ((direction & 0x1418) != 0) {
            boolean hasActor = false;
            int lastY = y + height - 1;
            while (scanY <= lastY) {
                if (hasFlagAt(scanX, scanY, mask)) {
                    // Rows that hit a flag are stored in the shared static buffer, which must hold
                    // about height/16 + 2 entries. The vertical branch reuses this buffer for
                    // columns.
                    flaggedCoords[count++] = scanY;
                    if (!hasActor) {
                        hasActor = Actor.findAt(scanX, scanY, false) != null;
                    }
                }
                scanY = scanY == y ? scanY + 15 : scanY + 16;
            }

            if ((direction & 0x1010) != 0) {
                int stop;
                if (count > 0) {
                    int limit = x + 16 + 80;
                    boolean solid = true;
                    int row = 0;
                    int column;
                    // This scans at most five cells (80 px) ahead and stops at the first column
                    // where any stored row is no longer flagged.
                    for (column = x + 16; column < limit && solid; column += 16) {
                        row = 0;
                        while (row < count && solid) {
                            solid = hasFlagAt(column, flaggedCoords[row], mask);
                            row++;
                        }
                    }

                    // With no actor on the edge, the stop snaps to the tile offset of the last
                    // column tested.
                    if (!hasActor) {
                        return snapToTileX(column - 16, flaggedCoords[row - 1]) + offsetX;
                    }

                    int edge = column - 32;
                    stop = edge - 16;
                    for (int i = 0; i < count; i++) {
                        int candidate = findExtremeOffset(edge, flaggedCoords[i], true, false, true);
                        if (candidate > stop) {
                            stop = candidate;
                        }
                    }
                } else {
                    // With no flagged rows, this yields x + offsetX, the actor's current pixel X,
                    // so there is no movement.
                    stop = x - 16;
                }

                return stop + 16 + offsetX;
            }

            int stop;
            if (count > 0) {
                int limit = x - 16 - 80;
                boolean solid = true;
                int row = 0;
                int column;
                for (column = x - 15; column > limit && solid; column -= 16) {
                    row = 0;
                    while (row < count && solid) {
                        solid = hasFlagAt(column, flaggedCoords[row], mask);
                        row++;
                    }
                }

                if (!hasActor) {
                    return snapToTileX(column + 16, flaggedCoords[row - 1]) + 16 - width + offsetX;
                }

                int edge = column + 32;
                stop = edge;
                for (int i = 0; i < count; i++) {
                    int candidate = findExtremeOffset(edge, flaggedCoords[i], true, true, true);
                    if (candidate < stop) {
                        stop = candidate;
                    }
                }
            } else {
                // With no flagged rows, x + 1 - width + offsetX equals the current left pixel, so
                // there is no movement.
                stop = x + 1;
            }

            return stop - width + offsetX;
        }

        if ((direction & 0x4106) != 0) {
            boolean hasActor = false;
            int lastX = x + width - 1;
            while (scanX <= lastX) {
                if (hasFlagAt(scanX, scanY, mask)) {
                    flaggedCoords[count++] = scanX;
                    if (!hasActor) {
                        hasActor = Actor.findAt(scanX, scanY, false) != null;
                    }
                }
                scanX = scanX == x ? scanX + 15 : scanX + 16;
            }

            if ((direction & 0x4004) != 0) {
                int stop;
                if (count > 0) {
                    int limit = y + 16 + 80;
                    boolean solid = true;
                    int column = 0;
                    int row;
                    for (row = y + 16; row < limit && solid; row += 16) {
                        column = 0;
                        while (column < count && solid) {
                            solid = hasFlagAt(flaggedCoords[column], row, mask);
                            column++;
                        }
                    }

                    if (!hasActor) {
                        return snapToTileY(flaggedCoords[column - 1], row - 16) + offsetY;
                    }

                    int edge = row - 32;
                    stop = edge - 16;
                    for (int i = 0; i < count; i++) {
                        int candidate = findExtremeOffset(flaggedCoords[i], edge, false, false, true);
                        if (candidate > stop) {
                            stop = candidate;
                        }
                    }
                } else {
                    stop = y - 16;
                }

                return stop + 16 + offsetY;
            }

            int stop;
            if (count > 0) {
                int limit = y - 16 - 80;
                boolean solid = true;
                int column = 0;
                int row;
                for (row = y - 15; row > limit && solid; row -= 16) {
                    column = 0;
                    while (column < count && solid) {
                        solid = hasFlagAt(flaggedCoords[column], row, mask);
                        column++;
                    }
                }

                if (!hasActor) {
                    return snapToTileY(flaggedCoords[column - 1], row + 16) + 16 - height + offsetY;
                }

                int edge = row + 32;
                stop = edge;
                for (int i = 0; i < count; i++) {
                    int candidate = findExtremeOffset(flaggedCoords[i], edge, false, true, true);
                    if (candidate < stop) {
                        stop = candidate;
                    }
                }
            } else {
                stop = y + 1;
            }

            return stop - height + offsetY;
        }

        // A direction with no axis bits leaves the position unchanged.
        return x;
    }

    static boolean isAreaBlocked(Actor actor, int x, int y, int width, int height, int mask) {
        Actor previous = collisionOwner;
        // The collision map owner that was active before the call is passed back at the end, so the
        // scan's change to the active map is undone.
        selectCollisionMap(actor);
        int cellY = y;
        int bottom = y + height;
        boolean found = false;

        while (cellY < bottom && !found) {
            int cellX = x;
            int right = x + width;

            while (cellX < right && !found) {
                // The result is true as soon as any sample hits a flag in the mask.
                found = testFlag(worldToTileX(cellX), worldToTileY(cellY), mask);
                cellX = cellX == x ? cellX + 15 : cellX + 16;
            }

            cellY = cellY == y ? cellY + 15 : cellY + 16;
        }

        selectCollisionMap(previous);
        return found;
    }

    static void setNextLevel(int level) {
        nextLevelId = level;
    }

    static void markFlags(int[] flags, int unused, int id) {
        // Ids other than 0, 5 and 40 leave flags untouched. Id 5 needs an array of at least 47
        // entries.
        switch (id) {
            case 0:
                flags[11] = 1;
                break;
            case 5:
                flags[46] = 1;
                break;
            case 40:
                flags[33] = 1;
        }
    }

    private static void clearPaintQueue() {
        for (int i = 0; i < paintQueue.length; i++) {
            // The value -1 marks an empty slot. The size is reset so the queue starts empty.
            paintQueue[i] = -1;
        }

        paintQueueSize = 0;
    }

    // Layout elements: layer L holds the records of m17 segment 8 + L, read by loader control 12.
    // A record row is {type, x, y, fields..., 0, hidden}; elementPositions keeps each element's current
    // position. Type 0 is a graphic: fields {sprite, anim, frame}, drawn by its Sprite2 in
    // elementGraphics (frame -1: none). Other types are boxes: fields {width, height}. Type 5 is the menu list, whose
    // first field is the number of rows it shows.

    static int getElementX(int layer, int index) {
        return elementPositions[layer][index][0];
    }

    static int getElementY(int layer, int index) {
        return elementPositions[layer][index][1];
    }

    static void setElementX(int layer, int index, int x) {
        elementPositions[layer][index][0] = (short) x;
    }

    static void setElementY(int layer, int index, int y) {
        elementPositions[layer][index][1] = (short) y;
    }

    static int getElementWidth(int layer, int index) {
        short[] row = layoutRecords[layer][index];
        if (row[0] == 0 && row[5] >= 0) {
            int[] bounds = elementGraphics[layer][row[4]].getBounds();
            return bounds[2] - bounds[0];
        }
        return row[3];
    }

    static int getElementHeight(int layer, int index) {
        short[] row = layoutRecords[layer][index];
        if (row[0] == 0 && row[5] >= 0) {
            int[] bounds = elementGraphics[layer][row[4]].getBounds();
            return bounds[3] - bounds[1];
        }
        return row[4];
    }

    /** Moves the graphics of the layer to their elements' current positions. */
    static void copyScreenPositions(int layer) {
        for (int i = 0; i < layoutRecords[layer].length; i++) {
            short[] row = layoutRecords[layer][i];
            if (row[0] == 0 && row[5] >= 0) {
                elementGraphics[layer][row[4]].setPosition(elementPositions[layer][i][0], elementPositions[layer][i][1]);
            }
        }
    }

    static void setElementVisible(int layer, int index, boolean visible) {
        short[] row = layoutRecords[layer][index];
        row[row.length - 1] = (short) (visible ? 0 : 1);
    }

    static void setElementFrame(int layer, int index, int frame) {
        short[] row = layoutRecords[layer][index];
        if (row[0] == 0 && row[5] >= 0) {
            row[5] = (short) frame;
            elementGraphics[layer][row[4]].restartAnimation(frame);
        }
    }

    static boolean hasActiveElement(int layer) {
        return layer >= 0 && activeElementIndex[layer] >= 0;
    }

    /** The number of rows that the layer's menu list shows. */
    static int getMenuRowCount(int layer) {
        return hasActiveElement(layer) ? layoutRecords[layer][activeElementIndex[layer]][3] : 0;
    }

    /** Draws the graphic of one element, moved by (dx, dy); animate advances its animation. */
    static void drawGraphElement(Graphics g, int layer, int index, int dx, int dy, boolean animate) {
        short[] row = layoutRecords[layer][index];
        if (row[0] != 0 || row[5] < 0 || row[row.length - 1] != 0) {
            return;
        }
        Sprite2 graphic = elementGraphics[layer][row[4]];
        if (animate) {
            graphic.update();
        }
        graphic.setPosition(elementPositions[layer][index][0] + dx, elementPositions[layer][index][1] + dy);
        graphic.draw(g);
    }

    /** Draws every graphic of the layer, or only element index when it is not -1. */
    static void drawScreen(Graphics g, int layer, boolean animate, int index) {
        for (int i = 0; i < layoutRecords[layer].length; i++) {
            if (index == -1 || index == i) {
                drawGraphElement(g, layer, i, 0, 0, animate);
            }
        }
    }

    /** Draws text entry of page centred in the element's box. */
    static void drawElementText(Graphics g, int layer, int index, int page, int entry) {
        short[] row = layoutRecords[layer][index];
        if (row[row.length - 1] == 0) {
            drawLines(g, fonts, null, page, entry, 0, getElementX(layer, index), getElementY(layer, index),
                    getElementWidth(layer, index), getElementHeight(layer, index), 0, 3);
        }
    }

    boolean ready;
    /**
     * Runs first in the constructor: the frame-slot table, the ten-entry state history ring and
     * the clip stack that paint and setState use from the first frame.
     */
    private void initGame() {
        initSlots(230);
        stateHistory = new short[10];
        resetClipStack();
    }
    static void resetState() { }
    static void setCursor(int a0, int a1) { }
    static int measureLine(Sprite a0, int a1, int a2) { return 0; }
    static void setCursorFrame(int a0) { }
    static void openPanel(boolean a0, boolean a1) { }
    static int getSpriteFrameRectFlag(int a0, int a1) { return 0; }
    static void resetQueues() { }
    static void setBlockRect(int a0, int a1) { }
    static void drawLayerGraphics(Graphics g, int layer, boolean animate, int unused, int index) { drawScreen(g, layer, animate, index); }
    static int findExtremeOffset(int a0, int a1, int a2, int a3, int a4) { return 0; }
    static long startMillis;
    static int dialogState;
    static int helpCount;
    static int softKeyMask;
    static int dialogFrameCounter;
    static int pressedKeyMask;
    static int releasedKeyMask;
    static int heldKeyMask;
    static int keyRepeatTimer;
    /** Progress in memory back to a new game: no save, no cleared objects, no skills. */
    static void resetGame() {
        progressSaved = 0;
        clearDoneFlags();
        progressRecord = null;
        resetSkillCounts();
        resetUpgradeGrid();
    }
    /** Continue: the saved level, done flags and stats; loadLevel then restores the position. */
    static void loadSavedGame() {
        loadProgress(true);
        loadDoneFlags();
        loadStats();
    }
    static void resetGame2() { }
    static boolean hasPerk() { return false; }
    static int getExtra(int a0) { return 0; }
    static void releaseContext(int a0) { }
    static void addFatigue() { }
    static int getFrameAdvance(Sprite a0, int a1, int a2) { return 0; }
    /** Drops the input that closed a screen, so it does not act again on the next one. */
    static void discardInput(int frames) {
        clearKeyStates();
        keysPressed = 0;
    }
    static int getAnswerBit(int a0, int a1) { return 0; }
    static int getFirstLine(int a0, int a1) { return 0; }
    static int getLineCount(int a0, int a1, int a2) { return 0; }
    static int getUpgradeMaxLevel(int a0, int a1) { return 5; }
    static void resetScreen(int a0) { }
    /** Puts the layer's elements back where its layout places them. */
    static void resetElementPositions(int layer) {
        for (int i = 0; i < elementPositions[layer].length; i++) {
            elementPositions[layer][i][0] = layoutRecords[layer][i][1];
            elementPositions[layer][i][1] = layoutRecords[layer][i][2];
        }
    }
    static void drawResultsHeader() { }
    static int getItemVariant(int a0, int a1) { return 0; }
    static void updateRating() { }
    static void setNextScreen(int a0) { }
    static void drawOverlay(Graphics a0) { }
    /**
     * The right part of a bar (x, y, w, h) that part of total leaves, shaded from light (top) to
     * dark: the HUD's flash over the health lost.
     */
    static void fillFadeBar(Graphics g, int dark, int light, int total, int part, int x, int y, int w, int h, int a9, int a10, int a11) {
        int width = w * part / total;
        fillBar(g, x + w - width, y, width, h, dark, light);
    }
    /** A HUD bar: rows shaded from light at the top to dark at the bottom. */
    static void fillBar(Graphics g, int x, int y, int w, int h, int dark, int light) {
        for (int row = 0; row < h; row++) {
            int color = 0;
            for (int c = 0; c < 3; c++) {
                color = setPackedByte(color, getPackedByte(light, c) + (getPackedByte(dark, c) - getPackedByte(light, c)) * row / h, c);
            }
            g.setColor(color);
            g.fillRect(x, y + row, w, 1);
        }
    }
    static void beginScaling(int a0) { }
    static void setScale(int a0, int a1, int a2) { }
    static void applyScaling(int a0) { }
    static int glyphAt(int a0, int a1) { return 0; }
    /** Level start: no stat is charging (amounts left and rates of the three charges). */
    static void resetCharges() {
        chargeRemaining = new int[3];
        chargeRates = new int[3];
    }
    static void shiftShakeHistory() { }
    /** Starts the layer's graphics again from the first frame of their animations. */
    static void resetElementFrames(int layer) {
        for (int i = 0; i < elementGraphics[layer].length; i++) {
            elementGraphics[layer][i].restartAnimation(elementStartFrames[layer][i]);
        }
    }

    /** Runs the layer's graphics one frame on. */
    static void updateScreen(int layer) {
        for (int i = 0; i < elementGraphics[layer].length; i++) {
            elementGraphics[layer][i].update();
        }
    }
    static void setPaletteIndex(int a0) { }
    static void resetMode(int a0) { }
    static void setRunning(boolean a0) { }
    static void loadLevel(boolean a0, boolean a1) { }
    static void updateSpriteFrames() { }
    static int getSlotValue(Actor a0) { return 0; }
    /** The notice (text 17) at the top of the screen, where its slide has brought it. */
    static void drawTopPanel(Graphics g) {
        if (topPanel[0] != 0) {
            drawLines(g, fonts, null, 0, 17, 0, 0, topPanel[2] >> 14, 240, topPanel[1], 0, 3);
        }
    }
    static void drawBottomPanel(Graphics a0) { }
    static void initPlayers() { }
    static int scrollSpeed(int a0) { return 0; }
    static void spawnEffect(int a0, int a1, int a2) { }
    static boolean isTileGroupDone(int a0) { return false; }
    static void updateTileGroups() { }
    static void toggleObjectTiles(Actor a0, int a1) { }
    static void playMusic(int a0, int a1) { }
    static void resetView() { }
    static boolean isClearState() { return false; }
    /** Slides the notice in from above the screen; it stays a second, then slides out. */
    static void initTopPanel() {
        topPanel[0] = 1;
        topPanel[1] = glyphHeight(fonts[0]);
        topPanel[2] = -topPanel[1] << 14;
    }
    static void setContextField20(int a0, int a1) { }
    static void setElementVisible(int a0, int a1) { }
    static void commitHistory() { }
    static void startMove(Actor a0, int a1, int a2, int a3, int a4) { }
    static void showIntro() { }
    static void syncActiveCard() { }
    static void finishStep() { }
    static void applyBonusEffect(int a0, int a1, int a2) { }
    static void setActorAction(Actor a0, int a1, int a2, int a3) { }
    static void refreshActor(Actor a0, boolean a1) { }
    static int statBonus(int a0, int a1) { return 0; }
    static short upgradedValue(int a0, int a1) { return 0; }
    static boolean isUpgradeActive(int a0, int a1) { return false; }
    static int decorationValue(int a0) { return 0; }
    static void notifyEvent(int a0) { }
    static void setTransition(int a0) { }
    static void applyAnimData(byte[][] a0, Sprite a1, int a2) { }
    static void resetRows() { }
    static void resetRowsAlt() { }
    static void resetDebugState() { }
    /** 1 when field k of the layer's menu list record is 1 (field 2: its title shows, 10: its body). */
    static int getToggleState(int layer, int k) {
        return hasActiveElement(layer) && layoutRecords[layer][activeElementIndex[layer]][3 + k] == 1 ? 1 : 0;
    }
    static void drawColoredFrame(Graphics a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, int a10, int a11) { }
    /** A menu opened over the running level, which is drawn once behind it. */
    static boolean isInLevel() {
        return gameState == 7;
    }

    /** Stops the level where it is and shows the pause menu, as the left soft key does. */
    static void openPauseMenu() {
        freezeAll();
        enterScreen(1, true, -1);
    }
    static void resetObjects() { }
    static void resetEffects() { }
    static void releaseResources(boolean a0) { }
    static int nextInputByte() { return 0; }
    static int textStart(int a0, int a1) { return 0; }
    static int textLength(int a0, int a1, int a2) { return 0; }
    static int animFrame(Sprite a0, int a1, int a2) { return 0; }
    static void clearPreview() { }
    /** After an interruption outside the menus and the level: the menu music again. */
    static void restartMusic() {
        if (soundPriorities != null) {
            startBGMusic(5, 1);
        }
    }
    /** The text page tables that loader records of kind 0 fill. */
    static void allocTextPages() {
        pageOffsets = new short[30][];
        pageTexts = new byte[30][];
    }
    /**
     * The menu list element of each layout layer, filled when the layouts load, and the
     * rectangles that the sprite geometry helpers answer in.
     */
    static void allocLayoutTables() {
        activeElementIndex = new int[20];
        boundsRect = new int[4];
        resultRect = new int[4];
        cursorRect = new int[4];
    }
    /** The rectangle that text drawing reports as covered, and the pixel buffer of its glow. */
    static void allocTextBuffers() {
        textBounds = new int[4];
        pixelBuffer = new int[240 * 268];
    }
    static void loadSounds() { }
    static void loadAnimations() { }
    /**
     * The sprite slot tables that rebuildSlots fills: the slot of each of the 120 actor entries,
     * and the remap rows (10) per palette (3) loaded into each of the 60 sprite slots; -1 unused.
     */
    static void loadObjectDefs() {
        // The object definitions (pack m12 segment 22): u8 count, i16 offset of each, i16 fields.
        openDataFile("/" + labels[19]);
        byte[] defs = decodeSegment(22);
        closeDataFile();
        defOffsets = new short[defs[0]];
        defFields = new short[(defs.length - 1 - 2 * defOffsets.length) / 2];
        for (int i = 0; i < defOffsets.length; i++) {
            defOffsets[i] = readShort(defs, 1 + 2 * i);
        }
        for (int i = 0; i < defFields.length; i++) {
            defFields[i] = readShort(defs, 1 + 2 * (defOffsets.length + i));
        }
        actorSlots = new byte[120];
        tileSpriteIds = new byte[60][10][3];
        for (int i = 0; i < 120; i++) {
            actorSlots[i] = -1;
        }
        for (int i = 0; i < 60; i++) {
            for (int j = 0; j < 10; j++) {
                for (int k = 0; k < 3; k++) {
                    tileSpriteIds[i][j][k] = -1;
                }
            }
        }
    }
    /** The option flags, best percentages and done flags, then the saved profile. */
    static void initGameData() {
        optionFlags = new byte[7];
        bestPercents = new byte[20];
        doneFlags = new byte[1280];
        resetSkillCounts();
        resetUpgradeGrid();
        // Progress is kept in the record store unless a level-select run turns this off.
        saveEnabled = true;
        loadRecords();
    }
    /** An entry shown but not yet unlocked (-3 in the menu table). */
    static boolean isItemLocked() {
        return menuItems[screenId][selectedColumn] == -3;
    }

    /** The music, effects and vibration switches of the options menus change in place. */
    static boolean isItemAdjustable() {
        return (screenId == 7 || screenId == 15) && (selectedColumn == 3 || selectedColumn == 4) || isVibrationItem();
    }

    static void adjustItem() {
        if (!toggleAudioOption()) {
            toggleVibration();
        }
    }
    /** A new game, or progress reset: progress starts again and is saved so. */
    static void resetProgress() {
        resetGame();
        saveRecords();
        saveDoneFlags();
        saveStats(true);
    }
    /** Leaves the menu for the state that opened it (the history holds the last ten). */
    static void exitMenu() {
        for (int i = 0; i < 10 && gameState == 4; i++) {
            advanceHistory();
        }
    }
    /** After the sound prompt: the menu music starts when sound was chosen. */
    static void applySoundSetting() {
        startBGMusic(5, 1);
    }
    static void resetLevelStats() { }
    static void prepareLevelData(boolean a0) { }
    static void setUpgradeStep(int row, int i, int value) { setGridStep(row, i, (short) value); }
    static void setUpgradeProgress(int row, int i, int value) { setGridProgress(row, i, (short) value); }
    /**
     * State 5: reads the record of level L, pack m12 segment L: a 12-byte header (tileset unit,
     * map, palette, cinematic segment, music, next level (99: none), parallax x and y %, second
     * unit, second map, its palette, start action; -1 = none), the player's start (i16 x, i16 y
     * in pixels, u8 health, u8 energy, u8 size of the charge gauge), the level's action block,
     * then its triggers.
     */
    static void loadLevel(int level) {
        if (actorSlots == null) {
            loadObjectDefs();
        }
        openDataFile("/" + labels[19]);
        byte[] data = decodeSegment(level);
        closeDataFile();
        dataFileIndex = -1;
        byte[] header = new byte[12];
        System.arraycopy(data, 0, header, 0, 12);
        levelHeader = header;
        // Header byte 5 is the level that follows this one; 99 after the last.
        nextLevelId = header[5] & 0xFF;
        layerSprites = new byte[2];
        weaponSpriteIndex = new byte[1];
        int[] attrs = new int[50];
        attrs[0] = 6;
        attrs[13] = attrs[17] = (data[16] & 0xFF) << 14;
        attrs[15] = attrs[18] = (data[17] & 0xFF) << 14;
        attrs[19] = (data[18] & 0xFF) << 14;
        player = new Actor(0, 0, 0, null, attrs);
        Actor.playerState = 0;
        // The level's object lists: a level of the player alone leaves them all empty.
        Actor[] none = new Actor[0];
        itemsC = walls = coins = itemSprites = bulletSprites = pickupSprites = pendingActors =
                overlayActors = backgroundSprites = doors = dialogSprites = effectSprites =
                scriptedActors = borderElements = auras = checkpointSprites = activeItems =
                linkedActors = levelActors = effectActors = itemActors = worldObjects = barriers =
                type5Actors = cornerElements = type69Actors = companions = reserveActors = optionalSprites
                = itemsA = itemsB = itemsD = animatedSprites = liveObjects = activeObjects = actors
                = enemies = projectiles = npcs = bullets = items = effects = particles = decorations
                = triggers = bonusCards = platforms = pickups = switches = hazards = spawnQueue
                = activeQueue = bosses = obstacles = movers = collectibles = sceneryActors
                = checkpoints = levelShots = none;
        emitterActors = createEmitterActors();
        spriteDefs = waypoints = new short[0][];
        tileQueue = new byte[0];
        viewMargins = new int[4];
        flaggedCoords = new int[32];
        clearSelection();
        // The level's actor-link slots (the dialogue box clears slot 10 on closing); -1 = none.
        cardSlots = new int[16];
        for (int i = 0; i < cardSlots.length; i++) {
            cardSlots[i] = -1;
        }
        pendingActionId = -1;
        activeContext = -1;
        player.sprite.setPosition(readShort(data, 12), readShort(data, 14));
        int[] counts = new int[6];
        scanActions(data, 19, counts, false);
        idMaps = new int[][][] {new int[counts[0]][2], new int[counts[0]][2], new int[0][]};
        allocateLevelArrays(counts);
        // After the byte that ends the action block: u8 count, then per trigger i16 left, top,
        // width and height in pixels and i16 the index of the action it starts.
        int pos = loadActions(data, 19, counts, false, idMaps) + 1;
        triggers = new Actor[data[pos++]];
        for (int i = 0; i < triggers.length; i++, pos += 10) {
            triggers[i] = new Actor(i, -1, 0, null, new int[] {readShort(data, pos), readShort(data, pos + 2),
                    readShort(data, pos + 4), readShort(data, pos + 6), readShort(data, pos + 8), 0});
        }
        // Then u8 count and the objects (type 5, ids from 1): u8 definition, i16 x and y in pixels.
        // They draw with the player's sheet (group 26: sprite 10), in play ([6] 1), with the
        // definition's health ([9]), no hit timer ([10]), ring slot, aura or path.
        // The results count the pick-ups taken against stat 2, the level's pick-ups.
        setStat(2, 0);
        enemies = new Actor[data[pos++]];
        for (int i = 0; i < enemies.length; i++, pos += 5) {
            int[] a = new int[50];
            a[0] = 26;
            a[1] = 10;
            a[3] = data[pos];
            a[6] = 1;
            a[9] = defField(a[3], Actor.DEF_HEALTH);
            a[13] = 1;
            a[16] = 16388;
            a[10] = a[21] = a[44] = a[48] = -1;
            enemies[i] = new Actor(i + 1, 5, 0, null, a);
            enemies[i].sprite.setPosition(readShort(data, pos + 1), readShort(data, pos + 3));
            if (a[9] == 0) {
                incrementStat(2);
            }
        }
        // The results list the objects of each kind (definition 9, the enemy's, is not listed).
        worldObjects = enemies;
        countLevelObjects(enemies, enemies);
        // The queue that collectVisible fills for the cutscene tracks: the objects and the player.
        liveObjects = new Actor[enemies.length + 1];
        if (startMode == 1) {
            loadProgress(false);
        }
    }

    /** Puts the level's map, tileset and cinematic numbers into loader scripts 6 and 8, then loads. */
    static void prepareLevel() {
        int[][] load = scriptTable[6];
        load[1][1] = levelHeader[1];
        load[1][2] = levelHeader[8] < 0 ? -1 : levelHeader[9];
        load[2][1] = levelHeader[0];
        load[2][2] = levelHeader[8];
        load[3][2] = scriptTable[8][0][2] = levelHeader[3];
        startLoadScript(6, true);
    }
    static void updateLoading() { }
    static void finishTips() { clearLevel(true); }
    static void drawLoadingBackground(Graphics a0) { }
    static void drawMenuBackground(Graphics a0, boolean a1) { }
    static void drawEquipment(Graphics a0) { }
    static int getFrameModule(Sprite a0, int a1, int a2) { return 0; }
    static void drawOverlayBottom(Graphics a0) { }
    static void drawOverlayTop(Graphics a0) { }
    static void resetLayerState() { }
    static int getForegroundLayer() { return 0; }
    static boolean drawScrollingText(Graphics g, int layer, int index, Object font, int startFont, int page, int entry, int offsetX, int offsetY, int unused, int pageIndex) { return drawLines(g, fonts, (Sprite) font, page, entry, startFont, getElementX(layer, index) + offsetX, getElementY(layer, index) + offsetY, getElementWidth(layer, index), getElementHeight(layer, index), pageIndex, 0x10); }
    static void fillFade(Graphics a0, int a1, int a2, int a3, int a4, int a5, int a6) { }
    static int toScreenX(int a0) { return 0; }
    static int toScreenY(int a0) { return 0; }
    static void stopLoopedEffect(int a0) { }
    static boolean isInArea(Actor a0, int a1, int a2, int a3, int a4, int a5) { return false; }
    static int toTileColumn(int a0) { return 0; }
    static int toTileRow(int a0) { return 0; }
    static void applySpriteScale(Sprite2 a0, int a1) { }
    static void drawItemLabel(Graphics a0, int a1, int a2, boolean a3) { }
    static void centerCamera(int a0, int a1, int a2) { }
    static void moveObject(int a0) { }
    static void setPreviewBox(int a0, int a1, int a2, int a3, int a4, int a5, boolean a6, boolean a7) { }
    static int getModuleHeight(int a0) { return 0; }
}
