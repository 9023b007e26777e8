/**
 * Fields initialize in textual order, and a field built from another must come after it, as panelY
 * follows fullHeight.
 */
interface GameConstants {
    /**
     * 81 values in nine records of nine. In every record the second value is the first plus 40 and
     * the third is the first plus 26, e.g. 168, 208, 194.
     */
    public static final int[] itemTable = new int[]{
            168, 208, 194, 2, 0, 0, 0, 44, 253, 174, 214, 200, 3, 6, 21, 0, 50, 637,
            175, 215, 201, 5, 7, 2, 0, 36, 821, 170, 210, 196, 1, 2, 7, 0, 58, 960,
            176, 216, 202, 4, 8, 4, 0, 47, 261, 171, 211, 197, 6, 3, 18, 0, 46, 761,
            172, 212, 198, 7, 4, 3, 0, 47, 454, 173, 213, 199, 8, 5, 8, 0, 48, 814,
            169, 209, 195, 0, 1, 1, 0, 47, 980
    };
    /**
     * After the leading 0, 0 the values run in groups of six: n, n+1, n+22, n+23, a small count
     * and 0, e.g. 12, 13, 0x22, 0x23, 1, 0, since 0x22 is 34. The final group stops after its four
     * numbers.
     */
    public static final int[] frameTable = new int[]{
            0, 0, 12, 13, 0x22, 0x23, 1, 0, 4, 5, 0x1A, 0x1B, 2, 0,
            0xE, 0xF, 0x24, 0x25, 3, 0, 10, 11, 0x20, 0x21, 5, 0,
            6, 7, 0x1C, 0x1D, 6, 0, 8, 9, 0x1E, 0x1F, 6, 0,
            0x14, 0x15, 0x2A, 0x2B, 6, 0, 0x12, 0x13, 40, 41, 5, 0,
            0x10, 0x11, 0x26, 0x27, 5, 0, 0, 1, 0x16, 0x17, 5, 0,
            2, 3, 0x18, 0x19, 4, 0, 12, 13, 0x22, 0x23
    };
    /**
     * 22 records of nine values. The first runs over 261 to 282, the second rises in pairs from 0
     * to 10, and the seventh is always 100.
     */
    public static final int[] enemyTable = new int[]{
            262, 0, 50, 0, 0, 30, 100, 88, 93, 261, 0, 48, 10, 0, 30, 100,
            88, 93, 263, 1, 45, 5, 0, 60, 100, 88, 93, 264, 1, 43, 5, 0,
            60, 100, 85, 93, 265, 2, 25, 8, 0, 60, 100, 85, 95, 266, 2, 29,
            3, 0, 60, 100, 85, 95, 267, 3, 31, 0, 0, 20, 100, 82, 95, 268,
            3, 37, 10, 0, 20, 100, 82, 95, 269, 4, 35, 8, 0, 20, 100, 80,
            97, 270, 4, 30, 10, 0, 20, 100, 80, 97, 271, 5, 25, 6, 0, 20,
            100, 78, 97, 272, 5, 27, 6, 0, 10, 100, 76, 97, 273, 6, 25, 6,
            0, 10, 100, 74, 99, 274, 6, 22, 0, 0, 10, 100, 72, 99, 275, 7,
            20, 0, 0, 10, 100, 70, 99, 276, 7, 18, 8, 0, 10, 100, 70, 99,
            277, 8, 12, 6, 0, 40, 100, 68, 99, 278, 8, 8, 10, 0, 40, 100,
            66, 100, 279, 9, 6, 10, 0, 40, 100, 64, 100, 280, 9, 5, 4, 0,
            40, 100, 62, 100, 281, 10, 3, 0, 0, 40, 100, 60, 100, 282, 10, 1,
            0, 0, 40, 100, 60, 100
    };
    /**
     * Division binds before the shift. With a width of 240 this is 2147483647 / 240 = 8947848,
     * halved to 4473924, so the value times the width stays under half of Integer.MAX_VALUE.
     */
    public static final int infiniteTime = Integer.MAX_VALUE / Utils.width >> 1;
    /**
     * Three records of thirteen values; hex and decimal mix, so 0x106 is 262 and 0x11D is 285.
     */
    public static final int[] bossTable = new int[]{
            0x106, 0, 1, 30, 242, 247, 50, 10, 0, 0, 100, 88, 100, 261, 1, 0, 31, 241, 246, 48, 15, 0, 0, 100, 88, 100, 0x11D, 0xB, 2, 32, 245, 250, 45, 8, 10, 10, 65, 84, 100
    };
    /**
     * Eight values that strictly decrease from 10 to 1, skipping 9 and 7, so a higher index never
     * gives a larger step.
     */
    public static final int[] speedSteps = new int[]{10, 8, 6, 5, 4, 3, 2, 1};
    /**
     * Three values rising by 5 and then by 10, from 80 to 95.
     */
    public static final int[] hitChances = new int[]{80, 85, 95};
    /**
     * Unlike damageRate below, this field has no division by 100, so it keeps the full result of
     * Utils.scale.
     */
    public static final int hpPercent = Utils.scale(80);
    /**
     * Reading any static member of Utils starts that class's own initialization before this value
     * is stored.
     */
    public static final int fiveUnit = Utils.scale(5);
    /**
     * Integer division: a scaled value under 100 gives 0. The same holds for critRate and
     * fivePercent.
     */
    public static final int damageRate = Utils.scale(25) / 100;
    /**
     * Calling GameCanvas.ratio first initializes GameCanvas. If that initializer reads this
     * interface again, it sees the fields not yet assigned as zero.
     */
    public static final int coinValue = GameCanvas.ratio(70);
    public static final int critRate = Utils.scale(20) / 100;
    /**
     * This field has no trailing division by 100, unlike critRate just above.
     */
    public static final int ammoLimit = Utils.scale(10);
    /**
     * Utils.fit takes 9 here, one less than the 10 that comboTime and respawnTime pass.
     */
    public static final int rewardTime = Utils.fit(9);
    public static final int comboTime = Utils.fit(10);
    public static final int reloadTime = Utils.fit(45);
    public static final int respawnTime = Utils.fit(10);
    /**
     * lifeLimit holds the same number as reloadTime. Using the simple name reloadTime above its
     * declaration would be an illegal forward reference, so this line must stay below it.
     */
    public static final int lifeLimit = reloadTime;
    /**
     * The shift doubles Utils.unitScale before the division. A unitScale of zero would throw
     * ArithmeticException while the interface initializes, so its first use would fail with
     * ExceptionInInitializerError.
     */
    public static final int spawnGap = Utils.scale(Utils.unitSize) / (Utils.unitScale << 1);
    /**
     * Gives 120, half of the 240 that fullWidth gets.
     */
    public static final int menuWidth = initMenuWidth();
    public static final int menuHeight = initMenuHeight();
    /**
     * Gives 60 by 80, which is exactly half of menuWidth and menuHeight, 120 by 160.
     */
    public static final int buttonWidth = initButtonWidth();
    public static final int buttonHeight = initButtonHeight();
    /**
     * The 240 here feeds panelX, which is 120, and the 250 on the next line feeds panelY. Both
     * must be declared above those two fields.
     */
    public static final int fullWidth = initFullWidth();
    public static final int fullHeight = initFullHeight();
    /**
     * 70 + 250 = 320; panelX below is 240 / 2 = 120.
     */
    public static final int panelY = 70 + fullHeight;
    public static final int panelX = 0 + fullWidth / 2;
    /**
     * bonusValue further down copies this result, so both fields always hold one number.
     */
    public static final int bonusTimer = GameCanvas.scaledValue(5000);
    /**
     * centerX and centerY come from the same expression and are therefore equal. A span of 200
     * would give 100, and an odd span rounds down.
     */
    public static final int centerX = Utils.span >> 1;
    public static final int centerY = Utils.span >> 1;
    /**
     * Empty, so any loop over it runs zero times.
     */
    public static final int[] pendingList = new int[]{
    };
    /**
     * Each value is below 0x1000000, so each fits in 24 bits.
     */
    public static final int[] colorPalette = new int[]{
            37639, 14733332, 10820352, 16488710
    };
    /**
     * Gives 120 by 170. The width matches menuWidth, but the height is 10 more than menuHeight's
     * 160.
     */
    public static final int iconWidth = initIconWidth();
    public static final int iconHeight = initIconHeight();
    /**
     * The arguments are 1000, 8000 and 800 in this order, so mediumDelay gets the smallest input
     * of the three.
     */
    public static final int shortDelay = GameCanvas.scaledValue(1000);
    public static final int longDelay = GameCanvas.scaledValue(8000);
    public static final int mediumDelay = GameCanvas.scaledValue(800);
    /**
     * Three rows of three values. The third entries, 55, 57 and 54, are small, and the first two
     * entries of each row fit in 24 bits.
     */
    public static final int[][] colorSets = new int[][]{
            {10649185, 12226669, 55},
            {3685657, 5330215, 57},
            {5263440, 4210752, 54}
    };
    /**
     * Evenly spaced by 5.
     */
    public static final int[] stepSizes = new int[]{
            10, 15, 20
    };
    /**
     * Gives 17. barOffsets reads this value, so the declaration has to come before it.
     */
    public static final int rowHeight = initRowHeight();
    /**
     * 17 * 2 / 3 truncates to 11.
     */
    public static final int[] barOffsets = new int[]{
            0, rowHeight * 2 / 3
    };
    /**
     * At each index the column count plus the matching rowCounts entry equals 8: 3+5, 4+4 and 5+3.
     */
    public static final int[] columnCounts = new int[]{
            3, 4, 5
    };
    /**
     * Gives 42, 56 and 70.
     */
    public static final int[] columnOffsets = new int[]{
            columnCounts[0] * 14, columnCounts[1] * 14, columnCounts[2] * 14
    };
    /**
     * Runs in reverse of columnCounts, so the pairs by index are 3 by 5, 4 by 4 and 5 by 3.
     */
    public static final int[] rowCounts = new int[]{
            5, 4, 3
    };
    /**
     * Equals halfWidth further down, since both take GameCanvas.boardWidth shifted right by one.
     */
    public static final int lookupTable = initLookupTable();
    /**
     * Six values, with no repeats and not in sorted order.
     */
    public static final int[] slotIndices = new int[]{
            7, 9, 3, 4, 13, 15
    };
    /**
     * Seven records of four: x, y, 0 and a last value. In decimal 0x3A is 58, 0x4F is 79, 0x6B is
     * 107 and 0x8E is 142.
     */
    public static final int[] pathPoints = new int[]{
            0x3A, 0x4F, 0, 0x44, 0x8E, 0x4F, 0, 0x46, 0x3A, 0x6B, 0, 0x47, 0x8E, 0x6B, 0, 0x49, 0x3A, 135, 0, 0x4A, 0x8E, 135, 0, 0x4C, 0x65, 160, 0, 0x43
    };
    /**
     * 39 rows of six values. The sixth can exceed 16 bits: 65542 is 0x10006.
     */
    public static final int[][] itemDefs = new int[][]{
            {0, 2, 2, 0, 0, 0}, {6, 0, 0, 0, 0, 0}, {8, 0, 0, 0, 0, 0}, {7, 0, 0, 0, 0, 0}, {9, 0, 0, 0, 0, 0}, {5, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0}, {3, 0, 0, 0, 0, 0}, {1, 0, -1, 0, 0, 0}, {2, 0, -1, 0, 0, 1},
            {2, 1, 1, 0, 0, 0}, {4, 0, -1, 0, 0, 0}, {5, 0, -1, 0, 0, 0}, {5, 18, 18, 0, 0, 0}, {6, 0, -1, 0, 0, 0}, {10, 0, -1, 1, 0, 0}, {10, 0, -1, 1, 0, 0}, {7, 0, -1, 0, 0, 0}, {11, 0, -1, 1, 0, 0}, {11, 0, -1, 1, 0, 0},
            {8, 0, -1, 0, 1, 65542}, {6, 0, -1, 0, 1, 0}, {9, 0, -1, 0, 1, 65542}, {7, 0, -1, 0, 1, 0}, {5, 0, -1, 0, 1, 0}, {2, 0, -1, 0, 1, 2}, {1, 0, -1, 0, 1, 0}, {4, 0, -1, 0, 1, 0}, {3, 0, -1, 0, 0, 0}, {0, 0, -1, 0, 1, 4},
            {8, 0, -1, 0, 0, 3}, {10, 0, -1, 1, 0, 5}, {6, 0, -1, 0, 1, 0}, {9, 0, -1, 0, 0, 3}, {11, 0, -1, 1, 0, 5}, {7, 0, -1, 0, 1, 0}, {4, 1, 1, 0, 0, 0}, {3, 11, 11, 0, 0, 0}, {5, 0, -1, 0, 0, 5}
    };
    /**
     * Rows differ in length, 7 and 9, so indexing must use each row's own length.
     */
    public static final int[][] levelTables = new int[][]{
            {1, 11, 13, 12, 10, 8, 9}, {1, 2, 3, 4, 5, 6, 7, 8, 9}
    };
    /**
     * 14 groups of eight entries; each entry holds one or two numbers.
     */
    public static final int[][][] spriteDefs
            = new int[][][]{
            {
                    {0}, {7}, {1}, {2}, {5}, {4}, {3}, {6}
            },
            {
                    {0}, {7}, {1}, {2}, {5}, {4}, {3}, {8, 9}
            },
            {
                    {0}, {36}, {14, 15}, {2}, {5}, {4}, {17, 18}, {10}
            },
            {
                    {0}, {36}, {16}, {2}, {12}, {4}, {19}, {10}
            },
            {
                    {0}, {36}, {20}, {2}, {13}, {4}, {22}, {10}
            },
            {
                    {0}, {36}, {2}, {30, 31}, {13}, {33, 34}, {4}, {10}
            },
            {
                    {0}, {36}, {2}, {31}, {24}, {34}, {4}, {10}
            },
            {
                    {0}, {36}, {2}, {32}, {5}, {35}, {4}, {10}
            },
            {
                    {0}, {27, 28}, {2}, {1}, {5}, {3}, {4}, {25, 26}
            },
            {
                    {29}, {37}, {1}, {2}, {5}, {4}, {3}, {6}
            },
            {
                    {0}, {36}, {1}, {2}, {24}, {4}, {3}, {10}
            },
            {
                    {0}, {36}, {14, 16}, {2}, {5}, {4}, {17, 19}, {10}
            },
            {
                    {0}, {36}, {21}, {2}, {13}, {4}, {23}, {10}
            },
            {
                    {0}, {36}, {16}, {2}, {38}, {4}, {19}, {10}
            }
    };
    /**
     * ratio takes 200 here, against the 70 passed for coinValue.
     */
    public static final int pauseTime = GameCanvas.ratio(200);
    public static final int goldBonus = GameCanvas.scaledValue(10000);
    /**
     * An alias of bonusTimer. It can only be declared below that field, which it reads.
     */
    public static final int bonusValue = bonusTimer;
    /**
     * Gives 14, the same number columnOffsets uses as its multiplier.
     */
    public static final int tinyIconSize = initTinyIconSize();
    /**
     * In hex these are 0x00FF00, 0xFFF000, 0xFFBA00, 0xFF7200 and 0xFF0000.
     */
    public static final int[] healthColors = new int[]{
            65280, 16773120, 16759296, 16740864, 16711680
    };
    /**
     * Two x values, 1 and 21, crossed with two y values, 9 and 42. Every row shares the last pair,
     * 5 and 8.
     */
    public static final int[][] hitboxes = new int[][]{
            {1, 9, 5, 8}, {21, 9, 5, 8}, {1, 42, 5, 8}, {21, 42, 5, 8}
    };
    /**
     * Same x values as hitboxes, with different y and height values.
     */
    public static final int[][] hitboxesAlt = new int[][]{
            {1, 3, 2, 7}, {21, 3, 2, 7}, {1, 33, 2, 7}, {21, 33, 2, 7}
    };
    /**
     * boundX, boundY and screenBottom copy the board size unchanged. boundY and screenBottom are
     * always equal.
     */
    public static final int boundX = GameCanvas.boardWidth;
    public static final int boundY = GameCanvas.boardHeight;
    /**
     * Sits 30 above midRowY. A board height of 320 gives 200 here and 230 below, and a board
     * shorter than 120 makes this value negative.
     */
    public static final int bottomRowY = GameCanvas.boardHeight - 120;
    public static final int midRowY = GameCanvas.boardHeight - 90;
    public static final int halfWidth = GameCanvas.boardWidth >> 1;
    public static final int screenBottom = GameCanvas.boardHeight;
    /**
     * A width of 240 gives 60, one quarter.
     */
    public static final int quarterWidth = Utils.width >> 2;
    /**
     * The arguments are 2000, 19000 and 18000, so bonusMid's input lies just below bonusHigh's.
     */
    public static final int bonusLow = Utils.scale(2000);
    public static final int bonusHigh = Utils.scale(19000);
    public static final int bonusMid = Utils.scale(18000);
    public static final int scoreStep = GameCanvas.scaledValue(3000);
    /**
     * scaledValue takes inputs from 5 to 10000 in this interface, so any change to its rounding
     * affects small inputs like this one the most.
     */
    public static final int tickRate = GameCanvas.scaledValue(5);
    public static final int wideLimit = GameCanvas.scaledValue(320);
    public static final int timeLimit = GameCanvas.scaledValue(2000);
    /**
     * Gets the value returned by initDropRates, which is GameCanvas.scaledValue(300).
     */
    public static final int dropRates = initDropRates();
    public static final int shortTimer = GameCanvas.scaledValue(400);
    public static final int longTimer = GameCanvas.scaledValue(800);
    /**
     * tinyDelay and smallDelay pass the same argument, 100.
     */
    public static final int tinyDelay = GameCanvas.scaledValue(100);
    public static final int smallDelay = GameCanvas.scaledValue(100);
    public static final int cooldown = GameCanvas.scaledValue(750);
    /**
     * Utils.scale(50) without a division, unlike fivePercent, which divides its result by 100.
     */
    public static final int halfChance = Utils.scale(50);
    /**
     * Multiplication comes first: a width of 240 gives 16800 / 100 = 168.
     */
    public static final int seventyPercent = Utils.width * 70 / 100;
    /**
     * A width of 240 gives 120. An odd width rounds down, so 241 also gives 120.
     */
    public static final int halfScreen = Utils.width >> 1;
    /**
     * Doubling then halving leaves the width itself, e.g. 240.
     */
    public static final int fullScreen = Utils.width * 2 >> 1;
    /**
     * Falls by 2 at each step, from 6 to 2.
     */
    public static final int[] comboSteps = new int[]{6, 4, 2};
    /**
     * Six steps that add up to 17 and never increase.
     */
    public static final int[] bonusSteps = new int[]{4, 3, 3, 3, 2, 2};
    public static final int fivePercent = Utils.scale(5) / 100;

