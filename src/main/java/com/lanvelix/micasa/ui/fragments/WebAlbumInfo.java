/*
 * Edits the title, description and visibility of a web album, or creates a new album when the
 * launching intent carries none. onActivityCreated reads the album from the intent's "webAlbum"
 * extra and fills the form. The save button runs SaveTask, which copies the form back into the
 * album on the UI thread and sends an insert or update through AlbumProxy in the background. On
 * success it finishes the activity with RESULT_NEEDS_REFRESH. The visibility spinner shows labels
 * from one string array while the album stores keys from another, matched by position.
 */
package com.lanvelix.micasa.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.compat.AsyncTask;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.AlbumProxy;
import com.lanvelix.micasa.net.WebResult;
import com.lanvelix.micasa.ui.activities.base.AuthenticatedActivity;
import com.lanvelix.micasa.ui.fragments.base.ActionFragment;

public class WebAlbumInfo extends ActionFragment {
	
	/**
	 * Intent extra key under which the album to edit is passed in.
	 */
	public final static String WEB_ALBUM = "webAlbum";

	
	private WebAlbum mAlbum;
	
	private EditText mTitleInput;
	private EditText mDescriptionInput;
	private ProgressBar mProgressBar;
	private Spinner mVisibilityInput;
	
	
	@Override
	public void onCreate ( Bundle savedInstanceState ) {
		
		super.onCreate(savedInstanceState);
		
	}
	
	public View onCreateView ( 
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_webalbum_info, container, false);		
		
		View button = v.findViewById(R.id.button_cancel);
		button.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick (View v) {
						WebAlbumInfo.this.getActivity().finish();	
					}
			
				}
			);
			
		button = v.findViewById(R.id.button_save);
		button.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick (View v) {
						WebAlbumInfo.this.save();	
					}
			
				}
			);
		
		mProgressBar = (ProgressBar)v.findViewById(R.id.progress_bar);
		mTitleInput = (EditText)v.findViewById(R.id.title);
		mDescriptionInput = (EditText)v.findViewById(R.id.description);
		mVisibilityInput = (Spinner)v.findViewById(R.id.visibility);

		ArrayAdapter<CharSequence> spinnerAdapter =
				ArrayAdapter.createFromResource(
						this.getActivity(), R.array.WEB_ALBUM_VISIBILITY_LABELS, 
						android.R.layout.simple_spinner_item
				);
		
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mVisibilityInput.setAdapter(spinnerAdapter);
		
		return v;
	}
	
	public void onActivityCreated ( Bundle savedInstanceState ) {
		
		super.onActivityCreated ( savedInstanceState );
		
		//authenticate if token has expired
		try{
			AuthenticatedActivity activity = (AuthenticatedActivity)getActivity();
			// Called with a null listener; any failure, including a host that is not an
			// AuthenticatedActivity, is logged and the form still opens.
			activity.authenticateIfExpired(null);
		} catch (Exception e){
			Log.e(getClass().getName(), e.toString());
		}
		
		//get album object from intent
		Intent intent = this.getActivity().getIntent();

		if ( intent != null)
			mAlbum = (WebAlbum) intent.getSerializableExtra(WEB_ALBUM);
		
		// Without the extra the album starts empty with no id, which later makes SaveTask insert
		// rather than update.
		if ( mAlbum == null )
			mAlbum = new WebAlbum();

		populateUI();

	}
	
	//
	//
	//
	
	private void populateUI() {
		
		mTitleInput.setText(mAlbum.getTitle());
		mDescriptionInput.setText(mAlbum.getDescription());
		  
		String visibility = mAlbum.getAccess();
		String[] visibiltyOptions = this.getResources().getStringArray(R.array.WEB_ALBUM_VISIBILITY_KEYS);
		// Finds the position of the album's access key in the keys array, while the spinner shows
		// the labels array, so both arrays must list the options in the same order. If nothing
		// matches, say a null access with three keys, the loop ends at 3 and the first option is
		// chosen.
		int selection = 0;
		for ( String item : visibiltyOptions ){
			if ( item.equals(visibility) )
				break;
			selection++;
		}
		
		if ( selection >= visibiltyOptions.length )
			selection = 0;
		
		mVisibilityInput.setSelection(selection);
	}
	

	//
	//  Apply changes
	//
	
	protected void save() {
		(new SaveTask()).execute();
	}



	private class SaveTask extends AsyncTask<Void, Void, Void> {

		private Exception mException;
		
		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(ProgressBar.VISIBLE);
			
			mAlbum.setTitle(mTitleInput.getText().toString());
			mAlbum.setDescription(mDescriptionInput.getText().toString());
			
			String[] visibiltyOptions = getResources().getStringArray(R.array.WEB_ALBUM_VISIBILITY_KEYS);
			// Maps the selected label position back to its key by index; this reads views, so it
			// runs here on the UI thread and not in doInBackground.
			mAlbum.setAccess(visibiltyOptions[mVisibilityInput.getSelectedItemPosition()]);
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			try{
				WebResult result;
				
				// A null id means the album has never been stored, so it is created; otherwise the
				// existing album is updated.
				if (mAlbum.getId() == null){
					//create a new web album
					result = AlbumProxy.insert(getAccount(), mAlbum);
				} else {
					result = AlbumProxy.update(getAccount(), mAlbum);
				}
				
				Log.d(getClass().getName(),result.responsePhrase);

			} catch ( Exception e ){
				mException = e;
				Log.e(getClass().getName(), e.toString());
			}

			return null;
			
		}
		
		@Override
		protected void onPostExecute( Void result ) {
			
			if ( WebAlbumInfo.this.isAdded() ) {
				mProgressBar.setVisibility(ProgressBar.INVISIBLE);
				// On failure the activity stays open and mAlbum keeps the edits; on success the
				// refresh result asks the caller to reload before the activity finishes.
				if ( mException != null ){
					showException(mException);
				} else {
					WebAlbumInfo.this.getActivity().setResult(RESULT_NEEDS_REFRESH);
					WebAlbumInfo.this.getActivity().finish();
				}
					
			}
			
		}

	}


}
