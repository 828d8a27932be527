/*
 * Passes the activity to s.g and logs a warning, rather than failing, when that call throws a
 * RuntimeException.
 */
package org.lorvolin.port135992;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException exc) {
            Log.w("AV-PORT-135992", "Update check unavailable", exc);
        }
    }
}
