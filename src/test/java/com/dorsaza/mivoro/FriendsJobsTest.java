/*
 * Covers the Find Friends screen: search by name with paging, the meet-new-people grid, adding and
 * removing contacts, and My contacts. The static helpers here are shared with
 * FriendsInviteJobsTest. openFindFriends reaches the screen through the launcher, HomePage and the
 * side menu. top, people and names read the shown fragment and its list, while row, click, option
 * and tap drive list rows. text and icon turn resource ids into values that can be compared. Most
 * helpers idle the main looper for 100 ms of simulated time after acting so posted UI work runs;
 * background results still need waitFor.
 */
package com.dorsaza.mivoro;

import static com.dorsaza.mivoro.AppTesting.lastToast;
import static com.dorsaza.mivoro.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsaza.mivoro.fragments.FindFriendsFragment;
import com.dorsaza.mivoro.fragments.FindFriendsPeopleFragment;
import com.mivoro.api.models.User;
import com.mivoro.stubs.ApiStandIn;
import com.mivoro.stubs.StandInServers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** F1 (options, search by name with paging), F2 (meet new people), F7 (add / remove, the user dialog's send), F8 (My contacts). */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {
	ApiStandIn.Store store;
	ActivityController<FindFriends> controller;

	@Before
	public void setUp() {
		store = AppTesting.servers();
		AppTesting.signIn("ann");
	}

	/** Launcher -> HomePage -> side menu "Find Friends", as the app opens it. */
	static ActivityController<FindFriends> openFindFriends() throws Exception {
		// The launcher activity starts HomePage, which follow then brings up.
		android.app.Activity landing = AppTesting.startFromLauncher();
		HomePage home = AppTesting.follow(landing);
		((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
		Intent next = shadowOf(home).getNextStartedActivity();
		// The intent must ask for the side menu, which FindFriends shows for this entry.
		assertTrue(next.getBooleanExtra("shouldHaveSideMenu", false));
		ActivityController<FindFriends> c = Robolectric.buildActivity(FindFriends.class, next).setup();
		idle();
		return c;
	}

	static void idle() {
		// Advances the looper clock by 100 ms and runs everything due by then, including delayed
		// posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static Fragment top(FindFriends ff) {
		// Whichever fragment sits in the simple_fragment container right now: the options, a
		// people list, or My contacts.
		return ff.getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
	}

	static ListView people(FindFriends ff) {
		return (ListView) top(ff).getView().findViewById(R.id.listPeople);
	}

	static List<String> names(AdapterView<?> list) {
		List<String> names = new ArrayList<String>();
		// The adapter may include the loading footer, which is not a User and is left out of the
		// names.
		ListAdapter a = (ListAdapter) list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof User)
				names.add(((User) a.getItem(i)).username);
		return names;
	}

	/** The shown row view of a position (the list is laid out first). */
	static View row(AdapterView<?> list, int position) {
		idle();
		// getChildAt counts only laid-out children, so the position is offset by the first visible
		// one. A row scrolled off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void click(AdapterView<?> list, int position) {
		// Passes the row view and its id as a real tap would, so listeners that read either work.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		idle();
	}

	static void option(FindFriends ff, int position) {
		// Option positions are 0 meet new people, 1 Facebook, 2 Twitter, 3 address book and 4
		// Instagram.
		click((ListView) ff.findViewById(R.id.listFindFriendsType), position);
	}

	static void search(FindFriends ff, String text) {
		EditText field = (EditText) ff.findViewById(R.id.edtSearchUser);
		field.setText(text);
		// Acts as if the keyboard's search key were pressed in the field.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	static int icon(View view, int id) {
		// The resource id the drawable was loaded from, which can be compared with R.drawable ids.
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static String text(int res, Object... args) {
		return RuntimeEnvironment.getApplication().getString(res, args);
	}

	/** A finger tap on a child of a list, as the touch system delivers it. */
	static void tap(ListView list, View child) {
		long t = SystemClock.uptimeMillis();
		// A point 5 px inside the child's top-left corner, in the list's coordinates.
		float x = child.getLeft() + 5, y = child.getTop() + 5;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// UP follows DOWN after 50 ms, well short of a long press. The 500 ms idle lets the list's
		// delayed tap and click handling run.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void optionsAndSearchByNameInPagesOfFifteen() throws Exception {
		synchronized (ApiStandIn.class) {
			// Adds 32 users, fan01 to fan32, with ids 501 to 532. The two-digit padding keeps the
			// expected names in order.
			for (int i = 1; i <= 32; i++) {
				ApiStandIn.UserRec u = new ApiStandIn.UserRec();
				u.id = 500 + i;
				u.p.put("username", String.format("fan%02d", i));
				store.users.put(u.id, u);
			}
		}
		final FindFriends ff = openFindFriends().get();
		assertEquals(text(R.string.titleFindFriends), ff.getSupportActionBar().getTitle().toString());
		ListView options = (ListView) ff.findViewById(R.id.listFindFriendsType);
		assertEquals(5, options.getCount());
		assertEquals(text(R.string.txtTitleFindFriendsMoreUsers), ((TextView) row(options, 0).findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(text(R.string.txtTitleFindFriendsInstagram), ((TextView) row(options, 4).findViewById(R.id.txtTitle)).getText().toString());

		// An empty search is rejected with a toast before any request, and the screen stays on the
		// options.
		search(ff, "");
		assertEquals(text(R.string.errorEnter1Char), lastToast());
		search(ff, "no one");
		waitFor(() -> text(R.string.errorNoUsers).equals(lastToast()));
		assertTrue(top(ff) instanceof FindFriendsFragment);

		search(ff, "fan");
		waitFor(() -> top(ff) instanceof FindFriendsPeopleFragment);
		final ListView list = people(ff);
		// The first page holds 15 users. The one footer is the loading row for the next page.
		assertEquals(15, names(list).size());
		assertEquals(1, list.getFooterViewsCount());
		assertFalse(top(ff).getView().findViewById(R.id.layoutButton).isShown());

		// Near the end the next page loads; the "loading" footer meanwhile does nothing when tapped.
		synchronized (ApiStandIn.class) {
			list.setSelection(14);
			View footer = row(list, 15);
			assertNotNull(footer.findViewById(R.id.txtProgressText));
			tap(list, footer);
		}
		// Two pages of 15 make 30, and the footer stays because more may follow.
		waitFor(() -> names(list).size() == 30);
		assertEquals(1, list.getFooterViewsCount());
		// A failed page ends the paging and takes the footer away.
		StandInServers.failNext("GET api/user", 2002, "gone");
		list.setSelection(29);
		waitFor(() -> list.getFooterViewsCount() == 0);
		// Scrolling away and back must not start another request, so the list keeps exactly fan01
		// to fan30.
		list.setSelection(0);
		idle();
		list.setSelection(29);
		idle();
		List<String> expected = new ArrayList<String>();
		for (int i = 1; i <= 30; i++)
			expected.add(String.format("fan%02d", i));
		assertEquals(expected, names(list));
	}

	@Test
	public void meetNewPeopleAddsTheSelectedUsersAndCloses() throws Exception {
		final FindFriends ff = openFindFriends().get();
		option(ff, 0);
		assertFalse(ff.getSupportActionBar().isShowing());
		final AdapterView<?> grid = (AdapterView<?>) top(ff).getView().findViewById(R.id.gridPeople);
		// Users open to new people who are not yet ann's contacts (not bob, carol, Team Mivoro, ivy).
		waitFor(() -> grid.getCount() == 6);
		assertTrue(names(grid).containsAll(Arrays.asList("dave", "erin", "frank", "grace", "hank", "jane")));

		View done = top(ff).getView().findViewById(R.id.layoutBtnDone);
		// Done with no one selected shows an error, and the add bar stays hidden.
		done.performClick();
		assertEquals(text(R.string.errorEmptyRandomPerson), lastToast());
		View bar = top(ff).getView().findViewById(R.id.layoutAddPeople);
		assertEquals(View.GONE, bar.getVisibility());
		// The third item is clicked twice, selecting and then deselecting it. That leaves two
		// selected, the count the bar shows.
		click(grid, 0);
		click(grid, 1);
		click(grid, 2);
		click(grid, 2);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(text(R.string.txtAddUsers, 2), ((TextView) top(ff).getView().findViewById(R.id.txtAddUsers)).getText().toString());

		// The ids are read now because the activity finishes once Done succeeds.
		long first = Long.parseLong(((User) grid.getItemAtPosition(0)).user_id), second = Long.parseLong(((User) grid.getItemAtPosition(1)).user_id),
				third = Long.parseLong(((User) grid.getItemAtPosition(2)).user_id);
		done.performClick();
		waitFor(() -> ff.isFinishing());
		assertEquals(text(R.string.txtFriendAdded), lastToast());
		assertTrue(store.user("ann").contacts.containsAll(Arrays.asList(first, second)));
		// The deselected third user must not be added.
		assertFalse(store.user("ann").contacts.contains(third));
	}

	@Test
	public void addRemoveAndSendFromTheUserDialog() throws Exception {
		final FindFriends ff = openFindFriends().get();
		search(ff, "dave");
		waitFor(() -> top(ff) instanceof FindFriendsPeopleFragment);
		ListView list = people(ff);
		assertEquals(Arrays.asList("dave"), names(list));
		// One result is fewer than a page of 15, so no loading footer is added.
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(R.drawable.icon_plus_green, icon(row(list, 0), R.id.imgButtonSymbol));

		// The row's button adds at once; the server gets it.
		row(list, 0).findViewById(R.id.layoutAccept).performClick();
		// The icon changes at once, before the server replies. The toast below marks the reply.
		assertEquals(R.drawable.icon_checkmark, icon(row(list, 0), R.id.imgButtonSymbol));
		waitFor(() -> text(R.string.txtFriendAdded).equals(lastToast()));
		assertTrue(store.user("ann").contacts.contains(5L));

		// A tap on the row opens the user's dialog; its toggle removes, a failure puts it back.
		click(list, 0);
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("dave", ((TextView) dialog.findViewById(R.id.txtUser)).getText().toString());
		assertEquals(R.drawable.icon_checkmark, icon(dialog.getWindow().getDecorView(), R.id.imgButtonSymbol));
		// Only the next DELETE fails. The icon and the list's User must both stay as a contact.
		StandInServers.failNext("DELETE api/user-contact-list", 2002, "busy");
		dialog.findViewById(R.id.layoutAccept).performClick();
		waitFor(() -> text(R.string.txtFriendRemovedError).equals(lastToast()));
		assertEquals(R.drawable.icon_checkmark, icon(dialog.getWindow().getDecorView(), R.id.imgButtonSymbol));
		assertTrue(((User) list.getItemAtPosition(0)).is_contact);
		dialog.findViewById(R.id.layoutAccept).performClick();
		waitFor(() -> text(R.string.txtFriendRemoved).equals(lastToast()));
		assertFalse(store.user("ann").contacts.contains(5L));
		// The dialog and the list share the User, so removing in the dialog updates the row too.
		assertEquals(R.drawable.icon_plus_green, icon(row(list, 0), R.id.imgButtonSymbol));

		dialog.findViewById(R.id.layoutSend).performClick();
		Intent create = shadowOf(ff).getNextStartedActivity();
		assertEquals(CreateMivoro.class.getName(), create.getComponent().getClassName());
		assertEquals("dave", create.getStringExtra("username"));
		assertEquals("5", create.getStringExtra("user_id"));
		// The default passed here is true, so false proves the extra was set.
		assertFalse(create.getBooleanExtra("isTeamMivoro", true));
	}

	@Test
	public void myContactsListsTheFriendsAndRemovesOne() throws Exception {
		ActivityController<FindFriends> c = openFindFriends();
		final FindFriends ff = c.get();
		Fragment options = top(ff);
		// The side menu's own entry (this screen) only closes the drawer.
		((ListView) ff.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
		idle();
		assertNull(shadowOf(ff).getNextStartedActivity());

		// The next contact-list request fails with code 1500, and the alert must show the server's
		// message.
		StandInServers.failNext("GET api/user-contact-list", 1500, "Your contacts are resting.");
		shadowOf(ff).clickMenuItem(R.id.menuFindFriends);
		idle();
		// The options fragment is hidden, not removed, so back shows it again with its title.
		assertTrue(options.isHidden());
		assertEquals(text(R.string.actionbarTitleMyFriends), ff.getSupportActionBar().getTitle().toString());
		// A ProgressDialog is also an AlertDialog and shows first, so the wait skips it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		assertEquals("Your contacts are resting.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ff.onBackPressed();
		idle();
		assertFalse(options.isHidden());
		assertEquals(text(R.string.titleFindFriends), ff.getSupportActionBar().getTitle().toString());

		shadowOf(ff).clickMenuItem(R.id.menuFindFriends);
		idle();
		final ListView list = (ListView) top(ff).getView().findViewById(R.id.listSongSearch);
		// The three contacts load in the background.
		waitFor(() -> list.getCount() == 3);
		assertEquals(Arrays.asList("bob", "carol", "TeamMivoro"), names(list));
		for (int i = 0; i < 3; i++)
			assertEquals(R.drawable.icon_checkmark, icon(row(list, i), R.id.imgButtonSymbol));
		// Removing row 1 (carol) must drop id 4 from ann's contacts on the server and switch the
		// row to the add icon.
		row(list, 1).findViewById(R.id.layoutAccept).performClick();
		waitFor(() -> text(R.string.txtFriendRemoved).equals(lastToast()));
		assertEquals(R.drawable.icon_plus_green, icon(row(list, 1), R.id.imgButtonSymbol));
		assertFalse(store.user("ann").contacts.contains(4L));
	}
}
