/*
 * Rebuilds BakInfo objects from a Parcel and allocates BakInfo arrays, with the untyped
 * Parcelable.Creator overrides forwarding to these typed helpers.
 */
package cn.sybedor.android.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

final class BakInfoCreator implements Parcelable.Creator {

	public BakInfo newBakInfo(Parcel source) {
		return new BakInfo(source);
	}

	public BakInfo[] newBakInfoArray(int size) {
		return new BakInfo[size];
	}

	@Override
	public Object createFromParcel(Parcel source) {
		return newBakInfo(source);
	}

	@Override
	public Object[] newArray(int size) {
		return newBakInfoArray(size);
	}

}
