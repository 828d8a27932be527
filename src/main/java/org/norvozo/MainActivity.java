/*
 * Hosts a native game in a NativeActivity and connects it to Android services. Static flags are
 * raised while an instance lives, and a Wi-Fi multicast lock is held from onCreate until
 * onDestroy. toggleKeyboard lazily builds an almost invisible EditText on the UI thread and then
 * alternately shows and hides the soft keyboard. Typed characters reach native code through
 * nativeChar, while key events and the IME Done action reach it through nativeKey.
 */
package org.norvozo;

import android.app.NativeActivity;

public class MainActivity extends NativeActivity {
    public static native void nativeKey(int keyCode, boolean down);
    public static native void nativeChar(int ch);

    /**
     * These flags are static so they can be read without an activity reference, and volatile so
     * writes from the lifecycle methods are visible to other threads. running113 is set only when
     * the created instance is the MainActivity113 subclass.
     */
    static volatile boolean running = false, running113 = false;
    private android.net.wifi.WifiManager.MulticastLock multicastLock;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        // The flags are raised before super.onCreate, so they are already set while the superclass
        // starts up.
        running = true;
        running113 = (this instanceof MainActivity113);
        super.onCreate(savedInstanceState);
        try {
            android.net.wifi.WifiManager wm =
                (android.net.wifi.WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                multicastLock = wm.createMulticastLock("ra3-lan");
                // The lock is not reference-counted, so the single release in onDestroy frees it.
                // Any failure, such as a missing permission, is swallowed and leaves multicastLock
                // null.
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        // The game no longer runs, so the launcher shows again instead of handing off to it, and
        // Wi-Fi stops holding multicast for it.
        running = running113 = false;
        // multicastLock is null when the Wi-Fi service was absent or creating the lock failed.
        if (multicastLock != null) multicastLock.release();
        super.onDestroy();
    }

    private android.widget.EditText edit;
    private boolean shown;

    /**
     * Each call flips between showing and hiding the keyboard. The work is posted with
     * runOnUiThread because views may only be touched on the UI thread.
     */
    public void toggleKeyboard() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                // The field is created on the first toggle and reused on every later one.
                if (edit == null) {
                    edit = new android.widget.EditText(MainActivity.this);
                    // Near-zero alpha and the 8x8 size set below keep the field effectively
                    // invisible while it can still hold focus for the IME.
                    edit.setAlpha(0.01f);
                    // The visible-password variation and the no-suggestions flag discourage
                    // autocorrect, so input arrives as plain committed characters.
                    edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    edit.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE
                        | android.view.inputmethod.EditorInfo.IME_FLAG_NO_FULLSCREEN
                        | android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    edit.addTextChangedListener(new android.text.TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Only the newly inserted range is forwarded, and the s.length() bound
                            // keeps the index inside the text. For example, committing "ab" into
                            // the empty field gives start 0 and count 2, which sends 'a' and then
                            // 'b'.
                            for (int i = start; i < start + count && i < s.length(); i++)
                                nativeChar(s.charAt(i));
                        }
                        public void afterTextChanged(android.text.Editable e) {
                            // Clearing keeps the buffer empty, so each insertion starts at 0. The
                            // clear fires onTextChanged with count 0, which sends nothing, and the
                            // length check ends the afterTextChanged call that the clear triggers.
                            if (e.length() > 0) e.clear();
                        }
                    });
                    edit.setOnKeyListener(new android.view.View.OnKeyListener() {
                        public boolean onKey(android.view.View v, int code,
                                             android.view.KeyEvent ev) {
                            // Back and the volume keys return false so the system still handles
                            // them.
                            if (code == android.view.KeyEvent.KEYCODE_BACK) return false;
                            if (code == android.view.KeyEvent.KEYCODE_VOLUME_UP
                                    || code == android.view.KeyEvent.KEYCODE_VOLUME_DOWN
                                    || code == android.view.KeyEvent.KEYCODE_VOLUME_MUTE)
                                return false;
                            // Actions other than down and up are consumed without being forwarded.
                            if (ev.getAction() == android.view.KeyEvent.ACTION_DOWN
                                    || ev.getAction() == android.view.KeyEvent.ACTION_UP)
                                nativeKey(code, ev.getAction() == android.view.KeyEvent.ACTION_DOWN);
                            return true;
                        }
                    });
                    edit.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
                        public boolean onEditorAction(android.widget.TextView v, int actionId,
                                                      android.view.KeyEvent ev) {
                            // The IME Done action is replayed as a full Enter press and release.
                            nativeKey(android.view.KeyEvent.KEYCODE_ENTER, true);
                            nativeKey(android.view.KeyEvent.KEYCODE_ENTER, false);
                            return true;
                        }
                    });
                    android.widget.FrameLayout.LayoutParams lp =
                        new android.widget.FrameLayout.LayoutParams(8, 8);
                    addContentView(edit, lp);
                }
                // shown records what this method last requested, and closing the keyboard by other
                // means does not reset it.
                if (!shown) {
                    edit.setVisibility(android.view.View.VISIBLE);
                    edit.requestFocus();
                    imm.showSoftInput(edit, android.view.inputmethod.InputMethodManager.SHOW_FORCED);
                    shown = true;
                } else {
                    // Clearing focus and setting the view to GONE stops the field from receiving
                    // key events while the keyboard is hidden.
                    imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                    edit.clearFocus();
                    edit.setVisibility(android.view.View.GONE);
                    shown = false;
                }
            }
        });
    }
}
