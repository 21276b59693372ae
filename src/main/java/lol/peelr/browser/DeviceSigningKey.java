/*
 * Creates, tracks and uses ECDSA P-256 signing keys in the Android Keystore under random aliases.
 * Their state lives in a private SharedPreferences file with two slots, pending and active.
 * generateAttested makes a key bound to a 32-byte challenge, records it as pending, and returns
 * its certificate chain and public key. commit moves that alias to active and deletes the old
 * active key, while discard drops it instead. Methods that touch the slots are synchronized on the
 * class, so generation, commit and discard cannot interleave. signRaw, publicKey and jwkXY take
 * any alias directly.
 */
package lol.peelr.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.List;

import lol.peelr.browser.passkey.B64;
import lol.peelr.browser.passkey.WebAuthn;

/**
 * The device signing key, an attested P-256 key in the Android Keystore.
 *
 *  - {@code setIsStrongBoxBacked(true)} is attempted first on API 28+,
 *    falling back to the TEE; the result is reported.
 *  - Two-phase commit: a freshly generated key stays PENDING until
 *    {@link #commit} promotes it to ACTIVE.
 */
public final class DeviceSigningKey {

    private static final String ALIAS_PREFIX = "peelr.device.sign.";
    private static final String PREFS = "peelr.device.signing";
    private static final String PENDING = "pending";
    private static final String ACTIVE = "active";
    private static final String PROVIDER = "AndroidKeyStore";

    private DeviceSigningKey() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static KeyStore ks() throws Exception {
        KeyStore ks = KeyStore.getInstance(PROVIDER);
        ks.load(null);
        return ks;
    }

    /** What generation produced, before anything is committed. */
    public static final class Attested {
        public String alias;
        /**
         * Leaf first, in the order getCertificateChain returns it; each entry is the standard
         * base64 of one certificate's DER encoding.
         */
        public List<String> chain = new ArrayList<>();
        public ECPublicKey publicKey;
        public boolean strongBoxRequested;
        /**
         * true only when the StrongBox attempt threw StrongBoxUnavailableException and the key was
         * then made without StrongBox.
         */
        public boolean strongBoxFellBack;
        public String localSecurityLevel;
    }

    /**
     * Generate a fresh key and return its attestation chain. Phase one:
     * the key ends PENDING until {@link #commit} is called. Any previous
     * pending key is deleted first.
     */
    public static synchronized Attested generateAttested(Context ctx, byte[] challenge)
            throws Exception {
        // The length must be exactly 32 bytes; for example, a 16-byte nonce is rejected before any
        // key work starts.
        if (challenge == null || challenge.length != 32) {
            throw new IllegalArgumentException("attestation nonce must be 32 bytes");
        }
        // A pending key from an abandoned attempt must not be promoted later.
        String old = prefs(ctx).getString(PENDING, null);
        if (old != null) {
            ks().deleteEntry(old);
            // The slot is cleared with its key, so a generation that fails below leaves nothing to
            // commit.
            prefs(ctx).edit().remove(PENDING).apply();
        }

        byte[] r = new byte[8];
        new SecureRandom().nextBytes(r);
        // Each generation draws a new random alias, so commit can delete the previous active alias
        // without touching the new key.
        String alias = ALIAS_PREFIX + B64.url(r);

        Attested out = new Attested();
        out.alias = alias;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            out.strongBoxRequested = true;
            out.strongBoxFellBack = !generatePreferringStrongBox(alias, challenge);
        } else {
            generate(alias, challenge, false);
        }
        // The alias is recorded only after generation has succeeded, so a failed generate never
        // leaves PENDING naming the new alias.
        prefs(ctx).edit().putString(PENDING, alias).apply();

