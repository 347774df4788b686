/*
 * Reaches stage 5 by passing stages 1 to 4, optionally after one miss, and checks how it plays.
 * Pieces are picked from the tray onto the first free board place, moved with the arrows and fixed
 * with 5. A right order then leads through the win banner and the picture to the ranking. Without
 * a miss the stage adds 100 and saves that score once more; after a miss the score stays as it
 * was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FifthStageTest extends Phone {

    /**
     * Plays stages 1 to 4, the first after a miss when asked, up to the fifth stage's board.
     */
    private static void playToTheFifthStage(boolean missFirst) throws Exception {
        menu(0);
        if (missFirst) {
            // Pieces 1 and 2 swapped make a miss; 5 returns to play with the cards emptied, so the
            // second call fills all four.
            toPlay();
            arrangeAndJudge(2, 1, 3, 4);
            press(KEY_5);
            arrangeAndJudge(1, 2, 3, 4);
            press(KEY_5);
        }
        while (canvas.level < 5) {
            passStage();
            press(KEY_5);
        }
        // No key is pressed here: the test waits up to 10 s for the play screen to come by itself.
        waitFor(() -> screen() == 1, 10000);
    }

    /**
     * Picks the piece up from the tray; it lands on the first free board place.
     */
    private static void pick(int piece) {
        moveTrayTo(trayPositionOf(piece));
        press(KEY_5);
    }

    /**
     * Passes the win banner and the picture to the ranking, and goes back to the menu.
     */
    private static int finish() throws Exception {
        assertTrue(canvas.stagePassed);
        press(KEY_5);
        assertTrue(canvas.pictureShown);
        press(KEY_5);
        assertEquals(5, screen());
        int score = canvas.score;
        press(RIGHT_SOFT);
        return score;
    }

    @Test
    public void piecesPutOnTheirPlacesWinTheBonusAndShowTheRanking() throws Exception {
        playToTheFifthStage(false);
        int score = canvas.score;
        int first = canvas.placedSlots[0];
        press(KEY_5);
        assertTrue(canvas.timedPlaying);
        assertEquals(0, canvas.sounds[0].getState());
        assertEquals(first, canvas.slotContents[0]);
        press(RIGHT);
        assertEquals(first, canvas.slotContents[1]);
        press(RIGHT_SOFT, POUND);
        assertEquals(first, canvas.placedSlots[0]);
        assertEquals(0, canvas.slotContents[1]);
        assertFalse(canvas.timedPlaying);
        for (int piece = 1; piece <= 4; piece++) {
            pick(piece);
            assertEquals(piece, canvas.cursorPos);
            press(KEY_5);
        }
        // Counting entries equal to score + 100 before and after shows exactly one new save.
        int saved = timesSaved(score + 100);
        assertEquals(score + 100, finish());
        assertEquals(saved + 1, timesSaved(score + 100));
        assertEquals(1, savedRecord()[5]);
    }

    @Test
    public void piecesJumpOverTakenPlacesAndAMissCostsTheBonus() throws Exception {
        playToTheFifthStage(true);
        int score = canvas.score;
        // Piece 2 lands on place 1, and RIGHT, 5 moves it to 2. Each later piece lands on 1, and
        // RIGHT skips taken places, to 3 and then 4. LEFT from 4 jumps back to 1. The final order
        // is right, so only the stage 1 miss keeps the 100 away.
        pick(2);
        press(RIGHT, KEY_5);
        pick(3);
        press(RIGHT);
        assertEquals(3, canvas.cursorPos);
        press(KEY_5);
        pick(4);
        press(RIGHT);
        assertEquals(4, canvas.cursorPos);
        press(LEFT);
        assertEquals(1, canvas.cursorPos);
        assertEquals(4, canvas.slotContents[0]);
        press(RIGHT, KEY_5);
        pick(1);
        press(RIGHT);
        assertEquals(1, canvas.cursorPos);
        press(KEY_5);
        assertEquals(score, finish());
    }
}
