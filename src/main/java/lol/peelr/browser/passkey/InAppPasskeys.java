/*
 * Bridges a page's WebAuthn calls to the native sheet. install registers a web message listener
 * and a document-start shim on a WebView, and onMessage checks each create or get message. An
 * accepted request is parked in PENDING under a random token before InAppPasskeyActivity is
 * started. The Activity later calls live to ask whether the page is still waiting, and complete to
 * send the single reply, which also removes the token. A page cancel only flags entries, and
 * complete then drops the reply.
 */
package lol.peelr.browser.passkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * In-app passkeys: a shim injected into the page forwards its WebAuthn
 * create/get calls over a web message channel; each request is checked
 * against {@link InAppPolicy}, handed to {@link InAppPasskeyActivity}, and
 * answered through the message's reply proxy.
 */
public final class InAppPasskeys {

    private static final String TAG = "PeelrInAppPasskeys";

    /** The asset the page's shim is read from. */
    static final String SHIM_ASSET = "passkey/peelr-passkey-shim.js";

    /** The one channel name; the shim and this listener both use it. */
    static final String CHANNEL = "__peelrPasskey";

    /** Outstanding requests by token. */
    private static final Map<String, Pending> PENDING = new ConcurrentHashMap<>();

    private InAppPasskeys() {}

