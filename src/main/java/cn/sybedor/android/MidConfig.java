package cn.sybedor.android;

import android.content.Context;

import cn.sybedor.android.sdk.oauth.OAuthSession;
import cn.sybedor.android.sdk.oauth.ServerRoot;
import cn.sybedor.android.sdk.oauth.TokenSession;
import cn.sybedor.android.service.Config;
import cn.sybedor.android.service.aidl.UserBakConfig;
import cn.sybedor.android.service.impl.backup.BackupConfig;

/**
 * The cloud client's Config, the class ConfigFactory loads by default: the sub-services
 * KscService runs besides "account", and the app's consumer key.
 */
public class MidConfig extends Config {

    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    private static final String[] SERVICES = {
            "file_oper", "file_info", "local_file", "thumb", "transport", "backup",
            "file_push", "schedule"
    };

    public MidConfig(Context context) {
        super(context);
    }

    @Override
    public String[] getRequireServices() {
        return SERVICES.clone();
    }

    /**
     * A new account's backup settings start from BackupConfig's defaults (no account: nothing
     * stored is read): the known media folders found on this device, backup off, Wi-Fi only.
     */
    @Override
    public UserBakConfig createUserBakConfig() {
        return new UserBakConfig(new BackupConfig(mContext, null));
    }

    @Override
    public OAuthSession generateEmptySession() {
        return new TokenSession(CONSUMER_KEY, CONSUMER_SECRET, ServerRoot.SYBEDOR);
    }

    @Override
    public String getActionPrefix() {
        return "cn.sybedor.android";
    }
}
