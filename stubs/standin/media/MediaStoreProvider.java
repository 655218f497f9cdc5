/*
 * Stands in for the device's media store (the "media" content provider), which Robolectric doesn't
 * have: the external images and videos and their thumbnails, kept in SQLite with the columns the
 * app reads and writes (its own picasa_id among them). Projections, selections and sort orders go
 * to SQLite as given, so "MIN(_id)", "COUNT(*)" and a " LIMIT n" after the sort work as they did on
 * the devices the app was written for. Deleting an image or video row deletes its file, as on a
 * device. A thumbnail request (MediaStore.*.Thumbnails.getThumbnail) gets the item's thumbnail
 * file, or an image's own file when it has none. MediaStore.scanFile (Android's way of turning a
 * camera intent's file:// output into a content:// one, and the media scanner's here) gets the
 * file's image row, or video row for a video file, added as the scanner would when new.
 */
package standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

public class MediaStoreProvider extends ContentProvider {

	/**
	 * Uri codes: twice the table index for the table, one more for one of its rows. A code % 4 of 1
	 * is an image or video row; its thumbnails are in the next table.
	 */
	private static final String[] TABLES = { "images", "image_thumbnails", "video", "video_thumbnails" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String[] paths = { "images/media", "images/thumbnails", "video/media", "video/thumbnails" };
		for (int i = 0; i < paths.length; i++) {
			MATCHER.addURI(MediaStore.AUTHORITY, "external/" + paths[i], 2 * i);
			MATCHER.addURI(MediaStore.AUTHORITY, "external/" + paths[i] + "/#", 2 * i + 1);
		}
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				String media = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER, title TEXT, "
						+ "description TEXT, datetaken INTEGER, date_added INTEGER, mime_type TEXT, latitude REAL, longitude REAL";
				db.execSQL("CREATE TABLE images (" + media + ", orientation INTEGER, picasa_id TEXT)");
				db.execSQL("CREATE TABLE image_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, image_id INTEGER, _data TEXT)");
				db.execSQL("CREATE TABLE video (" + media + ")");
				db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, video_id INTEGER, _data TEXT)");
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
		return mHelper.getReadableDatabase().query(TABLES[code / 2], projection, where(code, selection),
				whereArgs(code, uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insertOrThrow(TABLES[match(uri) / 2], null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = match(uri);
		return mHelper.getWritableDatabase().update(TABLES[code / 2], values, where(code, selection),
				whereArgs(code, uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = match(uri);
		selection = where(code, selection);
		selectionArgs = whereArgs(code, uri, selectionArgs);
		ArrayList<String> files = new ArrayList<String>();
		if (code % 4 < 2) {
			Cursor cursor = mHelper.getReadableDatabase().query(TABLES[code / 2], new String[] { MediaStore.MediaColumns.DATA },
					selection, selectionArgs, null, null, null);
			while (cursor.moveToNext()) {
				files.add(cursor.getString(0));
			}
			cursor.close();
		}
		int count = mHelper.getWritableDatabase().delete(TABLES[code / 2], selection, selectionArgs);
		for (String file : files) {
			new File(file).delete();
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		int code = match(uri);
		return code % 4 == 1 ? value(TABLES[code / 2], MediaStore.MediaColumns.MIME_TYPE, "_id", uri.getLastPathSegment()) : null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int code = match(uri);
		String path = code % 2 == 1 ? value(TABLES[code / 2], MediaStore.MediaColumns.DATA, "_id", uri.getLastPathSegment()) : null;
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal)
			throws FileNotFoundException {
		int code = match(uri);
		if (code % 4 == 1 && mimeTypeFilter.startsWith("image/")) {
			String path = value(TABLES[code / 2 + 1], MediaStore.MediaColumns.DATA, code == 1 ? "image_id" : "video_id",
					uri.getLastPathSegment());
			if (path != null) {
				return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY),
						0, AssetFileDescriptor.UNKNOWN_LENGTH);
			}
		}
		return super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal);
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return super.call(method, arg, extras);
		}
		File file = new File(arg);
		String name = file.getName();
		String type = URLConnection.guessContentTypeFromName(name);
		boolean video = type != null && type.startsWith("video/");
		String table = video ? TABLES[2] : TABLES[0];
		String id = value(table, "_id", MediaStore.MediaColumns.DATA, file.getPath());
		if (id == null) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getPath());
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			values.put(MediaStore.MediaColumns.TITLE, name.replaceFirst("\\.[^.]*$", ""));
			values.put(MediaStore.MediaColumns.MIME_TYPE, type);
			values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
			values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
			id = Long.toString(mHelper.getWritableDatabase().insertOrThrow(table, null, values));
		}
		Bundle result = new Bundle();
		result.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				: MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
		return result;
	}

	private static int match(Uri uri) {
		int code = MATCHER.match(uri);
		if (code < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return code;
	}

	/** A row's Uri selects its id first, then the caller's selection. */
	private static String where(int code, String selection) {
		if (code % 2 == 0) {
			return selection;
		}
		return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private static String[] whereArgs(int code, Uri uri, String[] selectionArgs) {
		if (code % 2 == 0) {
			return selectionArgs;
		}
		ArrayList<String> args = new ArrayList<String>();
		args.add(uri.getLastPathSegment());
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		return args.toArray(new String[args.size()]);
	}

	private String value(String table, String column, String key, String id) {
		Cursor cursor = mHelper.getReadableDatabase().query(table, new String[] { column }, key + " = ?",
				new String[] { id }, null, null, null, "1");
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return value;
	}
}
