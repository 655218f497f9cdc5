package com.lanvelix.micasa.models;

import static org.junit.Assert.assertEquals;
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

	@Test
	public void userNameFallsBackToEmailAndImpersonationNeedsAnotherName() {
		PicasaAccount account = new PicasaAccount();
		account.setEmail("me@example.com");
		assertEquals("me@example.com", account.getUserName());
		assertFalse(account.isImpersonating());
		account.setUserName("friend@example.com");
		assertTrue(account.isImpersonating());
	}

	@Test
	public void photoLocationKeepsTheFeedTextFormForTheMap() {
		WebPhoto photo = new WebPhoto("a1");
		photo.setLocation(48.5, -3.25);
		assertEquals("48.5 -3.25", photo.getLocation());
		Location location = new Location(photo.getLocation());
		assertEquals(48.5, location.getLatitude(), 0);
		assertEquals(-3.25, location.getLongitude(), 0);
	}
}
