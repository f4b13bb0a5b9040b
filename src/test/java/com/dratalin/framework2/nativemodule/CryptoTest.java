/*
 * Drives the crypto binding from script: a digest is created, fed in parts and finished under an
 * id, and Base64 is encoded and decoded.
 */
package com.dratalin.framework2.nativemodule;

import static org.junit.Assert.assertEquals;

import com.dratalin.framework2.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    /**
     * Creates an MD5 digest and feeds it 'abc' as 'a' then 'bc', leaving its id in the global id;
     * it has to run again before each finalDigest because finishing retires the id.
     */
    private static final String DIGEST = "id = crypto.createDigest('MD5', 'Hash', {}); crypto.updateDigest(id, 'a') && crypto.updateDigest(id, 'bc');";

    @Test
    public void md5DigestsByIdInHexAndBase64AndBase64Decodes() throws Exception {
        AppHost host = AppHost.start("crypto = process.bindings.crypto;");
        host.eval(DIGEST);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", host.eval("crypto.finalDigest(id, 'hex')").toString());
        host.eval(DIGEST);
        // Algorithm, type and encoding names match in any case: 'MD5', 'Hash', 'hex' and 'BASE64'
        // all work.
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", host.eval("crypto.finalDigest(id, 'BASE64')").toString());
        assertEquals("abc", host.eval("crypto.base64Decode('YWJj')").toString());
    }

    @Test
    public void anUnknownOrFinishedIdDigestsNothing() throws Exception {
        AppHost host = AppHost.start("crypto = process.bindings.crypto;");
        assertEquals("false <null>", host.eval("crypto.updateDigest('nowhere', 'a') + ' ' + crypto.finalDigest('nowhere', 'hex')").toString());
        // Once the digest is finished, the later update and final behave as they do for an unknown
        // id.
        host.eval(DIGEST + "crypto.finalDigest(id, 'hex');");
        assertEquals("false <null>", host.eval("crypto.updateDigest(id, 'a') + ' ' + crypto.finalDigest(id, 'hex')").toString());
    }
}
