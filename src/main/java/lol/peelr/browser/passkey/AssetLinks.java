/*
 * Answers whether a website's Digital Asset Links feed lets a given Android app, identified by its
 * package and signing-certificate fingerprint, use that site's login credentials. fetch downloads
 * the feed from the site's well-known path and returns its text, or null; grants scans that text.
 * A null from fetch can go straight into grants, which then answers false. The class holds no
 * state, and fetch blocks the calling thread for up to two five-second timeouts.
 */
package lol.peelr.browser.passkey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Digital Asset Links: a website says which Android apps it vouches for, and
 * an app leaning on that vouch must prove its signer to the site.
 *
 * {@link #grants} is a pure function over the feed JSON. {@link #fetch} is
 * strict: HTTPS only, no redirects, a 256KB body cap.
 */
public final class AssetLinks {
    /** The feed is small; anything larger is refused. */
    private static final int MAX_BYTES = 256 * 1024;
    /** The relation that lets an app use a site's login credentials. */
    public static final String RELATION = "delegate_permission/common.get_login_creds";

    private AssetLinks() {}

    /**
     * Does {@code json} (a .well-known/assetlinks.json body) vouch for
     * {@code package_name} holding {@code certSha256}? Statement order and
     * relation position do not matter; fingerprints compare case-insensitively.
     */
    public static boolean grants(String json, String packageName, String certSha256) {
        // Any missing input means no grant, including a feed that fetch could not retrieve.
        if (json == null || packageName == null || certSha256 == null) return false;
        try {
            JSONArray statements = new JSONArray(json);
            for (int i = 0; i < statements.length(); i++) {
                JSONObject st = statements.optJSONObject(i);
                if (st == null) continue;
                JSONArray relations = st.optJSONArray("relation");
                // A statement counts only if its relation array holds this exact relation string;
                // other relations in the same array are ignored.
                if (relations == null || !contains(relations, RELATION)) continue;
                JSONObject target = st.optJSONObject("target");
                if (target == null) continue;
                if (!"android_app".equals(target.optString("namespace"))) continue;
                // Package names compare case-sensitively, unlike the fingerprints below.
                if (!packageName.equals(target.optString("package_name"))) continue;
                JSONArray certs = target.optJSONArray("sha256_cert_fingerprints");
                if (certs == null) continue;
                for (int j = 0; j < certs.length(); j++) {
                    // optString gives back a string instead of throwing for an odd entry, so one
                    // malformed fingerprint does not abort the scan.
                    if (certSha256.equalsIgnoreCase(certs.optString(j))) return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Malformed feed = vouches for nothing.
            return false;
        }
    }

    private static boolean contains(JSONArray a, String wanted) {
        for (int i = 0; i < a.length(); i++) {
            if (wanted.equals(a.optString(i))) return true;
        }
        return false;
    }

    /**
     * Blocking fetch of {@code https://<rpId>/.well-known/assetlinks.json}.
     * null on any failure, a non-200 response or an oversized body.
     */
    public static String fetch(String rpId) {
        HttpURLConnection c = null;
        try {
            // The rpId is lower-cased with the root locale so the host does not change with the
            // device language.
            c = (HttpURLConnection)
                    new URL("https://" + rpId.toLowerCase(Locale.ROOT)
                            + "/.well-known/assetlinks.json").openConnection();
            c.setInstanceFollowRedirects(false); // a redirect is refusal, not a hop to elsewhere
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setUseCaches(false);
            // Only an exact 200 is accepted; with redirects off, a 301 or 302 also ends here as
            // null.
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] tmp = new byte[8192];
                int n;
                while ((n = in.read(tmp)) > 0) {
                    buf.write(tmp, 0, n);
                    // The cap is checked after each chunk, so at most one extra 8192-byte read is
                    // buffered before a body over 262144 bytes is refused.
                    if (buf.size() > MAX_BYTES) return null;
                }
                return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early null returns inside the try.
            if (c != null) c.disconnect();
        }
    }
}
