/*
 * Describes a saved query over local media: display title and description, thumbnail, SQL
 * selection with its arguments, sort clause, counts, limit and an extra filter joined onto the
 * selection. The class is Serializable, and the thumbnail Uri is kept as a transient object plus a
 * string copy so it survives serialization.
 */
package com.lanvelix.micasa.db;

import android.net.Uri;

import com.lanvelix.micasa.models.LocalMedia;

import java.io.Serializable;

public class LocalMediaFilter implements Serializable {
	
	private static final long serialVersionUID = -1503406724648432017L;
	
	public final static int SORT_DATE_DESC = 0;
	public final static int SORT_DATE_ASC = 1;
	public final static int SORT_NAME_ASC = 2;
	public final static int SORT_NAME_DESC = 3;
	
	private String mTitle;
	private String mDescription;
	/**
	 * android.net.Uri is not Serializable, so this is rebuilt from mThumbnailUriString on first
	 * access after deserialization.
	 */
	private transient Uri mThumbnailUri;
	private String mThumbnailUriString;
	private String mSelection;
	private String[] mSelectionArgs;
	private String mSort;
	/**
	 * -1 is the starting value, so the first incrementItemCount returns 0.
	 */
	private int mItemCount = -1;
	private int mLimit = -1;
	private String mExtraFilter;
	private LocalMedia mIcon;
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String title) {
		this.mTitle = title;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public void setDescription(String description) {
		this.mDescription = description;
	}
	
	public Uri getThumbnailUri() {
		if (mThumbnailUri == null && mThumbnailUriString != null) {
			mThumbnailUri = Uri.parse(mThumbnailUriString);
		}
		return mThumbnailUri;
	}
	
	public void setThumbnailUri(Uri thumbnailUri) {
		this.mThumbnailUri = thumbnailUri;
		// Keeps the string copy in step with the Uri; null clears both.
		this.mThumbnailUriString = thumbnailUri == null ? null : thumbnailUri.toString();
	}
	
	public String getSelection() {
		// Joins the two filters with AND when both are set, else returns whichever is non-null.
		// Example: "a = ?" plus "b > 0" gives "a = ? AND b > 0".
		return mSelection == null ? mExtraFilter : 
			mExtraFilter == null ? mSelection : 
			mSelection + " AND " + mExtraFilter;
	}
	
	public void setSelection(String selection) {
		this.mSelection = selection;
	}
	
	public String[] getSelectionArgs() {
		return mSelectionArgs;
	}
	
	public void setSelectionArgs(String[] selectionArgs) {
		this.mSelectionArgs = selectionArgs;
	}
	
	public String getSort() {
		return mSort;
	}
	
	public void setSort(String sort) {
		this.mSort = sort;
	}
	
	public int getItemCount() {
		return mItemCount;
	}
	
	public void setItemCount(int itemCount) {
		this.mItemCount = itemCount;
	}
	
	public int incrementItemCount() {
		mItemCount++;
		return mItemCount;
	}
	
	public int getLimit() {
		return mLimit;
	}
	
	public void setLimit(int limit) {
		this.mLimit = limit;
	}
	
	public String getExtraFilter() {
		return mExtraFilter;
	}
	
	public void setExtraFilter(String extraFilter) {
		this.mExtraFilter = extraFilter;
	}
	
	public LocalMedia getIcon() {
		return mIcon;
	}
	
	public void setIcon(LocalMedia icon) {
		this.mIcon = icon;
	}

}
