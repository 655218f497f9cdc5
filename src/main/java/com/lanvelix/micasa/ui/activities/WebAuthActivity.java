/*
 * Signs a user in through an OAuth authorization-code flow shown in a WebView. The sign-in page is
 * loaded with the out-of-band redirect, and when a finished page's title carries "code=…" that
 * code is handed to AuthenticationTask. The task exchanges it through
 * AuthenticationProxy.createAccount, passes the account to AccountHelper.merge and, unless the
 * caller asked otherwise, makes it the current account. Success finishes with RESULT_OK, while a
 * denial, a null account or an exception offers a retry dialog that either reloads the sign-in
 * page or finishes with RESULT_CANCELED.
 */
package com.lanvelix.micasa.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.db.AccountHelper;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.net.AuthenticationProxy;
import com.lanvelix.micasa.net.GenericProxy;
import com.lanvelix.micasa.ui.activities.base.ActionBarActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebAuthActivity extends ActionBarActivity {
	private WebView mWebView;
	private View mProgressBar;
	/**
	 * The greedy leading ".*" makes the last "code=" in the title win; e.g. the title "a
	 * code=xyz&b=1" yields "xyz".
	 */
	private static final Pattern AUTH_CODE_PATTERN = Pattern.compile(".*code=([^&]+).*");
	private static final String RESPONSE_TYPE = "code";
	/**
	 * Taken from the MAKE_ACCCOUNT_DEFAULT extra, and true when the extra is absent.
	 */
	private boolean mMakeAccountDefault = true;
	public static final String MAKE_ACCCOUNT_DEFAULT = "makeAccountDefault";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMakeAccountDefault = getIntent().getBooleanExtra(MAKE_ACCCOUNT_DEFAULT, true);
		// startAuthentication dereferences mWebView, so initLayout must already have run.
		startAuthentication();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_web_auth);
		
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		if(toolbar != null) {
			setSupportActionBar(toolbar);
		}
		
		ActionBar ab = getSupportActionBar();
		if(ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
		
        // Each cookie call is guarded separately, so a failure in the first still lets the cookies
        // be cleared.
        try { CookieSyncManager.createInstance(this); } catch(Exception ex) {
        	Log.e(this.getClass().getName(), ex.toString());
        }
        // Clearing the cookies means the sign-in page does not start from any session left by
        // earlier WebView use.
        try { CookieManager.getInstance().removeAllCookie(); } catch(Exception ex) {
        	Log.e(this.getClass().getName(), ex.toString());
        }
		
		mProgressBar = findViewById(R.id.progress_bar);
		mWebView = (WebView)findViewById(R.id.web_view);
		
		WebSettings settings = mWebView.getSettings();
		// When SettingsManager's check here is true, the WebView sends a fixed mobile browser
		// user-agent string instead of its default.
		if(SettingsManager.isAmazon()) {
			settings.setUserAgentString(
					"Mozilla/5.0 (BlackBerry; U; BlackBerry 9300; en) "
							+ "AppleWebKit/534.8+ (KHTML, like Gecko) Version/6.0.0.570 Mobile Safari/534.8+");
		}
		// JavaScript is turned on for the sign-in pages, which is why the lint warning is
		// suppressed on this method.
		settings.setJavaScriptEnabled(true);
		
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showProgress(true);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the URL here keeps every navigation inside this
				// WebView instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				showProgress(false);
				// With the out-of-band redirect there is no redirect to intercept, so the code is
				// read from the finished page's title.
				String title = view.getTitle();
				if(title != null) {
					Matcher m = AUTH_CODE_PATTERN.matcher(title);
					if(m.matches()) {
						String authCode = m.group(1);
						getAccessToken(authCode);
					}
				}
			}
		});
	}
	
	private void startAuthentication() {
		String url = "https://accounts.google.com/o/oauth2/auth?"+
				"client_id=YOUR_CLIENT_ID.apps.googleusercontent.com&"+
				"redirect_uri=urn:ietf:wg:oauth:2.0:oob&"+
				"scope=https://picasaweb.google.com/data%20email&"+
				"state=email&"+
				"response_type="+RESPONSE_TYPE;
		mWebView.loadUrl(GenericProxy.serviceUrl(url));
	}
	
	private void getAccessToken(String authCode) {
		// A captured value of exactly "access_denied" is treated as a refusal and gets a retry
		// prompt without any detail text.
		if("access_denied".equals(authCode)) {
			promptRetry(null);
		} else {
			AuthenticationTask task = new AuthenticationTask();
			task.execute(authCode);
		}
	}
	
	private void promptRetry(String msg) {
		String errMessage = getString(R.string.msg_auth_failure);
		if(msg != null) {
			// E.g. msg "X" gives "<failure text> (X).\n<retry text>"; a null msg leaves out the
			// parentheses.
			errMessage += String.format(" (%s)", msg);
		}
		errMessage += ".\n"+getString(R.string.msg_retry);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(errMessage);
		b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// AuthenticationTask hid the WebView, so it is shown again before the sign-in page
				// reloads.
				showWait(false);
				startAuthentication();
			}
		});
		b.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		b.create().show();
	}
	
	/**
	 * Show the progress bar and hide the {@link WebView}, or the reverse.
	 */
	private void showWait(boolean state) {
		// Both views must exist, so this is only called after initLayout.
		mWebView.setVisibility(state ? View.INVISIBLE : View.VISIBLE);
		mProgressBar.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
	}
	
	private class AuthenticationTask extends AsyncTask<String, Void, PicasaAccount> {
		Exception mException = null;
		
		protected void onPreExecute() {
			showWait(true);
		}
		
		@Override
		protected PicasaAccount doInBackground(String... authCodes) {
			// Only the first code passed to execute is used.
			String authCode = authCodes[0];
			PicasaAccount account;
			
			try {
				account = AuthenticationProxy.createAccount(authCode);
				if(account != null) { // Only make active if we managed to create the account
					AccountHelper accountHelper = new AccountHelper(WebAuthActivity.this);
					// The account is merged and may become current only when createAccount
					// returned a non-null account.
					accountHelper.merge(account);

					if(mMakeAccountDefault) {
						SettingsManager.setCurrentAccount(WebAuthActivity.this, account);
					}
				}
			} catch(Exception ex) {
				// Any exception, including one from merge or setCurrentAccount, yields a null
				// result and is reported by onPostExecute.
				account = null;
				mException = ex;
				Log.e(this.getClass().getName(), ex.toString());
			}
			
			return account;
		}
		
		@Override
		protected void onPostExecute(PicasaAccount result) {
			// An exception retries with its text, a null account retries with no detail, and only
			// a real account finishes with RESULT_OK.
			if(mException != null) {
				promptRetry(mException.toString());
			} else {
				if(result == null) {
					promptRetry(null);
				} else {
					setResult(RESULT_OK);
					finish();
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_user_authorization_opt, menu);
		setOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch(item.getItemId()) {
			case R.id.action_info:
				showInfo();
				break;
			
			// Going up finishes without calling setResult, so the caller receives the default
			// RESULT_CANCELED.
			case android.R.id.home: finish();
				break;
			default:
				// Returning false lets the framework handle menu items this activity does not
				// know.
				result = false;
		}
		
		return result;
	}
	
	private void showInfo() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(R.string.text_authorization_info);
		b.setNeutralButton(android.R.string.ok, null);
		
		b.create().show();
	}
}
