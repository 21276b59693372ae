/*
 * Derives a file name for one download, purely from strings. The method of tries the
 * Content-Disposition header through fromDisposition and falls back to fromUrl. It then runs
 * clean, adds an extension from the MIME lookup when the name has none, and applies limit. The
 * helpers return null or an empty string instead of throwing, so of always returns a non-empty
 * name.
 */
package lol.peelr.browser.web;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What a download is called, settled before Android's DownloadManager ever sees it:
 *  the Content-Disposition name first, else the URL's last path segment, cleaned of
 *  unsafe characters, given an extension from the MIME type when it has none, and
 *  capped in length. */
public final class DownloadName {

    /**
     * The cap counts UTF-16 chars, extension included.
     */
    private static final int MAX = 120;

    private DownloadName() {}

    /** Pure. {@code disposition} from the DownloadListener callback,
     *  {@code mimeType} is the callback's (may be blank/generic). */
    public static String of(String url, String disposition, String mimeType,
                            Function<String, String> mimeToExtension) {
        String name = fromDisposition(disposition);
        if (name == null) name = fromUrl(url);
        name = clean(name);
        // Names that clean down to nothing, such as "..." or a URL ending in "/", become
        // "download".
        if (name.isEmpty()) name = "download";
        // No extension yet: derive one from the MIME type.
        if (name.lastIndexOf('.') <= 0 && mimeType != null && mimeToExtension != null) {
            String mime = mimeType.toLowerCase(Locale.ROOT).trim();
            int semi = mime.indexOf(';');
            // Parameters are dropped, so "text/plain; charset=utf-8" is looked up as "text/plain".
            // The generic octet-stream type adds nothing.
            if (semi >= 0) mime = mime.substring(0, semi).trim();
            if (!mime.isEmpty() && !mime.equals("application/octet-stream")) {
                String ext = mimeToExtension.apply(mime);
                // Only 1–10 lowercase letters or digits from the lookup are accepted as an
                // extension.
                if (ext != null && ext.matches("[a-z0-9]{1,10}")) name += "." + ext;
            }
        }
        return limit(name);
    }

    /** filename*= (RFC 5987), then quoted, then bare filename=. */
    private static final Pattern EXT_STAR = Pattern.compile(
            "filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern QUOTED = Pattern.compile(
            "filename\\s*=\\s*\"((?:\\\\.|[^\"\\\\])*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern TOKEN = Pattern.compile(
            "filename\\s*=\\s*([^;\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Tries the three forms in order and returns the first non-empty value. A malformed value or
     * an unsupported charset in the extended form falls through to the plainer forms.
     */
    static String fromDisposition(String cd) {
        if (cd == null || cd.isEmpty()) return null;
        Matcher star = EXT_STAR.matcher(cd);
        if (star.find()) {
            // An empty charset field before the first quote defaults to UTF-8.
            String charset = star.group(1).trim().isEmpty() ? "UTF-8" : star.group(1).trim();
            try {
                // URLDecoder would turn a literal '+' into a space, but in this encoding '+' is
                // itself. Escaping it as %2B keeps it, so "a+b%20c.txt" decodes to "a+b c.txt".
                String v = URLDecoder.decode(star.group(2).trim().replace("+", "%2B"), charset);
                if (!v.isEmpty()) return v;
            } catch (Exception ignored) { /* fall through to the looser forms */ }
        }
        Matcher q = QUOTED.matcher(cd);
        if (q.find()) {
            // Backslash escapes inside the quotes are undone, so \" becomes ".
            String v = q.group(1).replaceAll("\\\\(.)", "$1");
            if (!v.isEmpty()) return v;
        }
        Matcher t = TOKEN.matcher(cd);
        if (t.find()) {
            String v = t.group(1);
            // A value opening with a quote is one the quoted form couldn't match, so it is skipped
            // rather than used with its stray quote.
            if (!v.startsWith("\"") && !v.isEmpty()) return v;
        }
        return null;
    }

    /** Last path segment of a url — query strings are not names. */
    static String fromUrl(String url) {
        if (url == null) return "";
        try {
            // The raw path keeps its percent escapes, so it splits only on real slashes. An
            // encoded %2F decodes into a '/' inside the name, and clean later cuts at it.
            String path = new URI(url).getRawPath(); // null for opaque urls
            if (path == null) return "";
            int slash = path.lastIndexOf('/');
            if (slash >= 0) path = path.substring(slash + 1);
            return URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            // A malformed URL or a bad escape yields "", which leads of to the "download"
            // fallback.
            return "";
        }
    }

    /** Strip directories, control and format characters, and the filesystem's reserved
     *  punctuation; trim leading dots and trailing dots/spaces. */
    static String clean(String raw) {
        if (raw == null) return "";
        // Only the part after the last separator of either kind is kept, so "dir/sub\y.txt"
        // becomes "y.txt".
        int slash = Math.max(raw.lastIndexOf('/'), raw.lastIndexOf('\\'));
        if (slash >= 0) raw = raw.substring(slash + 1);
        StringBuilder out = new StringBuilder();
        // Walks by code point so that supplementary characters such as emoji are kept whole.
        for (int i = 0; i < raw.length(); ) {
            int cp = raw.codePointAt(i);
            i += Character.charCount(cp);
            // Unsafe characters become '_'; leading dots (hidden files) and trailing
            // dots/spaces are trimmed below.
            if (cp < 0x20 || cp == 0x7f || "\\/:*?\"<>|".indexOf(cp) >= 0
                    || Character.getType(cp) == Character.FORMAT) {
                cp = '_';
            }
            out.appendCodePoint(cp);
        }
        // For example, " .env. " trims to ".env.", loses its leading dot to give "env.", and then
        // its trailing dot to give "env".
        String s = out.toString().trim();
        while (s.startsWith(".")) s = s.substring(1);
        while (s.endsWith(".") || s.endsWith(" ")) s = s.substring(0, s.length() - 1);
        return s.trim();
    }

    /** Cap the length while keeping the extension — a truncated ".jp" is unopenable. */
    static String limit(String name) {
        // Names within MAX are returned untouched.
        if (name.length() <= MAX) return name;
        int dot = name.lastIndexOf('.');
        // An extension is kept only when it is at most 10 characters after the dot. A 150-char
        // name ending in ".jpeg" keeps 115 base chars plus ".jpeg".
        String ext = (dot > 0 && name.length() - dot <= 11) ? name.substring(dot) : "";
        String base = name.substring(0, name.length() - ext.length());
        int keep = MAX - ext.length();
        // Never split a surrogate pair.
        if (keep > 0 && Character.isHighSurrogate(base.charAt(keep - 1))) keep--;
        return base.substring(0, keep) + ext;
    }
}
