/*
 * Builds the list of card views for one page: at depth 1 with quiz sublevels it turns the JSON
 * level data into quiz ItemCards, and otherwise it splits the HTML summary into div.abschnitt
 * sections and makes one ItemCard per section. All work runs in the constructor, so items is
 * complete once construction returns. The context and the image list are static and shared by
 * every instance, and each construction replaces the context. Image paths seen in sections are
 * collected in allImages and dropped again when their bitmap fails to load.
 */
package com.zalvafen.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.zalvafen.json.ImageCaching;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

@SuppressLint("SetJavaScriptEnabled")
public class ItemManage {

	/**
	 * Static, so isOnline and image loading use the context of the most recently constructed
	 * instance.
	 */
	private static Context act;
	/**
	 * Every img src found in card sections, in order and with repeats; getBitmapByUrl removes one
	 * entry for a path whose bitmap cannot be loaded.
	 */
	static ArrayList<String> allImages = new ArrayList<String>();

	public List<View> items = new ArrayList<View>();
	private boolean isMainOrSecond = false;

	public ItemManage(Context act, String detailSummary, int tiefe,
			JSONArray sublevels) {
		ItemManage.act = act;
		if (tiefe <= 3)
			isMainOrSecond = true;

		setAllItemsByText(detailSummary, tiefe, sublevels);
	}

