package cn.sybedor.android.service.aidl;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IThumbService extends IInterface
{
    /**
     * Through the proxy this call blocks until the service replies, while the other four methods
     * return as soon as the call is sent.
     */
    public String fetchThumb(String localPath, String cloudPath, String hash,
            int width, int type) throws RemoteException;

    public void loadThumb(String localPath, String cloudPath, String hash,
            int width, int type, Bundle extra, ICallback call)
            throws RemoteException;

    public void configCacheSize(boolean toSDcard, long maxSize, int maxNum)
            throws RemoteException;

    public void configNetwork(int type, int param) throws RemoteException;

    public void configDefaultThumbSize(int type, int ratio)
            throws RemoteException;
}
