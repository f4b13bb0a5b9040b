/*
 * Stand-in for the Umeng social SDK's sign-in (com.umeng.socialize.UMShareAPI), which no registry
 * here serves, and whose platforms (Weibo, WeChat, QQ) can't be reached. Sign-in is plain:
 * doOauthVerify authorizes at once, with a user id made from the asking app's package and the
 * platform and a fresh access token; getPlatformInfo answers that user's profile under the field
 * names of the platform. A null or not yet authorized platform is an error. isInstall asks the
 * PackageManager whether the platform's app is installed.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {
    private static final int ACTION_AUTHORIZE = 0;
    private static final int ACTION_GET_PROFILE = 2;
    private static UMShareAPI instance;

    // user id by authorized platform
    private final Map<SHARE_MEDIA, String> authorized = new HashMap<>();

    public static UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        if (platform == null) {
            listener.onError(null, ACTION_AUTHORIZE, new IllegalArgumentException("no platform"));
            return;
        }
        String uid = UUID.nameUUIDFromBytes((activity.getPackageName() + "/" + platform).getBytes())
                .toString().replace("-", "");
        authorized.put(platform, uid);
        Map<String, String> data = new HashMap<>();
        data.put("uid", uid);
        data.put("access_token", UUID.randomUUID().toString());
        listener.onComplete(platform, ACTION_AUTHORIZE, data);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        String uid = authorized.get(platform);
        if (uid == null) {
            listener.onError(platform, ACTION_GET_PROFILE, new IllegalStateException(platform + " is not authorized"));
            return;
        }
        String name = platform.name().toLowerCase(Locale.ROOT) + "_" + uid.substring(0, 8);
        Map<String, String> data = new HashMap<>();
        data.put(platform == SHARE_MEDIA.SINA ? "uid" : "openid", uid);
        data.put(platform == SHARE_MEDIA.WEIXIN ? "nickname" : "screen_name", name);
        if (platform == SHARE_MEDIA.WEIXIN) {
            data.put("unionid", uid);
            data.put("headimgurl", "");
        }
        listener.onComplete(platform, ACTION_GET_PROFILE, data);
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        try {
            activity.getPackageManager().getPackageInfo(platform.appPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
