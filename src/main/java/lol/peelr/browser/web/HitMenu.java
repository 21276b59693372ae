/*
 * Turns a WebView hit-test type and its URLs into the long-press actions, plus the link and image
 * each action targets, with no Android dependency. candidate() says whether a type is worth asking
 * about. of() keeps a link or image only if its scheme, as read by scheme() from the text before
 * the first colon, passes.
 */
package lol.peelr.browser.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * What a long-press is allowed to offer: a pure decision, from what was
 * touched, to the actions that apply to it and the URL each one acts on.
 *
 * The input is WebView.getHitTestResult: an anchor names the destination, an
 * image names its source, and an image wrapped in a link delivers both.
 *
 * Which URLs it will act on is the other thing being decided: long-press must
 * not make a "javascript:" link something the fingertip reaches.
 */
public final class HitMenu {

    public enum Action { OPEN_TAB, COPY_LINK, SHARE_LINK, DOWNLOAD_LINK,
                         OPEN_IMAGE, DOWNLOAD_IMAGE, SHARE_IMAGE, COPY_IMAGE }

    // WebView's values, restated so this runs without an Android dependency.
    public static final int UNKNOWN = 0;
    public static final int IMAGE = 5;
    public static final int ANCHOR = 7;
    public static final int IMAGE_ANCHOR = 8;

    /**
     * Link actions come before image actions, in the order of() adds them; the list cannot be
     * changed.
     */
    public final List<Action> actions;
    /** The page link to offer, or null when there is none worth offering. */
    public final String link;
    /** The image to offer, or null. */
    public final String image;

    private HitMenu(String link, String image, List<Action> actions) {
        this.link = link;
        this.image = image;
        this.actions = Collections.unmodifiableList(actions);
    }

    /** Whether the WebView's answer should be asked for at all. A long-press on
     *  anything else is one the document will handle itself -- selecting text is
     *  the reason to hold a finger down. */
    public static boolean candidate(int type) {
        return type == ANCHOR || type == IMAGE || type == IMAGE_ANCHOR;
    }

    /**
     * Decide from the WebView's own answer: {@code extra} is the hit test's
     * extra (the link for an anchor, the image for an image), {@code linkUrl}
     * the link around an image. Returns null when nothing is on offer.
     */
    public static HitMenu of(int type, String extra, String linkUrl) {
        String link = type == ANCHOR ? extra : type == IMAGE_ANCHOR ? linkUrl : null;
        String img = (type == IMAGE || type == IMAGE_ANCHOR) ? extra : null;
        List<Action> out = new ArrayList<>();
        if (web(link)) {
            out.add(Action.OPEN_TAB);
            out.add(Action.COPY_LINK);
            out.add(Action.SHARE_LINK);
            out.add(Action.DOWNLOAD_LINK);
        } else if (link != null && !scheme(link).equals("javascript") && !scheme(link).isEmpty()) {
            // A link to somewhere nothing here opens is still worth copying.
            // The one scheme never offered is the one that would execute.
            out.add(Action.COPY_LINK);
        } else {
            // link becomes null when it has no scheme or is javascript:; for example,
            // javascript:void(0) on an ANCHOR leaves no actions and of() returns null, while
            // tel:123 keeps COPY_LINK alone.
            link = null;
        }
        if (web(img)) {
            out.add(Action.OPEN_IMAGE);
            out.add(Action.DOWNLOAD_IMAGE);
            out.add(Action.SHARE_IMAGE);
            out.add(Action.COPY_IMAGE);
        } else {
            img = null;
        }
        return out.isEmpty() ? null : new HitMenu(link, img, out);
    }

    /** Whether the URL is http or https. */
    static boolean web(String url) {
        String s = scheme(url);
        return s.equals("http") || s.equals("https");
    }

    private static String scheme(String url) {
        if (url == null) return "";
        int colon = url.indexOf(':');
        // No colon, or a colon first, means no scheme.
        if (colon <= 0) return "";
        String s = url.substring(0, colon).trim().toLowerCase(Locale.ROOT);
        // A prefix that could not begin a scheme is not a scheme.
        return s.matches("[a-z][a-z0-9+.-]*") ? s : "";
    }
}
