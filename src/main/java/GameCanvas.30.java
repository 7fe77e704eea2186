import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields, and each paint runs one frame. The class also holds the
 * range decoder used for compressed data.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private static long lastTime;
	static long frameTime;
	static int keysPressed;
	static int keyState;
	static int longPressKeys;
	static int doubleTapKeys;
	private static int lastPressedKeys;
	private static long lastKeyTime;
	private static int bootTimer;
	private static int touchKeys;
	private static boolean interruptible;
	private static int[] auxValues;
	private static int auxCounter;
	private static boolean alternateMode;
	private static long lastTime2;
	public static int touchX;
	private static int touchY;
	private static boolean auxFlag;
	static int touchCenterX;
	static int touchCenterY;
	private static boolean menuSelect;
	private static boolean menuSelectTouch;
	private static int menuAnimTicks;
	private static boolean autoSelect;
	private static Graphics frameGraphics;
	static int gameState;
	private static int pendingAction;
	static int subMode;
	static int viewMode;
	private static boolean needsRedraw;
	private static int frameCounter;
	private static boolean needsUpdate;
	static Sprite[] sprites;
	static Sprite[] fonts;
	static Sprite2[] animations;
	private static short[] tileData;
	private static boolean returnedToMenu;
	private static int[] cheatSequence;
	private static boolean cheatsUnlocked;
	private static int cheatProgress;
	private static int scrollOffset;
	private static int scrollTarget;
	private static int selection;
	private static Sprite cursorSprite;
	private static boolean soundPending;
	private static int soundId;
	private static boolean redrawAll;
	private static boolean redrawHud;
	private static boolean showHud;
	private static int dialogPadding;
	private static int levelWidth;
	private static int levelHeight;
	private static int tileColumns;
	private static int tileRows;
	private static int viewLeft;
	private static int viewTop;
	private static int scrollSpeed;
	private static int[] layerOrder;
	private static boolean paused;
	private static int pauseTimer;
	static boolean resumed;
	private static boolean showDialogBox;
	private static int letterboxHeight;
	private static int[] loaderState;
	private static Actor[] actorPool;
	private static int[] actorSlots;
	private static short[][][] layouts;
	private static int[][] commandQueues;
	private static int commandIndex;
	private static int equipmentType;
	static int money;
	private static int upgradeAmount;
	private static int weaponCount;
	private static int previewIndex;
	private static boolean canUpgrade;
	private static int helpPage;
	private static int helpPageCount;
	private static boolean pageFinished;
	private static int scrollLine;
	private static int frameBudget;
	private static byte[] itemCounts;
	private static short[] itemValues;
	private static byte[] questFlags;
	private static int resultOption;
	private static int musicId;
	private static int nextMusicId;
	private static int musicVolume;
	static short[][] animData;
	static Actor selectedActor;
	static Actor[] enemies;
	static Actor[] itemActors;
	static Actor[] projectiles;
	static Actor[] effects;
	static Actor player;
	private static Actor[] pickups;
	private static short[][][] mapLayers;
	static short[][] spawnData;
	private static byte[] mapParams;
	private static int[][] spawnState;
	static int currentLevel;
	private static int returnScreen;
	static byte[] optionFlags;
	private static Actor[] triggers;
	private static Actor[] doors;
	static boolean bossActive;
	static int cameraX;
	static int cameraY;
	static int bossTimer;
	private static Actor targetActor;
	private static int targetX;
	private static int targetY;
	static int actorCount;
	private static int[][] scriptVars;
	static int[] colors;
	private static int colorIndex;
	static byte[] dialogData;
	private static byte[] dialogFlags;
	static int dialogPos;
	static Actor focusActor;
	private static Sprite2[][] actorAnimations;
	private static byte[] scratchBytes;
	static int energy;
	static int health;
	static int lives;
	private static short[][] weaponLevels;
	private static boolean bonusEligible;
	static boolean saveExists;
	static int dialogTimer;
	private static int[] overlayParams;
	private static int overlayMode;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static long[] dirtyRects;
	private static int dirtyRectCount;
	private static short[] priceTable;
	static final String[] texts;
	private static int[][][] levelObjects;
	private static boolean introPlaying;
	private static boolean showPressKey;
	private static int checkpoint;
	private static int[] menuLayouts;
	private static int[][] menuItems;
	private static int menuId;
	private static int menuItem;
	private static int menuPhase;
	private static int menuStyle;
	private static int upgradeWeapon;
	private static int menuSelection;
	private static int[] visibleItems;
	private static int menuScroll;
	private static int menuHighlight;
	private static boolean soundEnabled;
	private static boolean musicEnabled;
	private static boolean progressReset;
	private static int layerCount;
	private static byte[] layerSprites;
	private static int screenWidth;
	private static int screenHeight;
	private static int clipCacheX;
	private static int clipCacheY;
	private static Graphics canvasGraphics = null;
	static boolean exitRequested;
	private static int errorCode;
	private static long nowMillis;
	private static Display display;
	private static boolean displayReady;
	private static int elapsedMillis;
	private static long lastPaintMillis;
	private static int totalMillis;
	private static int frameCount;
	private static int pressedKeys;
	private static int releasedKeys;
	private static int heldKeys;
	private static int heldKeysBuffer;
	private static int pressedKeysBuffer;
	private static int releasedKeysBuffer;
	private static Hashtable byteMapA;
	private static Hashtable byteMapB;
	private static byte[][] imageData;
	private static byte[] bufferBytes;
	private static int bufferLen;
	private static long rangeRange;
	private static long rangeCode;
	private static int size;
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
				if (lastTime2 != -1L && currentTimeMillis - lastTime2 > 3000L && (gameState != 7 || frameCounter >= 3)) {
					needsUpdate = true;
					freezeAll();
					stopAllAudio();
					if (gameState == 4 && (subMode >= 2 && subMode <= 6 || subMode == 14 || subMode == 8)) {
						menuItem = 4;
					}
					if (gameState == 4 && subMode == 8) {
						menuItem = 3;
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
				lastTime2 = currentTimeMillis;
				// Frame time is capped at 166 ms, so together with the carry a stall adds at most
				// three ticks rather than jumping animations far ahead.
				if ((frameTime = currentTimeMillis - lastTime) > 166L) {
					frameTime = 166L;
				}
				lastTime = currentTimeMillis;
				int delta = (int) frameTime;
				// Animation time advances in fixed 76 ms ticks, and leftover milliseconds carry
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
				// and Actor.controlMode is 0 to 4, as tested by the 0x1f mask; the shift count is
				// taken modulo 32.
				if (gameState == 7 && letterboxHeight == 0 && subMode != 2 && (0x1f & 1 << Actor.controlMode) != 0 && touchX > 190
						&& touchX < 227 && touchY > 210 && touchY < 245) {
					softKeyCanvas.keyPressed(48);
					resetPointer();
				}
				if (gameState == 19) {
					DeviceInfo.handleTouch(touchX, touchY);
				} else {
					switch (gameState) {
						case 2:
							inputCanvas.handleMenuTouch();
							resetPointer();
							break;
						case 3:
							inputCanvas.handleMenuTouch();
							resetPointer();
							break;
						case 4:
							{
								// During transition phase 3, key presses are thrown away.
								if (menuPhase == 3) {
									keysPressed = 0;
									break;
								}
								if (menuId == 10) {
									if (touchX > 20 && touchX < 220 && touchY > 110 && touchY < 141) {
										equipmentType = 0;
										menuPhase = 2;
										needsRedraw = true;
									} else if (touchX > 20 && touchX < 220 && touchY > 170 && touchY < 201) {
										equipmentType = 1;
										menuPhase = 2;
										needsRedraw = true;
									}
									int[] iconX;
									// Weapon icons are 35 px wide at fixed x positions chosen by
									// the weapon count. A tap selects an icon, and a tap on the
									// selected one sends key code -6.
									if ((iconX = new int[weaponCount = Actor.getWeaponCount()]).length == 1) {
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
											if (menuSelection != slot) {
												menuSelection = slot;
												needsRedraw = true;
											} else {
												inputCanvas.keyPressed(-6);
												needsRedraw = true;
											}
										}
									}
									resetPointer();
									break;
								}
								int[] rowY;
								// The array holds row boundaries, one more than the number of
								// touchable rows. Menu 7 without a saved game has one row fewer.
								if (menuId == 7 && !hasSavedGame()) {
									rowY = new int[getMenuItemCount(menuStyle)];
								} else {
									rowY = new int[getMenuItemCount(menuStyle) + 1];
								}
								int startY = getMenuStartY(menuStyle, menuLayouts[menuId]);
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
									// menuSelection includes the scroll offset, while
									// menuHighlight is the on-screen row.
									menuSelection = row + menuScroll;
									// A first tap on a row only highlights it. A second tap on the
									// already highlighted row selects it and marks the selection
									// as coming from touch.
									if (menuHighlight == row) {
										menuHighlight = row;
										needsRedraw = true;
										menuSelect = true;
										menuSelectTouch = true;
									} else {
										menuSelection = row + menuScroll;
										menuHighlight = row;
										needsRedraw = true;
									}
									break;
								}
								// Only menus 0, 1, 9 and 13 have the arrow zones, in the x 88..152
								// column. The upper one sends KEY_NUM2 and the lower one KEY_NUM8.
								if (menuId != 0 && menuId != 1 && menuId != 9 && menuId != 13 || touchX <= 88 || touchX >= 152) {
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
								inputCanvas.handleMenuTouch();
							}
							if (focusActor != null && focusActor.type == 15 && currentLevel == 0 && subMode == 0
									&& Actor.playerState != 10) {
								inputCanvas.handleMenuTouch();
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
							inputCanvas.handleMenuTouch();
							resetPointer();
							break;
						case 16:
							inputCanvas.handleMenuTouch();
							resetPointer();
							break;
						case 17:
							inputCanvas.handleMenuTouch();
							resetPointer();
							break;
						case 20:
							inputCanvas.handleMenuTouch();
							resetPointer();
							break;
						default:
							resetPointer();
							break;
					}
				}
				if (needsUpdate) {
					needsUpdate = false;
					resetWithDelay(0);
					needsRedraw = true;
					switch (gameState) {
						case 4:
							{
								if (subMode == 0) {
									stopMusic();
								}
								int preview = -1;
								if (menuId == 10 && equipmentType == 2) {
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
										selectEquipmentType(0);
									}
								}
								int currentMenu = menuId;
								boolean animate = false;
								int menuToOpen = currentMenu;
								openMenu(currentMenu, animate, -1);
								break;
							}
						case 7:
							{
								boolean animate = true;
								int menuToOpen = 1;
								openMenu(1, animate, -1);
								break;
							}
						case 10:
							break;
						default:
							stopMusic();
							restartMusic();
							break;
					}
				}
				switch (gameState) {
					case 0:
						initApp();
						setState(1, 1);
						break;
					case 1:
						{
							int step = 0;
							switch (subMode) {
								case 1:
									{
										sprites = new Sprite[60];
										fonts = new Sprite[2];
										animations = new Sprite2[34];
										int bufferHeight = 268;
										int bufferWidth = 240;
										// Any previous back buffer is dropped and collected before
										// the new one is created, so two buffers are never held at
										// once.
										if (backBuffer != null) {
											backBuffer = null;
											backGraphics = null;
											System.gc();
										}
										screenWidth = 240;
										screenHeight = 268;
										clipCacheX = -1;
										clipCacheY = -1;
										int imageHeight = 288;
										int imageWidth = 256;
										backGraphics = (backBuffer = Image.createImage(256, imageHeight)).getGraphics();
										// 16777215 is 0xFFFFFF.
										fillBuffer(16777215);
										loadStrings();
										loadSprites();
										loadFonts();
										loadSounds();
										loadAnimations();
										loadLevels();
										commandQueues = new int[10][21];
										commandIndex = -1;
										for (int index = 0; index < 10; index++) {
											commandQueues[index][0] = 0;
										}
										animations[8] = new Sprite2(null, 0, 0, null);
										actorPool = new Actor[17];
										actorSlots = new int[13];
										for (int index = 0; index < 13; index++) {
											actorSlots[index] = -1;
										}
										for (int index = 0; index < 17; index++) {
											int[] params = new int[31];
											actorPool[index] = new Actor(-1, 0, 0, null, params);
										}
										actorCount = 0;
										(scriptVars = new int[14][])[0] = new int[2];
										scriptVars[1] = new int[1];
										scriptVars[2] = new int[2];
										scriptVars[3] = new int[6];
										scriptVars[8] = new int[1];
										scriptVars[4] = new int[4];
										scriptVars[11] = new int[7];
										scriptVars[13] = new int[3];
										colors = Sprite.colorTable;
										colorIndex = 0;
										itemCounts = new byte[15];
										itemValues = new short[15];
										questFlags = new byte[11];
										if (alternateMode) {
											for (int index = 0; index < levelObjects[3].length; index++) {
												if (levelObjects[3][index][0] == 3
														&& (levelObjects[3][index][3] == 35 || levelObjects[3][index][3] == 24)) {
													levelObjects[3][index][4]++;
												}
											}
										}
										initGameData();
										initSound();
										startLoading(0, false);
										setState(gameState, 2);
										break;
									}
								case 2:
									// Polls until bit 0 of the loader status is set, blocking this
									// paint until the step is done.
									for (int status = 0; (status & 1) == 0; status = pollLoader()) {}
									animations[0].play(0, 0);
									break;
								case 3:
									if (animations[0].isDone()) {
										fillBuffer(16777215);
										animations[0].draw(backGraphics);
										setState(gameState, 4);
										break;
									}
									animations[0].update();
									break;
								case 4:
									{
										startLoading(1, false);
										for (int status = 0; (status & 1) == 0; status = pollLoader()) {}
										fillBuffer(0);
										drawTextBox(backGraphics, fonts, null, 4, 0, 0, 15, 0, 210, 268, 0, 3);
										sprites[0].drawFrame(backGraphics, 18, 0, 0, 0);
										setState(gameState, 5);
										break;
									}
								case 5:
									{
										long start = System.currentTimeMillis();
										startLoading(2, false);
										for (int status = 0; (status & 1) == 0; status = pollLoader()) {}
										long elapsed = System.currentTimeMillis() - start;
										startLoading(3, true);
										// Busy-waits so this sub-mode lasts at least two seconds,
										// counting the time already spent loading. The step
										// started by startLoading(3, true) is not polled here.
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
							for (int status = 0; (status & 7) == 0 && waited < 1000; status = pollLoader(), waited = (int) (System.currentTimeMillis()
									- start)) {}
							break;
						}
					case 3:
						switch (subMode) {
							case 0:
								{
									fillBuffer(0);
									if (alternateMode) {
										Sprite sprite;
										// In alternate mode, sprites 35 and 24 swap their first
										// two palettes, images and ids together.
										Image[] images = (sprite = sprites[35]).paletteImages[0];
										int paletteId = sprite.paletteIds[0];
										sprite.paletteImages[0] = sprite.paletteImages[1];
										sprite.paletteIds[0] = sprite.paletteIds[1];
										sprite.paletteImages[1] = images;
										sprite.paletteIds[1] = paletteId;
										Sprite otherSprite;
										Image[] otherImages = (otherSprite = sprites[24]).paletteImages[0];
										int otherPaletteId = otherSprite.paletteIds[0];
										otherSprite.paletteImages[0] = otherSprite.paletteImages[1];
										otherSprite.paletteIds[0] = otherSprite.paletteIds[1];
										otherSprite.paletteImages[1] = otherImages;
										otherSprite.paletteIds[1] = otherPaletteId;
									}
									boolean animate = true;
									int menuToOpen = 5;
									openMenu(5, animate, -1);
									break;
								}
							case 1:
								if (keysPressed != 0) {
									fillBuffer(0);
									enterMainMenu();
									if (sprites[15] != null) {
										sprites[15].release();
										sprites[15] = null;
									}
								}
								break;
							default:
								break;
						}
						break;
					case 4:
						if (menuId == 8) {
							Actor.updatePlayer(player);
						}
						if (menuStyle != -1) {
							updateScreen(menuStyle);
						}
						switch (menuPhase) {
							case 0:
								menuPhase = 1;
								break;
							case 1:
								{
									int[] entries = menuItems[menuId];
									if (menuStyle != -1) {
										animations[18].update();
										animations[23].update();
										animations[27].update();
										animations[28].update();
										animations[29].update();
									}
									if (menuId == 10 && equipmentType == 2) {
										selectEquipmentType(0);
									} else if (menuId == 10 && (keysPressed & 0x102) != 0) {
										if (equipmentType != 0) {
											selectEquipmentType(0);
										} else if (equipmentType == 0) {
											needsRedraw = true;
											selectEquipmentType(1);
										}
									} else if (menuId == 10 && (keysPressed & 0x4004) != 0) {
										if (equipmentType != 1) {
											selectEquipmentType(1);
										} else if (equipmentType == 1) {
											needsRedraw = true;
											selectEquipmentType(0);
										}
									} else if ((keysPressed & 0x102) != 0) {
										needsRedraw = true;
									} else if ((keysPressed & 0x4004) != 0) {
										needsRedraw = true;
									} else if ((keysPressed & 0x40000) != 0) {
										if (entries[entries.length - 2] > -1) {
											handleSoftKey(entries[entries.length - 2]);
										}
									} else if ((keysPressed & 0x80000) != 0) {
										if (entries[entries.length - 1] > -1) {
											handleSoftKey(entries[entries.length - 1]);
										}
									} else if (!autoSelect && (keysPressed & 0x820) == 0) {
										if ((keysPressed & 0x408) != 0) {
											boolean locked;
											if (!(locked = isItemLocked()) && isItemAdjustable()) {
												adjustItem();
											}
										} else {
											boolean locked;
											if ((keysPressed & 0x1010) != 0 && !(locked = isItemLocked()) && isItemAdjustable()) {
												adjustItem();
											}
										}
									} else {
										autoSelect = false;
										boolean locked;
										if (!(locked = isItemLocked())) {
											if (isItemAdjustable()) {
												adjustItem();
											} else {
												menuPhase = 2;
											}
										}
									}
									if (menuId == 10 && (equipmentType == 0 || equipmentType == 1)
											&& ((keyState & 0x820) != 0 || (keyState & 0x40000) != 0)) {
										menuPhase = 2;
									} else {
										updateMenu(money);
									}
									// key sequence on the main menu that opens the cheat menu
									if (menuId == 0 && keysPressed != 0) {
										int pressed;
										// Each press must share a bit with the next expected mask,
										// and any other press resets progress to the start.
										if (((pressed = keysPressed) & cheatSequence[cheatProgress]) != 0) {
											if (++cheatProgress >= cheatSequence.length) {
												boolean animate = true;
												int menuToOpen = 13;
												openMenu(13, animate, -1);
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
									int action = menuItems[menuId][visibleItems[menuSelection]];
									switch (menuId) {
										case 0:
										case 1:
										case 7:
											switch (action) {
												case 1:
													needsRedraw = true;
													break;
												case 2:
													if (hasSavedGame()) {
														boolean animate = true;
														int menuToOpen = 14;
														openMenu(14, animate, -1);
													} else {
														saveData();
														MenuBar.manageRecordStore();
														currentLevel = 0;
														checkpoint = 0;
														startGame(0);
													}
													needsRedraw = true;
													break;
												case 3:
													{
														if (menuId == 1) {
															boolean animate = true;
															int menuToOpen = 15;
															openMenu(15, animate, -1);
															break;
														}
														boolean animate = true;
														int menuToOpen = 7;
														openMenu(7, animate, -1);
														break;
													}
												case 4:
													showInfoScreen(0);
													break;
												case 5:
													showInfoScreen(1);
													break;
												case 6:
													switch (menuId) {
														case 0:
															{
																boolean animate = true;
																int menuToOpen = 2;
																openMenu(2, animate, -1);
																break;
															}
														case 1:
															{
																boolean animate = true;
																int menuToOpen = 3;
																openMenu(3, animate, -1);
																break;
															}
														default:
															break;
													}
													needsRedraw = true;
													break;
												case 7:
													stopMusic();
													if (menuId == 1) {
														closePauseMenu();
													}
													exitMenu();
													if (gameState == 12) {
														centerCamera(player.posX, 1, 0);
														resumed = true;
														refreshView();
														Actor.drawAll(backGraphics);
													}
													resetWithDelay(1);
													break;
												case 8:
													if (menuId == 1) {
														boolean animate = true;
														int menuToOpen = 4;
														openMenu(4, animate, -1);
													}
													needsRedraw = true;
													break;
												case 9:
													startGame(1);
													break;
												case 16:
													{
														boolean animate = true;
														int menuToOpen = 6;
														openMenu(6, animate, -1);
														break;
													}
												case 28:
													{
														boolean animate = true;
														int menuToOpen = 9;
														openMenu(9, animate, -1);
														break;
													}
												case 46:
													{
														boolean animate = true;
														int menuToOpen = 10;
														openMenu(10, animate, -1);
														needsRedraw = true;
														break;
													}
												case 79:
													showInfoScreen(2);
													break;
												case 96:
												case 97:
												case 98:
													{
														int weapon;
														upgradeWeapon = weapon = menuItem - 3;
														openUpgrade();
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
														int exitState = 99;
														setState(99, 0);
														break;
													}
												case 11:
													handleSoftKey(0);
													break;
												default:
													break;
											}
											break;
										case 4:
											switch (action) {
												case 10:
													exitToMainMenu(true);
													break;
												case 11:
													handleSoftKey(0);
													break;
												default:
													break;
											}
											break;
										case 5:
											switch (action) {
												case 10:
													soundEnabled = true;
													musicEnabled = true;
													break;
												case 11:
													soundEnabled = false;
													musicEnabled = false;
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
													saveData();
													break;
												default:
													break;
											}
											handleSoftKey(0);
											break;
										case 8:
											switch (action) {
												case 26:
													exitMenu();
													Actor.setAction(6, player);
													fillBuffer(0);
													break;
												case 27:
													exitMenu();
													Actor.setAction(7, player);
													fillBuffer(0);
													break;
												default:
													break;
											}
											break;
										case 9:
											{
												int level;
												currentLevel = level = action - 29;
												checkpoint = 0;
												resetLevelStats();
												bonusEligible = false;
												initLevel();
												prepareLevelData(true);
												startGame(2);
												break;
											}
										case 10:
											{
												int type = equipmentType == 0 ? 0 : 1;
												int steps;
												// The amount is 14-bit fixed point. It is one step
												// plus one per 300 of getCredits(money), at 163840
												// (10.0) each, capped at 3276800 (200.0). A
												// getCredits result of 650 gives 3 steps, 491520.
												if ((upgradeAmount = (steps = getCredits(money) / 300 + 1) * 163840) > 3276800) {
													upgradeAmount = 3276800;
												}
												if (!isMaxLevel(menuItem - 3, type)) {
													int cost;
													// A positive remaining cost smaller than the amount
													// lowers the amount to that cost.
													if ((cost = getUpgradeCost(menuItem - 3, type)) < upgradeAmount && cost > 0) {
														upgradeAmount = cost;
													}
													if (!Actor.modifyStat(player, 1, -upgradeAmount)) {
														int weaponIndex = menuItem - 3;
														int amount = upgradeAmount;
														int upgradeType = type;
														int progressAmount = amount;
														int weapon = weaponIndex;
														// When no cost is left, the step counter advances.
														// Once it matches the weapon level, the level rises
														// and both step and progress restart at 0.
														if (getUpgradeCost(weaponIndex, upgradeType) == 0) {
															if (getUpgradeStep(weapon, upgradeType) == getWeaponLevel(weapon, upgradeType)) {
																short nextLevel = (short) (getWeaponLevel(weapon, upgradeType) + 1);
																weaponLevels[weapon][upgradeType + 0] = nextLevel;
																setUpgradeStep(weapon, upgradeType, (short) 0);
																setUpgradeProgress(weapon, upgradeType, (short) 0);
															} else {
																setUpgradeStep(weapon, upgradeType, (short) (getUpgradeStep(weapon, upgradeType) + 1));
																setUpgradeProgress(weapon, upgradeType, (short) 0);
															}
														}
														// Progress is kept in whole units, so the
														// fixed-point amount is shifted down by 14; 491520
														// adds 30.
														setUpgradeProgress(weapon, upgradeType,
																(short) (getUpgradeProgress(weapon, upgradeType) + (progressAmount >> 14)));
													}
													int remaining;
													if ((remaining = Actor.getStat(player, 1)) <= 0) {
														canUpgrade = false;
													}
												} else {
													canUpgrade = false;
													new StringBuffer()
															.append("EQUIPMENT_Update weapon already reached MAX level weapon:")
															.append(menuItem - 3).append(" type:").append(type).toString();
												}
												menuPhase = 1;
												break;
											}
										case 11:
											switch (action) {
												case 10:
													showScreen(13);
													break;
												case 11:
													showScreen(returnScreen);
													break;
												default:
													break;
											}
											break;
										case 12:
											switch (action) {
												case 10:
													Actor.refreshStats();
													showScreen(returnScreen);
													break;
												case 11:
													closePauseMenu();
													exitMenu();
													resetWithDelay(1);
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
													menuItems[menuId][menuItem] = 64 + (optionFlags[2] == 2 ? 0 : 1);
													needsRedraw = true;
													break;
												case 66:
												case 67:
													if (optionFlags[3] == 2) {
														optionFlags[3] = 0;
													} else {
														optionFlags[3] = 2;
													}
													menuItems[menuId][menuItem] = 66 + (optionFlags[3] == 2 ? 0 : 1);
													needsRedraw = true;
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
													Actor.addWeapon(8);
													Actor.addWeapon(7);
													Actor.addWeapon(9);
													Actor.refreshStats();
													break;
												case 71:
												case 72:
													if (optionFlags[0] == 2) {
														optionFlags[0] = 0;
													} else {
														optionFlags[0] = 2;
													}
													menuItems[menuId][menuItem] = 71 + (optionFlags[0] == 2 ? 0 : 1);
													needsRedraw = true;
													break;
												case 73:
												case 74:
													if (optionFlags[1] == 2) {
														optionFlags[1] = 0;
													} else {
														optionFlags[1] = 2;
													}
													menuItems[menuId][menuItem] = 73 + (optionFlags[1] == 2 ? 0 : 1);
													needsRedraw = true;
													break;
												default:
													break;
											}
											break;
										case 14:
											switch (action) {
												case 10:
													saveData();
													MenuBar.manageRecordStore();
													currentLevel = 0;
													checkpoint = 0;
													startGame(0);
													break;
												case 11:
													handleSoftKey(0);
													break;
												default:
													break;
											}
											break;
										case 15:
											switch (action) {
												case 10:
													saveData();
													MenuBar.manageRecordStore();
													currentLevel = 0;
													checkpoint = 0;
													startGame(0);
													break;
												case 11:
													handleSoftKey(0);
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
								// phase 1 with autoSelect set, and the others go straight to
								// handling the chosen item.
								if (menuAnimTicks >= 6) {
									menuAnimTicks = 0;
									if (menuId != 7 && menuId != 15) {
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
						targetX = -1;
						targetY = -1;
						break;
					case 6:
						updateLoading();
						break;
					case 7:
						updateGame(false);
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
									needsRedraw = true;
									break;
								case 1:
									{
										updateScrollText(true);
										break;
									}
								case 2:
									updateScreen(13);
									break;
								default:
									break;
							}
							if ((keysPressed & 0x80000) != 0 || (keysPressed & 0x20000) != 0 && subMode == 0 && menuId == 1) {
								switch (menuId) {
									case 1:
										refreshView();
										break;
									default:
										break;
								}
								handleSoftKey(0);
							}
							keysPressed = savedKeys;
							break;
						}
					case 11:
						switch (subMode) {
							case 0:
								if (updateScrollText(false)) {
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
							int timer;
							if ((timer = Actor.getTimer()) >= 500) {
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
									fillBuffer(0);
									showScreen(returnScreen);
									break;
								case 1:
									// 0x380 covers flags 0x80, 0x100 and 0x200. The bonus menu
									// opens only if not all three are set, the level is
									// bonus-eligible, and progress 5 is at least 80.
									if (bonusEligible && getProgress(5) >= 80 && (Actor.flags & 0x380) != 896) {
										drawResults(backGraphics, true);
										boolean animate = true;
										int menuToOpen = 11;
										openMenu(11, animate, -1);
										break;
									}
									fillBuffer(0);
									showScreen(returnScreen);
									break;
								case 2:
									fillBuffer(0);
									showScreen(13);
									break;
								default:
									break;
							}
						}
						break;
					case 16:
						updateCredits();
						break;
					case 17:
						{
							boolean confirmed;
							if (confirmed = isConfirmed()) {
								finishTips();
							}
							break;
						}
					case 19:
						{
							int result = 0;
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
							boolean handled;
							if (handled = DeviceInfo.handleKey(key)) {
								enterMainMenu();
								setNextState(5, 1);
							}
							break;
						}
					case 20:
						{
							boolean confirmed;
							if (confirmed = isConfirmed()) {
								exitToMainMenu(true);
								returnedToMenu = true;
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
							Graphics view = frame;
							clearScreen(frame);
							fillBuffer(16777215);
							break;
						}
					case 1:
						{
							Graphics view = frame;
							if (subMode == 3) {
								drawBackBuffer(view);
								dirtyRectCount = 0;
							} else if (subMode == 5) {
								drawBackBuffer(view);
							} else {
								clearScreen(view);
							}
							if (subMode == 3) {
								drawLoadingBackground(view);
								animations[0].draw(view);
								Sprite2 animation;
								int[] bounds;
								int left = (bounds = (animation = animations[0]).getBounds())[0];
								int top = bounds[1];
								int width = bounds[2] - bounds[0];
								int height = bounds[3] - bounds[1];
								int rectWidth = width;
								int rectY = top;
								int rectX = left;
								boolean visible = rectsIntersect(left, rectY, rectWidth, height, 0, 0, 240, 268);
								// remember the on-screen part of the animation as a dirty rectangle
								if (dirtyRectCount < 20 && visible) {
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
										dirtyRects[dirtyRectCount] = rectX & 0xffffL | (long) (rectY & 0xffff) << 16
												| (long) (rectWidth & 0xffff) << 32 | (long) (height & 0xffff) << 48;
										dirtyRectCount++;
									}
								}
							}
							break;
						}
					case 2:
						{
							Graphics view = frame;
							drawBackBuffer(frame);
							if (introPlaying) {
								drawIntro(view);
								break;
							}
							if (showPressKey) {
								if (getTextFlags(16, 2) != 0) {
									drawLogo(view);
								}
								if (frameCounter % 4 < 2) {
									drawTextItem(view, 16, 4, 1, 3);
								}
							}
							break;
						}
					case 3:
						{
							Graphics view = frame;
							if (gameState == 3 && subMode != 1) {
								break;
							}
							drawBackBuffer(view);
							if (frameCounter % 4 < 2) {
								drawTextItem(view, 9, 1, 1, 1);
							}
							drawTextItem(view, 9, 2, 4, 3);
							break;
						}
					case 4:
						{
							int drawMode = 1;
							Graphics view = frame;
							switch (menuPhase) {
								case 0:
									drawMenuBackground(view, true);
									drawBackBuffer(view);
									break;
								case 1:
								case 2:
									drawMenu(view, true);
									break;
								case 3:
									drawMenuBackground(view, true);
									drawMenu(view, true);
									drawBackBuffer(view);
									break;
								default:
									break;
							}
							if (menuId == 8) {
								drawEquipment(frame);
							}
							break;
						}
					case 5:
					case 6:
						drawBackBuffer(frame);
						break;
					case 7:
						{
							Graphics view = frame;
							int bottomMargin = 0;
							int dialogChar;
							// Dialog characters 171 and 178 reserve space at the bottom. The space
							// is padding plus 18 px, one more than a module's height, and the
							// height of frame 0 of sprite 4.
							if (subMode == 1 && ((dialogChar = dialogData[dialogPos] & 0xff) == 171 || dialogChar == 178)) {
								int[] rect;
								bottomMargin = dialogPadding + 18 + (1 + getModuleHeight(getFrameModule(sprites[17], 2, 0)))
										+ ((rect = getFrameRect(sprites[4], 0))[3] - rect[1]);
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
							view.setClip(0, letterboxHeight + topOffset, 240, 268 - letterboxHeight - bottomMargin - topOffset);
							if (subMode == 4 || viewMode == 2) {
								Graphics overlayView = view;
								int drawn;
								if (subMode != 4 && overlayParams[9] != 1) {
									drawn = 0;
								} else {
									if (overlayParams[11] == 0) {
										drawOverlayBottom(overlayView);
									} else {
										drawOverlayTop(overlayView);
									}
									drawn = 1;
								}
								int overlayDrawn = drawn;
								if (drawn != 0) {
									if (overlayParams[11] == 0) {
										int screenBottom;
										int overlayHeight;
										// With the overlay at the bottom, the clip is shortened by
										// the visible part of the overlay when that exceeds the
										// bottom margin.
										if ((overlayHeight = (screenBottom = (cameraY >> 14) + 268) - overlayParams[1]) > bottomMargin) {
											view.setClip(0, letterboxHeight + topOffset, 240, 268 - letterboxHeight - overlayHeight - topOffset);
										}
									} else {
										int overlayBottom;
										if ((overlayBottom = overlayParams[1] - (cameraY >> 14) + overlayParams[2]) > letterboxHeight + topOffset) {
											view.setClip(0, overlayBottom, 240, 268 - overlayBottom - bottomMargin);
										}
									}
								}
							}
							byte scrollFactorX = mapParams[6];
							byte scrollFactorY = mapParams[7];
							// Camera coordinates carry 14 fractional bits, and the map scrolls at
							// a percentage of the camera. A camera at pixel 1000 with a factor of
							// 50 draws the map from x 500.
							int mapX = (cameraX >> 14) * scrollFactorX / 100;
							int mapY = (cameraY >> 14) * scrollFactorY / 100;
							int savedLayerCount = layerCount;
							// With parallax on, drawMap draws only the first layer. Layer 1 is
							// then drawn separately at the full camera position, and layerCount is
							// restored in between.
							if (layerCount > 1 && (scrollFactorX != 100 || scrollFactorY != 100)) {
								layerCount = 1;
							}
							drawMap(view, mapX, mapY, 0, 0);
							layerCount = savedLayerCount;
							if (savedLayerCount > 1 && (scrollFactorX != 100 || scrollFactorY != 100)) {
								int layerOffset = viewMode == 2 ? 100 : 0;
								sprites[layerSprites[1] & 0xff].setPalette(mapParams[2] & 0xff);
								resetLayerState();
								drawLayer(view, mapLayers[1], sprites[layerSprites[1] & 0xff], layerOffset, cameraX >> 14, cameraY >> 14, 0, 0, 240, 268);
							}
							if (subMode == 4) {
								resetLayerState();
								Graphics layerView = view;
								if (overlayMode == 0) {
									int foreground = getForegroundLayer();
									resetLayerState();
									drawLayers(layerView, mapLayers, sprites, foreground, cameraX >> 14, cameraY >> 14, 0, 0, 240, 268);
								}
							}
							view.setClip(0, letterboxHeight + topOffset, 240, 268 - letterboxHeight - bottomMargin - topOffset);
							drawActors(view);
							// The clip is saved, opened to the full screen for soft keys and
							// dialog text, then restored for the debug info.
							int clipX = view.getClipX();
							int clipY = view.getClipY();
							int clipWidth = view.getClipWidth();
							int clipHeight = view.getClipHeight();
							view.setClip(0, 0, 240, 268);
							if (gameState == 7) {
								drawSoftKeys(view, 2, 4);
								if (letterboxHeight >= 58 && subMode == 1 && showDialogBox) {
									int fontIndex = 4;
									int textId = 15;
									Graphics textView = view;
									int palette = fonts[0].getPalette();
									fonts[0].setPalette(0);
									drawTextLine(textView, fonts, null, 6, 15, 0, 238, 266, 40);
									fonts[0].setPalette(palette);
								}
								if (subMode == 0 && (Actor.playerState == 0 || Actor.playerState == 3) && Actor.targetIndex != -1
										&& animations[11].isDone()) {
									drawSoftKeys(view, 3, 8);
								}
							}
							view.setClip(clipX, clipY, clipWidth, clipHeight);
							if (optionFlags[1] == 2) {
								drawDebugInfo(view);
							}
							break;
						}
					case 10:
						{
							Graphics view = frame;
							drawBackBuffer(frame);
							if (needsRedraw) {
								needsRedraw = false;
							}
							switch (subMode) {
								case 0:
									{
										Graphics pageView = view;
										drawMenuFrame(view, 11, false, -1, helpPage);
										drawMenuFrame(pageView, 11, false, -1, -1);
										drawTextItem(pageView, 11, 5, 2, 0);
										int textId = 21 + helpPage;
										int line = scrollLine;
										int pageText = textId;
										int textColumn = 2;
										int textRow = 7;
										int screenIndex = 11;
										Graphics textView = pageView;
										pageFinished = drawScrollingText(pageView, 11, 7, null, 0, 2, pageText, 0, 0, -1, line);
										drawTextItem(pageView, 11, 6, 2, 2 + helpPage);
										setTextParam(0, helpPage + 1);
										setTextParam(1, helpPageCount + 1);
										drawTextItem(pageView, 11, 8, 2, 1);
										drawSoftKeys(view, 1, 4);
										break;
									}
								case 1:
									drawHelp(view);
									break;
								case 2:
									{
										Graphics statsView = view;
										drawMenuFrame(view, 13, false, -1, -1);
										if ((Actor.flags & 0x100) != 0) {
											drawMenuFrame(statsView, 13, false, -1, 0);
										}
										if ((Actor.flags & 0x80) != 0 && currentLevel != 0) {
											drawMenuFrame(statsView, 13, false, -1, 1);
										}
										if ((Actor.flags & 0x200) != 0) {
											drawMenuFrame(statsView, 13, false, -1, 2);
										}
										drawTextItem(statsView, 13, 1, 0, 79);
										setTextParam(0, lives);
										setTextParam(1, 5);
										drawTextItem(statsView, 13, 10, 0, 80);
										setTextParam(0, health);
										setTextParam(1, 15);
										drawTextItem(statsView, 13, 11, 0, 81);
										setTextParam(0, energy);
										setTextParam(1, 15);
										drawTextItem(statsView, 13, 12, 0, 82);
										if ((Actor.flags & 0x100) != 0) {
											drawTextItem(statsView, 13, 13, 0, 83);
										}
										if ((Actor.flags & 0x80) != 0 && currentLevel != 0) {
											drawTextItem(statsView, 13, 14, 0, 84);
										}
										if ((Actor.flags & 0x200) != 0) {
											drawTextItem(statsView, 13, 15, 0, 85);
										}
										break;
									}
								default:
									break;
							}
							drawSoftKeys(view, 0, 8);
							break;
						}
					case 11:
						{
							Graphics view = frame;
							if (needsRedraw) {
								drawBackBuffer(view);
								switch (subMode) {
									case 0:
										drawHelp(view);
										break;
									default:
										break;
								}
								needsRedraw = false;
							}
							break;
						}
					case 12:
						drawEquipment(frame);
						break;
					case 13:
						{
							Graphics view = frame;
							drawBackBuffer(frame);
							break;
						}
					case 15:
						drawResults(frame, false);
						break;
					case 16:
						{
							Graphics view = frame;
							drawBackBuffer(frame);
							switch (subMode) {
								case 1:
									if (frameCounter % 4 < 2) {
										drawTextItem(view, 16, 4, 1, 3);
									}
									break;
								default:
									break;
							}
							break;
						}
					case 17:
						{
							Graphics view = frame;
							drawBackBuffer(frame);
							drawTip(view);
							break;
						}
					case 19:
						DeviceInfo.paint(frame);
						break;
					case 20:
						{
							Graphics view = frame;
							drawBackBuffer(frame);
							drawTip(view);
							break;
						}
					default:
						break;
				}
				endFrame();
			} catch (Exception e) {
				errorCode = -1;
			}
			displayReady = false;
			return;
		}
	}

	/**
	 * Looks the key code up in byteMapA first, then byteMapB. A code in neither yields bit 0,
	 * which the per-frame key copy ignores.
	 */
	private static byte keyCodeToBit(int keyCode) {
		Integer key = new Integer(keyCode);
		Integer bit;

		if ((bit = (Integer) byteMapA.get(key)) != null) {
			return bit.byteValue();
		} else if ((bit = (Integer) byteMapB.get(key)) != null) {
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
	static String getString(int aIndex) {

		if (aIndex >= imageData.length) {
			return "";
		}
		try {
			return new String(imageData[aIndex], "UTF-8");
		} catch (Exception e) {
		}
		return "";
	}

	// Range decoder for compressed data: byte input, bit decoding and bit trees
	private static int readByte() {
		// Past the end of the buffer the decoder is fed 0xFF instead of failing, so truncated
		// input decodes to wrong values without throwing.
		return (size) == bufferLen ? 0xFF : (bufferBytes[size++] & 0xFF);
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
}
