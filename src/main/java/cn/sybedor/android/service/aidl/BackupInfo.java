/*
 * Parcelable settings entry whose parcel format and equality are defined here; CREATOR rebuilds
 * instances through the package-private Parcel constructor.
 */
package cn.sybedor.android.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One backed-up folder of the older per-account backup settings (BackupConfig); UserBakConfig
 * turns these into BakInfos. Two entries are equal when their paths are.
 */
public class BackupInfo implements Parcelable {

    public static final Parcelable.Creator CREATOR = new BackupInfoCreator();

    public String path;
    public String name;
    public boolean enabled;
    /**
     * Added by the user, not one of the known folders.
     */
    public boolean custom;
    public int option;
    public int mode;
    public String extra;

    public BackupInfo() {
    }

    /**
     * Fields are read in the exact order writeToParcel writes them; changing one without the other
     * corrupts every field after the change.
     */
    BackupInfo(Parcel source) {
        path = source.readString();
        name = source.readString();
        // Booleans travel as ints, and any nonzero value reads as true.
        enabled = source.readInt() != 0;
        custom = source.readInt() != 0;
        option = source.readInt();
        mode = source.readInt();
        extra = source.readString();
    }

    @Override
    public boolean equals(Object o) {
        // Only paths are compared, so entries that differ in name or flags are equal; two null
        // paths are equal too.
        return o instanceof BackupInfo && TextUtils.equals(path, ((BackupInfo) o).path);
    }

    @Override
    public int hashCode() {
        // The hash follows path alone, to stay consistent with equals.
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(custom ? 1 : 0);
        dest.writeInt(option);
        dest.writeInt(mode);
        dest.writeString(extra);
    }
}
