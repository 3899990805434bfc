import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen Canvas under MainCanvas: the frame loop and its events, the keys, the resources,
 * the sprite fonts and the four record stores.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    /** Frames a key must be held before it counts as pressed again on every frame. */
    static final int KEY_REPEAT_FRAMES = 4;

    public MIDlet midlet;
    public int frameDelay = 50;
    public AudioPlayerPool audioPool;
    public boolean ready;
    /** The MIME type code of each sound entry, set as the entry is read. */
    public byte[] soundTypes = new byte[1024];

    public static byte[] recordData;
    public static int readPos;
    public static byte[] writeBuffer;
    public static int writePos;

    private static BaseCanvas current;
    private Thread loop;
    private volatile boolean running;
    private boolean loaded;
    private int keysDown;
    private int keysHit;
    private int keysNow;
    private final int[] heldFrames = new int[32];
    private String[] strings = new String[0];
    private final Hashtable frameBlocks = new Hashtable();
    private Sprite[] font;
    private int textMode;

    public BaseCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        current = this;
    }

    public abstract void update();

    public abstract void drawScreen(Graphics g);

    public abstract void setTileSource(int imageId, int width, int height);

    public abstract void createTileLayer(int width, int height);

    public abstract void setTile(int col, int row, int tile);

    // ------------------------------------------------------------------ loop and events

    /**
     * Event 0 is the first frame, 1 an interruption (hideNotify), 2 and 5 the return from one
     * (showNotify), 3 the end of the MIDlet.
     */
    public void handleEvent(int event) {
        if (event == 3) {
            running = false;
            if (audioPool != null) {
                audioPool.release();
            }
            midlet.notifyDestroyed();
        }
    }

    public void exitTo(int event) {
        handleEvent(event);
    }

    public void run() {
        handleEvent(0);
        loaded = true;
        while (running) {
            long start = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            if (audioPool != null) {
                audioPool.run();
            }
            long rest = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        if (loaded) {
            drawScreen(g);
        }
        // A key press is seen by one painted frame only.
        keysNow = 0;
    }

    /** The loop paints once a frame, so a screen's flush, often made inside a paint, waits for it. */
    public void flushFrame() {
    }

    protected void showNotify() {
        refresh(false);
        if (loop == null) {
            running = true;
            loop = new Thread(this);
            loop.start();
            return;
        }
        handleEvent(2);
        handleEvent(5);
    }

    protected void hideNotify() {
        refresh(true);
        keysDown = 0;
        handleEvent(1);
    }

    /** Sound may play only while the canvas is shown and not interrupted. */
    public void refresh(boolean interrupted) {
        ready = !interrupted && running && isShown();
    }

    public static int displayWidth() {
        return current.getWidth();
    }

    public static int displayHeight() {
        return current.getHeight();
    }

    // ------------------------------------------------------------------ keys

    /**
     * Key numbers: the MIDP game actions (1 up, 2 left, 5 right, 6 down, 8 fire), 3 the star key
     * (scan), 10 the pound key (vision), 16-25 the digits 0-9, 27 and 29 the left and right soft
     * keys.
     */
    int keyNumber(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 16 + keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR) {
            return 3;
        }
        if (keyCode == KEY_POUND) {
            return 10;
        }
        if (keyCode == -6) {
            return 27;
        }
        if (keyCode == -7) {
            return 29;
        }
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = 1 << keyNumber(keyCode);
        keysDown |= bit;
        keysHit |= bit;
    }

    protected void keyReleased(int keyCode) {
        keysDown &= ~(1 << keyNumber(keyCode));
    }

    /**
     * Once a frame: a key counts as pressed on the frame after it went down, and again on every
     * frame once it has been held for KEY_REPEAT_FRAMES.
     */
    public void updateKeys() {
        int now = keysHit;
        keysHit = 0;
        for (int k = 1; k < 32; k++) {
            if ((keysDown & (1 << k)) == 0) {
                heldFrames[k] = 0;
            } else if (++heldFrames[k] > KEY_REPEAT_FRAMES) {
                now |= 1 << k;
            }
        }
        keysNow = now;
    }

    public boolean isKeyPressed(byte key) {
        return (keysNow & (1 << key)) != 0;
    }

    // ------------------------------------------------------------------ resources

    /** Resource id: pack id >> 10, entry id & 0x3FF, at /res/pack/entry. Reads start at its 0. */
    public byte[] loadBytes(int id) {
        readPos = 0;
        InputStream in = getClass().getResourceAsStream("/res/" + (id >> 10) + "/" + (id & 0x3FF));
        if (in == null) {
            throw new IllegalArgumentException("no resource " + id);
        }
        try {
            byte[] data = new byte[in.available()];
            new DataInputStream(in).readFully(data);
            in.close();
            return data;
        } catch (IOException e) {
            throw new IllegalArgumentException("unreadable resource " + id);
        }
    }

    public Image loadImage(int id) {
        byte[] data = loadBytes(id);
        return Image.createImage(data, 0, data.length);
    }

    public static Image createImage(int[] rgb, int width, int height, boolean alpha) {
        return Image.createRGBImage(rgb, width, height, alpha);
    }

    /** A sprite set: a frame count, 10 shorts a frame for Sprite.setFrame, then its PNG. */
    public Sprite[] loadSprites(int id) {
        return createSprite(id, null);
    }

    /** The frames of sprite set id, cut from imageBytes, or from the set's own image when null. */
    public Sprite[] createSprite(int id, byte[] imageBytes) {
        recordData = loadBytes(id);
        readPos = 0;
        short[][] frames = new short[readShort()][10];
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < 10; j++) {
                frames[i][j] = readShort();
            }
        }
        Image image = imageBytes == null
                ? Image.createImage(recordData, readPos, recordData.length - readPos)
                : Image.createImage(imageBytes, 0, imageBytes.length);
        recordData = null;
        readPos = 0;
        Sprite[] sprites = new Sprite[frames.length];
        for (int i = 0; i < frames.length; i++) {
            sprites[i] = new Sprite(image);
            sprites[i].setFrame(frames[i]);
        }
        return sprites;
    }

    /**
     * Loads frame data id: a frame count, then each frame as a piece count and four shorts a
     * piece (sprite index, x, y, transform).
     */
    public void loadSpriteSheet(int id) {
        recordData = loadBytes(id);
        readPos = 0;
        short[][] frames = new short[readShort()][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new short[readShort() * 4];
            for (int j = 0; j < frames[i].length; j++) {
                frames[i][j] = readShort();
            }
        }
        recordData = null;
        readPos = 0;
        frameBlocks.put(new Integer(id), frames);
    }

    /** Draws frame of frame data id with sprites; transform 2 mirrors the whole frame. */
    public void drawFrame(Graphics g, Sprite[] sprites, int id, int frame, int x, int y, int transform) {
        short[] pieces = ((short[][]) frameBlocks.get(new Integer(id)))[frame];
        for (int i = 0; i < pieces.length; i += 4) {
            int dx = transform == 2 ? -pieces[i + 1] : pieces[i + 1];
            sprites[pieces[i]].draw(g, x + dx, y + pieces[i + 2], pieces[i + 3] ^ transform);
        }
    }

    /**
     * A level map: tile image id, tile width and height, columns and rows, then a cell a short,
     * row by row.
     */
    public void load(int id) {
        recordData = loadBytes(id);
        short imageId = readShort();
        short tileWidth = readShort();
        short tileHeight = readShort();
        int cols = readShort();
        short[] cells = new short[cols * readShort()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = readShort();
        }
        recordData = null;
        readPos = 0;
        // the tile image is read only now: a load starts its reads at 0
        setTileSource(imageId, tileWidth, tileHeight);
        createTileLayer(cols, cells.length / cols);
        for (int i = 0; i < cells.length; i++) {
            setTile(i % cols, i / cols, cells[i]);
        }
    }

    /** A language table: UTF-8 text, string id n on line n. */
    public void loadLanguage(int id) {
        String text;
        try {
            text = new String(loadBytes(id), "UTF-8");
        } catch (IOException e) {
            return;
        }
        int count = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            count++;
        }
        strings = new String[count];
        int start = 0;
        for (int n = 0; n < count; n++) {
            int end = text.indexOf('\n', start);
            strings[n] = end < 0 ? text.substring(start) : text.substring(start, end);
            start = end + 1;
        }
    }

    public String loadString(int id) {
        return id < strings.length ? strings[id] : "";
    }

    /** A sound entry: its type code, then its data. */
    public byte[] readSound(int id) {
        byte[] data = loadBytes(id);
        soundTypes[id & 0x3FF] = data[0];
        byte[] sound = new byte[data.length - 1];
        System.arraycopy(data, 1, sound, 0, sound.length);
        return sound;
    }

    // ------------------------------------------------------------------ sprite fonts

    /** A font holds a glyph for each character from 32 to 255. */
    public void useFont(Sprite[] font) {
        this.font = font;
    }

    /** Extra pixels between glyphs. */
    public void setTextMode(int mode) {
        textMode = mode;
    }

    /** Without a font text has no size. */
    public int fontHeight() {
        return font == null ? 0 : font['A' - 32].height + 2;
    }

    public int glyphWidth(char c) {
        if (font == null || c < 32 || c > 255) {
            return 0;
        }
        return font[c - 32].width + 1 + textMode;
    }

    public int textWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += glyphWidth(s.charAt(i));
        }
        return width;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeight() >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= fontHeight();
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 32 && c <= 255) {
                font[c - 32].draw(g, x, y, 0);
            }
            x += glyphWidth(c);
        }
    }

    // ------------------------------------------------------------------ records

    /** Record n is record store "game" + n; null when it has not been written. */
    public static byte[] readRecord(int n) {
        try {
            RecordStore store = RecordStore.openRecordStore("game" + n, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes the first writePos bytes of data as record n. */
    public static void writeRecord(int n, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("game" + n, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, writePos);
            } else {
                store.addRecord(data, 0, writePos);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // a record that cannot be written is not saved
        }
    }

    public static int readInt() {
        return (readShort() << 16) | (readShort() & 0xFFFF);
    }

    public static short readShort() {
        return (short) ((readByte() << 8) | (readByte() & 0xFF));
    }

    public static byte readByte() {
        return recordData[readPos++];
    }

    public static void writeInt(int value) {
        writeShort(value >> 16);
        writeShort(value);
    }

    public static void writeShort(int value) {
        writeByte(value >> 8);
        writeByte(value);
    }

    public static void writeByte(int value) {
        writeBuffer[writePos++] = (byte) value;
    }
}
