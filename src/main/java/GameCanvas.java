/*
 * Runs a tile-map role-playing game on a fixed 176×208 canvas. A thread started in the constructor
 * loops at frameDelay milliseconds per frame: it runs one line of a line-based script, updates the
 * hero, actors, floating texts and regeneration while in MODE_GAME, and repaints according to the
 * static state byte. Key presses are routed by the same state byte to movement, menus, and the
 * item, skill and shop screens, and menus report choices back through onMenuAction. Scripts read
 * from pak files drive maps, messages, spawns, stage changes and saves, and pass control to and
 * from the game through scriptState. Settings, character names, save slots and per-stage unlock
 * flags live in record stores, and paid actions go through SMS forms that commandAction answers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Serves as its own Runnable game loop, as the receiver of Menu selections (Menu.listener is set
 * to this) and as the LCDUI command listener. Game state lives in its fields, many of them static
 * so that static helpers such as getItemAttr, drawFrame and splitImage can reach them.
 */
public class GameCanvas extends Canvas implements Runnable, Renderable, CommandListener {

    static final String COLON = ":";
    /**
     * Shown by the main menu: row 1 displays helpTexts[0] and row 2 displays helpTexts[1], both
     * wrapped to screenWidth - 10 pixels.
     */
    static final String[] helpTexts = {
        "\n *键:切换魔法\n #键:打开物品箱\n 5键:攻击及确定\n 数字键:8方向行走\n 左软键:系统菜单\n 右软键:游戏菜单\n",
        "\n\n 版本号:1.0.0\n示例公司\n版权所有\n客服电话：\n000-00000000\n\n"
    };
    static final String goldLabel = "金币";
    // Main menu options
    static final String[] mainMenuItems = {
            "开始游戏",
            "游戏帮助",
            "关于游戏",
            "退出游戏"
    };
    static final String POINTS_LEFT_LABEL = "剩余点数:";
    /**
     * Always row 0 of the role list built by buildCharacterList; choosing that row opens the name
     * form instead of loading a save slot.
     */
    static final String newRoleLabel = "新建角色";
    // Sound on/off labels
    static final String[] onOffLabels = {
            "开",
            "关"
    };
    static final String selectRoleLabel = "选择角色";
    static final String priceLabel = "价格:";
    // Game menu tab labels
    static final String[] tabLabels = {
            "人物",
            "装备",
            "技能",
            "任务"
    };
    static final String currentTaskLabel = "当前任务:";
    // Attribute names
    static final String[] attrNames = {
            "力量",
            "敏捷",
            "活力",
            "能量"
    };
    // Buy mode labels
    static final String[] buyModes = {
            "短信购买",
            "金币购买"
    };
    // Status screen labels
    static final String[] statNames = {
            "等级",
            "经验",
            "下级",
            "生命",
            "魔法",
            "体力",
            "伤害",
            "防御",
            "命中率",
            "剩余点数"
    };
    // System menu items
    static final String[] gameMenuItems = {
            "保存并退出",
            "音效:",
            "返回游戏"
    };
    static final String savingText = "正在保存数据...";
    // Bag item action labels
    static final String[] useDropItems = {
            "使用",
            "丢弃"
    };
    // Equipment action labels
    static final String[] unequipDropItems = {
            "卸下",
            "丢弃"
    };
    // Shop buy action labels
    static final String[] buyCancelItems = {
            "买进",
            "取消"
    };
    // Shop sell action labels
    static final String[] sellCancelItems = {
            "卖出",
            "取消"
    };
    static final String skillPointsLabel = "技能点:";
    static final String enterNameLabel = "输入玩家名字:";
    static final String notEnoughMoney = "金钱不足！";
    static final String moneyLabel = "金钱:";
    static final String cannotHere = "这边不行";
    static final String bagFull = "物品箱已满";
    static final String notEnoughMagic = "魔法不足";
    static final String levelUpLabel = "升级至:";
    static final String gotMoneyLabel = "得到金钱:";
    static final String gotLabel = "得到:";
    static final String levelSuffix = "级";
    static final String levelNotReached = "等级未达到";
    // Upgrade status labels
    static final String[] upgradeStatus = {
            "可以升级",
            "最高级别",
            "暂时不能升级"
    };
    // Item attribute labels
    static final String[] itemAttrLabels = {
            "等级要求",
            "增加生命",
            "增加法力",
            "增加攻击",
            "增加防御",
            "增加命中率",
            "增加耐力"
    };
    // Skill info labels
    static final String[] skillInfoLabels = {
            "要求等级",
            "技能等级",
            "最高",
            "消耗法力",
            "攻击伤害",
            "回复生命",
            "回复魔法",
            "回复体力",
            "回复所有"
    };
    // Item attribute indices shown in the item detail
    static final int[] itemAttrIndices = {3, 4, 5, 6, 7, 8, 9};
    // Number of items in each item category
    static final int[] categorySizes = {7, 3, 3, 3, 6, 4, 6, 3};
    // Equipment slot layout
    static final int[] menuXs = {7, 23, 42, 7, 22, 40, 23};
    // Skill grid navigation order
    static final int[] slotOrder = {2, 0, 3, 5, 1, 4, 6, 7};
    /**
     * Together with menuXs, menuWidths and menuHeights, gives the rectangle of each of the seven
     * equipment slots; index i matches equipSlots[i] and slotCategories[i].
     */
    static final int[] menuYs = {18, 7, 16, 51, 31, 52, 85};
    static final int[] menuWidths = {13, 15, 14, 14, 17, 16, 15};
    static final int[] menuHeights = {13, 15, 14, 19, 19, 16, 15};
    // Skill grid layout
    static final int[] slotX = {24, 24, 73, 60, 60, 86, 86, 86};
    /**
     * Pixel position of each skill cell, where index i is skill id i; paint also uses these to
     * place lockedIcon over every skill whose level is 0 or below.
     */
    static final int[] slotY = {39, 64, 12, 39, 64, 39, 64, 89};
    /**
     * Item id shown in each cell of the gold shop (shopType 0); -1 leaves a cell empty, and
     * onMenuAction ignores a selection whose id is negative.
     */
    static final byte[] shopItemIds = {0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};
    // Item category held by each equipment slot
    static final byte[] slotCategories = {3, 1, 2, 4, 5, 6, 7};
    /**
     * Current screen mode: one of the MODE_ constants, or -1 once the quit entry is chosen. run,
     * paint and keyPressed all switch on it, and because it is static every path reads the same
     * value.
     */
    static byte state;
    /**
     * Mode to return to when a timed message ends: showMessage stores the current state here and
     * endTransition restores it.
     */
    byte resumeState;
    /**
     * Start-up mode: the run loop opens commonPak and then calls loadResources, which moves on to
     * MODE_TITLE.
     */
    static final byte MODE_LOADING = 100;
    static final byte MODE_TITLE = 101;
    static final byte MODE_HELP = 102;
    static final byte MODE_MENU = 104;
    /**
     * Set while a chosen role is being loaded. No branch of run or paint handles it, so nothing is
     * stepped or drawn in this mode.
     */
    static final byte MODE_NEXT = 99;
    static final byte MODE_GAME = 11;
    /**
     * In this mode any key lets the script run again and returns to play.
     */
    static final byte MODE_ITEMS_CHECK = 12;
    /**
     * Transition mode: paint draws moving stripes and run does no world update, but the script
     * still steps, and it stays in effect until nextStage sets MODE_GAME.
     */
    static final byte MODE_FADE = 13;
    static final byte MODE_MESSAGE = 14;
    static final byte MODE_GAME_MENU = 16;
    static final byte MODE_STATUS = 17;
    static final byte MODE_SYSTEM_MENU = 18;
    static final byte MODE_BAG = 24;
    static final byte MODE_SKILL_MENU = 28;
    static final byte MODE_ROLE_MENU = 38;
    static final byte MODE_BUY = 39;
    /**
     * Number keys use their character codes ('0' is 48), which are the values MIDP passes to
     * keyPressed for the keypad.
     */
    static final byte KEY_0 = 48;
    static final byte KEY_1 = 49;
    static final byte KEY_2 = 50;
    static final byte KEY_3 = 51;
    static final byte KEY_4 = 52;
    static final byte KEY_5 = 53;
    static final byte KEY_6 = 54;
    static final byte KEY_7 = 55;
    static final byte KEY_8 = 56;
    static final byte KEY_9 = 57;
    static final byte KEY_STAR = 42;
    static final byte KEY_POUND = 35;
    /**
     * Navigation and soft keys use these negative codes. The code also calls
     * keyPressed(KEY_SOFT_RIGHT) and keyPressed(KEY_SOFT_LEFT) itself to close or confirm screens.
     */
    public static final byte KEY_UP = -1;
    public static final byte KEY_DOWN = -6;
    public static final byte KEY_LEFT = -2;
    public static final byte KEY_RIGHT = -5;
    public static final byte KEY_FIRE = -20;
    public static final byte KEY_SOFT_LEFT = -21;
    public static final byte KEY_SOFT_RIGHT = -22;
    /**
     * Held-direction flags: keyPressed sets them and keyReleased clears them. handleInput turns
     * them into movement on every game frame, so holding a key keeps the hero walking.
     */
    boolean upHeld;
    boolean downHeld;
    boolean leftHeld;
    boolean rightHeld;
    /**
     * While true, keyPressed ignores every key; newGameSetup sets it and nextStage or resetGame
     * clears it.
     */
    boolean inputLocked;
    boolean starHeld;
    boolean poundHeld;
    static final int MAX_LEVEL = 20;
    // Fonts
    static final Font smallFont = Font.getFont(0, 1, 8);
    /**
     * Font.getFont(0, 1, 16) requests the system face, bold, in the large size. wrapText measures
     * with this font regardless of the font the text is later drawn in.
     */
    static final Font font = Font.getFont(0, 1, 16);
    // Key directions (the hero moves and Sprite.setDir takes these; a sprite faces 1 down, 2 left, 3 up, 4 right)
    static final byte DOWN = 3;
    static final byte UP = 1;
    static final byte RIGHT = 2;
    static final byte LEFT = 4;
    /**
     * Diagonal codes 5 to 8 make moveHero step through hero.moveDirs, and they make canMove and
     * scrollMap halve vertical steps.
     */
    static final byte UP_LEFT = 5;
    static final byte UP_RIGHT = 6;
    static final byte DOWN_LEFT = 7;
    static final byte DOWN_RIGHT = 8;
    // Colors
    static final int COLOR_RED = 16711680;
    static final int COLOR_SEA = 12933414;
    static final int COLOR_WHITE = 16777215;
    static final int COLOR_YELLOW = 16776960;
    static final int COLOR_MID_GREY = 7500402;
    static final int COLOR_BLACK = 0;
    static final int COLOR_GREY = 2236962;
    static final int COLOR_BLUE = 255;
    // Angles / flips
    static int ANGLE_90 = 90;
    static int ANGLE_180 = 180;
    static int ANGLE_270 = 270;
    static int FLIP_H = 8192;
    static int FLIP_V = 16384;
    // HUD bar layout
    static int TILE_PAD = 16;
    static int BAR_ICON_HEIGHT = 16;
    static int BAR_MARGIN = 5;
    static int BAR_BOTTOM_GAP = 6;
    static int HUD_HEIGHT = 9;
    static int TILE_SCALE = 2;
    static int PANEL_SIZE = 24;
    /**
     * Destination number for every sendSms call made by commandAction and onMenuAction.
     */
    String smsNumber;
    /**
     * The constructor builds each prefix from a fixed code plus the first four bytes of /sms.txt;
     * ranking, purchase and revive texts are appended to them before sending.
     */
    public String rankSmsPrefix;
    public String buySmsPrefix;
    public String reviveSmsPrefix;
    private Thread gameThread;
    /**
     * Milliseconds per frame. run waits until this much time has passed since the frame began, and
     * the regeneration, message and minimap timers count in these units.
     */
    public static int frameDelay;
    /**
     * stagePak holds the current stage's files and is replaced by switchPak. commonPak holds
     * shared files and is where loadScript falls back when stagePak lacks a script.
     */
    static PakFile stagePak;
    static PakFile commonPak;
    /**
     * Fixed by the constructor; layout code uses these values, not getWidth or getHeight.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Name of the last track played. playMusic builds a new Player only when the name changes, and
     * setSound(true) replays this track.
     */
    String currentMusic;
    private static Player musicPlayer;
    /**
     * Stored as bytes 0 and 1 of record 1 in the "ST" store; 1 means on.
     */
    public static byte vibrateOn;
    public static byte soundOn;
    Random random;
    // Images
    static Image bgImage;
    static Image adImage;
    /**
     * The nine 8×8 pieces of /r.i that drawFrame uses for window borders.
     */
    static Image[] frameTiles;
    static Image barImage;
    static Image skillIcon;
    static Image portraitImage;
    static Image skillTreeImage;
    static Image lockedIcon;
    /**
     * The 16×16 pieces of /q.i as drawHud uses them: index 0 fills the health gauge, 1 the magic
     * gauge, and 2 is the gauge frame.
     */
    Image[] hudBars;
    int menuIndex;
    /**
     * Cycles through 1, 2, 3, 0 on each paint of the title and status screens, bobbing adImage by
     * a pixel per frame.
     */
    int blinkOffset;
    Menu helpMenu;
    Menu mainMenu;
    String noticeText;
    String scriptLabel;
    Command okCommand;
    Command backCommand;
    Command cancelCommand;
    Command continueCommand;
    Form gameOverForm;
    Form quitForm;
    Form smsHelpForm;
    Form nextStageForm;
    Form newRoleForm;
    /**
     * 0 for the gold shop built from shopItemIds; 1 for the shop over the whole item table, with
     * alternative names and SMS prices. getItemAttr reads it to choose a data table.
     */
    public static int shopType;
    /**
     * Set by showItemMenu to 1 when buying and 2 when selling. It divides displayed prices
     * (selling shows half), and in shop type 1 it sends getItemAttr to armData instead of
     * armDataAlt.
     */
    public static int priceMode;
    /**
     * When true, run skips whole frames; it is set around loadGame and while the stage-purchase
     * form is up. Because it is volatile, writes from the command-listener side are seen by the
     * looping game thread.
     */
    private volatile boolean paused;
    int gameTicks;
    /**
     * Raw map file. Bytes 0 to 3 are columns, rows, tile width and tile height, followed from
     * offset 4 by two bytes per cell (layer 0, then layer 1). A negative cell byte marks a
     * blocking tile, and its absolute value is the tile image number.
     */
    byte[] mapData;
    public static byte[] spriteData;
    public static byte spriteFlag = 44;
    Image[] tileImages;
    /**
     * Element 0 of actors once a map is loaded, because loadMap adds the hero first, right after
     * clearImageCache empties the vector; run and canMove rely on that index.
     */
    static Sprite hero;
    static Vector actors = new Vector();
    static Vector floatTexts = new Vector();
    /**
     * isWalkable scans this many layer bytes per cell, while the cell offsets in getTileLayer and
     * isWalkable assume two bytes per cell.
     */
    byte layerCount;
    /**
     * Map scroll offset in pixels, 0 or negative. A tile at column c is drawn at c * tileW +
     * viewX, and the visible part of the map starts at abs(viewX).
     */
    int viewX;
    int viewY;
    String stageName;
    String[] mapScripts;
    int[] mapEventIds;
    int mapCols;
    int mapRows;
    int tileW;
    int tileH;
    int viewTilesW;
    int viewTilesH;
    // Cached split images
    static byte cacheCount;
    static byte cacheSlots = 6;
    static String[] cacheKeys = new String[cacheSlots];
    static Image[][] cacheImages = new Image[cacheSlots][1];
    /**
     * Side outputs of canMove, reset each time it starts. blockedTile is the last map cell tested,
     * collided means a tile blocked the step, bumped means a non-hero actor ran into the hero, and
     * targetActor is the id of the actor met (-1 when the hero would leave the map). Callers read
     * them right after calling canMove.
     */
    int targetActor;
    int blockedTile;
    boolean collided;
    boolean bumped;
    /**
     * Read cursor into mapData, used by readByte while loadMap parses the header and event table.
     */
    int readPos;
    int frameCount;
    /**
     * Frames since the top label last changed: paint shows the skill name below 20, msgText from
     * 20 to 39, and clears msgText after that.
     */
    int labelTimer;
    int idleTicks;
    /**
     * Pak named by the last switchPak. playScriptScene copies it into currentPak, which saveGame
     * writes so that a restore can switch back to the same pak.
     */
    String pendingPak;
    /**
     * Cell under the hero's box centre at the previous moveHero call. A map event script fires
     * only when this cell changes, so standing on an event tile does not trigger it again.
     */
    int lastTile;
    /**
     * Tile sheet of the loaded map; screens that free tileImages call loadTileset(tilesetName)
     * when they close.
     */
    String tilesetName;
    String currentPak;
    /**
     * Name of the pak actually open in stagePak. switchPak skips reloading when asked for the same
     * name, and resetGame and loadGame set it to " " so the next switch always reloads.
     */
    String loadedPak;
    /**
     * Counter passed to each new Sprite by spawnActor; loadMap resets it to 0.
     */
    int actorCounter;
    /**
     * True from loading a save until the next nextStage, which then moves the view and hero to the
     * saved* values after the map script has reset them.
     */
    boolean restoreSave;
    int savedViewX;
    int savedViewY;
    int savedHeroX;
    int savedHeroY;
    int savedScreenX;
    int savedScreenY;
    byte savedDir;
    /**
     * spawnMonsters keeps the id and count of its first spawnHistorySize - 1 calls (four) in
     * spawnIds and spawnCounts.
     */
    int spawnHistorySize;
    int[] spawnIds;
    int[] spawnCounts;
    int spawnCount;
    /**
     * Layer-0 tile number read from the map file. Monsters spawn only on cells with this tile, and
     * the minimap marks those cells.
     */
    int spawnTileId;
    // Item and skill data
    static byte[] armData;
    static byte[] armDataAlt;
    /**
     * Skill records in skillAttrData hold ATTR_COUNT two-byte values each, after the same two-byte
     * count header.
     */
    static byte ATTR_COUNT = 10;
    static byte ATTR_BYTES = 2;
    static byte ITEM_ATTR_COUNT = 10;
    static byte ITEM_ATTR_BYTES = 2;
    String[] itemNames;
    String[] itemDescriptions;
    /**
     * Names and price texts from /arm1.ini, used by shop type 1. The price is kept as text and
     * shown exactly as stored.
     */
    String[] altItemNames;
    String[] altItemPrices;
    static byte[] skillAttrData;
    String[] skillNames;
    String[] skillDescriptions;
    /**
     * 16×16 icons cut from /a.i and indexed by item id. toggleBag loads them and closing the bag
     * frees them, so they exist only while the bag screen is open.
     */
    Image[] itemIcons;
    /**
     * Skill chosen with the star key; it is copied into hero.skillId.
     */
    public static int currentSkill;
    /**
     * Row picked in the role menu. It is both the RLS record id that holds the role label and the
     * suffix of the "S" + slot save store.
     */
    int saveSlot;
    TextField nameField;
    /**
     * True when openShop opened the bag screen. The upper panel is then the shop list instead of
     * the equipment panel, and bag actions become selling.
     */
    boolean shopOpen;
    /**
     * Set by newGameSetup and cleared by script command 'f'. While it is set, pressing fire does
     * not start the talk script of the actor in front.
     */
    boolean scriptBusy;
    /**
     * Return point for the town-return event: the pak, script and cell recorded by
     * startStageEvent. returnState goes 0 → 1 through 'g' and 1 → 2 through nextStage, or is set
     * to 3 by 'g' to walk back; -1 means none. All five values are saved.
     */
    String returnPak;
    String returnScript;
    int returnCol;
    int returnRow;
    int returnState;
    /**
     * Drop text such as gold or an item received, drawn at the top right while labelTimer is
     * between 20 and 39.
     */
    String msgText;
    /**
     * Milliseconds the minimap has been showing. paint adds frameDelay on each paint and hides the
     * minimap from 3000 on, and a type-6 item resets it to 0.
     */
    long minimapTimer;
    /**
     * Item id for each cell of the type-1 shop. buildMenu(2) fills it with 0 to itemNames.length -
     * 1, so a cell index equals its item id.
     */
    byte[] shopIds;
    static final int BAG_SIZE = 30;
    /**
     * Item id per bag slot, -1 when empty. giveItem fills the first -1, and saves store all
     * BAG_SIZE bytes.
     */
    static byte[] bagItems;
    static byte EQUIP_SLOTS = 7;
    /**
     * Item id worn in each slot, -1 when empty; an item's slot comes from its category through
     * slotCategories.
     */
    static byte[] equipSlots = new byte[EQUIP_SLOTS];
    /**
     * Experience threshold computed at the previous level. getNextLevelExp scales it for levels 3
     * and up, and levelUp refreshes it before the level rises.
     */
    int nextExp;
    /**
     * Level per skill id: -1 means not learned, and the skill menu raises a skill to 1 with its
     * first point. The star key stops only on levels above 0.
     */
    static byte[] skillLevels;
    String roleName;
    /**
     * Menus for each screen. Each is created when its screen opens and set to null when it closes,
     * and onMenuAction tells them apart by reference.
     */
    Menu tabMenu;
    Menu statusMenu;
    Menu attrMenu;
    Menu systemMenu;
    Menu messageMenu;
    Menu actionMenu;
    Menu skillDetailMenu;
    Menu bagMenu;
    Menu equipMenu;
    Menu shopMenu;
    Menu skillGrid;
    Menu popupMenu;
    Menu roleMenu;
    Menu buyModeMenu;
    // Script states
    public static final byte SCRIPT_RUN = 3;
    public static final byte SCRIPT_BUSY = 4;
    public static final byte SCRIPT_IDLE = 5;
    /**
     * Display time in ms of the current message and the ms elapsed so far. run adds frameDelay per
     * frame and ends the message once the elapsed time reaches the duration.
     */
    int messageDuration;
    int messageElapsed;
    static String[] messageLines;
    static String[] extraLines;
    boolean inGame;
    /**
     * Shown at the top right for the first 60 frames after newGameSetup, which resets frameCount.
     */
    String titleText;
    String blankText;
    /**
     * Index of the next script line. stepScript runs scriptLines[scriptPos] and then increments
     * it, so commands that jump leave it one line short of the target.
     */
    private static int scriptPos;
    private static Vector scriptLines;
    /**
     * Script variables (Stat name/value pairs) defined by '7' commands. Saves store the values by
     * position, so a restore depends on /var.s defining the variables in the same order.
     */
    public static Vector vars;
    public static int scriptState;
    /**
     * Last script name given to loadScript. loadMap copies it into stageName, which is saved and
     * compared with returnScript.
     */
    String currentScript;

