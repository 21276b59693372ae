/*
 * Answers the credential manager's begin-create and begin-get calls for public-key credentials and
 * reports each answer through the receiver it was given. JSON parsing, caller checks and store
 * reads run one at a time on a single background thread. Both paths pass the caller and the
 * requested rp id through resolveRpId and offer nothing when it returns null. Each offered entry
 * carries a PendingIntent to PasskeyRequestActivity that holds a mode and, for get, the credential
 * id.
 */
package lol.peelr.browser.passkey;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Log;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.provider.BeginCreateCredentialRequest;
import androidx.credentials.provider.BeginCreateCredentialResponse;
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest;
import androidx.credentials.provider.BeginGetCredentialOption;
import androidx.credentials.provider.BeginGetCredentialRequest;
import androidx.credentials.provider.BeginGetCredentialResponse;
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption;
import androidx.credentials.provider.CallingAppInfo;
import androidx.credentials.provider.CreateEntry;
import androidx.credentials.provider.CredentialProviderService;
import androidx.credentials.provider.ProviderClearCredentialStateRequest;
import androidx.credentials.provider.PublicKeyCredentialEntry;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Platform entry point: offers Peelr's passkeys to the credential manager for create
 * and get requests.
 */
public class PeelrCredentialProviderService extends CredentialProviderService {
    private static final String TAG = "PeelrPasskeys";
    /**
     * This counter starts at 1 and only increments. Every PendingIntent built in this process
     * therefore gets its own request code, so FLAG_UPDATE_CURRENT never overwrites the extras of
     * an earlier entry.
     */
    private static final AtomicInteger REQ = new AtomicInteger(1);

    // Off the main thread: parsing, caller checks and store access run here.
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * shutdownNow interrupts a running task and drops queued ones, and their receivers are never
     * called.
     */
    @Override public void onDestroy() { io.shutdownNow(); super.onDestroy(); }

    @Override
    public void onBeginCreateCredentialRequest(BeginCreateCredentialRequest request, CancellationSignal signal,
            OutcomeReceiver<BeginCreateCredentialResponse, CreateCredentialException> receiver) {
        // Create requests that are not for a public-key credential get an empty response, offering
        // nothing, rather than an error.
        if (!(request instanceof BeginCreatePublicKeyCredentialRequest)) {
            receiver.onResult(new BeginCreateCredentialResponse.Builder().build());
            return;
        }
        BeginCreatePublicKeyCredentialRequest r = (BeginCreatePublicKeyCredentialRequest) request;
        CallingAppInfo caller = request.getCallingAppInfo();
        io.execute(() -> {
            try {
                PasskeyJson.Create req = PasskeyJson.parseCreate(r.getRequestJson());
                // Nothing is offered unless the request lists ES256 and the caller may act for the
                // rp id. A request with no rp id falls back to the host of the browser origin
                // inside resolveRpId.
                if (!req.es256Offered || resolveRpId(caller, req.rpId) == null) {
                    receiver.onResult(new BeginCreateCredentialResponse.Builder().build());
                    return;
                }
                // Prefer the user name, fall back to the display name.
                String title = req.userName.isEmpty() ? req.userDisplayName : req.userName;
                // When both names are empty the entry is titled "Peelr". Create entries carry no
                // credential id.
                CreateEntry entry = new CreateEntry.Builder(
                        title.isEmpty() ? "Peelr" : title,
                        pending(PasskeyRequestActivity.MODE_CREATE, null))
                        .setDescription("Saved in Peelr on this phone")
                        .build();
                receiver.onResult(new BeginCreateCredentialResponse.Builder().addCreateEntry(entry).build());
            } catch (Exception e) {
                Log.w(TAG, "begin create", e);
                receiver.onError(new CreateCredentialUnknownException("Peelr could not read the request"));
            }
        });
    }

