package org.chromium.support_lib_glue;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for Android System WebView, for tests only: a Robolectric shadow of WebView whose
 * WebView class loader holds the SupportLibReflectionUtil stand-in beside it, so androidx.webkit
 * finds a WebView with its support-library glue.
 */
@Implements(WebView.class)
public class WebViewGlueShadow extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        // Test class loader here, not WebView's own.
        return WebViewGlueShadow.class.getClassLoader();
    }
}
