/*
 * Seals a byte array with AES-GCM and opens it again. seal lets the cipher pick a fresh 12-byte IV
 * and writes prefix, IV and ciphertext-with-tag into one array. open first checks the prefix and
 * minimum length through is, then reads the IV back from just after the prefix and decrypts the
 * rest. open needs the same prefix and AAD that seal was given.
 */
package lol.peelr.browser;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM seal/open of a blob laid out as prefix || IV || ciphertext-with-tag. The GCM tag
 * authenticates the AAD, so a blob opened with different AAD or a wrong key fails to open.
 */
public final class SealedBox {
    /**
     * IV_LEN is the nonce size seal insists on and open slices out; TAG_BITS / 8 = 16 tag bytes
     * follow the ciphertext, so a sealed blob is always prefix.length + 12 + plaintext length + 16
     * bytes long.
     */
    static final int IV_LEN = 12, TAG_BITS = 128;

    private SealedBox() {
    }

    /**
     * Seals {@code plain} under {@code key} as {@code prefix}||IV||cipher output, binding {@code aad}.
     */
    public static byte[] seal(SecretKey key, byte[] prefix, byte[] aad, byte[] plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider generates one, and it is read back below rather than
        // chosen here.
        c.init(Cipher.ENCRYPT_MODE, key);
        // The AAD is authenticated but not written into the output, so the caller has to supply it
        // again to open.
        c.updateAAD(aad);
        byte[] iv = c.getIV();
        if (iv == null || iv.length != IV_LEN) {
            throw new IllegalStateException("unexpected IV length");
        }
        byte[] ct = c.doFinal(plain);
        byte[] out = new byte[prefix.length + IV_LEN + ct.length];
        System.arraycopy(prefix, 0, out, 0, prefix.length);
        System.arraycopy(iv, 0, out, prefix.length, IV_LEN);
        System.arraycopy(ct, 0, out, prefix.length + IV_LEN, ct.length);
        return out;
    }

    /**
     * Whether {@code blob} starts with {@code prefix} and is long enough to hold an IV and a tag.
     */
    public static boolean is(byte[] blob, byte[] prefix) {
        // With a 4-byte prefix, any blob shorter than 4 + 12 + 16 = 32 bytes is rejected before a
        // single byte is compared.
        if (blob == null || blob.length < prefix.length + IV_LEN + TAG_BITS / 8) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (blob[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens a blob under {@code key}; the cipher throws on a wrong key or mismatched AAD.
     */
    public static byte[] open(SecretKey key, byte[] prefix, byte[] aad, byte[] blob) throws Exception {
        if (!is(blob, prefix)) {
            throw new IllegalArgumentException("not this store's sealed blob");
        }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] iv = Arrays.copyOfRange(blob, prefix.length, prefix.length + IV_LEN);
        // The tag length has to match the 128 bits seal used, or the tag cannot verify.
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        c.updateAAD(aad);
        // Decrypts from just after the IV to the end; doFinal checks the trailing 16-byte tag and
        // returns only the plaintext.
        return c.doFinal(blob, prefix.length + IV_LEN, blob.length - prefix.length - IV_LEN);
    }
}
