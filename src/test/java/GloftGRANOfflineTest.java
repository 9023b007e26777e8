/*
 * Starts GloftGRAN with no licence server, so the offline allowance lets the game start, then
 * drives its units through GameScreen's pointer methods. Tests run in name order and share the
 * running engine and the static GameScreen state. The slide-button test waits until every unit is
 * done, and the vertical-cut test relies on that and builds its own unit. Each charge is read from
 * the fixed-point budget in whole units.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * GloftGRAN with no licence server: the offline allowance starts the game, which the tests then
 * play through GameScreen's pointer methods. Unit 0 is the slide button at (60, 240); unit 1 the
 * scalpel cut with its slots at (60, 100) and (160, 100).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GloftGRANOfflineTest {
    /**
     * The running GameScreen, captured once it exists and is the current displayable.
     */
    private static GameScreen engine;

    @BeforeClass
    public static void startGloftGRAN() throws Exception {
        Suite.start("GloftGRAN", Suite.closedPort());
        // Both conditions are needed, because the engine field is set before the screen is shown.
        Suite.await("the game", () -> GameBase.engine != null && Display.getDisplay(GameBase.instance).getCurrent() == GameBase.engine);
        engine = GameBase.engine;
    }

    private static int budgetUnits() {
        // The budget keeps 14 fraction bits, so shifting right by 14 gives whole units: 100 << 14
        // = 1638400 reads back as 100.
        return GameScreen.budget >> 14;
    }

    @Test
    public void allowanceStartsTheGameAndCountsTheMarkDown() {
        // Using the allowance once writes the mark "1", and the game sits in phase 3 while its
        // units are active.
        assertEquals("1", GloftGRAN.readRecord("failsafeMark"));
        assertEquals(3, GameScreen.phase);
    }

    @Test
    public void musicThreadStopsTheOldPlayerAndStartsTheNew() throws Exception {
        // playSound works through a separate music thread, so the test polls for the player. When
        // the second sound starts, the first player must already be closed.
        GameScreen.playSound(30);
        Suite.await("the first sound", () -> GameScreen.player != null && GameScreen.player.getState() == Player.STARTED);
        Player first = GameScreen.player;
        GameScreen.playSound(32);
        Suite.await("the second sound", () -> GameScreen.player != null && GameScreen.player != first && GameScreen.player.getState() == Player.STARTED);
        assertEquals(Player.CLOSED, first.getState());
    }

    @Test
    public void scalpelCutThatStraysChargesAndOneAlongTheSlotsCompletes() throws Exception {
        Unit scalpel = engine.units[1];
        int before = budgetUnits();
        // Pressing on the start slot at (60, 100) puts the scalpel in state 1 (cutting). Dragging
        // to (100, 130) strays 30 px off the line between the slots at y = 100, which drops it
        // back to 0 and charges the budget. The charge must be from 100 up to, but not including,
        // 110; the slack above 100 covers the budget's drain during the waits.
        engine.pointerPressed(60, 100);
        Suite.await("the cut", () -> scalpel.values[2] == 1);
        engine.pointerDragged(100, 130);
        Suite.await("the idle scalpel", () -> scalpel.values[2] == 0);
        engine.pointerReleased(100, 130);
        int charged = before - budgetUnits();
        assertTrue("charged " + charged, charged >= 100 && charged < 110);

        engine.pointerPressed(60, 100);
        Suite.await("the cut", () -> scalpel.values[2] == 1);
        // The second cut stays within 1 px of the line through (110, 101) and ends on the end slot
        // at (160, 100), reaching the completed state 100.
        engine.pointerDragged(110, 101);
        engine.pointerDragged(160, 100);
        engine.pointerReleased(160, 100);
        Suite.await("the completed cut", () -> scalpel.values[2] == 100);
    }

    @Test
    public void slideButtonReleasedEarlyChargesAndOneDraggedAwayCompletes() throws Exception {
        Unit button = engine.units[0];
        // Player2's size is read as the box around (60, 240); the box must fit inside the canvas
        // for the pointer events below to hit the button.
        assertTrue("the button's box lies on the canvas", 60 + Player2.width / 2 <= engine.getWidth()
                && 240 + Player2.height / 2 <= engine.getHeight());
        int before = budgetUnits();
        engine.pointerPressed(60, 240);
        // State 4 means the button is held. Releasing without dragging returns it to 0 and charges
        // between 100 and 109 units.
        Suite.await("the held button", () -> button.values[2] == 4);
        engine.pointerReleased(60, 240);
        Suite.await("the idle button", () -> button.values[2] == 0);
        int charged = before - budgetUnits();
        assertTrue("charged " + charged, charged >= 100 && charged < 110);

        engine.pointerPressed(60, 240);
        Suite.await("the held button", () -> button.values[2] == 4);
        // Dragging the held button 70 px up, from y = 240 to 170, completes it (state 100).
        engine.pointerDragged(60, 170);
        Suite.await("the completed button", () -> button.values[2] == 100);

        // With every unit done they are released and the budget no longer drains.
        Suite.await("the released units", () -> GameScreen.phase != 3);
        // Once the phase leaves 3, both unit timers read -1, and the budget holds still over 200
        // ms.
        assertEquals(-1, Player2.timerId);
        assertEquals(-1, ScalpelTool.timerId);
        int budget = GameScreen.budget;
        Thread.sleep(200);
        assertEquals(budget, GameScreen.budget);
    }

    @Test
    public void verticalScalpelCutThatStraysSidewaysFails() throws Exception {
        // Runs after every unit is done, on a unit of its own whose end slot lies 100 px below
        // its start slot.
        SpriteRenderer sheet = new SpriteRenderer();
        // partOffsets[1] is the index of group 1's first part. The next part is moved to the same
        // x and 100 px lower, so that unit's end slot lies straight below its start slot.
        sheet.load("/sheet19.bin");
        int part = sheet.partOffsets[1];
        sheet.partX[part + 1] = sheet.partX[part];
        sheet.partY[part + 1] = (short) (sheet.partY[part] + 100);
        Unit scalpel = new Unit();
        scalpel.sprite = new Sprite(sheet, 40, 100, null);
        scalpel.args = engine.units[1].args;
        // The state machine is run by hand after each pointer call, so each step's state is
        // checked directly. The press at (60, 100) starts a cut (1). The drag to (90, 150) leaves
        // the vertical line by 30 px, which ends the cut with state 0 and sets values[3] to 2.
        engine.pointerPressed(60, 100);
        ScalpelTool.runStateMachine(scalpel);
        assertEquals(1, scalpel.values[2]);
        engine.pointerDragged(90, 150);
        ScalpelTool.runStateMachine(scalpel);
        assertEquals(0, scalpel.values[2]);
        assertEquals(2, scalpel.values[3]);
    }
}