    /**
     * Called from the initializer of menuWidth. Method calls, unlike field reads, may come before
     * the method's declaration.
     */
    static int initMenuWidth() {
        return 120;
    }

    static int initMenuHeight() {
        return 160;
    }

    static int initButtonWidth() {
        return 60;
    }

    static int initButtonHeight() {
        return 80;
    }

    /**
     * fullWidth, and through it panelX, depends on this literal.
     */
    static int initFullWidth() {
        return 240;
    }

    static int initFullHeight() {
        return 250;
    }

    static int initIconWidth() {
        return 120;
    }

    static int initIconHeight() {
        return 170;
    }

    /**
     * Changing this changes the second entry of barOffsets, which is truncated to two thirds of
     * it.
     */
    static int initRowHeight() {
        return 17;
    }

    static int initLookupTable() {
        // 98 values, all from 0 to 9, laid out as seven runs of 14.
        int[] pattern = new int[]{
                1,
                0,
                1,
                0,
                1,
                0,
                1,
                0,
                1,
                0,
                1,
                0,
                1,
                0,
                3,
                3,
                3,
                2,
                2,
                0,
                1,
                0,
                1,
                2,
                2,
                3,
                3,
                3,
                5,
                5,
                5,
                4,
                3,
                2,
                1,
                0,
                2,
                3,
                4,
                5,
                5,
                5,
                7,
                6,
                6,
                5,
                4,
                3,
                1,
                3,
                4,
                5,
                6,
                6,
                7,
                7,
                8,
                8,
                7,
                6,
                5,
                4,
                2,
                2,
                4,
                5,
                6,
                7,
                8,
                8,
                9,
                8,
                7,
                6,
                5,
                3,
                2,
                2,
                3,
                5,
                6,
                7,
                8,
                9,
                9,
                9,
                8,
                7,
                6,
                4,
                1,
                4,
                6,
                7,
                8,
                9,
                9,
                9
        };
        // The result does not depend on pattern. A board width of 240 returns 120.
        return GameCanvas.boardWidth >> 1;
    }

