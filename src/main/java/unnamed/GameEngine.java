package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas-based game engine: game loop, key queue, layer stack, resource packs,
 * record store saving, sound playback and 16.16 fixed-point math.
 *
 * Layers form a doubly linked stack; key events reach the top layer first.
 */

public class GameEngine extends Canvas implements Runnable, PlayerListener {

    public static GameEngine instance;

    private final Display display;
    public  final GameHost host;          // receives error codes and shutdown requests

    public  DrawSurface buffer;           // draw surface wrapping the canvas graphics
    public static Object lock = new Object();

    private boolean paused;
    private boolean yieldAfterFrame;     
    private boolean initialized;      

    public  boolean exitRequested;  

    private int[] keyQueue;
    private int   keyQueueHead;
    private int   keyQueueCount;          // # unconsumed events

    private static int   startTime;      
    private static int[] infoBuffer = new int[12];

    public  boolean soundEnabled;
    private boolean hideRequested;
    private boolean showRequested;

    private Container   softKeyBar;
    private boolean     softKeysHidden;  

    private Graphics    canvasGraphics;  

    public int  fadeLevel;                

    private Rect        progressRect;
    private MessageBox  messageBox;

    public static int colorWhite      = 0xFFFFFF;
    public static int colorBlack      = 0;
    public static int colorBackground = 0;
    public static int colorGray       = 0x808080;
    public static int colorRed        = 0xFF0000;
    public static int colorDarkRed    = 0x3F0000;
    public static int colorYellow     = 0xFFFF00;
    public static int colorShadow     = 0;
    public static int colorTextLight  = -1;
    public static int colorTextDark   = -1;
    public static int colorBorder     = -1;
    public static int colorHighlight  = -1;
    public static int colorSelected   = -1;

    private static byte[] stringTable;

    private Container cursorLayer;        // for iteration
    public  Container topLayer;           // top of layer stack
    public  Container bottomLayer;        // bottom = drawn first

    // Repaint deferral — set inside synchronized game logic; repaint() is issued by the game loop
    private boolean repaintPending;

    // Pre-allocated scratch rects — reused by render methods to avoid garbage
    private Rect clipRect;
    private Rect layerClip;
    private Rect dirtyRect;
    private Rect layerRect;

    private Random random;

    public  int mtIndex;
    public  int[] mtMagic;
    public  int[] mtState;

    private static Hashtable nodeCache  = new Hashtable();
    private static Hashtable imageCache = new Hashtable();
    private static Hashtable frameCache = new Hashtable();

    public static byte[] fileBuffer  = new byte[33200];
    private static int    loadedPack = -1;
    private static int    lastReadSize = 0;

    // Cache flush bitmask constants
    public static int noneId       = -1;
    public static int FLUSH_IMAGES = 1;
    public static int FLUSH_FRAMES = 2;
    public static int FLUSH_NODES  = 4;

    // ── Music / sound ──────────────────────────────────────
    private static final byte[] paletteBuffer = new byte[1024];  // shared scratch for palette data
    private byte[][]  soundData;
    public  int       playerState;        // 0=stopped  1=playing
    public  int       currentSound;
    private String[]  soundTypes;
    private int       loopsRemaining;
    private int       savedSound;
    private int       savedLoopCount;
    private Player    player;

    /**
     * Sets up every scratch object, the sound tables and both random generators, then loads the
     * string table from packName. A load failure is swallowed, so readString will fail later if no
     * table was ever loaded.
     */
    public GameEngine(GameHost host, Display display, String packName) {
        setFullScreenMode(true);
        progressRect       = new Rect();
        repaintPending     = false;
        clipRect           = new Rect();
        layerClip          = new Rect();
        dirtyRect          = new Rect();
        layerRect          = new Rect();
        random             = new Random();
        mtMagic            = new int[2];
        mtState            = new int[624];
        soundData          = new byte[128][];
        playerState        = 0;
        currentSound       = -1;
        soundTypes         = new String[128];
        loopsRemaining     = 0;
        savedSound         = -1;
        savedLoopCount     = 0;
        // Static methods such as loadRecord, saveRecord and loadPack reach the engine through this
        // field, so only one engine should exist at a time.
        instance = this;
        this.canvasGraphics = null;
        this.messageBox     = null;
        this.display        = display;
        this.host           = host;      
        this.initialized    = false;
        this.exitRequested  = false;
        this.keyQueue       = new int[32];
        this.keyQueueHead   = 0;
        this.keyQueueCount  = 0;
        this.softKeysHidden = false;
        this.paused         = false;
        this.fadeLevel      = 100;
        this.yieldAfterFrame= false;

        // resetTwister must run before seedTwister because it fills mtMagic, the table nextRandom
        // uses to mix state words.
        resetTwister();
        soundEnabled   = true;
        startTime      = nowMillis();
        seedTwister(startTime);
        setSeed(startTime);
        try {
            // This compares references, not contents, so only the literal "" skips loading.
            if (packName != "") {
                loadPack(packName);
            }
        } catch (IOException ioe) {
        }
    }

    public void hideNotify() {
        requestPause();
    }

    public void showNotify() {
        requestResume();
    }

    public final void requestPause() {
        hideRequested = true;
    }

    /**
     * Runs on the game-loop thread under lock. It saves the music state before the layers hear key
     * 3, so a layer that reacts to losing focus sees sound already stopped.
     */
    public final void pause() throws IOException {
        hideRequested = false;
        if (!paused) {
            paused = true;
            saveMusic();
            // Send key-3 event to all Containers as they lose focus
            for (Container layer = bottomLayer; layer != null; layer = nextOf(layer)) {
                layer.handleKey(3);
            }
        }
    }

    public final void requestResume() {
        showRequested = true;
    }

    /**
     * Mirror of pause(). The full-screen invalidation uses repaintLayerQuietly so layers are not
     * also sent key 2 while they are being sent key 4.
     */
    private void resume() throws IOException {
        showRequested = false;
        if (paused) {
            paused = false;
            if (topLayer != null) {
                repaintLayerQuietly(null, null);  //Request full-screen repaint
            }
            restoreMusic();
            // Send key-4 event to all Containers as they regain focus
            for (Container layer = bottomLayer; layer != null; layer = nextOf(layer)) {
                layer.handleKey(4);
            }
        }
    }

    /**
     * Blocks the calling thread for the whole timeout after the alert is shown.
     */
    public final void showAlert(AlertType type, String title, String text, int timeout) {
        Alert a = new Alert(title);
        a.setTimeout(timeout);
        a.setString(text);
        a.setType(type);
        this.display.setCurrent(a);
        sleep(timeout);
    }

    // ── display layout ─────────────────────────────────────────────────────────

    public final int screenWidth() {
        return getWidth();
    }

    public final int usableHeight() {
        if (this.softKeyBar != null && !this.softKeysHidden) {
            return getHeight() - this.softKeyBar.getHeight();
        }
        return getHeight();
    }

    /**
     * Truncated to int, so absolute values wrap. Only differences such as elapsedMillis are
     * meaningful.
     */
    public static final int nowMillis() {
        return (int) System.currentTimeMillis();
    }

    public static final int elapsedMillis() {
        return nowMillis() - startTime;
    }

    /**
     * Factory hook used by loadLayer. The base engine knows no layer types and returns null, which
     * makes loadLayer return null.
     */
    public Widget createLayer(int command) {
        return null;
    }

    public void onEvent(int type) throws IOException {}

    public void onInit() throws IOException {}

    public void onRefresh() throws IOException {}

    public final void refresh() throws IOException {
        synchronized (lock) {
            this.onRefresh();
        }
    }

    public final void startLoop() {
        new Thread(this).start();
    }

