/*
 * Abstract base for directory parsers, holding the shared field-name keys and the source URL.
 */
package cn.norvavio.livespace.fs;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class BaseDirParser {
	static final String FILE = "file";
	static final String FILEID = "fileId";
	static final String NAME = "name";
	static final String TYPE = "type";
	static final String SIZE = "size";
	static final String SHA1 = "sha1";
	static final String PARENTID = "parentId";
	static final String FILEVER = "fileVer";
	static final String XLIVE = "xLive";
	static final String MODTIME = "modTime";
	
	final URL url;

	/**
	 * Wraps MalformedURLException in RuntimeException, so subclasses need no checked handling for
	 * a bad address.
	 */
	protected BaseDirParser(final String url) {
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
}
