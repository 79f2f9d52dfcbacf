/*
 * Holds the state of one push-channel registration and checks that it matches the expected app and
 * carries both a registration id and a secret, logging which checks failed.
 */
package app.push;

import android.content.Context;
import android.text.TextUtils;
import logging.Logger;

/**
 * 注册的信息
 */

public final class RegisterInfo {
    public Context context;
    public int platform;
    public String appId;
    public String appName;
    public String regSecret;
    public String regId;
    public String packageName;
    public boolean enabled;
    public boolean registered;
    public String pushToken;

    public final boolean isValid() {
        // Passes its own ids, so the id checks pass and only non-empty regId and regSecret decide
        // the result.
        return validateIds(appId, appName);
    }

    public final boolean validateIds(String appId, String appName) {
        // TextUtils.equals treats two nulls as equal, so an unset appId matches a null argument.
        boolean appIdMatches = TextUtils.equals(this.appId, appId);
        boolean appNameMatches = TextUtils.equals(this.appName, appName);
        boolean hasRegId = !TextUtils.isEmpty(regId);
        boolean hasRegSecret = !TextUtils.isEmpty(regSecret);
        boolean result = appIdMatches && appNameMatches && hasRegId && hasRegSecret;
        if (!result) {
            // Only the four check results are logged, never the ids or the secret.
            Logger.info("register invalid, aid=" + appIdMatches +
                    ";atn=" + appNameMatches +
                    ";rid=" + hasRegId +
                    ";rse=" + hasRegSecret);
        }
        return result;
    }

}
