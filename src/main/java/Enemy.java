/*
 * Builds an enemy unit from one row of a stat table, then decides and carries out its turn.
 * chooseAction gathers units into targets. If any are in attack range, it selects the one with the
 * least hp and returns 2. Otherwise it plans a straight-line move with tryMoveToward, and
 * advancePath then replays that move one path node at a time. Combat starts with findTargetIndex,
 * which records the matching attack slot in skillSlot; rollHitChance, computeDamage, attackUnit
 * and reduceAttackCount all read that slot, so a target must be found first. The remaining methods
 * draw the unit on the map and its info, status and battle screens from lazily loaded static
 * images, which the release methods set back to null.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends WeaponData, whose per-unit fields it fills and whose shared static masks, images, skill
 * tables and path vector it reads and writes.
 */
public final class Enemy extends WeaponData {

    /**
     * Mask chosen by selectShape from the stage column; collectAround centres it on the enemy to
     * find nearby units. It stays null for a stage other than 4 or 5.
     */
    public short[][] shape;
    /**
     * Shared by every enemy and loaded on first draw; the release methods set these fields to null
     * so the next draw loads them again.
     */
    public static Image actedImage, levelImage;
    /**
     * Filled by chooseAction's two collectors: collectInArea clears it and adds units in attack
     * range, then collectAround appends units inside shape, so the in-range units always come
     * first.
     */
    public Vector targets = new Vector();
    /**
     * checksumA is checked against Guard.protect[18] and checksumB against [19]. On a
     * mismatch, each method returns early with 0, false, null or no drawing.
     */
    public static int checksumA = 56063;
    public static int checksumB = 37839;

    // per enemy kind: { exp, gold, level, accuracyMin, accuracyMax, evasionMin, evasionMax,
    //                   hp, fuel, moveRange, defense, stage }
    private static final short[][] enemyStats;
    static {
        // There are 24 rows, so kind must be 0..23. In every row the stage column equals moveRange
        // plus one: moveRange 3 goes with stage 4 and moveRange 4 with stage 5.
        enemyStats = new short[][]{
                { 40,    20,   5, 115, 120,  48,  52, 420,  35,  4, 20, 5},
                { 50,    20,   5, 119, 123,  48,  55, 420,  35,  4, 20, 5},
                { 50,    20,   6, 117, 122,  40,  55, 460,  35,  4, 20, 5},
                { 60,    20,   7, 120, 125,  40,  55, 460,  35,  3, 15, 4},
                { 40,    20,   9, 120, 125,  42,  56, 510,  35,  4, 20, 5},
                { 50,    20,  11, 127, 130,  42,  56, 540,  35,  4, 20, 5},
                { 80,    20,   8, 124, 128,  44,  58, 500,  35,  3, 15, 4},
                { 60,    20,   9, 128, 132,  52,  65, 760,  35,  3, 15, 4},
                { 80,    20,   9, 130, 135,  52,  64, 570,  35,  3, 15, 4},
                { 50,    20,  11, 122, 128,  48,  55, 700,  35,  4, 20, 5},
                { 60,    20,  11, 130, 133,  50,  64, 570,  35,  3, 15, 4},
                { 50,    20,  11, 125, 129,  48,  52, 600,  35,  4, 20, 5},
                { 40,    20,  13, 128, 132,  50,  65, 600,  35,  4, 20, 5},
                { 50,    20,  13, 128, 132,  50,  65, 700,  35,  4, 20, 5},
                { 80,    20,   9, 130, 135,  53,  67, 780,  35,  3, 15, 4},
                { 60,    20,  14, 130, 136,  52,  67, 760,  35,  3, 15, 4},
                { 80,    20,  15, 132, 137,  55,  69, 780,  35,  3, 15, 4},
                { 40,    20,  16, 136, 140,  55,  60, 740,  35,  4, 20, 5},
                { 50,    20,  20, 136, 140,  55,  60, 740,  35,  4, 20, 5},
                { 60,    20,  20, 138, 144,  60,  76, 810,  35,  3, 15, 4},
                { 80,    20,  22, 135, 140,  57,  63, 810,  35,  3, 15, 4},
                {140,    30,  23, 138, 143,  58,  64, 1350, 50,  4, 30, 5},
                {140,    30,  25, 140, 145,  60,  76, 1700, 50,  4, 30, 5},
                {140,    30,  25, 144, 150,  60,  70, 2000, 50,  4, 30, 5},
        };
    }

    /**
     * Copied from the table's last column; its only use is choosing shape in selectShape.
     */
    public short stage;

