package com.solmelor.bubblechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmelor.bubblechat.activity.LauncherActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host here, Robolectric, the way Android opens it: Robolectric creates
 * BubbleChatApp from the manifest, and this class does the rest of the host's part. It runs each
 * service that the app starts, opens each activity that it starts and lets the clock of the main
 * thread follow the real one, then prints the screen that results. Not a test: the README's start
 * command runs it, and the tests use it as their host.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	/**
	 * Each step sleeps this long in real time, then advances the main looper by the same amount,
	 * so the app's clock keeps up with the real one.
	 */
	private static final long STEP_MILLIS = 50;

	private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
	private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
	/**
	 * Start ids rise across all services, one per start, as Android hands them out.
	 */
	private int mStartId = 0;

	@Test
	public void start() {
		launch();
		settle(2000, 30000);
		System.out.println(screen());
	}

	/** Opens the launcher activity, as a tap on the app's icon does. */
	public Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
		open(intent);
		return current();
	}

	/** Runs the app until nothing happens for quietMillis, or timeoutMillis have passed. */
	public Activity settle(long quietMillis, long timeoutMillis) {
		long quietSince = System.currentTimeMillis();
		long end = quietSince + timeoutMillis;
		// The quiet period restarts whenever a step starts a service, opens an activity or closes
		// one. Main-thread work alone doesn't count. The timeout runs from the first call.
		while (System.currentTimeMillis() - quietSince < quietMillis && System.currentTimeMillis() < end) {
			if (step()) {
				quietSince = System.currentTimeMillis();
			}
		}
		return current();
	}

	/** Runs the app until the condition holds; false if it still doesn't after timeoutMillis. */
	public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		// The condition is checked before any step, so this returns true at once if it already
		// holds.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			step();
		}
		return true;
	}

	public Activity current() {
		// This is null before launch and after the last activity has closed.
		return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).get();
	}

	/** The activity's name, then the texts that it and its dialog show, and the last toast. */
	public String screen() {
		StringBuilder screen = new StringBuilder("== " + current().getClass().getSimpleName() + "\n");
		appendTexts(current().getWindow().getDecorView(), screen);
		// The latest dialog may belong to an earlier activity, so it is printed only while it
		// still shows.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			screen.append("-- dialog\n");
			appendTexts(dialog.getWindow().getDecorView(), screen);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			screen.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
		}
		return screen.toString();
	}

	/** One turn of the host: the main thread's due work, then what the app started. */
	private boolean step() {
		try {
			Thread.sleep(STEP_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
		boolean changed = false;
		Intent intent;
		// Services go first, then activities, then closing a finished top activity, all in one
		// turn.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			startService(intent);
			changed = true;
		}
		// Robolectric hands the started activities back newest first
		List<Intent> intents = new ArrayList<>();
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// Adding each one at the front restores start order, so the last one started ends on
			// top.
			intents.add(0, intent);
		}
		for (Intent started : intents) {
			open(started);
			changed = true;
		}
		Activity top = current();
		if (top != null && top.isFinishing()) {
			// The finished top activity is torn down. The one below gets its result and comes back
			// to the front.
			mActivities.remove(mActivities.size() - 1).pause().stop().destroy();
			if (!mActivities.isEmpty()) {
				try {
					// Robolectric matches the finished activity's intent to the request code that
					// started it.
					shadowOf(current()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
				} catch (RuntimeException notStartedForResult) {
					// Robolectric knows no request code for it: there is no result to hand back.
				}
				mActivities.get(mActivities.size() - 1).restart().resume().visible();
			}
			changed = true;
		}
		return changed;
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		try {
			Class<? extends Service> serviceClass =
					(Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// There is one controller per service class. Later starts reach the same running
			// instance through onStartCommand, as on a device.
			ServiceController<? extends Service> controller = mServices.get(serviceClass);
			if (controller == null) {
				controller = Robolectric.buildService(serviceClass, intent).create();
				mServices.put(serviceClass, controller);
			}
			controller.withIntent(intent).startCommand(0, ++mStartId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) {
		try {
			Class<? extends Activity> activityClass =
					(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity previous = current();
			if (previous != null) {
				ActivityController<? extends Activity> below = mActivities.get(mActivities.size() - 1);
				// The activity below stops. If it has already called finish, as LauncherActivity
				// does after routing, it is destroyed and never comes back.
				below.pause().stop();
				if (previous.isFinishing()) {
					mActivities.remove(below);
					below.destroy();
				}
			}
			// setup runs create, start, postCreate, resume and makes the activity visible.
			mActivities.add(Robolectric.buildActivity(activityClass, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void appendTexts(View view, StringBuilder screen) {
		// A hidden view's whole subtree is left out of the screen text.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			screen.append(((TextView) view).getText()).append("\n");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				appendTexts(group.getChildAt(i), screen);
			}
		}
	}
}
