package lol.peelr.browser.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.ptr.LongByReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import lol.peelr.browser.PeelrRnsPlugin;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;

/**
 * Starts MainActivity through the manifest with a relay (target/native/relay, the mesh gateway
 * stand-in) on a free 127.0.0.1 port, and calls the PeelrRns plugin as the page's JavaScript does:
 * a message posted on the bridge's {@code androidBridge} channel, the answer read from what the
 * bridge replies to the page. A second node is the librns stand-in driven through
 * {@link PeelrRnsPlugin.Rns}. Run with {@code mvn -q test -Dtest=StartMesh#main}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMesh {
    public Process relay;
    public int port;
    public Activity activity;
    public PeelrRnsPlugin.Rns rns;
    public long peerNode;
    private WebView web;
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private String seen;
    private int ids;
    private final Memory mem = new Memory(1 << 16);

    /** Peelr and a second node: start, status, rpcRequest, rpcRespond, stop, and two refusals. */
    @Test
    public void main() throws Exception {
        try {
            open();
            show("probe", "{}");
            show("rpcRequest", "{\"dest\":\"00\",\"method\":\"echo\"}");
            String mine = show("start", "{\"host\":\"127.0.0.1\",\"port\":" + port + "}")
                    .getJSONObject("data").getString("destination");
            String peer = peer();
            System.out.println("second node: " + peer);
            heard(peer);
            show("status", "{}");
            show("rpcRequest", "{\"dest\":\"abcd\",\"method\":\"echo\"}");
            String id = post("rpcRequest", "{\"dest\":\"" + peer + "\",\"method\":\"echo\",\"params\":\"ping\"}");
            PeelrRnsPlugin.RnsEvent q = peerEvent(6);
            System.out.println("second node got " + new String(q.path).trim() + " " + q.app_data.getString(0)
                    + ", answers pong");
            rns.rns_request_respond(peerNode, q.request_id, 16, "pong".getBytes(), 4);
            System.out.println("rpcRequest -> " + answer(id));

            String listener = post("addListener", "{\"eventName\":\"rns\"}");
            long link = link(mine);
            rns.rns_link_request(peerNode, link, "/portico.v1", "hello".getBytes(), 5, 5000,
                    new byte[16], 16, new LongByReference());
            JSONObject ev;
            do ev = answer(listener).getJSONObject("data"); while (ev.getInt("kind") != 6);
            System.out.println("rns event -> " + ev);
            show("rpcRespond", "{\"requestId\":\"" + ev.getString("requestId") + "\",\"body\":\"hi back\"}");
            System.out.println("second node got response: " + peerEvent(7).app_data.getString(0));
            show("stop", "{}");
            show("status", "{}");
        } finally {
            close();
        }
    }

    private JSONObject show(String method, String options) throws Exception {
        JSONObject a = answer(post(method, options));
        System.out.println(method + " " + options + " -> " + a);
        return a;
    }

    /** Starts the relay and MainActivity (through the manifest's launcher entry). */
    public void open() throws Exception {
        relay = new ProcessBuilder("target/native/relay", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(relay.getInputStream())).readLine();
        System.out.println(line);
        port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
        PackageInfo webview = new PackageInfo(); // Capacitor checks the system WebView's version
        webview.packageName = "com.google.android.webview";
        webview.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webview);
        activity = Start.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        web = ((BridgeActivity) activity).getBridge().getWebView();
        rns = Native.load("rns", PeelrRnsPlugin.Rns.class);
    }

    public void close() {
        if (peerNode != 0) rns.rns_node_destroy(peerNode);
        if (relay != null) relay.destroy();
    }

    /** Posts a plugin call the way Capacitor's JS does; gives its callbackId. */
    public String post(String method, String options) throws Exception {
        String id = "cb" + (++ids);
        try {
            SupportLibReflectionUtil.post(web, "androidBridge", "https://localhost", true, "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"PeelrRns\","
                    + "\"methodName\":\"" + method + "\",\"options\":" + options + "}", replies::add);
        } catch (Throwable t) {
            throw new Exception(t);
        }
        return id;
    }

    /** The next message the bridge sends the page for this callbackId, through its reply proxy. */
    public JSONObject answer(String id) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            for (String r : replies)
                if (r.contains("\"callbackId\":\"" + id + "\"")) {
                    replies.remove(r);
                    return new JSONObject(r);
                }
            // Before the bridge holds the reply proxy (the first call), it evaluates
            // window.Capacitor.fromNative(...) in the page instead.
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js != seen && js.contains("\"callbackId\":\"" + id + "\"")) {
                seen = js;
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            if (main.isIdle()) Thread.sleep(10); else main.runOneTask();
        }
        throw new AssertionError("no answer for " + id);
    }

    public JSONObject ok(String method, String options) throws Exception {
        JSONObject a = answer(post(method, options));
        if (!a.getBoolean("success")) throw new AssertionError(method + ": " + a);
        return a.getJSONObject("data");
    }

    public String err(String method, String options) throws Exception {
        JSONObject a = answer(post(method, options));
        if (a.getBoolean("success")) throw new AssertionError(method + " succeeded: " + a);
        return a.getJSONObject("error").getString("message");
    }

    /** A second node on Peelr's config (so the same relay), announcing a destination with /echo. */
    public String peer() throws Exception {
        peerNode = rns.rns_node_create(new File(activity.getFilesDir(), "reticulum/config").getPath());
        long id = rns.rns_identity_generate();
        rns.rns_node_set_identity(peerNode, id);
        rns.rns_node_start(peerNode);
        long dest = rns.rns_destination_create(peerNode, id, "peer", new String[] {"echo"}, 1, 1);
        rns.rns_destination_register_request_handler(dest, "/echo");
        while (rns.rns_destination_announce(dest, null, 0) != 0) Thread.sleep(20);
        byte[] h = new byte[16];
        rns.rns_destination_hash(dest, h, 16, new LongByReference());
        StringBuilder sb = new StringBuilder();
        for (byte b : h) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Peelr's status once its recent announces hold dest. */
    public JSONObject heard(String dest) throws Exception {
        for (int i = 0; i < 100; i++) {
            JSONObject s = ok("status", "{}");
            JSONArray a = s.getJSONArray("recentAnnounces");
            for (int j = 0; j < a.length(); j++)
                if (dest.equals(a.getJSONObject(j).optString("destination"))) return s;
            Thread.sleep(100);
        }
        throw new AssertionError("announce of " + dest + " not heard");
    }

    /** The second node's next event of this kind, others skipped. */
    public PeelrRnsPlugin.RnsEvent peerEvent(int kind) {
        PeelrRnsPlugin.RnsEvent ev = new PeelrRnsPlugin.RnsEvent();
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            mem.clear();
            ev.app_data = mem;
            ev.app_data_cap = mem.size() - 1;
            ev.write();
            if (rns.rns_event_poll(peerNode, ev, 500) != 0) continue;
            ev.read();
            if (ev.kind == kind) return ev;
        }
        throw new AssertionError("second node: no event of kind " + kind);
    }

    /**
     * A link from the second node to dest, once Peelr has announced it: setReachable wakes Peelr's
     * announce loop, so the second node hears it.
     */
    public long link(String dest) throws Exception {
        ok("setReachable", "{\"reachable\":true}");
        peerEvent(1);
        byte[] d = new byte[16];
        for (int i = 0; i < 16; i++) d[i] = (byte) Integer.parseInt(dest.substring(2 * i, 2 * i + 2), 16);
        long link = rns.rns_link_open(peerNode, d);
        peerEvent(2);
        return link;
    }
}
