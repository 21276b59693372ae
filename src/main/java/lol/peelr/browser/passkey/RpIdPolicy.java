/*
 * Checks web origins and relying-party ids using string and URI handling only. normaliseWebOrigin
 * and hostOf both reduce a host through host() to ASCII lowercase with no trailing dot.
 * canonicalRpId accepts an rp id only if it is already in that form. allowedFor then requires the
 * rp id to be registrable under the given suffix list and the origin host to equal it or end in
 * "." plus it.
 */
package lol.peelr.browser.passkey;

import java.net.IDN;
import java.net.URI;
import java.util.Locale;

/**
 * Origin and rp id checks, in pure Java so they can be tested without a device.
 */
public final class RpIdPolicy {

    private RpIdPolicy() {}

    /**
     * A website origin: https scheme and host, with an optional non-default port, and
     * nothing deeper. Userinfo, query, fragment or a path other than "/" are refused.
     */
    public static String normaliseWebOrigin(String origin) {
        if (origin == null) return null;
        URI u;
        try {
            u = new URI(origin);
        } catch (Exception e) {
            return null;
        }
        if (!"https".equalsIgnoreCase(u.getScheme())) return null;
        // Any of these parts means the string is more than a bare origin, so it is refused rather
        // than stripped.
        if (u.getRawUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null) return null;
        String path = u.getRawPath();
        if (path != null && !path.isEmpty() && !path.equals("/")) return null;
        String host = host(u.getHost());
        if (host == null) return null;
        int port = u.getPort();
        return "https://" + host + (port == -1 || port == 443 ? "" : ":" + port);
    }

    public static String hostOf(String origin) {
        try {
            return host(new URI(origin).getHost());
        } catch (Exception e) {
            return null;
        }
    }

    private static String host(String h) {
        if (h == null || h.isEmpty()) return null;
        try {
            h = IDN.toASCII(h).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException bad) {
            return null;
        }
        // One trailing dot is removed, so "example.com." and "example.com" give the same host.
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        return h.isEmpty() ? null : h;
    }

    /**
     * The rp id in lowercase when it is already in its ASCII (ToASCII) form and made
     * only of letters, digits, '-' and '.'; otherwise null. IP literals, empty labels
     * and leading or trailing dots are rejected.
     */
    public static String canonicalRpId(String rpId) {
        if (rpId == null || rpId.isEmpty()) return null;
        if (rpId.endsWith(".") || rpId.startsWith(".")) return null;
        String a;
        try {
            a = IDN.toASCII(rpId).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException bad) {
            return null;
        }
        // Comparing with the lowercased input rejects any id that ToASCII would change, such as a
        // Unicode name that needs punycode.
        if (!a.equals(rpId.toLowerCase(Locale.ROOT))) return null;
        if (a.contains("..") || isIpLiteral(a)) return null;
        for (int i = 0; i < a.length(); i++) {
            char c = a.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.')) return null;
        }
        return a;
    }

    static boolean isIpLiteral(String s) {
        return s.indexOf(':') >= 0 || s.startsWith("[") || s.matches("^[0-9.]+$");
    }

    /** True when the rp id is canonical and not itself a public suffix. */
    public static boolean isRegistrable(String rpId, PublicSuffixList psl) {
        String c = canonicalRpId(rpId);
        return c != null && !psl.isPublicSuffix(c);
    }

    /**
     * host(origin) is rpId or a subdomain of it, and rpId is registrable. IP-literal
     * origin hosts are refused.
     */
    public static boolean allowedFor(String originHost, String rpId, PublicSuffixList psl) {
        String canonical = canonicalRpId(rpId);
        if (canonical == null || originHost == null) return false;
        if (!isRegistrable(canonical, psl)) return false;
        // The origin host is only lowercased here, not IDN-converted, so a Unicode host never
        // matches the ASCII rp id.
        String host = originHost.toLowerCase(Locale.ROOT);
        if (isIpLiteral(host)) return false;
        // The leading "." blocks lookalikes: "badexample.com" does not end with ".example.com",
        // while "login.example.com" does.
        return host.equals(canonical) || host.endsWith("." + canonical);
    }
}