    public final void requestExit() {
        exitRequested = true;
    }

    /**
     * The game thread. onInit runs once. After that, each pass handles pause and resume, sends the
     * frame event, drains the key queue and ticks every layer, all under lock.
     */
    public void run() {
        // One-time initialization
        if (!initialized) {
            try {
                onInit();
            } catch (Throwable t) {
                host.errorCode = 1;
                host.shutdown();
            }
            // Set even when onInit failed. The host has already been told to shut down, and the
            // loop still runs until exitRequested is set.
            initialized = true;
        }

        // Main game loop
        while (true) {
            if (exitRequested)  break;

            // Sleep briefly while paused and no pause/resume is pending
            if ((!showRequested && !hideRequested) && paused) {
                sleep(5);
                continue;
            }
            // A canvas that stopped being shown without a hideNotify call is paused here as well.
            if (!paused && !isShown())
                requestPause();

            synchronized (lock) {
                try {
                    if (hideRequested) {
                        pause();
                        // In a synchronized block, continue still releases lock. The paused frame
                        // skips the frame event, input and ticks.
                        continue;
                    } else if (showRequested) {
                        resume();
                    }

                    // Frame callback
                    onEvent(2);

                    // Process buffered input
                    processKeys();

                    // Tick all layers (bottom → top)
                    int now = elapsedMillis();
                    // A layer that removes itself in onFocus keeps its links while the cursor is
                    // on it, so the loop skips no layer.
                    for (Container layer = beginBottomUp(); layer != null; layer = nextLayer()) {
                        layer.onFocus(now);
                    }
                    resetIteration();

                } catch (OutOfMemoryError oom) {
                    host.errorCode = 2;
                    host.shutdown();
                } catch (IllegalArgumentException iae) {
                    host.errorCode = 3;
                    host.shutdown();
                } catch (NullPointerException npe) {
                    host.errorCode = 4;
                    host.shutdown();
                } catch (Throwable t) {
                    host.errorCode = 1;
                    host.shutdown();
                }
            }

            // Fire deferred repaint outside the lock so paint() can acquire it
            if (repaintPending) {
                repaintPending = false;
                repaint();
            }

            if (this.yieldAfterFrame){
                // Throttle: sleep 10 ms after each frame when enabled
                sleep(10);
            }
            // Gives the UI thread a chance to run paint between frames.
            Thread.yield();
        }

        // Reached only after exitRequested breaks the loop.
        this.host.shutdown(); // Exit loop
    }

    // ── key queue ─────────────────────────────────────────

    public final void queueKey(int key) {
        // Locking on the array serialises the UI thread (key callbacks) against the game thread
        // (dequeueKey).
        synchronized (keyQueue) {
            if (keyQueueCount < 32) {
                int slot = keyQueueHead + keyQueueCount;
                if (slot >= 32) slot -= 32;
                keyQueue[slot] = key;
                keyQueueCount++;
            }
        }
    }

    public final void clearKeyQueue() {
        synchronized (keyQueue) {
            keyQueueHead = 0;
            keyQueueCount = 0;
        }
    }

    /**
     * Returns 0 when the queue is empty. mapKey never queues 0, so 0 can safely mean "no key".
     */
    private int dequeueKey() {
        synchronized (keyQueue) {
            int key = 0;
            if (keyQueueCount > 0) {
                key = keyQueue[keyQueueHead];
                keyQueueCount--;
                if (++keyQueueHead == 32) keyQueueHead = 0;
            }
            return key;
        }
    }
    
    private void processKeys() throws IOException {
        int key;
        // Drains every key queued so far, so several presses arriving in one frame are all
        // dispatched within that frame.
        while ((key = dequeueKey()) != 0) {  // 0 means no key queued
            dispatchKey(key);
        }
    }

    public void keyPressed(int keyCode) {
        // Input that arrives while paused is discarded rather than queued.
        if (paused) return;
        int packed = mapKey(keyCode);
        if (packed != 0) queueKey(packed);
    }

    public void keyReleased(int keyCode) {
        if (paused) return;
        int packed = mapKey(keyCode);
        // Bit 30 marks a release. dispatchKey clears it again before handing the key to layers.
        if (packed != 0) queueKey(packed | 0x40000000);  // key-up flag
    }

    /**
     * Packs a key into one int: the low 15 bits hold a key bit (0x0001 for key 0 up to 0x2000 for
     * the soft keys) and the high bits hold a direction or action bit. Example: KEY_NUM2 gives
     * 0x00020004, which is key bit 0x0004 plus the UP action 0x00020000. Unmapped keys give 0.
     */
    private final int mapKey(int keyCode) {
        int packed = 0;

        // Game action mappings
        try {
            switch (getGameAction(keyCode)) {
                case Canvas.UP:     packed = 0x00020000; break;
                case Canvas.DOWN:   packed = 0x00040000; break;
                case Canvas.LEFT:   packed = 0x00008000; break;
                case Canvas.RIGHT:  packed = 0x00010000; break;
                case Canvas.FIRE:   packed = 0x00080000; break;
                default: break;
            }
        } catch (IllegalArgumentException iae) {
            // invalid key code
        }

        // Fixed key code mappings (override game actions)
        switch (keyCode) {
            case Canvas.KEY_NUM0:  packed = 0x04000001; break;
            case Canvas.KEY_NUM1:  packed = 0x00100002; break;
            case Canvas.KEY_NUM2:  packed = 0x00020004; break;
            case Canvas.KEY_NUM3:  packed = 0x00200008; break;
            case Canvas.KEY_NUM4:  packed = 0x00008010; break;
            case Canvas.KEY_NUM5:  packed = 0x00080020; break;
            case Canvas.KEY_NUM6:  packed = 0x00010040; break;
            case Canvas.KEY_NUM7:  packed = 0x00400080; break;
            case Canvas.KEY_NUM8:  packed = 0x00040100; break;
            case Canvas.KEY_NUM9:  packed = 0x00800200; break;
            case Canvas.KEY_STAR:  packed = 0x01000400; break;
            case Canvas.KEY_POUND: packed = 0x02000800; break;
            case -6:               packed = 0x08001000; break; // soft key
            case -7:               packed = 0x10002000; break; // soft key
            // -7 and -8 both produce the same packed value, so layers cannot tell them apart.
            case -8:               packed = 0x10002000; break; // same as -7
            default: break;
        }

        // A plain fire action is reported with the 0x08000000 bit instead
        if (packed == 0x00080000) {
            packed = 0x08000000;
        }

        return packed;
    }

    /*
     * Dispatch a single queued key event through the layers, top to bottom,
     * until one of them consumes it.
     */
    private boolean dispatchKey(int packed) throws IOException {
        // During a screen transition (fade < 100), suppress all input
        if (fadeLevel < 100){
            return false;
        }
        boolean done = false;
        int release  = (packed & 0x40000000) != 0 ? 1 : 0;  // KEY_UP flag
        int key      = packed & 0xBFFFFFFF;                   // mask off the key-up flag
        // Iterate top-to-bottom: top layer gets first chance to consume
        for (Container layer = beginTopDown(); layer != null; layer = prevLayer()) {
            if (release != 0) {
                done = layer.handleEventUp(key & 0x7FFF, key & 0xFFFF8000);
            } else {
                done = layer.handleEvent(key & 0x7FFF, key & 0xFFFF8000);
            }
            if (done) {
                break;
            }
        }
        resetIteration();
        // Event 0 reports a release and event 1 a press. It is sent after dispatch whether or not
        // any layer consumed the key.
        onEvent(release != 0 ? 0 : 1);
        return done;
    }

