/**
 * One unit of the operation: a slide button (Player2) or a scalpel cut (ScalpelTool). values holds
 * its state (values[2] is the mechanic's state, 100 when done), args its 40 settings read through
 * GameScreen.getArg.
 */
final class Unit {
    int[] values = new int[11];
    Sprite sprite;
    int[] args;
}
