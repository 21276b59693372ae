/*
 * Exercises the system credential provider the way the credential manager calls it. service builds
 * the provider and screenLock sets device security. beginCreate and beginGet return the offered
 * entries, and create and get run one entry for a caller, returning the response JSON or an error
 * string. A browser caller passes its origin and a client data hash. An app caller passes neither
 * and must be vouched for by a local HTTPS server serving Digital Asset Links, which each test
 * stops in finally. Registrations land in the application's CredentialStore, which later begin-get
 * calls read from.
 */
package lol.peelr.browser.passkey;

import static lol.peelr.browser.start.StartProvider.*;
import static org.junit.Assert.*;

import android.service.credentials.CallingAppInfo;
import android.service.credentials.CredentialProviderService;

import androidx.credentials.provider.CreateEntry;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import lol.peelr.browser.stubs.PromptShadow;

/** The system passkey provider driven as the credential manager drives it (see StartProvider). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PromptShadow.class)
public class ProviderTest {
    /**
     * The client data hash a browser supplies in place of clientDataJSON; assertions must be
     * signed over exactly these bytes.
     */
    private final byte[] hash = sha256("from the browser".getBytes(StandardCharsets.UTF_8));
    /**
     * The browser caller has one signer and an origin; the app caller has no origin, so the
     * provider must check it against asset links instead.
     */
    private final CallingAppInfo browser = caller(BROWSER, ORIGIN, BROWSER_SIGNER);
    private final CallingAppInfo app = caller(APP, null, APP_SIGNER);

    public ProviderTest() throws Exception {}

    private static JSONObject response(String json) throws Exception {
        return new JSONObject(json).getJSONObject("response");
    }

    private static String b64(String s) {
        return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
    }

    /**
     * The first 32 bytes of authenticatorData are the rp id hash, compared against SHA-256 of RP.
     */
    private static byte[] rpIdHash(JSONObject r) {
        return Arrays.copyOf(Base64.getUrlDecoder().decode(r.optString("authenticatorData")), 32);
    }

    /** A browser's and a vouched app's begin-create offer one entry; create registers. */
    @Test
    public void beginCreateAndCreate() throws Exception {
        CredentialProviderService svc = service();
        screenLock(true);
        List<CreateEntry> offered = beginCreate(svc, browser, createJson(RP), hash);
        assertEquals(1, offered.size());
        assertEquals("ada@shop.test", offered.get(0).getAccountName().toString());
        JSONObject reg = response(create(offered.get(0), browser, createJson(RP), hash));
        // The browser's clientDataHash is signed; its clientDataJSON stays with the browser.
        assertEquals("{}", b64(reg.getString("clientDataJSON")));
        assertArrayEquals(sha256(RP.getBytes()), rpIdHash(reg));
        assertEquals("ada@shop.test", new CredentialStore(RuntimeEnvironment.getApplication())
                .forRp(RP).get(0).userName);

        HttpsServer site = assetLinks(APP, APP_SIGNER);
        try {
            // With a null hash the provider builds clientDataJSON itself, and its origin is
            // derived from the app's signer: unpadded base64url of the SHA-256 of the certificate.
            offered = beginCreate(svc, app, createJson(RP), null);
            assertEquals(1, offered.size());
            JSONObject client = new JSONObject(b64(response(create(offered.get(0), app,
                    createJson(RP), null)).getString("clientDataJSON")));
            assertEquals("webauthn.create", client.getString("type"));
            assertEquals("android:apk-key-hash:" + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(sha256(APP_SIGNER.toByteArray())), client.getString("origin"));
        } finally {
            site.stop(0);
        }
    }

    /** Begin-get offers the registered credential; its entry signs an assertion. */
    @Test
    public void beginGetAndGet() throws Exception {
        CredentialProviderService svc = service();
        screenLock(true);
        String reg = create(beginCreate(svc, browser, createJson(RP), hash).get(0), browser,
                createJson(RP), hash);
        var offered = beginGet(svc, browser, getJson(RP), hash);
        assertEquals(1, offered.size());
        assertEquals("ada@shop.test", offered.get(0).getUsername().toString());
        String assertion = get(offered.get(0), browser, getJson(RP), hash);
        // Verifying against sha256(hash) below must fail, which shows the signature binds the
        // exact hash the caller sent.
        assertTrue(verifies(reg, assertion, hash));
        assertEquals(new JSONObject(reg).getString("id"), new JSONObject(assertion).getString("id"));
        assertEquals("YWRh", response(assertion).getString("userHandle"));
        assertFalse(verifies(reg, assertion, sha256(hash)));

        // A passkey saved (as a page in a tab may) with neither a user name nor a display name is
        // still offered.
        byte[] unnamed = new byte[32];
        // The key is created under the same id the record is stored with. Empty user and display
        // names make begin-get fall back to a fixed label.
        PasskeyKeys.create(unnamed);
        new CredentialStore(RuntimeEnvironment.getApplication()).put(new CredentialStore.Record(
                unnamed, RP, new byte[] {1}, "", "", System.currentTimeMillis()));
        assertTrue(beginGet(svc, browser, getJson(RP), hash).stream()
                .anyMatch(e -> e.getUsername().toString().equals("Peelr")));
    }

    /** Callers and requests the provider refuses. */
    @Test
    public void refusals() throws Exception {
        CredentialProviderService svc = service();
        screenLock(true);
        // No calling package; a browser with two signers; a listed browser giving no origin.
        assertTrue(beginCreate(svc, null, createJson(RP), hash).isEmpty());
        assertTrue(beginCreate(svc, caller(BROWSER, ORIGIN, BROWSER_SIGNER, APP_SIGNER),
                createJson(RP), hash).isEmpty());
        assertTrue(beginCreate(svc, caller(BROWSER, null, BROWSER_SIGNER), createJson(RP), hash)
                .isEmpty());
        // An entry from a valid begin-create is reused with bad callers, which shows create
        // repeats the caller checks rather than trusting the entry.
        CreateEntry entry = beginCreate(svc, browser, createJson(RP), hash).get(0);
        assertTrue(create(entry, caller(BROWSER, ORIGIN, BROWSER_SIGNER, APP_SIGNER), createJson(RP),
                hash).endsWith("SECURITY_ERROR: caller does not have exactly one signing certificate"));
        assertTrue(create(entry, caller(BROWSER, null, BROWSER_SIGNER), createJson(RP), hash)
                .endsWith("SECURITY_ERROR: privileged browser gave no origin"));

        // An app its site does not vouch for.
        CallingAppInfo other = caller(OTHER_APP, null, APP_SIGNER);
        HttpsServer site = assetLinks(APP, APP_SIGNER);
        try {
            // The server lists only APP, so OTHER_APP is offered nothing despite having the same
            // signer.
            assertTrue(beginCreate(svc, other, createJson(RP), null).isEmpty());
            assertTrue(create(entry, other, createJson(RP), null).endsWith(
                    "SECURITY_ERROR: shop.test does not list test.other.app in its Digital Asset Links"));
        } finally {
            site.stop(0);
        }

        // A credential of shop.test asked for by a page of another site.
        create(entry, browser, createJson(RP), hash);
        // A page of other.test is offered nothing, and reusing shop.test's entry from that origin
        // fails with a mismatch.
        CallingAppInfo elsewhere = caller(BROWSER, "https://other.test", BROWSER_SIGNER);
        assertTrue(beginGet(svc, elsewhere, getJson("other.test"), hash).isEmpty());
        assertTrue(get(beginGet(svc, browser, getJson(RP), hash).get(0), elsewhere,
                getJson("other.test"), hash).endsWith("SECURITY_ERROR: credential/rpId mismatch"));

        // No screen lock: nothing made, nothing kept.
        screenLock(false);
        CredentialStore store = new CredentialStore(RuntimeEnvironment.getApplication());
        // The count taken before the refused create must be unchanged after it, which shows a
        // failure stores nothing.
        int kept = store.all().size();
        String r = create(entry, browser, createJson(RP), hash);
        assertTrue(r, r.endsWith("NOT_ALLOWED_ERROR: no screen lock"));
        assertEquals(kept, store.all().size());
    }
}
