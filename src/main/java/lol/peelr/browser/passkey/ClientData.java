/*
 * Produces the 32-byte client data hash that a passkey signature covers. plan takes the caller's
 * OriginPolicy decision. If the decision allows a provider-supplied hash and that hash has the
 * right length, it is used as is. Otherwise build writes clientDataJSON with the decided origin,
 * and plan hashes it. Refused callers are rejected before either path.
 */
package lol.peelr.browser.passkey;

import java.nio.charset.StandardCharsets;

/**
 * Builds clientDataJSON from the origin decided for the caller, or reuses a
 * provider-supplied hash where the decision allows it.
 */
public final class ClientData {
    public static final String GET = "webauthn.get";
    public static final String CREATE = "webauthn.create";

    /** An empty JSON object used as placeholder client data. */
    public static final byte[] BROWSER_PLACEHOLDER = "{}".getBytes(StandardCharsets.UTF_8);

    private ClientData() {}

    /**
     * Key order is {@code type, challenge, origin, crossOrigin} with no
     * whitespace. The challenge must be base64url and the origin must not
     * contain a quote or backslash.
     */
    public static byte[] build(String type, String challengeB64, String origin) {
        // Checking the alphabet here is what lets the challenge be spliced into the JSON without
        // escaping.
        if (!B64.isUrl(challengeB64)) {
            throw new IllegalArgumentException("challenge is not base64url");
        }
        // With quotes and backslashes excluded, the origin can be inserted raw without ending its
        // JSON string early.
        if (origin == null || origin.indexOf('"') >= 0 || origin.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("bad origin");
        }
        String j = "{\"type\":\"" + type
                + "\",\"challenge\":\"" + challengeB64
                + "\",\"origin\":\"" + origin
                + "\",\"crossOrigin\":false}";
        return j.getBytes(StandardCharsets.UTF_8);
    }

    /** The client data hash to sign, and the JSON it was made from if built here. */
    public static final class Plan {
        public final byte[] hash;
        /** null when {@code hash} was taken from the provider. */
        public final byte[] json;

        Plan(byte[] hash, byte[] json) { this.hash = hash; this.json = json; }
    }

    /**
     * Reuses the provider's 32-byte hash where
     * {@link OriginPolicy.Decision#mayUseClientDataHash()} allows it, else
     * builds clientDataJSON from the decided origin.
     */
    public static Plan plan(OriginPolicy.Decision d, byte[] providerHash,
                            String type, String challengeB64) {
        if (d.kind == OriginPolicy.Kind.REFUSE) {
            throw new IllegalStateException("refused caller");
        }
        // A provider hash of any other length is ignored, and the JSON is built instead of
        // failing.
        if (providerHash != null && d.mayUseClientDataHash()
                && providerHash.length == 32) {
            return new Plan(providerHash, null);
        }
        // If the decision carries no origin, build throws IllegalArgumentException here.
        byte[] json = build(type, challengeB64, d.origin);
        return new Plan(WebAuthn.sha256(json), json);
    }
}
