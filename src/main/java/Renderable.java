/**
 * Something that can repaint a part of the screen
 */
public interface Renderable {
    void repaintRegion(int x, int y, int width, int height);
}
