/*
 * Tests the QR scan bridge end to end under Robolectric. Main's ScanQr call starts
 * CaptureActivity, synthetic camera frames are fed to its preview callback, and its result is
 * returned to Main. frame draws a QR code with the ZXing encoder into the luminance plane of an
 * NV21 buffer, so the scanner decodes it as it would a camera frame. The tests check that decoded
 * text reaches the page with quotes and backslashes escaped, and that a frame without a code keeps
 * the scanner open until back cancels it.
 */
package com.example.xfexamapproval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.example.SGGW_LH.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanQrTest {
	private static final int SIZE = 240;

	/** A camera preview frame (NV21) whose luminance plane shows a QR code of text, or nothing when text is null. */
	private static byte[] frame(String text) throws Exception {
		// NV21 is a full Y plane of width*height bytes followed by width*height/2 bytes of
		// interleaved chroma, so 240 by 240 gives 57,600 luminance bytes and 86,400 in all.
		byte[] nv21 = new byte[SIZE * SIZE * 3 / 2];
		// Filling with 0xff makes the whole image white, so only the modules drawn below read as
		// dark; with text null the frame is blank.
		java.util.Arrays.fill(nv21, (byte) 0xff);
		if (text != null) {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE,
					java.util.Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
			for (int y = 0; y < SIZE; y++)
				for (int x = 0; x < SIZE; x++)
					if (code.get(x, y)) nv21[y * SIZE + x] = 0;
		}
		return nv21;
	}

	/** The page asks for a scan; the scanner screen that Main starts gets the given frames. */
	private static CaptureActivity scan(Main main, byte[]... frames) {
		MainTest.api(main).ScanQr("a", "b", "c", "d");
		MainTest.idle();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		// The scanner keeps its camera in a private field opened in onResume; setup has already
		// resumed the activity, so the field is set by now.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Parameters parameters = camera.getParameters();
		// onPreviewFrame reads the preview size from the camera parameters to interpret the
		// buffer, so that size must match the frames.
		parameters.setPreviewSize(SIZE, SIZE);
		camera.setParameters(parameters);
		for (byte[] frame : frames) shadowOf(camera).invokePreviewCallback(frame);
		return capture;
	}

	@Test
	public void scannedCodeReachesThePageEscaped() throws Exception {
		Main main = MainTest.startFrom(R.id.btnLocal);
		// The blank frame is skipped and scanning goes on; the second frame carries Chinese text,
		// an apostrophe and a backslash to exercise escaping.
		CaptureActivity capture = scan(main, frame(null), frame("编号 it's A\\7"));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		shadowOf(main).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		// The apostrophe arrives as \' and the backslash as \\, keeping the text one quoted
		// argument, and the four ScanQr arguments follow unchanged.
		assertEquals("javascript:ReturnQrCode('编号 it\\'s A\\\\7','a','b','c','d')", MainTest.web(main).getLastLoadedUrl());
	}

	@Test
	public void frameWithoutCodeKeepsScanningAndBackCancels() throws Exception {
		Main main = MainTest.startFrom(R.id.btnLocal);
		String before = MainTest.web(main).getLastLoadedUrl();
		CaptureActivity capture = scan(main, frame(null));
		assertFalse(capture.isFinishing());
		capture.onBackPressed();
		assertTrue(capture.isFinishing());
		shadowOf(main).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		// A canceled scan leaves scanResult empty and loads nothing.
		assertEquals("", main.scanResult);
		assertEquals(before, MainTest.web(main).getLastLoadedUrl());
	}
}
