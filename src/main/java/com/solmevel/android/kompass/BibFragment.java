/*
 * Base fragment that gives subclasses the host KompassActivity, or null for any other host. It
 * also offers a way to set the Worker's minimum distance, which does nothing when the activity or
 * worker is missing. Its touch listener stops the parent from intercepting touches between down
 * and up, so the touched view keeps the gesture.
 */
package com.solmevel.android.kompass;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

/**
 * Basisfragment med tilgang til KompassActivity og dens Worker.
 */
public class BibFragment extends Fragment {
	
	public BibFragment(){
		super(); 
	}
	
	protected DisableScrollView disScroll=new DisableScrollView();
	
	public KompassActivity getKompassActivity(){
		if(getActivity() instanceof KompassActivity)
			return (KompassActivity)getActivity();
		return null;
	}
	
	public void setMinAvstand(int min){
		KompassActivity act = getKompassActivity();
		if(act!=null){
			Worker worker = act.getWorker();
			if(worker!=null)
				worker.setMinAvstand(min);
		}
	}
	
	public class DisableScrollView implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			KompassActivity act = getKompassActivity();
			// When the activity has no scroll view, the listener returns false and does not touch
			// the event. With any other host activity, blocking still applies.
			if(act!=null && act.getScroll()==null)
				return false;
			
		    int action = event.getAction();
		    switch (action) {
		    case MotionEvent.ACTION_DOWN:
		        v.getParent().requestDisallowInterceptTouchEvent(true);
		        break;

		    case MotionEvent.ACTION_UP:
		        v.getParent().requestDisallowInterceptTouchEvent(false);
		        break;
		    }

		    // The event is passed on to the view itself and then consumed by returning true.
		    v.onTouchEvent(event);
		    return true;
		}
	}

}
