/*
 * Fetches one photo's feed entry from Picasa Web and copies the album id in the response into the
 * WebPhoto passed in. refresh sends a GET with the common headers and passes the response stream
 * to parseStream only on status 200 or 201. Any other status becomes an Exception carrying the
 * response message. parseStream runs a SAX reader with PhotoListHandler, which remembers the
 * element currently open and writes the text of gphoto:albumid into the photo. The photo is
 * changed in place and nothing is returned.
 */
package com.lanvelix.micasa.net;

import android.util.Log;

import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.WebPhoto;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Web proxy for fetching details of a single WebPhoto.
 */
public class PhotoRefreshProxy extends GenericProxy {
    

    /**
     * Fetch photo details.
     * @param pi PicasaAccount instance
     * @param photo WebPhoto instance
     */
    public static void refresh(PicasaAccount pi, WebPhoto photo) throws Exception {

        // Positional arguments: %1$s is the account user name and %2$s the photo's Picasa id, so
        // user "u1" and photo "p9" give ".../user/u1/photoid/p9".
        String urlStr = String.format(
                "https://picasaweb.google.com/data/feed/api/user/%1$s/photoid/%2$s",
                pi.getUserName(), photo.getPicasaId()
        );

        URL url = new URL(serviceUrl(urlStr));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        addCommonHeaders(con, pi);

        // The first getResponseCode call sends the request. 201 counts as success alongside 200,
        // matching WebResult.isSuccess.
        if(con.getResponseCode() == HttpURLConnection.HTTP_OK || 
                con.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
            DataInputStream is = new DataInputStream(con.getInputStream());
            try {
                Log.d(PhotoRefreshProxy.class.getName(), "Parsing webstream...");
                parseStream(is, photo);
            } finally {
                // Closing in finally releases the stream even when parsing throws. In that case
                // the exception skips the "Webstream closed" log.
                is.close();
            }
            Log.d(PhotoRefreshProxy.class.getName(), "Webstream closed");
        }
        else {
            // No parsing happens on this path, so the photo keeps its old album id and the caller
            // only sees the server's message.
            throw new Exception(con.getResponseMessage());
        }

    }


    /**
     * Parse response XML content.
     * @param is DataInputStream instance
     * @param photo WebPhoto instance
     */
    protected static void parseStream(DataInputStream is, WebPhoto photo) throws Exception {

        XMLReader reader = null;
        // This sets a process-wide system property that XMLReaderFactory.createXMLReader reads to
        // pick the driver class. It must be set before that call, and it also applies to any later
        // createXMLReader call in the process.
        System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
        reader = XMLReaderFactory.createXMLReader();

        PhotoListHandler handler = new PhotoListHandler(photo);

        reader.setContentHandler(handler);
        // DefaultHandler ignores recoverable errors and warnings and rethrows fatal ones, so
        // malformed XML aborts the parse with an exception.
        reader.setErrorHandler(handler);
        reader.parse(new InputSource(is));

    }


    /**
     * SAX parsing handler implementation for parsing the response XML document.
     */
    private static class PhotoListHandler extends DefaultHandler {

        private WebPhoto mItem;
        /**
         * Qualified name of the element whose text is arriving, or null after its end tag, so text
         * between elements is ignored.
         */
        private String mNodeName;


        public PhotoListHandler(WebPhoto photo) {
            mItem = photo;
        }


        @Override
        public void startElement(String namespaceURI, String localName, String qName,
                Attributes attr) throws SAXException {
            // Stores the qualified name, prefix included, so the later match depends on the
            // response using the "gphoto" prefix.
            mNodeName = qName;
        }


        @Override
        public void endElement(String uri, String name, String qName) {
            mNodeName = null;
        }


        @Override
        public void characters(char[] ch, int start, int length) {

            // Skips empty chunks and text outside any open element.
            if(length == 0 || mNodeName == null) return;

            if(mNodeName.equals("gphoto:albumid")) {
                String s = new String(ch, start, length);
                mItem.setAlbumId(s);
            }

        }

    }

}
