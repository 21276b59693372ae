/*
 * Keeps each passkey's metadata as a sealed JSON record under the app's files directory, one file
 * per credential named by its base64url id. A write seals the JSON with PasskeyVault using
 * associated data derived from that name, writes it to a temp file, syncs it and renames it into
 * place. A read opens the file under the same associated data and then compares the record's own
 * id with the name. Older .sealed files, opened through DeviceKeystore, are rewritten in the new
 * format the first time they are read. sweep ties the store to the Android keystore, removing
 * records and keys that lack their partner.
 */
package lol.peelr.browser.passkey;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lol.peelr.browser.DeviceKeystore;

import org.json.JSONObject;

/**
 * Passkey records sealed with {@link PasskeyVault}, one file per credential
 * id. Legacy {@code .sealed} records are migrated when read.
 */
public final class CredentialStore {
    private static final String TAG = "PeelrPasskeys";

    private final File dir;

    public CredentialStore(Context ctx) {
        dir = new File(ctx.getFilesDir(), "passkeys");
        // The result is ignored; if the directory cannot be made, listFiles later returns null and
        // the store reads as empty.
        dir.mkdirs();
    }

    private static final String PK2_SUFFIX = ".pk2";
    private static final String SEALED_SUFFIX = ".sealed";

    private File pk2File(String idB64) { return new File(dir, idB64 + PK2_SUFFIX); }
    private File sealedFile(String idB64) { return new File(dir, idB64 + SEALED_SUFFIX); }

    /** Seals the record into a temp file, syncs it and renames it into place.
     *  The file is named after the credential id, which {@link #load} checks
     *  against the record's content. */
    public synchronized void put(Record r) throws Exception {
        String name = r.idB64();
        // load opens each file with aad of the name it looked up, so both sides must derive it
        // from the same idB64.
        byte[] sealed = PasskeyVault.seal(r.toJson(), PasskeyVault.aad(name));
        File tmp = new File(dir, name + ".tmp");
        try (FileOutputStream f = new FileOutputStream(tmp)) {
            f.write(sealed);
            // Syncing before the rename puts the bytes on disk before the file takes its final
            // name.
            f.getFD().sync();
        }
        // A failed rename throws before the next step, so the legacy .sealed file is deleted only
        // after the new file is in place.
        if (!tmp.renameTo(pk2File(name))) throw new IllegalStateException("rename failed");
        // A record that used to live as .sealed is now superseded.
        sealedFile(name).delete();
    }

    public synchronized Record get(byte[] credentialId) {
        // Lookup is by file name; a missing, unreadable or mismatched record comes back as null.
        return load(B64.url(credentialId));
    }

    public synchronized List<Record> forRp(String rpId) {
        List<Record> out = new ArrayList<>();
        // Every record is opened to filter by rpId, so the cost grows with the total number of
        // passkeys. The rpId match is exact.
        for (Record r : all()) if (r.rpId.equals(rpId)) out.add(r);
        return out;
    }

    public synchronized List<Record> all() {
        List<Record> out = new ArrayList<>();
        for (String id : ids()) {
            // load can migrate a legacy record while listing, so this read may also write files.
            Record r = load(id);
            if (r != null) out.add(r);
        }
        return out;
    }

    public synchronized void delete(byte[] credentialId) {
        String name = B64.url(credentialId);
        // Both the current and the legacy file.
        pk2File(name).delete();
        sealedFile(name).delete();
    }

