/*
 * Stand-in for the phone, for the start command (README): under Robolectric it mounts a folder
 * (-Dstorage=DIR) as the primary external storage and grants all-files access as the user does in
 * Settings, starts the manifest's MAIN/LAUNCHER activity, lets the launcher's search and file check
 * settle, prints the screen, writes target/screen.png and taps the given buttons (-Dtap=A,B) in
 * order, starting each activity that the app starts. The normal test run leaves it out.
 */
package org.norvozo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Mounts the phone's primary external storage, with or without all-files access. */
    static void mount(File dir, boolean grant) {
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        ShadowEnvironment.addExternalDir("primary");
        grant(grant);
    }

    /** The all-files access switch in Settings. */
    static void grant(boolean on) {
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app().getApplicationInfo().uid,
                app().getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Starts the activity that the package manager resolves the intent to, as Android does. */
    static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        ResolveInfo ri = app().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> cls =
                Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
    }

    /** Idles the main looper until the launcher's search and file check are done (60 s at most). */
    static void settle(Activity a) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (a instanceof LauncherActivity && ((LauncherActivity) a).busy
                && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the view with that text, in the dialog on top if one shows, else in the activity;
     * a disabled one takes no click (false).
     */
    static boolean tap(Activity a, String label) {
        Dialog d = dialog();
        View v = d != null ? find(d.getWindow().getDecorView(), label) : null;
        if (v == null) v = find(a.getWindow().getDecorView(), label);
        if (v == null) throw new AssertionError("no button " + label);
        // A disabled view takes no click here, as with a user's touch; Android's View.performClick
        // itself calls the click listener even when the view is disabled.
        if (!v.isEnabled()) return false;
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The dialog on top, or null when none shows. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** The screen's texts in order; an option row (name and hint, then a control) as "NAME: VALUE". */
    static void print(View v, StringBuilder out) {
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() > 0) out.append(t).append(v.isEnabled() ? "\n" : " (disabled)\n");
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            View text = g.getChildCount() == 2 ? g.getChildAt(0) : null;
            View name = text instanceof LinearLayout && ((LinearLayout) text).getChildCount() == 2
                    ? ((LinearLayout) text).getChildAt(0) : null;
            if (name instanceof TextView && ((TextView) name).length() > 0) {
                StringBuilder value = new StringBuilder();
                print(g.getChildAt(1), value);
                out.append(((TextView) name).getText()).append(": ")
                   .append(value.toString().replaceAll("[◀▶]\n", "").trim()).append('\n');
            } else {
                for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), out);
            }
        }
    }

    /** Prints the dialog on top, if one shows, after the activity's screen when asked or alone. */
    static void show(Activity a, boolean screen) {
        StringBuilder out = new StringBuilder();
        Dialog d = dialog();
        if (screen || d == null) {
            out.append("---- screen of ").append(a.getClass().getName()).append('\n');
            print(a.getWindow().getDecorView(), out);
        }
        if (d != null) {
            out.append("---- dialog\n");
            print(d.getWindow().getDecorView(), out);
        }
        System.out.print(out);
    }

    @Test
    public void run() throws Exception {
        String storage = System.getProperty("storage");
        mount(storage == null ? Environment.getExternalStorageDirectory()
                : new File(storage).getAbsoluteFile(), storage != null);
        Activity a = start(launcherIntent()).get();
        settle(a);
        show(a, true);
        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/screen.png");
        try (FileOutputStream o = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("---- screen written to " + png.getAbsolutePath());
        for (String label : System.getProperty("tap", "").split(",")) {
            String button = label.trim();
            if (button.isEmpty()) continue;
            boolean tapped = tap(a, button);
            System.out.println("---- " + button + (tapped ? ": tapped" : ": disabled"));
            settle(a);
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next == null) {
                show(a, false);
                continue;
            }
            if (next.getComponent() == null) {
                System.out.println("---- the app asked for " + next.getAction());
                continue;
            }
            a = start(next).get();
            System.out.println("---- started " + a.getClass().getName());
            File cfg = new File(app().getFilesDir(), "launcher.cfg");
            if (cfg.exists())
                System.out.print("---- " + cfg + "\n" + new String(Files.readAllBytes(cfg.toPath()), "UTF-8"));
        }
    }
}
