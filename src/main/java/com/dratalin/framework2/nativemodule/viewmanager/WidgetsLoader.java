/*
 * Keeps a name-to-class registry of widgets. It is filled at class load with the built-in widgets
 * and accepts more through registerFlexWidget. Each class is keyed by its own static widgetName
 * field, so Web is found under webview.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import com.dratalin.framework2.nativemodule.ViewManager;

import java.util.Hashtable;

/**
 * 加载在使用的 widget
 */
public class WidgetsLoader {

    private static Hashtable<String, Class> FlexWidgetMap = new Hashtable<>();

    static {

        Class [] internalWidgets = new Class[]{
                Button.class,
                FlexLayout.class,
                ImageButton.class,
                ImageWidget.class,
                Label.class,
                ListCell.class,
                ListWidget.class,
                TextInput.class,
                Web.class,
                TabWidget.class,
                ImgWidget.class,
                CameraPreview.class,
                Frame.class,
                PagerWidget.class,
                Progress.class
        };

        // A class that fails the checks is printed and skipped, and the rest still register.
        for (Class widget: internalWidgets) {
            try {
                registerFlexWidget(widget);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the live table, not a copy, so changes through it affect every lookup.
     */
    public static Hashtable<String, Class> getFlexWidgetMap () {
        return FlexWidgetMap;
    }

    public static void registerFlexWidget (Class widgetClass) throws Exception {
        if (!ViewManager.FlexWidget.class.isAssignableFrom(widgetClass)) {
            throw new Exception(widgetClass.getName() + "必须实现 ViewManager.FlexWidget接口");
        }
        // getDeclaredField finds only a field declared on this class, not an inherited one, and
        // get(null) needs the field to be static.
        String widgetName = (String)widgetClass.getDeclaredField("widgetName").get(null);
        if (widgetName == null) {
            throw new Exception(widgetClass.getName() + "必须设置 widgetName");
        }

        // A name already taken is overwritten, so the later registration wins.
        FlexWidgetMap.put(widgetName, widgetClass);
    }

}
