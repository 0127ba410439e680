/*
 * A horizontal-style progress dialog whose numeric progress text is hidden, plus a factory that
 * creates, titles and shows one.
 */
package com.solmevel.android.kompass;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CustomProgressDialog extends ProgressDialog{

	public CustomProgressDialog(Context context) {
		super(context);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Finds the superclass field named mProgressNumber by reflection and sets its text view to
		// GONE; if the field is absent or inaccessible, the exception is swallowed and the number
		// stays visible.
		try{
			// hide the progress number text of the superclass
			Method method = TextView.class.getMethod("setVisibility", int.class);
	        Field[] fields = getClass().getSuperclass().getDeclaredFields();
	        for (Field f : fields) {
	            if(f.getName().equalsIgnoreCase("mProgressNumber")){
	                f.setAccessible(true);
	                TextView textView = (TextView) f.get(this);
	                method.invoke(textView, View.GONE);
	            }
	        
			}
		} catch (Exception e){

			
		}
    }

	/**
	 * The title is the preparing_data string followed by ekstraTekst. A failing show is ignored,
	 * so the dialog is returned even when it is not on screen.
	 */
	public static ProgressDialog makeProgress(Context context, String ekstraTekst){
	    CustomProgressDialog progress = new CustomProgressDialog(context);
	    progress.setTitle(context.getString(R.string.preparing_data)+" "+ekstraTekst);
	    progress.setMessage(context.getString(R.string.prepare_data_text));
	    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    progress.setCancelable(true);
	    try{
	    	progress.show();
	    } catch (Exception e){}
	    return progress;
	    
	}
}
