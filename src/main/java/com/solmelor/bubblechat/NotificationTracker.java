package com.solmelor.bubblechat;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.solmelor.bubblechat.activity.BubbleListActivity;
import com.solmelor.bubblechat.activity.FriendListActivity;
import com.solmelor.bubblechat.activity.LauncherActivity;
import com.solmelor.bubblechat.content.BubbleHolder;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.FriendContact;
import com.solmelor.bubblechat.content.MessageHolder;

import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * This Singleton keeps a track of the type and number of New Bubble Notifications and New Message
 * Notifications we need to have. It then builds the adequate Notifications and sends them to the
 * {@link NotificationManager} according to the context and various other parameters like preferences.
 * <p>Remember that this Singleton lives the same life as the Process it is created in. This means
 * that whenever the Process is gone, a simple new call to the Factory will recreate the
 * <b>Singleton Instance</b> of this Class.
 */
public final class NotificationTracker {

    /**
     * Actions of the Intents used by the Notifications of this NotificationTracker.
     */
    public static final String ACTION_NOTIFICATION_NEW_BUBBLE_CANCELLED = "com.solmelor.bubblechat.NotificationTracker.ACTION_NOTIFICATION_NEW_BUBBLE_CANCELLED";
    public static final String ACTION_NOTIFICATION_NEW_BUBBLE_CREATED = "com.solmelor.bubblechat.NotificationTracker.ACTION_NOTIFICATION_NEW_BUBBLE_CREATED";
    public static final String ACTION_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_CANCELLED = "com.solmelor.bubblechat.NotificationTracker.ACTION_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_CANCELLED";
    public static final String ACTION_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_RECEIVED = "com.solmelor.bubblechat.NotificationTracker.ACTION_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_RECEIVED";
    public static final String ACTION_NOTIFICATION_NEW_MESSAGE_CANCELLED = "com.solmelor.bubblechat.NotificationTracker.ACTION_NOTIFICATION_NEW_MESSAGE_CANCELLED";
    public static final String ACTION_NOTIFICATION_NEW_MESSAGE_DELIVERED = "com.solmelor.bubblechat.NotificationTracker.ACTION_NOTIFICATION_NEW_MESSAGE_DELIVERED";

    /**
     * Used to show what Class the logs originated from.
     */
    private static final String CLASSTAG = NotificationTracker.class.getSimpleName();

    /**
     * Whether extended debugging for the NotificationTracker should be shown in Logcat.
     */
    private static final boolean DEBUG = false;

    /**
     * Instance of a NotificationTracker for the factory {@link #getInstance(android.content.Context)}.
     */
    private static NotificationTracker mInstance;

    /**
     * The lock needed when initializing a NotificationTracker.
     */
    private static final Object mLock = new Object();

    /**
     * The Application Context needs to be only one thing because there is only one Application Context.
     */
    private static Context mAppContext;

    //This Vector will hold the BubbleHolders received since the last time it was cleared.
    private final Vector<BubbleHolder> mBubbleHolderVector;
    private final Object mBubbleHolderVectorLock = new Object();

    //This Vector will hold the MessageHolders received since the last time it was cleared.
    private final Vector<MessageHolder> mMessageHolderVector;
    private final Object mMessageHolderVectorLock = new Object();

    //This FriendContact represent the last notification of a received Friendship Request received by the user.
    private FriendContact mLastFriendshipRequest;

    //The maximum number of messages to be displayed in an InboxStyle Expanded Notification
    private static final int NEW_MESSAGE_MAXIMUM = 5;

    /**
     * Whether Notifications should currently be quiet (during the quiet notification hours).
     */
    private static volatile boolean sIsQuiet = false;

    /**
     * Whether New Notifications should be sent to the NotificationManager.
     */
    private static volatile boolean sIsShowingNotifications = true;

    /**
     * Whether the user wants to be notified of new private bubbles too.
     */
    private static volatile boolean sIsNotifyingPrivateBubbles = false;

    private NotificationTracker(Context context){
        mBubbleHolderVector= new Vector<>();
        mMessageHolderVector= new Vector<>();
        // Only the application Context is kept, so no Activity is held for the life of the
        // process. The static field is set once and is never replaced by later instances.
        if(mAppContext == null) mAppContext=context.getApplicationContext();
    }

    /**
     * Initializes (if it was not already) and returns the {@link NotificationTracker} Singleton.
     *
     * @param context A Context is needed in case this is the first call for the Singleton creation.
     * @return An instance of the NotificationTracker.
     */
    public static NotificationTracker getInstance(Context context){
        // Locking on a static object makes the lazy creation atomic, so two threads calling at
        // once still share one instance.
        synchronized (mLock) {
            if(mInstance == null) {
                Logger.i(DEBUG, CLASSTAG, "Initializing@" + System.currentTimeMillis());
                mInstance = new NotificationTracker(context);
            }
            return mInstance;
        }
    }

