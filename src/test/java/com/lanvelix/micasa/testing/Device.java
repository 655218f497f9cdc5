package com.lanvelix.micasa.testing;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import standin.contacts.ContactsProvider;
import standin.media.MediaStoreProvider;

/**
 * The device's media store and contacts: registers the stand-in providers and adds files and
 * contacts to them as the device's camera, media scanner and contacts app would.
 */
public final class Device {

	public static void register() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Writes a 64x48 JPEG into dir and adds it, added when taken (dateTaken in ms); a zero
	 * coordinate means no location. Returns its media store id.
	 */
	public static int addPhoto(Context context, File dir, String name, long dateTaken, double lat, double lng)
			throws Exception {
		File file = StandinServer.jpeg(new File(dir, name), 64, 48);
		ContentValues values = media(file, "image/jpeg", dateTaken);
		if (lat != 0 && lng != 0) {
			values.put(MediaStore.Images.Media.LATITUDE, lat);
			values.put(MediaStore.Images.Media.LONGITUDE, lng);
		}
		return insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Writes a small video file (bytes nothing decodes) into dir and adds it with a JPEG frame in
	 * dir/.thumbnails as its thumbnail. Returns its media store id.
	 */
	public static int addVideo(Context context, File dir, String name, long dateTaken) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), new byte[2048]);
		int id = insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, media(file, "video/mp4", dateTaken));
		File frames = new File(dir, ".thumbnails");
		frames.mkdirs();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Thumbnails.VIDEO_ID, id);
		values.put(MediaStore.Video.Thumbnails.DATA, StandinServer.jpeg(new File(frames, id + ".jpg"), 64, 48).getPath());
		insert(context, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, values);
		return id;
	}

	public static void addContact(Context context, String name, String email, boolean starred) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		contact.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
		ContentValues data = new ContentValues();
		data.put(ContactsContract.Data.CONTACT_ID, ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact)));
		data.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		data.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email);
		resolver.insert(ContactsContract.Data.CONTENT_URI, data);
	}

	/** The row the media scanner makes for a new file; the title is the name without extension. */
	private static ContentValues media(File file, String type, long dateTaken) {
		ContentValues values = new ContentValues();
		String name = file.getName();
		values.put(MediaStore.MediaColumns.DATA, file.getPath());
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.lastIndexOf('.')));
		values.put(MediaStore.MediaColumns.MIME_TYPE, type);
		values.put(MediaStore.MediaColumns.DATE_ADDED, dateTaken / 1000);
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		return values;
	}

	private static int insert(Context context, Uri uri, ContentValues values) {
		return (int) ContentUris.parseId(context.getContentResolver().insert(uri, values));
	}
}
