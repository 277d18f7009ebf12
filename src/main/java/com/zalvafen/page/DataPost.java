/*
 * Holds one blog post as an ORMLite row in table postsCreate, created either empty for the ORM or
 * from a WordPress REST JSON object. The JSON constructor also fetches and caches a preview bitmap
 * and strips img tags from the content. Helpers such as addComment, newVisit and the no-argument
 * setFavorite save at once through Page.sync, while the plain setters only change the object in
 * memory. Static helpers turn stored posts into ItemCard views or sort them newest first, and the
 * comment methods keep the comments collection free of duplicate ids before saving.
 */
package com.zalvafen.page;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalvafen.json.CacheManager;
import com.zalvafen.json.HtmlConnection;
import com.zalvafen.main.MainActivity;
import com.orhanobut.logger.Logger;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Datenklasse für jeden Post
 * 
 */
@DatabaseTable(tableName="postsCreate")
public class DataPost {
	
	@DatabaseField(foreign=true)
	protected DataCategory dataCategory;
	
	/**
	 * Links to the DataSyncStatus whose postsCreate or postsUpdate collection holds this post;
	 * DataSyncStatus.addPostCreate and addPostUpdate set them, and getAllCards skips created posts
	 * whose create link is null.
	 */
	@DatabaseField(foreign=true)
	protected DataSyncStatus dataSyncStatusCreate;
	@DatabaseField(foreign=true)
	protected DataSyncStatus dataSyncStatusUpdate;
	
	/**
	 * Assigned from the JSON id of the post rather than generated by the database.
	 */
	@DatabaseField(id = true)
	private long id;
	
	@ForeignCollectionField
	Collection<DataComment> comments = new ArrayList<DataComment>();

	@DatabaseField
	private String title;

	@DatabaseField
	private String content;

	@DatabaseField
	private String author;

	@DatabaseField
	private Date date;

	@DatabaseField
	private long position;

	@DatabaseField
	private String status;

	@DatabaseField
	private String link;

	@DatabaseField
	private String image;
	
	@DatabaseField
	private Date modifiedDate;
	
	@DatabaseField
	private boolean update = false;
	
	
	/**
	 * Never null in the table, and false when no value is given.
	 */
	@DatabaseField(canBeNull=false, defaultValue = "false")
	private boolean favorite;
	
	public void setUpdate(boolean update){
		this.update = update;
	}
	public boolean getUpdate(){
		return update;
	}
	public void setDataSyncStatusCreate(DataSyncStatus ds){
		dataSyncStatusCreate = ds;
	}
	public void setDataSyncStatusUpdate(DataSyncStatus ds){
		dataSyncStatusUpdate = ds;
	}
	/**
	 * Sets the comment's back-reference before saving so the stored comment row points at this
	 * post; the comment is saved first, then the post.
	 */
	public void addComment(DataComment dc){
		comments.add(dc);
		dc.setDataPost(this);
		Page.sync.save(dc);
		Page.sync.save(this);
	}
	/**
	 * Appends one ItemCard per favorite post from Page.sync to the given list and returns that
	 * same list, so several card sources can fill one list.
	 */
	public static List<View> getAllFavCards(List<View> cards){
		List<DataPost> dataPosts = Page.sync.getAllFavPost();
		for(DataPost dp:dataPosts){
			View view = new ItemCard(MainActivity.act, dp, false);
			cards.add(view);
		}
		return cards;
	}
	public static List<DataPost> getAllPosts(){
		return Page.sync.getAllPosts();
	}
	public String getLink() {
		return link;
	}

	@DatabaseField 
	private long visits;
	
	public long getVisits() {
		return visits;
	}
	public void setVisits(long visits) {
		this.visits = visits;
	}
	/**
	 * Counts a visit and saves it at once, unlike setVisits, which only changes the field.
	 */
	public void newVisit(){
		visits++;
		Page.sync.save(this);
	}
	
	
	public boolean getFavorite(){
		return favorite;
	}
	
