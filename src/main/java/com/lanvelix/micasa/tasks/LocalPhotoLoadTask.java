/*
 * Loads a local photo or video frame as a bitmap on a background thread, picking by requested
 * width among the MediaStore micro thumbnail, the MediaStore mini thumbnail, or a downsampled
 * decode of the original file. Mini thumbnails are looked up first in a disk cache under the load
 * info's cache root; on a miss they are cropped to a centred square, shrunk, rotated and written
 * back to that cache on a separate thread. Both thumbnail tiers put their result into
 * ThumbnailCache under getKey when the load info asks for it. Newly decoded bitmaps are turned by
 * the item's orientation through rotate, and errors are logged and yield null.
 */
package com.lanvelix.micasa.tasks;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.util.Log;

import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.managers.ThumbnailCache;
import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.ui.util.Rectangle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * The LoadInfo given at construction fixes what is loaded; of the resolvers passed to execute,
 * only the first is read.
 */
public class LocalPhotoLoadTask extends AsyncTask<ContentResolver, Void, Bitmap> {

    private LocalMedia.LoadInfo mLoadInfo;

    public LocalPhotoLoadTask(LocalMedia.LoadInfo loadInfo) {
        mLoadInfo = loadInfo;
    }

    @Override
    protected Bitmap doInBackground(ContentResolver... params) {

        Bitmap result = null;
        // A task cancelled before it starts returns null without touching MediaStore or the file.
        if (!isCancelled()) {

            // There are three tiers by requested width. Up to this bound the micro thumbnail is
            // used; up to SIZE_MINI, or for any thumbnail request, the mini thumbnail; wider than
            // that, the original file. The thumbnail tiers need a resolver, and a null one yields
            // null.
            if (mLoadInfo.getSize().getWidth() <= LocalMedia.SIZE_MICRO * 1.6) {
                ContentResolver cr = params[0];
                if (cr != null) result = getMicroThumbnail(cr, mLoadInfo);
            }
            else if (mLoadInfo.isThumbnail() || mLoadInfo.getSize().getWidth() <= LocalMedia.SIZE_MINI) {
                ContentResolver cr = params[0];
                if (cr != null) result = getMiniThumbnail(cr, mLoadInfo);
            } else {
                // The original file is opened by path, so this tier works without a resolver.
                result = getImage(mLoadInfo);
            }
        }

        return result;
    }

    /**
     * The key joins the MediaStore id, the requested width and a one-letter media flag; for
     * example, a still image with id 42 at width 200 gives "42_200_v", and a video gives
     * "42_200_p".
     */
    public static String getKey(LocalMedia.LoadInfo loadInfo) {
        LocalMedia obj = loadInfo.getPhoto();
        Size size = loadInfo.getSize();
        return "" + obj.getMediaStoreId() + "_" + size.getWidth() + "_" + (obj.getIsVideo() ? "p" : "v");
    }

    /**
     * The micro thumbnail is used as MediaStore returns it, with no disk cache, crop or resize,
     * only rotation and the optional LRU put.
     */
    public static Bitmap getMicroThumbnail(ContentResolver cr, LocalMedia.LoadInfo loadInfo) {
        Bitmap result = null;
        try {
            LocalMedia obj = loadInfo.getPhoto();

            if (obj.getIsVideo()) {
                result = MediaStore.Video.Thumbnails.getThumbnail(cr,
                        loadInfo.getPhoto().getMediaStoreId(), MediaStore.Video.Thumbnails.MICRO_KIND, null);
            } else {
                result = MediaStore.Images.Thumbnails.getThumbnail(cr,
                    loadInfo.getPhoto().getMediaStoreId(), MediaStore.Images.Thumbnails.MICRO_KIND, null);
            }
            // The orientation is passed to rotate as degrees, and 0 leaves the bitmap as it is.
            result = rotate(result, obj.getOrientation());

            if (loadInfo.getUseLru()) {
                String cacheKey = getKey(loadInfo);
                ThumbnailCache.put(cacheKey, result);
            }
        } catch (Exception e) {
            Log.e(LocalPhotoLoadTask.class.getName(), e.toString());
        }

        return result;
    }

