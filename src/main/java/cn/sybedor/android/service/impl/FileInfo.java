/*
 * Plain holder filled in by its user; the fields start as false and 0.
 */
package cn.sybedor.android.service.impl;

/**
 * Whether a transfer's source is a file, and its size.
 */
class FileInfo {
	boolean isFile;
	long size;
}
