/*
 * Parcelable backup entry; CREATOR rebuilds it through the package-private Parcel constructor.
 * equals is not overridden, so equalsContent is the field-by-field comparison.
 */
package cn.sybedor.android.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;

/**
 * One backed-up folder of an account's UserBakConfig. An auto entry is one of the known media
 * folders (camera, screenshots, recordings) the config offers; the others are folders the user
 * added.
 */
public class BakInfo implements Parcelable {

    public static final Parcelable.Creator CREATOR = new BakInfoCreator();

    public int option;
    public boolean enabled;
    public int mode;
    public String path;
    public String extra;
    /**
     * The cloud folder the files go to; null for the default one.
     */
    public String remotePath;
    public boolean isAuto;
    public String name;

    public BakInfo() {
    }

    /**
     * The order must match writeToParcel: option, enabled, mode, path, extra, remotePath, isAuto,
     * name. A mismatch shifts every later field.
     */
    BakInfo(Parcel source) {
        // option and mode travel as raw ints; nothing here checks their values.
        option = source.readInt();
        enabled = source.readInt() != 0;
        mode = source.readInt();
        path = source.readString();
        extra = source.readString();
        remotePath = source.readString();
        isAuto = source.readInt() != 0;
        name = source.readString();
    }

    /**
     * True when the folder exists on this device.
     */
    public boolean isAvailable() {
        // Checks the disk on every call; a null path, or a path that names a plain file, gives
        // false.
        return path != null && new File(path).isDirectory();
    }

    /**
     * The known media folders go to the cloud's photo folder.
     */
    public boolean isMediaBak() {
        return isAuto;
    }

    /**
     * True when every field is the same.
     */
    public boolean equalsContent(BakInfo other) {
        // Strings compare with TextUtils.equals, so two null values match; a null other gives
        // false.
        return other != null && option == other.option && enabled == other.enabled
                && mode == other.mode && isAuto == other.isAuto
                && TextUtils.equals(path, other.path) && TextUtils.equals(extra, other.extra)
                && TextUtils.equals(remotePath, other.remotePath)
                && TextUtils.equals(name, other.name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as 1 or 0, which the reader turns back with its nonzero test.
        dest.writeInt(option);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(mode);
        dest.writeString(path);
        dest.writeString(extra);
        dest.writeString(remotePath);
        dest.writeInt(isAuto ? 1 : 0);
        dest.writeString(name);
    }
}
