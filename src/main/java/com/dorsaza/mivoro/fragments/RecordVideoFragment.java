package com.dorsaza.mivoro.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.customviews.CameraPreview;
import com.dorsaza.mivoro.utils.Utils;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Records clips with the camera and tracks their combined length against a 7000 ms budget. Next
 * merges the clips' video tracks into one MP4 and returns it to the calling activity.
 */
public class RecordVideoFragment extends Fragment {
	public static final int MEDIA_TYPE_VIDEO = 2;
	protected static final int TIMER_RUNTIME = 7000; // set recording time limit

	private boolean hasFlash, hasFrontCamera, isRecording = false;
	private boolean isFlashOn;
	private int totalTime;
	
	private FrameLayout preview;
	private ImageView imgPlayButton, imgFlash, imgSwitch;
	private RelativeLayout layoutRecord;
	
	private CameraPreview mPreview; // container for the camera preview screen
	private Camera mCamera;

	private Parameters params;

	private MediaRecorder mMediaRecorder; // recorder

	private int cameraType;

	private ArrayList<String> pathOfFiles;	// paths of video files
	private String directory;	// video files directory

	private ProgressDialog progressDialog;
	private TaskProcessVideo taskProcessVideo;
	
	private HoloCircularProgressBar progressRecord;
	private Button btnNext;
	private Handler handler;
	
	private int currentPosition, total;

	final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Progress is the summed time of all clips against the 7000 ms limit.
					// totalTime is never reset between clips, so the ring keeps filling across
					// segments; after 3500 ms of recording in total, pg is 0.5.
					float pg = (float) totalTime / TIMER_RUNTIME;
					if(pg <= 1){
						progressRecord.setProgress(pg);
					}else if(pg > 1){
						progressRecord.setProgress(1.0f);
					}
					
