package cn.sybedor.android.sdk;

/**
 * 排序字段
 * 
 */
public enum SortOrder{
	//名称
	name,
	
	//时间
	time,
	
	//文件大小
	size
}
