package com.tallera.android.lib.cart;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.remote.RemoteFile;

import java.sql.SQLException;

/**
 * The app's own database: the cart and the remote file cache. One helper serves the whole
 * application.
 */
public class CartDatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = "Tallera CartDatabaseHelper";

	private static final String DATABASE_NAME = "tallera_app.db";
	private static final int DATABASE_VERSION = 1;

	private static CartDatabaseHelper instance = null;

	private final Context context;

	/**
	 * The helper of the running application; a new application instance (as in tests) gets its
	 * own helper.
	 */
	public static synchronized CartDatabaseHelper getInstance() {
		TalleraApplication application = TalleraApplication.getInstance();
		if (instance == null || instance.context != application) {
			instance = new CartDatabaseHelper(application);
		}
		return instance;
	}

	private CartDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Currency.class);
			TableUtils.createTable(connectionSource, Customer.class);
			TableUtils.createTable(connectionSource, SavedOrder.class);
			TableUtils.createTable(connectionSource, OrderItem.class);
			TableUtils.createTable(connectionSource, Price.class);
			TableUtils.createTable(connectionSource, Tax.class);
			TableUtils.createTable(connectionSource, Name.class);
			TableUtils.createTable(connectionSource, Unit.class);
			TableUtils.createTable(connectionSource, RemoteFile.class);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}
}
