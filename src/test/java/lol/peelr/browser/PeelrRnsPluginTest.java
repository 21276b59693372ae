/*
 * Drives the mesh plugin through the activity's bridge using the StartMesh harness. The harness
 * opens a local gateway port, posts plugin calls as JSON, and can raise a second node that talks
 * to the app's node. ok and err return a call's result or its rejection message. post returns a
 * callback id, and answer reads later results for that id, which is how both replies and listener
 * events arrive. Each test opens its own harness and closes it afterwards.
 */
package lol.peelr.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.jna.ptr.LongByReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import lol.peelr.browser.start.StartMesh;

/** The mesh plugin through MainActivity's bridge, posted as Capacitor's JS posts them. */
@RunWith(RobolectricTestRunner.class)
public class PeelrRnsPluginTest {
    /**
     * A new harness for each test, shared by the tests and the start helper.
     */
    private StartMesh m;

    @Before
    public void up() throws Exception {
        m = new StartMesh();
        m.open();
    }

    @After
    public void down() {
        m.close();
    }

    private JSONObject start() throws Exception {
        // Points the node's gateway interface at the harness's local port.
        return m.ok("start", "{\"host\":\"127.0.0.1\",\"port\":" + m.port + "}");
    }

    /** Probe, and calls that need a node before there is one. */
    @Test
    public void probeLoadsAndAbiMatchesNoNodeBeforeStart() throws Exception {
        // probe works without a node; calls that need a node answer "no node" until start.
        JSONObject p = m.ok("probe", "{}");
        assertTrue(p.getBoolean("loaded"));
        assertTrue(p.getBoolean("abiMatches"));
        assertEquals("no node", m.err("rpcRequest", "{\"dest\":\"00\",\"method\":\"x\"}"));
        assertEquals("no node", m.err("rpcRespond", "{\"requestId\":\"00\"}"));
    }

