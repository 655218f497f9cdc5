/*
 * Defines a group of media either by a time window relative to today or by a folder path, with
 * display label, sort order, icon, item count and selection flags. The time constructor turns day
 * offsets into millisecond bounds at local midnight, the folder constructor stores the path and
 * uses the folder name as label, and compareTo orders time groups newest first and folder groups
 * by label.
 */
package com.lanvelix.micasa.models;

import java.io.File;
import java.io.Serializable;
import java.util.GregorianCalendar;

public class MediaGroup implements Comparable<MediaGroup>, Serializable {

	// ================================================================================
	// Constants
	// ================================================================================

	public static final int GROUP_BY_TIME = 0;
	public static final int GROUP_BY_PATH = 1;

	/**
	 * Sort order constants; every new group starts at SORT_BY_ID_ASC.
	 */
	public static final int SORT_BY_ID_ASC = 0;
	public static final int SORT_BY_ID_DESC = 1;
	public static final int SORT_BY_TITLE_ASC = 2;
	public static final int SORT_BY_TITLE_DESC = 3;

	// ================================================================================
	// Member variables
	// ================================================================================

	private static final long serialVersionUID = -8162889675358872509L;
	
	/**
	 * Open bounds by default: an offset of zero or less leaves the matching end unlimited.
	 */
	private long mStartTime = Long.MIN_VALUE;
	private long mEndTime = Long.MAX_VALUE;
	private String mPath;
	
	private String mLabel;
	private int mGroupMode;
	private int mSortOrder;
	private int mIconId;
	private int mItemCount;
	private Boolean mShowNotUploaded;
	private Boolean mSelected;
	
	// ================================================================================
	// Constructors (by time)
	// ================================================================================

	public MediaGroup(long startOffsetDays, long endOffsetDays, String label) {
		mSortOrder = SORT_BY_ID_ASC;
		mGroupMode = GROUP_BY_TIME;
		mIconId = -1;
		mItemCount = -1;
		mShowNotUploaded = false;
		mSelected = true;
		mLabel = label;
		GregorianCalendar now = new GregorianCalendar();
		long millis = now.getTimeInMillis();
		// Subtracts the elapsed part of the day to reach local midnight today; at 14:30:05.250,
		// for example, it removes 52,205,250 ms.
		millis = millis - (now.get(GregorianCalendar.MILLISECOND) + now.get(GregorianCalendar.SECOND) * 1000 + now.get(GregorianCalendar.MINUTE) * 1000 * 60 + now.get(GregorianCalendar.HOUR_OF_DAY) * 1000 * 60 * 60);
		// Offset 1 means today's midnight and offset 2 yesterday's, since each day past the first
		// moves the bound back 86,400,000 ms; the arithmetic is in long because the offset is
		// long.
		if (startOffsetDays > 0) {
			mStartTime = millis - (startOffsetDays - 1) * 1000 * 60 * 60 * 24;
		}
		if (endOffsetDays > 0) {
			mEndTime = millis - (endOffsetDays - 1) * 1000 * 60 * 60 * 24;
		}
	}

	// ================================================================================
	// Constructors (by folder)
	// ================================================================================

	public MediaGroup(File path) {
		mSortOrder = SORT_BY_ID_ASC;
		mGroupMode = GROUP_BY_PATH;
		mIconId = -1;
		mItemCount = -1;
		mShowNotUploaded = false;
		mSelected = true;
		// The path is the File's full string form and the label its last element from getName().
		mPath = path.toString();
		mLabel = path.getName();
		if (mPath.length() > 1 && mPath.endsWith("/")) {
			mPath = mPath.substring(0, mPath.length() - 2);
		}
	}

	// ================================================================================
	// Members
	// ================================================================================

	public long getStartTime() {
		return mStartTime;
	}

	public long getEndTime() {
		return mEndTime;
	}
	
	public String getPath() {
		return mPath;
	}

	@Override
	public String toString() {
		return mLabel;
	}

	public int getGroupMode() {
		return mGroupMode;
	}

	/**
	 * Folder groups compare labels ignoring case; time groups sort by start time descending, so a
	 * group starting today gets -1 against one starting yesterday and comes first. Only this
	 * group's mode picks the rule.
	 */
	@Override
	public int compareTo(MediaGroup another) {
		int result = 1;
		if (mGroupMode == GROUP_BY_PATH) {
			result = this.toString().compareToIgnoreCase(another.toString());
		}
		else {
			if (mStartTime < another.getStartTime()) {
				result = 1;
			}
			else if (mStartTime > another.getStartTime()) {
				result = -1;
			}
			else {
				result = 0;
			}
		}
		return result;
	}

	public Boolean getShowNotUploaded() {
		return mShowNotUploaded;
	}

	public void setShowNotUploaded(Boolean value) {
		mShowNotUploaded = value;
	}

	public int getIconId() {
		return mIconId;
	}

	public void setIconId(int value) {
		mIconId = value;
	}

	public int getItemCount() {
		return mItemCount;
	}

	public void setItemCount(int value) {
		mItemCount = value;
	}

	public int getSortOrder() {
		return mSortOrder;
	}

	public void setSortOrder(int value) {
		mSortOrder = value;
	}

	public Boolean getSelected() {
		return mSelected;
	}

	public void setSelected(Boolean value) {
		this.mSelected = value;
	}
}
