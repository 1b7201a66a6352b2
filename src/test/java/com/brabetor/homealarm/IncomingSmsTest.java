/*
 * Builds raw SMS-DELIVER PDUs by hand and sends them as SMS_RECEIVED broadcasts to test the alarm
 * receiver. A message starts the pop-up activity only when it comes from the saved number and
 * begins with the saved alarm text, in any letter case. The "message" extra handed to the pop-up
 * holds the rest of the text. An ordinary SMS must still reach other receivers. receive returns
 * the next started activity, which is null when nothing started.
 */
package com.brabetor.homealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void saveAlarmText() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("my_alarm_string", "ALARM")
                .putString("my_alarm_number", "+391234567").commit();
    }

    /** An SMS-DELIVER PDU (GSM 03.40) from an international number, text in the GSM 7-bit alphabet. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no SMSC
        out.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes.
        out.write(from.length());
        // This type-of-address byte marks the number as international, so the decoded sender comes
        // back with a leading plus and matches the saved "+391234567".
        out.write(0x91);
        // Digits are packed two per byte with the low nibble first, so an odd count is padded with
        // F. For example, "391234567" becomes "391234567F" and its first byte is 9<<4 | 3 = 0x93.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        out.write(0x00); // PID
        out.write(0x00); // DCS: 7-bit
        out.writeBytes(new byte[] {0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00}); // 2026-12-16 12:34:56
        // In 7-bit coding the user data length counts characters (septets), not bytes.
        out.write(text.length());
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            // Each character adds 7 bits above the bits still pending, and every full byte is then
            // written out. For "AB", 'A' gives acc 0x41 with 7 bits. 'B' shifted by 7 makes acc
            // 0x2141 with 14 bits, so 0x41 is written, leaving 0x21 with 6 bits. Plain letters,
            // digits and space share their codes with ASCII in the GSM alphabet.
            acc |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>= 8) {
                out.write(acc & 0xff);
            }
        }
        // Leftover bits that do not fill a byte are written as a last, partly filled byte.
        if (bits > 0) {
            out.write(acc);
        }
        return out.toByteArray();
    }

    private Intent receive(String from, String text) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {pdu(from, text)});
        app.sendOrderedBroadcast(sms, null);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void alarmTextInAnyCaseStartsPopUpWithTheRest() {
        Intent started = receive("391234567", "alarm Intrusion zone 3");
        assertEquals(PlayerAudioPopUpDialog.class.getName(), started.getComponent().getClassName());
        // Only the matched prefix is cut off, so the leading space of the remainder is kept.
        assertEquals(" Intrusion zone 3", started.getStringExtra("message"));
    }

    @Test
    public void otherSenderOrTextStartsNothing() {
        assertNull(receive("399999999", "ALARM Intrusion zone 3"));
        assertNull(receive("391234567", "Hello there"));
        // The text is shorter than the alarm word, so this checks that a short body starts
        // nothing.
        assertNull(receive("391234567", "ALA"));
    }

    @Test
    public void ordinarySmsStillReachesTheMessagingApp() {
        List<String> delivered = new ArrayList<>();
        // A second receiver registered at runtime proves the alarm receiver does not abort the
        // ordered broadcast for a message that is not an alarm.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                delivered.add(SmsMessage.createFromPdu((byte[]) ((Object[]) intent.getExtras().get("pdus"))[0]).getMessageBody());
            }
        }, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        receive("391234567", "Hello there");
        assertEquals(List.of("Hello there"), delivered);
    }
}
