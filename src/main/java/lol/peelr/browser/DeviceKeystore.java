/*
 * Seals and opens byte blobs with one AES-GCM key kept in the Android Keystore, reports how that
 * key is backed, and moves bytes to or from another process through named pipes. seal, open and
 * backing all obtain the key through wrapKey, which creates it on first use and reuses it on every
 * later call. Pipe paths always pass through fresh before mkfifo. A reading pipe gets its own
 * writer thread, and a writing pipe gets a Collector whose thread drains it. shred stands apart:
 * it zeroes a file and then unlinks it.
 */
package lol.peelr.browser;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

/** AES-256-GCM wrapping of secret blobs with a key held in the Android
 *  Keystore, a report of that key's hardware backing {@link #backing()},
 *  and short-lived named-pipe plumbing.
 *
 *  <p>Sealed format is prepended-IV:
 *  {@code [IV(12) | ciphertext | 16-byte tag]}.
 *
 *  <p>{@link #backing()} reports the level the keymaster confirms for
 *  the wrap key, via {@link KeyInfo#getSecurityLevel()} on API 31+ and
 *  the legacy {@code isInsideSecureHardware()} boolean below that.
 *
 * <p>{@link #fifoForReading(File, String, byte[])} creates a
 * {@code mkfifo} pipe and arms a daemon writer thread that pushes
 * the plaintext through once a process opens the read end.
 *
 * <p>{@link #fifoForWriting(File, String)} creates a fifo and starts
 * an async reader; callers await the buffer after the writer has
 * closed the write end. */
public final class DeviceKeystore {

    private static final String TAG              = "PeelrKeystore";
    private static final String ALIAS            = "peelr.device.wrap.v1";
    private static final String PROVIDER         = "AndroidKeyStore";
    private static final String XFORM            = "AES/GCM/NoPadding";
    /**
     * seal requires the cipher to choose exactly this IV length, and open takes this many bytes
     * off the front of a sealed blob as the IV.
     */
    private static final int    IV_LEN           = 12;
    /**
     * A 128-bit tag means the last 16 bytes of every sealed blob are the GCM authentication tag.
     */
    private static final int    TAG_BITS         = 128;

    private DeviceKeystore() {}