	private void setAllItemsByText(String detailSummary, int tiefe,
			JSONArray sublevels) {
		int i = 1;
		boolean doSkip = false;
		int item_number = 0;
		/**
		 * QUIZ
		 */
		if (sublevels != null && tiefe == 1) {
			int usedCard = 0;
			boolean firstTime = true;
			// Each new card receives the value computed from all cards counted before it: 90% of
			// the running card total, minus one. Example: the first card gets 0, and if it holds
			// 10 entries the next card gets (int)(10*0.9)-1 = 8.
			int sameLevelNotAllowed = 0;
			int maxNumber = 0;
			int level = 1;
			try {
				// Runs the per-level pass once per card index while it still finds cards, then one
				// combined pass, then leaves through the break.
				while (true) {
					if (firstTime) {
						// one card per level for the current sublevel depth,
						// repeated with the next depth as long as a card was added
						firstTime = false;
						for (int lev = 0; lev < sublevels.length(); lev++) {

							try {
								JSONObject jsonObject = sublevels
										.getJSONObject(lev);
								int levelId = jsonObject.getInt("level");
								String levelname = jsonObject
										.getString("name");
								JSONArray sublev = jsonObject
										.getJSONArray("sublevels");

								// A level with no card array at index usedCard is finished and
								// gives no card in this pass.
								if (usedCard >= sublev.length()) {
									continue;
								}

								JSONArray cleanSubLevel = sublev
										.getJSONArray(usedCard);
								maxNumber += cleanSubLevel.length();

								String image = cleanSubLevel
										.getJSONObject(0).getString("image");
								getBitmapByUrl(image);
								// From the second pass on the title gets a " Nr." suffix, e.g.
								// usedCard 1 gives "Name Nr.2".
								ItemCard itemCard = new ItemCard(
										cleanSubLevel.toString(), act, image,
										levelname
												+ (usedCard == 0 ? ""
														: " Nr."
																+ (usedCard + 1)),
										"1234", null, "QuizRefText", usedCard,
										1, sameLevelNotAllowed);
								// Quiz numbers keep counting across all cards built by this
								// method, per-level and combined alike.
								itemCard.setQuizData(level++,
										cleanSubLevel.length());
								if(maxNumber==0){
									sameLevelNotAllowed=0;
								}
								else sameLevelNotAllowed = (int) ((float) maxNumber * 0.9f) - 1;
								items.add(itemCard);
								firstTime = true;

							} catch (Exception e) {
								// A malformed level is logged and skipped; the other levels of the
								// pass still run.
								Logger.d("iterate exception : "+e.getMessage());
								Logger.e(e, "");
							}
						}
						// Set in quiz mode so that the HTML section parsing below is skipped.
						doSkip = true;
						usedCard++;
					} else {
						// Fixed seed, so the cover image picked for each combined card is the same
						// on every build.
						Random random = new Random(1234);
						JSONArray cleanSubLevel = new JSONArray();
						String jointLevelName = "";
						// Group size for one combined pass; it grows by one after each pass while
						// it stays below the number of levels.
						int maxCombinedLevels = 2;
						do {
							// Combined cards always use each level's first card array (index 0),
							// so their titles get no " Nr." suffix.
							usedCard = 0;
							cleanSubLevel = new JSONArray();
							jointLevelName = "";
							// array of cards from the same grade,
							for (int lev = 0; lev < sublevels.length(); lev++) {

								try {
									JSONObject jsonObject = sublevels
											.getJSONObject(lev);
									int levelId = jsonObject.getInt("level");
									String levelnameOrg = jsonObject
											.getString("name");
									jointLevelName = jointLevelName
											+ levelnameOrg + "+";

									JSONArray sublev = jsonObject
											.getJSONArray("sublevels");

									JSONArray tmpCards = sublev
											.getJSONArray(usedCard);
									maxNumber += tmpCards.length();

									for (int i1 = 0; i1 < tmpCards.length(); i1++) {
										JSONObject answer = tmpCards
												.getJSONObject(i1);
										// This writes into the card objects held in sublevels, and
										// each later pass overwrites the same tag.
										answer.put("levelId", levelnameOrg); // Id
																				// des
																				// Levels
																				// zu
																				// jedem
																				// Card
																				// hinzufügen
										cleanSubLevel.put(answer);
									}

									// A group closes at every level index divisible by the group
									// size while more than that many levels remain, and always at
									// the last level. Example with 5 levels: size 2 gives groups
									// {0}, {1,2}, {3,4}; size 3 gives {0}, {1,2,3,4}.
									int rest = sublevels.length() - lev;
									if ((lev % maxCombinedLevels == 0 && rest > maxCombinedLevels )|| lev == sublevels.length() - 1) {

										jointLevelName = jointLevelName
												.substring(
														0,
														jointLevelName
																.length() - 1);
										// The cover image comes from a seeded random card of the
										// group; (int)(nextFloat()*n) stays within 0..n-1.
										String image = cleanSubLevel
												.getJSONObject(
														(int)(random.nextFloat() * cleanSubLevel.length())
														).getString("image");
										getBitmapByUrl(image);
										// Titles longer than 35 characters are cut to 35 plus
										// "...".
										if (jointLevelName.length() > 35)
											jointLevelName = jointLevelName
													.substring(0, 35) + "...";
										ItemCard itemCard = new ItemCard(
												cleanSubLevel.toString(), act,
												image,
												jointLevelName
														+ (usedCard == 0 ? ""
																: " Nr."
																		+ (1)),
												"1234", null, "QuizRefText",
												usedCard, 1, sameLevelNotAllowed);
										itemCard.setQuizData(level++,
												cleanSubLevel.length());
										if(maxNumber==0){
											sameLevelNotAllowed=0;
										}
										else sameLevelNotAllowed = (int) ((float) maxNumber * 0.9f) - 1;
										items.add(itemCard);
										cleanSubLevel = new JSONArray();
										jointLevelName = "";

									}

								} catch (Exception e) {
								}

							}
							// With three levels only size 2 is used; with one or two levels the
							// single pass still runs because the test comes after it.
							maxCombinedLevels++;
						} while (maxCombinedLevels < sublevels.length());
						break;
					}
				}
			} catch (Exception e) {
				// Only exceptions outside the per-level try blocks reach here; cards already added
				// stay in items.
				Logger.d("QUIZ Exception"+e.getMessage());
				Logger.e(e, "");
			}
		}

		// Non-quiz pages, and depth-1 pages without sublevels, become one card per div.abschnitt
		// element of the summary; a null or blank summary gives no items.
		if (!doSkip)
			if (detailSummary != null && detailSummary.trim().length() > 0) {
				Document doc = Jsoup.parse(detailSummary);
				for (Element element : doc.select("div.abschnitt")) {
					if (tiefe > 1 && isOnline()) {
						if (i % 5 == 0) {
						}
						i++;
					}

					// 1-based position of the section, counted even for sections that produce no
					// card.
					item_number++;

					ItemCard v = getCardView(element.toString(), tiefe, item_number);
					if (v == null)
						continue;
					items.add(v);

				}
			}
	}

	/**
	 * Keeps only the cards whose image can be loaded.
	 */

