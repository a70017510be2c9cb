/*
 * An ApiError subtype that callers can catch on its own; it adds no state.
 */
package cn.sybedor.android.sdk.exception;

/**
 * The API can't be used yet, e.g. no signed-in client for the account.
 */
public class ApiInitException extends ApiError {
	public ApiInitException(int code, String message) {
		super(code, message);
	}
}