    /**
     * Removes records whose signing key is gone and keystore keys that no
     * record points at. Returns how many were removed.
     */
    public synchronized int sweep() {
        int removed = 0;
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore is loaded with null because it takes no input stream.
            ks.load(null);
            Set<String> known = new HashSet<>();
            for (String id : ids()) {
                known.add(id);
                // A record whose signing-key alias is missing cannot be used to sign, so the
                // record is deleted and PasskeyKeys.delete is called for its id.
                if (!ks.containsAlias(PasskeyKeys.sigAlias(B64.fromUrl(id)))) {
                    Log.i(TAG, "sweep: record without a key, removing");
                    delete(B64.fromUrl(id));
                    PasskeyKeys.delete(B64.fromUrl(id));
                    removed++;
                }
            }
            // An orphaned key is only removed once it is ten minutes old, so a
            // key whose record is still being written survives.
            final long ORPHAN_KEY_GRACE_MS = 10 * 60 * 1000L;
            long now = System.currentTimeMillis();
            // Only aliases that credIdOfAlias maps to a credential id are considered, so keystore
            // entries it does not recognise are left alone.
            for (String alias : Collections.list(ks.aliases())) {
                String credId = PasskeyKeys.credIdOfAlias(alias);
                if (credId == null || known.contains(credId)) continue;
                Date created = ks.getCreationDate(alias);
                // A key with no creation date gets no grace period and is deleted.
                if (created != null && now - created.getTime() < ORPHAN_KEY_GRACE_MS) continue;
                ks.deleteEntry(alias);
                Log.i(TAG, "sweep: key without a record, removing");
                removed++;
            }
        } catch (Exception e) {
            // A broken keystore skips the sweep rather than failing the store.
            Log.w(TAG, "sweep skipped", e);
        }
        return removed;
    }

    /** Credential IDs present on disk, legacy files included. */
    private List<String> ids() {
        // Stems, de-duplicated: both formats of one record must not appear twice.
        Set<String> seen = new LinkedHashSet<>();
        File[] files = dir.listFiles();
        // listFiles returns null when the directory is missing or cannot be listed.
        if (files == null) return new ArrayList<>();
        for (File f : files) {
            String n = f.getName();
            // Files of any other suffix, such as .tmp, are skipped, so a half-written record is
            // never listed.
            if (n.endsWith(PK2_SUFFIX)) seen.add(n.substring(0, n.length() - PK2_SUFFIX.length()));
            else if (n.endsWith(SEALED_SUFFIX)) seen.add(n.substring(0, n.length() - SEALED_SUFFIX.length()));
        }
        return new ArrayList<>(seen);
    }

    private Record load(String expectIdB64) {
        try {
            File pk2 = pk2File(expectIdB64);
            // The .pk2 file wins when both exist. The .sealed copy is then ignored here and
            // removed by the next put or delete.
            if (pk2.exists()) {
                return check(expectIdB64,
                        Record.fromJson(PasskeyVault.open(read(pk2), PasskeyVault.aad(expectIdB64))));
            }
            File old = sealedFile(expectIdB64);
            if (!old.exists()) return null;
            // v1 → v2: read under the old envelope, write under the new one.
            Record r = check(expectIdB64, Record.fromJson(DeviceKeystore.open(read(old))));
            if (r != null) {
                // put re-enters this instance's lock, which the calling thread already holds. A
                // failed migration is only logged: the record is still returned from the legacy
                // file, and the next read tries again.
                try { put(r); }
                catch (Exception e) { Log.w(TAG, "v1→v2 migration deferred", e); }
            }
            return r;
        } catch (Exception e) {
            // An unreadable record is treated as absent.
            Log.w(TAG, "unreadable credential record", e);
            return null;
        }
    }

    private static Record check(String expectIdB64, Record r) {
        // Rejects a record that sits under another id's file name, e.g. a legacy file copied to a
        // different name.
        if (!expectIdB64.equals(r.idB64())) {
            Log.w(TAG, "record does not match its file; ignored");
            return null;
        }
        return r;
    }

    private static byte[] read(File f) throws Exception {
        // The array is sized from the file length, and the loop runs because one read may return
        // fewer bytes than asked.
        byte[] b = new byte[(int) f.length()];
        try (FileInputStream in = new FileInputStream(f)) {
            int off = 0;
            while (off < b.length) {
                int n = in.read(b, off, b.length - off);
                if (n < 0) break;
                off += n;
            }
        }
        return b;
    }

    /** One stored discoverable credential. */
    public static final class Record {
        public final byte[] credentialId;   // raw
        public final String rpId;
        /** Raw user handle. */
        public final byte[] userHandle;
        public final String userName;       // may be empty
        public final String displayName;    // may be empty
        public final long createdAt;

        public Record(byte[] credentialId, String rpId, byte[] userHandle,
                      String userName, String displayName, long createdAt) {
            this.credentialId = credentialId;
            this.rpId = rpId;
            this.userHandle = userHandle;
            this.userName = userName;
            this.displayName = displayName;
            this.createdAt = createdAt;
        }

        public String idB64() { return B64.url(credentialId); }

        byte[] toJson() throws Exception {
            JSONObject o = new JSONObject();
            // The id is stored inside the record so check can compare it with the file name.
            o.put("v", 2);
            o.put("id", B64.url(credentialId));
            o.put("rpId", rpId);
            o.put("user", B64.url(userHandle));
            o.put("name", userName);
            o.put("displayName", displayName);
            o.put("createdAt", createdAt);
            return o.toString().getBytes(StandardCharsets.UTF_8);
        }

        static Record fromJson(byte[] b) throws Exception {
            JSONObject o = new JSONObject(new String(b, StandardCharsets.UTF_8));
            // name and displayName default to empty and createdAt to 0 when absent. id, rpId and
            // user are required and throw if missing, which load treats as an unreadable record.
            return new Record(B64.fromUrl(o.getString("id")), o.getString("rpId"),
                    B64.fromUrl(o.getString("user")), o.optString("name", ""),
                    o.optString("displayName", ""), o.optLong("createdAt", 0));
        }
    }
}
