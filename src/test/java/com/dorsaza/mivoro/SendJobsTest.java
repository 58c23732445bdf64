/*
 * Drives the Send to list, the final send screen and the reply path through the real activities,
 * with the app's requests answered by StandInServers and recorded in an ApiStandIn.Store that the
 * tests read back. The static helpers build on one another: people waits for the list and unwraps
 * its adapter, names and chosen read rows from it, and tap and option click rows by those names.
 * Each test first reaches CreateMivoro, either from a feed row or through SongJobsTest, picks a
 * song and moves on to Send to. finalScreen and send then drive the last fragment, and the test
 * checks the store and the intents the activity started.
 */
package com.dorsaza.mivoro;

import static com.dorsaza.mivoro.AppTesting.follow;
import static com.dorsaza.mivoro.AppTesting.waitFor;
import static com.dorsaza.mivoro.SongJobsTest.icon;
import static com.dorsaza.mivoro.SongJobsTest.pickSong;
import static com.dorsaza.mivoro.SongJobsTest.text;
import static com.dorsaza.mivoro.SongJobsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsaza.mivoro.adapters.SendToAdapter;
import com.mivoro.stubs.ApiStandIn;
import com.mivoro.stubs.StandInServers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.ForType;

/** C8 (Send to), C9 (the final send: theme, SMS, share chooser), a reply. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SendJobsTest.AsyncFilter.class)
public class SendJobsTest {
	/**
	 * Filled anew by setUp before every test; the tests add contacts and photos to it and read
	 * sent mivoros from it.
	 */
	private ApiStandIn.Store store;
	private String base;

	/** Android's Filter, which filters on its own thread; Robolectric's filters at once, before the caller goes on. */
	@Implements(Filter.class)
	public static class AsyncFilter {
		/**
		 * The Filter instance this shadow is attached to, needed to reach its unshadowed method.
		 */
		@RealObject
		private Filter real;

		/**
		 * Sends filter calls straight to Android's own code, so results arrive later on another
		 * thread; callers must waitFor the list instead of reading it right after typing.
		 */
		@Implementation
		protected void filter(CharSequence constraint, Filter.FilterListener listener) {
			// The reflector runs the real method on the real object, skipping Robolectric's shadow
			// of it.
			reflector(Direct.class, real).filter(constraint, listener);
		}

		/**
		 * Marking the method Direct makes the reflector run Filter's own body instead of any
		 * shadowed one.
		 */
		@ForType(Filter.class)
		interface Direct {
			@org.robolectric.util.reflector.Direct
			void filter(CharSequence constraint, Filter.FilterListener listener);
		}
	}

	/** The Send to list once the friends and phone contacts are loaded. */
	static SendToAdapter people(final CreateMivoro a) throws Exception {
		// The fragment and its adapter appear only after friends and contacts have loaded, so both
		// must exist before the cast below.
		waitFor(() -> view(a, "SendToTag", R.id.listSendTo) != null && ((ListView) view(a, "SendToTag", R.id.listSendTo)).getAdapter() != null);
		ListView list = view(a, "SendToTag", R.id.listSendTo);
		// The list has a header view, so its adapter is a HeaderViewListAdapter; adapter position
		// i is list position i + 1.
		return (SendToAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static List<String> names(SendToAdapter people) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < people.getCount(); i++)
			names.add(people.getItem(i).username);
		return names;
	}

	/** Taps the row of this person (the list's header is row 0). */
	static void tap(CreateMivoro a, String name) throws Exception {
		// Adds one for the header; a name not in the list gives -1 + 1 = 0 and clicks the header.
		// For example, carol at index 2 of the filtered list is row 3.
		int row = names(people(a)).indexOf(name) + 1;
		((ListView) view(a, "SendToTag", R.id.listSendTo)).performItemClick(null, row, 0);
	}

	/** A view of the options row: Find friends (layoutFind) or Select all / none (layoutSelectAll). */
	static View option(CreateMivoro a, int id) throws Exception {
		SendToAdapter people = people(a);
		// getView is called with no convertView or parent, so it builds a fresh row from the
		// item's current state.
		for (int i = 0; i < people.getCount(); i++)
			if (people.getItem(i).user_id.equals("-98"))
				return people.getView(i, null, null).findViewById(id);
		throw new AssertionError("no options row");
	}

	/** Send in the action bar, then the final screen. */
	static View finalScreen(final CreateMivoro a) throws Exception {
		shadowOf(a).clickMenuItem(R.id.menuActionSend);
		// Waiting on txtSend ensures the FinishTag fragment has inflated its view before it is
		// returned.
		waitFor(() -> view(a, "FinishTag", R.id.txtSend) != null);
		return a.getSupportFragmentManager().findFragmentByTag("FinishTag").getView();
	}

	/** The final screen's album pictures and theme icon, once each has loaded or failed. */
	static List<Bitmap> pictures(final View screen) throws Exception {
		final int[] ids = { R.id.imgAlbumFill, R.id.imgAlbumArt, R.id.imgTheme };
		final List<Bitmap> pictures = new ArrayList<Bitmap>();
		// Each pass idles the main looper 250 ms of virtual time, then collects again from
		// scratch. The wait ends only when all three images hold a BitmapDrawable.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			pictures.clear();
			for (int id : ids)
				if (((ImageView) screen.findViewById(id)).getDrawable() instanceof BitmapDrawable)
					pictures.add(((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap());
			return pictures.size() == ids.length;
		});
		return pictures;
	}

	static void send(View screen, String message) {
		((EditText) screen.findViewById(R.id.edtMessage)).setText(message);
		screen.findViewById(R.id.txtSend).performClick();
	}

	@Before
	public void setUp() {
		store = AppTesting.servers();
		base = StandInServers.start();
		AppTesting.signIn("ann");
		// Two address-book entries: one with a plain-digit number and a null third field, one with
		// a formatted number and an email.
		AppTesting.addressBook(new String[] { "Zoe Park", "5551234", null }, new String[] { "Mom", "+1 (555) 987-6543", "mom@example.com" });
	}

	/** Launcher -> HomePage; taps the first feed row of this activity type. */
	static HomePage tapFeedRow(final long type) throws Exception {
		final HomePage home = follow(AppTesting.startFromLauncher());
		final ListView feed = (ListView) home.findViewById(R.id.listActivityFeed);
		// Needs more than one row before scanning for the wanted type.
		waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 1);
		// Only rows whose item is an API Activity model are compared by user_activity_type_id;
		// other rows are skipped.
		for (int i = 0; i < feed.getAdapter().getCount(); i++)
			if (feed.getItemAtPosition(i) instanceof com.mivoro.api.models.Activity
					&& ((com.mivoro.api.models.Activity) feed.getItemAtPosition(i)).user_activity_type_id == type) {
				feed.performItemClick(null, i, 0);
				return home;
			}
		throw new AssertionError("no feed row of type " + type);
	}

	/** Person rows whose box is ticked. */
	static List<String> chosen(CreateMivoro a) throws Exception {
		SendToAdapter people = people(a);
		List<String> chosen = new ArrayList<String>();
		// Rows whose user_id starts with "-9" are skipped, so section and option rows are never
		// reported.
		for (int i = 0; i < people.getCount(); i++)
			if (!people.getItem(i).user_id.startsWith("-9")
					&& icon(people.getView(i, null, null), R.id.imgChosen) == R.drawable.checkbox_selected)
				chosen.add(people.getItem(i).username);
		return chosen;
	}

	@Test
	public void c8SendToListsFriendsAndPhoneContactsFiltersSelectsAndFindsFriends() throws Exception {
		// A person's send: dave's "added you" row in the feed.
		HomePage home = tapFeedRow(3);
		// Choosing send from the dialog that the feed row opened starts CreateMivoro for that
		// person.
		ShadowDialog.getLatestDialog().findViewById(R.id.layoutSend).performClick();
		final CreateMivoro create = SongJobsTest.suggestions((CreateMivoro) follow(home));
		pickSong(create, "Party", "Dance Until Sunrise").findViewById(R.id.txtCreateNext).performClick();

		SendToAdapter people = people(create);
		// Friends come first, then the phone contacts, each group under its own heading row;
		// Options sits between the Friends heading and the friends.
		assertEquals(Arrays.asList("Friends", "Options", "bob", "carol", "TeamMivoro", "Phone Contacts", "Mom", "Zoe Park"), names(people));
		// Index 6 is Mom, whose number is shown just as the address book stores it.
		assertEquals("+1 (555) 987-6543", text(people.getView(6, null, null), R.id.txtNumber));
		ListView list = view(create, "SendToTag", R.id.listSendTo);
		// Position 0 of the ListView's own adapter is the header holding the search field.
		final EditText field = (EditText) list.getAdapter().getView(0, null, list).findViewById(R.id.edtSearchPeople);
		// The person the send was started from is already named in the field, followed by a space.
		assertEquals("dave ", field.getText().toString());

		field.append("c");
		field.append("a");
		// The text typed after the named people narrows the list to matching friends, while the
		// headings stay.
		waitFor(() -> names(people(create)).equals(Arrays.asList("Friends", "Options", "carol", "Phone Contacts")));
		tap(create, "carol");
		// Tapping clears the typed part, so all 8 rows return and the name is added to the field.
		waitFor(() -> names(people(create)).size() == 8);
		assertEquals("dave carol ", field.getText().toString());

		tap(create, "Zoe Park");
		// Select all ticks the three friends, and Zoe Park, ticked before, stays ticked; the label
		// then changes to the option 3 string.
		option(create, R.id.layoutSelectAll).performClick();
		waitFor(() -> chosen(create).equals(Arrays.asList("bob", "carol", "TeamMivoro", "Zoe Park")));
		assertEquals(create.getString(R.string.txtButtonSendToOption3), text(option(create, R.id.layoutSelectAll), R.id.txtSelectAll));
		// Select none leaves the phone contact chosen, and the field shows who still is.
		option(create, R.id.layoutSelectAll).performClick();
		waitFor(() -> "dave Zoe Park ".equals(field.getText().toString()));
		assertEquals(Arrays.asList("Zoe Park"), chosen(create));

		// Find friends, where ann adds dave; back on Send to, he is a (preselected) friend.
		option(create, R.id.layoutFind).performClick();
		Intent findFriends = shadowOf(create).getNextStartedActivity();
		assertEquals(FindFriends.class.getName(), findFriends.getComponent().getClassName());
		assertFalse(findFriends.getBooleanExtra("shouldHaveSideMenu", true));
		// The friendship is added in the store before the result arrives, so the reload after
		// returning picks it up.
		store.user("ann").contacts.add(store.user("dave").id);
		// Even a cancelled result triggers the reload that adds the new friend already ticked.
		shadowOf(create).receiveResult(findFriends, Activity.RESULT_CANCELED, null);
		waitFor(() -> names(people(create)).contains("dave") && chosen(create).contains("dave"));
	}

	/** The shown row of this person, once the list has laid it out. */
	private static View shownRow(CreateMivoro a, String name) throws Exception {
		final ListView list = view(a, "SendToTag", R.id.listSendTo);
		final View[] row = new View[1];
		waitFor(() -> {
			// Scans only laid-out children and keeps the last matching name that is shown; the
			// wait repeats until the list has drawn that row.
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView txtName = (TextView) list.getChildAt(i).findViewById(R.id.txtName);
				if (txtName != null && txtName.isShown() && name.equals(txtName.getText().toString()))
					row[0] = list.getChildAt(i);
			}
			return row[0] != null;
		});
		return row[0];
	}

	@Test
	public void c8RowsKeepTheirOwnPictureAfterTheSearchChanges() throws Exception {
		// ann has ten friends; jane, far down the list, has a profile photo.
		for (long id = 5; id <= 11; id++)
			store.user("ann").contacts.add(id);
		store.user("jane").p.put("photo_url", "art/4f9dde/100x100bb.png");
		final CreateMivoro create = SongJobsTest.openCreate();
		pickSong(create, "Party", "Dance Until Sunrise").findViewById(R.id.txtCreateNext).performClick();
		people(create);
		ListView list = view(create, "SendToTag", R.id.listSendTo);
		EditText field = (EditText) list.getAdapter().getView(0, null, list).findViewById(R.id.edtSearchPeople);

		// "j" finds jane, whose photo starts loading; erased, the whole list is back at once.
		field.append("j");
		waitFor(() -> names(people(create)).equals(Arrays.asList("Friends", "Options", "jane", "Phone Contacts")));
		// Waiting for jane's row to be drawn makes sure her photo load has begun before the search
		// is cleared.
		shownRow(create, "jane");
		field.getText().delete(0, 1);
		// After the one-letter search is erased, the list has all 15 rows again.
		waitFor(() -> names(people(create)).size() == 15);
		View bob = shownRow(create, "bob");
		// A second later, when jane's photo would have come, bob's row still shows his default picture.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
		// Checks that bob's reused row was not given a picture meant for another row.
		assertEquals(R.drawable.user_default, icon(bob, R.id.imgProfile));
	}

	@Test
	public void c9SendCreatesTheThemedMivoroThenOpensSmsAndTheShareChooser() throws Exception {
		final CreateMivoro create = SongJobsTest.openCreate();
		View screen = pickSong(create, "Party", "Dance Until Sunrise");
		// Choosing Birthday here is why the request later carries mivoro_theme_id 2.
		ThemeJobsTest.chooseTheme(screen, "Birthday");
		screen.findViewById(R.id.txtCreateNext).performClick();
		for (String name : new String[] { "bob", "Zoe Park", "Mom" })
			tap(create, name);
		View last = finalScreen(create);
		assertEquals("Dance Until Sunrise", text(last, R.id.txtTitle));
		// The first chosen name, then the count of the others: three recipients give "bob +2
		// users".
		assertEquals("bob +2 users", text(last, R.id.txtTo));
		// Back to Send to and on again: the pictures shown the first time are still whole.
		pictures(last);
		create.onBackPressed();
		last = finalScreen(create);
		for (Bitmap picture : pictures(last))
			assertFalse(picture.isRecycled());
		// Taken before the sends so the failed one can be shown to have stored nothing.
		final int before = store.mivoros.size();

		// 141 characters is over the message limit, so only a toast results.
		send(last, new String(new char[141]).replace('\0', 'x'));
		assertEquals(create.getString(R.string.errorMessageTooLong), AppTesting.lastToast());
		// A failed send closes the progress and leaves the screen as it was.
		StandInServers.failNext("POST api/mivoro", 2001, "Something went wrong.");
		send(last, "Happy birthday!");
		// A failed send must dismiss the progress dialog and leave the activity running with no
		// mivoro stored.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(create.isFinishing());
		assertEquals(before, store.mivoros.size());

		last.findViewById(R.id.layoutShare).performClick();
		// The share toggle shows its active icon before the send.
		assertEquals(R.drawable.checkox_share_active, icon(last, R.id.imgShare));
		send(last, "Happy birthday! 🎂");
		waitFor(() -> create.isFinishing());
		assertEquals(create.getString(R.string.txtSendMivoro), AppTesting.lastToast());
		// On success the activity finishes with result code 200.
		assertEquals(200, shadowOf(create).getResultCode());
		ApiStandIn.MivoroRec sent = store.lastMivoro();
		assertEquals("2", sent.f.get("mivoro_theme_id"));
		// 1005 is the id the chosen song has on the server.
		assertEquals("1005", sent.f.get("media_source_media_id"));
		assertEquals("Happy birthday! 🎂", sent.f.get("message"));
		assertEquals(store.user("bob").id, (long) sent.recipients.get(0).userId);
		assertEquals("5551234", sent.recipients.get(1).phone);
		// Numbers that are not plain digits go to the server as a placeholder.
		assertEquals("+11111111111", sent.recipients.get(2).phone);
		assertEquals("Mom", sent.recipients.get(2).name);

		// The share text holds the song title and a link made of the server base, "m/" and the new
		// mivoro's shortcode.
		String shareText = create.getString(R.string.txtShareText, "Dance Until Sunrise", base + "m/" + sent.shortcode);
		// The SMS intent is started before the share chooser, so they are read in that order.
		Intent sms = shadowOf(create).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS goes to every phone recipient joined by commas, and Mom's number keeps its
		// original formatting here.
		assertEquals("smsto:5551234,+1 (555) 987-6543", sms.getDataString());
		assertEquals(shareText, sms.getStringExtra("sms_body"));
		Intent chooser = shadowOf(create).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(shareText, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void replyGoesToTheSenderAndIsSentAsAReply() throws Exception {
		// carol's mivoro, the newest in ann's inbox, then Reply in the viewer.
		final HomePage home = tapFeedRow(1);
		// The viewer's comment list and its adapter load after the tap, so both are waited for.
		waitFor(() -> home.findViewById(R.id.listComments) != null && ((ListView) home.findViewById(R.id.listComments)).getAdapter() != null);
		ListView viewer = (ListView) home.findViewById(R.id.listComments);
		viewer.getAdapter().getView(0, null, viewer).findViewById(R.id.btnReply).performClick();
		final CreateMivoro create = SongJobsTest.suggestions((CreateMivoro) follow(home));
		pickSong(create, "Love Songs", "Slow Love Song").findViewById(R.id.txtCreateNext).performClick();
		// Replying preselects the sender as the only ticked person.
		waitFor(() -> chosen(create).equals(Arrays.asList("carol")));
		// With no SMS app on the phone, a dialog says so after the send.
		tap(create, "Zoe Park");
		// With activity checking on, starting an intent that no app resolves fails, so the SMS
		// step cannot find an app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		View last = finalScreen(create);
		// With one other recipient the count is singular: "+1 user".
		assertEquals("carol +1 user", text(last, R.id.txtTo));
		send(last, "Thanks!");
		waitFor(() -> create.isFinishing());
		assertEquals(create.getString(R.string.alertTitleErrorSendSMS), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// reply_to_mivoro_id in the sent request names the original mivoro; its sender proves the
		// reply is linked to the right message.
		ApiStandIn.MivoroRec original = store.mivoros.get(Long.parseLong(store.lastMivoro().f.get("reply_to_mivoro_id")));
		assertEquals(store.user("carol").id, original.sender);
		ApiStandIn.MivoroRec reply = store.lastMivoro();
		// No theme was picked here, and the request carries theme id 1.
		assertEquals("1", reply.f.get("mivoro_theme_id"));
		assertEquals(store.user("carol").id, (long) reply.recipients.get(0).userId);
	}
}
