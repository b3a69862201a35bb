package com.solmelor.bubblechat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Runs work that AlarmReceiver hands over while the static partial wake lock is held, so the
 * device stays awake until the work is done.
 */
public class WakeLockService extends IntentService
{

	public static final String FULL_TAG = "com.solmelor.bubblechat.WakeLockService";
	private static final String CLASSTAG = "WakeLockService";

	private static final boolean DEBUG = false;
	
	private static volatile PowerManager.WakeLock sWakeLock = null; 
	
	
	public WakeLockService () 
	{
		super(FULL_TAG);
	}
	
	/**
	 * Handle the Intent of {@code AlarmReceiver} where Wake Lock has been acquired.
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
	
		String intentAction = intent.getAction();
		
		Logger.d(DEBUG, CLASSTAG, "onHandleIntent of WakeLockService" + intentAction);
		if(AlarmReceiver.WAKE_LOCK_REQUEST_ACTION.equals(intentAction))
		{
			// Start BubbleChat service if not running
		    Logger.d(DEBUG, CLASSTAG, 
	    			"intent with CODE_WAKE_LOCK_REQUEST_VALUE, starting BubbleChatService");
			Intent startIntent = new Intent(this,BubbleChatService.class);
			// The request code 50 sent to BubbleChatService goes with this wake request.
			startIntent.putExtra("code", Action.CODE_WAKE_LOCK_REQUEST_VALUE);
			startService(startIntent);
		}
		else if (AlarmReceiver.USE_QUIET_NOTIFICATIONS_START_ACTION.equals(intentAction)
				|| AlarmReceiver.USE_QUIET_NOTIFICATIONS_END_ACTION.equals(intentAction))
		{
			// Both quiet-hours boundary alarms recompute the state from the current time rather
			// than trusting which boundary fired.
			if(AlarmReceiver.isDuringQuietNotificationHours(this))
			{
				NotificationTracker.getInstance(this);
				NotificationTracker.setQuietNotifications(true);
			}
			else
			{
				NotificationTracker.getInstance(this);
				NotificationTracker.setQuietNotifications(false);
			}
		}
	
		// For a wake request the lock is left held after startService returns, so the started
		// BubbleChatService can use it. Every other action releases it here.
		if(!AlarmReceiver.WAKE_LOCK_REQUEST_ACTION.equals(intentAction)) 
		{
			releaseWakeLock(getApplicationContext());
		}
	
	}


	/**
	 * Get the single static partial wake lock, creating it if needed.
	 * 
	 * @param context
	 * @return the wake lock
	 */
	private static synchronized PowerManager.WakeLock getWakeLock(Context context)
	{
		if(sWakeLock == null)
		{
			PowerManager powerManager =(PowerManager) context.getSystemService(
	    			Context.POWER_SERVICE);
	        sWakeLock = powerManager.newWakeLock(
	        		PowerManager.PARTIAL_WAKE_LOCK, FULL_TAG);
	        // Not reference counted: one release() frees the lock however many times acquire()
	        // ran.
	        sWakeLock.setReferenceCounted(false);
		}
		return sWakeLock; 
	}
	
	
	/**
	 * Acquire the WakeLock and start {@link WakeLockService} with the
	 * action and extras of the given intent.
	 * 
	 * @param context
	 * @param intent
	 * 	Intent to the receiver.
	 */
	 public static synchronized void sendWakeLockNotification(Context context, Intent intent) 
	{
	
		final String intentActionString = intent.getAction();
		
	
	    Logger.d(DEBUG, CLASSTAG, "Acquiring static WakeLock");
	    // The application context is used so the static lock does not hold on to a short-lived
	    // receiver context.
	    getWakeLock(context.getApplicationContext()).acquire();
	    // Start the service
	    Logger.d(DEBUG, CLASSTAG, "Starting instance of WakeLockService");
	    Intent serviceIntent = new Intent(context, WakeLockService.class);
	    serviceIntent.setAction(intentActionString);
	    serviceIntent.putExtras(intent);
	    context.startService(serviceIntent);
	}
	 
	 
	/**
	 * Release the Wake Lock.
	 * @param context
	 * 	Application context.
	 */
	public static synchronized void releaseWakeLock(Context context)
	{
		if (getWakeLock(context) != null)
		{
			if (getWakeLock(context).isHeld()) 
			{
		        Logger.d(DEBUG, CLASSTAG, "Releasing static WakeLock");
		        getWakeLock(context).release();
		    } 
			else 
			{
		        Logger.d(DEBUG, CLASSTAG, "Static WakeLock is not held");
		    }
		}
		else
		{
	        Logger.d(DEBUG, CLASSTAG, "Static WakeLock is null");
		}
		// The field is cleared even when the lock was not held, so the next getWakeLock creates a
		// new lock.
		sWakeLock = null;
	}
}
