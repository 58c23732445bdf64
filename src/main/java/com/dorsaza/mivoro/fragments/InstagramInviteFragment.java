/*
 * Shows the user's stored username and circular profile photo, and on a tap renders a second
 * layout with the same name and photo into a square PNG on external storage, then hands that file
 * to Instagram's share screen, or opens Instagram's store page when the app is not installed.
 * Setup runs across lifecycle calls: onCreate reads preferences, fonts, the file path and display
 * metrics that onCreateView needs, and onActivityCreated creates the progress dialog. The photo
 * bitmap is filled in by a Picasso callback and read later by the click handler, so a tap before
 * the photo loads renders without it. The "no thanks" text pops this fragment off the back stack,
 * and onDestroy shows the host's action bar again.
 */
package com.dorsaza.mivoro.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.utils.CircleTransformation;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.ActionTextSpan;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;

/*
 * InstagramInviteFragment
 * 
 * Purpose: Post on instagram
*/
public class InstagramInviteFragment extends Fragment {

	/**
	 * Private preferences file that supplies the "username" and "pic_url" values read below.
	 */
	private final String PREFS_NAME = "mivoroPrefFile";
	/**
	 * Layout rendered into the shared PNG; it is inflated again on every tap and is never attached
	 * to a window.
	 */
	private View instagramPicture;

	private ProgressDialog progressDialog;
	/**
	 * Optional host callback, fired each time a post is attempted; onAttach keeps it only when the
	 * activity implements it.
	 */
	public interface IMixPanel_InstagramInvite{
		public void OnMixPanel_InstagramInvite();
	}
	
	/**
	 * Fixed location of the rendered image inside a "Mivoro" folder on external storage,
	 * overwritten on each tap.
	 */
	private String pathName;
	private ActionBarActivity activity;
	private SharedPreferences mSharedPreferences;
	private TextView txtUsername, txtNoThanks;
	private ImageView imgUserProfileOrig;
	/**
	 * Stays null until Picasso delivers the photo, and also when no URL is stored or the load
	 * fails; the rendered image then keeps the layout's own picture.
	 */
	private Bitmap bitmapInstagram;
	/**
	 * Picasso holds its targets weakly, so the photo's target is kept here until it is loaded.
	 */
	private Target target;
	
	private IMixPanel_InstagramInvite callbackMixPanel;
	/**
	 * Filled in onCreate from the default display and used to turn 320 dp into pixels for the
	 * rendered image.
	 */
	private DisplayMetrics metrics;
	private ActionTextSpan spanFont, spanFontReg;
	private RelativeLayout layoutPostInstagram;
	
	/*
	 * Generic constructor 
	 */
	public InstagramInviteFragment() {
    }
  
	/*
	 * Initializes fragment
	 */
	public static InstagramInviteFragment newInstance() {
		return new InstagramInviteFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The host must be an ActionBarActivity; onDestroy uses it to show the action bar.
		activity = (ActionBarActivity)getActivity();
    	mSharedPreferences = getActivity().getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
    	
    	pathName = Environment.getExternalStorageDirectory().toString() + "/Mivoro/instagramPhoto.png";
    	spanFont = new ActionTextSpan(activity, "medium");
		spanFontReg = new ActionTextSpan(activity, "regular");
		// Metrics must be read here, before any tap, because the click handler sizes the bitmap
		// from them.
		metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		super.onCreate(savedInstanceState);
	}

