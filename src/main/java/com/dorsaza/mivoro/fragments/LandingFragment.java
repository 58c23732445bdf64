/*
 * Runs the landing screen. A three-slide ViewFlipper gallery advances every four seconds through a
 * Handler runnable that posts itself again after each step. Swipes move the gallery either way and
 * restart that timer. The sign-up and login buttons hand off to the hosting activity through
 * ILeaveLandingPage, and the explore link opens HomePage in explore mode and closes this activity.
 * The handler and runnable are created in onCreateView and their pending posts are removed in
 * onDestroyView and onDestroy, so the timer lives only as long as the view.
 */
package com.dorsaza.mivoro.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorsaza.mivoro.HomePage;
import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.utils.Utils;
import com.mivoro.api.MivoroAPI;

public class LandingFragment extends Fragment {

	/**
	 * Delay in milliseconds, used for the first post, for each repost by the runnable and for the
	 * restart after a swipe.
	 */
	private final int GALLERY_CHANGE_DELAY = 4000;
	private final String PREFS_NAME = "mivoroPrefFile";
	/**
	 * Set in onAttach and cleared in onDetach; the sign-up and login click listeners call through
	 * it.
	 */
	private ILeaveLandingPage callbackLandingPage;
	private TextView txtSubTitle;
	private Button btnSignUp, btnLogin;
	private Handler handler;
	private Runnable timerRunnable;
	private TextView txtTitle, txtExplore;
	/**
	 * Holds three children indexed 0 to 2; imgIndicator shows slide_count_1, 2 or 3 to match child
	 * 0, 1 or 2.
	 */
	private ViewFlipper pager;
	private ImageView imgIndicator;
	/**
	 * X of the last ACTION_DOWN, compared with the ACTION_UP x to tell the swipe direction.
	 */
	private float lastX;
	/**
	 * Opened in onCreate and written by the title's server picker under the key "domain".
	 */
	private SharedPreferences settings;
	

	public interface ILeaveLandingPage {
		public void onSignUpActivated();
		public void onLoginActivated();
	}
	
	/**
	 * The attached Bundle carries no values yet, so callers get a fragment with non-null but empty
	 * arguments.
	 */
	public static LandingFragment newInstance() {
		
		LandingFragment frag = new LandingFragment();
		
		// supply input
		Bundle bundle = new Bundle();
		
		frag.setArguments(bundle);
		
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The debug server picker writes "domain" to this file.
		settings = getActivity().getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
	    try {
	    	// The cast throws if the activity does not implement ILeaveLandingPage; the catch
	    	// swallows it and the field stays null.
	    	callbackLandingPage = (ILeaveLandingPage)activity;

	    } catch (Exception e) {}
	    super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		callbackLandingPage = null;
		super.onDetach();
	}
	
	@Override
	public void onResume() {
		
		// make the action bar transparent and empty
		Drawable transparentBackground = getResources().getDrawable(R.drawable.actionbar_background_transparent);
		
		// Assumes the host is an ActionBarActivity; running this on every resume re-clears the bar
		// when the fragment comes back into view.
		ActionBar actionbar = ((ActionBarActivity)getActivity()).getSupportActionBar();
		
		actionbar.setIcon(android.R.color.transparent);
		actionbar.setTitle("");
		actionbar.setBackgroundDrawable(transparentBackground);
		
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.activity_landing_page, container, false);

		txtTitle = (TextView)v.findViewById(R.id.txtTitle);
		txtExplore = (TextView)v.findViewById(R.id.txtExplore);
		pager = (ViewFlipper)v.findViewById(R.id.view_flipper);
		txtSubTitle = (TextView)v.findViewById(R.id.txtSubTitle);
		imgIndicator = (ImageView)v.findViewById(R.id.imgIndicator);
		btnSignUp = (Button)v.findViewById(R.id.btnSignUp);
		btnLogin = (Button)v.findViewById(R.id.btnLogin);
		
		TextView txtGallery1 = (TextView)v.findViewById(R.id.txtGallery1);
		TextView txtGallery2 = (TextView)v.findViewById(R.id.txtGallery2);
		TextView txtGallery3 = (TextView)v.findViewById(R.id.txtGallery3);
		
