package com.zalvafen.page;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * SQLite helper for the app's tables. DAOs are created lazily and kept until close.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	// name of the database file
	private static final String DATABASE_NAME = "storage.db";
	// any time you make changes to your database objects, you may have to
	// increase the database version
	private static final int DATABASE_VERSION = 1;

	// cached DAO objects for the stored tables
	private Dao<DataComment, Integer> commentDao = null;
	private Dao<DataSyncStatus, Integer> dataSyncDao = null;
	private Dao<DataPage, Integer> pageDao = null;
	private Dao<DataCategory, Integer> categoryDao = null;
	private Dao<DataPost, Integer> postsDao = null;

	public DatabaseHelper(Context context) {
		// Passes null for the cursor factory, so SQLite uses its default.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * This is called when the database is first created. Creates the tables
	 * that store the data.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			// The "IfNotExists" form lets onUpgrade reuse this method after dropping tables.
			TableUtils.createTableIfNotExists(connectionSource,
					DataComment.class);
			TableUtils.createTableIfNotExists(connectionSource, DataPage.class);
			TableUtils.createTableIfNotExists(connectionSource,
					DataCategory.class);
			TableUtils.createTableIfNotExists(connectionSource,
					DataSyncStatus.class);
			TableUtils
			.createTableIfNotExists(connectionSource, DataPost.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * This is called when the database version is higher than the stored one.
	 * Drops all tables and recreates them.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// Every upgrade discards all stored rows, whatever oldVersion and newVersion are. Anything
		// that must survive an upgrade cannot live only in these tables.
		try {

			// The true argument ignores errors for tables that do not exist yet.
			TableUtils.dropTable(connectionSource, DataComment.class, true);
			TableUtils.dropTable(connectionSource, DataPage.class, true);
			TableUtils.dropTable(connectionSource, DataCategory.class, true);
			TableUtils.dropTable(connectionSource, DataSyncStatus.class, true);
			TableUtils.dropTable(connectionSource, DataPost.class, true);
			// after we drop the old databases, we create the new ones
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the Database Access Object (DAO) for the DataSyncStatus class. It
	 * will create it or just give the cached value.
	 */
	public Dao<DataSyncStatus, Integer> getDataSyncDao() throws SQLException {
		// Not synchronized. Two threads may each create a DAO, and the later assignment wins.
		if (dataSyncDao == null) {
			dataSyncDao = getDao(DataSyncStatus.class);
		}
		return dataSyncDao;
	}

	public Dao<DataComment, Integer> getCommentDao() throws SQLException {
		if (commentDao == null) {
			commentDao = getDao(DataComment.class);
		}
		return commentDao;
	}

	public Dao<DataPage, Integer> getPageDao() throws SQLException {
		if (pageDao == null) {
			pageDao = getDao(DataPage.class);
		}
		return pageDao;
	}

	public Dao<DataCategory, Integer> getCategoryDao() throws SQLException {
		if (categoryDao == null) {
			categoryDao = getDao(DataCategory.class);
		}
		return categoryDao;
	}
	public Dao<DataPost, Integer> getPostsDao() throws SQLException {
		if (postsDao == null) {
			postsDao = getDao(DataPost.class);
		}
		return postsDao;
	}

	/**
	 * Close the database connections and clear any cached DAOs.
	 */
	@Override
	public void close() {
		// The DAOs are cleared after the connections close, so the getters fetch new ones once the
		// helper is reopened.
		super.close();
		commentDao = null;
		pageDao = null;
		categoryDao = null;
		postsDao = null;
		dataSyncDao = null;
	}
}
