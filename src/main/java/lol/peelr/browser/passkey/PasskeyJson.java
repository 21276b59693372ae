/*
 * Turns WebAuthn creation and request option JSON into plain field holders, and builds
 * registration and assertion response JSON from bytes the caller supplies. Parsing throws when a
 * required member is missing or the challenge is bad, and fills defaults for optional members. PRF
 * salts are decoded into PrfSalts, and the per-credential salt choice is put off until
 * Get.saltsFor, once a credential has been picked. Both response builders share envelope for the
 * outer credential object and prfResults for the PRF output, and every binary value is written
 * through B64.url.
 */
package lol.peelr.browser.passkey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WebAuthn JSON request parsing + response building. Pure org.json + B64: the
 * caller hands in the request JSON string and gets JSON strings back.
 *
 * credProps rk:true is always reported; prf enabled is reported when requested
 * at registration; PRF results are only returned when outputs are supplied.
 */
public final class PasskeyJson {

    private PasskeyJson() {}

    // ---------------- parsed requests ----------------

    public static final class Create {
        /**
         * Null only when rp has no id member; a present id is kept as given.
         */
        public String rpId;          // rp.id; null when absent
        public String rpName;
        /**
         * Decoded bytes; parseCreate rejects anything outside 1 to 64 bytes.
         */
        public byte[] userId;
        public String userName;
        public String userDisplayName;
        /**
         * Kept as the request's string after the B64.isUrl check, not decoded.
         */
        public String challenge;
        /**
         * Decoded excludeCredentials ids in request order; empty when the member is absent.
         */
        public final List<byte[]> exclude = new ArrayList<>();
        /**
         * True when pubKeyCredParams is missing or empty, or when any public-key entry has alg -7;
         * false means only other algorithms were offered.
         */
        public boolean es256Offered;
        /**
         * Set whenever extensions.prf is present, even with no eval salts.
         */
        public boolean prfRequested;
        public PrfSalts prfEval;     // non-null when the RP supplied salts
    }

    public static final class Get {
        public String rpId;
        public String challenge;
        public final List<byte[]> allow = new ArrayList<>();
        public PrfSalts prfEval;             // non-null = wants results
        /**
         * Kept raw so saltsFor can look up whichever credential is chosen later.
         */
        public JSONObject prfEvalByCredential; // raw JSONObject keyed by b64url id (or null)

        /** Salts chosen for one credential, from either eval shape. */
        public PrfSalts saltsFor(byte[] credentialId) {
            // If the credential has an entry here, that entry's parsed salts are returned, which
            // is null when it lacks first. Only an absent entry falls back to prfEval, which may
            // itself be null.
            JSONObject byCredential = this.prfEvalByCredential;
            if (byCredential != null) {
                JSONObject per = byCredential.optJSONObject(B64.url(credentialId));
                if (per != null) return PrfSalts.from(per);
            }
            return prfEval;
        }

        /** allowCredentials empty = any; else the id must be listed. */
        public boolean allows(byte[] credentialId) {
            // An absent allowCredentials and an empty array both leave this list empty, so either
            // permits every credential.
            if (allow.isEmpty()) return true;
            // Arrays.equals compares contents, so ids match by bytes, not by array identity.
            for (byte[] id : allow) if (Arrays.equals(id, credentialId)) return true;
            return false;
        }
    }

    public static final class PrfSalts {
        public final byte[] first, second;   // second may be null
        PrfSalts(byte[] f, byte[] s) { first = f; second = s; }
        static PrfSalts from(JSONObject eval) {
            // Returns null when eval is absent or has no first member; a second salt without a
            // first is ignored.
            if (eval == null || !eval.has("first")) return null;
            return new PrfSalts(B64.fromUrl(eval.optString("first")),
                eval.has("second") ? B64.fromUrl(eval.optString("second")) : null);
        }
    }

    /** Parse a PublicKeyCredentialCreationOptionsJSON-shaped request. */
    public static Create parseCreate(String json) throws Exception {
        JSONObject req = new JSONObject(json);
        Create c = new Create();
        JSONObject rp = req.getJSONObject("rp");
        // Testing with has before reading keeps an absent id as null instead of throwing.
        c.rpId = rp.has("id") ? rp.getString("id") : null;
        c.rpName = rp.optString("name", "");
        JSONObject user = req.getJSONObject("user");
        c.userId = B64.fromUrl(user.getString("id"));
        // Length is checked after decoding, so an empty id string is rejected here as a zero-byte
        // id.
        if (c.userId.length == 0 || c.userId.length > 64)
            throw new IllegalArgumentException("user.id must be 1..64 bytes");
        c.userName = user.optString("name", "");
        c.userDisplayName = user.optString("displayName", "");
        c.challenge = req.getString("challenge");
        if (!B64.isUrl(c.challenge)) throw new IllegalArgumentException("challenge");
        JSONArray params = req.optJSONArray("pubKeyCredParams");
        if (params == null || params.length() == 0) {
            // A request that lists no parameters counts as accepting ES256.
            c.es256Offered = true;                    // no list given: ES256 assumed
        } else {
            for (int i = 0; i < params.length(); i++) {
                JSONObject p = params.getJSONObject(i);
                if ("public-key".equals(p.optString("type"))
                    && p.optInt("alg", 0) == WebAuthn.ES256) c.es256Offered = true;
            }
        }
        JSONArray ex = req.optJSONArray("excludeCredentials");
        if (ex != null) for (int i = 0; i < ex.length(); i++)
            c.exclude.add(B64.fromUrl(ex.getJSONObject(i).getString("id")));
        JSONObject ext = req.optJSONObject("extensions");
        JSONObject prf = ext == null ? null : ext.optJSONObject("prf");
        // With prf present but no eval, prfRequested is true and prfEval stays null, so enabled
        // can be reported without results.
        if (prf != null) {
            c.prfRequested = true;
            c.prfEval = PrfSalts.from(prf.optJSONObject("eval"));
        }
        return c;
    }

