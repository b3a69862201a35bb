/*
 * Holds the SQLite schema names for two tables, messages and bubbles, along with the schema
 * version. Column gives the bare column names used when creating tables. MessageTable and
 * BubbleTable give the same names prefixed with their table, for statements where a column must be
 * tied to one table. The class cannot be instantiated; everything is reached through static
 * members and enum constants.
 */
package com.solmelor.bubblechat.content;

final class Database {
	
	private static final String MESSAGE_TABLE = "Message_table";
	private static final String BUBBLE_TABLE = "Bubble_table";
	
	private static final String LOCAL_ID = "_id"; // local
	private static final String MESSAGE_ID = "intMessage_id";
	private static final String BUBBLE_ID = "intBubble_id";
	private static final String PARTICIPATION_ID = "intParticipation_id";
	private static final String AVATAR_ID = "intAvatar_id";
	private static final String SENDER_DISPLAY_NAME = "vchSender_displayName";
	private static final String SENDER_IS_ANONYMOUS = "boolSender_isAnonymous";
	private static final String MESSAGE_BODY = "vchMessage_body";
	private static final String MESSAGE_TIMESTAMP = "longMessage_publication_timestamp";
	private static final String BUBBLE_DISPLAY_NAME = "vchBubble_displayName";
	private static final String BUBBLE_ACTIVE = "boolBubble_active";
	private static final String BUBBLE_PRIVATE = "boolBubble_private";
	private static final String BUBBLE_GLOBAL = "boolBubble_global";
	private static final String BUBBLE_PERMANENT = "boolBubble_permanent";
	private static final String BUBBLE_FOLLOWED = "boolBubble_followed";
	private static final String BUBBLE_EARLIER_MESSAGES = "boolBubble_earlierMessages";
	private static final String BUBBLE_LOCAL_TIMESTAMP = "longBubble_creation_local_timestamp"; // local
	/**
	 * DatabaseHelper passes this to SQLiteOpenHelper, so raising it makes existing databases go
	 * through onUpgrade.
	 */
	private static final int DATABASE_VERSION = 10;

	/**
	 * Repeats the string literals of the private constants rather than referring to them. A
	 * renamed column must be changed in both places, or the created tables and the table-qualified
	 * names would disagree.
	 */
	public enum Column {
		LOCAL_ID("_id"), 
		MESSAGE_ID("intMessage_id"), 
		BUBBLE_ID("intBubble_id"), 
		PARTICIPATION_ID("intParticipation_id"), 
		AVATAR_ID("intAvatar_id"), 
		SENDER_DISPLAY_NAME("vchSender_displayName"), 
		SENDER_IS_ANONYMOUS("boolSender_isAnonymous"), 
		MESSAGE_BODY("vchMessage_body"), 
		MESSAGE_TIMESTAMP("longMessage_publication_timestamp"), 
		BUBBLE_DISPLAY_NAME("vchBubble_displayName"), 
		BUBBLE_ACTIVE("boolBubble_active"), 
		BUBBLE_PRIVATE("boolBubble_private"), 
		BUBBLE_GLOBAL("boolBubble_global"), 
		BUBBLE_PERMANENT("boolBubble_permanent"), 
		BUBBLE_FOLLOWED("boolBubble_followed"), 
		BUBBLE_EARLIER_MESSAGES("boolBubble_earlierMessages"), 
		BUBBLE_LOCAL_TIMESTAMP("longBubble_creation_local_timestamp");
		
		private final String name;
		private Column(String name) { this.name = name; }
		public String getName() { return name; }
	}
	
	public enum MessageTable {
		/**
		 * Each name has the form table.column; for example, MessageTable.BUBBLE_ID gives
		 * "Message_table.intBubble_id".
		 */
		LOCAL_ID(MESSAGE_TABLE+"."+Database.LOCAL_ID), 
		MESSAGE_ID(MESSAGE_TABLE+"."+Database.MESSAGE_ID), 
		BUBBLE_ID(MESSAGE_TABLE+"."+Database.BUBBLE_ID), 
		PARTICIPATION_ID(MESSAGE_TABLE+"."+Database.PARTICIPATION_ID), 
		AVATAR_ID(MESSAGE_TABLE+"."+Database.AVATAR_ID), 
		SENDER_DISPLAY_NAME(MESSAGE_TABLE+"."+Database.SENDER_DISPLAY_NAME), 
		SENDER_IS_ANONYMOUS(MESSAGE_TABLE+"."+Database.SENDER_IS_ANONYMOUS), 
		MESSAGE_BODY(MESSAGE_TABLE+"."+Database.MESSAGE_BODY), 
		MESSAGE_TIMESTAMP(MESSAGE_TABLE+"."+Database.MESSAGE_TIMESTAMP);
		
		/**
		 * Static, so the table name can be read without picking a constant.
		 */
		public static String getTableName() { return MESSAGE_TABLE; }
		private MessageTable(String name) { this.name = name; }
		private final String name;
		public String getName() { return name; }
	}
	
	/**
	 * Covers only the bubble columns; LOCAL_ID is not part of the bubble table.
	 */
	public enum BubbleTable {
		BUBBLE_ID(BUBBLE_TABLE+"."+Database.BUBBLE_ID), 
		BUBBLE_DISPLAY_NAME(BUBBLE_TABLE+"."+Database.BUBBLE_DISPLAY_NAME), 
		BUBBLE_ACTIVE(BUBBLE_TABLE+"."+Database.BUBBLE_ACTIVE), 
		BUBBLE_PRIVATE(BUBBLE_TABLE+"."+Database.BUBBLE_PRIVATE), 
		BUBBLE_GLOBAL(BUBBLE_TABLE+"."+Database.BUBBLE_GLOBAL), 
		BUBBLE_PERMANENT(BUBBLE_TABLE+"."+Database.BUBBLE_PERMANENT), 
		BUBBLE_FOLLOWED(BUBBLE_TABLE+"."+Database.BUBBLE_FOLLOWED), 
		BUBBLE_EARLIER_MESSAGES(BUBBLE_TABLE+"."+Database.BUBBLE_EARLIER_MESSAGES), 
		BUBBLE_LOCAL_TIMESTAMP(BUBBLE_TABLE+"."+Database.BUBBLE_LOCAL_TIMESTAMP);
		
		public static String getTableName() { return BUBBLE_TABLE; }
		private BubbleTable(String name) { this.name = name; }
		private final String name;
		public String getName() { return name; }
	}
	
	/**
	 * Private, so no instance can exist.
	 */
	private Database() {
		// NOP
	}
	
	public static int getVersion() {
		return DATABASE_VERSION;
	}
}
