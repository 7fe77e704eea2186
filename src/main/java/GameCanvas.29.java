import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	private static void markLayerCells(boolean used[], Sprite sprite, int row, int tag)
	{
		if(sprite == null || used.length < sprite.count)
		{
			return;
		}
		int count = (sprite.rowStart[row]&0xffff) + (sprite.rowLength[row]&0xff);
		for(int i1 = sprite.rowStart[row]&0xffff; i1 < count; i1++)
		{
			// The top two flag bits become bits 8-9 of the cell number, so index 5 with flag 0x40
			// marks cell 261.
			markUsedTiles(used, sprite, (sprite.cellIndex[i1]&0xff) | (sprite.cellFlags[i1]&0xc0) << 2, tag);
		}

	}

	static void seekItemAt(Sprite2 sprite2, int i)
	{
		// Weights are in units of 76; weights 3, 3 with i = 300 give k = 3 and select index 1.
		int k = i / 76;
		int itemCount = sprite2.sprite.itemCount(sprite2.itemIndex);

		int totalWeight = 0;

		for (int i2 = 0; i2 < itemCount; i2++) {
			totalWeight += sprite2.sprite.itemWeight(sprite2.itemIndex, i2);
			if (totalWeight > k) {
				sprite2.selectedIndex = i2;
				return;
			}
		}

		// Если не нашли в цикле, выбираем последний
		sprite2.selectedIndex = itemCount - 1;
	}

	static void selectItemAt(Sprite2 sprite2, int i)
	{
		sprite2.selectedIndex = indexAtPercent(sprite2.sprite, sprite2.itemIndex, i);
	}

	static int indexAtPercent(Sprite sprite, int i, int j)
	{
		if(j == 0)
		{
			return 0;
		}
		if(j == 100)
		{
			// The 100% case uses the row length rather than the weight count.
			return (sprite.rowLength[i]&0xff) - 1;
		}

		int weightsLength = sprite.itemCount(i);
		if(weightsLength <= 1)
		{
			return 0;
		}

		// Общий вес
		int totalWeight = 0;
		for(int j1 = 0; j1 < weightsLength; j1++)
		{
			totalWeight += sprite.itemWeight(i, j1);
		}

		// Integer division rounds down; weights 1, 1, 2 at 50% give 2 of 4, and the first running
		// sum above 2 is at index 2.
		int weightToFind = j * totalWeight / 100;
		int accumulatedWeight = 0;

		// Поиск элемента, где накопленный вес превысит нужный
		for (int i1 = 0; i1 < weightsLength; i1++) {
			accumulatedWeight += sprite.itemWeight(i, i1);
			if (accumulatedWeight > weightToFind) {
				return i1;
			}
		}

		// Если не нашли, возвращаем последний
		return weightsLength - 1;
	}

	private static int getColorByte(int i, int j)
	{
		j <<= 3;
		return (i & 255 << j) >> j;
	}

	private static int setColorByte(int i, int j, int l)
	{
		// Out-of-range values are clamped, so 300 writes 255 into the chosen byte.
		if(j > 255)
		{
			j = 255;
		} else
		if(j < 0)
		{
			j = 0;
		}
		l <<= 3;
		return (i & ~(255 << l)) | j << l;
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
		// angle a reads the same entry as 360 - a.
		angle %= 360;
		if (angle < 0) angle += 360;
		return sinTable[angle <= 180 ? angle : 360 - angle];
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
			int param = y << 14;
			int temp = param / x;
			// Limits |y/x| to 100 (25 << 16 in 14-bit fixed point) for nearly vertical vectors.
			if(temp > 25 << 16)
			{
				temp = 25 << 16;
			} else
			if(temp < -(25 << 16))
			{
				temp = -(25 << 16);
			}
			int scaled = temp << 2;
			// Divides by the square root of 1 + tan², turning the 16-bit fixed-point tangent into
			// the sine of the angle.
			int tan = (int)(((long)scaled << 32) / integerSqrt((int)(65536L + ((long)scaled * scaled >> 16)), false) >> 16);
			boolean signBit = false;
			int absTan = tan;
			if(tan < 0)
			{
				signBit = true;
				absTan = -absTan;
			}
			// Computes asin(|s|) in 16-bit radians as π/2 minus acos(|s|), using the
			// sqrt-times-cubic acos approximation; 102943 is π/2 × 65536.
			int ang = (int)(102943L - (integerSqrt(65536 - absTan, false)
					* ((absTan * ((absTan * ((absTan * -1228L >> 16) + 4866L) >> 16) - 13900L) >> 16) + 102939L) >> 16));
			int deg;
			if(signBit)
			{
				// Dropping 2 bits moves from 16-bit to 14-bit fixed point, and 57 scales radians
				// to degrees.
				deg = (-ang >> 2) * 57;
			} else
			{
				deg = (ang >> 2) * 57;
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

	static int getOppositeFlag(int flag) {
		// Values outside the two pairs map to 0.
		int param7 = 0;
		if(flag == 258)
		{
			param7 = 0x4004;
		}else if(flag == 0x4004)
		{
			param7 = 258;
		}else if(flag == 1032)
		{
			param7 = 0x1010;
		}else if(flag == 0x1010)
		{
			param7 = 1032;
		}
		return param7;
	}

	static int flagToIndex(int flag) {
		int param8 = 0;
		if(flag == 0x4004)
		{
			param8 = 1;
		}else if(flag == 1032)
		{
			param8 = 2;
		}else if(flag == 0x1010)
		{
			param8 = 3;
		}
		return param8;
	}

	/**
	 * Returns the shared boundsRect array, so each call overwrites the previous result.
	 */
	static int[] buildEdgePoints(int x, int y, int w, int h, int param5) {
		switch(param5)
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
			Audio.stop();
			Audio.close();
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
		imageData = null;
		System.gc();
		midlet.notifyDestroyed();
	}

	private static int[] cache;
	private static boolean needsRedraw;
	private static boolean autoScroll;
	private static boolean exit;
	private static boolean confirmPending;
	private static boolean dialogOpen;
	private static int[] bottomPanelLayout;
	private static int[] cardSlots;
	private static int[] activeElementIndex;
	private static int[] colorBuffer;
	static int clipLeft;
	private static boolean idle;
	private static boolean running;
	private static int debugFlag;
	private static int comboCount;
	private static int cheatCode;
	static Actor[] dialogSprites;
	private static byte[][] maskRows;
	static boolean dirty;
	private static boolean[][] visitedFlags;
	private static byte lastByte;
	private static int[] boundsRect;
	private static short[] sinTable;
	static boolean paused;
	private static int loopState;
	private static long resumeTime;
	private static Display display;
	private static boolean exitRequested;
	private static MIDlet midlet;
	private static int frameDelayMs = 40;
	private long frameStamp;
	private static long nowMillis;
	private static Hashtable resourceTable;
	private static Random random;
	private static byte[][] imageData;
}
