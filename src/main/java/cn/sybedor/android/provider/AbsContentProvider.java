/*
 * Lets a caller reach a provider's call method in one of two ways. On API levels above 10 it
 * invokes ContentResolver.call by reflection; if that throws, it sends an insert whose
 * ContentValues carry the method, the argument and a Parcel-marshalled Bundle. On the provider
 * side, insert checks isCallUri, unpacks those values and dispatches to call, while every other
 * insert goes to insertItem. One static authority is filled by attachInfo or initAuthority, and
 * getAuthority needs one of them to have run first.
 */
package cn.sybedor.android.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;

import cn.sybedor.android.logging.Logger;
import cn.sybedor.android.utils.ReflectUtils;

abstract class AbsContentProvider extends ContentProvider {

	private static final String CALL_COLUMN_METHOD = "call_method";
	private static final String CALL_COLUMN_ARG = "call_arg";
	private static final String CALL_COLUMN_BUNDLE = "call_bundle";
	
	/**
	 * The bundle column is left out when extras is null, so the provider side reads a null byte
	 * array and unmarshallBundle returns null.
	 */
	private static ContentValues buildCallValues(String method, String arg,
			Bundle extras) {
		ContentValues values = new ContentValues();
		values.put(CALL_COLUMN_METHOD, method);
		values.put(CALL_COLUMN_ARG, arg);
		if (extras != null) {
			values.put(CALL_COLUMN_BUNDLE, marshallBundle(extras));
		}
		return values;
	}
	
	public static Bundle callProvider(ContentResolver resolver, Uri uri,
			String method, String arg, Bundle extras) {
		Bundle result = null;
		boolean called = false;
		// Any failure of the reflective call, including a missing method, leaves called false and
		// falls through to the insert route.
		if (Build.VERSION.SDK_INT > 10) {
			try {
				Object mResultObj = ReflectUtils.invoke(resolver, "call", uri, method,
						arg, extras);
				result = (Bundle) mResultObj;
				called = true;
			} catch (Throwable t) {
				called = false;
			}
		}
		
		// On the insert route the result stays null, since insert only yields a Uri.
		if (!called) {
			// resolver.call not available, pass the call through insert
			ContentValues values = buildCallValues(method, arg, extras);
			resolver.insert(uri, values);
		}
		
		return result;
	}

	private static byte[] marshallBundle(Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		try {
			bundle.writeToParcel(parcel, 0);
			return parcel.marshall();
		} finally {
			parcel.recycle();
		}
	}

	private static Bundle unmarshallBundle(byte[] data) {
		if (data == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the read position at the end of the data; without rewinding,
			// createFromParcel would start reading past it.
			parcel.setDataPosition(0);
			return Bundle.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * A single static slot shared by every subclass in the process.
	 */
	private static String sAuthority;
	public static String getAuthority() {
		if (sAuthority == null) {
			throw new RuntimeException("The method must call after class instantiated by framework.");
		}
		return sAuthority;
	}

	/**
	 * Does nothing once an authority is known. Otherwise it matches klass's fully qualified name
	 * against the provider entries declared for this package, and throws when none matches.
	 */
	public static void initAuthority(Context mContext, Class<?> klass) {
		if (sAuthority == null) {
			ProviderInfo[] infos = null;
			try {
				PackageInfo pi = mContext.getPackageManager().getPackageInfo(
						mContext.getPackageName(), PackageManager.GET_PROVIDERS);
				infos = pi.providers;
			} catch (PackageManager.NameNotFoundException e) {
				Logger.d("AbsContentProvider", "Failed get Package info.", e);
			}

			ProviderInfo info = null;
			if (infos != null) {
				String className = klass.getName();
				for (int i = 0; i < infos.length; ++i) {
					if (className.equals(infos[i].name)) {
						info = infos[i];
						break;
					}
				}
			}
			if (info == null) {
				throw new IllegalArgumentException(
						"Not found the definition for this Provider in AndroidManifest.xml.");
			}
			sAuthority = info.authority;
		}
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// Set unconditionally, so the framework's value replaces any authority that initAuthority
		// stored earlier.
		sAuthority = info.authority;
		super.attachInfo(context, info);
	}
	
	/**
	 * Subclasses return true for URIs that carry packed call requests; with this default every
	 * insert goes to insertItem.
	 */
	protected boolean isCallUri(Uri uri) {
		return false;
	}
	
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		return null;
	}
	
	@Override
	public final Uri insert(Uri uri, ContentValues values) {
		if (isCallUri(uri)) {
			call(values.getAsString(CALL_COLUMN_METHOD),
					values.getAsString(CALL_COLUMN_ARG),
					unmarshallBundle(values.getAsByteArray(CALL_COLUMN_BUNDLE)));
			return null;
		}
		return insertItem(uri, values);
	}
	
	public abstract Uri insertItem(Uri uri, ContentValues values);
}
