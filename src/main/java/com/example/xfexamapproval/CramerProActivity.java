/*
 * Launched for a result with the extras phpFileName and phpFileType, it starts the system camera
 * once and takes the thumbnail Bitmap that the camera returns in its "data" extra. It writes that
 * image into an Xf folder on external storage and finishes with the saved file's absolute path as
 * its result. The result is RESULT_OK only when the write completes.
 */
package com.example.xfexamapproval;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 拍照: 调用相机, 照片存为 Xf/<phpFileName>.<phpFileType>, 以 "filename" 返回完整路径
 */
public class CramerProActivity extends Activity {
	private static final String TAG = "CramerProActivity";
	private static final int TAKE_PICTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs only on the first creation; after a re-creation with saved state the camera
		// request has already been made, and starting it again would open a second camera.
		if (savedInstanceState == null) {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled is set first so that every other exit ends with RESULT_CANCELED and no
		// filename: a user cancel, no data, unmounted storage, or any exception while saving,
		// including a missing bitmap.
		setResult(RESULT_CANCELED);
		if (resultCode == RESULT_OK && data != null
				&& Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String fileType = getIntent().getStringExtra("phpFileType");
			File dir = new File(Environment.getExternalStorageDirectory(), "Xf");
			dir.mkdirs();
			File file = new File(dir, getIntent().getStringExtra("phpFileName") + "." + fileType);
			try (FileOutputStream out = new FileOutputStream(file)) {
				Bitmap bit = (Bitmap) data.getExtras().get("data");
				// Only "png", in any letter case, gives PNG; every other type, such as "jpg", is
				// written as JPEG at quality 100, while the file keeps the extension it was given.
				bit.compress("png".equalsIgnoreCase(fileType) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
				setResult(RESULT_OK, new Intent().putExtra("filename", file.getAbsolutePath()));
			} catch (Exception ex) {
				Log.e(TAG, String.format("保存照片出错.%s", ex.getMessage()));
			}
		}
		finish();
	}
}
