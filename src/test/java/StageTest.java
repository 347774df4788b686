/*
 * Each test starts a new game at stage 1's play screen and afterwards leaves through the confirm
 * dialog, so the next test begins at the menu again. The tests cover moving pieces between tray
 * and cards, the * listen, the bonus and the miss rules.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StageTest extends Phone {

    @Before
    public void newGame() throws Exception {
        menu(0);
        toPlay();
    }

    @After
    public void leaveToTheMenu() throws Exception {
        if (screen() == 1) {
            press(LEFT_SOFT, KEY_5);
        }
    }

    @Test
    public void aSolvedStageAddsItsBonusAndGoesToTheNextStage() throws Exception {
        int position = trayPositionOf(2);
        moveTrayTo(position);
        // 5 on a tray piece plays its sound; the digit key then puts the piece on that card, stops
        // the sound and empties its tray place.
        press(KEY_5);
        assertTrue(canvas.soundPlaying);
        assertEquals(0, canvas.sounds[1].getState());
        press('2');
        assertEquals(2, canvas.slotContents[1]);
        assertEquals(0, canvas.placedSlots[position - 1]);
        assertEquals(1, canvas.sounds[1].getState());
        // An odd timer makes the halving in the bonus show: timer 7 gives 300 - (14 + 3) = 283.
        waitFor(() -> canvas.timer % 2 == 1, 10000);
        int timer = canvas.timer;
        arrangeAndJudge(1, 2, 3, 4);
        assertEquals(300 - (2 * timer + timer / 2), canvas.bonus);
        press(KEY_5);
        assertEquals(4, screen());
        assertEquals(2, canvas.level);
        // Stage 1 starts from a score of 0, so the score is just the bonus; toPlay leaves the game
        // on the play screen for leaveToTheMenu.
        assertEquals(300 - (2 * timer + timer / 2), canvas.score);
        assertEquals(0, canvas.timer);
        toPlay();
    }

    @Test
    public void piecesGoBackToTheTrayPlaceTheyCameFrom() throws Exception {
        int[] tray = canvas.placedSlots.clone();
        place(1, 3);
        // A piece put on a taken card sends the piece already there back to the tray place it came
        // from, here position 1.
        place(2, 3);
        assertEquals(tray[0], canvas.placedSlots[0]);
        assertEquals(0, canvas.placedSlots[1]);
        assertEquals(tray[1], canvas.slotContents[2]);
        // 5 on the emptied position 2 takes card 3's piece back there and restores the whole tray.
        press(KEY_5);
        assertArrayEquals(tray, canvas.placedSlots);
        assertEquals(0, canvas.slotContents[2]);
    }

    @Test
    public void starPlaysTheCardsInOrderSkippingEmptyOnesAndPoundStops() throws Exception {
        place(trayPositionOf(3), 2);
        place(trayPositionOf(1), 4);
        // Cards 1 and 3 are empty, so * plays card 2's piece 3 (sounds[2]) and then card 4's piece
        // 1 (sounds[0]).
        press(STAR);
        assertEquals(0, canvas.sounds[2].getState());
        assertEquals(1, canvas.sounds[0].getState());
        waitFor(() -> canvas.sounds[0].getState() == 0, 12000);
        assertEquals(1, canvas.sounds[2].getState());
        waitFor(() -> !canvas.cardsPlaying, 15000);
        assertEquals(1, canvas.sounds[0].getState());
        press(STAR);
        assertTrue(canvas.cardsPlaying);
        press(POUND);
        assertFalse(canvas.cardsPlaying);
        assertEquals(1, canvas.sounds[2].getState());
    }

    @Test
    public void aMissRetriesWithANewShuffleUntilTheThirdEndsTheGame() throws Exception {
        arrangeAndJudge(1, 2, 3, 4);
        press(KEY_5);
        int score = canvas.score;
        int saved = timesSaved(score);
        toPlay();
        // At stage 2 each miss puts all four pieces back in the tray and counts in failCount; the
        // third miss returns to the menu and saves the score once.
        for (int miss = 1; miss <= 3; miss++) {
            int[] tray = canvas.placedSlots.clone();
            Arrays.sort(tray);
            assertArrayEquals(new int[] {1, 2, 3, 4}, tray);
            arrangeAndJudge(2, 1, 3, 4);
            assertTrue(canvas.stageFailed);
            assertEquals(miss, canvas.failCount);
            press(KEY_5);
            if (miss < 3) {
                assertEquals(1, screen());
                assertEquals(2, canvas.level);
                assertEquals(0, canvas.slotContents[0]);
            }
        }
        assertEquals(0, screen());
        assertEquals(saved + 1, timesSaved(score));
    }
}
