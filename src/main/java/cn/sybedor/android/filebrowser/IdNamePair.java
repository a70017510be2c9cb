/*
 * Immutable pair of an integer id and a name, which can only be constructed inside this package.
 */
package cn.sybedor.android.filebrowser;

public class IdNamePair {
	public final int id;
	public final String name;

	IdNamePair(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
