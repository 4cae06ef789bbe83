/*
 * Runs a game on its own thread. run waits for the canvas renderer, sizes the viewport, calls
 * onStart and then loops until requestStop. While paused it waits on pauseLock; otherwise it calls
 * tickFrame, whose updateFrame scales real elapsed time by GameSettings.getLives()/5 and advances
 * the subscribers and the subclass update in steps of at most 100 ms before painting the subclass
 * and the current screen. Pointer callbacks store the last position and a pending event, which
 * tickScreen hands to the top screen of a screen stack on the next tick. onViewportChanged picks a
 * base resolution from an anchor table and writes shared static scale and offset fields; static
 * readers decode nested int and short arrays from a stream.
 */
package app;

import app.cache.Scale;
import app.cache.GameBridge;
import app.cache.GameData;
import app.cache.GameSettings;
import app.cache.Timed;
import app.cache.Trig;
import app.cache.value.DrawPoolItem;
import app.engine.EventScheduler;
import app.engine.KeyRepeater;
import app.engine.LayoutController;
import app.engine.SpriteManager;
import app.screens.Component;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import platforms.Android.Canvas;
import platforms.Android.CanvasGraphics;
import platforms.Android.SolonGame;
import platforms.render.ResourceManager;
import platforms.render.TextRenderer;

public abstract class GameLoop implements Runnable {
    public static int score;
    public static int adDue;
    /**
     * Rows whose first two entries are a width and a height, loaded from GameData.waveTables[45]
     * on the first viewport change and kept for later ones.
     */
    private static int[][] anchorPoints = null;
    public static int[] anchorPoint = null;
    public static int baseWidth = -1;
    public static int baseHeight = -1;
    public static int screenWidth = -1;
    public static int screenHeight = -1;
    public static int scaledWidth = -1;
    public static int scaledHeight = -1;
    public static int densityDpi = -1;
    public static int viewWidth;
    public static int viewHeight;
    public static int scaleX;
    public static int scaleY;
    public static int offsetX;
    public static int offsetY;
    private int sampleCount;
    private int totalTime;
    protected long lastUpdateTime;
    private long lastEventTime;
    protected Object pauseLock = new Object();
    private int eventFlags = 0;
    private int pendingFlags = 0;
    protected CanvasGraphics graphics = null;
    private boolean firstRun = true;
    private boolean canvasReady = false;
    protected boolean needsRepaint = true;
    private Thread loopThread = null;
    public int elapsedTotal = 0;
    private int maxTime = 0;
    /**
     * Starts very large, so the spike clamp in updateFrame cannot fire until a real average has
     * been computed from eleven samples.
     */
    private int averageTime = 2147483;
    protected int tickCount = 0;
    /**
     * Scaled time below frameInterval that was not spent in the last frame; it is added to the
     * next frame's elapsed time.
     */
    protected int leftoverTime = 0;
    /**
     * Smallest scaled step in milliseconds; updateFrame does nothing until at least this much time
     * has built up.
     */
    protected int frameInterval = 20;
    private boolean viewportFits = true;
    private long lastInputTime = -1L;
    private int lastX = -1;
    private int lastY = -1;
    private int lastAction = -1;
    private int lastOffset = -1;
    private int pendingAction = -1;
    /**
     * -1 means no pointer event; 1 means a press or drag; 2 means a release, which tickScreen
     * passes to the screen as released.
     */
    private int pendingEvent = -1;
    private final int stateOne;
    private final int stateTwo;
    private int stateCount;
    private final int maxStepTime;
    private final int softLeftKey;
    private final int softRightKey;
    private boolean ready;
    protected Canvas canvas;
    protected Vector subscribers;
    private Stack screenStack;
    private Component currentScreen;
    protected boolean paused;
    private boolean stopRequested;

