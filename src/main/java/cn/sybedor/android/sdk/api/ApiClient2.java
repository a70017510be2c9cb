/*
 * Maps each server operation to one HTTP call built by the private get, post and open helpers,
 * which add the session's consumer key, root and current access token as headers. Sign-in calls
 * store the returned token and secret in the OAuthSession through takeToken, so later calls carry
 * the new token. refreshToken and assignToken then hand the session's token to the listener. JSON
 * replies become the SDK's model objects, and downloads and uploads stream through ApiClient's
 * save and writeFile. A network failure or an error status surfaces as an unchecked ApiError.
 */
package cn.sybedor.android.sdk.api;

import android.content.Context;
import android.os.Bundle;

import cn.sybedor.android.sdk.DocumentType;
import cn.sybedor.android.sdk.OnAccessTokenListener;
import cn.sybedor.android.sdk.SortOrder;
import cn.sybedor.android.sdk.exception.ApiError;
import cn.sybedor.android.sdk.exception.ApiInitException;
import cn.sybedor.android.sdk.model.CommonData;
import cn.sybedor.android.sdk.model.FileSyncInfo;
import cn.sybedor.android.sdk.model.SessionArray;
import cn.sybedor.android.sdk.model.SessionInfo;
import cn.sybedor.android.sdk.model.ShareInfo;
import cn.sybedor.android.sdk.model.SybedorFile;
import cn.sybedor.android.sdk.model.SybedorUser;
import cn.sybedor.android.sdk.model.TokenArray;
import cn.sybedor.android.sdk.oauth.AccessToken;
import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.sdk.oauth.OAuthToken;
import cn.sybedor.android.utils.FileDigest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The client of one user on the cloud server: sign-in and account calls, files by path, shares,
 * change cursors and the push server. Every call is a blocking HTTP call (run it off the main
 * thread); server errors come as SybedorApiException with the server's code.
 */
public class ApiClient2 implements FileApi {
	/**
	 * Read once from resources; each api path is appended to it.
	 */
	private final String mServer;
	private final OAuthSession mSession;
	/**
	 * Guarded by this. It is read under the lock and called outside it, so the listener never runs
	 * with the lock held.
	 */
	private OnAccessTokenListener mAuthListener;

	public ApiClient2(Context context, OAuthSession session) {
		mServer = ApiClient.getServer(context);
		mSession = session;
	}

	public OAuthSession getSession() {
		return mSession;
	}

	public synchronized void setAuthListener(OnAccessTokenListener listener) {
		mAuthListener = listener;
	}

	/** The current access token, or null before sign-in. */
	public String getToken() {
		AccessToken token = mSession.getAccessToken();
		return token == null ? null : token.getToken();
	}

	/*======================== sign-in and account ========================*/

	public void login(String user, String password) {
		// The reply's token and secret replace the session's access token before any later call is
		// made.
		takeToken(post("/oauth/login", "user", user, "password", password));
	}

	public void loginByThirdPart(String token, String appKey, ThirdPartType type) {
		takeToken(post("/oauth/third", "type", type.toString(), "token", token,
				"app_key", appKey));
	}

	/** Exchanges the session's request token (setOauthToken) for an access token. */
	public void requestAccessToken() {
		OAuthToken request = mSession.getOauthToken();
		// A request token must be set on the session first; otherwise this throws without sending
		// anything.
		if (request == null)
			throw new ApiInitException(500001, "No request token");
		takeToken(post("/oauth/access_token", "oauth_token", request.getToken()));
	}

	/** Trades the access token and its secret for a new pair; the listener is told. */
	public void refreshToken() {
		AccessToken token = mSession.getAccessToken();
		if (token == null)
			throw new ApiInitException(500001, "Not signed in");
		// The order is refresh call, then store the new pair, then notify. If the post throws, the
		// session keeps its old token and the listener isn't called.
		takeToken(post("/oauth/refresh", "token", token.getToken(), "secret", token.getSecret()));
		OnAccessTokenListener listener;
		synchronized (this) {
			listener = mAuthListener;
		}
		if (listener != null)
			listener.onAccessToken(mSession.getAccessToken());
	}

