package cn.sybedor.android.document;

import android.os.Bundle;
import android.os.RemoteException;
import android.webkit.WebView;

import java.io.File;

import cn.sybedor.android.BaseActivity;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.android.utils.StorageUtils;
import cn.sybedor.service.ServiceHolder;
import cn.norvavio.livespace.R;

/**
 * Shows a cloud document (extras PATH, FILE_NAME) as the HTML that the file-operation service
 * makes of it.
 */
public class ViewDocumentActivity extends BaseActivity {
    private WebView webView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_view_document;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("FILE_NAME"));
        webView = (WebView) findViewById(R.id.document_view);
        showLoading(R.string.loading);
        performOperation(0, getIntent().getStringExtra("PATH"));
    }

    @Override
    protected void handleAction(int id, ServiceHolder holder, Object[] args) {
        String path = (String) args[0];
        try {
            holder.getFileOperService().documentView(holder.getAccount(), StorageUtils.getExtension(path), path,
                    new ICallback.Stub() {
                        @Override
                        public void done(final Result result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    show(result);
                                }
                            });
                        }
                    }, null);
        } catch (RemoteException e) {
            show(null);
        }
    }

    void show(Result result) {
        dismissLoading();
        Object value = result == null ? null : result.getResult();
        String html = value instanceof Bundle ? ((Bundle) value).getString("IFileInfoService.PATH") : null;
        if (html == null) {
            showMessage(getString(R.string.open_by_sybedor_falied));
        } else {
            webView.loadUrl(android.net.Uri.fromFile(new File(html)).toString());
        }
    }
}
