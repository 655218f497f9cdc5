/*
 * Sends one DELETE for a photo entry, addressed by the info's user id, the photo's album id and
 * its photo id, and returns the status code and message.
 */
package com.lanvelix.micasa.net;

import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.models.WebPhotoDeleteInfo;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Web proxy for deleting a photo.
 */
public class PhotoDeleteProxy extends GenericProxy {


    /**
     * Delete a photo of the info's user ("default" unless impersonating).
     * @return WebResult instance
     */
    public static WebResult delete(PicasaAccount pi, WebPhotoDeleteInfo info) throws Exception {

        WebPhoto photo = info.getWebPhoto();
        String urlStr = String.format(
                "https://picasaweb.google.com/data/entry/api/user/%s/albumid/%s/photoid/%s",
                info.getUserId(), photo.getAlbumId(), photo.getPicasaId()
        );

        URL url = new URL(serviceUrl(urlStr));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("DELETE");
        addCommonHeaders(con, pi);
        // A wildcard If-Match deletes the entry whatever its current ETag is.
        con.addRequestProperty("If-Match", "*");

        // Unlike AlbumProxy.send, a failing status is returned inside the WebResult rather than
        // thrown, so callers must check it.
        WebResult res = new WebResult(con.getResponseCode(),
                con.getResponseMessage());

        con.disconnect();

        return res;

    }

}
