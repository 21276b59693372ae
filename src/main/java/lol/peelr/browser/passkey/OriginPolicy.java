/*
 * Classifies one passkey caller as a privileged browser speaking for a web origin, an ordinary app
 * identified by its signing certificate, or a refusal. decide runs its checks in a fixed order: a
 * calling package must be present, then exactly one signing certificate. After that it takes one
 * of two paths: the allowlist match plus origin normalisation when an origin was offered, or the
 * listed-package test when none was. colonHex produces the fingerprint that Allowlist.matches
 * compares, so both sides use the same uppercase colon-separated text. The Allowlist is built once
 * by parse and only read afterwards.
 */
package lol.peelr.browser.passkey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-call origin decision: is the caller an allowlisted privileged browser that
 * supplied a web origin, an ordinary app, or a caller to refuse. Pure: takes the
 * calling package, its signing certificates' SHA-256 digests, the origin it offered and the
 * privileged-browser allowlist, and returns a typed decision.
 *
 * {@link Decision#mayUseClientDataHash} returns true only for {@link Kind#BROWSER}.
 */
public final class OriginPolicy {

    private OriginPolicy() {}

    /** How this caller is treated. */
    public enum Kind { BROWSER, APP, REFUSE }

    /**
     * Result of decide with all fields final. REFUSE values come only from refuse, so origin and
     * certFingerprint are null exactly when kind is REFUSE.
     */
    public static final class Decision {
        public final Kind kind;
        /** The origin this credential belongs to: an https web origin (BROWSER) or an
         *  android:apk-key-hash: origin (APP). Null only for REFUSE. */
        public final String origin;
        /** Uppercased colon hex of the signing cert's SHA-256 (the allowlist key). Null only for REFUSE. */
        public final String certFingerprint;
        /**
         * Explanation carried into toString for every kind; for BROWSER and APP it names the
         * calling package.
         */
        public final String reason;

        private Decision(Kind kind, String origin, String certFingerprint, String reason) {
            this.kind = kind; this.origin = origin; this.certFingerprint = certFingerprint;
            this.reason = reason;
        }

        static Decision refuse(String reason) {
            return new Decision(Kind.REFUSE, null, null, reason);
        }

        /** Whether a caller-supplied clientDataHash may be used: only for a BROWSER. */
        public boolean mayUseClientDataHash() {
            return kind == Kind.BROWSER;
        }

        @Override public String toString() { return kind + " " + origin + " (" + reason + ")"; }
    }

    /**
     * Decide the origin for one operation. A non-null {@code origin} is honoured only
     * when the caller's package and certificate are on the allowlist; a malformed or
     * non-https origin from an allowlisted browser is refused. Without an origin, a
     * listed browser package is refused and any other caller is treated as an app.
     */
    public static Decision decide(String callingPackage, List<byte[]> signingCertDigests,
            String origin, Allowlist allowlist) {
        // Null and empty package names are refused before any certificate work, so the allowlist
        // is never asked about them.
        if (callingPackage == null || callingPackage.isEmpty())
            return Decision.refuse("no calling package");

        // Exactly one signing cert is required so there is a single fingerprint to check.
        if (signingCertDigests == null || signingCertDigests.size() != 1)
            return Decision.refuse("caller does not have exactly one signing certificate");
        byte[] certDigest = signingCertDigests.get(0);
        // Computed before the origin branch because both BROWSER and APP decisions carry it as
        // certFingerprint.
        String fp = colonHex(certDigest);

        if (origin != null) {
            // A caller-supplied origin is honoured only from an allowlisted browser.
            if (!allowlist.matches(callingPackage, fp))
                return Decision.refuse("origin offered by a caller that is not an allowlisted "
                    + "privileged browser");
            // RpIdPolicy returns null for any origin it rejects; the decision records the
            // normalised form, not the raw input.
            String canon = RpIdPolicy.normaliseWebOrigin(origin);
            if (canon == null)
                return Decision.refuse("privileged browser sent a non-https or malformed origin");
            return new Decision(Kind.BROWSER, canon, fp, "allowlisted browser " + callingPackage);
        }

        // No origin offered: a listed browser with no origin is refused rather than
        // falling through to an app label.
        if (allowlist.listsPackage(callingPackage))
            return Decision.refuse("privileged browser gave no origin");
        // The APP origin is the fixed prefix followed by B64.url of the certificate's SHA-256
        // digest (CallerCheck passes digests), so two packages signed with the same certificate
        // get the same origin.
        return new Decision(Kind.APP, "android:apk-key-hash:" + B64.url(certDigest),
                fp, "app " + callingPackage);
    }

    /**
     * True iff the decision is a BROWSER one and the host of its origin may use
     * {@code rpId} according to {@link RpIdPolicy}.
     */
    public static boolean browserMayUseRpId(Decision d, String rpId, PublicSuffixList psl) {
        // The kind test short-circuits, so APP and REFUSE decisions never reach hostOf, whose
        // origin would be an apk-key-hash string or null.
        return d.kind == Kind.BROWSER && RpIdPolicy.allowedFor(RpIdPolicy.hostOf(d.origin), rpId, psl);
    }

    /** Uppercased colon-separated hex, the allowlist's fingerprint format. */
    public static String colonHex(byte[] bytes) {
        // Three characters per byte cover two hex digits and a separator; for example, bytes
        // {0x0a, 0xff} give "0A:FF".
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) sb.append(':');
            // Masking with 0xFF stops sign extension, so a byte of -1 prints as FF rather than a
            // longer negative value.
            sb.append(String.format(Locale.ROOT, "%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Privileged-browser allowlist: {@code packageName -> {certFingerprint...}}.
     * Matching requires exact package AND cert membership.
     */
    public static final class Allowlist {
        /**
         * Maps a package name to its set of uppercase fingerprints; several android entries for
         * the same package merge into one set.
         */
        final Map<String, Set<String>> apps = new HashMap<>();

        /** Parse the allowlist JSON, android entries only. */
        public static Allowlist parse(String json) {
            Allowlist a = new Allowlist();
            try {
                // Any missing key or wrong type inside the try is rethrown as
                // IllegalArgumentException with the original as its cause.
                JSONArray list = new JSONObject(json).getJSONArray("apps");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    // optString yields an empty string when type is absent, so entries without a
                    // type are skipped rather than rejected.
                    if (!"android".equals(o.optString("type"))) continue; // ignore non-android entries
                    JSONObject info = o.getJSONObject("info");
                    String pkg = info.getString("package_name");
                    JSONArray sigs = info.getJSONArray("signatures");
                    Set<String> fps = a.apps.get(pkg);
                    if (fps == null) { fps = new HashSet<>(); a.apps.put(pkg, fps); }
                    for (int j = 0; j < sigs.length(); j++)
                        fps.add(sigs.getJSONObject(j).getString("cert_fingerprint_sha256")
                            .toUpperCase(Locale.ROOT));
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("malformed privileged allowlist", e);
            }
            // Checked outside the try, so a document whose entries are all skipped fails with its
            // own message instead of the malformed one.
            if (a.apps.isEmpty()) throw new IllegalArgumentException("empty privileged allowlist");
            return a;
        }

        /** True iff this package is listed at all (any cert). */
        public boolean listsPackage(String packageName) { return apps.containsKey(packageName); }

        public boolean matches(String packageName, String certFingerprint) {
            Set<String> fps = apps.get(packageName);
            // Only the lookup side is uppercased, to meet the uppercase stored values; a lowercase
            // fingerprint still matches, but separators must agree exactly.
            return fps != null && certFingerprint != null
                && fps.contains(certFingerprint.toUpperCase(Locale.ROOT));
        }
    }
}
