package com.lanvelix.micasa.net.handlers;

import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.net.Utility;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Rebuilds an album entry as a raw Atom formatted XML string, replacing the
 * title and description with the values of the given album.
 */

@Deprecated
public class AlbumItemHandler extends DefaultHandler {

	private Stack<String> mNodeStack;
	private StringBuilder mBuilder;
	private WebAlbum mAlbum;

	public AlbumItemHandler(WebAlbum album) {
		mNodeStack = new Stack<String>();
		mBuilder = new StringBuilder();
		mAlbum = album;
	}

	public String toAtomString() {
		return mBuilder.toString();
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {

		// The stack holds qNames so endElement can close each tag with the name that opened it.
		mNodeStack.push(qName);

		mBuilder.append("<");
		mBuilder.append(qName);

		// The namespaces are declared on entry so the rebuilt string can be parsed on its own.
		if (qName.equals("entry")) {
			mBuilder.append(" xmlns='http://www.w3.org/2005/Atom'");
			mBuilder
					.append(" xmlns:gphoto='http://schemas.google.com/photos/2007'");
			mBuilder
					.append(" xmlns:media='http://search.yahoo.com/mrss/'");
		}

		for (int i = 0; i < attr.getLength(); i++) {
			String attrName = attr.getQName(i);
			mBuilder.append(" ").append(attrName).append("='")
					.append(Utility.escapeXML(attr.getValue(i))).append("'");
		}

		mBuilder.append(">");

		if (qName.equals("title")) {
			mBuilder.append(Utility.escapeXML(mAlbum.getTitle()));
		}
		else if (qName.equals("summary") || qName.equals("media:description")) {
			mBuilder.append(Utility.escapeXML(mAlbum.getDescription()));
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		// The closing name comes from the stack, not the qName argument, which keeps start and end
		// tags paired.
		mBuilder.append("</").append(mNodeStack.pop()).append(">\n");
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// Text inside title, summary and media:description is dropped, as startElement writes the
		// album's values there. All other text is copied, escaped.
		String currentNode = mNodeStack.peek();
		if (currentNode != null) {
			if (currentNode.equals("title") || currentNode.equals("summary")
					|| currentNode.equals("media:description")) {
				// The album's value was already written once in startElement.
			}
			else {
				mBuilder.append(Utility.escapeXML(new String(ch, start, length)));
			}
		}
	}

}
