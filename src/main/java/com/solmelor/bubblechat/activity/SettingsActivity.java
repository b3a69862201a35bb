/*
 * Runs the settings screen: a preference fragment shows account preferences refreshed from the
 * temporary ContentManager session, and turns notification checkboxes and quiet-hours times into
 * NotificationTracker settings and daily repeating AlarmManager alarms aimed at AlarmReceiver. The
 * activity receives broadcasts, session-status, connection-status and login callbacks from
 * GenericActivity. It forwards each one to the fragment found under
 * R.id.fragment_settings_fragment, either to a single preference or to all five through
 * updateAccountPreferencesWithSession. The fragment hears shared-preference changes only between
 * its onResume and onPause. A picked avatar image is scaled and queued to ContentManager as an
 * upload request. While resumed, the activity reports itself to BubbleChatService as the current
 * activity.
 */
package com.solmelor.bubblechat.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.solmelor.bubblechat.Action;
import com.solmelor.bubblechat.AlarmReceiver;
import com.solmelor.bubblechat.AvatarManager;
import com.solmelor.bubblechat.BubbleChatService;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.NotificationTracker;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.Session;
import com.solmelor.bubblechat.preference.AvatarPreference;
import com.solmelor.bubblechat.preference.CurrentAccountPreference;
import com.solmelor.bubblechat.preference.DisplayNamePreference;
import com.solmelor.bubblechat.preference.LocationSharingFriendPreference;
import com.solmelor.bubblechat.preference.PasswordPreference;
import com.solmelor.bubblechat.preference.TimePreference;
import com.solmelor.bubblechat.request.ClientRequest;
import com.solmelor.bubblechat.util.Utilities;

import java.io.IOException;

import org.joda.time.DateTime;

/**
 * Hosts the settings fragment from its layout and reacts to app events by refreshing that
 * fragment's preferences.
 */
public class SettingsActivity extends GenericActivity {

