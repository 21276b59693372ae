/*
 * Maps one Back press to exactly one Step from five facts about the screen, with no side effects.
 * The caller gathers the flags, calls decide, and carries out the returned step itself.
 */
package lol.peelr.browser.web;

/** The decision behind Back, as data. EXIT_FULLSCREEN first (Back during video closes the
 *  fullscreen view); then the layers floating over a page yield before any navigation would;
 *  then the web's own history; then, with more than one tab, the current tab closes; a lone
 *  tab finishes. Order is the decision; the steps just do. */
public final class BackPlan {

    /**
     * Holds only the static decide, so it is never instantiated.
     */
    private BackPlan() {}

    /**
     * What Back should do for one press, checking in this order:
     *
     * <ol>
     *   <li>{@link Step#EXIT_FULLSCREEN} while an element (a video) is full screen;</li>
     *   <li>{@link Step#CLOSE_FIND} while the in-page find bar is up;</li>
     *   <li>{@link Step#LEAVE_ADDRESS} while editing the address bar;</li>
     *   <li>{@link Step#GO_BACK} when the current tab's web history can go back;</li>
     *   <li>{@link Step#CLOSE_TAB} when more than one tab is open;</li>
     *   <li>{@link Step#FINISH} — exit the activity — when none of the above apply.</li>
     * </ol>
     *
     * Exactly one step is returned.
     */
    public enum Step { EXIT_FULLSCREEN, CLOSE_FIND, LEAVE_ADDRESS, GO_BACK, CLOSE_TAB, FINISH }

    /**
     * The first check that holds wins, and every flag after it is ignored: fullscreen with the
     * find bar open and history behind still gives EXIT_FULLSCREEN. A tabCount of 0, 1 or a
     * negative count all fall through to FINISH.
     */
    public static Step decide(boolean inFullscreen,
                              boolean findOpen,
                              boolean editingAddressBar,
                              boolean canGoBack,
                              int tabCount) {
        // Fullscreen (a video) over everything: Back closes the fullscreen view.
        if (inFullscreen) return Step.EXIT_FULLSCREEN;
        // Then the layers that float over a page: Back closes the one in front, not the page.
        if (findOpen) return Step.CLOSE_FIND;
        // Reached only with fullscreen and the find bar both off, so the find bar outranks the
        // address bar when both are up.
        if (editingAddressBar) return Step.LEAVE_ADDRESS;
        // Then the page's own past, before any tab bookkeeping.
        if (canGoBack) return Step.GO_BACK;
        // Back at the end of a page's history: with other tabs open, close this one;
        // a lone tab finishes.
        if (tabCount > 1) return Step.CLOSE_TAB;
        // Every flag is false and tabCount is at most 1.
        return Step.FINISH;
    }
}
