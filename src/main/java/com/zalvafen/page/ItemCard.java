/*
 * Builds one card from one of several data sources, each handled by its own constructor, and shows
 * it through getView. The constructor used decides which fields are set, and those fields decide
 * both how the card is shown and what onTap opens. onTap checks the fields in a fixed order: a
 * quiz level first, then a post, a category, a page, a link, and finally a section with a refText.
 * A quiz level card is built with the section constructor and then has setQuizData called on it,
 * which makes quizLevel decide its display, its lock and its tap. The lock compares the threshold
 * with Database.getPoints each time it is checked, so a card unlocks as soon as points are earned.
 */
package com.zalvafen.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvafen.dino.R;
import com.zalvafen.json.CacheManager;
import com.zalvafen.json.Database;
import com.zalvafen.json.ImageCaching;
import com.zalvafen.main.DetailActivity;
import com.zalvafen.main.MainActivity;
import com.zalvafen.main.QuizGameActivity;
import com.orhanobut.logger.Logger;

import java.util.Map;

import org.json.JSONArray;
import org.jsoup.Jsoup;

/**
 * One card of a list: a section of a page, a quiz level, a post, a category, a page or a sync run.
 * getView fills an inflated cardview_with_image with it, and a tap opens what the card shows.
 */
public class ItemCard extends View {

	/**
	 * Shown in both image views by getView; when it is null, both views are hidden.
	 */
	public Bitmap bm;
	/**
	 * Set only by the post constructors; onTap opens the post when it is not null.
	 */
	public DataPost dp;

	private String text;
	private String image;
	private String title;
	private String link;
	private Map<String, String> otherBitmaps;
	private String refText;
	/**
	 * Starts empty so infotv shows nothing for cards whose constructor does not set it.
	 */
	private String info = "";
	/**
	 * When true the text shows all its lines, otherwise only 3; it is also passed on when a post
	 * opens.
	 */
	private boolean full = true;
	/**
	 * Points needed before a quiz level opens; it is only checked when quizLevel is 0 or more.
	 */
	private int sameLevelNotAllowed = -1;
	/** Set by setQuizData; stays -1 for every card that is not a quiz level. */
	private int quizLevel = -1;
	private DataCategory dc;
	private DataPage dataPage;

	/**
	 * A section card of a page (ItemManage), or a quiz level card, whose text is the level's JSON
	 * answer array.
	 */
	public ItemCard(String text, Context act, String image, String title, String link,
			Map<String, String> otherBitmaps, String refText, int tiefe, int itemNumber,
			int sameLevelNotAllowed) {
		// The tiefe and itemNumber arguments are not stored.
		super(act);
		this.text = text;
		this.image = image;
		this.title = title;
		this.link = link;
		this.otherBitmaps = otherBitmaps;
		this.refText = refText;
		this.sameLevelNotAllowed = sameLevelNotAllowed;
		// The image name is looked up among the app's assets, not fetched from the network.
		bm = ImageCaching.getBitmapFromAsset(act, image);
	}

	public ItemCard(Context act, DataCategory dc) {
		// A category card without the new flag gets an empty info line.
		this(act, dc, false);
	}

	public ItemCard(Context act, DataCategory dc, boolean isNew) {
		super(act);
		this.dc = dc;
		title = dc.getName();
		text = dc.getDescription();
		info = isNew ? "NEW" : "";
	}

	public ItemCard(Context act, DataPost dp, boolean full) {
		this(act, dp, 0, false);
		// The delegated constructor sets full to false, so this assignment must come after it to
		// keep the caller's choice.
		this.full = full;
	}

	public ItemCard(Context act, DataPost dp, long newComments) {
		this(act, dp, newComments, false);
	}

	public ItemCard(Context act, DataPost dp, long newComments, boolean isNew) {
		super(act);
		this.dp = dp;
		title = dp.getTitle();
		// Jsoup turns the post's HTML into plain text, so tags never reach the text view.
		text = Jsoup.parse(dp.getContent()).text();
		bm = CacheManager.getBitmapByUrl(dp.getImage());
		// For example, a new post with 2 new comments gets "NEW  ", then its date, then "  +2
		// Comments".
		info = getInfo(isNew, dp.getFormatDate(), newComments);
		full = false;
	}

	public ItemCard(Context act, DataPage dataPage) {
		this(act, dataPage, 0, false);
	}

	public ItemCard(Context act, DataPage dataPage, long newComments) {
		this(act, dataPage, newComments, false);
	}

	public ItemCard(Context act, DataPage dataPage, long newComments, boolean isNew) {
		super(act);
		this.dataPage = dataPage;
		title = dataPage.getName();
		// A page card has no text, so getView hides its text view.
		info = getInfo(isNew, DataPage.getCurrentTimeStamp(dataPage.getModifiedDate()), newComments);
	}

