/*
 * Stand-in for the RongCloud IM image message (io.rong.message.ImageMessage), which no registry
 * here serves: an image by its local file Uri.
 */
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

public class ImageMessage extends MessageContent {
    private final Uri localUri;

    public ImageMessage(Uri localUri) {
        this.localUri = localUri;
    }

    public Uri getLocalUri() {
        return localUri;
    }
}
