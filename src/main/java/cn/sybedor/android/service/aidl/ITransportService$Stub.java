package cn.sybedor.android.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server side of ITransportService. A service subclasses this and implements the methods.
 * onTransact decodes each incoming call and writes the reply.
 */
public abstract class ITransportService$Stub extends Binder implements
		ITransportService {

	private static final String DESCRIPTOR = "cn.sybedor.android.service.aidl.ITransportService";

	public ITransportService$Stub() {
		// Registers this object under DESCRIPTOR, so queryLocalInterface finds it when the caller
		// is in the same process.
		this.attachInterface(this, DESCRIPTOR);
	}

	/**
	 * Returns null for a null binder. A same-process binder comes back as the implementation
	 * itself, so calls are plain Java calls with no parceling. Any other binder is wrapped in a
	 * proxy.
	 */
	public static ITransportService asInterface(IBinder object) {
		if (object == null) {
			return null;
		} else {
			IInterface i = object.queryLocalInterface(DESCRIPTOR);
			if (i != null && i instanceof ITransportService) {
				return (ITransportService) i;
			}

			return new ITransportServiceProxy(object);
		}
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	/**
	 * These codes are the wire contract with the proxy. Each must be unique, and both sides must
	 * map a method to the same value. resumeIgnoreNet and bulkResumeIgnoreNet take the last slots,
	 * 19 and 20, so the earlier codes keep their numbers.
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

	static final int TRANSACTION_resumeIgnoreNet = (IBinder.FIRST_CALL_TRANSACTION + 19);
	static final int TRANSACTION_bulkResumeIgnoreNet = (IBinder.FIRST_CALL_TRANSACTION + 20);
	
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		switch (code) {
		// Answers the framework's descriptor query with the interface name.
		case INTERFACE_TRANSACTION: {
			reply.writeString(DESCRIPTOR);
			return true;
		}

		case TRANSACTION_upload: {
			// Throws SecurityException when the caller's token differs from DESCRIPTOR, before any
			// argument is read.
			data.enforceInterface(DESCRIPTOR);
			String cloudPath = data.readString();
			String localPaths[] = data.createStringArray();
			String md5 = data.readString();
			int uploadMode = data.readInt();
			String extra = data.readString();
			// Arguments are read in the order the proxy wrote them. Reading out of order would
			// reinterpret the bytes of later fields.
			int nRet = upload(cloudPath, localPaths, md5, uploadMode, extra);
			// The exception header has to precede the result, since the proxy calls readException
			// before readInt. An exception thrown by the implementation skips this line.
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
			// Any nonzero int is taken as true.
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
		// Codes not listed above fall through to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}
}
