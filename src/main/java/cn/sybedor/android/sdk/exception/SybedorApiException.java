/*
 * ApiError subtype for errors the server answered; it only forwards the code and message.
 */
package cn.sybedor.android.sdk.exception;

/**
 * An error answered by the cloud server (e.g. 240106 token invalid, 240401 not found).
 */
public class SybedorApiException extends ApiError {
	public SybedorApiException(int code, String message) {
		super(code, message);
	}
}
