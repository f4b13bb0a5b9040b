/*
 * Bridges script calls to the app's navigation activity. open pushes a new Fragment built around
 * the script handle, and close pops fragments off the activity's back stack using the handle's
 * native id. The refresh methods act on native objects looked up by id in ObjcCache, and the
 * loading-dialog methods act on the activity itself. Every method that touches the UI wraps its
 * work in a Runnable and passes it to sync instead of acting directly. The only shared state is
 * the static NavigationActivity.shareActivity, which must already be set when any task runs.
 */
package com.dratalin.framework2.nativemodule;

import android.app.FragmentManager;
import android.support.annotation.MainThread;

import com.dratalin.framework2.JSLooper;
import com.dratalin.framework2.nativemodule.controllermanager.BarItem;
import com.dratalin.framework2.nativemodule.controllermanager.Fragment;
import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.framework2.utils.ObjcCache;
import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

public class ControllerManager extends JSObject implements ControllerManagerInterface {
    public static final String moduleName = "ControllerManager";

    public ControllerManager(JSContext context) {
        super(context, ControllerManagerInterface.class, ControllerManager.class);
    }

    @Override
    public JSContext getContext() {
        JSContext context = super.getContext();
        if (context.getClass().getName() == JSContext.class.getName()) {
            context = (JSContext) context;
        } else {
            context = null;
        }
        return context;
    }

    @MainThread
    private void sync(Runnable task) {
        try {
            JSLooper.AsyncMain(task);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void open(final JSObject jsHandle, final JSValue options) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Fragment fragment = new Fragment(jsHandle);
                NavigationActivity.shareActivity.pushFragment(fragment, true);
            }
        };
        sync(task);
    }

    @Override
    public void close(final JSObject context, final JSValue options) {
        sync(new Runnable() {
            @Override
            public void run() {

                try {
                    // This id is compared against back-stack entry names, so a fragment can only
                    // be found here if it was added to the back stack under its native id.
                    String native_id = context.property("__native_id").toString();

                    NavigationActivity activity = NavigationActivity.shareActivity;

                    FragmentManager fm = activity.getFragmentManager();
                    int fcount = fm.getBackStackEntryCount();
                    boolean isInStack = false;
                    int stopPosition = fcount + 1;

                    for (int index = fcount; index > 0; index--) {
                        String stack_fragment_id = fm.getBackStackEntryAt(index - 1).getName();
                        stopPosition = index;
                        if (stack_fragment_id.equals(native_id)) {
                            isInStack = true;
                            break;
                        }
                    }

                    // When no entry matches, nothing is popped.
                    if (isInStack == false) {
                        return;
                    }
                    stopPosition--;
                    for (; fcount > stopPosition; fcount--) {
                        activity.popFragment(true);
                        fm.executePendingTransactions();
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public JSValue find(JSValue context) {
        return new JSValue(context.getContext());

    }

    @Override
    public void refreshBarItem(final JSValue item) {
        sync(new Runnable() {
            @Override
            public void run() {
                try {
                    String native_id = item.toObject().property("__native_id").toString();
                    BarItem barItem = ObjcCache.findObj(native_id);
                    barItem.refreshJSHandle();
                } catch (Throwable e) {

                }
            }
        });
    }


    @Override
    public void refreshNavigationBar(final JSValue context) {
        sync(new Runnable() {
            @Override
            public void run() {
                try {
                    String native_id = context.toObject().property("__native_id").toString();
                    Fragment fragment = ObjcCache.nativeOBJ(native_id);
                    fragment.updateNavigationBarItem();
                } catch (Throwable e) {

                }
            }
        });

    }

    @Override
    public void showLoadingDialog(JSValue context) {
        sync(new Runnable() {
            @Override
            public void run() {
                NavigationActivity.shareActivity.showLoadingDialog();
            }
        });
    }

    @Override
    public void closeLoadingDialog(JSValue context) {
        sync(new Runnable() {
            @Override
            public void run() {
                NavigationActivity.shareActivity.closeLoadingDialog();
            }
        });
    }
}
