/*
 * Manual harness: registers a manager for the current user, then handles each comma-separated
 * "start" in turn with the same extras read from system properties. A name that resolves to a
 * class in this package is started as a service. Any other name is broadcast as an action, and
 * then each service the receiver queued is started. A toast shown during a start is printed. At
 * the end it prints the files dir, the clip and the broadcasts other than those it sent itself.
 */
package com.samsung.clipboardsaveservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.UserHandle;
import android.sec.clipboard.ClipboardExManager;
import android.sec.clipboard.data.ClipboardData;
import android.sec.clipboard.data.list.ClipboardDataBitmap;
import android.sec.clipboard.data.list.ClipboardDataHtml;
import android.sec.clipboard.data.list.ClipboardDataUri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, run by hand: mvn -q test -Dtest=ClipboardRun -Dstart=ACTION_OR_SERVICE[,...] -DcopyPath=...
 * Each start is a broadcast action for ClipboardAppReceiver, or the simple name of a service of this package
 * that is then started directly. String extras: copyPath, extraDataPath, deletePath, htmlPath, uriPath,
 * pastePath, with "{files}" standing for the app's files dir; boolean extras: darkTheme, noToast.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardRun {
	private static final String[] STRING_EXTRAS = {"copyPath", "extraDataPath", "deletePath", "htmlPath", "uriPath", "pastePath"};
	private static final String[] BOOLEAN_EXTRAS = {"darkTheme", "noToast"};

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> sent = new ArrayList<>();

	@Test
	public void run() throws Exception {
		ClipboardExManager manager = new ClipboardExManager(true, UserHandle.myUserId());
		shadowOf(app).setSystemService("clipboardEx", manager);
		System.out.println("files dir: " + app.getFilesDir());
		// With no "start" property, split gives one empty name, so a single pass still runs.
		for (String start : System.getProperty("start", "").split(",")) {
			// Count taken before this start, so only a toast from this start gets printed.
			int toasts = ShadowToast.shownToastCount();
			Intent intent = new Intent();
			for (String name : STRING_EXTRAS) {
				String value = System.getProperty(name);
				if (value != null) {
					// "{files}" becomes the files dir, e.g. "{files}/photo.png" gives "<files
					// dir>/photo.png".
					intent.putExtra(name, value.replace("{files}", app.getFilesDir().getPath()));
				}
			}
			for (String name : BOOLEAN_EXTRAS) {
				if (System.getProperty(name) != null) {
					// parseBoolean gives true only for "true", in any case; any other value puts
					// false.
					intent.putExtra(name, Boolean.parseBoolean(System.getProperty(name)));
				}
			}
			System.out.println("start: " + start);
			Class<?> service = serviceClass(start);
			if (service != null) {
				startService(service, intent.setClass(app, service));
			} else {
				app.sendBroadcast(intent.setAction(start));
				// Kept so the final listing can leave out this run's own broadcasts.
				sent.add(intent);
				// Running the looper delivers the broadcast before the queued start requests are
				// read.
				shadowOf(Looper.getMainLooper()).idle();
				for (Intent asked; (asked = shadowOf(app).getNextStartedService()) != null; ) {
					startService(Class.forName(asked.getComponent().getClassName()), asked);
				}
			}
			if (ShadowToast.shownToastCount() > toasts) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
		}
		// listFiles returns null when the files dir does not exist; an empty array stands in so
		// the loop prints nothing.
		File[] files = app.getFilesDir().listFiles();
		for (File file : files == null ? new File[0] : files) {
			System.out.println("file: " + file.getName() + " (" + file.length() + " bytes)");
		}
		print(manager.getData());
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			// Leaves out the intents this run sent, so the listing shows only broadcasts sent by
			// others during the run, such as a media scan.
			if (!sent.contains(broadcast)) {
				System.out.println("broadcast: " + broadcast.getAction() + " " + broadcast.getData());
			}
		}
	}

	/**
	 * Null for any name that is not a class of this package; run() then treats the name as an
	 * action.
	 */
	private static Class<?> serviceClass(String name) {
		try {
			return Class.forName(ClipboardRun.class.getPackage().getName() + "." + name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static void startService(Class<?> service, Intent intent) {
		System.out.println("service: " + service.getSimpleName());
		// Same lifecycle as the tests: create, then one start command with flags 0 and start id 1.
		Robolectric.buildService(service.asSubclass(Service.class), intent).create().startCommand(0, 1);
	}

	/**
	 * Handles the three clip types by instanceof; null or any other type prints "clip: none".
	 */
	private static void print(ClipboardData clip) {
		if (clip instanceof ClipboardDataBitmap) {
			ClipboardDataBitmap bitmap = (ClipboardDataBitmap) clip;
			System.out.println("clip: bitmap " + bitmap.GetBitmapPath() + (bitmap.HasExtraData() ? ", extra data " + bitmap.GetExtraDataPath() : ""));
		} else if (clip instanceof ClipboardDataUri) {
			ClipboardDataUri uri = (ClipboardDataUri) clip;
			System.out.println("clip: uri " + uri.GetUri() + ", preview " + uri.getPreviewImgPath());
		} else if (clip instanceof ClipboardDataHtml) {
			ClipboardDataHtml html = (ClipboardDataHtml) clip;
			System.out.println("clip: html " + html.getHtml() + ", first image " + html.getFirstImgPath());
		} else {
			System.out.println("clip: none");
		}
	}
}
