package com.lanvelix.micasa.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.testing.StandinServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.WebAlbumServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationProxyTest {

	private WebAlbumServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = StandinServer.start();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void createsAnAccountFromTheSignInCodeAndRefreshesIt() throws Exception {
		// The sign-in page as the web view would show it; its title carries the code.
		URL page = new URL(GenericProxy.serviceUrl("https://accounts.google.com/o/oauth2/auth?response_type=code&user=bob@example.com"));
		String html = new Scanner(page.openStream(), "UTF-8").useDelimiter("\\A").next();
		Matcher m = Pattern.compile(".*<title>.*code=([^&<]+).*</title>.*", Pattern.DOTALL).matcher(html);
		assertTrue(m.matches());

		PicasaAccount account = AuthenticationProxy.createAccount(m.group(1));
		assertEquals("bob@example.com", account.getEmail());
		assertTrue(account.isOauth2());

		String firstToken = account.getAuthToken();
		AuthenticationProxy.refreshAccount(account);
		assertNotEquals(firstToken, account.getAuthToken());
		WebAlbum album = new WebAlbum();
		album.setTitle("Mine");
		assertEquals(201, AlbumProxy.insert(account, album).responseCode);
	}
}
