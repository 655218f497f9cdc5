/*
 * Fetches photo feeds from the remote GData photo service, loads photo bitmaps with an optional
 * on-disk cache, and sends update, move and delete requests for single photo entries. list and
 * search share one path: they build a feed URL, run a GET, and stream the XML body through a SAX
 * reader into a WebPhotoListHandler, whose collected photos become the result. getThumbnail and
 * getPhoto both delegate to getImage, which tries the cache file first and otherwise downloads.
 * The entry methods report only the HTTP status code, through WebResult.
 */
package com.lanvelix.micasa.net.proxies;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.net.Utility;
import com.lanvelix.micasa.net.handlers.WebPhotoListHandler;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class WebPhotoProxy {	
	public static final int THUMBNAIL_SIZE = 96;
	
	public static final int SHARE_LINK_SIZE = 1600;
	public static final String DOWNLOAD_IMAGE_SIZE = "d";
	public static final int MAX_VIEWING_SIZE = 1280;
	public static final int MIN_VIEWING_SIZE = 240;
	
	public static final int BORDER_WIDTH = 3;
	
	public static final String ENCODING = "UTF-8";
	
	/**
	 * Requests the photos of one album for the given user. The token goes into a GoogleLogin
	 * Authorization header. The query asks for three thumbnail sizes: the clamped viewing size,
	 * THUMBNAIL_SIZE and SHARE_LINK_SIZE. For example, a viewingSize of 2000 gives
	 * "thumbsize=1280u,96c,1600u".
	 */
	public static WebPhotoResult list(String authToken, String userId, String albumId, int viewingSize) throws Exception {
		String ENDPOINT_URL = 
			String.format("https://picasaweb.google.com/data/feed/api/user/%1$s/albumid/%2$s/?kind=photo&imgmax=%3$s&thumbsize=%4$su,%5$sc,%6$su", 
				userId, albumId, DOWNLOAD_IMAGE_SIZE, getViewingSize(viewingSize), THUMBNAIL_SIZE, SHARE_LINK_SIZE);
		
		WebPhotoResult result = new WebPhotoResult();
		
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(ENDPOINT_URL);
		get.addHeader("Authorization", "GoogleLogin auth=" + authToken);
		get.addHeader("GData-Version", "2");
				
		HttpResponse response = client.execute(get);
		
		DataInputStream inputStream = new DataInputStream(response.getEntity().getContent());
		
		// This sets a process-wide property naming the SAX driver class, and XMLReaderFactory
		// reads it when createXMLReader is called, so it has to be set first.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
		XMLReader reader = XMLReaderFactory.createXMLReader();

		// The handler is given the album id so that the parsed photos can be tied to this album.
		WebPhotoListHandler handler = new WebPhotoListHandler(albumId);
				
		reader.setContentHandler(handler);
		reader.setErrorHandler(handler);
		// The stream is closed in finally, so it is released even when parsing throws.
		try {
			reader.parse(new InputSource(inputStream));
		} finally {
			inputStream.close();
		}
		
		result.items = handler.getPhotos();
				
		return result;
	}
	
	/**
	 * Searches all public photos, so this GET sends no Authorization header. Uri.encode
	 * percent-encodes the query, which means spaces and '&' cannot break the query string. Only
	 * two thumbnail sizes are requested here, with no SHARE_LINK_SIZE entry.
	 */
	public static WebPhotoResult search(String query, int maxResults, int viewingSize) throws Exception {
		String ENDPOINT_URL = 
			String.format("https://picasaweb.google.com/data/feed/api/all?q=%1$s&max-results=%2$s&kind=photo&imgmax=%3$s&thumbsize=%4$su,%5$sc", 
				Uri.encode(query), maxResults, DOWNLOAD_IMAGE_SIZE, getViewingSize(viewingSize), THUMBNAIL_SIZE);
		
		WebPhotoResult result = new WebPhotoResult();
		
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(ENDPOINT_URL);
				
		HttpResponse response = client.execute(get);
		
		DataInputStream inputStream = new DataInputStream(response.getEntity().getContent());
		
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
		XMLReader reader = XMLReaderFactory.createXMLReader();

		// A search feed has no album, so the handler gets null in place of an album id.
		WebPhotoListHandler handler = new WebPhotoListHandler(null);
				
		reader.setContentHandler(handler);
		reader.setErrorHandler(handler);
		try {
			reader.parse(new InputSource(inputStream));
		} finally {
			inputStream.close();
		}
		
		result.items = handler.getPhotos();
				
		return result;
	}
	
	/**
	 * Clamps the requested size to the range [MIN_VIEWING_SIZE, MAX_VIEWING_SIZE]. For example,
	 * 2000 becomes 1280, 100 becomes 240 and 800 is kept as 800.
	 */
	private static int getViewingSize(int intendedViewingSize) {
		if (intendedViewingSize > MAX_VIEWING_SIZE)
			return MAX_VIEWING_SIZE;
		else if (intendedViewingSize < MIN_VIEWING_SIZE)
			return MIN_VIEWING_SIZE;
		return intendedViewingSize;
	}
	
	/**
	 * Returns null when every decode attempt fails or runs out of memory. Network errors from
	 * execute propagate to the caller.
	 */
	private static Bitmap getImage(String photoUrl, String photoId, String videoStatus, boolean cache, int imageSize) throws Exception {
		boolean cacheExists = false;
		boolean canCache = false;
		
		File cacheDirectory = null;
		
		if (cache) {
			// The cache path depends on both the photo id and the size, so the thumbnail and each
			// viewing size of the same photo are stored as separate files.
			cacheDirectory = SettingsManager.getPhotoCachePath(photoId, imageSize);
				
			cacheExists = cacheDirectory.exists();
			
			// canCache stays false when a cache file already exists. A cached file that fails to
			// decode is therefore never overwritten; the image is decoded straight from the
			// network instead.
			if (!cacheExists) {
				File parentDirectory = cacheDirectory.getParentFile();
				
				// Videos are only cached once processing has finished
				if (parentDirectory.exists() || parentDirectory.mkdirs())
					canCache = (videoStatus == null || videoStatus.equals("final"));
			}
		}
		
		// A null result or an error here falls through to the network download below, so a damaged
		// cache file does not cause a failure.
		if (cache && cacheExists) {
			try {
				Bitmap cachedBitmap = BitmapFactory.decodeFile(cacheDirectory.toString());
				if (cachedBitmap != null)
					return cachedBitmap;
			} catch (Exception e) {
				Log.e(WebPhotoProxy.class.getName(), e.toString());
			} catch (OutOfMemoryError e) {
				Log.e(WebPhotoProxy.class.getName(), e.toString());
			}
		}
		
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(photoUrl);
		HttpResponse response = client.execute(get);
		
		InputStream inputStream = response.getEntity().getContent();
		
		// The body is written to the cache file first and then decoded from that file, so the
		// stream is read only once.
		if (cache && canCache) {
			try {
				Utility.writeStream(inputStream, cacheDirectory.toString());
				
				// For images larger than a thumbnail, the code pauses 100 ms before reading the
				// newly written file back.
				if (imageSize > THUMBNAIL_SIZE)
					Thread.sleep(100);
				
				return BitmapFactory.decodeFile(cacheDirectory.toString());
			} catch (Exception e) {
				Log.e(WebPhotoProxy.class.getName(), e.toString());
			} catch (OutOfMemoryError e) {
				Log.e(WebPhotoProxy.class.getName(), e.toString());
			}
		}
		
		// This is reached when caching is off or not allowed, or when the cache write or decode
		// above failed. Errors and OutOfMemoryError are logged, and the method then returns null.
		try {
			return BitmapFactory.decodeStream(inputStream);
		} catch (Exception e) {
			Log.e(WebPhotoProxy.class.getName(), e.toString());
		} catch (OutOfMemoryError e) {
			Log.e(WebPhotoProxy.class.getName(), e.toString());
		} finally {
			inputStream.close();
		}
		
		return null;
	}
	
	/**
	 * THUMBNAIL_SIZE is passed as the size, which also selects the thumbnail's own cache file.
	 */
	public static Bitmap getThumbnail(GenericPhoto photo, boolean cache) throws Exception {
		return getImage(photo.getWebThumbnailUrl(), photo.getPicasaId(), photo.getVideoStatus(), cache, THUMBNAIL_SIZE);
	}
	
	public static Bitmap getPhoto(GenericPhoto photo, boolean cache, int imageSize) throws Exception {
		return getImage(photo.getWebPhotoUrl(), photo.getPicasaId(), photo.getVideoStatus(), cache, imageSize);
	}
	
	/**
	 * Sends a PATCH by means of a POST with X-HTTP-Method-Override. Because of "If-Match: *", the
	 * change is applied whatever the entry's current version is. The body is the photo's Atom
	 * update XML, encoded as UTF-8. Only the status code is returned, and callers check it with
	 * isOK.
	 */
	public static WebResult update(String authToken, GenericPhoto photo) throws Exception {
		WebResult result = new WebResult();
		
		String ENDPOINT = String.format("https://picasaweb.google.com/data/entry/api/user/default/albumid/%s/photoid/%s", photo.getAlbumId(), photo.getPicasaId());
		
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(ENDPOINT);
		post.addHeader("Authorization", "GoogleLogin auth=" + authToken);
		post.addHeader("GData-Version", "2");
		post.addHeader("X-HTTP-Method-Override", "PATCH");
		post.addHeader("Content-Type", "application/xml");
		post.addHeader("If-Match", "*");
		
		StringEntity entity = new StringEntity(photo.toAtomUpdateString(), ENCODING);

		post.setEntity(entity);
		
		HttpResponse response = client.execute(post);
		
		result.responseCode = response.getStatusLine().getStatusCode();
			
		return result;
	}
	
	public static WebResult move(String authToken, GenericPhoto photo, String targetAlbumId) throws Exception {
		WebResult result = new WebResult();
		
		// The endpoint is built before setAlbumId below, so it still addresses the photo in its
		// current album, while the body carries the target album.
		String ENDPOINT = String.format("https://picasaweb.google.com/data/entry/api/user/default/albumid/%s/photoid/%s", photo.getAlbumId(), photo.getPicasaId());
		
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(ENDPOINT);
		post.addHeader("Authorization", "GoogleLogin auth=" + authToken);
		post.addHeader("GData-Version", "2");
		post.addHeader("X-HTTP-Method-Override", "PATCH");
		post.addHeader("Content-Type", "application/xml");
		post.addHeader("If-Match", "*");
		
		// This changes the caller's photo object before the request is sent, so the object holds
		// the target album id even if the server rejects the move.
		photo.setAlbumId(targetAlbumId);
		
		StringEntity entity = new StringEntity(photo.toAtomUpdateString(), ENCODING);

		post.setEntity(entity);
		
		HttpResponse response = client.execute(post);
		
		result.responseCode = response.getStatusLine().getStatusCode();
			
		return result;
	}
		
	/**
	 * Sends no body. "If-Match: *" deletes the entry whatever its current version is.
	 */
	public static WebResult delete(String authToken, GenericPhoto photo) throws Exception {
		WebResult result = new WebResult();
		
		String ENDPOINT = String.format("https://picasaweb.google.com/data/entry/api/user/default/albumid/%s/photoid/%s", photo.getAlbumId(), photo.getPicasaId());
		
		DefaultHttpClient client = new DefaultHttpClient();
		HttpDelete delete = new HttpDelete(ENDPOINT);
		delete.addHeader("Authorization", "GoogleLogin auth=" + authToken);
		delete.addHeader("GData-Version", "2");
		delete.addHeader("If-Match", "*");
		
		HttpResponse response = client.execute(delete);
		
		result.responseCode = response.getStatusLine().getStatusCode();
			
		return result;
	}
	
	/**
	 * Only 200 and 201 are accepted, and any other status throws with that code. If the local
	 * directory can neither be found nor created, the method only logs an error and returns
	 * without throwing.
	 */
	public void download(GenericPhoto photo) throws Exception {
		File photoDirectory = new File(photo.getLocalPath()).getParentFile();
		
		if (photoDirectory.exists() || photoDirectory.mkdirs()) {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(photo.getWebUrl());
			HttpResponse response = client.execute(get);
			
			int responseCode = response.getStatusLine().getStatusCode();
	
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
				InputStream inputStream = response.getEntity().getContent();
				Utility.writeStream(inputStream, photo.getLocalPath());
			} else 
				throw new Exception(String.format("Downloading Web Photo failed with error code %s.", responseCode));
		} else
			Log.e(WebPhotoProxy.class.getName(), "Cannot access local storage.");
	}
}
