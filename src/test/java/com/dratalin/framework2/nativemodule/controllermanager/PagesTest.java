/*
 * Drives the page stack from script through the ControllerManager binding and checks
 * NavigationActivity's fragments, navigation bar and bar items. LIB defines page(), which builds a
 * controller object whose view and tab item ids derive from its own, logs each lifecycle call in
 * calls, and opens it. open() then waits for the page's appear call before a test reads the bar.
 * Each open page adds one fragment back-stack entry, so count() tracks how many pages are stacked.
 */
package com.dratalin.framework2.nativemodule.controllermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.dratalin.framework2.AppHost;
import com.dratalin.framework2.utils.ObjcCache;
import com.dratalin.framework2.view.MaterialDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Pages opened, closed and refreshed by a script through process.bindings.ControllerManager. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /** page(id, navigationItem) opens a controller whose lifecycle calls are logged in calls. */
    static final String LIB = "cm = process.bindings.ControllerManager; vm = process.bindings.ViewManager; sys = process.bindings.sys; calls = [];"
            + "page = function (id, nav) { function log(n) { return function () { calls.push(id + n); }; }"
            + " var c = {__native_id: id, navigationItem: nav || {title: id}, tabBarItem: {__native_id: id + 't', attribute: {}, touchHandle: {}},"
            + " view: {__native_id: id + 'v', __class__: 'view', __context_id: id, attribute: {}, layout: {flex: 1}, touchHandle: {}, children: []},"
            + " _loadView: log(':load'), _viewDidLoad: log(':didLoad'), _viewDidAppear: log(':appear'), _viewDidDisappear: log(':disappear'),"
            + " _destory: log(':destory'), emitUserInteraction: function () {}};"
            + " cm.open(c, {}); return c; };";

    /**
     * Assigns the controller to a script global named after the id, so later scripts can pass it
     * to close or refresh. After the appear call, the host runs 20 ms more before the shared
     * activity is returned.
     */
    static NavigationActivity open(AppHost host, String id, String nav) throws InterruptedException {
        host.eval(id + " = page('" + id + "', " + nav + ")");
        host.waitFor("calls.indexOf('" + id + ":appear') >= 0");
        host.runFor(20);
        return NavigationActivity.shareActivity;
    }

    /** A small PNG file in the app's files folder; its path. */
    static String png(AppHost host) throws IOException {
        File file = new File(host.app.getFilesDir(), "i.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 2 by 2 bitmap is enough for an image view to get a drawable.
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    static int count(NavigationActivity activity) {
        return activity.getFragmentManager().getBackStackEntryCount();
    }

    @Test
    public void openShowsTheBarAndCallsTheLifecycle() throws Exception {
        AppHost host = AppHost.start(LIB);
        // Colours given as #RRGGBB strings come out fully opaque, so '#00FF00' becomes 0xFF00FF00.
        NavigationActivity activity = open(host, "a1", "{title: 'One', bgcolor: '#FF0000', titlecolor: '#00FF00', tintColor: '#0000FF',"
                + " rightItems: [{__native_id: 'a1r', attribute: {title: 'Add', badge: 3, image: '" + png(host) + "'}, touchHandle: {onclick: function () { calls.push('a1r:click'); }}}]}");
        NavigationBar bar = activity.getNavigationBar();
        assertEquals("a1:load,a1:didLoad,a1:appear", host.eval("calls.join()").toString());
        assertFalse(bar.isBackItemHidden());
        assertEquals("One", bar.getTitleView().getText().toString());
        assertEquals(0xFF00FF00, bar.getTitleView().getCurrentTextColor());
        assertEquals(0xFFFF0000, ((ColorDrawable) bar.getBackground()).getColor());
        // tintColor colours the back item's title.
        assertEquals(0xFF0000FF, bar.getBackView().getTitleView().getCurrentTextColor());
        // The right item is reached by position: child 3 of the bar's first child is a group whose
        // first child is the item, so any change to the bar's layout breaks this lookup.
        BarItemView item = (BarItemView) ((ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(3)).getChildAt(0);
        assertEquals("Add", item.getTitleView().getText().toString());
        assertEquals("3", item.getBadgeView().getText().toString());
        assertNotNull(item.getImageView().getDrawable());
        // The click must reach the item's onclick in the script.
        item.performClick();
        host.waitFor("calls.indexOf('a1r:click') >= 0");

        open(host, "a2", "{title: 'Two', hidden: true, showBackItem: false}");
        assertEquals("Two", bar.getTitleView().getText().toString());
        // hidden: true collapses the bar to height 0 and showBackItem: false takes the back view
        // out of the bar, while the title still updates.
        assertEquals(0, bar.getLayoutParams().height);
        assertNull(bar.getBackView().getParent());
        // Opening a2 makes a1 disappear as well as loading a2; both entries lie past index 0
        // because a1:load comes first.
        assertTrue(host.eval("calls.indexOf('a1:disappear') > 0 && calls.indexOf('a2:load') > 0").toBoolean());
    }

    @Test
    public void closePopsThePageAndThoseAboveIt() throws Exception {
        AppHost host = AppHost.start(LIB);
        open(host, "b1", "{title: 'One'}");
        open(host, "b2", null);
        NavigationActivity activity = open(host, "b3", null);
        // A close for an id that is not on the stack changes nothing.
        host.eval("cm.close({__native_id: 'elsewhere'}, {})");
        host.runFor(50);
        assertEquals(3, count(activity));

        // Closing b2 also removes b3 above it. Both are destroyed, leaving b1's title and no back
        // view.
        host.eval("cm.close(b2, {})");
        host.waitFor("calls.indexOf('b2:destory') >= 0 && calls.indexOf('b3:destory') >= 0");
        assertEquals(1, count(activity));
        assertEquals("One", activity.getNavigationBar().getTitleView().getText().toString());
        assertNull(activity.getNavigationBar().getBackView().getParent());
        // the root page stays: there is no page beneath it to show
        host.eval("cm.close(b1, {})");
        host.runFor(50);
        assertEquals(1, count(activity));
        assertFalse(host.eval("calls.indexOf('b1:destory') >= 0").toBoolean());
    }

    @Test
    public void backItemAndBackKeyPopOrAskToExit() throws Exception {
        AppHost host = AppHost.start(LIB);
        open(host, "c1", "{title: 'One'}");
        NavigationActivity activity = open(host, "c2", null);
        assertNotNull(activity.getNavigationBar().getBackView().getParent());
        // The back item pops the top page, and that page's destory call follows.
        activity.getNavigationBar().getBackView().performClick();
        host.waitFor("calls.indexOf('c2:destory') >= 0");
        assertEquals(1, count(activity));
        assertEquals("One", activity.getNavigationBar().getTitleView().getText().toString());

        // At the root page the back key does not pop. Instead a MaterialDialog asks whether to
        // exit, and the negative button only closes the dialog.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing() || activity.isFinishing());

        open(host, "c3", "{title: 'Three', showBackItem: false}");
        // With the back item hidden, the back key asks to exit instead of popping, so two pages
        // stay while the dialog is up; the positive button then finishes the activity.
        activity.onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, count(activity));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void popToRootAndRefreshes() throws Exception {
        AppHost host = AppHost.start(LIB);
        open(host, "d1", "{title: 'One'}");
        open(host, "d2", null);
        NavigationActivity activity = open(host, "d3", "{title: 'Three', rightItems: [{__native_id: 'd3r', attribute: {title: 'Add', badge: '2'}, touchHandle: {}}]}");
        NavigationBar bar = activity.getNavigationBar();
        // ObjcCache finds the bar item by its script id, which gives the same view that the
        // refresh later updates.
        BarItemView item = ((BarItem) ObjcCache.findObj("d3r")).getView();
        // A badge given as the string '2' shows, and the badge of 0 set below hides it.
        assertEquals(View.VISIBLE, item.getBadgeView().getVisibility());

        // refreshBarItem and refreshNavigationBar read the changed script objects again, so edits
        // made in place reach the views.
        host.eval("r = d3.navigationItem.rightItems[0]; r.attribute.title = 'Sub'; r.attribute.badge = 0; cm.refreshBarItem(r);"
                + "d3.navigationItem.title = 'Drei'; d3.navigationItem.bgcolor = '#0000FF'; cm.refreshNavigationBar(d3);");
        host.runFor(50);
        assertEquals("Sub", item.getTitleView().getText().toString());
        assertEquals(View.GONE, item.getBadgeView().getVisibility());
        assertEquals("Drei", bar.getTitleView().getText().toString());
        assertEquals(0xFF0000FF, ((ColorDrawable) bar.getBackground()).getColor());

        // Popping to the root from Java destroys every page above it and restores the root's title
        // on the same bar.
        activity.popToRootFragment();
        host.waitFor("calls.indexOf('d2:destory') >= 0 && calls.indexOf('d3:destory') >= 0");
        assertEquals(1, count(activity));
        assertEquals("One", bar.getTitleView().getText().toString());
    }

    @Test
    public void loadingDialogIsReferenceCounted() throws Exception {
        AppHost host = AppHost.start(LIB);
        // Two shows and one close leave one show outstanding, so the dialog stays up.
        host.eval("cm.showLoadingDialog({}); cm.showLoadingDialog({}); cm.closeLoadingDialog({});");
        host.runFor(20);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The second close brings the count to zero and dismisses the dialog, and the third close,
        // made at zero, leaves it dismissed.
        host.eval("cm.closeLoadingDialog({}); cm.closeLoadingDialog({});");
        host.runFor(20);
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        // A show after the dismissal makes a new dialog rather than reusing the old one.
        host.eval("cm.showLoadingDialog({});");
        host.runFor(20);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void barTakesEachPagesTintAndHiddenFlag() throws Exception {
        AppHost host = AppHost.start(LIB);
        NavigationBar bar = open(host, "g1", "{title: 'One', tintColor: '#CC0000'}").getNavigationBar();
        Bitmap arrow = ((BitmapDrawable) bar.getBackView().getImageView().getDrawable()).getBitmap();
        // The back arrow's bitmap is drawn in the page's tintColor.
        assertEquals(0xFFCC0000, arrow.getPixel(25, 100));
        open(host, "g2", "{title: 'Two', hidden: true}");
        assertEquals(0, bar.getLayoutParams().height);
        // Popping the hidden page gives the bar its height back, because g1 is not hidden.
        bar.getBackView().performClick();
        host.waitFor("calls.indexOf('g2:destory') >= 0");
        assertTrue(bar.getLayoutParams().height > 0);
    }

    @Test
    public void rightItemsKeepTheirOwnClickAndPressedColour() throws Exception {
        AppHost host = AppHost.start(LIB);
        open(host, "h1", "{title: 'One', rightItems: [{__native_id: 'h1r', attribute: {title: 'Save'}, touchHandle: {onclick: function () { calls.push('save'); }}}]}");
        open(host, "h2", "{title: 'Two', rightItems: [{__native_id: 'h2r', attribute: {title: 'Edit', titlecolor: '#333333', selectedtitlecolor: '#FF0000'}, touchHandle: {}}]}");
        BarItemView item = ((BarItem) ObjcCache.findObj("h2r")).getView();
        // Clicking h2's item must not run h1's onclick, so each item keeps its own handler.
        item.performClick();
        host.runFor(20);
        assertEquals(-1, host.eval("calls.indexOf('save')").toNumber().intValue());
        item.setPressed(true);
        // While the item is pressed, its title uses selectedtitlecolor.
        assertEquals(0xFFFF0000, item.getTitleView().getCurrentTextColor());
        // titlecolor alone (through _set_titlecolor) keeps the pressed colour first
        host.eval("r = h2.navigationItem.rightItems[0]; r.attribute = {titlecolor: '#0000FF'}; cm.refreshBarItem(r);");
        host.runFor(20);
        assertEquals(0xFFFF0000, item.getTitleView().getCurrentTextColor());
        item.setPressed(false);
        assertEquals(0xFF0000FF, item.getTitleView().getCurrentTextColor());
    }
}
