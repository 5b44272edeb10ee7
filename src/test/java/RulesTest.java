/*
 * Checks game rules through a started GameCanvas, each test making its own role and game so that
 * earlier tests leave no state behind. Scripts set and compare variables, levelling changes stats
 * and the experience needed, and equipping or using items changes the bag and stats. Skill
 * upgrades depend on the hero's level and on the preceding skill's level. Buying a stage writes
 * the stage flags to the record store, and a later game starts on the new stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules that the jobs rest on: scripts, experience, items, skills, the stage gate and saves
 */
public class RulesTest extends Play {

    @Test
    public void scriptConditionsSkipToTheEndOfTheirBlock() {
        newGame("Rae");
        // Setting "task" is read back under "TASK", so variable names don't depend on case.
        game.runCommand("8task,2");
        assertEquals(2, game.getVar("TASK"));
        // The operators are >, < and ! for not equal; a bare name with no operator is false even
        // though task is 2, and an unknown variable reads as 0.
        assertTrue(game.evalCondition("task>1"));
        assertTrue(game.evalCondition("task<3"));
        assertTrue(game.evalCondition("task!0"));
        assertFalse(game.evalCondition("task=1"));
        assertFalse(game.evalCondition("task"));
        assertEquals(0, game.getVar("nothing"));
        game.runCommand("8task,1");
        openTask();
        assertTrue(String.join("", GameCanvas.messageLines).indexOf("原野") > 0);
    }

    static void openTask() {
        // From play, SOFT_RIGHT, LEFT and FIRE open the task message.
        press(SOFT_RIGHT);
        press(LEFT);
        press(FIRE);
        waitFor("the task", () -> GameCanvas.state == GameCanvas.MODE_MESSAGE);
    }

    @Test
    public void experienceCurveAndLevelUp() {
        newGame("Sam");
        Sprite hero = GameCanvas.hero;
        assertEquals(400, game.getNextLevelExp());
        // hitRate is set first so that the check below shows levelUp leaves it unchanged.
        hero.hitRate = 100;
        // Level 2 gives 126 maximum HP with HP refilled, 61 maximum MP and one skill point.
        game.levelUp();
        assertEquals(2, hero.level);
        assertEquals(126, hero.maxHp);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(61, hero.maxMp);
        assertEquals(100, hero.hitRate);
        assertEquals(1, hero.skillPoints);
        assertEquals(1000, game.getNextLevelExp());
        game.levelUp();
        // At level 3 the next level needs 1000 * 200 / 105, which is 1904 in integer division.
        assertEquals(1000 * 200 / 105, game.getNextLevelExp());
        hero.level = 0;
        // Level 0 needs 100.
        assertEquals(100, game.getNextLevelExp());
    }

    @Test
    public void wearingSwapsTheOldItemBackAndPotionsHealHalfMp() {
        newGame("Tia");
        Sprite hero = GameCanvas.hero;
        game.levelUp();
        game.levelUp();
        int defense = hero.defense;
        int maxHp = hero.maxHp;
        game.giveItem((byte) 7, false);
        game.giveItem((byte) 8, false);
        game.giveItem((byte) 2, false);
        // Key code 35 opens the item screen, and the FIRE and RIGHT presses wear item 8 over item
        // 7.
        press(35);
        hero.mp = 0;
        press(FIRE);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        // The worn item goes to equipment slot 1, and the item it replaces returns to bag slot 1,
        // adding 6 defense and 20 maximum HP.
        assertEquals(8, GameCanvas.equipSlots[1]);
        assertEquals(7, GameCanvas.bagItems[1]);
        assertEquals(defense + 6, hero.defense);
        assertEquals(maxHp + 20, hero.maxHp);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        // Using item 2 raises MP from 0 to 30 and empties its bag slot to -1.
        assertEquals(30, hero.mp);
        assertEquals(-1, GameCanvas.bagItems[2]);
    }

    @Test
    public void skillsNeedTheirLevelTheirForerunnerAndStopAtTheTop() {
        newGame("Uma");
        // At level 1 skill 3 shows status 2; one level up makes it upgradable with status 0.
        assertEquals(GameCanvas.upgradeStatus[2], detail(3));
        game.levelUp();
        assertEquals(GameCanvas.upgradeStatus[0], detail(3));
        GameCanvas.skillLevels[2] = 10;
        // Skill 2 at level 10 shows status 1, the top.
        assertEquals(GameCanvas.upgradeStatus[1], detail(2));
        GameCanvas.skillLevels[2] = 3;
        assertEquals(12, game.skillDamage(2));
        GameCanvas.skillLevels[2] = -1;
        // With skill 2 at -1, skill 3 goes back to status 2, as its preceding skill isn't learned.
        assertEquals(GameCanvas.upgradeStatus[2], detail(3));
    }

    /** Opens the skill tab on a skill and returns its upgrade line */
    static String detail(int skill) {
        press(SOFT_RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        // The grid selection is set directly instead of moved with keys, and the two SOFT_RIGHT
        // presses after reading close both screens so the next call starts from play again.
        game.skillGrid.selected = skill;
        press(FIRE);
        String status = game.skillDetailMenu.items[0];
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        return status;
    }

    @Test
    public void aBoughtStageStaysOpen() throws Exception {
        newGame("Vic");
        JobsTest.walkToField();
        walkUntil(RIGHT, "the stage form", () -> shown() == game.nextStageForm);
        sleep(300);
        // Buying sets the fourth flag, and the same string is stored as record 1 of the record
        // store.
        game.buyStage();
        assertEquals("111100000000", game.stageFlags);
        RecordStore flags = RecordStore.openRecordStore("Night_BIRD_V300_DB", false);
        assertEquals("111100000000", new String(flags.getRecord(1)));
        flags.closeRecordStore();
        // Cancelling the stage form leads to the role form; after cancelling that too, choosing
        // the same role starts on stage "/4.s".
        game.commandAction(game.cancelCommand, game.nextStageForm);
        waitFor("the rank form", () -> shown() == game.newRoleForm);
        game.commandAction(game.cancelCommand, game.newRoleForm);
        chooseRole(roles);
        assertEquals("/4.s", game.stageName);
        waitShown(game);
    }
}
