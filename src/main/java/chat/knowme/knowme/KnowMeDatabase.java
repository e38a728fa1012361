package chat.knowme.knowme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;

/* KnowMeDatabase class holds the database specific to the KnowMe app and 
 * supports queries related to the database. It is built on Android's
 * "SQLiteOpenHelper" class.
 */
class KnowMeDatabase extends SQLiteOpenHelper {

    static final int
            MODE_NONE = 0, MODE_ONE = 1, MODE_TWO = 2;
    // Stored in place of a missing latitude or longitude
    private final static double
            NO_LATITUDE = 360.0, NO_LONGITUDE = 360.0;

    // Table names of KnowMeDB
    private final static String
            CHATTERS_TABLE = "Chatters", CHATS_TABLE = "Chats", GROUPS_TABLE = "Groups", GROUPS_ACKNOWLEDGEMENTS_TABLE = "GroupsAcknowledgements",
            ORDINARY_NEIGHBORS_TABLE = "OrdinaryNeighbors", FRIENDED_NEIGHBORS_TABLE = "FriendedNeighbors",
            BLOCKED_NEIGHBORS_TABLE = "BlockedNeighbors", GROUPED_NEIGHBORS_TABLE = "GroupedNeighbors";
    /* The application context is initialized in the constructor of KnowMeDB 
     * database class. Hence, this context needs to be initialized before any of 
     * the below member functions are used. 
     */
    private static KnowMeDatabase instance;
    /**
     * Saved by the constructor and read by markGroupAsJoined, HaveIJoinedDiscussion and amIAdmin
     * to look up the user's own serial number; getInstance puts it back to null when construction
     * fails so that a later attempt is not refused by the constructor's guard.
     */
    private static Context appContext;
    /**
     * Full path of the database file under the app's database directory, handed to
     * SQLiteOpenHelper as the database name.
     */
    private static final String DB_PATH = KnowMeApp.DATABASE_DIR + File.separator + "KnowMeDB";
    /**
     * Compiled once in the constructor against the writable database; bindAndInsertMiniprofile and
     * bindAndInsertGroup bind one row into one of these, execute it and clear the bindings. Each
     * uses insert or ignore, so a row that collides with a primary key or unique index is skipped
     * rather than replacing the stored one.
     */
    private SQLiteStatement insertOrdinaryStatement = null, insertFriendedStatement = null,
            insertBlockedStatement = null, insertGroupedStatement = null, insertGroupStatement = null;
    /**
     * Both handles are taken from the helper in the constructor; writes go through
     * writableDatabase and queries through readableDatabase.
     */
    private SQLiteDatabase writableDatabase = null, readableDatabase = null;

