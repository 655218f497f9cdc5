package com.lanvelix.micasa.net.handlers;

import com.lanvelix.micasa.models.WebAlbum;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This handler goes through an xml file containing recently added/edited
 * photos. It collects the albums containing these photos that are not in the
 * list of visible albums, counting the photos found for each of them.
 */
public class HiddenAlbumHandler extends DefaultHandler {

    private ArrayList<WebAlbum> mAlbums;
    private ArrayList<String> mHiddenIds;
    private ArrayList<String> mVisibleIds;
    private String mNodeName;
    private WebAlbum mLastAlbum;
    private String mDateUpdated;


    public HiddenAlbumHandler(ArrayList<String> visibleIds) {
        mAlbums = new ArrayList<WebAlbum>();
        mHiddenIds = new ArrayList<String>();
        // The visible list is only read here.
        mVisibleIds = visibleIds;
    }

    public ArrayList<WebAlbum> getAlbums() {
        return mAlbums;
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes attr) throws SAXException {

        mNodeName = qName;

        // Each entry gets a fresh album. It is kept only if its album ID is new and not visible.
        if ("entry".equals(mNodeName)) {
            mLastAlbum = new WebAlbum();
        } else if ("media:thumbnail".equals(mNodeName)) {
            // Thumbnails are expected only inside an entry, after mLastAlbum is set.
            mLastAlbum.setThumbnailUrl(attr.getValue("url"));
        }
    }

    @Override
    public void endElement(String uri, String name, String qName) {
        mNodeName = null;
    }

    @Override
    public void characters(char ch[], int start, int length) {

        if (mNodeName == null) {
            return;
        }

        if (mNodeName.equals("gphoto:albumid")) {
            String thisId = new String(ch, start, length);
            if (mVisibleIds.contains(thisId)) {
                // If it's already in the list on the device, ignore it.
            } else {
                // See if it's already in our list of hidden ones..
                int pos = mHiddenIds.indexOf(thisId);
                // pos also indexes mAlbums, because the two lists only grow together, in the
                // branch below.
                if (pos == -1) {
                    // If not, add it.
                    mHiddenIds.add(thisId);
                    mLastAlbum.setId(thisId);
                    mLastAlbum.setNumPhotos(1);
                    mAlbums.add(mLastAlbum);
                } else {
                    // increment the # of photos in our list
                    mLastAlbum = mAlbums.get(pos);
                    mLastAlbum.setNumPhotos(mLastAlbum.getNumPhotos() + 1);
                }
            }
            return;
        }

        if (mNodeName.equals("updated") && mLastAlbum != null) {
            mDateUpdated = new String(ch, start, length);
            // Keeps the first 10 characters, the yyyy-MM-dd part of an ISO 8601 timestamp. Shorter
            // text throws StringIndexOutOfBoundsException.
            mLastAlbum.setTitle(mDateUpdated.substring(0, 10));
        }
    }

}
