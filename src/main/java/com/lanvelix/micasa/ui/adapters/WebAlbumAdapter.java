/*
 * Fills album list rows with a thumbnail, title, description, photo count and a checkmark on the
 * default album. getView reuses recycled rows, and AlbumThumbnailView loads each album image with
 * the cache flag given at construction. The default album is matched either by id or by the
 * "default" marker together with the drop box title.
 */
package com.lanvelix.micasa.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvelix.micasa.R;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.ui.components.AlbumThumbnailView;

import java.util.ArrayList;

/**
 * An array list adapter to populate album lists with checkbox list items.
 */
public class WebAlbumAdapter extends ArrayAdapter<WebAlbum>   
{	
	ArrayList<WebAlbum> mAlbums;
	private String      mDefaultAlbumId;
	/**
	 * The album title is checked when the default id is the literal "default".
	 */
	private String      mDropBoxTitle = "Drop Box";
	private boolean     mUseCache     = true;
	
	public WebAlbumAdapter(Context context, ArrayList<WebAlbum> albums, String  defaultAlbumId, boolean useCache) 
	{		
		super(context, R.layout.checkable_list_item, albums);
		mAlbums         = albums;
		mDefaultAlbumId = defaultAlbumId;
		mUseCache       = useCache;
	}

	public ArrayList<WebAlbum> getItems() {
		return(mAlbums);
	}
	
	public View getView(int position, View view, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		WebAlbum       album;
		
		// A recycled row is reused, and the checkmark is reset below on each bind, so a mark left
		// from another album does not linger.
		if (view == null)
			view = inflater.inflate(R.layout.web_album_list_item, null);
		 
		album = (WebAlbum)mAlbums.get(position);
	
		if (album != null)
		{
			AlbumThumbnailView image     = (AlbumThumbnailView)view.findViewById(R.id.thumbnail);
			TextView           label     = (TextView)view.findViewById(R.id.label);
			TextView           desc      = (TextView)view.findViewById(R.id.description);			
			ImageView          checkmark = (ImageView)view.findViewById(R.id.checkmark);			
			TextView           counter   = (TextView)view.findViewById(R.id.count);
			
			try { 
				// A thumbnail failure is logged and the text fields are still filled.
				image.load(album, mUseCache);		
			}
			catch (Exception ex) {
				Log.e(getClass().getName(), ex.toString());
			}
			
			label.setText(album.getTitle());					
							
			desc.setText(album.getDescription());	
			checkmark.setVisibility(View.INVISIBLE);

			if (mDefaultAlbumId != null)
			{
				// For example, with a default id of "default", the album titled "Drop Box" is
				// checked; otherwise only the album whose id equals the default id is checked.
				if ((mDefaultAlbumId.equals("default") && album.getTitle().equals(mDropBoxTitle)) || album.getId().equals(mDefaultAlbumId))				
					checkmark.setVisibility(View.VISIBLE);
			}
						
			// The count view may be missing from the layout, in which case it is skipped.
			if (counter != null)					
				counter.setText(String.format(getContext().getString(R.string.label_photo_count), album.getNumPhotos()));										
		}
			
		return(view);
	}
}
