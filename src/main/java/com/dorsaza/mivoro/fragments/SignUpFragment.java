/*
 * Builds the sign-up screen where a user registers by email, Facebook or Twitter, with the network
 * calls run off the UI thread. Tapping the Facebook row clicks a hidden Facebook login button.
 * When its session opens, a Graph "me" request supplies the id, token, email and names that
 * TaskCreateUserFacebook sends to the server. Tapping the Twitter row either starts the browser
 * OAuth flow through TaskLoginTwitter or, when stored credentials are flagged, sends them to
 * TaskCreateUserTwitter. A successful result is written to the shared preferences and the host is
 * told the user registered; a failure shows a toast or an error dialog.
 */
package com.dorsaza.mivoro.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.SignUp;
import com.dorsaza.mivoro.interfaces.IRegistered;
import com.dorsaza.mivoro.interfaces.OnWebviewStarted;
import com.dorsaza.mivoro.utils.TwitterUtil;
import com.dorsaza.mivoro.utils.Utils;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.User;
import com.urbanairship.push.PushManager;

import java.util.Arrays;

import org.json.JSONException;

import twitter4j.auth.RequestToken;

/**
 * The host must be a SignUp activity, and the casts in onAttach also require it to implement all
 * four callback interfaces.
 */
@SuppressLint("ValidFragment")
public class SignUpFragment extends Fragment {

    /**
     * Implemented by the host and called when the email sign-up link is tapped, with this fragment
     * passed as the argument.
     */
    public interface ISignUpEmail {
        public void onSignUpEmailClicked(Fragment fragment);
    }
    
    /**
     * Implemented by the host, which receives each Facebook or Twitter registration result,
     * possibly null, with "Facebook" or "Twitter" as the method string.
     */
    public interface IMixPanelEvent_SignUp {
        public void OnSignUpMixPanel_SignUp(User user, String methodString);  
    }
    

    /**
     * Host activity, cast in onCreate. It is used for fonts and the action bar title, and the
     * Twitter task calls onRegistered on it directly.
     */
    private SignUp activity;
    
    /**
     * Set in onAttach and cleared in onDetach, as are the other three callbacks.
     */
    private OnWebviewStarted callbackTerms;

	private IRegistered callbackRegistered;

	private ISignUpEmail emailCallback;
    
    public IMixPanelEvent_SignUp callbackMixPanel;
    
    // views
    private TextView txtEmail;
    /**
     * The visible Facebook row. Its click forwards to bnFaceLogin, the SDK button that owns the
     * login session.
     */
    private RelativeLayout btnFacebook;
    private RelativeLayout btnTwitter;
    private LoginButton bnFaceLogin;
    private TextView txtCreateAccount;
    private TextView txtTitleFacebook;
    private TextView txtTitleTwitter;
    private TextView txtSignUpInformation;
    private TextView txtPreRegister;
    private TextView txtTerms;

    // button and loader
    private ProgressDialog progressDialog;
    
    // task
    private TaskCreateUserFacebook taskCreateFacebook;
    /**
     * Kept as a field so onDestroyView can cancel it while it runs, as with the other two tasks.
     */
    private TaskLoginTwitter taskLoginTwitter;
    private TaskCreateUserTwitter taskCreateTwitter;
   
    // shared preferences
    private final String PREFS_NAME = "mivoroPrefFile";
    /**
     * Assigned in onActivityCreated. The click handlers and tasks read it and rely on that
     * lifecycle step having run.
     */
    private SharedPreferences mSharedPreferences;

    public static SignUpFragment newInstance() {
    	return new SignUpFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super so onCreateView can use it for fonts. The cast holds because
        // onAttach has already rejected any host that is not a SignUp.
        activity = (SignUp) getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_signup, container, false);
        txtEmail = (TextView) v.findViewById(R.id.txtRegister);
        btnFacebook = (RelativeLayout) v.findViewById(R.id.layoutFacebook);
        btnTwitter = (RelativeLayout) v.findViewById(R.id.layoutTwitter);
        bnFaceLogin = (LoginButton) v.findViewById(R.id.btnFaceConnect);
        txtCreateAccount = (TextView) v.findViewById(R.id.txtTitleCreateAccount);
        txtTitleFacebook = (TextView) v.findViewById(R.id.txtTitleFacebook);
        txtTitleTwitter = (TextView) v.findViewById(R.id.txtTitleTwitter);
        txtSignUpInformation = (TextView) v.findViewById(R.id.txtTitleTermsOfService);
        txtTerms = (TextView) v.findViewById(R.id.txtTitleTermsOfServiceText);
        txtPreRegister = (TextView) v.findViewById(R.id.txtPreRegister);
        
