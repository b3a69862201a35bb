/*
 * Receives the app's internal broadcasts for one GenericActivity and passes each to a method on
 * that activity, chosen by its broadcast code. Only intents with the generic filter action and a
 * bundle under KEY_BUNDLE are handled. For those, any showing progress dialog is dismissed first.
 * The code read from KEY_BROADCAST_CODE then selects login handling, a view update, an
 * AlertDialogActivity launch or a toast. Codes not listed are ignored, though the dialog has
 * already been dismissed.
 */
package com.solmelor.bubblechat.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmelor.bubblechat.Action;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.content.ContentManager;

/**
 * An implementation of {@link BroadcastReceiver} to handle inner app
 * communication. Calls to activity's utility methods are made from this class.
 * 
 */
public class GenericReceiver extends BroadcastReceiver {

    /**
     * Creates a receiver that forwards broadcasts to the given activity.
     */
    public GenericReceiver(GenericActivity genericActivity) {
        mGenericActivity = genericActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Calling equals on the literal means an intent with a null action is simply skipped.
        if ("com.solmelor.bubblechat.generic.intentFilter.action".equals(action)) {

            final Bundle bundle = intent
                    .getBundleExtra(ContentManager.KEY_BUNDLE);
            if (bundle != null) {

                // Dismissed before dispatch, so any broadcast with a bundle closes the dialog,
                // whatever its code.
                if (mGenericActivity.mGenericProgressDialog.isShowing()) {
                    mGenericActivity.mGenericProgressDialog.dismiss();
                }

                // A bundle without a code reads as 0.
                final int broadcastCode = bundle.getInt(ContentManager.KEY_BROADCAST_CODE,
                        0);
                switch (broadcastCode) {

                    // Login confirmation gets both the bundle and the code; an invalid login gets
                    // only the code.
                    case Action.CODE_LOGIN_CONFIRMATION_VALUE:
                        mGenericActivity.onLoginConfirmation(bundle, broadcastCode);
                        break;
                    case Action.CODE_INVALID_LOGIN_VALUE:
                        mGenericActivity.onInvalidLogin(broadcastCode);
                        break;
                    case Action.FRIENDSHIP_REQUEST_DENIED:
                        mGenericActivity.onFriendshipRequestDenied(bundle);
                        break;
                    // Every code in this group hands its bundle to updateViewWithBroadcastContent,
                    // which tells them apart by the code.
                    case Action.CODE_DISPLAY_NAME_NOTIFICATION:
                    case Action.CODE_AVATAR_ID_NOTIFICATION:
                    case Action.CODE_LOCATION_SHARING_NOTIFICATION:
                    case Action.CODE_PASSWORD_CHANGE_RESPONSE:
                    case Action.Message.DELIVERY:
                    case Action.Message.LISTING:
                    case Action.Message.EARLIER_MESSAGES:
                    case Action.CODE_BUBBLE_LISTING_VALUE:
                    case Action.CODE_BUBBLE_POP_WARNING_VALUE:
                    case Action.CODE_BUBBLE_POP_NOTIFICATION_VALUE:
                        mGenericActivity.updateViewWithBroadcastContent(bundle,
                                broadcastCode);
                        break;
                    case 340:
                        mGenericActivity.updateViewWithBroadcastContent(bundle,
                                broadcastCode);
                        // falls through
                    case Action.CODE_BUBBLE_VIEW_UPDATE_VALUE:
                        mGenericActivity.updateViewWithBroadcastContent(bundle,
                                broadcastCode);
                        // falls through
                    case Action.CODE_BUBBLE_CREATION_NOTIFICATION_VALUE:
                        mGenericActivity.updateViewWithBroadcastContent(bundle,
                                broadcastCode);
                        break;
                    // These codes open AlertDialogActivity for a result and pass the broadcast
                    // code along.
                    case Action.CODE_WIFI_IS_DISABLED_OR_DISABLING_VALUE:
                    case Action.CODE_GPS_IS_DISABLED_VALUE:
                    case Action.ClientStatus.AVAILABLE:
                    case Action.ClientStatus.REQUIRED:
                        mGenericActivity.startActivityForResultWithBroadcastCode(
                                AlertDialogActivity.class, broadcastCode);
                        break;
                    // A refused bubble creation needs no new screen, only a short toast.
                    case Action.CODE_BUBBLE_CREATION_DENIED_VALUE:
                        mGenericActivity
                                .showShortToastWithText(R.string.toast_bubbleCreationDenied);
                        break;
                }
            }
        }
    }

    /**
     * Reference to this receiver's activity
     */
    private final GenericActivity mGenericActivity;
}