    /**
     * The renderer is taken from this canvas once, so a new canvas must go through resetGraphics
     * to replace both.
     */
    protected GameLoop(Canvas canvas) {
        stateOne = 1;
        stateTwo = 2;
        stateCount = 2;
        maxStepTime = 500;
        softLeftKey = 13;
        softRightKey = 14;
        ready = true;
        this.canvas = canvas;
        graphics = canvas.getRenderer();
        subscribers = new Vector<>();
        screenStack = new Stack<>();
        currentScreen = null;
        paused = false;
        stopRequested = false;
    }

    /**
     * Raising the score also raises the stored settings level when the new value is higher, so
     * that setting never drops below the largest score seen.
     */
    public static final void setScore(int score) {
        GameLoop.score = score;
        if (GameLoop.score > GameSettings.getLevel()) {
            GameSettings.setLevel(GameLoop.score);
        }
    }

    private boolean isPointerHit(int x, int y, boolean released) {
        // True when there is a current screen and it either takes all input or reports a command
        // at this point.
        return currentScreen != null && (currentScreen.isInteractive() || currentScreen.isCommandHit(x, y, released));
    }

    /**
     * Delivers any stored pointer event, then the key flags, then the tick; an interactive screen
     * also clears the pending flags. Returns true while paused or while the screen is focused, and
     * callers then drop the elapsed time instead of advancing the game with it.
     */
    private final boolean tickScreen(long elapsed) {
        boolean focused = false;
        if (currentScreen != null) {
            if (pendingEvent != -1) {
                currentScreen.handlePointer(lastX, lastY, pendingEvent == 2);
                pendingEvent = -1;
            }
            currentScreen.handleKey(getPendingFlags());
            currentScreen.onTick(elapsed);
            if (currentScreen.isInteractive()) {
                clearPending();
            }
            if (currentScreen.isFocused()) {
                focused = true;
            }
        }
        return !paused ? focused : true;
    }

    // A length of -1 means the array is taken from the given table at the index that follows.
    public static final int[] readIntArray(DataInputStream stream, int[][] table) throws IOException {
        short length = stream.readShort();
        int[] result;
        // Because the length is a short, arrays hold at most 32767 entries, and a negative length
        // other than -1 makes the allocation throw NegativeArraySizeException.
        if (length == -1) {
            // The table must be non-null here; the nested readers pass null, so inner arrays must
            // always be stored inline.
            result = table[stream.readShort()];
        } else {
            result = new int[length];
            for (int index = 0; index < length; index++) {
                result[index] = stream.readInt();
            }
        }
        return result;
    }

    /**
     * Uses the same format as readIntArray, but each element is a 16-bit short.
     */
    public static final short[] readShortArray(DataInputStream stream, short[][] table) throws IOException {
        short length = stream.readShort();
        short[] result;
        if (length == -1) {
            result = table[stream.readShort()];
        } else {
            result = new short[length];
            for (int index = 0; index < length; index++) {
                result[index] = stream.readShort();
            }
        }
        return result;
    }

    /**
     * Reads an outer length and then each row in readIntArray format. Example: lengths 2, 1, value
     * 7, 0 give {{7}, {}}.
     */
    public static final int[][] readInt2DArray(DataInputStream stream, int[][][] table) throws IOException {
        short length = stream.readShort();
        int[][] result;
        if (length == -1) {
            result = table[stream.readShort()];
        } else {
            result = new int[length][];
            for (int index = 0; index < length; index++) {
                result[index] = readIntArray(stream, null);
            }
        }
        return result;
    }

    public static final short[][] readShort2DArray(DataInputStream stream, short[][][] table) throws IOException {
        short length = stream.readShort();
        short[][] result;
        if (length == -1) {
            result = table[stream.readShort()];
        } else {
            result = new short[length][];
            for (int index = 0; index < length; index++) {
                result[index] = readShortArray(stream, null);
            }
        }
        return result;
    }

    /**
     * Reads an outer length and then each entry in readInt2DArray format.
     */
    public static final int[][][] readInt3DArray(DataInputStream stream, int[][][][] table) throws IOException {
        short length = stream.readShort();
        int[][][] result;
        if (length == -1) {
            result = table[stream.readShort()];
        } else {
            result = new int[length][][];
            for (int index = 0; index < length; index++) {
                result[index] = readInt2DArray(stream, null);
            }
        }
        return result;
    }

