/*
 * Keeps a local SQLite store of bubbles and their messages and maps its rows to and from
 * BubbleHolder and MessageHolder objects. The constructor opens a writable handle through
 * DatabaseHelper, and every public method then reads or writes through the single shared database
 * field. Because these methods are synchronized on the handler, calls from different threads run
 * one at a time, and a method can call another one (deactivateBubbles,
 * insertDisplayNameChangedIfMissing) without blocking itself. Flags such as active, followed or
 * private are stored as integers 1 or 0, and each reader treats only 1 as true. After
 * closeDatabase, one of the open methods must run again before any query.
 */
package com.solmelor.bubblechat.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.solmelor.bubblechat.BubbleProtocol;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.content.Database.BubbleTable;
import com.solmelor.bubblechat.content.Database.Column;
import com.solmelor.bubblechat.content.Database.MessageTable;

import java.util.ArrayList;
import java.util.Vector;

public class DatabaseHandler {

    private static final String CLASSTAG = DatabaseHandler.class.getSimpleName();

    /**
     * Passed to each Logger call, so the debug and verbose lines below are only emitted when this
     * is true.
     */
    private static final boolean DEBUG = false;

    /**
     * These fixed values are public for other classes; inside this class only the participation id
     * 0 is matched, written literally in the duplicate check of insertDisplayNameChangedIfMissing.
     */
    public static final int BUBBLEMAN_MESSAGE_ID = 0;
    public static final int BUBBLEMAN_PARTICIPATION_ID = 0;
    public static final int BUBBLEMAN_AVATAR_ID = 0;
    public static final boolean BUBBLEMAN_ANONYMITY = true;
    /**
     * Static, so each new handler overwrites the value for all handlers; before the first handler
     * is built it holds null.
     */
    public static String BUBBLEMAN_DISPLAY_NAME; // set in the constructor from the string resources

    /**
     * Replaced by openWritableDatabase and openReadableDatabase; every query uses whichever handle
     * was obtained last.
     */
    private SQLiteDatabase database;
    private DatabaseHelper databaseHelper;

    public DatabaseHandler(Context context, String databaseName) {
        // Read before the database is opened, so the name is available to
        // insertDisplayNameChangedIfMissing from the first call on.
        BUBBLEMAN_DISPLAY_NAME = context.getResources().getString(R.string.display_name_bubbleman);

        databaseHelper = new DatabaseHelper(context, databaseName);
        openWritableDatabase();
    }

    /**
     * Drops and rebuilds both tables, but only when this handler's database name belongs to the
     * given session's account; for any other account it does nothing.
     */
    public synchronized void recreateDatabaseIfAssociatedWithCurrentSession(SessionCredentials sessionCredentials) {
        // port 60001 is the test server, whose databases carry a "_test" suffix
        final boolean onTestServer = (sessionCredentials.getHostPort() == Connection.SERVER_TEST_PORT);

        // The expected name depends on the port: for an account named A it is A on any other port
        // and A_test on the test port, so a database of the other server is left untouched.
        if ((!onTestServer && databaseHelper.mDatabaseName.equals(sessionCredentials.getAccountName()))
                || (onTestServer && databaseHelper.mDatabaseName.equals(sessionCredentials.getAccountName() + "_test"))) {

            // Both tables are dropped on the open handle and then recreated empty by the helper's
            // onCreate, so the handler stays usable with no reopen.
            database.execSQL(DatabaseHelper.DROP_MESSAGE_TABLE_IF_EXISTS);
            database.execSQL(DatabaseHelper.DROP_BUBBLE_TABLE_IF_EXISTS);

            databaseHelper.onCreate(database);
        }
    }

    /**
     * Any earlier handle in the field is replaced, not closed.
     */
    public synchronized void openWritableDatabase() throws SQLException {
        database = databaseHelper.getWritableDatabase();
    }

    public synchronized void openReadableDatabase() throws SQLException {
        database = databaseHelper.getReadableDatabase();
    }

    /**
     * Keeps calling close until isOpen reports false, rather than relying on a single call to
     * leave the handle closed.
     */
    public synchronized void closeDatabase() {
        while (database.isOpen()) {
            database.close();
        }
    }

