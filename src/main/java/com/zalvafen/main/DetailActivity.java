/*
 * Shows one detail screen whose content arrives through static fields: setViews stores the text,
 * header bitmap, title, extra image asset paths and reference HTML, and onCreate then picks a
 * layout from what is present. Non-blank text gets a collapsing toolbar over the header image when
 * a bitmap exists, or a plain toolbar otherwise, while a bitmap without text gets an image-only
 * layout. onCreate adds a GestureTextView and, for non-blank reference text, a WebView to the info
 * layout. init then fills them, appends one card per extra image and wires the floating button to
 * share the text. onResume closes the screen when text, bitmap and extra images are all null.
 */
package com.zalvafen.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zalvafen.json.ImageCaching;
import com.zalvafen.utils.GestureTextView;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class DetailActivity extends AppCompatActivity {

	/**
	 * These static fields are shared by all instances. setViews writes them, and onCreate, init
	 * and the share button read them, so setViews has to run before the activity is created.
	 */
	static String wvText;
	static String titel="";
	static Bitmap bitmap;
	/**
	 * Only the values, which are asset paths, are loaded. The cards appear in the map's iteration
	 * order, which a HashMap does not fix.
	 */
	static Map<String, String> otherBitmaps = new HashMap<String, String>();
	static Activity act;
	static LinearLayout ll;
	static GestureTextView gv;
	static WebView wvRef;
	static String refText="";

	FloatingActionButton fab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        act = this;
        setContentView(R.layout.activity_detail_without_image);
		fab = (FloatingActionButton) findViewById(R.id.fab);

        // setOnScrollChangeListener exists only from API 23, so on older devices scrolling never
        // hides the button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            ScrollView sv = (ScrollView)findViewById(R.id.scrollView1);
            sv.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Any scroll away from the top hides the button; back at the top it shows again.
                    if(scrollY>0){
                        fab.hide();
                    } else if(scrollY==0){
                        fab.show();
                    }
                }
            });
		}
        ll = (LinearLayout) findViewById(R.id.cardview_info_layout);
		// Text counts only if something remains after trimming, so for example "  " is treated as
		// absent. init applies the same test.
		if(wvText!=null && wvText.trim().length()>=1){
            ll = (LinearLayout) findViewById(R.id.cardview_info_layout);
            // title
            if (bitmap != null) {
				// Replacing the content view discards the views found earlier, so fab and ll are
				// looked up again in the new layout.
				setContentView(R.layout.activity_detail_with_image);
				fab = (FloatingActionButton) findViewById(R.id.fab);
                CollapsingToolbarLayout collapsingToolbar =
                        (CollapsingToolbarLayout) findViewById(R.id.collapse_toolbar);
				collapsingToolbar.setTitle(titel);
				collapsingToolbar.setTransitionName("cardview_titel");
                ll = (LinearLayout) findViewById(R.id.cardview_info_layout);
                ImageView iv = (ImageView) findViewById(R.id.bgheader);
                iv.setTransitionName("bgheader");
                iv.setImageBitmap(bitmap);
            } else {
                Toolbar toolbar = (Toolbar) findViewById(R.id.mytoolbar);
                toolbar.setTitle(titel);
            }
            // text
            gv = new GestureTextView(act);
            ll.addView(gv);
            // text -ref
            if(refText!=null && refText.trim().length()>0){
                wvRef = new WebView(act);
                wvRef.setBackgroundColor(Color.LTGRAY);
                wvRef.getSettings().setJavaScriptEnabled(true);
                ll.addView(wvRef);
            }
        } else if (bitmap != null) {
            // With a bitmap but no text, the image fills its own layout, and ll is taken from that
            // layout so the extra image cards have a parent.
            setContentView(R.layout.activity_detail_image);
            ll = (LinearLayout) findViewById(R.id.cardview_info_layout);
            ImageView iv = (ImageView) findViewById(R.id.iv);
            Drawable d = new BitmapDrawable(getResources(), bitmap);
            iv.setImageDrawable(d);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            Toolbar toolbar = (Toolbar) findViewById(R.id.mytoolbar);
            toolbar.setTitle(titel);

        }else {
            // With no text and no bitmap, the first layout stays and its image view is set GONE,
            // so it takes no space.
            ImageView iv = (ImageView) findViewById(R.id.iv);
            iv.setVisibility(View.GONE);
        }
		// init has to follow view creation because it fills gv and wvRef and adds cards to ll.
		init(act);
	}

	@SuppressLint("NewApi")
	private void setSubBitmaps(Activity act) {
		// Each asset's bitmap goes onto both image views of one card, and the card's button and
		// info layout are hidden so only the image shows.
		for (Map.Entry<String, String> titelBitmap : otherBitmaps.entrySet()) {
			Bitmap bitmap = ImageCaching.getBitmapFromAsset(act,
					titelBitmap.getValue());
			Logger.d("bitmap " + bitmap);
			// The card is inflated with no parent, so its root's layout attributes are dropped and
			// ll's defaults apply when the card is added.
			View card = LayoutInflater.from(act).inflate(R.layout.cardview_with_image,
					null);
			ImageView iv = (ImageView) card.findViewById(R.id.item_image);
			ImageView iv2 = (ImageView) card.findViewById(R.id.item_image2);
			iv.setImageBitmap(bitmap);
			iv.setTransitionName("");
			iv2.setImageBitmap(bitmap);
			iv2.setTransitionName("");
			card.findViewById(R.id.fab).setVisibility(View.GONE);
			card.findViewById(R.id.cardview_info_layout).setVisibility(View.GONE);
			ll.addView(card);
		}
	}

	/**
	 * The shared text is the app label, a market link and a Play Store web link built from the
	 * package name, followed by the title and wvText as stored. Any HTML tags in the text are
	 * therefore sent unrendered.
	 */
	private void setFab(final Activity act) {
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT,
						"GooglePlay: "
								+ act.getApplicationInfo().loadLabel(
										act.getPackageManager()) + "\n"
								+ "market://details?id=" + act.getPackageName() + "\n"
								+ "https://play.google.com/store/apps/details?id="
								+ act.getPackageName() + "\n\n" + titel + "\n"
								+ wvText);

				// Add data to the intent, the receiving app will decide what to do with it.
				share.putExtra(Intent.EXTRA_TITLE, titel);
				share.putExtra(Intent.EXTRA_SUBJECT, titel);

				startActivity(Intent.createChooser(share, act
						.getApplicationInfo().loadLabel(act.getPackageManager())));
			}

		});
	}

	/**
	 * Loads the header bitmap from assets using the static act, so it depends on the
	 * DetailActivity instance created last. The map is stored by reference.
	 */
	public static void setViews(String text, String bm, String title,
			Map<String, String> bms, String ref) {
		wvText = text;
		bitmap = ImageCaching.getBitmapFromAsset(act, bm);
		titel = title;
		otherBitmaps = bms;
		refText = ref;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The title and the reference text alone do not keep the screen open.
		if (wvText == null && bitmap == null && otherBitmaps == null) {
			finish();
		}
	}

	/**
	 * gv and wvRef are used only with non-blank text, for which onCreate has made them.
	 */
	private void init(Activity act) {
		if(wvText!=null && wvText.trim().length()>=1){
			if(refText!=null && refText.trim().length()>0){
				wvRef.loadData(refText, "text/html; charset=UTF-8",null);
			}
			// The text is drawn in black and rendered from HTML, so tags in wvText appear as
			// formatting.
			gv.setTextColor(Color.BLACK);
			gv.setText(Html.fromHtml(wvText));
		}
		setSubBitmaps(act);
		setFab(act);
	}

}
