package com.lanvelix.micasa.models;

import java.io.Serializable;

/**
 * A latitude and longitude. Its text form is "lat lng", as in a feed's gml:pos.
 */
public class Location implements Serializable {

	private static final long serialVersionUID = 1L;

	private double mLatitude;
	private double mLongitude;

	public Location(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	/**
	 * Parses the "lat lng" text form.
	 */
	public Location(String latLng) {
		String[] values = latLng.trim().split("\\s+");
		mLatitude = Double.parseDouble(values[0]);
		mLongitude = Double.parseDouble(values[1]);
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	@Override
	public String toString() {
		return mLatitude + " " + mLongitude;
	}
}
