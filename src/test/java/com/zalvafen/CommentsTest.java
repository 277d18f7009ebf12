/*
 * Tests the comment panel of a page and the all-comments screen under Robolectric, against the
 * site that TestApp talks to. siteComments reads the real count from the site, and panel taps
 * refresh and waits until the list shows that many rows. Because the expected counts come from the
 * site at run time, the tests still hold if other runs have already added comments. Each test
 * starts from TestApp.reset.
 */
package com.zalvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalvafen.dino.R;
import com.zalvafen.json.Database;
import com.zalvafen.main.MainActivity;
import com.zalvafen.main.StartActivity;
import com.zalvafen.page.DataComment;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    private static int siteComments() throws Exception {
        // Asks for at most 100 comments of post 10, so the count is only exact while the post has
        // 100 or fewer.
        return new JSONArray(TestApp.site("comments?post=10&per_page=100", null)).length();
    }

    @SuppressWarnings("unchecked")
    private static List<DataComment> panel(MainActivity main, int count) throws Exception {
        // Refresh reloads the comments, so the list must reach the given count before its items
        // are read.
        main.findViewById(R.id.refresh).performClick();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.slidingRecylerView);
        TestApp.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        // The adapter's item list is read through reflection from its itemsData field, because the
        // test needs the comment objects themselves.
        java.lang.reflect.Field items = list.getAdapter().getClass().getDeclaredField("itemsData");
        items.setAccessible(true);
        return (List<DataComment>) items.get(list.getAdapter());
    }

    @Test
    public void refreshListsThePagesCommentsWithRepliesUnderTheirParent() throws Exception {
        StartActivity start = TestApp.start();
        TestApp.tapCard(start, "Dinosaurs");
        ActivityController<MainActivity> controller = TestApp.nextController(start, MainActivity.class);
        MainActivity main = controller.get();
        int before = siteComments();
        List<DataComment> comments = panel(main, before);
        // Finds the fixture's top-level comment by author; the loop throws if that comment is not
        // in the list.
        int anna = 0;
        while (!comments.get(anna).getAuthor().equals("Anna")) {
            anna++;
        }
        // The reply must directly follow its parent, one level deeper and carrying the parent's
        // id.
        assertEquals(0, comments.get(anna).getLevel());
        assertEquals("Ben", comments.get(anna + 1).getAuthor());
        assertEquals(1, comments.get(anna + 1).getLevel());
        assertEquals(comments.get(anna).getId(), comments.get(anna + 1).getParent());
        RecyclerView list = (RecyclerView) main.findViewById(R.id.slidingRecylerView);
        // Scrolling to the row makes the RecyclerView bind it, so its text can be found among the
        // views.
        list.scrollToPosition(anna);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(TestApp.findText(list, "Anna"));

        // Back on the page after another screen, its open comments still show.
        controller.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.commentstv).getVisibility());

        // A comment written on the site afterwards shows after the next refresh.
        TestApp.site("comments", "post=10&author_name=Dora&author_email=dora%40example.org&content=Seen+at+"
                + System.nanoTime());
        assertEquals(before + 1, panel(main, before + 1).size());
    }

    private static void send(Dialog dialog, String content, String name, String email) {
        ((TextView) dialog.findViewById(R.id.commentcontent)).setText(content);
        ((TextView) dialog.findViewById(R.id.commentname)).setText(name);
        ((TextView) dialog.findViewById(R.id.commentemail)).setText(email);
        dialog.findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addCommentDialogSendsOnlyAValidCommentAndKeepsNameAndEmail() throws Exception {
        MainActivity main = TestApp.openPage("Dinosaurs");
        int before = siteComments();
        main.findViewById(R.id.fabaddrootcomment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Content of 2+ characters, a name of 3+ and a valid e-mail are needed, else nothing goes out.
        send(dialog, "", "Emil", "emil@example.org");
        send(dialog, "Nice", "Em", "emil@example.org");
        send(dialog, "Nice", "Emil", "emil@localhost");
        assertTrue(dialog.isShowing());
        // The pause gives any request that was wrongly started time to reach the site before the
        // count is checked.
        Thread.sleep(500);
        assertEquals(before, siteComments());

        String text = "Written in the app " + System.nanoTime();
        send(dialog, text, "Emil", "emil@example.org");
        assertFalse(dialog.isShowing());
        // Sending runs in the background, so the test waits for the site's count to rise.
        TestApp.waitUntil(() -> siteComments() == before + 1);
        assertTrue(panel(main, before + 1).stream().anyMatch(c -> c.getContent().contains(text)));

        // The reopened dialog must be filled with the name and e-mail of the last comment sent.
        main.findViewById(R.id.fabaddrootcomment).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("Emil", ((TextView) again.findViewById(R.id.commentname)).getText().toString());
        assertEquals("emil@example.org", ((TextView) again.findViewById(R.id.commentemail)).getText().toString());
    }

    @Test
    public void allCommentsListsEveryStoredCommentOrGoesBack() throws Exception {
        StartActivity start = TestApp.start();
        // Dev mode is turned on and the start cards are built again so the Comments card appears.
        Database.setDevModus();
        StartActivity.initStartCards(start);
        TestApp.tapCard(start, "Comments");
        MainActivity empty = TestApp.next(start, MainActivity.class);
        // With no stored comments yet, the screen shows this toast and finishes itself.
        assertEquals("We are sorry.\nComments still loading.\nPlease try again in 5 Minutes.", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());

        MainActivity page = TestApp.openPage("Dinosaurs");
        // Loading a page's panel stores its comments, which the all-comments screen then lists.
        int stored = panel(page, siteComments()).size();
        StartActivity again = TestApp.start();
        TestApp.tapCard(again, "Comments");
        MainActivity all = TestApp.next(again, MainActivity.class);
        RecyclerView list = (RecyclerView) all.findViewById(R.id.slidingRecylerView);
        assertEquals(stored, list.getAdapter().getItemCount());
        // The count text shows the number of stored comments.
        assertEquals(String.valueOf(stored), ((TextView) all.findViewById(R.id.commentstv)).getText().toString());
    }
}
