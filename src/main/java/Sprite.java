import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero, an NPC, a monster or the town portal: one record of /x.spr
 */
public class Sprite {
    /** The two key directions of the diagonal key directions 5-8 */
    private static final int[][] DIAGONALS = {{1, 4}, {1, 2}, {3, 4}, {3, 2}};

    int id, kind, posX, posY, screenX, screenY, width, height, boxX, boxY, boxW, boxH;
    byte dir;
    int moveDir;
    int[] moveDirs;
    int speed, frame, frameCount, actionState;
    boolean active, walking, talkable;
    String scriptName, deathScript;
    int skillId, level, exp, gold, hp, maxHp, mp, maxMp, stamina, maxStamina, attack, defense, hitRate;
    int statPoints, skillPoints, strength, agility, vitality, energy;
    private Image[] frames;
    private int actionTime, flash, drawX, drawY;
    private boolean stepped, shown;

    /**
     * Reads record `type` of GameCanvas.spriteData and loads its frames
     */
    public Sprite(int type, int id) {
        this.id = id;
        String[] f = readRecord(type);
        width = GameCanvas.parseInt(f[1]);
        height = GameCanvas.parseInt(f[2]);
        frameCount = GameCanvas.parseInt(f[3]);
        boxX = GameCanvas.parseInt(f[4]);
        boxY = GameCanvas.parseInt(f[5]);
        boxW = GameCanvas.parseInt(f[6]);
        boxH = GameCanvas.parseInt(f[7]);
        speed = GameCanvas.parseInt(f[8]);
        hp = maxHp = GameCanvas.parseInt(f[9]);
        mp = maxMp = GameCanvas.parseInt(f[10]);
        stamina = maxStamina = GameCanvas.parseInt(f[11]);
        attack = GameCanvas.parseInt(f[12]);
        defense = GameCanvas.parseInt(f[13]);
        hitRate = GameCanvas.parseInt(f[14]);
        talkable = GameCanvas.parseInt(f[15]) == 1;
        walking = GameCanvas.parseInt(f[16]) == 1;
        scriptName = f[17];
        deathScript = f[18];
        level = GameCanvas.parseInt(f[19]);
        PakFile pak = GameCanvas.stagePak;
        if (pak.indexOf(f[0]) < 0) {
            pak = GameCanvas.commonPak;
        }
        frames = GameCanvas.loadCachedImages(pak, f[0], width, height);
        active = true;
        dir = 1;
        moveDir = 1;
    }

    /**
     * A copy that shares the frames
     */
    public Sprite(Sprite s) {
        id = s.id;
        kind = s.kind;
        posX = s.posX;
        posY = s.posY;
        screenX = s.screenX;
        screenY = s.screenY;
        width = s.width;
        height = s.height;
        boxX = s.boxX;
        boxY = s.boxY;
        boxW = s.boxW;
        boxH = s.boxH;
        dir = s.dir;
        moveDir = s.moveDir;
        moveDirs = s.moveDirs;
        speed = s.speed;
        frame = s.frame;
        frameCount = s.frameCount;
        actionState = s.actionState;
        actionTime = s.actionTime;
        active = s.active;
        walking = s.walking;
        talkable = s.talkable;
        scriptName = s.scriptName;
        deathScript = s.deathScript;
        skillId = s.skillId;
        level = s.level;
        exp = s.exp;
        gold = s.gold;
        hp = s.hp;
        maxHp = s.maxHp;
        mp = s.mp;
        maxMp = s.maxMp;
        stamina = s.stamina;
        maxStamina = s.maxStamina;
        attack = s.attack;
        defense = s.defense;
        hitRate = s.hitRate;
        statPoints = s.statPoints;
        skillPoints = s.skillPoints;
        strength = s.strength;
        agility = s.agility;
        vitality = s.vitality;
        energy = s.energy;
        frames = s.frames;
    }

    /**
     * The 20 fields of line `type`; an empty field is null
     */
    private static String[] readRecord(int type) {
        String[] fields = new String[20];
        byte[] data = GameCanvas.spriteData;
        StringBuffer field = new StringBuffer();
        int line = 0;
        int count = 0;
        for (int i = 0; i < data.length && line <= type; i++) {
            if (data[i] == '\n') {
                line++;
            } else if (line == type && data[i] != '\r') {
                if (data[i] != GameCanvas.spriteFlag) {
                    field.append((char) data[i]);
                } else if (count < fields.length) {
                    fields[count++] = field.length() > 0 ? field.toString() : null;
                    field.setLength(0);
                }
            }
        }
        return fields;
    }

