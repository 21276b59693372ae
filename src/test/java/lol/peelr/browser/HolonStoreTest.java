/*
 * Tests HolonStore, which serves a slug's files from bundled assets. The tests cover how a request
 * path maps to a file, which content type each extension gets, and which paths normalise refuses
 * even where a matching asset exists. The store is built over assets that StartExamples.withHolon
 * writes for one slug.
 */
package lol.peelr.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import lol.peelr.browser.start.StartExamples;

/** Holon pages resolved from assets/holons/SLUG/. */
@RunWith(RobolectricTestRunner.class)
public class HolonStoreTest {

    /** Index mapping, content types by extension, and paths refused even where an asset exists. */
    @Test
    public void resolvesPagesAndRefusesUnsafePaths() throws Exception {
        // After the slug the arguments alternate as a path and then that file's content; the list
        // includes a hidden directory and a name with a space, so that refusals can be told apart
        // from missing files.
        HolonStore store = new HolonStore(StartExamples.withHolon(RuntimeEnvironment.getApplication(), "demo",
                "index.html", "home", "docs/index.html", "docs", "docs/app.v2/main/index.html", "main",
                "css/site.CSS", "a{}", "logo.svg", "<svg/>", "data.bin", "bin", ".git/config", "git",
                "a b.html", "space"));
        assertTrue(store.has("demo"));
        assertFalse(store.has("other"));

        // null, empty and "/" all give index.html; a directory with or without a trailing slash
        // gives its index.html; ".CSS" still maps to text/css; an unknown extension falls back to
        // application/octet-stream.
        String[][] served = {{null, "home", "text/html"}, {"", "home", "text/html"}, {"/", "home", "text/html"},
                {"/docs", "docs", "text/html"}, {"/docs/", "docs", "text/html"},
                {"/docs/app.v2/main", "main", "text/html"}, {"/css/site.CSS", "a{}", "text/css"},
                {"/logo.svg", "<svg/>", "image/svg+xml"}, {"/data.bin", "bin", "application/octet-stream"}};
        for (String[] s : served) {
            HolonStore.Holon h = store.resolve("demo", s[0]);
            assertEquals(s[0], s[1], new String(h.bytes, StandardCharsets.UTF_8));
            assertEquals(s[0], s[2], h.contentType);
        }
        assertNull(store.resolve("demo", "/missing.html"));
        assertNull(store.resolve("other", "/"));

        // Refused: no leading slash, a hidden segment, "..", ".", an empty segment, a space (raw
        // or percent-encoded), NUL, a backslash, a 65-character segment and too many segments.
        String[] refused = {"index.html", "/.git/config", "/docs/../index.html", "/./index.html", "/docs//index.html",
                "/a b.html", "/a%20b.html", "/index.html\0", "/docs\\index.html",
                "/" + "d".repeat(65), "/a/b/c/d/e/f/g/h/i/j/k/l/m/n/o/p/"};
        for (String path : refused) assertNull(path, HolonStore.normalise(path));
        // The .git/config asset exists, but resolve still returns null for it.
        assertNull(store.resolve("demo", "/.git/config"));
    }
}
