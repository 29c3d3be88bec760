/*
 * Holds only a callback interface for reporting an upload's size, progress and final response.
 */
package com.example.xfexamapproval;

/**
 * 上传工具: 只含 Main 实现的上传进度回调接口
 */
public class UploadUtil {
	public interface OnUploadProcessListener {
		void initUpload(int fileSize);
		void onUploadDone(int responseCode, String message);
		void onUploadProcess(int uploadSize);
	}
}