    /**
     * 1-based position in stageFlags of the map being loaded. loadMap sets it from the map file
     * name and leaves it unchanged for any other name.
     */
    private static int stageIndex = 1;

    // One character per stage, '1' when the stage is unlocked
    String stageFlags;

    /**
     * Sets fixed defaults, loads the sound and vibration settings, opens /ma.pak, starts the game
     * thread in MODE_LOADING and reads the stage unlock flags. At first the thread only opens
     * commonPak and the title assets, and neither step reads stageFlags.
     */
    public GameCanvas() {
        smsNumber = "000000000";
        // Each prefix is a fixed code followed by the four bytes from readResourceText; if the
        // resource cannot be read, the appended part is empty.
        rankSmsPrefix = "SMS_CODE_RANK" + readResourceText("/sms.txt");
        buySmsPrefix = "SMS_CODE_BUY" + readResourceText("/sms.txt");
        reviveSmsPrefix = "SMS_CODE_REVIVE" + readResourceText("/sms.txt");
        currentMusic = " ";
        random = new Random();
        hudBars = new Image[2];
        paused = false;
        layerCount = 2;
        pendingPak = null;
        loadedPak = new String(" ");
        spawnHistorySize = 5;
        spawnIds = new int[spawnHistorySize];
        spawnCounts = new int[spawnHistorySize];
        returnPak = " ";
        returnScript = " ";
        returnState = -1;
        msgText = "";
        minimapTimer = 3000L;
        inGame = true;
        blankText = " ";
        System.out.println("==================" + rankSmsPrefix);
        this.setFullScreenMode(true);
        // The screen size is fixed here instead of being read from the canvas.
        screenWidth = 176;
        screenHeight = 208;
        PakFile.init();
        shopType = 0;
        try {
            // 读取游戏设置(声音和震动)
            RecordStore store = RecordStore.openRecordStore("ST", true);
            // Record 1 holds two bytes, vibration then sound. On first run both are set to 1 and
            // the record is created, so saveSettings can later overwrite record 1.
            if (store.getNumRecords() > 0) {
                byte[] buf = store.getRecord(1);
                vibrateOn = buf[0];
                soundOn = buf[1];
            } else {
                soundOn = 1;
                vibrateOn = 1;
                byte[] buf = new byte[2];
                buf[1] = 1;
                buf[0] = 1;
                store.addRecord(buf, 0, buf.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // Registers this canvas as the receiver of Menu selections; see onMenuAction.
        Menu.listener = this;

        stagePak = new PakFile("/ma.pak", true);
        state = MODE_LOADING;
        frameDelay = 80;

        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        SaveStore lc = new SaveStore();
        // The stage flag store holds one record: a string with one character per stage. A new
        // store gets "111000000000", so the first three of twelve stages start unlocked and
        // checkStageClear stops at stage 4.
        lc.open("Night_BIRD_V300_DB");
        if (lc.count() <= 0) {
            lc.add("111000000000");
        }
        stageFlags = lc.get(1);
        System.out.println("Night_BIRD_V300_DB:__" + stageFlags);
        lc.close();
    }

    /**
     * Stores the new vibration flag immediately; vibrate checks it before each buzz.
     */
    public void setVibrate(boolean bool) {
        if (bool) {
            vibrateOn = 1;
        } else {
            vibrateOn = 0;
        }
        saveSettings();
    }

    /**
     * Turning sound on replays currentMusic with loop count -1, which loops without end on an
     * MMAPI Player. Turning it off only stops the player, so the same track can restart later.
     */
    public void setSound(boolean bool) {
        if (bool) {
            soundOn = 1;
            playMusic(currentMusic, -1);
        } else {
            soundOn = 0;
            stopMusic();
        }
        saveSettings();
    }

    /**
     * Overwrites record 1 of "ST", which the constructor creates on first run. Failures are
     * ignored, and the setting then lives only in memory.
     */
    private void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("ST", true);
            byte[] buf = new byte[2];
            buf[0] = vibrateOn;
            buf[1] = soundOn;
            store.setRecord(1, buf, 0, 2);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Buzzes for 1000 ms when vibration is on; called when a monster's hit reaches the hero.
     */
    private void vibrate() {
        if (vibrateOn == 0) {
            return;
        }
        try {
            X.display.vibrate(1000);
        } catch (Exception e) {
        }
    }

    /**
     * 播放音乐
     */
    public void playMusic(String filename, int loopNum) {
        // Returns at once while sound is off, so currentMusic keeps the last track that actually
        // played.
        if (soundOn == 0) {
            return;
        }
        // A new Player is created only for a different file name. soundOn is dropped to 0
        // meanwhile, so any playMusic call arriving during the swap returns at the check above.
        // The old player is stopped, closed and released before the MIDI stream is opened from
        // commonPak.
        if (filename.compareTo(currentMusic) != 0) {
            soundOn = 0;
            try {
                if (musicPlayer != null) {
                    musicPlayer.stop();
                    musicPlayer.close();
                    musicPlayer = null;
                    System.gc();
                }
                musicPlayer = Manager.createPlayer(commonPak.openStream(filename), "audio/midi");
            } catch (MediaException e) {
            } catch (IOException e) {
            }
        }
        // Stops and restarts the player with the requested loop count, whether it is new or the
        // same track. If creation failed the player is null and only the bookkeeping below runs.
        Thread.yield();
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.realize();
                musicPlayer.setLoopCount(loopNum);
                musicPlayer.start();
            } catch (MediaException e) {
            }
        }
        soundOn = 1;
        currentMusic = filename;
    }

    /**
     * 停止音乐
     */
    public static void stopMusic() {
        // Only stops the player; it stays allocated, so playMusic with the same name can start it
        // again.
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (MediaException e) {
        }
    }

    /**
     * Handles the commands of every form: the role-name form, game over, quit, stage purchase and
     * ranking. The branches are independent ifs tested in order, and the last line always puts
     * this canvas back on screen, so a command with no branch (backCommand, the smsHelpForm
     * buttons) just returns to the game.
     */
    public void commandAction(Command command, Displayable displayable) {
        // A non-blank name is stored as a new RLS record, and the role list is rebuilt so it shows
        // the new entry.
        if ((command == okCommand) && (nameField.getString().trim().length() > 0)) {
            saveRecord(nameField.getString(), false, 0);
            buildCharacterList();
        }
        // Confirming also passes a left soft key into keyPressed for the current mode, as if it
        // had been pressed on the canvas.
        if (command == okCommand) {
            keyPressed(KEY_SOFT_LEFT);
        }
        // Game over: continue sends a ranking SMS carrying the experience and restarts from the
        // title if it was sent. Cancel sends the revive SMS and refills hp on success, or runs
        // /end.s if sending fails.
        if (displayable == gameOverForm) {
            if (continueCommand == command) {
                if (sendSms(smsNumber, rankSmsPrefix + hero.exp + "i0i0")) {
                    resetGame();
                    X.display.setCurrent(this);
                }
            } else if (cancelCommand == command) {
                if (sendSms(smsNumber, reviveSmsPrefix + "COME ON 黄金法师：复活，已经得到复活，补满生命，继续游戏！")) {
                    hero.hp = hero.maxHp;
                    X.display.setCurrent(this);
                } else {
                    loadScript(commonPak, "/end.s");
                    X.display.setCurrent(this);
                }
            }
        }
        if (displayable == quitForm) {
            if (command == continueCommand) {
                sendSms(smsNumber, rankSmsPrefix + hero.exp + "i0i0");
                resetGame();
                X.display.setCurrent(this);
            } else if (command == cancelCommand) {
                resetGame();
                X.display.setCurrent(this);
            }
        }
        // Stage-purchase form from checkStageClear. A sent SMS marks the stage bought through
        // buyStage; any other outcome runs /end.s. In every case the loop is unpaused and the form
        // dropped.
        if (displayable == nextStageForm) {
            if (command == continueCommand) {
                if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：购买关卡，关购买成功！请继续游戏！")) {
                    buyStage();
                    paused = false;
                    X.display.setCurrent(this);
                } else {
                    loadScript(commonPak, "/end.s");
                    X.display.setCurrent(this);
                }
            } else if (command == cancelCommand) {
                loadScript(commonPak, "/end.s");
                X.display.setCurrent(this);
            }
            paused = false;
            nextStageForm = null;
        }

        // Form from showRankForm (script command '2'). Both buttons restart from the title;
        // continue first sends the ranking SMS without checking the result.
        if (displayable == newRoleForm) {
            if (command == continueCommand) {
                sendSms(smsNumber, rankSmsPrefix + hero.exp + "i0i0");
                resetGame();
                X.display.setCurrent(this);
            } else if (command == cancelCommand) {
                resetGame();
                X.display.setCurrent(this);
            }
        }
        X.display.setCurrent(this);
    }

