package com.solmevel.android.kompass;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map view and tells its listener when the user lets go of the map after panning or
 * zooming, so that the markers for the new region can be loaded.
 */
public class TouchableWrapper extends FrameLayout {

    public interface UpdateMapAfterUserInterection {
        public void onUpdateMapAfterUserInterection();
    }

    private UpdateMapAfterUserInterection updateMapAfterUserInterection = null;

    public TouchableWrapper(Context context) {
        super(context);
    }

    public void setUpdateMapAfterUserInterection(UpdateMapAfterUserInterection listener) {
        updateMapAfterUserInterection = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && updateMapAfterUserInterection != null) {
            updateMapAfterUserInterection.onUpdateMapAfterUserInterection();
        }
        return super.dispatchTouchEvent(event);
    }
}
