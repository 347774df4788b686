/*
 * Saves stage 5 directly through the canvas, then continues from the menu. Play resumes at stage
 * 5, and the confirm dialog's right soft key goes back to play. Then #, left soft and 5 leave, and
 * the record still holds stage 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends Phone {

    /**
     * This phone has played no stage yet, as after a restart, and a fifth stage is saved.
     */
    @Test
    public void continueAtASavedFifthStageKeepsTheConfirmDialogAndPoundWorking() throws Exception {
        canvas.level = 5;
        canvas.saveRecords();
        menu(1);
        waitFor(() -> screen() == 1, 10000);
        assertEquals(5, canvas.level);
        press(LEFT_SOFT);
        assertEquals(3, screen());
        Thread.sleep(300);
        press(RIGHT_SOFT);
        assertEquals(1, screen());
        press(POUND, LEFT_SOFT, KEY_5);
        assertEquals(0, screen());
        assertEquals(5, savedRecord()[5]);
    }
}
