/*
 * Tests the start screen: its title and cards come from the site's config, the asset config is
 * used when the site cannot be reached, and dev mode adds cards and a title suffix. Each test
 * starts from TestApp.reset and reads the title from the collapsing toolbar and the card count
 * from the recycler view's adapter.
 */
package com.zalvafen;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;

import com.zalvafen.dino.R;
import com.zalvafen.json.Database;
import com.zalvafen.main.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    private static String title(StartActivity activity) {
        return ((CollapsingToolbarLayout) activity.findViewById(R.id.collapse_toolbar)).getTitle().toString();
    }

    private static int cards(StartActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    @Test
    public void startScreenTakesTheSitesConfigAndShowsACardPerActiveItem() throws Exception {
        StartActivity activity = TestApp.start();
        // The title comes from the site's config, not from the config in the assets.
        assertEquals("Dino World Live", title(activity));
        // One card is shown for each active item of the config, 9 in total.
        assertEquals(9, cards(activity));
    }

    @Test
    public void withTheSiteUnreachableTheAssetConfigIsShown() throws Exception {
        // Every request goes to a proxy port where nothing listens, as if the site were down.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        System.setProperty("http.nonProxyHosts", "");
        try {
            StartActivity activity = TestApp.start();
            assertEquals("Dino World", title(activity));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
    }

    @Test
    public void devModeShowsTheStatusOneCardsToo() throws Exception {
        StartActivity activity = TestApp.start();
        Database.setDevModus();
        StartActivity.initStartCards(activity);
        // Dev mode adds three more cards, giving 12.
        assertEquals(12, cards(activity));
        // A new start screen in dev mode adds "-DEV" to the title.
        assertEquals("Dino World Live-DEV", title(TestApp.start()));
    }
}
