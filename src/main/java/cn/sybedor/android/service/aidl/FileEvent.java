/*
 * Parcelable pair of an event code and a path. CREATOR rebuilds it from a parcel, and the two
 * fields are written and read in the same order.
 */
package cn.sybedor.android.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A change seen on a watched file: the FileObserver event and the file's full path.
 */
public class FileEvent implements Parcelable {

    public static final Parcelable.Creator CREATOR = new FileEventCreator();

    public int event;
    public String path;

    /**
     * This is the only constructor and it is package-private, so instances are built from a parcel
     * within this package.
     */
    FileEvent(Parcel source) {
        event = source.readInt();
        path = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(event);
        dest.writeString(path);
    }
}
