/*
 * Lists document formats whose lowercase string form is accepted back by parse.
 */
package cn.sybedor.android.sdk;

public enum DocumentType{
	PDF, DOC, WPS, CSV, PRN, XLS, ET, PPT, DPS, TXT, RTF;
	
	/**
	 * Null gives null; an unknown name makes valueOf throw IllegalArgumentException.
	 */
	public static DocumentType parse(String name){
		if(name == null)
			return null;
		else
			return DocumentType.valueOf(name.toUpperCase());
	}
	
	@Override
	public String toString() {
		return super.toString().toLowerCase();
	}
}
