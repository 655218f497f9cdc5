/*
 * Sends a photo's title, description and album id to Picasa Web as an Atom entry. update addresses
 * the entry by the album id and Picasa id currently on the photo and POSTs the XML built by
 * getAtomUpdateString, asking the server to treat it as a PATCH. It returns the status code and
 * message as a WebResult and does not throw on a failure status. getAtomUpdateString is public and
 * static, and PhotoMoveProxy reuses it after changing the album id on a copy of the photo.
 */
package com.lanvelix.micasa.net;

import android.support.annotation.NonNull;

import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebPhoto;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Real-time Picasa web proxy for updating photo properties.
 */
public class PhotoUpdateProxy extends GenericProxy {


    /**
     * Update photo metadata.
     * @param pi PicasaAccount instance
     * @param photo WebPhoto instance
     * @return WebResult instance
     */
    public static WebResult update(PicasaAccount pi, WebPhoto photo) throws Exception {

        // The URL uses the album id stored on the photo, so the photo must still carry the album
        // it currently lives in.
        String urlStr = String.format(
                "https://picasaweb.google.com/data/entry/api/user/default/albumid/%s/photoid/%s",
                photo.getAlbumId(), photo.getPicasaId()
        );

        URL url = new URL(serviceUrl(urlStr));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // The method override header makes the server apply this POST as a PATCH. If-Match "*"
        // asks for the change to apply whatever the entry's current version is.
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        addCommonHeaders(con, pi);
        con.addRequestProperty("X-HTTP-Method-Override", "PATCH");
        con.addRequestProperty("Content-Type", "application/xml");
        con.addRequestProperty("If-Match", "*");

        String xmlEntry = getAtomUpdateString(photo);
        OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
        wr.write(xmlEntry);
        wr.flush();
        wr.close();

        // The writer is closed first, so the request body is complete before the response code is
        // read.
        WebResult res = new WebResult(con.getResponseCode(),
                con.getResponseMessage());

        con.disconnect();

        return res;

    }


    /**
     * Get XML update string to be POSTed to Picasa Web
     */
    @NonNull
    public static String getAtomUpdateString(WebPhoto photo) {
        StringBuilder sb = new StringBuilder();
        sb.append("<entry xmlns='http://www.w3.org/2005/Atom' " +
                "xmlns:gphoto='http://schemas.google.com/photos/2007'>\n");
        sb.append("<category scheme=\"http://schemas.google.com/g/2005#kind\" " +
                "term=\"http://schemas.google.com/photos/2007#photo\" />\n");
        // The title and description go through escapeXML, but the album id is inserted as it
        // stands.
        sb.append(String.format("<title type='text'>%s</title>\n",
                GenericProxy.escapeXML(photo.getTitle())));
        // A null description leaves out the summary element instead of writing the text "null".
        if(photo.getDescription() != null) {
            sb.append(String.format("<summary type='text'>%s</summary>\n",
                    GenericProxy.escapeXML(photo.getDescription())));
        }
        sb.append(String.format("<gphoto:albumid>%s</gphoto:albumid>\n", photo.getAlbumId()));
        sb.append("</entry>\n");
        return sb.toString();
    }

}
