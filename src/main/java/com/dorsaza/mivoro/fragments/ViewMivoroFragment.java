/*
 * Shows a single mivoro as the header of a comment list and wires its buttons to the host activity
 * and to the PlayMusic service. The mivoro arrives as a fragment argument, and onCreate reads the
 * session values from preferences. onCreateView builds the header and the adapter, and
 * onActivityCreated starts the comment load. That load fills listOfAllComments, and
 * refreshCommentList copies it into the list the adapter shows. Playback takes two steps: playSong
 * asks the service to load, and onFinishedLoading starts the song and video only if the user still
 * wants them, while every way off the screen goes through pauseSong.
 */
package com.dorsaza.mivoro.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dorsaza.mivoro.CreateMivoro;
import com.dorsaza.mivoro.HomePage;
import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.adapters.CommentAdapter;
import com.dorsaza.mivoro.customviews.DrawOnMe;
import com.dorsaza.mivoro.services.PlayMusic;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.ActionTextSpan;
import com.google.gson.Gson;
import com.mivoro.api.API_SoundCloud;
import com.mivoro.api.ITunes;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.Attachment;
import com.mivoro.api.models.Comment;
import com.mivoro.api.models.Comments;
import com.mivoro.api.models.Mivoro;
import com.mivoro.api.models.Point;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows one mivoro: the theme icon, or the photo with its drawing, or the video; the song with
 * play and pause through PlayMusic; the message; the sender, or the recipients of one's own
 * mivoro; and the comments, with writing, liking (a heart comment), replying and sharing. The
 * screen runs with the action bar hidden.
 */
public class ViewMivoroFragment extends Fragment implements CommentAdapter.IExpandComments, PlayMusic.OnServiceLoading {

	/**
	 * Preference file holding user_id, user_token, domain, username and pic_url, which are all
	 * read here.
	 */
	private final String PREFS_NAME = "mivoroPrefFile";
	/**
	 * Opened in onCreate and read both on the main thread and in the tasks' background work.
	 */
	private SharedPreferences mSharedPreferences;
	/**
	 * Theme ids of the create flow: 0 is the video theme, 16 the photo theme.
	 */
	private final String THEME_VIDEO = "0";
	private final String THEME_PHOTO = "16";
	/**
	 * Collapsed, the list shows this many comments and then the "show more" row, which
	 * CommentAdapter always draws at position 2.
	 */
	private final int COLLAPSED_COMMENTS = 2;
	/**
	 * A like is just a comment whose body is this character: postComment checks and sends it like
	 * typed text, and TaskPostComment only uses it to leave the edit box alone.
	 */
	private final String LIKE = "\u2764";

	private Mivoro mivoro;
	/**
	 * -1 when no id is stored; it is compared with mivoro.user_id to decide whether the mivoro is
	 * one's own, and it is handed to the adapter.
	 */
	private long user_id;
	private boolean isExploreMode;
	private ActionTextSpan spanFont;

	// comments
	private ArrayList<Comment> listOfAllComments;
	/**
	 * The adapter is built on this same list object, so it is only ever cleared and refilled in
	 * place; listOfAllComments holds every loaded or posted comment, and this one holds what is
	 * shown.
	 */
	private ArrayList<Comment> listOfComments;
	private CommentAdapter adapter;
	/**
	 * Starts false and, once set by OnExpandComments or a successful post, is never reset.
	 */
	private boolean isCommentsExpanded;

	// views
	private ListView listComments;
	private DrawOnMe imgTheme;
	private VideoView videoTheme;
	private ImageView imgPlay;
	private EditText edtComment;

	// music
	private boolean isPlaying;

	// handlers
	private HomePage mainActivity;
	/**
	 * The same host object as mainActivity, seen through the adapter's reply interface; nulled in
	 * onDetach so pauseSong and row clicks skip it afterwards.
	 */
	private CommentAdapter.IReplyMivoroSelected callbackReply;

	// tasks
	private TaskGetComments taskGetComments;
	/**
	 * Only the most recent post task is kept, so onDestroy can cancel only that one.
	 */
	private TaskPostComment taskPostComment;

