/*
 * Rebuilds Result objects from a parcel through Result's parcel constructor and sizes Result
 * arrays. The untyped Creator methods forward to the typed ones, so both paths build the same
 * objects.
 */
package cn.sybedor.android.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator for Result. The typed helpers back the untyped Parcelable.Creator methods.
 */
final class ResultCreator implements Parcelable.Creator {

	public Result newResult(Parcel source) {
		return new Result(source);
	}

	public Result[] newResultArray(int size) {
		return new Result[size];
	}

	@Override
	public Object createFromParcel(Parcel source) {
		return newResult(source);
	}

	@Override
	public Object[] newArray(int size) {
		return newResultArray(size);
	}

}
