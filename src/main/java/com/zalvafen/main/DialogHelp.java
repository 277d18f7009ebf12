/*
 * Static helpers that build and show the app's pop-ups: page info, rating prompts, quiz results
 * and answers, settings, language choice and new-comment entry. Each show method builds its views
 * either in code inside an AlertDialog, or from a layout inside a title-less Dialog with a
 * transparent window. Button listeners write the user's choice to Database or to the shared
 * preferences, then cancel the dialog and in some cases finish the activity. The comment dialog
 * checks its fields, shakes the first field that fails with shake, and on success hands the values
 * to addComment, which forwards them to HtmlConnection. The language dialog stores its activity in
 * the static act field; setLanguage then uses that activity to switch the cache and locale and
 * restart it, so setLanguage relies on showLanguageDialog having run first.
 */
package com.zalvafen.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvafen.config.ConfigLanguage;
import com.zalvafen.json.CacheManager;
import com.zalvafen.json.Database;
import com.zalvafen.json.HtmlConnection;
import com.zalvafen.page.DataComment;
import com.zalvafen.page.Page;
import com.nineoldandroids.animation.ObjectAnimator;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.tajchert.waitingdots.DotsTextView;

/**
 * Diese Klasse wird verwendet um verschiedene Dialog-PopUps zu zeichnen und
 * anzuzeigen.
 */
public class DialogHelp {
    /** Die Activity, in der der Sprachdialog angezeigt wird. */
    private static Activity act;
    private static AlertDialog dialog;
    /** iv und dt Instanzen von dem Wartedialog */
    private static ImageView iv;
    /** iv und dt Instanzen von dem Wartedialog */
    private static DotsTextView dt;

    /**
     * Wartedialog, derzeit ohne Funktion.
     *
     * @param act
     *            Instanz der Activity in der es verwendet wird.
     */
    public static void startWaitDialog(final Activity act) {
    }

    /**
     * Beenden des Wartedialogs, derzeit ohne Funktion.
     */
    public static void endWaitDialog() {
    }

    /**
     * Um einen Infopopup anzuzeigen, die beim Klicken ausgeführt wird.
     *
     * @param act
     *            Instanz von der Activity in der es verwendet wird.
     * @param page
     *            Die Seite, deren Inhalt angezeigt wird.
     */
    public static void showInfoDialog(Activity act, Page page) {
        // Both page and its data page must be non-null; otherwise the method returns without
        // showing anything. The summary HTML comes from the data page's toFormatString.
        if (page != null) {
            if (page.getDataPage() != null) {
                String summary = page.getDataPage().toFormatString();
                LinearLayout ml = new LinearLayout(act);
                ml.setBackgroundColor(act.getResources().getColor(R.color.actionbar));
                ml.setOrientation(LinearLayout.VERTICAL);
                WebView wv = new WebView(act);
                wv.setBackgroundColor(Color.TRANSPARENT);
                // The content is passed as a UTF-8 HTML string with that MIME type, so markup in
                // the summary is rendered and non-ASCII characters keep their encoding.
                wv.loadData(summary, "text/html; charset=utf-8", "utf-8");
                // The dialog is shown before its children exist. Because ml is the dialog's view,
                // the WebView and button added at the end still appear inside it. The dialog is
                // final so the button's listener can cancel it.
                final AlertDialog dialog = new AlertDialog.Builder(act).setView(ml).show();
                dialog.setCancelable(true);
                Button b = new Button(act);
                // Removing the transformation method makes the label show exactly as set, without
                // any automatic case change from the button style.
                b.setTransformationMethod(null);
                b.setText("OK");
                b.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                ml.addView(wv);
                ml.addView(b);
            }
        }
    }

