import static org.junit.Assert.*;

import org.junit.Test;

/** The in-game menu's two tabs. */
public class InGameMenuTest {

    @Test
    public void bothTabsWork() throws Exception {
        Game.toMap();
        Game.press(Game.SOFT_L);
        assertTrue(Game.isTrue("WarChessCanvas", "menuOpen"));
        assertEquals(0, Game.num("WarChessCanvas", "tab"));
        // 重玩本关 restarts the chapter with its dialogue.
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertFalse(Game.isTrue("WarChessCanvas", "menuOpen"));
        assertTrue(Game.isTrue("WarChessCanvas", "showDialog"));
        Game.toMapFromMenu();
        // 回合结束 hands the turn to the enemy.
        Game.press(Game.SOFT_L);
        Game.press(Game.SELECT);
        assertEquals(13, Game.state());
        Game.playerTurn();
        // Tab 1: continue, the sound toggle, the controls screen and back, then the main menu.
        Game.press(Game.SOFT_L);
        Game.press(Game.RIGHT);
        assertEquals(1, Game.num("WarChessCanvas", "tab"));
        Game.press(Game.SELECT);
        assertFalse(Game.isTrue("WarChessCanvas", "menuOpen"));
        Game.press(Game.SOFT_L);
        Game.press(Game.RIGHT);
        boolean sound = Game.isTrue("WarChessCanvas", "api");
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertEquals(!sound, Game.isTrue("WarChessCanvas", "api"));
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertEquals(7, Game.screen());
        Game.press(Game.SOFT_R);
        assertEquals(2, Game.screen());
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertEquals(1, Game.screen());
    }
}
