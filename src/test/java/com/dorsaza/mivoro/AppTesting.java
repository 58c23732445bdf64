/*
 * Shared setup for the job tests. servers() must run before signIn, because signIn reads the user
 * record and token from the store those servers hold. signIn writes the session into the same
 * "mivoroPrefFile" preferences that prefs() returns. startFromLauncher and follow both end in
 * start, which loads the activity class from the intent and drives it to the resumed state.
 * waitFor polls a condition while draining the main looper. PhoneBook answers contact queries from
 * a static list that addressBook fills.
 */
package com.dorsaza.mivoro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.dorsaza.mivoro.utils.TwitterUtil;
import com.mivoro.stubs.ApiStandIn;
import com.mivoro.stubs.StandInServers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper shared by the job tests: the stand-in servers, a signed-in account, starting the
 * app as Android would and waiting for its background work.
 */
public final class AppTesting {

	private AppTesting() {
	}

	/** Starts the stand-in servers with their seed, and points a fresh Twitter client at them. */
	public static ApiStandIn.Store servers() {
		// start is called on every use and returns the base URL. reset and the TwitterUtil reset
		// make each test begin from the same seed, even though the servers stay up across tests.
		StandInServers.start();
		StandInServers.reset();
		TwitterUtil.getInstance().reset();
		return StandInServers.store();
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mivoroPrefFile", Context.MODE_PRIVATE);
	}

	/** Stores the session of a seeded user as a log-in does. */
	public static void signIn(String username) {
		ApiStandIn.Store store = StandInServers.store();
		// commit writes synchronously, unlike apply, so the session is stored before any activity
		// is started.
		prefs().edit().putString("user_token", store.tokenFor(username)).putString("username", username)
				.putLong("user_id", store.user(username).id).commit();
	}

	/** Starts the activity the intent names (the launcher activity, or one the app started). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		// The intent must name an explicit component; an implicit one makes getComponent return
		// null and this line fails.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start, postCreate, resume and visible in order, so the returned
		// activity is shown and laid out.
		return (T) Robolectric.buildActivity(c, intent).setup().get();
	}

	public static <T extends Activity> T startFromLauncher() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The first launcher match is used; if the manifest declared none, get(0) would throw.
		ActivityInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
		// setClassName makes the intent explicit, which start needs in order to load the class by
		// name.
		return start(main.setClassName(info.packageName, info.name));
	}

	/** Starts the activity that the given one started last, as Android would. */
	public static <T extends Activity> T follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity was started", next);
		return start(next);
	}

	/** Runs the main looper until the condition holds (background tasks run on real threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 400 rounds of 25 ms, about ten seconds. Each round idles the main looper so
		// results posted from background threads are delivered.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is checked once more after the loop, so a condition that turns true on the
		// last round still passes.
		assertTrue("timed out", condition.call());
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Fills the phone's address book: each contact is {display name, phone number, e-mail or null}.
	 */
	public static void addressBook(String[]... contacts) {
		// The list is static and outlives a single test, so it is cleared before refilling.
		PhoneBook.contacts.clear();
		for (String[] contact : contacts) {
			PhoneBook.contacts.add(contact);
		}
		// Registering under the contacts authority routes the app's ContactsContract queries to
		// PhoneBook.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	/** The contacts provider of the test's phone: the phone and e-mail rows the app reads. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Each entry is {name, number, e-mail}, shared by every PhoneBook instance.
		 */
		static final List<String[]> contacts = new ArrayList<String[]>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any URI that does not start with the e-mail content URI gets the phone columns.
			boolean email = uri.toString().startsWith(Email.CONTENT_URI.toString());
			MatrixCursor cursor = email ? new MatrixCursor(new String[] { Email.DATA, Email.DISPLAY_NAME_PRIMARY })
					: new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI });
			for (String[] c : contacts) {
				// A contact whose third entry is null appears only in the phone cursor; every
				// contact gets a phone row with a null photo URI.
				if (email && c[2] != null) {
					cursor.addRow(new Object[] { c[2], c[0] });
				} else if (!email) {
					cursor.addRow(new Object[] { c[0], c[1], null });
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
