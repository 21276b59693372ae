/*
 * Creates, looks up and removes the Android Keystore keys behind each passkey, finding them by
 * aliases derived from the credential id. create generates an EC signing key pair and an HMAC key
 * under the sig and prf aliases. signer, publicKey and prfMac later fetch those entries under the
 * same aliases, delete removes both, and tier reads back where the signing key is stored. Every
 * call loads a fresh AndroidKeyStore instance, so nothing is held in memory here; the keystore
 * itself is the shared state.
 */
package lol.peelr.browser.passkey;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * Keystore material for passkeys: per credential a P-256 signing key that needs
 * user authentication for every use, and an HMAC-SHA256 PRF key usable for 10 s
 * after user authentication. All aliases carry the "peelr.passkey." prefix.
 */
public final class PasskeyKeys {

    private static final String PROVIDER = "AndroidKeyStore";
    /** Seconds the PRF key stays usable after user authentication. */
    private static final int PRF_AUTH_WINDOW_S = 10;
    private static final int AUTHENTICATORS =
            KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL;

    private PasskeyKeys() {}

    /**
     * The same credential id bytes always map to the same alias, so create and every later lookup
     * must use identical bytes.
     */
    static String sigAlias(byte[] credentialId) {
        return "peelr.passkey.sig." + B64.url(credentialId);
    }

    static String prfAlias(byte[] credentialId) {
        return "peelr.passkey.prf." + B64.url(credentialId);
    }

    /** The credential id encoded in a "peelr.passkey.sig.<b64>" / prf alias, or null. */
    static String credIdOfAlias(String alias) {
        // Returns the text after the prefix, still in B64.url form rather than decoded bytes; an
        // alias with neither prefix gives null.
        for (String p : new String[]{"peelr.passkey.sig.", "peelr.passkey.prf."})
            if (alias.startsWith(p)) return alias.substring(p.length());
        return null;
    }

    /**
     * Create both keys, preferring StrongBox on API 28+; if StrongBox generation
     * fails, any partial keys are deleted and generation is retried without it.
     */
    public static ECPublicKey create(byte[] credentialId) throws Exception {
        // StrongBox is requested only on API 28+. If that attempt fails, delete clears any key it
        // created before the plain retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return generate(credentialId, true);
            } catch (Exception e) {
                delete(credentialId);
            }
        }
        // Used on older APIs or after a StrongBox failure; exceptions from this attempt reach the
        // caller.
        return generate(credentialId, false);
    }

    private static ECPublicKey generate(byte[] credentialId, boolean strongBox) throws Exception {
        // A timeout of 0 makes each signing operation need its own user authentication.
        KeyGenParameterSpec.Builder sig = new KeyGenParameterSpec.Builder(
                sigAlias(credentialId), KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(false);
        // The 10-second window lets one authentication cover the HMAC calls made shortly after it.
        KeyGenParameterSpec.Builder prf = new KeyGenParameterSpec.Builder(
                prfAlias(credentialId), KeyProperties.PURPOSE_SIGN)   // Mac uses the SIGN purpose
                .setKeySize(256)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(false);
        // setUserAuthenticationParameters exists only from API 30. Below it, a validity of -1 asks
        // for authentication on every use and a positive one opens that many seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            sig.setUserAuthenticationParameters(0, AUTHENTICATORS);
            prf.setUserAuthenticationParameters(PRF_AUTH_WINDOW_S, AUTHENTICATORS);
        } else {
            sig.setUserAuthenticationValidityDurationSeconds(-1);
            prf.setUserAuthenticationValidityDurationSeconds(PRF_AUTH_WINDOW_S);
        }
        // setUnlockedDeviceRequired and setIsStrongBoxBacked exist only from API 28, hence the
        // guard; with strongBox false the flag is set explicitly off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            sig.setUnlockedDeviceRequired(true).setIsStrongBoxBacked(strongBox);
            prf.setUnlockedDeviceRequired(true).setIsStrongBoxBacked(strongBox);
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER);
        kpg.initialize(sig.build());
        // The signing pair is generated before the HMAC key; an exception from either step goes to
        // create.
        ECPublicKey pub = (ECPublicKey) kpg.generateKeyPair().getPublic();
        KeyGenerator hmac = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, PROVIDER);
        hmac.init(prf.build());
        hmac.generateKey();
        return pub;
    }

    /** "strongbox" | "tee" | "software" | "unknown". */
    public static String tier(byte[] credentialId) {
        // Any failure yields "unknown", including a missing alias, where getKey returns null and
        // the next line throws.
        try {
            PrivateKey pk = (PrivateKey) keystore().getKey(sigAlias(credentialId), null);
            KeyInfo info = KeyFactory.getInstance(pk.getAlgorithm(), PROVIDER)
                    .getKeySpec(pk, KeyInfo.class);
            // getSecurityLevel needs API 31. Older releases only separate hardware from software,
            // so hardware is reported as "tee" even when it is StrongBox.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                switch (info.getSecurityLevel()) {
                    case KeyProperties.SECURITY_LEVEL_STRONGBOX: return "strongbox";
                    case KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT: return "tee";
                    case KeyProperties.SECURITY_LEVEL_SOFTWARE: return "software";
                    default: return "unknown";
                }
            }
            return info.isInsideSecureHardware() ? "tee" : "software";
        } catch (Exception e) {
            return "unknown";
        }
    }

    /** A freshly-initialised signature for the credential's signing key. */
    public static Signature signer(byte[] credentialId) throws Exception {
        PrivateKey pk = (PrivateKey) keystore().getKey(sigAlias(credentialId), null);
        // A missing key is reported by name here instead of failing later inside initSign.
        if (pk == null) throw new IllegalStateException("no signing key for credential");
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(pk);
        return sig;
    }

    /** The public half of the credential's signing key. */
    public static ECPublicKey publicKey(byte[] credentialId) throws Exception {
        // For a missing alias, getCertificate returns null and this line throws
        // NullPointerException.
        return (ECPublicKey) keystore().getCertificate(sigAlias(credentialId)).getPublicKey();
    }

    /** A freshly-initialised HMAC over the credential's PRF key. */
    public static Mac prfMac(byte[] credentialId) throws Exception {
        SecretKey key = (SecretKey) keystore().getKey(prfAlias(credentialId), null);
        if (key == null) throw new IllegalStateException("no PRF key for credential");
        Mac mac = Mac.getInstance("HmacSHA256");
        // init can succeed only while the key is usable, which for this key means a user
        // authentication within the last PRF_AUTH_WINDOW_S seconds.
        mac.init(key);
        return mac;
    }

    /** Best-effort removal of both keys. */
    public static void delete(byte[] credentialId) {
        // Called from create to clear a failed StrongBox attempt, so it must not throw; every
        // exception is swallowed.
        try {
            KeyStore ks = keystore();
            ks.deleteEntry(sigAlias(credentialId));
            ks.deleteEntry(prfAlias(credentialId));
        } catch (Exception ignored) {}
    }

    private static KeyStore keystore() throws Exception {
        KeyStore ks = KeyStore.getInstance(PROVIDER);
        // load(null) must run before the provider's entries can be read.
        ks.load(null);
        return ks;
    }
}
