/*
 * Runs the create step for one song. onCreate reads the song and builds the three fixed themes.
 * onActivityCreated shows the song, sets the pager and gallery adapters and starts TaskGetThemes,
 * which may rebuild the list. Pager and gallery report into selectTheme, and selectedPosition, an
 * index into listOfThemes, drives the preview and Next. Playback goes through the host's PlayMusic
 * service: playSong asks for a load, the host calls activatePlay once loaded, and pauseSong or
 * hiding report the listen time. A photo goes from the chooser dialog through onActivityResult and
 * TaskProcessPhoto to the host, and returns in onDrawPhotoTheme.
 */
package com.dorsaza.mivoro.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dorsaza.mivoro.CreateMivoro;
import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.adapters.CreateMivoroOptionsPageAdapter;
import com.dorsaza.mivoro.adapters.ThemeAdapter;
import com.dorsaza.mivoro.customviews.DrawOnMe;
import com.dorsaza.mivoro.services.PlayMusic;
import com.dorsaza.mivoro.utils.Utils;
import com.mivoro.api.API_SoundCloud;
import com.mivoro.api.ITunes;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.Points;
import com.mivoro.api.models.Song;
import com.mivoro.api.models.Theme;
import com.mivoro.api.models.Themes;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The create screen: the picked song (cover, title, artist, play/pause, store badge) and the
 * theme choice. Normal, Video and Photo are always offered; the server's themes are put between
 * Normal and Video once they arrive. Video and Photo are made on other screens (started through
 * the host) and come back through onShowVideoTheme and onDrawPhotoTheme. Next hands the song and
 * theme on to the host. The host activity must be a CreateMivoro.
 */
public class CreateMivoroFragment extends Fragment {

	/**
	 * Ids the send screens match: "1" plain, "0" video, "16" photo.
	 */
	private final String THEME_ID_NORMAL = "1", THEME_ID_VIDEO = "0", THEME_ID_PHOTO = "16";
	private final String SCREEN_NAME = "Create Mivoro";
	private final String SOUNDCLOUD_CLIENT_ID = "YOUR_SOUNDCLOUD_CLIENT_ID";
	/**
	 * The picked photo is saved under this name in the Mivoro folder on external storage. The
	 * send screen deletes it after a successful send.
	 */
	private final String PHOTO_FILE_NAME = "mivoroPhotoTheme.png";
	/**
	 * Request codes stay within the low 16 bits, because the support Fragment rejects larger codes
	 * in startActivityForResult.
	 */
	private final int REQUESTCODE_CAMERA = 0x1, REQUESTCODE_GALLERY = 0x2;
	private final String PREFS_NAME = "mivoroPrefFile";

	private Song song;
	private ArrayList<Theme> listOfThemes;
	/**
	 * Index into listOfThemes shared by the pager, the gallery, showThemePreview and onNext; when
	 * the list is rebuilt it is found again by theme id.
	 */
	private int selectedPosition = 0;
	/**
	 * Null until a video is made; while null, Next on the Video theme starts making one instead of
	 * finishing.
	 */
	private String videoPath;
	/**
	 * Name of the saved photo, relative to the Mivoro folder; null until onDrawPhotoTheme, and it
	 * has the same effect on Next as videoPath.
	 */
	private String photoFile;
	private ArrayList<Points> photoPoints;
	/**
	 * True from a tap on play until pause; the host starts the loaded song only while it is true.
	 */
	private boolean isPlaying = false;
	/**
	 * When the song actually started, for the Play event; 0 while nothing is being heard.
	 */
	private long playStartTime = 0;

	/**
	 * Both callbacks are the host activity itself, set in onAttach and cleared in onDetach.
	 */
	private OnStartTheme callback;
	private IMixPanel_CreateMivoro callbackMixPanel;
	private CreateMivoro mainActivity;
	private SharedPreferences mSharedPreferences;
	private TaskGetThemes taskGetThemes;
	private TaskProcessPhoto taskProcessPhoto;

