/*
 * Rebuilds FileEvent objects from a Parcel and allocates FileEvent arrays, with the untyped
 * Parcelable.Creator overrides forwarding to these typed helpers.
 */
package cn.sybedor.android.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

final class FileEventCreator implements Parcelable.Creator {

	public FileEvent newFileEvent(Parcel source) {
		return new FileEvent(source);
	}

	public FileEvent[] newFileEventArray(int size) {
		return new FileEvent[size];
	}

	@Override
	public Object createFromParcel(Parcel source) {
		return newFileEvent(source);
	}

	@Override
	public Object[] newArray(int size) {
		return newFileEventArray(size);
	}

}
