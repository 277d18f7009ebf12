/*
 * Wraps one SharedPreferences file named "MainSp" behind static getters and setters for sync
 * timestamps, sync options and intervals, comment author details, language, counters and points.
 * initDatabase must run before any other call, since every read and write goes through the sp
 * field it sets. Writes go through setPrefs, which picks the typed put for the value and commits
 * synchronously. Missing keys read back as 0, an empty string, or true for the sync flags.
 */
package com.zalvafen.json;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

public class Database {
    public static final String ISDEV = "isDev";

    public static final String APPBARITEMS = "last_sync_APPBARITEMS";
    public static final String NAVBARITEMS = "last_sync_NAVBARITEMS";
    public static final String ALLPAGES = "last_sync_ALLPAGES";
    public static final String PAGE = "last_sync_PAGE";
    public static final String NEWS = "last_sync_NEWS";
    public static final String COMMENT_NAME = "commentName";
    public static final String COMMENT_MAIL = "commentMail";
    public static final String COMMENT_LANG = "commentLang";

    public static final int EVERY_3HOUR = 0;
    public static final int EVERY_DAY = 1;
    public static final int EVERY_SECOND_DAY = 2;
    public static final int EVERY_WEEK = 3;

    /**
     * In seconds, whereas setSyncTime stores milliseconds.
     */
    public static long ONEHOUR = 3600;


    private static SharedPreferences sp;
    private static Context act;
    private static boolean isDevModus = false;

    public static void initDatabase(Context activity) {
        act = activity;
        // The store is created only once; later calls replace act but keep the first store.
        if (sp == null) sp = act.getSharedPreferences("MainSp", Context.MODE_PRIVATE);
    }

    public static long getSyncTime(String typ) {
        return getPrefsLong(typ);
    }

    public static void setSyncTime(String typ) {
        // Stores wall-clock milliseconds under the given key, for example NAVBARITEMS.
        setPrefs(typ, System.currentTimeMillis());
    }

    public static String getAuthorName() {
        return getPrefsString(COMMENT_NAME);
    }

    public static void setAuthorName(String name) {
        setPrefs(COMMENT_NAME, name);
    }

    public static String getLanguage() {
        return getPrefsString(COMMENT_LANG);
    }

    public static void setLanguage(String lang) {
        setPrefs(COMMENT_LANG, lang);
    }

    public static String getAuthorEmail() {
        return getPrefsString(COMMENT_MAIL);
    }

    public static void setAuthorEmail(String name) {
        setPrefs(COMMENT_MAIL, name);
    }


    public static long getSyncIntervallSeconds() {
        // A stored 0 or missing value gives 10800 seconds, three hours. The same "intervall" key
        // is read as an option code by getSyncIntervallTime, so after setSyncIntervall(86400) that
        // method falls into its default branch and returns 90000.
        long intervall = getPrefsLong("intervall");

        if (intervall == 0) {
            intervall = ONEHOUR * 3;
        }
        return intervall;
    }

    public static void setSyncIntervall(long intervall) {
        setPrefs("intervall", intervall);
    }


    /**
     * Maps the stored option code to seconds: 0 or unset gives 10800, 1 gives 86400, 2 gives
     * 172800, 3 gives 604800, or 60 in dev mode. Any other value gives 3600 + 86400 = 90000
     * (25 hours).
     */
    public static long getSyncIntervallTime() {

        long intervall = 0;
        // The stored long is cast to int before matching the option codes.
        switch ((int) getPrefsLong("intervall")) {
            case EVERY_3HOUR:
                intervall = ONEHOUR * 3;
                break;
            case EVERY_DAY:
                intervall = ONEHOUR * 24;
                break;
            case EVERY_SECOND_DAY:
                intervall = ONEHOUR * 24 * 2;
                break;
            case EVERY_WEEK:
                intervall = isDevModus() ? 60 : ONEHOUR * 24 * 7;
                break;
            default:
                intervall = ONEHOUR + ONEHOUR * 24;
                break;
        }
        return intervall;
    }

    public static boolean getIsRate() {
        // Read directly with a false default, unlike the sync flags, which default to true.
        return sp.getBoolean("isRate", false);
    }