    /**
     * Only the bottom layer is resized, to the width and the height left above the soft-key bar.
     * Every layer is then invalidated. This runs on the UI thread, so it holds lock as paint does.
     */
    public void sizeChanged(int newWidth, int newHeight) {
        synchronized (lock) {
            if (bottomLayer != null) {
                bottomLayer.setSize(getWidth(), usableHeight());
            }
            if (topLayer != null) {
                repaintLayerQuietly(null, null);
            }
        }
    }

    /**
     * Runs on the UI thread. Holding lock keeps game logic from changing layers while they are
     * drawn.
     */
    public void paint(Graphics g) {
        synchronized (lock) {
            // Re-create draw surface when graphics context or screen height changes
            if (canvasGraphics != g || getHeight() != buffer.height) {
                canvasGraphics = g;
                buffer = new DrawSurface(g, getWidth(), getHeight());
            }

            buffer.setClip(null);

            // During a transition only the progress screen is drawn, and layer dirty regions stay
            // pending until fadeLevel returns to 100.
            if (fadeLevel < 100) {
                // During screen transition: draw HUD instead of game content
                drawHud(buffer);
            } else {
                // Layers are clipped to the area above the soft-key bar.
                buffer.clipTo(0, 0, getWidth(), usableHeight());
                drawLayers(buffer);
                if (softKeyBar != null) {
                    // The surface origin is saved and restored around drawing the bar, which is
                    // drawn in screen coordinates.
                    int savedX = buffer.originX;
                    int savedY = buffer.originY;
                    buffer.save();
                    buffer.translate(0, 0);
                    // The bar is repositioned on every paint, so it follows height changes.
                    softKeyBar.setPosition(0, getHeight() - softKeyBar.getHeight());
                    buffer.clipTo(0, getHeight() - softKeyBar.getHeight(),
                                 getWidth(), softKeyBar.getHeight());
                    softKeyBar.draw(buffer);
                    buffer.translate(savedX, savedY);
                    buffer.restore();
                }
            }

            buffer.flush(); // Flush drawing to the screen
        }
    }

    // Show a text message centred below the progress bar; created on first use
    public final void showMessage(String text) {
        try {
            if (messageBox == null) {
                int[] info = getInfoBuffer();
                info[0] = colorWhite;
                info[1] = colorBlack;
                info[2] = 0;
                info[3] = 1;
                info[4] = -1;
                info[5] = colorShadow;
                info[6] = colorTextLight;
                info[7] = colorTextDark;
                info[8] = colorBorder;
                info[9] = colorHighlight;
                info[10] = colorSelected;
                info[11] = 1;
                messageBox = new MessageBox(this, info);
                messageBox.init();
            }
            messageBox.setText(text, true);
            // Centres the box horizontally: >> binds looser than -, so the whole difference is
            // halved. The top edge sits 12 px below the vertical middle, under the progress bar.
            messageBox.setPosition(screenWidth() - messageBox.getWidth() >> 1, (usableHeight() >> 1) + 12);
        } catch (Exception e) {
            // message display is optional
        }
    }
    
    /**
     * Reaching 100 drops the message box, so the next transition builds a new one. Every call
     * schedules a repaint.
     */
    public final void setFadeLevel(int level){
        this.fadeLevel = level;
        if (this.fadeLevel >= 100) {
            this.messageBox = null;
        }
        this.repaintPending = true;
    }

    // Draw the transition progress HUD: a progress bar on the background colour.
    // Shown when fadeLevel < 100.
    // The bar has a red-filled portion (= fadeLevel%) and a gray-filled portion.
    public void drawHud(DrawSurface g) {
        g.fillRect(null, colorBackground);
        if(messageBox !=  null){
            messageBox.draw(g);
        }
        // Progress bar: 102px wide, 12px tall, centered
        progressRect.set(screenWidth() - 102 >> 1, (usableHeight() - 12 >> 1) - 1, 102, 12);
        g.drawRect(progressRect, colorYellow);
        // Shrinks the rect to the inside of the outline. Only the height is reduced here, because
        // the width is set from fadeLevel below.
        progressRect.x++; progressRect.y++;
        progressRect.h -= 2;
        // Red section: width = fadeLevel (0–100), red fill + dark red border
        progressRect.w = fadeLevel;
        if (progressRect.w > 0) {
            g.fillRect(progressRect, colorRed);
            g.drawRect(progressRect, colorDarkRed);
        }
        // Gray section: remaining width (100 - fadeLevel), no border
        progressRect.x += progressRect.w;
        progressRect.w = 100 - progressRect.w;
        if (progressRect.w > 0) {
            g.fillRect(progressRect, colorGray);
        }
    }

    // ── localisation ────────────────────────────────────────

    public static final String readString(int index) {
        int byteOffset = index << 1;
        int start = (stringTable[byteOffset + 0] << 8 & 0xFF00) | (stringTable[byteOffset + 1] & 0xFF);
        int end   = (stringTable[byteOffset + 2] << 8 & 0xFF00) | (stringTable[byteOffset + 3] & 0xFF);
        try {
            // Single-byte decoding, one char per byte. The default charset is the fallback when
            // ISO-8859-1 is not supported.
            return new String(stringTable, start, end - start, "ISO-8859-1");
        } catch (Exception e) {
            return new String(stringTable, start, end - start);
        }
    }

    // ── layer manager ────────────────────────────────────────

    public final synchronized void addLayer(Container layer) {
        Container oldTop;
        Container searchFrom; // Find insertion hint
        oldTop = searchFrom = topLayer;
        layer.next = null;
        layer.prev = null;
        if (searchFrom != null) {
            // Walk toward bottom until we find the insertion point (higher extra = nearer the top)
            while (searchFrom != null && searchFrom.extra > layer.extra) {
                searchFrom = GameEngine.prevOf(searchFrom);
            }
            if (searchFrom != null) {
                // Insert above searchFrom
                if (topLayer == searchFrom) {
                    topLayer = layer;
                    topLayer.prev = null;
                } else {
                    searchFrom.prev.next = layer;
                }
                layer.prev = searchFrom.prev;
                layer.next = searchFrom;
                searchFrom.prev = layer;
            } else {
                // No layer with lower-or-equal extra found — insert at bottom
                bottomLayer.next = layer;
                layer.prev = bottomLayer;
                bottomLayer = layer;
            }
        } else {
            topLayer = bottomLayer = layer;
        }
        // Mark the layer as shown and schedule a full repaint of it
        layer.shown = true;
        // A dirtyArea width of 0 means "nothing accumulated". It is cleared so the repaint below
        // starts a fresh dirty region.
        layer.dirtyArea.w = 0;
        layer.visibleArea.set(0, 0, layer.getWidth(), layer.getHeight());
        repaintLayer(layer, null);
        try {
            // Focus changes are sent as key 1 to the layer that lost the top position and key 0 to
            // the new top. Nothing is sent when the new layer went in below the top.
            if (oldTop != null && oldTop != topLayer) {
                oldTop.handleKey(1);
            }
            if (layer == topLayer) {
                layer.handleKey(0);
            }
        } catch (IOException ioe) {
        }
    }

