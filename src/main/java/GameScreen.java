import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * GameScreen — the canvas that runs the operation: it loads the sheets, the widgets, the sounds
 * and the units, runs the frame loop, takes the touch and draws the units and the budget.
 */
final class GameScreen extends Canvas implements Runnable {

    /**
     * One row a unit: type (0 slide button, 1 scalpel cut), x, y, sheet, then its 40 args.
     */
    static final int[][] unitTable = {
            {0, 60, 240, 19,
                    0, 0, 0, 0, 0, 0, 180, 180, 1, 360, 1000, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 40, 100, 19,
                    0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 255, 0, 0, -1},
    };

    static SpriteRenderer[] sprites = new SpriteRenderer[20];
    static Sprite[] widgets = new Sprite[15];
    Unit[] units;

    /** 3 while the units run. */
    static int phase;
    /** Fixed point with 14 fraction bits, drawn as a whole number. */
    static int budget = 10000 << 14;
    static int frameDelta;
    static int frameCounter;
    static Thread loop;

    static int lastTouchX;
    static int lastTouchY;
    static boolean hasTarget;
    static boolean pointerMoved;

    static int cameraOffsetX;
    static int cameraOffsetY;
    static int cursorScreenX;
    static int cursorScreenY;

    static boolean forceRedraw;
    static boolean dirty2;

    /** Sound id to play, its stream, and its index into mimeTypes. */
    static int soundId;
    static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[33];
    static byte[] soundMimeIndexes = new byte[33];
    static String[] mimeTypes = {"audio/midi"};
    static Player player;
    /** Loop count of the sounds that MusicThread starts. */
    static int soundLoopCount = 1;

    /** Start times of the timers handed out; 0 marks a free one. */
    static long[] timers = new long[4];

    GameScreen() {
        setFullScreenMode(true);
        loadSheet(19);
        widgets[14] = new Sprite(sprites[19], 200, 40, null);
        widgets[14].setSequence(0);
        try {
            for (int id = 0; id < soundStreams.length; id++) {
                InputStream in = getClass().getResourceAsStream("/sound" + id + ".mid");
                if (in != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (int b = in.read(); b >= 0; b = in.read()) {
                        out.write(b);
                    }
                    in.close();
                    soundStreams[id] = new ByteArrayInputStream(out.toByteArray());
                }
            }
        } catch (Exception e) {
        }
        units = new Unit[unitTable.length];
        for (int i = 0; i < unitTable.length; i++) {
            int[] row = unitTable[i];
            Unit unit = new Unit();
            loadSheet(row[3]);
            unit.sprite = new Sprite(sprites[row[3]], row[1], row[2], null);
            unit.args = new int[40];
            System.arraycopy(row, 4, unit.args, 0, 40);
            units[i] = unit;
            if (row[0] == 0) {
                Player2.setup(unit);
            } else {
                ScalpelTool.updateCursor(unit);
            }
        }
        phase = 3;
    }

    private static void loadSheet(int index) {
        if (sprites[index] == null) {
            sprites[index] = new SpriteRenderer();
            sprites[index].load("/sheet" + index + ".bin");
        }
    }

    /**
     * Shows the screen on the game's display and starts the frame loop on its first call.
     */
    void refreshDisplay() {
        Display.getDisplay(GameBase.instance).setCurrent(this);
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    static void markForRefresh() {
        forceRedraw = true;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            frameDelta = (int) (now - last);
            last = now;
            // Sprite steps are shared, so they are counted before any sprite updates.
            Sprite.advanceTime(frameDelta);
            widgets[14].update();
            frameCounter++;
            if (phase == 3) {
                runUnits();
            }
            repaint();
            try {
                Thread.sleep(40);
            } catch (Exception e) {
            }
        }
    }

    private void runUnits() {
        boolean done = true;
        for (int i = 0; i < units.length; i++) {
            if (unitTable[i][0] == 0) {
                Player2.tick(units[i]);
                Player2.update(units[i]);
            } else {
                ScalpelTool.runStateMachine(units[i]);
            }
            done = done && units[i].values[2] == 100;
        }
        if (done) {
            for (int i = 0; i < units.length; i++) {
                if (unitTable[i][0] == 0) {
                    Player2.release();
                } else {
                    ScalpelTool.reset();
                }
            }
            phase = 0;
        }
    }

    protected void paint(Graphics g) {
        // A full redraw ignores the clip of a partial repaint.
        if (forceRedraw) {
            forceRedraw = false;
            g.setClip(0, 0, getWidth(), getHeight());
        }
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int i = 0; i < units.length; i++) {
            if (unitTable[i][0] == 0) {
                Player2.paint(g, units[i]);
            } else {
                ScalpelTool.render(g, units[i]);
            }
        }
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(budget >> 14), 2, 2, Graphics.TOP | Graphics.LEFT);
    }

    protected void pointerPressed(int x, int y) {
        lastTouchX = x;
        lastTouchY = y;
        hasTarget = true;
        pointerMoved = false;
    }

    protected void pointerDragged(int x, int y) {
        lastTouchX = x;
        lastTouchY = y;
        pointerMoved = true;
    }

    protected void pointerReleased(int x, int y) {
        lastTouchX = x;
        lastTouchY = y;
        hasTarget = false;
    }

    /**
     * A held touch inside the box.
     */
    static boolean isTouchIn(int x, int y, int w, int h) {
        return hasTarget && isPointerIn(x, y, w, h);
    }

    /**
     * The last pointer position inside the box, held or not.
     */
    static boolean isPointerIn(int x, int y, int w, int h) {
        return lastTouchX >= x && lastTouchX < x + w && lastTouchY >= y && lastTouchY < y + h;
    }

    static int getArg(Unit unit, int index) {
        return unit.args[index];
    }

    /**
     * Returns -1 when every timer is in use.
     */
    static int allocTimer() {
        for (int i = 0; i < timers.length; i++) {
            if (timers[i] == 0) {
                timers[i] = System.currentTimeMillis();
                return i;
            }
        }
        return -1;
    }

    static void touchTimer(int id) {
        if (id >= 0) {
            timers[id] = System.currentTimeMillis();
        }
    }

    static void freeTimer(int id) {
        if (id >= 0) {
            timers[id] = 0;
        }
    }

    static int packBits(int value, int bit, int flag) {
        if (flag != 0) {
            return value | (1 << bit);
        }
        return value & ~(1 << bit);
    }

    static int distanceSquared(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    static void chargeUnitCost(Unit unit, int cost) {
        budget -= cost << 14;
    }

    /**
     * Part n of the frame of the sprite's sheet, placed at the sprite's position.
     */
    static int[] getTilePosition(Sprite sprite, int frame, int n) {
        int part = sprite.sheet.partOffsets[frame] + n;
        return new int[]{sprite.getX() + sprite.sheet.partX[part], sprite.getY() + sprite.sheet.partY[part]};
    }

    /**
     * Parallel one-pixel lines, side by side across the line's main direction.
     */
    static void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, int thickness) {
        boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
        for (int i = -(thickness / 2); i < thickness - thickness / 2; i++) {
            if (steep) {
                g.drawLine(x1 + i, y1, x2 + i, y2);
            } else {
                g.drawLine(x1, y1 + i, x2, y2 + i);
            }
        }
    }

    static void playSound(int id) {
        if (!GameFlags.soundEnabled) {
            return;
        }
        soundId = id;
        new MusicThread().start();
    }

    static void stopSound() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
        player.close();
        player = null;
    }
}
