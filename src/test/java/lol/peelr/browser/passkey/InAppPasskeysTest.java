/*
 * Drives the in-app WebAuthn path end to end under Robolectric. A page request is posted through
 * the injected bridge with ask, and the sheet activity it starts is read and pressed. The shadowed
 * biometric prompt is then completed with fingerprint, and the JSON reply the page would receive
 * is checked field by field and byte by byte. A fresh tab on the login page is opened before each
 * test, and the records kept are read back through CredentialStore.
 */
package lol.peelr.browser.passkey;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static lol.peelr.browser.start.StartPasskey.ask;
import static lol.peelr.browser.start.StartPasskey.bytes;
import static lol.peelr.browser.start.StartPasskey.fingerprint;
import static lol.peelr.browser.start.StartPasskey.press;
import static lol.peelr.browser.start.StartPasskey.settle;
import static lol.peelr.browser.start.StartPasskey.sheet;
import static lol.peelr.browser.start.StartPasskey.text;
import static lol.peelr.browser.start.StartPasskey.verifies;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.Arrays;
import java.util.List;

import lol.peelr.browser.start.Start;
import lol.peelr.browser.start.StartPasskey;
import lol.peelr.browser.stubs.PromptShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PromptShadow.class)
public class InAppPasskeysTest {

    /**
     * PAGE is both the origin handed to ask and the prefix of the tab's URL; its host ends in the
     * rp id example.org, unlike the other.org and org ids refused below.
     */
    static final String PAGE = "https://www.example.org";
    Activity tab;
    WebView web;

    @Before
    public void openTab() throws Exception {
        tab = StartPasskey.tab(PAGE + "/login");
        web = Start.page(tab);
    }

    /**
     * The user id is the base64url of the name, so the userHandle returned later decodes back to
     * that name. The more argument is spliced in raw before the closing brace, so a non-empty one
     * must begin with a comma.
     */
    static String options(String user, String more) {
        return "{\"rp\":{\"id\":\"example.org\"},\"user\":{\"id\":\"" + B64.url(user.getBytes()) + "\",\"name\":\""
                + user + "\",\"displayName\":\"" + user + "\"},\"challenge\":\"Y2g\"" + more + "}";
    }

    /**
     * The steps must run in this order: ask, then the sheet, the press and the fingerprint, since
     * the reply only arrives after the prompt succeeds. The returned credential carries the id and
     * key that the get test checks signatures against.
     */
    JSONObject create(String user) throws Throwable {
        List<String> out = ask(web, PAGE, true, "create", options(user, ""));
        press(sheet(tab), "Create with fingerprint or screen lock");
        return fingerprint(out).getJSONObject("credential");
    }

    /**
     * Throws rather than returning null if no reply arrived or the first reply has no error
     * object.
     */
    static String error(List<String> replies) throws Exception {
        return new JSONObject(replies.get(0)).getJSONObject("error").getString("name");
    }

    /** The shim's create reaches the sheet; the prompt signs; the record is kept; the page gets the registration. */
    @Test
    public void createStoresThePasskeyAndAnswersTheRegistration() throws Throwable {
        // The bridge name looked for here is the one the cancel message is later posted to
        // directly.
        assertTrue(SupportLibReflectionUtil.scripts(web).get(0).contains("__peelrPasskey"));
        List<String> out = ask(web, PAGE, true, "create", options("ann", ",\"extensions\":{\"prf\":{}}"));
        Activity sheet = sheet(tab);
        // The sheet must show the rp id, the page origin and the user name on one bar-separated
        // line.
        assertTrue(text(sheet), text(sheet).contains("example.org | https://www.example.org | A | ann"));
        press(sheet, "Create with fingerprint or screen lock");
        JSONObject c = fingerprint(out).getJSONObject("credential"), r = c.getJSONObject("response");
        // Authenticator data follows the WebAuthn layout: 32 bytes of rp id hash, a flags byte at
        // 32, a 4-byte counter and a 16-byte AAGUID, then a 2-byte id length whose low byte is at
        // 54, then the id from 55. For an id of n bytes, the COSE key therefore starts at 55 + n.
        byte[] id = bytes(c.getString("rawId")), auth = bytes(r.getString("authenticatorData"));
        assertArrayEquals(WebAuthn.sha256("example.org".getBytes()), Arrays.copyOf(auth, 32));
        assertEquals(0x45, auth[32]);
        assertEquals(id.length, auth[54]);
        assertArrayEquals(id, Arrays.copyOfRange(auth, 55, 55 + id.length));
        byte[] cose = Arrays.copyOfRange(auth, 55 + id.length, auth.length), spki = bytes(r.getString("publicKey"));
        assertArrayEquals(new byte[] {(byte) 0xa5, 1, 2, 3, 0x26, 0x20, 1, 0x21, 0x58, 0x20}, Arrays.copyOf(cose, 10));
        // In a P-256 SPKI, X sits at bytes 27 to 58 and Y at 59 to 90. The COSE key must hold the
        // same X right after its ten-byte prefix, and the same Y after three more header bytes at
        // 42 to 44.
        assertArrayEquals(Arrays.copyOfRange(spki, 27, 59), Arrays.copyOfRange(cose, 10, 42));
        assertArrayEquals(Arrays.copyOfRange(spki, 59, 91), Arrays.copyOfRange(cose, 45, 77));
        // ISO-8859-1 maps every byte to one char, so the authenticator data can be searched for
        // byte-exactly inside the attestation object.
        String att = new String(bytes(r.getString("attestationObject")), ISO_8859_1);
        assertTrue(att.contains("none") && att.contains(new String(auth, ISO_8859_1)));
        // -7 is the COSE algorithm identifier for ES256.
        assertEquals(-7, r.getInt("publicKeyAlgorithm"));
        assertTrue(c.getJSONObject("clientExtensionResults").getJSONObject("prf").getBoolean("enabled"));
        JSONObject cd = new JSONObject(new String(bytes(r.getString("clientDataJSON"))));
        assertEquals("webauthn.create Y2g " + PAGE, cd.getString("type") + " " + cd.getString("challenge") + " " + cd.getString("origin"));
        // The record is looked up by raw id on the tab's context, which shows it was kept after
        // the flow ended.
        CredentialStore.Record kept = new CredentialStore(tab).get(id);
        assertEquals("example.org ann", kept.rpId + " " + kept.userName);
    }

