/*
 * Manages the legacy android.hardware.Camera for a CameraPreview across the host's resume and
 * pause. It opens the camera on a background AsyncTask, retries with growing delays, releases it,
 * sets orientation, preview size and scene mode, and reports the field of view. Control runs from
 * onResume to createCamera to CreateCamera: onPreExecute on the UI thread, doInBackground opening
 * through getCameraInstance and waiting for the preview surface, then onPostExecute starting the
 * preview or scheduling retryCamera. sessionID is shared by all of these: onResume and onPause
 * replace it, and every task or delayed runnable that captured an older value gives up instead of
 * installing a camera.
 */
package com.solmevel.android.kompass;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.util.List;

@SuppressWarnings("deprecation")
public class CameraWrapper {
	
	/**
	 * Random token for the current resume/pause period; volatile because background tasks compare
	 * it against the value they captured when created.
	 */
	private volatile int sessionID = makeID();
	private int camwSession = -1;

	// 0 = back camera, 1 = front camera
	private int camType = Camera.CameraInfo.CAMERA_FACING_BACK;
	
	private boolean released = true;
	private volatile Camera mCamera = null;
	
	/**
	 * Starts true, so no camera is opened until onResume clears it; background code polls it to
	 * abandon work after onPause.
	 */
	private volatile boolean pause = true;
	
	/**
	 * The single in-flight opener; createCamera and onPause cancel it before it is replaced or
	 * dropped.
	 */
	private CreateCamera camOpener = null;
	/**
	 * camActive means a Camera object is held or was just opened, while prevActive means
	 * startPreview actually started frames; releaseCameraAndPreview clears both when it releases a
	 * held camera.
	 */
	private volatile boolean camActive = false;
	private boolean prevActive = false;
	
	private CameraListener listener = null;
	
	/**
	 * Both callbacks run on the UI thread from CreateCamera: onStartCamera before opening,
	 * onCameraStarted after a camera was installed while the host is not paused.
	 */
	public interface CameraListener {
		
		public void onStartCamera();
		public void onCameraStarted(boolean success);
		
	}
	
	public void setCameraListener(CameraListener listener) {
		
		this.listener = listener;
		
	}
	
	public boolean isCameraReady() {
		
		return camActive;
		
	}
	
	public boolean isPreviewActive() {
		
		return prevActive;
		
	}
	
	/**
	 * Gives a non-negative value below Integer.MAX_VALUE; two sessions share an id only by chance.
	 */
	private static int makeID() {
		
		return (int)(Math.random() * Integer.MAX_VALUE);
		
	}
	
	public Camera getCamera() {
		
		return mCamera;
		
	}
	
	/**
	 * Falls back to the front camera when getBackCameraId finds no back-facing camera (-1).
	 * Because retryer is a no-argument Handler created during field initialisation, the object
	 * must be built on a thread that has a Looper, such as the main thread.
	 */
	public CameraWrapper() {
		
		if (getBackCameraId() == -1) {
			
			camType = Camera.CameraInfo.CAMERA_FACING_FRONT;
			
		}
		
	}
	
	/**
	 * Resetting retryWait restarts the retry back-off at one second, and the new session discards
	 * anything scheduled by an earlier one.
	 */
	public void onResume(CameraPreview cp) {
		
		sessionID = makeID();
		retryWait = 1;
		pause = false;
		
		if (!camActive && cp != null) {
			
			createCamera(cp);
			
		}
		
	}
	
	public void onPause() {
		
		// Drops any retry scheduled by retryCamera so it cannot reopen the camera after the pause.
		retryer.removeCallbacksAndMessages(null);
		
		// Changing the session makes tasks and changeCamera runnables still in flight abandon
		// their work.
		sessionID = makeID();
		
		pause = true;
		
		if (camOpener != null) {
			
			// cancel(false) does not interrupt the thread; doInBackground polls isCancelled, and
			// its finally block releases any camera it opened.
			camOpener.cancel(false);
			camOpener = null;
			
		}
		
		if (mCamera != null) {
			
			releaseCameraAndPreview();
			
		}
		
	}
	
