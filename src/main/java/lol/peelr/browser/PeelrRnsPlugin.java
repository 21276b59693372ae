/*
 * Runs one native Reticulum node through librns, loaded with JNA, and exposes it to the web layer
 * as Capacitor plugin methods. start writes a config file, creates the node, attaches a
 * keystore-sealed identity and starts it. It then launches a poll thread and, once a destination
 * exists, an announce thread. The poll thread drains native events and routes them. Link up/down
 * and response events wake a blocked rpcRequest through the linking and pending maps, keyed by hex
 * ids, while announces and incoming requests go to listeners under the name "rns". The node
 * handle, destination and polling flag are shared by plugin calls and both background threads;
 * stop clears polling, waits for both loops to exit, then destroys the destination and the node.
 */
package lol.peelr.browser;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.LongByReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * The Reticulum client inside Peelr. Owns one node at a time, runs it through
 * librns and relays requests, responses and events between the node and the
 * web layer.
 */
@CapacitorPlugin(name = "PeelrRns")
public class PeelrRnsPlugin extends Plugin {

    private static final String TAG = "PeelrRns";

    /** Default gateway, used when a call names none. */
    private static final String GATEWAY_HOST = "203.0.113.10";
    /**
     * Used by start when the call carries no port, and written into the config as target_port.
     */
    private static final int GATEWAY_PORT = 4242;

    /**
     * Passed as the direction argument to rns_destination_create in becomeAddressable.
     */
    private static final int DIR_SINGLE = 1;

    /**
     * APP_NAME and ASPECTS are handed to rns_destination_create together with the identity; the
     * aspects array is passed with its own length.
     */
    private static final String APP_NAME = "rspace";
    private static final String[] ASPECTS = { "sync" };

    /** How often we re-announce once an announce has gone out. */
    private static final long ANNOUNCE_INTERVAL_MS = 5 * 60 * 1000;

    /** The largest app_data payload read from one event. */
    private static final int MAX_RESPONSE_BYTES = 1 << 20;

    /**
     * Set at most once by lib(). When loading fails it stays null, and loadError keeps the reason
     * so later calls return null without retrying.
     */
    private Rns rns;
    private String loadError;
    /**
     * Handle of the running node, 0 when there is none. start sets it only after rns_node_start
     * succeeds, stop resets it, and the poll loop checks it on every pass.
     */
    private long node = 0;
    /**
     * Hex form of our destination hash, set by becomeAddressable. Null means the node is not
     * addressable, which status reports.
     */
    private String destinationHash;
    /** Our own destination handle. */
    private long destination = 0;
    /**
     * True while the poll thread should run. compareAndSet in startPolling keeps it to one thread,
     * stop clears it, and the announce loop also exits once it is false.
     */
    private final AtomicBoolean polling = new AtomicBoolean(false);

    /** Preference key for whether this device announces on the mesh. */
    private static final String PREF_REACHABLE = "reachable";
    /** The preferences file holding the mesh settings. */
    private static final String MESH_PREFS = "peelr-mesh";
    private Thread pollThread;
    private Thread announceThread;
    /**
     * The announce loop waits on this monitor; setReachable notifies it so a preference change
     * cuts a wait short.
     */
    private final Object reachLock = new Object();

    /** Whether this device should announce on the mesh. Defaults to true. */
    private boolean reachable() {
        // Read fresh from the preferences on every call, so the announce loop sees a setReachable
        // write at its next check without any cached copy.
        return getContext().getSharedPreferences(MESH_PREFS, Context.MODE_PRIVATE)
                .getBoolean(PREF_REACHABLE, true);
    }

