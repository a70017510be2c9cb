package cn.sybedor.android.service.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of ITransportService, used when the binder lives in another process. Each method
 * takes two pooled parcels and writes the interface token. It then writes the arguments in exactly
 * the order the matching stub case reads them, and blocks in transact until the reply arrives.
 */
class ITransportServiceProxy implements ITransportService {
	private IBinder mRemote;

	ITransportServiceProxy(IBinder remote) {
		mRemote = remote;
	}

	@Override
	public IBinder asBinder() {
		return mRemote;
	}

	/**
	 * Must equal the stub's DESCRIPTOR. The token sent with every call is checked against it by
	 * enforceInterface on the receiving side.
	 */
	public String getInterfaceDescriptor() {
		return "cn.sybedor.android.service.aidl.ITransportService";
	}

	@Override
	public int upload(String strCloudPath, String[] strLocalPaths,
			String strMd5, int nMode, String extra) throws RemoteException {
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		int _result;
		try {
			// The token has to be written first, because the stub's enforceInterface reads it
			// before any argument.
			_data.writeInterfaceToken("cn.sybedor.android.service.aidl.ITransportService");
			// The string array sits between two strings here. down writes md5 before the paths, so
			// the two layouts are not interchangeable.
			_data.writeString(strCloudPath);
			_data.writeStringArray(strLocalPaths);
			_data.writeString(strMd5);
			_data.writeInt(nMode);
			_data.writeString(extra);
			// Flag 0 makes this a two-way call. The thread waits for the remote method to finish,
			// and _reply holds its answer.
			mRemote.transact(ITransportService$Stub.TRANSACTION_upload, _data,
					_reply, 0);
			// Rethrows an exception the remote side recorded in the reply. It must run before
			// readInt, because the result follows the exception header.
			_reply.readException();
			_result = _reply.readInt();
		} finally {
			// Runs even when transact or readException throws, so both parcels always go back to
			// the pool.
			_reply.recycle();
			_data.recycle();
		}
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
			mRemote.transact(ITransportService$Stub.TRANSACTION_bgUpload, _data,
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
			mRemote.transact(ITransportService$Stub.TRANSACTION_backupUpload,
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
			_data.writeStringArray(strLocalPaths);
			_data.writeInt(nMode);
			_data.writeString(extra);
			mRemote.transact(ITransportService$Stub.TRANSACTION_down, _data,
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
			mRemote.transact(ITransportService$Stub.TRANSACTION_bgDown, _data,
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
			mRemote.transact(ITransportService$Stub.TRANSACTION_openDown, _data,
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
			mRemote.transact(ITransportService$Stub.TRANSACTION_cancel, _data,
					_reply, 0);
			// A void call still reads the reply, so a remote exception reaches the caller.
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
			mRemote.transact(ITransportService$Stub.TRANSACTION_pause, _data,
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
			mRemote.transact(ITransportService$Stub.TRANSACTION_resume, _data,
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
			mRemote.transact(ITransportService$Stub.TRANSACTION_resumeIgnoreNet, _data,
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
			mRemote.transact(ITransportService$Stub.TRANSACTION_jump, _data,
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
			mRemote.transact(ITransportService$Stub.TRANSACTION_setTop, _data,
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
			mRemote.transact(ITransportService$Stub.TRANSACTION_setBottom, _data,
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
			// Booleans travel as ints, 1 for true and 0 for false. The stub turns any nonzero
			// value back into true.
			_data.writeInt(wifi ? 1 : 0);
			mRemote.transact(
					ITransportService$Stub.TRANSACTION_setOnlyUseWifi, _data,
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
					ITransportService$Stub.TRANSACTION_isOnlyUseWifi, _data,
					_reply, 0);
			_reply.readException();
			// Any nonzero int counts as true, matching the stub, which writes 1 or 0.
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
					ITransportService$Stub.TRANSACTION_setItemOnlyWifi, _data,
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
			// Reordering these writes on one side only shifts every later read on the other side.
			_data.writeIntArray(taskIds);
			_data.writeInt(taskId);
			_data.writeIntArray(codes);
			mRemote.transact(ITransportService$Stub.TRANSACTION_bulkCancel, _data,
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
			mRemote.transact(ITransportService$Stub.TRANSACTION_bulkPause, _data,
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
			mRemote.transact(ITransportService$Stub.TRANSACTION_bulkResume, _data,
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
			mRemote.transact(ITransportService$Stub.TRANSACTION_bulkResumeIgnoreNet, _data,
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
			// The wifi flag goes last, after the code array, which is where the stub's case reads
			// it.
			_data.writeInt(wifi ? 1 : 0);
			mRemote.transact(
					ITransportService$Stub.TRANSACTION_bulkSetItemOnlyWifi, _data,
					_reply, 0);
			_reply.readException();
		} finally {
			_reply.recycle();
			_data.recycle();
		}
	}
}
