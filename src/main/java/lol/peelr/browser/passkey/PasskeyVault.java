/*
 * Seals and opens byte records with AES-256-GCM under one Android Keystore key, which key()
 * creates on first use and returns on every later call. seal() lets the cipher choose a fresh IV,
 * then writes the three-byte marker, the 12-byte IV and the ciphertext with its tag. open() checks
 * the marker through isV2, reads the IV back from the same offsets and decrypts the rest. Both
 * calls must be given the same aad bytes, or the tag check in doFinal throws.
 */
package lol.peelr.browser.passkey;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Envelope encryption for the metadata store, held under a keystore key that is NOT
 * StrongBox and NOT user-auth-bound.
 *
 * Sealed records are MAGIC || IV(12) || AES-GCM ciphertext with a 128-bit tag.
 */
final class PasskeyVault {

    private static final String ALIAS = "peelr.passkey.meta.v2";
    private static final String PROVIDER = "AndroidKeyStore";
    private static final byte[] MAGIC = {'P', 'K', '2'};
    private static final int IV_LEN = 12;
    private static final int TAG_BITS = 128;

    private PasskeyVault() {}

    /** Additional authenticated data. Binds the ciphertext to its slot so a record cannot
     *  be moved between ids or edited on disk. */
    static byte[] aad(String slot) {
        // The slot string is appended after a fixed prefix, so sealing and opening one record must
        // use exactly the same slot.
        return ("peelr.passkey.record.v2|" + slot).getBytes(StandardCharsets.US_ASCII);
    }

    static boolean isV2(byte[] b) {
        // A record must be longer than 15 bytes (3 marker plus 12 IV). A record from seal is
        // always at least 31 bytes because of the 16-byte tag.
        return b.length > MAGIC.length + IV_LEN
                && b[0] == MAGIC[0] && b[1] == MAGIC[1] && b[2] == MAGIC[2];
    }

    static byte[] seal(byte[] pt, byte[] aad) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed in, so the keystore generates a random one on each call. It is read back
        // below so it can be stored in the record.
        c.init(Cipher.ENCRYPT_MODE, key());
        c.updateAAD(aad);
        byte[] iv = c.getIV();
        if (iv.length != IV_LEN) {
            throw new IllegalStateException("unexpected IV length " + iv.length);
        }
        byte[] ct = c.doFinal(pt);
        // The layout is marker at bytes 0-2, IV at bytes 3-14, and ciphertext plus tag from byte
        // 15 on. open() reads the IV and ciphertext from exactly these positions.
        byte[] out = new byte[MAGIC.length + IV_LEN + ct.length];
        System.arraycopy(MAGIC, 0, out, 0, MAGIC.length);
        System.arraycopy(iv, 0, out, MAGIC.length, IV_LEN);
        System.arraycopy(ct, 0, out, MAGIC.length + IV_LEN, ct.length);
        return out;
    }

    static byte[] open(byte[] blob, byte[] aad) throws Exception {
        if (!isV2(blob)) throw new IllegalArgumentException("not a v2 passkey record");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] iv = Arrays.copyOfRange(blob, MAGIC.length, MAGIC.length + IV_LEN);
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        c.updateAAD(aad);
        return c.doFinal(blob, MAGIC.length + IV_LEN, blob.length - MAGIC.length - IV_LEN);
    }

    /**
     * Synchronized, so only one thread at a time looks up the alias and, when it is absent,
     * generates the key.
     */
    private static synchronized SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance(PROVIDER);
        ks.load(null);
        KeyStore.Entry e = ks.getEntry(ALIAS, null);
        if (e instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) e).getSecretKey();
        }

        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(
                ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);
        // setUnlockedDeviceRequired exists only from API 28, so on older devices the key is
        // created without that restriction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Not a user-auth binding: the key is only usable while the device is unlocked.
            b.setUnlockedDeviceRequired(true);
        }
        // Not StrongBox-backed and not bound to user authentication.
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        g.init(b.build());
        return g.generateKey();
    }
}