    @PluginMethod
    public void setReachable(PluginCall call) {
        // getBoolean gives null when the key is absent, so a missing value is rejected rather than
        // defaulting.
        Boolean want = call.getBoolean("reachable");
        if (want == null) {
            call.reject("reachable must be true or false");
            return;
        }
        // apply persists asynchronously, but the in-memory preferences change at once, so the
        // announce loop woken below already reads the new value.
        getContext().getSharedPreferences(MESH_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(PREF_REACHABLE, want).apply();
        // Wake the announce loop so the change takes effect now rather than on
        // its next tick.
        synchronized (reachLock) { reachLock.notifyAll(); }
        JSObject out = new JSObject();
        out.put("reachable", want);
        call.resolve(out);
    }
    /**
     * Counts announce events handled by the poll thread. Each new value becomes that announce's
     * seq, and status reports the total.
     */
    private final AtomicLong announces = new AtomicLong();

    /** The last few announces heard, newest first. */
    private final Deque<JSObject> recent = new ArrayDeque<>();

    /** requestId (hex) -> the queue the polling thread hands the response to. */
    private final Map<String, BlockingQueue<byte[]>> pending =
            new ConcurrentHashMap<>();

    /** link_id (hex) -> who is waiting for it to come up. */
    private final Map<String, BlockingQueue<Boolean>> linking =
            new ConcurrentHashMap<>();

    /** The library, or null if it would not load. Loaded lazily on first use. */
    private synchronized Rns lib() {
        // Synchronized so two first calls cannot both load the library. Throwable is caught
        // because JNA reports a missing or incompatible library as an Error, such as
        // UnsatisfiedLinkError.
        if (rns == null && loadError == null) {
            try {
                rns = Native.load("rns", Rns.class);
            } catch (Throwable t) {
                loadError = t.getClass().getSimpleName() + ": " + t.getMessage();
                Log.e(TAG, "librns did not load", t);
            }
        }
        return rns;
    }

    /** Last error message from the library. */
    private String lastError() {
        // Copies the message into a 512-byte buffer and clamps the reported length to it; a
        // 700-byte message yields its first 512 bytes. Any exception, including rns still being
        // null, falls back to the fixed text.
        try {
            byte[] buf = new byte[512];
            LongByReference len = new LongByReference();
            if (rns.rns_last_error(buf, buf.length, len) == 0) {
                int n = (int) Math.min(len.getValue(), buf.length);
                return new String(buf, 0, n, StandardCharsets.UTF_8);
            }
        } catch (Throwable ignored) {
        }
        return "(no detail)";
    }

    /**
     * Encodes only the first len bytes, capped at the array length, as lowercase two-digit pairs;
     * len 2 over bytes 0x0a, 0xff gives "0aff". The pending and linking keys are built with this
     * on both sides, so they match only in this form.
     */
    private static String hex(byte[] b, long len) {
        int n = (int) Math.min(len, b.length);
        StringBuilder sb = new StringBuilder(n * 2);
        for (int i = 0; i < n; i++) sb.append(String.format("%02x", b[i]));
        return sb.toString();
    }

    /**
     * Decodes up to the first zero byte, or the whole array when there is none, so fixed-size
     * native char fields give their text without padding.
     */
    private static String cstr(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }

    /** Reports whether librns loads and whether its event layout matches the bundled ABI manifest. */
    @PluginMethod
    public void probe(PluginCall call) {
        JSObject out = new JSObject();
        // The ABI list is added before lib() is tried, so it is reported even when the library
        // fails to load.
        out.put("supportedAbis", String.join(", ", Build.SUPPORTED_ABIS));

        // Compare our RnsEvent size against the bundled ABI manifest.
        int expectedEvent = -1;
        // expectedEvent stays -1 when the manifest is missing or malformed, and that later forces
        // abiMatches to false.
        try (InputStream in = getContext().getAssets().open("rns-abi.json")) {
            byte[] buf = new byte[in.available()];
            in.read(buf);
            expectedEvent = new JSONObject(
                    new String(buf, StandardCharsets.UTF_8)).getInt("EVENT_SIZE");
        } catch (Exception e) {
            out.put("abiError", "manifest unreadable: " + e.getMessage());
        }

        Rns l = lib();
        if (l == null) {
            out.put("loaded", false);
            out.put("error", loadError);
            call.resolve(out);
            return;
        }
        out.put("loaded", true);
        out.put("version", l.rns_version() == null ? "" : l.rns_version());

        // Structure.size() derives the struct size from the declared field order and JNA's
        // platform alignment, so a field added or reordered on either side shows up here as a
        // mismatch.
        int ours = new RnsEvent().size();
        out.put("eventSize", ours);
        out.put("manifestEventSize", expectedEvent);
        // A match needs a positive manifest value, so an unreadable manifest never counts as
        // matching.
        out.put("abiMatches", expectedEvent > 0 && ours == expectedEvent);
        call.resolve(out);
    }

    /**
     * Bring the node up against the gateway. The call may carry {@code host}
     * and {@code port}; otherwise the defaults are used.
     */
    @PluginMethod
    public void start(PluginCall call) {
        Rns l = lib();
        if (l == null) {
            call.reject("librns not loaded: " + loadError);
            return;
        }
        // A second start returns the existing handle instead of creating another node, so only one
        // node exists at a time.
        if (node != 0) {
            JSObject out = new JSObject();
            out.put("alreadyRunning", true);
            out.put("node", node);
            call.resolve(out);
            return;
        }

        // A missing host or port falls back to the defaults; both values go as given into the
        // config text.
        String host = call.getString("host", GATEWAY_HOST);
        Integer port = call.getInt("port", GATEWAY_PORT);

        try {
            // The config is rewritten on every start, so host and port always reflect this call.
            // The same directory also holds the sealed identity.
            File storage = new File(getContext().getFilesDir(), "reticulum");
            storage.mkdirs();
            File config = new File(storage, "config");
            Files.write(config.toPath(),
                    reticulumConfig(host, port).getBytes(StandardCharsets.UTF_8));

            // A local handle is used until start succeeds, so a failed start leaves the field at 0
            // and later calls still see no node.
            long node = rns.rns_node_create(config.getAbsolutePath());
            if (node == 0) {
                call.reject("rns_node_create failed: " + lastError());
                return;
            }

            // Load or create the identity and set it before the node starts.
            IdentityResult who = loadOrCreateIdentity(rns, storage);
            // identity is 0 when neither loading nor generation worked. The node then starts
            // without one, and no destination is created.
            long identity = who.handle;
            boolean fresh = who.fresh;
            if (identity != 0) rns.rns_node_set_identity(node, identity);

            // On failure the error text is captured before the node is destroyed, and the field is
            // never set.
            int rc = rns.rns_node_start(node);
            if (rc != 0) {
                String err = lastError();
                rns.rns_node_destroy(node);
                call.reject("rns_node_start failed (" + rc + "): " + err);
                return;
            }
            this.node = node;

            // Polling must be on before becomeAddressable runs, because its announce loop exits as
            // soon as polling is false.
            startPolling();
            if (identity != 0) becomeAddressable(rns, node, identity);

            JSObject out = new JSObject();
            out.put("node", node);
            out.put("gateway", host + ":" + port);
            out.put("configPath", config.getAbsolutePath());
            out.put("identityFresh", fresh);
            // destinationHash is set only when becomeAddressable got a hash, so the destination is
            // otherwise absent from the result.
            if (destinationHash != null) out.put("destination", destinationHash);
            // Report how the identity key is stored.
            out.put("keyBacking", DeviceKeystore.backing());
            out.put("identityStorage", who.storage);
            if (who.warning != null) out.put("identityWarning", who.warning);
            if (identity != 0) {
                // Room for 96 bytes; the returned text is clamped to that length and trimmed of
                // surrounding whitespace.
                byte[] hash = new byte[96];
                LongByReference hl = new LongByReference();
                if (rns.rns_identity_hash(identity, hash, hash.length, hl) == 0)
                    out.put("identityHash", new String(hash, 0,
                            (int) Math.min(hl.getValue(), hash.length),
                            StandardCharsets.UTF_8).trim());
            }
            Log.i(TAG, "node " + node + " started against " + host + ":" + port);
            call.resolve(out);
        } catch (IOException e) {
            call.reject("could not write the Reticulum config: " + e.getMessage());
        } catch (Throwable t) {
            call.reject("start failed: " + t);
        }
    }

    /**
     * Create this node's inbound destination, register the request handler
     * on it and start the announce loop.
     */
    private void becomeAddressable(Rns l, long node, long identity) {
        // Failures here are only logged. The node keeps running without being addressable, and
        // start still resolves.
        try {
            // The handle goes straight into the field, which the announce loop reads on every
            // pass.
            destination = l.rns_destination_create(node, identity, APP_NAME, ASPECTS,
                    ASPECTS.length, DIR_SINGLE);
            if (destination == 0) {
                Log.w(TAG, "rns_destination_create failed: " + lastError());
                return;
            }

            // Report the destination hash as the library gives it.
            byte[] hash = new byte[RnsEvent.HASH_LEN];
            // If the hash call fails, destinationHash stays null and status reports the node as
            // not addressable.
            LongByReference hl = new LongByReference();
            if (l.rns_destination_hash(destination, hash, hash.length, hl) == 0)
                destinationHash = hex(hash, hl.getValue());

            // Registered once for this destination, before announcing begins.
            l.rns_destination_register_request_handler(destination, "/portico.v1");

            announceThread = new Thread(() -> {
                // Fast until it lands, slow after.
                long wait = 1500;
                // Backoff starts at 1.5 s and doubles after each failed announce up to 30 s,
                // giving 1.5, 3, 6, 12, 24, 30 s. The first success switches to the five-minute
                // interval.
                boolean landed = false;
                // Ends when stop clears polling and wakes the wait; a wait starts only while
                // polling is set, so that wake is never missed.
                while (polling.get() && destination != 0) {
                    try {
                        // While unreachable, park on the lock so that turning
                        // the mesh back on is immediate, then start fast again.
                        if (!reachable()) {
                            // The park is capped at a minute, so the loop still rechecks without a
                            // notify. Resetting wait restarts the fast schedule once the mesh is
                            // turned back on.
                            synchronized (reachLock) { if (polling.get()) reachLock.wait(60_000); }
                            wait = 1500;
                            continue;
                        }
                        // Announce without app_data.
                        int rc = l.rns_destination_announce(destination, null, 0);
                        if (rc == 0) {
                            if (!landed) Log.i(TAG, "announced " + destinationHash);
                            landed = true;
                            wait = ANNOUNCE_INTERVAL_MS;
                        } else {
                            Log.d(TAG, "announce not yet: " + lastError());
                            wait = Math.min(wait * 2, 30_000);
                        }
                        // Waiting on the lock rather than sleeping lets setReachable cut the
                        // interval short. Any wake simply loops, and the loop announces again if
                        // the device is reachable.
                        synchronized (reachLock) { if (polling.get()) reachLock.wait(wait); }
                    } catch (InterruptedException e) {
                        // Interruption or any unexpected error ends the loop for good; only
                        // another becomeAddressable call from start creates a new one.
                        return;
                    } catch (Throwable t) {
                        Log.e(TAG, "announce loop", t);
                        return;
                    }
                }
            }, "peelr-rns-announce");
            // A daemon thread, so it never keeps the process alive.
            announceThread.setDaemon(true);
            announceThread.start();
        } catch (Throwable t) {
            Log.e(TAG, "becomeAddressable", t);
        }
    }

    /**
     * Hand the library an identity that survives the node.
     *
     * <p>The stored blob is sealed by {@link DeviceKeystore}; the library
     * reads and writes the key through fifos that are deleted after use. A
     * plaintext identity from older releases is sealed and shredded first.
     * If the sealed identity cannot be loaded, a new one is generated.
     */
    private IdentityResult loadOrCreateIdentity(Rns l, File storage) {
        IdentityResult out = new IdentityResult();
        File sealedFile = new File(storage, "identity.sealed");
        File legacyFile = new File(storage, "identity");

        // Migration runs only while no sealed file exists, so a leftover plaintext file never
        // overwrites a sealed identity. If migration fails, the plaintext file stays and an
        // identity is generated below.
        if (legacyFile.exists() && !sealedFile.exists()) {
            try {
                Files.write(sealedFile.toPath(),
                        DeviceKeystore.seal(Files.readAllBytes(legacyFile.toPath())));
                // Shredding follows the sealed write, so a failed write leaves the original in
                // place.
                DeviceKeystore.shred(legacyFile);
                Log.i(TAG, "migrated a plaintext identity into the sealed store");
            } catch (Throwable t) {
                out.warning = "could not seal the existing identity: " + t;
                Log.w(TAG, "migration failed", t);
            }
        }

        if (sealedFile.exists()) {
            File fifo = null;
            try {
                // fifo is deleted in finally on every path, including the early return after a
                // successful load.
                fifo = DeviceKeystore.fifoForReading(storage, "id.in",
                        DeviceKeystore.open(Files.readAllBytes(sealedFile.toPath())));
                out.handle = l.rns_identity_load(fifo.getAbsolutePath());
                if (out.handle != 0) {
                    out.storage = "keystore-sealed";
                    return out;
                }
                // Falls through to generation; if sealing the new identity then succeeds, it
                // replaces this sealed file.
                out.warning = "sealed identity did not load: " + lastError();
            } catch (Throwable t) {
                out.warning = "could not open the sealed identity: " + t;
                Log.w(TAG, "unseal failed", t);
            } finally {
                if (fifo != null) fifo.delete();
            }
        }

        // Reached when there was no sealed file or it would not load.
        out.handle = l.rns_identity_generate();
        // With a 0 handle, storage stays "none" and start runs the node without an identity.
        if (out.handle == 0) {
            out.warning = "rns_identity_generate failed: " + lastError();
            return out;
        }
        out.fresh = true;

        File fifo = null;
        try {
            DeviceKeystore.Collector writer = DeviceKeystore.fifoForWriting(storage, "id.out");
            fifo = writer.path;
            // Save is called before await, so the library writes into the path while the collector
            // gathers the bytes, for up to 5000 ms.
            int rc = l.rns_identity_save(out.handle, writer.path.getAbsolutePath());
            byte[] key = writer.await(5000);
            // A nonzero rc, or a key that is null or empty, all count as failure and end in the
            // memory-only branch.
            if (rc != 0 || key == null || key.length == 0)
                throw new IllegalStateException("rns_identity_save produced nothing (rc=" + rc + ")");
            Files.write(sealedFile.toPath(), DeviceKeystore.seal(key));
            out.storage = "keystore-sealed";
        } catch (Throwable t) {
            // The identity stays usable in memory; report why it will not persist.
            out.storage = "memory-only";
            out.warning = "identity could not be sealed, so it will NOT survive a restart: " + t;
            Log.e(TAG, "sealing a new identity failed", t);
        } finally {
            if (fifo != null) fifo.delete();
        }
        return out;
    }

    /**
     * handle is 0 when no identity exists, and fresh marks a newly generated one. storage is
     * "keystore-sealed", "memory-only" or the initial "none", and warning explains any fallback.
     */
    private static final class IdentityResult {
        long handle;
        boolean fresh;
        String storage = "none";
        String warning;
    }

    /** A Reticulum config with one TCP client interface to the gateway. */
    private String reticulumConfig(String host, int port) {
        // Transport and instance sharing are off, and the only interface is one TCP client, so the
        // node reaches the mesh solely through the given host and port.
        return "# Written by Peelr on each start. Edits here are overwritten.\n"
                + "[reticulum]\n"
                + "  enable_transport = No\n"
                + "  share_instance = No\n"
                + "  panic_on_interface_error = No\n\n"
                + "[logging]\n"
                + "  loglevel = 3\n\n"
                + "[interfaces]\n"
                + "  [[rMesh Gateway]]\n"
                + "    type = TCPClientInterface\n"
                + "    interface_enabled = True\n"
                + "    target_host = " + host + "\n"
                + "    target_port = " + port + "\n"
                + "    ingress_control = No\n";
    }

    /**
     * Open a link to {@code dest}, send a request for {@code method} with
     * {@code params}, and resolve with the response body. {@code timeoutMs}
     * bounds both the link setup and the wait for the response.
     */
    @PluginMethod
    public void rpcRequest(PluginCall call) {
        Rns l = lib();
        if (l == null || node == 0) {
            call.reject("no node");
            return;
        }
        String dest = call.getString("dest");
        String method = call.getString("method");
        if (dest == null || method == null) {
            call.reject("dest and method are required");
            return;
        }
        // params is sent as raw UTF-8 text; when none is given, the body is the four characters
        // null.
        String params = call.getString("params", "null");
        // One timeout bounds three things: the link handshake, rns_link_request, and the response
        // wait. With the default of 15 s, the two Java waits can together take about 30 s.
        int timeout = call.getInt("timeoutMs", 15_000);

        // Must decode to exactly 16 bytes, that is 32 hex characters; odd lengths or non-hex
        // characters make unhex return null.
        byte[] destBytes = unhex(dest);
        if (destBytes == null || destBytes.length != RnsEvent.HASH_LEN) {
            call.reject("dest must be 16 hex-encoded bytes");
            return;
        }

        long link = 0;
        try {
            Log.i(TAG, "rpcRequest -> " + dest + " /" + method);
            // Wait for the handshake to complete before anything goes out. The queue keeps the
            // outcome when it comes before this thread waits.
            BlockingQueue<Boolean> wait = new ArrayBlockingQueue<>(1);
            String linkId;
            // The link is opened and its waiter registered under the lock handleEvent takes to
            // look the waiter up, so a link that comes up at once still finds it.
            synchronized (linking) {
                link = l.rns_link_open(node, destBytes);
                if (link == 0) {
                    String err = lastError();
                    Log.w(TAG, "rns_link_open failed: " + err);
                    call.reject("rns_link_open failed: " + err);
                    return;
                }

                // The hex link id is the key the poll thread uses to find this waiter when a kind
                // 2 or 3 event arrives.
                byte[] lid = new byte[RnsEvent.HASH_LEN];
                LongByReference lidLen = new LongByReference();
                linkId = l.rns_link_id(link, lid, lid.length, lidLen) == 0
                        ? hex(lid, lidLen.getValue()) : null;
                if (linkId == null) {
                    call.reject("rns_link_id failed: " + lastError());
                    return;
                }

                // Removed in finally, so a link event arriving later finds no waiter and is only
                // passed to listeners.
                linking.put(linkId, wait);
            }
            Boolean up;
            try {
                // Yields true when the link is established, false when it closed, or null on
                // timeout.
                up = wait.poll(timeout, TimeUnit.MILLISECONDS);
            } finally {
                linking.remove(linkId);
            }
            if (up == null) {
                call.reject("link did not establish within " + timeout + "ms");
                return;
            }
            if (!up) {
                call.reject("link failed to establish");
                return;
            }
            Log.i(TAG, "link " + link + " established (" + linkId.substring(0, 8) + "…)");

            byte[] body = params.getBytes(StandardCharsets.UTF_8);
            byte[] requestId = new byte[RnsEvent.HASH_LEN];
            LongByReference requestIdLen = new LongByReference();
            // The queue keeps a response that arrives before this thread waits. The entry is
            // removed in finally, so a response arriving after the timeout is dropped.
            BlockingQueue<byte[]> ch = new ArrayBlockingQueue<>(1);
            String rid;
            // Sent and registered under the lock handleEvent takes to look the waiter up, so an
            // immediate response still finds it.
            synchronized (pending) {
                // The library writes the new request's id into requestId. Its hex form is the key
                // handleEvent uses to deliver the kind 7 response.
                int rc = l.rns_link_request(node, link, "/" + method, body, body.length,
                        timeout, requestId, requestId.length, requestIdLen);
                if (rc != 0) {
                    String err = lastError();
                    Log.w(TAG, "rns_link_request rc=" + rc + ": " + err);
                    call.reject("rns_link_request failed (" + rc + "): " + err);
                    return;
                }
                rid = hex(requestId, requestIdLen.getValue());
                pending.put(rid, ch);
            }
            try {
                // Wait for the response, with its own deadline.
                byte[] response = ch.poll(timeout, TimeUnit.MILLISECONDS);
                if (response == null) {
                    Log.w(TAG, "rpcRequest timed out rid=" + rid);
                    call.reject("timed out after " + timeout + "ms");
                    return;
                }
                Log.i(TAG, "rpcRequest ok rid=" + rid + " " + response.length + " B");
                JSObject out = new JSObject();
                // Decoded as UTF-8; an empty response gives an empty string with bytes 0.
                out.put("body", new String(response, StandardCharsets.UTF_8));
                out.put("bytes", response.length);
                call.resolve(out);
            } finally {
                pending.remove(rid);
            }
        } catch (InterruptedException e) {
            // Also runs the finally below, so the link is still closed.
            call.reject("interrupted");
        } catch (Throwable t) {
            call.reject("rpcRequest: " + t);
        } finally {
            // Runs on every exit once the link is open, success or rejection, so each request uses
            // its own link.
            if (link != 0) l.rns_link_close(link);
        }
    }

    /** Answer a request that arrived over the mesh. */
    @PluginMethod
    public void rpcRespond(PluginCall call) {
        Rns l = lib();
        if (l == null || node == 0) {
            call.reject("no node");
            return;
        }
        // requestId is the hex value handleEvent put on the kind 6 event. A missing or malformed
        // id is rejected because unhex returns null for it.
        String requestId = call.getString("requestId");
        String body = call.getString("body", "");
        byte[] rid = unhex(requestId);
        if (rid == null) {
            call.reject("requestId must be hex");
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The decoded length is passed as is.
        int rc = l.rns_request_respond(node, rid, rid.length, bytes, bytes.length);
        if (rc != 0) {
            call.reject("rns_request_respond failed (" + rc + "): " + lastError());
            return;
        }
        JSObject out = new JSObject();
        out.put("sent", bytes.length);
        call.resolve(out);
    }

    private static byte[] unhex(String hex) {
        // Returns null for null, for odd length, or for any non-hex character. Otherwise each pair
        // becomes one byte; Character.digit accepts both cases, so "0aFF" gives 0x0a, 0xff.
        if (hex == null || hex.length() % 2 != 0) return null;
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) return null;
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** Node state, the interfaces the library reports, and recent announces. */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject out = new JSObject();
        // Fields that need no library call come first, so they are reported even when there is no
        // node.
        out.put("running", node != 0);
        out.put("announces", announces.get());
        out.put("destination", destinationHash);
        out.put("addressable", destinationHash != null);
        out.put("reachable", reachable());

        Rns l = lib();
        if (l == null || node == 0) {
            out.put("interfaces", new JSArray());
            call.resolve(out);
            return;
        }

        JSArray interfaces = new JSArray();
        boolean anyOnline = false;
        try {
            // Room for up to 8 interfaces; the library reports how many it filled.
            RnsIface[] buf = (RnsIface[]) new RnsIface().toArray(8);
            LongByReference total = new LongByReference();
            if (l.rns_interfaces(node, buf, buf.length, total) == 0) {
                // total may exceed the buffer; a report of 10 interfaces still yields 8 entries.
                long n = Math.min(total.getValue(), buf.length);
                for (int i = 0; i < n; i++) {
                    // Syncs this element from native memory before its Java fields are read.
                    buf[i].read();
                    JSObject iface = new JSObject();
                    iface.put("name", cstr(buf[i].name));
                    iface.put("type", cstr(buf[i].type_name));
                    iface.put("online", buf[i].online != 0);
                    iface.put("enabled", buf[i].enabled != 0);
                    iface.put("rxBytes", buf[i].rx_bytes);
                    iface.put("txBytes", buf[i].tx_bytes);
                    iface.put("rxPackets", buf[i].rx_packets);
                    iface.put("txPackets", buf[i].tx_packets);
                    // onMesh is true when at least one interface reports online.
                    anyOnline |= buf[i].online != 0;
                    interfaces.put(iface);
                }
            } else {
                out.put("interfacesError", lastError());
            }
        } catch (Throwable t) {
            out.put("interfacesError", String.valueOf(t));
        }
        out.put("interfaces", interfaces);
        out.put("onMesh", anyOnline);

        JSArray seen = new JSArray();
        // Synchronized because the poll thread changes the deque while this copies it.
        synchronized (recent) {
            for (JSObject a : recent) seen.put(a);
        }
        out.put("recentAnnounces", seen);
        call.resolve(out);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Clearing polling first makes the poll loop and the announce loop exit at their next
        // check. Both are waited for (the poll loop within its 1000 ms poll, the announce loop
        // woken from its wait), so neither uses the node or the destination after they are
        // destroyed, and a later start runs alone.
        polling.set(false);
        synchronized (reachLock) { reachLock.notifyAll(); }
        try {
            if (pollThread != null) pollThread.join();
            if (announceThread != null) announceThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Rns l = lib();
        if (l != null && destination != 0) l.rns_destination_destroy(destination);
        destination = 0;
        destinationHash = null;
        if (l != null && node != 0) {
            l.rns_node_stop(node);
            l.rns_node_destroy(node);
        }
        // Reset even when no library is loaded, so a later start creates a fresh node.
        node = 0;
        JSObject out = new JSObject();
        out.put("stopped", true);
        call.resolve(out);
    }

    private void startPolling() {
        // A second call is a no-op while a loop is already running.
        if (!polling.compareAndSet(false, true)) return;
        pollThread = new Thread(() -> {
            // One event struct is reused for every poll.
            RnsEvent ev = new RnsEvent();
            // One app_data buffer, reused for the life of the loop.
            final long appCap = MAX_RESPONSE_BYTES;
            // handleEvent caps its copy at the same size.
            Memory appBuf = new Memory(appCap);
            while (polling.get() && node != 0) {
                try {
                    // The pointer, capacity and zeroed length are written to native memory before
                    // every poll, because ev.read() replaces these fields with what the library
                    // left.
                    ev.app_data = appBuf;
                    ev.app_data_cap = appCap;
                    ev.app_data_len = 0;
                    ev.write();
                    // Waits up to 1000 ms. Any nonzero rc is treated as no event and loops, and
                    // that is how the loop notices polling or node changing.
                    int rc = rns.rns_event_poll(node, ev, 1000);
                    if (rc != 0) continue;
                    ev.read();
                    // Runs on this thread, so a slow listener delays every later event.
                    handleEvent(ev);
                } catch (Throwable t) {
                    // Errors are logged and followed by a 500 ms pause, so a persistent failure
                    // does not spin.
                    Log.e(TAG, "poll loop", t);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "peelr-rns-poll");
        pollThread.setDaemon(true);
        pollThread.start();
    }

    private void handleEvent(RnsEvent ev) {
        JSObject out = new JSObject();
        // kind is passed through unchanged, so listeners see the same numbers tested below.
        out.put("kind", ev.kind);
        if (ev.destination_hash_len > 0) {
            out.put("destination", hex(ev.destination_hash, ev.destination_hash_len));
        }
        // Masked so the byte reads as 0 to 255 rather than negative; a byte of -1 gives 255.
        out.put("hops", ev.hops & 0xff);

        byte[] appData = null;
        if (ev.app_data != null && ev.app_data_len > 0) {
            // Copies at most MAX_RESPONSE_BYTES, the buffer size set in startPolling. A larger reported
            // length copies only that much and marks the event truncated.
            int len = (int) Math.min(ev.app_data_len, MAX_RESPONSE_BYTES);
            appData = ev.app_data.getByteArray(0, len);
            if (ev.app_data_len > MAX_RESPONSE_BYTES) out.put("truncated", true);
        }

        String requestId = null;
        if (ev.request_id_len > 0) {
            requestId = hex(ev.request_id, ev.request_id_len);
        }
        if (requestId != null) out.put("requestId", requestId);

        // 2: link established, 3: link closed. Correlated by link id.
        if (ev.kind == 2 || ev.kind == 3) {
            // A link event without a link id, or one that nobody is waiting for, only goes to
            // listeners.
            String lid = ev.link_id_len > 0
                    ? hex(ev.link_id, ev.link_id_len) : null;
            // Looked up under the lock rpcRequest holds from opening the link to registering.
            BlockingQueue<Boolean> waiter;
            synchronized (linking) {
                waiter = lid == null ? null : linking.get(lid);
            }
            // The queue keeps the first outcome until rpcRequest takes it; true means established,
            // false means closed.
            if (waiter != null)
                waiter.offer(ev.kind == 2);
            notifyListeners("rns", out);
            return;
        }

        // 7: a response to one of our requests.
        if (ev.kind == 7) {
            // Looked up under the lock rpcRequest holds from sending to registering.
            BlockingQueue<byte[]> waiter;
            synchronized (pending) {
                waiter = requestId == null ? null : pending.get(requestId);
            }
            // An empty body is delivered as a zero-length array, so the waiter never confuses it
            // with the null of a timeout.
            if (waiter != null) waiter.offer(appData == null ? new byte[0] : appData);
            return; // consumed by rpcRequest, never surfaced to the host
        }

        // 6: an incoming request.
        if (ev.kind == 6) {
            // path is the native fixed-size string, cut at its first zero byte.
            out.put("path", cstr(ev.path));
            if (appData != null) out.put("body", new String(appData, StandardCharsets.UTF_8));
            Log.i(TAG, "request.incoming " + out.optString("path") + " rid=" + requestId);
            notifyListeners("rns", out);
            return;
        }

        // 1: an announce heard on the mesh.
        if (ev.kind == 1) {
            long n = announces.incrementAndGet();
            out.put("seq", n);
            synchronized (recent) {
                // Newest first, trimmed to the last 8 announces, which status copies out.
                recent.addFirst(out);
                while (recent.size() > 8) recent.removeLast();
            }
            Log.i(TAG, "announce #" + n + " from "
                    + out.optString("destination") + " hops=" + (ev.hops & 0xff));
        }
        // Announces and every kind not handled above reach listeners here, with whatever fields
        // were set above.
        notifyListeners("rns", out);
    }

    // ── JNA surface ─────────────────────────────────────────────────────────

    public interface Rns extends Library {
        /**
         * Methods bind by name to librns symbols. Node, identity, destination and link handles are
         * plain longs where 0 means failure, and callers treat an int result of 0 as success.
         */
        String rns_version();

        /**
         * The buffer-filling calls share one shape: a caller buffer, its capacity, and a
         * LongByReference that receives the length the library reports, which callers clamp to the
         * capacity.
         */
        int rns_last_error(byte[] buf, long bufLen, LongByReference required);

        long rns_node_create(String configPath);

        int rns_node_set_identity(long node, long identity);

        int rns_node_start(long node);

        int rns_node_stop(long node);

        int rns_node_destroy(long node);

        long rns_identity_generate();

        long rns_identity_load(String path);

        int rns_identity_save(long identity, String path);

        int rns_identity_hash(long identity, byte[] buf, long bufLen, LongByReference required);

        long rns_destination_create(long node, long identity, String appName,
                String[] aspects, long aspectsLen, int direction);

        int rns_destination_hash(long destination, byte[] buf, long bufLen, LongByReference required);

        int rns_destination_destroy(long destination);

        int rns_destination_announce(long destination, byte[] appData, long appDataLen);

        int rns_destination_register_request_handler(long destination, String path);

        /**
         * destHash must be 16 bytes; rpcRequest checks this before calling.
         */
        long rns_link_open(long node, byte[] destHash);

        int rns_link_id(long link, byte[] buf, long bufLen, LongByReference required);

        int rns_link_request(long node, long link, String path, byte[] data,
                long dataLen, int timeoutMs, byte[] requestId, long requestIdLen,
                LongByReference required);

        int rns_link_close(long link);

        int rns_request_respond(long node, byte[] requestId, long requestIdLen,
                byte[] response, long responseLen);

        /**
         * Fills up to bufLen structs and reports the total count, which may be larger.
         */
        int rns_interfaces(long node, RnsIface[] buf, long bufLen, LongByReference total);

        /**
         * Blocks up to timeoutMs. The caller must set the event's app_data pointer and capacity
         * beforehand.
         */
        int rns_event_poll(long node, RnsEvent event, int timeoutMs);
    }

    // Field order and names must match the native event struct exactly.
    public static class RnsEvent extends Structure {
        /**
         * Link, destination, identity and request ids sit in fixed 16-byte arrays; each has a _len
         * field giving how many bytes are valid.
         */
        public static final int HASH_LEN = 16;

        public int kind;
        public byte[] link_id = new byte[HASH_LEN];
        public long link_id_len;
        public byte[] destination_hash = new byte[HASH_LEN];
        public long destination_hash_len;
        public byte[] identity_hash = new byte[HASH_LEN];
        public long identity_hash_len;
        public byte[] request_id = new byte[HASH_LEN];
        public long request_id_len;
        /**
         * A signed Java byte, so readers mask it with 0xff.
         */
        public byte hops;
        public byte[] path = new byte[256];
        public int path_truncated;
        public byte[] error_message = new byte[256];
        public int error_message_truncated;
        /**
         * A caller-owned buffer. startPolling points it at its Memory and sets app_data_cap, and
         * the library fills it and sets app_data_len.
         */
        public Pointer app_data;
        public long app_data_len;
        public long app_data_cap;
        public int app_data_truncated;

        /**
         * Exposes JNA's protected fieldOffset, so a field's byte offset can be compared with the
         * native layout.
         */
        public int offsetOf(String name) {
            return fieldOffset(name);
        }

        @Override
        public List<String> getFieldOrder() {
            // This list, not the declaration order, sets the native layout; it must name every
            // public field exactly once.
            return Arrays.asList("kind", "link_id", "link_id_len", "destination_hash",
                    "destination_hash_len", "identity_hash", "identity_hash_len", "request_id",
                    "request_id_len", "hops", "path", "path_truncated",
                    "error_message", "error_message_truncated",
                    "app_data", "app_data_len", "app_data_cap", "app_data_truncated");
        }
    }

    // Field order and names must match the native interface stats struct.
    public static class RnsIface extends Structure {
        /**
         * Fixed, zero-padded byte arrays, decoded with cstr.
         */
        public byte[] name = new byte[96];
        public byte[] type_name = new byte[32];
        /**
         * ints used as booleans, where nonzero means true.
         */
        public int online;
        public int enabled;
        public long rx_bytes;
        public long tx_bytes;
        public long rx_packets;
        public long tx_packets;

        @Override
        protected List<String> getFieldOrder() {
            // Sets the layout of each element in the array passed to rns_interfaces.
            return Arrays.asList("name", "type_name", "online", "enabled",
                    "rx_bytes", "tx_bytes", "rx_packets", "tx_packets");
        }
    }
}
