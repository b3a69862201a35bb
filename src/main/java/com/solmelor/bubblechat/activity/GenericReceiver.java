package com.solmelor.bubblechat.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmelor.bubblechat.R;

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
        // The receiver reads fields of this activity directly, such as its progress dialog.
        mGenericActivity = genericActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Only this internal action is handled; other actions and intents without the bundle are
        // ignored.
        if ("com.solmelor.bubblechat.generic.intentFilter.action".equals(action)) {

            final Bundle bundle = intent
                    .getBundleExtra("bubblechat.bundle");
            if (bundle != null) {

                // Any valid broadcast closes a pending progress dialog before it is dispatched.
                if (mGenericActivity.mGenericProgressDialog.isShowing()) {
                    mGenericActivity.mGenericProgressDialog.dismiss();
                }

                // A missing code defaults to 0, which matches no case and is ignored.
                final int broadcastCode = bundle.getInt("bubblechat.bundle.broadcastCode",
                        0);
                switch (broadcastCode) {

                    case 10:
                        mGenericActivity.onLoginConfirmation(bundle, broadcastCode);
                        break;
                    case 20:
                        mGenericActivity.onInvalidLogin(broadcastCode);
                        break;
                    case 920:
                        mGenericActivity.onFriendshipRequestDenied(bundle);
                        break;
                    case 80:
                    case 81:
                    case 82:
                    case 85:
                    case 100:
                    case 110:
                    case 120:
                    case 210:
                    case 230:
                    case 240:
                        mGenericActivity.updateViewWithBroadcastContent(bundle,
                                broadcastCode);
                        break;
                    // The fallthrough is deliberate: 340 updates three times, 250 twice and 200
                    // once, each with the same code.
                    case 340:
                        mGenericActivity.updateViewWithBroadcastContent(bundle,
                                broadcastCode);
                        // falls through
                    case 250:
                        mGenericActivity.updateViewWithBroadcastContent(bundle,
                                broadcastCode);
                        // falls through
                    case 200:
                        mGenericActivity.updateViewWithBroadcastContent(bundle,
                                broadcastCode);
                        break;
                    case 540:
                    case 550:
                    case 610:
                    case 620:
                        mGenericActivity.startActivityForResultWithBroadcastCode(
                                AlertDialogActivity.class, broadcastCode);
                        break;
                    case 220:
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
