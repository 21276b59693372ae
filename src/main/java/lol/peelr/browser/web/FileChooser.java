/*
 * Answers a page's file input request from the WebView. show() keeps the page's callback in
 * pending, builds a ChooserPlan from the accept types, the capture flag, multiple mode and whether
 * the phone has any camera, then goes to a capture, a sheet of choices, or the system picker.
 * Capture and picker intents both go out through the one pick launcher, so every answer comes back
 * to deliver(). deliver() tells a capture from a pick by whether captureFile is set, then hands
 * the Uris to the callback. A capture waiting on the camera permission prompt is parked in
 * afterCamera.
 */
package lol.peelr.browser.web;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lol.peelr.browser.AtRest;
import lol.peelr.browser.R;
import lol.peelr.browser.ui.Notice;
import lol.peelr.browser.ui.Sheet;

/**
 * Answers a page's file input. Depending on the plan it opens the camera
 * straight away, opens the system file picker, or shows a sheet -- an eyebrow
 * naming Peelr, the title "Add to this page", the site asking -- offering a
 * photo or video taken on the spot, or an existing file. Cancel is one tap.
 *
 * Captures land in a private cache dir served through the FileProvider, never
 * the gallery, and are swept by age.
 */
public final class FileChooser {

    private static final String TAG = "PeelrFiles";

    private final ComponentActivity activity;
    /**
     * The captures subdirectory of the app cache; every capture file is made here, and sweep() is
     * handed the same directory.
     */
    private final File dir;

    /**
     * One launcher carries both camera and picker intents, so both results end in deliver().
     */
    private final ActivityResultLauncher<Intent> pick;
    private final ActivityResultLauncher<String> cameraPermission;

    /**
     * The page's callback still to be answered, or null. deliver() takes and clears it before
     * calling it, so each callback gets at most one answer.
     */
    private ValueCallback<Uri[]> pending;

    /** Set when the request to camera went out, read when the intent comes back. */
    private File captureFile;
    private Uri captureUri;

    /** Age after which a leftover capture may be swept. */
    public static final long CAPTURE_MAX_AGE_MS = 24L*60*60*1000;

    /** The capture to run once the camera permission prompt is answered. */
    private Runnable afterCamera;

    /**
     * The sheet now shown; the cancel action reads this field when it runs, not when it is built.
     */
    private Sheet choice;

