/*
 * Checks through AppHost that a started app runs its main script once the navigation activity is
 * on top, and that scripts can call the bound native modules and catch the errors they throw.
 */
package com.dratalin.framework2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalAPITest {
    @Test
    public void startRunsTheMainScriptWithProcessOnceNavigationActivityResumes() throws Exception {
        // The main script stores the platform, the type of sys.UUID and the device system version
        // in the global ran, joined by spaces, so the expected text is android, function and 15.
        AppHost host = AppHost.start("ran = [process.platform, typeof process.bindings.sys.UUID, process.device.systemVersion].join(' ');");
        assertTrue(host.top() instanceof NavigationActivity);
        assertEquals("android function 15", host.eval("ran").toString());
    }

    @Test
    public void scriptsReachTheModulesAndTheirErrors() throws Exception {
        AppHost host = AppHost.start("crypto = process.bindings.crypto;");
        assertEquals("YWJj", host.eval("crypto.base64Encode('abc')").toString());
        // The unsupported algorithm reaches the script as a catchable error whose message names
        // the algorithm and type as they were passed.
        assertEquals("Not supported algorithm: sha1 with type: hash", host.eval(
                "try { crypto.createDigest('sha1', 'hash', {}); 'no error' } catch (e) { e.message }").toString());
    }
}
