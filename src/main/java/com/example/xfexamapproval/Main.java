/*
 * Hosts a WebView page and links it to device features. onCreate reads telephony identifiers, adds
 * them to the start URL as query parameters, loads the page and registers a JavaScriptInterface
 * under the name MyBrowserAPI. Page script calls bridge methods off the UI thread, so each method
 * stores its arguments in fields and posts the real work to mHandler. Work that needs another
 * activity (scanning, photos, GPS settings, file input) is started for a result. onActivityResult
 * then sends values back by loading a javascript: URL that calls a page function with those stored
 * fields.
 */
package com.example.xfexamapproval;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.example.SGGW_LH.R;
import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class Main extends Activity implements View.OnClickListener,UploadUtil.OnUploadProcessListener{
	private static final String TAG = "WebChromeClient";
	private WebView webView = null;
	/**
	 * Start URL used when the launching intent has no "url" extra; MyWebViewClient compares link
	 * hosts against this field after onCreate has extended it.
	 */
	private String url = "http://portal.example:4500/yw_app/index_lh_sj.php?app_version=3.51";
	private String fullFileName = "";
	public String scanResult;
	
	/**
	 * Filled from the package versionCode in AppUpdate and handed to UpdateManger; stays 0 until
	 * then or when the lookup fails.
	 */
	public static int localVersion = 0;
	private String phpFileName;
	private String phpFileType;
	private String phpP1;
	private String phpP2;
	private String phpP3;
	/**
	 * When 1, returning from location settings runs openGPSSettings again instead of going
	 * straight to getLocation.
	 */
	private int forcedOpenGps;
	/**
	 * Seconds; getLocation multiplies by 1000 for requestLocationUpdates.
	 */
	private int minTime;
	private float minDistance;
    private LocationManager locationManager;// 位置服务
    private double latitude = 0.0;// 纬度
    private double longitude = 0.0;// 经度
    private double altitude;//高度
    private double speed;//速度
    private double bearing;//方位
    /**
     * When 1, updateToNewLocation sends five comma-separated values instead of two.
     */
    private int getAllInfo;
    private Button btnForward,btnBack,btnRefresh,btnFinish;
    private ProgressBar bar;
    private LocationListener locationlisten;
	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//初使化手机唯一码
		GetDeviceCode();
		if (getIntent().getStringExtra("url") != null)
			url = getIntent().getStringExtra("url");
		// Adds with "&" when the URL already has a query and with "?" otherwise, so the device
		// fields always form a valid query tail.
		url = url +(url.contains("?") ? "&" : "?")+"PH_NO="+phone+"&PH_ID="+simSerialNumber+"&DE_NO="+deviceModel+"&DE_ID="+DEVID;
		setContentView(R.layout.activity_main);
		webView = (WebView) findViewById(R.id.webView);
		bar = (ProgressBar) findViewById(R.id.progressBar);
		btnForward = (Button)findViewById(R.id.forward);
		btnBack = (Button)findViewById(R.id.back);
		btnRefresh = (Button)findViewById(R.id.refresh);
		btnFinish = (Button)findViewById(R.id.finish);
		btnForward.setText(R.string.forward);
		btnBack.setText(R.string.back);
		btnRefresh.setText(R.string.refresh);
		btnFinish.setText(R.string.finish);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDefaultTextEncodingName("gbk");
        webView.getSettings().setBlockNetworkImage(false);
        btnBack.setOnClickListener(new BackListener());  
        btnForward.setOnClickListener(new ForwardListener());
        btnRefresh.setOnClickListener(new RefreshListener());  
        btnFinish.setOnClickListener(new FinishListener());  

        try{
        	webView.loadUrl(url);
    		webView.setWebViewClient(new MyWebViewClient());
    		webView.setWebChromeClient(new CustomWebChromeClient());

    		JavaScriptInterface myJavaScriptInterface = new JavaScriptInterface(this);
            // Page script reaches the bridge as MyBrowserAPI, for example
            // MyBrowserAPI.ScanQr(...); any exception during setup is only shown as a toast.
            webView.addJavascriptInterface(myJavaScriptInterface, "MyBrowserAPI");
        }
        catch(Exception ex)
        {
        	Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
	/**
	 * The scan result comes back in onActivityResult under CAPTURE_SCAN_RESULT; parm4 is not sent
	 * but is kept for the ReturnQrCode call.
	 */
	private void ScanCode()
	{
		Intent intent = new Intent(this, CaptureActivity.class);
		intent.putExtra("parm1", parm1);
		intent.putExtra("parm2", parm2);
		intent.putExtra("parm3", parm3);
		startActivityForResult(intent, CAPTURE_SCAN_RESULT);
	}
	/**
	 * Created on the UI thread when the activity is constructed, so posted runnables run where
	 * WebView and activity calls are allowed.
	 */
	private final Handler mHandler = new Handler();
	public class JavaScriptInterface {        
        Context mContext;
        JavaScriptInterface(Context c) {
            mContext = c;
        }
        /**
         * p1 and p2 are not read. initGps must run before openGPSSettings, because openGPSSettings
         * uses the locationManager and listener that initGps sets up.
         */
        @JavascriptInterface 
		public void InitGps(int g_minTime,float g_minDistance,int g_forcedOpenGps,int g_getAllInfo,String p1,String p2)
		{
			minTime=g_minTime;
			minDistance=g_minDistance;
			forcedOpenGps=g_forcedOpenGps;
			getAllInfo=g_getAllInfo;
			mHandler.post(new Runnable() {
                @Override
                public void run() {
                	initGps();//初始系GPS
                	openGPSSettings();
                }
            }); 
		}
        /**
         * Reads the fields cached by updateToNewLocation. The getAllInfo parameter shadows the
         * field, so the caller picks the format here, e.g. 30.5/114.3 with getAllInfo 0 gives
         * "30.5,114.3"; "0" means no fix yet.
         */
        @JavascriptInterface 
		public String GetLocaltion(int getAllInfo,String p1,String p2)
		{
			if(latitude == 0.0 && longitude == 0.0)
				return "0";
			//如果getAllInfo=1返回详细信息(纬度,经度,高度,速度,方向);否则返回(纬度,经度)
			return (getAllInfo==1)?latitude+","+longitude+","+altitude+","+speed+","+bearing:latitude+","+longitude;
		}

        /**
         * The parameters are stored for echoing back with the result. The scan starts later on the
         * UI thread, so the return value is whatever scanResult holds at call time; the new result
         * reaches the page through ReturnQrCode.
         */
        @JavascriptInterface 
        public String ScanQr(String p1,String p2,String p3,String p4)
        {
        	parm1=p1;
        	parm2=p2;
        	parm3=p3;
        	parm4=p4;
        	mHandler.post(new Runnable() {
                @Override
                public void run() {
  					ScanCode();
                }
            }); 
  			return scanResult;
        	
        }
        /**
         * The fields outlive this call so onActivityResult can pass them on to ReturnData; the
         * return value is always "".
         */
        @JavascriptInterface 
        public String GetPhoto(final String fileName,final String fileType,final String p1,final String p2,final String p3){
        	phpFileName = fileName;
        	phpFileType=fileType;
        	phpP1=p1;
        	phpP2=p2;
        	phpP3=p3;
        	mHandler.post(new Runnable() {
                @Override
                public void run() {
                	Intent intent = new Intent(Main.this, CramerProActivity.class);
                	intent.putExtra("phpFileName",phpFileName);
                	intent.putExtra("phpFileType",phpFileType);
                	intent.putExtra("phpP1", phpP1);
                	intent.putExtra("phpP2", phpP2);
                	intent.putExtra("phpP3", phpP3);
                	startActivityForResult(intent, Get_CAPTURE_RESULTCODE);
                }
            }); 
        	return "";
 
        }
        /**
         * Lets the page trigger menu actions, including ids Menu.FIRST+1 and +2, which the options
         * menu does not add.
         */
        @JavascriptInterface 
        public String MenuItemClick(final int itemId){
        	mHandler.post(new Runnable() {
                @Override
                public void run() {
                	Main.this.MenuItemClick(itemId);
                }
            }); 
        	return "";
 
        }
        
        public void showToast(String webMessage) { Toast.makeText(mContext, webMessage, Toast.LENGTH_SHORT).show(); mHandler.post(new Runnable() { @Override public void run() {
        	
        } });

    }
}
	/**
	 * Time of the last back press that showed the exit toast; see onKeyDown.
	 */
	private long mExitTime; 
	private final static int Get_CAPTURE_RESULTCODE = 100;
	private String simSerialNumber = "";
	private String deviceModel = "";
	private String IMSI = "";
	private String phone = "";
	private String DEVID = "";
	/**
	 * Hold ScanQr's arguments; parm1–parm3 are also sent with every GPS result in
	 * updateToNewLocation.
	 */
	private String parm1="0";
	private String parm2="0";
	private String parm3="0";
	private String parm4="0";
	private int localCount=1;
	/**
	 * The "" + prefix turns null telephony returns into the text "null". An exception, such as a
	 * missing permission, skips the remaining reads and the UUID step, so DEVID can stay "" or the
	 * raw device id.
	 */
	private void GetDeviceCode(){
		TelephonyManager tm=(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		 try{
				DEVID = "" + tm.getDeviceId();//唯一的设备ID： GSM手机的 IMEI  和 CDMA手机的 MEID. Return null if device ID is not available.
				IMSI = "" + tm.getSubscriberId();//唯一的用户ID：例如：IMSI(国际移动用户识别码) for a GSM phone. Return null if it is unavailable. 
				phone = "" + tm.getLine1Number();//获取本机号码
				simSerialNumber = "" + tm.getSimSerialNumber();//唯一的SIM卡的标识
	    	//唯一的android设备ID
	        String androidId =  ""+Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);   
	        // The UUID's high 64 bits come from the Android ID hash, and its low bits from the
	        // device id hash shifted into the upper 32 bits, ORed with the SIM serial hash.
	        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)DEVID.hashCode() << 32) | simSerialNumber.hashCode());  
	        DEVID = deviceUuid.toString();
		 } catch (Exception e) {  
	 	 }  
	    try{
	    	deviceModel = Build.MODEL;//android设备型号
	    }catch (Exception e) {	
		}
	}
	

    /**
     * ty comes from MenuItemClick (1 for Menu.FIRST+2, 0 for Menu.FIRST+3) and is passed to
     * checkUpdateInfo; the return value is always true.
     */
    private boolean AppUpdate(int ty) {
    	try {
    		// ---get the package info---
    		PackageManager	manager = this.getPackageManager();
    		PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
    		localVersion = info.versionCode;
    	}
    	catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	UpdateManger mUpdateManger = new UpdateManger(this, localVersion);
    	mUpdateManger.checkUpdateInfo(ty);
    	 
        return true;
    }
    
    /**
     * 初使化GPS信息
     */
    private void initGps() {
        // 获取位置管理服务
        locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);
        // Removes the old listener before replacing it, so a repeated InitGps call does not leave
        // two listeners registered.
        if (locationlisten != null)
        	locationManager.removeUpdates(locationlisten);
 
         // Only created here; it starts receiving updates when getLocation registers it.
         locationlisten = new LocationListener() {
 
            // 位置发生改变后调用
            public void onLocationChanged(Location location) {
                updateToNewLocation(location);
            }
 
            // provider 被用户关闭后调用
            public void onProviderDisabled(String provider) {
                // getLastKnownLocation may return null, and updateToNewLocation then reports "0"
                // to the page.
                updateToNewLocation(locationManager.getLastKnownLocation(provider));
            }
 
            // provider 被用户开启后调用
            public void onProviderEnabled(String provider) {
            	updateToNewLocation(locationManager.getLastKnownLocation(provider));
            }
 
            // provider 状态变化时调用
            public void onStatusChanged(String provider, int status, Bundle extras) {
 
            }
 
        };
    }
     
    //检查GPS,未开启时打开位置设置
    @SuppressWarnings("deprecation")
    private void openGPSSettings() {
        // When GPS is on, location starts at once; otherwise the settings screen opens, and
        // request code 101 resumes the flow in onActivityResult.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
 
            Toast.makeText(this, "GPS模块正常", Toast.LENGTH_SHORT).show();
 
            getLocation();
            return;
        }
     
        Toast.makeText(this, "请开启GPS！", Toast.LENGTH_SHORT).show();
         
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 101);// 此为设置完成后返回到获取界面
    }
 
     /**
     * 获取位置信息
     */
 
     private void getLocation() {
         // Sends the last known fix at once, which is "0" if there is none, then asks for updates
         // every minTime seconds and minDistance metres, e.g. minTime 5 gives 5000 ms.
         Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
         updateToNewLocation(location);
         locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime * 1000, minDistance, locationlisten);	
     }
     private void  updateToNewLocation(Location location) {
    	 // Resetting all five values first makes a null location report "0" instead of keeping the
    	 // previous fix.
    	 longitude = 0;
         latitude = 0;
         altitude = 0;
         speed = 0;
         bearing = 0;
         if (location != null) {
        	 longitude = location.getLongitude();// 经度
        	 latitude = location.getLatitude();// 纬度
        	 altitude=location.getAltitude();//高度
        	 speed=location.getSpeed();//速度
        	 bearing=location.getBearing();//方向
         } 
		 String gpsResult="";
		 if(latitude == 0.0 && longitude == 0.0)
		 {
				gpsResult= "0";
		 }
		 else
		 {
				gpsResult= (getAllInfo==1)?latitude+","+longitude+","+altitude+","+speed+","+bearing:latitude+","+longitude;
		 }
		// GPS results reuse the page's ReturnScanQrCode function, with parm1–parm3 and a fixed '9'
		// as the last argument.
		webView.loadUrl("javascript:ReturnScanQrCode(" + "'" +gpsResult+"','"+parm1+"','"+parm2+"','"+parm3+"','9')");
		localCount+=1;
         
     }
  
	/**
	 * 初使化创建选项菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
		// Only ids FIRST+0, +3 and +4 appear in the menu; the display order is the third argument.
		menu.add(Menu.NONE, Menu.FIRST + 0, 1, "关于");
		//添加一项菜单(组ID,菜单ID,显示顺序,标题)
		menu.add(Menu.NONE, Menu.FIRST + 3, 4, "升级");
		menu.add(Menu.NONE, Menu.FIRST + 4, 5, "关闭");
	
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * 菜单项选中事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return MenuItemClick(item.getItemId());	
	}
	/**
	 * Shared by the options menu and the page bridge. An unknown id does nothing, and the return
	 * is always true, so every menu item counts as handled.
	 */
	public boolean MenuItemClick(int mId){
		switch(mId){
			case Menu.FIRST + 0:
				new AlertDialog.Builder(this).setTitle("关于")
				.setMessage("CopyRight © 2006-2018 By www.vendor.example All rights reserved AA").setPositiveButton("确定", null).show();
				break;
				
				case Menu.FIRST + 1:
					webView.reload();
					break;
				case Menu.FIRST + 2:
					AppUpdate(1);
					break;
				case Menu.FIRST + 3:
					AppUpdate(0);
					break;
				case Menu.FIRST + 4:
					AlertDialog.Builder normalDia = new AlertDialog.Builder(this);
					normalDia.setIcon(R.drawable.app_icon);
					normalDia.setTitle("关闭");
					normalDia.setMessage("确定要关闭吗?");
					normalDia.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {					
					Main.this.finish();
					}
					});
					normalDia.setNegativeButton("取消",new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
					});
					normalDia.create().show();
					break;
		}
		return true;
	}
	/** * 判断网络是否可用 * 
	 * @param context 
	 * @return  */ 
	public boolean isNetworkConnected(Context context) { 
		if (context != null) { 
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
			.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo(); 
			if (mNetworkInfo != null) { 
				return mNetworkInfo.isAvailable(); 
			} 
		} 
		return false;     
	} 
	@Override
	public void onClick(View v) {
	return;
	}
	/**
	 * Request codes tell results apart in onActivityResult and must stay distinct from 100 and
	 * 101.
	 */
	private static final int CAPTURE_RESULTCODE = 1;  
	private static final int CAPTURE_SCAN_RESULT = 9;  
	private static final int FILECHOOSER_TAKEPICTURE = 4;
	/**
	 * Pending callback of a page file input. It is given one value, a Uri or null, and then
	 * cleared in onActivityResult or on dialog cancel.
	 */
	private ValueCallback<Uri> mUploadMessage;

	    /**
	     * acceptType is not read; the chooser always allows any type.
	     */
	    private void chooseFile4InputFile(String acceptType)
	    {
	        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	        intent.addCategory(Intent.CATEGORY_OPENABLE);
	        intent.setType("*/*");
	        startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILECHOOSER_TAKEPICTURE);
	    }

	    private void takePicture4InputFile() {
	        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        takePictureIntent.putExtra(Intent.EXTRA_TITLE, "拍照");
	        takePictureIntent.putExtra("mime_type", "image/png");
	        startActivityForResult(takePictureIntent, FILECHOOSER_TAKEPICTURE);
	    }

	    /**
	     * Item 0 opens the camera and any other item opens the chooser. Cancelling sends null, so
	     * the page's file input is not left waiting.
	     */
	    private void showMenu4InputFile(final String acceptType)
	    {
	        String[] menus = new String[]{ "拍照", "相册" };
	        Dialog dialog = new AlertDialog.Builder(this).setItems(menus, new DialogInterface.OnClickListener() {
	        	            @Override
	        	            public void onClick(DialogInterface dialog, int which) {
	        	                switch (which) {
	        	                    case 0:
	        	                        takePicture4InputFile();
	        	                        break;

	        	                    default:
	        	                        chooseFile4InputFile(acceptType);
	        	                        break;
	        	                }
	        	            }
	        	        }).create();

	        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	                mUploadMessage.onReceiveValue(null);
	                mUploadMessage = null;
	            }
	        });
	        dialog.show();
	    }
	public class CustomWebChromeClient extends WebChromeClient {

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, null, null);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			openFileChooser(uploadMsg, acceptType, null);
		}

		        /**
		         * Every openFileChooser overload ends here and goes straight to the camera.
		         */
		        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		            Log.d("BankkaActivity", "acceptType=" + acceptType + ",capture=" + capture);
		            mUploadMessage = uploadMsg;
		            takePicture4InputFile();
		        }

		/**
		 * Adapts the array callback to the single-Uri path, with null staying null on cancel;
		 * returning true claims the request.
		 */
		@Override
		public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			openFileChooser(new ValueCallback<Uri>() {
				@Override
				public void onReceiveValue(Uri value) {
					filePathCallback.onReceiveValue(value == null ? null : new Uri[]{ value });
				}
			});
			return true;
		}
	}
	private class MyWebViewClient extends WebViewClient
	{	
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		}
		@Override
		//点击 webVIew 中本站的链接还是由自己的 WebView 来响应，其他网站的链接调用系统的浏览器（其页面不能调用 MyBrowserAPI）
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Links on the same host as the start URL stay in this WebView, where MyBrowserAPI is
			// available; other hosts open in an external app.
			if (Uri.parse(Main.this.url).getHost().equals(Uri.parse(url).getHost()))
				view.loadUrl(url);
			else
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url){
			super.onPageFinished(view, url);
			// Hides the progress bar after the first page load; nothing in this class shows it
			// again.
			bar.setVisibility(View.GONE);

		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
             super.onReceivedError(view, errorCode, description, failingUrl);

              // Replaces the failed page with the bundled error page.
              view.loadUrl("file:///android_asset/xcgs_lhsj_error.html");//加载本地错误页面
           }
			
		}
	@Override
	protected void onDestroy() {
		// locationManager is always set when locationlisten is, because initGps assigns both; this
		// stops updates arriving after destroy.
		if (locationlisten != null)
			locationManager.removeUpdates(locationlisten);
		super.onDestroy();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // 监听返回键操作   
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	        // A press more than 2000 ms after the last recorded one shows the toast, and a second
	        // press within 2000 ms exits. Back never walks WebView history; the Back button does
	        // that.
	        if ((System.currentTimeMillis() - mExitTime) > 2000)
	        {
	        	Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show(); 
	        	mExitTime = System.currentTimeMillis();
	        }
	        else
	        {
	        	finish();
	        }
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	// 转义后再拼入 javascript: 字符串，防止扫码内容注入脚本
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	@SuppressWarnings("unused")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			switch(requestCode) {
						case  FILECHOOSER_TAKEPICTURE:
			            if (null != mUploadMessage) {
							Uri result=null;
							// On cancel, or when external storage is not mounted, result stays
							// null, and the callback still receives it below.
							if (resultCode == RESULT_OK
									&& Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
									) {
			            	FileOutputStream fileOutputStream = null;
			                try {
					            File dir = Environment.getExternalStorageDirectory();
					            File pathname = new File(dir, "Xf/temp");
					             
					            if (!pathname.exists()) {
					                pathname.mkdirs();
					            }
							   // The specified file.
								File fileFullName = new File(pathname, "filechoosertmp.PNG");
						            	// The camera was started without an output file, so it
						            	// returns only a small Bitmap in the "data" extra; each
						            	// capture overwrites the same PNG.
						            	Bitmap bit = (Bitmap) data.getExtras().get("data");
				                        fileOutputStream = new FileOutputStream(fileFullName);
				                        bit.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
				                        fileOutputStream.close();
				                        // Cleared after closing so the finally block does not
				                        // close the stream a second time.
				                        fileOutputStream = null;
				                        result = Uri.fromFile(fileFullName);
			                }catch (final Exception ex) {
			                    Log.e(TAG, String.format("处理TakePicture图片数据出错.%s", ex.getMessage()));
			                } 
			                finally {
			                    if (fileOutputStream != null){
			                    	try {
			                    		fileOutputStream.close();
			                    	}catch (IOException ex){
			                    		Log.e(TAG, String.format("关闭TakePicture图片数据出错.%s", ex.getMessage()));
			                    	}
			                    }				                  	
			                }
		            	}		
			                // Runs whether or not saving succeeded, so the file input always gets
			                // an answer.
			                mUploadMessage.onReceiveValue(result);
			                mUploadMessage = null;
			            }
						
			            break;
						//上传影像  返回的值
			            case  Get_CAPTURE_RESULTCODE:
			            if (resultCode == RESULT_OK  ) {
			            	// The file name returned by CramerProActivity replaces the one the
			            	// page sent and goes back together with the stored type and p1–p3.
			            	phpFileName = data.getExtras().getString("filename");	            	    	 
			            	webView.loadUrl("javascript:ReturnData(" + "'"+phpFileName+"','"+phpFileType+"','"+phpP1+"','"+phpP2+"','"+phpP3+"')");
			            }
			            break;
					case CAPTURE_SCAN_RESULT:
						if(resultCode==RESULT_OK)
						{
							// The scanned text is escaped because a quote or line break in it
							// would end the quoted JavaScript argument.
							scanResult=  data.getExtras().getString("scanResult");	            	    	 
							webView.loadUrl("javascript:ReturnQrCode(" + "'"+escapeJs(scanResult)+"','"+parm1+"','"+parm2+"','"+parm3+"','"+parm4+"')");
						}
						else
						{
							// Clearing this makes the next ScanQr call return "" after a cancelled
							// scan.
							scanResult="";
						}
					break;
					case CAPTURE_RESULTCODE:
						if (resultCode == RESULT_OK) {
								webView.loadUrl("javascript:changepath(" + "'"+fullFileName+"')");
					    } 
						else
						{
							// The page receives the text 'null' when the capture did not succeed.
							webView.loadUrl("javascript:changepath(" + "'null')");
						}
					break;
					// Back from location settings: when forced, the GPS check runs again and
					// reopens settings if GPS is still off; otherwise updates are requested either
					// way.
					case 101:
						if (forcedOpenGps == 1) {
							openGPSSettings();
			            } else {
			            	getLocation();
			            }
					break;
			}
	}
	/**
	 * The four toolbar buttons map to WebView history, reload and closing the activity.
	 */
	class BackListener implements View.OnClickListener{  
	        @Override  
	        public void onClick(View v) {  
	        	webView.goBack();
	        }  
	    }  
	class ForwardListener implements View.OnClickListener{  
        @Override  
        public void onClick(View v) {  
        	webView.goForward();
        }  
    } 
	class RefreshListener implements View.OnClickListener{  
        @Override  
        public void onClick(View v) {  
        	webView.reload();
        }  
    } 
	class FinishListener implements View.OnClickListener{  
        @Override  
        public void onClick(View v) {  
        	Main.this.finish();
        }  
    }
	/**
	 * The upload callbacks required by the interface have empty bodies.
	 */
	@Override
	   public void initUpload(int fileSize) {

   }
	@Override
	public void onUploadDone(int responseCode, String message) {
		
	}
	@Override
	public void onUploadProcess(int uploadSize) {
		
	}
	
}
