/*
 * Stand-in for the Umeng social SDK's Weibo callback activity
 * (com.umeng.socialize.media.WBShareCallBackActivity), which no registry here serves: Weibo starts
 * it with its answer; the stand-in sign-in (UMShareAPI) needs no answer, so it closes.
 */
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
