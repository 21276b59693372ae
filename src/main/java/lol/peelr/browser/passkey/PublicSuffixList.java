/*
 * Builds three rule sets from a public suffix list stream and reports how many trailing labels of
 * a domain form its public suffix. parse reads the stream line by line, skips blank lines and "//"
 * comments, and keeps only the text before the first space. add files each rule by its prefix in
 * ASCII lowercase. suffixLabels checks exception rules first, then exact and wildcard rules from
 * the longest candidate down, and isPublicSuffix compares that count with the domain's label
 * count.
 */
package lol.peelr.browser.passkey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Public Suffix List matching: exact, wildcard ("*.") and exception ("!") rules,
 * parsed from the list's text format.
 */
public final class PublicSuffixList {

    private final Set<String> exact = new HashSet<>();
    private final Set<String> wildcard = new HashSet<>();
    private final Set<String> exception = new HashSet<>();

    public static PublicSuffixList parse(InputStream in) throws IOException {
        PublicSuffixList r = new PublicSuffixList();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = br.readLine()) != null;) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("//")) continue;
            int sp = line.indexOf(' ');
            if (sp > 0) line = line.substring(0, sp);
            r.add(line);
        }
        return r;
    }

    void add(String rule) {
        if (rule.startsWith("!")) {
            String t = ascii(rule.substring(1));
            if (t != null) exception.add(t);
        } else if (rule.startsWith("*.")) {
            String t = ascii(rule.substring(2));
            if (t != null) wildcard.add(t);
        } else {
            String t = ascii(rule);
            if (t != null) exact.add(t);
        }
    }

    /**
     * A rule that IDN cannot convert returns null and is left out, so one bad line does not fail
     * the whole parse.
     */
    private static String ascii(String s) {
        try {
            return IDN.toASCII(s, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    /** Labels of the public suffix of domain (already canonical, ASCII, lowercase). */
    int suffixLabels(String domain) {
        // The limit of -1 keeps empty trailing labels, so "a.b." splits into three labels, the
        // last one empty.
        String[] l = domain.split("\\.", -1);
        int n = l.length;
        for (int i = 0; i < n; i++) {
            if (exception.contains(join(l, i))) return n - i - 1;
        }
        for (int i = 0; i < n; i++) {
            if (exact.contains(join(l, i))) return n - i;
            // A wildcard rule is stored without its "*." prefix. Rule "ck" matches "x.ck" at i=0
            // because join(l, 1) is "ck", and the result counts n-i = 2 labels.
            if (i + 1 < n && wildcard.contains(join(l, i + 1))) return n - i;
        }
        return 1; // PSL default rule "*"
    }

    /** True when the whole domain is a public suffix, i.e. not registrable by anyone. */
    public boolean isPublicSuffix(String domain) {
        return suffixLabels(domain) >= domain.split("\\.", -1).length;
    }

    private static String join(String[] l, int from) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < l.length; i++) {
            if (i > from) b.append('.');
            b.append(l[i]);
        }
        return b.toString();
    }
}