					// time should be 3 seconds to allow submission
					if(pg >= 0.43){
						// totalTime grows in 100 ms steps, so the button lights at 3100 ms, the
						// first step at or above 0.43 × 7000 = 3010 ms. The Next handler uses the
						// same threshold.
						btnNext.setBackgroundResource(R.drawable.rounded_corners_signin);
					}
				}
			});
			
			// Ticks go on until the clips sum to the 7000 ms budget.
			if(totalTime < TIMER_RUNTIME){
				totalTime = totalTime + 100;
				handler.postDelayed(progressRunnable, 100);
			}else{
				// A simulated tap on the record button takes its stop branch while recording.
				Toast.makeText(getActivity(), R.string.errorReachedRecordLimit, Toast.LENGTH_SHORT).show();
				layoutRecord.performClick();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		handler = new Handler();
		progressDialog = new ProgressDialog(getActivity());
		pathOfFiles = new ArrayList<String>();
		
		directory = Environment.getExternalStorageDirectory() + "/Mivoro/Videos/";
		File directory_folder = new File(directory);
		
		if (!directory_folder.exists()) {
			directory_folder.mkdir();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_record_video_v2, container, false);
		
		preview = (FrameLayout) view.findViewById(R.id.camera_preview);
		layoutRecord = (RelativeLayout) view.findViewById(R.id.imgRecord);
		btnNext = (Button) view.findViewById(R.id.btnNext);
		imgSwitch = (ImageView) view.findViewById(R.id.imgSwitchCamera);
		imgFlash = (ImageView) view.findViewById(R.id.imgFlash);
		imgPlayButton = (ImageView) view.findViewById(R.id.imgPlayButton);
		progressRecord = (HoloCircularProgressBar) view.findViewById(R.id.recordingProgress);
		hasFlash = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		hasFrontCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		
		layoutRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isRecording) {
					mMediaRecorder.stop(); // stop the recording
					
					releaseMediaRecorder(); // release
					mCamera.lock(); // take camera access back from MediaRecorder

					imgPlayButton.setImageResource(R.drawable.icon_play);
					
					isRecording = false;	
					handler.removeCallbacks(progressRunnable);
				} else {
					// releaseMediaRecorder also relocks the camera before prepareVideoRecorder
					// unlocks it again.
					releaseMediaRecorder();	// release any previous recorder
					if (prepareVideoRecorder()) {
						imgSwitch.setVisibility(View.GONE);
						// Progress ticks start together with recording and are removed in the stop
						// branch.
						handler.post(progressRunnable);
						// Camera is available and unlocked, MediaRecorder is prepared, now you can start recording
						mMediaRecorder.start();
						imgPlayButton.setImageResource(R.drawable.icon_pause);
						// inform the user that recording has started
						isRecording = true;
					} else {
						// prepare didn't work, release the camera
						releaseMediaRecorder();
					}
				}
			}
		});
		
		imgFlash.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLight();	
			}
		});
		
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An active recording is stopped first so the last clip's file is finished before
				// the merge reads it.
				if(isRecording){
					// stop recording if still in progress
					layoutRecord.performClick();
				}
					
				if(progressRecord.getProgress() >= 0.43){
					setProgressBar(getString(R.string.progressProcessingVideo));
					taskProcessVideo = new TaskProcessVideo();
					
					if (Utils.hasHoneycomb()) {
						// From Honeycomb on, execute() runs tasks one at a time on a shared serial
						// executor. The thread pool keeps the merge from waiting behind other
						// tasks.
						taskProcessVideo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					} else {
						taskProcessVideo.execute((Void[]) null);
					}
				}else{
					Toast.makeText(getActivity(), R.string.errorMinVideoLength, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		imgSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Torch mode belongs to the camera about to be released, so it is switched off
				// while that camera is still open.
				if (isFlashOn) toggleLight();	// switch off flash on camera switch

				try {
					if (isRecording) {
						// Recording must stop before the recorder and camera are released below.
						layoutRecord.performClick(); // stop recording
					}
				} catch (Exception ignore) {}
				
				// set camera type
				if (Camera.getNumberOfCameras() > 1) {
					// With two or more cameras the facing alternates. With one, it stays on
					// whichever facing the device has.
					cameraType = (cameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
				} else {
					if (Camera.getNumberOfCameras() == 1 && hasFrontCamera) {
						cameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;
					} else if (Camera.getNumberOfCameras() == 1) {
						cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
					}
				}
				
				try {
					// release the camera
					releaseMediaRecorder(); 
					releaseCamera();
					
					// The old preview is removed before TaskOpenCamera adds a new one, so only one
					// preview is in the frame.
					preview.removeView(mPreview); // remove camera from screen before opening new one
					setProgressBar("Switching Cameras...");
					new TaskOpenCamera().execute();
				} catch (Exception ignore) {}
			}
		});

		if(hasFlash){
			imgFlash.setVisibility(View.VISIBLE);
		}else{
			imgFlash.setVisibility(View.GONE);
		}
			
		if (Camera.getNumberOfCameras() > 1) {
			imgSwitch.setVisibility(View.VISIBLE);
		}else{
			imgSwitch.setVisibility(View.GONE);
		}
		
		// set camera based on whether device actually has a front(or secondary) camera
		if (Camera.getNumberOfCameras() > 1) {
			cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
		} else {
			if (Camera.getNumberOfCameras() == 1 && hasFrontCamera) {
				cameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;
			} else if (Camera.getNumberOfCameras() == 1) {
				cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
			}
		}
		
		setProgressBar(getString(R.string.progressSettingUpCamera));
		new TaskOpenCamera().execute();
		
		return view;
	}
	
	private void toggleLight() {	// toggle flash torch mode
		if (isFlashOn) {
			turnLightOff();
		} else {
			turnLightOn();
		}
	}

	// open the torch mode for both primary and secondary cameras
	private void turnLightOn() {
		isFlashOn = true;

		try {
			// If the camera has no flash, the mode list can be null and contains() throws. The
			// catch shows the same toast.
			final Parameters parameters = mCamera.getParameters();

			final List<String> flashModes = parameters.getSupportedFlashModes();
			
			final String flashMode = parameters.getFlashMode();

			if (!Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
				// Turn on the flash
				if (flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
					parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
					mCamera.setParameters(parameters);
				} else {
					Toast.makeText(getActivity(), R.string.errorFlashNotSupported, Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			Toast.makeText(getActivity(), R.string.errorFlashNotSupported, Toast.LENGTH_LONG).show();
		}
	}

	// close the flash torch mode
	private void turnLightOff() {
		// The flag is cleared before any camera access, so the next toggle turns the light on even
		// if this attempt fails.
		if (isFlashOn) {
			isFlashOn = false;

			if (mCamera == null) return;

			try {
				final Parameters parameters = mCamera.getParameters();

				if (parameters == null) return;

				final List<String> flashModes = parameters.getSupportedFlashModes();
				final String flashMode = parameters.getFlashMode();
				
				if (!Parameters.FLASH_MODE_OFF.equals(flashMode)) {
					// Turn off the flash
					if (flashModes.contains(Parameters.FLASH_MODE_OFF)) {
						parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
						mCamera.setParameters(parameters);
					} 
				}
			} catch (Exception ignore) {}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// release the media recorder and the camera
		handler.removeCallbacks(progressRunnable);
		releaseMediaRecorder();
		releaseCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The camera is given back while the screen is away, so other apps can use it. As on a
		// camera switch, the torch goes off and a running clip is stopped first.
		if (isFlashOn) toggleLight();
		if (isRecording) layoutRecord.performClick();
		releaseMediaRecorder();
		releaseCamera();
		preview.removeView(mPreview);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Opens the camera that onPause gave back; the first one is opened from onCreateView.
		if (mCamera == null && mPreview != null) {
			setProgressBar(getString(R.string.progressSettingUpCamera));
			new TaskOpenCamera().execute();
		}
	}

	/**
	 * mCamera must be open whenever a recorder exists, because the camera is relocked here.
	 */
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset(); // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
			mCamera.lock(); // lock camera for later use
		}
	}

	// release the camera for other applications
	private void releaseCamera() {
		if (mPreview != null) {
			mPreview.setCamera(null);
		}

		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public static RecordVideoFragment newInstance() {
		RecordVideoFragment pageFragment = new RecordVideoFragment();
		Bundle bundle = new Bundle();
		pageFragment.setArguments(bundle);
		return pageFragment;
	}
	
	/** Open the camera with the given id*/
	@SuppressWarnings("deprecation")
	public static Camera getCameraInstance(int type) {
		Camera c = null;
		try {
			c = Camera.open(type);	// attempt to get a Camera instance
		} catch (Exception e) {
		// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	/** Open the default camera*/
	@SuppressWarnings("deprecation")
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();	// attempt to get a Camera instance
		} catch (Exception e) {
		// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	/** Handle video recorder preparation*/
	@SuppressWarnings("deprecation")
	private boolean prepareVideoRecorder() {
		currentPosition = 0;
		total = 600;
		
		mMediaRecorder = new MediaRecorder();
		// Step 1: Unlock and set camera to MediaRecorder
		mCamera.unlock();
		mMediaRecorder.setCamera(mCamera);
		// Step 2: Set sources
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
		// Step 3: Set output format and file
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setOutputFile(getOutputMediaFile(MEDIA_TYPE_VIDEO).toString());
		// Step 4: Set the video capture profile
		CamcorderProfile profile = null;
		
		// On Honeycomb and later, HIGH is preferred over LOW, but 480P replaces either whenever
		// the camera offers it.
		if (Utils.hasHoneycomb()) {
			if(CamcorderProfile.hasProfile(cameraType, CamcorderProfile.QUALITY_HIGH)){
				profile = CamcorderProfile.get(cameraType, CamcorderProfile.QUALITY_HIGH);
			}else if(CamcorderProfile.hasProfile(cameraType, CamcorderProfile.QUALITY_LOW)){
				profile = CamcorderProfile.get(cameraType, CamcorderProfile.QUALITY_LOW);
			}
				
			if(CamcorderProfile.hasProfile(cameraType, CamcorderProfile.QUALITY_480P)){
				profile = CamcorderProfile.get(cameraType, CamcorderProfile.QUALITY_480P);
			}
		} else {
			try {
				profile = CamcorderProfile.get(cameraType, CamcorderProfile.QUALITY_HIGH);	
			} catch (Exception e) {}

			if (profile == null){
				try {
					profile = CamcorderProfile.get(cameraType, CamcorderProfile.QUALITY_LOW);
				} catch (Exception e) {}
			}
		}

		// With no profile at all, the first supported preview size, H.264 and 30 fps are used.
		if (profile == null) {	// default
			List<Camera.Size> sizes = params.getSupportedPreviewSizes();
			mMediaRecorder.setVideoSize(sizes.get(0).width,
			sizes.get(0).height);
			mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mMediaRecorder.setVideoFrameRate(30);
		} else {
			mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
			mMediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
			mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
			mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		}
		
		// Step 5: Set the preview output
		mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
		// Rotate the recorded video to match the display
	    mMediaRecorder.setOrientationHint(getRecordingOrientation(cameraType, mCamera));
		
		// Step 5.5: Set the video duration
		mMediaRecorder.setMaxDuration(TIMER_RUNTIME);

		// Step 6: Prepare configured MediaRecorder
		try {
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			releaseMediaRecorder();
			return false;
		} catch (IOException e) {
			releaseMediaRecorder();
			return false;
		}
		return true;
	}
	
	/**
	 * Back camera mounted at 90° with display rotation 90: (90 - 90 + 360) % 360 = 0. Front camera
	 * at 270° with rotation 90: (270 + 90) % 360 = 0. The +360 keeps the back-camera result
	 * non-negative.
	 */
	public int getRecordingOrientation(int cameraId, Camera camera) {
	    android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
	    Camera.getCameraInfo(cameraId, info);
	    int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
	    int degrees = 0;
	    switch (rotation) {
	        case Surface.ROTATION_0: degrees = 0; break;
	        case Surface.ROTATION_90: degrees = 90; break;
	        case Surface.ROTATION_180: degrees = 180; break;
	        case Surface.ROTATION_270: degrees = 270; break;
	    }
	    int result;
	    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        result = (info.orientation + degrees) % 360;
	    } else {  // back-facing
	        result = (info.orientation - degrees + 360) % 360;
	    }
	    return result;
	}

	/** Create a File for saving a video */
	@SuppressLint("SimpleDateFormat")
	private File getOutputMediaFile(int type) {
		File mediaFile = null;
		// To be safe, you should check that the SDCard is mounted using Environment.getExternalStorageState() before doing this.
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "/Mivoro/Videos/");
		// This location works best if you want the created images to be shared between applications and persist after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

			if (type == MEDIA_TYPE_VIDEO) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
				pathOfFiles.add(mediaFile.getAbsolutePath());
			}
		}
		return mediaFile;
	}

	/** This class opens the selected camera, falling back to the other one*/
	class TaskOpenCamera extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... param) {
			try {
				// getCameraInstance returns null on failure, so getParameters throws and control
				// moves to the catch, which tries the other facing. The task returns false only
				// when both facings fail.
				mCamera = RecordVideoFragment.getCameraInstance(cameraType);
				params = mCamera.getParameters();
			} catch (Exception ignore) {
				try {
					if(cameraType == Camera.CameraInfo.CAMERA_FACING_BACK){
						cameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;
						mCamera = RecordVideoFragment.getCameraInstance(cameraType);
						params = mCamera.getParameters();
					}else{
						cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
						mCamera = RecordVideoFragment.getCameraInstance(cameraType);
						params = mCamera.getParameters();
					}
				} catch (Exception ignored) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The fragment may have been detached while the camera was opening; getActivity()
			// would then be null.
			if (isAdded()) {
				if (result) {
					// Create our Preview view and set it as the content of our activity.
					mPreview = new CameraPreview(getActivity(), mCamera, cameraType);
					preview.addView(mPreview);
					stopProgressBar();
					
					try {
						Parameters parameters = mCamera.getParameters();
						final List<String> flashModes;
										
						// Check if camera flash exists
						flashModes = parameters.getSupportedFlashModes();
						// A null list means this camera has no flash, so the icon follows the
						// opened camera rather than the device-wide feature check.
						if(flashModes == null){
							imgFlash.setVisibility(View.GONE);
						}else{
							imgFlash.setVisibility(View.VISIBLE);
						}
					} catch (Exception ignore) {}
				} else {
					Toast.makeText(getActivity(), "It appears that your device does not support this feature. We apologize for the inconvenience.", Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}
			}
		}
	}

	public void setProgressBar(String text) {
		// Back cannot dismiss the dialog; it closes through stopProgressBar.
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

	public void stopProgressBar() {
		try {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception ignore) {}
	}
	
	/** 
	 * This class handles the processing/combining of multiple video
	 * recordings. 
	 */
	class TaskProcessVideo extends AsyncTask<Void, Void, Boolean> {
		private String sourceToSend;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Precondition: pathOfFiles holds at least one path, because get(0) runs outside the
			// try. Each prepared recorder adds one path in getOutputMediaFile.
			sourceToSend = pathOfFiles.get(0);
			
			try {
				ArrayList<Movie> videos = new ArrayList<Movie>();
				for(String path : pathOfFiles){
					try {
						// A clip that cannot be parsed is skipped and the merge continues with the
						// rest.
						videos.add(MovieCreator.build(path));
					}catch(Exception e){}
				}
					
				List<Track> videoTracks = new LinkedList<Track>();
				
				for (Movie m : videos) {
				    for (Track t : m.getTracks()) {
				        // Only tracks whose handler is "vide" are kept.
				        if (t.getHandler().equals("vide")){
				            videoTracks.add(t);
				        }
				    }
				}
				
				Movie result = new Movie();
				
				if (videoTracks.size() > 0) {
				    // AppendTrack joins the tracks in list order, which is recording order. With
				    // no video tracks, an empty movie is still built and written.
				    result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
				}
										
				Container out = new DefaultMp4Builder().build(result);
				
				// Every merge writes to the same fixed output.mp4 in the videos directory.
				RandomAccessFile file = new RandomAccessFile(directory + "output.mp4", "rw");
				FileChannel fc = file.getChannel();
				out.writeContainer(fc);
				// What an earlier, longer merge left after this one is cut off.
				fc.truncate(fc.position());
				fc.close();
				file.close();
				
				// The result points at the merged file only after it was written. Any exception
				// returns false, and the activity stays open with a toast.
				sourceToSend = directory + "output.mp4";
			}catch (Exception e){
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if (result) {
				Intent i = new Intent();
				// The caller reads the merged path from the "srcFile" extra.
				i.putExtra("srcFile", sourceToSend);
				getActivity().setResult(Activity.RESULT_OK, i);
				getActivity().finish();
			} else {
				Toast.makeText(getActivity(), R.string.errorStartingCamera, Toast.LENGTH_SHORT).show();
			}
			
			stopProgressBar();
		}
	}
	
	public interface IRecordVideo {
		void onVideoFinished(String path, String uploadedId, String message);
	}
}
