/*
 * Plays two attacks on the opening map, with the enemies unable to evade. The first hero attacks
 * from the command menu through states 9, 10 and 11, then the map sequence. The second hero moves
 * one cell up and attacks from the after-move menu through states 5 to 8, then the fight scene.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Attacks from the command menu (map sequence) and after a move (fight scene). */
public class AttackTest {

    @Test
    public void mapSequenceThenFightScene() throws Exception {
        Game.toMap();
        Object hero0 = Game.call("GameMap", "findEntity", 13, 1);
        Object hero1 = Game.call("GameMap", "findEntity", 13, 3);
        Object weak = Game.call("GameMap", "findItem", 9, 2);
        Object strong = Game.call("GameMap", "findItem", 8, 4);
        // place keeps the collision map in step, so the two enemies now stand on cells 11,2 and
        // 11,4 as far as the map knows.
        Game.place(weak, 11, 2);
        Game.place(strong, 11, 4);
        // Sure hits: the enemies cannot evade.
        Game.set(weak, "evasion", (short) -1000);
        Game.set(strong, "evasion", (short) -1000);
        // With hp at 10, the weak enemy dies from one hit, so the later findItem check at 11,2 can
        // expect null.
        Game.set(weak, "hp", (short) 10);

        // 攻击 from the command menu; a slot with no uses is refused.
        Game.press(Game.SELECT);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        assertEquals(9, Game.state());
        Game.press(Game.DOWN);
        ((short[]) Game.get(hero0, "uses"))[1] = 0;
        Game.press(Game.SELECT);
        assertEquals("no uses left", 9, Game.state());
        ((short[]) Game.get(hero0, "uses"))[1] = 5;
        Game.press(Game.SELECT);
        assertEquals(10, Game.state());
        Game.cursorTo(10, 6);
        Game.press(Game.SELECT);
        // Cell 10,6 is outside the skill's range, so selecting it leaves targeting state 10
        // unchanged.
        assertEquals("out of range", 10, Game.state());
        Game.cursorTo(11, 2);
        Game.press(Game.SELECT);
        assertEquals(11, Game.state());
        int money = Game.num("WarChessCanvas", "money");
        int exp = Game.num(hero0, "exp");
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.playerTurn();
        assertNull("the enemy left the map", Game.call("GameMap", "findItem", 11, 2));
        // The attack spent one of slot 1's five uses.
        assertEquals(4, ((short[]) Game.get(hero0, "uses"))[1]);
        assertTrue(Game.num("WarChessCanvas", "money") > money);
        assertTrue(Game.num(hero0, "exp") > exp);
        assertEquals(Boolean.TRUE, Game.get(hero0, "acted"));

        // After a move: 攻击, skill, target, then the fight scene and the enemy's counter.
        Game.cursorTo(13, 3);
        Game.moveOne(Game.UP);
        Game.set(hero1, "evasion", (short) -1000);
        int heroHp = Game.num(hero1, "hp");
        int enemyHp = Game.num(strong, "hp");
        Game.press(Game.SELECT);
        assertEquals(5, Game.state());
        Game.press(Game.SELECT);
        assertEquals(6, Game.state());
        Game.cursorTo(11, 4);
        Game.press(Game.SELECT);
        assertEquals(7, Game.state());
        Game.press(Game.SELECT);
        assertEquals(8, Game.state());
        Game.playerTurn();
        assertTrue("the hero hit", Game.num(strong, "hp") < enemyHp);
        // The expected counter is computeDamage rounded down to a multiple of ten, so 37 gives 30.
        // Hp is then clamped at 0, and the hero loses it only once.
        int counter = ((Number) Game.call(strong, "computeDamage", hero1)).intValue() / 10 * 10;
        assertTrue(counter > 0);
        assertEquals("the enemy's counter lands once", Math.max(0, heroHp - counter), Game.num(hero1, "hp"));
    }
}
