/*
 * Exercises the AIDL Stubs and Proxies without a service. remote wraps a stub in a plain Binder
 * whose queryLocalInterface finds nothing, so asInterface returns the Proxy, and each call is
 * marshalled through transact into the stub. LocalFiles builds getInfo's answer from its arguments
 * and fills in localPath on updateInfo, which shows both the returned value and the inout
 * write-back. The callback test sends a Result holding a string and an exception, and checks that
 * a distinct copy with the same values arrives.
 */
package cn.sybedor.android.service.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The moved Stubs and their Proxies carry calls and Parcelables across a binder: a binder with no
 * local interface makes asInterface hand out the Proxy, which parcels each call to the Stub.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderRoundTripTest {

    /** A remote-looking binder: no local interface, every transaction goes to the stub. */
    private static IBinder remote(final Binder stub) {
        // A new Binder has no attached interface, so queryLocalInterface returns null; only
        // onTransact is overridden, and it forwards the same code, data and reply parcels to the
        // stub.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // The stub writes its answer into the same reply parcel that the Proxy then reads.
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * Only getInfo and updateInfo do anything; the other methods exist to satisfy the interface.
     */
    private static class LocalFiles extends ILocalFileService.Stub {
        @Override
        public void clean(String key, boolean flag, ICallback callback) {
        }

        @Override
        public FileStoreInfo getInfo(String key, String name) {
            FileStoreInfo info = new FileStoreInfo();
            info.setPath(name);
            // For key acc and name /a.txt this gives /local/acc/a.txt.
            info.setLocalPath("/local/" + key + name);
            info.setSha1("ab12");
            return info;
        }

        @Override
        public String getSavePath(String key, String name) {
            return null;
        }

        @Override
        public void updateInfo(String key, FileStoreInfo info) {
            // Changes the unmarshalled copy; the change reaches the caller only because the
            // parameter is written back into the reply.
            info.setLocalPath("/local/" + key + info.getPath());
        }

        @Override
        public void updateInfoWithCallback(String key, FileStoreInfo info, ICallback callback) {
        }
    }

    @Test
    public void fileStoreInfoCrossesTheBinderBothWays() throws RemoteException {
        ILocalFileService proxy = ILocalFileService.Stub.asInterface(remote(new LocalFiles()));
        // Shows that the Proxy was returned rather than the stub itself.
        assertTrue(!(proxy instanceof LocalFiles));

        FileStoreInfo got = proxy.getInfo("acc", "/a.txt");
        assertEquals("/a.txt", got.getPath());
        assertEquals("/local/acc/a.txt", got.getLocalPath());
        assertEquals("ab12", got.getSha1());

        // updateInfo is inout: the service's change comes back into the caller's object
        FileStoreInfo mine = new FileStoreInfo();
        mine.setPath("/b.jpg");
        proxy.updateInfo("acc", mine);
        assertEquals("/local/acc/b.jpg", mine.getLocalPath());
    }


    @Test
    public void callbackResultCrossesOneWay() throws RemoteException {
        final Result[] seen = new Result[1];
        ICallback.Stub callback = new ICallback.Stub() {
            @Override
            public void done(Result result) {
                seen[0] = result;
            }
        };
        Result sent = new Result();
        sent.setStringResult("share-id");
        sent.setError(new IOException("disk full"));
        // Binder.transact runs onTransact on the calling thread, so seen is filled by the time
        // done returns.
        ICallback.Stub.asInterface(remote(callback)).done(sent);

        // A distinct object shows the Result was parcelled and rebuilt, with the exception's
        // message carried across.
        assertNotSame(sent, seen[0]);
        assertEquals("share-id", seen[0].getResult());
        assertEquals("disk full", seen[0].getError().getMessage());
    }
}
