/*
 * Lets the user change their password from a settings screen. onCreate keeps the current action
 * bar title and replaces it, onCreateView styles the three password fields, and the save menu item
 * checks them before starting a TaskSaveProfile. That task sends the new and old password to
 * MivoroAPI.saveProfile with the domain and user token read from shared preferences, then reports
 * the result with a toast or an alert dialog and closes the progress dialog. onDestroy cancels a
 * save that is still running and puts back the kept title.
 */
package com.dorsaza.mivoro.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.SettingsPage;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.ActionTextSpan;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.User;

/**
 * Screen for changing the password: it takes the old, new and confirmation passwords and sends
 * them through MivoroAPI.saveProfile on a background task. The action bar title is swapped while
 * the screen is shown and restored in onDestroy.
 */
public class ResetPassword extends Fragment{

	// The constants
	private final String PREFS_NAME = "mivoroPrefFile";
	
	// The progress dialog and preferences
	private ProgressDialog progressDialog;
	/**
	 * Read only by TaskSaveProfile, for the "domain" int (default 1) and the "user_token" string.
	 */
	private SharedPreferences mSharedPreferences;
	
	/**
	 * Captured in onCreate before the title is replaced, and restored in onDestroy; it stays null
	 * only if onCreate did not reach the assignment.
	 */
	private String oldTitle;
	
	// The fonts
	private ActionTextSpan spanFont;

	// The parent activity
	private SettingsPage mainActivity;
		
	// The layout items
	private EditText edtOld;
	private EditText edtNewPass;
	private EditText confirmPass;
	
	// The tasks
	private TaskSaveProfile taskSaveProfile;
	
	public static ResetPassword newInstance() {
		return new ResetPassword();
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	// Without this, onCreateOptionsMenu is never called and the save item never appears.
    	setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// The host activity must be a SettingsPage, or this cast throws ClassCastException.
		mainActivity = (SettingsPage) getActivity();
		
		// Get the preferences
		mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// Set the progress bar
        progressDialog = new ProgressDialog(this.getActivity());
        
        // The title must be read before the next line overwrites it, otherwise onDestroy would
        // restore the new title.
        oldTitle = mainActivity.getSupportActionBar().getTitle().toString();
        mainActivity.getSupportActionBar().setTitle(Utils.setFont(this.getActivity(), R.string.actionbarTitleChangePassword, "medium")); 
        
		// Created here because onCreate runs before onCreateView, which reads this span's typeface
		// for the three fields.
		spanFont = new ActionTextSpan(mainActivity, "regular");
		
	}
    
