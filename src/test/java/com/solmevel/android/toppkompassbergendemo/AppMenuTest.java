/*
 * Drives Main's options menu under the nb locale. main() starts the launcher activity for a
 * returning user, follows the intent it sends to Main, and keeps Main's controller. select()
 * delivers a click through onMenuItemSelected. Each test then inspects, through Robolectric
 * shadows, the activity or dialog that the click produced: the settings round trip and restart,
 * the info page's WebView and link handling, and the install dialog or direct launch for the other
 * app's package.
 */
package com.solmevel.android.toppkompassbergendemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.ListPreference;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** FrKompass's menu in Main: settings, the info page and the other app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "nb")
public class AppMenuTest {
    /** Main as a returning user reaches it from the launcher, with its controller kept. */
    private static ActivityController<Main> main() {
        // The stored preferences make the launcher activity forward to Main instead of the
        // first-run flow.
        AppRun.returningUser();
        Intent intent = shadowOf(AppRun.start(AppRun.launcherIntent())).getNextStartedActivity();
        // Main is built from the forwarded intent with its controller kept, so a test can pause,
        // stop and restart the same instance.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
        AppRun.pass(0);
        return controller;
    }

    private static MenuItem item(Main main, int id) {
        // The shadow returns the options menu created for this activity.
        return shadowOf(main).getOptionsMenu().findItem(id);
    }

    /** As the framework delivers a menu click: through onMenuItemSelected, which hands it to FrKompass. */
    private static void select(Main main, int id) {
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(main, id));
        // Runs whatever the click posted on the main looper.
        AppRun.pass(0);
    }

    private static void yes() {
        // Presses the positive button of the newest dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.pass(0);
    }

    @Test
    public void changedSettingsRestartMainWithThem() {
        ActivityController<Main> controller = main();
        Main main = controller.get();
        assertEquals("Innstillinger", item(main, R.id.settings).getTitle().toString());
        select(main, R.id.settings);
        Innstillinger innstillinger = (Innstillinger) AppRun.next(main);
        // Pauses and stops Main as it would be while covered by the settings screen, so that
        // restart() later runs its return path.
        controller.pause().stop();

        ((ListPreference) innstillinger.findPreference("pref_sprak")).setValue("4");
        ((ListPreference) innstillinger.findPreference("pref_orientation")).setValue("1");
        innstillinger.finish();
        controller.restart().start().resume();
        AppRun.pass(0);

        // Back in Main with changed settings, the restart dialog appears; accepting it finishes
        // this Main and starts a new one.
        assertEquals(main.getString(R.string.omstart), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        assertTrue(main.isFinishing());
        Main restarted = (Main) AppRun.next(main);
        // The changed pref_sprak value gives the restarted Main an English menu title even though
        // the qualifier is nb.
        assertEquals("Settings", item(restarted, R.id.settings).getTitle().toString());
        // With the changed pref_orientation value the map view is hidden and no map fragment
        // exists.
        assertEquals(View.GONE, restarted.findViewById(R.id.kartview).getVisibility());
        assertNull(restarted.getKartFragment());
    }

    @Test
    public void infoPageAppendsThePlayServicesLicenceAndOpensLinksOutside() {
        Main main = main().get();
        select(main, R.id.info);
        InfoForm info = (InfoForm) AppRun.next(main);
        // The WebView is the first child of the activity's content frame.
        WebView web = (WebView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("file:///android_asset/infotekst.html", shadow.getLastLoadedUrl());

        // No page really loads, so onPageFinished is called by hand. The client answers by loading
        // a javascript: URL that calls appendText with the licence heading.
        shadow.getWebViewClient().onPageFinished(web, "file:///android_asset/infotekst.html");
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:appendText('<h1>Betingelser for Google Play tjenester</h1>"));

        // Returning true means the WebView does not load the link itself; an ACTION_VIEW intent
        // for it is started instead.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.org/"));
        Intent link = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.org/", link.getDataString());
    }

    @Test
    public void otherAppStartsWhenInstalledElseItsStorePageIsOffered() {
        Main main = main().get();
        select(main, R.id.liste);
        // The package is not installed yet, so the dialog asks to install it, and yes opens its
        // store page.
        assertEquals(main.getString(R.string.fjellkompass_installere), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        assertEquals("market://details?id=com.solmevel.android.norskefjell", shadowOf(main).getNextStartedActivity().getDataString());

        // Installing the package and giving it an activity with a MAIN/LAUNCHER filter lets the
        // second selection start it directly.
        PackageInfo fjell = new PackageInfo();
        fjell.packageName = "com.solmevel.android.norskefjell";
        shadowOf(main.getPackageManager()).installPackage(fjell);
        ComponentName start = new ComponentName(fjell.packageName, fjell.packageName + ".Start");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(start);
        // A double-brace subclass adds the launcher category to the filter in one expression.
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(start, new android.content.IntentFilter(Intent.ACTION_MAIN) {{
            addCategory(Intent.CATEGORY_LAUNCHER);
        }});
        select(main, R.id.liste);
        assertEquals(start, shadowOf(main).getNextStartedActivity().getComponent());
    }
}