    /**
     * The layer must be linked into this stack. Its screen area is captured first because
     * offsetRect needs the layer's visibleArea before unlinking.
     */
    public final void removeLayer(Container layer) {
        Container oldTop = topLayer;
        // Save the layer's screen area before unlinking (used to invalidate screen below)
        layer.offsetRect(dirtyRect, layer.visibleArea);
        layer.shown = false;
        // Unlink from doubly-linked list
        if (topLayer == layer) {
            topLayer = (Container) layer.next;
            if (topLayer != null) topLayer.prev = null;
        } else {
            layer.prev.next = layer.next;
        }
        if (bottomLayer == layer) {
            bottomLayer = (Container) layer.prev;
            if (bottomLayer != null) bottomLayer.next = null;
        } else {
            layer.next.prev = layer.prev;
        }
        // Disconnect layer itself, unless the iteration cursor is on it: its links then lead the
        // traversal on to the layer after it, and addLayer resets them.
        if (cursorLayer != layer) {
            layer.prev = null;
            layer.next = null;
        }
        // invalidate area
        repaintLayer(null, dirtyRect);
        // Notify a new top layer that it gained focus
        Container newTop = topLayer;
        if (newTop != null && newTop != oldTop) {
            try {
                newTop.handleKey(0); // focus gained
            } catch (IOException e) {
            }
        }
    }

    /**
     * Call this after changing the layer's position or size. The old visibleArea, still stored in
     * the layer, is compared with the new bounds, and both areas are repainted only when they differ.
     */
    public final void refreshLayer(Container layer) {
        layer.offsetRect(dirtyRect, layer.visibleArea); // new bounds were set before calling this
        // if bounds actually changed
        if (dirtyRect.x != layer.getX() || dirtyRect.y != layer.getY()
         || dirtyRect.w != layer.getWidth() || dirtyRect.h != layer.getHeight()) {
            // repaint the old area
            repaintLayer(null, dirtyRect);
            // Clip new bounds to screen and store the visible part as visibleArea
            clipRect.set(0, 0, screenWidth(), usableHeight());
            layerRect.set(layer.getX(), layer.getY(), layer.getWidth(), layer.getHeight());
            // Keeps only the on-screen part, so visibleArea never covers area outside the usable
            // screen.
            layerRect.intersects(clipRect);
            layer.unoffsetRect(layer.visibleArea, layerRect);
            // the new layer size/position
            repaintLayerQuietly(layer, null);
        }
    }

    /**
     * Turns a request into one screen-space dirty rect. That rect is then added, in each layer's
     * local coordinates, to every overlapping layer's dirtyArea. When notifyLayers is true,
     * overlapping layers are first sent key 2.
     */
    private void repaintRegion(Container source, Rect region, boolean notifyLayers) {
        // Case 1: source is a specific layer — limit the dirty region to its area
        if (source != null) {
            if (region != null) {
                // clip the repaint rect to this layer's visible area
                layerClip.set(region);
                // intersects clips layerClip in place and reports whether anything is left.
                if (!layerClip.intersects(source.visibleArea)) {
                    return; // Region is entirely outside this layer → nothing to repaint
                }
                source.offsetRect(dirtyRect, layerClip); // Shift clipped rect to screen coords
            } else {
                // Full-layer repaint: use the entire bounding box as the dirty region
                source.offsetRect(dirtyRect, source.visibleArea);
            }
        }
        // Case 2: no source but explicit region given — use as-is
        else if (region != null) {
            dirtyRect.set(region);
        } else {
            // Full-screen invalidation
            dirtyRect.set(0, 0, screenWidth(), usableHeight());
        }
        // Send key-2 (container refresh) to all layers that intersect the dirty area
        if (notifyLayers) {
            for (Container layer = bottomLayer; layer != null; layer = nextOf(layer)) {
                layer.unoffsetRect(layerClip, dirtyRect);   // dirtyRect in layer-local coords
                if (layerClip.intersects(layer.visibleArea)) {
                    try {
                        layer.handleKey(2);
                    } catch (IOException ioe) {
                    }
                }
            }
        }
        // Union the dirty rect into each Container's dirtyArea accumulator
        // so paint() knows which layers to re-draw and where to clip
        for (Container layer = bottomLayer; layer != null; layer = nextOf(layer)) {
            layer.unoffsetRect(layerClip, dirtyRect);   // layerClip = dirty rect in layer-local coords
            if (layerClip.intersects(layer.visibleArea)) {
                if (layer.dirtyArea.w == 0) {
                    layer.dirtyArea.set(layerClip);       // first dirty region for this layer
                } else {
                    layer.dirtyArea.union(layerClip);     // accumulate with previous dirty regions
                }
                layer.offsetRect(layerRect, layer.dirtyArea);
                dirtyRect.union(layerRect);
            }
        }
        // Schedule a repaint; the game loop issues it
        repaintPending = true;
    }

    // Draw all dirty layers from bottom to top, each clipped to its accumulated dirty region.
    private void drawLayers(DrawSurface g) {
        int savedX = g.originX, savedY = g.originY;
        g.save();
        g.translate(0, 0);
        for (Container layer = bottomLayer; layer != null; layer = nextOf(layer)) {
            if (layer.dirtyArea.w > 0) {           // only draw dirty layers
                layer.offsetRect(dirtyRect, layer.dirtyArea);      // compute screen-coordinate clip rect
                g.clipTo(dirtyRect);
                layer.dirtyArea.w = 0;             // clear dirty flag (consumed)
                layer.draw(g);
            }
        }
        g.translate(savedX, savedY);
        g.restore();
    }

    // ── traversal ────────────────────────────────────────

    public final void resetIteration() {
        cursorLayer = null;
    }

    public final Container beginTopDown() {
        cursorLayer = topLayer;
        return cursorLayer;
    }

    public final Container beginBottomUp() {
        cursorLayer = bottomLayer;
        return cursorLayer;  
    }

    public final Container nextLayer() {
        if (cursorLayer != null) {
            cursorLayer = GameEngine.nextOf(cursorLayer);
        }
        return cursorLayer;
    }

    public final Container prevLayer() {
        if (cursorLayer != null) {
            cursorLayer = GameEngine.prevOf(cursorLayer);
        }
        return cursorLayer;
    }

    /**
     * The list is stored top-down (next points toward the bottom), so going up the stack means
     * following prev.
     */
    public static Container nextOf(Container layer) {
        return (Container) layer.prev; // layer above = next in bottom-up order
    }

    public static Container prevOf(Container layer) {
        return (Container) layer.next; // layer below = next in top-down order
    }

    public final void repaintLayer(Container layer, Rect dirty) {
        repaintRegion(layer, dirty, true);
    }

    public final void repaintLayerQuietly(Container layer, Rect dirty) {
        repaintRegion(layer, dirty, false);
    }

    /**
     * Searches from the top, so with duplicate ids the uppermost layer is returned.
     */
    public final Container findLayerById(int id) {
        for (Container layer = topLayer; layer != null; layer = GameEngine.prevOf(layer)) {
            if (layer.widgetId == id) {
                return layer;
            }
        }
        return null;
    }

    // ── PRNG — Mersenne Twister MT19937 ────────────────────────────────────
    // Standard MT19937 state array of 624 ints; index wraps at 624.

    private void resetTwister() {
        mtIndex = 625;
        mtMagic[0] = 0;
        mtMagic[1] = 0x9908B0DF;
    }

    /**
     * Standard MT19937 initialisation with multiplier 1812433253 (0x6C078965). The int product
     * wraps the same way as the reference 32-bit arithmetic. seedTwister leaves mtIndex at 624, so
     * the first nextRandom regenerates the state.
     */
    public final void seedTwister(int seed) {
        mtState[0] = seed;
        mtIndex = 1;
        while (mtIndex < 624) {
            int s = mtState[mtIndex - 1];                           // prev
            mtState[mtIndex] = 0x6C078965 * (s ^ s >>> 30)  // hash prev
                             + mtIndex;                      // + index
            mtIndex++;
        }
    }

