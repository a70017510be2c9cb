package cn.sybedor.android.service.aidl;

import android.os.IInterface;

/**
 * The proxy sends done() one-way, so the receiver can never send a result or error back to the
 * caller.
 */
public interface ICallback extends IInterface {
    void done(Result result);
}
