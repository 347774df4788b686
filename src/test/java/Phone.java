/*
 * Boots the game once per test class in MicroEmulator's headless mode and drives it the way a
 * phone would, calling the canvas's keyPressed on the test thread. State is read from the canvas's
 * fields, from the private screen through reflection, and from the gatescore record store. menu,
 * toPlay and arrangeAndJudge are the basic steps, which passStage and newGameScored chain
 * together. Timed changes are awaited by polling with waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as a phone runs it: MusicJigsaw started in MicroEmulator's headless mode, with memory
 * record stores, once for each test class (each has a JVM of its own), and keys sent as the phone
 * sends them.
 */
public class Phone {

    /**
     * Soft and arrow keys use the negative codes such phones send; KEY_5, STAR and POUND are the
     * characters' codes, the same as MIDP's KEY_NUM5, KEY_STAR and KEY_POUND.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int KEY_5 = 53;
    static final int STAR = 42;
    static final int POUND = 35;

    static MusicJigsaw midlet;
    static MusicPuzzleCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void start() throws Exception {
        // The 20 s wait below covers the splash before the menu, screen 0.
        Headless.main(new String[] {"--appclassloader", "system", "MusicJigsaw"});
        midlet = (MusicJigsaw) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        waitFor(() -> screen() == 0, 20000);
    }

    static void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
        }
    }

    static int screen() throws Exception {
        Field screen = MusicPuzzleCanvas.class.getDeclaredField("screen");
        screen.setAccessible(true);
        return screen.getInt(canvas);
    }

    static void waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms and fails with "timed out" once ms milliseconds have passed without
        // the condition holding.
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Picks a menu item: new game 0, continue 1, ranking 2, help 3, exit 4.
     */
    static void menu(int item) {
        // Four UPs are taken to reach item 0 from any of the five items, so item DOWNs then land
        // on the item.
        press(UP, UP, UP, UP);
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(KEY_5);
    }

    /**
     * Waits out the stage intro, then skips the demo to the play screen.
     */
    static void toPlay() throws Exception {
        waitFor(() -> screen() == 4 && !canvas.levelIntro && !canvas.wipeOut, 10000);
        press(KEY_5);
        waitFor(() -> screen() == 1, 2000);
    }

    static void moveTrayTo(int position) {
        // Four RIGHT presses cover every tray position, 1 to 4; the assertion fails if the one
        // asked for is never selected.
        for (int i = 0; i < 4 && canvas.selectedSlot != position; i++) {
            press(RIGHT);
        }
        assertEquals(position, canvas.selectedSlot);
    }

    /**
     * On stages 1 to 4, takes the tray piece at the given position to the card.
     */
    static void place(int position, int card) {
        moveTrayTo(position);
        // '0' + card is that digit's key code: card 3 gives 51, the 3 key.
        press(KEY_5, '0' + card);
    }

    static int trayPositionOf(int piece) {
        for (int i = 0; i < 4; i++) {
            // Positions are 1-based, so a piece in placedSlots[2] is at position 3; 0 means the
            // piece is not in the tray.
            if (canvas.placedSlots[i] == piece) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Fills the empty cards in the given piece order, starts the test listen and ends it with #.
     */
    static void arrangeAndJudge(int... pieces) throws Exception {
        for (int card = 1; card <= 4; card++) {
            // Filled cards are skipped, so arrangeAndJudge(2, 1, 3, 4) on empty cards puts piece 2
            // on card 1, which is a miss.
            if (canvas.slotContents[card - 1] == 0) {
                place(trayPositionOf(pieces[card - 1]), card);
            }
        }
        waitFor(() -> canvas.allPlaced, 2000);
        press(KEY_5);
        assertTrue(canvas.timedPlaying);
        // the test listen plays the piece on card 1 first, whichever it is
        assertEquals(0, canvas.sounds[canvas.slotContents[0] - 1].getState());
        press(POUND);
    }

    /**
     * Plays the current stage 1 to 4 from its intro to the pass banner.
     */
    static void passStage() throws Exception {
        toPlay();
        arrangeAndJudge(1, 2, 3, 4);
        assertTrue(canvas.stagePassed);
    }

    /**
     * Starts a new game and passes stage 1: the bonus is taken and stage 2's intro runs.
     */
    static int newGameScored() throws Exception {
        menu(0);
        passStage();
        press(KEY_5);
        return canvas.score;
    }

    /**
     * Record 1 of "gatescore": the five scores, then the saved stage; zeros before the first save.
     */
    static int[] savedRecord() throws Exception {
        int[] record = new int[6];
        // With create set to true, a missing store is made empty and reads as zeros; a saved
        // record is five ints followed by one byte.
        RecordStore store = RecordStore.openRecordStore("gatescore", true);
        if (store.getNumRecords() == 0) {
            store.closeRecordStore();
            return record;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        for (int i = 0; i < 5; i++) {
            record[i] = in.readInt();
        }
        record[5] = in.readByte();
        store.closeRecordStore();
        return record;
    }

    static int timesSaved(int score) throws Exception {
        // Counting matching entries shows a new save even when an equal score was already in the
        // table.
        int times = 0;
        int[] record = savedRecord();
        for (int i = 0; i < 5; i++) {
            if (record[i] == score) {
                times++;
            }
        }
        return times;
    }
}
