/*
 * Robolectric tests that drive the app's broadcast receiver and services end to end and check
 * their results. Each test registers a ClipboardExManager as the "clipboardEx" system service, and
 * register() replaces it, so the test starts again from an empty clip. send() broadcasts an
 * action, runs the main looper, then creates and starts each service the receiver asked for, the
 * way the host would. The tests then assert on the files in the app's files dir, the clip the
 * manager holds, the latest toast and the broadcasts sent.
 */
package com.samsung.clipboardsaveservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.sec.clipboard.ClipboardExManager;
import android.sec.clipboard.data.list.ClipboardDataBitmap;
import android.sec.clipboard.data.list.ClipboardDataHtml;
import android.sec.clipboard.data.list.ClipboardDataUri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClipboardJobsTest {
	/**
	 * Package prefix that send() puts before each action name, e.g. "CLIPBOARD_COPY_RECEIVER".
	 */
	private static final String P = "com.samsung.clipboardsaveservice.";

	/**
	 * Source files live here, outside the app's files dir, so a test can tell the originals from
	 * the app's copies; the rule removes the folder after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replaced on every register(); tests read the resulting clip from whichever manager is
	 * current.
	 */
	private ClipboardExManager manager;

	@Before
	public void registerClipboard() {
		// Default state is enabled with persona id 0; tests that need another state register
		// again.
		register(true, 0);
	}

	private void register(boolean enabled, int personaId) {
		manager = new ClipboardExManager(enabled, personaId);
		// Whatever the app's context returns for "clipboardEx" from now on is this manager.
		shadowOf(app).setSystemService("clipboardEx", manager);
	}

	/** Sends the broadcast to the manifest's receiver and starts each service that it asked for, as the host does. */
	private int send(String action, String... extras) throws Exception {
		Intent intent = new Intent(P + action);
		// Extras come as name/value pairs; an odd count makes extras[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		// The broadcast is only delivered when the main looper runs, and only then has the
		// receiver queued any service.
		shadowOf(Looper.getMainLooper()).idle();
		int started = 0;
		// Drains every queued start request, building each service from its component's class
		// name; the count lets a test assert that none were started.
		for (Intent asked; (asked = shadowOf(app).getNextStartedService()) != null; started++) {
			Class<? extends Service> service = Class.forName(asked.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(service, asked).create().startCommand(0, 1);
		}
		return started;
	}

	/**
	 * Writes UTF-8 content under the temporary root, creating parent folders, e.g. "a/photo.png".
	 */
	private File file(String path, String content) throws IOException {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private File files(String name) {
		return new File(app.getFilesDir(), name);
	}

	/**
	 * Sorted so the assertions do not depend on the order dir.list() returns.
	 */
	private String[] filesDir() {
		return sortedNames(app.getFilesDir());
	}

	private static String[] sortedNames(File dir) {
		String[] names = dir.list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void copyFileCopiesFileAndExtraDataAndSetsBitmapClip() throws Exception {
		// Expected: both files copied into the files dir under their own names, and the clip
		// pointing at the copies, not the originals.
		File photo = file("a/photo.png", "image-a");
		File extra = file("a/photo.dat", "extra");
		send("CLIPBOARD_COPY_RECEIVER", "copyPath", photo.getPath(), "extraDataPath", extra.getPath());

		assertArrayEquals(new String[] {"photo.dat", "photo.png"}, filesDir());
		ClipboardDataBitmap clip = (ClipboardDataBitmap) manager.getData();
		assertEquals(files("photo.png").getPath(), clip.GetBitmapPath());
		assertEquals(files("photo.dat").getPath(), clip.GetExtraDataPath());
		assertEquals("image-a", new String(Files.readAllBytes(files("photo.png").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void deleteRemovesFileInsideFilesDirOnly() throws Exception {
		// Two files with the same name, one inside the files dir and one outside; only the one
		// inside is expected to be deleted.
		File copy = files("photo.png");
		Files.write(copy.toPath(), new byte[] {1});
		File outside = file("photo.png", "keep");

		send("CLIPBOARD_DELETE_RECEIVER", "deletePath", copy.getPath());
		send("CLIPBOARD_DELETE_RECEIVER", "deletePath", outside.getPath());

		assertFalse(copy.exists());
		assertTrue(outside.exists());
	}

	@Test
	public void copyHtmlCopiesFirstLocalImageAndSetsHtmlClip() throws Exception {
		File image = file("pics/first.png", "first");
		String html = "<p>x<img alt=\"a\" src=\"file://" + image.getPath() + "\"><img src=\"file:///none.png\"></p>";
		send("CLIPBOARD_COPY_HTML_RECEIVER", "htmlPath", html);

		assertArrayEquals(new String[] {"first.png"}, filesDir());
		ClipboardDataHtml clip = (ClipboardDataHtml) manager.getData();
		assertEquals(html, clip.getHtml());
		assertEquals(files("first.png").getPath(), clip.getFirstImgPath());

		// A fresh manager with the same HTML is expected to get the clip again, unlike a repeated
		// file copy, which shows "already exists".
		register(true, 0);
		send("CLIPBOARD_COPY_HTML_RECEIVER", "htmlPath", html);
		assertEquals(html, ((ClipboardDataHtml) manager.getData()).getHtml());
	}

	@Test
	public void copyUriCopiesFileAndSetsUriClipWithPreview() throws Exception {
		File image = file("dcim/shot.jpg", "shot");
		String uri = Uri.fromFile(image).toString();
		send("CLIPBOARD_COPY_URI_RECEIVER", "uriPath", uri);

		ClipboardDataUri clip = (ClipboardDataUri) manager.getData();
		assertEquals(uri, clip.GetUri().toString());
		assertEquals(files("shot.jpg").getPath(), clip.getPreviewImgPath());
		assertTrue(files("shot.jpg").isFile());
	}

	@Test
	public void saveFileCopiesIntoPastePathAndScansIt() throws Exception {
		File photo = file("a/photo.png", "image-a");
		// The trailing slash matters: the expected scan URI below is built by plain concatenation
		// of pastePath and the file name.
		String pastePath = tmp.getRoot() + "/saved/";
		save(photo, pastePath);

		assertTrue(new File(pastePath, "photo.png").isFile());
		assertEquals(app.getString(R.string.clipboard_save_gallery), ShadowToast.getTextOfLatestToast());
		// save() starts the service directly and sends no broadcast, so the scan request is
		// expected to be the first broadcast.
		Intent scan = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals("file://" + pastePath + "photo.png", scan.getData().toString());
	}

	private void save(File copy, String pastePath) {
		Intent intent = new Intent(app, ClipboardSaveFileAppService.class)
				.putExtra("copyPath", copy.getPath()).putExtra("pastePath", pastePath);
		Robolectric.buildService(ClipboardSaveFileAppService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void saveFileKeepsDifferentFileOfSameNameUnderParentName() throws Exception {
		// A dot in the folder name plus the extension-less "notes" show that the suffix goes
		// before the file's own extension: "notes" becomes "notes-b" and "photo.png" becomes
		// "photo-b.png".
		String pastePath = tmp.getRoot() + "/my.saved/";
		// Both photo files are 700 bytes and differ only at index 150, so they match in size but
		// not in content.
		String content = "x".repeat(700);
		save(file("a/photo.png", content), pastePath);
		save(file("b/photo.png", content.substring(0, 150) + "y" + content.substring(151)), pastePath);
		save(file("a/notes", "note-a"), pastePath);
		save(file("b/notes", "note-b"), pastePath);

		assertArrayEquals(new String[] {"notes", "notes-b", "photo-b.png", "photo.png"}, sortedNames(new File(pastePath)));
	}

	@Test
	public void sameFileAgainShowsAlreadyExistsAndNameClashSavesUnderParentName() throws Exception {
		File photo = file("a/photo.png", "image-a");
		// The same file copied twice, with a fresh manager the second time, is expected to show
		// the toast, set no clip and leave one copy.
		send("CLIPBOARD_COPY_RECEIVER", "copyPath", photo.getPath());
		register(true, 0);
		send("CLIPBOARD_COPY_RECEIVER", "copyPath", photo.getPath());

		assertEquals(app.getString(R.string.clipboard_already_exists), ShadowToast.getTextOfLatestToast());
		assertNull(manager.getData());
		assertArrayEquals(new String[] {"photo.png"}, filesDir());

		// Same name from folder "b" with different content: the copy is expected under the
		// parent's name, as photo-b.png.
		File other = file("b/photo.png", "image-b-longer");
		send("CLIPBOARD_COPY_RECEIVER", "copyPath", other.getPath());

		assertArrayEquals(new String[] {"photo-b.png", "photo.png"}, filesDir());
		assertEquals(files("photo-b.png").getPath(), ((ClipboardDataBitmap) manager.getData()).GetBitmapPath());
	}

	@Test
	public void sixFilesInFilesDirAreClearedFirst() throws Exception {
		// Six leftover files are expected to be cleared before the new copy is made.
		for (int i = 0; i < 6; i++) {
			Files.write(files("old" + i + ".png").toPath(), new byte[] {1});
		}
		send("CLIPBOARD_COPY_RECEIVER", "copyPath", file("a/photo.png", "image-a").getPath());

		assertArrayEquals(new String[] {"photo.png"}, filesDir());
	}

	@Test
	public void personaOfAnotherUserDeletesCopiesAndSetsNoClip() throws Exception {
		// With persona id 100 instead of 0, the copies are expected to be deleted and no clip to
		// be set.
		register(true, 100);
		send("CLIPBOARD_COPY_RECEIVER", "copyPath", file("a/photo.png", "image-a").getPath(),
				"extraDataPath", file("a/photo.dat", "extra").getPath());

		assertArrayEquals(new String[0], filesDir());
		assertNull(manager.getData());
	}

	@Test
	public void htmlWithoutLocalImageIsSetAsItIs() throws Exception {
		String html = "<img src=\"https://example.org/a.png\">";
		send("CLIPBOARD_COPY_HTML_RECEIVER", "htmlPath", html);

		ClipboardDataHtml clip = (ClipboardDataHtml) manager.getData();
		assertEquals(html, clip.getHtml());
		assertNull(clip.getFirstImgPath());
	}

	@Test
	public void missingSourceFileCopiesNothing() throws Exception {
		send("CLIPBOARD_COPY_RECEIVER", "copyPath", tmp.getRoot() + "/none.png");
		send("CLIPBOARD_COPY_URI_RECEIVER", "uriPath", "file://" + tmp.getRoot() + "/none.png");

		assertNull(manager.getData());
		assertArrayEquals(new String[0], filesDir());
	}

	@Test
	public void receiverStartsNothingWhenDisabledRestrictedOrActionUnknown() throws Exception {
		String copyPath = file("a/photo.png", "image-a").getPath();
		// Each of the three cases (unknown action, disabled manager, restriction provider
		// answering "false") must start zero services.
		assertEquals(0, send("CLIPBOARD_UNKNOWN_RECEIVER", "copyPath", copyPath));

		register(false, 0);
		assertEquals(0, send("CLIPBOARD_COPY_RECEIVER", "copyPath", copyPath));

		register(true, 0);
		// From here on, queries to that authority reach RestrictionProvider.
		Robolectric.setupContentProvider(RestrictionProvider.class, "com.sec.knox.provider");
		assertEquals(0, send("CLIPBOARD_COPY_RECEIVER", "copyPath", copyPath));
	}

	/** A restriction provider that answers that the clipboard is not allowed. */
	public static class RestrictionProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// One column, named after the selection string, and one row "false", so any key asked
			// for reads "false".
			MatrixCursor cursor = new MatrixCursor(new String[] {selection});
			cursor.addRow(new Object[] {"false"});
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}
}
