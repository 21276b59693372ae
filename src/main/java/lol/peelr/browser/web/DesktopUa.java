/*
 * Rewrites a mobile WebView User-Agent into a desktop one by string substitution. The Android
 * platform token is swapped for an X11 Linux one and the mobile markers are removed. When the
 * result has no Chrome version, a fixed desktop template is used instead.
 */
package lol.peelr.browser.web;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** "Request desktop site": turn Peelr's User-Agent into a desktop Linux Chrome one.
 *  Strings that don't mention Android pass through unchanged. */
public final class DesktopUa {

    // The token identifies the platform; the rest of the UA is kept as-is.
    private static final Pattern PLATFORM = Pattern.compile("\\(Linux; Android[^)]*\\)");
    /**
     * Captures the version so that a rebuilt UA keeps the Chrome version found in the input.
     */
    private static final Pattern CHROME = Pattern.compile("Chrome/([0-9.]+)");

    private DesktopUa() {}

    /** The desktop form of {@code ua}; null passes through null. */
    public static String of(String ua) {
        if (ua == null || !ua.contains("Android")) return ua;
        // For example, "(Linux; Android 14; K) … Chrome/X Mobile Safari/537.36" becomes "(X11;
        // Linux x86_64) … Chrome/X Safari/537.36".
        String desktop = PLATFORM
                .matcher(ua).replaceFirst("(X11; Linux x86_64)")
                .replace(" Version/4.0", "")         // a mobile-only token
                .replace(" Mobile Safari/", " Safari/")
                .replace(" Mobile", "");
        // Without a Chrome token, build a whole desktop UA instead.
        if (!desktop.contains("Chrome/")) {
            // Searches the original string; with no version there either, the fixed fallback
            // version is used.
            Matcher m = CHROME.matcher(ua);
            desktop = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko)"
                    + " Chrome/" + (m.find() ? m.group(1) : "131.0.0.0") + " Safari/537.36";
        }
        return desktop;
    }
}
