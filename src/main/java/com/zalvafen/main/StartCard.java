/*
 * Turns a start-screen card into an action: each card holds a title, image, link and type code,
 * and doAction switches on the type to set MainActivity's static state and launch it, open a
 * dialog, hand the link to an outside app, schedule a background sync, or share the app. The
 * Activity used for every intent, toast and system service is stored once in a static field by
 * init, so init must run before any card acts. Cards that open maps, social, store, browser or
 * web-view content first call isOnline, which warns and stops the action when no connection is up.
 * getCount supplies a number, capped at 99, for the comments, sync-status and category cards.
 */
package com.zalvafen.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.zalvafen.json.Database;
import com.zalvafen.json.HtmlConnection;
import com.zalvafen.page.DataCategory;
import com.orhanobut.logger.Logger;

import java.util.List;

public class StartCard {

    /**
     * Type codes matched by doAction and getCount; the link field is read differently per code,
     * for example as a page id, a category number, a full URI or a package name.
     */
    public static final int TYPE_PAGE = 1;
    public static final int TYPE_COMMENTS = 3;
    public static final int TYPE_SETTINGS = 4;
    public static final int TYPE_FAVORITE = 5;
    public static final int TYPE_URL = 6;
    public static final int TYPE_WEBVIEW = 7;
    public static final int TYPE_GAME = 8;
    public static final int TYPE_STREETVIEW = 9;
    public static final int TYPE_LANGUAGE = 10;
    public static final int TYPE_OPENAPP = 11;
    public static final int TYPE_FACEBOOK = 12;
    public static final int TYPE_YOUTUBE = 13;
    public static final int TYPE_CATEGORY = 14;
    public static final int TYPE_HTML = 15;
    public static final int TYPE_DOSYNC = 16;
    public static final int TYPE_SYNCSTATUS = 17;
    public static final int TYPE_SHARE = 18;


    /**
     * Shared by every card and set only by init, so it stays null until init runs, and doAction,
     * isOnline and getCount's callers depend on it.
     */
    private static Activity act;
    int type;
    int image;
    String link;
    String title;


    /**
     * Arguments come in the order title, link, image, type.
     */
    public StartCard(String titel, String link, int image, int type) {
        this.title = titel;
        this.image = image;
        this.type = type;
        this.link = link;
    }

    public static void init(Activity activity) {
        act = activity;

    }

