/*
 * Settings screen for the alarm phone number and the alarm text prefix that IncomingSms and
 * CallBroadcastReceiver read from default shared preferences. onCreate fills both fields from the
 * stored values, using the same defaults as the receivers, and the save button writes them back.
 * It also starts the Presage ad SDK, and onResume asks it for an interstitial each time the screen
 * comes back.
 */
package com.brabetor.homealarm;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.presage.Presage;
import io.presage.utils.IADHandler;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Lock orientation to Portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Hides keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		Presage.getInstance().setContext(getBaseContext());
		Presage.getInstance().start();
		TextView text1 = (TextView) findViewById(R.id.info_1);
		TextView text2 = (TextView) findViewById(R.id.info_2);
		final EditText text_input = (EditText) findViewById(R.id.alarm_text);
		final EditText phone_input = (EditText) findViewById(R.id.phone_alarm);
		Button save = (Button) findViewById(R.id.save);

		save.setText(getResources().getString(R.string.save));
		text1.setText(getResources().getString(R.string.info));
		text2.setText(getResources().getString(R.string.info_2));
		text_input.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("my_alarm_string", "ELLIPSIS"));

		phone_input.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("my_alarm_number", "+390000000000"));

		save.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				MyLog.log( "Save data:" + "\nNumber -> " + phone_input.getText().toString() + "\nString -> " + text_input.getText().toString()
				);
				// Both values are stored with commit, which writes synchronously, so the receivers
				// see the new values once the toast appears. The text is stored exactly as typed,
				// with no trimming, and an incoming number must match it exactly.
				PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("my_alarm_string", text_input.getText().toString()).commit();
				PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("my_alarm_number", phone_input.getText().toString()).commit();

				String mess = MainActivity.this.getResources().getString(R.string.saved);
				Toast.makeText(MainActivity.this, mess, Toast.LENGTH_LONG).show();
			}
		});

}
	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so each return to this screen requests a new interstitial; the
		// handler only logs the outcome.
		Presage.getInstance().adToServe("interstitial", new IADHandler() {

			@Override
			public void onAdNotFound() {
				Log.i("PRESAGE", "ad not found");
			}

			@Override
			public void onAdFound() {
				Log.i("PRESAGE", "ad found");
			}

			@Override
			public void onAdClosed() {
				Log.i("PRESAGE", "ad closed");
			}
		});
	}
}
