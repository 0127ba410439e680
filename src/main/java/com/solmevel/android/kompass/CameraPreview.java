package com.solmevel.android.kompass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder mHolder;
    private boolean surfaceOK = false;
    private CameraWrapper camw = null;

    /**
     * Modus 2 shows the camera preview.
     */
    private int modus = 0;
    
    public CameraPreview(Context context) {
        super(context);
        init(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setCameraWrapper(CameraWrapper camw){
    	this.camw = camw;
    }
    
    private void init(Context context) {
    }

    /**
     * Restarts the preview only while the surface exists. surfaceChanged uses mHolder, not its
     * null holder argument.
     */
    public void onResume() {
    	if(surfaceOK)
    		surfaceChanged(null, 0, 0, 0);
	}

	public boolean isSurfaceOK(){
    	return surfaceOK;
    }
    
    /**
     * camw must be set before the surface is created, because it is used here without a null
     * check, as in surfaceDestroyed.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, start the preview on it.
    	mHolder = getHolder();
    	surfaceOK = true;
        camw.startPreview(this);
    	
    }

    public int getModus(){
        return modus;
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so release the camera and preview.
    	surfaceOK = false;
    	camw.releaseCameraAndPreview();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

    	if (camw==null || camw.getCamera() == null || mHolder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // Stop before restarting. The exception is ignored because no preview may be running.
            camw.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        // start preview with new settings
        camw.startPreview(this);
    }
    
    /**
     * Only moves into or out of modus 2 touch the camera. Camera errors are ignored, but modus is
     * still updated.
     */
    public void setModus(int modus){
        int oldmodus = this.modus;
        this.modus = modus;
        
        // modus 2 viser kameraet
        try {
			if (modus != 2 && oldmodus == 2 && camw!=null){
			    camw.stopPreview();
			}
			if(modus == 2  && camw!=null && oldmodus!=2){
			    camw.startPreview(this);
			}
		} catch (Exception e) {
		}
    }
}
