/*
 * A broadcast receiver whose onReceive does nothing with the context or intent it gets.
 */
package com.solmelor.bubblechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
    
}
