/*
 * Hosts the settings fragment and carries out what it asks for: a profile photo flow, a password
 * reset screen, and Mixpanel events for its toggles. A photo pick goes from a chooser dialog to
 * the camera or a gallery, and each reply is sent on to a square 256x256 crop whose output reaches
 * the fragment's onImageChanged. Twitter sign-in comes back through this activity's intent: the
 * oauth_verifier is exchanged for an access token on a background task and saved in shared
 * preferences. Temporary photo files live in one folder on external storage and are deleted on the
 * next pick and in onDestroy.
 */
package com.dorsaza.mivoro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;
import android.widget.Toast;

import com.facebook.Session;
import com.dorsaza.mivoro.fragments.ResetPassword;
import com.dorsaza.mivoro.fragments.SettingsFragment;
import com.dorsaza.mivoro.utils.InformationUtils;
import com.dorsaza.mivoro.utils.TwitterUtil;
import com.dorsaza.mivoro.utils.Utils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mivoro.api.MivoroAPI;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * 
 * This Activity is concerned with setting up the appropriate fragments for app settings.
 *
 */
public class SettingsPage extends ActionBarActivity implements SettingsFragment.IImageChangeRequest, SettingsFragment.IPasswordReset, SettingsFragment.IMixPanel_Settings {

	// ***** MEMBERS *****
	private final String PREFS_NAME = "mivoroPrefFile"; 
	/**
	 * The fragment built in onCreate; image results and the Twitter login are delivered to this
	 * instance directly, while progress calls look it up by TAG_SETTINGS.
	 */
	private SettingsFragment currentFragment;
	/**
	 * Same file the Twitter task writes its tokens and login flag into.
	 */
	private SharedPreferences mSharedPreferences;
	private MixpanelAPI mixpanel;
	private TaskGetTwitterInformation taskGetTwitterInfo;
	private AlertDialog.Builder builder;
	private Dialog dialog;
	/**
	 * Kept so onDestroy can cancel a bitmap save still running.
	 */
	private TaskProcessImage taskProcessImage;
	
	// For handling the picture selections
	private Uri takenPicFileURI, storagePicFileURI;
	/**
	 * External storage folder that holds every temporary photo file of this screen.
	 */
	private String directory;
	/**
	 * Both names are always set together from one timestamp stem S: the camera writes S.tmp and
	 * the cropper writes S.jpg, both in directory.
	 */
	private String rawPicFileName, croppedPicFileName;
	/**
	 * Each launch uses its own code so onActivityResult can tell the replies apart; PIC_CROP is
	 * the second step that follows any of the other four.
	 */
	private final int REQUESTCODE_GALLERY = 1, REQUESTCODE_CAMERA = 2, REQUESTCODE_CAMERA_SDCARD = 3, REQUESTCODE_GALLERY_KITKAT = 4, PIC_CROP = 5;
	
	private String TAG_SETTINGS = "tagSettings";
	private String TAG_RESET_PASSWORD = "tagResetPassword";
	
	
	
	
	// ***** ACTIVITY LIFECYCLE *****
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
     	// Window features must be requested before super.onCreate, whose restored settings
     	// fragment sets up the action bar and so adds the content.
     	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		InformationUtils.activateBugsense(this);
		
		// The debug flag picks which Mixpanel project receives this screen's events.
		if(MivoroAPI._DEBUG) mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_DEBUG_TOKEN");
		else mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
		
     	setContentView(R.layout.layout_fragment);
     	
     	// Initialize the Fragment
     	currentFragment = new SettingsFragment(this, this);
     	// Opened before any Twitter result can arrive, since TaskGetTwitterInformation writes
     	// through it.
     	mSharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    
	    // Initialize the view and set the layout
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// replace removes whatever a restore put in the container, so the displayed fragment is
		// always the one held in currentFragment.
		ft.replace(R.id.simple_fragment, currentFragment, TAG_SETTINGS)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commit();
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// For photo
		directory = Environment.getExternalStorageDirectory() + "/Mivoro/";
		// mkdirs returns false when the folder already exists; its result is ignored either way.
		File folder = new File(directory);
		folder.mkdirs();
		