    public static void init(Context context, SharedPreferences prefs){
        //Initializes the NotificationTracker Singleton
        getInstance(context);
        // Both preferences default to true when the key is missing. This differs from the field
        // default for private bubbles, which is false until init runs.
        boolean isShowing = prefs.getBoolean(LauncherActivity.PREF_KEY_SHOW_NOTIFICATIONS, true);
        setShowNotifications(isShowing);

        boolean isNotifyingForPrivate = prefs.getBoolean(LauncherActivity.PREF_KEY_NOTIFY_PRIVATE_BUBBLE, true);
        setNotifyPrivateBubbles(isNotifyingForPrivate);

        // This runs after getInstance so that mAppContext has already been set. Calling it before
        // the first getInstance would pass a null Context.
        boolean isQuiet = AlarmReceiver.isDuringQuietNotificationHours(mAppContext);
        setQuietNotifications(isQuiet);
        Logger.i(DEBUG, CLASSTAG + ".init()", "isQuiet="+isQuiet+"isQuiet="+isQuiet);
    }

    /**
     * Adds a new BubbleHolder to its BubbleHolder Vector and send the adequate Notification to
     * the NotificationManager depending on the number of BubbleHolders already contained in this
     * NotificationTracker.
     *
     * @param bubbleHolder The new BubbleHolder.
     */
    public void sendNewBubbleNotification(BubbleHolder bubbleHolder){
        // A bubble is tracked only if it is active. A private bubble is tracked only while private
        // notifications are enabled. When the check fails, nothing is added and nothing is posted.
        if(BubbleChatService.getCurrentActivity() !=Action.CURRENT_ACTIVITY_BUBBLE_LIST && bubbleHolder.isActive()
                && (!bubbleHolder.isPrivate() || sIsNotifyingPrivateBubbles)){
            addBubbleHolder(bubbleHolder);
            notify(Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE, NotificationParameter.DEFAULT);
        }
    }

    /**
     * Adds a new MessageHolder to its MessageHolder Vector if needed and send the adequate
     * Notification to the NotificationManager.
     *
     * @param messageHolder The new MessageHolder.
     */
    public void sendNewMessageNotification(MessageHolder messageHolder){
        if(messageHolder == null){
            Logger.w(DEBUG, CLASSTAG, "sendNewMessageNotification: MessageHolder was null.");
            return;
        }

        NotificationParameter parameter = addMessageHolder(messageHolder);
        notify(Action.CODE_NOTIFICATION_NEW_MESSAGE_VALUE, parameter);
    }

    /**
     * Sends a New Friendship Request Notification to the NotificationManager.
     *
     * @param friend The FriendContact of the user that sent the request.
     */
    public void sendNewFriendshipRequestNotification(FriendContact friend){
        if(friend == null) {
            Logger.w(DEBUG, CLASSTAG, "sendNewFriendshipRequestNotification: FriendContact was null.");
            return;
        }

        if(BubbleChatService.getCurrentActivity() !=Action.CURRENT_ACTIVITY_FRIEND_LIST){
            NotificationParameter parameter = newFriendshipRequest(friend);
            notify(Action.CODE_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_VALUE, parameter);
        }
    }

    /**
     * Tracks the given friendship request. The user is alerted (DEFAULT) only when no other request
     * was already being tracked.
     */
    private NotificationParameter newFriendshipRequest(FriendContact friend){
        NotificationParameter parameter;
        // The first request alerts the user. Later requests replace the tracked contact but only
        // update the notification silently, until the request is cleared by cancellation.
        if(friend == null) parameter = NotificationParameter.NOTHING;
        else if(mLastFriendshipRequest == null) {
            mLastFriendshipRequest = friend;
            parameter = NotificationParameter.DEFAULT;
        } else {
            mLastFriendshipRequest = friend;
            parameter = NotificationParameter.NOTHING;
        }
        return parameter;
    }

