/*
 * Stand-in for the native engine's input, for Robolectric: MainActivity's natives, which the engine
 * library defines, append what they receive, in order, to a list that a run or a test reads.
 */
package org.norvozo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowNativeActivity {
    /** The engine's input: "key CODE down", "key CODE up" and "char C". */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void nativeKey(int keyCode, boolean down) {
        received.add("key " + keyCode + (down ? " down" : " up"));
    }

    @Implementation
    protected static void nativeChar(int ch) {
        // The cast keeps only 16 bits, so a code point above U+FFFF is recorded cut short.
        received.add("char " + (char) ch);
    }

    @Resetter
    public static void reset() {
        received.clear();
    }
}
