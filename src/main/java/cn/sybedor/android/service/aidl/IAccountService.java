package cn.sybedor.android.service.aidl;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder contract for the account service. Methods returning void are sent one-way by the proxy,
 * so they return before the service runs them. Any outcome comes back only through the ICallback
 * or listener passed in. Transaction codes 1 to 29 follow the declaration order below, so
 * inserting or reordering methods changes codes that both sides must share.
 */
public interface IAccountService extends IInterface {

    void register(String un, String userPwd, ICallback cb) throws RemoteException;

    void requestRegMobileCode(String mobileno, ICallback cb) throws RemoteException;

    void registerByPhoneNumber(String mobileno, String userPwd, String vcode, ICallback cb) throws RemoteException;

    void login(String un, String userPwd, boolean readProfile, ICallback cb) throws RemoteException;

    void loginByQQ(String openId, String accessToken, String nickName, boolean readProfile, ICallback cb) throws RemoteException;

    void loginBySinaWeibo(String weiboId, String accessToken, String weiboName, boolean readProfile, ICallback cb) throws RemoteException;

    void initOathAccount(String weiboId, String accessToken, String openId, String userId, String token, boolean qqAccessToken, boolean checkin, ICallback cb) throws RemoteException;

    /**
     * Unlike initOathAccount, this takes no callback, so the caller never learns whether it
     * succeeded.
     */
    void initAccount(String weiboId, String accessToken, String openId, String userId, String token, boolean qqAccessToken, boolean checkin) throws RemoteException;

    void logout(String un, ICallback cb) throws RemoteException;

    void delete(String un, ICallback cb) throws RemoteException;

    void setCurrentAccount(String un) throws RemoteException;

    String getCurrentAccount() throws RemoteException;

    void updateUserInfo(String un, ICallback cb) throws RemoteException;

    UserInfo getUserInfo(String un) throws RemoteException;

    String[] getUserSession(String un) throws RemoteException;

    /**
     * One of only five synchronous calls here; it blocks until the service replies.
     */
    boolean isLogined(String un, boolean isAuthExpired) throws RemoteException;

    Result getAccountList() throws RemoteException;

    long getUserDataSize(String un) throws RemoteException;

    void cleanUserData(String un, boolean all) throws RemoteException;

    void registAuthExpiredListener(IAuthExpiredListener listener) throws RemoteException;

    void unregistAuthExpiredListener(IAuthExpiredListener listener) throws RemoteException;

    void registAccountListener(IAccountListener listener) throws RemoteException;

    void unregistAccountListener(IAccountListener listener) throws RemoteException;

    void checkin(String un, ICallback cb) throws RemoteException;

    void bindAccount(String from, String binding, String passwd, ICallback cb) throws RemoteException;

    void bindMobile(String un, String mobileNumber,
            String randomCode, String newPasswd, ICallback cb) throws RemoteException;

    void assignNewToken(String un, ICallback cb) throws RemoteException;

    void deleteSessions(String un, boolean otherMobile, boolean pc, boolean clean, ICallback cb) throws RemoteException;

    void getWebToken(String un, ICallback cb) throws RemoteException;

}
