/*
 * Serves files bundled in the app's assets to a caller that has a holon slug and a request path.
 * resolve first runs the path through normalise and plain, which keep only plain ASCII segments
 * and map directory-like paths to index.html. It then reads the whole asset into memory and tags
 * it with typeFor. has reports whether the slug's asset folder lists any entries. A missing asset
 * and a refused path both come back from resolve as null.
 */
package lol.peelr.browser;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Resolves holon page paths against the per-holon asset trees under
 * {@code assets/holons/<slug>/}.
 *
 * <p>The requested path is untrusted. It is split on {@code /}, and every
 * segment is refused if it is empty (other than a single trailing one), a
 * dot segment, starts with a dot, is longer than {@value #MAX_SEGMENT_LEN},
 * or carries anything outside a conservative ASCII set. Paths containing
 * NUL, not starting with {@code /}, or with more than
 * {@value #MAX_SEGMENTS} segments are refused outright.
 */
public final class HolonStore {

    private static final String TAG = "PeelrHolon";

    private static final String ROOT = "holons";
    private static final int MAX_SEGMENT_LEN = 64;
    private static final int MAX_SEGMENTS = 16;

    private final Context context;

    public HolonStore(Context context) {
        this.context = context;
    }

    /** A resolved asset: the bytes, and the content type from a fixed
     *  extension table; anything unknown is delivered as an opaque byte
     *  stream. */
    public static final class Holon {
        public final byte[] bytes;
        public final String contentType;

        Holon(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    /**
     * Resolve a page path inside one holon's tree.
     *
     * @return the asset, or {@code null} when it is absent or the path is
     *         refused.
     */
    public Holon resolve(String slug, String requestedPath) {
        String path = normalise(requestedPath);
        if (path == null) {
            Log.w(TAG, "refusing path for " + slug + ": " + requestedPath);
            return null;
        }
        // For example, slug "a" with path "/docs/" becomes "holons/a/docs/index.html".
        String assetPath = ROOT + "/" + slug + "/" + path;
        // AssetManager.open throws an IOException when no such asset exists; the catch below maps
        // that to null.
        try (InputStream in = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The whole asset is buffered in memory before the Holon is built.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new Holon(out.toByteArray(), typeFor(path));
        } catch (IOException none) {
            return null;
        }
    }

    /** Whether a holon has a non-empty bundled tree at all. */
    public boolean has(String slug) {
        try {
            // list gives the names of direct children, and an empty array means the slug has
            // nothing bundled.
            String[] entries = context.getAssets().list(ROOT + "/" + slug);
            return entries != null && entries.length > 0;
        } catch (IOException none) {
            return false;
        }
    }

    /**
     * Reduce a raw request path to a safe relative asset path, or null.
     * An empty path or {@code /} maps to {@code index.html}; a final
     * segment without a dot maps to {@code <path>/index.html}.
     */
    static String normalise(String raw) {
        if (raw == null || raw.isEmpty() || "/".equals(raw)) {
            return "index.html";
        }
        // Refuse the whole request outright if it contains a NUL.
        if (raw.indexOf('\0') >= 0) {
            return null;
        }
        if (raw.charAt(0) != '/') {
            return null;
        }
        String body = raw.substring(1);
        // A limit of -1 keeps trailing empty strings, so "/a/b/" splits into "a", "b" and "".
        // Without it, a path like "/a//" would lose both empties and pass.
        String[] segs = body.split("/", -1);
        // The trailing empty segment counts toward the limit, so sixteen names followed by a slash
        // make seventeen and are refused.
        if (segs.length > MAX_SEGMENTS) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < segs.length; i++) {
            String s = segs[i];
            // A trailing slash yields one empty final segment; tolerate
            // exactly that, refuse an empty segment anywhere else.
            if (s.isEmpty()) {
                // Only the last segment may be empty, so "/a//b" is refused while "/a/b/" is
                // accepted.
                if (i == segs.length - 1) break;
                return null;
            }
            if (s.length() > MAX_SEGMENT_LEN) return null;
            if (!plain(s)) return null;
            if (out.length() > 0) out.append('/');
            out.append(s);
        }
        if (out.length() == 0) return "index.html";
        String joined = out.toString();
        // A last segment without an extension is treated as a directory.
        int lastSegStart = joined.lastIndexOf('/') + 1;
        // The dot search starts at the last segment, so "docs/app.v2/main" still becomes
        // "docs/app.v2/main/index.html".
        if (joined.indexOf('.', lastSegStart) < 0) {
            return joined + "/index.html";
        }
        return joined;
    }

    /** One segment: alphanumeric plus {@code - _ .}, and not a dot
     *  segment or anything starting with a dot. */
    private static boolean plain(String segment) {
        if (".".equals(segment) || "..".equals(segment)) return false;
        // This also refuses "." and "..", along with names such as ".git".
        if (segment.charAt(0) == '.') return false;
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            // Only ASCII ranges pass, so letters outside ASCII, spaces, percent signs and
            // backslashes are all refused.
            boolean ok = (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.';
            if (!ok) return false;
        }
        return true;
    }

    /** Map a relative asset path to its Content-Type by extension.
     *  Unknown extensions return {@code application/octet-stream}. */
    private static String typeFor(String name) {
        // Matching is done on a lowercased copy, so "a.JPG" maps to image/jpeg; the asset path
        // itself is not changed.
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".html")) return "text/html";
        if (n.endsWith(".css")) return "text/css";
        if (n.endsWith(".js")) return "text/javascript";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".svg")) return "image/svg+xml";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".woff2")) return "font/woff2";
        if (n.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }
}
