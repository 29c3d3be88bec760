/*
 * Tests the photo path from the page's GetPhoto bridge call, through CramerProActivity, and back
 * into the WebView. takePhoto plays each hop by hand under Robolectric. It builds the photo
 * activity from the intent Main started, delivers the camera's answer to it, then feeds its result
 * code and intent back to Main. The tests check the saved file and the javascript URL Main loads,
 * and that nothing is loaded when the camera is canceled or storage is unmounted.
 */
package com.example.xfexamapproval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import com.example.SGGW_LH.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GetPhotoTest {

	/** The page asks for a photo; the camera that CramerProActivity calls answers with picture (or cancels when null). */
	private static CramerProActivity takePhoto(Main main, Intent picture) {
		MainTest.api(main).GetPhoto("p1001", "jpg", "x", "y", "z");
		// Drains the main looper so that Main's reaction to the bridge call has happened before
		// the started activity is read.
		MainTest.idle();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		CramerProActivity photo = Robolectric.buildActivity(CramerProActivity.class, intent).setup().get();
		Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(photo).receiveResult(camera, picture == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picture);
		// onActivityResult finishes in both branches, so the photo activity must be finishing
		// whether the camera answered OK or canceled.
		assertTrue(photo.isFinishing());
		// Robolectric does not pass results between activities by itself, so the result is handed
		// to Main with the same request intent.
		shadowOf(main).receiveResult(intent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
		return photo;
	}

	@Test
	public void photoIsSavedUnderItsNameAndThePathReachesThePage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Main main = MainTest.startFrom(R.id.btnLocal);
		takePhoto(main, new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
		// The name and extension come from the first two GetPhoto arguments, p1001 and jpg, which
		// gives Xf/p1001.jpg.
		File saved = new File(Environment.getExternalStorageDirectory(), "Xf/p1001.jpg");
		assertTrue(saved.length() > 0);
		// The remaining three GetPhoto arguments come back unchanged after the path and the type.
		assertEquals("javascript:ReturnData('" + saved.getAbsolutePath() + "','jpg','x','y','z')", MainTest.web(main).getLastLoadedUrl());
	}

	@Test
	public void cancelledOrUnmountedSendsNothing() {
		Main main = MainTest.startFrom(R.id.btnLocal);
		String before = MainTest.web(main).getLastLoadedUrl();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		takePhoto(main, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		takePhoto(main, new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
		// Neither the canceled camera nor the unmounted storage changes the last loaded URL.
		assertEquals(before, MainTest.web(main).getLastLoadedUrl());
	}
}
