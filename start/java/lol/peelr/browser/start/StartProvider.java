/*
 * Runs passkey create and get through the app's credential provider service. service resolves and
 * binds the service from the manifest; beginCreate and beginGet call its begin methods with a
 * CallingAppInfo and collect the offered entries through a CompletableFuture wrapped as an
 * OutcomeReceiver. create and get send an entry's PendingIntent through run, which starts the
 * activity it names, taps its primary button and passes the biometric prompt, then returns the
 * result intent. The static field shot is shared state between request and run: request sets it
 * before one create, and run saves a single screenshot and clears it. assetLinks serves the site's
 * Digital Asset Links file for the app callers and replaces the JVM's default HTTPS socket factory
 * so that file can be reached.
 */
package lol.peelr.browser.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialResponse;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialResponse;
import android.hardware.biometrics.BiometricManager;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.OutcomeReceiver;
import android.os.Parcelable;
import android.service.credentials.BeginCreateCredentialRequest;
import android.service.credentials.BeginCreateCredentialResponse;
import android.service.credentials.BeginGetCredentialOption;
import android.service.credentials.BeginGetCredentialRequest;
import android.service.credentials.BeginGetCredentialResponse;
import android.service.credentials.CallingAppInfo;
import android.service.credentials.CreateCredentialRequest;
import android.service.credentials.CredentialProviderService;
import android.service.credentials.GetCredentialRequest;
import android.view.View;
import android.widget.TextView;

import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.provider.CreateEntry;
import androidx.credentials.provider.PublicKeyCredentialEntry;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSigningInfo;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import lol.peelr.browser.stubs.KeystoreProvider;
import lol.peelr.browser.stubs.PromptShadow;