		txtGallery1.setText(Utils.setFont(getActivity(), R.string.txtGalleryItem1, "regular"));
		txtGallery2.setText(Utils.setFont(getActivity(), R.string.txtGalleryItem2, "regular"));
		txtGallery3.setText(Utils.setFont(getActivity(), R.string.txtGalleryItem3, "regular"));
		
		// Each label's own layout text is read back and re-set through Utils with a font name, so
		// the XML text is kept and only its styling changes.
		txtTitle.setText(Utils.setFont(getActivity(), txtTitle.getText().toString(), "action_bar"));
		txtExplore.setText(Utils.setFontUnderLineBold(getActivity(), txtExplore.getText().toString(), "regular"));
		txtSubTitle.setText(Utils.setFont(getActivity(), txtSubTitle.getText().toString(), "regular"));
		btnSignUp.setText(Utils.setFont(getActivity(), btnSignUp.getText().toString(), "medium"));
		btnLogin.setText(Utils.setFont(getActivity(), btnLogin.getText().toString(), "medium"));
		
		// One step of the automatic gallery: it moves forward one child, wrapping from 2 back to
		// 0, and then posts itself again after GALLERY_CHANGE_DELAY so the cycle keeps going until
		// the callbacks are removed.
		timerRunnable = new Runnable() {

			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// Example: with child 1 shown, showNext brings child 2 and the indicator
						// becomes slide_count_3; with child 2 shown, the wrap to child 0 is done
						// explicitly.
						switch (pager.getDisplayedChild()) {
						case 0:
							// .. animate the index images
							pager.setInAnimation(getActivity(),
									R.anim.in_from_left);
							pager.setOutAnimation(getActivity(),
									R.anim.out_from_right);
							pager.showNext();
							imgIndicator.setImageResource(R.drawable.slide_count_2);
							break;

						case 1:
							// .. animate the index images
							pager.setInAnimation(getActivity(),
									R.anim.in_from_left);
							pager.setOutAnimation(getActivity(),
									R.anim.out_from_right);
							pager.showNext();
							imgIndicator.setImageResource(R.drawable.slide_count_3);
							break;
							
						case 2:
							// .. animate the index images
							pager.setInAnimation(getActivity(),
									R.anim.in_from_left);
							pager.setOutAnimation(getActivity(),
									R.anim.out_from_right);
							// showNext is not used here; the index is set to 0 directly so the
							// indicator and the child stay in step.
							pager.setDisplayedChild(0);
							imgIndicator.setImageResource(R.drawable.slide_count_1);
							break;
						}
					}
				});

				// schedule the next switch
				handler.postDelayed(this, GALLERY_CHANGE_DELAY);
			}
		};

		// .. delay the switching of images
		handler = new Handler();
		// The handler is created on the UI thread, so the first automatic change comes
		// GALLERY_CHANGE_DELAY after the view is built.
		handler.postDelayed(timerRunnable, GALLERY_CHANGE_DELAY);
		
		btnSignUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callbackLandingPage.onSignUpActivated();
			}
		});
		
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callbackLandingPage.onLoginActivated();
			}
		});
		
		
		txtExplore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// .. to the home page
				Intent intent = new Intent(getActivity(), HomePage.class);
				
				// .. open it in explore mode
				intent.putExtra("isInExploreMode", true);
				// CLEAR_TOP closes any activities above an existing HomePage in the task, and
				// finish removes this activity, so Back from HomePage does not return here.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getActivity().startActivity(intent);
				getActivity().finish();
			}
		});
		
		txtTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The server picker only opens when MivoroAPI._DEBUG is set; otherwise the title
				// tap does nothing.
				if (!MivoroAPI._DEBUG)
					return;

				// The chosen row's position is what gets stored: 0 for Production, 1 for QA, 2 for
				// Local.
				final CharSequence[] items = { "Production", "QA", "Local" };

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle("Choose Your Server:");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor e = settings.edit();
						// which is the tapped position in items; commit writes the value before
						// returning.
						e.putInt("domain", which);
						e.commit();
					}
				});

				builder.show();

			}

		});
		
		
		pager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent touchevent) {
				// Only ACTION_DOWN and ACTION_UP are handled; moves and other actions fall through
				// to return false.
				switch (touchevent.getAction()) {
				// when user first touches the screen we get the x coordinate
				case MotionEvent.ACTION_DOWN: {
					lastX = touchevent.getX();
					break;
				}
				case MotionEvent.ACTION_UP: {
					// When the up x equals lastX, as in a plain tap, neither branch runs, so the
					// slide stays and the timer is not restarted.
					float currentX = touchevent.getX();

					// Handling left to right screen swap.
					if (lastX < currentX) {

						// .. remove previous callbacks
						handler.removeCallbacks(timerRunnable);

						// .. delay the switching of images
						handler.postDelayed(timerRunnable, GALLERY_CHANGE_DELAY);
						
						// check what the current view is and do the animation
						switch (pager.getDisplayedChild()) {
						// Before this switch the pending step was removed and re-posted, so the
						// next automatic change waits a full GALLERY_CHANGE_DELAY after the swipe.
						// A left-to-right swipe goes backward: child 0 wraps to 2 with
						// slide_count_3, and children 1 and 2 step back to 0 and 1.
						case 0:
							// .. animate the index images
							pager.setInAnimation(getActivity(),
									R.anim.in_from_right);
							pager.setOutAnimation(getActivity(),
									R.anim.out_from_left);
							// setDisplayedChild(2) gives the backward wrap; the right-side
							// animations make the slide come in from the opposite side to the
							// timer's forward step.
							pager.setDisplayedChild(2);
							imgIndicator.setImageResource(R.drawable.slide_count_3);
							break;

						case 1:
							// .. animate the index images
							pager.setInAnimation(getActivity(),
									R.anim.in_from_right);
							pager.setOutAnimation(getActivity(),
									R.anim.out_from_left);
							pager.showPrevious();
							imgIndicator.setImageResource(R.drawable.slide_count_1);
							break;
							
						case 2:
							// .. animate the index images
							pager.setInAnimation(getActivity(),
									R.anim.in_from_right);
							pager.setOutAnimation(getActivity(),
									R.anim.out_from_left);
							pager.showPrevious();
							imgIndicator.setImageResource(R.drawable.slide_count_2);
							break;
						}
					}
					// Handling right to left screen swap.
					if (lastX > currentX) {

						// .. remove previous callbacks
						handler.removeCallbacks(timerRunnable);
						
						// .. delay the switching of images
						handler.postDelayed(timerRunnable, GALLERY_CHANGE_DELAY);
						
						// check what the current view is and do the animation
						switch (pager.getDisplayedChild()) {
						// A right-to-left swipe repeats the timer's forward step: 0 to 1, 1 to 2,
						// and 2 wraps to 0, with the matching indicator.
						case 0:
							// .. animate the index images
							pager.setInAnimation(getActivity(),
									R.anim.in_from_left);
							pager.setOutAnimation(getActivity(),
									R.anim.out_from_right);
							pager.showNext();
							imgIndicator.setImageResource(R.drawable.slide_count_2);
							break;

						case 1:
							// .. animate the index images
							pager.setInAnimation(getActivity(),
									R.anim.in_from_left);
							pager.setOutAnimation(getActivity(),
									R.anim.out_from_right);
							pager.showNext();
							imgIndicator.setImageResource(R.drawable.slide_count_3);
							break;
							
						case 2:
							// .. animate the index images
							pager.setInAnimation(getActivity(),
									R.anim.in_from_left);
							pager.setOutAnimation(getActivity(),
									R.anim.out_from_right);
							pager.setDisplayedChild(0);
							imgIndicator.setImageResource(R.drawable.slide_count_1);
							break;
						}
					}
					break;
				}

				}
				// Returning false leaves the event unconsumed, so the ViewFlipper still gets its
				// own touch handling.
				return false;
			}
		});
		
		return v;
	}
	
	@Override
	public void onDestroyView() {
		// The runnable belongs to this view; onCreateView builds and posts a new one for the next.
		handler.removeCallbacks(timerRunnable);
		super.onDestroyView();
	}
	
	/**
	 * Removing callbacks that are no longer pending has no effect, so repeating the removal from
	 * onDestroyView here does no harm.
	 */
	@Override
	public void onDestroy() {
		
		// remove the runnable 
		handler.removeCallbacks(timerRunnable);
		
		super.onDestroy();
	}
}