	public void refreshAuth() {
		refreshToken();
	}

	public void register(String user, String password) {
		// The reply body is ignored; a failure arrives as an exception from post.
		post("/account/register", "user", user, "password", password);
	}

	public void registerByPhoneNumber(String user, String mobile, String password) {
		post("/account/register", "user", user, "password", password, "mobile", mobile);
	}

	/** Asks the server to send a code to the mobile number (for bindMobile). */
	public void requestRegMobileCode(String mobile) {
		post("/account/mobile_code", "mobile", mobile);
	}

	public void bindEmail(String email, String password) {
		post("/account/bind_email", "email", email, "password", password);
	}

	public void bindMobile(String mobile, String password, String code) {
		post("/account/bind_mobile", "mobile", mobile, "password", password, "code", code);
	}

	public SybedorUser getAccountInfo() {
		return SybedorUser.fromJson(get("/account/info"));
	}

	/** The daily check-in: a Bundle with the quota "bonus" it gave (0 when done already today). */
	public Bundle checkIn() {
		JSONObject json = post("/account/checkin");
		Bundle result = new Bundle();
		// optLong gives 0 for a field missing from the reply.
		result.putLong("bonus", json.optLong("bonus"));
		result.putLong("quota_total", json.optLong("quota_total"));
		return result;
	}

	/**
	 * Issues another access token for this user: a Bundle with "token" and "secret". With
	 * replace this session takes it (the listener is told); with revokeOld the old one dies.
	 */
	public Bundle assignToken(boolean replace, boolean revokeOld) {
		// Captured before anything can replace the session's token.
		String old = getToken();
		JSONObject json = post("/account/assign_token");
		Bundle result = new Bundle();
		result.putString("token", json.optString("token"));
		result.putString("secret", json.optString("secret"));
		// The revoke call runs before takeToken, so it is still sent with the old token in its
		// headers.
		if (revokeOld)
			deleteToken(old);
		if (replace) {
			takeToken(json);
			OnAccessTokenListener listener;
			synchronized (this) {
				listener = mAuthListener;
			}
			if (listener != null)
				listener.onAccessToken(mSession.getAccessToken());
		}
		return result;
	}

	/** A one-time token for signing in on the web; it also serves as a request token. */
	public String getWebToken() throws InterruptedException {
		if (Thread.interrupted())
			throw new InterruptedException();
		return post("/account/web_token").optString("web_token");
	}

	/** Sessions signed in after lastTime ("None" for the first page), count at most. */
	public SessionArray listSessions(String lastTime, String count) {
		JSONObject json = get("/account/sessions", "last_time", lastTime, "count", count);
		SessionArray result = new SessionArray();
		// With a null default, mLatestTime stays null when the reply has no latest_time.
		result.mLatestTime = json.optString("latest_time", null);
		result.mSessionInfos = new ArrayList();
		JSONArray sessions = json.optJSONArray("sessions");
		// A missing array gives an empty list; only each session's sid is read.
		for (int i = 0; sessions != null && i < sessions.length(); i++) {
			SessionInfo info = new SessionInfo();
			info.mSID = sessions.optJSONObject(i).optString("sid");
			result.mSessionInfos.add(info);
		}
		return result;
	}

	public void deleteSession(String sid) {
		post("/account/session_delete", "sid", sid);
	}

	public TokenArray listTokens(String offset, String count) {
		JSONArray tokens = get("/account/tokens", "offset", offset, "count", count)
				.optJSONArray("tokens");
		List list = new ArrayList();
		for (int i = 0; tokens != null && i < tokens.length(); i++)
			list.add(tokens.optString(i));
		return new TokenArray(list);
	}

