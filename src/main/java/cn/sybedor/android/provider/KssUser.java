/*
 * Holds one account's stored credentials and profile as a row of the kss_user table, read and
 * written through the content resolver. Each instance keeps two ContentValues: values mirrors the
 * row as last read or committed, and changedValues holds pending edits. Getters read a pending
 * edit first and fall back to values, while setters record a key only when it differs from values.
 * commitChange then inserts the row when no id is known, or updates it by id, and folds the edits
 * into values. Setters therefore reach the provider only after commitChange.
 */
package cn.sybedor.android.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.sdk.model.SybedorUser;
import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.sdk.oauth.ServerRoot;
import cn.sybedor.android.sdk.oauth.TokenSession;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.aidl.UserInfo;
import cn.sybedor.android.utils.ColumnNames;
import cn.sybedor.android.utils.TableBuilder2;
import cn.sybedor.android.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.LangUtils;

public class KssUser implements BaseColumns {
	private static final String LOG_TAG = "KssUser";
	
    public static final String DATABASE = "kssuser.db";
    public static final int DATABASE_VERSION = 3;
    public static final String TABLE_NAME = "kss_user";
    public static final String QUOTA_USED = "quota_used";
    public static final String TOKEN_TIME = "token_time";

    public static final String CONTENT_NAME = "user";
    
    private static final String WHERE = 
    	ColumnNames.buildWhere("account");
    
    public static final TableBuilder2 BUILDER = new UserTableBuilder();
    
    /**
     * Row id, or -1 while the account has no stored row; commitChange inserts when it is negative.
     */
    private long id;
    /**
     * Last known stored state of the row.
     */
    private final ContentValues values;
    /**
     * Edits not yet written; a key here overrides the same key in values.
     */
    private final ContentValues changedValues;
    
    /**
     * Reused by getInfo, so each call refills and returns this same object.
     */
    private UserInfo mInfo;
    
    /**
     * Built on first use from the provider base URI.
     */
    private static Uri sContentUri = null;
    
    public static Uri getContentUri() {
    	if (sContentUri == null) {
    		sContentUri = Uri.withAppendedPath(KssProvider.getBaseUri(), CONTENT_NAME);
    	}
    	return sContentUri;
    }
    
    /**
     * Used only for an account with no row: id is -1 and the lower-cased account is a pending
     * change, so the first commitChange inserts the row with it, e.g. "Bob@Mail" is stored as
     * "bob@mail".
     */
    private KssUser(String account) {
    	this.id = -1;
    	this.values = new ContentValues();
    	this.changedValues = new ContentValues();
    	
    	changedValues.put("account", account.toLowerCase());
    }
    
    /**
     * Copies every user column of the cursor's current row, leaving nothing pending;
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is absent.
     */
    public KssUser(Cursor cursor) {
    	this.id = cursor.getInt(
    			cursor.getColumnIndexOrThrow(_ID));
    	this.values = new ContentValues();
    	this.changedValues = new ContentValues();
    	
    	values.put("account", cursor.getString(
    			cursor.getColumnIndexOrThrow("account")));
    	values.put("root", cursor.getString(
    			cursor.getColumnIndexOrThrow("root")));
    	values.put("cus_token", cursor.getString(
    			cursor.getColumnIndexOrThrow("cus_token")));
    	values.put("cus_secret", cursor.getString(
    			cursor.getColumnIndexOrThrow("cus_secret")));
    	values.put("token", cursor.getString(
    			cursor.getColumnIndexOrThrow("token")));
    	values.put("secret", cursor.getString(
    			cursor.getColumnIndexOrThrow("secret")));
    	values.put(TOKEN_TIME, cursor.getLong(
    			cursor.getColumnIndexOrThrow(TOKEN_TIME)));
    	
    	values.put("user_id", cursor.getLong(
    			cursor.getColumnIndexOrThrow("user_id")));
    	values.put("user_name", cursor.getString(
    			cursor.getColumnIndexOrThrow("user_name")));
    	values.put("max_file_size", cursor.getLong(
    			cursor.getColumnIndexOrThrow("max_file_size")));
    	values.put("quota_total", cursor.getLong(
    			cursor.getColumnIndexOrThrow("quota_total")));
    	values.put(QUOTA_USED, cursor.getLong(
    			cursor.getColumnIndexOrThrow(QUOTA_USED)));
    	values.put("quota_recycled", cursor.getLong(
    			cursor.getColumnIndexOrThrow("quota_recycled")));
    	values.put("last_login_date", cursor.getLong(
    			cursor.getColumnIndexOrThrow("last_login_date")));
    	values.put("phone_number", cursor.getString(
    			cursor.getColumnIndexOrThrow("phone_number")));
    	values.put("e_mail", cursor.getString(
    			cursor.getColumnIndexOrThrow("e_mail")));
    }
    
