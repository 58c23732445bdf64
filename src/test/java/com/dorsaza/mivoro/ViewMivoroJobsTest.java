package com.dorsaza.mivoro;

import static com.dorsaza.mivoro.AppTesting.lastToast;
import static com.dorsaza.mivoro.AppTesting.waitFor;
import static com.dorsaza.mivoro.InboxJobsTest.feedList;
import static com.dorsaza.mivoro.InboxJobsTest.openHome;
import static com.dorsaza.mivoro.InboxJobsTest.row;
import static com.dorsaza.mivoro.InboxJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mivoro.stubs.ApiStandIn;
import com.mivoro.stubs.StandInServers;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * H2, H3, H5, H6: a mivoro opened from the inbox, its comments, recipients and share. (H4, Reply,
 * is SendJobsTest's reply test.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewMivoroJobsTest {
	private ApiStandIn.Store store;
	/**
	 * Set by each test only after its records are seeded.
	 */
	private HomePage home;

	@Before
	public void setUp() throws Exception {
		store = AppTesting.servers();
		InboxJobsTest.touchMode();
	}

	/** Taps the inbox row of this mivoro; returns the viewer's list (the mivoro is its header). */
	private ListView open(long mivoroId) throws Exception {
		// Every row is checked, and rows without a mivoro are skipped; the click passes a null
		// view and id 0, so the item listener gets only the position.
		for (int i = 0; i < rows(home); i++)
			if (row(home, i).mivoro != null && row(home, i).mivoro.mivoro_id == mivoroId)
				feedList(home).performItemClick(null, i, 0);
		// The viewer fragment must be attached before it can be found by its tag.
		InboxJobsTest.settle();
		return (ListView) home.getSupportFragmentManager().findFragmentByTag("ViewMivoroTag").getView().findViewById(R.id.listComments);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int icon(View parent, int id) {
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The row of a comment in the viewer's list, scrolled onto the screen. */
	private static View comment(ListView viewer, int index) {
		// Selecting index + 1 skips the header and scrolls the row into view.
		viewer.setSelection(index + 1);
		InboxJobsTest.settle();
		// Children exist only for visible rows, so the adapter position is shifted by the first
		// visible one: index 3 with position 2 first visible gives child 2.
		return viewer.getChildAt(index + 1 - viewer.getFirstVisiblePosition());
	}

	private static ApiStandIn.MivoroRec mivoro(String message) {
		for (ApiStandIn.MivoroRec m : StandInServers.store().mivoros.values())
			if (message.equals(m.f.get("message")))
				return m;
		// A missing fixture fails the test with the message it looked for.
		throw new AssertionError(message);
	}

	@Test
	public void viewerPlaysAndPausesTheSongAndShowsPhotoWithDrawingAndVideo() throws Exception {
		// dave's video mivoro to ann.
		ApiStandIn.MivoroRec video = new ApiStandIn.MivoroRec();
		video.id = 900;
		video.sender = 5;
		video.shortcode = "video900";
		// The new record copies every field of the "Happy birthday!" mivoro, then sets its theme
		// id to "0".
		video.f.putAll(mivoro("Happy birthday!").f);
		video.f.put("mivoro_theme_id", "0");
		ApiStandIn.AttachmentRec clip = new ApiStandIn.AttachmentRec();
		clip.type = "video";
		clip.file = "files/clip.mp4";
		video.attachments.add(clip);
		ApiStandIn.RecipientRec ann = new ApiStandIn.RecipientRec();
		ann.userId = 2L;
		// ann's user id is 2, the same id later checked as the writer of her comment.
		video.recipients.add(ann);
		store.mivoros.put(video.id, video);
		// Seeded before openHome so the inbox lists the video mivoro.
		InboxJobsTest.addActivity(2, 1, 5, null).mivoro = video.id;
		home = openHome("ann").get();

		// bob's song: title, sender, message; Play plays it through PlayMusic, and pauses it.
		ApiStandIn.MivoroRec fromBob = mivoro("This made me think of you!");
		ListView viewer = open(fromBob.id);
		assertEquals("Sunny Side Up", text(viewer, R.id.txtSong));
		assertEquals("from: bob", text(viewer, R.id.txtSender));
		assertEquals("This made me think of you!", text(viewer, R.id.txtMessage));
		// The exact stream URL the app asks for is registered with a 30000 ms duration and no
		// preparation delay, so the shadow MediaPlayer can prepare it.
		String stream = StandInServers.start() + "soundcloud/tracks/2001/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(30000, 0));
		viewer.findViewById(R.id.imgPlay).performClick();
		// Playback starts asynchronously, so the test waits before checking that the icon has
		// switched to pause.
		waitFor(() -> home.servicePlayMusic().isPlaying());
		assertEquals(R.drawable.icon_pause_circle, icon(viewer, R.id.imgPlay));
		viewer.findViewById(R.id.imgPlay).performClick();
		// Pausing takes effect at once, with no wait.
		assertFalse(home.servicePlayMusic().isPlaying());
		assertEquals(R.drawable.songs_icon_play, icon(viewer, R.id.imgPlay));

		// carol's photo, with her red stroke drawn over it.
		home.onBackPressed();
		viewer = open(mivoro("Look what I drew for you").id);
		// Opening tells the server, whose answer is carol's "ann played your mivoro" row.
		waitFor(() -> store.feed(4).get(0).type == 8);
		final ImageView photo = (ImageView) viewer.findViewById(R.id.imgTheme);
		// The photo loads asynchronously and only then fades in.
		waitFor(() -> photo.getDrawable() != null);
		// The photo fades in.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Bitmap drawn = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
		photo.draw(new Canvas(drawn));
		// Points are given for a 280-pixel-wide photo and scaled to the real width: at 560 pixels
		// the scale is 2 and the red stroke is read at (140, 170).
		float scale = photo.getWidth() / 280f;
		assertEquals(0xFFFF0000, drawn.getPixel((int) (70 * scale), (int) (85 * scale)));
		assertEquals(0xFF90CAF9, drawn.getPixel((int) (200 * scale), (int) (50 * scale)));

		// dave's video in place of the theme, playing with the song.
		home.onBackPressed();
		final VideoView player = (VideoView) open(video.id).findViewById(R.id.videoTheme);
		assertEquals(View.VISIBLE, player.getVisibility());
		assertEquals(StandInServers.start() + "files/clip.mp4", shadowOf(player).getVideoURIString());
		// The media file that Play asks for is registered too, so the shadow player can prepare it
		// alongside the video.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StandInServers.start() + "media/1006.wav"), new ShadowMediaPlayer.MediaInfo(30000, 0));
		((View) player.getParent().getParent()).findViewById(R.id.imgPlay).performClick();
		waitFor(() -> shadowOf(player).getCurrentVideoState() == ShadowVideoView.START);
	}

	@Test
	public void commentsShowMoreAndAreWrittenAndLiked() throws Exception {
		ApiStandIn.MivoroRec fromBob = mivoro("This made me think of you!");
		// Three comments, ids 801 to 803, by user 3 on bob's mivoro, added before the inbox opens.
		for (int i = 1; i <= 3; i++) {
			ApiStandIn.CommentRec c = new ApiStandIn.CommentRec();
			c.id = 800 + i;
			c.mivoro = fromBob.id;
			c.user = 3;
			c.body = "Comment " + i;
			c.created = "2014-01-01 12:00:00 +0000";
			store.comments.add(c);
		}
		home = openHome("ann").get();
		final ListView viewer = open(fromBob.id);
		// A count of 4 is the header plus three rows; Show more on the row at index 2 makes it 5,
		// which brings Comment 3 to index 3.
		waitFor(() -> viewer.getCount() == 4);
		assertEquals("Love it!", text(comment(viewer, 0), R.id.txtMessage));
		assertEquals("Comment 1", text(comment(viewer, 1), R.id.txtMessage));
		comment(viewer, 2).findViewById(R.id.txtShowMore).performClick();
		assertEquals(5, viewer.getCount());
		assertEquals("Comment 3", text(comment(viewer, 3), R.id.txtMessage));

		((TextView) home.findViewById(R.id.edtComment)).setText("Great pick!");
		home.findViewById(R.id.btnSendComment).performClick();
		waitFor(() -> viewer.getCount() == 6);
		assertEquals("Great pick!", text(comment(viewer, 4), R.id.txtMessage));
		// The last stored comment is the one the app just sent, written as ann, user 2.
		ApiStandIn.CommentRec written = store.comments.get(store.comments.size() - 1);
		assertEquals("Great pick!", written.body);
		assertEquals(2, written.user);

		// A like is stored as a comment whose body is a heart and is shown in dark red.
		viewer.findViewById(R.id.btnLike).performClick();
		waitFor(() -> viewer.getCount() == 7);
		TextView like = (TextView) comment(viewer, 5).findViewById(R.id.txtMessage);
		assertEquals("\u2764", like.getText().toString());
		assertEquals(home.getResources().getColor(android.R.color.holo_red_dark), like.getCurrentTextColor());
		assertEquals("\u2764", store.comments.get(store.comments.size() - 1).body);
	}

	@Test
	public void recipientsListTogglesFriendsAndSendsToAPerson() throws Exception {
		ApiStandIn.MivoroRec fromAnn = mivoro("Happy birthday!");
		ApiStandIn.RecipientRec team = new ApiStandIn.RecipientRec();
		team.userId = 1L;
		// With user 1 added, the list has three rows, bob, Mom and TeamMivoro, as the later
		// asserts show.
		fromAnn.recipients.add(team);
		ActivityController<HomePage> controller = openHome("ann");
		home = controller.get();
		ListView viewer = open(fromAnn.id);
		assertEquals("to: bob + 2 others", text(viewer, R.id.txtSender));
		viewer.findViewById(R.id.txtSender).performClick();
		// Lets the recipients screen replace the viewer before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(home.getString(R.string.actionbarTitleRecipients), home.getSupportActionBar().getTitle().toString());
		final ListView people = (ListView) home.findViewById(R.id.listRecipiants);
		assertEquals(3, people.getCount());

		// bob is a friend: the toggle removes him on the server, a second tap adds him back.
		people.getChildAt(0).findViewById(R.id.layoutAccept).performClick();
		waitFor(() -> home.getString(R.string.txtFriendRemoved).equals(lastToast()));
		// bob's user id is 3, as the send intent below shows.
		assertFalse(store.user("ann").contacts.contains(3L));
		assertEquals(R.drawable.icon_plus_green, icon(people.getChildAt(0), R.id.imgButtonSymbol));
		people.getChildAt(0).findViewById(R.id.layoutAccept).performClick();
		waitFor(() -> home.getString(R.string.txtFriendAdded).equals(lastToast()));
		assertTrue(store.user("ann").contacts.contains(3L));

		// A person -> the send dialog -> CreateMivoro for them; Team Mivoro is flagged as such.
		for (int i : new int[] { 0, 2 }) {
			// Items 0 and 2 have accounts and get the send dialog; getNextStartedActivity takes
			// each intent off the queue, so each pass sees its own.
			people.performItemClick(people.getChildAt(i), i, i);
			ShadowDialog.getLatestDialog().findViewById(R.id.layoutSend).performClick();
			Intent create = shadowOf(home).getNextStartedActivity();
			assertEquals(CreateMivoro.class.getName(), create.getComponent().getClassName());
			assertEquals(i == 0 ? "bob" : "TeamMivoro", create.getStringExtra("username"));
			assertEquals(i == 0 ? "3" : "1", create.getStringExtra("user_id"));
			assertEquals(i == 2, create.getBooleanExtra("isTeamMivoro", false));
		}
		// Mom has no account: her row and a plain confirm name her; OK opens CreateMivoro with
		// nobody chosen.
		assertEquals("Mom", text(people.getChildAt(1), R.id.txtUsername));
		people.performItemClick(people.getChildAt(1), 1, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.alertTitleSendMivoro), shadowOf(confirm).getTitle().toString());
		assertEquals(home.getString(R.string.alertMsgSendMivoro, "Mom"), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent create = shadowOf(home).getNextStartedActivity();
		assertEquals(CreateMivoro.class.getName(), create.getComponent().getClassName());
		// No extras at all, so no user is preset.
		assertNull(create.getExtras());

		// Re-created, as on a rotation, the list shows the same people.
		controller.recreate();
		// recreate replaces the activity, so home is fetched again.
		home = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Mom", text(((ListView) home.findViewById(R.id.listRecipiants)).getChildAt(1), R.id.txtUsername));

		// Back: the viewer again, which runs without the action bar.
		home.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// The action bar shown for the recipients screen is hidden again.
		assertFalse(home.getSupportActionBar().isShowing());
		assertTrue(home.findViewById(R.id.listComments).isShown());
	}

	@Test
	public void shareOffersTheMivorosLinkInTheSystemChooser() throws Exception {
		home = openHome("ann").get();
		ApiStandIn.MivoroRec fromBob = mivoro("This made me think of you!");
		open(fromBob.id).findViewById(R.id.btnShare).performClick();
		// The chooser wraps the share intent as its EXTRA_INTENT.
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The shared text names the song and the link built from the server start and the mivoro's
		// shortcode under m/.
		assertEquals(home.getString(R.string.txtShareText, "Sunny Side Up", StandInServers.start() + "m/" + fromBob.shortcode),
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}
}
