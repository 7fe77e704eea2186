import javax.microedition.lcdui.Graphics;

/**
 * An animation player on a Sprite: the sheet, the current animation and frame, and a position in
 * 14-bit fixed point, optionally relative to a parent.
 */
final class Sprite2 {
    Sprite2(Sprite sprite, int x, int y, Sprite2 parent) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    int frameLimit;
    int loopCount;
    int direction;
    int anim;
    Sprite animSet;
    int frame;
    int state;
    static int tickCount;
    Sprite frameSet;
    int x;
    int y;
    Sprite timeStep;
    Sprite animation;
    static int updateMode;
    Sprite sprite;
    int valueIndex;
    int frameIndex;
    int counter;
    int groupIndex;
    int itemIndex;
    int selectedIndex;
    static int tickRemainder;
    void setAnimation(int a0) { }
    void update() { }
    void setPosition(int a0, int a1) { }
    boolean isFinished() { return false; }
    void startAnim(int a0, int a1) { }
    int[] getBounds() { return null; }
    void draw(Graphics a0) { }
    void setX(int a0) { }
    void setY(int a0) { }
    void setAnimation(int a0, int a1) { }
    void setFrame(int a0) { }
    boolean isVisible() { return false; }
    void setIndex(int a0) { }
    void playAnimation(int a0, int a1) { }
    int getFrameCount() { return 0; }
    void paint(Graphics a0) { }
    void setSprite(Sprite a0) { }
    void reset() { }
    static int toCellX(int a0) { return 0; }
    static int toCellY(int a0) { return 0; }
    Sprite spriteSet;
    void setPixelX(int a0) { }
    void setPixelY(int a0) { }
    static int cellX(int a0) { return 0; }
    static int cellY(int a0) { return 0; }
    boolean finished() { return false; }
    static int toPixelX(int a0) { return 0; }
    static int toPixelY(int a0) { return 0; }
    void refresh() { }
}
