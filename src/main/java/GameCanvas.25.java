import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// Audio channel and record store handling, menu actions, the data file reader and the segment decoder.
public final class GameCanvas extends Canvas implements Runnable {
	private static long frameTime;
	static long downTime;
	static int frameCount;
	private static boolean paused;
	private static boolean hidden;
	private static boolean interrupted;
	static int screenId;
	static int subScreen;
	static int menuScroll;
	private static boolean needsRepaint;
	static SpriteSheet[] sprites;
	static Animation[] animations;
	private static int pendingScreen;
	private static int previousScreen;
	private static boolean transitioning;
	private static boolean keysLocked;
	private static int gravity;
	private static int mapOffset;
	private static int fadeStep;
	private static int exitX;
	private static boolean dialogVisible;
	private static int dialogX;
	private static int dialogY;
	private static boolean popupVisible;
	private static int popupX;
	private static int popupY;
	private static boolean hintVisible;
	private static int hintX;
	private static int hintY;
	private static int gcCounter;
	static GameObject[] actors;
	static GameObject[] projectiles;
	static GameObject[] pickups;
	private static byte[] levelInfo;
	private static byte[] levelData;
	private static byte[] levelProgress;
	private static int pendingSounds;
	private static GameObject[] activeObjects;
	static int objectCount;
	private static short[] tileMap;
	private static int[][] tileLayers;
	static int tileCount;
	private static int[][] collisionMap;
	private static byte[] tileFlags;
	private static byte[][] mapRows;
	private static byte[] backgroundData;
	private static byte[] foregroundData;
	private static byte[] overlayData;
	private static byte[] scriptData;
	private static int scriptPos;
	static int levelIndex;
	private static int[] optionMenus;
	private static int[][] menuLabels;
	private static int currentMenu;
	private static int menuCursor;
	private static int menuAction;
	private static int randomPos;
	private static byte[] randomTable;
	private static int cursorRow;
	private static int[] menuStartItems;
	private static int scrollRow;
	private static int scrollOffset;
	private static int[] segmentOffsets;
	private static int segmentCount;
	private static int nextSegment;
	private static InputStream bufferReader;
	private static boolean compressed;
	private static boolean musicOn;
	private static boolean confirmNo;
	private static byte[] soundPriorities;
	private static byte[] soundStates;
	private static long[] lastProgressTime;
	private static long openAudioTime;
	private static boolean[][] visitedFlags;
	private static boolean[][] boldMask;
	private static byte[][] resourceRows;
	private static int audioState;
	private static boolean audioPrimed;
	private static int audioWaitMs;
	private static int audioFade;
	private static boolean vibrationOn;
	private static byte[][] mimeTypes;
	private static byte[] decoderInput;
	private static int decoderInputLength;
	private static long rangeSize;
	private static long rangeCode;
	private static byte[] decoderOutput;
	private static int decoderInputPos;
	private static short[] probabilities;

	private static void drawBottomBar(Graphics g, int x, int flags) {
		// Flag 4 draws the bar at the top; otherwise at y 240.
		if ((flags & 4) != 0) {
			sprites[17].drawFrame(g, x, 0, 268, 0);
			return;
		}
		sprites[17].drawFrame(g, x, 240, 268, 0);
	}

	private static void onMenuCommand(int command) {
		switch (command) {
			case 0: {
				if (currentMenu == 15) {
					try {
						if (AudioChannels.isPlaying(0)) {
							stopAudioChannel(1);
						}
					} catch (Exception exception) {
					}
				}
				clearKeyState();
				resetWithDelay(0);
				// randomPos walks down from 9 to 0 and wraps, so randomTable needs at least 10
				// entries.
				int randomValue = randomTable[randomPos] & 0xff;
				if (randomPos > 0) {
					randomPos--;
				} else {
					randomPos = 9;
				}
				switch (screenId) {
					case 4:
						if (subScreen == 0) {
							enterScreen(0, true, randomValue);
						} else {
							enterScreen(subScreen, false, randomValue);
						}
						cursorRow = 0;
						scrollRow = 0;
						scrollOffset = 0;
						// Returning to the first row puts the cursor on that row's first item.
						menuCursor = menuStartItems[cursorRow];
						needsRepaint = true;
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
					menuAction = 2;
				}
				break;
			}
			default:
				break;
		}
	}

	private static void resetLevelState() {
		// Only the first 20 progress bytes are cleared.
		for (int i = 0; i < 20; i++) {
			levelProgress[i] = 0;
		}
		menuScroll = 0;
		backgroundData = null;
		scriptData = null;
		resetObjects();
		resetEffects();
		releaseResources(true);
		scriptPos = 0;
		foregroundData = null;
		saveProgress();
		overlayData = null;
		resetCamera();
	}

