/*
 * Maps numeric API error codes to string resources and resolves them through the given Resources.
 * getMessage only looks up the id that getMessageId picks.
 */
package cn.sybedor.android.sdk.error;

import android.content.res.Resources;

import cn.norvavio.livespace.R;

/**
 * The text to show for an API error code (see ApiError).
 */
public final class ErrorMessages {
	private ErrorMessages() {
	}

	public static String getMessage(Resources res, int code) {
		return res.getString(getMessageId(code));
	}

	static int getMessageId(int code) {
		switch (code) {
		case 240101: return R.string.error_msg_login_fail;
		case 240102: return R.string.error_msg_reg_fail;
		case 240106: return R.string.error_msg_authorization_expired;
		case 240201: return R.string.error_msg_bad_parameters;
		case 240301: return R.string.error_msg_file_exist;
		case 240302: return R.string.error_msg_forbidden;
		case 240401: return R.string.error_msg_file_not_exist;
		case 240404: return R.string.error_msg_no_such_api_implemented;
		case 240507: return R.string.error_msg_too_many_files;
		case 500001: return R.string.error_msg_client_not_login;
		case 500002: return R.string.error_msg_net_error;
		case 500004: return R.string.error_msg_io_error;
		// Unlisted codes of 500000 and up count as server errors, so 503504 gives
		// error_msg_server_error, and so does 500003, which has no case of its own; anything
		// lower, such as 240999, gives error_msg_unknown.
		default:
			return code >= 500000 ? R.string.error_msg_server_error : R.string.error_msg_unknown;
		}
	}
}
