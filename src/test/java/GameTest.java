/*
 * Follows a new game from the stage 1 intro into the demo, whose two parts play one after the
 * other. It also checks the confirm dialog: RIGHT then 5, or the right soft key, goes back to
 * play, and LEFT then the left soft key saves the score, stores stage 2 and leaves. Continue then
 * resumes stage 2 with the score reset to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest extends Phone {

    @Test
    public void newGameShowsTheIntroThenTheDemoPlaysThePartsInOrder() throws Exception {
        menu(0);
        assertEquals(4, screen());
        assertEquals(1, canvas.level);
        assertTrue(canvas.levelIntro);
        waitFor(() -> !canvas.levelIntro, 5000);
        assertEquals(0, canvas.sounds[0].getState());
        assertEquals(1, canvas.sounds[1].getState());
        waitFor(() -> canvas.currentSoundIndex == 1, 15000);
        // The second part starts no earlier than timesSetB[0] ms after startTime.
        assertTrue(System.currentTimeMillis() - canvas.startTime >= MusicPuzzleCanvas.timesSetB[0]);
        assertEquals(1, canvas.sounds[0].getState());
        assertEquals(0, canvas.sounds[1].getState());
        press(LEFT_SOFT);
        assertEquals(3, screen());
        press(KEY_5);
        assertEquals(0, screen());
    }

    @Test
    public void confirmDialogGoesBackToPlayOrSavesTheStageThatContinueResumes() throws Exception {
        int score = newGameScored();
        int saved = timesSaved(score);
        toPlay();
        press(LEFT_SOFT);
        assertEquals(3, screen());
        press(RIGHT, KEY_5);
        assertEquals(1, screen());
        press(LEFT_SOFT, RIGHT_SOFT);
        assertEquals(1, screen());
        press(LEFT_SOFT, LEFT, LEFT_SOFT);
        assertEquals(0, screen());
        assertEquals(saved + 1, timesSaved(score));
        assertEquals(2, savedRecord()[5]);
        menu(1);
        assertEquals(4, screen());
        assertEquals(2, canvas.level);
        assertEquals(0, canvas.score);
        toPlay();
        press(LEFT_SOFT, KEY_5);
    }
}
