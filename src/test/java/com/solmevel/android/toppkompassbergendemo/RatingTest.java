/*
 * Checks when Main asks the user to rate the app, and what each answer does. Before each test the
 * "apprater" preferences are set as if the app had been used for four days over five launches.
 * Each launch() starts Main afresh and picks the rating question out of the dialogs that are
 * showing. The two tests then press one of the dialog's two buttons.
 */
package com.solmevel.android.toppkompassbergendemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** AppRater in Main: the question to rate the app comes after enough launches and days. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    @Before
    public void usedForFourDays() {
        // Returning user first, so the launch goes straight to Main; the stored counters are then
        // written over.
        AppRun.returningUser();
        // 4 * 24 * 3600 * 1000L is 345,600,000 ms. The L makes the last product a long. commit()
        // writes synchronously, so the values are in place before any test launches.
        AppRun.app().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putLong("forste_oppstart", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L)
                .putLong("antall_oppstarter", 5)
                .commit();
    }

    /** Launches the app to Main and gives back the rating question if it was asked. */
    private static AlertDialog launch() {
        // Clears the dialogs recorded by earlier launches, so only this launch's dialogs are
        // searched.
        ShadowDialog.reset();
        Main main = AppRun.main();
        // The expected title is the rate_title string with the app's title put into it, so a test
        // fails if that formatting changes.
        String title = main.getString(R.string.rate_title, main.getAppTitle());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog must still be showing as well as have the title, so one that is already
            // dismissed does not count.
            if (dialog.isShowing() && title.equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void seventhLaunchAsksAndRateOpensTheStorePage() {
        // With five launches stored, the test expects no question on this launch and the question
        // on the next one.
        assertNull(launch());
        AlertDialog question = launch();
        assertNotNull(question);
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the main looper run what the click posted before the started activity is read.
        AppRun.pass(0);
        assertEquals("market://details?id=" + AppRun.app().getPackageName(),
                shadowOf((Application) AppRun.app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void noThanksIsNeverAskedAgain() {
        launch();
        // The second launch is the one that asks; it is pressed at once, so a null here would fail
        // with an exception.
        launch().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.pass(0);
        // Two more launches after "no" are both checked, so the refusal must last past a single
        // start.
        assertNull(launch());
        assertNull(launch());
    }
}