	/*
	 * Creates view for the fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
        View v = inflater.inflate(R.layout.fragment_share_instagram, container, false);
        
        txtUsername = (TextView) v.findViewById(R.id.txtBottom);
        imgUserProfileOrig = (ImageView) v.findViewById(R.id.imgUserPhoto);
        txtNoThanks = (TextView) v.findViewById(R.id.txtNext);
        layoutPostInstagram = (RelativeLayout) v.findViewById(R.id.layoutInstagram);
        TextView txtTitleFacebook = (TextView) v.findViewById(R.id.txtTitleFacebook);
        TextView txtShareText = (TextView) v.findViewById(R.id.txtShareText);
        
        txtTitleFacebook.setTypeface(spanFont.getCurrentTypeface());
        txtNoThanks.setTypeface(spanFont.getCurrentTypeface());
        txtUsername.setTypeface(spanFont.getCurrentTypeface());
        txtShareText.setTypeface(spanFont.getCurrentTypeface());
        
        // With no stored username this shows just "@".
        txtUsername.setText("@"+mSharedPreferences.getString("username", ""));
        // The photo load is skipped when no URL is stored, so bitmapInstagram stays null.
        if(!mSharedPreferences.getString("pic_url", "").equals(""))
		{
			target = new Target() {
		    	
		        @Override
		        public void onPrepareLoad(Drawable placeHolderDrawable) {
		        }
		        @Override
		        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
		        	// The same bitmap fills the on-screen image and is kept for the rendered copy.
		        	imgUserProfileOrig.setImageBitmap(bitmap);
		        	bitmapInstagram = bitmap;
		        }
		        @Override
		        public void onBitmapFailed(Drawable errorDrawable) {
		        }
		    };
		    Picasso.with(getActivity()).load(mSharedPreferences.getString("pic_url", ""))
		    	.transform(new CircleTransformation())
		    	.into(target);
	    }
		
        layoutPostInstagram.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// Removing any earlier render so the file at pathName holds only this tap's image.
            	File file = new File(pathName);
        		if (file.exists()){
        			file.delete();
        		}
            	LayoutInflater mInflater = (LayoutInflater)
            			activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	// Inflated without a parent, so its size comes only from the exact measure call
            	// below.
            	instagramPicture = mInflater.inflate(R.layout.fragment_share_instagram_v2, null, false);
        		TextView txtUsername = (TextView) instagramPicture.findViewById(R.id.txtBottom);
        		ImageView imgUserProfile = (ImageView) instagramPicture.findViewById(R.id.imgUserPhoto);
                
                txtUsername.setTypeface(spanFontReg.getCurrentTypeface());
                txtUsername.setText("@"+mSharedPreferences.getString("username", ""));
                
                if (bitmapInstagram != null) {
                	imgUserProfile.setImageBitmap(bitmapInstagram);
                }
        		
        		
        		// Square bitmap whose side is 320 dp converted to pixels for this display.
        		Bitmap clusterBitmap = Bitmap.createBitmap(Utils.dpToPx(320, metrics), 
        				Utils.dpToPx(320, metrics), Bitmap.Config.ARGB_8888);
        	    Canvas canvas = new Canvas(clusterBitmap);
        	    // Because the view is never attached, it must be measured and laid out by hand at
        	    // the bitmap's exact size; without these steps it has zero size and no drawing
        	    // cache to draw.
        	    instagramPicture.setDrawingCacheEnabled(true);
        	    instagramPicture.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY),
        	            View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
        	    instagramPicture.layout(0, 0, instagramPicture.getMeasuredWidth(), instagramPicture.getMeasuredHeight());
        	    canvas.drawBitmap(instagramPicture.getDrawingCache(), 0, 0, new Paint());
        	    
        	    FileOutputStream out;
        		try {
        			// Creates the Mivoro folder if needed; any failure is only printed and the
        			// share below still runs with the same path.
        			file.getParentFile().mkdirs();
        			out = new FileOutputStream(pathName);
        			clusterBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        			out.close();
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	    
        		instagramPost(pathName);
            }
        });
        
        txtNoThanks.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// Leaving without posting simply pops this fragment off the back stack.
            	activity.getSupportFragmentManager().popBackStack();
            }
        });

        return v;
	}


	@Override
	public void onAttach(Activity activity) {
		try {
			// A host that doesn't implement the interface is accepted; the callback stays null and
			// instagramPost skips it.
			callbackMixPanel = (IMixPanel_InstagramInvite) activity;
		}
		catch (ClassCastException e) {
		}
		super.onAttach(activity);
	}
	@Override
	public void onDetach() {
		callbackMixPanel =null;
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		this.activity.getSupportActionBar().show();
		super.onDestroy();
	}

	//Post on instagram, or open its store page when it isn't installed
	public void instagramPost(String pathName){
		// Fired before the install check, so it also runs when the store page is opened instead.
		if (callbackMixPanel != null) {
			callbackMixPanel.OnMixPanel_InstagramInvite();
		}
	       
        PackageManager pm = activity.getPackageManager();  
        // A launch intent exists only when Instagram is installed, so a null result sends the user
        // to the store.
        Intent intent = pm.getLaunchIntentForPackage("com.instagram.android");  
        if (intent != null) {  
        	try{
        		Intent shareIntent = new Intent(Intent.ACTION_SEND);
        		shareIntent.setType("image/*");
				// Restricting the send to Instagram's package skips the system chooser.
				shareIntent.setPackage("com.instagram.android");  
	            // Add the URI to the Intent.
	            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+pathName));
	            // Start the share activity.
	            startActivity(shareIntent);
        	}catch(Exception e){
        		// If the share screen can't be started, a short toast is shown instead of letting
        		// the exception escape.
        		Toast.makeText(getActivity(), R.string.errorInstagramPost, Toast.LENGTH_SHORT).show();
        	}
        } else {
        	// NEW_TASK lets the store page open as its own task.
        	intent = new Intent(Intent.ACTION_VIEW);  
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	        intent.setData(Uri.parse("market://details?id=com.instagram.android"));  
	        startActivity(intent);  
        }
        // Dismisses the dialog on both branches, whether or not setProgressBar showed it.
        stopProgressBar();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Created here, so setProgressBar and stopProgressBar rely on onActivityCreated having
		// run.
		progressDialog = new ProgressDialog(getActivity());
		super.onActivityCreated(savedInstanceState);
	}

	public void setProgressBar(String message) {
		// Back cancels the dialog, and the listener dismisses it if it is still showing.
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
		try{
			// Any exception, including a dialog that is still null before onActivityCreated, is
			// ignored.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e){
			//Nothing to worry about
		}
	}
}
