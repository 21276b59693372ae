/*
 * Decides what the device key may sign: which page URLs may reach it, which target URLs a proof
 * may name, and the exact bytes of a DPoP-style proof and of a link claim. Every check is a pure
 * static function over strings and holds no state. pendingHtuAllowed narrows htuAllowed, and
 * proofSigningInput calls htuAllowed itself, so the rules stack instead of being repeated. Any
 * input that fails a check yields false or an IllegalArgumentException before a single signing
 * byte is built.
 */
package lol.peelr.browser;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import lol.peelr.browser.passkey.B64;

/**
 * Policy checks for the device-identity surface.
 *
 * Three independent checks:
 *   1. {@link #callerAllowed(String)}  — who may use the key at all
 *   2. {@link #htuAllowed(String)}     — which URL a proof vouches for
 *   3. the signing canonicaliser       — htm, htu and jti enter it only
 *      after passing their checks
 */
public final class DeviceSignPolicy {

    /** The apex host the device key serves. */
    private static final String APEX = "rspace.online";

    public static final String CLAIM_DOMAIN = "rspace-device-link-claim/v1";
    public static final String ATTESTATION_PATH = "/api/device/attestation";

    /**
     * TOKEN allows 1 to 256 base64url-alphabet characters for channels and challenges. B64URL
     * allows 16 to 128 for key coordinates and jti, so an unpadded 32-byte coordinate of 43
     * characters fits.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{1,256}");
    private static final Pattern B64URL = Pattern.compile("[A-Za-z0-9_-]{16,128}");
    /**
     * Matching is exact and case-sensitive, so "get" is refused while "GET" passes.
     */
    private static final Set<String> METHODS = new HashSet<>(Arrays.asList(
            "GET", "POST", "PUT", "PATCH", "DELETE"));

    private DeviceSignPolicy() {}

    /** Which pages in the WebView may sign with the device key at all. */
    public static boolean callerAllowed(String url) {
        if (url == null) return false;
        try {
            // A malformed string makes the URI constructor throw, and the catch turns that into
            // false.
            URI u = new URI(url);
            if (!"https".equals(u.getScheme())) return false;
            // getPort is -1 only when no port is written, so even an explicit ":443" is refused.
            if (u.getPort() != -1) return false;
            if (u.getRawUserInfo() != null) return false;
            String host = u.getHost();
            if (host == null) return false;
            if (host.equals("localhost")) return true;
            if (host.equals(APEX)) return true;
            // getHost keeps the case as written, so a mixed-case subdomain is refused here. The
            // apex test above is an exact equals, so an uppercase apex falls through to false.
            if (host.endsWith("." + APEX)) {
                // lowercase only
                return host.equals(host.toLowerCase(Locale.ROOT));
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A URL a signed proof may vouch for: https on the apex or one of its
     * subdomains, default port, lowercase host, no userinfo, no fragment.
     */
    public static boolean htuAllowed(String htu) {
        // The 2048-character cap is checked before the string is parsed at all.
        if (htu == null || htu.length() > 2048) return false;
        try {
            URI u = new URI(htu);
            if (!"https".equals(u.getScheme())) return false;
            if (u.getPort() != -1) return false;
            if (u.getRawUserInfo() != null) return false;
            if (u.getRawFragment() != null) return false;
            // The canonical form must round-trip to the input exactly.
            if (!htu.equals(u.toASCIIString())) return false;
            String host = u.getHost();
            if (host == null) return false;
            String lower = host.toLowerCase(Locale.ROOT);
            if (!lower.equals(host)) return false;
            return lower.equals(APEX) || lower.endsWith("." + APEX);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The one URL a not-yet-committed pending key is allowed to sign for:
     * an allowed htu whose path is exactly {@value #ATTESTATION_PATH},
     * with no query string. Narrower than {@link #htuAllowed}.
     */
    public static boolean pendingHtuAllowed(String htu) {
        if (!htuAllowed(htu)) return false;
        try {
            URI u = new URI(htu);
            // The raw path must match exactly, so a trailing slash, or an encoded character in
            // place of a plain one, is refused.
            return ATTESTATION_PATH.equals(u.getRawPath())
                    && u.getRawQuery() == null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * DPoP-style signing input ({@code base64url(header).base64url(payload)})
     * for a proof. Every field is re-checked here, since this is the byte
     * stream the Keystore key will sign.
     */
    public static String proofSigningInput(String x, String y, String htm,
            String htu, long iat, String jti) {
        if (!B64URL.matcher(x).matches() || !B64URL.matcher(y).matches()) {
            throw new IllegalArgumentException("bad key");
        }
        if (htm == null || !METHODS.contains(htm)) {
            throw new IllegalArgumentException("method not allowed");
        }
        if (!htuAllowed(htu)) {
            throw new IllegalArgumentException("url not allowed");
        }
        if (!B64URL.matcher(jti).matches()) {
            throw new IllegalArgumentException("bad jti");
        }
        // Field order and spacing here fix the exact bytes that get signed. Values go in
        // unescaped, relying on the checks above to keep quotes and backslashes out of x, y, htm
        // and jti.
        String header = "{\"typ\":\"dpop+jwt\",\"alg\":\"ES256\""
                + ",\"jwk\":{\"kty\":\"EC\",\"crv\":\"P-256\""
                + ",\"x\":\"" + x + "\",\"y\":\"" + y + "\"}}";
        String payload = "{\"htm\":\"" + htm + "\",\"htu\":\"" + htu
                + "\",\"iat\":" + iat + ",\"jti\":\"" + jti + "\"}";
        // Only the two base64url parts joined by a dot are returned; the signature over them is
        // made elsewhere.
        return b64(header) + "." + b64(payload);
    }

    /**
     * The claim message: {@link #CLAIM_DOMAIN}, channel and challenge,
     * NUL-separated, so a claim signature is domain-separated from other
     * signatures made with the device key.
     */
    public static byte[] claimMessage(String channel, String challenge) {
        // The null tests come first, because Pattern.matcher throws on a null input.
        if (channel == null || challenge == null
                || !TOKEN.matcher(channel).matches()
                || !TOKEN.matcher(challenge).matches()) {
            throw new IllegalArgumentException("bad channel or challenge");
        }
        // TOKEN excludes NUL, so no field can contain a separator. For example, channel "ab" and
        // challenge "cd" give CLAIM_DOMAIN, NUL, "ab", NUL, "cd".
        return (CLAIM_DOMAIN + "\0" + channel + "\0" + challenge)
                .getBytes(StandardCharsets.UTF_8);
    }

    private static String b64(String s) {
        return B64.url(s.getBytes(StandardCharsets.UTF_8));
    }
}
