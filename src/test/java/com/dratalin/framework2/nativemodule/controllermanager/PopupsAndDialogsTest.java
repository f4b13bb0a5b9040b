/*
 * Checks popups shown from script through ViewManager.popup and from Java through
 * NavigationActivity.showPopups and dismissPopups, plus sys.confirm dialogs and sys.imageClicked.
 * An open popup adds two children to the activity's content view: clicking the second one closes
 * the popup, and the third one holds the popup's view. Closing brings the count back to one, so
 * the checks count content's children after running the host long enough for the animations.
 */
package com.dratalin.framework2.nativemodule.controllermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratalin.framework2.AppHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** ViewManager.popup, NavigationActivity's popups, sys.confirm and sys.imageClicked. */
@RunWith(RobolectricTestRunner.class)
public class PopupsAndDialogsTest {
    /**
     * popup(id, from, action, height) shows a label whose text is its id, inside page e1, opened
     * from the view or bar item whose id is from. action is expand or shrink, and height defaults
     * to 60.
     */
    static final String POPUP = "popup = function (id, from, action, height) { vm.popup({__native_id: id, __class__: 'label', __context_id: 'e1', attribute: {text: id},"
            + " layout: {width: 100, height: height || 60, margin: {left: 5, top: 5, right: 5, bottom: 5}}, touchHandle: {}, children: []},"
            + " {options: {action: action}, fromView: from}); };";

    @Test
    public void popupExpandsAtAViewOrABarItemAndShrinks() throws Exception {
        AppHost host = AppHost.start(PagesTest.LIB + POPUP);
        NavigationActivity activity = PagesTest.open(host, "e1", "{title: 'One', rightItems: [{__native_id: 'e1r', attribute: {title: 'More'}, touchHandle: {}}]}");
        ViewGroup content = activity.findViewById(android.R.id.content);

        host.eval("popup('e1p', 'e1v', 'expand')");
        host.runFor(300);
        assertEquals(3, content.getChildCount());
        // The label sits inside the third child of content, two container levels down.
        TextView label = (TextView) ((ViewGroup) ((ViewGroup) content.getChildAt(2)).getChildAt(0)).getChildAt(0);
        assertEquals("e1p", label.getText().toString());
        assertEquals(View.VISIBLE, content.getChildAt(2).getVisibility());
        // Opening a popover records an id containing 'Popover' on the script object it was opened
        // from.
        assertTrue(host.eval("e1.view.__UnionPopups_ID.indexOf('Popover') >= 0").toBoolean());
        // shrink closes the popup that was opened under the same id.
        host.eval("popup('e1p', 'e1v', 'shrink')");
        host.runFor(500);
        assertEquals(1, content.getChildCount());

        host.eval("popup('e1q', 'e1r', 'expand')");
        host.runFor(300);
        assertEquals(3, content.getChildCount());
        assertTrue(host.eval("e1.navigationItem.rightItems[0].__UnionPopups_ID.indexOf('Popover') >= 0").toBoolean());
        // Clicking the second child of content closes the popup.
        content.getChildAt(1).performClick();
        host.runFor(500);
        assertEquals(1, content.getChildCount());

        View popup = new TextView(activity);
        // The rect's top, 2, becomes the top of the popup's parent.
        activity.showPopups(activity.getNavigationBar().getTitleView(), popup, new Rect(1, 2, 3, 4));
        host.runFor(300);
        assertEquals(3, content.getChildCount());
        assertEquals(2, ((View) popup.getParent()).getTop());
        activity.dismissPopups(popup);
        assertEquals(1, content.getChildCount());
        // below a status bar, a tall popover that fits under its bar item opens below it, not over the bar
        ((View) content.getParent()).setPadding(0, 24, 0, 0);
        // The height argument 390 makes a tall popover.
        host.eval("popup('e1t', 'e1r', 'expand', 390)");
        host.runFor(300);
        int[] bar = new int[2], shown = new int[2];
        activity.getNavigationBar().getLocationOnScreen(bar);
        ((ViewGroup) ((ViewGroup) content.getChildAt(2)).getChildAt(0)).getChildAt(0).getLocationOnScreen(shown);
        assertTrue(shown[1] > bar[1]);
        content.getChildAt(1).performClick();
        host.runFor(500);
        // closed before its open animation ends
        ShadowChoreographer.setPaused(true);
        activity.showPopups(activity.getNavigationBar().getTitleView(), popup, new Rect(1, 2, 3, 4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        activity.dismissPopups(popup);
        host.runFor(500);
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void confirmCallsBackAndCloses() throws Exception {
        AppHost host = AppHost.start(PagesTest.LIB + "said = [];"
                + "ask = function (q, titles) { sys.confirm(q, {titles: titles, callbacks: [function () { said.push(titles[0]); }, function () { said.push(titles[1]); }]}); };");
        host.eval("ask('Sure?', ['OK'])");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sure?", shadowOf(dialog).getTitle().toString());
        // With one title, the negative button is hidden and the positive button runs callbacks[0],
        // pushing OK.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        String question = "A question longer than twenty characters?";
        host.eval("ask('" + question + "', ['No', 'Yes'])");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The short question became the title, while this long one is shown as the message.
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        // With two titles, the positive button shows titles[1] and runs callbacks[1], and the
        // negative button runs callbacks[0]; this is why No and then Yes follow OK.
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        host.eval("ask('Again?', ['No', 'Yes'])");
        // android.R.id.button1 is the positive button, found here by id on the dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals("OK,No,Yes", host.eval("said.join()").toString());
    }

    @Test
    public void imageClickedOpensTheImagePage() throws Exception {
        AppHost host = AppHost.start(PagesTest.LIB);
        String png = PagesTest.png(host);
        // imageClicked starts ImageActivity with the file path in the url extra, and that activity
        // shows the image in content's first child.
        host.eval("sys.imageClicked('" + png + "')");
        host.runFor(50);
        assertTrue(host.top() instanceof ImageActivity);
        assertEquals(png, host.top().getIntent().getStringExtra("url"));
        ImageView image = (ImageView) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(image.getDrawable());
    }
}
