/*
 * Runs one passkey create or get request that the credential framework hands over in a pending
 * intent, from caller verification to a single result intent. onCreate picks the mode from
 * EXTRA_MODE. Parsing and caller checks run on the single-thread io executor and post back to the
 * main looper, which fills the sheet and waits for the primary button. The button leads to prompt,
 * which binds a Keystore Signature to a biometric or device-credential prompt. The authorised
 * Signature then goes to finishCreate or finishGet, which sign on io and post the answer back. The
 * answered flag lets at most one result be set, whichever path ends the ceremony.
 */
package lol.peelr.browser.passkey;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialOption;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.domerrors.InvalidStateError;
import androidx.credentials.exceptions.domerrors.NotAllowedError;
import androidx.credentials.exceptions.domerrors.NotSupportedError;
import androidx.credentials.exceptions.domerrors.SecurityError;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException;
import androidx.credentials.provider.CallingAppInfo;
import androidx.credentials.provider.PendingIntentHandler;
import androidx.credentials.provider.ProviderCreateCredentialRequest;
import androidx.credentials.provider.ProviderGetCredentialRequest;

import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;

/**
 * Handles ONE passkey ceremony (create or get), shown on a {@link PasskeySheet}.
 *
 * <p>Every approval goes through {@link BiometricPrompt} bound to a Keystore
 * {@link Signature}. Rules kept here:
 *
 * <ol>
 *   <li>the caller is verified before anything is shown as approvable;</li>
 *   <li>a screen lock must exist before a key is used;</li>
 *   <li>re-registering a held account is refused;</li>
 *   <li>the site shown and the clientDataJSON assembled use the SAME decision
 *       (see {@link ClientData});</li>
 *   <li>the assertion's user handle is the one from the registration.</li>
 * </ol>
 */
public class PasskeyRequestActivity extends AppCompatActivity {

    private static final String TAG = "PeelrPasskeys";

    /**
     * Intent extra that picks the ceremony: MODE_CREATE or MODE_GET. Any other value, or none,
     * makes onCreate finish at once.
     */
    public static final String EXTRA_MODE = "lol.peelr.passkey.mode";
    /**
     * Byte-array extra holding the credential id already chosen for a get. startGet finishes
     * immediately without it.
     */
    public static final String EXTRA_CRED_ID = "lol.peelr.passkey.credId";
    public static final String MODE_CREATE = "create";
    public static final String MODE_GET = "get";

    /**
     * Receives the Signature from the prompt's CryptoObject once the user has authorised its key,
     * so it can be used for signing.
     */
    private interface OnAuthorised {
        void run(Signature signature);
    }

    /**
     * A single thread runs parsing, key generation and signing strictly in submission order.
     * onDestroy shuts it down, interrupting whatever is still running or queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * io tasks post their results here, because the sheet and BiometricPrompt must be touched on
     * the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** One exit per ceremony whatever sequence taps and verifications fire. */
    private boolean exiting;

    private PasskeySheet sheet;

    // Create-mode state.
    private ProviderCreateCredentialRequest createReq;
    /**
     * Assigned on io by parseCreate and read on main only inside the callback posted afterwards,
     * so the post orders the write before the read.
     */
    private PasskeyJson.Create create;

    // Get-mode state.
    private ProviderGetCredentialRequest getReq;
    private GetPublicKeyCredentialOption getOpt;
    /**
     * Like create, filled on io and read on main only after the posted onGetChecked.
     */
    private PasskeyJson.Get get;

    // Shared state between the Keystore work and the prompt.
    private CallerCheck.Result check;
    /**
     * Thirty-two random bytes that name both the Keystore key and the stored record.
     * discardNewKeys uses this id to remove both.
     */
    private byte[] newCredId;
    private ECPublicKey newPub;
    /**
     * Looked up on io in startGet and may be null; onGetChecked rejects a null record before
     * anything reads it.
     */
    private CredentialStore.Record record;

