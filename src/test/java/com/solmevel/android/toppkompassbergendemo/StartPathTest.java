/*
 * Follows a new user's first start through to Main. Oppstart shows the "vilkar" view, and pressing
 * knappJa goes on to ViseKamera. Pressing its knappJa goes on to Main. The test then checks Main's
 * toolbar title and that its compass view holds a Kompass.
 */
package com.solmevel.android.toppkompassbergendemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.solmevel.android.kompass.Kompass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
    @Test
    public void termsThenCameraQuestionThenMain() {
        Activity oppstart = AppRun.start(AppRun.launcherIntent());
        assertTrue(oppstart instanceof Oppstart);
        assertEquals(View.VISIBLE, oppstart.findViewById(R.id.vilkar).getVisibility());

        // The same button id is pressed on both screens; each screen's own layout gives it its
        // meaning.
        oppstart.findViewById(R.id.knappJa).performClick();
        Activity kamera = AppRun.next(oppstart);
        assertTrue(kamera instanceof ViseKamera);

        kamera.findViewById(R.id.knappJa).performClick();
        Activity main = AppRun.next(kamera);
        assertTrue(main instanceof Main);
        // Lets 3000 ms of time pass before the toolbar title and compass view are checked.
        AppRun.pass(3000);
        assertEquals(main.getString(R.string.app_name), ((Toolbar) main.findViewById(R.id.my_toolbar)).getTitle().toString());
        ViewGroup kompassview = (ViewGroup) main.findViewById(R.id.kompassview);
        // The compass is looked up inside kompassview, so it must be a child of that view.
        assertTrue(kompassview.findViewById(R.id.kompasset) instanceof Kompass);
    }
}