	/**
	 * A sync run card sets none of the fields that onTap checks, so tapping it does nothing.
	 */
	public ItemCard(Context act, DataSyncStatus ds) {
		super(act);
		title = ds.getTitle();
		text = ds.getSyncTxt();
		info = DataPage.getCurrentTimeStamp(ds.getSyncDate());
	}

	private static String getInfo(boolean isNew, String date, long newComments) {
		// The comment suffix is added only for counts above 0, so 0 comments leaves just the date
		// (with the "NEW  " prefix for new items).
		return (isNew ? "NEW  " : "") + date + (newComments > 0 ? "  +" + newComments + " Comments" : "");
	}

	public void setQuizData(int level, int count) {
		// Any level of 0 or more turns this card into a quiz card, which hides its text and makes
		// a tap start the quiz.
		quizLevel = level;
		// The info line then reads, for example, "4 Questions" for a count of 4.
		info = count + " Questions";
	}

	private boolean isLocked() {
		// For example, with a threshold of 2 and 0 points the level is locked; with 4 points it is
		// open.
		return quizLevel >= 0 && Database.getPoints() < sameLevelNotAllowed;
	}

	public View getView(View card) {
		// The inflated card may have shown another kind of card before, so every part is set.
		ImageView iv = (ImageView) card.findViewById(R.id.item_image);
		ImageView iv2 = (ImageView) card.findViewById(R.id.item_image2);
		iv.setImageBitmap(bm);
		iv2.setImageBitmap(bm);
		// Both image views depend on the same bitmap, so a card without one shows no image at all.
		iv.setVisibility(bm == null ? View.GONE : View.VISIBLE);
		iv2.setVisibility(bm == null ? View.GONE : View.VISIBLE);
		card.findViewById(R.id.cardview_titellayout).setVisibility(title == null ? View.GONE : View.VISIBLE);
		((TextView) card.findViewById(R.id.titeltv)).setText(title);
		card.findViewById(R.id.cardview_il).setVisibility(View.VISIBLE);
		TextView texttv = (TextView) card.findViewById(R.id.texttv);
		// A quiz card's text is its JSON answer array, so it is never shown.
		texttv.setVisibility(text == null || quizLevel >= 0 ? View.GONE : View.VISIBLE);
		texttv.setText(text);
		texttv.setMaxLines(full ? Integer.MAX_VALUE : 3);
		card.findViewById(R.id.fab).setVisibility(View.GONE);
		card.findViewById(R.id.adview).setVisibility(View.GONE);
		card.findViewById(R.id.cardview_info_layout).setVisibility(View.VISIBLE);
		TextView infotv = (TextView) card.findViewById(R.id.infotv);
		// A locked level shows how many points it needs in place of its question count.
		infotv.setText(isLocked() ? "Locked: " + sameLevelNotAllowed + " Points needed" : info);
		// A locked card is drawn at half opacity; an open card is set back to full opacity because
		// the view may be reused.
		card.setAlpha(isLocked() ? 0.5f : 1f);
		// The listener goes on the cv view and replaces any listener left by a card that used this
		// view before.
		card.findViewById(R.id.cv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onTap(v.getContext());
			}
		});
		return card;
	}

	private void onTap(Context context) {
		Logger.d("ItemCard tap: " + title);
		// The quiz check comes first because a quiz card also has a refText and would otherwise
		// open as a section detail.
		if (quizLevel >= 0) {
			if (isLocked()) {
				Toast.makeText(context, "You need " + sameLevelNotAllowed + " Points for this Level (you have "
						+ Database.getPoints() + ").", Toast.LENGTH_LONG).show();
				// A locked level only shows the toast and never starts the game.
				return;
			}
			try {
				// If the text is not a JSON array, the exception is logged and no game starts; the
				// title is passed for both title parameters.
				QuizGameActivity.setAnswers(new JSONArray(text), context, quizLevel, title, title);
				context.startActivity(new Intent(context, QuizGameActivity.class));
			} catch (Exception e) {
				Logger.e(e, "");
			}
		} else if (dp != null) {
			MainActivity.startFragment(dp, full);
		} else if (dc != null) {
			MainActivity.startFragment(dc);
		} else if (dataPage != null) {
			// The page id is passed as the link, and Page reads it as a plain number.
			MainActivity.startFragment(title, new Page(context, null, title, String.valueOf(dataPage.getPageId())), false);
		} else if (link != null) {
			// A section that has a link opens that page rather than its detail.
			MainActivity.startFragment(title, new Page(context, image, title, link), false);
		} else if (refText != null) {
			// Only section cards have a refText; a sync run card has none and no tap.
			DetailActivity.setViews(text, image, title, otherBitmaps, refText);
			context.startActivity(new Intent(context, DetailActivity.class));
		}
	}
}
