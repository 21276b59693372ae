/*
 * Gates passkey requests from other apps. The caller is first classified through OriginPolicy,
 * then the requested rpId is checked against that verdict, all before any signing or user prompt.
 * decide loads the bundled privileged-app allowlist and public suffix list once into static
 * fields. It then asks the platform for the caller's declared origin under that allowlist and
 * hands the package, current signer digests and origin to OriginPolicy. verify builds on decide:
 * refused callers stop at once, and browsers are checked against their declared origin. Other apps
 * must be vouched for by the rpId's Digital Asset Links, and that verdict is cached per rpId,
 * package and signer.
 */
package lol.peelr.browser.passkey;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.util.Log;

import androidx.credentials.provider.CallingAppInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decides whether a calling app may use passkeys for an rpId, before any
 * crypto and before any prompt. The privileged-apps allowlist and the public
 * suffix list are read from bundled assets.
 */
public final class CallerCheck {
    private static final String TAG = "PeelrPasskeys";

    static final String ALLOWLIST_ASSET = "passkey/gpm_passkeys_privileged_apps.json";
    static final String PSL_ASSET = "passkey/public_suffix_list.dat";

    /**
     * Filled lazily by load. The parsed allowlist is kept next to its source text because
     * getOrigin needs the raw JSON, not the parsed form.
     */
    private static OriginPolicy.Allowlist allowlist;
    private static String allowlistJson;
    private static PublicSuffixList psl;

    private CallerCheck() {}

    /**
     * Synchronized so concurrent first callers parse each asset once. If a parse throws, its field
     * stays null and the next call tries again.
     */
    static synchronized void load(Context ctx) throws Exception {
        if (allowlist == null) {
            allowlistJson = readAsset(ctx, ALLOWLIST_ASSET);
            allowlist = OriginPolicy.Allowlist.parse(allowlistJson);
        }
        if (psl == null) {
            try (InputStream in = ctx.getAssets().open(PSL_ASSET)) {
                psl = PublicSuffixList.parse(in);
            }
        }
    }

    public static PublicSuffixList psl(Context ctx) throws Exception {
        load(ctx);
        return psl;
    }

    /**
     * Decides the caller's origin. A declared origin comes only from
     * {@link CallingAppInfo#getOrigin}, which throws for a caller the
     * allowlist does not privilege; that is logged and the origin left null.
     */
    public static OriginPolicy.Decision decide(Context ctx, CallingAppInfo caller) {
        // A request with no caller info gets the same all-null decision as unreadable assets.
        if (caller == null) return OriginPolicy.decide(null, null, null, null);
        try {
            load(ctx);
        } catch (Exception e) {
            Log.e(TAG, "allowlist/PSL assets unreadable", e);
            return OriginPolicy.decide(null, null, null, null);
        }
        String declared = null;
        try {
            // getOrigin throws for callers the allowlist text does not privilege, so a plain app
            // cannot claim an origin this way.
            declared = caller.getOrigin(allowlistJson);
        } catch (Exception e) {
            Log.w(TAG, "origin from non-privileged caller " + caller.getPackageName()
                    + " ignored: " + e);
        }
        // Only the current signers' digests are passed, so an older certificate from the rotation
        // history does not match the allowlist.
        return OriginPolicy.decide(caller.getPackageName(),
                currentSignerDigests(caller.getSigningInfo()), declared, allowlist);
    }

    /**
     * The verdict peelr can act on: for browsers, whether the rpId fits the
     * declared origin; for other callers, whether the rpId is registrable and
     * its Digital Asset Links list the caller.
     */
    public static Result verify(Context ctx, CallingAppInfo caller, String claimedRpId) {
        OriginPolicy.Decision d = decide(ctx, caller);
        if (d.kind == OriginPolicy.Kind.REFUSE) {
            return new Result(d, null, false, d.reason);
        }
        // The rpId is made canonical before any comparison, so the suffix check, the cache key and
        // the asset-links host all use the same form.
        String rp = RpIdPolicy.canonicalRpId(claimedRpId);
        if (rp == null) {
            return new Result(d, null, false, "malformed rpId");
        }
        if (d.kind == OriginPolicy.Kind.BROWSER) {
            // No network fetch happens for browsers; the rpId is judged only against the decided
            // origin with the public suffix list.
            boolean ok = OriginPolicy.browserMayUseRpId(d, rp, psl);
            return new Result(d, rp, ok, ok ? d.reason
                    : "rpId " + rp + " is not a registrable suffix of " + d.origin);
        }
        // Other callers: registrability, then Digital Asset Links.
        if (!RpIdPolicy.isRegistrable(rp, psl)) {
            return new Result(d, rp, false, "rpId is a public suffix");
        }
        // The signer fingerprint is part of the key, so a re-signed app with the same package gets
        // its own lookup, e.g. rpId example.com and package a.b give a key of the form
        // example.com|a.b|fingerprint.
        String key = rp + "|" + caller.getPackageName() + "|" + d.certFingerprint;
        Boolean cached = dalCache.get(key);
        boolean dal;
        if (cached != null) {
            dal = cached;
        } else {
            // A failed fetch returns null, and grants turns that into false, so network errors are
            // recorded as refusals as well. The fetch blocks the calling thread.
            dal = AssetLinks.grants(AssetLinks.fetch(rp), caller.getPackageName(), d.certFingerprint);
            dalCache.put(key, dal); // refusals are cached too
        }
        return new Result(d, rp, dal, dal ? d.reason + " vouched for by " + rp
                : rp + " does not list " + caller.getPackageName()
                        + " in its Digital Asset Links");
    }

    /**
     * Carries the decision even on refusal so callers can report it; ok is the one flag to act on.
     */
    public static final class Result {
        public final OriginPolicy.Decision decision;
        /** Null when the caller was refused or the rpId was malformed. */
        public final String rpId;
        public final boolean ok;
        public final String reason;
        Result(OriginPolicy.Decision d, String rpId, boolean ok, String reason) {
            this.decision = d; this.rpId = rpId; this.ok = ok; this.reason = reason;
        }
    }

    /** Digital Asset Links verdicts, keyed by rpId, package and signer. */
    private static final Map<String, Boolean> dalCache = new ConcurrentHashMap<>();

    /** SHA-256 of each current signing certificate. With a single signer only
     *  the latest certificate of its rotation history counts. */
    static List<byte[]> currentSignerDigests(SigningInfo si) {
        List<byte[]> out = new ArrayList<>();
        if (si == null) return out;
        Signature[] sigs;
        // With several signers every APK contents signer is hashed, and the rotation history is
        // not consulted.
        if (si.hasMultipleSigners()) {
            sigs = si.getApkContentsSigners();
        } else {
            Signature[] h = si.getSigningCertificateHistory();
            if (h == null || h.length == 0) return out;
            // The history is ordered oldest to newest, so the last entry is the certificate
            // currently in use.
            sigs = new Signature[] { h[h.length - 1] };
        }
        for (Signature s : sigs) out.add(WebAuthn.sha256(s.toByteArray()));
        return out;
    }

    /**
     * Reads a whole bundled asset into memory and decodes it as UTF-8. Unlike AssetLinks.fetch,
     * there is no size cap here.
     */
    static String readAsset(Context ctx, String name) throws Exception {
        try (InputStream in = ctx.getAssets().open(name)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int n;
            while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
