/*
 * Prepares process-wide state when the application starts, then launches the background chat
 * service. onCreate runs its steps in a fixed order. It loads credential limits from resources,
 * routes crash reports through the chat connection and applies preference defaults. It then cleans
 * and fills both the default preference file and the older named file, and merges the old file
 * into the new one. The shared managers are created after the preferences are settled, and the
 * service starts last.
 */
package com.solmelor.bubblechat;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.solmelor.bubblechat.activity.BubbleCreationActivity;
import com.solmelor.bubblechat.activity.LauncherActivity;
import com.solmelor.bubblechat.connection.SSLContextManager;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.preference.TimePreference;
import com.solmelor.bubblechat.util.CredentialFilter;

import java.util.Iterator;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.joda.time.DateTime;

/**
 * Reports are collected silently, with the last 15 logcat lines in time format. The account
 * password key is left out of the preference data, and the launcher's named preference file is
 * added to it.
 */
@ReportsCrashes(
		formKey = "", 
		mode = ReportingInteractionMode.SILENT,
		logcatArguments = { "-t", "15", "-v", "time" },
		excludeMatchingSharedPreferencesKeys = { LauncherActivity.PREF_KEY_ACCOUNT_PASSWORD },
		additionalSharedPreferences = { LauncherActivity.PREFS_NAME }
		)

public class BubbleChatApp extends Application {

	private static final String CLASSTAG = BubbleChatApp.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	// Keys from the old preference file {remember, useDebugPort, lastBubbleRadius}
	private static final String OLD_KEY_REMEMBER = "remember";
	private static final String OLD_KEY_USE_DEBUG_PORT = "useDebugPort";
	private static final String OLD_KEY_LAST_BUBBLE_RADIUS = "lastBubbleRadius";
		
	@Override
    public void onCreate() {
        super.onCreate();
        
        Resources res = getResources();
        // The filter setters are static, so these limits are in place before any screen validates
        // email, password or display-name input.
        initFiltersFromResources(res);      
        initAcraAndSetReportSender(); // Initialize ACRA and Set BubbleProtocol Report Sender
        
        // With readAgain false, the XML defaults are applied only if they have not been applied
        // before, so values the user has changed are not reset.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        SharedPreferences newPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences oldPrefs = this.getSharedPreferences(LauncherActivity.OLD_PREFS_NAME, MODE_PRIVATE);
        
        // Both files get their defaults before migration. Any value copied from the old file under
        // a mapped key therefore replaces a default just written to the new file.
        this.initializeSharedPreferences(newPrefs);
        this.initializeSharedPreferences(oldPrefs);
        this.migrateSharedPreferences(oldPrefs, newPrefs);
        
        SSLContextManager.getInstance(this);
        NotificationTracker.init(this, newPrefs);
        AvatarManager.getInstance(this);
        ContentManager.getInstance(this);
        
        Logger.i(DEBUG, CLASSTAG, "DONE@" + System.currentTimeMillis());
        
        if ( newPrefs.toString().equals(oldPrefs.toString()) ) {
        	Logger.i(DEBUG, CLASSTAG, "defaultPrefs equals oldPrefs");
        }

        this.startBubbleChatService();
    }

	// ACRA.init must come first because getErrorReporter depends on it. The custom sender then
	// hands reports to the chat connection.
	private void initAcraAndSetReportSender(){
		ACRA.init(this);
		BubbleProtocolSender BPSender = new BubbleProtocolSender(this);
		ACRA.getErrorReporter().setReportSender(BPSender);
	}
	
	private void initFiltersFromResources(Resources res) {
        CredentialFilter.EmailFilter.setMinLength(res.getInteger(R.integer.email_min_length));
        CredentialFilter.EmailFilter.setMaxLength(res.getInteger(R.integer.email_max_length));
        CredentialFilter.PasswordFilter.setMinLength(res.getInteger(R.integer.password_min_length));
        CredentialFilter.PasswordFilter.setMaxLength(res.getInteger(R.integer.password_max_length));
        CredentialFilter.DisplayNameFilter.setMinLength(res.getInteger(R.integer.display_name_min_length));
        CredentialFilter.DisplayNameFilter.setMaxLength(res.getInteger(R.integer.display_name_max_length));
        CredentialFilter.DisplayNameFilter.setDisallowedDisplayName(res.getStringArray(R.array.display_name_disallowed));
	}
	
	private void startBubbleChatService(){
		Intent intent = new Intent(this, BubbleChatService.class);
        intent.setAction(BubbleChatService.FIRST_INSTANTIATION);
        
        this.startService(intent);
	}
	