    @Override
    public void onBeginGetCredentialRequest(BeginGetCredentialRequest request, CancellationSignal signal,
            OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException> receiver) {
        CallingAppInfo caller = request.getCallingAppInfo();
        io.execute(() -> {
            try {
                BeginGetCredentialResponse.Builder b = new BeginGetCredentialResponse.Builder();
                // A new store is opened for each request, and sweep() runs before any record is
                // read.
                CredentialStore store = new CredentialStore(this);
                store.sweep();
                // Each public-key option is handled on its own. A refused rp id skips only that
                // option, and the matches from every accepted option go into one response.
                for (BeginGetCredentialOption opt : request.getBeginGetCredentialOptions()) {
                    if (!(opt instanceof BeginGetPublicKeyCredentialOption)) continue;
                    BeginGetPublicKeyCredentialOption o = (BeginGetPublicKeyCredentialOption) opt;
                    PasskeyJson.Get req = PasskeyJson.parseGet(o.getRequestJson());
                    String rpId = resolveRpId(caller, req.rpId);
                    if (rpId == null) continue;
                    for (CredentialStore.Record r : store.forRp(rpId)) {
                        // req.allows filters records against the request's credential id list.
                        if (!req.allows(r.credentialId)) continue;
                        // The entry title falls back to the display name when the user name is
                        // empty, and to "Peelr" when both are, as in create.
                        String title = r.userName.isEmpty() ? r.displayName : r.userName;
                        PublicKeyCredentialEntry.Builder e = new PublicKeyCredentialEntry.Builder(
                                this, title.isEmpty() ? "Peelr" : title,
                                pending(PasskeyRequestActivity.MODE_GET, r.credentialId), o);
                        if (!r.displayName.isEmpty()) e.setDisplayName(r.displayName);
                        b.addCredentialEntry(e.build());
                    }
                }
                // An empty builder is still a valid result; it means no credentials are offered.
                receiver.onResult(b.build());
            } catch (Exception e) {
                Log.w(TAG, "begin get", e);
                receiver.onError(new GetCredentialUnknownException("Peelr could not read the request"));
            }
        });
    }

    @Override
    public void onClearCredentialStateRequest(ProviderClearCredentialStateRequest request, CancellationSignal signal,
            OutcomeReceiver<Void, ClearCredentialException> receiver) {
        // Reports success at once and leaves the store unchanged.
        receiver.onResult(null);
    }

    /**
     * The rp id the caller may use, or null. When the request names no rp id, the host
     * of a verified browser origin is used instead.
     */
    private String resolveRpId(CallingAppInfo caller, String rpId) {
        // An rp id named in the request is verified as given, and only a missing one triggers the
        // origin lookup.
        String candidate = rpId;
        if (candidate == null) {
            OriginPolicy.Decision d = CallerCheck.decide(this, caller);
            // Only callers judged to be browsers get an rp id derived from their origin; any other
            // kind yields null.
            if (d.kind != OriginPolicy.Kind.BROWSER) return null;
            candidate = RpIdPolicy.hostOf(d.origin);
        }
        // The method returns the rp id from CallerCheck rather than candidate, so store lookups
        // use the verified form.
        CallerCheck.Result r = CallerCheck.verify(this, caller, candidate);
        if (!r.ok) Log.i(TAG, "not offering: " + r.reason);
        return r.ok ? r.rpId : null;
    }

    /**
     * Always FLAG_MUTABLE, so the platform can fill in the caller's request.
     */
    private PendingIntent pending(String action, byte[] credId) {
        Intent i = new Intent(this, PasskeyRequestActivity.class)
                .setPackage(getPackageName())
                .putExtra(PasskeyRequestActivity.EXTRA_MODE, action);
        // Create entries pass null and so carry no credential id extra.
        if (credId != null) {
            i.putExtra(PasskeyRequestActivity.EXTRA_CRED_ID, credId);
        }
        return PendingIntent.getActivity(this, REQ.getAndIncrement(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
