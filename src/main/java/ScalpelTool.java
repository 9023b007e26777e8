import javax.microedition.lcdui.Graphics;

/**
 * ScalpelTool tool mechanic — handles the scalpel/cut tool state machine.
 *
 * <p>State layout: values[2]=scalpel state (0=idle, 1=cutting, 100=done),
 * values[3]=result output, values[5]=dragDX, values[6]=dragDY, values[7]=cutProgressX,
 * values[8]=cutProgressY, values[9]=worldCursorX, values[10]=worldCursorY.
 *
 * <p>Flow: press on the start slot → drag along the line → checkCutValid verifies
 * distance progress and deviation from the line → release on the end slot.
 */
public final class ScalpelTool {

    /**
     * -1 means no timer is held. updateCursor allocates one only then, and reset frees it and
     * restores -1.
     */
    static int lastCutX = -1;
    /**
     * Cut start in 14-bit fixed point, copied from the cursor when the press lands. It is static,
     * so every unit shares it.
     */
    static int cutStartX = -1;
    static int cutStartY = -1;
    static int delayFrames;

    public static double currentDistance;
    public static double previousDistance;

    public static double lineDistance;

    /**
     * Computes dragDX/Y and cutProgressX/Y from the two slot positions,
     * sets the initial cursor offsets and allocates the timer if needed.
     */
    static void updateCursor(Unit lc) {
        int[] pos;
        
        int n  = (pos = getSlotPosition(lc, 1))[0];
        int n2 = pos[1];
        final int[] startPos = getSlotPosition(lc, 0);
        int n3 = startPos[0];
        
        int n4 = startPos[1];
        // Shift binds looser than minus, so this is (end - start) << 14, the slot span in fixed
        // point.
        int n5 = n  - n3 << 14;
        int n6 = n2 - n4 << 14;
        int n7 = GameScreen.getArg(lc, 8);
        
        int[] array = lc.values;
        
        // Drag offset as a percentage (arg 8) of the span. A 40 px span with arg 25 gives 655360 *
        // 25 / 100 = 163840, which is 10 px.
        array[5] = n5 * n7 / 100;
        array[6] = n6 * n7 / 100;
        final int newValue = GameScreen.getArg(lc, 7);
        // Arg 7 must be non-zero or this integer division throws ArithmeticException.
        array[7] = (n5 + array[5]) / newValue;
        array[8] = (n6 + array[6]) / newValue;
        centerOffsets(lc);
        if (lastCutX == -1) {
            lastCutX = GameScreen.allocTimer();
        }
    }

    /**
     * Computes the position of slot n (0 = start, 1 = end) of the unit's sprite.
     */
    private static int[] getSlotPosition(final Unit lc, final int n) {
        final int n2 = GameScreen.getArg(lc, 6);
        return GameScreen.getTilePosition(lc.sprite, n2, n);
    }

    /**
     * Computes the world-coordinate offset between the scalpel and the static anchor.
     */
    private static void centerOffsets(final Unit lc) {
        final int[] slotPos = getSlotPosition(lc, 0);
        // The cursor starts at the start slot, pulled back by the drag offset.
        lc.values[9]  = (slotPos[0] << 14) - lc.values[5];
        lc.values[10] = (slotPos[1] << 14) - lc.values[6];
    }

    /**
     * Stores the touch position as the cursor position and updates the drag deltas.
     */
    private static void applyCutOffset(final Unit lc) {
        final int[] pos = getSlotPosition(lc, 1);
        pos[0] = (pos[0] << 14) + lc.values[5];
        pos[1] = (pos[1] << 14) + lc.values[6];
        // The cursor follows the raw touch each frame, so the cut start copied in state 0 is the
        // press point.
        lc.values[9] = GameScreen.lastTouchX << 14;
        lc.values[10] = GameScreen.lastTouchY << 14;
        final int[] array = lc.values;
        GameScreen.touchTimer(lastCutX);
        GameScreen.cameraMode2 = array[9] - GameScreen.cameraOffsetX;
        GameScreen.dragStartY = array[10] - GameScreen.cameraOffsetY;
    }
    
    /**
     * Verifies whether the cut in progress is still valid based on distance
     * and deviation thresholds. Sets values[3]=2 on failure.
     * @return true if the cut was geometrically valid
     */
    private static boolean checkCutValid(final Unit lc) {
        // Pixel coordinates, not fixed point. The tolerance of 8 is in whatever units
        // distanceSquared returns.
        currentDistance = GameScreen.distanceSquared(
            cutStartX >> 14,
            cutStartY >> 14,
            lc.values[9] >> 14,
            lc.values[10] >> 14
        );

        // The distance from the cut start must not drop back by more than 8.
         if (currentDistance < previousDistance - 8.0) {
            System.out.println("Bad1 -> " + currentDistance + " !< " + previousDistance + " - 5 ");
            ScalpelTool.previousDistance = 0.0;
            lc.values[3] = 2;
            ScalpelTool.delayFrames      = 100;
            return false;
        }
        // Advances only when the check passes, so each frame is compared with the last accepted
        // value.
        previousDistance = currentDistance;

        // Fails when the touch strays more than 10 from the guide line.
        if (lineDistance > 10.0) {
            System.out.println("Bad2 -> " + lineDistance + " > " + 10);
            lc.values[3] = 2;
            delayFrames = 100;
            return false;
        }

        return true;
    }

