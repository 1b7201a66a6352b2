/*
 * Opens MainActivity through the package's launcher intent, checking the portrait lock, the info
 * text and the default field values. It then saves new values with the save button and checks they
 * were written to shared preferences and confirmed by a toast. A second launch must show the saved
 * values in place of the defaults.
 */
package com.brabetor.homealarm;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        // Going through the launcher intent also checks that MainActivity is the activity the
        // manifest launches.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void savesAlarmTextAndPanelNumber() {
        MainActivity activity = launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(app.getString(R.string.info), ((TextView) activity.findViewById(R.id.info_1)).getText().toString());
        EditText text = activity.findViewById(R.id.alarm_text);
        EditText phone = activity.findViewById(R.id.phone_alarm);
        // These defaults show only because nothing is stored yet under the two preference keys.
        assertEquals("ELLIPSIS", text.getText().toString());
        assertEquals("+390000000000", phone.getText().toString());

        text.setText("BURGLAR");
        phone.setText("+391112223334");
        activity.findViewById(R.id.save).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("BURGLAR", prefs.getString("my_alarm_string", null));
        assertEquals("+391112223334", prefs.getString("my_alarm_number", null));
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

        // Preferences live in the same Application for the whole test, so the new activity reads
        // back what the first one saved.
        MainActivity again = launch();
        assertEquals("BURGLAR", ((EditText) again.findViewById(R.id.alarm_text)).getText().toString());
        assertEquals("+391112223334", ((EditText) again.findViewById(R.id.phone_alarm)).getText().toString());
    }
}
