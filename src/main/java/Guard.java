/**
 * The guard table. Each class keeps its own copies of these values and compares one with its
 * entry here before doing any work: [0..7] are WarChessCanvas protect0..7, [8..13] BattleView
 * guardKey8..13, [14..17] BattleUnit checkValue14..17 and [18..19] Enemy checksumA and checksumB.
 */
public final class Guard {

    public static final int[] protect = {
        61282, 25898, 13067, 61282, 55433, 55511, 37839, 42714,
        64592, 25898, 62489, 61472, 29399, 61325,
        7790, 55433, 29399, 50092,
        56063, 37839
    };
}
