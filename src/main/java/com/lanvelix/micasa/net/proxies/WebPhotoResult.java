/*
 * Extends WebResult with the list of photos parsed from a feed.
 */
package com.lanvelix.micasa.net.proxies;

import com.lanvelix.micasa.models.GenericPhoto;

import java.util.ArrayList;

public class WebPhotoResult extends WebResult {
	public ArrayList<GenericPhoto> items;
} // WebPhotoResult
