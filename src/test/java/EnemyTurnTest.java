import static org.junit.Assert.*;

import org.junit.Test;

/** The enemy turn after every unit acted: a walk toward a hero, then attacks answered
 * through the counter choice, the weapon check, and the fight scene or the map sequence. */
public class EnemyTurnTest {

    static Object target() throws Exception {
        Game.waitFor("counter choice", "subState", 15);
        Object hero = Game.get("WarChessCanvas", "selectedUnit");
        Game.set(hero, "evasion", (short) -1000);
        return hero;
    }

    @Test
    public void walkThenAttacks() throws Exception {
        Game.toMap();
        Object enemy = Game.call("GameMap", "findItem", 9, 2);
        Game.set(enemy, "evasion", (short) -1000);
        Object[] heroes = {Game.call("GameMap", "findEntity", 13, 1), Game.call("GameMap", "findEntity", 13, 3),
            Game.call("GameMap", "findEntity", 14, 2)};
        Game.set(heroes[1], "acted", Boolean.TRUE);
        Game.set(heroes[2], "acted", Boolean.TRUE);
        Game.moveOne(Game.LEFT);
        Game.press(Game.DOWN);
        Game.tap(Game.SELECT);
        // The last wait hands over the turn; the enemy walks next to the heroes.
        assertTrue(Game.statesUntil(0).endsWith("13 14 13 0"));
        assertTrue("walked toward the heroes", Game.num(enemy, "posY") > 9);
        Game.playerTurn();
        for (int i = 0; i < heroes.length; i++) assertEquals(Boolean.FALSE, Game.get(heroes[i], "acted"));

        // Next turn it attacks: counter with a weapon, first refused for its uses, then the fight.
        Game.press(Game.SOFT_L);
        Game.press(Game.SELECT);
        Object hero = target();
        Game.press(Game.SELECT);
        assertEquals(32, Game.state());
        short[] uses = (short[]) Game.get(hero, "uses");
        short saved = uses[Game.num(hero, "skillSlot")];
        uses[Game.num(hero, "skillSlot")] = 0;
        Game.press(Game.SELECT);
        assertEquals(2, Game.num("WarChessCanvas", "alertType"));
        assertEquals(32, Game.state());
        uses[Game.num(hero, "skillSlot")] = saved;
        for (int i = 0; i < 3 && Game.state() == 32; i++) {
            Game.press(Game.SELECT);
            if (Game.state() == 32) Game.press(Game.DOWN);
        }
        assertEquals(33, Game.state());
        int heroHp = Game.num(hero, "hp");
        int enemyHp = Game.num(enemy, "hp");
        Game.tap(Game.SELECT);
        assertTrue(Game.statesUntil(13).endsWith("16 13"));
        assertTrue(Game.num(hero, "hp") < heroHp);
        assertTrue(Game.num(enemy, "hp") < enemyHp);
        Game.playerTurn();

        // Counter with the animation off: the map sequence 28, then the hero's answer 29.
        Game.press(Game.SOFT_L);
        Game.press(Game.SELECT);
        target();
        Game.press(Game.SELECT);
        for (int i = 0; i < 3 && Game.state() == 32; i++) {
            Game.press(Game.SELECT);
            if (Game.state() == 32) Game.press(Game.DOWN);
        }
        Game.press(Game.DOWN);
        Game.tap(Game.SELECT);
        assertTrue(Game.statesUntil(13).endsWith("28 29 13"));
        Game.playerTurn();

        // No counter, animation on: the one-sided fight 35.
        Game.press(Game.SOFT_L);
        Game.press(Game.SELECT);
        target();
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertEquals(34, Game.state());
        Game.tap(Game.SELECT);
        assertTrue(Game.statesUntil(13).endsWith("35 13"));
    }
}
