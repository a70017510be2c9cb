/*
 * Lists the sharing states an entry can carry.
 */
package cn.norvavio.livespace.fs;

public enum ShareType {
	ShareNone, ShareOut, //文件是我上传的，但是共享给了别人
	ShareIn  //文件是其他人共享给我的
}
