package com.lanvelix.micasa.net;

import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebAlbum;

/**
 * Proxy class for fetching the photos of one web album, in pages of PAGE_SIZE.
 */
public class AlbumPhotoListProxy extends PhotoListProxy {


    public AlbumPhotoListProxy(LoadInfo li, WebAlbum album) {
        super(li);
        setAlbum(album);
    }

    @Override
    public String getBaseUrl(PicasaAccount pi, int start) {

        // The user name, not "default", so albums of an impersonated user are found too.
        return String.format(
            "https://picasaweb.google.com/data/feed/api/user/%1$s/albumid/%2$s?kind=photo&start-index=%3$s&max-results=%4$s&",
            pi.getUserName(), getAlbum().getId(), start, PAGE_SIZE
        );

    }

}
