/*
 * Collects the text of every gphoto:id element in a SAX-parsed feed into a list of strings, in
 * document order. startElement records the current element name, and characters appends text only
 * while that name is gphoto:id. endElement clears the name, so text after a closing tag is
 * ignored.
 */
package com.lanvelix.micasa.net.handlers;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Simple parser used in order to get only the album IDs from a WebAlbum feed.
 */
public class AlbumIdHandler extends DefaultHandler {

	private ArrayList<String> mIds;
	private String mNodeName;

	public AlbumIdHandler() {
		mIds = new ArrayList<String>();
	}

	public ArrayList<String> getIds() {
		return mIds;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		mNodeName = qName;
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		mNodeName = null;
	}

	@Override
	public void characters(char ch[], int start, int length) {
		if (mNodeName != null && mNodeName.equals("gphoto:id")) {
			String id = new String(ch, start, length);
			if (id != null) {
				mIds.add(id);
			}
		}
	}

}
