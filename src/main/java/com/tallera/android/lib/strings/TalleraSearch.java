/*
 * ORMLite entity of the "search" table whose only field is a Long primary key.
 */
package com.tallera.android.lib.strings;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "search")
public class TalleraSearch {

	@DatabaseField(id = true)
	private Long id;

	public TalleraSearch() {
	}
}
