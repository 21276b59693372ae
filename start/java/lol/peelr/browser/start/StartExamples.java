/*
 * Exercises the device signing key's lifecycle and a holon read, printing each result. A key is
 * generated against a random challenge, signs a proof input DeviceSignPolicy builds for the
 * attestation URL, and the signature is checked with a P-256 key rebuilt from the JWK x and y
 * before the key is committed; pending and active aliases are printed before and after. A
 * HolonStore then reads pages from a context whose assets come from a temporary zip.
 */
package lol.peelr.browser.start;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lol.peelr.browser.DeviceSignPolicy;
import lol.peelr.browser.DeviceSigningKey;
import lol.peelr.browser.HolonStore;
import lol.peelr.browser.passkey.B64;
import lol.peelr.browser.stubs.KeystoreProvider;

/**
 * Examples for the public calls nothing in the app calls yet: the device signing key with its
 * policy, and holon pages. Run with {@code mvn -q test -Dtest=StartExamples#signingKeyAndHolon}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExamples {

    /** A pending key signs a DPoP-style proof input for the attestation URL, then is committed;
     *  a holon's pages are read from bundled assets. */
    @Test
    public void signingKeyAndHolon() throws Exception {
        KeystoreProvider.install();
        Context ctx = RuntimeEnvironment.getApplication();
        // A 32-byte challenge for attestation and a 16-byte jti, sent base64url-encoded in the
        // proof input.
        byte[] challenge = new byte[32], jti = new byte[16];
        new SecureRandom().nextBytes(challenge);
        new SecureRandom().nextBytes(jti);

        DeviceSigningKey.Attested key = DeviceSigningKey.generateAttested(ctx, challenge);
        System.out.println("pending: " + DeviceSigningKey.pendingAlias(ctx) + "  active: " + DeviceSigningKey.activeAlias(ctx));
        String htu = "https://rspace.online" + DeviceSignPolicy.ATTESTATION_PATH;
        // The run stops with an exception if the policy refuses this htu for a pending key, before
        // anything is signed.
        if (!DeviceSignPolicy.pendingHtuAllowed(htu)) throw new IllegalStateException("refused " + htu);
        // The coordinates are base64url strings, used both in the signing input and to rebuild the
        // verifying key below.
        String[] xy = DeviceSigningKey.jwkXY(DeviceSigningKey.publicKey(key.alias));
        // The time argument is Unix seconds, milliseconds divided by 1000.
        String input = DeviceSignPolicy.proofSigningInput(xy[0], xy[1], "POST", htu,
                System.currentTimeMillis() / 1000, B64.url(jti));
        // The same US-ASCII bytes are signed here and verified below.
        byte[] sig = DeviceSigningKey.signRaw(key.alias, input.getBytes(StandardCharsets.US_ASCII));
        System.out.println("proof input: " + input);
        System.out.println("signature:   " + B64.url(sig));
        System.out.println("public key:  x=" + xy[0] + " y=" + xy[1]);
        // P1363 means a raw r then s, 32 bytes each for P-256, instead of DER.
        Signature v = Signature.getInstance("SHA256withECDSAinP1363Format");
        v.initVerify(p256(xy[0], xy[1]));
        v.update(input.getBytes(StandardCharsets.US_ASCII));
        System.out.println("verifies against that public key: " + v.verify(sig));
        // Commit comes after signing, so the proof was made while the key was still pending.
        DeviceSigningKey.commit(ctx, key.alias);
        System.out.println("pending: " + DeviceSigningKey.pendingAlias(ctx) + "  active: " + DeviceSigningKey.activeAlias(ctx));

        HolonStore holons = new HolonStore(withHolon(ctx, "demo",
                "index.html", "<h1>Demo holon</h1>", "style.css", "h1 { color: teal }"));
        System.out.println("holon demo bundled: " + holons.has("demo"));
        for (String path : new String[] {"/", "/style.css"}) {
            HolonStore.Holon page = holons.resolve("demo", path);
            System.out.println(path + " -> " + page.contentType + ", " + page.bytes.length + " bytes: "
                    + new String(page.bytes, StandardCharsets.UTF_8));
        }
    }

    /** The P-256 public key a JWK's x and y name. */
    static PublicKey p256(String x, String y) throws Exception {
        // ECPublicKeySpec needs explicit curve parameters, so they are taken from the named curve
        // secp256r1.
        AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
        p.init(new ECGenParameterSpec("secp256r1"));
        // Signum 1 keeps each coordinate positive even when its top bit is set.
        ECPoint w = new ECPoint(new BigInteger(1, B64.fromUrl(x)), new BigInteger(1, B64.fromUrl(y)));
        return KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(w, p.getParameterSpec(ECParameterSpec.class)));
    }

    /** base, with assets holding assets/holons/SLUG/PATH = TEXT for each pair, as an APK carries
     *  them: Robolectric reads assets from a package file, so they are zipped into one. */
    public static Context withHolon(Context base, String slug, String... pathThenText) throws Exception {
        // Each call writes a new temporary file in the cache directory.
        File apk = File.createTempFile("holon-", ".apk", base.getCacheDir());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Arguments come as path, text pairs, so i steps by two; an odd count fails at i + 1
            // with an index error.
            for (int i = 0; i < pathThenText.length; i += 2) {
                zip.putNextEntry(new ZipEntry("assets/holons/" + slug + "/" + pathThenText[i]));
                zip.write(pathThenText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Built from this one package alone, so the base context's own assets are not visible
        // through it.
        AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        // Only getAssets is overridden; every other call goes to base.
        return new ContextWrapper(base) {
            @Override public AssetManager getAssets() {
                return assets;
            }
        };
    }
}
