/*
 * Share callback activity subclass that adds no behavior of its own.
 */
package com.dratalin.android_framework2_0;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
