/*
 * Runs the call receiver under Robolectric. A ringing call from the saved panel number must switch
 * the ringer to normal mode at maximum ring volume, and the old volume must come back a few
 * seconds after the line goes idle. Any other caller must leave audio untouched. setUp puts the
 * ringer in a known silent state at volume 2, which differs from what the receiver sets.
 * phoneState broadcasts a phone-state change and drains the main looper so the receiver has
 * finished before any assertion.
 */
package com.brabetor.homealarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallBroadcastReceiverTest {
    private static final String PANEL = "+391234567890";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void setUp() {
        // commit writes the number synchronously, so it is stored before the first broadcast is
        // sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("my_alarm_number", PANEL).commit();
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        am.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
    }

    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendOrderedBroadcast(intent, null);
        // Running queued main-looper work here is what makes the receiver's effects visible to the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void panelCallRingsAtFullVolumeThenVolumeIsPutBack() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, PANEL);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_RING);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_RING));

        // The idle broadcast carries a null number, so the receiver cannot rely on a number to end
        // the panel call.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Right after idle the volume is still at maximum; it goes back to 2 only once the clock
        // moves five seconds on, so the restore is posted with a delay.
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_RING));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void otherCallerChangesNothing() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+399999999999");
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_RING));
    }
}
