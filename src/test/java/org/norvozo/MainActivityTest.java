/*
 * Robolectric tests of the game activity, with the native engine replaced by shadows:
 * ShadowNativeActivity skips the library load and ShadowMainActivity records the key and character
 * calls. One test follows the static running flags and the Wi-Fi multicast lock from creation to
 * destruction. The other checks how the soft-keyboard field turns typed text, key events and the
 * Done action into engine input. The static flags are cleared after each test so that later
 * launcher tests don't hand off.
 */
package org.norvozo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void clear() {
        MainActivity.running = MainActivity.running113 = false;
    }

    /** Starts the game activity as the launcher's PLAY does. */
    static <T extends MainActivity> ActivityController<T> start(Class<T> cls) {
        // setup() runs the activity through create, start and resume, so the test starts from a
        // resumed game.
        return Robolectric.buildActivity(cls, new Intent(Phone.app(), cls)).setup();
    }

    @Test
    public void startSetsRunningAndHoldsTheMulticastLockUntilDestroyed() {
        ActivityController<MainActivity> c = start(MainActivity.class);
        assertTrue(MainActivity.running);
        assertFalse(MainActivity.running113);
        WifiManager wm = (WifiManager) c.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Exactly one lock is held while the activity is alive, and none after destroy.
        assertEquals(1, shadowOf(wm).getActiveLockCount());
        c.destroy();
        assertFalse(MainActivity.running);
        assertEquals(0, shadowOf(wm).getActiveLockCount());
        // MainActivity113 sets its own flag, running113.
        start(MainActivity113.class);
        assertTrue(MainActivity.running113);
    }

    @Test
    public void keyboardSendsCharactersKeysAndDoneToTheEngine() {
        MainActivity m = start(MainActivity.class).get();
        InputMethodManager imm = (InputMethodManager) m.getSystemService(Context.INPUT_METHOD_SERVICE);
        m.toggleKeyboard();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = m.findViewById(android.R.id.content);
        // toggleKeyboard adds the field as the last child of the content view.
        EditText edit = (EditText) content.getChildAt(content.getChildCount() - 1);
        assertTrue(edit.hasFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());

        edit.getText().append("ok");
        // Each typed character goes to the engine at once and the field is emptied, so it reads
        // back empty.
        assertEquals("", edit.getText().toString());
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        // BACK and VOLUME_UP reach the engine as nothing; only DEL (67) passes through, down and
        // up.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Done is sent as ENTER (keycode 66), with a down and an up.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("char o", "char k", "key 67 down", "key 67 up",
                "key 66 down", "key 66 up"), ShadowMainActivity.received);

        // A second toggle hides the field and closes the soft keyboard.
        m.toggleKeyboard();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, edit.getVisibility());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
