package com.zalvafen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of fragment_container; MainFragment loads web links and HTML into it.
 */
public class HTML5WebView extends WebView {

	public HTML5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
