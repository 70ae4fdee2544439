/*
 * Checks DownloadActionActivity, which the actions of a download notification start. Each case
 * launches it with an action, a URI, a MIME type and a file name, then reads the intent it started
 * and the toast it showed. Until checkActivities is turned on, Robolectric records every started
 * intent, so the first half sees what is asked for. After it is on, an unresolved intent throws,
 * which drives the fallbacks.
 */
package id.ixdaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadActionActivityTest {
    private static final Uri FILE = Uri.parse("content://media/external/downloads/7");

    /** Starts the activity as a notification action does and answers its shadow once it is done. */
    private static ShadowActivity start(String action, Uri uri, String type, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActionActivity.class)
            .setAction(action).setDataAndType(uri, type).putExtra("filename", name);
        Activity activity = Robolectric.buildActivity(DownloadActionActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity);
    }

    @Test
    public void openFileStartsAViewerOrFallsBackToDownloads() {
        Intent open = start(DownloadActionActivity.OPEN_FILE, FILE, "image/png", "qris.png")
            .getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(FILE, open.getData());
        assertEquals("image/png", open.getType());
        // The viewer gets read access twice over: through the grant flag and through ClipData
        // holding the same URI.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(FILE, open.getClipData().getItemAt(0).getUri());
        // With no type given, the view intent falls back to application/octet-stream.
        assertEquals("application/octet-stream",
            start(DownloadActionActivity.OPEN_FILE, FILE, null, "akun.hc").getNextStartedActivity().getType());
        assertNull(start(DownloadActionActivity.OPEN_FILE, Uri.parse("file:///sdcard/Download/akun.hc"),
            null, "akun.hc").getNextStartedActivity());

        // From here an intent that no app handles throws ActivityNotFoundException.
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).checkActivities(true);
        // Only ACTION_VIEW_DOWNLOADS resolves, so ACTION_VIEW throws and the activity opens the
        // downloads screen instead.
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
            new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), new ResolveInfo());
        // The toast names an app by the file extension, matched regardless of case as "AKUN.HC"
        // shows. An extension with no known app gets a general phrase.
        String[][] apps = {{"AKUN.HC", "HTTP Custom"}, {"akun.dark", "Dark Tunnel"},
            {"qris.png", "aplikasi yang mendukung file ini"}};
        for (String[] app : apps) {
            Intent downloads = start(DownloadActionActivity.OPEN_FILE, FILE, null, app[0])
                .getNextStartedActivity();
            assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, downloads.getAction());
            assertEquals("Buka " + app[1] + ", lalu impor file dari folder Download.",
                ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void viewDownloadsOpensTheDownloadsScreenOrPointsToFiles() {
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS,
            start(DownloadActionActivity.VIEW_DOWNLOADS, FILE, null, null).getNextStartedActivity().getAction());
        // An action the activity does not know starts nothing.
        assertNull(start("id.ixdaria.app.UNKNOWN", FILE, null, null).getNextStartedActivity());

        // With no app registered for the downloads screen either, the activity starts nothing and
        // shows a toast pointing to a file manager.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(start(DownloadActionActivity.VIEW_DOWNLOADS, FILE, null, null).getNextStartedActivity());
        assertEquals("Buka aplikasi Files atau File Manager, lalu folder Download.",
            ShadowToast.getTextOfLatestToast());
    }
}
