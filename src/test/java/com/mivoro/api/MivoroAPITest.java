package com.mivoro.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivoro.api.models.ActivityFeed;
import com.mivoro.api.models.MivoroStatus;
import com.mivoro.api.models.Point;
import com.mivoro.api.models.Points;
import com.mivoro.api.models.Recipients;
import com.mivoro.api.models.Song;
import com.mivoro.api.models.Theme;
import com.mivoro.api.models.User;
import com.mivoro.api.models.Users;
import com.mivoro.api.models.itunes.SearchReturn;
import com.mivoro.stubs.ApiStandIn;
import com.mivoro.stubs.StandInServers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MivoroAPI against the stand-in server: the rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MivoroAPITest {

	@Before
	public void startServer() {
		StandInServers.start();
		StandInServers.reset();
	}

	@Test
	public void wrongPasswordGivesTheServersTextAndTheEmailLogsIn() {
		User wrong = MivoroAPI.loginEmail(1, "ann@example.com", "wrong", null);
		assertFalse(wrong.success);
		int code = Integer.parseInt(wrong.errors.get(0).error_code);
		assertTrue(code >= 1000 && code < 2000);
		assertEquals("The username or password you entered is incorrect.", wrong.errors.get(0).error_description);

		User ann = MivoroAPI.loginEmail(1, "ANN@example.com", "password1", null);
		assertTrue(ann.success);
		assertEquals(2L, Long.parseLong(ann.user_id));
		assertEquals("ann", MivoroAPI.getProfile(1, ann.user_token).users.get(0).username);
	}

	@Test
	public void searchPagesByLimitAndOffsetUntilAShortPage() {
		String token = StandInServers.store().tokenFor("ann");
		Set<String> seen = new HashSet<String>();
		int offset = 0;
		Users page;
		do {
			page = MivoroAPI.searchUsers(1, token, null, "a", null, null, null, false, 3, offset);
			assertTrue(page.success);
			for (User u : page.users) {
				assertTrue(u.username.toLowerCase().contains("a"));
				assertFalse("the caller is not listed", u.username.equals("ann"));
				assertTrue("pages do not overlap", seen.add(u.user_id));
			}
			offset += page.users.size();
		} while (page.users.size() == 3);
		assertEquals(page.total_records, seen.size());
		assertEquals(7, seen.size());
	}

	@Test
	public void photoMivoroWithDrawingArrivesWhole() throws Exception {
		// The song comes from a SoundCloud search, as on the song screen: its artist must be set or the
		// multipart body loses every part after it.
		SearchReturn found = API_SoundCloud.searchSoundCloud("night market", "YOUR_SOUNDCLOUD_CLIENT_ID", 25).results.get(0);
		Song song = new Song();
		song.title = found.trackName;
		song.artist = found.artistName;
		song.media_source_media_id = Long.toString(found.trackId);
		song.mivoro_media_source_id = (int) found.mivoro_media_source;
		song.itunes_preview_url = found.previewUrl;
		Theme photo = new Theme();
		photo.mivoro_theme_id = "16";
		Recipients bob = new Recipients();
		bob.user_id = 3L;
		ArrayList<Recipients> to = new ArrayList<Recipients>();
		to.add(bob);
		Points stroke = new Points();
		stroke.points = new ArrayList<Point>();
		for (int i = 0; i < 3; i++) {
			Point p = new Point();
			p.x = 10.5f * i;
			p.y = 280f - i;
			p.colour = "FF8800";
			stroke.points.add(p);
		}
		ArrayList<Points> drawing = new ArrayList<Points>();
		drawing.add(stroke);
		byte[] jpeg = new byte[200000];
		new Random(7).nextBytes(jpeg);
		File file = File.createTempFile("photo", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write(jpeg);
		out.close();

		MivoroStatus status = MivoroAPI.createMivoroWithPhoto(1, StandInServers.store().tokenFor("ann"), song, photo, "hi",
				to, "N", "N", drawing, file, -1);

		assertTrue(status.success);
		ApiStandIn.MivoroRec sent = StandInServers.store().mivoros.get(Long.parseLong(status.mivoro_id));
		assertEquals("djkoi", sent.f.get("artist"));
		assertEquals("16", sent.f.get("mivoro_theme_id"));
		ApiStandIn.AttachmentRec attachment = sent.attachments.get(0);
		assertArrayEquals(jpeg, StandInServers.store().files.get(attachment.file.substring("files/".length())));
		assertEquals("[[{\"x\" : 0.0, \"y\" : 280.0,\"colour\" : \"FF8800\"},{\"x\" : 10.5, \"y\" : 279.0,\"colour\" : \"FF8800\"},"
				+ "{\"x\" : 21.0, \"y\" : 278.0,\"colour\" : \"FF8800\"}]]", attachment.drawingData);
		ActivityFeed inbox = MivoroAPI.getActivityFeed(1, StandInServers.store().tokenFor("bob"), 15, 0);
		assertEquals(Long.parseLong(status.mivoro_id), inbox.activities.get(0).mivoro.mivoro_id);
		assertEquals("photo", inbox.activities.get(0).mivoro.attachments.get(0).attachment_type);
	}
}