    /**
     * Faces key direction d (1 up, 2 right, 3 down, 4 left); 5-8 also set moveDirs
     */
    public void setDir(int d) {
        if (d > 4) {
            moveDirs = DIAGONALS[d - 5];
            turn(d);
        } else {
            dir = (byte) X.canvas.reverseDir(d);
        }
    }

    /**
     * Sets the facing (1 down, 2 left, 3 up, 4 right); a diagonal 5-8 faces its side
     */
    public void turn(int d) {
        if (d > 4) {
            d = d % 2 == 1 ? 2 : 4;
        }
        dir = (byte) d;
    }

    private int stepX(int d) {
        return d == 2 ? speed : d == 4 ? -speed : 0;
    }

    /** The vertical step is halved on a diagonal, as in canMove and scrollMap */
    private int stepY(int d) {
        int step = moveDir > 4 ? speed / 2 : speed;
        return d == 3 ? step : d == 1 ? -step : 0;
    }

    /**
     * The map scrolled: moves on the map in key direction d, stays put on screen
     */
    public void animateStep(int d) {
        posX += stepX(d);
        posY += stepY(d);
        stepped = true;
    }

    /**
     * Moves on the map and on screen in key direction d unless that leaves the screen rectangle
     */
    public void moveWithin(int d, int x, int y, int w, int h) {
        int dx = stepX(d);
        int dy = stepY(d);
        int nx = screenX + dx;
        int ny = screenY + dy;
        if (dx < 0 && nx < x || dx > 0 && nx + width > x + w || dy < 0 && ny < y || dy > 0 && ny + height > y + h) {
            return;
        }
        screenX = nx;
        screenY = ny;
        animateStep(d);
    }

    /**
     * Back to the map origin, standing, no action
     */
    public void reset() {
        posX = 0;
        posY = 0;
        screenX = 0;
        screenY = 0;
        frame = 0;
        actionState = 0;
        actionTime = 0;
        flash = 0;
        stepped = false;
    }

    /**
     * Starts an action: 1 strike, 3 cast, for ms milliseconds
     */
    public void setAction(byte state, int ms) {
        actionState = state;
        actionTime = ms;
    }

    /**
     * One frame: walking frame, struck flash, action timer (the blow lands when it runs out)
     */
    public void update() {
        if (stepped) {
            stepped = false;
            if (++frame >= frameCount) {
                frame = 0;
            }
        } else if (kind == 1) {
            frame = 0;
        }
        if (flash > 0) {
            flash--;
        }
        if (actionState != 0) {
            actionTime -= GameCanvas.frameDelay;
            if (actionTime <= 0) {
                actionState = 0;
                X.canvas.onMonsterAttack(this);
            }
        }
    }

    /**
     * Struck: blinks for a few frames
     */
    public void strike() {
        flash = 4;
    }

    /**
     * Is the point inside the collision box?
     */
    public boolean contains(int x, int y) {
        return x >= posX + boxX && x <= posX + boxX + boxW && y >= posY + boxY && y <= posY + boxY + boxH;
    }

    /**
     * The current frame of the facing at pos + view; blinks while struck
     */
    public void draw(Graphics g, int viewX, int viewY) {
        drawX = posX + viewX;
        drawY = posY + viewY;
        shown = true;
        int index = (dir - 1) * frameCount + frame;
        if (flash % 2 == 0 && frames != null && index >= 0 && index < frames.length) {
            GameCanvas.drawImage(g, frames[index], drawX, drawY);
        }
    }

    /**
     * A monster's hp bar over the place draw() last put it
     */
    public void drawStatus(Graphics g) {
        if (shown && kind != 1 && attack > 0 && active && maxHp > 0) {
            g.setColor(GameCanvas.COLOR_BLACK);
            g.fillRect(drawX, drawY - 4, width, 3);
            g.setColor(GameCanvas.COLOR_RED);
            g.fillRect(drawX, drawY - 3, Math.max(hp, 0) * width / maxHp, 1);
        }
        shown = false;
    }
}
