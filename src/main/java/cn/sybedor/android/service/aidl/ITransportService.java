/*
 * Marshals a set of upload, download and per-task control calls (cancel, pause, resume, reorder,
 * Wi-Fi-only flags, singly or in bulk) across processes over Binder. A client passes the IBinder
 * it received to Stub.asInterface and gets back either the in-process implementation or a Proxy.
 * Each Proxy method writes the interface token and its arguments into a Parcel and sends it under
 * a fixed transaction code. It then reads back an exception header and, for int or boolean
 * methods, one int. On the service side a subclass of Stub supplies the abstract methods, and
 * onTransact reads the arguments in the same order, calls them and writes the reply.
 */
package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITransportService extends IInterface {

	/**
	 * The int result is whatever the service implementation returns; Stub and Proxy pass it
	 * through unchanged, so any meaning it has (id, status or error code) is set by the
	 * implementation.
	 */
	public abstract int upload(String strCloudPath, String[] strLocalPaths,
			String strMd5, int nMode, String extra) throws RemoteException;

	public abstract int bgUpload(String[] strLocalPaths, String strMd5)
			throws RemoteException;

	public abstract int backupUpload(String strCloudPath, String strLocalPath)
			throws RemoteException;

	public abstract int down(String strCloudPath, String strMd5,
			String[] strLocalPaths, int nMode, String extra) throws RemoteException;

	public abstract int bgDown(String strCloudPath, String[] strLocalPaths)
			throws RemoteException;

	public abstract int openDown(String strCloudPath, String strMd5)
			throws RemoteException;

	public abstract void cancel(int nTaskId) throws RemoteException;

	/**
	 * The four bulk operations share one argument shape: a string, an int array, a single int and
	 * a second int array, always sent in that order. The transport never looks inside the arrays,
	 * so how taskIds, taskId and codes relate is left entirely to the implementation.
	 */
	public abstract void bulkCancel(String strExtra, int taskIds[],
			int taskId, int codes[]) throws RemoteException;

	public abstract void pause(int nTaskId) throws RemoteException;

	public abstract void bulkPause(String strExtra, int taskIds[],
			int taskId, int codes[]) throws RemoteException;

	public abstract void resume(int nTaskId) throws RemoteException;

	public abstract void resumeIgnoreNet(int nTaskId) throws RemoteException;

	public abstract void bulkResume(String strExtra, int taskIds[],
			int taskId, int codes[]) throws RemoteException;

	public abstract void bulkResumeIgnoreNet(String strExtra, int taskIds[],
			int taskId, int codes[]) throws RemoteException;

	public abstract void jump(int taskId1, int taskId2) throws RemoteException;

	public abstract void setTop(int nTaskId) throws RemoteException;

	public abstract void setBottom(int nTaskId) throws RemoteException;

	public abstract void setOnlyUseWifi(String user, int taskId, boolean wifi)
			throws RemoteException;

	/**
	 * The second argument crosses the wire as a plain int; the Proxy names it taskId and this
	 * declaration names it status, but only the value is carried.
	 */
	public abstract boolean isOnlyUseWifi(String user, int status)
			throws RemoteException;

	public abstract void setItemOnlyWifi(int taskId, boolean wifi)
			throws RemoteException;

	public abstract void bulkSetItemOnlyWifi(String extra, int taskIds[],
			int taskId, int code[], boolean wifi) throws RemoteException;


	/**
	 * Service-side base class: a subclass supplies the abstract methods, and the Binder framework
	 * calls onTransact for each incoming call, which decodes the Parcel and dispatches to them.
	 * For calls from another process this runs on a Binder thread, so implementations must
	 * tolerate concurrent calls.
	 */
	public static abstract class Stub extends Binder implements
			ITransportService {

		/**
		 * Interface token checked by every case in onTransact; the Proxy writes the same literal
		 * rather than this constant, so both must be changed together or every call will be
		 * rejected.
		 */
		private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.ITransportService";

		public Stub() {
			// Registering this object under DESCRIPTOR is what lets queryLocalInterface in
			// asInterface find it when the caller lives in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Turns a raw IBinder into the interface: null gives null, a local Stub is returned as-is
		 * so calls are plain Java method calls with no Parcel copying, and anything else is
		 * wrapped in a new Proxy that marshals each call.
		 */
		public static ITransportService asInterface(IBinder object) {
			if (object == null) {
				return null;
			} else {
				IInterface i = object.queryLocalInterface(DESCRIPTOR);
				if (i != null && i instanceof ITransportService) {
					return (ITransportService) i;
				}

				return new Proxy(object);
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Transaction codes are the only link between a Proxy method and its onTransact case; for
		 * example resume is FIRST_CALL_TRANSACTION + 10, so a peer sending that value reaches
		 * resume. Both sides must be built with identical numbers.
		 */
		static final int TRANSACTION_upload = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_bgUpload = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_backupUpload = (IBinder.FIRST_CALL_TRANSACTION + 2);

		static final int TRANSACTION_down = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_bgDown = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_openDown = (IBinder.FIRST_CALL_TRANSACTION + 5);

		static final int TRANSACTION_cancel = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_bulkCancel = (IBinder.FIRST_CALL_TRANSACTION + 7);

		static final int TRANSACTION_pause = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_bulkPause = (IBinder.FIRST_CALL_TRANSACTION + 9);

		static final int TRANSACTION_resume = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_bulkResume = (IBinder.FIRST_CALL_TRANSACTION + 11);

		static final int TRANSACTION_jump = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_setTop = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_setBottom = (IBinder.FIRST_CALL_TRANSACTION + 14);

		static final int TRANSACTION_setOnlyUseWifi = (IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_isOnlyUseWifi = (IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_setItemOnlyWifi = (IBinder.FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_bulkSetItemOnlyWifi = (IBinder.FIRST_CALL_TRANSACTION + 18);

		/**
		 * The two ignore-network calls take the highest codes, +19 and +20, although they are
		 * declared among the resume methods; numbering follows these constants, not declaration
		 * order.
		 */
		static final int TRANSACTION_resumeIgnoreNet = (IBinder.FIRST_CALL_TRANSACTION + 19);
		static final int TRANSACTION_bulkResumeIgnoreNet = (IBinder.FIRST_CALL_TRANSACTION + 20);
	
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// Each case follows the same sequence: verify the interface token, read arguments in
			// the exact order the Proxy wrote them, call the implementation, then write the
			// no-exception header and any result.
			switch (code) {
			// Answers the framework's descriptor query without a token check, so a peer can learn
			// which interface this binder speaks.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_upload: {
				// Reads the token the Proxy wrote first and throws SecurityException if it differs
				// from DESCRIPTOR, so a Parcel meant for another interface is never decoded as
				// arguments.
				data.enforceInterface(DESCRIPTOR);
				String cloudPath = data.readString();
				// createStringArray allocates a fresh array from the length prefix; a null array
				// written by the Proxy comes back as null, so the implementation can receive a
				// null localPaths.
				String localPaths[] = data.createStringArray();
				String md5 = data.readString();
				int uploadMode = data.readInt();
				String extra = data.readString();
				int nRet = upload(cloudPath, localPaths, md5, uploadMode, extra);
				// The no-exception header must precede the result, because the Proxy calls
				// readException before readInt; writing the int first would make the client read
				// it as an exception code.
				reply.writeNoException();
				reply.writeInt(nRet);
				return true;
			}

			case TRANSACTION_bgUpload: {
				data.enforceInterface(DESCRIPTOR);
				String strLocalPaths[] = data.createStringArray();
				String strMd5 = data.readString();
				int nRet = bgUpload(strLocalPaths, strMd5);
				reply.writeNoException();
				reply.writeInt(nRet);
				return true;
			}

			case TRANSACTION_backupUpload: {
				data.enforceInterface(DESCRIPTOR);
				String strCloudPath = data.readString();
				String strLocalPath = data.readString();
				int nRet = backupUpload(strCloudPath, strLocalPath);
				reply.writeNoException();
				reply.writeInt(nRet);
				return true;
			}

			case TRANSACTION_down: {
				data.enforceInterface(DESCRIPTOR);

				String strCloudPath = data.readString();
				String strMd5 = data.readString();
				// down reads the md5 before the local-path array, while upload reads the array
				// first; each case must mirror its own Proxy method, not a shared pattern.
				String strLocalPaths[] = data.createStringArray();
				int nMode = data.readInt();
				String extra = data.readString();

				int nRet = down(strCloudPath, strMd5, strLocalPaths, nMode, extra);
				reply.writeNoException();
				reply.writeInt(nRet);
				return true;
			}

			case TRANSACTION_bgDown: {
				data.enforceInterface(DESCRIPTOR);
				String strCloudPath = data.readString();
				String strLocalPaths[] = data.createStringArray();
				int nRet = bgDown(strCloudPath, strLocalPaths);
				reply.writeNoException();
				reply.writeInt(nRet);
				return true;
			}

			case TRANSACTION_openDown: {
				data.enforceInterface(DESCRIPTOR);
				String strCloudPath = data.readString();
				String strMd5 = data.readString();
				int nRet = openDown(strCloudPath, strMd5);
				reply.writeNoException();
				reply.writeInt(nRet);
				return true;
			}

			case TRANSACTION_cancel: {
				data.enforceInterface(DESCRIPTOR);
				int nTaskId = data.readInt();
				cancel(nTaskId);
				reply.writeNoException();
				return true;
			}
		
			case TRANSACTION_bulkCancel: {
				data.enforceInterface(DESCRIPTOR);
				String strExtra = data.readString();
				// Bulk cases read string, int array, int, int array; swapping any two reads shifts
				// every later read, so the implementation would receive misaligned values.
				int taskIds[] = data.createIntArray();
				int taskId = data.readInt();
				int codes[] = data.createIntArray();
			
				bulkCancel(strExtra, taskIds, taskId, codes);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_pause: {
				data.enforceInterface(DESCRIPTOR);
				int nTaskId = data.readInt();
				pause(nTaskId);
				reply.writeNoException();
				return true;
			}
		
			case TRANSACTION_bulkPause: {
				data.enforceInterface(DESCRIPTOR);
				String strExtra = data.readString();
				int taskIds[] = data.createIntArray();
				int taskId = data.readInt();
				int codes[] = data.createIntArray();
			
				bulkPause(strExtra, taskIds, taskId, codes);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_resume: {
				data.enforceInterface(DESCRIPTOR);
				int nTaskId = data.readInt();
				resume(nTaskId);
				reply.writeNoException();
				return true;
			}
		
			case TRANSACTION_resumeIgnoreNet: {
				data.enforceInterface(DESCRIPTOR);
				int nTaskId = data.readInt();
				resumeIgnoreNet(nTaskId);
				reply.writeNoException();
				return true;
			}
		
			case TRANSACTION_bulkResume: {
				data.enforceInterface(DESCRIPTOR);
				String strExtra = data.readString();
				int taskIds[] = data.createIntArray();
				int taskId = data.readInt();
				int codes[] = data.createIntArray();
			
				bulkResume(strExtra, taskIds, taskId, codes);
				reply.writeNoException();
				return true;
			}
		
			case TRANSACTION_bulkResumeIgnoreNet: {
				data.enforceInterface(DESCRIPTOR);
				String strExtra = data.readString();
				int taskIds[] = data.createIntArray();
				int taskId = data.readInt();
				int codes[] = data.createIntArray();
			
				bulkResumeIgnoreNet(strExtra, taskIds, taskId, codes);
				reply.writeNoException();
				return true;
			}
		

			case TRANSACTION_jump: {
				data.enforceInterface(DESCRIPTOR);
				int taskId1 = data.readInt();
				int taskId2 = data.readInt();
				jump(taskId1, taskId2);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_setTop: {
				data.enforceInterface(DESCRIPTOR);
				int nTaskId = data.readInt();
				setTop(nTaskId);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_setBottom: {
				data.enforceInterface(DESCRIPTOR);
				int nTaskId = data.readInt();
				setBottom(nTaskId);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_setOnlyUseWifi: {
				data.enforceInterface(DESCRIPTOR);
				String user = data.readString();
				int taskId = data.readInt();
				// Booleans cross the wire as ints: any nonzero value reads as true, matching the
				// Proxy's 1/0 encoding.
				boolean wifi = data.readInt() != 0;

				setOnlyUseWifi(user, taskId, wifi);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_isOnlyUseWifi: {
				data.enforceInterface(DESCRIPTOR);
				String user = data.readString();
				int taskId = data.readInt();

				boolean b = isOnlyUseWifi(user, taskId);
				reply.writeNoException();
				// The boolean answer goes out as 1 or 0 after the exception header, which is the
				// form the Proxy decodes.
				reply.writeInt(b ? 1 : 0);
				return true;
			}

			case TRANSACTION_setItemOnlyWifi: {
				data.enforceInterface(DESCRIPTOR);
				int taskId = data.readInt();
				boolean wifi = data.readInt() != 0;

				setItemOnlyWifi(taskId, wifi);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_bulkSetItemOnlyWifi: {
				data.enforceInterface(DESCRIPTOR);
				String extra = data.readString();
				int taskIds[] = data.createIntArray();
				int taskId = data.readInt();
				int codes[] = data.createIntArray();
				boolean wifi = data.readInt() != 0;

				bulkSetItemOnlyWifi(extra, taskIds, taskId, codes, wifi);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not matched above fall to Binder's default handling rather than being treated
			// as errors here.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client-side implementation used when the binder belongs to another process: each method
		 * encodes its arguments, performs a blocking transaction and decodes the reply.
		 */
		private static class Proxy implements ITransportService {
			/**
			 * The remote binder every call is sent through; asBinder returns it so callers get the
			 * real remote object rather than this wrapper.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Returns the same string as Stub.DESCRIPTOR.
			 */
			public String getInterfaceDescriptor() {
				return "cn.sybedor.android.service.aidl.ITransportService";
			}

			@Override
			public int upload(String strCloudPath, String[] strLocalPaths,
					String strMd5, int nMode, String extra) throws RemoteException {
				// Both Parcels come from the platform's pool and must go back via recycle; the
				// finally block does that even when transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					// The token goes first because the Stub's enforceInterface reads it before any
					// argument.
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeString(strCloudPath);
					_data.writeStringArray(strLocalPaths);
					_data.writeString(strMd5);
					_data.writeInt(nMode);
					_data.writeString(extra);
					// Flags 0 makes this a two-way call: the calling thread blocks until the
					// service returns, and transact throws a RemoteException if the service
					// process has died.
					mRemote.transact(Stub.TRANSACTION_upload, _data,
							_reply, 0);
					// Rethrows an exception recorded in the reply header, so a failed call never
					// reaches the readInt below.
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				// _result is assigned only after a successful reply; if anything in the try
				// throws, the exception propagates and this return is never reached.
				return _result;
			}

			@Override
			public int bgUpload(String[] strLocalPaths, String strMd5)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeStringArray(strLocalPaths);
					_data.writeString(strMd5);
					mRemote.transact(Stub.TRANSACTION_bgUpload, _data,
							_reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int backupUpload(String strCloudPath, String strLocalPath)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeString(strCloudPath);
					_data.writeString(strLocalPath);
					mRemote.transact(Stub.TRANSACTION_backupUpload,
							_data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int down(String strCloudPath, String strMd5, String[] strLocalPaths,
					int nMode, String extra) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeString(strCloudPath);
					_data.writeString(strMd5);
					// Order matches the Stub's down case: cloud path, md5, then the array, which
					// differs from the upload order.
					_data.writeStringArray(strLocalPaths);
					_data.writeInt(nMode);
					_data.writeString(extra);
					mRemote.transact(Stub.TRANSACTION_down, _data,
							_reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int bgDown(String strCloudPath, String[] strLocalPaths)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeString(strCloudPath);
					_data.writeStringArray(strLocalPaths);
					mRemote.transact(Stub.TRANSACTION_bgDown, _data,
							_reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int openDown(String strCloudPath, String strMd5)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeString(strCloudPath);
					_data.writeString(strMd5);
					mRemote.transact(Stub.TRANSACTION_openDown, _data,
							_reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void cancel(int nTaskId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeInt(nTaskId);
					mRemote.transact(Stub.TRANSACTION_cancel, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void pause(int nTaskId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeInt(nTaskId);
					mRemote.transact(Stub.TRANSACTION_pause, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void resume(int nTaskId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeInt(nTaskId);
					mRemote.transact(Stub.TRANSACTION_resume, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
	
			@Override
			public void resumeIgnoreNet(int nTaskId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeInt(nTaskId);
					mRemote.transact(Stub.TRANSACTION_resumeIgnoreNet, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void jump(int taskId1, int taskId2) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeInt(taskId1);
					_data.writeInt(taskId2);
					mRemote.transact(Stub.TRANSACTION_jump, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setTop(int nTaskId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeInt(nTaskId);
					mRemote.transact(Stub.TRANSACTION_setTop, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setBottom(int nTaskId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeInt(nTaskId);
					mRemote.transact(Stub.TRANSACTION_setBottom, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setOnlyUseWifi(String user, int taskId, boolean wifi)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeString(user);
					_data.writeInt(taskId);
					_data.writeInt(wifi ? 1 : 0);
					mRemote.transact(
							Stub.TRANSACTION_setOnlyUseWifi, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isOnlyUseWifi(String user, int taskId)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeString(user);
					_data.writeInt(taskId);
					mRemote.transact(
							Stub.TRANSACTION_isOnlyUseWifi, _data,
							_reply, 0);
					_reply.readException();
					// Any nonzero int decodes as true, mirroring the Stub's 1/0 encoding.
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void setItemOnlyWifi(int taskId, boolean wifi)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeInt(taskId);
					_data.writeInt(wifi ? 1 : 0);
					mRemote.transact(
							Stub.TRANSACTION_setItemOnlyWifi, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
	
			@Override
			public void bulkCancel(String strExtra, int taskIds[], int taskId,
					int codes[]) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeString(strExtra);
					// writeIntArray records a length prefix before the elements, so a null array
					// arrives in the Stub as null rather than empty.
					_data.writeIntArray(taskIds);
					_data.writeInt(taskId);
					_data.writeIntArray(codes);
					mRemote.transact(Stub.TRANSACTION_bulkCancel, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void bulkPause(String strExtra, int taskIds[], int taskId,
					int codes[]) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeString(strExtra);
					_data.writeIntArray(taskIds);
					_data.writeInt(taskId);
					_data.writeIntArray(codes);
					mRemote.transact(Stub.TRANSACTION_bulkPause, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void bulkResume(String strExtra, int taskIds[], int taskId,
					int codes[]) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeString(strExtra);
					_data.writeIntArray(taskIds);
					_data.writeInt(taskId);
					_data.writeIntArray(codes);
					mRemote.transact(Stub.TRANSACTION_bulkResume, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
	
			@Override
			public void bulkResumeIgnoreNet(String strExtra, int taskIds[], int taskId,
					int codes[]) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeString(strExtra);
					_data.writeIntArray(taskIds);
					_data.writeInt(taskId);
					_data.writeIntArray(codes);
					mRemote.transact(Stub.TRANSACTION_bulkResumeIgnoreNet, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void bulkSetItemOnlyWifi(String extra, int taskIds[], int taskId,
					int code[], boolean wifi) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
					_data.writeString(extra);
					_data.writeIntArray(taskIds);
					_data.writeInt(taskId);
					_data.writeIntArray(code);
					// The Wi-Fi flag is written last, after both arrays, matching the final read
					// in the Stub's bulkSetItemOnlyWifi case.
					_data.writeInt(wifi ? 1 : 0);
					mRemote.transact(
							Stub.TRANSACTION_bulkSetItemOnlyWifi, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
