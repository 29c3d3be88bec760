/*
 * Tests the update check and download against an HTTP server process that is started from
 * stubs/UpdateServer.java for each test and killed after it. UpdateManger does its network work on
 * its own threads. waitFor therefore polls a condition while draining the main looper, and gives
 * up after 500 tries of 20 ms, about ten seconds. The tests cover a newer version that is
 * downloaded byte for byte and handed to the installer, an equal version that is reported only
 * from the options menu, and no server at all.
 */
package com.example.xfexamapproval;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;

import com.example.SGGW_LH.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UpdateMangerTest {
	private Process server;

	/** Starts the stand-in update server as the README does: java stubs/UpdateServer.java <versionCode> <apkFile>. */
	private void startServer(String versionCode, File apk) throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java", versionCode, apk.getPath())
				.redirectErrorStream(true).start();
		// Blocks until the server prints its first line, which it does only after start, so no
		// request is made before it listens.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		assertTrue(line, line != null && line.startsWith("update server"));
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			// Destroying the process and then waiting for it frees the port before the next test
			// starts its own server.
			server.destroy();
			server.waitFor();
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			Thread.sleep(20);
			// Each poll drains the main looper so that runnables posted by the worker threads,
			// such as dialogs and toasts, actually run.
			MainTest.idle();
		}
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		File apk = File.createTempFile("app", ".apk");
		byte[] served = new byte[100_000];
		// A fixed seed gives repeatable bytes, and every one of them is compared after the
		// download.
		new java.util.Random(7).nextBytes(served);
		Files.write(apk.toPath(), served);
		// Serving 352 against the 351 that the equal-version test treats as current makes the
		// check find a newer build.
		startServer("352", apk);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Main main = MainTest.startFrom(R.id.btnLocal);

		shadowOf(main).clickMenuItem(Menu.FIRST + 3);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有最新的软件包，是否下载更新？", shadowOf(notice).getMessage().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainTest.idle();
		// The download dialog uses the progress layout, which is found here through its progress
		// bar id.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.progress) != null);

		Intent[] installer = new Intent[1];
		waitFor(() -> (installer[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		// The installer intent's file Uri points at the downloaded copy, which must equal the
		// served bytes exactly.
		assertArrayEquals(served, Files.readAllBytes(new File(installer[0].getData().getPath()).toPath()));
	}

	@Test
	public void sameVersionIsToldOnlyFromTheMenu() throws Exception {
		startServer("351", File.createTempFile("app", ".apk"));
		Main main = MainTest.startFrom(R.id.btnLocal);
		// The page's Menu.FIRST + 2 action must show nothing for an equal version; only the
		// options-menu check that follows yields the single toast.
		MainTest.api(main).MenuItemClick(Menu.FIRST + 2);
		MainTest.idle();
		shadowOf(main).clickMenuItem(Menu.FIRST + 3);
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		// The extra wait and drain give a late toast from the first check time to appear before
		// the count is asserted as one.
		Thread.sleep(300);
		MainTest.idle();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
		// No notice dialog appears when the versions are equal.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noServerTellsTheCheckFailed() throws Exception {
		Main main = MainTest.startFrom(R.id.btnLocal);
		// With nothing listening the read fails, the version stays null, and the menu check
		// reports the failure.
		shadowOf(main).clickMenuItem(Menu.FIRST + 3);
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast());
	}
}