    /**
     * Add a list of MessageHolders to the Vector of MessageHolders and send the adequate Notification
     * to the NotificationManager depending on the number of BubbleHolders already contained in this
     * NotificationTracker.
     *
     * @param insertedMessageHolders The list of MessageHolders that were inserted in the Database.
     */
    public void sendNewMessageNotification(List<MessageHolder> insertedMessageHolders){
        // The capacity matches NEW_MESSAGE_MAXIMUM, because at most that many distinct bubbles are
        // kept.
        List<MessageHolder> mostRecentMessageHolders = new Vector<MessageHolder>(NEW_MESSAGE_MAXIMUM);

        //We would like to choose the 5 most recent messages from the 5 most recent bubbles from the list.
        ListIterator<MessageHolder> listIterator = insertedMessageHolders.listIterator(insertedMessageHolders.size());
        // The walk runs from the end of the list, so the latest message of each bubble wins. For
        // bubbles [A, B, A, C], the result is [C, A, B]: the first A seen from the end is kept and
        // the earlier A is skipped. The result is in newest-first order.
        while (listIterator.hasPrevious()){
            MessageHolder current = listIterator.previous();
            if(mostRecentMessageHolders.isEmpty()) {
                mostRecentMessageHolders.add(current);
            } else if(mostRecentMessageHolders.size() < NEW_MESSAGE_MAXIMUM){
                //We want to add a new item only if another one from this bubble is not set.
                boolean matchFound = false;
                for (MessageHolder mh : mostRecentMessageHolders) {
                    if(mh.getBubbleId() == current.getBubbleId()){
                        matchFound = true;
                    }
                }
                if(!matchFound) mostRecentMessageHolders.add(current);
            } else {
                // Once five distinct bubbles are collected, the older items cannot be added, so
                // the loop stops early.
                break;
            }
        }

        // Only the filtered list reaches the vector. This matters because the empty-vector branch
        // of addMessageHolder adds the list without deduplication or a cap.
        NotificationParameter parameter = addMessageHolder(mostRecentMessageHolders);
        notify(Action.CODE_NOTIFICATION_NEW_MESSAGE_VALUE, parameter);
    }

    /**
     * Cancels all New Message Notifications related to that bubbleId, then removes the Bubble from the
     * BubbleHolderVector and, if it was there, silently updates the New Bubble Notification.
     *
     * @param bubbleId The ID of the Bubble to search for.
     */
    public void cancelNewBubbleNotificationAndNewMessagesOfThatBubble(int bubbleId){
        // Messages are cancelled first and independently of the bubble. The New Bubble
        // notification is refreshed silently only when the bubble was actually tracked.
        cancelNewMessageNotification(bubbleId);
        if(removeBubbleHolderWithId(bubbleId)){
            notify(Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE, NotificationParameter.NOTHING);
        }
    }

    /**
     * Removes the MessageHolders of the given Bubble from the MessageHolderVector and updates the
     * New Message Notification.
     *
     * @param bubbleHolder The BubbleHolder whose messages are to be removed.
     */
    public void cancelNewMessageNotification(BubbleHolder bubbleHolder){
        if(bubbleHolder == null) {
            Logger.w(DEBUG, CLASSTAG, "cancelNewMessageNotification: BubbleHolder was null.");
            return;
        }
        cancelNewMessageNotification(bubbleHolder.getId());
    }

    /**
     * An overloaded implementation of the method above.
     * @see #cancelNewMessageNotification(BubbleHolder)
     */
    private void cancelNewMessageNotification(int bubbleId){
        // The notification is refreshed only if a message was removed. When the vector becomes
        // empty, that refresh cancels the notification.
        if(removeMessageHolderWithBubbleId(bubbleId)){
            notify(Action.CODE_NOTIFICATION_NEW_MESSAGE_VALUE, NotificationParameter.NOTHING);
        }
    }

