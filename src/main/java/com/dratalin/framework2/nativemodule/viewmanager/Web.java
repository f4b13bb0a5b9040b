/*
 * Hosts a WebView widget that the JS layout layer drives through its JS handle and _set_ methods,
 * and that pages call back through an object exposed as sys. The _set_url setters record the
 * origin they load. onPageStarted compares each new page with that origin and sets appPage, and
 * the sys invoke and KVStore paths check the flag before reaching native code. After each page
 * finishes, an injected script strips links around images and routes image taps through
 * sys.msgSend to showImage, which opens ImageActivity; then onfinishload is emitted. Ids for
 * emitted events come from the JS handle when set, else from the JSON source.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.framework2.nativemodule.controllermanager.Fragment;
import com.dratalin.framework2.nativemodule.controllermanager.ImageActivity;
import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import org.json.JSONObject;

public class Web extends WebView implements ViewManager.FlexWidget {
    public static final String widgetName = "webview";
    private JSObject JSHandle;
    @Override
    public JSObject getJSHandle() {
        return JSHandle;
    }
    @Override
    public void setJSHandle(JSObject JSHandle) {
        this.JSHandle = JSHandle;
        // Each new handle also resets the layout params to fresh defaults, so params set before
        // the handle is attached are replaced.
        FlexLayout.LayoutParams lp = new FlexLayout.LayoutParams();
        this.setFlexLayoutParams(lp);
    }

    private FlexLayout.LayoutParams flexLayoutParams;

    private JSONObject kJSONSource = null;

    // The sys bridge answers the app's own pages: its html, local files and pages of the origin that
    // the url setter loaded, not a page of another origin reached from them.
    private volatile String loadedOrigin;
    /**
     * appPage is written on the UI thread by onPageStarted and read by the sys methods, which the
     * WebView calls on a background thread; volatile makes each new value visible there. It starts
     * true, so the first page counts as the app's own.
     */
    private volatile boolean appPage = true;

    private static String originOf(String url) {
        Uri uri = Uri.parse(url);
        return (uri.getScheme() + "://" + uri.getAuthority()).toLowerCase();
    }

    public Web(Context context) {
        super(context);

        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("Web", consoleMessage.message());
                return true;
            }
        });

        // From KitKat on, images load with the page; on older versions they are held back and
        // switched on in onPageFinished, after the text has loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getSettings().setLoadsImagesAutomatically(true);
        }else {
            getSettings().setLoadsImagesAutomatically(false);
        }

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // file: and about: pages always count as the app's own; any other page counts only
                // when its origin equals the one the url setter last loaded. A link to another
                // host turns the bridge off until a matching page starts.
                appPage = url.startsWith("file:") || url.startsWith("about:") || originOf(url).equals(loadedOrigin);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
                // Strip links wrapping images and send image clicks to sys.msgSend with the HD image URL
                view.loadUrl("javascript: (function() {var ImageGallery, atag, i, img, imgs, j, len, len1, msgSend, onImgClick, ref; ImageGallery = { name: 'com.dratalin.framework2.nativemodule.viewmanager.Web', method: 'showImage' }; msgSend = function(reciever, method, argv) {return sys.msgSend({ reciever: reciever, method: method, argv: argv }); }; onImgClick = function(element) {var imageURL; imageURL = element.getAttribute('src'); imageURL = imageURL.substring(0, imageURL.lastIndexOf('_')).concat('_apphd');return sys.msgSend(imageURL); }; imgs = document.getElementsByTagName('img'); ref = document.getElementsByTagName('a'); for (i = 0, len = ref.length; i < len; i++) { atag = ref[i]; if (atag.hasAttribute('href') && atag.getElementsByTagName('img').length > 0) { atag.removeAttribute('href'); } } for (j = 0, len1 = imgs.length; j < len1; j++) { img = imgs[j]; img.onclick = (function(img) {return function() {return onImgClick(img); }; })(img); } }).call(this);");
                // The script above runs first. The HD url it sends drops everything from the last
                // underscore of the src and appends _apphd, so a src ending in photo_small.jpg
                // becomes photo_apphd. Then onfinishload goes to the JS side with this view's ids.
                Fragment.EmitUserInterAction(getContextId(), getNativeId(), "onfinishload");
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.e("Web Error", error.toString());
            }
        });
        // Exposed to every page loaded here as window.sys; the appPage check inside the sys class
        // is what limits the invoke and KVStore paths.
        addJavascriptInterface(new sys(this), "sys");
    }

    @Override
    public JSONObject getJSONSource() {
        return kJSONSource;
    }
    @Override
    public void setJSONSource(JSONObject source) {
        kJSONSource = source;
    }
    @Override
    public String getNativeId() {
        // Prefers the JS handle's __native_id. Without a handle it falls back to the JSON source,
        // where optString yields an empty string for a missing key, and it returns null when
        // neither is set.
        return JSHandle != null? JSHandle.property("__native_id").toString():kJSONSource != null? kJSONSource.optString("__native_id"):null;
    }
    public String getContextId() {
        // Same lookup order as getNativeId, for __context_id.
        return JSHandle != null? JSHandle.property("__context_id").toString():kJSONSource != null? kJSONSource.optString("__context_id"):null;
    }

    @Override
    public FlexLayout.LayoutParams getFlexLayoutParams() {
        return flexLayoutParams;
    }
    @Override
    public void setFlexLayoutParams(FlexLayout.LayoutParams flexLayoutParams) {
        this.flexLayoutParams = flexLayoutParams;
    }
    /**
     * Sets flex to 1 on the given params only; this view's own params are left as they are.
     */
    public void clearLayoutParams(FlexLayout.LayoutParams lp) {
        lp.flex = 1;
    }

    private static final String web_image_gallery_script = "(function() { var GetAbsoluteLocation, ImageGallery, atag, i, img, imgs, j, len, len1, msgSend, onImgClick, ref;ImageGallery = { name: 'UnionImageGallery', method: 'showImage:' };msgSend = function(reciever, method, argv) { return sys.msgSend({ reciever: reciever, argv: argv, method: method }); };GetAbsoluteLocation = function(element) { var offsetHeight, offsetLeft, offsetTop, offsetWidth; if (arguments.length !== 1 || element === null) { return null; } offsetTop = element.offsetTop; offsetLeft = element.offsetLeft; offsetWidth = element.offsetWidth; offsetHeight = element.offsetHeight; while (element = element.offsetParent) { offsetTop += element.offsetTop; offsetLeft += element.offsetLeft; } return { origin: { x: offsetLeft, y: offsetTop }, size: { width: offsetWidth, height: offsetHeight } }; };onImgClick = function(element) { var imageURL; imageURL = element.getAttribute('src'); return msgSend(ImageGallery.name, ImageGallery.method, { from: { __native_id: webview_id }, image: imageURL, fromRect: GetAbsoluteLocation(element) }); };imgs = document.getElementsByTagName('img');ref = document.getElementsByTagName('a'); for (i = 0, len = ref.length; i < len; i++) { atag = ref[i]; if (atag.hasAttribute('href')) { atag.removeAttribute('href'); } }for (j = 0, len1 = imgs.length; j < len1; j++) { img = imgs[j]; img.onclick = function() { return onImgClick(img); }; }}).call(this);";


    /**
     * The script runs through a javascript: url without waiting, so its result is never returned;
     * callers always get an empty string in the script's context.
     */
    public JSValue eval (JSValue script) {
        loadUrl("javascript:" + script.toString());
        return new JSValue(script.getContext(), "");
    }
    /**
     * A non-string value loads the empty string. The origin is recorded before loading, so
     * onPageStarted for this load already sees it.
     */
    public void _set_url (JSValue url) {
        String goUrl = "";
        if (url.isString()) {
            goUrl = url.toString();
        }
        loadedOrigin = originOf(goUrl);
        loadUrl(goUrl);
    }

    /**
     * url must be non-null, since toString is called on it.
     */
    public void _set_url (Object url) {
        loadedOrigin = originOf(url.toString());
        loadUrl(url.toString());
    }

    public void _set_html (JSValue html) {
        String htmlStr = "";
        if (html.isString()) {
            htmlStr = html.toString();
        }
        // Loads the html as UTF-8 text/html with an empty base url and does not change
        // loadedOrigin.
        loadDataWithBaseURL("", htmlStr, "text/html", "UTF-8", "");
    }

    public void _set_html (Object html) {
        loadDataWithBaseURL("", html.toString(), "text/html", "UTF-8", "");
    }

    public void _set_destroy (JSValue options) {
        // Options are ignored; an empty page replaces the content, then reload runs.
        loadDataWithBaseURL("", "", "text/html", "UTF-8", "");
        reload();
    }

    public void _set_destroy (Object options) {
        loadDataWithBaseURL("", "", "text/html", "UTF-8", "");
        reload();
    }

    public void _set_scrollenable(JSValue scrollenable) {
        // Despite the name, the flag only switches overview mode, which loads the page zoomed out
        // to fit the view.
        getSettings().setLoadWithOverviewMode(scrollenable.toBoolean());
    }

    /**
     * The string "true" gives true and any other string gives false. A Boolean gives its value,
     * and any other type keeps the default true.
     */
    public void _set_scrollenable(Object enable) {
        boolean en = true;
        if (String.class.isAssignableFrom(enable.getClass())) {
            en = "true".equals(enable);
        } else if (Boolean.class.isAssignableFrom(enable.getClass())) {
            en = ((Boolean)enable).booleanValue();
        }
        getSettings().setLoadWithOverviewMode(en);
    }

    /**
     * Relies on NavigationActivity.shareActivity being set; the url reaches ImageActivity as the
     * extra named url.
     */
    public void showImage(String url) {
        Intent intent = new Intent();
        intent.putExtra("url", url);
        intent.setClass(NavigationActivity.shareActivity, ImageActivity.class);
        NavigationActivity.shareActivity.startActivity(intent);
    }

    /**
     * Bridge object behind window.sys; it holds the Web it was built for and reads appPage from
     * the outer instance.
     */
    private class sys {
        Web web;

        sys (Web w) {
            web = w;
        }

        @JavascriptInterface
        public void msgSend(String options) {
            Log.d("Web", "sys extension: " + options);
            showImage(options);
        }

        private void callOnInvoke (String... argv) {
            // Calls from a page of another origin are dropped silently, with no event and no error
            // back to the page.
            if (!appPage) return;
            Fragment.EmitUserInterAction(web.getContextId(), web.getNativeId(), "oninvoke", argv);
        }

        /**
         * JavaScript reaches these by argument count, so there is one overload for each count from
         * one to five; each emits oninvoke with the strings in order.
         */
        @JavascriptInterface
        public void invoke(String argv0) {
            callOnInvoke(argv0);
        }

        @JavascriptInterface
        public void invoke(String argv0, String argv1) {
            callOnInvoke(argv0, argv1);
        }

        @JavascriptInterface
        public void invoke(String argv0, String argv1, String argv2) {
            callOnInvoke(argv0, argv1, argv2);
        }

        @JavascriptInterface
        public void invoke(String argv0, String argv1, String argv2, String argv3) {
            callOnInvoke(argv0, argv1, argv2, argv3);
        }

        @JavascriptInterface
        public void invoke(String argv0, String argv1, String argv2, String argv3, String argv4) {
            callOnInvoke(argv0, argv1, argv2, argv3, argv4);
        }

        @JavascriptInterface
        public String KVStore(String method, String key, String value) {
            Log.d(getClass().getSimpleName(), "key: " + key + "\nvalue: " + value);
            // Pages of another origin get null, and the store is not reached.
            if (!appPage) return null;
            return com.dratalin.framework2.nativemodule.System._KVStore(method, key, value);
        }

    }
}
