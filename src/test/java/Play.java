import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet X in MicroEmulator's Headless once per test JVM and plays it with the handset's keys
 */
public abstract class Play {

    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    static GameCanvas game;
    static int roles;

    interface Check {
        boolean ok();
    }

    @BeforeClass
    public static void startMidlet() {
        if (game != null) {
            return;
        }
        Thread host = new Thread(() -> org.microemu.app.Headless.main(
                new String[] {"--rms", "memory", "--appclassloader", "system", "X"}));
        host.setDaemon(true);
        host.start();
        waitFor("the canvas", () -> X.canvas != null);
        game = X.canvas;
        waitFor("the title", () -> GameCanvas.state == GameCanvas.MODE_TITLE);
    }

    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " state=" + GameCanvas.state
                        + " script=" + GameCanvas.scriptState + " locked=" + game.inputLocked
                        + " stage=" + game.stageName + " shown=" + shown());
            }
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    /** Holds a key for some game frames */
    static void hold(int key, int ms) {
        game.keyPressed(key);
        sleep(ms);
        game.keyReleased(key);
    }

    /** Holds a key until the check passes */
    static void walkUntil(int key, String what, Check check) {
        game.keyPressed(key);
        try {
            waitFor(what, check);
        } finally {
            game.keyReleased(key);
        }
    }

    static Displayable shown() {
        return X.display.getCurrent();
    }

    static void waitShown(Displayable screen) {
        waitFor("the screen " + screen, () -> shown() == screen);
    }

    /** Back to the title screen, the canvas shown */
    static void toTitle() {
        X.display.setCurrent(game);
        game.resetGame();
        waitFor("the title", () -> GameCanvas.state == GameCanvas.MODE_TITLE);
    }

    /** From the title: main menu, "start", the role list */
    static void openRoles() {
        toTitle();
        press(FIRE);
        waitFor("the main menu", () -> GameCanvas.state == GameCanvas.MODE_MENU);
        press(FIRE);
        waitFor("the role list", () -> GameCanvas.state == GameCanvas.MODE_ROLE_MENU);
    }

    /** Stores a new role through the name form, back on the role list */
    static void newRole(String name) {
        openRoles();
        press(FIRE);
        waitFor("the name form", () -> shown() != game);
        game.nameField.setString(name);
        game.commandAction(game.okCommand, shown());
        roles++;
    }

    /** Chooses the role at a place of the role list and waits until the game runs */
    static void chooseRole(int index) {
        openRoles();
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForPlay();
    }

    static void waitForPlay() {
        waitFor("the game", () -> GameCanvas.state == GameCanvas.MODE_GAME && !game.inputLocked
                && GameCanvas.scriptState == GameCanvas.SCRIPT_IDLE);
    }

    /** A new role, and its new game in the town */
    static void newGame(String name) {
        newRole(name);
        chooseRole(roles);
    }
}
