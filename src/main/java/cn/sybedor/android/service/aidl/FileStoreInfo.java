/*
 * Holds four strings through setters and getters and carries them across binder calls.
 * writeToParcel and readFromParcel use the same order, and CREATOR builds an empty object and then
 * fills it with readFromParcel. getFile checks the disk each time it is called.
 */
package cn.sybedor.android.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * What the local file service knows of a cloud file: the path asked about, the cloud path, the
 * local copy's path and the sha1 of that copy.
 */
public class FileStoreInfo implements Parcelable {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public FileStoreInfo createFromParcel(Parcel source) {
            // Starting empty and filling through readFromParcel keeps a single reading routine,
            // both for new objects and for refilling existing ones.
            FileStoreInfo info = new FileStoreInfo();
            info.readFromParcel(source);
            return info;
        }

        @Override
        public FileStoreInfo[] newArray(int size) {
            return new FileStoreInfo[size];
        }
    };

    private String path;
    private String remotePath;
    private String localPath;
    private String sha1;

    public FileStoreInfo() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    /**
     * The local copy, or null when there is none on disk.
     */
    public File getFile() {
        if (localPath == null)
            return null;
        // exists is true for directories as well, so a folder at localPath is returned too.
        File file = new File(localPath);
        return file.exists() ? file : null;
    }

    /**
     * Reads the fields back in writeToParcel's order (used for the inout arguments).
     */
    public void readFromParcel(Parcel source) {
        // The order is path, remotePath, localPath, sha1, matching writeToParcel; any field may
        // come back null.
        path = source.readString();
        remotePath = source.readString();
        localPath = source.readString();
        sha1 = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order needs the same change in readFromParcel and in every peer reading
        // the parcel.
        dest.writeString(path);
        dest.writeString(remotePath);
        dest.writeString(localPath);
        dest.writeString(sha1);
    }
}
