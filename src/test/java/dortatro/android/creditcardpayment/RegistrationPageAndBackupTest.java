/*
 * Checks two things. AppRegisterUser's registration answer leads to GenuineCertification, which
 * posts the device's details to the registration page. The backup agent named in the manifest,
 * UtilBackUp, backs up the default preferences file. Two shadows keep what Robolectric would
 * otherwise drop: the URL and body a WebView posts, and the files and keys given to
 * FileBackupHelperBase's native writer.
 */
package dortatro.android.creditcardpayment;

import static dortatro.stubs.AppStart.await;
import static dortatro.stubs.AppStart.awaitAnswerDialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupDataOutput;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowWebView;

import dortatro.cardpayment.appinfo.AppInfo;
import dortatro.cardpayment.util.UtilBackUp;
import dortatro.stubs.WebServer;

/** The registration page the start's 등록 answer opens, and the preferences backup. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationPageAndBackupTest {

	/** Robolectric's WebView keeps no post: this one keeps the last. */
	@Implements(WebView.class)
	public static class PostKeepingWebView extends ShadowWebView {
		/**
		 * Static, so the test can read them after the activity has posted; only set where this
		 * shadow is configured.
		 */
		static String sUrl;
		static byte[] sData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			sUrl = url;
			sData = postData;
		}
	}

	/** The backup helpers' native writer does nothing under Robolectric: this keeps what it is given. */
	@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
	public static class FileKeepingBackupHelper {
		/**
		 * The file paths and backup keys from the last backup call, in the order given.
		 */
		static String[] sFiles, sKeys;

		@Implementation
		protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
				ParcelFileDescriptor newState, String[] files, String[] keys) {
			sFiles = files;
			sKeys = keys;
		}
	}

	@Test
	@Config(shadows = PostKeepingWebView.class)
	public void registerAnswerPostsTheDeviceToTheRegistrationPage() throws Exception {
		WebServer.start();
		Activity start = Robolectric.buildActivity(AppRegisterUser.class).setup().get();
		// awaitAnswerDialog returns the start screen's dialog once it is shown; its positive
		// answer leads to GenuineCertification.
		AlertDialog dialog = awaitAnswerDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = await(() -> shadowOf(start).getNextStartedActivity());
		assertEquals(GenuineCertification.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(GenuineCertification.class, next).setup();

		DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		assertEquals("http://vendor.example/html/ProgramRegist/pda_rgst2.php", PostKeepingWebView.sUrl);
		// The body is form-encoded: the app's UUID, app code 087, parm_pc_name "(none)", the OS
		// type as SDK_INT + 600 (633 at SDK 33) and the screen size in pixels.
		assertEquals("parm_user_mac=" + ((AppInfo) RuntimeEnvironment.getApplication()).getUUID()
				+ "&parm_app_code=087&parm_pc_name=(none)&parm_os_type=" + (Build.VERSION.SDK_INT + 600)
				+ "&parm_screen_w=" + screen.widthPixels + "&parm_screen_h=" + screen.heightPixels,
				new String(PostKeepingWebView.sData, StandardCharsets.UTF_8));
	}

	@Test
	@Config(shadows = FileKeepingBackupHelper.class)
	public void backupAgentOfTheManifestBacksUpThePreferences() throws Exception {
		AppInfo app = (AppInfo) RuntimeEnvironment.getApplication();
		assertEquals(UtilBackUp.class.getName(),
				app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).backupAgentName);
		// commit writes the preferences file synchronously, so it exists when the backup reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_id", "DPT0TEST01").commit();

		UtilBackUp agent = BackupAgentController.of(new UtilBackUp()).create().get();
		// The new-state file lives in the cache directory; the old state passed is null.
		File state = new File(app.getCacheDir(), "backup-state");
		// (left open: closing a descriptor needs java.io opened to Robolectric)
		agent.onBackup(null, BackupDataOutputFactory.newInstance(),
				ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE));
		// The only key is the default preferences name, and the file handed over must contain the
		// stored device_id.
		assertArrayEquals(new String[] { PreferenceManager.getDefaultSharedPreferencesName(app) }, FileKeepingBackupHelper.sKeys);
		String saved = new String(Files.readAllBytes(new File(FileKeepingBackupHelper.sFiles[0]).toPath()), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("DPT0TEST01"));
	}
}