    /** Config from host/port, a plaintext identity sealed and shredded, one node only. */
    @Test
    public void startMigratesIdentityWritesConfigOnce() throws Exception {
        // A plaintext 64-byte identity is placed before start, so start must adopt it rather than
        // make a fresh one.
        File dir = new File(m.activity.getFilesDir(), "reticulum");
        dir.mkdirs();
        byte[] key = new byte[64];
        key[0] = 7;
        Files.write(new File(dir, "identity").toPath(), key);
        JSONObject s = start();
        assertTrue(s.getLong("node") != 0);
        assertTrue(s.getString("destination").matches("[0-9a-f]{32}"));
        assertFalse(s.toString(), s.getBoolean("identityFresh"));
        assertEquals("software", s.getString("keyBacking"));
        assertEquals("keystore-sealed", s.getString("identityStorage"));
        // The expected hash is the first 32 hex digits (16 bytes) of SHA-256 over the raw key;
        // %064x keeps the leading zeros before the cut.
        assertEquals(String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                .digest(key))).substring(0, 32), s.getString("identityHash"));
        // The plain identity file is gone and only the sealed copy remains.
        assertFalse(new File(dir, "identity").exists());
        assertTrue(new File(dir, "identity.sealed").exists());
        String config = new String(Files.readAllBytes(new File(s.getString("configPath")).toPath()));
        assertTrue(config.contains("target_host = 127.0.0.1\n"));
        assertTrue(config.contains("target_port = " + m.port + "\n"));
        // A second start while running reports alreadyRunning instead of making another node.
        assertTrue(start().getBoolean("alreadyRunning"));
        m.ok("stop", "{}");
        new File(dir, "identity.sealed").delete();
        // With the sealed identity removed after stop, the next start creates a fresh identity.
        assertTrue(start().getBoolean("identityFresh"));
    }

    /** Running, addressable, the gateway online, a second node's announce heard. */
    @Test
    public void statusShowsGatewayAndAnnounces() throws Exception {
        start();
        // peer raises the second node and returns its destination; heard waits until that node's
        // announce has reached the status.
        String peer = m.peer();
        JSONObject s = m.heard(peer);
        assertTrue(s.getBoolean("running"));
        assertTrue(s.getBoolean("addressable"));
        JSONObject gw = s.getJSONArray("interfaces").getJSONObject(0);
        assertEquals("rMesh Gateway", gw.getString("name"));
        assertTrue(gw.getBoolean("online"));
        // Received bytes above zero show that traffic actually crossed the gateway interface.
        assertTrue(gw.getLong("rxBytes") > 0);
    }

    /** Stored; a missing value is rejected; turning it back on wakes the announce loop. */
    @Test
    public void setReachableStoresAndRejectsMissing() throws Exception {
        String mine = start().getString("destination");
        m.peer();
        assertFalse(m.ok("setReachable", "{\"reachable\":false}").getBoolean("reachable"));
        assertFalse(m.ok("status", "{}").getBoolean("reachable"));
        // The default true passed to getBoolean means this only passes if false was really stored.
        assertFalse(m.activity.getSharedPreferences("peelr-mesh", Context.MODE_PRIVATE)
                .getBoolean("reachable", true));
        // A missing field is an error rather than being read as false.
        assertEquals("reachable must be true or false", m.err("setReachable", "{}"));
        m.ok("setReachable", "{\"reachable\":true}");
        // Re-enabling wakes announces: the peer's event of kind 1 carries this node's destination,
        // printed as 32 hex digits.
        assertEquals(mine, String.format("%032x", new BigInteger(1, m.peerEvent(1).destination_hash)));
    }

    /** The second node's answer comes back; a short dest is refused. */
    @Test
    public void rpcRequestReturnsPeerBody() throws Exception {
        start();
        String peer = m.peer();
        m.heard(peer);
        // A destination must be 16 bytes, which is 32 hex digits.
        assertEquals("dest must be 16 hex-encoded bytes",
                m.err("rpcRequest", "{\"dest\":\"abcd\",\"method\":\"echo\"}"));
        String id = m.post("rpcRequest", "{\"dest\":\"" + peer + "\",\"method\":\"echo\",\"params\":\"ping\"}");
        // The request as the peer received it; the path is trimmed of padding and the params
        // arrive as the first app_data entry.
        PeelrRnsPlugin.RnsEvent q = m.peerEvent(6);
        assertEquals("/echo", new String(q.path).trim());
        assertEquals("ping", q.app_data.getString(0));
        byte[] pong = "pong".getBytes();
        // The peer answers through the native API with the 16-byte request id and the 4-byte body;
        // 0 means success.
        assertEquals(0, m.rns.rns_request_respond(m.peerNode, q.request_id, 16, pong, 4));
        // Only after the peer responds does the posted rpcRequest call get its answer.
        JSONObject a = m.answer(id);
        assertEquals("pong", a.getJSONObject("data").getString("body"));
    }

    /** A request to Peelr's destination reaches listeners as rns; rpcRespond answers it. */
    @Test
    public void incomingRequestReachesListenersAndRpcRespondAnswers() throws Exception {
        String mine = start().getString("destination");
        String listener = m.post("addListener", "{\"eventName\":\"rns\"}");
        m.peer();
        // The peer opens a link to this node's destination, over which the request below is sent.
        long link = m.link(mine);
        byte[] rid = new byte[16];
        // 5000 is the request timeout in milliseconds; rid receives the 16-byte request id.
        assertEquals(0, m.rns.rns_link_request(m.peerNode, link, "/portico.v1", "hi".getBytes(), 2,
                5000, rid, 16, new LongByReference()));
        JSONObject ev;
        // Listener events of other kinds are skipped until a request (kind 6) arrives.
        do ev = m.answer(listener).getJSONObject("data"); while (ev.getInt("kind") != 6);
        assertEquals("/portico.v1", ev.getString("path"));
        assertEquals("hi", ev.getString("body"));
        // sent counts the body bytes: "yes" is 3.
        assertEquals(3, m.ok("rpcRespond", "{\"requestId\":\"" + ev.getString("requestId")
                + "\",\"body\":\"yes\"}").getInt("sent"));
        // The peer sees the response as an event of kind 7.
        assertEquals("yes", m.peerEvent(7).app_data.getString(0));
        assertEquals("requestId must be hex", m.err("rpcRespond", "{\"requestId\":\"xyz\"}"));
    }

    /** The node and its destination go away; calls needing it are refused, and a new start makes one. */
    @Test
    public void stopEndsTheNode() throws Exception {
        // The handle is kept to show that a restart yields a different node.
        long first = start().getLong("node");
        assertTrue(m.ok("stop", "{}").getBoolean("stopped"));
        JSONObject s = m.ok("status", "{}");
        assertFalse(s.getBoolean("running"));
        assertFalse(s.getBoolean("addressable"));
        assertEquals(0, s.getJSONArray("interfaces").length());
        assertEquals("no node", m.err("rpcRequest", "{\"dest\":\"00\",\"method\":\"x\"}"));
        JSONObject again = start();
        // A start after stop is a fresh start, so the reply has no alreadyRunning key at all.
        assertFalse(again.has("alreadyRunning"));
        assertTrue(again.getLong("node") != first);
    }
}
