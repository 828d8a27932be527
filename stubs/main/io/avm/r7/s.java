/*
 * Stand-in for the update-check library that Entry calls; no registry serves the real one.
 * It reads the update feed at the address in the system property avm.update.url (any URL, such
 * as file: or a loopback address). The feed's first line is the newest versionCode; when that is
 * above the installed one, a dialog says an update is available. With no address set, or a feed
 * that can't be read, it throws an unchecked exception.
 */
package io.avm.r7;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        String url = System.getProperty("avm.update.url");
        if (url == null || url.isEmpty()) throw new IllegalStateException("avm.update.url is not set");
        long newest, installed;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
            String line = r.readLine();
            if (line == null) throw new IllegalStateException("empty update feed: " + url);
            newest = Long.parseLong(line.trim());
            installed = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
        if (newest > installed)
            new AlertDialog.Builder(activity)
                    .setTitle("Update available")
                    .setMessage("An update to version " + newest + " is available.")
                    .setPositiveButton("OK", null)
                    .show();
    }
}
