/*
 * An Android activity that Unity code calls into to share a file through the system send chooser
 * and to get files indexed by the media scanner. The share can be narrowed to apps whose package
 * or activity name contains a given string. Static fields me and isMeDestroyed track whether an
 * instance is running: onCreate sets them, onStop clears them, and launchActivity starts a new
 * instance only when none is tracked. Intents are started from UnityPlayer.currentActivity.
 */
package ru.telneza.play.TappyBird;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PluginTest extends UnityPlayerActivity implements MediaScannerConnection.MediaScannerConnectionClient { 
	
	/**
	 * Counter behind getNumber, which increments before returning, so the first call returns 1 and
	 * the second returns 2.
	 */
	private static int number = 0;
	
	static PluginTest me = null;
	
	/**
	 * Starts true so the first launchActivity call starts the activity; it is reset in onStop, so
	 * a stopped instance counts as gone and gets relaunched.
	 */
	static boolean isMeDestroyed = true;

    protected void onCreate(Bundle myBundle) {
        // Call up to the superclass.
        super.onCreate(myBundle);
 
       isMeDestroyed = false;
       me = this;
    }

    protected void onResume() {
        // Call up to the superclass.
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onStop() {
        // Call up to the superclass.
        super.onStop();  

        isMeDestroyed = true;
        me = null;
    }
	
	public static int getNumber() {
		number ++;
		return number;
	}
	
	public static String getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	// Starts this activity from the current Unity activity when it isn't running.
	private static void launchActivity() {
		// When an instance is tracked as running, nothing is started.
		if (isMeDestroyed) {	
			Activity curAct = getCurrent();

		    curAct.startActivity(new Intent(curAct, PluginTest.class));
		} //if 
	}//launchAct
	
	/**
	 * Replaced on each scan; mediaPath and mediaType are read only once the connection reports it
	 * is connected, so scanMediaFiles sets them before startScan.
	 */
	MediaScannerConnection conn;
	String mediaPath, mediaType;
	
	private void startScan(Activity activity) {
		// Drops any earlier connection before replacing it.
		if (conn!=null) 
			conn.disconnect();
		// With no Unity activity, this activity serves as the scanner's context.
		if (activity!=null)
			conn=new MediaScannerConnection(activity, this);
		else
			conn=new MediaScannerConnection(this, this);
		conn.connect();
	}
	
	@Override
	public void onMediaScannerConnected() {
		try
		{
			// If scanFile throws IllegalStateException it is ignored, so that file is not scanned.
			conn.scanFile(mediaPath, mediaType);
		}
		catch(IllegalStateException e)
		{}
	}
	
	@Override
	public void onScanCompleted(String path, Uri uri) {
		// Each connection scans one file and is closed once that scan reports completion.
		conn.disconnect();
	}
	
	public void scanMediaFiles(String path, String mediaType ) throws Exception {
		Activity activity = getCurrent();
    
		mediaPath = path;
		this.mediaType = mediaType;

		launchActivity();
		startScan(activity);
	}
	 
	public static void scanMediaFile( String filename ) throws Exception {
	            Activity activity = getCurrent();
	            // Asks for a scan by broadcast instead of a scanner connection, so no completion
	            // callback reaches this class.
	            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filename)));
	            activity.sendBroadcast(mediaScanIntent);
	}
	
	protected static Activity getCurrent()
	{
		return UnityPlayer.currentActivity;
	}

	public String test() {
	    return "test";
	}
	
	public static void shareFile( String filename, String mime, String topic, String text ) throws Exception {
            Activity activity = getCurrent();

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType(mime);

			// A null topic or text leaves that extra out of the intent.
			if (topic!=null)
				shareIntent.putExtra (Intent.EXTRA_SUBJECT, topic);
			if (text!=null)
				shareIntent.putExtra (Intent.EXTRA_TEXT, text);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));
			Intent chooserIntent = Intent.createChooser(shareIntent, "Share");
			
			activity.startActivity(chooserIntent);

	}

	void shareFileOnApp(  String appName, String filename, String mime, String topic, String text ) throws Exception {
		try
		{
			launchActivity();
			Activity activity = getCurrent();

			final List<Intent> targetedShareIntents =new ArrayList<Intent>();


			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType(mime);

			// Lists installed activities that accept ACTION_SEND for this MIME type, using this
			// activity's package manager.
			List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);

			if (!resInfo.isEmpty()) {
				for (ResolveInfo resolveInfo : resInfo) {
					Intent targetedShare = new Intent(Intent.ACTION_SEND);
					targetedShare.setType(mime);
					// Names are lowercased but appName is not, so only a lowercase appName can
					// match; for example "foo" matches package "org.foo.app".
					if (resolveInfo.activityInfo.packageName.toLowerCase(Locale.US).contains(appName) ||
							resolveInfo.activityInfo.name.toLowerCase(Locale.US).contains(appName)
					) {

						if (topic!=null)
							targetedShare.putExtra (Intent.EXTRA_SUBJECT, topic);
						if (text!=null)
							targetedShare.putExtra (Intent.EXTRA_TEXT, text);
						targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));

						targetedShare.setPackage(resolveInfo.activityInfo.packageName);
						targetedShareIntents.add(targetedShare);
					}
				}
				// If no app matches, no chooser is shown and the call returns quietly.
				if (!targetedShareIntents.isEmpty()) {
					// The first match becomes the chooser's main intent and the rest are added as
					// initial intents; three matches give one main intent plus two extra entries.
					Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
					activity.startActivity(chooserIntent);
				}

			}
		}catch (Exception e) 
		{
			// Logs the failure and rethrows it to the caller.
			Log.v("VM", "Exception while sending image on" + appName + " " +  e.getMessage());
			throw e;
		}
	}
}
