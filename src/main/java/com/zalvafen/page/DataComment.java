/*
 * Holds one comment read from server JSON and stored through ORMLite, with optional links to the
 * page, post or category it belongs to. The JSON constructor fills the fields. addChildsToList
 * flattens a reply tree depth first and records each comment's nesting level, and getView builds
 * nested Android views for a comment and its replies. Both walks match a comment's parent against
 * another comment's id, and a parent of 0 is never matched as a reply. level, number, showPage and
 * authorMail have no DatabaseField, so they exist only in memory.
 */
package com.zalvafen.page;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalvafen.dino.R;
import com.orhanobut.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Datenobject for the Synchronization
 * 
 * 
 * 
 */

@DatabaseTable(tableName = "commentsCreate")
public class DataComment  {
    @DatabaseField(id = true)
    private long id;
    @DatabaseField
    private long post;
    @DatabaseField
    private String status;
    @DatabaseField
    private long parent;
    @DatabaseField
    private String authorAvatar;
    @DatabaseField
    private String authorUrl;
    private String authorMail;
    @DatabaseField(foreign = true)
    protected DataSyncStatus dataSyncStatus;
    @DatabaseField(foreign = true)
    protected DataPage dataPage;
    @DatabaseField(foreign = true)
    protected DataPost dataPost;
    @DatabaseField(foreign = true)
    protected DataCategory dataCategory;
    @DatabaseField
    private Date date;
    @DatabaseField
    private String content;
    @DatabaseField
    private String author;

    /**
     * -1 until addChildsToList places the comment.
     */
    private int level = -1;
    private int number = -1;
    private boolean showPage;

    public DataComment() {
    }

