/*
 * Stand-in for the trial library com.fourthpass.billing.midp, a billing service that no registry
 * serves. It always answers as for a user who has not paid: after FREE_LAUNCHES launches, counted
 * in a record store of its own, the trial has expired and its screen covers the game.
 */
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {

    public static final int FREE_LAUNCHES = 5;

    private static boolean isCheckedExpiration = false;

    /**
     * Counts this launch, one record a launch. Returns true, with the trial-ended screen shown,
     * once the count is past FREE_LAUNCHES or the count cannot be kept.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        int launches = FREE_LAUNCHES + 1;
        try {
            RecordStore store = RecordStore.openRecordStore("TrialOnLaunches", true);
            store.addRecord(new byte[] { 1 }, 0, 1);
            launches = store.getNumRecords();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (launches <= FREE_LAUNCHES) {
            return false;
        }
        Form form = new Form("试用结束");
        form.append("试用次数已经用完，谢谢使用。");
        Display.getDisplay(midlet).setCurrent(form);
        return true;
    }

    public static void setIsCheckedExpiration() {
        isCheckedExpiration = true;
    }
}
