// Stand-in for the device's calendar provider (authority com.android.calendar), a part of the
// Android host that Robolectric does not have. It keeps the Calendars and Events tables in an
// in-memory SQLite database and answers the queries, inserts, updates and deletes that the app
// makes through CalendarContract. The README's start command and the tests register it.
package standin.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

/**
 * Runs each query, insert, update and delete on the SQLite table named by the URI's first path
 * segment. There is no URI matching, so an ID at the end of a URI is ignored and only the
 * selection picks rows. The helper is built in onCreate, and the tables are created on the first
 * read or write call.
 */
public class CalendarProvider extends ContentProvider {

    private SQLiteOpenHelper database;

    @Override
    public boolean onCreate() {
        // A null name makes SQLiteOpenHelper keep the database in memory, so data lasts only as
        // long as this provider instance. Version 1 means onUpgrade never runs.
        database = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Only these columns exist, so a value for any other CalendarContract column makes
                // SQLite reject the row, and insert then yields -1.
                db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.ACCOUNT_TYPE + " TEXT, "
                        + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.OWNER_ACCOUNT + " TEXT, "
                        + Calendars.CALENDAR_COLOR + " INTEGER)");
                db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Events.CALENDAR_ID + " INTEGER, " + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, "
                        + Events.ALL_DAY + " INTEGER, " + Events.TITLE + " TEXT, " + Events.DESCRIPTION + " TEXT, "
                        + Events.EVENT_LOCATION + " TEXT, " + Events.EVENT_COLOR + " INTEGER, "
                        + Events.EVENT_TIMEZONE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** "calendars" or "events", the first segment of the content URI. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row ID is appended to the given URI, so .../events with new row 7 gives
        // .../events/7. A failed insert appends -1.
        return ContentUris.withAppendedId(uri, database.getWritableDatabase().insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed. A null selection changes every row of the table,
        // even when the URI ends in an ID.
        return database.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
