/*
 * The categories FileCategoryResolver assigns by file extension.
 */
package cn.sybedor.android.filebrowser;

/** The local browser's file categories; All is every file. */
public enum FileCategory {
    All, Apk, Doc, Music, Picture, Video
}
