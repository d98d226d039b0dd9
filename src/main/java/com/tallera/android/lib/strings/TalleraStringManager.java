/*
 * Looks up TalleraString rows by id in a per-language database opened through DatabaseHelper.
 * getInstance lazily builds one shared manager for the app's configured language, and
 * resetInstance tears it down. getManager returns unshared managers for any language, which the
 * caller must close. Every construction creates a new DatabaseHelper, so it also makes a fresh
 * working copy and removes stale copies from earlier processes.
 */
package com.tallera.android.lib.strings;

import android.content.Context;
import android.util.Log;

import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.application.AppConfig;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class TalleraStringManager {

    private static final String TAG = "Tallera TalleraStringManager";

	private static TalleraStringManager instance = null;
	
	/**
	 * Builds a manager without storing it as the shared instance, and closes it again.
	 */
	public static void init(Context context, String lang)
	{
		// Construction alone runs DatabaseHelper's file setup for lang, including the asset copy
		// when the source file is missing.
		new TalleraStringManager(context, lang).close();
	}
		
	/**
	 * Closes the helper only when the instance, its dao, the dao's connection source and the
	 * helper are all non-null. The shared reference is cleared in every case, so the next
	 * getInstance builds a new manager with the language configured at that time.
	 */
	public static void resetInstance()
	{
        System.out.println("@@ CLOSING CONNECTION: " + instance);

        if (instance != null &&
            instance.dao != null &&
            instance.dao.getConnectionSource() != null &&
            instance.helper != null) {
            try {
                System.out.println("@@ CLOSING CONNECTION REAL: " + instance);
                instance.helper.close();
                instance.dao = null;
            } catch (Exception ex) {
                System.out.println("@@ ERROR WHILE CLOSING CONNECTION");
                ex.printStackTrace();
            }
        }

        instance = null;
	}
	
	public static TalleraStringManager getInstance() {
		if (instance == null) {
			// The one-argument constructor takes the language code from AppConfig.
			instance = new TalleraStringManager(TalleraApplication.getInstance().getApplicationContext());
		}
		return instance;
	}

	/**
	 * Each call opens a new helper and working copy, and the caller owns it: close it after use.
	 */
	public static TalleraStringManager getManager(String language) {
		return new TalleraStringManager(TalleraApplication.getInstance().getApplicationContext(), language);
	}

	/**
	 * Releases the database helper of a manager that getManager opened.
	 */
	public void close() {
		helper.close();
	}

    private String langCode;
	private DatabaseHelper helper;
	private Dao<TalleraString, String> dao;
	
	private TalleraStringManager(Context context) {
        this(context, AppConfig.getInstance().getApplicationLanguage().getCode());
	}

    private TalleraStringManager(Context context, String language) {
        this.langCode = language;
        helper = new DatabaseHelper(context, language);
        // A failure here is only logged and leaves dao null.
        try {
            dao = helper.getTalleraStringDao();
        } catch (SQLException e)
        {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }
	
	/**
	 * Returns the row whose id equals stringId; it returns null when no such row exists or when
	 * the query throws.
	 */
	public TalleraString getString(String stringId)
	{
		try {
			return dao.queryForId(stringId);
		} catch (SQLException e) {
			Log.w(TAG, "Query has failed: " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

    public String getLangCode() {
        return langCode;
    }
}
