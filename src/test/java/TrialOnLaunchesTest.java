/*
 * The MIDlet's own start reached the canvas, so that launch played. A check on the same store is
 * then expected to find the trial used up, return true and show the message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

import com.brabetix.billing.midp.MasUrl;
import com.brabetix.billing.midp.TrialOnLaunches;

public class TrialOnLaunchesTest extends Phone {

    @Test
    public void theFirstLaunchPlaysAndTheNextShowsTheMessage() throws Exception {
        Display display = Display.getDisplay(midlet);
        assertSame(canvas, display.getCurrent());
        assertTrue(TrialOnLaunches.expirationOnLaunches(midlet));
        // A change of displayable may take effect later, so the alert is awaited.
        waitFor(() -> display.getCurrent() instanceof Alert, 2000);
        assertEquals(MasUrl.DISPLAY_MESSAGE, ((Alert) display.getCurrent()).getString());
    }
}
