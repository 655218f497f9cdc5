/*
 * Supplies the featured-photo feed address to PhotoListProxy. The address ignores the account and
 * the start index and asks for up to 360 results each time.
 */
package com.lanvelix.micasa.net;

import com.lanvelix.micasa.models.PicasaAccount;

/**
 * Proxy class for fetching the public featured photos.
 */
public class FeaturedPhotoProxy extends PhotoListProxy {


    public FeaturedPhotoProxy(LoadInfo li) {
        super(li);
    }

    @Override
    public String getBaseUrl(PicasaAccount pi, int start) {

        return "https://picasaweb.google.com/data/feed/api/featured?max-results=360&";

    }

}
