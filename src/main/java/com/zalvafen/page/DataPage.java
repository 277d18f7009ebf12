/*
 * Stores one page row in pagesCreate through ORMLite, keyed by its link string rather than by
 * pageId. It holds page metadata, two optional sync-status references for creation and update, and
 * the comments attached to the page. Comment storage and lookup go through the static Page.sync,
 * which must be set before addComment, getComments or getCommentsCount runs. toFormatString
 * renders the fields as white-text HTML, and toString renders them as one log line.
 */
package com.zalvafen.page;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Datenobject for the Synchronization
 * 
 * 
 * 
 */

@DatabaseTable(tableName = "pagesCreate")
public class DataPage {

    /**************************************************************************
     * Database
     **************************************************************************/

    @DatabaseField(id = true)
    private String link;
    /**
     * Server-side id used for comment lookups; the row key is link.
     */
    @DatabaseField
    private long pageId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String commentStatus;
    @DatabaseField
    private Date modifiedDate;
    @DatabaseField
    private Date lastRefreshDate;
    @DatabaseField
    private long visits;
    /**
     * No database default; new objects start at 0.
     */
    @DatabaseField
    private int changes;
    @DatabaseField
    private int source;
    @DatabaseField
    private String modus;
    @DatabaseField
    private int aboMode;
    @DatabaseField
    private String image;
    @DatabaseField
    private Date createDate;
    @DatabaseField
    private String content;
    /**
     * NOT NULL with a database default of false, so rows without the column read back as not
     * favourite.
     */
    @DatabaseField(canBeNull = false, defaultValue = "false")
    private boolean favorite;
    /**
     * Persisted with the row; new objects start at false.
     */
    @DatabaseField
    private boolean update=false;
    /**
     * Separate links to sync-status rows for the create and update steps; either can be null.
     */
    @DatabaseField(foreign = true)
    protected DataSyncStatus dataSyncStatusCreate;
    @DatabaseField(foreign = true)
    protected DataSyncStatus dataSyncStatusUpdate;

    /**
     * Starts as an empty list so comments can be added before the page is stored.
     */
    @ForeignCollectionField
    Collection<DataComment> comments = new ArrayList<DataComment>();

    /**
     * Only increments in memory; the page must be saved separately to keep the count.
     */
    public void newVisit() {
        this.visits++;
    }
    public boolean getUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public String getModus() {
        return modus;
    }

    public void setModus(String modus) {
        this.modus = modus;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date creatDate) {
        this.createDate = creatDate;
    }

    public String getCommentStatus() {
        return commentStatus;
    }

    public void setCommentStatus(String commentStatus) {
        this.commentStatus = commentStatus;
    }

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public long getVisits() {
        return visits;
    }

    public void setVisits(long visits) {
        this.visits = visits;
    }

    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getAboMode() {
        return aboMode;
    }

    public void setAboMode(int aboMode) {
        this.aboMode = aboMode;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public Date getLastRefreshDate() {
        return lastRefreshDate;
    }

    public void setLastRefreshDate(Date lastRefreshDate) {
        this.lastRefreshDate = lastRefreshDate;
    }

    public int getChanges() {
        return changes;
    }

    public void setChanges(int changes) {
        this.changes = changes;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDataSyncStatusCreate(DataSyncStatus ds) {
        this.dataSyncStatusCreate = ds;
    }

    public void setDataSyncStatusUpdate(DataSyncStatus ds) {
        this.dataSyncStatusUpdate = ds;
    }

    public Collection<DataComment> getComments() {
        return comments;
    }

    public void setComments(Collection<DataComment> collection) {
        this.comments = collection;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Adds the comment only if its id is in neither the in-memory list nor the store. The
     * comment's page link is set before saving so the stored comment row points at this page, and
     * the page is saved afterwards.
     */
    public void addComment(DataComment dc) {
        boolean contain=false;
        for (DataComment dcc: comments)
        {
            if (dcc.getId()==dc.getId()) {
                contain=true;
                break;
            }
        }


        if (!Page.sync.containsComment(dc.getId()) && !contain) {
            comments.add(dc);
            dc.setDataPage(this);
            Page.sync.save(dc);
            Page.sync.save(this);
        }

    }

    /**
     * Values are inserted without escaping. The comment count shows "null" when the collection is
     * null.
     */
    public String toFormatString() {
        String html = "<html>"
                + "<body link=\"#ffffff\" vlink=\"#ffffff\" alink=\"#ffffff\">"
                + "<p><font color=\"white\">"
                + "<b>" + this.name + "</b><br>"

                + "<a href=" + this.link + ">"
                + this.link + "</a><br><br><b>Details</b><br>"
                + " pageId:  " + this.pageId +"("+this.modus+")"
                + "<br> visits:  " + this.visits
                + "<br> changes:  " + this.changes

                + "<br><br><b>Settings</b><br>"
                + " favorite:  " + this.favorite
                + "<br> aboMode:  " + this.aboMode

                + "<br><br><b>Comment Status</b><br>"
                + " commentStatus:  " + this.commentStatus
                + "<br> commentsCount:  " + (this.comments==null?"null":this.comments.size())

                + "<br><br><b>Protocol</b><br>"
                + " createDate:  " + this.getCurrentTimeStamp(this.createDate)
                + "<br> modified:  " + this.getCurrentTimeStamp(this.modifiedDate)
                + "<br> lastRefreshed:  " + this.getCurrentTimeStamp(this.lastRefreshDate)
                + "<br><b>Image</b><br> " + "Image:  " + this.image

                + "<br></font></p></body></html>";
        return html;
    }

    /**
     * Returns "-" for null; otherwise formats as year-month-day hours:minutes:seconds with a fresh
     * formatter per call.
     */
    public static String getCurrentTimeStamp(Date date) {
        String s=null;
        if (date == null) s= "-";
        else {
            SimpleDateFormat sdfDate = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            s = sdfDate.format(date);
        }

        return s;
    }


    @Override
    public String toString() {
        return this.name + "(" + this.modus + "), pageId:" + this.pageId
                + ", isFav: " + this.favorite + ", link:" + this.link
                + ", name:" + this.name + ", modified:" + this.modifiedDate
                + ", lastRefreshed:" + this.lastRefreshDate + ", visits:"
                + this.visits + ", changes:" + this.changes + ", source:"
                + this.source + ", favorite:" + this.favorite + ", aboMode:"
                + this.aboMode + ", visits:" + this.visits
                + ", commentStatus:" + commentStatus
                ;
    }

    public Collection<DataComment> getComments(boolean refresh) {
        // Delegates to the store using pageId, not the link key.
        return Page.sync.getComments(pageId, comments);
    }

    /**
     * Any exception, including an unset Page.sync, gives 0 instead of an error.
     */
    public int getCommentsCount() {
        int i=0;
        try {
            i=Page.sync.getComments(pageId, comments).size();
        }catch (Exception e)
        {

        }
        return i;

    }

    /**
     * Public counter with no DatabaseField, so it is not persisted and starts at 0 for every
     * loaded object.
     */
    public long newComments=0;
}
