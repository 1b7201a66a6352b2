/*
 * Drives the alarm pop-up activity from the intent the SMS receiver sends. It checks that a
 * non-cancelable dialog shows the message and a time stamp, and posts a notification. The music
 * stream is raised to maximum, the raw alarm sound loops, the phone vibrates, a wake lock is held
 * and the keyguard is disabled. The close button must undo these: the dialog is dismissed, sound
 * and vibration stop, the volume and notification are restored or removed, and the activity
 * finishes. The wake lock and keyguard are released only on destroy. Without extras no dialog
 * appears at all.
 */
package com.brabetor.homealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PlayerAudioPopUpDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @Test
    public void showsAlarmUntilClosed() {
        Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.allarm_sound);
        // ShadowMediaPlayer only plays sources that have media info registered, so the alarm sound
        // and the default notification sound each get a 1000 ms clip with no preparation delay.
        for (Uri uri : new Uri[] {sound, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // A volume of 3 is below maximum, so raising it on show and restoring it on close can both
        // be seen.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Intent alarm = new Intent(app, PlayerAudioPopUpDialog.class).putExtra("message", " Intrusion zone 3");
        ActivityController<PlayerAudioPopUpDialog> controller = Robolectric.buildActivity(PlayerAudioPopUpDialog.class, alarm).setup();
        PlayerAudioPopUpDialog activity = controller.get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(" Intrusion zone 3", ((TextView) dialog.findViewById(R.id.the_text)).getText().toString());
        String details = ((TextView) dialog.findViewById(R.id.details)).getText().toString();
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // The time part is masked because the clock may tick between the pop-up and this line. The
        // date uses the same day/month/year format as the expected string.
        assertEquals(app.getString(R.string.details, "TIME", today), details.replaceFirst("\\d\\d:\\d\\d:\\d\\d", "TIME"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 69 is also the one the close button must cancel.
        assertEquals(0xffff0000, shadowOf(nm).getNotification(69).ledARGB);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // mediaPlayer, wl and keyguardLock are read straight from the activity, so they must stay
        // visible to this package.
        ShadowMediaPlayer player = shadowOf(activity.mediaPlayer);
        assertEquals(DataSource.toDataSource(app, sound), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(activity.mediaPlayer.isLooping());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(activity.wl.isHeld());
        assertFalse(shadowOf(activity.keyguardLock).isEnabled());

        dialog.findViewById(R.id.close_btn).performClick();

        assertFalse(dialog.isShowing());
        assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(nm).getNotification(69));
        // Up to here the wake lock is still held and the keyguard still disabled; only destroy
        // releases them.
        controller.destroy();
        assertFalse(activity.wl.isHeld());
        assertTrue(shadowOf(activity.keyguardLock).isEnabled());
    }

    @Test
    public void withoutExtrasShowsNothing() {
        // Built with no intent extras, the activity must not show a dialog, and destroying it must
        // not fail.
        Robolectric.buildActivity(PlayerAudioPopUpDialog.class).setup().destroy();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
