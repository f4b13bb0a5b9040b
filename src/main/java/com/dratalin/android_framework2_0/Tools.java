/*
 * Connects JavaScript calls to native Android services: JPush local notifications and alias, Umeng
 * social login, RongIM chat, Qiniu image upload, the image picker, a local log store with HTTP
 * upload, speech, and AlarmManager reminders. Most static bridge methods take a JSContext and a JS
 * options object. They read their arguments from options.options and answer through the JS
 * function in options.onResponse. Shared static state links calls that happen at different times.
 * UmengAuthHandle is set by loginWithUMeng and later read by the profile listener.
 * NotificatioinHandler is set by registerNotificationHandler and read by the RongIM receive
 * listener and both push receivers, so it must be registered before events arrive or they are not
 * forwarded. Nearly every path goes through NavigationActivity.shareActivity for its Context, UI
 * thread and activity results.
 */
package com.dratalin.android_framework2_0;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.MainThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.data.JPushLocalNotification;

import com.dratalin.framework2.JSLooper;
import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.CameraInputProvider;
import io.rong.imkit.widget.provider.ImageInputProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static methods are the JS entry points. setIMkitOnReceive, uploadLog, requestAndUpload and the
 * log listener belong to an instance, so the caller must create a Tools object to use them.
 */
public class Tools {

    private static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Request code used to launch the image picker, so the picked result comes back to
     * shareActivity's onActivityResult under this code.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1001;

    /**
     * The JS function stored by registerNotificationHandler. The receive paths call it with one
     * argument shaped as {name, notiInfo}. It stays null until registered, and each registration
     * replaces the previous one.
     */
    static JSValue NotificatioinHandler;
    static String RongIMToken;
    /**
     * The onResponse function from the most recent loginWithUMeng call. A second login before the
     * first finishes overwrites it, so only the latest caller gets the profile result.
     */
    static JSValue UmengAuthHandle;
    /**
     * Created lazily by loginWithUMeng or isQQAndWeChatInstalled, and reused by the auth listener
     * to fetch the profile.
     */
    public static UMShareAPI mShareAPI;

