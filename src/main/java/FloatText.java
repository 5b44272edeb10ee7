import javax.microedition.lcdui.Graphics;

/**
 * A short text (the experience a kill gave) that rises over the map for a few frames
 */
public class FloatText {
    static final int FRAMES = 10;
    static final int RISE = 2;
    boolean done;
    private String text;
    private Renderable view;
    private int x, y, ticks, viewX, viewY;

    /**
     * Starts at (x, y) in map pixels
     */
    public FloatText(byte type, Sprite sprite, Renderable view, int x, int y) {
        text = "+" + sprite.maxHp / 4;
        this.view = view;
        this.x = x;
        this.y = y;
    }

    /**
     * Rises one step and repaints the old and new place; ends after FRAMES frames
     */
    public void update() {
        y -= RISE;
        done = ++ticks >= FRAMES;
        int w = GameCanvas.font.stringWidth(text);
        view.repaintRegion(x + viewX - w / 2, y + viewY, w, GameCanvas.font.getHeight() + RISE);
    }

    public void draw(Graphics g, int viewX, int viewY) {
        if (!done) {
            this.viewX = viewX;
            this.viewY = viewY;
            g.setColor(GameCanvas.COLOR_YELLOW);
            g.drawString(text, x + viewX, y + viewY, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
