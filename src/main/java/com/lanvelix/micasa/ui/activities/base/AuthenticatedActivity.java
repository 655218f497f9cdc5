package com.lanvelix.micasa.ui.activities.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.managers.AuthenticationManager;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.net.AuthenticationProxy;
import com.lanvelix.micasa.ui.activities.WebAuthActivity;
import com.lanvelix.micasa.ui.interfaces.AccountChangeListener;
import com.lanvelix.micasa.ui.interfaces.AuthenticationCompleteListener;
import com.lanvelix.micasa.ui.util.Language;

import java.io.IOException;

/**
 * This activity provides logic for authenticating with Google service
 */
public abstract class AuthenticatedActivity extends ActionBarActivity
implements AuthenticationCompleteListener {

    /**
     * Flag to use built-in Android account management framework.
     * May be set to false to use this app specific accounts.
     */
    private boolean mUseBuiltInAccounts = true;

    /**
     * If this activity just authorized access for the current account,
     * this flag is set to true.
     *
     * Read it by calling {@link #isRecentlyAuthorized()}.
     */
    private boolean mRecentlyAuthorized = false;

    /**
     * Task used to refresh the authentication token (only used for app-specific accounts)
     */
    private class AuthTokenRefreshTask extends AsyncTask<PicasaAccount, Void, Void> {
        // reusable reference to callback
        private AuthenticationCompleteListener mCallback;
        // keep a temporary reference to any error occured during task run
        private Exception mException;

        /**
         * cb may be null. In that case a successful refresh only hides the progress.
         */
        public AuthTokenRefreshTask(AuthenticationCompleteListener cb) {
            mCallback = cb;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected Void doInBackground(PicasaAccount... params) {
            // Only the first account is refreshed. authenticate always passes exactly one.
            PicasaAccount account = params[0];
            try {
                AuthenticationProxy.refreshAccount(account);
                // The account is saved only after refreshAccount returns without throwing.
                SettingsManager.setCurrentAccount(AuthenticatedActivity.this, account);
            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
                // The error is stored instead of rethrown. onPostExecute then shows it and skips
                // the callback.
                mException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showProgress(false);
            // Either the error dialog or the callback runs, never both.
            if ( mException != null ) {
                showException(mException);
            } else if ( mCallback != null ) {
                mCallback.onAuthenticationComplete();
            }
        }
    }

    /**
     * Callback receiving the auth token from the account manager
     */
    private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
        // reusable reference to callback
        private AuthenticationCompleteListener mCallback;
        // account for which authentication is desired
        private PicasaAccount mPicasaAccount;

        private OnTokenAcquired(PicasaAccount picasaAccount, AuthenticationCompleteListener cb) {
            super();
            mPicasaAccount = picasaAccount;
            mCallback = cb;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            // hide progress (in case it is showing)
            showProgress(false);

            try {
                // No Handler is passed to getAuthToken, so AccountManager calls this on the main
                // thread. Dialogs, toasts and the activity result request can therefore be started
                // here directly.
                Bundle bundle = result.getResult();

                // If there is an intent available, the user still has to
                // grant the app permission for the access token
                Intent intent = (Intent)bundle.get( AccountManager.KEY_INTENT );
                // After the user grants access, onActivityResult calls this activity's own
                // onAuthenticationComplete, not mCallback.
                if ( intent != null ) {
                    // clear the new-task flag so the result is delivered back to this activity
                    intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(intent, REQUEST_AUTH_CONFIRM);
                } else {
                    // Successfully got the auth token
                    String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);

                    // The log records only whether a token arrived, never the token itself.
                    Log.d(getClass().getName(), "authToken = " + (authToken != null?true:false));

                    // A null token is still stored and the callback still runs. The auth time is
                    // updated only for a real token.
                    mPicasaAccount.setAuthToken(authToken);
                    if ( authToken != null ) {
                        mPicasaAccount.setAuthTime( System.currentTimeMillis() );
                    }

                    SettingsManager.setCurrentAccount(AuthenticatedActivity.this, mPicasaAccount);

                    // notify callback about result
                    if ( mCallback != null ) {
                        mCallback.onAuthenticationComplete();
                    }
                }
            } catch (IOException e) {
                Log.e(getClass().getName(), e.toString());
                // A network error leaves the activity open and only shows the toast.
                Toast.makeText(AuthenticatedActivity.this, getText(R.string.toast_no_network), Toast.LENGTH_LONG).show();
            } catch (OperationCanceledException e) {
                Log.e(getClass().getName(), e.toString());
                // authorization was denied, show the alert dialog
                onAuthorizationDenied();
            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
                // Any other failure, including one thrown by the callback, is shown in the error
                // dialog.
                showException(e);
            }
        }

    }

    /**
     * Callback, invoked upon creation to read user settings
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already run this class's readSettings override, and the call below
        // reads the settings a second time.
        super.onCreate(savedInstanceState);

        readSettings();

        // The language is updated after super.onCreate, so it happens after initLayout has built
        // the layout.
        Language.update(this);
    }

    /**
     * Read user settings
     */
    @Override
    protected void readSettings() {
        super.readSettings();
        // This chooses between AccountManager tokens and app-specific accounts refreshed by
        // AuthTokenRefreshTask. It is read again whenever a child activity returns
        // RESULT_NEEDS_REFRESH.
        mUseBuiltInAccounts = SettingsManager.getUseNativeAccounts(this);
    }

    /**
     * Callback, invoked upon exit from a nested activity
     *
     * Handles the results of the built-in authorization prompt
     * and of the web authorization activity.
     *
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // check if the just finished activity raised 'needs refresh' signal
        if (resultCode == RESULT_NEEDS_REFRESH) {
            // re-read settings in case they changed
            readSettings();
        }

        // RESULT_NEEDS_REFRESH is not RESULT_OK, so for both request codes it counts as a denial.
        if ( requestCode == REQUEST_AUTH_CONFIRM ) {
            if ( resultCode == Activity.RESULT_OK ) {
                // Only the built-in permission prompt marks the activity as recently authorized.
                // The web flow below does not.
                mRecentlyAuthorized = true;
                onAuthenticationComplete();
            } else {
                onAuthorizationDenied();

            }
        }

        if ( requestCode == REQUEST_OAUTH ) {
            if ( resultCode == Activity.RESULT_OK ) {
                onAuthenticationComplete();
            } else {
                onAuthorizationDenied();
            }
        }
    }

    /**
     * Callback invoked upon completion of {@link #authenticate} method
     *
     * May be overriden by the child class to register callback
     * for the end of authentication
     *
     */
    @Override
    public void onAuthenticationComplete() {
        // empty
    }

    /**
     * This method is invoked when authentication fails
     */
    private void onAuthorizationDenied() {
        // Dismissing this dialog in any way finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_auth_denied);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dlg = builder.create();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dlg.show();
    }

    /**
     * Get list of available human readable account names
     * @return array of account names
     */
    protected CharSequence[] getAccounts() {
        return AuthenticationManager.getAccountNames(this);
    }


    public AlertDialog.Builder getAccountDialogBuilder(AccountChangeListener listener) {
        return AuthenticationManager.getAccountDialogBuilder(this, mUseBuiltInAccounts, listener);
    }

    /**
     * Ensure there is a default account.
     * (Ask to choose if necessary).
     *
     * After this method, authenticate chain of method calls
     * will be invoked, and can optionally be done via
     * overriding onAuthenticationComplete().
     */
    protected void ensureDefaultAccount() {
        PicasaAccount picasaAccount = SettingsManager.getCurrentAccount(this);
        // A selected account goes straight to authentication. Otherwise the user picks an account
        // first.
        if ( picasaAccount.isSet() ) {
            // proceed with using or refreshing authentication
            authenticateIfNeeded( this );
        } else {
            // With built-in accounts the chooser is always shown, even when the device has none.
            // For app-specific accounts, an empty list leads to the web authorization activity.
            boolean hasAccounts = mUseBuiltInAccounts || getAccounts().length > 0;
            if ( hasAccounts ) {
                // let user choose account
                AlertDialog.Builder builder = getAccountDialogBuilder( new AccountChangeListener() {
                    @Override
                    public void onAccountChange(PicasaAccount newAccount) {
                        // update account preference setting
                        // and restart authentication process
                        Log.d(getClass().getName(), "Account set to " + newAccount.getEmail());
                        SettingsManager.setCurrentAccount(AuthenticatedActivity.this, newAccount);
                        authenticateIfNeeded( AuthenticatedActivity.this );
                    }
                });
                // Cancelling the chooser finishes the activity.
                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                } );
                builder.show();

            } else {
                // no app-specific accounts exist yet
                showWebAuthActivity();
            }
        }
    }

    private void showWebAuthActivity() {
        Intent intent = new Intent(this, WebAuthActivity.class);
        startActivityForResult(intent, REQUEST_OAUTH);
    }

    /**
     * Authenticate with the authentication provided based on user settings,
     * if necessary.
     * Clients need to override onAuthenticationComplete() in order to catch successful loads
     *
     */
    private void authenticateIfNeeded(AuthenticationCompleteListener cb) {
        PicasaAccount picasaAccount = SettingsManager.getCurrentAccount(this);
        // The already-authenticated path calls this activity's onAuthenticationComplete, not cb.
        if (picasaAccount.isAuthenticated()) {
            onAuthenticationComplete();
        } else {
            authenticate(cb);
        }
    }

    /**
     * Authenticate with the authentication provided based on user settings,
     * if the account is expired; otherwise the callback is invoked right away.
     *
     * After account is chosen, authentication will start flow, that will finally
     * call optional callback. Increase readability with use of callback instead of onAuthenticationComplete.
     *
     */
    public void authenticateIfExpired(AuthenticationCompleteListener cb) {
        PicasaAccount picasaAccount = SettingsManager.getCurrentAccount(this);
        if (picasaAccount.isExpired()) {
            authenticate(cb);
        } else {
            // cb may be null here. When the account is expired, cb is passed on to authenticate
            // unchanged.
            if ( cb != null ) {
                cb.onAuthenticationComplete();
            }
        }
    }

    /**
     * Authenticate with the authentication provided based on user settings, unconditionally.
     *
     * Before that, ensure a valid account is selected
     *
     * After account is chosen, authentication will start flow, that will finally
     * call optional callback. Increase readability with use of callback instead of onAuthenticationComplete.
     *
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void authenticate(AuthenticationCompleteListener cb) {
        PicasaAccount picasaAccount = SettingsManager.getCurrentAccount(this);

        if ( picasaAccount.isSet() ) {
            // we have account information here
            if ( mUseBuiltInAccounts ) {
                AccountManager accountManager = AccountManager.get( this );
                Account account = AuthenticationManager.getBuiltInAccount(accountManager, picasaAccount);
                // An account stored in settings but missing from the device only shows a message.
                // No callback runs and the activity stays open.
                if ( account == null ) {
                    AlertDialog.Builder dialog= new AlertDialog.Builder(this);
                    String message = String.format(getString(R.string.msg_account_not_found), picasaAccount.getEmail());
                    dialog.setMessage(message);
                    dialog.setPositiveButton(android.R.string.ok, null);
                    dialog.create().show();
                } else {
                    // OnTokenAcquired.run hides the progress again first, on every path.
                    showProgress( true );

                    // Below API 14 the activity is passed to getAuthToken, and the account manager
                    // shows the prompt itself before the callback receives the result.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
                        // a needed permission prompt is returned as an intent in the result bundle
                        accountManager.getAuthToken(account,
                                "lh2",
                                null,
                                false,
                                new OnTokenAcquired(picasaAccount, cb),
                                null);
                    } else {
                        // the account manager prompts for permission through this activity
                        accountManager.getAuthToken(account,
                                "lh2",
                                null,
                                this,
                                new OnTokenAcquired(picasaAccount, cb),
                                null);
                    }
                }
            } else {
                // app-specific accounts are refreshed in a background task
                new AuthTokenRefreshTask(cb).execute(picasaAccount);
            }
        } else {
            // Without a selected account nothing can be authenticated, so dismissing this message
            // finishes the activity.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.msg_no_account_selected);
            dialog.setPositiveButton( android.R.string.ok, null );
            AlertDialog alert = dialog.create();
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // close activity on dismiss
                    finish();
                }
            });
            alert.show();
        }
    }

    /**
     * Get properties of the current account in use by this activity
     * @return current account
     */
    public PicasaAccount getAccount() {
        // The account is read from settings on every call, so it reflects whatever the auth
        // callbacks last saved.
        PicasaAccount picasaAccount = SettingsManager.getCurrentAccount(this);
        return picasaAccount;
    }

    /**
     * Check whether this activity has just been granted authorization
     * This information might be useful for showing first time dialogs and etc.
     * @return true if recently authorized
     * @see {@link #setRecentlyAuthorized(boolean)}
     */
    public boolean isRecentlyAuthorized() {
        return mRecentlyAuthorized;
    }

    /**
     * Set whether authorization was recently granted
     * This information might be useful for showing first time dialogs and etc.
     * @param value true if recently authorized
     */
    public void setRecentlyAuthorized(boolean value) {
        // In this class, only onActivityResult sets the flag, and nothing here clears it.
        mRecentlyAuthorized = value;
    }

}
