import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	static long frameTime;
	private static boolean paused2;
	private static boolean dirty2;
	private static int cursorX;
	private static int contentHeight;
	private static int[] levelFlags;
	private static short[][] decorLayers[];
	private static byte[] byteTable;
	static Actor[] bulletSprites;
	static byte[] difficultyData;
	static int[] bonusTable;
	private static int angleRate;
	private static int barLeft;
	private static int barTop;
	private static int barWidth2;
	private static int barHeight2;
	private static int barBufferSize;
	private static int barFill;
	static byte[] scriptBytes;
	private static int[] actionOffsets;
	private static byte[] actionCounts;
	private static long[] timers;
	private static int actionStackTop;
	static int scriptPos;
	private static int actionIndex;
	private static int actionRemaining;
	private static int lastFlagIndex;
	private static boolean autoMode;
	private static int afterScript;
	private static short[] flagIndices;
	private static byte[] flagValues;
	private static byte lastByte;

	// Blurs the bar region horizontally and vertically into the glow buffer,
	// then adds the scaled glow back onto the source pixels and draws them.
	private static void drawGlow(Graphics graphics) {
		if (barFill >= 2) {
			return;
		}
		angleRate += (int) frameTime;
		int tintRate = computeBobOffset(2, 4, 112);
		int decayRate = computeBobOffset(1, 4, 64);
		int fadeRate = computeBobOffset(1, 16, 72);
		int left = barLeft;
		int top = barTop;
		int width = barWidth2;
		int height = barHeight2;
		int fade = fadeRate;
		int decay = decayRate;
		int tint = tintRate;
		int drawHeight = height;
		int drawWidth = width;
		int drawY = top;
		int drawX = left;
		Graphics surface = graphics;
		try {
			int[] bonus = bonusTable;
			// One array holds three regions: the glow at 0, the source at barBufferSize and the
			// composited output at twice barBufferSize, which is what drawRGB reads.
			int offset = barBufferSize << 1;
			int fadeCopy = fade;
			int decayCopy = decay;
			int tintCopy = tint;
			int offset2 = offset;
			int[] pixels = bonus;
			int rbAcc = 0;
			int gAcc = 0;
			int spare1 = 0;
			int spare2 = 0;
			if (barWidth2 * barHeight2 > bonusTable.length) {
				System.out.println("glow buffer too small");
			} else {
				for (int row = 0; row < barHeight2; row++) {
					int rowStart;
					int pixelBase = (rowStart = row * barWidth2) + barBufferSize;
					// Running right to left and then left to right makes the smear spread evenly
					// both ways instead of trailing to one side.
					for (int col = barWidth2 - 1; col >= 0; col--) {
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
						bonusTable[rowStart + col] = rbAcc | gAcc;
					}
					for (int col = 0; col < barWidth2; col++) {
						int pixel;
						int rb = (pixel = bonusTable[rowStart + col]) & 0xff00ff;
						int gr = pixel & 0xff00;
						rbAcc = rb + ((rbAcc - rb) * tintCopy >> 7) & 0xff00ff;
						gAcc = gr + ((gAcc - gr) * tintCopy >> 7) & 0xff00;
						bonusTable[rowStart + col] = rbAcc | gAcc;
					}
				}
				for (int column = 0; column < barWidth2; column++) {
					int index = column;
					// The vertical pass first walks bottom to top, then back down from the row
					// past the end, using decay in place of tint.
					for (int step = barHeight2 - 1; step >= 0; step--) {
						int pixel;
						int rb = (pixel = bonusTable[index]) & 0xff00ff;
						int gr = pixel & 0xff00;
						rbAcc = rb + ((rbAcc - rb) * decayCopy >> 7) & 0xff00ff;
						gAcc = gr + ((gAcc - gr) * decayCopy >> 7) & 0xff00;
						bonusTable[index] = rbAcc | gAcc;
						index += barWidth2;
					}
					for (int step = 0; step < barHeight2; step++) {
						int pixel;
						int rb = (pixel = bonusTable[index]) & 0xff00ff;
						int gr = pixel & 0xff00;
						rbAcc = rb + ((rbAcc - rb) * decayCopy >> 7) & 0xff00ff;
						gAcc = gr + ((gAcc - gr) * decayCopy >> 7) & 0xff00;
						bonusTable[index] = rbAcc | gAcc;
						index -= barWidth2;
					}
				}
				// The glow weight grows with the square of fade; a fade of 32 gives 128, so the
				// glow is added at half strength.
				int scale = fadeCopy * fadeCopy >> 3;
				for (int row = 0; row < barHeight2; row++) {
					int rowStart;
					int srcBase = (rowStart = row * barWidth2) + barBufferSize;
					int dstBase = rowStart + offset2;
					for (int col = barWidth2 - 1; col >= 0; col--) {
						int glow = bonusTable[rowStart + col];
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
			surface.drawRGB(bonusTable, barBufferSize << 1, drawWidth, drawX, drawY, drawWidth, drawHeight, false);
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
		timers = new long[10];
		actionStackTop = -1;
		int flagCount;
		flagIndices = new short[flagCount = counts[5]];
		flagValues = new byte[flagCount];
		// Minus one marks a flag slot that no action has filled yet.
		for (int k = 0; k < flagCount; k++) {
			flagIndices[k] = -1;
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
		lastFlagIndex = -1;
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
								flagIndices[counts[5]] = (short) counts[0];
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
			timers[actionStackTop] = (long) scriptPos << 32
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
			scriptPos = (int) (timers[actionStackTop] >> 32);
			actionRemaining = (int) (timers[actionStackTop] >> 16 & 0xffffL);
			actionIndex = (int) (timers[actionStackTop] & 0xffffL);
			actionStackTop--;
		}
	}

	/**
	 * False when any step of the action has an op of 170 or more; an action with no steps gives
	 * true. Each step takes 2 bytes plus twice its length byte.
	 */
	static boolean canInteract(int index) {
		int pos = actionOffsets[index];
		int remaining = actionCounts[index];
		int op = scriptBytes[pos] & 0xff;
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

	private static boolean runAction(int index, boolean resetAuto) {
		if (resetAuto) {
			autoMode = false;
		}
		afterScript = 0;
		boolean result;
		return result = executeAction(index);
	}

	static void setActionWithFlag(int index, int after) {
		afterScript = after;
		autoMode = false;
		executeAction(index);
	}

	private static boolean executeAction(int index) {
		actionIndex = index;
		scriptPos = actionOffsets[index];
		actionRemaining = actionCounts[index];
		return runScript();
	}
}
