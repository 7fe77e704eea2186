import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet or font loaded from a pack segment: modules, frames, animations, palettes, the
 * images built from them, and the glyph tables of a font.
 */
final class Sprite {
    Image[][] images;
    Object[] tiles;
    int frameCount;
    int[] frameStates;
    int frameSize;
    Object source;
    Object parent;
    Object cells;
    Object flags;
    Object posX;
    Object posY;
    Object clip;
    Object palettes;
    Object frameDurations;
    Object animTiles;
    Object imageData;
    Object frameOffsets;
    int[] frameFlags;
    int[] levelTable;
    static byte[] sharedData;
    int layerCount;
    int[] layerStates;
    Object[] maskA;
    Object[] maskB;
    Object data;
    static int[] charMap;
    int[] charIndex;
    int[] advances;
    int[] metrics;
    int[] baseline;
    int[] baselines;
    int[] charWidths;
    int[] spaceWidths;
    static int cursorY;
    int[] cellSizes;
    int cellCount;
    int[] cellFlags;
    Object[][] primaryCells;
    Object[][] secondaryCells;
    int[] frameSpan;
    short[] frameStart;
    int[] tileLow;
    int[] tileHigh;
    int[] rowStart;
    int[] rowLength;
    byte[] cellLow;
    int[] cellHigh;
    int rowCount;
    Object[][] altImages;
    int[][] remap;
    int[] cellValue;
    int[] cellInfo;
    int count;
    int[] cellIndex;
    static int[] colorTable;
    int[] paletteIds;
    void draw(Graphics a0, int a1, int a2, int a3, int a4) { }
    void setAnim(int a0) { }
    void setFrame(int a0) { }
    int getHeight() { return 0; }
    void drawFrame(Graphics a0, int a1, int a2, int a3, int a4) { }
    void setPalette(int a0) { }
    void drawAnimation(Graphics a0, int a1, int a2, int a3, int a4, int a5) { }
    byte[] sampleRect(int a0, int a1) { return null; }
    int getPalette() { return 0; }
    void select(int a0) { }
    static void resetCache() { }
    void free() { }
    void loadRow(int a0, byte[] a1) { }
    void update(int a0, int a1, int a2, int a3, int a4, int a5) { }
    void refresh() { }
    void draw(Graphics a0, int a1, int a2, int a3, int a4, int a5) { }
    byte[] getData(int a0, int a1) { return null; }
    void setFrame(int[] a0, int a1, int a2, int a3, int a4) { }
    void setScroll(int a0) { }
    void loadFrameData(int a0, byte[] a1) { }
    void configure(int a0, int a1, int a2, int a3, int a4, int a5) { }
    void selectLayer(int a0) { }
    void createImage(int a0, int a1, int a2) { }
    void setMode(int a0) { }
    void load(byte[] a0, int a1) { }
    void loadFrame(int a0, int a1, int a2, int a3, int a4, int a5) { }
    void finish() { }
    void setFrameAt(int a0, int a1, int a2, int a3) { }
    static void setGraphics(Graphics a0) { }
    void drawGlyph(int a0, int a1, int a2, int a3, int a4) { }
    void drawFrame(int a0, int a1, int a2, int a3) { }
    void setStyle(int a0) { }
    int lineHeight() { return 0; }
    void drawStaticCell(Graphics a0, int a1, int a2, int a3, int a4) { }
    void drawCell(Graphics a0, int a1, int a2, int a3, int a4, int a5) { }
    int frameCountOf(int a0) { return 0; }
    void loadFrame(int a0, int a1, int a2) { }
    void drawFrame(Graphics a0, int a1, int a2, int a3, int a4, int a5) { }
    int getValue(int a0, int a1) { return 0; }
    void fillFrameRect(int a0, int a1, int a2, boolean a3, int[] a4) { }
    void fillRegion(int[] a0, int a1, int a2, int a3, int a4) { }
    int itemCount(int a0) { return 0; }
    int itemWeight(int a0, int a1) { return 0; }
    int frameCount(int a0) { return 0; }
    void setVariant(int a0) { }
    void dispose() { }
    void setTransform(int a0) { }
    int frameCountAt(int a0) { return 0; }
    void fillRect(int[] a0, int a1, int a2, int a3, int a4, int a5) { }
    void fillRectAt(int[] a0, int a1, int a2, int a3, int a4) { }
    int getValueAt(int a0) { return 0; }
    byte[][] animations;
}
