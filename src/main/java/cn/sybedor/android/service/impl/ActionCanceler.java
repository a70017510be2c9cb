/*
 * Implemented by DocumentPathHolder, which deletes a cancelled document view's partial files.
 */
package cn.sybedor.android.service.impl;

/**
 * Undoes what an interrupted file operation left behind.
 */
interface ActionCanceler {
	void cancel();
}
