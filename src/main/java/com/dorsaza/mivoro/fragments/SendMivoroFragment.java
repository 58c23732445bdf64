/*
 * Shows a send screen for a song, a theme and a list of recipients, then sends the result through
 * MivoroAPI and hands off to sharing and SMS. The host must be a CreateMivoro that implements both
 * nested callback interfaces: onAttach stores the callbacks, onCreate caches preferences and
 * display data, onCreateView binds the views, and onActivityCreated fills them from the
 * constructor fields. Tapping send checks length and connectivity, then starts TaskSendMivoro. Its
 * background step splits recipients and picks the API call from the theme id. Its result step
 * deletes local media, opens share or SMS intents and finishes the activity. onDestroy recycles
 * the downloaded bitmaps and cancels a running task.
 */
package com.dorsaza.mivoro.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsaza.mivoro.Consts;
import com.dorsaza.mivoro.CreateMivoro;
import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.objects.Person;
import com.dorsaza.mivoro.utils.CircleTransformation;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.ActionTextSpan;
import com.mivoro.api.API_SoundCloud;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.Points;
import com.mivoro.api.models.Recipients;
import com.mivoro.api.models.MivoroStatus;
import com.mivoro.api.models.Song;
import com.mivoro.api.models.Theme;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendMivoroFragment extends Fragment{

	/**
	 * Touch points passed unchanged to the photo upload call; set only by the six-argument
	 * constructor.
	 */
	private ArrayList<Points> points;

	private ImageView imgShare;
	/**
	 * Share checkbox state, toggled by layoutShare and read after a successful send to decide
	 * whether to open a share flow.
	 */
	private boolean isShared;
	private TextView txtTitle,txtArtist,txtPeople,txtSend;

	/**
	 * Recipients to send to; a Person whose user_id is "-1" is treated as an SMS contact, any
	 * other as an app user.
	 */
	private ArrayList<Person> users;
	private ISendMivoroVIAService callbackSendMivoro;
	private Song song;
	private IMixPanel_SendMivoro callbackMixPanel;
	/**
	 * Id of the mivoro being replied to; a value above zero marks this send as a reply in the
	 * analytics calls.
	 */
	private long replyMivoroId;
	private Theme theme; 
	private EditText edtMessage;
	private ImageView imgAlbumSmall,imgAlbumBig,imgThemeLocal,
	imgTheme;

	/**
	 * Media file for photo or video themes: a path relative to the external-storage Mivoro folder
	 * for theme "16", and a full path for theme "0".
	 */
	private String path;
	private DisplayMetrics metrics;
	private CreateMivoro mainActivity;
	private float screenDensity;
	private TaskSendMivoro taskSendMivoro;
	private ProgressDialog progressDialog;
	/**
	 * Image-service template; its single %s receives the URL-encoded photo URL to produce the
	 * small vinyl-style album art.
	 */
	private String VINYL_URL = "http://media.example/vinylimage?url=%s&density=hdpi";
	/**
	 * Set by the Picasso error callbacks; onDestroy skips recycling a view whose load failed,
	 * because that view then holds a resource drawable.
	 */
	private boolean isAlbumBigLoadingFailed;
	private boolean isThemeLoadingFailed;
	private boolean isAlbumSmallLoadingFailed;
	private ActionTextSpan spanFont;
	private RelativeLayout layoutShare;
	private SharedPreferences mSharedPreferences;
	NotificationCompat.Builder mBuilder;
	/**
	 * Preferences file that supplies the "domain" and "user_token" values sent with every API
	 * call.
	 */
	private final String PREFS_NAME = "mivoroPrefFile";

	/**
	 * Fallback album-art template; %s receives a two-digit number derived from the media id when
	 * the song has no photo URL.
	 */
	private String FALLBACK_URL = "http://media.example/assets/images/fallbacks/Fallback-%s@2x.png";

	public SendMivoroFragment() {
	}
	/**
	 * All state is passed in through these constructors and held only in fields; the longer
	 * constructors chain to this one for song and users.
	 */
	public SendMivoroFragment(Song song, ArrayList<Person> user){	
		this.song = song;
		users = user;
	}
	public SendMivoroFragment(Song song, ArrayList<Person> user, Theme theme, long replyMivoroId){
		this(song, user);
		this.theme = theme;
		this.replyMivoroId = replyMivoroId;
	}
	public SendMivoroFragment(Song song, ArrayList<Person> user, Theme theme, String path, long replyMivoroId){
		this(song, user, theme, replyMivoroId);
		this.path = path;
	}
	/**
	 * Same as the five-argument form but also stores touch points, which only the photo upload
	 * uses.
	 */
	public SendMivoroFragment(Song song, ArrayList<Person> user, Theme theme, String path, ArrayList<Points> points, long replyMivoroId){
		this(song, user, theme, replyMivoroId);
		this.path = path;
		this.points = points;
	}

	/**
	 * Implemented by the host activity to share or send a mivoro on behalf of this fragment.
	 */
	public interface ISendMivoroVIAService{
		/**
		 * Called with ready-made share text when a video-theme mivoro is shared, instead of
		 * opening the system chooser.
		 */
		public void onSendMivoroViaService(String messageOfTheMivoro);
		public void onSendMivoroViaService(ArrayList<Person> user, Song song, Theme theme, String message, String ridURL, String mivoroId, int recipientNo, 
				long replyMivoroId, boolean isShared);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Preferences are read later on the background thread for domain and token, so they must
		// be loaded before any send.
		mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		progressDialog = new ProgressDialog(getActivity());
		isShared = false;
		spanFont = new ActionTextSpan(getActivity(), "regular");
		// Throws ClassCastException unless the host activity is a CreateMivoro; mainActivity is
		// then used for fonts, toasts, intents and finishing.
		mainActivity = (CreateMivoro) getActivity();
		metrics = new DisplayMetrics();
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		isAlbumBigLoadingFailed = false;
		isThemeLoadingFailed = false;
		isAlbumSmallLoadingFailed = false;
		// Density decides which album-art size is requested: below 2.0 uses the smaller variant.
		screenDensity = getResources().getDisplayMetrics().density;
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_send_mivoro, container, false);

		imgAlbumBig = (ImageView) v.findViewById(R.id.imgAlbumFill);
		imgAlbumSmall = (ImageView) v.findViewById(R.id.imgAlbumArt);
		txtTitle = (TextView) v.findViewById(R.id.txtTitle);
		txtArtist = (TextView) v.findViewById(R.id.txtArtist);
		txtPeople = (TextView) v.findViewById(R.id.txtTo);
		edtMessage = (EditText) v.findViewById(R.id.edtMessage);
		imgTheme = (ImageView) v.findViewById(R.id.imgTheme);
		imgThemeLocal = (ImageView) v.findViewById(R.id.imgThemeLocal);
		txtSend = (TextView) v.findViewById(R.id.txtSend);
		layoutShare = (RelativeLayout) v.findViewById(R.id.layoutShare);
		imgShare = (ImageView) v.findViewById(R.id.imgShare);

		TextView txtShare = (TextView) v.findViewById(R.id.txtShare);

		edtMessage.setTypeface(spanFont.getCurrentTypeface());
		txtShare.setText(Utils.setFont(mainActivity, R.string.txtShare, "regular"));
		txtSend.setText(Utils.setFont(mainActivity, getString(R.string.txtSend), "bold"));

		// Each tap flips isShared and swaps the checkbox image to match, so the image always shows
		// the current state.
		layoutShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isShared = !isShared;

				int resId;
				if(isShared)
					resId = R.drawable.checkox_share_active;
				else
					resId = R.drawable.checkox_share_inactive;
				
				imgShare.setImageResource(resId);
			}
		});

		txtSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
				// Messages are capped at 140 characters; a longer one shows a toast and nothing is
				// sent.
				if(edtMessage.getText().toString().length() <= 140 ){
					if (Utils.isOnline(getActivity())) {

						int txtSending; 
						// Theme id "0" is the video theme, so it gets its own progress text.
						if (theme.mivoro_theme_id.equals(String.valueOf(0))) 
							txtSending = R.string.progressSendingMivoroVideo;
						else 
							txtSending = R.string.progressSendingMivoro;

						setProgressBar(getString(txtSending));
						taskSendMivoro = new TaskSendMivoro();

						// On Honeycomb and later the task goes on the thread pool so it runs in
						// parallel rather than queuing behind other AsyncTasks; the empty File
						// array is never read by doInBackground.
						if(Utils.hasHoneycomb()){
							taskSendMivoro.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] {});
						}else{
							taskSendMivoro.execute(new File[] {});
						}
					}else {
						Toast.makeText(getActivity(), R.string.errorConnectToInternetGeneral, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(mainActivity, R.string.errorMessageTooLong, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// With no recipients the "to" line shows a no-one text; otherwise onActivityCreated writes
		// the first username plus a count.
		if(users == null || users.size() == 0){
			txtPeople.setText(Utils.setFont(mainActivity, getString(R.string.txtSendToNoOne), "medium"));
		}

		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Replaces the dialog built in onCreate, so setProgressBar and stopProgressBar work on
		// this newer instance.
		progressDialog = new ProgressDialog(getActivity());
		String photo_url;
		if(song != null){
			if(song.artist != null && song.artist.length() > 0){
				txtArtist.setText(Utils.setFont(mainActivity, song.artist, "regular"));
			}
			else if(song.artist == null || song.artist.length() == 0 ){
				txtArtist.setVisibility(View.GONE);
			}

			// A SoundCloud song shows a two-line title and hides the artist.
			if(song.mivoro_media_source_id == API_SoundCloud.MEDIA_SOURCE_SOUNDCLOUD){
				txtTitle.setMaxLines(2);
				txtArtist.setVisibility(View.GONE);
			}
			else
				txtTitle.setMaxLines(1);

			txtTitle.setText(Utils.setFont(mainActivity, song.title, "medium"));

			if (song.photo_url != null){
				// Low-density or pre-Honeycomb devices get the smaller art: "t500x500" becomes
				// "large" and "600x600" becomes "150x150"; other devices get "large" raised to
				// "t500x500".
				if (screenDensity < 2.0 || !Utils.hasHoneycomb()) {
					photo_url = song.photo_url.replace("t500x500", "large");
					photo_url = photo_url.replace("600x600", "150x150");
				} else {
					photo_url = song.photo_url.replace("large", "t500x500");
				}
			}else{
				// Pick a fallback image from the last hex digit of the media id's MD5
				String md5 = Utils.md5(""+song.media_source_media_id);
				// The last hex digit parses to 0–15; it is then padded to two digits, so a digest
				// ending in "7" gives "07" and one ending in "a" gives "10".
				int charCode = Integer.parseInt(md5.substring(md5.length()-1),16);
				if(charCode > 16)
					charCode = 15;
				String letter= Integer.toString(charCode);
				if(letter.length()<2)letter="0"+letter;
				photo_url=String.format(FALLBACK_URL,letter);
			}

			// The chosen photo URL is encoded into both image-service templates. Each load
			// falls back to a local drawable if it fails, and then sets its failure flag. The
			// bitmaps are kept out of Picasso's memory cache, so onDestroy may recycle them.
			Picasso.with(getActivity()).load(String.format(Consts.BLUR_IMAGE_URL, Uri.encode(photo_url))).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).error(R.drawable.empty_album_gradiant).into(imgAlbumBig, new Callback.EmptyCallback() {
				@Override
				public void onError() {
					isAlbumBigLoadingFailed = true;
				}
			});
			Picasso.with(getActivity()).load(String.format(VINYL_URL, Uri.encode(photo_url))).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).error(R.drawable.vinyl_cover_empty_cutout).into(imgAlbumSmall, new Callback.EmptyCallback() {
				@Override
				public void onError() {
					isAlbumSmallLoadingFailed = true;
				}
			});
		}
		if(theme != null){
			if (theme.icon_url != null) {
				imgTheme.setVisibility(View.VISIBLE);
				// The theme icon is cropped to a circle; without an error drawable, a failed load
				// only sets isThemeLoadingFailed.
				Picasso.with(getActivity()).load(theme.icon_url).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).transform(new CircleTransformation()).into(imgTheme, new Callback.EmptyCallback() {
					@Override
					public void onError() {
						isThemeLoadingFailed = true;
					}
				});
			} else {

				// With no icon URL, a local icon is chosen by theme id: "0" shows the video icon,
				// "16" shows the photo icon, "1" only makes imgTheme visible, and any other id
				// shows nothing.
				if (theme.mivoro_theme_id.equals(String.valueOf(0))) {
					imgThemeLocal.setVisibility(View.VISIBLE);
					imgThemeLocal.setImageResource(R.drawable.icon_video);
				}
				else if(theme.mivoro_theme_id.equals(String.valueOf(16))) {
					imgThemeLocal.setVisibility(View.VISIBLE);
					imgThemeLocal.setImageResource(R.drawable.icon_photo);
				}
				else if(theme.mivoro_theme_id.equals(String.valueOf(1))) {
					imgTheme.setVisibility(View.VISIBLE);
				}

			}
		}
		if(users != null && users.size()>0){

			// The first username plus a count of the rest: three users give "name +2 users", two
			// give "name +1 user", one gives just the name.
			String txtToString = users.get(0).username;
			if (users.size() == 2) {
				txtToString += " +" + (users.size()-1) + " user";
			} else if (users.size() > 2) {
				txtToString += " +" + (users.size()-1) + " users";
			}
			txtPeople.setText(Utils.setFont(mainActivity, txtToString, "action_regular_text"));
		}
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Sends the mivoro off the UI thread and returns the server status, or null when a video or
	 * photo theme has no file.
	 */
	class TaskSendMivoro extends AsyncTask<File, Void, MivoroStatus>		
	{
		/**
		 * SMS contacts with their numbers as entered, later joined into the smsto URI.
		 */
		private ArrayList<Recipients> smsContacts;
		private boolean isForSMS = false;
		private int numOfRecipients;
		@Override
		protected MivoroStatus doInBackground(File... params) {

			// matches() requires the whole number to be digits, so "+15551234" or "555 1234" fail
			// the check below.
			Pattern p = Pattern.compile("[0-9]+");
			ArrayList<Recipients> recipients = new ArrayList<Recipients>();
			smsContacts = new ArrayList<Recipients>();
			for (Person person : users) {
				Recipients recipient = new Recipients();
				Recipients apiCopy = new Recipients();
				// App users are sent with their parsed numeric user id; Long.parseLong throws if
				// user_id is not a number.
				if(!person.user_id.equals("-1")){
					recipient.mobile_phone_number = person.phone_number;
					recipient.recipient_name = person.username;
					recipient.user_id = Long.parseLong(person.user_id);
					recipients.add(recipient);
				}
				else{
					// An SMS contact gets two separate objects: the one in smsContacts keeps the
					// typed number for the SMS intent, and the API copy may have its number
					// rewritten below.
					isForSMS = true;
					recipient.recipient_name = person.username;
					recipient.mobile_phone_number = person.phone_number;
					apiCopy.recipient_name = person.username;
					apiCopy.mobile_phone_number = person.phone_number;

					smsContacts.add(recipient);
					recipients.add(apiCopy);

					Matcher m = p.matcher(person.phone_number);
					if(!m.matches()){
						// Only the API copy just added is changed to a fixed constant number; the
						// SMS copy keeps the original.
						recipients.get(recipients.size()-1).mobile_phone_number = "+11111111111";
					}
				}
			}

			// Counts app users and SMS contacts together; it is reported to analytics after a
			// successful send.
			numOfRecipients = recipients.size();

			if (song != null && song.photo_url != null) {
				// The song's photo URL is raised from "100x100" to "600x600" before upload; this
				// changes the shared Song object, which onDestroy later reads.
				song.photo_url = song.photo_url.replace("100x100", "600x600");
			}
			
			File file = null;

			// Photo paths are relative to the external-storage Mivoro folder, while video paths are
			// used as given. For any other theme, file stays null.
			if(path != null && theme.mivoro_theme_id.equals(String.valueOf(16))){
				file = new File(Environment.getExternalStorageDirectory() 
						+ "/Mivoro/" + path);	
			} else if(path != null && theme.mivoro_theme_id.equals(String.valueOf(0))){
				file = new File(path);	
			}

			// Theme id "1" and any unknown id send a plain themed mivoro. "0" (video) and "16"
			// (photo) need a file, and they return null without one.
			if (theme.mivoro_theme_id.equals(String.valueOf(1))) {
				return (MivoroAPI.createMivoroWithTheme(mSharedPreferences.getInt("domain", 1), mSharedPreferences.getString("user_token", ""), song, theme, edtMessage.getText().toString(), recipients, "N", "N", replyMivoroId));
			} else if (theme.mivoro_theme_id.equals(String.valueOf(0)) || theme.mivoro_theme_id.equals(String.valueOf(16))) {
				if (theme.mivoro_theme_id.equals(String.valueOf(16)) && file != null) {
					return (MivoroAPI.createMivoroWithPhoto(mSharedPreferences.getInt("domain", 1), mSharedPreferences.getString("user_token", ""), 
							song, theme, edtMessage.getText().toString(), recipients, "N", "N", points, file, replyMivoroId)); 
				} else if (theme.mivoro_theme_id.equals(String.valueOf(0))  && file != null) {
					return (MivoroAPI.createMivoroWithVideo(mSharedPreferences.getInt("domain",1), mSharedPreferences.getString("user_token", ""), 
							song, theme, edtMessage.getText().toString(), recipients, "N", "N", file, replyMivoroId)); 
				} else {
					return null;
				}
			} else {
				return (MivoroAPI.createMivoroWithTheme(mSharedPreferences.getInt("domain", 1), mSharedPreferences.getString("user_token", ""), 
						song, theme, edtMessage.getText().toString(), recipients, "N", "N", replyMivoroId)); 
			}
		}		
		@Override
		protected void onPostExecute(MivoroStatus result) {
			// The progress dialog is dismissed on every outcome; a null or unsuccessful result
			// does nothing else, leaving the user on this screen.
			super.onPostExecute(result);
			stopProgressBar();

			// A reply is reported to analytics before the result is checked, so it is logged even
			// when the send fails.
			if(replyMivoroId > 0)
				callbackMixPanel.onMixPanel_Send(replyMivoroId, song, "Mivoro Reply");

			if (result != null && result.success)
			{	
				callbackMixPanel.onMixPanel_MivoroSend(song, replyMivoroId > 0, numOfRecipients, theme, replyMivoroId, result.mivoro_id, isShared, edtMessage.getText().length() > 0);
				// After a successful send, the local photo is deleted. For video, every MP4 in
				// Mivoro/Videos is removed, not only the one that was sent.
				if (theme.mivoro_theme_id.equals(String.valueOf(16))){
					File tempFile =new File(Environment.getExternalStorageDirectory()+ "/Mivoro/" + path);
					tempFile.delete();
				}else if (path !=null && theme.mivoro_theme_id.equals(String.valueOf(0))){
					Utils.deleteMP4s(new File(Environment.getExternalStorageDirectory()+ "/Mivoro/Videos/"));
				}
				if (isShared) {
					callbackMixPanel.onMixPanel_Share(song, "Android");
					// Video shares go through the host's service callback; every other theme uses
					// a plain-text system chooser with the returned mivoro URL.
					if (theme.mivoro_theme_id.equals(String.valueOf(0))) 
						callbackSendMivoro.onSendMivoroViaService(getString(R.string.txtShareText, song.title, result.mivoro_url));
					else {
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.txtShareText, song.title, result.mivoro_url));
						sendIntent.setType("text/plain");
						startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.txtShareTitle)));
					}
				}

				// isForSMS is set when any recipient had user_id "-1", which also guarantees
				// smsContacts holds at least one entry here.
				if(isForSMS){

					// Numbers are joined by commas into one URI: two contacts give
					// "smsto:5551234,5559876"; one SMS analytics event is sent per contact.
					String smsto = "smsto:" + smsContacts.get(0).mobile_phone_number;
					callbackMixPanel.onMixPanel_SendSMS();

					for (int i = 1; i < smsContacts.size(); i++) {
						smsto += "," + smsContacts.get(i).mobile_phone_number;
						callbackMixPanel.onMixPanel_SendSMS();
					}
					Uri uri = Uri.parse(smsto);
					// From KitKat on, a SENDTO intent is aimed at the default SMS app when one is
					// reported; if none is, any app that can handle it may open.
					if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){
						try{
							String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(mainActivity);

							Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
							sendIntent.setType("text/plain");
							sendIntent.setData(uri);
							sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.txtShareText, song.title, result.mivoro_url));
							sendIntent.putExtra("sms_body",getString(R.string.txtShareText, song.title, result.mivoro_url));
							if (defaultSmsPackageName != null)
								sendIntent.setPackage(defaultSmsPackageName);

							mainActivity.startActivity(sendIntent);
						}catch (ActivityNotFoundException e){
							AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
							errorDialog.setTitle(R.string.alertTitleErrorSendSMS);
							errorDialog.setMessage(R.string.alertMsgErrorSendSMS);
							errorDialog.setCancelable(true);
							errorDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							AlertDialog errorDialogObject = errorDialog.create();
							errorDialogObject.show();
						}
					}
					else{
						// Before KitKat a VIEW intent carries the text in the "sms_body" extra.
						try{
							Intent sendIntent = new Intent(Intent.ACTION_VIEW); 
							sendIntent.setData(uri);
							sendIntent.putExtra("sms_body",getString(R.string.txtShareText, song.title, result.mivoro_url));
							mainActivity.startActivity(sendIntent);
						} catch (ActivityNotFoundException e) {
							AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
							errorDialog.setTitle(R.string.alertTitleErrorSendSMS);
							errorDialog.setMessage(R.string.alertMsgErrorSendSMS);
							errorDialog.setCancelable(true);
							errorDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							AlertDialog errorDialogObject = errorDialog.create();
							errorDialogObject.show();
						}
					}
				}

				// On success the activity returns result code 200 and closes, whether or not the
				// share or SMS screens opened.
				Toast.makeText(mainActivity, R.string.txtSendMivoro,Toast.LENGTH_SHORT).show();
				Intent finishedCreating = new Intent();
				finishedCreating.putExtra("isSuccessgful", true);
				mainActivity.setResult(200);
				mainActivity.finish();
			}
		}	
	}
	public void hideKeyboard() {   
		InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Uses the message field's window token, so it works only while the view exists.
		imm.hideSoftInputFromWindow(edtMessage.getWindowToken(), 0);
	}

	@Override
	public void onAttach(Activity activity) {
		// Throws ClassCastException unless the host implements both callback interfaces.
		callbackSendMivoro = (ISendMivoroVIAService) activity;
		callbackMixPanel = (IMixPanel_SendMivoro) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// Callbacks are cleared so the fragment holds no reference to a detached activity.
		callbackSendMivoro = null;
		callbackMixPanel = null;
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		// The action bar is shown again whenever this view is torn down.
		mainActivity.getSupportActionBar().show();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Bitmaps are recycled only when a URL was set for that view and its failure flag is still
		// false: a failed load shows a resource drawable, which is shared.
		if(isThemeLoadingFailed == false && theme != null && theme.icon_url != null && theme.icon_url.length()>0){
			Drawable drawable = imgTheme.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				bitmap.recycle();
			}
		}
		if(isAlbumSmallLoadingFailed == false && song != null && song.photo_url != null && song.photo_url.length() > 0){
			Drawable drawable = imgAlbumSmall.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				bitmap.recycle();
			}
		}

		if(isAlbumBigLoadingFailed == false && song != null && song.photo_url != null && song.photo_url.length() > 0){

			Drawable drawable = imgAlbumBig.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				bitmap.recycle();
			}
		}

		// A running send is cancelled with interruption; a finished or pending task is left alone.
		if (taskSendMivoro != null && taskSendMivoro.getStatus() == AsyncTask.Status.RUNNING) 
			taskSendMivoro.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_feed, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The create item opens a fresh CreateMivoro activity; other items fall through to the default
	 * handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done;
		Intent creatMivoroIntent;
		switch (item.getItemId()) {
		case R.id.menuCreateMivoro:
			creatMivoroIntent = new Intent(getActivity(), CreateMivoro.class);
			startActivity(creatMivoroIntent);
			
			done = true;
			break;
		default:
			done = super.onOptionsItemSelected(item);
			break;
		}
		return done;
	}

	public void setProgressBar(String text) {
		// The dialog cannot be cancelled by the user, so it stays up until stopProgressBar
		// dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
		progressDialog.setMessage(text);
		progressDialog.show();
	}
	public void stopProgressBar(){
		// Any exception from checking or dismissing the dialog is caught and ignored.
		try{
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}catch(Exception e){

		}
	}
	/**
	 * Analytics callbacks the host activity receives for reply, send, share and per-contact SMS
	 * events.
	 */
	public interface IMixPanel_SendMivoro {
		public void onMixPanel_Share(Song mediaInfo, String source);
		public void onMixPanel_SendSMS();
		public void onMixPanel_MivoroSend(Song song, boolean isMivoroReply, int numOfRecipients, Theme theme, long replyMivoroId, String mivoroId, boolean isShared, boolean isMessageAttached);
		public void onMixPanel_Send(long replyMivoroId, Song mediaInfo, String source);
	}
}
