package cn.norvavio.livespace.fs;

/**
 * A recent share receiver, as listed by asmGetRecentReceiver.
 */
public class UserInfo {
	private String userId;
	private String userName;
	private String nickname;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
