/*
 * Ties a Camera's preview to this view's surface through the SurfaceHolder callbacks.
 * surfaceCreated and surfaceChanged both go through startPreview, which attaches the surface, sets
 * the display rotation and starts the preview; surfaceDestroyed stops it. Every path checks
 * mCamera first, so after setCamera(null) all of them do nothing.
 */
package com.dorsaza.mivoro.customviews;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * Shows the preview of an opened camera. The owner opens and releases the camera; this view only
 * starts the preview when its surface exists and stops it when the surface goes. A new instance
 * is made for each camera.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder mHolder;
	private Camera mCamera;
	/**
	 * Camera id, which is also its facing (Camera.CameraInfo.CAMERA_FACING_BACK or _FRONT).
	 */
	private int cameraType;
	private Context context;

	public CameraPreview(Context context, Camera camera, int cameraType) {
		super(context);
		this.context = context;
		this.mCamera = camera;
		this.cameraType = cameraType;

		mHolder = getHolder();
		mHolder.addCallback(this);
		// Needed before Honeycomb for a camera preview surface; ignored later.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Set to null before the owner releases the camera, so the surface callbacks stop touching
	 * it.
	 */
	public void setCamera(Camera camera) {
		this.mCamera = camera;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// A size or format change runs startPreview again with the same holder, which also applies
		// the current display rotation.
		if (holder.getSurface() == null || mCamera == null)
			return;

		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			try {
				// Any failure here is ignored, so tearing down the surface always completes.
				mCamera.stopPreview();
			} catch (Exception ignore) {}
		}
	}

	private void startPreview(SurfaceHolder holder) {
		if (mCamera == null)
			return;

		try {
			// setPreviewDisplay comes before startPreview, since the camera needs the surface to
			// draw the preview on.
			mCamera.setPreviewDisplay(holder);
			mCamera.setDisplayOrientation(getDisplayOrientation());
			mCamera.startPreview();
		} catch (Exception ignore) {}
	}

	/**
	 * Rotation that shows the camera image upright on the current display. Unlike the recording
	 * hint, the front camera's preview is mirrored, so its angle is turned back the other way.
	 */
	private int getDisplayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraType, info);
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Example: a front camera mounted at 270 on a display at rotation 0 gives (270 + 0) %
			// 360 = 270, then (360 - 270) % 360 = 90.
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			// Example: a back camera at 90 with the display turned to 90 gives (90 - 90 + 360) %
			// 360 = 0; the added 360 keeps the result from going negative.
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}
}
