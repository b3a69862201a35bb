/*
 * Creates and upgrades the local SQLite file that stores messages and bubbles, using the names
 * from Database. SQLiteOpenHelper calls onCreate on a new file and onUpgrade when the stored
 * version is below Database.getVersion(). Upgrades drop tables and rebuild them, so their rows are
 * lost.
 */
package com.solmelor.bubblechat.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	protected final String mDatabaseName;
	
	protected static final String DROP_MESSAGE_TABLE_IF_EXISTS = "drop table if exists " 
			+ Database.MessageTable.getTableName();
	
	protected static final String DROP_BUBBLE_TABLE_IF_EXISTS = "drop table if exists " 
			+ Database.BubbleTable.getTableName();
	
	/**
	 * MESSAGE_ID is unique but may be null, and SQLite allows several rows with null in a unique
	 * column; flag fields are stored as integers.
	 */
	protected static final String CREATE_MESSAGE_TABLE = "create table if not exists "
		+ Database.MessageTable.getTableName() + " ("
        + Database.Column.LOCAL_ID.getName() + " integer primary key autoincrement, " 
        + Database.Column.MESSAGE_ID.getName() + " integer unique, " 
        + Database.Column.BUBBLE_ID.getName() + " integer not null, " 
        + Database.Column.PARTICIPATION_ID.getName() + " integer, " 
        + Database.Column.AVATAR_ID.getName() + " integer, " 
        + Database.Column.SENDER_DISPLAY_NAME.getName() + " text not null, " 
        + Database.Column.SENDER_IS_ANONYMOUS.getName() + " integer not null, " 
        + Database.Column.MESSAGE_BODY.getName() + " text not null, " 
        + Database.Column.MESSAGE_TIMESTAMP.getName() + " integer not null);";
	
	/**
	 * No primary key is declared. BUBBLE_ID is unique and not null, so a second row for the same
	 * bubble is rejected.
	 */
	protected static final String CREATE_BUBBLE_TABLE = "create table if not exists "
		+ Database.BubbleTable.getTableName() + " ("
        + Database.Column.BUBBLE_ID.getName() + " integer unique not null, " 
        + Database.Column.BUBBLE_DISPLAY_NAME.getName() + " text not null, " 
        + Database.Column.BUBBLE_ACTIVE.getName() + " integer not null, " 
        + Database.Column.BUBBLE_PRIVATE.getName() + " integer not null, " 
        + Database.Column.BUBBLE_GLOBAL.getName() + " integer not null, " 
        + Database.Column.BUBBLE_PERMANENT.getName() + " integer not null, " 
        + Database.Column.BUBBLE_FOLLOWED.getName() + " integer not null, " 
        + Database.Column.BUBBLE_EARLIER_MESSAGES.getName() + " integer not null, "
        + Database.Column.BUBBLE_LOCAL_TIMESTAMP.getName() + " integer not null);";
	
	
	DatabaseHelper(Context context, String databaseName) {
		super(context, databaseName, null, Database.getVersion());
		mDatabaseName = databaseName;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// The "if not exists" clause lets onUpgrade call this after dropping only one table,
		// leaving the other table and its rows in place.
		database.execSQL(CREATE_MESSAGE_TABLE);
		database.execSQL(CREATE_BUBBLE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// One-step upgrades rebuild only the table that changed: 8 to 9 drops messages and 9 to 10
		// drops bubbles. Any other upward jump, such as 8 to 10 in one call, matches neither case
		// and drops both tables.
		if (newVersion == 9 && oldVersion == 8) {
			database.execSQL(DROP_MESSAGE_TABLE_IF_EXISTS);
			onCreate(database);
		} else if (newVersion == 10 && oldVersion == 9) {
			database.execSQL(DROP_BUBBLE_TABLE_IF_EXISTS);
			onCreate(database);
		} else if (oldVersion < newVersion) {
			database.execSQL(DROP_MESSAGE_TABLE_IF_EXISTS);
			database.execSQL(DROP_BUBBLE_TABLE_IF_EXISTS);
			onCreate(database);
		}
	}
}