    // BUBBLES
    public synchronized long insertBubble(BubbleProtocol.ServerMessage.BubbleCreationNotification bubbleCreationNotification) {
        // Holds the row id returned by SQLiteDatabase.insert, which is -1 when the insert fails,
        // for example on a constraint error.
        long id;
        ContentValues values = new ContentValues(8);

        // Booleans from the notification are put as Boolean values and end up stored as 1 or 0,
        // which matches the == 1 checks in the readers.
        values.put(Column.BUBBLE_ID.getName(), bubbleCreationNotification.getBubbleId());
        values.put(Column.BUBBLE_DISPLAY_NAME.getName(), bubbleCreationNotification.getBubbleDisplayName());
        values.put(Column.BUBBLE_ACTIVE.getName(), 1); // 1 for true, since a new created bubble should be active
        values.put(Column.BUBBLE_PRIVATE.getName(), bubbleCreationNotification.getBubbleIsPrivate());
        values.put(Column.BUBBLE_GLOBAL.getName(), bubbleCreationNotification.getBubbleIsGlobal());
        values.put(Column.BUBBLE_PERMANENT.getName(), bubbleCreationNotification.getBubbleIsPermanent());
        values.put(Column.BUBBLE_FOLLOWED.getName(), 0); // false (not followed by default)
        values.put(Column.BUBBLE_EARLIER_MESSAGES.getName(), 0); // false (we have all the first messages in the bubble by default) 
        // Records the device clock at the moment of insertion, not a time sent by the server.
        values.put(Column.BUBBLE_LOCAL_TIMESTAMP.getName(), System.currentTimeMillis()); 
        
        id = database.insert(BubbleTable.getTableName(), null, values);
        return id;
    }

    // MESSAGES
    public synchronized long insertMessage(MessageHolder holder) {
        // Returns the new row id, or -1 when the holder is null or the insert fails.
        long id;
        // if the holder is null, nothing is inserted and -1 is returned
        if (holder != null) {
            ContentValues values = new ContentValues(7);
            // An id of 0 or below is stored as NULL, which is how rows with no message id are
            // marked; insertDisplayNameChangedIfMissing looks them up with "is null" and the range
            // queries below never match them.
            if (holder.getId() > 0) {
                values.put(Column.MESSAGE_ID.getName(), holder.getId());
            } else {
                values.putNull(Column.MESSAGE_ID.getName());
            }
            values.put(Column.BUBBLE_ID.getName(), holder.getBubbleId());
            values.put(Column.PARTICIPATION_ID.getName(), holder.getParticipationId());
            values.put(Column.AVATAR_ID.getName(), holder.getAvatarId());
            values.put(Column.SENDER_DISPLAY_NAME.getName(), holder.getSenderDisplayName());
            values.put(Column.SENDER_IS_ANONYMOUS.getName(), holder.isParticipantAnonymous());
            values.put(Column.MESSAGE_BODY.getName(), holder.getMessageBody());
            values.put(Column.MESSAGE_TIMESTAMP.getName(), holder.getTimestamp());
            id = database.insert(MessageTable.getTableName(), null, values);
        } else {
            id = -1;
        }
        return id;
    }

