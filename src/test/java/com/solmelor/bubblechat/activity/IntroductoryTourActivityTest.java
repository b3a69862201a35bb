/*
 * Checks the introductory tour's two exits and its last page. The first test builds the activity
 * directly with Robolectric and inspects the activities and services it starts, as well as the
 * tour flag in the launcher's preferences. The second test runs the whole app through AppHost
 * against a ChatServer on the main port and jumps to the final page. In both tests, the
 * display-tour flag decides whether the tour shows again.
 */
package com.solmelor.bubblechat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.solmelor.bubblechat.AppHost;
import com.solmelor.bubblechat.BubbleChatService;
import com.solmelor.bubblechat.R;
import com.solmelor.bubblechat.content.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class IntroductoryTourActivityTest {

	/**
	 * Preferences under the launcher's file name, the same store the tour reads and writes its
	 * flag in.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = mApp.getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE);

	@Test
	public void createAccountAndDismissLeaveTheTourForGood() {
		// Consuming this start now means the assertNull below only sees services started by
		// paging.
		shadowOf(mApp).getNextStartedService(); // the application's own start of the service
		ActivityController<IntroductoryTourActivity> controller = Robolectric.buildActivity(IntroductoryTourActivity.class).setup();
		IntroductoryTourActivity tour = controller.get();
		ViewPager pager = (ViewPager) tour.findViewById(R.id.introductory_tour_view_pager);
		// Visits pages 1 through count-2, skipping the first page, which is already shown, and the
		// last page, which starts a session. With 5 pages that is 1, 2 and 3. Idling the main
		// looper lets each page change take effect.
		for (int page = 1; page < pager.getAdapter().getCount() - 1; page++) {
			pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// no login before the last page, and the tour still shows next time
		assertNull(shadowOf(mApp).getNextStartedService());
		assertTrue(mPrefs.getBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, false));

		tour.findViewById(R.id.fragment_whats_next_button_create_account).performClick();
		// Robolectric hands back the latest start first: AccountCreation goes on top of Login
		assertEquals(AccountCreationActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tour.isFinishing());
		// The default here is true, so the check fails if the flag was never written.
		assertFalse(mPrefs.getBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, true));
		// Tears down the first activity before a second one is built in the same test.
		controller.pause().stop().destroy();

		// Sets the flag back to true so the second run starts as a first visit again; dismissing
		// must clear it.
		mPrefs.edit().putBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, true).commit();
		tour = Robolectric.buildActivity(IntroductoryTourActivity.class).setup().get();
		tour.findViewById(R.id.introductory_tour_button_dismiss).performClick();
		assertEquals(LauncherActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tour.isFinishing());
		assertFalse(mPrefs.getBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, true));
	}

	@Test
	public void theLastPageStartsAnAnonymousSession() throws Exception {
		// try-with-resources closes the server even when an assertion fails.
		try (ChatServer server = ChatServer.start(ChatServer.MAIN_PORT)) {
			AppHost host = new AppHost();
			host.launch();
			assertTrue(host.runUntil(() -> host.current() instanceof IntroductoryTourActivity, 10000));
			ViewPager pager = (ViewPager) host.current().findViewById(R.id.introductory_tour_view_pager);
			// Jumps straight to the last page. That alone, with no button pressed, must lead to
			// the bubble list within 30 s, and host.screen() serves as the failure message.
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			assertTrue(host.screen(), host.runUntil(() -> host.current() instanceof BubbleListActivity, 30000));
			assertEquals(Session.Type.ANONYMOUS, BubbleChatService.getService().getCurrentSession().getType());
			assertFalse(mPrefs.getBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, true));
		}
	}
}
