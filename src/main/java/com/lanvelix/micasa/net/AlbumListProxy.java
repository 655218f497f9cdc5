/*
 * Fetches a user's album feed from the web-album service and parses it with a SAX handler into a
 * WebAlbumList that also carries the feed ETag and storage quota. The list is serialized to the
 * LoadInfo's cache file, and loadFromCache reads it back. Passing an ETag in mode 1 makes the
 * request conditional, so an unchanged feed yields null and leaves the cache as it is. Cache read
 * and write errors are only logged, while network, status and parse errors propagate to the caller
 * of load.
 */
package com.lanvelix.micasa.net;

import android.util.Log;

import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.models.WebAlbumList;
import com.lanvelix.micasa.net.handlers.AlbumListHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Loads the album feed of a user, with the feed ETag and the storage quota, and caches it on disk.
 */
public class AlbumListProxy extends GenericProxy
{
	private static final String TAG = "AlbumListProxy";

	private LoadInfo mLoadInfo;

	public AlbumListProxy(LoadInfo loadInfo)
	{
		super();

		mLoadInfo = loadInfo;
	}

	public LoadInfo getLoadInfo()
	{
		return mLoadInfo;
	}

	/**
	 * Returns null when there is no cache path, no file, or any read or deserialization error.
	 * Errors are logged, so a corrupt or incompatible cache file acts like a miss.
	 */
	public WebAlbumList loadFromCache()
	{
		WebAlbumList itemList = null;

		try
		{
			File localFile = getLoadInfo().getCachePath();
			if (localFile != null && localFile.exists())
			{
				FileInputStream fis = new FileInputStream(localFile);
				try
				{
					ObjectInputStream is = new ObjectInputStream(fis);
					itemList = (WebAlbumList)is.readObject();
					is.close();
				}
				finally
				{
					fis.close();
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString());
		}

		return itemList;
	}

	/**
	 * Returns null on 304. Any other status besides 200 or 201 throws with the response message.
	 */
	public WebAlbumList load(PicasaAccount picasaAccount, int loadMode, String eTag) throws Exception
	{
		WebAlbumList itemList = null;

		// The thumbnail size spec from LoadInfo fills the thumbsize query parameter, so the parsed
		// albums carry thumbnails of that size.
		String endpoint = String.format("https://picasaweb.google.com/data/feed/api/user/%1$s?kind=album&thumbsize=%2$s",
				picasaAccount.getUserName(), getLoadInfo().getThumbnailSize().getSizeSpec());

		URL url = new URL(serviceUrl(endpoint));
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod("GET");
		addCommonHeaders(conn, picasaAccount);
		conn.setRequestProperty("User-Agent", "PicsPro for Picasa (gzip)");
		conn.setRequestProperty("Accept-Encoding", "gzip");

		// Only mode 1 with a known ETag adds If-None-Match; every other mode fetches the full
		// feed.
		if (loadMode == 1 && eTag != null)
			conn.setRequestProperty("If-None-Match", eTag);

		conn.connect();

		try
		{
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
			{
				Log.d(TAG, "Data has not changed (response 304)");
				return null;
			}
			else if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED)
			{
				throw new Exception(conn.getResponseMessage());
			}

			// The body is always unwrapped as gzip, matching the Accept-Encoding header set above.
			InputStream in = new GZIPInputStream(conn.getInputStream());
			itemList = parseStream(in);
			in.close();
		}
		finally
		{
			// Runs on the 304 return and on the thrown status too, so the connection is released
			// on every path.
			conn.disconnect();
		}

		// Reached only after a 200 or 201 has been parsed, so a 304 never overwrites the cache.
		setFileCache(itemList);

		return itemList;
	}

	private void setFileCache(WebAlbumList itemList)
	{
		try
		{
			File localFile = getLoadInfo().getCachePath();
			// Creates a missing parent directory first; if that fails, or the path has no parent,
			// nothing is written.
			if (localFile != null && localFile.getParentFile() != null && (localFile.getParentFile().exists() || localFile.getParentFile().mkdirs()))
			{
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
		catch (Exception ex)
		{
			Log.e(TAG, ex.toString());
		}
	}

	private WebAlbumList parseStream(InputStream in) throws Exception
	{
		// Chooses the XmlPull SAX2 driver through a system property before asking the factory for
		// a reader; the property is set for the whole process.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
		XMLReader xr = XMLReaderFactory.createXMLReader();

		AlbumFeedHandler handler = new AlbumFeedHandler();
		xr.setContentHandler(handler);
		xr.setErrorHandler(handler);
		xr.parse(new InputSource(in));

		// The handler's own list already holds the ETag and quota, and the albums that
		// AlbumListHandler collected are appended to it.
		WebAlbumList itemList = handler.mItems;
		itemList.addAll(handler.getAlbums());

		return itemList;
	}

	/**
	 * Adds nothing to PhotoListProxy's LoadInfo, which supplies the photo and thumbnail sizes, the
	 * thumbnail spec and the cache path used here.
	 */
	public static class LoadInfo extends PhotoListProxy.LoadInfo
	{
		public LoadInfo(Size photoSize, Size thumbnailSize)
		{
			super(photoSize, thumbnailSize);
		}
	}

	/**
	 * Reads the albums as AlbumListHandler does, plus the feed ETag and the quota of the feed.
	 */
	private static class AlbumFeedHandler extends AlbumListHandler
	{
		private WebAlbumList mItems = new WebAlbumList();
		/**
		 * The qName of the element most recently opened, cleared at every end tag, so characters
		 * sees quota text only while directly inside a quota element.
		 */
		private String mNodeName;

		public AlbumFeedHandler()
		{
			super(null);
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException
		{
			mNodeName = qName;

			// The ETag is read from the etag attribute of the root feed element.
			if (qName.equals("feed"))
				mItems.setETag(attr.getValue("etag"));

			super.startElement(namespaceURI, localName, qName, attr);
		}

		@Override
		public void endElement(String uri, String name, String qName)
		{
			mNodeName = null;

			super.endElement(uri, name, qName);
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			// Quota element text is parsed as a long into the list's quota and withheld from
			// AlbumListHandler. All other text passes through to it.
			if ("gphoto:quotalimit".equals(mNodeName))
				mItems.getQuota().setLimit(Long.parseLong(new String(ch, start, length)));
			else if ("gphoto:quotacurrent".equals(mNodeName))
				mItems.getQuota().setCurrent(Long.parseLong(new String(ch, start, length)));
			else
				super.characters(ch, start, length);
		}
	}
}
