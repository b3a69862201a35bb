/*
 * Holds the int codes the app shares: activity identifiers, result, error and notification codes,
 * message and client-status codes, each a public constant. Many values are built by adding a step
 * to an earlier constant, so changing a base value shifts every code chained from it. The private
 * constructor leaves the class as a holder of constants only.
 */
package com.solmelor.bubblechat;

public class Action {
    
    public static final int DEFAULT = 0;
    
    /**
     * The activity identifiers run from 300 to 370 in steps of 10, with the map view of bubble
     * creation squeezed in at 351.
     */
    public static final int CURRENT_ACTIVITY_LAUNCHER = 300;
    public static final int CURRENT_ACTIVITY_LOGIN = 310;
    public static final int CURRENT_ACTIVITY_FRIEND_LIST = 320;
    public static final int CURRENT_ACTIVITY_BUBBLE_LIST = 330;
    public static final int CURRENT_ACTIVITY_BUBBLE_VIEW = 340;
    public static final int CURRENT_ACTIVITY_BUBBLE_CREATION = 350;
    /**
     * Works out to 350 + 1 = 351, so it sits between bubble creation (350) and settings (360).
     */
    public static final int CURRENT_ACTIVITY_BUBBLE_CREATION_MAP_VIEW = CURRENT_ACTIVITY_BUBBLE_CREATION+1;
    public static final int CURRENT_ACTIVITY_SETTINGS = 360;
    public static final int CURRENT_ACTIVITY_ACCOUNT_CREATION = 370;
    
    /**
     * This chain gives 10, 20, 30, 40 and 50, so changing the base of 10 moves all four codes
     * after it.
     */
    public static final int CODE_LOGIN_CONFIRMATION_VALUE = 10;
    public static final int CODE_INVALID_LOGIN_VALUE = CODE_LOGIN_CONFIRMATION_VALUE+10;
    public static final int CODE_INVALID_CACHED_PREFS_VALUE = CODE_INVALID_LOGIN_VALUE+10;
    public static final int CODE_LOGOUT_REQUEST_VALUE = CODE_INVALID_CACHED_PREFS_VALUE+10;
    public static final int CODE_WAKE_LOCK_REQUEST_VALUE = CODE_LOGOUT_REQUEST_VALUE+10;
    
    public static final int CODE_NETWORK_ERROR_VALUE = 510;
    
    public static final int CODE_DISCONNECTION_NOTIFICATION_VALUE = 500;
    
    public static final int CODE_SERVER_UNAVAILABLE_VALUE = 520;
    
    public static final int CODE_WIFI_IS_DISABLED_OR_DISABLING_VALUE = 540;
    
    public static final int CODE_GPS_IS_DISABLED_VALUE = CODE_WIFI_IS_DISABLED_OR_DISABLING_VALUE+10;
    
    /**
     * The profile codes are 80, 81 and 82.
     */
    public static final int CODE_DISPLAY_NAME_NOTIFICATION = 80;
    public static final int CODE_AVATAR_ID_NOTIFICATION = CODE_DISPLAY_NAME_NOTIFICATION + 1;
    public static final int CODE_LOCATION_SHARING_NOTIFICATION = CODE_AVATAR_ID_NOTIFICATION + 1;
    /**
     * Derived from the avatar code and not from location sharing: 81 + 4 = 85.
     */
    public static final int CODE_PASSWORD_CHANGE_RESPONSE = CODE_AVATAR_ID_NOTIFICATION + 4;

    /**
     * The bubble chain gives 200, 210, 220, 230, 240 and 250.
     */
    public static final int CODE_BUBBLE_CREATION_NOTIFICATION_VALUE = 200;
    public static final int CODE_BUBBLE_LISTING_VALUE = CODE_BUBBLE_CREATION_NOTIFICATION_VALUE + 10;
    public static final int CODE_BUBBLE_CREATION_DENIED_VALUE = CODE_BUBBLE_LISTING_VALUE + 10;
    public static final int CODE_BUBBLE_POP_WARNING_VALUE = CODE_BUBBLE_CREATION_DENIED_VALUE + 10;
    public static final int CODE_BUBBLE_POP_NOTIFICATION_VALUE = CODE_BUBBLE_POP_WARNING_VALUE + 10;
    public static final int CODE_BUBBLE_VIEW_UPDATE_VALUE = CODE_BUBBLE_POP_NOTIFICATION_VALUE + 10;
    
    public static final int CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE = 410;
    /**
     * Gives 415, while the new-message code below adds 10 to the public-bubble base (420), not to
     * this one; the friendship-request code then reaches 430.
     */
    public static final int CODE_NOTIFICATION_NEW_PRIVATE_BUBBLE = CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE + 5;
    public static final int CODE_NOTIFICATION_NEW_MESSAGE_VALUE = CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE + 10;
    public static final int CODE_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_VALUE = CODE_NOTIFICATION_NEW_MESSAGE_VALUE + 10;
    
    /**
     * The friend codes are 900, 910 and 920.
     */
    public static final int FRIEND_LIST_DELIVERY = 900;
    public static final int FRIEND_LOCATION_DELIVERY = FRIEND_LIST_DELIVERY + 10;
    public static final int FRIENDSHIP_REQUEST_DENIED = FRIEND_LOCATION_DELIVERY + 10;
    
    public static final int REQUEST_UPDATE = 710;
    /**
     * Both of these codes step from REQUEST_UPDATE, giving 720 and 730.
     */
    public static final int SINGLE_LOCATION_UPDATE = REQUEST_UPDATE + 10;
    public static final int SERVER_RESPONSE_TIMEOUT = REQUEST_UPDATE + 20;
    
    public static final int SELECT_AVATAR_FROM_FILE = 800;
    public static final int SELECT_AVATAR_FROM_COLLECTION = SELECT_AVATAR_FROM_FILE + 10;
    
    public static final int SELECT_BUBBLE_RADIUS_FROM_MAP_VIEW = 820;
    
    /**
     * The message codes are 100, 110, 120 and 130.
     */
    public static class Message {
        
        public static final int DELIVERY = 100;
        
        public static final int LISTING = DELIVERY + 10;
        
        public static final int EARLIER_MESSAGES = LISTING + 10;
        
        public static final int NEWEST_MESSAGES = EARLIER_MESSAGES + 10;
        
    }
    
    /**
     * The client-status codes are 600, 610 and 620.
     */
    public static class ClientStatus {
        
        public static final int UP_TO_DATE = 600;
        
        public static final int AVAILABLE = UP_TO_DATE + 10;
        
        public static final int REQUIRED = AVAILABLE + 10;
    }
    
    private Action() {}
    
}