    // Output function: y = x ^ (x>>11); y ^= (y<<7)&0x9D2C5680; y ^= (y<<15)&0xEFC60000; y ^= y>>18
    public final int nextRandom() {
        if (mtIndex >= 624) {

            int i = 0;
            // 227 = 624 - 397. The first part pairs word i with word i + 397; the rest wrap around
            // to word i - 227.
            for (; i < 227; i++) {
                int y = (mtState[i] & 0x80000000) | (mtState[i + 1] & 0x7FFFFFFF);
                mtState[i] = mtState[i + 397] ^ y >>> 1 ^ mtMagic[y & 1];
            }
            for (; i < 623; i++) {
                int y = (mtState[i] & 0x80000000) | (mtState[i + 1] & 0x7FFFFFFF);
                mtState[i] = mtState[i - 227] ^ y >>> 1 ^ mtMagic[y & 1];
            }
            int y = (mtState[623] & 0x80000000) | (mtState[0] & 0x7FFFFFFF);
            mtState[623] = mtState[396] ^ y >>> 1 ^ mtMagic[y & 1];
            mtIndex = 0;
        }

        int z = mtState[mtIndex++];
        z ^= z >>> 11;
        z ^= z << 7 & 0x9D2C5680;
        z ^= z << 15 & 0xEFC60000;
        z ^= z >>> 18;
        return z;
    }

    // Returns a number from 0 up to max - 1: the twister output without its sign bit, modulo max
    public final int nextRandomBelow(int max) {
        return (this.nextRandom() & 0x7FFFFFFF) % max;
    }

    // Seeds the secondary java.util.Random generator
    public final void setSeed(int seed) {
        random.setSeed(seed);
    }


    // ── game state ─────────────────────────────────────

    // Load game save state; overridden by the game
    public void readState(DataInputStream in) throws IOException {}

    // Save game state; overridden by the game
    public void writeState(DataOutputStream out) throws IOException {}

    /**
     * Reads record 1 of the named store. When allowPrompt is true the record is handed to
     * readState; when false the method only checks that the record exists. Any failure, including
     * a missing store, returns false.
     */
    public static boolean loadRecord(String recordName, boolean allowPrompt) {
        boolean success = false;
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        RecordStore store = null;

        try {
            // Open the existing record store
            if ((store = RecordStore.openRecordStore(recordName, false)) != null) {
                byte[] recordData = store.getRecord(1);

                if (allowPrompt) {
                    // Create a stream to read
                    byteStream = new ByteArrayInputStream(recordData);
                    dataStream = new DataInputStream(byteStream);
                    instance.readState(dataStream);
                    success = true;
                } else {
                    // Just probe for existence
                    success = (recordData != null);
                }
            }
        } catch (Exception e) {
            return success;

        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                // ignore
            }
            closeQuietly(dataStream);
            closeQuietly(byteStream);

        }

