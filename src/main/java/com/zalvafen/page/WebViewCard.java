/*
 * Turns an inflated card layout into an embedded web panel. getView hides the card's image, title,
 * text, button and info views, and shows the adview container at zero height along with its
 * WebView. For levels other than main it loads an HTML page with an external script, and the
 * container grows to wrap its content once any page other than about:blank finishes. Links opened
 * inside the WebView go to an external app instead.
 */
package com.zalvafen.page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvafen.dino.R;
import com.orhanobut.logger.Logger;

public class WebViewCard extends View{
	WebView wv;

	public Activity act;
	boolean isMain, isSecond;
	public WebViewCard(Activity act, int level) {
		super(act);
		this.act = act;
		// Level 1 or less is main and level 3 is second; for level 2 or above 3 both flags stay
		// false.
		if (level <= 1) {
			isMain = true;
			isSecond = false;
		} else if (level == 3) {
			isSecond = true;
			isMain = false;
		}

	}

	public View getView(View card) {
		
		card.findViewById(R.id.item_image).setVisibility(View.GONE);
		card.findViewById(R.id.item_image2).setVisibility(View.GONE);
		View titellayout = card.findViewById(R.id.cardview_titellayout);
		titellayout.setVisibility(View.GONE);
		View cardviewil = card.findViewById(R.id.cardview_il);
		TextView texttv = (TextView) card.findViewById(R.id.texttv);
		texttv.setVisibility(View.GONE);
		card.findViewById(R.id.fab).setVisibility(View.GONE);
		card.findViewById(R.id.adview).setVisibility(View.VISIBLE);
		card.findViewById(R.id.cardview_info_layout)
				.setVisibility(View.GONE);
		cardviewil.setVisibility(View.GONE);
		final View adView = card.findViewById(R.id.adview);
		adView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		wv = (WebView) card.findViewById(R.id.wv);
		// Loads blank first, so main-level cards show nothing and keep the zero-height container.
		wv.loadUrl("about:blank");
		wv.getSettings().setJavaScriptEnabled(true);
		if (!isMain) {
			wv.setBackgroundColor(Color.TRANSPARENT);
			String summary = "<html><body style='margin:0;padding:0'><script type='text/javascript' src='https://ad.leadbolt.net/show_app_ad.js?section_id=YOUR_SECTION_ID'></script></body></html>";
			wv.loadData(summary, "text/html", "utf-8");
		}
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Logger.d("url: " + url);
				if (!url.contains("about:blank")) {
					adView.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				act.startActivity(i);
				return true;
			}
		});

		return card;

	}

}
