/*
 * Stack of folder positions with the newest at the head: push accepts only a path under the
 * current top and replaces an equal one, and popUntil unwinds back to a given path.
 */
package cn.sybedor.android.filebrowser;

import java.util.LinkedList;

public class PathStack {
	private LinkedList<FolderPosition> items = new LinkedList<FolderPosition>();

	public FolderPosition getTop() {
		if (!items.isEmpty()) {
			return items.peek();
		} else {
			return null;
		}
	}

	public void push(FolderPosition item) {
		if (items.size() <= 0) {
			items.addFirst(item);
		} else {
			FolderPosition top = items.peek();
			// Example: with top /a, pushing /a/b stacks it, pushing /a replaces the top, and
			// pushing /c is ignored.
			if (item.path.startsWith(top.path)) {
				if (item.path.equals(top.path)) {
					items.removeFirst();
				}
				items.addFirst(item);
			}
		}
	}

	public void popUntil(String path) {
		while (!items.isEmpty()) {
			FolderPosition top = items.peek();
			// If the path is not on the stack, the stack ends up empty.
			if (path.equals(top.path)) {
				break;
			} else {
				items.removeFirst();
			}
		}
	}

}
