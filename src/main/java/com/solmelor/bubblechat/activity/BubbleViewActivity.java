/*
 * Shows the messages of one bubble and lets the user post to it, follow it and pull down to load
 * earlier messages. onStart takes the bubble holder out of the launching intent once. onResume
 * then asks the service for the bubble's current state and a message listing. The replies come
 * back through updateViewWithBroadcastContent, which fills or extends the list adapter and passes
 * bubble state to updateBubbleView. mBubbleHolder is the shared state: each matching update reply
 * replaces it, and every incoming broadcast is filtered by comparing its bubble id with it. The
 * send button and pull-to-refresh follow the connection and session state.
 */
package com.solmelor.bubblechat.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmelor.bubblechat.Action;
import com.solmelor.bubblechat.BubbleChatService;
import com.solmelor.bubblechat.Logger;
import com.solmelor.bubblechat.NotificationTracker;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.connection.Connection;
import com.solmelor.bubblechat.content.BubbleHolder;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.MessageHolder;
import com.solmelor.bubblechat.content.Session;
import com.solmelor.bubblechat.request.BubbleViewUpdateRequest;
import com.solmelor.bubblechat.request.ClientRequest;
import com.solmelor.bubblechat.util.Utilities;
import com.solmelor.bubblechat.widget.BubbleViewListView;
import com.solmelor.bubblechat.widget.MessageHolderListAdapter;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class BubbleViewActivity extends GenericActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, OnRefreshListener
{
    //
    // constants
    //

    private static final float SCROLL_DISTANCE = 0.381966f;

    /**
     * Milliseconds passed to Options.minimize in setupPullToRefresh.
     */
    private static final int MINIMIZE_DELAY = 1500;

    //
    // UI members
    //

    private CheckBox mCheckBoxFollow;

    private EditText mEditTextMessage;

    private ImageButton mButtonSend;

    private ImageView mImageViewGlobal;

    private ImageView mImageViewPermanent;

    private TextView mTextViewBubbleName;

    private BubbleViewListView mListView;

    /**
     * Holds the messages of the current bubble. Its initial-content flag is set only by a LISTING
     * broadcast, and DELIVERY and EARLIER_MESSAGES broadcasts are ignored until then.
     */
    private MessageHolderListAdapter mListAdapter;

    private PullToRefreshLayout mPullToRefreshLayout;

    //
    // state members
    //

    private BubbleHolder mBubbleHolder;

    //
    // Activity Lifecycle Callbacks
    //

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bubble_view);

        // The title is hidden and a custom action bar view is shown instead. The bubble name, the
        // global and permanent icons and the follow checkbox are looked up inside that view, not
        // in the activity layout.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.action_bar_bubble_view);

        View customViewContainer = getSupportActionBar().getCustomView();

        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.bubble_view_ptr_layout);

        mListView = (BubbleViewListView) findViewById(R.id.bubble_view_list_view);
        mEditTextMessage = (EditText) findViewById(R.id.bubble_view_edit_text_message);
        mButtonSend = (ImageButton) findViewById(R.id.bubble_view_button_send);
        mImageViewGlobal = (ImageView) customViewContainer.findViewById(R.id.action_bar_bubble_view_image_view_global);
        mImageViewPermanent = (ImageView) customViewContainer
                .findViewById(R.id.action_bar_bubble_view_image_view_permanent);
        mTextViewBubbleName = (TextView) customViewContainer
                .findViewById(R.id.action_bar_bubble_view_text_view_bubble_name);
        mCheckBoxFollow = (CheckBox) customViewContainer.findViewById(R.id.action_bar_bubble_view_check_box_follow);

        mListAdapter = new MessageHolderListAdapter(this, // context
                mListView, // BubbleViewListView
                R.layout.list_item_bubble_view, // textViewResourceId
                R.id.bubble_view_item_text_view, // textViewId
                R.id.bubble_view_item_image_view); // imageViewId

        setupPullToRefresh(mPullToRefreshLayout);

        mListView.setAdapter(mListAdapter);

        // The keyboard's Send action and the send button both end in
        // attemptToSendMessagePublishingRequest.
        mEditTextMessage.setOnEditorActionListener(mSendListener);
        mButtonSend.setOnClickListener(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The intent is read only while no bubble is held, so a restart after onStop keeps the
        // bubble already shown. Reading removes the extra, so the intent can supply the bubble
        // only once. Without a bubble the activity finishes.
        if (mBubbleHolder == null)
        {
            BubbleHolder tempBubbleHolder = getAndRemoveBubbleHolderFromIntent(getIntent());
            if (tempBubbleHolder != null)
                initializeBubbleViewWithBubbleHolder(tempBubbleHolder);
            else
                finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // This runs even after onStart has called finish(): with no bubble holder there is
        // nothing to show or to ask for.
        if (mBubbleHolder == null)
            return;
        // The bubble is now on screen, so its pending new-message notification is removed.
        NotificationTracker.getInstance(this).cancelNewMessageNotification(mBubbleHolder);
        // identifies this activity as the one currently shown
        BubbleChatService.setCurrentActivity(Action.CURRENT_ACTIVITY_BUBBLE_VIEW);

        // A running service with a connection is needed to talk to the server. Otherwise the user
        // is sent to LoginActivity.
        if ((BubbleChatService.getService() != null) && (BubbleChatService.getService().getConnection() != null))
        {
            Connection.Status connectionStatus = BubbleChatService.getService().getConnection().getStatus();
            updateActivityBasedOnConnectionStatus(connectionStatus);
        }
        else
        {
            Intent loginActivityIntent = new Intent(this, LoginActivity.class);
            startActivity(loginActivityIntent);
            finish();
        }

        // The ACTIVITY_IS_RESUMING reply reaches updateBubbleView, which syncs and enables the
        // follow checkbox. The listing reply arrives as Action.Message.LISTING and replaces the
        // adapter's content.
        ClientRequest updateRequest = ClientRequest.newBubbleViewUpdate(mBubbleHolder,
                BubbleViewUpdateRequest.UpdateType.ACTIVITY_IS_RESUMING);
        sendClientRequest(updateRequest);

        ClientRequest listingRequest = ClientRequest.newMessageListing();
        sendClientRequest(listingRequest);

        showSoftInputMethod();
    }

    /**
     * Copies the bubble's flags, name and follow state into the action bar. The checkbox listener
     * is attached only after setChecked, so this first setChecked does not send a follow request.
     * The checkbox stays disabled until an update reply for this bubble enables it.
     */
    private void initializeBubbleViewWithBubbleHolder(BubbleHolder bubbleHolder)
    {
        if (bubbleHolder != null)
        {
            mBubbleHolder = bubbleHolder;

            if (mBubbleHolder.isGlobal())
                mImageViewGlobal.setVisibility(View.VISIBLE);
            else
                mImageViewGlobal.setVisibility(View.INVISIBLE);

            if (mBubbleHolder.isPermanent())
                mImageViewPermanent.setVisibility(View.VISIBLE);
            else
                mImageViewPermanent.setVisibility(View.INVISIBLE);

            // Pull-to-refresh starts off. The status handlers or an update reply turn it on only
            // when the bubble reports earlier messages.
            mPullToRefreshLayout.setEnabled(false);
            mTextViewBubbleName.setText(mBubbleHolder.getDisplayName());
            mCheckBoxFollow.setChecked(mBubbleHolder.isFollowed());
            mCheckBoxFollow.setEnabled(false);
            mCheckBoxFollow.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Returns the bubble holder carried by the intent, or null when the intent or the extra is
     * absent. The extra is removed once read.
     */
    private BubbleHolder getAndRemoveBubbleHolderFromIntent(Intent intent)
    {
        BubbleHolder bubbleHolder = null;

        if (intent == null)
        {
            bubbleHolder = null;
        }
        else if (!intent.hasExtra(ContentManager.KEY_BUBBLE_HOLDER))
        {
            bubbleHolder = null;
        }
        else
        {
            bubbleHolder = intent.getParcelableExtra(ContentManager.KEY_BUBBLE_HOLDER);
            intent.removeExtra(ContentManager.KEY_BUBBLE_HOLDER);

            if (bubbleHolder == null)
                bubbleHolder = null;
        }

        return bubbleHolder;
    }

    //
    // EditText
    //

    private TextView.OnEditorActionListener mSendListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
        {
            boolean eventIsHandled = false;

            // Only the Send action from the message field is consumed. Every other action returns
            // false, so the default editor handling still runs.
            if ((textView.getId() == R.id.bubble_view_edit_text_message)
                    && (actionId == EditorInfo.IME_ACTION_SEND))
            {
                attemptToSendMessagePublishingRequest();
                eventIsHandled = true;
            }

            return eventIsHandled;
        }
    };

    private void attemptToSendMessagePublishingRequest()
    {
        // The text is checked with Utilities.isLongEnoughAfterTrimming and a minimum of 1. Text
        // that fails shows a toast and sends nothing.
        if (Utilities.isLongEnoughAfterTrimming(mEditTextMessage.getText().toString(), 1))
        {
            // Newlines become spaces, so "hi\nthere" is published as "hi there".
            String messageWithoutNewlineCharacters = mEditTextMessage.getText().toString().replace("\n", " ");

            ClientRequest request = ClientRequest.newMessagePublishing(mBubbleHolder.getId(),
                    mBubbleHolder.getDisplayName(), messageWithoutNewlineCharacters);
            // Auto-follow runs before the publish request. It can queue a follow update ahead of
            // the message.
            sendAutomaticRequestToFollowBubble();
            sendClientRequest(request);
        }
        else
        {
            showShortToastWithText(R.string.toast_messageWasEmpty);
        }
        // The field is cleared in both branches, even when nothing was sent.
        mEditTextMessage.setText("");
    }

    /**
     * Builds a copy of the current holder that differs only in the followed flag. mBubbleHolder
     * itself stays unchanged until the FOLLOW_HAS_CHANGED reply replaces it in updateBubbleView.
     */
    private void sendFollowedStatusUpdateRequest(boolean isFollowed)
    {
        BubbleHolder bubbleHolder = new BubbleHolder(mBubbleHolder.getId(), mBubbleHolder.getDisplayName(),
                mBubbleHolder.isActive(), mBubbleHolder.isPrivate(), mBubbleHolder.isGlobal(),
                mBubbleHolder.isPermanent(), isFollowed, mBubbleHolder.hasEarlierMessages());

        ClientRequest request = ClientRequest.newBubbleViewUpdate(bubbleHolder,
                BubbleViewUpdateRequest.UpdateType.FOLLOW_HAS_CHANGED);
        sendClientRequest(request);
    }

    //
    // onClick
    //

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.bubble_view_button_send:
            // Jumps to the last message before sending, so the user sees where the new message
            // will appear.
            mListView.setSelection(mListAdapter.getCount() - 1);
            attemptToSendMessagePublishingRequest();
            break;

        default:
            // The clicked view is not interesting, therefore, there is no
            // associated action taken.
            break;
        }
    }

    //
    // Resources
    //

    @Override
    protected void mapInteractiveViewsFromViewGroup(ViewGroup container)
    {
        super.mapInteractiveViewsFromViewGroup(container);
        // Adds the send button to the superclass's interactive views, keyed by its id.
        getInteractiveViews().append(R.id.bubble_view_button_send, findViewById(R.id.bubble_view_button_send));
    }

    //
    // onPause method and subordinate methods
    //

    @Override
    protected void onPause()
    {
        super.onPause();

        // Clears the current-activity marker that onResume sets.
        BubbleChatService.setCurrentActivity(0);
    }

    //
    // Status Handlers
    //

    @Override
    protected void updateActivityBasedOnConnectionStatus(Connection.Status connectionStatus)
    {
        super.updateActivityBasedOnConnectionStatus(connectionStatus);

        // The send button is fully opaque (alpha 255) and clickable only while connection and
        // session are OK, and dimmed to alpha 100 otherwise. Pull-to-refresh is enabled only if
        // the bubble has earlier messages. When it is disabled, a running refresh is completed
        // first so the indicator does not stay visible.
        if (isConnectionAndSessionOK())
        {
            mButtonSend.setClickable(true);
            mButtonSend.setFocusable(true);
            mButtonSend.setEnabled(true);
            mButtonSend.getBackground().setAlpha(255);
            mPullToRefreshLayout.setEnabled(mBubbleHolder.hasEarlierMessages());
        }
        else
        {
            mButtonSend.setClickable(false);
            mButtonSend.setFocusable(false);
            mButtonSend.setEnabled(false);

            mButtonSend.getBackground().setAlpha(100);
            if (mPullToRefreshLayout.isRefreshing())
                mPullToRefreshLayout.setRefreshComplete();
            mPullToRefreshLayout.setEnabled(false);
        }
    }

    @Override
    protected void handleSessionStatus(Session.Status sessionStatus)
    {
        super.handleSessionStatus(sessionStatus);

        // Applies the same send-button and pull-to-refresh rules as
        // updateActivityBasedOnConnectionStatus, then passes the session status on to the adapter.
        if (isConnectionAndSessionOK())
        {
            mButtonSend.setClickable(true);
            mButtonSend.setFocusable(true);
            mButtonSend.setEnabled(true);
            mButtonSend.getBackground().setAlpha(255);
            mPullToRefreshLayout.setEnabled(mBubbleHolder.hasEarlierMessages());
        }
        else
        {
            mButtonSend.setClickable(false);
            mButtonSend.setFocusable(false);
            mButtonSend.setEnabled(false);

            mButtonSend.getBackground().setAlpha(100);
            if (mPullToRefreshLayout.isRefreshing())
                mPullToRefreshLayout.setRefreshComplete();
            mPullToRefreshLayout.setEnabled(false);
        }

        mListAdapter.onSessionStatusChanged(sessionStatus);
    }

    //
    // BroadcastReceivers
    //

    @Override
    @SuppressLint("NewApi")
    protected void updateViewWithBroadcastContent(Bundle contentBundle, int action)
    {
        // A null bundle is only logged. The superclass handler is skipped in that case too.
        if (contentBundle == null)
        {
            Logger.w(false, subActivityName, "updateViewWithBroadcastContent: Bundle was null.");
        }
        else
        {
            super.updateViewWithBroadcastContent(contentBundle, action);

            switch (action)
            {
            case Action.Message.DELIVERY: // message delivery

                // Deliveries that arrive before the first listing has filled the adapter are
                // ignored.
                if (mListAdapter.hasInitalContent())
                {
                    MessageHolder messageHolder = contentBundle
                            .getParcelable(ContentManager.KEY_MESSAGE_HOLDER);

                    if (messageHolder == null)
                        Logger.w(false, subActivityName,
                                "Action.Message.DELIVERY.bundle: The MessageHolder was null.");
                    else if (messageHolder.getBubbleId() == mBubbleHolder.getId())
                    {
                        mListAdapter.add(messageHolder);
                        // Scrolls only if the user was already at the last item before the add.
                        // For example, with 10 messages and last visible position 9, the add makes
                        // the count 11; since 9 equals 11 minus 2, the list scrolls to position
                        // 10.
                        if (mListView.getLastVisiblePosition() == (mListAdapter.getCount() - 2))
                        {
                            mListView.smoothScrollToPosition(mListAdapter.getCount() - 1);
                        }
                    }
                }
                break;

            case Action.Message.LISTING: // message listing
                BubbleHolder bubbleHolder = contentBundle.getParcelable(ContentManager.KEY_BUBBLE_HOLDER);
                ArrayList<MessageHolder> messageHolders = contentBundle
                        .<MessageHolder> getParcelableArrayList(ContentManager.KEY_MESSAGE_HOLDER_LIST);

                if ((bubbleHolder == null) || (messageHolders == null))
                {
                    if (bubbleHolder == null)
                        Logger.w(false, subActivityName, "Action.Message.LISTING.bundle: BubbleHolder was null.");
                    if (messageHolders == null)
                        Logger.w(false, subActivityName,
                                "Action.Message.LISTING.bundle: List of MessageHolder was null.");
                }
                else if (bubbleHolder.getId() == mBubbleHolder.getId())
                {
                    Logger.i(false, subActivityName, "Message Listing: " + messageHolders.size() + " messages.");

                    // Change notifications are paused during clear, addAll and sort, so the list
                    // redraws once at notifyDataSetChanged.
                    mListAdapter.setNotifyOnChange(false);

                    mListAdapter.clear();
                    mListAdapter.addAll(messageHolders);
                    mListAdapter.sort(MessageHolder.Comparators.VALID_ID_ELSE_TIME);

                    mListAdapter.setHasInitalContent(true);
                    mListAdapter.notifyDataSetChanged();

                    if (mListAdapter.isEmpty())
                    {

                    }

                    // This is a one-time jump to the newest message when the activity was opened
                    // from the bubble list. The extra is then set to false, so later listings,
                    // such as the one sent on each resume, keep the scroll position.
                    if ((getIntent() != null)
                            && (getIntent().getBooleanExtra(BubbleListActivity.KEY_FROM_ACTIVITY_BUBBLE_LIST, false)))
                    {
                        getIntent().putExtra(BubbleListActivity.KEY_FROM_ACTIVITY_BUBBLE_LIST, false);
                        mListView.setSelection(mListAdapter.getCount() - 1);
                    }

                    if (mPullToRefreshLayout.isRefreshing())
                    {
                        mPullToRefreshLayout.setRefreshComplete();
                    }
                }
                break;

            case Action.Message.EARLIER_MESSAGES: // earlier messages
                if (mListAdapter.hasInitalContent())
                {
                    BubbleHolder receivedBubbleHolder = contentBundle.getParcelable(ContentManager.KEY_BUBBLE_HOLDER);
                    ArrayList<MessageHolder> receivedMessageHolders = contentBundle
                            .<MessageHolder> getParcelableArrayList(ContentManager.KEY_MESSAGE_HOLDER_LIST);

                    if ((receivedBubbleHolder == null) || (receivedMessageHolders == null))
                    {
                        boolean bubbleHolderIsNull = (receivedBubbleHolder == null);
                        boolean messageHoldersIsNull = (receivedMessageHolders == null);

                        if (bubbleHolderIsNull)
                            Logger.w(false, subActivityName,
                                    "Action.Message.EARLIER_MESSAGES.bundle: BubbleHolder was null.");
                        if (messageHoldersIsNull)
                            Logger.w(false, subActivityName,
                                    "Action.Message.EARLIER_MESSAGES.bundle: List of MessageHolder was null.");
                    }
                    else if (receivedBubbleHolder.getId() == mBubbleHolder.getId())
                    {
                        // The list view state is saved before the earlier messages are merged and
                        // sorted in, then restored afterwards. This keeps the messages the user
                        // was reading in view.
                        mListAdapter.rememberListViewState();
                        mListAdapter.setNotifyOnChange(false);
                        mListAdapter.addAll(receivedMessageHolders);
                        mListAdapter.sort(MessageHolder.Comparators.VALID_ID_ELSE_TIME);
                        mListAdapter.notifyDataSetChanged();
                        mListAdapter.restoreListViewStateAndScrollUpIfAtTop();

                        // The same bundle is expected to carry the bubble holder and an update
                        // type. updateBubbleView then ends the refresh and updates
                        // hasEarlierMessages; without an update type it only logs.
                        updateBubbleView(contentBundle);
                    }
                }
                break;

            case Action.CODE_BUBBLE_VIEW_UPDATE_VALUE: // bubble view update
                updateBubbleView(contentBundle);
                break;

            case Action.CODE_BUBBLE_POP_NOTIFICATION_VALUE: // bubble popped

                // Defaults to 0 when the bundle has no bubble id.
                int bubbleIdToPopped = contentBundle.getInt(ContentManager.KEY_BUBBLE_ID, 0);
                if (bubbleIdToPopped == mBubbleHolder.getId())
                {
                    mListAdapter.clear();
                    showShortToastWithText(R.string.toast_bubblePopped);
                    finish();
                }
                break;

            // A pop warning arrives as a single message and is appended. Unlike DELIVERY, it does
            // not wait for the initial listing and does not auto-scroll.
            case Action.CODE_BUBBLE_POP_WARNING_VALUE: // single message for a bubble
                MessageHolder messageHolder = contentBundle.getParcelable(ContentManager.KEY_MESSAGE_HOLDER);
                if (messageHolder != null)
                {
                    if (messageHolder.getBubbleId() == mBubbleHolder.getId())
                    {
                        mListAdapter.add(messageHolder);
                    }
                }
                break;
            }
        }
    }

    /**
     * Applies an update reply for the current bubble, chosen by its update type. After any
     * matching type, mBubbleHolder is replaced and the name refreshed, so later id checks and
     * hasEarlierMessages reads use the server's state. Replies for other bubbles are ignored, and
     * a missing holder or type is only logged.
     */
    private void updateBubbleView(Bundle contentBundle)
    {
        BubbleHolder bubbleHolder = contentBundle.getParcelable(ContentManager.KEY_BUBBLE_HOLDER);
        BubbleViewUpdateRequest.UpdateType updateType = contentBundle
                .<BubbleViewUpdateRequest.UpdateType> getParcelable(ContentManager.KEY_BUBBLE_VIEW_UPDATE_TYPE);

        if ((bubbleHolder == null) || (updateType == null))
        {
            boolean bubbleHolderIsNull = (bubbleHolder == null);
            boolean updateTypeIsNull = (updateType == null);

            if (updateTypeIsNull)
                Logger.w(false, subActivityName, "updateBubbleView.bundle: UpdateType was null.");
            if (bubbleHolderIsNull)
            {
                Logger.w(false, subActivityName, "updateBubbleView.bundle: BubbleHolder was null.");
                if (!updateTypeIsNull)
                    Logger.w(false, subActivityName, "updateBubbleView.bundle: UpdateType was " + updateType);
            }
        }
        else if (bubbleHolder.getId() == mBubbleHolder.getId())
        {
            switch (updateType)
            {
            case ACTIVITY_IS_RESUMING:

                // The reply only shows the server's state, so it sends no follow request.
                mCheckBoxFollow.setOnCheckedChangeListener(null);
                mCheckBoxFollow.setChecked(bubbleHolder.isFollowed());
                mCheckBoxFollow.setOnCheckedChangeListener(this);
                mCheckBoxFollow.setEnabled(true);
                mPullToRefreshLayout.setEnabled(bubbleHolder.hasEarlierMessages());
                break;

            case FOLLOW_HAS_CHANGED:

                // The listener is detached while the server's value is applied, so it is not sent
                // back as a new follow request. Re-enabling undoes the disable done in
                // onCheckedChanged.
                mCheckBoxFollow.setOnCheckedChangeListener(null);
                mCheckBoxFollow.setChecked(bubbleHolder.isFollowed());
                mCheckBoxFollow.setOnCheckedChangeListener(this);
                mCheckBoxFollow.setEnabled(true);
                break;

            case EARLIER_MESSAGES:

                // Ends the refresh started in onRefreshStarted. Pulling stays possible only while
                // the server reports more earlier messages.
                if (mPullToRefreshLayout.isRefreshing())
                    mPullToRefreshLayout.setRefreshComplete();
                mPullToRefreshLayout.setEnabled(bubbleHolder.hasEarlierMessages());
                break;
            }
            mBubbleHolder = bubbleHolder;
            mTextViewBubbleName.setText(mBubbleHolder.getDisplayName());
        }
    }

    private void sendAutomaticRequestToFollowBubble()
    {
        // The preference defaults to false. setChecked(true) calls onCheckedChanged, and so sends
        // a follow request, only when the checkbox was unchecked.
        SharedPreferences preferences = getSharedPreferences(LauncherActivity.PREFS_NAME,
                Context.MODE_PRIVATE);

        boolean useAutoFollowBubble = preferences.getBoolean(LauncherActivity.PREF_KEY_AUTO_FOLLOW_BUBBLES, false);

        if (useAutoFollowBubble)
        {
            mCheckBoxFollow.setChecked(true);
        }
    }

    //
    // OnFollowChanged
    //

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        switch (buttonView.getId())
        {
        case R.id.action_bar_bubble_view_check_box_follow:

            // The checkbox stays disabled until the FOLLOW_HAS_CHANGED reply re-enables it in
            // updateBubbleView. This blocks a second toggle while a request is outstanding.
            sendFollowedStatusUpdateRequest(isChecked);
            mCheckBoxFollow.setEnabled(false);
            break;
        }
    }

    //
    // PullToRefresh Listener interface
    //

    private void setupPullToRefresh(PullToRefreshLayout pullToRefreshLayout)
    {
        // Only the message list can be pulled, and this activity receives onRefreshStarted.
        Options options = Options.create()
                .scrollDistance(SCROLL_DISTANCE)
                .minimize(MINIMIZE_DELAY)
                .build();

        ActionBarPullToRefresh.from(this)
                .options(options)
                .theseChildrenArePullable(new int[] { R.id.bubble_view_list_view })
                .listener(this)
                .setup(pullToRefreshLayout);
    }

    @Override
    public void onRefreshStarted(View view)
    {
        Logger.v(false, subActivityName,
                "OnRefreshStarted:hasEarlierMessages: " + mBubbleHolder.hasEarlierMessages());
        switch (view.getId())
        {
        case R.id.bubble_view_list_view:

            // With no earlier messages, the indicator is ended at once and pulling is disabled.
            // Otherwise an EARLIER_MESSAGES request is sent, and its reply ends the refresh in
            // updateBubbleView.
            if (!mBubbleHolder.hasEarlierMessages())
            {
                mPullToRefreshLayout.setRefreshComplete();
                mPullToRefreshLayout.setEnabled(false);
            }
            else
            {
                ClientRequest request = ClientRequest.newBubbleViewUpdate(mBubbleHolder,
                        BubbleViewUpdateRequest.UpdateType.EARLIER_MESSAGES);
                sendClientRequest(request);
            }
            break;

        }
    }
}