    /**
     * Simply clears the entire Vector of BubbleHolders and cancels all Notifications on the
     * NotificationManager.
     */
    public void cancelAllNewBubbleNotifications(){
        // The vector is cleared before cancelling, so a concurrent notify cannot rebuild from
        // stale holders.
        clearBubbleHolderVector();
        ((NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE);
    }

    /**
     * Simply clears the entire Vector of MessageHolders and cancels all Notifications on the
     * NotificationManager.
     */
    public void cancelAllNewMessageNotifications(){
        clearMessageHolderVector();
        ((NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(Action.CODE_NOTIFICATION_NEW_MESSAGE_VALUE);
    }

    /**
     * Called to clear the Vector when a Notification has been deleted by the user.
     */
    public void cancelledByUser(BubbleHolder bubbleHolder){
        Logger.v(DEBUG, CLASSTAG, "Bubbles cancelledByUser");
        // The system has already removed the dismissed notification, so only the tracked bubbles
        // are cleared and nothing is cancelled.
        clearBubbleHolderVector();
    }

    /**
     * Called to clear the Vector when a Notification has been deleted by the user.
     */
    public void cancelledByUser(MessageHolder messageHolder){
        Logger.v(DEBUG, CLASSTAG, "Messages cancelledByUser");
        // The dismissed notification is already gone, so only the tracked messages are cleared.
        clearMessageHolderVector();
    }

    /**
     * Build and send a new Notification to the NotificationManager.
     *
     * @param notificationType 410 (new bubble), 420 (new message) or 430 (new friendship request).
     */
    @SuppressLint("NewApi")
    private void notify(int notificationType, NotificationParameter parameter){
        Notification notification = null;
        NotificationManager notificationManager;
        switch (notificationType){
            case Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE: {
                // The previous New Bubble notification is cancelled before the new one is posted.
                // The notification is therefore posted anew rather than updated in place.
                if(getBubbleHolderVectorSize()>0){
                    notification = buildNotificationForNewBubble(parameter);
                    //Firstly we cancel the previous notification.
                    notificationManager = (NotificationManager)mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notificationType);
                } else {
                    // When nothing remains tracked, the notification is removed instead of
                    // rebuilt, and the vector is cleared again.
                    cancelAllNewBubbleNotifications();
                }
                break;
            } case Action.CODE_NOTIFICATION_NEW_MESSAGE_VALUE: {
                if(getMessageHolderVectorSize()>0){
                    notification = buildNotificationForNewMessage(parameter);
                    // On a silent update, the ticker view is dropped so the status bar does not
                    // scroll the text again.
                    if(parameter == NotificationParameter.NOTHING && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        notification.tickerView = null;
                    }
                } else {
                    cancelAllNewMessageNotifications();
                }
                break;
            } case Action.CODE_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_VALUE: {
                if(mLastFriendshipRequest!=null){
                    notification = buildNotificationForNewFriendshipRequest(parameter);
                } else {
                    // When no request is tracked, the notification with id 430 is removed.
                    cancelNewFriendshipRequest();
                }
                break;
            }
        }

        // Tracking always happens, even while notifications are switched off. Only posting is
        // gated, so enabling them later shows the accumulated state on the next update.
        if(sIsShowingNotifications && notification != null){
            notificationManager = (NotificationManager)mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationType, notification);
        }
    }

    /**
     * Builds a Notification to be sent to the NotificationManager every time we receive a New Bubble
     * depending on the state of {@link #mBubbleHolderVector}.
     */
    private Notification buildNotificationForNewBubble(NotificationParameter parameter){
        Resources res = mAppContext.getResources();

        //We have to send both an Operation Intent AND Cancellation Intent.
        PendingIntent resultPendingIntent = getPendingIntentForNotification(ACTION_NOTIFICATION_NEW_BUBBLE_CREATED);
        PendingIntent cancelPendingIntent = getPendingIntentForCancellation(ACTION_NOTIFICATION_NEW_BUBBLE_CANCELLED);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext);

        // The lock keeps the count and the last element consistent with each other while the texts
        // are built.
        synchronized (mBubbleHolderVectorLock) {
            int numberOfNotifications = getBubbleHolderVectorSize();
            BubbleHolder bubbleHolder = getLastBubbleHolder();
            String contentTitle = null;
            String contentText = null;

            // If the count is 1, bubbleHolder was read under the same lock and is non-null. For
            // multiple bubbles, the text names the most recently added bubble.
            if(numberOfNotifications == 1) {
                //A single new Bubble.
                if(bubbleHolder != null) {
                    contentTitle = res.getString(R.string.notification_new_bubble_content_title_single);
                    if(parameter == NotificationParameter.DEFAULT){
                        contentText = res.getString(R.string.notification_new_bubble_formatted_content_text_single, bubbleHolder.getDisplayName());
                    } else if(parameter == NotificationParameter.NOTHING){
                        contentText = res.getString(R.string.notification_new_bubble_formatted_content_text_multiple, bubbleHolder.getDisplayName());
                    }
                }
            } else if (numberOfNotifications > 1) {
                //Multiple new Bubbles.
                contentTitle = res.getString(R.string.notification_new_bubble_formatted_content_title_multiple, numberOfNotifications);
                contentText = res.getString(R.string.notification_new_bubble_formatted_content_text_multiple, bubbleHolder.getDisplayName());
            } else {
                //No bubbles where sent.
                return null;
            }

            // The ticker is built for both DEFAULT and NOTHING. When the count is at least 1, the
            // bubble used here is non-null.
            String ticker = res.getString(R.string.notification_new_bubble_formatted_ticker, bubbleHolder.getDisplayName());

            builder.setSmallIcon(R.drawable.ic_notification_new_bubble)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setNumber(numberOfNotifications)
                    .setAutoCancel(true)
                    .setTicker(ticker)
                    .setContentIntent(resultPendingIntent)
                    .setDeleteIntent(cancelPendingIntent);
            NotificationBuilderHandler handler = new NotificationBuilderHandler(parameter, Action.CODE_NOTIFICATION_NEW_PUBLIC_BUBBLE);
            handler.applyParameter(builder);
        }

        return builder.build();
    }

