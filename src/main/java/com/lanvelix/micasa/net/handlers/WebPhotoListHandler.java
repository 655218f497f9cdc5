/*
 * Turns a photo feed for one album into a list of GenericPhoto objects, each tagged with the album
 * id given to the constructor. startElement opens a new photo at each entry and fills URLs,
 * thumbnails, content type and videos from attributes into the latest photo. characters fills id,
 * title, description, video status and file size from element text. Most text fields are written
 * only while still unset, so the first value seen within an entry wins.
 */
package com.lanvelix.micasa.net.handlers;

import android.util.Log;

import com.lanvelix.micasa.models.GenericPhoto;
import com.lanvelix.micasa.models.Thumbnail;
import com.lanvelix.micasa.models.Video;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler used to get feed return when querying for photos in a web album
 */
public class WebPhotoListHandler extends DefaultHandler {

	private ArrayList<GenericPhoto> mPhotos;
	private String mNodeName;
	private String mAlbumId;

	public WebPhotoListHandler(String albumId) {
		mPhotos = new ArrayList<GenericPhoto>();
		mAlbumId = albumId;
	}

	public ArrayList<GenericPhoto> getPhotos() {
		return mPhotos;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {

		// characters matches on this local name, which carries no prefix, while the branches below
		// match qualified names such as media:thumbnail.
		mNodeName = localName;

		if (qName.equals("entry")) {
			GenericPhoto photo = new GenericPhoto(mAlbumId);
			mPhotos.add(photo);
		} else if (qName.equals("content")) {
			String contentType = attr.getValue("type");
			if (contentType.startsWith("image")) {
				GenericPhoto photo = getLastPhoto();
				// Only the first image content src of an entry is kept; later ones are skipped by
				// the null check.
				if (photo != null && photo.getWebUrl() == null) {
					String src = attr.getValue("src");
					if (src != null) {
						photo.setWebUrl(src);
					}
				}
			}
		}

		else if (qName.equals("media:thumbnail")) {
			GenericPhoto photo = getLastPhoto();
			if (photo != null && attr.getValue("width") != null
					&& attr.getValue("height") != null
					&& attr.getValue("url") != null) {
				int width = Integer.parseInt(attr.getValue("width"));
				int height = Integer.parseInt(attr.getValue("height"));
				Thumbnail thumb = new Thumbnail();
				thumb.setWidth(width);
				thumb.setHeight(height);
				thumb.setUrl(attr.getValue("url"));
				photo.getWebThumbnails().add(thumb);
			}
		} else if (qName.equals("media:content")) {
			GenericPhoto photo = getLastPhoto();
			if (photo != null && attr.getValue("type") != null) {
				photo.setContentType(attr.getValue("type"));
				// Only the exact type video/mpeg4 adds a Video; Integer.parseInt throws
				// NumberFormatException if width or height is missing or not a number.
				if (photo.getContentType().equals("video/mpeg4")) {
					Video video = new Video();
					video.setUrl(attr.getValue("url"));
					video.setWidth(Integer.parseInt(attr.getValue("width")));
					video.setHeight(Integer.parseInt(attr.getValue("height")));
					photo.getVideos().add(video);
				}
			}
		}

	}

	@Override
	public void endElement(String uri, String name, String qName) {
		mNodeName = null;
	}

	@Override
	public void characters(char ch[], int start, int length) {

		if (length == 0 || mNodeName == null) {
			return;
		}

		if (mNodeName.equals("id")) {
			GenericPhoto photo = getLastPhoto();
			if (photo != null && photo.getPicasaId() == null) {
				String idString = new String(ch, start, length);
				//id string is a url, parse out the id
				String [] pieces = idString.split("/");
				// The last slash-separated piece is the id, e.g. "a/b/42" splits to [a, b, 42] and
				// gives 42; text with no slash is kept whole.
				String id = pieces[pieces.length - 1];
				photo.setPicasaId(id);
			}
			return;
		}

		if (mNodeName.equals("title")) {
			GenericPhoto photo = getLastPhoto();
			if (photo == null || photo.isTitleSet()) {
				return;
			}
			String title = new String(ch, start, length);
			photo.setTitle(title);
			return;
		}

		if (mNodeName.equals("summary")) {
			GenericPhoto photo = getLastPhoto();
			if (photo == null || photo.getDescription() != null) {
				return;
			}
			String desc = new String(ch, start, length);
			photo.setDescription(desc);
			return;
		}

		if (mNodeName.equals("videostatus")) {
			GenericPhoto photo = getLastPhoto();
			if (photo == null || photo.getVideoStatus() != null) {
				return;
			}
			String videoStatus = new String(ch, start, length);
			photo.setVideoStatus(videoStatus);
			return;
		}
		
		if (mNodeName.equals("size")) {
			GenericPhoto photo = getLastPhoto();
			// A file size of 0 counts as unset, so only the first parsed size in an entry is
			// stored.
			if (photo == null || photo.getFileSize() != 0) {
				return;
			}
			try {
				String size = new String(ch, start, length);
				photo.setFileSize(Long.parseLong(size));
			} catch (Exception e) {
				// A size that fails to parse is only logged, leaving the size at 0 so a later size
				// element can still set it.
				Log.e(this.getClass().getName(), e.toString());
			}
			return;
		}


	}

	private GenericPhoto getLastPhoto() {
		return mPhotos.size() > 0 ? mPhotos.get(mPhotos.size() - 1) : null;
	}
}
