/*
 * Turns a file input's accept, capture and multiple attributes into a plan for the file chooser.
 * The plan says which camera capture to start directly, which camera buttons to offer, and what
 * MIME filter to give the picker. The method of parses the accept tokens into an ordered set of
 * MIME types and works out whether photos or video are wanted. From that set it picks the capture
 * and the filter, and it returns an immutable value with public fields.
 */
package lol.peelr.browser.web;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/** What a page's file-attach button actually means. Pure data in, decision out.
 *
 *  A site offering one specific format gets a filter for that format (not every file type);
 *  when a page asks for no `capture`, there is no direct capture. */
public final class ChooserPlan {

    public enum Capture { NONE, PHOTO, VIDEO }

    /** The camera this page asked for, or NONE when it didn't ask (or when this device has
     *  no handler for what it asked). */
    public final Capture capture;
    /** "Photos" button worth showing. Always false while this picker IS the camera. */
    public final boolean offerPhoto;
    /** "Video" button worth showing. Always false while this picker IS the camera. */
    public final boolean offerVideo;
    /** The file picker's MIME filter, from the page's accept="". */
    public final String type;
    /** Secondary filters when one `accept` contains several media types; null when `type`
     *  alone says it (a single wildcard, or one concrete type). */
    public final String[] mimeTypes;
    /** The input's {@code multiple}. */
    public final boolean multiple;

    private ChooserPlan(Capture c, boolean photo, boolean video, String type, String[] mimes, boolean multiple) {
        this.capture = c;
        this.offerPhoto = photo;
        this.offerVideo = video;
        this.type = type;
        this.mimeTypes = mimes;
        this.multiple = multiple;
    }

    /**
     * Plan one chooser request.
     *
     * @param acceptTypes the page's {@code accept} attribute: MIME types, extensions, or both,
     *        joined by commas. Empty/null means the page asked for anything.
     * @param captureRequested whether the page's `capture` attribute was present at all.
     * @param allowMultiple {@code multiple} on the input.
     * @param captureHandled whether the camera intent exists here; false means no capture
     *        and no camera buttons.
     * @param extensionToMime a file-extension -> MIME lookup (e.g. MimeTypeMap). nullable.
     */
    public static ChooserPlan of(String[] acceptTypes,
                                 boolean captureRequested,
                                 boolean allowMultiple,
                                 boolean captureHandled,
                                 Function<String, String> extensionToMime) {
        // Normalise the page's vocabulary: tokens are MIME types or extensions. An extension
        // we can't map falls back to `*/*`.
        Set<String> mimes = new LinkedHashSet<>();
        // The set keeps the page's order and drops duplicates, so "image/png, image/png" counts as
        // one type.
        if (acceptTypes != null) {
            for (String raw : acceptTypes) {
                if (raw == null) continue;
                for (String tok : raw.split(",")) {
                    // Lowercasing with Locale.ROOT makes case differences collapse, so "Image/PNG"
                    // equals "image/png" and the result doesn't vary by device locale.
                    String t = tok.trim().toLowerCase(Locale.ROOT);
                    if (t.isEmpty()) continue;
                    if (t.startsWith(".")) {
                        // The leading dot is stripped before the lookup, so ".pdf" is looked up as
                        // "pdf". With no lookup function, or an extension the lookup doesn't know,
                        // the set widens to anything.
                        String mime = extensionToMime == null ? null : extensionToMime.apply(t.substring(1));
                        mimes.add(mime != null ? mime : "*/*");
                    } else if (t.equals("*/*") || t.matches("[a-z0-9.+-]+/(\\*|[a-z0-9.+-]+)")) {
                        mimes.add(t);
                    }
                    // anything else is dropped
                }
            }
        }
        // An empty set (no accept, or only dropped tokens) or an unmappable extension means
        // anything, and that makes both photos and video wanted.
        boolean anything = mimes.isEmpty() || mimes.contains("*/*");
        boolean wantsPhoto = anything || hasPrefix(mimes, "image/");
        boolean wantsVideo = anything || hasPrefix(mimes, "video/");

        // Capture only when the page asked for it and this device can run it: a page asking
        // only for video gets a video capture; one asking for images (or anything) gets the
        // photo camera.
        Capture cap = Capture.NONE;
        if (captureRequested && captureHandled) {
            if (hasPrefix(mimes, "video/") && !hasPrefix(mimes, "image/")) cap = Capture.VIDEO;
            else if (wantsPhoto) cap = Capture.PHOTO;
        }

        // One type becomes the filter; several go into mimeTypes under "*/*".
        String type = "*/*";
        String[] mimeTypes = null;
        if (!anything) {
            if (mimes.size() == 1) type = mimes.iterator().next();
            else mimeTypes = new ArrayList<>(mimes).toArray(new String[0]);
        }

        // Photo and video buttons are offered only when no direct capture was chosen and a camera
        // handler exists, each for the media the page wants. A plan that captures therefore never
        // carries buttons.
        return new ChooserPlan(cap,
                cap == Capture.NONE && captureHandled && wantsPhoto,
                cap == Capture.NONE && captureHandled && wantsVideo,
                type, mimeTypes, allowMultiple);
    }

    private static boolean hasPrefix(Set<String> mimes, String prefix) {
        for (String m : mimes) if (m.startsWith(prefix)) return true;
        return false;
    }
}