	// Three flags are written as true only when absent, so an existing choice is kept. The GPS and
	// Wi-Fi "was asked" flags are reset to false on every call.
	private void initializeSharedPreferences(SharedPreferences prefs) {
		this.removeOldPreferencesEntries(prefs);
		
		if ( !prefs.contains(LauncherActivity.PREF_KEY_AUTO_FOLLOW_BUBBLES) ) {
			prefs.edit().putBoolean(LauncherActivity.PREF_KEY_AUTO_FOLLOW_BUBBLES, true).commit();
		}
		if ( !prefs.contains(LauncherActivity.PREF_KEY_SHOW_NOTIFICATIONS) ) {
			prefs.edit().putBoolean(LauncherActivity.PREF_KEY_SHOW_NOTIFICATIONS, true).commit();
		}
		if (!prefs.contains(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR) ) {
			prefs.edit().putBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, true).commit();
		}
		
		prefs.edit()
		.putBoolean(LauncherActivity.PREF_KEY_USER_WAS_ASKED_TO_ENABLE_GPS, false)
		.putBoolean(LauncherActivity.PREF_KEY_USER_WAS_ASKED_TO_ENABLE_WIFI, false)
		.commit();
	}
	
	// All removals go into one editor, committed at the end. The old integer radius moves to the
	// new key as a float, so 250 becomes 250.0f. If the stored value is not an int, getInt throws
	// before remove runs, so the old entry stays and nothing is written under the new key.
	private void removeOldPreferencesEntries(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		if ( prefs.contains(OLD_KEY_REMEMBER) ) {
			editor.remove(OLD_KEY_REMEMBER);
    	}
		if ( prefs.contains(OLD_KEY_USE_DEBUG_PORT) ) {
			editor.remove(OLD_KEY_USE_DEBUG_PORT);
		}
		if ( prefs.contains(OLD_KEY_LAST_BUBBLE_RADIUS) ) {
			try{
				final int intRadius = prefs.getInt(OLD_KEY_LAST_BUBBLE_RADIUS, 0);
				editor.remove(OLD_KEY_LAST_BUBBLE_RADIUS);
				editor.putFloat(BubbleCreationActivity.PREF_KEY_LAST_BUBBLE_RADIUS, intRadius);
			} catch (ClassCastException cce){
				// old radius is not an int; it is not carried over
			}
		}
		editor.commit();
	}
	
	// Copies each old entry whose key has a new name in PREFS_MAP, keeping its type. Unmapped keys
	// and other value types are skipped. The completion flag is committed together with the copied
	// values, so the copy happens once; the method returns true only on that run.
	private boolean migrateSharedPreferences(SharedPreferences source, SharedPreferences destination) {
		String migrationCompleted = LauncherActivity.PREF_KEY_MIGRATION_COMPLETED;
		boolean result = false;
		
		if (	!destination.getBoolean(migrationCompleted, false) ) {
			SharedPreferences.Editor dest = destination.edit();
			
			Map<String, ?> prefsMap = source.getAll();
			Iterator<String> it = prefsMap.keySet().iterator();
			while ( it.hasNext() ) {
				String strKey = it.next();

				Object value = prefsMap.get( strKey );
				String newKey = LauncherActivity.PREFS_MAP.get(strKey);
				
				if (newKey != null) {
					// handle the extra quiet notification values to fit into new classes 
					if ( newKey.equals(LauncherActivity.PREF_KEY_USE_QUIET_NOTIFICATIONS_START) || newKey.equals(LauncherActivity.PREF_KEY_USE_QUIET_NOTIFICATIONS_END) ) {
						Integer quietHour = (Integer) value;
						if ( quietHour != null) {
							// The old value is read as milliseconds of the day. For example,
							// 79200000 becomes 22:00 today, and only the hour and minute are kept.
							DateTime timeDate = DateTime.now().withMillisOfDay(quietHour);
							String newValue = TimePreference.toTime(timeDate.getHourOfDay(), timeDate.getMinuteOfHour());
							dest.putString(newKey, newValue);
						}
						// Skips the generic handling below so that the raw integer does not
						// overwrite the converted string under the same key.
						continue; // to the while loop
					}
					
					// handle the other preferences
					if ( value instanceof String ) {
						dest.putString(newKey, (String) value);
					} else if ( value instanceof Integer ) {
						dest.putInt(newKey, (Integer) value);
					} else if ( value instanceof Long ) {
						dest.putLong(newKey, (Long) value);
					} else if ( value instanceof Float ) {
						dest.putFloat(newKey, (Float) value);
					} else if ( value instanceof Boolean ) {
						dest.putBoolean(newKey, (Boolean) value);
					}
				}
			}
			dest.putBoolean(migrationCompleted, true);
			dest.commit();
			
			result = true;
		}
		return result;
	}
}
