/*
 * Runs a timed four-choice quiz over a JSON array of entries, each with a name and an image asset.
 * setAnswers must be called first to load and shuffle the entries and reset the score, and
 * onResume then starts the first question when count is zero. nextQuestion takes the current entry
 * as the correct answer, draws three distractor names, starts an 11.5 s countdown and calls
 * refreshLayout to draw the buttons, images and progress bars. A button tap or the timer's finish
 * goes through buttonClicked, which scores by comparing the button text with the correct name and
 * shows the answer dialog. All of this state lives in static fields shared by the static methods.
 */
package com.zalvafen.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvafen.json.ImageCaching;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizGameActivity extends AppCompatActivity {
    /**
     * Number of questions drawn so far; once nextQuestion has run it is one past the index of the
     * question on screen, so it also numbers the current question from 1.
     */
    static int count = 0;
    static int points = 0;
    static int correctAnswer = -1;
    /**
     * The four names shown on the buttons; refreshLayout reorders them in place.
     */
    static String[] currentAnswers;
    static String correctTitel = "";
    static String titel = "";
    static String levelKey;
    static String correctImage = "";
    static int correctId = -1;
    static int maxQuestion = -1;
    static int level = -1;
    /**
     * Set while the activity is paused, so that timer finishes and answers do not open dialogs.
     */
    static boolean onPause = false;

    static ImageView iv;
    static ImageView iv2;
    static TextView titelTv;
    static TextView quiztitelTv;
    static TextView subtitelTv;
    static JSONArray answers;
    static CountDownTimer countDownTimer;
    static Activity act;
    static Button[] button;
    static LinearLayout timebar;
    static LinearLayout pointbar;
    /**
     * timebarArray holds the ten countdown cells, and pointbarArray holds one cell per question,
     * coloured by its result.
     */
    static LinearLayout[] timebarArray;
    static LinearLayout[] pointbarArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quiz);
        // Kept statically because the static methods need a context for views, assets and dialogs.
        act = this;

        button = new Button[4];
        button[0] = (Button) findViewById(R.id.button1);
        button[1] = (Button) findViewById(R.id.button2);
        button[2] = (Button) findViewById(R.id.button3);
        button[3] = (Button) findViewById(R.id.button4);

        iv = (ImageView) findViewById(R.id.quiziv);
        iv2 = (ImageView) findViewById(R.id.quizivbg);
        titelTv = (TextView) findViewById(R.id.quiztitel);
        quiztitelTv = (TextView) findViewById(R.id.quiztiteltv);
        subtitelTv = (TextView) findViewById(R.id.quizsubtitel);
        quiztitelTv.setText(titel);

        int i = 0;
        // Each listener captures its own index, and it reads the text at tap time because
        // refreshLayout changes the texts on every shuffle.
        for (final Button aButton : button) {
            final int buttonIndex = i;
            i++;
            aButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    buttonClicked(buttonIndex, aButton.getText().toString());
                }
            });
        }

        Logger.d("start Quiz Game Activity");

    }

    @Override
    protected void onResume() {
        super.onResume();
        onPause = false;

        Logger.d("onResume : " + count);
        // count is zero only before the first question of a round set up by setAnswers; later
        // resumes keep the current question and only redraw it.
        if (count == 0) {
            nextQuestion();
        }
        // refreshLayout reshuffles the button order, so coming back to the activity shows the same
        // answers in a new order.
        refreshLayout();

    }

    public static void refreshLayout() {

        Random rnd = new Random();
        // Fisher–Yates shuffle from the end: index i swaps with a random index in 0..i, so the
        // correct name can land on any button.
        for (int i = currentAnswers.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            // Simple swap
            String temp = currentAnswers[index];
            currentAnswers[index] = currentAnswers[i];
            currentAnswers[i] = temp;
        }

        for (int i = 0; i < button.length; i++) {
            button[i].setText(currentAnswers[i]);
        }
        Bitmap bitmap = ImageCaching.getBitmapFromAsset(act, correctImage);
        Drawable d = new BitmapDrawable(act.getResources(), bitmap);
        iv.setImageDrawable(d);
        iv2.setImageDrawable(d);

        titelTv.setText(points + "P");
        subtitelTv.setText(count + "/" + maxQuestion + "Q");

        // Looked up on every call because onCreate may have set a new content view, so the bars
        // must come from the current layout.
        timebar = (LinearLayout) act.findViewById(R.id.timebar);
        pointbar = (LinearLayout) act.findViewById(R.id.pointsbar);

        // nextQuestion increments count before drawing, so count == 1 means the first question of
        // a round. The bars are rebuilt once per round, and in a new layout that has none yet.
        if (count == 1 || timebar.getChildCount() == 0) {

            timebar.removeAllViews();
            pointbar.removeAllViews();

            timebarArray = new LinearLayout[10];
            // One cell per question, so a set of 8 entries gives 8 point cells.
            pointbarArray = new LinearLayout[maxQuestion];


            for (int i = 0; i < timebarArray.length; i++) {
                timebarArray[i] = new LinearLayout(act);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.weight = 1;
                timebarArray[i].setLayoutParams(lp);
                // Alpha 0 makes each cell fully transparent until it is coloured.
                timebarArray[i].setBackgroundColor(Color.argb(0, 255, 255, 0));
                timebar.addView(timebarArray[i]);
            }


            for (int i = 0; i < pointbarArray.length; i++) {
                pointbarArray[i] = new LinearLayout(act);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.weight = 1;
                pointbarArray[i].setLayoutParams(lp);
                pointbarArray[i].setBackgroundColor(Color.argb(0, 255, 255, 0));
                pointbar.addView(pointbarArray[i]);
            }

        }

    }


    public static void buttonClicked(int buttonId, String txt) {
        Logger.d("answers array: " + count + ", " + buttonId + ", " + answers);
        // Scoring uses the name text, not buttonId, so the button position of the correct answer
        // does not matter; a timeout arrives with buttonId -1 and empty text.
        boolean success = txt.equals(correctTitel);
        if (success) {
            points++;
        }
        // Colours the cell of the question just answered before the dialog opens.
        refreshPointLayout(success);
        if (!onPause) {
            DialogHelp.showAnswerDialog(act, correctTitel, correctId, success);
        }
        // Cancelling stops the remaining ticks, so the timer's onFinish does not score the same
        // question a second time.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private static void refreshPointLayout(boolean success) {

        // Alpha grows with progress: count 5 of 10 gives 55 + 200 * 0.5 = 155, and the last
        // question reaches 255.
        float alpha = 55 + 200 * ((float) count / maxQuestion);
        Logger.d("alpha:" + alpha + ", " + count + ", " + maxQuestion);
        int color;
        if (success) {
            color = Color.argb((int) alpha, 30, 255, 30);
        } else {
            color = Color.argb((int) alpha, 255, 30, 30);
        }
        // count - 1 is the index of the current question because nextQuestion has already
        // incremented count.
        pointbarArray[count - 1].setBackgroundColor(color);

    }


    public static void nextQuestion() {

        // Once every entry has been asked, the result dialog gets the points and level data
        // instead of a new question.
        if (count >= maxQuestion) {
            DialogHelp.showQuizResultat(act, "levelName", maxQuestion, level, points, levelKey);
        } else {

            // Null until the first layout builds the bars; otherwise all ten cells go back to
            // white for the new countdown.
            if (timebarArray != null) {
                for (LinearLayout timebar : timebarArray) {
                    timebar.setBackgroundColor(Color.WHITE);
                }
            }

            // 11.5 s with 1 s ticks. The first tick is skipped, then c = 1..10 colours cells 9
            // down to 0; a tick in the last half second (c = 11) has no cell left. The integer
            // step (255-55)/10 is 20, so c=1 gives alpha 55 in green, and c=10 gives alpha 235
            // with red 229.
            countDownTimer = new CountDownTimer(11500, 1000) {
                int c = 0;

                public void onTick(long millisUntilFinished) {
                    if (c == 0 || c > 10) {
                        // ignore
                    } else {
                        float alpha = 55 + ((255 - 55) / 10) * (c - 1);
                        float proz = 255 * ((float) (c - 1) / 10);
                        Logger.d("proz : " + proz);
                        timebarArray[10 - c].setBackgroundColor(Color.argb((int) alpha, (int) proz, 255 - (int) proz, 0));
                    }
                    c++;

                }

                public void onFinish() {
                    Logger.d("onTick Finish");
                    if (!onPause) {
                        buttonClicked(-1, "");
                    }
                }
            }.start();

        }

        try {
            // The entry at index count is the correct answer, and because setAnswers shuffled the
            // array, the question order differs each round.
            JSONObject answer = answers.getJSONObject(count);

            correctTitel = answer.getString("name");
            correctImage = answer.getString("image");
            // A random slot from 0 to 3 that the distractor loop skips, so exactly three
            // distractors are drawn.
            correctAnswer = (int) (Math.random() * 4);
            String correctAnswerLevelId = "";

            // Distractors that carry a levelId must match this one.
            if (answer.has("levelId")) {
                correctAnswerLevelId = answer.getString("levelId");
            }
            ArrayList<Integer> answersNum = new ArrayList<Integer>();
            currentAnswers = new String[4];
            // Starts with the index of the correct entry, so it cannot be picked again as a
            // distractor.
            answersNum.add(count);
            for (int i = 0; i < 4; i++) {
                if (correctAnswer != i) {
                    boolean contains = true;
                    boolean levelIdOk = false;
                    int random = -1;
                    // Draws random indices until one is unused and either has no levelId or
                    // matches the correct entry's levelId case-insensitively; the loop needs at
                    // least three such other entries to finish.
                    while (contains || !levelIdOk) {
                        random = (int) (Math.random() * maxQuestion);
                        contains = answersNum.contains(random);
                        if (!contains) {
                            JSONObject ans = answers.getJSONObject(random);
                            if (ans.has("levelId")) {
                                if (ans.getString("levelId").equalsIgnoreCase(correctAnswerLevelId)) {
                                    levelIdOk = true;
                                }
                            } else {
                                levelIdOk = true;
                            }
                        }
                    }

                    answersNum.add(random);
                }
            }

            // answersNum starts with the correct entry, so currentAnswers begins with the right
            // name, and refreshLayout's shuffle then moves it.
            int answerIndex = 0;
            for (int i = 0; i < currentAnswers.length; i++) {
                JSONObject ans = answers.getJSONObject(answersNum.get(answerIndex++));
                currentAnswers[i] = ans.getString("name");
            }

            // Incremented only after the answers are built, so refreshLayout and the point bar see
            // the new question's number.
            count++;
            refreshLayout();
        } catch (Exception e) {
            Logger.e(e, "");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        onPause = true;

        // onPause is already true here, so calling onFinish directly skips buttonClicked, and
        // cancel then stops further ticks; the paused question is not scored.
        countDownTimer.onFinish();
        countDownTimer.cancel();

    }

    public static void setAnswers(JSONArray ans, Context act, int l, String quizTitel, String orgTitel) {
        Logger.d("setAnswers: " + ans);
        levelKey = orgTitel;
        titel = quizTitel;
        // shuffleJsonArray reorders ans in place and returns it, so answers and ans are the same
        // array.
        answers = shuffleJsonArray(ans);
        count = 0;
        points = 0;
        // Every entry becomes one question.
        maxQuestion = ans.length();
        level = l;
    }

    public static JSONArray shuffleJsonArray(JSONArray array) {
        try {
            Random rnd = new Random();
            // i runs down to 0 inclusive, and the last step swaps index 0 with itself.
            for (int i = array.length() - 1; i >= 0; i--) {
                int j = rnd.nextInt(i + 1);
                Object object = array.get(j);
                array.put(j, array.get(i));
                array.put(i, object);
            }
        } catch (Exception e) {
            Logger.e(e, "");
        }
        return array;
    }


}
