import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of text entries or a grid of icons, with a selection moved by the keys
 */
public class Menu {

    // Height of a text line and the inner margin of a text menu
    private static final int LINE = 17;
    private static final int PAD = 4;
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    static GameCanvas listener;
    // The menu that holds the keys
    private static Menu active;

    String[] items;
    Image[] icons;
    // Names of the icons: the selected one is shown under the grid unless iconOnly
    String[] labels;
    // Selected entry, -1 for none
    int selected;
    // Rows shown and the first entry shown
    int mode;
    int focus;
    // Icon cells: 16x16 icons with a pixel around
    int cellWidth = 18;
    int cellHeight = 18;
    int spacing;
    // 1 centres the text
    int align;
    int textColor = GameCanvas.COLOR_YELLOW;
    // Frame behind the menu
    boolean drawBackground = true;
    // Highlight of the selection; without it up and down scroll the text
    boolean showBorder = true;
    boolean iconOnly;
    // Moves wrap at the ends, or else are handed to the listener
    boolean wrapAround = true;
    // Set for help and waiting messages; GameCanvas routes their keys itself
    boolean modal;
    // Cells placed by setLayout
    boolean customLayout;

    private String[] titleLines = new String[0];
    private int x, y, width, height, cols;
    private int[] xs, ys, ws, hs;
    private boolean text;
    private boolean visible = true;
    private int ticks;

    /**
     * An icon grid; null icons are empty cells
     */
    public Menu(Image[] icons, int x, int y, int rows, int cols) {
        this.icons = icons;
        this.x = x;
        this.y = y;
        this.mode = rows;
        this.cols = cols;
        pack();
    }

