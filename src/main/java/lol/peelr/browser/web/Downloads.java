/*
 * Turns WebView download requests and direct save requests into DownloadManager jobs. Both
 * listener and save compute a name with DownloadName. They then either enqueue at once or, below
 * Android Q without write permission, park the enqueue in afterStorage and launch the permission
 * request; its callback runs the parked enqueue if granted. enqueue builds the request with the
 * page's cookies and user agent, saves into the public Downloads folder, and reports success or
 * failure through Notice.
 */
package lol.peelr.browser.web;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import lol.peelr.browser.ui.Notice;

/** Hands downloads to Android's DownloadManager, asking for storage access only on
 *  Android versions that still need it, and turning any refusal into a visible notice. */
public final class Downloads {

    private static final String TAG = "PeelrDownloads";

    private final ComponentActivity activity;
    /**
     * Registered in the constructor because AndroidX only accepts registerForActivityResult before
     * the activity is started, so this object must be created early.
     */
    private final ActivityResultLauncher<String> storage;
    /**
     * The single enqueue waiting on the permission answer. A second request before the answer
     * replaces it, so only the latest one runs.
     */
    private Runnable afterStorage;

    public Downloads(ComponentActivity activity) {
        this.activity = activity;
        this.storage = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), granted -> {
                    // Cleared before running so that a later result can't replay it. On denial the
                    // parked download is dropped and only the notice shows.
                    Runnable r = afterStorage;
                    afterStorage = null;
                    if (granted && r != null) r.run();
                    else if (!granted) Notice.show(activity, "Peelr needs storage access to save downloads on this Android version.");
                });
    }

    /**
     * The DownloadListener to install on a page's WebView. {@code owner} runs after each
     * download is queued successfully; it may be {@code null}.
     */
    public DownloadListener listener(WebView web, Runnable owner) {
        return (url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // A null URL, or one with no scheme, matches neither check and is refused like blob:
            // or data:.
            String scheme = url == null ? "" : Uri.parse(url).getScheme();
            // Only http(s) URLs are handed to DownloadManager; anything else (blob:, data:)
            // is content the page built itself and is refused with a notice.
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
                Notice.show(activity, "This file was made by the page itself, and Peelr can't save that kind of download yet.");
                return;
            }
            // The MimeTypeMap lookup supplies an extension only for names that lack one.
            String name = DownloadName.of(url, contentDisposition, mimeType,
                    mime -> MimeTypeMap.getSingleton().getExtensionFromMimeType(mime));

            Runnable enqueue = () -> {
                // owner runs only when enqueue reports success, including a deferred enqueue that
                // runs after a permission grant.
                if (enqueue(url, userAgent, mimeType, name) && owner != null) owner.run();
            };
            // From Android Q on no permission is checked here; below it the request is launched
            // each time the permission is missing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                afterStorage = enqueue;
                storage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                enqueue.run();
            }
        };
    }

    /** Queue a download of {@code url}, named from the URL alone. */
    public void save(String url, String userAgent) {
        // No disposition, MIME type or lookup is given, so the name comes from the URL path alone
        // and gets no derived extension.
        String name = DownloadName.of(url, null, null, null);
        // Unlike listener, there is no scheme check and no owner callback, and the enqueue result
        // is ignored.
        Runnable enqueue = () -> enqueue(url, userAgent, null, name);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            afterStorage = enqueue;
            storage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else enqueue.run();
    }

    private boolean enqueue(String url, String userAgent, String mimeType, String name) {
        try {
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // The Request constructor throws for URLs other than http(s), and that lands in the
            // catch below.
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            // Pass along the WebView's cookies for this URL so session-gated files still download.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null && !cookies.isEmpty()) req.addRequestHeader("Cookie", cookies);
            if (userAgent != null && !userAgent.isEmpty()) req.addRequestHeader("User-Agent", userAgent);
            if (mimeType != null && !mimeType.isEmpty()) req.setMimeType(mimeType);
            req.setTitle(name);
            // The URL's host becomes the notification's description.
            req.setDescription(Uri.parse(url).getHost());
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The cleaned name becomes the file name under Downloads; DownloadName has already
            // removed any path separators.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            dm.enqueue(req);
            // The Show action opens the system downloads list, and a failure to launch it is
            // ignored.
            Notice.show(activity, "Downloading " + name, "Show", () -> {
                try {
                    activity.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception ignored) {}
            });
            return true;
        } catch (Exception e) {
            // Any failure, from the service lookup to enqueue, is logged and shown as a notice. It
            // returns false so that owner doesn't run.
            Log.w(TAG, "download refused", e);
            Notice.show(activity, "Peelr couldn't start that download.");
            return false;
        }
    }
}
