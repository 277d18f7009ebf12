/*
 * Records one synchronization run as an ORMLite row, with a title, a change count, a sync text and
 * a creation time from Page.getCurrentDateGmt, plus foreign collections of the posts, pages,
 * categories and comments created or updated in that run. The add methods set the child's
 * back-reference to this status and then add the child to the matching collection, without saving
 * anything. The static getAllCards turns the stored runs into a capped list of ItemCard views: one
 * card per run, followed by cards for the posts, pages, commented items and categories that the
 * run touched.
 */
package com.zalvafen.page;

import android.view.View;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalvafen.main.MainActivity;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Item zum Speichern des Synchronisations Status
 * 
 */
@DatabaseTable(tableName="syncstatus")
public class DataSyncStatus{

	@DatabaseField(generatedId = true)
	private long id;
	@DatabaseField 
	private String title;
	/**
	 * Number of changes in the run; getAllCards skips runs with 0 and lists their details only
	 * when it is at most 10.
	 */
	@DatabaseField 
	private long changesCount;
	@DatabaseField
	private boolean update;
	@DatabaseField
	private Date syncDate;
	@DatabaseField
	private String syncTxt;

	@ForeignCollectionField
	Collection<DataComment> commentsCreate = new ArrayList<DataComment>();
	
	@ForeignCollectionField
	Collection<DataCategory> categoriesCreate = new ArrayList<DataCategory>();
	@ForeignCollectionField
	Collection<DataCategory> categoriesUpdate = new ArrayList<DataCategory>();

	@ForeignCollectionField
	Collection<DataPage> pagesCreate = new ArrayList<DataPage>();
	@ForeignCollectionField
	Collection<DataPage> pagesUpdate = new ArrayList<DataPage>();
	
	@ForeignCollectionField
	Collection<DataPost> postsCreate = new ArrayList<DataPost>();
	@ForeignCollectionField
	Collection<DataPost> postsUpdate = new ArrayList<DataPost>();

	
	
	
	public String getTitle(){
		return title;
	}
	public long getId(){
		return id;
	}
	public void setTitle(String title){
		this.title = title;
	}
	public boolean getUpdate(){
		return update;
	}
	public void setUpdate(boolean update){
		this.update = update;
	}
	public String getSyncTxt() {
		return syncTxt;
	}
	public void setSyncTxt(String syncTxt) {
		this.syncTxt = syncTxt;
	}

	public Date getSyncDate() {
		return syncDate;
	}

	public long getChangesCount() {
		return changesCount;
	}

	public void setChangesCount(long changesCount) {
		this.changesCount = changesCount;
	}


	/**
	 * Stamps the run with the current GMT time; the ORM also uses this constructor when loading
	 * rows, and then replaces syncDate with the stored value.
	 */
	public DataSyncStatus(){
		syncDate = Page.getCurrentDateGmt();
	}

	
	public Collection<DataPost> getPostsCreate(){
		return postsCreate;
	}
	public void addPostCreate(DataPost dp) {
		dp.setDataSyncStatusCreate(this);
		postsCreate.add(dp);
	}
	
	public Collection<DataPost> getPostsUpdate(){
		return postsUpdate;
	}
	public void addPostUpdate(DataPost dp) {
		dp.setDataSyncStatusUpdate(this);
		postsUpdate.add(dp);
	}
	

	public Collection<DataPage> getPagesCreate(){
		return pagesCreate;
	}
	public void addPageCreate(DataPage dp) {
		dp.setDataSyncStatusCreate(this);
		pagesCreate.add(dp);
	}
	public Collection<DataPage> getPagesUpdate(){
		return pagesUpdate;
	}
	public void addPageUpdate(DataPage dp) {
		dp.setDataSyncStatusUpdate(this);
		pagesUpdate.add(dp);
	}
	
	public Collection<DataCategory> getCategoriesCreate(){
		return categoriesCreate;
	}
	/**
	 * Created and updated categories both set the same back-reference through setDataSyncStatus.
	 */
	public void addCategoryCreate(DataCategory dc) {
		dc.setDataSyncStatus(this);
		categoriesCreate.add(dc);
	}
	public Collection<DataCategory> getCategoriesUpdate(){
		return categoriesUpdate;
	}
	public void addCategoryUpdate(DataCategory dc) {
		dc.setDataSyncStatus(this);
		categoriesUpdate.add(dc);
	}
	
	
	public Collection<DataComment> getCommentsCreate(){
		return commentsCreate;
	}
	public void addComment(DataComment dc) {
		dc.setDataSyncStatus(this);
		commentsCreate.add(dc);
	}
	
