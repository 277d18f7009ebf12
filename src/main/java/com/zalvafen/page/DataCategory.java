/*
 * Maps one category row in the categoriesCreate table through ORMLite and keeps it in step with
 * JSON from the server. Instances are filled by setDataByJson and stored through the static
 * DataSynchronization, which setSync must install before any constructor or saving method runs.
 * Visit counts, favourite toggles, posts and comments are changed here and written back through
 * that same sync object. New posts and comments are fetched by HtmlConnection calls that receive
 * this category. Posts are kept newest first by the exchange sort in sort, and each post gets a
 * 1-based position from that order.
 */
package com.zalvafen.page;

import android.view.View;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalvafen.json.HtmlConnection;
import com.zalvafen.main.MainActivity;
import com.orhanobut.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Datenobject for the Synchronization
 * 
 * 
 * 
 */

@DatabaseTable(tableName = "categoriesCreate")
public class DataCategory {

    /**************************************************************************
     * Database
     **************************************************************************/
    @DatabaseField(id = true)
    private long categoryId;
    @DatabaseField
    private long count;
    @DatabaseField
    private String description;
    @DatabaseField
    private String name;
    @DatabaseField
    private String link;
    @DatabaseField
    private Date lastRefreshDate;
    @DatabaseField
    private long visits;
    /**
     * Pending-change counter. addChanges only adds in memory, so the value reaches the database on
     * a later save, such as resetChanges, which zeroes it and stores the row.
     */
    @DatabaseField
    private int changes=0;
    @DatabaseField
    private int aboMode;
    @DatabaseField
    private String image;
    /**
     * Stored as NOT NULL with a database default of false, so rows written without this column
     * read back as not favourite.
     */
    @DatabaseField(canBeNull = false, defaultValue = "false")
    private boolean favorite;
    @DatabaseField(foreign = true)
    protected DataSyncStatus dataSyncStatus;
    /**
     * Both collections start as empty ArrayLists, so a freshly built category can gather comments
     * and posts before it is stored.
     */
    @ForeignCollectionField
    Collection<DataComment> comments = new ArrayList<DataComment>();
    @ForeignCollectionField
    Collection<DataPost> posts = new ArrayList<DataPost>();

    public DataCategory() {

    }

