/*
 * Callback for a dialog's positive click, carrying two strings, and its negative click.
 */
package com.solmevel.android.kompass;

import android.support.v4.app.DialogFragment;

public interface NoticeDialogListener
{
    public void onDialogPositiveClick(DialogFragment dialog,String secdescription,String token);
    
    public void onDialogNegativeClick(DialogFragment dialog);
}
