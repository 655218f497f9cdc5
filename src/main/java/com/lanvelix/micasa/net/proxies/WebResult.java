/*
 * Holds the HTTP status of a request; isOK accepts only 200 and 201.
 */
package com.lanvelix.micasa.net.proxies;

import java.net.HttpURLConnection;

public class WebResult {
	
	public int responseCode;
	
	public boolean isOK() {
		return (responseCode == HttpURLConnection.HTTP_OK) || (responseCode == HttpURLConnection.HTTP_CREATED);
	}
	
} // WebResult