        // Each label is rebuilt from its current text in the regular typeface. The terms and email
        // links are built from string resources with underlining instead.
        txtCreateAccount.setText(Utils.setFont(activity, txtCreateAccount.getText().toString(), "regular"));
        txtTitleFacebook.setText(Utils.setFont(activity, txtTitleFacebook.getText().toString(), "regular"));
        txtTitleTwitter.setText(Utils.setFont(activity, txtTitleTwitter.getText().toString(), "regular"));
        txtSignUpInformation.setText(Utils.setFontUnderLine(activity, R.string.txtTitleTermOfService, "regular"));
        txtPreRegister.setText(Utils.setFont(activity, txtPreRegister.getText().toString(), "regular"));
        txtTerms.setText(Utils.setFont(activity, txtTerms.getText().toString(), "regular"));
        txtEmail.setText(Utils.setFontUnderLineBold(activity, R.string.txtTitleSignUp, "regular"));

        txtEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailCallback.onSignUpEmailClicked(SignUpFragment.this);
            }
        });
        
        btnTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(View v) {
                // The stored flag decides between the full OAuth flow and a direct server sign-up
                // that uses saved credentials.
                if(!isTwitterLoggedInAlready()) {
                    //initialize twitter auth
                	setProgressBar(getString(R.string.progressTwitterConnect));
                    taskLoginTwitter = new TaskLoginTwitter();
                    // From Honeycomb on, plain execute runs tasks one at a time on a single
                    // background thread, so the thread pool executor lets this task start without
                    // waiting behind the others.
                    if (Utils.hasHoneycomb()) {
                    	taskLoginTwitter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                	} else {
                    	taskLoginTwitter.execute();
                	}
                } else {
                	setProgressBar(getString(R.string.progressTwitterConnect));
                    taskCreateTwitter = new TaskCreateUserTwitter();
                    // The order is user id, token, token secret and screen name. Missing keys
                    // yield "0" for the id and empty strings for the rest.
                    String[] twitterParams = { Long.toString(mSharedPreferences.getLong("twitterUserID", 0)),
                    		mSharedPreferences.getString("oauth_token", ""), mSharedPreferences.getString("oauth_token_secret", ""),
                    		mSharedPreferences.getString("twitterScreenName", "") };
                    if (Utils.hasHoneycomb()) {
                    	taskCreateTwitter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, twitterParams);
                	} else {
                    	taskCreateTwitter.execute(twitterParams);
                	}
                }
            }
        });

        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Shown before the hidden button is clicked. It is dismissed when a task finishes
            	// or when the fragment pauses.
            	setProgressBar(getString(R.string.progressFacebookConnect));
                bnFaceLogin.performClick();
            }
        });

        txtSignUpInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackTerms.onTermsSelected("http://www.signup-app.example/terms.html", getString(R.string.titleTermsOfService), SignUpFragment.this);
            }
        });

        //set up facebook button
        bnFaceLogin.setReadPermissions(Arrays.asList("basic_info", "email"));
        bnFaceLogin.setOnErrorListener(new LoginButton.OnErrorListener() {
			
			@Override
			public void onError(FacebookException error) {
				
			}
		});
        bnFaceLogin.setReadPermissions(Arrays.asList("basic_info", "email"));
        // Called by the SDK on each session state change. Only an opened session goes on to
        // request the user's profile.
        bnFaceLogin.setSessionStatusCallback(new Session.StatusCallback(){

			@Override
			public void call(Session session, SessionState state,
					Exception exception) {

				if (session.isOpened()) {
					// Fetches the logged-in user's profile asynchronously. The callback runs later
					// with the user, or null if the request failed.
					Request.newMeRequest(session, new Request.GraphUserCallback(){

						@Override
						public void onCompleted(GraphUser user, Response response) {
							// Reads the session that is active when the callback runs, not the one
							// passed to the status callback.
							Session session = Session.getActiveSession();
							if (session.getAccessToken() != null) {
								int length = session.getAccessToken().length();
								try {
									// Registration starts only with a non-empty access token and a
									// non-null user. Otherwise the callback returns without
									// starting a task.
									if (length > 0 && user != null) {
										// getString throws JSONException when the profile has no
										// email field. The catch below then logs it, and no
										// registration is attempted.
										String email = user.getInnerJSONObject().getString("email");
										// Any failure to show the dialog is swallowed, so the
										// registration task still starts.
										try {
									    	setProgressBar("Registering to Mivoro using Facebook...");
										} catch (Exception e) {
										}
										taskCreateFacebook = new TaskCreateUserFacebook();
										if (Utils.hasHoneycomb()) {
											// The arguments are the Facebook user id, access
											// token, email, first name and last name, read in
											// doInBackground as params[0] to params[4].
											taskCreateFacebook.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user.getId(), session.getAccessToken(), email, user.getFirstName(), user.getLastName());
										} else {
											taskCreateFacebook.execute(user.getId(), session.getAccessToken(), email, user.getFirstName(), user.getLastName());
										}
									} 
								} catch (JSONException e) {
									e.printStackTrace();
								}
								

							}


						}
				
					
					}).executeAsync();
				}

			}

		});
        return v;
        
    }
	
	@Override
    public void onAttach(Activity activity) {
        // Only the concrete type is checked here. The interface casts below still throw
        // ClassCastException if SignUp lacks one of them.
        if ( !(activity instanceof SignUp) ) {
            throw new ClassCastException("Activity does implement callbacks");
        }

        callbackTerms = (OnWebviewStarted) activity;
        callbackRegistered = (IRegistered) activity;
        emailCallback = (ISignUpEmail) activity;
        callbackMixPanel = (IMixPanelEvent_SignUp) activity;

        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Cleared so the detached fragment holds no references to the old activity through its
        // callbacks.
        callbackMixPanel = null;
        callbackTerms = null;
        callbackRegistered = null;
        emailCallback = null;

        super.onDetach();
    }
	
	
	@Override
	public void onPause() {
        // Dismissing here stops a progress dialog from staying on screen while this fragment is
        // not in front.
        stopProgressBar();
        super.onPause();
	}
	
	@Override
	public void onResume() {
		// Lets the host activity know that this screen is the current one, unless it is hidden under
		// the register page or the terms page, which resume with it (e.g. back from the camera).
		if (!isHidden()) {
			activity.setCurrentTag("SignUpTag");
			activity.getSupportActionBar().setTitle(Utils.setFont(activity, getString(R.string.actionbarTitleSignup), "medium"));	
		}
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
	    // Only tasks still running are cancelled. A cancelled AsyncTask calls onCancelled instead
	    // of onPostExecute, so no result handling runs after the view is gone.
	    if ((taskCreateFacebook != null) && (taskCreateFacebook.getStatus() == AsyncTask.Status.RUNNING)) {
	    	taskCreateFacebook.cancel(true);
	    }
	    if ((taskLoginTwitter != null) && (taskLoginTwitter.getStatus() == AsyncTask.Status.RUNNING)) {
	    	taskLoginTwitter.cancel(true);
	    }
	    if ((taskCreateTwitter != null) && (taskCreateTwitter.getStatus() == AsyncTask.Status.RUNNING)) {
	    	taskCreateTwitter.cancel(true);
	    }
	    super.onDestroyView();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    // Closes any leftover Facebook session and clears its token. Each time the screen is
	    // created, a Facebook tap then goes through a fresh login.
	    if (Session.getActiveSession() != null) {
	    	Session.getActiveSession().closeAndClearTokenInformation();
	    }
	    // This one file holds the domain, the Twitter flag and the stored
	    // login data.
	    mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    // Created here so stopProgressBar always has a dialog to check, even if onPause runs
	    // before any sign-up step. setProgressBar replaces it with a new one.
	    progressDialog = new ProgressDialog(getActivity());
	    super.onActivityCreated(savedInstanceState);
	}


    /**
     * Sends the five Facebook values to the server in the background and returns the server's User
     * result, which may be null.
     */
    class TaskCreateUserFacebook extends AsyncTask<String, Void, User> {
    	/**
    	 * Kept for onPostExecute, which stores it under facebook_id.
    	 */
    	private String userID;
    	
        @Override
        protected User doInBackground(String... params) {
        	userID = params[0];
        	String urbanAirshipID = null;
        	// The push registration id is optional. Null is sent when the push manager has none
        	// yet.
        	if (PushManager.shared().getAPID() != null) {
        		urbanAirshipID = PushManager.shared().getAPID();
        	}
        	
            // The server domain defaults to 1 when no "domain" value has been stored.
            return MivoroAPI.createViaFacebook(mSharedPreferences.getInt("domain", 1), params[0], params[1], params[2], params[3], params[4], urbanAirshipID);
        }

        @Override
        protected void onPostExecute(User result) {
            super.onPostExecute(result);
            stopProgressBar();
			// Results that arrive after the fragment has left its activity are dropped, because
			// getActivity would return null then.
			if (isAdded()) {
				// Reported before the result is checked, so failures and a null result are
				// reported too.
				callbackMixPanel.OnSignUpMixPanel_SignUp(result, "Facebook");
	            if (result != null && result.success) {
	                SharedPreferences.Editor e = mSharedPreferences.edit();
	                e.putString("user_token", result.user_token);
	                e.putString("facebook_id", userID);
	                e.putBoolean("is_facebook_login", true);
	                // The server returns user_id as a decimal string, so it is parsed here into
	                // the long the preferences store.
	                e.putLong("user_id", Long.parseLong(result.user_id));
	                e.putString("username", result.username);
	                if (result.photo_url != null) {
		                e.putString("pic_url", result.photo_url);
	                }
	                // commit writes to disk synchronously, so the host can read the new token as
	                // soon as onRegistered runs.
	                e.commit();
	                if (callbackRegistered != null) {
	                	callbackRegistered.onRegistered();
	                }
	            } else if (result != null && !result.success && result.errors == null) {
	            	// This branch handles an answer with success false and no error list. The
	            	// Facebook session is closed so the next tap logs in again.
	            	if (Session.getActiveSession() != null) {
	                	Session.getActiveSession().closeAndClearTokenInformation();
	        	    }
	            	Toast.makeText(getActivity(), "Could not reach server.", Toast.LENGTH_LONG).show();
	            } else {
	            	if (Session.getActiveSession() != null) {
	                	Session.getActiveSession().closeAndClearTokenInformation();
	        	    }
					// A null result also lands here and ends with the general error message.
					String errorMsg = "";
					if (result != null && result.errors != null) {
						for(com.mivoro.api.models.Error error: result.errors){
							// Only codes from 1000 to 1999 are shown, and the last match in the
							// list wins. For example, codes 1002 then 1500 show the 1500 text,
							// while a list holding only 2001 falls back to errorGeneral.
							if(Integer.parseInt(error.error_code) >= 1000 && Integer.parseInt(error.error_code) < 2000){
								errorMsg = error.error_description;
							}
						}
					}
					if (errorMsg.length() == 0) {
						errorMsg = getString(R.string.errorGeneral);
					}
					
					AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
					errorDialog.setTitle("Registration Error");
					errorDialog.setMessage(errorMsg);
					errorDialog.setCancelable(true);
					errorDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = errorDialog.create();
					alert.show();
	            }
			}
        }
    }
    
    /**
     * Sends the stored Twitter id, token, token secret and screen name to the server in the
     * background. On success it saves the session and calls onRegistered on the host activity
     * directly, not through callbackRegistered.
     */
    class TaskCreateUserTwitter extends AsyncTask<String, Void, User> {

        @Override
        protected User doInBackground(String... params) {
        	String urbanAirshipID = null;
        	if (PushManager.shared().getAPID() != null) {
        		urbanAirshipID = PushManager.shared().getAPID();
        	}
        	
            // The domain defaults to 1, as in the Facebook task. The push id is passed as null
            // when none exists.
            return MivoroAPI.createViaTwitter(mSharedPreferences.getInt("domain", 1), params[0], params[1], params[2], params[3], urbanAirshipID);
        }

        @Override
        protected void onPostExecute(User result) {
            super.onPostExecute(result);
            stopProgressBar();
            callbackMixPanel.OnSignUpMixPanel_SignUp(result, "Twitter");
            if (result != null && result.success) {
                SharedPreferences.Editor e = mSharedPreferences.edit();
                e.putString("user_token", result.user_token);
                e.putLong("user_id", Long.parseLong(result.user_id));
                e.putString("username", result.username);
                if (result.photo_url != null) {
	                e.putString("pic_url", result.photo_url);
                }
                e.commit();
                // Called only after commit, so the saved token and user id are in place when the
                // host reacts.
                activity.onRegistered();
            } else if (result != null && !result.success && result.errors == null) {
            	// This is the no-error-list failure case, shown with a shorter toast than the
            	// Facebook task uses.
            	Toast.makeText(getActivity(), "Could not reach server.", Toast.LENGTH_SHORT).show();
            }else {
            	
            	// Uses the same code selection as the Facebook task: the last error with a code in
            	// the 1000 to 1999 range, otherwise errorGeneral.
            	String errorMsg = "";
            	if(result != null && result.errors != null){
	            	for(com.mivoro.api.models.Error error: result.errors){
						if(Integer.parseInt(error.error_code) >= 1000 && Integer.parseInt(error.error_code) < 2000){
							errorMsg = error.error_description;
						}
					}
            	}
            	
            	if(errorMsg.length() == 0){
            		errorMsg = getString(R.string.errorGeneral);
            	}
            	
				// The dialog is built on the stored host activity rather than on getActivity.
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(activity);
				errorDialog.setTitle("Registration Error");
				errorDialog.setMessage(errorMsg);
				errorDialog.setCancelable(true);
				errorDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = errorDialog.create();
				alert.show();
            }
        }
    }
    
    /** TWITTER!!! **/
    class TaskLoginTwitter extends AsyncTask<Void, Void, RequestToken> {

    	@Override
        protected RequestToken doInBackground(Void... params) {
    		// Requests an OAuth request token with the app's callback URI, so the browser can hand
    		// the result back to the app. Null means no token was obtained.
    		return TwitterUtil.getInstance().getRequestToken("oauth://mivoroApp", true);
        }
    	
    	@Override
    	protected void onPostExecute(RequestToken result) {
    		super.onPostExecute(result);
    		stopProgressBar();
    		if (result != null) {
    			try {
	        		// Switches the authentication URL to https and opens it in a browser. Any
	        		// failure here, such as no activity to handle the intent, shows a toast
	        		// instead.
	        		String url = result.getAuthenticationURL().replace("http://", "https://");
	        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    			} catch (Exception e) {
    				Toast.makeText(getActivity(), "Could not obtain twitter information. Please try another form of registration.", Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(getActivity(), "Could not obtain twitter information. Please try again.", Toast.LENGTH_LONG).show();
    		}
    	}
    	
    }
    
    /**
     * Reads the stored login flag under its exact key. It is false when the key was never written,
     * which sends taps into the OAuth flow.
     */
    private boolean isTwitterLoggedInAlready() {
    	return mSharedPreferences.getBoolean("isTwitterLogedIn", false);
	}
    
    public void setProgressBar(String text) {
    	// A new dialog is built on every call, so stopProgressBar only dismisses the most recent
    	// one.
    	progressDialog = new ProgressDialog(getActivity());
	    progressDialog.setCanceledOnTouchOutside(false);
	    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling with the back key dismisses the dialog, since touches outside it are
				// ignored.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	    progressDialog.setMessage(text);
	    progressDialog.show();
    }
    
    public void stopProgressBar() {
    	// Exceptions are swallowed, for example when the dialog's window has already gone with its
    	// activity.
    	try {
    		if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
    	} catch (Exception e) {
    	}
    }
    
}
