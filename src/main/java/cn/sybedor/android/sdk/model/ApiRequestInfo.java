/*
 * Plain mutable holder of client descriptors as strings; nothing here fills or checks any field.
 */
package cn.sybedor.android.sdk.model;

/**
 * What a request tells about the app and device.
 */
public class ApiRequestInfo {
	public String packageName;
	public String sdkVersion;
	public String versionCode;
	public String extra;
	public String channel;
	public String deviceId;
	public String screenSize;
}