    /**
     * Parses date_gmt with the given pattern as GMT, then reads the remaining keys. The first
     * missing key ends parsing with a printed stack trace and no thrown exception. id is set last,
     * so any failure leaves id at 0.
     */
    public DataComment(JSONObject obj) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            setDate(sdf.parse(obj.getString("date_gmt")));
            setAuthor(obj.getString("author_name"));
            setContent(obj.getJSONObject("content").getString("rendered"));
            setAuthorUrl(obj.getString("author_url"));
            setParent(obj.getLong("parent"));
            setStatus(obj.getString("status"));
            setPost(obj.getLong("post"));
            setId(obj.getLong("id"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void showPage(boolean showPage) {
        this.showPage = showPage;
    }

    public boolean showPage() {
        return showPage;
    }

    public void setDataSyncStatus(DataSyncStatus ds) {
        this.dataSyncStatus = ds;
    }

    public int getLevel() {
        return level;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPost() {
        return post;
    }

    public void setPost(long post) {
        this.post = post;
    }

    public long getParent() {
        return parent;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAuthorAvatar() {
        return authorAvatar;
    }

    public void setAuthorAvatar(String authorAvatar) {
        this.authorAvatar = authorAvatar;
    }

    public String getAuthorUrl() {
        return authorUrl;
    }

    public void setAuthorUrl(String authorUrl) {
        this.authorUrl = authorUrl;
    }

    public String getAuthorMail() {
        return authorMail;
    }

    public void setAuthorMail(String authorMail) {
        this.authorMail = authorMail;
    }

    public DataPage getDataPage() {
        return dataPage;
    }

    public DataPost getDataPost() {
        return dataPost;
    }

    public void setDataPage(DataPage dataPage) {
        this.dataPage = dataPage;
    }

    public void setDataPost(DataPost dataPost) {
        this.dataPost = dataPost;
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

    @Override
    public String toString() {
        // Content longer than 50 characters is cut to its first 49.
        return "id:" + id + ", post:" + post + ", Date:" + date + ", author:"
                + author + ", Content:"
                + (content.length() > 50 ? content.substring(0, 49) : content);
    }

    /**
     * Sets this comment's level. Then, for every comment whose parent is parentid, it hides the
     * page, appends the comment and recurses with level + 1. This gives a depth-first list in the
     * iteration order of allComments. For example, called on A with level 0 and A's id: A gets
     * level 0, reply B is added with level 1, and B's reply C follows with level 2.
     */
    public ArrayList<DataComment> addChildsToList(
            Collection<DataComment> allComments, ArrayList<DataComment> dc,
            int level, long parentid) {
        this.level = level;
        for (DataComment comment : allComments) {
            if (parentid == comment.getParent() && comment.getParent() != 0) {
                comment.showPage(false);
                dc.add(comment);
                dc = comment.addChildsToList(allComments, dc, level + 1,
                        comment.getId());
            }
        }

        return dc;
    }

    /**
     * Sorts newest first and gives this comment a left margin of (level + 1) * 40 pixels, for
     * example 40 for level 0. It then recurses into each comment whose parent is this id, passing
     * the sorted list so replies appear newest first.
     */
    public View getView(Activity act,int level,Collection<DataComment> comments) {


        Collection<DataComment> commentsNew=sort(comments);
        Logger.d("level: " +level+", commentsCreate"+commentsNew.size()+ " id: " + this.id);
        int indentedLevel=level+1;
        LinearLayout ll = new LinearLayout(act);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(indentedLevel * 40, 0, 0, 0);
        ll.setLayoutParams(layoutParams);

        ll.setOrientation(LinearLayout.VERTICAL);

        long d1 =Page.getCurrentDateGmt().getTime()/(1000*60);
        long d2 = this.date.getTime()/(1000*60);
        // Age in whole minutes. For example, a comment from 5 hours ago gives 300 and is new; one
        // from 25 hours ago gives 1500 and is not.
        long result= d1-d2;
        Logger.d("diffrence Time = " + result);
        boolean isNew=false;

        // comments younger than 20 hours are highlighted
        if (result<20*60) isNew=true;

        WebView wv = new WebView(act);
        ViewGroup.LayoutParams wvlayoutParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wv.setLayoutParams(wvlayoutParams);
        // Only the author is HTML-escaped. Content goes in as received, and the date uses
        // Date.toString.
        String authorHtml = this.author == null ? "null" : TextUtils.htmlEncode(this.author);
        String data = "<b>"+authorHtml+"</b><span style=\"float:right;\">"+(isNew?"<b>NEW</b>  ":"")+ this.date+"</span><br><i>" + this.content + "</i>";
        wv.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
        if(isNew)
        {
            wv.setBackgroundColor(Color.rgb(200, 255, 200));
        }
        ll.addView(wv);
        Button reply=new Button(act);
        reply.setBackgroundResource(R.drawable.mybuttonstyle);
        reply.setText("reply");

        ll.addView(reply);

        int count=0;
        for(DataComment dc:commentsNew) {
            count++;
            Logger.d("dc.getParentId: " + dc.getParent() + ", " + this.id + "," + dc.id + " level: " +indentedLevel+","+ this.parent+","+count);
            if ( dc.getParent()==this.id )
            {
                Logger.d("add View " + dc);
                // Passing this level's layoutParams replaces the child's own params. Each nested
                // layout therefore gets this level's margin, inside a parent that is already
                // indented.
                ll.addView(dc.getView(act,  indentedLevel,commentsNew), layoutParams);
            }

        }
        return ll;
    }

    public String toFormatString() {
        // A two-character backslash-n sequence, not a line break.
        String offset = "\\n";
        String content = "";

        content += "author:" + author + offset;







        return content;
    }

    /**
     * Same newest-first exchange sort as DataCategory.sort. It works on a copy and throws on a
     * null date.
     */
    public static Collection<DataComment> sort(Collection<DataComment> collection) {
        ArrayList<DataComment> arraylist = new ArrayList<DataComment>(collection);
        for (int i = 0; i < arraylist.size(); i++)
            for (int a = arraylist.size() - 1; a > i; a--) {
                if (arraylist.get(i).getDate()
                        .before(arraylist.get(a).getDate())) {
                    DataComment tmp = arraylist.get(i);
                    arraylist.set(i, arraylist.get(a));
                    arraylist.set(a, tmp);

                }
            }
        return arraylist;
    }
}
