/*
 * Attaches the native module objects to a binding object under fixed property names, each built
 * with the same JSContext, so scripts reach them as binding.sys, binding.crypto and so on.
 * ExternalAPI.getNativeBinding calls it when it first caches the binding; a second call would
 * replace them with new instances.
 */
package com.dratalin.framework2;

import com.dratalin.framework2.nativemodule.ControllerManager;
import com.dratalin.framework2.nativemodule.Crypto;
import com.dratalin.framework2.nativemodule.NetWorkManager;
import com.dratalin.framework2.nativemodule.SQlite3;
import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSObject;

public class NativeModules {
    public static void loadNativeModule(JSContext context, JSObject binding){
        binding.property("sys" , new com.dratalin.framework2.nativemodule.System(context));
        binding.property("ControllerManager" , new ControllerManager(context));
        binding.property("ViewManager" , new ViewManager(context));
        binding.property("NetWorkManager" , new NetWorkManager(context));
        binding.property("crypto" , new Crypto(context));
        binding.property("sqlite3" , new SQlite3(context));
    }
}
