/*
 * Row kinds a request selects. FileRequest maps FOLDER to type 0 and FILE to type 1.
 */
package cn.sybedor.android.provider;

public enum FileType {
    ALL,FILE,FOLDER;
}
