/*
 * ORMLite entity of the "remote_files" table, with one row per cached download keyed by its path
 * and holding the times it was downloaded and last used.
 */
package com.tallera.android.lib.remote;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A downloaded remote file in the cache: when it was downloaded and last used.
 */
@DatabaseTable(tableName = "remote_files")
public class RemoteFile {

	/**
	 * Shared with the ordering query in RemoteManager.getMostUnusedRemoteFile, so both use the
	 * same column name.
	 */
	public static final String COLUMN_LAST_USED = "last_used";

	/**
	 * The path is the primary key, so createOrUpdate with an existing path replaces that row.
	 */
	@DatabaseField(id = true)
	private String path;

	@DatabaseField
	private Date downloaded;

	@DatabaseField(columnName = COLUMN_LAST_USED)
	private Date lastUsed;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Date getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(Date downloaded) {
		this.downloaded = downloaded;
	}

	public void setLastUsed(Date lastUsed) {
		this.lastUsed = lastUsed;
	}
}
