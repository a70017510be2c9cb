/*
 * Parses a push reply in the constructor and keeps the raw JSON, so cursors can be read later by
 * type name.
 */
package cn.sybedor.android.sdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A push server reply: which cursors changed, their new values and the device that changed them.
 */
public class PushMessage {
	private final PushType[] mTypes;
	private final String mDeviceId;
	private final JSONObject mJson;

	public PushMessage(JSONObject json) {
		mJson = json;
		mDeviceId = json.optString("device", null);
		List<PushType> types = new ArrayList<PushType>();
		JSONArray names = json.optJSONArray("types");
		// Names that match no PushType are skipped, so ["file", "x"] gives just file; a missing
		// array gives an empty result.
		for (int i = 0; names != null && i < names.length(); i++) {
			for (PushType type : PushType.values())
				if (type.name().equals(names.optString(i)))
					types.add(type);
		}
		mTypes = types.toArray(new PushType[types.size()]);
	}

	public PushType[] getTypes() {
		return mTypes;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	/**
	 * The cursor is looked up under the type's name, so share reads the "share" key; the result is
	 * null when that key is absent.
	 */
	public String getCursor(PushType type) {
		return mJson.optString(type.name(), null);
	}
}
