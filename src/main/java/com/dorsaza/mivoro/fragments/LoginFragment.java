/*
 * Runs the login screen for the SignUp activity, offering three routes: email and password,
 * Facebook, and Twitter. The email and Facebook routes run AsyncTasks. Their results are written
 * to the shared preferences file, and the host activity is told through its callback interfaces.
 * Facebook login starts from a LoginButton session callback, which first makes a Graph /me request
 * for the email. Twitter login fetches an OAuth request token and opens its authentication page in
 * a browser. The lifecycle order matters: onAttach binds the callbacks, onCreate takes the SignUp
 * activity, and onActivityCreated opens the preferences every task reads. A single progressDialog
 * field is shared by all three flows.
 */
package com.dorsaza.mivoro.fragments;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.dorsaza.mivoro.interfaces.OnWebviewStarted;
import com.dorsaza.mivoro.utils.TwitterUtil;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.ActionTextSpan;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.User;
import com.urbanairship.push.PushManager;

import java.util.Arrays;

import twitter4j.auth.RequestToken;

public class LoginFragment extends Fragment {
	/**
	 * Passed to the host's OnWebviewStarted callback when the forgot-password text is tapped.
	 */
	private final String FORGOT_PASSWORD_URL = "http://app.example/api/forgotpassword";
	/**
	 * Implemented by the host activity. onLogin is called only after a successful email or
	 * Facebook login, once the user keys have been committed to preferences.
	 */
	public interface ILogin {
		void onLogin();
    }
	public static LoginFragment newInstance() {
		return new LoginFragment();
	}
	
	/**
	 * Called after every email or Facebook attempt, successful or not, with the source "Email" or
	 * "Facebook". The user may be null when the request returned nothing.
	 */
	public interface IMixPanelEvent_Login{
		void OnLoginMixPanel_Login(User user, String source);
	}
	/**
	 * Set in onAttach and cleared in onDetach, like the other two callbacks.
	 */
	public IMixPanelEvent_Login callbackMixPanel;
	private OnWebviewStarted callbackTerms;
	private ILogin callbackLogin;
	private SignUp mainActivity;
	private SharedPreferences mSharedPreferences;
	/**
	 * One file holds both the "domain" setting and the user keys saved after login.
	 */
	private final String PREFS_NAME = "mivoroPrefFile";
	  
	private EditText edtEmail, edtPassword;
	private ImageView imgEmailCheck, imgPasswordCheck;
	private LoginButton btnFacebookLogin;
	private TextView txtTitleFacebook, txtTitleTwitter, txtForgotPassword;
	private RelativeLayout layoutFacebook, layoutTwitter;
	private ActionTextSpan spanFont;
	/**
	 * Set true in onCreate and false in onDestroy. The Graph /me callback checks it before
	 * starting a Facebook login task.
	 */
	private boolean isActivityActive;
	//Action Bar
	private Menu menu;
	
	/**
	 * Each task is kept in a field so onDestroy can cancel it if it is still running.
	 */
	private TaskLogin taskLogin;
	private TaskLoginFacebook taskLoginViaFacebook;
	private TaskLoginTwitter taskLoginViaTwitter;
	
	/**
	 * Replaced by a new dialog on every setProgressBar call, so stopProgressBar dismisses only the
	 * most recently shown one.
	 */
	private ProgressDialog progressDialog;
	  
	@Override
    public void onCreate (Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu would not run and the menu field used by the
		// TextWatchers would never be set.
		this.setHasOptionsMenu(true);
		isActivityActive = true;
		// The cast cannot fail here, because onAttach has already rejected any activity that is
		// not a SignUp.
		mainActivity = (SignUp) getActivity();
		spanFont = new ActionTextSpan(mainActivity, "regular");
    	super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_login, container, false);
			