    /**
     * A text list under an optional title, which is wrapped to the width
     */
    public Menu(String title, String[] items, int x, int y, int rows, int cols, int width) {
        this.items = items;
        this.text = true;
        this.x = x;
        this.y = y;
        this.mode = rows;
        this.cols = cols;
        this.width = width;
        if (title != null) {
            titleLines = GameCanvas.wrapText(title, width - 2 * PAD);
        }
        cellWidth = (width - 2 * PAD) / cols;
        cellHeight = LINE;
        pack();
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Gives this menu the keys, taking them from the others
     */
    public void activate() {
        active = this;
    }

    public boolean isActive() {
        return active == this;
    }

    /**
     * Moves the selection, or reports a select key or a move out of the grid to the listener
     */
    public void handleKey(int key) {
        if (GameCanvas.isSelectKey(key)) {
            listener.onMenuAction(this, 0, selected);
            return;
        }
        int dr = 0;
        int dc = 0;
        if (key == GameCanvas.KEY_UP || key == GameCanvas.KEY_2) {
            dr = -1;
        } else if (key == GameCanvas.KEY_DOWN || key == GameCanvas.KEY_8) {
            dr = 1;
        } else if (key == GameCanvas.KEY_LEFT || key == GameCanvas.KEY_4) {
            dc = -1;
        } else if (key == GameCanvas.KEY_RIGHT || key == GameCanvas.KEY_6) {
            dc = 1;
        } else {
            return;
        }
        int count = count();
        if (count == 0) {
            return;
        }
        if (!showBorder) {
            // Nothing to choose: up and down scroll the text
            if (dr < 0 && focus > 0) {
                focus -= cols;
            } else if (dr > 0 && focus + mode * cols < count) {
                focus += cols;
            }
            return;
        }
        int allRows = (count + cols - 1) / cols;
        int current = selected < 0 ? 0 : selected;
        int row = current / cols + dr;
        int col = current % cols + dc;
        if (row < 0 || row >= allRows || col < 0 || col >= cols || row * cols + col >= count) {
            if (!wrapAround) {
                // Only the menu that holds the keys hands them on
                if (active == this) {
                    listener.onMenuAction(this, key, selected);
                }
                return;
            }
            row = (row + allRows) % allRows;
            col = (col + cols) % cols;
        }
        selected = Math.min(row * cols + col, count - 1);
        if (selected < focus) {
            focus = selected - selected % cols;
        } else if (selected >= focus + mode * cols) {
            focus = (selected / cols - mode + 1) * cols;
        }
    }

    /**
     * Places the cells at rectangles relative to the menu
     */
    public void setLayout(int[] xs, int[] ys, int[] ws, int[] hs) {
        this.xs = xs;
        this.ys = ys;
        this.ws = ws;
        this.hs = hs;
        customLayout = true;
    }

    /**
     * Fits the size to the cells, or to the title and rows of text
     */
    public void pack() {
        if (text) {
            height = 2 * PAD + (titleLines.length + mode) * LINE;
        } else if (customLayout) {
            width = 0;
            height = 0;
            for (int i = 0; i < xs.length; i++) {
                width = Math.max(width, xs[i] + ws[i]);
                height = Math.max(height, ys[i] + hs[i]);
            }
        } else {
            width = cols * (cellWidth + spacing) - spacing;
            height = mode * (cellHeight + spacing) - spacing;
        }
    }

    public void center() {
        x = (GameCanvas.screenWidth - width) / 2;
        y = (GameCanvas.screenHeight - height) / 2;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Once a frame: makes the scroll marks blink
     */
    public void tick() {
        ticks++;
    }

    public void draw(Graphics g) {
        if (!visible) {
            return;
        }
        if (drawBackground) {
            // An icon grid's frame lies around its cells
            int margin = text ? 0 : PAD;
            GameCanvas.drawFrame(g, x - margin, y - margin, width + 2 * margin, height + 2 * margin);
        }
        int left = x;
        int top = y;
        if (text) {
            left += PAD;
            top += PAD;
            for (int i = 0; i < titleLines.length; i++) {
                drawText(g, titleLines[i], left, top, width - 2 * PAD);
                top += LINE;
            }
        }
        int count = count();
        int end = Math.min(count, focus + mode * cols);
        for (int i = focus; i < end; i++) {
            int cx = left + (i - focus) % cols * (cellWidth + spacing);
            int cy = top + (i - focus) / cols * (cellHeight + spacing);
            int cw = cellWidth;
            int ch = cellHeight;
            if (customLayout) {
                cx = x + xs[i];
                cy = y + ys[i];
                cw = ws[i];
                ch = hs[i];
            }
            if (i == selected && showBorder) {
                g.setColor(GameCanvas.COLOR_MID_GREY);
                g.fillRect(cx, cy, cw, ch);
                if (active == this) {
                    g.setColor(GameCanvas.COLOR_YELLOW);
                    g.drawRect(cx, cy, cw - 1, ch - 1);
                }
            }
            if (text) {
                drawText(g, items[i], cx, cy, cw);
            } else if (icons[i] != null) {
                g.drawImage(icons[i], cx + cw / 2, cy + ch / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (labels != null && !iconOnly && selected >= 0 && selected < labels.length) {
            String label = labels[selected];
            int labelX = x + (width - GameCanvas.stringWidth(label, g.getFont())) / 2;
            GameCanvas.drawOutlinedString(g, label, labelX, y + height + PAD + 2, 0, textColor);
        }
        if ((ticks & 4) == 0) {
            // Scroll marks by the first and last rows shown while entries are hidden above or below
            int markX = text ? x + width - PAD - 7 : x + width + 1;
            int bottom = top + mode * (cellHeight + spacing) - spacing;
            g.setColor(textColor);
            if (focus > 0) {
                g.fillTriangle(markX, top + 5, markX + 6, top + 5, markX + 3, top + 2);
            }
            if (end < count) {
                g.fillTriangle(markX, bottom - 5, markX + 6, bottom - 5, markX + 3, bottom - 2);
            }
        }
    }

    private int count() {
        if (text) {
            return items == null ? 0 : items.length;
        }
        return icons == null ? 0 : icons.length;
    }

    private void drawText(Graphics g, String s, int cx, int cy, int cw) {
        if (s == null) {
            return;
        }
        if (align == 1) {
            cx += (cw - GameCanvas.stringWidth(s, g.getFont())) / 2;
        }
        g.setColor(textColor);
        g.drawString(s, cx, cy + (LINE - g.getFont().getHeight()) / 2, TOP_LEFT);
    }
}
