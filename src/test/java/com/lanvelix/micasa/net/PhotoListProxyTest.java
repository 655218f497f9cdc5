/*
 * Parses a fixed Atom feed with RecentPhotoProxy and checks what one photo entry and one video
 * entry become. The LoadInfo sizes decide which thumbnail becomes the thumbnail, which the
 * browseable photo, and which the shareable photo.
 */
package com.lanvelix.micasa.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.models.WebPhotoList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoListProxyTest {

	/**
	 * The first entry has three thumbnails listed out of size order, a two-line description, a gml
	 * position and exif tags. The second entry has a flash content element, an mp4 media:content
	 * and a position.
	 */
	private static final String FEED = "<feed xmlns='http://www.w3.org/2005/Atom'"
			+ " xmlns:gd='http://schemas.google.com/g/2005' xmlns:gphoto='http://schemas.google.com/photos/2007'"
			+ " xmlns:media='http://search.yahoo.com/mrss/' xmlns:gml='http://www.opengis.net/gml'"
			+ " xmlns:exif='http://schemas.google.com/photos/exif/2007' gd:etag='W/\"e1\"'>"
			+ "<title>feed title</title>"
			+ "<entry><gphoto:id>p1</gphoto:id><gphoto:albumid>a1</gphoto:albumid><title>Beach</title>"
			+ "<content type='image/jpeg' src='https://h/p1.jpg'/>"
			+ "<media:group><media:description>line one\nline two</media:description>"
			+ "<media:thumbnail url='https://h/p1-1600' width='1600' height='1200'/>"
			+ "<media:thumbnail url='https://h/p1-144' width='144' height='108'/>"
			+ "<media:thumbnail url='https://h/p1-1024' width='1024' height='768'/></media:group>"
			+ "<gml:pos>48.5 -3.25</gml:pos>"
			+ "<exif:tags><exif:fstop>2.8</exif:fstop><exif:model>X1</exif:model></exif:tags></entry>"
			+ "<entry><gphoto:id>v1</gphoto:id><title>Clip</title><content type='application/x-shockwave-flash' src='https://h/v1.swf'/>"
			+ "<media:group><media:content type='video/mpeg4' url='https://h/v1.mp4' width='640' height='480'/></media:group>"
			+ "<gphoto:position>0.5</gphoto:position></entry></feed>";

	@Test
	public void parsesFeedIntoPhotosWithRenditionSlotsLocationAndExif() throws Exception {
		// Of the three thumbnails, the 1024 one must match the first size and the 144 one the
		// second, leaving 1600 as the shareable rendition.
		RecentPhotoProxy proxy = new RecentPhotoProxy(new PhotoListProxy.LoadInfo(new Size("1024u"), new Size("144c")));

		// The feed is parsed straight from bytes, with no network call.
		WebPhotoList list = proxy.parseStream(new ByteArrayInputStream(FEED.getBytes("UTF-8")));

		// The etag is read from the feed element's gd:etag attribute, quotes included.
		assertEquals("W/\"e1\"", list.getETag());
		assertEquals(2, list.size());
		WebPhoto photo = list.get(0);
		assertEquals("p1", photo.getPicasaId());
		assertEquals("a1", photo.getAlbumId());
		assertEquals("Beach", photo.getTitle());
		// The newline inside the description comes back as a single space.
		assertEquals("line one line two", photo.getDescription());
		assertEquals("https://h/p1.jpg", photo.getDownloadUrl());
		assertEquals("https://h/p1-144", photo.getThumbnail().getUrl());
		assertEquals("https://h/p1-1024", photo.getBrowseablePhoto().getUrl());
		assertEquals("https://h/p1-1600", photo.getShareablePhoto().getUrl());
		// The location is kept as the raw "lat lon" text of gml:pos, and it also sets the list's
		// flag.
		assertEquals("48.5 -3.25", photo.getLocation());
		assertTrue(list.getHasLocation());
		assertEquals("2.8", photo.exifTags.get("fstop"));

		WebPhoto video = list.get(1);
		assertTrue(video.isVideo());
		// For the video, the content src (the flash URL) is not used as its download URL; the
		// playable file comes from media:content instead.
		assertNull(video.getDownloadUrl());
		assertEquals("https://h/v1.mp4", video.getLargestVideo().getUrl());
		// The position is parsed as a float from gphoto:position.
		assertEquals(0.5f, video.getPosition(), 0f);
	}
}
