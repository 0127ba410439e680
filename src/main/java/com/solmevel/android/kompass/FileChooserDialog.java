package com.solmevel.android.kompass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

/**	Brukes for å la brukeren velge et track-file fra lagringsområdet hans */
public class FileChooserDialog extends DialogFragment implements 
    					AdapterView.OnItemSelectedListener,
    					AdapterView.OnItemClickListener,
    					AdapterView.OnItemLongClickListener  {
	private ListView list;

	/** Notice Listener */
    NoticeDialogListener mListener=null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Pass null as the parent view because its going in the dialog layout
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(inflater.inflate(R.layout.filechooser, null))
            .setTitle(R.string.please_select_track);
           return builder.create();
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
    /** Here we actually do all the work */
    @Override
    public void onStart() {
    	super.onStart();
		 // The list is looked up here rather than in onCreateDialog, because the dialog's inflated
		 // view can be searched only once the dialog is started. Until then list is null.
		 list = (ListView) getDialog().findViewById(R.id.listView);
		// update list
		updateList();
    }
    
    private void updateList() {
    	// A value of 2 means mounted read-write. A read-only medium (1) is refused too, since
    	// mkdirs below needs write access.
    	int av = checkExternalMedia();
		 if (av<2) {
			 Toast.makeText(getActivity(), R.string.external_storage_is_not_availavle, Toast.LENGTH_LONG).show();
			 this.dismiss();
		 } else {
			 try { 
				File root = Environment.getExternalStorageDirectory();
				// The handlers below rebuild this same path to turn a list name back into a full
				// file path, so the two must stay identical.
				File dirf = new File(root.getAbsolutePath()+File.separator+this.getActivity().getString(R.string.external_directory));
				dirf.mkdirs();				
				// listFiles gives null if dirf is not a readable directory. The length use below
				// then throws, and the outer catch shows the error toast.
				File filelist[] = dirf.listFiles(new FilenameFilter() {
					
					public boolean accept(File dir, String filename) {
						// The match ignores case, so "Tur.GPX" is listed as well.
						return (filename.toLowerCase().endsWith(".gpx"));
					}
				});
				// If sorting fails, the files keep the order listFiles returned.
				try{
					// sorter data etter modifikasjonstidspunkt, nyeste først
					Pair [] files = new Pair [filelist.length];
					for (int i=0;i<filelist.length;i++) files[i] = new Pair(filelist[i]);
					Arrays.sort(files);
					for (int i=0;i<filelist.length;i++) filelist[i] = files[i].file;
				} catch (Exception e) {};
					
				String [] theNamesOfFiles = new String[filelist.length];
				for (int i = 0; i < theNamesOfFiles.length; i++) {
					theNamesOfFiles[i] = filelist[i].getName();
				}
				// With no tracks there is nothing to choose, so the dialog closes. This also
				// happens after a delete removes the last file.
				if (theNamesOfFiles.length==0) {
					Toast.makeText(getActivity(),  R.string.you_haven_t_recorded_any_tracks_yet, Toast.LENGTH_LONG).show();
					this.dismiss();
					return;
				}
				list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, theNamesOfFiles));
				list.setOnItemSelectedListener(this);
				list.setOnItemClickListener(this);
				list.setLongClickable(true);
				list.setOnItemLongClickListener(this); 
			 } catch (Exception e) {
				 Toast.makeText(getActivity(), getActivity().getString(R.string.error_reading_files)+e.getMessage(), Toast.LENGTH_LONG).show();
				 this.dismiss();
			 }
		 }

    }
    /**
     * Each file's modification time is read once, so the sort compares fixed keys even if a file
     * changes meanwhile.
     */
    private class Pair implements Comparable {
    	public File file;
    	public long time; //modifikasjonstid
    	public Pair(File file) {
    		this.file = file;
    		this.time = file.lastModified();
    	}
    	@Override
    	public int compareTo(Object b) {
    		long u = ((Pair) b).time;
			// The comparison is reversed so that newer files come first, e.g. time 200 sorts
			// before time 100.
			return time < u ? 1 : time == u ? 0 : -1;
    	}
    }
    private int checkExternalMedia(){
    	String state = Environment.getExternalStorageState();

    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    	    // Can read and write the media
    	    return 2;
    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    	    // Can only read the media
    		return 1;
    	} else {
    	    // Can't read or write
    		return 0;
    	}
    }
	/** Allows a user to select a file from a list, and then returns its name. */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (mListener!=null){
			File root = Environment.getExternalStorageDirectory();
			File dirf = new File(root.getAbsolutePath()+File.separator+this.getActivity().getString(R.string.external_directory));
			// The selected item's name is joined to the directory, giving e.g. dir/tur.gpx. The
			// dialog closes whether or not a listener exists.
			mListener.onDialogPositiveClick(this,dirf+File.separator+list.getSelectedItem().toString(),null);
		}
		this.dismiss();
	}

	public void onNothingSelected(AdapterView<?> arg0) {
		this.dismiss();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Toast.makeText(getActivity(), this.getString(R.string.opening)+list.getItemAtPosition(position)+"...", Toast.LENGTH_LONG).show();
		if (mListener!=null){
			File root = Environment.getExternalStorageDirectory();
			File dirf = new File(root.getAbsolutePath()+File.separator+this.getActivity().getString(R.string.external_directory));
			mListener.onDialogPositiveClick(this,dirf+File.separator+list.getItemAtPosition(position).toString(),null);
		}
		this.dismiss();
		
	}

	/** Spør om fila skal slettes, og sletter den hvis brukeren bekrefter. */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		try{
			KompassActivity.confirm(this.getActivity(),this.getActivity().getString(R.string.are_you_sure_you_like_to_delete)+list.getItemAtPosition(position)+"?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					File root = Environment.getExternalStorageDirectory();
					File dirf = new File(root.getAbsolutePath()+File.separator+getString(R.string.external_directory));
					// The name is read again at click time, at the same position as when the long
					// click was made.
					String file = dirf+File.separator+list.getItemAtPosition(position).toString();
					if (!(new File(file).delete())) {
						KompassActivity.msgBox("Error", "Error deleting "+file, getActivity());
					}
					// Refilling the list shows the deletion. If the list is now empty, updateList
					// closes the dialog.
					updateList();
				}
			},
			null);
		} catch (Exception e){
			
		}
		// Returning true consumes the long click, so onItemClick does not also open the file.
		return true;
	}
}
