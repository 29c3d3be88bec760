/*
 * Drives Main, the WebView host, under Robolectric from a welcome button tap onward. The shared
 * helpers start Main with the intent WelcomeActivity sends, reach its WebView shadow and the
 * object registered as MyBrowserAPI, and drain the main looper. GetPhotoTest, ScanQrTest and
 * UpdateMangerTest reuse these helpers. The tests cover start URLs, link handling and the error
 * page, the bottom buttons, the back key, the options menu, the GPS bridge calls, and the
 * camera-backed file chooser.
 */
package com.example.xfexamapproval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.SGGW_LH.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/** The user taps a welcome button; Main starts with the intent that the tap sent. */
	static Main startFrom(int buttonId) {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(buttonId).performClick();
		// The welcome screen finishes itself on a tap, and the intent it sent is only then taken
		// to start Main.
		assertTrue(welcome.isFinishing());
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Main.class, intent).setup().get();
	}

	static ShadowWebView web(Main main) {
		return shadowOf((WebView) main.findViewById(R.id.webView));
	}

	static Main.JavaScriptInterface api(Main main) {
		// Returns the object the page sees as MyBrowserAPI; the cast fails if Main registers a
		// different type under that name.
		return (Main.JavaScriptInterface) web(main).getJavascriptInterface("MyBrowserAPI");
	}

	static void idle() {
		// Runs every task posted to the main looper, which is needed after bridge calls and dialog
		// clicks that hand their work to the UI thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void welcomeButtonsOpenTheirServerWithDeviceParameters() {
		String local = web(startFrom(R.id.btnLocal)).getLastLoadedUrl();
		assertTrue(local, local.startsWith("http://203.0.113.53/mis/erp/erp_web_app/index.php?PH_NO="));
		// All four device parameters must be present, and the last one must be non-empty.
		assertTrue(local, local.matches(".*\\?PH_NO=.*&PH_ID=.*&DE_NO=.*&DE_ID=.+"));
		String remote = web(startFrom(R.id.btnRemote)).getLastLoadedUrl();
		assertTrue(remote, remote.startsWith("http://oa.vendor.example?PH_NO="));
		// Started without a welcome intent, Main loads a URL that carries app_version 3.51.
		String plain = web(Robolectric.buildActivity(Main.class).setup().get()).getLastLoadedUrl();
		assertTrue(plain, plain.contains("?app_version=3.51&PH_NO="));
	}

	@Test
	public void pagesStayInsideAndLoadErrorsShowTheLocalPage() throws Exception {
		Main main = startFrom(R.id.btnLocal);
		WebView webView = main.findViewById(R.id.webView);
		WebViewClient client = web(main).getWebViewClient();
		// A link on the same server stays in the WebView and is loaded there.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://203.0.113.53/mis/next.php"));
		assertEquals("http://203.0.113.53/mis/next.php", web(main).getLastLoadedUrl());
		// A link to another host also returns true but is not loaded; it goes out as an
		// ACTION_VIEW intent, so the last loaded URL stays the previous one.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://other.example/page.php"));
		assertEquals("http://203.0.113.53/mis/next.php", web(main).getLastLoadedUrl());
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://other.example/page.php", browser.getDataString());
		// The progress bar is visible while a page loads and is hidden by onPageFinished.
		assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar).getVisibility());
		client.onPageFinished(webView, "http://203.0.113.53/mis/next.php");
		assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
		client.onReceivedError(webView, -2, "net::ERR_CONNECTION_REFUSED", "http://203.0.113.53/mis/next.php");
		assertEquals("file:///android_asset/xcgs_lhsj_error.html", web(main).getLastLoadedUrl());
		// Opening the asset proves that the error page the WebView was sent to exists among the
		// app's assets.
		main.getAssets().open("xcgs_lhsj_error.html").close();
	}

	@Test
	public void bottomBarButtons() {
		Main main = startFrom(R.id.btnLocal);
		assertEquals("后退", ((android.widget.Button) main.findViewById(R.id.back)).getText().toString());
		web(main).pushEntryToHistory("http://203.0.113.53/mis/erp/erp_web_app/index.php");
		web(main).pushEntryToHistory("http://203.0.113.53/mis/erp/erp_web_app/next.php");
		main.findViewById(R.id.back).performClick();
		main.findViewById(R.id.forward).performClick();
		main.findViewById(R.id.refresh).performClick();
		// Each button reaches the WebView exactly once; the two history entries are pushed first
		// so that back and forward have somewhere to go.
		assertEquals(1, web(main).getGoBackInvocations());
		assertEquals(1, web(main).getGoForwardInvocations());
		assertEquals(1, web(main).getReloadInvocations());
		assertFalse(main.isFinishing());
		main.findViewById(R.id.finish).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void backKeyTwiceLeaves() {
		Main main = startFrom(R.id.btnLocal);
		// The first back press is consumed, shows the hint toast and keeps Main open; the second
		// one finishes it.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void optionsMenuAboutAndCloseAfterConfirm() {
		Main main = startFrom(R.id.btnLocal);
		Menu menu = shadowOf(main).getOptionsMenu();
		// The menu holds three items, and the upgrade item has the id Menu.FIRST + 3.
		assertEquals(3, menu.size());
		assertEquals("升级", menu.findItem(Menu.FIRST + 3).getTitle().toString());
		shadowOf(main).clickMenuItem(Menu.FIRST);
		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("关于", shadowOf(about).getTitle().toString());
		assertTrue(shadowOf(about).getMessage().toString().startsWith("CopyRight"));

		shadowOf(main).clickMenuItem(Menu.FIRST + 4);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("确定要关闭吗?", shadowOf(confirm).getMessage().toString());
		// The negative button leaves Main open and only the positive button finishes it; each
		// click is followed by idle so that any posted work runs.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(main.isFinishing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void pageMenuItemClickReloads() {
		Main main = startFrom(R.id.btnLocal);
		// The page can trigger menu actions through the bridge; the id Menu.FIRST + 1 reloads the
		// WebView.
		api(main).MenuItemClick(Menu.FIRST + 1);
		idle();
		assertEquals(1, web(main).getReloadInvocations());
	}

	/** The page starts GPS (forcedOpenGps 1) with the GPS provider on or off, from the bridge's own thread. */
	private static LocationManager initGps(Main main, boolean on) throws InterruptedException {
		LocationManager lm = main.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		// InitGps is called from a separate thread, as a page call would arrive, and that thread
		// is joined before idling so that anything it posted to the main looper then runs.
		Thread bridge = new Thread(() -> api(main).InitGps(1, 0f, 1, 0, "a", "b"));
		bridge.start();
		bridge.join();
		idle();
		return lm;
	}

	@Test
	public void gpsOnPushesLocationsToThePage() throws InterruptedException {
		Main main = startFrom(R.id.btnLocal);
		LocationManager lm = initGps(main, true);
		assertEquals("GPS模块正常", ShadowToast.getTextOfLatestToast());
		// Before any fix arrives, GetLocaltion answers "0".
		assertEquals("0", api(main).GetLocaltion(0, "a", "b"));

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(30.5);
		location.setLongitude(114.25);
		location.setAltitude(20);
		location.setSpeed(1.5f);
		location.setBearing(90);
		shadowOf(lm).simulateLocation(location);
		idle();
		// Each fix is pushed to the page as a ReturnScanQrCode call whose first argument is the
		// latitude and longitude joined by a comma.
		assertEquals("javascript:ReturnScanQrCode('30.5,114.25','0','0','0','9')", web(main).getLastLoadedUrl());
		assertEquals("30.5,114.25", api(main).GetLocaltion(0, "a", "b"));
		// Mode 0 returns latitude and longitude; mode 1 adds altitude, speed and bearing, each in
		// Java's decimal form, such as 20.0.
		assertEquals("30.5,114.25,20.0,1.5,90.0", api(main).GetLocaltion(1, "a", "b"));

		initGps(main, true);
		// A second InitGps keeps a single listener registered instead of adding another.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		main.finish();
		// Destroying Main removes its location listener.
		new android.app.Instrumentation().callActivityOnDestroy(main);
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void gpsOffOpensLocationSettingsThenChecksAgain() throws InterruptedException {
		Main main = startFrom(R.id.btnLocal);
		LocationManager lm = initGps(main, false);
		// With GPS off, Main shows a toast and opens the location settings screen.
		assertEquals("请开启GPS！", ShadowToast.getTextOfLatestToast());
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// On return from settings, even with RESULT_CANCELED, Main checks the provider again and
		// now reports it working.
		shadowOf(main).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
		assertEquals("GPS模块正常", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fileInputHandsTheCameraPictureToThePage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Main main = startFrom(R.id.btnLocal);
		Main.CustomWebChromeClient chrome = (Main.CustomWebChromeClient) web(main).getWebChromeClient();
		// The reference starts as Uri.EMPTY so that the final null check proves the callback was
		// actually called with null.
		AtomicReference<Uri> handed = new AtomicReference<>(Uri.EMPTY);
		// The older openFileChooser entry starts the camera directly, with no chooser in between.
		chrome.openFileChooser(handed::set);
		Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Intent picture = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(main).receiveResult(camera, android.app.Activity.RESULT_OK, picture);
		// The camera thumbnail is written as PNG to one fixed name under Xf/temp, and that file's
		// Uri is what the page receives.
		File saved = new File(Environment.getExternalStorageDirectory(), "Xf/temp/filechoosertmp.PNG");
		assertEquals(Uri.fromFile(saved), handed.get());
		assertTrue(saved.length() > 0);

		AtomicReference<Uri[]> chosen = new AtomicReference<>();
		// onShowFileChooser returns true to take the request and delivers an array whose first
		// entry is the same file.
		assertTrue(chrome.onShowFileChooser(main.findViewById(R.id.webView), chosen::set, null));
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), android.app.Activity.RESULT_OK, picture);
		assertEquals(Uri.fromFile(saved), chosen.get()[0]);

		chrome.openFileChooser(handed::set, "image/*");
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
		// A canceled camera still answers the callback, with null, instead of leaving it pending.
		assertNull(handed.get());
	}
}
