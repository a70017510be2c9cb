/*
 * Queries the theme server once and reports the result through a ThemeCallback. fetchThemes runs
 * on the caller's thread: it posts the last update time, channel and app version name to the URL
 * in the theme_api_url string resource, parses the reply with ResponseParser, and turns each entry
 * of the info list into a ThemeInfo from its url, begin and end fields. buildRequestInfo gathers
 * device and app details, falling back to fixed values whenever one of them cannot be read.
 */
package cn.sybedor.android.theme;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.norvavio.livespace.R;
import cn.sybedor.android.http.HttpMethod;
import cn.sybedor.android.http.HttpRequest;
import cn.sybedor.android.sdk.api.ApiClient;
import cn.sybedor.android.sdk.core.ResponseParser;
import cn.sybedor.android.sdk.exception.ApiError;
import cn.sybedor.android.sdk.exception.ApiInitException;
import cn.sybedor.android.sdk.model.ApiRequestInfo;
import cn.sybedor.android.utils.ResultItem;
import cn.sybedor.android.utils.ResultList;
import cn.sybedor.android.utils.StorageUtils;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ThemeApi {
	private static ApiRequestInfo buildRequestInfo(Context context, String extra) {
		ApiRequestInfo info = new ApiRequestInfo();
		// Defaults kept when the lookup below fails: SDK level 9 and the largest int as version
		// code. If parsing Build.VERSION.SDK throws, the package lookup is skipped too, so both
		// defaults stay.
		int sdkVersion = 9;
		int versionCode = Integer.MAX_VALUE;
		try {
			sdkVersion = Integer.valueOf(Build.VERSION.SDK);
			PackageManager pkgManager = context.getPackageManager();
			PackageInfo packageInfo = pkgManager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
			Log.e("ThemeApi", "getPackageInfo error", e);
		}

		info.packageName = context.getPackageName();
		info.sdkVersion = String.valueOf(sdkVersion);
		info.versionCode = String.valueOf(versionCode);
		info.extra = extra != null ? extra: "";

		// 渠道
		try {
			info.channel = StorageUtils.getMetaData(context, "UMENG_CHANNEL");
		} catch (Exception e) {
			info.channel = "MyChannel";
			e.printStackTrace();
		}

		// 设备id
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			info.deviceId = tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
			// The literal string "null" is sent, not a null reference, when reading the device id
			// throws.
			info.deviceId = "null";
		}

		// 分辨率
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Width and height in pixels joined by an underscore, e.g. 1080 by 1920 gives "1080_1920".
		info.screenSize = metrics.widthPixels + "_" + metrics.heightPixels;

		return info;
	}
	
	public static void fetchThemes( Context context, String lastUpdateTime, String extra, ThemeCallback callback ) {
		ApiClient sdkClient = ApiClient.getInstance(context);
		ApiRequestInfo requestInfo = buildRequestInfo(context, extra);
		HttpRequest request = new HttpRequest(HttpMethod.POST, context.getString(R.string.theme_api_url));
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("utime",lastUpdateTime));
		String version = null;
		PackageManager pkgManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = pkgManager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			version = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			Log.e("ThemeApi", "getPackageInfo error", e);
		}
		// Channel and version are added only when known; utime is always added, even if null.
		if( requestInfo.channel != null )
			pairs.add(new BasicNameValuePair("channel", requestInfo.channel));
		if( version != null )
			pairs.add(new BasicNameValuePair("version", version));
		request.setParameters(pairs);
		try {
			// A missing or empty reply calls onNoThemes with null; a reply whose result is not
			// "ok", or whose info list is empty, calls onNoThemes with the reply's text.
			Map map = ResponseParser.parse(sdkClient.execute(request));
			if( map == null || map.size() == 0 )
				callback.onNoThemes(null);
			else if( "ok".equals((String) map.get("result")) ) {
				ResultList info = (ResultList)map.get("info");
				
				if( info != null && info.size() > 0 ) {
					ThemeInfo[] themes = new ThemeInfo[info.size()];
					for( int i = 0; i < info.size(); i++ ) {
						ResultItem item = (ResultItem)info.get(i);
						ThemeInfo themeInfo = new ThemeInfo((String)item.get("url"),(String)item.get("begin"),(String)item.get("end"));
						themes[i] = themeInfo;
					}
					callback.onThemesFetched(map.toString(), themes);
				} else {
					callback.onNoThemes(map.toString());
				}
			} else
				callback.onNoThemes(map.toString());
		} catch (ApiInitException e) {
			// On these errors neither callback method runs, so ThemeUpdateCallback does not mark
			// the theme as updated.
			Log.e("ThemeApi", "theme request error", e);
		} catch (InterruptedException e) {
			Log.e("ThemeApi", "theme request error", e);
		} catch (ApiError e) {
			Log.e("ThemeApi", "theme request error", e);
		}
		
	}
}
