/*
 * Robolectric tests of the album form opened from the album list: creating an album, editing it,
 * and a save the server refuses. setUp starts a local server with one album, makes EMAIL the
 * current account and waits for the album grid to show it, so a new album lands at grid position
 * 1. save fills and submits the form in a ModalContainer built from the started intent and hands
 * its result back to the main activity. The test then polls the grid for the server's change.
 */
package com.lanvelix.micasa.ui.fragments;

import static com.lanvelix.micasa.ui.fragments.WebAlbumSelectorTest.EMAIL;
import static com.lanvelix.micasa.ui.fragments.WebAlbumSelectorTest.grid;
import static com.lanvelix.micasa.ui.fragments.WebAlbumSelectorTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.testing.Host;
import com.lanvelix.micasa.testing.StandinServer;
import com.lanvelix.micasa.ui.activities.MainActivity;
import com.lanvelix.micasa.ui.activities.ModalContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.server.WebAlbumServer;

/**
 * Job: album create and edit (WebAlbumInfo in ModalContainer, opened from the album list).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebAlbumInfoTest {

	private WebAlbumServer mServer;
	private Application mApp;
	private MainActivity mActivity;

	@Before
	public void setUp() throws Exception {
		mServer = StandinServer.start();
		mApp = RuntimeEnvironment.getApplication();
		mServer.addAlbum(EMAIL, "Garden", "private");
		// EMAIL is registered as a device account on this server.
		Host.deviceAccount(mApp, mServer, EMAIL);
		PicasaAccount account = new PicasaAccount();
		account.setEmail(EMAIL);
		// The current account is set with only its email.
		SettingsManager.setCurrentAccount(mApp, account);
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for the one existing album, so the grid holds one child before a test begins.
		assertTrue(Host.runUntil(() -> grid(mActivity).getChildCount() == 1, Duration.ofSeconds(10)));
	}

	@After
	public void tearDown() throws Exception {
		// Lets background jobs end before the server stops; the wait's outcome is not checked.
		Host.runUntil(WebAlbumSelectorTest::idle, Duration.ofSeconds(10));
		mServer.stop();
	}

	@Test
	public void createsThenEditsAnAlbumOnTheServer() throws Exception {
		GridView grid = grid(mActivity);
		shadowOf(mActivity).clickMenuItem(R.id.add);
		// Visibility 0 is expected to save as public.
		save(shadowOf(mActivity).getNextStartedActivity(), "Coast", "Cliffs & sea", 0);
		assertTrue(Host.runUntil(() -> grid.getAdapter().getCount() == 2, Duration.ofSeconds(10)));
		// The new album is expected second, after Garden.
		WebAlbum coast = (WebAlbum) grid.getAdapter().getItem(1);
		assertEquals("Coast", coast.getTitle());
		assertEquals("Cliffs & sea", coast.getDescription());
		assertEquals("public", coast.getAccess());

		// Waits for the second card to be laid out so its popup can be opened.
		assertTrue(Host.runUntil(() -> grid.getChildCount() == 2, Duration.ofSeconds(10)));
		popup(grid.getChildAt(1), R.id.action_edit);
		// Null keeps the description; visibility 1 is expected to save as private.
		save(shadowOf(mActivity).getNextStartedActivity(), "Bay", null, 1);
		assertTrue(Host.runUntil(() -> "Bay".equals(((WebAlbum) grid.getAdapter().getItem(1)).getTitle()), Duration.ofSeconds(10)));
		WebAlbum bay = (WebAlbum) grid.getAdapter().getItem(1);
		// Same id: the edit changed the album rather than adding one.
		assertEquals(coast.getId(), bay.getId());
		assertEquals("Cliffs & sea", bay.getDescription());
		assertEquals("private", bay.getAccess());
	}

	@Test
	public void aRefusedSaveKeepsTheFormOpen() throws Exception {
		shadowOf(mActivity).clickMenuItem(R.id.add);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		ModalContainer modal = Robolectric.buildActivity(ModalContainer.class, intent).setup().get();
		PicasaAccount account = SettingsManager.getCurrentAccount(mApp);
		// A token the server rejects, set after the form opened, so only the save fails.
		account.setAuthToken("revoked");
		SettingsManager.setCurrentAccount(mApp, account);
		((EditText) modal.findViewById(R.id.title)).setText("Coast");
		modal.findViewById(R.id.button_save).performClick();
		// The save runs in the background, so the dialog showing the server's Forbidden message is
		// polled.
		assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Forbidden".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), Duration.ofSeconds(10)));
		// The form stays open after the refusal.
		assertFalse(modal.isFinishing());
	}

	/**
	 * Fills the form the intent opens, saves it and hands its result back to the album list.
	 * A null description leaves the field as it was.
	 */
	private void save(Intent intent, String title, String description, int visibility) throws Exception {
		// Create and edit both open the form under action id 61.
		assertEquals(61, intent.getIntExtra(ModalContainer.ACTION_ID, 0));
		Activity modal = Robolectric.buildActivity(ModalContainer.class, intent).setup().get();
		((EditText) modal.findViewById(R.id.title)).setText(title);
		if (description != null)
			((EditText) modal.findViewById(R.id.description)).setText(description);
		((Spinner) modal.findViewById(R.id.visibility)).setSelection(visibility);
		modal.findViewById(R.id.button_save).performClick();
		assertTrue(Host.runUntil(modal::isFinishing, Duration.ofSeconds(10)));
		// Result code 1, Activity.RESULT_FIRST_USER, is expected after a successful save.
		assertEquals(1, shadowOf(modal).getResultCode());
		// Handed back by hand to the album list, which the calling test then polls for the change.
		shadowOf(mActivity).receiveResult(intent, shadowOf(modal).getResultCode(), null);
	}
}
