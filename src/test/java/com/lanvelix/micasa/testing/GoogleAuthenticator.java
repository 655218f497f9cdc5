package com.lanvelix.micasa.testing;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Stands in for the device's Google account authenticator, which Robolectric's account manager
 * lacks: an account that was given an 'lh2' token (one the user let the app use) gets a fresh one
 * from the stand-in server that last started once that token is gone, e.g. invalidated by the app.
 * Registered for every test and the start in robolectric.properties.
 */
@Implements(AccountManager.class)
public class GoogleAuthenticator extends ShadowAccountManager {

	private final Set<Account> mGranted = new HashSet<Account>();

	@Override
	@Implementation
	protected synchronized void setAuthToken(Account account, String tokenType, String authToken) {
		super.setAuthToken(account, tokenType, authToken);
		mGranted.add(account);
	}

	@Override
	@Implementation
	protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
		String token = super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
		if (token == null && "lh2".equals(authTokenType) && mGranted.contains(account)) {
			token = StandinServer.sLast.issueToken(account.name);
			super.setAuthToken(account, authTokenType, token);
		}
		return token;
	}
}
