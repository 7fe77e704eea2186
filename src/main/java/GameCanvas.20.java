import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	static int frameCounter;
	static int cameraY;
	private static boolean paused;
	private static int[] layerCache;
	private static boolean isLoaded;
	public static int lastKeyCode;
	private static boolean isBusy;
	static int currentPhase;
	private static int phase;
	static int cameraMode2;
	private static boolean paused2;
	static Sprite[] sprites;
	static Sprite2[] panels;
	private static boolean wasShown;
	private static int exitX;
	private static int doorState;
	private static int enemyCount;
	private static int effectCount;
	private static int gravity;
	private static int barIndex;
	private static int rowStride;
	private static int mapOffsetY;
	private static int lineHeight;
	private static int cameraX;
	private static int screenId;
	private static int ammoCount;
	private static byte[] fontBytes;
	private static short[] colorTable;
	private static byte[] byteTable;
	private static int actionState;
	static Actor[] coins;
	static Actor[] itemSprites;
	static Actor[] bullets2;
	static Actor[] walls;
	private static Actor[] decorations;
	private static Actor[] actorList;
	static Actor player;
	private static int[][] tileLayers;
	static int currentLevel;
	private static int lastLevel;
	private static int bufferPos;
	static byte[] difficultyData;
	private static byte[] highScores;
	private static Actor[] checkpointSprites;
	private static short[] blockRects;
	static Actor defaultUnit;
	private static Sprite2[][] animFrames;
	private static byte[][] pathXs;
	private static byte[][] columnRows;
	private static byte[][] multiLevelGrid;
	private static int[] saveTimes;
	static int secondarySkillCount;
	static int primarySkillCount;
	static int bonusSkillCount;
	private static int panelYBase;
	private static int panelYAlt;
	private static short[][] levelGrid;
	private static short[] flagIndices;
	private static byte[] flagValues;
	private static byte[] pageSlots;
	private static byte[] glyphTable;
	private static byte[] glyphWidths2;
	private static byte[] glyphHeights;
	private static byte[] glyphOffsets;
	private static int cameraX3;
	private static boolean bossDefeated;
	private static byte[] inputBuffer;
	private static byte[] outputBuffer;
	private static int bulletCount;
	private static byte[] bufferLimit;
	static boolean autoAim;
	static boolean dirty;
	private static int pointerX;
	private static int pointerState;
	private static int pointerTimer;
	static short[][][] frameOffsets;
	private static Image backBuffer;
	private static int labelTimer;
	private static boolean boxVisible;
	private static final byte[] fixedTable;
	private static boolean hintsOn;
	private static byte lastByte;

	private static void setLaneDirection(Actor tower, int minX, int outXIndex, int outYIndex, int flags) {
		int directionX;
		if (tower.sprite.x > minX) {
			directionX = -1;
		} else {
			directionX = 1;
		}
		if ((flags & 1) != 0) {
			directionX = -directionX;
		}
		// The direction points toward minX unless bit 0 of flags reverses it, stored as ±16384 (±1
		// in 14-bit fixed point).
		tower.attrs[outXIndex] = directionX << 14;
		tower.attrs[outYIndex] = 0;
	}

	private static void resetCounters() {
		secondarySkillCount = 0;
		primarySkillCount = 0;
		bonusSkillCount = 0;
		saveTimes = new int[30];
		for (int i = 0; i < saveTimes.length; i++) {
			saveTimes[i] = 0;
		}
	}

	static void unlockSkill(int n, int n2, int n3, int n4) {
		saveTimes[n] |= 1 << n2;
		if (n4 == 0) {
			primarySkillCount++;
		} else if (n4 == 1) {
			secondarySkillCount++;
		} else if (n4 == 2) {
			bonusSkillCount++;
		}
		updateSkillStats();
	}

	static boolean isSkillUnlocked(int slot, int bitOffset) {
		return (saveTimes[slot] & (1 << bitOffset)) != 0;
	}

	static void updateSkillStats() {
		panelYBase = primarySkillCount / 5;
		panelYAlt = secondarySkillCount / 5;
		int[] playerAttrs = player.attrs;
		int playerLevel = playerAttrs[4];
		// The addition binds tighter than the shift, so the whole sum is fixed-point. For example,
		// 12 primary skills give 2 * 50 = 100 plus the bonus, then << 14.
		playerAttrs[17] = panelYBase * 50 + statBonus(playerLevel, 3) << 14;
		playerAttrs[18] = panelYAlt * 50 + statBonus(playerLevel, 5) << 14;
	}

	private static void resetLevelGrid() {
		levelGrid = new short[5][6];
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 6; j++) {
				levelGrid[i][j] = (short) 0;
			}
		}
	}

	/**
	 * Each row holds three pairs: columns 0–1, 2–3 and 4–5, with i expected to be 0 or 1.
	 */
	private static short gridLow(int row, int i) {
		return levelGrid[row][i + 0];
	}

	private static short gridMid(int row, int i) {
		return levelGrid[row][i + 2];
	}

	private static short gridHigh(int row, int i) {
		return levelGrid[row][i + 4];
	}

	private static void setGridMid(int row, int i, short value) {
		levelGrid[row][i + 2] = value;
	}

	private static void setGridHigh(int row, int i, short value) {
		levelGrid[row][i + 4] = value;
	}

	private static int getUpgradeLevel(int type) {
		short level = (short) 0;
		if (type < 5) {
			// Upgrade level is column 1; applyBonus reads column 0.
			level = gridLow(type, 1);
			short upgraded = upgradedValue(type, 1);
			if (isUpgradeActive(type, 1)) {
				level = upgraded;
			}
		}
		return level;
	}

	static int applyBonus(int n, int n2) {
		short n3 = (short) 0;
		if (n < 5) {
			n3 = gridLow(n, 0);
			short upgraded = upgradedValue(n, 0);
			if (isUpgradeActive(n, 0)) {
				n3 = upgraded;
			}
		}
		if (n3 > 0) {
			// Each upgrade level adds 20%: at level 2, 100 becomes 100 * 14 / 10 = 140.
			n2 = (n2 * (10 + (n3 << 1))) / 10;
		}
		return n2;
	}

	static int applyRankBonus(int n) {
		int level = getUpgradeLevel(Actor.heroType);
		if (level > 0 && Actor.heroType == 3) {
			// Only hero type 3 benefits; at level 1, 50 becomes 50 + 100 / 10 = 60.
			n += (n * (level << 1)) / 10;
		}
		return n;
	}

	static int applyBaseBonus(int n) {
		int upgradeLevel = getUpgradeLevel(2);
		if (upgradeLevel > 0) {
			// When upgraded, the incoming value is replaced, not scaled: level 2 gives 10000 +
			// 4000 = 14000.
			n = 10000 + ((10000 * (upgradeLevel << 1)) / 10);
		}
		return n;
	}

	private static void clearPageSlots() {
		for (int i = 0; i < pageSlots.length; i++) {
			// -1 marks a slot as empty.
			pageSlots[i] = (byte) -1;
		}
	}

	private static void assignPageSlot(int value) {
		// Each level owns 64 slots, [64 * level, 64 * (level + 1)). The scan stops early if index
		// i is already stored, so repeats are not duplicated.
		int i2 = 64 * currentLevel;
		int i3 = 64 * (currentLevel + 1);
		for (int i = 0; i < flagIndices.length; i++) {
			if (flagIndices[i] == value) {
				for (int j = i2; j < pageSlots.length && j < i3 && pageSlots[j] != (byte) i; j++) {
					if (pageSlots[j] < 0) {
						// Slots hold the flag index as a byte, so indices past 127 would read back
						// negative, like an empty slot.
						pageSlots[j] = (byte) i;
						break;
					}
				}
				// Flags whose value is 1 are saved at once.
				if (flagValues[i] == 1) {
					saveProgress(false, false);
					initTopPanel();
				}
			}
		}
	}

	static boolean isSaveVersionOne() {
		if (cameraX3 == 1) {
			return true;
		}
		return false;
	}

	private static void loadRecords() {
		if (bossDefeated) {
			glyphTable = readRecord(1);
		}
		if (glyphTable == null) {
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
			saveItemSlots();
			return;
		}
		int off = 0;
		cameraX3 = glyphTable[off++] & 255;
		currentLevel = glyphTable[off++] & 255;
		hintsOn = (glyphTable[off++] & 255) == 1;
		bufferPos = glyphTable[off++] & 255;
		difficultyData[0] = glyphTable[off++];
		boxVisible = (glyphTable[off++] & 255) == 1;
		for (int i = 0; i < 20; i++) {
			highScores[i] = glyphTable[off++];
		}
	}

	private static void saveRecords() {
		if (glyphTable == null) {
			// 6 header bytes plus 20 high-score bytes use 26 of the 29.
			glyphTable = new byte[29];
		}
		int off = 0;
		glyphTable[off++] = (byte) cameraX3;
		glyphTable[off++] = (byte) currentLevel;
		glyphTable[off++] = (byte) (hintsOn ? 1 : 0);
		glyphTable[off++] = (byte) bufferPos;
		glyphTable[off++] = difficultyData[0];
		glyphTable[off++] = (byte) (boxVisible ? 1 : 0);
		for (int i = 0; i < 20; i++) {
			glyphTable[off++] = highScores[i];
		}
		if (bossDefeated) {
			writeRecord(1, glyphTable);
		}
	}

	private static void loadProfile() {
		if ((glyphTable = readRecord(1)) == null) {
			return;
		}
		// high scores follow the six header bytes
		int off = 6;
		for (int i = 0; i < 20; i++) {
			highScores[i] = glyphTable[off++];
		}
	}

	private static void saveProfile() {
		if (glyphTable == null) {
			return;
		}
		int off = 6;
		for (int i = 0; i < 20; i++) {
			glyphTable[off++] = highScores[i];
		}
		writeRecord(1, glyphTable);
	}

	private static void loadItemSlots() {
		if (bossDefeated) {
			glyphHeights = readRecord(4);
		}
		int off = 0;
		for (int i = 0; i < pageSlots.length; i++) {
			pageSlots[i] = glyphHeights[off++];
		}
	}

	private static void saveItemSlots() {
		if (glyphHeights == null) {
			glyphHeights = new byte[1280];
			clearPageSlots();
		}
		int off = 0;
		for (int i = 0; i < pageSlots.length; i++) {
			glyphHeights[off++] = pageSlots[i];
		}
		if (bossDefeated) {
			writeRecord(4, glyphHeights);
		}
	}

	private static void loadProgress(boolean z) {
		if (bossDefeated) {
			glyphWidths2 = readRecord(2);
		}
		int off = 0;
		currentLevel = glyphWidths2[off++] & 255;
		labelTimer = glyphWidths2[off++] & 255;
		cameraMode2 = glyphWidths2[off++] & 255;
		lastLevel = glyphWidths2[off++] & 255;
		phase = glyphWidths2[off++] & 255;
		Actor.heroType = (byte) glyphWidths2[off++];
		// When z is true, only the six header bytes are restored.
		if (!z) {
			// The three shorts sit at fixed offsets 6, 8 and 10, the same places saveProgress
			// writes them, and off is advanced by hand to match.
			player.sprite.setPixelX(readShort(glyphWidths2, 6));
			off += 2;
			player.sprite.setPixelY(readShort(glyphWidths2, 8));
			off += 2;
			int val = readShort(glyphWidths2, 10) << 14;
			off += 2;
			// Restored health never drops below half of attrs[19]; saveProgress applies the same
			// floor before writing.
			if (val < player.attrs[19] >> 1) {
				val = player.attrs[19] >> 1;
			}
			player.attrs[13] = val;
			for (int i = 0; i < inputBuffer.length; i++) {
				inputBuffer[i] = (byte) glyphWidths2[off++];
				// Bit j of byte i marks bullets2[i * 8 + j] as cleared; bits at or past
				// bulletCount are ignored.
				for (int j = 0; j < 8 && (i << 3) + j < bulletCount; j++) {
					if (((1 << j) & inputBuffer[i]) != 0) {
						bullets2[(i << 3) + j].attrs[14] = 5;
						bullets2[(i << 3) + j].attrs[15] = 2;
						Actor.markCleared(bullets2[(i << 3) + j]);
					}
				}
			}
			for (int i = 0; i < outputBuffer.length; i++) {
				outputBuffer[i] = (byte) glyphWidths2[off++];
			}
			int outputIndex = 0;
			for (int i = 0; i < walls.length; i++) {
				// One byte per wall of type 29, taken in walls order. Save and load must walk
				// walls in the same order.
				if (walls[i].type == 29) {
					walls[i].attrs[18] = outputBuffer[outputIndex++];
					walls[i].attrs[19] = walls[i].attrs[18];
				}
			}
			// Each of the 15 entries is one byte followed by a two-byte short, 45 bytes in all.
			for (int i = 0; i < 15; i++) {
				fontBytes[i] = (byte) glyphWidths2[off++];
				colorTable[i] = readShort(glyphWidths2, off);
				off += 2;
			}
			for (int i = 0; i < 11; i++) {
				byteTable[i] = (byte) glyphWidths2[off++];
			}
		}
	}

	static void saveProgress(boolean deleteFiles, boolean z2) {
		// A new 118-byte buffer also zeroes player.attrs[16] and the saved bit sets.
		if (deleteFiles || glyphWidths2 == null) {
			glyphWidths2 = new byte[118];
			player.attrs[16] = 0;
			clearInputBuffers();
		}
		glyphWidths2[0] = (byte) currentLevel;
		glyphWidths2[1] = (byte) labelTimer;
		glyphWidths2[2] = (byte) cameraMode2;
		glyphWidths2[3] = (byte) lastLevel;
		glyphWidths2[4] = (byte) currentPhase;
		glyphWidths2[5] = (byte) Actor.heroType;
		int off = writeShort(glyphWidths2, 6, (short) (player.sprite.x >> 14));
		off = writeShort(glyphWidths2, off, (short) (player.sprite.y >> 14));
		int val = player.attrs[13];
		if (val < player.attrs[19] >> 1) {
			val = player.attrs[19] >> 1;
		}
		off = writeShort(glyphWidths2, off, (short) (val >> 14));
		for (int i = 0; i < inputBuffer.length; i++) {
			for (int j = 0; j < 8 && (i << 3) + j < bulletCount; j++) {
				if (bullets2[(i << 3) + j].attrs[14] == 5 && bullets2[(i << 3) + j].attrs[15] == 2) {
					// Bits are only ORed in here, so a cleared entry stays set until
					// clearInputBuffers runs.
					inputBuffer[i] |= 1 << j;
				}
			}
			glyphWidths2[off++] = inputBuffer[i];
		}
		int outputIndex = 0;
		for (int i2 = 0; i2 < walls.length; i2++) {
			if (walls[i2].type == 29) {
				outputBuffer[outputIndex++] = (byte) walls[i2].attrs[19];
			}
		}
		for (int i3 = 0; i3 < outputBuffer.length; i3++) {
			glyphWidths2[off++] = outputBuffer[i3];
		}
		for (int i4 = 0; i4 < 15; i4++) {
			glyphWidths2[off++] = fontBytes[i4];
			off = writeShort(glyphWidths2, off, colorTable[i4]);
		}
		for (int i5 = 0; i5 < 11; i5++) {
			glyphWidths2[off++] = byteTable[i5];
		}
		// Nothing reaches the record store unless bossDefeated is set. Otherwise the buffers only
		// live in memory.
		if (bossDefeated) {
			writeRecord(2, glyphWidths2);
			// Marks that a progress record now exists; saveRecords stores this as byte 0 and
			// isSaveVersionOne tests it.
			cameraX3 = 1;
		}
		saveRecords();
		saveItemSlots();
		saveStats(deleteFiles);
	}

	private static void clearInputBuffers() {
		for (int i = 0; i < inputBuffer.length; i++) {
			inputBuffer[i] = (byte) 0;
		}
		for (int i2 = 0; i2 < outputBuffer.length; i2++) {
			outputBuffer[i2] = (byte) 0;
		}
	}

	private static void loadStats() {
		if (bossDefeated) {
			glyphOffsets = readRecord(5);
		}
		// A stats record shorter than 131 bytes, or none at all, is replaced with fresh defaults
		// by saveStats(true). The 131 bytes are 30 shorts (60), 5 bytes (65), points (67), 30 grid
		// shorts (127) and 2 player shorts (131).
		if (glyphOffsets != null && glyphOffsets.length >= 131) {
			int off = 0;
			for (int i = 0; i < saveTimes.length; i++) {
				// Only the low 16 bits of each saveTimes mask survive a save, so unlockSkill bit
				// offsets at or above 16 are lost on reload.
				saveTimes[i] = readShort(glyphOffsets, off);
				off += 2;
			}
			primarySkillCount = glyphOffsets[off++] & 255;
			secondarySkillCount = glyphOffsets[off++] & 255;
			bonusSkillCount = glyphOffsets[off++] & 255;
			Actor.heroType = glyphOffsets[off++];
			Actor.subType = glyphOffsets[off++];
			if (difficultyData[4] != 2) {
				Actor.points = readShort(glyphOffsets, off);
			} else {
				Actor.resetPoints();
			}
			if (difficultyData[6] == 2) {
				primarySkillCount = 15;
				secondarySkillCount = 15;
				Actor.unlock(8);
				Actor.unlock(7);
				Actor.unlock(9);
				Actor.refreshUnlocks();
			}
			// The points short is skipped even when difficultyData[4] == 2 discards it, so later
			// offsets stay aligned.
			off += 2;
			for (int i2 = 0; i2 < 5; i2++) {
				for (int j = 0; j < 6; j++) {
					levelGrid[i2][j] = readShort(glyphOffsets, off);
					off += 2;
				}
			}
			// Without a player, the last four bytes are left unread.
			if (player == null) {
				return;
			}
			player.attrs[16] = readShort(glyphOffsets, off) << 14;
			off += 2;
			if (difficultyData[5] != 2) {
				player.attrs[20] = readShort(glyphOffsets, off);
				return;
			}
			player.attrs[20] = 99;
		} else {
			saveStats(true);
		}
	}

	private static void saveStats(boolean deleteFiles) {
		if (deleteFiles || glyphOffsets == null) {
			glyphOffsets = new byte[131];
		}
		int off = 0;
		for (int i = 0; i < saveTimes.length; i++) {
			off = writeShort(glyphOffsets, off, (short) saveTimes[i]);
		}
		glyphOffsets[off++] = (byte) primarySkillCount;
		glyphOffsets[off++] = (byte) secondarySkillCount;
		glyphOffsets[off++] = (byte) bonusSkillCount;
		glyphOffsets[off++] = (byte) Actor.heroType;
		glyphOffsets[off++] = (byte) Actor.subType;
		off = writeShort(glyphOffsets, off, (short) Actor.points);
		for (int i2 = 0; i2 < 5; i2++) {
			for (int j = 0; j < 6; j++) {
				off = writeShort(glyphOffsets, off, levelGrid[i2][j]);
			}
		}
		if (player != null) {
			off = writeShort(glyphOffsets, off, (short) (player.attrs[16] >> 14));
			writeShort(glyphOffsets, off, (short) player.attrs[20]);
		}
		if (bossDefeated) {
			writeRecord(5, glyphOffsets);
		}
	}

	static boolean hasAmmo() {
		if (player.attrs[14] > 0) {
			return true;
		}
		return false;
	}

	private static void resetActionFlags() {
		autoAim = false;
		dirty = false;
	}

	private static int adjustForDevice(int n) {
		// Unlisted key states leave n unchanged.
		switch (Actor.keyState) {
			case 1032:
				return n + 2;
			case 4112:
				return n + 3;
			case 16388:
				return n + 1;
			default:
				return n;
		}
	}

	static void fireWeapon(Actor actor, int slot) {
		// Only slots 0 to 4 pass the mask. The actor needs more than 163840 (10 << 14) in
		// attrs[15].
		if ((0x1f & (1 << slot)) != 0 && !autoAim && !dirty && actor.attrs[15] > 163840) {
			actionState = 1;
			switch (slot) {
				case 0: {
					Actor.playAction(11, 0, actor);
					Sprite2 effect = panels[25];
					byte spriteIndex = bufferLimit[0];
					int frame = adjustForDevice(4);
					effect.setSprite(sprites[spriteIndex]);
					effect.x = actor.sprite.x;
					effect.y = actor.sprite.y;
					effect.setFrame(frame);
					shiftPointBack(effect, 0, true, null);
					break;
				}
				case 2:
					Actor.playAction(11, 0, actor);
					break;
				case 3:
					Actor.playAction(11, 0, actor);
					// -1 lets the first tick of action 3 fire its effect as soon as pointerState
					// exceeds 5.
					pointerTimer = -1;
					break;
				default:
					break;
			}
			// Saved here and written back into attrs[14] by clearLaneState.
			pointerX = actor.attrs[14];
			playSoundEffect(20);
		}
	}

	static int adjustOffset(int n, int n2, int n3) {
		switch (n2) {
			case 0:
			case 2:
				if (n3 == 0) {
					n += 118;
				} else if (n3 == 1) {
					n += 122;
				}
				break;
			case 3:
				if (n3 == 0) {
					n += 256;
				} else if (n3 == 1) {
					n += 260;
				}
				// For n2 == 3 the net shift is +110 or +114; any other n3 gives n - 146.
				n -= 146;
				break;
			default:
				break;
		}
		return n;
	}

	static void clearLaneState(Actor tower) {
		actionState = 0;
		tower.attrs[14] = pointerX;
	}

	static void runTowerAction(Actor tower, int type, int targetType) {
		switch (type) {
			case 0: {
				int direction = targetType;
				panels[25].reset();
				panels[25].x = player.sprite.x;
				panels[25].y = player.sprite.y;
				shiftPointBack(panels[25], 0, true, null);
				switch (direction) {
					case 0:
						if (panels[25].isFinished()) {
							panels[25].setFrame(adjustForDevice(8));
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
				pointerState = (tower.attrs[14] >> 14) / 3;
				// The effect repeats each time pointerState runs 6 or more ahead of the last
				// trigger.
				if (pointerTimer < pointerState - 6) {
					Actor.addEffect(tower, 6);
					pointerTimer = pointerState;
				}
				refreshView();
				break;
			default:
				break;
		}
		switch (targetType) {
			case 0:
				if (tower.sprite.isFinished()) {
					Actor.trigger(1, tower);
				}
				break;
			default:
				break;
		}
		if ((cameraY & 64) == 0 || player.attrs[14] == player.attrs[15]) {
			autoAim = true;
			actionState = 0;
			Actor.setAnimation(0, tower);
			if (type == 3) {
				int width = tower.attrs[14] >> 14;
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
				pointerState = width / divisor;
				Actor.setAnimation(18, tower);
			}
		}
		if (cameraMode2 == 2 && canMove(tower, Actor.moveOffsetX, Actor.moveOffsetY, Actor.moveWidth, Actor.moveHeight, Actor.moveTileType)) {
			clearLaneState(tower);
			Actor.setMode(tower, 0);
		}
	}
}