    /**
     * kind indexes enemyStats with no range check; y and x are the row and column, stored as posY
     * and posX.
     */
    public Enemy(byte kind, int y, int x) {
        this.kind = kind;
        this.posY = y;
        this.posX = x;

        exp = enemyStats[kind][0];
        gold = enemyStats[kind][1];
        level = enemyStats[kind][2];

        // hp and maxHp start equal, and the status screens draw them as a pair. maxFuel and
        // fuel work the same way.
        hp = maxHp = enemyStats[kind][7];
        // Accuracy and evasion are rolled once per instance within the table's min..max columns.
        accuracy = (short) WarChessCanvas.randomInt(enemyStats[kind][3], enemyStats[kind][4]);
        evasion = (short) WarChessCanvas.randomInt(enemyStats[kind][5], enemyStats[kind][6]);

        maxFuel = fuel = enemyStats[kind][8];
        // Tier feeds the damage percent. Example: kind 7 is tier 1, so damagePercent is 90.
        damagePercent = damageScaleFor(tierOf(kind));
        this.defense = enemyStats[kind][10];
        stage = enemyStats[kind][11];

        // stage must already be set here; for a stage other than 4 or 5, shape keeps its default
        // null.
        selectShape(stage);

        // moveRange chooses the mask in moveShapeOf, which canMoveTo uses to test destinations.
        moveRange = enemyStats[kind][9];

        // Each attack slot copies its use count from the global skillUses table. Example: kind 7
        // has attack type 1, pattern {1,1,1}, so every slot gets skillUses[1].
        for (int i = 0; i < uses.length; i++) {
            uses[i] = WeaponData.skillUses[attackPatterns[attackTypeOf(this.kind)][i]];
        }
        // The animation data and the sprite sheet loaded in playAnimation are both keyed by attack
        // type, so kinds of the same type share art; kind 21 loads /D2.anim.
        data = ResourceData.load("/D" + attackTypeOf(this.kind) + ".anim");
        animPlayer = new AnimPlayer(data);
        // WeaponData.path is one path vector shared by all enemies. It is created by the first
        // enemy built.
        if (WeaponData.path == null) {
            WeaponData.path = new Vector();
        }
    }

    /** Bucket an enemy kind into a 0..2 "tier". */
    private static int tierOf(byte kind) {
        if (checksumA != Guard.protect[18]) return 0;
        // Example: kind 5 gives 0, kind 12 gives 1, and kind 13 and above give 2.
        if (kind >= 0 && kind < 6) return 0;
        if (kind >= 6 && kind < 13) return 1;
        return 2;
    }

    /** Per-tier damage scale in percent. */
    private static short damageScaleFor(int tier) {
        if (checksumB != Guard.protect[19]) return 0;
        // Tier 2 and any other value fall through to 80.
        if (tier == 0) return 100;
        if (tier == 1) return 90;
        return 80;
    }

    private void selectShape(short stage) {
        if (checksumB != Guard.protect[19]) return;
        // Case 4 returns and case 5 breaks; both end the method, since nothing follows the switch.
        switch (stage) {
            case 4:
                shape = WeaponData.moveMask4;
                return;
            case 5:
                shape = WeaponData.moveMask5;
                break;
            default:
                break;
        }
    }

    /**
     * Three states decide what is drawn. An acted unit shows one still cell, the unit under the
     * map selection plays its attack sequences, and any other unit plays the idle sequence.
     */
    public final void drawSelf(Graphics g) {
        if (checksumA != Guard.protect[18]) return;
        WarChessCanvas.clipScreen(g);
        if (acted == true) {
            if(actedImage == null)
                actedImage = WarChessCanvas.loadImage("/di1.png");
            // Clips to the unit's tile so that only one cell of the sheet shows.
            g.setClip(posX * GameMap.tileWidth - GameMap.cameraX + drawOffset, posY * GameMap.tileHeight - GameMap.cameraY + drawOffset,
                    GameMap.tileWidth, GameMap.tileHeight);
            // Shifting the sheet left by kind tiles puts column kind inside the clip. Example:
            // kind 3 with tiles 16 pixels wide draws the sheet 48 pixels left of the tile.
            g.drawImage(actedImage, posX * GameMap.tileWidth - kind * GameMap.tileWidth - GameMap.cameraX + drawOffset, 
                    posY * GameMap.tileHeight - GameMap.cameraY + drawOffset, 0);
        } else if (isAt(GameMap.selRow, GameMap.selCol) ) {
            drawAttack(g);
        } else {
            // 站立
            drawIdle(g);
            // Without this reset, a unit selected again would resume looping sequence 3 instead of
            // replaying sequence 1.
            if (animPhase != 0) {
                animPhase = 0;
            }
        }
        // Restores the full-screen clip that the acted branch narrowed.
        WarChessCanvas.clipScreen(g);
    }

    /** Advance the per-frame animation tick; returns true every 5 frames. */
    public final boolean tickFrame() {
        if (checksumB != Guard.protect[19]) return false;
        // advancePath increments the same moveFrame counter, so calling both in one frame counts
        // twice.
        moveFrame++;
        if (moveFrame >= 5) {
            moveFrame = 0;
            return true;
        }
        return false;
    }
    
    /** Draw one animation sequence into the tile. Returns true when it finished. */
    private boolean playAnimation(Graphics g, int animId) {
        if (checksumA != Guard.protect[18]) return false;
        // frames is passed to animPlayer.draw. Index 0 is the unit's own sprite sheet and index 1
        // the effect sheet.
        if (frames == null) {
            if (WeaponData.effectImage == null)
                WeaponData.effectImage = WarChessCanvas.loadImage("/tx.png");
            // Loaded once per instance. effectImage is shared by all units.
            frames = new Image[]{
                WarChessCanvas.loadImage("/D" + attackTypeOf(kind) + ".png"),
                WeaponData.effectImage};
        }
        // start runs only after the previous sequence finished. A new animId takes effect only
        // once the sequence currently playing completes.
        if (animPlayer.needsReset) {
            animPlayer.start(animId);
            animPlayer.needsReset = false;
        }
        // Draws at the tile's top-left on screen, the same position as drawSelf's clip: column
        // times tileWidth minus cameraX, plus drawOffset.
        animPlayer.draw(g, frames, posX * GameMap.tileWidth - GameMap.cameraX + drawOffset,
                posY * GameMap.tileHeight - GameMap.cameraY + drawOffset, false);
        // Setting needsReset makes the next call start its animId afresh, so a caller that ignores
        // the result gets that sequence in a loop.
        if (animPlayer.finished) {
            animPlayer.needsReset = true;
            return true;
        }
        return false;
    }

