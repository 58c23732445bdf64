/*
 * Tests the theme step of CreateMivoro: the order of the offered themes, a video theme recorded in
 * RecordVideoV2 and sent, and a photo theme drawn on in DrawOnPhoto and sent. The Recorder shadow
 * replaces Robolectric's MediaRecorder, so each stop() leaves a real MP4 built with mp4parser from
 * a Clip track, and the app's merge and upload run on actual files. Recorder.frames goes up by one
 * per clip, so merged sample counts show which clips were joined. Recorder.camera keeps the camera
 * of the last stopped recording for preview and release checks. Helpers from SongJobsTest and
 * SendJobsTest carry the flow from song pick to the final screen. The store is then read for the
 * sent mivoro, its attachments and the uploaded bytes. NATIVE graphics mode draws real pixels,
 * which the photo test reads back.
 */
package com.dorsaza.mivoro;

import static com.dorsaza.mivoro.AppTesting.waitFor;
import static com.dorsaza.mivoro.SendJobsTest.finalScreen;
import static com.dorsaza.mivoro.SendJobsTest.names;
import static com.dorsaza.mivoro.SendJobsTest.option;
import static com.dorsaza.mivoro.SendJobsTest.people;
import static com.dorsaza.mivoro.SendJobsTest.send;
import static com.dorsaza.mivoro.SendJobsTest.tap;
import static com.dorsaza.mivoro.SongJobsTest.createScreen;
import static com.dorsaza.mivoro.SongJobsTest.icon;
import static com.dorsaza.mivoro.SongJobsTest.openCreate;
import static com.dorsaza.mivoro.SongJobsTest.pickSong;
import static com.dorsaza.mivoro.SongJobsTest.results;
import static com.dorsaza.mivoro.SongJobsTest.search;
import static com.dorsaza.mivoro.SongJobsTest.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.dorsaza.mivoro.customviews.DrawOnMe;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivoro.api.models.Theme;
import com.mivoro.stubs.ApiStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