	private static boolean toggleAudioOption() {
		// Items 3, 4 and 5 of menus 7 and 15 are the two audio toggles and vibration; label ids
		// 75/76 and 77/78 are the on/off pairs.
		if (currentMenu == 7 && menuCursor == 4 || currentMenu == 15 && menuCursor == 4) {
			musicOn = !musicOn;
			menuLabels[currentMenu][menuCursor] = 75 + (musicOn ? 0 : 1);
			if (musicOn) {
				playSound(11);
			} else {
				// Turning musicOn off silences the effect channels, and turning confirmNo off
				// silences channel 0.
				stopAudioChannel(0);
			}
			needsRepaint = true;
			return true;
		}
		if (currentMenu == 7 && menuCursor == 3 || currentMenu == 15 && menuCursor == 3) {
			confirmNo = !confirmNo;
			menuLabels[currentMenu][menuCursor] = 77 + (confirmNo ? 0 : 1);
			if (confirmNo) {
				if (currentMenu == 15) {
					startBGMusic(9, 1);
				} else {
					startBGMusic(5, 1);
				}
			} else {
				stopAudioChannel(1);
			}
			needsRepaint = true;
			return true;
		}
		return false;
	}

	private static boolean isVibrationItem() {
		if (currentMenu == 7 && menuCursor == 5 || currentMenu == 15 && menuCursor == 5) {
			return true;
		}
		return false;
	}

	private static void toggleVibration() {
		vibrationOn = !vibrationOn;
		menuLabels[currentMenu][menuCursor] = 18 + (vibrationOn ? 0 : 1);
		if (vibrationOn) {
			vibrateIfDue();
		} else if (vibrationOn) {
			Display.getDisplay(GloftSPAW.instance).vibrate(0);
		}
		saveProgress();
		needsRepaint = true;
	}

	private static boolean isOptionsMenu() {
		for (int i = 0; i < optionMenus.length; i++) {
			if (currentMenu == optionMenus[i]) {
				return true;
			}
		}
		return false;
	}