    /**
     * State machine for ScalpelTool.
     *
     * <pre>
     *   states:
     *     0   IDLE   — waits for a press on the start slot
     *     1   ACTIVE — cutting; waits for a release on the end slot
     *     100 DONE   — cut completed
     * </pre>
     *
     * A failed or aborted cut returns to IDLE and charges the unit with delayFrames.
     */
    static void runStateMachine(final Unit lc) {
        final int[] rawSlot      = new int[2];
        final int[] buttonSlot   = new int[2];
        final int[] cursorPos = getSlotPosition(lc, 1);
        rawSlot[0]    = cursorPos[0];
        rawSlot[1]    = cursorPos[1];
        
        final int[] pos3 = getSlotPosition(lc, 0);
        buttonSlot[0] = pos3[0];
        buttonSlot[1] = pos3[1];
        
        // Must run before the line test so the cursor and lineDistance use this frame's touch.
        applyCutOffset(lc);
        // Line through both slots: y = n * x + n2; lineDistance is the touch's distance to it.
        float n  = (float)(rawSlot[1] - buttonSlot[1]) / (float)(rawSlot[0] - buttonSlot[0]);
        // Intercept of the slot line. With slots at (0,0) and (10,10), n = 1 and n2 = 0, and a
        // touch at (5,0) lies 5/√2 ≈ 3.5 from it.
        float n2 = n * buttonSlot[0] * -1.0f + buttonSlot[1];
        float n3 = -1.0f;
        
        // Equal slot x values make n infinite, so a vertical line takes the horizontal distance.
        ScalpelTool.lineDistance = rawSlot[0] == buttonSlot[0] ? Math.abs(GameScreen.lastTouchX - buttonSlot[0])
                : Math.abs(n * GameScreen.lastTouchX + n3 * GameScreen.lastTouchY + n2) / Math.sqrt(1.0f + n * n);

        getSlotPosition(lc, 1);
        switch (lc.values[2]) {

            // ----------------------------------------------------------------
            // Path 0: IDLE — waiting for press on scalpel
            // ----------------------------------------------------------------
            case 0:
                if (!GameScreen.hasTarget) {
                    return;
                }
                
                // Hit box is 22×22 centred on the slot, matching the ring drawn in render.
                if (GameScreen.isTouchIn(buttonSlot[0] - 11, buttonSlot[1] - 11, 22, 22)) {
                    final short currentDistance = 0;
                    previousDistance = currentDistance;

                    System.out.println("true");
                    GameScreen.playSound(30);

                    final int[] values = lc.values;
                    final int n5 = 9;
                    cutStartX = values[n5];

                    final Unit unit = lc;
                    final int n6 = 10;
                    cutStartY = unit.values[n6];
                    
                    lc.values[2] = 1;
                    return;
                } 
                // A press outside the start slot reaches the reset below with the current
                // delayFrames, which only a completed cut sets to 0.
                break;

            // ----------------------------------------------------------------
            // Path 1: ACTIVE — cutting until release on the end slot
            // ----------------------------------------------------------------
            case 1:
                // Validity is checked before the release test, so a bad drag ends the cut even
                // while the touch is held.
                if (!checkCutValid(lc)) {
                    break;
                }
                if (GameScreen.hasTarget) {
                    return;
                }
                if (GameScreen.isPointerIn(rawSlot[0] - 11, rawSlot[1] - 11, 22, 22)) {
                    System.out.println("suelto escalpelo");
                    lc.values[3]   = 0;
                    ScalpelTool.delayFrames = 0;
                    lc.values[2]   = 100; // 100 marks completion
                    return;
                }
                // A release outside the end slot also returns to IDLE.
                break;

            // DONE (100) and any other state stay unchanged.
            default:
                return;
        }

        lc.values[2] = 0;
        GameScreen.chargeUnitCost(lc, ScalpelTool.delayFrames);
    }

    // ----------------------------------------------------------------
    // Render
    // ----------------------------------------------------------------

    /**
     * Draws the hint frame (config arg 39) at the sprite position, if one is set.
     */
    private static void drawHint(final Graphics graphics, final Unit lc) {
        final int arg = GameScreen.getArg(lc, 39);
        if (arg > -1) {
            lc.sprite.sheet.drawWithGraphics(graphics, arg, lc.sprite.getX(), lc.sprite.getY(), 0);
        }
    }

    /**
     * Draws the line from the cut start to the cursor, 3 pixels thick.
     */
    private static void drawCutLine(final Graphics graphics, final Unit lc) {
        final int n = cutStartX >> 14;
        final int n2 = cutStartY >> 14;
        final int n3 = lc.values[9] >> 14;
        final int n4 = lc.values[10] >> 14;
        graphics.setColor(GameScreen.getArg(lc, 36), GameScreen.getArg(lc, 37), GameScreen.getArg(lc, 38));
        GameScreen.drawThickLine(graphics, n, n2, n3, n4, 3);
    }

    static void render(final Graphics graphics, final Unit lc) {
        GameScreen.widgets[14].draw(graphics);

        drawHint(graphics, lc);
        
        graphics.setColor(0x33FF00);
        
        final int[] pos2 = getSlotPosition(lc, 1);
        graphics.drawRoundRect(pos2[0] - 11, pos2[1] - 11, 22, 22, 22, 22);
        
        final int[] pos3 = getSlotPosition(lc, 0);
        graphics.drawRoundRect(pos3[0] - 11, pos3[1] - 11, 22, 22, 22, 22);

        switch (lc.values[2]) {
            case 0:
                return;
            case 1:
                // No break: state 1 falls into case 100, which draws nothing more.
                drawCutLine(graphics, lc);
            case 100:
                break;
        }
        
    }

    static void reset() {
        GameScreen.freeTimer(lastCutX);
        lastCutX = -1;
    }
}
