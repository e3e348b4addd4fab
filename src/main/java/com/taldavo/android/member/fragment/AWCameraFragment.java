/*
 * Hosts a camera preview whose whole view is a CameraView from the CWAC camera library, and
 * forwards picture, recording, focus, zoom, flash and face-detection calls straight to that view.
 * onCreate builds the inner AWCameraHost, which reads the front-facing flag from the arguments set
 * by newInstance and names photos with a filename fixed once per fragment. onCreateView then gives
 * that host to the new CameraView. Resume and pause are passed on to the view, and a recording
 * still running at pause is stopped first. Most delegating methods need onCreateView to have run,
 * since cameraView starts null.
 */
package com.taldavo.android.member.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.taldavo.android.member.R;
import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraView;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.commonsware.cwac.camera.ZoomTransaction;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The AWCameraFragment Class  
 * 
 * Fragment hosting a CameraView, with convenience methods delegating to it.
 * 
 *
 */

public class AWCameraFragment extends Fragment {
	
	/**
	 * Set once in onCreate, so every picture this fragment instance takes through AWCameraHost
	 * gets the same name, of the form prefix_<millis>.jpg.
	 */
	private String filename;
	
	/**
	 * Null until onCreateView builds the view; setCameraView can replace it.
	 */
	private CameraView cameraView = null;
	
	/**
	 * Set in onCreate to an AWCameraHost; getCameraHost only creates a plain SimpleCameraHost if
	 * this is still null.
	 */
	private CameraHost host = null;
	
	private static final String KEY_USE_FFC = "com.taldavo.android.camera.USE_FFC";
	
	private static final String LOG_TAG = AWCameraFragment.class.getName();
	
	/** Creates, configures and returns a new instance of AWCameraFragment
	 * 
	 * @param ffc Flag to indicate the front-facing camera should be used.
	 * @return The new AWCameraFragment instance.
	 */
	@SuppressLint("NewApi")
	public static AWCameraFragment newInstance(boolean ffc) {
		AWCameraFragment f = new AWCameraFragment();
		final Bundle args = new Bundle();
	    // AWCameraHost.useFrontFacingCamera reads the flag back from the arguments rather than
	    // from a field.
	    args.putBoolean(KEY_USE_FFC, ffc);
	    f.setArguments(args);
	    
	    Log.d(LOG_TAG,"creating camera fragment - using front-facing = " + ffc);

		return f;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		
		// getString needs the fragment attached to its activity, which holds by onCreate.
		filename = generateFilename();
		
		// Must run before onCreateView, which fetches this host through getCameraHost.
		setHost(new AWCameraHost(getActivity()));
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
			
		cameraView = new CameraView(getActivity());
		// The host is attached before the view is returned, so the view has its configuration when
		// it first opens the camera.
		cameraView.setHost(getCameraHost());
		
		return (cameraView);

	}
	
	@Override
	public void onResume() {
	  super.onResume();
	  // Assumes onCreateView has already set cameraView.
	  cameraView.onResume();
	}
	
	public void onPause() {
		
	  // A running recording is stopped before the view pauses; an IOException is only logged, so
	  // the pause still goes on.
	  if (isRecording()) {
	    try {
			stopRecording();
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(),
	          "Exception stopping recording in onPause()", e);
		}
	  }
	  