    /**
     * Builds a Notification to be sent to the NotificationManager every time we receive a New Message
     * depending on the state of {@link #mMessageHolderVector}.
     */
    private Notification buildNotificationForNewMessage(NotificationParameter parameter){
        Resources res = mAppContext.getResources();

        //We have to send both an Operation Intent AND Cancellation Intent.
        PendingIntent resultPendingIntent = getPendingIntentForNotification(ACTION_NOTIFICATION_NEW_MESSAGE_DELIVERED);
        PendingIntent cancelPendingIntent = getPendingIntentForCancellation(ACTION_NOTIFICATION_NEW_MESSAGE_CANCELLED);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // The lock keeps the size and the indexed reads consistent while the lines are built.
        synchronized (mMessageHolderVectorLock) {
            int numberOfNotifications = getMessageHolderVectorSize();

            //The Title is always the SAME !
            String contentTitle = res.getString(R.string.notification_new_message_content_title);

            inboxStyle.setBigContentTitle(res.getString(R.string.notification_new_message_big_content_title));

            String contentText = res.getString(R.string.notification_new_message_content_text);
            String contentInfo;
            // For example, 3 tracked messages show "3", while 5 show the maxed text formatted with
            // 5. The count can never exceed the maximum.
            if(numberOfNotifications == NEW_MESSAGE_MAXIMUM) {
                //If we are capped out show the maxed content info...
                contentInfo = res.getString(R.string.notification_new_message_formatted_content_info_maxed, NEW_MESSAGE_MAXIMUM);
            } else {
                //Else show the number of notifications received.
                contentInfo = String.valueOf(numberOfNotifications);
            }

            if (numberOfNotifications >= 1) {
                //One inbox line per tracked message, most recent first.
                for(int i = 0; i < numberOfNotifications; i++) {
                    // This walks back from the last element, so 3 messages give indices 2, 1, 0,
                    // and the newest appears on the first inbox line.
                    MessageHolder current = mMessageHolderVector.get(mMessageHolderVector.indexOf(mMessageHolderVector.lastElement()) - i);
                    String currentString = res.getString(R.string.notification_new_message_formatted_inbox_line, current.getBubbleDisplayName());
                    inboxStyle.addLine(currentString);
                }
            } else {
                //No messages were received.
                return null;
            }

            String ticker = null;
            // A silent update gets no ticker text. Otherwise, the ticker names the bubble of the
            // last, most recently updated message.
            if(parameter != NotificationParameter.NOTHING) ticker = res.getString(R.string.notification_new_message_formatted_ticker, getLastMessageHolder().getBubbleDisplayName());

            builder.setSmallIcon(R.drawable.ic_notification_new_message)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setStyle(inboxStyle)
                    .setContentInfo(contentInfo)
                    .setAutoCancel(true)
                    .setTicker(ticker)
                    .setContentIntent(resultPendingIntent)
                    .setDeleteIntent(cancelPendingIntent);
            NotificationBuilderHandler handler = new NotificationBuilderHandler(parameter, Action.CODE_NOTIFICATION_NEW_MESSAGE_VALUE);
            handler.applyParameter(builder);
        }

        return builder.build();
    }

    /**
     * Builds a Notification to be sent to the NotificationManager every time we receive a New Friendship Request
     * depending on the state of {@link #mLastFriendshipRequest}.
     */
    private Notification buildNotificationForNewFriendshipRequest(NotificationParameter parameter){
        Resources res = mAppContext.getResources();

        //We have to send both an Operation Intent AND Cancellation Intent.
        PendingIntent resultPendingIntent = getPendingIntentForNotification(ACTION_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_RECEIVED);
        PendingIntent cancelPendingIntent = getPendingIntentForCancellation(ACTION_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_CANCELLED);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext);

