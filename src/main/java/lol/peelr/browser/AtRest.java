/*
 * Stores byte arrays in files sealed by SealedBox under an AES-256-GCM key kept in the Android
 * Keystore. key finds or creates that key for an alias. read loads a whole file and passes it to
 * SealedBox.open with that key. write seals first, then publishes through a synced temp file that
 * is renamed over the target. sweep deletes old or prefixed files from a directory, and files
 * resolves a name under the app's files directory.
 */
package lol.peelr.browser;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Convenience layer over {@link SealedBox}: the AES-GCM key is held in the Android Keystore
 * under a caller-chosen alias, and files are written atomically (temp, then rename).
 */
public final class AtRest {

    private static final String TAG = "PeelrAtRest";
    private static final String PROVIDER = "AndroidKeyStore";

    private AtRest() {
    }

    /** Fetch (or create) the device-bound AES key for {@code alias}. */
    static synchronized SecretKey key(String alias, boolean requireDeviceUnlocked) throws Exception {
        // The class-wide lock stops two callers from both finding the alias missing and both
        // generating a key for it.
        KeyStore ks = KeyStore.getInstance(PROVIDER);
        ks.load(null);
        // Only a secret-key entry is reused. requireDeviceUnlocked affects only a newly generated
        // key, so an existing key keeps the setting it was created with.
        KeyStore.Entry existing = ks.getEntry(alias, null);
        if (existing instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) existing).getSecretKey();
        }
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);
        // Below API 28 the unlocked-device requirement is not applied, and the key is generated
        // without it.
        if (requireDeviceUnlocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            b.setUnlockedDeviceRequired(true);
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        kg.init(b.build());
        return kg.generateKey();
    }

    /** Read and open a sealed file, or {@code null} if absent. */
    public static byte[] read(File file, String alias, boolean requireDeviceUnlocked, byte[] magic, byte[] aad) throws Exception {
        // An absent file returns null before the keystore is touched, so reading a missing file
        // never creates a key.
        if (!file.exists()) {
            return null;
        }
        byte[] box = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            // Loops because one read may return fewer bytes than asked for, and stops early at end
            // of stream.
            while (read < box.length) {
                int count = in.read(box, read, box.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
        }
        return SealedBox.open(key(alias, requireDeviceUnlocked), magic, aad, box);
    }

    /** Seal {@code plain} into {@code file} atomically (temp file, then rename). */
    public static void write(File file, String alias, boolean requireDeviceUnlocked, byte[] magic, byte[] aad, byte[] plain) throws Exception {
        // Sealing happens before any file is touched, so if it throws, neither the target nor a
        // temp file is changed.
        byte[] box = SealedBox.seal(key(alias, requireDeviceUnlocked), magic, aad, plain);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // The temp file sits in the target's own directory, so the rename stays within one
        // directory.
        File temp = new File(parent, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(box);
            // Forces the bytes to storage before the rename, so the target name never points at a
            // partly written file.
            out.getFD().sync();
        }
        // If the rename fails, the temp file stays behind. The next write truncates and reuses it.
        if (!temp.renameTo(file)) {
            throw new IllegalStateException("rename failed for " + file.getName());
        }
    }

    /** Delete the files in {@code dir} older than {@code maxAgeMs}. */
    public static int sweep(File dir, long maxAgeMs) {
        // An empty prefix matches every name.
        return sweep(dir, maxAgeMs, "");
    }

    /** Delete files whose name starts with {@code prefix}, older than {@code maxAgeMs} (use 0 to delete
     *  them regardless of age). */
    public static int sweep(File dir, long maxAgeMs, String prefix) {
        // A null dir, or one that cannot be listed, gives a null array and so returns 0.
        File[] children = dir == null ? null : dir.listFiles((folder, name) -> name.startsWith(prefix));
        if (children == null) {
            return 0;
        }
        int deleted = 0;
        long now = System.currentTimeMillis();
        for (File child : children) {
            // Only regular files are considered, and only successful deletes are counted. Example:
            // with maxAgeMs 3600000, a file modified 90 minutes ago gives 5400000 > 3600000, so it
            // is deleted.
            if (child.isFile() && (maxAgeMs == 0 || now - child.lastModified() > maxAgeMs) && child.delete()) {
                deleted++;
            }
        }
        if (deleted > 0) {
            Log.i(TAG, "swept " + deleted + " file(s) from " + dir.getName());
        }
        return deleted;
    }

    /** The file or directory called {@code name} under {@link Context#getFilesDir()}. */
    static File files(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }
}