    /** Parse a PublicKeyCredentialRequestOptionsJSON-shaped request. */
    public static Get parseGet(String json) throws Exception {
        JSONObject req = new JSONObject(json);
        Get g = new Get();
        // Unlike parseCreate, the rpId sits at the top level of the request.
        g.rpId = req.has("rpId") ? req.getString("rpId") : null;
        g.challenge = req.getString("challenge");
        if (!B64.isUrl(g.challenge)) throw new IllegalArgumentException("challenge");
        JSONArray allow = req.optJSONArray("allowCredentials");
        if (allow != null) for (int i = 0; i < allow.length(); i++)
            g.allow.add(B64.fromUrl(allow.getJSONObject(i).getString("id")));
        JSONObject ext = req.optJSONObject("extensions");
        JSONObject prf = ext == null ? null : ext.optJSONObject("prf");
        if (prf != null) {
            g.prfEval = PrfSalts.from(prf.optJSONObject("eval"));
            // Both eval shapes are read; saltsFor decides between them once a credential is known.
            g.prfEvalByCredential = prf.optJSONObject("evalByCredential");
        }
        return g;
    }

    /** PRF results object: first, and second when present. */
    static JSONObject prfResults(byte[] first, byte[] second) throws Exception {
        // Second is written only when it was computed; first is always required.
        JSONObject results = new JSONObject();
        results.put("first", B64.url(first));
        if (second != null) results.put("second", B64.url(second));
        return results;
    }

    // ---------------- registration response ----------------

    /**
     * RegistrationResponseJSON for a fresh credential. With prfEnabled, prf
     * enabled:true is reported, plus results when prfOutputFirst is non-null.
     */
    public static String registration(byte[] credentialId, byte[] clientDataJson,
            byte[] authenticatorData, byte[] publicKeySpki,
            boolean prfEnabled, byte[] prfOutputFirst, byte[] prfOutputSecond) throws Exception {
        JSONObject response = new JSONObject();
        response.put("clientDataJSON", B64.url(clientDataJson));
        // authenticatorData goes both inside the attestation object built by
        // WebAuthn.attestationObjectNone and on its own below.
        response.put("attestationObject", B64.url(
            WebAuthn.attestationObjectNone(authenticatorData)));
        response.put("authenticatorData", B64.url(authenticatorData));
        response.put("transports", new JSONArray().put("internal"));
        response.put("publicKey", B64.url(publicKeySpki));
        // Always ES256, matching the P-256 signing key, whatever the request offered.
        response.put("publicKeyAlgorithm", WebAuthn.ES256);
        JSONObject ext = new JSONObject();
        // credProps always reports a resident key.
        ext.put("credProps", new JSONObject().put("rk", true));
        if (prfEnabled) {
            JSONObject prf = new JSONObject().put("enabled", true);
            // enabled is reported without results when no first output was computed; a second
            // output appears only together with a first.
            if (prfOutputFirst != null)
                prf.put("results", prfResults(prfOutputFirst, prfOutputSecond));
            ext.put("prf", prf);
        }
        return envelope(credentialId, response, ext).toString();
    }

    // ---------------- assertion response ----------------

    /** AuthenticationResponseJSON; prf block only when outputs were computed. */
    public static String assertion(byte[] credentialId, byte[] clientDataJson,
            byte[] authenticatorData, byte[] signatureDer, byte[] userHandle,
            byte[] prfOutputFirst, byte[] prfOutputSecond) throws Exception {
        JSONObject response = new JSONObject();
        response.put("clientDataJSON", B64.url(clientDataJson));
        response.put("authenticatorData", B64.url(authenticatorData));
        response.put("signature", B64.url(signatureDer));
        response.put("userHandle", B64.url(userHandle));
        JSONObject ext = new JSONObject();
        // With no first output the prf key is omitted, but clientExtensionResults is still sent,
        // as an empty object.
        if (prfOutputFirst != null)
            ext.put("prf", new JSONObject().put("results", prfResults(prfOutputFirst, prfOutputSecond)));
        return envelope(credentialId, response, ext).toString();
    }

    private static JSONObject envelope(byte[] credentialId, JSONObject response,
            JSONObject clientExt) throws Exception {
        JSONObject cred = new JSONObject();
        // id and rawId carry the same encoding of the credential id.
        cred.put("id", B64.url(credentialId));
        cred.put("rawId", B64.url(credentialId));
        cred.put("type", "public-key");
        cred.put("authenticatorAttachment", "platform");
        cred.put("response", response);
        cred.put("clientExtensionResults", clientExt);
        return cred;
    }
}