    /** Idempotent: returns the existing key if present, else generates
     *  an AES-256 GCM encrypt/decrypt key under {@link #ALIAS}. */
    private static SecretKey wrapKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(PROVIDER);
        // The AndroidKeyStore provider takes no stream or password, but load(null) must still run
        // before entries can be read.
        ks.load(null);
        KeyStore.Entry e = ks.getEntry(ALIAS, null);
        // Only a secret-key entry is reused; in every other case the code falls through to
        // generating a key under the alias.
        if (e instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) e).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        // GCM with no padding matches XFORM, which is the only transformation seal and open use
        // with this key.
        KeyGenParameterSpec.Builder b =
            new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);
        kg.init(b.build());
        return kg.generateKey();
    }

    /** "strongbox" / "tee" / "software" / "unknown" on API 31+,
     *  "secure-hardware" / "software" below — the backing the keymaster
     *  advertises for {@link #wrapKey()}. Never throws; returns
     *  {@code "unavailable: <exception>"} on any failure. */
    public static String backing() {
        try {
            SecretKey k = wrapKey();
            KeyInfo info =
                (KeyInfo) SecretKeyFactory.getInstance(
                    k.getAlgorithm(), PROVIDER).getKeySpec(k, KeyInfo.class);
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
            } else {
                return info.isInsideSecureHardware() ? "secure-hardware" : "software";
            }
        } catch (Throwable t) {
            // The caller gets a readable string rather than an exception, for example
            // "unavailable: KeyStoreException".
            return "unavailable: " + t.getClass().getSimpleName();
        }
    }

    /** {@code [IV(12) | ct | tag(16)]} — the IV is picked by the
     *  keystore cipher. */
    public static byte[] seal(byte[] plaintext) throws Exception {
        Cipher c = Cipher.getInstance(XFORM);
        // No IV is passed in, so the keystore cipher generates one, and c.getIV() then reads it
        // back.
        c.init(Cipher.ENCRYPT_MODE, wrapKey());
        byte[] iv = c.getIV();
        if (iv.length != IV_LEN) throw new IllegalStateException("unexpected IV length " + iv.length);
        // doFinal returns the ciphertext with the 16-byte tag appended, so 100 bytes of plaintext
        // give 116 bytes here and 128 bytes after the IV is prepended.
        byte[] ct = c.doFinal(plaintext);
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return out;
    }

    public static byte[] open(byte[] sealed) throws Exception {
        // Only the IV length is checked here; doFinal rejects a remainder that is too short to
        // hold the tag or that fails tag verification.
        if (sealed.length <= IV_LEN) throw new IllegalArgumentException("sealed blob too short");
        Cipher c = Cipher.getInstance(XFORM);
        byte[] iv = new byte[IV_LEN];
        System.arraycopy(sealed, 0, iv, 0, IV_LEN);
        c.init(Cipher.DECRYPT_MODE, wrapKey(),
            new GCMParameterSpec(TAG_BITS, iv));
        // GCM verifies the tag before any plaintext is returned, so altered bytes or a different
        // key make this throw instead of returning data.
        return c.doFinal(sealed, IV_LEN, sealed.length - IV_LEN);
    }

    /** Creates a fifo at {@code runDir/name} and writes the plaintext
     *  into it from a daemon thread once a reader opens it. Any existing
     *  file of that name is deleted first. */
    public static File fifoForReading(File runDir, String name, byte[] plaintext) throws Exception {
        // fresh clears any old file of the same name, because mkfifo cannot create a node over an
        // existing path.
        File path = fresh(runDir, name);
        // Mode 0600 is octal: the owner may read and write the pipe, and no other user may.
        Os.mkfifo(path.getAbsolutePath(), 0600);
        // Opening a FIFO for writing blocks until a reader opens the other end, so the write runs
        // on its own thread and the path is returned at once.
        Thread writer = new Thread(() -> {
            try (OutputStream os = new FileOutputStream(path)) {
                os.write(plaintext);
            } catch (Throwable t) {
                Log.e(TAG, "fifo write", t);
            }
        }, "peelr-fifo-w");
        // As a daemon, a writer still blocked on a pipe that nobody opens does not keep the
        // process alive.
        writer.setDaemon(true);
        writer.start();
        return path;
    }

    /** Creates a fifo for another process to write into. Returns a
     *  {@link Collector} that resolves to the buffer once the writer
     *  closes the pipe. */
    public static Collector fifoForWriting(File runDir, String name) throws Exception {
        File path = fresh(runDir, name);
        // The Collector's thread starts blocking on the read end as soon as it is constructed, so
        // the other process can open the pipe for writing straight away.
        Os.mkfifo(path.getAbsolutePath(), 0600);
        return new Collector(path);
    }

    private static File fresh(File runDir, String name) {
        File f = new File(runDir, name);
        // The boolean result is ignored, so a missing file counts as already cleared.
        f.delete();
        return f;
    }

    /** Overwrite a file with zeros, fsync, then unlink. Best-effort:
     *  flash wear-leveling means the underlying storage may still hold
     *  the old contents. Errors are logged and swallowed; the file is
     *  deleted in any case. */
    public static void shred(File path) {
        try {
            // length() is 0 for a missing file, so nothing is written and only the delete below
            // runs.
            long size = path.length();
            if (size > 0) {
                // The zero buffer is capped at 64 KiB; a 150000-byte file is overwritten in writes
                // of 65536, 65536 and 18928 bytes.
                int chunk = (int) Math.min(size, 65536L);
                byte[] z = new byte[chunk];
                // Opening without append truncates the file, and the loop then rewrites the same
                // number of bytes with zeros from the start.
                try (FileOutputStream os = new FileOutputStream(path)) {
                    long remaining = size;
                    while (remaining > 0) {
                        int n = (int) Math.min(remaining, chunk);
                        os.write(z, 0, n);
                        remaining -= n;
                    }
                    // sync forces the zeros to storage before the unlink below.
                    os.getFD().sync();
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "shred failed for " + path.getName(), t);
        }
        // The delete sits outside the try, so it runs even when the overwrite threw.
        path.delete();
    }

    /** Async reader that drains a FIFO. */
    public static final class Collector {
        public final File path;
        private final Thread thread;
        /**
         * Both fields are written on the reader thread and read in await, hence volatile. bytes
         * stays null until the stream reaches end of file.
         */
        private volatile byte[] bytes;
        private volatile Throwable err;
        Collector(File path) {
            this.path = path;
            this.thread = new Thread(() -> {
                // Opening the read end blocks until some process opens the pipe for writing.
                try (InputStream is = new FileInputStream(path)) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[4096];
                    int n;
                    while ((n = is.read(b)) > 0) buf.write(b, 0, n);
                    bytes = buf.toByteArray();
                } catch (Throwable t) {
                    err = t;
                }
            }, "peelr-fifo-r");
            thread.setDaemon(true);
            thread.start();
        }
        /** Waits up to {@code ms} for the writer to close the fifo;
         *  returns null if nothing was read in time. */
        public byte[] await(long ms) throws Exception {
            // join(0) waits without limit. If the thread is still running when ms runs out, both
            // fields are still null and await returns null.
            thread.join(ms);
            // The reader's failure is rethrown with its cause attached, and it takes priority over
            // any partial result.
            if (err != null) throw new Exception("fifo read failed", err);
            return bytes;
        }
    }
}
