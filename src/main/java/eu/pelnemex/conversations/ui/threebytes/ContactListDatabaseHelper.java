package eu.pelnemex.conversations.ui.threebytes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The old friends list, "callhistory.db" with the table contactlist(friendname, friendnumber, flag), that
 * LandingActivity.importOldFriends reads once and then deletes.
 */
public class ContactListDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "callhistory.db";
    private static final int DATABASE_VERSION = 1;

    public ContactListDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contactlist (friendname TEXT, friendnumber TEXT, flag INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
