/*
 * Shows the worker's photo list in a grid, opens a tapped photo in an external viewer, and reports
 * reading progress in a status line. onActivityCreated takes the list from the activity's worker,
 * and oppdaterLayout binds its adapter. The list then calls photoRead with status codes as it
 * reads, which updates the status text and redraws the grid.
 */
package com.solmevel.android.kompass;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class GalleryFragment extends BibFragment implements PhotoList.PhotoReadListener, AdapterView.OnItemClickListener {
	protected PhotoList photoList = null;
	protected GridView fotogrid = null;
	protected TextView fotostatus = null;
	protected ViewGroup gridWrap = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		KompassActivity ka = getKompassActivity();
		if (ka != null) {
			if (ka.getWorker() != null) {
				photoList = ka.getWorker().getPhotoList();
			}
		}
		oppdaterLayout();
	}
	
	/**
	 * Protected so subclasses can rebuild the layout. It expects photoList to have been set from
	 * the worker.
	 */
	protected void oppdaterLayout() {
		if (getActivity() != null) {
			gridWrap = (LinearLayout) getActivity().findViewById(R.id.gridwrap);
			fotogrid = (GridView) getActivity().findViewById(R.id.fotogrid);
			fotogrid.setAdapter(photoList.getAdapter(getActivity()));
			fotogrid.setOnItemClickListener(this);
			fotostatus = (TextView) getActivity().findViewById(R.id.fotostatus);
			fotostatus.setText(R.string.searching_for_photos);

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Both preferences are stored as strings and parsed here. The hint view is shown only
			// for cammode below 50 together with geotag 2.
			int geotag = Integer.parseInt(sp.getString("pref_geotag", "2"));
			if (Integer.parseInt(sp.getString("pref_cammode", "40"))<50 && geotag==2) {
				((TextView)getActivity().findViewById(R.id.notag)).setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		try {
	    	Intent it = new Intent();
	    	it.setAction(Intent.ACTION_VIEW);
	    	// Adapter items are file paths, passed to the viewer as file URIs with a generic image
	    	// type.
	    	File f = new File((String) fotogrid.getAdapter().getItem(position));
	    	it.setDataAndType(Uri.parse(f.toURI().toString()), "image/*");
	    	startActivity(it);
		} catch (Exception e) {
			// No viewer, or a file uri the platform will not hand on: the user is told.
			Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * klokke is one of the PhotoList status codes. Calls that arrive after detach are ignored.
	 */
	public void photoRead(PhotoList.Photo p, int klokke, String tekst) {
		if (getActivity() != null) {
			if (klokke == PhotoList.STATUS_READING) {
				if (fotostatus != null) {
					fotostatus.setVisibility(View.VISIBLE);
					if (tekst==null) {
						fotostatus.setText(R.string.searching_for_photos);
					} else {
						fotostatus.setText(getString(R.string.searching_for_photos_in)+tekst+"\"...");
					}
				}
				if (fotogrid != null) {
					if (p != null) {
						// The grid is redrawn only when a photo arrives, not for plain
						// folder-progress updates.
						fotogrid.invalidateViews();
					}
				}
			}
			if (klokke == PhotoList.STATUS_ERROR) {
				fotostatus.setVisibility(View.VISIBLE);
				fotostatus.setText(R.string.error_reading_photos);
			}
			if (klokke == PhotoList.STATUS_NONE) {
				fotostatus.setVisibility(View.VISIBLE);
				fotostatus.setText(noPhotosText());
			}
			if (klokke == PhotoList.STATUS_DONE) {
				fotostatus.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Public so a subclass can supply its own empty-result message.
	 */
	public String noPhotosText() {
		return getString(R.string.none_close_to_this_location);
	}

}
