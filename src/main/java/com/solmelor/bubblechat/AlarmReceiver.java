/*
 * Forwards each alarm broadcast it receives to WakeLockService, and works out from stored
 * preferences whether the current time falls inside the user's quiet-notification window. It
 * declares action strings for the wake-lock request and for the start and end of quiet hours.
 * onReceive does not check the action and only logs it.
 */
package com.solmelor.bubblechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solmelor.bubblechat.activity.LauncherActivity;
import com.solmelor.bubblechat.preference.TimePreference;

import org.joda.time.DateTime;

public final class AlarmReceiver extends BroadcastReceiver {

    private static final String CLASSTAG = AlarmReceiver.class.getSimpleName();
    
    private static final boolean DEBUG = false;
    
    public static final String WAKE_LOCK_REQUEST_ACTION = "com.solmelor.bubblechat.AlarmReceiver.WAKE_LOCK_REQUEST";
    public static final String USE_QUIET_NOTIFICATIONS_START_ACTION = "com.solmelor.bubblechat.AlarmReceiver.START_OF_SILENT_NOTIFICATIONS";
    public static final String USE_QUIET_NOTIFICATIONS_END_ACTION = "com.solmelor.bubblechat.AlarmReceiver.END_OF_SILENT_NOTIFICATIONS";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(DEBUG, CLASSTAG, "onReceive/Action:"+intent.getAction());
        // The context and intent are passed on unchanged, whatever their action.
        WakeLockService.sendWakeLockNotification(context, intent);
    }
    
    /**
     * Reads the LauncherActivity preferences file and returns false when quiet notifications are
     * switched off.
     */
    public static boolean isDuringQuietNotificationHours(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LauncherActivity.PREFS_NAME,
                Context.MODE_PRIVATE);
        
        boolean useQuietNotifications = sp.getBoolean(LauncherActivity.PREF_KEY_USE_QUIET_NOTIFICATIONS,
                false);
        boolean isQuietTime = false;

        if (useQuietNotifications) {
            // Both bounds are placed on today's date with seconds and milliseconds set to zero, so
            // only the time of day is compared.
            DateTime now = DateTime.now();
            String prefStart = sp.getString(
                    LauncherActivity.PREF_KEY_USE_QUIET_NOTIFICATIONS_START, "00:00");
            DateTime quietStart = now.withTime(TimePreference.getHour(prefStart), TimePreference.getMinute(prefStart),
                    0, 0);

            String prefEnd = sp.getString(LauncherActivity.PREF_KEY_USE_QUIET_NOTIFICATIONS_END, "00:00");
            DateTime quietEnd = now.withTime(TimePreference.getHour(prefEnd), TimePreference.getMinute(prefEnd), 0, 0);
            
            Logger.d(DEBUG, CLASSTAG + "isDuringQuietNotificationHours", "prefStart="+prefStart);
            Logger.d(DEBUG, CLASSTAG + "isDuringQuietNotificationHours", "quietStart="+quietStart);
            Logger.d(DEBUG, CLASSTAG + "isDuringQuietNotificationHours", "prefEnd="+prefEnd);
            Logger.d(DEBUG, CLASSTAG + "isDuringQuietNotificationHours", "quietEnd="+quietEnd);
            

            // For example, with a start of 22:00 and an end of 07:00, 23:30 is after the start and
            // 06:00 is before the end, so both are quiet, but 12:00 is not; the start is inclusive
            // and the end is exclusive.
            if (quietStart.isAfter(quietEnd)) { // quiet hours span midnight
                if (now.isBefore(quietEnd) || now.isAfter(quietStart) || now.isEqual(quietStart)) {
                    isQuietTime = true;
                }
            } else if (quietStart.isBefore(quietEnd)) { // quiet hours span part of day
                if (now.isBefore(quietEnd) && (now.isAfter(quietStart) || now.isEqual(quietStart))) {
                    isQuietTime = true;
                }
            }
            
            Logger.d(DEBUG, CLASSTAG + "isDuringQuietNotificationHours", "isQuietTime="+isQuietTime);
            
        }
        return isQuietTime;
    }

}
