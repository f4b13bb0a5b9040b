/*
 * Crypto calls for scripts: an id-based create, update and final digest cycle, plus Base64
 * encoding and decoding of strings.
 */
package com.dratalin.framework2.nativemodule;

import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

interface CryptoInterface {
    JSValue createDigest(String algorithm, String type, JSObject options);

    boolean updateDigest(JSValue digest, String data);

    String finalDigest(JSValue digest, String type);

    String base64Encode(String data);

    String base64Decode(String data);
}
