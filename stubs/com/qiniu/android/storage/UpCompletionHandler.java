/*
 * Stand-in for the Qiniu upload SDK's completion handler
 * (com.qiniu.android.storage.UpCompletionHandler), which no registry here serves: UploadManager.put
 * answers through it.
 */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
