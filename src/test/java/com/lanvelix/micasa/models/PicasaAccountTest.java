/*
 * Checks the 29-minute expiry by setting the account's auth time 28 and then 30 minutes in the
 * past, one on each side of the limit.
 */
package com.lanvelix.micasa.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PicasaAccountTest {

	@Test
	public void tokenExpiresTwentyNineMinutesAfterAuthentication() {
		PicasaAccount account = new PicasaAccount();
		account.setAuthTime(System.currentTimeMillis() - 28 * 60 * 1000);
		assertFalse(account.isExpired());
		account.setAuthTime(System.currentTimeMillis() - 30 * 60 * 1000);
		assertTrue(account.isExpired());
	}
}
