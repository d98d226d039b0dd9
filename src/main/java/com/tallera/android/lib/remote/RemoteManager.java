package com.tallera.android.lib.remote;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.tallera.android.lib.cart.CartDatabaseHelper;

import java.sql.SQLException;

/**
 * The records of the remote file cache, kept in the app database.
 */
public class RemoteManager {

	private static final String TAG = "Tallera RemoteManager";

	private static RemoteManager instance = null;

	public static synchronized RemoteManager getInstance() {
		if (instance == null) {
			instance = new RemoteManager();
		}
		return instance;
	}

	private RemoteManager() {
	}

	/**
	 * The table lives in the cart database, and its DAO is fetched on every call.
	 */
	private Dao<RemoteFile, String> getDao() throws SQLException {
		return CartDatabaseHelper.getInstance().getDao(RemoteFile.class);
	}

	/**
	 * The record of this file, or null when it is not cached.
	 */
	public RemoteFile getRemoteFile(String path) {
		try {
			return getDao().queryForId(path);
		} catch (SQLException e) {
			Log.w(TAG, "Query has failed: " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Keyed by path, so this inserts a new record or replaces the one for the same path. Failures
	 * are only logged.
	 */
	public void createOrUpdateRemoteFile(RemoteFile remoteFile) {
		try {
			getDao().createOrUpdate(remoteFile);
		} catch (SQLException e) {
			Log.w(TAG, "Update has failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Failures are only logged; the caller cannot tell whether the record is gone.
	 */
	public void deleteRemoteFile(RemoteFile remoteFile) {
		try {
			getDao().delete(remoteFile);
		} catch (SQLException e) {
			Log.w(TAG, "Delete has failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The file used longest ago, or null when the cache is empty.
	 */
	public RemoteFile getMostUnusedRemoteFile() {
		// Ascending on last_used, so the first row is the one used longest ago.
		try {
			return getDao().queryBuilder()
					.orderBy(RemoteFile.COLUMN_LAST_USED, true).queryForFirst();
		} catch (SQLException e) {
			Log.w(TAG, "Query has failed: " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
}
