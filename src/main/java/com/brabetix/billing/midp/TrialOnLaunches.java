/*
 * Gates a trial by counting launches as records in the masLaunches store. expirationOnLaunches
 * only reads the record count, and setIsCheckedExpiration only adds one record, so a check sees
 * just the launches counted before it.
 */
package com.brabetix.billing.midp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Trial by launch count, with its settings in MasUrl. Each counted launch is one record in a
 * record store of its own.
 */
public class TrialOnLaunches {

    private static final String LAUNCH_STORE = "masLaunches";

    /**
     * True, with MasUrl.DISPLAY_MESSAGE shown on the MIDlet's display, once the counted launches
     * have reached MasUrl.MAS_EXPIRATION_LAUNCHES or MasUrl.MAS_EXPIRATION_DATE (-1 for none) has
     * passed. A store that cannot be read counts as expired.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        int launches;
        try {
            RecordStore store = RecordStore.openRecordStore(LAUNCH_STORE, true);
            // The number of records is the launch count; what the records hold is never read here.
            launches = store.getNumRecords();
            store.closeRecordStore();
        } catch (Exception ex) {
            // Setting the count to the limit makes the test below fail, so any store error ends in
            // the message.
            launches = MasUrl.MAS_EXPIRATION_LAUNCHES;
        }
        if (launches < MasUrl.MAS_EXPIRATION_LAUNCHES
                && (MasUrl.MAS_EXPIRATION_DATE == -1 || System.currentTimeMillis() < MasUrl.MAS_EXPIRATION_DATE)) {
            return false;
        }
        Alert alert = new Alert(null, MasUrl.DISPLAY_MESSAGE, null, AlertType.INFO);
        // With Alert.FOREVER the alert stays until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert);
        return true;
    }

    /**
     * Counts this launch.
     */
    public static void setIsCheckedExpiration() {
        try {
            RecordStore store = RecordStore.openRecordStore(LAUNCH_STORE, true);
            // One zero byte per launch; only the record count matters.
            store.addRecord(new byte[1], 0, 1);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}
