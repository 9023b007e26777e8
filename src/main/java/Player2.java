/*
 * Drives an on-screen round button attached to a Unit. setup seeds the unit's values and allocates
 * one timer shared across calls, tick drains GameScreen.budget while phase is 3, update runs a
 * touch state machine in values[2], and paint draws the outline plus a blinking hint while
 * dragging. dragging is static, so every unit handled here shares it. A press inside the button
 * moves state 0 to 4; from 4, a touch that ends or leaves goes to 2 with a charge of 100, then
 * back to 0, and a stray beyond 60 pixels goes to 100.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 {
    static int timerId = -1;
    public static int width = 45;
    /**
     * Set from width when the class loads, so a later change to width does not change height.
     */
    public static int height = width;

    public static boolean dragging = false;

    static void setup(Unit unit) {
        unit.values[5] = 0;
        unit.values[6] = 5898240 / GameScreen.getArg(unit, 9);
        unit.values[7] = 0;

        // The timer is allocated once for all units and kept until release.
        if (timerId == -1) {
            timerId = GameScreen.allocTimer();
        }

        // Scales arg 10 by 16384/100000, so 100000 becomes 16384 and 50000 becomes 8192; tick
        // subtracts this times frameDelta from the budget.
        unit.values[8] = GameScreen.getArg(unit, 10) * 16384 / 100000;
    }

    static void tick(Unit unit) {
        if (GameScreen.phase != 3) {
            return;
        }
        GameScreen.budget = GameScreen.budget - unit.values[8] * GameScreen.frameDelta;
    }

    private static boolean isTouchHit(Unit unit) {
        // check the touch point against the button bounds
        int scaler = (GameScreen.getArg(unit, 6) + GameScreen.getArg(unit, 7)) / 2;
        if (scaler > 0 && scaler < 90) {
            if ((GameScreen.lastTouchX > unit.sprite.getX() - width / 2)
                    && (GameScreen.lastTouchY <= unit.sprite.getY() + height / 2)) {
                unit.values[3] = GameScreen.packBits(unit.values[3], 1, 0);
                return true;
            }
        } else if ((GameScreen.lastTouchX <= unit.sprite.getX() + width / 2)
                && (GameScreen.lastTouchY <= unit.sprite.getY() + height / 2)) {
            unit.values[3] = GameScreen.packBits(unit.values[3], 1, 0);
            return true;
        }

        unit.values[3] = GameScreen.packBits(unit.values[3], 1, 1);
        return false;
    }

    private static boolean isFarFromTouch(Unit unit) {
        double distance = Math.sqrt(GameScreen.distanceSquared(unit.sprite.getX(), unit.sprite.getY(),
                GameScreen.lastTouchX, GameScreen.lastTouchY));

        if (distance > 60) {
            return true;
        }
        return false;
    }

    private static int computeStep(Unit unit) {

        int velocity = unit.values[7];
        int weight = GameScreen.getArg(unit, 8);

        int force = GameScreen.getArg(unit, 32) - GameScreen.getArg(unit, 31);

        // An arg 8 of zero throws ArithmeticException; for example velocity 3, force 10 and weight
        // 5 give 6.
        velocity = (velocity * force) / weight;

        return velocity;
    }

    static void update(Unit unit) {
        int unitX = unit.sprite.getX();
        int unitY = unit.sprite.getY();

        switch (unit.values[2]) {
            case 0:
                if (GameScreen.hasTarget && !GameScreen.pointerMoved) {
                    // The press must begin inside the 45 by 45 square centred on the sprite while
                    // the pointer has not moved, so a drag that slides onto the button does not
                    // grab it.
                    if (GameScreen.isTouchIn(unitX - width / 2, unitY - height / 2, width, height)) {
                        dragging = true;
                        GameScreen.playSound(32);
                        unit.values[2] = 4;
                        return;
                    }
                }
                break;
            case 1:
                unit.values[2] = 0;
                return;
            case 2:
                dragging = false;
                unit.values[2] = 0;
                return;

            case 4:
                // The touch ended while held: the unit is charged and state 2 clears dragging on
                // the next update.
                if (!GameScreen.hasTarget) {
                    GameScreen.chargeUnitCost(unit, 100);
                    unit.values[2] = 2;
                    return;
                }

                // check if the touch is on the button
                if (isTouchHit(unit)) {
                    // touch moved too far away from the button
                    if (isFarFromTouch(unit)) {
                        unit.values[3] = 0;
                        unit.values[2] = 100;
                        return;
                    }
                } else {
                    GameScreen.chargeUnitCost(unit, 100);
                    unit.values[2] = 2;
                    return;
                }
                break;
            case 100:
                dragging = false;
                break;
        }
    }

    static void paint(Graphics g, Unit unit) {
        GameScreen.widgets[14].setSequence(GameScreen.getArg(unit, 36) + computeStep(unit));

        int scaler = (GameScreen.getArg(unit, 6) + GameScreen.getArg(unit, 7)) / 2;
        boolean slide_right = true;

        int x_sprite_draw_offset;

        // Uses the same scaler range as isTouchHit to pick a hint drawn 15 pixels left with
        // transform 1, or 15 pixels right with transform 0.
        if (scaler > 0 && scaler < 90) {
            x_sprite_draw_offset = -15;
            slide_right = false;
        } else {
            x_sprite_draw_offset = 15;
            slide_right = true;
        }

        g.setColor(0x33FF00);
        // button outline
        g.drawRoundRect(
                unit.sprite.getX() - width / 2, unit.sprite.getY() - height / 2,
                width, height, width, height);
        if (dragging) {
            // The hint is drawn when frameCounter % 4 is 2 or 3, so it shows on two frames out of
            // every four.
            if ((GameScreen.frameCounter % 4) > 1) {
                GameScreen.sprites[19].drawWithGraphics(g, 25, unit.sprite.getX() + x_sprite_draw_offset, unit.sprite.getY() - 30, slide_right ? 0 : 1);
            }
        }
    }

    static void release() {
        // Resetting to -1 lets the next setup allocate a fresh timer.
        GameScreen.freeTimer(timerId);
        timerId = -1;
    }
}