    /**
     * Um einen Kommentar hinzuzufügen.
     *
     * @param id
     *            Kommentar ID für dem es kommentiert wird.
     * @param postid
     *            Post ID bei dem es kommentiert wird.
     * @param act
     *            Instanz von der Activity in der es verwendet wird.
     * @param name
     *            User Name.
     * @param content
     *            Der Inhalt des Kommentars
     * @param email
     *            User Email.
     */
    public static void addComment(long id, long postid, Activity act,
                                  String name, String content, String email) {
        // The map keys become the request fields that HtmlConnection.addComment sends. The parent
        // field carries the comment id and the post field carries the post id, both turned into
        // text with String.valueOf, so 42 becomes "42". The act argument is not used here.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("author_name", name);
        map.put("content", content);
        map.put("parent", String.valueOf(id));
        map.put("post", String.valueOf(postid));
        map.put("author_email", email);
        HtmlConnection.addComment(map);
    }


    /**
     * Um ein Rate-PopUp anzuzeigen.
     *
     * @param act
     *            Instanz von der Activity in der es verwendet wird.
     */
    public static void showRateDialog(Activity act) {
        // Once the user has agreed to rate, the stored "wasrate" flag makes this method simply
        // finish the activity and skip the dialog. The prompt therefore works as a last step
        // before the activity closes.
        if (MainActivity.prefs.getBoolean("wasrate", false)) {
            act.finish();
        } else {
            final LinearLayout ml = new LinearLayout(act);
            ml.setBackgroundColor(act.getResources().getColor(
                    R.color.actionbar));
            ml.setOrientation(LinearLayout.VERTICAL);
            ml.setGravity(Gravity.CENTER);

            TextView tv = new TextView(act);
            tv.setTextColor(Color.WHITE);
            // The two leading spaces indent the localised question, which getRateString picks from
            // the current cache language.
            tv.setText("  " + getRateString());
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            ml.addView(tv);

            ScrollView sv = new ScrollView(act);
            final LinearLayout ll = new LinearLayout(act);
            ll.setOrientation(LinearLayout.VERTICAL);

            sv.addView(ll);
            ml.addView(sv);

            // The row ul holds No to the left of Yes. It is placed inside the scrollable ll, so
            // the buttons stay reachable on small screens.
            LinearLayout ul = new LinearLayout(act);
            ul.setGravity(Gravity.CENTER);
            Button yes = new Button(act);
            yes.setTransformationMethod(null);
            Button no = new Button(act);
            no.setTransformationMethod(null);
            ul.addView(no);
            ul.addView(yes);
            yes.setText(getYes());
            no.setText(getNo());

            ll.addView(ul);
            // Building and showing the dialog is wrapped in one try block. Any exception is only
            // logged, which leaves the activity open with no dialog.
            try {
                final AlertDialog dialog = new AlertDialog.Builder(act).setView(ml).show();
                yes.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The flag is written with commit before the store is opened, so the next
                        // call goes straight to finish instead of asking again.
                        MainActivity.prefs.edit().putBoolean("wasrate", true).commit();
                        dialog.cancel();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // The market: scheme opens a store app. If no app handles it,
                        // startActivity throws ActivityNotFoundException and the same package id
                        // is opened as a web URL instead.
                        i.setData(Uri.parse("market://details?id=" + act.getApplicationContext().getPackageName()));
                        try {
                            act.startActivity(i);
                        } catch (ActivityNotFoundException anfe) {
                            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "https://play.google.com/store/apps/details?id=" + act.getApplicationContext().getPackageName())));
                        }
                    }
                });
                no.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        // No closes the dialog and finishes the activity without storing the flag,
                        // so the prompt appears again the next time.
                        act.finish();
                    }
                });
                // A non-cancelable dialog ignores back and outside touches, so only the Yes and No
                // buttons can close it.
                dialog.setCancelable(false);
            } catch (Exception e) {
                Logger.e(e, "");
            }
        }
    }

    /**
     * Um ein Quiz Ergebnis anzuzeigen.
     *
     * @param act
     *            Instanz von der Activity in der es verwendet wird.
     */
    public static void showQuizResultat(Activity act, String s, int maxques,
                                        int level, int point, String name) {

        // addedPoints stays 0 unless the new score beats the best score stored for this level
        // name.
        long addedPoints = 0;
        long oldpointslvlbefore = Database.getPoints(name);
        long oldpointsbefore = Database.getPoints();

        // Only an improvement counts. For example, a stored 3 and a new score of 5 add 2 to both
        // the level total and the overall total. A new score of 4 against a stored 5 adds 0 and
        // writes nothing.
        if (oldpointslvlbefore < point) {
            addedPoints = (point - oldpointslvlbefore);
            Database.addPoints(addedPoints);
            Database.addPoints(name, addedPoints);
        }

        // The message is built after the writes, so the "after" lines read the updated totals back
        // from Database. The level is shown one-based, so level 0 appears as "Level 1". The s
        // argument is not used.
        String msg = System.getProperty("line.separator") + "  Level " + (level + 1) + System.getProperty("line.separator")
                + "  your Result : " + point + "P/" + maxques + "P"
                + System.getProperty("line.separator")
                + System.getProperty("line.separator") + "  add Points : +"
                + addedPoints + System.getProperty("line.separator")
                + System.getProperty("line.separator")
                + "  Points Level before : " + oldpointslvlbefore
                + System.getProperty("line.separator")
                + "  Points Level after : "
                + Database.getPoints(name)
                + System.getProperty("line.separator")
                + System.getProperty("line.separator")
                + "  all Points before : " + oldpointsbefore
                + System.getProperty("line.separator")
                + "  all Points after : "
                + Database.getPoints()
                + System.getProperty("line.separator");

        final LinearLayout ml = new LinearLayout(act);
        ml.setBackgroundColor(act.getResources().getColor(R.color.actionbar));
        ml.setOrientation(LinearLayout.VERTICAL);

        final TextView tv = new TextView(act);
        // Allows up to 20 lines, which is enough for the whole multi-line summary built above.
        tv.setMaxLines(20);
        tv.setTextColor(Color.WHITE);
        tv.setText(msg);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        ScrollView sv = new ScrollView(act);
        final LinearLayout ll = new LinearLayout(act);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        sv.addView(ll);
        ml.addView(sv);

        final AlertDialog dialog = new AlertDialog.Builder(act).setView(ml)
                .show();
        // Not cancelable, so the only way out is the OK button, which also ends the quiz activity.
        dialog.setCancelable(false);

        Button b = new Button(act);
        b.setTransformationMethod(null);
        b.setText("OK");
        b.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The activity is finished through QuizGameActivity's static act field, not
                // through the act parameter, and only then is the dialog cancelled.
                QuizGameActivity.act.finish();
                dialog.cancel();
            }
        });

        ll.addView(tv);
        ll.addView(b);
    }

    /**
     * Um einen Quiz Answer Popup anzuzeigen.
     *
     * @param act
     *            Instanz von der Activity in der es verwendet wird.
     */
    public static void showAnswerDialog(Activity act, String frage, long id,
                                        boolean right) {

        final Dialog dialog = new Dialog(act);
        // requestFeature must come before setContentView, because Android refuses window features
        // once content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // The window is transparent, so only the layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // right selects the positive layout and wrong selects the negative one. Both layouts must
        // contain the message and positive_button ids, because the lookups below expect them.
        if (right)
            dialog.setContentView(R.layout.dialog_pos);
        else
            dialog.setContentView(R.layout.dialog_neg);

        TextView tv = (TextView) dialog.findViewById(R.id.message);
        tv.setText(" " + frage + " ");

        Button ok = (Button) dialog.findViewById(R.id.positive_button);

        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The quiz moves to the next question before the dialog closes. Since the dialog
                // is not cancelable, this button is the only way forward.
                QuizGameActivity.nextQuestion();
                dialog.cancel();
            }
        });
        dialog.setCancelable(false);

        dialog.show();
    }

    /**
     * A rating prompt built from the dialog_rate layout. It records the choice with
     * Database.setIsRate instead of the preference flag, and both buttons finish the given
     * activity.
     */
    public static void rateDialog(final Activity act) {
        final Dialog dialog = new Dialog(act);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_rate);

        Button yes = (Button) dialog.findViewById(R.id.yesbutton);
        Button no = (Button) dialog.findViewById(R.id.nobutton);

        yes.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The rating is recorded before any store screen is launched, so it is stored even
                // if both launches fail.
                Database.setIsRate();

                final String appPackageName = act.getPackageName();
                try {
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    act.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + appPackageName)));
                }
                // The activity is finished after the store is launched, and the dialog is
                // cancelled last.
                act.finish();
                dialog.cancel();
            }
        });
        no.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // No finishes the activity without recording anything.
                act.finish();
                dialog.cancel();
            }
        });

        dialog.setCancelable(false);

        dialog.show();
    }

    /**
     * Um einen Settings Dialog anzuzeigen.
     *
     * @param act
     *            Instanz von der Activity in der es verwendet wird.
     */
    public static void showSettingsDialog(final Activity act) {
        // Instantiate a Dialog object and set up that no title is shown
        final Dialog dialog = new Dialog(act);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Inflate the "layout" xml and find some views for later use
        dialog.setContentView(R.layout.dialog_settings);

        // A one-second fade (1024 ms) from fully transparent to opaque is attached to the decor
        // view's first child, so the dialog content fades in.
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(1024);
        ((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0)
                .setAnimation(fadeIn);

        TextView tv = (TextView) dialog.findViewById(R.id.message);
        tv.setText(" Settings ");
        Button ok = (Button) dialog.findViewById(R.id.positive_button);

        TextView tvsync = (TextView) dialog.findViewById(R.id.textView3);

        CheckBox cbpages = (CheckBox) dialog.findViewById(R.id.checkBoxPages);
        CheckBox cbposts = (CheckBox) dialog.findViewById(R.id.checkBoxPosts);
        CheckBox cbcomments = (CheckBox) dialog
                .findViewById(R.id.checkBoxComments);
        // In developer mode the sync label and the three sync checkboxes are visible. Otherwise
        // they are GONE and take no space, but their checked state is still loaded and saved on
        // OK.
        if (Database.isDevModus()) {
            tvsync.setVisibility(View.VISIBLE);
            cbpages.setVisibility(View.VISIBLE);
            cbposts.setVisibility(View.VISIBLE);
            cbcomments.setVisibility(View.VISIBLE);
        } else {
            tvsync.setVisibility(View.GONE);
            cbpages.setVisibility(View.GONE);
            cbposts.setVisibility(View.GONE);
            cbcomments.setVisibility(View.GONE);
        }
        final RadioButton radiohour = (RadioButton) dialog
                .findViewById(R.id.radiohour);
        final RadioButton radioday = (RadioButton) dialog
                .findViewById(R.id.radioday);
        final RadioButton radiosecondday = (RadioButton) dialog
                .findViewById(R.id.radiosecondday);
        final RadioButton radioweek = (RadioButton) dialog
                .findViewById(R.id.radioweek);
        // The stored interval is cast to int so it can be switched on the constants. A value that
        // matches none of the four cases leaves the radio buttons as the layout defines them.
        switch ((int) Database.getSyncIntervallSeconds()) {
            case Database.EVERY_3HOUR:
                radiohour.setChecked(true);
                break;

            case Database.EVERY_DAY:
                radioday.setChecked(true);
                break;

            case Database.EVERY_SECOND_DAY:
                radiosecondday.setChecked(true);
                break;

            case Database.EVERY_WEEK:
                radioweek.setChecked(true);
                break;

        }
        // Pages is only ever set to checked; when false, the checkbox keeps the layout's default.
        // Posts and comments are set to either value.
        if (Database.getSyncPages())
            cbpages.setChecked(true);
        cbposts.setChecked(Database.getSyncPosts());
        cbcomments.setChecked(Database.getSyncComments());

        Button setlanguage = (Button) dialog.findViewById(R.id.setlanguage);
        setlanguage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the language dialog on top of this one while the settings dialog stays
                // open underneath.
                showLanguageDialog(act);
            }
        });
        ok.setOnClickListener(new OnClickListener() {
            // On click function
            @Override
            public void onClick(View view) {
                // All three sync flags are written even when the checkboxes are hidden. In that
                // case they store back the values loaded above.
                Database.setSyncPages(cbpages.isChecked());
                Database.setSyncPosts(cbposts.isChecked());
                Database.setSyncComments(cbcomments.isChecked());
                // Each radio button is checked in turn, so a later match overwrites an earlier
                // one. If none is checked, the stored interval stays unchanged.
                if (radiohour.isChecked())
                    Database.setSyncIntervall(Database.EVERY_3HOUR);
                if (radioday.isChecked())
                    Database.setSyncIntervall(Database.EVERY_DAY);
                if (radiosecondday.isChecked())
                    Database.setSyncIntervall(Database.EVERY_SECOND_DAY);
                if (radioweek.isChecked())
                    Database.setSyncIntervall(Database.EVERY_WEEK);
                dialog.cancel();
            }
        });
        Button close = (Button) dialog.findViewById(R.id.close_button);

        close.setOnClickListener(new OnClickListener() {
            // On click function
            @Override
            public void onClick(View view) {
                // Close the dialog
                dialog.cancel();
            }
        });

        // Not cancelable, so only OK, which saves, or Close, which discards, ends the dialog.
        dialog.setCancelable(false);

        // Display the dialog
        dialog.show();
    }

    /**
     * Um ein Einstellungsdialog (Sprache) anzuzeigen.
     *
     * @param ac
     *            Instanz von der Activity in der es verwendet wird.
     */
    public static void showLanguageDialog(Activity ac) {
        // The activity is kept in a static field for setLanguage, which takes no activity
        // parameter. Each call replaces the stored activity.
        act = ac;
        final LinearLayout ml = new LinearLayout(act);
        ml.setBackgroundColor(act.getResources().getColor(R.color.actionbar));
        ml.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(act);
        tv.setTextColor(Color.WHITE);
        tv.setText("  Choose your App Language (restart App)");
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

        // Langes Drücken auf den Titel aktiviert den Entwicklermodus
        tv.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Database.setDevModus();
                // Returning false leaves the long click unconsumed, so the view still handles it
                // normally.
                return false;
            }
        });

        ml.addView(tv);

        ScrollView sv = new ScrollView(act);
        final LinearLayout ll = new LinearLayout(act);
        ll.setOrientation(LinearLayout.VERTICAL);

        sv.addView(ll);
        ml.addView(sv);
        // Shown before the language buttons exist. They are added to ll, which is already inside
        // the dialog, so they still appear. The dialog is final so each button's listener can
        // cancel it.
        final AlertDialog dialog = new AlertDialog.Builder(act).setView(ml)
                .show();

        // One button is created per language key in the cached config, in the map's iteration
        // order. An empty map leaves only the title visible.
        Map<String, ConfigLanguage> map = CacheManager.getConfig()
                .getLanguages();
        for (Entry<String, ConfigLanguage> langs : map.entrySet()) {
            final String key = langs.getKey();
            String lang = getLang(key);
            Button b = new Button(act);
            b.setTransformationMethod(null);
            b.setText(lang);
            b.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // setLanguage restarts the stored activity, and the dialog is cancelled
                    // afterwards.
                    setLanguage(key);
                    dialog.cancel();
                }
            });
            ll.addView(b);
        }
    }

    /**
     * Um ein Kommentardialog anzuzeigen.
     *
     * @param act
     *            Instanz von der Activity in der es verwendet wird.
     * @param text
     *            Über-Dialog Titel.
     * @param titel
     *            roter Knopf Text.
     * @param dc
     *            Reference von dem Kommentar
     */
    public static void showAddCommentDialog(final Activity act, String text,
                                            String titel, final DataComment dc) {
        // Replies use the given comment's id as the parent and its post as the post id. dc must be
        // non-null.
        showAddCommentDialog(act, text, titel, dc.getId(), dc.getPost());
    }

    /**
     * Um ein Kommentardialog anzuzeigen.
     *
     * @param act
     *            Instanz von der Activity in der es verwendet wird.
     * @param text
     *            Über-Dialog Titel.
     * @param titel
     *            roter Knopf Text.
     * @param dcparent
     *            die Kommentar Id von dem es der Kommentar ist.
     * @param dcpost
     *            die Post Id, zu der kommentiert wird.
     */
    public static void showAddCommentDialog(final Activity act, String text,
                                            String titel, final long dcparent, final long dcpost) {

        final Dialog dialog = new Dialog(act);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // The content view is set here after requestFeature, and the transparent background is
        // applied next.
        dialog.setContentView(R.layout.dialog_newcomment);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Animation fadeIn = new AlphaAnimation(0, 1);
        // A 512 ms fade, half the length of the settings dialog fade.
        fadeIn.setDuration(512);
        ((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0).setAnimation(fadeIn);

        TextView tv = (TextView) dialog.findViewById(R.id.message);
        tv.setText(" " + text + " ");

        Button ok = (Button) dialog.findViewById(R.id.positive_button);
        ok.setText("   " + titel + "   ");

        final TextView commentNameTv = (TextView) dialog.findViewById(R.id.commentname);
        final TextView commentEmail = (TextView) dialog.findViewById(R.id.commentemail);
        final TextView contentTv = (TextView) dialog.findViewById(R.id.commentcontent);
        // The fields are prefilled with the author name and email saved from the last attempt.
        commentNameTv.setText(Database.getAuthorName());
        commentEmail.setText(Database.getAuthorEmail());

        dialog.findViewById(R.id.positive_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = commentNameTv.getText().toString();
                String email = commentEmail.getText().toString();
                String content = contentTv.getText().toString();
                // Name and email are saved before validation, so even rejected input is prefilled
                // the next time the dialog opens.
                Database.setAuthorEmail(email);
                Database.setAuthorName(name);

                Logger.d("add new Comment Name: " + name + ", Email: " + email + ", Content: " + content);
                // Checks run in order: the content needs at least 2 characters, the name at least
                // 3, then the email must match the pattern. The first failing field shakes and the
                // dialog stays open. For example, content "Hi" passes, but name "Al" fails, so
                // only the name field shakes.
                if (content.length() > 1) {
                    if (name.length() > 2) {
                        if (isValidEmailAddress(email)) {
                            // The comment is sent and the dialog dismissed only when all three
                            // checks pass.
                            DialogHelp.addComment(dcparent, dcpost, act, name, content, email);
                            dialog.dismiss();
                        } else {
                            DialogHelp.shake(commentEmail);
                        }
                    } else {
                        DialogHelp.shake(commentNameTv);

                    }
                } else {
                    DialogHelp.shake(contentTv);
                }

            }
        });

        // Close dismisses the dialog without sending. Name and email are saved only when OK is
        // pressed.
        dialog.findViewById(R.id.close_button).setOnClickListener(
                new OnClickListener() {
                    // On click function
                    @Override
                    public void onClick(View view) {
                        // Close the dialog
                        dialog.dismiss();
                    }
                });

        dialog.show();

    }

    /**
     * shake animation for a View.
     *
     * @param view
     *            the view to shake
     */
    public static void shake(View view) {
        // The keyframes are spread evenly over the duration: ten values give nine steps of about
        // 111 ms each. The swing shrinks from 25 to 15 to 6 pixels and ends at 0, so the view
        // returns to its original position.
        ObjectAnimator shake = ObjectAnimator.ofFloat(view,
                "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0);
        shake.setDuration(1000);
        shake.start();
    }

    /**
     * checks if the email is valid
     *
     * @param email
     *            the address to check
     * @return true if the address matches the pattern
     */
    public static boolean isValidEmailAddress(String email) {
        String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        // The pattern is compiled again on every call.
        Pattern p = Pattern.compile(ePattern);
        Matcher m = p.matcher(email);
        // matches requires the whole string to fit the pattern, not just a part of it.
        return m.matches();
    }

    private static void setLanguage(String key) {
        // Uses the activity stored by showLanguageDialog. The cache is reinitialised for the key,
        // the language is saved and the start cards are rebuilt before the locale changes.
        CacheManager.init(act, key);
        CacheManager.setLanguage(key);
        StartActivity.initStartCards(act);
        Resources res = act.getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The locale is built from the lower-cased key, so "DE" becomes "de".
        conf.locale = new Locale(key.toLowerCase());
        res.updateConfiguration(conf, dm);

        // The activity is restarted with its own intent after finishing, so its views reload in
        // the new locale.
        Intent intent = act.getIntent();
        act.finish();
        act.startActivity(intent);
    }

    private static String getLang(String key) {
        // Known keys are replaced by a display label. Any other key is returned unchanged, so "xx"
        // shows as "xx".
        switch (key) {
            case "en":
                key = "English";
                break;

            case "de":
                key = "Deutsch (German)";
                break;
            case "zh":
                key = "?????? (Chinese)";
                break;
            case "es":
                key = "espa??ol (Spanish)";
                break;
            case "ar":
                key = "(Arabic)??????????????";
                break;
            case "pt":
                key = "portugu??s (Portuguese)";
                break;
            case "ru":
                key = "?????????????? (Russian)";
                break;
            case "fr":
                key = "fran??ais (French)";
                break;
            case "it":
                key = "italiano (Italian)";
                break;
            case "pl":
                key = "j??zyk polski (Polish)";
                break;
            case "nl":
                key = "Nederlands (Dutch)";
                break;
            case "tr":
                key = "T??rk??e (Turkish)";
                break;
        }

        return key;
    }

    private static String getRateString() {
        // Picks the prompt for the current cache language. The default case gives the English text
        // for unsupported codes, so the initial empty string is always replaced.
        String s = "";
        switch (CacheManager.getLanguage()) {
            case "en":
                s = "Would you like rate this app positive?";
                break;
            case "de":
                s = "M??chtest du diese App positiv bewerten?";
                break;
            case "zh":
                s = "?????????????????????????????????";
                break;
            case "es":
                s = "??Le gustar??a calificar esta aplicaci??n positivo?";
                break;
            case "ar":
                s = "???????? ?????????? ?????? ?????????????? ??????????????????";
                break;
            case "pt":
                s = "Gostaria tarifa este app positivo?";
                break;
            case "ru":
                s = "???????????? ???? ???? ?????????????? ?????? ???????????????????? ?????????????????????????";
                break;
            case "fr":
                s = "Voulez-vous ??valuer cette application positif?";
                break;
            case "it":
                s = "Vuoi votare questa applicazione positivo?";
                break;
            case "pl":
                s = "Chcesz oceni?? t?? aplikacj?? pozytywny?";
                break;
            case "nl":
                s = "Wilt u waardeert deze app positief?";
                break;
            case "tr":
                s = "E??er olumlu bu oran?? uygulamas?? ister misiniz?";
                break;
            default:
                s = "Would you like rate this app positive?";
                break;
        }
        return s;
    }

    private static String getYes() {
        // Same lookup as getRateString. Unsupported languages fall back to "Yes!".
        String s = "";
        switch (CacheManager.getLanguage()) {
            case "en":
                s = "Yes!";
                break;
            case "de":
                s = "Ja!";
                break;
            case "zh":
                s = "???!";
                break;
            case "es":
                s = "S??!";
                break;
            case "ar":
                s = "?????? ????????!";
                break;
            case "pt":
                s = "Sim!";
                break;
            case "ru":
                s = "????!";
                break;
            case "fr":
                s = "Oui!";
                break;
            case "it":
                s = "s??!";
                break;
            case "pl":
                s = "tak!";
                break;
            case "nl":
                s = "Ja!";
                break;
            case "tr":
                s = "Evet!";
                break;
            default:
                s = "Yes!";
                break;
        }
        return s;
    }

    private static String getNo() {
        // Same lookup again. Unsupported languages fall back to "no".
        String s = "";
        switch (CacheManager.getLanguage()) {
            case "en":
                s = "no";
                break;
            case "de":
                s = "nein";
                break;
            case "zh":
                s = "??????";
                break;
            case "es":
                s = "no";
                break;
            case "ar":
                s = "????";
                break;
            case "pt":
                s = "n??o";
                break;
            case "ru":
                s = "??????";
                break;
            case "fr":
                s = "non";
                break;
            case "it":
                s = "no";
                break;
            case "pl":
                s = "nie";
                break;
            case "nl":
                s = "ne";
                break;
            case "tr":
                s = "hay??r";
                break;
            default:
                s = "no";
                break;
        }
        return s;
    }
}