	private ImageView imgAlbumArt, imgSource, imgPlay;
	private TextView txtTitle, txtArtist, txtNext;
	private ViewPager pagerThemes;
	private Gallery galleryThemes;
	private VideoView videoTheme;
	private DrawOnMe drawPhotoTheme;
	private ThemeAdapter themeAdapter;

	public interface OnStartTheme {
		public void onVideoThemeStarted();

		public void onPhotoThemeStarted(String filename);

		public void onPhotoThemeStartedPre4(String filename);

		public void onFinishedCreatingWithTheme(Song song, Theme theme);

		public void onFinishedCreatingWithVideo(Song song, Theme theme, String pathName);

		public void onFinishedCreatingWithPhoto(Song song, Theme theme, String pathName, ArrayList<Points> points);
	}

	public interface IMixPanel_CreateMivoro {
		public void OnMixPanel_Badge(String type, String source, Song song);

		public void OnMixPanel_VideoThemeStart();

		public void OnMixPanel_PhotoThemeStart();

		public void OnMixPanel_Play(String type, Song song, long duration, boolean isFinished);
	}

	/**
	 * The song travels in the arguments bundle, so it is restored with the fragment.
	 */
	public static CreateMivoroFragment newInstance(Song song) {
		CreateMivoroFragment myFragment = new CreateMivoroFragment();
		Bundle args = new Bundle();
		args.putParcelable("song", song);
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		// The host must implement both interfaces, or these casts throw ClassCastException.
		callback = (OnStartTheme) activity;
		callbackMixPanel = (IMixPanel_CreateMivoro) activity;
		mainActivity = (CreateMivoro) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		callback = null;
		callbackMixPanel = null;
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		song = getArguments().getParcelable("song");
		// The three fixed themes, so the screen works before the server's list arrives.
		listOfThemes = buildThemeList(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_create_mivoro, container, false);

		imgAlbumArt = (ImageView) v.findViewById(R.id.imgCreateAlbumArt);
		imgSource = (ImageView) v.findViewById(R.id.imgCreateSongSource);
		imgPlay = (ImageView) v.findViewById(R.id.imgCreatePlaySong);
		txtTitle = (TextView) v.findViewById(R.id.txtCreateSongTitle);
		txtArtist = (TextView) v.findViewById(R.id.txtCreateSongArtist);
		txtNext = (TextView) v.findViewById(R.id.txtCreateNext);
		pagerThemes = (ViewPager) v.findViewById(R.id.pagerCreateThemes);
		galleryThemes = (Gallery) v.findViewById(R.id.galleryCreateThemes);
		videoTheme = (VideoView) v.findViewById(R.id.videoCreateTheme);
		drawPhotoTheme = (DrawOnMe) v.findViewById(R.id.drawCreatePhotoTheme);

		// The photo preview only displays the drawing; its strokes are added in onDrawPhotoTheme.
		drawPhotoTheme.setTouchDisabled(true);

		imgPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlaying)
					pauseSong();
				else
					playSong();
			}
		});

		imgSource.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSongSource();
			}
		});

		// Pager and gallery both feed selectTheme, which moves the other one to match.
		pagerThemes.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTheme(position);
			}
		});

		galleryThemes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectTheme(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The recorded clip is silent and shown on a loop while the song plays.
		videoTheme.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(true);
			}
		});

		txtNext.setText(Utils.setFont(getActivity(), R.string.btnCreateNext, "bold"));
		txtNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNext();
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		showSong();
		setThemeAdapters();

		taskGetThemes = new TaskGetThemes();
		// From Honeycomb on, execute runs tasks one at a time on a shared thread, so the thread
		// pool lets this one run beside other tasks.
		if (Utils.hasHoneycomb())
			taskGetThemes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		else
			taskGetThemes.execute((Void[]) null);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hidden when the recipient screen is added over this one; the host has already paused
		// the song by then.
		if (hidden) {
			if (isPlaying) {
				// The listen so far is reported as not finished and the button is reset; the music
				// itself is not stopped here.
				reportPlay(false);
				isPlaying = false;
				imgPlay.setImageResource(R.drawable.songs_icon_play);
			}
			// The looping clip is paused while hidden and restarted on return only if it is the
			// preview on show.
			videoTheme.pause();
		} else if (videoTheme.getVisibility() == View.VISIBLE)
			videoTheme.start();
	}

	@Override
	public void onDestroyView() {
		// pauseSong reports the listen time and stops the music before the views go.
		if (isPlaying)
			pauseSong();
		videoTheme.stopPlayback();
		// The host hid the action bar and locked the drawer for this screen; the screens under it
		// have both.
		mainActivity.getSupportActionBar().show();
		if (mainActivity.getDrawerLayout() != null)
			mainActivity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// A cancelled AsyncTask skips onPostExecute, so nothing touches the views once they are
		// gone.
		if (taskGetThemes != null && taskGetThemes.getStatus() == AsyncTask.Status.RUNNING)
			taskGetThemes.cancel(true);
		if (taskProcessPhoto != null && taskProcessPhoto.getStatus() == AsyncTask.Status.RUNNING)
			taskProcessPhoto.cancel(true);
		super.onDestroy();
	}

	private void showSong() {
		// SoundCloud shows a two-line title and no artist.
		if (song.mivoro_media_source_id == API_SoundCloud.MEDIA_SOURCE_SOUNDCLOUD || song.artist == null || song.artist.length() == 0)
			txtArtist.setVisibility(View.GONE);
		else
			txtArtist.setText(Utils.setFont(getActivity(), song.artist, "regular"));
		txtTitle.setMaxLines(song.mivoro_media_source_id == API_SoundCloud.MEDIA_SOURCE_SOUNDCLOUD ? 2 : 1);
		txtTitle.setText(Utils.setFont(getActivity(), song.title, "medium"));

		if (song.photo_url != null) {
			// Low-density or pre-Honeycomb screens ask for the smaller artwork, as the song grid does.
			String photoURL;
			// Example: on a low-density screen a URL holding "t500x500" gets "large" in its place
			// and "600x600" becomes "150x150"; on other screens "large" becomes "t500x500".
			if (Utils.getDensityValue(getActivity()) < 2.0 || !Utils.hasHoneycomb())
				photoURL = song.photo_url.replace("t500x500", "large").replace("600x600", "150x150");
			else
				photoURL = song.photo_url.replace("large", "t500x500");
			Picasso.with(getActivity()).load(photoURL).placeholder(R.drawable.ic_music_stub).error(R.drawable.ic_music_stub).into(imgAlbumArt);
		} else {
			// The same fallback cover as in the song grid: picked by the last hex digit of the
			// media id's MD5.
			TypedArray listOfRandomAlbumImages = getResources().obtainTypedArray(R.array.images_fallback);
			String md5 = Utils.md5("" + song.media_source_media_id);
			// The last hex digit gives 0 to 15 and is clamped to the array's last index: digit "c"
			// (12) with 10 images picks index 9. The same media id always gets the same cover.
			int randomAlbum = Integer.parseInt(md5.substring(md5.length() - 1), 16);
			if (randomAlbum > listOfRandomAlbumImages.length() - 1)
				randomAlbum = listOfRandomAlbumImages.length() - 1;
			imgAlbumArt.setImageResource(listOfRandomAlbumImages.getResourceId(randomAlbum, R.drawable.ic_music_stub));
			// A TypedArray must be recycled once it has been read.
			listOfRandomAlbumImages.recycle();
		}

		if (song.mivoro_media_source_id == API_SoundCloud.MEDIA_SOURCE_SOUNDCLOUD)
			imgSource.setImageResource(R.drawable.soundcloud);
		else if (song.mivoro_media_source_id == ITunes.MEDIA_SOURCE_ITUNES)
			imgSource.setImageResource(R.drawable.itunes);
		else
			imgSource.setVisibility(View.GONE);

		imgPlay.setImageResource(R.drawable.songs_icon_play);
	}

	/**
	 * Opens the song's store or track page. SoundCloud songs from the server carry it in
	 * soundcloud_track_url; those from a search or a deep link keep it in itunes_track_url.
	 */
	private void openSongSource() {
		String url;
		String type;
		if (song.mivoro_media_source_id == API_SoundCloud.MEDIA_SOURCE_SOUNDCLOUD) {
			type = "Soundcloud";
			url = song.soundcloud_track_url != null ? song.soundcloud_track_url : song.itunes_track_url;
		} else {
			type = "iTunes";
			url = song.itunes_track_url;
		}

		// The badge event is sent before opening, so it is counted even when the page cannot be
		// opened.
		callbackMixPanel.OnMixPanel_Badge(type, SCREEN_NAME, song);
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			// A missing url or no app to open it.
			Toast.makeText(getActivity(), R.string.errorNotAvailable, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks PlayMusic to load the song; the host starts it in onFinishedLoading because isPlaying
	 * is now true.
	 */
	private void playSong() {
		// There is no service while it is unbound, and no url when the song has no stream; either
		// case shows an error and leaves isPlaying and the button unchanged.
		PlayMusic service = mainActivity.isServiceBound() ? mainActivity.servicePlayMusic() : null;
		String url = getSongUrl();
		if (service == null || url == null) {
			Toast.makeText(getActivity(), R.string.errorUnableToPlaySong, Toast.LENGTH_SHORT).show();
			return;
		}
		// Set before changeSong, so activatePlay, called by the host once the song is loaded, sees
		// that the user still wants it.
		isPlaying = true;
		imgPlay.setImageResource(R.drawable.icon_pause_circle);
		service.changeSong(url);
	}

	private void pauseSong() {
		// Example: a tap on pause while the service still plays gives isFinished false; a song
		// that ended on its own leaves service.isPlaying() false and gives true.
		PlayMusic service = mainActivity.servicePlayMusic();
		// A song that is no longer playing while this screen still shows pause has run to its end.
		reportPlay(service != null && !service.isPlaying());
		isPlaying = false;
		imgPlay.setImageResource(R.drawable.songs_icon_play);
		mainActivity.stopMusic();
	}

	private void reportPlay(boolean isFinished) {
		// playStartTime is only set by activatePlay, so a pause before the song loaded reports
		// nothing. Duration is in whole seconds: 12,800 ms gives 12.
		if (playStartTime > 0 && callbackMixPanel != null)
			callbackMixPanel.OnMixPanel_Play(SCREEN_NAME, song, (System.currentTimeMillis() - playStartTime) / 1000, isFinished);
		// Reset so a second pause or hide does not report the same listen again.
		playStartTime = 0;
	}

	/**
	 * SoundCloud songs from the server carry their stream in soundcloud_stream_url, those from a
	 * search or a deep link in itunes_preview_url; either needs the client id. Other sources play
	 * itunes_preview_url.
	 */
	private String getSongUrl() {
		if (song.mivoro_media_source_id == API_SoundCloud.MEDIA_SOURCE_SOUNDCLOUD) {
			String url = song.soundcloud_stream_url != null ? song.soundcloud_stream_url : song.itunes_preview_url;
			// Example: a url ending in "/stream" gains "?client_id=" and the id, and one already
			// holding "?a=1" gains "&client_id=" instead; a url that already has client_id= is
			// left as it is.
			if (url != null && !url.contains("client_id="))
				url += (url.contains("?") ? "&" : "?") + "client_id=" + SOUNDCLOUD_CLIENT_ID;
			return url;
		}
		return song.itunes_preview_url;
	}

	/**
	 * Called by the host when PlayMusic has loaded the song. If the user still wants it, the host
	 * starts it right after this.
	 */
	public void activatePlay() {
		if (isPlaying) {
			// The listen time starts here, when loading ends, not at the tap on play.
			playStartTime = System.currentTimeMillis();
			if (imgPlay != null)
				imgPlay.setImageResource(R.drawable.icon_pause_circle);
		}
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	/**
	 * Normal first, then the server's themes in their display order, then Video and Photo. The
	 * three fixed ones have no icon_url; the server's copies of them, if any, are skipped.
	 */
	private ArrayList<Theme> buildThemeList(ArrayList<Theme> serverThemes) {
		ArrayList<Theme> themes = new ArrayList<Theme>();
		themes.add(newLocalTheme(THEME_ID_NORMAL, "Normal"));
		if (serverThemes != null) {
			// Sorts the passed list in place, in Theme's natural order.
			Collections.sort(serverThemes);
			for (Theme theme : serverThemes) {
				// Server themes that lack a name or an id are dropped as well.
				if (theme.name != null && theme.mivoro_theme_id != null && !theme.mivoro_theme_id.equals(THEME_ID_NORMAL)
						&& !theme.mivoro_theme_id.equals(THEME_ID_VIDEO) && !theme.mivoro_theme_id.equals(THEME_ID_PHOTO))
					themes.add(theme);
			}
		}
		themes.add(newLocalTheme(THEME_ID_VIDEO, "Video"));
		themes.add(newLocalTheme(THEME_ID_PHOTO, "Photo"));
		return themes;
	}

	private Theme newLocalTheme(String id, String name) {
		Theme theme = new Theme();
		theme.mivoro_theme_id = id;
		theme.name = name;
		return theme;
	}

	/**
	 * The pager shows the selected theme large and the gallery below lists them all; both follow
	 * selectedPosition.
	 */
	private void setThemeAdapters() {
		// Read once, so every step below uses the same position even if setting an adapter fires a
		// selection callback that changes selectedPosition.
		int position = selectedPosition;
		pagerThemes.setAdapter(new CreateMivoroOptionsPageAdapter(getActivity(), listOfThemes));
		themeAdapter = new ThemeAdapter(getActivity(), R.layout.item_create_mivoro_gallery, listOfThemes);
		themeAdapter.changeSelected(position);
		galleryThemes.setAdapter(themeAdapter);
		galleryThemes.setSelection(position);
		// false jumps straight to the page with no scroll animation.
		pagerThemes.setCurrentItem(position, false);
		showThemePreview();
	}

	private void selectTheme(int position) {
		// The early return also ends the loop in which the pager and the gallery would report each
		// other's moves back into this method.
		if (position == selectedPosition)
			return;
		selectedPosition = position;
		themeAdapter.changeSelected(position);
		// Redraws the gallery so the highlight moves to the new item.
		themeAdapter.notifyDataSetChanged();
		// Only the widget that is not yet at position is moved, so the one that reported the
		// change is left alone.
		if (galleryThemes.getSelectedItemPosition() != position)
			galleryThemes.setSelection(position, true);
		if (pagerThemes.getCurrentItem() != position)
			pagerThemes.setCurrentItem(position, true);
		showThemePreview();
	}

	/**
	 * A made video or photo is shown over the pager while its theme is selected.
	 */
	private void showThemePreview() {
		// selectedPosition must be a valid index into listOfThemes.
		String id = listOfThemes.get(selectedPosition).mivoro_theme_id;

		if (id.equals(THEME_ID_VIDEO) && videoPath != null) {
			videoTheme.setVisibility(View.VISIBLE);
			videoTheme.start();
		} else {
			videoTheme.pause();
			videoTheme.setVisibility(View.GONE);
		}

		// INVISIBLE rather than GONE, so DrawOnMe keeps the size its strokes are drawn at.
		if (id.equals(THEME_ID_PHOTO) && photoFile != null)
			drawPhotoTheme.setVisibility(View.VISIBLE);
		else
			drawPhotoTheme.setVisibility(View.INVISIBLE);
	}

	private int findTheme(String id) {
		for (int i = 0; i < listOfThemes.size(); i++)
			if (listOfThemes.get(i).mivoro_theme_id.equals(id))
				return i;
		// An unknown id maps to 0, the Normal theme.
		return 0;
	}

	private void onNext() {
		// Video and Photo finish only once their media exist, and otherwise Next starts making
		// them; every other theme finishes at once.
		Theme theme = listOfThemes.get(selectedPosition);
		if (theme.mivoro_theme_id.equals(THEME_ID_VIDEO)) {
			if (videoPath != null)
				callback.onFinishedCreatingWithVideo(song, theme, videoPath);
			else
				startVideoTheme();
		} else if (theme.mivoro_theme_id.equals(THEME_ID_PHOTO)) {
			if (photoFile != null)
				callback.onFinishedCreatingWithPhoto(song, theme, photoFile, photoPoints);
			else
				startPhotoTheme();
		} else
			callback.onFinishedCreatingWithTheme(song, theme);
	}

	/**
	 * The host records the video and passes its path back through onShowVideoTheme.
	 */
	private void startVideoTheme() {
		callbackMixPanel.OnMixPanel_VideoThemeStart();
		callback.onVideoThemeStarted();
	}

	/**
	 * The photo comes from the camera or the gallery; its result arrives in onActivityResult
	 * here, through the host's super call.
	 */
	private void startPhotoTheme() {
		callbackMixPanel.OnMixPanel_PhotoThemeStart();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.txtTitleChoosePhoto));
		// Index 0 is the camera and 1 the gallery.
		builder.setItems(R.array.displaypic_options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				Intent intent;
				switch (which) {
					case 0:
						// Without an output file the camera returns its picture in the "data" extra.
						try {
							intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(intent, REQUESTCODE_CAMERA);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getActivity(), R.string.errorStartingCamera, Toast.LENGTH_SHORT).show();
						}
						break;
					case 1:
						intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(Intent.createChooser(intent, getString(R.string.txtTitleChoosePhoto)), REQUESTCODE_GALLERY);
						break;
					default:
						break;
				}
			}
		});
		builder.create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result with an intent is used: the camera's small picture comes in the
		// extras, and the gallery's choice comes as a content Uri.
		if (resultCode == Activity.RESULT_OK && data != null) {
			Bitmap photo = null;
			Uri photoUri = null;
			if (requestCode == REQUESTCODE_CAMERA && data.getExtras() != null)
				photo = data.getExtras().getParcelable("data");
			else if (requestCode == REQUESTCODE_GALLERY)
				photoUri = data.getData();

			// If neither arrived, nothing happens and no error is shown.
			if (photo != null || photoUri != null) {
				mainActivity.setProgressBar(getString(R.string.progressProcessingImage));
				taskProcessPhoto = new TaskProcessPhoto(photo, photoUri);
				if (Utils.hasHoneycomb())
					taskProcessPhoto.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
				else
					taskProcessPhoto.execute((Void[]) null);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called by the host with the path of the recorded video.
	 */
	public void onShowVideoTheme(String source) {
		// From now on, Next on the Video theme finishes with this file.
		videoPath = source;
		videoTheme.setVideoPath(source);
		// selectTheme returns early when Video is already selected, so showThemePreview is called
		// again to start the new clip.
		selectTheme(findTheme(THEME_ID_VIDEO));
		showThemePreview();
	}

	/**
	 * Called by the host with the photo (relative to the Mivoro folder) and the strokes drawn on
	 * it. The strokes are drawn again over the photo.
	 */
	public void onDrawPhotoTheme(String srcFile, ArrayList<Points> points) {
		// From now on, Next on the Photo theme finishes with this file and these strokes.
		photoFile = srcFile;
		photoPoints = points;

		try {
			// Read from external storage; on failure the exception is dropped and the previous
			// image stays, while the strokes are still redrawn.
			FileInputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory() + "/Mivoro/", srcFile));
			drawPhotoTheme.setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		} catch (Exception e) {}
		// Old strokes are cleared first, so a new photo does not keep the marks of the last one.
		drawPhotoTheme.clearPath();
		if (points != null) {
			for (Points stroke : points) {
				// Each stroke is drawn in the colour of its first point, as DrawOnMe's undo does.
				if (stroke.points != null && stroke.points.size() > 0) {
					// The colour is stored as hex digits without the leading #, which parseColor
					// needs.
					drawPhotoTheme.changeColor(Color.parseColor("#" + stroke.points.get(0).colour));
					drawPhotoTheme.drawPaths(stroke.points);
				}
			}
		}
		drawPhotoTheme.invalidate();

		selectTheme(findTheme(THEME_ID_PHOTO));
		showThemePreview();
	}

	class TaskGetThemes extends AsyncTask<Void, Void, Themes> {

		@Override
		protected Themes doInBackground(Void... params) {
			// The saved "domain" preference, or 1 when none is saved, is passed to the themes
			// request.
			return MivoroAPI.getThemes(mSharedPreferences.getInt("domain", 1), null);
		}

		@Override
		protected void onPostExecute(Themes result) {
			super.onPostExecute(result);

			// Without the server's themes the three fixed ones stay.
			if (isAdded() && result != null && result.success && result.themes != null && result.themes.size() > 0) {
				// The selected theme is found again by id in the new list: Video, at index 1 in
				// the fixed list, moves to index 4 when three server themes are added.
				String selectedId = listOfThemes.get(selectedPosition).mivoro_theme_id;
				listOfThemes = buildThemeList(result.themes);
				selectedPosition = findTheme(selectedId);
				// New adapters replace the old ones, because the list object itself is new.
				setThemeAdapters();
			}
		}
	}

	/**
	 * Crops the camera or gallery picture to a centred square, scales it to 512x512 (256x256
	 * before Honeycomb) and saves it in the Mivoro folder. Returns the file name, or null when
	 * the picture could not be read or written.
	 */
	class TaskProcessPhoto extends AsyncTask<Void, Void, String> {

		private Bitmap photo;
		private Uri photoUri;

		/**
		 * Exactly one of photo and photoUri is non-null, as onActivityResult only starts the task
		 * with one of them.
		 */
		TaskProcessPhoto(Bitmap photo, Uri photoUri) {
			this.photo = photo;
			this.photoUri = photoUri;
		}

		@Override
		protected String doInBackground(Void... params) {
			int outputResolution = Utils.hasHoneycomb() ? 512 : 256;
			try {
				// The camera's bitmap is used as it is; only a gallery Uri needs decoding.
				Bitmap source = photo;
				if (source == null)
					source = decodeUri(photoUri, outputResolution);
				if (source == null)
					return null;

				int side = Math.min(source.getWidth(), source.getHeight());
				// Example: an 800x600 picture gives side 600 and a crop starting at (100, 0).
				Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
				// true filters the scaling, which smooths the reduced picture.
				Bitmap scaled = Bitmap.createScaledBitmap(square, outputResolution, outputResolution, true);

				// The folder is made first; mkdirs does nothing when it already exists.
				new File(Environment.getExternalStorageDirectory(), "Mivoro").mkdirs();
				File file = Utils.saveBitmap(scaled, PHOTO_FILE_NAME);
				// The file name is always the same, so a new photo replaces the last one.
				return file.exists() ? PHOTO_FILE_NAME : null;
			} catch (Exception e) {
				return null;
			} catch (OutOfMemoryError e) {
				// OutOfMemoryError is an Error, not an Exception, so it needs its own catch; a
				// picture too large to process also ends as null.
				return null;
			}
		}

		/**
		 * Reads the picture at the largest power-of-two reduction that keeps its short side at
		 * least minSide.
		 */
		private Bitmap decodeUri(Uri uri, int minSide) throws Exception {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size; that stream is then used up, so it is opened
			// again for the real decode.
			options.inJustDecodeBounds = true;
			InputStream in = getActivity().getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			int shortSide = Math.min(options.outWidth, options.outHeight);
			options.inSampleSize = 1;
			// Example: a 3000x2000 picture with minSide 512 gives shortSide 2000; 2000 / 2 = 1000
			// keeps the sample size at 2, 2000 / 4 = 500 stops the loop, so the picture decodes at
			// 1500x1000.
			while (shortSide / (options.inSampleSize * 2) >= minSide)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;

			in = getActivity().getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress bar comes down before the isAdded check, so it also comes down when the
			// fragment is no longer added.
			mainActivity.stopProgressBar();

			if (!isAdded())
				return;
			if (result != null) {
				// The host starts the drawing screen, which returns through onDrawPhotoTheme.
				if (Utils.hasICS())
					callback.onPhotoThemeStarted(result);
				else
					callback.onPhotoThemeStartedPre4(result);
			} else
				Toast.makeText(getActivity(), R.string.errorCreatePhoto, Toast.LENGTH_SHORT).show();
		}
	}
}
