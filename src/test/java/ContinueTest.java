/*
 * Uses the menu item left of the first one to continue a game. Without a save, it starts chapter 0
 * at the dialogue's first line. After level, money, one unit's stats and the units vector are
 * changed and saved, then cleared, continuing must bring each of them back.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Continue without a save starts chapter 0; with one, the saved chapter, money and units return. */
public class ContinueTest {

    /**
     * Opens the map menu with SOFT_L and picks the entry at RIGHT and three DOWN presses, which
     * must lead to screen 1.
     */
    static void backToMenu() throws Exception {
        Game.press(Game.SOFT_L);
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertEquals(1, Game.screen());
    }

    @Test
    public void continueWithAndWithoutSave() throws Exception {
        Game.toMenu();
        Game.press(Game.LEFT);
        Game.press(Game.SELECT);
        assertEquals(2, Game.screen());
        assertEquals(0, Game.num("WarChessCanvas", "level"));
        assertEquals("the dialogue's first line", 0, Game.num("WarChessCanvas", "cursor"));
        Game.toMapFromMenuDialogue();
        backToMenu();

        // units 4 and 5 go into the canvas's units vector. Loading must return these same entity
        // objects in the same order.
        Object[] units = (Object[]) Game.get("GameMap", "entities");
        Game.set("WarChessCanvas", "level", 3);
        Game.set("WarChessCanvas", "money", (short) 345);
        Game.set(units[1], "level", (short) 9);
        Game.set(units[1], "maxHp", (short) 777);
        ((short[]) Game.get(units[1], "upgradeCount"))[2] = 1;
        ((Vector) Game.get("WarChessCanvas", "units")).addElement(units[4]);
        ((Vector) Game.get("WarChessCanvas", "units")).addElement(units[5]);
        assertEquals(Boolean.TRUE, Game.call("WarChessCanvas", "saveGame"));
        // Clearing the values and calling initEntities means the later checks pass only if loading
        // restores them.
        Game.set("WarChessCanvas", "level", 0);
        Game.set("WarChessCanvas", "money", (short) 0);
        ((Vector) Game.get("WarChessCanvas", "units")).removeAllElements();
        Game.call("GameMap", "initEntities");

        Game.press(Game.LEFT);
        Game.press(Game.SELECT);
        assertEquals(2, Game.screen());
        assertEquals(3, Game.num("WarChessCanvas", "level"));
        assertEquals(345, Game.num("WarChessCanvas", "money"));
        assertTrue(Game.isTrue("WarChessCanvas", "showDialog"));
        assertEquals(0, Game.num("WarChessCanvas", "cursor"));
        units = (Object[]) Game.get("GameMap", "entities");
        assertEquals(9, Game.num(units[1], "level"));
        assertEquals(777, Game.num(units[1], "maxHp"));
        assertEquals(1, ((short[]) Game.get(units[1], "upgradeCount"))[2]);
        Vector repair = (Vector) Game.get("WarChessCanvas", "units");
        assertEquals(2, repair.size());
        assertSame(units[4], repair.elementAt(0));
        assertSame(units[5], repair.elementAt(1));
    }
}
