/*
 * Stand-in for the engine's module base class, which no registry serves. The engine creates a
 * module over the page's web view, calls its jsmethod_* methods by name and calls onClean() when
 * the page closes.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.getContext();
    }

    public UZWebView.WidgetInfo getWidgetInfo() {
        return webView.getWidgetInfo();
    }

    /** Called by the engine when the page closes. */
    protected void onClean() {
    }
}
