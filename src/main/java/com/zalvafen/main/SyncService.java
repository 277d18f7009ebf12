/*
 * Runs a periodic background sync that pulls categories, posts, pages and comments from a
 * WordPress REST API into local storage, then posts a notification about new content. Each GCM
 * task run enters onRunTask, which decides by hour of day whether to sync, calls startService, and
 * then schedules the next one-off task itself, so the runs form a chain. startService uses static
 * fields to block overlapping or too-frequent runs and wraps the work in a DataSyncStatus record.
 * startNotification does the fetching in a fixed order of phases and builds the notification.
 * setImage caches the featured images of fetched posts.
 */
package com.zalvafen.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;
import android.text.Html;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.TaskParams;
import com.zalvafen.config.ConfigLanguage;
import com.zalvafen.json.CacheManager;
import com.zalvafen.json.Database;
import com.zalvafen.json.HtmlConnection;
import com.zalvafen.page.DataCategory;
import com.zalvafen.page.DataComment;
import com.zalvafen.page.DataPage;
import com.zalvafen.page.DataPost;
import com.zalvafen.page.DataSyncStatus;
import com.zalvafen.page.DataSynchronization;
import com.zalvafen.page.Page;
import com.orhanobut.logger.Logger;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * GCM calls onRunTask on each scheduled run; all sync state lives in static fields, so it is
 * shared by every instance and by direct callers of startService.
 */
public class SyncService extends GcmTaskService {

    /**
     * Synchronization instance for the current run, replaced on each started run and also handed
     * to Page, so the helpers used during the run save through the same object.
     */
    static DataSynchronization sync;
    /**
     * True only while a run is in progress; startService checks it so a second call during a run
     * returns false instead of starting a parallel sync.
     */
    static boolean startService = false;
    /**
     * Per-run switches read by startNotification; startService reloads them from Database before
     * each run, and categories are always forced on.
     */
    static boolean refreshPages = true;
    static boolean refreshPosts = true;
    static boolean refreshComments = true;
    static boolean refreshCategories = true;

    /**
     * Wall-clock milliseconds when the last run finished, whether it succeeded or failed; 0 means
     * no run yet, so the first call never waits.
     */
    static long lastSync = 0;
    /**
     * Result of the last run; a recent run only suppresses a new one if it succeeded, so a failed
     * run can be retried at once.
     */
    static boolean success = false;

    @Override
    public int onRunTask(TaskParams taskParams) {
        // Stays false when the hour is outside the sync window, which makes this run report
        // failure and use the one-hour default below.
        boolean startServiceSuccess = false;

        int nextDayTime = getNextDayTime();


        // 0 means the current hour is within the daytime window, so only then is a sync attempted.
        if (nextDayTime == 0) {
            startServiceSuccess = startService(getApplicationContext());
        }

        // Default delay of one hour, used when no sync ran or it failed or was skipped.
        int timeSeconds = 60 * 60;

        // Interval is in seconds; startService multiplies the same value by 1000 to compare it
        // with milliseconds.
        if (startServiceSuccess) timeSeconds = (int) Database.getSyncIntervallTime();

        // Recomputed after the sync, because a long run can cross into the night hours; if it now
        // returns, say, 9 h plus spread, that replaces the interval.
        nextDayTime = getNextDayTime();
        if (nextDayTime > 0) timeSeconds = nextDayTime;

        // Rescheduling happens on every run, success or not, because each task is one-off and the
        // next run exists only if this call creates it.
        OneoffTask myTask = getTask(timeSeconds);
        GcmNetworkManager.getInstance(getApplicationContext()).schedule(myTask);

        if (!startServiceSuccess)  return GcmNetworkManager.RESULT_FAILURE;
        else return GcmNetworkManager.RESULT_SUCCESS;
    }

