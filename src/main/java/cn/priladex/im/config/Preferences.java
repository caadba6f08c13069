/*
 * Keeps the IM account and token in a private shared-preferences file and turns them into SDK
 * login data and SDK start-up options. getLoginInfo reads both saved values back, records the
 * lower-cased account in ImCache, and returns a LoginInfo only when both are present. getOptions
 * builds the status-bar notification config, hands the same object to ImCache and UserPreferences,
 * and sets the SDK's storage root under external storage. Every read and write goes through
 * ImCache.getContext(), so that context must be set before any of these methods run.
 */
package cn.priladex.im.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;

import cn.priladex.im.util.ImCache;

import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.auth.LoginInfo;

public class Preferences {

    private static final String KEY_USER_ACCOUNT = "account";
    private static final String KEY_USER_TOKEN = "token";

    public static LoginInfo getLoginInfo() {
        String account = getUserAccount();
        String token = getUserToken();

        LoginInfo loginInfo;
        // An empty or missing account or token yields null, so null means no usable saved login.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(token)) {
            ImCache.setAccount(account.toLowerCase());
            loginInfo = new LoginInfo(account, token);
        } else {
            loginInfo = null;
        }

        return loginInfo;
    }

    public static SDKOptions getOptions(String packageNmae) {
        SDKOptions options = new SDKOptions();

        // 如果将新消息通知提醒托管给SDK完成，需要添加以下配置。
        StatusBarNotificationConfig config = UserPreferences.getStatusConfig();
        if (config == null) {
            config = new StatusBarNotificationConfig();
        }
        config.notificationSound = "android.resource://" + packageNmae + "/raw/msg";
        // 点亮灯的颜色
        config.ledARGB = Color.GREEN;
        // 亮灯间隔，每亮1000ms灭1500ms
        config.ledOnMs = 1000;
        config.ledOffMs = 1500;
        // The same config object goes to the options, ImCache and UserPreferences, so all three
        // share the sound and LED settings set above.
        options.statusBarNotificationConfig = config;
        ImCache.setNotificationConfig(config);
        UserPreferences.setStatusConfig(config);

        // 配置保存图片，文件，log等数据的目录
        String sdkPath = Environment.getExternalStorageDirectory() + "/" + packageNmae +  "/nim";
        options.sdkStorageRootPath = sdkPath;

        // 配置数据库加密秘钥
        options.databaseEncryptKey = "NETEASE";

        options.preloadAttach = true;

        return options;
    }

    public static void saveUserAccount(String account) {
        saveString(KEY_USER_ACCOUNT, account);
    }

    public static String getUserAccount() {
        return getString(KEY_USER_ACCOUNT);
    }

    public static void saveUserToken(String token) {
        saveString(KEY_USER_TOKEN, token);
    }

    public static String getUserToken() {
        return getString(KEY_USER_TOKEN);
    }


    private static void saveString(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, value);
        // commit() writes synchronously, so a getString right after this returns the new value.
        editor.commit();
    }

    private static String getString(String key) {
        // An unset key returns null, which getLoginInfo treats the same as an empty string.
        return getSharedPreferences().getString(key, null);
    }

    static SharedPreferences getSharedPreferences() {
        return ImCache.getContext().getSharedPreferences("avdImSdk", Context.MODE_PRIVATE);
    }
}
