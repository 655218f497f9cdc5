package com.lanvelix.micasa.net;

import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.models.WebPhotoMoveInfo;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Web proxy for performing photo move.
 */
public class PhotoMoveProxy extends PhotoUpdateProxy {


    /**
     * Perform photo move.
     * @param pi PicasaAccount instance
     * @param info WebPhotoMoveInfo instance
     * @return WebResult instance
     */
    public static WebResult move(PicasaAccount pi, WebPhotoMoveInfo info) throws Exception {

        // The source album id addresses the existing entry in the URL. The target album id goes
        // only into the request body.
        String srcAlbumId = info.getSourceAlbumId();
        String destAlbumId = info.getTargetAlbumId();

        // work on a copy so the album id of the original photo is left untouched
        WebPhoto photo = info.getPhoto().clone();

        String urlStr = String.format(
                "https://picasaweb.google.com/data/entry/api/user/default/" +
                        "albumid/%s/photoid/%s",
                srcAlbumId, photo.getPicasaId()
        );

        URL url = new URL(serviceUrl(urlStr));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // HttpURLConnection has no PATCH method, so the request is sent as a POST with
        // X-HTTP-Method-Override set to PATCH. "If-Match: *" applies the change whatever the
        // entry's current ETag is.
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        addCommonHeaders(con, pi);
        con.addRequestProperty("X-HTTP-Method-Override", "PATCH");
        con.addRequestProperty("Content-Type", "application/xml");
        con.addRequestProperty("If-Match", "*");

        // the move is done by patching the photo entry with the target album id
        photo.setAlbumId(destAlbumId);
        // Built after setAlbumId, so the XML carries the target album id.
        String xmlEntry = getAtomUpdateString(photo);
        OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
        wr.write(xmlEntry);
        wr.flush();
        wr.close();

        WebResult res = new WebResult(con.getResponseCode(),
                con.getResponseMessage());

        con.disconnect();

        return res;

    }

}
