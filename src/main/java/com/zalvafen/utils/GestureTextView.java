package com.zalvafen.utils;

import android.content.Context;
import android.widget.TextView;

/**
 * The text view of DetailActivity, which adds it to its layout in code.
 */
public class GestureTextView extends TextView {

	public GestureTextView(Context context) {
		super(context);
	}
}
