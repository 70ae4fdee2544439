/*
 * Checks MainActivity's wiring. JavaScript is on and the wallet URL is loaded. The CutsaDownload
 * listener and the download-hook.js document-start script are registered for the wallet origin
 * only, the script is re-run on finished wallet pages, and WebView downloads are turned into calls
 * into that script. The registrations are read from SupportLibReflectionUtil's per-WebView maps.
 */
package id.ixdaria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Scanner;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static WebView webViewOf(MainActivity activity) {
        // setContentView puts the WebView as the only child of the android.R.id.content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void opensTheWalletWithTheDownloadBridge() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = webViewOf(activity);
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("https://dompetku.example/", shadow.getLastLoadedUrl());
        String[] origin = {"https://dompetku.example"};
        assertArrayEquals(origin, SupportLibReflectionUtil.LISTENERS.get(webView).get("CutsaDownload"));
        String script;
        try (InputStream input = activity.getAssets().open("download-hook.js")) {
            // The \A delimiter makes next() return the whole asset as one token.
            script = new Scanner(input, "UTF-8").useDelimiter("\\A").next();
        }
        assertArrayEquals(origin, SupportLibReflectionUtil.SCRIPTS.get(webView).get(script));

        // The origin must match in scheme, host and port. The :8443 page and the other host
        // evaluate nothing, while any path on the wallet origin re-runs the script.
        shadow.getWebViewClient().onPageFinished(webView, "https://dompetku.example:8443/");
        shadow.getWebViewClient().onPageFinished(webView, "https://other.example/");
        assertNull(shadow.getLastEvaluatedJavascript());
        shadow.getWebViewClient().onPageFinished(webView, "https://dompetku.example/pay");
        assertEquals(script, shadow.getLastEvaluatedJavascript());

        shadow.getDownloadListener().onDownloadStart("blob:https://dompetku.example/1f2e", "UA",
            "attachment; filename=\"akun.hc\"", "application/octet-stream", 10);
        // The blob URL and the file name from Content-Disposition are passed as JSON string
        // literals with slashes escaped. The call is guarded in case the page script is absent.
        String saveCall = "if(window.cutsaSaveDownload)window.cutsaSaveDownload("
            + "\"blob:https:\\/\\/dompetku.example\\/1f2e\",\"akun.hc\");";
        assertEquals(saveCall, shadow.getLastEvaluatedJavascript());
        // Once another site is loaded, its download evaluates nothing new, so the last script
        // stays the earlier call.
        webView.loadUrl("https://other.example/");
        shadow.getDownloadListener().onDownloadStart("https://other.example/a.png", "UA", null,
            "image/png", 10);
        assertEquals(saveCall, shadow.getLastEvaluatedJavascript());
    }
}