	/**
	 * The mivoro travels as a Parcelable argument, so a recreated fragment gets it back under the
	 * same "mivoro" key that onCreate reads.
	 */
	public static ViewMivoroFragment newInstance(Mivoro mivoro) {
		ViewMivoroFragment myFragment = new ViewMivoroFragment();

		Bundle args = new Bundle();
		args.putParcelable("mivoro", mivoro);
		myFragment.setArguments(args);

		return myFragment;
	}

	/**
	 * Analytics events of the screens opened from the viewer, raised on the host activity.
	 */
	public interface IMixPanel_ViewMivoro {
		void OnMixPanel_Contact_Added(String source, int numberAdded);

		void OnMixPanel_Contact_Removed(String source);
	}

	@Override
	public void onAttach(android.app.Activity activity) {
		// The host must be HomePage; the cast below also needs it to implement
		// IReplyMivoroSelected, or that line throws ClassCastException.
		if (!(activity instanceof HomePage)) {
			throw new ClassCastException("Activity does implement callbacks");
		}

		mainActivity = (HomePage) activity;
		callbackReply = (CommentAdapter.IReplyMivoroSelected) activity;

		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		callbackReply = null;
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mivoro = getArguments().getParcelable("mivoro");
		user_id = mSharedPreferences.getLong("user_id", -1);
		// As in the feed, no stored token means explore mode.
		isExploreMode = mSharedPreferences.getString("user_token", "").length() == 0;
		// mainActivity is already set here because onAttach runs before onCreate.
		spanFont = new ActionTextSpan(mainActivity, "regular");

		listOfAllComments = new ArrayList<Comment>();
		listOfComments = new ArrayList<Comment>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_view_mivoro, container, false);
		listComments = (ListView) v.findViewById(R.id.listComments);
		edtComment = (EditText) v.findViewById(R.id.edtComment);
		Button btnSendComment = (Button) v.findViewById(R.id.btnSendComment);

		// The mivoro is the list's header, so it scrolls away above the comments.
		View header = inflater.inflate(R.layout.header_view_mivoro, listComments, false);
		imgTheme = (DrawOnMe) header.findViewById(R.id.imgTheme);
		videoTheme = (VideoView) header.findViewById(R.id.videoTheme);
		imgPlay = (ImageView) header.findViewById(R.id.imgPlay);
		ImageView imgAlbum = (ImageView) header.findViewById(R.id.imgAlbum);
		TextView txtSong = (TextView) header.findViewById(R.id.txtSong);
		TextView txtArtist = (TextView) header.findViewById(R.id.txtArtist);
		TextView txtSender = (TextView) header.findViewById(R.id.txtSender);
		TextView txtMessage = (TextView) header.findViewById(R.id.txtMessage);
		Button btnReply = (Button) header.findViewById(R.id.btnReply);
		Button btnLike = (Button) header.findViewById(R.id.btnLike);
		Button btnShare = (Button) header.findViewById(R.id.btnShare);

		if (mivoro.title != null)
			txtSong.setText(Utils.setFont(mainActivity, mivoro.title, "medium"));
		if (mivoro.artist != null)
			txtArtist.setText(Utils.setFont(mainActivity, mivoro.artist, "regular"));
		if (mivoro.message != null && mivoro.message.length() > 0)
			txtMessage.setText(Utils.setFont(mainActivity, mivoro.message, "regular"));
		else
			txtMessage.setVisibility(View.GONE);

		// The cover uses the stub image both while loading and on a failed load, and on its own
		// when there is no URL.
		if (mivoro.photo_url != null && mivoro.photo_url.length() > 0)
			Picasso.with(getActivity()).load(mivoro.photo_url).placeholder(R.drawable.ic_music_stub).error(R.drawable.ic_music_stub).into(imgAlbum);
		else
			imgAlbum.setImageResource(R.drawable.ic_music_stub);

		// Must run after imgTheme and videoTheme are found above.
		showTheme();

