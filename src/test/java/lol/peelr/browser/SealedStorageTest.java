/*
 * Tests sealing data with keys held in the AndroidKeyStore provider. AtRest writes a file under a
 * magic header, a key alias and AAD, reads it back, and deletes old files. DeviceKeystore seals
 * and opens blobs, passes bytes through named pipes, and overwrites a file before deleting it. The
 * keystore is installed and emptied before each test.
 */
package lol.peelr.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.AEADBadTagException;

import lol.peelr.browser.stubs.KeystoreProvider;

/** Sealed storage on the AndroidKeyStore stand-in: AtRest files and DeviceKeystore blobs and pipes. */
@RunWith(RobolectricTestRunner.class)
public class SealedStorageTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The header every sealed file starts with; a file without it is refused with
     * IllegalArgumentException before any decryption.
     */
    private static final byte[] MAGIC = "PSB1".getBytes(StandardCharsets.UTF_8);

    @Before
    public void keystore() {
        KeystoreProvider.install();
        KeystoreProvider.reset();
    }

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** AtRest: a sealed file reads back; other AAD, another alias's key, a foreign file are refused. */
    @Test
    public void atRestWritesThenReadsSealedFile() throws Exception {
        File f = AtRest.files(ctx, "sites/perm.bin");
        // A missing file reads as null.
        assertNull(AtRest.read(f, "peelr.sites", true, MAGIC, b("sites")));
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        assertFalse("reading a missing file makes no key", ks.containsAlias("peelr.sites"));

        AtRest.write(f, "peelr.sites", true, MAGIC, b("sites"), b("camera=allow"));
        // 4 bytes of magic + 12 + the 12 bytes of "camera=allow" + a 16-byte tag = 44 bytes.
        assertEquals(MAGIC.length + 12 + 12 + 16, f.length());
        // The write goes through a .tmp sibling, and the temporary file is gone afterwards.
        assertFalse(new File(f.getParentFile(), "perm.bin.tmp").exists());
        assertArrayEquals(b("camera=allow"), AtRest.read(f, "peelr.sites", true, MAGIC, b("sites")));
        // Other AAD, or the key of another alias, fails authentication rather than returning wrong
        // bytes.
        assertThrows(AEADBadTagException.class, () -> AtRest.read(f, "peelr.sites", true, MAGIC, b("other")));
        assertThrows(AEADBadTagException.class, () -> AtRest.read(f, "peelr.other", true, MAGIC, b("sites")));

        File foreign = AtRest.files(ctx, "sites/foreign.bin");
        try (FileOutputStream out = new FileOutputStream(foreign)) {
            out.write(b("XXXX, not a sealed box but long enough for one"));
        }
        // The foreign file lacks the magic, so it is refused as a format error, not as a tag
        // failure.
        assertThrows(IllegalArgumentException.class,
                () -> AtRest.read(foreign, "peelr.sites", true, MAGIC, b("sites")));
    }

    /** AtRest.sweep: only regular files older than the age, or all prefixed files at age 0. */
    @Test
    public void sweepDeletesOldAndPrefixedFiles() throws Exception {
        File dir = AtRest.files(ctx, "captures");
        File old = new File(dir, "cap-old.jpg"), fresh = new File(dir, "cap-new.jpg"),
                other = new File(dir, "keep.txt"), sub = new File(dir, "cap-dir");
        // A prefixed directory, to show that sweeps only delete regular files.
        assertTrue(sub.mkdirs());
        for (File f : new File[] {old, fresh, other}) assertTrue(f.createNewFile());
        long hour = 3_600_000L;
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * hour));
        assertTrue(other.setLastModified(System.currentTimeMillis() - 2 * hour));

        // With an age of one hour only the two-hour-old prefixed file goes; keep.txt is just as
        // old but lacks the prefix.
        assertEquals(1, AtRest.sweep(dir, hour, "cap-"));
        assertFalse(old.exists());
        assertTrue(fresh.exists() && other.exists());
        // Age 0 removes every prefixed regular file; the cap-dir directory survives.
        assertEquals(1, AtRest.sweep(dir, 0, "cap-"));
        assertFalse(fresh.exists());
        assertTrue(sub.exists());
        // Without a prefix any file old enough qualifies, so keep.txt goes.
        assertEquals(1, AtRest.sweep(dir, hour));
        assertFalse(other.exists());
        // A null directory deletes nothing and returns 0.
        assertEquals(0, AtRest.sweep(null, 0));
    }

    /** DeviceKeystore: seal/open, backing, both fifos with another thread at the far end, shred. */
    @Test
    public void deviceKeystoreSealsPipesAndShreds() throws Exception {
        byte[] sealed = DeviceKeystore.seal(b("identity"));
        // 12 + 8 bytes of "identity" + a 16-byte tag = 36.
        assertEquals(12 + 8 + 16, sealed.length);
        assertArrayEquals(b("identity"), DeviceKeystore.open(sealed));
        // Byte 20 is the first byte of the final 16, so this flip breaks authentication.
        sealed[20] ^= 1;
        assertThrows(AEADBadTagException.class, () -> DeviceKeystore.open(sealed));
        // 12 bytes cannot hold a sealed box, so this is refused as malformed.
        assertThrows(IllegalArgumentException.class, () -> DeviceKeystore.open(new byte[12]));
        assertEquals("software", DeviceKeystore.backing());

        File run = AtRest.files(ctx, "run");
        run.mkdirs();
        File stale = new File(run, "in");
        // A regular file already sits at the pipe's path; fifoForReading must replace it with a
        // pipe.
        assertTrue(stale.createNewFile());
        // The pipe yields the given bytes once to whoever opens it for reading.
        File in = DeviceKeystore.fifoForReading(run, "in", b("config"));
        try (InputStream r = new BufferedInputStream(new FileInputStream(in))) {
            assertArrayEquals(b("config"), r.readAllBytes());
        }
        DeviceKeystore.Collector c = DeviceKeystore.fifoForWriting(run, "out");
        // The writer opens the pipe on another thread, because opening a pipe waits until both
        // ends are open.
        Thread writer = new Thread(() -> {
            try (FileOutputStream w = new FileOutputStream(c.path)) {
                w.write(b("reply"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        // await gives the bytes written, waiting at most 5000 ms.
        assertArrayEquals(b("reply"), c.await(5000));

        File secret = new File(run, "identity.plain");
        try (FileOutputStream out = new FileOutputStream(secret)) {
            out.write(new byte[70000]);
            out.write(b("key"));
        }
        // The handle is opened before shred, so the unlinked file can still be read to see what
        // shred left in it.
        try (RandomAccessFile still = new RandomAccessFile(secret, "r")) {
            DeviceKeystore.shred(secret);
            assertFalse(secret.exists());
            byte[] left = new byte[(int) still.length()];
            still.readFully(left);
            assertEquals(70003, left.length);
            // After deletion all 70003 bytes read back as zeros: the content was overwritten
            // before the unlink.
            assertArrayEquals(new byte[70003], left);
        }
    }
}
