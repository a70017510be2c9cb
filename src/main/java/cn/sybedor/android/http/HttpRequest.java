/*
 * Keeps the method and url fixed for the request's lifetime; the parameter list starts empty and
 * can be replaced.
 */
package cn.sybedor.android.http;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain request: method, absolute url and form parameters.
 */
public class HttpRequest {
	private final HttpMethod mMethod;
	private final String mUrl;
	private List<NameValuePair> mParameters = new ArrayList<NameValuePair>();

	public HttpRequest(HttpMethod method, String url) {
		mMethod = method;
		mUrl = url;
	}

	public HttpMethod getMethod() {
		return mMethod;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * Returns the list itself, so callers can add parameters to it. setParameters puts the given
	 * list in its place as it is, null included.
	 */
	public List<NameValuePair> getParameters() {
		return mParameters;
	}

	public void setParameters(List<NameValuePair> parameters) {
		mParameters = parameters;
	}
}