    /**
     * Stores a role label as one writeUTF string in RLS: a new record when write is false,
     * otherwise an overwrite of record id. Records are listed in order, so record i appears as
     * role-menu row i.
     */
    public void saveRecord(String name, boolean write, int id) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            RecordStore store = RecordStore.openRecordStore("RLS", true);
            dos.writeUTF(name);
            byte[] data = bos.toByteArray();
            if (!write) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(id, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Load resources
     */
    public void loadResources() {
        // Reloads the title assets: the background from /ma.pak, then /oe.pak for the banner and
        // frame tiles, and ends in MODE_TITLE. stagePak is left on /oe.pak, which is where
        // loadGame reads its data files. On an exception the state is not changed.
        stopMusic();
        try {
            System.gc();
            stagePak = new PakFile("/ma.pak", true);
            bgImage = stagePak.loadImage("/m.i");
            stagePak = new PakFile("/oe.pak", true);
            adImage = stagePak.loadImage("/ad.i");
            frameTiles = splitImage(stagePak.loadImage("/r.i"), 8, 8, -1);
            menuIndex = 0;
            state = MODE_TITLE;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Thread run
     */
    public void run() {
        // One pass per frame: one script step, then the update for the current mode, then a
        // synchronous repaint, then a wait with yields until frameDelay ms have passed since the
        // frame began. While paused, the loop does nothing but spin.
        while (true) {
            if (!paused) {
                long time = System.currentTimeMillis();
                // Stepped before the mode switch, so scripts keep running under menus and during
                // fades.
                stepScript();
                frameCount++;
                labelTimer++;

                switch (state) {
                    case MODE_GAME:
                        handleInput();
                        gameTicks++;
                        // Magic regenerates every frameDelay / 10 frames (every 8 at 80 ms) by
                        // (level + 1) / 2, because addMp halves its argument. Stamina regenerates
                        // every third frame by agility / 10 + 1. Example: level 3 and agility 25
                        // give 2 mp per 8 frames and 3 stamina per 3 frames.
                        if ((frameCount % (frameDelay / 10)) == 0) {
                            addMp(hero.level + 1);
                        }
                        if ((frameCount % 3) == 0) {
                            addStamina(hero.agility / 10 + 1);
                        }
                        // Finished floating texts are removed in place; i-- keeps the index on the
                        // element that slid into the freed position.
                        for (int i = 0; i < floatTexts.size(); i++) {
                            FloatText floatText = (FloatText) floatTexts.elementAt(i);
                            if (floatText.done) {
                                floatTexts.removeElementAt(i--);
                            } else {
                                floatText.update();
                            }
                        }
                        // Starts at 1 to skip the hero at index 0, and only actors overlapping the
                        // screen move or act.
                        for (int i = 1; i < actors.size(); i++) {
                            if (isOnScreen((Sprite) actors.elementAt(i))) {
                                updateActor((Sprite) actors.elementAt(i));
                            }
                        }
                        break;
                    case MODE_MESSAGE:
                        // Timed messages advance by frameDelay per frame; a 1000 ms message at 80
                        // ms ends after 13 frames (1040 ms).
                        messageElapsed += frameDelay;
                        if (messageMenu != null) {
                            messageMenu.tick();
                        }
                        if (messageElapsed >= messageDuration) {
                            endTransition();
                        }
                        break;
                    case MODE_LOADING:
                        // frameCount is already 1 on the first frame, so commonPak opens then.
                        // From the second frame loadResources runs and moves to MODE_TITLE, and
                        // commonPak is opened once more on that frame because both tests pass.
                        if (frameCount > 0) {
                            commonPak = new PakFile("/co.pak", true);
                        }
                        if (frameCount > 1) {
                            loadResources();
                        }
                        this.repaint();
                        break;
                    case MODE_TITLE:
                    case MODE_MENU:
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    case MODE_HELP:
                        helpMenu.tick();
                        this.repaint();
                        break;
                    default:
                        break;
                }
                // Every mode gets this synchronous repaint after its own update.
                refresh();

                // Waits with Thread.yield until the frame's time is used up; a frame that already
                // took longer than frameDelay goes straight on to the next one.
                while ((System.currentTimeMillis() - time) < frameDelay) {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Sums the per-character widths in the given font; paint uses it to right-align labels.
     */
    public static int stringWidth(String str, Font font) {
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            width += font.charWidth(str.charAt(i));
        }
        return width;
    }

    /**
     * Draws the image if it is loaded
     */
    public static void drawImage(Graphics graphics, Image image, int x, int y) {
        // A null image is skipped, so paint can pass assets that may not be loaded, such as icons,
        // the portrait or the locked marker. Anchor 20 is Graphics.TOP | Graphics.LEFT.
        if (image != null) {
            graphics.drawImage(image, x, y, 20);
        }
    }

    /**
     * Draws the image rotated by 90/180/270 degrees or flipped (8192 horizontal, 16384 vertical)
     */
    public static void drawRotated(Graphics graphics, Image image, int x, int y, int transform) {
        // Works on ARGB pixel arrays: getRGB reads the image row by row, each case writes the
        // moved pixels into target (or back into source for the horizontal flip), and
        // createRGBImage builds a new image with alpha kept. 90 and 270 swap width and height.
        // drawHud calls this with FLIP_H on every paint for the right-hand ornament.
        int width = image.getWidth();
        int height = image.getHeight();
        int[] buffer = new int[height];
        int[] scanline = new int[width];
        int[] source = new int[width * height];
        int[] target = new int[width * height];

        switch (transform) {
            // Quarter turn: output pixel (x = row, y = s) takes source pixel (width - 1 - s, row).
            // For a 2-wide, 3-high source, the top-right pixel becomes the output's top-left.
            case 90:
                image.getRGB(source, 0, width, 0, 0, width, height);
                for (int row = 0; row < height; row++) {
                    for (int s = 0; s < width; s++) {
                        scanline[s] = source[row * width + s];
                    }
                    for (int s = 0; s < width; s++) {
                        target[s * height + row] = scanline[width - s - 1];
                    }
                }
                image = Image.createRGBImage(target, height, width, true);
                break;
            // Half turn: writing the pixel array in reverse puts the last pixel first, which
            // rotates the image by 180 degrees.
            case 180:
                image.getRGB(source, 0, width, 0, 0, width, height);
                for (int i = 0; i < (width * height); i++) {
                    target[width * height - i - 1] = source[i];
                }
                image = Image.createRGBImage(target, width, height, true);
                break;
            // Three-quarter turn: output pixel (x = height - 1 - row, y = s) takes source pixel
            // (s, row).
            case 270:
                image.getRGB(source, 0, width, 0, 0, width, height);
                for (int row = 0; row < height; row++) {
                    for (int s = 0; s < width; s++) {
                        scanline[s] = source[row * width + s];
                    }
                    for (int s = 0; s < width; s++) {
                        target[s * height + (height - row - 1)] = scanline[s];
                    }
                }
                image = Image.createRGBImage(target, height, width, true);
                break;
            // Horizontal mirror done in place in source: each row is copied to scanline and
            // written back reversed.
            case 8192:
                image.getRGB(source, 0, width, 0, 0, width, height);
                for (int row = 0; row < height; row++) {
                    for (int s = 0; s < width; s++) {
                        scanline[s] = source[row * width + s];
                    }
                    for (int s = 0; s < width; s++) {
                        source[s + row * width] = scanline[width - s - 1];
                    }
                }
                image = Image.createRGBImage(source, width, height, true);
                break;
            // Vertical mirror: source row r goes to row height - 1 - r.
            case 16384:
                image.getRGB(source, 0, width, 0, 0, width, height);
                for (int row = 0; row < height; row++) {
                    for (int s = 0; s < width; s++) {
                        scanline[s] = source[row * width + s];
                    }
                    for (int s = 0; s < width; s++) {
                        target[s + (height - row - 1) * width] = scanline[s];
                    }
                }
                image = Image.createRGBImage(target, width, height, true);
                break;
            default:
                break;
        }
        graphics.drawImage(image, x, y, 20);
    }

    /**
     * Returns the category of an item id, or -1
     */
    public int categoryOf(int itemId) {
        // Walks the running totals of categorySizes (7, 10, 13, 16, 22, 26, 32, 35) and returns
        // the first category whose total exceeds the id. Id 8 gives 1, id 34 gives 7, ids 35 and
        // up give -1, and a negative id gives 0.
        int total = 0;
        for (int i = 0; i < categorySizes.length; i++) {
            total += categorySizes[i];
            if (total > itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds an icon grid with 17-pixel cells. Kind 0 is the bag in the lower half, kind 1 the
     * gold shop from shopItemIds, and any other kind the type-1 shop over every item id, which
     * also refills shopIds so a cell index equals its item id.
     */
    private Menu buildMenu(int kind) {
        Menu menu;
        if (kind == 0) {
            menu = new Menu(toImages(bagItems), screenHeight / 2 + 2, 8, 5, 3);
        } else if (kind == 1) {
            menu = new Menu(toImages(shopItemIds), 2, 8, 5, 3);
        } else {
            shopIds = new byte[itemNames.length];
            for (int i = 0; i < shopIds.length; i++) {
                shopIds[i] = (byte) i;
            }
            menu = new Menu(toImages(shopIds), 2, 8, 5, 3);
        }
        menu.cellWidth = 17;
        menu.cellHeight = 17;
        menu.spacing = 1;
        menu.drawBackground = false;
        menu.wrapAround = false;
        menu.activate();
        menu.iconOnly = true;
        menu.pack();
        return menu;
    }

    /**
     * One icon per equipment slot, placed by the menuXs/menuYs rectangles instead of a grid.
     */
    private Menu buildEquipMenu() {
        Menu menu = new Menu(toImages(equipSlots), 0, 0, EQUIP_SLOTS, 1);
        menu.setLayout(menuXs, menuYs, menuWidths, menuHeights);
        menu.drawBackground = false;
        menu.wrapAround = false;
        menu.setVisible(true);
        menu.iconOnly = true;
        menu.customLayout = true;
        menu.pack();
        return menu;
    }

    /**
     * Maps item ids to their icons and leaves null for ids below 0; itemIcons must already be
     * loaded, which toggleBag does.
     */
    private Image[] toImages(byte[] ids) {
        Image[] images = new Image[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] >= 0) {
                images[i] = itemIcons[ids[i]];
            }
        }
        return images;
    }

    /**
     * Draws the text four times one pixel off in the stroke colour and once in place in the fill
     * colour, giving a one-pixel outline. 0x10 | 4 is TOP | LEFT, the same anchor as 20.
     */
    public static void drawOutlinedString(Graphics g, String str, int x, int y, int strokeColor, int fillColor) {
        g.setColor(strokeColor);
        g.drawString(str, x - 1, y, 20);
        g.drawString(str, x + 1, y, 20);
        g.drawString(str, x, y - 1, 20);
        g.drawString(str, x, y + 1, 20);
        g.setColor(fillColor);
        g.drawString(str, x, y, 0x10 | 4);
    }

    /**
     * Slices the image into tiles, turning white into transparent.
     * With onlyIndex >= 0 only that tile is returned.
     */
    public static Image[] splitImage(Image source, int width, int height, int onlyIndex) {
        // Tiles are taken in row-major order. offset drops by width per tile, and the source is
        // drawn at (offset % source width, offset / source width * height). With 8×8 tiles from a
        // 24-pixel-wide sheet, tile 4 gives offset -32, x = -8 and y = -8, so column 1 of row 1
        // lands on the tile. The sheet width must be a whole number of tiles for this to line up.
        int offset = 0;
        int cols = source.getWidth() / width;
        int rows = source.getHeight() / height;
        Image[] images = new Image[cols * rows];
        int index = 0;
        while (index < cols * rows) {
            images[index] = Image.createImage(width, height);
            int x = offset % source.getWidth();
            int y = offset / source.getWidth() * height;
            // With onlyIndex set, the wanted tile is cut, made transparent and returned alone in a
            // one-element array; the earlier tiles are still cut along the way and then discarded.
            if (onlyIndex >= 0 && onlyIndex == index) {
                Image[] singleImages = new Image[1];
                singleImages[0] = Image.createImage(width, height);
                singleImages[0].getGraphics().drawImage(source, x, y, 20);
                int[] rgb = new int[width * height];
                singleImages[0].getRGB(rgb, 0, width, 0, 0, width, height);
                for (int j = 0; j < rgb.length; j++) {
                    // Opaque white (ARGB -1, 0xFFFFFFFF) becomes fully transparent 0, and
                    // createRGBImage with alpha true keeps that transparency.
                    if (rgb[j] == -1) {
                        rgb[j] = 0;
                    }
                }
                singleImages[0] = Image.createRGBImage(rgb, width, height, true);
                return singleImages;
            }
            images[index].getGraphics().drawImage(source, x, y, 20);
            int[] pix = new int[width * height];
            images[index].getRGB(pix, 0, width, 0, 0, width, height);
            for (int j = 0; j < pix.length; j++) {
                if (pix[j] == -1) {
                    pix[j] = 0;
                }
            }
            images[index] = Image.createRGBImage(pix, width, height, true);
            index++;
            offset -= width;
        }
        System.gc();
        return images;
    }

    /**
     * Splits text into lines no wider than maxWidth
     */
    public static String[] wrapText(String text, int maxWidth) {
        // A line is cut when its width in the large font reaches maxWidth, or at a newline; a '\n'
        // is appended so the last line is always emitted. The character that crosses the limit
        // starts the next line but is not counted there. With maxWidth 20 and 8-pixel glyphs,
        // "abcdef" gives "ab", "cde", "f".
        int start = 0;
        int curWidth = 0;
        int lineCount = 0;
        Vector lines = new Vector();
        String msg = text + '\n';
        for (int i = 0; i < msg.length(); i++) {
            curWidth += font.charWidth(msg.charAt(i));
            if (curWidth >= maxWidth || msg.charAt(i) == '\n') {
                lines.addElement(new String(msg.substring(start, i)));
                start = i;
                if (msg.charAt(i) == '\n') {
                    start++;
                }
                lineCount++;
                curWidth = 0;
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Builds a new run. It starts the fade and locks input; loads sprite data and the item and
     * skill tables; empties bag and equipment; sets skills 0 and 2 to level 1 and selects skill 2;
     * then runs /var.s. With fromSave and an existing save record, it overwrites this state from
     * the record and queues "M" and "6" script lines. Otherwise it queues /start.s.
     */
    public void loadGame(boolean fromSave) {
        newGameSetup("");
        spriteData = stagePak.readFile("/x.spr");
        hero = new Sprite(0, 0);
        hero.kind = 1;
        nextExp = getNextLevelExp();
        barImage = stagePak.loadImage("/bar.i");
        hudBars = splitImage(stagePak.loadImage("/q.i"), TILE_PAD, BAR_ICON_HEIGHT, -1);
        armData = stagePak.readFile("/arm.g");
        // Each table starts with a big-endian 16-bit count; masking the low byte stops it from
        // being sign-extended.
        int itemCount = armData[0] << 8 | armData[1] & 0xff;
        itemNames = new String[itemCount];
        itemDescriptions = new String[itemCount];
        loadNamePairs("/arm.ini", itemCount, itemNames, itemDescriptions);
        armDataAlt = stagePak.readFile("/arm1.g");
        int altCount = armDataAlt[0] << 8 | armDataAlt[1] & 0xff;
        altItemNames = new String[altCount];
        altItemPrices = new String[altCount];
        loadNamePairs("/arm1.ini", altCount, altItemNames, altItemPrices);
        skillAttrData = stagePak.readFile("/sk.g");
        int skillCount = skillAttrData[0] << 8 | skillAttrData[1] & 0xff;
        skillNames = new String[skillCount];
        skillDescriptions = new String[skillCount];
        loadNamePairs("/sk.ini", skillCount, skillNames, skillDescriptions);
        viewY = 0;
        viewX = 0;
        returnState = -1;
        returnRow = -1;
        returnCol = -1;
        skillLevels = new byte[skillNames.length];
        bagItems = new byte[BAG_SIZE];
        for (int i = 0; i < bagItems.length; i++) {
            bagItems[i] = -1;
        }
        for (int i = 0; i < equipSlots.length; i++) {
            equipSlots[i] = -1;
        }
        // Every skill except 0 starts unlearned (-1); the next lines then set skills 0 and 2 to
        // level 1.
        for (int i = 1; i < skillNames.length; i++) {
            skillLevels[i] = -1;
        }
        skillLevels[0] = 1;
        skillLevels[2] = 1;
        currentSkill = 2;
        hero.skillId = currentSkill;
        skillIcon = splitImage(commonPak.loadImage("/mf.i"), 12, 12, hero.skillId)[0];
        state = MODE_FADE;
        refresh();
        // runScript must come before the restore: it creates vars and scriptLines, and the saved
        // variable values are written into the Stat objects it defines.
        runScript();
        if (fromSave) {
            try {
                RecordStore store = RecordStore.openRecordStore("S" + saveSlot, true);
                // No record yet: the variables from /var.s stay, the script is left running, and
                // the method returns before the music starts.
                if (store.getNumRecords() <= 0) {
                    scriptState = SCRIPT_RUN;
                    store.closeRecordStore();
                    return;
                }
                scriptState = SCRIPT_IDLE;
                // Drops whatever /var.s left queued, so only the two lines added below will run.
                scriptLines.removeAllElements();
                loadedPak = " ";
                newGameSetup("");
                refresh();
                byte[] buf = store.getRecord(1);
                ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bis);
                // The field order here must match saveGame exactly. returnState is read twice
                // because saveGame writes it twice, and the second value is the one kept.
                short len = dis.readShort();
                for (int i = 0; i < len; i++) {
                    ((Stat) vars.elementAt(i)).value = dis.readInt();
                }
                viewX = dis.readShort();
                viewY = dis.readShort();
                hero.level = dis.readShort();
                hero.exp = dis.readInt();
                hero.gold = dis.readInt();
                nextExp = dis.readInt();
                hero.hp = dis.readInt();
                hero.maxHp = dis.readInt();
                hero.mp = dis.readInt();
                hero.maxMp = dis.readInt();
                hero.attack = dis.readInt();
                hero.defense = dis.readInt();
                hero.posX = dis.readShort();
                hero.posY = dis.readShort();
                hero.screenX = dis.readShort();
                hero.screenY = dis.readShort();
                hero.dir = dis.readByte();
                hero.stamina = dis.readInt();
                hero.maxStamina = dis.readInt();
                hero.statPoints = dis.readShort();
                hero.skillPoints = dis.readShort();
                hero.strength = dis.readShort();
                hero.agility = dis.readShort();
                hero.vitality = dis.readShort();
                hero.energy = dis.readShort();
                returnState = dis.readByte();
                for (int i = 0; i < skillLevels.length; i++) {
                    skillLevels[i] = dis.readByte();
                }
                for (int i = 0; i < BAG_SIZE; i++) {
                    bagItems[i] = dis.readByte();
                }
                for (int i = 0; i < equipSlots.length; i++) {
                    equipSlots[i] = dis.readByte();
                }
                // Strings are stored as a one-byte length followed by the bytes in the default
                // encoding.
                byte[] buffer = new byte[dis.readByte()];
                dis.read(buffer);
                currentPak = new String(buffer);
                byte[] mapNameBytes = new byte[dis.readByte()];
                dis.read(mapNameBytes);
                String mapName = new String(mapNameBytes);
                // The saved view and hero position are set aside because loading the map resets
                // the hero; nextStage applies them once restoreSave is set.
                savedViewX = viewX;
                savedViewY = viewY;
                savedHeroX = hero.posX;
                savedHeroY = hero.posY;
                savedScreenX = hero.screenX;
                savedScreenY = hero.screenY;
                savedDir = hero.dir;
                returnCol = dis.readShort();
                returnRow = dis.readShort();
                returnState = dis.readByte();
                byte[] nextStage = new byte[dis.readByte()];
                dis.read(nextStage);
                returnPak = new String(nextStage);
                byte[] currentScriptBytes = new byte[dis.readByte()];
                dis.read(currentScriptBytes);
                returnScript = new String(currentScriptBytes);
                // With scriptPos at 0 and these two lines queued, the loop first runs "M"
                // (switchPak to the saved pak) and then "6" (play the saved map script).
                scriptPos = 0;
                addLogLine("M" + currentPak);
                addLogLine("6" + mapName);
                dis.close();
                store.closeRecordStore();
            } catch (Exception e) {
            }
            System.gc();
            scriptState = SCRIPT_RUN;
        } else {
            // A new game starts from /start.s in commonPak with no gold.
            loadScript(commonPak, "/start.s");
            scriptState = SCRIPT_RUN;
            hero.gold = 0;
        }
        playMusic("/bg.mid", -1);
    }

    /**
     * Reads comma separated name/description pairs
     */
    private void loadNamePairs(String file, int count, String[] names, String[] descriptions) {
        // The text is a comma-separated run of name,description,name,description,... Even entries
        // fill names and odd entries fill descriptions, both at index entry / 2. Text after the
        // last comma is not stored, so every value needs a trailing comma.
        String text = stagePak.readText(file);
        int entry = 0;
        int start = 0;
        for (int idx = 0; idx < text.length(); idx++) {
            if (text.charAt(idx) == ',') {
                if (entry % 2 == 0) {
                    names[entry / 2] = new String(text.substring(start, idx));
                } else {
                    descriptions[entry / 2] = new String(text.substring(start, idx));
                }
                entry++;
                start = idx + 1;
            }
        }
    }

    public void saveGame() {
        // First refreshes the role label in RLS record saveSlot: the first space-separated word of
        // roleName plus the level, so "Hero 2级" becomes "Hero 5级" at level 5.
        saveRecord(splitPart(roleName, 1, " ") + " " + hero.level + "级", true, saveSlot);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Write order: variable count and values, view, hero stats and position, attribute
            // points, returnState, skill levels, bag, equipment, current pak, stage name, return
            // cell, returnState again, return pak, return script. loadGame reads in the same
            // order.
            dos.writeShort(vars.size());
            for (int i = 0; i < vars.size(); i++) {
                dos.writeInt(((Stat) vars.elementAt(i)).value);
            }
            dos.writeShort(viewX);
            dos.writeShort(viewY);
            dos.writeShort(hero.level);
            dos.writeInt(hero.exp);
            dos.writeInt(hero.gold);
            dos.writeInt(nextExp);
            dos.writeInt(hero.hp);
            dos.writeInt(hero.maxHp);
            dos.writeInt(hero.mp);
            dos.writeInt(hero.maxMp);
            dos.writeInt(hero.attack);
            dos.writeInt(hero.defense);
            dos.writeShort(hero.posX);
            dos.writeShort(hero.posY);
            dos.writeShort(hero.screenX);
            dos.writeShort(hero.screenY);
            dos.writeByte(hero.dir);
            dos.writeInt(hero.stamina);
            dos.writeInt(hero.maxStamina);
            dos.writeShort(hero.statPoints);
            dos.writeShort(hero.skillPoints);
            dos.writeShort(hero.strength);
            dos.writeShort(hero.agility);
            dos.writeShort(hero.vitality);
            dos.writeShort(hero.energy);
            dos.writeByte(returnState);
            for (int i = 0; i < skillLevels.length; i++) {
                dos.writeByte(skillLevels[i]);
            }
            for (int i = 0; i < BAG_SIZE; i++) {
                dos.writeByte(bagItems[i]);
            }
            for (int i = 0; i < equipSlots.length; i++) {
                dos.writeByte(equipSlots[i]);
            }
            dos.writeByte(currentPak.length());
            dos.write(currentPak.getBytes());
            dos.writeByte(stageName.length());
            dos.write(stageName.getBytes());
            dos.writeShort(returnCol);
            dos.writeShort(returnRow);
            dos.writeByte(returnState);
            dos.writeByte(returnPak.length());
            dos.write(returnPak.getBytes());
            dos.writeByte(returnScript.length());
            dos.write(returnScript.getBytes());
            // Record 1 of the "S" + slot store holds the whole blob; it is replaced if present and
            // added on the first save.
            RecordStore store = RecordStore.openRecordStore("S" + saveSlot, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);
            } else {
                store.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
            }
            dos.close();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Besides emptying the image cache, this removes every actor, the hero included; loadMap adds
     * the hero back right after calling it.
     */
    public static void clearImageCache() {
        actors.removeAllElements();
        cacheKeys = null;
        cacheImages = null;
        System.gc();
        cacheKeys = new String[cacheSlots];
        cacheImages = new Image[cacheSlots][1];
        cacheCount = 0;
    }

    /**
     * Looks keys up linearly. On a miss it cuts the sheet into width×height tiles and stores them
     * in the next free slot; there are cacheSlots (6) slots, freed only by clearImageCache.
     */
    public static Image[] loadCachedImages(PakFile pak, String key, int width, int height) {
        int slot = -1;
        for (int i = 0; i < cacheCount; i++) {
            if (key.compareTo(cacheKeys[i]) == 0) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            cacheKeys[cacheCount] = key;
            cacheImages[cacheCount] = splitImage(pak.loadImage(key), width, height, -1);
            cacheCount++;
            return cacheImages[cacheCount - 1];
        }
        return cacheImages[slot];
    }

    /**
     * Is there a saved record?
     */
    private boolean hasRecord(String name) {
        // Opens the store with create set to true, so a missing store is created empty and
        // reported as false.
        try {
            if (RecordStore.openRecordStore(name, true).getNumRecords() <= 0) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Parses a value as integer
     */
    public int parseIntSafe(String s) {
        return parseInt(s);
    }

    /**
     * Converts a value to a string
     */
    public String intToString(int v) {
        return String.valueOf(v);
    }

    /**
     * Experience needed for the next level
     */
    public int getNextLevelExp() {
        // Levels 0 to 2 use fixed totals. From level 3 the threshold grows from nextExp, the
        // previous level's threshold, by a factor that shrinks with level. At level 3 with nextExp
        // 1000 the result is 1000 * 200 / 105 = 1904; at level 4 with nextExp 1904 it is 1904 *
        // 190 / 105 = 3445.
        if (hero.level == 0) {
            return 100;
        }
        if (hero.level == 1) {
            return 400;
        }
        if (hero.level == 2) {
            return 1000;
        }
        if (hero.level > 2 && hero.level < 7) {
            return nextExp * (200 - (hero.level - 3) * 10) / 105;
        }
        if (hero.level >= 7 && hero.level <= 10) {
            return nextExp * (170 - (hero.level - 6) * 8) / 105;
        }
        if (hero.level >= 11 && hero.level < 20) {
            return nextExp * (150 - (hero.level - 10) * 5) / 102;
        }
        if (hero.level >= 20 && hero.level < 30) {
            return nextExp * (130 - (hero.level - 19) * 2) / 105;
        }
        // Level 30 and above: each threshold is 2% above the previous one.
        return nextExp * 102 / 100;
    }

    public void levelUp() {
        // nextExp takes the threshold of the level being left, before the level rises, which is
        // the value getNextLevelExp expects on its next call. Experience is not reduced, so
        // thresholds are running totals.
        nextExp = getNextLevelExp();
        // Maxima grow 5% for hp and stamina and 3% for mp, with integer division, and are
        // refilled: maxHp 100 becomes 105 and maxMp 50 becomes 51.
        hero.maxHp = (hero.maxHp * 105) / 100;
        hero.hp = hero.maxHp;
        hero.maxMp = (hero.maxMp * 103) / 100;
        hero.mp = hero.maxMp;
        hero.maxStamina = (hero.maxStamina * 105) / 100;
        hero.stamina = hero.maxStamina;
        hero.statPoints += 5;
        hero.skillPoints++;
        hero.level++;
        hero.hitRate++;
        if (hero.hitRate > 100) {
            hero.hitRate = 100;
        }
        saveGame();
    }

    /**
     * Switches to another stage pak
     */
    public void switchPak(String stage) {
        // Always enters MODE_FADE and records the request. The pak is reopened only when the name
        // differs from the loaded one, after dropping floating texts, tile images, the image cache
        // and all actors.
        state = MODE_FADE;
        pendingPak = stage;
        if (loadedPak.compareTo(stage) == 0) {
            return;
        }
        clearActors();
        clearImageCache();
        stagePak = null;
        System.gc();
        loadedPak = stage;
        stagePak = new PakFile(stage, true);
    }

    /**
     * 0 until a map sets tileW; otherwise the first visible column, so viewX -40 with 16-pixel
     * tiles gives 2.
     */
    public final int getViewCol() {
        if (tileW <= 0) {
            return 0;
        }
        return Math.abs(viewX) / tileW;
    }

    public final int getViewRow() {
        if (tileH <= 0) {
            return 0;
        }
        return Math.abs(viewY) / tileH;
    }

    /**
     * One extra column is drawn to cover a partly visible tile, unless the map's right edge sits
     * exactly on the screen edge. With 16-pixel tiles viewTilesW is 176 / 16 = 11, so 12 columns
     * are usually drawn.
     */
    public final int getViewWidthTiles() {
        if (mapCols * tileW + viewX == screenWidth) {
            return viewTilesW;
        }
        return viewTilesW + 1;
    }

    public final int getViewHeightTiles() {
        if (mapRows * tileH + viewY == screenHeight) {
            return viewTilesH;
        }
        return viewTilesH + 1;
    }

    /**
     * Returns a map cell
     */
    public final byte getTile(int column, int row, int layer) {
        // The cell index is row * mapCols + column.
        return getTileLayer(mapCols * row + column, layer);
    }

    /**
     * Skips the 4 header bytes and reads two bytes per cell; the absolute value turns a blocking
     * (negative) entry back into its tile number. Cell 10, layer 1 reads mapData[25].
     */
    public final byte getTileLayer(int tile, int layer) {
        return (byte) Math.abs(mapData[tile * 2 + layer + 4]);
    }

    /**
     * Returns a byte of the loaded map file
     */
    public byte readByte() {
        byte value = mapData[readPos];
        readPos++;
        return value;
    }

    public void readBytes(byte[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = mapData[readPos];
            readPos++;
        }
    }

    /**
     * Loads the map data from a file
     */
    public boolean loadMap(String filename, String tileset) {
        // Holds the script while the map loads and sets it running again at the end.
        scriptState = SCRIPT_BUSY;
        try {
            // Maps the file name to a position in stageFlags: /1.m to /5.m are stages 1 to 5, and
            // /10.m to /16.m are stages 6 to 12. checkStageClear may then pause the loop and show
            // the purchase form, but this method still finishes loading the map.
            if (filename.compareTo("/1.m") == 0) {
                stageIndex = 1;
            } else if (filename.compareTo("/2.m") == 0) {
                stageIndex = 2;
            } else if (filename.compareTo("/3.m") == 0) {
                stageIndex = 3;
            } else if (filename.compareTo("/4.m") == 0) {
                stageIndex = 4;
            } else if (filename.compareTo("/5.m") == 0) {
                stageIndex = 5;
            } else if (filename.compareTo("/10.m") == 0) {
                stageIndex = 6;
            } else if (filename.compareTo("/11.m") == 0) {
                stageIndex = 7;
            } else if (filename.compareTo("/12.m") == 0) {
                stageIndex = 8;
            } else if (filename.compareTo("/13.m") == 0) {
                stageIndex = 9;
            } else if (filename.compareTo("/14.m") == 0) {
                stageIndex = 10;
            } else if (filename.compareTo("/15.m") == 0) {
                stageIndex = 11;
            } else if (filename.compareTo("/16.m") == 0) {
                stageIndex = 12;
            }
            System.out.println("stage: " + stageIndex);
            checkStageClear();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        viewY = 0;
        viewX = 0;
        // The map takes its name from the script that issued the load command; that name is saved
        // and compared with returnScript.
        stageName = currentScript;
        mapScripts = null;
        // Empties the actor list, so the hero added next becomes element 0.
        clearImageCache();
        System.gc();
        actorCounter = 0;
        actors.addElement(hero);
        hero.reset();
        readPos = 0;
        mapData = stagePak.readFile(filename);
        mapCols = readByte();
        mapRows = readByte();
        tileW = readByte();
        tileH = readByte();
        // Tile cells are read in place through getTile, so the reader only skips over them to
        // reach the event table.
        readPos += mapCols * mapRows * layerCount;
        byte len = readByte();
        mapScripts = new String[len];
        mapEventIds = new int[len];
        // Each event entry is a two-byte big-endian cell index, a length byte, and that many bytes
        // of script name. Java evaluates the left readByte first, so that byte is the high byte.
        for (int i = 0; i < len; i++) {
            int tile = readByte() << 8 | readByte() & 0xff;
            byte nameLength = readByte();
            mapEventIds[i] = tile;
            String scriptName = new String(mapData, readPos, nameLength);
            readPos += nameLength;
            mapScripts[i] = scriptName;
        }
        spawnTileId = readByte();
        loadTileset(tileset);
        tilesetName = tileset;
        // Number of whole tiles that fit on screen, e.g. 208 / 16 = 13 rows.
        viewTilesW = screenWidth / tileW;
        viewTilesH = screenHeight / tileH;
        scriptState = SCRIPT_RUN;
        return true;
    }

    /**
     * Clears floating texts and tile images but not the actor list, which clearImageCache empties.
     */
    public void clearActors() {
        floatTexts.removeAllElements();
        tileImages = null;
        System.gc();
    }

    /**
     * Cuts the sheet into map-sized tiles; image n of the result is drawn for tile number n + 1,
     * because tile 0 means an empty cell.
     */
    public void loadTileset(String tileset) {
        System.gc();
        clearActors();
        tileImages = splitImage(stagePak.loadImage(tileset), tileW, tileH, -1);
        System.gc();
    }

    /**
     * Finds the map event script index of a tile
     */
    public int findEventIndex(int tileIndex) {
        // Returns the first event whose cell matches; entries with a null script are skipped.
        for (int i = 0; i < mapEventIds.length; i++) {
            if (tileIndex == mapEventIds[i] && mapScripts[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Is this key used to confirm in menus?
     */
    public static boolean isSelectKey(int key) {
        // The left soft key, 5 and fire all confirm.
        if (key != KEY_SOFT_LEFT && key != KEY_5 && key != KEY_FIRE) {
            return false;
        }
        return true;
    }

    /**
     * Dispatches by mode. In play, keys set held flags or open menus, and handleInput then moves
     * the hero at once, so a tap moves a step even between frames. On menu screens keys go to the
     * active Menu, and the right soft key closes the screen.
     */
    public void keyPressed(int key) {
        if (inputLocked) {
            return;
        }
        if (key == KEY_POUND) {
            poundHeld = true;
        }
        switch (state) {
            case MODE_GAME:
                switch (key) {
                    case KEY_SOFT_RIGHT: {
                        // The right soft key opens the four-icon game menu (status, bag, skills,
                        // quests), cut from /i.i.
                        Image[] icons = splitImage(commonPak.loadImage("/i.i"), 16, 16, -1);
                        tabMenu = new Menu(icons, screenWidth / 2 - 36, screenHeight - 80, 1, 4);
                        tabMenu.pack();
                        tabMenu.cellWidth = 18;
                        tabMenu.cellHeight = 18;
                        tabMenu.labels = tabLabels;
                        tabMenu.activate();
                        state = MODE_GAME_MENU;
                        break;
                    }
                    case KEY_SOFT_LEFT: {
                        // Copies gameMenuItems so updateSoundLabel can rewrite entry 1 without
                        // changing the constant array.
                        String[] menuCopy = new String[gameMenuItems.length];
                        for (int index = 0; index < gameMenuItems.length; index++) {
                            menuCopy[index] = gameMenuItems[index];
                        }
                        systemMenu = new Menu(null, menuCopy, 22, 12, gameMenuItems.length, 1, 100);
                        updateSoundLabel();
                        systemMenu.center();
                        systemMenu.activate();
                        systemMenu.setVisible(true);
                        state = MODE_SYSTEM_MENU;
                        break;
                    }
                    case KEY_FIRE:
                    case KEY_5: {
                        // Acts only while the hero is idle (actionState 0). canMove is called here
                        // only for its side fields: if an actor rather than a tile blocks the hero
                        // and scriptBusy is clear, that actor's script is loaded.
                        if (hero.actionState == 0) {
                            if (!canMove(hero) && !scriptBusy && !collided && getActor(targetActor) != null
                                    && blockedTile >= 0 && blockedTile < mapCols * mapRows) {
                                if (getActor(targetActor).scriptName != null) {
                                    loadScript(stagePak, getActor(targetActor).scriptName);
                                }
                                scriptState = SCRIPT_RUN;
                            }
                            // Skill use: class 1 heals hp by skillDamage, and class 4 restores hp,
                            // mp and stamina by it, each only when mp covers the cost in attribute
                            // 5. The cast action then runs for the skill's attribute-9 time;
                            // without a skill, the plain attack action runs for 200.
                            if (hero.skillId >= 0) {
                                int classId = getSkillAttr(hero.skillId, 8);
                                int skillVal = skillDamage(hero.skillId);
                                if (hero.mp >= getSkillAttr(hero.skillId, 5)) {
                                    switch (classId) {
                                        case 1:
                                            healHp(skillVal);
                                            break;
                                        case 4:
                                            healHp(skillVal);
                                            addMp(skillVal);
                                            addStamina(skillVal);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                hero.setAction((byte) 3, getSkillAttr(hero.skillId, 9));
                            } else {
                                hero.setAction((byte) 1, 200);
                            }
                        }
                        // Returns so that a fire press neither moves the hero nor resets
                        // idleTicks.
                        return;
                    }
                    case KEY_DOWN:
                    case KEY_8:
                        downHeld = true;
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        rightHeld = true;
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        leftHeld = true;
                        break;
                    case KEY_UP:
                    case KEY_2:
                        upHeld = true;
                        break;
                    case KEY_POUND:
                        toggleBag();
                        break;
                    case KEY_STAR:
                        // Cycle to the next learned skill
                        for (int index = 0; index < skillLevels.length; index++) {
                            // Advances at least once and wraps, giving up after skillLevels.length
                            // tries, so with only one skill learned it comes back to that skill.
                            // From 2 with levels {1, -1, 1, -1} it goes to 3, then 0, and stops.
                            currentSkill++;
                            if (currentSkill >= skillLevels.length) {
                                currentSkill = 0;
                            }
                            if (skillLevels[currentSkill] > 0) {
                                break;
                            }
                        }
                        hero.skillId = currentSkill;
                        // Only the new skill's icon is cut from /mf.i, and setting labelTimer to 0
                        // shows its name for 20 frames.
                        skillIcon = splitImage(commonPak.loadImage("/mf.i"), 12, 12, hero.skillId)[0];
                        labelTimer = 0;
                        break;
                    // Corner keys set two flags, which handleInput reads as a diagonal.
                    case KEY_1:
                        upHeld = true;
                        leftHeld = true;
                        break;
                    case KEY_3:
                        upHeld = true;
                        rightHeld = true;
                        break;
                    case KEY_7:
                        downHeld = true;
                        leftHeld = true;
                        break;
                    case KEY_9:
                        downHeld = true;
                        rightHeld = true;
                        break;
                    default:
                        break;
                }
                // Moves right away for the new flags instead of waiting for the next frame.
                handleInput();
                idleTicks = 0;
                break;
            // Any key lets the script run again and returns to play.
            case MODE_ITEMS_CHECK:
                scriptState = SCRIPT_RUN;
                state = MODE_GAME;
                break;
            // Any key ends the current message early.
            case MODE_MESSAGE:
                endTransition();
                break;
            case MODE_GAME_MENU:
                tabMenu.handleKey(key);
                if (key == KEY_SOFT_RIGHT) {
                    tabMenu = null;
                    state = MODE_GAME;
                }
                break;
            case MODE_STATUS:
                // Mode 3 means the attribute list has focus: up and down move within it, and right
                // spends a point through onMenuAction.
                if (statusMenu.mode == 3) {
                    if (key == KEY_UP || key == KEY_DOWN) {
                        attrMenu.handleKey(key);
                    }
                    if (key == KEY_RIGHT) {
                        onMenuAction(attrMenu, 0, attrMenu.getSelected());
                    }
                }
                // Of the non-select keys, only the right soft key acts: it closes the screen and
                // reloads the tiles freed when the screen opened.
                if (key != KEY_SOFT_LEFT && key != KEY_5 && key != KEY_FIRE) {
                    if (key == KEY_SOFT_RIGHT) {
                        statusMenu = null;
                        attrMenu = null;
                        loadTileset(tilesetName);
                        state = MODE_GAME;
                    }
                    break;
                }
                // A select key toggles focus. From mode 7 it moves to the attribute list (mode 3,
                // focus 7, which also makes paint draw attrMenu); otherwise it returns to the
                // status list (mode 7, focus 0).
                if (statusMenu.mode == 7) {
                    statusMenu.mode = 3;
                    statusMenu.focus = 7;
                    attrMenu.activate();
                    break;
                }
                statusMenu.mode = 7;
                statusMenu.focus = 0;
                statusMenu.activate();
                break;
            case MODE_SYSTEM_MENU:
                systemMenu.handleKey(key);
                if (key == KEY_SOFT_RIGHT) {
                    systemMenu = null;
                    state = MODE_GAME;
                }
                break;
            case MODE_BAG:
                // While a message is shown in the bag, the first key only dismisses it and gives
                // focus to the shop list.
                if (messageMenu != null) {
                    messageMenu = null;
                    scriptState = SCRIPT_RUN;
                    shopMenu.activate();
                    break;
                }
                // An open action menu takes all keys, and the right soft key closes it and gives
                // focus back to the list it came from. String[].equals compares references, so
                // this works because showItemMenu hands the Menu the constant arrays themselves.
                if (actionMenu != null) {
                    actionMenu.handleKey(key);
                    if (key == KEY_SOFT_RIGHT) {
                        if (actionMenu.items.equals(useDropItems)) {
                            bagMenu.activate();
                        } else if (actionMenu.items.equals(unequipDropItems)) {
                            equipMenu.activate();
                        } else if (actionMenu.items.equals(buyCancelItems)) {
                            shopMenu.activate();
                        } else if (actionMenu.items.equals(sellCancelItems)) {
                            bagMenu.activate();
                        }
                        actionMenu = null;
                    }
                    break;
                }
                // Without a shop the upper panel is the equipment menu, where right moves focus to
                // the bag.
                if (!shopOpen) {
                    if (equipMenu.isActive()) {
                        if (key == KEY_RIGHT) {
                            bagMenu.activate();
                        }
                        equipMenu.handleKey(key);
                    }
                } else if (shopMenu.isActive()) {
                    shopMenu.handleKey(key);
                }
                if (bagMenu.isActive()) {
                    // Pound sorts the bag by item id with a selection sort, empty slots last: -1
                    // becomes 127 so it sorts after any id, then changes back. {5, -1, 2} becomes
                    // {5, 127, 2}, then {2, 5, 127}, then {2, 5, -1}, and the bag menu is rebuilt
                    // in the new order.
                    if (key == KEY_POUND) {
                        // Sort the bag, empty slots last
                        for (int index = 0; index < bagItems.length; index++) {
                            if (bagItems[index] == -1) {
                                bagItems[index] = 127;
                            }
                        }
                        for (int index = 0; index < bagItems.length - 1; index++) {
                            byte temp = bagItems[index];
                            int pivot = index;
                            for (int nestedIndex = index + 1; nestedIndex < bagItems.length; nestedIndex++) {
                                if (bagItems[nestedIndex] < temp) {
                                    temp = bagItems[nestedIndex];
                                    pivot = nestedIndex;
                                }
                            }
                            bagItems[pivot] = bagItems[index];
                            bagItems[index] = temp;
                        }
                        for (int index = 0; index < bagItems.length; index++) {
                            if (bagItems[index] == 127) {
                                bagItems[index] = -1;
                            }
                        }
                        bagMenu = buildMenu(0);
                    }
                    bagMenu.handleKey(key);
                }
                // Leaving the bag frees its images and reloads the map tiles that toggleBag
                // released.
                if (key == KEY_SOFT_RIGHT) {
                    portraitImage = null;
                    bagMenu = null;
                    equipMenu = null;
                    shopMenu = null;
                    itemIcons = null;
                    shopOpen = false;
                    System.gc();
                    loadTileset(tilesetName);
                    state = MODE_GAME;
                }
                break;
            case MODE_SKILL_MENU: {
                if (skillDetailMenu != null) {
                    if (isSelectKey(key)) {
                        // A point is spent only when the detail shows the upgrade label
                        // upgradeStatus[0]. An unlearned skill (-1) is raised twice here, so it
                        // goes straight to level 1.
                        if (hero.skillPoints > 0 && skillDetailMenu.items[0].compareTo(upgradeStatus[0]) == 0) {
                            hero.skillPoints--;
                            if (skillLevels[skillGrid.getSelected()] == -1) {
                                skillLevels[skillGrid.getSelected()]++;
                            }
                            skillLevels[skillGrid.getSelected()]++;
                            showSkillDetail();
                        }
                        break;
                    }
                    // Closing the detail rebuilds the grid but keeps the selected skill.
                    if (key == KEY_SOFT_RIGHT) {
                        skillDetailMenu = null;
                        int activeSub = skillGrid.getSelected();
                        buildSkillGrid();
                        skillGrid.selected = activeSub;
                        skillGrid.activate();
                    }
                    break;
                }
                // Left and right walk the skills in slotOrder rather than the grid's own order:
                // after the grid handles the key, its selection is looked up in slotOrder and
                // moved one place. If the selection is skill 3 (place 2), left makes it
                // slotOrder[1], skill 0. Raw codes 4 and 6 are accepted as well.
                skillGrid.handleKey(key);
                int sel = 0;
                for (int i = 0; i < slotOrder.length; i++) {
                    if (slotOrder[i] == skillGrid.getSelected()) {
                        sel = i;
                    }
                }
                if ((key == KEY_LEFT || key == 4) && sel > 0) {
                    sel--;
                }
                if ((key == KEY_RIGHT || key == 6) && sel < slotOrder.length - 1) {
                    sel++;
                }
                skillGrid.selected = slotOrder[sel];
                // Leaving the skill screen frees its images and reloads the map tiles.
                if (key == KEY_SOFT_RIGHT) {
                    skillGrid = null;
                    skillTreeImage = null;
                    lockedIcon = null;
                    System.gc();
                    loadTileset(tilesetName);
                    state = MODE_GAME;
                }
                break;
            }
            case MODE_ROLE_MENU:
                roleMenu.handleKey(key);
                if (key == KEY_SOFT_RIGHT) {
                    roleMenu = null;
                    state = MODE_MENU;
                }
                break;
            case MODE_BUY:
                // The right soft key cancels back to the bag with the bag list focused.
                buyModeMenu.handleKey(key);
                if (key == KEY_SOFT_RIGHT) {
                    buyModeMenu = null;
                    state = MODE_BAG;
                    bagMenu.activate();
                }
                this.repaint();
                break;
            case MODE_TITLE:
                // Any key on the title screen builds the main menu and switches to MODE_MENU.
                mainMenu = new Menu(null, mainMenuItems, 23, 22, mainMenuItems.length, 1, 64);
                mainMenu.align = 1;
                mainMenu.center();
                state = MODE_MENU;
                this.repaint();
                break;
            case MODE_HELP:
                helpMenu.handleKey(key);
                // A select key gives focus back to the main menu; the right soft key also drops
                // the help menu.
                if (isSelectKey(key)) {
                    mainMenu.activate();
                    state = MODE_MENU;
                }
                if (key == KEY_SOFT_RIGHT) {
                    helpMenu = null;
                    state = MODE_MENU;
                }
                this.repaint();
                break;
            case MODE_MENU:
                // The main menu moves first, and its current row then decides what a select key
                // does.
                mainMenu.handleKey(key);
                menuIndex = mainMenu.getSelected();
                switch (key) {
                    case KEY_SOFT_RIGHT:
                        state = MODE_TITLE;
                        return;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        switch (menuIndex) {
                            case 0:
                                buildCharacterList();
                                state = MODE_ROLE_MENU;
                                break;
                            case 1:
                            case 2: {
                                // Rows 1 and 2 show helpTexts[0] and helpTexts[1], wrapped 10
                                // pixels narrower than the screen.
                                String[] helpLines = wrapText(helpTexts[menuIndex - 1], screenWidth - 10);
                                helpMenu = new Menu(null, helpLines, -2, 5, 7, 1, screenWidth);
                                helpMenu.showBorder = false;
                                helpMenu.textColor = COLOR_WHITE;
                                helpMenu.drawBackground = false;
                                helpMenu.modal = true;
                                state = MODE_HELP;
                                break;
                            }
                            case 3:
                                // state -1 marks quitting, so serviceRepaints is skipped after the
                                // repaint.
                                state = -1;
                                X.quit();
                                return;
                            default:
                                break;
                        }
                        this.repaint();
                        if (state != -1) {
                            this.serviceRepaints();
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Row 0 is the new-role entry and row i is the name in RLS record i. If the store cannot be
     * read, only row 0 is listed. At most four rows show at once.
     */
    private void buildCharacterList() {
        String[] names = new String[1];
        names[0] = newRoleLabel;
        try {
            RecordStore store = RecordStore.openRecordStore("RLS", true);
            if (store.getNumRecords() > 0) {
                names = new String[store.getNumRecords() + 1];
                names[0] = newRoleLabel;
                for (int idx = 0; idx < store.getNumRecords(); idx++) {
                    byte[] bytes = store.getRecord(idx + 1);
                    ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                    names[idx + 1] = new DataInputStream(bis).readUTF();
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        int rows = names.length;
        if (rows > 4) {
            rows = 4;
        }
        roleMenu = new Menu(selectRoleLabel, names, 0, 0, rows, 1, screenWidth - 40);
        roleMenu.align = 1;
        roleMenu.center();
        roleMenu.activate();
    }

    /**
     * Any release clears every held flag, so letting go of one key of a pair (say 2 while 4 is
     * still down) stops all movement.
     */
    protected void keyReleased(int keyCode) {
        poundHeld = false;
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        starHeld = false;
        switch (keyCode) {
            case KEY_DOWN:
            case KEY_8:
                downHeld = false;
                break;
            case KEY_RIGHT:
            case KEY_6:
                rightHeld = false;
                break;
            case KEY_LEFT:
            case KEY_4:
                leftHeld = false;
                break;
            case KEY_UP:
            case KEY_2:
                upHeld = false;
                break;
            case KEY_POUND:
                poundHeld = false;
                break;
            case KEY_STAR:
                starHeld = false;
                break;
            case KEY_1:
                upHeld = false;
                leftHeld = false;
                break;
            case KEY_3:
                upHeld = false;
                rightHeld = false;
                break;
            case KEY_7:
                downHeld = false;
                leftHeld = false;
                break;
            case KEY_9:
                downHeld = false;
                rightHeld = false;
                break;
            default:
                break;
        }
    }

    /**
     * Returns |base * (curve + r) / 100| with r = nextInt() % mod, which lies between -(mod - 1)
     * and mod - 1. For base 50, curve 60 and mod 30, the factor is 31 to 89 and the result 15 to
     * 44.
     */
    private int randomRange(int base, int curve, int mod) {
        return Math.abs(base * (curve + random.nextInt() % mod) / 100);
    }

    /**
     * Probes with a copy moving twice as fast, so contact is found one step early without moving
     * the real sprite; canMove sets targetActor to the actor met.
     */
    public void onMonsterAttack(Sprite sprite) {
        Sprite copy = new Sprite(sprite);
        copy.speed *= 2;
        if (!canMove(copy) && targetActor > 0) {
            Sprite monster = getActor(targetActor);
            // Hero attacking: the target plays its strike if it can attack, and it takes
            // hero.attack when 1 + |nextInt() % 100| (1 to 100) is at most hitRate, which makes
            // hitRate a percentage. At 0 hp or less the target dies.
            if (copy.kind == 1 && targetActor > 0) {
                if (monster.attack > 0) {
                    monster.strike();
                }
                if (Math.abs(random.nextInt() % 100) + 1 <= hero.hitRate) {
                    monster.hp -= hero.attack;
                }
                if (monster.hp <= 0) {
                    killMonster(monster, targetActor);
                }
            } else if (hero.hp >= 0 && !collided) {
                vibrate();
                int dmg = monster.attack - hero.defense;
                if (dmg <= 0) {
                    dmg = monster.attack / 3;
                }
                if (random.nextInt() % 2 != 1) {
                    hero.hp -= dmg;
                }
                if (hero.hp < 0) {
                    tabMenu = null;
                    showGameOver();
                }
            }
        }
    }

    /**
     * Drop roll 0 to 9: 0 to 5 give gold from randomRange(attack, 60, 30), 6 gives a random item,
     * and 7 to 9 give nothing. Setting labelTimer to 20 shows the drop text for 20 frames.
     */
    public void killMonster(Sprite monster, int actorId) {
        int dropType = Math.abs(random.nextInt() % 10);
        if (dropType <= 5) {
            int money = randomRange(monster.attack, 60, 30);
            hero.gold += money;
            labelTimer = 20;
            msgText = "得到:" + money + "金币";
        } else if (dropType == 6) {
            int found = 0;
            int index = 0;
            int category = 0;
            // Draws a random category and index until the item's level requirement (attribute 3)
            // is at most hero.level + 3.
            while (found == 0) {
                category = Math.abs(random.nextInt() % categorySizes.length);
                index = Math.abs(random.nextInt() % categorySizes[category]);
                if (getItemAttr(itemIdOf(category, index), 3) - hero.level <= 3) {
                    found = 1;
                }
            }
            giveItem((byte) itemIdOf(category, index), false);
            labelTimer = 20;
            msgText = "得到:" + itemNames[itemIdOf(category, index)];
        }
        // Experience gained is a quarter of the monster's maximum hp.
        hero.exp += monster.maxHp / 4;
        if (monster != null) {
            loadScript(stagePak, monster.deathScript);
        }
        monster.skillId = -1;
        // A floating effect starts at the monster's centre before the actor is removed.
        FloatText floatItem = new FloatText((byte) 0, monster, this, monster.posX + monster.width / 2,
                monster.posY + monster.height / 2);
        floatTexts.addElement(floatItem);
        hero.actionState = 0;
        removeActor(actorId);
        // The level-up check uses the fresh threshold and announces the new level for 500 ms.
        if (hero.exp >= getNextLevelExp()) {
            levelUp();
            showMessage("升级至:" + hero.level, 500, false);
        }
    }

    /**
     * Inverse of categoryOf: category 2, index 1 gives 7 + 3 + 1 = 11.
     */
    private int itemIdOf(int category, int index) {
        int id = 0;
        for (int i = 0; i < category; i++) {
            id += categorySizes[i];
        }
        return id + index;
    }

    /**
     * Each item record holds ITEM_ATTR_COUNT signed big-endian 16-bit values after the two-byte
     * count, so the offset is id * 20 + index * 2 + 2; item 3, attribute 2 reads bytes 66 and 67.
     * Shop type 1 reads armDataAlt unless priceMode is 2. Attributes used: 0 special type, 1
     * consumable when 0, 2 price, 3 level, 4 hp, 5 mp, 6 attack, 7 defense, 8 hit rate, 9 stamina.
     */
    public static int getItemAttr(int id, int index) {
        if (shopType == 1) {
            if (priceMode == 2) {
                int offset = id * ITEM_ATTR_COUNT * ITEM_ATTR_BYTES + index * ITEM_ATTR_BYTES + 1 * ITEM_ATTR_BYTES;
                return armData[offset] << 8 | armData[offset + 1] & 0xff;
            }
            int offset = id * ITEM_ATTR_COUNT * ITEM_ATTR_BYTES + index * ITEM_ATTR_BYTES + 1 * ITEM_ATTR_BYTES;
            return armDataAlt[offset] << 8 | armDataAlt[offset + 1] & 0xff;
        }
        int offset = id * ITEM_ATTR_COUNT * ITEM_ATTR_BYTES + index * ITEM_ATTR_BYTES + 1 * ITEM_ATTR_BYTES;
        return armData[offset] << 8 | armData[offset + 1] & 0xff;
    }

    /**
     * Same layout for skills: skill 2, attribute 5 reads bytes 40 + 10 + 2 = 52 and 53. Attributes
     * used: 1 (2 adds the skill to shown damage), 2 prerequisite skill (999 for none), 3 level
     * required, 4 maximum level, 5 mp cost, 6 base value, 7 growth per level in percent, 8 effect
     * class, 9 action time.
     */
    public static int getSkillAttr(int skillId, int attrIndex) {
        int offset = skillId * ATTR_COUNT * ATTR_BYTES + attrIndex * ATTR_BYTES + 1 * ATTR_BYTES;
        return skillAttrData[offset] << 8 | skillAttrData[offset + 1] & 0xff;
    }

    /**
     * One 12×12 icon per skill from /mf.i, placed at slotX/slotY in 15-pixel cells, with focus on
     * the grid.
     */
    private void buildSkillGrid() {
        Image[] icons = splitImage(commonPak.loadImage("/mf.i"), 12, 12, -1);
        int[] sizes = new int[8];
        for (int index = 0; index < sizes.length; index++) {
            sizes[index] = 15;
        }
        skillGrid = new Menu(icons, 0, 0, 8, 1);
        skillGrid.setLayout(slotX, slotY, sizes, sizes);
        skillGrid.pack();
        skillGrid.drawBackground = false;
        skillGrid.customLayout = true;
        skillGrid.setVisible(true);
        skillGrid.activate();
    }

    /**
     * Lines follow statNames order. Damage shows attack * 80% to attack * 120%, plus skillDamage
     * when the current skill's attribute 1 is 2; attack 50 with no bonus shows 40-60.
     */
    private String[] buildStatusText() {
        String[] lines = new String[statNames.length];
        lines[0] = statNames[0] + ":" + hero.level;
        lines[1] = statNames[1] + ":" + hero.exp;
        lines[2] = statNames[2] + ":" + getNextLevelExp();
        lines[3] = statNames[3] + ":" + hero.hp + "/" + hero.maxHp;
        lines[4] = statNames[4] + ":" + hero.mp + "/" + hero.maxMp;
        lines[5] = statNames[5] + ":" + hero.stamina + "/" + hero.maxStamina;
        int skillBonus = 0;
        if (getSkillAttr(hero.skillId, 1) == 2) {
            skillBonus = skillDamage(hero.skillId);
        }
        lines[6] = statNames[6] + ":" + (hero.attack * 80 / 100 + skillBonus) + "-" + (hero.attack * 120 / 100 + skillBonus);
        lines[7] = statNames[7] + ":" + hero.defense;
        lines[8] = statNames[8] + ":" + hero.hitRate + "%";
        lines[9] = statNames[9] + ":" + hero.statPoints;
        return lines;
    }

    private String[] buildAttrText() {
        String[] lines = new String[attrNames.length];
        lines[0] = attrNames[0] + " - " + hero.strength;
        lines[1] = attrNames[1] + " - " + hero.agility;
        lines[2] = attrNames[2] + " - " + hero.vitality;
        lines[3] = attrNames[3] + " - " + hero.energy;
        return lines;
    }

    /**
     * Frees the map tiles to make room, then loads the item icons and builds the bag. The portrait
     * and equipment panel are built only outside shops, and openShop adds the shop list
     * afterwards. MODE_FADE covers the loading.
     */
    private void toggleBag() {
        state = MODE_FADE;
        tileImages = null;
        System.gc();
        if (!shopOpen) {
            portraitImage = commonPak.loadImage("/p.i");
        }
        itemIcons = splitImage(commonPak.loadImage("/a.i"), 16, 16, -1);
        bagMenu = buildMenu(0);
        if (!shopOpen) {
            equipMenu = buildEquipMenu();
        }
        state = MODE_BAG;
    }

    /**
     * Called by a menu when an entry is chosen
     */
    public void onMenuAction(Object source, int key, int option) {
        // Shared callback for every menu: the source is compared by reference with the current
        // menu fields, option is the chosen row, and key is the key that chose it.
        if (source == buyModeMenu) {
            int selected = shopMenu.getSelected();
            byte itemId = shopIds[selected];
            // Option 0 buys by SMS. The shop cell decides how many copies of item shopIds[cell]
            // are added once the message is sent (one to four, as each message text says), and the
            // bag icons are refreshed.
            switch (option) {
                case 0:
                    switch (selected) {
                        case 0:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到3个小红瓶，继续游戏！")) {
                                for (int i = 0; i < 3; i++) {
                                    giveItem(itemId, false);
                                }
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 1:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到1个大红瓶，继续游戏！")) {
                                giveItem(itemId, false);
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 2:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到3个小蓝瓶，继续游戏！")) {
                                for (int i = 0; i < 3; i++) {
                                    giveItem(itemId, false);
                                }
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 3:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到1个大蓝瓶，继续游戏！")) {
                                giveItem(itemId, false);
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 4:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到1个回复剂，继续游戏！")) {
                                giveItem(itemId, false);
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 5:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到3个回城卷轴，继续游戏！")) {
                                for (int i = 0; i < 3; i++) {
                                    giveItem(itemId, false);
                                }
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 6:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到1个辨视卷轴，继续游戏！")) {
                                giveItem(itemId, false);
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 7:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到1个兽皮盔，继续游戏！")) {
                                giveItem(itemId, false);
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 8:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到1个青铜盔，继续游戏！")) {
                                giveItem(itemId, false);
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 9:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到1个黄金盔，继续游戏！")) {
                                giveItem(itemId, false);
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 10:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到1个祝福头巾，继续游戏！")) {
                                giveItem(itemId, false);
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 11:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到1个地狱头巾，继续游戏！")) {
                                giveItem(itemId, false);
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 12:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到1个圣灵头巾，继续游戏！")) {
                                giveItem(itemId, false);
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 13:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到3个毁灭符，继续游戏！")) {
                                for (int i = 0; i < 3; i++) {
                                    giveItem(itemId, false);
                                }
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 14:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到2个法术符，继续游戏！")) {
                                for (int i = 0; i < 2; i++) {
                                    giveItem(itemId, false);
                                }
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 15:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到1个众神符，继续游戏！")) {
                                giveItem(itemId, false);
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 16:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到4个短木杖，继续游戏！")) {
                                for (int i = 0; i < 4; i++) {
                                    giveItem(itemId, false);
                                }
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 17:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到2个长木杖，继续游戏！")) {
                                for (int i = 0; i < 2; i++) {
                                    giveItem(itemId, false);
                                }
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 18:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到2个神木杖，继续游戏！")) {
                                for (int i = 0; i < 2; i++) {
                                    giveItem(itemId, false);
                                }
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 19:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到1个暗羽杖，继续游戏！")) {
                                giveItem(itemId, false);
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 20:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到2个神龙杖，继续游戏！")) {
                                for (int i = 0; i < 2; i++) {
                                    giveItem(itemId, false);
                                }
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 21:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到1个天赐杖，继续游戏！")) {
                                giveItem(itemId, false);
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 22:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到4个皮甲，继续游戏！")) {
                                for (int i = 0; i < 4; i++) {
                                    giveItem(itemId, false);
                                }
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 23:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到2个青铜铠甲，继续游戏！")) {
                                for (int i = 0; i < 2; i++) {
                                    giveItem(itemId, false);
                                }
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 24:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到2个玫瑰法衣，继续游戏！")) {
                                for (int i = 0; i < 2; i++) {
                                    giveItem(itemId, false);
                                }
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 25:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到1个精灵法衣，继续游戏！")) {
                                giveItem(itemId, false);
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 26:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到2个圆木盾，继续游戏！")) {
                                for (int i = 0; i < 2; i++) {
                                    giveItem(itemId, false);
                                }
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 27:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到4个三角盾，继续游戏！")) {
                                for (int i = 0; i < 4; i++) {
                                    giveItem(itemId, false);
                                }
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 28:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到2个青铜盾，继续游戏！")) {
                                for (int i = 0; i < 2; i++) {
                                    giveItem(itemId, false);
                                }
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 29:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到1个魔石盾，继续游戏！")) {
                                giveItem(itemId, false);
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 30:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到1个守护盾，继续游戏！")) {
                                giveItem(itemId, false);
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 31:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到1个魔龙盾，继续游戏！")) {
                                giveItem(itemId, false);
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 32:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到1个粗布靴，继续游戏！")) {
                                giveItem(itemId, false);
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 33:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到3个合金靴，继续游戏！")) {
                                for (int i = 0; i < 3; i++) {
                                    giveItem(itemId, false);
                                }
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        case 34:
                            if (sendSms(smsNumber, buySmsPrefix + "COME ON 黄金法师：短信购买，已经得到2个黄金靴，继续游戏！")) {
                                for (int i = 0; i < 2; i++) {
                                    giveItem(itemId, false);
                                }
                                bagMenu.icons = toImages(bagItems);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Option 1 pays the gold price from attribute 2, read from armDataAlt here because
                // showItemMenu set priceMode to 1. Gold is taken only when giveItem finds a free
                // slot.
                case 1:
                    if (hero.gold - getItemAttr(itemId, 2) >= 0) {
                        if (giveItem(itemId, true) >= 0) {
                            hero.gold -= getItemAttr(itemId, 2);
                        }
                        bagMenu.icons = toImages(bagItems);
                        break;
                    }
                    showMessage("您的金币不够！", 2000, false);
                    break;
                default:
                    break;
            }
            // Always returns to the shop list in MODE_BAG. A message shown above stays visible as
            // messageMenu, which the bag screen draws and dismisses on the next key.
            buyModeMenu = null;
            actionMenu = null;
            shopMenu.activate();
            state = MODE_BAG;
        }
        // Tab rows: 0 status, 1 bag, 2 skill tree, 3 runs the quest script /ms.s. The status and
        // skill screens free the map tiles first.
        if (source == tabMenu) {
            switch (option) {
                case 0:
                    tileImages = null;
                    System.gc();
                    statusMenu = new Menu(null, buildStatusText(), 5, 4, 7, 1, screenWidth - 8);
                    statusMenu.setVisible(true);
                    statusMenu.textColor = COLOR_WHITE;
                    statusMenu.drawBackground = false;
                    attrMenu = new Menu(null, buildAttrText(), 0, 63, 4, 1, 60);
                    attrMenu.setVisible(true);
                    attrMenu.drawBackground = false;
                    state = MODE_STATUS;
                    break;
                case 1:
                    toggleBag();
                    break;
                case 2:
                    tileImages = null;
                    System.gc();
                    skillTreeImage = commonPak.loadImage("/sk.i");
                    buildSkillGrid();
                    lockedIcon = commonPak.loadImage("/mk.i");
                    state = MODE_SKILL_MENU;
                    break;
                case 3:
                    state = MODE_GAME;
                    loadScript(commonPak, "/ms.s");
                    break;
                default:
                    break;
            }
            // The tab menu is dropped after any choice, including the placeholder one built by
            // openShop.
            tabMenu.icons = null;
            tabMenu = null;
            System.gc();
        } else if (source == systemMenu) {
            switch (option) {
                // Save and quit: the saving message is painted, the game is saved, and then the
                // quit form is shown.
                case 0:
                    showMessage("正在保存数据...", 5000, false);
                    refresh();
                    saveGame();
                    showQuitForm();
                    break;
                // Toggles sound, which also saves the setting, and refreshes the on/off label.
                case 1:
                    if (soundOn == 1) {
                        setSound(false);
                    } else {
                        setSound(true);
                    }
                    updateSoundLabel();
                    break;
                case 2:
                    systemMenu = null;
                    state = MODE_GAME;
                    break;
                default:
                    break;
            }
        } else if (source == attrMenu && hero.statPoints > 0) {
            switch (attrMenu.getSelected()) {
                case 0:
                    hero.attack = hero.attack * 103 / 100;
                    hero.strength++;
                    break;
                case 1:
                    hero.defense = hero.defense * 104 / 100;
                    if (hero.hitRate < 100) {
                        hero.hitRate++;
                    }
                    hero.agility++;
                    break;
                case 2:
                    hero.maxStamina = hero.maxStamina * 103 / 100;
                    hero.maxHp = hero.maxHp * 103 / 100;
                    hero.vitality++;
                    break;
                case 3:
                    hero.maxMp = hero.maxMp * 104 / 100;
                    hero.energy++;
                    break;
                default:
                    break;
            }
            hero.statPoints--;
            statusMenu.items = buildStatusText();
            attrMenu.items = buildAttrText();
        } else if (source == roleMenu) {
            // Row 0 asks for a name; the OK command in commandAction stores it.
            if (roleMenu.getSelected() == 0) {
                Form form = new Form("新建角色");
                nameField = new TextField("输入玩家名字:", "", 10, 0);
                form.append(nameField);
                okCommand = new Command("确定", 4, 0);
                backCommand = new Command("返回", 2, 0);
                form.addCommand(okCommand);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                X.display.setCurrent(form);
            } else {
                // Any other row loads that slot, restoring from its save store when it has a
                // record. The loop is paused while loadGame runs on this thread, so it cannot step
                // the script halfway through; MODE_NEXT draws nothing meanwhile.
                saveSlot = roleMenu.getSelected();
                restoreSave = hasRecord("S" + saveSlot);
                roleName = roleMenu.items[saveSlot];
                roleMenu = null;
                bgImage = null;
                mainMenu = null;
                System.gc();
                state = MODE_NEXT;
                paused = true;
                loadGame(restoreSave);
                paused = false;
            }
        } else if (source == shopMenu) {
            // In shop type 1 the cell index is the item id; in type 0 it maps through shopItemIds,
            // and empty cells are ignored. Only non-negative key codes open an item, and left
            // returns to the bag.
            if (shopType == 1) {
                if (key == KEY_LEFT) {
                    bagMenu.activate();
                } else if (key >= 0 && shopMenu.getSelected() >= 0 && shopMenu.getSelected() < shopMenu.icons.length) {
                    showItemMenu(shopMenu.getSelected());
                }
            } else if (key == KEY_LEFT) {
                bagMenu.activate();
            } else if (key >= 0 && shopItemIds[shopMenu.getSelected()] >= 0) {
                showItemMenu(shopItemIds[shopMenu.getSelected()]);
            }
        } else if (source == bagMenu) {
            // Up moves focus to the panel above, either the equipment panel or the shop list.
            if (key == KEY_UP) {
                if (!shopOpen) {
                    equipMenu.activate();
                } else {
                    shopMenu.activate();
                }
            } else if (key >= 0 && bagItems[bagMenu.getSelected()] >= 0) {
                showItemMenu(bagItems[bagMenu.getSelected()]);
            }
        } else if (source == equipMenu) {
            if (equipSlots[equipMenu.getSelected()] >= 0) {
                showItemMenu(equipSlots[equipMenu.getSelected()]);
            }
        } else if (source == skillGrid) {
            showSkillDetail();
        } else if (source == actionMenu) {
            // Option 0 is the first action of whichever pair is shown: use or equip, unequip, buy,
            // or sell.
            switch (actionMenu.getSelected()) {
                case 0:
                    if (actionMenu.items.equals(useDropItems)) {
                        // Categories listed in slotCategories go to that equipment slot. Only
                        // category 0 (ids 0 to 6) is missing, so those items are consumed: the
                        // effect is applied and the slot emptied. Id 8 is category 1 and is worn
                        // in slot 1.
                        int slot = bagMenu.getSelected();
                        int equipIndex = findEquipSlot(categoryOf(bagItems[slot]));
                        byte itemId = bagItems[slot];
                        if (equipIndex < 0) {
                            applyItemEffect(bagItems[slot], 1);
                            bagItems[slot] = -1;
                            bagMenu.icons[slot] = null;
                        } else if (hero.level < getItemAttr(bagItems[slot], 3)) {
                            showMessage("等级未达到", 1000, false);
                        } else {
                            // Equipping swaps: the new item's effect is added, the old item moves
                            // into the bag slot just freed, and its effect is taken off.
                            byte oldId = -1;
                            Image oldImage = null;
                            if (equipSlots[equipIndex] > 0) {
                                oldId = equipSlots[equipIndex];
                                oldImage = equipMenu.icons[equipIndex];
                            }
                            equipSlots[equipIndex] = bagItems[slot];
                            equipMenu.icons[equipIndex] = bagMenu.icons[slot];
                            applyItemEffect(bagItems[slot], 1);
                            if (oldId >= 0) {
                                bagItems[slot] = oldId;
                                bagMenu.icons[slot] = oldImage;
                                applyItemEffect(oldId, -1);
                            } else {
                                bagItems[slot] = -1;
                                bagMenu.icons[slot] = null;
                            }
                        }
                        actionMenu = null;
                        bagMenu.activate();
                        // Type 5 records a new return point and closes the bag; type 6 closes it
                        // with the minimap timer reset, so the minimap shows for 3000 ms.
                        if (getItemAttr(itemId, 0) == 5) {
                            returnState = -1;
                            returnRow = -1;
                            returnCol = -1;
                            startStageEvent();
                            keyPressed(KEY_SOFT_RIGHT);
                        }
                        if (getItemAttr(itemId, 0) == 6) {
                            minimapTimer = 0L;
                            keyPressed(KEY_SOFT_RIGHT);
                        }
                        break;
                    }
                    if (actionMenu.items.equals(unequipDropItems)) {
                        // Unequipping needs a free bag slot; when the bag is full, giveItem shows
                        // a message and the item stays worn.
                        int slot = equipMenu.getSelected();
                        int bagSlot = giveItem(equipSlots[slot], false);
                        if (bagSlot >= 0) {
                            applyItemEffect(equipSlots[slot], -1);
                            equipSlots[slot] = -1;
                            bagMenu.icons[bagSlot] = equipMenu.icons[slot];
                            equipMenu.icons[slot] = null;
                        }
                        actionMenu = null;
                        equipMenu.activate();
                        break;
                    }
                    if (actionMenu.items.equals(buyCancelItems)) {
                        // Shop type 1 asks how to pay: by SMS, with the price text from
                        // altItemPrices, or in gold, with price attribute 2.
                        if (shopType == 1) {
                            int slot = shopMenu.getSelected();
                            String[] menuStrings = new String[buyModes.length];
                            for (int index = 0; index < buyModes.length; index++) {
                                if (index == 0) {
                                    menuStrings[index] = buyModes[index] + altItemPrices[slot];
                                }
                                if (index == 1) {
                                    menuStrings[index] = buyModes[index] + getItemAttr(slot, 2) + "金币1个";
                                }
                            }
                            buyModeMenu = new Menu(null, menuStrings, -2, 10, buyModes.length, 1, screenWidth - 20);
                            buyModeMenu.center();
                            buyModeMenu.activate();
                            buyModeMenu.setVisible(true);
                            buyModeMenu.pack();
                            state = MODE_BUY;
                            break;
                        }
                        // The gold shop buys directly; gold is taken only when a bag slot was
                        // free.
                        byte itemId = shopItemIds[shopMenu.getSelected()];
                        if (hero.gold >= getItemAttr(itemId, 2)) {
                            if (giveItem(itemId, false) >= 0) {
                                hero.gold -= getItemAttr(itemId, 2);
                            }
                            bagMenu.icons = toImages(bagItems);
                        } else {
                            showMessage("金钱不足！", 500, false);
                        }
                        actionMenu = null;
                        shopMenu.activate();
                        break;
                    }
                    if (actionMenu.items.equals(sellCancelItems)) {
                        // Selling pays half of the price from armData (priceMode 2) and empties
                        // the slot.
                        int slot = bagMenu.getSelected();
                        hero.gold += getItemAttr(bagItems[slot], 2) / 2;
                        bagItems[slot] = -1;
                        bagMenu.icons[slot] = null;
                        actionMenu = null;
                        bagMenu.activate();
                    }
                    break;
                // Option 1 drops the bag item, drops the worn item with its effect removed, or
                // cancels.
                case 1:
                    if (actionMenu.items.equals(useDropItems)) {
                        bagItems[bagMenu.getSelected()] = -1;
                        bagMenu.icons[bagMenu.getSelected()] = null;
                        bagMenu.activate();
                    } else if (actionMenu.items.equals(unequipDropItems)) {
                        applyItemEffect(equipSlots[equipMenu.getSelected()], -1);
                        equipSlots[equipMenu.getSelected()] = -1;
                        equipMenu.icons[equipMenu.getSelected()] = null;
                        equipMenu.activate();
                    } else if (actionMenu.items.equals(buyCancelItems)) {
                        shopMenu.activate();
                    } else if (actionMenu.items.equals(sellCancelItems)) {
                        bagMenu.activate();
                    }
                    actionMenu = null;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Equipment slot for an item category, or -1
     */
    private int findEquipSlot(int category) {
        // Returns the index in slotCategories, which is also the equipSlots index.
        for (int i = 0; i < slotCategories.length; i++) {
            if (category == slotCategories[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Multiplier 1 applies an item and -1 takes it off. Consumables (attribute 1 is 0) restore
     * current hp, mp and stamina, while other items raise the maxima. Attack, defense and hit rate
     * change in both cases, with hit rate capped at 100.
     */
    private void applyItemEffect(int itemIndex, int multiplier) {
        if (getItemAttr(itemIndex, 1) == 0) {
            healHp(multiplier * getItemAttr(itemIndex, 4));
            addMp(multiplier * getItemAttr(itemIndex, 5));
            addStamina(multiplier * getItemAttr(itemIndex, 9));
        } else {
            hero.maxHp += multiplier * getItemAttr(itemIndex, 4);
            hero.maxMp += multiplier * getItemAttr(itemIndex, 5);
            hero.maxStamina += multiplier * getItemAttr(itemIndex, 9);
        }
        hero.attack += multiplier * getItemAttr(itemIndex, 6);
        hero.defense += multiplier * getItemAttr(itemIndex, 7);
        hero.hitRate += multiplier * getItemAttr(itemIndex, 8);
        if (hero.hitRate > 100) {
            hero.hitRate = 100;
        }
    }

    /**
     * Checks in order: hero level below the requirement, skill already at its maximum,
     * prerequisite (attribute 2, 999 for none) not yet learned; otherwise the skill can be
     * upgraded. keyPressed tests the returned label itself to allow an upgrade.
     */
    private String skillStatus(int skillId) {
        if (hero.level < getSkillAttr(skillId, 3)) {
            return upgradeStatus[2];
        }
        if (skillLevels[skillId] >= getSkillAttr(skillId, 4)) {
            return upgradeStatus[1];
        }
        int required = getSkillAttr(skillId, 2);
        if (required != 999 && skillLevels[required] <= 0) {
            return upgradeStatus[2];
        }
        return upgradeStatus[0];
    }

    /**
     * The base value grows by attribute 7 percent for each level above 1, compounding with integer
     * division: base 20, growth 10 and level 3 give 22, then 24. Levels of 1 or below return the
     * base.
     */
    public int skillDamage(int skillId) {
        int damage = getSkillAttr(skillId, 6);
        for (int level = 1; level < skillLevels[skillId]; level++) {
            damage = damage * (100 + getSkillAttr(skillId, 7)) / 100;
        }
        return damage;
    }

    /**
     * A description longer than one character replaces the numbers. Otherwise the text lists the
     * level (or, when unlearned, the required level as a second option), the mp cost, and the
     * effect value labelled by class: 0 or less damage, 1 hp, 2 mp, 3 stamina, 4 all. The first
     * option is the status label, and selected -1 leaves no row chosen.
     */
    private void showSkillDetail() {
        int selectedIndex = skillGrid.getSelected();
        String message = "";
        String[] options = new String[1];
        if (skillDescriptions[selectedIndex].length() > 1) {
            message = message + skillDescriptions[selectedIndex];
            options[0] = skillStatus(selectedIndex);
        } else {
            if (skillLevels[selectedIndex] > 0) {
                options[0] = skillStatus(selectedIndex);
                message = message + skillInfoLabels[1] + ":" + skillLevels[selectedIndex] + "\n";
            } else {
                options = new String[2];
                options[0] = skillStatus(selectedIndex);
                options[1] = skillInfoLabels[0] + ":" + getSkillAttr(selectedIndex, 3);
            }
            if (getSkillAttr(selectedIndex, 5) > 0) {
                message = message + skillInfoLabels[3] + ":" + getSkillAttr(selectedIndex, 5);
            }
            int type = getSkillAttr(selectedIndex, 8);
            if (type <= 0 && getSkillAttr(selectedIndex, 6) > 0) {
                message = message + "\n" + skillInfoLabels[4] + ":" + skillDamage(selectedIndex);
            } else if (type == 1 && getSkillAttr(selectedIndex, 6) > 0) {
                message = message + "\n" + skillInfoLabels[5] + ":" + skillDamage(selectedIndex);
            } else if (type == 2 && getSkillAttr(selectedIndex, 6) > 0) {
                message = message + "\n" + skillInfoLabels[6] + ":" + skillDamage(selectedIndex);
            } else if (type == 3 && getSkillAttr(selectedIndex, 6) > 0) {
                message = message + "\n" + skillInfoLabels[7] + ":" + skillDamage(selectedIndex);
            } else if (type == 4 && getSkillAttr(selectedIndex, 6) > 0) {
                message = message + "\n" + skillInfoLabels[8] + ":" + skillDamage(selectedIndex);
            }
        }
        skillDetailMenu = new Menu(skillNames[selectedIndex] + "\n" + message, options, 0, 0, options.length, 1,
                screenWidth - 16);
        skillDetailMenu.textColor = COLOR_WHITE;
        skillDetailMenu.setVisible(true);
        skillDetailMenu.center();
        skillDetailMenu.selected = -1;
        skillDetailMenu.activate();
    }

    /**
     * Shows the detail and actions of an item
     */
    private void showItemMenu(int itemIndex) {
        // Chooses the action pair from the focused list and the shop flag, and sets priceMode to 2
        // only when selling, so prices show halved.
        priceMode = 1;
        String[] actions;
        if (bagMenu.isActive()) {
            if (!shopOpen) {
                actions = useDropItems;
            } else {
                actions = sellCancelItems;
                priceMode = 2;
            }
        } else if (!shopOpen) {
            actions = unequipDropItems;
        } else {
            actions = buyCancelItems;
        }
        String itemInformation = "";
        // Lists attributes 3 to 9 that have a positive value; itemAttrLabels is indexed by
        // attribute - 3. With none listed, the item description is shown instead.
        for (int i = 0; i < itemAttrIndices.length; i++) {
            int value = getItemAttr(itemIndex, itemAttrIndices[i]);
            if (value > 0) {
                itemInformation = itemInformation + itemAttrLabels[itemAttrIndices[i] - 3] + ":" + value + "\n";
            }
        }
        String information;
        if (itemInformation.length() <= 1) {
            information = itemDescriptions[itemIndex];
        } else {
            information = itemInformation.substring(0, itemInformation.length() - 1);
        }
        String message;
        // Outside shops no price is shown; type-1 purchases show the alternative name and price
        // text.
        if (!shopOpen) {
            message = itemNames[itemIndex] + '\n' + information;
        } else if (shopType == 1) {
            if (priceMode == 2) {
                message = itemNames[itemIndex] + "\n" + "价格:" + getItemAttr(itemIndex, 2) / priceMode + "金币" + '\n'
                        + information;
            } else {
                message = altItemNames[itemIndex] + "\n" + "价格:" + altItemPrices[itemIndex] + '\n' + information;
            }
        } else {
            message = itemNames[itemIndex] + "\n" + "价格:" + getItemAttr(itemIndex, 2) / priceMode + "金币" + '\n'
                    + information;
        }
        actionMenu = new Menu(message, actions, 0, 0, 2, 1, screenWidth - 16);
        actionMenu.center();
        actionMenu.pack();
        actionMenu.align = 1;
        actionMenu.activate();
    }

    /**
     * Adds the amount and caps hp at maxHp; a negative amount lowers hp with no lower bound.
     */
    public void healHp(int amount) {
        hero.hp += amount;
        if (hero.hp > hero.maxHp) {
            hero.hp = hero.maxHp;
        }
    }

    public void addStamina(int amount) {
        hero.stamina += amount;
        if (hero.stamina > hero.maxStamina) {
            hero.stamina = hero.maxStamina;
        }
    }

    /**
     * Adds half the amount, rounded toward zero, then caps at maxMp, so addMp(7) adds 3 and the
     * script command 'V', which passes maxMp, adds maxMp / 2.
     */
    public void addMp(int amount) {
        hero.mp += amount / 2;
        if (hero.mp > hero.maxMp) {
            hero.mp = hero.maxMp;
        }
    }

    /**
     * Synchronous repaint: serviceRepaints waits until paint has run.
     */
    public void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    public void repaintRegion(int x, int y, int width, int height) {
        this.repaint(x, y, width, height);
        this.serviceRepaints();
    }

    /**
     * Moves the hero according to the held keys
     */
    public void handleInput() {
        // Diagonals take priority over single directions, and down, up, right, left are checked in
        // that order when several are held; hero.update runs on every call, whether or not the
        // hero moved.
        if (upHeld && leftHeld) {
            moveHero(UP_LEFT);
        } else if (upHeld && rightHeld) {
            moveHero(UP_RIGHT);
        } else if (downHeld && leftHeld) {
            moveHero(DOWN_LEFT);
        } else if (downHeld && rightHeld) {
            moveHero(DOWN_RIGHT);
        } else if (downHeld) {
            moveHero(DOWN);
        } else if (upHeld) {
            moveHero(UP);
        } else if (rightHeld) {
            moveHero(RIGHT);
        } else if (leftHeld) {
            moveHero(LEFT);
        } else if (starHeld) {
            idleTicks++;
        }
        hero.update();
    }

    /**
     * Actor behaviour for one frame. Within 1 to 2 tiles of the hero horizontally it turns toward
     * the hero along x, otherwise within 1 to 2 tiles vertically it turns along y. If the actor
     * itself bumped the hero while a target is set, it may attack (nextInt() % 3 == 1, about one
     * in six) and returns true; other blocks make it face a random way and step if that is free.
     */
    public boolean updateActor(Sprite actor) {
        actor.update();
        if (!actor.active) {
            return false;
        }
        int horizDiff = Math.abs(actor.posX - hero.posX) / tileW;
        int vertDiff = Math.abs(actor.posY - hero.posY) / tileH;
        byte oldDir = actor.dir;
        if (horizDiff <= 2 && horizDiff > 0) {
            if (actor.posX > hero.posX) {
                actor.turn(2);
            } else if (actor.posX < hero.posX) {
                actor.turn(4);
            }
        } else if (vertDiff <= 2 && vertDiff > 0) {
            if (actor.posY > hero.posY) {
                actor.turn(3);
            } else if (actor.posY < hero.posY) {
                actor.turn(1);
            }
        }
        if (!canMove(actor)) {
            if (!collided && bumped) {
                if (targetActor > 0) {
                    if (random.nextInt() % 3 == 1 && actor.attack > 0) {
                        actor.setAction((byte) 1, 200);
                    }
                    return true;
                }
                // Bumped with no target: undo the turn toward the hero and pick a random heading.
                actor.dir = oldDir;
                randomTurn(actor, 1);
                return false;
            }
            randomTurn(actor, 1);
            if (canMove(actor)) {
                advanceActor(actor);
            }
        } else {
            advanceActor(actor);
        }
        if (actor.active) {
            // About one frame in thirty, an active actor also turns at random.
            randomTurn(actor, 30);
        }
        return false;
    }

    /**
     * Ends a message: clears it, lets the script run again, and returns to the mode saved by
     * showMessage.
     */
    private void endTransition() {
        messageElapsed = 0;
        messageMenu = null;
        scriptState = SCRIPT_RUN;
        state = resumeState;
        refresh();
    }

    /**
     * Draws by mode. The three play modes share one scene: tiles, actors, minimap and status
     * overlays, with the skill box, open menus, labels and HUD on top.
     */
    protected void paint(Graphics g) {
        g.setFont(font);
        switch (state) {
            case MODE_GAME:
            case MODE_GAME_MENU:
            case MODE_SYSTEM_MENU:
                try {
                    // No scene is drawn before a map has set the tile size.
                    if (tileW != 0 && tileH != 0 && state != MODE_FADE) {
                        minimapTimer += frameDelay;
                        int showMinimap = 1;
                        // showMinimap stays 1 (shown) until minimapTimer reaches 3000 ms.
                        if (minimapTimer >= 3000L) {
                            showMinimap = 0;
                        }
                        g.setColor(COLOR_BLACK);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        for (int row = getViewRow(); row < getViewRow() + getViewHeightTiles(); row++) {
                            for (int col = getViewCol(); col < getViewCol() + getViewWidthTiles(); col++) {
                                if (row < mapRows && col < mapCols && row >= 0 && col >= 0) {
                                    // Layer 0: tile number n draws tileImages[n - 1], and 0 leaves
                                    // a black cell. Layer 1 of blocking cells is drawn here, under
                                    // the actors.
                                    if (getTile(col, row, 0) != 0) {
                                        drawImage(g, tileImages[getTile(col, row, 0) - 1], col * tileW + viewX,
                                                row * tileH + viewY);
                                    } else {
                                        g.fillRect(col * tileW + viewX, row * tileH + viewY, tileW, tileH);
                                    }
                                    if (!isWalkable(row * mapCols + col) && getTile(col, row, 1) > 0) {
                                        drawImage(g, tileImages[getTile(col, row, 1) - 1], col * tileW + viewX,
                                                row * tileH + viewY);
                                    }
                                }
                            }
                        }
                        // Draw visible actors sorted by their bottom edge
                        int[] depths = new int[actors.size()];
                        int[] order = new int[actors.size()];
                        int visible = 0;
                        for (int i = 0; i < depths.length; i++) {
                            Sprite actor = (Sprite) actors.elementAt(i);
                            if (isOnScreen(actor)) {
                                depths[visible] = actor.posY + actor.height;
                                order[visible] = i;
                                visible++;
                            }
                        }
                        // Selection sort of the visible actors by bottom edge, so actors lower on
                        // screen are drawn later and overlap those behind them.
                        for (int i = 0; i < visible - 1; i++) {
                            int minDepth = depths[i];
                            int minOrder = order[i];
                            int minIndex = i;
                            for (int k = i + 1; k < visible; k++) {
                                if (depths[k] < minDepth) {
                                    minDepth = depths[k];
                                    minOrder = order[k];
                                    minIndex = k;
                                }
                            }
                            depths[minIndex] = depths[i];
                            depths[i] = minDepth;
                            order[minIndex] = order[i];
                            order[i] = minOrder;
                        }
                        for (int i = 0; i < visible; i++) {
                            ((Sprite) actors.elementAt(order[i])).draw(g, viewX, viewY);
                        }
                        // Layer 1 of walkable cells is drawn after the actors, so it covers them
                        // as foreground.
                        for (int row = getViewRow(); row < getViewRow() + getViewHeightTiles(); row++) {
                            for (int col = getViewCol(); col < getViewCol() + getViewWidthTiles(); col++) {
                                if (row < mapRows && col < mapCols && row >= 0 && col >= 0 && getTile(col, row, 1) != 0
                                        && isWalkable(row * mapCols + col)) {
                                    drawImage(g, tileImages[getTile(col, row, 1) - 1], col * tileW + viewX,
                                            row * tileH + viewY);
                                }
                            }
                        }
                        // Minimap: each cell is 2×2 pixels and the map is centred, and only
                        // spawn-tile cells get a white dot. A 20×15 map starts at ((176 - 40) / 2,
                        // (208 - 30) / 2) = (68, 89). The hero's cell is computed with a fixed
                        // 16-pixel divisor.
                        int mapX = (screenWidth - mapCols * 2) / 2;
                        int mapY = (screenHeight - mapRows * 2) / 2;
                        for (int row = 0; row < mapRows; row++) {
                            for (int col = 0; col < mapCols; col++) {
                                if (showMinimap != 0 && getTile(col, row, 0) == spawnTileId) {
                                    g.setColor(COLOR_WHITE);
                                    g.fillRect(col * 2 + mapX, row * 2 + mapY, 1, 1);
                                }
                            }
                        }
                        if (showMinimap != 0) {
                            g.setColor(COLOR_RED);
                            g.fillRect(hero.posX / 16 * 2 + mapX, hero.posY / 16 * 2 + mapY, 3, 3);
                        }
                        // Every actor's status overlay is drawn on top of the map.
                        for (int i = 0; i < actors.size(); i++) {
                            ((Sprite) actors.elementAt(i)).drawStatus(g);
                        }
                    }
                    for (int i = 0; i < floatTexts.size(); i++) {
                        ((FloatText) floatTexts.elementAt(i)).draw(g, viewX, viewY);
                    }
                } catch (Exception ex) {
                }
                g.setColor(COLOR_YELLOW);
                // Framed box at the top left holding the current skill's icon.
                g.drawRoundRect(2, 2, 15, 15, 3, 3);
                g.setColor(COLOR_BLACK);
                g.fillRect(3, 3, 14, 14);
                drawImage(g, skillIcon, 4, 4);
                if (tabMenu != null) {
                    tabMenu.draw(g);
                }
                if (systemMenu != null) {
                    systemMenu.draw(g);
                }
                if (popupMenu != null) {
                    popupMenu.draw(g);
                }
                // Below 20 the skill name is shown, from 20 to 39 msgText at the top right, and
                // after that msgText is cleared.
                if (labelTimer < 20) {
                    drawOutlinedString(g, skillNames[hero.skillId], 20, 4, COLOR_BLACK, COLOR_WHITE);
                } else if (labelTimer >= 20 && labelTimer < 40) {
                    drawOutlinedString(g, msgText, screenWidth - stringWidth(msgText, font) - 6, 4, COLOR_BLACK, COLOR_WHITE);
                } else {
                    msgText = "";
                }
                // The stage title shows in red for the first 60 frames after newGameSetup.
                if (frameCount < 60 && titleText != null) {
                    g.setFont(font);
                    drawOutlinedString(g, titleText, screenWidth - stringWidth(titleText, font) - 3, 2, COLOR_BLACK, COLOR_RED);
                }
                drawHud(g);
                g.setFont(smallFont);
                // Experience is printed in the small font above the HUD strip.
                g.drawString("经验值:" + String.valueOf(hero.exp), screenWidth / 4, screenHeight - 35, 20);
                break;
            // Horizontal black lines every 8 pixels, shifted by frameCount, drawn over whatever
            // was last painted.
            case MODE_FADE:
                g.setColor(COLOR_BLACK);
                for (int i = 0; i < screenHeight; i += 8) {
                    g.drawLine(0, i + frameCount - 1, screenWidth, i + frameCount - 1);
                }
                break;
            case MODE_MESSAGE:
                if (messageMenu != null) {
                    messageMenu.draw(g);
                }
                break;
            case MODE_STATUS:
                // Bobs the banner by cycling blinkOffset through 1, 2, 3, 0.
                if (blinkOffset++ >= 3) {
                    blinkOffset = 0;
                }
                drawFrame(g, 0, 0, screenWidth, screenHeight);
                statusMenu.draw(g);
                if (statusMenu.focus == 7) {
                    attrMenu.draw(g);
                }
                if (adImage != null) {
                    g.drawImage(adImage, 3, screenHeight - 9 + blinkOffset, 20);
                }
                break;
            case MODE_BAG:
                // Two framed halves: the left holds the portrait and equipment, the right the gold
                // and lists, above the HUD strip.
                drawFrame(g, 0, 0, screenWidth / 2, screenHeight - HUD_HEIGHT);
                drawFrame(g, screenWidth / 2, 0, screenWidth / 2, screenHeight - HUD_HEIGHT);
                drawImage(g, portraitImage, 7, 7);
                g.setColor(COLOR_YELLOW);
                g.setFont(smallFont);
                g.drawString("剩余金币:", screenWidth / 2 + 8, screenHeight - 70, 20);
                g.drawString(String.valueOf(hero.gold), screenWidth / 2 + 8, screenHeight - 45, 20);
                bagMenu.draw(g);
                if (equipMenu != null) {
                    equipMenu.draw(g);
                }
                if (shopMenu != null) {
                    shopMenu.draw(g);
                }
                if (actionMenu != null) {
                    actionMenu.draw(g);
                }
                drawHud(g);
                if (messageMenu != null) {
                    messageMenu.draw(g);
                }
                break;
            case MODE_SKILL_MENU:
                // Skill tree screen: background image, remaining points, the grid, a locked marker
                // on every skill at level 0 or below, and the detail on top.
                drawFrame(g, 0, 0, screenWidth, screenHeight - HUD_HEIGHT);
                drawImage(g, skillTreeImage, 24, 12);
                g.setColor(COLOR_WHITE);
                g.drawString("技能点:" + hero.skillPoints, 8, 8, 20);
                skillGrid.draw(g);
                for (int i = 0; i < skillLevels.length; i++) {
                    if (skillLevels[i] <= 0) {
                        drawImage(g, lockedIcon, slotX[i] + 1, slotY[i] + 1);
                    }
                }
                if (skillDetailMenu != null) {
                    skillDetailMenu.draw(g);
                }
                drawHud(g);
                break;
            case MODE_ROLE_MENU:
            case MODE_MENU:
                // repaint() at the end requests another paint right away, so these screens redraw
                // continuously.
                g.drawImage(bgImage, 0, 0, 20);
                mainMenu.draw(g);
                if (roleMenu != null) {
                    roleMenu.draw(g);
                }
                this.repaint();
                break;
            case MODE_BUY:
                g.setFont(smallFont);
                if (buyModeMenu != null) {
                    buyModeMenu.draw(g);
                }
                this.repaint();
                break;
            case MODE_LOADING:
                // Plain loading screen; its text shows only during the first 14 frames.
                g.setColor(13421823);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(13369599);
                if (frameCount < 15) {
                    g.drawString("加载中,请稍候！", 40, screenHeight / 2, 0x10 | 4);
                }
                break;
            case MODE_TITLE:
                g.drawImage(bgImage, 0, 0, 20);
                if (blinkOffset++ >= 3) {
                    blinkOffset = 0;
                }
                if (adImage != null) {
                    g.drawImage(adImage, screenWidth - 10, screenHeight - 9 + blinkOffset, 20);
                }
                break;
            case MODE_HELP:
                g.setColor(COLOR_BLACK);
                g.fillRect(0, 0, screenWidth, screenHeight);
                helpMenu.draw(g);
                break;
            default:
                break;
        }
    }

    /**
     * Bottom strip: a stamina bar 0 to 50 pixels wide (stamina * 50 / maxStamina, floored at 0),
     * the bar ornament on the left and its mirror on the right, then the magic gauge on the right
     * and the health gauge on the left. The gauge fill is value / (maximum / 16) rows of a
     * 16-pixel piece, so maxMp 160 with mp 80 fills 8 rows.
     */
    public void drawHud(Graphics g) {
        g.setColor(2695707);
        int width = barImage.getWidth();
        g.fillRect(width, screenHeight - HUD_HEIGHT - 5, screenWidth - width * 2, HUD_HEIGHT);
        g.setColor(10592673);
        g.drawLine(width, screenHeight - HUD_HEIGHT - 5, screenWidth - width, screenHeight - HUD_HEIGHT - 5);
        g.drawLine(screenWidth - width - 1, screenHeight - HUD_HEIGHT + 3 - 5, screenWidth - width - 1,
                screenHeight - HUD_HEIGHT + 7 - 5);
        g.setColor(COLOR_MID_GREY);
        g.drawLine(width, screenHeight - HUD_HEIGHT + 1 - 5, screenWidth - width, screenHeight - HUD_HEIGHT + 1 - 5);
        g.drawLine(width, screenHeight - HUD_HEIGHT + 7 - 5, screenWidth - width, screenHeight - HUD_HEIGHT + 7 - 5);
        g.setColor(5963776);
        g.fillRect(width + 1, screenHeight - HUD_HEIGHT + 2 - 5, screenWidth - width * 2 - 2, HUD_HEIGHT - 5);
        g.setColor(COLOR_YELLOW);
        int barWidth = screenWidth - width * 2 - 2;
        int staminaWidth = hero.stamina * 50 / hero.maxStamina;
        if (staminaWidth < 0) {
            staminaWidth = 0;
        }
        g.fillRect(width + 1, screenHeight - HUD_HEIGHT + 3 - 5, staminaWidth, HUD_HEIGHT - 5);
        drawImage(g, barImage, 0, screenHeight - barImage.getHeight() - 5);
        drawRotated(g, barImage, screenWidth - width, screenHeight - barImage.getHeight() - 5, FLIP_H);
        drawBar(g, hudBars[1], hero.mp / (hero.maxMp / hudBars[0].getHeight()),
                screenWidth - hudBars[2].getWidth() - BAR_MARGIN);
        drawBar(g, hudBars[0], hero.hp / (hero.maxHp / hudBars[1].getHeight()), BAR_MARGIN);
    }

    /**
     * Draws a vertical gauge filled up to the given level
     */
    private void drawBar(Graphics g, Image value, int level, int x) {
        // Draws the gauge frame, then clips to the bottom level rows of the fill image so the
        // gauge fills from the bottom. With screenHeight 208 the image ends at y 197, and level 8
        // clips from y 189. Afterwards the clip is reset to the screen minus its bottom 5 rows.
        drawImage(g, hudBars[2], x, screenHeight - value.getHeight() - BAR_BOTTOM_GAP - 5);
        g.setClip(x, value.getHeight() - level + screenHeight - value.getHeight() - BAR_BOTTOM_GAP - 5,
                value.getWidth(), value.getHeight());
        drawImage(g, value, x, screenHeight - value.getHeight() - BAR_BOTTOM_GAP - 5);
        g.setClip(0, 0, screenWidth, screenHeight - 5);
    }

    /**
     * Faces the new direction, then starts a map event script when the hero's box centre enters a
     * new event cell while no script is running.
     */
    public void moveHero(int dir) {
        hero.setDir(dir);
        int targetTileIdx = pixelToTile(hero.posX + hero.boxX + hero.boxW / 2, hero.posY + hero.boxY + hero.boxH / 2);
        int index = findEventIndex(targetTileIdx);
        if (index != -1 && lastTile != targetTileIdx && scriptState == SCRIPT_IDLE) {
            loadScript(stagePak, "/" + mapScripts[index]);
            scriptState = SCRIPT_RUN;
        }
        lastTile = targetTileIdx;
        // In play, running (speed 6) costs 1 stamina per step, and speed drops to 4 once stamina
        // is at or below a fifth of the maximum, e.g. 20 of 100.
        if (state == MODE_GAME) {
            // Running costs stamina
            if (hero.stamina > 0 && hero.speed == 6) {
                hero.stamina--;
            }
            if (hero.stamina > hero.maxStamina / 5) {
                hero.speed = 6;
            } else {
                hero.speed = 4;
            }
        }
        // A straight move steps, or slides around a corner when blocked. A diagonal code steps
        // through each direction in hero.moveDirs and then faces moveDir.
        if (dir <= 4) {
            hero.moveDir = dir;
            if (canMove(hero)) {
                moveHeroStep(dir);
            } else {
                tryMoveHero(dir);
            }
        } else {
            hero.moveDir = dir;
            for (int i = 0; i < hero.moveDirs.length; i++) {
                hero.setDir(hero.moveDirs[i]);
                if (canMove(hero)) {
                    moveHeroStep(hero.moveDirs[i]);
                } else {
                    tryMoveHero(hero.moveDirs[i]);
                }
            }
            hero.turn(hero.moveDir);
        }
    }

    /**
     * Slides the hero around a blocking tile corner
     */
    public void tryMoveHero(int dir) {
        // Corner sliding happens only after a tile collision, not when an actor blocks. At speed 4
        // it checks the cell past the hero's leading edge and, if that cell is free, nudges the
        // hero sideways. For UP with 16-pixel tiles, box centre x 37 gives snap 32; posX 30 is
        // left of it, so the hero steps right.
        if (!collided) {
            return;
        }
        int heroLeft = hero.posX + hero.boxX;
        int heroTop = hero.posY + hero.boxY;
        int heroMidX = heroLeft + hero.boxW / 2;
        int heroMidY = heroTop + hero.boxH / 2;
        int heroRight = heroLeft + hero.boxW;
        int heroBottom = heroTop + hero.boxH;
        int savedSpeed = hero.speed;
        hero.speed = 4;
        switch (dir) {
            case UP:
                if (isWalkable(pixelToTile(heroMidX, heroTop - hero.speed))) {
                    int snap = heroMidX / tileW * tileW;
                    if (hero.posX - snap < 0) {
                        moveHeroStep(RIGHT);
                        break;
                    }
                    moveHeroStep(LEFT);
                }
                break;
            case RIGHT:
                if (isWalkable(pixelToTile(heroRight + hero.speed, heroMidY))) {
                    // Horizontal moves compare the hero with the top of the row above the centre's
                    // row.
                    int snap = (heroMidY / tileH - 1) * tileH;
                    if (hero.posY - snap < 0) {
                        moveHeroStep(DOWN);
                        break;
                    }
                    moveHeroStep(UP);
                }
                break;
            case DOWN:
                if (isWalkable(pixelToTile(heroMidX, heroBottom + hero.speed))) {
                    int snap = heroMidX / tileW * tileW;
                    if (hero.posX - snap < 0) {
                        moveHeroStep(RIGHT);
                        break;
                    }
                    moveHeroStep(LEFT);
                }
                break;
            case LEFT:
                if (isWalkable(pixelToTile(heroLeft - hero.speed, heroMidY))) {
                    int snap = (heroMidY / tileH - 1) * tileH;
                    if (hero.posY - snap < 0) {
                        moveHeroStep(DOWN);
                        break;
                    }
                    moveHeroStep(UP);
                }
                break;
            default:
                break;
        }
        hero.speed = savedSpeed;
    }

    /**
     * Checks whether the sprite can take its next step; also triggers actor scripts on contact
     */
    public boolean canMove(Sprite sprite) {
        // Tests where the collision box would be after one step in sprite.dir, without moving it.
        // The whole sprite must stay inside the map; then nine box points (edge midpoints,
        // corners, centre) must be walkable, checked in that order, and no nearby actor may
        // contain any of five box points.
        blockedTile = -1;
        collided = false;
        bumped = false;
        int moveX = sprite.posX + sprite.boxX;
        int moveY = sprite.posY + sprite.boxY;
        int nextX = sprite.posX;
        int nextY = sprite.posY;
        int step = sprite.speed;
        // On a diagonal the vertical step is halved; horizontal steps below use the full speed.
        if (sprite.moveDir > 4) {
            step /= 2;
        }
        switch (sprite.dir) {
            case 1:
                moveY += step;
                nextY += step;
                break;
            case 2:
                moveX -= sprite.speed;
                nextX -= sprite.speed;
                break;
            case 3:
                moveY -= step;
                nextY -= step;
                break;
            case 4:
                moveX += sprite.speed;
                nextX += sprite.speed;
                break;
            default:
                break;
        }
        // Leaving the map counts as blocked but not as a collision, so no corner slide follows;
        // for id 0, targetActor is cleared.
        if (nextX >= 0 && nextY >= 0 && nextX + sprite.width < mapCols * tileW && nextY + sprite.height < mapRows * tileH) {
            blockedTile = pixelToTile(moveX + sprite.boxW / 2, moveY);
            if (!isWalkable(blockedTile)) {
                collided = true;
                return false;
            }
            blockedTile = pixelToTile(moveX + sprite.boxW / 2, moveY + sprite.boxH);
            if (!isWalkable(blockedTile)) {
                collided = true;
                return false;
            }
            blockedTile = pixelToTile(moveX, moveY + sprite.boxH / 2);
            if (!isWalkable(blockedTile)) {
                collided = true;
                return false;
            }
            blockedTile = pixelToTile(moveX + sprite.boxW, moveY + sprite.boxH / 2);
            if (!isWalkable(blockedTile)) {
                collided = true;
                return false;
            }
            blockedTile = pixelToTile(moveX, moveY);
            if (!isWalkable(blockedTile)) {
                collided = true;
                return false;
            }
            blockedTile = pixelToTile(moveX + sprite.boxW, moveY);
            if (!isWalkable(blockedTile)) {
                collided = true;
                return false;
            }
            blockedTile = pixelToTile(moveX + sprite.boxW, moveY + sprite.boxH);
            if (!isWalkable(blockedTile)) {
                collided = true;
                return false;
            }
            blockedTile = pixelToTile(moveX, moveY + sprite.boxH);
            if (!isWalkable(blockedTile)) {
                collided = true;
                return false;
            }
            blockedTile = pixelToTile(moveX + sprite.boxW / 2, moveY + sprite.boxH / 2);
            if (!isWalkable(blockedTile)) {
                collided = true;
                return false;
            }
            // Only actors within 2 tiles on both axes are tested.
            int free = 1;
            for (int i = 0; i < actors.size(); i++) {
                Sprite other = (Sprite) actors.elementAt(i);
                int horizontalDistance = Math.abs(other.posX - sprite.posX) / tileW;
                int verticalDistance = Math.abs(other.posY - sprite.posY) / tileH;
                if (other.id != sprite.id && horizontalDistance < 2 && verticalDistance < 2) {
                    if (other.contains(moveX, moveY)) {
                        free = 0;
                    } else if (other.contains(moveX + sprite.boxW, moveY)) {
                        free = 0;
                    } else if (other.contains(moveX, moveY + sprite.boxH)) {
                        free = 0;
                    } else if (other.contains(moveX + sprite.boxW, moveY + sprite.boxH)) {
                        free = 0;
                    } else if (other.contains(moveX + sprite.boxW / 2, moveY + sprite.boxH / 2)) {
                        free = 0;
                    }
                    if (free == 0) {
                        // A non-hero actor walking into element 0 (the hero) starts its own talk
                        // script when it is talkable, alive and no script is running, and sets
                        // bumped.
                        if (sprite.kind != 1 && i == 0 && sprite.talkable && sprite.hp > 0 && scriptState == SCRIPT_IDLE) {
                            bumped = true;
                            targetActor = sprite.id;
                            if (hero.hp > 0) {
                                loadScript(stagePak, sprite.scriptName);
                            }
                            scriptState = SCRIPT_RUN;
                        }
                        // The hero walking into an actor targets it; a talkable actor turns to
                        // hero.dir, and its script starts if none is running.
                        if (sprite.kind == 1) {
                            targetActor = ((Sprite) actors.elementAt(i)).id;
                            if (getActor(targetActor) != null && scriptState == SCRIPT_IDLE && getActor(targetActor).talkable) {
                                getActor(targetActor).setDir(hero.dir);
                                if (hero.hp > 0) {
                                    loadScript(stagePak, getActor(targetActor).scriptName);
                                }
                                scriptState = SCRIPT_RUN;
                            }
                        }
                        return false;
                    }
                }
            }
            return true;
        }
        if (sprite.id == 0) {
            targetActor = -1;
        }
        return false;
    }

    /**
     * Rewrites entry 1 of systemMenu's own copy of the items as the sound label plus on or off.
     */
    public void updateSoundLabel() {
        String status = onOffLabels[0];
        if (soundOn == 0) {
            status = onOffLabels[1];
        }
        systemMenu.items[1] = gameMenuItems[1] + status;
    }

    /**
     * Turns with probability about 1 / randValue (nextInt() % randValue == 0) to a random
     * direction from 1 to 4; randValue 1 always turns.
     */
    public void randomTurn(Sprite sprite, int randValue) {
        int dir = 0;
        if (random.nextInt() % randValue == 0) {
            dir = Math.abs(random.nextInt() % 4) + 1;
        }
        switch (dir) {
            case 1:
                sprite.turn(1);
                break;
            case 2:
                sprite.turn(2);
                break;
            case 3:
                sprite.turn(3);
                break;
            case 4:
                sprite.turn(4);
                break;
            default:
                break;
        }
    }

    /**
     * Moves an active, walking sprite by its speed in dir (1 down, 2 left, 3 up, 4 right, as in
     * canMove) and advances its animation frame, wrapping at frameCount.
     */
    public void advanceActor(Sprite sprite) {
        if (sprite.active && sprite.walking) {
            switch (sprite.dir) {
                case 1:
                    sprite.posY += sprite.speed;
                    break;
                case 2:
                    sprite.posX -= sprite.speed;
                    break;
                case 3:
                    sprite.posY -= sprite.speed;
                    break;
                case 4:
                    sprite.posX += sprite.speed;
                    break;
                default:
                    break;
            }
            if (++sprite.frame >= sprite.frameCount) {
                sprite.frame = 0;
            }
        }
    }

    /**
     * A cell is walkable when its layer-0 byte is not 0 and no layer byte is negative; an index
     * outside mapData throws, and the catch treats that cell as blocked.
     */
    public boolean isWalkable(int tile) {
        try {
            if (mapData[tile * 2 + 4] == 0) {
                return false;
            }
            for (int j = 0; j < layerCount; j++) {
                if (mapData[tile * 2 + j + 4] < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Row-major cell index: (40, 70) with 16-pixel tiles on a 30-column map gives 4 * 30 + 2 =
     * 122.
     */
    public int pixelToTile(int x, int y) {
        return y / tileH * mapCols + x / tileW;
    }

    /**
     * Rectangle overlap between the sprite and the view, whose top-left is (|viewX|, |viewY|).
     */
    public boolean isOnScreen(Sprite sprite) {
        if (sprite.posX + sprite.width > Math.abs(viewX) && sprite.posY + sprite.height > Math.abs(viewY)
                && sprite.posX < Math.abs(viewX) + screenWidth && sprite.posY < Math.abs(viewY) + screenHeight) {
            return true;
        }
        return false;
    }

    /**
     * Is the hero past the screen centre in this direction, so the map should scroll?
     */
    public boolean isEdgeDirection(int direction) {
        // Compares the hero's centre on screen with the screen centre; true means the map should
        // scroll, and false that the hero moves on screen. Diagonal codes return true.
        int hx = hero.screenX + hero.width / 2;
        int hy = hero.screenY + hero.height / 2;
        int x = screenWidth / 2;
        int y = screenHeight / 2;
        if (direction == RIGHT) {
            if (hx < x) {
                return false;
            }
            return true;
        }
        if (direction == LEFT) {
            if (hx > x) {
                return false;
            }
            return true;
        }
        if (direction == DOWN) {
            if (hy < y) {
                return false;
            }
            return true;
        }
        if (direction == UP) {
            if (hy > y) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Returns null for an unknown id: index -1 makes elementAt throw, and the exception is caught.
     */
    public Sprite getActor(int actorId) {
        try {
            int index = findActorIndex(actorId);
            return (Sprite) actors.elementAt(index);
        } catch (Exception ex) {
            return null;
        }
    }

    public int findActorIndex(int actorId) {
        for (int i = 0; i < actors.size(); i++) {
            if (((Sprite) actors.elementAt(i)).id == actorId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the view by step pixels (half for vertical moves on a diagonal) while it stays within
     * the map, and returns false at the edge so moveHeroStep moves the hero instead. RIGHT scrolls
     * while viewX > screenWidth - mapCols * tileW, so for 30 columns of 16 pixels the view stops
     * at -304.
     */
    public boolean scrollMap(int direction, int step) {
        int updateStep = step;
        if (hero.moveDir > 4) {
            updateStep = step / 2;
        }
        switch (direction) {
            case UP:
                if (viewY < 0) {
                    viewY += updateStep;
                    return true;
                }
                return false;
            case RIGHT:
                if (viewX - step > screenWidth - mapCols * tileW - step) {
                    viewX -= step;
                    return true;
                }
                return false;
            case DOWN:
                if (viewY - updateStep > screenHeight - mapRows * tileH - updateStep) {
                    viewY -= updateStep;
                    return true;
                }
                return false;
            case LEFT:
                if (viewX < 0) {
                    viewX += step;
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Past the screen centre, and while the map can still scroll, the view moves and the hero only
     * animates in place; otherwise the hero moves on screen within the screen bounds.
     */
    private void moveHeroStep(int dir) {
        if (isEdgeDirection(dir)) {
            if (scrollMap(dir, hero.speed)) {
                hero.animateStep(dir);
            } else {
                hero.moveWithin(dir, 0, 0, screenWidth, screenHeight);
            }
        } else {
            hero.moveWithin(dir, 0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Walks the hero from the map origin to the given tile
     */
    public void playStageIntro(int cols, int rows) {
        // Places the hero at the map origin, then walks it cols tiles right and rows tiles down in
        // tile-sized steps through moveHeroStep, so the view scrolls along; 5 columns of 16 pixels
        // take 5 steps. moveDir 1 keeps the steps from being halved.
        scriptState = SCRIPT_BUSY;
        viewY = 0;
        viewX = 0;
        hero.reset();
        hero.moveDir = 1;
        int savedSpeed = hero.speed;
        hero.speed = tileW;
        for (int i = 0; i < cols * tileW; i += hero.speed) {
            moveHeroStep(RIGHT);
        }
        hero.speed = tileH;
        for (int i = 0; i < rows * tileH; i += hero.speed) {
            moveHeroStep(DOWN);
        }
        hero.speed = savedSpeed;
        scriptState = SCRIPT_RUN;
    }

    /**
     * Shows wrapped text centred for ms milliseconds, with at most 7 rows visible; it saves the
     * mode to return to and holds the script until the message ends.
     */
    public void showMessage(String msg, int ms, boolean modal) {
        this.messageDuration = ms;
        messageLines = wrapText(msg, screenWidth - 40);
        int height = messageLines.length;
        if (height >= 8) {
            height = 7;
        }
        messageMenu = new Menu(null, messageLines, 8, (screenHeight - messageLines.length * 17) / 2, height, 1,
                screenWidth - 26);
        messageMenu.showBorder = false;
        messageMenu.modal = modal;
        messageMenu.setVisible(true);
        messageMenu.center();
        resumeState = state;
        state = MODE_MESSAGE;
        scriptState = SCRIPT_BUSY;
    }

    /**
     * Drops the map and stage state and reloads the title assets, ending in MODE_TITLE.
     */
    public void resetGame() {
        inputLocked = false;
        messageMenu = null;
        floatTexts.removeAllElements();
        loadedPak = " ";
        tilesetName = null;
        tileImages = null;
        mapScripts = null;
        clearImageCache();
        mapData = null;
        systemMenu = null;
        System.gc();
        loadResources();
    }

    public void spawnMonsters(int id, int count) {
        // Records the first four calls (while spawnCount + 1 < 5) before spawning.
        if (spawnCount + 1 < spawnHistorySize) {
            spawnIds[spawnCount] = id;
            spawnCounts[spawnCount] = count;
            spawnCount++;
        }
        int randRow = 0;
        int randCol = 0;
        int accepted = 0;
        // Each monster gets a random column and a row from 1 to mapRows - 3 where that cell and
        // the one below are spawn tiles, walkable and free of actors; the search repeats until a
        // cell fits.
        for (int i = 0; i < count; i++) {
            while (accepted == 0) {
                randCol = Math.abs(random.nextInt() % mapCols);
                randRow = Math.abs(random.nextInt() % (mapRows - 3)) + 1;
                if (getTile(randCol, randRow, 0) == spawnTileId && getTile(randCol, randRow + 1, 0) == spawnTileId
                        && isWalkable(randRow * mapCols + randCol) && isWalkable((randRow + 1) * mapCols + randCol)
                        && !isOccupied(randCol, randRow)) {
                    accepted = 1;
                }
            }
            spawnActor(id, Math.abs(random.nextInt() % 4) + 1, randCol, randRow);
            accepted = 0;
        }
    }

    /**
     * An actor occupies a cell when its top-left pixel lies in that cell or in the one just above
     * it, so the checked pair covers both rows used by a spawn.
     */
    private boolean isOccupied(int col, int row) {
        for (int i = 0; i < actors.size(); i++) {
            Sprite actor = (Sprite) actors.elementAt(i);
            if (actor.posX / tileW == col && actor.posY / tileH == row) {
                return true;
            }
            if (actor.posX / tileW == col && actor.posY / tileH == row + 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the script while the sprite is built. A non-hero sprite placed over the hero's saved
     * position is moved a tile down, else a tile up, else a tile right on the hero's row, else a
     * tile left of its start column. Each check uses canMove, which tests the next step in the
     * sprite's facing.
     */
    public Sprite spawnActor(int id, int dir, int col, int row) {
        actorCounter++;
        scriptState = SCRIPT_BUSY;
        Sprite sprite = new Sprite(id, actorCounter);
        sprite.turn(dir);
        sprite.posX = col * tileW;
        sprite.posY = row * tileH;
        if (sprite.kind != 1 && (sprite.contains(savedHeroX + hero.boxX, savedHeroY + hero.boxY)
                || sprite.contains(savedHeroX + hero.boxX, savedHeroY + hero.boxY + hero.boxH)
                || sprite.contains(savedHeroX + hero.boxX + hero.boxW, savedHeroY + hero.boxY + hero.boxH)
                || sprite.contains(savedHeroX + hero.boxX + hero.boxW, savedHeroY + hero.boxY))) {
            sprite.posY += tileH;
            if (!canMove(sprite)) {
                sprite.posY -= tileH * 2;
            }
            if (!canMove(sprite)) {
                sprite.posX += tileW;
                sprite.posY = hero.posY;
            }
            if (!canMove(sprite)) {
                sprite.posX -= tileW * 2;
                sprite.posY = hero.posY;
            }
        }
        // Returned so callers can adjust it, as in spawnActor(...).active = false.
        actors.addElement(sprite);
        scriptState = SCRIPT_RUN;
        return sprite;
    }

    public void removeActor(int actorId) {
        targetActor = -1;
        actors.removeElementAt(findActorIndex(actorId));
    }

    /**
     * Opens the shop; mode 1 uses the alternative price table
     */
    public void openShop(int modeId) {
        // Builds a placeholder tab menu on row 1 and passes it to onMenuAction, which opens the
        // bag through toggleBag. shopOpen is already true, so the equipment panel is skipped, and
        // the shop list is built afterwards: mode 0 from shopItemIds, mode 1 over every item.
        if (modeId == 0) {
            shopType = 0;
            tabMenu = new Menu(null, null, 1, 1, 1, 1, 0);
            tabMenu.selected = 1;
            shopOpen = true;
            onMenuAction(tabMenu, 0, 1);
            shopMenu = buildMenu(1);
        } else if (modeId == 1) {
            shopType = 1;
            tabMenu = new Menu(null, null, 1, 1, 1, 1, 0);
            tabMenu.selected = 1;
            shopOpen = true;
            onMenuAction(tabMenu, 0, 1);
            shopMenu = buildMenu(2);
        }
    }

    /**
     * Puts the item in the first empty slot and returns that slot, or returns -1 and shows the
     * bag-full message; show only adds the "got" message on success.
     */
    public int giveItem(byte id, boolean show) {
        int slot = -1;
        for (int i = 0; i < bagItems.length; i++) {
            if (bagItems[i] == -1) {
                slot = i;
                break;
            }
        }
        if (slot >= 0) {
            bagItems[slot] = id;
            if (show) {
                showMessage("得到:" + itemNames[id], 1000, false);
            }
        } else {
            showMessage("物品箱已满", 1000, false);
        }
        return slot;
    }

    /**
     * Starts a stage transition: fade mode, input locked until nextStage, and the title text
     * counted from frame 0.
     */
    public void newGameSetup(String title) {
        titleText = title;
        frameCount = 0;
        state = MODE_FADE;
        inputLocked = true;
        scriptBusy = true;
        inGame = false;
    }

    /**
     * Ends a transition (script command 'I'): applies a pending save position, advances the
     * return-event state, autosaves, and resumes play with input unlocked.
     */
    public void nextStage() {
        if (restoreSave) {
            restoreSave = false;
            viewX = savedViewX;
            viewY = savedViewY;
            hero.posX = savedHeroX;
            hero.posY = savedHeroY;
            hero.screenX = savedScreenX;
            hero.screenY = savedScreenY;
            hero.dir = savedDir;
        }
        // In state 0, on the stage that set it, the return actor is recreated there.
        if (returnState == 0 && stageName.compareTo(returnScript) == 0) {
            startStageEvent();
        }
        if (returnState == 1) {
            returnState = 2;
        }
        // In state 2 on /1.s, an inactive actor of type 4 is placed at column 19, row 8.
        if (returnState == 2 && stageName.compareTo("/1.s") == 0) {
            spawnActor(4, 1, 19, 8).active = false;
        }
        // State 3 (set by 'g' when going back) walks the hero to the saved return cell and clears
        // the return point.
        if (returnState == 3) {
            playStageIntro(returnCol, returnRow);
            returnState = -1;
            returnCol = -1;
            returnRow = -1;
        }
        if (hero.hp < 0) {
            hero.hp = 0;
        }
        saveGame();
        state = MODE_GAME;
        inGame = true;
        inputLocked = false;
    }

    /**
     * Runs the variable definition script
     */
    public void runScript() {
        // Runs /var.s to the end synchronously, one stepScript per pass, before the game loop
        // steps it; the script must reach ';' or its last line for this loop to end.
        vars = new Vector();
        scriptLines = new Vector();
        loadScript(stagePak, "/var.s");
        scriptState = SCRIPT_RUN;
        while (scriptState != SCRIPT_IDLE) {
            stepScript();
        }
    }

    /**
     * Appends a raw command line to the queue; loadGame uses it to queue the "M" and "6" commands.
     */
    private void addLogLine(String line) {
        scriptLines.addElement(line);
    }

    /**
     * Loads a script, one command per line
     */
    private boolean loadScript(PakFile pak, String script) {
        // Ignores null names, and reads a name missing from the given pak from commonPak. The text
        // is split at '\r' and each piece trimmed, which also drops the '\n' of CRLF; an appended
        // '\r' makes the last line count, and empty lines are skipped. The queue restarts at 0 and
        // the script is set running.
        if (script == null) {
            return false;
        }
        if (pak.indexOf(script) < 0) {
            pak = commonPak;
        }
        scriptState = SCRIPT_BUSY;
        currentScript = script;
        String text = pak.readText(script) + '\r';
        int start = 0;
        scriptPos = 0;
        scriptLines.removeAllElements();
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == '\r') {
                String line = new String(text.substring(start, index).trim());
                start = index;
                if (line.trim().length() > 0) {
                    scriptLines.addElement(line);
                }
            }
        }
        System.gc();
        scriptState = SCRIPT_RUN;
        return true;
    }

    /**
     * Switches to a new script from inside a running command: scriptPos -1 becomes 0 after
     * stepScript's increment, so the new script starts at its first line. It also adopts
     * pendingPak as currentPak.
     */
    private void playScriptScene(String scene) {
        currentPak = pendingPak;
        scriptState = SCRIPT_IDLE;
        loadScript(stagePak, scene);
        scriptPos = -1;
    }

    /**
     * Executes one script command
     */
    public final boolean runCommand(String cmd) {
        // The first character picks the command, and comma-separated arguments follow it; lines
        // ending in ':' are labels and do nothing. "4Welcome,2000,true" shows a modal message for
        // 2000 ms.
        if (cmd.charAt(cmd.length() - 1) == ':') {
            return true;
        }
        Stat var = new Stat();
        switch (cmd.charAt(0)) {
            // '0' walks the hero from the origin to the given column and row.
            case '0':
                playStageIntro(getIntArg(cmd, 1), getIntArg(cmd, 2));
                break;
            // '2' saves and then shows the ranking form.
            case '2':
                saveGame();
                showRankForm();
                break;
            // '3' loads the map file given first with the tile sheet given second.
            case '3':
                loadMap(getArg(cmd, 1), getArg(cmd, 2));
                break;
            case '4': {
                // A duration of 0 or a missing one means 1000 ms.
                int duration = getIntArg(cmd, 2);
                if (duration <= 0) {
                    duration = 1000;
                }
                showMessage(getArg(cmd, 1), duration, getBoolArg(cmd, 3));
                break;
            }
            case '6':
                playScriptScene(getArg(cmd, 1));
                break;
            // '7' defines a variable; a repeated name adds a second entry, and lookups find the
            // first.
            case '7': {
                String name = getArg(cmd, 1);
                int value = getIntArg(cmd, 2);
                var.name = name;
                var.value = value;
                vars.addElement(var);
                break;
            }
            // '8' sets an existing variable by name, ignoring case.
            case '8':
                ((Stat) vars.elementAt(findVarIndex(getArg(cmd, 1)))).value = getIntArg(cmd, 2);
                break;
            // Conditional block: on a false condition the loop moves scriptPos from this line to
            // the next line that is exactly "a", and stepScript's increment then resumes after it.
            // With lines "9gold>100", "4Rich", "a", "V" and gold 100, execution goes on at "V".
            // Blocks do not nest, and an "a" reached in normal flow falls to the default branch.
            case '9':
                // Skip to the next "a" line when the condition fails
                if (!evalCondition(getArg(cmd, 1))) {
                    for (int pos = scriptPos; pos < scriptLines.size()
                            && ((String) scriptLines.elementAt(pos)).compareTo("a") != 0; pos++) {
                        scriptPos++;
                    }
                }
                break;
            // ';' ends the script at once.
            case ';':
                scriptState = SCRIPT_IDLE;
                scriptPos = scriptLines.size();
                break;
            // '<' spawns an actor: type, direction word, column, row.
            case '<':
                spawnActor(getIntArg(cmd, 1), parseDir(getArg(cmd, 2).toLowerCase()), getIntArg(cmd, 3),
                        getIntArg(cmd, 4));
                break;
            case '>':
                hero.turn(parseDir(getArg(cmd, 1).toLowerCase()));
                break;
            // 'C' switches an actor on or off by id.
            case 'C':
                getActor(getIntArg(cmd, 1)).active = getBoolArg(cmd, 2);
                break;
            case 'G':
                openShop(getIntArg(cmd, 1));
                break;
            case 'H':
                newGameSetup(getArg(cmd, 1));
                break;
            case 'I':
                nextStage();
                break;
            // 'M' switches the stage pak.
            case 'M':
                switchPak(getArg(cmd, 1));
                break;
            // 'V' refills hp and stamina and adds half of maxMp, because addMp halves its
            // argument.
            case 'V':
                healHp(hero.maxHp);
                addMp(hero.maxMp);
                addStamina(hero.maxStamina);
                break;
            case ']':
                levelUp();
                break;
            // 'd' spawns monsters: type and count.
            case 'd':
                spawnMonsters(getIntArg(cmd, 1), getIntArg(cmd, 2));
                break;
            case 'e':
                scriptLabel = getArg(cmd, 1);
                break;
            case 'f':
                scriptBusy = false;
                break;
            // 'g' first plays /start.s and sets state 1; once the return point is past state 0, it
            // switches back to the saved pak and script and sets state 3, so nextStage walks the
            // hero to the saved cell.
            case 'g':
                if (returnState == 0) {
                    playScriptScene("/start.s");
                    returnState = 1;
                    break;
                }
                switchPak(returnPak);
                playScriptScene(returnScript);
                returnState = 3;
                break;
            // 'h' shows the stage-purchase help form; its commands have no branch in commandAction
            // and only return to the canvas.
            case 'h': {
                smsHelpForm = new Form("短信购买关卡");
                smsHelpForm.append("亲爱的玩家，您只有在购买关卡之后，才能继续游戏！点击继续则继续玩游戏；点击取消则退出游戏。短信发送成功收费0.5元。");
                continueCommand = new Command("继续", 4, 1);
                cancelCommand = new Command("取消", 3, 1);
                smsHelpForm.addCommand(continueCommand);
                smsHelpForm.addCommand(cancelCommand);
                smsHelpForm.setCommandListener(this);
                X.display.setCurrent(smsHelpForm);
                break;
            }
            // Unknown commands, including an "a" reached in normal flow, only print a marker.
            default:
                System.out.println("CER");
                break;
        }
        return true;
    }

    /**
     * Records the current pak, the stage script, and the cell just above the hero unless a cell is
     * already set: pixel (80, 64) with 16-pixel tiles gives column 5, row 3. It then marks state 0
     * and places an inactive actor of type 4 there.
     */
    private void startStageEvent() {
        returnPak = currentPak;
        returnScript = stageName;
        if (returnCol == -1) {
            returnCol = hero.posX / tileW;
        }
        if (returnRow == -1) {
            returnRow = hero.posY / tileH - 1;
        }
        returnState = 0;
        spawnActor(4, 1, returnCol, returnRow).active = false;
    }

    /**
     * Reads the first letter of a direction word: l is left (2), r right (4), u up (3), and
     * anything else down (1), matching the dir codes used by canMove.
     */
    public int parseDir(String strDir) {
        char direction = strDir.charAt(0);
        if (direction == 'l') {
            return 2;
        }
        if (direction == 'r') {
            return 4;
        }
        if (direction == 'u') {
            return 3;
        }
        return 1;
    }

    /**
     * Opposite direction in the same codes; unknown values give 1.
     */
    public int reverseDir(int dir) {
        switch (dir) {
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 1;
            case 4:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Evaluates "variable<number", "=", ">" or "!"
     */
    public final boolean evalCondition(String condition) {
        // The operator is the first of <, =, >, ! found anywhere in the text, tested in that
        // order, and the text is split at its first occurrence, so "hp<=5" splits at '<' and the
        // right side "=5" reads as 0. Unknown variables read as 0, and a condition without an
        // operator is false.
        String[] operators = {"<", "=", ">", "!"};
        int op = 0;
        int pos = 0;
        for (int i = 0; i < operators.length; i++) {
            pos = condition.indexOf(operators[i]);
            if (pos >= 0) {
                op = i;
                break;
            }
        }
        if (pos < 0) {
            return false;
        }
        int left = getVar(condition.substring(0, pos));
        int right = parseInt(condition.substring(pos + 1, condition.length()));
        switch (op) {
            case 0:
                return left < right;
            case 1:
                return left == right;
            case 2:
                return left > right;
            case 3:
                return left != right;
            default:
                return true;
        }
    }

    /**
     * The index of the variable to find
     */
    public final int findVarIndex(String varName) {
        // Case-insensitive lookup that returns the first match, or -1.
        for (int i = 0; i < vars.size(); i++) {
            if (((Stat) vars.elementAt(i)).name.toLowerCase().compareTo(varName.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get the value of the variable
     */
    public final int getVar(String varName) {
        // Case-insensitive lookup; a missing name reads as 0.
        for (int i = 0; i < vars.size(); i++) {
            Stat varItem = (Stat) vars.elementAt(i);
            if (varItem.name.toLowerCase().compareTo(varName.toLowerCase()) == 0) {
                return varItem.value;
            }
        }
        return 0;
    }

    /**
     * Returns the n-th comma separated argument of a command
     */
    public final String getArg(String cmd, int n) {
        // Drops the command character, trims, appends a comma, and takes the n-th comma-separated
        // piece. For "3/1.m,/t.i", n 1 is "/1.m" and n 2 is "/t.i"; one past the last gives "",
        // and anything further gives null. Pieces are not trimmed.
        try {
            String str = new String(cmd.substring(1, cmd.length()).trim());
            return splitPart(str + ",", n, ",");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * True only for "true" in any letter case; a missing argument gives false.
     */
    public final boolean getBoolArg(String cmd, int n) {
        try {
            if (getArg(cmd, n).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Get the integer of the given argument
     */
    public final int getIntArg(String cmd, int n) {
        // Missing or non-numeric arguments give 0.
        try {
            return parseInt(getArg(cmd, n));
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Runs the next script line
     */
    public final void stepScript() {
        // Runs one queued line per call while the script is RUN; when the queue is used up, the
        // script goes IDLE and the queue is cleared. BUSY and IDLE make it do nothing.
        if (scriptState == SCRIPT_RUN) {
            if (scriptPos < scriptLines.size()) {
                runCommand((String) scriptLines.elementAt(scriptPos));
                scriptPos++;
            } else {
                scriptState = SCRIPT_IDLE;
                scriptLines.removeAllElements();
            }
        }
    }

    /**
     * Draws a window frame from the nine frame tiles
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        // Nine-slice border from frameTiles: 0, 2, 6 and 8 are corners, 1 and 7 the top and bottom
        // edges, 3 and 5 the left and right edges, tiled under clips. The inside is filled grey
        // instead of using tile 4, and the clip is reset to the full screen afterwards.
        g.setColor(COLOR_GREY);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
        g.setClip(x - 3, y, w - 4, h);
        for (int i = 0; i < w / frameTiles[1].getWidth() + 1; i++) {
            drawImage(g, frameTiles[1], x + frameTiles[1].getWidth() * i + 4, y);
            drawImage(g, frameTiles[7], x + frameTiles[1].getWidth() * i + 4, y + h - frameTiles[7].getHeight());
        }
        g.setClip(x, y + 3, w, h - 6);
        for (int i = 0; i < h / frameTiles[3].getHeight() + 1; i++) {
            drawImage(g, frameTiles[3], x, y + frameTiles[3].getHeight() * i);
            drawImage(g, frameTiles[5], x + w - frameTiles[5].getWidth(), y + frameTiles[5].getHeight() * i);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawImage(g, frameTiles[0], x, y);
        drawImage(g, frameTiles[2], x + w - frameTiles[2].getWidth(), y);
        drawImage(g, frameTiles[6], x, y + h - frameTiles[6].getHeight());
        drawImage(g, frameTiles[8], x + w - frameTiles[8].getWidth(), y + h - frameTiles[8].getHeight());
    }

    /**
     * Returns the n-th (1-based) part of the string split by the separator
     */
    public static String splitPart(String s, int n, String separator) {
        // ("a b c", 2, " ") gives "b"; the result is null when there are fewer than n parts.
        int start = partStart(s, n, separator);
        if (start == -1) {
            return null;
        }
        return new String(s.substring(start, partEnd(s, n, separator)));
    }

    /**
     * Finds the (n - 1)-th separator and returns the index just after it, or -1 if there are not
     * that many.
     */
    public static int partStart(String s, int n, String separator) {
        if (n == 1) {
            return 0;
        }
        int pos = 0;
        int count = 1;
        do {
            int indexOf = s.indexOf(separator, pos);
            count++;
            if (indexOf == -1) {
                return -1;
            }
            pos = indexOf + separator.length();
        } while (count != n);
        return pos;
    }

    /**
     * Index of the n-th separator, or the string length when there are fewer.
     */
    public static int partEnd(String s, int n, String separator) {
        int count = 0;
        int pos = 0;
        while (true) {
            int indexOf = s.indexOf(separator, pos);
            count++;
            if (indexOf == -1) {
                return s.length();
            }
            if (count == n) {
                return indexOf;
            }
            pos = indexOf + separator.length();
        }
    }

    /**
     * Returns 0 for null or malformed text.
     */
    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Sends a text message; returns true when it was sent
     */
    public boolean sendSms(String number, String text) {
        MessageConnection connection = null;
        boolean sent = true;
        try {
            String address = "sms://" + number;
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setAddress(address);
            message.setPayloadText(text);
            connection.send(message);
        } catch (Throwable e) {
            sent = false;
        }
        if (connection != null) {
            try {
                connection.close();
                return sent;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Game-over form with a ranking command (Command type 4, OK) and a revive command (type 2,
     * BACK); commandAction handles both.
     */
    public void showGameOver() {
        gameOverForm = new Form("游戏结束");
        nameField = new TextField("输入玩家名字:", "", 10, 0);
        gameOverForm.append(nameField);
        gameOverForm.append("点击排名将获得系统战绩评估并退出，资费1.0元；点击复活人物将在原地满血复活，资费1.0元。");
        continueCommand = new Command("排名", 4, 1);
        cancelCommand = new Command("复活", 2, 1);
        gameOverForm.addCommand(continueCommand);
        gameOverForm.addCommand(cancelCommand);
        gameOverForm.setCommandListener(this);
        X.display.setCurrent(gameOverForm);
    }

    /**
     * Quit form shown after saving; both commands restart from the title, and continue also sends
     * the ranking SMS.
     */
    public void showQuitForm() {
        quitForm = new Form("是否退出游戏？");
        quitForm.append("点击排名则发送短信获得系统战绩评估并有机会获得神秘礼品，点击取消则直接退出游戏，短信发送成功收费1.0元。");
        continueCommand = new Command("排名", 4, 1);
        cancelCommand = new Command("取消", 3, 1);
        quitForm.addCommand(continueCommand);
        quitForm.addCommand(cancelCommand);
        quitForm.setCommandListener(this);
        X.display.setCurrent(quitForm);
    }

    /**
     * Marks the current stage as bought
     */
    public void buyStage() {
        // Copies stageFlags with the current stage's character set to '1' and writes it to record
        // 1: "111000000000" with stageIndex 4 becomes "111100000000".
        SaveStore lc = new SaveStore();
        lc.open("Night_BIRD_V300_DB");
        String flags = "";
        for (int i = 0; i < stageFlags.length(); i++) {
            if (i == stageIndex - 1) {
                flags = flags + "1";
            } else {
                flags = flags + stageFlags.charAt(i);
            }
        }
        stageFlags = flags;
        lc.set(1, stageFlags);
        lc.close();
    }

    /**
     * Pauses the game and offers to buy the stage if it is locked
     */
    public void checkStageClear() {
        // A '0' flag for the stage being loaded pauses the loop, drops the other forms and shows
        // the purchase form, which commandAction later answers and unpauses; stageIndex 4 reads
        // character 3.
        if (stageFlags.charAt(stageIndex - 1) == '0') {
            paused = true;
            quitForm = null;
            smsHelpForm = null;
            gameOverForm = null;
            nextStageForm = new Form("进入下一关！");
            nextStageForm.append("恭喜您,您现在已经轻松过关,您想进入下一关吗？点击确定发送短信进入下一关，点击取消则退出游戏。短信发送成功收费1.0元。");
            continueCommand = new Command("确定", 4, 1);
            cancelCommand = new Command("取消", 2, 1);
            nextStageForm.addCommand(continueCommand);
            nextStageForm.addCommand(cancelCommand);
            nextStageForm.setCommandListener(this);
            X.display.setCurrent(nextStageForm);
        }
    }

    /**
     * Offered by script command '2' after saving; its cancel command uses Command type 7 (EXIT).
     */
    public void showRankForm() {
        newRoleForm = new Form("新建角色");
        newRoleForm.append("点击排名将获得战绩评估，资费0.5元；点击退出将退出游戏。");
        continueCommand = new Command("排名", 4, 1);
        cancelCommand = new Command("退出", 7, 1);
        newRoleForm.addCommand(continueCommand);
        newRoleForm.addCommand(cancelCommand);
        newRoleForm.setCommandListener(this);
        X.display.setCurrent(newRoleForm);
    }

    /**
     * Reads the first four bytes of a resource as text
     */
    public String readResourceText(String path) {
        // Reads at most four bytes; unread positions stay zero and become NUL characters in the
        // string, and any failure returns "".
        String text = "";
        byte[] buffer = new byte[4];
        try {
            InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
            resourceAsStream.read(buffer);
            resourceAsStream.close();
            text = new String(buffer);
        } catch (Exception e) {
            System.out.println("readUTF Error." + e.toString());
        }
        return text;
    }
}