    /**
     * A disk-cache hit is returned as stored, since it was already cropped, scaled and rotated
     * before being saved; either way, the result goes to the LRU cache when getUseLru is set.
     */
    public static Bitmap getMiniThumbnail(ContentResolver cr, LocalMedia.LoadInfo loadInfo) {
        Bitmap result = null;
        try {

            result = getCachedImage(loadInfo, true);

            if (result == null) {
                LocalMedia obj = loadInfo.getPhoto();

                if (obj.getIsVideo()) {
                    result = MediaStore.Video.Thumbnails.getThumbnail(cr,
                            loadInfo.getPhoto().getMediaStoreId(), MediaStore.Video.Thumbnails.MINI_KIND, null);
                } else {
                    result = MediaStore.Images.Thumbnails.getThumbnail(cr,
                            loadInfo.getPhoto().getMediaStoreId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
                }
                result = cropSquare(result, loadInfo);
                // This only shrinks, so a square narrower than requested keeps its own size; for
                // example, a 512-pixel square with a 200x200 request becomes 200x200.
                if (result.getWidth() > loadInfo.getSize().getWidth()) {
                    result = Bitmap.createScaledBitmap(result, loadInfo.getSize().getWidth(), loadInfo.getSize().getHeight(), false);
                }
                // Rotation comes after the square crop, so the dimensions stay the same for any
                // angle.
                result = rotate(result, obj.getOrientation());

                if (result != null) {
                    // The disk write runs on its own thread and this method returns before the
                    // file exists, so a request that follows at once can miss the cache and decode
                    // again.
                    setCachedImage(result, loadInfo, true);
                }
            }

            if (loadInfo.getUseLru()) {
                String cacheKey = getKey(loadInfo);
                ThumbnailCache.put(cacheKey, result);
            }
        } catch (Exception e) {
            Log.e(LocalPhotoLoadTask.class.getName(), e.toString());
        }

        return result;
    }

    /**
     * Returns null when there is no cache root, when no file exists for this width and id, or when
     * decoding fails.
     */
    public static Bitmap getCachedImage(LocalMedia.LoadInfo loadInfo, boolean isThumbnail) {
        Bitmap result = null;
        try {
            if (loadInfo.getCacheRoot() != null) {
                File target = getCacheFile(loadInfo, true);
                if (target.exists()) {
                    result = BitmapFactory.decodeFile(target.toString());
                }
            }
        } catch (Exception e) {
            Log.e(LocalPhotoLoadTask.class.getName(), e.toString());
        }

        return result;
    }

    /**
     * A new thread is started on each call, and it compresses the captured bitmap later, so the
     * caller's bitmap is still being read after this method returns.
     */
    private static void setCachedImage(final Bitmap bitmap, final LocalMedia.LoadInfo loadInfo, final boolean isThumbnail) {
        try {
            if (loadInfo.getCacheRoot() != null) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            File target = getCacheFile(loadInfo, true);
                            File parent = target.getParentFile();
                            // If the directory is missing and mkdirs fails, nothing is written and
                            // no error is logged.
                            if (parent.exists() || parent.mkdirs()) {
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                // The image is encoded to JPEG at quality 90 in memory first, then
                                // written to the target in one call.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                                byte[] bitmapdata = bos.toByteArray();
                                FileOutputStream fos = new FileOutputStream(target);
                                try {
                                    fos.write(bitmapdata);
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                            }

                        } catch (Exception e) {
                            Log.e(LocalPhotoLoadTask.class.getName(), e.toString());
                        }
                    }
                });
                thread.start();
            }
        } catch (Exception e) {
            Log.e(LocalPhotoLoadTask.class.getName(), e.toString());
        }

    }

    /**
     * The path is cacheRoot/<width><flag>/<mediaStoreId>; for example, a thumbnail at width 200
     * for id 42 is stored as "200c/42", with no file extension.
     */
    private static File getCacheFile(LocalMedia.LoadInfo loadInfo, boolean isThumbnail) {
        String thumbFlag = isThumbnail ? "c" : "u";
        File target = new File(loadInfo.getCacheRoot(), loadInfo.getSize().getWidth() + thumbFlag + "/" + loadInfo.getPhoto().getMediaStoreId());
        return target;
    }

    /**
     * The file is read twice: the first pass reads only its dimensions, and the second decodes
     * pixels at the sample rate that Rectangle derives from the file size and the requested size.
     */
    public static Bitmap getImage(LocalMedia.LoadInfo loadInfo) {

        Bitmap result = null;
        LocalMedia obj = loadInfo.getPhoto();
        int orientation = obj.getOrientation();
        File target = new File(obj.getLocalPath());

        try {
            FileInputStream fs = new FileInputStream(target);
            BitmapFactory.Options infoHolder = new BitmapFactory.Options();
            infoHolder.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fs, null, infoHolder);
            // The stream is closed and reopened because decoding the bounds has consumed it.
            fs.close();

            Rectangle requestedSize = new Rectangle(loadInfo.getSize().getWidth(), loadInfo.getSize().getHeight());
            Rectangle optimalSize = new Rectangle(infoHolder.outWidth, infoHolder.outHeight);
            int downsample = optimalSize.getDownSamplingRate(requestedSize);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inSampleSize N, BitmapFactory keeps about one pixel in N along each axis, which
            // shrinks memory use by about N squared.
            options.inSampleSize = downsample;
            fs = new FileInputStream(target);
            try {
                result = BitmapFactory.decodeStream(fs, null, options);
            } finally {
                fs.close();
            }
        } catch (Exception e) {
            Log.e(LocalPhotoLoadTask.class.getName(), e.toString());
        } catch (OutOfMemoryError e) {
            Log.e(LocalPhotoLoadTask.class.getName(), e.toString());
        }

        // This runs even after a failure; with a null bitmap and a nonzero orientation, rotate
        // logs the exception and returns null.
        result = rotate(result, orientation);

        return result;
    }


    /**
     * Takes the centred square; for example, a 640x480 bitmap gives x = 80, y = 0 and a 480x480
     * result.
     */
    public static Bitmap cropSquare(Bitmap bitmap, LocalMedia.LoadInfo loadInfo) {
        int x = 0;
        int y = 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > height) {
            x = (width - height) / 2;
        } else {
            y = (height - width) / 2;
        }
        int resultSize = Math.min(width, height);
        return Bitmap.createBitmap(bitmap, x, y, resultSize, resultSize);
    }

    /**
     * Turns the bitmap clockwise by the given degrees with filtering; if createBitmap throws, the
     * unrotated input is returned.
     */
    public static Bitmap rotate(Bitmap bitmap, int orientation) {
        Bitmap result = bitmap;
        if (orientation != 0) {
            try {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (Exception e) {
                Log.e(LocalPhotoLoadTask.class.getName(), e.toString());
            }
        }
        return result;
    }

}
