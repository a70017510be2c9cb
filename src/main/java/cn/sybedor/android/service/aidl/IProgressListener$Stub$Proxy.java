package cn.sybedor.android.service.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class IProgressListener$Stub$Proxy
  implements IProgressListener
{
  private IBinder mRemote;

  IProgressListener$Stub$Proxy(IBinder remote)
  {
    this.mRemote = remote;
  }

  public IBinder asBinder()
  {
    return this.mRemote;
  }

  public String getInterfaceDescriptor()
  {
    return "cn.sybedor.android.service.aidl.IProgressListener";
  }

  public void processing(long current, long total)
    throws RemoteException
  {
    Parcel data = Parcel.obtain();
    try
    {
      data.writeInterfaceToken("cn.sybedor.android.service.aidl.IProgressListener");
      // Writes current, then total. The Stub reads the two longs in this order.
      data.writeLong(current);
      data.writeLong(total);
      // One-way: returns at once, with no reply and no remote exceptions reported.
      this.mRemote.transact(1, data, null, 1);
      return;
    }
    finally
    {
      data.recycle();
    }
  }
}
