/*
 * Exit from the menu writes the record, its stage byte going from 0 to 1, and the emulator no
 * longer runs this MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Phone {

    @Test
    public void exitSavesTheScoresAndEnds() throws Exception {
        assertEquals(0, savedRecord()[5]);
        menu(4);
        assertEquals(1, savedRecord()[5]);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
