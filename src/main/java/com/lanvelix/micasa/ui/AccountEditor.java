package com.lanvelix.micasa.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.AuthenticationCallback;
import com.lanvelix.micasa.db.AppAccountHelper;
import com.lanvelix.micasa.models.GenericAccount;
import com.lanvelix.micasa.net.proxies.AuthenticationResult;
import com.lanvelix.micasa.tasks.AppAuthenticationTask;

/**
 * Edits a GenericAccount info.
 */
public class AccountEditor extends Activity implements AuthenticationCallback {
	private GenericAccount mAccount;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.account_editor);
		setTitle(R.string.title_account_editor);
		parseIntent();
		updateUI();
	}
	
	/**
	 * Parses intent. Intents may carry an GenericAccount to edit.
	 */
	private void parseIntent() {
		// Extract GenericAccount from intent
		Intent intent = getIntent();
		
		// The extra is optional. If it is absent or null, a blank account is created below.
		if (intent.getExtras() != null && intent.getExtras().containsKey("account")) {
			mAccount = (GenericAccount)intent.getExtras().getSerializable("account");
		}
		
		// If none present, create a new one
		if (mAccount == null) {
			// A null id marks an account not yet stored. updateUI relies on this to leave masking
			// off for new accounts.
			mAccount = new GenericAccount(null, "", "");
		}
	}
	
	/**
	 * Updates UI based on a GenericAccount info.
	 */
	private void updateUI() {
		// Fill inputs
		CheckBox cb = (CheckBox)findViewById(R.id.maskInput);
		// Masking starts on only for existing accounts. The password field is never prefilled.
		cb.setChecked(mAccount.getId() != null);
		setInputType(cb);
		
		setInputText(R.id.emailInput, mAccount.getEmail());
	}
	
	/**
	 * Sets the input to display masked text or not.
	 * 
	 * @param View view
	 */
	public void setInputType(View view) {
		TextView tv = (TextView)findViewById(R.id.passwordInput);
		boolean isChecked = (((CheckBox)view).isChecked());
		// A null transformation shows the password as plain text.
		tv.setTransformationMethod(isChecked ? PasswordTransformationMethod.getInstance() : null);
	}
	
	/**
	 * Reads UI, puts info into a GenericAccount instance.
	 */
	private void readUI() {
		mAccount.setEmail(getInputText(R.id.emailInput));
		mAccount.setPassword(getInputText(R.id.passwordInput));	
	}
	
	/**
	 * Returns true if the filled inputs are valid, false otherwise.
	 * 
	 * @return boolean
	 */
	private boolean isInputValid() {
		boolean ok = false;
		String msg = "";
		
		// The email must be non-empty and contain '@'. No further format check is made.
		if (mAccount.getEmail().length() == 0 || 
				mAccount.getEmail().indexOf("@") == -1) {
			msg += getString(R.string.msg_invalid_email) + "\n";
		}
		
		if (mAccount.getPassword().length() == 0) {
			msg += getString(R.string.msg_invalid_password) + "\n";
		}
		
		if (msg.length() > 0) {
			// Every message ends with a newline and the last one is trimmed, so two failures give
			// two lines with no trailing line break.
			msg = msg.substring(0, msg.length() - 1);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}
		else {
			ok = true;
		}
		return ok;
	}
	
	/**
	 * Processes account validation request. Starts an AppAuthenticationTask.
	 */
	public void validateAccount(View view) {
		// Must run before validation, since isInputValid checks mAccount rather than the views.
		readUI();
		
		if (isInputValid()) {
			AppAuthenticationTask task = new AppAuthenticationTask(this, this);
			// Nothing is saved until authentication returns a token.
			task.execute(mAccount);
		}
	}
	
	/**
	 * Processes AuthenticationTask result. Saves changes if account is valid.
	 * 
	 * @param AuthenticationResult result
	 */
	public void onAuthenticationResult(AuthenticationResult result) {
		// Without a token the editor stays open so the input can be corrected.
		if (result.authToken != null) {
			saveChanges();
		}
	}
	
	/**
	 * Saves changes to GenericAccount db table.
	 */
	private void saveChanges() {
		AppAccountHelper helper = new AppAccountHelper(this);
		helper.set(mAccount);
		// Finishing returns to the caller. AccountSelector refreshes its list on request code 201.
		finish();
	}
	
	/**
	 * Sets an input contents.
	 * 
	 * @param int id
	 * @param String value
	 */
	private void setInputText(int id, String value) {
		TextView tv = (TextView)findViewById(id);
		tv.setText(value);
	}
	
	/**
	 * Gets an input contents.
	 * 
	 * @param int id
	 * 
	 * @return String 
	 */
	private String getInputText(int id) {
		TextView tv = (TextView)findViewById(id);
		return tv.getText().toString();
	}
}
