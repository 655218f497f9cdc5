/*
 * Reads the quota limit and current usage from a SAX-parsed feed into one Quota object, which
 * getQuota returns once parsing is done. The element name kept by startElement picks which field
 * characters fills, and endElement clears it so text outside those elements is ignored.
 */
package com.lanvelix.micasa.net.handlers;

import com.lanvelix.micasa.models.Quota;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles return of Quota info
 */
public class QuotaHandler extends DefaultHandler {

	private Quota mQuota;
	private String mNodeName;

	public QuotaHandler() {
		mQuota = new Quota();
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		// grab the node name of the entire element string
		mNodeName = qName;

	}

	@Override
	public void endElement(String uri, String name, String qName) {
		// reset the nodeName
		mNodeName = null;
	}

	@Override
	public void characters(char ch[], int start, int length) {

		if (mNodeName == null) {
			return;
		}

		String text = new String(ch, start, length);

		if (mNodeName.equals("gphoto:quotalimit")) {
			// Long.parseLong throws NumberFormatException on text that is not a plain integer.
			mQuota.setLimit(Long.parseLong(text));
		}
		else if (mNodeName.equals("gphoto:quotacurrent")) {
			mQuota.setCurrent(Long.parseLong(text));
		}

	}

	public Quota getQuota() {
		return mQuota;
	}
}
