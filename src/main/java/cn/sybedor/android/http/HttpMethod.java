/*
 * The method values that HttpRequest stores and returns unchanged from getMethod.
 */
package cn.sybedor.android.http;

/**
 * The HTTP methods a plain request can use.
 */
public enum HttpMethod {
	GET, POST
}