    /**
     * registerForActivityResult must run before the Activity reaches STARTED, so this object has
     * to be built while the Activity is being created.
     */
    public FileChooser(ComponentActivity activity) {
        this.activity = activity;
        dir = new File(activity.getCacheDir(), "captures");
        pick = activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> deliver(result.getResultCode(), result.getData()));
        cameraPermission = activity.registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                // The pending capture checks the permission itself, so it runs
                // whatever the answer was.
                Runnable run = afterCamera;
                afterCamera = null;
                if (run != null) run.run();
            });
    }

    /** Called when a page asks for files. An earlier request still waiting is
     *  answered with nothing first, so its input is not left waiting. */
    public boolean show(WebView view, ValueCallback<Uri[]> callback,
                        WebChromeClient.FileChooserParams p) {
        if (pending != null) pending.onReceiveValue(null);
        pending = callback;

        boolean hasCamera = activity.getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        ChooserPlan plan = ChooserPlan.of(p.getAcceptTypes(), p.isCaptureEnabled(),
                                          p.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,
                                          hasCamera,
                                          MimeTypeMap.getSingleton()::getMimeTypeFromExtension);

        // A capture the plan asks for wins; the sheet comes only when a photo or video may be
        // offered; otherwise the picker opens at once.
        if (plan.capture != ChooserPlan.Capture.NONE) {
            camera(plan.capture == ChooserPlan.Capture.VIDEO, plan);
        } else if (plan.offerPhoto || plan.offerVideo) {
            offer(view, plan);
        } else {
            files(plan);
        }
        // True tells the WebView its callback will be called; each path from here leads to
        // deliver().
        return true;
    }

    /** The sheet asking what to do with the input: a photo, a video or a
     *  file, as the plan allows. */
    private void offer(WebView view, ChooserPlan plan) {
        // Set once a row is chosen, so dismissing the sheet afterwards does
        // not also cancel the request.
        boolean[] done = {false};
        // Runs at most once: after a row was tapped, or after an earlier cancel, it does nothing.
        // With no capture file set, deliver() answers the page with null.
        Runnable cancel = () -> {
            if (!done[0]) { done[0] = true; choice.dismiss(); deliver(Activity.RESULT_CANCELED, null); }
        };
        Sheet s = choice = Sheet.overlay(activity, cancel);
        s.eyebrow("PEELR \u00b7 UPLOAD");
        s.title("Add to this page");
        // Which site is asking.
        String origin = SiteOrigin.of(view.getUrl());
        if (origin != null) s.site(SiteOrigin.label(origin), null);
        List<View> rows = new ArrayList<>();
        if (plan.offerPhoto) {
            rows.add(s.row(R.drawable.ic_perm_camera, "Take a photo",
                "With this phone's camera", null, 0,
                () -> { done[0] = true; s.dismiss(); camera(false, plan); }));
        }
        if (plan.offerVideo) {
            rows.add(s.row(R.drawable.ic_menu_video, "Record a video",
                "With this phone's camera", null, 0,
                () -> { done[0] = true; s.dismiss(); camera(true, plan); }));
        }
        rows.add(s.row(R.drawable.ic_menu_file, plan.multiple ? "Choose files" : "Choose a file",
            "From this phone or a connected drive", null, 0,
            () -> { done[0] = true; s.dismiss(); files(plan); }));
        s.body().addView(s.card(rows), s.margins(0, 0, 0, 0));
        s.quiet("Cancel", false);
        s.show();
    }

    private void camera(boolean video, ChooserPlan plan) {
        // Built as a Runnable so it can run now or after the permission prompt; a refusal ends in
        // the file picker, with a notice.
        Runnable go = () -> {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
                // Without camera access, fall back to choosing a file.
                Notice.show(activity, "Peelr has no camera access, so choose a file instead.");
                files(plan);
                return;
            }
            try {
                dir.mkdirs();
                captureFile = new File(dir, (video ? "VID_" : "IMG_")
                    + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
                // getUriForFile throws when the authority is not a declared FileProvider or the
                // file lies outside its paths; the catch below then falls back to the picker.
                captureUri = FileProvider.getUriForFile(activity,
                                                        activity.getPackageName() + ".fileprovider",
                                                        captureFile);
                Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE
                                                 : MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                    // The capture app writes through this URI.
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                              | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Carry the output Uri as clip data so the grant flags apply to it.
                intent.setClipData(ClipData.newRawUri("", captureUri));
                // The result comes back to deliver() with captureFile still set, which marks it as
                // a capture.
                pick.launch(intent);
            } catch (Exception e) {
                // No capture app: drop the capture and fall back to choosing a file.
                Log.w(TAG, "camera unavailable", e);
                // Both fields are cleared so that the picker's result is read as a plain pick in
                // deliver().
                captureFile = null;
                captureUri = null;
                files(plan);
            }
        };
        // With the permission already held, the capture runs now; otherwise it waits in
        // afterCamera, and a second call before the answer replaces it.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            go.run();
        } else {
            afterCamera = go;
            cameraPermission.launch(Manifest.permission.CAMERA);
        }
    }

    private void files(ChooserPlan plan) {
        // CATEGORY_OPENABLE asks only for Uris that can be opened as streams; plan.type sets the
        // broad type, and EXTRA_MIME_TYPES, when given, narrows it.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType(plan.type);
        if (plan.mimeTypes != null) intent.putExtra(Intent.EXTRA_MIME_TYPES, plan.mimeTypes);
        if (plan.multiple) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            pick.launch(intent);
        } catch (Exception e) {
            // No picker on the phone: the page must still be told, not left
            // waiting on a dialog that will never appear.
            Log.w(TAG, "no file picker", e);
            Notice.show(activity, "This phone has no app for choosing files.");
            deliver(Activity.RESULT_CANCELED, null);
        }
    }

    private void deliver(int code, Intent data) {
        // The callback is taken and cleared first, so the request is over before the page sees the
        // answer.
        ValueCallback<Uri[]> cb = pending;
        pending = null;
        Uri[] uris = null;
        if (captureFile != null) {
            // A capture counts only if the capture app wrote to the file;
            // otherwise take whatever Uri it returned and drop the empty file.
            if (code == Activity.RESULT_OK && captureFile.length() > 0) {
                uris = new Uri[] { captureUri };
            } else {
                uris = (code == Activity.RESULT_OK && data != null && data.getData() != null)
                    ? new Uri[] { data.getData() } : null;
                captureFile.delete();
            }
            captureFile = null;
            captureUri = null;
        } else if (code == Activity.RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // Several chosen files arrive as ClipData, which is used first, so three items give a
            // three-Uri array; a single pick may come only as getData().
            if (clip != null && clip.getItemCount() > 0) {
                uris = new Uri[clip.getItemCount()];
                for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            } else if (data.getData() != null) {
                uris = new Uri[] { data.getData() };
            }
        }
        if (cb != null) cb.onReceiveValue(uris);
    }

    /** Sweeps captures older than {@code maxAgeMs} from the capture dir. */
    public void sweep(long maxAgeMs) {
        // Passes the capture directory and the age on to AtRest.sweep; CAPTURE_MAX_AGE_MS works
        // out to one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
        AtRest.sweep(dir, maxAgeMs);
    }
}
