/*
 * Drives IxdaRiaDownloads end to end through the page message bridge. A test posts a JSON message
 * as the page script would, the save runs off the main thread, and the test polls for the toast,
 * the MediaStore rows, the written bytes and the finished-download notification.
 * ShadowContentResolver records each insert, update and delete in order and hands writes to
 * registered streams, so a URI with no registered stream makes its write fail. On SDK 28 the save
 * goes through the system document picker instead of MediaStore.
 */
package id.ixdaria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IxdaRiaDownloadsTest {
    private static final String ORIGIN = "https://dompetku.example";
    /** "QRIS", sent as the page script sends it; the MIME type in it is not the one saved. */
    private static final String DATA = "data:text/plain;base64,UVJJUw==";
    private static final String FAILED = "File gagal disimpan. Coba unduh lagi.";

    private MainActivity activity;
    private WebView webView;
    private ShadowContentResolver resolver;

    @Before
    public void startApp() {
        // setupActivity runs onCreate through resume, so the bridge is installed before any test
        // posts.
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = MainActivityTest.webViewOf(activity);
        resolver = shadowOf(activity.getContentResolver());
    }

    /** The n-th entry that MediaStore Downloads answers under Robolectric. */
    private static Uri download(int n) {
        // Rows are numbered from 1 in insertion order within a test, so download(i + 1) is the row
        // made by the i-th insert.
        return Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "" + n);
    }

    /** Waits, bounded, for the save worker, running the main looper meanwhile. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Bounded at 1000 rounds of 10 ms, about ten seconds. Idling the main looper lets posted
        // toast and notification work run meanwhile.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Posts {"data": data, "name": name} from the wallet's main frame, as download-hook.js does. */
    private void post(String data, String name) throws Exception {
        SupportLibReflectionUtil.postMessage(webView, "CutsaDownload",
            new JSONObject().put("data", data).put("name", name).toString(), ORIGIN, true);
    }

    /** Posts a file and answers the toast that ends its save. */
    private String save(String data, String name) throws Exception {
        // ShadowToast keeps the toasts of earlier saves in the same test, so the count taken
        // before posting tells when this save's toast has appeared.
        int shown = ShadowToast.shownToastCount();
        post(data, name);
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private void assertSavedAndNotified(String toast, Uri uri, String name, String mime) throws Exception {
        assertEquals("Tersimpan: " + name + " — lihat notifikasi unduhan.", toast);
        ShadowNotificationManager manager = shadowOf(activity.getSystemService(NotificationManager.class));
        // Notifications are tagged with the saved URI string and id 1, so each file gets its own.
        // Waiting is needed because the notification may come after the toast.
        waitFor(() -> manager.getNotification(uri.toString(), 1) != null);
        Notification notification = manager.getNotification(uri.toString(), 1);
        assertEquals("Unduhan selesai", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Buka File", notification.actions[0].title);
        assertEquals("Lihat Unduhan", notification.actions[1].title);
        // Each action's PendingIntent keeps the intent it wraps. The first opens the saved file
        // with its URI, MIME type and name; the second opens the downloads list.
        Intent open = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(DownloadActionActivity.OPEN_FILE, open.getAction());
        assertEquals(uri, open.getData());
        assertEquals(mime, open.getType());
        assertEquals(name, open.getStringExtra("filename"));
        assertEquals(DownloadActionActivity.VIEW_DOWNLOADS,
            shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void savesIntoDownloadsAndNotifies() throws Exception {
        String[][] files = {{"QRIS-Toko.png", "image/png"}, {"foto.JPEG", "image/jpeg"},
            {"akun.dark", "application/octet-stream"}};
        for (int i = 0; i < files.length; i++) {
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            // Registering the stream before posting is what lets this write succeed.
            resolver.registerOutputStream(download(i + 1), written);
            String toast = save(DATA, files[i][0]);
            ContentValues inserted = resolver.getInsertStatements().get(i).getContentValues();
            assertEquals(files[i][0], inserted.getAsString(MediaStore.Downloads.DISPLAY_NAME));
            // The MIME type comes from the file name's extension, ignoring case (foto.JPEG gives
            // image/jpeg), not from the data URL. An unknown extension such as .dark gets
            // application/octet-stream.
            assertEquals(files[i][1], inserted.getAsString(MediaStore.Downloads.MIME_TYPE));
            assertEquals("Download", inserted.getAsString(MediaStore.Downloads.RELATIVE_PATH));
            // The row is inserted with IS_PENDING 1 and updated to 0 only after the bytes are
            // written.
            assertEquals(1, (int) inserted.getAsInteger(MediaStore.Downloads.IS_PENDING));
            assertEquals("QRIS", written.toString());
            assertEquals(0, (int) resolver.getUpdateStatements().get(i).getContentValues()
                .getAsInteger(MediaStore.Downloads.IS_PENDING));
            assertSavedAndNotified(toast, download(i + 1), files[i][0], files[i][1]);
        }
    }

    @Test
    public void beforeAndroid10AsksWhereToSave() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by every test in the process, hence the finally that
        // restores it. The value 28 selects the pre-Android 10 path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            ShadowActivity shadow = shadowOf(activity);
            post(DATA, "akun.hc");
            waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
            Intent picker = shadow.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
            assertEquals("akun.hc", picker.getStringExtra(Intent.EXTRA_TITLE));
            // While the picker is open, a second file is refused with its own toast rather than
            // queued.
            assertEquals("Selesaikan penyimpanan file sebelumnya dulu.", save(DATA, "lain.hc"));

            Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/akun.hc");
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            resolver.registerOutputStream(picked, written);
            int shown = ShadowToast.shownToastCount();
            // The picker result carries the chosen document URI. The bytes are written there, and
            // the same toast and notification follow, with the MIME type taken from the name.
            shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
            waitFor(() -> ShadowToast.shownToastCount() > shown);
            assertEquals("QRIS", written.toString());
            assertSavedAndNotified(ShadowToast.getTextOfLatestToast(), picked, "akun.hc",
                "application/octet-stream");

            // A cancelled picker lets the next file through.
            post(DATA, "qris.png");
            waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
            // A RESULT_CANCELED with no data clears the waiting file, so the next post opens a new
            // picker instead of being refused.
            shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            post(DATA, "qris.png");
            waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void refusesBadFilesAndCleansNames() throws Exception {
        // A data URL without ;base64 fails.
        assertEquals(FAILED, save("data:image/png,QRIS", "qris.png"));
        // A .gif name is refused.
        assertEquals(FAILED, save(DATA, "qris.gif"));
        // A 181-character name (177 letters plus ".png") is refused too.
        char[] name = new char[177];
        Arrays.fill(name, 'q');
        assertEquals(FAILED, save(DATA, new String(name) + ".png"));
        // 12 × 1024 × 1024 × 4 / 3 = 16,777,216, the base64 length of 12 MiB, so the message is
        // 4,097 characters past it. It is all NUL characters rather than JSON, and its size toast
        // is read without waiting.
        char[] huge = new char[12 * 1024 * 1024 * 4 / 3 + 4097];
        SupportLibReflectionUtil.postMessage(webView, "CutsaDownload", new String(huge), ORIGIN, true);
        assertEquals("File terlalu besar untuk disimpan.", ShadowToast.getTextOfLatestToast());
        String message = new JSONObject().put("data", DATA).put("name", "qris.png").toString();
        // One message comes from a subframe, the other from a foreign origin. Both are dropped
        // with no insert and no toast.
        SupportLibReflectionUtil.postMessage(webView, "CutsaDownload", message, ORIGIN, false);
        SupportLibReflectionUtil.postMessage(webView, "CutsaDownload", message, "https://evil.example", true);
        assertEquals(0, resolver.getInsertStatements().size());

        // A failed write removes its entry; being the only one, it shows that the two above did nothing.
        assertEquals(FAILED, save(DATA, "qris.png"));
        // No stream is registered for row 1, so its write fails and the row is deleted. Its being
        // row 1 proves the earlier messages inserted nothing.
        assertEquals(Arrays.asList(download(1)), resolver.getDeletedUris());
        resolver.registerOutputStream(download(2), new ByteArrayOutputStream());
        resolver.registerOutputStream(download(3), new ByteArrayOutputStream());
        // A blank name gets a generated QRIS-Dompetku-<digits>.png name and is saved to row 2.
        assertTrue(save(DATA, " ").matches("Tersimpan: QRIS-Dompetku-\\d+\\.png — lihat notifikasi unduhan\\."));
        // Slashes become underscores, so "../../akun.hc" is saved as ".._.._akun.hc" in row 3.
        assertSavedAndNotified(save(DATA, "../../akun.hc"), download(3), ".._.._akun.hc", "application/octet-stream");
    }
}
