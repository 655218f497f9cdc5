/*
 * Tracks a storage limit against current use and derives the remaining space and a percentage;
 * consume adds a size to current use.
 */
package com.lanvelix.micasa.models;

import java.io.Serializable;

public class Quota implements Serializable {

	// ================================================================================
	// Constants
	// ================================================================================

	private static final long serialVersionUID = -2089387056573423179L;

	// ================================================================================
	// Member variables
	// ================================================================================

	private long mLimit;
	private long mCurrent;

	// ================================================================================
	// Properties
	// ================================================================================

	public long getLimit() {
		return mLimit;
	}

	public void setLimit(long value) {
		mLimit = value;
	}

	public long getCurrent() {
		return mCurrent;
	}

	public void setCurrent(long value) {
		mCurrent = value;
	}

	/**
	 * Goes negative once current use exceeds the limit.
	 */
	public long getRemaining() {
		return mLimit - mCurrent;
	}

	/**
	 * Percent rounded to two decimals: 2,500 of 10,000 gives 25.0, and 1 of 3 gives 33.33; the
	 * division is in float, so a zero limit does not throw.
	 */
	public float getUsage() {
		return Math.round(10000.0F * mCurrent / mLimit) / 100f;
	}
	
	public void consume(long size) {
		mCurrent += size;
	}
}
