/*
 * Tests the list, pager, webview and tab widgets end to end under Robolectric. Each test builds an
 * element tree in script through Page.open, which returns once the page has appeared and been laid
 * out. It then looks up the native views by id through Page.find and checks their bounds, content
 * and state. Script changes go in through host.eval, followed by host.runFor or host.waitFor so
 * the native side can catch up, and what reached the script is read back from ev through
 * Page.events. Bounds assume the default density, where the page is 320 x 426 px.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import static com.dratalin.framework2.nativemodule.viewmanager.FlexLayoutTest.assertBounds;
import static com.dratalin.framework2.nativemodule.viewmanager.Page.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratalin.framework2.AppHost;
import com.dratalin.framework2.nativemodule.controllermanager.ImageActivity;
import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ContainerWidgetsTest {
    @Test
    public void listRendersItsDatalistAndReloadsClicksAndScrolls() throws Exception {
        // rows reach the list as JSON, a handler as true
        AppHost host = Page.open("l", "row = function (id) { return JSON.stringify(el(id, 'listcell', {}, {}, {onclick: true},"
                + " [el(id + 'text', 'label', {text: id}, {height: 30})])); }; list = el('list', 'list', {datalist: [row('r0'), row('r1'),"
                + " JSON.stringify(el('img', 'img', {scaletype: 'centercrop', bgcolor: '#3366CC', cornerradius: 8, borderwidth: 2, bordercolor: '#FF0000'}))]});",
                "el('root', 'view', {}, {}, {}, [list])");
        ListWidget list = find("list");
        // Each datalist entry is a JSON string, so the two rows and the image make three children.
        assertEquals(3, list.getChildCount());
        assertEquals("r1", ((TextView) find("r1text")).getText().toString());
        // Rows span the full 320 px width, and r1 starts at 30, just below the 30 px high r0.
        assertBounds("r1", 0, 30, 320, 30);
        assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) find("img")).getScaleType());
        WidgetsTest.assertPressedBorder("img");
        // Clicking the second child fires r1's onclick; ev already holds the appear entry, so the
        // wait below ends once one more entry arrives.
        list.getChildAt(1).performClick();
        host.waitFor("ev.length > 1");
        // a row that is no element shows as an empty row
        host.eval("list.children = ['no row']; for (var i = 0; i < 20; i++) list.children.push(row('q' + i)); VM.reloadChildren('list');"
                + "sys.msgSend({reciever: 'list', method: 'scrollToCell', argv: {index: 15}});");
        host.runFor(100);
        // Each event is its type, id and argv joined by spaces, so the trailing space is an empty
        // argv.
        assertEquals("onclick r1 ", Page.events(host));
        // One non-element string plus twenty rows gives 21, so the string still counts as a row.
        assertEquals(21, list.getAdapter().getCount());
        assertEquals("q0", ((TextView) find("q0text")).getText().toString());
        assertEquals(15, shadowOf(list).getSmoothScrolledPosition());
    }

    @Test
    public void pagerShowsItsChildAndTellsNextAndPreviousPage() throws Exception {
        AppHost host = Page.open("pg", "", "el('root', 'view', {}, {}, {}, [el('pager', 'pager', {}, {height: 50},"
                + " {onnextpage: function (next) { ev.push('next ' + next); }, onpreviouspage: function (next) { ev.push('previous ' + next); }},"
                + " [el('page', 'label', {text: 'page'})])])");
        PagerWidget pager = find("pager");
        assertBounds("page", 0, 0, 320, 50);
        // The page is wrapped: its parent is the pager's first child, not the pager itself.
        assertEquals(pager.getChildAt(0), ((View) find("page")).getParent());
        swipe(pager, 2);
        swipe(pager, 0);
        // Going forward calls onnextpage with true, and going back calls onpreviouspage with
        // false, one event for each swipe.
        assertEquals("next true|previous false", Page.events(host));
    }

    /** Robolectric draws no frames: the clock moves on and the tree is drawn, so the smooth scroll settles. */
    private static void swipe(PagerWidget pager, int item) {
        pager.setCurrentItem(item, true);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888));
        // Three rounds of one second each, with a draw after each, give the smooth scroll time to
        // settle.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            ((View) pager.getParent()).draw(canvas);
        }
    }

    @Test
    public void webviewLoadsAndItsPageReachesTheScript() throws Exception {
        AppHost host = Page.open("wv", "web = el('web', 'webview', {url: 'http://example.org/'});", "el('root', 'view', {}, {}, {}, [web])");
        Web web = find("web");
        assertEquals("http://example.org/", shadowOf(web).getLastLoadedUrl());
        // Its layout gives no height, so the webview fills the 426 px page.
        assertEquals(426, web.getMeasuredHeight());
        // The html attribute is loaded as data with a base URL, and the eval message runs go() as
        // a javascript: URL.
        host.eval("web.attribute = {html: '<p>hi</p>'}; VM.refresh(web); sys.msgSend({reciever: 'web', method: 'eval', argv: 'go()'});");
        host.runFor(50);
        assertEquals("<p>hi</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("javascript:go()", shadowOf(web).getLastLoadedUrl());
        // the page's load ends and its script calls the sys bridge
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://example.org/", null);
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://example.org/");
        // The bridge is the object registered under sys; its methods are called directly, as page
        // script would call them.
        Object sys = shadowOf(web).getJavascriptInterface("sys");
        call(sys, "invoke", "a", "b");
        call(sys, "KVStore", "set", "k", "v");
        call(sys, "msgSend", "/photo_apphd.png");
        // a page of another origin, reached from there, gets nothing from the bridge
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://other.example/", null);
        call(sys, "invoke", "c");
        call(sys, "KVStore", "set", "k", "w");
        assertNull(call(sys, "KVStore", "get", "k", null));
        // invoke's arguments reach the script joined by commas.
        assertEquals("onfinishload web |oninvoke web a,b", Page.events(host));
        assertEquals("v", host.eval("sys.KVStore('get', 'k')").toString());
        host.runFor(50);
        // The msgSend path arrives as the url extra of the activity now on top.
        assertEquals("/photo_apphd.png", ((ImageActivity) host.top()).getIntent().getStringExtra("url"));
    }

    /**
     * Calls by reflection a public method with one String parameter per argument; a null argument
     * still counts, so ("get", "k", null) looks up a three-String method.
     */
    private static Object call(Object target, String method, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = target.getClass().getMethod(method, types);
        m.setAccessible(true);
        return m.invoke(target, (Object[]) args);
    }

    @Test
    public void tabShowsItsControllersAndSelectsWithIconsAndBadges() throws Exception {
        // tab_selected.png (12 px) is never named in the script, yet the selected tab shows it
        // next to tab.png (10 px).
        String image = Page.png("tab.png", 10);
        Page.png("tab_selected.png", 12);
        AppHost host = Page.open("tabs", "tab = function (id, badge) { var c = page(id, el(id + 'view', 'label', {text: id}));"
                + " c.tabBarItem.attribute = {title: id, badge: badge, image: '" + image + "'}; return c; }; t1 = tab('t1', '3'); t2 = tab('t2');",
                "tw = el('tw', 'tab', {controllers: [t1, t2]})");
        TabWidget widget = find("tw");
        // The widget's third child is the TabLayout, and its first child holds the controllers'
        // views.
        TabLayout bar = (TabLayout) widget.getChildAt(2);
        assertBounds("tw", 0, 0, 320, 426);
        // The bar starts at 371, so it takes the bottom 55 px of the 426 px widget.
        assertEquals(371, bar.getTop());
        assertEquals("t1 t2", bar.getTabAt(0).getText() + " " + bar.getTabAt(1).getText());
        // the selected tab shows the selected image (12 px, scaled to 24), the others the image
        assertEquals("24 20 3", icons(bar) + " " + badge(bar, 0).getText());
        assertEquals(View.GONE, badge(bar, 1).getVisibility());
        ((ViewGroup) bar.getChildAt(0)).getChildAt(1).performClick();
        // Clicking the second tab view selects t2; an empty string then clears t1's badge, and
        // each bar item is refreshed on its own.
        host.eval("t1.tabBarItem.attribute.badge = ''; t2.tabBarItem.attribute.badge = '5'; CM.refreshBarItem(t1.tabBarItem); CM.refreshBarItem(t2.tabBarItem);");
        host.runFor(100);
        // The icons swap: t1 now shows the plain 20 px icon and t2 the selected 24 px one.
        assertEquals("20 24", icons(bar));
        assertEquals(View.GONE, ((View) find("t1view")).getVisibility());
        assertEquals(View.VISIBLE, ((View) find("t2view")).getVisibility());
        // The selected controller's title goes to the shared navigation bar.
        assertEquals("t2", NavigationActivity.shareActivity.getNavigationBar().getItem().getTitle());
        assertEquals(View.GONE, badge(bar, 0).getVisibility());
        assertEquals("5", badge(bar, 1).getText().toString());
        assertEquals(true, host.eval("ev.indexOf('appear t2') >= 0").toBoolean());
        // a numeric badge shows; a refreshed tab keeps its reused controllers' content
        host.eval("t2.tabBarItem.attribute.badge = 7; CM.refreshBarItem(t2.tabBarItem);");
        host.runFor(100);
        assertEquals("7", badge(bar, 1).getText().toString());
        host.eval("tw.attribute.selectedtitlecolor = '#FF0000'; VM.refresh(tw);");
        host.runFor(100);
        // After the widget refresh, the content holder still has just the two controllers' views,
        // and t1's view shows again.
        assertEquals(2, ((ViewGroup) widget.getChildAt(0)).getChildCount());
        assertEquals(View.VISIBLE, ((View) find("t1view")).getVisibility());
        // a tab image whose first download fails is fetched again when the tabs are refreshed
        byte[] bytes = Files.readAllBytes(Paths.get(image));
        int[] served = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Any other path gets 404, the first /tab.png gets 500 and later ones 200, each with
            // the PNG bytes as the body.
            x.sendResponseHeaders(!x.getRequestURI().getPath().equals("/tab.png") ? 404 : served[0]++ == 0 ? 500 : 200, bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        });
        server.start();
        try {
            host.eval("t2.tabBarItem.attribute.image = 'http://127.0.0.1:" + server.getAddress().getPort() + "/tab.png'; CM.refreshBarItem(t2.tabBarItem); VM.refresh(tw);");
            // The refresh starts the failing first download; running on after it lets the failure
            // settle before the widget is refreshed again.
            host.waitFor(() -> served[0] > 0, "the first download");
            host.runFor(200);
            host.eval("VM.refresh(tw);");
            // A width of 20, the 10 px PNG at double size, appears only once the second fetch
            // succeeds.
            host.waitFor(() -> bar.getTabAt(1).getIcon().getIntrinsicWidth() == 20, "the tab image");
        } finally {
            server.stop(0);
        }
    }

    private static String icons(TabLayout bar) {
        return bar.getTabAt(0).getIcon().getIntrinsicWidth() + " " + bar.getTabAt(1).getIcon().getIntrinsicWidth();
    }

    private static TextView badge(TabLayout bar, int index) {
        // The bar's first child is the tab strip, each of its children is a tab view, and a tab
        // view's first child is its badge.
        return (TextView) ((ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(index)).getChildAt(0);
    }
}
