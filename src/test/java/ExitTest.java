import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 3 in a JVM of its own: the main menu's last entry ends the MIDlet
 */
public class ExitTest extends Play {

    @Test
    public void job03ExitEndsTheMidlet() {
        press(FIRE);
        press(UP);
        assertEquals(3, game.mainMenu.getSelected());
        press(FIRE);
        assertEquals(-1, GameCanvas.state);
        waitFor("the MIDlet's end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != X.midlet);
    }
}
