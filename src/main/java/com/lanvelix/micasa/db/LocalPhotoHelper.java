/*
 * Reads, groups, updates and deletes rows of the Android MediaStore images table on external
 * storage, turning rows into LocalMedia objects and folders into LocalMediaFilter or MediaGroup
 * entries. The five-argument list is the core reader: the filter-based list and getById go through
 * it, and getAggregatedInfo counts a filter's matches and then loads its icon through getById.
 * getAlbums builds filters whose selection and arguments later drive list and getAggregatedInfo.
 * The class holds no state; every call goes through the given Context's ContentResolver, and
 * getThumbnail alone returns an open cursor that its caller must close.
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
import com.lanvelix.micasa.models.MediaGroup;
import com.lanvelix.micasa.models.WebPhoto;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;

public class LocalPhotoHelper {

    /**
     * Deletes each photo by its MediaStore id; an exception on one item is logged and the loop
     * goes on, so one bad row does not stop the rest.
     */
    static public void delete(Context context, ArrayList<LocalMedia> photos) {
        for (LocalMedia photo: photos) {
            try {
                delete(context, photo.getMediaStoreId());
            }
            catch (Exception e) {
                Log.e(LocalPhotoHelper.class.getName(), e.toString());
            }
        }
    }

    /**
     * Thumbnail files and rows are removed first, found by this image id, then the image row is
     * deleted through its item URI, the table URI with the id appended.
     */
    static public void delete(Context context, long imageId) {
        deleteThumbnail(context, imageId);
        ContentResolver resolver = context.getContentResolver();
        Uri photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(imageId));
        resolver.delete(photoUri, null, null);
    }

    /**
     * Column 0 is the thumbnail row id and column 1 its file path, matched on IMAGE_ID; the result
     * can be null, as ContentResolver.query allows, and is left open for the caller to close.
     */
    static public Cursor getThumbnail(Context context, long imageId) {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.DATA};
        String selection = MediaStore.Images.Thumbnails.IMAGE_ID + " = ?";
        String[] selectionArgs = {Long.toString(imageId)};
        Cursor cursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, null);
        return cursor;
    }

    static public void deleteThumbnail(Context context, long imageId) {
        ContentResolver resolver = context.getContentResolver();
        final Cursor cursor = getThumbnail(context, imageId);
        if (cursor != null) {
            // On an empty cursor isAfterLast is already true after this call, so the loop body
            // never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final String thumbId = cursor.getString(0);
                final String path = cursor.getString(1);

                // Delete file
                File file = new File(path);
                // A failed file delete is only logged; the media store row below is still removed.
                if (file.delete()) {
                    Log.d(LocalPhotoHelper.class.getName(), "Deleted " + path);
                } else {
                    Log.d(LocalPhotoHelper.class.getName(), "Failed to delete " + path);
                }

                // Delete record from media store
                Uri uri = Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbId);
                // The row is deleted by its own thumbnail id appended to the thumbnails URI, so
                // only that one record goes.
                int count = resolver.delete(uri, null, null);
                Log.d(LocalPhotoHelper.class.getName(), "Deleted " + count + " records for " + uri);

                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Copies the web photo's Picasa id, title and description onto the image row; the id is in
     * both the URI and the _ID selection, so at most that one row changes.
     */
    static public void updateAfterDownload(Context context, long imageId, WebPhoto photo) {
        ContentResolver resolver = context.getContentResolver();
        Uri photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(imageId));
        String selection = MediaStore.Images.Media._ID + " = ?";
        String[] selectionArgs = {Long.toString(imageId)};
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.PICASA_ID, photo.getPicasaId());
        values.put(MediaStore.Images.Media.TITLE, photo.getTitle());
        values.put(MediaStore.Images.Media.DESCRIPTION, photo.getDescription());
        resolver.update(photoUri, values, selection, selectionArgs);
    }

    /**
     * Fills DATE_TAKEN with the current time in milliseconds, but the extra DATE_TAKEN <= 0
     * condition makes the update touch the row only when it has no date yet; rows already dated
     * are left as they are.
     */
    static public void updateEmptyDates(Context context, long imageId, WebPhoto photo) {
        long now = new GregorianCalendar().getTimeInMillis();
        ContentResolver resolver = context.getContentResolver();
        Uri photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(imageId));
        String selection = MediaStore.Images.Media._ID + " = ? AND " + MediaStore.Images.Media.DATE_TAKEN + " <= 0";
        String[] selectionArgs = {Long.toString(imageId)};
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);
        resolver.update(photoUri, values, selection, selectionArgs);
    }

    /**
     * Reads matching image rows into LocalMedia objects in the given order. The limit is appended
     * to the sort order, which the provider places after ORDER BY; a negative limit, as SQLite
     * reads it, sets no cap. An empty or null cursor gives an empty list.
     */
    static public ArrayList<LocalMedia> list(Context context, String selection, String[] selectionArgs,
            int limit, String sortOrder) {
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DESCRIPTION,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.PICASA_ID,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE
        };
        // A null sort falls back to _ID so that the LIMIT clause has an ORDER BY term to follow.
        if (sortOrder == null) {
            sortOrder = MediaStore.Images.Media._ID;
        }
        // For example, a null sort and a limit of 20 give "_id LIMIT 20".
        sortOrder += " LIMIT " + limit;
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        ArrayList<LocalMedia> photos = new ArrayList<LocalMedia>();
        if (cursor != null) {
            cursor.moveToFirst();
            // Column indexes are looked up once by name and reused for every row.
            final int _ID = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            final int TITLE = cursor.getColumnIndex(MediaStore.Images.Media.TITLE);
            final int DESCRIPTION = cursor.getColumnIndex(MediaStore.Images.Media.DESCRIPTION);
            final int DATA = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            final int SIZE = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
            final int DATE_TAKEN = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            final int DATE_ADDED = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            final int ORIENTATION = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
            final int CONTENT_TYPE = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
            final int PICASA_ID = cursor.getColumnIndex(MediaStore.Images.Media.PICASA_ID);
            final int LATITUDE = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
            final int LONGITUDE = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
            while (!cursor.isAfterLast()) {
                LocalMedia photo = new LocalMedia();
                String localPath = cursor.getString(DATA);
                String title = cursor.getString(TITLE);
                // A missing title falls back to the file name, so /sdcard/DCIM/IMG_1.jpg becomes
                // IMG_1.jpg.
                if (title == null) {
                    title = new File(localPath).getName();
                }
                photo.setMediaStoreId(cursor.getInt(_ID));
                photo.setTitle(title);
                photo.setDescription(cursor.getString(DESCRIPTION));
                photo.setLocalPath(localPath);
                photo.setFileSize(cursor.getLong(SIZE));
                photo.setDateTaken(cursor.getLong(DATE_TAKEN));
                // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so the seconds
                // are scaled up: 1500000000 becomes 1500000000000.
                photo.setDateAdded(1000l * cursor.getLong(DATE_ADDED));
                photo.setOrientation(cursor.getInt(ORIENTATION));
                photo.setContentType(cursor.getString(CONTENT_TYPE));
                photo.setPicasaId(cursor.getString(PICASA_ID));
                // A failure reading the coordinates is logged as a warning and the photo is still
                // added, just without a location.
                try {
                    double latitude = cursor.getDouble(LATITUDE);
                    double longitude = cursor.getDouble(LONGITUDE);
                    // A location is set only when both values are non-zero, so a point on the
                    // equator or the prime meridian counts as having no location.
                    if (latitude != 0 && longitude != 0) {
                        photo.setLocation(new Location(latitude, longitude));
                    }
                }
                catch (Exception e) {
                    Log.w(LocalPhotoHelper.class.getName(),
                            "Cannot get geo info for " + title, e);
                }

                photos.add(photo);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return photos;
    }

    /**
     * Writes only the Picasa id; the same id in both the URI and the selection limits the update
     * to one row.
     */
    static public void updatePicasaId(Context context, long imageId, String picasaId) {
        ContentResolver resolver = context.getContentResolver();
        Uri photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(imageId));
        String selection = MediaStore.Images.Media._ID + " = ?";
        String[] selectionArgs = {Long.toString(imageId)};
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.PICASA_ID, picasaId);
        resolver.update(photoUri, values, selection, selectionArgs);
    }

    /**
     * Writes the item's title and description back to its MediaStore row, keyed by its MediaStore
     * id.
     */
    static public void update(Context context, LocalMedia photo) {
        ContentResolver resolver = context.getContentResolver();
        Uri photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                Long.toString(photo.getMediaStoreId()));
        String selection = MediaStore.Images.Media._ID + " = ?";
        String[] selectionArgs = {Long.toString(photo.getMediaStoreId())};
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, photo.getTitle());
        values.put(MediaStore.Images.Media.DESCRIPTION, photo.getDescription());
        resolver.update(photoUri, values, selection, selectionArgs);
    }

    /**
     * Builds one filter per parent folder of the images, counting its files. For rows /a/x/1.jpg,
     * /a/x/2.jpg, /a/y/3.jpg and /a/x/4.jpg the result is filter x with count 3 and filter y with
     * count 1, sorted by folder name.
     */
    static public ArrayList<LocalMediaFilter> getAlbums(Context context) {
        ArrayList<String> paths = new ArrayList<String>();
        String lastPath = null;
        ArrayList<LocalMediaFilter> filters = new ArrayList<LocalMediaFilter>();
        LocalMediaFilter lastFilter = null;

        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            try {
            cursor.moveToFirst();
            final int DATA = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            while (!cursor.isAfterLast()) {
                String path = cursor.getString(DATA);
                // A path with no slash, or a null path, yields no folder and the row is skipped.
                int slash = path == null ? -1 : path.lastIndexOf("/");
                path = slash < 0 ? null : path.substring(0, slash);
                if (path != null) {
                    // Consecutive rows in the same folder take this shortcut and skip the linear
                    // indexOf search; lastFilter is never null here, because lastPath is only set
                    // together with it.
                    if (path.equals(lastPath)) {
                        lastFilter.incrementItemCount();
                    } else {
                        lastPath = path;
                        int index = paths.indexOf(path);
                        if (index == -1) {
                            lastFilter = new LocalMediaFilter();
                            lastFilter.setDescription(path);
                            lastFilter.setTitle(path.substring(path.lastIndexOf("/") + 1));
                            lastFilter.setItemCount(1);
                            // The LIKE pattern matches files under the folder and the NOT LIKE
                            // pattern drops those one or more levels deeper, so the filter selects
                            // only the folder's direct files.
                            lastFilter.setSelection("_data LIKE ? AND _data NOT LIKE ?");
                            lastFilter.setSelectionArgs(new String[] { path + "/%", path + "/%/%" });
                            filters.add(lastFilter);
                            paths.add(lastPath);
                        }
                        else {
                            // paths and filters are appended together, so an index in paths is the
                            // same index in filters.
                            lastFilter = filters.get(index);
                            lastFilter.incrementItemCount();
                        }
                    }
                }
                cursor.moveToNext();
            }
            } finally {
                // The finally block closes the cursor even if the loop throws.
                cursor.close();
            }
        }

        // Sort filter list
        Collections.sort(filters, new Comparator<LocalMediaFilter>() {
            @Override
            public int compare(LocalMediaFilter lhs, LocalMediaFilter rhs) {
                // Titles compare case-insensitively; Collections.sort is stable, so folders with
                // the same name in different parents keep the order in which they were found.
                return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            }
        });

        return filters;
    }

    /**
     * Groups images by parent directory into MediaGroup objects, each counting its files and using
     * the first row seen for that folder as its icon id. The map is keyed by the directory's path
     * string, then its values are sorted by MediaGroup's own ordering.
     */
    static public ArrayList<MediaGroup> listPaths(Context context) {
        HashMap<String, MediaGroup> groups = new HashMap<String, MediaGroup>();

        // Get records from content provider
        final String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA };
        final ContentResolver resolver = context.getContentResolver();
        final Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    // A null path, or a path with no parent, throws here; the catch below logs it
                    // and the row is skipped.
                    File file = (new File(cursor.getString(1))).getParentFile();
                    String path = file.toString();
                    MediaGroup group = groups.get(path);
                    if (group == null) {
                        group = new MediaGroup(file);
                        group.setIconId(cursor.getInt(0));
                        group.setItemCount(1);
                        groups.put(path, group);
                    }
                    else {
                        group.setItemCount(group.getItemCount() + 1);
                    }
                }
                catch (Exception e) {
                    Log.e(LocalPhotoHelper.class.getName(), e.toString());
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        // Convert hash map to a sorted list
        ArrayList<MediaGroup> values = new ArrayList<MediaGroup>(groups.values());
        Collections.sort(values);

        return values;
    }

    /**
     * With checkExclusion set, a group is marked unselected when its path is in
     * AutoUploadFolderHelper's folder set and selected otherwise; without it the flags stay as
     * listPaths left them.
     */
    static public ArrayList<MediaGroup> listPaths(Context context, boolean checkExclusion) {
        ArrayList<MediaGroup> items = listPaths(context);
        if (checkExclusion) {
            // Get user's list of folders
            AutoUploadFolderHelper folderHelper = new AutoUploadFolderHelper(context);
            HashSet<String> folders = folderHelper.list();
            // Check selection
            for (MediaGroup item:items) {
                item.setSelected(!folders.contains(item.getPath()));
            }
        }
        return items;
    }

    /**
     * Sets the filter's item count and icon. With a limit of zero or more it fetches the ids in
     * sort order with that LIMIT, counts the rows and takes the last one as the icon: a limit of
     * 10 with 25 matches gives a count of 10 and the tenth row's image. With a negative limit one
     * aggregate row gives the lowest id and the full count.
     */
    static public void getAggregatedInfo(Context context, LocalMediaFilter filter) {
        int id = -1;
        int count = 0;
        String selection = filter.getSelection();
        String[] selectionArgs = filter.getSelectionArgs();
        if (filter.getLimit() >= 0) {
            String[] projection = { MediaStore.Images.Media._ID };
            String sort = filter.getSort();
            if (sort == null) {
                sort = MediaStore.Images.Media._ID;
            }
            sort += " LIMIT " + filter.getLimit();
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, sort);
            if (cursor != null) {
                // On an empty result the cursor stays after the end, so isAfterLast is true and id
                // stays -1.
                cursor.moveToLast();
                count = cursor.getCount();
                filter.setItemCount(count);
                if (!cursor.isAfterLast()) {
                    id = cursor.getInt(0);
                }
                cursor.close();
            }
        } else {
            String[] projection = { String.format("MIN(%s)", MediaStore.Images.Media._ID), "COUNT(*)" };
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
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
        // The icon is loaded only when an id was found, through getById, which runs a full
        // single-row list query.
        if (id > -1) {
            filter.setIcon(getById(context, id));
        }
    }

    /**
     * Passes the filter's own limit straight through, so a negative limit reaches the LIMIT clause
     * unchanged.
     */
    static public ArrayList<LocalMedia> list(Context context, LocalMediaFilter filter) {
        return list(context, filter.getSelection(), filter.getSelectionArgs(),
                filter.getLimit(), filter.getSort());
    }

    /**
     * Uses list with a limit of 1; returns null when no row has this id.
     */
    static public LocalMedia getById(Context context, int id) {
        LocalMedia item = null;
        String selection = MediaStore.Images.Media._ID + " = ?";
        String[] selectionArgs = { Integer.toString(id) };
        ArrayList<LocalMedia> items = list(context, selection, selectionArgs, 1, null);
        if (items.size() > 0) {
            item = items.get(0);
        }
        return item;
    }
}
