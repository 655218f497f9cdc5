package com.lanvelix.micasa.testing;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.server.WebAlbumServer;

/**
 * The host's part in tests and the start: a device account, and time for the main looper and the
 * app's background tasks to run.
 */
public final class Host {

	/**
	 * Adds a Google account to the device whose 'lh2' token the server issued.
	 */
	public static Account deviceAccount(Context context, WebAlbumServer server, String email) {
		Account account = new Account(email, "com.google");
		shadowOf(AccountManager.get(context)).addAccount(account);
		AccountManager.get(context).setAuthToken(account, "lh2", server.issueToken(email));
		return account;
	}

	/**
	 * Makes the email the app's current account with a fresh token from the server, as after an
	 * earlier sign-in.
	 */
	public static void signIn(Context context, WebAlbumServer server, String email) {
		PicasaAccount account = new PicasaAccount();
		account.setEmail(email);
		account.setAuthToken(server.issueToken(email));
		account.setAuthTime(System.currentTimeMillis());
		SettingsManager.setCurrentAccount(context, account);
	}

	/**
	 * Lets the main looper and the app's background work run for a while of real time.
	 */
	public static void run(Duration duration) throws InterruptedException {
		runUntil(() -> false, duration);
	}

	/**
	 * Runs the main looper until the condition holds or the time is up; returns the condition.
	 */
	public static boolean runUntil(BooleanSupplier condition, Duration timeout) throws InterruptedException {
		long end = System.nanoTime() + timeout.toNanos();
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}
}
