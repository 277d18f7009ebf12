/*
 * Fetches an ad title and HTML body from a web service keyed by the app's package name, then shows
 * them in a custom dialog over the given activity. getAd stores the activity and delay in static
 * fields and starts ShowDialogTask. On a background thread the task requests and parses the JSON,
 * then sleeps for the delay. Back on the UI thread it builds and shows the dialog only if both
 * strings loaded. Because act and waitTime are static, a second getAd call overwrites them for any
 * task still running.
 */
package com.zalvafen.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvafen.dino.R;
import com.zalvafen.json.HtmlConnection;
import com.orhanobut.logger.Logger;

import org.json.JSONObject;

public class DialogAdPrototype {
    private static Activity act;
    private static final String serviceUrl = "https://dialogad.example/services/dialogad_prototype/";
    private static int waitTime;

    @SuppressLint("NewApi")
    public static void getAd(Activity ac, int waitTimeSec) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Logger.d("DialogAd","cancle");
        } else {
            // Set before the task starts because doInBackground and onPostExecute read these
            // statics rather than task fields.
            act = ac;
            waitTime =  waitTimeSec;
            DialogAdPrototype ad = new DialogAdPrototype();

            ShowDialogTask sdt =  ad.new ShowDialogTask();
            // THREAD_POOL_EXECUTOR lets the task run in parallel instead of waiting behind other
            // AsyncTasks on the default serial executor.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) sdt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            else sdt.execute(new String[0]);
        }
    }
    private class ShowDialogTask extends AsyncTask<String, Void, String> {
        String titel ="notload";
        /**
         * Stays null if the request or parsing fails, which is what suppresses the dialog in
         * onPostExecute.
         */
        String html = null;
        @Override
        protected String doInBackground(String... params) {
            String adRequest = serviceUrl + "?packagename=" + act.getApplicationContext().getPackageName();
            try {
                String jsonResult = HtmlConnection.getHtmlString(adRequest);
                // Expects a top-level "data" object holding "titel" and "html" strings; a missing
                // key throws and is only logged.
                JSONObject data = new JSONObject(jsonResult).getJSONObject("data");
                titel = data.getString("titel").trim();
                html = data.getString("html").trim();
            } catch (Exception e) {
                Logger.e(e, "");
            }
            try {
                // The delay runs even when loading failed, so the task always takes at least
                // waitTime seconds, e.g. 5 gives 5000 ms.
                Thread.sleep(waitTime *1000);
            } catch (InterruptedException e){
                Logger.e(e, "");
            }
            return "Executed";
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result)
        {
            // Skips showing when the activity is finishing, so no window is attached to an
            // activity that is going away.
            if(titel != null && html != null && !act.isFinishing()) {
                dialog(act,titel,html);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {}

        private void dialog(final Activity act,String titel, String html){
            final Dialog dialog = new Dialog(act);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout bg = new LinearLayout(act);
            bg.setOrientation(LinearLayout.VERTICAL);


            LinearLayout lltitlebar = new LinearLayout(act);
            lltitlebar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            lltitlebar.setBackgroundColor(Color.GRAY);
            lltitlebar.setGravity(Gravity.RIGHT);

            LinearLayout lltcenter = new LinearLayout(act);
            lltcenter.setGravity(Gravity.CENTER);
            // Weight 1.0 lets the centred title area take the row's spare width, leaving the x
            // button at the right edge.
            lltcenter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

            TextView tv = new TextView(act);
            tv.setTextSize(22);
            tv.setText(Html.fromHtml(titel));
            lltcenter.addView(tv);
            lltitlebar.addView(lltcenter);

            Button xbu = new Button(act,null,android.R.attr.buttonStyleSmall);
            xbu.setText("x");
            xbu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            lltitlebar.addView(xbu);

            ScrollView sv = new ScrollView(act);
            // Weight 1.0 lets the scroll area fill the vertical space left below the title bar.
            sv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));

            WebView wv = new WebView(act);
            // The HTML from the service is loaded as-is, with no base URL and a null encoding
            // argument.
            wv.loadData(html, "text/html; charset=UTF-8", null);
            wv.setBackgroundColor(ContextCompat.getColor(act,R.color.actionbar));
            sv.addView(wv);

            bg.addView(lltitlebar);
            bg.addView(sv);

            dialog.setContentView(bg);

            dialog.show();
            // Back presses and outside touches no longer close the dialog, so the x button is the
            // only way out.
            dialog.setCancelable(false);
        }
    }
}
