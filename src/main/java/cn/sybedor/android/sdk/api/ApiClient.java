/*
 * Sends HTTP requests with HttpURLConnection and turns the replies into bodies, JSON or files,
 * both for its own calls and for ApiClient2. open sets the method, timeouts and headers, writeForm
 * or writeFile sends a body, and then readBody, readJson or save reads the reply. A status of 400
 * or more is thrown as an ApiError built from the status and any JSON code and msg in the body.
 * readJson and save always disconnect when done. pullPush long-polls a push URL and wraps a JSON
 * reply in a PushMessage.
 */
package cn.sybedor.android.sdk.api;

import android.content.Context;

import cn.norvavio.livespace.R;
import cn.sybedor.android.http.HttpRequest;
import cn.sybedor.android.sdk.exception.ApiError;
import cn.sybedor.android.sdk.exception.ApiInitException;
import cn.sybedor.android.sdk.exception.SybedorApiException;
import cn.sybedor.android.sdk.exception.SybedorServerException;
import cn.sybedor.android.sdk.model.PushMessage;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app-wide client of the cloud server for calls that need no user: the push server's long
 * poll and plain requests. It also holds the HTTP plumbing ApiClient2 uses: plain JSON over
 * HTTP, form-encoded parameters, errors as a non-200 status with {"code", "msg"}.
 */
public class ApiClient {
	/**
	 * Used as the connect timeout for every request and as the read timeout for ordinary ones.
	 */
	static final int TIMEOUT = 30000;
	private static ApiClient sInstance;

	private ApiClient() {
	}

	/** One client for the app; it needs no context of its own, the push url is absolute. */
	public static synchronized ApiClient getInstance(Context context) {
		if (sInstance == null)
			sInstance = new ApiClient();
		return sInstance;
	}

	/** The cloud server's address, a setting (res/values/sybedor_config.xml). */
	static String getServer(Context context) {
		return context.getString(R.string.sybedor_api_server);
	}

	/**
	 * Long-polls a push url from ApiClient2.getPushServer() for up to timeout ms. Null when
	 * nothing changed in that time.
	 */
	public PushMessage pullPush(String url, int timeout) {
		String query = (url.indexOf('?') < 0 ? "?" : "&") + "timeout=" + timeout;
		// The read timeout is the poll time plus TIMEOUT, so the server may hold the request for
		// the full poll and still have 30 s to answer: 60000 becomes 90000 ms.
		HttpURLConnection conn = open("GET", url + query, null, timeout + TIMEOUT);
		JSONObject json = readJson(conn);
		return json == null ? null : new PushMessage(json);
	}

	/** Sends a plain request and returns the reply's body. */
	public String execute(HttpRequest request) throws ApiInitException,
			InterruptedException, ApiError {
		// Thread.interrupted clears the flag while it checks; it is checked only before the
		// request is sent.
		if (Thread.interrupted())
			throw new InterruptedException();
		// LinkedHashMap keeps the parameters in order; a repeated name keeps its first position
		// with the last value.
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (NameValuePair pair : request.getParameters())
			params.put(pair.getName(), pair.getValue());
		String form = encode(params);
		// GET puts a non-empty form in the query; any other method sends the form as the body,
		// even when it is empty.
		boolean get = "GET".equals(request.getMethod().name());
		HttpURLConnection conn = open(request.getMethod().name(),
				get && form.length() > 0 ? request.getUrl() + "?" + form : request.getUrl(),
				null, TIMEOUT);
		try {
			if (!get)
				writeForm(conn, form);
			return new String(readBody(conn), "UTF-8");
		} catch (IOException e) {
			// An I/O failure while writing or reading becomes ApiError 500002; error statuses come
			// from readBody already as ApiError.
			throw new ApiError(500002, "Network error", e);
		}
	}