    /**
     * Reads an outer length and then each entry in readShort2DArray format.
     */
    public static final short[][][] readShort3DArray(DataInputStream stream, short[][][][] table) throws IOException {
        short length = stream.readShort();
        short[][][] result;
        if (length == -1) {
            result = table[stream.readShort()];
        } else {
            result = new short[length][][];
            for (int index = 0; index < length; index++) {
                result[index] = readShort2DArray(stream, null);
            }
        }
        return result;
    }

    /**
     * Runs updateFrame under pauseLock so pausing cannot interleave with a frame. A drawn frame is
     * shown, and canvas.onStop is called first when a repaint was requested. The idle count passed
     * in is reset after a yield once it exceeds 100 ms, and the new count is returned.
     */
    private long tickFrame(long idleTime) {
        boolean updated;
        synchronized (pauseLock) {
            updated = updateFrame();
        }
        if (updated) {
            if (this.needsRepaint) {
                canvas.onStop();
                canvas.showFrame();
                this.needsRepaint = false;
            } else {
                canvas.showFrame();
            }
        }
        if (idleTime > 100L) {
            Thread.yield();
            idleTime = 0L;
        }
        return idleTime;
    }

    private void clearPending() {
        if (pendingFlags != 0) {
            pendingFlags = 0;
        }
    }

    /**
     * Used while paused with a viewport that does not fit. It fills the whole canvas with black,
     * centres message string 237 and shows it. Afterwards it restores the caller's clip and colour
     * so the next normal frame starts from the same state.
     */
    private void drawOffscreen() {
        CanvasGraphics graphics = this.graphics;
        int clipHeight = graphics.getClipHeight();
        int clipWidth = graphics.getClipWidth();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int color = graphics.getColor();
        graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        DrawPoolItem message = ResourceManager.getInstance().obtain(ResourceManager.strings[237]);
        TextRenderer.renderers[0].drawAligned(this.graphics, message, 0, 0, canvas.getWidth(), canvas.getHeight(), 1, true, true);
        // The message item is returned to the draw pool it was obtained from.
        ResourceManager.drawPool.release(message);
        canvas.showFrame();
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(color);
    }

    /**
     * Reattaches the surface and polls every 100 ms. Paused periods restart the clock, so only
     * unpaused waiting counts toward the 5 s limit, after which a RuntimeException is thrown.
     */
    private void waitForCanvas() {
        long startTime = System.currentTimeMillis();
        while (!canvas.isRendererReady()) {
            if (paused) {
                synchronized (pauseLock) {
                    try {
                        pauseLock.wait(500L);
                    } catch (InterruptedException e) {}
                }
                startTime = System.currentTimeMillis();
                continue;
            }
            canvas.attachSurface();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {}
            if (System.currentTimeMillis() - startTime >= 5000L) {
                throw new RuntimeException("waitForCanvas timeout! myIsPaused = " + paused);
            }
        }
        canvasReady = true;
    }

    public final void resetTimer() {
        // Calling this after a stall keeps the stalled time from being counted as elapsed game
        // time in updateFrame.
        lastUpdateTime = System.currentTimeMillis();
    }

    public void onSizeChanged(int width, int height) {
        lastEventTime = System.currentTimeMillis();
        // Sizes reported before waitForCanvas finishes are ignored, because run applies the canvas
        // size itself once the renderer is ready.
        if (canvasReady) {
            onViewportChanged(width, height);
            needsRepaint = true;
        }
    }

    public final void onPointerPressed(int x, int y, int pointer) {
        lastX = x;
        lastY = y;
        pendingEvent = 1;
        // Unlike a drag, a press is always forwarded to the layout controller, with slot type 1.
        LayoutController.getInstance().setSlot(x, y, 1, pointer);
    }

    /**
     * A null argument blanks the current screen but leaves the stack unchanged. Input is reset so
     * that flags gathered before the switch do not reach the new screen.
     */
    public final void pushScreen(Component screen) {
        if (screen != null) {
            screenStack.push(screen);
        }
        currentScreen = screen;
        resetInput();
    }

