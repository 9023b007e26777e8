/**
 * GameFlags — static game flags and settings.
 */
final class GameFlags {

    /**
     * Mutable static settings shared across the program; each holds the default shown here until
     * other code assigns it.
     */
    static boolean soundEnabled = true;
    static int     difficulty = 2;
    static int     lastLevel  = 0;
    
    static boolean vibrationEnabled = true;
    static boolean musicEnabled = true;
    static boolean debugMode = false;
    
    static boolean showHints = true;
    static int     startLevel = 1;
    /**
     * Run-state flags, kept apart from the preference switches above; both start false.
     */
    static boolean paused  = false;
    static boolean gameOver= false;
    static boolean tutorialDone = true;
    static boolean muted = false;
    static boolean cheatsEnabled = false;
    static boolean hasSave = false;

    static boolean netMode = false;

    static boolean firstRun  = true;

}