    public static void setIsRate() {
        setPrefs("isRate", true);
    }

    public static boolean getSyncPages() {
        return getPrefsBoolean("syncPages");
    }

    public static void setSyncPages(boolean sync) {
        setPrefs("syncPages", sync);
    }

    public static boolean getSyncPosts() {
        return getPrefsBoolean("syncPosts");
    }

    public static void setSyncPosts(boolean sync) {
        setPrefs("syncPosts", sync);
    }

    public static boolean getSyncComments() {
        return getPrefsBoolean("syncComments");
    }

    public static void setSyncComments(boolean sync) {
        setPrefs("syncComments", sync);
    }


    public static long getSyncChanges() {
        return getPrefsLong("SyncChanges");
    }

    public static void addSyncChanges(long changes) {
        // Adds to the stored total, which counts from 0 when unset; a negative argument lowers it.
        setPrefs("SyncChanges", getSyncChanges() + changes);
    }

    public static void resetChanges() {
        setPrefs("SyncChanges", 0L);
    }

    public static long getAllSyncComments() {
        return getPrefsLong("SyncComments");
    }

    public static void addAllSyncComments(long changes) {
        setPrefs("SyncComments", getAllSyncComments() + changes);
    }

    public static void resetAllSyncComments() {
        setPrefs("SyncComments", 0l);
    }


    public static long getPoints() {
        return getPrefsLong("points");
    }

    public static void addPoints(long points) {
        setPrefs("points", getPrefsLong("points") + points);
    }

    public static long getPoints(String level) {
        // Each level has its own key, "points" followed by level, so level "2" uses "points2";
        // addPoints with a level leaves the total under "points" unchanged.
        return getPrefsLong("points" + level);
    }

    public static void addPoints(String level, long points) {
        setPrefs("points" + level, getPrefsLong("points" + level) + points);
    }

    private static void setPrefs(String name, Object value) {
        SharedPreferences.Editor editor = sp.edit();
        // Only these five types are stored; any other value, null included, matches no branch and
        // the commit writes nothing new.
        if (value instanceof String) editor.putString(name, (String) value);
        else if (value instanceof Integer) editor.putInt(name, (Integer) value);
        else if (value instanceof Long) editor.putLong(name, (Long) value);
        else if (value instanceof Boolean) editor.putBoolean(name, (Boolean) value);
        else if (value instanceof Float) editor.putFloat(name, (Float) value);

        // commit writes synchronously on the calling thread; its success flag is not checked here.
        editor.commit();
    }

    /**
     * Toggles the stored value and keeps the result in the in-memory flag too.
     */
    public static void setDevModus() {
        // Reads the stored flag rather than the field, so the toggle always starts from what was
        // persisted.
        if (isDevModus()) {
            isDevModus = false;
        } else {
            isDevModus = true;
        }
        // Needs the context from initDatabase and a thread that can show a Toast.
        Toast.makeText(act, "isDevMode: " + isDevModus, Toast.LENGTH_LONG).show();
        setPrefs(ISDEV, isDevModus);

    }

    public static boolean isDevModus() {
        // Answers from the stored preference, so the mode survives restarts.
        return sp.getBoolean(ISDEV, false);
    }


    public static boolean isEmulator() {
        String str = "build product : " + Build.PRODUCT + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", "
                + Build.BRAND + ", " + Build.FINGERPRINT;
        // True only when the joined build fields equal this one exact string, case ignored; any
        // other device or emulator image gives false.
        return str.equalsIgnoreCase("build product : sdk_google_phone_x86, Android SDK built for x86, unknown, " +
                "Android, Android/sdk_google_phone_x86/generic_x86:5.1.1/LMY48X/3728910:userdebug/test-keys");

    }


    private static long getPrefsLong(String name) {
        return sp.getLong(name, 0);
    }

    private static String getPrefsString(String name) {
        return sp.getString(name, "");
    }

    private static boolean getPrefsBoolean(String name) {
        // Defaults to true, so each sync flag reads as enabled until set to false.
        return sp.getBoolean(name, true);
    }
}
