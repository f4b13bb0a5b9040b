/*
 * Tests the view manager's list of widget names and its flex layout, building pages in script
 * through Page.open. assertBounds, which the other widget tests also use, compares a view's left,
 * top, width and height in px.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import static com.dratalin.framework2.nativemodule.viewmanager.Page.find;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.dratalin.framework2.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FlexLayoutTest {
    @Test
    public void widgetsReachTheScriptAsAnArrayOfTheRegisteredNames() throws Exception {
        AppHost host = AppHost.start("VM = process.bindings.ViewManager;");
        // Array.isArray makes a non-array answer fail the assert instead of being joined.
        assertEquals("button,camerapreview,frame,image,imagebutton,img,label,list,listcell,pager,progress,tab,textinput,view,webview",
                host.eval("var w = VM.widgets(); Array.isArray(w) && w.sort().join()").toString());
    }

    /** At density 2, dp sizes double and px sizes don't; the page is 640 x 852 px. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void childrenFollowDirectionJustifyAlignFlexMarginsPaddingAndPxWidths() throws Exception {
        Page.open("flex", "", "el('root', 'view', {}, {padding: {left: 10, right: 10, top: 10, bottom: 10}}, {}, ["
                + "el('row', 'view', {}, {flexdirection: 'row', justifycontent: 'space-between', alignitems: 'center', height: 60,"
                + " margin: {left: 5, right: 5, top: 5, bottom: 5}}, {}, ["
                + "  el('a', 'label', {text: 'A'}, {width: '50px', height: 20}), el('b', 'label', {text: 'B'}, {width: 40, height: 40})]),"
                + "el('zero', 'label', {text: 'Z'}, {height: 0}),"
                + "el('fill', 'view', {}, {flex: 1}),"
                + "el('end', 'button', {title: 'OK'}, {width: 100, height: 30, alignself: 'flex-end'})])");
        assertBounds("root", 0, 0, 640, 852);
        // The 10 dp root padding is 20 px and the 5 dp margin is 10 px, so row starts at 30,30, is
        // 640 - 60 = 580 wide and 60 dp = 120 high.
        assertBounds("row", 30, 30, 580, 120);
        assertBounds("a", 0, 40, 50, 40);
        // b is 80 px, and space-between puts it at 580 - 80 = 500; centred in 120, it sits at 20
        // and a at 40.
        assertBounds("b", 500, 20, 80, 80);
        assertBounds("zero", 20, 160, 600, 0);
        // fill gets what is left: 852 - 40 padding - 140 for row with its margins - 60 for end =
        // 612.
        assertBounds("fill", 20, 160, 600, 612);
        // end is 200 px wide and aligned to the end, at 20 + 600 - 200 = 420, and sits below fill
        // at 160 + 612 = 772.
        assertBounds("end", 420, 772, 200, 60);
    }

    static void assertBounds(String id, int left, int top, int width, int height) throws Exception {
        View view = find(id);
        // One string compare, with the id as the message, shows all four values when it fails.
        assertEquals(id, left + "," + top + " " + width + "x" + height,
                view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight());
    }

    @Test
    public void aRefreshTakesAFractionalPxWidth() throws Exception {
        AppHost host = Page.open("px", "label = el('label', 'label', {text: 'A'}, {width: '50px', height: 20});", "el('root', 'view', {}, {}, {}, [label])");
        host.eval("label.layout.width = '30.5px'; VM.refresh(label);");
        host.runFor(100);
        // The 30.5 px width ends up as 30.
        assertEquals(30, ((View) find("label")).getWidth());
    }
}
