/*
 * Tests the song-picking part of CreateMivoro: suggested categories and a category's songs,
 * previews played through PlayMusic, search that follows the stored searchOption, the create
 * screen, and HomePage deep links. Each test starts the servers, keeps the base URL from
 * StandInServers.start() to build media and store-page URLs, and signs in as ann. Static helpers
 * find views inside fragments by tag and build rows by calling the adapter's getView directly.
 * ThemeJobsTest reuses these helpers to reach the create screen. Any URL a test plays must first
 * be registered with ShadowMediaPlayer, or the shadow player has no media info for that source.
 */
package com.dorsaza.mivoro;

import static com.dorsaza.mivoro.AppTesting.follow;
import static com.dorsaza.mivoro.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsaza.mivoro.services.PlayMusic;
import com.mivoro.api.models.Category;
import com.mivoro.api.models.Song;
import com.mivoro.stubs.StandInServers;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** C1 (suggestions, a category's songs), C2 (preview), C3 (search), C4 (create screen), C10 (deep links). */
@RunWith(RobolectricTestRunner.class)
public class SongJobsTest {
	/**
	 * Prefix of URLs served by StandInServers, such as base + "media/1007.wav" for the iTunes
	 * preview of song 1007.
	 */
	private String base;

	@Before
	public void setUp() {
		// The returned store is not kept here. Tests that change server data reach it through
		// StandInServers.store().
		AppTesting.servers();
		base = StandInServers.start();
		AppTesting.signIn("ann");
	}

	/** Launcher -> HomePage -> side menu Create; waits for the suggestions. */
	static CreateMivoro openCreate() throws Exception {
		// The search screens read the flag that HomePage saves, so Create is opened only after it
		// appears in preferences.
		HomePage home = follow(AppTesting.startFromLauncher());
		// HomePage stores the server's search flag, which the search screens read.
		waitFor(() -> AppTesting.prefs().contains("searchOption"));
		((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
		return suggestions(follow(home));
	}

	/** Waits for the suggestions of a CreateMivoro the app opened. */
	static CreateMivoro suggestions(final CreateMivoro create) throws Exception {
		// The grid gets its adapter only once the suggestions have loaded, which makes it the
		// signal that the screen is ready.
		waitFor(() -> ((GridView) view(create, "SongSuggestionTag", R.id.gridSongSuggestion)).getAdapter() != null);
		return create;
	}

	/**
	 * Returns null, not throwing, while the fragment is not added or has no view yet. Wait
	 * conditions can therefore poll it. The result is cast unchecked to whatever view type the
	 * caller expects.
	 */
	static <T extends View> T view(CreateMivoro a, String tag, int id) {
		Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
		// Searching inside the fragment's own view avoids matching an id that also appears in
		// another fragment.
		return f == null || f.getView() == null ? null : (T) f.getView().findViewById(id);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int icon(View v, int id) {
		// getCreatedFromResId gives the resource the drawable came from, so the shown icon can be
		// compared with R.drawable constants.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Taps the category with this name in the suggestions grid and returns its songs grid. */
	static GridView openCategory(final CreateMivoro create, String name) throws Exception {
		GridView grid = view(create, "SongSuggestionTag", R.id.gridSongSuggestion);
		// Every cell whose category has this name is clicked. A name with no match clicks nothing,
		// and the wait below then depends on the songs grid appearing some other way.
		for (int i = 0; i < grid.getCount(); i++)
			if (name.equals(((Category) grid.getItemAtPosition(i)).name))
				grid.performItemClick(null, i, i);
		// Both parts are needed: the fragment view appears before its grid has an adapter with the
		// songs.
		waitFor(() -> view(create, "PickSongTag", R.id.gridPickSong) != null && ((GridView) view(create, "PickSongTag", R.id.gridPickSong)).getAdapter() != null);
		return view(create, "PickSongTag", R.id.gridPickSong);
	}

	/** Picks a song from a category: the create screen. */
	static View pickSong(CreateMivoro create, String category, String title) throws Exception {
		GridView songs = openCategory(create, category);
		for (int i = 0; i < songs.getCount(); i++)
			if (title.equals(((Song) songs.getItemAtPosition(i)).title))
				songs.performItemClick(null, i, 0);
		// Returns the root view of the CreateTag fragment once its title view exists.
		return createScreen(create);
	}

	@Test
	public void c1SuggestionsFromServerThenACategorysSongs() throws Exception {
		CreateMivoro create = openCreate();
		GridView grid = view(create, "SongSuggestionTag", R.id.gridSongSuggestion);
		// Banner and blank cell first; "Recently Played" (id 1) is left out.
		assertEquals(5, grid.getCount());
		View banner = grid.getAdapter().getView(0, null, grid);
		assertEquals("Suggested Songs", text(banner, R.id.txtTitleSuggestedSongs));
		String[] names = { "Feel Good", "Love Songs", "Party" };
		for (int i = 0; i < 3; i++)
			assertEquals(names[i], text(grid.getAdapter().getView(i + 2, null, grid), R.id.txtCategoryTitle));

		GridView songs = openCategory(create, "Love Songs");
		// Position 0 is the category banner. The iTunes song is at position 2 and the SoundCloud
		// song at 3.
		assertEquals(5, songs.getCount());
		assertEquals("Love Songs", text(songs.getAdapter().getView(0, null, songs), R.id.txtTitlePickSong));
		View itunes = songs.getAdapter().getView(2, null, songs);
		assertEquals("Slow Love Song", text(itunes, R.id.txtSongTitle));
		assertEquals("Ella Marsh", text(itunes, R.id.txtSongArtist));
		// SoundCloud songs show no artist.
		View soundcloud = songs.getAdapter().getView(3, null, songs);
		assertEquals("Love in Blue", text(soundcloud, R.id.txtSongTitle));
		assertEquals(View.GONE, soundcloud.findViewById(R.id.txtSongArtist).getVisibility());
	}

	@Test
	public void c1ACategoryOfTwoSongsHasItsBannerAndItsSongsArePicked() throws Exception {
		StandInServers.store().categoryNames.put("5", "Duets");
		// Category 5 lists songs 1004 and 1007. Its grid is expected to show two leading cells and
		// then these two songs.
		StandInServers.store().categories.put("5", new ArrayList<Long>(Arrays.asList(1004L, 1007L)));
		CreateMivoro create = openCreate();
		GridView songs = openCategory(create, "Duets");
		// 4 = two leading cells + two songs. Position 2 is therefore the first song, 1004,
		// "Heartbeat Radio".
		assertEquals(4, songs.getCount());
		assertEquals("Duets", text(songs.getAdapter().getView(0, null, songs), R.id.txtTitlePickSong));
		songs.performItemClick(null, 2, 0);
		assertEquals("Heartbeat Radio", text(createScreen(create), R.id.txtCreateSongTitle));
	}

	@Test
	public void c2PreviewPlaysAndPausesThroughPlayMusic() throws Exception {
		// Only these two sources play: the iTunes preview and the SoundCloud stream with the client id.
		media(base + "media/1007.wav");
		media(base + "soundcloud/tracks/2002/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID");
		final CreateMivoro create = openCreate();
		GridView songs = openCategory(create, "Love Songs");
		final PlayMusic player = create.servicePlayMusic();

		// Each check builds a fresh row with getView, so the icon reflects the adapter's current
		// state after the click.
		songs.getAdapter().getView(2, null, songs).findViewById(R.id.imgPreviewSong).performClick();
		waitFor(() -> player.isPlaying());
		assertEquals(R.drawable.icon_pause_circle, icon(songs.getAdapter().getView(2, null, songs), R.id.imgPreviewSong));
		songs.getAdapter().getView(2, null, songs).findViewById(R.id.imgPreviewSong).performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.songs_icon_play, icon(songs.getAdapter().getView(2, null, songs), R.id.imgPreviewSong));

		songs.getAdapter().getView(3, null, songs).findViewById(R.id.imgPreviewSong).performClick();
		waitFor(() -> player.isPlaying());
		// Leaving the songs grid stops the preview.
		create.onBackPressed();
		waitFor(() -> !player.isPlaying());
	}

	static void media(String url) {
		// MediaInfo(2000, 0) gives the source a 2000 ms duration and no preparation delay, so
		// playback can start at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	static void search(CreateMivoro a, String tag, String word) {
		EditText field = view(a, tag, R.id.edtSongTitle);
		field.setText(word);
		// IME_ACTION_SEARCH goes through the same editor-action handler as the keyboard's search
		// key.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** Waits for the results screen and gives its rows' titles and source icons ("title:icon"). */
	static String results(final CreateMivoro a) throws Exception {
		// The condition needs at least one row, so an empty result list never satisfies it. Use
		// this only when hits are expected.
		waitFor(() -> view(a, "SearchTag", R.id.listSongSearch) != null && ((ListView) view(a, "SearchTag", R.id.listSongSearch)).getAdapter().getCount() > 0);
		ListView list = view(a, "SearchTag", R.id.listSongSearch);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.append(i > 0 ? ", " : "").append(text(row, R.id.txtSongTitle))
					.append(icon(row, R.id.imgSongLocation) == R.drawable.itunes ? ":itunes" : ":soundcloud");
		}
		return rows.toString();
	}

	@Test
	public void c3SearchFollowsTheSearchOptionWithToastsForNoKeywordAndNoHits() throws Exception {
		// The server's search option, which HomePage copies into searchOption before Create opens.
		StandInServers.store().searchResultsFilter = "itunes";
		final CreateMivoro create = openCreate();
		search(create, "SongSuggestionTag", "");
		// An empty keyword only toasts, and the message is the iTunes one because the option is
		// itunes.
		assertEquals(create.getString(R.string.errorEmptyiTunesSearch), AppTesting.lastToast());
		// No iTunes hit falls back to SoundCloud; nothing there either.
		search(create, "SongSuggestionTag", "zzz");
		waitFor(() -> create.getString(R.string.errorNoResultsFoundiTunes).equals(AppTesting.lastToast()));

		search(create, "SongSuggestionTag", "love");
		assertEquals("Slow Love Song:itunes", results(create));
		// Back leaves the results for the suggestions, so the next search uses the suggestion
		// fragment's field again.
		create.onBackPressed();
		// searchOption is read at search time, so changing the preference between searches is
		// enough.
		AppTesting.prefs().edit().putString("searchOption", "soundcloud").commit();
		search(create, "SongSuggestionTag", "love");
		assertEquals("Love in Blue:soundcloud", results(create));
		create.onBackPressed();
		AppTesting.prefs().edit().putString("searchOption", "all").commit();
		search(create, "SongSuggestionTag", "love");
		assertEquals("Slow Love Song:itunes, Love in Blue:soundcloud", results(create));
		// A new search on the results screen replaces the rows.
		search(create, "SearchTag", "birthday");
		// Polled with waitFor because the old rows stay on screen until the new results replace
		// them.
		waitFor(() -> results(create).equals("Happy Birthday Groove:itunes, Birthday Bounce:soundcloud"));
	}

	@Test
	public void c4CreateScreenShowsTheSongPlaysItAndOpensItsStorePage() throws Exception {
		media(base + "media/1007.wav");
		final CreateMivoro create = openCreate();
		View screen = pickSong(create, "Love Songs", "Slow Love Song");
		assertFalse(create.getSupportActionBar().isShowing());
		DrawerLayout drawer = create.getDrawerLayout();
		// While the create screen shows, the side drawer is locked closed and the action bar is
		// hidden.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
		assertEquals("Slow Love Song", text(screen, R.id.txtCreateSongTitle));
		assertEquals("Ella Marsh", text(screen, R.id.txtCreateSongArtist));
		assertEquals(R.drawable.itunes, icon(screen, R.id.imgCreateSongSource));

		final PlayMusic player = create.servicePlayMusic();
		screen.findViewById(R.id.imgCreatePlaySong).performClick();
		waitFor(() -> player.isPlaying());
		assertEquals(R.drawable.icon_pause_circle, icon(screen, R.id.imgCreatePlaySong));
		screen.findViewById(R.id.imgCreatePlaySong).performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.songs_icon_play, icon(screen, R.id.imgCreatePlaySong));

		screen.findViewById(R.id.imgCreateSongSource).performClick();
		Intent page = shadowOf(create).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The source icon opens the song's store page under the same base URL.
		assertEquals(base + "itunes/track/1007", page.getDataString());

		// Back to the songs: bar and drawer return.
		create.onBackPressed();
		// Idling lets the fragment pop finish and the bar and drawer be restored before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(create.getSupportActionBar().isShowing());
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
	}

	/** Opens HomePage with the extras LandingPage gives a song link or shared text, and follows it to CreateMivoro. */
	static CreateMivoro deepLink(int code, String tag, String value) throws Exception {
		// Code 1 opens a track by the id in deep_link_param_value, keyed by tag. Code 3 opens the
		// first SoundCloud hit for shared text, and code 4 searches with the whole text.
		HomePage home = AppTesting.start(new Intent(RuntimeEnvironment.getApplication(), HomePage.class).putExtra("deep_link_param", code)
				.putExtra("deep_link_param_tag", tag).putExtra("deep_link_param_value", value));
		// Waits for searchOption, as openCreate does, because the deep-linked search reads it.
		waitFor(() -> AppTesting.prefs().contains("searchOption"));
		return follow(home);
	}

	static View createScreen(final CreateMivoro a) throws Exception {
		// The CreateTag fragment is added before its layout exists, so the wait is on a view
		// inside it.
		waitFor(() -> view(a, "CreateTag", R.id.txtCreateSongTitle) != null);
		return a.getSupportFragmentManager().findFragmentByTag("CreateTag").getView();
	}

	@Test
	public void c10DeepLinkedSongOpensTheCreateScreenOrTheSearch() throws Exception {
		View screen = createScreen(deepLink(1, "itunes_track_id", "1004"));
		assertEquals("Heartbeat Radio", text(screen, R.id.txtCreateSongTitle));
		assertEquals("Nova Reyes", text(screen, R.id.txtCreateSongArtist));
		assertEquals(R.drawable.itunes, icon(screen, R.id.imgCreateSongSource));

		// A SoundCloud track plays its stream, which a deep link keeps in itunes_preview_url.
		media(base + "soundcloud/tracks/2002/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID");
		CreateMivoro create = deepLink(1, "soundcloud_track_id", "2002");
		screen = createScreen(create);
		assertEquals("Love in Blue", text(screen, R.id.txtCreateSongTitle));
		assertEquals(View.GONE, screen.findViewById(R.id.txtCreateSongArtist).getVisibility());
		assertEquals(R.drawable.soundcloud, icon(screen, R.id.imgCreateSongSource));
		final PlayMusic player = create.servicePlayMusic();
		screen.findViewById(R.id.imgCreatePlaySong).performClick();
		// The stream URL was registered above; without it the shadow player could not start and
		// the wait would not end.
		waitFor(() -> player.isPlaying());
		screen.findViewById(R.id.imgCreatePlaySong).performClick();

		// Shared text: the first SoundCloud hit, or a search with the whole text.
		assertEquals("Night Market", text(createScreen(deepLink(3, "", "night market")), R.id.txtCreateSongTitle));
		// Code 4 lands on the results list, with both sources, for the keyword "love".
		assertEquals("Slow Love Song:itunes, Love in Blue:soundcloud", results(deepLink(4, "sharing_from_other", "love")));

		final CreateMivoro unknown = deepLink(1, "itunes_track_id", "999");
		// An unknown track id only toasts. No create screen is added, which the next assertion
		// shows.
		waitFor(() -> unknown.getString(R.string.errorCantBuy).equals(AppTesting.lastToast()));
		assertNull(unknown.getSupportFragmentManager().findFragmentByTag("CreateTag"));
	}
}
