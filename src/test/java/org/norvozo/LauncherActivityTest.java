/*
 * Robolectric tests of LauncherActivity, which each build a game tree in a fresh temporary folder,
 * mount it through Phone as the primary external storage, start the launcher from the launcher
 * intent and wait in Phone.settle until its search and file check finish. They then read the
 * activity's text views, its prefs, the launcher.cfg it writes and the intents it starts. The
 * helpers find option rows by layout position: a row holds the name-and-hint column at child 0 and
 * the control at child 1, and a ◀ value ▶ selector holds its arrows at children 0 and 2. Static
 * state that a test changes (the MainActivity running flags, the update property and GAME_SHA256)
 * is reset in setUp or restored in a finally block, because it outlives the test that changed it.
 */
package org.norvozo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Each test gets its own empty folder, removed afterwards, so game trees from one test never
     * show up in another's search.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File storage;
    /**
     * Messages are built from this name, and gameIn puts the file under Data/ with it.
     */
    final String game = LauncherActivity.GAME_FILES[0];
    /**
     * File names from entry() follow whatever gameVersion() returns, so no version is written into
     * the tests.
     */
    final String version = new LauncherActivity().gameVersion();

    @Before
    public void setUp() {
        // These flags are static. If a test left them true, the next launch would hand off to the
        // game instead of showing the launcher, as the hand-off test shows.
        MainActivity.running = MainActivity.running113 = false;
        // With the property unset, the update stub s.g throws, so every launch goes down the
        // failed-update path that the update-check test expects to find logged.
        System.clearProperty("avm.update.url");
        storage = tmp.getRoot();
    }

    // ---- helpers ----

    static File write(File f, String text) throws Exception {
        // Nested paths such as a/b/c/RA3/Data are created here. The mkdirs result is ignored, so a
        // folder that can't be made surfaces as an exception from Files.write.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** The entry config of a language, named as checkFiles builds it. */
    File entry(File root, String language) {
        // For example, entry(root, "english") gives root/RA3_english_<version>.SkuDef, with the
        // version from gameVersion().
        return new File(root, "RA3_" + language + "_" + version + ".SkuDef");
    }

    /** A game folder: Data/<game file>, an english entry config naming one .big, and that .big. */
    File gameIn(String dir) throws Exception {
        // The game file lands at <dir>/Data/<game>, so callers go up two getParentFile steps to
        // reach the folder that holds Data and the entry config.
        File root = new File(storage, dir);
        write(entry(root, "english"), "add-big Data/Present.big\n");
        write(new File(root, "Data/Present.big"), "BIGF0000000000000000");
        // This text is not a listed build (see the unknown-build test), so the check warns unless
        // a test plants its hash in GAME_SHA256.
        return write(new File(root, "Data/" + game), "not a known build");
    }

    /**
     * Kept so that a test can drive lifecycle steps after launch, such as pause and resume to
     * trigger a rescan.
     */
    ActivityController<LauncherActivity> controller;

    LauncherActivity launch(boolean grant) throws Exception {
        Phone.mount(storage, grant);
        @SuppressWarnings("unchecked") ActivityController<LauncherActivity> c =
                (ActivityController<LauncherActivity>) Phone.start(Phone.launcherIntent());
        controller = c;
        Phone.settle(c.get());
        return c.get();
    }

    static String text(TextView t) { return t.getText().toString(); }

    static void tap(LauncherActivity a, String label) throws Exception {
        // Phone.tap returns false for a disabled view, which fails here with "<label> is enabled".
        // It throws when no view shows that text.
        assertTrue(label + " is enabled", Phone.tap(a, label));
        Phone.settle(a);
    }

    /** The control of an option row: the switch, or the ◀ value ▶ selector. */
    static View control(LauncherActivity a, String option) {
        View name = Phone.find(a.getWindow().getDecorView(), option);
        // The name's parent is the name-and-hint column, and that column's parent is the row.
        // Child 1 of the row is the switch or selector.
        return ((ViewGroup) name.getParent().getParent()).getChildAt(1);
    }

    static String shown(LauncherActivity a, String option) {
        View c = control(a, option);
        // A switch is itself a TextView and shows ON or OFF. A selector shows its value in child
        // 1, between the arrows.
        return text((TextView) (c instanceof TextView ? c : ((ViewGroup) c).getChildAt(1)));
    }

    static void step(LauncherActivity a, String option, int d) throws Exception {
        ((ViewGroup) control(a, option)).getChildAt(d < 0 ? 0 : 2).performClick();
        Phone.settle(a);
    }

    /**
     * Each call removes and returns the oldest started intent not yet read, or null when none is
     * left.
     */
    static Intent started() { return shadowOf(Phone.app()).getNextStartedActivity(); }

    // ---- 1. screen ----

    @Test
    public void launcherIntentShowsTheScreenWithSystemBarsHidden() throws Exception {
        LauncherActivity a = launch(true);
        View screen = a.getWindow().getDecorView();
        for (String s : new String[]{ "PLAY", "GAME FOLDER", "EXIT", "OPTIONS", "HUD SIZE",
                "V" + BuildConfig.VERSION_NAME + " \u00b7 BUILD "
                        + BuildConfig.BUILD_ID.substring(0, 8).toUpperCase() })
            assertNotNull(s, Phone.find(screen, s));
        assertEquals("GAME (" + game + ") NOT FOUND  \u2022  choose GAME FOLDER", text(a.gameText));
        assertEquals("GAME NOT FOUND - CHOOSE THE GAME FOLDER", text(a.statusText));
        // The mask checks only these two flags, so other visibility bits the launcher sets don't
        // matter.
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(hidden, screen.getSystemUiVisibility() & hidden);
    }

    // ---- 2. hand-off ----

    @Test
    public void runningGameIsBroughtToTheFrontInsteadOfTheLauncher() throws Exception {
        // With running113 also set, the hand-off must pick MainActivity113.
        MainActivity.running = MainActivity.running113 = true;
        LauncherActivity a = launch(true);
        Intent i = started();
        assertEquals(MainActivity113.class.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(a.isFinishing());
        // A null prefs shows that the launcher finishes before it loads its preferences.
        assertNull(a.prefs);
    }

    // ---- 3. update check ----

    @Test
    public void failedUpdateCheckIsLoggedAndTheLauncherCarriesOn() throws Exception {
        LauncherActivity a = launch(true);
        assertTrue(ShadowLog.getLogsForTag("AV-PORT-135992").stream()
                .anyMatch(l -> l.msg.equals("Update check unavailable")));
        // The failure is only logged: the screen is still built.
        assertNotNull(Phone.find(a.getWindow().getDecorView(), "PLAY"));
    }

    // ---- 4. storage access ----

    @Test
    public void withoutAllFilesAccessPlayAndFolderAskForItAndResumeRescans() throws Exception {
        gameIn("Games/RA3");
        LauncherActivity a = launch(false);
        // The game exists, but without all-files access the launcher doesn't look for it and asks
        // for access instead.
        assertEquals("STORAGE ACCESS NEEDED  \u2022  tap PLAY to grant it", text(a.gameText));
        for (String button : new String[]{ "PLAY", "GAME FOLDER" }) {
            tap(a, button);
            Intent i = started();
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, i.getAction());
            // Both buttons open the access page for this app's own package.
            assertEquals("package:org.norvozo", i.getDataString());
        }
        Phone.grant(true);
        // Granting access and then pausing and resuming, as when the user comes back from
        // Settings, must rescan and find the game.
        controller.pause().resume();
        Phone.settle(a);
        assertEquals("GAME: " + new File(storage, "Games/RA3").getPath(), text(a.gameText));
    }

    // ---- 5. game search ----

    @Test
    public void searchFindsTheGameThreeLevelsDownAndRemembersIt() throws Exception {
        File g = gameIn("a/RA3");
        LauncherActivity a = launch(true);
        // The pref holds the absolute path of the game file, but the screen shows the folder that
        // holds Data.
        assertEquals(g.getAbsolutePath(), a.prefs.getString("gamepath", ""));
        assertEquals("GAME: " + g.getParentFile().getParent(), text(a.gameText));
    }

    @Test
    public void searchSkipsHiddenAndroidAndDeeperFolders() throws Exception {
        // The hidden folder and Android/data are never searched. a/b/RA3 puts Data one level
        // deeper than a/RA3, which the previous test found.
        gameIn(".hidden");
        gameIn("Android/data");
        gameIn("a/b/RA3");
        LauncherActivity a = launch(true);
        assertEquals("", a.prefs.getString("gamepath", ""));
        assertEquals("GAME NOT FOUND - CHOOSE THE GAME FOLDER", text(a.statusText));
    }

    @Test
    public void gamepathTxtIsTheFallbackForTheRememberedPath() throws Exception {
        File g = gameIn("a/b/c/RA3");
        // a/b/c/RA3 is beyond the search depth, so only this file in the app's files dir can bring
        // the game back. The trailing newline must be tolerated.
        write(new File(Phone.app().getFilesDir(), "gamepath.txt"), g.getPath() + "\n");
        LauncherActivity a = launch(true);
        assertEquals("GAME: " + g.getParentFile().getParent(), text(a.gameText));
    }

    // ---- 6. folder browser ----

    @Test
    public void folderBrowserUsesTheFolderWhoseDataHoldsTheGame() throws Exception {
        File g = gameIn("a/b/c/RA3");
        LauncherActivity a = launch(true);
        tap(a, "GAME FOLDER");
        assertEquals("Internal storage", browser().getTitle());
        // At the storage root, "a" is the only entry.
        browser().clickOnItem(0);                                 // a
        // Each folder lists "↑ .." first, then its subfolders marked ■.
        assertEquals(Arrays.asList("\u2191  ..", "\u25a0  b"), Arrays.asList(browser().getItems()));
        browser().clickOnItem(0);                                 // back up
        assertEquals("Internal storage", browser().getTitle());
        // The first click enters a from the root. After that, item 1 is used because item 0 is
        // always "↑ ..".
        for (int i = 0; i < 4; i++) {                             // a, b, c, RA3
            // The use button must not show at the root or in a, b or c. It is checked before each
            // click, so the last check is made in c.
            assertNull(Phone.find(Phone.dialog().getWindow().getDecorView(), "USE THIS FOLDER"));
            browser().clickOnItem(i == 0 ? 0 : 1);
        }
        // After the loop the dialog shows RA3, the folder whose Data holds the game, and accepting
        // it stores that game file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle(a);
        assertEquals(g.getAbsolutePath(), a.prefs.getString("gamepath", ""));
        assertEquals("GAME: " + g.getParentFile().getParent(), text(a.gameText));
    }

    static ShadowAlertDialog browser() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()); }

    // ---- 7. language ----

    @Test
    public void languagesAreTheEntryConfigsAndTheArrowsWrap() throws Exception {
        File root = gameIn("RA3").getParentFile().getParentFile();
        write(entry(root, "GERMAN"), "");
        // The version differs from gameVersion(), so this file gives no language.
        write(new File(root, "RA3_french_0.9.SkuDef"), "");
        LauncherActivity a = launch(true);
        assertEquals("ENGLISH", shown(a, "INTERFACE LANGUAGE"));   // the stored default is gone
        // Two languages are found, so the one-language warning seen in the unknown-build test
        // stays empty.
        assertEquals("", text(a.warnText));
        step(a, "INTERFACE LANGUAGE", 1);
        assertEquals("GERMAN", shown(a, "INTERFACE LANGUAGE"));
        step(a, "INTERFACE LANGUAGE", 1);
        assertEquals("ENGLISH", shown(a, "INTERFACE LANGUAGE"));
        // A step down from ENGLISH wraps to GERMAN. The choice is stored in lowercase, and the
        // file check, rerun for it, reports a file whose name starts RA3_german_.
        step(a, "INTERFACE LANGUAGE", -1);
        assertEquals("german", a.prefs.getString("language", ""));
        assertTrue(text(a.statusText).startsWith("MISSING: RA3_german_"));
    }

    // ---- 8. mod ----

    @Test
    public void modsAreTheNewestSkudefPerFolderAndTheArrowsWrap() throws Exception {
        File root = gameIn("RA3").getParentFile().getParentFile();
        // Alpha has two skudefs, and only the newer by cmpVersion is listed: 0.3.11 beats 0.3.9.
        write(new File(root, "mods/Alpha/alpha_0.3.9.skudef"), "");
        write(new File(root, "mods/Alpha/alpha_0.3.11.SkuDef"), "");
        write(new File(root, "mods/beta/Beta_Mod_1.0.skudef"), "");
        // A folder without a skudef, and a skudef directly under mods, add no entries.
        write(new File(root, "mods/empty/readme.txt"), "");
        write(new File(root, "mods/loose.skudef"), "");
        LauncherActivity a = launch(true);
        // The list runs NONE, ALPHA 0.3.11, BETA MOD 1.0 and wraps: the name is uppercased, with
        // underscores as spaces and no extension.
        assertEquals("NONE", shown(a, "MOD"));
        step(a, "MOD", 1);
        assertEquals("ALPHA 0.3.11", shown(a, "MOD"));
        step(a, "MOD", -1);
        // Two steps down from ALPHA pass NONE and wrap to the last mod, BETA.
        step(a, "MOD", -1);
        assertEquals("BETA MOD 1.0", shown(a, "MOD"));
        // The pref holds the path under mods: the folder, then the file.
        assertEquals("beta/Beta_Mod_1.0.skudef", a.prefs.getString("mod", ""));
    }

    @Test
    public void aModThatIsGoneFallsBackToNoneFound() throws Exception {
        gameIn("RA3");
        // This writes to the same prefs file, "launcher", that the activity reads, so the launch
        // starts with a mod that doesn't exist.
        Phone.app().getSharedPreferences("launcher", 0).edit().putString("mod", "x/x_1.skudef").commit();
        LauncherActivity a = launch(true);
        assertEquals("NONE FOUND", shown(a, "MOD"));
        // The stale value is overwritten with an empty string, so even a null default reads back
        // "".
        assertEquals("", a.prefs.getString("mod", null));
    }

    @Test
    public void cmpVersionComparesDottedNumbers() {
        // The parts are compared as numbers: 11 > 9, although "11" sorts before "9" as text.
        assertTrue(LauncherActivity.cmpVersion("m_0.3.11.skudef", "m_0.3.9.skudef") > 0);
        // When the shared parts are equal, the version with more parts is newer: 1.2.0 > 1.2.
        assertTrue(LauncherActivity.cmpVersion("m_1.2.0.skudef", "m_1.2.skudef") > 0);
        // Case is ignored, in the name and in the extension.
        assertEquals(0, LauncherActivity.cmpVersion("M_1.0.SKUDEF", "m_1.0.skudef"));
    }

    // ---- 9. step options ----

    @Test
    public void stepOptionsSnapToPresetsAndClamp() throws Exception {
        LauncherActivity a = launch(true);
        assertEquals("110%", shown(a, "HUD SIZE"));
        step(a, "HUD SIZE", -1);
        // One step down from the default 110% already gives 100% (see the PLAY test), so the
        // second step shows that 100% is the floor.
        step(a, "HUD SIZE", -1);
        assertEquals("100%", shown(a, "HUD SIZE"));
        a.prefs.edit().putInt("ui_scale", 115).commit();
        // A stored 115 lies between presets, and stepping up snaps it to 120, not to 125.
        step(a, "HUD SIZE", 1);
        assertEquals(120, a.prefs.getInt("ui_scale", 0));
        step(a, "BUTTON OPACITY", 1);
        // One step up from the default gives 100%, which the next step down takes to 90%.
        assertEquals("100%", shown(a, "BUTTON OPACITY"));
        step(a, "BUTTON OPACITY", -1);
        assertEquals("90%", shown(a, "BUTTON OPACITY"));
        assertEquals(90, a.prefs.getInt("button_opacity", 0));
    }

    // ---- 10. toggles ----

    @Test
    public void togglesStartAtTheirDefaultsAndFlip() throws Exception {
        LauncherActivity a = launch(true);
        assertEquals("ON", shown(a, "CUTSCENES"));
        assertEquals(LauncherActivity.logDefault() ? "ON" : "OFF", shown(a, "LOG FILE"));
        // No settle is needed here: the label and the pref change during performClick itself.
        control(a, "CUTSCENES").performClick();
        control(a, "DRAG THE MAP").performClick();
        assertEquals("OFF", shown(a, "CUTSCENES"));
        assertFalse(a.prefs.getBoolean("cutscenes", true));
        // DRAG THE MAP writes its state to pan_invert.
        assertTrue(a.prefs.getBoolean("pan_invert", false));
    }

    // ---- 11. file check ----

    @Test
    public void unknownBuildWarnsButAllowsPlayAndAMissingBigDoesNotBlock() throws Exception {
        File g = gameIn("RA3");
        // The entry config now also names Gone.big, which is never written.
        write(entry(g.getParentFile().getParentFile(), "english"),
                "add-big Data/Present.big\nadd-big Data/Gone.big\n");
        LauncherActivity a = launch(true);
        // The warning quotes the first 12 hex digits of the file's SHA-256.
        assertEquals("UNKNOWN GAME BUILD (" + game + " SHA-256 "
                + LauncherActivity.sha256(g).substring(0, 12) + "...) - MAY NOT WORK, SEE THE README",
                text(a.statusText));
        assertTrue(a.playButton.isEnabled());
        // Even with a missing .big and an unknown build, PLAY stays enabled and the backdrop's
        // target is full, at 1.
        assertEquals(1f, a.backdrop.target, 0f);
        assertEquals("Only one language is installed in this copy of the game.", text(a.warnText));
    }

    @Test
    public void knownBuildIsReady() throws Exception {
        File g = gameIn("RA3");
        String known = LauncherActivity.GAME_SHA256[0];
        // GAME_SHA256 is a static array, so the test plants the file's own hash and the finally
        // block puts the old one back for later tests.
        LauncherActivity.GAME_SHA256[0] = LauncherActivity.sha256(g);
        try {
            LauncherActivity a = launch(true);
            assertEquals("READY", text(a.statusText));
            assertTrue(a.playButton.isEnabled());
        } finally {
            LauncherActivity.GAME_SHA256[0] = known;
        }
    }

    @Test
    public void configWalkFollowsNestedConfigsOnceAndAMissingSkudefBlocks() throws Exception {
        File root = gameIn("RA3").getParentFile().getParentFile();
        // Lower-case sub.skudef must resolve to Sub.SkuDef. Sub then names the entry config again,
        // which the walk visits only once, so the cycle ends.
        write(entry(root, "english"), "add-config sub.skudef\n");
        write(new File(root, "Sub.SkuDef"), "add-config " + entry(root, "ENGLISH").getName()
                + "\nadd-config Gone.SkuDef\nadd-big Gone.big\n");
        LauncherActivity a = launch(true);
        // Two items are missing, Gone.SkuDef and Gone.big. The message names one and counts the
        // other, and a missing config disables PLAY, where a missing .big alone did not.
        assertEquals("MISSING: Gone.big  (+1 MORE)  -  CHECK THE GAME FOLDER", text(a.statusText));
        assertFalse(a.playButton.isEnabled());
    }

    @Test
    public void aGameFileBesideTheEntryConfigIsCheckedWhereItLies() throws Exception {
        File g = gameIn("RA3");
        // The game file moves from Data/ up beside the entry config, and the check must still
        // accept it there.
        Files.move(g.toPath(), new File(g.getParentFile().getParentFile(), game).toPath());
        LauncherActivity a = launch(true);
        // The status text is the failure message, so a failure shows why PLAY was disabled.
        assertTrue(text(a.statusText), a.playButton.isEnabled());
    }

    @Test
    public void anEmptyGameFileCountsAsMissing() throws Exception {
        // Overwriting the game file with nothing leaves a zero-length file, which the check treats
        // like a missing one.
        write(gameIn("RA3"), "");
        LauncherActivity a = launch(true);
        assertEquals("MISSING: Data/" + game + "  -  CHECK THE GAME FOLDER", text(a.statusText));
    }

    @Test
    public void anAppWithoutTheEngineLibraryCannotPlay() throws Exception {
        gameIn("RA3");
        // No file is created at this path, so the app's package holds no engine library.
        Phone.app().getApplicationInfo().sourceDir = new File(storage, "none.apk").getPath();
        LauncherActivity a = launch(true);
        assertEquals("THIS APK HAS NO GAME LIBRARY - REINSTALL IT", text(a.statusText));
        assertFalse(a.playButton.isEnabled());
    }

    @Test
    public void resolveIgnoresCaseAndGivesNullWithoutAMatch() throws Exception {
        File big = new File(gameIn("RA3").getParentFile(), "Present.big");
        File root = big.getParentFile().getParentFile();
        // Backslashes act as separators and case is ignored. The result must equal the on-disk
        // name Present.big, because File.equals compares the exact path.
        assertEquals(big, LauncherActivity.resolve(root, "DATA\\present.BIG"));
        assertNull(LauncherActivity.resolve(root, "Data/Gone.big"));
    }

    // ---- 12. PLAY ----

    @Test
    public void playWritesLauncherCfgAndStartsTheGame() throws Exception {
        File g = gameIn("RA3");
        LauncherActivity a = launch(true);
        // One step down from 110% gives ui_scale=100 in the written config.
        step(a, "HUD SIZE", -1);
        tap(a, "PLAY");
        // The config goes to the app's files dir. containsAll ignores line order, and the size
        // check below fixes the total at 11 keys.
        List<String> cfg = Files.readAllLines(new File(a.getFilesDir(), "launcher.cfg").toPath());
        assertTrue(cfg.toString(), cfg.containsAll(Arrays.asList("language=english", "cutscenes=1",
                "log=" + (LauncherActivity.logDefault() ? 1 : 0), "ui_scale=100", "rotate_speed=300",
                "gamepath=" + g.getAbsolutePath())));
        assertEquals(11, cfg.size());
        // PLAY starts MainActivity, not MainActivity113, and finishes the launcher.
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    // ---- 13. EXIT ----

    @Test
    public void exitFinishesTheLauncher() throws Exception {
        LauncherActivity a = launch(true);
        tap(a, "EXIT");
        assertTrue(a.isFinishing());
    }
}