        return success;
    }

    /**
     * Writes writeState's output as record 1. setRecord throws InvalidRecordIDException when
     * record 1 does not exist yet. In a new empty store, addRecord then creates it, and the first
     * record added gets id 1.
     */
    public static boolean saveRecord(String recordName, boolean createIfMissing) {
        boolean success = false;
        RecordStore store = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;

        try {
            // Open (or create) the named record store
            store = RecordStore.openRecordStore(recordName, createIfMissing);

            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);

            instance.writeState(dataStream);

            byte[] data = byteStream.toByteArray();

            try {
                // Attempt to overwrite record ID 1
                store.setRecord(1, data, 0, data.length);
                success = true;
            } catch (InvalidRecordIDException e) {
                store.addRecord(data, 0, data.length);
                success = true;
            }

        } catch (RecordStoreException e) {
            return success;
        } catch (IOException e) {
            return success;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
                // ignore
            }
            closeQuietly(dataStream);
            closeQuietly(byteStream);
        }

        return success;
    }
    public static int getLastReadSize() {
        return lastReadSize;
    }

    /**
     * Combine FLUSH_IMAGES, FLUSH_FRAMES and FLUSH_NODES as bits. The chosen tables are dropped
     * before the collector runs, so their entries can be reclaimed, and are then replaced with
     * empty tables so later lookups never see null.
     */
    public static final void flushCaches(int mask) {

        if ((mask & GameEngine.FLUSH_FRAMES) != 0) {
            frameCache = null;
        }
        if ((mask & GameEngine.FLUSH_NODES)  != 0){
            nodeCache  = null;
        }
        if ((mask & GameEngine.FLUSH_IMAGES) != 0) {
            imageCache = null;
        }
        System.gc();
        System.gc();
        if (frameCache == null) {
            frameCache = new Hashtable();
        }
        if (nodeCache  == null) {
            nodeCache  = new Hashtable();
        }
        if (imageCache == null) {
            imageCache = new Hashtable();
        }
    }

    public static FrameSet loadFrames(int packId, int resId) throws IOException {
        DataInputStream dis = null;
        System.gc();
        System.gc();
        try {
            dis = openEntry(packId, resId);
            return new FrameSet(dis);
        } finally {
            closeQuietly(dis);

        }
    }

    /**
     * Example key: pack 2, entry 5 gives (2 << 7) + 5 + 1 = 262. The key is unique only while
     * entry ids stay below 128. The + 1 keeps pack 0, entry 0 from giving 0.
     */
    public final FrameSet getFrames(int packId, int resId) throws IOException {
        // Cache key: (packId << 7) + resId + 1
        Integer key = new Integer((packId << 7) + resId + 1);
        FrameSet fs;
        if ((fs = (FrameSet) frameCache.get(key)) == null && (fs = loadFrames(packId, resId)) != null) {
            frameCache.put(key, fs);
        }
        return fs;
    }

    // Load a sprite — an image (optionally with a replaced palette) plus optional frame data
    public final AnimatedSprite loadSprite(int imgPkg, int imgId, int palettePack, int paletteId, int framesPack, int framesId) throws IOException {
        Image img;
        if (palettePack >= 0 && paletteId >= 0) {
            img = getCompositeImage(imgPkg, imgId, palettePack, paletteId);
        } else {
            img = getImage(imgPkg, imgId);
        }
        if (img == null) return null;
        FrameSet fs = null;
        if (framesPack >= 0) {
            fs = getFrames(framesPack, framesId);
        }
        return new AnimatedSprite(img, fs);
    }

    /**
     * Load a sprite whose palette data is given as raw bytes.
     */
    public final AnimatedSprite loadSpriteFromBytes(int packId, int imgId, byte[] paletteChunk, int framesPack, int framesId) throws IOException {
        Image img = createImageFromBytes(packId, imgId, paletteChunk);
        if (img == null) return null;
        FrameSet fs = null;
        if (framesPack >= 0) {
            fs = getFrames(framesPack, framesId);
        }
        return new AnimatedSprite(img, fs);
    }

    /**
     * Fetch an Image by resource ID, loading and caching it on first use.
     */
    // Key: packId << 7 + id + 1
    public static Image getImage(int packId, int imgId) throws IOException {
        Integer key = new Integer((packId << 7) + imgId + 1);
        Image img;
        if ((img = (Image) imageCache.get(key)) == null && (img = loadRawImage(packId, imgId)) != null) {
            imageCache.put(key, img);
        }
        return img;
    }

    /*
     * Load an image without caching.
     */
    public static Image loadImageUncached(int packId, int imgId) throws IOException {
        return loadRawImage(packId, imgId);
    }

    /*
     * Load an image whose PLTE chunk is replaced by another resource —
     * used for palette variants of the same picture. Cached.
     */
    public static Image getCompositeImage(int packId, int imgId, int palettePack, int paletteId) throws IOException {
        // Adds the palette entry above bit 16 to the plain image key, so each palette variant is
        // cached separately in the same table as plain images.
        Integer key = new Integer((palettePack << 23) + (paletteId << 16) + (packId << 7) + imgId + 1);
        Image img;
        if ((img = (Image) imageCache.get(key)) == null && (img = buildCompositeImage(packId, imgId, palettePack, paletteId)) != null) {
            imageCache.put(key, img);
        }
        return img;
    }

    /**
     * paletteChunk must hold a complete PNG chunk (length, type, data and CRC), because
     * assembleImage copies it unchanged in place of PLTE.
     */
    public static Image createImageFromBytes(int packId, int imgId, byte[] paletteChunk) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(paletteChunk);
        DataInputStream paletteStream = new DataInputStream(byteStream);
        int                resSize    = paletteChunk.length;
        DataInputStream baseStream = openEntry(packId, imgId);
        return assembleImage(baseStream, paletteStream, resSize);
    }

    /**
     * Reads exactly the entry size that openEntry recorded in lastReadSize. The result is used for
     * both PNG images and sound data.
     */
    public static byte[] readEntryBytes(int packId, int imgId) throws IOException {
        DataInputStream dis = null;
        System.gc();
        System.gc();
        byte[] bytes;
        try {
            dis = openEntry(packId, imgId);
            int size = getLastReadSize();
            bytes = new byte[size];
            dis.read(bytes);

        } finally {
            closeQuietly(dis);

        }
        return bytes;
    }

    /**
     * Pack layout: an int entry count, an int total size, then one int start offset per entry,
     * measured from the start of the file. Entry i ends where entry i + 1 starts, and the last
     * entry ends at the total size. Example: with 3 entries the header is 8 + 4 * 3 = 20 bytes, so
     * entry 0 normally starts at 20.
     */
    public static DataInputStream openEntry(int packId, int entryId) throws IOException {
        System.gc();
        System.gc();
        InputStream raw = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream in = null;
        try {
            // Load the pack into fileBuffer if it isn't already loaded
            if (packId != loadedPack) {
                // fileBuffer no longer holds the old pack once reading starts, even if it fails.
                loadedPack = -1;
                String fileName = readString(packId);
                try {
                    raw = fileName.getClass().getResourceAsStream(fileName);
                    int chunk;
                    int position = 0;
                    while ((chunk = raw.read(fileBuffer, position, fileBuffer.length - position)) != -1) {
                        // read returns 0 only once the buffer is full, so a pack larger than 33200
                        // bytes is rejected here.
                        if(chunk == 0){
                            throw new IOException("File read exceeding buffer size");
                        }
                        position += chunk;
                    }
                } finally {
                    closeQuietly(raw);
                }
                loadedPack = packId;
            }
            byteStream = new ByteArrayInputStream(fileBuffer);
            in = new DataInputStream(byteStream);
            int numEntries = in.readInt();
            if(entryId >= numEntries){
                throw new IOException("PackRat: Index > NumFiles");
            }
            int totalSize  = in.readInt();      // total pack size, end of the last entry
            int offset     = 0;
            int nextOffset = 0;
            for (int i = 0; i < numEntries; i++) {
                int entryOffset = in.readInt();
                if(i == entryId){
                    offset = entryOffset;
                }
                else if (i == entryId + 1){
                    nextOffset = entryOffset; // next entry's offset — gives us this entry's end
                }
            }
            // A next offset of 0 means entryId is the last entry, so its end is the total size.
            if (nextOffset == 0) {
                nextOffset = totalSize;
            }
            lastReadSize = nextOffset - offset;
            int headerSize = 8 + 4*numEntries;
            int padding = offset - headerSize;
            // The stream is already past the header, so skipping offset - headerSize bytes lands
            // on the entry's first byte.
            if(padding > 0){
                in.skipBytes(padding); // skip to the start of the entry
            }
        } finally {
            // Closing a ByteArrayInputStream leaves it readable, so the returned stream is still
            // valid.
            closeQuietly(byteStream);
        }
        return in;
    }

    /*
     * Raw image load from a pack entry.
     */
    private static final Image loadRawImage(int packId, int imgId) throws IOException {
        byte[] data = readEntryBytes(packId, imgId);
        return Image.createImage(data, 0, data.length);
    }

    /*
     * Builds an image from a base PNG, replacing its PLTE chunk with the
     * bytes of another pack entry.
     */
    private static final Image buildCompositeImage(int packId, int imgId, int palettePack, int paletteId) throws IOException {
        System.gc();
        System.gc();
        DataInputStream baseStream = null;
        DataInputStream paletteStream = null;
        ByteArrayInputStream byteStream = null;
        try {
            // Load the replacement palette chunk into paletteBuffer
            paletteStream = openEntry(palettePack, paletteId);
            int paletteLength = getLastReadSize();
            paletteStream.read(paletteBuffer, 0, paletteLength);
            closeQuietly(paletteStream);   // close before reassigning
            paletteStream = null;
            byteStream = new ByteArrayInputStream(paletteBuffer);
            paletteStream = new DataInputStream(byteStream);
            baseStream = openEntry(packId, imgId);
            return assembleImage(baseStream, paletteStream, paletteLength);
        } finally {
            closeQuietly(byteStream);
            closeQuietly(baseStream);
            closeQuietly(paletteStream);
        }
    }
    /**
     * The first 33 bytes are copied as they are: the 8-byte PNG signature plus a 25-byte IHDR
     * chunk (4 length, 4 type, 13 data, 4 CRC). Then paletteLength replacement bytes follow, then
     * every later chunk except PLTE, up to and including IEND.
     */
    private static final Image assembleImage(DataInputStream baseStream, DataInputStream paletteStream, int paletteLength) throws IOException {
        ByteArrayOutputStream output = null;
        ByteArrayOutputStream chunkOutput = null;
        DataOutputStream chunkStream = null;
        try {
            output = new ByteArrayOutputStream();
            byte[] pngSig = new byte[33];                   // PNG signature + complete IHDR chunk
            baseStream.read(pngSig);
            output.write(pngSig);
            byte[] paletteBytes = new byte[paletteLength];           // replacement palette chunk
            paletteStream.read(paletteBytes);
            output.write(paletteBytes);
            int chunkType;
            do {
                // Read chunk length
                int chunkLen = baseStream.readInt();
                // Read chunk type (4 bytes)
                chunkType = baseStream.readInt();
                // Rebuild the full chunk block: len+type+data+crc
                chunkOutput = new ByteArrayOutputStream(chunkLen + 12);      // enough room
                chunkStream = new DataOutputStream(chunkOutput);
                chunkStream.writeInt(chunkLen);
                chunkStream.writeInt(chunkType);

                if (chunkLen > 0) {
                    byte[] chunkData = new byte[chunkLen];
                    baseStream.read(chunkData);
                    chunkOutput.write(chunkData);
                }
                int crcVal = baseStream.readInt();                // CRC copied unchanged
                chunkStream.writeInt(crcVal);
                // The original PLTE chunk is dropped; the replacement was written above
                if (chunkType != 0x504C5445) {              // 'PLTE' chunk type
                    output.write(chunkOutput.toByteArray()); // append every chunk except PLTE
                }
                closeQuietly(chunkStream);
                closeQuietly(chunkOutput);
                chunkStream = null;
                chunkOutput = null;
            } while (chunkType != 0x49454E44);              // until 'IEND'
            byte[] result = output.toByteArray();

            // Build the image from the accumulated PNG output
            return Image.createImage(result, 0, result.length);
        } finally {
            // close loop-internal resources
            closeQuietly(chunkStream);
            closeQuietly(chunkOutput);
            closeQuietly(output);
        }

    }
    public static final void closeQuietly(InputStream s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (Exception e) {
            // ignore — exceptions swallowed
        }
    }

    public static final void closeQuietly(OutputStream s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (Exception e) {
            // ignore — exceptions swallowed
        }
    }

    /**
     * The file starts with an int giving the table length including those 4 bytes, so 4 is
     * subtracted. Example: 0x00000104 means a 256-byte table follows. Any earlier table is
     * released first so both are never held at once.
     */
    public static void loadPack(String fileName) throws IOException {
        DataInputStream in = null; 
        InputStream raw = null; 
        if (stringTable != null) {
            stringTable = null;
            System.gc();
        }
        try {
            raw = instance.getClass().getResourceAsStream(fileName);
            in = new DataInputStream(raw);
            int tableSize = in.readInt() - 4;
            stringTable = new byte[tableSize];
            in.readFully(stringTable);
        } finally {
            GameEngine.closeQuietly(in);
            GameEngine.closeQuietly(raw);
        }
    }

    /**
     * The entry starts with a 16-bit layer type passed to createLayer. When the factory returns
     * null, the properties are not read and null is returned.
     */
    public final Container loadLayer(int packId, int layerId) throws IOException {
        DataInputStream in = null;
        Container layer;
        try {
            in = openEntry(packId, layerId);
            int type = in.readShort();
            if ((layer = (Container) createLayer(type)) != null) {
                layer.readProperties(in);
            }
        } finally {
            closeQuietly(in);
        }
        return layer;
    }

    /**
     * The node entry id sits at bit 32 and the node pack at bit 39 of a long, above the bits used
     * for the palette and image. paletteId == -1 selects the plain image.
     */
    public final SpriteNode loadCachedNode(int imgPkg, int imgId, int palettePack, int paletteId, int nodePkg, int nodeId) throws IOException {
        // Cache key combines node entry, palette entry and image entry
        Long key = new Long(((long) nodePkg << 39) + ((long) nodeId << 32) + (palettePack << 23) + (paletteId << 16) + (imgPkg << 7) + imgId + 1);
        SpriteNode node;
        if ((node = (SpriteNode) nodeCache.get(key)) == null) {
            Image img;
            if (paletteId != -1) {
                img = getCompositeImage(imgPkg, imgId, palettePack, paletteId);
            } else {
                img = getImage(imgPkg, imgId);
            }
            if (img != null) {
                node = new SpriteNode(img);
                DataInputStream in = openEntry(nodePkg, nodeId);
                try {
                    node.readChildren(in);
                } finally {
                    closeQuietly(in);
                }
            }
            if (node != null) {
                nodeCache.put(key, node);
            }
        }
        return node;
    }
    // ── audio ─────────────────────────────────────
    public void playerUpdate(Player mp, String event, Object data) {
        // Compares references against the literal; MMAPI passes its END_OF_MEDIA constant, whose
        // value is "endOfMedia". A count of 0 at end of media marks the player stopped. A negative
        // count, meaning endless looping, is left unchanged.
        if (event == "endOfMedia") {
            if (loopsRemaining == 0) {
                playerState = 0;
            } else if (loopsRemaining > 0) {
                loopsRemaining--;
            }
        }
    }
    
    public final void loadSound(int packId, int resId, int soundSlot, Object type) throws IOException {
        // Each slot is filled only once. A repeat load of an occupied slot is ignored until
        // releaseSounds clears it. type must be a String content type.
        if (soundSlot >= 0 && soundSlot < 128 && soundData[soundSlot] == null) {
            soundData[soundSlot]  = readEntryBytes(packId, resId);
            soundTypes[soundSlot] = (String) type;
        }
    }



    /**
     * Builds a new Player only when the slot differs from the current one and nothing is playing.
     * On failure every player field is reset, so currentSound == -1 means no usable player.
     */
    public final void preparePlayer(int slot) {
        if (this.currentSound != slot && this.playerState == 0) {
            try {
                if (this.player != null) {
                    this.player.close();
                    this.player = null;
                }
            } catch (Exception e) {
            }
            ByteArrayInputStream byteStream = null;
            try {
                byteStream = new ByteArrayInputStream(this.soundData[slot]);
                this.player = Manager.createPlayer(byteStream, this.soundTypes[slot]);
                this.player.addPlayerListener(this);    // → playerUpdate()
                this.player.realize();
                this.currentSound = slot;
            } catch (Exception e) {
                this.currentSound = -1;
                this.playerState  = 0;
                if (this.player != null) {
                    this.player.close();
                    this.player = null;
                }
            } finally {
                GameEngine.closeQuietly(byteStream);   // always close stream
            }
        }
    }

    /**
     * loopCount -1 means loop forever. Otherwise it counts repeats, so 0 plays once. The same slot
     * is stopped and rewound instead of rebuilt.
     */
    public final void playSound(int slot, int loopCount) {
        if (this.soundEnabled && slot != -1 && this.soundData[slot] != null) {
            if (this.currentSound != slot) {
                this.currentSound = -1;
                this.playerState  = 0;
                this.preparePlayer(slot);
            } else {
                // same sound: stop and rewind
                try {
                    try {
                        this.player.stop();
                    } catch (Exception e) {
                    }
                    this.player.setMediaTime(1L);
                } catch (Exception e) {
                }
            }
            try {
                this.loopsRemaining = loopCount;
                this.savedLoopCount = loopCount;
                if (loopCount != -1) {
                    // setLoopCount counts total plays, so one is added. Example: loopCount 2 gives
                    // 3 plays; -1 is passed unchanged as endless.
                    loopCount++;
                }
                this.player.setLoopCount(loopCount);
                this.player.start();
                this.playerState = 1;
            } catch (Exception e) {
                this.currentSound = -1;
                this.playerState  = 0;
                if (this.player != null) {
                    this.player.close();
                    this.player = null;
                }
            }
        }
    }

    /**
     * Remembers the sound only when it was playing, then always stops it.
     */
    public final void saveMusic() {
        if (this.playerState == 1) {
            this.savedSound = this.currentSound;
        } else {
            this.savedSound = -1;
        }
        this.stopSound();
    }

    public final void restoreMusic() {
        // Only sounds that were looping forever (loopsRemaining negative) restart after a resume.
        // Finite sounds are not replayed.
        if (this.savedSound != -1 && this.loopsRemaining < 0) {
            this.playSound(this.savedSound, this.savedLoopCount);
        }
    }

    public final void stopSound() {
        try {
            if (this.player != null) {
                this.player.close();
            }
        } catch (Exception e) {
        } finally {
            this.currentSound = -1;
            this.playerState  = 0;
            this.player       = null;
        }
    }

    public final void releaseSounds() {
        this.stopSound();
        for (int i = 0; i < 128; i++) {
            this.soundData[i] = null;
        }
    }

    public final void setSoundEnabled(boolean enabled) {
        if (!enabled) {             // turning off stops current sound immediately
            this.stopSound();
        }
        this.soundEnabled = enabled;
    }
    
    /**
     * 16.16 fixed point to an integer, rounded toward zero. Negative values are raised by just
     * under one before the floor shift. Example: -0x18000 (-1.5) gives -1, and -0x10000 gives -1.
     */
    public static final int fixedTruncate(int fixed) {
        if (fixed >= 0){
            return fixed >> 16;
        }else{
            return (fixed + 0xFFFF) >> 16;
        }
    }

    public static final short fixedToShort(int fixed) {
        return (short) fixedTruncate(fixed);
    }

    public static final int intToFixed(int integer) {
        return integer << 16;
    }

    /**
     * The product is taken in 64 bits before shifting. Example: 0x18000 * 0x20000 (1.5 * 2.0)
     * gives 0x30000 (3.0).
     */
    public static final int fixedMul(int a, int b) {
        return (int) ((long)a*b >> 16);
    }

    /**
     * The numerator is widened before shifting, so large values keep their high bits. A zero
     * denominator throws ArithmeticException.
     */
    public static final int fixedDiv(int numerator, int denominator) {
        return (int) (((long) numerator << 16) / denominator);
    }

    /**
     * Newton's method for the square root, with a first guess of (x + 1) / 2 and 8 fixed steps.
     * Example: 4.0 (0x40000) converges to 2.0 (0x20000).
     */
    public static final int fixedSqrt(int fixed) {
        int guess = fixed + 0x10000 >> 1;
        for (int i = 0; i < 8; i++) {
            guess = guess + fixedDiv(fixed, guess) >> 1;
        }
        return guess;
    }

    public static final long squaredLength2(int x, int y) {
        return (long) x*x + (long) y*y >> 16;
    }

    public static final int vectorLength(int x, int y, int z) {
        // The sum of squares is taken in 64 bits and brought back to 16.16, then 8 Newton steps on
        // pow = sum << 16 give the length in 16.16.
        long wide = (long) x*x + (long) y*y + (long) z*z >> 16;
        long guess = wide + 0x10000L >> 1;
        long pow = wide << 16;
        for (int i = 0; i < 8; i++) {
            guess = guess + pow/guess >> 1;
        }
        return (int)guess;
    }

    public static final long squaredLength3(int x, int y, int z) {
        return ((long) x*x + (long) y*y + (long) z*z) >> 16;
    }

    /**
     * Writes the unit vector into out and returns the original length. A zero vector gives zeros
     * and returns 0.
     */
    public static final int normalizeVector(int x, int y, int z, int[] out) {
        if (x == 0 && y == 0 && z == 0) {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            return 0;
        }
        int sx = (x < 0) ? -1 : 1;
        int sy = (y < 0) ? -1 : 1;
        int sz = (z < 0) ? -1 : 1;
        int ax = x*sx;
        int ay = y*sy;
        int az = z*sz;
        int shift = 0;
        // Scales the components so the largest lies between 1.0 and 2.0, which keeps the squares
        // inside vectorLength's range. shift records the scaling so the returned length can be
        // scaled back.
        while (ax > 0x20000 || ay > 0x20000 || az > 0x20000) {
            ax >>= 1;
            ay >>= 1;
            az >>= 1;
            shift++;
        }
        while (ax < 0x10000 && ay < 0x10000 && az < 0x10000) {
            ax <<= 1;
            ay <<= 1;
            az <<= 1;
            shift--;
        }
        int nx = ax*sx;
        int ny = ay*sy;
        int nz = az*sz;
        int len = vectorLength(nx, ny, nz);
        int scale = fixedDiv(0x10000, len);
        out[0] = fixedMul(nx, scale);
        out[1] = fixedMul(ny, scale);
        out[2] = fixedMul(nz, scale);
        if (shift < 0) {
            return len >> -shift;
        } else {
            return len << shift;
        }
    }

    // Sine: 16-16 fixed-point, angle in fixed-point radians (2π = 0x6487F)
    public static final int fixedSin(int angle) {
        // The angle is wrapped by repeated addition or subtraction, so very large angles take many
        // steps.
        for (; angle < 0; angle += 0x6487F) {
        }
        for (; angle >= 0x6487F; angle -= 0x6487F) {
        }
        int sign = 1;
        if (angle >= 0x19220 && angle < 0x3243F) {
            angle = 0x3243F - angle;
        }
        if (angle >= 0x3243F && angle < 0x4B65F) {
            angle -= 0x3243F;
            sign = -1;
        }
        if (angle >= 0x4B65F) {
            angle = 0x6487F - angle;
            sign = -1;
        }
        int sq = fixedMul(angle, angle);
        return sign*fixedMul(
               fixedMul(
               fixedMul(
               fixedMul(0xFFFFFFF3, sq) + 0x222, sq)
               - 0x2AAB, sq)
               + 0x10000, angle);
    }

    // Cosine: 16-16 fixed-point
    public static final int fixedCos(int angle) {
        for (; angle < 0; angle += 0x6487F) {
        }
        for (; angle >= 0x6487F; angle -= 0x6487F) {
        }
        int sign = 1;
        if (angle >= 0x19220 && angle < 0x3243F) {
            angle = 0x3243F - angle;
            sign = -1;
        } else if (angle >= 0x19220 && angle < 0x4B65F) {
            angle -= 0x3243F;
            sign = -1;
        } else if (angle >= 0x4B65F) {
            angle = 0x6487F - angle;
        }
        int sq = fixedMul(angle, angle);
        return sign*(fixedMul(
               fixedMul(
               fixedMul(0xFFFFFFA5, sq) + 0xAAB, sq)
               - 0x8000, sq)
               + 0x10000);
    }

    // ArcTan: 16-16 fixed-point
    public static final int fixedArcTan(int value) {
        int sq;
        // A non-zero value below 1.0 whose square underflows to 0 returns 0 directly.
        if((sq = fixedMul(value, value)) == 0 && value != 0 && Math.abs(value) < 0x10000){
            return 0;
        }
        int result;
        if (value >= 0x10000) {
            // 1 / value^2 is taken as (1 / value) / value: sq overflows above about 181.
            int recip = fixedDiv(fixedDiv(0x10000, value), value);
            result = fixedDiv(
                     fixedMul(
                     fixedMul(
                     fixedMul(
                     fixedMul(
                     fixedMul(fixedMul(0x13B1, recip)
                         - 0x1746, recip)
                     + 0x1C72, recip)
                     - 0x2492, recip)
                     + 0x3333, recip)
                     - 0x5555, recip)
                     + 0x10000, -value)
                 + 0x19220;
        } else if (value <= -0x10000) {
            int recip = fixedDiv(fixedDiv(0x10000, value), value);
            result = fixedDiv(
                     fixedMul(
                     fixedMul(
                     fixedMul(
                     fixedMul(
                     fixedMul(fixedMul(0x13B1, recip)
                         - 0x1746, recip)
                     + 0x1C72, recip)
                     - 0x2492, recip)
                     + 0x3333, recip)
                     - 0x5555, recip)
                     + 0x10000, -value)
                 - 0x19220;
        } else {
            result = fixedMul(
                     fixedMul(
                     fixedMul(
                     fixedMul(
                     fixedMul(
                     fixedMul(
                     fixedMul(0x13B1, sq)
                         - 0x1746, sq)
                     + 0x1C72, sq)
                     - 0x2492, sq)
                     + 0x3333, sq)
                     - 0x5555, sq)
                     + 0x10000, value);
        }
        return result;
    }

    // ArcTan2: quadrant-aware arctan
    public static final int fixedAtan2(int y, int x) {
        if (x != 0) {
            // y / x goes through fixedDiv, so a very large ratio is limited by the 32-bit result.
            int angle = fixedArcTan(fixedDiv(y, x));
            if (x < 0) {
                angle += 0x3243F; // π in fixed-point — for negative x
            }
            return angle;
        }
        int result;                // x == 0: straight up or down
        if (y != 0) {
            if (y >= 0) {
                result = 0x19220;      // π/2 in fixed-point 16-16   ≈ 1.5708
            } else {
                result = -0x19220;     // -(π/2)
            }
        } else {
            result = 0;             // origin → angle 0
        }
        return result;
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
    public static int[] getInfoBuffer() {
        return infoBuffer;
    }
    public static int clamp(int current, int min, int max) {
        if(current <= min){
            return min;
        }
        else if(current >= max){
            return max;
        }
        else{
            return current;
        }
    }
    /**
     * Swaps the two bytes of a 16-bit value. Example: 0x1234 becomes 0x3412.
     */
    public static short swapBytes(short swap) {

return (short)(
     (swap&0xFF)
    <<8|
    ((swap&0xFF00)
    >>8));
    }


}
