package cn.sybedor.android.utils;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import java.util.Set;

/**
 * The editor of PrefsUtils: a SharedPreferences.Editor that can also put a Bundle.
 */
public class PrefsEditor implements SharedPreferences.Editor {

    private final SharedPreferences.Editor mEditor;

    PrefsEditor(SharedPreferences.Editor editor) {
        mEditor = editor;
    }

    /**
     * Stores the Bundle as its marshalled Parcel in Base64; PrefsUtils.getBundle reads it back.
     */
    public PrefsEditor putBundle(String key, Bundle value) {
        if (value == null)
            return remove(key);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(value);
            mEditor.putString(key, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP));
        } finally {
            parcel.recycle();
        }
        return this;
    }

    @Override
    public PrefsEditor putString(String key, String value) {
        mEditor.putString(key, value);
        return this;
    }

    @Override
    public PrefsEditor putStringSet(String key, Set<String> values) {
        mEditor.putStringSet(key, values);
        return this;
    }

    @Override
    public PrefsEditor putInt(String key, int value) {
        mEditor.putInt(key, value);
        return this;
    }

    @Override
    public PrefsEditor putLong(String key, long value) {
        mEditor.putLong(key, value);
        return this;
    }

    @Override
    public PrefsEditor putFloat(String key, float value) {
        mEditor.putFloat(key, value);
        return this;
    }

    @Override
    public PrefsEditor putBoolean(String key, boolean value) {
        mEditor.putBoolean(key, value);
        return this;
    }

    @Override
    public PrefsEditor remove(String key) {
        mEditor.remove(key);
        return this;
    }

    @Override
    public PrefsEditor clear() {
        mEditor.clear();
        return this;
    }

    @Override
    public boolean commit() {
        return mEditor.commit();
    }

    @Override
    public void apply() {
        mEditor.apply();
    }
}
