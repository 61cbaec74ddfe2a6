// Stand-in for the platform's PhoneFactory of older Android releases, which a phone's system
// image supplies and Robolectric's android-all lacks: it makes the one stand-in Phone.
package com.android.internal.telephony;

import android.content.Context;

public class PhoneFactory {
    private static Phone sPhone;

    public static void makeDefaultPhone(Context context) {
        sPhone = new Phone();
    }

    /**
     * Returns null before makeDefaultPhone here; the platform throws instead.
     */
    public static Phone getDefaultPhone() {
        return sPhone;
    }
}