    /**
     * Returns the highest message id in the whole table, or 0 when the table is empty.
     */
    public synchronized int selectNewestMessageId() {
        int newestMessageId = 0;
        // SQLite sorts NULL below every value, so in descending order the rows with no message id
        // come last and a real id is picked first.
        String select = "select " + MessageTable.MESSAGE_ID.getName() + " from " + MessageTable.getTableName() + " order by " + MessageTable.MESSAGE_ID.getName() + " desc limit 1";
        Cursor cursor = database.rawQuery(select, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                newestMessageId = cursor.getInt(cursor.getColumnIndex(Column.MESSAGE_ID.getName()));
            }
            cursor.close();
        }
        return newestMessageId;
    }

    /**
     * Returns the lowest positive message id in the bubble, or 0 when it has none; for stored ids
     * NULL, 14 and 9 the "> 0" filter drops NULL and the result is 9.
     */
    public synchronized int selectEarliestMessageIdForBubble(int bubbleId) {
        int earliestMessageIdForBubble = 0;
        String select = "select " + MessageTable.MESSAGE_ID.getName() + " from " + MessageTable.getTableName() + " where " + MessageTable.BUBBLE_ID.getName() + " = " + bubbleId + " and " + MessageTable.MESSAGE_ID.getName() + " > " + 0 + " order by " + MessageTable.MESSAGE_ID.getName() + " asc limit 1";
        Cursor cursor = database.rawQuery(select, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                earliestMessageIdForBubble = cursor.getInt(cursor.getColumnIndex(Column.MESSAGE_ID.getName()));
            }
            cursor.close();
        }
        return earliestMessageIdForBubble;
    }

    /**
     * Returns the highest ID among the active bubbles, or 0 if there is none
     */
    public synchronized int selectNewestActiveBubbleId() {
        return selectNewestBubbleId(true);
    }

    public synchronized int selectNewestPoppedBubbleId() {
        return selectNewestBubbleId(false);
    }

    /**
     * Returns the highest ID among the bubbles with the given active status, or 0 if there is none
     */
    private synchronized int selectNewestBubbleId(boolean status) {
        // Maps the flag onto the stored 1 or 0, so true selects active bubbles and false selects
        // bubbles already deactivated.
        final int isActive = (status)?1:0;
        int newestBubbleId = 0;
        String select = "select " + BubbleTable.BUBBLE_ID.getName() + " from " + BubbleTable.getTableName() + " where " + BubbleTable.BUBBLE_ACTIVE.getName() + " = " + isActive + " order by " + BubbleTable.BUBBLE_ID.getName() + " desc limit 1";
        Cursor cursor = database.rawQuery(select, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                newestBubbleId = cursor.getInt(cursor.getColumnIndex(Column.BUBBLE_ID.getName()));
            }
            cursor.close();
        }
        return newestBubbleId;
    }

    /**
     * Returns the message with the highest message id in the bubble, or null when no row matches.
     */
    public synchronized MessageHolder selectNewestMessageForBubble(int bubbleId) {
        MessageHolder holder = null;
        // The inner join supplies the bubble display name needed by
        // newMessageHolderFromDatabaseCursor, so messages whose bubble has no row are never
        // returned.
        String select = "select " 
                + MessageTable.LOCAL_ID.getName() + ", " 
                + MessageTable.MESSAGE_ID.getName() + ", " 
                + MessageTable.BUBBLE_ID.getName() + ", " 
                + MessageTable.PARTICIPATION_ID.getName() + ", " 
                + MessageTable.AVATAR_ID.getName() + ", " 
                + MessageTable.MESSAGE_TIMESTAMP.getName() + ", " 
                + BubbleTable.BUBBLE_DISPLAY_NAME.getName() 
                + ", " + MessageTable.SENDER_DISPLAY_NAME.getName() 
                + ", " + MessageTable.SENDER_IS_ANONYMOUS.getName() 
                + ", " + MessageTable.MESSAGE_BODY.getName() 
                + " from " + MessageTable.getTableName() + " inner join " + BubbleTable.getTableName() + " on " + MessageTable.BUBBLE_ID.getName() + " = " + BubbleTable.BUBBLE_ID.getName() 
                + " where " + MessageTable.BUBBLE_ID.getName() + " = " + bubbleId 
                + " order by " + MessageTable.MESSAGE_ID.getName() + " desc limit 1";
        Cursor cursor = database.rawQuery(select, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                holder = newMessageHolderFromDatabaseCursor(cursor);
            }
            cursor.close();
        }
        return holder;
    }

    /**
     * Returns the joined message row with the given message id, or null when there is none.
     */
    public synchronized MessageHolder selectSingleMessage(int messageId) {
        final String LOGTAG = "selectSingleMessage";

        Logger.d(DEBUG, CLASSTAG, LOGTAG + ": Id=" + messageId);

        MessageHolder holder = null;
        String select = "select " 
                + MessageTable.LOCAL_ID.getName() + ", " 
                + MessageTable.MESSAGE_ID.getName() + ", " 
                + MessageTable.BUBBLE_ID.getName() + ", " 
                + MessageTable.PARTICIPATION_ID.getName() + ", " 
                + MessageTable.AVATAR_ID.getName() + ", " 
                + MessageTable.MESSAGE_TIMESTAMP.getName() + ", " 
                + BubbleTable.BUBBLE_DISPLAY_NAME.getName() 
                + ", " + MessageTable.SENDER_DISPLAY_NAME.getName() 
                + ", " + MessageTable.SENDER_IS_ANONYMOUS.getName() 
                + ", " + MessageTable.MESSAGE_BODY.getName() 
                + " from " + MessageTable.getTableName() + " inner join " + BubbleTable.getTableName() + " on " + MessageTable.BUBBLE_ID.getName() + " = " + BubbleTable.BUBBLE_ID.getName() 
                + " where " + MessageTable.MESSAGE_ID.getName() + " = " + messageId 
                + " order by " + MessageTable.MESSAGE_ID.getName() + " desc limit 1";
        Cursor cursor = database.rawQuery(select, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                holder = newMessageHolderFromDatabaseCursor(cursor);
            }
            cursor.close();
        }

        Logger.d(DEBUG, CLASSTAG, "MessageHolder content :");
        if (holder != null) {
            Logger.v(DEBUG, CLASSTAG, "MessageId : " + holder.getId());
            Logger.v(DEBUG, CLASSTAG, "Message : " + holder.getMessageBody());
            Logger.v(DEBUG, CLASSTAG, "DisplayName : " + holder.getSenderDisplayName());
        } else {
            Logger.v(DEBUG, CLASSTAG, "Message is null.");
        }

        return holder;
    }

    /**
     * Returns only messages of an active bubble, so after deactivateBubble the list for that
     * bubble is empty even though its rows remain.
     */
    public synchronized ArrayList<MessageHolder> selectMessagesForBubble(int bubbleId) {
        final String LOGTAG = "selectMessagesForBubble()";
        Logger.i(DEBUG, CLASSTAG, LOGTAG + ". bubbleId : " + bubbleId);

        ArrayList<MessageHolder> list = new ArrayList<MessageHolder>();
        String select = "select " 
                + MessageTable.LOCAL_ID.getName() + ", " 
                + MessageTable.MESSAGE_ID.getName() + ", " 
                + MessageTable.BUBBLE_ID.getName() + ", " 
                + MessageTable.PARTICIPATION_ID.getName() + ", " 
                + MessageTable.AVATAR_ID.getName() + ", " 
                + MessageTable.MESSAGE_TIMESTAMP.getName() + ", " 
                + BubbleTable.BUBBLE_DISPLAY_NAME.getName() 
                + ", " + MessageTable.SENDER_DISPLAY_NAME.getName() 
                + ", " + MessageTable.SENDER_IS_ANONYMOUS.getName() 
                + ", " + MessageTable.MESSAGE_BODY.getName() 
                + " from " + MessageTable.getTableName() + " inner join " + BubbleTable.getTableName() + " on " + MessageTable.BUBBLE_ID.getName() + " = " + BubbleTable.BUBBLE_ID.getName() 
                + " where " + MessageTable.BUBBLE_ID.getName() + " = " + bubbleId 
                + " and " + BubbleTable.BUBBLE_ACTIVE.getName() + " = 1" 
                + " order by " + MessageTable.MESSAGE_TIMESTAMP.getName() + " asc";
        Cursor cursor = database.rawQuery(select, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                MessageHolder holder;
                int count = cursor.getCount();
                list.ensureCapacity(count);
                // The loop is bounded by the row count and also stops as soon as moveToNext fails,
                // so it never reads past the last row.
                for (int i=0; i < count; ++i) {
                    holder = newMessageHolderFromDatabaseCursor(cursor);
                    list.add(holder);

                    Logger.d(DEBUG, CLASSTAG, "MessageHolder content :");     
                    Logger.v(DEBUG, CLASSTAG, "MessageId : " + holder.getId());
                    Logger.v(DEBUG, CLASSTAG, "Message : " + holder.getMessageBody());
                    Logger.v(DEBUG, CLASSTAG, "DisplayName : " + holder.getSenderDisplayName());

                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Removes every stored message of the bubble; the bubble row itself stays.
     */
    public synchronized void deleteMessagesForBubble(int bubbleId) {
        final String LOGTAG = "deleteMessagesForBubble()";

        Logger.i(DEBUG, CLASSTAG, LOGTAG + ". bubbleId : " + bubbleId);

        String delete = "delete from " + MessageTable.getTableName() + " where " + MessageTable.BUBBLE_ID.getName() + " = " + bubbleId;
        // rawQuery only compiles the statement, and SQLite runs it when the cursor is first
        // stepped, so the moveToFirst call below is what performs the delete.
        Cursor cursor = database.rawQuery(delete, null);
        if (cursor != null) {
            cursor.moveToFirst();
            cursor.close();
        }
    }

    /**
     * Never returns null: when no row matches, an invalid holder from
     * BubbleHolder.newInvalidBubbleHolder is returned instead, so callers must check for it.
     */
    public synchronized BubbleHolder selectSingleBubble(int bubbleId) {
        BubbleHolder holder = null;
        String select = "select " 
                + BubbleTable.BUBBLE_ID.getName() + ", " 
                + BubbleTable.BUBBLE_DISPLAY_NAME.getName() + ", " 
                + BubbleTable.BUBBLE_ACTIVE.getName() + ", " 
                + BubbleTable.BUBBLE_PRIVATE.getName() + ", " 
                + BubbleTable.BUBBLE_GLOBAL.getName() + ", " 
                + BubbleTable.BUBBLE_PERMANENT.getName() + ", " 
                + BubbleTable.BUBBLE_FOLLOWED.getName() + ", " 
                + BubbleTable.BUBBLE_EARLIER_MESSAGES.getName() 
                + " from " + BubbleTable.getTableName() 
                + " where " + BubbleTable.BUBBLE_ID.getName() + " = " + bubbleId 
                + " limit 1";
        Cursor cursor = database.rawQuery(select, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                holder = newBubbleHolderFromDatabaseCursor(cursor);
            }
            cursor.close();
        }

        if (holder == null) {
            holder = BubbleHolder.newInvalidBubbleHolder();
        }

        return holder;
    }

    public synchronized Vector<BubbleHolder> selectActiveBubbles() {
        Vector<BubbleHolder> list = new Vector<BubbleHolder>();
        // Reads every column newBubbleHolderFromDatabaseCursor needs; "distinct" collapses rows
        // that repeat the same values in all of them.
        String select = "select distinct " 
                + BubbleTable.BUBBLE_ID.getName() + ", " 
                + BubbleTable.BUBBLE_DISPLAY_NAME.getName() + ", " 
                + BubbleTable.BUBBLE_ACTIVE.getName() + ", " 
                + BubbleTable.BUBBLE_PRIVATE.getName() + ", " 
                + BubbleTable.BUBBLE_GLOBAL.getName() + ", " 
                + BubbleTable.BUBBLE_PERMANENT.getName() + ", " 
                + BubbleTable.BUBBLE_FOLLOWED.getName() + ", " 
                + BubbleTable.BUBBLE_EARLIER_MESSAGES.getName() 
                + " from " + BubbleTable.getTableName() 
                + " where " + BubbleTable.BUBBLE_ACTIVE.getName() + " = 1";
        Cursor cursor = database.rawQuery(select, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The do-while runs only after moveToFirst succeeded, so an empty result gives an
                // empty vector.
                do {
                    BubbleHolder holder = newBubbleHolderFromDatabaseCursor(cursor);
                    if (holder != null) {
                        list.add(holder);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Pure presence test on the bubble id; the active flag is not considered.
     */
    public synchronized boolean isBubbleAlreadyInserted(int bubbleId) {
        boolean result = false;
        String select = "select " + BubbleTable.BUBBLE_ID.getName() + " from " + BubbleTable.getTableName() + " where " + BubbleTable.BUBBLE_ID.getName() + " = " + bubbleId + " limit 1";
        Cursor cursor = database.rawQuery(select, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Only rows that carry a real message id can match, since NULL never equals the given number.
     */
    public synchronized boolean isMessageAlreadyInserted(int messageId) {
        boolean result = false;
        String select = "select " + MessageTable.MESSAGE_ID.getName() + " from " + MessageTable.getTableName() + " where " + MessageTable.MESSAGE_ID.getName() + " = " + messageId + " limit 1";
        Cursor cursor = database.rawQuery(select, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns false for the invalid id without querying, and false when no row exists or its flag
     * is anything but 1.
     */
    public synchronized boolean isBubbleActive(int bubbleId) {
        boolean result = false;
        if (bubbleId != BubbleHolder.INVALID_ID) {
            String select = "select " + BubbleTable.BUBBLE_ACTIVE.getName() + " from " + BubbleTable.getTableName() + " where " + BubbleTable.BUBBLE_ID.getName() + " = " + bubbleId + " limit 1";
            Cursor cursor = database.rawQuery(select, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(cursor.getColumnIndex(Column.BUBBLE_ACTIVE.getName())) == 1) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Follows the same pattern as isBubbleActive on the earlier-messages flag: false for the
     * invalid id, a missing row or a stored 0.
     */
    public synchronized boolean hasBubbleEarlierMessages(int bubbleId) {
        boolean result = false;
        if (bubbleId != BubbleHolder.INVALID_ID) {
            String select = "select " + BubbleTable.BUBBLE_EARLIER_MESSAGES.getName() + " from " + BubbleTable.getTableName() + " where " + BubbleTable.BUBBLE_ID.getName() + " = " + bubbleId + " limit 1";
            Cursor cursor = database.rawQuery(select, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(cursor.getColumnIndex(Column.BUBBLE_EARLIER_MESSAGES.getName())) == 1) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * A bubble only counts as followed while it is also active; a row with followed 1 and active 0
     * returns false.
     */
    public synchronized boolean isBubbleFollowed(int bubbleId) {
        boolean result = false;
        if (bubbleId != BubbleHolder.INVALID_ID) {
            String select = "select " + BubbleTable.BUBBLE_FOLLOWED.getName() + ", " + BubbleTable.BUBBLE_ACTIVE.getName() + " from " + BubbleTable.getTableName() + " where " + BubbleTable.BUBBLE_ID.getName() + " = " + bubbleId + " limit 1";
            Cursor cursor = database.rawQuery(select, null);
            boolean active = false;
            boolean followed = false;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(cursor.getColumnIndex(Column.BUBBLE_ACTIVE.getName())) == 1) {
                        active = true;
                    } else {
                        active = false;
                    }
                    if (cursor.getInt(cursor.getColumnIndex(Column.BUBBLE_FOLLOWED.getName())) == 1) {
                        followed = true;
                    } else {
                        followed = false;
                    }
                }
                cursor.close();
            }
            result = (active && followed);
        }
        return result;
    }

    /**
     * Each id is handled by deactivateBubble; an empty array changes nothing and a null array
     * throws on the for-each.
     */
    public synchronized void deactivateBubbles(int[] arrayOfBubbleId) {
        for (int bubbleId : arrayOfBubbleId) {
            deactivateBubble(bubbleId);
        }
    }

    /**
     * Only the active flag changes; the bubble's messages stay stored and are hidden from
     * selectMessagesForBubble.
     */
    public synchronized void deactivateBubble(int bubbleId) {
        String update = "update " + BubbleTable.getTableName() 
                + " set " + Column.BUBBLE_ACTIVE.getName() + " = 0"   // 0 for false
                + " where " + Column.BUBBLE_ID.getName() + " = " + bubbleId;
        // As with the delete above, the update is carried out when the cursor is stepped below,
        // not by rawQuery itself.
        Cursor cursor = database.rawQuery(update, null);

        Logger.d(DEBUG, CLASSTAG, "Just deactivated bubbleId : " + bubbleId);

        if (cursor != null) {
            cursor.moveToFirst();
            cursor.close();
        }
    }

    /**
     * Overwrites the followed flag with 1 or 0; isBubbleFollowed still reports false while the
     * bubble is inactive.
     */
    public synchronized void updateBubbleFollowedStatus(int bubbleId, boolean isBubbleFollowed) {
        int update2Followed = (isBubbleFollowed)?1:0;

        String update = "update " + BubbleTable.getTableName() 
                + " set " + Column.BUBBLE_FOLLOWED.getName() + " = " + update2Followed
                + " where " + Column.BUBBLE_ID.getName() + " = " + bubbleId;
        // The update is applied by the moveToFirst below, for the same deferred-execution reason
        // as in deactivateBubble.
        Cursor cursor = database.rawQuery(update, null);

        Logger.d(DEBUG, CLASSTAG, "bubble (id:" + bubbleId + ") has a followed status of: " + isBubbleFollowed);

        if (cursor != null) {
            cursor.moveToFirst();
            cursor.close();
        }
    }

    /**
     * Looks for an existing row from the participation id 0 sender with no message id (insertMessage
     * stores an id of 0 as none), the same bubble and timestamp, and this handler's display name;
     * the holder is inserted only when none is found, so calling again with the same holder adds
     * no duplicate. The holder must not be null.
     */
    public synchronized void insertDisplayNameChangedIfMissing(MessageHolder holder) {
        // The display name goes in as a bound "?" argument, while the bubble id and timestamp are
        // numbers written straight into the statement.
        String select = "select " + MessageTable.LOCAL_ID.getName() 
                + " from " + MessageTable.getTableName() 
                + " where " + MessageTable.PARTICIPATION_ID.getName() + " = 0" 
                + " and " + MessageTable.BUBBLE_ID.getName() + " = " + holder.getBubbleId() 
                + " and " + MessageTable.MESSAGE_ID.getName() + " is null" 
                + " and " + MessageTable.SENDER_DISPLAY_NAME.getName() + " = ?" 
                + " and " + MessageTable.MESSAGE_TIMESTAMP.getName() + " = " + holder.getTimestamp() 
                + " limit 1";
        String[] sqlSelectionArgs = { BUBBLEMAN_DISPLAY_NAME };
        Cursor cursor = database.rawQuery(select, sqlSelectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst() == false) {
                // insertMessage is synchronized on the same handler, so this nested call is
                // allowed; when the query returns no cursor at all, nothing is inserted.
                insertMessage(holder);
            }
            cursor.close();
        }
    }

    /**
     * Overwrites the earlier-messages flag with 1 or 0 for the given bubble.
     */
    public synchronized void updateBubbleHasEarlierMessagesStatus(int bubbleId, boolean hasEarlierMessages) {
        int update2Int = (hasEarlierMessages) ? 1 : 0;

        String update = "update " + BubbleTable.getTableName() 
                + " set " + Column.BUBBLE_EARLIER_MESSAGES.getName() + " = " + update2Int
                + " where " + Column.BUBBLE_ID.getName() + " = " + bubbleId;
        // Applied by the moveToFirst below, as in the other updates sent through rawQuery.
        Cursor cursor = database.rawQuery(update, null);

        Logger.d(DEBUG, CLASSTAG, "bubble (id:" + bubbleId + ") has earlier messages : " + hasEarlierMessages);

        if (cursor != null) {
            cursor.moveToFirst();
            cursor.close();
        }
    }

    /**
     * True when the same participation already has a message with a lower id in the same bubble;
     * for a holder with id 50 a stored row with id 12 makes it true. Rows with no message id never
     * satisfy "<".
     */
    public synchronized boolean hasParticipantAlreadyPublished(MessageHolder holder) {
        boolean result = false;
        String select = "select " + MessageTable.PARTICIPATION_ID.getName() 
                + " from " + MessageTable.getTableName() 
                + " where " + MessageTable.PARTICIPATION_ID.getName() + " = " + holder.getParticipationId()
                + " and " + MessageTable.BUBBLE_ID.getName() + " = " + holder.getBubbleId()
                + " and " + MessageTable.MESSAGE_ID.getName() + " < " + holder.getId()
                + " limit 1";
        Cursor cursor = database.rawQuery(select, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the sender name of the same participation's latest message before the holder's id,
     * or an empty string, not null, when there is none.
     */
    public synchronized String selectNextEarlierDisplayName(MessageHolder holder) {
        String result = "";
        String select = "select " + MessageTable.SENDER_DISPLAY_NAME.getName() 
                + " from " + MessageTable.getTableName() 
                + " where " + MessageTable.PARTICIPATION_ID.getName() + " = " + holder.getParticipationId() 
                + " and " + MessageTable.BUBBLE_ID.getName() + " = " + holder.getBubbleId() 
                + " and " + MessageTable.MESSAGE_ID.getName() + " < " + holder.getId()
                + " order by " + MessageTable.MESSAGE_ID.getName() + " desc limit 1"; // descending order to take the last participant's display name we knew before messageId
        Cursor cursor = database.rawQuery(select, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(Column.SENDER_DISPLAY_NAME.getName()));
            }
            cursor.close();
        }
        return result;
    }
    
    /**
     * Returns the first later name that differs from the holder's, or null when there is none; for
     * a holder with id 50 named A and later rows 60 A and 70 B, the result is B.
     */
    public synchronized String selectNextNewerDifferentDisplayName(MessageHolder holder) {
        String result = null;
        String select = "select " + MessageTable.SENDER_DISPLAY_NAME.getName() 
                + " from " + MessageTable.getTableName() 
                + " where " + MessageTable.PARTICIPATION_ID.getName() + " = " + holder.getParticipationId() 
                + " and " + MessageTable.BUBBLE_ID.getName() + " = " + holder.getBubbleId() 
                + " and " + MessageTable.MESSAGE_ID.getName() + " > " + holder.getId()
                + " and " + MessageTable.SENDER_DISPLAY_NAME.getName() + " != ?" 
                + " order by " + MessageTable.MESSAGE_ID.getName() + " asc limit 1"; // ascending order to take the first participant's display name we knew after messageId
        String[] sqlSelectionArgs = { holder.getSenderDisplayName() };
        Cursor cursor = database.rawQuery(select, sqlSelectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(Column.SENDER_DISPLAY_NAME.getName()));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Needs all eight bubble columns in the cursor, found by name; columns are read from the
     * current row, so the caller must have moved the cursor onto a row first.
     */
    private static BubbleHolder newBubbleHolderFromDatabaseCursor(Cursor cursor) {
        BubbleHolder generatedHolder;
        // Each flag is true only when the stored value is exactly 1.
        generatedHolder = new BubbleHolder(cursor.getInt(cursor.getColumnIndex(Column.BUBBLE_ID.getName())), 
                cursor.getString(cursor.getColumnIndex(Column.BUBBLE_DISPLAY_NAME.getName())), 
                (cursor.getInt(cursor.getColumnIndex(Column.BUBBLE_ACTIVE.getName())) == 1), 
                (cursor.getInt(cursor.getColumnIndex(Column.BUBBLE_PRIVATE.getName())) == 1), 
                (cursor.getInt(cursor.getColumnIndex(Column.BUBBLE_GLOBAL.getName())) == 1),
                (cursor.getInt(cursor.getColumnIndex(Column.BUBBLE_PERMANENT.getName())) == 1),
                (cursor.getInt(cursor.getColumnIndex(Column.BUBBLE_FOLLOWED.getName())) == 1),
                (cursor.getInt(cursor.getColumnIndex(Column.BUBBLE_EARLIER_MESSAGES.getName())) == 1)
                );
        return generatedHolder;
    }

    /**
     * Columns are found by name, so the order in the select does not matter, but the cursor must
     * include the joined bubble display name, which only the joined queries provide.
     */
    private static MessageHolder newMessageHolderFromDatabaseCursor(Cursor cursor) {
        MessageHolder generatedHolder;
        // The arguments follow the MessageHolder constructor order, not the select order: bubble,
        // participation, avatar and message ids, then the names, body, timestamp, local id and the
        // anonymity flag.
        generatedHolder = new MessageHolder(
                cursor.getInt(cursor.getColumnIndex(Column.BUBBLE_ID.getName())), 
                cursor.getInt(cursor.getColumnIndex(Column.PARTICIPATION_ID.getName())), 
                cursor.getInt(cursor.getColumnIndex(Column.AVATAR_ID.getName())), 
                cursor.getInt(cursor.getColumnIndex(Column.MESSAGE_ID.getName())), 
                cursor.getString(cursor.getColumnIndex(Column.BUBBLE_DISPLAY_NAME.getName())), 
                cursor.getString(cursor.getColumnIndex(Column.SENDER_DISPLAY_NAME.getName())),
                cursor.getString(cursor.getColumnIndex(Column.MESSAGE_BODY.getName())),
                cursor.getLong(cursor.getColumnIndex(Column.MESSAGE_TIMESTAMP.getName())),
                cursor.getInt(cursor.getColumnIndex(Column.LOCAL_ID.getName())),
                (cursor.getInt(cursor.getColumnIndex(Column.SENDER_IS_ANONYMOUS.getName())) == 1)
                );
        return generatedHolder;
    }
}