    /**
     * First stage of social login. A successful authorization chains into getPlatformInfo, whose
     * result goes to umgetUserInfoListener. Errors and cancellation only show a toast, and the JS
     * callback is not called for them.
     */
    static private UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            Toast.makeText(NavigationActivity.shareActivity, "授权成功", Toast.LENGTH_SHORT).show();
            // The profile request reuses the same platform value, so the second listener can tell
            // Sina, WeChat and QQ data apart.
            mShareAPI.getPlatformInfo(NavigationActivity.shareActivity, platform, umgetUserInfoListener);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            Toast.makeText(NavigationActivity.shareActivity, "授权失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            Toast.makeText(NavigationActivity.shareActivity, "取消授权", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Second stage of social login: turns the platform's profile map into the result object the JS
     * side expects, then calls the stored UmengAuthHandle.
     */
    static private UMAuthListener umgetUserInfoListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int i, Map<String, String> data) {
            final JSObject authHandle = UmengAuthHandle.toObject();

            final JSObject dataObj = new JSObject(authHandle.getContext());
            final JSObject userInfoObj = new JSObject(authHandle.getContext());
            // Each platform uses different key names. Sina gives uid/screen_name and QQ gives
            // openid/screen_name, both mapped to usid/username. WeChat also fills user_info with
            // unionid, headimgurl and nickname. Any other platform leaves both objects empty.
            if (platform == SHARE_MEDIA.SINA) {
                dataObj.property("usid", data.get("uid"));
                dataObj.property("username", data.get("screen_name"));
            } else if (platform == SHARE_MEDIA.WEIXIN) {
                userInfoObj.property("union_id", data.get("unionid"));
                userInfoObj.property("icon_url", data.get("headimgurl"));
                userInfoObj.property("user_name", data.get("nickname"));

                dataObj.property("usid", data.get("openid"));
                dataObj.property("username", data.get("nickname"));
            } else if (platform == SHARE_MEDIA.QQ) {
                dataObj.property("usid", data.get("openid"));
                dataObj.property("username", data.get("screen_name"));
            }

            // Result shape: {responseCode: 200, responseType: platform name, message: "no error",
            // data: {params: {usid, username}}, user_info}. For example, WeChat openid "o1" with
            // nickname "Ann" gives data.params = {usid: "o1", username: "Ann"}.
            final JSObject subDataObj = new JSObject(authHandle.getContext());
            subDataObj.property("params", dataObj);

            final JSObject authResultObj = new JSObject(authHandle.getContext());
            authResultObj.property("responseCode", 200);
            authResultObj.property("responseType", platform.toString());
            authResultObj.property("message", "no error");
            authResultObj.property("data", subDataObj);
            authResultObj.property("user_info", userInfoObj);
            if (authHandle != null) {
                // The callback is handed to JSLooper.Async instead of being called directly. It
                // receives (errObj, result) in error-first order, where the empty first object
                // stands for no error.
                JSLooper.Async(new Runnable() {
                    @Override
                    public void run() {
                        JSObject errObj = new JSObject(authHandle.getContext());
                        JSValue params[] = new JSValue[]{errObj, authResultObj};
                        authHandle.callAsFunction(null, params);
                    }
                });
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int i, Throwable throwable) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int i) {

        }
    };

    /**
     * Dispatches on options.options.method: "register" schedules a JPush local notification,
     * "delete" removes one by id, and "delete_all" clears them. Any other method does nothing.
     * Parse or SDK errors are caught and printed, and the method always returns null without
     * calling back to JS.
     */
    @MainThread
    public static JSObject rigisterOrDeleteLocalNotification(JSContext context, JSValue options) {
        JSValue noti_options = options.toObject().property("options");

        String method = noti_options.toObject().property("method").toString();
        options.toObject().property("onResponse");
        try {
            if (method.equals("register")) {
                // time must be a decimal string of milliseconds since the epoch, as new Date(long)
                // takes it. A non-numeric value throws NumberFormatException, which the catch
                // below absorbs, so nothing is scheduled.
                final long timeInterval = Long.parseLong(noti_options.toObject().property("time").toString());
                final Date triggerDate = new Date(timeInterval);

                JPushLocalNotification localNoti = new JPushLocalNotification();
                localNoti.setBuilderId(0);
                localNoti.setContent(noti_options.toObject().property("content").toString());
                localNoti.setTitle(noti_options.toObject().property("title").toString());
                // The same notificationId must be passed later to "delete" to remove this
                // notification.
                localNoti.setNotificationId(Long.parseLong(noti_options.toObject().property("notificationId").toString()));
                localNoti.setBroadcastTime(triggerDate);
                JPushInterface.addLocalNotification(NavigationActivity.shareActivity, localNoti);
            } else if (method.equals("delete")) {
                JPushInterface.removeLocalNotification(NavigationActivity.shareActivity, Long.parseLong(noti_options.toObject().property("notificationId").toString()));
            } else if (method.equals("delete_all")) {
                // Clears both notifications already shown and local notifications still scheduled.
                JPushInterface.clearAllNotifications(NavigationActivity.shareActivity);
                JPushInterface.clearLocalNotifications(NavigationActivity.shareActivity);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the options value itself, not a property of it, so the JS caller must pass the
     * handler function directly as the argument.
     */
    @MainThread
    public static JSValue registerNotificationHandler(JSContext context, JSValue options) {
        NotificatioinHandler = options;
        return null;
    }

    /**
     * Maps options.platform "sina", "wechat" or "qq" to a SHARE_MEDIA value and starts OAuth. The
     * outcome arrives later through umAuthListener and then UmengAuthHandle.
     */
    @MainThread
    public static JSValue loginWithUMeng(JSContext context, JSValue options) {
        try {
            //获取成功后回调
            UmengAuthHandle = options.toObject().property("onResponse").toObject();
            String login_type = options.toObject().property("platform").toString();
            SHARE_MEDIA platform = null;
            if (login_type.equals("sina")) {
                platform = SHARE_MEDIA.SINA;
            } else if (login_type.equals("wechat")) {
                platform = SHARE_MEDIA.WEIXIN;
            } else if (login_type.equals("qq")) {
                platform = SHARE_MEDIA.QQ;
            }
            // The share API is bound to shareActivity, which receives the OAuth flow. The same
            // instance is kept in mShareAPI for the profile lookup that follows.
            mShareAPI = UMShareAPI.get(NavigationActivity.shareActivity);
            mShareAPI.doOauthVerify(NavigationActivity.shareActivity, platform, umAuthListener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Connects RongIM with options.options.token, but only when running in the app's main process
     * or the "io.rong.push" process. In any other process nothing happens and onResponse is never
     * called.
     */
    @MainThread
    public static JSObject connectRongIM(JSContext context, JSValue options) {
        JSValue conversation_options = options.toObject().property("options");

        final JSObject callbackHandle = options.toObject().property("onResponse").toObject();
        String token = conversation_options.toObject().property("token").toString();

        // getCurProcessName returns null when the pid is not found. String.equals(null) is false,
        // so that case skips the connection.
        if (NavigationActivity.shareActivity.getApplicationInfo().packageName.equals(getCurProcessName(NavigationActivity.shareActivity.getApplicationContext())) ||
                "io.rong.push".equals(getCurProcessName(NavigationActivity.shareActivity.getApplicationContext()))) {
            // One result object is shared by all three callbacks. status becomes "token_error",
            // "success" or "fail", and user_id is set only on success.
            final JSObject paramObj = new JSObject(callbackHandle.getContext());
            RongIM.connect(token, new RongIMClient.ConnectCallback() {

                @Override
                public void onTokenIncorrect() {
                    Log.d("RongIM", "--onTokenIncorrect");

                    paramObj.property("status", "token_error");
                    if (callbackHandle != null) {
                        final JSValue[] params = new JSValue[]{paramObj};
                        callbackHandle.callAsFunction(null, params);
                    }
                }

                /**
                 * 连接融云成功
                 * @param userid 当前用户 id
                 */
                @Override
                public void onSuccess(String userid) {
                    Log.d("RongIM connect", "--onSuccess" + userid);

                    paramObj.property("status", "success");
                    paramObj.property("user_id", userid);
                    if (callbackHandle != null) {
                        final JSValue[] params = new JSValue[]{paramObj};
                        callbackHandle.callAsFunction(null, params);
                    }
                }

                /**
                 * 连接融云失败
                 * @param e 错误码
                 */
                @Override
                public void onError(RongIMClient.ErrorCode e) {
                    Log.d("RongIM connect", "--onError" + e);

                    paramObj.property("status", "fail");
                    if (callbackHandle != null) {
                        final JSValue[] params = new JSValue[]{paramObj};
                        callbackHandle.callAsFunction(null, params);
                    }
                }
            });
        }
        return null;
    }

    /**
     * Logs out only when RongIM has an instance, and never calls back to JS.
     */
    @MainThread
    public static JSObject logoutRongIM(JSContext context, JSValue options) {
        Log.d("Tools", "logoutRongIM");
        if (RongIM.getInstance() != null) {
            RongIM.getInstance().logout();
        }
        return null;
    }

    /**
     * A missing JS property converts to the string "undefined". Both that and null are replaced by
     * the fixed string "ecloud". For example, an absent toUserName becomes "ecloud".
     */
    private static String getStringParams(String str) {
        if (str == null || str.equals("undefined")) {
            str = "ecloud";
        }
        return str;
    }

    /**
     * Sets up a RongIM private chat from options.options: registers the sender as the current
     * user, caches both users' info, limits the input extensions to image and camera, and opens
     * the chat with toUserId. Every sent message is then reported to callbacks.onMsgDidSend.
     * Errors are caught and printed, and the method returns null.
     */
    @MainThread
    public static JSObject conversationWithRongIM(JSContext context, JSValue options) {
        JSValue conversation_options = options.toObject().property("options");
        final JSValue callbacks_options = options.toObject().property("callbacks");

        try {
            String formUserId = getStringParams(conversation_options.toObject().property("fromUserId").toString());
            String formUserName = getStringParams(conversation_options.toObject().property("fromUserName").toString());
            String formUseAvatar = getStringParams(conversation_options.toObject().property("fromUserAvatar").toString());

            String toUserId = getStringParams(conversation_options.toObject().property("toUserId").toString());
            String toUserName = getStringParams(conversation_options.toObject().property("toUserName").toString());
            String toUserAvatar = getStringParams(conversation_options.toObject().property("toUserAvatar").toString());

            String title = getStringParams(conversation_options.toObject().property("title").toString());

            // Only the image picker and camera extensions are offered. resetInputExtensionProvider
            // below applies them to every private conversation, not just this one.
            InputProvider.ExtendProvider provider[] = {new ImageInputProvider(RongContext.getInstance()), new CameraInputProvider(RongContext.getInstance())};

            final UserInfo fromUserInfo = new UserInfo(formUserId, formUserName, Uri.parse(formUseAvatar));
            final UserInfo toUserInfo = new UserInfo(toUserId, toUserName, Uri.parse(toUserAvatar));

            // The sender's info is cached and set before the chat opens, so the chat screen can
            // show names and avatars for both sides.
            RongIM.getInstance().setMessageAttachedUserInfo(true);
            RongIM.getInstance().setCurrentUserInfo(fromUserInfo);

            RongIM.getInstance().refreshUserInfoCache(fromUserInfo);
            RongIM.getInstance().refreshUserInfoCache(toUserInfo);

            RongIM.resetInputExtensionProvider(Conversation.ConversationType.PRIVATE, provider);


            RongIM.getInstance().startPrivateChat(NavigationActivity.shareActivity, toUserId, title);

            //设置消息发送监听
            RongIM.OnSendMessageListener sendMessageListener = new RongIM.OnSendMessageListener() {
                @Override
                public Message onSend(Message message) {
                    return message;
                }

                @Override
                public boolean onSent(Message message, RongIM.SentMessageErrorCode sentMessageErrorCode) {
                    JSObject onMsgDidSend = callbacks_options.toObject().property("onMsgDidSend").toObject();
                    final JSObject paramObj = new JSObject(onMsgDidSend.getContext());
                    // A failed send reports only {stateCode: 1}. Otherwise the report has
                    // receiver_id, method "chat/add" and stateCode 0, plus message_type and
                    // contents for text or image messages only.
                    if (message.getSentStatus() == Message.SentStatus.FAILED) {
                        paramObj.property("stateCode", 1);
                    } else {
                        paramObj.property("receiver_id", message.getTargetId());
                        paramObj.property("method", "chat/add");
                        paramObj.property("stateCode", 0);
                        MessageContent messageContent = message.getContent();
                        if (messageContent instanceof TextMessage) {//文本消息
                            paramObj.property("message_type", "text");
                            paramObj.property("contents", ((TextMessage) message.getContent()).getContent());

                        } else if (messageContent instanceof ImageMessage) {//图片消息
                            paramObj.property("message_type", "image");
                            paramObj.property("contents", ((ImageMessage) message.getContent()).getLocalUri().toString().replace("file://",""));
                        }

                    }


                    if (onMsgDidSend != null) {
                        final JSValue[] params = new JSValue[]{paramObj};
                        onMsgDidSend.callAsFunction(null, params);
                    }
                    return false;
                }
            };

            RongIM.getInstance().setSendMessageListener(sendMessageListener);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Installs the global RongIM receive listener, which forwards each incoming message to
     * NotificatioinHandler. It returns early for a null context or a process other than the main
     * or "io.rong.push" process.
     */
    @MainThread
    public void setIMkitOnReceive(Context context) {
        if (context == null)
            return;

        if (!context.getApplicationInfo().packageName.equals(getCurProcessName(context.getApplicationContext())) &&
                !"io.rong.push".equals(getCurProcessName(context.getApplicationContext()))) {
            return;
        }
        // set Java to JS message listener

        RongIM.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {

            /**
             * Forwards each received message to the registered JS notification handler.
             */
            @Override
            public boolean onReceived(final Message message, final int left) {
                Log.d("Tools", "setOnReceiveMessageListener onReceived");
                String contenType;
                String contents;

                MessageContent messageContent = message.getContent();
                // Text messages forward their text, and images forward their local path or "".
                // Every other message type is reported as contentType "other" with empty contents.
                if (messageContent instanceof TextMessage) {//文本消息
                    contenType = "text";
                    contents = ((TextMessage) message.getContent()).getContent();
                } else if (messageContent instanceof ImageMessage) {//图片消息
                    contenType = "image";
                    // A received image has no local file until it is downloaded.
                    Uri localUri = ((ImageMessage) message.getContent()).getLocalUri();
                    contents = localUri != null ? localUri.toString().replace("file://","") : "";
                } else {
                    contenType = "other";
                    contents = "";
                }

                try {
                    // If no handler is registered, toObject on null throws. The catch below
                    // absorbs this, and the message is not forwarded to JS.
                    final JSObject handle = NotificatioinHandler.toObject();

                    final JSObject senderUserInfo = new JSObject(handle.getContext());
                    // Only the sender id is available here, so userName and userPortraitUri are
                    // sent as empty strings.
                    senderUserInfo.property("senderUserId", message.getSenderUserId());

                    final JSObject userInfo = new JSObject(handle.getContext());
                    userInfo.property("userId", message.getSenderUserId());
                    userInfo.property("userName", "");
                    userInfo.property("userPortraitUri", "");

                    final JSObject contentInfos = new JSObject(handle.getContext());
                    contentInfos.property("contents", contents);
                    contentInfos.property("contentType", contenType);

                    final JSObject messageInfos = new JSObject(handle.getContext());
                    messageInfos.property("userInfo", userInfo);
                    messageInfos.property("senderUserInfo", senderUserInfo);
                    messageInfos.property("contents", contentInfos);

                    // The event name and payload shape are the same as those RongIMPushRecevier
                    // sends, so JS handles in-app and pushed messages the same way.
                    final JSObject messageParams = new JSObject(handle.getContext());
                    messageParams.property("name", "ECROIMDidRecievedMsgNotification");
                    messageParams.property("notiInfo", messageInfos);

                    if (handle != null) {
                        // The JS call is posted to the activity's UI thread instead of running in
                        // the listener's thread.
                        NavigationActivity.shareActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final JSValue[] params = new JSValue[]{messageParams};
                                handle.callAsFunction(null, params);
                            }
                        });
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                return false;
            }
        });
    }

    /**
     * Finds the name of the current process by matching this process's pid among the running app
     * processes. It returns null if no entry matches.
     */
    @MainThread
    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * Uploads options.options.imageLocalPath to Qiniu with the given token. The object key is
     * calcETag of the file plus ".jpg", so the key depends on what QETag computes for that path.
     * onResponse receives {response, stateCode, xlog, key}. Setup errors are caught, and no
     * callback is made for them.
     */
    @MainThread
    public static void uploadImageToQiniu(JSContext context, JSValue options) {
        try {
            final JSObject qiniuHandle = options.toObject().property("onResponse").toObject();
            JSValue upload_options = options.toObject().property("options");
            String token = upload_options.toObject().property("token").toString();
            final UploadManager uploadManager = new UploadManager();
            final String filePath = upload_options.toObject().property("imageLocalPath").toString();

            QETag eTag = new QETag();
            final String filename = eTag.calcETag(filePath) + ".jpg";

            // The final null is the upload options argument of UploadManager.put. The completion
            // handler runs once per upload, on success or failure.
            uploadManager.put(filePath, filename, token,
                    new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            final JSObject paramObj = new JSObject(qiniuHandle.getContext());
                            try {
                                // If the response has no "key", the remaining fields are skipped,
                                // but the handler is still called with what was set. A failed
                                // upload has no response and gets all fields but "response".
                                if (response != null)
                                    paramObj.property("response", response.getString("key"));
                                paramObj.property("stateCode", info.statusCode);
                                paramObj.property("xlog", info.xlog);
                                paramObj.property("key", filename);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (qiniuHandle != null) {
                                final JSValue[] params = new JSValue[]{paramObj};
                                qiniuHandle.callAsFunction(null, params);
                            }
                        }
                    }, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps options in shareActivity.cameraOKCB so the activity can answer JS after the picker
     * returns. On Android M and later, runtime permissions are checked first; on older versions
     * the picker opens right away.
     */
    @MainThread
    public static void takePictureWithOptions(JSContext context, JSValue options) {
        NavigationActivity.shareActivity.cameraOKCB = options;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If both permissions are already granted, checkPermissionOnAndroidM opens the picker
            // itself. Otherwise it requests them, and the callback registered next opens the
            // picker once they are granted.
            checkPermissionOnAndroidM();
            getPermissionResult();
        } else {
            getCapture();
        }
    }

    private static void getPermissionResult() {
        // The callback is registered under the Tools class name, so a later call can replace it
        // instead of adding a second one.
        NavigationActivity.shareActivity.addOnRequestPermissionsResultCallback(Tools.class.getName(), new NavigationActivity.OnRequestPermissionsResultCallback() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                // Code 300 matches the request in checkPermissionOnAndroidM. Indexes 0 and 1 are
                // storage and camera in that request's order, and both must be granted. On denial
                // nothing opens and JS gets no answer.
                if (requestCode == 300 && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    getCapture();
                }
            }
        });
    }

    private static void getCapture() {
        // Opens the picker with the camera enabled, in its multi-select mode (1), and allows only
        // one image.
        Intent intent = new Intent(NavigationActivity.shareActivity, MultiImageSelectorActivity.class);
        intent.putExtra("show_camera", true);
        intent.putExtra("max_select_count", 1);
        intent.putExtra("select_count_mode", 1);

        // The result arrives asynchronously in shareActivity. This method does not wait for it.
        NavigationActivity.shareActivity.startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @MainThread
    private static Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * If storage or camera is missing, requests both together with code 300. Only when both are
     * already granted does it open the picker directly.
     */
    private static void checkPermissionOnAndroidM() {
        if (ContextCompat.checkSelfPermission(NavigationActivity.shareActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(NavigationActivity.shareActivity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    300);
        } else if (ContextCompat.checkSelfPermission(NavigationActivity.shareActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(NavigationActivity.shareActivity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    300);
        } else {
            getCapture();
        }
    }

    /**
     * Create a File for saving an image
     */
    private static File getOutputMediaFile(int type) {
        checkPermissionOnAndroidM();

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        File mediaFile;
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Saves one log row from options.options. It returns silently unless name, type, created_at
     * and data are all defined. Each value is stored in its JS string form, so an object passed as
     * data is stored as its toString result.
     */
    @MainThread
    public static void saveLog(JSContext context, JSValue options) {
        if (options.isUndefined())
            return;
        JSValue option = options.toObject().property("options");
        if (option.isUndefined())
            return;

        String[] objects = {"name", "type", "created_at", "data"};
        // All four keys are checked before any is read, so a partial entry is never inserted.
        for (String name : objects) {
            if (option.toObject().property(name).isUndefined())
                return;
        }
        String name = option.toObject().property("name").toString();
        String type = option.toObject().property("type").toString();
        String created_at = option.toObject().property("created_at").toString();
        String data = option.toObject().property("data").toString();
        DbLoggerHelper dbLoggerHelper = new DbLoggerHelper(NavigationActivity.shareActivity);
        DbLoggerHelper.insertLogger(dbLoggerHelper.getWritableDatabase(), name, type, created_at, data);
    }

    /**
     * Reads every stored row on the calling thread, then uploads on a new background thread. The
     * list captured here is the exact set that requestAndUpload deletes on success.
     */
    public void uploadLog(final Context context) {

        final DbLoggerHelper dbLoggerHelper = new DbLoggerHelper(context);
        final List containerdbLog = dbLoggerHelper.selectLogger(dbLoggerHelper.getReadableDatabase());

        (new Thread(new Runnable() {
            @Override
            public void run() {
                //call request method
                requestAndUpload("https://logs.example/api/1.0/kfzs/app_log", containerdbLog, dbLoggerHelper);
            }
        })).start();
    }

    /**
     * Posts all rows as JSON. It returns true only when the status is 200, the body has success
     * true and data.status is true. Only in that case are those rows deleted and logListener
     * notified. Any other status or any exception returns false and leaves the rows stored.
     */
    public boolean requestAndUpload(String urlstring, List arraylist, DbLoggerHelper dbLoggerHelper) {
        boolean ret = false;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urlstring);
            httppost.addHeader("Content-Type", "application/json");//add <key, value>
            JSONArray jsonArray = new JSONArray(); //json object

            for (int i = 0; i < arraylist.size(); ++i) {
                // Each row is a ContentValues holding id, type, created_at, name, data, token and
                // device_id. id is unboxed into an int, so a row without id throws, and the
                // Exception catch aborts the whole upload.
                ContentValues cv = (ContentValues) arraylist.get(i);

                int id = cv.getAsInteger("id");
                String type = cv.getAsString("type");
                String created_at = cv.getAsString("created_at");
                String name = cv.getAsString("name");
                String data = cv.getAsString("data");
                String token = cv.getAsString("token");
                String device_id = cv.getAsString("device_id");

                JSONObject dataObject;
                // data is sent as a nested JSON object when it parses as one. Anything else, such
                // as "abc", is sent as {}.
                try {
                    dataObject = new JSONObject(data);
                } catch (Throwable e) {
                    dataObject = new JSONObject();

                }

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("id", id);
                jsonObject.put("type", type);
                jsonObject.put("created_at", created_at);
                jsonObject.put("name", name);
                jsonObject.put("data", dataObject);
                jsonObject.put("token", token);
                jsonObject.put("device_id", device_id);

                jsonArray.put(jsonObject);
            }

            JSONObject obj = new JSONObject();
            // The array is stored as a string, not as a JSON array. For example, two rows produce
            // {"app_log": "[{...},{...}]"}.
            obj.put("app_log", jsonArray.toString());

            httppost.setEntity(new StringEntity(obj.toString(), "UTF-8"));
            HttpResponse httpResponse = httpclient.execute(httppost);
            int resStatuscode = httpResponse.getStatusLine().getStatusCode();
            if (resStatuscode == 200) {
                //get data from response
                String res = EntityUtils.toString(httpResponse.getEntity());
                org.json.JSONObject readJSONObject = new org.json.JSONObject(res);
                boolean successStatus = readJSONObject.getBoolean("success");
                if (successStatus) {
                    org.json.JSONObject innerJSONObject = readJSONObject.getJSONObject("data");
                    boolean responseStatus = innerJSONObject.getBoolean("status");
                    if (responseStatus) {
                        ret = true;
                        DbLoggerHelper.deleteLogger(dbLoggerHelper.getWritableDatabase(), arraylist);
                        if (logListener != null)
                            logListener.onFinish(ret);
                    }
                }
            }
            httpclient.getConnectionManager().shutdown();
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Called only after a successful upload and deletion, on the upload thread, with true.
     */
    public interface UploadUserLogListener {
        void onFinish(boolean state);
    }

    public void setUploadUserLogListener(UploadUserLogListener listener) {
        logListener = listener;
    }

    public UploadUserLogListener logListener = null;

    /**
     * The alias is options.options converted to a string, not a property of it. onResponse gets
     * (errObj, {status: "success"}) only when JPush reports code 0. Other codes produce no
     * callback.
     */
    public static JSValue setJPushRemoteAlias(JSContext context, JSValue options) {
        final String token = options.toObject().property("options").toString();
        final JSObject handle = options.toObject().property("onResponse").toObject();

        final JSObject paramsObj = new JSObject(handle.getContext());
        JPushInterface.setAlias(NavigationActivity.shareActivity, token, new TagAliasCallback() {
            @Override
            public void gotResult(int responseCode, String s, Set<String> set) {
                if (responseCode == 0) {
                    paramsObj.property("status", "success");
                    JSObject errObj = new JSObject(handle.getContext());

                    if (handle != null) {
                        final JSValue[] params = new JSValue[]{errObj, paramsObj};
                        handle.callAsFunction(null, params);
                    }
                }
            }
        });
        return null;
    }

    /**
     * Reports whether WeChat and QQ are installed as {InstalledApps: {wechat: "YES" or "NO", qq:
     * "YES" or "NO"}}. The JS call is posted to the UI thread.
     */
    @MainThread
    public static void isQQAndWeChatInstalled(JSContext context, JSValue options) {
        final JSObject isInstallHandle = options.toObject().property("onResponse").toObject();

        if (mShareAPI == null)
            mShareAPI = UMShareAPI.get(NavigationActivity.shareActivity);


        final JSObject isInstallObj = new JSObject(isInstallHandle.getContext());
        String installWeichatStr = "NO";
        String installQQStr = "NO";
        if (mShareAPI.isInstall(NavigationActivity.shareActivity, SHARE_MEDIA.WEIXIN)) {
            installWeichatStr = "YES";
        } else {
            installWeichatStr = "NO";
        }

        if (mShareAPI.isInstall(NavigationActivity.shareActivity, SHARE_MEDIA.QQ)) {
            installQQStr = "YES";
        } else {
            installQQStr = "NO";
        }

        isInstallObj.property("wechat", installWeichatStr);
        isInstallObj.property("qq", installQQStr);

        final JSObject responseObj = new JSObject(isInstallHandle.getContext());
        responseObj.property("InstalledApps", isInstallObj);

        if (isInstallHandle != null) {
            NavigationActivity.shareActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final JSValue[] params = new JSValue[]{responseObj};
                    isInstallHandle.callAsFunction(null, params);
                }
            });
        }

    }

    public static JSValue updateAppIconBadge(JSContext context, JSValue options) {
        return null;
    }

    /**
     * Reads the control object from options.options. When its _action is "start", it speaks
     * options.text, which is read from the top level and not from options.options, through the
     * SpeechUtil singleton and passes the control object along. Any other _action stops speech.
     */
    @MainThread
    public static JSValue speech(JSContext context, final JSValue options) {
        final JSObject handle = options.toObject().property("options").toObject();
        NavigationActivity.shareActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (handle.property("_action").toString().equals("start")) {
                    String words = options.toObject().property("text").toString();
                    SpeechUtil speechUtil = SpeechUtil.getInstance();
                    speechUtil.speech(words, handle);
                } else {
                    SpeechUtil.getInstance().stop();
                }
            }
        });
        return null;
    }

    /**
     * Schedules a repeating AlarmManager broadcast to AlarmReceiver, first firing at options.time
     * ("HH:mm" in GMT+8), then every 15 minutes for "minute", every hour for "hour", or daily
     * otherwise. noti_id is used as the PendingIntent request code. Bad input throws, the catch
     * absorbs it, and no success callback is sent.
     */
    public static JSValue registerTimingNotification(JSContext context, JSValue options) {
        try {
            final JSObject handle = options.toObject().property("onResponse").toObject();
            final JSValue parmas = options.toObject().property("options");

            String content = parmas.toObject().property("content").toString();

            String interval = parmas.toObject().property("interval").toString();

            String title = "康复助手";

            // A missing title converts to the string "undefined", so that case keeps the fixed
            // default title.
            if (parmas.toObject().property("title") != null && !parmas.toObject().property("title").toString().equals("undefined"))
                title = parmas.toObject().property("title").toString();

            String time = parmas.toObject().property("time").toString();
            // For example, "08:30" gives hour 8 and minute 30. A value without a colon throws
            // ArrayIndexOutOfBoundsException before any alarm is set.
            String[] timeArr = time.split(":");
            int hour = Integer.parseInt(timeArr[0]);
            int minute = Integer.parseInt(timeArr[1]);
            int noti_id = Integer.parseInt(parmas.toObject().property("noti_id").toString());

            long timingInterval = AlarmManager.INTERVAL_DAY;
            if (interval.equals("minute")) {
                timingInterval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
            } else if (interval.equals("hour")) {
                timingInterval = AlarmManager.INTERVAL_HOUR;
            }

            // The alarm type is ELAPSED_REALTIME_WAKEUP, so the first trigger is the time since
            // boot plus the wall-clock delay until the target.
            long firstTime = SystemClock.elapsedRealtime(); // 开机之后到现在的运行时间(包括睡眠时间)
            long systemTime = System.currentTimeMillis();

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The zone is set before the hour and minute fields, so 08:30 means 08:30 in GMT+8
            // whatever the device's zone is.
            calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long selectTime = calendar.getTimeInMillis();

            // 如果当前时间大于设置的时间，那么就从第二天的设定时间开始
            if (systemTime > selectTime) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                selectTime = calendar.getTimeInMillis();
            }

            // 计算现在时间到设定时间的时间差
            long time1 = selectTime - systemTime;
            firstTime += time1;

            AlarmManager alarmMgr = (AlarmManager) NavigationActivity.shareActivity.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(NavigationActivity.shareActivity.getApplicationContext(), AlarmReceiver.class);
            intent.putExtra("content", content);
            intent.putExtra("title", title);
            // The same noti_id gives the same PendingIntent, so FLAG_UPDATE_CURRENT replaces the
            // earlier title and content and setRepeating replaces the earlier schedule.
            PendingIntent pendIntent = PendingIntent.getBroadcast(NavigationActivity.shareActivity.getApplicationContext(), noti_id,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Set the alarm here.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, timingInterval, pendIntent);

            final JSObject messageParams = new JSObject(handle.getContext());
            messageParams.property("status", "success");
            if (handle != null) {
                NavigationActivity.shareActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final JSValue[] params = new JSValue[]{messageParams};
                        handle.callAsFunction(null, params);
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a PendingIntent with the same component and request code as
     * registerTimingNotification. Intent extras are ignored when PendingIntents are matched, so
     * this matches the one scheduled there and cancel removes that alarm. Success is reported even
     * when no alarm existed.
     */
    public static JSValue deleteTimingNotification(JSContext context, JSValue options) {
        final JSObject handle = options.toObject().property("onResponse").toObject();
        final JSValue parmas = options.toObject().property("options");

        final int noti_id = Integer.parseInt(parmas.toObject().property("noti_id").toString());

        Intent intent = new Intent(NavigationActivity.shareActivity.getApplicationContext(), AlarmReceiver.class);
        PendingIntent pendIntent = PendingIntent.getBroadcast(NavigationActivity.shareActivity.getApplicationContext(), noti_id,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) NavigationActivity.shareActivity.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendIntent);

        final JSObject messageParams = new JSObject(handle.getContext());
        messageParams.property("status", "success");
        if (handle != null) {
            NavigationActivity.shareActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final JSValue[] params = new JSValue[]{messageParams};
                    handle.callAsFunction(null, params);
                }
            });
        }


        return null;
    }

    /**
     * On each alarm it posts a JPush local notification with the stored title and content, set for
     * the current moment. If shareActivity is null, the alarm is ignored.
     */
    public static class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (NavigationActivity.shareActivity != null) {
                String title = intent.getExtras().getString("title");
                String content = intent.getExtras().getString("content");

                long startTime = System.currentTimeMillis();

                JPushLocalNotification localNoti = new JPushLocalNotification();
                localNoti.setBuilderId(startTime);
                localNoti.setContent(content);
                localNoti.setTitle(title);
                // The current millisecond time serves as the notification id and broadcast time,
                // so each firing gets its own id and does not replace the previous notification.
                localNoti.setNotificationId(startTime);
                localNoti.setBroadcastTime(startTime);
                JPushInterface.addLocalNotification(NavigationActivity.shareActivity, localNoti);
            }
        }

    }

    /**
     * Handles JPush broadcasts other than registration-id and custom-message actions. Received
     * notifications are forwarded to NotificatioinHandler as "JPushRemoteNotification". Opened
     * notifications launch MainActivity.
     */
    public static class LocalMessagePushReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())
                    && !JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {

                if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
                    if (NotificatioinHandler != null) {
                        final JSObject handle = NotificatioinHandler.toObject();
                        Bundle bundle = intent.getExtras();
                        String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
                        String content = bundle.getString(JPushInterface.EXTRA_ALERT);
                        String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
                        String msg_id = bundle.getString(JPushInterface.EXTRA_MSG_ID);
                        final JSObject notiInfoParam = new JSObject(handle.getContext());
                        notiInfoParam.property("_j_msgid", msg_id);

                        // A notification without extras is not forwarded. If extras lack noti_id
                        // or are not JSON, the exception is printed and the notification is still
                        // forwarded with only _j_msgid.
                        if (extra != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(extra);
                                String noti_id = jsonObject.getString("noti_id");
                                notiInfoParam.property("noti_id", noti_id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            final JSObject messageParams = new JSObject(handle.getContext());
                            messageParams.property("name", "JPushRemoteNotification");
                            messageParams.property("notiInfo", notiInfoParam);
                            NavigationActivity.shareActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final JSValue[] params = new JSValue[]{messageParams};
                                    handle.callAsFunction(null, params);
                                }
                            });
                        }

                    }

                } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
                    Intent i = new Intent(context, MainActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
                    // Context, which is not an Activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
        }
    }

    /**
     * Forwards RongIM push notifications to NotificatioinHandler with the same event name and
     * payload shape as the in-app receive listener. contentType is empty here, and the message's
     * target id is reported as senderUserId.
     */
    public static class RongIMPushRecevier extends PushMessageReceiver {

        @Override
        public boolean onNotificationMessageArrived(Context context, PushNotificationMessage notiMessage) {
            Log.d("RongIM", "onNotificationMessageArrived");

            if (NotificatioinHandler != null) {
                try {
                    final JSObject handle = NotificatioinHandler.toObject();

                    final JSObject senderUserInfo = new JSObject(handle.getContext());
                    senderUserInfo.property("senderUserId", notiMessage.getTargetId());

                    final JSObject userInfo = new JSObject(handle.getContext());
                    // Unlike the in-app listener, a push carries the sender's name, so userName is
                    // filled here.
                    userInfo.property("userId", notiMessage.getSenderId());
                    userInfo.property("userName", notiMessage.getSenderName());
                    userInfo.property("userPortraitUri", "");

                    final JSObject contentInfos = new JSObject(handle.getContext());
                    contentInfos.property("contents", notiMessage.getPushContent());
                    contentInfos.property("contentType", "");

                    final JSObject messageInfos = new JSObject(handle.getContext());
                    messageInfos.property("userInfo", userInfo);
                    messageInfos.property("senderUserInfo", senderUserInfo);
                    messageInfos.property("contents", contentInfos);

                    final JSObject messageParams = new JSObject(handle.getContext());
                    messageParams.property("name", "ECROIMDidRecievedMsgNotification");
                    messageParams.property("notiInfo", messageInfos);

                    if (handle != null) {
                        NavigationActivity.shareActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final JSValue[] params = new JSValue[]{messageParams};
                                handle.callAsFunction(null, params);
                            }
                        });
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        public boolean onNotificationMessageClicked(Context context, PushNotificationMessage message) {
            return true;
        }

    }
}