	public void setFavorite(boolean favorite){
		this.favorite = favorite;
	}

	
	/**
	 * Toggles the favorite flag and saves; two calls restore the first value and write the row
	 * both times.
	 */
	public void setFavorite(){
		this.setFavorite(!this.getFavorite());
		Page.sync.save(this);
	}
	
	
	public int getLevel(){
		return android.R.attr.level;
	}
	
	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Formats the publication date, parsed as GMT, in the formatter's default time zone; the date
	 * must not be null.
	 */
	public String getFormatDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return sdf.format(date);
	}
	

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date date) {
		this.modifiedDate = date;
	}
	
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public static DataPost getDataPost(long id) {
		return Page.sync.getPostById(id);
	}

	@Override
	public String toString() {
		// Needs non-null content; the category appears by name, or as null when none is set.
		return "id:" + id + ", title:" + title + ", dc:" + ((dataCategory == null)?"null":dataCategory.getName()) + 
				", Date:" + date + ", author:" + author + ", Content:"
				+ ((content.length() > 50) ? content.substring(0, 49) : content);
	}

	public DataPost() {

	}

	/**
	 * Erzeugt einen Post aus dem JSON der WordPress-API; das Vorschaubild kommt
	 * aus featured_media oder ersatzweise aus dem ersten img-Tag im Inhalt.
	 */
	public DataPost(DataCategory dc, String sj) {
		// Any parse or network failure is only logged, and the post keeps whatever fields were set
		// before the failure.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// The API fields end in _gmt, so they are parsed as GMT; without this the device time
			// zone would shift every stored date.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			JSONObject j = new JSONObject(sj);
			title = j.getJSONObject("title").getString("rendered");
			content = j.getJSONObject("content").getString("rendered");
			date = sdf.parse(j.getString("date_gmt"));
			modifiedDate = sdf.parse(j.getString("modified_gmt"));
			id = j.getLong("id");
			dataCategory = dc;
			// featured_media holds a media id; an empty value or 0 means no featured image, so the
			// first inline img tag is used instead.
			image = j.getString("featured_media");
			Bitmap htmlBitmap = null;
			if (image != null && image.length() != 0 && !image.equals("0")) {
				htmlBitmap = HtmlConnection.getBitmapByWordpressById(image);
			} else if (content.contains("<img src=\"")) {
				String s = "<img src=\"";
				int ix = content.indexOf(s) + s.length();
				String imageUrl = content.substring(ix, content.indexOf("\"", ix + 1));
				// Opens a network connection and blocks until the image is decoded;
				// try-with-resources closes the stream even when decoding fails.
				try (InputStream in = new URL(imageUrl).openConnection().getInputStream()) {
					htmlBitmap = BitmapFactory.decodeStream(in);
				}
				CacheManager.saveImage(imageUrl, htmlBitmap);
				image = imageUrl;
			}
			if (content.contains("<img src=")) {
				// Removes every img tag, opening or closing, so the stored content keeps no
				// images.
				content = content.replaceAll("[<](/)?img[^>]*[>]", "");
			}
			if (content.contains("<a href=")) {
				String s = "<a href=\"";
				int ix = content.indexOf(s) + s.length();
				// Keeps the first double-quoted href in the remaining content as the post's link.
				this.link = content.substring(ix, content.indexOf("\"", ix + 1));
			}
			if (htmlBitmap != null) {
				// Caches the bitmap under the image key, which is either the media id or the
				// inline image URL.
				CacheManager.setBitmapByUrl(image, htmlBitmap);
			}
		} catch (Exception e) {
			Logger.e("", e);
		}
	}

	public View getView(Activity act) {
		LinearLayout ll = new LinearLayout(act);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 0);
		ll.setLayoutParams(layoutParams);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		// Age in whole minutes between now in GMT and the post date; a post counts as NEW under
		// 20*60 = 1200 minutes, e.g. one posted 19 hours ago is 1140 minutes old and gets the NEW
		// label and a light green background.
		long result = Page.getCurrentDateGmt().getTime() / 60000
				- date.getTime() / 60000;
		Logger.d("diffrence Time = " + result);
		boolean isNew = result < 20*60;
		WebView wv = new WebView(act);
		String data =
		 "<b>" + title + "</b>" +
				"<i>" + author + "</i>" +
						"<span style=\"float:right;\">" +
						((isNew) ? "<b>NEW</b>  " : "")
						+ date + "</span>" + "<br>"
						+ "<i>" + content + "</i>";
		// Loads the assembled HTML as UTF-8 text with an empty base URL and an empty history URL.
		wv.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");

		if (isNew) {
			wv.setBackgroundColor(Color.rgb(200, 255, 200));

		}
		ll.addView(wv);
		return ll;
	}

	public String toFormatString() {
		String s = "author:" + author + "\\n" + ",title: " + title
				+ ",content:" + content + ", position: "
				+ position + ", date:" + date + ", author:" + author;
		return s;
	}
	
	/**
	 * Returns a new list ordered newest first: for each position i the inner loop swaps in any
	 * later post with a newer date, so i ends up holding the newest of the rest; e.g. dates 1, 3,
	 * 2 become 3, 2, 1. Every post needs a non-null date.
	 */
	public static Collection<DataPost> sort(Collection<DataPost> collection) {
		ArrayList<DataPost> arraylist = new ArrayList<DataPost>(collection);
		for (int i = 0; i < arraylist.size(); i++) {
			for (int j = arraylist.size() - 1; j > i; j--) {
				if (arraylist.get(i).getDate()
						.before(arraylist.get(j).getDate())) {
					DataPost tmp = arraylist.get(i);
					arraylist.set(i, arraylist.get(j));
					arraylist.set(j, tmp);
				}
			}
		}
		return arraylist;
	}

	/**
	 * A counter that is not a database field; DataSyncStatus.getAllCards raises it to show how
	 * many new comments a post got in one sync.
	 */
	public long newComments = 0;
	/**
	 * Each comment id not yet in the local collection is fetched through HtmlConnection only when
	 * refresh is true; with refresh false, unknown ids are just skipped.
	 */
	public void updatedComments(ArrayList<Long> commentids, boolean refresh) {
		Logger.d("updated Comments: " + commentids + ", offlineComments:" + comments + ", refresh:" + refresh);
		for (long id : commentids) {
			boolean contain = false;
			for(Iterator<DataComment> itr=comments.iterator();itr.hasNext(); ) {
				DataComment comment = itr.next();
				if(comment.getId() == id){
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

	/**
	 * Parses the JSON text and hands it to the JSONObject overload; invalid JSON is only logged.
	 */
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
			// A comment is added only if its id is neither in this post's collection nor already
			// stored in the database, so repeated syncs of the same comment don't duplicate it.
			boolean contain = false;
			for(Iterator<DataComment> itr=comments.iterator();itr.hasNext(); ) {
				DataComment dc = itr.next();
				if(dc.getId() == obj.getLong("id")){
					contain = true;
					break;
				}
			}
			
			if(!Page.sync.containsComment(obj.getLong("id")) && !contain){
				comments.add(dataComment);
				Page.sync.save(dataComment);
				Page.sync.save(this);
			}

		} catch (Exception e) {
			Logger.e(e, "");
		}
	}

	/**
	 * Reads comments through Page.sync, passing this post's id and its in-memory collection.
	 */
	public Collection<DataComment> getComments(boolean refresh) {
		return Page.sync.getComments(id, comments);
	}
}
