package cn.norvavio.livespace.fs;

/**
 * One sharer of a shared file: right is "1" (read) or "2" (write).
 */
public class ShareInfo {
	public String nickname;
	public String right;
	public String userId;
	public String email;

	public ShareInfo copy() {
		ShareInfo si = new ShareInfo();
		si.nickname = nickname;
		si.right = right;
		si.userId = userId;
		si.email = email;
		return si;
	}

	public void reset() {
		nickname = null;
		right = null;
		userId = null;
		email = null;
	}
}