	static void openDataFile(String path) {
		closeDataFile();
		try {
			bufferReader = path.getClass().getResourceAsStream(path);
			// First byte is the compression flag, second the segment count, so at most 255
			// offsets.
			compressed = bufferReader.read() == 1;
			segmentOffsets = new int[segmentCount = bufferReader.read()];
			// offsets are stored as little-endian 32-bit values
			for (int i = 0; i < segmentCount; i++) {
				segmentOffsets[i] = bufferReader.read() & 0xff;
				segmentOffsets[i] |= (bufferReader.read() & 0xff) << 8;
				segmentOffsets[i] |= (bufferReader.read() & 0xff) << 16;
				segmentOffsets[i] |= (bufferReader.read() & 0xff) << 24;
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
					bufferReader.skip(skip);
				}
				data = new byte[size];
				bufferReader.read(data);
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
		if (bufferReader != null) {
			try {
				bufferReader.close();
				bufferReader = null;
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
		// 37 sound slots start at state -1, which playSound never plays.
		soundStates = new byte[37];
		for (int i = 0; i < 37; i++) {
			soundStates[i] = -1;
		}
		lastProgressTime = new long[3];
		for (int i = 0; i < 3; i++) {
			lastProgressTime[i] = -1L;
		}
		soundPriorities = new byte[37];
	}

	/**
	 * Argument 1 or 2 stops channel 0, which carries background music; any other value stops the
	 * effect channels 1 and 2.
	 */
	private static void stopAudioChannel(int channel) {
		if (channel == 1 || channel == 2) {
			AudioChannels.stop(0);
		} else {
			AudioChannels.stop(1);
			AudioChannels.stop(2);
		}
	}

	private static void stopAllAudio() {
		for (int i = 0; i < 3; i++) {
			AudioChannels.release(i);
		}
	}

	private static void pauseAudio() {
		if (musicOn) {
			AudioChannels.pause(1);
			AudioChannels.pause(2);
		}
		if (confirmNo) {
			AudioChannels.pause(0);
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
	 * Effects play on channel 1 or 2 only when musicOn is set and the sound's state is 0. A
	 * channel marked -1 is free; -2 marks one just started.
	 */
	static void playSound(int index) {
		if (musicOn && soundStates[index] == 0) {
			boolean busy = false;
			if (hasPlatformFlag(0)) {
				try {
					busy = AudioChannels.isPlaying(0);
				} catch (Exception exception) {
				}
			}
			if (!busy) {
				int priority = soundPriorities[index] & 0xFF;
				int channel = -1;
				try {
					if (lastProgressTime[1] == -1L) {
						channel = 1;
					} else if (!hasPlatformFlag(127) && lastProgressTime[2] == -1L) {
						channel = 2;
					} else {
						int sound1 = AudioChannels.getCurrentSound(1);
						int priority1 = soundPriorities[sound1] & 0xFF;
						int sound2 = AudioChannels.getCurrentSound(2);
						int priority2 = soundPriorities[sound2] & 0xFF;
						if (priority >= priority1 && priority1 >= priority2) {
							channel = 1;
						} else if (!hasPlatformFlag(127) && priority >= priority2) {
							channel = 2;
						}
						channel = -1;
					}
				} catch (Exception exception) {
				}
				// With platform flag 2, effects are skipped below 150000 bytes of free memory.
				if (hasPlatformFlag(2) && (int) Runtime.getRuntime().freeMemory() < 150000) {
					channel = -1;
				}
				if (channel >= 0) {
					lastProgressTime[channel] = -2L;
					AudioChannels.play(channel, index, 1, 100, priority);
				}
			}
		}
	}

	/**
	 * Background music always uses channel 0 and is gated by confirmNo, not musicOn.
	 */
	static void startBGMusic(int sound, int loops) {
		if (confirmNo) {
			if (hasPlatformFlag(2)) {
				if (!((int) Runtime.getRuntime().freeMemory() >= 150000)) {
					return;
				}
			}
			AudioChannels.play(0, sound, loops, 100, soundPriorities[sound] & 0xFF);
		}
	}

	private static void updateAudio() {
		if (hasPlatformFlag(107) && (confirmNo || musicOn) && (frameTime < 0L || frameTime - openAudioTime > 2000L)
				&& (int) Runtime.getRuntime().freeMemory() < 150000) {
			collectGarbage2();
			openAudioTime = frameTime;
		}
		int musicId;
		if (screenId == 7 && confirmNo && levelInfo != null && (!hasPlatformFlag(2) || !audioPrimed)
				&& (musicId = levelInfo[4] & 0xFF) >= 0) {
			try {
				int currentSound = AudioChannels.getCurrentSound(0);
				boolean playing = AudioChannels.isPlaying(0);
				int pending = pendingSounds;
				if (!playing && audioState != 0 && (audioState != 1 || currentSound != musicId)) {
					audioState = 0;
				}
				// audioState 5 and 6 wait for channel 0 to report playing, then move to 1 and 2.
				switch (audioState) {
					case 0: {
						if (audioPrimed && !isSlotReady(audioWaitMs, 45000)) {
							if (playing && currentSound == musicId) {
								audioState = 1;
							}
							break;
						}
						boolean enoughMemory = true;
						if (hasPlatformFlag(107) && (int) Runtime.getRuntime().freeMemory() < 150000) {
							enoughMemory = false;
						}
						if (!playing && enoughMemory && !audioPrimed) {
							audioState = 5;
							AudioChannels.play(0, musicId, 1, 100, soundPriorities[musicId] & 0xFF);
							audioPrimed = true;
						}
						if (pending > 0) {
							boolean memoryLeft = true;
							if (hasPlatformFlag(107) && (int) Runtime.getRuntime().freeMemory() < 150000) {
								memoryLeft = false;
							}
							if (!playing && memoryLeft && !audioPrimed) {
								audioState = 6;
								AudioChannels.play(0, musicId, 1, 100, soundPriorities[musicId] & 0xFF);
								audioPrimed = true;
							}
						}
						break;
					}
					case 1:
						if (audioState == 1 && !playing && currentSound == currentSound) {
							touchSlot(audioWaitMs);
							audioState = 0;
							nextRandom();
						}
						break;
					case 2:
						if (pending == 0) {
							audioState = 3;
							touchSlot(audioWaitMs);
						}
						break;
					case 3:
						if (pending == 0) {
							if (isSlotReady(audioWaitMs, 5000)) {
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
							drawSelection(musicId, 0, volume);
							break;
						}
						drawSelection(musicId, 0, 0);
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
				if (lastProgressTime[channel] == -2L) {
					if (!AudioChannels.isPlaying(channel)) {
						if (hasPlatformFlag(127)) {
							lastProgressTime[channel] = frameTime;
						} else {
							lastProgressTime[channel] = -1L;
						}
					}
				} else if (lastProgressTime[channel] >= 0L && frameTime - lastProgressTime[channel] > 500L) {
					lastProgressTime[channel] = -1L;
				}
			}
		} catch (Exception ex) {
		}
		if (screenId == 7 && confirmNo && levelInfo != null && !hasPlatformFlag(0)) {
			int levelMusic = levelInfo[4] & 0xFF;
			switch (audioState) {
				case 5:
					try {
						if (AudioChannels.isPlaying(0)) {
							drawSelection(levelMusic, 0, 0);
							audioState = 1;
						}
						return;
					} catch (Exception e) {
						return;
					}
				case 6:
					try {
						if (AudioChannels.isPlaying(0)) {
							drawSelection(levelMusic, 1, 0);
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

	private static void loadTileFlags(byte[] data) {
		visitedFlags = new boolean[4][16];
		boldMask = new boolean[4][16];
		resourceRows = new byte[4][16];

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
						visitedFlags[id][j] = (data[i++] & 0xFF) == 1;
					}
					break;
				case 1:
					for (j = 0; j < 16; ++j) {
						boldMask[id][j] = (data[i++] & 0xFF) == 1;
					}
					break;
				case 2:
					for (j = 0; j < 16; ++j) {
						resourceRows[id][j] = data[i++];
					}

			}
		}

		// Loading new tile flags restarts the level music state machine.
		audioState = 0;
		audioPrimed = false;
		audioWaitMs = allocSlot();
	}

	private static int scaleTileVolume(int row, int col, int percent) {
		// Example: stored value 200 at percent 50 gives 100.
		int value = resourceRows[row][col] & 0xFF;
		return value * percent / 100;
	}

}
