/*
 * Opens an ORMLite-managed SQLite database for a given name, never on the source file directly. A
 * source file is found or provisioned first: in the external files dir when storage is mounted,
 * otherwise in the internal files dir, and copied from the asset "<name>.effortixdb" when missing.
 * That source is then copied to a timestamped working copy in the internal files dir, and the
 * helper opens the copy. Each construction also deletes working copies from earlier processes.
 * DAOs for TalleraString and TalleraSearch are created lazily and cached per helper.
 */
package com.tallera.android.lib.strings;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.tallera.android.lib.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = "Tallera DatabaseHelper";

	private static final int DATABASE_VERSION = 1;

	/**
	 * Set when the class loads, so working copies named in this process carry later timestamps and
	 * survive the cleanup, while copies from earlier processes are older and get deleted.
	 */
	private static final long started = System.currentTimeMillis();
	
	private Dao<TalleraString, String> talleraStringDao = null;
	private Dao<TalleraSearch, Long> talleraSearchDao = null;

	public DatabaseHelper(Context context, String databaseName) {
		// The path is worked out in a static method because it must be ready before the superclass
		// constructor runs.
		super(context, getDatabaseFile(context, databaseName), null,
				DATABASE_VERSION, R.raw.ormlite_config);
	}

	private static String getDatabaseFile(Context context, String databaseName) {
		String result = getDatabaseFileInternal(context, databaseName);

		File[] internalFiles = context.getFilesDir().listFiles();

		// Working copies are named "<name>______<timestamp>______.effortixdb";
		// copies created before this process started are removed.
		if (internalFiles != null) {
			for (File file : internalFiles) {
				if (file.getName().contains("______")) {
					// The timestamp sits between the first two separators, e.g.
					// "en______12345______.effortixdb" splits into "en", "12345" and
					// ".effortixdb", so parts[1] is "12345".
					String[] parts = file.getName().split("______");

					try {
						long fileTime = Long.parseLong(parts[1]);
						Log.i(TAG, "Found: " + fileTime);
						if (fileTime < started) {
							Log.i(TAG, "Too old, deleting: " + fileTime);
							file.delete();
						} else {
							Log.i(TAG, "Not deleting: " + fileTime);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		// The current time is never below started, so this copy is kept by any later helper built
		// in the same process.
		File internalFile = new File(context.getFilesDir(), databaseName
				+ "______" + System.currentTimeMillis() + "______"
				+ ".effortixdb");

		try {
			// If result is null the returned path names the empty target file; if the copy fails,
			// the trace is printed and the source itself is opened.
			if (result != null) {
				FileUtils.copyFile(new File(result), internalFile);
			}
			result = internalFile.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns the external path if storage is mounted and the file exists or the asset copy
	 * succeeds there. Otherwise it tries the same steps in the internal files dir. It returns null
	 * only if that internal asset copy also fails.
	 */
	private static String getDatabaseFileInternal(Context context,
			String databaseName) {
		String internalResult = null;

		// Checked before any storage is touched, because the name is part of every path and asset
		// name built below.
		if (databaseName == null) {
			throw new IllegalArgumentException(
					"Database name must not be null.");
		}

		String extState = Environment.getExternalStorageState();

		if (extState.equals(Environment.MEDIA_MOUNTED)) {
			File externalFile = new File(
					context.getExternalFilesDir(null),
					databaseName + ".effortixdb");

			if (externalFile.exists()) {
				return externalFile.getAbsolutePath();
			} else {
				AssetManager assetManager = context.getAssets();
				try {
					FileUtils.copyInputStreamToFile(
							assetManager.open(databaseName
									+ ".effortixdb"),
							externalFile);
					return externalFile.getAbsolutePath();
				} catch (IOException e) {
					// A failed external copy does not return; control falls through to the
					// internal location.
					e.printStackTrace();
				}
			}
		}

		File internalFile = new File(context.getFilesDir(), databaseName
				+ ".effortixdb");

		if (internalFile.exists()) {
			internalResult = internalFile.getAbsolutePath();
		} else {
			AssetManager assetManager = context.getAssets();

			try {
				FileUtils.copyInputStreamToFile(
						assetManager.open(databaseName
								+ ".effortixdb"),
						internalFile);
				internalResult = internalFile.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return internalResult;
	}

	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		// Only TalleraString's table is created; the database usually ships with its tables from
		// the asset.
		try {
			TableUtils.createTableIfNotExists(connectionSource,
					TalleraString.class);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}
	
	/**
	 * The first call creates the DAO and later calls return the same cached object.
	 */
	public Dao<TalleraString, String> getTalleraStringDao() throws SQLException {
		if (talleraStringDao == null) {
			talleraStringDao = getDao(TalleraString.class);
		}
		return talleraStringDao;
	}
	
	public Dao<TalleraSearch, Long> getTalleraSearchDao() throws SQLException {
		if (talleraSearchDao == null) {
			talleraSearchDao = getDao(TalleraSearch.class);
		}
		return talleraSearchDao;
	}
}
