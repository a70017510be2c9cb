/*
 * Defines the cross-process contract for an account service and the Stub/Proxy pair that carries
 * its calls over Android Binder. A client passes a binder to asInterface. Inside the service's own
 * process it gets the Stub implementation back directly. Anywhere else it gets a Proxy that writes
 * each call's arguments into a Parcel under a fixed numeric transaction code. Stub.onTransact
 * switches on that code, checks the interface token, reads the arguments back in the same order
 * and invokes the abstract method a service subclass implements. Six query methods block for a
 * reply parcel holding an exception marker and then the result; all the others are sent one-way
 * and hand over an optional callback or listener binder instead.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method is tied to one transaction code that is written out as a literal in both Stub and
 * Proxy. Reordering or inserting methods here does not renumber anything, and a new method needs a
 * new code added by hand to both classes.
 */
public interface IAccountService extends IInterface {

    /**
     * Transaction 1, sent one-way. The Proxy returns before the service has acted, and a
     * RemoteException thrown by the implementation does not come back to the caller. Any outcome
     * has to reach the caller some other way, such as cb.
     */
    void register(String un, String userPwd, ICallback cb) throws RemoteException;

    /**
     * Transaction 2, one-way, carrying the number and then the callback binder.
     */
    void requestRegMobileCode(String mobileno, ICallback cb) throws RemoteException;

    /**
     * Transaction 3: mobileno, userPwd and vcode in that order, then cb.
     */
    void registerByPhoneNumber(String mobileno, String userPwd, String vcode, ICallback cb) throws RemoteException;

    /**
     * Transaction 4, one-way. readProfile travels as an int, 1 for true and 0 for false, and the
     * Stub treats any nonzero value as true.
     */
    void login(String un, String userPwd, boolean readProfile, ICallback cb) throws RemoteException;

    /**
     * Transaction 5, and loginBySinaWeibo is transaction 6. Both use the same shape: three
     * strings, the readProfile int, then the callback binder.
     */
    void loginByQQ(String openId, String accessToken, String nickName, boolean readProfile, ICallback cb) throws RemoteException;

    void loginBySinaWeibo(String weiboId, String accessToken, String weiboName, boolean readProfile, ICallback cb) throws RemoteException;

    /**
     * Transaction 7 writes the five strings, then qqAccessToken, then checkin, then cb.
     * initAccount below is transaction 8 and uses the same layout without the trailing callback.
     */
    void initOathAccount(String weiboId, String accessToken, String openId, String userId, String token, boolean qqAccessToken, boolean checkin, ICallback cb) throws RemoteException;

    void initAccount(String weiboId, String accessToken, String openId, String userId, String token, boolean qqAccessToken, boolean checkin) throws RemoteException;

    void logout(String un, ICallback cb) throws RemoteException;

    void delete(String un, ICallback cb) throws RemoteException;

    void setCurrentAccount(String un) throws RemoteException;

    /**
     * Transaction 12 is one of the six synchronous calls. The Proxy blocks until the Stub has
     * written the reply, and a null string makes the trip as null.
     */
    String getCurrentAccount() throws RemoteException;

    void updateUserInfo(String un, ICallback cb) throws RemoteException;

    /**
     * Transaction 14. A null result is encoded as a single 0 int; otherwise a 1 is followed by the
     * UserInfo fields written by its writeToParcel and read back by its CREATOR.
     */
    UserInfo getUserInfo(String un) throws RemoteException;

    /**
     * Transaction 15. The array is written with writeStringArray and rebuilt with
     * createStringArray, which keeps element order and returns null when null was written.
     */
    String[] getUserSession(String un) throws RemoteException;

    /**
     * Transaction 16. Both the isAuthExpired argument and the boolean result cross the boundary as
     * ints.
     */
    boolean isLogined(String un, boolean isAuthExpired) throws RemoteException;

    /**
     * Transaction 17 uses the same 0/1 presence flag as getUserInfo before the Result body.
     */
    Result getAccountList() throws RemoteException;

    /**
     * Transaction 18. The size comes back as a 64-bit long written after the exception marker.
     */
    long getUserDataSize(String un) throws RemoteException;

