/*
 * Wraps the ORMLite DAOs of a shared DatabaseHelper to read and write pages, categories, posts,
 * comments and sync statuses. When a page is not found locally, it builds one from JSON taken from
 * the app's assets or fetched over the network. The constructor gets the helper through
 * OpenHelperManager and registers the instance with Page and DataCategory, so destroy must be
 * called when the instance is no longer needed, to release the helper. Every database call sits in
 * a try block that catches Exception and returns a default instead: null, false, an empty list or
 * a partly built string. Page lookup runs from getOrCreateDataPage through getDataPageByDatabase
 * to createDataPage, and none of these methods calls save on a page they create.
 */
package com.zalvafen.page;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.zalvafen.json.CacheManager;
import com.zalvafen.json.HtmlConnection;
import com.orhanobut.logger.Logger;

import hugo.weaving.DebugLog;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DataSynchronization {

	private DatabaseHelper databaseHelper = null;

	/**
	 * The helper must be set before Page and DataCategory receive this instance, because they may
	 * call back into it.
	 */
	public DataSynchronization(Context ctx) {
		Logger.d("init DataSynchronization : " + ctx);
		this.databaseHelper = initDBHelper(ctx);
		Page.setSync(this);
		DataCategory.setSync(this);
	}

	public String databaseToString() {
		String s = "";
		// Collections.EMPTY_LIST is immutable, so a caller that adds to a default result gets
		// UnsupportedOperationException.
		List<DataComment> comments = Collections.EMPTY_LIST;
		List<DataPage> pages = Collections.EMPTY_LIST;
		List<DataCategory> all = Collections.EMPTY_LIST;
		List<DataPost> allPosts = Collections.EMPTY_LIST;
		List<DataSyncStatus> allSync = Collections.EMPTY_LIST;
		// If any query throws, the string built so far is still returned, so output can stop
		// partway through the sections.
		try {
			// get our dao
			Dao<DataComment, Integer> commentDao = databaseHelper.getCommentDao();
			Dao<DataPage, Integer> pageDao = databaseHelper.getPageDao();
			Dao<DataCategory, Integer> categoryDao = databaseHelper
					.getCategoryDao();
			
			Dao<DataPost, Integer> postDao = databaseHelper
					.getPostsDao();
			// query for all of the data objects in the database
			comments = commentDao.queryForAll();
			pages = pageDao.queryForAll();
			s += "### All Pages ###\n";
			for (DataPage p : pages) {
				s += p.toString() + "\n";
			}
			all = categoryDao.queryForAll();
			s += "### All Categories ###\n";
			for (DataCategory cat : all) {
				s += cat.toString() + "\n";
			}
			allPosts = postDao.queryForAll();
			s += "### All Posts ###\n";
			for (DataPost p : allPosts) {
				s += p.toString() + "\n";
			}
			allSync = databaseHelper.getDataSyncDao().queryForAll();
			s += "### All SyncStaus ###\n";
			for (DataSyncStatus p : allSync) {
				s += p.toString() + "\n";
			}
			Logger.d("###ALLDATA###\n" + s);

		} catch (Exception e) {
			Logger.d("### Sync Exc ### " + e.getMessage());
			Logger.e(e, "");

		}
		return s;
	}

	public List<DataSyncStatus> getAllSyncStatus() {
		List<DataSyncStatus> allSync = Collections.EMPTY_LIST;
		try {
			allSync = databaseHelper.getDataSyncDao().queryForAll();
		} catch (Exception e) {
			Logger.e(e, "");
		}
		return allSync;
	}

	/**
	 * Returns the stored comments whose post column equals ppcId, followed by the given extra
	 * comments, which are not saved. If the query fails, the extras are not added and the
	 * immutable empty list is returned.
	 */
	public List<DataComment> getComments(long ppcId, Collection<DataComment> comments) {
		List<DataComment> lPPC = Collections.EMPTY_LIST;
		try {
			Dao<DataComment, Integer> commentDao = databaseHelper.getCommentDao();

			HashMap<String, Object> namedMap = new HashMap<String, Object>();
			namedMap.put("post", ppcId);
			lPPC = commentDao.queryForFieldValues(namedMap);
			if(comments!=null && !comments.isEmpty()){
				for(DataComment com:comments){
					lPPC.add(com);
				}
			}
			
			
		} catch (Exception ex) {
			Logger.e(ex, "");
		}
		return lPPC;
	}

	/**
	 * Filters on the categoryId column rather than the primary id. Returns the first match, and
	 * returns null both for no match and for any exception, because the catch block is empty.
	 */
	public DataCategory getCategoryById(long id) {
		DataCategory ret = null;
		try {
			Dao<DataCategory, Integer> categoryDao = databaseHelper
					.getCategoryDao();

			QueryBuilder<DataCategory, Integer> qb = categoryDao.queryBuilder();
			// where the id matches
			Where<DataCategory, Integer> where = qb.where();
			where.eq("categoryId", id);
			PreparedQuery<DataCategory> pQ = qb.prepare();
			List<DataCategory> ppcS = categoryDao.query(pQ);
			ret = ppcS.isEmpty() ? null : ppcS.get(0);
		} catch (Exception e) {

		}
		return ret;
	}
	/**
	 * Same pattern as getCategoryById, but matches the id column of the posts table.
	 */
	public DataPost getPostById(long id) {
		DataPost ret = null;
		try {
			Dao<DataPost, Integer> postDao = databaseHelper
					.getPostsDao();

			QueryBuilder<DataPost, Integer> qb = postDao.queryBuilder();
			// where the id matches
			Where<DataPost, Integer> where = qb.where();
			where.eq("id", id);
			PreparedQuery<DataPost> pQ = qb.prepare();
			List<DataPost> ppcS = postDao.query(pQ);
			ret = ppcS.isEmpty() ? null : ppcS.get(0);
		} catch (Exception e) {

		}
		return ret;
	}

	public List<DataCategory> getAllFavCategories() {
		List<DataCategory> cats = Collections.EMPTY_LIST;
		try {
			Dao<DataCategory, Integer> categoryDao = databaseHelper
					.getCategoryDao();
			List<DataCategory> all = categoryDao.queryForAll();
			Logger.d("alltests: " + all.get(0).toString());
			
			cats = databaseHelper.getCategoryDao()
					.queryForEq("favorite", true);
			Logger.d("cats: " + cats.size());
		} catch (Exception e) {
			Logger.e(e, "");
		}
		return cats;
	}

	/**
	 * Only rows whose favorite column is true are returned.
	 */
	public List<DataPage> getAllFavPages() {
		List<DataPage> pages = Collections.EMPTY_LIST;
		try {
			pages = databaseHelper.getPageDao().queryForEq("favorite", true);
		} catch (Exception e) {
			Logger.e(e, "");
		}
		return pages;
	}

	public List<DataPage> getAllPages() {
		List<DataPage> pages = Collections.EMPTY_LIST;
		try {
			pages = databaseHelper.getPageDao().queryForAll();
		} catch (Exception e) {
			Logger.e(e, "");
		}
		return pages;
	}

	/**
	 * Returns at most 100 posts, newest first by the date column, so older posts are never
	 * included.
	 */
	public List<DataPost> getAllPosts() {
		List<DataPost> posts = Collections.EMPTY_LIST;
		try {
			Dao<DataPost, Integer> postDao = databaseHelper
					.getPostsDao();
			QueryBuilder<DataPost, Integer> queryBuilder = postDao
					.queryBuilder();
			queryBuilder.limit(100);
			queryBuilder.orderBy("date", false);
			PreparedQuery<DataPost> preparedQuery = queryBuilder.prepare();
			posts = postDao.query(preparedQuery);
		} catch (Exception e) {
			Logger.e(e, "");
		}
		return posts;

	}

	public List<DataPost> getAllFavPost() {
		List<DataPost> posts = Collections.EMPTY_LIST;
		try {

			Dao<DataPost, Integer> postDao = databaseHelper
					.getPostsDao();
			posts = postDao.queryForEq("favorite", true);
		} catch (Exception e) {
			Logger.e(e, "");
		}
		return posts;
	}

	public List<DataComment> getAllComments() {
		List<DataComment> comments = Collections.EMPTY_LIST;
		try {
			// get our dao
			Dao<DataComment, Integer> commentDao = databaseHelper.getCommentDao();
			// query for all of the data objects in the database
			comments = commentDao.queryForAll();

		} catch (Exception e) {
			Logger.e(e, "");

		}
		return comments;
	}

	public DataPage getDataPageByDatabase(String urlOrId) {
		return getDataPageByDatabase(urlOrId, true);
	}

	/**
	 * Looks up a page by numeric id or by URL suffix, and can build it from remote or asset JSON
	 * when nothing is stored. The created page is returned but not stored.
	 */
	@DebugLog
	public DataPage getDataPageByDatabase(String urlOrId, boolean createIfnull) {
		DataPage ret = null;
		try {
			List<DataPage> pages = Collections.EMPTY_LIST;
			// "-1" is the marker for no page, so it returns null before any query or creation.
			if (urlOrId == null || urlOrId.equalsIgnoreCase("-1")
					|| urlOrId.isEmpty()) {
				return null;
			}
			// Only plain digits count as an id here: "-5" and "" are not digits only, and "-5" is
			// searched as a link instead.
			if (TextUtils.isDigitsOnly(urlOrId)) {
				// this is an ID from the static xml configuration
				Dao<DataPage, Integer> pageDao = databaseHelper.getPageDao();

				QueryBuilder<DataPage, Integer> qb = pageDao.queryBuilder();
				// where the id matches
				Where<DataPage, Integer> where = qb.where();
				where.eq("pageId", urlOrId);
				PreparedQuery<DataPage> pQ = qb.prepare();
				pages = pageDao.query(pQ);

			} else {
				Dao<DataPage, Integer> pageDao = databaseHelper.getPageDao();
				QueryBuilder<DataPage, Integer> qb = pageDao.queryBuilder();
				// where the link ends with the given url
				Where<DataPage, Integer> where = qb.where();
				where.like("link", "%" + urlOrId);
				PreparedQuery<DataPage> pQ = qb.prepare();
				pages = pageDao.query(pQ);

			}
			if (createIfnull) {
				if (pages.isEmpty()) {
					// Passing -1 lets createDataPage take the id from urlOrId when it parses as a
					// number, or fetch urlOrId as a URL otherwise.
					DataPage newDP = createDataPage(-1, urlOrId);
					if (newDP != null) {
						pages.add(newDP);
					}
					Logger.i("data Pages create new DP!: " + newDP
							+ " link:" + urlOrId + " id" + android.R.attr.id);
				}
			}
			ret = pages.isEmpty() ? null : pages.get(0);

		} catch (Exception e) {
			Logger.e(e, "data Pages is empty return null! with exception");
			ret = null;
		}
		return ret;
	}

	/**
	 * Never creates a page, so it returns null when the id is not stored.
	 */
	public DataPage getDataPageByDatabase(int pageId) {
		return getDataPageByDatabase(String.valueOf(pageId), false);
	}

	/**
	 * Unlike the overload above, this one builds the page from JSON when the id is not stored.
	 */
	public DataPage getDataPage(int pageId) {
		return getDataPageByDatabase(String.valueOf(pageId), true);
	}

	public DataComment getDataComment(int commentId) {
		DataComment dpc = null;
		try {
			// get our dao
			Dao<DataComment, Integer> pcpDao = databaseHelper.getCommentDao();

			QueryBuilder<DataComment, Integer> qb = pcpDao.queryBuilder();
			// where the id matches
			Where<DataComment, Integer> where = qb.where();
			where.eq("id", commentId);
			PreparedQuery<DataComment> pQ = qb.prepare();
			List<DataComment> pcpS = pcpDao.query(pQ);
			if (!pcpS.isEmpty()) {
				dpc = pcpS.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dpc;
	}

	public DataPage getOrCreateDataPage(Page princ) {
		return getOrCreateDataPage(princ.getId(), princ.getUrl());
	}

	/**
	 * Tries the id first, then the URL, and builds a fresh page when neither gives one with
	 * content.
	 */
	@DebugLog
	public DataPage getOrCreateDataPage(int id, String url) {
		// This overload creates a page if none is stored. An id of -1 becomes "-1", which always
		// yields null, so the URL lookup decides in that case.
		DataPage retval = getDataPageByDatabase(String.valueOf(id));
		if (retval == null && url != null) {
			retval = getDataPageByDatabase(url);
		}
		Logger.d("getOrCreateDataPage id:" + id + ",url:" + url + " dataPage:"
				+ retval);
		// A stored page with null or empty content is replaced by a freshly built one, so a page
		// whose content is missing is refetched on each call.
		if (retval == null || retval.getContent() == null
				|| retval.getContent().isEmpty()) {
			retval = createDataPage(id, url);
		}
		return retval;
	}

	@DebugLog
	private DataPage createDataPage(int id, String url) {
		String urlStr = url;
		String content = null;
		try {
			// A numeric url overrides the id argument. For example, createDataPage(-1, "17")
			// continues with id 17. A non-numeric or null url throws, the exception is ignored,
			// and id keeps its argument value.
			id = Integer.valueOf(url);
		} catch (Exception e) {

		}
		if (HtmlConnection.isFileInAssets(id)) {
			content = HtmlConnection.getJsonFromId(id);
		} else {

			// For any id other than -1 the url is replaced by the endpoint. Example: id 42 gives
			// the prefix followed by "/wp-json/wp/v2/pages/42". With -1 the url is fetched
			// as given.
			if (id != -1) {
				urlStr = CacheManager.getUrlPrefix()
						+ "/wp-json/wp/v2/pages/" + id;
			}

			content = HtmlConnection.getHtmlString(urlStr);
		}
		// Null content or content that is not valid JSON makes the parse throw, so the method
		// returns null.
		DataPage retval = null;
		try {
			Logger.d("urL: " + url + " id: " + id + " result:" + content);
			JSONObject json = new JSONObject(content);
			retval = Page.createDataPageByJson(json, id);
		} catch (Exception e) {

		}
		return retval;
	}
	

	/**
	 * Matches on the id column, not the categoryId column that getCategoryById filters on.
	 */
	public boolean containsCategory(long catId) {
		boolean contains = false;
		try {
			Dao<DataCategory, Integer> ppcDAO = databaseHelper
					.getCategoryDao();
			
			List<DataCategory> pcpS = ppcDAO.queryForEq("id", catId);
			contains = !pcpS.isEmpty();
		} catch (Exception e) {

		}
		return contains;
	}

	public boolean containsComment(long id) {
		boolean contains = false;
		try {
			Dao<DataComment, Integer> ppcDAO = databaseHelper.getCommentDao();
			List<DataComment> pcpS = ppcDAO.queryForEq("id", id);
			contains = !pcpS.isEmpty();
		} catch (Exception e) {

		}
		return contains;
	}

	/**
	 * createOrUpdate inserts the row if no row has its id, and updates it otherwise. The method
	 * returns true only when that call does not throw.
	 */
	public boolean save(DataCategory cat) {
		boolean retVal = false;
		try {
			Dao<DataCategory, Integer> ppcDAO = databaseHelper
					.getCategoryDao();

			Dao.CreateOrUpdateStatus s = ppcDAO.createOrUpdate(cat);
			Logger.d("save Status Category; lines:" + s.getNumLinesChanged()
					+ ", Create:" + s.isCreated() + ", Update:"
					+ s.isUpdated());

			retVal = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	public boolean save(DataPage page) {
		boolean retVal = false;
		try {
			Dao<DataPage, Integer> ppcDAO = databaseHelper.getPageDao();

			Dao.CreateOrUpdateStatus s = ppcDAO.createOrUpdate(page);
			Logger.d("save Status; lines:" + s.getNumLinesChanged()
					+ ", Create:" + s.isCreated() + ", Update:"
					+ s.isUpdated());

			retVal = true;
		} catch (Exception e) {
			Logger.e(e, "");

		}
		return retVal;
	}

	public boolean save(DataPost post) {
		boolean retVal = false;
		try {
			Dao<DataPost, Integer> ppcDAO = databaseHelper
					.getPostsDao();

			Dao.CreateOrUpdateStatus s = ppcDAO.createOrUpdate(post);
			Logger.d("save Status; lines:" + s.getNumLinesChanged()
					+ ", Create:" + s.isCreated() + ", Update:"
					+ s.isUpdated());

			retVal = true;
		} catch (Exception e) {
			Logger.e(e, "");

		}
		return retVal;
	}

	/**
	 * Same contract as the other save overloads, without logging the change counts.
	 */
	public boolean save(DataComment ppc) {
		boolean retVal = false;
		try {
			Logger.d("save Comment: " + ppc);
			Dao<DataComment, Integer> ppcDAO = databaseHelper.getCommentDao();

			ppcDAO.createOrUpdate(ppc);
			retVal = true;
		} catch (Exception e) {
			Logger.e(e, "");

		}
		return retVal;
	}

	public boolean save(DataSyncStatus dss) {
		boolean retVal = false;
		try {
			Logger.d("save DataSyncStatus: " + dss);
			Dao<DataSyncStatus, Integer> ppcDAO = databaseHelper
					.getDataSyncDao();
			ppcDAO.createOrUpdate(dss);
			retVal = true;
		} catch (Exception e) {
			Logger.e(e, "");

		}
		return retVal;
	}

	/**
	 * In the constructor the field is still null, so this always calls
	 * OpenHelperManager.getHelper, which counts each use of the helper until it is released.
	 */
	private DatabaseHelper initDBHelper(Context ctx) {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(ctx,
					DatabaseHelper.class);
		}
		return databaseHelper;
	}

	/**
	 * Releases the helper once and clears the field, so a second call does nothing. Any later
	 * database call on this instance hits a null helper, throws inside its try block and returns
	 * the default.
	 */
	public void destroy() {
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}

	}

}
