/*
 * Ties the camera to this surface's lifetime: surfaceCreated marks the surface ready and opens the
 * camera, and surfaceDestroyed clears the flag and releases it. startSession and pauseSession can
 * also be called from outside. startSession needs a ready surface and no open camera, so repeated
 * calls open at most one camera. pauseSession does nothing when no camera is open.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.webkit.javascriptcore.JSObject;

import org.json.JSONObject;

/**
 * 相机预览。The newest preview is previewInstance, which NavigationActivity starts on resume and
 * pauses on pause; the camera is held only while the surface exists.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, ViewManager.FlexWidget {

    public static final String widgetName  = "camerapreview";

    /**
     * Each new instance overwrites this, so it names only the last preview created.
     */
    public static CameraPreview previewInstance;

    private JSONObject kJSONSource = null;
    @Override
    public JSONObject getJSONSource() { return kJSONSource; }
    @Override
    public void setJSONSource(JSONObject kJSONSource) { this.kJSONSource = kJSONSource; }
    @Override
    public String getNativeId() {

        // The JS handle wins over the JSON source; with neither set the id is null.
        if (JSHandle != null)
        {
            return JSHandle.property("__native_id").toString();
        }

        if (kJSONSource != null)
        {
            return kJSONSource.optString("__native_id");
        }

        return null;
    }

    private JSObject JSHandle;
    @Override
    public JSObject getJSHandle() { return JSHandle; }
    @Override
    public void setJSHandle(JSObject JSHandle) { this.JSHandle = JSHandle; }

    private FlexLayout.LayoutParams flexLayoutParams;

    public FlexLayout.LayoutParams getFlexLayoutParams() {
        return flexLayoutParams;
    }
    public void setFlexLayoutParams(FlexLayout.LayoutParams lp) {
        flexLayoutParams = lp;
    }

    private Camera camera;
    private boolean surfaceReady = false;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
        previewInstance = this;
    }

    public void startSession() {
        if (camera != null || !surfaceReady) {
            return;
        }
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (Exception e) {
            // no camera, camera busy or no permission
            e.printStackTrace();
            // This releases a camera that opened before setPreviewDisplay or startPreview threw;
            // if open itself threw, camera is still null and nothing happens.
            pauseSession();
        }
    }

    public void pauseSession() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Nulling the camera lets a later startSession open one again.
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag must be set first, or startSession would return without opening.
        surfaceReady = true;
        startSession();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag first keeps startSession from reopening until a new surface exists.
        surfaceReady = false;
        pauseSession();
    }
}
