/*
 * Entry point that picks the first screen and defines the shared preference file name and keys.
 * onCreate reads PREF_KEY_DISPLAY_INTRODUCTORY_TOUR from PREFS_NAME and starts exactly one of
 * IntroductoryTourActivity, LoginActivity or BubbleListActivity. It finishes itself on every path,
 * so it does not stay in the back stack. The OLD_* constants and PREFS_MAP pair each legacy key of
 * OLD_PREFS_NAME with its current name. onResume and onPause report this screen to
 * BubbleChatService as the current activity and reset that again.
 */
package com.solmelor.bubblechat.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.solmelor.bubblechat.Action;
import com.solmelor.bubblechat.BubbleChatService;
import com.solmelor.bubblechat.R;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

public class LauncherActivity extends GenericActivity {

    /**
     * Preference file that the tour, login and service code here all read and write.
     */
    public static final String PREFS_NAME = "com.solmelor.bubblechat_preferences";

    /**
     * Read with a default of true; set to false once the tour is dismissed or its last page is
     * reached.
     */
    public static final String PREF_KEY_DISPLAY_INTRODUCTORY_TOUR = "pref_key_display_introductory_tour";

    public static final String PREF_KEY_USER_WAS_ASKED_TO_ENABLE_GPS = "pref_key_user_was_asked_to_enable_gps";
    public static final String PREF_KEY_USER_WAS_ASKED_TO_ENABLE_WIFI = "pref_key_user_was_asked_to_enable_wifi";
    public static final String PREF_KEY_LAST_ACTIVE_SESSION_TYPE = "pref_key_last_active_session_type";
    /**
     * The tour and LoginActivity also use this key as the intent extra carrying Installation.id.
     */
    public static final String PREF_KEY_INSTALLATION_ID = "pref_key_installation_id";
    public static final String PREF_KEY_ACCOUNT_NAME = "pref_key_account_name";
    /**
     * LoginActivity writes this key and removes it when the user picks anonymous login.
     */
    public static final String PREF_KEY_ACCOUNT_PASSWORD = "pref_key_account_password";
    /**
     * Also used as the intent extra carrying the test-server choice to BubbleChatService.
     */
    public static final String PREF_KEY_CONNECT_TO_TEST_SERVER = "pref_key_connect_to_test_server";
    public static final String PREF_KEY_SHOW_NOTIFICATIONS = "pref_key_show_notifications";
    public static final String PREF_KEY_USE_QUIET_NOTIFICATIONS = "pref_key_use_quiet_notifications";
    public static final String PREF_KEY_USE_QUIET_NOTIFICATIONS_START = "pref_key_use_quiet_notifications_start";
    public static final String PREF_KEY_USE_QUIET_NOTIFICATIONS_END = "pref_key_use_quiet_notifications_end";
    /**
     * No legacy key maps to this one in PREFS_MAP.
     */
    public static final String PREF_KEY_NOTIFY_PRIVATE_BUBBLE = "pref_key_notify_private_bubble";
    public static final String PREF_KEY_AUTO_FOLLOW_BUBBLES = "pref_key_auto_follow_bubbles";
    /**
     * Not part of PREFS_MAP.
     */
    public static final String PREF_KEY_MIGRATION_COMPLETED = "pref_key_migration_completed";

    /**
     * Legacy preference file whose keys PREFS_MAP renames.
     */
    public static final String OLD_PREFS_NAME = "BubbleChatPreferences";

    public static final String OLD_KEY_DISPLAY_INTRODUCTORY_TOUR = "displayIntroductoryTour";

