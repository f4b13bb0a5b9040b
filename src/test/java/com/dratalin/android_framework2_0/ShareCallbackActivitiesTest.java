/*
 * Checks that the WeChat and Weibo share callback activities resolve by class name in the app's
 * package from the manifest, that the WeChat one is exported, and that each finishes during setup.
 */
package com.dratalin.android_framework2_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import cn.zallerio.kangfubao.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareCallbackActivitiesTest {
    /** WeChat and Weibo start these by name with their answer; they hand it to the share SDK and close. */
    @Test
    public void weChatAndWeiboCallbacksStartFromTheManifestAndClose() {
        for (Class<? extends Activity> callback : new Class[]{WXEntryActivity.class, WBShareActivity.class}) {
            Intent intent = new Intent().setClassName("cn.zallerio.kangfubao", callback.getName());
            ResolveInfo declared = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertEquals(callback.getName(), declared.activityInfo.name);
            // Only the WeChat callback must be exported; for Weibo this check passes whatever the
            // flag.
            assertTrue(callback != WXEntryActivity.class || declared.activityInfo.exported);
            // setup runs create, start and resume, so isFinishing shows the activity closed itself
            // during them.
            assertTrue(Robolectric.buildActivity(callback, intent).setup().get().isFinishing());
        }
    }
}
