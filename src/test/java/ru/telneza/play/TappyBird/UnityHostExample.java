/*
 * Runs PluginTest the way a host would and prints the results instead of asserting them. System
 * properties set the inputs: mime, topic, text, a comma list of apps to install and the app to
 * share on. run installs those apps, registers MediaStore under the "media" authority and builds
 * the activity. It then reads the path and number, scans by broadcast, then scans through
 * MediaStore and idles the background looper. Last it shares through a chooser and on the named
 * app, printing the choosers after each share. MediaStore keeps the last scanned path in a static
 * field that PluginTestTest reads.
 */
package ru.telneza.play.TappyBird;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.android.internal.os.BackgroundThread;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

// The host's part: Android starts PluginTest, then the game's scripts make their calls.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	// Stands in for the phone's media store.
	public static class MediaStore extends ContentProvider {
		static String scanned;

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			System.out.println("media store scans " + path);
			scanned = path;
			Bundle result = new Bundle();
			result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media" + path));
			return result;
		}

		public boolean onCreate() { return true; }
		/**
		 * The other operations do nothing and return null or 0.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	// Installs an app whose activity takes ACTION_SEND of the mime type.
	static void installApp(String packageName, String activityName, String mime) throws Exception {
		ComponentName activity = new ComponentName(packageName, activityName);
		ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Adding the activity only if absent lets an app be installed twice without making a
		// duplicate.
		apps.addActivityIfNotPresent(activity);
		apps.addIntentFilterForActivity(activity, new IntentFilter(Intent.ACTION_SEND, mime));
	}

	// Prints each chooser that the activity started since the last call.
	static void printChoosers(Activity activity) {
		// Each call takes one started intent, and the loop stops at the first null.
		for (Intent chooser; (chooser = shadowOf(activity).getNextStartedActivity()) != null; ) {
			Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
			System.out.println("chooser " + chooser.getStringExtra(Intent.EXTRA_TITLE) + ": " + share + " "
					+ share.getExtras() + ", also offered: "
					+ Arrays.toString(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)));
		}
	}

	@Test
	public void run() throws Exception {
		String mime = System.getProperty("mime", "image/png");
		String topic = System.getProperty("topic"), text = System.getProperty("text");
		// For example, -Dapps=com.twitter,com.whatsapp installs com.twitter.ShareActivity and
		// com.whatsapp.ShareActivity. The default "" splits to a single empty entry, and empty
		// entries are skipped.
		for (String app : System.getProperty("apps", "").split(","))
			if (!app.isEmpty())
				installApp(app, app + ".ShareActivity", mime);
		Robolectric.setupContentProvider(MediaStore.class, "media");
		PluginTest game = Robolectric.buildActivity(PluginTest.class).setup().get();

		// getNumber is called again on the next line, so the printed number is one above the one
		// in the file name.
		String file = PluginTest.getExternalStorageDirectory() + "/shot" + PluginTest.getNumber();
		System.out.println("file: " + file + "\ngetNumber: " + PluginTest.getNumber()
				+ "\ntest: " + PluginTest.me.test());
		PluginTest.scanMediaFile(file);
		for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			System.out.println("broadcast: " + broadcast.getAction() + " " + broadcast.getData());
		PluginTest.me.scanMediaFiles(file, mime);
		// Lets the background work finish before the connection state is read.
		shadowOf(BackgroundThread.get().getLooper()).idle();
		System.out.println("scanner connection closed: " + !game.conn.isConnected());

		PluginTest.shareFile(file, mime, topic, text);
		printChoosers(game);
		// The "app" property may be unset. Any exception is caught and printed so the last
		// printChoosers still runs.
		try {
			PluginTest.me.shareFileOnApp(System.getProperty("app"), file, mime, topic, text);
		} catch (Exception e) {
			System.out.println("shareFileOnApp threw " + e);
		}
		printChoosers(game);
	}
}
