/*
 * Checks a server for a newer build and installs it. checkUpdateInfo reads an integer from the
 * first line of a text file on a worker thread and posts the outcome back through mHandler. If
 * that number exceeds localVersion, a confirm dialog leads to showDownloadDialog. That method
 * streams the apk to Xf/app.apk on a second worker thread, posts percentage progress, and finally
 * hands the file to the package installer. mProgress and downloadDialog are set on the UI thread
 * before the download thread starts, and they are touched afterwards only from posted runnables.
 */
package com.example.xfexamapproval;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.example.SGGW_LH.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新: 读服务器 update.txt 首行的 versionCode, 比本地新则提示、下载 app.apk 并安装
 */
public class UpdateManger {
	private static final String TAG = "UpdateManger";
	private static final String UPDATE_INFO_URL = "http://portal.example:4500/yw_app/update.txt";
	private static final String APK_URL = "http://portal.example:4500/yw_app/app.apk";
	private final Context mContext;
	private final int localVersion;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs this object, so the
	 * object must be built on the main thread; every dialog, toast and progress update goes
	 * through it.
	 */
	private final Handler mHandler = new Handler();
	private ProgressBar mProgress;
	private Dialog downloadDialog;

	public UpdateManger(Context context, int localVersion) {
		this.mContext = context;
		this.localVersion = localVersion;
	}

	/**
	 * 检查更新; ty=0 时提示已是最新或检查失败, ty=1 时只在有新版本时提示
	 */
	public void checkUpdateInfo(final int ty) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Integer serverVersion = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(UPDATE_INFO_URL).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
						// A missing first line makes readLine return null, and text that is not a
						// number throws; both land in the catch and leave serverVersion null,
						// which the UI step reports as a failed check.
						serverVersion = Integer.valueOf(reader.readLine().trim());
					}
				} catch (Exception e) {
					Log.e(TAG, String.format("检查更新出错.%s", e.getMessage()));
				}
				final Integer version = serverVersion;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only a strictly larger number prompts: server 352 against local 351
						// opens the dialog, while 351 against 351 falls through; with ty other
						// than 0, both a failure and an equal version stay silent.
						if (version != null && version > localVersion) {
							showNoticeDialog();
						} else if (ty == 0) {
							Toast.makeText(mContext, version == null ? "检查更新失败" : "当前已是最新版本", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	private void showNoticeDialog() {
		new AlertDialog.Builder(mContext).setTitle("软件版本更新")
		.setMessage("有最新的软件包，是否下载更新？")
		.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		})
		.setNegativeButton("以后再说", null).show();
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		// The dialog is not cancelable, so the user cannot dismiss it while the worker is still
		// writing; only the final posted runnable dismisses it.
		downloadDialog = new AlertDialog.Builder(mContext).setTitle("正在下载").setView(v).setCancelable(false).show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				File apkFile = new File(new File(Environment.getExternalStorageDirectory(), "Xf"), "app.apk");
				boolean done = false;
				try {
					apkFile.getParentFile().mkdirs();
					HttpURLConnection conn = (HttpURLConnection) new URL(APK_URL).openConnection();
					// This is -1 when the server sends no length; progress then stays at 0 instead
					// of being divided by a non-positive number.
					final int length = conn.getContentLength();
					try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(apkFile)) {
						byte[] buf = new byte[8192];
						int count = 0;
						int n;
						while ((n = in.read(buf)) > 0) {
							out.write(buf, 0, n);
							count += n;
							// The arithmetic is done in long so that count*100 cannot overflow int
							// on large files; for example, 50,000 of 100,000 bytes gives 50.
							final int progress = length > 0 ? (int) (count * 100L / length) : 0;
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mProgress.setProgress(progress);
								}
							});
						}
					}
					// This line is reached only when the whole copy finishes without an exception;
					// any failure, such as the folder or file not being creatable, leaves done
					// false and leads to the download-failed toast.
					done = true;
				} catch (Exception e) {
					Log.e(TAG, String.format("下载更新出错.%s", e.getMessage()));
				}
				final boolean ok = done;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						downloadDialog.dismiss();
						if (ok) {
							installApk(apkFile);
						} else {
							Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// This is a file Uri to the downloaded apk, with the MIME type that routes it to the
		// system package installer.
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// mContext may not be an Activity, and starting an activity from a non-Activity context
		// requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
