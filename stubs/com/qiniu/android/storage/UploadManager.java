/*
 * Stand-in for the Qiniu upload SDK (com.qiniu.android.storage.UploadManager), which no registry
 * here serves, and whose storage service can't be had: put copies the file under its key into the
 * folder "qiniu" in java.io.tmpdir (the app's cache folder on Android) and answers status 200,
 * an xlog of what was stored and the response {"key": key}; a file that can't be read or stored
 * answers status -1 with the error as xlog and no response (null), as a failed upload does.
 */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class UploadManager {

    /** options: upload options, of which the stand-in takes none. */
    public void put(String filePath, String key, String token, UpCompletionHandler handler, Object options) {
        File folder = new File(System.getProperty("java.io.tmpdir"), "qiniu");
        folder.mkdirs();
        int status = 200;
        String xlog;
        JSONObject response = new JSONObject(Collections.singletonMap("key", key));
        try (InputStream in = new FileInputStream(filePath); OutputStream out = new FileOutputStream(new File(folder, key))) {
            byte[] buffer = new byte[8192];
            long size = 0;
            for (int n; (n = in.read(buffer)) > 0; size += n) {
                out.write(buffer, 0, n);
            }
            xlog = "stored " + size + " bytes in " + folder;
        } catch (IOException e) {
            status = -1;
            xlog = e.toString();
            response = null;
        }
        handler.complete(key, new ResponseInfo(status, xlog), response);
    }
}
