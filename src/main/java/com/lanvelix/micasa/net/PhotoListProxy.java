/*
 * Loads a photo feed as gzip-compressed Atom XML, parses it with a SAX handler into a
 * WebPhotoList, and caches the result in the in-memory PhotoListCache and in a Java-serialized
 * file. Subclasses supply only the base URL for a page, and this class appends the size
 * parameters. The public load fetches page 1, then fetches further pages while each page comes
 * back full. An ETag can make the server answer 304 Not Modified, in which case null is returned
 * and the cache is left as it was. The handler reads the album set through setAlbum and the sizes
 * in LoadInfo to label each photo and choose which thumbnail fills each size slot.
 */
package com.lanvelix.micasa.net;

import android.support.annotation.Nullable;
import android.util.Log;

import com.lanvelix.micasa.managers.PhotoListCache;
import com.lanvelix.micasa.managers.ThumbnailCache;
import com.lanvelix.micasa.models.PhotoInstance;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.models.Video;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.models.WebPhotoList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public abstract class PhotoListProxy extends GenericProxy
{
	public static final String DOWNLOAD_IMAGE_SIZE = "d";			// Size requested for photo downloads
	public static final int SHARE_LINK_SIZE = 1600;					// Size returned as download link - not bytes
	protected static final int PAGE_SIZE = 1000;
	protected static final int MAX_PAGES = 3;						// Retrieve max 3 times the PAGE_SIZE
	private static final String TAG = "PhotoListProxy";
	/**
	 * The quoted 'T' and 'Z' in the pattern are matched as literal characters when published
	 * timestamps are parsed.
	 */
	private static final SimpleDateFormat FORMAT_ISO_8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());

	private LoadInfo mLoadInfo;
	private WebAlbum mAlbum;

	public PhotoListProxy(LoadInfo loadInfo)
	{
		super();
		
		mLoadInfo = loadInfo;
	}

	protected String getSizeParams()
	{
		// This produces "imgmax=d&thumbsize=" followed by the thumbnail spec, the photo spec and
		// 1600, separated by commas, so each entry carries up to three thumbnails that the handler
		// sorts into thumbnail, browseable and shareable slots.
		String sizeParams = String.format("imgmax=%1$s&thumbsize=%2$s,%3$s,%4$s",
						DOWNLOAD_IMAGE_SIZE, getLoadInfo().getThumbnailSize().getSizeSpec(),
						getLoadInfo().getPhotoSize().getSizeSpec(), SHARE_LINK_SIZE);

		Log.v(TAG, "Size params: " + sizeParams);

		return sizeParams;
	}

	protected String getEndPoint(PicasaAccount picasaAccount, int startIndex)
	{
		// The size parameters are appended with no separator, so the string that serviceUrl
		// returns must already end where a query parameter can follow.
		return serviceUrl(getBaseUrl(picasaAccount, startIndex)) + getSizeParams();
	}

	public LoadInfo getLoadInfo()
	{
		return mLoadInfo;
	}

	public WebAlbum getAlbum()
	{
		return mAlbum;
	}
	
	public void setAlbum(WebAlbum album)
	{
		mAlbum = album;
	}

	public WebPhotoList loadFromCache()
	{
		return getFileCache();
	}
	
	public void saveToCache(WebPhotoList itemList)
	{
		setFileCache(itemList);
	}

	/**
	 * Example of paging: a full first page of 1000 items makes the next request start at index
	 * 1001, and a second full page brings the total to 2000 with the next start at 2001. The loop
	 * makes at most MAX_PAGES - 1 extra requests, so it returns no more than 3000 items. It stops
	 * early on a short page or on a null page.
	 */
	public WebPhotoList load(PicasaAccount picasaAccount, int loadMode, String eTag) throws Exception
	{
		WebPhotoList itemList = load(picasaAccount, loadMode, eTag, 1);
		if (itemList != null)
		{
			// A full first page means more pages may follow
			if (itemList.size() >= PAGE_SIZE)
			{
				for (int i = 1; i < MAX_PAGES; i++)
				{
					int startIndex = itemList.size() + 1;
					WebPhotoList oneMoreList = load(picasaAccount, loadMode, eTag, startIndex);
					
					if (oneMoreList == null)
						break;
					itemList.addAll(oneMoreList);
	
					if (oneMoreList.size() < PAGE_SIZE || oneMoreList.size() == 0)
						break;
				}
			}
			
			// The cache is written only when the first page returned a list. A 304 on the first
			// page returns null and leaves the existing cache untouched.
			setFileCache(itemList);

			Log.d(TAG, "Data written to cache");
		}
		
		return itemList;
	}

	protected abstract String getBaseUrl(PicasaAccount picasaAccount, int startIndex);

	/**
	 * Fetches one page that starts at the given 1-based index. In load mode 1 with a known ETag,
	 * an unchanged feed returns null instead of a list.
	 */
	protected WebPhotoList load(PicasaAccount picasaAccount, int loadMode, String eTag, int startIndex) throws Exception
	{
		WebPhotoList itemList = null;
		
		String endpoint = getEndPoint(picasaAccount, startIndex);

		Log.d(TAG, "Loading webstream, start index " + startIndex + "...");
		
		URL url = new URL(endpoint);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod("GET");
		addCommonHeaders(conn, picasaAccount);
		conn.setRequestProperty("User-Agent", "PicsPro for Picasa (gzip)");
		// The response is always read through GZIPInputStream below, so this header must stay in
		// place.
		conn.setRequestProperty("Accept-Encoding", "gzip");

		// In load mode 1, send the ETag so an unchanged list is answered with 304.
		if (loadMode == 1 && eTag != null)
			conn.setRequestProperty("If-None-Match", eTag);
		
		conn.connect();
		
		try
		{
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
			{
				Log.d(TAG, "Data has not changed (response 304)");
				// This returns null; the finally block still disconnects.
				return itemList;
			}
			else if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED)
			{
				throw new Exception(conn.getResponseMessage()); 
			}
			else if (loadMode == 1)
				Log.d(TAG, "Data has changed (response " + responseCode + ")");
						
			InputStream in = new GZIPInputStream(conn.getInputStream());
	 
			Log.d(TAG, "Parsing webstream...");
			itemList = parseStream(in);
	
			// Close the stream.
			in.close();
			Log.d(TAG, "Webstream closed");
		}
		finally
		{
			conn.disconnect();
		}
		
		// An empty list is returned as a result unless a subclass makes isEmptyMeansUnchanged
		// return true, in which case it becomes null, the same as a 304.
		if (itemList != null && (itemList.size() != 0 || !isEmptyMeansUnchanged()))
			return itemList;
		else
			return null;
	}

	protected boolean isEmptyMeansUnchanged()
	{
		return false;
	}

	/**
	 * Stores the list under the cache path string in memory, then as a serialized file, creating
	 * the parent directory when it is missing. Nothing is stored when no cache path is set or the
	 * directory cannot be created, and write errors are only logged.
	 */
	protected void setFileCache(WebPhotoList itemList)
	{
		try
		{
			if (itemList != null)
			{
				File localFile = getLoadInfo().getCachePath();
				if (localFile != null && localFile.getParentFile() != null && (localFile.getParentFile().exists() || localFile.getParentFile().mkdirs()))
				{
					// The memory entry is set before the file write, so it survives even when the
					// file write fails.
					PhotoListCache.put(localFile.toString(), itemList);
					
					FileOutputStream fos = new FileOutputStream(localFile);
					try
					{
						ObjectOutputStream os = new ObjectOutputStream(fos);
						os.writeObject(itemList);
						os.close();
					}
					finally
					{
						fos.close();
					}
				}
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, ex.toString());
		}
	}

	/**
	 * Checks the in-memory cache first and falls back to deserializing the file. A list read from
	 * the file is not put back into PhotoListCache. Any failure returns null.
	 */
	protected WebPhotoList getFileCache()
	{
		WebPhotoList itemList = null; 
		
		try
		{
			File localFile = getLoadInfo().getCachePath();
			if (localFile != null)
				itemList = PhotoListCache.get(localFile.toString());

			if (itemList == null)
			{
				if (localFile != null && localFile.exists())
				{
					Log.d(TAG, "Loading cache stream...");
					FileInputStream fis = new FileInputStream(localFile);
					try
					{
						Log.d(TAG, "Loading object stream...");
						ObjectInputStream is = new ObjectInputStream(fis);
						Log.d(TAG, "Reading object stream...");
						itemList = (WebPhotoList)is.readObject();
						Log.d(TAG, "Data loaded from cache.");
						is.close();
					}
					finally
					{
						fis.close();
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString());
		}
		catch (OutOfMemoryError e)
		{
			// Fallback to cache eviction in case of Lowmem... 
			ThumbnailCache.evictAll();
			// When memory runs out, both caches are cleared and null is returned.
			PhotoListCache.evictAll();
			Log.e(TAG, e.toString());
		}
			
		return itemList;
	}

	protected WebPhotoList parseStream(InputStream in) throws Exception
	{
		// Setup the XML parser.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
		XMLReader xr = XMLReaderFactory.createXMLReader();

		PhotoListHandler photoListHandler = new PhotoListHandler();
		xr.setContentHandler(photoListHandler);
		xr.setErrorHandler(photoListHandler);

		// Parse the stream.
		InputSource inputSource = new InputSource(in);
		xr.parse(inputSource);

		return photoListHandler.getItems();
	}
	
	/**
	 * Holds the requested photo and thumbnail sizes and an optional cache path. Without a cache
	 * path, both setFileCache and getFileCache skip caching.
	 */
	public static class LoadInfo
	{
		private Size mPhotoSize;
		private Size mThumbnailSize;
		private File mCachePath;
		
		public LoadInfo(Size photoSize, Size thumbnailSize)
		{
			mPhotoSize = photoSize;
			mThumbnailSize = thumbnailSize;
		}

		public Size getPhotoSize()
		{
			return mPhotoSize;
		}
		
		public Size getThumbnailSize()
		{
			return mThumbnailSize;
		}
		
		@Nullable
		public File getCachePath()
		{
			return mCachePath;
		}
		
		public void setCachePath(File path)
		{
			mCachePath = path;
		}
	}
		
	/**
	 * Turns SAX events into a WebPhotoList. Each entry element appends a new WebPhoto, and every
	 * later element or text applies to the most recently added photo, returned by getLastPhoto.
	 */
	private class PhotoListHandler extends DefaultHandler
	{
		private WebPhotoList mItems;
		private String mNodeName;
		private int mPosition;

		public PhotoListHandler()
		{
			super();
			mItems = new WebPhotoList();
		}

		public WebPhotoList getItems()
		{
			return mItems;
		}
		
		public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException
		{
			// The current element name tells characters where its text belongs. endElement clears
			// it, so whitespace between tags is ignored.
			mNodeName = qName;
			
			if (qName.equals("feed"))
			{
				String eTag = attr.getValue("etag");
				
				mItems.setETag(eTag);
				// Positions restart at 1 for each feed, so entries are numbered 1, 2, 3 in
				// document order unless a gphoto:position value replaces the number later.
				mPosition = 1;
			}
			else if (qName.equals("entry"))
			{
				// Each photo takes the id of the album set through setAlbum, or null when none is
				// set.
				WebPhoto photo = new WebPhoto(getAlbum() == null ? null : getAlbum().getId());

				mItems.add(photo);
				
				photo.setPosition(mPosition);
				mPosition++;
				
			}
			else if (qName.equals("content"))
			{
				// This is the actual photo download URL
				if (attr.getValue("type").startsWith("image"))
				{
					WebPhoto photo = getLastPhoto();

					// Only the first image content src of an entry is kept as its download URL.
					if (photo != null && photo.getDownloadUrl() == null)
					{
						String src = attr.getValue("src");
						if (src != null)
							photo.setDownloadUrl(src);
					}
				}
			}
			else if (mLoadInfo != null && qName.equals("media:thumbnail"))
			{
				WebPhoto photo = getLastPhoto();

				// Assign the thumbnail, browseable and shareable sizes.
				if (photo != null && attr.getValue("width") != null && attr.getValue("height") != null && attr.getValue("url") != null)
				{
					String url = attr.getValue("url");
					int width = Integer.parseInt(attr.getValue("width"));
					int height = Integer.parseInt(attr.getValue("height"));

					PhotoInstance photoInstance = new PhotoInstance(width, height, url);
					
					// Each thumbnail fills the first empty slot whose limit it fits, checked in
					// the order thumbnail, browseable, shareable. Example: with a thumbnail limit
					// of 72 and a photo limit of 800, thumbnails of max size 72, 800 and 1600 fill
					// the three slots in that order.
					if (photo.getThumbnail() == null && photoInstance.getMaxSize() <= mLoadInfo.getThumbnailSize().getMaxSize())
					{
						photo.setThumbnail(photoInstance);
					}
					else if (photo.getBrowseablePhoto() == null && photoInstance.getMaxSize() <= mLoadInfo.getPhotoSize().getMaxSize())
					{
						photo.setBrowseablePhoto(photoInstance);
					}
					else if (photo.getShareablePhoto() == null && photoInstance.getMaxSize() <= PhotoListProxy.SHARE_LINK_SIZE)
					{
						photo.setShareablePhoto(photoInstance);
					}
				}
			}
			else if (qName.equals("media:content"))
			{
				WebPhoto photo = getLastPhoto();
				
				if (photo != null)
				{
					String contentType = attr.getValue("type");
					// Flash content is skipped; other types set the photo's content type, and
					// video/mpeg4 also adds a Video with its URL and dimensions.
					if (contentType != null && !"application/x-shockwave-flash".equals(contentType))
					{
						photo.setContentType(attr.getValue("type"));
						
						if (contentType.equals("video/mpeg4"))
						{
							Video video = new Video();
							
							video.setUrl(attr.getValue("url"));
							video.setWidth(Integer.parseInt(attr.getValue("width")));
							video.setHeight(Integer.parseInt(attr.getValue("height")));
							
							photo.getVideos().add(video);
						}
					}
				}
			}
		}

		public void endElement(String uri, String name, String qName)
		{
			mNodeName = null;
		}

		public void characters(char[] ch, int start, int length)
		{
			// Each call handles one text chunk on its own. Fields such as title and id take the
			// latest chunk, while description and file size keep only the first value they
			// receive.
			if (length != 0)
			{
				if (mNodeName != null)
				{
					WebPhoto photo = getLastPhoto();

					if (photo != null)
					{
						if (mNodeName.equals("gphoto:id"))
						{
							String picasaId = new String(ch, start, length);
							photo.setPicasaId(picasaId);
						}
						else if (mNodeName.equals("gphoto:albumid"))
						{
							String albumId = new String(ch, start, length);
							photo.setAlbumId(albumId);
						}
						else if (mNodeName.equals("title"))
						{
							String title = new String(ch, start, length);
							photo.setTitle(title);
						}
						else if (mNodeName.equals("media:description"))
						{
							if (photo.getDescription() == null)
							{
								String description = new String(ch, start, length);
								// Newlines in a description become spaces, which keeps it on a
								// single line.
								description = description.replace("\n", " ");
								photo.setDescription(description);
							}
						}
						else if (mNodeName.equals("gphoto:videostatus"))
						{
							String videoStatus = new String(ch, start, length);
							photo.setVideoStatus(videoStatus);
						}
						else if (mNodeName.equals("gphoto:size"))
						{
							// A file size of 0 means the size has not been set yet, so only the
							// first gphoto:size value is parsed.
							if (photo.getFileSize() == 0)
							{
								try
								{
									photo.setFileSize(Long.parseLong(new String(ch, start, length)));
								}
								catch(Exception ex)
								{
									Log.e(TAG, ex.toString());
								}
							}
						}
						else if (mNodeName.equals("gphoto:position"))
						{
							try
							{
								photo.setPosition(Float.parseFloat(new String(ch, start, length)));
							}
							catch(Exception ex)
							{
								Log.e(TAG, ex.toString());
							}
						}
						else if (mNodeName.equals("gphoto:timestamp"))
						{
							try
							{
								photo.setDateTaken(Long.parseLong(new String(ch, start, length)));
							}
							catch(Exception ex)
							{
								Log.e(TAG, ex.toString());
							}
						}
						else if (mNodeName.equals("published"))
						{
							try
							{
								String published = new String(ch, start, length);
								photo.setDatePublished(FORMAT_ISO_8601.parse(published).getTime());
							}
							catch(Exception ex)
							{
								Log.e(TAG, ex.toString());
							}
						}
						else if (mNodeName.equals("gml:pos"))
						{
							try
							{
								String latlng = new String(ch, start, length);
								photo.setLocation(latlng);
								// One located entry is enough to mark the whole list as having a
								// location.
								mItems.setHasLocation(true);
							}
							catch(Exception ex)
							{
								Log.e(TAG, ex.toString());
							}
						}
						else if (mNodeName.startsWith("exif:") && !mNodeName.equals("exif:tags"))
						{
							// Example: "exif:fstop" is stored under the key "fstop", keeping
							// document order; the exif:tags container element itself is skipped.
							String[] values = mNodeName.split(":");
							if (values.length == 2)
							{
								if (photo.exifTags == null)
									photo.exifTags = new LinkedHashMap<>();
								
								String exifTag = values[1];
								String content = new String(ch, start, length);
								
								photo.exifTags.put(exifTag, content);
							}
						}
					}
				}
			}
		}

		private WebPhoto getLastPhoto()
		{
			// Returns null before the first entry, so text that appears at feed level before any
			// entry is ignored.
			return mItems.size() > 0 ? mItems.get(mItems.size() - 1) : null;
		}
	}
}
