import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Part 3 of 33 of the GameCanvas class. This excerpt holds input handling, screen and state
// transitions, and the drawing helpers that run them. Members it uses but declares in other parts:
//   protected final void keyPressed(int keyCode)
//   protected final void keyReleased(int keyCode)
//   private static void initAmmo()
//   private static void resetFade()
//   private static int getActiveElementTag(int index)
//   static void playTrack(int track, int value)
//   private static void resetBackClip()
//   private static void resetScroll()
//   private static void resetGame()
//   private static void thawAll()
//   private static void clearKeyStates()
//   static int getElementY(int element, int index)
public final class GameCanvas extends Canvas implements Runnable {
	static int frameCounter2;
	static int longPressKeys;
	private static int selectionIndex;

	private static long lastKeyTime;
	private static int selectedSlot;
	private static boolean paused2;
	/** Pointer X position in screen coordinates. -1000 = no pointer. */
	public static int pointerX2;
	/** Pointer Y position in screen coordinates. -1000 = no pointer. */
	private static int pointerY;
	public static int lastKeyCode;
	private static boolean menuOpen;
	private static boolean running;
	private static boolean actionFlag;
	static int gameState;
	static int subMode;
	private static boolean dirty2;
	private static int frameCounter;

	static Sprite[] sprites;
	private static short[] attrTable;
	private static int historyPos;
	private static boolean loaded;
	private static int ammoCount2;
	private static int fadeStep2;
	private static int animStep;
	private static int barHeight;
	private static int lineHeight;
	private static int creditsY;

	private static int cheatCode;
	static Actor[] itemsC;
	static Actor[] walls;

	private static short[][][] mapLayers;
	private static byte[] configBytes;
	static int gameMode;
	private static Actor[] actorList;
	private static Actor[] backdrops;
	static int cameraX4;
	static int cameraY2;
	static int scriptPos;
	static int dispDy;
	static int cameraX;
	static int bombCount;
	private static int cameraX3;
	private static boolean bossDefeated;
	static int bgOffset;
	private static Graphics canvasGraphics = null;
	private static Graphics screenGraphics2;
	private static int[] contentOffsets;
	private static int screenId;
	private static int boxHeight;
	private static int boxY;
	private static boolean boxVisible;
	private static int boxPhase;
	private static int layerCount;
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
		pointerX2 = x;
		pointerY = y;
	}

	protected final void pointerReleased(int x, int y) {
		clearKeyStates();
		if (gameState == 4) {
			frameCounter2 = 0;
			longPressKeys = 0;
			// Rows sit 40 px apart from base. With base 100 and boxPhase 1, a tap hits for y from
			// 140 to 180 and x from 30 to 210. slots needs boxPhase + 1 entries or more.
			int[] slots = new int[getActiveElementTag(boxY) + 1];
			int base = getElementY(boxY, contentOffsets[screenId]);
			for (int idx = 0; idx < slots.length; idx++) {
				slots[idx] = base + idx * 40;
			}
			if (x <= 210 && x >= 30 && slots[boxPhase + 1] >= y && y >= slots[boxPhase]) {
				menuOpen = false;
				running = false;
			} else {
				menuOpen = true;
				running = false;
				actionFlag = false;
				boxHeight = 1;
			}
			// The miss branch clears actionFlag, so this runs only after a hit while the flag was
			// already set.
			if (actionFlag && !menuOpen) {
				actionFlag = false;
				running = false;
				boxHeight = 3;
			}
		} else if (gameState == 19) {
			DeviceInfo.handleTap(pointerX2, pointerY);
		}

		// -1000 marks no pointer, and -256 marks no key, so the release is sent only once.
		pointerX2 = -1000;
		pointerY = -1000;
		keyReleased(lastKeyCode);
		lastKeyCode = -256;
		dirty2 = true;
	}

	private static void resetPointer() {
		pointerX2 = -1000;
		pointerY = -1000;
	}

	private void checkPointerFire() {
		// The strict bounds reject the -1000 sentinel. A tap inside 240×248 acts as KEY_NUM5 (53).
		if (pointerX2 > 0 && pointerX2 < 240 && pointerY > 0 && pointerY < 248) {
			keyPressed(53);
		}
	}

	private static void advanceHistory() {
		// Entries pack state in the low byte and sub-mode in the high byte; 0x0507 gives state 7,
		// sub-mode 5. This pops the entry and steps back, wrapping from 0 to 9.
		gameState = (byte) attrTable[historyPos] & 0xFF;
		subMode = (byte) (attrTable[historyPos] >>> 8) & 0xFF;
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
		attrTable[historyPos] = (short) (gameState | subMode << 8);
		gameState = newState;
		subMode = newSub;
		dirty2 = true;
		// State 7 keeps its frame count across sub-mode changes.
		if (newState != 7) {
			frameCounter = 0;
		}
	}

	static void updateScreenParam(int param) {
		setState(gameState, param);
	}

	private static void clearScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 268);
	}

	private static void drawMenuFrame() {
		drawGraphElement(canvasGraphics, 9, 0, 0, 0, true);
		drawGraphElement(canvasGraphics, 9, 3, 0, 0, true);
		sprites[15].draw(screenGraphics2, 0, 120, 134, 0);
		playTrack(5, 1);
	}

	private static void openMainMenu() {
		enterScreen(0, true, -1);
	}

	private static void startNewGame() {
		AudioChannels.stop();
		loaded = false;
		DeviceInfo.setText("", 0);
		setState(19, 0);
		// The fade resets only when the box first becomes visible.
		if (!boxVisible) {
			boxVisible = true;
			resetFade();
		}
	}

	static void setScreenMode(int mode) {
		int five = 5;
		setState(five, 0);
		gameMode = mode;
		if (mode == 2) {
			bossDefeated = false;
			gameMode = mode = 0;
			// Mode 2 resets the game but keeps cameraX3, then continues as mode 0.
			int savedCameraX3 = cameraX3;
			resetGame();
			cameraX3 = savedCameraX3;
		} else {
			if (mode != 4) {
				bossDefeated = true;
			}
		}
		if (mode == 1) {
			initAmmo();
		}
		AudioChannels.stop();
	}

	private static void drawScaled() {
		resetBackClip();
		resetScroll();
		byte scaleX = configBytes[6];
		byte scaleY = configBytes[7];
		// The camera is fixed-point with 14 fraction bits, scaled by a percentage: 163840 >> 14 =
		// 10, and at 50 % that gives 5.
		int offsetX = (cameraX4 >> 14) * scaleX / 100;
		int offsetY = (cameraY2 >> 14) * scaleY / 100;
		int savedLayers = layerCount;
		// A non-100 % scale draws only the first layer. The count is restored after drawing.
		if (layerCount > 1 && (scaleX != 100 || scaleY != 100)) {
			layerCount = 1;
		}
		drawScrolled(mapLayers, sprites, offsetX, offsetY);
		layerCount = savedLayers;
		thawAll();
	}

}
