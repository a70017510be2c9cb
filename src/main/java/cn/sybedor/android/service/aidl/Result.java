/*
 * Wraps a Bundle that carries one value under "result" and an optional Throwable under "error",
 * and parcels itself as that single Bundle. Each set*Result call overwrites the previous value.
 */
package cn.sybedor.android.service.aidl;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Result implements Parcelable {
	public static final Creator CREATOR = new ResultCreator();
	private Bundle bundle;

	public Result() {
		bundle = new Bundle();
	}

	Result(Parcel parcel) {
		readFromParcel(parcel);
	}

	private void readFromParcel(Parcel parcel) {
		bundle = parcel.readBundle();
		// Sets the class loader so Parcelable or Serializable values in the unparceled Bundle
		// resolve against this app's classes.
		bundle.setClassLoader(getClass().getClassLoader());
	}

	public Throwable getError() {
		return (Throwable) bundle.getSerializable("error");
	}

	public Bundle getBundle() {
		return bundle;
	}

	/**
	 * Returns null instead of throwing if reading the entry raises ClassCastException.
	 */
	public Object getResult() {
		Object obj;
		try {
			return bundle.get("result");
		} catch (final ClassCastException e) {
		}
		obj = null;
		return obj;
	}

	public void setError(Throwable throwable) {
		bundle.putSerializable("error", throwable);
	}

	public void setIntResult(int res) {
		bundle.putInt("result", res);
	}

	public void setParcelableResult(Parcelable parcelable) {
		bundle.putParcelable("result", parcelable);
	}

	public void setStringResult(String res) {
		bundle.putString("result", res);
	}

	public void setStringListResult(ArrayList lists) {
		bundle.putStringArrayList("result", lists);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeBundle(bundle);
	}
}
