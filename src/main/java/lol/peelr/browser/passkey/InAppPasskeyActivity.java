/*
 * Runs one in-app passkey ceremony from the Intent extras that InAppPasskeys sets. onCreate parses
 * the page's options. The create path then mints a Keystore key, while the get path picks a stored
 * record. Both paths gate a Signature behind a BiometricPrompt and finish the signing on the
 * single io thread. Results return to the main thread through main.post, where answer reports
 * exactly once through InAppPasskeys.complete, guarded by the answered flag. The fields record and
 * newCredId carry state from a prompt to its callback, and discardNewKeys undoes a half-made key
 * on every path that does not end in a stored credential.
 */
package lol.peelr.browser.passkey;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;

/**
 * The bottom sheet that makes or signs with an <b>in-app</b> passkey. It is
 * launched by {@link InAppPasskeys} for one request, takes the user's
 * fingerprint or screen lock through {@code BiometricPrompt}, and reports the
 * credential or the error back through {@link InAppPasskeys#complete}.
 */
public class InAppPasskeyActivity extends AppCompatActivity {

    private static final String TAG = "PeelrInAppSheet";

    /**
     * Intent extra keys that InAppPasskeys fills in; the op value selects startCreate or startGet,
     * and any other value fails the request.
     */
    static final String EXTRA_TOKEN = "token";
    static final String EXTRA_OP = "op";           // "create" | "get"
    static final String EXTRA_ORIGIN = "origin";
    static final String EXTRA_RP_ID = "rpId";
    static final String EXTRA_OPTIONS = "options"; // JSON the page sent

    /**
     * One background thread for key generation, signing and store writes, so this work stays off
     * the UI thread; tasks run in the order they are submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Carries results from the io thread back to the main thread, where the sheet and answer are
     * used.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Key of this request's entry in InAppPasskeys; every live check and the single answer use it.
     */
    private String token;
    private String origin;
    private String rpId;
    /**
     * Only one of create and get is set, depending on op; promptFailed and cancelQuietly test
     * create != null to tell which ceremony is running.
     */
    private PasskeyJson.Create create;
    private PasskeyJson.Get get;

    private PasskeySheet sheet;

    /** Set before a fingerprint prompt, read in its callback (one prompt at a time). */
    private CredentialStore.Record record;
    /**
     * Id of a key minted by beginCreate and not yet known to have been stored; discardNewKeys uses
     * it to delete both the Keystore key and any store entry, and a dismissed create resets it to
     * null.
     */
    private byte[] newCredId;

