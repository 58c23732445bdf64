/*
 * Full-screen, portrait-locked activity that only hosts a new RecordVideoFragment under a fixed
 * tag. It turns the push and Flurry helpers on in onStart and off in onStop, so they follow the
 * activity's visible period.
 */
package com.dorsaza.mivoro;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;
import android.view.WindowManager;

import com.dorsaza.mivoro.fragments.RecordVideoFragment;
import com.dorsaza.mivoro.utils.InformationUtils;

/**
 * This Activity launches the RecordVideoFragment.
 *
 */
public class RecordVideoV2 extends ActionBarActivity implements RecordVideoFragment.IRecordVideo{
	
	// ***** MEMBERS *****
	private static final String TAG_RECORD_VIDEO = "recordVideo";
    

    // ***** ACTIVITY LIFECYCLE *****
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InformationUtils.activateBugsense(this);
		
		// Window features have to be requested before setContentView below, or the platform
		// throws; the fullscreen flag hides the status bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.fragment_layout);
		
		// This runs on every onCreate, so after a restore the new fragment replaces the one the
		// manager brought back instead of stacking on it.
		RecordVideoFragment recordFragment = RecordVideoFragment.newInstance();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.simple_fragment, recordFragment, TAG_RECORD_VIDEO)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commit();		
	}

	
	@Override
	public void onVideoFinished(String path, String title, String desc) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each activation here is matched by a deactivation in onStop, so the start and stop
		// counts stay balanced across screens.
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
}
