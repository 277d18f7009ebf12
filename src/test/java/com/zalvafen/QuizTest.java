/*
 * Tests the quiz: levels locked by points, points kept only for a better result, and a timeout
 * counted as a wrong answer. play taps a level card, answers all 4 questions by reading the
 * correct answer from QuizGameActivity's static correctTitel field, confirms each answer dialog,
 * and returns the result text before closing the game with OK. Points are checked through Database
 * after each game.
 */
package com.zalvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalvafen.dino.R;
import com.zalvafen.json.Database;
import com.zalvafen.main.MainActivity;
import com.zalvafen.main.QuizGameActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
    }

    /** Plays the level behind the card, answering right or wrong; returns the result's text. */
    private static String play(MainActivity quiz, String level, boolean right) throws Exception {
        TestApp.tapCard(quiz, level);
        QuizGameActivity game = TestApp.next(quiz, QuizGameActivity.class);
        for (int question = 0; question < 4; question++) {
            // The correct answer is read from the static field for each question, because it
            // changes with every question.
            String correct = (String) TestApp.getStatic(QuizGameActivity.class, "correctTitel");
            for (int id : new int[] {R.id.button1, R.id.button2, R.id.button3, R.id.button4}) {
                Button button = (Button) game.findViewById(id);
                // With right set, the first button showing the correct answer is clicked;
                // otherwise the first button showing a wrong one is.
                if (button.getText().toString().equals(correct) == right) {
                    button.performClick();
                    break;
                }
            }
            ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The result dialog: its text above its OK button, which closes the game.
        View ok = TestApp.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        // The result text is taken from the first child of the OK button's parent.
        String text = ((TextView) ((ViewGroup) ok.getParent()).getChildAt(0)).getText().toString();
        ok.performClick();
        assertTrue(game.isFinishing());
        return text;
    }

    @Test
    public void levelsUnlockByPointsAndOnlyABetterResultAddsPoints() throws Exception {
        MainActivity quiz = TestApp.openPage("Quiz");
        assertEquals(3, TestApp.cards(quiz).getAdapter().getItemCount());
        // The second level needs 2 points while the player has none.
        assertNotNull(TestApp.findText(quiz.getWindow().getDecorView(), "Locked: 2 Points needed"));
        TestApp.tapCard(quiz, "More colours");
        assertEquals("You need 2 Points for this Level (you have 0).", ShadowToast.getTextOfLatestToast());
        // A locked level must not start any activity.
        assertNull(shadowOf(quiz).getNextStartedActivity());

        String result = play(quiz, "Colours", true);
        // Four right answers give 4 of 4 points, counted both in the total and for the level.
        assertTrue(result, result.contains("your Result : 4P/4P"));
        assertEquals(4, Database.getPoints());
        assertEquals(4, Database.getPoints("Colours"));

        play(quiz, "Colours", false);
        // A worse result on a level already played leaves the total at 4.
        assertEquals(4, Database.getPoints());

        TestApp.tapCard(quiz, "More colours");
        // With 4 points the second level's threshold of 2 is met and the game starts.
        assertNotNull(TestApp.next(quiz, QuizGameActivity.class));
    }

    @Test
    public void aTimeoutCountsAsAWrongAnswer() throws Exception {
        MainActivity quiz = TestApp.openPage("Quiz");
        TestApp.tapCard(quiz, "Colours");
        ActivityController<QuizGameActivity> controller = TestApp.nextController(quiz, QuizGameActivity.class);
        QuizGameActivity game = controller.get();
        // Twelve seconds of looper time run past the question's time limit without an answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(TestApp.findText(dialog.getWindow().getDecorView(), "Wrong!"));
        // The timed-out question scores nothing.
        assertEquals("0P", ((TextView) game.findViewById(R.id.quiztitel)).getText().toString());

        // Turned on the second question, the new screen gets its own time and points bars.
        dialog.findViewById(R.id.positive_button).performClick();
        // Recreating the activity after the first question checks that the screen builds its time
        // and points bars again.
        game = controller.recreate().get();
        // The new screen has 10 time segments and 4 point segments, one for each question.
        assertEquals(10, ((ViewGroup) game.findViewById(R.id.timebar)).getChildCount());
        assertEquals(4, ((ViewGroup) game.findViewById(R.id.pointsbar)).getChildCount());
    }
}
