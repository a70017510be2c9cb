/*
 * Holds one int under the preferences key "lastLunchCrashed", read by persistLoad and written back
 * by persistSave through a synchronous commit.
 */
package cn.norvavio.livespace;

import android.content.SharedPreferences;

public class AppCrashState {
	int lastLunchCrashed;
	int isLastLunchCrashed;

	AppCrashState() {

	}

	void persistLoad(SharedPreferences prefers) {
		// When the key is absent, the value starts as 1.
		lastLunchCrashed = prefers.getInt("lastLunchCrashed", 1);
	}

	void persistSave(SharedPreferences prefers) {
		SharedPreferences.Editor edit = prefers.edit();
		edit.putInt("lastLunchCrashed", lastLunchCrashed);
		edit.commit();
	}

	public int getLastLunchCrashed() {
		return lastLunchCrashed;
	}

	public void setLastLunchCrashed(int lastLunchCrashed) {
		this.lastLunchCrashed = lastLunchCrashed;
	}

}