    /**
     * Builds the next one-off task for this service, starting no earlier than minTimeSeconds from
     * now.
     */
    public static OneoffTask getTask(int minTimeSeconds) {
        // Enforces a 30-second floor, so 0 or negative input still yields a valid delay.
        if (minTimeSeconds <= 30) minTimeSeconds = 30;

        // Window end is one second after its start, so the task should run close to the requested
        // delay.
        int maxTime = minTimeSeconds + 1;
        // Persisted so the task stays scheduled across a device reboot; the fixed tag identifies
        // every task of this chain.
        OneoffTask myTask = new OneoffTask.Builder()
                .setService(SyncService.class)
                .setExecutionWindow(minTimeSeconds, maxTime )
                .setTag("test-upload")
                .setPersisted(true)
                .setUpdateCurrent(false)
                .build();
        return myTask;
    }

    /**
     * Runs a synchronization unless one is running or the last one succeeded within the sync interval.
     *
     * @return success
     */
    public static boolean startService(Context act) {

        // Analytics and storage are set up on each call because this may run in a fresh process
        // started only for the background task.
        Fabric.with(act, new Answers());
        Logger.d("start Run Task params: , lastSync: " + lastSync + " startService: " + startService + ", refreshPages" +
                refreshPages);

        Database.initDatabase(act.getApplicationContext());
        // CacheManager depends on the language stored in Database, so initDatabase must come
        // first.
        CacheManager.init(act, Database.getLanguage());


        boolean wait = false;
        // Dev mode never waits, so every call there can start a run unless one is already in
        // progress.
        if (!Database.isDevModus()) {
            // Example: interval 3600 s and last sync 10 minutes ago gives 600000 ms < 3600000 ms,
            // so wait is true.
            wait = (System.currentTimeMillis() - lastSync) < (1000 * Database.getSyncIntervallTime());
        }
        Logger.d("startService: service is Running: " + startService + ", is waiting: " + wait + " (" + (System.currentTimeMillis() - lastSync) + ")");
        // A run starts unless one is in progress, or the last one succeeded within the interval; a
        // recent failure never blocks it.
        boolean startNotification = true;
        if (startService) startNotification = false;
        if (wait && success) startNotification = false;



        // The start decision and hour are logged before anything else; analytics errors are caught
        // so they cannot stop the sync.
        try {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            Answers.getInstance().logCustom(new CustomEvent("Sync")
                    .putCustomAttribute("Start", startNotification ? "TRUE" : "FALSE")
                    .putCustomAttribute("hour", String.valueOf(hour))
            );
        } catch (Exception e) {e.printStackTrace();}

        if (startNotification) {
            // Set before any work so that a reentrant call sees the run in progress.
            startService = true;
            success = false;
            try {
                // A new synchronization object per run, shared with Page so that lookups and saves
                // during the run use it.
                sync = new DataSynchronization(act);
                Page.setSync(sync);
                refreshPages    = Database.getSyncPages();
                refreshComments = Database.getSyncComments();
                refreshPosts    = Database.getSyncPosts();
                // Categories are always refreshed because new posts resolve their category from
                // local data.
                refreshCategories = true;

                // The status is saved once before the run so a record exists, and again after
                // startNotification has filled in counts, title and text.
                DataSyncStatus dss = new DataSyncStatus();
                sync.save(dss);

                // Exceptions inside startNotification are handled there and give false; the outer
                // catch covers failures in setup and saving.
                success = startNotification(act, dss);

                sync.save(dss);

                Logger.d("DataSyncStatus : " + dss);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reset even after an exception so later calls are not blocked, and lastSync is
            // stamped for both outcomes.
            startService = false;
            lastSync = System.currentTimeMillis();
            return success;
        }
        // A skipped run returns false, which onRunTask treats like a failure.
        return false;
    }

    /**
     * Returns 0 inside the 8 to 21 hour window. Otherwise it returns the seconds until 8:00 plus
     * up to 3 h of random spread.
     */
    private int getNextDayTime() {
        // Stays 0 for hours 8 through 21 inclusive, the daytime window where syncing is allowed.
        int lastDaySeconds = 0;
        int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int hour = 0;
        int from = 8;
        int to = 21;
        // Before 8: e.g. at 5 h this gives 3 h until 8:00.
        if (hourOfDay < from) {
            hour = from - hourOfDay;
        } else if (hourOfDay > to) {
            hour = from + (24-hourOfDay);
        }
        if (hour > 0) {
            lastDaySeconds = hour * 60 * 60;
            // Compound assignment casts the double back to int, adding 0 to just under 10800 s so
            // devices do not all sync at 8:00 exactly.
            lastDaySeconds += Math.random() * 3 * 60 * 60;
        }

        Logger.d("Seconds to 8: " + lastDaySeconds + " - " + ((float)lastDaySeconds/60/60) + "h");
        return lastDaySeconds;
    }

    /**
     *
     * @return success
     */
    private static boolean startNotification(Context ctx, DataSyncStatus dss) {
            // Builds the notification first; its content is set only after all phases have run and
            // only if there is something to report.
            NotificationManager mNotifyManager = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            final NotificationCompat.Builder mBuilder =
                    new  NotificationCompat.Builder(ctx);

            mBuilder.setContentTitle("Refresh Data")
                    .setSmallIcon(R.drawable.start_new);
        // Language config supplies the post category filter, the page id list and the app name for
        // the title.
        ConfigLanguage configLanguage = CacheManager.getConfigLanguage();

        // Collects the notification text: the first new post title, with dev-mode stats put in
        // front of it later.
        String syncTxt = "";
        long timeStart = System.currentTimeMillis();
                int createPage = 0;
                int updatePage = 0;
                int createComment = 0;
                int createPost = 0;
                int updatePost = 0;

                // Loaded only for the debug log of how many pages exist before the run.
                List<DataPage> dataPages = Page.getAllPages();
                Logger.d("pages before : " + (dataPages == null ? "null" : dataPages.size()));

            // Any exception in a phase ends the whole run in the catch below; items already saved
            // by sync.save stay stored.
            try {
                boolean more = false;


                // Random notification id so each news notification adds a new entry instead of
                // replacing the last one.
                int id = (int)(Math.random() * Integer.MAX_VALUE);
                int offset = 0;
                int countCategorie = 0;
                int updateCategorie = 0;
                int createCategorie = 0;
                // Image URL of the first new post, later used as the notification picture.
                String bms = null;
                if (refreshCategories) {

                    // Phase order matters: categories first so new posts can resolve their
                    // category, comments last so they can attach to posts and pages already
                    // stored.
                    do {
                        more = false;
                        // WordPress pages categories by page number; it has no offset for them.
                        String jsonData = HtmlConnection.getHtmlString(CacheManager.getUrlPrefix() + "/wp-json/wp/v2/categories/?per_page=100&page=" + (offset / 100 + 1));

                        // An empty array from the server leaves more false and ends the loop;
                        // offset 0 requests page 1, offset 100 page 2, and so on.
                        JSONArray categorieIds = new JSONArray(jsonData);
                        for(int i = 0; i < categorieIds.length(); i++) {
                            JSONObject pFull = categorieIds.getJSONObject(i);
                            int pid = Integer.valueOf(pFull.getString("id"));
                            more = true;
                            countCategorie++;
                            boolean create = false;
                            // Only unknown category ids are created; existing ones are not
                            // changed, so updateCategorie stays 0.
                            if (DataCategory.getDataCategory(pid) == null) {
                                create = true;
                            }
                            if (create) {
                                DataCategory newDC = new DataCategory(pFull);
                                dss.addCategoryCreate(newDC);
                                sync.save(newDC);
                                createCategorie++;
                            }
                        }
                        offset += 100;
                    } while (more);
                }


                // Posts are fetched only if the language config lists at least one category id to
                // filter on.
                ArrayList<Integer> postsReady = new ArrayList<>();
                offset = 0;
                more = false;
                int countPost = 0;
                if (refreshPosts && !configLanguage.getCat().isEmpty()) {
                    // Joins the configured category ids with commas, e.g. ["3","7"] becomes "3,7"
                    // for the categories query parameter.
                    String cats = "";
                    boolean first = true;
                    for (String cat : configLanguage.getCat()) {
                        if (!first) cats += ",";
                        cats += cat;
                        first = false;
                    }
                    do {
                        more = false;
                        // The list request asks only for id and modified_gmt, so full post bodies
                        // are fetched just for new or changed posts.
                        String jsonData = HtmlConnection.getHtmlString(CacheManager.getUrlPrefix() + "/wp-json/wp/v2/posts/?per_page=100&fields=id,modified_gmt&offset=" + offset + "&categories=" + cats);

                        JSONArray postIds = new JSONArray(jsonData);
                        for(int i = 0; i < postIds.length(); i++) {
                            more = true;
                            JSONObject pShort   = postIds.getJSONObject(i);
                            int pid             = Integer.valueOf(pShort.getString("id"));
                            String modified     = pShort.getString("modified_gmt");

                            // modified_gmt has no zone suffix, so the format is set to GMT to give
                            // the right instant for the compare with the stored date.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                            Date newModDate = sdf.parse(modified);

                            countPost++;
                            // A missing local post means create; otherwise the post is fetched
                            // again only when its modified date differs.
                            DataPost oldDP = DataPost.getDataPost(pid);
                            boolean create = false;
                            if (oldDP == null) {
                                create = true;
                            }

                            if (create) {
                                postsReady.add(pid);

                                // The full post JSON gives both its category and its content.
                                jsonData        = HtmlConnection.getHtmlString(CacheManager.getUrlPrefix() + "/index.php/wp-json/wp/v2/posts/" + pid);

                                DataCategory dc = DataCategory.getDataCategory(jsonData);
                                DataPost newDP  = new DataPost(dc, jsonData);
                                // Update flag false marks it as a new post in the status record;
                                // changed posts below get true.
                                newDP.setUpdate(false);

                                dss.addPostCreate(newDP);
                                // Counts one change on the category, saved next to the post so its
                                // total persists.
                                dc.addChanges(1);

                                sync.save(newDP);
                                sync.save(dc);

                                // Only the first new post's title goes into the notification text.
                                if (syncTxt.isEmpty()) {
                                    syncTxt = "\n" + newDP.getTitle();
                                }
                                createPost++;

                                if (bms == null) {
                                    bms = newDP.getImage();
                                }
                                // Failures in caching images are swallowed inside setImage and do
                                // not stop the sync.
                                setImage(new JSONObject(jsonData));

                            } else if (!oldDP.getModifiedDate().equals(newModDate)) {
                                //check ob sich geaendert hat

                                jsonData        = HtmlConnection.getHtmlString(CacheManager.getUrlPrefix() + "/wp-json/wp/v2/posts/" + pid);

                                // Changed posts are rebuilt from fresh JSON and saved through the
                                // same path as new ones, with the update flag set.
                                DataCategory dc = DataCategory.getDataCategory(jsonData);
                                JSONObject pFull    = new JSONObject(jsonData);
                                DataPost updatedDP = new DataPost(dc, jsonData);
                                updatedDP.setUpdate(true);
                                dss.addPostCreate(updatedDP);
                                dc.addChanges(1);

                                sync.save(updatedDP);
                                sync.save(dc);

                                updatePost += 1;

                                setImage(pFull);

                            }




                        }

                        // With per_page 100 the loop condition stops after the first request.
                        offset += 100;

                        // only the first 100 posts are checked
                    } while (offset < 100 && more);
                }


                // Page ids come from the language config as strings; non-numeric entries are
                // logged and skipped.
                ArrayList<Integer> pagesReady = new ArrayList<>();
                ArrayList<Integer> pagesToUpdate = new ArrayList<>();
                for (String s : configLanguage.getPages()) {
                    try {
                        pagesToUpdate.add(Integer.parseInt(s));
                    } catch (Exception e) {e.printStackTrace();}

                }


                offset = 0;
                more = false;
                int countPage = 0;
                // Pages are synced only for the configured ids; with none configured the phase is
                // skipped.
                if (refreshPages && !pagesToUpdate.isEmpty()) {
                    do {
                        more = false;
                        // Pages are listed by offset in steps of 100 until an empty response ends
                        // the loop.
                        String jsonData = HtmlConnection.getHtmlString(CacheManager.getUrlPrefix() + "/wp-json/wp/v2/pages/?per_page=100&fields=id,modified_gmt&offset=" + offset);
                        JSONArray pageIds = new JSONArray(jsonData);

                        for(int i = 0; i < pageIds.length(); i++) {
                            more = true;
                            JSONObject pShort   = pageIds.getJSONObject(i);
                            int pid             = Integer.valueOf(pShort.getString("id"));



                            // Pages not in the configured list are ignored entirely.
                            if (pagesToUpdate.contains(pid)) {
                                String modified = pShort.getString("modified_gmt");

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                                Date newModDate = sdf.parse(modified);

                                countPage++;
                                DataPage oldDP = Page.getDataPage(pid);
                                boolean create = false;
                                if (oldDP == null) {
                                    create = true;
                                }

                                if (create) {
                                    pagesReady.add(pid);
                                    // A page shipped with the app is built from its bundled JSON
                                    // instead of the server.
                                    boolean fromAssets = HtmlConnection.isFileInAssets(pid);
                                    boolean createPageByHtml = false;
                                    if (fromAssets) {
                                        // Pages from bundled files are not counted, so countPage
                                        // and createPage reflect only pages taken from the server.
                                        countPage--;
                                        jsonData = HtmlConnection.getJsonFromId(pid);
                                    } else {
                                        jsonData = HtmlConnection.getHtmlString(CacheManager.getUrlPrefix() + "/wp-json/wp/v2/pages/" + pid);
                                        createPageByHtml = true;
                                    }

                                    JSONObject pFull    = new JSONObject(jsonData);

                                    // Page builds the page object from JSON; a changed page is
                                    // rebuilt the same way and marked as an update.
                                    DataPage newDP = Page.createDataPageByJson(pFull, pid);
                                    newDP.setUpdate(false);

                                    dss.addPageCreate(newDP);
                                    sync.save(newDP);

                                    if (createPageByHtml) {
                                        createPage++;

                                    }

                                } else if (!oldDP.getModifiedDate().equals(newModDate)) {
                                    //check ob sich geaendert hat
                                    jsonData = HtmlConnection.getHtmlString(CacheManager.getUrlPrefix() + "/wp-json/wp/v2/pages/" + pid);
                                    JSONObject pFull = new JSONObject(jsonData);
                                    oldDP = Page.createDataPageByJson(pFull, pid);
                                    oldDP.setUpdate(true);
                                    updatePage++;
                                    // Updated pages go into the same status list as new ones; the
                                    // update flag tells them apart.
                                    dss.addPageCreate(oldDP);
                                    sync.save(oldDP);
                                }
                            }//END: pageId

                        }
                        offset += 100;

                    } while (more);
                }

                // Page size of the comment requests and also the step of the offset.
                int maxComments = 100;


                offset = 0;
                int countComment = 0;
                JSONArray commentsIds = null;
                // Never assigned after this, so the log below shows 0 next to the local comment
                // count.
                long allCommentsOnline = 0;
                more = false;

                // comments are synced for the configured pages and all stored posts
                for (DataPost post : DataPost.getAllPosts()) {
                    try {
                        pagesToUpdate.add((int) post.getId());
                    } catch (Exception e) {e.printStackTrace();}
                }
                Logger.d("allCommentsOnline/Offline: " + allCommentsOnline + " / " + sync.getAllComments().size());

                // pagesToUpdate now holds the configured page ids plus every stored post id; only
                // comments whose parent is one of these are handled.
                if (refreshComments  && !pagesToUpdate.isEmpty()) {
                    do {
                        more = false;
                        // Comments are listed across the whole site, newest pages first by offset,
                        // and filtered locally by parent id.
                        String jsonData = HtmlConnection.getHtmlString(CacheManager.getUrlPrefix() + "/wp-json/wp/v2/comments/?per_page=" + maxComments + "&offset=" + offset);
                        commentsIds = new JSONArray(jsonData);
                        for(int i = 0; i < commentsIds.length(); i++) {

                            more = true;
                            JSONObject pFull    = commentsIds.getJSONObject(i);
                            int commentId       = Integer.valueOf(pFull.getString("id"));
                            int postId     = Integer.valueOf(pFull.getString("post"));
                            if (pagesToUpdate.contains(postId)) {

                                // getString throws when the key is absent, so a comment without
                                // author_name ends the whole run in the outer catch.
                                pFull.getString("author_name");
                                // The first "up" link gives the parent's type, which decides
                                // whether the comment goes to a page or a post.
                                JSONObject links = pFull.getJSONObject("_links");
                                JSONArray up = links.getJSONArray("up");
                                JSONObject firstUp = up.getJSONObject(0);
                                String postType = firstUp.getString("post_type");

                                // Counts every matching comment, existing or new; the loop
                                // condition uses this count.
                                countComment++;


                                // Only comments not yet stored are handled; known ids are never
                                // updated.
                                if (Page.getDataComment(commentId) == null) {
                                    DataComment dataComment = new DataComment(pFull);

                                    if (postType.toLowerCase().equals("page")) {
                                        // A comment is attached only if its parent is stored
                                        // locally and the matching refresh switch is on; otherwise
                                        // it is dropped without being counted as created.
                                        if (refreshPages) {

                                            DataPage page = Page.getDataPage(postId);
                                            if (page != null) {
                                                createComment++;
                                                page.addComment(dataComment);
                                                dataComment.setDataPage(page);
                                                dss.addComment(dataComment);

                                                sync.save(dataComment);
                                                sync.save(page);
                                            }
                                        }
                                    } else {
                                        if (refreshPosts) {
                                            DataPost dataPost = DataPost.getDataPost(postId);
                                            if (dataPost != null) {
                                                createComment++;
                                                dataPost.addComment(dataComment);
                                                dss.addComment(dataComment);
                                                sync.save(dataComment);
                                                sync.save(dataPost);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Stops after the first request where matching comments total more than
                        // 100, e.g. 100 after request one and 130 after request two ends the loop.
                        offset += maxComments;
                        // stop paging once more than 100 matching comments were seen
                    } while (countComment <= 100 && more);
                }

            // Categories are not counted as changes; the sum drives the notification and the app
            // badge.
            long updates = createComment + updatePage + createPage + updatePost + createPost;
            dss.setChangesCount(updates);
            Database.addSyncChanges(updates);
            long duration = (System.currentTimeMillis() - timeStart);
            long durationSeconds = duration / 1000;
            // Each dev-mode line is put in front, so the final text lists post, page, category and
            // comment stats, then sync time, then the first post title.
            if (Database.isDevModus()) {
                syncTxt = "SyncTime" + (duration /1000.0) + "s\n" +
                        syncTxt;
            }
            if (createComment > 0) {

                Database.addAllSyncComments(createComment);
                if (Database.isDevModus())  syncTxt = "createComment: " + createComment + " (all " + countComment +")\n" + syncTxt;
            }
            if (updateCategorie + createCategorie > 0) {
                if (Database.isDevModus())
                    syncTxt = "update/create Categorie: /" + updateCategorie + "/" + createCategorie + " (all " + countCategorie + ")\n" + syncTxt;
            }

            if (updatePage + createPage > 0) {
                if (Database.isDevModus())
                    syncTxt = "update/create Page: /" + updatePage + "/" + createPage  + " (all " + countPage + ")\n" + syncTxt;
            }
            if (updatePost + createPost > 0) {
                if (Database.isDevModus())
                    syncTxt = "update/create Post: /" + updatePost + "/" + createPost   + " (all " + countPost + ")\n" + syncTxt;
            }

            Intent notificationIntent = new Intent(ctx, StartActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent intent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(intent);
            mBuilder.setAutoCancel(true);

                // A notification is shown for new posts, or in dev mode for any change; updated
                // posts alone do not raise it otherwise.
                if ((updates > 0 && Database.isDevModus()) || createPost > 0){
                    // Jsoup strips HTML from post titles; its text() also collapses whitespace, so
                    // the dev-mode line breaks become spaces.
                    syncTxt = Jsoup.parse(syncTxt).text();
                    dss.setUpdate(true);

                    // e.g. app name "News" with 2 new posts gives "News - 2 NEWS" as the expanded
                    // text and the status title.
                    String title = configLanguage.getAppName() + " - " + createPost + " NEWS";
                    mBuilder.setContentTitle(syncTxt);
                    dss.setTitle(title + " " + getCurrentTimeStamp());
                    mBuilder.setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(title));
                    mBuilder.setSubText(">> " + configLanguage.getAppName() + " <<");
                    dss.setSyncTxt(syncTxt);
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                    mBuilder.setLights(Color.BLUE, 300, 100);
                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    mBuilder.setSound(alarmSound);

                    if (bms != null) {
                        // The image is looked up in the cache; if it is missing, the notification
                        // is shown without a picture.
                        Bitmap bm = CacheManager.getBitmapByUrl(bms);
                        if (bm != null) {
                            mBuilder.setColor(ctx.getResources().getColor(R.color.actionbar_dark));
                            // Images wider than 100 px are shown as a big picture; smaller ones
                            // are only scaled to 200x200 for the large icon.
                            if (bm.getWidth() > 100) {
                                NotificationCompat.BigPictureStyle bigPicStyle = new android.support.v4.app.NotificationCompat.BigPictureStyle();
                                bigPicStyle.bigPicture(bm);
                                bigPicStyle.setSummaryText(Html.fromHtml(title));
                                bigPicStyle.setBigContentTitle(syncTxt);
                                mBuilder.setStyle(bigPicStyle);
                            } else {
                                bm = Bitmap.createScaledBitmap(bm, 200, 200, false);
                            }
                            mBuilder.setLargeIcon(bm);
                        }
                    }
                    mNotifyManager.notify(id, mBuilder.build());
                    // Badge count is capped at 100, e.g. 250 changes show 100.
                    ShortcutBadger.applyCount(ctx, updates > 100 ? 100 : (int) updates);
                } else {
                    // With no news the status is marked as no update; outside dev mode no
                    // notification is shown.
                    dss.setUpdate(false);
                    if (Database.isDevModus()) {
                        String title = "Refresh complete. (No Data)";
                        mBuilder.setContentTitle(title);
                        dss.setTitle(title);

                        String txt = "No new Data.";
                        mBuilder.setContentText(txt);
                        dss.setSyncTxt(txt);
                        mNotifyManager.notify(431, mBuilder.build());

                    }
                }
                Logger.d("syncTxt : " + syncTxt);

                // Only the success path logs the change count and duration to analytics.
                try {
                    Answers.getInstance().logCustom(new CustomEvent("Sync")
                            .putCustomAttribute("Succ", "true")
                            .putCustomAttribute("Updates", String.valueOf(updates))
                            .putCustomAttribute("Seconds", durationSeconds)
                    );
                } catch (Exception e) {e.printStackTrace();}
                return true;
            } catch (Exception e) {
                // In dev mode the exception message is shown in a notification; in all modes the
                // failure is logged and false is returned to startService.
                dss.setUpdate(false);
                if (Database.isDevModus()) {
                    mBuilder.setContentTitle("Refresh complete. (Error)");
                    mBuilder.setContentText(e.getMessage());
                    mNotifyManager.notify(android.R.attr.id, mBuilder.build());
                }
                try {
                    Answers.getInstance().logCustom(new CustomEvent("Sync")
                            .putCustomAttribute("Succ", "false")
                    );
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
                return false;
            }

    }

    /**
     * Uses the device's default time zone in the format "yyyy-MM-dd HH:mm"; the value is appended
     * to the status title.
     */
    public static String getCurrentTimeStamp(){
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdfDate.format(new Date());
    }

    /**
     * Downloads and caches each featured image linked from a post's JSON; all errors are caught so
     * a bad image never stops the sync.
     */
    private static void setImage(JSONObject json) {

        try {
            // getString throws if featured_media is absent, which skips the rest through the
            // catch.
            json.getString("featured_media");
            JSONObject links = json.getJSONObject("_links");
            if (links.has("wp:featuredmedia")) {
                JSONArray media = links.getJSONArray("wp:featuredmedia");
                for (int m = 0; m < media.length(); m++) {
                    JSONObject mediaObj = media.getJSONObject(m);
                    String href = mediaObj.getString("href");

                    // The cache key is the last path segment of the media link, e.g.
                    // ".../wp/v2/media/42" gives "42", which is also passed to the download call.
                    String[] hreflist = href.split("/");
                    href = hreflist[hreflist.length -1];
                    Bitmap htmlBitmap = HtmlConnection.getBitmapByWordpressById(href);
                    CacheManager.setBitmapByUrl(href, htmlBitmap);
                    Logger.d("got image Url : " + href + ", htmlBItmap: " + href);

                }
            }
        } catch (Exception e) {e.printStackTrace();}

    }

}