	public void deleteToken(String token) {
		post("/account/token_delete", "token", token);
	}

	/*======================== files ========================*/

	/**
	 * The entry at path; with list its children too, depth levels deep (at least 1), those of
	 * the extension filter (folders always), sorted by order, count of them from offset (count
	 * -1 for all).
	 */
	public SybedorFile getMetadata(String path, boolean list, int offset, int count, int depth,
			String filter, SortOrder order) {
		// Booleans go as "1" or "0"; a null filter or order is left out of the query by
		// ApiClient.encode.
		return SybedorFile.fromJson(get("/file/meta", "path", path, "list", list ? "1" : "0",
				"offset", String.valueOf(offset), "count", String.valueOf(count),
				"depth", String.valueOf(depth), "filter", filter,
				"order", order == null ? null : order.name()));
	}

	/** The entry at path with its children. */
	public SybedorFile getFile(String path) {
		// Offset 0 and count -1 list every child, one level deep.
		return getMetadata(path, true, 0, -1, 1, null, null);
	}

	/** The folders holding files of the extensions (a comma list), changed after since (ms). */
	public List listFiles(String extension, long since) {
		JSONArray paths = get("/file/search", "ext", extension, "since", String.valueOf(since))
				.optJSONArray("paths");
		List list = new ArrayList();
		for (int i = 0; paths != null && i < paths.length(); i++)
			list.add(paths.optString(i));
		return list;
	}

	public void createFolder(String path) {
		post("/file/mkdir", "path", path);
	}

	public void copy(String from, String to) {
		post("/file/copy", "from", from, "to", to);
	}

	public void move(String from, String to) {
		post("/file/move", "from", from, "to", to);
	}

	/** Deletes path; a folder that isn't empty only with force. */
	public void delete(String path, boolean force) {
		post("/file/delete", "path", path, "force", force ? "1" : "0");
	}

	/** Shares the folder at path with another user; returns the share's id. */
	public String shareTo(String path, String user, ShareAccess access) {
		return post("/file/share", "path", path, "user", user, "access", access.name())
				.optString("share_id");
	}

	/** A public link to path, opened with the access code when one is given. */
	public String createShareLink(String path, String name, String accessCode) {
		return post("/file/link", "path", path, "name", name, "access_code", accessCode)
				.optString("url");
	}

	/** A link that downloads the file without signing in. */
	public String getDownloadLink(String path) {
		return post("/file/download_link", "path", path).optString("url");
	}

	/** The entry's current revision (its ETag). */
	public String syncFile(String path) {
		// Metadata only (list off); the entry's rev field is returned.
		return getMetadata(path, false, 0, -1, 1, null, null).rev;
	}

	/**
	 * The document at path converted to HTML by the server, saved to targetFile: a zip holding
	 * the .html when zipped, else the .html itself.
	 */
	public void downloadDocument(String path, DocumentType type, boolean zipped,
			String targetFile, ProgressListener listener) {
		ApiClient.save(open("GET", "/file/convert", "path", path, "type", String.valueOf(type),
				"zip", zipped ? "1" : "0"), new File(targetFile), false, listener);
	}

	@Override
	public void download(String path, long offset, File target, boolean checkSha1,
			ProgressListener listener) {
		HttpURLConnection conn = open("GET", "/file/download", "path", path);
		// A non-negative offset resumes: "bytes=1024-" for offset 1024, and the file is appended
		// to. A negative offset downloads the whole file and overwrites the target.
		if (offset >= 0)
			conn.setRequestProperty("Range", "bytes=" + offset + "-");
		// Reading a header sends the request, so Range has to be set before this line.
		String sha1 = conn.getHeaderField("X-Sha1");
		ApiClient.save(conn, target, offset >= 0, listener);
		// The check runs only when asked for and when the server sent X-Sha1. It covers the whole
		// target, including any bytes appended earlier, and a mismatch deletes the file.
		if (checkSha1 && sha1 != null && !sha1.equalsIgnoreCase(FileDigest.computeSha1(target))) {
			target.delete();
			throw new ApiError(500004, "Downloaded file is damaged");
		}
	}

