/*
 * Builds the feed URL for a public photo search across all users, putting the URL-encoded query
 * into q and asking for at most 360 results per request.
 */
package com.lanvelix.micasa.net;

import com.lanvelix.micasa.models.PicasaAccount;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Proxy class for performing public photo search.
 */
public class PublicPhotoSearchProxy extends PhotoListProxy {

    private String mQuery; // search terms

    
    public PublicPhotoSearchProxy(LoadInfo li, String query) {
        super(li);
        mQuery = query;
    }


    @Override
    public String getBaseUrl(PicasaAccount pi, int start) {

        String res = "https://picasaweb.google.com/data/feed/api/all?q=%1$s&max-results=360&";
        
        // A null query is replaced by an empty string and stored back into the field.
        if(mQuery == null) mQuery = "";

        try {
            // URLEncoder turns a query such as "red car" into "red+car".
            res = String.format(res, URLEncoder.encode(mQuery, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            res = String.format(res, mQuery);
        }

        return  res;

    }

    @Override
    protected boolean isEmptyMeansUnchanged() {
        return true;
    }

}
