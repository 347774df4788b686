import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class MusicJigsawTest extends Phone {

    @Test
    public void startShowsTheCanvasWhoseSplashEndsInTheMenu() throws Exception {
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertFalse(canvas.introRunning);
        assertEquals(0, screen());
    }
}
