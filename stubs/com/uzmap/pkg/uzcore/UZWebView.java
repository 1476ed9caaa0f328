/*
 * Stand-in for the hybrid-app engine's web view, which no registry serves: the page that loads a
 * module. It holds only what modules ask of it, the Android Context and the widget's info.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {

    /** The widget (the app's web content) that the page belongs to. */
    public static class WidgetInfo {
        public boolean debug;

        public WidgetInfo(boolean debug) {
            this.debug = debug;
        }
    }

    private final Context context;
    private final WidgetInfo widgetInfo;

    public UZWebView(Context context, WidgetInfo widgetInfo) {
        this.context = context;
        this.widgetInfo = widgetInfo;
    }

    public Context getContext() {
        return context;
    }

    public WidgetInfo getWidgetInfo() {
        return widgetInfo;
    }
}
