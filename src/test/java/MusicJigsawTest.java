/*
 * Checks the canvas from start-up through the menu, help and ranking screens, and saveScore's
 * table of the five best scores, with all keys sent straight to the canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class MusicJigsawTest extends Phone {

    @Test
    public void startShowsTheCanvasWhoseSplashEndsInTheMenu() throws Exception {
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertFalse(canvas.introRunning);
        assertEquals(0, screen());
    }

    @Test
    public void menuMovesThroughItsItemsAndPicks() throws Exception {
        // RIGHT moves down like DOWN, so DOWN, RIGHT, DOWN, RIGHT goes from item 0 to item 4, and
        // DOWN there wraps to 0.
        press(UP, UP, UP, UP, LEFT);
        assertEquals(0, canvas.menuIndex);
        press(DOWN, RIGHT, DOWN, RIGHT);
        assertEquals(4, canvas.menuIndex);
        press(DOWN);
        assertEquals(0, canvas.menuIndex);
        // DOWN, DOWN, UP, RIGHT lands on item 2, the ranking (screen 5); back in the menu, DOWN
        // moves to item 3, help (screen 2).
        press(DOWN, DOWN, UP, RIGHT, LEFT_SOFT);
        assertEquals(5, screen());
        press(RIGHT_SOFT, DOWN, KEY_5);
        assertEquals(2, screen());
        press(RIGHT_SOFT);
    }

    @Test
    public void rankingShowsTheSavedScoresHighestFirst() throws Exception {
        // The score is saved when the game is left through the confirm dialog, so the ranking
        // opened afterwards must hold one more entry equal to it.
        int score = newGameScored();
        int saved = timesSaved(score);
        toPlay();
        press(LEFT_SOFT, KEY_5);
        menu(2);
        assertEquals(5, screen());
        assertEquals(saved + 1, timesSaved(score));
        int[] record = savedRecord();
        for (int i = 0; i < 5; i++) {
            assertEquals(record[i], canvas.highScores[i]);
            assertTrue(i == 0 || canvas.highScores[i] <= canvas.highScores[i - 1]);
        }
        press(RIGHT_SOFT);
        assertEquals(0, screen());
    }

    @Test
    public void saveScoreKeepsTheFiveBestHighestFirst() throws Exception {
        // Each score goes in before the first lower one and the lowest drops out: 250 goes between
        // 300 and 200 and pushes 0 out.
        canvas.highScores = new int[] {500, 300, 200, 100, 0};
        canvas.score = 250;
        canvas.saveScore();
        assertArrayEquals(new int[] {500, 300, 250, 200, 100}, canvas.highScores);
        canvas.score = 600;
        canvas.saveScore();
        assertArrayEquals(new int[] {600, 500, 300, 250, 200}, canvas.highScores);
        // A score below all five leaves both the table and the stored record unchanged.
        canvas.score = 50;
        canvas.saveScore();
        assertArrayEquals(new int[] {600, 500, 300, 250, 200}, canvas.highScores);
        int[] record = savedRecord();
        for (int i = 0; i < 5; i++) {
            assertEquals(canvas.highScores[i], record[i]);
        }
    }

    @Test
    public void helpHasThreePagesAndGoesBackToTheMenu() throws Exception {
        menu(3);
        assertEquals(2, screen());
        // LEFT on page 0 stays there; the presses that follow end on the last page, 2, and UP goes
        // back one page.
        press(LEFT);
        assertEquals(0, canvas.helpIndex);
        press(RIGHT, DOWN, RIGHT);
        assertEquals(2, canvas.helpIndex);
        press(UP);
        assertEquals(1, canvas.helpIndex);
        press(RIGHT_SOFT);
        assertEquals(0, screen());
    }
}
