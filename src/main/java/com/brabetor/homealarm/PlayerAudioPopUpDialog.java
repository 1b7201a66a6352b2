/*
 * Full-screen alarm shown when IncomingSms receives a matching message. onCreate only acts when
 * the launching intent has extras. It blinks the notification LED, saves the music volume and
 * raises it to maximum, and plays the default notification sound once. It then shows a
 * non-cancelable dialog with the message and the current time and date, wakes the screen, disables
 * the keyguard, and starts looping vibration and the bundled alarm sound. The close button stops
 * sound and vibration, restores the volume, finishes and clears the LED; onDestroy releases the
 * player, wake lock and keyguard lock.
 */
package com.brabetor.homealarm;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlayerAudioPopUpDialog extends Activity {
    final Context ctx = this;
    Dialog TheDialog;
    Button close;
    TextView text;
    TextView details;
    /**
     * Music-stream volume saved in onCreate before it is raised; stopaudio writes it back.
     */
    int volume = 0;
    MediaPlayer mediaPlayer = new MediaPlayer();
    Vibrator v;
    PowerManager.WakeLock wl;
    KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Shared by RedFlashLight and ClearLED, so the cancel reaches the same notification that
     * turned the LED on.
     */
    int LED_NOTIFICATION_ID = 69;
    /**
     * Delay in milliseconds before mClearLED_Task clears the LED. 1000000 ms is about 16.7
     * minutes, so the LED keeps blinking that long unless the close button clears it first.
     */
    int LED_TIME_ON = 1000000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Without extras the activity stays blank and nothing plays or is locked, so onDestroy
        // only has mediaPlayer to release.
        if (extras != null) {
            String message = extras.getString("message");

            try {
                RedFlashLight();
            }catch (Exception e){
                MyLog.log( "impossibile accendere il led");
            }

            AudioManager am = (AudioManager) ctx.getSystemService(AUDIO_SERVICE);
            // salvo il volume
            volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            MyLog.log( "Volume now is " + volume);

            // Flags 0 means the change shows no volume UI and plays no sound.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            int volume_after = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            MyLog.log( "Volume now is " + volume_after);




            // Play the sound
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // This player is separate from mediaPlayer. Its completion listener releases it after
            // the single play-through, since nothing else keeps a reference to it.
            MediaPlayer notificationplayer = new MediaPlayer();
            try {
                MyLog.log( "Play notification sound");
                notificationplayer
                        .setDataSource(ctx, defaultRingtoneUri);
                notificationplayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                notificationplayer.prepare();
                notificationplayer.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                notificationplayer.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }




            TheDialog = new Dialog(ctx);
            TheDialog.getWindow().setBackgroundDrawableResource(R.color.white);

            TheDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            TheDialog.setContentView(R.layout.playeraudiocustomdialog);
            // Not cancelable, so back presses and outside taps leave the alarm up; only close_btn
            // ends it.
            TheDialog.setCancelable(false);

            // CLOSE mainpopup
            close = (Button) TheDialog.findViewById(R.id.close_btn);
            close.setOnClickListener(new OnClickListener() {

                public void onClick(View arg0) {
                    TheDialog.dismiss();
                    stopaudio();
                    finish();
                    try {
                        ClearLED();
                    }catch (Exception e){
                        MyLog.log( "impossibile spegnere il led");
                    }


                }
            });
            text = (TextView) TheDialog.findViewById(R.id.the_text);
            text.setText(message.toString());
            SimpleDateFormat sdf_Date = new SimpleDateFormat("dd/MM/yyyy");
            String currentDate = sdf_Date.format(new Date());

            SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm:ss");
            String currentTime = sdf_time.format(new Date());


            details = (TextView) TheDialog.findViewById(R.id.details);
            // The details string takes the time first and the date second, each formatted in the
            // device's default locale.
            details.setText(getResources().getString(R.string.details, currentTime, currentDate));

            TheDialog.show();

            // Activate screen
            try {
                PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                // ACQUIRE_CAUSES_WAKEUP turns the screen on at once instead of only keeping it on.
                // The lock has no timeout and is held until onDestroy. Any failure here is
                // swallowed, so the alarm still plays on a dark, locked screen.
                wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                //Acquire the lock
                wl.acquire();
                // Disable keyguard
                KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
                keyguardLock = keyguardManager.newKeyguardLock("TAG");
                        keyguardLock.disableKeyguard();
            } catch (Exception e) {
            }

            try {
                playaudio();
            } catch (IOException e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPlayer.release();
        if (wl != null) {
            wl.release();
        }
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
    }

    private void stopaudio() {
        MyLog.log( "Stop file audio");
        try {
            // All steps share one try. If v is still null because playaudio never ran, the
            // exception skips the volume restore and is only logged.
            v.cancel();
            mediaPlayer.setLooping(false);
            mediaPlayer.stop();
            mediaPlayer.reset();


            AudioManager am = (AudioManager) ctx.getSystemService(AUDIO_SERVICE);
            MyLog.log( "Reset volume to " + volume);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0 );

        } catch (Exception e) {
            MyLog.log( "Errore nel player STOP");
        }

    }

    private void playaudio() throws IOException {

        MyLog.log( "Start Vibrate");
        // The pattern values alternate off and on in milliseconds, starting with off, so one cycle
        // lasts 2500 ms. Repeating from index 0 keeps it running until stopaudio cancels it.
        v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // Default Vibrate pattern for Ringer
        long[] pattern = { 0, 100, 1000, 300, 200, 100, 500, 200, 100 };

        // Start the vibration, 0 denotes to repeat the pattern at index 0
        v.vibrate(pattern, 0);
        MyLog.log( "Play file audio");
        AudioManager am = (AudioManager) ctx.getSystemService(AUDIO_SERVICE);
        int max_volume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        mediaPlayer.setVolume(max_volume, max_volume);

        // The raw resource is addressed by its numeric id through an android.resource URI built
        // from the package name.
        String link = "android.resource://" + getPackageName() + "/"
                + R.raw.allarm_sound;
        mediaPlayer.setDataSource(this, Uri.parse(link));
        // Looping keeps the alarm sounding until stopaudio turns looping off and stops the player.
        mediaPlayer.setLooping(true);
        mediaPlayer.prepare();
        mediaPlayer.start();

    }

    /**
     * Funzione per Accendere il FlahLight
     */

    private void RedFlashLight(){
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Notification notif = new Notification();
        notif.ledARGB = Color.RED;
        notif.flags = Notification.FLAG_SHOW_LIGHTS;
        notif.ledOnMS = 1000;
        notif.ledOffMS = 1000;

        nm.notify(LED_NOTIFICATION_ID, notif);


        Handler mCleanLedHandler = new Handler();
        mCleanLedHandler.postDelayed(mClearLED_Task, LED_TIME_ON);

    }


    private void ClearLED(){
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(LED_NOTIFICATION_ID);
    }



    private Runnable mClearLED_Task = new Runnable()
    {
        public void run()
        {
            // Runs on the main thread through the handler posted in RedFlashLight, even after the
            // activity has finished.
            synchronized(ctx)
            {
                ClearLED();
            }
        }
    };

}
