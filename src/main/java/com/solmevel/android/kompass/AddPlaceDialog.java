/*
 * Shows an alert dialog where the user types the name and text of a new place, with a title that
 * says where the place comes from, and passes the entered strings to the host activity. onAttach
 * casts the host activity to NoticeDialogListener. The buttons built in onCreateDialog then call
 * that listener. The positive button reads both text fields from the inflated addplace layout only
 * when it is clicked.
 */
package com.solmevel.android.kompass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.widget.TextView;

public class AddPlaceDialog extends DialogFragment {
	 /**
	  * The location type only picks the title suffix. UNKNOWN adds none.
	  */
	 static final int UNKNOWN = 0, MY = 1, MAP = 2;

	private int locationType = UNKNOWN;
	public AddPlaceDialog(){
		locationType = UNKNOWN;
	}
	/**
	 * true gives MY and false gives MAP. Each adds its own suffix string to the title.
	 */
	public AddPlaceDialog(boolean my){
		if(my)
			locationType = MY;
		else
			locationType = MAP;
	}
	
    NoticeDialogListener mListener = null;
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The suffix is joined straight onto the add_place text with no separator. For MY the
		// title is add_place followed by my_location.
		String title = getString(R.string.add_place);
		if(locationType==MY)
			title += getActivity().getString(R.string.my_location);
		if(locationType==MAP)
			title += getActivity().getString(R.string.selected_on_map);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(inflater.inflate(R.layout.addplace, null)).setTitle(title)
		// Add action buttons
		       .setPositiveButton(R.string.add_place, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	// Send the positive button event back to the host activity
		        	   TextView navnV = (TextView)getDialog().findViewById(R.id.newplacename);
		        	   TextView textV = (TextView)getDialog().findViewById(R.id.newplacetext);
		        	   String navn = "?";
		        	   String text = "?";
		        	   if(navnV!=null) navn = navnV.getText().toString();
		        	   if(textV!=null) text = textV.getText().toString();
		        	   
		        	   // mListener is set in onAttach, so it is null only if onAttach has not run
		        	   // before the click.
		        	   if(mListener!=null) mListener.onDialogPositiveClick(AddPlaceDialog.this,navn,text);
		           }
		       })
		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	// Send the negative button event back to the host activity
		        	   if(mListener!=null) mListener.onDialogNegativeClick(AddPlaceDialog.this);
		            }
		       });      
		return builder.create();
	}
	
    @Override
    public void onAttach(Activity activity) {
        // A host that does not implement NoticeDialogListener makes attaching fail with a
        // ClassCastException that names the activity.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
           mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