	public JSONArray cleanSubLevel(JSONArray sublevels) {
		// Returns a new array of the cards whose image loads, in input order; if a card lacks
		// "image" or any other error occurs, the input array itself is returned unfiltered.
		JSONArray out = null;
		try {

			out = new JSONArray();
			for (int i1 = 0; i1 < sublevels.length(); i1++) {
				JSONObject answer = sublevels.getJSONObject(i1);
				String image = answer.getString("image");
				Bitmap bmq = getBitmapByUrl(image);
				if (bmq != null)
					out.put(answer);
			}
		} catch (Exception e) {
			Logger.e(e, "");
			out = sublevels;
		}

		return out;
	}

	/**
	 * Loads the bitmap for an image path and, when that fails, drops one occurrence of the path
	 * from allImages; the quiz branch ignores the returned bitmap.
	 */
	private Bitmap getBitmapByUrl(String image) {
		Bitmap bitmap = ImageCaching.getBitmapFromAsset(act, image);
		if (bitmap == null)
			allImages.remove(image);
		return bitmap;
	}

	/**
	 * Turns one section's HTML into an ItemCard, or returns null when the section has no loadable
	 * image, no title and no text.
	 */
	private ItemCard getCardView(String detailSummary, int tiefe,
			int item_number) {
		Document doc = Jsoup.parse(detailSummary);

		String refText = "";
		for (Element element : doc.select("div.referenz")) {
			refText += element;
		}
		// References are kept as raw HTML in refText and removed first, so the text, link and
		// image lookups below do not see their content.
		doc.select("div.referenz").remove();

		String text = null;
		// Where a selector matches several elements, the loop keeps the last one; the same holds
		// for the link and the title below.
		for (Element element : doc.select("div.kartentext")) {
			text = element.text();
		}

		String link = null;
		for (Element element : doc.select("a")) {
			link = element.attr("href");
		}

		String imageTitle = null;
		for (Element element : doc.select("div.kartenkopf")) {
			imageTitle = element.text();
		}

		String imageBM = null;
		Map<String, String> otherBitmaps = new HashMap<String, String>();
		try {
			boolean firstImage = true;
			// The first img across all div.kartenbild blocks is the main image; every later one is
			// stored under the text of its block, so images sharing the same block text keep only
			// the last.
			for (Element element : doc.select("div.kartenbild")) {
				String bmTitle = element.text();
				for (Element element2 : element.select("img")) {
					String e = element2.attr("src");
					allImages.add(e);
					if (firstImage) {
						firstImage = false;
						imageBM = e;
					} else {
						otherBitmaps.put(bmTitle, e);
					}
				}
			}
		} catch (Exception e2) {
		}
		// Fallback when no kartenbild image exists: it takes the double-quoted src of the first
		// "<img src=" in the raw section string, which still includes the removed reference parts.
		// The offset 10 is the length of <img src=".
		if (imageBM == null && detailSummary.contains("<img src=")) {
			// IMAGE fill automatically
			try {
				imageBM = detailSummary.substring(detailSummary
						.indexOf("<img src=\"") + 10);
				imageBM = imageBM.substring(0, imageBM.indexOf("\""));
			} catch (Exception e2) {
				Logger.w("parse image BM: " + imageBM + ", e: "
						+ e2.getMessage());
			}
			Logger.d("new image BM by parsing: " + imageBM);

		}

		// A card is still built when only one of image, title or text is present.
		Bitmap imageB = ImageCaching.getBitmapFromAsset(act, imageBM);
		if (imageB == null
				&& (imageTitle == null || imageTitle.trim().length() == 0)
				&& (text == null || text.trim().length() == 0))
			return null;
		else
			
			return new ItemCard(text, act, imageBM, imageTitle, link,
					otherBitmaps, refText, tiefe, item_number,-1);
	}

	/**
	 * Returns the src of the first img inside the first div.kartenbild that has one, or null when
	 * there is none.
	 */
	public static String getImage(Document doc) {
		try {
			for (Element element : doc.select("div.kartenbild")) {
				for (Element element2 : element.select("img")) {
					return element2.attr("src");

				}

			}
		} catch (Exception e2) {

		}
		return null;

	}

	/**
	 * Uses the static context; returns true while the active network is connected or connecting.
	 */
	private static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) act
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

}
