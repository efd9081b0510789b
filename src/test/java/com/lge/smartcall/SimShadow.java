package com.lge.smartcall;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's TelephonyManager, plus the line number per SIM slot that the phone gives through
 * getLine1Number(int), which Robolectric leaves unanswered.
 */
@Implements(TelephonyManager.class)
public class SimShadow extends ShadowTelephonyManager {

    /**
     * The map is static, so numbers set before any TelephonyManager exists still apply. It lasts
     * until reset.
     */
    private static final Map<Integer, String> lineNumbers = new HashMap<>();

    public static void setLine1Number(int slot, String number) {
        lineNumbers.put(slot, number);
    }

    @Implementation
    protected String getLine1Number(int slot) {
        // This is null for a slot with no number set.
        return lineNumbers.get(slot);
    }

    @Resetter
    public static void reset() {
        lineNumbers.clear();
        // The parent's state is cleared too.
        ShadowTelephonyManager.reset();
    }
}
