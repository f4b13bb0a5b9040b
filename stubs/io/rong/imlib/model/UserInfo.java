/*
 * Stand-in for the RongCloud IM user model (io.rong.imlib.model.UserInfo), which no registry here
 * serves: the hub reads only the id; name and portrait show only on the chat screen, left out.
 */
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {
    private final String userId;

    public UserInfo(String userId, String name, Uri portraitUri) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
