package nokia20;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The game's loader: resource bytes from the JAR, the record stores the game saves into (one
 * record per store), the key state, and the little-endian byte helpers its data files are read
 * and written with.
 *
 * Keys. The game tests its own key codes, which are the phone's key code plus 64: the arrows
 * up/down/left/right are 63/62/61/60, FIRE 59, the left soft key 58, the right soft key 57, '#'
 * 99, '*' 106 and the digits '0'..'9' 112..121. keyDown/keyUp take the key code and the canvas's
 * game action and turn them into that code (see keyIndex).
 *
 * Records. A store is opened with openRecord, read with readRecord or readString, written with
 * writeRecord or writeString, and closed with closeRecord, which may be called whatever the open
 * returned. A store that does not exist yet is created by its first write, not by the open.
 */
public class ResourceLoader {

    /** Key codes go from -64 to 63 before the +64, so 128 slots hold them all. */
    private static final int KEY_SLOTS = 128;

    /** How many frames a key must be held before isKeyDown starts to repeat it (about 1/3 s). */
    private static final int REPEAT_DELAY = 5;

    private static final Object keyLock = new Object();
    /** Keys down right now, as the key events left them. */
    private static final boolean[] down = new boolean[KEY_SLOTS];
    /** Presses and releases that came in since the last frame began. */
    private static final boolean[] pressedNext = new boolean[KEY_SLOTS];
    private static final boolean[] releasedNext = new boolean[KEY_SLOTS];
    /** The state of the current frame, fixed at its start by nextFrame. */
    private static final boolean[] pressed = new boolean[KEY_SLOTS];
    private static final boolean[] released = new boolean[KEY_SLOTS];
    private static final boolean[] held = new boolean[KEY_SLOTS];
    private static final int[] heldFrames = new int[KEY_SLOTS];

    /** The open record store, its name, the id of its record (-1: none) and that record's bytes. */
    private static RecordStore store;
    private static String storeName;
    private static int recordId = -1;
    private static byte[] record;

    /**
     * Starts the loader before the first record is opened: no store is left open and no key is
     * down.
     */
    public void open() {
        closeRecord();
        clearKeys();
    }

    /**
     * Called when the game comes back (showNotify, resumeGame): keys that were down while it was
     * hidden never sent their release, so the key state starts afresh.
     */
    public void resume() {
        clearKeys();
    }

