/*
 * Onboarding screen that offers three invite options and a continue action, passing each tap to
 * the host activity through OnInviteOptionSelected. The three option rows report fixed codes 0, 1
 * and 2 (Facebook, Twitter and address book rows), and continue calls onContinueSelected. The host
 * must be an OnBoard, which onAttach checks before casting it to the callback interface. onCreate
 * hides the host's action bar and onDestroy shows it again; the progress dialog methods let the
 * host show or clear a message while this screen is up.
 */
package com.dorsaza.mivoro.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsaza.mivoro.OnBoard;
import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.ActionTextSpan;

/*
 * InviteFriendsFragment
 * 
 * Purpose: Facilitate selection of social media contacts
*/
public class InviteFriendsFragment extends Fragment {
	
	private ProgressDialog progressDialog;
	/**
	 * OnSocialOptionSelected receives 0 for the Facebook row, 1 for Twitter and 2 for the address
	 * book.
	 */
	public interface OnInviteOptionSelected{
		public void OnSocialOptionSelected(int optionType);
		public void onContinueSelected();
	}

	/**
	 * Host cast in onCreate and used to hide the action bar there and show it again in onDestroy.
	 */
	private OnBoard activity;
	private RelativeLayout layoutFacebook, layoutTwitter, layoutAddressBook;
	private TextView txtContinue;
	private OnInviteOptionSelected callbackContinue;
	private RelativeLayout layoutOverall;
	
	private ActionTextSpan spanFont;
	
	/*
	 * Generic constructor 
	 */
	public InviteFriendsFragment() {
	}
  
	/*
	 * Initializes fragment
	 */
	public static InviteFriendsFragment newInstance() {
		return new InviteFriendsFragment();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		activity = (OnBoard)getActivity();
		
		// Any exception while hiding the action bar is ignored.
		try {
			activity.getSupportActionBar().hide();
		}
		catch (Exception e) {	
		}
		// Created in onCreate, so setProgressBar and stopProgressBar can be used any time after
		// it.
		progressDialog = new ProgressDialog(activity);
		spanFont = new ActionTextSpan(activity, "medium");
	}
	/*
	 * Creates view for the fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
        View v = inflater.inflate(R.layout.fragment_invite_friends_onboarding, container, false);
        layoutFacebook = (RelativeLayout) v.findViewById(R.id.layoutType1);
        layoutTwitter = (RelativeLayout) v.findViewById(R.id.layoutType2);
        layoutAddressBook = (RelativeLayout) v.findViewById(R.id.layoutType3);
        txtContinue = (TextView) v.findViewById(R.id.txtContinue);
        layoutOverall = (RelativeLayout) v.findViewById(R.id.layoutInviteFriends);
        
        TextView titleFacebook = (TextView) v.findViewById(R.id.txtTitleFace);
        TextView titleTwitter = (TextView) v.findViewById(R.id.txtTitleTwitter);
        TextView titleAddress = (TextView) v.findViewById(R.id.txtTitleAddress);
        TextView txtFindFriendsOnMivoro = (TextView) v.findViewById(R.id.txtFindFriendsOnMivoro);
        
        txtContinue.setTypeface(spanFont.getCurrentTypeface());
        titleFacebook.setTypeface(spanFont.getCurrentTypeface());
        titleTwitter.setTypeface(spanFont.getCurrentTypeface());
        titleAddress.setTypeface(spanFont.getCurrentTypeface());
        txtFindFriendsOnMivoro.setTypeface(spanFont.getCurrentTypeface());
        
        // When Utils.hasICS() returns true the blurred drawable is used; otherwise a plain color
        // fills the background.
        if (Utils.hasICS()) {
        	layoutOverall.setBackgroundResource(R.drawable.blurred_bg); 
        }
        else {
        	layoutOverall.setBackgroundResource(R.color.bg_find_friend_onboard);
        }
        layoutFacebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each click handler checks for null because onDetach clears the callback while
				// the views may still receive taps.
				if (callbackContinue != null) {
					callbackContinue.OnSocialOptionSelected(0);
				}
			}
		});
        
        layoutTwitter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (callbackContinue != null) {
					callbackContinue.OnSocialOptionSelected(1);
				}
			}
		});

        layoutAddressBook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (callbackContinue != null) {
					callbackContinue.OnSocialOptionSelected(2);
				}
			}
        });
        
        // Continue goes to the host through its own callback rather than an option code.
        txtContinue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (callbackContinue != null) {
					callbackContinue.onContinueSelected();
				}
				
			}
		});
        return v;
	}

	@Override
	public void onAttach(Activity activity) {
		// Hosts other than OnBoard are rejected at attach time, before any callback is stored.
		if(!(activity instanceof OnBoard)){
			throw new ClassCastException("Activity does implement callbacks");
		}
		callbackContinue = (OnInviteOptionSelected) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		callbackContinue = null ;
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// Restores the action bar that onCreate hid.
		activity.getSupportActionBar().show();
		super.onDestroy();
	}
	
	/**
	 * Back cancels the dialog, and the listener dismisses it if it is still showing.
	 */
	public void setProgressBar(String message) {
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
		});
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void stopProgressBar() {
		// Dismisses only a showing dialog; any exception here is ignored.
		try{
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}	
		catch (Exception e){
			//Nothing to worry about
		}
	}
}