    /**
     * Parses, fills and saves in one step. A parse error or an unset sync is caught and logged, so
     * the caller still gets an object, possibly with default fields and not stored.
     */
    public DataCategory(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            setDataByJson(json);
            sync.save(this);
        } catch (Exception e) {
            Logger.e("", e);
        }
    }

    public DataCategory(JSONObject json) {
        try {
            setDataByJson(json);
            sync.save(this);
        } catch (Exception e) {
            Logger.e("", e);
        }
    }

    /**
     * Adds to the counter without saving.
     */
    public void addChanges(int changes)
    {
        this.changes+=changes;
    }

    /**
     * Saves the whole row, so any other unsaved field changes are written too.
     */
    public void resetChanges()
    {
        this.changes=0;
        sync.save(this);
    }

    public int getChanges()
    {
        return changes;
    }

    /**
     * Reads id, count, description, name and link in that order. A missing or mistyped key throws
     * at that point, the rest is skipped and the error is logged, so earlier fields keep their new
     * values and later ones their old values. Only when all five are read are favourite, visits
     * and the refresh date reset to false, 0 and now. Nothing is saved here.
     */
    public void setDataByJson(JSONObject json) {
        try {
            categoryId = json.getLong("id");
            count = json.getLong("count");
            description = json.getString("description");
            name = json.getString("name");
            link = json.getString("link");
            favorite = false;
            visits = 0;
            lastRefreshDate = new Date();
            json.getLong("parent");

        } catch (Exception e) {
            Logger.e("", e);
        }
    }

    /**
     * Shared by every instance. It stays null until setSync runs, and saving methods outside a try
     * block would then throw a NullPointerException.
     */
    private static DataSynchronization sync;

    public static void setSync(DataSynchronization setSync) {
        sync = setSync;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Toggles and saves at once, for example false becomes true and the row is written. The
     * boolean overload only sets the field.
     */
    public void setFavorite() {
        this.setFavorite(!this.getFavorite());
        sync.save(this);

    }

    public int getAboMode() {
        return aboMode;
    }

    public void setAboMode(int aboMode) {
        this.aboMode = aboMode;
    }

    public long getVisits() {
        return visits;
    }

    public void setVisits(long visits) {
        this.visits = visits;
    }

    /**
     * Counts one visit and persists it immediately.
     */
    public void newVisit() {
        this.visits++;
        sync.save(this);
    }

    public Date getLastRefreshDate() {
        return lastRefreshDate;
    }

    public void setLastRefreshDate(Date lastRefreshDate) {
        this.lastRefreshDate = lastRefreshDate;
    }

    /**
     * Replaces the field with a new ArrayList sorted newest first, so from then on the field holds
     * that plain list.
     */
    public Collection<DataPost> getPosts() {
        posts = sort(posts);
        return posts;
    }

    public void setPost(Collection<DataPost> posts) {
        this.posts = posts;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Requests one HtmlConnection update per id, in list order. An empty list does nothing.
     */
    public void updatePosts(ArrayList<Long> ids) {
        for (long id : ids) {
            HtmlConnection.updateCommentPost(this, id);
        }
    }

    /**
     * Builds one ItemCard per favourite category using MainActivity.act and appends the cards to
     * the passed list, which is also returned.
     */
    public static List<View> getAllFavCards(List<View> cards) {
        List<DataCategory> dataCategories = sync.getAllFavCategories();
        for (DataCategory dc : dataCategories) {
            View view = new ItemCard(MainActivity.act, dc);
            cards.add(view);
        }
        return cards;
    }

    /**
     * Null posts are ignored. A post whose id is already present is not added again, but the list
     * is still re-sorted and every post is renumbered from 1, newest first. For example, posts
     * dated 3 and 1 plus a new post dated 2 end up with positions 1, 2 and 3 for dates 3, 2 and 1.
     * The category is saved before the post.
     */
    public void addPost(DataPost dp) {
        if(dp!=null)
        {





            if(posts!=null)
            {

                boolean contains=false;
                for(DataPost d:posts)
                {
                    if(d.getId()==dp.getId()) {
                        contains=true;
                        break;
                    }

                }
                if(!contains) posts.add(dp);
                posts=sort(posts);
                int i=1;
                for(DataPost d:posts)
                {
                    d.setPosition(i++);
                }

            }
            else
            {
                // With a null collection, the post starts a new list and receives no position.
                posts=new ArrayList<DataPost>();
                posts.add(dp);

            }




            sync.save(this);
            sync.save(dp);
        }

    }

    public void setDataSyncStatus(DataSyncStatus ds) {
        this.dataSyncStatus = ds;
    }

    public static DataCategory getDataCategory(long id) {
        // Logs sync first, so an unset store shows up in the log before the lookup.
        Logger.d("getDataCategory sync: " + sync);
        return sync.getCategoryById(id);
    }

    /**
     * Uses only the first id in the JSON categories array; for example, [7, 12] resolves category
     * 7. An empty array, a missing key or bad JSON returns null.
     */
    public static DataCategory getDataCategory(String jsonPost) {
        try {
            JSONObject json = new JSONObject(jsonPost);
            ArrayList<Integer> categories=new ArrayList<Integer>();
            JSONArray array=json.getJSONArray("categories");
            for(int i=0;i<array.length();i++)
            {
                categories.add(array.getInt(i));
            }
            if(!categories.isEmpty()) {
                // The Integer is unboxed and widened to long, so this calls the id overload, not
                // the String overload.
                return DataCategory.getDataCategory(categories.get(0));
            }
        } catch (Exception e) {
            Logger.e("error",e);
            e.printStackTrace();
        }
        return null;

    }

    public String toFormatString() {
        // Values are inserted without HTML escaping, and posts appear through the collection's own
        // toString.
        String html = "<html>"
                + "<body link=\"#ffffff\" vlink=\"#ffffff\" alink=\"#ffffff\">"
                + "<p><font color=\"white\">"
                + "<b>" + this.name + "</b><br>"
                + this.description + "<br><a href=" + this.link + ">"
                + this.link + "</a><br><br><b>Details</b><br>"
                + " categoryId:  " + this.categoryId
                + "<br> visits:  " + this.visits
                + "<br> count:  " + this.count
                + "<br> postsCreate: " + this.posts

                + "<br><br><b>Settings</b><br>"
                + " favorite:  " + this.favorite
                + "<br> aboMode:  " + this.aboMode

                + "<br><br><b>Protocol</b><br>"
                + " lastRefreshed:  " + this.getCurrentTimeStamp(this.lastRefreshDate)

                + "<br><b>Image</b><br> " + "Image:  " + this.image
                + "<br></font></p></body></html>";
        return html;
    }

    /**
     * Returns "-" for null; otherwise formats as year-month-day hours:minutes:seconds in the
     * default time zone. A new formatter per call means no SimpleDateFormat instance is shared.
     */
    public static String getCurrentTimeStamp(Date date) {
        String s = null;
        if (date == null)
            s = "-";
        else {
            SimpleDateFormat sdfDate = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            s = sdfDate.format(date);
        }

        return s;
    }


    @Override
    public String toString() {
        return   "DataCategory to STring: "+this.name + "(" + this.description + ")" + ", pageId:"
                + this.categoryId + ", isFav: " + this.favorite + ", link:" + this.link
                + ", name:" + this.name + ", postsCreate:"

                + (posts == null ? "null" : posts.size()) +

                ", lastRefreshed:" + this.lastRefreshDate + ", visits:"
                + this.visits + ", count:" + this.count + ", favorite:"
                + this.favorite + ", aboMode:" + this.aboMode + ", image:" + this.image;
    }

    /**
     * Exchange sort that puts the newest date first. For each slot i it scans from the end down to
     * i + 1 and swaps whenever slot i is older. For example, dates 1, 3, 2 become 2, 3, 1 and then
     * 3, 2, 1 in the first pass. It works on a copy, runs in quadratic time, and throws on a post
     * with a null date.
     */
    public static Collection<DataPost> sort(Collection<DataPost> collection) {
        ArrayList<DataPost> arraylist = new ArrayList<DataPost>(collection);
        for (int i = 0; i < arraylist.size(); i++)
            for (int a = arraylist.size() - 1; a > i; a--) {
                if (arraylist.get(i).getDate()
                        .before(arraylist.get(a).getDate())) {
                    DataPost tmp = arraylist.get(i);
                    arraylist.set(i, arraylist.get(a));
                    arraylist.set(a, tmp);

                }
            }
        return arraylist;
    }

    public void addComment(String so) {
        try {
            JSONObject obj = new JSONObject(so);
            addComment(obj);
        } catch (Exception e) {
            Logger.e(e, "");
        }
    }

    /**
     * The DataComment is built before the duplicate check, but it is stored only when the store
     * has no comment with this id. In that case the comment is saved first, then the category.
     * JSON without an id throws here and is logged, and nothing is added.
     */
    public void addComment(JSONObject obj) {
        Logger.d("add Comment to Page: " + obj.toString());
        try {
            DataComment dataComment = new DataComment(obj);
            Logger.d("dataComment: " + dataComment);
            if(!sync.containsComment(obj.getLong("id")))
            {
                comments.add(dataComment);
                sync.save(dataComment);
                sync.save(this);
            }
        } catch (Exception e) {
            Logger.e(e, "");
        }
    }

    public Collection<DataComment> getComments(boolean refresh) {
        // Delegates to the store with this category's id and the in-memory comments.
        return sync.getComments(categoryId, comments);
    }

    /**
     * For each id not found among the in-memory comments, a download starts through HtmlConnection
     * only when refresh is true. With refresh false, the method only logs. The lookup compares ids
     * one by one, so it costs ids times comments.
     */
    public void updatedComments(ArrayList<Long> commentids, boolean refresh) {
        Logger.d("updated Comments: " + commentids + ", offlineComments:"
                + comments + ", refresh:" + refresh);
        for (long id : commentids) {
            boolean contain = false;
            for (DataComment comment : comments) {
                if (comment.getId() == id) {
                    contain = true;
                    break;
                }
            }
            if (contain) Logger.d("allready exist " + id);
            else if (refresh) {
                Logger.d("add New Comment: " + id);
                HtmlConnection.updateNewComment(this, id);
            }
        }
    }
}