    /**
     * Set once by answer so the page gets a single reply; onDestroy and discardNewKeysIfUnstored
     * also read it to see whether the request is still open.
     */
    private boolean answered;
    /**
     * Set by the first finish call, so any later call skips the exit animation and finishes at
     * once.
     */
    private boolean exiting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back is turned into cancel, so the page still gets an answer and a half-made key is
        // removed.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                cancel();
            }
        });

        token = getIntent().getStringExtra(EXTRA_TOKEN);
        origin = getIntent().getStringExtra(EXTRA_ORIGIN);
        rpId = getIntent().getStringExtra(EXTRA_RP_ID);
        String op = getIntent().getStringExtra(EXTRA_OP);
        // Built before parsing, so the start methods and finish's exit animation always find a
        // sheet.
        buildUi();

        // A parse error from either options JSON lands in the catch and reaches the page as a
        // TypeError; an op other than create or get is refused as NotAllowedError.
        try {
            String options = getIntent().getStringExtra(EXTRA_OPTIONS);
            if ("create".equals(op)) {
                startCreate(PasskeyJson.parseCreate(options));
            } else if ("get".equals(op)) {
                startGet(PasskeyJson.parseGet(options));
            } else {
                fail("NotAllowedError", "unknown request");
            }
        } catch (Exception e) {
            Log.w(TAG, "bad request", e);
            fail("TypeError", "the page's passkey request could not be read");
        }
    }

    @Override
    protected void onDestroy() {
        // Going away without an answer counts as a cancel.
        if (!answered) cancelQuietly();
        // Stops the io thread from taking new work; a task already submitted still runs and may
        // post back to main.
        io.shutdown();
        super.onDestroy();
    }

    private void buildUi() {
        // Dismissing the sheet also routes through cancel.
        sheet = new PasskeySheet(this, this::cancel);
        sheet.waiting("Peelr passkey", "Reading the page's request…");
    }

    // -- Registration -------------------------------------------------------

    private void startCreate(PasskeyJson.Create c) {
        create = c;
        // Only ES256 keys are made, so a request that does not offer that algorithm is refused
        // before any key exists.
        if (!c.es256Offered) {
            fail("NotSupportedError", "Peelr makes ES256 passkeys only");
            return;
        }
        // Honour excludeCredentials from what we hold (this RP's only) - never
        // mint a second passkey for an account one already covers.
        CredentialStore store = new CredentialStore(this);
        // An exclude id refuses the request only when it matches a stored record for this same
        // rpId; unknown ids and ids stored for another rpId are ignored.
        for (byte[] id : c.exclude) {
            CredentialStore.Record existing = store.get(id);
            if (existing != null && existing.rpId.equals(rpId)) {
                fail("InvalidStateError", "a passkey for this account is already in Peelr");
                return;
            }
        }

        sheet.setTitle("Create a passkey");
        sheet.setSite(rpId, origin);
        sheet.setAccount(c.userName, c.userDisplayName);
        sheet.setNote("Stays on this phone, inside Peelr. Never synced, never backed up.");
        // The primary button starts beginCreate; no key exists until it is pressed.
        sheet.setPrimary("Create with fingerprint or screen lock", this::beginCreate, true);
    }

    private void beginCreate() {
        sheet.busy("Waiting for your fingerprint…");
        io.execute(() -> {
            try {
                // The key exists before the prompt; the signature is taken inside it.
                newCredId = new byte[32];
                new SecureRandom().nextBytes(newCredId);
                // Kept in a field because finishCreate needs it for the COSE key and for the
                // registration JSON.
                newPub = PasskeyKeys.create(newCredId);
                // A cancel that came while the key was being made found nothing to delete yet.
                if (!InAppPasskeys.live(token)) {
                    discardNewKeys();
                    main.post(this::cancel);
                    return;
                }
                Signature sig = PasskeyKeys.signer(newCredId);
                // The prompt must open on the main thread, and the Signature is passed to it so
                // the key's use is tied to this authentication.
                main.post(() -> prompt("Make passkey for " + rpId, sig, this::finishCreate));
            } catch (Exception e) {
                Log.e(TAG, "key generation", e);
                // If the failure comes after the key was created, the key is removed again before
                // the page hears NotAllowedError.
                discardNewKeys();
                main.post(() -> fail("NotAllowedError", "could not make a key"));
            }
        });
    }

    private ECPublicKey newPub;

    /**
     * Called on the main thread from the prompt callback; signing and storing are moved to io.
     */
    private void finishCreate(Signature sig) {
        io.execute(() -> {
            try {
                // If the page's request died while the fingerprint was up,
                // discard the freshly made key and finish without an answer.
                if (!InAppPasskeys.live(token)) {
                    discardNewKeys();
                    main.post(this::cancel);
                    return;
                }

                // clientDataJSON binds the page's challenge to the origin that InAppPolicy
                // checked; its SHA-256 is appended to authenticatorData to form the bytes that are
                // signed.
                byte[] clientData = ClientData.build(ClientData.CREATE, create.challenge, origin);
                // Passing the new id and COSE key adds the credential data that a registration
                // carries; the get path passes null for both.
                byte[] authData = WebAuthn.authenticatorData(rpId, true, newCredId, WebAuthn.coseEs256(newPub));
                sig.update(WebAuthn.concat(authData, WebAuthn.sha256(clientData)));
                sig.sign();

                // PRF at create: evaluated under the same fingerprint.
                byte[] prfFirst = null, prfSecond = null;
                // PRF outputs are produced only when the page asked for the extension and supplied
                // eval salts; the second salt is optional.
                if (create.prfRequested && create.prfEval != null) {
                    try {
                        Mac mac = PasskeyKeys.prfMac(newCredId);
                        prfFirst = Prf.eval(mac, create.prfEval.first);
                        if (create.prfEval.second != null) prfSecond = Prf.eval(mac, create.prfEval.second);
                    } catch (Exception e) {
                        Log.w(TAG, "PRF at create skipped", e);
                        prfFirst = null;
                        prfSecond = null;
                    }
                }

                // The key exists; the ceremony succeeded; only now is it real.
                // It joins the store.
                CredentialStore store = new CredentialStore(this);
                store.put(new CredentialStore.Record(
                        newCredId, rpId, create.userId, create.userName, create.userDisplayName,
                        System.currentTimeMillis()));
                // A cancel that came while this ran deleted only what existed then.
                if (!InAppPasskeys.live(token)) {
                    discardNewKeys();
                    main.post(this::cancel);
                    return;
                }

                String credentialJson = PasskeyJson.registration(
                        newCredId, clientData, authData, newPub.getEncoded(),
                        create.prfRequested, prfFirst, prfSecond);
                main.post(() -> succeed(credentialJson));
            } catch (Exception e) {
                Log.e(TAG, "finish create", e);
                discardNewKeys();
                main.post(() -> fail("NotAllowedError", "could not finish"));
            }
        });
    }

    /** Remove any key just generated when its ceremony did not go ahead. */
    private void discardNewKeys() {
        // newCredId is null when no key was minted, or after a dismissed create reset it; then
        // there is nothing to delete.
        if (newCredId != null) {
            PasskeyKeys.delete(newCredId);
            new CredentialStore(this).delete(newCredId);
        }
    }

    // -- Authentication -----------------------------------------------------

    private void startGet(PasskeyJson.Get g) {
        get = g;

        // Our candidates: this rpId's, honouring allowCredentials.
        List<CredentialStore.Record> candidates = new ArrayList<>();
        CredentialStore store = new CredentialStore(this);
        store.sweep();
        // Only this rpId's records are considered, and g.allows then filters them by
        // allowCredentials.
        for (CredentialStore.Record r : store.forRp(rpId)) {
            if (g.allows(r.credentialId)) candidates.add(r);
        }

        // With no candidate the page is answered at once, before the sheet shows the failure; the
        // Activity stays open until dismissed, and the later cancel sends nothing because answered
        // is already set.
        if (candidates.isEmpty()) {
            answer(null, "NotAllowedError", "no Peelr passkey for " + rpId);
            sheet.setSite(rpId, origin);
            sheet.failed("No passkey here yet",
                    "Peelr has no passkey for " + rpId + ". Sign in another way, then add a "
                            + "passkey from the site's security settings.");
            return;
        }

        sheet.setTitle("Sign in");
        sheet.setSite(rpId, origin);

        // A single candidate skips the picker, and choose enables the button at once; with
        // several, the button starts disabled and record stays null until a row is picked.
        if (candidates.size() == 1) {
            choose(candidates.get(0));
        } else {
            List<String[]> rows = new ArrayList<>();
            for (CredentialStore.Record r : candidates) rows.add(new String[]{r.userName, r.displayName});
            sheet.setNote("Choose the account to sign in with.");
            sheet.setAccounts(rows, idx -> {
                record = candidates.get(idx);
                sheet.enablePrimary(true);
            });
            sheet.setPrimary("Continue with fingerprint or screen lock",
                    () -> signIn(record), false);
        }
    }

    private void choose(CredentialStore.Record r) {
        record = r;
        sheet.setAccount(r.userName, r.displayName);
        sheet.setNote("Confirm with your fingerprint, face or screen lock.");
        sheet.setPrimary("Sign in with fingerprint or screen lock", () -> signIn(r), true);
    }

    private void signIn(CredentialStore.Record r) {
        // Guards against a press made before any account was chosen.
        if (r == null) return;
        // Kept in the field because finishGet and a retry after a dismissed prompt both read it.
        record = r;
        sheet.busy("Waiting for your fingerprint…");
        try {
            // A screen-lock reset may have deleted the Keystore key while the
            // record survived: say so plainly and let the page sign in another way.
            Signature sig = PasskeyKeys.signer(r.credentialId);
            prompt("Sign in to " + rpId, sig, this::finishGet);
        } catch (Exception e) {
            Log.e(TAG, "signer", e);
            answer(null, "NotAllowedError", "this passkey's key is gone");
            sheet.failed("This passkey can't be used",
                    "Its key is no longer on this phone (a screen-lock reset removes them). "
                            + "Sign in another way and make a new one.");
        }
    }

    private void finishGet(Signature sig) {
        io.execute(() -> {
            try {
                // On a page abort during the prompt, nothing is signed; the answer that cancel
                // sends is then dropped by complete because the request is marked cancelled.
                if (!InAppPasskeys.live(token)) { main.post(this::cancel); return; }

                byte[] clientData = ClientData.build(ClientData.GET, get.challenge, origin);
                // Null id and key leave out credential data, which an assertion does not carry.
                byte[] authData = WebAuthn.authenticatorData(rpId, true, null, null);
                sig.update(WebAuthn.concat(authData, WebAuthn.sha256(clientData)));
                byte[] signature = sig.sign();

                // PRF in the assertion, with the salts given for the credential used.
                PasskeyJson.PrfSalts salts = get.saltsFor(record.credentialId);
                byte[] prfFirst = null, prfSecond = null;
                if (salts != null) {
                    Mac mac = PasskeyKeys.prfMac(record.credentialId);
                    prfFirst = Prf.eval(mac, salts.first);
                    if (salts.second != null) prfSecond = Prf.eval(mac, salts.second);
                }

                String credentialJson = PasskeyJson.assertion(
                        record.credentialId, clientData, authData, signature,
                        record.userHandle, prfFirst, prfSecond);
                main.post(() -> succeed(credentialJson));
            } catch (Exception e) {
                Log.e(TAG, "finish get", e);
                main.post(() -> fail("NotAllowedError", "could not sign"));
            }
        });
    }

    // -- Biometric ----------------------------------------------------------

    private interface OnAuthorised { void run(Signature sig); }

    private void prompt(String title, Signature sig, OnAuthorised then) {
        // Accepts either a strong biometric or the device PIN, pattern or password.
        int auth = BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        // Without an enrolled biometric or a screen lock the prompt cannot run, so the ceremony
        // ends with a failure; discardNewKeys also drops a key that a create has just made.
        if (BiometricManager.from(this).canAuthenticate(auth)
                != BiometricManager.BIOMETRIC_SUCCESS) {
            discardNewKeys();
            answer(null, "NotAllowedError", "no screen lock");
            sheet.failed("Set a screen lock first",
                    "Peelr passkeys need a fingerprint, face or screen lock on this phone.");
            return;
        }
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle("Peelr")
                .setAllowedAuthenticators(auth)
                .build();
        BiometricPrompt p = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        // A missing CryptoObject or Signature means nothing can be signed, so the
                        // request is cancelled.
                        BiometricPrompt.CryptoObject co = r.getCryptoObject();
                        Signature s = co != null ? co.getSignature() : null;
                        if (s == null) { cancel(); return; }
                        then.run(s);
                    }

                    @Override
                    public void onAuthenticationError(int code, CharSequence msg) {
                        // Only terminal errors arrive here; onAuthenticationFailed is not
                        // overridden, so a single unrecognised finger leaves the prompt open.
                        promptFailed(code);
                    }
                });
        // Wrapping sig in a CryptoObject ties the key operation to this authentication, so the
        // signature can be used in the success callback.
        p.authenticate(info, new BiometricPrompt.CryptoObject(sig));
    }

    private void promptFailed(int code) {
        // These three codes mean the prompt was closed rather than failed; the request stays open
        // and the button is offered again.
        if (code == BiometricPrompt.ERROR_USER_CANCELED
                || code == BiometricPrompt.ERROR_CANCELED
                || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            // Dismissed rather than refused: offer the prompt again. A create
            // starts over with a fresh key.
            if (create != null) {
                discardNewKeys();
                // Clearing the id lets beginCreate draw a new one, and a later cancel then finds
                // no key to delete.
                newCredId = null;
                sheet.setPrimary("Try again", this::beginCreate, true);
            } else {
                sheet.setPrimary("Try again", () -> signIn(record), true);
            }
            return;
        }
        // Nothing is signed, nothing is minted; the failure is reported.
        if (create != null) discardNewKeys();        // a failed create mints nothing
        answer(null, "NotAllowedError", "user verification failed");
        // The lockout codes get their own message; every other error code gets the generic one.
        if (code == BiometricPrompt.ERROR_LOCKOUT
                || code == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
            sheet.failed("Too many tries",
                    "Your phone has paused fingerprint checks. Unlock it with your PIN or "
                            + "pattern, then try again.");
        } else {
            sheet.failed("Not confirmed", "Your phone did not confirm it was you, so nothing was signed.");
        }
    }

    // -- Answer + exit ------------------------------------------------------

    private void answer(String credentialJson, String errorName, String errorMessage) {
        // The first call wins, so any later success, failure or cancel path cannot send a second
        // reply.
        if (answered) return;
        answered = true;
        InAppPasskeys.complete(token, credentialJson, errorName, errorMessage);
    }

    /**
     * The page is answered before the sheet shows success; finish then plays the exit animation.
     */
    private void succeed(String credentialJson) {
        answer(credentialJson, null, null);
        sheet.succeeded();
        finish();
    }

    private void fail(String errorName, String errorMessage) {
        answer(null, errorName, errorMessage);
        finish();
    }

    private void cancelQuietly() {
        // Only a create can leave an unstored key behind.
        if (create != null) discardNewKeysIfUnstored();
        answer(null, "NotAllowedError", "cancelled in Peelr");
    }

    private void discardNewKeysIfUnstored() {
        // Only a key not yet answered for is deleted - a finished create's key
        // is in the store.
        if (newCredId != null && !answered) discardNewKeys();
    }

    private void cancel() {
        cancelQuietly();
        finish();
    }

    @Override
    public void finish() {
        // With no sheet, or on a repeat call, the Activity finishes at once; otherwise the first
        // call lets the sheet play its exit and then finishes.
        if (sheet == null || exiting) {
            super.finish();
            return;
        }
        exiting = true;
        sheet.exit(super::finish);
    }
}
