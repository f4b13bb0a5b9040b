/*
 * Tests the leaf widgets built from script attributes: images (local, downloaded, retried after a
 * failed download, pressed), label, text input, progress, styled buttons, frame and camera
 * preview. Each test opens a page through Page.open and finds the native views through Page.find.
 * The first test serves PNGs from a local HTTP server that it stops when done, and it waits in
 * runFor steps until the downloads land. Later refreshes and events go through host.eval and are
 * read back through Page.events.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import static com.dratalin.framework2.nativemodule.viewmanager.FlexLayoutTest.assertBounds;
import static com.dratalin.framework2.nativemodule.viewmanager.Page.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.text.InputType;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratalin.framework2.AppHost;
import com.dratalin.framework2.R;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    @Test
    public void eachWidgetRendersItsAttributesIntoAWrappingRow() throws Exception {
        String png = Page.png("w.png", 10);
        byte[] bytes = Files.readAllBytes(Paths.get(png));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // served counts requests for /once.png; it is an array so the handler lambda can change
        // it.
        int[] served = {0};
        server.createContext("/", x -> {
            // the first request for once.png fails
            if (x.getRequestURI().getPath().equals("/once.png") && served[0]++ == 0) {
                x.sendResponseHeaders(500, -1);
                x.close();
                return;
            }
            // Every other path, /w.png included, gets the same 10 px PNG.
            x.sendResponseHeaders(200, bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        });
        server.start();
        try {
            String once = "http://127.0.0.1:" + server.getAddress().getPort() + "/once.png";
            // In the 320 px wrapping row, image, img, ib, label and input fill 0 to 290; progress
            // would end at 340, so it starts a second line at 40, the first line's tallest height.
            AppHost host = Page.open("w", "again = el('again', 'img', {image: '" + once + "'}, {width: 30, height: 30});",
                    "el('root', 'view', {}, {flexdirection: 'row', flexwrap: true}, {}, ["
                    + "el('image', 'image', {image: '" + png + "'}, {width: 30, height: 30}),"
                    + "el('img', 'img', {image: 'http://127.0.0.1:" + server.getAddress().getPort() + "/w.png', scaletype: 'centercrop'}, {width: 30, height: 30}),"
                    + "el('ib', 'imagebutton', {image: '" + png + "'}, {width: 30, height: 30}),"
                    + "el('label', 'label', {text: 'Hi', textcolor: '#FF0000', textalign: 'right'}, {width: 100, height: 30}),"
                    + "el('input', 'textinput', {placeholder: 'name', inputtype: 'number'}, {width: 100, height: 40}),"
                    + "el('progress', 'progress', {currentprogress: 50, total: 200}, {width: 50, height: 50}),"
                    + "el('frame', 'frame', {}, {width: 60, height: 50}, {}, [el('inframe', 'label', {text: 'in'})]),"
                    + "el('cancel', 'button', {title: 'No', style: 'gen_cancel'}, {width: 60, height: 40}),"
                    + "el('blue', 'button', {title: 'Go', style: 'blue_button'}, {width: 60, height: 40}),"
                    + "el('hidden', 'button', {style: 'invisible'}, {width: 40, height: 40}),"
                    + "el('camera', 'camerapreview', {}, {width: 40, height: 40}), again])");
            ImageView img = find("img");
            // Waits up to 100 steps of 50 ms for the download to set a drawable.
            for (int i = 0; i < 100 && img.getDrawable() == null; i++) {
                host.runFor(50);
            }
            // a failed download is tried again when the image is set again
            for (int i = 0; i < 100 && served[0] == 0; i++) {
                host.runFor(50);
            }
            host.runFor(200);
            // The refresh sets again's image once more, and this second request succeeds.
            host.eval("VM.refresh(again)");
            ImageView again = find("again");
            for (int i = 0; i < 100 && again.getDrawable() == null; i++) {
                host.runFor(50);
            }
            assertEquals(20, again.getDrawable().getIntrinsicWidth());
            // images under 480 px are scaled by density + 1
            assertEquals(20, ((ImageView) find("image")).getDrawable().getIntrinsicWidth());
            assertEquals(20, img.getDrawable().getIntrinsicWidth());
            assertEquals(ImageView.ScaleType.CENTER_CROP, img.getScaleType());
            assertEquals(20, ((ImageView) find("ib")).getDrawable().getIntrinsicWidth());
            TextView label = find("label");
            assertEquals("Hi", label.getText().toString());
            assertEquals(0xFFFF0000, label.getCurrentTextColor());
            assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, label.getGravity());
            TextView input = find("input");
            assertEquals("name", input.getHint().toString());
            assertEquals(InputType.TYPE_CLASS_NUMBER, input.getInputType());
            // 50 out of a total of 200 shows as 25%.
            assertEquals("25%", ((TextView) find("progress")).getText().toString());
            TextView cancel = find("cancel");
            // The gen_cancel style gives a background resource and grey text that turns white when
            // pressed.
            assertEquals(R.drawable.gen_btn_cancel_bg_xml, shadowOf(cancel.getBackground()).getCreatedFromResId());
            assertEquals(0xFF424242, cancel.getCurrentTextColor());
            assertEquals(0xFFFFFFFF, cancel.getTextColors().getColorForState(new int[]{android.R.attr.state_pressed}, 0));
            assertEquals(R.drawable.blue_button, shadowOf(((View) find("blue")).getBackground()).getCreatedFromResId());
            assertEquals(View.INVISIBLE, ((View) find("hidden")).getVisibility());
            assertBounds("label", 90, 0, 100, 30);
            assertBounds("progress", 0, 40, 50, 50);
            // inframe has no layout and fills the 60 x 50 frame.
            assertBounds("inframe", 0, 0, 60, 50);
            // camera starts after hidden at 230 + 40, so the invisible button still takes up its
            // space.
            assertBounds("camera", 270, 40, 40, 40);

            // the preview runs while its surface exists and the page's activity is resumed
            CameraPreview camera = find("camera");
            // Robolectric has no real surface, so the holder's callbacks are called by hand.
            Set<SurfaceHolder.Callback> surface = shadowOf(camera).getFakeSurfaceHolder().getCallbacks();
            surface.forEach(c -> c.surfaceCreated(camera.getHolder()));
            // The private field camera holds the open camera; null means it has been released.
            Field open = CameraPreview.class.getDeclaredField("camera");
            open.setAccessible(true);
            assertTrue(shadowOf((Camera) open.get(camera)).isPreviewing());
            // Pausing the activity releases the camera, and resuming opens it and starts the
            // preview again.
            host.activities.get(0).pause();
            assertNull(open.get(camera));
            host.activities.get(0).resume();
            assertTrue(shadowOf((Camera) open.get(camera)).isPreviewing());
            surface.forEach(c -> c.surfaceDestroyed(camera.getHolder()));
            assertNull(open.get(camera));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refreshAppliesNewAttributesAndLayoutAndEventsReachTheScript() throws Exception {
        AppHost host = Page.open("e", "label = el('label', 'label', {text: 'before', badgestyle: 'nobadge'}, {width: 50, height: 20});",
                "el('root', 'view', {}, {}, {}, [label, el('input', 'textinput', {}, {height: 40}),"
                        + " el('button', 'button', {title: 'Tap'}, {height: 40}, {onclick: function () { ev.push('tapped'); }})])");
        // badgestyle nobadge hides the label.
        assertEquals(View.INVISIBLE, ((View) find("label")).getVisibility());
        host.eval("label.attribute.text = 'after'; label.attribute.badgestyle = 'badge'; label.layout.width = 80; VM.refresh(label);");
        ((View) find("button")).performClick();
        ((TextView) find("input")).setText("typed");
        // The click comes first, yet the text change's event comes first in ev; the function
        // onclick pushes a bare tapped entry with no type or id.
        host.waitFor("ev.indexOf('tapped') >= 0");
        host.runFor(100);
        assertEquals("after", ((TextView) find("label")).getText().toString());
        assertEquals(View.VISIBLE, ((View) find("label")).getVisibility());
        // The refreshed width of 80 replaces 50.
        assertBounds("label", 0, 0, 80, 20);
        assertEquals("ontextchanged input typed|tapped", Page.events(host));
    }

    @Test
    public void pressedStatesFourDigitColoursAndButtonAlignment() throws Exception {
        String png = Page.png("a.png", 10);
        Page.open("p", "", "el('root', 'view', {}, {}, {}, [el('image', 'image', {image: '" + png + "', selectedimage: '" + Page.png("a_on.png", 12) + "'}),"
                + "el('box', 'view', {bgcolor: '#3366CC', cornerradius: 8, borderwidth: 2, bordercolor: '#FF0000'}, {height: 30}),"
                + "el('label', 'label', {text: 'c', textcolor: '#F00C'}), el('left', 'button', {textalign: 'left'}), el('right', 'button', {textalign: 'right'})])");
        ImageView image = find("image");
        assertEquals(20, image.getDrawable().getIntrinsicWidth());
        image.setPressed(true);
        // Pressed, it shows selectedimage: 12 px at double size is 24.
        assertEquals(24, image.getDrawable().getIntrinsicWidth());
        assertPressedBorder("box");
        // Four hex digits read as RGBA, so #F00C is red with alpha CC.
        assertEquals(0xCCFF0000, ((TextView) find("label")).getCurrentTextColor());
        assertEquals(Gravity.LEFT | Gravity.CENTER_VERTICAL, ((TextView) find("left")).getGravity());
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, ((TextView) find("right")).getGravity());
    }

    /** Pressed, the view keeps its 8 dp corners and red border. */
    static void assertPressedBorder(String id) throws Exception {
        View view = find(id);
        view.setPressed(true);
        // getCurrent picks the state drawable shown while pressed.
        GradientDrawable pressed = (GradientDrawable) view.getBackground().getCurrent();
        // Both callers set cornerradius 8 at density 1, which is 8 px.
        assertEquals(8, pressed.getCornerRadius(), 0);
        assertEquals(0xFFFF0000, shadowOf(pressed).getStrokeColor());
    }
}
