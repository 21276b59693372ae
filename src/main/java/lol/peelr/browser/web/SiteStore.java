/*
 * Loads the stored site answers once per process and writes them back sealed through AtRest in the
 * background. get builds the single instance from the sealed file under the app's files directory,
 * falling back to empty answers when reading or parsing fails. Callers change the shared perms and
 * then call save, which takes the JSON on the calling thread and hands the write to one background
 * thread.
 */
package lol.peelr.browser.web;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lol.peelr.browser.AtRest;

/**
 * The file the answers are written to.
 *
 * The answers are kept in memory and reach disk only sealed through
 * AtRest. If the file cannot be read it is treated as empty rather than
 * as an error: losing the list means being asked again.
 */
public final class SiteStore {
    private static final String TAG = "PeelrSites";
    /**
     * The alias, magic bytes and associated data are passed the same to both read and write; they
     * have to stay matching between the two.
     */
    private static final String ALIAS = "peelr.sites.v1";
    private static final byte[] MAGIC = new byte[]{'P', 'S', '1'};
    private static final byte[] AAD =
            "peelr.sites.permissions.v1".getBytes(StandardCharsets.US_ASCII);

    /** One store per process, so every caller shares the same answers. */
    private static SiteStore instance;

    /**
     * Synchronized so two first callers cannot each build an instance with separate answers.
     */
    public static synchronized SiteStore get(Context c) {
        if (instance != null) return instance;
        File file = new File(new File(c.getApplicationContext().getFilesDir(), "sites"),
                "permissions.sealed");
        SitePermissions perms;
        try {
            byte[] plain = AtRest.read(file, ALIAS, false, MAGIC, AAD);
            // A null result from read is passed on as null, which fromJson turns into empty
            // answers.
            perms = SitePermissions.fromJson(plain == null
                    ? null : new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // An unreadable file starts empty rather than failing.
            Log.w(TAG, "site answers unreadable; starting over", e);
            perms = new SitePermissions();
        }
        instance = new SiteStore(file, perms);
        return instance;
    }

    private final File file;
    public final SitePermissions perms;

    // One thread, so saves are written in the order they were asked for.
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private SiteStore(File file, SitePermissions perms) {
        this.file = file;
        this.perms = perms;
    }

    /**
     * Write the current answers in the background.
     *
     * SitePermissions has no observers, so a save has to be asked for after
     * each change.
     */
    public void save() {
        // The JSON is taken now on the caller's thread, so the write holds the answers as they
        // were at this call even if they change before it runs.
        String json = perms.toJson();
        io.execute(() -> {
            try {
                AtRest.write(file, ALIAS, false, MAGIC, AAD,
                        json.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The answers in memory are unchanged.
                Log.e(TAG, "could not seal site answers", e);
            }
        });
    }
}
