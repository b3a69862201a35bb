package com.solmelor.bubblechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmelor.bubblechat.content.BubbleHolder;
import com.solmelor.bubblechat.content.MessageHolder;

/**
 * Receives the delete intents of the notifications sent by {@link NotificationTracker}, so that the
 * tracker forgets what the notification the user dismissed was showing.
 */
public class NotificationCancellationReceiver extends BroadcastReceiver {

	private static final String CLASSTAG = NotificationCancellationReceiver.class.getSimpleName();

	private static final boolean DEBUG = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.d(DEBUG, CLASSTAG, "onReceive/Action:" + action);

		// Any action other than the three below is ignored.
		NotificationTracker notificationTracker = NotificationTracker.getInstance(context);
		// The tracker ignores the argument: a dismissal clears everything the notification showed.
		if (NotificationTracker.ACTION_NOTIFICATION_NEW_BUBBLE_CANCELLED.equals(action)) {
			// The cast picks which cancelledByUser overload runs, and so which kind of
			// notification is forgotten.
			notificationTracker.cancelledByUser((BubbleHolder) null);
		} else if (NotificationTracker.ACTION_NOTIFICATION_NEW_MESSAGE_CANCELLED.equals(action)) {
			notificationTracker.cancelledByUser((MessageHolder) null);
		} else if (NotificationTracker.ACTION_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_CANCELLED.equals(action)) {
			// Friendship requests have their own method, which takes no argument.
			notificationTracker.friendshipRequestCancelledByUser();
		}
	}

}
