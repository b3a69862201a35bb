package com.solmelor.bubblechat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles screen on/off broadcasts: while the screen is off a repeating alarm wakes the device
 * through AlarmReceiver; turning the screen on cancels it.
 */
public final class ScreenActionReceiver extends BroadcastReceiver
{

    private static final boolean DEBUG = false;
    private static final String CLASSTAG = ScreenActionReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		
	    final AlarmManager alarmManager;
	    final PendingIntent pendingIntent; 

	    
	    alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)); 
	    // The same action and request code 0 give a matching PendingIntent on each broadcast, so
	    // cancel() here removes the alarm set by an earlier screen-off.
	    pendingIntent = getPendingIntentForAlarmReceiver(
	        context, AlarmReceiver.WAKE_LOCK_REQUEST_ACTION);
	    
	    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) 
	    {
	    	Logger.d(DEBUG, CLASSTAG, "Receiving ACTION_SCREEN_OFF");
	    	BubbleChatService.setScreenOn(false);
	    	
	    	// If screen off, cancel/start alarm that will lead to 
	    	// lock acquisition (wifi, cpu, etc).
	        alarmManager.cancel(pendingIntent);
	        // Cancelling first keeps a single alarm. It first fires 300000 ms (5 minutes) from now
	        // and repeats every 5 minutes, waking the device (RTC_WAKEUP) even while it sleeps.
	        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
	        		System.currentTimeMillis() + 300000L, 
	        		300000L, 
	            pendingIntent);
	        
	        // Pass silent notification boolean value to NotificationTracker
	        if (AlarmReceiver.isDuringQuietNotificationHours(context))
	        {
	        	// The instance is obtained before the static setter is called, so the tracker
	        	// exists when the flag is set.
	        	NotificationTracker.getInstance(context);
	        	NotificationTracker.setQuietNotifications(true);
	        }
	        // Sleep preparation runs only when the service is running and its session has a
	        // positive login id.
	        if (BubbleChatService.getService() != null && 
	        		BubbleChatService.getService().getCurrentSession() != null 
	        			&& BubbleChatService.getService().getCurrentSession().getLoginId() > 0)
	    	{
	    		BubbleChatService.getService().prepareForSleepMode();	
	    	}
	    }
	    if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) 
	    {
	    	Logger.d(DEBUG, CLASSTAG, "Receiving ACTION_SCREEN_ON");
	    	BubbleChatService.setScreenOn(true);
	    	
	        // If screen on, cancel the alarm that will lead to lock 
	    	// acquisition (wifi, cpu, etc).
	    	alarmManager.cancel(pendingIntent); 
	    	// Same guard as for screen-off: only a running service with a logged-in session is
	    	// told to wake up.
	    	if(BubbleChatService.getService() != null && 
	    			BubbleChatService.getService().getCurrentSession() != null 
	    				&& BubbleChatService.getService().getCurrentSession().getLoginId() > 0)
	    	{
	    		BubbleChatService.getService().prepareForWakeUp();
	    	}
	    	
		}
	}

	/**
	 * Get a broadcast {@link PendingIntent} to {@link AlarmReceiver}
	 * carrying the given action.
	 * 
	 * @param context
	 * @param intentAction
	 * 	Action set on the intent to {@link AlarmReceiver}.
	 * @return the pending intent, updating any existing one.
	 */
	private PendingIntent getPendingIntentForAlarmReceiver(
			Context context, String intentAction)
	{
		final Intent alarmIntent = new Intent(context, AlarmReceiver.class); 
		alarmIntent.setAction(intentAction); 
		return PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
