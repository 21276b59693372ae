/*
 * Decides which page-menu items appear for an address, and what address sharing hands on, both
 * from the host parsed by java.net.URI. A host ending in .rs.peelr.invalid marks a redirector
 * page, and the host localhost marks a loopback one. items() tests these together with isWeb() and
 * adds items in the order of Item.
 */
package lol.peelr.browser.web;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the page menu offers, as a pure decision from the address bar, so it
 * can be checked without the View that draws the menu.
 *
 *   - Find and site settings need a web page, a redirector page or localhost.
 *
 *   - Sharing and copying the link need a web page other than localhost, or a
 *     redirector page, whose address is shared in its rs:// form.
 *
 *   - Opening elsewhere and the desktop site are only for plain web pages.
 *
 *   - Minimize appears only when the caller says it can.
 */
public final class MenuModel {

    /** ORDER IS THE MENU. Each value is drawn where it sits in the list. */
    public enum Item { FIND, SHARE, COPY_LINK, OPEN_ELSEWHERE, DESKTOP, RELOAD, SITE_SETTINGS, MINIMIZE }

    /** {@code canMinimize} is the caller's question, not the model's. */
    public static List<Item> items(String url,
                                   boolean hasDesktopSite,
                                   boolean canMinimize) {
        List<Item> out = new ArrayList<>();
        String host = host(url);
        boolean network = isWeb(url);
        // Needs only the host; a redirector page served over http(s) is also network, which is why
        // the later checks exclude it by name.
        boolean redirector = host != null && host.endsWith(".rs.peelr.invalid");
        // The host must equal localhost exactly.
        boolean loopback = "localhost".equals(host);

        if (network || redirector || loopback) out.add(Item.FIND);
        if ((network && !loopback) || redirector) {
            out.add(Item.SHARE);
            out.add(Item.COPY_LINK);
        }
        // Not for "localhost": that address only means something on this phone.
        if (network && !redirector && !loopback) out.add(Item.OPEN_ELSEWHERE);
        if (network && hasDesktopSite && !redirector && !loopback)
            out.add(Item.DESKTOP);
        out.add(Item.RELOAD);
        if (network || redirector || loopback) out.add(Item.SITE_SETTINGS);
        if (canMinimize) out.add(Item.MINIMIZE);
        return out;
    }

    /** The one page worth handing to another app, or null. A redirector page
     *  is handed on as its {@code rs://} address; {@code localhost} is only
     *  true on this phone and is never handed on. */
    public static String shareable(String url) {
        String host = host(url);
        if (host == null) return null;
        if (host.endsWith(".rs.peelr.invalid")) {
            // Re-emit the rs:// scheme with the same path and query.
            try {
                URI u = new URI(url);
                String path = u.getRawPath() != null && !u.getRawPath().isEmpty()
                    ? u.getRawPath() : "/";
                String query = u.getRawQuery() == null ? "" : "?" + u.getRawQuery();
                return "rs://" + host.substring(0, host.length() - ".rs.peelr.invalid".length())
                    + path + query;
            } catch (Exception e) {
                return null;
            }
        }
        if (host.equals("localhost")) return null;
        return isWeb(url) ? url : null;
    }

    /** Whether this is an http(s) address with a host. */
    static boolean isWeb(String url) {
        if (url == null) return false;
        String u = url.toLowerCase(Locale.ROOT);
        return (u.startsWith("https://") || u.startsWith("http://")) && host(url) != null;
    }

    private static String host(String url) {
        if (url == null) return null;
        try {
            String h = new URI(url).getHost();
            // Lowercased so the suffix and localhost checks ignore case; an address that URI
            // cannot parse, or one without a host such as about:blank, gives null.
            return h == null ? null : h.toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return null;
        }
    }

    private MenuModel() {}
}
