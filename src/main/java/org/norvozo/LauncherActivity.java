/*
 * Runs the launcher screen: builds the whole interface in code, finds the game file on the
 * device's storage, checks that the files the engine needs are present, then writes the chosen
 * options to launcher.cfg and starts the game activity. After onCreate builds the views, each
 * onResume calls refreshGame, which either asks for storage access or searches for the game on a
 * background thread; it then calls showGame, which calls scanLanguages, which calls scanMods and
 * then checkFiles. checkFiles verifies the files on another thread and is the step that enables
 * PLAY; play then calls launch. The shared state is prefs, gamePath, busy, filesOk and checkGen;
 * the views must exist before any of these methods run.
 */
package org.norvozo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.lorvolin.port135992.Entry;

/**
 * Views and prefs are only touched on the UI thread; the two worker threads (game search and file
 * check) report back through runOnUiThread or status.
 */
public class LauncherActivity extends Activity {

    /**
     * File names accepted as the game file, matched case-insensitively; their order is the
     * preference when one folder holds several.
     */
    static final String[] GAME_FILES = { "ra3_1.12.game" };
    /**
     * Lowercase hex digests that checkFiles compares with sha256 of the game file; a match gives
     * READY, any other value gives the unknown-build warning but still allows the start.
     */
    static final String[] GAME_SHA256 = { "5d6540ca9d2ee431a99d8051f5cfe22f8240b42a3b52d0de094dda8d7d4508e8" };

    /**
     * Stays null when onCreate hands off to an already running game, and onResume uses that to do
     * nothing.
     */
    SharedPreferences prefs;
    /**
     * Rebuilt by scanLanguages, which always leaves at least one entry.
     */
    List<String> languages = new ArrayList<>();
    /**
     * After scanMods the first entry is always the empty string, meaning no mod; the others are
     * "folder/file.skudef" strings.
     */
    List<String> mods = new ArrayList<>();
    /**
     * Absolute path of the game file itself, not its folder; empty means no game is known.
     */
    String gamePath = "";

    /**
     * Created in buildUi; every method that sets text or listeners on them must run after buildUi.
     */
    TextView langValue, modValue, uiValue, gameText, statusText, warnText, playButton;
    /**
     * True while a game search or file check runs; play refuses to start and refreshGame starts no
     * second search. Volatile because it is written on one thread and read on others.
     */
    volatile boolean busy;
    /**
     * Set true only by the UI-thread result of a file check that found nothing critical missing;
     * play does nothing while it is false.
     */
    boolean filesOk;
    /**
     * Generation counter for file checks. Each checkFiles takes the next number, and a worker
     * whose number is no longer current stops and drops its result, so only the newest check
     * changes the UI. Example: two quick language changes start checks 1 and 2; worker 1 returns
     * at its next file.
     */
    int checkGen;

    /**
     * Created once in onCreate and used by label for every text view.
     */
    Typeface condensed, condensedBold;

    /**
     * ARGB colours shared by the drawables and the text views.
     */
    static final int RED = 0xFFD0161A;
    static final int RED_DARK = 0xFF6E0A0C;
    static final int RED_GLOW = 0xFFFF3B30;
    static final int STEEL = 0xFF2A2D31;
    static final int STEEL_LIGHT = 0xFF4A4F55;
    static final int STEEL_EDGE = 0xFF7B828A;
    static final int YELLOW = 0xFFFFC21A;
    static final int TEXT = 0xFFECEAE4;
    static final int TEXT_DIM = 0xFF9DA3A8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the hand-off check, so it also runs when this activity finishes at once.
        Entry.show(this);
        // The game activity is already running in this process: bring it back to the front instead
        // of showing a second launcher. running113 picks which of the two game activities to
        // reorder.
        if (MainActivity.running) {
            startActivity(new Intent(this,
                    MainActivity.running113 ? MainActivity113.class : MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            // prefs is still null here, which is how onResume knows to skip its work.
            finish();
            return;
        }
        // The no-title feature has to be requested before setContentView, which buildUi calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        prefs = getSharedPreferences("launcher", MODE_PRIVATE);
        condensed = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        condensedBold = Typeface.create("sans-serif-condensed", Typeface.BOLD);

        // The saved path in prefs wins; gamepath.txt is read only when there is none. readText
        // returns an empty string for a missing file, so gamePath stays empty and refreshGame then
        // searches.
        gamePath = prefs.getString("gamepath", "");
        if (gamePath.isEmpty())
            gamePath = readText(new File(getFilesDir(), "gamepath.txt")).trim();

        // Builds the views before the first onResume, which needs them in refreshGame.
        buildUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (prefs == null) return;   // onCreate handed off to the running game
        // Runs on every resume, so returning from the storage-permission screen rescans at once.
        refreshGame();
        // The immersive flags are applied again on each resume, not only once in onCreate.
        hideSystemUi();
    }

    void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Converts dp to whole pixels, truncating. Example: at density 2.75, dp(6) is 16.5, which
     * becomes 16 px.
     */
    int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    /**
     * Below Android 11 this is always true without any check; from Android 11 on, all-files access
     * must have been granted.
     */
    boolean hasStorage() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || Environment.isExternalStorageManager();
    }

    // ---- Layout ----

    LinearLayout optionRow(LinearLayout parent, String name, String hint) {
        // Each option row has a name over a hint on the left and a 1 px translucent separator
        // added after it. The row is returned so the caller can append its control, which then
        // sits at the right edge.
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, dp(6), 0, dp(6));
        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.addView(label(name, 12, TEXT, true, 0.1f));
        TextView h = label(hint, 9.5f, TEXT_DIM, false, 0f);
        h.setPadding(0, dp(2), dp(8), 0);
        txt.addView(h);
        // Width 0 with weight 1 gives the text column all spare width, which pushes any control
        // added later to the right.
        r.addView(txt, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        parent.addView(r);
        View sep = new View(this);
        sep.setBackgroundColor(0x33FFFFFF);
        // The separator is 1 pixel tall regardless of density.
        parent.addView(sep, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        return r;
    }

    static boolean logDefault() {
        // Builds whose version name does not start with a digit log by default.
        String cur = BuildConfig.VERSION_NAME;
        // An empty version name maps to 'x', which is not a digit, so logging defaults to on.
        char major = cur.isEmpty() ? 'x' : cur.charAt(0);
        return !Character.isDigit(major);
    }

    // HUD size presets, in percent.
    static final int[] UI_SCALES = { 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200 };

    /**
     * Finds the index of the largest preset not above the stored value, moves it by d and clamps
     * it, with no wrap-around. Example: a stored 115 maps to index 1 (110), and +1 gives 120. A
     * value below 100 stays at index 0, so +1 gives 110.
     */
    void stepUiScale(int d) {
        int cur = prefs.getInt("ui_scale", 110);
        int i = 0;
        for (int k = 0; k < UI_SCALES.length; k++)
            if (UI_SCALES[k] <= cur) i = k;
        i = Math.max(0, Math.min(UI_SCALES.length - 1, i + d));
        prefs.edit().putInt("ui_scale", UI_SCALES[i]).apply();
        showUiScale();
    }

    /**
     * The default of 110 must match the default used in stepUiScale and launch.
     */
    void showUiScale() { uiValue.setText(prefs.getInt("ui_scale", 110) + "%"); }

    void buildUi() {
        // Children stack in the order they are added: the backdrop at the back, then the
        // two-column row, then the status overlay on top.
        FrameLayout root = new FrameLayout(this);
        // The field is assigned here because refreshGame and checkFiles drive its progress bar.
        backdrop = new Backdrop(this);
        root.addView(backdrop, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(28), dp(14), dp(28), dp(22));
        root.addView(row, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Left column: wordmark and buttons.
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        row.addView(left, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));

        left.addView(label("COMMAND & CONQUER", 11, TEXT_DIM, true, 0.3f));
        TextView title = label("RED ALERT 3", 34, RED, true, 0.04f);
        title.setSingleLine(true);
        title.setShadowLayer(dp(10), 0, dp(2), 0xCC000000);
        left.addView(title);
        TextView sub = label("NATIVE  •  ANDROID", 10, YELLOW, true, 0.35f);
        sub.setPadding(dp(2), dp(2), 0, dp(12));
        left.addView(sub);

        playButton = menuButton("PLAY", true);
        playButton.setOnClickListener(v -> play());
        // PLAY starts disabled and dimmed. Only refreshGame (the storage-access path) or a
        // successful file check enables it.
        playButton.setEnabled(false);
        playButton.setAlpha(0.35f);
        left.addView(playButton, buttonLp());
        TextView folder = menuButton("GAME FOLDER", false);
        folder.setOnClickListener(v -> chooseFolder());
        left.addView(folder, buttonLp());
        TextView exit = menuButton("EXIT", false);
        // finishAndRemoveTask also removes the task from the recent apps list.
        exit.setOnClickListener(v -> finishAndRemoveTask());
        left.addView(exit, buttonLp());

        // Pushes the credit line to the bottom of the left column.
        View spacer = new View(this);
        // A height of 0 with weight 1 takes all the leftover height in the column.
        left.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));
        gameText = label("", 10, TEXT_DIM, false, 0);
        left.addView(gameText);
        TextView ver = label(versionLabel(), 9, 0xFF6B7176, false, 0.2f);
        left.addView(ver);

