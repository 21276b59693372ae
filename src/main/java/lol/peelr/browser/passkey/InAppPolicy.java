/*
 * Decides, before any sheet opens, whether a page may run an in-app passkey ceremony, and with
 * which origin and rpId. The checks run in order: main frame, a normalised web origin, a host, not
 * localhost or invalid, and finally the rpId is canonicalised and tested against the host with the
 * public-suffix list. The first check that fails produces the refusal.
 */
package lol.peelr.browser.passkey;

import java.util.Locale;

/**
 * The relying-party allow/deny decision for in-app passkeys: top-level pages
 * only, a web origin with a real host, and an rpId that {@link RpIdPolicy}
 * accepts for that host.
 */
public final class InAppPolicy {

    private InAppPolicy() {}

    /** The outcome, or a W3C error to answer the page with. */
    public static final class Decision {
        /** Normalised origin for the clientDataJSON. */
        public final String origin;
        /** Stated rpId, defaulted to the origin's host. */
        public final String rpId;
        /** Non-null = refused; the {@code name} of the DOM error to throw. */
        public final String errorName;
        public final String reason;

        private Decision(String origin, String rpId, String errorName, String reason) {
            this.origin = origin;
            this.rpId = rpId;
            this.errorName = errorName;
            this.reason = reason;
        }

        public boolean ok() {
            return errorName == null;
        }
    }

    /**
     * A refusal carries no origin or rpId, so callers must check ok before reading them.
     */
    private static Decision refuse(String name, String reason) {
        return new Decision(null, null, name, reason);
    }

    /**
     * Judge one request.
     *
     * @param sourceOrigin   the origin the message listener reported
     * @param isMainFrame    whether that message came from the top frame
     * @param requestedRpId  {@code options.rp.id} (create) / {@code options.rpId}
     *                       (get), or null to default to the origin host
     * @param psl            the public-suffix list
     */
    public static Decision decide(String sourceOrigin, boolean isMainFrame,
            String requestedRpId, PublicSuffixList psl) {
        if (!isMainFrame) {
            return refuse("NotAllowedError", "passkeys are offered to top-level pages only");
        }
        String origin = RpIdPolicy.normaliseWebOrigin(sourceOrigin);
        if (origin == null) return refuse("SecurityError", "passkeys need an https page");

        String host = RpIdPolicy.hostOf(origin);
        if (host == null) return refuse("SecurityError", "no host");
        // Locale.ROOT keeps the lowercasing independent of the device language.
        String h = host.toLowerCase(Locale.ROOT);
        // localhost and the reserved .invalid names are not relying parties.
        if (h.equals("localhost") || h.endsWith(".invalid") || h.equals("invalid")) {
            return refuse("SecurityError", "not a relying party");
        }

        // With no stated rpId the origin's own host is the rp.id; a stated
        // rpId is canonicalised before it is checked.
        String rpId = requestedRpId == null || requestedRpId.isEmpty()
                ? h
                : RpIdPolicy.canonicalRpId(requestedRpId);
        // A stated rpId that canonicalRpId turns into null fails the same way as one that
        // allowedFor rejects; the message quotes the page's raw value.
        if (rpId == null || !RpIdPolicy.allowedFor(h, rpId, psl)) {
            return refuse("SecurityError", "rpId " + requestedRpId + " is not valid for " + origin);
        }

        return new Decision(origin, rpId, null, null);
    }
}
