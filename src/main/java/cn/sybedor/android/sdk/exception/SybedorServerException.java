/*
 * Narrows SybedorApiException so handlers can catch temporary server failures separately; it only
 * forwards the code and message.
 */
package cn.sybedor.android.sdk.exception;

/**
 * The server could not serve the call for now (codes 5xxxxx, e.g. 503504 push server busy).
 */
public class SybedorServerException extends SybedorApiException {
	public SybedorServerException(int code, String message) {
		super(code, message);
	}
}