		builder = new AlertDialog.Builder(this);
     	builder.setTitle(getString(R.string.txtTitleChoosePhoto));
     	// Item 0 of the options array starts the camera and item 1 a gallery, matching the switch
     	// below; other indexes do nothing.
     	builder.setItems(R.array.displaypic_options, new DialogInterface.OnClickListener() { 
     		   @Override
     		   public void onClick(DialogInterface dialog, final int which) {
     			  // Remove tmp files
     			  if(rawPicFileName != null) {
     				 // Deletes the previous pick's files before new names are made, so at most one
     				 // .tmp/.jpg pair stays in the folder; since both names are assigned together,
     				 // either null check covers both.
     				 File fileOldPic = new File(directory, croppedPicFileName);
          		     if(fileOldPic.exists())fileOldPic.delete();
     			  }
     			  
     			  if(croppedPicFileName != null) {
     				 File fileOldPicTemp = new File(directory, rawPicFileName);
          		     if(fileOldPicTemp.exists()) fileOldPicTemp.delete();
     			  }
     			  
     			 // Create a file name from the current time
       		     String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
       			 // Second-level stamps mean two picks within the same second reuse one pair of
       			 // names.
       			 rawPicFileName = timeStamp +".tmp";
       			 croppedPicFileName = timeStamp +".jpg";
       			  
        		 switch(which) {
        		 // Camera
        		 case 0:
        			 // With storage mounted, the camera writes the full photo into S.tmp and the
        			 // reply is handled under CAMERA_SDCARD from the stored URI; otherwise the
        			 // reply comes under REQUESTCODE_CAMERA and is read from its data.
        			 if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        				// Create the file
		                File imageFile = new File(directory, rawPicFileName);
		                try{
		                // If createNewFile throws, the next line is skipped and takenPicFileURI
		                // keeps its earlier value, which may be null.
		                imageFile.createNewFile();
		                takenPicFileURI= Uri.fromFile(imageFile);
		                }catch(IOException e){}
		                // Create an intent to take the photo and place it in the location we specified.
        				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		                i.putExtra(MediaStore.EXTRA_OUTPUT, takenPicFileURI);
		                // The following launches an activity to save a full-resolution photo.
		                startActivityForResult(i, REQUESTCODE_CAMERA_SDCARD);
        			 }else {
        				 // Take picture
        				 final Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
         				 startActivityForResult(intent, REQUESTCODE_CAMERA);
        			 }
        			break; 
        		 // Gallery
        		 case 1:
        			 // On KitKat and later the document picker is used, and its reply under
        			 // GALLERY_KITKAT passes the read grant on to the cropper.
        			 if(Utils.hasKitkat()) {
        				 final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                 		 intent.addCategory(Intent.CATEGORY_OPENABLE);
                 		 intent.setType("image/*");
                 		 
                 		 File imageFile = new File(directory, rawPicFileName);
                		 takenPicFileURI= Uri.fromFile(imageFile);
                		 intent.putExtra(MediaStore.EXTRA_OUTPUT, takenPicFileURI);
                 		 startActivityForResult(intent, REQUESTCODE_GALLERY_KITKAT);
        			 } else {
        				 // Before KitKat, a chooser over ACTION_GET_CONTENT returns a content URI
        				 // under REQUESTCODE_GALLERY.
        				 final Intent intent  = new Intent();
        				 intent.setType("image/*");
        				 intent.setAction(Intent.ACTION_GET_CONTENT);
                         startActivityForResult(Intent.createChooser(intent,"Select Picture"), REQUESTCODE_GALLERY);
        			 }
        			break;
        		 }
        	  }
        });
     	
     	// Built once and shown again on each OnImageChangeRequest.
     	dialog = builder.create();
     	
		// For twitter
		initControlTwitter();
		
		// Use transparent icon if honeycomb or higher
		if(Utils.hasHoneycomb()) getSupportActionBar().setIcon(android.R.color.transparent);
		else getSupportActionBar().setIcon(R.drawable.ic_launcher);
	}

	@Override
	public void onNewIntent(Intent intent) {
	    // Without setIntent, getIntent would still return the launch intent and the redirect data
	    // would be missed.
	    setIntent(intent);
	    initControlTwitter();
	}
	
	/**
	 * Runs from onCreate and onNewIntent; it only acts when the intent carries a data URI, and
	 * passes oauth_verifier on, which is null if the URI has no such query parameter.
	 */
	public void initControlTwitter() {
	    // Get the data return
	    final Uri uri = this.getIntent().getData();

	    // Was this launched from a redirect Uri with data
	    if (uri != null) {
	        // Fetch the access token in an async task
	        final String oauth_verifier = uri.getQueryParameter("oauth_verifier"); 
	        taskGetTwitterInfo = new TaskGetTwitterInformation();
	        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is
	        // asked for explicitly.
	        if(Utils.hasHoneycomb()) taskGetTwitterInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,oauth_verifier);
	        else taskGetTwitterInfo.execute(oauth_verifier);
	    }
	}

	// Retrieve the access token of the twitter user
	class TaskGetTwitterInformation extends AsyncTask<String, Void, AccessToken> {
		@Override
		protected AccessToken doInBackground(String... params) {
			Twitter twitter = TwitterUtil.getInstance().getTwitter();
	        // Fetches the request token for the settings callback, which the verifier from the
	        // redirect is paired with below.
	        RequestToken requestToken = TwitterUtil.getInstance().getRequestToken("oauth://mivoroAppSettings", false);
	        AccessToken accessToken = null;
	        
	        try {
				// Any failure in the exchange leaves accessToken null, which onPostExecute reports
				// with a toast.
				accessToken = twitter.getOAuthAccessToken(requestToken, params[0]);
			} catch (Exception e) {
				e.getLocalizedMessage();
			}
	        
	        return accessToken;
		}
		
		@Override
		protected void onPostExecute(AccessToken result) {
        	super.onPostExecute(result);
        	
        	if(result != null) {
	        	// Place these values in the shared prefs file
	        	Editor e = mSharedPreferences.edit();
	        	// The id, token pair, screen name and logged-in flag are written in a single
	        	// commit so they change together.
	        	e.putLong("twitterUserID", result.getUserId());
	        	e.putString("oauth_token", result.getToken());
	        	e.putString("oauth_token_secret", result.getTokenSecret());
	        	e.putString("twitterScreenName", result.getScreenName());
	        	e.putBoolean("isTwitterLogedIn", true);
	        	e.commit();
	        	
	        	// Only if this is the setting page fragment
	        	if(currentFragment instanceof SettingsFragment) {
	        		currentFragment.twitterLoggedIn(result.getUserId());
	        	}
        	} else {
        		Toast.makeText(SettingsPage.this, "Could not obtain twitter information. Please try again.", Toast.LENGTH_LONG).show();
        	}
		}
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		InformationUtils.activateUrbanAirship(this);
		InformationUtils.activateFlurry(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		InformationUtils.deactivateUrbanAirship(this);
		InformationUtils.deactivateFlurry(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		InformationUtils.activateFacebookLogging(this);
	}
	
	// ***************** ACTIVITY RESULT *****************
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Every result goes to the active Facebook session first so its login flow finishes; the
		// photo checks below run regardless.
		if (Session.getActiveSession() != null) {
	        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	    }
		
		// For camera
		if( (requestCode == REQUESTCODE_CAMERA) && (resultCode == RESULT_OK)) {
			if (data != null) {
				try{
					try {
					     // Call the intent to crop the photo
						 storagePicFileURI =  data.getData();
			             // Requests a square crop scaled to 256x256 JPEG, written to S.jpg through
			             // getTempUri and also returned as the "data" bitmap; the reply arrives as
			             // PIC_CROP.
			             Intent cropIntent = new Intent("com.android.camera.action.CROP");
			             cropIntent.setDataAndType(storagePicFileURI, "image/*");
			             // Set crop properties
			             cropIntent.putExtra("crop", "true");
			             // Aspect x and y
			             cropIntent.putExtra("aspectX", 1);
			             cropIntent.putExtra("aspectY", 1);
			             // Output x and y
			             cropIntent.putExtra("outputX", 256);
			             cropIntent.putExtra("outputY", 256);
			             // Handle scaling
			             cropIntent.putExtra("scale", true);
			             // Retrieve data on return
			             cropIntent.putExtra("return-data", true);
			             // Let Android decide
			             cropIntent.putExtra("noFaceDetection", false);
			             cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			             
			             // getTempUri creates an empty S.jpg so the cropper has a file to write
			             // into.
			             cropIntent.putExtra("output",getTempUri());
			             // start the activity - we handle the return in onActivityResult
			             startActivityForResult(cropIntent, PIC_CROP);
					    }
					    catch(ActivityNotFoundException e){
					        Toast.makeText(SettingsPage.this, R.string.errorFindingCropper, Toast.LENGTH_SHORT).show();
					    }
				} catch(Exception e) {
				  Toast.makeText(SettingsPage.this, R.string.errorFindingCropper, Toast.LENGTH_SHORT).show();
			    }
				
			}
		} else if( (requestCode == REQUESTCODE_CAMERA_SDCARD) && (resultCode == RESULT_OK) ) {
			try {
				// The reply may carry no data here, so the source is the URI stored when the
				// camera was launched.
				if(takenPicFileURI != null) {
					try {
						// Call the intent to crop the photo
		                Intent cropIntent = new Intent("com.android.camera.action.CROP");
			            cropIntent.setDataAndType(takenPicFileURI, "image/*");
			            // Set crop properties
			            cropIntent.putExtra("crop", "true");
			            // Aspect x and y
			            cropIntent.putExtra("aspectX", 1);
			            cropIntent.putExtra("aspectY", 1);
			            // Output x and y
			            cropIntent.putExtra("outputX", 256);
			            cropIntent.putExtra("outputY", 256);
			            // Handle scaling
			            cropIntent.putExtra("scale", true);
			            // Retrieve data on return
			            cropIntent.putExtra("return-data", true);
			            // Let Android decide
			            cropIntent.putExtra("noFaceDetection", false);
			            cropIntent.putExtra("output",getTempUri());
			            
			            cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			        
			            // start the activity - we handle the return in onActivityResult
			            startActivityForResult(cropIntent, PIC_CROP);
			    
					    }
					    catch(ActivityNotFoundException e){
					        Toast.makeText(SettingsPage.this, R.string.errorFindingCropper, Toast.LENGTH_SHORT).show();
					    }
				}
			}catch(Exception e) {
				Toast.makeText(SettingsPage.this, R.string.errorFindingCropper, Toast.LENGTH_SHORT).show();
		    }

		} else if(requestCode == REQUESTCODE_GALLERY && resultCode == RESULT_OK) {
			if (data != null) {
			   try {
				   // Call the intent to crop the photo
				   storagePicFileURI =  data.getData();
	               Intent cropIntent = new Intent("com.android.camera.action.CROP");
		           cropIntent.setDataAndType(storagePicFileURI, "image/*");
		           // Set crop properties
		           cropIntent.putExtra("crop", "true");
		           // Aspect x and y
		           cropIntent.putExtra("aspectX", 1);
		           cropIntent.putExtra("aspectY", 1);
		           // Output x and y
		           cropIntent.putExtra("outputX", 256);
		           cropIntent.putExtra("outputY", 256);
		           // Handle scaling
		           cropIntent.putExtra("scale", true);
		           // Retrieve data on return
		           cropIntent.putExtra("return-data", true);
		           // Let Android decide
		           cropIntent.putExtra("noFaceDetection", false);
		           cropIntent.putExtra("output",getTempUri());
		           
		           cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		       
		           // start the activity - we handle the return in onActivityResult
		           startActivityForResult(cropIntent, PIC_CROP);
		    
		        } catch(ActivityNotFoundException e){
                   Toast.makeText(SettingsPage.this, R.string.errorFindingCropper, Toast.LENGTH_SHORT).show();
		        }
			}
		} else if (requestCode == REQUESTCODE_GALLERY_KITKAT && resultCode == RESULT_OK) {
	        if (data != null) {
	            // The document URI is only readable through the grant that came with this reply.
	            storagePicFileURI =  data.getData();
	             
	            // Keep only the read/write uri permission flags
                int takeFlags = data.getFlags();
                // Masks to the two grant bits, READ (1) and WRITE (2); for example, flags of 1 |
                // 64 become 1, so only read access is passed on.
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
               
                final Intent cropIntent = new Intent("com.android.camera.action.CROP");
      		    cropIntent.setDataAndType(storagePicFileURI, "image/*");

                // Set crop properties
                cropIntent.putExtra("crop", "true");
                // setFlags replaces all flags on the crop intent, leaving only the grants copied
                // from the picker reply.
                cropIntent.setFlags(takeFlags);
                
                // Aspect x and y
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);
                // Output x and y
                cropIntent.putExtra("outputX", 256);
                cropIntent.putExtra("outputY", 256);
                // Handle scaling
                cropIntent.putExtra("scale", true);
                // Do not return data
                cropIntent.putExtra("return-data", false);
                // Let Android decide
                cropIntent.putExtra("noFaceDetection", false);
                cropIntent.putExtra("output",getTempUri());
                cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                
                // start the activity - we handle the return in onActivityResult
	            startActivityForResult(cropIntent, PIC_CROP);
	        }
		
	    } else if(requestCode == PIC_CROP && resultCode == RESULT_OK) {
	    	// Even on the file path the reply must carry an intent, or the crop result is dropped.
	    	if(data != null) {
	    		if(Utils.hasHoneycomb()) {
	    			// From Honeycomb on, the cropper's output is read from S.jpg, which
	    			// getTempFile returns because it already exists.
	    			currentFragment.onImageChanged(getTempFile());
	    		} else {
	    			// get the returned data
		            Bundle extras = data.getExtras();
		            // get the cropped bitmap
		            if(extras != null) {
		            	// Before Honeycomb, the cropped bitmap comes back in the "data" extra and
		            	// is saved to a file off the main thread.
		            	Bitmap photo = extras.getParcelable("data");
		            	SettingsFragment oldFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(TAG_SETTINGS);
		            	// The progress bar started here is stopped in
		            	// TaskProcessImage.onPostExecute.
		            	oldFragment.setProgressBar(getString(R.string.progressProcessingImage), true);
		            	taskProcessImage = new TaskProcessImage();
		                if(Utils.hasHoneycomb()) taskProcessImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,photo);
		                else taskProcessImage.execute(photo);
		            }
	    		}
	    	}
	    }
		// Passing the result on lets the fragments also receive it.
		super.onActivityResult(requestCode, resultCode, data);
	}
	// *****************************************
	
	// Save the cropped image using an AsyncTask, this will enable the screen to not be blocked
	class TaskProcessImage extends AsyncTask<Bitmap, Void, File> {
		@Override
		protected File doInBackground(Bitmap... photo) {
			File fileTmpPic = null;
			// Only the pre-Honeycomb path launches this task, so on later versions it returns null
			// and nothing is handed to the fragment.
			if(!Utils.hasHoneycomb()) fileTmpPic = Utils.saveBitmap(photo[0], "mivoroProfilePic");
			return fileTmpPic;
		}
		
		@Override
		protected void onPostExecute(File result) {
        	super.onPostExecute(result);
			SettingsFragment oldFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(TAG_SETTINGS);
			// The progress bar is stopped whether or not a file was produced.
			oldFragment.stopProgressBar();
        	if(result != null) currentFragment.onImageChanged(result);
		}
	}
	
	// onDestroy
	@Override
	protected void onDestroy() {
		// Same cleanup as at the start of each pick, so the last pair of temporary files does not
		// outlive the screen.
		if(rawPicFileName != null) {
			 File fileOldPic = new File(directory, croppedPicFileName);
  		     if(fileOldPic.exists()) fileOldPic.delete();
		  }
		  
		  if(croppedPicFileName != null) {
			 File fileOldPicTemp = new File(directory, rawPicFileName);
  		     if(fileOldPicTemp.exists()) fileOldPicTemp.delete();
		  }
		  
		  // Cancel process picture
		  if(taskProcessImage != null && taskProcessImage.getStatus() == AsyncTask.Status.RUNNING) taskProcessImage.cancel(true);
		  
		// Sends any queued Mixpanel events before the activity goes away.
		mixpanel.flush();
		super.onDestroy();
	}
	
	
	
	/**
	 * Turns the .jpg from getTempFile into the file URI the cropper writes to.
	 */
	private Uri getTempUri() {
        return Uri.fromFile(getTempFile());
    }
	
	 /**
	  * Returns the .jpg for the current pick and creates it empty if missing, so the crop has a
	  * target. It returns null when storage is not mounted. Before any pick, croppedPicFileName is
	  * null, new File throws NullPointerException, and that is caught to give null.
	  */
	 private File getTempFile() {
		   if(isSDCARDMounted()){
			     try {
					File f = new File(directory, croppedPicFileName);
					if(f.exists()) return f;
					else {
						try {
							// If creation fails the File is still returned, pointing at a path
							// that may not exist yet.
							f.createNewFile();
						}catch(IOException eIO) {
							
						}
						return f;
					}
				} catch (Exception e) {
				}
			    return null;
			    }else return null;
     }
	

	 /**
	   * Checks if the SDCARD is mounted.
	   * 
	   * @return True if mounted.
	   */
	  private boolean isSDCARDMounted(){
		  String status = Environment.getExternalStorageState();
		 
		  // Any state other than mounted, including read-only, counts as not mounted.
		  if (status.equals(Environment.MEDIA_MOUNTED)) return true;
		  return false;
	  }
	
	// ***************** INTERFACE IMPLEMENTATIONS *****************
	@Override
	public void OnImageChangeRequest() {
		// Shows the camera/gallery chooser built in onCreate; the rest of the flow continues in
		// onActivityResult.
		dialog.show();		
	}

	@Override
	public void OnPasswordResetSelected() {
		// Looks the settings fragment up by its tag, so the current instance is hidden even after
		// a restore.
		SettingsFragment oldFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(TAG_SETTINGS);
	    Fragment fragment = ResetPassword.newInstance();
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
		// hide keeps the settings fragment and its state alive underneath, and addToBackStack lets
		// Back remove the reset screen and show settings again.
		if(oldFragment != null)ft.hide(oldFragment);
				ft.add(R.id.simple_fragment, fragment, TAG_RESET_PASSWORD)
				 .addToBackStack(null)
				 .commit();
	}
	
	@Override
	public void OnMixPanel_MeetNewPeople(final boolean isOn) {
		JSONObject props = new JSONObject();
		try{
			// put can throw JSONException; on failure the event is still tracked with empty
			// properties.
			props.put("State", isOn);
		} catch(Exception e) {}
		// Records the new on/off value of the meet-new-people toggle under State.
		mixpanel.track(MixPanelConstants.SETTINGS_MEET_NEW_USERS, props);		
	}
	
	@Override
	public void OnMixPanel_NotifyMivoro(final boolean isOn) {
		JSONObject props = new JSONObject();
		try{
			props.put("State", isOn);
		} catch(Exception e) {}
		// Same pattern: the receive-notification toggle's value goes out under State.
		mixpanel.track(MixPanelConstants.SETTINGS_NOTIFY_MIVORO_RECEIVE, props);		
	}
	
	@Override
	public void OnMixPanel_NotifyAdd(final boolean isOn) {
		JSONObject props = new JSONObject();
		try{
			props.put("State", isOn);
		} catch(Exception e) {}
		// Same pattern for the added-notification toggle.
		mixpanel.track(MixPanelConstants.SETTINGS_NOTIFY_ADDED, props);		
	}
	
	@Override
	public void OnMixPanel_NotifyComment(final boolean isOn) {
		JSONObject props = new JSONObject();
		try{
			props.put("State", isOn);
		} catch(Exception e) {}
		// Same pattern for the comment-notification toggle.
		mixpanel.track(MixPanelConstants.SETTINGS_NOTIFY_COMMENT_RECEIVE, props);		
	}
	
	@Override
	public void OnMixPanel_NotifyJoin(final boolean isOn) {
		JSONObject props = new JSONObject();
		try{
			props.put("State", isOn);
		} catch(Exception e) {}
		// Same pattern for the friend-join notification toggle.
		mixpanel.track(MixPanelConstants.SETTINGS_NOTIFY_FRIEND_JOIN, props);		
	}

	@Override
	public void OnMixPanel_NotifyWeekly(final boolean isOn) {
		JSONObject props = new JSONObject();
		try{
			props.put("State", isOn);
		} catch(Exception e) {}
		// Same pattern for the weekly reminder toggle.
		mixpanel.track(MixPanelConstants.SETTINGS_NOTIFY_REMINDER, props);		
	}
	
	@Override
	public void OnMixPanel_DeactivateAccount() {
		// Deactivation is tracked with no properties, so the JSONObject stays empty.
		JSONObject props = new JSONObject();
		mixpanel.track(MixPanelConstants.DEACTIVATE_ACCOUNT, props);		
	}
}
