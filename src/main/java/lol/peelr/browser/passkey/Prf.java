/*
 * Computes the WebAuthn PRF output for one salt. saltInput hashes the prefix, a zero byte and the
 * salt with SHA-256, and eval feeds that 32-byte digest into a Mac already keyed with the
 * credential's secret.
 */
package lol.peelr.browser.passkey;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;

/**
 * assertion.prf.results.first = HMAC(credRandom, SHA-256("WebAuthn PRF" || 0x00 || salt)).
 */
public final class Prf {

    private static final byte[] PREFIX = "WebAuthn PRF".getBytes(StandardCharsets.US_ASCII);

    private Prf() {}

    public static byte[] saltInput(byte[] salt) {
        byte[] out = new byte[PREFIX.length + 1 + salt.length];
        System.arraycopy(PREFIX, 0, out, 0, PREFIX.length);
        out[PREFIX.length] = 0x00;
        System.arraycopy(salt, 0, out, PREFIX.length + 1, salt.length);
        return WebAuthn.sha256(out);
    }

    /** Resets the mac first, then evaluates it over the salt input. */
    public static byte[] eval(Mac credRandomMac, byte[] salt) {
        // Resetting drops any input left over on a reused Mac, so the same salt always gives the
        // same output.
        credRandomMac.reset();
        return credRandomMac.doFinal(saltInput(salt));
    }
}
