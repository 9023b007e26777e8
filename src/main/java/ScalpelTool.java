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
    static int timerId = -1;
    /**
     * Cut start in 14-bit fixed point, copied from the cursor when the press lands. It is static,
     * so every unit shares it.
     */
    static int cutStartX = -1;
    static int cutStartY = -1;
    static int penalty;

    public static double currentDistance;
    public static double previousDistance;

    public static double lineDistance;

    /**
     * Computes dragDX/Y and cutProgressX/Y from the two slot positions,
     * sets the initial cursor offsets and allocates the timer if needed.
     */
    static void updateCursor(Unit unit) {
        final int[] endPos = getSlotPosition(unit, 1);
        int endX = endPos[0];
        int endY = endPos[1];
        final int[] startPos = getSlotPosition(unit, 0);
        int startX = startPos[0];
        
        int startY = startPos[1];
        // Shift binds looser than minus, so this is (end - start) << 14, the slot span in fixed
        // point.
        int spanX = endX - startX << 14;
        int spanY = endY - startY << 14;
        int dragPercent = GameScreen.getArg(unit, 8);
        
        // Drag offset as a percentage (arg 8) of the span. A 40 px span with arg 25 gives 655360 *
        // 25 / 100 = 163840, which is 10 px.
        unit.values[5] = spanX * dragPercent / 100;
        unit.values[6] = spanY * dragPercent / 100;
        final int steps = GameScreen.getArg(unit, 7);
        // Arg 7 must be non-zero or this integer division throws ArithmeticException.
        unit.values[7] = (spanX + unit.values[5]) / steps;
        unit.values[8] = (spanY + unit.values[6]) / steps;
        centerOffsets(unit);
        if (timerId == -1) {
            timerId = GameScreen.allocTimer();
        }
    }

    /**
     * Computes the position of slot n (0 = start, 1 = end) of the unit's sprite.
     */
    private static int[] getSlotPosition(final Unit unit, final int n) {
        final int frame = GameScreen.getArg(unit, 6);
        return GameScreen.getTilePosition(unit.sprite, frame, n);
    }

    /**
     * Computes the world-coordinate offset between the scalpel and the static anchor.
     */
    private static void centerOffsets(final Unit unit) {
        final int[] slotPos = getSlotPosition(unit, 0);
        // The cursor starts at the start slot, pulled back by the drag offset.
        unit.values[9]  = (slotPos[0] << 14) - unit.values[5];
        unit.values[10] = (slotPos[1] << 14) - unit.values[6];
    }

    /**
     * Stores the touch position as the cursor position and updates the drag deltas.
     */
    private static void applyCutOffset(final Unit unit) {
        final int[] pos = getSlotPosition(unit, 1);
        pos[0] = (pos[0] << 14) + unit.values[5];
        pos[1] = (pos[1] << 14) + unit.values[6];
        // The cursor follows the raw touch each frame, so the cut start copied in state 0 is the
        // press point.
        unit.values[9] = GameScreen.lastTouchX << 14;
        unit.values[10] = GameScreen.lastTouchY << 14;
        GameScreen.touchTimer(timerId);
        GameScreen.cursorScreenX = unit.values[9] - GameScreen.cameraOffsetX;
        GameScreen.cursorScreenY = unit.values[10] - GameScreen.cameraOffsetY;
    }
    
    /**
     * Verifies whether the cut in progress is still valid based on distance
     * and deviation thresholds. Sets values[3]=2 on failure.
     * @return true if the cut was geometrically valid
     */
    private static boolean checkCutValid(final Unit unit) {
        // Pixel coordinates, not fixed point. The tolerance of 8 is in whatever units
        // distanceSquared returns.
        currentDistance = GameScreen.distanceSquared(
            cutStartX >> 14,
            cutStartY >> 14,
            unit.values[9] >> 14,
            unit.values[10] >> 14
        );

        // The distance from the cut start must not drop back by more than 8.
         if (currentDistance < previousDistance - 8.0) {
            System.out.println("Bad1 -> " + currentDistance + " !< " + previousDistance + " - 5 ");
            previousDistance = 0.0;
            unit.values[3] = 2;
            penalty = 100;
            return false;
        }
        // Advances only when the check passes, so each frame is compared with the last accepted
        // value.
        previousDistance = currentDistance;

        // Fails when the touch strays more than 10 from the guide line.
        if (lineDistance > 10.0) {
            System.out.println("Bad2 -> " + lineDistance + " > " + 10);
            unit.values[3] = 2;
            penalty = 100;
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
     * A failed or aborted cut returns to IDLE and charges the unit with penalty.
     */
    static void runStateMachine(final Unit unit) {
        final int[] endSlot = getSlotPosition(unit, 1);
        
        final int[] startSlot = getSlotPosition(unit, 0);
        
        // Must run before the line test so the cursor and lineDistance use this frame's touch.
        applyCutOffset(unit);
        // Line through both slots: y = slope * x + intercept; lineDistance is the touch's distance
        // to it.
        float slope = (float) (endSlot[1] - startSlot[1]) / (endSlot[0] - startSlot[0]);
        // With slots at (0,0) and (10,10), slope = 1 and intercept = 0, and a touch at (5,0) lies
        // 5/√2 ≈ 3.5 from the line.
        float intercept = -slope * startSlot[0] + startSlot[1];
        
        // Equal slot x values make slope infinite, so a vertical line takes the horizontal
        // distance.
        lineDistance = endSlot[0] == startSlot[0] ? Math.abs(GameScreen.lastTouchX - startSlot[0])
                : Math.abs(slope * GameScreen.lastTouchX - GameScreen.lastTouchY + intercept) / Math.sqrt(1.0f + slope * slope);

        switch (unit.values[2]) {

            // ----------------------------------------------------------------
            // Path 0: IDLE — waiting for press on scalpel
            // ----------------------------------------------------------------
            case 0:
                if (!GameScreen.hasTarget) {
                    return;
                }
                
                // Hit box is 22×22 centred on the slot, matching the ring drawn in render.
                if (GameScreen.isTouchIn(startSlot[0] - 11, startSlot[1] - 11, 22, 22)) {
                    previousDistance = 0;

                    System.out.println("true");
                    GameScreen.playSound(30);

                    cutStartX = unit.values[9];
                    cutStartY = unit.values[10];
                    
                    unit.values[2] = 1;
                    return;
                } 
                // A press outside the start slot reaches the reset below with the current
                // penalty, which only a completed cut sets to 0.
                break;

            // ----------------------------------------------------------------
            // Path 1: ACTIVE — cutting until release on the end slot
            // ----------------------------------------------------------------
            case 1:
                // Validity is checked before the release test, so a bad drag ends the cut even
                // while the touch is held.
                if (!checkCutValid(unit)) {
                    break;
                }
                if (GameScreen.hasTarget) {
                    return;
                }
                if (GameScreen.isPointerIn(endSlot[0] - 11, endSlot[1] - 11, 22, 22)) {
                    System.out.println("suelto escalpelo");
                    unit.values[3]   = 0;
                    penalty = 0;
                    unit.values[2]   = 100; // 100 marks completion
                    return;
                }
                // A release outside the end slot also returns to IDLE.
                break;

            // DONE (100) and any other state stay unchanged.
            default:
                return;
        }

        unit.values[2] = 0;
        GameScreen.chargeUnitCost(unit, penalty);
    }

    // ----------------------------------------------------------------
    // Render
    // ----------------------------------------------------------------

    /**
     * Draws the hint frame (config arg 39) at the sprite position, if one is set.
     */
    private static void drawHint(final Graphics graphics, final Unit unit) {
        final int arg = GameScreen.getArg(unit, 39);
        if (arg > -1) {
            unit.sprite.sheet.drawWithGraphics(graphics, arg, unit.sprite.getX(), unit.sprite.getY(), 0);
        }
    }

    /**
     * Draws the line from the cut start to the cursor, 3 pixels thick.
     */
    private static void drawCutLine(final Graphics graphics, final Unit unit) {
        final int startX = cutStartX >> 14;
        final int startY = cutStartY >> 14;
        final int cursorX = unit.values[9] >> 14;
        final int cursorY = unit.values[10] >> 14;
        graphics.setColor(GameScreen.getArg(unit, 36), GameScreen.getArg(unit, 37), GameScreen.getArg(unit, 38));
        GameScreen.drawThickLine(graphics, startX, startY, cursorX, cursorY, 3);
    }

    static void render(final Graphics graphics, final Unit unit) {
        GameScreen.widgets[14].draw(graphics);

        drawHint(graphics, unit);
        
        graphics.setColor(0x33FF00);
        
        final int[] endSlot = getSlotPosition(unit, 1);
        graphics.drawRoundRect(endSlot[0] - 11, endSlot[1] - 11, 22, 22, 22, 22);
        
        final int[] startSlot = getSlotPosition(unit, 0);
        graphics.drawRoundRect(startSlot[0] - 11, startSlot[1] - 11, 22, 22, 22, 22);

        switch (unit.values[2]) {
            case 0:
                return;
            case 1:
                // No break: state 1 falls into case 100, which draws nothing more.
                drawCutLine(graphics, unit);
            case 100:
                break;
        }
        
    }

    static void reset() {
        GameScreen.freeTimer(timerId);
        timerId = -1;
    }
}