	@Override
	public void getThumbnail(String path, String outPath, int width, int height,
			ProgressListener listener) {
		ApiClient.save(open("GET", "/file/thumb", "path", path, "w", String.valueOf(width),
				"h", String.valueOf(height)), new File(outPath), false, listener);
	}

	/** Uploads the local file to remotePath (replacing what is there); returns the new entry. */
	public SybedorFile upload(File local, String remotePath, ProgressListener listener) {
		// The remote path goes in the query, and the body is the raw file.
		HttpURLConnection conn = open("POST", "/file/upload", "path", remotePath);
		try {
			ApiClient.writeFile(conn, local, listener);
		} catch (IOException e) {
			throw new ApiError(500002, "Network error", e);
		}
		// readJson reads the reply and disconnects.
		return SybedorFile.fromJson(ApiClient.readJson(conn));
	}

	/*======================== cursors and push ========================*/

	/** The changes since cursor (null: everything, as a start). */
	public FileSyncInfo fetchSyncInfo(String cursor) {
		// A null cursor is left out of the query.
		return new FileSyncInfo(get("/delta", "cursor", cursor));
	}

	/** The changes in what others share with this user since cursor (null: everything). */
	public FileSyncInfo fetchShareSyncInfo(String cursor) {
		return new FileSyncInfo(get("/share_delta", "cursor", cursor));
	}

	public FileSyncInfo getDelta(String cursor) {
		return fetchSyncInfo(cursor);
	}

	public FileSyncInfo getShareDelta() {
		// Always asks for the full share delta, with no cursor.
		return fetchShareSyncInfo(null);
	}

	public ShareInfo getShareInfo() {
		return new ShareInfo(get("/shares"));
	}

	/** The push server: "url" to long-poll (ApiClient.pullPush) and this client's "device". */
	public CommonData getPushServer() {
		JSONObject json = get("/push/server");
		CommonData data = new CommonData();
		// A field missing from the reply is stored as null.
		data.put("url", json.optString("url", null));
		data.put("device", json.optString("device", null));
		return data;
	}

	/*======================== plumbing ========================*/

	private void takeToken(JSONObject json) {
		mSession.setAccessToken(json.optString("token"), json.optString("secret"));
	}

	private JSONObject get(String api, String... params) {
		return ApiClient.readJson(open("GET", api, params));
	}

	private JSONObject post(String api, String... params) {
		// POST parameters go in the form body, so open is given none and the URL has no query.
		HttpURLConnection conn = open("POST", api);
		try {
			ApiClient.writeForm(conn, ApiClient.encode(toMap(params)));
		} catch (IOException e) {
			// Disconnected here because readJson, which normally disconnects, won't run.
			conn.disconnect();
			throw new ApiError(500002, "Network error", e);
		}
		return ApiClient.readJson(conn);
	}

	/** A request to the server; the parameters go in the query, the session in the headers. */
	private HttpURLConnection open(String method, String api, String... params) {
		String query = ApiClient.encode(toMap(params));
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Consumer-Key", mSession.getConsumerKey());
		headers.put("X-Root", mSession.getRoot().toString());
		String token = getToken();
		// Before sign-in there is no token, so no Authorization header is sent.
		if (token != null)
			headers.put("Authorization", "Token " + token);
		return ApiClient.open(method, mServer + api + (query.length() > 0 ? "?" + query : ""),
				headers, ApiClient.TIMEOUT);
	}

	private static Map<String, String> toMap(String... params) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Reads name/value pairs; an odd trailing element is ignored and a repeated name keeps the
		// later value. ("path", "/a", "force") gives {path=/a}.
		for (int i = 0; i + 1 < params.length; i += 2)
			map.put(params[i], params[i + 1]);
		return map;
	}
}
