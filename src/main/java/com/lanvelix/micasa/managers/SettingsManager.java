/*
 * Static accessors over the app's default shared preferences, plus helpers that build cache,
 * download and temporary file paths from those settings. Each getter reads a key named by a string
 * resource and returns a fixed or resource default when the key is absent. Each setter commits its
 * key synchronously. Cache paths nest as the external cache directory, then a persistent or
 * volatile root, then a per-user directory, then a category path; album cache paths also embed the
 * current thumbnail and photo size settings. Default album ids are delegated to
 * DefaultAlbumHelper, keyed by account email.
 */
package com.lanvelix.micasa.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.db.DefaultAlbumHelper;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.models.WebPhoto;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsManager {

	public static final String STORAGE_NAMESPACE = "com.lanvelix.micasa";
	public static final String DOWNLOAD_NAMESPACE = "com.lanvelix.micasa/download";

	public static final String SIZE_PHOTO = "1024u";
	
	/**
	 * Categories are relative paths that getCachePath resolves under the per-user directory; the
	 * meta entries put a subdirectory or a file inside a shared meta directory.
	 */
	public static final String CACHE_DIR_MEDIA = "media";
	public static final String CACHE_DIR_ALBUMS = "meta/albums";
	public static final String CACHE_DIR_SEARCH = "meta/search";
	
	public static final String CACHE_FILE_ALBUMS = "meta/albums.xml";
	public static final String CACHE_FILE_RECENT = "meta/recent.xml";
	public static final String CACHE_FILE_FEATURED = "meta/featured.xml";

	public static final String DEFAULT_ALBUM_TYPE = "Default";

	/**
	 * Every accessor fetches the default preferences afresh through this call instead of holding a
	 * reference.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Compares the manufacturer string exactly, case included; hasNativeAccounts is its negation
	 * and also supplies the default for getUseNativeAccounts.
	 */
	public static boolean isAmazon() {
		return "Amazon".equals(Build.MANUFACTURER);
	}
	
	/**
	 * Builds a new account object on each call; missing string keys come back as null and a
	 * missing auth time as 0, so a never-stored account has no email or tokens.
	 */
	public static PicasaAccount getCurrentAccount(Context context) {
		PicasaAccount account = new PicasaAccount();
		account.setEmail(getPrefs(context).getString("account_email", null));
		account.setAuthToken(getPrefs(context).getString("account_auth_token", null));
		account.setRefreshToken(getPrefs(context).getString("account_refresh_token", null));
		account.setAuthTime(getPrefs(context).getLong("account_auth_time", 0));
		return account;
	}

	/**
	 * A null argument is replaced by a fresh account, whose getter values then overwrite every
	 * stored key. Each key is committed in its own edit, so the four writes are separate
	 * synchronous commits rather than one atomic update.
	 */
	public static void setCurrentAccount(Context context, PicasaAccount account) {
		if (account == null) account = new PicasaAccount();
		getPrefs(context).edit().putString("account_email", account.getEmail()).commit();
		getPrefs(context).edit().putString("account_auth_token", account.getAuthToken()).commit();
		getPrefs(context).edit().putString("account_refresh_token", account.getRefreshToken()).commit();
		getPrefs(context).edit().putLong("account_auth_time", account.getAuthTime()).commit();
	}
	
	public static boolean hasNativeAccounts() {
		return !isAmazon();
	}
	
	/**
	 * When the user never set this preference, the value from hasNativeAccounts is used, so
	 * devices matched by isAmazon default to false.
	 */
	public static boolean getUseNativeAccounts(Context context) {
		return getPrefs(context).getBoolean(context.getString(R.string.ACCOUNTS_USE_NATIVE), hasNativeAccounts());
	}

	public static void setUseNativeAccounts(Context context, boolean value) {
		getPrefs(context).edit().putBoolean(context.getString(R.string.ACCOUNTS_USE_NATIVE), value).commit();
	}

	public static boolean getHideSpecialAlbums(Context context) {
		return getPrefs(context).getBoolean(context.getString(R.string.HIDE_SPECIAL_ALBUMS), false);
	}

	/**
	 * Both the stored preference and its resource default are indices into the
	 * THUMBNAIL_SIZE_SPECS array, and the preference stores the index as a string.
	 */
	public static Size getThumbnailSize(Context context) {
		int index = Integer.parseInt(context.getString(R.string.THUMBNAIL_SIZE_DEFAULT));
		String[] prefSizeSpecs = context.getResources().getStringArray(R.array.THUMBNAIL_SIZE_SPECS);

		// A non-numeric stored value is logged and the resource default index is kept; the array
		// lookup below sits outside the try, so the index must be within the array.
		try {
			String pref = getPrefs(context).getString(context.getString(R.string.THUMBNAIL_SIZE), Integer.toString(index));
			index = Integer.parseInt(pref);
		} catch (Exception ex) {
			Log.e(SettingsManager.class.getName(), ex.toString());
		}

		return new Size(prefSizeSpecs[index]);
	}

	/**
	 * Returns entry 0 of the specs array whatever size the user has chosen.
	 */
	public static Size getSmallestThumbnailSize(Context context) {
		String[] prefSizeSpecs = context.getResources().getStringArray(R.array.THUMBNAIL_SIZE_SPECS);
		return new Size(prefSizeSpecs[0]);
	}

	/**
	 * Unlike getThumbnailSize, this preference stores the size spec string itself rather than an
	 * index.
	 */
	public static Size getPhotoSize(Context context) {
		String sizeSpec = getPrefs(context).getString(context.getString(R.string.BROWSING_RESOLUTION), context.getString(R.string.BROWSING_RESOLUTION_DEFAULT));
		return new Size(sizeSpec);
	}
	
	/**
	 * Selects the persistent or volatile subtree under the app's external cache directory.
	 */
	public static File getRootCachePath(Context context, boolean persistent) {
		return new File(context.getExternalCacheDir(), persistent ? "persistent" : "volatile");
	}
	
	public static File getCachePath(Context context, PicasaAccount account, boolean persistent, String category) {
		// Persistence is downgraded to volatile when there is no account or the account is
		// impersonating, so only an account's own data reaches the persistent tree.
		persistent = persistent && account != null && !account.isImpersonating();
		File rootPath = getRootCachePath(context, persistent);
		// A null account uses the shared directory named all. Example: account null, category
		// meta/recent.xml and persistent true give <external cache>/volatile/all/meta/recent.xml.
		String userName = account == null ? "all" : account.getUserName();
		File userPath = new File(rootPath, userName);
		return new File(userPath, category);
	}
	
	/**
	 * Media is split further by size spec, so each rendered size gets its own directory under
	 * media.
	 */
	public static File getMediaCachePath(Context context, PicasaAccount account, boolean persistent, Size size) {
		return new File(getCachePath(context, account, persistent, CACHE_DIR_MEDIA), size.getSizeSpec());
	}

	public static File getRecentCacheFile(Context context, PicasaAccount account, boolean persistent) {
		return getCachePath(context, account, persistent, CACHE_FILE_RECENT);
	}

	public static File getAlbumListCacheFile(Context context, PicasaAccount account, boolean persistent) {
		return getCachePath(context, account, persistent, CACHE_FILE_ALBUMS);
	}
	
	public static File getAlbumCacheFile(Context context, PicasaAccount account,  WebAlbum album, boolean persistent) {
		// Embedding both size specs in the path means that changing either the thumbnail or the
		// photo size setting reads a separate cache. Example: thumbnail spec a and photo spec b
		// give meta/albums/a-b/<album id>.
		String sizeHash = getThumbnailSize(context).getSizeSpec() + "-" + getPhotoSize(context).getSizeSpec();
		return new File(getCachePath(context, account, persistent, CACHE_DIR_ALBUMS), sizeHash + "/" + album.getId());
	}

	/**
	 * Featured content is account-independent and always volatile, so it lands under the all
	 * directory.
	 */
	public static File getFeaturedCacheFile(Context context) {
		return getCachePath(context, null, false, CACHE_FILE_FEATURED);
	}

	public static File getSearchCacheFile(Context context, String query) {
		// Null is treated the same as the empty query. The file is named by the query's String
		// hashCode, giving meta/search/<hash>.xml in the shared volatile directory.
		if (query == null) query = "";
		return getCachePath(context, null, false, CACHE_DIR_SEARCH + "/" + query.hashCode() + ".xml");
	}
	
	/**
	 * Local media caches sit directly under the persistent root, outside any per-user directory.
	 */
	public static File getLocalPhotoCachePath(Context context) {
		File rootPath = getRootCachePath(context, true);
		return new File(rootPath, "local/photo");
	}
	
	public static File getLocalVideoCachePath(Context context) {
		File rootPath = getRootCachePath(context, true);
		return new File(rootPath, "local/video");
	}

	/**
	 * Reads the stored account and delegates to the two-argument overload; any exception is logged
	 * and null is returned.
	 */
	public static String getDefaultAlbumId(Context context) {
		String defaultAlbumId = null;
		try {
			PicasaAccount account = getCurrentAccount(context);
			defaultAlbumId = getDefaultAlbumId(context, account);
		} catch (Exception ex) {
			Log.e(SettingsManager.class.getName(), ex.toString());
		}
		return defaultAlbumId;
	}
	
	/**
	 * The helper looks the album up by email; a null account or any helper failure is logged and
	 * yields null instead of throwing.
	 */
	public static String getDefaultAlbumId(Context context, PicasaAccount account) {
		String albumId = null;
		try {
			DefaultAlbumHelper helper = new DefaultAlbumHelper(context);
			albumId = helper.get(account.getEmail());
		} catch (Exception ex) {
			Log.e(SettingsManager.class.getName(), ex.toString());
		}
		return albumId;	
	}
	
	/**
	 * Unlike the getters, this method lets exceptions propagate, and the account must not be null.
	 */
	public static void setDefaultAlbumId(Context context, PicasaAccount account, String albumId) {
		DefaultAlbumHelper helper = new DefaultAlbumHelper(context);
		String email = account.getEmail();
		helper.set(email, albumId);
	}
	
	public static String getAlbumSort(Context context) {
		return getPrefs(context).getString(context.getString(R.string.WEB_ALBUM_SORT), context.getString(R.string.WEB_ALBUM_SORT_BY_DATE));
	}

	public static void setAlbumSort(Context context, String value) {
		getPrefs(context).edit().putString(context.getString(R.string.WEB_ALBUM_SORT), value).commit();
	}
	
	/**
	 * Web photo sort is stored as an int, while the local sorts below are stored as strings; a key
	 * must keep one type, because SharedPreferences throws ClassCastException when a getter of
	 * another type reads it.
	 */
	public static int getWebPhotoSort(Context context) {
		return getPrefs(context).getInt(context.getString(R.string.WEB_PHOTO_SORT), context.getResources().getInteger(R.integer.WEB_PHOTO_SORT_BY_POSITION_DESC));
	}

	public static void setWebPhotoSort(Context context, int value) {
		getPrefs(context).edit().putInt(context.getString(R.string.WEB_PHOTO_SORT), value).commit();
	}

	public static int getLocalPhotoGroup(Context context) {
		return getPrefs(context).getInt(context.getString(R.string.LOCAL_PHOTO_GROUP), 0);
	}

	public static void setLocalPhotoGroup(Context context, int value) {
		getPrefs(context).edit().putInt(context.getString(R.string.LOCAL_PHOTO_GROUP), value).commit();
	}

	public static int getLocalVideoGroup(Context context) {
		return getPrefs(context).getInt(context.getString(R.string.LOCAL_VIDEO_GROUP), 0);
	}

	public static void setLocalVideoGroup(Context context, int value) {
		getPrefs(context).edit().putInt(context.getString(R.string.LOCAL_VIDEO_GROUP), value).commit();
	}

	/**
	 * Parses the stored string. The setter writes Integer.toString, so values round-trip, but a
	 * non-numeric stored value throws NumberFormatException to the caller.
	 */
	public static int getLocalPhotoSort(Context context) {
		return Integer.parseInt(getPrefs(context).getString(context.getString(R.string.LOCAL_PHOTO_SORT), context.getString(R.string.MEDIA_SORT_BY_DATE_DESCENDING)));
	}

	public static void setLocalPhotoSort(Context context, int value) {
		getPrefs(context).edit().putString(context.getString(R.string.LOCAL_PHOTO_SORT), Integer.toString(value)).commit();
	}

	/**
	 * Uses the same string-encoded scheme as getLocalPhotoSort, under its own key.
	 */
	public static int getLocalVideoSort(Context context) {
		return Integer.parseInt(getPrefs(context).getString(context.getString(R.string.LOCAL_VIDEO_SORT), context.getString(R.string.MEDIA_SORT_BY_DATE_DESCENDING)));
	}

	public static void setLocalVideoSort(Context context, int value) {
		getPrefs(context).edit().putString(context.getString(R.string.LOCAL_VIDEO_SORT), Integer.toString(value)).commit();
	}

	/**
	 * The preference holds seconds as a string, and the method returns milliseconds. Example: a
	 * stored 5 gives 5000; an absent or unparsable value keeps 3 and gives 3000, and the exception
	 * is swallowed.
	 */
	public static int getSlideShowInterval(Context context) {
		int interval = 3;
		try {
			String key = context.getString(R.string.SLIDESHOW_INTERVAL);
			interval = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(key, Integer.toString(interval)));
		} catch (Exception ex) {}
		return interval * 1000;
	}

	public static boolean getSlideshowRandom(Context context) {
		String key = context.getString(R.string.SLIDESHOW_RANDOM);
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
	}
	
	public static boolean getStickyCaptions(Context context) {
		String key = context.getString(R.string.STICKY_CAPTIONS);
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
	}

	public static int getContactFilter(Context context) {
		return getPrefs(context).getInt(context.getString(R.string.CONTACT_FILTER), context.getResources().getInteger(R.integer.CONTACT_FILTER_FAVORITES_ONLY));
	}
	
	public static void setContactFilter(Context context, int value) {
		getPrefs(context).edit().putInt(context.getString(R.string.CONTACT_FILTER), value).commit();
	}

	public static boolean getCameraUploadLocation(Context context) {
		return getPrefs(context).getBoolean(context.getString(R.string.CAMERA_UPLOAD_LOCATION), true);
	}

	public static boolean getCameraSaveLocally(Context context) {
		return getPrefs(context).getBoolean(context.getString(R.string.CAMERA_SAVE_LOCALLY), false);
	}

	public static boolean getCameraUseNativeApp(Context context) {
		return getPrefs(context).getBoolean(context.getString(R.string.CAMERA_USE_NATIVE), false);
	}

	public static boolean getPromptForDescriptionOnCameraUpload(Context context) {
		return getPrefs(context).getBoolean(context.getString(R.string.CAMERA_PROMPT_CAPTION), false);
	}

	public static boolean getCameraPromptForAlbum(Context context) {
		return getPrefs(context).getBoolean(context.getString(R.string.CAMERA_PROMPT_FOR_ALBUM), false);
	}

	public static boolean getUploadPhotosFromOtherApps(Context context) {
		return getPrefs(context).getBoolean(context.getString(R.string.SCAN_UPLOAD), false);
	}

	/**
	 * Stored as a string with default 3; unlike getSlideShowInterval, the parse has no try, so a
	 * non-numeric value throws to the caller.
	 */
	public static int getScanUploadInterval(Context context) {
		return Integer.parseInt(getPrefs(context).getString(context.getString(R.string.SCAN_UPLOAD_INTERVAL), "3"));
	}

	public static boolean getScanUploadWiFi(Context context) {
		return getPrefs(context).getBoolean(context.getString(R.string.SCAN_UPLOAD_WIFI), false);
	}

	public static boolean getScanUploadVideo(Context context) {
		return getPrefs(context).getBoolean(context.getString(R.string.SCAN_UPLOAD_VIDEO), false);
	}

	/**
	 * Returns Long.MAX_VALUE until setPhotoScannerStartTime has been called, and that value is
	 * greater than any real millisecond timestamp.
	 */
	public static long getPhotoScannerStartTime(Context context) {
		return getPrefs(context).getLong(context.getString(R.string.PHOTO_SCANNER_START_TIME), Long.MAX_VALUE);
	}

	/**
	 * Records the current wall-clock time in milliseconds since the epoch.
	 */
	public static void setPhotoScannerStartTime(Context context) {
		getPrefs(context).edit().putLong(context.getString(R.string.PHOTO_SCANNER_START_TIME), System.currentTimeMillis()).commit();
	}
			
	public static boolean getPromptForDescriptionOnManualUpload(Context context) {
		return getPrefs(context).getBoolean(context.getString(R.string.MANUAL_UPLOAD_PROMPT_FOR_CAPTION), false);
	}
	
	public static boolean getPromptForAlbum(Context context) {
		return getPrefs(context).getBoolean(context.getString(R.string.MANUAL_UPLOAD_PROMPT_FOR_ALBUM), true);
	}
	
	public static boolean getPhotoUploadResize(Context context) {
		return getPrefs(context).getBoolean(context.getString(R.string.PHOTO_UPLOAD_RESIZE), false);
	}

	/**
	 * Returned as the raw string, default 1024, without parsing.
	 */
	public static String getPhotoUploadSize(Context context) {
		return getPrefs(context).getString(context.getString(R.string.PHOTO_UPLOAD_SIZE), "1024");
	}
	
	/**
	 * Returns -1 until an id has been stored.
	 */
	public static long getVideoScannerLastId(Context context) {
		return getPrefs(context).getLong(context.getString(R.string.VIDEO_SCANNER_LAST_ID), -1);
	}

	public static void setVideoScannerLastId(Context context, long id) {
		getPrefs(context).edit().putLong(context.getString(R.string.VIDEO_SCANNER_LAST_ID), id).commit();
	}
	
	public static boolean getShareVideoAsPhoto(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.SHARE_VIDEO_AS_PHOTO), true);
	}

	/**
	 * Builds the camera folder path on primary external storage with a trailing slash, for example
	 * <external storage>/DCIM/Camera/; the directory is neither checked nor created.
	 */
	public static String getLocalPhotoDirectory() {
		File rootsd = Environment.getExternalStorageDirectory();
	    File dcim = new File(rootsd.getAbsolutePath() + "/DCIM/Camera");
	    return dcim.getAbsolutePath() + "/";
	}

	public static String getLocalPhotoName(String extension) {
		// Locale.US keeps the digits ASCII on every device. SS is the millisecond field padded to
		// at least two digits, so 7 ms prints as 07 and 123 ms as 123.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmmss-SS", Locale.US);
		Date date = new Date();  
		return String.format("%s.%s", dateFormat.format(date), extension);
	}
	
	public static String getLocalPhotoName(WebPhoto photo) {
		// Takes the first of the photo's standard extensions.
		return getLocalPhotoName(photo.getStandardExtensions()[0]);
	}
	
	public static String getLocalPhotoName() {
		return getLocalPhotoName("jpg");
	}
	
	/**
	 * A location counts as valid only if, at the moment of the check, it exists, is a directory
	 * and is writable.
	 */
	public static boolean isDownloadLocationValid(String location) {
		File file = new File(location);
		return (file.exists() && file.isDirectory() && file.canWrite());
	}
	
	public static String getValidDownloadLocation(String location) {
		// The fallback directory is returned without being validated itself.
		return isDownloadLocationValid(location) ? location : getLocalPhotoDirectory();
	}
	
	public static String getDownloadLocation(Context context) {
		// The stored value is re-validated on every read, because a saved directory can disappear
		// or become read-only after it was chosen.
		String location = getPrefs(context).getString(context.getString(R.string.DOWNLOAD_LOCATION), getLocalPhotoDirectory());
		return getValidDownloadLocation(location);
	}
	
	public static void setDownloadLocation(Context context, String value) {
		// Validation runs before saving, so an invalid choice stores the camera directory rather
		// than the rejected path.
		getPrefs(context).edit().putString(context.getString(R.string.DOWNLOAD_LOCATION), getValidDownloadLocation(value)).commit();
	}

	public static File getPhotoDownloadPath(Context context, WebPhoto photo) {
		File location = new File(SettingsManager.getDownloadLocation(context));
		String title = toFileName(photo.getTitle());
		// A title without a recognised image extension gets .jpg appended. Example: title a:b
		// becomes a_b.jpg, while Photo.PNG is kept as is.
		if (!hasExtension(title)) title += ".jpg";
		return new File(location, title);
	}

	public static File getAlbumDownloadPath(Context context, WebAlbum album, WebPhoto photo) {
		// The sanitised album title becomes a subdirectory of the download location, which is not
		// created here.
		File location = new File(SettingsManager.getDownloadLocation(context), toFileName(album.getTitle()));
		String title = toFileName(photo.getTitle());
		if (!hasExtension(title)) title += ".jpg";
		return new File(location, title);
	}

	private static String toFileName(String name) {
		// Replaces each of : \ / * ? | < > with an underscore, since these are path separators or
		// reserved characters on common file systems; a null name throws NullPointerException.
		String fileName = name.replaceAll("[:\\\\/*?|<>]", "_" );
		// The names . and .. would refer to the current or parent directory, so they become _ and
		// __.
		if (fileName.equals(".") || fileName.equals("..")) fileName = fileName.replace('.', '_');
		return fileName;
	}
	
	private static boolean hasExtension(String name) {
		// Lowercasing makes the check case-insensitive. Only these five suffixes count, so the
		// callers turn a title such as scan.tif into scan.tif.jpg.
		name = name.toLowerCase(Locale.getDefault());
		return name.endsWith(".jpg") ||
				name.endsWith(".jpeg") ||
				name.endsWith(".gif") ||
				name.endsWith(".png") ||
				name.endsWith(".bmp");
	}

	public static String getUILanguage(Context context) {
		// Null means no language has been chosen.
		return getPrefs(context).getString(context.getString(R.string.UI_LANGUAGE), null);
	}
	
	public static void resetUILanguage(Context context) {
		// Passing null to putString removes the key, so getUILanguage returns null afterwards.
		getPrefs(context).edit().putString(context.getString(R.string.UI_LANGUAGE), null).commit();
	}
	
	public static File getTempPath(Context context, int mediaStoreId) {
		// Temporary files live in the volatile root under .tmp, each named by its media store id.
		return new File(getRootCachePath(context, false), ".tmp/" + mediaStoreId);
	}

	public static String getPublicSearchQuery(Context context) {
		return getPrefs(context).getString(context.getString(R.string.PUBLIC_SEARCH_QUERY), "");
	}

	public static void setPublicSearchQuery(Context context, String query) {
		getPrefs(context).edit().putString(context.getString(R.string.PUBLIC_SEARCH_QUERY), query).commit();
	}

	public static void setSlidingMenuAcknowledged(Context context, boolean value) {
		getPrefs(context).edit().putBoolean(context.getString(R.string.SLIDING_MENU_ACKNOWLEDGED), value).commit();
	}
	
	public static boolean getSlidingMenuAcknowledged(Context context) {
		return getPrefs(context).getBoolean(context.getString(R.string.SLIDING_MENU_ACKNOWLEDGED), false);
	}
	
	public static int getDefaultMapType(Context context) {
		return getPrefs(context).getInt(context.getString(R.string.MAP_TYPE), 4);
	}
	
	public static void setDefaultMapType(Context context, int mapType) {
		getPrefs(context).edit().putInt(context.getString(R.string.MAP_TYPE), mapType).commit();
	}
}
