/*
 * Shows one web photo's title, description and thumbnail, and saves an edited description back
 * through WebPhotoManager. onCreate reads the thumbnail-cache setting, takes the photo from the
 * intent, fills the text views and then starts a background thumbnail load that uses that setting.
 * The save menu item copies the description field into the photo and sends it. The result callback
 * either finishes the activity with RESULT_OK or shows an error and leaves the editor open.
 */
package com.lanvelix.micasa.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvelix.micasa.R;
import com.lanvelix.micasa.callbacks.WebCallback;
import com.lanvelix.micasa.managers.SettingsManager;
import com.lanvelix.micasa.managers.WebPhotoManager;
import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.net.proxies.WebPhotoProxy;
import com.lanvelix.micasa.net.proxies.WebResult;
import com.lanvelix.micasa.ui.compat.ActionActivity;
import com.lanvelix.micasa.ui.misc.Alert;

public class WebPhotoEditor extends ActionActivity {
	private final String TAG = WebPhotoEditor.class.getSimpleName();
	private GenericPhoto mPhoto;
	private boolean mUseCache;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_web_photo_editor);
    	
        setContentView(R.layout.web_photo_editor);
        // Read before showThumbnail starts the task, because the task uses this flag on its worker
        // thread.
        mUseCache = SettingsManager.getInstance().getCacheThumbnails(this);
		parseIntent();
		updateUI();
		showThumbnail();
    }
	
	private void parseIntent(){
		// The launching intent must carry a serializable GenericPhoto under "photo"; getExtras
		// returns null when there are no extras, so onCreate would fail here.
		mPhoto = (GenericPhoto) getIntent().getExtras().getSerializable("photo");		
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.generic_item_editor_opt, menu);
        setOptionsMenu(menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item){
    	boolean handled = false;
    	
    	switch (item.getItemId()){
    		case R.id.save:
    			save();
    			handled = true;
    			break;
    		default:
    			// Items other than save, such as home, fall through to the base activity.
    			handled = super.onOptionsItemSelected(item);
    			break;
    	}
    	return handled;
    }
	
	private void updateUI(){
		((TextView) findViewById(R.id.title)).setText(mPhoto.getTitle());
		((TextView) findViewById(R.id.description)).setText(mPhoto.getDescription());
	}
	
	private void readUI(){
		// Only the description is copied back; the title view is shown but never read.
		mPhoto.setDescription(((TextView) findViewById(R.id.description)).getText().toString());
	}
	
	public void close(int result){
		setResult(result);		
		finish();
	}
	
	private void showThumbnail(){
		LoadThumbnailTask loader = new LoadThumbnailTask();
		loader.execute((ImageView) findViewById(R.id.thumbnail));
	}
	
	public void save(){
		// Must run first so the photo sent to the server carries the edited text.
		readUI();
		WebPhotoManager wpm = WebPhotoManager.getInstance();
		// The update is asynchronous: this method returns before the result arrives, and the
		// callback is what finishes the activity.
		wpm.updatePhoto(this, mPhoto, new WebCallback() {
			@Override
			public void onWebResult(WebResult webResult) {
				// Closes with RESULT_OK only when the server took the update; otherwise the editor
				// stays open and shows the failure.
				if (webResult.isOK()) {
					WebPhotoEditor.this.close();
				}
				else {
					Alert.show(WebPhotoEditor.this, R.string.msg_error, R.string.msg_web_failure);
				}
			}
		});
		
	}
	
	public void close(){
		setResult(RESULT_OK);
		finish();
	}
	
	private class LoadThumbnailTask extends AsyncTask<ImageView, Void, Bitmap> {
		private ImageView mImageView;
			        
        @Override
        protected Bitmap doInBackground(ImageView... imageViews) {        	
        	// Kept in a field so onPostExecute, which runs on the UI thread, can set the image;
        	// AsyncTask makes this write visible there.
        	mImageView = imageViews[0];
        	Bitmap bitmap = null;
        	try{
        		bitmap = WebPhotoProxy.getThumbnail(mPhoto, mUseCache);
			}
	        catch (Exception e) {
	        	// A failed fetch returns null, which leaves the layout's default image in place.
	        	Log.e(TAG, e.toString());
	        }
        	return bitmap;
        }

	     @Override
	     protected void onPostExecute(Bitmap result) {
	    	if (result != null){
	    		mImageView.setImageBitmap(result);	
	    	}
	     }
	}
}
