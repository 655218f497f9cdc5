package com.lanvelix.micasa.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WebPhotoList extends ArrayList<WebPhoto> {

	/**
	 * Changing this value breaks deserialization of lists serialized under the old value.
	 */
	private static final long serialVersionUID = -8313097269380962134L;

	/**
	 * Values accepted by sort(int). Any other value compares every pair as equal, so the order is
	 * left unchanged.
	 */
	public static final int WEB_PHOTO_SORT_BY_POSITION_ASC = 0;

	public static final int WEB_PHOTO_SORT_BY_POSITION_DESC = 1;

	public static final int WEB_PHOTO_SORT_BY_DATE_TAKEN_ASC = 2;

	public static final int WEB_PHOTO_SORT_BY_DATE_TAKEN_DESC = 3;

	public static final int WEB_PHOTO_SORT_BY_DATE_PUBLISHED_ASC = 4;

	public static final int WEB_PHOTO_SORT_BY_DATE_PUBLISHED_DESC = 5;

	public static final int WEB_PHOTO_SORT_BY_TITLE_ASC = 6;

	public static final int WEB_PHOTO_SORT_BY_TITLE_DESC = 7;

	/*
	 * Whether locations are available for photos in this list.
	 */
	private boolean mHasLocation;

	/*
	 * We also need to keep an eTag for this photo list
	 */
	private String mETag;

	/*
	 * Creation time of this list, used to compute its age.
	 */
	private long mCreated;

	public WebPhotoList() {
		super();
		// Start point for getAge().
		mCreated = System.currentTimeMillis();
	}

	/**
	 * Returns the ETag value.
	 */
	public String getETag() {
		return mETag;
	}

	/**
	 * Sets the ETag value.
	 */
	public void setETag(String eTag) {
		mETag = eTag;
	}

	/**
	 * Returns the age of this list in seconds.
	 */
	public long getAge() {
		// Whole seconds, truncated, e.g. 2500 ms gives 2.
		return (System.currentTimeMillis() - mCreated) / 1000;
	}

	/**
	 * Sorts the list of items in the given sort order.
	 */
	public void sort(final int sortOrder) {

		try {
			// Collections.sort is stable, so photos with equal keys keep their current relative
			// order. Exceptions are logged, not thrown.
			Collections.sort(this, new Comparator<WebPhoto>() {
				public int compare(WebPhoto lhs, WebPhoto rhs) {
					// Null elements sort before non-null ones.
					if (lhs == null)
						return -1;
					if (rhs == null)
						return 1;
					try {
						switch (sortOrder) {
							case WEB_PHOTO_SORT_BY_POSITION_ASC: {
								if (lhs.getPosition() < rhs.getPosition())
									return -1;
								else if (lhs.getPosition() > rhs.getPosition())
									return 1;
							}
								// Equal positions fall through to return 0, as do the other
								// breaks.
								break;
							case WEB_PHOTO_SORT_BY_POSITION_DESC: {
								if (lhs.getPosition() < rhs.getPosition())
									return 1;
								else if (lhs.getPosition() > rhs.getPosition())
									return -1;
							}
								break;
							case WEB_PHOTO_SORT_BY_DATE_TAKEN_ASC: {
								if (lhs.getDateTaken() < rhs.getDateTaken())
									return -1;
								else if (lhs.getDateTaken() > rhs.getDateTaken())
									return 1;
							}
								break;
							case WEB_PHOTO_SORT_BY_DATE_TAKEN_DESC: {
								if (lhs.getDateTaken() < rhs.getDateTaken())
									return 1;
								else if (lhs.getDateTaken() > rhs.getDateTaken())
									return -1;
							}
								break;
							case WEB_PHOTO_SORT_BY_DATE_PUBLISHED_ASC: {
								if (lhs.getDatePublished() < rhs
										.getDatePublished())
									return -1;
								else if (lhs.getDatePublished() > rhs
										.getDatePublished())
									return 1;
							}
								break;
							case WEB_PHOTO_SORT_BY_DATE_PUBLISHED_DESC: {
								if (lhs.getDatePublished() < rhs
										.getDatePublished())
									return 1;
								else if (lhs.getDatePublished() > rhs
										.getDatePublished())
									return -1;
							}
								break;
							case WEB_PHOTO_SORT_BY_TITLE_ASC: {
								// Null titles sort first and compare equal to each other.
								if (lhs.getTitle() == null)
									return (rhs.getTitle() == null) ? 0 : -1;
								return (rhs.getTitle() == null) ? 1 : lhs
										.getTitle().compareTo(rhs.getTitle());
							}
							case WEB_PHOTO_SORT_BY_TITLE_DESC: {
								// Reversed by comparing rhs to lhs. Null titles also come first
								// here and compare equal to each other.
								if (rhs.getTitle() == null)
									return (lhs.getTitle() == null) ? 0 : 1;
								return (lhs.getTitle() == null) ? -1 : rhs
										.getTitle().compareTo(lhs.getTitle());
							}
						}
					} catch (Exception e) {
						// A comparison that throws is treated as equal.
						Log.e(getClass().getName(), e.toString());
					}
					return 0;
				}
			});
		} catch (Exception e) {
			Log.e(getClass().getName(), e.toString());
		}
	}

	/**
	 * Returns true if locations exist for the photos in this list.
	 */
	public boolean getHasLocation() {
		return mHasLocation;
	}

	/**
	 * Sets whether locations exist for the photos in this list.
	 */
	public void setHasLocation(boolean hasLocation) {
		this.mHasLocation = hasLocation;
	}

}
