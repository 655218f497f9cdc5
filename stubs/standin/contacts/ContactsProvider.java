/*
 * Stands in for the device's contacts (the "com.android.contacts" content provider), which
 * Robolectric doesn't have: contacts (name, star, photo id) and their data rows (e-mail addresses,
 * photos with the picture in data15) in SQLite. The data Uri and the e-mail data Uri read each data
 * row with its contact's columns.
 */
package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactsProvider extends ContentProvider {

	private static final int CONTACTS = 0;
	private static final int DATA = 1;
	private static final int EMAILS = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, "
						+ "starred INTEGER DEFAULT 0, photo_id INTEGER)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT, "
						+ "data1 TEXT, data4 TEXT, data15 BLOB)");
				db.execSQL("CREATE VIEW data_view AS SELECT data._id AS _id, contact_id, mimetype, data1, data4, data15, "
						+ "display_name, starred, photo_id FROM data JOIN contacts ON contacts._id = contact_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = match(uri);
		if (code == EMAILS) {
			ArrayList<String> args = new ArrayList<String>();
			args.add(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
			selection = ContactsContract.Data.MIMETYPE + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
			selectionArgs = args.toArray(new String[args.size()]);
		}
		return mHelper.getReadableDatabase().query(code == CONTACTS ? "contacts" : "data_view", projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Rows go straight into contacts or data here; the real provider refuses inserts on the
		// contacts Uri and takes data rows keyed by raw_contact_id.
		long id = mHelper.getWritableDatabase().insertOrThrow(match(uri) == CONTACTS ? "contacts" : "data", null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The real provider updates and deletes rows; this stub throws on both.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		// The real provider gives a MIME type for each Uri; this stub gives null.
		return null;
	}

	private static int match(Uri uri) {
		int code = MATCHER.match(uri);
		if (code < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return code;
	}
}
