/*
 * Modes the local file browser runs in: upload, backup or download.
 */
package cn.sybedor.android.filebrowser.activity;

public enum ActionType {
    ACTION_UPLOAD, ACTION_BACKUP, ACTION_DOWNLOAD;
}
