package com.lanvelix.micasa.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanvelix.micasa.models.LocalMedia;
import com.lanvelix.micasa.models.LocalMediaUploadInfo;
import com.lanvelix.micasa.models.PicasaAccount;
import com.lanvelix.micasa.models.Size;
import com.lanvelix.micasa.models.WebAlbum;
import com.lanvelix.micasa.models.WebPhoto;
import com.lanvelix.micasa.models.WebPhotoDeleteInfo;
import com.lanvelix.micasa.models.WebPhotoList;
import com.lanvelix.micasa.models.WebPhotoMoveInfo;
import com.lanvelix.micasa.testing.StandinServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.server.WebAlbumServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoProxyTest {

	private static final String EMAIL = "ann@example.com";

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	private WebAlbumServer mServer;
	private PicasaAccount mAccount = new PicasaAccount();

	@Before
	public void setUp() throws Exception {
		mServer = StandinServer.start();
		mAccount.setEmail(EMAIL);
		mAccount.setAuthToken(mServer.issueToken(EMAIL));
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void uploadsListsUpdatesMovesAndDeletesAPhoto() throws Exception {
		String homeId = mServer.addAlbum(EMAIL, "Home", "private");
		String awayId = mServer.addAlbum(EMAIL, "Away", "private");
		LocalMedia media = new LocalMedia();
		media.setLocalPath(StandinServer.jpeg(mTemp.newFile("sea.jpg"), 320, 240).getPath());
		media.setTitle("Sea");
		media.setDescription("Blue");
		LocalMediaUploadInfo upload = new LocalMediaUploadInfo(media, homeId);
		new MediaUploadProxy(null).upload(mAccount, upload);

		WebPhotoList photos = list(homeId);
		assertEquals(1, photos.size());
		WebPhoto photo = photos.get(0);
		assertEquals(upload.getPicasaId(), photo.getPicasaId());
		assertEquals("Sea", photo.getTitle());
		assertEquals("Blue", photo.getDescription());
		assertEquals(144, photo.getThumbnail().getMaxSize());
		assertEquals(320, photo.getBrowseablePhoto().getMaxSize());
		File copy = new File(mTemp.getRoot(), "copy.jpg");
		new MediaDownloadProxy(null).download(photo, copy);
		assertArrayEquals(Files.readAllBytes(upload.getSourceFile().toPath()), Files.readAllBytes(copy.toPath()));

		photo.setTitle("Wave");
		photo.setDescription("Green");
		assertEquals(200, PhotoUpdateProxy.update(mAccount, photo).responseCode);
		assertEquals(200, PhotoMoveProxy.move(mAccount, new WebPhotoMoveInfo(photo, homeId, awayId)).responseCode);
		assertEquals(0, list(homeId).size());
		WebPhoto moved = list(awayId).get(0);
		assertEquals("Wave", moved.getTitle());
		assertEquals("Green", moved.getDescription());

		assertEquals(200, PhotoDeleteProxy.delete(mAccount, new WebPhotoDeleteInfo(moved)).responseCode);
		assertEquals(0, list(awayId).size());
	}

	private WebPhotoList list(String albumId) throws Exception {
		WebAlbum album = new WebAlbum();
		album.setId(albumId);
		return new AlbumPhotoListProxy(new PhotoListProxy.LoadInfo(new Size("1024u"), new Size("144c")), album).load(mAccount, 2, null);
	}
}