    /** Whether the running WebView supports both the message listener and start-of-document scripts. */
    public static boolean supported() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
    }

    /** Install the bridge on a WebView: the message listener and the injected shim. */
    public static void install(Activity host, WebView webView) {
        // Both features are needed: the listener receives the shim's messages, and the
        // document-start script puts the shim in place before page scripts run.
        if (!supported()) {
            Log.w(TAG, "WebView too old for in-app passkeys; pages see no authenticator");
            return;
        }
        String shim;
        try {
            shim = readAsset(host, SHIM_ASSET);
        } catch (Exception e) {
            Log.e(TAG, "shim missing", e);
            return;
        }
        // The listener and the shim are registered for every origin; origin checks happen per
        // message in InAppPolicy.decide.
        WebViewCompat.addWebMessageListener(webView, CHANNEL, Collections.singleton("*"),
                (view, message, sourceOrigin, isMainFrame, reply) ->
                        onMessage(host, view, message, sourceOrigin, isMainFrame, reply));
        WebViewCompat.addDocumentStartJavaScript(webView, shim, Collections.singleton("*"));
    }

    private static void onMessage(Activity host, WebView webView,
            WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
            JavaScriptReplyProxy reply) {
        // Declared outside the try, so the catch can still answer with the page's id when a later
        // step throws.
        String id = null;
        String token = null;
        try {
            JSONObject msg = new JSONObject(message.getData());
            id = msg.optString("id", null);
            String op = msg.optString("op");

            // cancel carries no token, so every Pending from the same WebView is flagged, matched
            // by its identity hash.
            if ("cancel".equals(op)) {
                // The page's abort: mark this view's in-flight requests cancelled.
                for (Pending p : PENDING.values()) {
                    if (p.webViewId == System.identityHashCode(webView)) p.cancelled = true;
                }
                return;
            }
            if (!"create".equals(op) && !"get".equals(op)) {
                throw new IllegalArgumentException("unknown op");
            }

            // One ceremony in flight per view. A cancelled-but-not-yet-retired
            // one no longer blocks - its reply will go nowhere.
            for (Pending p : PENDING.values()) {
                if (p.webViewId == System.identityHashCode(webView) && !p.cancelled) {
                    answer(reply, id, null, "NotAllowedError",
                            "a passkey request is already open in this tab");
                    return;
                }
            }

            // A missing options object throws, and the catch answers it as NotAllowedError.
            JSONObject options = msg.getJSONObject("options");
            // create names the rp in options.rp.id and get in options.rpId; a missing value passes
            // null, so the policy falls back to the origin's host.
            String rpId = "create".equals(op)
                    ? (options.optJSONObject("rp") != null ? options.getJSONObject("rp").optString("id", null) : null)
                    : options.optString("rpId", null);

            // The gate, before the sheet opens - a fingerprint is never shown for
            // what must be answered with an error anyway.
            InAppPolicy.Decision decision = InAppPolicy.decide(
                    sourceOrigin == null ? null : sourceOrigin.toString(),
                    isMainFrame, rpId, CallerCheck.psl(host));
            if (!decision.ok()) {
                answer(reply, id, null, decision.errorName, decision.reason);
                return;
            }

            // A random token keeps the page's own id out of the Intent and tells requests from
            // different views apart.
            token = UUID.randomUUID().toString();
            PENDING.put(token, new Pending(reply, id, System.identityHashCode(webView)));
            // The decision's normalised origin and canonical rpId, not the page's raw values, are
            // what reach the Activity.
            host.startActivity(new Intent(host, InAppPasskeyActivity.class)
                    .putExtra(InAppPasskeyActivity.EXTRA_TOKEN, token)
                    .putExtra(InAppPasskeyActivity.EXTRA_OP, op)
                    .putExtra(InAppPasskeyActivity.EXTRA_ORIGIN, decision.origin)
                    .putExtra(InAppPasskeyActivity.EXTRA_RP_ID, decision.rpId)
                    .putExtra(InAppPasskeyActivity.EXTRA_OPTIONS, options.toString()));
        } catch (Exception e) {
            // Any parse or policy failure falls back to a generic NotAllowedError reply.
            Log.w(TAG, "refused", e);
            // A request parked before the sheet failed to start is retired with this answer.
            if (token != null) PENDING.remove(token);
            answer(reply, id, null, "NotAllowedError", "not allowed");
        }
    }

    // -- Completion, from the sheet Activity -------------------------------

    /** True if a request is still answerable (not cancelled, not yet answered). */
    static boolean live(String token) {
        // A missing entry, meaning one already completed, also reads as not live.
        Pending p = PENDING.get(token);
        return p != null && !p.cancelled;
    }

    /**
     * Answer a token and forget it. {@code credentialJson} null + an error name
     * refuses; otherwise the object becomes the WebAuthn credential. Safe to call
     * for a token already retired (a late race does nothing).
     */
    static void complete(String token, String credentialJson,
            String errorName, String errorMessage) {
        // remove makes the first caller win; a second complete for the same token finds nothing
        // and sends no reply.
        Pending p = PENDING.remove(token);
        // A cancelled request is retired here without a reply.
        if (p == null || p.cancelled) return;
        answer(p.reply, p.pageId, credentialJson, errorName, errorMessage);
    }

    private static void answer(JavaScriptReplyProxy reply, String pageId, String credentialJson,
            String errorName, String errorMessage) {
        try {
            JSONObject out = new JSONObject();
            out.put("id", pageId);
            // A success sends id, ok true and the credential object; a refusal sends id, ok false
            // and an error with a name and message, with NotAllowedError and a generic message
            // used for nulls.
            if (credentialJson != null) {
                out.put("ok", true);
                out.put("credential", new JSONObject(credentialJson));
            } else {
                out.put("ok", false);
                out.put("error", new JSONObject()
                        .put("name", errorName != null ? errorName : "NotAllowedError")
                        .put("message", errorMessage != null ? errorMessage : "not allowed"));
            }
            reply.postMessage(out.toString());
        } catch (Exception e) {
            // A failed post is only logged and never retried.
            Log.e(TAG, "reply", e);
        }
    }

    static String readAsset(Context context, String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** One in-flight request. */
    static final class Pending {
        final JavaScriptReplyProxy reply;
        final String pageId;
        /**
         * System.identityHashCode of the WebView, used to match requests to the view that sent
         * them.
         */
        final int webViewId;
        /** Set on the page's own abort. */
        volatile boolean cancelled;

        Pending(JavaScriptReplyProxy reply, String pageId, int webViewId) {
            this.reply = reply;
            this.pageId = pageId;
            this.webViewId = webViewId;
        }
    }
}
