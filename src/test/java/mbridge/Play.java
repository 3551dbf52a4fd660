package mbridge;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The launched game, stepped frame by frame on the test's thread as BridgeCanvas.run steps it:
 * updateState, syncKeyStates, paint. The canvas's own thread is stopped first.
 */
class Play {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final BridgeCanvas canvas;
    final Graphics graphics = Image.createImage(128, 128).getGraphics();

    Play() throws Exception {
        canvas = (BridgeCanvas) get(GMIDlet.instance, "canvas");
        for (int wait = 0; wait < 200 && !stopCanvasThread(); wait++) {
            Thread.sleep(10);
        }
    }

    /** Interrupts the thread that runs BridgeCanvas.run until it ends; false if none runs it yet. */
    static boolean stopCanvasThread() throws InterruptedException {
        Object[] threads = Thread.getAllStackTraces().keySet().toArray();
        for (int i = 0; i < threads.length; i++) {
            Thread thread = (Thread) threads[i];
            if (java.util.Arrays.toString(thread.getStackTrace()).indexOf("BridgeCanvas.run") >= 0) {
                while (thread.isAlive()) {
                    thread.interrupt();
                    thread.join(100);
                }
                return true;
            }
        }
        return false;
    }

    void frame() {
        canvas.updateState();
        BridgeCanvas.syncKeyStates();
        canvas.paint(graphics);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Steps until the state is reached, failing after the given number of frames. */
    void until(int state, int most) {
        for (int i = 0; i < most && BridgeCanvas.state != state; i++) {
            frame();
        }
        assertEquals(state, BridgeCanvas.state);
    }

    /** A key pressed and released within one frame, then the frame that reads its release. */
    void tap(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frame();
        frame();
    }

    void taps(int key, int count) {
        for (int i = 0; i < count; i++) {
            tap(key);
        }
    }

    Play title() {
        until(4, 60);
        return this;
    }

    Play menu() {
        title().tap(SELECT);
        assertEquals(5, BridgeCanvas.state);
        return this;
    }

    /** Writes the progress record as the game keeps it: store "Bridge", record 1. */
    static void saveProgress(byte[] record) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Bridge", true);
        if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
        } else {
            store.setRecord(1, record, 0, record.length);
        }
        store.closeRecordStore();
    }

    static byte[] savedProgress() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Bridge", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    static byte[] unlocked(int... levels) {
        byte[] record = new byte[49];
        for (int i = 0; i < levels.length; i++) {
            record[levels[i]] = 1;
        }
        return record;
    }

    Object get(String name) throws Exception {
        return get(canvas, name);
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Calls one of the canvas's private methods, found by name. */
    Object call(String name, Object... args) throws Exception {
        Method[] methods = BridgeCanvas.class.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name)) {
                methods[i].setAccessible(true);
                return methods[i].invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Loads a board as loadLevel does, through buildGrid; "." is an empty cell. */
    void board(String... rows) throws Exception {
        BridgeCanvas.gridRows = (byte) rows.length;
        BridgeCanvas.gridCols = (byte) rows[0].split(" ").length;
        BridgeCanvas.levelBytes = new byte[rows.length][];
        for (int row = 0; row < rows.length; row++) {
            String[] cells = rows[row].split(" ");
            BridgeCanvas.levelBytes[row] = new byte[cells.length];
            for (int col = 0; col < cells.length; col++) {
                BridgeCanvas.levelBytes[row][col] = (byte) (cells[col].equals(".") ? 0 : Integer.parseInt(cells[col]));
            }
        }
        call("buildGrid");
    }

    static int[] row(int row) {
        return BridgeCanvas.grid[row];
    }
}
