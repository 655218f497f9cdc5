package com.lanvelix.micasa.net;

import com.lanvelix.micasa.models.PicasaAccount;

/**
 * Proxy class for fetching recently updated photos by the user.
 */
public class RecentPhotoProxy extends PhotoListProxy {


    public RecentPhotoProxy(LoadInfo li) {
        super(li);
    }

    @Override
    public String getBaseUrl(PicasaAccount pi, int start) {

        // Photos of the account's user, up to 120 per request. The start argument is not used.
        return  String.format(
            "https://picasaweb.google.com/data/feed/api/user/%1$s?kind=photo&max-results=120&",
            pi.getUserName()
        );

    }

}
