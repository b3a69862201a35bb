/*
 * Checks the bubble view in one long scenario against a server with a 40 s pop and a 25 s warning.
 * A signed-up user creates a bubble and sends 20 more messages one by one, then logs out. An
 * anonymous user then opens the same bubble: it sees the newest 20, pulls down for the first,
 * sends a message that auto-follows, unfollows with the box, and waits for the pop warning and the
 * pop. The helpers share AppHost's current screen: openBubble waits for a single bubble and taps
 * it, send types and taps send, and bodies turns the message list into a bar-separated string.
 * pullDown fakes a drag, and selectMenuItem dispatches an options item.
 */
package com.solmelor.bubblechat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solmelor.bubblechat.AppHost;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.content.BubbleHolder;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.content.MessageHolder;
import com.solmelor.bubblechat.widget.BubbleHolderListAdapter.BubbleHolderItem;
import com.solmelor.bubblechat.widget.MessageHolderListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import server.ChatServer;

/**
 * The bubble view. An identified user first fills a bubble with more messages than the
 * server sends at once; then an anonymous user, who sees only the newest ones, reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class BubbleViewActivityTest {

	/**
	 * Started before the test, after the pop properties are set, and closed after it.
	 */
	private ChatServer mServer;

	@Before
	public void startServer() throws Exception {
		// The warning at 25 s comes before the pop at 40 s, which lets the test see the warning
		// message before the screen closes.
		System.setProperty(ChatServer.PROPERTY_POP_SECONDS, "40");
		System.setProperty(ChatServer.PROPERTY_POP_WARNING_SECONDS, "25");
		mServer = ChatServer.start(ChatServer.MAIN_PORT);
	}

	@After
	public void stopServer() {
		mServer.close();
	}

	@Test
	public void messagesSendFollowEarlierMessagesPopWarningAndPop() {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, false)
				.putBoolean(LauncherActivity.PREF_KEY_AUTO_FOLLOW_BUBBLES, true).commit();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(46.81);
		location.setLongitude(-71.21);
		location.setAccuracy(10f);
		location.setTime(System.currentTimeMillis());
		// A current GPS location, fed before launch, is needed to create the bubble.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		AppHost host = new AppHost();
		host.launch();
		assertTrue(host.runUntil(() -> host.current() instanceof LoginActivity, 10000));

		// The first user: an account, a bubble and 20 more messages, sent one by one
		host.current().findViewById(R.id.login_button_create_account).performClick();
		assertTrue(host.runUntil(() -> host.current() instanceof AccountCreationActivity, 5000));
		type(host, R.id.account_creation_edit_text_account_name, "first@example.com");
		type(host, R.id.account_creation_edit_text_password, "secret1");
		type(host, R.id.account_creation_edit_text_password_confirmation, "secret1");
		type(host, R.id.account_creation_edit_text_display_name, "First");
		host.current().findViewById(R.id.account_creation_button_create_account).performClick();
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleListActivity, 20000));
		selectMenuItem(host.current(), R.id.menu_action_bar_create_bubble);
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleCreationActivity, 5000));
		type(host, R.id.bubble_creation_edit_text_bubble_name, "Chatter");
		type(host, R.id.bubble_creation_edit_text_initial_message, "m1");
		host.current().findViewById(R.id.bubble_creation_button_create_bubble).performClick();
		openBubble(host);
		// Each message is awaited as the last listed body before the next is sent, so the server
		// gets m2 to m21 in order; with m1 the bubble holds 21 messages.
		for (int i = 2; i <= 21; i++) {
			String body = "m" + i;
			send(host, body);
			assertTrue(host.runUntil(() -> bodies(host).endsWith("|" + body + "|"), 10000));
		}
		// Logging out leads back to LoginActivity, where the second user starts.
		selectMenuItem(host.current(), R.id.menu_action_bar_log_out);

		// The second user gets the 20 newest messages, and the first one by pulling the list down
		assertTrue(host.runUntil(() -> host.current() instanceof LoginActivity, 10000));
		host.current().findViewById(R.id.login_button_anonymous_login).performClick();
		// Opened with no bubble, the view just closes
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleListActivity, 20000));
		// The intent carries no bubble; settle gives the view time to close before openBubble
		// looks for the list again.
		host.current().startActivity(new Intent(host.current(), BubbleViewActivity.class));
		host.settle(500, 5000);
		BubbleHolder bubble = openBubble(host);
		assertTrue(host.runUntil(() -> bodies(host).contains("|m21|"), 10000));
		// 21 messages with 20 sent at once leaves only m1 out, so the list starts at m2.
		assertTrue(bodies(host).startsWith("|m2|m3|"));
		CheckBox follow = (CheckBox) ((BubbleViewActivity) host.current()).getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_bubble_view_check_box_follow);
		// The box stays disabled until the follow state is known, and this user starts unfollowed.
		assertTrue(host.runUntil(follow::isEnabled, 5000));
		assertFalse(follow.isChecked());
		ListView list = (ListView) host.current().findViewById(R.id.bubble_view_list_view);
		// Scrolls up half a list height at a time, at most 50 steps, until the list can't go
		// higher, so the drag starts at the top.
		for (int i = 0; i < 50 && list.canScrollVertically(-1); i++) {
			list.scrollListBy(-list.getHeight() / 2);
		}
		// The drag on the pull layout asks for earlier messages; m1 is then first.
		pullDown(host.current().findViewById(R.id.bubble_view_ptr_layout));
		assertTrue(host.runUntil(() -> bodies(host).startsWith("|m1|m2|"), 10000));

		// Sending follows the bubble first (auto-follow); the box then unfollows it
		send(host, "hello");
		// Checked during the click itself, before any server answer, because auto-follow is on.
		assertTrue(follow.isChecked());
		// The box is enabled again only after the server answers, and the sent message must be
		// echoed into the list by then.
		assertTrue(host.runUntil(() -> follow.isEnabled() && bodies(host).endsWith("|hello|"), 10000));
		assertTrue(ContentManager.getTemporary(app).getDatabase().isBubbleFollowed(bubble.getId()));
		follow.performClick();
		// Unfollowing disables the box until the answer; the database flag is read only after it
		// is enabled again.
		assertFalse(follow.isEnabled());
		assertTrue(host.runUntil(follow::isEnabled, 5000));
		assertFalse(follow.isChecked());
		assertFalse(ContentManager.getTemporary(app).getDatabase().isBubbleFollowed(bubble.getId()));
		// A message put at the top by a sender not yet listed shows as well
		MessageHolderListAdapter adapter = (MessageHolderListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		adapter.insert(new MessageHolder(bubble.getId(), 77, -1, 0, "Chatter", "Newcomer", "late", 0L, 0, true), 0);
		// The row built for the inserted message must start with the sender name it carries,
		// although no earlier row came from that sender.
		assertTrue(((TextView) adapter.getView(0, null, list).findViewById(R.id.bubble_view_item_text_view)).getText().toString().startsWith("Newcomer"));

		// Left idle, the bubble warns that it will pop, then pops and closes
		String warning = app.getString(R.string.bubbleman_bubble_pop_warning);
		// The warning arrives as a message after the last one sent; the pop then closes the view
		// back to the list, with a toast.
		assertTrue(host.runUntil(() -> bodies(host).endsWith("|hello|" + warning + "|"), 30000));
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleListActivity, 30000));
		assertEquals(app.getString(R.string.toast_bubblePopped), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Expects exactly a section header and one bubble, returns that bubble so callers can use its
	 * id, and leaves the view open.
	 */
	private static BubbleHolder openBubble(AppHost host) {
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleListActivity
				&& ((ListView) host.current().findViewById(android.R.id.list)).getCount() == 2, 20000));
		ListView bubbles = (ListView) host.current().findViewById(android.R.id.list);
		BubbleHolder bubble = ((BubbleHolderItem) bubbles.getItemAtPosition(1)).getBubbleHolder();
		bubbles.performItemClick(bubbles.getAdapter().getView(1, null, bubbles), 1, 1);
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleViewActivity, 5000));
		return bubble;
	}

	private static void send(AppHost host, String text) {
		type(host, R.id.bubble_view_edit_text_message, text);
		host.current().findViewById(R.id.bubble_view_button_send).performClick();
	}

	/** A downward drag on the list, from its top. */
	private static void pullDown(View layout) {
		// All three events share the same down time; the drag starts 5 px from the top in the
		// middle and moves down 60 % of the layout height, e.g. to y 485 on an 800 px layout.
		long now = SystemClock.uptimeMillis();
		float x = layout.getWidth() / 2f;
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5f, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, 5f + layout.getHeight() * 0.6f, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, 5f + layout.getHeight() * 0.6f, 0));
	}

	/** The bodies of the listed messages, each after a bar. */
	private static String bodies(AppHost host) {
		// Starts with a bar so any body can be matched as "|body|". Header views are skipped, and
		// on any other screen the result is just "|".
		StringBuilder bodies = new StringBuilder("|");
		if (host.current() instanceof BubbleViewActivity) {
			ListView list = (ListView) host.current().findViewById(R.id.bubble_view_list_view);
			for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
				bodies.append(((MessageHolder) list.getItemAtPosition(i)).getMessageBody()).append('|');
			}
		}
		return bodies.toString();
	}

	private static void type(AppHost host, int id, String text) {
		((EditText) host.current().findViewById(id)).setText(text);
	}

	/**
	 * The menu is rebuilt each time from the activity, then the item is dispatched as if tapped.
	 */
	private static void selectMenuItem(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(id));
	}
}
