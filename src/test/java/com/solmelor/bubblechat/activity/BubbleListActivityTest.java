/*
 * Checks the bubble list. One test logs in anonymously, creates a bubble, waits for it under the
 * public section, opens it, then leaves it idle until the server pops it and the list shows its
 * empty view. The other feeds a listing broadcast straight to a bare activity and checks order,
 * sections and which rows are clickable. NAME_ASCENDING puts the section test first, since "b"
 * sorts before "n". The rows helpers render an adapter as header texts and bubble names, each
 * followed by a bar.
 */
package com.solmelor.bubblechat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solmelor.bubblechat.Action;
import com.solmelor.bubblechat.AppHost;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.content.BubbleHolder;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.widget.BubbleHolderListAdapter.BubbleHolderItem;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import server.ChatServer;

/** The bubble list. The section rule runs first, before the app's services are started. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BubbleListActivityTest {

	/**
	 * A new server for each test, started after the pop properties are set and closed after the
	 * test.
	 */
	private ChatServer mServer;

	@Before
	public void startServer() throws Exception {
		// The pop delay and its warning are shortened through system properties set before the
		// server starts, so the bubble pops within the 40 s wait below.
		System.setProperty(ChatServer.PROPERTY_POP_SECONDS, "20");
		System.setProperty(ChatServer.PROPERTY_POP_WARNING_SECONDS, "10");
		mServer = ChatServer.start(ChatServer.MAIN_PORT);
	}

	@After
	public void stopServer() {
		mServer.close();
	}

	@Test
	public void newBubbleAndItsPopArriveAndATapOpensIt() {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, false).commit();
		// A current GPS location with 10 m accuracy is fed before launch, so the app has a
		// position when the bubble is created.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(46.81);
		location.setLongitude(-71.21);
		location.setAccuracy(10f);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

		AppHost host = new AppHost();
		host.launch();
		assertTrue(host.runUntil(() -> host.current() instanceof LoginActivity, 10000));
		host.current().findViewById(R.id.login_button_anonymous_login).performClick();
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleListActivity, 20000));
		host.settle(500, 5000);

		BubbleListActivity list = (BubbleListActivity) host.current();
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		list.onOptionsItemSelected(menu.findItem(R.id.menu_action_bar_create_bubble));
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleCreationActivity, 5000));
		((EditText) host.current().findViewById(R.id.bubble_creation_edit_text_bubble_name)).setText("Harbour");
		((EditText) host.current().findViewById(R.id.bubble_creation_edit_text_initial_message)).setText("Boats!");
		host.current().findViewById(R.id.bubble_creation_button_create_bubble).performClick();

		// The server's creation notification adds the bubble under the public section
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleListActivity && rows(host).equals("Public bubbles|Harbour|"), 15000));

		ListView listView = (ListView) host.current().findViewById(android.R.id.list);
		// Position 0 is the section header, which the adapter reports as disabled, so only bubble
		// rows take clicks.
		assertFalse(listView.getAdapter().isEnabled(0));
		// Clicks the bubble row at position 1 with a row view built by the adapter.
		listView.performItemClick(listView.getAdapter().getView(1, null, listView), 1, 1);
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleViewActivity, 5000));
		// The opened bubble's name is shown in the action bar's custom view.
		assertEquals("Harbour", ((TextView) ((BubbleViewActivity) host.current()).getSupportActionBar().getCustomView()
				.findViewById(R.id.action_bar_bubble_view_text_view_bubble_name)).getText().toString());
		// Back returns to the list, and the bubble then gets no more messages.
		host.current().onBackPressed();

		// Left idle, the bubble pops and the list empties
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleListActivity && rows(host).isEmpty(), 40000));
		// Once the adapter is empty, the list's empty view must be visible.
		assertTrue(host.current().findViewById(android.R.id.empty).isShown());
	}

	@Test
	public void bubblesAreGroupedInAPublicThenAPrivateSection() {
		// Built and set up without AppHost or a login, so only the local broadcast below fills the
		// list.
		BubbleListActivity list = Robolectric.buildActivity(BubbleListActivity.class).setup().get();
		ArrayList<BubbleHolder> bubbles = new ArrayList<BubbleHolder>();
		// Only the second entry has its second flag set, and it is the one expected under Private
		// bubbles.
		bubbles.add(new BubbleHolder(4, "Zoo", true, false, false, false, false, false));
		bubbles.add(new BubbleHolder(7, "Tea for two", true, true, false, false, false, false));
		bubbles.add(new BubbleHolder(2, "Alley", true, false, false, false, false, false));
		Bundle bundle = new Bundle();
		bundle.putInt(ContentManager.KEY_BROADCAST_CODE, Action.CODE_BUBBLE_LISTING_VALUE);
		bundle.putParcelableArrayList(ContentManager.KEY_BUBBLE_HOLDER_LIST, bubbles);
		// sendBroadcastSync delivers on this thread before returning, so the list is already
		// updated when it is read. The action string must match the filter the activity registers.
		LocalBroadcastManager.getInstance(list).sendBroadcastSync(
				new Intent("com.solmelor.bubblechat.generic.intentFilter.action").putExtra(ContentManager.KEY_BUNDLE, bundle));

		ListView listView = (ListView) list.findViewById(android.R.id.list);
		// The list shows Alley before Zoo though Alley was sent after it, with the public section
		// ahead of the private one.
		assertEquals("Public bubbles|Alley|Zoo|Private bubbles|Tea for two|", rows(listView.getAdapter()));
		// Position 3 is the private section header and is disabled; position 4 is its bubble and
		// is enabled.
		assertFalse(listView.getAdapter().isEnabled(3));
		assertTrue(listView.getAdapter().isEnabled(4));
	}

	private static String rows(AppHost host) {
		// Reads the list of whatever screen is current, so callers first check that it is
		// BubbleListActivity.
		return rows(((ListView) host.current().findViewById(android.R.id.list)).getAdapter());
	}

	/**
	 * Header items carry no BubbleHolder, so their text is read from the R.id.text of a freshly
	 * built row view; bubble items give their display name. An empty adapter yields "".
	 */
	private static String rows(ListAdapter adapter) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			BubbleHolderItem item = (BubbleHolderItem) adapter.getItem(i);
			rows.append(item.getBubbleHolder() == null
					? ((TextView) adapter.getView(i, null, null).findViewById(R.id.text)).getText()
					: item.getBubbleHolder().getDisplayName()).append('|');
		}
		return rows.toString();
	}
}
