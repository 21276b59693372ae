/*
 * Tests the device signing key's life as a pending key made from a 32-byte challenge that is later
 * committed to become the active key or discarded, and its signatures over proof inputs. It also
 * tests the policy that decides which calling pages may use the key, which target URLs a proof may
 * name, and the exact bytes that get signed. Before each test the keystore provider is installed
 * and emptied. The first test is one chained scenario: each generate, commit and discard changes
 * the pending and active aliases that the later assertions read.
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

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;

import lol.peelr.browser.passkey.B64;
import lol.peelr.browser.stubs.KeystoreProvider;

/** The device signing key's two-phase life and what DeviceSignPolicy lets it sign. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSigningTest {

    /**
     * The attestation endpoint. pendingHtuAllowed accepts it exactly, and refuses it with a query,
     * a trailing slash or a percent-escape. It also serves as the htu of the proofs built below.
     */
    private static final String ATTEST = "https://rspace.online/api/device/attestation";
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void keystore() {
        // Registering and then emptying the provider means no pending or active alias from an
        // earlier test is still present.
        KeystoreProvider.install();
        KeystoreProvider.reset();
    }

    /**
     * Decodes one base64url segment of a proof input to UTF-8, so its JSON can be compared as a
     * plain string.
     */
    private static String text(String b64url) {
        return new String(B64.fromUrl(b64url), StandardCharsets.UTF_8);
    }

    /** Generate (32-byte challenge only), commit deletes the old active key, discard, sign, jwk. */
    @Test
    public void pendingKeyCommitsSignsAndDiscards() throws Exception {
        // A 16-byte challenge is refused before anything is stored, so there is still no pending
        // alias afterwards.
        assertThrows(IllegalArgumentException.class, () -> DeviceSigningKey.generateAttested(ctx, new byte[16]));
        assertNull(DeviceSigningKey.pendingAlias(ctx));

        DeviceSigningKey.Attested a = DeviceSigningKey.generateAttested(ctx, new byte[32]);
        assertEquals(a.alias, DeviceSigningKey.pendingAlias(ctx));
        // Under the test keystore the key reports StrongBox as requested but fallen back, a
        // software security level and a chain of one certificate.
        assertTrue(a.strongBoxRequested && a.strongBoxFellBack);
        assertEquals("software", a.localSecurityLevel);
        assertEquals(1, a.chain.size());
        assertEquals(a.publicKey, DeviceSigningKey.publicKey(a.alias));
        // Commit turns the pending alias into the active one and clears the pending slot.
        DeviceSigningKey.commit(ctx, a.alias);
        assertEquals(a.alias, DeviceSigningKey.activeAlias(ctx));
        assertNull(DeviceSigningKey.pendingAlias(ctx));

        DeviceSigningKey.Attested b = DeviceSigningKey.generateAttested(ctx, new byte[32]);
        DeviceSigningKey.Attested c = DeviceSigningKey.generateAttested(ctx, new byte[32]);
        // Generating c while b is pending deletes b's key, so b can no longer be committed (next
        // line).
        assertNull("a newer pending key replaces the old one", DeviceSigningKey.publicKey(b.alias));
        assertThrows(IllegalStateException.class, () -> DeviceSigningKey.commit(ctx, b.alias));
        DeviceSigningKey.commit(ctx, c.alias);
        assertEquals(c.alias, DeviceSigningKey.activeAlias(ctx));
        // Committing c deletes the key of a, the previously active alias.
        assertNull(DeviceSigningKey.publicKey(a.alias));

        DeviceSigningKey.Attested d = DeviceSigningKey.generateAttested(ctx, new byte[32]);
        // Discarding c, which is active rather than pending, leaves the pending d and the active c
        // as they were.
        DeviceSigningKey.discard(ctx, c.alias);
        assertEquals(d.alias, DeviceSigningKey.pendingAlias(ctx));
        DeviceSigningKey.discard(ctx, d.alias);
        assertNull(DeviceSigningKey.pendingAlias(ctx));
        assertNull(DeviceSigningKey.publicKey(d.alias));
        assertEquals(c.alias, DeviceSigningKey.activeAlias(ctx));

        // A generation that fails after the old pending key was deleted leaves nothing to commit.
        DeviceSigningKey.Attested e = DeviceSigningKey.generateAttested(ctx, new byte[32]);
        // Keeps the KeyStore service, then re-registers the provider with only that service, so
        // the keystore still works but key generation fails.
        Provider.Service store = Security.getProvider(KeystoreProvider.NAME).getService("KeyStore", KeystoreProvider.NAME);
        Security.removeProvider(KeystoreProvider.NAME);
        Security.addProvider(new Provider(KeystoreProvider.NAME, "1.0", "the test keystore, no generators") {{
            putService(new Service(this, "KeyStore", KeystoreProvider.NAME, store.getClassName(), null, null) {
                // Delegates to the saved service so keys already stored stay reachable under the
                // reduced provider.
                @Override public Object newInstance(Object p) throws NoSuchAlgorithmException { return store.newInstance(p); }
            });
        }});
        // Generation deletes the pending e before it fails, so e cannot be committed afterwards
        // and the active c is untouched.
        assertThrows(NoSuchAlgorithmException.class, () -> DeviceSigningKey.generateAttested(ctx, new byte[32]));
        // Puts the full provider back, generators included, for the rest of the test.
        KeystoreProvider.install();
        assertThrows(IllegalStateException.class, () -> DeviceSigningKey.commit(ctx, e.alias));
        assertEquals(c.alias, DeviceSigningKey.activeAlias(ctx));

        ECPublicKey pub = DeviceSigningKey.publicKey(c.alias);
        String[] xy = DeviceSigningKey.jwkXY(pub);
        // jwkXY returns base64url of the affine coordinates; they are read back as unsigned values
        // (signum 1) and must equal the key's point.
        assertEquals(pub.getW().getAffineX(), new BigInteger(1, B64.fromUrl(xy[0])));
        assertEquals(pub.getW().getAffineY(), new BigInteger(1, B64.fromUrl(xy[1])));
        byte[] input = DeviceSignPolicy.proofSigningInput(xy[0], xy[1], "POST", ATTEST, 1700000000L,
                "jti-0123456789abcdef").getBytes(StandardCharsets.US_ASCII);
        byte[] sig = DeviceSigningKey.signRaw(c.alias, input);
        // P-256 in P1363 form is r and s, 32 bytes each, so 64 bytes; the verifier below expects
        // this raw form, not DER.
        assertEquals(64, sig.length);
        Signature v = Signature.getInstance("SHA256withECDSAinP1363Format");
        v.initVerify(pub);
        v.update(input);
        assertTrue(v.verify(sig));
        // The key of a was deleted when c was committed, so signing with its alias throws.
        assertThrows(IllegalStateException.class, () -> DeviceSigningKey.signRaw(a.alias, input));
    }

    /** Which pages may use the key, and which URLs a proof (or a pending key's proof) may name. */
    @Test
    public void callerAndHtuRules() {
        // The apex host, its lowercase subdomains and localhost are accepted, over https only.
        for (String ok : new String[] {"https://rspace.online/x", "https://app.rspace.online/", "https://localhost/"})
            assertTrue(ok, DeviceSignPolicy.callerAllowed(ok));
        // Refused: null, plain http, any explicit port (even 443), userinfo, an uppercase host,
        // look-alike hosts and a malformed percent-escape.
        for (String no : new String[] {null, "http://rspace.online/", "https://rspace.online:443/",
                "https://u@rspace.online/", "https://App.rspace.online/", "https://evilrspace.online/",
                "https://rspace.online.evil.com/", "https://rspace.online/%zz"})
            assertFalse(no, DeviceSignPolicy.callerAllowed(no));

        // htuAllowed accepts a subdomain URL that has a query.
        assertTrue(DeviceSignPolicy.htuAllowed("https://api.rspace.online/v1/items?page=2"));
        // Refused: a fragment, a port, an uppercase host, a non-ASCII path, localhost (which
        // callerAllowed accepts), userinfo, and an over-long path.
        for (String no : new String[] {"https://rspace.online/#top", "https://rspace.online:8443/",
                "https://RSPACE.online/", "https://rspace.online/caf\u00e9", "https://localhost/",
                "https://u@rspace.online/", "https://rspace.online/" + "a".repeat(2048)})
            assertFalse(no, DeviceSignPolicy.htuAllowed(no));

        // A pending key may only name the exact attestation path, on the apex host or on a
        // subdomain.
        assertTrue(DeviceSignPolicy.pendingHtuAllowed(ATTEST));
        assertTrue(DeviceSignPolicy.pendingHtuAllowed("https://id.rspace.online/api/device/attestation"));
        for (String no : new String[] {ATTEST + "?x=1", ATTEST + "/", "https://rspace.online/api/device/attestatio%6E",
                "https://rspace.online/api/device", "http://rspace.online/api/device/attestation"})
            assertFalse(no, DeviceSignPolicy.pendingHtuAllowed(no));
    }

    /** The exact bytes of a proof input and a claim message, and the inputs each refuses. */
    @Test
    public void proofInputAndClaimMessage() {
        String x = "xxxxxxxxxxxxxxxxxxxx", y = "yyyyyyyyyyyyyyyyyyyy", jti = "jti-0123456789abcdef";
        // The input is header.payload: two base64url parts joined by one dot, with no signature
        // part.
        String[] parts = DeviceSignPolicy.proofSigningInput(x, y, "GET", ATTEST, 1700000000L, jti).split("\\.");
        assertEquals(2, parts.length);
        // The header fields are compared byte for byte, so their order and spacing must not
        // change.
        assertEquals("{\"typ\":\"dpop+jwt\",\"alg\":\"ES256\",\"jwk\":{\"kty\":\"EC\",\"crv\":\"P-256\",\"x\":\""
                + x + "\",\"y\":\"" + y + "\"}}", text(parts[0]));
        assertEquals("{\"htm\":\"GET\",\"htu\":\"" + ATTEST + "\",\"iat\":1700000000,\"jti\":\"" + jti + "\"}",
                text(parts[1]));
        // Refused, in order: a short x, a y containing a quote, a lowercase method, HEAD, an http
        // target and a short jti.
        String[][] refused = {{"short", y, "GET", ATTEST, jti}, {x, "y\"yyyyyyyyyyyyyyyyyy", "GET", ATTEST, jti},
                {x, y, "get", ATTEST, jti}, {x, y, "HEAD", ATTEST, jti}, {x, y, "GET", "http://rspace.online/", jti},
                {x, y, "GET", ATTEST, "jti"}};
        for (String[] r : refused)
            assertThrows(IllegalArgumentException.class,
                    () -> DeviceSignPolicy.proofSigningInput(r[0], r[1], r[2], r[3], 1L, r[4]));

        // A fixed label, then each field after a NUL separator, encoded as UTF-8.
        assertArrayEquals("rspace-device-link-claim/v1\0ab\0c-_D".getBytes(StandardCharsets.UTF_8),
                DeviceSignPolicy.claimMessage("ab", "c-_D"));
        // Refused: null or empty fields, an embedded NUL, a space, and a 257-character field.
        String[][] bad = {{null, "cd"}, {"ab", null}, {"", "cd"}, {"a\0b", "cd"}, {"ab", "c d"}, {"a".repeat(257), "cd"}};
        for (String[] r : bad)
            assertThrows(IllegalArgumentException.class, () -> DeviceSignPolicy.claimMessage(r[0], r[1]));
    }
}
