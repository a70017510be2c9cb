/*
 * Rebuilds UserBakConfig objects from a parcel through UserBakConfig's parcel constructor and
 * sizes its arrays. The untyped Creator methods forward to the typed ones, so both paths yield
 * identical objects.
 */
package cn.sybedor.android.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator for UserBakConfig. The typed helpers back the untyped Parcelable.Creator methods.
 */
final class UserBakConfigCreator implements Parcelable.Creator {

	public UserBakConfig newUserBakConfig(Parcel source) {
		return new UserBakConfig(source);
	}

	public UserBakConfig[] newUserBakConfigArray(int size) {
		return new UserBakConfig[size];
	}

	@Override
	public Object createFromParcel(Parcel source) {
		return newUserBakConfig(source);
	}

	@Override
	public Object[] newArray(int size) {
		return newUserBakConfigArray(size);
	}

}