    /**
     * Private so that getInstance is the only way in, and getInstance turns the
     * IllegalArgumentException thrown here into a null result.
     */
    private KnowMeDatabase(Context context) {
        // The NULL factory is passed to parent constructor of KnowMeDatabase(), meaning the default SQLiteCursor will be used.
        // The app's version code is used as the database version.
        super(context, DB_PATH, null, KnowMeApp.getVersionCode(context));
        // The version code has already been passed to super as the schema version, because the
        // super call must come first; a failed lookup, reported as -1, is rejected only here.
        if (KnowMeApp.getVersionCode(context) == -1) {
            Log.e("KnowMe", "Error getting product version");
            throw new IllegalArgumentException();
        }
        // A second construction would replace the context the group queries rely on, so it is
        // refused.
        if (appContext != null) {
            Log.e("KnowMe", "Context is being set twice. Are you calling KnowMeDB constructor twice?");
            throw new IllegalArgumentException();
        }
        appContext = context;
        // Initialize database objects - call these functions only after initializing the application's context
        this.writableDatabase = this.getWritableDatabase();
        this.readableDatabase = this.getReadableDatabase();
        // Sixteen placeholders in the column order that bindAndInsertMiniprofile binds, srno first
        // and amifriend last; the friended and blocked statements below share this exact layout.
        insertOrdinaryStatement = writableDatabase.compileStatement(
                "insert or ignore into " + ORDINARY_NEIGHBORS_TABLE + " (srno, handleip, handleregno, username, " +
                        "isconnected, isvisible, gender, dnd, status, latitude, longitude, version, iconurl, " +
                        "lastactivitytime, wallpostscount, amifriend) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        insertFriendedStatement = writableDatabase.compileStatement(
                "insert or ignore into " + FRIENDED_NEIGHBORS_TABLE + " (srno, handleip, handleregno, username, " +
                        "isconnected, isvisible, gender, dnd, status, latitude, longitude, version, iconurl, " +
                        "lastactivitytime, wallpostscount, amifriend) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        insertBlockedStatement = writableDatabase.compileStatement(
                "insert or ignore into " + BLOCKED_NEIGHBORS_TABLE + " (srno, handleip, handleregno, username, " +
                        "isconnected, isvisible, gender, dnd, status, latitude, longitude, version, iconurl, " +
                        "lastactivitytime, wallpostscount, amifriend) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        // Twenty placeholders: creatorsrno and groupsrno come first and isgroupadmin and
        // hasjoinedgroup last, so the shared profile columns move two places right and membersrno
        // takes position 3.
        insertGroupedStatement = writableDatabase.compileStatement(
                "insert or ignore into " + GROUPED_NEIGHBORS_TABLE + " (creatorsrno, groupsrno, membersrno, handleip, handleregno, " +
                        "username, isconnected, isvisible, gender, dnd, status, latitude, longitude, version, iconurl, " +
                        "lastactivitytime, wallpostscount, amifriend, isgroupadmin, hasjoinedgroup) values " +
                        "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        // Thirteen placeholders, bound in this same order by bindAndInsertGroup.
        insertGroupStatement = writableDatabase.compileStatement(
                "insert or ignore into " + GROUPS_TABLE + " (creatorsrno, groupsrno, groupname, amiadmin, " +
                        "status, iconurl, imageurl, memberscount, haveijoined, ispublic, onlyadmincanpost, " +
                        "ismemberprofilepostsvisible, ismemberlocationvisible) " +
                        "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
    }

    /**
     * Returns the shared instance, building it on the first call; the context given on later calls
     * is not used. Returns null when construction fails, and because instance stays null the next
     * call tries again.
     */
    public synchronized static KnowMeDatabase getInstance(Context context) {
        if (null == instance) {
            try {
                // Only IllegalArgumentException is caught, so a SQLite error while opening the
                // database or compiling the statements reaches the caller.
                instance = new KnowMeDatabase(context);
            } catch (IllegalArgumentException e) {
                /* If the version code was not retrieved correctly or the context
                 * was already set, constructor throws IllegalArgumentException().
                 * Just return null.
                 */
                Log.e("KnowMe", "Exception creating KnowMeDB instance: " + e.toString());
                // Cleared so that the constructor's second-context check does not reject the next
                // attempt.
                appContext = null;
                instance = null;
            }
        } else {
            // Repeated calls still get the existing instance; this log line is the only effect.
            Log.e("KnowMe", "KnowMeDB.GetInstance is being called more than once.");
        }
        return instance;
    }

    // The following function is for creating the database and tables in the database
    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
		/*========================CHATTERS_TABLE=================================*/
        db.execSQL("create table if not exists " + KnowMeDatabase.CHATTERS_TABLE
                + " (creatorsrno integer, srno integer, name text, iconurl text, lastmessagetime integer)");	// lastmessagetime is seconds
        // The unique (creatorsrno, srno) pair is what lets insertChatter ignore a repeat chatter.
        // Buddy chatters have creatorsrno 0 and the buddy's srno, while group chatters have the
        // group creator's serial number and the group's srno, as the lastmessagetime update in
        // insertMessage and deleteChatter both assume.
        db.execSQL("create UNIQUE index if not exists creatorsrno_srno_index on "
                + KnowMeDatabase.CHATTERS_TABLE + "(creatorsrno, srno)");
        // Supports getChatters, which orders its result by lastmessagetime.
        db.execSQL("create index if not exists lastmessagetime_index on "
                + KnowMeDatabase.CHATTERS_TABLE + "(lastmessagetime)");
		
		/*========================CHATS_TABLE=================================*/
        db.execSQL("create table if not exists " + KnowMeDatabase.CHATS_TABLE
                + " (srno integer, creatorsrno integer, groupsrno integer, membername text, msgid integer, " +
                "message text, messagebytesfilename text, msgbytestype integer, sentreceived integer, " +
                "msgsenttime integer, msgreceivedtime integer, msgreadtime integer)");	// sentreceived is 1 for sent msg and 0 for received
        // A message is unique per (srno, msgid); insertMessage depends on the constraint error
        // this index raises to drop duplicates and report them as ignored.
        db.execSQL("create UNIQUE index if not exists srno_msgid_index on "
                + KnowMeDatabase.CHATS_TABLE + "(srno, msgid)");
		
		/*========================GROUPS_TABLE=================================*/
        db.execSQL("create table if not exists " + KnowMeDatabase.GROUPS_TABLE
                + " (creatorsrno integer, groupsrno integer, groupname text, amiadmin integer, status text, " +
                "iconurl text, imageurl text, memberscount integer, haveijoined integer, " +
                "ispublic integer, onlyadmincanpost integer, ismemberprofilepostsvisible integer, " +
                "ismemberlocationvisible integer)");
        // One row per group of a creator, which the group flag queries rely on when they treat
        // more than one match as fatal.
        db.execSQL("create UNIQUE index if not exists creatorsrno_groupsrno_index on "
                + KnowMeDatabase.GROUPS_TABLE + "(creatorsrno, groupsrno)");
		
		/*========================NEIGHBORS LISTS=================================*/
        // Create tables for ORDINARY_NEIGHBORS_TABLE, FRIENDED_NEIGHBORS_TABLE, BLOCKED_NEIGHBORS_TABLE and GROUPED_NEIGHBORS_TABLE
        db.execSQL("create table if not exists " + KnowMeDatabase.ORDINARY_NEIGHBORS_TABLE
                + " (srno integer primary key, handleip integer, handleregno integer, username text, " +
                "isconnected integer, isvisible integer, gender integer, dnd integer, status text, latitude real, " +
                "longitude real, version integer, iconurl text, lastactivitytime integer, wallpostscount integer, " +
                "amifriend integer)");
        // The three plain neighbor tables share one layout keyed by srno as primary key, so a
        // neighbor appears at most once in each list; latitude and longitude hold the 360 sentinel
        // when the profile had none.
        db.execSQL("create table if not exists " + KnowMeDatabase.FRIENDED_NEIGHBORS_TABLE
                + " (srno integer primary key, handleip integer, handleregno integer, username text, " +
                "isconnected integer, isvisible integer, gender integer, dnd integer, status text, latitude real, " +
                "longitude real, version integer, iconurl text, lastactivitytime integer, wallpostscount integer, " +
                "amifriend integer)");
        db.execSQL("create table if not exists " + KnowMeDatabase.BLOCKED_NEIGHBORS_TABLE
                + " (srno integer primary key, handleip integer, handleregno integer, username text, " +
                "isconnected integer, isvisible integer, gender integer, dnd integer, status text, latitude real, " +
                "longitude real, version integer, iconurl text, lastactivitytime integer, wallpostscount integer, " +
                "amifriend integer)");
        // Grouped neighbors keep one row per member per group, with membersrno in place of srno,
        // plus the member's admin flag and joined flag.
        db.execSQL("create table if not exists " + KnowMeDatabase.GROUPED_NEIGHBORS_TABLE
                + " (creatorsrno integer, groupsrno integer, membersrno integer, handleip integer, handleregno integer, " +
                "username text, isconnected integer, isvisible integer, gender integer, dnd integer, status text, latitude real, " +
                "longitude real, version integer, iconurl text, lastactivitytime integer, wallpostscount integer, " +
                "amifriend integer, isgroupadmin integer, hasjoinedgroup integer, " +
                "FOREIGN KEY(groupsrno) REFERENCES Groups (srno))");
        // This index is also what makes the compiled grouped insert skip a member already stored
        // for the group, which is why updateMiniprofile deletes before it inserts.
        db.execSQL("create UNIQUE index if not exists creatorsrno_groupsrno_membersrno_index on " +    // member srnos are unique within a group of a creator
                KnowMeDatabase.GROUPED_NEIGHBORS_TABLE + "(creatorsrno, groupsrno, membersrno)");

		/*========================GROUPS ACKNOWLEDGEMENTS LISTS=================================*/
        db.execSQL("create table if not exists " + KnowMeDatabase.GROUPS_ACKNOWLEDGEMENTS_TABLE
                + " (creatorsrno integer, groupsrno integer, msgid integer, buddysrno integer, " +
                "msgreceivedtime integer, msgreadtime integer)");
        // Serves lookups by creator and group, such as the receipt deletion in deleteChatter.
        db.execSQL("create index if not exists groupsrno_index on "
                + KnowMeDatabase.GROUPS_ACKNOWLEDGEMENTS_TABLE + "(creatorsrno, groupsrno)");
        // One receipt row per message and recipient; the ignoring insert in markReceived cannot
        // add a second, so the first received time is the one kept.
        db.execSQL("create UNIQUE index if not exists msgid_buddysrno_index on "
                + KnowMeDatabase.GROUPS_ACKNOWLEDGEMENTS_TABLE + "(msgid, buddysrno)");
    }


    /**
     * Upgrades versions 1, 2 and 6 in place; any other old version just gets
     * the tables created by onCreate().
     */
    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 6 already has every table and only needs the newer group columns added after
        // this block; versions 1 and 2 also need the older columns and tables.
        if (oldVersion != 6) {
            switch (oldVersion) {
                // Case 1 only logs; both 1 and 2 then break out of the switch and run the same
                // steps below.
                case 1:
                    Log.i("KnowMe", "Upgrading from version 1. Nothing to do here.");
                    break;
                case 2:
                    break;
                default:
                    // versions we cant handle, create missing tables only
                    onCreate(db);
                    return;
            }
		    /*========================CHATTERS_TABLE=================================*/
            db.execSQL("alter table " + KnowMeDatabase.CHATTERS_TABLE + " add column creatorsrno integer default 0");
            // Gives the chatters table uniqueness on (creatorsrno, srno) under another index name;
            // the onCreate call at the end adds its own index on the same columns.
            db.execSQL("create UNIQUE index if not exists srno_isgroup_index on "
                    + KnowMeDatabase.CHATTERS_TABLE + "(creatorsrno, srno)");
		
		    /*========================CHATS_TABLE=================================*/
            db.execSQL("alter table " + KnowMeDatabase.CHATS_TABLE + " add column creatorsrno integer default 0");
            // Existing messages get creatorsrno and groupsrno 0, which makes them buddy messages
            // for the selections in getMessages, getPendingMessage and deleteChatter.
            db.execSQL("alter table " + KnowMeDatabase.CHATS_TABLE + " add column groupsrno integer default 0");
            db.execSQL("alter table " + KnowMeDatabase.CHATS_TABLE + " add column membername text");
            // Existing messages read as unread because msgreadtime defaults to 0.
            db.execSQL("alter table " + KnowMeDatabase.CHATS_TABLE + " add column msgreadtime integer default 0");
		
		    /*========================NEIGHBORS=================================*/
            db.execSQL("alter table " + KnowMeDatabase.ORDINARY_NEIGHBORS_TABLE + " add column wallpostscount integer default 0");
            db.execSQL("alter table " + KnowMeDatabase.FRIENDED_NEIGHBORS_TABLE + " add column wallpostscount integer default 0");
            db.execSQL("alter table " + KnowMeDatabase.BLOCKED_NEIGHBORS_TABLE + " add column wallpostscount integer default 0");
            db.execSQL("alter table " + KnowMeDatabase.ORDINARY_NEIGHBORS_TABLE + " add column amifriend integer default 0");
            db.execSQL("alter table " + KnowMeDatabase.FRIENDED_NEIGHBORS_TABLE + " add column amifriend integer default 0");
            db.execSQL("alter table " + KnowMeDatabase.BLOCKED_NEIGHBORS_TABLE + " add column amifriend integer default 0");
		
		    /*========================GROUPS TABLE=================================*/
            db.execSQL("create table if not exists " + KnowMeDatabase.GROUPS_TABLE
                    + " (creatorsrno integer, groupsrno integer, groupname text, amiadmin integer, status text, " +
                    "iconurl text, imageurl text, memberscount integer, haveijoined integer)");
            // The groups table is created here with its older nine columns; the four newer flags
            // are added by the alters after this block, which run for version 6 as well.
            db.execSQL("create UNIQUE index if not exists creatorsrno_groupsrno_index on "
                    + KnowMeDatabase.GROUPS_TABLE + "(creatorsrno, groupsrno)");
            // Created without hasjoinedgroup for the same reason; the alter after the block adds
            // that column on every upgrade path that reaches it.
            db.execSQL("create table if not exists " + KnowMeDatabase.GROUPED_NEIGHBORS_TABLE
                    + " (creatorsrno integer, groupsrno integer, membersrno integer, handleip integer, handleregno integer, " +
                    "username text, isconnected integer, isvisible integer, gender integer, dnd integer, status text, latitude real, " +
                    "longitude real, version integer, iconurl text, lastactivitytime integer, wallpostscount integer, " +
                    "amifriend integer, isgroupadmin integer, " +
                    "FOREIGN KEY(groupsrno) REFERENCES Groups (srno))");
            db.execSQL("create UNIQUE index if not exists creatorsrno_groupsrno_membersrno_index on " +
                    KnowMeDatabase.GROUPED_NEIGHBORS_TABLE + "(creatorsrno, groupsrno, membersrno)");

		    /*========================GROUPS ACKNOWLEDGEMENTS TABLE=================================*/
            db.execSQL("create table if not exists " + KnowMeDatabase.GROUPS_ACKNOWLEDGEMENTS_TABLE
                    + " (creatorsrno integer, groupsrno integer, msgid integer, buddysrno integer, " +
                    "msgreceivedtime integer, msgreadtime integer)");
            db.execSQL("create index if not exists groupsrno_index on "
                    + KnowMeDatabase.GROUPS_ACKNOWLEDGEMENTS_TABLE + "(creatorsrno, groupsrno)");
            db.execSQL("create UNIQUE index if not exists msgid_buddysrno_index on "
                    + KnowMeDatabase.GROUPS_ACKNOWLEDGEMENTS_TABLE + "(msgid, buddysrno)");
        }
		
		/*========================GROUPS TABLE=================================*/
        db.execSQL("alter table " + KnowMeDatabase.GROUPS_TABLE +
                " add column ispublic integer default 0");
        // Groups carried over by the upgrade read as private, open to all posters and hiding
        // member posts and locations, since all four flags default to 0.
        db.execSQL("alter table " + KnowMeDatabase.GROUPS_TABLE +
                " add column onlyadmincanpost integer default 0");
        db.execSQL("alter table " + KnowMeDatabase.GROUPS_TABLE +
                " add column ismemberprofilepostsvisible integer default 0");
        db.execSQL("alter table " + KnowMeDatabase.GROUPS_TABLE +
                " add column ismemberlocationvisible integer default 0");
        // Members carried over default to joined (1), unlike the group flags above, so
        // HaveIJoinedDiscussion keeps accepting group messages for them.
        db.execSQL("alter table " + GROUPED_NEIGHBORS_TABLE +
                " add column hasjoinedgroup integer default 1");
        // Creates any table or index that is still missing; the if-not-exists clauses leave
        // existing ones as they are, so this is harmless after the steps above.
        onCreate(db);
    }


    // Functions to update and insert chatters in list

    synchronized void updateChatter(ChatterRecord chatter) {
        // Only name and icon change; lastmessagetime is untouched and nothing is inserted when no
        // row has these serial numbers.
        ContentValues values = new ContentValues();
        values.put("name", chatter.name);
        values.put("iconurl", chatter.iconUrl);
        writableDatabase.update(
                KnowMeDatabase.CHATTERS_TABLE, values, "srno = ? and creatorsrno = ?",
                new String[]{String.valueOf(chatter.srNo), String.valueOf(chatter.creatorSrNo)});
    }

    // chatter is added to "CHATTERS_TABLE" unless it already exists
    synchronized void insertChatter(ChatterRecord chatter) {
        ContentValues values = new ContentValues();
        values.put("creatorsrno", chatter.creatorSrNo);
        values.put("srno", chatter.srNo);
        values.put("name", chatter.name);
        values.put("iconurl", chatter.iconUrl);
        // Stored in whole seconds: for example 90,500 ms since the epoch becomes 90. On a repeat
        // (creatorsrno, srno) the ignore keeps the old row, its time included.
        values.put("lastmessagetime", System.currentTimeMillis() / 1000);
        writableDatabase.insertWithOnConflict(
                KnowMeDatabase.CHATTERS_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    // Returns 0 when stored, 1 when the message is ignored and 2 when the insert failed
    synchronized int insertMessage(ChatMessage chatMsg) {
        if (chatMsg.sentReceived == false) {    /* check only for newly received messages */
            // Filled in only for member added or removed notifications, and it decides whether
            // such a notification may be kept for a group the user has not joined.
            HubbleV4.KnowMeAddress address = null;
            // Listed types pass on; any type not listed is logged and refused with 1 before
            // anything is written.
            switch (chatMsg.msgType.getNumber()) {
                case HubbleV4.Message.Type.ORDINARY_TEXT_VALUE:
                case HubbleV4.Message.Type.MESSAGEBYTES_IMAGE_VALUE:
                case HubbleV4.Message.Type.MESSAGEBYTES_LOCATION_VALUE:
                case HubbleV4.Message.Type.MESSAGEBYTES_AUDIO_VALUE:
                case HubbleV4.Message.Type.MESSAGEBYTES_VIDEO_VALUE:
                case HubbleV4.Message.Type.NOTIFICATION_SENDER_NOT_FRIEND_VALUE:
                case HubbleV4.Message.Type.MESSAGEBYTES_CONTACT_VALUE:
                case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_JOINED_VALUE:
                case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADMINED_VALUE:
                case HubbleV4.Message.Type.NOTIFICATION_GROUPPROFILE_CHANGED_VALUE:
                case HubbleV4.Message.Type.MESSAGEBYTES_UNKNOWN_17_VALUE:
                case HubbleV4.Message.Type.MESSAGEBYTES_UNKNOWN_18_VALUE:
                    break;
                // group member added/removed notifications carry the member's address file
                case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED_VALUE:
                case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED_VALUE:
                    // A null address makes the join check below refuse the notification when the
                    // user has not joined the group.
                    address = ChattersListManager.getInstance().loadAddress(chatMsg.messageBytesFilename);
                    break;
                // following messages are just not recognized so dont save them
                default:
                    Log.e("KnowMe", "Unsupported message type received:" + chatMsg.msgType + ". Message ignored.");
                    return 1;
            }
            // check if message is for group or buddy and then that we joined the
            // discussion of group
            if (chatMsg.groupSrNo != 0 && !(HaveIJoinedDiscussion(chatMsg.groupSrNo, chatMsg.creatorSrNo))) {
                // Reached only for groups the user has not joined: member added or removed
                // notifications with a loaded address still go through, and every other message is
                // refused.
                if ((chatMsg.msgType != HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED && chatMsg.msgType != HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED)
                        || address == null) {
                    Log.e("KnowMe", "Message for group to which user has not joined discussion. Message ignored.");
                    return 1;
                }
            }
            // if the last message from the same chatter is already a sender-not-friend notification
            // and so is the current one, dont store it again
            ChatMessage[] messages = getMessages(chatMsg.srNo, chatMsg.creatorSrNo, 1);
            if (messages != null && messages[0].msgType == HubbleV4.Message.Type.NOTIFICATION_SENDER_NOT_FRIEND &&
                    chatMsg.msgType == HubbleV4.Message.Type.NOTIFICATION_SENDER_NOT_FRIEND) {
                Log.e("KnowMe", "Sender not friend. Message ignored.");
                return 1;
            }
        }
        ContentValues values = new ContentValues();
        // notification messages are stored without text
        switch (chatMsg.msgType.getNumber()) {
            case HubbleV4.Message.Type.NOTIFICATION_SENDER_NOT_FRIEND_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_JOINED_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADMINED_VALUE:
            case HubbleV4.Message.Type.NOTIFICATION_GROUPPROFILE_CHANGED_VALUE:
                // The caller's object is changed as well, so after this call the caller also sees
                // the emptied text.
                chatMsg.message = "";
                break;
            default:
        }
        // srno, creatorsrno and groupsrno place the message with its chatter: groupsrno 0 marks a
        // buddy chat, a non-zero groupsrno with its creator marks a group chat, matching the
        // selections in getMessages.
        values.put("srno", chatMsg.srNo);
        values.put("creatorsrno", chatMsg.creatorSrNo);
        values.put("groupsrno", chatMsg.groupSrNo);
        values.put("membername", chatMsg.memberName);
        values.put("msgid", chatMsg.msgId);
        values.put("message", chatMsg.message);
        values.put("msgbytestype", chatMsg.msgType.getNumber());
        // Left out when absent, so the column stays null for messages without a file.
        if (chatMsg.messageBytesFilename != null) {
            values.put("messagebytesfilename", chatMsg.messageBytesFilename);
        }
        // 1 marks a message the user sent and 0 one received; findGroupSrNo, findCreatorSrNo and
        // getPendingMessage select on this value.
        values.put("sentreceived", (chatMsg.sentReceived ? 1 : 0));
        values.put("msgsenttime", chatMsg.msgSentTime);
        values.put("msgreceivedtime", chatMsg.msgReceivedTime);
        values.put("msgreadtime", chatMsg.msgReadTime);
        // insertOrThrow is used so a duplicate (srno, msgid) raises SQLiteConstraintException,
        // caught first and reported as ignored (1), while any other SQL failure is reported as
        // failed (2) and skips the chatter update.
        try {
            writableDatabase.insertOrThrow(
                    KnowMeDatabase.CHATS_TABLE, null, values);
        } catch (SQLiteConstraintException e) {
            // Message is inserted only if unique
            Log.e("KnowMe", "SQLite constraint exception occurred. Message ignored. " + e.getMessage());
            return 1;
        } catch (SQLException e) {
            Log.e("KnowMe", "SQLite exception occurred. Message add failed. " + e.getMessage());
            return 2;
        }
        // set last message time irrespective of the fact this is a sent or received message
        ContentValues bindValues = new ContentValues();
        bindValues.put("lastmessagetime", System.currentTimeMillis() / 1000);
        long creatorSrNo = chatMsg.creatorSrNo;
        // A buddy chatter is keyed by the buddy's srno with creatorsrno 0, a group chatter by the
        // creator and the group's serial number. Example: creator 7 and group 12 update chatter
        // row (7, 12), while creator 0 and srno 40 update (0, 40). No chatter row is created when
        // none matches.
        long chatterSrNo = (chatMsg.creatorSrNo == 0) ? chatMsg.srNo : chatMsg.groupSrNo;
        writableDatabase.update(
                KnowMeDatabase.CHATTERS_TABLE, bindValues, "creatorsrno=? and srno=?", new String[]{String.valueOf(creatorSrNo), String.valueOf(chatterSrNo)});
        return 0;
    }


    /**
     * Removes the message row and any receipt rows stored for the same msgid under a buddysrno
     * equal to srNo.
     */
    synchronized void deleteMessage(long srNo, long msgId) {
        writableDatabase.delete(KnowMeDatabase.CHATS_TABLE, "srno=" + srNo + " and msgid = " + msgId, null);
        writableDatabase.delete(KnowMeDatabase.GROUPS_ACKNOWLEDGEMENTS_TABLE, "buddysrno=" + srNo + " and msgid = " + msgId, null);
    }

    // deletes a chatter together with its messages
    void deleteChatter(long chatterSrNo, long creatorSrNo) {
        // For a group chatter every message and receipt of that group goes; for a buddy chatter,
        // the buddy's messages without a creator.
        if (creatorSrNo != 0) {
            writableDatabase.delete(CHATS_TABLE, "creatorsrno = " + creatorSrNo
                    + " and groupsrno = " + chatterSrNo, null);
            writableDatabase.delete(GROUPS_ACKNOWLEDGEMENTS_TABLE, "creatorsrno = " + creatorSrNo
                    + " and groupsrno = " + chatterSrNo, null);
        } else {
            writableDatabase.delete(KnowMeDatabase.CHATS_TABLE, "srno = " + chatterSrNo + " AND CREATORSRNO = 0", null);
        }
        // The chatter row goes last, keyed the same way insertMessage updates its lastmessagetime.
        writableDatabase.delete(KnowMeDatabase.CHATTERS_TABLE, "creatorsrno = " + creatorSrNo + " and srno = "
                + chatterSrNo, null);
    }

    /**
     * Sets msgsenttime on one message: for a group srNo is the group's serial number, for a buddy
     * it is the buddy's and the row must have groupsrno 0. getPendingMessage treats 0 as not yet
     * sent, so a non-zero time here takes the message out of its results.
     */
    synchronized void updateSentTime(long srNo, long creatorSrNo, long msgId, long msgSentTime) {
        ContentValues values = new ContentValues();
        values.put("msgsenttime", msgSentTime);
        if (creatorSrNo != 0) {
            writableDatabase.update(
                    KnowMeDatabase.CHATS_TABLE, values, "creatorsrno = ? and groupsrno = ? and msgid = ?",
                    new String[]{String.valueOf(creatorSrNo), String.valueOf(srNo), String.valueOf(msgId)});

        } else {
            writableDatabase.update(
                    KnowMeDatabase.CHATS_TABLE, values, "srno = ? AND GROUPSRNO = 0 and msgid = ?",
                    new String[]{String.valueOf(srNo), String.valueOf(msgId)});
        }
    }

    /**
     * Looks among the user's sent messages for one in a group with this msgid and returns its
     * group serial number, or 0 when there is none, which markReceived and markRead read as a
     * buddy message. More than one match is treated as fatal.
     */
    private synchronized long findGroupSrNo(long msgId) {
        long groupSrNo = 0;
        String selection = "sentreceived = 1 and groupsrno != 0 and msgid = " + msgId;
        Cursor cursor = readableDatabase.query(KnowMeDatabase.CHATS_TABLE,
                null, selection, null, null, null, null);
        int rowCount = cursor.getCount();
        if (rowCount > 1) {
            throw new RuntimeException("***** FATAL ERROR: Multiple sent messages found for same msgid");
        }
        if (cursor.moveToNext()) {
            groupSrNo = cursor.getLong(cursor.getColumnIndexOrThrow("groupsrno"));
        }
        cursor.close();
        return groupSrNo;
    }

    /**
     * The same lookup as findGroupSrNo, returning the creator serial number instead; 0 again means
     * no sent group message carries this msgid.
     */
    private synchronized long findCreatorSrNo(long msgId) {
        long creatorSrNo = 0;
        String selection = "sentreceived = 1 and creatorsrno != 0 and msgid = " + msgId;
        Cursor cursor = readableDatabase.query(KnowMeDatabase.CHATS_TABLE,
                null, selection, null, null, null, null);
        int rowCount = cursor.getCount();
        if (rowCount > 1) {
            throw new RuntimeException("***** FATAL ERROR: Multiple sent messages found for same msgid");
        }
        if (cursor.moveToNext()) {
            creatorSrNo = cursor.getLong(cursor.getColumnIndexOrThrow("creatorsrno"));
        }
        cursor.close();
        return creatorSrNo;
    }

    /**
     * srNo is the recipient who acknowledged msgId. The receipt counts as a group receipt only
     * when both lookups are non-zero; otherwise the received time is written onto the message row
     * with this srno and msgid.
     */
    synchronized void markReceived(long srNo, long msgId, long msgReceivedTime) {
        long groupSrNo = findGroupSrNo(msgId);
        long creatorSrNo = findCreatorSrNo(msgId);
        if (groupSrNo == 0 || creatorSrNo == 0) {    // buddy message: update the message row itself
            ContentValues values = new ContentValues();
            values.put("msgreceivedtime", msgReceivedTime);
            writableDatabase.updateWithOnConflict(
                    KnowMeDatabase.CHATS_TABLE, values, "srno = ? and msgid = ?",
                    new String[]{String.valueOf(srNo), String.valueOf(msgId)}, SQLiteDatabase.CONFLICT_IGNORE);
        } else {    // group message: insert a row into groups acknowledgements
            ContentValues values = new ContentValues();
            values.put("creatorsrno", creatorSrNo);
            values.put("groupsrno", groupSrNo);
            values.put("msgid", msgId);
            values.put("buddysrno", srNo);
            values.put("msgreceivedtime", msgReceivedTime);
            // The unique (msgid, buddysrno) index turns a repeated receipt into a no-op, so the
            // earliest received time survives.
            writableDatabase.insertWithOnConflict(
                    KnowMeDatabase.GROUPS_ACKNOWLEDGEMENTS_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Routes the read receipt the same way markReceived does, by looking for a sent group message
     * with this msgid.
     */
    synchronized void markRead(long srNo, long msgId, long msgReadTime) {
        ContentValues values = new ContentValues();
        values.put("msgreadtime", msgReadTime);
        long groupSrNo = findGroupSrNo(msgId);
        long creatorSrNo = findCreatorSrNo(msgId);
        if (groupSrNo == 0 || creatorSrNo == 0) {    // buddy message: update the message row itself
            writableDatabase.updateWithOnConflict(
                    KnowMeDatabase.CHATS_TABLE, values, "srno = ? and msgid = ?",
                    new String[]{String.valueOf(srNo), String.valueOf(msgId)}, SQLiteDatabase.CONFLICT_IGNORE);
        } else {    // group message: make sure the acknowledgement row exists, then set the read time
            // Example: a read at time 500 with no earlier receipt creates the row with
            // msgreceivedtime 500, then the update sets msgreadtime 500; with an earlier receipt
            // at 480 the insert is ignored and 480 stays.
            markReceived(srNo, msgId, msgReadTime);
            writableDatabase.updateWithOnConflict(
                    KnowMeDatabase.GROUPS_ACKNOWLEDGEMENTS_TABLE, values, "msgid = ? and buddysrno = ?", new String[]{String.valueOf(msgId), String.valueOf(srNo)}, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Returns chatters ordered by lastmessagetime ascending, so the most recently active chatter
     * comes last. Returns null when the table is empty or the database cannot be opened or read,
     * so callers must handle null as well as an array.
     */
    synchronized ChatterRecord[] getChatters() {
        String[] varNames = {"creatorsrno", "srno", "name", "iconurl"};
        Cursor cursor;
        int index, row_count;
        try {
            cursor = readableDatabase.query(KnowMeDatabase.CHATTERS_TABLE,
                    varNames, null, null, null, null, "lastmessagetime ASC");
            row_count = cursor.getCount();
        } catch (SQLiteCantOpenDatabaseException e) {
            return null;
        } catch (SQLiteDiskIOException e) {
            return null;
        }
        if (row_count == 0) {
            cursor.close();
            return null;
        }
        // Sized from the count taken before reading; the check after the loop logs when the cursor
        // yields fewer rows than counted.
        ChatterRecord[] chatters = new ChatterRecord[row_count];
        index = 0;
        try {
            while (cursor.moveToNext()) {
                chatters[index] = new ChatterRecord(
                        cursor.getLong(cursor.getColumnIndexOrThrow("srno")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("creatorsrno")),
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("iconurl")));
                index++;
            }
        } finally {
            cursor.close();
        }
        if (row_count != index) {
            Log.e("KnowMe", "*** ERROR: row_count " + row_count + " and index " + index + " are not matching");
        }
        return chatters;
    }

    /**
     * Maps a stored msgbytestype back to its enum constant. Codes without a case here, among them
     * ORDINARY_TEXT and the contact and unknown 17 and 18 types, come back as ORDINARY_TEXT.
     */
    private HubbleV4.Message.Type messageTypeFromCode(
            int code) {
        switch (code) {
            case HubbleV4.Message.Type.MESSAGEBYTES_IMAGE_VALUE:
                return HubbleV4.Message.Type.MESSAGEBYTES_IMAGE;
            case HubbleV4.Message.Type.MESSAGEBYTES_LOCATION_VALUE:
                return HubbleV4.Message.Type.MESSAGEBYTES_LOCATION;
            case HubbleV4.Message.Type.MESSAGEBYTES_AUDIO_VALUE:
                return HubbleV4.Message.Type.MESSAGEBYTES_AUDIO;
            case HubbleV4.Message.Type.MESSAGEBYTES_VIDEO_VALUE:
                return HubbleV4.Message.Type.MESSAGEBYTES_VIDEO;
            case HubbleV4.Message.Type.NOTIFICATION_SENDER_NOT_FRIEND_VALUE:
                return HubbleV4.Message.Type.NOTIFICATION_SENDER_NOT_FRIEND;
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED_VALUE:
                return HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADDED;
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED_VALUE:
                return HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_REMOVED;
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_JOINED_VALUE:
                return HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_JOINED;
            case HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADMINED_VALUE:
                return HubbleV4.Message.Type.NOTIFICATION_GROUPMEMBER_ADMINED;
            case HubbleV4.Message.Type.NOTIFICATION_GROUPPROFILE_CHANGED_VALUE:
                return HubbleV4.Message.Type.NOTIFICATION_GROUPPROFILE_CHANGED;
            default:
                return HubbleV4.Message.Type.ORDINARY_TEXT;
        }
    }


    // returns the last 'max' messages of the chatter in insertion order
    synchronized ChatMessage[] getMessages(long chatterSrNo, long creatorSrNo, int max) {
        Cursor cursor;
        // Group chats are selected by creator and group serial number and buddy chats by srno with
        // groupsrno 0, so chatterSrNo is the group's serial number in the first case and the
        // buddy's in the second.
        if (creatorSrNo != 0) {
            // The OFFSET is the chatter's row count minus max, which skips all but the last max
            // rows in rowid order. Example: 10 rows and max 3 give OFFSET 7 and rows 8 to 10,
            // oldest first; with 2 rows the OFFSET is -1, which SQLite treats as 0, so both come
            // back.
            cursor = readableDatabase.rawQuery("SELECT * FROM "
                            + CHATS_TABLE + " WHERE CREATORSRNO = "
                            + creatorSrNo + " AND GROUPSRNO = " + chatterSrNo
                            + " ORDER BY ROWID LIMIT " + max
                            + " OFFSET (SELECT COUNT(*) FROM " + CHATS_TABLE
                            + " WHERE CREATORSRNO = " + creatorSrNo + " AND GROUPSRNO = "
                            + chatterSrNo + ")-" + max,
                    null);
        } else {
            cursor = readableDatabase.rawQuery("SELECT * FROM "
                            + CHATS_TABLE + " WHERE SRNO = " + chatterSrNo
                            + " AND GROUPSRNO = 0"
                            + " ORDER BY ROWID LIMIT " + max
                            + " OFFSET (SELECT COUNT(*) FROM " + CHATS_TABLE
                            + " WHERE SRNO = " + chatterSrNo + " AND GROUPSRNO = 0)-" + max,
                    null);
        }
        int rowCount = cursor.getCount();
        // No messages gives null rather than an empty array; insertMessage's null check depends on
        // this.
        if (rowCount == 0) {
            cursor.close();
            return null;
        }
        // Rows are copied in cursor order, so index 0 holds the oldest returned message and the
        // last index the newest.
        ChatMessage[] chatMessages = new ChatMessage[rowCount];
        int index = 0;
        try {
            while (cursor.moveToNext()) {
                HubbleV4.Message.Type msgType =
                        messageTypeFromCode(cursor.getInt(cursor.getColumnIndexOrThrow("msgbytestype")));
                ChatMessage message = new ChatMessage(
                        cursor.getLong(cursor.getColumnIndexOrThrow("srno")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("groupsrno")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("creatorsrno")),
                        cursor.getString(cursor.getColumnIndexOrThrow("membername")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("msgid")),
                        cursor.getString(cursor.getColumnIndexOrThrow("message")),
                        cursor.getString(cursor.getColumnIndexOrThrow("messagebytesfilename")),
                        msgType,
                        cursor.getInt(cursor.getColumnIndexOrThrow("sentreceived")) == 1,
                        cursor.getLong(cursor.getColumnIndexOrThrow("msgsenttime")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("msgreceivedtime")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("msgreadtime")));
                chatMessages[index] = message;
                index++;
            }
        } finally {
            cursor.close();
        }
        if (rowCount != index) {
            Log.e("KnowMe", "*** ERROR: row_count " + rowCount + " and index " + index + " are not matching");
        }
        return chatMessages;
    }

    synchronized ChatMessage getPendingMessage(long chatterSrNo, long creatorSrNo) {
        /* get the oldest sent message of the chatter which does not have a msgsenttime yet */
        Cursor cursor;
        // Only the user's own sent messages whose msgsenttime is still 0 qualify, and ORDER BY
        // ROWID LIMIT 1 picks the earliest stored of them; updateSentTime removes a message from
        // this set.
        if (creatorSrNo != 0) {
            cursor = readableDatabase.rawQuery("SELECT * FROM "
                            + CHATS_TABLE + " WHERE CREATORSRNO = "
                            + creatorSrNo + " AND GROUPSRNO = " + chatterSrNo
                            + " AND SENTRECEIVED = 1 AND MSGSENTTIME = 0"
                            + " ORDER BY ROWID LIMIT 1",
                    null);
        } else {
            cursor = readableDatabase.rawQuery("SELECT * FROM "
                            + CHATS_TABLE + " WHERE SRNO = " + chatterSrNo
                            + " AND GROUPSRNO = 0"
                            + " AND SENTRECEIVED = 1 AND MSGSENTTIME = 0"
                            + " ORDER BY ROWID LIMIT 1",
                    null);

        }
        int rowCount = cursor.getCount();
        if (rowCount == 0) {
            cursor.close();
            return null;
        }
        // Built as in getMessages, but LIMIT 1 means at most one row, and element 0 is the one
        // returned.
        ChatMessage[] chatMessages = new ChatMessage[rowCount];
        int index = 0;
        try {
            while (cursor.moveToNext()) {
                HubbleV4.Message.Type msgType =
                        messageTypeFromCode(cursor.getInt(cursor.getColumnIndexOrThrow("msgbytestype")));
                ChatMessage message = new ChatMessage(
                        cursor.getLong(cursor.getColumnIndexOrThrow("srno")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("groupsrno")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("creatorsrno")),
                        cursor.getString(cursor.getColumnIndexOrThrow("membername")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("msgid")),
                        cursor.getString(cursor.getColumnIndexOrThrow("message")),
                        cursor.getString(cursor.getColumnIndexOrThrow("messagebytesfilename")),
                        msgType,
                        cursor.getInt(cursor.getColumnIndexOrThrow("sentreceived")) == 1,
                        cursor.getLong(cursor.getColumnIndexOrThrow("msgsenttime")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("msgreceivedtime")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("msgreadtime")));
                chatMessages[index] = message;
                index++;
            }
        } finally {
            cursor.close();
        }
        if (rowCount != index) {
            Log.e("KnowMe", "*** ERROR: row_count " + rowCount + " and index " + index + " are not matching");
        }
        return chatMessages[0];
    }

    /**
     * Maps a list type to its table; any other type leaves the result null.
     */
    private synchronized String tableName(HubbleV4.NeighborsList.Type listType) {
        String tableName = null;
        switch (listType) {
            case ORDINARY_NEIGHBORS:
                tableName = KnowMeDatabase.ORDINARY_NEIGHBORS_TABLE;
                break;
            case BLOCKED_NEIGHBORS:
                tableName = KnowMeDatabase.BLOCKED_NEIGHBORS_TABLE;
                break;
            case FRIENDED_NEIGHBORS:
                tableName = KnowMeDatabase.FRIENDED_NEIGHBORS_TABLE;
                break;
            case GROUPED_NEIGHBORS:
                tableName = KnowMeDatabase.GROUPED_NEIGHBORS_TABLE;
                break;
            default:
                break;
        }
        return tableName;
    }


    /* Builds a NeighborsList of MiniProfiles from the rows of the table for the given list type */
    final synchronized HubbleV4.NeighborsList getNeighborsList(
            HubbleV4.NeighborsList.Type listType, long groupSrNo, long creatorSrNo) {

        Log.i("KnowMe", "KnowMeDB: In GetNeighborsList");

        String tableName = tableName(listType);
        // The result carries SUCCESS and the list type's number as request code, and the list is
        // built with it first, so every early return still hands back a complete empty list.
        HubbleV4.Result neighborsListResult =
                HubbleV4.Result.newBuilder().setStatus(HubbleV4.Result.Type.SUCCESS)
                        .setRequestCode(listType.getNumber()).build();
        HubbleV4.NeighborsList neighborsList =
                HubbleV4.NeighborsList.newBuilder().setNeighborsListResult(neighborsListResult)
                        .setType(listType).setFormat(HubbleV4.NeighborsList.Format.MINIPROFILES)
                        .build();
        Cursor cursor;
        if (listType == HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS) {
            // A grouped list needs both serial numbers to pick its rows; with either one 0 the
            // empty list is returned instead of every group's members.
            if (groupSrNo == 0 || creatorSrNo == 0) {
                Log.e("KnowMe", "Group serial number was not set in GetNeighborsList");
                return neighborsList;
            }
            String selection = "creatorsrno = " + creatorSrNo
                    + " and groupsrno = " + groupSrNo;
            cursor = readableDatabase.query(tableName, null, selection, null, null, null, null);
        } else {
            cursor = readableDatabase.query(tableName, null, null, null, null, null, null);
        }
        int row_count = cursor.getCount();
        if (row_count == 0) {
            cursor.close();
            return neighborsList;
        }
        int index = 0;
        try {
            while (cursor.moveToNext()) {
                String srNoColumnName;
                // Grouped rows keep the member's serial number in membersrno, the plain lists in
                // srno.
                if (listType == HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS) {
                    srNoColumnName = "membersrno";
                } else {
                    srNoColumnName = "srno";
                }
                // isconnected is stored but not read back here: every profile this method builds
                // reports not connected.
                HubbleV4.MiniProfile.Builder builder = HubbleV4.MiniProfile.newBuilder()
                        .setSrNo(cursor.getLong(cursor.getColumnIndexOrThrow(srNoColumnName)))
                        .setHandleIP(cursor.getInt(cursor.getColumnIndexOrThrow("handleip")))
                        .setHandleRegNo(cursor.getLong(cursor.getColumnIndexOrThrow("handleregno")))
                        .setUsername(cursor.getString(cursor.getColumnIndexOrThrow("username")))
                        .setIsConnected(false)
                        .setIsVisible(cursor.getInt(cursor.getColumnIndexOrThrow("isvisible")) == 1)
                        .setGender(cursor.getInt(cursor.getColumnIndexOrThrow("gender")))
                        .setDnd(cursor.getInt(cursor.getColumnIndexOrThrow("dnd")) == 1)
                        .setStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")))
                        .setVersion(cursor.getInt(cursor.getColumnIndexOrThrow("version")))
                        .setIconURL(cursor.getString(cursor.getColumnIndexOrThrow("iconurl")))
                        .setUTCTimeOfLastActivity(
                                cursor.getLong(cursor.getColumnIndexOrThrow("lastactivitytime")))
                        .setWallpostsCount(cursor.getInt(cursor.getColumnIndexOrThrow("wallpostscount")))
                        .setAmIFriend(cursor.getInt(cursor.getColumnIndexOrThrow("amifriend")) == 1);
                HubbleV4.MiniProfile miniProfile = builder.build();
                if (listType == HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS) {
                    // Protobuf messages are immutable, so each extra field means calling
                    // toBuilder, setting it and building again.
                    builder = miniProfile.toBuilder()
                            .setIsGroupAdmin(cursor.getInt(cursor.getColumnIndexOrThrow("isgroupadmin")) == 1)
                            .build().toBuilder();
                    // set has joined field in case of group for a buddy
                    miniProfile = builder.setHasJoinedGroup(cursor.getInt(cursor.getColumnIndexOrThrow("hasjoinedgroup")) == 1).build();
                }
                double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                // The sentinel 360 lies outside any real latitude or longitude, so it reliably
                // marks a coordinate that was never given, and such a field stays unset on the
                // profile.
                if (latitude != NO_LATITUDE) {
                    miniProfile = miniProfile.toBuilder().setLatitude(latitude).build();
                }
                double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                if (longitude != NO_LONGITUDE) {
                    miniProfile = miniProfile.toBuilder().setLongitude(longitude).build();
                }
                // Each profile is appended by rebuilding the whole list, keeping the order in
                // which the cursor returned the rows.
                neighborsList = neighborsList.toBuilder().addMiniprofile(miniProfile).build();
                index++;
            }
        } finally {
            cursor.close();
        }
        if (row_count != index) {
            Log.e("KnowMe", "*** ERROR: row_count " + row_count + " and index " + index + " are not matching");
        }
        return neighborsList;
    }

    /**
     * Binds one profile to the compiled insert for its list, in exactly that statement's
     * placeholder order, and runs it. An unknown list type is logged and nothing is inserted.
     */
    private synchronized void bindAndInsertMiniprofile(
            HubbleV4.NeighborsList.Type listType, long groupSrNo, long creatorSrNo, HubbleV4.MiniProfile miniProfile) {

        SQLiteStatement statement;
        switch (listType) {
            case ORDINARY_NEIGHBORS:
                statement = this.insertOrdinaryStatement;
                break;
            case BLOCKED_NEIGHBORS:
                statement = this.insertBlockedStatement;
                break;
            case FRIENDED_NEIGHBORS:
                statement = this.insertFriendedStatement;
                break;
            case GROUPED_NEIGHBORS:
                statement = this.insertGroupedStatement;
                break;
            default:
                Log.e("KnowMe", "UNKNOWN LIST TYPE IN BindAndExecQueryToInsertMiniprofile. " +
                        "Not inserting miniprofile.");
                return;
        }
        // Placeholders are 1-based and the index advances after each bind, so the order of the
        // calls below must match the column list compiled in the constructor; plain lists end at
        // 16, grouped lists at 20.
        int columnIndex = 1;
        if (listType == HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS) {
            // Zero serial numbers would store rows that getNeighborsList never selects, so they
            // are treated as fatal here.
            if (groupSrNo == 0 || creatorSrNo == 0) {
                throw new RuntimeException("FATAL: Group srno or creator srno is zero " +
                        "in BindAndExecQueryToInsertMiniprofile");
            }
            statement.bindLong(columnIndex++, creatorSrNo);
            statement.bindLong(columnIndex++, groupSrNo);
        }
        statement.bindLong(columnIndex++, miniProfile.getSrNo()); // srno = 1, 3 in case of grps
        statement.bindLong(columnIndex++, miniProfile.getHandleIP());
        statement.bindLong(columnIndex++, miniProfile.getHandleRegNo());
        statement.bindString(columnIndex++, miniProfile.getUsername());
        statement.bindLong(columnIndex++, miniProfile.getIsConnected() ? 1 : 0);
        statement.bindLong(columnIndex++, miniProfile.getIsVisible() ? 1 : 0);
        statement.bindLong(columnIndex++, miniProfile.getGender());
        statement.bindLong(columnIndex++, miniProfile.getDnd() ? 1 : 0);
        statement.bindString(columnIndex++, miniProfile.getStatus());
        // A missing coordinate is stored as the 360 sentinel that getNeighborsList skips when
        // reading back.
        if (miniProfile.hasLatitude()) {
            statement.bindDouble(columnIndex++, miniProfile.getLatitude());
        } else {
            statement.bindDouble(columnIndex++, NO_LATITUDE);
        }
        if (miniProfile.hasLongitude()) {
            statement.bindDouble(columnIndex++, miniProfile.getLongitude());
        } else {
            statement.bindDouble(columnIndex++, NO_LONGITUDE);
        }
        statement.bindLong(columnIndex++, miniProfile.getVersion());
        statement.bindString(columnIndex++, miniProfile.getIconURL());
        statement.bindLong(columnIndex++, miniProfile.getUTCTimeOfLastActivity());
        // wallposts count defaults to 0 when not set
        if (miniProfile.hasWallpostsCount()) {
            statement.bindLong(columnIndex++, miniProfile.getWallpostsCount());
        } else {
            statement.bindLong(columnIndex++, 0);
        }
        statement.bindLong(columnIndex++, miniProfile.getAmIFriend() ? 1 : 0);
        // The two group-only flags fill placeholders 19 and 20 of the grouped statement.
        if (listType == HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS) {
            statement.bindLong(columnIndex++, miniProfile.getIsGroupAdmin() ? 1 : 0);
            statement.bindLong(columnIndex++, miniProfile.getHasJoinedGroup() ? 1 : 0);
        }
        // A result of -1 means no row was written; it is only logged and the method carries on.
        if (statement.executeInsert() == -1) {
            Log.e("KnowMe", "KnowMeDB: Error inserting record in BindAndExecQueryToInsertMiniprofile");
        }
        // Clearing the bindings keeps this profile's values out of the next use of the shared
        // statement.
        statement.clearBindings();
    }

    // The function does a complete DELETE and INSERT
    final synchronized void replaceNeighborsList(
            HubbleV4.NeighborsList.Type listType, long groupSrNo, long creatorSrNo,
            HubbleV4.NeighborsList neighborsList) {
        // A null list leaves the table as it is, whereas a list with no profiles empties it.
        if (neighborsList == null) {
            return;
        }
        if (listType == HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS
                && (groupSrNo == 0 || creatorSrNo == 0)) {
            throw new RuntimeException("FATAL: Group or creator serial number is zero in DB");
        }
        String tableName = tableName(listType);
        // With groupSrNo 0 the selection is null and the whole table is cleared; a grouped list,
        // checked non-zero above, clears only that group's members. Example: creator 7 and group
        // 12 delete the rows where creatorsrno=7 and groupsrno=12.
        String selection = groupSrNo == 0 ? null : "creatorsrno=" + creatorSrNo + " and groupsrno=" + groupSrNo;
        writableDatabase.delete(tableName, selection, null);
        // The inserts run inside one transaction so they are committed together; the delete above
        // runs before the transaction begins.
        writableDatabase.beginTransaction();
        int neighborsListCount = neighborsList.getMiniprofileCount();
        for (int i = 0; i < neighborsListCount; i++) {
            bindAndInsertMiniprofile(listType, groupSrNo, creatorSrNo, neighborsList.getMiniprofile(i));
        }
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    final synchronized void removeFromNeighborsList(HubbleV4.NeighborsList.Type listType,
                                                    long groupSrNo, long creatorSrNo, long memberSrNo) {
        String tableName = tableName(listType);
        // Grouped lists need both serial numbers, and a 0 is only logged, not thrown; memberSrNo
        // then matches membersrno for grouped rows and srno for the other lists.
        if (listType == HubbleV4.NeighborsList.Type.GROUPED_NEIGHBORS) {
            if (groupSrNo == 0 || creatorSrNo == 0) {
                Log.e("KnowMe", "Either creator or group serial number was not set in " +
                        "RemoveFromNeighborsList");
            } else
                writableDatabase.delete(tableName, "creatorsrno=" + creatorSrNo
                        + " and groupsrno=" + groupSrNo + " and membersrno=" + memberSrNo, null);
        } else
            writableDatabase.delete(tableName, "srno=" + memberSrNo, null);
    }


    final synchronized void insertMiniprofile(HubbleV4.NeighborsList.Type listType,
                                              long groupSrNo, long creatorSrNo, HubbleV4.MiniProfile miniProfile) {
        // The single insert gets its own transaction as in replaceNeighborsList; a profile already
        // present is skipped by the statement's insert or ignore.
        writableDatabase.beginTransaction();
        bindAndInsertMiniprofile(listType, groupSrNo, creatorSrNo, miniProfile);
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    final synchronized void updateMiniprofile(HubbleV4.NeighborsList.Type listType,
                                              long groupSrNo, long creatorSrNo, HubbleV4.MiniProfile miniProfile) {
        // remove the old profile from db and then add the new one
        removeFromNeighborsList(listType, groupSrNo, creatorSrNo, miniProfile.getSrNo());
        // The delete has to come first because the compiled insert ignores a row that collides
        // with an existing srno or group member, which would keep the old profile.
        insertMiniprofile(listType, groupSrNo, creatorSrNo, miniProfile);
    }


    final synchronized HubbleV4.GroupsList getGroupsList() {
        Log.i("KnowMe", "KnowMeDB: In GetGroupsList");
        // The request code is the field number of the get-groups-list request, and an empty table
        // gives a list holding only this result.
        HubbleV4.Result groupslistresult =
                HubbleV4.Result.newBuilder().setStatus(HubbleV4.Result.Type.SUCCESS)
                        .setRequestCode(HubbleV4.HubbleRequest.GETGROUPSLIST_FIELD_NUMBER).build();
        HubbleV4.GroupsList groupsList =
                HubbleV4.GroupsList.newBuilder().setGroupslistresult(groupslistresult).build();
        Cursor cursor = readableDatabase.query(KnowMeDatabase.GROUPS_TABLE,
                null, null, null, null, null, null);
        int row_count = cursor.getCount();
        if (row_count == 0) {
            cursor.close();
            return groupsList;
        }
        int index = 0;
        HubbleV4.GroupProfile.Builder builder;
        try {
            while (cursor.moveToNext()) {
                // amiadmin and haveijoined are not copied onto the profile.
                builder = HubbleV4.GroupProfile.newBuilder()
                        .setCreatorSrNo(cursor.getLong(cursor.getColumnIndexOrThrow("creatorsrno")))
                        .setGroupSrNo(cursor.getLong(cursor.getColumnIndexOrThrow("groupsrno")))
                        .setName(cursor.getString(cursor.getColumnIndexOrThrow("groupname")))
                        .setStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")))
                        .setMembersCount(cursor.getInt(cursor.getColumnIndexOrThrow("memberscount")))
                        .setOnlyAdminCanPost(cursor.getInt(cursor.getColumnIndexOrThrow("onlyadmincanpost")) == 1)
                        .setIsPublic(cursor.getInt(cursor.getColumnIndexOrThrow("ispublic")) == 1)
                        .setIsMemberProfilePostsVisible(cursor.getInt(cursor.getColumnIndexOrThrow("ismemberprofilepostsvisible")) == 1)
                        .setIsMemberLocationVisible(cursor.getInt(cursor.getColumnIndexOrThrow("ismemberlocationvisible")) == 1);
                HubbleV4.GroupProfile groupProfile = builder.build();
                // icon and image urls are set only when not empty
                String iconUrl = cursor.getString(cursor.getColumnIndexOrThrow("iconurl"));
                // An empty stored string leaves the field unset on the profile instead of setting
                // it to an empty URL.
                if (iconUrl.length() != 0) {
                    groupProfile = groupProfile.toBuilder().setIconURL(iconUrl).build();
                }
                String imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("imageurl"));
                if (imageUrl.length() != 0) {
                    groupProfile = groupProfile.toBuilder().setImageURL(imageUrl).build();
                }
                groupsList = groupsList.toBuilder().addGroupprofile(groupProfile).build();
                index++;
            }
        } finally {
            cursor.close();
        }
        if (row_count != index) {
            Log.e("KnowMe", "*** ERROR: row_count " + row_count + " and index " + index + " are not matching");
        }
        return groupsList;
    }

    /**
     * Binds one group profile to the compiled 13-column insert in its column order and runs it; a
     * group already stored with the same creator and group serial number is skipped by the insert
     * or ignore.
     */
    private synchronized void bindAndInsertGroup(HubbleV4.GroupProfile groupprofile) {
        SQLiteStatement statement = this.insertGroupStatement;
        int columnIndex = 1;
        // Zero serial numbers are refused before anything is bound, so the shared statement is
        // left clean.
        if (groupprofile.getGroupSrNo() == 0 || groupprofile.getCreatorSrNo() == 0) {
            throw new RuntimeException("FATAL: Group srno or creator srno is zero in BindAndExecQueryToInsertGroupprofile");
        }
        statement.bindLong(columnIndex++, groupprofile.getCreatorSrNo());
        statement.bindLong(columnIndex++, groupprofile.getGroupSrNo());
        statement.bindString(columnIndex++, groupprofile.getName());
        statement.bindLong(columnIndex++, 0);		// amiadmin
        statement.bindString(columnIndex++, groupprofile.getStatus());
        statement.bindString(columnIndex++, groupprofile.getIconURL());
        statement.bindString(columnIndex++, groupprofile.getImageURL());
        statement.bindLong(columnIndex++, groupprofile.getMembersCount());
        statement.bindLong(columnIndex++, 0);		// haveijoined
        statement.bindLong(columnIndex++, (groupprofile.getIsPublic() ? 1 : 0));
        statement.bindLong(columnIndex++, (groupprofile.getOnlyAdminCanPost() ? 1 : 0));
        statement.bindLong(columnIndex++, (groupprofile.getIsMemberProfilePostsVisible() ? 1 : 0));
        statement.bindLong(columnIndex++, (groupprofile.getIsMemberLocationVisible() ? 1 : 0));
        if (statement.executeInsert() == -1) {
            Log.e("KnowMe", "KnowMeDB: Error inserting record in BindAndExecQueryToInsertGroupprofile");
        }
        statement.clearBindings();
    }

    final synchronized void replaceGroupsList(
            HubbleV4.GroupsList groupsList) {
        // A null list keeps the table; otherwise every stored group is deleted and the list's
        // profiles are inserted in one transaction.
        if (groupsList == null) {
            return;
        }
        writableDatabase.delete(KnowMeDatabase.GROUPS_TABLE, null, null);
        writableDatabase.beginTransaction();
        int groupsListCount = groupsList.getGroupprofileCount();
        for (int i = 0; i < groupsListCount; i++) {
            bindAndInsertGroup(groupsList.getGroupprofile(i));
        }
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }


    /**
     * Deletes the one group row for this creator and group; updateGroup calls this before
     * reinserting.
     */
    final synchronized void removeFromGroupsList(long groupSrNo, long creatorSrNo) {
        if (groupSrNo == 0 || creatorSrNo == 0) {
            throw new RuntimeException("FATAL: Group srno or creator srno is zero in RemoveFromGroupsList");
        }
        writableDatabase.delete(KnowMeDatabase.GROUPS_TABLE, "groupsrno=" + groupSrNo
                + " and creatorsrno=" + creatorSrNo, null);
    }


    /**
     * The same single-row transaction as insertMiniprofile, with a duplicate group skipped by the
     * insert or ignore.
     */
    final synchronized void insertGroup(HubbleV4.GroupProfile groupprofile) {
        writableDatabase.beginTransaction();
        bindAndInsertGroup(groupprofile);
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
    }

    final synchronized void updateGroup(HubbleV4.GroupProfile groupprofile) {
        // delete the group record by creator srno and group srno first and then insert
        removeFromGroupsList(groupprofile.getGroupSrNo(), groupprofile.getCreatorSrNo());
        // Without the delete, the unique (creatorsrno, groupsrno) index would make the insert
        // leave the old row in place. Zero serial numbers make the delete throw, so then nothing
        // is inserted.
        insertGroup(groupprofile);
    }

    // marks the own "hasjoinedgroup" flag of the group as set
    synchronized void markGroupAsJoined(long groupSrNo, long creatorSrNo) {
        // The user's own member row is found through the serial number kept in preferences, read
        // with the context saved by the constructor; when no such row exists the update changes
        // nothing.
        if (groupSrNo == 0 || creatorSrNo == 0) {
            throw new RuntimeException("FATAL: Group srno or creator srno is zero in MarkGroupAsJoined");
        }
        ContentValues contentValues = new ContentValues();
        // Nothing here sets it back to 0 other than rewriting the member row through
        // replaceNeighborsList or updateMiniprofile with a profile whose flag is false.
        contentValues.put("hasjoinedgroup", 1);
        writableDatabase.updateWithOnConflict(KnowMeDatabase.GROUPED_NEIGHBORS_TABLE,
                contentValues, "(creatorsrno = ?) and (groupsrno = ?) and (membersrno = ?)",
                new String[]{String.valueOf(creatorSrNo), String.valueOf(groupSrNo),
                        String.valueOf(KnowMePrefs.getSrNo(appContext))}, SQLiteDatabase.CONFLICT_IGNORE);
    }

    // returns the own "hasjoinedgroup" flag of the group
    final synchronized boolean HaveIJoinedDiscussion(long groupSrNo, long creatorSrNo) {
        // Reads the user's own row in the group's member list and returns false when that row is
        // missing or its flag is anything but 1; insertMessage uses this to drop messages for
        // groups not joined.
        if (groupSrNo == 0 || creatorSrNo == 0) {
            throw new RuntimeException("FATAL: Group srno or creator srno is zero in HaveIJoinedTheDiscussion");
        }
        int haveIJoinedFlag = 0;
        String selection = "creatorsrno = " + creatorSrNo
                + " and groupsrno = " + groupSrNo + " and membersrno = " + KnowMePrefs.getSrNo(appContext);
        Cursor cursor = readableDatabase.query(KnowMeDatabase.GROUPED_NEIGHBORS_TABLE,
                null, selection, null, null, null, null);
        int rowCount = cursor.getCount();
        // The unique (creatorsrno, groupsrno, membersrno) index allows one row here, so more than
        // one is treated as fatal.
        if (rowCount > 1) {
            throw new RuntimeException("***** FATAL ERROR: Multiple groups found for same creatorsrno and groupsrno");
        }
        if (cursor.moveToNext()) {
            haveIJoinedFlag = cursor.getInt(cursor.getColumnIndexOrThrow("hasjoinedgroup"));
        }
        cursor.close();
        return (haveIJoinedFlag == 1);
    }

    final synchronized boolean amIAdmin(long groupSrNo, long creatorSrNo) {
        // Reads isgroupadmin from the user's own member row just as HaveIJoinedDiscussion reads
        // hasjoinedgroup; a missing row gives false.
        if (groupSrNo == 0 || creatorSrNo == 0) {
            throw new RuntimeException("FATAL: Group srno or creator srno is zero in AmIAdmin");
        }
        int amIAdminFlag = 0;
        String selection = "creatorsrno = " + creatorSrNo
                + " and groupsrno = " + groupSrNo + " and membersrno = " + KnowMePrefs.getSrNo(appContext);
        Cursor cursor = readableDatabase.query(KnowMeDatabase.GROUPED_NEIGHBORS_TABLE,
                null, selection, null, null, null, null);
        int rowCount = cursor.getCount();
        if (rowCount > 1) {
            throw new RuntimeException("***** FATAL ERROR: Multiple groups found for same creatorsrno and groupsrno");
        }
        if (cursor.moveToNext()) {
            amIAdminFlag = cursor.getInt(cursor.getColumnIndexOrThrow("isgroupadmin"));
        }
        cursor.close();
        return (amIAdminFlag == 1);
    }

    final synchronized boolean canOnlyAdminPost(long groupSrNo, long creatorSrNo) {
        // Reads the group's own row in the groups table rather than a member row; a missing group
        // gives false.
        if (groupSrNo == 0 || creatorSrNo == 0) {
            throw new RuntimeException("FATAL: Group srno or creator srno is zero in CanOnlyAdminPost");
        }
        int canOnlyAdminPostFlag = 0;
        String selection = "creatorsrno = " + creatorSrNo
                + " and groupsrno = " + groupSrNo;
        Cursor cursor = readableDatabase.query(KnowMeDatabase.GROUPS_TABLE,
                null, selection, null, null, null, null);
        int rowCount = cursor.getCount();
        if (rowCount > 1) {
            throw new RuntimeException("***** FATAL ERROR: Multiple groups found for same creatorsrno and groupsrno");
        }
        if (cursor.moveToNext()) {
            canOnlyAdminPostFlag = cursor.getInt(cursor.getColumnIndexOrThrow("onlyadmincanpost"));
        }
        cursor.close();
        return (canOnlyAdminPostFlag == 1);
    }

    final synchronized boolean isMemberProfilePostsVisible(long groupSrNo, long creatorSrNo) {
        // The same lookup as canOnlyAdminPost for the member-posts flag, which is 0 for groups
        // carried over by onUpgrade.
        if (groupSrNo == 0 || creatorSrNo == 0) {
            throw new RuntimeException("FATAL: Group srno or creator srno is zero in IsMemberProfilePostsVisible");
        }
        int isMemberProfilePostsVisibleFlag = 0;
        String selection = "creatorsrno = " + creatorSrNo
                + " and groupsrno = " + groupSrNo;
        Cursor cursor = readableDatabase.query(KnowMeDatabase.GROUPS_TABLE,
                null, selection, null, null, null, null);
        int rowCount = cursor.getCount();
        if (rowCount > 1) {
            throw new RuntimeException("***** FATAL ERROR: Multiple groups found for same creatorsrno and groupsrno");
        }
        if (cursor.moveToNext()) {
            isMemberProfilePostsVisibleFlag = cursor.getInt(cursor.getColumnIndexOrThrow("ismemberprofilepostsvisible"));
        }
        cursor.close();
        return (isMemberProfilePostsVisibleFlag == 1);
    }

    final synchronized boolean isMemberLocationVisible(long groupSrNo, long creatorSrNo) {
        // The same lookup again for the member-location flag; a 0, the upgrade default, or a
        // missing group both give false.
        if (groupSrNo == 0 || creatorSrNo == 0) {
            throw new RuntimeException("FATAL: Group srno or creator srno is zero in IsMemberLocationVisible");
        }
        int isMemberLocationVisibleFlag = 0;
        String selection = "creatorsrno = " + creatorSrNo
                + " and groupsrno = " + groupSrNo;
        Cursor cursor = readableDatabase.query(KnowMeDatabase.GROUPS_TABLE,
                null, selection, null, null, null, null);
        int rowCount = cursor.getCount();
        if (rowCount > 1) {
            throw new RuntimeException("***** FATAL ERROR: Multiple groups found for same creatorsrno and groupsrno");
        }
        if (cursor.moveToNext()) {
            isMemberLocationVisibleFlag = cursor.getInt(cursor.getColumnIndexOrThrow("ismemberlocationvisible"));
        }
        cursor.close();
        return (isMemberLocationVisibleFlag == 1);
    }
}
