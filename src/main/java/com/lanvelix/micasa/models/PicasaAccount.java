/*
 * Holds one signed-in account: email, optional user name, auth token with its issue time, and an
 * optional refresh token. Its checks derive state from which fields are set: an email means
 * configured, an auth token means authenticated, and a refresh token means OAuth2.
 */
package com.lanvelix.micasa.models;

public class PicasaAccount {

	// ================================================================================
	// Constants
	// ================================================================================

	public final static String ACCOUNT_TYPE = "com.google";
	public final static String ACCOUNT_EMAIL = "account_email";
	public final static String ACCOUNT_AUTH_TOKEN = "account_auth_token";
	public final static String ACCOUNT_AUTH_TIME = "account_auth_time";
	public final static String ACCOUNT_REFRESH_TOKEN = "account_refresh_token";
	public final static String SERVICE_TYPE = "lh2";

	// ================================================================================
	// Member variables
	// ================================================================================

	private String mUserName;
	private String mEmail;
	private String mAuthToken;
	private long mAuthTime;
	private String mRefreshToken;

	// ================================================================================
	// Properties
	// ================================================================================

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String value) {
		mEmail = value;
	}

	public String getAuthToken() {
		return mAuthToken;
	}

	public void setAuthToken(String value) {
		mAuthToken = value;
	}

	public boolean isSet() {
		return (mEmail != null);
	}

	public boolean isAuthenticated() {
		return mAuthToken != null;
	}

	public long getAuthTime() {
		return mAuthTime;
	}

	public void setAuthTime(long value) {
		mAuthTime = value;
	}

	/**
	 * Tokens count as expired 29 minutes after auth time: with auth time T, at any moment later
	 * than T + 1,740,000 ms.
	 */
	public boolean isExpired() {
		return System.currentTimeMillis() > mAuthTime + 29 * 60 * 1000;
	}

	/**
	 * Falls back to the email when no separate user name was set.
	 */
	public String getUserName() {
		return (mUserName == null) ? mEmail : mUserName;
	}

	public void setUserName(String value) {
		mUserName = value;
	}
	
	/**
	 * True only when a user name was set and differs from the account email.
	 */
	public boolean isImpersonating() {
		return mUserName != null && !mUserName.equals(mEmail);
	}
	
	public String getRefreshToken() {
		return mRefreshToken;
	}
	
	public void setRefreshToken(String value) {
		mRefreshToken = value;
	}
	
	public boolean isOauth2() {
		return mRefreshToken != null;
	}
	
	/**
	 * Accounts match on a non-null email and the same OAuth2 state, so one address signed in with
	 * and without a refresh token counts as two accounts.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof PicasaAccount && mEmail != null) {
			PicasaAccount other = (PicasaAccount)o;
			if (other.getEmail() != null && mEmail.equals(other.getEmail()) && isOauth2() == other.isOauth2()) {
				result = true;
			}
		}
		return result;
	}
}
