/*
 * Shows the app's start screen: a collapsing toolbar, an image slider and a two-column grid of
 * start cards built from the loaded language configuration. onCreate opens a wait dialog, sets up
 * the database and connection helpers, and loads the language and configuration on a background
 * task. onPostExecute then builds the cards, the toolbar title and the slider, and schedules a
 * one-off sync task. initStartCards closes the wait dialog, and the static initConfig flag lets
 * onResume rebuild the cards only after that first load has finished. Back presses go to a rating
 * prompt until the app is marked as rated.
 */
package com.zalvafen.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Transformers.AccordionTransformer;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.zalvafen.config.ConfigItem;
import com.zalvafen.config.ConfigLanguage;
import com.zalvafen.json.CacheManager;
import com.zalvafen.json.Database;
import com.zalvafen.json.HtmlConnection;
import com.zalvafen.page.DataSynchronization;
import com.orhanobut.logger.Logger;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;


/**
 * The KITKAT target only silences lint API-level warnings for the calls in this class; it adds no
 * runtime version check.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class StartActivity extends AppCompatActivity {

    static LinearLayout ll;
    static RecyclerView recyclerView;
    static CollapsingToolbarLayout collapsingToolbar;
    static SliderLayout sliderShow;
    static Bitmap bitmap;
    static WebView wvRef;
    static WebView wvTxt;
    static String homeId;
    static String navId;
    /**
     * Replaced with a new instance on every onResume; onDestroy destroys whichever instance is
     * held at that time.
     */
    DataSynchronization sync;

    static String titel = "";
    static Map<String, String> otherBitmaps = new HashMap<String, String>();
    static String refText = "";
    static String wvText;
    /**
     * Static, so it stays true across activity instances once any configuration load has
     * completed.
     */
    static boolean initConfig = false;

    FloatingActionButton fab;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fabric is initialised with Answers before Answers.getInstance is used to log events.
        Fabric.with(this, new Answers());
        Answers.getInstance().logCustom(new CustomEvent("StartActivity").putCustomAttribute("Where", "onCreate"));

        // A translucent status bar plus system-bar background drawing lets the layout extend under
        // the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);


        // The wait dialog stays up until initStartCards calls endWaitDialog after the
        // configuration is loaded.
        DialogHelp.startWaitDialog(this);
        HtmlConnection.init(this);
        sync = new DataSynchronization(this);
        setContentView(R.layout.activity_start);
        Database.initDatabase(this);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapse_toolbar);

        fab = (FloatingActionButton) findViewById(R.id.fab);


        ll = (LinearLayout) findViewById(R.id.cardview_info_layout);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        StartCard.init(this);
        NestedScrollView bgsv = (NestedScrollView) findViewById(R.id.bgsv);


        final Activity activity = this;

        // Gradient from nearly transparent black (alpha 0x11) at the top to the action bar colour;
        // adjustAlpha with factor 1 keeps that colour's alpha unchanged.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x11000000, adjustAlpha(ContextCompat.getColor(this, R.color.actionbar), 1f)});

        bgsv.setBackground(gd);

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                // A stored language choice wins; when none is stored, the device locale's language
                // code, such as "de", is used.
                String lang = Database.getLanguage();
                if (lang == null || lang.isEmpty()) {
                    lang = Locale.getDefault().getLanguage();
                }

                // CacheManager is initialised with the language before initConfig runs and before
                // onPostExecute reads getConfigLanguage.
                CacheManager.init(activity, lang);

                CacheManager.initConfig();

                return "";
            }

            @Override
            protected void onPostExecute(String msg) {

                // onPostExecute runs on the main thread, so all view work happens here once the
                // configuration is ready.
                ConfigLanguage configLang = CacheManager.getConfigLanguage();

                initStartCards(activity);

                // The app name gets a -DEV suffix while developer mode is on.
                collapsingToolbar.setTitle(configLang.getAppName() + (Database.isDevModus() ? "-DEV" : ""));
                sliderShow = (SliderLayout) activity.findViewById(R.id.slider);
                sliderShow.setPagerTransformer(false, new AccordionTransformer());


                TextSliderView headerSliderView = new TextSliderView(activity);
                headerSliderView
                        .image(R.drawable.header);
                // Returning false leaves the long click unconsumed, and the result of the dev-mode
                // call is discarded.
                sliderShow.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Database.isDevModus();

                        return false;
                    }
                });

                // The bundled header image is always the first slide.
                sliderShow.addSlider(headerSliderView);

                for (String image : configLang.getImages()) {
                    try {
                        // Keeps only the last path segment and drops any query string, so
                        // "img/a.png?x=1" becomes "a.png", which is then used as an asset name.
                        image = image.split("/")[image.split("/").length - 1];
                        if (image.contains("?")) {
                            image = image.substring(0, image.indexOf("?"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The asset is copied under that name into the external storage root because
                    // the slider is given a File.
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + image;
                    System.out.println("path: " + path);
                    copyAssetFile(image, path, activity);
                    File file = new File(path);

                    TextSliderView textSliderView = new TextSliderView(activity);

                    textSliderView
                            .image(file);

                    sliderShow.addSlider(textSliderView);


                }


                // The execution window is 30 to 31 seconds after scheduling, the task is persisted
                // across reboots, and setUpdateCurrent(false) keeps an already scheduled task with
                // the same tag instead of replacing it.
                OneoffTask myTask = new OneoffTask.Builder()
                        .setService(SyncService.class)
                        .setExecutionWindow(30L, 31L)
                        .setUpdateCurrent(false)
                        .setPersisted(true)
                        .setTag("test-upload")
                        .build();

                GcmNetworkManager.getInstance(activity).schedule(myTask);

                // Set last, so onResume rebuilds the cards only after this first build.
                initConfig = true;
            }
        }.execute();

    }

    public static void copyAssetFile(String assetFilePath, String destinationFilePath, Activity act) {
        // Try-with-resources closes both streams; any failure, such as a missing asset, is printed
        // and ends the copy, leaving whatever was already written.
        try (InputStream in = act.getApplicationContext().getAssets().open(assetFilePath);
             OutputStream out = new FileOutputStream(destinationFilePath)) {

            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks; read returns -1 at the end of the stream, and the loop also
            // stops on 0.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void initStartCards(Activity act) {
        List<StartCard> items = new ArrayList<>();
        ConfigLanguage configLang = CacheManager.getConfigLanguage();
        // Each config item is mapped to a card type and a drawable by their string names; an
        // unknown type stays 0, and an unknown image falls back to ic_launcher.
        for (ConfigItem cl : configLang.getItems()) {
            int status = cl.getStatus();
            int type = 0;
            switch (cl.getType()) {
                case "TYPE_PAGE":
                    type = StartCard.TYPE_PAGE;
                    break;
                case "TYPE_GAME":
                    type = StartCard.TYPE_GAME;
                    break;
                case "TYPE_CATEGORY":
                    type = StartCard.TYPE_CATEGORY;
                    break;
                case "TYPE_COMMENTS":
                    type = StartCard.TYPE_COMMENTS;
                    // Forcing STATUS_DEV hides comment cards unless developer mode is on, whatever
                    // status the config gave.
                    status = ConfigItem.STATUS_DEV;
                    break;
                case "TYPE_FAVORITE":
                    type = StartCard.TYPE_FAVORITE;
                    break;
                case "TYPE_SHARE":
                    type = StartCard.TYPE_SHARE;
                    break;
                case "TYPE_LANGUAGE":
                    type = StartCard.TYPE_LANGUAGE;
                    break;
                case "TYPE_URL":
                    type = StartCard.TYPE_URL;
                    break;
                case "TYPE_SETTINGS":
                    type = StartCard.TYPE_SETTINGS;
                    // Settings and sync-status cards are likewise limited to developer mode.
                    status = ConfigItem.STATUS_DEV;
                    break;
                case "TYPE_SYNCSTATUS":
                    type = StartCard.TYPE_SYNCSTATUS;
                    status = ConfigItem.STATUS_DEV;
                    break;
                case "TYPE_DOSYNC":
                    type = StartCard.TYPE_DOSYNC;
                    break;
            }
            int image = R.drawable.ic_launcher;
            switch (cl.getImage()) {
                case "start_homepage":
                    image = R.drawable.start_homepage;
                    break;
                case "start_about_us":
                    image = R.drawable.start_about_us;
                    break;
                case "start_career":
                    image = R.drawable.start_career;
                    break;
                case "start_store":
                    image = R.drawable.start_store;
                    break;
                case "start_contact":
                    image = R.drawable.start_contact;
                    break;
                case "start_coupon":
                    image = R.drawable.start_coupon;
                    break;
                case "start_game":
                    image = R.drawable.start_game;
                    break;
                case "start_image":
                    image = R.drawable.start_image;
                    break;
                case "start_map":
                    image = R.drawable.start_map;
                    break;
                case "start_new":
                    image = R.drawable.start_new;
                    break;
                case "start_price":
                    image = R.drawable.start_price;
                    break;
                case "start_video":
                    image = R.drawable.start_video;
                    break;
                case "start_streetview":
                    image = R.drawable.start_streetview;
                    break;
                case "start_location":
                    image = R.drawable.start_location;
                    break;
                case "start_route":
                    image = R.drawable.start_route;
                    break;
                case "start_nav":
                    image = R.drawable.start_nav;
                    break;
                case "start_book":
                    image = R.drawable.start_book;
                    break;
                case "start_socialnetwork":
                    image = R.drawable.start_socialnetwork;
                    break;
                case "start_openingtimes":
                    image = R.drawable.start_openingtimes;
                    break;
                case "start_shop":
                    image = R.drawable.start_shop;
                    break;
                case "start_gifts":
                    image = R.drawable.start_gifts;
                    break;
                case "start_employee":
                    image = R.drawable.start_employee;
                    break;
                case "start_commens":
                    image = R.drawable.start_commens;
                    break;
                case "start_favoriten":
                    image = R.drawable.start_favoriten;
                    break;
                case "start_language":
                    image = R.drawable.start_language;
                    break;
                case "start_otherapps":
                    image = R.drawable.start_otherapps;
                    break;
                case "start_share":
                    image = R.drawable.start_share;
                    break;
                case "start_guestphoto":
                    image = R.drawable.start_guestphoto;
                    break;
                case "start_settings":
                    image = R.drawable.start_settings;
                    break;
            }
            String link = cl.getLink();
            // A link of "-" means no link and becomes null.
            link = link.equals("-") ? null : link;
            String title = cl.getTitle();
            // Active items always show, dev items show only in developer mode, and any other
            // status is dropped.
            if (status == ConfigItem.STATUS_ACTIVE || (status == ConfigItem.STATUS_DEV && Database.isDevModus())) {
                items.add(new StartCard(title, link, image, type));
            }
        }
        // The same list is handed to MainActivity and to the adapter.
        MainActivity.setMenuItems(items);
        final AdapterStart mAdapter = new AdapterStart(items);
        recyclerView.setLayoutManager(new GridLayoutManager(act, 2));

        recyclerView.setAdapter(mAdapter);
        // Disabled so the grid scrolls with the surrounding NestedScrollView rather than on its
        // own.
        recyclerView.setNestedScrollingEnabled(false);

        // Also runs from onResume; it closes the dialog opened in onCreate.
        DialogHelp.endWaitDialog();
    }

    /**
     * Scales only the alpha channel: alpha 200 with factor 0.5 gives round(100.0) = 100, and the
     * RGB values are unchanged.
     */
    public int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    private View getCard(String text, int id) {
        // Inflated with a null parent, so the XML layout params of the card's root are not applied
        // until the view is added to a container.
        View view = LayoutInflater.from(this).inflate(R.layout.cardview_start, null);
        ImageView iv = (ImageView) view.findViewById(R.id.imageView);
        TextView tv = (TextView) view.findViewById(R.id.textView);

        iv.setImageResource(id);
        tv.setText(text);

        return view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sync.destroy();
    }


    @Override
    protected void onResume() {
        // A new sync object on each resume, replacing the one from onCreate or from the previous
        // resume.
        sync = new DataSynchronization(this);
        // Clears the count badge on the launcher icon.
        ShortcutBadger.removeCount(this);

        Answers.getInstance().logCustom(new CustomEvent("StartActivity").putCustomAttribute("Where", "onResume"));

        // Rebuilds the cards on return so that dev-mode or config changes show up; skipped while
        // initConfig is still false, as on a resume that comes before the first load finishes.
        if (initConfig)
            initStartCards(this);
        Logger.d("isEmulator: " + Database.isEmulator());
        super.onResume();
    }

    /**
     * Recurses into every subdirectory of directory; regular files are passed over, and nothing is
     * collected or returned.
     */
    public void listf(File directory) {

        File[] fList = directory.listFiles();

        for (File file : fList) {
            if (!file.isFile() && file.isDirectory()) {
                listf(new File(file.getAbsolutePath()));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Until the rate flag is set, Back shows the rating dialog instead of leaving.
        if (!Database.getIsRate()) {
            DialogHelp.rateDialog(this);

        } else {
            super.onBackPressed();
        }
    }
}
