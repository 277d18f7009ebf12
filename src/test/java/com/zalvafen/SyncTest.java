/*
 * Robolectric tests of the background sync: SyncService loads categories, posts, pages and
 * comments from the local WordPress site into the database, records each run as a DataSyncStatus,
 * and posts a notification when a run finds changes. The tests also check the screens that show
 * this data. setUp clears SyncService's lastSync and success fields so that the first run is not
 * skipped as too recent. It also moves the default time zone so that the local hour is 12, inside
 * the service's sync hours, and tearDown puts the zone back. Scheduled runs are posted to the main
 * looper, so the tests advance the looper's clock to reach them.
 */
package com.zalvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.RadioButton;

import com.zalvafen.dino.R;
import com.zalvafen.json.CacheManager;
import com.zalvafen.json.Database;
import com.zalvafen.main.MainActivity;
import com.zalvafen.main.StartActivity;
import com.zalvafen.main.SyncService;
import com.zalvafen.page.DataCategory;
import com.zalvafen.page.DataPost;
import com.zalvafen.page.DataSyncStatus;
import com.zalvafen.page.DataSynchronization;
import com.zalvafen.page.Page;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Saved when the test instance is created, before setUp changes the default zone, so tearDown
     * can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        TestApp.setStatic(SyncService.class, "lastSync", 0L);
        TestApp.setStatic(SyncService.class, "success", false);
        // The service syncs only between 8:00 and 21:59: a zone where it is noon now.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Example: at 05:xx UTC the offset is 12-5=7, which gives "GMT+07:00" and a local hour of
        // 12. At 20:xx UTC the offset is -8, which gives "GMT-08:00". %+03d always writes a sign
        // and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static List<DataSyncStatus> runs() throws Exception {
        // Page's static sync object holds one status for each run so far.
        return ((DataSynchronization) TestApp.getStatic(Page.class, "sync")).getAllSyncStatus();
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Duration untilLastScheduledTask() {
        // The delay until the task that was posted last runs, measured against the looper's clock.
        return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().minusMillis(SystemClock.uptimeMillis());
    }

    @Test
    public void theScheduledTaskSyncsTheSiteIntoTheDatabaseOnce() throws Exception {
        StartActivity start = TestApp.start();
        // "Sync every day" in the settings, which dev mode shows; then dev mode off again.
        Database.setDevModus();
        StartActivity.initStartCards(start);
        TestApp.tapCard(start, "Settings");
        Dialog settings = ShadowDialog.getLatestDialog();
        ((RadioButton) settings.findViewById(R.id.radioday)).setChecked(true);
        settings.findViewById(R.id.positive_button).performClick();
        // The second toggle turns dev mode off again. The daily setting stays stored.
        Database.setDevModus();

        // Advancing the looper's clock 31 seconds brings the first scheduled sync due. That run
        // happens on a worker thread, hence the polling below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TestApp.waitUntil(() -> (Long) TestApp.getStatic(SyncService.class, "lastSync") != 0);
        // The successful run schedules the next one a day away.
        TestApp.waitUntil(() -> untilLastScheduledTask().compareTo(Duration.ofHours(23)) > 0);
        assertTrue(untilLastScheduledTask().compareTo(Duration.ofDays(1)) <= 0);

        assertEquals("News", DataCategory.getDataCategory(2).getName());
        assertEquals("Events", DataCategory.getDataCategory(3).getName());
        List<DataPost> posts = DataPost.getAllPosts();
        assertEquals(3, posts.size());
        for (DataPost post : posts) {
            assertNotNull(post.getTitle(), CacheManager.getBitmapByUrl(post.getImage()));
        }
        assertEquals("Dinosaurs", Page.getDataPage(10).getName());
        assertEquals("Raptors", Page.getDataPage(11).getName());
        // per_page=100 keeps WordPress's default page size of 10 from cutting off the count.
        int siteComments = new JSONArray(TestApp.site("comments?post=10&per_page=100", null)).length()
                + new JSONArray(TestApp.site("comments?post=20&per_page=100", null)).length();
        assertEquals(siteComments, Page.getAllComments().size());
        List<DataSyncStatus> runs = runs();
        assertEquals(1, runs.size());
        // The change count expected here is 3 plus the site's comment count; with 4 comments, for
        // example, it is 7.
        assertEquals(3 + siteComments, runs.get(0).getChangesCount());
        assertEquals(1, shadowOf(notifications(start)).getAllNotifications().size());
        assertTrue(runs.get(0).getTitle().startsWith("Dino World Live - 3 NEWS"));

        // Within the sync interval (a day) after a successful run, a run is skipped.
        TestApp.setStatic(SyncService.class, "lastSync", System.currentTimeMillis() - Duration.ofHours(12).toMillis());
        // lastSync is 12 hours ago and the interval is a day, so no run starts and no status is
        // recorded.
        assertFalse(SyncService.startService(start));
        assertEquals(1, runs().size());

        // A second run finds nothing new: nothing is stored twice, and no notification is posted.
        TestApp.setStatic(SyncService.class, "lastSync", 0L);
        // The assertions right after this call rely on the run having finished by the time
        // startService returns.
        assertTrue(SyncService.startService(start));
        assertEquals(3, DataPost.getAllPosts().size());
        assertEquals(siteComments, Page.getAllComments().size());
        assertEquals(0, runs().get(1).getChangesCount());
        // Still one notification in total, because a run with no changes posts none.
        assertEquals(1, shadowOf(notifications(start)).getAllNotifications().size());
    }

    private static StartActivity startAfterSync() throws Exception {
        StartActivity start = TestApp.start();
        assertTrue(SyncService.startService(start));
        return start;
    }

    @Test
    public void syncStatusShowsTheRunAndItsNewPosts() throws Exception {
        StartActivity start = startAfterSync();
        Database.setDevModus();
        StartActivity.initStartCards(start);
        TestApp.tapCard(start, "Sync status");
        MainActivity status = TestApp.next(start, MainActivity.class);
        // Waits until the status list has items before searching it.
        TestApp.cards(status);
        assertNotNull(TestApp.findText(status.getWindow().getDecorView(), runs().get(0).getTitle()));
        assertNotNull(TestApp.findText(status.getWindow().getDecorView(), "Dino day for kids"));
    }

    @Test
    public void categoryCardShowsItsPostsNewestFirstOnlyOnceSynced() throws Exception {
        StartActivity start = TestApp.start();
        TestApp.tapCard(start, "News");
        // Before any sync the category has no posts, so the card shows this toast and opens
        // nothing.
        assertEquals("News still loading.\nPlease try again in 5 Minutes.", ShadowToast.getTextOfLatestToast());

        assertTrue(SyncService.startService(start));
        TestApp.tapCard(start, "News");
        MainActivity news = TestApp.next(start, MainActivity.class);
        // The list fills in asynchronously, so the test polls until it holds both posts.
        TestApp.waitUntil(() -> TestApp.cards(news).getAdapter().getItemCount() == 2);
        android.support.v7.widget.RecyclerView list = TestApp.cards(news);
        // The child's toString is the failure message, to show which row was first.
        assertTrue(list.getChildAt(0).toString(), TestApp.findText(list.getChildAt(0), "New museum hall opens") != null);
        assertTrue(TestApp.findText(list.getChildAt(1), "Fossil found in the desert") != null);
        // No page or post is open yet, so the action bar's menu has nothing to show.
        news.onOptionsItemSelected(new RoboMenuItem(R.id.action_rightside));

        TestApp.tapCard(news, "Fossil found in the desert");
        // Opening a post adds a second fragment to the back stack and then shows the post's text.
        TestApp.waitUntil(() -> news.getSupportFragmentManager().getBackStackEntryCount() == 2);
        TestApp.waitUntil(() -> TestApp.findText(news.getWindow().getDecorView(), "A nearly complete skeleton was dug up.") != null);
    }
}
