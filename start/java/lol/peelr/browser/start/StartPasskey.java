package lol.peelr.browser.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import lol.peelr.browser.passkey.InAppPasskeyActivity;
import lol.peelr.browser.stubs.PromptShadow;

/**
 * Passkeys in a tab: a page in a WebTabActivity calls navigator.credentials.create and then get.
 * The page's shim is played by {@link #ask}, which posts what the shim posts on the
 * {@code __peelrPasskey} channel through the engine stand-in; the fingerprint is Robolectric's
 * BiometricPrompt shadow, with {@link PromptShadow}. Run with {@code mvn -q test -Dtest=StartPasskey#createThenGet}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PromptShadow.class)
public class StartPasskey {

    @Test
    public void createThenGet() throws Throwable {
        Activity tab = tab("https://www.example.org/login");
        WebView web = Start.page(tab);
        List<String> out = ask(web, "https://www.example.org", true, "create", "{\"rp\":{\"id\":\"example.org\","
                + "\"name\":\"Example\"},\"user\":{\"id\":\"YW5u\",\"name\":\"ann@example.org\",\"displayName\":\"Ann\"},"
                + "\"challenge\":\"Y3JlYXRl\",\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}");
        Activity sheet = sheet(tab);
        System.out.println("sheet: " + text(sheet));
        System.out.println("screenshot: " + Start.screenshot(sheet, "passkey"));
        press(sheet, "Create with fingerprint or screen lock");
        JSONObject made = fingerprint(out).getJSONObject("credential");
        System.out.println("created: " + made.getString("id"));

        out = ask(web, "https://www.example.org", true, "get", "{\"rpId\":\"example.org\",\"challenge\":\"Z2V0\"}");
        press(sheet(tab), "Sign in with fingerprint or screen lock");
        JSONObject got = fingerprint(out).getJSONObject("credential");
        System.out.println("signed in: " + got.getString("id") + " as "
                + new String(bytes(got.getJSONObject("response").getString("userHandle"))));
        System.out.println("signature verifies: " + verifies(made, got));
    }

    /** A tab from a VIEW intent, with a fingerprint enrolled. */
    public static Activity tab(String url) throws Exception {
        Activity tab = Start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        ShadowBiometricManager bm = Shadow.extract(tab.getSystemService(BiometricManager.class));
        bm.setCanAuthenticate(true);
        bm.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        return tab;
    }

    /** What the shim posts for create/get with these options; the page's replies collect in the list. */
    public static List<String> ask(WebView web, String origin, boolean mainFrame, String op, String options)
            throws Throwable {
        List<String> replies = new ArrayList<>();
        SupportLibReflectionUtil.post(web, "__peelrPasskey", origin, mainFrame,
                "{\"id\":\"7\",\"op\":\"" + op + "\",\"options\":" + options + "}", replies::add);
        return replies;
    }

    /** The passkey sheet the tab started, through the manifest. */
    public static Activity sheet(Activity tab) {
        Intent i = shadowOf(tab).getNextStartedActivity();
        return Robolectric.buildActivity(InAppPasskeyActivity.class, i).setup().get();
    }

    /** Every text the activity shows. */
    public static String text(Activity a) {
        StringBuilder s = new StringBuilder();
        for (View v : Start.views(a.getWindow().getDecorView()))
            if (v instanceof TextView t && t.getText().length() > 0) s.append(t.getText()).append(" | ");
        return s.toString();
    }

    /** Taps the innermost clickable view that shows this text. */
    public static void press(Activity a, String label) {
        View hit = null;
        for (View v : Start.views(a.getWindow().getDecorView()))
            if (v.hasOnClickListeners() && v.isEnabled()) for (View c : Start.views(v))
                if (c instanceof TextView t && t.getText().toString().equals(label)) hit = v;
        hit.performClick();
        settle(() -> true);
    }

    /** Waits for the biometric prompt, confirms it, and returns the page's reply. */
    public static JSONObject fingerprint(List<String> replies) throws Exception {
        settle(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        settle(() -> !replies.isEmpty());
        return new JSONObject(replies.get(0));
    }

    /** Runs the main looper, letting the sheet's io thread work, until done (5 s at most). */
    public static void settle(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean() && i > 2) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }

    /** The assertion's signature over authenticatorData || SHA-256(clientDataJSON), by the created key. */
    public static boolean verifies(JSONObject created, JSONObject assertion) throws Exception {
        JSONObject r = assertion.getJSONObject("response");
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                bytes(created.getJSONObject("response").getString("publicKey")))));
        s.update(bytes(r.getString("authenticatorData")));
        s.update(MessageDigest.getInstance("SHA-256").digest(bytes(r.getString("clientDataJSON"))));
        return s.verify(bytes(r.getString("signature")));
    }

    public static byte[] bytes(String b64url) {
        return Base64.getUrlDecoder().decode(b64url);
    }
}