        // Right column: options, shown as a raised tactical panel.
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(new PanelDrawable());
        panel.setPadding(dp(18), dp(12), dp(18), dp(10));
        LinearLayout.LayoutParams plp =
                new LinearLayout.LayoutParams(dp(330), LinearLayout.LayoutParams.MATCH_PARENT);
        plp.leftMargin = dp(24);
        row.addView(panel, plp);

        TextView ph = label("OPTIONS", 15, TEXT, true, 0.3f);
        ph.setPadding(0, 0, 0, dp(4));
        panel.addView(ph);
        View rule = new View(this);
        rule.setBackgroundColor(RED);
        panel.addView(rule, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(2)));

        ScrollView sv = new ScrollView(this);
        LinearLayout opts = new LinearLayout(this);
        opts.setOrientation(LinearLayout.VERTICAL);
        opts.setPadding(0, dp(8), 0, 0);
        sv.addView(opts);
        // A height of 0 with weight 1 makes the scroll view fill the panel below the header and
        // the rule, so long option lists scroll instead of growing the panel.
        panel.addView(sv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout lr = optionRow(opts, "INTERFACE LANGUAGE",
                "Language files found in the game folder");
        LinearLayout sel = new LinearLayout(this);
        sel.setGravity(Gravity.CENTER_VERTICAL);
        TextView prev = arrow("◀"), next = arrow("▶");
        // langValue is filled by showLanguage once refreshGame runs.
        langValue = label("", 12, TEXT, true, 0.12f);
        langValue.setGravity(Gravity.CENTER);
        langValue.setMinWidth(dp(80));
        prev.setOnClickListener(v -> stepLanguage(-1));
        next.setOnClickListener(v -> stepLanguage(1));
        sel.addView(prev); sel.addView(langValue); sel.addView(next);
        lr.addView(sel);

        // Mods: picked from the Mods folder of the game folder.
        LinearLayout mr = optionRow(opts, "MOD",
                "Mods in the Mods folder of the game folder "
                + "(copy them there from Documents/Red Alert 3/Mods)");
        LinearLayout msel = new LinearLayout(this);
        msel.setGravity(Gravity.CENTER_VERTICAL);
        TextView mprev = arrow("◀"), mnext = arrow("▶");
        modValue = label("", 12, TEXT, true, 0.12f);
        modValue.setGravity(Gravity.CENTER);
        modValue.setMinWidth(dp(80));
        modValue.setMaxWidth(dp(220));
        modValue.setSingleLine(true);
        modValue.setEllipsize(TextUtils.TruncateAt.END);
        mprev.setOnClickListener(v -> stepMod(-1));
        mnext.setOnClickListener(v -> stepMod(1));
        msel.addView(mprev); msel.addView(modValue); msel.addView(mnext);
        mr.addView(msel);
        // The mods list is still empty here, so this shows the saved mod or "NONE FOUND"; scanMods
        // later corrects both the list and the saved value.
        showMod();

        LinearLayout ur = optionRow(opts, "HUD SIZE",
                "Enlarges the minimap, build menu and other corner panels");
        LinearLayout usel = new LinearLayout(this);
        usel.setGravity(Gravity.CENTER_VERTICAL);
        TextView uprev = arrow("◀"), unext = arrow("▶");
        uiValue = label("", 12, TEXT, true, 0.12f);
        uiValue.setGravity(Gravity.CENTER);
        uiValue.setMinWidth(dp(80));
        uprev.setOnClickListener(v -> stepUiScale(-1));
        unext.setOnClickListener(v -> stepUiScale(1));
        usel.addView(uprev); usel.addView(uiValue); usel.addView(unext);
        ur.addView(usel);
        // Shows the stored HUD size as soon as the row exists.
        showUiScale();

        // The keys and defaults passed here must match those read back in launch (button_size 100,
        // button_opacity 100, rotate_speed 300). Each value array must be ascending for the step
        // search in stepRow.
        stepRow(opts, "BUTTON SIZE",
                "Size of the on-screen hotkey buttons",
                "button_size", new int[]{ 80, 90, 100, 110, 120, 130, 140, 150, 160, 180, 200 }, 100);
        stepRow(opts, "BUTTON OPACITY",
                "How solid the on-screen buttons are (lower: more of the map shows through)",
                "button_opacity", new int[]{ 30, 40, 50, 60, 70, 80, 90, 100 }, 100);
        stepRow(opts, "CAMERA ROTATION",
                "How fast a two-finger drag turns the camera",
                "rotate_speed", new int[]{ 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000 }, 300);
        // Defaults here must match launch: pan_invert false, cutscenes true, wide_screen false,
        // fast_shaders false, log from logDefault.
        toggleRow(opts, "DRAG THE MAP",
                "Swipe moves the map under your finger (off: swipe moves the camera, like the mouse)",
                "pan_invert", false);
        toggleRow(opts, "CUTSCENES",
                "Intro, briefings and campaign videos", "cutscenes", true);
        toggleRow(opts, "WIDE SCREEN",
                "The game fills the whole screen instead of 16:9 (more of the map, buttons on top)",
                "wide_screen", false);
        toggleRow(opts, "FAST SHADERS",
                "Lower precision in pixel shaders: faster on Mali and weaker GPUs, "
                + "rare visual glitches", "fast_shaders", false);
        toggleRow(opts, "LOG FILE",
                "Writes /sdcard/ra3_native.log for bug reports", "log", logDefault());

        // Filled by showLanguage with the single-language warning.
        warnText = label("", 10, YELLOW, false, 0);
        warnText.setPadding(0, dp(8), 0, 0);
        opts.addView(warnText);

        // Overlay that never pushes the credit line around and never eats
        // space from the options panel.
        statusText = label("", 10, YELLOW, true, 0.15f);
        // Anchored bottom-left with the same 28 dp side margin as the row, so it lines up with the
        // left column.
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT);
        slp.leftMargin = dp(28);
        slp.bottomMargin = dp(14);
        root.addView(statusText, slp);

        // Called only after every view exists, since the methods that follow rely on them.
        setContentView(root);
    }

    // Sets the status line; safe to call from any thread.
    void status(String text, int color) {
        // runOnUiThread runs the block immediately when the caller is already on the UI thread,
        // and otherwise queues it.
        runOnUiThread(() -> {
            statusText.setText(text);
            statusText.setTextColor(color);
        });
    }

    /**
     * Returns new params on each call, giving each menu button 230 by 40 dp and a 9 dp gap below.
     */
    LinearLayout.LayoutParams buttonLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(230), dp(40));
        lp.bottomMargin = dp(9);
        return lp;
    }

    // ---- small widgets ----

    // Option step: the selector cycles through presets instead of asking for
    // a number in a dialog.
    void stepRow(LinearLayout parent, String name, String hint, String key, int[] values, int def) {
        // A generic preset selector: the same index search and clamp as stepUiScale, applied to
        // any integer key. Example: for button opacity with a stored value of 100, the index is 7,
        // and the left arrow stores 90.
        LinearLayout r = optionRow(parent, name, hint);
        LinearLayout sel = new LinearLayout(this);
        sel.setGravity(Gravity.CENTER_VERTICAL);
        TextView prev = arrow("◀"), next = arrow("▶");
        TextView value = label("", 12, TEXT, true, 0.12f);
        value.setGravity(Gravity.CENTER);
        value.setMinWidth(dp(80));
        // Reads prefs on every call, so the label always shows what was last written; the "%"
        // suffix is added for every row.
        Runnable show = () -> value.setText(prefs.getInt(key, def) + "%");
        IntConsumer step = d -> {
            int cur = prefs.getInt(key, def);
            int i = 0;
            // The last index whose preset is not above the current value; if the value is below
            // all of them, index 0 is used.
            for (int k = 0; k < values.length; k++) if (values[k] <= cur) i = k;
            i = Math.max(0, Math.min(values.length - 1, i + d));
            prefs.edit().putInt(key, values[i]).apply();
            show.run();
        };
        prev.setOnClickListener(v -> step.accept(-1));
        next.setOnClickListener(v -> step.accept(1));
        sel.addView(prev); sel.addView(value); sel.addView(next);
        r.addView(sel);
        show.run();
    }

    // Boolean option as a two-state switch: red "ON", steel "OFF".
    void toggleRow(LinearLayout parent, String name, String hint, String key, boolean def) {
        // Tapping the switch flips the stored boolean; def applies only while the key has never
        // been written.
        LinearLayout r = optionRow(parent, name, hint);
        TextView sw = label("", 11, TEXT, true, 0.15f);
        sw.setGravity(Gravity.CENTER);
        sw.setMinWidth(dp(54));
        sw.setPadding(dp(6), dp(5), dp(6), dp(5));
        // Reads the stored value on each run, so the initial paint and every repaint after a tap
        // agree with prefs.
        Runnable paint = () -> {
            boolean on = prefs.getBoolean(key, def);
            sw.setText(on ? "ON" : "OFF");
            sw.setTextColor(on ? TEXT : TEXT_DIM);
            int top, bot, edge, tp, bp;
            if (on) { top = RED; bot = RED_DARK; edge = 0xFFFF6A5E; tp = 0xFFFF4A3E; bp = RED; }
            else { top = STEEL_LIGHT; bot = STEEL; edge = STEEL_EDGE; tp = 0xFF5A6066; bp = 0xFF33373B; }
            sw.setBackground(bevel(top, bot, edge, tp, bp));
        };
        paint.run();
        sw.setOnClickListener(v -> {
            // Writes the flipped value first, then repaints from prefs.
            prefs.edit().putBoolean(key, !prefs.getBoolean(key, def)).apply();
            paint.run();
        });
        r.addView(sw);
    }

    /**
     * The size is in sp, and letter spacing is in ems. Font padding is turned off so line heights
     * stay tight.
     */
    TextView label(String s, float sp, int color, boolean bold, float spacing) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(bold ? condensedBold : condensed);
        t.setLetterSpacing(spacing);
        t.setIncludeFontPadding(false);
        return t;
    }

    /**
     * A small selector arrow with the steel bevel that turns red-edged while pressed.
     */
    TextView arrow(String s) {
        TextView t = label(s, 12, YELLOW, true, 0);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(8), dp(4), dp(8), dp(4));
        t.setBackground(bevel(STEEL_LIGHT, STEEL, STEEL_EDGE, 0xFF5A6066, 0xFF33373B));
        return t;
    }

    // A command button: slanted, with a colored bar on the left.
    TextView menuButton(String s, boolean primary) {
        TextView t = label(s, 15, TEXT, true, 0.2f);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(dp(18), 0, dp(14), 0);
        // ButtonDrawable paints the whole shape, including its pressed look.
        t.setBackground(new ButtonDrawable(primary));
        // Clickable makes the view report pressed states to the stateful drawable.
        t.setClickable(true);
        return t;
    }

    /**
     * Two vertical gradients with a 1 dp stroke. The pressed state must be added first because
     * StateListDrawable uses the first matching entry, and the empty state set matches every
     * state.
     */
    StateListDrawable bevel(int top, int bottom, int edge, int topP, int bottomP) {
        GradientDrawable n = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ top, bottom });
        n.setStroke(dp(1), edge);
        GradientDrawable p = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ topP, bottomP });
        p.setStroke(dp(1), RED_GLOW);
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{ android.R.attr.state_pressed }, p);
        d.addState(new int[]{}, n);
        return d;
    }

    // ---- State ----

    Backdrop backdrop;

    /**
     * A full-screen background drawn each frame: a dark gradient, a red spotlight, scanlines, a
     * thin top line and a striped loader bar at the bottom. The bar either fills to a progress
     * value or runs a sweep while indeterminate.
     */
    class Backdrop extends View {
        Backdrop(Context c) { super(c); }
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * target is the progress asked for and shown the value drawn, both fractions 0 to 1; shown
         * catches up to target a little each frame.
         */
        float target = 0, shown = 0;
        boolean indeterminate;

        /**
         * Values below the drawn value are shown at once, while larger ones animate toward the
         * target in onDraw.
         */
        void setProgress(float v) {
            target = v;
            // Going back (re-scan) clears the displayed value too.
            if (v < shown) shown = v;
            invalidate();
        }

        void setIndeterminate(boolean on) { indeterminate = on; invalidate(); }

        @Override
        protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            // The gradient is rebuilt each frame so it follows the current size of the view.
            p.setShader(new LinearGradient(0, 0, 0, h,
                0xFF0C0D0F, 0xFF050505, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p);
            // Spotlight behind the wordmark.
            p.setShader(new RadialGradient(w * 0.28f, h * 0.35f, Math.max(w, h) * 0.6f,
                0x66A00D10, 0x00000000, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p);
            p.setShader(null);
            // Scanlines.
            p.setColor(0x0CFFFFFF);
            // One 1 px line every 3 dp down the whole height.
            for (int y = 0; y < h; y += dp(3)) c.drawRect(0, y, w, y + 1, p);

            // Loader bar at the bottom with a yellow filler.
            int bh = dp(8);
            p.setColor(RED_DARK);
            c.drawRect(0, h - bh - dp(3), w, h - bh, p);
            p.setColor(0xFF111111);
            c.drawRect(0, h - bh, w, h, p);
            long t = System.currentTimeMillis();
            // While indeterminate, the stripes move by t/12 px modulo one stripe period (2·bh), so
            // they appear to march; otherwise they stand still.
            float off = indeterminate ? (t / 12f % (bh * 2)) : 0;
            // The fill width is shown clamped to 0–1 times the width.
            float fillFrom = 0, fillTo = w * Math.max(0, Math.min(1, shown));
            if (indeterminate) {
                // Scanner sweep: a window of fill gliding across the bar.
                float span = w * 0.25f;
                // The sweep position moves 1 px every 4 ms and wraps at w + span, so a
                // quarter-width window enters from the left and leaves to the right. Example: with
                // w = 2000, span is 500 and one pass takes 2500 px, or 10 s.
                float pos = t / 4f % (w + span);
                fillFrom = pos - span;
                fillTo = pos;
            }
            Path s = new Path();
            // The stripes start two bar-heights left of zero, plus the offset, so the slanted
            // shapes also cover the left edge while they shift.
            for (float x = -bh * 2 + off; x < w + bh; x += bh * 2) {
                s.reset();
                s.moveTo(x, h);
                s.lineTo(x + bh, h - bh);
                s.lineTo(x + bh * 2, h - bh);
                s.lineTo(x + bh, h);
                s.close();
                // A stripe is lit when its horizontal extent overlaps the fill range; the others
                // are drawn in faint yellow.
                boolean lit = x + bh >= fillFrom && x <= fillTo;
                p.setColor(lit ? YELLOW : 0x40FFC21A);
                c.drawPath(s, p);
            }
            // Moves shown up by 0.04 per frame until it reaches the target. Example: a jump from 0
            // to 1 takes 25 frames.
            if (!indeterminate && shown < target) {
                shown = Math.min(target, shown + 0.04f);
                postInvalidateOnAnimation();
            }
            // The sweep needs a redraw on every frame for as long as it runs.
            if (indeterminate) postInvalidateOnAnimation();

            // Thin red line near the top edge.
            p.setColor(0x55D0161A);
            c.drawRect(0, dp(6), w, dp(7), p);
        }
    }

    /**
     * A panel shape with the top-left and bottom-right corners cut off, a mostly opaque dark
     * gradient, a steel outline and a red flag along the top-left cut. Alpha and colour filters
     * are ignored.
     */
    class PanelDrawable extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            // An 18 dp cut sets both corner chamfers and the flag's position.
            float cut = dp(18);
            Path path = new Path();
            path.moveTo(b.left + cut, b.top);
            path.lineTo(b.right, b.top);
            path.lineTo(b.right, b.bottom - cut);
            path.lineTo(b.right - cut, b.bottom);
            path.lineTo(b.left, b.bottom);
            path.lineTo(b.left, b.top + cut);
            path.close();
            p.setStyle(Paint.Style.FILL);
            p.setShader(new LinearGradient(0, b.top, 0, b.bottom,
                0xE0202327, 0xE0121416, Shader.TileMode.CLAMP));
            c.drawPath(path, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(1.5f));
            p.setColor(STEEL_EDGE);
            c.drawPath(path, p);
            // Red corner flag (top-left).
            p.setStyle(Paint.Style.FILL);
            p.setColor(RED);
            Path flag = new Path();
            // The flag is a 6 dp wide strip that runs parallel to the top-left chamfer.
            flag.moveTo(b.left, b.top + cut);
            flag.lineTo(b.left + cut, b.top);
            flag.lineTo(b.left + cut + dp(6), b.top);
            flag.lineTo(b.left, b.top + cut + dp(6));
            flag.close();
            c.drawPath(flag, p);
        }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * A slanted menu-button background that follows the pressed state itself. Primary buttons are
     * red with a yellow bar, the others steel with a red bar.
     */
    class ButtonDrawable extends Drawable {
        final boolean primary;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean pressed;
        ButtonDrawable(boolean primary) { this.primary = primary; }
        /**
         * Returning true makes the view pass its state changes to onStateChange.
         */
        @Override public boolean isStateful() { return true; }

        @Override protected boolean onStateChange(int[] state) {
            boolean pr = false;
            // Pressed is true when state_pressed is anywhere in the state set.
            for (int i : state) if (i == android.R.attr.state_pressed) pr = true;
            // Redraws only when the pressed flag actually changes; returning true tells the view
            // the appearance changed.
            if (pr != pressed) { pressed = pr; invalidateSelf(); return true; }
            return false;
        }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            // The right edge is a point at mid-height, set 14 dp in from the right corners.
            float sl = dp(14);
            Path path = new Path();
            path.moveTo(b.left, b.top);
            path.lineTo(b.right - sl, b.top);
            path.lineTo(b.right, b.top + b.height() / 2f);
            path.lineTo(b.right - sl, b.bottom);
            path.lineTo(b.left, b.bottom);
            path.close();
            int top, bot, stripe, edge;
            if (primary) {
                top = pressed ? 0xFFFF4A3E : RED;
                bot = pressed ? RED : RED_DARK;
                stripe = YELLOW; edge = 0xFFFF7A6E;
            } else {
                top = pressed ? 0xFF5E646A : STEEL_LIGHT;
                bot = pressed ? STEEL_LIGHT : STEEL;
                stripe = RED; edge = pressed ? RED_GLOW : STEEL_EDGE;
            }
            p.setStyle(Paint.Style.FILL);
            p.setShader(new LinearGradient(0, b.top, 0, b.bottom, top, bot, Shader.TileMode.CLAMP));
            c.drawPath(path, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(1.5f));
            p.setColor(edge);
            c.drawPath(path, p);
            // Accent bar.
            p.setStyle(Paint.Style.FILL);
            p.setColor(stripe);
            // A 5 dp accent bar along the left edge, drawn over the fill and the outline.
            c.drawRect(b.left, b.top, b.left + dp(5), b.bottom, p);
        }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    void refreshGame() {
        // Without storage access, PLAY is repurposed to open the permission screen, and the
        // language selector shows only the saved language, since no folder can be listed.
        if (!hasStorage()) {
            // Until access is granted there is nothing to scan.
            gameText.setText("STORAGE ACCESS NEEDED  •  tap PLAY to grant it");
            playButton.setEnabled(true);
            playButton.setAlpha(1f);
            playButton.setOnClickListener(v -> requestStorage());
            gameText.setTextColor(YELLOW);
            languages = new ArrayList<>(Collections.singletonList(prefs.getString("language", "russian")));
            showLanguage();
            return;
        }
        // Re-resolve the remembered file in its folder so the path names one
        // of GAME_FILES; clear it if the folder holds none.
        if (!gamePath.isEmpty() && new File(gamePath).exists()) {
            // If the folder no longer holds any name from GAME_FILES, np becomes empty and the
            // saved path is cleared. Otherwise the path switches to the file as it is listed
            // there, with its actual name.
            File p = new File(gamePath).getParentFile();
            File g = p == null ? null : gameFileIn(p);
            String np = g == null ? "" : g.getAbsolutePath();
            if (!np.equals(gamePath)) {
                gamePath = np;
                prefs.edit().putString("gamepath", gamePath).apply();
            }
        }
        // && binds tighter than ||, so this reads "a saved game file exists, or a search is
        // already running". In both cases showGame runs and no new search starts.
        if (!gamePath.isEmpty() && new File(gamePath).exists() || busy) {
            showGame();
            return;
        }
        // busy is set before the thread starts, so a quick second resume does not start another
        // search.
        busy = true;
        backdrop.setIndeterminate(true);
        status("SEARCHING FOR THE GAME...", YELLOW);
        // findGame can list up to 20000 directories, so it runs off the UI thread; its result is
        // applied back on the UI thread.
        new Thread(() -> {
            String found = findGame();
            runOnUiThread(() -> {
                busy = false;
                backdrop.setIndeterminate(false);
                // Clears the indeterminate sweep and resets the bar to empty before the file check
                // fills it.
                backdrop.setProgress(0);
                if (found != null) {
                    // The found path is saved so that later resumes skip the search.
                    gamePath = found;
                    prefs.edit().putString("gamepath", gamePath).apply();
                    status("", YELLOW);
                } else {
                    gamePath = "";
                    status("", YELLOW);
                }
                showGame();
            });
        }).start();
    }

    // Shows the game folder state, then rescans languages, mods and files.
    void showGame() {
        // Rebinds PLAY to play, undoing the permission handler that refreshGame may have set.
        playButton.setOnClickListener(v -> play());
        if (gamePath.isEmpty()) {
            gameText.setText("GAME (ra3_1.12.game) NOT FOUND  •  choose GAME FOLDER");
            gameText.setTextColor(YELLOW);
            setPlayEnabled(false);
        } else {
            // Shows the root folder rather than the file path; Data is stripped by gameRoot.
            gameText.setText("GAME: " + gameRoot());
            gameText.setTextColor(TEXT_DIM);
        }
        // The language scan also triggers scanMods and checkFiles, so a new game folder refreshes
        // all three.
        scanLanguages();
    }

    // The game root: the folder holding the game file, or its parent when
    // that folder is Data.
    String gameRoot() {
        // Example: ".../Games/X/Data/ra3_1.12.game" gives ".../Games/X";
        // ".../Games/X/ra3_1.12.game" gives the same root. An empty gamePath yields an empty
        // string.
        File dir = new File(gamePath).getParentFile();
        if (dir != null && dir.getName().equalsIgnoreCase("data") && dir.getParentFile() != null)
            dir = dir.getParentFile();
        return dir == null ? "" : dir.getAbsolutePath();
    }

    void scanLanguages() {
        languages.clear();
        // Only files directly in the game root are scanned; nothing is found without a game path.
        File dir = gamePath.isEmpty() ? null : new File(gameRoot());
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) for (File f : files) {
            String n = f.getName().toLowerCase(Locale.ROOT);
            // With version 1.12 the suffix is "_1.12.skudef", compared against the lowercased
            // name.
            String suffix = "_" + gameVersion() + ".skudef";
            if (n.startsWith("ra3_") && n.endsWith(suffix)) {
                // Example: "ra3_english_1.12.skudef" has length 23 and the suffix has length 12,
                // so substring(4, 11) gives "english".
                String l = n.substring(4, n.length() - suffix.length());
                if (!l.isEmpty() && !languages.contains(l)) languages.add(l);
            }
        }
        Collections.sort(languages);
        // Falls back to the saved language, or "russian", so the list is never empty.
        if (languages.isEmpty()) languages.add(prefs.getString("language", "russian"));
        String cur = prefs.getString("language", "");
        // When the saved language is not installed, english is chosen if present, else the first
        // in sorted order.
        if (!languages.contains(cur))
            prefs.edit().putString("language",
                languages.contains("english") ? "english" : languages.get(0)).apply();
        showLanguage();
        // scanMods and then checkFiles run last, because the check uses the language just settled
        // here.
        scanMods();
        checkFiles();
    }

    // Case-insensitive child lookup without creating anything.
    static File childCI(File dir, String name) {
        // Returns the first case-insensitive match in listing order, or null when dir is null or
        // cannot be listed.
        File[] l = dir == null ? null : dir.listFiles();
        if (l != null) for (File f : l) if (f.getName().equalsIgnoreCase(name)) return f;
        return null;
    }

    // Dotted version compare: 0.3.11 > 0.3.9.
    static int cmpVersion(String a, String b) {
        // Splits on runs of non-digits and compares the numbers field by field. An absent or empty
        // field counts as -1, and a field longer than 12 digits is cut to 12 so it fits a long.
        // Example: "m_0.3.11.skudef" against "m_0.3.9.skudef": the fields after the leading empty
        // one are 0, 3, 11 against 0, 3, 9, so the first is newer.
        String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i].length() > 12 ? x[i].substring(0, 12) : x[i]) : -1;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i].length() > 12 ? y[i].substring(0, 12) : y[i]) : -1;
            if (p != q) return Long.compare(p, q);
        }
        // When every numeric field ties, case-insensitive text order decides.
        return a.compareToIgnoreCase(b);
    }

    // Mods live in the Mods subfolder of the game folder, one per directory.
    // Loose files in Mods are skipped; an empty entry means "no mod".
    void scanMods() {
        mods.clear();
        // The empty entry at index 0 is the "no mod" choice that stepMod cycles through.
        mods.add("");
        File md = gamePath.isEmpty() ? null : childCI(new File(gameRoot()), "Mods");
        File[] dirs = md == null ? null : md.listFiles();
        if (dirs != null) {
            List<String> found = new ArrayList<>();
            for (File d : dirs) {
                // Loose files directly in Mods are skipped.
                if (!d.isDirectory()) continue;
                // Newest version wins: 0.3.9 must not outrank 0.3.11 just
                // because it sorts later as text.
                File[] fs = d.listFiles();
                String best = null;
                if (fs != null) for (File f : fs) {
                    if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".skudef")
                            && (best == null || cmpVersion(f.getName(), best) > 0)) best = f.getName();
                }
                // This "folder/file.skudef" string is what prefs stores and launch writes as mod=.
                if (best != null) found.add(d.getName() + "/" + best);
            }
            Collections.sort(found, String.CASE_INSENSITIVE_ORDER);
            mods.addAll(found);
        }
        // A saved mod that is no longer on disk falls back to no mod.
        if (!mods.contains(prefs.getString("mod", "")))
            prefs.edit().putString("mod", "").apply();
        showMod();
    }

    void stepMod(int d) {
        // An unknown saved mod counts as index 0. Stepping wraps around, unlike the preset rows.
        // Example: with 3 entries at index 0, d = -1 gives (0 - 1 + 3) % 3 = 2.
        int i = mods.indexOf(prefs.getString("mod", ""));
        i = ((i < 0 ? 0 : i) + d + mods.size()) % mods.size();
        prefs.edit().putString("mod", mods.get(i)).apply();
        showMod();
    }

    void showMod() {
        // Returns quietly when the mod label has not been created yet.
        if (modValue == null) return;
        String m = prefs.getString("mod", "");
        // "NONE" means mods exist but none is chosen; "NONE FOUND" means the list holds only the
        // empty entry.
        if (m.isEmpty()) { modValue.setText(mods.size() > 1 ? "NONE" : "NONE FOUND"); return; }
        // Example: "Pack/my_mod_0.3.11.skudef" displays as "MY MOD 0.3.11"; the folder part and
        // the 7-character extension are dropped.
        String f = m.substring(m.indexOf('/') + 1);
        modValue.setText(f.substring(0, f.length() - ".skudef".length())
            .replace('_', ' ').toUpperCase(Locale.ROOT));
    }

    void stepLanguage(int d) {
        // Wraps around like stepMod and treats an unknown saved language as index 0.
        if (languages.isEmpty()) return;
        int i = languages.indexOf(prefs.getString("language", languages.get(0)));
        i = ((i >= 0 ? i : 0) + d + languages.size()) % languages.size();
        prefs.edit().putString("language", languages.get(i)).apply();
        showLanguage();
        // The entry SkuDef name depends on the language, so the files are checked again.
        if (!gamePath.isEmpty()) checkFiles();
    }

    void showLanguage() {
        // The fallback default only matters when no language has been saved yet.
        String l = prefs.getString("language", languages.isEmpty() ? "russian" : languages.get(0));
        langValue.setText(l.toUpperCase(Locale.ROOT).replace('_', ' '));
        // The warning shows whenever one language or none is listed.
        warnText.setText(languages.size() <= 1
            ? "Only one language is installed in this copy of the game." : "");
    }

    // ---- Game directory search: every mounted storage root (internal,
    // every SD card, every USB drive) for the loose game file ra3_1.12.game ----

    List<File> storageRoots() {
        // Candidates are collected in this order: primary external storage, each StorageVolume
        // directory (getDirectory from Android 11, the reflective getPathFile before), then every
        // entry under /storage except emulated and self. Duplicates are removed by canonical path,
        // and only directories that can be listed are kept, so internal storage comes first when
        // readable.
        List<String> seen = new ArrayList<>();
        List<File> roots = new ArrayList<>();
        List<File> cand = new ArrayList<>();
        cand.add(Environment.getExternalStorageDirectory());
        try {
            StorageManager sm =
                (StorageManager) getSystemService(STORAGE_SERVICE);
            for (StorageVolume v : sm.getStorageVolumes()) {
                File d = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) d = v.getDirectory();
                else try {
                    // Reflection is used on the older path; any failure leaves d null and that
                    // volume is skipped.
                    d = (File) StorageVolume.class
                        .getMethod("getPathFile").invoke(v);
                } catch (Exception ignored) {}
                if (d != null) cand.add(d);
            }
        } catch (Exception ignored) {}
        // Anything mounted under /storage that the APIs above left out.
        File[] st = new File("/storage").listFiles();
        if (st != null) for (File f : st)
            if (!f.getName().equals("emulated") && !f.getName().equals("self"))
                cand.add(f);
        for (File f : cand) {
            String key;
            // Falls back to the absolute path when canonicalisation fails, so duplicates are then
            // judged by absolute path.
            try { key = f.getCanonicalPath(); } catch (Exception e) { key = f.getAbsolutePath(); }
            // listFiles returns null for unreadable entries and for non-directories, which drops
            // them here.
            if (!seen.contains(key) && f.listFiles() != null) {
                seen.add(key);
                roots.add(f);
            }
        }
        return roots;
    }

    String rootLabel(File root) {
        // File.equals compares paths, so only the exact primary-storage path gets this label.
        if (root.equals(Environment.getExternalStorageDirectory()))
            return "Internal storage";
        try {
            StorageManager sm =
                (StorageManager) getSystemService(STORAGE_SERVICE);
            // Looks up the volume containing root, and uses its user-visible description when one
            // is found; otherwise the folder name is used.
            StorageVolume v = sm.getStorageVolume(root);
            if (v != null) return v.getDescription(this);
        } catch (Exception ignored) {}
        return root.getName();
    }

    static boolean isGameFile(String name) {
        // Case-insensitive, so a file listed with different casing still counts.
        for (String g : GAME_FILES) if (name.equalsIgnoreCase(g)) return true;
        return false;
    }

    // The game file a folder holds, if it is a game folder.
    static File gameFileIn(File dir) {
        // The outer loop runs over GAME_FILES, so preference follows that array's order, not the
        // listing order.
        File[] l = dir.listFiles();
        if (l == null) return null;
        for (String g : GAME_FILES) for (File f : l)
            if (f.getName().equalsIgnoreCase(g)) return f;
        return null;
    }

    // Game build this launcher variant is written for.
    String gameVersion() { return "1.12"; }

    // True for the variant that runs MainActivity113.
    boolean steamBuild() { return BuildConfig.STEAM; }

    /**
     * The same build flag picks the library name that checkFiles looks for, which keeps the
     * activity and its library paired.
     */
    Class<?> gameActivity() { return steamBuild() ? MainActivity113.class : MainActivity.class; }

    // Breadth-first from every root, depth-limited and bounded by directory
    // count so a pathological tree cannot hang.
    String findGame() {
        // Two queues kept in step: every add to q has a matching add to depth, and the two are
        // polled together.
        ArrayDeque<File> q = new ArrayDeque<>();
        ArrayDeque<Integer> depth = new ArrayDeque<>();
        for (File r : storageRoots()) { q.add(r); depth.add(0); }
        int visited = 0;
        // The counter grows on every poll, including unreadable folders, so at most 20000
        // directories are taken from the queue.
        while (!q.isEmpty() && visited++ < 20000) {
            File d = q.poll();
            int level = depth.poll();
            File[] list = d.listFiles();
            if (list == null) continue;
            for (File f : list) {
                // Breadth-first order means the first hit is among the shallowest folders holding
                // a game file, with roots visited in storageRoots order.
                if (isGameFile(f.getName())) {
                    // Prefer the first listed game file in this folder.
                    File g = gameFileIn(d);
                    return (g != null ? g : f).getAbsolutePath();
                }
                // Roots are level 0, and children are queued only from levels below 3, so folders
                // up to three levels under a root are listed. Hidden folders and any folder named
                // android, in any case, are never entered.
                if (f.isDirectory() && level < 3
                        && !f.getName().startsWith(".")
                        && !f.getName().equalsIgnoreCase("android")) {
                    q.add(f); depth.add(level + 1);
                }
            }
        }
        return null;
    }

    // ---- Browser: a cascade of list dialogs over every mounted volume. ----

    void chooseFolder() {
        // Browsing is useless without storage access, so the permission screen opens instead.
        if (!hasStorage()) { requestStorage(); return; }
        // Starts at the current game root, or at primary storage when no game is known.
        browse(gamePath.isEmpty() ? Environment.getExternalStorageDirectory()
                                  : new File(gameRoot()));
    }

    void browse(File dir) {
        // Only visible subfolders are listed, sorted by name ignoring case.
        File[] list = dir.listFiles();
        List<File> dirs = new ArrayList<>();
        if (list != null) for (File f : list)
            if (f.isDirectory() && !f.getName().startsWith(".")) dirs.add(f);
        Collections.sort(dirs, (a, c) -> a.getName().compareToIgnoreCase(c.getName()));

        List<File> roots = storageRoots();
        boolean isRoot = false;
        for (File r : roots) if (r.getAbsolutePath().equals(dir.getAbsolutePath())) isRoot = true;
        List<File> others = new ArrayList<>();
        // Other volumes are offered only at a storage root or at the top of the filesystem, which
        // is where switching drives makes sense.
        if (isRoot || dir.getParentFile() == null)
            for (File r : roots) if (!r.getAbsolutePath().equals(dir.getAbsolutePath())) others.add(r);
        // No up entry at a storage root, so browsing cannot climb above a volume.
        boolean canUp = !isRoot && dir.getParentFile() != null;

        List<String> names = new ArrayList<>();
        if (canUp) names.add("↑  ..");
        for (File r : others) names.add("⇄  " + rootLabel(r));
        for (File f : dirs) names.add("■  " + f.getName());

        // Looks in the folder itself and in its Data subfolder, and decides whether the dialog
        // offers USE THIS FOLDER.
        File game = findIn(dir);
        AlertDialog.Builder b = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(isRoot ? rootLabel(dir) : dir.getAbsolutePath())
                .setItems(names.toArray(new String[0]), (dlg, which) -> {
                    // The item index maps back through the same order the names were built in.
                    // Example: with up shown, no other roots and three folders, which = 2 becomes
                    // i = 1, which opens dirs[1].
                    int i = which;
                    if (canUp) { if (i == 0) { browse(dir.getParentFile()); return; } i--; }
                    if (i < others.size()) { browse(others.get(i)); return; }
                    browse(dirs.get(i - others.size()));
                })
                .setNegativeButton("CANCEL", null);
        // Stores the game file's path, not the folder's; refreshGame then re-resolves it and
        // rescans.
        if (game != null) b.setPositiveButton("USE THIS FOLDER", (dlg, w) -> {
            gamePath = game.getAbsolutePath();
            prefs.edit().putString("gamepath", gamePath).apply();
            refreshGame();
        });
        b.show();
    }

    // The game file in dir itself or in its Data subfolder.
    File findIn(File dir) {
        // Both spellings of Data are tried, since folder names are case-sensitive on some
        // filesystems.
        for (File base : new File[]{ dir, new File(dir, "Data"), new File(dir, "data") }) {
            File g = gameFileIn(base);
            if (g != null) return g;
        }
        return null;
    }

    void requestStorage() {
        try {
            // Opens the per-app all-files access screen first. If startActivity throws, for
            // example when no activity handles it, the general all-files access list opens
            // instead.
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    void setPlayEnabled(boolean on) {
        // The dimmed alpha is the only visual cue for the disabled state; menu buttons have no
        // disabled drawable.
        playButton.setEnabled(on);
        playButton.setAlpha(on ? 1f : 0.35f);
    }

    void play() {
        // Checked again because access can be revoked while the launcher stays open.
        if (!hasStorage()) { requestStorage(); return; }
        // Starts only after a finished file check that set filesOk, and never while a search or
        // check is still running.
        if (busy || !filesOk) return;
        status("STARTING...", YELLOW);
        launch();
    }

    void checkFiles() {
        // PLAY turns off at the start of every check, so it is never enabled during a rescan.
        filesOk = false;
        setPlayEnabled(false);
        if (gamePath.isEmpty()) {
            status("GAME NOT FOUND - CHOOSE THE GAME FOLDER", RED_GLOW);
            return;
        }
        // The new generation is taken on the UI thread; the worker below compares against it at
        // each step.
        int gen = ++checkGen;
        busy = true;
        backdrop.setProgress(0);
        // The language and version are read on the UI thread and captured for the worker.
        String lang = prefs.getString("language", "russian");
        String ver = gameVersion();
        File gameFile = new File(gamePath);
        new Thread(() -> {
            File root = new File(gameRoot());
            // Enumerate what the engine will open. Each SkuDef lists big
            // archives (add-big) and nested configs (add-config) that also
            // have to be present, so walk the tree from the entry config.
            List<String> files = new ArrayList<>();
            ArrayDeque<String> configs = new ArrayDeque<>();
            // The entry config name is built from language and version, for example
            // "RA3_english_1.12.SkuDef" for english.
            configs.add("RA3_" + lang + "_" + ver + ".SkuDef");
            List<String> seen = new ArrayList<>();
            while (!configs.isEmpty()) {
                String c = configs.poll();
                // Names already seen, compared lowercase, are skipped, so configs that include
                // each other cannot loop.
                if (seen.contains(c.toLowerCase(Locale.ROOT))) continue;
                seen.add(c.toLowerCase(Locale.ROOT));
                File cf = resolve(root, c);
                // The name is recorded even when it cannot be resolved, so it is reported as
                // missing later.
                files.add(c);
                if (cf == null) continue;
                for (String line : readText(cf).split("\n")) {
                    // Splits each line into a directive and the rest; lines with fewer than two
                    // words are ignored.
                    String[] w = line.trim().split("\\s+", 2);
                    if (w.length < 2) continue;
                    if (w[0].equalsIgnoreCase("add-big")) files.add(w[1].trim());
                    else if (w[0].equalsIgnoreCase("add-config")) configs.add(w[1].trim());
                }
            }
            // The game file is checked where it lies: in the game root itself, or in its Data folder.
            File gameDir = gameFile.getParentFile();
            // Example: a game file in root/Data gives "Data/ra3_1.12.game", while one directly in
            // root gives just "ra3_1.12.game".
            files.add(gameDir != null && !gameDir.equals(root)
                    ? gameDir.getName() + "/" + gameFile.getName() : gameFile.getName());
            List<String> missing = new ArrayList<>();
            long start = System.currentTimeMillis();
            for (int i = 0; i < files.size(); i++) {
                String f = files.get(i);
                File h = resolve(root, f);
                // A file counts as missing when it is absent, unreadable or empty; backslashes are
                // turned into slashes for the message.
                if (h == null || !h.canRead() || h.length() == 0) missing.add(f.replace('\\', '/'));
                else if (f.toLowerCase(Locale.ROOT).endsWith(".big")) {
                    // Pull the archive index into the page cache now.
                    preloadIndex(h);
                }
                // A newer check has started, so this one stops without touching the UI again.
                if (gen != checkGen) return;
                status("LOADING GAME FILES  " + (i + 1) + " / " + files.size(), YELLOW);
                // Copied into a final local so the UI-thread lambda can capture it.
                float pr = (i + 1) / (float) files.size();
                runOnUiThread(() -> backdrop.setProgress(pr));
                // Paced, so the progress bar stays visible.
                long due = start + (long) (1200 * pr);
                long now = System.currentTimeMillis();
                if (due > now) try { Thread.sleep(due - now); } catch (InterruptedException ignored) {}
            }
            // sha256 returns an empty string on error, which never equals a listed digest.
            String sha = sha256(gameFile);
            boolean buildOk = false;
            for (String h : GAME_SHA256) if (h.equals(sha)) buildOk = true;
            boolean libOk = hasLibrary(steamBuild() ? "norvozo113" : "norvozo");
            boolean known = buildOk;
            runOnUiThread(() -> {
                // A result from an older generation is dropped; the newer check clears busy
                // itself.
                if (gen != checkGen) return;
                busy = false;
                // Without the engine library the status explains why, and PLAY stays disabled.
                if (!libOk) {
                    status("THIS APK HAS NO GAME LIBRARY - REINSTALL IT", RED_GLOW);
                    return;
                }
                // Only a missing game file or SkuDef blocks the start.
                boolean critical = false;
                // Missing .big archives do not block the start; only a missing .game or .skudef
                // file does.
                for (String m : missing) {
                    String l = m.toLowerCase(Locale.ROOT);
                    if (l.endsWith(".game") || l.endsWith(".skudef")) critical = true;
                }
                if (critical) {
                    // Shows the first missing name plus a count of the rest. Example: three
                    // missing files give "(+2 MORE)".
                    status("MISSING: " + missing.get(0)
                        + (missing.size() > 1 ? "  (+" + (missing.size() - 1) + " MORE)" : "")
                        + "  -  CHECK THE GAME FOLDER", RED_GLOW);
                } else if (known) {
                    filesOk = true;
                    setPlayEnabled(true);
                    status("READY", 0xFF7DDC6A);
                } else {
                    // Unknown build: warn, but still allow the start.
                    filesOk = true;
                    setPlayEnabled(true);
                    // Only the first 12 hex characters of the digest are shown, to keep the status
                    // line short.
                    status("UNKNOWN GAME BUILD (" + gameFile.getName() + " SHA-256 "
                        + (sha.length() > 12 ? sha.substring(0, 12) : sha)
                        + "...) - MAY NOT WORK, SEE THE README", YELLOW);
                }
            });
        }).start();
    }

    // Whether the APK ships the engine library for this build: a launcher
    // installed without its library can show no other hint why it cannot start.
    boolean hasLibrary(String name) {
        // Checks first for the extracted library in nativeLibraryDir.
        String lib = "lib" + name + ".so";
        if (new File(getApplicationInfo().nativeLibraryDir, lib).exists()) return true;
        // Not extracted: look for it in the APK.
        try (ZipFile apk = new ZipFile(
                getApplicationInfo().sourceDir)) {
            // Only the arm64-v8a entry in the APK is looked for; any error counts as not found.
            ZipEntry e = apk.getEntry("lib/arm64-v8a/" + lib);
            return e != null;
        } catch (Exception e) {
            return false;
        }
    }

    // SHA-256 of the file as lowercase hex, or an empty string on error.
    static String sha256(File f) {
        // Reads the file in 64 KB chunks until read returns -1; any exception yields an empty
        // string.
        try (FileInputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            // b & 0xff avoids negative values, so every byte becomes exactly two hex digits.
            for (byte b : md.digest()) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    // Reads and discards the start of a .big up to the index size stored
    // big-endian at offset 12 of its header (at most 8 MB), so the index is
    // already in the page cache when the engine mounts the archive.
    static void preloadIndex(File f) {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            byte[] h = new byte[16];
            r.readFully(h);
            // n is the header value clamped to the range from 0 to the smaller of the file length
            // and 8 MB; a value with its top bit set becomes negative and is clamped to 0.
            // Example: 0x00012000 (73728) reads 73712 bytes after the 16-byte header, in chunks of
            // 65536 and 8176.
            int n = (int) Math.min(
                Math.max((h[12] & 0xff) << 24 | (h[13] & 0xff) << 16
                        | (h[14] & 0xff) << 8 | (h[15] & 0xff), 0),
                Math.min(r.length(), 8L << 20));
            byte[] buf = new byte[65536];
            for (int done = 16; done < n; ) {
                int got = r.read(buf, 0, Math.min(buf.length, n - done));
                // Stops early when the file ends before n bytes.
                if (got <= 0) break;
                done += got;
            }
        } catch (Exception ignored) { }
    }

    // Case-insensitive resolve of "Data/x/y" relative to root.
    static File resolve(File root, String rel) {
        // Each path part is tried with its exact name first, then by a case-insensitive scan of
        // the current folder; one part not found makes the result null. Empty parts are skipped,
        // so doubled or leading separators do no harm. Example: "data\Foo.big" finds
        // "Data/Foo.big".
        File cur = root;
        for (String part : rel.replace('\\', '/').split("/")) {
            if (part.isEmpty()) continue;
            File exact = new File(cur, part);
            if (exact.exists()) { cur = exact; continue; }
            File[] l = cur.listFiles();
            File hit = null;
            if (l != null) for (File f : l)
                if (f.getName().equalsIgnoreCase(part)) { hit = f; break; }
            if (hit == null) return null;
            cur = hit;
        }
        return cur;
    }

    void launch() {
        // Builds key=value lines, one per option. The defaults must match those in the option
        // rows, or a never-touched option would be written with a different value than the UI
        // shows.
        StringBuilder cfg = new StringBuilder();
        cfg.append("language=").append(prefs.getString("language", "russian")).append('\n');
        cfg.append("cutscenes=").append(prefs.getBoolean("cutscenes", true) ? 1 : 0).append('\n');
        // mod= is written only when a mod is chosen, so having no line means no mod.
        if (!prefs.getString("mod", "").isEmpty())
            cfg.append("mod=").append(prefs.getString("mod", "")).append('\n');
        cfg.append("log=").append(prefs.getBoolean("log", logDefault()) ? 1 : 0).append('\n');
        cfg.append("ui_scale=").append(prefs.getInt("ui_scale", 110)).append('\n');
        cfg.append("wide_screen=").append(prefs.getBoolean("wide_screen", false) ? 1 : 0).append('\n');
        cfg.append("fast_shaders=").append(prefs.getBoolean("fast_shaders", false) ? 1 : 0).append('\n');
        cfg.append("button_size=").append(prefs.getInt("button_size", 100)).append('\n');
        cfg.append("button_opacity=").append(prefs.getInt("button_opacity", 100)).append('\n');
        cfg.append("rotate_speed=").append(prefs.getInt("rotate_speed", 300)).append('\n');
        cfg.append("pan_invert=").append(prefs.getBoolean("pan_invert", false) ? 1 : 0).append('\n');
        if (!gamePath.isEmpty()) cfg.append("gamepath=").append(gamePath).append('\n');
        // A failed write is ignored and the game activity is still started.
        try (FileOutputStream o = new FileOutputStream(new File(getFilesDir(), "launcher.cfg"))) {
            o.write(cfg.toString().getBytes("UTF-8"));
        } catch (Exception ignored) {}
        startActivity(new Intent(this, gameActivity()));
        // The launcher finishes, so returning from the game does not show it again; onCreate's
        // running check covers a relaunch.
        finish();
    }

    static String readText(File f) {
        // Every line ends with '\n' whatever its original line ending. Any error yields what was
        // read so far, which is an empty string for a missing file.
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String l;
            while ((l = r.readLine()) != null) sb.append(l).append('\n');
        } catch (Exception ignored) {}
        return sb.toString();
    }

    private static String versionLabel() {
        // Example: version name "1.4" and build id "abcdef123" give "V1.4 · BUILD ABCDEF12"; a
        // name that starts with a non-digit is uppercased without the V.
        String buildId = BuildConfig.BUILD_ID;
        String id = buildId.substring(0,
                Math.min(8, buildId.length())).toUpperCase(Locale.ROOT);
        String v = BuildConfig.VERSION_NAME;
        char major = v.isEmpty() ? 'x' : v.charAt(0);
        String tag = Character.isDigit(major) ? "V" + v : v.toUpperCase(Locale.ROOT);
        return tag + " \u00b7 BUILD " + id;
    }
}
