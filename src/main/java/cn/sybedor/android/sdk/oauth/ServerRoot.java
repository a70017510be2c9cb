/*
 * Two roots whose string form is their lower-case name, so APP_FOLDER gives "app_folder".
 */
package cn.sybedor.android.sdk.oauth;

/**
 * The path space a session works in: the app's own folder or the whole drive.
 */
public enum ServerRoot {
	APP_FOLDER, SYBEDOR;

	/** Null or an unknown name gives SYBEDOR. */
	public static ServerRoot fromString(String name) {
		for (ServerRoot root : values()) {
			// Matching ignores case, so "App_Folder" also yields APP_FOLDER.
			if (root.toString().equalsIgnoreCase(name))
				return root;
		}
		return SYBEDOR;
	}

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
