/*
 * Checks public bubble creation end to end against a server started before and closed after the
 * test. After an anonymous login through AppHost, it exercises the radius controls, the refusal
 * toasts in the order the activity checks them (location sources, a known location, name length,
 * message) and the radius handed back by the map screen. It ends with the real creation, the saved
 * radius preference and the new row in the bubble list. assertToastOnCreate taps create and
 * requires both the expected toast and that the creation screen stays open.
 */
package com.solmelor.bubblechat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solmelor.bubblechat.AppHost;
import com.solmelor.bubblechat.LocationService;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.widget.BubbleHolderListAdapter.BubbleHolderItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import server.ChatServer;

/** Public bubble creation. */
@RunWith(RobolectricTestRunner.class)
public class BubbleCreationActivityTest {

	/**
	 * Started fresh for the test on the main port and closed after it, so the port is free for the
	 * next test class.
	 */
	private ChatServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = ChatServer.start(ChatServer.MAIN_PORT);
	}

	@After
	public void stopServer() {
		mServer.close();
	}

	@Test
	public void radiusIsSetThreeWaysAndEachCheckComesBeforeTheCreation() {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, false).commit();
		ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		AppHost host = new AppHost();
		host.launch();
		assertTrue(host.runUntil(() -> host.current() instanceof LoginActivity, 10000));
		host.current().findViewById(R.id.login_button_anonymous_login).performClick();
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleListActivity, 20000));
		// Lets the list screen settle after login before its options menu is built.
		host.settle(500, 5000);
		// The options menu is built into a RoboMenu and its item dispatched directly, in place of
		// a tap on the action bar.
		RoboMenu menu = new RoboMenu(host.current());
		host.current().onCreateOptionsMenu(menu);
		host.current().onOptionsItemSelected(menu.findItem(R.id.menu_action_bar_create_bubble));
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleCreationActivity, 5000));
		BubbleCreationActivity creation = (BubbleCreationActivity) host.current();
		SeekBar bar = (SeekBar) creation.findViewById(R.id.bubble_creation_seek_bar_bubble_radius);
		EditText radius = (EditText) creation.findViewById(R.id.bubble_creation_edit_text_bubble_radius_value);
		EditText name = (EditText) creation.findViewById(R.id.bubble_creation_edit_text_bubble_name);
		EditText message = (EditText) creation.findViewById(R.id.bubble_creation_edit_text_initial_message);

		// The exponential bar: 0.5 km at its start, 1000 km at its end
		bar.setProgress(bar.getMax());
		// At the bar's end the text field shows the largest radius with three decimals.
		assertEquals("1000.000", radius.getText().toString());
		// A typed value is clamped to the bar's range
		radius.setText("0.1");
		// A typed value is applied on the IME done action: 0.1 km is below the 0.5 km minimum, so
		// the bar goes to 0 and the text is rewritten as 0.500.
		radius.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(0, bar.getProgress());
		assertEquals("0.500", radius.getText().toString());

		// The checks, in order
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both GPS and network providers off, the first check refuses creation.
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertToastOnCreate(host, R.string.toast_enableLocationSources);
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A provider on but no location known yet gives the wait toast.
		assertToastOnCreate(host, R.string.toast_pleaseWaitForLocation);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(46.81);
		location.setLongitude(-71.21);
		location.setTime(System.currentTimeMillis());
		// The simulated location goes through the shadow location manager; the next wait holds
		// until LocationService reports a GPS location.
		locationManager.simulateLocation(location);
		assertTrue(host.runUntil(() -> LocationService.getLocation() != null
				&& LocationManager.GPS_PROVIDER.equals(LocationService.getLocation().getProvider()), 5000));
		// Only two visible characters remain between the spaces, newline and tab, and the name is
		// refused as too short, so whitespace does not count toward the length.
		name.setText(" \nab\t");
		message.setText("Hello");
		assertToastOnCreate(host, R.string.toast_bubbleNameIsTooShort);
		name.setText("Riverside");
		// A valid name with an empty message reaches the last check.
		message.setText("");
		assertToastOnCreate(host, R.string.toast_messageIsEmpty);

		// The map screen hands back the radius chosen on its own bar
		creation.findViewById(R.id.bubble_creation_button_open_map).performClick();
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleCreationMapViewActivity, 10000));
		SeekBar mapBar = (SeekBar) host.current().findViewById(R.id.bubble_creation_map_view_seek_bar_bubble_radius);
		// The map bar starts at 0, matching the 0.500 radius already set on the creation screen.
		assertEquals(0, mapBar.getProgress());
		mapBar.setProgress(mapBar.getMax() / 2);
		// Half the bar gives 25.000 km, far from the arithmetic midpoint of 0.5 and 1000 (500.25),
		// since the scale is exponential.
		assertEquals("25.000", ((TextView) host.current().findViewById(R.id.bubble_creation_map_view_text_view_bubble_radius_value)).getText().toString());
		host.current().findViewById(R.id.bubble_creation_map_view_button_confirm).performClick();
		assertTrue(host.runUntil(() -> host.current() == creation, 10000));
		// Confirming copies the map bar's position, so the creation bar is also at half its max
		// and its text reads 25.000.
		assertEquals(bar.getMax() / 2, bar.getProgress());
		assertEquals("25.000", radius.getText().toString());

		message.setText("Hello");
		creation.findViewById(R.id.bubble_creation_button_create_bubble).performClick();
		// Read right after the tap, so the radius is saved when create is pressed, before any
		// server answer; the tolerance is 0.001.
		assertEquals(25.0f, app.getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE)
				.getFloat(BubbleCreationActivity.PREF_KEY_LAST_BUBBLE_RADIUS, 0f), 0.001f);
		// Created on the server, the bubble comes back to the list
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleListActivity
				&& ((ListView) host.current().findViewById(android.R.id.list)).getCount() == 2, 15000));
		// A count of 2 is the section header plus the new bubble, which is why the bubble is read
		// at position 1.
		assertEquals("Riverside", ((BubbleHolderItem) ((ListView) host.current().findViewById(android.R.id.list))
				.getItemAtPosition(1)).getBubbleHolder().getDisplayName());
	}

	/**
	 * Resetting first keeps an earlier toast from passing the check. The toast is read right after
	 * the click, so the refusal must be shown during the click, and the screen must still be the
	 * creation activity.
	 */
	private static void assertToastOnCreate(AppHost host, int textId) {
		ShadowToast.reset();
		host.current().findViewById(R.id.bubble_creation_button_create_bubble).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(textId), ShadowToast.getTextOfLatestToast());
		assertTrue(host.current() instanceof BubbleCreationActivity);
	}
}
