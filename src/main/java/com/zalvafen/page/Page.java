/*
 * Holds one navigation page (its name, icon bitmap, URL, a numeric id read from the URL and
 * optional quiz sublevel JSON) and links it to a stored DataPage. Persistence goes through the
 * static DataSynchronization set by setSync, and every data method uses it, so setSync must come
 * first. The instance DataPage is loaded lazily by getDataPage; newVisit, setFavorite and
 * isFavorite dereference it directly, so getDataPage must have run before them. Static helpers map
 * page JSON (content, title, date_gmt, modified_gmt, comment_status, link) onto DataPage records
 * and save them.
 */
package com.zalvafen.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;

import com.zalvafen.json.HtmlConnection;
import com.zalvafen.json.ImageCaching;
import com.zalvafen.main.MainActivity;
import com.orhanobut.logger.Logger;

import hugo.weaving.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Page {

	private DataPage dataPage;

	/**
	 * Stays -1 when no integer can be read from the URL.
	 */
	private int urlId = -1;
	Date date;
	Bitmap iconBM;
	String iconURL;
	String name;
	private String url;
	MenuItem menuItem;
	public JSONArray sublevels;

	public Page(Context context, String icon, String name, String url,JSONArray sublevels) {
		this.name = name;
		this.iconURL=icon;
		this.url = url;
		this.sublevels=sublevels;
		iconBM = ImageCaching.getImageByUrl(context, icon);
		// Tries the whole URL as a number, then the text after "?p=", then the text after the last
		// "/". Examples: "57" gives 57, "…?p=42" gives 42, and "pages/77" gives 77.
		try {
			urlId = Integer.valueOf(url);
		} catch (Exception e) {
			try {
				urlId = Integer.valueOf(url.substring(url.indexOf("?p=") + 3));
			} catch (Exception e1) {
				try {
					urlId = Integer.valueOf(url.substring(url
							.lastIndexOf("/") + 1));
				} catch (Exception e2) {
				}
			}

		}
	}
	public Page(Context act, String icon, String name, String url) {
		this(act, icon, name, url,null);
	}

	public void setDate(Date date) {
	}

	/**
	 * Shared store for all pages; it is null until setSync is called.
	 */
	static DataSynchronization sync;

	@DebugLog
	public DataPage getDataPage() {
		// Fetched or created once and cached, so later calls return the same object.
		if (dataPage == null) {
			dataPage = sync.getOrCreateDataPage(this);
		}
		return dataPage;
	}

	public static List<DataPage> getAllPages() {
		return sync.getAllPages();
	}

	/**
	 * Returns an empty list while the DataPage has not been loaded, and otherwise the stored
	 * comments for its page id.
	 */
	public Collection<DataComment> getComments(boolean refresh) {
		List<DataComment> comments = null;
		if (dataPage == null) {
			Logger.w("getComents not possible dataPage == null!");
			comments = new ArrayList<DataComment>();
		} else
			comments = sync.getComments(dataPage.getPageId(),
					dataPage.getComments());
		return comments;
	}

	/**
	 * Any failure, including an unloaded DataPage, counts as zero comments.
	 */
	public int getCommentsCount() {
		int count = 0;
		try {
			count = sync.getComments(dataPage.getPageId(),
					dataPage.getComments()).size();
		} catch (Exception e) {
			count = 0;
		}
		return count;
	}

	public static List<View> getAllFavCards() {
		List<View> cards = new ArrayList<View>();
		List<DataPage> dataPages = sync.getAllFavPages();
		for (DataPage dp : dataPages) {
			// Each favourite becomes a card built with the main activity's static context.
			ItemCard view = new ItemCard(MainActivity.act, dp);
			Logger.d("fav dp: " + dp + ", cards: " + cards.size());
			cards.add(view);
		}
		return cards;
	}

	/**
	 * Formats the current time in GMT and parses the text back in the default time zone, so the
	 * Date's local fields show the GMT wall clock and the milliseconds are lost. Example: at 14:00
	 * on a UTC+2 device the result reads 12:00 locally. On a parse error the plain current time is
	 * returned.
	 */
	public static Date getCurrentDateGmt() {
		Date currentGmtTime = null;
		try {

			SimpleDateFormat originalFormat = new SimpleDateFormat(
					"yyyy-MMM-dd HH:mm:ss");
			originalFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			currentGmtTime = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss")
					.parse(originalFormat.format(new Date()));
		} catch (Exception e) {
			Logger.e(e, "");
			currentGmtTime = new Date();
		}
		return currentGmtTime;
	}

	public void newVisit() {
		// Only the in-memory DataPage changes; no save is issued here.
		dataPage.setVisits(dataPage.getVisits() + 1);
	}

	/**
	 * An id not found among the stored comments is fetched through HtmlConnection only when
	 * refresh is true; known ids are only logged. Without a loaded DataPage the stored list is
	 * empty, so every id counts as new.
	 */
	public void updatedComments(ArrayList<Long> commentids, boolean refresh) {
		Collection<DataComment> offlineComments = getComments(false);
		Logger.d("updated Comments: " + commentids + ", offlineComments:"
				+ offlineComments + ", refresh:" + refresh);
		/* check if known */
		for (long id : commentids) {
			boolean contain = false;
			for (DataComment comment : offlineComments) {
				if (comment.getId() == id) {
					contain = true;
					break;
				}
			}
			if (contain) {
				Logger.d("allready exist " + id);
			} else {
				if (refresh) {
					Logger.d("add New Comment: " + id);
					HtmlConnection.updateNewComment(this, id);
				}
			}
		}
	}

	public static List<DataComment> getAllComments() {
		return sync.getAllComments();
	}

	public void addComment(String so) {
		try {
			JSONObject obj = new JSONObject(so);
			addComment(obj);
		} catch (Exception e) {
			Logger.e(e, "");
		}
	}

	public void addComment(JSONObject obj) {
		Logger.d("add Comment to Page: " + obj.toString());
		try {
			DataComment dataComment = new DataComment(obj);
			Logger.d("dataComment: " + dataComment);
			// A duplicate id is ignored; a new comment is saved together with the page.
			if (!sync.containsComment(obj.getLong("id"))) {
				sync.save(dataComment);
				sync.save(dataPage);
			}
		} catch (Exception e) {
			Logger.e(e, "");
		}
	}

	public void setFavorite() {
		// Toggles the flag and saves at once, so two calls restore the previous state.
		dataPage.setFavorite(!dataPage.getFavorite());
		sync.save(dataPage);
	}

	public boolean isFavorite() {
		return dataPage.getFavorite();
	}

	public static void refreshContentByJsonStatic(JSONObject obj) {
		try {
			// Finds or creates the record by the JSON's id and link, then fills it from the same
			// JSON.
			DataPage dataPageUpdate = sync.getOrCreateDataPage(
					obj.getInt("id"), obj.getString("link"));
			updateDataPageByJson(obj, dataPageUpdate);
		} catch (Exception e) {
			Logger.e(e, "");
		}
	}

	public static DataPage getDataPageByDatabase(int dbid) {
		DataPage dataPage = null;
		try {
			dataPage = sync.getDataPageByDatabase(dbid);
		} catch (Exception e1) {
			Logger.e(e1, "");
		}
		return dataPage;
	}

	public static DataPage getDataPage(int id) {
		DataPage dataPage = null;
		try {
			dataPage = sync.getDataPage(id);
		} catch (Exception e1) {
			Logger.e(e1, "");
		}
		return dataPage;
	}

	public static DataComment getDataComment(int id) {
		DataComment dataComment = null;
		try {
			dataComment = sync.getDataComment(id);
		} catch (Exception e1) {
			Logger.e(e1, "");
		}
		return dataComment;
	}

	public void createDataPageByJson(JSONObject obj) {
		// Does nothing while the DataPage has not been loaded.
		if (dataPage != null) {
			updateDataPageByJson(obj, dataPage);
		}
	}

	/**
	 * Builds and saves a new record from the JSON, or returns null when a required field is
	 * missing.
	 */
	public static DataPage createDataPageByJson(JSONObject obj, int id) {
		DataPage dataPageUpdate = new DataPage();
		return updateDataPageByJson(obj, dataPageUpdate);
	}

	@DebugLog
	public static DataPage updateDataPageByJson(JSONObject obj,
			DataPage dataPageUpdate) {
		// content.rendered, id, date_gmt, modified_gmt, comment_status and link are required. A
		// missing one, or a date not in yyyy-MM-dd'T'HH:mm:ss form, aborts with null; the fields
		// already set on the object stay there unsaved. Only the title is optional.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			dataPageUpdate.setLastRefreshDate(getCurrentDateGmt());
			String summary = obj.getJSONObject("content").getString("rendered");
			dataPageUpdate.setPageId(obj.getLong("id"));
			dataPageUpdate.setContent(obj.toString());
			dataPageUpdate.setCreateDate(sdf.parse(obj.getString("date_gmt")));
			dataPageUpdate.setModifiedDate(sdf.parse(obj
					.getString("modified_gmt")));

			try {
				String title = obj.getJSONObject("title").getString("rendered");
				dataPageUpdate.setName(title);
			} catch (Exception e) {
				Logger.d("obj: " + "e: " + e);
			}
			dataPageUpdate.setCommentStatus(obj.getString("comment_status"));
			dataPageUpdate.setLink(obj.getString("link"));
			// Records the app's current mode on every update.
			dataPageUpdate.setModus(MainActivity.getModeString());
			sync.save(dataPageUpdate);
		} catch (Exception e) {
			Logger.e(e, "");
			dataPageUpdate = null;
		}
		return dataPageUpdate;
	}

	public static void setSync(DataSynchronization sync) {
		Page.sync = sync;
	}

	public JSONArray getSublevels() {
		return this.sublevels;
	}

	public String getName() {
		return this.name;
	}

	public MenuItem getMenuItem() {
		return this.menuItem;
	}

	public void setMenuItem(MenuItem item) {
		this.menuItem = item;
	}

	public Bitmap getIcon() {
		return this.iconBM;
	}

	public int getId() {
		return this.urlId;
	}

	public String getUrl() {
		return this.url;
	}

}
