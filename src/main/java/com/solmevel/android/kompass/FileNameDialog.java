package com.solmevel.android.kompass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.widget.TextView;

/**	Brukes for å la brukeren velge et navn for et track-file han vil lagre.
 */
public class FileNameDialog extends DialogFragment {
	/** Navnet som skal stå i feltet når vi åpner dialogen. */
    private String defaultName = "";

	/** Notice Listener */
    NoticeDialogListener mListener=null;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Pass null as the parent view because its going in the dialog layout
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(inflater.inflate(R.layout.filename, null))
                   .setTitle(R.string.save_track)
                   .setPositiveButton(R.string.save_track, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int which) {
                    	   TextView navnV = (TextView) getDialog().findViewById(R.id.newfilename);
                    	   // If the field is not found, "?" is sent as the name. gtfilter is
                    	   // always sent empty.
                    	   String navn = "?";
                    	   String gtfilter = "";
                    	   if (navnV!=null) navn = navnV.getText().toString();
                           // mListener is only set in onAttach; before that, the click is dropped.
                           if (mListener!=null) mListener.onDialogPositiveClick(FileNameDialog.this, navn, gtfilter);
                       }
                   })
                   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           if (mListener!=null) mListener.onDialogNegativeClick(FileNameDialog.this);
                       }
                   });      
            return builder.create();
    }
    @Override
    public void onStart(){
    	super.onStart();
    	// This runs on every start, so the field is filled with defaultName each time the dialog
    	// is shown.
    	TextView navnV = (TextView) getDialog().findViewById(R.id.newfilename);
    	
    	navnV.setText(defaultName);

    }
    /** Override the Fragment.onAttach() method to instantiate the NoticeDialogListener */
    @Override
    public void onAttach(Activity activity) {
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
    
     /** Setter standardnavnet, og erstatter noen tegn som ikke passer i filnavn.
     */
    public void setDefaultName(String dn) {
    	// dn must not be null. For example, "a/b?c*" becomes "a.b-c+". Other characters pass
    	// through unchanged.
    	this.defaultName = 
			dn.replace('/', '.')
			.replace('\\', '-')
			.replace('?', '-')
			.replace('*', '+');
    }
}
