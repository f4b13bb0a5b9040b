/*
 * Exposes MD5 hashing and Base64 coding of strings to scripts. Hashing is incremental through an
 * id handle. createDigest stores a new MD5 object in the static MDCache under its ObjcCache native
 * id and returns that id. updateDigest feeds strings into that entry, and finalDigest produces the
 * result and removes the entry, so each id serves one digest. Because the cache is static, ids are
 * shared by every Crypto instance. A static MD5 helper gives native callers one-shot hex hashing.
 */
package com.dratalin.framework2.nativemodule;

import android.util.Base64;

import com.dratalin.framework2.utils.ObjcCache;
import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSException;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Crypto extends JSObject implements CryptoInterface {
    public static final String moduleName = "crypto";

    private interface Algorithm {
        Algorithm update(String data);

        String digest(String format);
    }

    /**
     * Wraps one MessageDigest. If the MD5 algorithm is unavailable, the exception is printed and
     * mdInst stays null.
     */
    public class MD5 implements Algorithm {
        private MessageDigest mdInst;

        public MD5() {
            try {
                mdInst = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }


        @Override
        public MD5 update(String data) {
            // Bytes come from the platform default charset, so the hash of non-ASCII text depends
            // on that charset.
            mdInst.update(data.getBytes());
            return this;
        }

        @Override
        public String digest(String type) {
            String result;
            byte[] md = mdInst.digest();
            // The format is matched case-insensitively; anything other than BASE64 or HEX yields
            // an empty string.
            if (type.toUpperCase().equals("BASE64")) {
                result = Base64.encodeToString(md, Base64.NO_WRAP);
            } else if (type.toUpperCase().equals("HEX")) {
                int j = md.length;
                char[] str = new char[j * 2];
                int k = 0;
                for (int i = 0; i < j; i++) {
                    byte byte0 = md[i];
                    // Writes the high nibble, then the low nibble, each masked to 0..15. For byte
                    // 0xA5 (int -91), >>> 4 gives 0x0FFFFFFA and & 0xf gives 10, so the pair
                    // written is 'a' then '5'.
                    str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                    str[k++] = hexDigits[byte0 & 0xf];
                }
                result = new String(str);
            } else {
                result = "";
            }
            return result;
        }
    }

    /**
     * Live digests keyed by native id; entries leave only through finalDigest.
     */
    static Map<String, Algorithm> MDCache = new HashMap<String, Algorithm>();
    static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',};

    public Crypto(JSContext context) throws JSException {
        super(context, CryptoInterface.class, Crypto.class);
    }

    @Override
    public JSValue createDigest(String algorithm, String type, JSObject options) {
        // Only type hash with algorithm md5 is accepted, both case-insensitively; anything else
        // throws a JSException back into the script.
        if (!type.toLowerCase().equals("hash") || !algorithm.toLowerCase().equals("md5")) {
            throw new JSException(getContext(), "Not supported algorithm: " + algorithm + " with type: " + type);
        }
        MD5 md5 = new MD5();
        synchronized (MDCache) {
            String id = ObjcCache.nativeID(md5);
            MDCache.put(id, md5);
            return new JSValue(getContext(), id);
        }
    }

    @Override
    public boolean updateDigest(JSValue digest, String data) {
        boolean updated = false;
        String id = digest.toString();
        // An unknown or already finalised id is reported as false rather than throwing.
        Algorithm algorithm = MDCache.get(id);
        if (algorithm != null) {
            algorithm.update(data);
            updated = true;
        }
        return updated;
    }

    @Override
    public String finalDigest(JSValue digest, String type) {
        // Returned unchanged when the id is unknown or was already finalised.
        String result = "<null>";
        String id = digest.toString();
        Algorithm algorithm = MDCache.get(id);
        if (algorithm != null) {
            result = algorithm.digest(type);
            MDCache.remove(id);
        }
        return result;
    }

    @Override
    public String base64Encode(String data) {
        return Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
    }

    @Override
    public String base64Decode(String data) {
        // Decoded bytes are turned into text with the default charset, mirroring base64Encode.
        return new String(Base64.decode(data,
                Base64.NO_WRAP));
    }

    /**
     * One-shot lowercase hex MD5 of the string, 32 characters long. Returns an empty string if MD5
     * is unavailable.
     */
    public static String MD5(String string) {
        String result;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());
            byte[] md5 = md.digest();
            int j = md5.length;
            char[] str = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md5[i];
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            result = new String(str);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }
}
