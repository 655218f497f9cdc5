/*
 * Fetches a web photo's bitmap with an HTTP GET, using a file on disk as a lasting cache and
 * ThumbnailCache as the in-memory cache, keyed by Picasa id and size spec. Both caches are used
 * only when the photo reports ready, and the disk cache only when a target file is given. A cached
 * file that fails to decode is deleted and the image fetched again. New downloads are streamed
 * into a ".part" file, renamed to the target, then decoded from there; failures are logged and
 * give null.
 */
package com.lanvelix.micasa.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.managers.ThumbnailCache;
import com.lanvelix.micasa.models.WebPhoto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebImageLoadTask extends AsyncTask<WebPhoto.LoadInfo, Integer, Bitmap> {

    /**
     * Files are copied in 8 KiB chunks.
     */
    private static final int BUFFER_SIZE = 1024 * 8;

    @Override
    protected Bitmap doInBackground(WebPhoto.LoadInfo... params) {

        Bitmap result = null;
        if (!isCancelled()) {

            // Only the first LoadInfo passed to execute is loaded.
            WebPhoto.LoadInfo loadInfo = params[0];

            try {
                result = getImage(loadInfo);
            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
            }
        }
        return result;
    }

    /**
     * For example, id 123 with size spec "s200" gives "123-s200".
     */
    public static String getKey(WebPhoto.LoadInfo loadInfo) {
        WebPhoto obj = loadInfo.getPhoto();
        return "" + obj.getPicasaId() + "-" + loadInfo.getSize().getSizeSpec();
    }

    public Bitmap getImage(WebPhoto.LoadInfo loadInfo) throws Exception {

        if (isCancelled()) return null;

        String cacheKey = getKey(loadInfo);
        File target = loadInfo.getTarget();
        boolean isExisting = false;
        boolean isCachePossible = false;
        // A photo that is not ready is always fetched from the network and is never written to
        // disk or to the LRU cache.
        boolean isCacheAllowed = loadInfo.getPhoto().isReady();
        if (target != null) {
            isExisting = (isCacheAllowed && target.exists());
            if (!isExisting) {
                File parent = target.getParentFile();
                // isCachePossible is set only when no file exists yet, so after a broken cached
                // file is deleted, the refetched image is decoded straight from the stream and not
                // saved again.
                if (isCacheAllowed && (parent.exists() || parent.mkdirs())) {
                    isCachePossible = true;
                }
            }
        }

        if (isExisting) {
            try {

                Bitmap result = BitmapFactory.decodeFile(target.toString());
                if (result != null) {
                    if (loadInfo.getUseLru() && isCacheAllowed) ThumbnailCache.put(cacheKey, result);
                    return result;
                } else {
                    // Deleting the file lets later requests download it again; this call goes on
                    // to the network.
                    target.delete();
                }
            } catch (Exception e) {
                Log.e(WebImageLoadTask.class.getName(), e.toString());
            } catch (OutOfMemoryError e) {
                Log.e(WebImageLoadTask.class.getName(), e.toString());
            }
        }

        URL url = new URL(loadInfo.getSource());
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");

        try {

            int statusCode = urlConnection.getResponseCode();
            // Any status other than 200, including redirects, returns null, and the finally block
            // still disconnects.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                Log.w(getClass().getName(), "Status code " + statusCode);
                return null;
            }

            InputStream inputStream = urlConnection.getInputStream();

            // This branch covers a missing target, a photo that is not ready, a failed mkdirs and
            // a deleted cache file.
            if (!isCachePossible) {
                Log.w(getClass().getName(), "Cannot cache to " + target);
                try {
                    Bitmap result = BitmapFactory.decodeStream(inputStream);
                    if (loadInfo.getUseLru() && isCacheAllowed) ThumbnailCache.put(cacheKey, result);
                    if (result == null) Log.w(getClass().getName(), "Got empty bitmap " + cacheKey + " from web stream");
                    return result;

                } catch (Exception e) {
                    Log.e(WebImageLoadTask.class.getName(), e.toString());

                } catch (OutOfMemoryError e) {
                    Log.e(WebImageLoadTask.class.getName(), e.toString());

                } finally {
                    inputStream.close();
                }
            } else {
                try {
                    // The download is written to a side file and renamed afterwards, so the exists
                    // check at the target path never sees a partly written download.
                    File targetPart = new File(target.toString() + ".part");
                    writeStream(inputStream, targetPart.toString());
                    targetPart.renameTo(target);
                    Bitmap result = BitmapFactory.decodeFile(target.toString());
                    if (loadInfo.getUseLru() && isCacheAllowed) ThumbnailCache.put(cacheKey, result);
                    if (result == null) Log.w(getClass().getName(), "Got empty bitmap " + cacheKey + " from new cache");
                    return result;

                } catch (Exception e) {
                    Log.e(WebImageLoadTask.class.getName(), e.toString());

                } catch (OutOfMemoryError e) {
                    Log.e(WebImageLoadTask.class.getName(), e.toString());

                }
            }
        } finally {
            urlConnection.disconnect();
        }

        // Reached only when a decode branch caught an exception or OutOfMemoryError.
        return null;
    }

    /**
     * Copies until read returns -1; the input is closed first, and the output is still closed if
     * closing the input throws.
     */
    public void writeStream(InputStream in, String targetFileName) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        FileOutputStream output = new FileOutputStream(targetFileName);
        try {
            while (true) {
                int count = in.read(buffer, 0, BUFFER_SIZE);
                if (count == -1) break;
                output.write(buffer, 0, count);
            }
            output.flush();
        } finally {
            try {
                in.close();
            } finally {
                output.close();
            }
        }
    }

}