    public static final String OLD_KEY_USER_WAS_ASKED_TO_ENABLE_GPS = "userWasAskedToEnableGps";
    public static final String OLD_KEY_USER_WAS_ASKED_TO_ENABLE_WIFI = "userWasAskedToEnableWifi";
    public static final String OLD_KEY_LAST_ACTIVE_SESSION_TYPE = "lastActiveSessionType";
    public static final String OLD_KEY_INSTALLATION_ID = "installationId";
    public static final String OLD_KEY_ACCOUNT_NAME = "accountName";
    public static final String OLD_KEY_ACCOUNT_PASSWORD = "accountPassword";
    public static final String OLD_KEY_CONNECT_TO_TEST_SERVER = "connectToTestServer";
    public static final String OLD_KEY_SHOW_NOTIFICATIONS = "showNotifications";
    /**
     * The three silent-hours keys map to the quiet-notifications keys.
     */
    public static final String OLD_KEY_USE_SILENT_NOTIFICATION_HOURS = "useSilentNotificationHours";
    public static final String OLD_KEY_SILENT_NOTIFICATION_HOURS_START = "silentNotificationHoursStart";
    public static final String OLD_KEY_SILENT_NOTIFICATION_HOURS_END = "silentNotificationHoursEnd";
    public static final String OLD_KEY_AUTO_FOLLOW_BUBBLE_WHEN_SENDING_MESSAGE = "autoFollowBubbleWhenSendingMessage";
    /**
     * Read-only lookup from legacy key to current key. It is backed by a Hashtable, so it cannot
     * hold null keys or values.
     */
    public static final Map<String, String> PREFS_MAP;
    static {
        // maps old preference keys to their new names
        Map<String, String> map = new Hashtable<String, String>();
        map.put(OLD_KEY_USER_WAS_ASKED_TO_ENABLE_GPS, PREF_KEY_USER_WAS_ASKED_TO_ENABLE_GPS);
        map.put(OLD_KEY_USER_WAS_ASKED_TO_ENABLE_WIFI, PREF_KEY_USER_WAS_ASKED_TO_ENABLE_WIFI);
        map.put(OLD_KEY_LAST_ACTIVE_SESSION_TYPE, PREF_KEY_LAST_ACTIVE_SESSION_TYPE);
        map.put(OLD_KEY_INSTALLATION_ID, PREF_KEY_INSTALLATION_ID);
        map.put(OLD_KEY_ACCOUNT_NAME, PREF_KEY_ACCOUNT_NAME);
        map.put(OLD_KEY_ACCOUNT_PASSWORD, PREF_KEY_ACCOUNT_PASSWORD);
        map.put(OLD_KEY_CONNECT_TO_TEST_SERVER, PREF_KEY_CONNECT_TO_TEST_SERVER);
        map.put(OLD_KEY_SHOW_NOTIFICATIONS, PREF_KEY_SHOW_NOTIFICATIONS);
        map.put(OLD_KEY_USE_SILENT_NOTIFICATION_HOURS, PREF_KEY_USE_QUIET_NOTIFICATIONS);
        map.put(OLD_KEY_SILENT_NOTIFICATION_HOURS_START, PREF_KEY_USE_QUIET_NOTIFICATIONS_START);
        map.put(OLD_KEY_SILENT_NOTIFICATION_HOURS_END, PREF_KEY_USE_QUIET_NOTIFICATIONS_END);
        map.put(OLD_KEY_AUTO_FOLLOW_BUBBLE_WHEN_SENDING_MESSAGE, PREF_KEY_AUTO_FOLLOW_BUBBLES);
        map.put(OLD_KEY_DISPLAY_INTRODUCTORY_TOUR, PREF_KEY_DISPLAY_INTRODUCTORY_TOUR);
        // BubbleChatApp has already renamed the old radius in the old file
        map.put(BubbleCreationActivity.PREF_KEY_LAST_BUBBLE_RADIUS, BubbleCreationActivity.PREF_KEY_LAST_BUBBLE_RADIUS);
        // Wrapped so that no caller can alter the mapping.
        PREFS_MAP = Collections.unmodifiableMap(map);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        // check if we need to display the tour, if not we immediately launch the relevant activity
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean displayTour = settings.getBoolean(PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, true);
        // Each branch starts one activity, finishes and returns. Later checks run only when the
        // tour is off.
        if (displayTour) {
            Intent intent = new Intent(this, IntroductoryTourActivity.class);
            // Clears any activities above an existing instance of the target in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        // Logged-out and disconnected users go to login; everyone else falls through to the bubble
        // list.
        if(isLoggedOutAndDisconnected()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        Intent intent = new Intent(this, BubbleListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the service that this screen is in front.
        BubbleChatService.setCurrentActivity(Action.CURRENT_ACTIVITY_LAUNCHER);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resets the service's current activity to 0 while this screen is not in front.
        BubbleChatService.setCurrentActivity(0);
    }

 }
