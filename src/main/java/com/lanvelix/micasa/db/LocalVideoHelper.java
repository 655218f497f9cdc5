/*
 * Reads, groups, updates and deletes rows of the Android MediaStore video table on external
 * storage, returning LocalMedia objects flagged as video. The five-argument list is the core
 * reader, used by the filter-based list and getById; getAggregatedInfo counts a filter's matches
 * and loads its icon through getById, and getAlbums builds per-folder filters for those calls.
 * Unlike the image queries, list caps its rows in the Java loop, not in SQL. The class holds no
 * state, and getThumbnail returns an open cursor that its caller must close.
 */
package com.lanvelix.micasa.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.models.Location;
import com.lanvelix.micasa.models.WebPhoto;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;

public class LocalVideoHelper {

    /**
     * Deletes each video by its MediaStore id; an exception on one item is logged and the loop
     * continues.
     */
    static public void delete(Context context, ArrayList<LocalMedia> photos) {
        for (LocalMedia photo: photos) {
            try {
                delete(context, photo.getMediaStoreId());
            }
            catch (Exception e) {
                Log.e(LocalVideoHelper.class.getName(), e.toString());
            }
        }
    }

    /**
     * Removes thumbnail files and rows for this video id first, then deletes the video row through
     * its item URI.
     */
    static public void delete(Context context, long videoId) {
        deleteThumbnail(context, videoId);
        ContentResolver resolver = context.getContentResolver();
        Uri photoUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(videoId));
        resolver.delete(photoUri, null, null);
    }

    /**
     * Column 0 is the thumbnail row id and column 1 its file path, matched on VIDEO_ID; the result
     * can be null and must be closed by the caller.
     */
    static public Cursor getThumbnail(Context context, long videoId) {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.DATA};
        String selection = MediaStore.Video.Thumbnails.VIDEO_ID + " = ?";
        String[] selectionArgs = {Long.toString(videoId)};
        Cursor cursor = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, null);
        return cursor;
    }

    static public void deleteThumbnail(Context context, long videoId) {
        ContentResolver resolver = context.getContentResolver();
        final Cursor cursor = getThumbnail(context, videoId);
        if (cursor != null) {
            // On an empty cursor isAfterLast is already true, so no thumbnail is processed.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final String thumbId = cursor.getString(0);
                final String path = cursor.getString(1);

                // Delete file
                File file = new File(path);
                // A failed file delete is only logged; the row below is removed either way.
                if (file.delete()) {
                    Log.d(LocalVideoHelper.class.getName(), "Deleted " + path);
                } else {
                    Log.d(LocalVideoHelper.class.getName(), "Failed to delete " + path);
                }

                // Delete record from media store
                Uri uri = Uri.withAppendedPath(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbId);
                // Deletes the single thumbnail record through its own id appended to the video
                // thumbnails URI.
                int count = resolver.delete(uri, null, null);
                Log.d(LocalVideoHelper.class.getName(), "Deleted " + count + " records for " + uri);

                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Sets DATE_TAKEN to the current time in milliseconds without checking whether a date is
     * already present, and copies the title and description from the downloaded item; no Picasa id
     * is written.
     */
    static public void updateAfterDownload(Context context, long videoId, WebPhoto video) {
        long now = new GregorianCalendar().getTimeInMillis();
        ContentResolver resolver = context.getContentResolver();
        Uri photoUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(videoId));
        String selection = MediaStore.Video.Media._ID + " = ?";
        String[] selectionArgs = {Long.toString(videoId)};
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATE_TAKEN, now);
        values.put(MediaStore.Video.Media.TITLE, video.getTitle());
        values.put(MediaStore.Video.Media.DESCRIPTION, video.getDescription());
        resolver.update(photoUri, values, selection, selectionArgs);
    }

    /**
     * Reads matching video rows into LocalMedia objects. The sort order goes to the provider
     * unchanged, and the limit is applied in the loop instead: each row is added first and the
     * count checked afterwards, so a limit of 1 returns one row, and so does a limit of 0 when any
     * row matches.
     */
    static public ArrayList<LocalMedia> list(Context context, String selection, String[] selectionArgs,
            int limit, String sortOrder) {
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.LATITUDE,
                MediaStore.Video.Media.LONGITUDE
        };
        ArrayList<LocalMedia> photos = new ArrayList<LocalMedia>();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            cursor.moveToFirst();
            final int _ID = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            final int TITLE = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
            final int DATA = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            final int SIZE = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
            final int DATE_TAKEN = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
            final int DATE_ADDED = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
            final int CONTENT_TYPE = cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
            // The Images LATITUDE and LONGITUDE constants name the same column strings as the
            // video ones, so these indexes resolve against this projection.
            final int LATITUDE = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
            final int LONGITUDE = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
            while (!cursor.isAfterLast()) {
                LocalMedia photo = new LocalMedia();
                String localPath = cursor.getString(DATA);
                String title = cursor.getString(TITLE);
                if (title == null) {
                    // A missing title falls back to the file name taken from the path.
                    title = new File(localPath).getName();
                }
                photo.setMediaStoreId(cursor.getInt(_ID));
                photo.setTitle(title);
                photo.setLocalPath(localPath);
                photo.setFileSize(cursor.getLong(SIZE));
                photo.setDateTaken(cursor.getLong(DATE_TAKEN));
                // DATE_ADDED is in seconds; multiplying by 1000 puts it in the same milliseconds
                // as DATE_TAKEN.
                photo.setDateAdded(1000l * cursor.getLong(DATE_ADDED));
                photo.setContentType(cursor.getString(CONTENT_TYPE));
                try {
                    double latitude = cursor.getDouble(LATITUDE);
                    double longitude = cursor.getDouble(LONGITUDE);
                    // Both coordinates must be non-zero for a location to be set; read errors are
                    // logged as warnings and the item is kept.
                    if (latitude != 0 && longitude != 0) {
                        photo.setLocation(new Location(latitude, longitude));
                    }
                }
                catch (Exception e) {
                    Log.w(LocalPhotoHelper.class.getName(),
                            "Cannot get geo info for " + title, e);
                }
                // Marks the item as a video, since LocalMedia is shared with the image helper.
                photo.setIsVideo(true);

                photos.add(photo);
                // The cap is checked before moving on, so the cursor is closed below as soon as
                // the limit is reached.
                if (photos.size() >= limit) {
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        return photos;
    }

    /**
     * Builds one filter per parent folder of the videos with the same counting and LIKE / NOT LIKE
     * selection as for images, sorted case-insensitively by folder name. Here the cursor is closed
     * after the loop, with no finally block.
     */
    static public ArrayList<LocalMediaFilter> getAlbums(Context context) {
        ArrayList<String> paths = new ArrayList<String>();
        String lastPath = null;
        ArrayList<LocalMediaFilter> filters = new ArrayList<LocalMediaFilter>();
        LocalMediaFilter lastFilter = null;

        String[] projection = { MediaStore.Video.Media.DATA };
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            final int DATA = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            while (!cursor.isAfterLast()) {
                String path = cursor.getString(DATA);
                int slash = path == null ? -1 : path.lastIndexOf("/");
                path = slash < 0 ? null : path.substring(0, slash);
                if (path != null) {
                    if (path.equals(lastPath)) {
                        // Consecutive rows in the same folder reuse lastFilter and skip the
                        // indexOf search over paths.
                        lastFilter.incrementItemCount();
                    } else {
                        lastPath = path;
                        int index = paths.indexOf(path);
                        if (index == -1) {
                            lastFilter = new LocalMediaFilter();
                            lastFilter.setDescription(path);
                            lastFilter.setTitle(path.substring(path.lastIndexOf("/") + 1));
                            lastFilter.setItemCount(1);
                            lastFilter.setSelection("_data LIKE ? AND _data NOT LIKE ?");
                            // The first pattern matches files under the folder and the second
                            // drops those in subfolders, so only its direct files are selected.
                            lastFilter.setSelectionArgs(new String[] { path + "/%", path + "/%/%" });
                            filters.add(lastFilter);
                            paths.add(lastPath);
                        }
                        else {
                            lastFilter = filters.get(index);
                            lastFilter.incrementItemCount();
                        }
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        // Sort filter list
        Collections.sort(filters, new Comparator<LocalMediaFilter>() {
            @Override
            public int compare(LocalMediaFilter lhs, LocalMediaFilter rhs) {
                return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            }
        });

        return filters;
    }

    /**
     * Sets the filter's count and icon: with a limit of zero or more, the last id within the limit
     * in sort order and the capped row count; otherwise one aggregate row with the lowest id and
     * the full count. An id of -1 means nothing was found and no icon is loaded.
     */
    static public void getAggregatedInfo(Context context, LocalMediaFilter filter) {
        int id = -1;
        int count = 0;
        String selection = filter.getSelection();
        String[] selectionArgs = filter.getSelectionArgs();
        if (filter.getLimit() >= 0) {
            String[] projection = { MediaStore.Video.Media._ID };
            String sort = filter.getSort();
            if (sort == null) {
                sort = MediaStore.Video.Media._ID;
            }
            sort += " LIMIT " + filter.getLimit();
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, sort);
            if (cursor != null) {
                cursor.moveToLast();
                count = cursor.getCount();
                filter.setItemCount(count);
                if (!cursor.isAfterLast()) {
                    id = cursor.getInt(0);
                }
                cursor.close();
            }
        } else {
            String[] projection = { String.format("MIN(%s)", MediaStore.Video.Media._ID), "COUNT(*)" };
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    id = cursor.getInt(0);
                    count = cursor.getInt(1);
                    filter.setItemCount(count);
                }
                cursor.close();
            }
        }
        if (id > -1) {
            filter.setIcon(getById(context, id));
        }
    }

    /**
     * Ignores the filter's limit and passes Integer.MAX_VALUE, so the loop cap in list is never
     * reached in practice.
     */
    static public ArrayList<LocalMedia> list(Context context, LocalMediaFilter filter) {
        return list(context, filter.getSelection(), filter.getSelectionArgs(),
                Integer.MAX_VALUE, filter.getSort());
    }

    /**
     * Takes a long id, unlike the image helper's int; returns null when no row matches, using list
     * with a limit of 1.
     */
    static public LocalMedia getById(Context context, long id) {
        LocalMedia item = null;
        String selection = MediaStore.Video.Media._ID + " = ?";
        String[] selectionArgs = { Long.toString(id) };
        ArrayList<LocalMedia> items = list(context, selection, selectionArgs, 1, null);
        if (items.size() > 0) {
            item = items.get(0);
        }
        return item;
    }
}