    /**
     * Returns the bytes of a resource in the JAR, e.g. "/ACT.bin", or null when it is missing or
     * cannot be read.
     */
    public byte[] loadBytes(String path) {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(path);
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) != -1)
                out.write(chunk, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    //==================================================================
    // Keys
    //==================================================================

    /**
     * The game's code for a key: the phone's key code plus 64, or -1 for a key the game does not
     * use. Digits, '*' and '#' keep their own code even where the phone also gives them a game
     * action (2/4/6/8/5), since the game tests them itself (114 is up, 117 select ...). Otherwise
     * the game action decides, so the arrows and FIRE work on phones whose codes differ from
     * Nokia's; the soft keys have no game action and are taken as Nokia numbers them: -6 left
     * (58, select and pause) and -7 right (57, back).
     */
    private static int keyIndex(int keyCode, int gameAction) {
        if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#')
            return keyCode + 64;
        switch (gameAction) {
            case Canvas.UP:
                return 63;
            case Canvas.DOWN:
                return 62;
            case Canvas.LEFT:
                return 61;
            case Canvas.RIGHT:
                return 60;
            case Canvas.FIRE:
                return 59;
        }
        if (keyCode >= -7 && keyCode <= -1)
            return keyCode + 64;
        return -1;
    }

    /**
     * To be called from the canvas's keyPressed(keyCode) with getGameAction(keyCode). The press
     * is seen by the game from the next frame on.
     */
    public static void keyDown(int keyCode, int gameAction) {
        int k = keyIndex(keyCode, gameAction);
        if (k < 0)
            return;
        synchronized (keyLock) {
            if (!down[k]) {
                down[k] = true;
                pressedNext[k] = true;
            }
        }
    }

    /** To be called from the canvas's keyReleased(keyCode) with getGameAction(keyCode). */
    public static void keyUp(int keyCode, int gameAction) {
        int k = keyIndex(keyCode, gameAction);
        if (k < 0)
            return;
        synchronized (keyLock) {
            if (down[k]) {
                down[k] = false;
                releasedNext[k] = true;
            }
        }
    }

    /**
     * Begins the key state of a new frame; Renderer.poll calls it at the top of every pass of the
     * game loop. Presses and releases are gathered between frames and hold for exactly one frame,
     * so every test in that frame sees them (the game asks for the same key in several places of
     * one frame, which consuming them on the first test would break), a tap shorter than a frame
     * is not lost, and a press counts once however long the key stays down.
     */
    static void nextFrame() {
        synchronized (keyLock) {
            for (int k = 0; k < KEY_SLOTS; k++) {
                pressed[k] = pressedNext[k];
                released[k] = releasedNext[k];
                pressedNext[k] = false;
                releasedNext[k] = false;
                held[k] = down[k] || pressed[k];
                if (pressed[k])
                    heldFrames[k] = 1;
                else if (held[k])
                    heldFrames[k]++;
                else
                    heldFrames[k] = 0;
            }
        }
    }

    private static void clearKeys() {
        synchronized (keyLock) {
            for (int k = 0; k < KEY_SLOTS; k++) {
                down[k] = false;
                pressedNext[k] = false;
                releasedNext[k] = false;
                pressed[k] = false;
                released[k] = false;
                held[k] = false;
                heldFrames[k] = 0;
            }
        }
    }

    private static boolean valid(int code) {
        return code >= 0 && code < KEY_SLOTS;
    }

    /** True in the frame in which the key went down. */
    public static boolean isPressed(int code) {
        return valid(code) && pressed[code];
    }

    /** True in every frame in which the key is down (and in the frame of a shorter tap). */
    public static boolean isHeld(int code) {
        return valid(code) && held[code];
    }

    /** True in the frame in which the key came up. */
    public static boolean released(int code) {
        return valid(code) && released[code];
    }

    /**
     * A press with repeat, for stepping through menus: true in the frame the key went down and,
     * while it stays down, again every repeat frames once it has been held REPEAT_DELAY frames.
     * A repeat of 0 or less gives the press alone.
     */
    public static boolean isKeyDown(int code, int repeat) {
        if (!valid(code))
            return false;
        if (pressed[code])
            return true;
        int frames = heldFrames[code];
        return repeat > 0 && held[code] && frames > REPEAT_DELAY && (frames - REPEAT_DELAY) % repeat == 0;
    }

    /**
     * "Press the key to go on": true in the frame the digit key went down. The centre key 5 is the
     * phone's action key, so for it FIRE and the left soft key count too.
     */
    public static boolean isActionPressed(int digit) {
        if (isPressed('0' + 64 + digit))
            return true;
        return digit == 5 && (isPressed(59) || isPressed(58));
    }

    //==================================================================
    // Record stores
    //==================================================================

    /**
     * Opens the record store name for the reads or writes that follow and returns true when it
     * holds a record. That record is also copied into buf (at most len bytes); buf is left as it
     * is when there is none. A missing store is not created here but by the first writeRecord.
     */
    public static synchronized boolean openRecord(String name, byte[] buf, int len) {
        if (!openStore(name))
            return false;
        return readRecord(buf, len) > 0;
    }

    /** Opens the record store name for readString; true when it holds a record. */
    public static synchronized boolean openRecord(String name) {
        return openStore(name);
    }

    private static boolean openStore(String name) {
        closeRecord();
        storeName = name;
        try {
            store = RecordStore.openRecordStore(name, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            try {
                if (records.hasNextElement()) {
                    recordId = records.nextRecordId();
                    record = store.getRecord(recordId);
                }
            } finally {
                records.destroy();
            }
        } catch (RecordStoreNotFoundException e) {
            store = null;
        } catch (Exception e) {
            record = null;
        }
        return record != null && record.length > 0;
    }

    /** Copies the open store's record into buf, at most len bytes, and returns how many. */
    public static synchronized int readRecord(byte[] buf, int len) {
        if (record == null || buf == null)
            return 0;
        int n = record.length;
        if (n > len)
            n = len;
        if (n > buf.length)
            n = buf.length;
        if (n <= 0)
            return 0;
        System.arraycopy(record, 0, buf, 0, n);
        return n;
    }

    /**
     * Stores the first len bytes of buf as the open store's record, replacing the one it had; the
     * store is created if it did not exist. A failed write leaves the store as it was.
     */
    public static synchronized void writeRecord(byte[] buf, int len) {
        if (storeName == null || buf == null || len < 0 || len > buf.length)
            return;
        try {
            if (store == null)
                store = RecordStore.openRecordStore(storeName, true);
            if (recordId >= 0)
                store.setRecord(recordId, buf, 0, len);
            else
                recordId = store.addRecord(buf, 0, len);
            record = new byte[len];
            System.arraycopy(buf, 0, record, 0, len);
        } catch (Exception e) {
        }
    }

    /** Closes the open store, if any; safe to call after a failed open. */
    public static synchronized void closeRecord() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        store = null;
        storeName = null;
        recordId = -1;
        record = null;
    }

    /** The open store's record as a string (Java's modified UTF-8); "" when there is none. */
    public static synchronized String readString() {
        if (record == null)
            return "";
        try {
            return new DataInputStream(new ByteArrayInputStream(record)).readUTF();
        } catch (IOException e) {
            return "";
        }
    }

    /** Stores s as the open store's record, in the form readString reads. */
    public static synchronized void writeString(String s) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(s == null ? "" : s);
            out.close();
            byte[] data = bytes.toByteArray();
            writeRecord(data, data.length);
        } catch (IOException e) {
        }
    }

    /**
     * Turns a record read from a store into the bytes written (decode) and back (encode). Records
     * are kept as they are, so both copy src into dst, as far as the shorter of the two goes.
     */
    public static void decode(byte[] src, byte[] dst) {
        copy(src, dst);
    }

    /** See decode. */
    public static void encode(byte[] src, byte[] dst) {
        copy(src, dst);
    }

    private static void copy(byte[] src, byte[] dst) {
        int n = src.length < dst.length ? src.length : dst.length;
        System.arraycopy(src, 0, dst, 0, n);
    }

    //==================================================================
    // Bytes: every multi-byte value is little-endian (low byte first)
    //==================================================================

    /** A byte as 0..255. */
    public static int unsignedByte(int b) {
        return b & 0xFF;
    }

    /** A short as 0..65535. */
    public static int unsignedShort(int s) {
        return s & 0xFFFF;
    }

    /** The mask that clears the given bits: flags &= invert(bits). */
    public static int invert(int bits) {
        return ~bits;
    }

    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] << 8));
    }

    public static int readUnsignedShort(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16) | (data[offset + 3] << 24);
    }

    public static void writeShort(int value, byte[] data, int offset) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    public static void writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }
}
