/*
 * Uploads a local photo or video into a Picasa Web Albums album as a multipart/related POST: an
 * Atom XML entry that describes the media, then the raw file bytes. The body is built from a
 * prebuilt header block, the file streamed in 8 KB chunks, and a closing boundary, so its total
 * length is known before sending and fixed-length streaming can be used. Progress reporting and
 * cancellation come from the UploadProxy base. On success the response feed is parsed and the
 * first entry's Picasa id is stored back on the upload info.
 */
package com.lanvelix.micasa.net;

import android.util.Log;

import com.lanvelix.micasa.models.LocalMediaUploadInfo;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebPhotoList;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class MediaUploadProxy extends UploadProxy
{
	/**
	 * A file whose size is this many bytes or more is rejected by upload before any connection
	 * opens, which also keeps the content length within int range.
	 */
	public static final long MAX_FILE_SIZE = 100000000;
	private static final String TAG = "MediaUploadProxy";
	
	public MediaUploadProxy(ProgressReceiver progressReceiver)
	{
		super(progressReceiver);
	}
	
	public void upload(PicasaAccount picasaAccount, LocalMediaUploadInfo uploadInfo) throws Exception
	{
		if (uploadInfo.getFileSize() >= MAX_FILE_SIZE)
			throw new Exception("File too big");

		String contentType = "image/jpeg";
		// A non-empty content type from the media wins; otherwise image/jpeg is used.
		if (uploadInfo.getMedia() != null && uploadInfo.getMedia().getContentType() != null && !"".equals(uploadInfo.getMedia().getContentType()))
			contentType = uploadInfo.getMedia().getContentType();

		// Setup boundary and headers.
		String uuid = UUID.randomUUID().toString();		
		StringBuilder topSbHdr = new StringBuilder();
		StringBuilder bottomSbHdr = new StringBuilder();
		
		// A random UUID is the MIME boundary: each part opens with "--" plus the UUID, and the
		// closing delimiter adds a trailing "--".
		String boundaryHdr = String.format("--%s\n", uuid);
		topSbHdr.append("Media multipart posting\n");
		topSbHdr.append(boundaryHdr);
		topSbHdr.append("Content-Type: application/atom+xml\n");
		topSbHdr.append("\n");
		topSbHdr.append(getAtomInsertString(uploadInfo));
		topSbHdr.append(boundaryHdr);
		
		// Fall back to JPEG when no content type is known.
		if (contentType == null || "".equals(contentType))
			contentType = "image/jpeg";
		
		topSbHdr.append(String.format("Content-Type: %s\n", contentType));
		topSbHdr.append("\n");
		// The header is encoded to UTF-8 here because the byte count, not the character count,
		// goes into the content length.
		byte[] topHeaders = topSbHdr.toString().getBytes("UTF-8");
		
		// Setup the bottom headers.
		bottomSbHdr.append("\n");
		bottomSbHdr.append(String.format("--%s--", uuid));
		byte[] bottomHeaders = bottomSbHdr.toString().getBytes("UTF-8");

		// Create the length of the total input stream.
		int contentLength = (int)(topHeaders.length + uploadInfo.getFileSize() + bottomHeaders.length);
		Log.d(getClass().getName(), "contentLength=" + contentLength);

		// Set the url with the album ID.
		String urlSpec = String.format("https://picasaweb.google.com/data/feed/api/user/%s/albumid/%s", uploadInfo.getTargetUserId(), uploadInfo.getTargetAlbumId());
		URL url = new URL(serviceUrl(urlSpec));

		HttpsURLConnection uploadConn = (HttpsURLConnection)url.openConnection();
		uploadConn.setDoInput(true);
		uploadConn.setDoOutput(true);
		uploadConn.setUseCaches(false);
		uploadConn.setRequestMethod("POST");
		uploadConn.setFixedLengthStreamingMode(contentLength);
		addCommonHeaders(uploadConn, picasaAccount);
		// This boundary must be the same UUID that separates the parts in the body.
		uploadConn.setRequestProperty("Content-Type", String.format("multipart/related; boundary=\"%s\"", uuid));
		uploadConn.setRequestProperty("MIME-version", "1.0");
		
		try
		{
			DataOutputStream out = new DataOutputStream(uploadConn.getOutputStream());
			
			// Write the top headers.
			out.write(topHeaders);
			out.flush();
	
			// Access and send in chunks of 8K to avoid memory errors.
			FileInputStream fileInputStream = new FileInputStream(uploadInfo.getSourceFile());
			byte[] buffer = new byte[8192];
			int bytesRead = 0;
			
			try
			{
				// Cancellation is checked before each write. A cancelled upload skips the closing
				// boundary and the response handling below, and returns without an exception.
				while ((bytesRead = fileInputStream.read(buffer)) > 0)
				{
					if (isCancelled())
						break;
	
					out.write(buffer, 0, bytesRead);
					updateProgress(bytesRead);
				}
			}
			catch(OutOfMemoryError ex)
			{
				Log.e(TAG, "Out of memory error caught...");
				ex.printStackTrace();
				// The OutOfMemoryError is rethrown as a plain Exception so that callers handle it
				// like any other upload failure.
				throw new Exception("Out Of Memory!");
			}
			finally
			{
				out.flush();
				fileInputStream.close();
			}
			
			if (!isCancelled())
			{
				// Write the last part and finalise the connection.
				out.write(bottomHeaders);
				out.flush();
				out.close();
	
				// Get the response - success or failure - and close the streams.
				int responseCode = uploadConn.getResponseCode();
				Log.d(getClass().getName(), "responseCode=" + responseCode);
				// Both 200 OK and 201 Created count as success; any other code has its error body
				// logged line by line and then raises an exception.
				if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED)
				{
					InputStream in = uploadConn.getErrorStream();
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
					
					String s = "";
					while ((s = bufferedReader.readLine()) != null)
					{
						Log.e(TAG, s);
					}
					bufferedReader.close();
					
					// Throw an exception if we were unable to upload the photo.
					throw new Exception(String.format("Photo upload failed with response code %s.", responseCode));
				}
	
				InputStream in = uploadConn.getInputStream();
				WebPhotoList item = parseStream(in);
				// Only the first parsed entry supplies the new Picasa id; an empty or null result
				// leaves the id unchanged.
				if (item != null && item.size() > 0)
					uploadInfo.setPicasaId(item.get(0).getPicasaId());
				
				in.close();
			}	
		}
		finally
		{
			uploadConn.disconnect();
		}
	}
	
	/**
	 * Builds the Atom entry sent as the first multipart part. The title falls back to the source
	 * file's name when it is null or empty. The summary, rotation and location elements are added
	 * only when those values are set, and the single location string fills the point and both
	 * envelope corners. The timestamp element is always written, whatever the date-taken value is.
	 */
	public static String getAtomInsertString(LocalMediaUploadInfo uploadInfo)
	{
		StringBuilder sb = new StringBuilder();

		sb.append("<entry xmlns='http://www.w3.org/2005/Atom' xmlns:georss='http://www.georss.org/georss' xmlns:gml='http://www.opengis.net/gml' xmlns:gphoto='http://schemas.google.com/photos/2007'>\n");
		sb.append("<category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/photos/2007#photo\" />\n");
		
		if (uploadInfo.getTitle() != null && !"".equals(uploadInfo.getTitle()))
			sb.append(String.format("<title>%s</title>\n", escapeXML(uploadInfo.getTitle())));
		else
			sb.append(String.format("<title>%s</title>\n", escapeXML(uploadInfo.getSourceFile().getName())));
		
		if (uploadInfo.getDescription() != null)
			sb.append(String.format("<summary type='plain'>%s</summary>\n", escapeXML(uploadInfo.getDescription())));

		sb.append(String.format("<gphoto:timestamp>%s</gphoto:timestamp>\n", uploadInfo.getDateTaken()));

		if (uploadInfo.getOrientation() > 0)
			sb.append(String.format("<gphoto:rotation>%s</gphoto:rotation>\n", uploadInfo.getOrientation()));
		
		if (uploadInfo.getLocation() != null)
		{
			sb.append("<georss:where>\n");
			sb.append("<gml:Point>\n");
			sb.append(String.format("<gml:pos>%s</gml:pos>\n", uploadInfo.getLocation()));
			sb.append("</gml:Point>\n");
			sb.append("<gml:Envelope>\n");
			sb.append(String.format("<gml:lowerCorner>%s</gml:lowerCorner>\n", uploadInfo.getLocation()));
			sb.append(String.format("<gml:upperCorner>%s</gml:upperCorner>\n", uploadInfo.getLocation()));
			sb.append("</gml:Envelope>\n");
			sb.append("</georss:where>\n");		
		}
		
		sb.append("</entry>\n");

		return sb.toString();
	}
}
