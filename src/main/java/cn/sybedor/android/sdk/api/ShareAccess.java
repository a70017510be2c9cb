/*
 * Two access levels, read and write, that a shared folder's recipient can be given.
 */
package cn.sybedor.android.sdk.api;

/**
 * What the user a folder is shared with may do in it.
 */
public enum ShareAccess {
	read, write
}
