package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * Stand-in for Android System WebView's support-library glue, for tests only. It reports the web
 * message listener and document-start script features, keeps per WebView the listeners and scripts
 * that are registered with their allowed origin rules, and delivers a page's message to a listener
 * as the WebView does when the page calls its postMessage.
 */
public final class SupportLibReflectionUtil {
    /** Per WebView, the allowed origin rules of each message listener, by its name. */
    public static final Map<WebView, Map<String, String[]>> LISTENERS = new WeakHashMap<>();
    /** Per WebView, the allowed origin rules of each document-start script, by its text. */
    public static final Map<WebView, Map<String, String[]>> SCRIPTS = new WeakHashMap<>();
    private static final Map<WebView, Map<String, InvocationHandler>> HANDLERS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {
    }

    /** Called by androidx.webkit through reflection. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (factory, method, args) -> {
            if ("getSupportedFeatures".equals(method.getName()))
                return new String[] {"WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1"};
            // Any other factory call throws here.
            if (!"createWebView".equals(method.getName())) return unsupported(method);
            WebView view = (WebView) args[0];
            return (InvocationHandler) (provider, call, values) -> {
                if ("addWebMessageListener".equals(call.getName())) {
                    of(LISTENERS, view).put((String) values[0], (String[]) values[1]);
                    of(HANDLERS, view).put((String) values[0], (InvocationHandler) values[2]);
                    return null;
                }
                if (!"addDocumentStartJavaScript".equals(call.getName())) return unsupported(call);
                of(SCRIPTS, view).put((String) values[0], (String[]) values[1]);
                // Removing a document-start script throws in this stub, while the real WebView
                // removes it.
                return (InvocationHandler) (script, remove, none) -> unsupported(remove);
            };
        };
    }

    /** Delivers data that the page in a frame of sourceOrigin posts to the listener objectName. */
    public static void postMessage(WebView view, String objectName, String data, String sourceOrigin,
            boolean isMainFrame) {
        InvocationHandler message = (proxy, method, args) ->
            "getData".equals(method.getName()) ? data : new InvocationHandler[0];
        InvocationHandler replyProxy = (proxy, method, args) -> ((Callable<?>) args[0]).call();
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class,
                of(HANDLERS, view).get(objectName))
            .onPostMessage(view, message, Uri.parse(sourceOrigin), isMainFrame, replyProxy);
    }

    static <T> Map<String, T> of(Map<WebView, Map<String, T>> all, WebView view) {
        return all.computeIfAbsent(view, key -> new HashMap<>());
    }

    private static Object unsupported(Method method) {
        throw new UnsupportedOperationException(method.getName());
    }
}
