/*
 * Shows user name and password fields. The button checks both, shows a wait indicator and queues
 * ACTION_LOGIN through performOperation. handleAction, given a ServiceHolder, starts the account
 * service login with a binder callback. The callback's result is moved to the UI thread and
 * handled by onLogin, which either finishes with RESULT_OK or shows an error and keeps the screen
 * open.
 */
package cn.sybedor.android.home;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.sybedor.android.BaseActivity;
import cn.sybedor.android.sdk.error.ErrorMessages;
import cn.sybedor.android.sdk.exception.ApiError;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.Result;
import cn.sybedor.service.ServiceHolder;
import cn.norvavio.livespace.R;

/** Signs in through IAccountService; on success it returns RESULT_OK to its caller. */
public class LoginActivity extends BaseActivity {
    static final int ACTION_LOGIN = 1;

    private EditText userText;
    private EditText passwordText;

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.login_sybedor);
        userText = (EditText) findViewById(R.id.login_username);
        passwordText = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user name is trimmed, so input of only spaces counts as empty; the password
                // is taken exactly as typed.
                String user = userText.getText().toString().trim();
                String password = passwordText.getText().toString();
                if (TextUtils.isEmpty(user)) {
                    showMessage(getString(R.string.login_username_empty));
                } else if (TextUtils.isEmpty(password)) {
                    showMessage(getString(R.string.login_password_empty));
                } else {
                    showLoading(R.string.wait_login);
                    performOperation(ACTION_LOGIN, user, password);
                }
            }
        });
    }

    @Override
    protected void handleAction(int id, ServiceHolder holder, Object[] args) {
        try {
            // args holds the user name and then the password, in the order performOperation
            // received them. done() runs on a binder thread, so the result is posted to the UI
            // thread before any view is touched.
            holder.getAccountService().login((String) args[0], (String) args[1], true, new ICallback.Stub() {
                @Override
                public void done(final Result result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLogin(result);
                        }
                    });
                }
            });
        } catch (RemoteException e) {
            // A failed remote call never reaches onLogin, so the loading indicator is closed here.
            dismissLoading();
            showMessage(getString(R.string.login_failed));
        }
    }

    void onLogin(Result result) {
        dismissLoading();
        // A null result counts as a failure. An ApiError is shown as the message for its error
        // code, and any other error gets the generic login failure text.
        Throwable error = result == null ? null : result.getError();
        if (result != null && error == null) {
            setResult(RESULT_OK);
            finish();
        } else if (error instanceof ApiError) {
            showMessage(ErrorMessages.getMessage(getResources(), ((ApiError) error).getErrorCode()));
        } else {
            showMessage(getString(R.string.login_failed));
        }
    }
}
