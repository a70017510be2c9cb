package cn.sybedor.android.service.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side proxy that marshals each call into a Parcel for mRemote. The write order and
 * transaction code in each method must match the reads in IAccountService$Stub.onTransact exactly.
 * One extra or missing field shifts every later read.
 */
class IAccountService$Stub$Proxy
    implements IAccountService
{

    public IBinder asBinder()
    {
        return mRemote;
    }

    public void assignNewToken(String un, ICallback cb)
        throws RemoteException
    {
        // Parcels come from a shared pool; the finally block returns this one even when transact
        // throws.
        Parcel parcel = Parcel.obtain();
        try
        {
            // The receiving stub checks this descriptor with enforceInterface before reading any
            // arguments.
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(un);
            IBinder binder;
            // A null callback is sent as a null binder. The stub's asInterface then hands the
            // service a null ICallback.
            if(cb != null)
                binder = cb.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            // Flag 1 is FLAG_ONEWAY: no reply parcel, and the call returns without waiting.
            // Exceptions thrown by the service are not reported back here.
            mRemote.transact(27, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void bindAccount(String from, String binding, String passwd, ICallback cb)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(from);
            parcel.writeString(binding);
            parcel.writeString(passwd);
            IBinder binder;
            if(cb != null)
                binder = cb.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            mRemote.transact(25, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void bindMobile(String un, String mobileNumber, String randomCode, String newPasswd, ICallback cb)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(un);
            parcel.writeString(mobileNumber);
            parcel.writeString(randomCode);
            parcel.writeString(newPasswd);
            IBinder binder;
            if(cb != null)
                binder = cb.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            mRemote.transact(26, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void checkin(String un, ICallback cb)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(un);
            IBinder binder;
            if(cb != null)
                binder = cb.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            mRemote.transact(24, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void cleanUserData(String un, boolean all)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(un);
            // Booleans travel as ints, 1 for true and 0 for false. The stub treats any non-zero
            // value as true.
            int i = 0;
            if(all)
                i = 1;
            parcel.writeInt(i);
            // One-way with no callback, so the caller gets no sign of when, or whether, the data
            // was cleaned.
            mRemote.transact(19, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void delete(String un, ICallback cb)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(un);
            IBinder binder;
            if(cb != null)
                binder = cb.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            mRemote.transact(10, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void deleteSessions(String un, boolean otherMobile, boolean pc, boolean clean, ICallback cb)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(un);
            // The three flags must stay in this order (otherMobile, pc, clean); the stub reads
            // them positionally.
            parcel.writeInt(otherMobile ? 1 : 0);
            parcel.writeInt(pc ? 1 : 0);
            parcel.writeInt(clean ? 1 : 0);
            IBinder binder;
            if(cb != null)
                binder = cb.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            mRemote.transact(28, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public Result getAccountList()
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        // Only the synchronous getters obtain a reply parcel; the one-way methods pass null
        // instead.
        Parcel reply = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            // Flag 0 makes this a blocking call that waits for the service to fill reply.
            mRemote.transact(17, parcel, reply, 0);
            // Rethrows an exception the service reported through the reply. It must run before
            // reading the result, because the result follows the exception header.
            reply.readException();
            Result result;
            // The service writes a 0 marker for a null Result and 1 followed by the object
            // otherwise. The marker must be consumed before createFromParcel.
            if(reply.readInt() != 0)
                result = (Result)Result.CREATOR.createFromParcel(reply);
            else
                result = null;
            return result;
        }
        finally
        {
            // Both parcels are recycled here, on success and failure alike.
            reply.recycle();
            parcel.recycle();
        }
    }

    public String getCurrentAccount()
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            mRemote.transact(12, parcel, reply, 0);
            reply.readException();
            // May return null when the service wrote a null string.
            return reply.readString();
        }
        finally
        {
            reply.recycle();
            parcel.recycle();
        }
    }

    public String getInterfaceDescriptor()
    {
        // Same string that every method writes as its interface token.
        return "cn.sybedor.android.service.aidl.IAccountService";
    }

    public long getUserDataSize(String un)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(un);
            mRemote.transact(18, parcel, reply, 0);
            reply.readException();
            // Returned as the raw long the service wrote.
            return reply.readLong();
        }
        finally
        {
            reply.recycle();
            parcel.recycle();
        }
    }

    public UserInfo getUserInfo(String un)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(un);
            mRemote.transact(14, parcel, reply, 0);
            reply.readException();
            UserInfo userinfo;
            if(reply.readInt() != 0)
                userinfo = (UserInfo)UserInfo.CREATOR.createFromParcel(reply);
            else
                userinfo = null;
            return userinfo;
        }
        finally
        {
            reply.recycle();
            parcel.recycle();
        }
    }

    public String[] getUserSession(String un)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(un);
            mRemote.transact(15, parcel, reply, 0);
            reply.readException();
            // Gives null if the service wrote a null array, or an empty array if it wrote one with
            // no elements.
            return reply.createStringArray();
        }
        finally
        {
            reply.recycle();
            parcel.recycle();
        }
    }

    public void getWebToken(String un, ICallback cb)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(un);
            IBinder binder;
            if(cb != null)
                binder = cb.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            mRemote.transact(29, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void initAccount(String weiboId, String accessToken, String openId, String userId, String token, boolean qqAccessToken, boolean checkin)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(weiboId);
            parcel.writeString(accessToken);
            parcel.writeString(openId);
            parcel.writeString(userId);
            parcel.writeString(token);
            // The int i is reused for both flags. Each flag is written before i is reassigned, so
            // the two values cannot mix.
            int i;
            if(qqAccessToken)
                i = 1;
            else
                i = 0;
            parcel.writeInt(i);
            if(checkin)
                i = 1;
            else
                i = 0;
            parcel.writeInt(i);
            // Code 8 carries no callback binder, unlike code 7, which appends one after the same
            // seven fields.
            mRemote.transact(8, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void initOathAccount(String weiboId, String accessToken, String openId, String userId, String token, boolean qqAccessToken, boolean checkin, ICallback cb)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(weiboId);
            parcel.writeString(accessToken);
            parcel.writeString(openId);
            parcel.writeString(userId);
            parcel.writeString(token);
            int i;
            if(qqAccessToken)
                i = 1;
            else
                i = 0;
            parcel.writeInt(i);
            if(checkin)
                i = 1;
            else
                i = 0;
            parcel.writeInt(i);
            IBinder binder;
            if(cb != null)
                binder = cb.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            mRemote.transact(7, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public boolean isLogined(String un, boolean isAuthExpired)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(un);
            parcel.writeInt(isAuthExpired ? 1 : 0);
            mRemote.transact(16, parcel, reply, 0);
            reply.readException();
            boolean logined;
            // Any non-zero reply counts as logged in, mirroring how the stub writes 1 or 0.
            if(reply.readInt() != 0)
                logined = true;
            else
                logined = false;
            return logined;
        }
        finally
        {
            reply.recycle();
            parcel.recycle();
        }
    }

    public void login(String un, String userPwd, boolean readProfile, ICallback cb)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(un);
            parcel.writeString(userPwd);
            int i;
            if(readProfile)
                i = 1;
            else
                i = 0;
            parcel.writeInt(i);
            IBinder binder;
            if(cb != null)
                binder = cb.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            mRemote.transact(4, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void loginByQQ(String openId, String accessToken, String nickName, boolean readProfile, ICallback cb)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(openId);
            parcel.writeString(accessToken);
            parcel.writeString(nickName);
            int i;
            if(readProfile)
                i = 1;
            else
                i = 0;
            parcel.writeInt(i);
            IBinder binder;
            if(cb != null)
                binder = cb.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            mRemote.transact(5, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void loginBySinaWeibo(String weiboId, String accessToken, String weiboName, boolean readProfile, ICallback cb)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(weiboId);
            parcel.writeString(accessToken);
            parcel.writeString(weiboName);
            int i;
            if(readProfile)
                i = 1;
            else
                i = 0;
            parcel.writeInt(i);
            IBinder binder;
            if(cb != null)
                binder = cb.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            mRemote.transact(6, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void logout(String un, ICallback cb)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(un);
            IBinder binder;
            if(cb != null)
                binder = cb.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            mRemote.transact(9, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void registAccountListener(IAccountListener listener)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            IBinder binder;
            if(listener != null)
                binder = listener.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            // One-way, so the listener may not yet be registered when this returns. Events fired
            // right after may be missed.
            mRemote.transact(22, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void registAuthExpiredListener(IAuthExpiredListener listener)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            IBinder binder;
            if(listener != null)
                binder = listener.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            mRemote.transact(20, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void register(String un, String userPwd, ICallback cb)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(un);
            parcel.writeString(userPwd);
            IBinder binder;
            if(cb != null)
                binder = cb.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            mRemote.transact(1, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void registerByPhoneNumber(String mobileno, String userPwd, String vcode, ICallback cb)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(mobileno);
            parcel.writeString(userPwd);
            parcel.writeString(vcode);
            IBinder binder;
            if(cb != null)
                binder = cb.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            mRemote.transact(3, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void requestRegMobileCode(String mobileno, ICallback cb)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(mobileno);
            IBinder binder;
            if(cb != null)
                binder = cb.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            mRemote.transact(2, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void setCurrentAccount(String un)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(un);
            // One-way: this returns before the service switches accounts. A getCurrentAccount
            // issued right after is not ordered with it by anything in this call.
            mRemote.transact(11, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void unregistAccountListener(IAccountListener listener)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            IBinder binder;
            if(listener != null)
                binder = listener.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            // Pass the same listener object used to register. The service receives its binder, not
            // a copy of the Java object.
            mRemote.transact(23, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void unregistAuthExpiredListener(IAuthExpiredListener listener)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            IBinder binder;
            if(listener != null)
                binder = listener.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            mRemote.transact(21, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void updateUserInfo(String un, ICallback cb)
        throws RemoteException
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
            parcel.writeString(un);
            IBinder binder;
            if(cb != null)
                binder = cb.asBinder();
            else
                binder = null;
            parcel.writeStrongBinder(binder);
            mRemote.transact(13, parcel, null, 1);
        }
        finally
        {
            parcel.recycle();
        }
    }

    /**
     * Binder of the remote service; every transact in this class goes through it.
     */
    private IBinder mRemote;

    /**
     * Built by IAccountService$Stub.asInterface only when the binder is not a local
     * IAccountService.
     */
    IAccountService$Stub$Proxy(IBinder remote)
    {
        mRemote = remote;
    }
}
