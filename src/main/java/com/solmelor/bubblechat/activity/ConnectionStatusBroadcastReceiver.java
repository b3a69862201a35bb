/*
 * Passes connection status broadcasts on to a GenericActivity. onReceive accepts only intents with
 * CONNECTION_STATUS_INTENT_FILTER_ACTION. It reads the bundle stored under
 * ContentManager.KEY_BUNDLE and the Connection.Status parcelable inside it, then calls
 * updateActivityBasedOnConnectionStatus on the activity given to the constructor. Intents with
 * another action, no bundle or no status are ignored.
 */
package com.solmelor.bubblechat.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.content.ContentManager;

public class ConnectionStatusBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Passed as the first argument to Logger.i.
     */
    private static final boolean DEBUG = false;
    
    private static final String CLASSTAG              = "ConnectionStatusBroadcastReceiver";
    /**
     * Action that senders must set on their intents for onReceive to handle them.
     */
    public static final String CONNECTION_STATUS_INTENT_FILTER_ACTION    = "com.solmelor.bubblechat.connectionStatus.intentFilter.action";
    
    /**
     * Activity that receives each status update. It is fixed at construction.
     */
    private final GenericActivity mGenericActivity;
    
    public ConnectionStatusBroadcastReceiver()
    {
        this(null);
    }
    
    public ConnectionStatusBroadcastReceiver(GenericActivity genericActivity)
    {
        mGenericActivity = genericActivity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (CONNECTION_STATUS_INTENT_FILTER_ACTION.equals(intent.getAction()))
        {
            Bundle bundle = intent.getBundleExtra(ContentManager.KEY_BUNDLE);
            if (bundle != null)
            {
                Connection.Status connectionStatus = bundle
                        .<Connection.Status> getParcelable(ContentManager.KEY_CONNECTION_STATUS);
                if (connectionStatus != null)
                {
                    Logger.i(DEBUG, CLASSTAG, "Received Connection Status : " + connectionStatus.toString());
                    mGenericActivity.updateActivityBasedOnConnectionStatus(connectionStatus);
                }
            }
        }
    }
}
