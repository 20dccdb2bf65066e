/*
 * Robolectric tests that drive PluginTest's static and instance calls and check what each leaves
 * behind: the static me reference, a broadcast, a scan through a content provider, and chooser
 * intents for sharing. start() builds a fresh activity before every test. nextShare takes one
 * started chooser per call and checks the fields every share must carry, so tests call it once for
 * each share they made.
 */
package ru.telneza.play.TappyBird;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.android.internal.os.BackgroundThread;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PluginTestTest {
	static final String FILE = "/sdcard/a.png", PNG = "image/png";
	/**
	 * Built with Uri.fromFile, so each share must carry a file: URI for FILE.
	 */
	static final Uri URI = Uri.fromFile(new File(FILE));
	ActivityController<PluginTest> game;

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume, which startAndStop shows is
		// enough for PluginTest.me to point at it.
		game = Robolectric.buildActivity(PluginTest.class).setup();
	}

	// The next chooser started, and the intent that it shares.
	Intent chooser;
	Intent nextShare() {
		// If nothing was started this returns null, and the next line then fails the test.
		chooser = shadowOf(game.get()).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(URI, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(PNG, share.getType());
		return share;
	}

	@Test
	public void startAndStop() throws Exception {
		assertSame(game.get(), PluginTest.me);
		assertEquals("test", PluginTest.me.test());
		// Once stopped, me is cleared, and scanMediaFiles on the stopped activity starts
		// PluginTest again.
		game.pause().stop();
		assertNull(PluginTest.me);
		game.get().scanMediaFiles(FILE, PNG);
		assertEquals(PluginTest.class.getName(), shadowOf(game.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void staticCalls() throws Exception {
		// Java evaluates the left operand first, so this checks that each call returns one more
		// than the call before.
		assertEquals(PluginTest.getNumber() + 1, PluginTest.getNumber());
		assertEquals(Environment.getExternalStorageDirectory().getPath(), PluginTest.getExternalStorageDirectory());
		PluginTest.scanMediaFile(FILE);
		// filterEquals compares action and data but not extras, so only the action and the file
		// URI are checked.
		assertTrue(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, URI)
				.filterEquals(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0)));
	}

	@Test
	public void scanMediaFiles() throws Exception {
		Robolectric.setupContentProvider(UnityHostExample.MediaStore.class, "media");
		PluginTest.me.scanMediaFiles(FILE, PNG);
		// Runs work posted to the background thread, so the scan and the closing of the connection
		// have happened before the asserts.
		shadowOf(BackgroundThread.get().getLooper()).idle();
		assertEquals(FILE, UnityHostExample.MediaStore.scanned);
		assertFalse(PluginTest.me.conn.isConnected());
	}

	@Test
	public void shareFile() throws Exception {
		PluginTest.shareFile(FILE, PNG, "topic", "text");
		PluginTest.shareFile(FILE, PNG, null, null);
		// The share made last comes back first, so this one has null topic and text and the next
		// one has both.
		Intent share = nextShare();
		assertFalse(share.hasExtra(Intent.EXTRA_SUBJECT) || share.hasExtra(Intent.EXTRA_TEXT));
		share = nextShare();
		assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("topic", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("text", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareFileOnApp() throws Exception {
		UnityHostExample.installApp("com.twitter", "com.twitter.Share", PNG);
		UnityHostExample.installApp("org.gallery", "org.gallery.TwitterShare", PNG);
		UnityHostExample.installApp("com.whatsapp", "com.whatsapp.Share", PNG);
		// For "twitter" the share targets com.twitter, and the chooser offers exactly one other
		// app, org.gallery, so com.whatsapp is left out.
		PluginTest.me.shareFileOnApp("twitter", FILE, PNG, null, null);
		Intent share = nextShare();
		assertEquals("com.twitter", share.getPackage());
		Object[] more = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(1, more.length);
		assertEquals("org.gallery", ((Intent) more[0]).getPackage());

		// Neither call starts anything: no installed app matches "viber", and no installed filter
		// takes video/mp4.
		PluginTest.me.shareFileOnApp("viber", FILE, PNG, null, null);
		PluginTest.me.shareFileOnApp("twitter", FILE, "video/mp4", null, null);
		assertNull(shadowOf(game.get()).getNextStartedActivity());
	}
}