    /**
     * Transaction 19 is one-way even though it takes no callback, so the caller gets no signal of
     * when the data has been cleaned.
     */
    void cleanUserData(String un, boolean all) throws RemoteException;

    /**
     * Transactions 20 to 23 carry only the interface token and the listener's binder; a null
     * listener is sent as a null binder.
     */
    void registAuthExpiredListener(IAuthExpiredListener listener) throws RemoteException;

    void unregistAuthExpiredListener(IAuthExpiredListener listener) throws RemoteException;

    void registAccountListener(IAccountListener listener) throws RemoteException;

    void unregistAccountListener(IAccountListener listener) throws RemoteException;

    void checkin(String un, ICallback cb) throws RemoteException;

    void bindAccount(String from, String binding, String passwd, ICallback cb) throws RemoteException;

    void bindMobile(String un, String mobileNumber,
            String randomCode, String newPasswd, ICallback cb) throws RemoteException;

    void assignNewToken(String un, ICallback cb) throws RemoteException;

    /**
     * Transaction 28. The three flags go as three ints in the declared order otherMobile, pc,
     * clean. Since they are all ints, swapping two writes would swap their meaning without any
     * error.
     */
    void deleteSessions(String un, boolean otherMobile, boolean pc, boolean clean, ICallback cb) throws RemoteException;

    void getWebToken(String un, ICallback cb) throws RemoteException;


    /**
     * Service side of the contract. A subclass implements the interface methods, and this class
     * turns incoming transactions into calls on them. Because Stub extends Binder, one object is
     * both the implementation and the IPC endpoint.
     */
    public static abstract class Stub extends Binder
        implements IAccountService
    {

        /**
         * Returns null for a null binder. When obj was registered in this process under the
         * descriptor by the Stub constructor, queryLocalInterface returns that object, and calls
         * become plain Java calls with no parceling. Any other binder is wrapped in a new Proxy,
         * and each call of this method creates its own Proxy.
         */
        public static IAccountService asInterface(IBinder obj)
        {
            if(obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(
                    "cn.sybedor.android.service.aidl.IAccountService");
            // The instanceof test means an object registered under the same descriptor but of
            // another type is not cast; it falls through to the Proxy path instead.
            if(iin != null && (iin instanceof IAccountService))
                return (IAccountService)iin;
            else
                return new Proxy(obj);
        }

        /**
         * Lets holders of the interface reach the Binder itself, for example to write it into a
         * parcel. The Proxy's version returns its remote binder instead.
         */
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Runs on a Binder thread for each incoming call. For a known code it reads every argument
         * in the order the Proxy wrote them and returns true. For the six synchronous codes it
         * also writes an exception marker and then the result into reply. The one-way codes write
         * nothing into reply, which matches the Proxy passing a null reply for them.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            switch(code)
            {

            // Java matches switch cases by value, so putting default first still routes every
            // listed code to its own case. Unknown codes go to Binder.onTransact, which handles
            // the platform's built-in transactions.
            default:
                return super.onTransact(code, data, reply, flags);

            // Answers with the descriptor string. Unlike every other case, it does not call
            // enforceInterface before doing so.
            case 1598968902:
                reply.writeString("cn.sybedor.android.service.aidl.IAccountService");
                return true;

            case 1: // '\001'
                // enforceInterface reads the token the Proxy wrote first and throws
                // SecurityException if it is not this descriptor, so a parcel meant for another
                // interface is rejected before any argument is read. Every case below repeats this
                // step for the same reason.
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                // Reads the arguments in the order register's Proxy wrote them: user name,
                // password, then the callback binder converted back into an ICallback.
                register(data.readString(), data.readString(),
                        ICallback.Stub.asInterface(data.readStrongBinder()));
                return true;

            case 2: // '\002'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                requestRegMobileCode(data.readString(), ICallback.Stub
                        .asInterface(data.readStrongBinder()));
                return true;

            case 3: // '\003'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                registerByPhoneNumber(data.readString(), data.readString(), data.readString(), ICallback.Stub
                        .asInterface(data.readStrongBinder()));
                return true;

            case 4: // '\004'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                // Booleans arrive as ints and any nonzero value means true, so a sender writing 1
                // or 5 both give readProfile true.
                login(data.readString(), data.readString(), data.readInt() == 0 ? false : true, ICallback.Stub
                        .asInterface(data.readStrongBinder()));
                return true;

            case 5: // '\005'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                loginByQQ(data.readString(), data.readString(), data.readString(), data.readInt() != 0, ICallback.Stub
                        .asInterface(data.readStrongBinder()));
                return true;

