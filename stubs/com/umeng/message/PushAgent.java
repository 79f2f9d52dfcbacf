// Stand-in for Umeng's PushAgent: a plain local push service that contacts nothing. register answers, once
// com.umeng.commonsdk.UMConfigure.init has run, a device token made on the device (44 random hex digits, kept
// in the app's SharedPreferences "umeng_push_local" so it survives restarts). Tags (a set) and aliases (one per
// alias type) are kept in the same preferences. A call fails, with the reason as its status or message, before
// registration or for invalid input (no tags, a blank or over-long tag, a blank or over-long alias or type), and
// succeeds otherwise; deleting a tag or alias that is not set succeeds. Callbacks run on the calling thread.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.api.UPushTagCallback;
import com.umeng.message.common.inter.ITagManager;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class PushAgent {
    private static final String PREFS = "umeng_push_local";
    private static final String KEY_TOKEN = "device_token";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_ALIAS = "alias:";
    private static final int MAX_LENGTH = 128;

    private static PushAgent instance;

    private final SharedPreferences prefs;
    private final ITagManager tagManager = new TagManager();
    private volatile String registrationId = "";
    private volatile UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();

    private PushAgent(Context context) {
        Context app = context.getApplicationContext();
        prefs = (app != null ? app : context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent(context);
        return instance;
    }

    public void register(UPushRegisterCallback callback) {
        if (!UMConfigure.getInitStatus()) {
            callback.onFailure("-1", "UMConfigure.init has not been called");
            return;
        }
        String token;
        synchronized (this) {
            token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                byte[] bytes = new byte[22];
                new SecureRandom().nextBytes(bytes);
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) sb.append(String.format("%02x", b));
                token = sb.toString();
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
            registrationId = token;
        }
        callback.onSuccess(token);
    }

    /** The device token once register has succeeded in this process, else "". */
    public String getRegistrationId() {
        return registrationId;
    }

    public ITagManager getTagManager() {
        return tagManager;
    }

    public void setAlias(String alias, String type, UTrack.ICallBack callback) {
        String error = checkAlias(alias, type);
        if (error != null) {
            callback.onMessage(false, error);
            return;
        }
        synchronized (this) {
            prefs.edit().putString(KEY_ALIAS + type, alias).apply();
        }
        callback.onMessage(true, ITagManager.Result.SUCCESS);
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
        String error = checkAlias(alias, type);
        if (error != null) {
            callback.onMessage(false, error);
            return;
        }
        synchronized (this) {
            if (alias.equals(prefs.getString(KEY_ALIAS + type, null))) {
                prefs.edit().remove(KEY_ALIAS + type).apply();
            }
        }
        callback.onMessage(true, ITagManager.Result.SUCCESS);
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler != null ? handler : new UmengNotificationClickHandler();
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return clickHandler;
    }

    private String checkAlias(String alias, String type) {
        if (registrationId.isEmpty()) return "device is not registered";
        if (alias == null || alias.trim().isEmpty()) return "alias is empty";
        if (type == null || type.trim().isEmpty()) return "alias type is empty";
        if (alias.length() > MAX_LENGTH || type.length() > MAX_LENGTH) return "alias or type is longer than " + MAX_LENGTH;
        return null;
    }

    private String checkTags(String[] tags) {
        if (registrationId.isEmpty()) return "device is not registered";
        if (tags == null || tags.length == 0) return "no tags";
        for (String tag : tags) {
            if (tag == null || tag.trim().isEmpty()) return "tag is empty";
            if (tag.length() > MAX_LENGTH) return "tag is longer than " + MAX_LENGTH + ": " + tag;
        }
        return null;
    }

    private final class TagManager implements ITagManager {
        @Override
        public void addTags(UPushTagCallback<? super Result> callback, String... tags) {
            update(callback, tags, true);
        }

        @Override
        public void deleteTags(UPushTagCallback<? super Result> callback, String... tags) {
            update(callback, tags, false);
        }

        private void update(UPushTagCallback<? super Result> callback, String[] tags, boolean add) {
            String error = checkTags(tags);
            if (error != null) {
                callback.onMessage(false, new Result(error));
                return;
            }
            synchronized (PushAgent.this) {
                Set<String> kept = new LinkedHashSet<>(prefs.getStringSet(KEY_TAGS, Collections.emptySet()));
                if (add) kept.addAll(Arrays.asList(tags));
                else kept.removeAll(Arrays.asList(tags));
                prefs.edit().putStringSet(KEY_TAGS, kept).apply();
            }
            callback.onMessage(true, new Result(Result.SUCCESS));
        }
    }
}