		edtEmail = (EditText)v.findViewById(R.id.edtEmail);
		edtPassword = (EditText)v.findViewById(R.id.edtPassword);
		imgEmailCheck = (ImageView)v.findViewById(R.id.imgEmailCheck);
		imgPasswordCheck = (ImageView)v.findViewById(R.id.imgPasswordCheck);
		layoutFacebook  = (RelativeLayout)v.findViewById(R.id.layoutFacebook);
		layoutTwitter  = (RelativeLayout)v.findViewById(R.id.layoutTwitter);
		btnFacebookLogin = (LoginButton)v.findViewById(R.id.btnFaceConnect);
		txtTitleFacebook = (TextView)v.findViewById(R.id.txtTitleFacebook);
		txtTitleTwitter = (TextView)v.findViewById(R.id.txtTitleTwitter);
		txtForgotPassword = (TextView)v.findViewById(R.id.txtForgotPassword);
		
		// Rewrites the layout texts through Utils.setFont so they use the app's "regular" font.
		// The forgot-password label is also underlined.
		txtTitleFacebook.setText(Utils.setFont(mainActivity, txtTitleFacebook.getText().toString(), "regular"));
		txtTitleTwitter.setText(Utils.setFont(mainActivity, txtTitleTwitter.getText().toString(), "regular"));
		txtForgotPassword.setText(Utils.setFontUnderLine(mainActivity, R.string.txtForgotPassword, "regular"));
		
		edtEmail.setHint(Utils.setFont(mainActivity, edtEmail.getHint().toString(), "regular"));
		edtPassword.setHint(Utils.setFont(mainActivity, edtPassword.getHint().toString(), "regular"));
		
		// Typed text in the two fields uses the same typeface as their styled hints.
		edtEmail.setTypeface(spanFont.getCurrentTypeface());
		edtPassword.setTypeface(spanFont.getCurrentTypeface());
		
		txtForgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the forgot-password page through the host activity, passing this fragment
				// as the caller.
				callbackTerms.onTermsSelected(FORGOT_PASSWORD_URL, getString(R.string.titleForgotPassword), LoginFragment.this);
			  }
		});
		
		edtEmail.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The email clear icon is shown only while the field holds text.
				int visibility = View.INVISIBLE;
				if(edtEmail.getText().toString().length() > 0) {
					visibility = View.VISIBLE;
				}
				imgEmailCheck.setVisibility(visibility);
				
				// The login menu icon stays on the dimmed variant unless both fields are
				// non-empty. For example, email "a" with an empty password keeps the dimmed arrow.
				int continueResource = R.drawable.icon_arrow_next_50;
				if(edtEmail.getText().toString().length() > 0 && edtPassword.getText().toString().length() > 0) {
					continueResource = R.drawable.icon_arrow_next;
				}
				// The try swallows any failure from the menu lookup, for example before
				// onCreateOptionsMenu has stored the menu.
				try {
					MenuItem item = menu.findItem(R.id.menuActionLogin);
					item.setIcon(continueResource);
				} catch(Exception e) {}
			}
		});
		
		edtPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				int visibility = View.INVISIBLE;
				if(edtPassword.getText().toString().length() > 0) {
					visibility = View.VISIBLE;
				}
				imgPasswordCheck.setVisibility(visibility);
				
				// Same rule as for the email field, so the icon reflects both fields whichever one
				// changed last.
				int continueResource = R.drawable.icon_arrow_next_50;
				if(edtEmail.getText().toString().length() > 0 && edtPassword.getText().toString().length() > 0) {
					continueResource = R.drawable.icon_arrow_next;
				}
				try {
					MenuItem item = menu.findItem(R.id.menuActionLogin);
					item.setIcon(continueResource);
				} catch(Exception e) {}
			}
			
		});
		
		// Pressing Done on the password keyboard starts the same email login as the menu action.
		// This path also checks connectivity first.
		edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {      
			  @Override
			  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				  if(actionId == EditorInfo.IME_ACTION_DONE) {
					  if (edtEmail.getText().toString().length() > 0 && edtPassword.getText().toString().length() > 0) {
						  if (Utils.isOnline(getActivity())) {
							  setProgressBar(getString(R.string.progressLogin));
							  
							  taskLogin = new TaskLogin();
							  
							  // On Honeycomb and later, THREAD_POOL_EXECUTOR lets this task run
							  // alongside other AsyncTasks instead of queuing on the serial
							  // executor.
							  if (Utils.hasHoneycomb()) {
								  taskLogin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, edtEmail.getText().toString(), edtPassword.getText().toString());
							  } else {
								  taskLogin.execute(edtEmail.getText().toString(), edtPassword.getText().toString());
							  }
						  } else {
							  Toast.makeText(getActivity(), R.string.errorConnectToInternetGeneral, Toast.LENGTH_SHORT).show();
						  }
					  } else {
						  Toast.makeText(getActivity(), getString(R.string.errorEnteredBothEmailPassword), Toast.LENGTH_SHORT).show();
					  }
				  }
				  // Returning false leaves the action unconsumed, so the default handling of the
				  // Done key still runs.
				  return false;
			  }
		});
		
		// Clearing the field triggers its TextWatcher, which then hides this icon and dims the
		// login arrow.
		imgEmailCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edtEmail.setText("");
			}
		});
		
		imgPasswordCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edtPassword.setText("");
			}
		});
		
		layoutTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					// The Twitter route only fetches a request token here. The browser step
					// happens in TaskLoginTwitter.onPostExecute.
					setProgressBar(getString(R.string.progressLogin));
					taskLoginViaTwitter = new TaskLoginTwitter();
					if (Utils.hasHoneycomb()) {
						taskLoginViaTwitter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						taskLoginViaTwitter.execute();
					}
			}
		});
		
		layoutFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					setProgressBar(getString(R.string.progressLogin));
					// Forwards the tap to the LoginButton. The session status callback below then
					// drives the rest of the Facebook flow.
					btnFacebookLogin.performClick();
			}
		});
		
		// The email permission is requested so the /me response can include the email the Facebook
		// task needs.
		btnFacebookLogin.setReadPermissions(Arrays.asList("basic_info", "email"));
		
        btnFacebookLogin.setOnErrorListener(new LoginButton.OnErrorListener() {
            @Override
            public void onError(FacebookException error) {
            }
        });
        
        btnFacebookLogin.setReadPermissions(Arrays.asList("basic_info", "email"));
        
        // Runs on each session state change. When the session is open, a /me request fetches the
        // user. Any other state just dismisses the progress dialog.
        btnFacebookLogin.setSessionStatusCallback(new Session.StatusCallback() {
            @Override
            public void call(final Session session, SessionState state, Exception exception) {
                if (session.isOpened()) {
                	// make request to the /me API
                	setProgressBar(getString(R.string.progressLogin));
                	Request.newMeRequest(session, new Request.GraphUserCallback() {
                		@Override
          			  	public void onCompleted(GraphUser user, Response response) {
							try {
								// Skips the login if the fragment was destroyed while the Graph
								// request was in flight.
								if(isActivityActive) {
							    	Session session = Session.getActiveSession();
							    	if (session.getAccessToken() != null && session.getAccessToken().length() > 0) {
										// Stays empty when the Graph user has no email field, for
										// example if the permission was refused. That empty value
										// leads to the session-closing branch below.
										String email = "";
										try{
											email = user.getInnerJSONObject().getString("email");
										} catch(Exception e){
											e.printStackTrace();
										}
										if (email != null && email.length() > 0) {
											// Dismisses the dialog shown before the /me request,
											// then shows a new one for the server login.
											stopProgressBar();
											setProgressBar(getString(R.string.progressLogin));
											taskLoginViaFacebook = new TaskLoginFacebook();
											//Asynctask
											if (Utils.hasHoneycomb()) {
												taskLoginViaFacebook.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user.getId(), session.getAccessToken(), email, user.getFirstName(), user.getLastName());
											} else {
												taskLoginViaFacebook.execute(user.getId(), session.getAccessToken(), email, user.getFirstName(), user.getLastName());
											}
										} else {
											// Closing the session means the next Facebook tap
											// starts a fresh login instead of reusing this token.
											if (Session.getActiveSession() != null) {
												Session.getActiveSession().closeAndClearTokenInformation();
            								}
											Toast.makeText(getActivity(), R.string.errorObtainFacebookInfo, Toast.LENGTH_SHORT).show();
										}
									}
								}
							} catch(Exception e) {
							}
        				  }
        				}).executeAsync();
                } else {
                	stopProgressBar();
                }
            }
        });
		return v;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is forwarded to the active Facebook Session so it can finish the login
        // dialog's flow and fire the status callback.
        super.onActivityResult(requestCode, resultCode, data);
        if (!(Session.getActiveSession() == null)) {
        	Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
        }
    }
	
	@Override 
	public void onAttach(Activity activity) {
		// Only SignUp is accepted. The three casts that follow also require SignUp to implement
		// all three interfaces, or a ClassCastException is thrown.
		if (!(activity instanceof SignUp)) {
			throw new ClassCastException("Activity does implement callbacks");
		}
		callbackTerms = (OnWebviewStarted) activity;
		callbackLogin = (ILogin) activity;
		callbackMixPanel = (IMixPanelEvent_Login)activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		// Once the callbacks are cleared, the tasks' isAdded checks stop them from being used
		// after detach.
		callbackTerms = null;
		callbackLogin = null;
		callbackMixPanel = null;
		super.onDetach();
    }
	
	@Override
	public void onDestroy () {
		isActivityActive = false;
		if (taskLogin != null && taskLogin.getStatus() == AsyncTask.Status.RUNNING ) {
			// cancel(true) interrupts the background work. A cancelled AsyncTask runs onCancelled
			// instead of onPostExecute, so no result handling happens afterwards.
			taskLogin.cancel(true);
		}
		
		if (taskLoginViaFacebook != null && taskLoginViaFacebook.getStatus() == AsyncTask.Status.RUNNING ) {
			taskLoginViaFacebook.cancel(true);
		}
		
		if (taskLoginViaTwitter != null && taskLoginViaTwitter.getStatus() == AsyncTask.Status.RUNNING ) {
			taskLoginViaTwitter.cancel(true);
		}
	  	  
	  	super.onDestroy();
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		// Any Facebook session left from before is closed and cleared, so the login screen always
		// starts signed out of Facebook.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}

		// The same file holds "domain", read by the login tasks, and the user
		// keys written after a successful login.
		mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Gives stopProgressBar a dialog object to check even before any flow has started one.
		progressDialog = new ProgressDialog(getActivity());
		
		mainActivity.getSupportActionBar().setTitle(Utils.setFont(mainActivity, getString(R.string.actionbarTitleLogin), "medium"));
		
		super.onActivityCreated(savedInstanceState);
    }
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so the TextWatchers can swap the login icon.
		this.menu = menu;
		inflater.inflate(R.menu.login, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuActionLogin:
                // The menu action checks only that both fields are non-empty. It does not check
                // connectivity as the Done-key path does.
                if (edtEmail.getText().toString().length() > 0 && edtPassword.getText().toString().length() > 0) {
                	//progress bar
                	setProgressBar(getString(R.string.progressLogin));
                	
                	//AsyncTask
                	taskLogin = new TaskLogin();
                	if (Utils.hasHoneycomb()) {
                		taskLogin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, edtEmail.getText().toString(), edtPassword.getText().toString());
		            } else {
		            	taskLogin.execute(edtEmail.getText().toString(), edtPassword.getText().toString());
		            }
                } else {
                	Toast.makeText(getActivity(), R.string.errorEnteredBothEmailPassword, Toast.LENGTH_SHORT).show();
                }
                // Returning true consumes the item even when validation fails and only a toast is
                // shown.
                return true;
            default:
            	return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	public void onPause () {
		// Dismissing on pause keeps the dialog from outliving the visible screen, for example
		// while the Twitter browser page is open.
		stopProgressBar();
		super.onPause();
	}
	
	/**
	 * Builds a new dialog each call. Tapping outside is ignored, but the back key cancels it and
	 * the listener dismisses it.
	 */
	public void setProgressBar(String text) {
		progressDialog = new ProgressDialog(getActivity());
    	progressDialog.setCanceledOnTouchOutside(false);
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
	
	/**
	 * Any exception from the dismiss, such as one from a window that is already gone, is ignored.
	 */
	public void stopProgressBar() {
    	try {
    		if (progressDialog.isShowing()) {
    			progressDialog.dismiss();
    		}
    	} catch (Exception e) { }
    }
	
	/**
	 * Runs the email login. params[0] is the email and params[1] is the password, in the order
	 * both callers pass them.
	 */
	class TaskLogin extends AsyncTask<String, Void, User> {
		@Override
		 protected User doInBackground(String... params) {
			 	// The Urban Airship APID is sent when one is available. Otherwise null is passed
			 	// to the API.
			 	String urbanAirshipID = null;
			    	 if (PushManager.shared().getAPID() != null) {
		            	urbanAirshipID = PushManager.shared().getAPID();
			    	 }
			    	 // If no "domain" key has been stored, domain 1 is used.
			    	 return MivoroAPI.loginEmail(mSharedPreferences.getInt("domain", 1), params[0], params[1], urbanAirshipID);
		 }
		 
		 @Override
		 protected void onPostExecute(User result) {
		     super.onPostExecute(result);
		     
		     if (isAdded()) {
		    	 // Reported before the success check, so failed and null results are logged as
		    	 // well.
		    	 callbackMixPanel.OnLoginMixPanel_Login(result,"Email");		
		    	 stopProgressBar();
			     if (result != null && result.success) {
			    	SharedPreferences.Editor e = mSharedPreferences.edit();
			    	e.putString("user_token", result.user_token);
					// user_id arrives as a string and is stored as a long. A non-numeric value
					// throws NumberFormatException here, before commit and before onLogin.
					e.putLong("user_id", Long.parseLong(result.user_id));
					e.putString("username", result.username);
					if(result.photo_url != null) {
						e.putString("pic_url", result.photo_url);
					}
					// commit writes synchronously, so the stored keys are readable by the time
					// onLogin runs.
					e.commit();
				    	
					callbackLogin.onLogin();
			     } else {
			    	 if (result == null) {
			    		 Toast.makeText(getActivity(), R.string.errorGeneral, Toast.LENGTH_SHORT).show();
			    	 } else {
			    		 String errorMsg = "";
			    		 // Keeps the description of the last error whose code is from 1000 to
			    		 // 1999. For example, codes "1003" then "2001" give 1003's text. If no
			    		 // error code is in that range, the generic message is used.
			    		 if (result.errors != null) {
			    			 for (com.mivoro.api.models.Error error : result.errors) {
	   	    					 if (Integer.parseInt(error.error_code) >= 1000 && Integer.parseInt(error.error_code) < 2000) {
	   	    						 errorMsg = error.error_description;
	   	    					 }
	     	    			 }
						 }
	     	    		 
	     	    		 if (errorMsg.length() == 0) {
	     	    			 errorMsg = getString(R.string.errorGeneral);
	     	    		 }
			    		 
			    		 //alert error message
				    	final AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
				 		errorDialog.setTitle(R.string.alertTitleErrorLogin);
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
	 }
	
	class TaskLoginFacebook extends AsyncTask<String, Void, User> {
		private String facebookID;

		@Override
		 protected User doInBackground(String... params) {
			 	// Kept for onPostExecute, which stores it as facebook_id. params[0] is the
			 	// Facebook user id and params[1] the access token.
			 	facebookID = params[0];
			 	String urbanAirshipID = null;
			 	User user = null;
			    try {
			    	 if (PushManager.shared().getAPID() != null) {
		            	urbanAirshipID = PushManager.shared().getAPID();
			    	 }
			    	 
			    	 // Any exception here leaves user null, which onPostExecute reports as a
			    	 // general error.
			    	 user = MivoroAPI.loginEmailViaFacebook(mSharedPreferences.getInt("domain", 1), params[0], params[1], urbanAirshipID);
		         } catch (Exception e) {
		         }
		         return user;
		 }
		 
		 @Override
		 protected void onPostExecute(User result) {
		     super.onPostExecute(result);
		     // Unlike the email task, this dismisses the dialog before the isAdded check, so it is
		     // closed even when the fragment is detached.
		     stopProgressBar();
		     if (isAdded()) {
		    	 callbackMixPanel.OnLoginMixPanel_Login(result,"Facebook");
			     if (result != null && result.success) {
			    	//put data to sharepreference
			    	SharedPreferences.Editor e = mSharedPreferences.edit();
			    	e.putString("user_token", result.user_token);
					e.putString("username", result.username);
					e.putLong("user_id", Long.parseLong(result.user_id));
					// Marks this login as coming from Facebook and stores the Facebook id next to
					// the server's user keys.
					e.putBoolean("is_facebook_login", true);
					e.putString("facebook_id", facebookID);

					if(result.photo_url != null){
						e.putString("pic_url", result.photo_url);
					}
					e.commit();
				    	
					// The callback is checked for null here, unlike in the email task.
					if (callbackLogin != null) {
						callbackLogin.onLogin();
					}
			     } else {
			    	 if(result == null){
			    		 // On any failure the Facebook session is closed, so another attempt goes
			    		 // through the LoginButton again.
			    		 if (Session.getActiveSession() != null) {
								Session.getActiveSession().closeAndClearTokenInformation();
							}
			    		 
			    		 Toast.makeText(getActivity(), R.string.errorGeneral, Toast.LENGTH_SHORT).show();
			    	 } else {
			    		 if (Session.getActiveSession() != null) {
								Session.getActiveSession().closeAndClearTokenInformation();
							}
			    		 
			    		 String errorMsg = "";
		    			 // The error dialog is built only while the activity is not finishing,
		    			 // because a dialog cannot be shown on a finishing activity.
		    			 if (!getActivity().isFinishing()) {
			    			 if (result.errors != null) {
			    				 for (com.mivoro.api.models.Error error : result.errors) {
			    					 // Uses the same last-match rule for codes 1000 to 1999 as the
			    					 // email task.
			    					 if(Integer.parseInt(error.error_code) >= 1000 && Integer.parseInt(error.error_code) < 2000) {
			    						 errorMsg = error.error_description;
			    					 }
			    				 }
			    			 }
				    		 
				    		 if(errorMsg.length() == 0 ) {
				    			 errorMsg = getString(R.string.errorGeneral);
				    		 }
				    		 
				    		//alert error message
					    	final AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
					 		errorDialog.setTitle(R.string.alertTitleErrorLogin);
					 		errorDialog.setMessage(errorMsg);
					 		errorDialog.setCancelable(true);
					 		errorDialog.setPositiveButton(android.R.string.ok,
					 			new DialogInterface.OnClickListener() {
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
		 }
	 }
	
	/**
	 * Fetches a Twitter OAuth request token in the background and then opens the authentication
	 * page.
	 */
	class TaskLoginTwitter extends AsyncTask<Void, Void, RequestToken> {
		@Override
		 protected RequestToken doInBackground(Void... params) {
			    // The second argument false is passed through to TwitterUtil unchanged. What it
			    // does is defined there.
			    return TwitterUtil.getInstance().getRequestToken("oauth://mivoroApp", false);
		 }
		 
		 @Override
		 protected void onPostExecute(RequestToken result) {
		     super.onPostExecute(result);
		     stopProgressBar();
		     if (isAdded()) {
				     if (result != null) {
				    	try {
				    		String url = result.getAuthenticationURL();
					    	// The scheme of the authentication URL is changed from http to https
					    	// before it is opened.
					    	url = url.replace("http://", "https://");
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				    	} catch (Exception e) {
				    		Toast.makeText(getActivity(), R.string.errorObtainTwitterInfo, Toast.LENGTH_LONG).show();
				    	}
				    } else {
				    	Toast.makeText(getActivity(), R.string.errorObtainTwitterInfo, Toast.LENGTH_LONG).show();
				    }
		     }
		 }
	}
}
