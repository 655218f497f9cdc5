/*
 * Builds one WebAlbum per Atom entry while a SAX parser walks an album feed. startElement opens a
 * new album at each entry and fills its etag, alternate link and thumbnail from attributes.
 * characters writes element text into the most recently opened album, using the element name that
 * startElement stored and endElement clears.
 */
package com.lanvelix.micasa.net.handlers;

import com.lanvelix.micasa.models.WebAlbum;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AlbumListHandler extends DefaultHandler {

	private ArrayList<WebAlbum> mAlbums;
	private String mNodeName;

	public AlbumListHandler(String authToken) {
		mAlbums = new ArrayList<WebAlbum>();
	}

	public ArrayList<WebAlbum> getAlbums() {
		return mAlbums;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {

		mNodeName = qName;
		
		if (localName.equals("entry")) {
			WebAlbum album = new WebAlbum();
			album.setETag(attr.getValue("etag"));
			mAlbums.add(album);
		}
		else if (localName.equals("link")) {
			if (attr.getValue("rel").equals("alternate")) {
				WebAlbum album = getLastAlbum();
				if (album != null) {
					album.setAlternateLink(attr.getValue("href"));
				}
			}
		}
		else if (qName.equals("media:thumbnail")) {
			WebAlbum album = getLastAlbum();
			if (album != null) {
				album.setThumbnailUrl(attr.getValue("url"));
			}
		}

	}

	@Override
	public void endElement(String uri, String name, String qName) {
		mNodeName = null;
	}

	@Override
	public void characters(char ch[], int start, int length) {
		WebAlbum currentAlbum = getLastAlbum();
		// Before the first entry getLastAlbum is null, so feed-level text such as its own title is
		// skipped; after endElement the name is null, so whitespace between tags is skipped too.
		if (currentAlbum == null || mNodeName == null) {
			return;
		}

		String text = new String(ch, start, length);

		if (mNodeName.equals("gphoto:id")) {
			currentAlbum.setId(text);
		}
		else if (mNodeName.equals("title")) {
			currentAlbum.setTitle(text);
		}
		else if (mNodeName.equals("summary")) {
			currentAlbum.setDescription(text);
		}
		else if (mNodeName.equals("gphoto:numphotos")) {
			// Integer.parseInt throws NumberFormatException if the text is not a plain integer,
			// and the exception propagates out of the handler.
			currentAlbum.setNumPhotos(Integer.parseInt(text));
		}
		else if (mNodeName.equals("gphoto:access")) {
			currentAlbum.setAccess(text);
		}
		else if (mNodeName.equals("gphoto:albumType")) {
			currentAlbum.setAlbumType(text);
		}
		else if (mNodeName.equals("gphoto:collaborative")) {
			// Boolean.parseBoolean gives true only for "true" in any letter case; anything else,
			// such as "1", gives false.
			currentAlbum.setCollaborative(Boolean.parseBoolean(text));
		}
	}

	private WebAlbum getLastAlbum() {
		return mAlbums.size() > 0 ? mAlbums.get(mAlbums.size() - 1) : null;
	}

}