		// One's own mivoro names its recipients and opens their list; any other names its sender,
		// who is the one a reply goes to.
		if (mivoro.user_id == user_id) {
			btnReply.setVisibility(View.GONE);
			if (mivoro.recipients != null && mivoro.recipients.size() > 0) {
				// Only the first recipient is named: its username, or else its recipient_name, or
				// an empty name when both are null.
				String name = mivoro.recipients.get(0).username != null ? mivoro.recipients.get(0).username : mivoro.recipients.get(0).recipient_name;
				if (name == null)
					name = "";
				// With three recipients, for example, this formats txtViewMivoroToOthers with the
				// first name and 2.
				String txtTo = mivoro.recipients.size() > 1
						? getString(R.string.txtViewMivoroToOthers, name, mivoro.recipients.size() - 1)
						: getString(R.string.txtViewMivoroTo, name);
				txtSender.setText(Utils.setFontUnderLine(mainActivity, txtTo, "regular"));
				txtSender.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stops the song before the recipients screen opens.
						pauseSong();
						mainActivity.onRecipientsSelected(mivoro.recipients);
					}
				});
			}
		} else if (mivoro.username != null) {
			// A sender without a username leaves the line empty and without a listener.
			txtSender.setText(Utils.setFont(mainActivity, getString(R.string.txtViewMivoroFrom, mivoro.username), "regular"));
		}

		imgPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlaying)
					pauseSong();
				else
					playSong();
			}
		});

		btnReply.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isExploreMode) {
					mainActivity.showLoginPrompt();
					return;
				}
				pauseSong();
				Intent intent = new Intent(getActivity(), CreateMivoro.class);
				intent.putExtra("reply_to_mivoro", mivoro.mivoro_id);
				intent.putExtra("username", mivoro.username);
				// The sender's id is passed as a String.
				intent.putExtra("user_id", String.valueOf(mivoro.user_id));
				intent.putExtra("isTeamMivoro", mivoro.user_id == 1);
				startActivity(intent);
			}
		});

		btnLike.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The heart goes through the same explore, empty and connectivity checks as a
				// typed comment.
				postComment(LIKE);
			}
		});

		btnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.txtShareText, mivoro.title, mivoro.mivoro_url));
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.txtShareTitle)));
			}
		});

		btnSendComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming means input of only spaces counts as empty and gets the fill-in toast.
				postComment(edtComment.getText().toString().trim());
			}
		});

		edtComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Send action is consumed; other actions return false and keep their
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					postComment(edtComment.getText().toString().trim());
					return true;
				}
				return false;
			}
		});

		txtSender.setTypeface(spanFont.getCurrentTypeface());
		edtComment.setTypeface(spanFont.getCurrentTypeface());
		btnSendComment.setTypeface(spanFont.getCurrentTypeface());
		btnReply.setTypeface(spanFont.getCurrentTypeface());
		btnLike.setTypeface(spanFont.getCurrentTypeface());
		btnShare.setTypeface(spanFont.getCurrentTypeface());

		// Added before setAdapter; the false argument makes the header not selectable, so taps on
		// it never reach the item listener below.
		listComments.addHeaderView(header, null, false);
		// The adapter keeps a reference to listOfComments and gets this fragment as its
		// IExpandComments callback.
		adapter = new CommentAdapter(getActivity(), R.layout.item_comment_other, listOfComments, user_id, this, false);
		listComments.setAdapter(adapter);

		// A comment made of a reply mivoro opens that mivoro; CommentAdapter gives such rows no
		// listener of their own.
		listComments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count the header rows: with one header, position 1 is comment 0. Taps
				// outside the comment range are ignored.
				int index = position - listComments.getHeaderViewsCount();
				if (index < 0 || index >= listOfComments.size())
					return;
				Comment comment = listOfComments.get(index);
				if (comment.reply_mivoro != null && callbackReply != null) {
					pauseSong();
					callbackReply.OnReplyMivoroSelected(comment);
				}
			}
		});

		return v;
	}

	/**
	 * The video theme shows its video, the photo theme its photo with the drawing on it, and any
	 * other theme its icon (or the cover when the theme has none).
	 */
	private void showTheme() {
		// The id comes from the theme object when present, or else from the numeric field as a
		// string, so both can be compared with the string constants.
		String themeId = mivoro.theme != null ? mivoro.theme.mivoro_theme_id : String.valueOf(mivoro.mivoro_theme_id);
		Attachment video = getAttachment("video");
		final Attachment photo = getAttachment("photo");

		// A video theme without a usable video attachment falls through to the icon or cover
		// branches.
		if (THEME_VIDEO.equals(themeId) && video != null && video.url != null) {
			imgTheme.setVisibility(View.GONE);
			videoTheme.setVisibility(View.VISIBLE);
			// Only the source is set here; the video starts in startVideo once the song has
			// loaded.
			videoTheme.setVideoURI(Uri.parse(video.url));
		} else if (THEME_PHOTO.equals(themeId) && photo != null && photo.url != null) {
			Picasso.with(getActivity()).load(photo.url).into(imgTheme);
			// The viewer only shows the drawing, so DrawOnMe takes no touches.
			imgTheme.setTouchDisabled(true);
			if (photo.drawing_data != null) {
				// DrawOnMe scales the points to its size, which it has only after layout.
				imgTheme.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom,
							int oldLeft, int oldTop, int oldRight, int oldBottom) {
						// Removed at the first layout so the strokes are drawn once; otherwise
						// every later relayout would draw them again.
						imgTheme.removeOnLayoutChangeListener(this);
						drawStrokes(photo.drawing_data);
					}
				});
			}
		} else if (mivoro.theme != null && mivoro.theme.icon_url != null && mivoro.theme.icon_url.length() > 0) {
			Picasso.with(getActivity()).load(mivoro.theme.icon_url).into(imgTheme);
			imgTheme.setTouchDisabled(true);
		} else if (mivoro.photo_url != null && mivoro.photo_url.length() > 0) {
			Picasso.with(getActivity()).load(mivoro.photo_url).into(imgTheme);
			imgTheme.setTouchDisabled(true);
		} else {
			// Nothing is loaded, so imgTheme keeps whatever its layout gives it.
			imgTheme.setTouchDisabled(true);
		}
	}

	/**
	 * Returns the first attachment of the given type, or null when the list is null or has no
	 * match.
	 */
	private Attachment getAttachment(String type) {
		if (mivoro.attachments != null)
			for (Attachment attachment : mivoro.attachments)
				if (type.equals(attachment.attachment_type))
					return attachment;
		return null;
	}

	/**
	 * drawing_data is what the create call sends: an array of strokes, each an array of points
	 * {x, y, colour} in DrawOnMe's own square. Each stroke is drawn in the colour of its first
	 * point. Data that does not parse leaves the photo without a drawing.
	 */
	private void drawStrokes(String drawing_data) {
		try {
			// Malformed or null JSON either throws or yields no array; both end in the catch
			// below.
			Point[][] strokes = new Gson().fromJson(drawing_data, Point[][].class);
			for (Point[] stroke : strokes) {
				// Empty strokes are skipped because the colour is read from the first point.
				if (stroke.length == 0)
					continue;
				// The colour is stored as hex without the leading '#', which Color.parseColor
				// needs.
				imgTheme.changeColor(Color.parseColor("#" + stroke[0].colour));
				// Copied into a new ArrayList, which is the type drawPaths takes.
				imgTheme.drawPaths(new ArrayList<Point>(Arrays.asList(stroke)));
			}
			// One redraw after all strokes, not one per stroke.
			imgTheme.invalidate();
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Started here, after onCreateView, because onPostExecute calls refreshCommentList, which
		// uses the adapter.
		taskGetComments = new TaskGetComments();
		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool keeps this
		// load from waiting behind other tasks.
		if (Utils.hasHoneycomb())
			taskGetComments.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mivoro.mivoro_id);
		else
			taskGetComments.execute(mivoro.mivoro_id);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Also runs when the activity comes back while a screen on top hides this one; that
		// screen keeps the bar as it set it.
		if (!isHidden())
			mainActivity.getSupportActionBar().hide();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding stops the song; showing again hides the action bar that other screens may have
		// brought back.
		if (hidden)
			pauseSong();
		else
			mainActivity.getSupportActionBar().hide();
	}

	@Override
	public void onPause() {
		// Leaving the screen always stops the song and the video.
		pauseSong();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Only tasks still running are cancelled; the isAdded checks in onPostExecute cover the
		// rest.
		if (taskGetComments != null && taskGetComments.getStatus() == AsyncTask.Status.RUNNING)
			taskGetComments.cancel(true);

		if (taskPostComment != null && taskPostComment.getStatus() == AsyncTask.Status.RUNNING)
			taskPostComment.cancel(true);

		super.onDestroy();
	}

	// Music

	/**
	 * Source 1 streams from SoundCloud with the client id, source 4 plays the iTunes preview, as in
	 * CreateMivoro. Other sources have nothing to play.
	 */
	private String getSongUrl() {
		// SoundCloud streams need the client id as a query parameter. A null result makes playSong
		// show the cannot-play toast.
		if (mivoro.mivoro_media_source_id == API_SoundCloud.MEDIA_SOURCE_SOUNDCLOUD && mivoro.soundcloud_stream_url != null)
			return mivoro.soundcloud_stream_url + "?client_id=" + "YOUR_SOUNDCLOUD_CLIENT_ID";
		else if (mivoro.mivoro_media_source_id == ITunes.MEDIA_SOURCE_ITUNES && mivoro.itunes_preview_url != null)
			return mivoro.itunes_preview_url;
		return null;
	}

	private void playSong() {
		PlayMusic service = mainActivity.servicePlayMusic();
		String url = getSongUrl();
		// Either no bound service or no playable URL for this source.
		if (service == null || url == null) {
			Toast.makeText(getActivity(), R.string.errorUnableToPlaySong, Toast.LENGTH_SHORT).show();
			return;
		}

		// Set before changeSong, because onFinishedLoading may be called from within it and only
		// plays when isPlaying is true.
		isPlaying = true;
		imgPlay.setImageResource(R.drawable.icon_pause_circle);
		// CreateMivoro sets itself as the listener when it binds, so this screen takes it back
		// every time it plays.
		service.setLoadingInterface(this);
		// Playback starts in onFinishedLoading. The service answers at once for the song it
		// already holds, which then goes on from where it was paused.
		service.changeSong(url);
	}

	private void pauseSong() {
		// The host is told to stop the music only when this screen had started it, and only while
		// still attached.
		if (isPlaying && callbackReply != null)
			callbackReply.onStopMusic();
		isPlaying = false;
		// pauseSong can be called from onPause or onHiddenChanged, so it checks that the views
		// exist.
		if (imgPlay != null)
			imgPlay.setImageResource(R.drawable.songs_icon_play);
		if (videoTheme != null && videoTheme.getVisibility() == View.VISIBLE)
			videoTheme.pause();
	}

	private void startVideo() {
		// Only the video theme has a video to start.
		if (videoTheme.getVisibility() == View.VISIBLE)
			videoTheme.start();
	}

	@Override
	public void onFinishedLoading() {
		// The user may have paused, or left, while the song was loading.
		if (isPlaying && isResumed()) {
			// The service is fetched again from the host rather than kept from playSong.
			mainActivity.servicePlayMusic().playMusic();
			startVideo();
		}
	}

	@Override
	public void onFinishedPlaying() {
		// The service can call back after the fragment is gone, and then the views are not
		// touched.
		if (isAdded()) {
			isPlaying = false;
			imgPlay.setImageResource(R.drawable.songs_icon_play);
			if (videoTheme.getVisibility() == View.VISIBLE)
				videoTheme.pause();
		}
	}

	@Override
	public void onSongCrashed() {
		if (isAdded()) {
			isPlaying = false;
			imgPlay.setImageResource(R.drawable.songs_icon_play);
			Toast.makeText(getActivity(), R.string.errorUnableToPlaySong, Toast.LENGTH_SHORT).show();
		}
	}

	// Comments

	/**
	 * Collapsed, with more than three comments, the list holds the first ones and then a
	 * placeholder where CommentAdapter draws the "show more" row.
	 */
	private void refreshCommentList() {
		// With 4 comments, the collapsed list is 2 comments plus the placeholder; with 3, all are
		// shown, since a placeholder would hide just one.
		boolean isCollapsed = !isCommentsExpanded && listOfAllComments.size() > COLLAPSED_COMMENTS + 1;

		listOfComments.clear();
		if (isCollapsed) {
			// addAll copies the sublist's items, so later changes to listOfAllComments do not show
			// through.
			listOfComments.addAll(listOfAllComments.subList(0, COLLAPSED_COMMENTS));
			listOfComments.add(new Comment());
		} else {
			listOfComments.addAll(listOfAllComments);
		}

		// The adapter has to know the mode to draw position 2 as the "show more" row instead of a
		// comment.
		adapter.setCollapsed(isCollapsed);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void OnExpandComments() {
		// One-way: nothing collapses the list again.
		isCommentsExpanded = true;
		refreshCommentList();
	}

	/**
	 * A comment, or a like when the text is the heart. Explore users are asked to sign up first.
	 */
	private void postComment(String text) {
		// Explore mode is checked first, so a signed-out user is prompted even when the text is
		// empty.
		if (isExploreMode) {
			mainActivity.showLoginPrompt();
		} else if (text.length() == 0) {
			Toast.makeText(getActivity(), R.string.errorFillInEditText, Toast.LENGTH_SHORT).show();
		} else if (!Utils.isOnline(getActivity())) {
			Toast.makeText(getActivity(), R.string.errorConnectToInternetGeneral, Toast.LENGTH_SHORT).show();
		} else {
			// Each accepted call starts a new task, so repeated taps post repeatedly.
			taskPostComment = new TaskPostComment();
			if (Utils.hasHoneycomb())
				taskPostComment.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text);
			else
				taskPostComment.execute(text);
		}
	}

	class TaskGetComments extends AsyncTask<Long, Void, Comments> {
		@Override
		protected Comments doInBackground(Long... params) {
			// Uses domain 1 and an empty token when none are stored; params[0] is the mivoro id.
			return MivoroAPI.getMivoroComment(mSharedPreferences.getInt("domain", 1),
					mSharedPreferences.getString("user_token", ""), params[0]);
		}

		@Override
		protected void onPostExecute(Comments result) {
			super.onPostExecute(result);

			// The load may finish after the fragment is removed; a null result leaves the list as
			// it was.
			if (isAdded() && result != null && result.comments != null) {
				// The loaded list replaces, rather than extends, what is held.
				listOfAllComments.clear();
				listOfAllComments.addAll(result.comments);
				refreshCommentList();
			}
		}
	}

	class TaskPostComment extends AsyncTask<String, Void, Comment> {
		private String text;

		@Override
		protected Comment doInBackground(String... params) {
			// Kept for onPostExecute, which fills a missing body from it and compares it with
			// LIKE.
			text = params[0];
			// Any failure of the call becomes null, which onPostExecute reports with the error
			// toast.
			try {
				return MivoroAPI.postCommentToMivoro(mSharedPreferences.getInt("domain", 1),
						mSharedPreferences.getString("user_token", ""), mivoro.mivoro_id, text);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Comment result) {
			super.onPostExecute(result);

			if (!isAdded())
				return;

			// A returned comment counts only when its success flag is set.
			if (result != null && result.success) {
				// The row is drawn from these; fill from the session what the answer left out.
				if (result.comment_body == null)
					result.comment_body = text;
				if (result.username == null)
					result.username = mSharedPreferences.getString("username", "");
				if (result.user_photo == null)
					result.user_photo = mSharedPreferences.getString("pic_url", "");
				// An id of 0 is taken as missing from the answer.
				if (result.user_id == 0)
					result.user_id = user_id;

				listOfAllComments.add(result);
				// The new comment is the last one, so the whole list is shown.
				isCommentsExpanded = true;
				refreshCommentList();
				// After a like, any draft text in the box is kept.
				if (!LIKE.equals(text))
					edtComment.setText("");
			} else {
				// Covers both a null result and one without success.
				Toast.makeText(getActivity(), R.string.errorPostComment, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
