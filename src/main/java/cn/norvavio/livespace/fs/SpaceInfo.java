package cn.norvavio.livespace.fs;

/**
 * Quota of the server space, or the size of the local cache, in bytes.
 */
public class SpaceInfo {
	public long total;
	public long used;
}
