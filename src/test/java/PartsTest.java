/*
 * Tests the pak archives, menu selection and sprite directions, each on its own objects, with the
 * game started by Play for the one test that needs a hero. The pak test reads entries as text, as
 * a raw stream and as an image, and looks up names in archives that exist and one that doesn't.
 * The menu test drives a list and a grid with keys. The sprite test maps key directions to facings
 * and moves a sprite against bounds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The parts GameCanvas leans on: the paks, the menus' selection and the sprites' two direction codes
 */
public class PartsTest extends Play {

    @Test
    public void pakFindsReadsAndDecodesItsEntries() throws Exception {
        PakFile common = new PakFile("/co.pak", true);
        // indexOf gives an entry's place in the archive, or -1 when the name is absent.
        assertTrue(common.indexOf("/start.s") >= 0);
        assertEquals(-1, common.indexOf("/1.s"));
        // The entry comes back as text with its trailing "\r" kept.
        assertEquals("7task,0\r", common.readText("/var.s"));
        assertTrue(new PakFile("/oe.pak", true).readText("/sk.ini").startsWith("治疗术,"));
        InputStream midi = common.openStream("/bg.mid");
        byte[] head = new byte[4];
        midi.read(head);
        // The stream gives the entry's raw bytes, so a MIDI entry starts with its "MThd" header.
        assertArrayEquals("MThd".getBytes(), head);
        Image title = new PakFile("/ma.pak", true).loadImage("/m.i");
        assertEquals(176, title.getWidth());
        assertEquals(208, title.getHeight());
        // An archive that can't be found still constructs, and every lookup in it gives -1.
        assertEquals(-1, new PakFile("/none.pak", true).indexOf("/m.i"));
    }

    @Test
    public void menuSelectionWrapsScrollsAndOneMenuIsActive() {
        Menu menu = new Menu(null, new String[] {"a", "b", "c", "d", "e", "f"}, 0, 0, 3, 1, 80);
        for (int i = 0; i < 4; i++) {
            menu.handleKey(DOWN);
        }
        assertEquals(4, menu.getSelected());
        // Focus trails the selection so the selection is at most two rows below it: selection 4
        // gives focus 2.
        assertEquals(2, menu.focus);
        // Key code 56 moves the selection down one to 5, so the DOWN after it wraps from the last
        // item back to 0.
        menu.handleKey(56);
        menu.handleKey(DOWN);
        assertEquals(0, menu.getSelected());
        assertEquals(0, menu.focus);
        menu.handleKey(UP);
        // UP from 0 wraps to the last item, 5, and focus moves to 3 so that 3 to 5 are in view.
        assertEquals(5, menu.getSelected());
        assertEquals(3, menu.focus);
        Menu grid = new Menu(new Image[6], 0, 0, 2, 3);
        // The grid has three per row, so RIGHT goes from 0 to 1 and DOWN adds three to give 4; key
        // code 52 then steps back one to 3.
        grid.handleKey(RIGHT);
        grid.handleKey(DOWN);
        assertEquals(4, grid.getSelected());
        grid.handleKey(52);
        assertEquals(3, grid.getSelected());
        menu.activate();
        // Activating the grid leaves the list inactive, so only the last activated menu takes
        // keys.
        grid.activate();
        assertTrue(grid.isActive());
        assertFalse(menu.isActive());
    }

    @Test
    public void spriteKeyDirectionsBecomeFacings() {
        newGame("Zed");
        Sprite sprite = new Sprite(GameCanvas.hero);
        // setDir takes key directions 1 to 4 and stores them as facings 3, 4, 1 and 2.
        int[] facings = {3, 4, 1, 2};
        for (int key = 1; key <= 4; key++) {
            sprite.setDir(key);
            assertEquals(facings[key - 1], sprite.dir);
        }
        sprite.setDir(6);
        // Direction 6 is stored as the pair of facings 1 and 2 in moveDirs.
        assertArrayEquals(new int[] {1, 2}, sprite.moveDirs);
        sprite.turn(7);
        assertEquals(2, sprite.dir);
        sprite.reset();
        sprite.speed = 4;
        sprite.moveDir = 8;
        sprite.moveWithin(3, 0, 0, 176, 208);
        assertEquals(2, sprite.posY);
        assertEquals(2, sprite.screenY);
        sprite.moveWithin(4, 0, 0, 176, 208);
        // The move stops at the left bound, 0.
        assertEquals(0, sprite.posX);
        assertTrue(sprite.contains(sprite.boxX, sprite.posY + sprite.boxY));
        // The hit box includes its left edge at boxX and excludes boxX - 1.
        assertFalse(sprite.contains(sprite.boxX - 1, sprite.posY + sprite.boxY));
    }
}
