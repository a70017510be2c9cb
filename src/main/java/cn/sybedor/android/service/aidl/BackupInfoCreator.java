/*
 * Rebuilds BackupInfo objects from a Parcel and allocates BackupInfo arrays, with the untyped
 * Parcelable.Creator overrides forwarding to these typed helpers.
 */
package cn.sybedor.android.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

final class BackupInfoCreator implements Parcelable.Creator {

	public BackupInfo newBackupInfo(Parcel source) {
		return new BackupInfo(source);
	}

	public BackupInfo[] newBackupInfoArray(int size) {
		return new BackupInfo[size];
	}

	@Override
	public Object createFromParcel(Parcel source) {
		return newBackupInfo(source);
	}

	@Override
	public Object[] newArray(int size) {
		return newBackupInfoArray(size);
	}

}