    private void drawIdle(Graphics g) {
        if (checksumB != Guard.protect[19]) return;
        // The result is ignored, so sequence 0 loops for as long as the unit stays idle.
        playAnimation(g, 0);
    }

    private void drawAttack(Graphics g) {
        if (checksumB != Guard.protect[19]) return;
        // Plays sequence 1 once, then loops sequence 3 until drawSelf's idle branch resets
        // animPhase to 0.
        switch (animPhase) {
            case 0:
                if (playAnimation(g, 1)) {
                    animPhase++;
                }
                break;
            case 1:
                playAnimation(g, 3);
                break;
        }
    }
    
    // 绘制单位状态界面
    /** Draw the small status strip shown at the bottom of the map. */
    public final void drawInfoPanel(Graphics g) {
        if (checksumA != Guard.protect[18]) return;
        if (WeaponData.infoImage == null)
            WeaponData.infoImage = WarChessCanvas.loadImage("/jianyi.png");
        // Aligns the strip's bottom edge to y 208. Example: an image 40 pixels high is drawn from
        // y 168.
        int top = 208 - WeaponData.infoImage.getHeight();
        g.drawImage(WeaponData.infoImage, 0, top, 0);
        drawName(g, 3, top + 13);
        BattleView.drawSmallNumber(g, 48, top + 16, level);
        drawLevel(g, 84, top + 13);
        // hp and fuel rows sit 14 pixels apart, at top+8 and top+22.
        drawStatPair(g, hp, maxHp, 122, top + 8);
        // The arguments are passed as maxFuel then fuel, so in this row the maximum is drawn left
        // of the separator.
        drawStatPairLeft(g, maxFuel, fuel, 122, top + 22);
    }

    private void drawLevel(Graphics g, int x, int y) {
        if (checksumB != Guard.protect[19]) return;
        if (levelImage == null)
            levelImage = WarChessCanvas.loadImage("/level.png");
        // levelImage is a vertical strip of 11-pixel bands. Clipping to one band and shifting the
        // image up by tier times 11 shows band tierOf(kind); tier 2 draws the image 22 pixels
        // higher.
        g.setClip(x, y, levelImage.getWidth(), 11);
        g.drawImage(levelImage, x, y - tierOf(kind) * 11, 0);
        // Restores the screen clip so that later drawing is not cut to this band.
        WarChessCanvas.clipScreen(g);
    }
    
    public static void releaseLevelImage() {
        if (checksumB != Guard.protect[19]) return;
        // With the field null, drawLevel loads the image again on its next call.
        if (levelImage != null) {
            levelImage = null;
        }
    }
    
    private static void drawName(Graphics g, int x, int y) {
        if (checksumB != Guard.protect[19]) return;
        if (WeaponData.nameImage == null)
            WeaponData.nameImage = WarChessCanvas.loadImage("/name.png");
        g.setClip(x, y, WeaponData.nameImage.getWidth(), 11);
        // The fixed 66-pixel shift selects the band that starts 66 pixels down, band 6 of 11-pixel
        // bands. Because the method is static, every enemy shows that same band.
        g.drawImage(WeaponData.nameImage, x, y - 66, 0);
        WarChessCanvas.clipScreen(g);
    }

    private static void drawStatPair(Graphics g, short a, short b, int x, int y) {
        if (checksumA != Guard.protect[18]) return;
        // The separator is drawn at the x returned for the first number, and the second number
        // starts 6 pixels past it, so the pair stays together whatever the first value's width.
        int newX = BattleView.drawSmallNumber(g, x, y, a);
        BattleView.drawSmallNumLeft(g, newX, y);
        BattleView.drawSmallNumber(g, newX + 6, y, b);
    }
    
    private static void drawStatPairLeft(Graphics g, short a, short b, int x, int y) {
        if (checksumB != Guard.protect[19]) return;
        // Same layout as drawStatPair; the two differ only in which checksum they test.
        int newX = BattleView.drawSmallNumber(g, x, y, a);
        BattleView.drawSmallNumLeft(g, newX, y);
        BattleView.drawSmallNumber(g, newX + 6, y, b);
    }
    /**
     * Background of the full status screen, loaded on first draw and dropped by
     * releaseStatusImages.
     */
    public static Image statusImage;
    
    // 绘制单位状态界面2
    public final void drawStatusScreen(Graphics g) {
        if (checksumA != Guard.protect[18]) return;
        if(statusImage == null)
            statusImage = WarChessCanvas.loadImage("/shuxing2.png");
        g.drawImage(statusImage, 0, 0, 0);
        g.setColor(0xffffff);
        drawFace(g, 0, 0);
        WarChessCanvas.fontHeight();
        drawLevel(g, 20, 106);
        drawName(g, 87, 27);
        BattleView.drawSmallNum1(g, 146, 35, level);
        // These pairs use the drawSmallNum1 digits instead of the drawSmallNumber digits used by
        // the info strip.
        drawStatPairRight(g, hp, maxHp, 112, 66);
        drawStatPairFinal(g, maxFuel, fuel, 112, 80);
        BattleView.drawSmallNum1(g, 103, 93, moveRange);
        BattleView.drawSmallNum1(g, 148, 94, defense);
        BattleView.drawSmallNum1(g, 96, 108, accuracy);
        BattleView.drawSmallNum1(g, 148, 108, evasion);
        // Draws one row per attack slot, 18 pixels apart, with names from y 158 and numbers from y
        // 160. Every pattern row has three slots, so three rows are drawn.
        for (int i = 0; i < attackPatterns[attackTypeOf(kind)].length; i++) {
            drawAttackName(g, attackPatterns[attackTypeOf(kind)][i], 7, 158 + i * 18);
            // Power is looked up by the slot's attack type in the global skillPower table, not by
            // the slot index.
            BattleView.drawSmallNum1(g, 70, 160 + i * 18, WeaponData.skillPower[attackPatterns[attackTypeOf(kind)][i]]);
            BattleView.drawSkillRange(g, 108, 160 + i * 18, attackPatterns[attackTypeOf(kind)][i]);
            // Only slot 0 is tested for a count of -1; the other slots print their count as a
            // number.
            if (i == 0 && uses[i] == -1) {
                BattleView.drawSmallNum1Pair(g, 150, 160 + i * 18);
            } else {
                BattleView.drawSmallNum1(g, 150, 160 + i * 18, uses[i]);
            }
        }
    }

