import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * What BattleUnit and Enemy share: a unit's stats, position, path and map animation, plus the
 * static tables both read.
 */
public class WeaponData {

    /** BattleUnit: unit kind 0..5. Enemy: enemy kind 0..23. */
    public byte kind;
    /** Map column and row. */
    public int posX, posY;
    /** Row and column of the cell a move goes to. */
    public int targetRow, targetCol;
    /** Hit stat and evasion, used in the hit chance. */
    public short accuracy, evasion;
    /** Current and maximum hit points. */
    public short hp, maxHp;
    /** Current and maximum move points. */
    public short fuel, maxFuel;
    /** Level. */
    public short level;
    /** BattleUnit: experience gathered. Enemy: experience it gives. */
    public short exp;
    /** Experience left to the next level. */
    public short expToNext;
    /** Defence. */
    public short defense;
    /** Movement range, 3..7, picking moveMask3..7. */
    public short moveRange;
    /** Damage percent. */
    public short damagePercent;
    /** Gold an enemy gives. */
    public short gold;
    /** This kind's row of the stat table, copied while constructing. */
    public short[] statRow;
    /** Uses left per skill slot, and what resetSkillUses refills them to. */
    public short[] uses = new short[3];
    public short[] maxUses = new short[3];
    /** Selected skill slot 0..2. */
    public int skillSlot;
    /** Cursor of the two-entry fight panels. */
    public int panelCursor;
    /** Frame counter of a move, and index of its next path node. */
    public int moveFrame, pathStep;
    /** Path length. */
    public int pathLength;
    /** Pixel offset added to the map sprite. */
    public int drawOffset;
    /** 0 plays the selected animation once, 1 loops the next. */
    public int animPhase;
    /** Result of the last hit roll. */
    public boolean hit;
    /** Has acted this turn: drawn greyed. */
    public boolean acted;
    public boolean dirty;
    /** Already collected as a target in this scan. */
    public boolean collected;
    /** The map sprite and tx.png, handed to animPlayer. */
    public Image[] frames;
    public ResourceData data;
    public AnimPlayer animPlayer;

    /** The path Pathfinder.findPath fills, shared by all units. */
    public static Vector path;
    /** tx.png, jianyi.png, name.png, heroFace.png and enemyFace.png. */
    public static Image effectImage, infoImage, nameImage, heroFaceImage, enemyFaceImage;

    /** Attack masks by skill id 0..6: ranges 1, 1-3, 1-2, 1-4, 1-2, 2-4 and 1. */
    public static short[][] skillMask0 = ring(1, 1);
    public static short[][] skillMask1 = ring(1, 3);
    public static short[][] skillMask2 = ring(1, 2);
    public static short[][] skillMask3 = ring(1, 4);
    public static short[][] skillMask4 = ring(1, 2);
    public static short[][] skillMask5 = ring(2, 4);
    public static short[][] skillMask6 = ring(1, 1);
    /** Movement masks by moveRange 3..7. */
    public static short[][] moveMask3 = ring(1, 3);
    public static short[][] moveMask4 = ring(1, 4);
    public static short[][] moveMask5 = ring(1, 5);
    public static short[][] moveMask6 = ring(1, 6);
    public static short[][] moveMask7 = ring(1, 7);

    /** Uses per skill id; -1 is never used up. */
    public static short[] skillUses = {-1, 5, 5, 5, 5, 5, -1};
    /** Power per skill id; defence upgrades raise it. */
    public static short[] skillPower = {50, 50, 50, 50, 50, 50, 50};

    /**
     * A square mask of side 2 * max + 1 whose cells at a distance of min to max steps from the
     * centre are 1.
     */
    private static short[][] ring(int min, int max) {
        short[][] mask = new short[2 * max + 1][2 * max + 1];
        for (int r = 0; r < mask.length; r++) {
            for (int c = 0; c < mask.length; c++) {
                int d = Math.abs(r - max) + Math.abs(c - max);
                if (d >= min && d <= max) {
                    mask[r][c] = 1;
                }
            }
        }
        return mask;
    }

    /** Frees the shared images; each is loaded again where it is next drawn. */
    public static void releaseImages() {
        infoImage = null;
        nameImage = null;
        heroFaceImage = null;
        enemyFaceImage = null;
    }
}