    /**
     * Set by the first answerCreate or answerGet, which turns later answers into no-ops.
     * cancelSilently, onDestroy and the io thread read it to tell whether a result was already
     * given.
     */
    private volatile boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside taps do not dismiss the sheet.
        setFinishOnTouchOutside(false);
        buildUi();
        // Back goes through cancel, so it gives a cancellation result and, in create mode, deletes
        // a key that was made but not yet answered for.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { cancel(); }
        });
        String mode = getIntent().getStringExtra(EXTRA_MODE);
        if (MODE_CREATE.equals(mode)) startCreate();
        else if (MODE_GET.equals(mode)) startGet();
        else finish();
    }

    @Override
    protected void onDestroy() {
        // Stops pending io work so that no parsing or signing starts after the activity is gone.
        io.shutdownNow();
        // A ceremony killed mid-flight must not keep a key the vault never heard of.
        if (!answered && createReq != null) discardNewKeys();
        super.onDestroy();
    }

    // ------------------------------------------------------------ UI helpers

    private void buildUi() {
        // Closing the sheet leads to cancel, the same path as Back.
        sheet = new PasskeySheet(this, this::cancel);
        // Every ceremony starts with a caller check.
        sheet.waiting("Peelr passkey", "Checking which site is asking…");
    }

    /**
     * Returns, for example, "Label (com.example.app)". If the package lookup throws, only the
     * package name is returned.
     */
    private String callerLabel(CallingAppInfo caller) {
        if (caller == null) return "an unknown app";
        try {
            PackageManager pm = getPackageManager();
            CharSequence name = pm.getApplicationLabel(
                    pm.getApplicationInfo(caller.getPackageName(), 0));
            return name + " (" + caller.getPackageName() + ")";
        } catch (Exception e) {
            return caller.getPackageName();
        }
    }

    /** "Asked by …" line: a browser asking for its page, or an app asking for its domain. */
    private String askedFrom(CallerCheck.Result result, CallingAppInfo caller) {
        // A browser decision names the page origin. Any other decision names the app and
        // result.rpId, for example "Asked by the app X (pkg), which example.com says it trusts."
        if (result.decision.kind == OriginPolicy.Kind.BROWSER) {
            return "Asked by " + callerLabel(caller) + " for the page at " + result.decision.origin + ".";
        }
        return "Asked by the app " + callerLabel(caller) + ", which "
                + result.rpId + " says it trusts.";
    }

    /**
     * Answers with done=false, so the failure stays on screen until the user closes it; cancel
     * then finds answered set and only finishes. The mode is chosen by whether createReq is set,
     * so even a create request that failed to parse gets a create-type SecurityError.
     */
    private void refuse(String message, String detail) {
        Log.i(TAG, "refused: " + detail);
        sheet.failed("Peelr did not continue", message);
        if (createReq != null)
            answerCreate(null, new CreatePublicKeyCredentialDomException(new SecurityError(), detail), false);
        else
            answerGet(null, new GetPublicKeyCredentialDomException(new SecurityError(), detail), false);
    }

    // ---------------------------------------------------------------- CREATE

    private void startCreate() {
        // Only public-key create requests are handled; anything else finishes with no answer set
        // here.
        createReq = PendingIntentHandler.retrieveProviderCreateCredentialRequest(getIntent());
        if (createReq == null
                || !(createReq.getCallingRequest() instanceof CreatePublicKeyCredentialRequest)) {
            finish();
            return;
        }
        CreatePublicKeyCredentialRequest req =
                (CreatePublicKeyCredentialRequest) createReq.getCallingRequest();
        CallingAppInfo caller = createReq.getCallingAppInfo();

        // The JSON parse and caller verification may be slow, so they run on io. Any exception
        // becomes a refusal posted to main.
        io.execute(() -> {
            try {
                create = PasskeyJson.parseCreate(req.getRequestJson());
                // Without an explicit rpId, a browser caller's page host is used.
                String rpId = create.rpId;
                if (rpId == null) {
                    // With no rpId in the request, the caller decision supplies it: a browser
                    // caller's page host is used.
                    OriginPolicy.Decision d = CallerCheck.decide(this, caller);
                    rpId = (d.kind == OriginPolicy.Kind.BROWSER) ? RpIdPolicy.hostOf(d.origin) : "";
                }
                // The result carries ok, reason, rpId and the origin decision that ClientData.plan
                // later reuses.
                CallerCheck.Result cr = CallerCheck.verify(this, caller, rpId);
                main.post(() -> onCreateChecked(cr, caller));
            } catch (Exception e) {
                main.post(() -> refuse("The request was not one Peelr understands.",
                        "bad create request: " + e));
            }
        });
    }

    /**
     * Checks run in a fixed order: caller, ES256 offer, then excluded ids. Only after all three
     * does the sheet become approvable. The early answers pass done=true and finish at once.
     */
    private void onCreateChecked(CallerCheck.Result result, CallingAppInfo caller) {
        if (!result.ok) {
            refuse("Peelr could not confirm which site is asking, so it made no passkey.", result.reason);
            return;
        }
        // The site must have OFFERED ES256; otherwise Peelr makes no key at all.
        if (!create.es256Offered) {
            answerCreate(null, new CreatePublicKeyCredentialDomException(
                    new NotSupportedError(), "Peelr makes ES256 passkeys only"), true);
            return;
        }
        // Refuse to replace a passkey already held for this account on this site.
        CredentialStore store = new CredentialStore(this);
        // A listed id blocks creation only when this store holds it for the same rpId. Ids that
        // are unknown or held for other sites are ignored.
        for (byte[] excluded : create.exclude) {
            CredentialStore.Record held = store.get(excluded);
            if (held != null && held.rpId.equals(result.rpId)) {
                answerCreate(null, new CreatePublicKeyCredentialDomException(
                        new InvalidStateError(),
                        "a passkey for this account is already in Peelr"), true);
                return;
            }
        }

        // Saved for makeKeysThenPrompt and finishCreate, which run later on other threads.
        check = result;
        sheet.setTitle("Create a passkey");
        sheet.setSite(result.rpId, null);
        sheet.setAskedBy(askedFrom(result, caller));
        sheet.setAccount(create.userName, create.userDisplayName);
        sheet.setNote("Stays on this phone, inside Peelr. Never synced, never backed up.");
        // The key is made off the main thread, then used behind the biometric prompt.
        sheet.setPrimary("Create with fingerprint or screen lock", () -> {
            sheet.busy("Waiting for your fingerprint…");
            io.execute(this::makeKeysThenPrompt);
        }, true);
    }

    /**
     * Runs on io. newCredId is set before PasskeyKeys.create, so a failure part-way can still be
     * cleaned up by discardNewKeys. The Signature must exist before the prompt because the prompt
     * authorises that specific key.
     */
    private void makeKeysThenPrompt() {
        try {
            newCredId = new byte[32];
            new SecureRandom().nextBytes(newCredId);
            newPub = PasskeyKeys.create(newCredId);
            // A cancel or destroy that came while the key was being made found nothing to delete.
            if (answered || isDestroyed()) {
                discardNewKeys();
                return;
            }
            Signature signature = PasskeyKeys.signer(newCredId);
            // The prompt is shown on main; finishCreate receives the authorised Signature.
            main.post(() -> prompt("Make passkey for " + check.rpId, signature, this::finishCreate));
        } catch (Exception e) {
            Log.e(TAG, "key generation", e);
            discardNewKeys();
            main.post(() -> answerCreate(null,
                    new CreateCredentialUnknownException("could not make a key"), true));
        }
    }

    /**
     * Called on main from the prompt callback. The signing, JSON work and store write are moved to
     * io.
     */
    private void finishCreate(Signature signature) {
        io.execute(() -> {
            try {
                CreatePublicKeyCredentialRequest req =
                        (CreatePublicKeyCredentialRequest) createReq.getCallingRequest();
                // The plan combines the verified origin decision with the request's client data
                // hash and the parsed challenge. plan.hash is what gets signed, and plan.json may
                // be null, in which case the placeholder is sent.
                ClientData.Plan plan = ClientData.plan(check.decision, req.getClientDataHash(),
                        ClientData.CREATE, create.challenge);
                // Create-mode authenticator data carries the new credential id and its COSE ES256
                // public key.
                byte[] authData = WebAuthn.authenticatorData(
                        check.rpId, true, newCredId, WebAuthn.coseEs256(newPub));
                signature.update(WebAuthn.concat(authData, plan.hash));
                signature.sign(); // the signature itself is discarded

                // Peelr's own secret for this account, if the site asked for one.
                byte[] prf1 = null, prf2 = null;
                // PRF runs only when requested and given inputs. If evaluation fails, both outputs
                // stay null and the registration still goes out.
                if (create.prfRequested && create.prfEval != null) {
                    try {
                        Mac prf = PasskeyKeys.prfMac(newCredId);
                        prf1 = Prf.eval(prf, create.prfEval.first);
                        if (create.prfEval.second != null)
                            prf2 = Prf.eval(prf, create.prfEval.second);
                    } catch (Exception e) {
                        // Report the extension as unavailable; the passkey still works.
                        Log.w(TAG, "PRF at create skipped", e);
                        prf1 = prf2 = null;
                    }
                }

                // The record is stored before the JSON is built. If anything later throws, the
                // catch deletes both the key and this record through discardNewKeys.
                CredentialStore.Record rec = new CredentialStore.Record(
                        newCredId, check.rpId, create.userId, create.userName,
                        create.userDisplayName, System.currentTimeMillis());
                new CredentialStore(this).put(rec);
                // A cancel or destroy that came while this ran deleted only what existed then.
                if (answered || isDestroyed()) {
                    discardNewKeys();
                    return;
                }

                String json = PasskeyJson.registration(newCredId,
                        plan.json != null ? plan.json : ClientData.BROWSER_PLACEHOLDER,
                        authData, newPub.getEncoded(),
                        create.prfRequested, prf1, prf2);
                main.post(() -> { sheet.succeeded(); answerCreate(new CreatePublicKeyCredentialResponse(json), null, true); });
            } catch (Exception e) {
                Log.e(TAG, "finish create", e);
                discardNewKeys();
                main.post(() -> answerCreate(null,
                        new CreateCredentialUnknownException("could not finish"), true));
            }
        });
    }

    /**
     * Deletes the Keystore key and any stored record for newCredId. It does nothing while no id
     * has been generated, for example on a cancel before the button was pressed.
     */
    private void discardNewKeys() {
        if (newCredId != null) {
            PasskeyKeys.delete(newCredId);
            new CredentialStore(this).delete(newCredId);
        }
    }

    /**
     * The result code is always RESULT_OK; success or failure travels inside the intent.
     * done=false leaves the activity showing its sheet.
     */
    private void answerCreate(CreatePublicKeyCredentialResponse ok,
                              CreateCredentialException err, boolean done) {
        if (answered) return;
        answered = true;
        Intent out = new Intent();
        if (ok != null) PendingIntentHandler.setCreateCredentialResponse(out, ok);
        else PendingIntentHandler.setCreateCredentialException(out, err);
        setResult(RESULT_OK, out);
        if (done) finish();
    }

    // ------------------------------------------------------------------- GET

    private void startGet() {
        // The first public-key option is used, and any other options are ignored. The credential
        // id comes from the intent extra, not from the request.
        getReq = PendingIntentHandler.retrieveProviderGetCredentialRequest(getIntent());
        byte[] credId = getIntent().getByteArrayExtra(EXTRA_CRED_ID);
        if (getReq == null || credId == null) { finish(); return; }
        for (CredentialOption o : getReq.getCredentialOptions()) {
            if (o instanceof GetPublicKeyCredentialOption) {
                getOpt = (GetPublicKeyCredentialOption) o;
                break;
            }
        }
        if (getOpt == null) { finish(); return; }
        CallingAppInfo caller = getReq.getCallingAppInfo();

        io.execute(() -> {
            try {
                get = PasskeyJson.parseGet(getOpt.getRequestJson());
                // May be null when the id is not in the store. onGetChecked refuses that case.
                record = new CredentialStore(this).get(credId);
                String rpId = get.rpId;
                if (rpId == null) {
                    OriginPolicy.Decision d = CallerCheck.decide(this, caller);
                    rpId = (d.kind == OriginPolicy.Kind.BROWSER) ? RpIdPolicy.hostOf(d.origin) : "";
                }
                CallerCheck.Result cr = CallerCheck.verify(this, caller, rpId);
                main.post(() -> onGetChecked(cr, caller));
            } catch (Exception e) {
                main.post(() -> refuse("The request was not one Peelr understands.",
                        "bad get request: " + e));
            }
        });
    }

    private void onGetChecked(CallerCheck.Result result, CallingAppInfo caller) {
        if (!result.ok) {
            refuse("Peelr could not confirm which site is asking, so it did not sign in.", result.reason);
            return;
        }
        // The credential must be bound to the site now asking.
        if (record == null || !record.rpId.equals(result.rpId) || !get.allows(record.credentialId)) {
            refuse("That passkey does not belong to this site.", "credential/rpId mismatch");
            return;
        }

        check = result;
        sheet.setTitle("Sign in");
        sheet.setSite(result.rpId, null);
        sheet.setAskedBy(askedFrom(result, caller));
        sheet.setAccount(record.userName, record.displayName);
        sheet.setNote("Confirm with your fingerprint, face or screen lock.");
        // The signer is built on main at tap time. A failure here means the key for this id cannot
        // be loaded, and the ceremony ends with an unknown error.
        sheet.setPrimary("Sign in with fingerprint or screen lock", () -> {
            sheet.busy("Waiting for your fingerprint…");
            try {
                Signature signature = PasskeyKeys.signer(record.credentialId);
                prompt("Sign in to " + result.rpId, signature, this::finishGet);
            } catch (Exception e) {
                Log.e(TAG, "signer", e);
                answerGet(null, new GetCredentialUnknownException("this passkey's key is gone"), true);
            }
        }, true);
    }

    /**
     * Called on main after authorisation. The signing and PRF work run on io, then the answer is
     * posted back.
     */
    private void finishGet(Signature signature) {
        io.execute(() -> {
            try {
                ClientData.Plan plan = ClientData.plan(check.decision, getOpt.getClientDataHash(),
                        ClientData.GET, get.challenge);
                // Get-mode authenticator data carries no credential id or public key.
                byte[] authData = WebAuthn.authenticatorData(check.rpId, true, null, null);
                signature.update(WebAuthn.concat(authData, plan.hash));
                byte[] sig = signature.sign();

                // PRF evaluated with this same credential's key.
                byte[] prf1 = null, prf2 = null;
                // Salts are looked up for this credential id, and null means no PRF. Unlike at
                // create, a PRF failure here reaches the outer catch and fails the sign-in.
                PasskeyJson.PrfSalts salts = get.saltsFor(record.credentialId);
                if (salts != null) {
                    Mac prf = PasskeyKeys.prfMac(record.credentialId);
                    prf1 = Prf.eval(prf, salts.first);
                    if (salts.second != null) prf2 = Prf.eval(prf, salts.second);
                }

                // The user handle stored at registration is returned, not one taken from the
                // request.
                String json = PasskeyJson.assertion(record.credentialId,
                        plan.json != null ? plan.json : ClientData.BROWSER_PLACEHOLDER,
                        authData, sig, record.userHandle, prf1, prf2);
                main.post(() -> { sheet.succeeded(); answerGet(
                        new GetCredentialResponse(new PublicKeyCredential(json)), null, true); });
            } catch (Exception e) {
                Log.e(TAG, "finish get", e);
                main.post(() -> answerGet(null, new GetCredentialUnknownException("could not sign"), true));
            }
        });
    }

    /**
     * Mirrors answerCreate for get results: the first call wins, and done decides whether to
     * finish.
     */
    private void answerGet(GetCredentialResponse ok, GetCredentialException err, boolean done) {
        if (answered) return;
        answered = true;
        Intent out = new Intent();
        if (ok != null) PendingIntentHandler.setGetCredentialResponse(out, ok);
        else PendingIntentHandler.setGetCredentialException(out, err);
        setResult(RESULT_OK, out);
        if (done) finish();
    }

    // -------------------------------------------------------------- shared

    private void prompt(String title, Signature signature, OnAuthorised onAuthorised) {
        // Requires a strong biometric or a device credential. Without either, the sheet shows the
        // failure and a NotAllowedError is answered; in create mode the just-made key and any
        // record are discarded.
        BiometricManager bm = BiometricManager.from(this);
        if (bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                != BiometricManager.BIOMETRIC_SUCCESS) {
            sheet.failed("Set a screen lock first",
                    "Peelr passkeys need a fingerprint, face or screen lock on this phone.");
            if (createReq != null) {
                discardNewKeys();
                answerCreate(null, new CreatePublicKeyCredentialDomException(
                        new NotAllowedError(), "no screen lock"), false);
            } else {
                answerGet(null, new GetPublicKeyCredentialDomException(
                        new NotAllowedError(), "no screen lock"), false);
            }
            return;
        }
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle("Peelr")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();
        // Callbacks run on main. A success whose CryptoObject has no Signature is handled as a
        // cancel, and so is every error code, including the user dismissing the prompt.
        BiometricPrompt prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        BiometricPrompt.CryptoObject co = r.getCryptoObject();
                        if (co != null && co.getSignature() != null) onAuthorised.run(co.getSignature());
                        else cancel();
                    }
                    @Override public void onAuthenticationError(int code, CharSequence msg) {
                        cancel();
                    }
                });
        // Bind the Signature to the prompt through a CryptoObject.
        prompt.authenticate(info, new BiometricPrompt.CryptoObject(signature));
    }

    /**
     * Answers with a cancellation if nothing was answered yet, then starts the animated finish.
     */
    private void cancel() {
        cancelSilently();
        finish();
    }

    /**
     * Lets the sheet animate out once before the activity actually finishes.
     */
    @Override public void finish() {
        // The first call plays the sheet's exit and passes super::finish as its continuation. Any
        // later call, or one made before the sheet exists, finishes directly.
        if (sheet == null || exiting) { super.finish(); return; }
        exiting = true;
        sheet.exit(super::finish);
    }

    /**
     * Does nothing once an answer exists. When neither request was retrieved, no result is set
     * here at all.
     */
    private void cancelSilently() {
        if (answered) return;
        if (createReq != null) {
            discardNewKeys();
            answerCreate(null, new CreateCredentialCancellationException("cancelled in Peelr"), false);
        } else if (getReq != null) {
            answerGet(null, new GetCredentialCancellationException("cancelled in Peelr"), false);
        }
    }
}