            case 6: // '\006'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                loginBySinaWeibo(data.readString(), data.readString(), data.readString(), data.readInt() != 0, ICallback.Stub
                        .asInterface(data.readStrongBinder()));
                return true;

            case 7: // '\007'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                // The readX calls are evaluated left to right, which Java guarantees for method
                // arguments. That ordering is what lines the seven fields and the callback up with
                // the Proxy's writes.
                initOathAccount(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readInt() != 0, data.readInt() != 0, ICallback.Stub
                        .asInterface(data.readStrongBinder()));
                return true;

            case 8: // '\b'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                // Same layout as case 7 except that nothing follows checkin, since initAccount
                // takes no callback.
                initAccount(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readInt() != 0, data.readInt() != 0);
                return true;

            case 9: // '\t'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                logout(data.readString(), ICallback.Stub
                        .asInterface(data.readStrongBinder()));
                return true;

            case 10: // '\n'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                delete(data.readString(), ICallback.Stub
                        .asInterface(data.readStrongBinder()));
                return true;

            case 11: // '\013'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                // One-way and without a callback, so the caller cannot tell from this call when
                // the new current account has been stored.
                setCurrentAccount(data.readString());
                return true;

            case 12: // '\f'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                String currentAccount = getCurrentAccount();
                // writeNoException must come before the value. The Proxy calls readException first
                // and would otherwise take the string's leading length int for an exception code.
                reply.writeNoException();
                reply.writeString(currentAccount);
                return true;

            case 13: // '\r'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                updateUserInfo(data.readString(), ICallback.Stub
                        .asInterface(data.readStrongBinder()));
                return true;

            case 14: // '\016'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                UserInfo userInfo = getUserInfo(data.readString());
                reply.writeNoException();
                // Presence flag: 1 followed by the parcelled UserInfo, or 0 alone for null. The
                // Proxy checks this int before it calls UserInfo.CREATOR.
                if(userInfo != null)
                {
                    reply.writeInt(1);
                    // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the object
                    // as being written as a return value.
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
                // writeStringArray encodes a null array itself, so this case needs no separate
                // presence flag.
                reply.writeStringArray(userSession);
                return true;

            case 16: // '\020'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                boolean logined = isLogined(data.readString(), data.readInt() != 0);
                reply.writeNoException();
                // The result goes back as 1 or 0, and the Proxy maps any nonzero int to true.
                reply.writeInt(logined ? 1 : 0);
                return true;

            case 17: // '\021'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                Result accountList = getAccountList();
                reply.writeNoException();
                // Same presence-flag scheme as case 14, applied to the Result object.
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
                // The long follows the exception marker; the Proxy reads the two in that same
                // order.
                reply.writeLong(userDataSize);
                return true;

            case 19: // '\023'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                // No callback and no reply, so the caller only knows that the request was sent.
                cleanUserData(data.readString(), data.readInt() != 0);
                return true;

            case 20: // '\024'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                // Listener binders are turned back into the listener interface before the call,
                // the same way callback binders are in the other cases.
                registAuthExpiredListener(IAuthExpiredListener.Stub.asInterface(data.readStrongBinder()));
                return true;

            case 21: // '\025'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                unregistAuthExpiredListener(IAuthExpiredListener.Stub.asInterface(data.readStrongBinder()));
                return true;

            case 22: // '\026'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                registAccountListener(IAccountListener.Stub.asInterface(data.readStrongBinder()));
                return true;

            case 23: // '\027'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                unregistAccountListener(IAccountListener.Stub.asInterface(data.readStrongBinder()));
                return true;

            case 24: // '\030'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                checkin(data.readString(), ICallback.Stub
                        .asInterface(data.readStrongBinder()));
                return true;

            case 25: // '\031'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                bindAccount(data.readString(), data.readString(), data.readString(), ICallback.Stub
                        .asInterface(data.readStrongBinder()));
                return true;

            case 26: // '\032'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                bindMobile(data.readString(), data.readString(), data.readString(), data.readString(), ICallback.Stub
                        .asInterface(data.readStrongBinder()));
                return true;

            case 27: // '\033'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                assignNewToken(data.readString(), ICallback.Stub
                        .asInterface(data.readStrongBinder()));
                return true;

            case 28: // '\034'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                // Reads three ints as otherMobile, pc and clean, in exactly that order, before the
                // callback binder.
                deleteSessions(data.readString(), data.readInt() != 0, data.readInt() != 0, data.readInt() != 0, ICallback.Stub
                        .asInterface(data.readStrongBinder()));
                return true;

            case 29: // '\035'
                data.enforceInterface("cn.sybedor.android.service.aidl.IAccountService");
                getWebToken(data.readString(), ICallback.Stub
                        .asInterface(data.readStrongBinder()));
                return true;
            }
        }

        private static final String DESCRIPTOR =
                "cn.sybedor.android.service.aidl.IAccountService";

        /**
         * attachInterface records this object under the descriptor. That record is what lets
         * asInterface in the same process find it through queryLocalInterface and skip the Proxy.
         */
        public Stub()
        {
            attachInterface(this, "cn.sybedor.android.service.aidl.IAccountService");
        }

        /**
         * Client-side proxy that marshals each call into a Parcel for mRemote. The write order and
         * transaction code in each method must match the reads in Stub.onTransact exactly.
         * One extra or missing field shifts every later read.
         */
        private static class Proxy
            implements IAccountService
        {

            /**
             * Returns the remote binder, so the proxy itself can be passed on in a parcel.
             */
            public IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * Transaction 27 is sent with flag 1, IBinder.FLAG_ONEWAY, and a null reply. transact
             * returns once the data has been queued, so nothing about the outcome reaches this
             * method.
             */
            public void assignNewToken(String un, ICallback cb)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
                    parcel.writeString(un);
                    IBinder binder;
                    // A null callback is written as a null binder rather than left out, so the
                    // Stub still finds the binder slot where it reads it.
                    if(cb != null)
                        binder = cb.asBinder();
                    else
                        binder = null;
                    parcel.writeStrongBinder(binder);
                    mRemote.transact(27, parcel, null, 1);
                }
                finally
                {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws, for example DeadObjectException after the service process has died.
                    parcel.recycle();
                }
            }

            /**
             * Transaction 25: from, binding and passwd in that order, then the callback binder.
             * The Stub reads them back by position only.
             */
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

            /**
             * Transaction 26: four strings before the callback. randomCode and newPasswd travel in
             * the parcel as ordinary strings.
             */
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

            /**
             * Transaction 24, one-way, with the same name-plus-callback layout as logout, delete,
             * updateUserInfo, assignNewToken and getWebToken.
             */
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
                    // Encodes the flag as 1 for true and 0 for false; the Stub treats any nonzero
                    // value as true.
                    int i = 0;
                    if(all)
                        i = 1;
                    parcel.writeInt(i);
                    mRemote.transact(19, parcel, null, 1);
                }
                finally
                {
                    parcel.recycle();
                }
            }

            /**
             * Transaction 10, one-way, so this returns before the service has deleted anything.
             */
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

            /**
             * Synchronous: flag 0 makes transact block until the Stub has filled reply.
             * readException rethrows an exception the service wrote in place of the no-exception
             * marker. The 0/1 presence int then chooses between null and a Result built by
             * Result.CREATOR.
             */
            public Result getAccountList()
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                // A second parcel holds the reply. Both parcels are recycled in finally, reply
                // first, whether or not the call succeeds.
                Parcel reply = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
                    mRemote.transact(17, parcel, reply, 0);
                    reply.readException();
                    Result result;
                    if(reply.readInt() != 0)
                        result = (Result)Result.CREATOR.createFromParcel(reply);
                    else
                        result = null;
                    return result;
                }
                finally
                {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Synchronous transaction 12. readException has to run before readString to consume
             * the marker the Stub wrote ahead of the string.
             */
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
                    return reply.readString();
                }
                finally
                {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Not declared by IAccountService or IInterface; it returns the descriptor string used
             * as the token in every call.
             */
            public String getInterfaceDescriptor()
            {
                return "cn.sybedor.android.service.aidl.IAccountService";
            }

            /**
             * Synchronous transaction 18. The reply holds the exception marker and then one long,
             * read in that order.
             */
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
                    return reply.readLong();
                }
                finally
                {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Mirrors case 14. After readException, a nonzero int makes UserInfo.CREATOR rebuild
             * the object from the rest of the reply; 0 yields null.
             */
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

            /**
             * createStringArray returns null when the Stub wrote a null array, so callers may
             * receive null as well as an empty array.
             */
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
                    return reply.createStringArray();
                }
                finally
                {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Transaction 29, one-way. The method returns nothing, so any token can only reach the
             * caller through cb.
             */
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

            /**
             * Transaction 8: five strings followed by two flags. The local i is reused but set
             * afresh before each write, so the second int reflects checkin alone.
             */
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
                    mRemote.transact(8, parcel, null, 1);
                }
                finally
                {
                    parcel.recycle();
                }
            }

            /**
             * Transaction 7 uses initAccount's layout with the callback binder appended last.
             */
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

            /**
             * Synchronous transaction 16. It writes the name and isAuthExpired as 1 or 0, blocks
             * for the reply, and turns a nonzero int back into true.
             */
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

            /**
             * Transaction 4, one-way: name, password, readProfile as an int, then the callback
             * binder.
             */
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

            /**
             * Transaction 5: openId, accessToken and nickName in that order, then readProfile as
             * an int, then cb.
             */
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

            /**
             * Transaction 6, with the same shape as loginByQQ: three strings, the readProfile int,
             * then cb.
             */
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

            /**
             * Transaction 9, one-way: only the user name and the callback binder are sent.
             */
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

            /**
             * Transaction 22. The parcel carries only the token and the listener's binder; the
             * listener object stays in this process.
             */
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
                    mRemote.transact(22, parcel, null, 1);
                }
                finally
                {
                    parcel.recycle();
                }
            }

            /**
             * Transaction 20, with the same token-plus-binder layout as the other listener calls.
             */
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

            /**
             * Transaction 1: user name, password, then the callback binder, matching the reads in
             * case 1.
             */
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

            /**
             * Transaction 3: mobileno, userPwd and vcode in that order, then cb.
             */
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

            /**
             * Transaction 2: only the number and the callback binder, sent one-way like
             * registerByPhoneNumber.
             */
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

            /**
             * Transaction 11, one-way with no callback, so the caller gets no confirmation that
             * the switch happened.
             */
            public void setCurrentAccount(String un)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("cn.sybedor.android.service.aidl.IAccountService");
                    parcel.writeString(un);
                    mRemote.transact(11, parcel, null, 1);
                }
                finally
                {
                    parcel.recycle();
                }
            }

            /**
             * Transaction 23 carries only the listener binder, in the same layout as
             * registAccountListener.
             */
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
                    mRemote.transact(23, parcel, null, 1);
                }
                finally
                {
                    parcel.recycle();
                }
            }

            /**
             * Transaction 21 carries only the listener binder, in the same layout as
             * registAuthExpiredListener.
             */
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

            /**
             * Transaction 13, one-way: the user name and then the callback binder.
             */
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
             * The service's binder, set once in the constructor and used for every transact. Once
             * that process has died, transact throws a RemoteException.
             */
            private IBinder mRemote;

            /**
             * Built by Stub.asInterface only when the binder is not a local
             * IAccountService.
             */
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
        }
    }
}