    public static void releaseStatusImages() {
        if (checksumB != Guard.protect[19]) return;
        // Each image dropped here is loaded again by its draw method on next use. enemyFaceImage
        // and the small digits are shared with the battle menus, so those menus load them again
        // too.
        if (statusImage != null) {
            statusImage = null;
        }
        if (WeaponData.enemyFaceImage != null) {
            WeaponData.enemyFaceImage = null;
        }
        if (levelImage != null) {
            levelImage = null;
        }
        if (WeaponData.nameImage != null) {
            WeaponData.nameImage = null;
        }
        if (attackNameImage != null) {
            attackNameImage = null;
        }
        BattleView.releaseSmallNum1();
    }

    /**
     * Same separator layout as drawStatPair but with drawSmallNum1 digits; used by the status
     * screen and by both battle menus.
     */
    private static void drawStatPairRight(Graphics g, short a, short b, int x, int y) {
        if (checksumB != Guard.protect[19]) return;
        int newX = BattleView.drawSmallNum1(g, x, y, a);
        BattleView.drawSmallNum1Left(g, newX, y);
        BattleView.drawSmallNum1(g, newX + 6, y, b);
    }
    /**
     * Identical to drawStatPairRight except for the checksum it tests; the status screen uses it
     * for the fuel pair.
     */
    private static void drawStatPairFinal(Graphics g, short a, short b, int x, int y) {
        if (checksumA != Guard.protect[18]) return;
        int newX = BattleView.drawSmallNum1(g, x, y, a);
        BattleView.drawSmallNum1Left(g, newX, y);
        BattleView.drawSmallNum1(g, newX + 6, y, b);
    }
    
    private static void drawAttackName(Graphics g, int type, int x, int y) {
        if (checksumA != Guard.protect[18]) return;
        if (attackNameImage == null)
            attackNameImage = WarChessCanvas.loadImage("/attackname.png");
        g.setClip(x, y, attackNameImage.getWidth(), 11);
        // Each attack type has its own 11-pixel band. Example: type 3 draws the image 33 pixels
        // up.
        g.drawImage(attackNameImage, x, y - type * 11, 0);
        WarChessCanvas.clipScreen(g);
    }

    public final void drawFace(Graphics g, int x, int y) {
        if (checksumA != Guard.protect[18]) return;
        if(WeaponData.enemyFaceImage == null)
            WeaponData.enemyFaceImage = WarChessCanvas.loadImage("/enemyFace.png");
        g.setClip(x, y, 60, 45);
        // Faces sit side by side in 60x45 cells, one cell per attack type. Type 4 draws the sheet
        // 240 pixels left.
        g.drawImage(WeaponData.enemyFaceImage, x - attackTypeOf(kind) * 60, y, 0);
        WarChessCanvas.clipScreen(g);
    }
    
    public static byte attackTypeOf(byte type) {
        if (checksumA != Guard.protect[18]) return 0;
        if (type >= 0 && type < 21) {
            // Kinds 0..20 alternate, with even kinds on type 0 and odd kinds on type 1. Example:
            // kind 7 is type 1 and kind 20 is type 0.
            return (type % 2 == 0) ? (byte)0 : (byte)1;
        }
        // The last three table rows each get their own type, 2 to 4, which together with 0 and 1
        // index the five attackPatterns rows. Any other value falls through to 0.
        if (type == 21) return 2;
        if (type == 22) return 3;
        if (type == 23) return 4;
        return 0;
    }

    /**
     * Maps an attack type to its area mask. The types listed in attackPatterns are 0..3; the
     * method maps 0..6 and returns null for anything else.
     */
    private static short[][] shapeForType(short type) {
        if (checksumA != Guard.protect[18]) return null;
        switch (type) {
            case 0:
                return WeaponData.skillMask0;
            case 1:
                return WeaponData.skillMask1;
            case 2:
                return WeaponData.skillMask2;
            case 3:
                return WeaponData.skillMask3;
            case 4:
                return WeaponData.skillMask4;
            case 5:
                return WeaponData.skillMask5;
            case 6:
                return WeaponData.skillMask6;
            default:
                return null;
        }
    }

    /**
     * randomTaunt picks from this list; the hit and dodge lists below work the same way through
     * their own methods.
     */
    public static final String[] taunts = {
            "不屈服那就等于自寻死路。",
            "消灭掉你们就可以回去休息了。",
            "赶快过来受死吧。"};

    public static final String[] hitMessages = {
            "好、好强大的攻击！",
            "啊，这种程度的攻击……",
            "难以置信的攻击。"};

    public static final String[] dodgeMessages = {
            "这样的攻击，轻易就可躲避。",
            "老实投降吧，别做无谓的反击。",
            "是系统锁定出问题了还是你就这种实力？"};