    public final void resetGraphics(Canvas canvas) {
        this.canvas = canvas;
        graphics = canvas.getRenderer();
    }

    public abstract void paint(CanvasGraphics graphics);

    /**
     * Picks the anchor size that fits: the smallest non-negative min(width-w, height-h). When none
     * fits it takes the smallest value, which is then negative, and clears viewportFits.
     * Example: for 800x480 and anchors 480x320 and 854x480 the first gives min(320,160)=160 and
     * the second min(-54,0)=-54, so 480x320 is chosen.
     */
    protected final void onViewportChanged(int width, int height) {
        boolean fittedBefore = viewportFits;
        GameLoop.screenWidth = width;
        GameLoop.screenHeight = height;
        if (anchorPoints == null) {
            anchorPoints = GameData.waveTables[45];
        }
        int fitIndex = -1;
        int fitDistance = Integer.MAX_VALUE;
        int nearestIndex = -1;
        int nearestDistance = Integer.MAX_VALUE;
        for (int index = 0; index < anchorPoints.length; index++) {
            int[] point = anchorPoints[index];
            int distance = (int) Trig.min(width - point[0], height - point[1]);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestIndex = index;
            }
            if (distance >= 0 && distance < fitDistance) {
                fitDistance = distance;
                fitIndex = index;
            }
        }
        // If no anchor fits inside the viewport, the one with the largest overhang, which has the
        // smallest distance, is used instead.
        if (fitIndex == -1) {
            anchorPoint = anchorPoints[nearestIndex];
        } else {
            anchorPoint = anchorPoints[fitIndex];
        }
        viewportFits = width >= anchorPoint[0] && height >= anchorPoint[1];
        baseWidth = anchorPoint[0];
        baseHeight = anchorPoint[1];
        // An oversized anchor gets no centring offset, and the viewport state is recomputed from
        // the chosen anchor.
        if (!viewportFits) {
            CupidGameScreen.offsetX = 0;
            CupidGameScreen.offsetY = 0;
        }
        // The subclass is paused or resumed only when the fit state changes, not on every resize.
        if (fittedBefore != viewportFits) {
            if (viewportFits) {
                onResume();
            } else {
                onPause();
            }
        }
        // Scale factors are fixed-point values where 2880 stands for 1.0.
        CupidGameScreen.scaleX = GameLoop.screenWidth * 2880 / baseWidth;
        CupidGameScreen.scaleY = GameLoop.screenHeight * 2880 / baseHeight;
        // When the axis scales differ, both take the smaller one so the base image keeps its
        // aspect ratio. Example: 1280x720 on base 800x480 gives scaleX 4608 and scaleY 4320, so
        // both become 4320.
        if (Math.abs(2880 - CupidGameScreen.scaleX * 2880 / CupidGameScreen.scaleY) > 0) {
            if (CupidGameScreen.scaleX <= CupidGameScreen.scaleY) {
                CupidGameScreen.scaleY = CupidGameScreen.scaleX * 2880 / 2880;
            } else {
                CupidGameScreen.scaleX = CupidGameScreen.scaleY * 2880 / 2880;
            }
        }
        CupidGameScreen.viewWidth = Scale.roundToTile(baseWidth * CupidGameScreen.scaleX);
        CupidGameScreen.viewHeight = Scale.roundToTile(baseHeight * CupidGameScreen.scaleY);
        // Continuing the example: scaledWidth is 1280*2880/4320 = 853 and scaledHeight is 480, so
        // offsetX = (853-800)/2 = 26 and offsetY = (480-480+1)/2 = 0.
        scaledWidth = GameLoop.screenWidth * 2880 / CupidGameScreen.scaleX;
        GameLoop.scaledHeight = GameLoop.screenHeight * 2880 / CupidGameScreen.scaleY;
        CupidGameScreen.offsetX = (scaledWidth - baseWidth) / 2;
        CupidGameScreen.offsetY = (GameLoop.scaledHeight - baseHeight + 1) / 2;
        Scale.recomputeScale();
        ResourceManager.refresh();
        onViewportReady();
        GameSettings.setScore(scaledWidth);
        GameSettings.setCoins(GameLoop.scaledHeight);
        try {
            GameSettings.save();
        } catch (IOException e) {}
        canvas.startGame();
        canvas.setViewPort(0, 0, baseWidth, baseHeight);
        canvas.onStop();
    }

    public final void onPointerReleased(int x, int y, int pointer) {
        lastX = x;
        lastY = y;
        pendingEvent = 2;
        // pendingEvent 2 makes the next tickScreen pass released=true; the layout controller gets
        // slot type 4.
        LayoutController.getInstance().setSlot(x, y, 4, pointer);
    }

    /**
     * Returns false without ticking while scaled elapsed time is below frameInterval.
     * lastUpdateTime only moves once a frame runs, so the short gap is measured again on the next
     * call instead of being lost.
     */
    protected boolean updateFrame() {
        long now = System.currentTimeMillis();
        // Real time is multiplied by getLives()/5, so 5 runs at real speed and 10 at double speed.
        // Example: 30 ms real with a value of 10 plus 4 ms leftover gives 64 ms.
        long elapsed = (now - lastUpdateTime) * GameSettings.getLives() / 5L + leftoverTime;
        boolean forceStep = false;
        if (elapsed >= frameInterval) {
            leftoverTime = 0;
            // A focused or paused screen discards the time, but a step is still forced so update
            // runs.
            if (tickScreen(elapsed)) {
                elapsed = 0L;
                forceStep = true;
            }
            if (elapsed != 0L) {
                sampleCount++;
            }
            totalTime = (int) (totalTime + elapsed);
            if (elapsed > maxTime) {
                maxTime = (int) elapsed;
            }
            // A spike above four times the running average is replaced by that average.
            if (elapsed > averageTime * 4) {
                elapsed = averageTime;
            }
            // After eleven non-zero samples the average becomes the total minus the largest
            // sample, divided by ten. Example: total 250 and max 40 give 21.
            if (sampleCount > 10) {
                averageTime = (totalTime - maxTime) / (sampleCount - 1);
                totalTime = 0;
                sampleCount = 0;
                maxTime = 0;
            }
            long step;
            if (elapsed < 100L) {
                step = elapsed;
            } else {
                step = 100L;
            }
            long nextEvent = EventScheduler.getInstance().nextEventTime();
            // When a scheduled event is due within this step, the step is shortened to land
            // exactly on it and is forced even if it is short.
            if (step >= nextEvent) {
                forceStep = true;
                step = nextEvent;
            }
            long remaining = elapsed - step;
            long sliceStart = System.currentTimeMillis();
            lastUpdateTime = now;
            // Advance in steps of at most 100 ms, always running at least two ticks in total.
            while (step > 0L || tickCount < 2 || forceStep) {
                // The first two ticks run with a zero step, so update runs twice before any game
                // time passes.
                if (tickCount < 2) {
                    step = 0L;
                } else if (step < frameInterval && !forceStep) {
                    leftoverTime = (int) step;
                    break;
                }
                tickCount++;
                elapsedTotal += (int) step;
                int size = subscribers.size();
                // Every subscriber is advanced by the same step before the subclass update runs.
                for (int index = 0; index < size; index++) {
                    ((Timed) subscribers.elementAt(index)).updateScreen(step);
                }
                if (SpriteManager.getInstance().dirty) {
                    SpriteManager.getInstance().dirty = false;
                    SpriteManager.getInstance();
                }
                update();
                // The remaining time is also dropped when the screen becomes focused or the loop
                // is paused mid-frame.
                if (tickScreen(remaining)) {
                    remaining = 0L;
                }
                if (remaining < 100L) {
                    step = remaining;
                } else {
                    step = 100L;
                }
                long nextEventTime = EventScheduler.getInstance().nextEventTime();
                if (step >= nextEventTime) {
                    forceStep = true;
                    step = nextEventTime;
                } else {
                    forceStep = false;
                }
                remaining -= step;
                clearPending();
                pendingEvent = -1;
                // Sleeping 1 ms after every 150 ms of stepping gives other threads a turn during
                // long catch-up frames.
                if (System.currentTimeMillis() - sliceStart > 150L) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {}
                    sliceStart = System.currentTimeMillis();
                }
            }
            if (this.needsRepaint) {
                canvas.onStop();
            }
            // The subclass paints only after the two start-up ticks; the current screen is painted
            // over it.
            if (tickCount >= 2) {
                paint(graphics);
            }
            if (currentScreen != null) {
                currentScreen.paint(graphics);
            }
            return true;
        }
        return false;
    }

    protected abstract void update();

    public final void onPointerDragged(int x, int y, int pointer) {
        lastX = x;
        lastY = y;
        pendingEvent = 1;
        // Drags that the current screen takes only refresh lastInputTime; all others go to the
        // layout controller with slot type 2.
        if (isPointerHit(x, y, false)) {
            lastInputTime = System.currentTimeMillis();
        } else {
            LayoutController.getInstance().setSlot(x, y, 2, pointer);
        }
    }

    public final void start() {
        // Does nothing while a loop thread exists; run clears the field on exit, so the game can
        // be started again.
        if (loopThread == null) {
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    protected abstract void onViewportReady();

    public abstract void onResume();

    public abstract void onPause();

    protected abstract void onStart();

    public final int getScore() {
        return Scale.roundToTile(score);
    }

    public final void requestStop() {
        // The loop checks this flag once per pass, so stopping waits for the current frame or for
        // a pause wait of up to 500 ms.
        stopRequested = true;
    }

    public final Component getScreen() {
        return currentScreen;
    }

    public final void resetInput() {
        eventFlags = 0;
        pendingFlags = 0;
        pendingAction = -1;
        pendingEvent = -1;
    }

    public final int getPendingFlags() {
        // Combines both flag sets; clearPending empties only pendingFlags.
        return eventFlags | pendingFlags;
    }

    public final void popScreen() {
        // Popping an empty stack does nothing; otherwise the new top becomes current, or null when
        // none is left, and key repeat is reset.
        if (!screenStack.empty()) {
            screenStack.pop();
            if (screenStack.size() > 0) {
                currentScreen = (Component) screenStack.peek();
            } else {
                currentScreen = null;
            }
            if (KeyRepeater.getInstance() != null) {
                KeyRepeater.getInstance().reset();
            }
        }
    }

    public final void clearScreens() {
        screenStack.removeAllElements();
        currentScreen = null;
        resetInput();
    }

    @Override
    public final void run() {
        stopRequested = false;
        lastUpdateTime = System.currentTimeMillis();
        long lastLoopTime = System.currentTimeMillis();
        long idleTime = 1000L;
        // The renderer must be ready before onViewportChanged reads the canvas size and before
        // anything is drawn.
        waitForCanvas();
        onViewportChanged(canvas.getWidth(), canvas.getHeight());
        canvas.onStop();
        canvas.showFrame();
        onStart();
        // The bridge state is set only after the subclass onStart has run.
        GameBridge.setState(1);
        while (!stopRequested) {
            idleTime += System.currentTimeMillis() - lastLoopTime;
            lastLoopTime = System.currentTimeMillis();
            canvas.attachSurface();
            if (paused) {
                // While paused with a viewport that does not fit, the message frame is redrawn on
                // every wait of up to 500 ms.
                if (!viewportFits && canvas.isRendererReady()) {
                    drawOffscreen();
                }
                synchronized (pauseLock) {
                    try {
                        pauseLock.wait(500L);
                    } catch (InterruptedException e) {}
                    continue;
                }
            }
            if (canvas.isRendererReady()) {
                idleTime = tickFrame(idleTime);
            }
        }
        // After a stop, persistent variables are saved and the host is told the game thread has
        // ended.
        GameData.savePersistentVariables();
        SolonGame.instance.onGameThreadEnded();
        loopThread = null;
    }
}
