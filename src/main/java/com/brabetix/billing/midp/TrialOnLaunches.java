/*
 * Keeps a launch count in a record store of its own: expirationOnLaunches reads it without
 * changing it and, once the limit is reached, shows the message and returns true, and
 * setIsCheckedExpiration adds one for a launch that passed. Both go through countLaunches, which
 * opens and closes the store on every call, so nothing is cached between them.
 */
package com.brabetix.billing.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Trial limited by launches: MasUrl.MAS_EXPIRATION_LAUNCHES launches play, and every later one
 * shows MasUrl.DISPLAY_MESSAGE instead. The launches that passed are counted in a record store of
 * its own.
 */
public class TrialOnLaunches {

    private static final String LAUNCHES_RECORD_STORE = "MasTrialLaunches";

    /**
     * Returns true, with the message on the MIDlet's display, once the trial's launches are used
     * up.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        // Passing 0 only reads the count: with a limit of 3, counts 0 to 2 play and 3 shows the
        // alert.
        if (countLaunches(0) < MasUrl.MAS_EXPIRATION_LAUNCHES) {
            return false;
        }
        Alert alert = new Alert(null, MasUrl.DISPLAY_MESSAGE, null, AlertType.INFO);
        // FOREVER keeps the message on screen until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert);
        return true;
    }

    /**
     * Counts this launch, which passed the check.
     */
    public static void setIsCheckedExpiration() {
        countLaunches(1);
    }

    /**
     * Adds passed to the stored count and returns the new count. Record 1 holds the count as an
     * int. A store that cannot be read counts as used up.
     */
    private static int countLaunches(int passed) {
        try {
            RecordStore recordstore = RecordStore.openRecordStore(LAUNCHES_RECORD_STORE, true);
            boolean empty = recordstore.getNumRecords() == 0;
            int launches = passed;
            if (!empty) {
                // Record IDs start at 1, so the first record added to a new store is the one read
                // here.
                launches += new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1))).readInt();
            }
            if (passed != 0) {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                new DataOutputStream(bytearrayoutputstream).writeInt(launches);
                byte record[] = bytearrayoutputstream.toByteArray();
                // The first write adds the record and later writes replace it, so the store always
                // holds at most that one record.
                if (empty) {
                    recordstore.addRecord(record, 0, record.length);
                } else {
                    recordstore.setRecord(1, record, 0, record.length);
                }
            }
            recordstore.closeRecordStore();
            return launches;
        } catch (Exception e) {
            // Integer.MAX_VALUE is never below the limit, so an unusable store shows the message.
            return Integer.MAX_VALUE;
        }
    }
}