	static String encode(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Null values are skipped, so optional parameters are simply left out. Example:
				// {path="/a b", filter=null} gives "path=%2Fa+b".
				if (e.getValue() == null)
					continue;
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (IOException e) {
			// Every Java platform supports UTF-8, so this only rewraps a checked exception as
			// unchecked.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	static HttpURLConnection open(String method, String url, Map<String, String> headers,
			int readTimeout) {
		try {
			// openConnection doesn't connect yet, so the method, timeouts and headers can still be
			// set.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(readTimeout);
			conn.setUseCaches(false);
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet())
					if (e.getValue() != null)
						conn.setRequestProperty(e.getKey(), e.getValue());
			}
			return conn;
		} catch (IOException e) {
			throw new ApiError(500002, "Network error", e);
		}
	}

	static void writeForm(HttpURLConnection conn, String form) throws IOException {
		// Must come before getOutputStream; without it a POST body can't be written.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
	}

	/** Sends a local file as the request's body. */
	static void writeFile(HttpURLConnection conn, File file, ProgressListener listener)
			throws IOException {
		conn.setDoOutput(true);
		// Fixed-length streaming sends Content-Length and doesn't buffer the whole file in memory,
		// so the file must keep its size while it is sent.
		conn.setFixedLengthStreamingMode(file.length());
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		InputStream in = new FileInputStream(file);
		try {
			copy(in, conn.getOutputStream(), file.length(), listener);
		} finally {
			in.close();
		}
	}

	/** The body of a 200 reply; any other status throws the server's error. */
	static byte[] readBody(HttpURLConnection conn) throws IOException {
		int status = conn.getResponseCode();
		// Reading the status sends the request. For a status of 400 or more the error stream,
		// which may be null, is read and thrown as an ApiError; any lower status is read as the
		// body.
		if (status >= 400) {
			InputStream err = conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (err != null)
				copy(err, body, -1, null);
			throw toError(status, body.toString("UTF-8"));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		copy(conn.getInputStream(), body, -1, null);
		return body.toByteArray();
	}

	private static ApiError toError(int status, String body) {
		// Without a JSON body the code is the status times 1000, so 404 gives 404000; a JSON
		// "code" or "msg" overrides the default.
		int code = status * 1000;
		String msg = "HTTP " + status;
		try {
			JSONObject json = new JSONObject(body);
			code = json.optInt("code", code);
			msg = json.optString("msg", msg);
		} catch (JSONException e) {
			// not an API reply: the status gives the code
		}
		// 500000 and above is a server error, everything lower an API error: a bare 503 gives
		// SybedorServerException 503000, and a bare 403 gives SybedorApiException 403000.
		return code >= 500000 ? new SybedorServerException(code, msg)
				: new SybedorApiException(code, msg);
	}

	/** The reply as JSON; null for 204 (no content). */
	static JSONObject readJson(HttpURLConnection conn) {
		try {
			// Checked before readBody, since a 204 reply has no JSON to parse.
			if (conn.getResponseCode() == 204)
				return null;
			return new JSONObject(new String(readBody(conn), "UTF-8"));
		} catch (IOException e) {
			throw new ApiError(500002, "Network error", e);
		} catch (JSONException e) {
			throw new ApiError(500003, "Bad reply", e);
		} finally {
			// Disconnects on success and on every error path.
			conn.disconnect();
		}
	}

	/** Saves the reply's body to target (appended when append is set). */
	static void save(HttpURLConnection conn, File target, boolean append,
			ProgressListener listener) {
		try {
			// For an error status readBody throws, so no error body is ever written into the
			// target file.
			if (conn.getResponseCode() >= 400)
				readBody(conn);
			// The absolute form gives a relative target a parent folder to create.
			File parent = target.getAbsoluteFile().getParentFile();
			if (parent != null)
				parent.mkdirs();
			OutputStream out = new FileOutputStream(target, append);
			try {
				// getContentLength is -1 when the length is unknown, and the listener then
				// receives -1 as its total.
				copy(conn.getInputStream(), out, conn.getContentLength(), listener);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new ApiError(500002, "Network error", e);
		} finally {
			conn.disconnect();
		}
	}

	static void copy(InputStream in, OutputStream out, long total,
			ProgressListener listener) throws IOException {
		byte[] buf = new byte[8192];
		long done = 0;
		// Runs until read returns -1 at end of stream; after each chunk the listener gets the
		// running total.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
			done += n;
			if (listener != null)
				listener.onProgress(done, total);
		}
		// Closes the input only; the caller closes the output.
		in.close();
	}
}