    /**
     * The name of the matched type is kept in stringType and logged after the switch, even when
     * isOnline stopped the action; a type with no case logs "Unknown" and does nothing else.
     */
    public void doAction() {

        // In dev mode a toast echoes the raw link and type before any action runs.
        if (Database.isDevModus())
            Toast.makeText(act, "link:" + link +"\ntype:" + type , Toast.LENGTH_SHORT).show();

        String stringType = "Unknown";
        switch (this.type) {
            case TYPE_PAGE:
                stringType = "Page";
                // The intent carries no extras, so the page id, start page and title reach
                // MainActivity only through these static fields and must be set before
                // startActivity.
                MainActivity.setPageId(link, false);
                HtmlConnection.pageStart = link;
                MainActivity.sTitle = title;
                // A plain page always runs with the quiz flag cleared.
                MainFragment.isQuiz = false;
                Intent intent = new Intent(act, MainActivity.class);
                act.startActivity(intent);
                break;
            case TYPE_COMMENTS:
                stringType = "Comments";
                MainActivity.allComments();
                Intent intentC = new Intent(act, MainActivity.class);
                act.startActivity(intentC);
                // The synced-comment counter is reset after the launch, so this card's getCount
                // reads from Database.getAllSyncComments afterwards.
                Database.resetAllSyncComments();
                break;
            case TYPE_SETTINGS:
                stringType = "Settings";
                DialogHelp.showSettingsDialog(act);
                break;
            case TYPE_FAVORITE:
                stringType = "Favorite";
                MainActivity.allFavorites();
                Intent intentD = new Intent(act, MainActivity.class);
                act.startActivity(intentD);
                break;
            case TYPE_CATEGORY:
                stringType = "Category";
                MainActivity.setPageId(link, false);
                MainActivity.setCategoryId(link);

                // link must be a decimal integer here, e.g. "12" selects category 12; any other
                // text makes parseInt throw NumberFormatException, and a null category takes the
                // toast branch instead of launching.
                DataCategory newdc = DataCategory.getDataCategory(Integer.parseInt(link));
                Logger.d("link: " + link + ", newdc: " + newdc);
                if (newdc != null) {
                    newdc.resetChanges(); // reset changes when enter category
                    MainFragment.setCategoryInit(newdc);

                    HtmlConnection.pageStart = link;
                    MainActivity.sTitle = title;
                    Intent intentCat = new Intent(act, MainActivity.class);
                    act.startActivity(intentCat);
                } else
                    Toast.makeText(act, "News still loading.\nPlease try again in 5 Minutes.", Toast.LENGTH_LONG).show();
                break;
            case TYPE_GAME:
                stringType = "Game";
                // Passes true where the page card passes false, and setIsGame runs before the
                // launch.
                MainActivity.setPageId(link, true);
                HtmlConnection.pageStart = link;
                Intent intentQuiz = new Intent(act, MainActivity.class);
                MainFragment.setIsGame();
                act.startActivity(intentQuiz);
                break;
            case TYPE_LANGUAGE:
                stringType = "Language";
                DialogHelp.showLanguageDialog(act);
                break;
            case TYPE_STREETVIEW:
                stringType = "Streetview";
                // The link must be a full URI; setting the Maps package below limits the view
                // intent to that app.
                if (isOnline()) {
                    // Create a Uri from an intent string. Use the result to create an Intent.
                    Uri gmmIntentUri = Uri.parse(link);
                    // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Make the Intent explicit by setting the Google Maps package
                    mapIntent.setPackage("com.google.android.apps.maps");
                    // Attempt to start an activity that can handle the Intent
                    act.startActivity(mapIntent);
                }
                break;
            case TYPE_FACEBOOK:
                stringType = "Facebook";
                if (isOnline()) {
                    String urlFb = "fb://" + link;
                    Intent intentFb = new Intent(Intent.ACTION_VIEW);
                    intentFb.setData(Uri.parse(urlFb));
                    PackageManager packageManager = act.getPackageManager();
                    List list = packageManager.queryIntentActivities(intentFb, PackageManager.MATCH_DEFAULT_ONLY);
                    if (list.size() == 0) {
                        intentFb.setData(Uri.parse("https://www.facebook.com/" + link));
                    }
                    act.startActivity(intentFb);
                }
                break;
            case TYPE_YOUTUBE:
                stringType = "YouTube";
                if (isOnline()) {
                    // Both intents are built up front; the app form is tried first and the web
                    // form is used only on ActivityNotFoundException, e.g. link "x1" gives
                    // vnd.youtube:x1 or the watch?v=x1 page.
                    Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + link));
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + link));
                    try {
                        act.startActivity(appIntent);
                    } catch (ActivityNotFoundException ex) {
                        act.startActivity(webIntent);
                    }
                }
                break;
            case TYPE_OPENAPP:
                stringType = "OpenApp";
                if (isOnline()) {
                    try {
                        // Tries the store app's market URI first and falls back to the web store
                        // page for the same package name on ActivityNotFoundException.
                        act.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + link)));
                    } catch (ActivityNotFoundException anfe) {
                        act.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + link)));
                    }
                }
                break;
            case TYPE_URL:
                stringType = "Url";
                if (isOnline()) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    act.startActivity(browserIntent);
                }
                break;
            case TYPE_WEBVIEW:
                stringType = "Webview";
                if (isOnline()) {
                    // Passes false here, while the Html case passes true with the same link and
                    // launch.
                    MainActivity.setWebView(link, false);
                    Intent intentE = new Intent(act, MainActivity.class);
                    act.startActivity(intentE);
                }
                break;
            case TYPE_HTML:
                stringType = "Html";
                if (isOnline()) {
                    MainActivity.setWebView(link, true);
                    Intent intentH = new Intent(act, MainActivity.class);
                    act.startActivity(intentH);
                }
                break;
            case TYPE_SYNCSTATUS:
                stringType = "SyncStatus";
                Toast.makeText(act, "Show Sync Status.", Toast.LENGTH_SHORT).show();
                // Unlike the link cards, this runs without an online check, shows a toast and then
                // launches MainActivity.
                MainActivity.showSyncStatus();
                Intent intentE = new Intent(act, MainActivity.class);
                act.startActivity(intentE);
                break;
            case TYPE_DOSYNC:
                stringType = "DoSync";
                // Schedule a one-off background sync within a 30 to 31 second window
                OneoffTask myTask = new OneoffTask.Builder()
                        .setService(SyncService.class)
                        .setExecutionWindow(30, 31)
                        .setUpdateCurrent(false)
                        .setPersisted(true)
                        .setTag("test-upload")
                        .build();

                // setUpdateCurrent(false) keeps an already pending task with the same tag rather
                // than replacing it, and setPersisted(true) keeps the task across device reboots.
                GcmNetworkManager.getInstance(act).schedule(myTask);
                Toast.makeText(act, "Start Synchronisation in Background.", Toast.LENGTH_SHORT).show();
                break;
            case TYPE_SHARE:
                stringType = "Share";
                // The subject is the app's own label; the local link below shadows the field, so
                // the shared text points to this app's store page, not to the card's link.
                int stringId = act.getApplicationInfo().labelRes;
                String appPackageName = act.getPackageName();
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, act.getString(stringId));
                String text = "Install this cool application: ";
                String link = "https://play.google.com/store/apps/details?id=" + appPackageName;
                i.putExtra(Intent.EXTRA_TEXT, text + " " + link);
                act.startActivity(Intent.createChooser(i, "Share my App:"));
                break;

        }

        // Runs once per doAction call, after whichever branch was taken.
        Answers.getInstance().logCustom(new CustomEvent("StartCard")
                .putCustomAttribute("Type", stringType));
    }


    /**
     * Connected or still connecting counts as online; a null active network counts as offline. On
     * false a toast is shown as a side effect, so callers simply skip their action.
     */
    public boolean isOnline() {
        boolean hasConnection = false;
        ConnectivityManager cm =
                (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            hasConnection = true;
        } else {
            hasConnection = false;
        }
        if (!hasConnection) {
            Toast.makeText(act, "Sorry, you need Internet Connection!", Toast.LENGTH_SHORT).show();
            return false;
        } else
            return true;
    }

    /**
     * Only the comments, sync-status and category cards can give a nonzero result; every other
     * type returns 0. Database values are cast to int, and a category that is not loaded gives 0.
     * Any count above 99 is clamped, e.g. 150 returns 99.
     */
    public int getCount() {
        int count = 0;
        switch (type) {
            case TYPE_COMMENTS:
                count = (int) Database.getAllSyncComments();
                break;
            case TYPE_SYNCSTATUS:
                count = (int) Database.getSyncChanges();
                break;
            case TYPE_CATEGORY:
                DataCategory newdc = DataCategory.getDataCategory(Integer.parseInt(link));
                Logger.d("link = " + link + ", newDc: " + newdc);
                if (newdc != null)
                    count = newdc.getChanges();
                break;
        }
        if (count > 99)
            count = 99;
        return count;
    }
}
