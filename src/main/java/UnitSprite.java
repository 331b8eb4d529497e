/*
 * Models one computer-controlled map unit in a turn-based tactics game, covering its stats, its
 * turn logic and its drawing. The constructor fills the unit's fields from the row of unitStats
 * chosen by unitType, and picks its skills from the skillIds row chosen by spriteSet. takeTurn
 * first collects heroes in skill range and then heroes in hitPattern into targets. It then either
 * starts a battle or plans a path toward a hero, and advancePath walks that path one node per
 * step. findTarget and gatherSkillTargets set currentSkillIndex, which computeDamage, isNoAttack,
 * consumeUse and currentSkill then read. Static images load lazily on first draw and are dropped
 * by the release methods, so they reload on the next draw.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UnitSprite extends BattleBase {
    /**
     * One row per unitType (24 rows, types 0 to 23). Column meanings are fixed by the constructor:
     * 0 primaryValue, 1 secondaryValue, 2 level, 3 and 4 the accuracy roll range, 5 and 6 the
     * evasion roll range, 7 hp, 8 energy, 9 moveRange, 10 defense, 11 patternIndex.
     */
    private static final short[][] unitStats;
    /**
     * One row per spriteSet value (0 to 4), each holding three skill ids. A slot index in a row
     * lines up with the same index in skillUses, and the id itself indexes skillPower,
     * skillUseLimits, patternFor and the attackname.png strip.
     */
    public static final short[][] skillIds;

    /**
     * Three lines each; randomQuoteOne, randomQuoteTwo and randomQuoteThree pick one entry of
     * their array at random.
     */
    public static final String[] quotesOne;
    public static final String[] quotesTwo;
    public static final String[] quotesThree;
    /**
     * Grid centred on the unit and scanned by gatherPatternTargets after the skill patterns.
     * selectPattern sets it from patternIndex, which is 4 or 5 in every unitStats row.
     */
    public short[][]        hitPattern;
    public short            patternIndex;
    /**
     * Shared by all instances, loaded on first draw and set back to null by the release methods.
     */
    public static Image     effectImage;
    public static Image     levelImage;
    public static Image     statsPanel;
    public static Image     attackNameImage;

    /**
     * Refilled on every takeTurn: gatherSkillTargets clears it and adds units in skill range, then
     * gatherPatternTargets appends the units found only by hitPattern.
     */
    public Vector  targets  = new Vector();
    public static Image     openCloseImage;
    public static Image     fightBackground;
    public static Image     counterImage;
    public static Image     rectImage;
    public static Image     arrowImage;
    // Each method returns early unless these match the values in GuardTable
    public static int       checkValue18 = 36448;
    public static int       checkValue19 = 2857;

    static {
        // Example row 0: hp 420, energy 35, moveRange 4, defense 20, patternIndex 5. The last
        // three rows carry much larger hp and energy values than the rest.
        unitStats = new short[][]{
                {40, 20, 5, 115, 120, 48, 52, 420, 35, 4, 20, 5},
                {50, 20, 5, 119, 123, 48, 55, 420, 35, 4, 20, 5},
                {50, 20, 6, 117, 122, 40, 55, 460, 35, 4, 20, 5},
                {60, 20, 7, 120, 125, 40, 55, 460, 35, 3, 15, 4},
                {40, 20, 9, 120, 125, 42, 56, 510, 35, 4, 20, 5},
                {50, 20, 11, 127, 130, 42, 56, 540, 35, 4, 20, 5},
                {80, 20, 8, 124, 128, 44, 58, 500, 35, 3, 15, 4},
                {60, 20, 9, 128, 132, 52, 65, 760, 35, 3, 15, 4},
                {80, 20, 9, 130, 135, 52, 64, 570, 35, 3, 15, 4},
                {50, 20, 11, 122, 128, 48, 55, 700, 35, 4, 20, 5},
                {60, 20, 11, 130, 133, 50, 64, 570, 35, 3, 15, 4},
                {50, 20, 11, 125, 129, 48, 52, 600, 35, 4, 20, 5},
                {40, 20, 13, 128, 132, 50, 65, 600, 35, 4, 20, 5},
                {50, 20, 13, 128, 132, 50, 65, 700, 35, 4, 20, 5},
                {80, 20, 9, 130, 135, 53, 67, 780, 35, 3, 15, 4},
                {60, 20, 14, 130, 136, 52, 67, 760, 35, 3, 15, 4},
                {80, 20, 15, 132, 137, 55, 69, 780, 35, 3, 15, 4},
                {40, 20, 16, 136, 140, 55, 60, 740, 35, 4, 20, 5},
                {50, 20, 20, 136, 140, 55, 60, 740, 35, 4, 20, 5},
                {60, 20, 20, 138, 144, 60, 76, 810, 35, 3, 15, 4},
                {80, 20, 22, 135, 140, 57, 63, 810, 35, 3, 15, 4},
                {140, 30, 23, 138, 143, 58, 64, 1350, 50, 4, 30, 5},
                {140, 30, 25, 140, 145, 60, 76, 1700, 50, 4, 30, 5},
                {140, 30, 25, 144, 150, 60, 70, 2000, 50, 4, 30, 5}
        };
        // Row 0 serves even unit types below 21 and row 1 the odd ones. Rows 2 to 4 serve types
        // 21, 22 and 23, matching what spriteSet returns.
        short[][] skillTable = new short[5][];
        skillTable[0] = new short[]{0, 1, 3};
        skillTable[1] = new short[]{1, 1, 1};
        skillTable[2] = new short[]{2, 2, 2};
        skillTable[3] = new short[]{1, 2, 3};
        skillTable[4] = new short[]{1, 2, 2};
        skillIds = skillTable;

        quotesOne = new String[]{"自寻死路。", "消灭你!", "受死吧。"};
        quotesTwo = new String[]{"好强大的攻击！", "啊……", "难以置信。"};
        quotesThree = new String[]{"轻易就可躲避。", "老实投降吧。", "你就这种实力？"};
    }

    public UnitSprite(byte unitType, int row, int col) {
        this.unitType = unitType;
        this.gridRow = row;
        this.gridCol = col;
        // Every stat below is read by this.unitType, so unitType must be set first and must be a
        // valid row of unitStats (0 to 23).
        this.primaryValue = unitStats[this.unitType][0];
        this.secondaryValue = unitStats[this.unitType][1];
        this.level = unitStats[this.unitType][2];
        // Rolled between columns 3 and 4, so two units of the same type can end up with different
        // accuracy; evasion on the next line is rolled the same way.
        this.accuracy = (short) Utils.randomInt(unitStats[this.unitType][3], unitStats[this.unitType][4]);
        this.evasion = (short) Utils.randomInt(unitStats[this.unitType][5], unitStats[this.unitType][6]);
        // Current and maximum values start equal, e.g. type 0 begins at 420/420 hp and 35/35
        // energy.
        this.maxHp = (short) (this.hp = unitStats[this.unitType][7]);
        this.maxEnergy = (short) (this.energy = unitStats[this.unitType][8]);
        // Taken from the type's tier rather than from the table: type 7 is tier 1, so its rate is
        // 90.
        this.accuracyRate = accuracyFor(tierOf(unitType));
        this.defense = unitStats[this.unitType][10];
        this.patternIndex = unitStats[this.unitType][11];
        // Must run after patternIndex is assigned, since selectPattern reads that value to choose
        // hitPattern.
        this.selectPattern(this.patternIndex);
        // Column 9 feeds moveRange, which movePatternFor later maps to a move grid (3 or 4 in
        // every row).
        this.moveRange = unitStats[this.unitType][9];
        // Each slot starts at the use limit of the skill in that slot. For type 0, spriteSet is 0,
        // so the slots get skillUseLimits[0], [1] and [3].
        for (int slot = 0; slot < this.skillUses.length; slot++) {
            this.skillUses[slot] = skillUseLimits[skillIds[spriteSet(this.unitType)][slot]];
        }

        // Types that share a spriteSet share one file, e.g. every even type below 21 loads
        // "/D0.anim" and type 21 loads "/D2.anim".
        this.animData = ResourceLoader.load(new StringBuffer("/D").append(spriteSet(this.unitType)).append(".anim").toString());
        this.animPlayer = new AnimPlayer(this.animData);
        // The path vector is created only when still null and is reused after that; tryMoveToward
        // has Pathfinder fill it.
        if (path == null) {
            path = new Vector();
        }

    }

    /**
     * Types 0 to 5 map to tier 0, 6 to 12 to tier 1, and anything else, including 13 to 23, to
     * tier 2. The tier picks accuracyRate and the row drawn from level.png.
     */
    private static int tierOf(byte unitType) {
        if (checkValue19 != GuardTable.values[19]) {
            return 0;
        }
        if (unitType >= 0 && unitType < 6) {
            return 0;
        } else if (unitType >= 6 && unitType < 13) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Tier 0 gives 100 percent, tier 1 gives 90, and every other tier gives 80.
     */
    private static short accuracyFor(int tier) {
        if (checkValue19 != GuardTable.values[19]) {
            return 0;
        }
        if (tier == 0) {
            return 100;
        } else if (tier == 1) {
            return 90;
        }

        return 80;
    }

    /**
     * Returns true on every fifth call and resets the count then. It shares frameCounter with
     * advancePath, so the two calls interleaved change each other's timing.
     */
    public final boolean advanceFrame() {
        if (checkValue19 != GuardTable.values[19]) {
            return false;
        }
        ++this.frameCounter;
        if (this.frameCounter >= 5) {
            this.frameCounter = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Value 4 selects rangePattern4 and 5 selects rangePattern5; the case 5 branch falls into an
     * empty default. Any other value leaves hitPattern as it was.
     */
    private void selectPattern(short patternIndex) {
        if (checkValue19 != GuardTable.values[19]) {
            return;
        }
        switch (patternIndex) {
            case 4:
                this.hitPattern = rangePattern4;
                return;
            case 5:
                this.hitPattern = rangePattern5;
            default:
        }
    }

    /**
     * Picks one of three looks. A unit that has acted draws its cell of di1.png. A unit under the
     * map cursor plays the attack sequence. Any other unit plays the idle animation.
     */
    public final void render(Graphics graphics) {
        if (checkValue18 != GuardTable.values[18]) {
            return;
        }
        Utils.resetClip(graphics);
        if (this.hasActed) {
            if (effectImage == null) {
                effectImage = Utils.loadImage("/di1.png");
            }

            // Clips to exactly one tile at the unit's screen position, which is grid position
            // minus camera plus drawOffset, so only one cell of the strip shows.
            graphics.setClip(this.gridCol * GameMap.tileWidth - GameMap.cameraX + this.drawOffset, this.gridRow * GameMap.tileHeight - GameMap.cameraY + this.drawOffset, GameMap.tileWidth, GameMap.tileHeight);
            // The strip is shifted left by unitType tiles, so the column matching the type lands
            // in the clip; type 3 shifts it left by three tile widths.
            graphics.drawImage(effectImage, this.gridCol * GameMap.tileWidth - this.unitType * GameMap.tileWidth - GameMap.cameraX + this.drawOffset, this.gridRow * GameMap.tileHeight - GameMap.cameraY + this.drawOffset, 0);
        } else if (this.isAt(GameMap.cursorRow, GameMap.cursorCol)) {
            this.renderAttack(graphics);
        } else {
            this.renderIdle(graphics);
            // Resetting here makes the attack sequence start again from its first animation the
            // next time the cursor lands on this unit.
            if (this.attackPhase != 0) {
                this.attackPhase = 0;
            }
        }

        Utils.resetClip(graphics);
    }

    /**
     * Returns true only on the call where the current animation finishes. Callers use that to move
     * to the next animation.
     */
    private boolean playAnimation(Graphics graphics, int animId) {
        if (checkValue19 != GuardTable.values[19]) {
            return false;
        }
        // Built on first use from this unit's "/D<set>.png" and the fx image from tx.png, which is
        // loaded once and reused.
        if (animImages == null) {
            if (fxImage == null) {
                fxImage = Utils.loadImage("/tx.png");
            }

            animImages = new Image[]{Utils.loadImage(new StringBuffer("/D").append(spriteSet(this.unitType)).append(".png").toString()), fxImage};
        }

        // An animation is switched only after the previous one has finished, so an animId passed
        // mid-play is ignored until then.
        if (this.animPlayer.needsReset) {
            this.animPlayer.setAnimation(animId);
            this.animPlayer.needsReset = false;
        }

        this.animPlayer.draw(graphics, animImages, this.gridCol * GameMap.tileWidth - GameMap.cameraX + this.drawOffset, this.gridRow * GameMap.tileHeight - GameMap.cameraY + this.drawOffset, false);
        if (this.animPlayer.finished) {
            // Setting needsReset makes the next call start animId from the beginning, which makes
            // a repeated call loop the animation.
            this.animPlayer.needsReset = true;
            return true;
        } else {
            return false;
        }
    }

    private void renderIdle(Graphics graphics) {
        if (checkValue18 != GuardTable.values[18]) {
            return;
        }
        this.playAnimation(graphics, 0);
    }

    /**
     * Phase 0 plays animation 1 once, then phase 1 loops animation 3 while the cursor stays on the
     * unit.
     */
    private void renderAttack(Graphics graphics) {
        if (checkValue19 != GuardTable.values[19]) {
            return;
        }
        switch (this.attackPhase) {
            case 0:
                if (this.playAnimation(graphics, 1)) {
                    ++this.attackPhase;
                }

                return;
            case 1:
                this.playAnimation(graphics, 3);
            default:
        }
    }

    public final void drawTipPanel(Graphics graphics) {
        if (checkValue19 != GuardTable.values[19]) {
            return;
        }
        if (tipPanelImage == null) {
            tipPanelImage = Utils.loadImage("/jianyi.png");
        }

        // Anchors the panel to the bottom of a 320-pixel-high screen; a 40-pixel panel image
        // starts at y 280.
        int panelY = 320 - tipPanelImage.getHeight();
        graphics.drawImage(tipPanelImage, 0, panelY, 0);
        drawName(graphics, 35, panelY + 13);
        // Level, hp and energy use the small digit set here, while drawStats uses the larger one
        // for the same values.
        StatDrawer.drawSmallNumber(graphics, 80, panelY + 16, this.level);
        this.drawLevel(graphics, 116, panelY + 13);
        drawValueRow(graphics, this.hp, this.maxHp, 154, panelY + 8);
        drawBonusRow(graphics, this.energy, this.maxEnergy, 154, panelY + 22);
    }

    /**
     * Shows one 11-pixel row of level.png picked by tier; tier 2 shifts the image up 22 pixels so
     * rows 22 to 32 show.
     */
    private void drawLevel(Graphics graphics, int x, int y) {
        if (checkValue18 != GuardTable.values[18]) {
            return;
        }
        if (levelImage == null) {
            levelImage = Utils.loadImage("/level.png");
        }

        graphics.setClip(x, y, levelImage.getWidth(), 11);
        graphics.drawImage(levelImage, x, y - tierOf(this.unitType) * 11, 0);
        Utils.resetClip(graphics);
    }

    /**
     * The next drawLevel reloads the image because it checks for null.
     */
    public static void releaseLevelImage() {
        if (checkValue19 != GuardTable.values[19]) {
            return;
        }
        if (levelImage != null) {
            levelImage = null;
        }
    }

    /**
     * The shift is fixed at 66 pixels, so the same 11-pixel row of name.png shows for every unit.
     */
    private static void drawName(Graphics graphics, int x, int y) {
        if (checkValue18 != GuardTable.values[18]) {
            return;
        }
        if (nameImage == null) {
            nameImage = Utils.loadImage("/name.png");
        }

        graphics.setClip(x, y, nameImage.getWidth(), 11);
        graphics.drawImage(nameImage, x, y - 66, 0);
        Utils.resetClip(graphics);
    }

    /**
     * drawSmallNumber returns the x just past the digits, so the slash goes there and the maximum
     * goes 6 pixels further; drawBonusRow does the same.
     */
    private static void drawValueRow(Graphics graphics, short current, short max, int x, int y) {
        if (checkValue19 != GuardTable.values[19]) {
            return;
        }
        int cursor = StatDrawer.drawSmallNumber(graphics, x, y, current);
        StatDrawer.drawSmallSlash(graphics, cursor, y);
        StatDrawer.drawSmallNumber(graphics, cursor + 6, y, max);
    }

    private static void drawBonusRow(Graphics graphics, short current, short max, int x, int y) {
        if (checkValue19 != GuardTable.values[19]) {
            return;
        }
        int cursor = StatDrawer.drawSmallNumber(graphics, x, y, current);
        StatDrawer.drawSmallSlash(graphics, cursor, y);
        StatDrawer.drawSmallNumber(graphics, cursor + 6, y, max);
    }

    /**
     * Draws the full-screen stats page: face, tier, name, level, hp, energy, movement, defense,
     * accuracy, evasion and one row per skill slot.
     */
    public final void drawStats(Graphics graphics) {
        if (checkValue19 != GuardTable.values[19]) {
            return;
        }
        if (statsPanel == null) {
            statsPanel = Utils.loadImage("/shuxing2.png");
        }

        graphics.drawImage(statsPanel, 0, 0, 0);
        // 16777215 is 0xFFFFFF, white, used for any text drawn in this view.
        graphics.setColor(16777215);
        this.drawEnemyFace(graphics, 32, 57);
        Utils.resetDrawState();
        this.drawLevel(graphics, 52, 163);
        drawName(graphics, 119, 84);
        StatDrawer.drawNumber(graphics, 178, 92, this.level);
        drawPenaltyRow(graphics, this.hp, this.maxHp, 144, 123);
        drawSkillRow(graphics, this.energy, this.maxEnergy, 144, 137);
        StatDrawer.drawNumber(graphics, 135, 150, this.moveRange);
        StatDrawer.drawNumber(graphics, 180, 151, this.defense);
        StatDrawer.drawNumber(graphics, 128, 165, this.accuracy);
        StatDrawer.drawNumber(graphics, 180, 165, this.evasion);

        // Skill rows are 18 pixels apart. Names start at y 215 (158 + 57) and the numbers 2 pixels
        // lower, at 217.
        for (int row = 0; row < skillIds[spriteSet(this.unitType)].length; ++row) {
            drawAttackName(graphics, skillIds[spriteSet(this.unitType)][row], 39, 158 + row * 18 + 57);
            StatDrawer.drawNumber(graphics, 102, 160 + row * 18 + 57, skillPower[skillIds[spriteSet(this.unitType)][row]]);
            StatDrawer.drawSkillType(graphics, 140, 160 + row * 18 + 57, skillIds[spriteSet(this.unitType)][row]);
            // Only slot 0 with a count of -1 prints the infinity mark; any other count, including
            // -1 in a later slot, prints as a number.
            if (row == 0 && this.skillUses[row] == -1) {
                StatDrawer.drawInfinity(graphics, 182, 160 + row * 18 + 57);
            } else {
                StatDrawer.drawNumber(graphics, 182, 160 + row * 18 + 57, this.skillUses[row]);
            }
        }
    }

    /**
     * After this, any of these images loads again on its next use, since each draw method checks
     * for null.
     */
    public static void releaseStatsImages() {
        if (checkValue19 != GuardTable.values[19]) {
            return;
        }
        if (statsPanel != null) {
            statsPanel = null;
        }

        if (enemyFaceImage != null) {
            enemyFaceImage = null;
        }

        if (levelImage != null) {
            levelImage = null;
        }

        if (nameImage != null) {
            nameImage = null;
        }

        if (attackNameImage != null) {
            attackNameImage = null;
        }

        StatDrawer.releaseDigits();
    }

    /**
     * Same layout as drawValueRow but with the larger digit set; drawSkillRow below is identical.
     */
    private static void drawPenaltyRow(Graphics graphics, short current, short max, int x, int y) {
        if (checkValue18 != GuardTable.values[18]) {
            return;
        }
        int cursor = StatDrawer.drawNumber(graphics, x, y, current);
        StatDrawer.drawSlash(graphics, cursor, y);
        StatDrawer.drawNumber(graphics, cursor + 6, y, max);
    }

    private static void drawSkillRow(Graphics graphics, short current, short max, int x, int y) {
        if (checkValue18 != GuardTable.values[18]) {
            return;
        }
        int cursor = StatDrawer.drawNumber(graphics, x, y, current);
        StatDrawer.drawSlash(graphics, cursor, y);
        StatDrawer.drawNumber(graphics, cursor + 6, y, max);
    }

    /**
     * attackname.png holds one 11-pixel row per skill id; skill 3 shifts it up 33 pixels.
     */
    private static void drawAttackName(Graphics graphics, int skillIndex, int x, int y) {
        if (checkValue19 != GuardTable.values[19]) {
            return;
        }
        if (attackNameImage == null) {
            attackNameImage = Utils.loadImage("/attackname.png");
        }

        graphics.setClip(x, y, attackNameImage.getWidth(), 11);
        graphics.drawImage(attackNameImage, x, y - skillIndex * 11, 0);
        Utils.resetClip(graphics);
    }

    /**
     * enemyFace.png holds one 60x45 cell per spriteSet value; set 2 shifts the image left 120
     * pixels into the clip.
     */
    public final void drawEnemyFace(Graphics graphics, int x, int y) {
        if (checkValue18 != GuardTable.values[18]) {
            return;
        }
        if (enemyFaceImage == null) {
            enemyFaceImage = Utils.loadImage("/enemyFace.png");
        }

        graphics.setClip(x, y, 60, 45);
        graphics.drawImage(enemyFaceImage, x - spriteSet(this.unitType) * 60, y, 0);
        Utils.resetClip(graphics);
    }

    /**
     * Maps a type to its skill row and art set: even types below 21 give 0, odd ones give 1, types
     * 21, 22 and 23 give 2, 3 and 4, and anything else gives 0. Type 7, for example, gives 1.
     */
    public static byte spriteSet(byte unitType) {
        if (checkValue19 != GuardTable.values[19]) {
            return 0;
        }
        if (unitType >= 0 && unitType < 21) {
            if (unitType % 2 == 0) {
                return 0;
            } else {
                return 1;
            }
        } else if (unitType == 21) {
            return 2;
        } else if (unitType == 22) {
            return 3;
        } else if (unitType == 23) {
            return 4;
        } else {
            return 0;
        }
    }

    /**
     * Skill ids 0 to 6 each have a pattern grid, and any other id gives null.
     */
    private static short[][] patternFor(short skillId) {
        if (checkValue18 != GuardTable.values[18]) {
            return null;
        }
        switch (skillId) {
            case 0:
                return skillPattern0;
            case 1:
                return skillPattern1;
            case 2:
                return skillPattern2;
            case 3:
                return skillPattern3;
            case 4:
                return skillPattern4;
            case 5:
                return skillPattern5;
            case 6:
                return skillPattern6;
            default:
                return null;
        }
    }

    public static String randomQuoteOne() {
        if (checkValue18 != GuardTable.values[18]) {
            return null;
        }
        return quotesOne[Utils.randomInt(0, quotesOne.length - 1)];
    }

    public static String randomQuoteTwo() {
        if (checkValue18 != GuardTable.values[18]) {
            return null;
        }
        return quotesTwo[Utils.randomInt(0, quotesTwo.length - 1)];
    }

    public static String randomQuoteThree() {
        if (checkValue19 != GuardTable.values[19]) {
            return null;
        }
        return quotesThree[Utils.randomInt(0, quotesThree.length - 1)];
    }

    /**
     * Centres the skill's pattern on the unit using half = (rows - 1) >> 1 for both axes; a 5-row
     * grid gives half 2, so its top-left cell sits two rows up and two columns left.
     */
    private boolean hitsAt(int skillIndex, HeroUnit target) {
        if (checkValue18 != GuardTable.values[18]) {
            return false;
        }
        short[][] attackPattern = patternFor(skillIds[spriteSet(this.unitType)][skillIndex]);
        int half = (attackPattern.length - 1) >> 1;
        int startCol = this.gridCol - half;
        int startRow = this.gridRow - half;

        for (int row = 0; row < attackPattern.length; ++row) {
            for (int col = 0; col < attackPattern[0].length; ++col) {
                if (attackPattern[row][col] != 0 && target.gridRow == startRow + row && target.gridCol == startCol + col) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Tries slots in order and picks the first one with uses left whose pattern covers the target.
     * A count of -1 is nonzero, so it counts as available. It sets currentSkillIndex to that slot,
     * and on -1 leaves it unchanged.
     */
    public final int findTarget(HeroUnit target) {
        if (checkValue19 != GuardTable.values[19]) {
            return 0;
        }
        for (int skillIndex = 0; skillIndex < skillIds[spriteSet(this.unitType)].length; ++skillIndex) {
            if (this.skillUses[skillIndex] != 0 && this.hitsAt(skillIndex, target)) {
                this.currentSkillIndex = skillIndex;
                return skillIndex;
            }
        }

        return -1;
    }

    public final boolean attackTarget(HeroUnit target) {
        if (checkValue18 != GuardTable.values[18]) {
            return false;
        }
        // Damage comes from the skill in currentSkillIndex, so findTarget or gatherSkillTargets
        // must have chosen it first.
        target.hp -= (short) this.computeDamage(target);
        if (target.hp <= 0) {
            // A defeated hero has its cell redrawn and is taken off the map; the true result tells
            // the caller the hero is gone.
            GameMap.refreshCell(target.gridRow, target.gridCol);
            GameMap.removeUnit(target);
            return true;
        } else {
            return false;
        }
    }

    public final int computeDamage(HeroUnit target) {
        if (checkValue19 != GuardTable.values[19]) {
            return 0;
        }
        // (power - target defense) * accuracyRate / 100 in integer maths: power 50, defense 20 and
        // rate 90 give 30 * 90 / 100 = 27.
        return (skillPower[skillIds[spriteSet(this.unitType)][this.currentSkillIndex]] - target.defense) * this.accuracyRate / 100;
    }

    public final boolean rollDodge(HeroUnit target) {
        if (checkValue19 != GuardTable.values[19]) {
            return false;
        }
        // Calling findTarget here also updates currentSkillIndex, and willHit is cleared when no
        // skill reaches the target.
        if (this.findTarget(target) == -1) {
            this.willHit = false;
            return false;
        } else {
            // The hit chance is a percentage scaled to the 0 to 1000 roll: a chance of 80 makes
            // any roll up to 800 a hit.
            this.willHit = Utils.randomInt(0, 1000) <= this.computeCounterDamage(target) * 10;
            return this.willHit;
        }
    }

    public final int computeCounterDamage(HeroUnit target) {
        if (checkValue19 != GuardTable.values[19]) {
            return 0;
        }
        // (accuracy - (target evasion + evasionBonus)) * target accuracyRate / 100. Accuracy 120,
        // evasion 40, bonus 0 and rate 100 give 80.
        return (this.accuracy - (target.evasion + Utils.evasionBonus)) * target.accuracyRate / 100;
    }

    public final boolean isNoAttack() {
        if (checkValue19 != GuardTable.values[19]) {
            return false;
        }
        // Skill id 0 counts as no attack, and consumeUse never spends a use of it.
        if (skillIds[spriteSet(this.unitType)][this.currentSkillIndex] == 0) {
            return true;
        }

        return false;
    }

    public final boolean advancePath() {
        if (checkValue18 != GuardTable.values[18]) {
            return false;
        }
        // frameCounter is zeroed only when the last node is reached. Once it reaches 5, each
        // further call moves one node.
        ++this.frameCounter;
        if (this.frameCounter >= 5) {
            // Reads path and pathLength as left by tryMoveToward, so takeTurn must return 1 before
            // this is driven.
            PathNode pathNode = (PathNode) path.elementAt(this.pathStep);
            this.gridCol = pathNode.col;
            this.gridRow = pathNode.row;
            GameMap.followUnit(this.gridRow, this.gridCol);
            ++this.pathStep;
            if (this.pathStep == this.pathLength) {
                this.frameCounter = 0;
                this.pathStep = 0;
                // Ending the walk marks the unit as acted, so render draws its di1.png cell from
                // then on.
                this.hasActed = true;
                GameMap.focusOn(this.gridRow, this.gridCol);
                GameMap.settleUnit(this.gridRow, this.gridCol);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns 0 when nothing is in reach or no cell toward it is free, and the unit is marked as
     * acted, 1 when a move toward a pattern target was planned, and 2 when a battle was started.
     * Both gathers append to the same targets vector, and the second count is the combined total.
     * A zero first count therefore means every target came from hitPattern.
     */
    public final int takeTurn() {
        if (checkValue18 != GuardTable.values[18]) {
            return 0;
        }
        // Both gathers skip units already marked and mark each unit they add, so a hero inside
        // both a skill pattern and hitPattern is listed once.
        GameMap.resetTargetMarks();
        int skillTargetCount = this.gatherSkillTargets();
        int patternTargetCount = this.gatherPatternTargets();
        if (skillTargetCount == 0) {
            if (patternTargetCount == 0) {
                this.hasActed = true;
                return 0;
            }

            if (patternTargetCount == 1) {
                // One hero seen only through hitPattern: the unit walks toward it instead of
                // attacking.
                HeroUnit target = (HeroUnit) this.targets.firstElement();
                int direction = this.directionTo(target);
                // With no reachable cell toward the target, the unit waits as when nothing is near.
                if (!this.tryMoveToward(direction, target)) {
                    this.hasActed = true;
                    return 0;
                }
                GameMap.refreshCell(this.gridRow, this.gridCol);
                return 1;
            }

            // Among several heroes out of skill range, the one with the lowest hp is chased; the
            // strict comparison keeps the earlier one on a tie.
            HeroUnit lowestHpTarget = (HeroUnit) this.targets.firstElement();

            for (int i = 1; i < this.targets.size(); ++i) {
                HeroUnit candidate;
                if ((candidate = (HeroUnit) this.targets.elementAt(i)).hp < lowestHpTarget.hp) {
                    lowestHpTarget = candidate;
                }
            }

            int lowestDirection = this.directionTo(lowestHpTarget);
            if (!this.tryMoveToward(lowestDirection, lowestHpTarget)) {
                this.hasActed = true;
                return 0;
            }
            GameMap.refreshCell(this.gridRow, this.gridCol);
            return 1;
        } else {
            HeroUnit target;
            // One hero in skill range starts a battle at once and centres the map on that hero.
            if (skillTargetCount == 1) {
                target = (HeroUnit) this.targets.firstElement();
                BattleBase targetUnit = target;
                Utils.startBattle(target);
                GameMap.setBattleMode(true);
                GameMap.focusOn(targetUnit.gridRow, targetUnit.gridCol);
                return 2;
            } else {
                target = (HeroUnit) this.targets.firstElement();

                // Only the first skillTargetCount targets are in skill range; the rest came from
                // hitPattern.
                for (int index = 1; index < skillTargetCount; ++index) {
                    HeroUnit candidate;
                    if ((candidate = (HeroUnit) this.targets.elementAt(index)).hp < target.hp) {
                        target = candidate;
                    }
                }

                Utils.startBattle(target);
                GameMap.setBattleMode(true);
                GameMap.focusOn(target.gridRow, target.gridCol);
                return 2;
            }
        }
    }

    /**
     * Scans the straight line from the cell next to the target back toward the unit and picks the
     * first free cell within move range. Unit row 8 and target row 3 try rows 4, 5, 6 and 7 in the
     * unit's column. It fills path and pathLength only on success.
     */
    private boolean tryMoveToward(int direction, HeroUnit target) {
        if (checkValue18 != GuardTable.values[18]) {
            return false;
        }
        int step;
        // Rows and columns stay on the unit's own line: vertical moves keep gridCol and horizontal
        // moves keep gridRow, whatever the target's other coordinate.
        switch (direction) {
            case 1:
                for (step = target.gridRow + 1; step < this.gridRow; ++step) {
                    if (this.canMoveTo(step, this.gridCol)) {
                        this.targetRow = step;
                        this.targetCol = this.gridCol;
                        Pathfinder.findPath(this.gridRow, this.gridCol, this.targetRow, this.targetCol, path);
                        this.pathLength = path.size();
                        return true;
                    }
                }

                return false;
            case 2:
                for (step = target.gridRow - 1; step > this.gridRow; --step) {
                    if (this.canMoveTo(step, this.gridCol)) {
                        this.targetRow = step;
                        this.targetCol = this.gridCol;
                        Pathfinder.findPath(this.gridRow, this.gridCol, this.targetRow, this.targetCol, path);
                        this.pathLength = path.size();
                        return true;
                    }
                }

                return false;
            case 3:
                for (step = target.gridCol + 1; step < this.gridCol; ++step) {
                    if (this.canMoveTo(this.gridRow, step)) {
                        this.targetRow = this.gridRow;
                        this.targetCol = step;
                        Pathfinder.findPath(this.gridRow, this.gridCol, this.targetRow, this.targetCol, path);
                        this.pathLength = path.size();
                        return true;
                    }
                }

                return false;
            case 4:
                for (step = target.gridCol - 1; step > this.gridCol; --step) {
                    if (this.canMoveTo(this.gridRow, step)) {
                        this.targetRow = this.gridRow;
                        this.targetCol = step;
                        Pathfinder.findPath(this.gridRow, this.gridCol, this.targetRow, this.targetCol, path);
                        this.pathLength = path.size();
                        return true;
                    }
                }
            default:
                return false;
        }
    }

    /**
     * Returns 1 when the target is higher up, 2 when lower, 3 when to the left and 4 when to the
     * right. Equal distances go to the horizontal branch, and a target on the same cell gives 4.
     */
    private int directionTo(HeroUnit target) {
        if (checkValue18 != GuardTable.values[18]) {
            return 0;
        }
        int dy = this.gridRow - target.gridRow;
        int dx = this.gridCol - target.gridCol;
        if (Math.abs(dy) > Math.abs(dx)) {
            return dy > 0 ? 1 : 2;
        } else {
            return dx > 0 ? 3 : 4;
        }
    }

    /**
     * True only when the cell lies inside the move grid centred on the unit and occupancy there is
     * -1, meaning no unit stands on it.
     */
    private boolean canMoveTo(int row, int col) {
        if (checkValue18 != GuardTable.values[18]) {
            return false;
        }
        short[][] movePattern = movePatternFor(this.moveRange);
        int half = (movePattern.length - 1) >> 1;
        int startCol = this.gridCol - half;
        int startRow = this.gridRow - half;

        for (int dy = 0; dy < movePattern.length; ++dy) {
            for (int dx = 0; dx < movePattern[0].length; ++dx) {
                if (movePattern[dy][dx] != 0 && startRow + dy == row && startCol + dx == col && GameMap.occupancy[startRow + dy][startCol + dx] == -1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Move ranges 3 to 7 each map to a grid, and any other range gives null.
     */
    private static short[][] movePatternFor(short range) {
        if (checkValue19 != GuardTable.values[19]) {
            return null;
        }
        switch (range) {
            case 3:
                return rangePattern3;
            case 4:
                return rangePattern4;
            case 5:
                return rangePattern5;
            case 6:
                return rangePattern6;
            case 7:
                return rangePattern7;
            default:
                return null;
        }
    }

    private int gatherSkillTargets() {
        if (checkValue18 != GuardTable.values[18]) {
            return 0;
        }
        // Clearing here drops the previous turn's list; gatherPatternTargets then appends without
        // clearing.
        this.targets.removeAllElements();

        for (int skillIndex = 0; skillIndex < skillIds[spriteSet(this.unitType)].length; ++skillIndex) {
            if (this.skillUses[skillIndex] != 0) {
                // Set for every usable slot in turn, so after the loop it holds the last usable
                // slot and not the slot that found a given target.
                this.currentSkillIndex = skillIndex;
                short[][] attackPattern = patternFor(skillIds[spriteSet(this.unitType)][skillIndex]);
                int half = (attackPattern.length - 1) >> 1;
                int startCol = this.gridCol - half;
                int startRow = this.gridRow - half;

                for (int row = 0; row < attackPattern.length; ++row) {
                    for (int col = 0; col < attackPattern[0].length; ++col) {
                        BattleBase unit;
                        if (attackPattern[row][col] != 0 && (unit = GameMap.unitAt(startRow + row, startCol + col)) != null && !unit.targeted) {
                            this.targets.addElement(unit);
                            unit.targeted = true;
                        }
                    }
                }
            }
        }

        return this.targets.size();
    }

    private int gatherPatternTargets() {
        if (checkValue18 != GuardTable.values[18]) {
            return 0;
        }
        // Uses the same centring as the skill scan, so hitPattern is applied around the unit's
        // current cell.
        int half = (this.hitPattern.length - 1) >> 1;
        int startCol = this.gridCol - half;
        int startRow = this.gridRow - half;

        for (int row = 0; row < this.hitPattern.length; ++row) {
            for (int col = 0; col < this.hitPattern[0].length; ++col) {
                BattleBase unit;
                if (this.hitPattern[row][col] != 0 && (unit = GameMap.unitAt(startRow + row, startCol + col)) != null && !unit.targeted) {
                    this.targets.addElement(unit);
                    unit.targeted = true;
                }
            }
        }

        return this.targets.size();
    }

    /**
     * Drops the battle-view images, the portrait and the face image, then the digit and marker
     * images; each reloads on its next draw.
     */
    public static void releaseFightImages() {
        if (checkValue19 != GuardTable.values[19]) {
            return;
        }
        if (fightBackground != null) {
            fightBackground = null;
        }

        if (openCloseImage != null) {
            openCloseImage = null;
        }

        if (rectImage != null) {
            rectImage = null;
        }

        if (arrowImage != null) {
            arrowImage = null;
        }

        if (portraitImage != null) {
            portraitImage = null;
        }

        if (enemyFaceImage != null) {
            enemyFaceImage = null;
        }

        if (openCloseImage != null) {
            openCloseImage = null;
        }

        StatDrawer.releaseDigits();
        StatDrawer.releaseMarkers();
    }

    /**
     * Draws the battle preview: background, arrow, both faces, both hp rows, the hit and counter
     * numbers, the menu and its cursor.
     */
    public final void renderBattleView(Graphics graphics, HeroUnit hero) {
        if (checkValue18 != GuardTable.values[18]) {
            return;
        }
        if (fightBackground == null) {
            fightBackground = Utils.loadImage("/fight.png");
        }

        if (openCloseImage == null) {
            openCloseImage = Utils.loadImage("/openclose.png");
        }

        if (rectImage == null) {
            rectImage = Utils.loadImage("/rect.png");
        }

        if (arrowImage == null) {
            arrowImage = Utils.loadImage("/jiantou.png");
        }

        graphics.drawImage(fightBackground, 0, 0, 0);
        // In MIDP, transform 2 is a mirror and anchor 3 centres the image on both axes at 120,104.
        graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 120, 104, 3);
        graphics.setColor(16777215);
        hero.drawFaceLeft(graphics, 48, 84);
        this.drawEnemyFace(graphics, 134, 84);
        drawPenaltyRow(graphics, hero.hp, hero.maxHp, 68, 165);
        drawPenaltyRow(graphics, this.hp, this.maxHp, 154, 165);
        // The hero's hit value is shown only while evasionBonus is 0, and 0 is shown otherwise.
        int hitPower = Utils.evasionBonus == 0 ? hero.calcHitPower(this) : 0;
        int counterPower = this.computeCounterDamage(hero);
        StatDrawer.drawNumber(graphics, 63, 239, hitPower);
        StatDrawer.drawNumber(graphics, 154, 239, counterPower);
        StatDrawer.drawSideMarker(graphics, 68, 197, false);
        StatDrawer.drawSideMarker(graphics, 162, 197, true);
        graphics.drawImage(openCloseImage, 108, 202, 0);
        // Anchor 17 is top plus horizontal centre; menuCursor 0 or 1 puts the cursor at y 219 or
        // 236.
        graphics.drawImage(rectImage, 120, 162 + this.menuCursor * 17 + 57, 17);
    }

    /**
     * Same release as releaseFightImages but clears the counter menu image in place of
     * openCloseImage.
     */
    public static void releaseCounterImages() {
        if (checkValue18 != GuardTable.values[18]) {
            return;
        }
        if (fightBackground != null) {
            fightBackground = null;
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

        if (portraitImage != null) {
            portraitImage = null;
        }

        if (enemyFaceImage != null) {
            enemyFaceImage = null;
        }

        StatDrawer.releaseDigits();
        StatDrawer.releaseMarkers();
    }

    /**
     * Matches renderBattleView except for the menu image, fanji.png, and a cursor at y 210 or 232.
     */
    public final void renderCounterView(Graphics graphics, HeroUnit hero) {
        if (checkValue18 != GuardTable.values[18]) {
            return;
        }
        if (fightBackground == null) {
            fightBackground = Utils.loadImage("/fight.png");
        }

        if (counterImage == null) {
            counterImage = Utils.loadImage("/fanji.png");
        }

        if (rectImage == null) {
            rectImage = Utils.loadImage("/rect.png");
        }

        if (arrowImage == null) {
            arrowImage = Utils.loadImage("/jiantou.png");
        }

        graphics.drawImage(fightBackground, 0, 0, 0);
        graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 120, 104, 3);
        graphics.setColor(16777215);
        hero.drawFaceLeft(graphics, 48, 84);
        this.drawEnemyFace(graphics, 134, 84);
        drawPenaltyRow(graphics, hero.hp, hero.maxHp, 68, 165);
        drawPenaltyRow(graphics, this.hp, this.maxHp, 154, 165);
        int hitPower = Utils.evasionBonus == 0 ? hero.calcHitPower(this) : 0;
        int counterPower = this.computeCounterDamage(hero);
        StatDrawer.drawNumber(graphics, 63, 239, hitPower);
        StatDrawer.drawNumber(graphics, 154, 239, counterPower);
        StatDrawer.drawSideMarker(graphics, 68, 197, false);
        StatDrawer.drawSideMarker(graphics, 162, 197, true);
        graphics.drawImage(counterImage, 108, 209, 0);
        graphics.drawImage(rectImage, 120, 210 + this.menuCursor * 22, 17);
    }

    public final short currentSkill() {
        if (checkValue19 != GuardTable.values[19]) {
            return 0;
        }
        // Gives the skill id, not the slot, for whatever currentSkillIndex was last set to.
        return skillIds[spriteSet(this.unitType)][this.currentSkillIndex];
    }

    public final boolean isAt(int row, int col) {
        if (checkValue18 != GuardTable.values[18]) {
            return false;
        }
        if (row == this.gridRow && col == this.gridCol) {
            return true;
        }

        return false;
    }

    public final int getCursor() {
        if (checkValue18 != GuardTable.values[18]) {
            return 0;
        }
        return this.menuCursor;
    }

    public final void moveCursorUp() {
        if (checkValue19 != GuardTable.values[19]) {
            return;
        }
        // menuCursor stays within 0 and 1, the two entries of the battle menus.
        if (this.menuCursor > 0) {
            --this.menuCursor;
        }

    }

    public final void moveCursorDown() {
        if (checkValue18 != GuardTable.values[18]) {
            return;
        }
        if (this.menuCursor < 1) {
            ++this.menuCursor;
        }

    }

    public final void consumeUse() {
        if (checkValue19 != GuardTable.values[19]) {
            return;
        }
        // Spends one use of the current slot unless its skill is id 0.
        if (!this.isNoAttack()) {
            --this.skillUses[this.currentSkillIndex];
        }

    }
}
