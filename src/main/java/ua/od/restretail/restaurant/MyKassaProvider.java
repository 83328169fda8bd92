/*
 * Keeps the waiter's open orders in a local SQLite table and serves it as a ContentProvider under
 * the kassa authority. The nested helper creates the table on first open and drops and recreates
 * it when DATABASE_VERSION rises. query turns a single-row URI into an _id selection. insert and
 * delete notify observers so cursors on the table can reload. getType picks the item or directory
 * MIME type from the same matcher.
 */
package ua.od.restretail.restaurant;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The open orders of the waiter as the back office lists them (kassa.php), in the single table
 * "kassa" through CONTENT_URI. "elements" addresses all rows and "elements/<id>" one row by _id.
 */
public class MyKassaProvider extends ContentProvider {

	// Column names of the table.
	public static final String KEY_ID = "_id";
	public static final String TER = "ter";
	public static final String NUM = "num";
	public static final String SUM = "sum";
	public static final String STL = "stl";
	public static final String AKT = "akt";
	public static final String STAT = "stat";
	public static final String SKID = "skid";
	public static final String DAT = "dat";

	// The content URI for this table.
	public static final Uri CONTENT_URI =
	    Uri.parse("content://ua.od.restretail.provider.kassa/elements");

	/**
	 * Codes the matcher returns. Any other URI yields NO_MATCH, which query and getType handle
	 * like ALLROWS.
	 */
	private static final int ALLROWS = 1;
	private static final int SINGLE_ROW = 2;

	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	    uriMatcher.addURI("ua.od.restretail.provider.kassa", "elements", ALLROWS);
	    // # matches only a numeric segment, so "elements/7" is SINGLE_ROW and "elements/abc" is
	    // NO_MATCH.
	    uriMatcher.addURI("ua.od.restretail.provider.kassa", "elements/#", SINGLE_ROW);
	}

	private static class KassaSQLiteOpenHelper extends SQLiteOpenHelper {

	    private static final String DATABASE_TABLE = "kassa";
	    private static final int DATABASE_VERSION = 1;
	    private static final String DATABASE_NAME = "kassaDatabase.db";

	    /**
	     * _id is an autoincrement key; sum, stat, skid and dat are stored as text and the rest as
	     * integers.
	     */
	    private static final String DATABASE_CREATE =
	      "create table " + DATABASE_TABLE + " (" +
	      KEY_ID + " integer primary key autoincrement, " +
	      TER    + " integer," +
	      NUM    + " integer," +
	      SUM    + " text,"    +
	      STL    + " integer," +
	      AKT    + " integer," +
	      STAT   + " text,"    +
	      SKID   + " text,"    +
	      DAT    + " text);";

	    public KassaSQLiteOpenHelper(Context context) {
	    	// No cursor factory is given. The database file is opened or created only on the first
	    	// getReadableDatabase or getWritableDatabase call.
	    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }

	    @Override
	    public void onCreate(SQLiteDatabase _db) {
	    	_db.execSQL(DATABASE_CREATE);
	    }

	    // The table only mirrors the back office, so an upgrade starts it afresh.
	    @Override
	    public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
	    	_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
	    	onCreate(_db);
	    }
	}

	private KassaSQLiteOpenHelper myOpenHelper;

	@Override
	public boolean onCreate() {
		// Opening the database is deferred to the first query or write; returning true reports a
		// successful start.
		myOpenHelper = new KassaSQLiteOpenHelper(getContext());
		return true;
	}

	// A row URI selects that row by _id; otherwise the caller's selection applies.
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uriMatcher.match(uri) == SINGLE_ROW) {
			// The caller's selection is replaced: for "elements/7" the query runs with _id=? and
			// the argument "7".
			selection = KEY_ID + "=?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		// The three nulls are the table-name handling defaults of query: no group by and no
		// having.
		return myOpenHelper.getReadableDatabase().query(KassaSQLiteOpenHelper.DATABASE_TABLE,
				projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// With a null selection SQLite deletes every row and returns how many there were.
		int deleteCount = myOpenHelper.getWritableDatabase().delete(KassaSQLiteOpenHelper.DATABASE_TABLE,
				selection, selectionArgs);
		// Observers of the passed URI, and of URIs above it, are told to reload.
		getContext().getContentResolver().notifyChange(uri, null);
		return deleteCount;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = myOpenHelper.getWritableDatabase().insert(KassaSQLiteOpenHelper.DATABASE_TABLE, null, values);
		// SQLite's insert returns -1 on failure; null then goes back to the resolver's caller and
		// nothing is notified.
		if (id < 0) return null;
		Uri insertedUri = ContentUris.withAppendedId(CONTENT_URI, id);
		getContext().getContentResolver().notifyChange(insertedUri, null);
		return insertedUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return myOpenHelper.getWritableDatabase().update(KassaSQLiteOpenHelper.DATABASE_TABLE,
				values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Only a numeric row URI is an item; everything else, unmatched URIs included, gets the
		// directory type.
		return uriMatcher.match(uri) == SINGLE_ROW ? "vnd.android.cursor.item/vnd.restretail.kassa"
				: "vnd.android.cursor.dir/vnd.restretail.kassa";
	}
}
