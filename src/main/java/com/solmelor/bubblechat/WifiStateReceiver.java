/*
 * Forwards Wi-Fi state broadcasts to the running BubbleChatService, which gets one generic
 * broadcast code when Wi-Fi is disabling or disabled; any other state, or no running service, does
 * nothing.
 */
package com.solmelor.bubblechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class WifiStateReceiver extends BroadcastReceiver 
{
	private static final String CLASSTAG = "WifiStateReceiver"; 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// A missing extra yields -1, which matches no case and so falls through to the default
		// with no action.
		int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
		Logger.d(false, CLASSTAG, "State is " + state);
		switch(state)
		{
			case WifiManager.WIFI_STATE_DISABLING:
				if(BubbleChatService.getService() != null)
					BubbleChatService.getService().sendGenericBroadcast(Action.CODE_WIFI_IS_DISABLED_OR_DISABLING_VALUE);
				
				break;
			// Disabled sends the same code as disabling, so the service cannot tell the two apart.
			case WifiManager.WIFI_STATE_DISABLED:
				if(BubbleChatService.getService() != null)
					BubbleChatService.getService().sendGenericBroadcast(Action.CODE_WIFI_IS_DISABLED_OR_DISABLING_VALUE);
				break;
			default:
				break; // No action needed
		}	

	}

}
