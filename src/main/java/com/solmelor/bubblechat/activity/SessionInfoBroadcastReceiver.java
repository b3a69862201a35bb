/*
 * Receives session-info broadcasts and passes their payload to the GenericActivity given at
 * construction. onReceive ignores other actions and intents without a bundle under
 * ContentManager.KEY_BUNDLE; otherwise it calls handleSessionInfoBundle on that activity.
 */
package com.solmelor.bubblechat.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmelor.bubblechat.content.ContentManager;

public class SessionInfoBroadcastReceiver extends BroadcastReceiver {
    
    private static final String CLASSTAG = SessionInfoBroadcastReceiver.class.getSimpleName();
    private static final boolean DEBUG = false;
    
    /**
     * The action that onReceive accepts; broadcasts with any other action are dropped.
     */
    public static final String SESSION_INFO_INTENT_FILTER_ACTION = "com.solmelor.bubblechat.content.Session.info-intent-filter-action";
    
    /**
     * The activity that receives each forwarded bundle; the no-argument constructor sets it to
     * null.
     */
    private final GenericActivity mGenericActivity;

    public SessionInfoBroadcastReceiver() {
        this(null);
    }
    
    public SessionInfoBroadcastReceiver(GenericActivity genericActivity) {
        mGenericActivity = genericActivity;
    }

    @Override
    public void onReceive(Context receivingContext, Intent receivedIntent) {
        String currentAction = receivedIntent.getAction();
        if( SESSION_INFO_INTENT_FILTER_ACTION.equals(currentAction) ) {
            Bundle bundle = receivedIntent.getBundleExtra(ContentManager.KEY_BUNDLE);
            if( bundle!=null ) {
                mGenericActivity.handleSessionInfoBundle(bundle);
            }
        }
    }
}
