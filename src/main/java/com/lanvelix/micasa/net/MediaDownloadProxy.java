/*
 * Downloads a remote photo or video with an HTTP GET into a local file, copying the response in 8
 * KB chunks and reporting each chunk's byte count to an optional progress receiver. Calling cancel
 * sets a flag that stops the copy after the current chunk and deletes the partial file.
 */
package com.lanvelix.micasa.net;

import com.lanvelix.micasa.models.WebPhoto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaDownloadProxy extends GenericProxy
{
	private ProgressReceiver mProgressReceiver;
	private boolean mIsCancelled = false;
	
	public MediaDownloadProxy(ProgressReceiver progressReceiver)
	{
		super();
		
		mProgressReceiver = progressReceiver;
	}
	
	public void download(WebPhoto webPhoto, File localFile) throws Exception
	{
		// Videos come from the URL of the largest video variant; every other item uses the photo's
		// download URL.
		if (webPhoto.isVideo())
			download(webPhoto.getLargestVideo().getUrl(), localFile);
		else
			download(webPhoto.getDownloadUrl(), localFile);
	}
	
	public void download(String endpoint, File localFile) throws Exception
	{
		// Missing parent directories are created first so that the FileOutputStream in writeStream
		// can open the target file.
		if (!localFile.getParentFile().exists())
			localFile.getParentFile().mkdirs();
		
		URL url = new URL(endpoint);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod("GET");
		conn.connect();

		try
		{
			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				throw new Exception(String.format("Downloading Web Photo failed with error '%s'.", conn.getResponseMessage()));
			}
			
			InputStream in = conn.getInputStream();

			writeStream(in, localFile);
		}
		finally
		{
			conn.disconnect();
		}
	}

	public void writeStream(InputStream in, File localFile) throws IOException
	{
		int byteSize = 8192;
		byte[] buffer = new byte[byteSize];
		int bytesRead = 0;
		
		FileOutputStream out = new FileOutputStream(localFile);
		try
		{
			while ((bytesRead = in.read(buffer, 0, byteSize)) > 0)
			{
				out.write(buffer, 0, bytesRead);
				// The flag is checked after the write, so a chunk read before cancelling is still
				// written, but its bytes are not reported as progress.
				if (mIsCancelled)
					break;

				if (mProgressReceiver != null)
					mProgressReceiver.updateProgress(bytesRead);
			}
			out.flush();
		}
		finally
		{
			try
			{
				in.close();
			}
			finally
			{
				out.close();
			}
		}

		// This runs after both streams are closed in the finally block, so the partial file's
		// handle is released before it is deleted.
		if (mIsCancelled)
			localFile.delete();
	}
	
	public void cancel()
	{
		mIsCancelled = true;
	}
}
