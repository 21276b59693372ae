/*
 * Turns page URLs into origin strings used as keys for stored permission answers, and turns those
 * strings into prompt labels. of parses with java.net.URI and accepts only http and https with a
 * host. It lower-cases scheme and host and drops one trailing dot and the default port. label and
 * secure then work on that string form.
 */
package lol.peelr.browser.web;

import java.net.URI;

/**
 * What a page's permission answers attach to: its origin ({@code scheme://host[:port]}).
 *
 * <p>The default port is left out and the host is lower-cased, so the same site always gives the
 * same string.
 */
public final class SiteOrigin {

  /** Host suffix shown as an {@code rs://} address. */
  private static final String RS_HOST = ".rs.peelr.invalid";

  private SiteOrigin() {}

  /**
   * "https://example.com" from a page URL, or {@code null} when the URL is not http or https or
   * has no host.
   */
  public static String of(String url) {
    if (url == null || url.isEmpty()) return null;
    try {
      URI u = new URI(url);
      String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(java.util.Locale.ROOT);
      // Other schemes, such as file or data, give null, which callers treat as not a web site.
      if (!scheme.equals("https") && !scheme.equals("http")) return null;

      String host = u.getHost();
      if (host == null || host.isEmpty()) return null;
      host = host.toLowerCase(java.util.Locale.ROOT);
      // A trailing dot names the same host.
      if (host.endsWith(".")) {
        host = host.substring(0, host.length() - 1);
      }
      // A host of only "." is empty after the trailing dot goes, and is rejected.
      if (host.isEmpty()) return null;

      int port = u.getPort();
      boolean defaultPort =
          port == -1
              || (scheme.equals("https") && port == 443)
              || (scheme.equals("http") && port == 80);

      return scheme + "://" + host + (defaultPort ? "" : ":" + port);
    } catch (Exception ignored) {
      // Any parse failure, such as a malformed URL that URI rejects, gives null.
      return null;
    }
  }

  /**
   * What goes on the prompt: the host, marked when plain http, with {@link #RS_HOST} hosts shown
   * as {@code rs://} and localhost shown as Peelr.
   */
  public static String label(String origin) {
    if (origin == null) return "";
    // Takes everything after the first "://", which for an origin from of is the host with any
    // port.
    String host = origin.substring(origin.indexOf("://") + 3);
    if (host.endsWith(RS_HOST)) {
      return "rs://" + host.substring(0, host.length() - RS_HOST.length());
    }
    if (host.equals("localhost")) {
      return "Peelr";
    }
    // Plain http is marked in the label, so it stays visible on the prompt.
    return origin.startsWith("http://") ? "http · " + host : host;
  }

  /** Whether the origin is https. */
  public static boolean secure(String origin) {
    return origin != null && origin.startsWith("https://");
  }
}
