/*
 * Unchecked exception that carries an integer error code alongside the message and an optional
 * cause; the subclasses in this package only pass their arguments through.
 */
package cn.sybedor.android.sdk.exception;

/**
 * An error of the cloud API, with the numeric code that the server or the client gave it.
 * Codes 5000xx are the client's own (500001 not logged in, 500002 network, 500003 bad reply).
 */
public class ApiError extends RuntimeException {
	private final int mErrorCode;

	/**
	 * Builds a default message from the code, so 240401 gives "API error 240401".
	 */
	public ApiError(int code) {
		this(code, "API error " + code);
	}

	public ApiError(int code, String message) {
		super(message);
		mErrorCode = code;
	}

	public ApiError(int code, String message, Throwable cause) {
		super(message, cause);
		mErrorCode = code;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
