/*
 * Handles the two notification actions built in IxdaRiaDownloads.completed. OPEN_FILE hands a
 * content URI to whichever app views its type, and VIEW_DOWNLOADS opens the system downloads list.
 * The activity has no UI of its own and finishes right after dispatching, so each failure falls
 * back to a toast.
 */
package id.ixdaria.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Locale;

public class DownloadActionActivity extends Activity {
    /**
     * These action strings must match the ones set on the PendingIntents in
     * IxdaRiaDownloads.completed; any other action just finishes.
     */
    static final String OPEN_FILE = "id.ixdaria.app.OPEN_DOWNLOAD";
    static final String VIEW_DOWNLOADS = "id.ixdaria.app.VIEW_DOWNLOADS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        if (OPEN_FILE.equals(request.getAction())) {
            Uri uri = request.getData();
            // Only content URIs are forwarded, so a missing URI or any other scheme is dropped and
            // the activity simply finishes.
            if (uri != null && "content".equals(uri.getScheme())) {
                Intent open = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, request.getType() == null
                        ? "application/octet-stream" : request.getType())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Repeats the URI as ClipData so that the read grant also covers it there for the
                // receiving app.
                open.setClipData(ClipData.newRawUri("Unduhan Dompetku", uri));
                try {
                    startActivity(open);
                } catch (ActivityNotFoundException | SecurityException ignored) {
                    String name = request.getStringExtra("filename");
                    // Picks an app name for the hint from the lowercased extension, e.g.
                    // "Config.HC" becomes "config.hc" and selects the first name; a null name or
                    // any other extension gets the generic phrase.
                    String app = name != null && name.toLowerCase(Locale.ROOT).endsWith(".hc")
                        ? "HTTP Custom" : name != null
                        && name.toLowerCase(Locale.ROOT).endsWith(".dark")
                        ? "Dark Tunnel" : "aplikasi yang mendukung file ini";
                    Toast.makeText(this, "Buka " + app + ", lalu impor file dari folder Download.",
                        Toast.LENGTH_LONG).show();
                    viewDownloads();
                }
            }
        } else if (VIEW_DOWNLOADS.equals(request.getAction())) {
            viewDownloads();
        }
        // Reached on every path, including unknown actions, so this trampoline never stays on
        // screen.
        finish();
    }

    private void viewDownloads() {
        try {
            startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(this, "Buka aplikasi Files atau File Manager, lalu folder Download.",
                Toast.LENGTH_LONG).show();
        }
    }
}
