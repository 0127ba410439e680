/*
 * Starts the app as the home screen would, then prints what ends up on screen. It asks the package
 * manager for the package's launcher activity and builds it with Robolectric. While the activity
 * in front is finishing, it builds the next activity that activity started. It then walks the
 * window's view tree depth-first and prints each visible non-empty text and each WebView's last
 * URL.
 */
package com.solmevel.android.toppkompassbergendemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way Android's launcher does and prints what is on its screen. Not part of the
 * default test run (the name matches none of Surefire's includes); run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Matches only this package's activities with MAIN and LAUNCHER, as the manifest declares
        // them.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        if (launchers.isEmpty()) {
            System.out.println("No launcher activity found in the manifest.");
            return;
        }
        // The first match is used when the manifest declares several. NEW_TASK is the flag a
        // launcher starts with.
        Intent intent = new Intent(main).setClassName(app, launchers.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = launch(intent);
        // An activity that hands on to another at once (and finishes) is followed, as Android would.
        while (activity.isFinishing() && (intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Stops once the activity in front is not finishing, or once it started nothing.
            activity = launch(intent);
        }
        System.out.println("Foreground activity: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView());
    }

    private static Activity launch(Intent intent) throws Exception {
        // The component's class name is loaded by reflection. asSubclass throws ClassCastException
        // if the class is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when printed.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs work the activity posted while starting, such as views filled in later.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void print(View view) {
        // Returning here also skips every child, so nothing inside a hidden group is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels print. Empty texts are left
        // out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            // Robolectric loads no page, so the URL the WebView was given stands for its content.
            System.out.println("  WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, which is the order they were added to the
            // group.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