	  // The view pauses before super.onPause, the reverse of the order in onResume.
	  cameraView.onPause();
	  super.onPause();
	}
	
	/**
     * Set the CameraView to be used
     * @param cameraView
     */
	
    @SuppressLint("NewApi")
	protected void setCameraView(final CameraView cameraView ) {
		this.cameraView = cameraView;
	}
    
    /**
     * @return The CameraHost managed by this fragment
     */
	@SuppressLint("NewApi")
	public CameraHost getCameraHost() {
		
		// A fallback for when no host was set; the two methods that cast to AWCameraHost throw
		// ClassCastException on this host.
		if (host == null) {
			host = new SimpleCameraHost(getActivity());
		}
		
		return host;
	}

	/**
	 * Tell the fragment to use this camera host to configure/interact with the camera.
	 * 
	 * @param host The CameraHost to be used.
	 */
    @SuppressLint("NewApi")
	public void setHost(final CameraHost host) {
		this.host = host;	
	}
    

	@SuppressLint("NewApi")
	public void takePicture() {
		// Asks for the JPEG bytes only, with no Bitmap.
		takePicture(false, true);
	}
	
	@SuppressLint("NewApi")
	public void takePicture(boolean needBitmap, boolean needBytes) {
		cameraView.takePicture(needBitmap, needBytes);
	}
	
	@SuppressLint("NewApi")
	public void takePicture(PictureTransaction xact) {
		cameraView.takePicture(xact);
	}
	
	public boolean isRecording() {
		// The only delegate that checks for a null view, so it returns false before onCreateView.
		return (cameraView==null ? false : cameraView.isRecording());
	}

	public void record() throws Exception {
		cameraView.record();
	}
	
	public void stopRecording() throws IOException {
		cameraView.stopRecording();
	}

	public int getDisplayOrientation() {
		return (cameraView.getDisplayOrientation());
	}

	public void lockToLandscape(boolean enable) {
		cameraView.lockToLandscape(enable);
	}

	public void autoFocus() {
		cameraView.autoFocus();
	}

	public void cancelAutoFocus() {
		cameraView.cancelAutoFocus();
	}

	public boolean isAutoFocusAvailable() {
		return (cameraView.isAutoFocusAvailable());
	}

	public void restartPreview() {
		cameraView.restartPreview();
	}

	public String getFlashMode() {
		return (cameraView.getFlashMode());
	}

	public ZoomTransaction zoomTo(int level) {
		return (cameraView.zoomTo(level));
	}

    @SuppressLint("NewApi")
	public void startFaceDetection() {
		cameraView.startFaceDetection();
	}

    @SuppressLint("NewApi")
	public void stopFaceDetection() {
		cameraView.stopFaceDetection();
	}

	public boolean doesZoomReallyWork() {
		return (cameraView.doesZoomReallyWork());
	}

	public void setFlashMode(String mode) {
		cameraView.setFlashMode(mode);
	}
	
	public boolean useFrontFacingCamera() {
		// The cast holds only while the host is the AWCameraHost set in onCreate.
		AWCameraHost host = (AWCameraHost)getCameraHost();
		return host.useFrontFacingCamera();
	}
	
	public File getPhotoPath() {
		AWCameraHost host = (AWCameraHost)getCameraHost();
		return host.getPhotoPath();
	}
    
	class AWCameraHost extends SimpleCameraHost {

		public AWCameraHost(Context ctxt) {
			super(ctxt);
		}

		@Override
		public boolean useFrontFacingCamera() {
			 Bundle args = AWCameraFragment.this.getArguments();
			 
			 // A missing key yields false, meaning the default camera.
			 return args.getBoolean(KEY_USE_FFC);
		}

		@Override
	    public boolean useSingleShotMode() {
			// Tells the library to take one picture and then stop the preview.
			return true;
	    }
		
		@Override
		public File getPhotoPath() {
			return super.getPhotoPath();
		}
		
		@Override
        public boolean useFullBleedPreview() {
          // The preview is not scaled to fill the whole view.
          return(false);
        }
		
		@Override
	    protected String getPhotoFilename() {
	    	// Returns the name fixed in onCreate, so each picture from this instance gets the same
	    	// file name.
	    	return filename;
	    }
		
		@Override
	    public void onCameraFail(FailureReason reason) {
	    	// The library's default handling runs first, then the failure is logged and shown as a
	    	// long toast.
	    	super.onCameraFail(reason);
	    	Log.e(LOG_TAG, "Camera failure: " + reason.toString());
	    	Toast.makeText(getActivity(),
	              "Sorry, but you cannot use the camera now!",
	              Toast.LENGTH_LONG).show();
	      
	    }  
	}
	
	private String generateFilename() {
		// For example, a resource prefix of photo taken at 1234567890 ms gives
		// photo_1234567890.jpg.
		return getString(R.string.take_photo_filename)
    			+ "_" + new Date().getTime()
    			+ ".jpg";
	}
	
}