    static int initTinyIconSize() {
        return 14;
    }

    static int initDropRates() {
        // Ten values that mirror around the middle, going 4 down to 0 and back up to 4.
        int[] steps = new int[]{
                4,
                3,
                2,
                1,
                0,
                0,
                1,
                2,
                3,
                4
        };
        // Three weights that add up to 5.
        int[] weights = new int[]{
                2,
                2,
                1
        };
        // Five rows of three arguments. Each row keeps the ratio 4:3:2, for example 400, 300 and
        // 200, and the second and third rows are identical.
        int[][] rates = new int[][]{
                {GameCanvas.scaledValue(400), GameCanvas.scaledValue(300), GameCanvas.scaledValue(200)}, {GameCanvas.scaledValue(600), GameCanvas.scaledValue(450), GameCanvas.scaledValue(300)}, {GameCanvas.scaledValue(600), GameCanvas.scaledValue(450), GameCanvas.scaledValue(300)}, {GameCanvas.scaledValue(800), GameCanvas.scaledValue(600), GameCanvas.scaledValue(400)}, {GameCanvas.scaledValue(200), GameCanvas.scaledValue(150), GameCanvas.scaledValue(100)}
        };
        // The returned value uses 300, the middle argument of the first rates row. The tables
        // above play no part in it.
        return GameCanvas.scaledValue(300);
    }

}
