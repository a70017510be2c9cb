/*
 * Kinds of listing entries; the shown parsers set FOLDER, FILE and DELETED.
 */
package cn.norvavio.livespace.fs;

public enum FileType{
	FOLDER,
	FILE,
	DELETED,
	WaitingForWeb
	
}
