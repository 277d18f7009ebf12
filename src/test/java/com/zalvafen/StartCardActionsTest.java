/*
 * Robolectric tests that tap the start screen's cards, its drawer and its back button, then check
 * the stored preferences, the intents started, the dialogs and the toasts. Each test starts from
 * TestApp.reset, because the app keeps dev mode, preferences and its database helper in static
 * fields that would otherwise carry over from the last test. Most tests start the app through
 * TestApp.start, which returns only once the config has loaded, so the cards exist before they are
 * tapped.
 */
package com.zalvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.zalvafen.dino.R;
import com.zalvafen.json.Database;
import com.zalvafen.main.MainActivity;
import com.zalvafen.main.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartCardActionsTest {

    @Before
    public void setUp() throws Exception {
        // Without this, a rating or dev mode left by one test would change which dialogs and cards
        // the next test sees.
        TestApp.reset();
    }

    /**
     * setDevModus toggles the flag, and reset leaves it off, so the single call here switches it
     * on. Rebuilding the cards afterwards is what adds the dev-only cards such as Settings.
     */
    private static StartActivity startInDevMode() throws Exception {
        StartActivity start = TestApp.start();
        Database.setDevModus();
        StartActivity.initStartCards(start);
        return start;
    }

    @Test
    public void settingsAreStoredByOkAndNotByClose() throws Exception {
        StartActivity start = startInDevMode();
        TestApp.tapCard(start, "Settings");
        // Each tap opens a new dialog, and getLatestDialog returns the one just shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.radioday)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.checkBoxComments)).setChecked(false);
        // OK stores the choices: the day button maps to Database.EVERY_DAY, and the unticked box
        // turns comment sync off.
        dialog.findViewById(R.id.positive_button).performClick();
        assertEquals(Database.EVERY_DAY, Database.getSyncIntervallSeconds());
        assertFalse(Database.getSyncComments());

        TestApp.tapCard(start, "Settings");
        Dialog second = ShadowDialog.getLatestDialog();
        // The dialog that opens next shows the stored interval, not the default one.
        assertTrue(((RadioButton) second.findViewById(R.id.radioday)).isChecked());
        ((RadioButton) second.findViewById(R.id.radioweek)).setChecked(true);
        // Close throws away the switch to weekly, so the stored interval stays EVERY_DAY.
        second.findViewById(R.id.close_button).performClick();
        assertEquals(Database.EVERY_DAY, Database.getSyncIntervallSeconds());

        // Its Language button opens the language dialog.
        TestApp.tapCard(start, "Settings");
        ShadowDialog.getLatestDialog().findViewById(R.id.setlanguage).performClick();
        assertNotNull(TestApp.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Deutsch (German)"));
    }

    /**
     * Reads the collapsing toolbar's title, which tells which language the restarted screen came
     * up in.
     */
    private static String title(StartActivity activity) {
        return ((CollapsingToolbarLayout) activity.findViewById(R.id.collapse_toolbar)).getTitle().toString();
    }

    @Test
    public void choosingALanguageRestartsInItAndALongPressTogglesDevMode() throws Exception {
        StartActivity start = TestApp.start();
        TestApp.tapCard(start, "Language");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // findText compares the whole text with equals, so the two leading spaces have to match.
        TestApp.findText(dialog.getWindow().getDecorView(), "  Choose your App Language (restart App)").performLongClick();
        assertTrue(Database.isDevModus());
        TestApp.findText(dialog.getWindow().getDecorView(), "Deutsch (German)").performClick();
        // Picking a language finishes this screen and starts a new StartActivity in that language.
        assertTrue(start.isFinishing());

        StartActivity german = TestApp.next(start, StartActivity.class);
        // The title is set only after the new screen has loaded, so the test polls for it. Dev
        // mode, switched on above, is still on here.
        TestApp.waitUntil(() -> "Dino Welt Live-DEV".equals(title(german)));
        assertNotNull(TestApp.findCard(german.getWindow().getDecorView(), "Dinosaurier"));
        assertEquals(12, ((RecyclerView) german.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void shareAndUrlCardsSendTheirIntentsAndOfflineAToast() throws Exception {
        StartActivity start = TestApp.start();
        TestApp.tapCard(start, "Share");
        // The share card starts a chooser, which carries the actual share intent in EXTRA_INTENT.
        Intent share = shadowOf(start).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Install this cool application:  https://play.google.com/store/apps/details?id=com.zalvafen.dino",
                share.getStringExtra(Intent.EXTRA_TEXT));

        TestApp.tapCard(start, "Website");
        Intent browser = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8080/", browser.getDataString());

        ConnectivityManager cm = (ConnectivityManager) start.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        TestApp.tapCard(start, "Website");
        // getNextStartedActivity removes each intent it returns, so null here means this tap
        // started nothing new.
        assertNull(shadowOf(start).getNextStartedActivity());
        assertEquals("Sorry, you need Internet Connection!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksForARatingUntilRated() throws Exception {
        StartActivity start = TestApp.start();
        // While the app has not been rated, back shows the rating dialog instead of leaving.
        start.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesbutton).performClick();
        assertEquals("market://details?id=com.zalvafen.dino", shadowOf(start).getNextStartedActivity().getDataString());
        assertTrue(Database.getIsRate());

        StartActivity again = TestApp.start();
        // The dialog is captured after the second start, so the check below fails only if back
        // itself shows another dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theRateDialogsNoLeaves() throws Exception {
        StartActivity start = TestApp.start();
        start.onBackPressed();
        // No closes the app without storing a rating, so the next back press would ask again.
        ShadowDialog.getLatestDialog().findViewById(R.id.nobutton).performClick();
        assertTrue(start.isFinishing());
        assertFalse(Database.getIsRate());
    }

    @Test
    public void aDrawerEntryRunsItsCardsAction() throws Exception {
        StartActivity start = TestApp.start();
        TestApp.tapCard(start, "Dinosaurs");
        // The drawer exists only on MainActivity, so the test first opens a page.
        MainActivity main = TestApp.next(start, MainActivity.class);
        Menu menu = ((NavigationView) main.findViewById(R.id.navList)).getMenu();
        assertEquals(9, menu.size());
        assertEquals("Quiz", menu.getItem(4).getTitle().toString());
        // Item 4 is the fifth of the nine entries.
        menu.performIdentifierAction(menu.getItem(4).getItemId(), 0);
        // The drawer action posts its work to the main looper, so the looper has to run before
        // anything can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        // Robolectric keeps the started intents in one queue, so reading it through start also
        // yields the intent that main started.
        MainActivity quiz = TestApp.next(start, MainActivity.class);
        assertEquals(3, TestApp.cards(quiz).getAdapter().getItemCount());
        assertNotNull(TestApp.findCard(quiz.getWindow().getDecorView(), "More colours"));
    }
}