/**
 * Runs passkey requests through PeelrCredentialProviderService the way Android's credential
 * manager does: the service found through its manifest entry and started, begin-create and
 * begin-get called on it with the caller's info, an offered entry's PendingIntent sent with the
 * request filled in, and PasskeyRequestActivity answered through the sheet and the biometric
 * prompt. An app caller's site, {@link #RP}, is served by {@link #assetLinks} on 127.0.0.1:443;
 * the run's hosts file (stubs/hosts) points the name there. Run it with
 * {@code mvn -q test -Dtest=StartProvider#request}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PromptShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProvider {
    /** When set, run saves the next sheet it shows as target/NAME.png. */
    static String shot;

    /**
     * RP is the relying party id that createJson and getJson put into the options and that
     * assetLinks names in its certificate; ORIGIN is what the browser caller passes.
     */
    public static final String RP = "shop.test", ORIGIN = "https://shop.test";
    /** The allowlisted browser of assets/passkey/gpm_passkeys_privileged_apps.json and its signer. */
    public static final String BROWSER = "com.android.chrome";
    /**
     * Signature takes its string as hex-encoded bytes; caller attaches these bytes as the caller's
     * signing certificate.
     */
    public static final Signature BROWSER_SIGNER = new Signature("5045454c52204252575352");
    /** An app that shop.test vouches for, and one it does not. */
    public static final String APP = "test.shop.app", OTHER_APP = "test.other.app";
    /**
     * APP and OTHER_APP are given this same signer in the test, so only the package name tells the
     * vouched app from the unvouched one.
     */
    public static final Signature APP_SIGNER = new Signature("5045454c5220415050");

    /** A browser page registers and signs in; then an app shop.test does not vouch for asks. */
    @Test
    public void request() throws Exception {
        // service comes first because it installs the in-memory AndroidKeyStore provider before
        // any request reaches the service.
        CredentialProviderService svc = service();
        // Turns on a strong biometric and a device credential on the BiometricManager shadow
        // before any entry is requested.
        screenLock(true);
        // The one clientDataHash is passed to create, get and verifies; verifies feeds it straight
        // into the signature check, so all three must get the same bytes.
        byte[] hash = sha256("clientDataJSON the browser made".getBytes(StandardCharsets.UTF_8));
        CallingAppInfo browser = caller(BROWSER, ORIGIN, BROWSER_SIGNER);
        // offered.get(0) throws IndexOutOfBoundsException if the service offers no entry to this
        // caller.
        List<CreateEntry> offered = beginCreate(svc, browser, createJson(RP), hash);
        System.out.println("offered:      " + offered.get(0).getAccountName() + " — "
                + offered.get(0).getDescription());
        // Set just before the first create, so run screenshots the registration sheet and then
        // clears shot; later runs take no picture.
        shot = "provider";
        String reg = create(offered.get(0), browser, createJson(RP), hash);
        System.out.println("registration: " + reg);
        System.out.println("screenshot:   target/provider.png");
        // beginGet runs after create so that the passkey registered in the create step can be
        // offered as a sign-in entry.
        List<PublicKeyCredentialEntry> creds = beginGet(svc, browser, getJson(RP), hash);
        System.out.println("sign-in entry: " + creds.get(0).getUsername());
        String assertion = get(creds.get(0), browser, getJson(RP), hash);
        System.out.println("assertion:    " + assertion);
        System.out.println("verified:     " + verifies(reg, assertion, hash));
        // The app callers below carry no origin, only a package and a signer; this server holds
        // the assetlinks file that names APP with APP_SIGNER's fingerprint.
        HttpsServer site = assetLinks(APP, APP_SIGNER);
        try {
            System.out.println("vouched app " + APP + " offered: "
                    + beginCreate(svc, caller(APP, null, APP_SIGNER), createJson(RP), null).size()
                    + " entries");
            System.out.println("unvouched app " + OTHER_APP + " offered: "
                    + beginCreate(svc, caller(OTHER_APP, null, APP_SIGNER), createJson(RP), null).size()
                    + " entries");
            // Reuses the browser's create entry for an app the site does not vouch for; create
            // returns the "refused:" text when the result intent carries an exception instead of a
            // response.
            System.out.println("unvouched app " + OTHER_APP + " at the entry: "
                    + create(offered.get(0), caller(OTHER_APP, null, APP_SIGNER), createJson(RP), null));
        } finally {
            // stop(0) closes the listener at once and frees port 443, but the default SSL socket
            // factory set in assetLinks stays in place.
            site.stop(0);
        }
    }

    /** Finds the provider service through the manifest as the platform does, checks it, starts it. */
    public static CredentialProviderService service() throws Exception {
        // install returns early when this provider is already registered, so calling service again
        // adds no second provider.
        KeystoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent i = new Intent(CredentialProviderService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        // get(0) takes the first match and throws if the manifest declares no service for this
        // interface in the app's package.
        ServiceInfo s = app.getPackageManager().queryIntentServices(i, PackageManager.GET_META_DATA)
                .get(0).serviceInfo;
        // Checks the entry the way the platform does: the bind permission, exported, and a nonzero
        // resource id under the provider meta-data key. getInt gives 0 when that key is missing.
        if (!Manifest.permission.BIND_CREDENTIAL_PROVIDER_SERVICE.equals(s.permission) || !s.exported
                || s.metaData.getInt(CredentialProviderService.SERVICE_META_DATA) == 0)
            throw new IllegalStateException("provider service entry incomplete: " + s);
        // Makes the intent explicit, using the package and class name from the manifest entry,
        // before the service is built.
        i.setClassName(s.packageName, s.name);
        // create() and bind() run onCreate and onBind, as the platform's binding would.
        return (CredentialProviderService) Robolectric.buildService(
                Class.forName(s.name).asSubclass(Service.class), i).create().bind().get();
    }

    /** Gives the device a screen lock (fingerprint or credential), or none. */
    public static void screenLock(boolean on) {
        ShadowBiometricManager bm = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // With on false, canAuthenticate is false and the authenticator type is 0, which models a
        // device with no lock at all.
        bm.setCanAuthenticate(on);
        bm.setAuthenticatorType(on ? BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL : 0);
    }

    /** A calling app as the platform describes it: package, signers, and a browser's origin. */
    public static CallingAppInfo caller(String pkg, String origin, Signature... signers) {
        // SigningInfo has no public setters, so the signatures are set through Robolectric's
        // shadow.
        SigningInfo si = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(si)).setSignatures(signers);
        // A null origin describes an app caller; a non-null origin describes a browser calling for
        // a page.
        return new CallingAppInfo(pkg, si, origin);
    }

    public static String createJson(String rp) {
        return "{\"rp\":{\"id\":\"" + rp + "\",\"name\":\"Shop\"},\"user\":{\"id\":\"YWRh\","
                + "\"name\":\"ada@" + rp + "\",\"displayName\":\"Ada\"},\"challenge\":\"Y2hhbGxlbmdl\","
                + "\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}";
    }

    /**
     * Holds only the rp id and a challenge, with no allowCredentials, so any passkey for that rp
     * may match.
     */
    public static String getJson(String rp) {
        return "{\"rpId\":\"" + rp + "\",\"challenge\":\"c2lnbi1pbg\"}";
    }

    public static List<CreateEntry> beginCreate(CredentialProviderService svc, CallingAppInfo caller,
            String json, byte[] hash) throws Exception {
        CompletableFuture<BeginCreateCredentialResponse> out = new CompletableFuture<>();
        // The androidx request is used only to build the platform type string and the
        // candidate-query bundle that the service receives.
        CreatePublicKeyCredentialRequest r = new CreatePublicKeyCredentialRequest(json, hash);
        svc.onBeginCreateCredential(new BeginCreateCredentialRequest(r.getType(),
                r.getCandidateQueryData(), caller), new CancellationSignal(), receiver(out));
        List<CreateEntry> entries = new ArrayList<>();
        // Waits up to 10 s. If the service calls onError, the future completes exceptionally and
        // get throws an ExecutionException that wraps the error; if neither callback is called,
        // get throws a TimeoutException.
        for (var e : out.get(10, TimeUnit.SECONDS).getCreateEntries())
            entries.add(CreateEntry.fromSlice(e.getSlice()));
        return entries;
    }

    public static List<PublicKeyCredentialEntry> beginGet(CredentialProviderService svc,
            CallingAppInfo caller, String json, byte[] hash) throws Exception {
        CompletableFuture<BeginGetCredentialResponse> out = new CompletableFuture<>();
        GetPublicKeyCredentialOption o = new GetPublicKeyCredentialOption(json, hash);
        // Sends a single option with id "0"; its candidate-query data carries the JSON that the
        // service matches against.
        svc.onBeginGetCredential(new BeginGetCredentialRequest.Builder().setCallingAppInfo(caller)
                .addBeginGetCredentialOption(new BeginGetCredentialOption("0", o.getType(),
                        o.getCandidateQueryData())).build(), new CancellationSignal(), receiver(out));
        List<PublicKeyCredentialEntry> entries = new ArrayList<>();
        for (var e : out.get(10, TimeUnit.SECONDS).getCredentialEntries())
            entries.add(PublicKeyCredentialEntry.fromSlice(e.getSlice()));
        return entries;
    }

    /**
     * Adapts a CompletableFuture to the platform callback: a result completes the future, and an
     * error completes it exceptionally.
     */
    private static <T, E extends Throwable> OutcomeReceiver<T, E> receiver(CompletableFuture<T> f) {
        return new OutcomeReceiver<>() {
            @Override public void onResult(T r) { f.complete(r); }
            @Override public void onError(E e) { f.completeExceptionally(e); }
        };
    }

    /** Runs a create entry for this caller; the registration JSON or the error answered. */
    public static String create(CreateEntry entry, CallingAppInfo caller, String json, byte[] hash)
            throws Exception {
        CreatePublicKeyCredentialRequest r = new CreatePublicKeyCredentialRequest(json, hash);
        // The request goes under the extra key that the provider activity reads; getCredentialData
        // is the full request bundle, JSON and hash included.
        Intent res = run(entry.getPendingIntent(), CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST,
                new CreateCredentialRequest(caller, r.getType(), r.getCredentialData()));
        CreateCredentialResponse ok = res.getParcelableExtra(
                CredentialProviderService.EXTRA_CREATE_CREDENTIAL_RESPONSE, CreateCredentialResponse.class);
        // A successful result carries the registration JSON in the response's data bundle, under
        // the androidx key.
        if (ok != null) return ok.getData().getString(
                CreatePublicKeyCredentialResponse.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON);
        CreateCredentialException e = res.getSerializableExtra(
                CredentialProviderService.EXTRA_CREATE_CREDENTIAL_EXCEPTION, CreateCredentialException.class);
        // Otherwise the text is built from the CreateCredentialException's type and message, e.g.
        // "refused: TYPE: message".
        return "refused: " + e.getType() + ": " + e.getMessage();
    }

    /** Runs a credential entry for this caller; the assertion JSON or the error answered. */
    public static String get(PublicKeyCredentialEntry entry, CallingAppInfo caller, String json,
            byte[] hash) throws Exception {
        GetPublicKeyCredentialOption o = new GetPublicKeyCredentialOption(json, hash);
        // Wraps the option in a platform CredentialOption with both its request data and its
        // candidate-query data, as a full GetCredentialRequest carries them.
        Intent res = run(entry.getPendingIntent(), CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST,
                new GetCredentialRequest(caller, List.of(new CredentialOption.Builder(o.getType(),
                        o.getRequestData(), o.getCandidateQueryData()).build())));
        GetCredentialResponse ok = res.getParcelableExtra(
                CredentialProviderService.EXTRA_GET_CREDENTIAL_RESPONSE, GetCredentialResponse.class);
        // The assertion JSON sits in the credential's data bundle, under the androidx
        // authentication response key.
        if (ok != null) return ok.getCredential().getData().getString(
                PublicKeyCredential.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON);
        GetCredentialException e = res.getSerializableExtra(
                CredentialProviderService.EXTRA_GET_CREDENTIAL_EXCEPTION, GetCredentialException.class);
        return "refused: " + e.getType() + ": " + e.getMessage();
    }

    /**
     * Sends the entry's PendingIntent with the request filled in, as the platform does, starts the
     * activity it names, taps its button and passes the prompt; returns the result intent.
     */
    static Intent run(PendingIntent pi, String key, Parcelable request) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // send fills the request extra into the PendingIntent's intent; Robolectric records the
        // resulting activity start on the application shadow instead of running it.
        pi.send(app, 0, new Intent().putExtra(key, request));
        // getNextStartedActivity takes that recorded intent off the queue; the class named in its
        // component is then built and taken through setup (create, start, resume).
        Intent i = shadowOf(app).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
                .asSubclass(Activity.class), i).setup().get();
        // The activity may set a result at once, as when it refuses a caller, so the wait ends
        // either on a result intent or on a visible primary button. The throwaway TextView only
        // ends the loop.
        TextView button = until(() -> shadowOf(a).getResultIntent() != null ? new TextView(a) : primary(a));
        if (shadowOf(a).getResultIntent() != null) return shadowOf(a).getResultIntent();
        // A screenshot is taken only when a sheet is showing and shot is set; shot is cleared
        // either way, so at most one picture is saved.
        if (shot != null) Start.screenshot(a, shot);
        shot = null;
        // Clears any prompt left from an earlier run, so the wait below sees only the prompt that
        // this click raises.
        ShadowBiometricPrompt.reset();
        button.performClick();
        // Waits for either a result (the activity answered without a prompt) or a biometric
        // prompt; "" is only a non-null marker that ends the loop.
        until(() -> shadowOf(a).getResultIntent() != null || ShadowBiometricPrompt.getCurrentPrompt() != null ? "" : null);
        // A prompt is confirmed only when no result is set yet.
        if (shadowOf(a).getResultIntent() == null) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // until throws IllegalStateException after 1000 rounds, each with a 10 ms sleep (at least
        // 10 s), if no result arrives.
        return until(() -> shadowOf(a).getResultIntent());
    }

    /**
     * Finds the primary action by its text, "Create with ..." or "Sign in with ..."; only shown,
     * enabled TextViews count, and the first one in view order is returned.
     */
    private static TextView primary(Activity a) {
        for (View v : Start.views(a.getWindow().getDecorView()))
            if (v instanceof TextView t && v.isShown() && v.isEnabled()
                    && t.getText().toString().matches("(Create|Sign in) with .*")) return t;
        return null;
    }

    /** Runs the main looper until the value is there (the app works on its own thread too). */
    private static <T> T until(Supplier<T> value) throws Exception {
        // Each round runs the main looper's queued work and then polls the value; the sleep lets
        // the app's own thread make progress between rounds.
        for (int n = 0; n < 1000; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(10);
        }
        throw new IllegalStateException("timed out");
    }

    /** Whether the assertion's signature verifies with the registration's public key. */
    public static boolean verifies(String registration, String assertion, byte[] clientDataHash)
            throws Exception {
        Base64.Decoder d = Base64.getUrlDecoder();
        // Both documents are WebAuthn response JSON; publicKey is a base64url
        // SubjectPublicKeyInfo, which X509EncodedKeySpec reads.
        JSONObject reg = new JSONObject(registration).getJSONObject("response");
        JSONObject as = new JSONObject(assertion).getJSONObject("response");
        java.security.Signature v = java.security.Signature.getInstance("SHA256withECDSA");
        v.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(d.decode(reg.getString("publicKey")))));
        // The signed data is authenticatorData followed by clientDataHash. The hash is given
        // directly rather than computed from clientDataJSON, so it must be the same hash that
        // create and get used.
        v.update(d.decode(as.getString("authenticatorData")));
        v.update(clientDataHash);
        return v.verify(d.decode(as.getString("signature")));
    }

    public static byte[] sha256(byte[] b) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(b);
    }

    /**
     * Serves https://shop.test/.well-known/assetlinks.json, vouching for pkg signed by signer,
     * from 127.0.0.1:443 with a self-signed certificate that this run's TLS default trusts.
     */
    public static HttpsServer assetLinks(String pkg, Signature signer) throws Exception {
        StringBuilder fp = new StringBuilder();
        // Builds the SHA-256 fingerprint of the signer's bytes as uppercase hex, two digits per
        // byte joined with ':', the form the asset links file uses.
        for (byte b : sha256(signer.toByteArray())) fp.append(fp.length() > 0 ? ":" : "").append(String.format("%02X", b));
        // The single statement grants delegate_permission/common.get_login_creds to pkg under that
        // fingerprint.
        byte[] body = ("[{\"relation\":[\"delegate_permission/common.get_login_creds\"],\"target\":"
                + "{\"namespace\":\"android_app\",\"package_name\":\"" + pkg
                + "\",\"sha256_cert_fingerprints\":[\"" + fp + "\"]}}]").getBytes(StandardCharsets.UTF_8);
        // Names the JDK providers explicitly (SunRsaSign, SUN, SunJSSE), so whichever provider
        // ranks first is not used for the server's keys or TLS.
        KeyPair kp = KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair();
        X500Name name = new X500Name("CN=" + RP);
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60_000),
                        new Date(System.currentTimeMillis() + 86_400_000), name, kp.getPublic())
                        .addExtension(Extension.subjectAlternativeName, false,
                                new GeneralNames(new GeneralName(GeneralName.dNSName, RP)))
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        // Protects the in-memory PKCS12 entry; the same char array unlocks it in the
        // KeyManagerFactory.
        char[] pw = "peelr".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        ks.load(null, null);
        ks.setKeyEntry("site", kp.getPrivate(), pw, new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
        // The server context presents this key and certificate; null trust managers and null
        // randomness select the defaults.
        server.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        // Trust comes from the same keystore, so the only anchor the client trusts is this
        // self-signed certificate.
        tmf.init(ks);
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, tmf.getTrustManagers(), null);
        // From here on, every HttpsURLConnection in the JVM that uses the default factory trusts
        // only this certificate; stopping the server does not undo it.
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        // The JDK's TLS names its EC groups once, on first use; Robolectric's Conscrypt, first
        // among the providers, can't describe some of them, so that first use goes without it.
        Provider top = Security.getProviders()[0];
        // The finally block puts the same provider back at position 1 even if createSSLEngine
        // throws.
        Security.removeProvider(top.getName());
        try {
            client.createSSLEngine();
        } finally {
            Security.insertProviderAt(top, 1);
        }
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(server));
        // Serves only this path; the body was built before the server starts and is the same on
        // every request.
        s.createContext("/.well-known/assetlinks.json", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // Sends the exact byte length, so the whole body is written before the exchange is
            // closed.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        s.start();
        return s;
    }
}