	@Override
    public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_password, container, false);
		
		edtOld = (EditText) view.findViewById(R.id.edtOldPassword);
		edtNewPass = (EditText) view.findViewById(R.id.edtNewPassword);
		confirmPass = (EditText) view.findViewById(R.id.edtConfirmPassword);
		
		// Each hint is rebuilt through Utils.setFont, so every field in fragment_password needs a
		// hint.
		edtOld.setHint(Utils.setFont(mainActivity, edtOld.getHint().toString(), "regular"));
		edtNewPass.setHint(Utils.setFont(mainActivity, edtNewPass.getHint().toString(), "regular"));
		confirmPass.setHint(Utils.setFont(mainActivity, confirmPass.getHint().toString(), "regular"));
		
		edtOld.setTypeface(spanFont.getCurrentTypeface());
		edtNewPass.setTypeface(spanFont.getCurrentTypeface());
		confirmPass.setTypeface(spanFont.getCurrentTypeface());
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
	
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Supplies the menuSettings item that onOptionsItemSelected treats as the save action.
		inflater.inflate(R.menu.menu_settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the save item as handled; any other item gets the value from super instead.
        boolean result = true;
        switch (item.getItemId()) {

        case R.id.menuSettings:
        	// See if the passwords are matching
			String errorMsg = "";
			
			// All three fields must be non-empty before the match check runs. For example, an
			// empty old password gives errorFillInEditText even when the new and confirm fields
			// match.
			if(confirmPass.getText().toString().length() > 0 &&
					edtNewPass.getText().toString().length() > 0 &&
					edtOld.getText().toString().length() > 0)
			{
				// An exact, case-sensitive comparison, so "Abc" and "abc" give
				// errorMatchingPasswords.
				if(confirmPass.getText().toString().equals(edtNewPass.getText().toString()))
				{
					// The dialog is shown before the task starts, so the task's stopProgressBar
					// always has a showing dialog to dismiss.
					setProgressBar(getString(R.string.progressSaveProfile));

			       	// Initiate the task.
					taskSaveProfile = new TaskSaveProfile(false);
					
					// On Honeycomb and later, executeOnExecutor with the thread pool runs the save
					// in parallel rather than on the serial default executor. The array order
					// matters: doInBackground reads index 0 as the new password and index 1 as the
					// old one.
					if(Utils.hasHoneycomb())
					{
						taskSaveProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
								new String[] {
										edtNewPass.getText().toString(),
										edtOld.getText().toString()
									});
					}
					else
					{
						taskSaveProfile.execute(
								new String[] {
								edtNewPass.getText().toString(),
								edtOld.getText().toString() }
								);
					}
				}
				else
					errorMsg = getString(R.string.errorMatchingPasswords);
			}
			else
			{
				errorMsg = getString(R.string.errorFillInEditText);
			}
	
			// An empty message means the save task was started, so no toast appears.
			if(errorMsg.length() > 0)
				Toast.makeText(mainActivity, errorMsg, Toast.LENGTH_SHORT).show();
			
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }
	
    @Override
    public void onDestroy()
    {
    	// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so no result
    	// dialog or toast appears, and the progress dialog is dismissed here instead.
    	if(taskSaveProfile != null && taskSaveProfile.getStatus() == AsyncTask.Status.RUNNING)
    	{
    		taskSaveProfile.cancel(true);
    		stopProgressBar();
    	}
    	// The title is restored with the same "medium" font that onCreate used.
    	if(oldTitle != null)
    	{
    		mainActivity.getSupportActionBar().setTitle(Utils.setFont(this.getActivity(), oldTitle, "medium")); 
    	}
    	super.onDestroy();
    }
    
    class TaskSaveProfile extends AsyncTask<String, Void, User> {

		/**
		 * When true, onPostExecute shows no toast or dialog but still dismisses the progress
		 * dialog; the menu action always passes false.
		 */
		private boolean isSilent;
		
		public TaskSaveProfile(boolean isSilent)
		{
			this.isSilent = isSilent;
		}
		
		@Override
		protected User doInBackground(String... params) {
			// Only the two password fields are set, so saveProfile receives the other User fields
			// at their defaults.
			User alteredUser = new User();
			
			// Set the parameters
			alteredUser.password = params[0];
			alteredUser.old_password = params[1];
			
			User user = null;
			// Any failure in the call is swallowed and leaves user null, which onPostExecute
			// reports with the generic connection-error dialog.
			try
			{
				 user =  MivoroAPI.saveProfile(mSharedPreferences.getInt("domain", 1), 
    					mSharedPreferences.getString("user_token", ""), alteredUser, null, null, false, false);
			}
			catch(Exception e)
			{
			}
			
			return user;  
		}

		@Override
		protected void onPostExecute(User result) {
			super.onPostExecute(result);
			// isAdded guards against using getActivity() and getString() after the fragment has
			// left its activity.
			if(!isSilent && isAdded())
			{
				if(result != null && result.success)
				{
					Toast.makeText(ResetPassword.this.getActivity(), R.string.successGeneralUpdate, Toast.LENGTH_SHORT).show();
					
					// Finish this fragment.
					getActivity().getSupportFragmentManager().popBackStack();
					
					// Hide the keyboard
					InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
			                Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard for the focused view after the fragment has been popped.
					inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				}
				// Password change was not successful
				else if(result != null && !result.success && result.errors != null)
				{
		        	// Used unless an error code falls in the 1000-1999 range.
		        	String errorMsg = getString(R.string.errorGeneral);
		        	
		    	    if(result.errors != null)
		    	    {
		    	    	// The last matching error wins. For example, codes "1002" then "3001" show
		    	    	// 1002's description.
		    	    	for(com.mivoro.api.models.Error error : result.errors)
		    	    	{
		    	    		// Invalid Password Errors (1000-1999)
		    	            if(Integer.parseInt(error.error_code) >= 1000 && Integer.parseInt(error.error_code) < 2000)
		    	            {
		    	            		errorMsg = error.error_description;
		    	            }
		    	    	}
		    	    }
					AlertDialog.Builder errorDialog =
		                    new AlertDialog.Builder(ResetPassword.this.getActivity());
		            errorDialog.setTitle(R.string.alertTitleErrorPassword);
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

				else
				{
					// There was an error connecting to mivoro.
					AlertDialog.Builder errorDialog =
		                    new AlertDialog.Builder(ResetPassword.this.getActivity());
		            // Reached when result is null (a failed or thrown call) or when an
		            // unsuccessful result carries no error list.
		            errorDialog.setTitle(R.string.alertTitleErrorPassword);
		            errorDialog.setMessage(R.string.alertMsgErrorPassword);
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

			// Runs for every outcome, including a silent save or a detached fragment.
			stopProgressBar();
		}
    }
    
    /*
	 * Helper functions
	 */
	public void setProgressBar(String text) {
		// Pressing back cancels only the dialog; the save task keeps running and onPostExecute
		// still runs.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
		});
		progressDialog.setMessage(text);

		progressDialog.show();
	}
	
	public void stopProgressBar()
	{
		 try {
			 // Any exception from dismissing, for example after the window is gone, is swallowed.
			 if (progressDialog.isShowing())
					progressDialog.dismiss();
		 }catch(Exception e){
			 
		 }
	}

}
