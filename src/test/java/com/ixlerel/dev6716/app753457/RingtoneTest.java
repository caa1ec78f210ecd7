/*
 * Drives the player screen's Set as context-menu choices for each sound type through the
 * write-settings and storage permission steps. It checks that the SetRingtoneService job copies
 * the chosen track into a new MediaStore row and makes that row the default for the type.
 * Robolectric shadows supply the content resolver, app ops, permissions, dialogs and toasts. rows
 * counts the MediaStore rows the tests expect, so each copy can be captured by its URI.
 */
package com.ixlerel.dev6716.app753457;

import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static final String[] STORAGE_ONLY = {STORAGE};
	// Menu group g (1 ringtone, 2 notification, 3 alarm) sets the RingtoneManager type TYPES[g].
	private static final int[] TYPES = {0, RingtoneManager.TYPE_RINGTONE,
			RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
	/**
	 * DIRS[g] and FLAGS[g] are the relative path and the single flag column that the insert for
	 * group g must carry. Index 0 here and in CHOICES is unused, so groups index the arrays
	 * directly.
	 */
	private static final String[] DIRS = {null, Environment.DIRECTORY_RINGTONES,
			Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
	private static final String[] FLAGS = {null, MediaStore.Audio.AudioColumns.IS_RINGTONE,
			MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
	private static final String[] CHOICES = {null, "Set as ringtone", "Set as notification sound",
			"Set as alarm sound"};
	private AppHost host;
	private Audioplayer_1590204568_246cfa4089 screen;
	/**
	 * How many MediaStore rows the tests expect so far; row() is the URI of the last of them.
	 */
	private int rows;

	@Before
	public void setUp() {
		host = new AppHost();
		// Storage reads as mounted unless a test unmounts it to reach the no-storage toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = Robolectric.buildActivity(Audioplayer_1590204568_246cfa4089.class).setup().get();
		AppHost.idle();
	}

	@Test
	public void eachChoiceMakesTheAssetTrackTheDefaultOfItsType() throws Exception {
		allowAll();
		byte[] tone = read(host.app.getAssets().open("tone.wav"));
		for (int group = 1; group <= 3; group++) {
			// Registered before the choice, so the copy into row number rows lands in written.
			ByteArrayOutputStream written = nextRow();
			choose(group, 0);
			host.runStartedServices();
			assertEquals(row(), RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[group]));
			assertArrayEquals(tone, written.toByteArray());
			// Inserts accumulate across the loop, so group g made the insert at index g - 1.
			ContentValues values = shadowOf(host.app.getContentResolver()).getInsertStatements()
					.get(group - 1).getContentValues();
			assertEquals(DIRS[group] + "/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			// Exactly one type flag is true: the one for the chosen group.
			for (int g = 1; g <= 3; g++)
				assertEquals(g == group, values.getAsBoolean(FLAGS[g]));
		}
	}

	@Test
	public void asksForSettingsThenStorageThenStartsTheService() {
		canWrite(false);
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		// With write-settings refused and a rationale due, the choice first shows a dialog. Its
		// positive button opens the system settings screen for this package with request code
		// 0x32.
		choose(2, 0);
		click(AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
		assertEquals("package:" + host.app.getPackageName(), asked.intent.getDataString());
		assertEquals(0x32, asked.requestCode);

		canWrite(true);
		// Result code 0 goes ahead here but not in the refusal test, so the screen decides from
		// the write-settings state, not from the result code.
		screen.onActivityResult(0x32, 0, null);
		click(AlertDialog.BUTTON_POSITIVE);
		// The storage request code is the menu group: 2 here, 3 in the refusal test.
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(2, STORAGE_ONLY, new int[]{PERMISSION_GRANTED});
		Intent started = startedRingtoneService();
		AudioItem item = started.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
		assertEquals("tone.wav", item.uri);
		// The asset track is sent with an empty folder and the notification type of group 2.
		assertEquals("", started.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
		assertEquals(RingtoneManager.TYPE_NOTIFICATION,
				started.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
	}

	@Test
	public void refusalsAndCancelsLeaveNothingPending() {
		// Every refusal path must reset both pending fields to -1: a negative button, a cancelled
		// dialog, or coming back from settings without the grant.
		canWrite(false);
		choose(3, 0);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertNothingPending();
		choose(3, 0);
		ShadowDialog.getLatestDialog().cancel();
		AppHost.idle();
		assertNothingPending();
		choose(3, 0);
		click(AlertDialog.BUTTON_POSITIVE);
		screen.onActivityResult(0x32, 0, null);   // came back without the grant
		assertNothingPending();

		canWrite(true);
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		choose(3, 0);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertNothingPending();
		choose(3, 0);
		ShadowDialog.getLatestDialog().cancel();
		AppHost.idle();
		assertNothingPending();
		// No storage request was made while the rationale dialog was refused or cancelled.
		assertNull(shadowOf(screen).getLastRequestedPermission());

		// Without a rationale the request goes out at once, and a denial clears the pending state
		// without starting the service.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
		choose(3, 0);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(3, STORAGE_ONLY, new int[]{PERMISSION_DENIED});
		assertNothingPending();
		assertNull(startedRingtoneService());
	}

	@Test
	public void screenChecksToastAndStartNothing() {
		allowAll();
		// Each check below ends in a toast or a missing menu item, never a service start. The
		// cases are unmounted storage, track 2 being a live stream, and a phone type of NONE
		// hiding the ringtone choice.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(3, 0);
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		choose(2, 2);
		assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
		TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(AppHost.contextMenuItem(screen, 0, CHOICES[1]));
		assertNull(startedRingtoneService());
		assertNothingPending();
	}

	@Test
	public void remoteTrackIsSetOnlyFromItsDownload() throws Exception {
		allowAll();
		String uri = "https://www.example.com/audio/sample.mp3";
		choose(2, 1);
		host.runStartedServices();
		// Nothing is cached yet, so no default is set. rows is still 0 afterwards, so that attempt
		// must insert no row.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// Marks the URL as cached and writes three bytes at its cached path; the next choice must
		// copy them into row 1.
		cache.setAvailable(uri, true);
		byte[] audio = {1, 2, 3};
		File file = new File(cache.getCachedPath(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), audio);
		ByteArrayOutputStream written = nextRow();
		choose(2, 1);
		host.runStartedServices();
		assertEquals(row(), RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
		assertArrayEquals(audio, written.toByteArray());
		cache.setAvailable(uri, false);   // the map is static: leave it as found
	}

	@Test
	public void failedCopyLeavesNoRowAndNoDefault() {
		allowAll();
		rows++;   // the row is made, but writing into it fails
		shadowOf(host.app.getContentResolver()).registerOutputStream(row(), new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		});
		choose(3, 0);
		host.runStartedServices();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		// Only the one row was inserted, and it is deleted again after the failed write.
		assertEquals(1, shadowOf(host.app.getContentResolver()).getInsertStatements().size());
		assertTrue(shadowOf(host.app.getContentResolver()).getDeletedUris().contains(row()));
	}

	private void choose(int group, int track) {
		AppHost.choose(screen, track, CHOICES[group]);
		AppHost.idle();
	}

	private void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		AppHost.idle();
	}

	private void assertNothingPending() {
		// Reads the screen's private fields; -1 in both means no permission step is waiting.
		assertEquals(-1, (int) ReflectionHelpers.getField(screen, "pendingRequestCode"));
		assertEquals(-1, (int) ReflectionHelpers.getField(screen, "pendingTrackIndex"));
	}

	private void allowAll() {
		canWrite(true);
		shadowOf(host.app).grantPermissions(STORAGE);
	}

	private void canWrite(boolean allowed) {
		// Sets the write-settings app-op for this uid and package to allowed or errored, which is
		// how the tests grant or refuse writing system settings.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private Intent startedRingtoneService() {
		// Drains the started-service queue until a SetRingtoneService intent turns up, so other
		// intents and those seen by earlier calls are consumed.
		for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; )
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
				return intent;
		return null;
	}

	/** The MediaStore row the next insert makes (the shadow numbers them 1, 2, ...), and its content. */
	private ByteArrayOutputStream nextRow() {
		rows++;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The shadow hands this stream to whatever opens row() for writing, so the service's copy
		// is captured.
		shadowOf(host.app.getContentResolver()).registerOutputStream(row(), out);
		return out;
	}

	private Uri row() {
		// For example, rows 2 gives EXTERNAL_CONTENT_URI/2.
		return Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + rows);
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads to the end of the stream in 4 KiB chunks.
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
