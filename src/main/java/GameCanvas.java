import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Final, so it cannot be subclassed. Almost every field is static, so all game state is shared by
 * every GameCanvas object and lives as long as the class is loaded. Only lastPaintTime,
 * doubleBuffer and doubleBufferGraphics belong to an instance.
 */
public final class GameCanvas extends Canvas
        implements Runnable {
    /**
     * A single static reference. If a second GameCanvas is created and stored here, the first one
     * still shares all the static state below.
     */
    private static GameCanvas instance;
    private static long startTime;
    /**
     * Fields without an access modifier can be read and written by any class in the same package,
     * not just this one. Fields marked private can only be changed from inside this class.
     */
    static long currentTime;
    private static int[] keyCodes;
    static int screenWidth;
    static int screenHeight;
    static int halfWidth;
    static int halfHeight;
    private static int keyState;
    private static long lastKeyTime;
    private static int keyPressedMask;
    private static int keyReleasedMask;
    private static boolean paused;
    private static int[] keyBuffer;
    private static boolean soundEnabled;
    private static int menuIndex;
    private static boolean vibrationEnabled;
    private static long pauseTime;
    /**
     * Public and static, so any class can change the current state directly. Code here that
     * expects a particular value cannot assume that only this class sets it.
     */
    public static int gameState;
    private static int previousState;
    /**
     * Public like gameState. Any code that checks nextState must expect other classes to have
     * written it.
     */
    public static int nextState;
    private static boolean stateChanged;
    static int frameCounter;
    static int stateTimer;
    private static boolean running;
    private static boolean exitRequested;
    private static int loadingStep;
    private static boolean loadingDone;
    private static Graphics screenGraphics;
    static int cameraX;
    private static int cameraTargetX;
    static int cameraY;
    static int cameraTargetY;
    private static boolean cameraLocked;
    private static int cameraSpeed;
    private static boolean shakeActive;
    /**
     * Static array fields with no initializer start as null when the class loads. Indexing one
     * before it has been allocated throws a NullPointerException. Static numbers start at 0 and
     * static booleans at false.
     */
    static Actor[] actors;
    static Actor[] enemies;
    static Tile[] tiles;
    private static short[] tileFlags;
    private static int actorCount;
    private static boolean playerDead;
    private static int[] playerStats;
    private static boolean bossActive;
    private static int score;
    private static int highScore;
    private static String[] menuItems;
    private static int menuItemCount;
    private static int menuScroll;
    private static int menuTop;
    private static Actor[] projectiles;
    private static int projectileCount;
    private static int enemyCount;
    private static Actor player;
    private static int playerHealth;
    private static boolean invincible;
    private static int invincibleTimer;
    private static int lives;
    private static Sprite fontSprite;
    private static int coins;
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
    private static int mapRows;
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
    private static int[] itemCounts;
    private static int itemCount;
    private static Sprite[] itemSprites;
    private static int[] effectX;
    private static int[] effectY;
    private static Tile[][] tileLayers;
    private static short[][] animFrames;
    private static short[][] animDurations;
    private static short[][][] frameModules;
    private static short[][][] frameRects;
    private static int[] animTimers;
    private static int[][] collisionBoxes;
    private static int currentAnim;
    private static int currentFrame;
    static int levelIndex;
    private static int levelCount;
    private static int unlockedLevels;
    private static int selectedLevel;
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
    private static int fontHeight;
    private static int fontSpacing;
    private static int lineHeight;
    static int popupState;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTimer;
    private static int popupType;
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
    static Sprite[] bulletSprites;
    static Sprite[] effectSprites;
    static Sprite[] tileSprites;
    private static Sprite[] uiSprites;
    static Sprite[] iconSprites;
    static Sprite[] numberSprites;
    static Sprite[] titleSprites;
    static Sprite[] menuSprites;
    static Sprite[] hudSprites;
    static Sprite[] pickupSprites;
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
    private static byte[][][] levelData;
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
    private static int activeActor;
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
    static int pointerX;
    private static int pointerPressX;
    static int pointerY;
    static int pointerState;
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
    private static byte[][] imageData;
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
    static int[] settings;
    private static int musicVolume;
    private static int soundVolume;
    private static int currentMusic;
    private static int pendingMusic;
    private static int currentSound;
    private static int soundPriority;
    private static int musicLoops;
    private static int musicTimer;
    static byte[] saveData;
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
    private static Tile[][] backgroundTiles;
    private static int[][] parallaxSpeeds;
    static int[][] tileAnimations;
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
    private static Effect currentEffect;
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
    static short[][][] actorAnimations;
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
    private static int[] dialogFlags;
    private static int dialogLine;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int[] bufferRgb;
    static int[] rgbData;
    private static short[][] clipRects;
    private static Image mapImage;
    private static Graphics mapGraphics;
    private static long[] eventTimes;
    private static int eventCount;
    private static byte[] eventTypes;
    private static int eventIndex;
    private static short[] eventParams;
    private static byte[] questFlags;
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
    /**
     * Static final with no initializer, so Java requires it to be assigned exactly once in a
     * static initializer block. Only the reference is fixed: the array's elements can still be
     * changed.
     */
    static final String[] texts;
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
    private static int targetX;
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
    /**
     * Static final and assigned once during class initialization, just as texts is. Its elements
     * stay writable, so anything that changes them affects every later reader.
     */
    private static final byte[] magicBytes;
    private static boolean saveLoaded;
    private static boolean saveDirty;
    private static byte[] saveBuffer;
    private static byte[] optionsBuffer;
    private static long[] recordTimes;
    private static long lastSaveTime;
    private static boolean[][] levelUnlocked;
    private static boolean[][] levelCleared;
    private static byte[][] levelStars;
    private static int chapterIndex;
    private static boolean chapterUnlocked;
    private static int chapterCount;
    private static int chapterLevel;
    private static boolean autoSave;
    private static long sessionStart;
    private static byte[][] inventory;
    private static short[][] inventoryCounts;
    private static int inventoryIndex;
    private static int inventoryScroll;
    private static int inventorySize;
    /**
     * A byte holds -128 to 127. An id or count above 127 stored in one of these fields wraps to a
     * negative value.
     */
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
    /**
     * A static Graphics field is null by default. The explicit null here does not change its
     * starting value.
     */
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
    /**
     * An instance field, not a static one, so each GameCanvas object keeps its own value.
     */
    private long lastPaintTime;
    /**
     * Instance initializers like this one run only after the Canvas superclass constructor
     * returns. Anything assigned to this field from code called during that constructor is reset
     * to null here.
     */
    private Image doubleBuffer = null;
    /**
     * Set to null after the superclass constructor, in the same way as doubleBuffer. It starts out
     * null for every new instance.
     */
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
    private static int currentColor;
    /**
     * Negative, so it can never equal one of the Font style constants, which are all zero or
     * positive bit flags. The first style compared against it will always differ.
     */
    private static int lastFontStyle = -9999;
    /**
     * A Hashtable throws NullPointerException on a null key or a null value. It also synchronizes
     * every call, so it can be used from both the painting thread and the game thread.
     */
    private static Hashtable byteMapA;
    /**
     * Follows the same null and synchronization rules as byteMapA.
     */
    private static Hashtable byteMapB;
    private static int tableSize = 256;
    /**
     * Stays null until something assigns it. Calling it before then throws a NullPointerException.
     */
    private static Random random;
    private static int bufferWidth = 256;
    private static int bufferLimit = 804;
    private static byte[][] resourceCache;
    private static byte[] readBuffer;
    private static int readPosition;
    private static long lastUpdateTime;
    private static long accumulatedTime;
    private static byte[] soundData;
    private static int soundLength;
    private static short[] soundOffsets;
}
