/*
 * Turns an SMS from the configured alarm number into an alarm. onReceive rebuilds each PDU and
 * compares the sender with "my_alarm_number". Matching bodies go to processMessage, which checks
 * for the configured "my_alarm_string" prefix, aborts the broadcast and calls play_alarm.
 * play_alarm opens PlayerAudioPopUpDialog with the rest of the text.
 */
package com.brabetor.homealarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

public class IncomingSms extends BroadcastReceiver {
    // Get the object of SmsManager
    final SmsManager sms = SmsManager.getDefault();
    private Context mContext;

    public void onReceive(Context context, Intent intent) {

        mContext = context;
        // Retrieves a map of extended data from the intent.
        final Bundle bundle = intent.getExtras();

        try {
            if (bundle != null) {
                final Object[] pdusObj = (Object[]) bundle.get("pdus");
                // Each PDU is checked on its own, so every part of a multipart SMS is tested
                // against the prefix separately.
                for (int i = 0; i < pdusObj.length; i++) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    String senderNum = currentMessage.getDisplayOriginatingAddress();
                    String message = currentMessage.getDisplayMessageBody();

                    MyLog.log("Incoming SMS -> senderNum: " + senderNum + "; message: " + message);

                    // controllo il numero
                    if (senderNum.equals(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("my_alarm_number", "+390000000000"))) {
                        processMessage(context, message);
                    }

                } // end for loop
            }

        } catch (Exception e) {
            MyLog.log("Exception smsReceiver" + e);

        }

    }

    /**
     * Funzione che verifica se il messaggio è una string di ALARM
     */
    public void processMessage(Context context, String message) {
        try {
            int message_length = message.length();
            String alarm_string = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("my_alarm_string", "ELLIPSIS");
            int alarm_mess_length = alarm_string.length();
            // If the message is shorter than the alarm string, substring throws and the empty
            // catch below drops the message silently. Example: with alarm string "ALARM" and body
            // "alarm Door open", message_string is "alarm" and message_to_visualize is " Door
            // open", with the leading space kept.
            String message_string = message.substring(0, alarm_mess_length);
            String message_to_visualize = message.substring(alarm_mess_length, message_length);

            // The prefix check ignores case, while the sender check in onReceive does not.
            if (message_string.equalsIgnoreCase(alarm_string)) {
                // Stop the SMS broadcast here
                abortBroadcast();
                MyLog.log( "Messagio interpretato: \n lunghezza complessiva messaggio -> " + message_length + "\n alarm_string " +
                        "-> " + alarm_string + "\n lunghezza alarm_string -> " + alarm_mess_length + "\n messaggio -> "
                        + message_string + "\n messaggio da visualizzare -> " + message_to_visualize);
                // start action
                play_alarm(context, message_to_visualize);

            }

        } catch (Exception e) {
        }
    }


    /**
     * Play ALARM Function
     */


    public void play_alarm(Context context, String the_message) {
        Intent ib = new Intent(context, PlayerAudioPopUpDialog.class);
        // NEW_TASK is needed because the activity is started from a receiver's context rather than
        // from an activity.
        ib.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ib.putExtra("message", the_message);
        context.startActivity(ib);
    }

}