        builder.setSmallIcon(R.drawable.ic_notification_friendship_request)
                .setContentTitle(res.getString(R.string.notification_new_friendship_request))
                .setAutoCancel(true)
                .setTicker(null)
                .setContentIntent(resultPendingIntent)
                .setDeleteIntent(cancelPendingIntent);
        NotificationBuilderHandler handler = new NotificationBuilderHandler(parameter, Action.CODE_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_VALUE);
        handler.applyParameter(builder);
        return builder.build();
    }

    /**
     * Returns a Pending Intent that will launch the FriendListActivity for a New Friendship Request
     * and the BubbleListActivity otherwise.
     *
     * @param action One of the NOTIFICATION Action Strings.
     * @return The adequate Pending Intent for a Notification to launch an Activity.
     */
    private PendingIntent getPendingIntentForNotification(String action){
        Intent intent;
        if(action.equals(ACTION_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_RECEIVED)){
            intent = new Intent().setAction(action).setClass(mAppContext, FriendListActivity.class);
        } else {
            intent = new Intent().setAction(action).setClass(mAppContext, BubbleListActivity.class);
        }
        // All content intents use request code 0. They stay distinct because their actions differ.
        // FLAG_CANCEL_CURRENT replaces an older PendingIntent with the same action.
        return PendingIntent.getActivity(mAppContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Returns a Pending Intent that will reach the {@link NotificationCancellationReceiver} when
     * the Notification is cancelled by the user, like swipe the Notification away or hitting 'Clear'.
     *
     * @param action One of the CANCELLED Action Strings.
     * @return The Pending Intent for a Notification cancellation.
     */
    private PendingIntent getPendingIntentForCancellation(String action){
        // The delete intent goes to NotificationCancellationReceiver, which lets the tracked state
        // be cleared when the user dismisses the notification.
        Intent intent = new Intent().setAction(action).setClass(mAppContext, NotificationCancellationReceiver.class);
        Bundle bundle = new Bundle();
        intent.putExtra(ContentManager.KEY_BUNDLE, bundle);
        // FLAG_UPDATE_CURRENT keeps the existing PendingIntent for this action and replaces its
        // extras.
        return PendingIntent.getBroadcast(mAppContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static class NotificationBuilderHandler {
        private final NotificationParameter mParameter;

        /**
         * @param parameter Which type of handle is needed.
         * @param type Either 410 (new bubble), 420 (new message) or 430 (new friendship request).
         */
        private NotificationBuilderHandler(NotificationParameter parameter, int type) {
            mParameter = parameter;
        }

        final NotificationCompat.Builder applyParameter(NotificationCompat.Builder builder){
            switch (mParameter) {
                case DEFAULT:
                    Logger.i(DEBUG, CLASSTAG, "sHasSilentNotifications="+sIsQuiet);
                    //We display this Notification !
                    if(sIsQuiet) {
                        // During quiet hours, an alerting notification keeps only the default
                        // lights. The empty sound and the zero vibration pattern suppress sound
                        // and vibration.
                        builder.setDefaults(Notification.DEFAULT_LIGHTS)
                                .setSound(Uri.EMPTY)
                                .setVibrate(new long[] { 0 });
                    } else {
                        builder.setDefaults(Notification.DEFAULT_ALL);
                    }
                    break;
                case NOTHING:
                    //We silently update the new number of messages received for this Notification.
                    builder.setLights(0, 0, 0)
                            .setSound(Uri.EMPTY)
                            .setVibrate(new long[] { 0 });
                    break;
            }
            return builder;
        }
    }

    private enum NotificationParameter {
        NOTHING, DEFAULT
    }

    /**
     * Adds the BubbleHolder to the list if it is not already in it.
     *
     * @param bubbleHolder The BubbleHolder to be added to the list.
     */
    private void addBubbleHolder(BubbleHolder bubbleHolder){
        if(bubbleHolder == null) return;
        synchronized (mBubbleHolderVectorLock) {
            // Duplicates are skipped through BubbleHolder.equals, so re-sending a tracked bubble
            // only reposts with DEFAULT.
            if(!mBubbleHolderVector.contains(bubbleHolder)){
                mBubbleHolderVector.add(bubbleHolder);
            }
        }
    }

    /**
     * Adds the given MessageHolder to the Vector of MessageHolders and updates the MessageHolder if a
     * MessageHolder for the same Bubble already exists in the list. This method knows whether a
     * message from the same Bubble is already being tracked and sets a
     * {@link com.solmelor.bubblechat.NotificationTracker.NotificationParameter} according to
     * it: {@link com.solmelor.bubblechat.NotificationTracker.NotificationParameter#DEFAULT} indicates
     * it is not; {@link com.solmelor.bubblechat.NotificationTracker.NotificationParameter#NOTHING}
     * indicates it is.
     *
     * @param messageHolder The new MessageHolder.
     * @return A NotificationParameter to tell whether this Method knows there is already another
     * Notification being tracked that corresponds to a new Message from the same BubbleId of this MessageHolder.
     */
    private NotificationParameter addMessageHolder(MessageHolder messageHolder){
        // Callers check for null beforehand. A null reaching this method throws instead of being
        // ignored.
        if(messageHolder == null) throw new NullPointerException();

        synchronized (mMessageHolderVectorLock) {
            if (mMessageHolderVector.isEmpty()) {
                mMessageHolderVector.addElement(messageHolder);
                return NotificationParameter.DEFAULT;
            }

            boolean newBubble = true;
            for(int i = 0; i<mMessageHolderVector.size(); i++) {
                MessageHolder current = mMessageHolderVector.get(i);
                if(messageHolder.getBubbleId() == current.getBubbleId()) {
                    newBubble = false;
                    // A holder for an already tracked bubble replaces the tracked one only when
                    // its id is higher. An older or equal id changes nothing, yet the method still
                    // reports NOTHING.
                    if (messageHolder.getId() > current.getId()) {
                       /*
                        * This new Message is of the same Bubble as one of the Messages in the
                        * Vector but also came later... let's update that old message!
                        */
                        mMessageHolderVector.remove(i);
                        // The replacement goes to the end, so the last element is always the most
                        // recently updated bubble. The ticker and the inbox order rely on this.
                        mMessageHolderVector.addElement(messageHolder);
                        break;
                    }
                }
            }
            /*
            * If the BubbleId is brand-new, e.g. different from any other BubbleId being tracked by
            * this NotificationTracker, this message is added, replacing the oldest one if we are
            * already showing the NEW_MESSAGE_MAXIMUM.
            */
            if(newBubble){
                // The vector never grows past NEW_MESSAGE_MAXIMUM. With five bubbles tracked,
                // index 0, the oldest entry added, is dropped before appending.
                if(mMessageHolderVector.size() < NEW_MESSAGE_MAXIMUM) {
                    mMessageHolderVector.addElement(messageHolder);
                } else if (mMessageHolderVector.size() == NEW_MESSAGE_MAXIMUM){
                    //The oldest message is dropped to make room for this one.
                    mMessageHolderVector.remove(0);
                    mMessageHolderVector.addElement(messageHolder);
                }
                return NotificationParameter.DEFAULT;
            } else {
                return NotificationParameter.NOTHING;
            }
        }
    }

    /**
     * Adds a list of MessageHolders to the Vector of MessageHolders, keeping only the most recent
     * message of each Bubble.
     *
     * @param messageHolderList A list of MessageHolders received addressed to this device.
     * @return DEFAULT if messages from a Bubble not tracked yet were added, NOTHING if the
     * Notification only needs a silent update.
     */
    private NotificationParameter addMessageHolder(List<MessageHolder> messageHolderList){
        if(messageHolderList == null) throw new NullPointerException();
        // An empty list changes no state and returns NOTHING, so the caller only reposts silently
        // whatever is already tracked.
        if(messageHolderList.isEmpty()) return NotificationParameter.NOTHING;

        synchronized (mMessageHolderVectorLock) {
            // When nothing is tracked yet, every list item is appended, from the end of the
            // newest-first list so that the last element is the newest, and DEFAULT is returned.
            // Callers are expected to pass at most one message per bubble and no more than the
            // maximum.
            if (mMessageHolderVector.isEmpty()) {
                for(int i = messageHolderList.size() - 1; i >= 0; i--){
                    MessageHolder mhv = messageHolderList.get(i);
                    mMessageHolderVector.addElement(mhv);
                }
                return NotificationParameter.DEFAULT;
            }

            /*
             * This check tells us whether the Notification needs a new trigger or not.
             * Hence: if no messages from a new Bubble were received, we do NOT notify the user !
             */
            boolean newBubble = false;
            // As in the single-message version, a known bubble triggers a silent update only. The
            // return value is DEFAULT when at least one list item belonged to an untracked bubble.
            ListIterator<MessageHolder> listIterator = messageHolderList.listIterator(messageHolderList.size());
            while (listIterator.hasPrevious()){
                MessageHolder current = listIterator.previous();
                boolean matchFound = false;
                for(int i = 0; i<mMessageHolderVector.size(); i++) {
                    MessageHolder mhv = mMessageHolderVector.get(i);
                    if (current.getBubbleId() == mhv.getBubbleId()) {
                        matchFound = true;
                        if(current.getId() > mhv.getId()) {
                        /*
                         * This new Message is of the same Bubble as one of the Messages in the
                         * Vector but also came later... let's update that old message!
                         */
                            mMessageHolderVector.remove(i);
                            mMessageHolderVector.addElement(current);
                            break;
                        }
                    }
                }
                if(!matchFound){
                  /*
                   * If the BubbleId is brand-new, e.g. different from any other BubbleId being tracked by
                   * this NotificationTracker, this message is added, replacing the oldest one if we are
                   * already showing the NEW_MESSAGE_MAXIMUM.
                   */
                    newBubble = true;
                    if(mMessageHolderVector.size() < NEW_MESSAGE_MAXIMUM) {
                        mMessageHolderVector.addElement(current);
                    } else if (mMessageHolderVector.size() == NEW_MESSAGE_MAXIMUM){
                        //The oldest message is dropped to make room for this one.
                        mMessageHolderVector.remove(0);
                        mMessageHolderVector.addElement(current);
                    }
                }
            }

            if(newBubble) {
                return NotificationParameter.DEFAULT;
            }
        }
        return NotificationParameter.NOTHING;
    }

    /**
     * Removes the Bubble Holders with the given ID from the list.
     *
     * @param bubbleId The ID of the Bubble to be deleted from the list.
     * @return Whether this Vector contained that item and it was removed or not.
     */
    private boolean removeBubbleHolderWithId(int bubbleId){
        // Ids below 1 are treated as never tracked, and the lock is not taken.
        if(bubbleId < 1) return false;
        boolean returnValue = false;
        synchronized (mBubbleHolderVectorLock) {
            for (int i = 0; i < mBubbleHolderVector.size(); i++) {
                BubbleHolder bubbleHolder = mBubbleHolderVector.get(i);
                if (bubbleHolder.getId() == bubbleId) {
                    returnValue = mBubbleHolderVector.removeElement(bubbleHolder);
                    // Removing shifts the later elements left, so stepping back keeps the next
                    // element from being skipped. Every holder with that id is removed, not just
                    // the first.
                    i--;
                }
            }
        }
        return returnValue;
    }

    /**
     * Removes the Message Holders of the given Bubble from the list.
     *
     * @param bubbleId The ID of the Bubble associated with these Messages.
     * @return Whether this Vector contained that item and it was removed or not.
     */
    private boolean removeMessageHolderWithBubbleId(int bubbleId){
        if(bubbleId < 1) return false;
        boolean returnValue = false;
        synchronized (mMessageHolderVectorLock) {
            for (int i = 0; i < mMessageHolderVector.size(); i++) {
                MessageHolder messageHolder = mMessageHolderVector.get(i);
                if (messageHolder.getBubbleId() == bubbleId) {
                    returnValue = mMessageHolderVector.removeElement(messageHolder);
                    // The step back after removal is needed for the same reason as above: all
                    // messages of the bubble are removed.
                    i--;
                }
            }
        }
        return returnValue;
    }

    /**
     * Called when the NotificationTracker should be absolutely clear.
     */
    private void clearBubbleHolderVector(){
        synchronized (mBubbleHolderVectorLock) {
            mBubbleHolderVector.removeAllElements();
        }
    }

    /**
     * Called when the NotificationTracker should be absolutely clear.
     */
    private void clearMessageHolderVector(){
        synchronized (mMessageHolderVectorLock) {
            mMessageHolderVector.removeAllElements();
        }
    }

    private int getBubbleHolderVectorSize(){
        synchronized (mBubbleHolderVectorLock) {
            return mBubbleHolderVector.size();
        }
    }

    private int getMessageHolderVectorSize(){
        synchronized (mMessageHolderVectorLock) {
            return mMessageHolderVector.size();
        }
    }

    private BubbleHolder getLastBubbleHolder(){
        BubbleHolder bubbleHolder ;
        synchronized (mBubbleHolderVectorLock) {
            if(!mBubbleHolderVector.isEmpty()){
                bubbleHolder = mBubbleHolderVector.lastElement();
            } else {
                bubbleHolder = null;
            }
        }
        return bubbleHolder;
    }

    private MessageHolder getLastMessageHolder(){
        MessageHolder messageHolder;
        synchronized (mMessageHolderVectorLock) {
            if(!mMessageHolderVector.isEmpty()){
                messageHolder = mMessageHolderVector.lastElement();
            } else {
                messageHolder = null;
            }
        }
        return messageHolder;
    }

    /**
     * @param isQuiet Whether New Message or New Bubble Notifications should be quiet.
     */
    public static void setQuietNotifications(boolean isQuiet) {
        NotificationTracker.sIsQuiet = isQuiet;
    }

    /**
     * @param isShowing Whether we show Notifications Messages or not.
     */
    public static void setShowNotifications(boolean isShowing) {
        NotificationTracker.sIsShowingNotifications = isShowing;
    }

    /**
     * @param isNotifying whether the user wants to be notified of new private bubbles or not.
     */
    public static void setNotifyPrivateBubbles(boolean isNotifying) {
        NotificationTracker.sIsNotifyingPrivateBubbles = isNotifying;
    }

    /**
     * Restores the Friendship Request value to null, since this request was cancelled by the user.
     */
    public void friendshipRequestCancelledByUser() {
        // The system has already removed the notification, so only the tracked request is reset.
        // The next request will alert again.
        mLastFriendshipRequest = null;
    }

    /**
     * Restores the Friendship Request value to null and cancels the Notification.
     */
    public void cancelNewFriendshipRequest(){
        // Resetting the request means the next one alerts with DEFAULT again.
        mLastFriendshipRequest = null;
        ((NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(Action.CODE_NOTIFICATION_NEW_FRIENDSHIP_REQUEST_VALUE);
    }
}