    /** With two passkeys the picker chooses; the assertion verifies with that key and carries its user and PRF results. */
    @Test
    public void getSignsWithThePickedPasskey() throws Throwable {
        JSONObject ann = create("ann"), bob = create("bob");
        // The first and second PRF inputs differ, so the two 32-byte outputs checked below must
        // differ too.
        List<String> out = ask(web, PAGE, true, "get", "{\"rpId\":\"example.org\",\"challenge\":\"Z2V0\","
                + "\"extensions\":{\"prf\":{\"eval\":{\"first\":\"AQ\",\"second\":\"Ag\"}}}}");
        Activity sheet = sheet(tab);
        assertTrue(text(sheet).contains("ann") && text(sheet).contains("bob"));
        // Picking a name selects that passkey; the prompt only opens after the continue button is
        // pressed.
        press(sheet, "bob");
        press(sheet, "Continue with fingerprint or screen lock");
        JSONObject c = fingerprint(out).getJSONObject("credential"), r = c.getJSONObject("response");
        assertEquals(bob.getString("id"), c.getString("id"));
        // verifies checks the assertion signature against each registration's public key, so it
        // passes only for bob's.
        assertTrue(verifies(bob, c));
        assertFalse(verifies(ann, c));
        assertEquals("bob", new String(bytes(r.getString("userHandle"))));
        JSONObject cd = new JSONObject(new String(bytes(r.getString("clientDataJSON"))));
        assertEquals("webauthn.get Z2V0", cd.getString("type") + " " + cd.getString("challenge"));
        JSONObject prf = c.getJSONObject("clientExtensionResults").getJSONObject("prf").getJSONObject("results");
        byte[] first = bytes(prf.getString("first"));
        assertEquals(32, first.length);
        assertFalse(Arrays.equals(first, bytes(prf.getString("second"))));
    }

    /** A subframe, a foreign or public-suffix rpId, no passkey here, an excluded credential, the page's abort. */
    @Test
    public void refusalsAndAbort() throws Throwable {
        // The false argument marks a request that is not from the main frame, and it is refused
        // before any sheet opens.
        assertEquals("NotAllowedError", error(ask(web, PAGE, false, "create", options("ann", ""))));
        assertEquals("SecurityError", error(ask(web, PAGE, true, "get", "{\"rpId\":\"other.org\",\"challenge\":\"Y2g\"}")));
        // Replacing example.org turns the rp id into the bare suffix org, which is refused as a
        // SecurityError.
        assertEquals("SecurityError", error(ask(web, PAGE, true, "create", options("ann", "").replace("example.org", "org"))));
        // None of the three refusals above started an activity.
        assertNull(shadowOf(tab).getNextStartedActivity());

        // With nothing stored, the sheet still opens to show a notice, and the page then gets
        // NotAllowedError.
        List<String> out = ask(web, PAGE, true, "get", "{\"rpId\":\"example.org\",\"challenge\":\"Y2g\"}");
        assertTrue(text(sheet(tab)).contains("No passkey here yet"));
        assertEquals("NotAllowedError", error(out));

        String held = create("ann").getString("id");
        // Listing ann's own credential id under excludeCredentials makes this create fail with
        // InvalidStateError.
        out = ask(web, PAGE, true, "create", options("ann", ",\"excludeCredentials\":[{\"type\":\"public-key\",\"id\":\"" + held + "\"}]"));
        sheet(tab);
        assertEquals("InvalidStateError", error(out));

        List<String> late = ask(web, PAGE, true, "create", options("cat", ""));
        Activity sheet = sheet(tab);
        press(sheet, "Create with fingerprint or screen lock");
        // Waits until the biometric prompt is showing, so the cancel lands in the middle of the
        // prompt.
        settle(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // Even though the fingerprint then succeeds, the sheet finishes, late receives no reply,
        // and example.org still has only ann's earlier passkey, so cat's was never stored.
        SupportLibReflectionUtil.post(web, "__peelrPasskey", PAGE, true, "{\"op\":\"cancel\"}", late::add);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        settle(sheet::isFinishing);
        assertTrue(sheet.isFinishing() && late.isEmpty());
        assertEquals(1, new CredentialStore(tab).forRp("example.org").size());
    }
}