        Certificate[] chain = ks().getCertificateChain(alias);
        if (chain == null || chain.length == 0) {
            throw new IllegalStateException("Keystore returned no chain");
        }
        for (Certificate c : chain) {
            out.chain.add(B64.std(c.getEncoded()));
        }
        // The leaf certificate carries the newly generated public key.
        out.publicKey = (ECPublicKey) chain[0].getPublicKey();
        out.localSecurityLevel = securityLevel(alias);
        return out;
    }

    private static boolean generatePreferringStrongBox(String alias, byte[] challenge)
            throws Exception {
        // Only StrongBoxUnavailableException triggers the retry without StrongBox; any other
        // failure propagates. A true return means StrongBox was used.
        try {
            generate(alias, challenge, true);
            return true;
        } catch (StrongBoxUnavailableException e) {
            generate(alias, challenge, false);
            return false;
        }
    }

    private static void generate(String alias, byte[] challenge, boolean strongBox)
            throws Exception {
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                // The challenge is bound into the attestation certificate.
                .setAttestationChallenge(challenge);
        // The API check is repeated because setIsStrongBoxBacked exists only from API 28.
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            b.setIsStrongBoxBacked(true);
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, PROVIDER);
        g.initialize(b.build());
        // The returned pair is not kept; the key stays in the Keystore under alias and is read
        // back through ks().
        g.generateKeyPair();
    }

    /** "strongbox" / "tee" / "software" / "unknown" on API 31+,
     *  "secure-hardware" / "software" below, "unavailable" on failure —
     *  from the keymaster's own answer for the key actually created. */
    static String securityLevel(String alias) {
        try {
            // A missing alias makes getKey return null, and the resulting exception is caught and
            // reported as "unavailable".
            PrivateKey pk = (PrivateKey) ks().getKey(alias, null);
            KeyInfo info = KeyFactory
                    .getInstance(pk.getAlgorithm(), PROVIDER)
                    .getKeySpec(pk, KeyInfo.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                switch (info.getSecurityLevel()) {
                    case KeyProperties.SECURITY_LEVEL_STRONGBOX:
                        return "strongbox";
                    case KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT:
                        return "tee";
                    case KeyProperties.SECURITY_LEVEL_SOFTWARE:
                        return "software";
                    default:
                        return "unknown";
                }
            }
            return info.isInsideSecureHardware() ? "secure-hardware" : "software";
        } catch (Throwable t) {
            return "unavailable";
        }
    }

    /** Phase two: promote the pending key to active and delete the
     *  previous active key. */
    public static synchronized void commit(Context ctx, String alias) throws Exception {
        SharedPreferences p = prefs(ctx);
        // Only the current pending alias can be committed; an alias that a later generateAttested
        // has since replaced is refused.
        if (alias == null || !alias.equals(p.getString(PENDING, null))) {
            throw new IllegalStateException("no such pending device key");
        }
        String prev = p.getString(ACTIVE, null);
        // Written synchronously before the old key is deleted.
        p.edit().putString(ACTIVE, alias).remove(PENDING).commit();
        // When the alias is already active, no key is deleted.
        if (prev != null && !prev.equals(alias)) {
            ks().deleteEntry(prev);
        }
    }

    /** Abandon a pending key without committing it. */
    public static synchronized void discard(Context ctx, String alias) throws Exception {
        SharedPreferences p = prefs(ctx);
        // Any alias other than the current pending one is ignored without error.
        if (alias != null && alias.equals(p.getString(PENDING, null))) {
            ks().deleteEntry(alias);
            p.edit().remove(PENDING).apply();
        }
    }

    public static synchronized String pendingAlias(Context ctx) {
        return prefs(ctx).getString(PENDING, null);
    }

    public static synchronized String activeAlias(Context ctx) {
        return prefs(ctx).getString(ACTIVE, null);
    }

    public static ECPublicKey publicKey(String alias) throws Exception {
        Certificate c = ks().getCertificate(alias);
        // Returns null when no certificate is stored under the alias.
        return c == null ? null : (ECPublicKey) c.getPublicKey();
    }

    /** Raw 64-byte r||s signature, unprefixed. */
    public static byte[] signRaw(String alias, byte[] message) throws Exception {
        // getKey returns null for an unknown alias, which is turned into the exception below.
        PrivateKey pk = (PrivateKey) ks().getKey(alias, null);
        if (pk == null) throw new IllegalStateException("no device key " + alias);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(pk);
        s.update(message);
        // The JCA produces a DER-encoded signature of variable length, which is turned into the
        // fixed 64-byte r||s form.
        return WebAuthn.derToRaw(s.sign());
    }

    /** P-256 coordinates as base64url, for a JWK. */
    public static String[] jwkXY(ECPublicKey pub) {
        // The array holds x first, then y, matching the order of the x and y arguments of
        // DeviceSignPolicy.proofSigningInput.
        return new String[] {
                B64.url(WebAuthn.coord(pub.getW().getAffineX())),
                B64.url(WebAuthn.coord(pub.getW().getAffineY()))
        };
    }
}
