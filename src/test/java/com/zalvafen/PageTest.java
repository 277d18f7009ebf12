/*
 * Tests how a site page opens as one card per section, how section cards lead to a deeper page or
 * to DetailActivity, and how the page and a section are shared. Each test starts from
 * TestApp.reset and opens the page from the start screen or with TestApp.openPage. shareButton
 * relies on the detail layout keeping its share button as the last child of its root.
 */
package com.zalvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalvafen.dino.R;
import com.zalvafen.main.DetailActivity;
import com.zalvafen.main.MainActivity;
import com.zalvafen.main.StartActivity;
import com.zalvafen.page.DataPage;
import com.zalvafen.page.Page;
import com.zalvafen.utils.GestureTextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    /** The detail's own share button, the last view of its layout (its cards hold buttons too). */
    private static View shareButton(DetailActivity detail) {
        // The first child of the content frame is the root of the detail's layout.
        ViewGroup root = (ViewGroup) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        return root.getChildAt(root.getChildCount() - 1);
    }

    @Test
    public void pageCardShowsTheSitesPageAsOneCardPerSection() throws Exception {
        StartActivity start = TestApp.start();
        TestApp.tapCard(start, "Dinosaurs");
        MainActivity main = TestApp.next(start, MainActivity.class);
        // The fixture page has three sections, so it gets three cards.
        assertEquals(3, TestApp.cards(main).getAdapter().getItemCount());
        assertEquals("Dinosaurs", ((Toolbar) main.findViewById(R.id.mytoolbar)).getTitle().toString());
        DataPage stored = Page.getDataPage(10);
        assertEquals("Dinosaurs", stored.getName());
        // Opening the page once stores it with a visit count of 1.
        assertEquals(1, stored.getVisits());

        // The action bar's menu opens the context menu; its Share row shares the page's link.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_rightside));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment menu = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("ContextMenuDialogFragment");
        TestApp.findText(menu.getView(), "Share").performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The share intent is wrapped in a chooser, so its text is read from the chooser's
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:8080/index.php/dinosaurs/"));
    }

    @Test
    public void sectionWithALinkOpensThatPageOneLevelDown() throws Exception {
        MainActivity main = TestApp.openPage("Dinosaurs");
        TestApp.tapCard(main, "Raptors");
        TestApp.waitUntil(() -> TestApp.findText(main.getWindow().getDecorView(), "Velociraptor") != null);
        assertEquals(3, TestApp.cards(main).getAdapter().getItemCount());
        // Following the section's link pushes a second fragment onto the back stack.
        assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount());

        // Text whose header image is missing: the further image shows once, and the share
        // button hides while scrolled down and shows again at the top.
        TestApp.tapCard(main, "Deinonychus");
        DetailActivity detail = TestApp.next(main, DetailActivity.class);
        // With no header image, the info layout holds two children, so the further image shows
        // only once.
        assertEquals(2, ((LinearLayout) detail.findViewById(R.id.cardview_info_layout)).getChildCount());
        View fab = shareButton(detail);
        View scroll = detail.findViewById(R.id.scrollView1);
        // The scroll view is shrunk to 10 px so that the 100 px scroll below actually moves it.
        scroll.getLayoutParams().height = 10;
        scroll.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        scroll.scrollTo(0, 100);
        // A second of looper time lets the button's hide or show finish before its visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, fab.getVisibility());
        scroll.scrollTo(0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, fab.getVisibility());

        // A section with an image and no text opens its detail too.
        TestApp.tapCard(main, "Compsognathus");
        detail = TestApp.next(main, DetailActivity.class);
        assertEquals("Compsognathus", ((Toolbar) detail.findViewById(R.id.mytoolbar)).getTitle().toString());
    }

    @Test
    public void sectionWithoutALinkOpensItsDetail() throws Exception {
        MainActivity main = TestApp.openPage("Dinosaurs");
        TestApp.tapCard(main, "Stegosaurus");
        DetailActivity detail = TestApp.next(main, DetailActivity.class);
        CollapsingToolbarLayout title = (CollapsingToolbarLayout) detail.findViewById(R.id.collapse_toolbar);
        assertEquals("Stegosaurus", title.getTitle().toString());
        View text = TestApp.findText(detail.getWindow().getDecorView(), "Plates on its back and a spiked tail.");
        // The section text must be shown in a GestureTextView.
        assertTrue(text instanceof GestureTextView);
        // The further image of the section shows as a card of its own.
        LinearLayout content = (LinearLayout) detail.findViewById(R.id.cardview_info_layout);
        // The text and the further image make up three children, one more than for a section
        // without a further image.
        assertEquals(3, content.getChildCount());

        // Its share button shares the section.
        shareButton(detail).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Plates on its back and a spiked tail."));
    }
}
