/*
 * Plays each of the player's jobs as a separate JUnit test against the live GameCanvas, driving it
 * with key presses and holds from Play and checking the game's static and instance state after
 * each step. Most tests start with toTitle, newRole or newGame, then set fields such as gold, hp,
 * exp or items directly to reach a case quickly. The static helpers build on one another:
 * walkToShop and walkToField chain walks, monsterRightOfHero stages a fight, and paint runs the
 * drawing code. Forms are answered by calling commandAction directly with the game's commands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * One test a job of the player's (JOBS.md), played with the handset's keys from the title
 */
public class JobsTest extends Play {

    /**
     * MIDP key codes of '*', '#' and '5', equal to the characters' codes; star switches the skill,
     * pound opens or sorts the bag, 5 strikes or closes a message.
     */
    static final int STAR = 42, POUND = 35, KEY_5 = 53;

    /** Paints a frame the way the phone does, so drawing faults surface */
    static void paint() {
        // Draws into a fresh 176x208 image, so any exception while painting the current mode fails
        // the test.
        game.paint(Image.createImage(176, 208).getGraphics());
    }

    /**
     * Cells are 16 pixels, so cell (4, 3) is position (64, 48); the search starts at index 1,
     * skipping the first actor, and gives the first match or null.
     */
    static Sprite actorAt(int col, int row) {
        for (int i = 1; i < GameCanvas.actors.size(); i++) {
            Sprite s = (Sprite) GameCanvas.actors.elementAt(i);
            if (s.posX == col * 16 && s.posY == row * 16) {
                return s;
            }
        }
        return null;
    }

    static void closeMessage() {
        // Blocks until a message is up, then key 5 closes it.
        waitFor("a message", () -> GameCanvas.state == GameCanvas.MODE_MESSAGE);
        press(KEY_5);
    }

