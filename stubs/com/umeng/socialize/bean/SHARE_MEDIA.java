/*
 * Stand-in for the Umeng social SDK's platforms (com.umeng.socialize.bean.SHARE_MEDIA), which no
 * registry here serves: each names the package of the platform's app, for UMShareAPI.isInstall.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA("com.sina.weibo"),
    WEIXIN("com.tencent.mm"),
    QQ("com.tencent.mobileqq");

    public final String appPackage;

    SHARE_MEDIA(String appPackage) {
        this.appPackage = appPackage;
    }
}