/** C5 (themes), C6 (video theme, sent), C7 (photo theme with a drawing, sent). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ThemeJobsTest.Recorder.class)
public class ThemeJobsTest {
	/**
	 * Store from AppTesting.servers(), read for themes, share videos, sent mivoros and uploaded
	 * files.
	 */
	private ApiStandIn.Store store;

	@Before
	public void setUp() {
		store = AppTesting.servers();
		AppTesting.signIn("ann");
	}

	/** Robolectric's MediaRecorder, which also leaves a real MP4 clip where the app asked for one. */
	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		/**
		 * Frame count of the next clip. It is static and outlives a test, so a test that counts
		 * samples sets it first.
		 */
		static int frames = 3;
		/**
		 * Camera attached to the recorder at its last stop, set before the clip is written.
		 */
		static Camera camera;

		@Implementation
		@Override
		protected void stop() {
			// The base stop runs first, so the shadow's state and its camera are final before the
			// file is written.
			super.stop();
			camera = getCamera();
			// getOutputPath is the file the app configured. The clip lands exactly where the app
			// will look for it.
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				Movie clip = new Movie();
				// Post-increment gives the first clip 3 frames and the next 4 when frames starts
				// at 3.
				clip.addTrack(new Clip(frames++));
				new DefaultMp4Builder().build(clip).writeContainer(out.getChannel());
			} catch (Exception e) {
				// stop() cannot throw checked exceptions, so a failure to write the clip is
				// rethrown unchecked and fails the test at once.
				throw new IllegalStateException(e);
			}
		}
	}

	/** A silent video track of tiny frames at 30 fps. */
	static class Clip extends AbstractTrack {
		private final int frames;
		private final TrackMetaData meta = new TrackMetaData();

		Clip(int frames) {
			super("clip");
			this.frames = frames;
			meta.setTimescale(30);
			meta.setWidth(16);
			meta.setHeight(16);
		}

		public SampleDescriptionBox getSampleDescriptionBox() {
			// A single 16 by 16 visual sample entry is enough for MovieCreator to read the file
			// back as a video track.
			VisualSampleEntry avc1 = new VisualSampleEntry(VisualSampleEntry.TYPE3);
			avc1.setWidth(16);
			avc1.setHeight(16);
			// Index 1 points at the first data reference entry, meaning the samples are in this
			// same file.
			avc1.setDataReferenceIndex(1);
			SampleDescriptionBox stsd = new SampleDescriptionBox();
			stsd.addBox(avc1);
			return stsd;
		}

		public long[] getSampleDurations() {
			long[] durations = new long[frames];
			// Each sample lasts one unit of the timescale, 1/30 s.
			Arrays.fill(durations, 1);
			return durations;
		}

		public TrackMetaData getTrackMetaData() {
			return meta;
		}

		public String getHandler() {
			return "vide";
		}

		public List<Sample> getSamples() {
			List<Sample> samples = new ArrayList<Sample>();
			for (int i = 0; i < frames; i++)
				samples.add(new SampleImpl(ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, (byte) i })));
			return samples;
		}

		/**
		 * Nothing to release: samples are built in memory on each call.
		 */
		public void close() {
		}
	}

	/** The themes offered, once the server's have arrived. */
	static List<String> themes(View screen) throws Exception {
		final Gallery gallery = (Gallery) screen.findViewById(R.id.galleryCreateThemes);
		// Seven is the full list, the server's themes included; an earlier count means the
		// server's have not arrived yet.
		waitFor(() -> gallery.getAdapter().getCount() == 7);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 7; i++)
			names.add(((Theme) gallery.getItemAtPosition(i)).name);
		return names;
	}

	/** Swipes the theme pager to the named theme. */
	static void chooseTheme(View screen, String name) throws Exception {
		((ViewPager) screen.findViewById(R.id.pagerCreateThemes)).setCurrentItem(themes(screen).indexOf(name));
	}

	static int titleColour(Gallery gallery, int position) {
		// The title's current colour shows whether that gallery cell is drawn as selected.
		return ((TextView) gallery.getAdapter().getView(position, null, gallery).findViewById(R.id.txtTitle)).getCurrentTextColor();
	}

	@Test
	public void c5ThemesAreNormalTheServersVideoAndPhoto() throws Exception {
		// The server lists Party (display order 7) before Thank You (6); the screen follows the display order.
		synchronized (ApiStandIn.class) {
			// Theme 5 is moved to display order 7, so the expected list puts Party after Thank You
			// despite the server's order.
			store.themes.get(5).put("display_order", "7");
		}
		CreateMivoro create = openCreate();
		View screen = pickSong(create, "Love Songs", "Slow Love Song");
		assertEquals(Arrays.asList("Normal", "Birthday", "Love", "Thank You", "Party", "Video", "Photo"), themes(screen));
		Gallery gallery = (Gallery) screen.findViewById(R.id.galleryCreateThemes);
		int selected = create.getResources().getColor(R.color.themeSelected);
		assertEquals(selected, titleColour(gallery, 0));
		assertEquals(R.drawable.icon_video, icon(gallery.getAdapter().getView(5, null, gallery), R.id.imgIconSmall));

		chooseTheme(screen, "Love");
		assertEquals(selected, titleColour(gallery, 2));
		// A cell that is no longer selected goes back to opaque white.
		assertEquals(0xFFFFFFFF, titleColour(gallery, 0));

		screen.findViewById(R.id.txtCreateNext).performClick();
		people(create);
		assertTrue(create.getSupportActionBar().isShowing());
		// The server starts the share video of the animated theme.
		waitFor(() -> store.shareVideos.size() == 1);
		assertEquals("3", store.shareVideos.get(0).get("mivoro_theme_id"));
		assertEquals("1007", store.shareVideos.get(0).get("media_source_media_id"));
	}

	/** Android creating the preview's surface. */
	static void surfaceReady(FrameLayout frame) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) frame.getChildAt(0)).getFakeSurfaceHolder();
		// The callback list is copied first, so a callback that adds or removes callbacks does not
		// disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
	}

	static void record(RecordVideoV2 video, long ms) throws Exception {
		// Clip files are named by the second they start in.
		long second = System.currentTimeMillis() / 1000;
		// Waiting for the next whole second keeps two clips recorded in a row from getting the
		// same name and overwriting each other.
		while (System.currentTimeMillis() / 1000 == second)
			Thread.sleep(20);
		video.findViewById(R.id.imgRecord).performClick();
		// The pause icon shows that recording has started.
		assertEquals(R.drawable.icon_pause, icon(video.findViewById(android.R.id.content), R.id.imgPlayButton));
		// idleFor advances the main looper's clock by ms, so timed tasks posted by the recorder,
		// such as the length limit, run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void c6VideoThemeRecordsClipsMergesThemAndSendsTheVideo() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		// Clearing first leaves exactly the two cameras added below.
		ShadowCamera.clearCameraInfo();
		for (int facing = 0; facing < 2; facing++) {
			// Camera 0 faces back, mounted at 90 degrees; camera 1 faces front, at 270.
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			// facing 0 gives 90 and facing 1 gives 90 + 180 = 270.
			info.orientation = 90 + 180 * facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		// The back camera has a torch; the front one has Robolectric's flash modes, without one.
		Camera camera = Camera.open(0);
		// The app's later flash changes are read from this same Parameters object, so it is kept
		// after release.
		Camera.Parameters backParameters = camera.getParameters();
		shadowOf(backParameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		camera.release();
		// Reset because the static counter may have been raised by an earlier test; the merge
		// check below needs 3 then 4.
		Recorder.frames = 3;
		// A longer merge that an earlier video mivoro left.
		File earlier = new File(Environment.getExternalStorageDirectory(), "Mivoro/Videos/output.mp4");
		earlier.getParentFile().mkdirs();
		// A 64 KB file of zeros at the output path. The test later needs it replaced by a smaller
		// merge.
		Files.write(earlier.toPath(), new byte[64 * 1024]);

		final CreateMivoro create = openCreate();
		View screen = pickSong(create, "Love Songs", "Slow Love Song");
		chooseTheme(screen, "Video");
		screen.findViewById(R.id.txtCreateNext).performClick();
		Intent recordIntent = shadowOf(create).getNextStartedActivity();
		final RecordVideoV2 video = AppTesting.start(recordIntent);
		final FrameLayout frame = (FrameLayout) video.findViewById(R.id.camera_preview);
		// The preview frame gets its SurfaceView child once the camera is set up.
		waitFor(() -> frame.getChildCount() == 1);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// Without surfaceCreated the preview would never start.
		surfaceReady(frame);

		video.findViewById(R.id.imgFlash).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, backParameters.getFlashMode());
		// Switching turns the torch off and opens the front camera.
		video.findViewById(R.id.imgSwitchCamera).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, backParameters.getFlashMode());
		waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1 && frame.getChildCount() == 1);
		surfaceReady(frame);
		video.findViewById(R.id.imgFlash).performClick();
		// The front camera's flash modes have no torch, so the flash button only toasts.
		assertEquals(video.getString(R.string.errorFlashNotSupported), AppTesting.lastToast());

		record(video, 2000);
		// The second click stops the first clip after 2 s.
		video.findViewById(R.id.imgRecord).performClick();
		// The front camera's preview runs upright on the portrait screen while it records.
		assertTrue(shadowOf(Recorder.camera).isPreviewing());
		// For a front camera mounted at 270 on an unrotated screen: (360 - 270) % 360 = 90.
		assertEquals(90, shadowOf(Recorder.camera).getDisplayOrientation());
		video.findViewById(R.id.btnNext).performClick();
		// 2 s is under the minimum length, so Next only toasts. The 3.5 s total after the next
		// clip passes.
		assertEquals(video.getString(R.string.errorMinVideoLength), AppTesting.lastToast());
		// Next stops the running clip, then merges both.
		record(video, 1500);
		video.findViewById(R.id.btnNext).performClick();
		waitFor(() -> video.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
		String output = shadowOf(video).getResultIntent().getStringExtra("srcFile");
		// The merge overwrites the earlier output.mp4 rather than using a new name; the next check
		// shows it is now under 64 KB.
		assertEquals(earlier.getPath(), output);
		assertTrue(earlier.length() < 64 * 1024);
		Track track = MovieCreator.build(output).getTracks().get(0);
		assertEquals("vide", track.getHandler());
		// 3 + 4 samples: the first clip had 3 frames and the second, written by the next stop(),
		// had 4.
		assertEquals(3 + 4, track.getSamples().size());
		byte[] merged = Files.readAllBytes(new File(output).toPath());

		// RecordVideoV2's result is handed to CreateMivoro, as Android would on finish.
		shadowOf(create).receiveResult(recordIntent, Activity.RESULT_OK, shadowOf(video).getResultIntent());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.videoCreateTheme).getVisibility());
		screen.findViewById(R.id.txtCreateNext).performClick();
		people(create);
		// Find friends and back: the list reloads from the server.
		option(create, R.id.layoutFind).performClick();
		Intent findFriends = shadowOf(create).getNextStartedActivity();
		// Dave becomes ann's contact while she is away, so only a reload from the server can show
		// him.
		store.user("ann").contacts.add(store.user("dave").id);
		shadowOf(create).receiveResult(findFriends, Activity.RESULT_CANCELED, null);
		waitFor(() -> names(people(create)).contains("dave"));
		tap(create, "bob");

		send(finalScreen(create), "");
		waitFor(() -> create.isFinishing());
		ApiStandIn.MivoroRec sent = store.lastMivoro();
		assertEquals("0", sent.f.get("mivoro_theme_id"));
		assertEquals("Ella Marsh", sent.f.get("artist"));
		assertEquals(store.user("bob").id, (long) sent.recipients.get(0).userId);
		assertEquals("video", sent.attachments.get(0).type);
		// The store keys files by the path after "files/", and the upload must equal the merged
		// clip byte for byte.
		assertArrayEquals(merged, store.files.get(sent.attachments.get(0).file.substring("files/".length())));
		// The clips are deleted once sent.
		assertFalse(new File(output).exists());
	}

	@Test
	public void c6TheCameraIsFreedWhileAwayAndRecordingStopsAtSevenSeconds() throws Exception {
		ShadowCamera.clearCameraInfo();
		// Only one camera is described, with default info.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		final CreateMivoro create = openCreate();
		View screen = pickSong(create, "Love Songs", "Slow Love Song");
		chooseTheme(screen, "Video");
		screen.findViewById(R.id.txtCreateNext).performClick();
		// A controller is kept so the test can pause and restart the recorder.
		ActivityController<RecordVideoV2> controller = Robolectric.buildActivity(RecordVideoV2.class, shadowOf(create).getNextStartedActivity()).setup();
		RecordVideoV2 video = controller.get();
		final FrameLayout frame = (FrameLayout) video.findViewById(R.id.camera_preview);
		waitFor(() -> frame.getChildCount() == 1);
		surfaceReady(frame);
		record(video, 2000);
		video.findViewById(R.id.imgRecord).performClick();

		// Another app may use the camera while this one is away; back, it has one again.
		controller.pause().stop();
		// Stopping the activity releases the camera.
		assertTrue(shadowOf(Recorder.camera).isReleased());
		controller.restart().resume();
		waitFor(() -> frame.getChildCount() == 1);
		surfaceReady(frame);

		// The first clip took 2 s, and this one runs 6 s, past the seven-second limit. Recording
		// stops by itself, toasts and shows the play icon.
		record(video, 6000);
		assertEquals(video.getString(R.string.errorReachedRecordLimit), AppTesting.lastToast());
		assertEquals(R.drawable.icon_play, icon(video.findViewById(android.R.id.content), R.id.imgPlayButton));
		// The camera stays held after the automatic stop; only leaving the screen releases it.
		assertFalse(shadowOf(Recorder.camera).isReleased());
	}

	/** A finger stroke across the view at height y, from x0 to x1. */
	static void stroke(View view, float y, float x0, float x1) {
		long t = SystemClock.uptimeMillis();
		// Down at x0, then ten moves at equal steps 10 ms apart, then up at x1 at 120 ms. For x0 =
		// 84 and x1 = 196 the moves go 95.2, 106.4 and so on.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y, 0));
	}

	@Test
	public void c7PhotoThemeDrawsOnAPhotoFromTheGalleryAndSendsItWithTheDrawing() throws Exception {
		final CreateMivoro create = openCreate();
		// A SoundCloud song from a search: the upload needs the artist the search gives.
		search(create, "SongSuggestionTag", "love");
		// The results are waited for. Row 1 is "Love in Blue", the SoundCloud hit, as results
		// shows for "love".
		results(create);
		((ListView) view(create, "SearchTag", R.id.listSongSearch)).performItemClick(null, 1, 0);
		View screen = createScreen(create);
		chooseTheme(screen, "Photo");
		screen.findViewById(R.id.txtCreateNext).performClick();
		// A photo from the gallery (the dialog's second choice).
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent choose = shadowOf(create).getNextStartedActivity();
		// The gallery request comes wrapped in a chooser, with the real GET_CONTENT intent in
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) choose.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// A 1200 by 900 solid blue PNG, wider than tall, so the square drawing area has to fit or
		// crop it.
		Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(create).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// DrawOnPhoto is started only after the picked image is processed, so the intent is polled
		// for.
		waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
		Intent drawIntent = shadowOf(create).getNextStartedActivity();
		final DrawOnPhoto draw = AppTesting.start(drawIntent);

		DrawOnMe canvas = (DrawOnMe) draw.findViewById(R.id.drawOnPhoto);
		View undo = draw.findViewById(R.id.btnDrawUndo);
		assertFalse(undo.isEnabled());
		int side = canvas.getWidth();
		stroke(canvas, side / 2f, side * 0.3f, side * 0.7f);
		// Undo becomes usable once a stroke exists.
		assertTrue(undo.isEnabled());
		// A second stroke in orange, taken back.
		((ViewGroup) draw.findViewById(R.id.layoutDrawColors)).getChildAt(1).performClick();
		stroke(canvas, side * 0.6f, side * 0.3f, side * 0.7f);
		undo.performClick();
		// One stroke is still left after the undo, so Undo stays enabled.
		assertTrue(undo.isEnabled());
		draw.findViewById(R.id.btnDrawDone).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
		Intent drawn = shadowOf(draw).getResultIntent();
		assertEquals("mivoroPhotoTheme.png", drawn.getStringExtra("srcFile"));

		shadowOf(create).receiveResult(drawIntent, Activity.RESULT_OK, drawn);
		// The create screen shows the photo with the red stroke across its middle.
		DrawOnMe shown = (DrawOnMe) screen.findViewById(R.id.drawCreatePhotoTheme);
		assertEquals(View.VISIBLE, shown.getVisibility());
		Bitmap shot = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
		shown.draw(new Canvas(shot));
		// The first stroke ran across the middle of the square, so (w/2, w/2) is on it and red,
		// and (w/2, w/4) is bare blue photo.
		assertEquals(Color.RED, shot.getPixel(shown.getWidth() / 2, shown.getWidth() / 2));
		assertEquals(Color.BLUE, shot.getPixel(shown.getWidth() / 2, shown.getWidth() / 4));

		screen.findViewById(R.id.txtCreateNext).performClick();
		people(create);
		tap(create, "bob");
		send(finalScreen(create), "Look! 🎨");
		waitFor(() -> create.isFinishing());
		ApiStandIn.MivoroRec sent = store.lastMivoro();
		assertEquals("16", sent.f.get("mivoro_theme_id"));
		assertEquals("ellamarsh", sent.f.get("artist"));
		assertEquals("Look! 🎨", sent.f.get("message"));
		assertEquals("photo", sent.attachments.get(0).type);
		byte[] file = store.files.get(sent.attachments.get(0).file.substring("files/".length()));
		// Bytes 1 to 3 of every PNG file are the letters PNG.
		assertEquals("PNG", new String(file, 1, 3, "US-ASCII"));
		// One stroke of red points, in DrawOnMe's 280-unit square.
		JsonArray strokes = JsonParser.parseString(sent.attachments.get(0).drawingData).getAsJsonArray();
		assertEquals(1, strokes.size());
		JsonObject first = strokes.get(0).getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("FF0000", first.get("colour").getAsString());
		// Mapped to the 280-unit square, the stroke starts at 0.3 × 280 = 84 across and 0.5 × 280
		// = 140 down, within one unit either way.
		assertEquals(84, first.get("x").getAsFloat(), 1);
		assertEquals(140, first.get("y").getAsFloat(), 1);
		// The drawn photo's file under external storage is gone once sent.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Mivoro/mivoroPhotoTheme.png").exists());
	}
}
