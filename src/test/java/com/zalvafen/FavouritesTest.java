/*
 * Tests that starring a page, a post or a category adds it to the Favourites screen and that
 * unstarring removes it. star reads which drawable the favourite button was created from, so the
 * test can check the filled and empty star by resource id. favourites opens the Favourites card
 * from a new start screen and waits for its cards to appear.
 */
package com.zalvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.zalvafen.dino.R;
import com.zalvafen.main.MainActivity;
import com.zalvafen.main.StartActivity;
import com.zalvafen.main.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // lastSync is reset to 0 before each test so the sync service behaves as if it had never
        // run.
        TestApp.setStatic(SyncService.class, "lastSync", 0L);
    }

    private static int star(Activity activity) {
        // The drawable's source resource id tells the filled star apart from the empty one.
        return shadowOf(((ImageView) activity.findViewById(R.id.favorite)).getDrawable()).getCreatedFromResId();
    }

    private static MainActivity favourites() throws Exception {
        StartActivity start = TestApp.start();
        TestApp.tapCard(start, "Favourites");
        MainActivity favs = TestApp.next(start, MainActivity.class);
        // The result is ignored here; the call is only used to wait until the cards are loaded.
        TestApp.cards(favs);
        return favs;
    }

    private static boolean shows(Activity activity, String text) {
        return TestApp.findText(activity.getWindow().getDecorView(), text) != null;
    }

    @Test
    public void starredPagesCategoriesAndPostsAreTheFavourites() throws Exception {
        // startService must report that the sync started before the page is opened.
        assertTrue(SyncService.startService(TestApp.start()));
        MainActivity page = TestApp.openPage("Dinosaurs");
        assertEquals(R.drawable.ic_star_border, star(page));
        page.findViewById(R.id.favorite).performClick();
        assertEquals(R.drawable.ic_star, star(page));

        MainActivity favs = favourites();
        assertEquals(1, TestApp.cards(favs).getAdapter().getItemCount());
        TestApp.tapCard(favs, "Dinosaurs");
        // Tapping the favourite must open the page and show its content.
        TestApp.waitUntil(() -> shows(favs, "Tyrannosaurus"));

        // Opened again, the page shows its star; unmarked, it leaves the favourites.
        MainActivity again = TestApp.openPage("Dinosaurs");
        assertEquals(R.drawable.ic_star, star(again));
        again.findViewById(R.id.favorite).performClick();
        assertEquals(R.drawable.ic_star_border, star(again));
        StartActivity start = TestApp.start();
        TestApp.tapCard(start, "Favourites");
        MainActivity none = TestApp.next(start, MainActivity.class);
        // The empty list is only checked once its adapter exists, because it loads in the
        // background.
        TestApp.waitUntil(() -> ((RecyclerView) none.findViewById(R.id.recycler_view)).getAdapter() != null);
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        // The star of a post opened from its category marks the post and the category.
        TestApp.tapCard(start, "News");
        MainActivity news = TestApp.next(start, MainActivity.class);
        TestApp.waitUntil(() -> shows(news, "Fossil found in the desert"));
        TestApp.tapCard(news, "Fossil found in the desert");
        TestApp.waitUntil(() -> shows(news, "A nearly complete skeleton was dug up."));
        news.findViewById(R.id.favorite).performClick();

        MainActivity both = favourites();
        // Starring the post adds two favourites, and the page starred earlier must stay removed.
        assertEquals(2, TestApp.cards(both).getAdapter().getItemCount());
        assertNull(TestApp.findCard(both.getWindow().getDecorView(), "Dinosaurs"));
        TestApp.tapCard(both, "Fossil found in the desert");
        TestApp.waitUntil(() -> shows(both, "A nearly complete skeleton was dug up."));
        MainActivity category = favourites();
        // A favourite category opens the list of its posts.
        TestApp.tapCard(category, "News");
        TestApp.waitUntil(() -> shows(category, "New museum hall opens"));
    }
}
