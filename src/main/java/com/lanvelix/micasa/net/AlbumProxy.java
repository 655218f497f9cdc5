package com.lanvelix.micasa.net;

import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.models.WebPhoto;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Real-time Picasa web proxy for creating, updating and deleting albums.
 */
public class AlbumProxy extends GenericProxy {


    /**
     * Create a web album.
     * @return WebResult instance; any status besides 200 or 201 throws
     */
    public static WebResult insert(PicasaAccount pi, WebAlbum album) throws Exception {

        HttpURLConnection con = open("https://picasaweb.google.com/data/feed/api/user/default", "POST", pi);
        con.addRequestProperty("Content-Type", "application/atom+xml");

        return send(con, getAtomString(album));

    }


    /**
     * Update title, description and visibility of a web album.
     */
    public static WebResult update(PicasaAccount pi, WebAlbum album) throws Exception {

        HttpURLConnection con = openEntry(pi, album, "POST");
        con.addRequestProperty("X-HTTP-Method-Override", "PATCH");
        con.addRequestProperty("Content-Type", "application/xml");

        return send(con, getAtomString(album));

    }


    /**
     * Delete a web album with its photos.
     */
    public static WebResult delete(PicasaAccount pi, WebAlbum album) throws Exception {

        return send(openEntry(pi, album, "DELETE"), null);

    }


    /**
     * Make a photo's thumbnail the album thumbnail.
     */
    public static WebResult setThumbnail(PicasaAccount pi, WebAlbum album, WebPhoto photo) throws Exception {

        HttpURLConnection con = openEntry(pi, album, "POST");
        con.addRequestProperty("X-HTTP-Method-Override", "PATCH");
        con.addRequestProperty("Content-Type", "application/xml");

        String xmlEntry = "<entry xmlns='http://www.w3.org/2005/Atom' " +
                "xmlns:media='http://search.yahoo.com/mrss/'>\n" +
                String.format("<media:group><media:thumbnail url='%s'/></media:group>\n",
                        escapeXML(photo.getThumbnail().getUrl())) +
                "</entry>\n";

        WebResult res = send(con, xmlEntry);
        album.setThumbnailUrl(photo.getThumbnail().getUrl());

        return res;

    }


    private static HttpURLConnection openEntry(PicasaAccount pi, WebAlbum album, String method) throws Exception {
        // "If-Match: *" applies the change whatever the entry's current ETag is.
        HttpURLConnection con = open(String.format(
                "https://picasaweb.google.com/data/entry/api/user/default/albumid/%s",
                album.getId()), method, pi);
        con.addRequestProperty("If-Match", "*");
        return con;
    }


    private static HttpURLConnection open(String urlStr, String method, PicasaAccount pi) throws Exception {
        URL url = new URL(serviceUrl(urlStr));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod(method);
        addCommonHeaders(con, pi);
        return con;
    }


    /**
     * Writes the entry, if any, and throws with the response message unless the answer is 200 or
     * 201, since callers count only an exception as failure.
     */
    private static WebResult send(HttpURLConnection con, String xmlEntry) throws Exception {
        if(xmlEntry != null) {
            con.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
            wr.write(xmlEntry);
            wr.flush();
            wr.close();
        }

        WebResult res = new WebResult(con.getResponseCode(),
                con.getResponseMessage());

        con.disconnect();

        if(!res.isSuccess()) {
            throw new Exception(res.responsePhrase);
        }

        return res;
    }


    /**
     * Get the XML album entry to be POSTed to Picasa Web
     */
    private static String getAtomString(WebAlbum album) {
        StringBuilder sb = new StringBuilder();
        sb.append("<entry xmlns='http://www.w3.org/2005/Atom' " +
                "xmlns:gphoto='http://schemas.google.com/photos/2007'>\n");
        sb.append("<category scheme=\"http://schemas.google.com/g/2005#kind\" " +
                "term=\"http://schemas.google.com/photos/2007#album\" />\n");
        sb.append(String.format("<title type='text'>%s</title>\n", escapeXML(album.getTitle())));
        sb.append(String.format("<summary type='text'>%s</summary>\n", escapeXML(album.getDescription())));
        sb.append(String.format("<gphoto:access>%s</gphoto:access>\n", escapeXML(album.getAccess())));
        sb.append("</entry>\n");
        return sb.toString();
    }

}