    public static List getUserList(ContentResolver resolver) {
    	Cursor cursor = null;
    	List result = new ArrayList();
    	try {
    		// Sorted by last_login_date descending, so the most recent login comes first.
    		cursor = resolver.query(KssUser.getContentUri(), null, 
    				null, null, "last_login_date DESC");
        	// Moving back from the start keeps the cursor before the first row, so the loop visits
        	// every row from the first.
        	cursor.moveToPrevious();
        	while (cursor.moveToNext()) {
        		result.add(new KssUser(cursor));
        	}
    	} catch (Exception e) {
    		// Return the users read so far.
		} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	return result;
    }
    
    public static KssUser getUser(ContentResolver resolver, String account) {
    	// Lower-casing matches the private constructor, so lookups ignore the case of the account.
    	account = account.toLowerCase();
    	Cursor cursor = null;
    	KssUser result = null;
    	try {
    		cursor = resolver.query(KssUser.getContentUri(), 
    				null, WHERE, new String[] {account}, null);
			// With no matching row, a new unsaved instance is returned; null comes back only when
			// the query or the read throws.
			if (cursor.moveToFirst()) {
				result = new KssUser(cursor);
	    	} else {
	    		result = new KssUser(account);
	    	}
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "Failed create kssUser by " + 
    				(cursor == null ? "null" : DatabaseUtils.dumpCursorToString(cursor)), e);
		} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	return result;
    }
    
    public void delete(ContentResolver resolver) {
    	// An id of zero or less means no stored row, so nothing is deleted.
    	if (id > 0) {
    		resolver.delete(ContentUris.withAppendedId(getContentUri(), id), 
    				null, null);
    		// The deleted row's values become pending changes and values is emptied; id keeps its
    		// old number.
    		changedValues.putAll(values);
    		values.clear();
    	}
    }
    
    /**
     * Resets credentials and profile through the setters, so only fields that differ from the
     * stored row become pending; account is left as it is and nothing is written until
     * commitChange.
     */
    public void clean() {
    	setString("root", "");
    	setString("cus_token", "");
    	setString("cus_secret", "");
    	setString("token", "");
    	setString("secret", "");
    	setLong(TOKEN_TIME, -1);
    	
    	setString("phone_number", "");
    	setString("e_mail", "");
    	setLong("user_id", -1);
    	setString("user_name", "");
    	setLong("max_file_size", -1);
    	setLong("quota_total", -1);
    	setLong(QUOTA_USED, -1);
    	setLong("quota_recycled", -1);
    	setLong("last_login_date", -1);
    }
    
    public void commitChange(ContentResolver resolver) {
    	// With no pending edits this does nothing, not even an insert for an unsaved account.
    	if (changedValues.size() > 0) {
    		if (id < 0) {
    			Uri uri = resolver.insert(getContentUri(), changedValues);
    			// The new row id is read from the URI the provider insert returns.
    			id = ContentUris.parseId(uri);
    		} else {
    			resolver.update(ContentUris.withAppendedId(getContentUri(), id), 
    					changedValues, null, null);
    		}
    		// After the write, values holds the merged state and changedValues is empty, so the
    		// getters return the same results as before.
    		values.putAll(changedValues);
    		changedValues.clear();
    	}
    }
    
    /**
     * Reloads values from the row with this id; pending edits in changedValues are kept and still
     * take precedence.
     */
    protected void sync(ContentResolver resolver) {
    	if (id >= 0) {
    		Cursor cursor = resolver.query(
    				ContentUris.withAppendedId(getContentUri(), id), 
    				null, null, null, null);
    		if (cursor.moveToFirst()) {
    			values.put("account", cursor.getString(
    	    			cursor.getColumnIndexOrThrow("account")));
    	    	values.put("root", cursor.getString(
    	    			cursor.getColumnIndexOrThrow("root")));
    	    	values.put("cus_token", cursor.getString(
    	    			cursor.getColumnIndexOrThrow("cus_token")));
    	    	values.put("cus_secret", cursor.getString(
    	    			cursor.getColumnIndexOrThrow("cus_secret")));
    	    	values.put("token", cursor.getString(
    	    			cursor.getColumnIndexOrThrow("token")));
    	    	values.put("secret", cursor.getString(
    	    			cursor.getColumnIndexOrThrow("secret")));
    	    	values.put(TOKEN_TIME, cursor.getLong(
    	    			cursor.getColumnIndexOrThrow(TOKEN_TIME)));
    	    	
    	    	values.put("user_id", cursor.getLong(
    	    			cursor.getColumnIndexOrThrow("user_id")));
    	    	values.put("user_name", cursor.getString(
    	    			cursor.getColumnIndexOrThrow("user_name")));
    	    	values.put("max_file_size", cursor.getLong(
    	    			cursor.getColumnIndexOrThrow("max_file_size")));
    	    	values.put("quota_total", cursor.getLong(
    	    			cursor.getColumnIndexOrThrow("quota_total")));
    	    	values.put(QUOTA_USED, cursor.getLong(
    	    			cursor.getColumnIndexOrThrow(QUOTA_USED)));
    	    	values.put("quota_recycled", cursor.getLong(
    	    			cursor.getColumnIndexOrThrow("quota_recycled")));
    	    	values.put("last_login_date", cursor.getLong(
    	    			cursor.getColumnIndexOrThrow("last_login_date")));
    	    	values.put("phone_number", cursor.getString(
    	    			cursor.getColumnIndexOrThrow("phone_number")));
    	    	values.put("e_mail", cursor.getString(
    	    			cursor.getColumnIndexOrThrow("e_mail")));
    		} else {
    			// The row is gone, so the instance returns to the unsaved state and the next
    			// commitChange inserts.
    			values.clear();
    			id = -1;
    		}
    		cursor.close();
    	}
    }
    
    /**
     * Returns the pending edit if there is one, else the stored value, else null.
     */
    private String getString(String key) {
    	String value = changedValues.getAsString(key);
    	if (value == null) {
    		value = values.getAsString(key);
    	}
    	return value;
    }
    
    /**
     * Writing back the stored value cancels a pending edit: with stored token "a",
     * setString("token", "b") followed by setString("token", "a") leaves no pending token.
     */
    private void setString(String key, String value) {
    	if (LangUtils.equals(values.getAsString(key), value)) {
    		changedValues.remove(key);
    	} else {
    		changedValues.put(key, value);
    	}
    }
    
    /**
     * A key missing from both maps yields -1, the same value clean uses for unset numbers.
     */
    public long getLong(String key) {
    	Long value = changedValues.getAsLong(key);
    	if (value == null) {
    		value = values.getAsLong(key);
    	}
    	return value == null ? -1 : value;
    }
    
    public void setLong(String key, long value) {
    	// The long is boxed and compared with the stored Long; a missing stored value never
    	// matches, so the key becomes pending.
    	if (LangUtils.equals(values.getAsLong(key), value)) {
    		changedValues.remove(key);
    	} else {
    		changedValues.put(key, value);
    	}
    }
    
    public String getAccount() {
    	return getString("account");
    }
    
    /**
     * Clears root and the custom consumer pair, so getSession falls back to the config's empty
     * session for this token.
     */
    public void setToken(String token, String secret) {
    	setString("root", "");
    	setString("cus_token", "");
    	setString("cus_secret", "");
    	setString("token", token);
    	setString("secret", secret);
    	// TOKEN_TIME records when the token was set.
    	setLong(TOKEN_TIME, TimeUtils.now());
    }
    
    public void setToken(ServerRoot root, String cusToken, String cusSecret,
    		String token, String secret) {
    	// root is stored in its string form; getSession parses it back with ServerRoot.fromString.
    	setString("root", String.valueOf(root));
    	setString("cus_token", cusToken);
    	setString("cus_secret", cusSecret);
    	setString("token", token);
    	setString("secret", secret);
    	setLong(TOKEN_TIME, TimeUtils.now());
    }
    
    /**
     * The order is consumer token, consumer secret, token, secret, root; entries are null when
     * never set.
     */
    public String[] getUserSession() {
    	return new String[] {
    			getString("cus_token"), getString("cus_secret"),
    			getString("token"), getString("secret"),
    			getString("root")};
    }
    
    /**
     * Returns null when the token or the secret is empty. Without a custom consumer, the config's
     * empty session is used. An empty root defaults to SYBEDOR.
     */
    public OAuthSession getSession(Context context) {
    	String token = getString("token");
    	String secret = getString("secret");
    	
    	OAuthSession result;
    	if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
    		result = null;
    	} else {
    		String cusToken = getString("cus_token");
    		String cusSecret = getString("cus_secret");
    		String rootDis = getString("root");
    		
    		if (TextUtils.isEmpty(cusToken) || TextUtils.isEmpty(cusSecret)) {
    			result = ConfigFactory.getConfig(context)
    			.generateEmptySession();
    		} else {
	    		ServerRoot root = TextUtils.isEmpty(rootDis) 
	    				? ServerRoot.SYBEDOR : ServerRoot.fromString(rootDis);
	    		result = new TokenSession(cusToken, cusSecret, root);
    		}
    		// The user token and secret are applied to whichever session kind was chosen above.
    		result.setToken(token, secret);
    	}
    	
    	return result;
    }
    
    public UserInfo getInfo() {
    	UserInfo result;
    	String name = getString("user_name");
    	long quota = getLong("quota_total");
    	// The profile counts as absent only when the name is empty and quota_total is zero or
    	// less, for example -1 after clean.
    	if (TextUtils.isEmpty(name) && quota <= 0) {
    		result = null;
    	} else {
    		if (mInfo == null) {
    			mInfo = new UserInfo();
    		}
    		
    		mInfo.set(getLong("user_id"), 
    				name, 
    				getLong("max_file_size"),
    				quota, 
    				getLong(QUOTA_USED),
    				getLong("quota_recycled"),
    				getString("phone_number"),
    				getString("e_mail"));

    		result = mInfo;
    	}
    	return result;
    }
    
    public void setInfo(SybedorUser info) {
    	// The argument order differs from the fields: mobile and e_mail are passed before the size
    	// and quota figures.
    	setInfo(info.user_id, info.user_name, info.mobile, info.e_mail, 
    			info.max_file_size, info.quota_total, info.quota_used, 
    			info.quota_recycled);
    }
    
    public void setInfo(long userId, String userName, String phoneNumber, 
    		String eMail, long MaxFileSize, long quota, long quotaUsed, 
    		long quotaRecycled) {
    	setLong("user_id", userId);
    	setString("user_name", userName);
    	setLong("max_file_size", MaxFileSize);
    	setLong("quota_total", quota);
    	setLong(QUOTA_USED, quotaUsed);
    	setLong("quota_recycled", quotaRecycled);
    	
    	setString("phone_number", phoneNumber);
    	setString("e_mail", eMail);
    }
    
    public void updateLoginDate() {
    	// Wall-clock milliseconds; getUserList orders users by this column.
    	setLong("last_login_date", System.currentTimeMillis());
    }
}
