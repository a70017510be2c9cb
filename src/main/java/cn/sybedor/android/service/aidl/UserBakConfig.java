package cn.sybedor.android.service.aidl;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.sybedor.android.service.impl.backup.BackupConfig;
import cn.sybedor.android.service.impl.backup.BakConfigManager;
import cn.sybedor.android.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;


/**
 * Parcelable snapshot of one account's backup settings. It can be built from a Bundle, a Parcel or
 * a BackupConfig, and handed back as a Bundle or a Parcel.
 */
public class UserBakConfig implements Parcelable {

	/**
	 * Parcelable requires a public static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new UserBakConfigCreator();	
	
	private String account;
	private boolean enabled;
	/** Backups wait for Wi-Fi unless set otherwise, as the transport's backup uploads do. */
	private boolean onlyWifi = true;
	private ArrayList baks;
	
	public UserBakConfig() {
		super();
		baks = new ArrayList();
	}
	
	public UserBakConfig(Bundle data) {
		this();
		loadFromBundle(data);
	}
	
	UserBakConfig(Parcel parcel) {
		this();
		readFromParcel(parcel);
	}
	
	public UserBakConfig(BackupConfig config) {
		this();
		loadFromBackupConfig(config);
	}
	
	private void loadFromBundle(Bundle data) {
		// Without this class loader, getParcelableArrayList cannot unmarshal the BakInfo entries.
		data.setClassLoader(getClass().getClassLoader());
		account = data.getString("extra_account");
		enabled = data.getBoolean("extra_enabled");
		onlyWifi = data.getBoolean("extra_onlywifi");
		// This replaces the list created by this() with whatever the bundle holds under the key.
		baks = data.getParcelableArrayList("extra_baks");
	}
	
	/**
	 * The read order must match writeToParcel: account, enabled, onlyWifi, then the list.
	 */
	private void readFromParcel(Parcel parcel) {
		account = parcel.readString();
		// Booleans travel as ints, and any non-zero value reads as true.
		enabled = parcel.readInt() != 0;
		onlyWifi = parcel.readInt() != 0;
		// readList appends into the empty list made by this().
		parcel.readList(baks, getClass().getClassLoader());
	}
	
	/**
	 * Each BackupInfo is copied field by field into a BakInfo (a known folder is an auto entry),
	 * and extra is not carried over. A null info list leaves baks empty.
	 */
	private void loadFromBackupConfig(BackupConfig config) {
		account = config.getAccount();
		enabled = config.isEnabled();
		onlyWifi = config.isOnlyWifi();
		baks = new ArrayList();
		
		List infos = config.getBackupInfos();
		if (infos != null) {
			for(BackupInfo bakInfo : (List<BackupInfo>) infos) {
				BakInfo backup = new BakInfo();
				backup.option = bakInfo.option;
				backup.enabled = bakInfo.enabled;
				backup.mode = bakInfo.mode;
				backup.path = bakInfo.path;
				backup.name = bakInfo.name;
				backup.isAuto = !bakInfo.custom;
				backup.extra = null;
				baks.add(backup);
			}
		}
	}
	
	/**
	 * These keys must stay identical to the ones read in loadFromBundle.
	 */
	public Bundle toBundle() {
		Bundle data = new Bundle();
		data.putString("extra_account", account);
		data.putBoolean("extra_enabled", enabled);
		data.putBoolean("extra_onlywifi", onlyWifi);
		data.putParcelableArrayList("extra_baks", baks);
		return data;
	}
	
	public void saveConfig(Context context) {
		BakConfigManager.getInstance(context).saveUserConfig(
				account, this);
	}
	
	/**
	 * @param account the account to set
	 */
	public void setAccount(String account) {
		this.account = account;
	}
	
	/**
	 * @param baks the baks to set
	 */
	public void setBaks(ArrayList baks) {
		this.baks = baks;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Finds the backup information whose path equals the given path
	 * or is a prefix of it.
	 */
	public BakInfo findBakInfo(String path) {
		// A null or empty path never matches. Otherwise the first entry in list order wins, and a
		// prefix match counts: entry "/a" matches "/a/b".
		if (!TextUtils.isEmpty(path)) {
			for(BakInfo bakInfo : (ArrayList<BakInfo>) getBaks()) {
				if (FileUtils.isSubPath(bakInfo.path, path)) {
					return bakInfo;
				}
			}
		}
		
		return null;
	}

	/**
	 * @param onlyWifi the onlyWifi to set
	 */
	public void setOnlyWifi(boolean onlyWifi) {
		this.onlyWifi = onlyWifi;
	}

	/**
	 * @return true if backup is enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return true if only upload in Wifi Environment.
	 */
	public boolean isOnlyWifi() {
		return onlyWifi;
	}

	/**
	 * Find related backup information from this config,
	 * given a file path, its parent path or one of its children.
	 * 
	 * @param path the file path or pathname.
	 * @return True if find backup information.
	 * @see BakInfo
	 */
	public boolean hasRelatedBak(String path) {
		// Unlike findBakInfo, this also matches when the path is an ancestor of an entry: path
		// "/a" matches entry "/a/b".
		if (!TextUtils.isEmpty(path)) {
			for(BakInfo bakInfo : (ArrayList<BakInfo>) getBaks()) {
				if (FileUtils.isSubPath(bakInfo.path, path) || FileUtils.isSubPath(path, bakInfo.path)) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * @return the baks
	 */
	public ArrayList getBaks() {
		return baks;
	}
	
	/**
	 * Check if the file specifically should be backup.
	 * @param filePath the file path
	 * @return true if backup is enabled and the matching backup information is enabled.
	 */
	public boolean needsBackup(String filePath) {
		// The global switch is checked first, so a disabled config ignores per-entry flags.
		if (!enabled) {
			return false;
		}
		
		BakInfo info = findBakInfo(filePath);
		if (info != null && info.enabled) {
			return true;
		}
		
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel.
		dest.writeString(account);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(onlyWifi ? 1 : 0);
		
		dest.writeList(baks);
	}

}
