// Stand-in for the platform's Phone of older Android releases and the modem behind its OEM RIL
// hook: it answers the AT commands SimSwitcher sends from its own state. The slots and their
// cards come from the system property "sims", a comma list of present/absent, one entry a slot.
package com.android.internal.telephony;

import android.os.AsyncResult;
import android.os.Message;

public class Phone {
    private final String[] mSims = System.getProperty("sims", "present,present").split(",");
    private int mActiveSlot = 0;

    /** strings is { option, line mode, AT command }; the reply's index 0 echoes the command. */
    public void invokeOemRilRequestStrings(String[] strings, Message response) {
        String command = strings[2];
        String[] result = null;
        Throwable exception = null;
        if (command.startsWith("AT!UIMS=")) {
            int slot = Integer.parseInt(command.substring("AT!UIMS=".length()));
            if (slot >= 0 && slot < mSims.length) {
                mActiveSlot = slot;
                result = new String[] {command, "OK"};
            } else {
                result = new String[] {command, "ERROR"};
            }
        } else if (command.equals("AT!UIMS?")) {
            result = new String[] {command, "!UIMS: " + mActiveSlot, "OK"};
        } else if (command.equals("AT+CPIN?")) {
            if (mSims[mActiveSlot].trim().equals("present")) {
                result = new String[] {command, "+CPIN: READY", "OK"};
            } else {
                exception = new RuntimeException("+CME ERROR: SIM not inserted");
            }
        } else {
            result = new String[] {command, "ERROR"};
        }
        AsyncResult.forMessage(response, result, exception);
        response.sendToTarget();
    }
}
