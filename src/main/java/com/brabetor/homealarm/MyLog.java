/*
 * Gates all app logging behind Debug, which is false, so log never writes anything.
 */
package com.brabetor.homealarm;

import android.util.Log;

public class MyLog {
    private static String TAG = "HomeAlarm";
    private static Boolean Debug = false;

    public static void log(String message){
        if (Debug){
            Log.i(TAG, message);
        }
    }
}
