/*
 * Saves files that the page on the single allowed https origin sends to the app as base64 data
 * URLs, then announces each one with a notification. Every WebView download goes to capture, which
 * calls the page function window.cutsaSaveDownload when it exists, and the page reports files back
 * through the CutsaDownload message listener. Messages are checked and decoded one at a time on a
 * worker thread in receive. On Android Q and later the bytes go straight into MediaStore
 * Downloads; older versions ask the user for a location and hold the bytes in pendingBytes until
 * the picker returns. Both paths end in completed, which posts a notification that opens
 * DownloadActionActivity.
 */
package id.ixdaria.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class IxdaRiaDownloads {
    /**
     * A 12 MiB cap on the decoded file size, also used to bound the raw message length before
     * decoding.
     */
    private static final int MAX_BYTES = 12 * 1024 * 1024;
    private static final String CHANNEL = "ixdaria_downloads";
    private final AppCompatActivity activity;
    private final WebView webView;
    /**
     * A single thread, so receive and writeDocument jobs run one at a time in arrival order, off
     * the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ActivityResultLauncher<String> legacySave;
    /**
     * Holds the one file waiting for the pre-Q save picker; a non-null value means a picker is
     * outstanding. It is only read or set on the UI thread, in receive's runOnUiThread block and
     * in the launcher callback.
     */
    private byte[] pendingBytes;
    private String pendingName;
    private boolean bridgeAvailable;
    private String script = "";

    IxdaRiaDownloads(AppCompatActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // Registered in the constructor because AndroidX result launchers must be registered
        // before the activity starts. The callback clears the pending state first, so a cancelled
        // picker (null uri) also frees the slot.
        legacySave = activity.registerForActivityResult(
            new ActivityResultContracts.CreateDocument("application/octet-stream"), uri -> {
                byte[] data = pendingBytes;
                String name = pendingName;
                pendingBytes = null;
                pendingName = null;
                if (uri != null && data != null) worker.execute(() -> writeDocument(uri, data, name));
            });
        // Reads the hook script as UTF-8. On failure, script stays empty and a toast is shown, but
        // the listener is still installed.
        try (InputStream input = activity.getAssets().open("download-hook.js")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int length; (length = input.read(buffer)) != -1; ) output.write(buffer, 0, length);
            script = output.toString(StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            toast("Fitur unduh belum dapat dimuat.");
        }
        // Without WEB_MESSAGE_LISTENER the page has no way to send bytes back, so capture and
        // installPageHook both return early when this is false.
        bridgeAvailable = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
        if (bridgeAvailable) {
            WebViewCompat.addWebMessageListener(webView, "CutsaDownload",
                Collections.singleton("https://dompetku.example"),
                (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    // Drops messages from subframes and from any scheme or host other than the
                    // allowed https one, checked per message in addition to the allowed-origin
                    // set.
                    if (!isMainFrame || !"https".equals(sourceOrigin.getScheme())
                        || !"dompetku.example".equals(sourceOrigin.getHost())) return;
                    String data = message.getData();
                    // base64 size of MAX_BYTES plus room for the JSON wrapper
                    if (data == null || data.length() > MAX_BYTES * 4L / 3 + 4096) {
                        toast("File terlalu besar untuk disimpan.");
                        return;
                    }
                    worker.execute(() -> receive(data));
                });
            // Document-start injection puts the hook in every page load of the allowed origin.
            // Where this is not supported, installPageHook can inject it with evaluateJavascript
            // instead.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
                WebViewCompat.addDocumentStartJavaScript(webView, script, Collections.singleton("https://dompetku.example"));
        }
        // Routes every WebView download to capture, with a name guessed from the URL, the
        // Content-Disposition and the MIME type.
        webView.setDownloadListener((url, userAgent, disposition, mime, length) ->
            capture(url, URLUtil.guessFileName(url, disposition, mime)));
    }

    /**
     * Injects the hook into the current page only when url is on the allowed origin and the
     * message bridge exists.
     */
    void installPageHook(String url) {
        if (!"https://dompetku.example".equals(originOf(url)) || !bridgeAvailable) return;
        webView.evaluateJavascript(script, null);
    }

    void capture(String url, String fileName) {
        if (!bridgeAvailable) {
            toast("Perbarui Android System WebView untuk mengunduh file.");
            return;
        }
        // Asks the page to save only while the WebView shows the allowed origin; otherwise the
        // download is silently ignored. JSONObject.quote turns url and fileName into escaped JS
        // string literals, so they cannot break out of the call.
        if (!"https://dompetku.example".equals(originOf(webView.getUrl()))) return;
        webView.evaluateJavascript("if(window.cutsaSaveDownload)window.cutsaSaveDownload("
            + JSONObject.quote(url) + "," + JSONObject.quote(fileName) + ");", null);
    }

    private String originOf(String value) {
        if (value == null) return "";
        Uri parsed = Uri.parse(value);
        if (parsed.getPort() != -1 && parsed.getPort() != 443) return "";
        return parsed.getScheme() + "://" + parsed.getHost();
    }

    /**
     * Runs on the worker thread. Every validation failure throws and ends in the same failure
     * toast.
     */
    private void receive(String message) {
        try {
            JSONObject object = new JSONObject(message);
            String dataUrl = object.getString("data");
            int comma = dataUrl.indexOf(',');
            // Accepts only the form data:<type>;base64,<payload>. The MIME type inside the data
            // URL is ignored, and the type is taken from the file name below.
            if (!dataUrl.startsWith("data:") || comma < 0
                || !dataUrl.substring(0, comma).endsWith(";base64")) throw new Exception();
            // Base64.decode throws IllegalArgumentException on bad input, which the catch turns
            // into the failure toast; empty results and results over 12 MiB are rejected.
            byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
            if (bytes.length == 0 || bytes.length > MAX_BYTES) throw new Exception();
            // Path separators, reserved characters and control characters become underscores, so
            // "a/b:c.png" turns into "a_b_c.png" and cannot point into another directory.
            String name = object.optString("name", "").replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
            // An empty name falls back to a timestamped .png name, which then passes the extension
            // check.
            if (name.isEmpty()) name = "QRIS-Dompetku-" + System.currentTimeMillis() + ".png";
            if (name.length() > 180) throw new Exception();
            String lower = name.toLowerCase(Locale.ROOT);
            final String mime;
            // Only .png, .jpg/.jpeg, .hc and .dark are saved; any other extension is rejected.
            if (lower.endsWith(".png")) mime = "image/png";
            else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) mime = "image/jpeg";
            else if (lower.endsWith(".hc") || lower.endsWith(".dark")) mime = "application/octet-stream";
            else throw new Exception();
            final String fileName = name;
            // Q and later write directly from the worker thread. Older versions move to the UI
            // thread to launch the picker and allow only one pending file at a time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) saveToDownloads(bytes, fileName, mime);
            else activity.runOnUiThread(() -> {
                if (pendingBytes != null) {
                    toast("Selesaikan penyimpanan file sebelumnya dulu.");
                    return;
                }
                pendingBytes = bytes;
                pendingName = fileName;
                // The picker gets fileName as its suggested title; the bytes are written later
                // from the launcher callback.
                legacySave.launch(fileName);
            });
        } catch (Exception ignored) {
            toast("File gagal disimpan. Coba unduh lagi.");
        }
    }

    /**
     * Inserts a pending MediaStore row in Downloads, writes the bytes, then clears IS_PENDING so
     * the file appears to others only once complete. Any failure after the insert deletes the row
     * and rethrows, so receive shows its failure toast.
     */
    private void saveToDownloads(byte[] bytes, String name, String mime) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, name);
        values.put(MediaStore.Downloads.MIME_TYPE, mime);
        values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        values.put(MediaStore.Downloads.IS_PENDING, 1);
        Uri uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new Exception();
        try {
            try (OutputStream output = activity.getContentResolver().openOutputStream(uri)) {
                if (output == null) throw new Exception();
                output.write(bytes);
            }
            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            activity.getContentResolver().update(uri, values, null, null);
            completed(name, uri, mime);
        } catch (Exception exception) {
            activity.getContentResolver().delete(uri, null, null);
            throw exception;
        }
    }

    /**
     * Writes into the document the user chose. The MIME type is worked out again from the name
     * because only the name is kept in the pending state; .hc and .dark map to octet-stream.
     */
    private void writeDocument(Uri uri, byte[] bytes, String name) {
        try (OutputStream output = activity.getContentResolver().openOutputStream(uri)) {
            if (output == null) throw new Exception();
            output.write(bytes);
            String lower = name.toLowerCase(Locale.ROOT);
            String mime = lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
            completed(name, uri, mime);
        } catch (Exception ignored) {
            toast("File gagal disimpan. Coba lagi.");
        }
    }

    /**
     * Shows a toast, then builds two PendingIntents to DownloadActionActivity. The open intent
     * carries the URI with a read grant and the file name for the hint; the other intent opens the
     * downloads list.
     */
    private void completed(String name, Uri uri, String mime) {
        toast("Tersimpan: " + name + " — lihat notifikasi unduhan.");
        Intent open = new Intent(activity, DownloadActionActivity.class)
            .setAction(DownloadActionActivity.OPEN_FILE)
            .setDataAndType(uri, mime)
            .putExtra("filename", name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        open.setClipData(ClipData.newRawUri("Unduhan Dompetku", uri));
        Intent downloads = new Intent(activity, DownloadActionActivity.class)
            .setAction(DownloadActionActivity.VIEW_DOWNLOADS).setData(uri);
        // Both use request code 0 but differ in action, so they stay separate PendingIntents;
        // FLAG_UPDATE_CURRENT refreshes the extras for each new file.
        PendingIntent openFile = PendingIntent.getActivity(activity, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent viewDownloads = PendingIntent.getActivity(activity, 0, downloads,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Creating a channel that already exists changes nothing except its name, so repeating
        // this on every save is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Unduhan",
                NotificationManager.IMPORTANCE_DEFAULT));
        try {
            // Returns quietly when notifications are disabled, since the toast already reported
            // the save. The catch covers a SecurityException thrown when posting is not permitted.
            if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) return;
            // The tag is the file URI with id 1, so each saved file gets its own notification
            // instead of replacing the last one.
            NotificationManagerCompat.from(activity).notify(uri.toString(), 1,
                new NotificationCompat.Builder(activity, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_ixdaria).setContentTitle("Unduhan selesai")
                .setContentText(name)
                .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(name + "\nKetuk Buka File atau Lihat Unduhan untuk menemukannya."))
                .setContentIntent(openFile)
                .addAction(R.drawable.ic_stat_ixdaria, "Buka File", openFile)
                .addAction(R.drawable.ic_stat_ixdaria, "Lihat Unduhan", viewDownloads)
                .setAutoCancel(true).build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Posts to the UI thread so worker-thread callers can show toasts.
     */
    private void toast(String value) {
        activity.runOnUiThread(() -> Toast.makeText(activity, value, Toast.LENGTH_LONG).show());
    }
}
