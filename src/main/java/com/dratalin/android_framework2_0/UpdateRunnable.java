/*
 * Runs on a worker thread: it checks for a hot update, downloads the update zip when the switch is
 * on and the reported URI is HTTPS, and reports the outcome to the Handler.
 */
package com.dratalin.android_framework2_0;

import android.os.Handler;
import android.os.Message;

class UpdateRunnable implements Runnable {
    private boolean whetherDownloadSuccessful = false;
    private Handler handler;
    private UpdateAdminManager updateAdminManager;

    public UpdateRunnable(Handler handler, UpdateAdminManager updateAdminManager) {
        this.handler = handler;
        this.updateAdminManager = updateAdminManager;
    }

    @Override
    public void run() {
        Message message = new Message();
        boolean whetherUpdate = updateAdminManager.checkWhetherUpdate("https://api.example/api/1.0/kfzs/hot_update");
        // The download is tried only when all four conditions hold, so a null URI or a non-https
        // one skips it.
        if (updateAdminManager.getHotUpdateSwitch() && whetherUpdate &&
            updateAdminManager.getUriString() != null && updateAdminManager.getUriString().startsWith("https://")) {
            whetherDownloadSuccessful = updateAdminManager.downloadUpdateZip(updateAdminManager.getUriString());
        }
        // A what of 0 means the zip downloaded; -1 covers both a skipped and a failed download.
        if (whetherDownloadSuccessful) {
            message.what = 0;
        } else {
            message.what = -1;
        }
        handler.sendMessage(message);
    }
}
