// Stand-in for the Umeng push SDK: PushAgent, with no push server to register with, so the device never gets a token.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.tag.TagManager;

public class PushAgent {

    private static PushAgent instance;

    private final TagManager tagManager = new TagManager();
    private String appKey;
    private String appSecret;
    private boolean debugMode;
    private int displayNotificationNumber;
    private boolean enabled;
    private IUmengRegisterCallback registerCallback;
    private String alias;
    private String aliasType;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void setAppkeyAndSecret(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public String getMessageAppkey() {
        return appKey;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /** Marks the app as started; nothing is sent. */
    public void onAppStart() {
    }

    public void setDisplayNotificationNumber(int number) {
        this.displayNotificationNumber = number;
    }

    /**
     * Turns push on. Registration needs Umeng's server, which is not there, so callback is kept
     * but never told a device token.
     */
    public void enable(IUmengRegisterCallback callback) {
        enabled = true;
        registerCallback = callback;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Always false: the device is never registered (see enable). */
    public boolean isRegistered() {
        return false;
    }

    /** The device token: empty, since the device is never registered. */
    public String getRegistrationId() {
        return "";
    }

    public TagManager getTagManager() {
        return tagManager;
    }

    public boolean addAlias(String alias, String aliasType) {
        this.alias = alias;
        this.aliasType = aliasType;
        return true;
    }
}
