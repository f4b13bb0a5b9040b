package com.dratalin.framework2.nativemodule.viewmanager;

import com.dratalin.framework2.AppHost;
import com.dratalin.framework2.utils.InstanceNotFoundException;
import com.dratalin.framework2.utils.ObjcCache;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

/** Opens a page from a main script as an app does; the page's appear and user interactions go to ev. */
class Page {
    static final String JS = "VM = process.bindings.ViewManager; CM = process.bindings.ControllerManager; sys = process.bindings.sys; ev = [];"
            + "noop = function () {};"
            + "el = function (id, cls, attribute, layout, touchHandle, children) { return {__native_id: id, __class__: cls, __context_id: ctx,"
            + " attribute: attribute || {}, layout: layout || {}, touchHandle: touchHandle || {}, children: children || []}; };"
            + "page = function (id, view) { return {__native_id: id, view: view, navigationItem: {title: id},"
            + " tabBarItem: {__native_id: id + '-tab', attribute: {}, touchHandle: {}}, _loadView: noop, _viewDidLoad: noop,"
            + " _viewDidAppear: function () { ev.push('appear ' + id); }, _viewDidDisappear: noop, _destory: noop,"
            + " emitUserInteraction: function (json) { var o = JSON.parse(json); ev.push(o.type + ' ' + o.__native_id + ' ' + o.argv); }}; };";

    /** Opens page ctx whose view is the script expression view, after the script, and waits until it is laid out. */
    static AppHost open(String ctx, String script, String view) throws Exception {
        AppHost host = AppHost.start("ctx = '" + ctx + "';" + JS + script + "CM.open(page(ctx, " + view + "), {});");
        host.waitFor("ev.indexOf('appear " + ctx + "') >= 0");
        host.runFor(100);
        return host;
    }

    /** The events other than appear, joined with '|'. */
    static String events(AppHost host) {
        return host.eval("ev.filter(function (e) { return e.indexOf('appear') < 0; }).join('|')").toString();
    }

    static <T> T find(String id) throws InstanceNotFoundException {
        return ObjcCache.findObj(id);
    }

    /** A square black PNG in the app's files folder. */
    static String png(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }
}