	/**
	 * Camera exceptions are ignored, and prevActive is cleared even if stopping failed or no
	 * camera is held.
	 */
	public void stopPreview() {
		
		try {
			
			if (mCamera != null) {
				
				mCamera.stopPreview();
				
			}
			
		} catch (Exception e) {
			
		}

		prevActive = false;
		
	}
	
	/**
	 * Synchronized on this instance, the same monitor the finally block in CreateCamera uses, so a
	 * release from the UI thread and the task's cleanup never interleave. Errors from release are
	 * swallowed.
	 */
	public synchronized void releaseCameraAndPreview() {
		
		try {
			
			released = true;
			
			if (mCamera != null) {
				
				mCamera.release();
				mCamera = null;
				camActive = false;
				prevActive = false;
				
			}
			
		} catch (Exception e) {
			
		}
		
	}
    
    /**
     * Does nothing unless a camera is both marked active and held. Otherwise stops any running
     * preview, sets the display orientation, picks a preview size and scene mode, attaches the
     * surface, and starts frames only in modus 2. A failure while setting orientation or
     * parameters returns without attaching the surface.
     */
    public void startPreview(final CameraPreview cp) {
    	
    	if (camActive) {
    		
	    	if (mCamera == null) {
	    		
	    		if (camOpener != null) {
	    			
	    		}
	    		
	    	} else {
	    		
	    		stopPreview();
	    		
	    		int degrees = 0;
	
	    		try {
	    			
		    		int rotation = 0;
		    		
		    		try {
		    			
			    		if (cp.getContext() instanceof Activity) {
			    			
			    			rotation = ((Activity)cp.getContext()).getWindowManager().getDefaultDisplay().getRotation();
			    			
			    		}
			    		
		    		} catch (Exception e) {  }
		    		
			        // Maps the display rotation constant to degrees; rotation stays 0 if the
			        // context is not an Activity or the lookup throws.
			        switch (rotation) {
			            case Surface.ROTATION_0: degrees = 0; break;
			            case Surface.ROTATION_90: degrees = 90; break;
			            case Surface.ROTATION_180: degrees = 180; break;
			            case Surface.ROTATION_270: degrees = 270; break;
			        }
		        
			        int result = 0;
			        
			        Camera.CameraInfo info = new Camera.CameraInfo();
			        Camera.getCameraInfo(getCurrentCameraId(), info);
			        
			        // Front example: sensor orientation 270 with the display at 0 gives
			        // (270+0)%360 = 270, then (360-270)%360 = 90. Back example: sensor 90 with the
			        // display at 90 gives (90-90+360)%360 = 0.
			        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			        	
			            result = (info.orientation + degrees) % 360;
			            result = (360 - result) % 360;  // compensate the mirror
			            
			        } else {  // back-facing
			        	
			            result = (info.orientation - degrees + 360) % 360;
			            
			        }
			        
			        mCamera.setDisplayOrientation(result);
			        
			    } catch (Exception e) {
			    	
			    	return;
			    	
			    }

    	        if (mCamera != null) {
    	        	
    	            // Now that the size is known, set up the camera parameters and begin
    	            // the preview.
    	        	
    	        	try {
    	        		
	    	            Camera.Parameters p = mCamera.getParameters();
	    	            
	    	            // getOptimalSize returns null for an empty size list; psize.width then
	    	            // throws, and the catch below returns without starting the preview.
	    	            Camera.Size psize = getOptimalSize(p.getSupportedPreviewSizes(), cp.getWidth(), cp.getHeight());
	    	            
	    	            p.setPreviewSize(psize.width, psize.height);
	    	            // Landscape scene mode for a view wider than tall, portrait otherwise; it
	    	            // is applied only if the device lists it.
	    	            if (cp.getWidth() > cp.getHeight()) {
	    	            	
	    	            	setSupportedSceneMode(p, Camera.Parameters.SCENE_MODE_LANDSCAPE);
	    	            	
	    	            } else {
	    	            	
	    	            	setSupportedSceneMode(p, Camera.Parameters.SCENE_MODE_PORTRAIT);

	    	            }
	    	            
	    	            mCamera.setParameters(p);
	    	            
    	        	} catch (Exception e) {
    	        		
    	        		return;
    	        		
    	        	}

    	            try {
    	            	
    	                mCamera.setPreviewDisplay(cp.getHolder());
    	                
    	                // The surface is attached in every mode, but frames start and prevActive
    	                // is set only in modus 2.
    	                if (cp.getModus() == 2) {
    	                	
    	                	mCamera.startPreview();
    	                	prevActive = true;
    	                	
    	                }
    	                
    	            } catch (Exception e) {

    	            	makeToast(e, cp.getContext());
    	            	
    	            }
    	            
    	        }
	    		
	    	}
    		
    	}
    	
    }
    
	/**
	 * Chooses the axis from the view's shape: wider than tall uses the horizontal angle (or 1),
	 * otherwise the vertical angle (or 0).
	 */
	public float getFOV(int width, int height) {
		
		if (width > height) {
			
			return getFOV(1);
			
		} else {
			
			return getFOV(0);
			
		}
		
	}
    
    /**
     * Returns half the camera's view angle along the chosen axis, so a 60 degree horizontal angle
     * gives 30. Any or other than 0 or 1 yields 0. With no camera held, getParameters throws on
     * the null reference and the catch yields 45.
     */
    public float getFOV(int or) {
    	
    	float fov = 0;
    	
    	try {
    		
	    	if (or == 0) {
	    		
	    		fov = mCamera.getParameters().getVerticalViewAngle() / 2;
	    		
	    	}
	    	
	    	if (or == 1) {
	    		
	    		fov = mCamera.getParameters().getHorizontalViewAngle() / 2;
	    		
	    	}
	    	
    	} catch (Exception e) {
    		
    		fov = 45;
    		
    	}
    	
    	return fov;
    	
    }
    
    /**
     * Bound to the looper of the constructing thread; retryWait is the next retry delay in
     * seconds.
     */
    private Handler retryer = new Handler();
    private int retryWait = 1;
    
    /**
     * Releases whatever is held, tries again after retryWait seconds, then lengthens the next
     * delay by one second (1 s, 2 s, 3 s and so on) until onResume resets it. The runnable
     * re-checks pause and camActive when it runs, and onPause removes it.
     */
    private void retryCamera(final CameraPreview cp) {
    	
    	releaseCameraAndPreview();
    	
    	retryer.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				if (!pause && cp.getContext() != null && !camActive && cp != null) {
					
					createCamera(cp);
					
				}
				
			}
			
		}, retryWait * 1000);
    	
    	retryWait++;
    	
    }
    
    /**
     * Works in two passes. First, among sizes whose width/height ratio is within 0.2 of w/h, it
     * takes the one whose height is closest to h; if none qualifies, it takes the closest height
     * regardless of ratio. For a 1280x720 view (ratio 1.78), 640x480 (1.33) is skipped, 1920x1080
     * differs by 360 and 1280x720 by 0, so 1280x720 wins. Ties keep the earlier size.
     */
    private Camera.Size getOptimalSize(List<Camera.Size> sizes, int w, int h) {
    	
    	if (sizes == null || sizes.size() == 0) {
    		
    		return null;
    		
    	}
    	
        final double ASPECT_TOLERANCE = 0.2;
        
        double targetRatio = (double) w / h;
        
        if (sizes == null) {
        	
        	return null;
        	
        }
        
        Camera.Size optimalSize = null;
        
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
        	
            double ratio = (double) size.width / size.height;
            
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
            	
            	continue;
            	
            }
            
            if (Math.abs(size.height - targetHeight) < minDiff) {
            	
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
                
            }
            
        }
        
        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
        	
            minDiff = Double.MAX_VALUE;
            
            for (Camera.Size size : sizes) {
            	
                if (Math.abs(size.height - targetHeight) < minDiff) {
                	
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                    
                }
                
            }
            
        }
        
        return optimalSize;
        
    }

    /**
     * Only reports the system feature; it says nothing about whether a camera can be opened right
     * now.
     */
    private boolean hasCamera(Context context){
        //check if the device has camera
        if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Tries every front-facing camera in index order and keeps the last one that opened, releasing
     * the one opened before it. Cameras that fail to open are skipped, and null is returned when
     * none opened.
     */
    private Camera openFrontFacingCamera() {
    	
    	Camera cam = null;
        CameraInfo cameraInfo = new CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                	
                    Camera next = Camera.open(camIdx);
                    
                    // The front camera opened before is released once the next one is open.
                    if (cam != null) {
                    	
                    	cam.release();
                    	
                    }
                    
                    cam = next;
                    
                } catch (RuntimeException e) {
                	
                }
                
            }
            
        }
        
        return cam;
        
    }
    
    /**
     * Only acts when the type changes: it releases the current camera at once and reopens after
     * one second, unless the host paused or a new session began in between.
     */
    public void changeCamera(int type, final CameraPreview cp) {
    	
    	if (camType != type) {
    		
    		final int this_session = sessionID;
    		
    		camType = type;
    		releaseCameraAndPreview();
    		
    		Handler h = new Handler();
    		h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					if (!pause && this_session == sessionID) {
						
						createCamera(cp);
						
					}
					
				}
			}, 1000);
    		
    	}
    	
    }

    /**
     * Runs on the task's background thread. The session is checked before and after opening,
     * because Camera.open can block and onPause may happen meanwhile; if the session changed or
     * pause is set, the newly opened camera is released and null returned. All exceptions are
     * swallowed, so the caller sees only null on failure.
     */
    private Camera getCameraInstance(int last_session_id){
    	
    	if (last_session_id != sessionID) {
    		
    		return null;
    		
    	}
    	
    	Camera c = null;
    	
    	try {
    		
        	// Releases any camera still held so the hardware is free before opening again.
        	releaseCameraAndPreview();

        	if (pause) {
        		
        		return null;
        		
        	}

            try {
            	
            	if (camType == Camera.CameraInfo.CAMERA_FACING_BACK) {
            		
            		// The no-argument open gives the first back-facing camera, or null if the
            		// device has none.
            		c = Camera.open(); // attempt to get a Camera instance
            		
            	} else {
            		
            		c = openFrontFacingCamera();
            		
            	}
            	
            	
            } catch (RuntimeException e) {
            	
                // Camera is not available (in use or does not exist)
            	
            }
            
        	if (last_session_id != sessionID) {
        		
        		releaseCameraAndPreview();
        		
        		if (c != null) {
        			
        			c.release();
        			
        		}
        		
        		return null;
        		
        	}
            
            if (c != null) {
            	
            	camActive = true;
            	
            }
            
            if (pause) {
            	
            	releaseCameraAndPreview();
            	
            	if (c != null) {
            		
            		c.release();
            		camActive = false;
            		
            	}
            	
            	return null;
            	
            }
            
    	} catch (Exception e) {
    		
    		
    		
    	}
    	
    	// This final pause check also covers the path where the catch above was taken.
    	if (pause) {
    		
    		releaseCameraAndPreview();
    		
    		if (c != null) {
    			
    			c.release();
    			camActive = false;
    			
    		}
    		
    		c = null;
    		
    	}

        return c; // returns null if camera is unavailable
        
    }
    
    /**
     * Requires a non-null context on a device that reports a camera. It replaces any running
     * opener with a new one bound to the current session, and starts nothing while paused.
     */
    private void createCamera(CameraPreview cp) {
    	
    	if (cp.getContext() != null && hasCamera(cp.getContext())) {
    		
	    	if (camOpener != null) {
	    		
	    		camOpener.cancel(false);
	    		camOpener = null;
	    		
	    	}
	    	
	    	if (!pause) {
	    		
	    		camOpener = new CreateCamera(cp, sessionID);
	    		camOpener.execute();
	    		
	    	}
    	
    	}
    	
    }
    
    /**
     * One attempt to open the camera; the session id passed in ties it to the resume period that
     * created it.
     */
    private class CreateCamera extends AsyncTask<Integer, Integer, Integer> {
    	
    	private int id = 0;
    	private CameraPreview cp;
    	
    	private Camera newCamera = null;
    	
    	public CreateCamera(CameraPreview cp, int id) {
    		
    		this.cp = cp;
    		this.id = id;
    		
    	}

    	/**
    	 * Runs on the UI thread before the background work. It notifies the listener and registers
    	 * the preview as its surface's callback so that isSurfaceOK can change; exceptions are
    	 * ignored.
    	 */
    	@Override
    	protected void onPreExecute() {

        	try {
        		
        		if (listener != null) {
        			
        			listener.onStartCamera();
        			
        		}
        		
    			SurfaceHolder mHolder = cp.getHolder();
    			mHolder.addCallback(cp);
    			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    			
        	} catch (Exception e) {
    			
    			
    			
    		}

    		
    	}
    	
    	/**
    	 * Opens the camera, waits for the surface, then publishes it in mCamera; the return value
    	 * is always null and carries no result.
    	 */
    	@Override
    	protected Integer doInBackground(Integer... params) {
    		
    		if (id != sessionID) {
    			
    			return null;
    			
    		}
    		
    		try {
    			
	            if (!isCancelled() && !pause) {
	            	
	            	newCamera = getCameraInstance(id);
	            	
	            	if (!isCancelled()) {
	            		
	            		long tid = System.currentTimeMillis();
	            		
	            		// wait up to 10 seconds for the preview surface
	            		while (true) {
		            		
	            			// Polls every millisecond for at most 10000 ms. After a timeout the
	            			// camera is installed anyway, while a cancel during the wait returns
	            			// early so the finally block releases it.
	            			if (cp.isSurfaceOK() || System.currentTimeMillis() - tid >= 10000) {
	            				
	            				break;
	            				
	            			}
	            			
	            			try {
	            				
	                			Thread.sleep(1);
	                			
	            			} catch (Exception e) {
	            				
	            				
	            				
	            			}
	            			
	            			if (isCancelled()) {
	            				
	            				return null;
	            				
	            			}
	            			
	            		}
	            		
		            	// The camera is installed here, off the UI thread, which is why mCamera
		            	// and camActive are volatile.
		            	mCamera = newCamera;
		            	camActive = true;
	            		
	            	}
	            	
	            }
	            
    		} finally {
                
    			synchronized (CameraWrapper.this) {
    				
	            	// A camera this task opened but never installed, because it was cancelled
	            	// before the preview surface was ready, is released here.
	            	if (newCamera != null && newCamera != mCamera) {
	            		
	            		newCamera.release();
	            		camActive = false;
	            		
	            	}
	            	
	            	// A camera that was installed but whose task was then cancelled, or whose host
	            	// paused, is released so it does not outlive the session.
	            	if (mCamera != null && (isCancelled() || pause)) {
		
	                    mCamera.release();
	                    mCamera = null;
	                    camActive = false;
	                    
	                }
	            	
    			}
            	
    		}
            
            return null;
            
    	}
    	
    	/**
    	 * Runs on the UI thread. With no camera it schedules another attempt through retryCamera.
    	 * Otherwise it releases the camera again if paused, or notifies the listener and, once the
    	 * surface is ready, starts the preview; if a preview is already running or the camera is
    	 * inactive, it calls surfaceChanged on the preview with empty arguments instead.
    	 */
    	@Override
    	protected void onPostExecute(Integer r) {
    		
    		camOpener = null;
    		
    		if (mCamera == null) {
    			
    			camActive = false;
    			retryCamera(cp);
    			
    		} else {

	    		released = false;
	    		
    			if ((mCamera == null && newCamera != null) ||(mCamera != newCamera)) {
    				
    				newCamera.release();
    				
    			}
    			
	    		if (pause) {
	    			
	    			onPause();
	    			
	    		} else {
	    			
	    			if (!isCancelled() && !pause) {
	    				
		    			if (listener != null) {
		    				
		    				listener.onCameraStarted(camActive);
		    				
		    			}
		    			
		    			if (cp.isSurfaceOK()) {
		    				
		    				if (camActive && !prevActive) {
		    					
		    					startPreview(cp);
		        				
		    				} else {
		    					
		    					cp.surfaceChanged(null, 0, 0, 0);
		    					
		    				}
		    				
		    				
		    			}
		    			
	    			} else {
	    				
	    				if (mCamera != null)  {
	    					
	    					releaseCameraAndPreview();
	    					
	    				}
	    				
	    			}
	    			
	    		}
    		
    		}
    		
    	}
    	
    }

    public int getCameraType() {
    	
    	return camType;
    	
    }
    
    /**
     * The scene mode is set only if the device lists it; a null list leaves the parameters
     * unchanged.
     */
    private void setSupportedSceneMode(Camera.Parameters p, String mode) {
    	
    	List<String> list = p.getSupportedSceneModes();
    	
    	if (list != null) {
    		
    		for (int i = 0; i < list.size(); i++) {
    			
    			if (list.get(i).equals(mode)) {
    				
    				p.setSceneMode(mode);
    				
    			}
    			
    		}
    		
    	}
    	
    }
	
	/**
	 * Uses the exception's message, or its toString when the message is null.
	 */
	private static void makeToast(Exception e, Context c) {
    	
		String m = e.getMessage();
		
		if (m == null) {
			
			m = e.toString();
			
		}

		makeToast(m, c);
		
	}
    
    /**
     * runOnUiThread lets callers on background threads show a toast through an Activity; any other
     * context shows the toast directly on the calling thread.
     */
    private static void makeToast(final String s, final Context context) {
    	
    	if (context instanceof Activity) {
    		
    		((Activity)context).runOnUiThread(new Runnable() {
    			
    			public void run() {
    				
    				Toast t = Toast.makeText(context, s, Toast.LENGTH_LONG);
    				t.show();
    				
    			}
    			
    			
    		});
    		
    	} else {
    		
			Toast t = Toast.makeText(context, s, Toast.LENGTH_LONG);
			t.show();
    		
    	}
    	
    }
    
    /**
     * Scans every camera index and returns the last back-facing one, or -1 if there is none.
     */
    public int getBackCameraId() {
    	
    	int backCameraId = -1;
    	
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            	
                backCameraId = i;
                
            }
            
        }
        
        return backCameraId;
        
    }
    
    /**
     * Same scan for front-facing cameras, returning the last match or -1.
     */
    public int getFrontCameraId() {
    	
    	int frontCameraId = -1;
    	
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            	
                frontCameraId = i;
                
            }
            
        }
        
        return frontCameraId;
        
    }
    
    /**
     * Maps camType to a hardware index for getCameraInfo; the result is -1 if no camera of that
     * facing exists.
     */
    public int getCurrentCameraId() {
    	
    	if (camType == Camera.CameraInfo.CAMERA_FACING_BACK) {
    		
    		return getBackCameraId();
    		
    	} else {
    		
    		return getFrontCameraId();
    		
    	}
    	
    }
    
}