	/**
	 * Passed to every Logger call in this class and its fragment.
	 */
	private static final boolean DEBUG = true;
	private static final String CLASSTAG = SettingsActivity.class.getSimpleName();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_fragments);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		// The custom view has to be set here before the next line can look up the title TextView
		// inside it.
		getSupportActionBar().setCustomView(R.layout.action_bar_custom_title);
		((TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_text_view_title)).setText(R.string.title_activity_settings);
		
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        // make the settings button disappear from action bar
        MenuItem item = menu.findItem(R.id.menu_action_bar_settings);
        // findItem returns null when the menu holds no such item, so the check avoids a crash on
        // that menu.
        if (item != null)
            item.setVisible(false).setEnabled(false);
        
		// Returning true lets the menu be shown.
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        
            // The up arrow enabled in onCreate arrives with this id, and finishing the activity
            // goes back to whatever screen started it.
            case android.R.id.home:
            	this.finish();
                return true;
                
            default:
                return super.onOptionsItemSelected(item);
        }
    }

  

	/**
	 * Static nested class, so the framework can re-create the fragment from the layout without an
	 * outer instance.
	 */
	public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
		
		/**
		 * Used only as the log tag for the fragment.
		 */
		private static final String SETTINGS_FRAGMENT_TAG = "SettingsActivity$SettingsFragment";
		
		/**
		 * These five fields are filled in onActivityCreated and are also read directly by the
		 * outer activity when events arrive.
		 */
		private CurrentAccountPreference mAccountPreference;
		private AvatarPreference mAvatarPreference;
		private DisplayNamePreference mDisplayNamePreference;
		private PasswordPreference mPasswordPreference;
		private LocationSharingFriendPreference mLocationSharingFriendPreference;
	
	    @Override
	    public void onCreate(final Bundle savedInstanceState) {
	    	
	        super.onCreate(savedInstanceState);
	        
	    	Logger.d(DEBUG, SETTINGS_FRAGMENT_TAG, "onCreate()");
	    	
	    	// Builds the preference hierarchy from XML, which the findPreference lookups in
	    	// onActivityCreated depend on.
	    	this.addPreferencesFromResource(R.xml.preferences);
	    	
	    }
	    
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.list_view_header_default, this.getListView(), false);
			View f = inflater.inflate(R.layout.list_view_footer_default, this.getListView(), false);
			// Header and footer go in before the super call below. On older platform versions,
			// ListView accepts header views only before an adapter is set.
			this.getListView().addHeaderView(v, null, false);
			this.getListView().addFooterView(f, null, false);

			super.onActivityCreated(savedInstanceState);

			PreferenceScreen prefScreen = this.getPreferenceScreen();
			// Each cast assumes the XML entry under that key is of the matching class. A missing
			// key leaves the field null, and a later onSessionUpdate call would then fail.
			mAccountPreference = (CurrentAccountPreference) prefScreen.findPreference(CurrentAccountPreference.PREF_KEY);
			mAvatarPreference = (AvatarPreference) prefScreen.findPreference(AvatarPreference.PREF_KEY);
			mDisplayNamePreference = (DisplayNamePreference) prefScreen.findPreference(DisplayNamePreference.PREF_KEY);
			mPasswordPreference = (PasswordPreference) prefScreen.findPreference(PasswordPreference.PREF_KEY);
			mLocationSharingFriendPreference = (LocationSharingFriendPreference) prefScreen.findPreference(LocationSharingFriendPreference.PREF_KEY);
			
		}

		@Override
	    public void onResume() {
			
	    	super.onResume();
	    	
	    	// Registering here and unregistering in onPause limits callbacks to the time the
	    	// fragment is resumed and attached to its activity.
	    	this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	    	
	    	Session temporarySession = ContentManager.getTemporary(this.getActivity()).getSession();
			
			this.updateAccountPreferencesWithSession(temporarySession);
			
	    }
		
		private void updateAccountPreferencesWithSession(Session session) {
			
			// Holding the session's lock means all five preferences read the same session state;
			// other code synchronizing on that session cannot change it in between.
			synchronized (session) {
				
				mAccountPreference.onSessionUpdate(session);
				mAvatarPreference.onSessionUpdate(session);
				mDisplayNamePreference.onSessionUpdate(session);
				mPasswordPreference.onSessionUpdate(session);
				mLocationSharingFriendPreference.onSessionUpdate(session);
				
			}
			
		}
	    
	    @Override
	    public void onPause() {
	    	
	        super.onPause();
	        
	        this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	        
	    }
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
			
			// Each branch handles one key; any key not listed is ignored.
			if (key.equals(LauncherActivity.PREF_KEY_SHOW_NOTIFICATIONS)) {
				
				// Defaults to true when the value has never been stored.
				boolean checkBoxValue = sharedPrefs.getBoolean(key, true);
				
				NotificationTracker notifTracker = NotificationTracker.getInstance(this.getActivity());
				notifTracker.setShowNotifications(checkBoxValue);
				
			}
			else if (key.equals(LauncherActivity.PREF_KEY_NOTIFY_PRIVATE_BUBBLE)) {

				boolean checkBoxValue = sharedPrefs.getBoolean(key, true);
				
				NotificationTracker notifTracker = NotificationTracker.getInstance(this.getActivity());
				notifTracker.setNotifyPrivateBubbles(checkBoxValue);
				
			}
			else if (key.equals(LauncherActivity.PREF_KEY_USE_QUIET_NOTIFICATIONS)) {
				
				// Quiet notifications default to off when nothing is stored.
				boolean checkBoxValue = sharedPrefs.getBoolean(key, false);
				
				if (checkBoxValue) {
					
					String start = sharedPrefs.getString(LauncherActivity.PREF_KEY_USE_QUIET_NOTIFICATIONS_START, "00:00");
					String end = sharedPrefs.getString(LauncherActivity.PREF_KEY_USE_QUIET_NOTIFICATIONS_END, "00:00");
					
					// Quiet mode is switched on right away only if the current time already falls
					// inside the quiet window; otherwise the tracker is left as it is here.
					if (AlarmReceiver.isDuringQuietNotificationHours(this.getActivity())) {
						NotificationTracker notifTracker = NotificationTracker.getInstance(this.getActivity());
						notifTracker.setQuietNotifications(checkBoxValue);
					}

					// Both alarms are scheduled again. Each PendingIntent is built with
					// FLAG_CANCEL_CURRENT, so it replaces any earlier alarm for the same action.
					setAlarmForStartOfSilentNotifications(TimePreference.getHour(start), TimePreference.getMinute(start));
					setAlarmForEndOfSilentNotifications(TimePreference.getHour(end), TimePreference.getMinute(end));
					
				} 
				else {
					
					// Turning the option off clears quiet mode at once and cancels both daily
					// alarms.
					NotificationTracker notifTracker = NotificationTracker.getInstance(this.getActivity());
					notifTracker.setQuietNotifications(checkBoxValue);
					
					cancelQuietNotificationsAlarms();
					
				}
			}
			else if (key.equals(LauncherActivity.PREF_KEY_USE_QUIET_NOTIFICATIONS_START)) {
				
				// A changed start time reads the checkbox. When now lies in the window, the
				// tracker is set to the checkbox value, and the start alarm is only rescheduled
				// while the option is on.
				boolean checkBoxValue = sharedPrefs.getBoolean(LauncherActivity.PREF_KEY_USE_QUIET_NOTIFICATIONS, false);
				
				if (AlarmReceiver.isDuringQuietNotificationHours(this.getActivity())) {
					NotificationTracker notifTracker = NotificationTracker.getInstance(this.getActivity());
					notifTracker.setQuietNotifications(checkBoxValue);
				}
				
				if (checkBoxValue) {
					
					// Falls back to "00:00" if no start time is stored.
					String start = sharedPrefs.getString(key, "00:00");
					
					setAlarmForStartOfSilentNotifications(TimePreference.getHour(start), TimePreference.getMinute(start));
					
				}
			}
			else if (key.equals(LauncherActivity.PREF_KEY_USE_QUIET_NOTIFICATIONS_END)) {
				
				// Same handling as the start time, for the end of the window.
				boolean checkBoxValue = sharedPrefs.getBoolean(LauncherActivity.PREF_KEY_USE_QUIET_NOTIFICATIONS, false);
				
				if (AlarmReceiver.isDuringQuietNotificationHours(this.getActivity())) {
					NotificationTracker notifTracker = NotificationTracker.getInstance(this.getActivity());
					notifTracker.setQuietNotifications(checkBoxValue);
				}
				
				if (checkBoxValue) {
					
					String end = sharedPrefs.getString(key, "00:00");
					
					setAlarmForEndOfSilentNotifications(TimePreference.getHour(end), TimePreference.getMinute(end));
					
				}
			}
			
		}
		
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
			
			Logger.d(DEBUG, SETTINGS_FRAGMENT_TAG,"onActivityResult()");
			
			switch (requestCode) {
				
	            // avatar image picked by the user
	            case Action.SELECT_AVATAR_FROM_FILE: {
	                // A cancelled picker or a result without data leaves everything unchanged.
	                if (resultCode == Activity.RESULT_OK) {
	                	if (resultData != null) {
	                		
	                		Logger.d(DEBUG, SETTINGS_FRAGMENT_TAG,"There is Data, getting Uri.");
	                		
	                		Uri selectedImage = resultData.getData();
	                		Bitmap bitmap = null;
							try {
								// A failed read shows a toast, and the break leaves the switch
								// without uploading.
								bitmap = Utilities.getBitmapFromUri(this.getActivity(), selectedImage);

								Logger.d(DEBUG, SETTINGS_FRAGMENT_TAG,"There is Bitmap, Scaling it...");
								
							} catch (IOException ioe) {
								((GenericActivity) this.getActivity()).showLongToastWithText(R.string.toast_selectedImageCannotBeUsed);
								Logger.w(DEBUG, SETTINGS_FRAGMENT_TAG, ioe);
								break;
							}
                			
	                		// Scales to the fixed avatar size without bilinear filtering; a null
	                		// bitmap falls through to the toast below.
	                		Bitmap bitmapScaled = (bitmap != null) ? Bitmap.createScaledBitmap(bitmap, AvatarManager.AVATAR_WIDTH, AvatarManager.AVATAR_HEIGTH, false) : null;
	                		if (bitmapScaled != null) {
	                			
	                			Logger.d(DEBUG, SETTINGS_FRAGMENT_TAG,"Bitmap Scaling successful!");
		                		
		                		// The scaled image is compressed to bytes and queued as an upload
		                		// request; nothing on screen changes here.
		                		byte[] bitmapScaledByte = Utilities.bitmapToByteArray(bitmapScaled);
		                		ClientRequest clientRequest = ClientRequest.newAvatarUpload(bitmapScaledByte);
		                		
		                		ContentManager.getInstance(this.getActivity()).offerClientRequest(clientRequest);
		                		
	                		} else {
	                			
	                			((GenericActivity) this.getActivity()).showLongToastWithText(R.string.toast_selectedImageCannotBeUsed);
	                			
	                		}
	                		
	                	}
	                }
	                break;
	            }
	            default: {
	            	// Request codes other than the avatar picker go to the base fragment.
	            	super.onActivityResult(requestCode, resultCode, resultData);
	            }
			}
		}

		private void setAlarmForStartOfSilentNotifications(int startHour, int startMinute) {

			// The alarm time is the next time of day at the given hour and minute: a start of
			// 22:30 set at 23:00 first goes off tomorrow at 22:30, then every 24 hours.
			DateTime alarmActionDateTime = DateTime.now().withTimeAtStartOfDay().withHourOfDay(startHour).withMinuteOfHour(startMinute);
			SetAlarmForAction(AlarmReceiver.USE_QUIET_NOTIFICATIONS_START_ACTION, alarmActionDateTime);
			
		}
		
		private void setAlarmForEndOfSilentNotifications(int endHour, int endMinute) {

			// Same time-of-day calculation as the start alarm, using the end hour and minute.
			DateTime alarmActionDateTime = DateTime.now().withTimeAtStartOfDay().withHourOfDay(endHour).withMinuteOfHour(endMinute);
			SetAlarmForAction(AlarmReceiver.USE_QUIET_NOTIFICATIONS_END_ACTION, alarmActionDateTime);
			
		}
		
		private void SetAlarmForAction(String action, DateTime alarmActionDateTime) {
			
			// Building the PendingIntent with FLAG_CANCEL_CURRENT voids any earlier one for this
			// action, so scheduling again does not leave two alarms for one action.
			PendingIntent pendingIntentForAlarmReceiver = getPendingIntentForAlarmReceiver(this.getActivity(), action);
			
			AlarmManager alarmManager = (AlarmManager) this.getActivity().getSystemService(Context.ALARM_SERVICE);
			
			// A time already past today would go off at once
			if (alarmActionDateTime.isBeforeNow()) {
				// Example: an end of 07:00 set at 09:15 is moved to 07:00 tomorrow.
				alarmActionDateTime = alarmActionDateTime.plusDays(1);
			}
					
			Logger.d(DEBUG, CLASSTAG, "New Alarm (" + action + ") in " + 
					(alarmActionDateTime.getMillis() - DateTime.now().getMillis()) + 
					" ms." );
			
			// repeats once a day
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmActionDateTime.getMillis(), AlarmManager.INTERVAL_DAY, pendingIntentForAlarmReceiver);
			
		}
		
		private PendingIntent getPendingIntentForAlarmReceiver(Context context, String action) {
			
			Intent alarmReceiverIntent = new Intent(context, AlarmReceiver.class);
			alarmReceiverIntent.setAction(action);
			// Both actions use request code 0. They still get separate PendingIntents because the
			// intents differ in their action.
			PendingIntent pendingIntentForAlarmReceiver = PendingIntent.getBroadcast(context, 0, alarmReceiverIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			return pendingIntentForAlarmReceiver;
		}
		
		private void cancelQuietNotificationsAlarms() {

			// The rebuilt intents match the scheduled ones by target class and action, which is
			// what AlarmManager.cancel compares.
			PendingIntent startOfQuiet = getPendingIntentForAlarmReceiver(this.getActivity(), AlarmReceiver.USE_QUIET_NOTIFICATIONS_START_ACTION);
			PendingIntent endOfQuiet = getPendingIntentForAlarmReceiver(this.getActivity(), AlarmReceiver.USE_QUIET_NOTIFICATIONS_END_ACTION);
			
			AlarmManager alarmManager = (AlarmManager) this.getActivity().getSystemService(Context.ALARM_SERVICE);

			alarmManager.cancel(startOfQuiet);
			alarmManager.cancel(endOfQuiet);
			
		}
		
	}

	

	// *** HANDLER ***
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		
		// Only logs. The super call routes results of requests started from the fragment back to
		// the fragment's onActivityResult.
		Logger.d(DEBUG, CLASSTAG,"onActivityResult()");
		
        super.onActivityResult(requestCode, resultCode, resultData);
		
	}

	@Override
	public void onResume() {
		
		super.onResume();
		
		// Marks this screen as the current activity while it is in the foreground.
		BubbleChatService.setCurrentActivity(Action.CURRENT_ACTIVITY_SETTINGS);

	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		
		// Zero clears the mark when the screen leaves the foreground.
		BubbleChatService.setCurrentActivity(0);
			
	}

	// **** BROADCASTING COMMUNICATION ****
	
	
	@Override
	protected void updateViewWithBroadcastContent(Bundle appExtras, int broadcastCode) {
		
		super.updateViewWithBroadcastContent(appExtras, broadcastCode);
		
		// Each case below looks the fragment up again by its layout id; a null result would make
		// the following call fail.
		SettingsFragment settingsFragment = null;
		
		switch (broadcastCode) {
			
			case Action.CODE_AVATAR_ID_NOTIFICATION: {
				
				Logger.i(DEBUG, CLASSTAG, "updateViewWithBroadcastContent/CODE_AVATAR_ID_NOTIFICATION");
				
				// Zero stands for a missing id, and in that case the avatar preference is not
				// touched.
				int avatarId = appExtras.getInt(ContentManager.KEY_AVATAR_ID, 0);
				if (avatarId != 0) {
					
					Logger.i(DEBUG, CLASSTAG, "CODE_AVATAR_ID_NOTIFICATION/avatarId:" + avatarId);
					
					settingsFragment = (SettingsFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_settings_fragment);
					
					settingsFragment.mAvatarPreference.onAvatarIdNotification(avatarId);
					
				}
				
				break;
			}	
			case Action.CODE_DISPLAY_NAME_NOTIFICATION: {
				
				Logger.i(DEBUG, CLASSTAG, "updateViewWithBroadcastContent/CODE_DISPLAY_NAME_NOTIFICATION");
				
				settingsFragment = (SettingsFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_settings_fragment);
				
				// The new display name is read from the temporary session, not from the broadcast
				// extras.
				Session temporarySession = ContentManager.getTemporary(this).getSession();
				
				settingsFragment.mDisplayNamePreference.onSessionUpdate(temporarySession);
				
				break;
			}
			
			case Action.CODE_PASSWORD_CHANGE_RESPONSE: {
				
				Logger.i(DEBUG, CLASSTAG, "updateViewWithBroadcastContent/CODE_PASSWORD_CHANGE_RESPONSE");
				
				// A missing success flag counts as a failure.
				boolean isPasswordChangeSuccess = appExtras.getBoolean(ContentManager.KEY_SUCCESS, false);
				
				settingsFragment = (SettingsFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_settings_fragment);
				Session temporarySession = ContentManager.getTemporary(this).getSession();
				// The password preference is refreshed from the session before the toast, whatever
				// the outcome.
				settingsFragment.mPasswordPreference.onSessionUpdate(temporarySession);
				
				if (isPasswordChangeSuccess) {
					showLongToastWithText(R.string.toast_password_changed_successfully);
				} else {
					showLongToastWithText(R.string.toast_password_change_failure);
				}
				
				break;
			}

			case Action.CODE_LOCATION_SHARING_NOTIFICATION: {
				
				Logger.i(DEBUG, CLASSTAG, "updateViewWithBroadcastContent/CODE_LOCATION_SHARING_NOTIFICATION");
				
				// getBoolean returns false when the extra is absent.
				boolean locShareWithFriends = appExtras.getBoolean(ContentManager.KEY_LOCATION_SHARING_FRIEND);
				
				Logger.i(DEBUG, CLASSTAG, "CODE_LOCATION_SHARING_NOTIFICATION/locShareWithFriends:" + locShareWithFriends);
				
				settingsFragment = (SettingsFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_settings_fragment);
				
				settingsFragment.mLocationSharingFriendPreference.onLocationSharingNotification(locShareWithFriends);
				
				break;
			}


			// Other broadcast codes get only the handling done by the super call.
			default: {
				
			}
		}
		
		
	}
	
	
	@Override
	protected void handleSessionStatus(Session.Status sessionStatus) {

		super.handleSessionStatus(sessionStatus);
		
		// A change of session status refreshes all five account preferences from the temporary
		// session.
		SettingsFragment settingsFragment = (SettingsFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_settings_fragment);
		Session temporarySession = ContentManager.getTemporary(this).getSession();
		settingsFragment.updateAccountPreferencesWithSession(temporarySession);

	}
	
	@Override
	protected void updateActivityBasedOnConnectionStatus(Connection.Status connectionStatus) {
		
		super.updateActivityBasedOnConnectionStatus(connectionStatus);
		
		// A change of connection status refreshes the account preferences in the same way.
		SettingsFragment settingsFragment = (SettingsFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_settings_fragment);
		Session temporarySession = ContentManager.getTemporary(this).getSession();
		settingsFragment.updateAccountPreferencesWithSession(temporarySession);
		
	}

	@Override
	protected void onLoginConfirmation(Bundle appExtras, int broadcastCode) {
		
		super.onLoginConfirmation(appExtras, broadcastCode);
		
		// After a login confirmation, the account preferences are reloaded from the updated
		// temporary session.
		SettingsFragment settingsFragment = (SettingsFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_settings_fragment);
		Session temporarySession = ContentManager.getTemporary(this).getSession();
		settingsFragment.updateAccountPreferencesWithSession(temporarySession);
		
	}

}