	// Anzahl der bisher hinzugefügten Karten, begrenzt durch add()
	private static int count = 0;
	/**
	 * Resets the shared counter first, so each call can add up to 26 cards whatever earlier calls
	 * added. Runs are visited in the reverse of Page.sync's order, and a rejected add ends the
	 * whole walk, so later runs get no cards once the cap is reached.
	 */
	public static List<View> getAllCards(List<View> cards){
		count=0;
		List<DataSyncStatus> dataSyncStatus = Page.sync.getAllSyncStatus();
		Collections.reverse(dataSyncStatus);
		long start = System.currentTimeMillis();
		for(DataSyncStatus ds:dataSyncStatus){
			// A run with no changes gets no card at all; a run with more than 10 changes gets only
			// its own card.
			if (ds.changesCount != 0) {
				boolean succ = add(cards, new ItemCard(MainActivity.act, ds));
				if (ds.changesCount <= 10) {
					for (DataPost dp : ds.getPostsCreate()) {
						if(dp.dataSyncStatusCreate == null)
							continue;
						// Counts the comments of this run that belong to the post, e.g. two of
						// three run comments on post 5 give its card the number 2.
						int newComments = 0;
						for (DataComment comment : ds.getCommentsCreate()) {
							// A comment belongs to a post or to a page: the other one is null.
							if (comment.getDataPost() != null && comment.getDataPost().getId() == dp.getId()) {
								newComments++;
							}
						}
						ItemCard card = new ItemCard(MainActivity.act, dp,
								newComments, !dp.getUpdate());
						succ = add(cards, card);
						if (!succ)
							break;
					}
					if (!succ)
						break;
					// Collects the posts that got comments in this run without being created in
					// it, one entry per post id, with newComments counting the comments; e.g.
					// comments on posts 7, 7 and 9 give post 7 a count of 2 and post 9 a count of
					// 1.
					ArrayList<DataPost> postWithNewComments = new ArrayList<DataPost>();
					for (DataComment comment : ds.getCommentsCreate()) {
						DataPost dp = DataPost.getDataPost(comment.getPost());
						if (dp != null) {
							boolean contain = false;
							for(Iterator<DataPost> itr=postWithNewComments.iterator();itr.hasNext(); ) {
								DataPost dpost = itr.next();
								if(dp.getId() == dpost.getId()){
									contain = true;
									dpost.newComments++;
								}
							}
							for (DataPost created : ds.getPostsCreate()) {
								if (dp.getId() == created.getId()) contain = true;
							}
							if (!contain) {
								dp.newComments++;
								postWithNewComments.add(dp);
							}
						}
					}

					for (DataPost dp : postWithNewComments) {
						succ = add(cards, new ItemCard(MainActivity.act, dp, dp.newComments));
						if(!succ)
							break;
					}
					if (succ) {
						for (DataPage dp : ds.getPagesCreate()) {
							if(dp.dataSyncStatusCreate == null)
								continue;
							int newComments = 0;
							for (DataComment comment : ds.getCommentsCreate()) {
								if (comment.getDataPage() != null && comment.getDataPage().getPageId() == dp.getPageId()) {
									newComments++;
								}
							}
							
							ItemCard card = new ItemCard(MainActivity.act, dp, newComments, !dp.getUpdate());
							succ = add(cards, card);
							if (!succ)
								break;
						}
						ArrayList<DataPage> pagesWithNewComments = new ArrayList<DataPage>();
						if (succ) {
							for (DataComment comment : ds.getCommentsCreate()) {
								// The comment's post id is looked up as a page; pages created or
								// updated in this run, and pages already collected, are not added
								// again, and the collected ones only get their count raised.
								DataPage dp = Page.getDataPageByDatabase((int) comment
										.getPost());
								if (dp != null) {
									boolean contain = false;
									for(Iterator<DataPage> itr=ds.getPagesCreate().iterator();itr.hasNext(); ) {
										DataPage dpage = itr.next();
										if(dp.getPageId() == dpage.getPageId()){
											contain = true;
										}
									}
									for(Iterator<DataPage> itr=ds.getPagesUpdate().iterator();itr.hasNext(); ) {
										DataPage dpage = itr.next();
										if(dp.getPageId() == dpage.getPageId()){
											contain = true;
										}
									}
									for(Iterator<DataPage> itr=pagesWithNewComments.iterator();itr.hasNext(); ) {
										DataPage dpage = itr.next();
										if(dp.getPageId() == dpage.getPageId()){
											contain = true;
											dpage.newComments++;
										}
									}
									if (!contain) {
										dp.newComments++;
										pagesWithNewComments.add(dp);
									}
								}
							}
							for (DataPage dp : pagesWithNewComments) {
								if(!succ)break;
								succ = add(cards, new ItemCard(MainActivity.act,
										dp, dp.newComments));
							}
							// Created categories come last and share the same card cap.
							for (DataCategory dc : ds.getCategoriesCreate()) {
								if (!succ)
									break;
								succ = add(cards, new ItemCard(MainActivity.act,
										dc, true));
							}
							if (!succ)
								break;
						} else
							break;
					} else {
						break;
					}
				}
			}
		}
		Logger.d("getSyncItemCards : " + cards.size() + " time: " + (System.currentTimeMillis() - start) + "ms");
		return cards;
	}
	
	/**
	 * The post-increment compares the count from before this call, so adds succeed while it is 0
	 * to 25: the 26th card is accepted and the 27th rejected. Rejected calls still raise the
	 * counter.
	 */
	private static boolean add(List<View> cards,ItemCard itemCard){
		if(count++ > 25)return false;
		cards.add(itemCard);
		return true;
	}
	
	@Override
	public String toString() {
		return "#Data Sync#\n" +
		"title: " + title + "\n" + 
		"changesCount: " + changesCount + "\n" + 
		"update: " + update + "\n" + 
		"syncDate: " + syncDate + "\n" +
		"syncTxt: " + syncTxt + "\n";
	}
		
	
	
}
