/*
 * Callback that receives an AccessToken through its single method.
 */
package cn.sybedor.android.sdk;

import cn.sybedor.android.sdk.oauth.AccessToken;

public interface OnAccessTokenListener {
	    void onAccessToken(AccessToken AccessToken);
}
