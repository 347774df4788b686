/*
 * Runs the puzzle game as a MIDlet behind a launch-count trial check. On the first startApp it
 * asks TrialOnLaunches whether the trial has expired, and if so it returns without showing
 * anything. Otherwise it records that the check passed, shows the canvas and starts its game
 * thread. destroyApp saves the score before the MIDlet reports itself destroyed.
 */
import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MusicJigsaw extends MIDlet {
    MusicPuzzleCanvas canvas = null;

    /**
     * Static, so the trial check runs at most once per loaded class, even when startApp is called
     * again after a pause.
     */
    private static boolean isMasTrialStarted = false;

    private static MusicJigsaw instance;

    protected void startApp() throws MIDletStateChangeException {
        if (!isMasTrialStarted) {
            if (TrialOnLaunches.expirationOnLaunches(this)) {
                return;
            }
            isMasTrialStarted = true;
            TrialOnLaunches.setIsCheckedExpiration();
        }
        startCanvas();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.saveScore();
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void startCanvas() throws MIDletStateChangeException {
        // Only shows the canvas when nothing is displayed yet, so a resume after pauseApp does not
        // call start on the same Thread twice.
        if (Display.getDisplay(this).getCurrent() == null) {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.gameThread.start();
        }
    }

    public MusicJigsaw() {
        canvas = new MusicPuzzleCanvas(this);
    }
}
