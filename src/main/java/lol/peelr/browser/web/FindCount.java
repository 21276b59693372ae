/*
 * Turns a find query, a zero-based match index, the match total and a done flag into the counter
 * text and its spoken form, which follow the same rules.
 */
package lol.peelr.browser.web;

/** The match counter shown for find in page, as text and as speech. */
public final class FindCount {
    private FindCount() {}

    /** An index past the total is pinned to the last match. Empty query -> ""
     *  (no counter); no total yet -> an ellipsis while searching, "0/0" once
     *  done. */
    public static String label(String query, int idx, int max, boolean done) {
        if (query == null || query.isEmpty()) return "";
        if (max <= 0) return done ? "0/0" : "\u2026";
        // idx is zero-based: idx 0 of 12 gives "1/12", and idx 15 of 12 is pinned to "12/12".
        int shown = Math.min(idx, max - 1) + 1;
        return shown + "/" + max;
    }

    /** The same information for the people "3/12" is not for. */
    public static String spoken(String query, int idx, int max, boolean done) {
        if (query == null || query.isEmpty()) return "";
        if (max <= 0) return done ? "No matches" : "Searching";
        return "Match " + (Math.min(idx, max - 1) + 1) + " of " + max;
    }
}
