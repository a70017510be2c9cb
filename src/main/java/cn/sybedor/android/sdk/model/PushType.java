/*
 * Constant names are matched against push reply keys, so renaming them breaks parsing.
 */
package cn.sybedor.android.sdk.model;

/**
 * The kinds of change cursor the push server reports.
 */
public enum PushType {
	file, share
}
