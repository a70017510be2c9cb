/*
 * An immutable value holding a theme's URL and its begin and end days, which can be written into a
 * Parcel.
 */
package cn.sybedor.android.theme;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One theme of the theme server's list: where its zip is, and the days (yyyyMMdd) it is shown.
 */
public class ThemeInfo implements Parcelable {

	public static final Parcelable.Creator<ThemeInfo> CREATOR = new ThemeInfoCreator();

	private final String url;
	private final String begin;
	private final String end;

	public ThemeInfo(String url, String begin, String end) {
		this.url = url;
		this.begin = begin;
		this.end = end;
	}

	public String getUrl() {
		return url;
	}

	public String getBegin() {
		return begin;
	}

	public String getEnd() {
		return end;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A Creator reading this back must read the three strings in this same order: url, begin,
		// end.
		dest.writeString(url);
		dest.writeString(begin);
		dest.writeString(end);
	}
}
