package com.solmelor.bubblechat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;

import com.solmelor.bubblechat.activity.BubbleListActivity;
import com.solmelor.bubblechat.activity.LauncherActivity;
import com.solmelor.bubblechat.content.ContentManager;
import com.solmelor.bubblechat.request.ClientRequest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ChatServer;

/**
 * Avatars as the lists ask for them: stored ones are downloaded from the server stand-in once,
 * then come from memory or from their file in the cache directory; built-in ones (ids <= 0) come
 * from the resources.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarManagerTest {

	private final Context mApp = RuntimeEnvironment.getApplication();
	private ChatServer mServer;

	@Before
	public void setUp() throws Exception {
		// The app connects to this port. tearDown closes the server so the next test can bind it
		// again.
		mServer = ChatServer.start(ChatServer.MAIN_PORT);
		// With the tour off, the launcher goes straight to login.
		mApp.getSharedPreferences(LauncherActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
			.putBoolean(LauncherActivity.PREF_KEY_DISPLAY_INTRODUCTORY_TOUR, false).commit();
	}

	@After
	public void tearDown() {
		mServer.close();
	}

	@Test
	public void downloadsOnDemandThenCachesAndHasBuiltInOnes() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		host.settle(500, 10000);
		host.current().findViewById(R.id.login_button_anonymous_login).performClick();
		assertTrue(host.runUntil(() -> host.current() instanceof BubbleListActivity, 20000));
		// The user's new avatar is the server's first stored one
		ContentManager.getInstance(mApp).offerClientRequest(ClientRequest.newAvatarUpload(png()));
		// The upload is done once the session records the new avatar id.
		assertTrue(host.runUntil(() -> BubbleChatService.getService().getCurrentSession().getCachedAvatarId() == 1, 20000));

		AvatarManager avatars = AvatarManager.getInstance(mApp);
		ImageView downloaded = new ImageView(host.current());
		// False means the image isn't set now; it arrives after a download.
		assertFalse(avatars.requestAvatarImage(1, downloaded));
		assertTrue(host.runUntil(() -> downloaded.getDrawable() != null, 20000));
		File file = new File(mApp.getCacheDir(), "avatar_1.png");
		assertTrue(file.exists());
		ImageView cached = new ImageView(host.current());
		// True means the image came straight from memory.
		assertTrue(avatars.requestAvatarImage(1, cached));
		assertNotNull(cached.getDrawable());

		// Avatar 99 isn't on the server: its file is enough
		Files.copy(file.toPath(), new File(mApp.getCacheDir(), "avatar_99.png").toPath());
		ImageView fromFile = new ImageView(host.current());
		assertFalse(avatars.requestAvatarImage(99, fromFile));
		assertTrue(host.runUntil(() -> fromFile.getDrawable() != null, 5000));

		ImageView builtIn = new ImageView(host.current());
		// Built-in ids also load later rather than at once.
		assertFalse(avatars.requestAvatarImage(-2, builtIn));
		assertTrue(host.runUntil(() -> builtIn.getDrawable() != null, 5000));

		// A download that no view waits for any more is not pending once in, so it loads again
		// after 50 other avatars have pushed it out of memory
		ContentManager.getInstance(mApp).offerClientRequest(ClientRequest.newAvatarUpload(png()));
		assertTrue(host.runUntil(() -> BubbleChatService.getService().getCurrentSession().getCachedAvatarId() == 2, 20000));
		ImageView recycled = new ImageView(host.current());
		avatars.requestAvatarImage(2, recycled);
		// Reusing the view for avatar -3 leaves no view waiting for avatar 2.
		avatars.requestAvatarImage(-3, recycled);
		assertTrue(host.runUntil(() -> new File(mApp.getCacheDir(), "avatar_2.png").exists(), 20000));
		// This lets avatar 2's download finish loading before the others start.
		host.settle(500, 5000);
		// Ids 100 to 149 are copies of avatar 1's file. Each is waited for, so memory takes them
		// in order.
		for (int id = 100; id < 150; id++) {
			Files.copy(file.toPath(), new File(mApp.getCacheDir(), "avatar_" + id + ".png").toPath());
			ImageView other = new ImageView(host.current());
			avatars.requestAvatarImage(id, other);
			assertTrue(host.runUntil(() -> other.getDrawable() != null, 5000));
		}
		ImageView again = new ImageView(host.current());
		// False shows avatar 2 left memory and wasn't still counted as pending, so it loads again.
		assertFalse(avatars.requestAvatarImage(2, again));
		assertTrue(host.runUntil(() -> again.getDrawable() != null, 5000));
	}

	private static byte[] png() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// This is an 8x8 all-black PNG.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", bytes);
		return bytes.toByteArray();
	}
}