    /**
     * Soft right opens the game menu, each RIGHT moves one tab, FIRE opens it; the tests use 0
     * status, 2 skills and 3 task.
     */
    static void openTab(int tab) {
        press(SOFT_RIGHT);
        assertEquals(GameCanvas.MODE_GAME_MENU, GameCanvas.state);
        for (int i = 0; i < tab; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** Places a monster beside the hero, facing him, and turns the hero to it */
    static Sprite monsterRightOfHero() {
        Sprite hero = GameCanvas.hero;
        // The new actor is taken as the last one added, then set 12 pixels right of the hero and
        // kept still; e.g. hero at 32 names cell 3 and the monster stands at 44.
        game.runCommand("<5,l," + (hero.posX / 16 + 1) + "," + hero.posY / 16);
        Sprite monster = (Sprite) GameCanvas.actors.lastElement();
        monster.posX = hero.posX + 12;
        monster.walking = false;
        hold(RIGHT, 100);
        return monster;
    }

    @Test
    public void job01StartShowsTitleThenMainMenu() {
        toTitle();
        assertNotNull(GameCanvas.bgImage);
        assertNotNull(GameCanvas.adImage);
        paint();
        press(KEY_5);
        assertEquals(GameCanvas.MODE_MENU, GameCanvas.state);
        assertSame(GameCanvas.mainMenuItems, game.mainMenu.items);
        paint();
    }

    @Test
    public void job02HelpAndAboutScrollAndGoBack() {
        toTitle();
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(GameCanvas.MODE_HELP, GameCanvas.state);
        assertEquals(GameCanvas.wrapText(GameCanvas.helpTexts[0], 166).length, game.helpMenu.items.length);
        paint();
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        assertTrue(game.helpMenu.focus > 0);
        press(SOFT_RIGHT);
        assertEquals(GameCanvas.MODE_MENU, GameCanvas.state);
        assertNull(game.helpMenu);
        press(DOWN);
        press(FIRE);
        assertEquals(GameCanvas.wrapText(GameCanvas.helpTexts[1], 166)[3], game.helpMenu.items[3]);
        press(FIRE);
        assertEquals(GameCanvas.MODE_MENU, GameCanvas.state);
    }

    @Test
    public void job04NewRoleIsListedAndAnEmptyNameIsNot() {
        newRole("Ann");
        int listed = game.roleMenu.items.length;
        assertEquals("Ann", game.roleMenu.items[listed - 1]);
        waitShown(game);
        press(FIRE);
        game.nameField.setString("  ");
        game.commandAction(game.okCommand, shown());
        assertEquals(listed, game.roleMenu.items.length);
        press(SOFT_RIGHT);
        assertEquals(GameCanvas.MODE_MENU, GameCanvas.state);
    }

    @Test
    public void job05NewGameEntersTheTownWithTheHud() {
        newGame("Bob");
        assertEquals("/1.s", game.stageName);
        assertEquals("/s1.pak", game.currentPak);
        // The new town holds four entries in the actors list.
        assertEquals(4, GameCanvas.actors.size());
        assertEquals(0, GameCanvas.hero.gold);
        assertNotNull(GameCanvas.skillIcon);
        assertEquals(2, GameCanvas.hero.skillId);
        paint();
    }

    @Test
    public void job06WalkScrollWallsStaminaAndEventTiles() {
        newGame("Cid");
        Sprite hero = GameCanvas.hero;
        int stamina = hero.stamina;
        // Holding left 1.5 s reaches the wall; 300 ms more must leave posX unchanged, and the stop
        // lies within the first 24 pixels.
        hold(LEFT, 1500);
        int x = hero.posX;
        hold(LEFT, 300);
        assertEquals(x, hero.posX);
        assertTrue(x < 24);
        assertTrue(hero.stamina < stamina);
        // Once the map scrolls, screen x is map x plus the view offset: posX 120 with viewX -40
        // gives screenX 80.
        walkUntil(RIGHT, "the scroll", () -> game.viewX < 0);
        assertEquals(hero.posX + game.viewX, hero.screenX);
        walkToField();
        walkUntil(LEFT, "the town", () -> "/1.s".equals(game.stageName));
        waitForPlay();
    }

    @Test
    public void job07NpcTurnsToTheHeroAndTalks() {
        newGame("Dan");
        Sprite elder = actorAt(4, 3);
        walkUntil(UP, "the elder's words", () -> GameCanvas.state == GameCanvas.MODE_MESSAGE);
        // In Sprite.turn's numbering 1 is down, so the elder has turned toward the hero coming
        // from below.
        assertEquals(1, elder.dir);
        press(KEY_5);
        waitForPlay();
        assertEquals(1, game.getVar("task"));
        press(KEY_5);
        closeMessage();
        assertEquals(GameCanvas.MODE_GAME, GameCanvas.state);
    }

    @Test
    public void job08FightKillGainAndLevelUp() {
        newGame("Eve");
        Sprite hero = GameCanvas.hero;
        Sprite monster = monsterRightOfHero();
        waitFor("the monster's blow", () -> hero.hp < hero.maxHp);
        // 390 exp plus the kill's 30 gives 420 and level 2; hp is refilled each round so the hero
        // outlives the fight, bounded at 20 seconds.
        hero.exp = 390;
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.actors.contains(monster) && System.currentTimeMillis() < end) {
            hero.hp = hero.maxHp;
            press(KEY_5);
            sleep(300);
        }
        assertFalse(GameCanvas.actors.contains(monster));
        assertEquals(2, hero.level);
        assertEquals(5, hero.statPoints);
        assertEquals(420, hero.exp);
        assertTrue(GameCanvas.floatTexts.size() > 0);
        assertEquals(GameCanvas.levelUpLabel + 2, GameCanvas.messageLines[0]);
    }

    @Test
    public void job09StarChangesTheSkillAndHealing() {
        newGame("Fay");
        Image icon = GameCanvas.skillIcon;
        // Star moves from the starting skill 2 to skill 0 and swaps the HUD icon.
        press(STAR);
        assertEquals(0, GameCanvas.hero.skillId);
        assertTrue(icon != GameCanvas.skillIcon);
        GameCanvas.hero.hp = 10;
        press(KEY_5);
        // The cast heals by exactly skillDamage(0); once it ends and mp is 0, a second press must
        // not heal.
        assertEquals(10 + game.skillDamage(0), GameCanvas.hero.hp);
        waitFor("the cast", () -> GameCanvas.hero.actionState == 0);
        GameCanvas.hero.mp = 0;
        press(KEY_5);
        assertEquals(10 + game.skillDamage(0), GameCanvas.hero.hp);
        press(STAR);
        assertEquals(2, GameCanvas.hero.skillId);
    }

    @Test
    public void job10StatusTabSpendsAPoint() {
        newGame("Gus");
        // levelUp supplies points; FIRE on the status screen moves its focus to 7, where RIGHT
        // spends one.
        game.levelUp();
        openTab(0);
        assertEquals(GameCanvas.MODE_STATUS, GameCanvas.state);
        paint();
        press(FIRE);
        assertEquals(7, game.statusMenu.focus);
        int attack = GameCanvas.hero.attack;
        press(RIGHT);
        assertEquals(1, GameCanvas.hero.strength);
        // Each strength point adds 3 percent, cut by integer division: attack 40 becomes
        // 40*103/100 = 41, while 20 stays 20.
        assertEquals(attack * 103 / 100, GameCanvas.hero.attack);
        assertEquals(GameCanvas.statNames[9] + ":4", game.statusMenu.items[9]);
        paint();
        press(SOFT_RIGHT);
        assertEquals(GameCanvas.MODE_GAME, GameCanvas.state);
    }

    @Test
    public void job11BagUseWearTakeOffDropAndSort() {
        newGame("Hal");
        Sprite hero = GameCanvas.hero;
        game.giveItem((byte) 0, false);
        game.giveItem((byte) 7, false);
        game.giveItem((byte) 9, false);
        game.giveItem((byte) 2, false);
        // The bag fills in giving order, 0, 7, 9, 2; hp 20 leaves room for item 0's heal of 50,
        // checked as 70.
        hero.hp = 20;
        press(POUND);
        assertEquals(GameCanvas.MODE_BAG, GameCanvas.state);
        paint();
        press(FIRE);
        press(FIRE);
        assertEquals(70, hero.hp);
        press(RIGHT);
        press(FIRE);
        int defense = hero.defense;
        press(FIRE);
        // Item 7 goes to equipment slot 1 for 3 defense; item 9 is refused with levelNotReached
        // and the bag waits for that message to end.
        assertEquals(7, GameCanvas.equipSlots[1]);
        assertEquals(defense + 3, hero.defense);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        assertEquals(GameCanvas.levelNotReached, GameCanvas.messageLines[0]);
        waitFor("the message to end", () -> GameCanvas.state == GameCanvas.MODE_BAG);
        press(UP);
        // UP from the bag hands the keys to the equipment menu, where the worn item is taken off.
        assertTrue(game.equipMenu.isActive());
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(-1, GameCanvas.equipSlots[1]);
        assertEquals(defense, hero.defense);
        press(RIGHT);
        assertTrue(game.bagMenu.isActive());
        press(FIRE);
        press(DOWN);
        press(FIRE);
        // Dropping empties bag index 2; pound then sorts so items 2 and 7 lead and -1 follows.
        assertEquals(-1, GameCanvas.bagItems[2]);
        press(POUND);
        assertEquals(2, GameCanvas.bagItems[0]);
        assertEquals(7, GameCanvas.bagItems[1]);
        assertEquals(-1, GameCanvas.bagItems[2]);
        paint();
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        assertEquals(defense + 3, hero.defense);
        press(UP);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(-1, GameCanvas.equipSlots[1]);
        assertEquals(defense, hero.defense);
        press(RIGHT);
        press(SOFT_RIGHT);
        assertEquals(GameCanvas.MODE_GAME, GameCanvas.state);
        // Item 6, used from the second cell, ends in play with minimapTimer under 3000.
        game.giveItem((byte) 6, false);
        press(POUND);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        assertEquals(GameCanvas.MODE_GAME, GameCanvas.state);
        assertTrue(game.minimapTimer < 3000);
    }

    @Test
    public void job12SkillTreeDetailAndLearning() {
        newGame("Ian");
        game.levelUp();
        openTab(2);
        assertEquals(GameCanvas.MODE_SKILL_MENU, GameCanvas.state);
        paint();
        press(DOWN);
        assertEquals(1, game.skillGrid.getSelected());
        press(FIRE);
        assertEquals(GameCanvas.upgradeStatus[0], game.skillDetailMenu.items[0]);
        press(FIRE);
        assertEquals(1, GameCanvas.skillLevels[1]);
        assertEquals(0, GameCanvas.hero.skillPoints);
        paint();
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(GameCanvas.MODE_GAME, GameCanvas.state);
    }

    @Test
    public void job13TaskTabShowsTheTask() {
        newGame("Jo");
        openTab(3);
        waitFor("the task", () -> GameCanvas.state == GameCanvas.MODE_MESSAGE);
        assertTrue(GameCanvas.messageLines[0].startsWith(GameCanvas.currentTaskLabel));
        press(KEY_5);
    }

    /** Walks from the town's arrival cell to the NPC above column col, who opens his shop */
    static void walkToShop(int col) {
        newGame("Kim" + col);
        // The shop menu holds the keys as soon as it opens.
        walkUntil(RIGHT, "the shop's column", () -> GameCanvas.hero.posX >= col * 16);
        walkUntil(UP, "the shop", () -> game.shopMenu != null);
        assertTrue(game.shopMenu.isActive());
    }

    @Test
    public void job14ShopBuysWithGoldAndSellsForHalf() {
        walkToShop(11);
        // Without gold the buy gives notEnoughMoney; with 100, item 0 costs 5, leaving 95.
        press(FIRE);
        press(FIRE);
        assertEquals(GameCanvas.notEnoughMoney, GameCanvas.messageLines[0]);
        waitFor("the message to end", () -> GameCanvas.state == GameCanvas.MODE_BAG);
        GameCanvas.hero.gold = 100;
        press(FIRE);
        press(FIRE);
        assertEquals(0, GameCanvas.bagItems[0]);
        assertEquals(95, GameCanvas.hero.gold);
        paint();
        press(LEFT);
        assertTrue(game.bagMenu.isActive());
        press(FIRE);
        // Selling pays half the price rounded down: 5 / 2 = 2, so gold goes from 95 to 97.
        press(FIRE);
        assertEquals(-1, GameCanvas.bagItems[0]);
        assertEquals(97, GameCanvas.hero.gold);
        press(SOFT_RIGHT);
        assertEquals(GameCanvas.MODE_GAME, GameCanvas.state);
    }

    @Test
    public void job15SecondShopSmsIsUnpaidGoldBuys() {
        walkToShop(18);
        // This shop lists 35 items; its first buy path opens MODE_BUY, and FIRE there returns to
        // the bag with nothing added.
        assertEquals(35, game.shopMenu.icons.length);
        GameCanvas.hero.gold = 100;
        press(FIRE);
        press(FIRE);
        assertEquals(GameCanvas.MODE_BUY, GameCanvas.state);
        paint();
        press(FIRE);
        assertEquals(-1, GameCanvas.bagItems[0]);
        assertEquals(GameCanvas.MODE_BAG, GameCanvas.state);
        press(FIRE);
        press(FIRE);
        press(DOWN);
        // Taking the entry below the first instead buys item 0 for gold, 100 down to 95.
        press(FIRE);
        assertEquals(0, GameCanvas.bagItems[0]);
        assertEquals(95, GameCanvas.hero.gold);
        press(KEY_5);
        // Waits for scriptState 5 before leaving the shop and walking down past row 7, 112 pixels,
        // to the field.
        waitFor("idle scripts", () -> GameCanvas.scriptState == 5);
        press(SOFT_RIGHT);
        walkUntil(DOWN, "the road", () -> GameCanvas.hero.posY >= 7 * 16);
        walkToField();
    }

    @Test
    public void job16SystemMenuSoundBackAndSaveQuit() throws Exception {
        newGame("Lee");
        press(SOFT_LEFT);
        assertEquals(GameCanvas.MODE_SYSTEM_MENU, GameCanvas.state);
        press(DOWN);
        // The second system entry toggles sound: its label gets the off label and byte 1 of record
        // 1 in store ST is written 0 at once.
        press(FIRE);
        assertEquals(0, GameCanvas.soundOn);
        assertEquals(GameCanvas.gameMenuItems[1] + GameCanvas.onOffLabels[1], game.systemMenu.items[1]);
        RecordStore settings = RecordStore.openRecordStore("ST", false);
        assertEquals(0, settings.getRecord(1)[1]);
        settings.closeRecordStore();
        press(FIRE);
        assertEquals(1, GameCanvas.soundOn);
        press(DOWN);
        press(FIRE);
        // The third entry returns to play; the first opens quitForm, and its cancel goes back to
        // the title.
        assertEquals(GameCanvas.MODE_GAME, GameCanvas.state);
        press(SOFT_LEFT);
        press(FIRE);
        waitShown(game.quitForm);
        game.commandAction(game.cancelCommand, game.quitForm);
        assertEquals(GameCanvas.MODE_TITLE, GameCanvas.state);
        waitShown(game);
        // The saved role reads as name, space, level and levelSuffix, here "Lee 1" plus the
        // suffix.
        assertEquals("Lee 1" + GameCanvas.levelSuffix, readRole(roles));
    }

    static String readRole(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("RLS", false);
        // readUTF reads the record's two-byte length and the modified UTF-8 text after it; only
        // this first string is taken.
        String name = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(id))).readUTF();
        store.closeRecordStore();
        return name;
    }

    @Test
    public void job17ContinueRestoresTheSavedGame() {
        newGame("Max");
        Sprite hero = GameCanvas.hero;
        walkUntil(RIGHT, "a step", () -> hero.posX >= 100);
        hero.gold = 77;
        hero.exp = 55;
        game.giveItem((byte) 3, false);
        GameCanvas.equipSlots[6] = 32;
        GameCanvas.skillLevels[3] = 2;
        // Position, gold, exp, bag, equipment slot 6, skill level 3 and the variable task all
        // change before saving, so each is checked after chooseRole reloads.
        game.runCommand("8task,1");
        press(SOFT_LEFT);
        press(FIRE);
        game.commandAction(game.cancelCommand, game.quitForm);
        int x = hero.posX;
        chooseRole(roles);
        assertEquals(x, GameCanvas.hero.posX);
        assertEquals(77, GameCanvas.hero.gold);
        assertEquals(55, GameCanvas.hero.exp);
        assertEquals(3, GameCanvas.bagItems[0]);
        assertEquals(32, GameCanvas.equipSlots[6]);
        assertEquals(2, GameCanvas.skillLevels[3]);
        assertEquals(1, game.getVar("task"));
        assertEquals("/1.s", game.stageName);
    }

    /** From the town's arrival cell along its row to the field's event tile */
    static void walkToField() {
        walkUntil(RIGHT, "the field", () -> "/2.s".equals(game.stageName));
        waitForPlay();
    }

    @Test
    public void job18LockedStageIsUnpaidAndHelpFormReturns() {
        newGame("Ned");
        walkToField();
        // Continuing on nextStageForm must leave stage flag 3 at '0'; the rank form that follows
        // cancels to the title.
        walkUntil(RIGHT, "the stage form", () -> shown() == game.nextStageForm);
        sleep(300);
        game.commandAction(game.continueCommand, game.nextStageForm);
        assertEquals('0', game.stageFlags.charAt(3));
        waitFor("the rank form", () -> shown() == game.newRoleForm);
        game.commandAction(game.cancelCommand, game.newRoleForm);
        assertEquals(GameCanvas.MODE_TITLE, GameCanvas.state);
        press(FIRE);
        assertEquals(GameCanvas.MODE_MENU, GameCanvas.state);
        newGame("Ned2");
        walkToField();
        // A second role walks up in the field to smsHelpForm, whose cancel returns to play.
        walkUntil(UP, "the help form", () -> shown() == game.smsHelpForm);
        game.commandAction(game.cancelCommand, game.smsHelpForm);
        waitShown(game);
        assertEquals(GameCanvas.MODE_GAME, GameCanvas.state);
    }

    @Test
    public void job19GameOverReviveIsUnpaidRankReturns() {
        newGame("Oz");
        Sprite hero = GameCanvas.hero;
        monsterRightOfHero();
        // With hp 1 the next blow ends the game; continue leaves hp below 0, and cancel leads
        // through the rank form to the title.
        hero.hp = 1;
        waitFor("the game-over form", () -> shown() == game.gameOverForm);
        game.commandAction(game.continueCommand, game.gameOverForm);
        waitShown(game);
        assertTrue(hero.hp < 0);
        game.commandAction(game.cancelCommand, game.gameOverForm);
        waitFor("the rank form", () -> shown() == game.newRoleForm);
        game.commandAction(game.continueCommand, game.newRoleForm);
        assertEquals(GameCanvas.MODE_TITLE, GameCanvas.state);
    }

    @Test
    public void job20TownPortalThereAndBack() {
        newGame("Pam");
        walkToField();
        Sprite hero = GameCanvas.hero;
        walkUntil(DOWN, "a spot", () -> hero.posY >= 5 * 16);
        int col = hero.posX / 16;
        int row = hero.posY / 16;
        game.giveItem((byte) 5, false);
        press(POUND);
        press(FIRE);
        press(FIRE);
        assertEquals(GameCanvas.MODE_GAME, GameCanvas.state);
        // Using item 5 in the field resumes play with returnState 0.
        assertEquals(0, game.returnState);
        walkUntil(UP, "the town", () -> "/1.s".equals(game.stageName));
        waitForPlay();
        // The portal stands at town cell (19, 8); walking through it returns to the field in the
        // same column, one row above the spot.
        assertNotNull(actorAt(19, 8));
        walkUntil(RIGHT, "the portal's column", () -> GameCanvas.hero.posX >= 19 * 16);
        walkUntil(DOWN, "the field again", () -> "/2.s".equals(game.stageName));
        waitForPlay();
        assertEquals(col, GameCanvas.hero.posX / 16);
        assertEquals(row - 1, GameCanvas.hero.posY / 16);
    }
}
