/*
 * Makes a call from the configured alarm number ring audibly. On RINGING it compares the caller
 * with the stored "my_alarm_number". On a match, volumeup saves the ring volume and vibrate
 * setting in static fields, switches vibration off and forces normal ringer mode at maximum ring
 * volume, and find is set. When a later IDLE or OFFHOOK broadcast arrives with find still set,
 * volume_reset restores the saved values after a delay.
 */
package com.brabetor.homealarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

public class CallBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static, like vibrazione and find, so values saved while handling RINGING are still there
     * when the later IDLE or OFFHOOK broadcast is handled, even by another receiver instance.
     */
    private static int volume;
    private static int vibrazione;
    private static boolean find;
    private Context mContext;


    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (null == bundle)
            return;

        String state = bundle.getString(TelephonyManager.EXTRA_STATE);
        MyLog.log( "Stato della chiamata: " + state);

        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            String incomingNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            MyLog.log( "Numero di telefono: " + incomingNumber);
            find = false;

            // Uses the same key and default as MainActivity and IncomingSms. The match below is
            // exact, so a stored number written in a different format from the caller ID, such as
            // with or without the country prefix, does not match.
            String my_phone_number = PreferenceManager.getDefaultSharedPreferences(context).getString("my_alarm_number", "+390000000000");


            // controllo il numero
            if (my_phone_number.equals(incomingNumber)){
                MyLog.log("ALLARME CASA");
                find = true;
            } else {
                find = false;
            }


            if (find) {
                mContext=context;
                volumeup(context);
            } else {
                MyLog.log(incomingNumber + " non è il numero della centralina di allarme");
            }

        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            // resetto il volume per quando risponde o riattacca
            if (find){
                // find guards the reset so volume is only restored after a call that volumeup
                // raised; clearing it makes a second IDLE broadcast do nothing.
                try {
                    MyLog.log("Reset Volume");
                    // Resetto il volume a come era in origine
                    volume_reset(context);
                    find = false;
                } catch (Exception e) {
                    MyLog.log( "Errore nel resettare il volume " + e);
                }
            }
        }
    }

    private static void volumeup(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Salvo il volume
        volume = am.getStreamVolume(AudioManager.STREAM_RING);
        vibrazione= AudioManager.VIBRATE_SETTING_OFF;
        MyLog.log( "Vibrazione attiva");
        vibrazione= am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
        am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
        // Normal mode is forced because silent or vibrate mode would keep the raised ring volume
        // from being heard.
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Porto il volume al massimo
        am.setStreamVolume(AudioManager.STREAM_RING, am.getStreamMaxVolume(AudioManager.STREAM_RING), AudioManager.FLAG_PLAY_SOUND);

    }

    public static void volume_reset(Context context){
        Handler handler = new Handler();

        // The restore waits 5000 ms, so the ring stream stays at maximum for five seconds after
        // the call is answered or ended.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                am.setStreamVolume(AudioManager.STREAM_RING, volume, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_ALLOW_RINGER_MODES);
                // volumeup switched vibration off, so it only needs restoring when the saved
                // setting was something other than off.
                if (vibrazione != AudioManager.VIBRATE_SETTING_OFF ){
                    am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrazione);
                }
            }
        }    , 5000);

    }

}
