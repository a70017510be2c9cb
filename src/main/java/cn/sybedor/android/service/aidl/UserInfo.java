/*
 * Carries an account's id, name, file-size limit, quota figures, phone and email over Binder.
 * writeToParcel writes the eight fields in a fixed order of longs and strings, and CREATOR reads
 * them back in that same order through set. Adding or reordering a field therefore means changing
 * both places together.
 */
package cn.sybedor.android.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An account's profile and quota as the cloud reports them.
 */
public class UserInfo implements Parcelable {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            UserInfo info = new UserInfo();
            // Java evaluates arguments left to right, so the reads happen in set's parameter
            // order, which matches the order writeToParcel uses.
            info.set(source.readLong(), source.readString(), source.readLong(), source.readLong(),
                    source.readLong(), source.readLong(), source.readString(), source.readString());
            return info;
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    public long userId;
    public String userName;
    public long maxFileSize;
    public long quotaTotal;
    public long quotaUsed;
    public long quotaRecycled;
    public String phoneNumber;
    public String email;

    public UserInfo() {
    }

    /**
     * Assigns all eight fields at once; CREATOR depends on this parameter order.
     */
    public void set(long userId, String userName, long maxFileSize, long quotaTotal,
            long quotaUsed, long quotaRecycled, String phoneNumber, String email) {
        this.userId = userId;
        this.userName = userName;
        this.maxFileSize = maxFileSize;
        this.quotaTotal = quotaTotal;
        this.quotaUsed = quotaUsed;
        this.quotaRecycled = quotaRecycled;
        this.phoneNumber = phoneNumber;
        this.email = email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userId);
        dest.writeString(userName);
        dest.writeLong(maxFileSize);
        dest.writeLong(quotaTotal);
        dest.writeLong(quotaUsed);
        dest.writeLong(quotaRecycled);
        dest.writeString(phoneNumber);
        dest.writeString(email);
    }
}
