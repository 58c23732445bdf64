/*
 * Shows the app's entry screen. It sets up analytics and other third-party SDKs, counts launches
 * in shared preferences, and runs a three-slide gallery that advances every four seconds or on a
 * horizontal swipe. It reads the starting intent for a deep link URI or a shared plain-text item.
 * If a non-empty user_token is stored, it forwards straight to HomePage with that link data and
 * finishes. Otherwise it stays and offers sign up, log in and explore, each of which opens another
 * activity and finishes this one. The handler timer started in onCreate is cancelled in onDestroy,
 * where queued Mixpanel events are also flushed.
 */
package com.dorsaza.mivoro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorsaza.mivoro.utils.InformationUtils;
import com.dorsaza.mivoro.utils.Utils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mivoro.api.MivoroAPI;
import com.tapjoy.TapjoyConnect;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LandingPage extends ActionBarActivity {

	/**
	 * Result code that, when returned for the ACTIVITY_SIGNIN request, makes onActivityResult
	 * finish this page as well.
	 */
	public static final int ACTIVITY_QUIT = -101;

	private final int ACTIVITY_SIGNIN = 1000;

	/**
	 * Gallery interval in milliseconds, the unit Handler.postDelayed expects. Both the automatic
	 * timer and every swipe restart this wait.
	 */
	private final int GALLERY_CHANGE_DELAY = 4000;

	private TextView txtTitle, txtExplore, txtSubTitle;

	private ImageView imgIndicator;

	private ViewFlipper pager;

	private Button btnSignUp, btnLogin;

	private Runnable timerRunnable;

	private Handler handler;

	/**
	 * X position recorded on ACTION_DOWN. It is compared with the ACTION_UP position to tell the
	 * swipe direction.
	 */
	private float lastX;
	
	private MixpanelAPI mixpanel;

	/**
	 * Kind labels set when the activity is started by a text/plain ACTION_SEND share rather than
	 * by a URI.
	 */
	private static final String SHARING_FROM_SOUNDCLOUD = "sharing_sound_cloud";
	private static final String SHARING_FROM_OTHER = "sharing_sound_other";
	/**
	 * Values matched against the URI's second path segment. Inbox forwards without extras, while
	 * the other two carry the query data.
	 */
	private static final String DEEP_LINK_PARAM_INBOX = "inbox";
	private static final String DEEP_LINK_PARAM_MIVORO = "mivoro";
	private static final String DEEP_LINK_PARAM_SONG = "song";

	/**
	 * Private preferences shared by launch counting, first-open tracking, the chosen server index
	 * and the stored user_token.
	 */
	private SharedPreferences settings;

	private static final String PREFS_NAME = "mivoroPrefFile";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assigned before the branch below reads it, so it decides which Mixpanel instance is
		// created here.
		MivoroAPI._DEBUG = false;
		
		InformationUtils.activateBugsense(this);
		
		setContentView(R.layout.activity_landing_page);

		// Mix Panel
		if (MivoroAPI._DEBUG) {
			mixpanel = MixpanelAPI.getInstance(LandingPage.this,
					"YOUR_MIXPANEL_DEBUG_TOKEN");
		} else {
				mixpanel = MixpanelAPI.getInstance(LandingPage.this,
				"YOUR_MIXPANEL_TOKEN");
		}

		// Platform and the device language code, for example "en", are registered as super
		// properties, so Mixpanel attaches them to every later event from this instance. A JSON
		// failure is swallowed, and registration still runs with whatever was put.
		JSONObject props = new JSONObject();
		try {
			props.put("Platform", "Android");
			props.put("Language", Locale.getDefault().getLanguage());
		} catch (Exception e) {
		}
		mixpanel.registerSuperProperties(props);

		// Tap Joy
		TapjoyConnect.requestTapjoyConnect(this,
				"YOUR_TAPJOY_APP_ID",
				"YOUR_TAPJOY_SECRET_KEY");
		
		// Check for incoming Push Notification
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// Only launches whose extras carry fromPushMessage set to true are tracked. The two
			// string extras become the event's properties.
			if(extras.containsKey("fromPushMessage") && extras.getBoolean("fromPushMessage", false)) {
				JSONObject push_props = new JSONObject();
				try {
					push_props.put("Push Notification Type", extras.getString("pushNotificationType"));
					push_props.put("Campaign Name", extras.getString("campaignName"));
				} catch (Exception e) {
				}
				mixpanel.track(MixPanelConstants.PERFORM_OPEN_PUSH_MESSAGE, push_props);
			}
		}
		
		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.hide();

		// launchCount moves from 0 to 1 on the first launch and from 1 to 2 on the second. It then
		// stays at 2, because any other stored value matches neither branch.
		if (settings.getInt("launchCount", 0) == 1) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("launchCount", 2);
			editor.commit();
		} else if (settings.getInt("launchCount", 0) == 0) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("launchCount", 1);
			editor.commit();
		}

		// alreadyLaunched is kept apart from launchCount. APP_FIRST_OPEN is tracked only while it
		// is false; after that it is set true, so every later launch tracks APP_OPEN.
		if (!settings.getBoolean("alreadyLaunched", false)) {
			JSONObject props_app = new JSONObject();
			mixpanel.track(MixPanelConstants.APP_FIRST_OPEN,props_app);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("alreadyLaunched", true);
			editor.commit();
		} else {
			JSONObject props_app = new JSONObject();
			mixpanel.track(MixPanelConstants.APP_OPEN,props_app);
		}

		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtExplore = (TextView) findViewById(R.id.txtExplore);
		pager = (ViewFlipper) findViewById(R.id.view_flipper);
		txtSubTitle = (TextView) findViewById(R.id.txtSubTitle);
		imgIndicator = (ImageView) findViewById(R.id.imgIndicator);
		btnSignUp = (Button) findViewById(R.id.btnSignUp);
		btnLogin = (Button) findViewById(R.id.btnLogin);

		TextView txtGallery1 = (TextView) findViewById(R.id.txtGallery1);
		TextView txtGallery2 = (TextView) findViewById(R.id.txtGallery2);
		TextView txtGallery3 = (TextView) findViewById(R.id.txtGallery3);

		txtGallery1.setText(Utils.setFont(this, R.string.txtGalleryItem1,
				"regular"));
		txtGallery2.setText(Utils.setFont(this, R.string.txtGalleryItem2,
				"regular"));
		txtGallery3.setText(Utils.setFont(this, R.string.txtGalleryItem3,
				"regular"));

		txtTitle.setText(Utils.setFont(this, txtTitle.getText().toString(),
				"action_bar"));
		txtExplore.setText(Utils.setFontUnderLineBold(this, txtExplore
				.getText().toString(), "regular"));
		txtSubTitle.setText(Utils.setFont(this, txtSubTitle.getText()
				.toString(), "regular"));

		btnSignUp.setText(Utils.setFont(this, btnSignUp.getText().toString(),
				"medium"));

		btnLogin.setText(Utils.setFont(this, btnLogin.getText().toString(),
				"medium"));

		// Each run advances the gallery one slide, wrapping from the third child back to the
		// first, updates the indicator image, and reposts itself. This loops every
		// GALLERY_CHANGE_DELAY ms until the callbacks are removed. It reads the handler field at
		// run time, and that field is assigned below before the first post.
		timerRunnable = new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						switch (pager.getDisplayedChild()) {
						case 0:
							pager.setInAnimation(LandingPage.this,
									R.anim.in_from_left);
							pager.setOutAnimation(LandingPage.this,
									R.anim.out_from_right);
							pager.showNext();
							imgIndicator.setImageResource(R.drawable.slide_count_2);
							break;
						case 1:
							pager.setInAnimation(LandingPage.this,
									R.anim.in_from_left);
							pager.setOutAnimation(LandingPage.this,
									R.anim.out_from_right);
							pager.showNext();
							imgIndicator.setImageResource(R.drawable.slide_count_3);
							break;
						case 2:
							pager.setInAnimation(LandingPage.this,
									R.anim.in_from_left);
							pager.setOutAnimation(LandingPage.this,
									R.anim.out_from_right);
							pager.setDisplayedChild(0);
							imgIndicator.setImageResource(R.drawable.slide_count_1);
							break;
						default:
							break;
						}

					}
				});

				handler.postDelayed(this, GALLERY_CHANGE_DELAY);
			}
		};

		handler = new Handler();
		handler.postDelayed(timerRunnable, GALLERY_CHANGE_DELAY);

		// Sign up and log in both open SignUp and differ only in the isLogin extra. Each finishes
		// this activity right after starting it.
		btnSignUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent signUpIntent = new Intent(LandingPage.this,
						SignUp.class);
				signUpIntent.putExtra("isLogin", false);
				startActivityForResult(signUpIntent, ACTIVITY_SIGNIN);
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_from_right);
				LandingPage.this.finish();

			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent loginIntent = new Intent(LandingPage.this,
						SignUp.class);
				loginIntent.putExtra("isLogin", true);
				startActivityForResult(loginIntent, ACTIVITY_SIGNIN);
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_from_right);
				LandingPage.this.finish();

			}
		});

		// Explore opens HomePage in explore mode with no stored-token check. CLEAR_TOP with
		// NEW_TASK removes activities above an existing HomePage in its task.
		txtExplore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent exploreIntent = new Intent(LandingPage.this,
						HomePage.class);
				exploreIntent.putExtra("isInExploreMode", true);
				exploreIntent
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(exploreIntent);
				LandingPage.this.finish();
			}
		});

		// The server chooser appears only when MivoroAPI._DEBUG is true. The picked index is
		// stored as the domain preference: 0 for Production, 1 for QA, 2 for Local.
		txtTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MivoroAPI._DEBUG) {
					final CharSequence[] items = { "Production", "QA", "Local" };

					AlertDialog.Builder builder = new AlertDialog.Builder(
							LandingPage.this);
					builder.setTitle("Choose Your Server:");
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int item) {

							final SharedPreferences.Editor editor = settings
									.edit();
							editor.putInt("domain", item);
							editor.commit();
						}
					});

					builder.show();
				}
			}
		});

		// Empty strings stand for absent values, which the length checks in the forwarding block
		// rely on.
		String deep_link_param = "";
		String deep_link_param_value = "";
		String deep_link_param_tag = "";

		if (getIntent() != null && getIntent().getData() != null) {
			Uri data = getIntent().getData();
			try {
				// The second path segment names the link kind. The query is split on '=': the part
				// before goes to the tag, the part after to the value. For query "a=1" that gives
				// tag "a" and value "1"; for "a=1&b=2" the value becomes "1&b". A missing query
				// throws inside the try, leaving only the kind set.
				List<String> params = getIntent().getData().getPathSegments();
				if (params != null && params.size() > 1) {
					deep_link_param = params.get(1);
				}
				String[] queryParts = data.getQuery().split("=");
				deep_link_param_tag = queryParts[0];
				if (queryParts.length > 1) {
					deep_link_param_value = queryParts[1];
				}

			} catch (Exception e) {
			}
		} else {

			// With no URI, only a text/plain ACTION_SEND is handled. A non-empty last segment from
			// handleSendText selects SHARING_FROM_SOUNDCLOUD. Otherwise the raw shared text is
			// kept under SHARING_FROM_OTHER with a fixed tag, and that text may be null if the
			// extra is missing.
			Intent entryIntent = getIntent();
			String action = entryIntent.getAction();
			String type = entryIntent.getType();
			if (Intent.ACTION_SEND.equals(action) && type != null) {
				if ("text/plain".equals(type)) {
					deep_link_param_value = handleSendText(entryIntent);
					if (deep_link_param_value.length() > 0) {
						deep_link_param = SHARING_FROM_SOUNDCLOUD;
					} else {
						deep_link_param = SHARING_FROM_OTHER;
						deep_link_param_value = entryIntent
								.getStringExtra(Intent.EXTRA_TEXT);
						deep_link_param_tag = "sharing_from_other";
					}
				}
			}
		}

		// Only a non-empty stored user_token forwards to HomePage; without one the landing page
		// stays. Codes passed as deep_link_param are 1 song, 2 mivoro, 3 SHARING_FROM_SOUNDCLOUD
		// and 4 SHARING_FROM_OTHER. An unrecognised kind, or song or mivoro without their values,
		// forwards nowhere and leaves this screen shown.
		if (settings.contains("user_token")
				&& settings.getString("user_token", "").length() > 0) {
			// An empty kind, which covers launches with neither a URI nor a text share, opens
			// HomePage with no extras.
			if (deep_link_param.length() > 0) {
				if (deep_link_param.equals(DEEP_LINK_PARAM_INBOX)) {
					startActivity(new Intent(LandingPage.this, HomePage.class));
					LandingPage.this.finish();
				} else if (deep_link_param.equals(DEEP_LINK_PARAM_MIVORO)
						&& deep_link_param_value.length() > 0) {
					Intent mivoroIntent = new Intent(LandingPage.this,
							HomePage.class);
					mivoroIntent.putExtra("deep_link_param", 2);
					mivoroIntent.putExtra("deep_link_param_value",
							deep_link_param_value);
					startActivity(mivoroIntent);
					LandingPage.this.finish();
				}

				else if (deep_link_param.equals(DEEP_LINK_PARAM_SONG)
						&& deep_link_param_value.length() > 0
						&& deep_link_param_tag.length() > 0) {
					Intent songIntent = new Intent(LandingPage.this,
							HomePage.class);
					songIntent.putExtra("deep_link_param", 1);
					songIntent.putExtra("deep_link_param_value",
							deep_link_param_value);
					songIntent.putExtra("deep_link_param_tag",
							deep_link_param_tag);
					startActivity(songIntent);
					LandingPage.this.finish();
				} else if (deep_link_param.equals(SHARING_FROM_SOUNDCLOUD)) {
					Intent songIntent = new Intent(LandingPage.this,
							HomePage.class);
					songIntent.putExtra("deep_link_param", 3);
					songIntent.putExtra("deep_link_param_value",
							deep_link_param_value);
					songIntent.putExtra("deep_link_param_tag", "");
					startActivity(songIntent);
					LandingPage.this.finish();
				} else if (deep_link_param.equals(SHARING_FROM_OTHER)) {
					Intent songIntent = new Intent(LandingPage.this,
							HomePage.class);
					songIntent.putExtra("deep_link_param", 4);
					songIntent.putExtra("deep_link_param_value",
							deep_link_param_value);
					songIntent.putExtra("deep_link_param_tag",
							deep_link_param_tag);
					startActivity(songIntent);
					LandingPage.this.finish();
				}
			} else {
				startActivity(new Intent(LandingPage.this, HomePage.class));
				LandingPage.this.finish();
			}
		}

	}

	/**
	 * Returns the text after the last '/' in EXTRA_TEXT, or "" when the extra is missing. For
	 * "a/b/123" it gives "123". For "a/b/" split drops the trailing empty string and gives "b".
	 * Text with no slash, such as "hello", comes back whole. Both "" and "/" give "". So any text
	 * containing a character other than '/' yields a non-empty result.
	 */
	private String handleSendText(Intent intent) {
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (sharedText != null) {
			String[] ids = sharedText.split("/");
			if (ids.length > 0) {
				return ids[ids.length - 1];
			}
		}
		return "";
	}

	// Handle touch
	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		// An activity's onTouchEvent receives only touches that no child view consumed. A
		// rightward swipe steps back one slide, wrapping 0 to 2; a leftward swipe steps forward,
		// wrapping 2 to 0; an equal X does nothing.
		switch (touchevent.getAction()) {

		case MotionEvent.ACTION_DOWN:
			lastX = touchevent.getX();
			break;
		case MotionEvent.ACTION_UP: {
			float currentX = touchevent.getX();

			// Each swipe cancels the pending tick and posts it again. The gallery therefore waits
			// a full delay after a manual change instead of advancing shortly after.
			if (lastX < currentX) {
				handler.removeCallbacks(timerRunnable);

				handler.postDelayed(timerRunnable, GALLERY_CHANGE_DELAY);

				switch (pager.getDisplayedChild()) {
				case 0:

					pager.setInAnimation(LandingPage.this,
							R.anim.in_from_right);
					pager.setOutAnimation(LandingPage.this,
							R.anim.out_from_left);
					pager.setDisplayedChild(2);
					imgIndicator.setImageResource(R.drawable.slide_count_3);
					break;
				case 1:

					pager.setInAnimation(LandingPage.this,
							R.anim.in_from_right);
					pager.setOutAnimation(LandingPage.this,
							R.anim.out_from_left);
					pager.showPrevious();
					imgIndicator.setImageResource(R.drawable.slide_count_1);
					break;
				case 2:
					pager.setInAnimation(LandingPage.this,
							R.anim.in_from_right);
					pager.setOutAnimation(LandingPage.this,
							R.anim.out_from_left);
					pager.showPrevious();
					imgIndicator.setImageResource(R.drawable.slide_count_2);
					break;
				default:
					break;
				}

			}

			// Mirrors the automatic timer's forward step, using the same animations and the same
			// wrap from the third slide to the first.
			if (lastX > currentX) {
				handler.removeCallbacks(timerRunnable);

				handler.postDelayed(timerRunnable, GALLERY_CHANGE_DELAY);

				switch (pager.getDisplayedChild()) {
				case 0:

					pager.setInAnimation(LandingPage.this, R.anim.in_from_left);
					pager.setOutAnimation(LandingPage.this,
							R.anim.out_from_right);
					pager.showNext();
					imgIndicator.setImageResource(R.drawable.slide_count_2);
					break;
				case 1:

					pager.setInAnimation(LandingPage.this, R.anim.in_from_left);
					pager.setOutAnimation(LandingPage.this,
							R.anim.out_from_right);
					pager.showNext();
					imgIndicator.setImageResource(R.drawable.slide_count_3);
					break;
				case 2:
					pager.setInAnimation(LandingPage.this, R.anim.in_from_left);
					pager.setOutAnimation(LandingPage.this,
							R.anim.out_from_right);
					pager.setDisplayedChild(0);
					imgIndicator.setImageResource(R.drawable.slide_count_1);
					break;
				default:
					break;
				}

			}

			break;
		}
		}
		// Reports the event as not handled, even after a swipe has changed the slide.
		return false;
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Flurry and Urban Airship are started here and stopped in onStop, so they track the
		// activity's visible lifetime.
		InformationUtils.activateFlurry(this);
		InformationUtils.activateUrbanAirship(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		InformationUtils.deactivateFlurry(this);
		InformationUtils.deactivateUrbanAirship(this);
	}

	@Override
	protected void onResume() {
		InformationUtils.activateFacebookLogging(this);
		super.onResume();
	}

	/**
	 * Cancelling the timer stops its self-reposting loop, which would otherwise keep changing the
	 * pager after destruction. The flush sends the Mixpanel events queued during this activity.
	 */
	@Override
	protected void onDestroy() {
		// Remove call backs from current runnable
		handler.removeCallbacks(timerRunnable);
		// Update Mix Panel
		mixpanel.flush();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent intent) {
		// A sign-in flow that ends with ACTIVITY_QUIT closes this page too; any other result
		// leaves it open.
		if (requestCode == ACTIVITY_SIGNIN && resultCode == ACTIVITY_QUIT) {
			LandingPage.this.finish();
		}

		super.onActivityResult(requestCode, resultCode, intent);

	}

}
