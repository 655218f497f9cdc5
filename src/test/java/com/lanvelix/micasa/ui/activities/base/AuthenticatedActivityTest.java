/*
 * Robolectric tests of how the main activity gets an account: a device account picked from a
 * chooser, an app account created through WebAuthActivity and refreshed once old, and sign-ins
 * that are denied or retried. Each test starts a local album server holding one private album for
 * EMAIL and stops it afterwards. The sign-in page runs without a real browser: page fetches the
 * loaded URL and returns its title, and pageFinished feeds that or any other title to the
 * activity's web view client. Activity results are passed back by hand with receiveResult, and
 * shows searches the view tree for album titles on screen.
 */
package com.lanvelix.micasa.ui.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.db.AccountHelper;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.activities.MainActivity;
import com.lanvelix.micasa.ui.activities.WebAuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.WebAlbumServer;

/**
 * Accounts: a device account chosen and its token got through the AccountManager; an app account
 * added from the sign-in page and refreshed once expired; denied sign-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatedActivityTest {

	/**
	 * Owner of the server's one album and the account name used on the device.
	 */
	private static final String EMAIL = "me@example.com";

	private WebAlbumServer mServer;
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mServer = StandinServer.start();
		mApp = RuntimeEnvironment.getApplication();
		mServer.addAlbum(EMAIL, "Holiday", "private");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void deviceAccountIsChosenAndItsTokenOpensTheAlbums() throws Exception {
		// Registers EMAIL as a device account backed by this server before the main activity
		// starts.
		Host.deviceAccount(mApp, mServer, EMAIL);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// With device accounts on, the main activity shows a chooser of them, whose first row must
		// be EMAIL.
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(EMAIL, chooser.getListView().getAdapter().getItem(0).toString());
		chooser.getListView().performItemClick(null, 0, 0);

		assertTrue(Host.runUntil(() -> shows(activity.getWindow().getDecorView(), "Holiday"), Duration.ofSeconds(5)));
		PicasaAccount account = SettingsManager.getCurrentAccount(mApp);
		assertEquals(EMAIL, account.getEmail());
		// The token saved for the app is the one AccountManager holds for that com.google account
		// and the lh2 token type.
		assertEquals(AccountManager.get(mApp).peekAuthToken(new Account(EMAIL, "com.google"), "lh2"), account.getAuthToken());
	}

	@Test
	public void appAccountIsAddedFromTheSignInPageAndRefreshedWhenExpired() throws Exception {
		// Off, so the app keeps its own accounts and has to open the sign-in page.
		SettingsManager.setUseNativeAccounts(mApp, false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// No app account yet: the sign-in page opens.
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(WebAuthActivity.class.getName(), signIn.intent.getComponent().getClassName());
		WebAuthActivity auth = Robolectric.buildActivity(WebAuthActivity.class, signIn.intent).setup().get();
		// Reporting the page's real title lets the activity complete the sign-in with it.
		pageFinished(auth, page(auth));
		assertTrue(Host.runUntil(auth::isFinishing, Duration.ofSeconds(5)));
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		// The new account is stored by AccountHelper as its first entry.
		assertEquals(EMAIL, new AccountHelper(mApp).list().get(0).getEmail());

		// With the result handed back, the main activity loads the new account's albums.
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		assertTrue(Host.runUntil(() -> shows(activity.getWindow().getDecorView(), "Holiday"), Duration.ofSeconds(5)));

		// Half an hour later the token has expired; the next load refreshes it first.
		PicasaAccount account = SettingsManager.getCurrentAccount(mApp);
		// Auth time moved 30 minutes back, which the test expects isExpired to count as expired.
		account.setAuthTime(System.currentTimeMillis() - 30 * 60 * 1000);
		SettingsManager.setCurrentAccount(mApp, account);
		// A fresh main activity loads albums and must refresh the token first.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(Host.runUntil(() -> !SettingsManager.getCurrentAccount(mApp).isExpired(), Duration.ofSeconds(5)));
		// The refreshed token differs from the old one.
		assertNotEquals(account.getAuthToken(), SettingsManager.getCurrentAccount(mApp).getAuthToken());
	}

	@Test
	public void deniedSignInShowsItsMessage() throws Exception {
		// The web page answers access_denied; the user declines to retry.
		SettingsManager.setUseNativeAccounts(mApp, false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		WebAuthActivity auth = Robolectric.buildActivity(WebAuthActivity.class, signIn.intent).setup().get();
		// The title the activity reads carries code=access_denied.
		pageFinished(auth, "Denied code=access_denied");
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(retry).getMessage().toString().startsWith(mApp.getString(R.string.msg_auth_failure)));
		// The negative button declines the retry, which ends the sign-in as canceled.
		retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		assertDenied(activity);

		// A device account the user has not yet let the app use: the permission prompt is refused.
		SettingsManager.setUseNativeAccounts(mApp, true);
		// The account and its authenticator exist, but no token has been set here, so getting one
		// starts a permission activity.
		shadowOf(AccountManager.get(mApp)).addAccount(new Account(EMAIL, "com.google"));
		shadowOf(AccountManager.get(mApp)).addAuthenticator("com.google");
		MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		// Gives the AccountManager callback 200 ms to start the prompt.
		Host.run(Duration.ofMillis(200));
		ShadowActivity.IntentForResult prompt = shadowOf(other).getNextStartedActivityForResult();
		// Refusing the prompt is a canceled result.
		shadowOf(other).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
		assertDenied(other);
	}

	@Test
	public void retryAfterAFailedSignInShowsTheSignInPageAgain() throws Exception {
		// The server refuses the code; the user retries.
		SettingsManager.setUseNativeAccounts(mApp, false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebAuthActivity auth = Robolectric.buildActivity(WebAuthActivity.class,
				shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
		// A success title whose code the server refuses.
		pageFinished(auth, "Success code=expired");
		// The failure dialog comes after a server round trip, so it is polled.
		assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, Duration.ofSeconds(5)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the retry's queued main-thread work before the page is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// Retrying shows the web view again.
		assertEquals(View.VISIBLE, auth.findViewById(R.id.web_view).getVisibility());
	}

	/**
	 * Checks the denial message, then that dismissing it finishes the activity.
	 */
	private void assertDenied(Activity activity) throws Exception {
		AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.msg_auth_denied), shadowOf(denied).getMessage().toString());
		denied.dismiss();
		Host.run(Duration.ofMillis(100));
		assertTrue(activity.isFinishing());
	}

	/** Fetches the sign-in page the activity loaded, as its web view would, and returns its title. */
	public static String page(WebAuthActivity auth) throws Exception {
		String url = shadowOf((WebView) auth.findViewById(R.id.web_view)).getLastLoadedUrl();
		// A \A delimiter makes the whole stream one token, read as UTF-8.
		String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
		// DOTALL lets the pattern span lines; matches needs the whole page, and the greedy lead
		// picks the last title tag if there are several.
		Matcher m = Pattern.compile(".*<title>(.*)</title>.*", Pattern.DOTALL).matcher(html);
		// A page with no title fails the test here.
		assertTrue(m.matches());
		return m.group(1);
	}

	/** The web view has shown a page with this title. */
	public static void pageFinished(WebAuthActivity auth, final String title) {
		WebView webView = (WebView) auth.findViewById(R.id.web_view);
		// The client gets a separate WebView whose getTitle returns title, with the URL last
		// loaded, so the activity sees that page as finished with that title.
		shadowOf(webView).getWebViewClient().onPageFinished(new WebView(auth) {
			@Override
			public String getTitle() {
				return title;
			}
		}, shadowOf(webView).getLastLoadedUrl());
	}

	/**
	 * Depth-first search for a TextView with exactly this text; a match counts only if shown, and
	 * a hidden match lets the search go on with later siblings.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view.isShown();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		// A view that is neither a matching TextView nor a group with a shown match ends its
		// branch here.
		return false;
	}
}
