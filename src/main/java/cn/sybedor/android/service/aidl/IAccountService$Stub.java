package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service-side base class. onTransact unpacks each incoming Parcel and calls the matching abstract
 * method on the implementation.
 */
public abstract class IAccountService$Stub extends Binder
    implements IAccountService
{

    /**
     * Returns null for a null binder. If the binder lives in this process, the object itself is
     * returned and calls skip marshaling. Otherwise calls are wrapped in a proxy.
     */
    public static IAccountService asInterface(IBinder obj)
    {
        if(obj == null)
            return null;
        // Finds an object only because the constructor called attachInterface with this same
        // descriptor.
        IInterface iin = obj.queryLocalInterface(
                "cn.sybedor.android.service.aidl.IAccountService");
        if(iin != null && (iin instanceof IAccountService))
            return (IAccountService)iin;
        else
            return new IAccountService$Stub$Proxy(obj);
    }

    public IBinder asBinder()
    {
        return this;
    }

    /**
     * Any code not listed falls through to Binder.onTransact, which handles the framework's
     * standard codes.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException
    {
        switch(code)
        {

        default:
            return super.onTransact(code, data, reply, flags);

        // IBinder.INTERFACE_TRANSACTION: answers a descriptor query with the interface name,
        // without enforcing a token.
        case 1598968902:
            reply.writeString("cn.sybedor.android.service.aidl.IAccountService");
            return true;

        case 1: // '\001'
            // Throws SecurityException if the proxy wrote a different interface token. No argument
            // is read first.
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            // Java evaluates arguments left to right. The nested reads therefore consume fields in
            // the exact order the proxy wrote them.
            register(data.readString(), data.readString(),
                    ICallback$Stub.asInterface(data.readStrongBinder()));
            return true;

        case 2: // '\002'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            requestRegMobileCode(data.readString(), ICallback$Stub
                    .asInterface(data.readStrongBinder()));
            return true;

        case 3: // '\003'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            registerByPhoneNumber(data.readString(), data.readString(), data.readString(), ICallback$Stub
                    .asInterface(data.readStrongBinder()));
            return true;

        case 4: // '\004'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            // Sole place using == 0; it is the same non-zero-is-true rule as the other boolean
            // reads.
            login(data.readString(), data.readString(), data.readInt() == 0 ? false : true, ICallback$Stub
                    .asInterface(data.readStrongBinder()));
            return true;

        case 5: // '\005'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            loginByQQ(data.readString(), data.readString(), data.readString(), data.readInt() != 0, ICallback$Stub
                    .asInterface(data.readStrongBinder()));
            return true;

        case 6: // '\006'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            loginBySinaWeibo(data.readString(), data.readString(), data.readString(), data.readInt() != 0, ICallback$Stub
                    .asInterface(data.readStrongBinder()));
            return true;

        case 7: // '\007'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            initOathAccount(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readInt() != 0, data.readInt() != 0, ICallback$Stub
                    .asInterface(data.readStrongBinder()));
            return true;

        // Reads the same seven fields as case 7 but no callback binder.
        case 8: // '\b'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            initAccount(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readInt() != 0, data.readInt() != 0);
            return true;

        case 9: // '\t'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            logout(data.readString(), ICallback$Stub
                    .asInterface(data.readStrongBinder()));
            return true;

        case 10: // '\n'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            delete(data.readString(), ICallback$Stub
                    .asInterface(data.readStrongBinder()));
            return true;

        case 11: // '\013'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            setCurrentAccount(data.readString());
            return true;

        case 12: // '\f'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            // Reply order is the exception header first, then the value, matching readException
            // and then readString in the proxy.
            String currentAccount = getCurrentAccount();
            reply.writeNoException();
            reply.writeString(currentAccount);
            return true;

        case 13: // '\r'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            updateUserInfo(data.readString(), ICallback$Stub
                    .asInterface(data.readStrongBinder()));
            return true;

        case 14: // '\016'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            UserInfo userInfo = getUserInfo(data.readString());
            reply.writeNoException();
            if(userInfo != null)
            {
                reply.writeInt(1);
                // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, marking the object as a return value.
                // It follows the 1 presence marker the proxy checks.
                userInfo.writeToParcel(reply, 1);
            } else
            {
                reply.writeInt(0);
            }
            return true;

        case 15: // '\017'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            String userSession[] = getUserSession(data.readString());
            reply.writeNoException();
            reply.writeStringArray(userSession);
            return true;

        case 16: // '\020'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            boolean logined = isLogined(data.readString(), data.readInt() != 0);
            reply.writeNoException();
            reply.writeInt(logined ? 1 : 0);
            return true;

        case 17: // '\021'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            Result accountList = getAccountList();
            reply.writeNoException();
            if(accountList != null)
            {
                reply.writeInt(1);
                accountList.writeToParcel(reply, 1);
            } else
            {
                reply.writeInt(0);
            }
            return true;

        case 18: // '\022'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            long userDataSize = getUserDataSize(data.readString());
            reply.writeNoException();
            reply.writeLong(userDataSize);
            return true;

        case 19: // '\023'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            cleanUserData(data.readString(), data.readInt() != 0);
            return true;

        case 20: // '\024'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            registAuthExpiredListener(IAuthExpiredListener$Stub.asInterface(data.readStrongBinder()));
            return true;

        case 21: // '\025'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            unregistAuthExpiredListener(IAuthExpiredListener$Stub.asInterface(data.readStrongBinder()));
            return true;

        case 22: // '\026'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            registAccountListener(IAccountListener$Stub.asInterface(data.readStrongBinder()));
            return true;

        case 23: // '\027'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            unregistAccountListener(IAccountListener$Stub.asInterface(data.readStrongBinder()));
            return true;

        case 24: // '\030'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            checkin(data.readString(), ICallback$Stub
                    .asInterface(data.readStrongBinder()));
            return true;

        case 25: // '\031'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            bindAccount(data.readString(), data.readString(), data.readString(), ICallback$Stub
                    .asInterface(data.readStrongBinder()));
            return true;

        case 26: // '\032'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            bindMobile(data.readString(), data.readString(), data.readString(), data.readString(), ICallback$Stub
                    .asInterface(data.readStrongBinder()));
            return true;

        case 27: // '\033'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            assignNewToken(data.readString(), ICallback$Stub
                    .asInterface(data.readStrongBinder()));
            return true;

        case 28: // '\034'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            deleteSessions(data.readString(), data.readInt() != 0, data.readInt() != 0, data.readInt() != 0, ICallback$Stub
                    .asInterface(data.readStrongBinder()));
            return true;

        case 29: // '\035'
            data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
            getWebToken(data.readString(), ICallback$Stub
                    .asInterface(data.readStrongBinder()));
            return true;
        }
    }

    private static final String DESCRIPTOR =
            "cn.sybedor.android.service.aidl.IAccountService";

    /**
     * Registers this object under the descriptor so asInterface can return it directly to callers
     * in the same process.
     */
    public IAccountService$Stub()
    {
        attachInterface(this, "cn.sybedor.android.service.aidl.IAccountService");
    }
}
