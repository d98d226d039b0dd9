package com.tallera.android.lib.strings;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One translated text of a language's strings database.
 */
@DatabaseTable(tableName = "strings")
public class TalleraString {

	/**
	 * The string id that StringManager looks up.
	 */
	@DatabaseField(id = true)
	private String id;

	@DatabaseField
	private String value;

	/**
	 * ORMLite builds rows through this constructor and fills in the fields.
	 */
	public TalleraString() {
	}

	public String getValue() {
		return value;
	}
}
