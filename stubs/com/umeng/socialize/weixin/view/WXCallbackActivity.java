/*
 * Stand-in for the Umeng social SDK's WeChat callback activity
 * (com.umeng.socialize.weixin.view.WXCallbackActivity), which no registry here serves: WeChat
 * starts it with its answer; the stand-in sign-in (UMShareAPI) needs no answer, so it closes.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
