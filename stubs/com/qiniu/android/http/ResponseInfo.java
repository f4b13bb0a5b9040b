/*
 * Stand-in for the Qiniu upload SDK's response (com.qiniu.android.http.ResponseInfo), which no
 * registry here serves: the status code and the log line of an UploadManager.put.
 */
package com.qiniu.android.http;

public class ResponseInfo {
    public final int statusCode;
    public final String xlog;

    public ResponseInfo(int statusCode, String xlog) {
        this.statusCode = statusCode;
        this.xlog = xlog;
    }
}