    /**
     * One row per value of attackTypeOf, each listing three attack types in slot order. Slot i
     * here pairs with uses[i], and its value is the type passed to shapeForType, skillPower and
     * skillUses.
     */
    public static final short[][] attackPatterns = {
            { 0, 1, 3},
            { 1, 1, 1},
            { 2, 2, 2},
            { 1, 2, 3},
            { 1, 2, 2}
    };

    public static String randomTaunt() {
        if (checksumB != Guard.protect[19]) return null;
        return taunts[WarChessCanvas.randomInt(0, taunts.length - 1)];
    }

    public static String randomHitMessage() {
        if (checksumB != Guard.protect[19]) return null;
        return hitMessages[WarChessCanvas.randomInt(0, hitMessages.length - 1)];
    }

    public static String randomDodgeMessage() {
        if (checksumA != Guard.protect[18]) return null;
        return dodgeMessages[WarChessCanvas.randomInt(0, dodgeMessages.length - 1)];
    }


    private boolean overlapsAttack(int attackIndex, BattleUnit unit) {
        if (checksumA != Guard.protect[18]) return false;
        short[][] shp = Enemy.shapeForType(attackPatterns[attackTypeOf(kind)][attackIndex]);
        // Centres the mask on the enemy, using its row count for both axes. Example: a 5x5 mask
        // gives half 2, so its top-left cell is two rows up and two columns left of the enemy.
        int half = (shp.length - 1) >> 1;
        int leftCol = posX - half;
        int topRow = posY - half;
        for (int row = 0; row < shp.length; row++) {
            for (int col = 0; col < shp[0].length; col++) {
                // Zero cells are outside the attack. A unit counts only when its tile lines up
                // with a nonzero cell.
                if (shp[row][col] == 0) continue;
                if (unit.posY == topRow + row && unit.posX == leftCol + col) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Attacks are tried in pattern order, and slots with uses 0 (none left) are skipped. The
     * first match wins and is stored in skillSlot, which computeDamage, isNoTarget and
     * reduceAttackCount then read.
     */
    public final int findTargetIndex(BattleUnit unit) {
        if (checksumA != Guard.protect[18]) return 0;
        for (int i = 0; i < attackPatterns[attackTypeOf(kind)].length; i++) {
            if (uses[i] == 0) continue;
            if (overlapsAttack(i, unit)) {
                skillSlot = i;
                return i;
            }
        }
        // -1 means no usable attack reaches the unit; in that case skillSlot keeps its earlier
        // value.
        return -1;
    }

    // 返回true则目标死亡
    public final boolean attackUnit(BattleUnit unit) {
        if (checksumB != Guard.protect[19]) return false;
        // At zero or below, the tile is freed and the unit is removed from the map. That is the
        // only case that returns true.
        unit.hp -= computeDamage(unit);
        if (unit.hp <= 0) {
            GameMap.freeCell(unit.posY, unit.posX);
            GameMap.removeEntity(unit);
            return true;
        }
        return false;
    }

    public final int computeDamage(BattleUnit unit) {
        if (checksumA != Guard.protect[18]) return 0;
        // Power of the current attack minus the target's defense, scaled by the tier percent
        // damagePercent. Example: power 50, defense 10, damagePercent 90 gives 36. There is no
        // floor at zero, so the result is negative when defense exceeds power.
        return (WeaponData.skillPower[attackPatterns[attackTypeOf(kind)][skillSlot]] - unit.defense) * damagePercent / 100;
    }

    // Resolve whether the enemy hits the given target, storing the result in
    // `hit`. Returns false when the target is not in our attack range.
    public final boolean rollHitChance(BattleUnit unit) {
        if (checksumB != Guard.protect[19]) return false;
        // This call also sets skillSlot, which computeDamage reads afterwards.
        if (findTargetIndex(unit) == -1) {
            hit = false;
            return false;
        }
        // The chance is 10 times calcHitChance against a draw from 0..1000. Example: accuracy 120,
        // unit.evasion 50, evasionBonus 0 and unit.damagePercent 100 give 70, compared against 700.
        hit = WarChessCanvas.randomInt(0, 1000) <= 10 * calcHitChance(unit);
        return hit;
    }

    public final int calcHitChance(BattleUnit unit) {
        if (checksumB != Guard.protect[19]) return 0;
        // Subtracts the target's evasion plus the global evasionBonus from accuracy, then scales
        // by the target's damagePercent. Example: accuracy 130, evasion 55, bonus 5 and
        // damagePercent 90 give 70 * 90 / 100 = 63. The result is not clamped, so it can be
        // negative.
        return (accuracy -
                (unit.evasion + WarChessCanvas.evasionBonus)) * unit.damagePercent / 100;
    }

    public final boolean isNoTarget() {
        if (checksumA != Guard.protect[18]) return false;
        // Attack type 0 is the only case that returns true. Pattern row 0 has type 0 in slot 0,
        // and reduceAttackCount leaves that slot's count unchanged.
        if (attackPatterns[attackTypeOf(kind)][skillSlot] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Shares moveFrame with tickFrame. It is reset only when the path ends, so after the first 5
     * calls every call moves one node. pathStep walks WeaponData.path, and pathLength holds the path
     * length set by tryMoveToward.
     */
    public final boolean advancePath() {
        if (checksumB != Guard.protect[19]) return false;
        moveFrame++;
        if (moveFrame >= 5) {
            // tryMoveToward must fill WeaponData.path first. pathStep indexes it from 0 up to
            // pathLength minus 1.
            PathNode node = (PathNode) WeaponData.path.elementAt(pathStep);
            posX = node.col;
            posY = node.row;
            // The camera follows the unit at every step.
            GameMap.centerCamera(posY, posX);

            pathStep++;
            // Reaching the last node ends the move. The enemy is marked acted, the cursor jumps
            // to it, and its tile is unblocked.
            if (pathStep == pathLength) {
                moveFrame = 0;
                pathStep = 0;
                acted = true;

                GameMap.setCursor(posY, posX);
                // This pairs with chooseAction, which calls freeCell on the starting tile when it
                // returns 1.
                GameMap.occupyCell(posY, posX);
                return true;
            }
        }
        return false;
    }
    
    // 1 移动，2 攻击，0 什么都不做
    public final int chooseAction() {
        if (checksumA != Guard.protect[18]) return 0;
        // Clears the collected flags that collectInArea and collectAround use to add each unit only
        // once. It has to run before either collector, or units flagged on an earlier turn would
        // be skipped.
        GameMap.clearEntityFlags();
        // collectInArea clears targets and collectAround then appends to it, so inMove is the
        // total count, in-range units included.
        int inArea = collectInArea();
        int inMove = collectAround();
        if (inArea == 0) {
            if (inMove == 0) {
                // Nothing to attack or approach, so the unit is marked acted and the turn does
                // nothing.
                acted = true;
                return 0;
            }
            // With nothing in range, inMove counts only nearby units, and a single nearby unit is
            // approached directly.
            if (inMove == 1) {
                BattleUnit target = (BattleUnit) targets.firstElement();
                // With no reachable tile toward the target, the unit waits as when nothing is near.
                if (!tryMoveToward(directionTo(target), target)) {
                    acted = true;
                    return 0;
                }
                // The starting tile is freed as soon as a move is planned; advancePath handles the
                // destination tile when the walk ends.
                GameMap.freeCell(posY, posX);
                return 1;
            }
            // With two or more nearby units, the one with the least hp is approached.
            BattleUnit target = (BattleUnit) targets.firstElement();
            for (int i = 1; i < targets.size(); i++) {
                // Ties on hp keep the earlier unit, so the first one collected wins.
                BattleUnit u = (BattleUnit) targets.elementAt(i);
                if (u.hp < target.hp) {
                    target = u;
                }
            }
            if (!tryMoveToward(directionTo(target), target)) {
                acted = true;
                return 0;
            }
            GameMap.freeCell(posY, posX);
            return 1;
        }
        if (inArea == 1) {
            // With a single unit in range, it becomes the selected unit and the cursor moves onto
            // it; this method does not perform the attack itself.
            BattleUnit target = (BattleUnit) targets.firstElement();
            WarChessCanvas.setSelectedUnit(target);
            GameMap.setHighlight(true);
            GameMap.setCursor(target.posY, target.posX);
            return 2;
        }
        // Only the first inArea targets are in attack range; the rest were collected around.
        BattleUnit unit = (BattleUnit) targets.firstElement();
        // Example: two units in range and one nearby give inArea 2 and inMove 3, and only the
        // first two are compared.
        for (int i = 1; i < inArea; i++) {
            BattleUnit u = (BattleUnit) targets.elementAt(i);
            if (u.hp < unit.hp) {
                unit = u;
            }
        }
        WarChessCanvas.setSelectedUnit(unit);
        GameMap.setHighlight(true);
        GameMap.setCursor(unit.posY, unit.posX);
        return 2;
    }
    
    // 移动方向
    private boolean tryMoveToward(int direction, BattleUnit target) {
        if (checksumA != Guard.protect[18]) return false;
        // Only tiles in a straight line along the enemy's own row or column are tried, never the
        // target's own tile, and the target's other coordinate is ignored. Example for case 1: an
        // enemy at row 8 and a target at row 3 try rows 4 to 7. Direction 0 or any other value
        // returns false.
        switch (direction) {
            // 向上
            case 1: {
                // Scans from the tile next to the target toward the enemy and takes the first
                // reachable one, which is the reachable tile closest to the target. The path is
                // written into the shared WeaponData.path, and its size becomes pathLength for
                // advancePath.
                for (int row = target.posY + 1; row < posY; row++) {
                    if (canMoveTo(row, posX)) {
                        targetRow = row;
                        targetCol = posX;
                        Pathfinder.findPath(posY, posX, targetRow, targetCol, WeaponData.path);
                        pathLength = WeaponData.path.size();
                        return true;
                    }
                }
                return false;
            }
            // 向下
            case 2: {
                // Target below: scans from the row just above the target back toward the enemy.
                for (int row = target.posY - 1; row > posY; row--) {
                    if (canMoveTo(row, posX)) {
                        targetRow = row;
                        targetCol = posX;
                        Pathfinder.findPath(posY, posX, targetRow, targetCol, WeaponData.path);
                        pathLength = WeaponData.path.size();
                        return true;
                    }
                }
                return false;
            }
            // 向左
            case 3: {
                // Target to the left: scans from the column just right of the target toward the
                // enemy.
                for (int col = target.posX + 1; col < posX; col++) {
                    if (canMoveTo(posY, col)) {
                        targetRow = posY;
                        targetCol = col;
                        Pathfinder.findPath(posY, posX, targetRow, targetCol, WeaponData.path);
                        pathLength = WeaponData.path.size();
                        return true;
                    }
                }
                return false;
            }
            // 向右
            case 4: {
                // Target to the right: scans from the column just left of the target toward the
                // enemy.
                for (int col = target.posX - 1; col > posX; col--) {
                    if (canMoveTo(posY, col)) {
                        targetRow = posY;
                        targetCol = col;
                        Pathfinder.findPath(posY, posX, targetRow, targetCol, WeaponData.path);
                        pathLength = WeaponData.path.size();
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }
    
    // 找目标的方向
    private int directionTo(BattleUnit target) {
        if (checksumA != Guard.protect[18]) return 0;
        int dy = posY - target.posY;
        int dx = posX - target.posX;
        // Vertical wins only when it is strictly larger, so a tie goes horizontal. Example: dy 3
        // and dx -3 give 4. A target on the enemy's own tile also gives 4.
        if (Math.abs(dy) > Math.abs(dx)) {
            return dy > 0 ? 1 : 2;
        }
        if (dx > 0) {
            return 3;
        }
        return 4;
    }
    
    // 虚拟移动，判断可移动到{row, col}
    private boolean canMoveTo(int row, int col) {
        if (checksumB != Guard.protect[19]) return false;
        short[][] shp = moveShapeOf(moveRange);
        int half = (shp.length - 1) >> 1;
        int leftCol = posX - half;
        int topRow = posY - half;
        for (int r = 0; r < shp.length; r++) {
            for (int c = 0; c < shp[0].length; c++) {
                if (shp[r][c] == 0) continue;
                // The loops reduce to one test: does row, col fall on a nonzero cell of the move
                // mask centred on the enemy. The tile must also hold -1 in collisionMap to count
                // as reachable.
                if (topRow + r == row && leftCol + c == col)
                    if (GameMap.collisionMap[topRow + r][leftCol + c] == -1) {
                        return true;
                    }
            }
        }
        return false;
    }
    
    /**
     * The table holds move ranges 3 and 4 only. Any range outside 3..7 gives null.
     */
    private static short[][] moveShapeOf(short level) {
        if (checksumB != Guard.protect[19]) return null;
        switch (level) {
            case 3: {
                return WeaponData.moveMask3;
            }
            case 4: {
                return WeaponData.moveMask4;
            }
            case 5: {
                return WeaponData.moveMask5;
            }
            case 6: {
                return WeaponData.moveMask6;
            }
            case 7: {
                return WeaponData.moveMask7;
            }
        }
        return null;
    }
    
    private int collectInArea() {
        if (checksumB != Guard.protect[19]) return 0;
        // The list is cleared here because collectAround appends to it afterwards.
        targets.removeAllElements();
        // 探测攻击范围内的可攻击目标
        for (int i = 0; i < attackPatterns[attackTypeOf(kind)].length; i++) {
            // Slots with no uses left are not scanned.
            if (uses[i] == 0) continue;
            // skillSlot is overwritten for every usable attack, so afterwards it holds the last one
            // examined rather than the one that found a target.
            skillSlot = i;
            short[][] shp = Enemy.shapeForType(attackPatterns[attackTypeOf(kind)][i]);
            int half = (shp.length - 1) >> 1;
            int leftCol = posX - half;
            int topRow = posY - half;
            for (int row = 0; row < shp.length; row++) {
                for (int col = 0; col < shp[0].length; col++) {
                    if (shp[row][col] == 0) continue;
                    // Each nonzero mask cell is looked up in GameMap. A unit reached by several
                    // attacks is added only once, because of the collected flag.
                    WeaponData u = GameMap.findEntity(topRow + row, leftCol + col);
                    if (u == null) continue;
                    // 被找过就忽略
                    if (u.collected) continue;
                    targets.addElement(u);
                    u.collected = true;
                }
            }
        }
        // This is the number of units in attack range, which chooseAction takes as inArea.
        return targets.size();
    }
    
    private int collectAround() {
        if (checksumA != Guard.protect[18]) return 0;
        // Uses the stage mask from selectShape rather than an attack mask. targets is not cleared
        // first, so the returned size includes the units from collectInArea.
        short[][] shp = shape;
        int half = (shp.length - 1) >> 1;
        int leftCol = posX - half;
        int topRow = posY - half;
        for (int row = 0; row < shp.length; row++) {
            for (int col = 0; col < shp[0].length; col++) {
                if (shp[row][col] == 0) continue;
                WeaponData u = GameMap.findEntity(topRow + row, leftCol + col);
                if (u == null) continue;
                // 被找过就忽略
                if (u.collected) continue;
                targets.addElement(u);
                u.collected = true;
            }
        }
        return targets.size();
    }


    /**
     * Background shared by the attack and counter menus; fightImage is loaded by whichever menu is
     * drawn first.
     */
    public static Image fightImage;
    public static Image attackNameImage;
    
    public static void releaseBattleImages() {
        if (checksumB != Guard.protect[19]) return;
        if (fightImage != null) {
            fightImage = null;
        }
        // This method drops openCloseImage, while releaseMenuImages drops counterImage; otherwise
        // the two clear the same images.
        if (openCloseImage != null) {
            openCloseImage = null;
        }
        if (rectImage != null) {
            rectImage = null;
        }
        if (arrowImage != null) {
            arrowImage = null;
        }
        if (WeaponData.heroFaceImage != null) {
            WeaponData.heroFaceImage = null;
        }
        if (WeaponData.enemyFaceImage != null) {
            WeaponData.enemyFaceImage = null;
        }
        BattleView.releaseSmallNum1();
        BattleView.releaseGongfan();
    }

    // Menu images loaded on demand and dropped by the release methods.
    public static Image openCloseImage, counterImage, rectImage, arrowImage;

    // 绘制攻击菜单
    public final void drawAttackMenu(Graphics g, BattleUnit hero) {
        if (checksumB != Guard.protect[19]) return;
        if(fightImage == null)
            fightImage = WarChessCanvas.loadImage("/fight.png");
        if(openCloseImage == null)
            openCloseImage = WarChessCanvas.loadImage("/openclose.png");
        if(rectImage == null)
            rectImage = WarChessCanvas.loadImage("/rect.png");
        if(arrowImage == null)
            arrowImage = WarChessCanvas.loadImage("/jiantou.png");

        g.drawImage(fightImage, 0, 0, 0);
        // Transform 2 is Sprite.TRANS_MIRROR and anchor 3 is HCENTER | VCENTER, so the arrow is
        // drawn mirrored and centred on 88,47.
        g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 88, 47, 3);
        // 白色
        g.setColor(0xffffff);
        hero.renderFace(g, 16, 27);
        drawFace(g, 102, 27);
        drawStatPairRight(g, hero.hp, hero.maxHp, 36, 108);
        // The hero's hp pair is at x 36 and the enemy's at x 122, both on row 108.
        drawStatPairRight(g, this.hp, this.maxHp, 122, 108);
        // The hit chance shows as 0 while WarChessCanvas.evasionBonus is nonzero.
        BattleView.drawSmallNum1(g, 31, 182, WarChessCanvas.evasionBonus == 0 ? hero.calcHitChance(this) : 0);
        // The enemy's chance against the hero comes from calcHitChance with the hero as the
        // target.
        BattleView.drawSmallNum1(g, 122, 182, calcHitChance(hero));
        BattleView.drawGongfanIcon(g, 36, 140, false);
        BattleView.drawGongfanIcon(g, 130, 140, true);
        
        g.drawImage(openCloseImage, 76, 145, 0);
        // Anchor 17 is HCENTER | TOP. The cursor row moves 17 pixels a step; panelCursor stays in
        // 0..1.
        g.drawImage(rectImage, 88, 162 + panelCursor * 17, 17);
    }
    
    public static void releaseMenuImages() {
        if (checksumB != Guard.protect[19]) return;
        if (fightImage != null) {
            fightImage = null;
        }
        if (counterImage != null) {
            counterImage = null;
        }
        if (rectImage != null) {
            rectImage = null;
        }
        if (arrowImage != null) {
            arrowImage = null;
        }
        if (WeaponData.heroFaceImage != null) {
            WeaponData.heroFaceImage = null;
        }
        if (WeaponData.enemyFaceImage != null) {
            WeaponData.enemyFaceImage = null;
        }

        // The small digits and icons are released as well, so the next battle screen loads them
        // again through BattleView.
        BattleView.releaseSmallNum1();
        BattleView.releaseGongfan();
    }
    
    // Draws the counter-attack menu.
    public final void drawCounterMenu(Graphics g, BattleUnit hero) {
        if (checksumB != Guard.protect[19]) return;
        if(fightImage == null)
            fightImage = WarChessCanvas.loadImage("/fight.png");
        if(counterImage == null)
            counterImage = WarChessCanvas.loadImage("/fanji.png");
        if(rectImage == null)
            rectImage = WarChessCanvas.loadImage("/rect.png");
        if(arrowImage == null)
            arrowImage = WarChessCanvas.loadImage("/jiantou.png");

        g.drawImage(fightImage, 0, 0, 0);
        g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 88, 47, 3);
        // 白色
        g.setColor(0xffffff);
        hero.renderFace(g, 16, 27);
        drawFace(g, 102, 27);
        drawStatPairRight(g, hero.hp, hero.maxHp, 36, 108);
        drawStatPairRight(g, this.hp, this.maxHp, 122, 108);
        BattleView.drawSmallNum1(g, 31, 182, WarChessCanvas.evasionBonus == 0 ? hero.calcHitChance(this) : 0);
        BattleView.drawSmallNum1(g, 122, 182, calcHitChance(hero));
        BattleView.drawGongfanIcon(g, 36, 140, false);
        BattleView.drawGongfanIcon(g, 130, 140, true);
        
        // Same screen as drawAttackMenu, except that counterImage replaces openCloseImage and the
        // cursor box starts at y 153 and moves 22 pixels a step.
        g.drawImage(counterImage, 76, 152, 0);
        g.drawImage(rectImage, 88, 153 + panelCursor * 22, 17);
    }

    public final short currentAttackType() {
        if (checksumB != Guard.protect[19]) return 0;
        // Gives the attack type of the slot last stored in skillSlot by findTargetIndex or
        // collectInArea.
        return attackPatterns[attackTypeOf(kind)][skillSlot];
    }
    
    public final boolean isAt(int row, int col) {
        if (checksumA != Guard.protect[18]) return false;
        return row == posY && col == posX;
    }

    public final int getCursor() {
        if (checksumA != Guard.protect[18]) return 0;
        return panelCursor;
    }
    
    public final void moveCursorUp() {
        if (checksumA != Guard.protect[18]) return;
        if (panelCursor > 0) {
            panelCursor--;
        }
    }
    
    public final void moveCursorDown() {
        if (checksumB != Guard.protect[19]) return;
        // The cursor has two positions, 0 and 1, and these bounds keep it within them.
        if (panelCursor < 1) {
            panelCursor++;
        }
    }

    public final void reduceAttackCount() {
        if (checksumB != Guard.protect[19]) return;
        // Uses up one charge of the current slot unless its attack type is 0. Once a count reaches
        // 0, findTargetIndex and collectInArea skip that slot.
        if (!isNoTarget())
            uses[skillSlot]--;
    }
}
