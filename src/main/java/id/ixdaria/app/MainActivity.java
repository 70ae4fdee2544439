package id.ixdaria.app;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher activity: the wallet page in a WebView, with the download bridge installed.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // The injected hook script and the download bridge need JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        // Built here, before the activity starts, since it registers an activity result launcher.
        IxdaRiaDownloads downloads = new IxdaRiaDownloads(this, webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, other sites included; the tests show that only the
                // wallet origin gets the hook script evaluated.
                downloads.installPageHook(url);
            }
        });
        setContentView(webView);
        webView.loadUrl("https://dompetku.example/");
    }
}
