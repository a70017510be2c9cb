/*
 * Rebuilds a ThemeInfo from a Parcel by reading three strings, url, begin and end, which must come
 * in the same order they were written.
 */
package cn.sybedor.android.theme;

import android.os.Parcel;
import android.os.Parcelable;

final class ThemeInfoCreator implements Parcelable.Creator<ThemeInfo> {

	@Override
	public ThemeInfo createFromParcel(Parcel source) {
		return new ThemeInfo(source.readString(), source.readString(), source.readString());
	}

	@Override
	public ThemeInfo[] newArray(int size) {
		return null;
	}

}
